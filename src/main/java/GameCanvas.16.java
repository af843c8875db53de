import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    GameHost host;
    int laneMid;
    int spawnLane;
    int baseValue = 1166;
    public int keyPressed;
    public int keyRepeat;
    public int hitResult;
    /**
     * Exit bits per room, indexed by roomId, so roomId must stay below 47. Bit 1 is left, 2 up, 4
     * right and 8 down, as read in markAdjacent.
     */
    public int[] roomExits = new int[47];
    public final int[] palette;
    public int[] bossData;
    int[] auxValues;
    int exitX;
    int pieceFlag;
    int tries;
    int deathBonus;
    int[] progressFlags;
    int[] pieces;
    int stateFlags;
    int fadeState;
    int jumpTarget;
    int commandCode;
    int nextMode;
    int nextModeArg;
    int scrollOffset;
    int pendingEvent;
    int mapMode;
    int chapterId;
    int roomId;
    int lastRoom;
    /**
     * Below 0, no scene runs and normal play ticks. Otherwise it is the frame counter of the
     * script chosen by sceneId.
     */
    int sceneFrame;
    int sceneLock;
    int sceneId;
    int introFlag;
    int timeBonus;
    int enemyQuota;
    int enemyLimit;
    int enemyCount;
    int spawnedCount;
    int action;
    int animId;
    int health;
    int score;
    int hitCount;
    int damageTaken;
    int miscValue;
    int facing;
    int playerX;
    int playerY;
    int bgColor;
    int doorFlag;
    int[] chapterState;
    int eventTimer;
    int bossCode;
    int scrollIndex;
    int sceneFlag;
    int wallState;
    int lockView;
    int blocked;
    int cameraX;
    int[] objType;
    int[] objKind;
    int[] objState;
    int[] objFrame;
    int[] objDir;
    int[] objX;
    int[] objY;
    int[] objTimer;
    int[] objBackWidth;
    int[] objFrontWidth;
    int[] objBaseImage;
    int[] objImage;
    final int[] levelTable;
    int[] ranks;
    public final int settingValue;
    final int[] rankScores;
    /**
     * roomRanks[chapter][room] is 0 for an unseen room, 1 for one revealed by markAdjacent, and 2
     * or more (best average rank + 2) once refresh has run in it.
     */
    int[][] roomRanks;
    public final int canvasMode;
    int pauseState;
    int dialogState;
    int screenWidth;
    int auxFlag;
    int hitRight;
    int hitLeft;
    int targetLeft;
    int targetRight;

    void tick() {
        int index = 0;
        if (eventTimer > 0) {
            eventTimer--;
        }
        // The check runs after the decrement, so a timer set to 105 fires on the fifth tick. A
        // timer set to 100 or less counts down to 0 without firing.
        if (eventTimer == 100) {
            eventTimer = 0;
            if (health < 125 && bossCode != 8357571) {
                spawnEffect(83, 0, 0, 0, 0);
            } else {
                animId = 36;
            }
        }
        if (sceneFrame < 0) {
            // The time bonus drains only while the game is neither paused nor in a dialog.
            if (pauseState == 0 && dialogState == 0 && timeBonus > 0) {
                timeBonus--;
            }
            // Room types 5, 11, 15, 18 and 23 release no enemies. Refresh also adds no score in
            // these room types.
            switch (StageData.roomTypes[chapterId][roomId]) {
                case 5:
                case 11:
                case 15:
                case 18:
                case 23:
                    break;
                default:
                    if (enemyLimit > 0) {
                        tries = 0;
                        // bring waiting enemies into play, at most 20 tries per frame
                        while (enemyCount > spawnedCount && ++tries <= 20 && enemyLimit > spawnedCount) {
                            for (int slot = 0; slot < 20; slot++) {
                                // Slots with objType 22 hold enemies waiting to enter. The kinds
                                // listed just below are never released here.
                                if (objType[slot] == 22) {
                                    switch (objKind[slot]) {
                                        case 2:
                                        case 4:
                                        case 14:
                                        case 18:
                                        case 22:
                                        case 30:
                                        case 33:
                                        case 34:
                                        case 35:
                                        case 36:
                                        case 37:
                                        case 39:
                                            break;
                                        default:
                                            // During action 30 nothing is released, yet each pass
                                            // still spends one of the 20 tries.
                                            if (action != 30) {
                                                // When enemyQuota equals enemyLimit, the enemy
                                                // always enters 25 past the right screen edge.
                                                // Otherwise random(0, 2) picks that edge or 40
                                                // before cameraX, and the left entry also sets
                                                // objDir 0.
                                                if (enemyQuota == enemyLimit) {
                                                    objX[slot] = cameraX + screenWidth + 25;
                                                } else if (random(0, 2) == 0) {
                                                    objX[slot] = cameraX + screenWidth + 25;
                                                } else {
                                                    objDir[slot] = 0;
                                                    objX[slot] = cameraX - 40;
                                                }
                                                objType[slot] = 0;
                                                spawnedCount++;
                                                // Setting slot to 20 ends the scan, so each pass of
                                                // the while releases at most one enemy. The while
                                                // condition is then checked again before the next.
                                                slot = 20;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        } else {
            switch (sceneId) {
                case 10000:
                case 15000:
                    switch (++sceneFrame) {
                        case 1:
                            // Frame 1 jumps straight to 30, so the timed frames of this script
                            // start at 31.
                            sceneFrame = 30;
                            refresh();
                            break;
                        case 43:
                            playerX = 70;
                            playerY = spawnLane;
                            commandCode = -1;
                            handleCommand(commandCode);
                            break;
                        // Frame 48 falls through into the walk, so frames 44 to 48 each move the
                        // player 5 left: from 70, set at frame 43, down to 45. Input is cleared on
                        // each of those frames, so held keys do nothing during the walk.
                        case 48:
                            if ((stateFlags & 2) == 0) {
                                pendingEvent = 55;
                            }
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                            playerX -= 5;
                            keyPressed = 0;
                            keyRepeat = 0;
                            break;
                        case 51:
                            action = 32;
                            break;
                        default:
                            break;
                    }
                    if (sceneId == 10000) {
                        switch (sceneFrame) {
                            case 57:
                                fadeState = -1;
                                break;
                            case 61:
                                nextMode = 2;
                                nextModeArg = 1;
                                // Leaving room 0 outside map mode 50 also sets doorFlag.
                                if (roomId == 0 && mapMode != 50) {
                                    doorFlag = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // The player is held at x 80 at most, and the animation stops there.
                        if (playerX > 80) {
                            playerX = 80;
                            animId = 0;
                        }
                        switch (sceneFrame) {
                            case 65:
                                spawnEffect(70, playerX, playerY, 0, 0);
                                break;
                            case 70:
                                spawnEffect(24, playerX, playerY, 0, 0);
                                break;
                            case 72:
                                bgColor = palette[22];
                                break;
                            case 78:
                                fadeState = -1;
                                break;
                            case 82:
                                nextMode = 2;
                                nextModeArg = 1;
                                if (roomId == 0 && mapMode != 50) {
                                    doorFlag = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 50000:
                    switch (++sceneFrame) {
                        case 1:
                            sceneFrame = 20;
                            playerY = laneMid;
                            break;
                        case 39:
                            commandCode = -2;
                            handleCommand(commandCode);
                            break;
                        // Frame 42 is skipped, so the player moves five times, 25 right and 15
                        // down in all.
                        case 40:
                        case 41:
                        case 43:
                        case 44:
                        case 45:
                            playerX += 5;
                            playerY += 3;
                            break;
                        case 46:
                            playerY += 100;
                            break;
                        case 57:
                            fadeState = -1;
                            break;
                        case 61:
                            nextMode = 2;
                            nextModeArg = 1;
                            // From room 0 outside map mode 50, the next mode is 4 instead of 2. In
                            // map mode 50, roomId goes back to lastRoom, the room of the last
                            // refresh.
                            if (roomId == 0 && mapMode != 50) {
                                nextMode = 4;
                            }
                            if (mapMode == 50) {
                                roomId = lastRoom;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 55000:
                    switch (++sceneFrame) {
                        case 5:
                            spawnEffect(24, 110, laneMid, 0, 0);
                            break;
                        case 7:
                            bgColor = palette[22];
                            break;
                        case 15:
                            fadeState = -1;
                            break;
                        case 21:
                            nextMode = 2;
                            nextModeArg = 1;
                            if (roomId == 0 && mapMode != 50) {
                                nextMode = 4;
                            }
                            if (mapMode == 50) {
                                roomId = lastRoom;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 80000:
                    switch (++sceneFrame) {
                        case 27:
                            fadeState = -1;
                            break;
                        case 31:
                            nextMode = 4;
                            break;
                        default:
                            break;
                    }
                    return;
                case 170000:
                    switch (++sceneFrame) {
                        case 1:
                            refresh();
                            sceneLock = 1;
                            break;
                        case 57:
                            fadeState = -1;
                            break;
                        case 61:
                            fadeState = 4;
                            sceneLock = 0;
                            sceneFlag = 1;
                            bossCode = 0;
                            facing = 0;
                            playerX = 60;
                            playerY = laneMid;
                            animId = 0;
                            objBackWidth[0] = 10;
                            objFrontWidth[0] = 10;
                            switch (chapterId) {
                                case 2:
                                    objImage[0] = FrameData.frames[173];
                                    objDir[0] = 1;
                                    objX[0] = screenWidth - 56;
                                    objY[0] = laneMid;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 65:
                            spawnEffect(44,
                                    chapterId == 3 && roomId == 17 ? 67
                                    : chapterId == 0 ? 7 : chapterId == 1 ? 23 : chapterId == 2 ? 39 : chapterId == 3 ? 74 : 88, 0, 0,
                                    chapterId == 3 && roomId == 17 ? 68
                                    : chapterId == 0 ? 14 : chapterId == 1 ? 30 : chapterId == 2 ? 48 : chapterId == 3 ? 79 : 100);
                            break;
                        case 66:
                            // Frame 66 steps back every tick, so the script holds there. Counting
                            // never reaches the 10000-range frames below; they run only once
                            // sceneFrame is set into that range.
                            sceneFrame--;
                            break;
                        default:
                            break;
                    }
                    // Chapter 3 has no ending here. Chapter 4 skips the fade at 10007 and mode 5
                    // at 10011, and takes only the later ending at 10045 and 10053.
                    if (chapterId != 3) {
                        switch (sceneFrame) {
                            case 10007:
                                if (chapterId != 4) {
                                    fadeState = -1;
                                }
                                break;
                            case 10011:
                                if (chapterId != 4) {
                                    nextMode = 5;
                                }
                                break;
                            case 10045:
                                fadeState = -1;
                                break;
                            case 10053:
                                nextMode = 1;
                                nextModeArg = 6;
                                roomId = 31;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 610000:
                    switch (++sceneFrame) {
                        case 1:
                            // Frame 1 is retried, with sceneFrame stepped back to 0, until the
                            // player has walked past x 110. Then the room is refreshed and the
                            // player pinned at 110.
                            if (playerX > 110) {
                                refresh();
                                playerX = 110;
                                animId = 0;
                                break;
                            }
                            sceneFrame--;
                            break;
                        case 7:
                            spawnEffect(24, 110, laneMid, 0, 0);
                            break;
                        case 9:
                            bgColor = palette[22];
                            break;
                        case 17:
                            fadeState = -1;
                            break;
                        case 21:
                            nextMode = 2;
                            nextModeArg = 1;
                            // paired rooms swap with each other
                            switch (roomId) {
                                case 8:
                                    roomId = 9;
                                    refresh();
                                    break;
                                case 9:
                                    roomId = 8;
                                    refresh();
                                    break;
                                case 16:
                                    roomId = 17;
                                    refresh();
                                    break;
                                case 17:
                                    roomId = 16;
                                    refresh();
                                    break;
                                case 24:
                                    roomId = 25;
                                    refresh();
                                    break;
                                case 25:
                                    roomId = 24;
                                    refresh();
                                    break;
                                // Room 29 leads on to room 30 without a refresh. Instead lastRoom
                                // is set by hand and room 30 is marked revealed.
                                case 29:
                                    roomId = 30;
                                    lastRoom = 30;
                                    roomRanks[chapterId][30] = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 630000:
                    switch (++sceneFrame) {
                        case 1:
                            refresh();
                            break;
                        case 10:
                            spawnEffect(40, playerX + 8, playerY - 20, facing, 0);
                            break;
                        case 20:
                            // Exits change before markAdjacent, so rooms behind the new exits are
                            // revealed at once. Value 5 is the left (1) and right (4) exit bits
                            // together.
                            chapterState[chapterId] = 2;
                            switch (chapterId) {
                                case 2:
                                    roomExits[41] = 5;
                                    break;
                                default:
                                    break;
                            }
                            markAdjacent();
                            break;
                        case 25:
                            action = 32;
                            break;
                        case 40:
                            // Frame 40 jumps to 95, so the fade follows on the next frame and the
                            // mode change four frames after that.
                            sceneFrame = 95;
                            break;
                        case 96:
                            fadeState = -1;
                            break;
                        case 100:
                            nextMode = 2;
                            nextModeArg = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 720000:
                    // This script does not pre-increment. Frame 0 becomes 1 with a refresh, and
                    // the counter advances by itself only from 50 on, so frames 1 to 49 hold until
                    // sceneFrame is set to 50 or more.
                    switch (sceneFrame) {
                        case 0:
                            sceneFrame = 1;
                            refresh();
                            break;
                        case 56:
                        // Both timings fade 4 frames before the mode change.
                        case 10006:
                            fadeState = -1;
                            break;
                        case 60:
                        case 10010:
                            nextMode = 2;
                            nextModeArg = 1;
                            break;
                        default:
                            break;
                    }
                    if (sceneFrame >= 50) {
                        sceneFrame++;
                    }
                    return;
                case 890000:
                    // Frames 16, 53 and 60 step back, so the script holds on each of them.
                    switch (++sceneFrame) {
                        case 1:
                            refresh();
                            break;
                        case 15:
                            spawnEffect(44, 112, 0, 0, 112);
                            break;
                        case 16:
                        case 53:
                        case 60:
                            sceneFrame--;
                            break;
                        case 18:
                            // bossData[5] is used as an object slot. Frame 55 replaces it with the
                            // slot of the newly spawned sprite.
                            objState[bossData[5]] = 6;
                            objFrame[bossData[5]] = 2;
                            bossData[0] = -95;
                            bossData[1] = laneMid - 10;
                            break;
                        case 28:
                            lockView = 0;
                            wallState = 0;
                            action = 32;
                            break;
                        case 34:
                            blocked = 0;
                            break;
                        // Frame 48 falls through into 49 to 51, so four frames scroll 15 each, 60
                        // in all, never past -screenWidth.
                        case 48:
                            objType[bossData[5]] = -1;
                            action = 0;
                            bgColor = palette[bossCode == 8357571 ? 24 : 0];
                        case 49:
                        case 50:
                        case 51:
                            lockView = 1;
                            scrollOffset -= 15;
                            if (scrollOffset < -screenWidth) {
                                scrollOffset = -screenWidth;
                            }
                            break;
                        case 52:
                            spawnEffect(44, 113, 0, 0, 113);
                            break;
                        case 55:
                            bossData[5] = spawnSprite(40, screenWidth * 2 + 15, laneMid);
                            // The new sprite is made active and falls through to the state reset
                            // of frame 58.
                            objType[bossData[5]] = 0;
                        case 58:
                            objState[bossData[5]] = 1;
                            objFrame[bossData[5]] = 0;
                            break;
                        case 59:
                            spawnEffect(44, 114, 0, 0, 115);
                            break;
                        case 62:
                        case 67:
                            objState[bossData[5]] = 6;
                            objFrame[bossData[5]] = 0;
                            lockView = 0;
                            commandCode = -3;
                            handleCommand(commandCode);
                            break;
                        // Frame 72 turns the player and steps 10 right, then runs the same command
                        // as frames 63 and 71.
                        case 72:
                            facing = 1;
                            playerX += 10;
                        case 63:
                        case 71:
                            lockView = 0;
                            commandCode = -3;
                            handleCommand(commandCode);
                            break;
                        case 64:
                            objState[bossData[5]] = 1;
                            objFrame[bossData[5]] = 0;
                            break;
                        case 69:
                            objState[bossData[5]] = 7;
                            objFrame[bossData[5]] = 0;
                            break;
                        case 83:
                            blocked = 1;
                            commandCode = -4;
                            handleCommand(commandCode);
                            objState[bossData[5]] = 0;
                            objImage[bossData[5]] = objBaseImage[bossData[5]];
                            break;
                        case 84:
                            facing = 0;
                            playerX -= 9;
                            break;
                        case 98:
                            fadeState = -1;
                            break;
                        case 105:
                            nextMode = 1;
                            nextModeArg = 6;
                            roomId = 32;
                            break;
                        default:
                            break;
                    }
                    // Enemies update only during frames 18 to 32 and 55 to 91 of this script.
                    if (sceneFrame >= 18 && sceneFrame <= 32 || sceneFrame >= 55 && sceneFrame <= 91) {
                        updateEnemies();
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    break;
                case 980000:
                    switch (++sceneFrame) {
                        case 1:
                            progressFlags[5] = 1;
                            refresh();
                            if (action == 34) {
                                spawnEffect(44, 116, 0, 0, 116);
                                break;
                            }
                            spawnEffect(44, 123, 0, 0, 123);
                            break;
                        case 2:
                            sceneFrame--;
                            break;
                        // Frames 3 to 5 act on slot 0 only when its type is not 23. At frame 5
                        // that object is removed.
                        case 3:
                            spawnEffect(82, 0, 0, 0, 0);
                            if (objType[0] != 23) {
                                objState[0] = 2;
                                objFrame[0] = 0;
                                updateEnemies();
                            }
                            break;
                        case 4:
                            if (objType[0] != 23) {
                                objFrame[0] = 0;
                                updateEnemies();
                            }
                            break;
                        case 5:
                            if (objType[0] != 23) {
                                objType[0] = -1;
                            }
                            break;
                        case 9:
                            if (action == 34) {
                                action = 0;
                                bgColor = palette[bossCode == 8357571 ? 24 : 0];
                            }
                            if (facing == 1) {
                                facing = 0;
                                playerX -= 9;
                            }
                            break;
                        case 20:
                        case 64:
                            action = 32;
                            wallState = 0;
                            lockView = 0;
                            break;
                        // The script holds at frame 34 until the player reaches screenWidth + 45.
                        case 34:
                            if (playerX < screenWidth + 45) {
                                sceneFrame--;
                            }
                            break;
                        case 35:
                            action = 0;
                            bgColor = palette[bossCode == 8357571 ? 24 : 0];
                            lockView = 1;
                            break;
                        case 40:
                        case 50:
                            facing = 1;
                            playerX += 9;
                            break;
                        case 44:
                        case 54:
                            facing = 0;
                            playerX -= 9;
                            break;
                        case 78:
                            fadeState = -1;
                            break;
                        case 88:
                            nextMode = 5;
                            break;
                        default:
                            break;
                    }
                    if (sceneFrame >= 20 && playerX >= exitX) {
                        blocked = 0;
                    }
                    // From frame 22 the view scrolls 10 per frame, never past -screenWidth.
                    if (sceneFrame >= 22) {
                        scrollOffset -= 10;
                        if (scrollOffset < -screenWidth) {
                            scrollOffset = -screenWidth;
                        }
                    }
                    break;
                case 1210000:
                    if (++sceneFrame == 1) {
                        refresh();
                    }
                    if (sceneFrame == 20) {
                        fadeState = -1;
                    }
                    if (sceneFrame == 26) {
                        nextMode = 2;
                        nextModeArg = 1;
                    }
                    break;
                case 2110000:
                    // Frame 6 is turned back to 5, so the script holds there.
                    if (++sceneFrame == 6) {
                        sceneFrame = 5;
                    }
                    if (sceneFrame == 16) {
                        fadeState = -1;
                    }
                    if (sceneFrame == 20) {
                        // In chapter 2 the room selects one bit for pieceFlag. In other chapters
                        // pieceFlag keeps its current value. OR-ing it in keeps pieces already
                        // collected.
                        if (chapterId == 2) {
                            switch (roomId) {
                                case 3:
                                    pieceFlag = 1;
                                    break;
                                case 9:
                                    pieceFlag = 4;
                                    break;
                                case 13:
                                    pieceFlag = 2;
                                    break;
                                case 24:
                                    pieceFlag = 8;
                                    break;
                                case 35:
                                    pieceFlag = 16;
                                    break;
                                case 42:
                                    pieceFlag = 32;
                                    break;
                                default:
                                    break;
                            }
                        }
                        pieces[chapterId] |= pieceFlag;
                        nextMode = 1;
                        nextModeArg = 6;
                        break;
                    }
                    return;
                default:
                    switch (++sceneFrame) {
                        // With introFlag set, frame 1 refreshes without locking the scene.
                        case 1:
                            refresh();
                            if (introFlag == 1) {
                                break;
                            }
                            sceneLock = 1;
                            break;
                        case 20:
                            // With introFlag set, the script queues event 63, clears the flag and
                            // restarts from 0. The next pass refreshes again and this time sets
                            // sceneLock. Without introFlag, frame 20 falls through to frame 25.
                            if (introFlag == 1) {
                                pendingEvent = 63;
                                introFlag = 0;
                                sceneFrame = 0;
                                break;
                            }
                        case 25:
                            // These room types lift sceneLock at frames 20 and 25. They are the
                            // same types that release no enemies in normal play.
                            switch (StageData.roomTypes[chapterId][roomId]) {
                                case 5:
                                case 11:
                                case 15:
                                case 18:
                                case 23:
                                    sceneLock = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 57:
                            fadeState = -1;
                            break;
                        case 61:
                            nextMode = 2;
                            nextModeArg = 1;
                            break;
                        default:
                            break;
                    }
                    return;
            }
        }
    }

    void refresh() {
        if (chapterId == 2 && roomId == 46) {
            progressFlags[2] |= 1;
        }
        if (progressFlags[0] != 0 && progressFlags[1] != 0 && progressFlags[2] != 0) {}
        // Each part is capped at 4. For example, hitCount 12 gives 2; timeBonus 450 gives 749 /
        // 300 = 2; damageTaken 3 gives 5 / 2 = 2.
        ranks[0] = min(4, hitCount / 5);
        // This rounds up: timeBonus 1 to 300 gives 1, 301 gives 2, and 901 or more reaches the cap
        // of 4.
        ranks[1] = min(4, (timeBonus + 299) / 300);
        // damageTaken 0 gives 4, 1 gives 3, 3 gives 2, and 8 or more gives 0. The max stops large
        // damage from going negative.
        ranks[2] = min(4, max(0, (8 - damageTaken) / 2));
        // The average is rounded down: ranks 4, 2 and 1 give 7 / 3 = 2. All four ranks lie in
        // 0..4, so rankScores needs at least five entries.
        ranks[3] = (ranks[0] + ranks[1] + ranks[2]) / 3;
        if (roomId != 0 && sceneId != 610000 && StageData.roomTypes[chapterId][roomId] != 5 && StageData.roomTypes[chapterId][roomId] != 7 && StageData.roomTypes[chapterId][roomId] != 11 && StageData.roomTypes[chapterId][roomId] != 15
                && StageData.roomTypes[chapterId][roomId] != 28 && StageData.roomTypes[chapterId][roomId] != 18 && StageData.roomTypes[chapterId][roomId] != 29 && StageData.roomTypes[chapterId][roomId] != 23) {
            score += rankScores[ranks[0]] + rankScores[ranks[1]] + rankScores[ranks[2]] + rankScores[ranks[3]];
        }
        deathBonus = 671289;
        // Scenes 50000 and 55000 restore roomId to this value in map mode 50.
        lastRoom = roomId;
        // Refresh only ever raises the stored rank, so a worse visit never lowers it.
        if (roomRanks[chapterId][roomId] < ranks[3] + 2) {
            roomRanks[chapterId][roomId] = ranks[3] + 2;
        }
        scrollIndex = 0;
        // The current room's rank is stored first, so markAdjacent, which only raises unseen
        // neighbours, cannot touch it.
        markAdjacent();
        if (StageData.roomTypes[chapterId][roomId] != 7 && StageData.roomTypes[chapterId][roomId] != 28 && StageData.roomTypes[chapterId][roomId] != 29) {}
        releaseImages();
        // The host is told only after ranks, score and the map are up to date and images are
        // released.
        host.update();
    }

    // Reveals the rooms next to the current one on the 11-wide map grid, following its exit bits.
    void markAdjacent() {
        // Every cell holding roomId is handled, so a room that fills several cells reveals the
        // neighbours of each one. Only ranks still at 0 are raised to 1, so ranked rooms keep
        // their value.
        for (int cell = 0; cell < 77; cell++) {
            if (roomId == StageData.roomGrid[chapterId][cell]) {
                // Exit bit 2 opens the cell above (cell - 11), 8 the cell below (cell + 11), 1 the
                // cell to the left and 4 the cell to the right. An opened exit must stay on the
                // grid: on the top or bottom row the index would leave 0..76, and at a row end a
                // left or right step lands on the next row.
                if ((roomExits[roomId] & 2) == 2 && roomRanks[chapterId][StageData.roomGrid[chapterId][cell - 11]] == 0) {
                    roomRanks[chapterId][StageData.roomGrid[chapterId][cell - 11]] = 1;
                }
                if ((roomExits[roomId] & 8) == 8 && roomRanks[chapterId][StageData.roomGrid[chapterId][cell + 11]] == 0) {
                    roomRanks[chapterId][StageData.roomGrid[chapterId][cell + 11]] = 1;
                }
                if ((roomExits[roomId] & 1) == 1 && roomRanks[chapterId][StageData.roomGrid[chapterId][cell - 1]] == 0) {
                    roomRanks[chapterId][StageData.roomGrid[chapterId][cell - 1]] = 1;
                }
                if ((roomExits[roomId] & 4) == 4 && roomRanks[chapterId][StageData.roomGrid[chapterId][cell + 1]] == 0) {
                    roomRanks[chapterId][StageData.roomGrid[chapterId][cell + 1]] = 1;
                }
            }
        }
    }

    // True when the player's reach, from the player's position, overlaps the object on the same lane.
    boolean checkTileRange(int reach, int index) {
        // Only an object on exactly the player's lane can be hit. The hit and target fields keep
        // their old values when the lanes differ.
        if (playerY == objY[index]) {
            // Facing 0 stretches the reach to the right of playerX; any other facing stretches it
            // to the left.
            if (facing == 0) {
                hitRight = playerX + reach;
                hitLeft = playerX;
            } else {
                hitRight = playerX;
                hitLeft = playerX - reach;
            }
            // objDir 1 puts the front width on the right, and any other direction puts it on the
            // left.
            if (objDir[index] == 1) {
                targetLeft = objX[index] - objBackWidth[index];
                targetRight = objX[index] + objFrontWidth[index];
            } else {
                targetLeft = objX[index] - objFrontWidth[index];
                targetRight = objX[index] + objBackWidth[index];
            }
            // The comparisons are strict, so edges that merely touch do not count. For example,
            // playerX 50, facing 0 and reach 20 give 50..70. An object at 75 with objDir 1, back
            // 10 and front 10 spans 65..85, so it is hit.
            if (hitRight > targetLeft && hitLeft < targetRight) {
                return true;
            }
        }
        return false;
    }

    // Same overlap test as checkTileRange, from a given position and lane.
    boolean heuristicDistanceAt(int reach, int index, int x, int lane) {
        // This still uses the current facing, not a direction of its own.
        if (lane == objY[index]) {
            if (facing == 0) {
                hitRight = x + reach;
                hitLeft = x;
            } else {
                hitRight = x;
                hitLeft = x - reach;
            }
            if (objDir[index] == 1) {
                targetLeft = objX[index] - objBackWidth[index];
                targetRight = objX[index] + objFrontWidth[index];
            } else {
                targetLeft = objX[index] - objFrontWidth[index];
                targetRight = objX[index] + objBackWidth[index];
            }
            if (hitRight > targetLeft && hitLeft < targetRight) {
                return true;
            }
        }
        return false;
    }

    void attackNearest() {
        int nearest = 99999999;
        int target = 0;
        for (int slot = 0; slot < 20; slot++) {
            switch (objType[slot]) {
                case -1:
                case 23:
                    break;
                default:
                    // When facing 0, reach runs from the player to 10 past screenWidth counted
                    // from scrollOffset + playerX. For example, screenWidth 176, scrollOffset -20
                    // and playerX 60 give 146. On a tie the lower slot wins, since only a strictly
                    // closer object replaces it.
                    if (checkTileRange(facing == 0 ? screenWidth - (scrollOffset + playerX) + 10 : scrollOffset + playerX + 10, slot) && nearest > abs(objX[slot] - playerX)) {
                        nearest = abs(objX[slot] - playerX);
                        target = slot;
                    }
                    break;
            }
        }
        // 99999999 stands for no object in range.
        if (nearest != 99999999) {
            hitResult = 2;
            if (action == 10) {
                attack(target);
            } else if (!updateObject(target)) {
                return;
            }
            // Only action 9 spawns this effect. It appears 15 to the right of the target when
            // objDir is 0, and 15 to the left otherwise.
            if ((action == 7 || action == 8 || action == 9 || action == 10 || action == 11 || action == 12) && action == 9) {
                spawnEffect(63, objX[target] + (objDir[target] == 0 ? 15 : -15), objY[target], 0, 0);
            }
        }
    }

    /**
     * Hits every object in reach, not only the nearest one.
     */
    void attackInRange(int reach) {
        int unused = 0;
        for (int slot = 0; slot < 20; slot++) {
            switch (objType[slot]) {
                case -1:
                case 23:
                    break;
                default:
                    if (checkTileRange(reach, slot)) {
                        if (action == 10) {
                            attack(slot);
                        } else if (!updateObject(slot)) {
                            break;
                        }
                        hitResult = 2;
                    }
                    break;
            }
        }
    }

    /**
     * Same as attackInRange, measured from x on lane instead of from the player.
     */
    void calc_winged2(int reach, int x, int lane) {
        int unused = 0;
        for (int slot = 0; slot < 20; slot++) {
            switch (objType[slot]) {
                case -1:
                case 23:
                    break;
                default:
                    if (heuristicDistanceAt(reach, slot, x, lane)) {
                        if (action == 10) {
                            attack(slot);
                        } else if (!updateObject(slot)) {
                            break;
                        }
                        hitResult = 2;
                    }
                    break;
            }
        }
    }
}
