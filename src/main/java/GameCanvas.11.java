import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

    GameHost host;

    int mode;

    int frameDelay2 = 1166;

    /**
     * Multiplied by damageTable[ammo3[2]] on every damage tick of state 16.
     */
    int hitDamage = 2;

    public int actionId;

    public int hitState;

    public final int[] frameIds2;

    public int counter;

    public final int[] damageTable;

    public final int[] bonusTable2;

    int actionChance;

    int arrowY;

    int exitCode;

    int cursor3;

    int alertType;

    int lastKey;

    int cameraY2;

    int stageCode;

    int chapter;

    int actionTarget;

    int bonusPoints;

    int bonusScore;

    int state2;

    /**
     * 0 requests the end of the current state; 34 requests the death sequence.
     */
    int nextState2;

    int stepCounter;

    int[] ammo3;

    int maxHp;

    int hp;

    int ammo2;

    int savedAmmo;

    int animFrame;

    int isAnimating;

    int dodgeFlag;

    int phase2;

    int cooldown2;

    int accumulator;

    int facing2;

    int playerX;

    int playerY;

    int facing;

    int velocityY;

    int arrowFrame;

    int[] history;

    int variant;

    int hitCount;

    int sequenceLength;

    int[] sequence;

    int currentItem;

    int curX;

    int curY;

    int prevX;

    int extra;

    int prev2X;

    int cursor2;

    int armed;

    int cameraLocked;

    int lockView;

    int blocked2;

    int baseLine;

    int busy2;

    int replayFlag;

    int introTimer;

    int[] kinds;

    int[] enemyHealth;

    int[] enemyType;

    int[] enemyFacing;

    int[] enemyX;

    int[] ys;

    int[] frameIndex;

    public final int maxLevel2;

    int promptMode;

    int pendingAction;

    int dialogType;

    int[] buttonTimers;

    String titleText;

    String messageText;

    String hintText;

    int[][] layout;

    int barWidth;

    int index;

    int arrowIndex;

    int confirmed;

    int attempts;

    /**
     * Advances the player's action state machine by one tick. Each state counts its own ticks in
     * stepCounter and asks to end by setting nextState2 to 0 (or 34 on death). Apart from the
     * revive jump to state 17 in state 34, this method never writes state2 itself.
     */
    void updateState2() {
        switch(state2) {
            case 1:
            case 2:
                // Most states pre-increment, so stepCounter must be 0 when a state is entered for
                // its "case 1" tick to run. A state entered with a leftover count skips its
                // opening frames.
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[11];
                        break;
                    case 2:
                        arrowFrame = frameIds2[12];
                        break;
                    case 3:
                        if(dodgeFlag == 3) {
                            dodgeFlag = 0;
                            // Opens a combo: phase2 1 tells the lunge states that this is the
                            // first link.
                            nextState2 = 3 + randomInRange(0, 4);
                            phase2 = 1;
                        } else {
                            nextState2 = 0;
                        }
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                switch(state2) {
                    case 3:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                arrowFrame = frameIds2[13];
                                playerX += (facing2 == 0) ? 3 : -3;
                                break;
                            case 2:
                                arrowFrame = frameIds2[14];
                                playerX += (facing2 == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 4:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                arrowFrame = frameIds2[15];
                                playerX += (facing2 == 0) ? 3 : -3;
                                break;
                            case 2:
                                arrowFrame = frameIds2[16];
                                playerX += (facing2 == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 5:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                arrowFrame = frameIds2[50];
                                playerX += (facing2 == 0) ? 3 : -3;
                                break;
                            case 2:
                                arrowFrame = frameIds2[51];
                                playerX += (facing2 == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 6:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                arrowFrame = frameIds2[52];
                                playerX += (facing2 == 0) ? 7 : -7;
                                break;
                            case 2:
                                arrowFrame = frameIds2[53];
                                playerX += (facing2 == 0) ? 6 : -6;
                                break;
                        }
                        break;
                }
                // Combo chaining happens on step 3, and only when dodgeFlag is 3 at that moment.
                // phase2 1 means this is the first lunge, so a different lunge follows and phase2
                // becomes 2. phase2 2 picks a finisher: 7 by default, or 9-12 when
                // buttonTimers[counter] holds 13-16.
                if(stepCounter == 3) {
                    if(phase2 == 1) {
                        if(dodgeFlag == 3) {
                            dodgeFlag = 0;
                            // Re-rolls until the pick differs from the current state, so the same
                            // lunge never plays twice in a row.
                            do {
                                nextState2 = 3 + randomInRange(0, 4);
                            } while(state2 == nextState2);
                        } else {
                            nextState2 = 0;
                        }
                        phase2 = 2;
                    } else {
                        if(dodgeFlag == 3) {
                            dodgeFlag = 0;
                            do {
                                nextState2 = 7;
                            } while(state2 == nextState2);
                            // counter is range-checked before indexing buttonTimers. Outside 0..5
                            // the plain finisher 7 stays.
                            if(counter >= 0 && counter < 6) {
                                if(buttonTimers[counter] == 13) {
                                    nextState2 = 9;
                                }
                                if(buttonTimers[counter] == 14) {
                                    nextState2 = 10;
                                }
                                if(buttonTimers[counter] == 15) {
                                    nextState2 = 11;
                                }
                                if(buttonTimers[counter] == 16) {
                                    nextState2 = 12;
                                }
                            }
                            // States 9-12 read phase2 without setting it, so this roll (3 picks
                            // the 17/18 frames and a -5 lift) must happen before entering them.
                            // States 7 and 8 re-roll it on their own first tick.
                            phase2 = randomInRange(3, 5);
                        } else {
                            nextState2 = 0;
                        }
                    }
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 7:
            case 8:
                // Finisher: 8 + 9 + 2 + 8 = 27 pixels forward over four ticks. The lift of -5
                // applies on ticks 2-3 only in the phase2 3 variant.
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        phase2 = randomInRange(3, 5);
                        arrowFrame = frameIds2[(phase2 == 3) ? 17 : 13];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        arrowFrame = frameIds2[(phase2 == 3) ? 18 : 54];
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 4:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 9:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(phase2 == 3) ? 17 : 13];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        arrowFrame = frameIds2[(phase2 == 3) ? 18 : 54];
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        // Effects are placed 35, then 45 pixels ahead of the player, mirrored by
                        // facing2.
                        spawnEffect(63, playerX + ((facing2 == 0) ? 35 : -35), playerY, 0, 0);
                        break;
                    case 3:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        spawnEffect(63, playerX + ((facing2 == 0) ? 45 : -45), playerY, 0, 0);
                        break;
                    case 4:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 10:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(phase2 == 3) ? 17 : 13];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        arrowFrame = frameIds2[(phase2 == 3) ? 18 : 54];
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        // Four effects around the player: 45 ahead, two 15 ahead at 35 above and
                        // below, and one 15 behind.
                        spawnEffect(65, playerX + ((facing2 == 0) ? 45 : -45), playerY, 0, 0);
                        spawnEffect(65, playerX + ((facing2 == 0) ? 15 : -15), playerY - 35, 0, 0);
                        spawnEffect(65, playerX + ((facing2 == 0) ? 15 : -15), playerY + 35, 0, 0);
                        spawnEffect(65, playerX + ((facing2 == 0) ? -15 : 15), playerY, 0, 0);
                        break;
                    case 3:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 4:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 11:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(phase2 == 3) ? 17 : 13];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        arrowFrame = frameIds2[(phase2 == 3) ? 18 : 54];
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 4:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            case 12:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(phase2 == 3) ? 17 : 13];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        arrowFrame = frameIds2[(phase2 == 3) ? 18 : 54];
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = (phase2 == 3) ? -5 : 0;
                        break;
                    case 4:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    nextState2 = 0;
                }
                break;
            // busy2 is raised on tick 1 and only lowered on tick 13, so the state must run to the
            // end to release it.
            case 14:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        busy2 = 1;
                        spawnEffect(23, 0, 0, 0, 0);
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        arrowFrame = frameIds2[19];
                        break;
                    case 9:
                        arrowFrame = frameIds2[20];
                        break;
                    case 10:
                        spawnEffect(27, 0, playerY, 0, 0);
                        // Hits every live object (kind not -1 and not 23) whose enemyX lies
                        // strictly inside baseLine..baseLine + barWidth widened by 10 on each
                        // side. Assumes all object arrays hold at least 20 slots.
                        for(int i = 0; i < 20; ++i) {
                            if(kinds[i] != -1 && kinds[i] != 23) {
                                if(enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + barWidth + 10) {
                                    updateObject(i);
                                }
                            }
                        }
                        break;
                    case 13:
                        busy2 = 0;
                        break;
                }
                if(stepCounter >= 13) {
                    nextState2 = 0;
                }
                break;
            case 15:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        busy2 = 1;
                        spawnEffect(23, 0, 0, 0, 0);
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        // No break: tick 4 also runs the camera pan of ticks 5-8.
                        arrowFrame = frameIds2[19];
                        lockView = 1;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Pans cameraY2 by 10 per tick toward -playerX + 50 (or -playerX +
                        // barWidth - 50 when facing2 is 1) and clamps so it never overshoots. E.g.
                        // playerX 200, cameraY2 -120: -130, -140, -150, then holds. After a clamp
                        // the second test no longer fires.
                        if(facing2 == 0) {
                            if(-cameraY2 > playerX - 50) {
                                cameraY2 += 10;
                                if(-cameraY2 < playerX - 50) {
                                    cameraY2 = -playerX + 50;
                                }
                            }
                            if(-cameraY2 < playerX - 50) {
                                cameraY2 -= 10;
                                if(-cameraY2 > playerX - 50) {
                                    cameraY2 = -playerX + 50;
                                }
                            }
                        } else {
                            if(-cameraY2 < playerX - barWidth + 50) {
                                cameraY2 -= 10;
                                if(-cameraY2 > playerX - barWidth + 50) {
                                    cameraY2 = -playerX + barWidth - 50;
                                }
                            }
                            if(-cameraY2 > playerX - barWidth + 50) {
                                cameraY2 += 10;
                                if(-cameraY2 < playerX - barWidth + 50) {
                                    cameraY2 = -playerX + barWidth - 50;
                                }
                            }
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // Ten dash ticks of 12 pixels each, 120 pixels in all. Frames cycle
                        // frameIds2[7..10], with step 9 giving (9 + 3) % 4 = 0. hitState becomes 2
                        // only on the final dash tick.
                        playerX += (facing2 == 0) ? 12 : -12;
                        arrowFrame = frameIds2[7 + (stepCounter + 3) % 4];
                        if(stepCounter == 18) {
                            hitState = 2;
                        }
                        scanRange(15);
                        break;
                    case 19:
                        // Recoil of 25 + 25 + 25 + 20 + 9 = 104 pixels back. lockView and busy2
                        // are only released on the last tick, so leaving this state early keeps
                        // them set.
                        playerX += (facing2 == 0) ? -25 : 25;
                        velocityY = -25;
                        arrowFrame = frameIds2[3];
                        break;
                    case 20:
                        playerX += (facing2 == 0) ? -25 : 25;
                        velocityY = -30;
                        break;
                    case 21:
                        playerX += (facing2 == 0) ? -25 : 25;
                        velocityY = -23;
                        break;
                    case 22:
                        playerX += (facing2 == 0) ? -20 : 20;
                        velocityY = -12;
                        break;
                    case 23:
                        playerX += (facing2 == 0) ? -9 : 9;
                        velocityY = 0;
                        arrowFrame = frameIds2[0];
                        lockView = 0;
                        busy2 = 0;
                        break;
                }
                if(stepCounter >= 23) {
                    nextState2 = 0;
                }
                break;
            case 16:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        busy2 = 1;
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        arrowFrame = frameIds2[19];
                        break;
                    case 9:
                        for(int i = 0; i < 20; ++i) {
                            sequence[0] = -1;
                        }
                        hitCount = 0;
                        sequenceLength = 0;
                        for(int i = 0; i < 20; ++i) {
                            if(kinds[i] != -1 && kinds[i] != 23) {
                                // Unlike states 14 and 36, this band has no 10-pixel margin and
                                // both ends are exclusive. The sequence array must hold up to 20
                                // indices.
                                if(enemyX[i] > baseLine && enemyX[i] < (baseLine + barWidth)) {
                                    sequence[sequenceLength++] = i;
                                }
                            }
                        }
                        currentItem = sequence[0];
                        curX = playerX;
                        curY = playerY;
                        prevX = -1;
                        extra = -1;
                        prev2X = -1;
                        cursor2 = -1;
                        // With no candidates, sequence[0] is still -1, so currentItem is -1.
                        // Jumping to 25 makes the next tick land on 26, which skips steps 10-18
                        // (they index by currentItem) and goes straight to cleanup.
                        if(sequenceLength == 0) {
                            stepCounter = 25;
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        actionChance = enemyX[currentItem] +
                                ((enemyFacing[currentItem] == 0) ?
                                        (getImageSize(frameIndex[currentItem], 3) - (getImageSize(frameIndex[currentItem], 1) >> 1)) :
                                        (-getImageSize(frameIndex[currentItem], 3) + (getImageSize(frameIndex[currentItem], 1) >> 1)));
                        arrowY = ys[currentItem];
                        // Types 36 and 37 aim 43 pixels left and 31 pixels up from the usual
                        // anchor.
                        if(enemyType[currentItem] == 36 || enemyType[currentItem] == 37) {
                            actionChance -= 43;
                            arrowY -= 31;
                        }
                        // Each tick closes 1/(15 - stepCounter) of the remaining gap: 1/5, 1/4,
                        // 1/3, 1/2, then all of it at step 14. From curX 100 toward 200 that gives
                        // 120, 140, 160, 180, 200, an even glide. The divisor never reaches 0 in
                        // steps 10-14.
                        curX -= (curX - actionChance) / (15 - stepCounter);
                        curY -= (curY - arrowY) / (15 - stepCounter);
                        // Trail of up to three markers: the point two ticks back (param 3), the
                        // previous point (param 2) and the current one (param 0). -1 means no
                        // earlier point yet, so the first ticks draw fewer markers.
                        if(prev2X != -1) {
                            spawnEffect(29, prev2X, cursor2, 3, 0);
                        }
                        if(prevX != -1) {
                            spawnEffect(29, prevX, extra, 2, 0);
                        }
                        spawnEffect(29, curX, curY, 0, 0);
                        prev2X = prevX;
                        cursor2 = extra;
                        prevX = curX;
                        extra = curY;
                        break;
                    // Decrementing after the pre-increment makes the next tick land on 15 again.
                    // The cursor stays snapped onto the target and re-tracks it every tick while
                    // the counter holds here.
                    case 15:
                        actionChance = enemyX[currentItem] +
                                ((enemyFacing[currentItem] == 0) ?
                                        (getImageSize(frameIndex[currentItem], 3) - (getImageSize(frameIndex[currentItem], 1) >> 1)) :
                                        (-getImageSize(frameIndex[currentItem], 3) + (getImageSize(frameIndex[currentItem], 1) >> 1)));
                        arrowY = ys[currentItem];
                        if(enemyType[currentItem] == 36 || enemyType[currentItem] == 37) {
                            actionChance -= 43;
                            arrowY -= 31;
                        }
                        curX -= curX - actionChance;
                        curY -= curY - arrowY;
                        spawnEffect(29, curX, curY, 0, 0);
                        stepCounter--;
                        break;
                    case 18:
                        arrowFrame = frameIds2[20];
                        spawnEffect(30, curX, curY, 0, 0);
                        // When updateObject returns false this falls through into the step-26
                        // cleanup at once, clearing busy2 and restoring the idle frame.
                        if(updateObject(currentItem)) {
                            break;
                        }
                    case 26:
                        busy2 = 0;
                        arrowFrame = frameIds2[0];
                        break;
                }
                // Damage runs every tick from 19 through 22 + ammo3[2], e.g. 5 ticks when ammo3[2]
                // is 1. The currentItem >= 0 test keeps the empty-target case from indexing with
                // -1. ammo3[2] must also be a valid damageTable index.
                if(stepCounter >= 19 && stepCounter <= 22 + ammo3[2] && currentItem >= 0) {
                    // Health is floored at 0 rather than left negative.
                    enemyHealth[currentItem] -= hitDamage * damageTable[ammo3[2]];
                    if(hitState != 2) {
                        hitState = 2;
                    }
                    if(enemyHealth[currentItem] < 0) {
                        enemyHealth[currentItem] = 0;
                    }
                }
                if(stepCounter >= 26) {
                    nextState2 = 0;
                }
                break;
            // Heals on ticks 4, 7, 10, 13 and 15: five times bonusTable2[ammo3[3]], capped at
            // maxHp. E.g. bonus 10, hp 30, max 60 gives 40, 50, 60, 60, 60.
            case 17:
                switch(++stepCounter) {
                    default:
                        break;
                    case 4:
                        spawnEffect(26, 0, playerY, 0, 0);
                        arrowFrame = frameIds2[19];
                        // No break: tick 4 both shows the effects and applies the first heal.
                        spawnEffect(31, 0, playerY, 0, 0);
                    case 7:
                    case 10:
                    case 13:
                    case 15:
                        hp += bonusTable2[ammo3[3]];
                        if(hp > maxHp) {
                            hp = maxHp;
                        }
                        break;
                    case 21:
                        arrowFrame = frameIds2[0];
                        break;
                }
                if(stepCounter >= 21) {
                    nextState2 = 0;
                }
                break;
            // Both facings move playerX forward by 30 in all (5 + 8 + 17, or 16 + 10 + 4). The
            // facing2 1 path adds -6 + 4 + 2 = 0 net vertical velocity. Effect ids 53-55 or 56-58
            // are chosen by facing2 * 3.
            case 18:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(facing2 == 0) ? 1 : 2];
                        if(facing2 == 0) {
                            playerX += 5;
                        } else {
                            playerX += 16;
                            velocityY -= 6;
                        }
                        spawnEffect(53 + facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                    case 2:
                        if(facing2 == 0) {
                            playerX += 8;
                        } else {
                            playerX += 10;
                            velocityY += 4;
                        }
                        spawnEffect(54 + facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                    case 3:
                        if(facing2 == 0) {
                            playerX += 17;
                        } else {
                            playerX += 4;
                            velocityY += 2;
                        }
                        spawnEffect(55 + facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                }
                if(stepCounter >= 3) {
                    nextState2 = 0;
                }
                break;
            // Mirror of state 18: 30 pixels back in all, with effect ids 56-58 or 53-55.
            case 19:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[(facing2 == 0) ? 2 : 1];
                        if(facing2 == 1) {
                            playerX -= 5;
                        } else {
                            playerX -= 16;
                            velocityY -= 6;
                        }
                        spawnEffect(56 - facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                    case 2:
                        if(facing2 == 1) {
                            playerX -= 8;
                        } else {
                            playerX -= 10;
                            velocityY += 4;
                        }
                        spawnEffect(57 - facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                    case 3:
                        if(facing2 == 1) {
                            playerX -= 17;
                        } else {
                            playerX -= 4;
                            velocityY += 2;
                        }
                        spawnEffect(58 - facing2 * 3, playerX, playerY, facing2, 0);
                        break;
                }
                if(stepCounter >= 3) {
                    nextState2 = 0;
                }
                break;
            // State 21 is state 20 plus a 5-pixel forward drift each tick; it falls through into
            // the shared arc.
            case 21:
                if(state2 == 21) {
                    playerX += (facing2 == 0) ? 5 : -5;
                }
            case 20:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[3];
                        // Rise of 10 + 12 + 7 + 5 + 1 = 35 pixels.
                        playerY -= 10;
                        velocityY = -10;
                        break;
                    case 2:
                        playerY -= 12;
                        velocityY = -9;
                        break;
                    case 3:
                        playerY -= 7;
                        velocityY = -8;
                        break;
                    case 4:
                        playerY -= 5;
                        velocityY = -4;
                        break;
                    // Step 6 zeroes cooldown2 and falls into the step-5 check, so the state ends
                    // at step 5 if cooldown2 is already 0 and at step 6 otherwise.
                    case 6:
                        cooldown2 = 0;
                    case 5:
                        if(stepCounter == 5) {
                            playerY -= 1;
                            velocityY = 0;
                        }
                        if(cooldown2 == 0) {
                            arrowFrame = frameIds2[0];
                            nextState2 = 0;
                        }
                        break;
                }
                if(stepCounter >= 6) {
                    nextState2 = 0;
                }
                break;
            // State 23 is state 22 plus a 5-pixel forward drift, mirroring the 20/21 pair.
            case 23:
                if(state2 == 23) {
                    playerX += (facing2 == 0) ? 5 : -5;
                }
            case 22:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[3];
                        // Drop of 1 + 5 + 7 + 12 + 10 = 35 pixels, matching the rise of state 20.
                        playerY += 1;
                        velocityY = -4;
                        break;
                    case 2:
                        playerY += 5;
                        velocityY = -8;
                        break;
                    case 3:
                        playerY += 7;
                        velocityY = -9;
                        break;
                    case 4:
                        playerY += 12;
                        velocityY = -10;
                        break;
                    case 6:
                        cooldown2 = 0;
                    case 5:
                        if(stepCounter == 5) {
                            playerY += 10;
                            velocityY = 0;
                        }
                        if(cooldown2 == 0) {
                            arrowFrame = frameIds2[0];
                            nextState2 = 0;
                        }
                        break;
                }
                if(stepCounter >= 6) {
                    nextState2 = 0;
                }
                break;
            // Repeats while updateGrabbers leaves dodgeFlag nonzero. Resetting stepCounter to 0
            // replays step 1, which clears dodgeFlag again before the next check.
            case 24:
            case 25:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[11];
                        dodgeFlag = 0;
                        break;
                    case 2:
                        updateGrabbers();
                        arrowFrame = frameIds2[2];
                        if(dodgeFlag != 0) {
                            stepCounter = 0;
                        } else {
                            nextState2 = 0;
                        }
                        break;
                }
                if(stepCounter >= 3) {
                    nextState2 = 0;
                }
                break;
            case 26:
                // Runs every tick of this state, before the step count advances.
                updateHurt();
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        velocityY = 0;
                        dodgeFlag = 0;
                        if(facing2 == 0) {
                            playerX -= 10;
                        } else {
                            playerX += 10;
                        }
                        break;
                    case 2:
                        isAnimating = 1;
                        dodgeFlag = 0;
                        if(facing2 == 0) {
                            playerX -= 3;
                        } else {
                            playerX += 3;
                        }
                        break;
                }
                // Knockback of 10 then 3 pixels opposite to facing2. Death is checked only when
                // the state ends.
                if(stepCounter >= 2) {
                    nextState2 = 0;
                    if(hp <= 0) {
                        nextState2 = 34;
                    }
                }
                break;
            // Hit reaction: applyOffset gets -50 on tick 1, then -(50 - 3 * step) on ticks 4, 7,
            // 10 and 13, i.e. -38, -29, -20, -11.
            case 27:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[22];
                        dodgeFlag = 0;
                        velocityY = -19;
                        applyOffset(-50);
                        break;
                    case 4:
                    case 7:
                    case 10:
                    case 13:
                        velocityY = -18;
                        applyOffset(-(50 - stepCounter * 3));
                        break;
                    case 5:
                    case 8:
                    case 11:
                    case 14:
                        velocityY = -19;
                        break;
                    case 15:
                        arrowFrame = frameIds2[4];
                        playerX += (facing2 == 0) ? -15 : 15;
                        velocityY = -16;
                        // This death request is set mid-sequence; the end check on tick 17 would
                        // overwrite it with 0 if it were still pending then.
                        if(hp <= 0) {
                            nextState2 = 34;
                        }
                        break;
                    case 16:
                        playerX += (facing2 == 0) ? -10 : 10;
                        velocityY = -13;
                        break;
                    case 17:
                        playerX += (facing2 == 0) ? -5 : 5;
                        velocityY = -4;
                        isAnimating = 1;
                        break;
                }
                if(stepCounter >= 17) {
                    nextState2 = 0;
                }
                break;
            // Same as state 27 shifted two ticks. Offsets on ticks 6, 9, 12, 15 are -32, -23, -14,
            // -5, and the death check is on tick 17.
            case 28:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[22];
                        dodgeFlag = 0;
                        velocityY = -19;
                        applyOffset(-50);
                        break;
                    case 6:
                    case 9:
                    case 12:
                    case 15:
                        velocityY = -18;
                        applyOffset(-(50 - stepCounter * 3));
                        break;
                    case 7:
                    case 10:
                    case 13:
                    case 16:
                        velocityY = -19;
                        break;
                    case 17:
                        arrowFrame = frameIds2[4];
                        playerX += (facing2 == 0) ? -15 : 15;
                        velocityY = -16;
                        if(hp <= 0) {
                            nextState2 = 34;
                        }
                        break;
                    case 18:
                        playerX += (facing2 == 0) ? -10 : 10;
                        velocityY = -13;
                        break;
                    case 19:
                        playerX += (facing2 == 0) ? -5 : 5;
                        velocityY = -4;
                        isAnimating = 1;
                        break;
                }
                if(stepCounter >= 19) {
                    nextState2 = 0;
                }
                break;
            case 29:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        dodgeFlag = 0;
                        // The death request made here survives because the end test only fires
                        // from step 2.
                        playerX += (facing2 == 0) ? -3 : 3;
                        if(hp <= 0) {
                            nextState2 = 34;
                        }
                        break;
                }
                if(stepCounter >= 2) {
                    nextState2 = 0;
                }
                break;
            case 30:
                // Unlike the other states this switch reads stepCounter before advancing it.
                // Counts 0-2 and 11-12 fall to default and only tick, so the jump waits three
                // ticks and the landing holds two.
                switch(stepCounter) {
                    case 3:
                    case 4:
                    case 5:
                        stepCounter++;
                        arrowFrame = frameIds2[3];
                        playerX += (facing2 == 0) ? 10 : -10;
                        velocityY = -34;
                        break;
                    case 6:
                        stepCounter++;
                        playerX += (facing2 == 0) ? 10 : -10;
                        velocityY = -32;
                        break;
                    case 7:
                        stepCounter++;
                        playerX += (facing2 == 0) ? 10 : -10;
                        velocityY = -29;
                        break;
                    case 8:
                        stepCounter++;
                        playerX += (facing2 == 0) ? 10 : -10;
                        velocityY = -20;
                        break;
                    case 9:
                        stepCounter++;
                        playerX += (facing2 == 0) ? 10 : -10;
                        velocityY = -7;
                        break;
                    case 10:
                        stepCounter++;
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 5 : -5;
                        velocityY = 0;
                        cameraLocked = 1;
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Walk loop: the counter cycles 14, 15, 16, 13, so this state never ends
                        // by count. It leaves only when introTimer has reached 107 and
                        // overlapsSlot(40, 0) requests state 31.
                        stepCounter++;
                        if(stepCounter == 17) {
                            stepCounter = 13;
                        }
                        // (stepCounter + 3) % 4 maps 13..16 to frames 7..10, e.g. 14 gives 17 % 4
                        // = 1, which is frameIds2[8].
                        arrowFrame = frameIds2[7 + (stepCounter + 3) % 4];
                        if(stepCounter == 14 || stepCounter == 16) {
                            facing = -1;
                        } else {
                            facing = 0;
                        }
                        playerX += (facing2 == 0) ? 10 : -10;
                        if(introTimer >= 107) {
                            if(overlapsSlot(40, 0)) {
                                nextState2 = 31;
                            }
                        }
                        break;
                    default:
                        stepCounter++;
                        break;
                }
                break;
            case 31:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        arrowFrame = frameIds2[17];
                        playerX += (facing2 == 0) ? 8 : -8;
                        break;
                    case 2:
                        // No break: tick 2 changes the frame and also takes a 9-pixel step. Total
                        // travel is 8 + 9 + 9 + 9 + 2 + 8 = 45.
                        arrowFrame = frameIds2[18];
                    case 3:
                    case 4:
                        playerX += (facing2 == 0) ? 9 : -9;
                        velocityY = -5;
                        break;
                    case 5:
                        playerX += (facing2 == 0) ? 2 : -2;
                        velocityY = -5;
                        break;
                    case 6:
                        arrowFrame = frameIds2[0];
                        playerX += (facing2 == 0) ? 8 : -8;
                        velocityY = 0;
                        break;
                }
                if(stepCounter >= 6) {
                    nextState2 = 0;
                }
                break;
            case 32:
            case 33:
                // Walk cycle with stepCounter wrapping 3 -> 0. The facing value is -1 on odd
                // counts.
                stepCounter++;
                if(stepCounter == 4) {
                    stepCounter = 0;
                }
                arrowFrame = frameIds2[7 + stepCounter % 4];
                if(stepCounter == 1 || stepCounter == 3) {
                    facing = -1;
                } else {
                    facing = 0;
                }
                playerX += (facing2 == 0) ? 10 : -10;
                // State 33 stops the walk at playerX 45, clamping any overshoot.
                if(state2 == 33 && playerX >= 45) {
                    playerX = 45;
                    nextState2 = 0;
                    if((chapter == 0 && actionTarget == 34) || (chapter == 1 && actionTarget == 40) || (chapter == 2 && actionTarget == 46) || (chapter == 3 && actionTarget == 18) || (chapter == 4 && actionTarget == 30)) {
                        switch(chapter) {
                            case 2:
                                spawnEffect(44, 31, 0, 0, 38);
                                break;
                            default:
                                break;
                        }
                    }
                    // Bonus applies only for the listed chapter/actionTarget pairs and when
                    // stageCode is not 50. history[chapter] of 0 or 1 picks the score; any other
                    // value leaves bonusScore untouched.
                    if(stageCode != 50) {
                        if((chapter == 0 && actionTarget == 12) || (chapter == 1 && actionTarget == 33) || (chapter == 2 && actionTarget == 41) || (chapter == 3 && actionTarget == 17)) {
                            if(history[chapter] == 0) {
                                bonusPoints = 0;
                                bonusScore = 720000;
                                spawnEffect(44, 104 + chapter * 2, 0, 0, 105 + chapter * 2);
                            } else if(history[chapter] == 1) {
                                bonusPoints = 0;
                                bonusScore = 630000;
                            }
                        }
                    }
                }
                break;
            // Death sequence. It never requests nextState2 itself: it leaves by jumping straight
            // to state 17 on revive, or waits in steps 7-8.
            case 34:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        armed = 1;
                        cameraLocked = 1;
                        lockView = 1;
                        busy2 = 1;
                        arrowFrame = frameIds2[4];
                        velocityY = 0;
                        dodgeFlag = 0;
                        if(facing2 == 0) {
                            playerX -= 5;
                        } else {
                            playerX += 5;
                        }
                        // Input and camera are locked before resetToStart and the host sync, so
                        // the reset runs with the player frozen.
                        resetToStart();
                        host.syncState();
                        break;
                    case 2:
                        arrowFrame = frameIds2[5];
                        velocityY = -14;
                        if(facing2 == 0) {
                            playerX -= 4;
                        } else {
                            playerX += 4;
                        }
                        break;
                    case 3:
                        velocityY = -12;
                        if(facing2 == 0) {
                            playerX -= 4;
                        } else {
                            playerX += 4;
                        }
                        break;
                    case 4:
                        velocityY = -6;
                        if(facing2 == 0) {
                            playerX -= 3;
                        } else {
                            playerX += 3;
                        }
                        break;
                    case 5:
                        arrowFrame = frameIds2[6];
                        velocityY = 0;
                        if(facing2 == 0) {
                            playerX -= 2;
                        } else {
                            playerX += 2;
                        }
                        // The count is saved before the penalty so a revive can restore it. At 10
                        // or more it drops to 4/5, rounded down (25 -> 20, 12 -> 9). Below 10 it
                        // drops by 1 with no floor, so 0 becomes -1.
                        savedAmmo = ammo2;
                        if(ammo2 >= 10) {
                            ammo2 = ammo2 * 4 / 5;
                        } else if(ammo2 < 10) {
                            ammo2--;
                        }
                        host.syncState();
                        break;
                    case 6:
                        arrowFrame = frameIds2[5];
                        velocityY = 3;
                        if(lastKey != -7) {
                            if(facing2 == 0) {
                                playerX -= 2;
                            } else {
                                playerX += 2;
                            }
                        }
                        // confirmed == 1 forces dialogType 2, which bypasses the revive prompt and
                        // the game-over branch below.
                        if(confirmed == 1) {
                            dialogType = 2;
                        }
                        if(dialogType == 0) {
                            // arrowIndex counts revives left. Any left: show the prompt
                            // (promptMode 4) and keep everything locked.
                            if(arrowIndex > 0) {
                                titleText = "\u8981\u590d\u6d3b\u5417?";
                                messageText = "";
                                hintText = "";
                                promptMode = 4;
                                alertType = 0;
                                armed = 1;
                                cameraLocked = 1;
                                lockView = 1;
                                busy2 = 1;
                            } else if(arrowIndex <= 0) {
                                if(bonusScore != 980000) {
                                    // velocityY doubles as the loop counter and is passed as the
                                    // effect's last argument. It ends at 10, which is why it is
                                    // reset to 0 right after.
                                    for(velocityY = 0; velocityY < 10; velocityY++) {
                                        spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, velocityY);
                                    }
                                }
                                arrowFrame = frameIds2[6];
                                velocityY = 0;
                                // A bonusScore of 980000 is left as it is; any other value becomes
                                // 80000.
                                if(bonusScore != 980000) {
                                    bonusScore = 80000;
                                }
                                bonusPoints = 0;
                                accumulator = 1;
                                actionId = 0;
                            }
                        }
                        break;
                    case 7:
                        // pendingAction holds the prompt answer and is cleared after one use. 1
                        // revives (or exits when no revives remain); 2 takes the game-over path.
                        if(pendingAction != 0) {
                            if(pendingAction == 1) {
                                if(arrowIndex > 0) {
                                    armed = 0;
                                    cameraLocked = 1;
                                    lockView = 0;
                                    blocked2 = 1;
                                    busy2 = 0;
                                    replayFlag = 1;
                                    arrowIndex--;
                                    // Revive jumps directly into state 17 at step 0, restoring
                                    // full hp and the pre-death ammo2 and consuming one revive.
                                    state2 = 17;
                                    stepCounter = 0;
                                    hp = maxHp;
                                    ammo2 = savedAmmo;
                                    host.syncState();
                                } else if(arrowIndex == 0) {
                                    exitCode = 11;
                                    cursor3 = 4;
                                }
                            } else if(pendingAction == 2) {
                                if(bonusScore != 980000) {
                                    for(velocityY = 0; velocityY < 10; velocityY++) {
                                        spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, velocityY);
                                    }
                                }
                                arrowFrame = frameIds2[6];
                                velocityY = 0;
                                if(bonusScore != 980000) {
                                    bonusScore = 80000;
                                }
                                bonusPoints = 0;
                                accumulator = 1;
                                actionId = 0;
                            }
                            pendingAction = 0;
                        } else if(pendingAction == 0 && promptMode == 0) {
                            if(bonusScore != 980000) {
                                for(velocityY = 0; velocityY < 10; velocityY++) {
                                    spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, velocityY);
                                }
                            }
                            arrowFrame = frameIds2[6];
                            velocityY = 0;
                            if(bonusScore != 980000) {
                                bonusScore = 80000;
                            }
                            bonusPoints = 0;
                            accumulator = 1;
                            actionId = 0;
                        } else {
                            // Otherwise hold at step 7 until an answer arrives.
                            stepCounter--;
                        }
                        break;
                    case 8:
                        // After the step-7 outcomes the counter is stepped back. With dialogType
                        // above 0 the next tick lands on 7 again; otherwise it stays on 8.
                        if(dialogType > 0) {
                            stepCounter -= 2;
                        } else {
                            stepCounter--;
                        }
                        break;
                }
                break;
            // Ends on tick 13. Tick 6 resets hitState, then hits objects in the same widened band
            // as state 14.
            case 36:
                if(++stepCounter == 1) {
                    spawnEffect(84, playerX + ((facing2 == 0) ? 10 : -10), playerY, facing2, 0);
                }
                if(stepCounter == 6) {
                    hitState = 0;
                    for(int i = 0; i < 20; ++i) {
                        if(kinds[i] != -1 && kinds[i] != 23) {
                            if(enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + barWidth + 10) {
                                updateObject(i);
                            }
                        }
                    }
                }
                if(stepCounter == 9) {
                    spawnEffect(24, playerX, playerY, 0, 0);
                }
                if(stepCounter == 12) {
                    playerX += (facing2 == 0) ? 10 : -10;
                    variant = 8357571;
                    arrowFrame = frameIds2[24];
                }
                if(stepCounter >= 13) {
                    nextState2 = 0;
                }
                break;
        }
    }

}
