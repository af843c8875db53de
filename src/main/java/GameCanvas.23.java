import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the menu screens. The drawn field picks the screen (0 and -1 messages, 1 the
 * entry list, 2 the pages) and menuIndex picks the entry or page.
 */
public class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    GameHost host;
    Board menu;
    int state;
    int level2 = 2;
    public int dialogResult;
    public int actionId;
    public int charIndex;
    public final int[] frames;
    public final int[] frameIndices;
    public final int[] frameIds;
    public final int[] buttonImages;
    int originX;
    int originY;
    boolean initialized;
    int arrowDy;
    int arrowY;
    int bodyRight;
    int attackRange;
    int loopIndex;
    int drawMode;
    int hasBonus;
    int menuIndex;
    int jumpTarget;
    int actionCode;
    int blinkState;
    int[] levelProgress;
    int[] endValues;
    int maxHp;
    int limitValue;
    int hp;
    int energy;
    int gaugeValue;
    int ammo2;
    int accumulator;
    int blocked;
    int tryCount;
    int[] bonus;
    public final int gapY;
    public final int depth;
    int drawn;
    int scrollValue;
    int pendingAction;
    final int[] scoreTiers;
    final int[] offsets;
    /**
     * Per-row animated bar width in pixels, carried between frames.
     */
    int[] displayedValues;
    final int[] bonusTable;
    final int[] rewardValues;
    final int[] itemCosts;
    public final int marginX;
    public final int marginY;
    public final int spacing;
    int cameraX2;
    int boardTop;
    int anchorX;
    int frameCounter;
    int animPhase;
    int[] caseCounts;
    int attempts;
    int lastWidth;
    int[] newIndices;
    /**
     * Frames left of the level-up message; held at zero once it runs out.
     */
    int cycle;
    int extraCount;
    /**
     * Per-row vertical offset of the sliding strip, kept between -39 and 0.
     */
    int[] slideOffsets;
    int menuItem;
    /**
     * Per-row level, raised up to 5 by the fill animation.
     */
    int[] levelIndices;
    int frameCount;
    String[] actionItems;

    @SuppressWarnings("fallthrough")
    void drawFrame() {
    	int temp=0;
        // Counts every call, including the frame that fills the buffer.
        this.frameCount++;
        if(!this.initialized){
        	this.initialized=true;
            // The static panel for the current drawn and menuIndex is drawn into the buffer only
            // once. Later frames just flush it, so anything that changes it needs initialized set
            // back to false.
            this.beginBuffer();
            this.menu.drawLayer(0);
            if(this.drawn==2){
            	this.drawStatusBars();
            	this.drawHeader();
            }
            if(this.drawn==2){
            	switch(this.menuIndex){
            	// Page 0 background: four rows 25 pixels apart, each showing icon
            	// frameIndices[19..22] with frameIndices[31] below it.
            	case 0:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	// Every translate in this block is undone by its opposite before the case
                	// ends, so later drawing works in untranslated coordinates.
                	this.graphics.translate(65,-32);
            		this.drawFrameBox(7,54,236,197);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(25,0);
                	for(temp=0;temp<4;temp++){
                        this.drawSprite(this.originX-79,this.originY-58+temp*25,this.frameIndices[19+temp]);
                        this.drawSprite(this.originX-79,this.originY-47+temp*25,this.frameIndices[31]);
                	}
                	this.graphics.translate(-25,0);
            	break;
            	case 1:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	this.graphics.translate(65,-32);
            		this.drawFrameBox(7,54,236,197);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(25,10);
                	for(temp=0;temp<4;temp++){
                		if(temp==0){
                            this.drawSprite(this.originX-64,this.originY-56+temp*25,this.frameIndices[33]);
                		}else{
                            this.drawSprite(this.originX-69,this.originY-53+temp*25,this.frameIndices[44]);
                    		this.graphics.translate(20,-10);
                    		this.drawText2(this.originX-43,this.originY-35+temp*35,"x",this.getWhiteColor(),0);
                    		if(temp==1){
                                this.drawNumber(this.originX-30,this.originY-29+temp*35,1,1,2,1);
                    		}else if(temp==2){
                                this.drawNumber(this.originX-30,this.originY-29+temp*35,3,1,2,1);
                    		}else if(temp==3){
                                this.drawNumber(this.originX-30,this.originY-29+temp*35,10,1,2,1);
                    		}
                    		this.graphics.translate(-20,10);
                		}
                        this.drawSprite(this.originX+10,this.originY-56+temp*25,this.buttonImages[23]);
                		this.graphics.translate(20,-10);
                		if(temp==0){
                            this.drawNumber(this.originX+100,this.originY-30+temp*35,2,1,2,1);
                		}else if(temp==1){
                            this.drawNumber(this.originX+100,this.originY-30+temp*35,2,1,2,1);
                		}else if(temp==2){
                            this.drawNumber(this.originX+100,this.originY-30+temp*35,5,1,2,1);
                		}else if(temp==3){
                            this.drawNumber(this.originX+100,this.originY-30+temp*35,15,1,2,1);
                		}
                		this.graphics.translate(-20,10);
                	}
                	this.graphics.translate(-25,-10);
            	break;
            	case 2:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	this.graphics.translate(65,-32);
            		this.drawFrameBox(6,73,237,174);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(24,6);
                	for(temp=0;temp<2;temp++){
                		if(temp==0){
                            this.fillScaledRect(this.originX-77,this.originY-42+temp*35,23,23,146,182,255);
                            this.drawRectScaled(this.originX-77,this.originY-42+temp*35,23,23,255,255,255);
                		}else if(temp==1){
                            this.fillScaledRect(this.originX-77,this.originY-42+temp*35,23,23,255,146,85);
                            this.drawRectScaled(this.originX-77,this.originY-42+temp*35,23,23,255,255,255);
                		}
                        // Icons buttonImages[9] and [10] for the two rows.
                        this.drawSprite(this.originX-74,this.originY-37+temp*35,this.buttonImages[temp+9]);
                        this.drawSpriteAt(this.originX-82,this.originY-35+temp*35+10,this.buttonImages[14],0,0,0,3);
                	}
                	this.graphics.translate(-24,-6);
            	break;
            	default:
            		;
            	}
            }
            this.endBuffer();
        }else{
            this.flushBuffer();
        }
        if(this.drawn==2){
        	this.drawScoreBars();
        	this.drawHeader2();
        }
	    switch(this.drawn){
	    case 1:
            for(temp=0;temp<4;temp++){
                this.graphics.setColor(16777215);
                this.graphics.fillRoundRect(110,40+temp*35,100,30,10,10);
                this.graphics.setStrokeStyle(1);
                this.graphics.setColor(61,141,251);
                this.graphics.drawRoundRect(112,42+temp*35,96,26,10,10);
                this.graphics.setColor(0);
                this.graphics.drawRoundRect(110,40+temp*35,100,30,10,10);
            	// The selected entry is drawn in red, the rest in blue.
            	if(this.menuIndex==temp){
                    this.graphics.setColor(16711680);
            	}else{
                    this.graphics.setColor(255);
            	}
                this.graphics.drawString(this.actionItems[temp],130,47+temp*35,0);
            }
    		switch(this.menuIndex){
            default:
                this.resetClip();
                this.drawFooter(this.anchorX-64,64,1);
                this.drawBar(2,this.cameraX2-this.lastWidth,this.frameIds[7]);
                // With menuIndex -1 the pending menuItem message is shown; a chosen entry shows
                // message 2+menuIndex.
                this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[(this.menuIndex==-1?this.menuItem:2+this.menuIndex)],this.actionId,this.getWhiteColor());
	            if(this.dialogResult==-1){
	            	this.charIndex=0;
	            }else{
	            	this.charIndex=1;
	            }
                // Soft key variant 1 is used only while an entry 0 to 3 is selected.
                if(this.menuIndex<0||this.menuIndex>=4){
                    this.drawSoftKeys(4,0,0);
                }else{
                    this.drawSoftKeys(4,0,1);
                }
	            break;
    		}
	    break;
	    case 0:
	    case -1:
	    	// Message choice: 31 when accumulator is nonzero, otherwise 30 in state -1. In state 0
	    	// it is extraCount plus one when hasBonus is zero, or extraCount alone.
	    	this.menuItem=(this.accumulator==0?(this.drawn==0?(this.hasBonus==0?1+this.extraCount:this.extraCount):30):31);
            this.drawFooter(this.anchorX-64,64,1);
            this.drawBar(2,this.cameraX2-this.lastWidth,this.frameIds[7]);
            this.charIndex=1;
            this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[this.menuItem],this.actionId,this.getWhiteColor());
	        // The message is drawn with charIndex 1. Afterwards charIndex follows dialogResult, 0
	        // for -1.
	        this.charIndex=this.dialogResult==-1?0:1;
	        this.drawSoftKeys(1,0,0);
	        // Confirming one of messages 0, 1, 32 or 33 advances drawn, from -1 to 0 or from 0 to
	        // the menu state 1.
	        if(this.dialogResult==-1&&(this.menuItem==0||this.menuItem==1||this.menuItem==32||this.menuItem==33)){
	        	this.drawn++;
	        }
	    break;
	    case 2:
		switch(this.menuIndex){
		    	case 0:
		            if(this.pendingAction!=0){
		                // Spends one gauge point to add one progress step, but only while progress
		                // is below the next tier. Zeroing the shown width makes the bar regrow
		                // from empty on the following frames.
		                if(this.pendingAction==1&&this.levelProgress[this.actionCode]<this.scoreTiers[this.levelIndices[this.actionCode]+1]){
		                    this.levelProgress[this.actionCode]=this.levelProgress[this.actionCode]+1;
		                    this.gaugeValue--;
		                    this.displayedValues[this.actionCode]=0;
		                    this.host.saveState();
		                }
		                this.pendingAction=0;
		            }
		            
		            int j=0,k=0,index=0,l=0;
		            for(index=0;index<4;index++){
		                // Pixel width of the target bar for this row: progress past the current
		                // level's start, scaled to a 119-pixel track. With offsets 100 and 300
		                // around the level and endValues 200, j is 100*119/200 = 59. offsets needs
		                // an entry at levelIndices+1, so seven entries once a row reaches level 5.
		                j=(this.endValues[index]-this.offsets[this.levelIndices[index]])*119/(this.offsets[this.levelIndices[index]+1]-this.offsets[this.levelIndices[index]]);
		                k=this.displayedValues[index];
		                
			            this.graphics.translate(0,10);
			            this.graphics.translate(65,-40);
			            if(this.levelIndices[index]>0){
	                        this.clipRect(44,81+index*35,4*this.levelIndices[index],7);
	                        this.drawImageAt(44,82+index*35,this.buttonImages[22]);
	                        this.resetClip(); 
			            }
	                    this.graphics.translate(-65,40);
		            	// The bar only animates once this row's progress has reached the threshold
		            	// for its current level, or once the row is at the top level.
		            	if(this.scoreTiers[this.levelIndices[index]]<=this.levelProgress[index]||this.levelIndices[index]>=5){
			            	if(j>k){
			            		// The shown width k closes half the remaining gap each frame, at
			            		// least one pixel. The subtraction binds before the shift. Going
			            		// from k=0 toward j=59, k runs 29, 44, 51, 55 and so on.
			            		l=this.max(1,j-k>>1);
				            	k+=l;
			            	}
			            	// A full track below level 5 promotes the row and starts a 20-frame
			            	// cycle that switches the message to the level-up text. It also
			            	// empties the bar, unless the new level is 5, where the bar stays
			            	// full.
			            	if(k>=119&&this.levelIndices[index]<5){
			            		this.cycle=20;
			            		this.levelIndices[index]=this.levelIndices[index]+1;
			            		if(this.levelIndices[index]<5){
			            			k=0;
			            		}
			            	}
		            	}
		            	this.graphics.translate(25,-6);
		            	this.graphics.translate(0,-1);
                        this.drawSprite(this.originX-11,this.originY-44+index*25,this.buttonImages[24]);
                        this.setScaledClip(this.originX-6,this.originY-44+index*25,78,5);
                        this.drawImageRegion(this.buttonImages[25],this.originX-6,this.originY-44+index*25,78,83,0,0,0,0);
	                    this.resetClip();
                        this.drawSpriteFlipped(this.originX+76,this.originY-44+index*25,this.buttonImages[24],1);
                        this.graphics.translate(0,1);
		            	this.graphics.translate(42,-36);
		            	if(j>0){
		                    this.clipRect(108,80+index*35,(this.endValues[index]-this.offsets[this.levelIndices[index]])*119/(this.offsets[this.levelIndices[index]+1]-this.offsets[this.levelIndices[index]]),84+index*35);
		                    this.drawImageEx(108,80+index*35,this.buttonImages[26],(int)(255*0.5),0,0,0);
		                    this.fillWithImage(this.buttonImages[27],115,80+index*35,106,4,(int)(255*0.5),0,0,0);
		                    this.drawImageEx(227,80+index*35,this.buttonImages[26],(int)(255*0.5),0,1,0);
		            	}
		            	if(k>0){
		                    this.clipRect(108,80+index*35,k,84+index*35);
		                    this.drawImageAt(108,80+index*35,this.buttonImages[26]);
		                    this.fillWithImage(this.buttonImages[27],115,80+index*35,106,4,0,0,0,0);
		                    this.drawImageEx(227,80+index*35,this.buttonImages[26],0,0,1,0);
		            	}
		            	this.graphics.translate(-42,36);
	                    this.resetClip();
                        this.drawSprite(this.originX-10,this.originY-58+index*25,this.buttonImages[23]);
	                  
	                    this.drawColorLine(this.originX+59,this.originY-52+index*25,this.originX+54,this.originY-47+index*25,255,190,0);
		                this.drawValue(this.originX+52,this.originY-52+index*25,this.endValues[index]-this.offsets[this.levelIndices[index]],0,1,1);
		                this.drawValue(this.originX+72,this.originY-52+index*25,this.offsets[this.min(5,this.levelIndices[index]+1)]-this.offsets[this.levelIndices[index]],0,1,1);
	                    this.drawValue(this.originX-60-2,this.originY-46+index*25,this.levelIndices[index],1,0,1);
	
                        this.drawSprite(this.originX-38,this.originY-61+index*25,this.buttonImages[14]);
                        this.graphics.translate(-25,6);
		            	this.graphics.translate(65,-40);
		                this.drawImageAt(65,63+index*35,this.buttonImages[16]);
		                // frameCounter%4/2 is 0 for counts 0 and 1 and 1 for counts 2 and 3. So
		                // the selected row alternates between frameIndices[23+index] and
		                // [27+index] every two frames.
		                this.drawImageAt(68,66+index*35,this.frameIndices[23+index+(index==this.actionCode?this.frameCounter%4/2:0)*4]);
		                if(index==this.actionCode){
		                	// blinkState steps 0, 2, 1, 3 and back to 0, advancing once per frame
		                	// and only for the selected row.
		                	switch(this.blinkState){
		                	case 0:
			                	this.blinkState=2;
		                	break;
		                	case 1:
			                	this.blinkState=3;
		                	break;
		                	case 2:
			                	this.blinkState=1;
		                	break;
		                	default:
			                	this.blinkState=0;
		                	break;
		                	}
		                    this.graphics.translate(-38,35);
		                    this.drawSprite(this.originX-36-2,this.originY-60+index*25,this.buttonImages[15]);
		                    this.graphics.translate(38,-35);
		                    this.drawImageAt(64,62+index*35,this.buttonImages[17+this.animPhase]);
		                }
		            	this.graphics.translate(-65,40);
		            	this.graphics.translate(62,-42);
		            	// After the first five frames each row's strip slides 3 pixels per frame.
		            	// It moves up to -39 while progress sits exactly on the next tier, and
		            	// back down to 0 otherwise.
		            	if(this.frameCounter>5){
		            		if(this.levelProgress[index]==this.scoreTiers[this.levelIndices[index]+1]){
				            	this.slideOffsets[index]-=3;
				            	if(this.slideOffsets[index]<-39){
				            		this.slideOffsets[index]=-39;
				            	}
		            		}else{
		            			this.slideOffsets[index]+=3;
		            			if(this.slideOffsets[index]>0){
		            				this.slideOffsets[index]=0;
		            			}
		            		}
		            	}
		                this.clipRect(0,54+index*35+4,this.boardTop,36);
		                this.fillWithImage(this.frameIndices[54],100,54+index*35+this.slideOffsets[index]+1,130,36,0,0,0,0);
		                this.drawImageAt(100,56+index*35+this.slideOffsets[index]+1,this.frameIndices[53]);
		                this.drawImageEx(235,56+index*35+this.slideOffsets[index]+1,this.frameIndices[53],0,0,1,0);
		                this.clipRect(108,88+index*35+this.slideOffsets[index],120,2);
		                this.fillWithImage(this.frameIndices[55],108,88+index*35+this.slideOffsets[index],120,2,0,0,0,0);
		                this.clipRect(0,54+index*35,this.boardTop,36);
		                if(this.levelIndices[index]<5){
		                	this.loopIndex=0;
		                	// Draws one slot per step between the current and next tier, 23 pixels
		                	// apart, filled for each step already earned.
		                	while(this.loopIndex<(this.scoreTiers[this.levelIndices[index]+1]-this.scoreTiers[this.levelIndices[index]])){
			                    this.drawImageAt(112+this.loopIndex*23,63+index*35+this.slideOffsets[index],this.frameIndices[32]);
		                		if((this.levelProgress[index]-this.scoreTiers[this.levelIndices[index]])>this.loopIndex){
				                    this.drawImageAt(110+this.loopIndex*23,61+index*35+this.slideOffsets[index],this.frames[20]);
		                		}
		                		this.loopIndex++;
		                	}
		                }else if(this.levelIndices[index]==5){
			                this.drawImageAt(128,65+index*35+this.slideOffsets[index],this.buttonImages[42]);
		                }
		                this.resetClip();
		                this.graphics.translate(-62,42);
		                // Stored so the fill animation resumes from here on the next frame.
		                this.displayedValues[index]=k;
			            this.graphics.translate(0,-10);
		            }
	                this.drawFooter(this.anchorX-64,64,1);
	                this.drawBar(2,this.cameraX2-this.lastWidth,this.frameIds[7]);
	                this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[(this.cycle==0?7:11)+this.actionCode],this.actionId,this.getWhiteColor());
		            // Counts the level-up message down and holds at zero.
		            if(--this.cycle<0){
		            	this.cycle=0;
		            }
		            this.drawSoftKeys(4,0,6);
        		break;
		    	case 1:
		            if(this.pendingAction!=0){
		                if(this.pendingAction==1){
		                    if(this.actionCode==0){
		                        // Entry 0 grants item 5 and charges rewardValues[0].
		                        this.grantItem(5);
		                        this.ammo2=this.ammo2-this.rewardValues[0];
		                        this.host.saveState();
		                    }else if(this.actionCode>0){
		                    	if(this.ammo2>=this.itemCosts[this.actionCode+2]){
			                        if(this.actionCode==1){
			                            // The 1, 3 and 10 added match the x1, x3 and x10 amounts
			                            // drawn in the buffered panel. The price is
			                            // itemCosts[actionCode+2], and nothing is bought when
			                            // ammo2 is short of it.
			                            this.gaugeValue++;
			                        }else if(this.actionCode==2){
			                            this.gaugeValue=this.gaugeValue+3;
			                        }else if(this.actionCode==3){
			                            this.gaugeValue=this.gaugeValue+10;
			                        }
			                        this.ammo2=this.ammo2-this.itemCosts[this.actionCode+2];
			                        this.host.saveState();
		                    	}
		                    }
		                }
		                this.pendingAction=0;
		            }
		            
		            this.graphics.translate(80,-31);
		            for(index=0;index<4;index++){
	                    this.resetClip();
	                    this.drawImageAt(65,63+index*35,this.buttonImages[16]);
		            	if(index==0){
		                    this.drawImageAt(68,66,this.frames[21]);
		                    this.drawImageAt(68,66,this.frames[22+this.blocked]);
		            	}else{
		                    this.drawImageAt(68,65+index*35,this.frames[20]);
		            	}
		                if(index==this.actionCode){
		                	switch(this.blinkState){
		                	case 0:
			                	this.blinkState=2;
		                	break;
		                	case 1:
			                	this.blinkState=3;
		                	break;
		                	case 2:
			                	this.blinkState=1;
		                	break;
		                	default:
			                	this.blinkState=0;
		                	break;
		                	}
		                    this.graphics.translate(-40,36);
		                    this.drawSprite(this.originX-36-2,this.originY-60+index*25,this.buttonImages[15]);
		                    this.graphics.translate(40,-36);
		                    this.drawImageAt(64,62+index*35,this.buttonImages[17+this.animPhase]);
		                }
		            }
		            this.graphics.translate(-80,31);
	                
	                this.drawFooter(this.anchorX-64,64,1);
	                this.drawBar(2,this.cameraX2-this.lastWidth,this.frameIds[7]);
	                if(this.actionCode==0){
	                    this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[15],this.actionId,this.getWhiteColor());
	                }else{
	                    // Entry 0 uses message 15; entries 1 to 3 use messages 38 to 40.
	                    this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[37+this.actionCode],this.actionId,this.getWhiteColor());
	                }
		            if(--this.cycle<0){
		            	this.cycle=0;
		            }
		            this.drawSoftKeys(4,0,6);
        		break;
		    	case 2:
		            if(this.pendingAction!=0){
		                if(this.pendingAction==1){
		                    if(this.actionCode==0){
		                    	if(this.maxHp<1000){
			                        // bonusTable holds one pair per upgrade step, gauge cost then
			                        // ammo2 cost, indexed by (value-500)/100*2. Steps of 125 from
			                        // 500 give indexes 0, 2, 4 and 6 for 500, 625, 750 and 875. So
			                        // eight entries cover every step before the 1000 cap.
			                        this.gaugeValue -= this.bonusTable[((this.actionCode==0?this.maxHp:this.limitValue)-500)/100*2];
			                        this.ammo2 -= this.bonusTable[((this.actionCode==0?this.maxHp:this.limitValue)-500)/100*2+1];
			                        this.maxHp += 125;
			                        // Current hp rises with the maximum so the gained capacity is
			                        // filled.
			                        this.hp = this.hp+125;
		                    	}
		                    }else{
		                    	if(this.limitValue<1000){
			                        this.gaugeValue -= this.bonusTable[((this.actionCode==0?this.maxHp:this.limitValue)-500)/100*2];
			                        this.ammo2 -= this.bonusTable[((this.actionCode==0?this.maxHp:this.limitValue)-500)/100*2+1];
			                        this.limitValue += 125;
		                    	}
		                    }
		                    this.host.saveState();
		                    // Clearing the flag makes the next frame rebuild the buffered
		                    // background instead of flushing the old one.
		                    this.initialized=false;
		                }
		                this.pendingAction=0;
		            }
		            this.graphics.translate(20,0);
		            for(index=0;index<2;index++){
		            	if((index==0?this.maxHp:this.limitValue)<1000){
                            this.drawSprite(this.originX+9,this.originY-44+index*35,this.frameIndices[index+38]);
                            this.drawSprite(this.originX+27,this.originY-44+index*35,this.frameIndices[40]);
		                    this.drawSprite(this.originX+9,this.originY-34+index*35,this.buttonImages[28]);
		                    this.drawSprite(this.originX+40,this.originY-30+index*35,this.buttonImages[23]);
		                    arrowY=this.originY-27+index*35;
			                this.drawValue(this.originX+28,arrowY,this.bonusTable[((index==0?this.maxHp:this.limitValue)-500)/100*2],0,0,1);
			                // The second cost is shown divided by 100.
			                this.drawValue(this.originX+63,arrowY,this.bonusTable[((index==0?this.maxHp:this.limitValue)-500)/100*2+1]/100,0,0,1);
		            	}else{
                            this.drawSprite(this.originX+11,this.originY-35+index*35,this.buttonImages[42]);
		            	}
		                this.graphics.translate(45,-32);
                    	arrowDy=8;
                    	arrowY=75+index*49;
                    	bodyRight=235;
                    	attackRange=123+index*49;
		            	if(this.actionCode==index){
		                    this.drawSelection(arrowDy,arrowY,bodyRight,attackRange);
		                    
		                    int startpos=106+index*49;
		                    this.drawImageEx(8,startpos,this.buttonImages[15],0,0,0,3);
		            	}
		                this.graphics.translate(-45,32);
		            }
		            this.graphics.translate(-20,0);
		            this.graphics.translate(25,5);
		            this.graphics.translate(40,-36);
		            this.clipRect(59,90,60,5);
		            this.fillWithImage(this.buttonImages[1],59,90,60,5,0,0,0,0);
		            if(this.maxHp>500){
		                // Second row of the outer bar: the part of the value above 500, spread
		                // over 60 pixels, so 750 gives 30 pixels.
		                this.clipRect(59,100,((this.maxHp-500)*60/500),5);
		                this.fillWithImage(this.buttonImages[1],59,100,((this.maxHp-500)*60/500),5,0,0,0,0);
		            }
		            this.graphics.translate(-40,36);
                    if(this.maxHp>0){
                        // Inner gauge: the first 500 map to 42 pixels plus one, so 500 gives 43.
                        // The part above 500 fills the next line the same way.
                        this.setScaledClip(this.originX-46,this.originY-37,(this.min(500,this.maxHp)*42/500+1),3);
                        this.drawSprite(this.originX-46,this.originY-37,this.buttonImages[11]);
                    }
		            if(this.maxHp>500){
		                this.setScaledClip(this.originX-46,this.originY-30,((this.maxHp-500)*42/500+1),3);
		                this.drawSprite(this.originX-46,this.originY-30,this.buttonImages[11]);
		            }
		
                    this.resetClip();
		            this.graphics.translate(40,-36);
		            this.clipRect(59,139,60,5);
		            this.fillWithImage(this.buttonImages[1],59,139,60,5,0,0,0,0);
		            if(this.limitValue>500){
		                this.clipRect(59,148,((this.limitValue-500)*60/500),5);
		                this.fillWithImage(this.buttonImages[1],59,148,((this.limitValue-500)*60/500),5,0,0,0,0);
		            }
		            this.graphics.translate(-40,36);
                    if(this.limitValue>0){
                        this.setScaledClip(this.originX-46,this.originY-2,(this.min(500,this.limitValue)*42/500+1),5);
                        this.drawSprite(this.originX-46,this.originY-2,this.buttonImages[12]);
                    }
		            if(this.limitValue>500){
		                this.setScaledClip(this.originX-46,this.originY+4,((this.limitValue-500)*42/500+1),5);
		                this.drawSprite(this.originX-46,this.originY+4,this.buttonImages[12]);
		            }
		            this.resetClip();
		            this.graphics.translate(-25,-5);
	                
	                this.drawFooter(this.anchorX-64,64,1);
	                this.drawBar(2,this.cameraX2-this.lastWidth,this.frameIds[7]);
	                this.drawMessage(46,this.cameraX2-this.attempts,166,30,TextTable.messageIds[20+this.actionCode],this.actionId,this.getWhiteColor());
		            this.drawSoftKeys(4,0,6);
		    	break;
		    	default:
		    		;
		    	}
	            // charIndex is 0 when dialogResult is -1, else 1, as on the other screens.
	            if(this.dialogResult==-1){
	            	this.charIndex=0;
	            }else{
	            	this.charIndex=1;
	            }
        }
    }
}
