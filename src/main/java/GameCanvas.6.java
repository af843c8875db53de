import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    GameMenu menu;
    int tick;
    int y0;
    int height;
    int laneBottom;
    int frameDelay2 = 1166;
    int level2 = 2;
    int hitDamage = 2;
    public int[] bonuses = new int[4];
    public int dialogResult;
    public int progress;
    public int actionCount;
    public int arpg_cnt;
    public int hitState;
    public final int[] spriteTable;
    public final int[] frames2;
    public int selected;
    public int mode;
    public final int[] damageTable;
    public final int[] strengthTable;
    public int queueCount;
    public int[] baseFrame_SlotIndex;
    public int[] slotAtIndex;
    public int[] timer_SlotIndex;
    public int[] turnMarks;
    public final int baseValue;
    int animPhase;
    int baseY;
    int region;
    int frameStep;
    boolean initialized;
    int attackRange;
    int textMode;
    int radius;
    int[] flags;
    int flag;
    public final int enemyLimit;
    int keyCode;
    int counter;
    int menuIndex;
    int targetIndex;
    int blinkState;
    int objectIndex;
    int action;
    int actionType;
    int actionTypeLast;
    int hintTimer;
    int stage;
    int chapter;
    int offset;
    int state2;
    int nextState2;
    int[] ammo3;
    int limitValue;
    int hp;
    int energy;
    int entryCount;
    int gaugeValue;
    int fuel;
    int mapWidth;
    int cameraCounter;
    int sceneTimer;
    int dodgeCounter;
    int scrollDelta;
    int facing2;
    int playerX;
    int playerY;
    int weaponLevel;
    final int[] keyOrder;
    int keyIndex;
    int fadeTimer;
    int variant;
    int armed;
    int[] kinds;
    int[] animIndex2;
    int[] counts;
    int[] enemyHealth;
    int[] enemyType;
    int[] enemyAction;
    int[] enemyStates;
    int[] facingFlags;
    int[] ZJ;
    int[] dodgeTimers;
    int[] actionBuffer;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] enemyTimers;
    int[] bulletX;
    int[] baseFrame;
    int[] enemyFlags;
    int[] active;
    int[] effectKind;
    int[] effectData;
    int[] enemyDepth;
    int[] effectTimers;
    public final int frameWidth;
    public final int frameHeight;
    int[] buttonStates;
    String title;
    String message;
    String caption;
    int[][] grid;
    int cameraX2;
    int boardTop;
    int anchorX;
    int frameCounter;
    int iconOffset;
    int phase;
    int digitIndex;
    int digitCount;
    int digitValue;
    int powerResult;
    int tempValue;

    void processAction() {
        if (actionType != -1){
            switch (actionType){
                case 0:
                    resetState();
                    counter = 4;
                    break;
                case 1:
                    // Only hint 6 reinitialises the level. The hint and the initialized flag are
                    // cleared for every entry to action 1.
                    switch (hintTimer){
                        case 6:
                            initLevel();
                            counter = 4;
                            break;
                    }
                    initialized = false;
                    hintTimer = -1;
                    break;
                case 2:
                    resetTurn();
                    counter = 4;
                    break;
                case 4:
                    resetBoard();
                    counter = 4;
                    break;
                case 5:
                    restartRound();
                    counter = 4;
                    break;
            }

            // The previous action must be saved before action is overwritten. After this,
            // actionType -1 means nothing is pending, so the init code runs once per change.
            actionTypeLast = action;
            action = actionType;
            actionType = -1;
        }

        switch ( action ){
            case 0:
                updateFrame();
                break;
            case 1:
                update2();
                break;
            case 2:
                drawBattleMenu();
                break;
            case 4:
                drawFrame();
                break;
            case 5:
                updateSummary();
                break;
        }
    }
    void checkKeyCombo(int kc){
        /* only plain key codes take part in the sequence */
        if(kc<=0 || kc>=255)return;

        /* each key must follow the previous one while the timer runs */
        if(keyOrder[keyIndex]==kc && (fadeTimer>0 || keyIndex==0)){
            keyIndex++;
            fadeTimer=2;
            // The sequence is five keys long, so keyOrder needs at least five entries. The fifth
            // match sets nextState2 and falls through to reset the index.
            if(keyIndex<5)return;
            nextState2=0x24;
        }
        // A mismatch restarts from the first key. The mismatched key is not counted as the start
        // of a new attempt.
        keyIndex=0;
    }
    void handleKey(int kc){
        switch (action){
            case 0:
                handleKey3(kc);
                break;
            case 1:
                handleKey4(kc);
                break;
            case 2:
                if(menuIndex==1 && (flag&4)==0){
                    // Until bit 4 is set, only the confirm keys count here, and only after more
                    // than three actions when canAct allows. Other keys are ignored.
                    if( (kc==-5||kc==103) && actionCount>3  && canAct())flag|=4;
                }else handleKey2(kc);
                break;
            case 4:
                handleAboutKey(kc);
                break;
            case 5:
                handleSoftKey(kc);
                break;

        }

    }
    /**
     * -1 means no index is left: 297 gives 298, 298 gives -1.
     */
    int nextObjectIndex(){ return objectIndex+1<299? objectIndex+1 : -1; }
    void drawNumberRight(int base,int num,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        // The do-while gives 0 one digit. digitCount is the number of decimal digits, e.g. 305
        // gives 3.
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // x is the right edge, and digits are drawn from the lowest upward, each moving left by
        // its own width plus the gap z.
        for(digitIndex=0; digitIndex<digitCount; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int dx=getImageSize(base+digitValue,1);
            x-=dx;
            drawSprite(x,y,base+digitValue);
            x-=z;
        }
    }
    void drawNumberRightAt(int base,int num,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=0; digitIndex<digitCount; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int dx=getImageSize(base+digitValue,1);
            x-=dx;
            drawSpriteAt(x,y,base+digitValue);
            x-=z;
        }
    }
    void drawNumberLeft(int base,int num,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // x is the left edge, and the most significant digit is drawn first.
        for(digitIndex=digitCount-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSprite(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+z;
        }
    }
    void drawNumberLeftAt(int base,int num,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=digitCount-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSpriteAt(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+z;
        }
    }
    void drawNumberRightPadded(int base,int num,int nDigit,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // Exactly nDigit digits are drawn, with leading zeros: 42 with nDigit 4 shows 0042. Higher
        // digits beyond nDigit are dropped.
        for(digitIndex=0; digitIndex<nDigit; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int dx=getImageSize(base+digitValue,1);
            x-=dx;
            drawSprite(x,y,base+digitValue);
            x-=z;
        }
    }
    void drawNumberRightPaddedAt(int base,int num,int nDigit,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=0; digitIndex<nDigit; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int dx=getImageSize(base+digitValue,1);
            x-=dx;
            drawSpriteAt(x,y,base+digitValue);
            x-=z;
        }
    }
    void drawNumberLeftPadded(int base,int num,int nDigit,int z,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=nDigit-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSprite(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+z;
        }
    }
    int power(int base,int times){
        powerResult=1;
        // A zero or negative exponent returns 1.
        for(; times>0; times--){ powerResult=base*powerResult; }
        return powerResult;
    }
    int calcMoveDistance(int e,int dist){
        switch (enemyType[e]){
            case 5:
            case 6:
            case 31:
            case 32:
            case 11:
            case 12:
            case 19:
            case 20:
                dist -= 2;
                break;
            case 7:
            case 8:
            case 10:
                if(dist>1){
                    dist += 2;
                }
                break;
            case 18:
                dist = 0;
                break;
            case 39:
            case 37:
            case 34:
                // For these types, and for any enemy still dodging, the distance becomes a scroll
                // of the view, signed by facing2. The enemy itself stays put.
                dist = (facing2==0) ? -dist:dist;
                scrollDelta = dist;
                dist=0;
                break;
        }
        if(dodgeTimers[e]>0){
            dist = (facing2==0) ? -dist:dist;
            scrollDelta = dist;
            dist=0;
        }
        // In state 14 scrolling stops. An enemy on the side the player faces gets a negative
        // distance, which skips the final clamp.
        if(state2==14){
        	scrollDelta=0;
        	if(facing2==0&&(enemyX[e]<playerX)||(facing2==1&&enemyX[e]>playerX)){
        		return -dist;
        	}
        }

        if(variant==8357571){
        	if(dist==0){return 0;}
        	// The distance is cut to a third but never below 1 when it was non-zero, e.g. 7 gives
        	// 2 and 2 gives 1.
        	dist/=3;

        	if(dist==0){dist=1;}
        	if(facing2==0&&(enemyX[e]<playerX)||(facing2==1&&enemyX[e]>playerX)){
        		return -dist;
        	}
        }
        // Apart from the early returns above, the result is never negative.
        return dist>0? dist : 0;
    }
    void drawOutlinedText(int x,int y,String text,int color,int anchor){
        // The four offset copies form the outline. The coloured text must be drawn last so it
        // stays on top.
        drawText(x-1,y,text,getDefaultValue(),anchor);
        drawText(x+1,y,text,getDefaultValue(),anchor);
        drawText(x,y+1,text,getDefaultValue(),anchor);
        drawText(x,y-1,text,getDefaultValue(),anchor);
        drawText(x,y,text,color,anchor);
    }
    /**
     * The frame index is capped at 15.
     */
    int facingFrame(int e){ return min(15, facingFlags[e]+offset); }
    void adjustHp(int d){
        // Clearing fadeTimer here also ends any key sequence in progress in checkKeyCombo.
        fadeTimer=0;
        // Every damage figure passed in is halved, truncating toward zero: -25 costs 12, -15 costs
        // 7, -90 costs 45.
        hp+=d/2;
        clampPower();
    }
    void drawTile(int x,int y,int id){
        if(id==999)return;
        /* the clip window grows over the first calls */
        if(arpg_cnt==0){
            setClipClamped(x*14/10+1,y*14/10+26-2,52,4);
        }else if(arpg_cnt==1){
            setClipClamped(x*14/10+1,y*14/10+26-5,52,10);
        }else if(arpg_cnt==2){
            setClipClamped(x*14/10+1,y*14/10+26-10,52,20);
        }else if(arpg_cnt==3){
            setClipClamped(x*14/10+1,y*14/10+26-18,52,36);
        }else{
            setClipClamped(x*14/10+1,y*14/10,52,55);
        }
        drawSpriteAt(x*14/10+26,y*14/10+53,id);

        // Counting stops past 9, so the counter cannot grow without limit.
        if(arpg_cnt<=8)arpg_cnt++;
        resetClip();
    }
    void setupIntro(int top,int clipHeight,int flag){
        animPhase=0;
        // Drawing temporarily reuses these fields with the inverse 10/14 scale. Afterwards they
        // are always left at 8, 288 and 202, whatever they held before.
        baseY=anchorX;
        cameraX2=anchorX*10/14+1;

        setClipClamped(0,top,boardTop,clipHeight);
        drawRegionAlpha(0, top, frameDelay2, 0, 0, 0, 0);

        fillRectAt(0, anchorX - 15, 320, 15, 8, 8, 16);
        resetClip();

        animPhase=8;
        baseY=288;
        cameraX2=202;
    }

    void drawIcon(int x,int y,int index){
        switch(index){
            case 0:
            	drawSprite(x,y,frames2[29]);

                if(iconOffset!=0){
                     drawSprite(x+14,y+6-iconOffset,frames2[27]);
                 }else{
                	 drawSprite(x+14,y+8-iconOffset,frames2[33]);
                 }
                 drawSprite(x+14,y+20-iconOffset,frames2[28]);

                break;
            case 1:
            	drawSprite(x,y,frames2[30]);
                // frameCounter%4 cycles through zero to three dots.
                if(frameCounter%4>=1)drawSprite(x+6,y+8,frames2[28]);
                if(frameCounter%4>=2)drawSprite(x+16,y+8,frames2[28]);
                if(frameCounter%4>=3)drawSprite(x+26,y+8,frames2[28]);
                break;
            case 2:
            	drawSprite(x,y,frames2[30]);
            	drawSprite(x+12,y,frames2[32]);
                if(iconOffset!=0){
                    drawTiledAlpha(861,(x+15)*14/10-2, (y+6)*14/10,9,9,2, 0, 0, 0);
                }
                break;
        }
    }
    int getSpriteHeight(int e){
        switch(enemyType[e]){

        case 25:case 26:case 27:case 28:
        case 18:
            return baseFrame[e]+2;

        case 30:case 38:case 29:
            return baseFrame[e];

        case 39:case 40:
            return baseFrame[e]+4;

        default:
            return baseFrame[e]+3;
        }
    }

    void updateQueue(int e,int op){
        int   type=-1;
        switch( enemyType[e] ){
            case 0:
                type=0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                type=1;
                break;
            case 5:
            case 6:
            case 31:
            case 32:
                type=2;
                break;
            case 7:
            case 8:
                type=3;
                break;
            case 9:
                type=4;
                break;
            case 10:
                type=5;
                break;
            case 11:
            case 12:
                type=6;break;
            case 13:
            case 14:
            case 15:
                type=7;
                break;
            case 16:
            case 17:
                type=8;
                break;
            case 20:
            case 19:
                type=9;
                break;

            case 22:
            case 21:
                type=10;
                break;
            case 23:
                type=11;
                break;

            case 24:
                type=12;
                break;
            case 25:
                type=13;break;
            case 26:
            	type=14;break;
            case 27:
            case 28:
                type=15;
                break;
        }
        // Enemy types not listed above never enter the queue. Op 0 marks every entry for e with
        // timer 1; any other op appends, so the arrays must have room at queueCount.
        if(type!=-1){
            if(op==0){
                for(int n0=0; n0<queueCount; n0++){
                    if(slotAtIndex[n0]==e){ timer_SlotIndex[n0]=1; }
                }
            }else{
                baseFrame_SlotIndex[queueCount]=type;
                slotAtIndex[queueCount]=e;
                timer_SlotIndex[queueCount]=0;
                queueCount++;
            }
        }
    }
    void addBonus(int level){
        weaponLevel+=level;
        // weaponLevel stays within 0 to 3.
        if(weaponLevel<0)weaponLevel=0;
        if(weaponLevel>3)weaponLevel=3;
        attackRange=0;
        // attackRange only records whether an 18 is already present, so at most one is added. If
        // no slot holds -1, nothing is added.
        for(int n0=0; n0<16; n0++)if(buttonStates[n0]==18)attackRange=1;
        if(attackRange!=0)return;
        for(int n0=0; n0<16; n0++)if(buttonStates[n0]==-1){
            buttonStates[n0]=18;
            return;
        }
    }
    void resetEnemyFrame(int e){
        if(
                enemyType[e]==25||
                enemyType[e]==26||
                enemyType[e]==27||
                enemyType[e]==28||
                enemyType[e]==30
        )animateEnemy(e);
        else bulletX[e]=0;
    }
    void collectItem(int e){
        if(energy>limitValue)energy=limitValue;
        // Fuel saturates at Integer.MAX_VALUE instead of wrapping. The reward grows by one per
        // pickup: 10 at mapWidth 0, then 11.
        if(fuel<Integer.MAX_VALUE-(10+mapWidth))fuel+=10+mapWidth;
        else fuel=Integer.MAX_VALUE;
        // This must come after the fuel step so the current pickup uses the old count.
        mapWidth++;
        cameraCounter=1;
        sceneTimer=mapWidth;
        dodgeCounter|=1;
        counts[e]=0;
        ZJ[e]=1;
        menu.onItemCollected(e);
    }
    void applyHitDamage(int e){
        switch(enemyType[e]){
        case 5:
        case 31:
    		adjustHp(-90);
    		break;
        case 6:
        case 8:
        case 26:
        case 32:
        	adjustHp(-120);
        	break;
        case 11:
        	adjustHp(-60);
        	break;
        case 17:
        case 20:
            adjustHp(-100);
            break;
        case 18:
        	adjustHp(-25);
            break;
    	case 23:
    	case 24:
            state2=27;
            // These types push the player 10 pixels against the facing direction and cause no hp
            // loss.
            playerX+=facing2==0? 10:-10;
            break;
    	case 25:
            adjustHp(-25);
            state2=29;
            break;
        case 33:
        	switch(enemyAction[e]){
        	case 6:
        		adjustHp(-100);
        		break;
        	case 7:
        		adjustHp(-60);
        		break;
        	case 8:
        		adjustHp(-80);
        		break;
        	case 9:
        		adjustHp(-50);
        		break;
        	case 10:
        		adjustHp(-80);
        		break;
        	}
        	break;
        case 34:
        case 37:
    		adjustHp(-100);
    		break;
        case 35:
        	switch(enemyAction[e]){
        		case 10:
            		adjustHp(-50);
            		break;
            	default:
            		adjustHp(-100);
            		break;
        	}
        	break;
        default:
            adjustHp(-80);
            break;
        }

    }
    void applyEffectDamage(int index){
        int flag=1;
        // Effect data below 20 is read as an enemy index. Enemy types 11 and 12 then set the
        // damage regardless of effect kind.
        if(effectData[index]<20){
            if(enemyType[effectData[index]]==11){
                adjustHp(-60);
                flag=0;
            }else if(enemyType[effectData[index]]==12){
                adjustHp(-80);
                flag=0;
            }
        }
        if(flag==1)switch(effectKind[index]){
        case 7:
            switch(enemyType[effectData[index]]){
            case 2:
            case 14:
                if(kinds[effectData[index]]==1)adjustHp(-40);
                else adjustHp(-70);
                break;
            case 3:
            case 4:
            case 15:
                if(kinds[effectData[index]]==1)adjustHp(-60);
                else adjustHp(-90);
                break;
            default:
            	adjustHp(-80);
            	break;
            }
            break;
        case 9:
            adjustHp(-15);
            break;
        case 16:
            adjustHp(-20);
            break;
        case 0x4a:
            adjustHp(-40);
            break;
        default:
            adjustHp(-80);
            break;
        }
    }
    void applyDamage(int e){
        switch(animIndex2[e]){
        case 4:
            spawnEffect(1,playerX+(facing2==0? 30:-30),playerY,facing2,0);
            // hitDamage starts at 2, so this move normally takes 40.
            enemyHealth[e]-=hitDamage*(variant==8357571?80:20);
            break;
        case 5:
        case 6:
            spawnEffect(1,playerX+(facing2==0? 30:-30),playerY,facing2,0);
            enemyHealth[e]-=hitDamage*(variant==8357571?80:25);
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            spawnEffect(1,playerX+(facing2==0? 30:-30),playerY,facing2,0);
            enemyHealth[e]-=hitDamage*(variant==8357571?140:kinds[e]==10? 20:35);
            hitState=0;
            break;
        case 16:
            spawnEffect(1,playerX+(facing2==0? 30:-30),playerY,facing2,0);
            if(state2!=36)enemyHealth[e]-=hitDamage*(variant==8357571?100:damageTable[ammo3[0]]);
            break;
        case 17:
            spawnEffect(1,playerX+(facing2==0? 30:-30),playerY,facing2,0);
            int dmg=hitDamage*strengthTable[ammo3[1]];
            if(actionBuffer[e]>1){
            	// Each buffered action beyond the first halves the hit: actionBuffer 3 shifts by
            	// 2, a quarter.
            	dmg>>=(actionBuffer[e]-1);
            }
            enemyHealth[e]-=dmg;
            if(hitState!=2){
                hitState=2;
            }
            break;
        case 18:
            // This move only spawns an effect and deals no direct damage here.
            spawnEffect(38,enemyX[e],ys[e],enemyFacing[e],e);
            break;
        }
        // Health never stays below 0 after a hit.
        if(enemyHealth[e]<0)enemyHealth[e]=0;
    }
    void rollEnemyAttack(int x,int y,int e){
        int times=1,n0;
        if(bonuses[1]>0)times=2;
        for(; times>0; times--){
            n0=randomInRange(0,10000);
            int type=2;
            // Each enemy type has a row of ten entries in BalanceTable. Entries 8 and 9 are
            // chances out of 10000: type 4 below v8, type 3 below v8+v9, otherwise type 2. With a
            // bonus in bonuses[1], two rolls are made.
            if(n0<BalanceTable.values[enemyType[e]*10+9]+BalanceTable.values[enemyType[e]*10+8])type=3;
            if(n0<BalanceTable.values[enemyType[e]*10+8])type=4;
            spawnEffect(type,x,y,0,e);
        }
        n0=BalanceTable.values[enemyType[e]*10+7];
        // The first drop for a chapter is forced: flag 1 makes the chance 10000 and marks the
        // chapter 2, so later rolls use entry 7 again.
        if(flags[chapter]==1){
            flags[chapter]=2;
            n0=10000;
        }
        if(randomInRange(0,10000)<n0){
            if(gaugeValue<999)gaugeValue++;
            spawnEffect(42,x,y,0,0);
        }
    }
    void snapPlayerLane(){
        if(armed!=0)return;
        // Any y within 17 below a lane snaps to it, e.g. with y0 100 and height 140, 115 goes to
        // 100 and 130 to 140. Nothing moves while armed.
        if(playerY!=y0&&playerY!=height&&playerY!=laneBottom){
            if(playerY<=y0+17)playerY=y0;
            else if(playerY<=height+17)playerY=height;
            else playerY=laneBottom;
        }
    }
    void resetState(){
        stage =0;
        progress =0;
        actionCount =0;
        dialogResult=0;
        counter=4;
        blinkState =0;
        // All 25 active slots are marked empty with -1.
        for(int i = 0; i<25; i++){
            active[i]=-1;
        }
    }
}
