import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    Font font;
    Graphics graphics;
    SaveData saveData;
    SoundPlayer soundPlayer;
    boolean canAct = false;
    int savedSound = 0;
    int savedVibe = 0;
    int savedSpeed = 0;
    int level2 = 2;
    public int stateTimer;
    public int actionCount;
    public int charIndex;
    public int effect = 0;
    public final int maxItems2;
    public final int[] images2;
    public final int[] frames2;
    public final int[] imageIds;
    public int cursor;
    public int counter;
    int cameraY;
    int baseY;
    int scrollX;
    int originX;
    int originY;
    boolean initialized;
    int rowIndex;
    String label;
    int[] savedState;
    int nextState;
    int exitCode;
    int drawMode;
    int cursor3;
    int actionId;
    // 671289 marks that a saved game exists
    int attackRange;
    int exitRequested;
    int slot;
    int speed;
    int wonGameFlag;
    int[] counts2;
    int[] flags2;
    int phase;
    int combo;
    int[] partMask;
    int flags;
    int enemyCount;
    int moveCount;
    int actionTarget;
    int optionIndex;
    int helpPage;
    int barLength;
    int confirmChoice;
    int blinkState;
    int[][] hitBoxes;
    int selected;
    int gameMode;
    int gamePhase;
    int areaIndex;
    int tickCount;
    int levelIndex;
    int[] ammo3;
    int[] levelProgress;
    int[] endValues;
    int maxHp;
    int limitValue;
    int hp;
    int energy;
    int animatedValue;
    int idle;
    int fuel;
    int pendingScore;
    int globalState;
    int levelCountdown;
    int[] history;
    int scrollSpeed;
    int scrollStep;
    int baseLine;
    int menuShiftY;
    int waitTicks;
    int[] spriteX;
    int[] spriteY;
    int[] spriteFrame;
    int[] spriteType;
    int[] spriteState;
    int[] spriteTimer;
    int[] spriteLife;
    int[][] creators;
    public final int tileSize;
    int frameIndex;
    final int[] palette;
    public final int marginTop;
    public final int marginBottom;
    public final int marginLeft;
    public final int marginRight;
    int[] buttonStates;
    String titleText;
    String detailText;
    int barWidth;
    int cameraX2;
    int anchorX;
    int counter2;
    int scrollOffset;
    int[] animFrames;
    int effectTimer;
    int actionType;
    public String[] menuItems;
    int helpIndex;
    int animIndex;
    int menuDepth;
    String[] menuTexts;

    void drawFrame2() {
        cameraY = 0;
        baseY = anchorX;
        // Multiplying before dividing keeps precision. anchorX 20 gives 200/14+1 = 15, whereas
        // dividing first would give 11.
        cameraX2 = anchorX * 10 / 14 + 1;
        resetClip();
        // The border tiles are drawn into the buffer once, and later calls only flush it. Setting
        // initialized to false, as reset and applyState do, makes the next call redraw them.
        if (!initialized) {
            beginBuffer();
            initialized = true;
            // Tiles are placed every 4 pixels across 320, in rows at y 0 and y 150.
            for (int x = 0; x < 320; x += 4) {
                drawSpriteAt(x, 0, imageIds[0]);
                drawSpriteAt(x, 150, imageIds[22]);
            }
            endBuffer();
        } else {
            flushBuffer();
        }
        drawSprite(9, hitBoxes[3][1] + 78, imageIds[6]);
        drawSprite(0, hitBoxes[3][1] + 120, imageIds[8]);
        drawSprite(barWidth - 70, hitBoxes[3][1] + 102, imageIds[7]);
        drawSprite(barWidth - 43, hitBoxes[3][1] + 147, imageIds[10]);
        drawSprite(0, cameraX2 + hitBoxes[0][1] - 34 + 2, imageIds[1]);
        drawSprite(19, cameraX2 + hitBoxes[0][1] - 19, imageIds[1]);
        drawSpriteFlipped(barWidth, cameraX2 + hitBoxes[0][1] - 34 + 2, imageIds[1], 1);
        drawSpriteFlipped(barWidth - 29, cameraX2 + hitBoxes[0][1] - 17, imageIds[1], 1);
        // From actionId 41 each sprite gets a shaded copy at -16. From 52, x shifts left by 1 or 4
        // and further shaded sprites are added.
        if (selected == 5) {
            drawSprite(77 - (actionId >= 52 ? 1 : 0), cameraX2 + hitBoxes[1][1], imageIds[13]);
            if (actionId >= 41) {
                drawSpriteShaded(77 - (actionId >= 52 ? 1 : 0), cameraX2 + hitBoxes[1][1], imageIds[13], -16);
            }
            drawSprite(77 - (actionId >= 52 ? 4 : 0), cameraX2 + hitBoxes[1][1] + (actionId >= 52 ? 2 : 0) - 109, imageIds[12]);
            if (actionId >= 41) {
                drawSpriteShaded(77 - (actionId >= 52 ? 4 : 0), cameraX2 + hitBoxes[1][1] + (actionId >= 52 ? 2 : 0) - 109, imageIds[12], -16);
            }
            if (actionId < 41 && hitBoxes[1][1] != 0) {
                drawSprite(77 - (actionId >= 52 ? 4 : 0), cameraX2 + hitBoxes[1][1] + 4, imageIds[17]);
            }
            if (actionId == 52) {
                drawSpriteShaded(73, cameraX2 + hitBoxes[1][1] + 5, imageIds[17], -16);
            }
            if (actionId >= 52) {
                drawSpriteShaded(81, cameraX2 + hitBoxes[1][1] + 3, imageIds[18], -16);
            }
            if (actionId >= 52) {
                drawSpriteShaded(77, cameraX2 + hitBoxes[1][1] + 3, imageIds[19], -16);
            }
        }
    }

    void reset(int keyCode) {
        if (keyCode == -5) {
            // 1100 puts actionId straight into update's 1100/1101 alternation, skipping the
            // countdown. blinkState 10 shows the menu already in place, with baseLine 0.
            actionId = 1100;
            blinkState = 10;
            nextState = 3;
            initialized = false;
            // Only actionType 0 and 1 move actionTarget. Any other type keeps its current value.
            if (actionType == 0) {
                if (attackRange == 671289) {
                    actionTarget = 1;
                }
            } else if (actionType == 1 && attackRange == 671289) {
                actionTarget = 2;
            }
        }
    }

    void applyState() {
        selected = -1;
        actionTarget = 0;
        // With the 671289 value, actionTarget starts on entry 1 or 2 depending on actionType
        // instead of on 0.
        if (attackRange == 671289) {
            if (actionType == 0) {
                actionTarget = 1;
            } else {
                actionTarget = 2;
            }
            selected = -1;
        }
        blinkState = 10;
        baseLine = 0;
        menuShiftY = 0;
        // drawMode values 4 to 9 set actionTarget to drawMode minus 4, overriding the preset
        // above. Other values keep it.
        switch (drawMode) {
            case 2:
                blinkState = -1;
                break;
            case 4:
                actionTarget = 0;
                break;
            case 5:
                actionTarget = 1;
                break;
            case 6:
                actionTarget = 2;
                break;
            case 7:
                actionTarget = 3;
                break;
            case 8:
                actionTarget = 4;
                break;
            case 9:
                actionTarget = 5;
                break;
            case 12:
                actionId = 0;
                hitBoxes[3][1] = -108;
                hitBoxes[0][1] = 0;
                hitBoxes[1][1] = 0;
                hitBoxes[2][0] = 0;
                hitBoxes[2][1] = 0;
                // The post-increment runs 97 frames with actionId 1 to 97 and leaves it at 98.
                // That is below 110, so update neither toggles actionId nor lowers blinkState, and
                // blinkState stays at 0.
                while (actionId++ < 97) {
                    drawFrame2();
                }
                blinkState = 0;
                actionTarget = 0;
                break;
            default:
                break;
        }
        initialized = false;
    }

    void update() {
        if (actionId >= 110) {
            if (actionId >= 1100) {
                // From 1100 upward the value only swaps between 1100 and 1101 each frame, so it
                // stays above 1000 and never falls back into the countdown.
                if (actionId % 2 != 0) {
                    actionId--;
                } else {
                    actionId++;
                }
            } else {
                // Between 110 and 1099 the low bit flips every frame, so 110 and 111 alternate
                // until blinkState drops below -9.
                actionId ^= 1;
            }
        }
        drawFrame2();
        if (blinkState < -9) {
            if (actionId >= 110 && actionId < 1000) {
                actionId = 1001;
            }
            // The XOR above and this increment together move the count by two per frame. From 110
            // the first frame ends at 1002, then 1004, 1006 and 1008, and the fifth frame reaches
            // 1010 and switches to 1100. The exact match on 1010 relies on this even stepping.
            if (actionId >= 1001) {
                actionId++;
            }
            if (actionId == 1010) {
                actionId = 1100;
                blinkState = 1;
            }
        }
        if (blinkState > 0) {
            // menu slides in from the right over the first frames
            switch (blinkState) {
                case 1:
                    baseLine = 168;
                    menuShiftY = -42;
                    break;
                case 2:
                    baseLine = 112;
                    menuShiftY = -28;
                    break;
                case 3:
                    baseLine = 56;
                    menuShiftY = -14;
                    break;
                case 4:
                    baseLine = 28;
                    menuShiftY = 0;
                    break;
                case 5:
                    baseLine = 14;
                    menuShiftY = 0;
                    break;
                default:
                    baseLine = 0;
                    menuShiftY = 0;
                    break;
            }
            drawMenu();
            // With the decrement at the end, this nets one step per frame while actionId is above
            // 100. For example, 1 becomes 3 and then 2, so the slide runs through cases 1 to 5 on
            // successive frames. Once at 10, the value alternates between 10 and 9.
            if (blinkState < 10) {
                blinkState += 2;
            }
        }
        // While actionId is above 100 this runs every frame. A blinkState at zero or below
        // therefore keeps falling, and below -9 it starts the countdown to 1100 above.
        if (actionId > 100) {
            blinkState--;
        }
    }

    void drawHud2() {
        fillScaledRect(0, originY + 26, barWidth, 18, 255, 255, 255);
        drawTiledAlpha(images2[7], 0, originY + 19 + scrollOffset, barWidth, 8, 0, 0, 0, 0);
        drawTiledAlpha(images2[8], 0, originY + 43 - scrollOffset, barWidth, 8, 0, 0, 0, 0);
        // The sprite shows for two of every four counter2 values, a blink with a four-step period.
        if (counter2 % 4 < 2) {
            drawSprite(originX - 69, originY + 29, images2[6]);
        }
    }

    void drawMenu() {
        if (actionType == 0) {
            for (int i = 0; i < 6; i++) {
                if (actionTarget == i) {
                    // The highlighted entry i uses images2[11 + 2*i] and images2[12 + 2*i], so six
                    // entries need images2[11] to images2[22]. Unselected entries share images2[9]
                    // and images2[10].
                    drawSpriteAt(145 + baseLine, 20 + 36 * i, images2[11 + 2 * i]);
                    drawTransformedSprite(320 + baseLine, 50 + 36 * i, images2[11 + 2 * i], 0, 0, 0, 2);
                    drawTiledSprite(images2[12 + 2 * i], 145 + baseLine, 22 + 36 * i, 176, 27, 0, 0, 0, 0);
                    // Sizes 16 and 8 are Font.SIZE_LARGE and Font.SIZE_SMALL. The label is drawn
                    // large, and the small font is restored afterwards.
                    font = Font.getFont(0, 0, 16);
                    graphics.setFont(font);
                    // 16776960 is 0xFFFF00, yellow for the highlighted label. Other labels use
                    // 16777215, which is 0xFFFFFF, white.
                    graphics.setColor(16776960);
                    graphics.drawString(menuItems[i], 178 + baseLine, 23 + 36 * i, 0);
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                } else {
                    drawSpriteAt(145 + baseLine, 20 + 36 * i, images2[9]);
                    drawTransformedSprite(320 + baseLine, 50 + 36 * i, images2[9], 0, 0, 0, 2);
                    drawTiledSprite(images2[10], 145 + baseLine, 22 + 36 * i, 176, 27, 0, 0, 0, 0);
                    font = Font.getFont(0, 0, 16);
                    graphics.setFont(font);
                    graphics.setColor(16777215);
                    graphics.drawString(menuItems[i], 178 + baseLine, 23 + 36 * i, 0);
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                }
            }
        } else {
            // This layout has seven rows starting 5 pixels higher than the six-row one, still 36
            // apart. Row 6, when highlighted, reuses the images of row 2.
            for (int i = 0; i < 7; i++) {
                if (actionTarget == i) {
                    if (i < 6) {
                        drawSpriteAt(145 + baseLine, 15 + 36 * i, images2[11 + 2 * i]);
                        drawTransformedSprite(320 + baseLine, 45 + 36 * i, images2[11 + 2 * i], 0, 0, 0, 2);
                        drawTiledSprite(images2[12 + 2 * i], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    } else {
                        drawSpriteAt(145 + baseLine, 15 + 36 * i, images2[15]);
                        drawTransformedSprite(320 + baseLine, 45 + 36 * i, images2[15], 0, 0, 0, 2);
                        drawTiledSprite(images2[16], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    }
                    font = Font.getFont(0, 0, 16);
                    graphics.setFont(font);
                    graphics.setColor(16776960);
                    graphics.drawString(menuItems[i], 178 + baseLine, 18 + 36 * i, 0);
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                } else {
                    drawSpriteAt(145 + baseLine, 15 + 36 * i, images2[9]);
                    drawTransformedSprite(320 + baseLine, 45 + 36 * i, images2[9], 0, 0, 0, 2);
                    drawTiledSprite(images2[10], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    font = Font.getFont(0, 0, 16);
                    graphics.setFont(font);
                    graphics.setColor(16777215);
                    graphics.drawString(menuItems[i], 178 + baseLine, 18 + 36 * i, 0);
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                }
            }
        }
    }

    void handleKey(int keyCode) {
        if (exitCode != -1) {
            return;
        }
        // At exactly -9, any key except 255 forces -10, so the next update starts the switch to
        // 1100.
        if (blinkState == -9) {
            if (keyCode != 255) {
                blinkState = -10;
            }
            return;
        }
        // Menu keys are taken only while blinkState is zero or above and outside 20 to 22.
        if (blinkState >= 0 && (blinkState < 20 || blinkState > 22)) {
            switch (keyCode) {
                case -5:
                case 103:
                    // Entries 0 to 5 map to exit codes 4 to 9. applyState turns those same values
                    // back into actionTarget 0 to 5 when drawMode holds them, so the chosen entry
                    // is highlighted again on return.
                    exitCode = actionTarget + 4;
                    if (exitCode != 4 && exitCode != 5) {
                        break;
                    }
                    // the first two entries also run the unlock check below
                case 117:
                    if (canAct) {
                        flags2[5] = 1;
                        saveData.save();
                        nextState = 7;
                        drawMode = 3;
                        helpPage = 15;
                        actionCount = 14;
                    }
                    break;
                case -2:
                case 98:
                    // The menu keys always wrap over six entries. Adding 5 instead of subtracting
                    // 1 keeps the result non-negative, because Java's % keeps the sign of the left
                    // operand. For example, 0 goes to 5.
                    actionTarget = (actionTarget + 1) % 6;
                    break;
                case -1:
                case 116:
                    actionTarget = (actionTarget + 5) % 6;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    void initOverwriteWarning() {
        saveData.load();
        // The right-hand choice starts selected, so confirming without moving does not take the
        // path to exitCode 12.
        confirmChoice = 1;
    }

    void prepareOverwriteWarning() {
        if (confirmChoice == 0) {
            actionTarget = 0;
        }
        clearScreen();
        cameraY = 8;
        baseY = 288;
        cameraX2 = 202;
        resetClip();
    }

    void drawWarning() {
        update();
        if (attackRange == 671289) {
            drawPanel(originX - 70, originY - 10, originX + 69, originY + 50, 0);
            drawPanel(originX - 24, originY - 33, originX + 23, originY - 11, 0);
            drawText(originX - 8, originY - 28, "\u8b66\u793a", getWhiteColor(), 1);
            drawCursor(originX - 48 + 40 * confirmChoice, originY + 38, frames2[8], 0, 0, 1, 3);
            drawTextLine(originX - 49, originY - 2, "\u4e4b\u524d\u7684\u5b58\u6863\u5c06\u4e22\u5931.", getWhiteColor(), 1);
            drawTextLine(originX - 49, originY + 14, "\u786e\u8ba4\u8981\u91cd\u65b0\u5f00\u59cb\u5417?", getWhiteColor(), 1);
            drawTextLine(originX - 25, originY + 33, "\u662f", confirmChoice == 0 ? getYellowColor() : getWhiteColor(), 0);
            drawTextLine(originX + 15, originY + 33, "\u5426", confirmChoice == 1 ? getYellowColor() : getWhiteColor(), 0);
        } else {
            // Without the 671289 value the prompt is skipped, and this goes straight to exitCode
            // 12 with cursor3 0, the full-reset path.
            exitCode = 12;
            cursor3 = 0;
        }
    }

    void handleConfirmKey(int keyCode) {
        if (attackRange == 671289) {
            switch (keyCode) {
                case -7:
                    exitCode = 3;
                    break;
                case -5:
                case 103:
                    // Only the left-hand choice gives exitCode 12 with cursor3 0, which beginGame
                    // handles with a full reset. The right-hand choice, like key -7, gives
                    // exitCode 3.
                    if (confirmChoice == 0) {
                        exitCode = 12;
                        cursor3 = 0;
                        break;
                    }
                    exitCode = 3;
                    break;
                case -4:
                case -3:
                case 102:
                case 104:
                    // With only two choices, left and right both toggle.
                    confirmChoice = (confirmChoice + 1) % 2;
                    break;
                default:
                    break;
            }
        }
    }

    void chooseYes() {
        saveData.load();
        confirmChoice = 0;
    }

    void resetToStart() {
        clearScreen();
        cameraY = 8;
        baseY = 288;
        cameraX2 = 202;
        resetClip();
    }

    void drawNoSaveWarning() {
        update();
        if (attackRange != 671289) {
            drawPanel(originX - 70, originY - 10, originX + 69, originY + 50, 0);
            drawPanel(originX - 24, originY - 33, originX + 23, originY - 11, 0);
            drawText(originX - 8, originY - 28, "\u8b66\u793a", getWhiteColor(), 1);
            drawCursor(originX - 48 + 40 * confirmChoice, originY + 38, frames2[8], 0, 0, 1, 3);
            drawTextLine(originX - 49, originY - 2, "\u6ca1\u6709\u4fdd\u5b58\u7684\u6e38\u620f.", getWhiteColor(), 1);
            drawTextLine(originX - 49, originY + 14, "\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417?", getWhiteColor(), 1);
            drawTextLine(originX - 25, originY + 33, "\u662f", confirmChoice == 0 ? getYellowColor() : getWhiteColor(), 0);
            drawTextLine(originX + 15, originY + 33, "\u5426", confirmChoice == 1 ? getYellowColor() : getWhiteColor(), 0);
        } else {
            // With the 671289 value present the prompt is skipped, and cursor3 becomes 1.
            // beginGame then only sets gameMode and gamePhase.
            exitCode = 12;
            cursor3 = 1;
        }
    }

    void handleNoSaveKey(int keyCode) {
        if (attackRange != 671289) {
            switch (keyCode) {
                case -7:
                    exitCode = 3;
                    break;
                case -5:
                case 103:
                    if (confirmChoice == 0) {
                        exitCode = 12;
                        cursor3 = 0;
                        break;
                    }
                    exitCode = 3;
                    break;
                case -4:
                case -3:
                case 102:
                case 104:
                    confirmChoice = (confirmChoice + 1) % 2;
                    break;
                default:
                    break;
            }
        }
    }

    void resetOptionCursor() {
        optionIndex = 0;
    }

    void drawOptions() {
        update();
        drawPanel(originX - 80 + 10, originY - 30, originX + 79 - 10, originY + 60 + 10, 0);
        drawPanel(originX - 24, originY - 53, originX + 23, originY - 31, 0);
        drawText(originX - 10, originY - 48, "\u9009\u9879", getWhiteColor(), 1);
        drawCursor(originX - 44, originY - 14 + 19 * optionIndex, frames2[8], 0, 0, 1, 3);
        int i;
        for (i = 0; i < 2; i++) {
            drawText(originX - 24, originY - 20 + i * 19, Texts.optionNames[i], i == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        }
        if (exitRequested == 0) {
            label = "\u5173";
        } else {
            label = "\u5f00";
        }
        drawText(originX + 30, originY - 20, label, i == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        drawText(originX + 30, originY - 20 + 19, speed == 2 ? "\u5feb" : speed == 1 ? "\u4e2d" : "\u6162", i == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        drawText(originX + 69 - 3, originY + 55, "\u8fd4\u56de", getWhiteColor(), 2);
    }

    void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                exitCode = drawMode;
                break;
            case -4:
            case -3:
            case 102:
            case 104:
                switch (optionIndex) {
                    case 0:
                        // Turning sound off stops playback at once. Turning it on prepares the
                        // player before starting sound 1.
                        if (exitRequested == 1) {
                            exitRequested = 0;
                            stopSound();
                            break;
                        }
                        exitRequested = 1;
                        soundPlayer.prepare();
                        playSound(1, true, 0);
                        break;
                    case 1:
                        // Right adds 1 and left adds 2, which is one step back modulo 3. From
                        // speed 0, left gives 2 and right gives 1.
                        speed = (speed + (keyCode != -3 && keyCode != 102 ? 1 : 2)) % 3;
                        break;
                    default:
                        break;
                }
                // The three settings are written back after any left or right press, whichever row
                // is selected.
                savedState[3] = exitRequested;
                savedState[4] = slot;
                savedState[5] = speed;
                saveData.saveSettings();
                break;
            case -2:
            case 98:
                // With two rows, down and up both toggle the row.
                optionIndex = (optionIndex + 1) % 2;
                break;
            case -1:
            case 116:
                optionIndex = (optionIndex + 1) % 2;
                break;
            default:
                break;
        }
    }

    void resetGameState() {
        helpPage = 0;
        actionCount = 18;
        stateTimer = 0;
        barLength = 0;
    }

    void drawAbout() {
        update();
        drawPanel(originX - 80, originY - 55, originX + 79, originY + 95, 0);
        drawPanel(originX - 24, originY - 73, originX + 23, originY - 56, 0);
        drawText(originX - 10, originY - 70, "\u5173\u4e8e", getWhiteColor(), 1);
        charIndex = 0;
        drawText(originX - 60, originY - 50, Texts.aboutTitles[barLength], getYellowColor(), 1);
        drawTextBlock(originX - 60, originY - 34 + 5, 138, 102, Texts.aboutPages[barLength], 0, getWhiteColor());
        drawText(originX, originY + 59 + 5,
                new StringBuffer().append("").append(barLength + 1).append("/").append(Texts.aboutPages.length).toString(), getWhiteColor(), 0);
        drawText(originX, originY + 74 + 5, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
    }

    void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
                exitCode = drawMode;
                break;
            case -4:
            case 104:
                if (actionType == 0) {
                    barLength++;
                    // With actionType 0, pages cycle 0, 1, 2 in both directions. Other types only
                    // swap between 0 and 2, and page 1 is left unchanged by these keys.
                    if (barLength > 2) {
                        barLength = 0;
                    }
                    break;
                }
                if (barLength == 0) {
                    barLength = 2;
                    break;
                }
                if (barLength == 2) {
                    barLength = 0;
                }
                break;
            case -3:
            case 102:
                if (actionType == 0) {
                    barLength--;
                    if (barLength < 0) {
                        barLength = 2;
                    }
                    break;
                }
                if (barLength == 0) {
                    barLength = 2;
                    break;
                }
                if (barLength == 2) {
                    barLength = 0;
                }
                break;
            default:
                break;
        }
    }

    void resetHelp() {
        helpPage = 0;
        actionCount = 18;
        helpIndex = 0;
        stateTimer = 0;
    }

    void drawHelp() {
        update();
        drawPanel(originX - 80, originY - 55, originX + 79, originY + 95, 0);
        drawPanel(originX - 24, originY - 73, originX + 23, originY - 56, 0);
        drawText(originX - 10, originY - 70, "\u5e2e\u52a9", getWhiteColor(), 1);
        // helpIndex 5 hides the title and text, while the panels and page counter are still drawn.
        if (helpIndex != 5) {
            charIndex = 0;
            drawText(originX - 70 + 7, originY - 50, Texts.helpTitles[helpPage], getYellowColor(), 1);
            drawTextBlock(originX - 70 + 7, originY - 34 + 5, 138, 102, Texts.helpPages[helpPage], 0, getWhiteColor());
        }
        drawText(originX, originY + 59 + 5, new StringBuffer().append("").append(helpPage + 1).append("/").append(Texts.helpTitles.length).toString(),
                getWhiteColor(), 0);
        drawText(originX, originY + 74 + 5, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
    }

    void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
                exitCode = drawMode;
                break;
            case -4:
            case 104:
                // The page count is 15 plus flags2[5]: 15 pages normally, 16 once that flag is 1.
                // Texts.helpTitles and Texts.helpPages must hold that many entries.
                helpPage = (helpPage + 1) % (15 + flags2[5]);
                break;
            case -3:
            case 102:
                // Adding count minus one instead of subtracting one avoids a negative remainder.
                // Page 0 goes back to 14, or to 15 with the flag set.
                helpPage = (helpPage + (15 + flags2[5] - 1)) % (15 + flags2[5]);
                break;
            default:
                break;
        }
    }

    void beginGame() {
        actionId = 0;
        globalState = 0;
        switch (cursor3) {
            case 0:
                // keep the sound and speed settings across the reset
                savedSound = exitRequested;
                savedVibe = slot;
                savedSpeed = speed;
                saveData.clear();
                exitRequested = savedSound;
                slot = savedVibe;
                speed = savedSpeed;
                // The restored values go to savedState[3] to savedState[5], the same slots
                // handleOptionKey writes, and are stored before the new game is saved.
                savedState[3] = exitRequested;
                savedState[4] = slot;
                savedState[5] = speed;
                saveData.saveSettings();
                gameMode = 0;
                gamePhase = 2;
                levelIndex = 0;
                areaIndex = 0;
                ammo3[0] = 3;
                ammo3[1] = 3;
                ammo3[2] = 3;
                ammo3[3] = 3;
                levelProgress[0] = 6;
                levelProgress[1] = 6;
                levelProgress[2] = 6;
                levelProgress[3] = 6;
                endValues[0] = 15;
                endValues[1] = 15;
                endValues[2] = 15;
                endValues[3] = 15;
                maxHp = 750;
                hp = 750;
                animatedValue = 750;
                limitValue = 750;
                energy = 0;
                idle = 0;
                resetPlayer();
                saveData.save();
                fuel = 0;
                rowIndex = 0;
                while (rowIndex < 5) {
                    // creators is cleared as 5 rows of 47 entries, so it must be at least that
                    // large.
                    for (int i = 0; i < 47; i++) {
                        creators[rowIndex][i] = 0;
                    }
                    rowIndex++;
                }
                history[0] = 0;
                history[1] = 0;
                history[2] = 0;
                history[3] = 0;
                history[4] = 0;
                wonGameFlag = 0;
                counts2[0] = 0;
                counts2[1] = 0;
                counts2[2] = 0;
                counts2[3] = 0;
                counts2[4] = 0;
                // flags2[5] is not touched here, so the extra help page set from the menu keeps
                // counting after a new game.
                flags2[0] = 0;
                flags2[1] = 0;
                flags2[2] = 0;
                flags2[3] = 0;
                flags2[4] = 0;
                phase = 0;
                combo = 0;
                flags = 0;
                // Entries holding 17 keep it; every other entry of the 16 goes to -1.
                buttonStates[0] = buttonStates[0] == 17 ? 17 : -1;
                buttonStates[1] = buttonStates[1] == 17 ? 17 : -1;
                buttonStates[2] = buttonStates[2] == 17 ? 17 : -1;
                buttonStates[3] = buttonStates[3] == 17 ? 17 : -1;
                buttonStates[4] = buttonStates[4] == 17 ? 17 : -1;
                buttonStates[5] = buttonStates[5] == 17 ? 17 : -1;
                buttonStates[6] = buttonStates[6] == 17 ? 17 : -1;
                buttonStates[7] = buttonStates[7] == 17 ? 17 : -1;
                buttonStates[8] = buttonStates[8] == 17 ? 17 : -1;
                buttonStates[9] = buttonStates[9] == 17 ? 17 : -1;
                buttonStates[10] = buttonStates[10] == 17 ? 17 : -1;
                buttonStates[11] = buttonStates[11] == 17 ? 17 : -1;
                buttonStates[12] = buttonStates[12] == 17 ? 17 : -1;
                buttonStates[13] = buttonStates[13] == 17 ? 17 : -1;
                buttonStates[14] = buttonStates[14] == 17 ? 17 : -1;
                buttonStates[15] = buttonStates[15] == 17 ? 17 : -1;
                levelCountdown = 3;
                setLevel(0);
                enemyCount = 0;
                moveCount = 0;
                partMask[0] = 0;
                partMask[1] = 0;
                partMask[2] = 0;
                cursor = -1;
                counter = -1;
                break;
            case 1:
                // Nothing is reset on this path; only the mode and phase change, and the state
                // already loaded is kept.
                gamePhase = 2;
                gameMode = 4;
                break;
            default:
                break;
        }
    }
}
