import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    int laneLeft;
    int laneMid;
    int laneRight;
    int centerReady;
    int bottomLaneFlag;
    int midLaneFlag;
    public int hitState;
    public final int[] durationTable;
    public int bonusPoints;
    public int fireCooldown;
    public int dashCooldown;
    public int bombCooldown;
    public int[] stageParams;
    int playerRight;
    int playerLeft;
    int enemyLeft;
    int enemyRight;
    int jumpTimer;
    int playerState;
    int playerNextState;
    int playerFrame;
    int playerTimer;
    int timesHit;
    int invulnerableTimer;
    int playerDx;
    int specialMode;
    int extraCounter;
    int playerFacing;
    int playerX;
    int playerY;
    int hurtDuration;
    int[] enemyState;
    int[] enemyNextState;
    int[] enemyHealth;
    int[] enemyType;
    int[] enemyAction;
    int[] actionStep;
    int[] comboCounts;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] enemyJumpOffset;
    int[] enemyFrontReach;
    int[] enemyBackReach;
    int[] enemyBaseFrame;
    int[] enemyFrame;
    int[] enemyAction2;
    int[] effectIds;
    int[] auxData;
    public final int gameConstant;
    int pauseTimer;
    int animCounter;

    // Steps an enemy through its jump sequence, setting frame and vertical offset.
    void advanceEnemyJump(int enemy) {
        // The offset depends on the value before the increment: 1 to 4 give -8, -10, -10, -8, and
        // 5 to 7 give -7. Values 2, 3, 6 and 7 also show the second frame.
        switch (enemyAction2[enemy]) {
            case 1:
            case 4:
                enemyAction2[enemy]++;
                enemyFrame[enemy] = enemyBaseFrame[enemy];
                enemyJumpOffset[enemy] = -8;
                break;
            case 2:
            case 3:
                enemyAction2[enemy]++;
                enemyFrame[enemy] = enemyBaseFrame[enemy] + 1;
                enemyJumpOffset[enemy] = -10;
                break;
            // The missing break is needed. Any other value, including 0 and 8, is reset to 0 and
            // runs the case 5 body, so it is stored as 1 with offset -7 in the same call.
            default:
                enemyAction2[enemy] = 0;
            case 5:
                enemyAction2[enemy]++;
                enemyFrame[enemy] = enemyBaseFrame[enemy];
                enemyJumpOffset[enemy] = -7;
                break;
            case 6:
            case 7:
                enemyAction2[enemy]++;
                enemyFrame[enemy] = enemyBaseFrame[enemy] + 1;
                enemyJumpOffset[enemy] = -7;
                break;
        }
    }

    /**
     * Picks the next enemyAction and actionStep for one enemy. Action 3 changes lane toward a
     * smaller y and action 4 toward a larger y. Within a case, later assignments override earlier
     * ones, so the last condition that holds wins. A shared cooldown is reset to 0 when its move
     * is picked.
     */
    void decideEnemyAction(int enemy) {
        // A roll below the threshold keeps the current action. Each threat level lowers the
        // threshold by 50, and a combo count under 6 lowers it by 333. With threat 2 and combo 3
        // it is 900 - 100 - 333 = 467, so rolls of 467 and above pick a new action.
        if (randomInRange(0, 1000) < 900 - threatLevel(enemy) * 50 + (comboCounts[enemy] < 6 ? -333 : 0)) {
            return;
        }
        // This is the fallback when no later rule fires: action 1 for randomInRange(6, 17) steps.
        enemyAction[enemy] = 1;
        actionStep[enemy] = randomInRange(6, 17);
        switch (enemyType[enemy]) {
            case 34:
                enemyAction[enemy] = 0;
                actionStep[enemy]++;
                // A combo count of 1 to 6 keeps type 34 at action 0 for this decision.
                if (comboCounts[enemy] > 0 && comboCounts[enemy] < 7) {
                    return;
                }
                if (actionStep[enemy] + randomInRange(0, 100) > 75) {
                    enemyAction[enemy] = 7;
                    actionStep[enemy] = 0;
                }
                if (ys[enemy] == playerY && abs(enemyX[enemy] - playerX) <= 65) {
                    enemyAction[enemy] = 6;
                    actionStep[enemy] = 0;
                }
                // The cooldown checks form one else-if chain, so while fireCooldown is at least
                // 238 the dash and bomb checks are skipped. When stageParams[0] is 3 or more, the
                // cooldown is raised by 100 instead of reset, so it stays above 238 here.
                if (fireCooldown >= 238) {
                    if (stageParams[0] < 3) {
                        fireCooldown = 0;
                        enemyAction[enemy] = 8;
                        actionStep[enemy] = 0;
                    } else {
                        fireCooldown += 100;
                    }
                } else if (dashCooldown >= 168) {
                    dashCooldown = 0;
                    enemyAction[enemy] = 9;
                    actionStep[enemy] = 0;
                } else if (bombCooldown >= 261) {
                    bombCooldown = 0;
                    enemyAction[enemy] = 10;
                    actionStep[enemy] = 0;
                }
                return;
            case 35:
                // Facing 1 looks toward smaller x, as the hitboxes below show. The enemy flips
                // when enemyX < playerX + 20 while facing 1, or enemyX > playerX - 20 while facing
                // 0. It moves 10 units in its old facing direction as it turns.
                if (enemyFacing[enemy] == 1 && enemyX[enemy] - 10 < playerX + 10
                        || enemyFacing[enemy] == 0 && enemyX[enemy] + 10 > playerX - 10) {
                    if (enemyFacing[enemy] == 1) {
                        enemyX[enemy] -= 10;
                    } else {
                        enemyX[enemy] += 10;
                    }
                    enemyFacing[enemy] ^= 1;
                }
                actionStep[enemy] = 10;
                if (ys[enemy] == playerY && abs(enemyX[enemy] - playerX) <= 80) {
                    enemyAction[enemy] = 6;
                    actionStep[enemy] = 0;
                }
                // From bombCooldown 49 on, every same-lane decision picks action 7, but the
                // cooldown is only reset at 129, so action 7 repeats until then. The return skips
                // the fire and dash checks.
                if (ys[enemy] == playerY && (randomInRange(0, 1000) <= 100 || bombCooldown >= 49)) {
                    if (bombCooldown >= 129) {
                        bombCooldown = 0;
                    }
                    enemyAction[enemy] = 7;
                    actionStep[enemy] = 0;
                    return;
                }
                if (fireCooldown >= 224) {
                    fireCooldown = 0;
                    enemyAction[enemy] = 8;
                    actionStep[enemy] = 0;
                    return;
                }
                if (dashCooldown >= 286) {
                    dashCooldown = 0;
                    enemyAction[enemy] = 9;
                    actionStep[enemy] = 0;
                    return;
                }
                // Type 35 is the only special type that continues into the generic chances below.
                break;
            case 36:
            case 37:
                // A dead 36 or 37 is sent to state 23 and picks no new action.
                if (enemyHealth[enemy] <= 0) {
                    enemyNextState[enemy] = 23;
                    enemyFrame[enemy] = enemyBaseFrame[enemy];
                    return;
                }
                actionStep[enemy] = 0;
                enemyAction[enemy] = 6;
                // Type 36 lowers the dash and bomb cooldowns by 1 on each decision before they are
                // compared. Priority is bomb, then dash, then fire.
                if (enemyType[enemy] == 36) {
                    dashCooldown--;
                    bombCooldown--;
                }
                if (bombCooldown >= 289) {
                    bombCooldown = 0;
                    enemyAction[enemy] = 10;
                } else if (dashCooldown >= 198) {
                    dashCooldown = 0;
                    enemyAction[enemy] = 9;
                } else if (fireCooldown >= 133) {
                    fireCooldown = 0;
                    enemyAction[enemy] = 8;
                }
                return;
            case 38:
                actionStep[enemy] = 0;
                // A roll of 0 from randomInRange(0, 6) picks action 6. Otherwise action 5 is
                // picked with a variant in enemyAction2: rolls 0-399 give 0, 400-799 give 1,
                // 800-899 give 2, and 900-999 give 3.
                if (randomInRange(0, 6) == 0) {
                    enemyAction[enemy] = 6;
                } else {
                    enemyAction[enemy] = 5;
                    enemyAction2[enemy] = randomInRange(0, 1000);
                    if (enemyAction2[enemy] < 400) {
                        enemyAction2[enemy] = 0;
                    } else if (enemyAction2[enemy] < 800) {
                        enemyAction2[enemy] = 1;
                    } else if (enemyAction2[enemy] < 900) {
                        enemyAction2[enemy] = 2;
                    } else if (enemyAction2[enemy] < 1000) {
                        enemyAction2[enemy] = 3;
                    }
                }
                return;
            case 39:
                // Type 39 takes its action straight from stageParams[6].
                enemyAction[enemy] = stageParams[6];
                return;
            case 40:
                actionStep[enemy] = 0;
                // Each x is shifted 5 toward its own facing before the comparison. The enemy then
                // turns toward the player, moving 18 units.
                if (enemyX[enemy] + (enemyFacing[enemy] == 0 ? 5 : -5) > playerX + (playerFacing == 0 ? 5 : -5)) {
                    if (enemyFacing[enemy] == 0) {
                        enemyX[enemy] += 18;
                        enemyFacing[enemy] = 1;
                    }
                } else if (enemyFacing[enemy] == 1) {
                    enemyX[enemy] -= 18;
                    enemyFacing[enemy] = 0;
                }
                // The checks below run in order, and each can override the one before. Beyond 80
                // units the action stays 1, or becomes 7 in the same lane on a roll of 0. Under 80
                // it is action 2 with an optional lane step in enemyAction2. Under 40 it changes
                // lane. At 50 or more and in another lane, it heads for the player's lane on a
                // roll of 0. In the same lane it picks 6 on a roll of 0. A fireCooldown above 180
                // wins over all of these.
                if (abs(enemyX[enemy] - playerX) >= 80
                        && (abs(enemyX[enemy] - playerX) >= 50 || randomInRange(0, 2) != 0)) {
                    if (abs(enemyX[enemy] - playerX) > 80) {
                        enemyAction[enemy] = 1;
                        if (randomInRange(0, 3) == 0 && ys[enemy] == playerY) {
                            enemyAction[enemy] = 7;
                        }
                    }
                } else {
                    enemyAction[enemy] = 2;
                    enemyAction2[enemy] = 0;
                    if (randomInRange(0, 2) == 0) {
                        if (ys[enemy] == laneLeft || ys[enemy] == laneMid && midLaneFlag != 0) {
                            enemyAction2[enemy] = 1;
                        }
                        if (ys[enemy] == laneRight || ys[enemy] == laneMid && centerReady != 0
                                && (randomInRange(0, 2) == 0 || midLaneFlag == 0)) {
                            enemyAction2[enemy] = 2;
                        }
                    }
                }
                if (abs(enemyX[enemy] - playerX) < 40) {
                    if (ys[enemy] == laneLeft || ys[enemy] == laneMid && midLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                    if (ys[enemy] == laneRight || ys[enemy] == laneMid && centerReady != 0
                            && (randomInRange(0, 2) == 0 || midLaneFlag == 0)) {
                        enemyAction[enemy] = 3;
                    }
                }
                if (abs(enemyX[enemy] - playerX) >= 50 && ys[enemy] != playerY && randomInRange(0, 2) == 0) {
                    if (ys[enemy] > playerY) {
                        enemyAction[enemy] = 3;
                    } else {
                        enemyAction[enemy] = 4;
                    }
                    enemyAction2[enemy] = 0;
                    if (abs(enemyX[enemy] - playerX) >= 80) {
                        // The drift is +8 when facing 0 and -8 when facing 1, in the direction the
                        // enemy faces.
                        enemyAction2[enemy] = enemyFacing[enemy] == 0 ? 8 : -8;
                    }
                }
                if (ys[enemy] == playerY && randomInRange(0, 2) == 0) {
                    enemyAction[enemy] = 6;
                }
                if (fireCooldown > 180) {
                    fireCooldown = 0;
                    enemyAction[enemy] = 8;
                }
                return;
            default:
                break;
        }
        // Chance per mille of a special move or a lane change.
        int chance = 83;
        switch (enemyType[enemy]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 21:
            case 22:
                // Close-range types never start a special move within 50 units of the player.
                // Types 7 and 8 only start one within 60 units, at 250 per mille.
                if (abs(playerX - enemyX[enemy]) < 50) {
                    chance = 0;
                }
                break;
            case 7:
            case 8:
                chance = 0;
                if (abs(playerX - enemyX[enemy]) < 60) {
                    chance = 250;
                }
                break;
            case 18:
            case 29:
            case 30:
                chance = 0;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                // For example, a combo count of 4 gives 125 + 333 = 458 per mille.
                chance = 125;
                if (comboCounts[enemy] < 6) {
                    chance += 333;
                }
                break;
            case 35:
                chance = 333;
                break;
            default:
                break;
        }
        if (randomInRange(0, 1000) < chance) {
            switch (enemyType[enemy]) {
                case 25:
                case 26:
                case 27:
                case 28:
                    // Types 25 to 28 stop (state 20, action 0) and spawn object 22 with the
                    // opposite facing, passing the enemy index last.
                    enemyNextState[enemy] = 20;
                    enemyAction[enemy] = 0;
                    actionStep[enemy] = 0;
                    spawnObject(22, enemyX[enemy], ys[enemy], enemyFacing[enemy] ^ 1, enemy);
                    break;
                default:
                    // The enemy moves one lane toward the player only if the gate flag for that
                    // move is set. With the flag clear the action stays 1, but actionStep is still
                    // zeroed.
                    if (playerY > ys[enemy]) {
                        if (ys[enemy] == laneLeft && bottomLaneFlag != 0 || ys[enemy] == laneMid && midLaneFlag != 0) {
                            enemyAction[enemy] = 4;
                        }
                    } else if (playerY < ys[enemy]
                            && (ys[enemy] == laneMid && centerReady != 0 || ys[enemy] == laneRight && bottomLaneFlag != 0)) {
                        enemyAction[enemy] = 3;
                    }
                    actionStep[enemy] = 0;
                    break;
            }
            return;
        }
        // This chance applies only in the player's lane. Example: type 3 at combo 2 within 50
        // units gets 66 + 333 + 333 + 125 = 857 per mille. Types 18 and 25 to 30 never change lane
        // here.
        if (playerY == ys[enemy]) {
            int laneChance = 66;
            if (comboCounts[enemy] < 6) {
                laneChance += 333;
                switch (enemyType[enemy]) {
                    case 3:
                    case 4:
                    case 6:
                    case 8:
                    case 12:
                    case 15:
                    case 17:
                    case 20:
                    case 32:
                        if (comboCounts[enemy] < 6) {
                            laneChance += 333;
                        }
                        break;
                    default:
                        break;
                }
            }
            switch (enemyType[enemy]) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                case 12:
                case 16:
                case 17:
                case 21:
                case 22:
                    if (abs(playerX - enemyX[enemy]) < 50) {
                        laneChance += 125;
                    }
                    break;
                case 7:
                case 8:
                    if (abs(playerX - enemyX[enemy]) > 60) {
                        laneChance += 250;
                    }
                    break;
                case 18:
                case 29:
                case 30:
                    laneChance = 0;
                    break;
                case 25:
                case 26:
                case 27:
                case 28:
                    laneChance = 0;
                    break;
                case 35:
                    laneChance = 200;
                    break;
                default:
                    break;
            }
            if (randomInRange(0, 1000) < laneChance) {
                // At laneLeft only action 4 is possible, and at laneRight only action 3, both
                // gated by bottomLaneFlag. In any other lane a roll of 0 or not picks the
                // direction.
                if (ys[enemy] == laneLeft) {
                    if (ys[enemy] == laneLeft && bottomLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                } else if (ys[enemy] == laneRight) {
                    if (ys[enemy] == laneRight && bottomLaneFlag != 0) {
                        enemyAction[enemy] = 3;
                    }
                } else if (randomInRange(0, 2) == 0) {
                    if (ys[enemy] == laneLeft && bottomLaneFlag != 0 || ys[enemy] == laneMid && midLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                } else if (ys[enemy] == laneMid && centerReady != 0 || ys[enemy] == laneRight && bottomLaneFlag != 0) {
                    enemyAction[enemy] = 3;
                }
                actionStep[enemy] = 0;
                return;
            }
        }
        // This is the last chance: action 2 with a fresh 6-17 steps, or a fixed 10 for types 33
        // and 35. Close-range types take it at 875 per mille within 90 units and 125 beyond. If
        // this roll fails too, the action 1 from the start stands.
        int backChance = 83;
        switch (enemyType[enemy]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 21:
            case 22:
                if (abs(playerX - enemyX[enemy]) > 90) {
                    backChance = 125;
                    break;
                }
                backChance = 875;
                break;
            case 18:
            case 29:
            case 30:
                backChance = 0;
                break;
            case 33:
                backChance = 33;
                if (abs(playerX - enemyX[enemy]) < 60) {
                    backChance = 100;
                }
                break;
            case 35:
                backChance = 367;
                break;
            default:
                break;
        }
        if (randomInRange(0, 1000) < backChance) {
            enemyAction[enemy] = 2;
            actionStep[enemy] = randomInRange(6, 17);
            switch (enemyType[enemy]) {
                case 33:
                case 35:
                    actionStep[enemy] = 10;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Runs the current player attack, or checks whether an enemy touches the player.
    void updatePlayerAttackA() {
        // States listed first do nothing here. Attack states act only on specific frames. All
        // other states run the contact check.
        switch (playerState) {
            case -1:
            case 15:
            case 16:
            case 17:
            case 26:
            case 27:
            case 28:
            case 34:
            case 36:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                if (playerFrame == 2) {
                    fireShot();
                }
                break;
            case 7:
            case 9:
            case 12:
                if (playerFrame == 2) {
                    // Firing, flipping facing, firing again and flipping back shoots both ways in
                    // one frame and leaves the facing unchanged.
                    fireShot();
                    playerFacing ^= 1;
                    fireShot();
                    playerFacing ^= 1;
                }
                break;
            case 10:
                if (playerFrame == 2) {
                    // Bursts go 20 ahead, 35 above and below in y, and 30 behind with the facing
                    // flipped for that one. There is no break, so frame 2 of case 10 also runs the
                    // attackEnemies(50) of case 8.
                    spawnBurst(30, playerX + 20, playerY);
                    spawnBurst(30, playerX, playerY - 35);
                    spawnBurst(30, playerX, playerY + 35);
                    playerFacing ^= 1;
                    spawnBurst(30, playerX - 30, playerY);
                    playerFacing ^= 1;
                }
            case 8:
                if (playerFrame == 2) {
                    attackEnemies(50);
                }
                break;
            case 11:
                if (playerFrame == 2) {
                    fireShot();
                }
                break;
            case 14:
                // The player hits both directions on each odd frame from 3 to 11, which makes ten
                // attackEnemies(100) calls over the move.
                if (playerFrame != 3 && playerFrame != 5 && playerFrame != 7 && playerFrame != 9 && playerFrame != 11) {
                    break;
                }
                attackEnemies(100);
                playerFacing ^= 1;
                attackEnemies(100);
                playerFacing ^= 1;
                break;
            case 31:
                // Damage rises by frame: 50, 60 and 70 on frames 2, 3 and 4.
                if (playerFrame == 2) {
                    attackEnemies(50);
                }
                if (playerFrame == 3) {
                    attackEnemies(60);
                }
                if (playerFrame == 4) {
                    attackEnemies(70);
                }
                break;
            default:
                // specialMode 1 skips the contact check and attacks only on frame 5.
                if (specialMode == 1) {
                    if (playerFrame == 5) {
                        attackEnemies(20);
                    }
                    break;
                }
                // While invulnerableTimer is positive, it ticks down once per call and no contact
                // is checked.
                if (invulnerableTimer > 0) {
                    invulnerableTimer--;
                    break;
                }
                // The loop covers 20 enemy slots and does not stop at a hit. Several overlapping
                // enemies can each deal damage and raise timesHit in the same call.
                for (int i = 0; i < 20; i++) {
                    // First marks enemies in states that cannot hurt the player.
                    playerRight = 0;
                    switch (enemyState[i]) {
                        case -1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 23:
                            playerRight = 1;
                            break;
                        default:
                            break;
                    }
                    // Types 18, 29, 30 and 36 to 38 never deal contact damage. Contact also needs
                    // the same y, health above 0, and the player on one of the three lanes.
                    if (playerRight != 1 && enemyType[i] != 18 && enemyType[i] != 29 && enemyType[i] != 30
                            && enemyType[i] != 36 && enemyType[i] != 37 && enemyType[i] != 38 && playerY == ys[i]
                            && enemyHealth[i] > 0 && (playerY == laneLeft || playerY == laneMid || playerY == laneRight)) {
                        // The player box is 21 units wide, reaching 17 toward the facing and 4
                        // behind, so facing 0 covers x-4 to x+17.
                        if (playerFacing == 0) {
                            playerRight = playerX + 17;
                            playerLeft = playerX - 4;
                        } else {
                            playerRight = playerX + 4;
                            playerLeft = playerX - 17;
                        }
                        if (enemyFacing[i] == 1) {
                            enemyLeft = enemyX[i] - enemyFrontReach[i];
                            enemyRight = enemyX[i] + enemyBackReach[i];
                        } else {
                            enemyLeft = enemyX[i] - enemyBackReach[i];
                            enemyRight = enemyX[i] + enemyFrontReach[i];
                        }
                        // The overlap test is strict, so boxes that only touch do not count.
                        // Example: a player at 100 facing 0 spans 96 to 117. An enemy at 130
                        // facing 1 with front reach 15 starts at 115, so the two overlap.
                        if (playerRight > enemyLeft && playerLeft < enemyRight) {
                            hitState = 2;
                            // The player is turned toward the enemy and moves 9 units when it
                            // turns.
                            if (playerX - enemyX[i] < -playerFacing) {
                                if (playerFacing == 1) {
                                    playerFacing = 0;
                                    playerX -= 9;
                                }
                            } else if (playerFacing == 0) {
                                playerFacing = 1;
                                playerX += 9;
                            }
                            playerState = 26;
                            playerNextState = -1;
                            playerFrame = 0;
                            playerTimer = 0;
                            timesHit++;
                            // This path takes the hurt duration from durationTable[28], while
                            // updatePlayerAttackB uses entry 4.
                            hurtDuration = durationTable[28];
                            adjustHealth(-20);
                            // Type 28 adds 50 more damage during action 5 from step 4 on.
                            if (enemyType[i] == 28 && enemyAction[i] == 5 && actionStep[i] >= 4) {
                                adjustHealth(-50);
                            }
                            spawnObject(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
                            // The listed types react only when randomInRange(0, 4) returns 0, and
                            // types 34 and 39 never react. The continue moves on to the next
                            // enemy.
                            switch (enemyType[i]) {
                                case 5:
                                case 11:
                                case 19:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 33:
                                case 35:
                                    if (randomInRange(0, 4) != 0) {
                                        continue;
                                    }
                                    break;
                                case 34:
                                case 39:
                                    continue;
                                default:
                                    break;
                            }
                            // Only an enemy in state 0, not in action 5 or 11, and not type 40 in
                            // action 8 is sent to state 2.
                            if ((enemyType[i] != 40 || enemyAction[i] != 8) && enemyState[i] == 0
                                    && enemyAction[i] != 5 && enemyAction[i] != 11) {
                                enemyNextState[i] = 2;
                            }
                        }
                    }
                }
                break;
        }
    }

    // Runs the current player attack, or checks whether an enemy touches the player, then applies the x movement.
    void updatePlayerAttackB() {
        // Unlike updatePlayerAttackA, state 14 does nothing here and attack states hit with
        // attackEnemies instead of firing shots. Contact uses durationTable[4], with no extra type
        // 28 damage.
        switch (playerState) {
            case -1:
            case 14:
            case 15:
            case 16:
            case 17:
            case 26:
            case 27:
            case 28:
            case 34:
            case 36:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (playerFrame == 2) {
                    attackEnemies(40);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 12:
                if (playerFrame == 2) {
                    attackEnemies(50);
                }
                break;
            case 10:
                if (playerFrame == 2) {
                    attackEnemies(50);
                    spawnBurst(30, playerX, playerY - 35);
                    spawnBurst(30, playerX, playerY + 35);
                    playerFacing ^= 1;
                    spawnBurst(30, playerX - 30, playerY);
                    playerFacing ^= 1;
                }
                break;
            case 11:
                if (playerFrame == 2) {
                    attackEnemies(50);
                }
                break;
            case 31:
                if (playerFrame == 2) {
                    attackEnemies(50);
                }
                if (playerFrame == 3) {
                    attackEnemies(60);
                }
                if (playerFrame == 4) {
                    attackEnemies(70);
                }
                break;
            default:
                if (specialMode == 1) {
                    if (playerFrame == 5) {
                        attackEnemies(30);
                    }
                    break;
                }
                if (invulnerableTimer > 0) {
                    invulnerableTimer--;
                    break;
                }
                for (int i = 0; i < 20; i++) {
                    // playerRight serves first as a flag for a harmless enemy state (1), then as
                    // the right edge of the player box.
                    playerRight = 0;
                    switch (enemyState[i]) {
                        case -1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 23:
                            playerRight = 1;
                            break;
                        default:
                            break;
                    }
                    if (playerRight != 1 && enemyType[i] != 18 && enemyType[i] != 29 && enemyType[i] != 30
                            && enemyType[i] != 36 && enemyType[i] != 37 && enemyType[i] != 38 && playerY == ys[i]
                            && enemyHealth[i] > 0 && (playerY == laneLeft || playerY == laneMid || playerY == laneRight)) {
                        if (playerFacing == 0) {
                            playerRight = playerX + 17;
                            playerLeft = playerX - 4;
                        } else {
                            playerRight = playerX + 4;
                            playerLeft = playerX - 17;
                        }
                        if (enemyFacing[i] == 1) {
                            enemyLeft = enemyX[i] - enemyFrontReach[i];
                            enemyRight = enemyX[i] + enemyBackReach[i];
                        } else {
                            enemyLeft = enemyX[i] - enemyBackReach[i];
                            enemyRight = enemyX[i] + enemyFrontReach[i];
                        }
                        if (playerRight > enemyLeft && playerLeft < enemyRight) {
                            hitState = 2;
                            if (playerX - enemyX[i] < -playerFacing) {
                                if (playerFacing == 1) {
                                    playerFacing = 0;
                                    playerX -= 9;
                                }
                            } else if (playerFacing == 0) {
                                playerFacing = 1;
                                playerX += 9;
                            }
                            playerState = 26;
                            playerNextState = -1;
                            playerFrame = 0;
                            playerTimer = 0;
                            timesHit++;
                            hurtDuration = durationTable[4];
                            adjustHealth(-20);
                            spawnObject(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
                            switch (enemyType[i]) {
                                case 5:
                                case 11:
                                case 19:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 33:
                                case 35:
                                    if (randomInRange(0, 4) != 0) {
                                        continue;
                                    }
                                    break;
                                case 34:
                                case 39:
                                    continue;
                                default:
                                    break;
                            }
                            if (enemyState[i] == 0 && enemyAction[i] != 5 && enemyAction[i] != 11) {
                                enemyNextState[i] = 2;
                            }
                        }
                    }
                }
                break;
        }
        // This runs after the switch in every state, hurt and invulnerable included. playerDx is
        // applied once and cleared, after any 9-unit turn from a hit.
        playerX += playerDx;
        playerDx = 0;
    }

    /**
     * Only occupied slots of the 25 are updated; an effectIds value of -1 marks an empty slot.
     */
    void updateEffects() {
        for (int i = 0; i < 25; i++) {
            if (effectIds[i] != -1) {
                updateEffect(i);
            }
        }
    }
}
