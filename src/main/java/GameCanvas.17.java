import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   
    Graphics graphics;
    Board menu;
    
    int laneLeft;
    int laneMid;
    int laneRight;
    int bottomLaneFlag;
    int frameDelay2 = 1166;
    boolean isActive = true;
    int level2 = 2;
    
    boolean alphaDisabled = false;
    
    
    public int[] bonuses = new int[4];
    public int actionId;
    public int actionCount;
    public int hitState;
    public final int[] ranges;
    public final int[] cardImages;
    public final int[] frameIds2;
    public final int[] frameIds;
    public final int[] buttonImages;
    public int comboStage;
    public int stage;
    public int[] directionDy;
    public int dashCooldown;
    public int[] frameBuffer;
    public int[] buffer;
    boolean initialized;
    int attackRange;
    String label;
        
    int pending;
    int enemyCount;
    int lastKey;
    int frameDelay;
    int endReason;
    int energy2;
    int chapter;
    int actionTarget;
    int state2;
    int nextState2;
    int stepCounter;
    int[] ammo3;
    int maxHp;
    int hp;
    int energy;
    int boardWidth;
    int boardHeight;
    int dodgeFlag;
    int phase2;
    int accumulator;
    int facing2;
    int playerX;
    int playerY;
    int arrowFrame;
    int[] history;
    int variant;
    int cursor2;
    int[] kinds;
    int[] animIndex2;
    int[] counts;
    int[] enemyHealth;
    int[] enemyType;
    int[] enemyAction;
    int[] actionStep;
    int[] comboTimers;    
    int[] actionBuffer;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] damages;
    int[] bulletY;
    int[] objH;
    int[] baseFrame;
    int[] frameIndex;
    int[] colorIds;
    final int[] cameraFlags;
    int[] active;
    int[] effectKind;
    int[] effectSprite;
    int[] animMode;
    int[] effectDir;    
    int[] effectParam;
    int[] effectData;
    int[] effectX;
    int[] effectY;
    int[] ammo;
    int[] cooldowns;
    int[] animFrames;
    int[] bonus;
    public final int canvasWidth;    
    public final int maxLevel2;
    int dialogType;
    public final int layoutValue;
    
    public final int margin;    
    public final int depth;
    public final int height;
    
    int cameraX2;
    int anchorX;
    int cameraOffset;
    int lastWidth;
    
    
    
    int hitLeft;
    int hitRight;
    int hitMin;
    int hitMax;
    
    
    /**
     * Applies a hero hit to object i1. Returns false when the hit is cancelled (kind 22, a dodge
     * or an immune frame) and true when it lands. Only a landed hit grants energy and changes the
     * object's animation.
     */
    boolean updateObject(int i1) {
        if(kinds[i1] == 22)
            return false;
        // Dodge and immunity checks run only for the attack states listed here. States 14, 15, 16
        // and 36 skip them and always land unless kind 22.
        switch(state2) {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 31: // '\037'
            // Kind 19 always dodges. It slides 8 px opposite to the hero's facing and spawns
            // effect 21 15 px ahead of its own facing.
            if(kinds[i1] == 19) {
                dodgeFlag = 1;
                enemyX[i1] += facing2 != 0 ? -8 : 8;
                spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                return false;
            }
            switch(enemyType[i1]) {
            default:
                break;

            case 23: // '\027'
            case 24: // '\030'
                // Types 23/24 are immune from step 6 of action 5 onward, with no dodge effect.
                if(enemyAction[i1] == 5 && actionStep[i1] >= 6)
                    return false;
                break;

            case 29: // '\035'
                return false;

            case 33: // '!'
                switch(enemyAction[i1]) {
                default:
                    break;

                case 8: // '\b'
                    if(actionStep[i1] <= 3)
                        dodgeFlag = 1;
                    break;

                case 9: // '\t'
                    if(actionStep[i1] <= 5)
                        dodgeFlag = 1;
                    break;

                case 10: // '\n'
                    if(actionStep[i1] <= 10 || actionStep[i1] == 20)
                        dodgeFlag = 1;
                    break;
                }
                // For type 33, dodgeFlag is only ever set to 1 here, never cleared, so a 1 left
                // from an earlier call also triggers the dodge.
                if(dodgeFlag == 1) {
                    enemyX[i1] += facing2 != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                    return false;
                }
                break;

            case 34: // '"'
                switch(enemyAction[i1]) {
                default:
                    break;

                case 6: // '\006'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    dodgeFlag = 1;
                    break;
                }
                // Unlike 33 and 35, type 34 spawns the dodge effect without being pushed back.
                if(dodgeFlag == 1) {
                    spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                    return false;
                }
                break;

            case 35: // '#'
                switch(enemyAction[i1]) {
                default:
                    break;

                case 6: // '\006'
                case 10: // '\n'
                    if(actionStep[i1] == 2)
                        dodgeFlag = 1;
                    break;

                case 8: // '\b'
                    if(actionStep[i1] <= 10)
                        dodgeFlag = 1;
                    else if(actionStep[i1] <= 26)
                        return false;
                    break;

                case 9: // '\t'
                    if(actionStep[i1] <= 16)
                        dodgeFlag = 1;
                    break;
                }
                if(dodgeFlag == 1) {
                    enemyX[i1] += facing2 != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                    return false;
                }
                break;

            case 39: // '\''
                // Type 39 is immune during the listed frameBuffer[6]/dashCooldown windows and
                // calls adjustPower(i1, 10) instead of taking the hit.
                if(frameBuffer[6] == 6 && dashCooldown > 88 || frameBuffer[6] == 7 && dashCooldown >= 45) {
                    adjustPower(i1, 10);
                    spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                    return false;
                }
                break;

            case 40: // '('
                if(enemyAction[i1] == 8) {
                    enemyX[i1] += facing2 != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[i1] + (enemyFacing[i1] == 0 ? 15 : -15), ys[i1], 0, i1);
                    return false;
                }
                break;
            }
            break;
        }
        // Energy gain is level2 * base * 2 while bonuses[3] > 0, else level2 * base. Example:
        // level2 = 2 and base 7 gives 14, or 28 with the bonus.
        switch(state2) {
        case 1: // '\001'
        case 2: // '\002'
            energy += level2 * 5 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 4;
            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            energy += level2 * 7 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = phase2 != 1 ? 6 : 5;
            break;

        case 7: // '\007'
            energy += 10 * level2 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 9;
            break;

        case 8: // '\b'
            if(variant != 8357571)
                energy += level2 * 5 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 10;
            break;

        case 9: // '\t'
            energy += 10 * level2 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 11;
            break;

        case 10: // '\n'
            energy += 10 * level2 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 12;
            break;

        case 11: // '\013'
            energy += 10 * level2 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 13;
            break;

        case 12: // '\f'
            energy += 10 * level2 * (bonuses[3] <= 0 ? 1 : 2);
            // This state also heals 20 hp, capped at maxHp.
            hp += 20;
            if(hp > maxHp)
                hp = maxHp;
            spawnEffect(67, playerX, playerY, 0, 0);
            animIndex2[i1] = 14;
            break;

        case 14: // '\016'
            animIndex2[i1] = 16;
            break;

        case 15: // '\017'
            // actionBuffer[i1] counts hits from this state. Once it reaches ammo3[1] + 1, further
            // hits on this object are cancelled.
            if(actionBuffer[i1] < ammo3[1] + 1) {
                actionBuffer[i1]++;
                animIndex2[i1] = 17;
            } else {
                return false;
            }
            break;

        case 16: // '\020'
            animIndex2[i1] = 18;
            break;

        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
            energy += level2 * 5 * (bonuses[3] <= 0 ? 1 : 2);
            animIndex2[i1] = 4;
            break;

        case 31: // '\037'
            animIndex2[i1] = 15;
            break;

        case 36: // '$'
            animIndex2[i1] = 16;
            break;

        default:
            break;
        }
        refreshAnim(i1);
        return true;
    }

    /**
     * Kind 22 keeps its animation index but is still refreshed.
     */
    void setAttackState(int i1) {
        if(kinds[i1] != 22)
            animIndex2[i1] = 12;
        refreshAnim(i1);
    }

    /**
     * Tests whether object i1's forward reach i2 overlaps the hero on the same lane (exact y
     * match). If it does, the hero is put into hit state 26. Returns true when the hit counts.
     */
    boolean checkStrike(int i1, int i2) {
        switch(state2) {
        default:
            // Every path in this inner switch returns, so control never falls into the state list
            // below.
            switch(kinds[i1]) {
            default:
                if(playerY == ys[i1]) {
                    // The hero's body spans playerX-4..playerX+17 when facing2 is 0, and
                    // playerX-17..playerX+4 otherwise. The test is a strict overlap, so touching
                    // edges do not hit.
                    if(facing2 == 0) {
                        hitLeft = playerX + 17;
                        hitRight = playerX - 4;
                    } else {
                        hitLeft = playerX + 4;
                        hitRight = playerX - 17;
                    }
                    // The enemy's reach runs i2 px from enemyX toward its facing. Facing 1 means
                    // toward smaller x.
                    if(enemyFacing[i1] == 1) {
                        hitMin = enemyX[i1] - i2;
                        hitMax = enemyX[i1];
                    } else {
                        hitMin = enemyX[i1];
                        hitMax = enemyX[i1] + i2;
                    }
                    if(hitLeft > hitMin && hitRight < hitMax) {
                        // Type 29 reports a hit without changing any hero state.
                        if(enemyType[i1] == 29)
                            return true;
                        // In stage 12, a comboStage of 1 absorbs one hit: it moves to 2 and spawns
                        // effect 21 instead of hurting the hero. Types 23/24 bypass this.
                        if(stage == 12 && comboStage == 1 && enemyType[i1] != 23 && enemyType[i1] != 24) {
                            comboStage = 2;
                            spawnEffect(21, playerX + (facing2 == 0 ? 15 : -15), playerY, 0, 0);
                        } else {
                            hitState = 2;
                            // When the hero is turned to face the attacker, playerX moves 9 px (-9
                            // from facing 1 to 0, +9 from 0 to 1). The assignment below then fixes
                            // the facing either way.
                            if(enemyFacing[i1] == 1) {
                                if(facing2 == 1) {
                                    facing2 = 0;
                                    playerX -= 9;
                                }
                            } else if(facing2 == 0) {
                                facing2 = 1;
                                playerX += 9;
                            }
                            facing2 = enemyFacing[i1] ^ 1;
                            state2 = 26;
                            nextState2 = -1;
                            stepCounter = 0;
                            boardWidth = 0;
                            boardHeight++;
                            arrowFrame = frameIds2[variant != 8357571 ? 4 : 28];
                            prepareAttack(i1);
                            spawnEffect(1, playerX + (facing2 == 0 ? 0 : 0), playerY, 0, 0);
                            // snap the hero back onto a lane
                            if(playerY == laneLeft || playerY == laneMid || playerY == laneRight);
                            else if(playerY < laneLeft + 18)
                                playerY = laneLeft;
                            else
                            if(playerY < laneMid + 18)
                                playerY = laneMid;
                            else
                                playerY = laneRight;
                            return true;
                        }
                    }
                }
                return false;

            case -1:
                return false;
            }

        case -1:
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 27: // '\033'
        case 28: // '\034'
        case 34: // '"'
        case 36: // '$'
            return false;
        }
    }

    /**
     * Like checkStrike, but the lanes only need to be within 8 px of each other. The hero ends in
     * state 27 and is pushed 10 px (+10 for facing 0, -10 for facing 1). No prepareAttack call and
     * no lane snap here.
     */
    boolean checkNearStrike(int i1, int i2) {
        switch(state2) {
        default:
            switch(kinds[i1]) {
            default:
                if(absValue(playerY - ys[i1]) <= 8) {
                    if(facing2 == 0) {
                        hitLeft = playerX + 17;
                        hitRight = playerX - 4;
                    } else {
                        hitLeft = playerX + 4;
                        hitRight = playerX - 17;
                    }
                    if(enemyFacing[i1] == 1) {
                        hitMin = enemyX[i1] - i2;
                        hitMax = enemyX[i1];
                    } else {
                        hitMin = enemyX[i1];
                        hitMax = enemyX[i1] + i2;
                    }
                    if(hitLeft > hitMin && hitRight < hitMax)
                        if(stage == 12 && comboStage == 1 && enemyType[i1] != 23 && enemyType[i1] != 24) {
                            comboStage = 2;
                            spawnEffect(21, playerX + (facing2 == 0 ? 15 : -15), playerY, 0, 0);
                        } else {
                            hitState = 2;
                            facing2 = enemyFacing[i1] ^ 1;
                            state2 = 26;
                            nextState2 = -1;
                            stepCounter = 0;
                            boardWidth = 0;
                            boardHeight++;
                            arrowFrame = frameIds2[variant != 8357571 ? 4 : 28];
                            state2 = 27;
                            playerX += facing2 == 0 ? 10 : -10;
                            spawnEffect(1, playerX + (facing2 == 0 ? 0 : 0), playerY, 0, 0);
                            return true;
                        }
                }
                return false;

            case -1:
                return false;
            }

        case -1:
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 27: // '\033'
        case 28: // '\034'
        case 34: // '"'
        case 36: // '$'
            return false;
        }
    }

    /**
     * Tests effect i1 against the hero on the same lane. i2 is the reach toward the effect's
     * direction and i3 the reach behind it.
     */
    boolean checkEffectHit(int i1, int i2, int i3) {
        switch(state2) {
        default:
            if(playerY == effectY[i1]) {
                if(facing2 == 0) {
                    hitLeft = playerX + 17;
                    hitRight = playerX - 4;
                } else {
                    hitLeft = playerX + 4;
                    hitRight = playerX - 17;
                }
                if(effectDir[i1] == 1) {
                    hitMin = effectX[i1] - i2;
                    hitMax = effectX[i1] + i3;
                } else {
                    hitMin = effectX[i1] - i3;
                    hitMax = effectX[i1] + i2;
                }
                if(hitLeft > hitMin && hitRight < hitMax) {
                    // Kinds 2 to 4 and 45 to 50 report a touch without hurting the hero. Every
                    // other kind goes through the damage path below.
                    switch(effectKind[i1]) {
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 45: // '-'
                    case 46: // '.'
                    case 47: // '/'
                    case 48: // '0'
                    case 49: // '1'
                    case 50: // '2'
                        return true;

                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                    case 12: // '\f'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 16: // '\020'
                    case 17: // '\021'
                    case 18: // '\022'
                    case 19: // '\023'
                    case 20: // '\024'
                    case 21: // '\025'
                    case 22: // '\026'
                    case 23: // '\027'
                    case 24: // '\030'
                    case 25: // '\031'
                    case 26: // '\032'
                    case 27: // '\033'
                    case 28: // '\034'
                    case 29: // '\035'
                    case 30: // '\036'
                    case 31: // '\037'
                    case 32: // ' '
                    case 33: // '!'
                    case 34: // '"'
                    case 35: // '#'
                    case 36: // '$'
                    case 37: // '%'
                    case 38: // '&'
                    case 39: // '\''
                    case 40: // '('
                    case 41: // ')'
                    case 42: // '*'
                    case 43: // '+'
                    case 44: // ','
                    default:
                        if(stage == 12 && comboStage == 1) {
                            comboStage = 2;
                            // The new effect goes in a slot after i1, so slot i1 itself is never
                            // reused for it.
                            spawnEffectNext(21, playerX + (facing2 == 0 ? 15 : -15), playerY, 0, 0, i1);
                            return true;
                        } else {
                            hitState = 2;
                            // Kind 14 leaves the hero's facing as is, and kind 7 makes the hero
                            // face the same way as the effect. All other kinds turn the hero
                            // toward it.
                            if(effectKind[i1] != 14)
                                facing2 = effectDir[i1] ^ 1;
                            if(effectKind[i1] == 7)
                                facing2 = effectDir[i1];
                            state2 = 26;
                            nextState2 = -1;
                            stepCounter = 0;
                            boardWidth = 0;
                            boardHeight++;
                            arrowFrame = frameIds2[variant != 8357571 ? 4 : 28];
                            prepareStrike(i1);
                            spawnEffectNext(1, playerX + (facing2 == 0 ? 0 : 0), playerY, 0, 0, i1);
                            return true;
                        }
                    }
                }
            }
            return false;

        case -1:
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 27: // '\033'
        case 28: // '\034'
        case 34: // '"'
        case 36: // '$'
            return false;
        }
    }

    /**
     * Kind 23 objects grab the hero once counts[i2] reaches 3. The hero box is 22 px wide ahead of
     * playerX. The object box extends bulletY[i2] forward and objH[i2] behind.
     */
    void updateGrabbers() {
        int i1 = 0;
        for(int i2 = 0; i2 < 20; i2++) {
            switch(kinds[i2]) {
            default:
                break;
            
            case 23: // '\027'
                if(playerY == ys[i2] && counts[i2] >= 3) {
                    if(facing2 == 0) {
                        hitLeft = playerX + 22;
                        hitRight = playerX;
                    } else {
                        hitLeft = playerX;
                        hitRight = playerX - 22;
                    }
                    if(enemyFacing[i2] == 1) {
                        hitMin = enemyX[i2] - bulletY[i2];
                        hitMax = enemyX[i2] + objH[i2];
                    } else {
                        hitMin = enemyX[i2] - objH[i2];
                        hitMax = enemyX[i2] + bulletY[i2];
                    }
                    if(hitLeft > hitMin && hitRight < hitMax) {
                        hitState = 2;
                        spawnEffect(1, playerX + (facing2 == 0 ? 13 : -13), playerY + 10, 0, i2);
                        // colorIds[i2] is the remaining grab count. At 0, the object only deals
                        // the hit effect.
                        if(colorIds[i2] > 0) {
                            colorIds[i2]--;
                            spawnGrab(playerX + (facing2 != 0 ? -21 : 21), playerY, i2);
                            // This break leaves the switch only, so later kind 23 objects are
                            // still checked.
                            break;
                        }
                    }
                }
                break;
            }
        }

    }

    void clampPower() {
        if(hp < 0)
            hp = 0;
    }

    /**
     * A dead object (health <= 0) is reset to its base frame with animation 23.
     */
    void setWaitingState(int i1) {
        if(enemyHealth[i1] <= 0) {
            animIndex2[i1] = 23;
            frameIndex[i1] = baseFrame[i1];
        } else {
            animIndex2[i1] = 0;
        }
    }

    /**
     * Takes the first of the 25 pool slots marked free (-1). When every slot is busy, the effect
     * is dropped silently.
     */
    void spawnEffect(int i1, int i2, int i3, int i4, int i5) {
        for(int i6 = 0; i6 < 25; i6++)
            if(active[i6] == -1) {
                initEffect(i1, i2, i3, i4, i5, i6);
                return;
            }

    }

    void initEffect(int i1, int i2, int i3, int i4, int i5, int i6) {
        active[i6] = 0;
        effectKind[i6] = i1;
        animMode[i6] = 0;
        effectDir[i6] = i4;
        effectParam[i6] = 0;
        effectX[i6] = i2;
        effectY[i6] = i3;
        ammo[i6] = 0;
        cooldowns[i6] = 0;
        effectData[i6] = i5;
        animFrames[i6] = -1;
        // animFrames holds the depth layer that drawObjects uses: 0/2/4 on the left, middle and
        // right lanes, 1/3 between them, 5 beyond the right lane, and -1 above the left lane.
        if(laneLeft == i3)
            animFrames[i6] = 0;
        else
        if(laneLeft < i3 && i3 < laneMid)
            animFrames[i6] = 1;
        else
        if(laneMid == i3)
            animFrames[i6] = 2;
        else
        if(laneMid < i3 && i3 < laneRight)
            animFrames[i6] = 3;
        else
        if(laneRight == i3)
            animFrames[i6] = 4;
        else
        if(laneRight < i3)
            animFrames[i6] = 5;
        switch(i1) {
        default:
            break;

        case 1: // '\001'
            cooldowns[i6] = -40;
            // A negative i5 overrides the default start value of -40.
            if(i5 < 0)
                cooldowns[i6] = i5;
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            cooldowns[i6] = -10;
            // Kinds 2, 3 and 4 pick cardImages 5, 8 and 11. effectData packs randomInRange(0, 14)
            // into the low byte and randomInRange(0, 3) from bit 8 up.
            effectSprite[i6] = cardImages[5 + 3 * (effectKind[i6] - 2)];
            effectData[i6] = randomInRange(0, 14) | randomInRange(0, 3) << 8;
            break;

        case 5: // '\005'
            // Kinds 5, 12, 16, 20, 22 and 66 index per-object arrays with i5, so i5 must be a
            // valid object index for them.
            if(enemyType[i5] == 35)
                cooldowns[i6] = -18;
            break;

        case 10: // '\n'
            // An i5 in 0..19 means an object spawned this effect. Otherwise its start value
            // follows the hero's current state and step.
            if(i5 >= 0 && i5 < 20) {
                switch(enemyType[i5]) { 
                default:
                    break;

                case 10: // '\n'
                case 16: // '\020'
                case 17: // '\021'
                    cooldowns[i6] = -21;
                    break;

                case 11: // '\013'
                case 12: // '\f'
                    cooldowns[i6] = -25;
                    break;

                case 18: // '\022'
                    cooldowns[i6] = -14;
                    break;

                case 34: // '"'
                    if(actionStep[i5] % 2 == 1) {
                        effectX[i6] += effectDir[i6] == 0 ? -29 : 29;
                        cooldowns[i6] = -18;
                    } else {
                        effectX[i6] += effectDir[i6] == 0 ? -13 : 13;
                        cooldowns[i6] = -16;
                    }
                    break;

                case 35: // '#'
                    cooldowns[i6] = -26;
                    break;

                case 40: // '('
                    if(enemyAction[i5] != 8) {
                        cooldowns[i6] = -26;
                    } else {
                        switch(actionStep[i5]) {
                        case 4: // '\004'
                        case 7: // '\007'
                            if(effectDir[i6] == enemyFacing[i5])
                                cooldowns[i6] = -23;
                            else
                                cooldowns[i6] = -26;
                            break;

                        case 11: // '\013'
                            if(effectDir[i6] == enemyFacing[i5])
                                cooldowns[i6] = -20;
                            else
                                cooldowns[i6] = -24;
                            break;

                        case 15: // '\017'
                        case 18: // '\022'
                            cooldowns[i6] = -23;
                            break;
                        }
                    }
                    break;
                }
            } else if(state2 == 14) {
                switch(stepCounter) {
                case 3: // '\003'
                case 5: // '\005'
                    if(effectDir[i6] == facing2)
                        cooldowns[i6] = -23;
                    else
                        cooldowns[i6] = -26;
                    break;

                case 7: // '\007'
                    if(effectDir[i6] == facing2)
                        cooldowns[i6] = -20;
                    else
                        cooldowns[i6] = -24;
                    break;

                case 9: // '\t'
                case 11: // '\013'
                    cooldowns[i6] = -23;
                    break;
                }
            } else {
                cooldowns[i6] = -26;
                if(state2 == 7 || state2 == 12 || state2 == 10 || state2 == 9 || state2 == 11)
                    cooldowns[i6] = -23;
            }
            break;

        case 11: // '\013'
            // The start value is -28 plus randomInRange(0, 18).
            cooldowns[i6] = -28 + randomInRange(0, 18);
            break;

        case 12: // '\f'
            cooldowns[i6] = -18 + randomInRange(0, 18);
            effectParam[i6] = i4;
            effectDir[i6] = 0;
            if(enemyType[i5] == 38)
                animFrames[i6] = 5;
            break;

        case 16: // '\020'
            cooldowns[i6] = enemyType[i5] != 38 ? -42 : -22;
            break;

        case 20: // '\024'
            effectSprite[i6] = baseFrame[i5];
            break;

        case 21: // '\025'
            cooldowns[i6] = -20;
            animFrames[i6]++;
            break;

        case 22: // '\026'
            cooldowns[i6] = damages[i5];
            break;

        case 23: // '\027'
            animFrames[i6] = -1;
            break;

        // No break: kind 40 sets its sprite and then takes layer 5 like the kinds below.
        case 40: // '('
            effectSprite[i6] = cardImages[63];
        case 27: // '\033'
        case 29: // '\035'
        case 42: // '*'
        case 43: // '+'
        case 60: // '<'
        case 62: // '>'
        case 68: // 'D'
        case 82: // 'R'
        case 83: // 'S'
            animFrames[i6] = 5;
            break;

        case 30: // '\036'
            animFrames[i6]++;
            animFrames[i6] = 5;
            break;

        case 41: // ')'
            effectSprite[i6] = buttonImages[40];
            animFrames[i6] = 5;
            break;

        case 44: // ','
            // Kind 44 also clears the shared text and action input state.
            label = "";
            actionId = 0;
            actionCount = 0;
            animFrames[i6] = 5;
            lastKey = -1;
            break;

        case 63: // '?'
        case 65: // 'A'
            cooldowns[i6] = -24;
            break;

        case 64: // '@'
            // The start value is -24 plus randomInRange(0, 30) minus 15, so randomInRange(0, 30) =
            // 15 gives -24.
            cooldowns[i6] = -24 + randomInRange(0, 30) - 15;
            break;

        case 66: // 'B'
            effectParam[i6] = comboTimers[i5];
            break;

        case 71: // 'G'
        case 72: // 'H'
        case 77: // 'M'
            animFrames[i6] = 5;
            break;

        case 73: // 'I'
            effectSprite[i6] = Sprites.frames[137];
            cooldowns[i6] = -16;
            break;

        case 74: // 'J'
            effectSprite[i6] = Sprites.frames[220];
            cooldowns[i6] = -5;
            break;

        case 75: // 'K'
            effectSprite[i6] = cardImages[84];
            cooldowns[i6] = -15;
            break;

        case 81: // 'Q'
            effectSprite[i6] = Sprites.frames[135];
            animFrames[i6] = 5;
            break;
        }
    }

    /**
     * Same as spawnEffect, but only searches slots after i6, so the new effect lands in a higher
     * slot than i6.
     */
    void spawnEffectNext(int i1, int i2, int i3, int i4, int i5, int i6) {
        for(int i7 = i6 + 1; i7 < 25; i7++)
            if(active[i7] == -1) {
                initEffect(i1, i2, i3, i4, i5, i7);
                return;
            }

    }

    void render() {
        // The first frame draws the static panels into the buffer once. Later frames only flush
        // it.
        if(!initialized) {
            beginBuffer();
            initialized = true;
            resetLevel();
            endBuffer();
        } else {
            flushBuffer();
        }
        alphaDisabled = true;
        drawHud();
        // Playfield clip: the map, objects and animations drawn next cannot spill onto the HUD.
        graphics.setClip(61, 26, 260, 215);
        drawHeroFrame();
        drawObjects();
        System.out.println((new StringBuffer("heroLocX================")).append(playerX).toString());
        drawLayer(5);
        // updateAnimation draws 27 px higher. The translate is undone right after so later drawing
        // is unaffected.
        graphics.translate(0, -27);
        updateAnimation();
        graphics.translate(0, 27);
       
        alphaDisabled = false;
        graphics.translate(60, 0);
        drawMenuItems();
        graphics.translate(-60, 0);

        // While effect slot 0 holds kind 44, the side panel, slots, timer and volume are not
        // redrawn.
        if(effectKind[0] != 44) {
            drawSidePanel();
            drawSlots();
            drawTimerPanel();
            drawVolume();
        }
        resetClip();
        // A nonzero endReason replaces the normal overlay with the end panel, and picks its text
        // from Texts.ids.
        if(endReason != 0) {
            drawPanel(anchorX - 64, 64, 1);
            drawIcon(2, cameraX2 - lastWidth, frameIds[7]);
            drawRegionAlpha(46, cameraX2 - cameraOffset, 166, 30, Texts.ids[endReason], actionId, getWhiteColor());
            drawInfoBox(1, 0, 0);
        } else {
            if(isActive) {
                graphics.translate(61, 0);
                fillRectAt(0, anchorX - 15 - 8, 36, 15, 60, 103, 215);
                drawInfoBox(2, 0, 0);
                graphics.translate(-61, 0);
            }
            // isActive is set back to true every frame, so clearing it hides the info box for one
            // frame only.
            isActive = true;
        }
    }

    void resetLevel() {
        clearScreen();
        drawStatusBars();
        drawSidePanel();
        drawTimerPanel();
    }    
    
    void drawHud() {
        drawScoreBars();
        drawSlots();
        drawVolume();
    }    
    
    void drawHeroFrame() {
        // hitState steps one index per frame through cameraFlags until it stays at 3. Setting it
        // to 2 gives two more frames: index 2, then 3.
        frameDelay = cameraFlags[hitState < 3 ? hitState++ : 3];
        graphics.translate(60, 0);
        menu.draw(Levels.maps[chapter][actionTarget]);
        graphics.translate(-60, 0);
    }
    
    /**
     * Draws objects and the hero back to front in five depth bands: the left lane, between left
     * and mid, the mid lane, between mid and right, and the right lane. Within a band, objects go
     * in index order with the hero last. Anything above laneLeft or beyond laneRight is not drawn
     * here.
     */
    void drawObjects() {
        int i1 = 0;
        beginLayer(-1);
        attackRange = 0;
        while(attackRange < 5) {
            beginLayer(attackRange);
            // index 20 stands for the hero
            for(int i2 = 0; i2 <= 20; i2++) {
                int i3;
                if(i2 < 20) {
                    if(kinds[i2] == -1)
                        continue;
                    i3 = ys[i2];
                } else {
                    i3 = playerY;
                }
                // These band tests must stay in step with the layer mapping in initEffect.
                switch(attackRange) {
                case 0: // '\0'
                    if(laneLeft == i3)
                        drawObject(i2);
                    break;

                case 1: // '\001'
                    if(laneLeft < i3 && i3 < laneMid)
                        drawObject(i2);
                    break;

                case 2: // '\002'
                    if(laneMid == i3)
                        drawObject(i2);
                    break;

                case 3: // '\003'
                    if(laneMid < i3 && i3 < laneRight)
                        drawObject(i2);
                    break;

                case 4: // '\004'
                    if(laneRight == i3)
                        drawObject(i2);
                    break;

                default:
                    break;
                }
            }
            drawLayer(attackRange);
            attackRange++;
        }
    }
}
