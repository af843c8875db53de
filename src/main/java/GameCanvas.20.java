import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the in-game panels and handles key input. Many int fields are reused as
 * scratch values inside single methods. For example, actionChance, arrowY, arrowDy and bodyRight
 * hold box corners in drawMenuItems, and actionChance holds the expected key in handleKey4.
 */
public class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    boolean canAct = false;
    int frameDelay2 = 1166;
    public int actionId;
    public int actionCount;
    public int idleTimer;
    public final int[] cardImages;
    public final int[] frameIds;
    public final int[] frameImages;
    public final int[] frames2;
    public final int[] buttonImages;
    public final int[] barImages;
    public final int[] spriteImages;
    public int[] facingSeq;
    public int[] buffer;
    int cameraY;
    int baseY;
    int originX;
    int originY;
    int actionChance;
    int arrowY;
    int arrowDy;
    int bodyRight;
    int flags;
    public final int maxItems;
    int barLength;
    int blinkState;
    int selected;
    int actionType;
    int hintTimer;
    int endReason;
    int chapter;
    int actionTarget;
    int bonusPoints;
    int busy;
    int hitsType2;
    int hitsType3;
    int hitsOther;
    int bonusScore;
    int panelDirty;
    int state2;
    int nextState2;
    int stepCounter;
    int[] ammo3;
    int maxHp;
    int limitValue;
    int hp;
    int energy;
    int animatedValue;
    int idle;
    int gaugeValue;
    int ammo2;
    int fuel;
    int animTick;
    int animFrame3;
    int level;
    int accumulator;
    int facing2;
    int[] history;
    int variant;
    int hitCount;
    int sequenceLength;
    int[] sequence;
    int currentItem;
    int attackOffset;
    int armed;
    int lockView;
    int introTimer;
    int attempts2;
    int[] keyMap;
    int[] animIndex2;
    int[] enemyHealth;
    int[] enemyType;
    int[] extraBuf;
    final int[] keyCodes;
    final int[] fadeSteps;
    int[] bonus;
    final int[] lookup;
    public final int canvasWidth;
    public final int maxLevel2;
    public final int layoutParam;
    public final int gapY;
    public final int margin;
    String detailText;
    int busyFlag;
    int barWidth;
    int cameraX2;
    int anchorX;
    int animPhase;
    int[] caseCounts;
    int tickCount;
    int attempts;
    String[] lines;
    String[] comboRatings;

    /**
     * Runs a short pop-in of buttonImages[41] and a two-digit number while animTick is positive.
     * Setting animTick to 1 starts it. It counts up to 26 and then drops to 0, which stops it; the
     * frame that resets still draws.
     */
    void updateAnimation() {
        int atX = 10;
        if (this.animTick > 0) {
            this.animTick++;
            if (this.animTick > 25) {
                this.animTick = 0;
            }
            // Ticks 2 and 3 shift the sprite left by 40 and then 20 px against the resting offset
            // of 10, which gives a small jolt.
            if (this.animTick == 2) {
                atX = -30;
            }
            if (this.animTick == 3) {
                atX = -10;
            }
            drawSprite(atX + 60, 45, this.buttonImages[41]);
            drawDigits(this.spriteImages[0], this.animFrame3, 2, atX + 64 + 80, 67);
        }
        drawStatusBar();
    }

    /**
     * bonusPoints works as a frame counter here. Each threshold below reveals one more element, so
     * the order of the checks is the order of the animation.
     */
    void drawMenuItems() {
        if (this.bonusScore == 10000 || this.bonusScore == 15000 || this.bonusScore == 50000) {
            // Every translate in this method is undone by an opposite one, so the caller's origin
            // is unchanged on return.
            graphics.translate(0, -16);
            setScaledClip(0, 30, this.barWidth, this.cameraX2 - 30);
            if (this.bonusPoints >= 30 && this.bonusPoints <= 47) {
                // First slide, frames 30 to 47: x = min((n-30)*15, 145) - 127. Frame 30 gives
                // -127, and frame 40 reaches the cap at 18. Up to frame 34 the sprite bobs 2 px on
                // odd frames.
                drawSprite(min((this.bonusPoints - 30) * 15, 145) - 127, (this.cameraX2 - 30) + 20 + (this.bonusPoints <= 34 ? (this.bonusPoints % 2) * 2 : 0), this.frames2[20]);
            }
            if (this.bonusPoints >= 48 && this.bonusPoints <= 65) {
                // Second slide, from frame 48, continues from the cap: (48-47)*15+145-127 gives
                // 33. After that x grows by 15 per frame.
                drawSprite(((this.bonusPoints - 47) * 15) + 145 - 127, (this.cameraX2 - 30) + 20 + ((this.bonusPoints % 2) * 2), this.frames2[20]);
            }
            // busyFlag is cleared from frame 61 on, while the slide is still drawing.
            if (this.bonusPoints >= 61) {
                this.busyFlag = 0;
            }
            graphics.translate(0, 16);
            resetClip();
        }
        if (this.busy == 1 && this.bonusPoints >= 0) {
            switch (this.bonusPoints) {
                case 5:
                // Frames 5 and 26 draw only a thin 5 px strip, which opens and closes the banner
                // drawn on frames 6 to 25.
                case 26:
                    setScaledClip(0, this.originY - 30, this.barWidth, 5);
                    drawTiledAlpha(this.frameImages[0], 0, this.originY - 30, this.barWidth, 5, 0, 0, 0, 0);
                    resetClip();
                    break;
                case 6:
                case 7:
                case 8:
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
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    setScaledClip(0, this.originY - 47, this.barWidth, 25);
                    drawTiledAlpha(this.frameImages[1], 0, this.originY - 47, this.barWidth, 34, 0, 0, 0, 0);
                    resetClip();
                    for (int f = 0; f < 4; f++) {
                        // The keyCodes index is clamped so that each of the four sprites steps one
                        // frame after the one before it. At frame 12, sprite 0 uses index 2 and
                        // sprite 3 is clamped to 4. After frame 17 the index runs from 4 to 8.
                        int atX3 = this.keyCodes[this.bonusPoints <= 17
                                ? max(0, min(4, this.bonusPoints - (10 - f)))
                                : max(4, min(8, this.bonusPoints - (17 - f)))] + this.fadeSteps[f];
                        drawRotatedSprite(atX3, this.originY - 42, this.frameImages[2 + f], this.bonusPoints == 14 ? 0 : 0, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (this.bonusPoints > 27) {
                // The box corners are derived from originX and originY and then scaled by 14/10
                // with small insets. For example, originX 100 gives a left edge of 51, drawn at
                // 51*14/10+4 = 75.
                this.actionChance = this.originX - 49;
                this.arrowY = this.originY - 57;
                this.arrowDy = (this.originX + 49) - 1;
                this.bodyRight = this.originY + 51;
                graphics.translate(-25, 20);
                setClipClamped((this.actionChance * 14) / 10 + 4, (this.arrowY * 14) / 10 + 4, (((this.arrowDy - this.actionChance) * 14) / 10) - 6, (((this.bodyRight - this.arrowY) * 14) / 10) - 7);
                drawTiledSprite(this.frameImages[20], (this.actionChance * 14) / 10 + 4, (this.arrowY * 14) / 10 + 4, (((this.arrowDy - this.actionChance) * 14) / 10) - 6, (((this.bodyRight - this.arrowY) * 14) / 10) - 7, 0, 0, 0, 0);
                drawRectAt(((this.actionChance * 14) / 10) + 4 + 1, ((this.arrowY * 14) / 10) + 4 + 1, (((this.arrowDy - this.actionChance) * 14) / 10) - 6 - 2, (((this.bodyRight - this.arrowY) * 14) / 10) - 7 - 2, 255, 255, 255);
                graphics.translate(25, -20);
                graphics.setColor(16777215);
                for (int f2 = 0; f2 < 6; f2++) {
                    graphics.drawString(this.lines[f2], this.originX - 28, (this.originY - 10) + (f2 * 19), 0);
                }
            }
            graphics.setColor(16776960);
            // The four ratings appear on frames 30, 36, 42 and 46, one row 19 px below the last.
            // Each bonus entry must be a valid index into comboRatings.
            if (this.bonusPoints > 29) {
                graphics.drawString(this.comboRatings[this.bonus[0]], this.originX + 50, (this.originY - 10) + 0, 0);
            }
            if (this.bonusPoints > 35) {
                graphics.drawString(this.comboRatings[this.bonus[1]], this.originX + 50, (this.originY - 10) + 19, 0);
            }
            if (this.bonusPoints > 41) {
                graphics.drawString(this.comboRatings[this.bonus[2]], this.originX + 50, (this.originY - 10) + 38, 0);
            }
            if (this.bonusPoints > 45) {
                graphics.drawString(this.comboRatings[this.bonus[3]], this.originX + 50, (this.originY - 10) + 57, 0);
            }
            if (this.bonusPoints > 49) {
                // arrowDy is reused as the total of the lookup points for the four ratings, shown
                // from frame 50 on.
                this.arrowDy = 0;
                for (int f3 = 0; f3 < 4; f3++) {
                    this.arrowDy += this.lookup[this.bonus[f3]];
                }
                drawValue(this.barImages[11], this.arrowDy, 1, this.originX + 26, (this.originY - 31) + 56);
            }
            if (this.bonusPoints > 49) {
                drawSpriteAt(95, 190, this.cardImages[11]);
                drawSpriteAt(129, 190, this.cardImages[8]);
                drawSpriteAt(160, 190, this.cardImages[5]);
                drawDigitsSpaced(this.barImages[0], this.hitsOther, 2, 1, 120, 181);
                drawDigitsSpaced(this.barImages[0], this.hitsType3, 2, 1, 152, 181);
                drawDigitsSpaced(this.barImages[0], this.hitsType2, 2, 1, 182, 181);
            }
        }
    }

    /**
     * Input while playing. Nothing is accepted while busy is 1. An end screen (endReason set)
     * accepts only the -5/103 key, and only after actionCount reaches 7 and isReady passes.
     * Otherwise the key goes to handleCommand, unless a key sequence is armed.
     */
    void handleKey4(int keyCode) {
        if (this.busy == 1) {
            return;
        }
        if (this.endReason != 0) {
            if ((keyCode == -5 || keyCode == 103) && this.actionCount >= 7 && isReady()) {
                this.actionId = 0;
                this.actionCount = 0;
                this.idleTimer = 0;
                // Each end reason sets its own bit in flags. Reasons not listed, such as 56, clear
                // the end screen without setting a bit.
                switch (this.endReason) {
                    case 55:
                        this.flags |= 2;
                        break;
                    case 57:
                        this.flags |= 8;
                        break;
                    case 58:
                        this.flags |= 16;
                        break;
                    case 59:
                        this.flags |= 32;
                        break;
                    case 60:
                        this.flags |= 64;
                        break;
                    case 61:
                        this.flags |= 128;
                        break;
                }
                this.endReason = 0;
                return;
            }
            return;
        }
        if (this.armed == 0) {
            handleCommand(keyCode);
            return;
        }
        // expected direction for the current step of the key sequence
        this.actionChance = -1;
        // introTimer runs from 100 to 106 while the sequence is entered. Step 100 checks
        // keyMap[0], and each later pair of steps checks the next keyMap entry. Any other value
        // leaves actionChance at -1, and no key is checked.
        switch (this.introTimer) {
            case 100:
                this.actionChance = this.keyMap[0];
                break;
            case 101:
            case 102:
                this.actionChance = this.keyMap[1];
                break;
            case 103:
            case 104:
                this.actionChance = this.keyMap[2];
                break;
            case 105:
            case 106:
                this.actionChance = this.keyMap[3];
                break;
        }
        // Once attempts2 is nonzero, further keys are not matched until something else clears it.
        if (this.actionChance != -1 && this.attempts2 == 0) {
            switch (keyCode) {
                case -4:
                case 104:
                    // The key codes map to the values 1 (-4/104), 0 (-3/102), 3 (-2/98) and 2
                    // (-1/116). A matching key advances introTimer. A wrong key records
                    // (introTimer-97)/2, so a miss at step 100 gives 1, at 101 or 102 gives 2, at
                    // 103 or 104 gives 3, and at 105 or 106 gives 4.
                    if (this.actionChance == 1) {
                        this.introTimer++;
                        break;
                    } else {
                        this.attempts2 = (this.introTimer - 97) / 2;
                        break;
                    }
                case -3:
                case 102:
                    if (this.actionChance == 0) {
                        this.introTimer++;
                        break;
                    } else {
                        this.attempts2 = (this.introTimer - 97) / 2;
                        break;
                    }
                case -2:
                case 98:
                    if (this.actionChance == 3) {
                        this.introTimer++;
                        break;
                    } else {
                        this.attempts2 = (this.introTimer - 97) / 2;
                        break;
                    }
                case -1:
                case 116:
                    if (this.actionChance == 2) {
                        this.introTimer++;
                        break;
                    } else {
                        this.attempts2 = (this.introTimer - 97) / 2;
                        break;
                    }
            }
        }
        // For these event types the sequence is dropped and the same key is passed to normal
        // handling, except when state2 is 30.
        switch (StageData.eventTypes[this.chapter][this.actionTarget]) {
            case 5:
            case 11:
            case 15:
            case 18:
            case 23:
                if (this.state2 != 30) {
                    this.armed = 0;
                    this.lockView = 0;
                    handleCommand(keyCode);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps a key to an action. Most movement keys only queue nextState2 when nothing is pending
     * (-1), so the first key wins until the queue is consumed.
     */
    void handleCommand(int keyCode) {
        switch (keyCode) {
            case -10:
                if (this.canAct) {
                    // At these chapter/target pairs, the -10 key clears health on enemies of the
                    // listed types across all 20 slots and sets their animation index to 23.
                    // Anywhere else it resets bonusPoints to 0.
                    if ((this.chapter == 0 && this.actionTarget == 34) || (this.chapter == 1 && this.actionTarget == 40) || ((this.chapter == 2 && this.actionTarget == 46) || ((this.chapter == 3 && this.actionTarget == 18) || (this.chapter == 4 && this.actionTarget == 30)))) {
                        for (int f = 0; f < 20; f++) {
                            switch (this.enemyType[f]) {
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                case 37:
                                case 39:
                                    this.enemyHealth[f] = 0;
                                    this.animIndex2[f] = 23;
                                    break;
                            }
                        }
                        return;
                    }
                    this.bonusPoints = 0;
                    return;
                }
                return;
            default:
                return;
            case -6:
                if (this.state2 != 34 && this.hp > 0) {
                    // This key works only while bonusPoints is negative, state2 is not 34, hp is
                    // above 0 and bonusScore is not 980000.
                    if (this.bonusPoints >= 0 || this.bonusScore == 980000) {
                        return;
                    }
                    this.actionType = 2;
                    this.hintTimer = 3;
                    return;
                }
                return;
            case -5:
            case 103:
                if (this.nextState2 == -1) {
                    if (this.facing2 == 0) {
                        this.nextState2 = 2;
                    } else {
                        this.nextState2 = 1;
                    }
                }
                if (this.state2 == 16 && this.stepCounter == 14) {
                    this.stepCounter = 15;
                    return;
                }
                return;
            case -4:
            case 104:
                if (this.nextState2 == -1) {
                    // With variant 8357571 the queued state depends on facing2, giving 18 or 19.
                    // Otherwise this key always queues 18.
                    if (this.variant == 8357571) {
                        this.nextState2 = 18;
                        if (this.facing2 == 1) {
                            this.nextState2 = 19;
                        }
                    } else {
                        this.nextState2 = 18;
                    }
                }
                // In state 16 at step 14, left and right move through sequence instead and set
                // step 9. sequenceLength must be positive.
                if (this.state2 == 16 && this.stepCounter == 14) {
                    this.stepCounter = 9;
                    this.hitCount = (this.hitCount + 1) % this.sequenceLength;
                    this.currentItem = this.sequence[this.hitCount];
                    return;
                }
                return;
            case -3:
            case 102:
                if (this.nextState2 == -1) {
                    if (this.variant == 8357571) {
                        this.nextState2 = 18;
                        if (this.facing2 == 0) {
                            this.nextState2 = 19;
                        }
                    } else {
                        this.nextState2 = 19;
                    }
                }
                if (this.state2 == 16 && this.stepCounter == 14) {
                    this.stepCounter = 9;
                    // Adding sequenceLength before the subtraction keeps the index non-negative.
                    // With length 5, index 0 steps back to 4.
                    this.hitCount = ((this.hitCount + this.sequenceLength) - 1) % this.sequenceLength;
                    this.currentItem = this.sequence[this.hitCount];
                    return;
                }
                return;
            case -2:
            case 98:
                if (this.nextState2 == -1) {
                    this.nextState2 = 22;
                    return;
                }
                return;
            case -1:
            case 116:
                if (this.nextState2 == -1) {
                    this.nextState2 = 20;
                    return;
                }
                return;
            case 106:
                // Cycles level forward through the four slots and skips slots whose ammo3 is 0. At
                // least one ammo3 entry must be nonzero, or this loop never ends.
                do {
                    this.level = (this.level + 1) % 4;
                } while (this.ammo3[this.level] == 0);
                return;
            case 109:
                if (this.nextState2 == -1) {
                    this.nextState2 = 13;
                    return;
                }
                return;
            case 110:
                if (this.nextState2 == -1) {
                    this.nextState2 = 25;
                    return;
                }
                return;
            case 114:
                if (this.nextState2 == -1) {
                    this.nextState2 = 1;
                    return;
                }
                return;
            case 117:
                do {
                    // (level+3)%4 steps backward, so 0 becomes 3. The same rule of at least one
                    // nonzero ammo3 entry applies.
                    this.level = ((this.level + 3) % 4);
                } while (this.ammo3[this.level] == 0);
                if (this.canAct) {
                    this.energy += 125;
                    // Energy is capped at limitValue. ammo2 has no cap here.
                    if (this.energy > this.limitValue) {
                        this.energy = this.limitValue;
                    }
                }
                if (this.canAct) {
                    this.ammo2 += 150;
                    return;
                }
                return;
            case 118:
                if (this.nextState2 == -1) {
                    this.nextState2 = 24;
                    return;
                }
                return;
            case 121:
                if (this.nextState2 == -1) {
                    this.nextState2 = 2;
                    return;
                }
                return;
        }
    }

    /**
     * Panel routines set cameraY, baseY and cameraX2 from anchorX and always leave them at 8, 288
     * and 202 on exit. cameraX2 is anchorX*10/14+1, so 280 gives 201.
     */
    void drawStatusBars() {
        this.cameraY = 0;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 0, 60, 48);
        graphics.fillRect(60, 0, 260, 25);
        graphics.setColor(2368597);
        graphics.drawRect(0, 0, 60, 48);
        graphics.drawRect(60, 0, 260, 25);
        graphics.translate(25, 0);
        drawSpriteAt(39, 4, this.buttonImages[9]);
        graphics.setClip(68, 7, 60, 5);
        drawTiledSprite(this.buttonImages[21], 68, 7, 60, 5, 0, 0, 0, 0);
        // Values above 500 fill a second row 8 px lower. The row width is (value-500)*60/500, so
        // 750 gives 30 px.
        if (this.maxHp > 500) {
            graphics.setClip(68, 15, (this.maxHp - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[21], 68, 15, (this.maxHp - 500) * 60 / 500, 5, 0, 0, 0, 0);
        }
        resetClip();
        graphics.translate(-25, 0);
        graphics.translate(160, -23);
        drawSpriteAt(39, 27, this.buttonImages[10]);
        graphics.setClip(68, 30, 60, 5);
        drawTiledSprite(this.buttonImages[21], 68, 30, 60, 5, 0, 0, 0, 0);
        if (this.limitValue > 500) {
            graphics.setClip(68, 38, (this.limitValue - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[21], 68, 38, (this.limitValue - 500) * 60 / 500, 5, 0, 0, 0, 0);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
        graphics.translate(-160, 23);
    }

    void drawSidePanel() {
        this.cameraY = 0;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 48, 60, 191);
        graphics.setColor(2368597);
        graphics.drawRect(0, 48, 60, 191);
        for (int f = 0; f < 4; f++) {
            drawSpriteAt(16, 60 + (35 * f), this.buttonImages[16]);
            drawSpriteAt(18, 87 + (35 * f), this.buttonImages[21]);
            drawSpriteAt(19, 63 + (35 * f), this.buttonImages[32 + (2 * f)]);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
    }

    void drawTimerPanel() {
        drawSprite(this.originX - 56, 187, this.buttonImages[28]);
        graphics.setColor(2378154);
        graphics.fillRect(0, 200, 60, 40);
        graphics.setColor(2368597);
        graphics.drawRect(0, 200, 60, 40);
        drawSpriteAt(0, 193, this.buttonImages[23]);
        drawSpriteAt(0, 210, this.buttonImages[28]);
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
    }

    void drawTimeScoreBox() {
        this.cameraY = 8;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        drawTiledAlpha(this.buttonImages[1], 52, 184, 48, 2, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 52, 184, 1, 38, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 99, 184, 1, 38, 0, 0, 0, 0);
        setClipClamped(73, 258, 67, 46);
        drawTiledSprite(this.buttonImages[0], 73, 258, 67, 46, 0, 0, 0, 0);
        resetClip();
        graphics.setColor(16777215);
        graphics.drawString("时间", 91, 267, 0);
        drawSpriteAt(105, 281, this.barImages[10]);
        drawSpriteAt(105, 285, this.barImages[10]);
        drawTiledAlpha(this.buttonImages[1], 102, 184, 176, 2, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 102, 184, 1, 38, 0, 0, 0, 0);
        setClipClamped(143, 258, 240, 46);
        drawTiledSprite(this.buttonImages[0], 143, 258, 240, 46, 0, 0, 0, 0);
        resetClip();
        graphics.setColor(16777215);
        graphics.drawString("分数", 147, 267, 0);
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
    }

    void drawHeader() {
        this.cameraY = 0;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 48, 60, 127);
        graphics.setColor(2368597);
        graphics.drawRect(0, 48, 60, 127);
        drawSpriteAt(5, 55, this.buttonImages[23]);
        graphics.translate(-160, 70);
        drawSpriteAt(162, 6, this.buttonImages[24]);
        setClipClamped(169, 6, 43, 6);
        drawTiledSprite(this.buttonImages[25], 169, 6, 43, 6, 0, 0, 0, 0);
        resetClip();
        drawTransformedSprite(215, 6, this.buttonImages[24], 0, 0, 1, 0);
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
        graphics.translate(160, -70);
        graphics.translate(-215, 95);
        drawSprite(this.originX + 7 + 34, 12, this.buttonImages[28]);
        graphics.translate(215, -95);
    }

    void drawScoreBars() {
        this.cameraY = 0;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        graphics.translate(11, 0);
        if (this.maxHp != 0) {
            // portrait frame color by remaining health: blue, green, orange, red
            if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 0) {
                fillScaledRect(2, 6, 24, 24, 146, 182, 255);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 1) {
                fillScaledRect(2, 6, 24, 24, 109, 182, 85);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 2) {
                fillScaledRect(2, 6, 24, 24, 255, 146, 85);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else {
                fillScaledRect(2, 6, 24, 24, 219, 0, 0);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            }
        }
        if (this.variant == 8357571) {
            setClipClamped(3, 7, 34, 34);
            drawSpriteAt(14, 48, this.frameIds[10]);
            resetClip();
        } else {
            drawSprite(4, 7, this.buttonImages[30]);
        }
        graphics.translate(-11, 0);
        graphics.translate(26, 1);
        int avatarHp = this.hp;
        if (this.animatedValue != this.hp) {
            // The displayed hp moves toward the real hp by at most 9 per frame, which gives a
            // draining bar.
            this.animatedValue += min(9, abs(this.hp - this.animatedValue)) * sign(this.hp - this.animatedValue);
            avatarHp = this.animatedValue;
        }
        int hpWidth;
        // A bar of 60 px covers 500 points. Above that, the first row is full and the excess goes
        // on the second row.
        if (avatarHp > 500) {
            setClipClamped(67, 14, (avatarHp - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[11], 67, 14, (avatarHp - 500) * 60 / 500, 5, 0, 0, 0, 0);
            hpWidth = 60;
        } else {
            hpWidth = avatarHp * 60 / 500;
        }
        if (this.hp > 0) {
            setClipClamped(67, 6, hpWidth, 5);
            drawTiledSprite(this.buttonImages[11], 67, 6, hpWidth, 5, 0, 0, 0, 0);
        }
        graphics.translate(-26, -1);
        graphics.translate(160, -23);
        int energyWidth;
        if (this.energy > 500) {
            setClipClamped(67, 37, (this.energy - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[12], 67, 37, (this.energy - 500) * 60 / 500, 5, 0, 0, 0, 0);
            energyWidth = 60;
        } else {
            energyWidth = this.energy * 60 / 500;
        }
        if (this.energy > 0) {
            setClipClamped(67, 29, energyWidth, 5);
            drawTiledSprite(this.buttonImages[12], 67, 29, energyWidth, 5, 0, 0, 0, 0);
        }
        // idle trails energy by up to 9 per frame. The gap between them is redrawn on the row or
        // rows it spans.
        if (this.idle != this.energy) {
            if (this.idle <= 500 || this.energy <= 500) {
                setClipClamped(67 + min(500, this.energy) * 60 / 500, 29, abs(this.energy - this.idle) * 60 / 500, 34);
                drawSpriteAt(67, 29, this.buttonImages[12]);
            }
            if (this.idle > 500 || this.energy > 500) {
                setClipClamped(67 + min(500, this.energy - 500) * 60 / 500, 37, abs(this.energy - this.idle) * 60 / 500, 42);
                drawSpriteAt(67, 37, this.buttonImages[12]);
            }
            this.idle += min(9, abs(this.energy - this.idle)) * sign(this.energy - this.idle);
        }
        resetClip();
        // One pip per 125 energy, four per row. Energy 625 gives 5 pips, with the fifth at the
        // start of the second row.
        for (int f = 0; f < this.energy / 125; f++) {
            drawSpriteAt(81 + (15 * (f % 4)), 29 + (8 * (f / 4)), this.buttonImages[13]);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        graphics.translate(-160, 23);
    }

    void drawSlots() {
        this.cameraY = 0;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        // blinkState cycles 0, 2, 1, 3 and back to 0, one step per call. Any other value restarts
        // at 0.
        switch (this.blinkState) {
            case 0:
                this.blinkState = 2;
                break;
            case 1:
                this.blinkState = 3;
                break;
            case 2:
                this.blinkState = 1;
                break;
            default:
                this.blinkState = 0;
                break;
        }
        for (int f = 0; f < 4; f++) {
            if (this.variant != 8357571 && this.selected != 2 && this.level == f) {
                drawSpriteAt(15, 59 + (35 * f), this.buttonImages[17 + this.animPhase]);
                if (this.energy >= 125 && this.animPhase == 0) {
                    drawSpriteAt(19, 63 + (35 * f), this.buttonImages[33 + (2 * f)]);
                }
            }
            if (this.ammo3[f] > 0) {
                // Ammo bar width is 3+4*(n-1), so 1 gives 3 px and 3 gives 11 px. An empty slot
                // gets a different overlay on its icon.
                setClipClamped(18, 87 + (35 * f), 3 + (4 * (this.ammo3[f] - 1)), 3);
                drawTiledSprite(this.buttonImages[22], 18, 87 + (35 * f), 3 + (4 * (this.ammo3[f] - 1)), 3, 0, 0, 0, 0);
            } else {
                setClipClamped(19, 63 + (35 * f), 19, 19);
                drawTiledSprite(24, 19, 63 + (35 * f), 19, 19, 2, 0, 0, 0);
            }
            resetClip();
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
    }

    void drawVolume() {
        // The gauge shows ammo2 in hundreds, so 1550 shows as 15.
        drawGauge(this.barImages[0], this.ammo2 / 100, 1, 55, 200);
        this.cameraY = 8;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        drawDigitsSpaced(this.spriteImages[0], this.gaugeValue, 3, 2, 60, 220);
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
    }

    void drawCounters() {
        this.cameraY = 8;
        this.baseY = this.anchorX;
        this.cameraX2 = (this.anchorX * 10) / 14;
        this.cameraX2++;
        resetClip();
        // panelDirty splits at 600 per first field and 10 per unit of the second, which runs from
        // 0 to 59. For example, 1234 shows 2 and 3.
        drawDigitsSpaced(this.barImages[0], this.panelDirty / 600, 2, 1, 105, 285);
        drawDigitsSpaced(this.barImages[0], (this.panelDirty % 600) / 10, 2, 1, 124, 285);
        drawDigitsSpaced(this.barImages[11], this.fuel, 10, 1, 237, 285);
        this.cameraY = 8;
        this.baseY = 288;
        this.cameraX2 = 202;
        resetClip();
    }
}
