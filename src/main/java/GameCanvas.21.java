import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    Font font;
    Graphics graphics;
    int frameIndex;
    int frameTimer;
    int tickCount;
    int speedLevel = 2;
    /**
     * Holds one cost per item slot, indexed like itemSlots; the values mirror around the middle.
     */
    public final int[] itemCosts = {2, 1, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 2};
    public int listScroll;
    public int listCursor;
    public int listOffset;
    public int currentCell = 0;
    public int selectedCell = 0;
    public final int[] menuImages;
    public final int[] effectImages;
    public final int[] itemImages;
    public final int[] mapImages;
    public final int[] panelImages;
    public final int[] uiImages;
    public final int[] digitImages;
    public final int[] labelImages;
    public int queueLimit;
    public int queueCount;
    public int[] queueTypes;
    public int[] queueOwners;
    public int[] queueRemoveTimers;
    public int queueTimer;
    public int[] queueValues;
    public int[] queueFlags;
    int clipX;
    int clipHeight;
    int centerX;
    boolean backgroundDrawn;
    int blinkFlag;
    int markerImage;
    int rightArrowOffset;
    int leftArrowOffset;
    String costText;
    int dialogState;
    int hideFlags;
    int pauseFlag;
    int currentTab;
    int pendingAction;
    int selectTimer;
    int cursorIndex;
    int moveDirection;
    int resultFlag;
    int openMode;
    int baseOffset;
    int actionPoints;
    /**
     * Holds one 0/1 flag per map cell on the 11 x 7 grid of 77 cells.
     */
    int[] reachable;
    int mapIndex;
    int currentNode;
    int previousNode;
    int targetNode;
    int moveProgress;
    int travelCost;
    int panelState;
    int sceneId;
    int sceneStep;
    int displayValue;
    int experience;
    int statusValue;
    int scrollTarget;
    int itemVariant;
    int autoStep;
    int[] mapProgress;
    int markerTick;
    int needsRedraw;
    int needsLayout;
    int needsUpdate;
    int[] ownerStates;
    int[] stepCosts;
    int[] tileValues;
    int[] tileFlags;
    int[][] nodeStates;
    public final int layoutMode;
    int popupState;
    int pendingCommand;
    public final int baseX;
    public final int baseY;
    int[] itemSlots;
    int[] extraSlots;
    String popupLine1;
    String popupLine2;
    String popupLine3;
    String infoText;
    int infoLength;
    int itemUsed;
    int rightEdge;
    int viewHeight;
    int canvasWidth;
    int canvasHeight;
    int infoScroll;
    int buttonFrame;
    int tabIconFrame;
    int playerFrame;
    int pageIndex;
    int panelHeight;
    int panelOffset;
    int searchDepth;
    int[] pathCells;
    int[] pathDirections;
    String[] tabLabels;
    int cursorBlink;

    void drawStatusBar() {
        clipX = 0;
        clipHeight = canvasHeight;
        // For a canvas 320 px high this gives 320 * 10 / 14 + 1 = 229.
        viewHeight = canvasHeight * 10 / 14 + 1;
        resetClip();
        // The bar shows experience % 100, and the number shows experience / 100. For experience
        // 257 the bar is 57 * 54 / 100 = 30 px wide and the number is 2.
        int percent = experience % 100;
        // Each translate is undone right after its drawing, so later calls keep the original
        // origin.
        graphics.translate(-160, 70);
        if (percent > 0) {
            drawImageRegion(uiImages[26], 163, 7, 2, 4, 0, 0, 0, 0);
            int barWidth = percent * 54 / 100;
            drawImageRegion(uiImages[27], 164, 7, barWidth - 6, 4, 0, 0, 0, 0);
            if (barWidth == 100) {
                drawAnimated(153, 8, uiImages[26], 0, 0, 1, 0);
            }
        }
        graphics.translate(160, -70);
        graphics.translate(-180, 55);
        drawNumber(digitImages[0], experience / 100, 1, 238, 6);
        graphics.translate(180, -55);
        clipX = 8;
        clipHeight = 288;
        viewHeight = 202;
        resetClip();
        graphics.translate(-120, 110);
        drawValue(labelImages[0], displayValue, 3, 2, 178, 26);
        graphics.translate(120, -110);
    }

    void drawQueue() {
        int pos = 0;
        if (queueTimer < 100) {
            // Caps the slide-in clock at 100 so it never overflows.
            queueTimer++;
        }
        // pass 0 draws the waiting entries, pass 1 the ones being removed
        for (int pass = 0; pass < 2; pass++) {
            for (int index = queueCount - 1; index >= 0; index--) {
                // Removal runs only in pass 0. The timer counts up once per frame, and after 8 the
                // entry is dropped and later entries shift down. Walking from the top index means
                // the shift only moves entries already visited in this pass.
                if (pass == 0 && queueRemoveTimers[index] > 0 && ++queueRemoveTimers[index] > 8) {
                    queueRemoveTimers[index] = 0;
                    queueCount--;
                    for (pos = index; pos < queueCount; pos++) {
                        // Keeps pos + 1 at most 29 while shifting.
                        if (pos < 29) {
                            queueTypes[pos] = queueTypes[pos + 1];
                            queueOwners[pos] = queueOwners[pos + 1];
                            queueRemoveTimers[pos] = queueRemoveTimers[pos + 1];
                        }
                    }
                }
                if (queueCount >= 1) {
                    // The base position puts the last entry's sprite 3 px left of rightEdge. Every
                    // index then moves further left from there.
                    pos = -imageSize(SpriteData.ids[199 + queueTypes[queueCount - 1]], 1) - 3;
                }
                // the more entries, the tighter they are packed
                if (queueCount <= 5) {
                    pos -= 10 * index;
                } else if (queueCount <= 7) {
                    pos -= 8 * index;
                } else if (queueCount <= 10) {
                    pos -= 6 * index;
                } else if (queueCount <= 13) {
                    pos -= 5 * index;
                } else if (queueCount <= 17) {
                    pos -= 4 * index;
                } else if (queueCount <= 24) {
                    pos -= 3 * index;
                } else {
                    pos -= 2 * index;
                }
                // The highest index has the largest age, and each lower index is one tick younger.
                // Once an age is zero or less, every remaining lower index is too, so the loop
                // stops.
                int age = queueTimer - (queueCount - 1 - index);
                if (age <= 0) {
                    break;
                }
                // A new entry enters 40 px right of its place and moves 10 px left per frame until
                // it settles at age 5.
                switch (age) {
                    case 1:
                        pos += 40;
                        break;
                    case 2:
                        pos += 30;
                        break;
                    case 3:
                        pos += 20;
                        break;
                    case 4:
                        pos += 10;
                        break;
                    default:
                        break;
                }
                if (pass == 0 && queueRemoveTimers[index] <= 0) {
                    // At age 4 the sprite is pulled left by its full width and up by a quarter of
                    // its height. Drawing mode 2 marks a settled entry whose owner state is 22.
                    drawSprite(rightEdge + pos - (age == 4 ? imageSize(SpriteData.ids[199 + queueTypes[index]], 1) : 0),
                            33 - (age == 4 ? imageSize(SpriteData.ids[199 + queueTypes[index]], 2) >> 2 : 0), SpriteData.ids[199 + queueTypes[index]],
                            queueRemoveTimers[index] > 0 && queueRemoveTimers[index] % 2 == 1 ? 3 : age >= 5 && ownerStates[queueOwners[index]] == 22 ? 2 : 0, age == 4 ? 0 : 0, 0,
                            0);
                }
                // Entries being removed are drawn in the second pass so they lie over the waiting
                // ones. Odd timer values draw mode 3, and even ones overlay the effect image
                // centred on the sprite, which makes them blink.
                if (pass == 1 && queueRemoveTimers[index] > 0) {
                    drawSprite(rightEdge + pos - (age == 4 ? imageSize(SpriteData.ids[199 + queueTypes[index]], 1) : 0),
                            33 - (age == 4 ? imageSize(SpriteData.ids[199 + queueTypes[index]], 2) >> 2 : 0), SpriteData.ids[199 + queueTypes[index]],
                            queueRemoveTimers[index] > 0 && queueRemoveTimers[index] % 2 == 1 ? 3 : age >= 5 && ownerStates[queueOwners[index]] == 22 ? 2 : 0, age == 4 ? 0 : 0, 0,
                            0);
                    if (queueRemoveTimers[index] % 2 == 0) {
                        drawImage(rightEdge + pos + (imageSize(SpriteData.ids[199 + queueTypes[index]], 1) >> 1) - 3,
                                33 + (imageSize(SpriteData.ids[199 + queueTypes[index]], 2) >> 1) - 3, effectImages[93]);
                    }
                }
            }
        }
    }

    boolean isCellOpen(int cell) {
        // Also rejects steps past the top or bottom row, since those fall outside 0..76.
        if (cell >= 0 && cell < 77 && MapData.cellNodes[mapIndex][cell] != -1 && nodeStates[mapIndex][MapData.cellNodes[mapIndex][cell]] != 0) {
            return true;
        }
        return false;
    }

    // Recursively marks the cells that can be reached with the remaining action points
    void markReachable() {
        if (searchDepth > 6) {
            return;
        }
        searchDepth++;
        pathDirections[searchDepth] = 0;
        while (pathDirections[searchDepth] < 4) {
            // Direction 0 steps up a row (-11), 1 right (+1), 2 left (-1) and 3 down (+11) on the
            // 11-column grid.
            pathCells[searchDepth] = pathCells[searchDepth - 1] + (pathDirections[searchDepth] == 0 ? -11 : pathDirections[searchDepth] == 1 ? 1 : pathDirections[searchDepth] == 2 ? -1 : 11);
            // The path length may not exceed actionPoints, so 3 points mark at most three steps
            // out. Each step must leave a node whose state is above 1.
            if (actionPoints >= searchDepth && nodeStates[mapIndex][MapData.cellNodes[mapIndex][pathCells[searchDepth - 1]]] > 1 && isCellOpen(pathCells[searchDepth])) {
                reachable[pathCells[searchDepth]] = 1;
                markReachable();
            }
            pathDirections[searchDepth]++;
        }
        searchDepth--;
    }

    /**
     * Modes 0-2 give 3 action points and reset movement. Modes 3-5 give 0 points and leave
     * movement alone. An actionPoints value of 50 always survives a reopen.
     */
    void openMapMenu() {
        // The cached background must be rebuilt because the tab may have changed.
        backgroundDrawn = false;
        previousNode = currentNode;
        currentNode = targetNode;
        switch (openMode) {
            case 0:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                currentTab = 0;
                break;
            case 1:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                currentTab = 1;
                break;
            case 2:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                currentTab = 2;
                break;
            case 3:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                currentTab = 0;
                break;
            case 4:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                currentTab = 1;
                break;
            case 5:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                currentTab = 2;
                break;
            default:
                break;
        }
        selectTimer = 0;
        listScroll = 0;
        listCursor = 0;
        listOffset = 0;
        // With 50 points every cell counts as reachable. Otherwise the map tab rebuilds the set on
        // its next paint.
        for (int cell = 0; cell < 77; cell++) {
            if (actionPoints == 50) {
                reachable[cell] = 1;
            } else {
                reachable[cell] = 0;
            }
        }
        // -1 makes paintMapTab re-seed the selection on the player's cell and rerun the
        // reachability search.
        selectedCell = -1;
        rightArrowOffset = 0;
        leftArrowOffset = 0;
    }

    void paintMapMenu() {
        int index = 0;
        resetClip();
        // The static layer is drawn once and saved, and later frames only restore it. Anything
        // added here shows only after backgroundDrawn is cleared again.
        if (!backgroundDrawn) {
            clearScreen();
            drawBackground();
            drawPanel(42, 30, rightEdge, viewHeight - 30 - 16);
            drawFrameDecor();
            fillArea(60, 66, canvasWidth - 60, canvasHeight - 73);
            drawBorder(24, 43, 46, rightEdge, viewHeight - 40, 1, 0, 0, 0);
            resetClip();
            graphics.setColor(2378154);
            graphics.fillRect(60, 25, 260, 49);
            graphics.setColor(2368597);
            graphics.drawRect(60, 25, 260, 49);
            switch (currentTab) {
                case 0:
                    {
                        graphics.translate(69, 0);
                        drawInset(8, 121, 167, 143, 0);
                        drawBox(14, 172, 217, 26, 0, 0, 0);
                        graphics.translate(-69, 0);
                        graphics.translate(30, -40);
                        drawInset(centerX - 80, 93, centerX + 79, 137, 0);
                        int boxLeft = centerX - 38;
                        int boxTop = 81;
                        drawInset(boxLeft, boxTop, centerX + 38 - 1, 93, 0);
                        drawImage(centerX, boxTop + 2, itemImages[1]);
                        graphics.translate(-30, 40);
                        break;
                    }
                default:
                    break;
            }
            backgroundDrawn = true;
            saveBackground();
        } else {
            restoreBackground();
        }
        drawTopBar();
        drawIcon(61, 18, menuImages[0]);
        drawAnimated(320, 18, menuImages[0], 0, 0, 1, 0);
        for (int tab = 0; tab < 3; tab++) {
            // Tabs are 74 px apart around x 180, so tabs 0, 1 and 2 start at x 106, 180 and 254.
            drawIcon(180 + (tab - 1) * 74, 19, uiImages[14]);
            drawIcon(190 + (tab - 1) * 74 - imageSize(menuImages[1], 1) / 2, 27, tab == currentTab ? menuImages[1] : menuImages[2]);
            graphics.setColor(16711680);
            graphics.drawString(tabLabels[tab], 175 + (tab - 1) * 74, 40, 0);
        }
        drawIcon(182 + (currentTab - 1) * 74, 20, uiImages[15]);
        drawIcon(154 + (currentTab - 1) * 74, 26, menuImages[11 + tabIconFrame]);
        resetClip();
        // An arrow offset nudges its arrow for a single frame and then drops back to 0.
        if (actionPoints != 50) {
            drawImage(50 - leftArrowOffset, 40, menuImages[9]);
            if (leftArrowOffset > 0) {
                leftArrowOffset = 0;
            }
            drawImage(rightEdge - 4 + rightArrowOffset - imageSize(menuImages[10], 1), 40, menuImages[10]);
            if (rightArrowOffset > 0) {
                rightArrowOffset = 0;
            }
        }
        switch (currentTab) {
            case 0:
                graphics.translate(-3, 6);
                paintItemTab();
                graphics.translate(3, -6);
                break;
            case 1:
                {
                    graphics.translate(60, -20);
                    paintMapTab();
                    // Distance is measured from the cell one row above currentCell. For cells on
                    // or below the current row this gives one step too many, which the +1 in the
                    // label absorbs. For example, currentCell 27 and selectedCell 29 give 1 + 2 =
                    // 3, shown as 3 + 1 - 3 = 1 point left.
                    int distance = abs(selectedCell / 11 - (currentCell - 11) / 11) + abs(selectedCell % 11 - (currentCell - 11) % 11);
                    // When currentCell is in the top row, currentCell - 11 is negative, and Java's
                    // / and % truncate toward zero. These three branches replace the raw value in
                    // those cases.
                    if (currentCell < 11 && selectedCell < 11 && currentCell <= selectedCell && currentCell != 0) {
                        distance -= 10;
                    } else if (currentCell < 11 && selectedCell < 11 && currentCell > selectedCell && currentCell != 0) {
                        distance = 12 - distance;
                    } else if (currentCell < 11 && selectedCell > 11 && currentCell < selectedCell && currentCell != 0) {
                        distance = 14 - distance;
                    }
                    // A selected cell in a row above the current one comes out two steps short.
                    // For example, currentCell 27 and selectedCell 16 give 0, raised here to 2.
                    if (currentCell > (selectedCell / 11 + 1) * 11 - 1) {
                        distance += 2;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append("\u884c\u52a8\u529b:").append(actionPoints + 1 - distance).append("/")
                            .append(actionPoints).toString(), 140, 240, 0);
                    graphics.translate(-60, 20);
                    // Bit value 4 of hideFlags hides the bottom bar and its text.
                    if ((hideFlags & 4) == 0) {
                        drawBottomBar(canvasHeight - 64, 64, 1);
                        drawAnchored(2, viewHeight - panelOffset, panelImages[7]);
                        drawTextBox(46, viewHeight - panelHeight, 166, 30, TextData.textIds[56], listScroll, getTextColor());
                        drawHint(1, 0, 0);
                    }
                    break;
                }
            case 2:
                graphics.translate(25, 7);
                paintStatusTab();
                graphics.translate(-25, -7);
                break;
            default:
                break;
        }
    }

    void paintItemTab() {
        int index = 0;
        if (pendingCommand != 0) {
            if (pendingCommand == 1) {
                // Slots from 18 up read extraSlots, and lower slots read itemSlots.
                switch (cursorIndex >= 16 ? extraSlots[cursorIndex - 18] : itemSlots[cursorIndex]) {
                    case 18:
                        // Item 18 cannot be used twice; 50 points mean it is already active.
                        if (actionPoints == 50) {
                            popupLine1 = "\u6b63\u5728\u4f7f\u7528\u4e2d.";
                            popupLine2 = "";
                            popupLine3 = "";
                            popupState = 2;
                            break;
                        }
                        // With 0 points, item 18 is refused on one fixed node per map.
                        if (actionPoints == 0 && (mapIndex == 0 && currentNode == 34 || mapIndex == 1 && currentNode == 40 || mapIndex == 2 && currentNode == 46
                                || mapIndex == 3 && currentNode == 18 || mapIndex == 4 && currentNode == 30)) {
                            popupLine1 = "\u4e0d\u80fd\u4f7f\u7528.";
                            popupLine2 = "";
                            popupLine3 = "";
                            popupState = 2;
                            break;
                        }
                        itemUsed = 1;
                        selectItem(-1);
                        // 50 is the value that marks every cell reachable and hides the tab
                        // arrows.
                        actionPoints = 50;
                        currentNode = previousNode;
                        switch (openMode) {
                            case 3:
                            case 4:
                            case 5:
                                scrollTarget = -baseOffset + 45;
                                break;
                            default:
                                resetMovement();
                                clearQueue();
                                queueCount = 0;
                                break;
                        }
                        if (sceneId == 32) {
                            sceneStep = 0;
                        }
                        resultFlag = 1;
                        backgroundDrawn = false;
                        moveProgress = 0;
                        // Maps from index 3 up use the larger travel cost.
                        travelCost = 50000;
                        if (mapIndex >= 3) {
                            travelCost = 55000;
                        }
                        needsUpdate = 1;
                        needsRedraw = 1;
                        needsLayout = 1;
                        break;
                    default:
                        break;
                }
            }
            // Any command is consumed after a single paint, even if it did nothing.
            pendingCommand = 0;
        }
        if (itemSlots[2] != -1) {
            infoText = TextData.itemNames[itemSlots[2]];
            infoText = new StringBuffer().append(infoText).append("::").toString();
            // Only item 17 shows its cost, taken from itemCosts[2] because it sits in slot 2.
            if (itemSlots[2] == 17) {
                costText = new StringBuffer().append("").append(itemCosts[2]).toString();
                if (itemSlots[2] == 17) {
                    infoText = new StringBuffer().append(infoText).append("\u9700\u8981").append(costText).toString();
                } else {
                    infoText = new StringBuffer().append(infoText).append(costText).toString();
                }
            }
            infoText = new StringBuffer().append(infoText).append(TextData.itemDescriptions[itemSlots[2]]).toString();
            infoLength = infoText.length() + 2;
            graphics.translate(73, -8);
            drawPanel(11, 124, 153, 144);
            // the text is drawn twice so that it scrolls seamlessly
            drawText(11 - (infoScroll > 15 ? infoScroll - 15 : 0) * 2, 127, infoText, getTextColor(), 1);
            drawText(11 - (infoScroll > 15 ? infoScroll - 15 : 0) * 2 + font.stringWidth(infoText), 127, infoText, getTextColor(), 1);
            resetClip();
            graphics.translate(-73, 8);
            // The scroll restarts once the text has moved past its full width. For 200 px of text
            // that happens when infoScroll goes above 115.
            if ((infoScroll - 15) * 2 > font.stringWidth(infoText)) {
                infoScroll = 0;
            }
        }
        graphics.translate(60, -25);
        for (int slot = 0; slot < 16; slot++) {
            if (slot == 2) {
                // The grid has 8 slots per row on a 27 px pitch, so slot 10 would sit at 110, 154.
                // Only slot 2 is drawn.
                drawIcon(56 + slot % 8 * 27, 127 + slot / 8 * 27, uiImages[16]);
                if (itemSlots[slot] != -1) {
                    // Item icons start at itemImages[3], and item 18 gets an extra overlay chosen
                    // by itemVariant.
                    drawIcon(59 + slot % 8 * 27, 129 + slot / 8 * 27, itemImages[itemSlots[slot] + 3]);
                    if (itemSlots[slot] == 18) {
                        drawIcon(59 + slot % 8 * 27, 129 + slot / 8 * 27, itemImages[22 + itemVariant]);
                    }
                }
            }
            if (popupState == 0) {
                // Steps the blink through the cycle 0, 2, 1, 3, 0.
                switch (cursorBlink) {
                    case 0:
                        cursorBlink = 2;
                        break;
                    case 1:
                        cursorBlink = 3;
                        break;
                    case 2:
                        cursorBlink = 1;
                        break;
                    default:
                        cursorBlink = 0;
                        break;
                }
                drawIcon(109, 126, uiImages[17 + buttonFrame]);
                drawIcon(114, 119, uiImages[14]);
                drawIcon(116, 120, uiImages[15]);
            } else {
                infoScroll--;
            }
        }
        graphics.translate(-60, 25);
    }

    void paintMapTab() {
        int index = 0;
        // Cell c sits at column c % 11 and row c / 11, with column 5, row 2 as the anchor. For
        // example, cell 0 lands at x 17 with base y 116.
        for (int cell = 0; cell < 77; cell++) {
            if (MapData.cellNodes[mapIndex][cell] != -1) {
                // With no action points the player is still shown on previousNode, because opening
                // the menu already moved currentNode to the target.
                if (MapData.cellNodes[mapIndex][cell] == (actionPoints < 1 ? previousNode : currentNode)) {
                    currentCell = cell;
                    if (selectedCell == -1) {
                        selectedCell = currentCell;
                        // With 50 points the search is skipped, since every cell is already
                        // marked.
                        if (actionPoints != 50) {
                            searchDepth = 0;
                            pathCells[0] = selectedCell;
                            reachable[selectedCell] = 1;
                            markReachable();
                        }
                        // Tries directions -1 to -4 in turn and stops at the first one after which
                        // the selection has left the player's cell.
                        if (autoStep != 0) {
                            autoStep = 0;
                            moveDirection = -1;
                            moveStep(moveDirection);
                            if (selectedCell == currentCell) {
                                moveDirection = -2;
                                moveStep(moveDirection);
                                if (selectedCell == currentCell) {
                                    moveDirection = -3;
                                    moveStep(moveDirection);
                                    if (selectedCell == currentCell) {
                                        moveDirection = -4;
                                        moveStep(moveDirection);
                                    }
                                }
                            }
                        }
                    }
                    // Frames 0-2 and the later frames use different sprites and shift by 1 px, so
                    // the figure bobs.
                    drawIcon(111 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2),
                            154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 1 : 2),
                            mapImages[playerFrame < 3 ? 19 : 20]);
                    if (actionPoints == 50) {
                        drawIcon(112 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2) + imageSize(mapImages[playerFrame < 3 ? 19 : 20], 1) / 2
                                - imageSize(uiImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 0 : 1) - 13,
                                itemImages[21]);
                        drawIcon(111 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2) + imageSize(mapImages[playerFrame < 3 ? 19 : 20], 1) / 2
                                - imageSize(uiImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 0 : 1) - 18,
                                uiImages[14]);
                        drawIcon(111 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2) + imageSize(mapImages[playerFrame < 3 ? 19 : 20], 1) / 2
                                - imageSize(uiImages[15], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 0 : 1) - 17,
                                uiImages[15]);
                    } else {
                        drawIcon(111 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2) + imageSize(mapImages[playerFrame < 3 ? 19 : 20], 1) / 2
                                - imageSize(uiImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 0 : 1) - 5,
                                uiImages[14]);
                        drawIcon(111 + (cell % 11 - 5) * 19 - (playerFrame < 3 ? 1 : 2) + imageSize(mapImages[playerFrame < 3 ? 19 : 20], 1) / 2
                                - imageSize(uiImages[15], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - imageSize(mapImages[playerFrame < 3 ? 19 : 20], 2) + (playerFrame < 3 ? 0 : 1) - 4,
                                uiImages[15]);
                    }
                }
                // A state-1 node outside the reachable set is drawn darkened by -16.
                if (nodeStates[mapIndex][MapData.cellNodes[mapIndex][cell]] == 1) {
                    if (actionPoints != 50 && reachable[cell] == 0) {
                        drawImageShaded(112 + (cell % 11 - 5) * 19, 154 + (cell / 11 - 2) * 19 - imageSize(mapImages[15], 2), mapImages[15], -16);
                    } else {
                        drawIcon(112 + (cell % 11 - 5) * 19, 154 + (cell / 11 - 2) * 19 - imageSize(mapImages[15], 2), mapImages[15]);
                    }
                }
                if (nodeStates[mapIndex][MapData.cellNodes[mapIndex][cell]] > 1) {
                    if (MapData.cellNodes[mapIndex][cell] == 0) {
                        drawIcon(112 + (cell % 11 - 5) * 19, 137 + (cell / 11 - 2) * 19, mapImages[18]);
                    } else if (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] != 7 && MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] != 28 && MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] != 29) {
                        if (actionPoints != 50 && reachable[cell] == 0) {
                            drawImageShaded(112 + (cell % 11 - 5) * 19,
                                    154 + (cell / 11 - 2) * 19
                                    - imageSize(mapImages[clampIndex(2, (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] - 3) % 5) + mapIndex * 3], 2),
                                    mapImages[clampIndex(2, (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] - 3) % 5) + mapIndex * 3], -16);
                        } else {
                            drawIcon(112 + (cell % 11 - 5) * 19,
                                    154 + (cell / 11 - 2) * 19
                                    - imageSize(mapImages[clampIndex(2, (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] - 3) % 5) + mapIndex * 3], 2),
                                    mapImages[clampIndex(2, (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]] - 3) % 5) + mapIndex * 3]);
                        }
                        // The selected node blinks for ticks 0 to 8, then markerTick stays at -1.
                        // The count does not advance while pauseFlag is set.
                        if (markerTick >= 0 && cell == selectedCell) {
                            if (pauseFlag == 0) {
                                markerTick++;
                            }
                            blinkFlag = 1;
                            if (markerTick >= 9) {
                                markerTick = -1;
                            }
                        } else {
                            blinkFlag = 0;
                        }
                        markerImage = nodeStates[mapIndex][MapData.cellNodes[mapIndex][cell]] + 19;
                        // These node types share marker image 26 whatever their state.
                        switch (MapData.nodeTypes[mapIndex][MapData.cellNodes[mapIndex][cell]]) {
                            case 5:
                            case 11:
                            case 15:
                            case 18:
                            case 23:
                                markerImage = 26;
                                break;
                            default:
                                break;
                        }
                        drawAnimated(116 + (cell % 11 - 5) * 19, 148 + (cell / 11 - 2) * 19, mapImages[markerImage], 0, blinkFlag, 0, 0);
                    } else {
                        drawIcon(112 + (cell % 11 - 5) * 19, 137 + (cell / 11 - 2) * 19, mapImages[mapProgress[mapIndex] > 1 ? 16 : 17]);
                    }
                }
            }
        }
    }
}
