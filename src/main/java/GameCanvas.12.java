import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    Board menu;

    boolean canAct = false;

    int fireTimer = 0;

    int laneLeft;
    int laneMid;
    int laneRight;
    public int hitState;
    public final int frames[];
    public final int imageIds[];
    public int comboStage;
    public int stage;
    public int cursorImageId;
    public int cursorFlag;
    public int animFrame2;
    public int substep;
    public int cursorOffsetX;
    public int clock;
    public int cursorFlipX;
    public int cursorFlipY;
    public int directionDx[];
    public int directionDy[];
    int attackRange;
    int accumulator;
    int cameraY2;
    int frameDelay;
    int armed2;
    int state2;
    int animFrame;
    int facing2;
    int playerX;
    int playerY;
    int cameraLocked;
    int lockView;
    int blocked2;
    int baseLine;
    int menuShiftY;
    int kinds[];
    int animIndex2[];
    int counts[];
    int actionStep[];
    int enemyX[];
    int ys[];
    int enemyY[];
    int active[];
    int effectKind[];
    int animMode[];
    int effectParam[];
    int effectX[];
    int effectY[];
    int cooldowns[];
    int animFrames[];
    public final int maxLevel;
    String label2;
    int barWidth;

    /**
     * Drives the helper cursor once per frame. comboStage encodes its state: 0 is off, 1 is
     * searching for a target, 2 to 99 is either a target slot plus 2 (stages 9 and 10) or a frame
     * counter (stages 11 and 12), and 10000 is returning to the player.
     */
    void updateAi() {
        if (comboStage == 0 || state2 == 34) {
            return;
        }
        cursorImageId = frames[17 + stage];
        animFrame2 = 0;
        if (comboStage == 1) {
            // pick the closest eligible target
            if (stage == 9) {
                // The first eligible slot is taken, and later slots replace it only if they are
                // horizontally closer to the cursor. Twenty slots keep comboStage between 2 and
                // 21.
                for (int i = 0; i < 20; i++) {
                    if (kinds[i] == 23 && counts[i] >= 3 && enemyY[i] > 0) {
                        if (comboStage == 1) {
                            comboStage = 2 + i;
                            substep = 0;
                        } else if (abs(enemyX[i] - cursorOffsetX) < abs(
                                enemyX[comboStage - 2] - cursorOffsetX)) {
                            comboStage = 2 + i;
                            substep = 0;
                        }
                    }
                }
            } else if (stage == 10) {
                // Twenty-five slots keep comboStage between 2 and 26. Values of 1000 or more are
                // excluded because a grab sets effectParam to 1000.
                for (int i = 0; i < 25; i++) {
                    if (active[i] == 0 && effectParam[i] > 8 && effectParam[i] < 1000 &&
                            (effectKind[i] == 2 || effectKind[i] == 3 || effectKind[i] == 4)) {
                        if (comboStage == 1) {
                            comboStage = 2 + i;
                        } else if (abs(effectX[i] - cursorOffsetX) < abs(
                                effectX[comboStage - 2] - cursorOffsetX)) {
                            comboStage = 2 + i;
                        }
                    }
                }
            }
        }
        // The return ends when the cursor is within 8 pixels of its rest spot, 20 pixels to one
        // side of the player.
        if (comboStage == 10000 && abs(cursorOffsetX -
                (playerX + 20 * (cursorFlag == 0 ? -1 : 1))) < 8) {
            comboStage = 1;
        }
        if (comboStage > 1 && comboStage < 100) {
            if (stage == 9) {
                if (kinds[comboStage - 2] == 23 && enemyY[comboStage - 2] > 0) {
                    // Each axis moves by half the remaining gap, limited to 1 to 10 pixels. A gap
                    // of 30 moves 10, a gap of 6 moves 3, and a gap of 1 moves 1, so the cursor
                    // lands on the target without passing it.
                    byte targetDirX = (byte) ((enemyX[comboStage - 2] -
                            (cursorOffsetX + (cursorFlag == 0 ? 8 : -8))) > 0 ? 1 :
                            (enemyX[comboStage - 2] -
                                    (cursorOffsetX + (cursorFlag == 0 ? 8 : -8))) < 0 ?
                                    -1 : 0);
                    cursorOffsetX += targetDirX *
                            max(1, min(10, abs(enemyX[comboStage - 2] - (cursorOffsetX + (cursorFlag == 0 ? 8 : -8))) >> 1));
                    byte targetDirY = (byte) ((ys[comboStage - 2] - clock) > 0 ? 1 :
                            (ys[comboStage - 2] - clock) < 0 ? -1 : 0);
                    clock += targetDirY * max(1, min(10, abs(ys[comboStage - 2] - clock) >>
                            1));
                    // The attack only advances once the cursor row matches the target row. Substep
                    // 1 shows the wind-up frame and substep 2 strikes, so each hit takes three
                    // frames and costs the target one point of enemyY.
                    if (ys[comboStage - 2] == clock) {
                        if (substep == 0) {
                            if ((enemyX[comboStage - 2] -
                                    (cursorOffsetX + (cursorFlag == 0 ? 8 : -8))) < 8) {
                                substep = 1;
                            }
                        } else if (substep == 1) {
                            cursorImageId = frames[31];
                            substep = 2;
                        } else {
                            substep = 0;
                            cursorImageId = frames[31];
                            enemyY[comboStage - 2]--;
                            tryAttack(cursorOffsetX + (cursorFlag == 0 ? 11 : -11),
                                    clock, comboStage - 2);
                            spawnEffect(1, cursorOffsetX +
                                    (cursorFlag == 0 ? 8 : -8), clock, cursorFlag,
                                    -30);
                        }
                    }
                } else {
                    // Once the target changes kind or enemyY reaches 0, the cursor goes back to
                    // searching.
                    comboStage = 1;
                }
            } else if (stage == 10) {
                // An effect that has gone (-1) or has already been grabbed (1000 or more) releases
                // the cursor.
                if (active[comboStage - 2] == -1 || (active[comboStage - 2] == 0 &&
                        effectParam[comboStage - 2] >= 1000)) {
                    comboStage = 1;
                } else {
                    byte targetDirX = (byte) ((effectX[comboStage - 2] -
                            (cursorOffsetX + (cursorFlag == 0 ? 6 : -6))) > 0 ? 1 :
                            (effectX[comboStage - 2] -
                                    (cursorOffsetX + (cursorFlag == 0 ? 6 : -6))) < 0 ?
                                    -1 : 0);
                    cursorOffsetX += targetDirX *
                            max(1, min(10, abs(effectX[comboStage - 2] - (cursorOffsetX + (cursorFlag == 0 ? 6 : -6))) >> 1));
                    byte targetDirY = (byte) ((effectY[comboStage - 2] - clock) > 0 ? 1 :
                            (effectY[comboStage - 2] - clock) < 0 ? -1 : 0);
                    clock += targetDirY *
                            max(1, min(10, abs(effectY[comboStage - 2] - clock) >>
                                    1));
                    if (effectY[comboStage - 2] == clock &&
                            (effectX[comboStage - 2] - (cursorOffsetX + (cursorFlag == 0 ? 6 : -6))) <
                                    6) {
                        cursorImageId = frames[32];
                        // Setting 1000 also drops this effect from the search, and the check above
                        // releases the cursor on the next frame.
                        effectParam[comboStage - 2] = 1000;
                        animFrames[comboStage - 2] = 5;
                        animMode[comboStage - 2] = 0;
                    }
                }
            } else if (stage == 11) {
                // comboStage starts at 2, so the first increment gives 3. Frames 6 to 20 dash 20
                // pixels each, 300 pixels in all. Frame 21 moves the cursor back to the player and
                // 150 up, frames 22 to 40 wait, and after 40 it searches again.
                if (++comboStage == 3 || comboStage == 4) {
                    clock = playerY;
                    cursorFlipY -= 5;
                    cursorFlag = facing2;
                } else if (comboStage == 5) {
                    cursorFlipY -= 5;
                    cursorOffsetX += (cursorFlag == 0 ? 8 : -8);
                } else if (comboStage >= 6 && comboStage <= 20) {
                    cursorOffsetX += (cursorFlag == 0 ? 20 : -20);
                    cursorImageId = frames[33];
                    for (int i = 0; i < 20; i++) {
                        // During the dash, enemies on the cursor row within 12 pixels are hit,
                        // except kinds 22, 23 and 3 and empty slots.
                        if (kinds[i] != -1 && kinds[i] != 23 && kinds[i] != 22 &&
                                ys[i] == clock && kinds[i] != 3 && abs(
                                enemyX[i] - (cursorOffsetX + (cursorFlag == 0 ? 12 : -12))) < 12) {
                            animIndex2[i] = 3;
                            hitState = 2;
                        }
                    }
                } else if (comboStage == 21) {
                    cursorOffsetX = playerX;
                    clock -= 150;
                } else if (comboStage > 40) {
                    comboStage = 1;
                }
            } else if (stage == 12) {
                if (++comboStage == 3) {
                    cursorOffsetX += 20;
                    cursorFlipY -= 10;
                    cursorImageId = frames[34];
                    // This run is cancelled on its first frame when canAct is set and fireTimer is
                    // nonzero.
                    if (canAct && fireTimer != 0) {
                        comboStage = 1;
                    }
                } else if (comboStage >= 4 && comboStage <= 20) {
                    cursorOffsetX += (cursorFlag == 0 ? -20 : 20);
                    cursorFlipY -= 20;
                    animFrame2 = (comboStage + 1) % 4;
                } else if (comboStage > 40) {
                    // The cursor is parked one screen width to the side it finished on. State
                    // 10000 then eases it back through the return branch below.
                    cursorOffsetX = cursorOffsetX > playerX ? barWidth : -barWidth;
                    clock = playerY;
                    comboStage = 10000;
                }
            }
        } else {
            // ease the cursor back beside the player
            cursorFlag = facing2;
            int targetX = playerX + 20 * (cursorFlag == 0 ? -1 : 1);
            if (cursorOffsetX != targetX) {
                if (cursorOffsetX > targetX) {
                    cursorOffsetX -=
                            max(1, min(10, (cursorOffsetX - targetX) >> 1));
                    if (cursorOffsetX < targetX)
                        cursorOffsetX = targetX;
                } else if (cursorOffsetX < targetX) {
                    cursorOffsetX +=
                            max(1, min(10, (targetX - cursorOffsetX) >> 1));
                    if (cursorOffsetX > targetX)
                        cursorOffsetX = targetX;
                }
            }
            int targetY = playerY;
            if (clock != targetY) {
                if (clock > targetY) {
                    clock -= max(1, min(12, (clock - targetY) >> 1));
                    if (clock < targetY)
                        clock = targetY;
                } else if (clock < targetY) {
                    clock += max(1, min(12, (targetY - clock) >> 1));
                    if (clock > targetY)
                        clock = targetY;
                }
            }
        }
        // In the idle and return states substep cycles 0 to 7, so directionDx and directionDy need
        // at least 8 entries. In stage 9, substep stays between 0 and 2.
        if (comboStage == 1 || comboStage == 10000) {
            substep = (substep + 1) % 8;
            cursorFlipY = directionDy[substep];
        } else if (stage == 9) {
            cursorFlipY = -1;
            if (substep == 1) {
                cursorFlipY = -7;
            }
        }
        cursorFlipX = directionDx[substep];
    }

    /**
     * cameraY2 is the scroll offset, so cameraY2 + playerX is the player's x position on screen.
     * The level spans barWidth * armed2.
     */
    void updateCamera() {
        int levelWidth = barWidth * armed2;
        if (cameraLocked != 0) {
            // The right margin depends on facing: 26 pixels when facing is 0 and 8 otherwise.
            if (facing2 == 0) {
                if (playerX < 60) {
                    playerX = 60;
                }
                if (playerX > levelWidth - 26) {
                    playerX = levelWidth - 26;
                }
            } else {
                if (playerX < 60) {
                    playerX = 60;
                }
                if (playerX > levelWidth - 8) {
                    playerX = levelWidth - 8;
                }
            }
        }
        if (lockView == 0) {
            // This keeps the player's screen x inside a band. When facing is 0 the band runs from
            // a third to half of barWidth, otherwise from half to two thirds. Gaps over 10 are
            // halved each frame: with barWidth 240 the first band is 80 to 120, and a screen x of
            // 150 shifts the camera by 15.
            if (facing2 == 0) {
                if (cameraY2 + playerX < barWidth / 3) {
                    attackRange = barWidth / 3 - (cameraY2 + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 += attackRange;
                }
                if (cameraY2 + playerX > barWidth >> 1) {
                    attackRange = cameraY2 + playerX - (barWidth >> 1);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 -= attackRange;
                }
            } else {
                if (cameraY2 + playerX < barWidth >> 1) {
                    attackRange = (barWidth >> 1) - (cameraY2 + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 += attackRange;
                }
                if (cameraY2 + playerX > barWidth - barWidth / 3) {
                    attackRange = cameraY2 + playerX - (barWidth - barWidth / 3);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 -= attackRange;
                }
            }
        } else if (state2 == 30) {
            if (facing2 == 0) {
                if (cameraY2 + playerX > barWidth / 3) {
                    attackRange = cameraY2 + playerX - (barWidth / 3);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 -= attackRange;
                }
            } else {
                if (cameraY2 + playerX < barWidth / 3 * 2) {
                    attackRange = barWidth / 3 * 2 - (cameraY2 + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    cameraY2 += attackRange;
                }
            }
        }
        // Limits the scroll to between 0 and -(levelWidth - barWidth), so the view never shows
        // past either end of the level.
        if (blocked2 == 1) {
            if (cameraY2 > 0) {
                cameraY2 = 0;
            }
            if (cameraY2 < -levelWidth + barWidth) {
                cameraY2 = -levelWidth + barWidth;
            }
        }
        baseLine = -cameraY2;
        menuShiftY = frameDelay;
    }

    /**
     * Assumes laneLeft < laneMid < laneRight. Rows up to 17 past a lane drift back to it at 3
     * pixels per frame, and rows further out drift on to the next lane. With laneLeft 100 and
     * laneMid 140, row 117 moves up and row 118 moves down. Rows below laneLeft or above laneRight
     * are left as they are.
     */
    void moveYTowardLane(int index) {
        if (ys[index] == laneLeft || ys[index] == laneMid || ys[index] == laneRight) {
            return;
        }

        if (ys[index] > laneLeft && ys[index] <= laneLeft + 17) {
            actionStep[index] += 2;
            ys[index] -= 3;
            if (ys[index] < laneLeft) {
                ys[index] = laneLeft;
            }
        } else if (ys[index] > laneLeft + 17 && ys[index] < laneMid) {
            actionStep[index] += 2;
            ys[index] += 3;
            if (ys[index] > laneMid) {
                ys[index] = laneMid;
            }
        } else if (ys[index] > laneMid && ys[index] <= laneMid + 17) {
            actionStep[index] += 2;
            ys[index] -= 3;
            if (ys[index] < laneMid) {
                ys[index] = laneMid;
            }
        } else if (ys[index] > laneMid + 17 && ys[index] < laneRight) {
            actionStep[index] += 2;
            ys[index] += 3;
            if (ys[index] > laneRight) {
                ys[index] = laneRight;
            }
        }
    }

    void refreshSprites() {
        int total = 0;
        for (int i = 0; i < 20; i++) {
            menu.refreshSlot(i);
        }
    }
}
