import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

    // ===================== 变量 =====================
    int nextState2;

    int comboStage;
    int stage;
    int clock;

    int state2;
    int stepCounter;
    int energy;
    int lockTimer;
    int level;
    int dodgeFlag;
    int cooldown2;
    int accumulator;
    int facing2;
    int playerX;
    int playerY;
    int velocityY;
    int arrowFrame;
    int fadeTimer;

    int[] actionBuffer;

    int midLaneFlag;
    int bottomLaneFlag;
    int centerReady;
    public final int maxLevel2;
    public int[] bonuses = new int[4];
    public final int[] frameIds2;
    int laneLeft;
    int laneMid;
    int laneRight;
    int[] stepBuffer;
    int facing;
    int variant;

    // Applies the queued input (nextState2) to the current player state, then clears it.
    void updateState() {
        int i = 0;

        // Timers tick down before the input is read, so a lockTimer of 1 has already reached 0
        // when case 0 of the 1/2 branch checks it this tick.
        if (lockTimer > 0) --lockTimer;

        for (i = 0; i < 4; ++i) {
            if (bonuses[i] > 0) --bonuses[i];
        }

        // Input codes 1 and 2 pair with facing2 1 and 0: pressing 2 sets facing2 to 0, and
        // pressing 1 sets it to 1.
        switch (nextState2) {
            case 0:
                arrowFrame = frameIds2[variant == 0x7f86c3 ? 24 : 0];
                dodgeFlag = 0;
                facing = 0;
                velocityY = 0;

                if (variant != 0x7f86c3) {
                    if (state2 == 1 || state2 == 2) {
                        if (facing2 == 0) {
                            playerX += 3;
                        } else {
                            playerX -= 3;
                        }
                    }
                }

                state2 = nextState2;

                // The 20-entry clear assumes actionBuffer has at least 20 slots.
                for (i = 0; i < 20; ++i) {
                    actionBuffer[i] = 0;
                }

                break;

            case 1:
            case 2:
                if (state2 == 32) {
                    state2 = 8;
                    stepCounter = 0;
                    break;
                }

                switch (state2) {
                    case 0:
                        if (lockTimer > 0) break;

                        state2 = nextState2;
                        stepCounter = 0;

                        if (nextState2 == 2) {
                            if (facing2 == 1) {
                                facing2 = 0;
                                // The 9-unit shift applies only when facing2 actually flips, so
                                // repeated presses in one direction move the player once.
                                playerX -= 9;
                            }
                        } else if (facing2 == 0) {
                            facing2 = 1;
                            playerX += 9;
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Bit 0x2 is set only for a press toward the current facing while
                        // stepCounter is 1 to 3. Any other press in these states is ignored.
                        if ((facing2 == 0 && nextState2 != 2) || (facing2 == 1 && nextState2 != 1)
                            || stepCounter < 1 || stepCounter > 3) {
                            break;
                        }
                        dodgeFlag |= 0x2;
                        break;

                    // In states 20 and 22 a direction press only turns the player, then falls
                    // through to the same cooldown as 21 and 23.
                    case 20:
                    case 22:
                        if (nextState2 == 1) {
                            if (facing2 == 0) {
                                playerX += 9;
                            }
                            facing2 = 1;
                        } else {
                            if (facing2 == 1) {
                                playerX -= 9;
                            }
                            facing2 = 0;
                        }
                        // fall through
                    case 21:
                    case 23:
                        cooldown2 = 1;
                        if (variant != 0x7f86c3) {
                            arrowFrame = frameIds2[23];
                        }
                        break;

                    default:
                        break;
                }

                if (stage != 11) break;
                if (comboStage != 1) break;

                // comboStage goes from 1 to 2 only on stage 11, with the player on a lane row and
                // clock within 6 of playerY. For example, playerY 40 and clock 46 qualify, but
                // clock 47 does not.
                if (playerY == laneLeft || playerY == laneMid || playerY == laneRight) {
                    if (absInt(clock - playerY) < 7) {
                        comboStage = 2;
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 31:
                state2 = nextState2;
                stepCounter = 0;
                break;

            case 13:
                // This costs 125 energy and needs state 0 or 32 with lockTimer run out. Levels 0
                // to 3 map to states 14 to 17. Any other level still spends the energy and resets
                // stepCounter, but state2 stays as it was.
                if ((state2 == 0 || state2 == 32) && lockTimer <= 0 && energy >= 125) {
                    energy -= 125;
                    if (variant == 0x7f86c3) {
                        state2 = 14;
                    } else {
                        switch (level) {
                            case 0:
                                state2 = 14;
                                break;
                            case 1:
                                state2 = 15;
                                break;
                            case 2:
                                state2 = 16;
                                break;
                            case 3:
                                state2 = 17;
                                break;
                            default:
                                break;
                        }
                    }
                    stepCounter = 0;
                }
                break;

            case 18:
            case 19:
            {
                if (variant == 0x7f86c3) {
                    if (state2 == 32) {
                        if (nextState2 == 18) {
                            nextState2 = -1;
                            break;
                        }
                        arrowFrame = frameIds2[variant == 0x7f86c3 ? 24 : 0];
                        velocityY = 0;
                        state2 = 0;
                        break;
                    }

                    if (state2 == 0) {
                        state2 = nextState2;
                        stepCounter = 0;
                        break;
                    }

                    // A second press of the same input within 2 steps enters state 32. In this
                    // branch, facing does not affect that check.
                    if (state2 == 18 && nextState2 == 18 && stepCounter <= 2) {
                        state2 = 32;
                        stepCounter = 0;
                    }

                    if (state2 == 19 && nextState2 == 19 && stepCounter <= 3) {
                        dodgeFlag |= 0x1;
                    }
                    break;
                }

                boolean doubleTap = false;

                // From state 32, a press matching the facing keeps 32 and drops the input. Any
                // other press returns to state 0 with velocity cleared.
                if (state2 == 32) {
                    if ((nextState2 == 18 && facing2 == 0)
                        || (nextState2 == 19 && facing2 == 1)) {
                        nextState2 = -1;
                        break;
                    }
                    arrowFrame = frameIds2[variant == 0x7f86c3 ? 24 : 0];
                    velocityY = 0;
                    state2 = 0;
                    break;
                }

                if (state2 == 0) {
                    state2 = nextState2;
                    stepCounter = 0;
                    break;
                }

                if (state2 == 18 && nextState2 == 18 && facing2 == 0) {
                    doubleTap = true;
                } else if (state2 == 19 && nextState2 == 19 && facing2 == 1) {
                    doubleTap = true;
                }

                // Outside variant 0x7f86c3, the repeated press must also match facing2, 18 with 0
                // and 19 with 1, before it counts within the 2-step window.
                if (doubleTap && stepCounter <= 2) {
                    state2 = 32;
                    stepCounter = 0;
                }

                // A repeat press against the current facing within 3 steps turns the player and
                // shifts playerX by 20.
                if ((state2 == 18 && nextState2 == 18 && facing2 == 1)
                    || (state2 == 19 && nextState2 == 19 && facing2 == 0)) {
                    if (stepCounter > 3) break;

                    if (state2 == 18) {
                        facing2 = 0;
                        arrowFrame = frameIds2[1];
                        if (state2 == 1) {
                            playerX -= 18;
                        } else {
                            playerX -= 20;
                        }
                    } else {
                        facing2 = 1;
                        arrowFrame = frameIds2[1];
                        if (state2 == 1) {
                            playerX += 18;
                        } else {
                            playerX += 20;
                        }
                    }
                    velocityY = 0;
                }
                break;
            }

            case 20:
            {
                boolean inDodgeZone = false;

                // Input 20 is ignored at or above laneLeft, and on laneMid or laneRight unless
                // that lane's flag is set.
                if (playerY <= laneLeft || (playerY == laneMid && midLaneFlag == 0) || (playerY == laneRight && bottomLaneFlag == 0)) {
                    break;
                }

                if (state2 == 0) {
                    state2 = nextState2;
                    stepCounter = 0;
                    break;
                }

                if (state2 == 18 && facing2 == 0) {
                    inDodgeZone = true;
                } else if (state2 == 19 && facing2 == 1) {
                    inDodgeZone = true;
                } else if (state2 == 32) {
                    inDodgeZone = true;
                }

                if (inDodgeZone) {
                    // A move that is still under 3 steps old, or already in state 32, turns into
                    // state 21.
                    if (stepCounter <= 2 || state2 == 32) {
                        state2 = 21;
                        stepCounter = 0;
                    }
                }
                break;
            }

            case 22:
            {
                boolean inDodgeZone2 = false;

                if (playerY >= laneRight || (playerY == laneLeft && bottomLaneFlag == 0) || (playerY == laneMid && centerReady == 0)) {
                    break;
                }

                // There is no break here, so state2 is already 22 by the checks below and none of
                // them match this tick.
                if (state2 == 0) {
                    state2 = nextState2;
                    stepCounter = 0;
                }

                if (state2 == 18) {
                    inDodgeZone2 = true;
                } else if (state2 == 19) {
                    inDodgeZone2 = true;
                } else if (state2 == 32) {
                    inDodgeZone2 = true;
                }

                if (inDodgeZone2) {
                    // The window for state 23 is tighter than for 21: stepCounter must be 1 or
                    // less.
                    if (stepCounter <= 1 || state2 == 32) {
                        state2 = 23;
                        stepCounter = 0;
                    }
                }
                break;
            }

            case 24:
            case 25:
                if (variant == 0x7f86c3) {
                    if (nextState2 == 25) {
                        if (facing2 == 1) {
                            facing2 = 0;
                            playerX -= 9;
                        }
                    } else {
                        if (facing2 == 0) {
                            facing2 = 1;
                            playerX += 9;
                        }
                    }
                } else {
                    if (state2 == 32) {
                        arrowFrame = frameIds2[0];
                        velocityY = 0;
                        state2 = 0;
                        break;
                    }

                    if (state2 == 0) {
                        state2 = nextState2;
                        stepCounter = 0;
                        if (nextState2 == 25) {
                            if (facing2 == 1) {
                                facing2 = 0;
                                playerX -= 9;
                            }
                        } else {
                            if (facing2 == 0) {
                                facing2 = 1;
                                playerX += 9;
                            }
                        }
                    }

                    if ((state2 == 24 || state2 == 25)) {
                        // This is plain assignment, not |=, so any 0x2 bit set earlier is
                        // overwritten.
                        dodgeFlag = 1;
                    }
                }
                break;

            case 34:
                state2 = nextState2;
                stepCounter = 0;
                break;

            case 36:
                // Input 36 is refused from the listed states. Otherwise it takes over and resets
                // fadeTimer.
                switch (state2) {
                    case -1:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 33:
                    case 34:
                    case 36:
                        nextState2 = -1;
                        // Both branches return here and clear the queue themselves, because the
                        // reset at the end is skipped.
                        return;
                    default:
                        state2 = nextState2;
                        stepCounter = 0;
                        fadeTimer = 0;
                        nextState2 = -1;
                        return;
                }

            default:
                break;
        }

        // The queue is cleared so each input is applied on one tick only.
        nextState2 = -1;
    }

}
