import javax.microedition.lcdui.Canvas;

/**
 * Draws and drives three panels picked by menuIndex. Panel 0 uses items, panel 1 moves over an
 * 11-column map grid, and panel 2 is a list whose confirmChoice runs 0 to 3 for entries, 4 for
 * options, 5 for help and 6 for a confirm dialog.
 */
public class GameCanvas extends Canvas implements Runnable {

    GameHost host;
    GameEngine engine;
    boolean canAct = false;
    int level2 = 2;
    public int actionId;
    public int actionCount;
    public int charIndex;
    /**
     * Indexed by actionTarget, the map value of the current cell. Bit 4 permits the +1 step, 1 the
     * -1 step, 8 the +11 step and 2 the -11 step.
     */
    public int[] cellFlags = new int[47];
    public int currentCell = 0;
    public int selectedCell = 0;
    public final int[] frames2;
    int originX;
    int originY;
    boolean initialized;
    int bodyRight;
    int arrowDy;
    String toggleLabel;
    int[] flags2;
    int savedMode;
    int drawMode;
    int nextState;
    int checksum;
    int exitRequested;
    int slot;
    int speed;
    int[] progressFlags;
    int menuIndex;
    int optionIndex;
    int helpPage;
    int confirmChoice;
    int actionCode;
    int alertType;
    int lastKey;
    int blinkState;
    int selected;
    int actionType;
    int hintTimer;
    boolean locked;
    int energy2;
    int[] cellVisited;
    int chapter;
    int actionTarget;
    int frameTick;
    int bonusScore;
    int[] ammo3;
    int[] endValues;
    int maxHp;
    int limitValue;
    int hp;
    int energy;
    int animatedValue;
    int idle;
    int currentLimit;
    int index;
    int accumulator;
    int blocked;
    int[] history;
    int attempts2;
    int attempts;
    int[] bulletY;
    int[] effectParam;
    public final int maxLevel;
    int[][] cellKind;
    public final int modeThird;
    int phase;
    int dialogType;
    int pendingAction;
    int bossTimer;
    final int[] offsets;
    int[] displayedValues;
    int[] buttonStates;
    int[] buttonTimers;
    String titleText;
    String dialogLeft;
    String detailText;
    int blinkTicks;
    int confirmed;
    int confirmAccum;
    int cycle;
    int extraCount;
    int[] slideOffsets;
    int[] levelIndices;

    void drawMenu2() {
        int i = 0;
        // A confirmChoice of 6 falls through to the plain list below, drawn without the pointer
        // while the confirm dialog is up.
        if (confirmChoice >= 4 && confirmChoice != 6) {
            if (confirmChoice == 4) {
                drawPanel(originX - 80, originY - 25, originX + 79, originY + 65, 0);
                drawPanel(originX - 24, originY - 48, originX + 23, originY - 26, 0);
                drawText(originX - 10, originY - 43, "\u9009\u9879", getWhiteColor(), 1);
                // The pointer tracks the option rows 19 pixels apart, so optionIndex 1 puts it at
                // originY + 10.
                drawRotatedSprite(originX - 44, originY + 1 - 10 + 19 * optionIndex, frames2[8], 0, 0, 1, 3);
                int j;
                for (j = 0; j < 2; j++) {
                    drawText(originX - 24, originY - 15 + j * 19, Texts.optionLabels[j], j == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                }
                if (exitRequested == 0) {
                    toggleLabel = "\u5173";
                } else {
                    toggleLabel = "\u5f00";
                }
                drawText(originX + 30, originY - 15, toggleLabel, j == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                drawText(originX + 30, originY + 9 - 5, speed == 2 ? "\u5feb" : speed == 1 ? "\u4e2d" : "\u6162", j == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                drawText(originX + 79 - 3, originY + 50, "\u8fd4\u56de", getWhiteColor(), 2);
            } else if (confirmChoice == 5) {
                drawPanel(originX - 80, originY - 80 + 18, originX + 79, originY + 90, 0);
                drawPanel(originX - 24, originY - 103 + 18, originX + 23, originY - 81 + 18, 0);
                drawText(originX - 10, originY - 97 + 18, "\u5e2e\u52a9", getWhiteColor(), 1);
                charIndex = 0;
                drawText(originX - 70 + 5, originY - 50, Texts.helpTitles[helpPage], getWhiteColor(), 1);
                drawRegionAlpha(originX - 70 + 7, originY - 34, 138, 102, Texts.helpTexts[helpPage], 0, getWhiteColor());
                drawText(originX, originY + 64, "" + (helpPage + 1) + "/" + Texts.helpTitles.length, getWhiteColor(), 0);
                drawText(originX, originY + 74, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
            }
        } else {
            drawPanel(originX - 80, originY - 25, originX + 79, originY + 65, 0);
            if (confirmChoice != 6) {
                drawRotatedSprite(originX - 40, originY - 12 + 1 + 19 * confirmChoice, frames2[8], 0, 0, 1, 3);
            }
            for (int k = 0; k < 4; k++) {
                drawText(originX - 20, originY - 17 + k * 19, Texts.menuLabels[k], k == confirmChoice ? getYellowColor() : getWhiteColor(), 1);
            }
        }
        // A pending action is used once and cleared. It always parks the list on entry 3 and only
        // changes state when bossTimer is below 1.
        if (pendingAction != 0) {
            confirmChoice = 3;
            if (pendingAction == 1 && bossTimer < 1) {
                nextState = 1100;
                blinkState = 10;
                savedMode = 3;
                menuIndex = 0;
                if (checksum == 671289) {
                    if (confirmed == 0) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 2;
                    }
                    selected = -1;
                }
                initialized = false;
            }
            pendingAction = 0;
        }
        // Leaving the confirm dialog with -7 returns the cursor to the entry that opened it.
        if (confirmChoice == 6 && lastKey == -7) {
            confirmChoice = 3;
        }
    }

    void handleKey2(int k) {
        switch (k) {
            case -7:
                // actionCode is set and no panel change happens. The same key then reaches the
                // panel 2 switch below, which closes options back to entry 1 or help back to entry
                // 2.
                if (menuIndex == 2 && confirmChoice >= 4) {
                    actionCode = 1;
                    break;
                }
                switch (hintTimer) {
                    case 3:
                    case 4:
                    case 5:
                        actionTarget = frameTick;
                        actionType = 1;
                        hintTimer = 7;
                        break;
                    default:
                        menuIndex = 1;
                        initialized = false;
                        break;
                }
                break;

            case 114:
                // switch to the previous of the three panels
                if (confirmChoice != 4 && confirmChoice != 5 && energy2 != 50) {
                    // Adding 2 modulo 3 steps back without going negative, so 0 goes to 2, 1 to 0
                    // and 2 to 1.
                    menuIndex = (menuIndex + 2) % 3;
                    arrowDy = 1;
                    initialized = false;
                    // Entering the list panel always starts the cursor on its first entry.
                    if (menuIndex == 2) {
                        confirmChoice = 0;
                    }
                }
                // This runs even when switching was blocked, so panel 0 always gets actionCode 2
                // on these keys.
                if (menuIndex == 0) {
                    actionCode = 2;
                }
                break;

            case 121:
                // switch to the next of the three panels
                if (confirmChoice != 4 && confirmChoice != 5 && energy2 != 50) {
                    menuIndex = (menuIndex + 1) % 3;
                    bodyRight = 1;
                    initialized = false;
                    if (menuIndex == 2) {
                        confirmChoice = 0;
                    }
                }
                if (menuIndex == 0) {
                    actionCode = 2;
                }
                break;

            default:
                break;
        }
        switch (menuIndex) {
            case 0:
                switch (k) {
                    case -5:
                    case 103:
                        if (actionCode >= 0) {

                            // The ternary binds before ||. Codes above 16 test only buttonTimers
                            // at actionCode - 18, and lower codes test buttonStates together with
                            // blocked. The same index picks the item name below.
                            if (actionCode > 16 ? buttonTimers[actionCode - 18] == 0 : buttonStates[actionCode] != 18 || blocked != 0) {

                                titleText = ("要使用'" + Texts.itemNames[actionCode > 16 ? buttonTimers[actionCode - 18] : buttonStates[actionCode]] + "'吗?");
                                dialogLeft = " ";
                                dialogType = 1;
                                alertType = 0;
                            } else {
                                titleText = ("电量不足.");
                                dialogLeft = " ";
                                detailText = ("");
                                dialogType = 2;
                            }
                        } else {
                            // A negative actionCode is reset to 0 instead of opening a dialog.
                            actionCode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                if (!locked) {
                    switch (k) {
                        case -5:
                        case 103:
                            // When confirmed is 0 the boss-timer path below is never reached.
                            // Either way energy2 ends at 3 after this action.
                            if (confirmed == 0) {
                                if (actionTarget == 0 && energy2 == 50) {
                                    actionType = 4;
                                } else {
                                    releaseImages();
                                    actionType = 1;
                                    switch (hintTimer) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            actionTarget = frameTick;
                                            hintTimer = 7;
                                            break;
                                        default:
                                            hintTimer = 6;
                                            break;
                                    }
                                }
                                energy2 = 3;
                                break;
                            }
                            // Once confirmed is set, only targets below 11 act. Higher targets set
                            // bossTimer, which keeps the pending action in drawMenu2 from firing.
                            if (actionTarget < 11) {
                                if (actionTarget == 0 && energy2 == 50) {
                                    actionType = 4;
                                } else {
                                    releaseImages();
                                    actionType = 1;
                                    switch (hintTimer) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            actionTarget = frameTick;
                                            hintTimer = 7;
                                            break;
                                        default:
                                            hintTimer = 6;
                                            break;
                                    }
                                }
                                energy2 = 3;
                                break;
                            }
                            bossTimer = 1;
                            break;
                        case -4:
                        case 104:
                            // A move needs the direction bit on the current cell, and a Manhattan
                            // distance from selectedCell of at most energy2 over the 11-wide grid.
                            // For example, cell 13 to cell 25 is 1 row plus 1 column, which is 2.
                            // It also needs one of the two cells to have a kind above 1, a
                            // destination inside the 77 cells that is not -1, and either a visited
                            // destination or energy2 at 50.
                            if ((cellFlags[actionTarget] & 4) == 4
                                    && abs(selectedCell / 11 - (currentCell + 1) / 11) + abs(selectedCell % 11 - (currentCell + 1) % 11) <= energy2
                                    && (cellKind[chapter][MapData.cellMap[chapter][currentCell]] > 1 || cellKind[chapter][MapData.cellMap[chapter][currentCell + 1]] > 1) && currentCell + 1 < 77
                                    && MapData.cellMap[chapter][currentCell + 1] != -1 && (energy2 == 50 || cellVisited[currentCell + 1] != 0)) {
                                currentCell++;
                                actionTarget = MapData.cellMap[chapter][currentCell];
                            }
                            break;
                        case -3:
                        case 102:
                            // Same rules as the +1 move, using bit 1 and the cell to the left.
                            if ((cellFlags[actionTarget] & 1) == 1
                                    && abs(selectedCell / 11 - (currentCell - 1) / 11) + abs(selectedCell % 11 - (currentCell - 1) % 11) <= energy2
                                    && (cellKind[chapter][MapData.cellMap[chapter][currentCell]] > 1 || cellKind[chapter][MapData.cellMap[chapter][currentCell - 1]] > 1) && currentCell - 1 >= 0
                                    && MapData.cellMap[chapter][currentCell - 1] != -1 && (energy2 == 50 || cellVisited[currentCell - 1] != 0)) {
                                currentCell--;
                                actionTarget = MapData.cellMap[chapter][currentCell];
                            }
                            break;
                        case -2:
                        case 98:
                            // Same rules with bit 8, one full row of 11 further on.
                            if ((cellFlags[actionTarget] & 8) == 8
                                    && abs(selectedCell / 11 - (currentCell + 11) / 11) + abs(selectedCell % 11 - (currentCell + 11) % 11) <= energy2
                                    && (cellKind[chapter][MapData.cellMap[chapter][currentCell]] > 1 || cellKind[chapter][MapData.cellMap[chapter][currentCell + 11]] > 1) && currentCell + 11 < 77
                                    && MapData.cellMap[chapter][currentCell + 11] != -1 && (energy2 == 50 || cellVisited[currentCell + 11] != 0)) {
                                currentCell += 11;
                                actionTarget = MapData.cellMap[chapter][currentCell];
                            }
                            break;
                        case -1:
                        case 116:
                            // Same rules with bit 2, one row of 11 back.
                            if ((cellFlags[actionTarget] & 2) == 2
                                    && abs(selectedCell / 11 - (currentCell - 11) / 11) + abs(selectedCell % 11 - (currentCell - 11) % 11) <= energy2
                                    && (cellKind[chapter][MapData.cellMap[chapter][currentCell]] > 1 || cellKind[chapter][MapData.cellMap[chapter][currentCell - 11]] > 1) && currentCell - 11 >= 0
                                    && MapData.cellMap[chapter][currentCell - 11] != -1 && (energy2 == 50 || cellVisited[currentCell - 11] != 0)) {
                                currentCell -= 11;
                                actionTarget = MapData.cellMap[chapter][currentCell];
                            }
                            break;
                        case 106:
                            if (canAct) {
                                history[chapter] = 1;
                            }
                            break;
                        case 117:
                            // energy2 is set to 50, which lifts the visited requirement on moves.
                            // The current cell becomes the origin for distance checks.
                            if (canAct) {
                                refresh();
                                energy2 = 50;
                                markReachable();
                                cellKind[chapter][actionTarget] = 2;
                                selectedCell = currentCell;
                                attempts2 = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 2:
                if (confirmChoice < 4) {
                    switch (k) {
                        case -5:
                        case 103:
                            switch (confirmChoice) {
                                case 0:
                                    if (energy2 < 1) {
                                        actionTarget = frameTick;
                                        actionType = 1;
                                        hintTimer = 7;
                                        break;
                                    }
                                    menuIndex = 1;
                                    break;
                                case 1:
                                    confirmChoice = 4;
                                    optionIndex = 0;
                                    break;
                                case 2:
                                    confirmChoice = 5;
                                    helpPage = 0;
                                    actionCount = 18;
                                    break;
                                case 3:
                                    confirmChoice = 6;
                                    titleText = ("要移动到主菜单吗?");
                                    dialogLeft = " ";
                                    detailText = ("");
                                    dialogType = 1;
                                    alertType = 1;
                                    break;
                                default:
                                    break;
                            }
                            // Returning keeps the same fire key from also acting on the panel just
                            // opened. Without it, opening options would toggle its first setting
                            // at once.
                            return;
                        case -2:
                        case -1:
                        case 98:
                        case 116:
                            // Up adds 3, which is -1 modulo 4, so entry 0 wraps to 3. Down adds 1.
                            confirmChoice = (confirmChoice + ((k != -1) && (k != 116) ? 1 : 3)) % 4;
                            break;
                        default:
                            break;
                    }
                }
                switch (confirmChoice) {
                    case 4:
                        switch (k) {
                            case -7:
                                confirmChoice = 1;
                                break;
                            case -5:
                            case -4:
                            case -3:
                            case 102:
                            case 103:
                            case 104:
                                switch (optionIndex) {
                                    case 0:
                                        // Toggling off calls tickEngine. Toggling on prepares the
                                        // engine and dispatches command 1.
                                        if (exitRequested == 1) {
                                            exitRequested = 0;
                                            tickEngine();
                                            break;
                                        }
                                        exitRequested = 1;
                                        engine.prepare();
                                        dispatchCommand(1, true, 0);
                                        break;
                                    case 1:
                                        // Left adds 2, which is -1 modulo 3. Fire and right add 1,
                                        // cycling speed through the three labels drawn in
                                        // drawMenu2.
                                        speed = (speed + ((k != -3) && (k != 102) ? 1 : 2)) % 3;
                                        break;
                                    default:
                                        break;
                                }
                                // All three settings are written back and saved after every
                                // activation, even if none changed.
                                flags2[3] = exitRequested;
                                flags2[4] = slot;
                                flags2[5] = speed;
                                host.saveSettings();
                                break;
                            case -2:
                            case -1:
                            case 98:
                            case 116:
                                // Both directions add 1, which is enough to toggle between the two
                                // rows.
                                optionIndex = (optionIndex + ((k != -1) && (k != 116) ? 1 : 1)) % 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (k) {
                            case -7:
                                confirmChoice = 2;
                                break;
                            case -4:
                            case 104:
                                // The page count is 15 plus progressFlags[5]. Adding count - 1
                                // steps back, so page 0 wraps to 14 when the count is 15.
                                helpPage = (helpPage + 1) % (15 + progressFlags[5]);
                                break;
                            case -3:
                            case 102:
                                helpPage = (helpPage + (15 + progressFlags[5] - 1)) % (15 + progressFlags[5]);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    void resetBoard() {
        int i = 0;
        actionId = 0;
        phase = 0;
        menuIndex = 0;
        extraCount = 0;
        // extraCount is set to 32 only when hp was below full before the refill.
        if (hp != maxHp) {
            extraCount = 32;
        }
        animatedValue = hp = maxHp;
        energy = 0;
        idle = 0;
        currentLimit = limitValue;
        cycle = 0;
        for (int j = 0; j < 4; j++) {
            slideOffsets[j] = 0;
            levelIndices[j] = ammo3[j];
            // Progress within the bracket from offsets[level] to offsets[level + 1] is scaled to
            // 0..86. For example, bounds of 100 and 200 with an end value of 150 give 50 * 86 /
            // 100 = 43. max(1, ...) avoids division by zero when both bounds are equal, and
            // ammo3[j] + 1 must stay inside offsets.
            displayedValues[j] = (endValues[j] - offsets[ammo3[j]]) * 86 / max(1, offsets[ammo3[j] + 1] - offsets[ammo3[j]]);
        }
        bonusScore = 0;
        effectParam[0] = 0;
        initialized = false;
    }
}
