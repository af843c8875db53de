import javax.microedition.lcdui.Graphics;

/**
 * The part of the game the canvas keeps in its field menu: the backdrops behind the story, the
 * lab and the battle room, and the enemy work the canvas hands over each battle tick (hit
 * reactions, deaths and bodies in refreshSlot, the attacks of actions 5 to 10 in applyEnemy and
 * updateEnemy). It only reads and writes the canvas fields; the constructor draws nothing, since
 * it runs inside the canvas constructor before the back buffer exists.
 */
public class Board {
    GameCanvas canvas;

    /**
     * slotCounts value while a hit reaction plays. The contact tests of updatePlayerAttackA/B count
     * 19 as harmless, and no canvas code sets it.
     */
    static final int REACTING = 19;

    /**
     * Ticks a body lies before its slot is freed. A body can be searched from counts 3 on.
     */
    static final int BODY_TICKS = 150;

    public Board(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Fills the whole screen behind the frame: 1 is the dark page under the white scrolling text
     * (story, ending), 0 the room behind the lab and tutorial scene. Like clearScreen, the fill
     * ignores the current translation.
     */
    void setMode(int mode) {
        Graphics g = canvas.graphics;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.setColor(mode == 1 ? 0 : 2368597);
        g.fillRect(0, 0, canvas.boardTop, canvas.anchorX);
        g.translate(tx, ty);
    }

    /**
     * The room behind the battle, drawn every battle frame translated by 60 and clipped to the
     * playfield. A wall, then the floor from just above the top lane, shaking with the sprites
     * (frameDelay). map (Levels.maps) would pick the room picture; there is only this one.
     */
    void draw(int map) {
        Graphics g = canvas.graphics;
        int width = canvas.boardTop - 60;
        int floor = (canvas.frameDelay + canvas.laneLeft - 20) * 14 / 10 + canvas.cameraY;
        g.setColor(2368597);
        g.fillRect(0, 0, width, canvas.anchorX);
        g.setColor(4210752);
        g.fillRect(0, floor, width, canvas.anchorX - floor);
    }

    /**
     * The lab backdrop, drawn once into the back buffer before the lab's static panels.
     */
    void drawLayer(int layer) {
        Graphics g = canvas.graphics;
        g.setColor(2368597);
        g.fillRect(0, 0, canvas.boardTop, canvas.anchorX);
    }

    /**
     * A kill, after collectItem has added the score and the combo: the enemy leaves the queue of
     * enemies to defeat (its entries blink out, see drawQueue).
     */
    void onItemCollected(int e) {
        canvas.updateQueue(e, 0);
    }

    /**
     * One battle tick of slot i before updateEnemies: the hit reaction asked for in slotCounts, the
     * death of an enemy, and the body it leaves.
     */
    void refreshSlot(int i) {
        GameCanvas c = canvas;
        // Empty slots and enemies still waiting off-screen have nothing to do.
        if (c.kinds[i] == -1 || c.kinds[i] == 22) {
            return;
        }
        if (c.kinds[i] == 23) {
            // The body falls for three ticks (collectItem set counts to 0) and can be searched from
            // counts 3 on. A boss body stays; scripts use it (slot 0 in the scenes 170000, 980000).
            if (c.counts[i] < BODY_TICKS) {
                c.counts[i]++;
                c.dataValues[i] = c.counts[i] < 3 ? (c.counts[i] - 3) * 3 : 0;
            } else if (!isBoss(c.enemyType[i])) {
                c.kinds[i] = -1;
            }
            return;
        }
        // comboCounts counts the ticks since the last hit; the health bar is lit from 1 to 25.
        if (c.comboCounts[i] > 0 && c.comboCounts[i] <= 25) {
            c.comboCounts[i]++;
        }
        if (c.comboTimers[i] > 0) {
            c.comboTimers[i]--;
        }
        int code = c.slotCounts[i];
        if (code > 0 && code != REACTING && code != 23) {
            // A hit landed since the last tick; its damage is already applied (applyDamage).
            react(i, code);
        } else if (code == REACTING) {
            // The reaction ends with the stun.
            if (c.comboTimers[i] <= 0) {
                c.frameIndex[i] = c.baseFrame[i];
                c.setWaitingState(i);
            }
        } else if (code != 23 && c.enemyHealth[i] <= 0) {
            c.setWaitingState(i);
        }
        if (c.slotCounts[i] == 23) {
            kill(i);
        }
    }

    /**
     * One tick of the attack in enemyAction[i] (5 to 10). updateEnemies never leaves these actions
     * by itself, so every attack ends here in action 0 or 2 with a cooldown.
     */
    void applyEnemy(int i) {
        GameCanvas c = canvas;
        int a = c.enemyAction[i];
        if (a < 5 || a > 10) {
            return;
        }
        int s = ++c.actionStep[i];
        int f = c.enemyFacing[i];
        switch (c.enemyType[i]) {
            case 23:
            case 24:
                grab(i, s);
                return;
            case 28:
                if (a != 5) {
                    break;
                }
                // Curls up for three steps, then rolls 8 px a tick. From step 4 the canvas's contact
                // test adds 50 damage for a type 28 in action 5.
                if (s <= 3) {
                    c.frameIndex[i] = c.baseFrame[i] + 4;
                } else if (s <= 13) {
                    c.frameIndex[i] = c.baseFrame[i] + 4 + (s & 1);
                    c.enemyX[i] += f == 1 ? -8 : 8;
                } else {
                    finish(i, 2, c.randomInRange(6, 17));
                }
                return;
            case 33:
                // Dodge windows (updateObject): action 8 up to step 3, 9 up to 5, 10 up to 10 and at
                // 20. Damage by action is in applyHitDamage.
                switch (a) {
                    case 9:
                        // wind-up, then a dash of 12 px a tick that stops at the first hit
                        if (s <= 5) {
                            c.frameIndex[i] = c.baseFrame[i] + 4;
                        } else if (s <= 12) {
                            c.frameIndex[i] = c.baseFrame[i] + 5;
                            c.enemyX[i] += f == 1 ? -12 : 12;
                            if (c.checkStrike(i, 20)) {
                                c.actionStep[i] = 12;
                            }
                        } else if (s >= 14) {
                            finish(i, 2, 10);
                        }
                        return;
                    case 10:
                        // a jump onto the hero: 19 steps in the air, the landing hit at 20
                        if (s < 20) {
                            c.frameIndex[i] = c.baseFrame[i] + 2;
                            c.enemyX[i] += (c.playerX - c.enemyX[i]) / (20 - s);
                            c.dataValues[i] = -s * (20 - s) / 3;
                        } else if (s == 20) {
                            c.frameIndex[i] = c.baseFrame[i] + 5;
                            c.dataValues[i] = 0;
                            c.checkStrike(i, 50);
                        } else if (s >= 24) {
                            finish(i, 2, 10);
                        }
                        return;
                    default:
                        // 6: a heavy blow at step 4; 7: a jab at step 2; 8: a blow at step 5
                        strike(i, s, a == 7 ? 2 : a == 8 ? 5 : 4, 70);
                        if (s >= (a == 7 ? 5 : 8)) {
                            finish(i, 2, 10);
                        }
                        return;
                }
            case 34:
                // Stands at the right edge and dodges every hit in actions 6, 8, 9 and 10.
                switch (a) {
                    case 6:
                        // three blows; initEffect places each slash by the parity of actionStep
                        if (s == 2 || s == 4 || s == 6) {
                            c.frameIndex[i] = c.baseFrame[i] + 4 + (s >> 1) % 2;
                            c.spawnEffect(10, c.enemyX[i], c.ys[i], f ^ 1, i);
                            c.checkStrike(i, 65);
                        }
                        break;
                    case 7:
                        shoot(i, s, 16, c.enemyX[i], lane());
                        break;
                    case 8:
                        shoot(i, s, 75, c.enemyX[i], lane());
                        break;
                    case 9:
                        shoot(i, s, 0x4a, c.enemyX[i], lane());
                        break;
                    default:
                        bombs(i, s, 3);
                        break;
                }
                if (s >= 10) {
                    finish(i, 0, 0);
                }
                return;
            case 35:
                // Dodge windows: actions 6 and 10 at step 2, 8 up to step 10 (then immune up to
                // 26), 9 up to step 16.
                switch (a) {
                    case 7:
                        shoot(i, s, 7, c.enemyX[i], c.ys[i]);
                        if (s >= 5) {
                            finish(i, 0, 0);
                        }
                        return;
                    case 8:
                        // wind-up, then a spinning advance with a blow every four steps
                        if (s <= 10) {
                            c.frameIndex[i] = c.baseFrame[i] + 4;
                        } else if (s <= 26) {
                            c.frameIndex[i] = c.baseFrame[i] + 4 + (s & 1);
                            c.enemyX[i] += f == 1 ? -6 : 6;
                            if (s % 4 == 0) {
                                c.spawnEffect(10, c.enemyX[i] + (f == 1 ? -20 : 20), c.ys[i], f ^ 1, i);
                                c.checkStrike(i, 30);
                            }
                        } else {
                            finish(i, 2, 10);
                        }
                        return;
                    case 9:
                        // charges up to step 16, then a wave along the hero's lane
                        c.frameIndex[i] = c.baseFrame[i] + (s <= 16 ? 4 : 5);
                        if (s == 17) {
                            c.spawnEffect(0x4a, c.enemyX[i], lane(), f, i);
                        }
                        if (s >= 20) {
                            finish(i, 0, 0);
                        }
                        return;
                    default:
                        strike(i, s, 3, 80);
                        if (s >= 6) {
                            finish(i, 2, 10);
                        }
                        return;
                }
            case 36:
            case 37:
                // Effect kinds 78-80 and scene 890000 start action 6 at step 2 with a target in
                // workBuffer[0..1]: that is a flight. The battle's own action 6 starts at step 0 and
                // runs from step 100, clear of it.
                if (a == 6 && s >= 2 && s < 100) {
                    fly(i);
                    return;
                }
                if (a == 6 && s == 1) {
                    s = c.actionStep[i] = 100;
                }
                switch (a) {
                    case 6:
                        bombs(i, s - 100, 1);
                        break;
                    case 8:
                        shoot(i, s, 16, c.playerX + (f == 1 ? 60 : -60), lane());
                        break;
                    case 9:
                        shoot(i, s, 0x4a, c.enemyX[i], lane());
                        break;
                    default:
                        shoot(i, s, 75, c.enemyX[i], lane());
                        break;
                }
                if (s >= 10 && (a != 6 || s >= 108)) {
                    finish(i, 0, 0);
                }
                return;
            case 38:
                // The bomber: action 5 drops codes2 + 1 bombs (decideEnemyAction picks 0 to 3),
                // action 6 fires a low shot.
                if (a == 5) {
                    bombs(i, s, c.codes2[i] + 1);
                } else {
                    shoot(i, s, 16, c.enemyX[i], lane());
                }
                if (s >= 8) {
                    finish(i, 0, 0);
                }
                return;
            case 39:
                // decideEnemyAction takes the action from workBuffer[6]; its clock is scrollY, which
                // updateEnemies counts up. Immune in action 6 above 88 and in 7 from 45
                // (updateObject); each phase then hands over to the other one.
                if (a == 6) {
                    if (c.scrollY == 30 || c.scrollY == 60) {
                        c.spawnEffect(0x4a, c.enemyX[i], lane(), f, i);
                    }
                    if (c.scrollY >= 120) {
                        c.workBuffer[6] = 7;
                        c.scrollY = 0;
                        finish(i, 0, 0);
                    }
                } else if (a == 7) {
                    if (c.scrollY == 20) {
                        c.spawnEffect(75, c.enemyX[i], lane(), 0, i);
                    }
                    if (c.scrollY >= 80) {
                        c.workBuffer[6] = 6;
                        c.scrollY = 0;
                        finish(i, 0, 0);
                    }
                } else {
                    finish(i, 0, 0);
                }
                return;
            case 40:
                // Fights with the transformed hero's frames (baseFrame is frameIds2[24]).
                switch (a) {
                    case 7:
                        // a lunge of 12 px a tick that stops at the first hit
                        if (s <= 8) {
                            c.frameIndex[i] = c.frameIds2[25];
                            c.enemyX[i] += f == 1 ? -12 : 12;
                            if (c.checkStrike(i, 20)) {
                                c.actionStep[i] = 8;
                            }
                        } else {
                            finish(i, 0, 0);
                        }
                        return;
                    case 8:
                        // slashes both ways on the steps initEffect gives kind 10 offsets for
                        if (s == 4 || s == 7 || s == 11 || s == 15 || s == 18) {
                            c.frameIndex[i] = c.frameIds2[s % 2 == 0 ? 41 : 42];
                            c.spawnEffect(10, c.enemyX[i] + (f == 1 ? -27 : 27), c.ys[i], f ^ 1, i);
                            c.spawnEffect(10, c.enemyX[i] + (f == 1 ? 3 : -3), c.ys[i], f, i);
                            c.checkStrike(i, 40);
                            c.enemyFacing[i] ^= 1;
                            c.checkStrike(i, 40);
                            c.enemyFacing[i] ^= 1;
                        } else if (s >= 20) {
                            finish(i, 0, 0);
                        }
                        return;
                    default:
                        if (s == 1) {
                            c.frameIndex[i] = c.frameIds2[35];
                        } else if (s == 2) {
                            c.frameIndex[i] = c.frameIds2[36];
                            c.spawnEffect(10, c.enemyX[i] + (f == 1 ? -27 : 27), c.ys[i], f ^ 1, i);
                            c.checkStrike(i, 40);
                        } else if (s >= 5) {
                            finish(i, 0, 0);
                        }
                        return;
                }
            default:
                break;
        }
        // Everyone else: aim, strike or fire at step 3, done at step 6. Melee types back off
        // afterwards (action 2), shooters stay (action 0).
        boolean melee = true;
        if (s == 3) {
            c.frameIndex[i] = c.baseFrame[i] + 5;
            switch (c.enemyType[i]) {
                case 10:
                case 11:
                case 12:
                case 16:
                case 17:
                case 18:
                    // the swing; initEffect gives these types their own kind 10 height
                    c.spawnEffect(10, c.enemyX[i] + (f == 1 ? -20 : 20), c.ys[i], f ^ 1, i);
                    break;
                default:
                    break;
            }
        }
        switch (c.enemyType[i]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            case 14:
            case 15:
            case 21:
            case 22:
            case 27:
                // a bullet along the lane; applyEffectDamage rates kind 7 by the shooter's type
                melee = false;
                shoot(i, s, 7, c.enemyX[i], c.ys[i]);
                break;
            case 11:
            case 12:
            case 19:
            case 20:
                // the types that attack across 35 px of depth throw a grenade that homes on the
                // hero's lane
                melee = false;
                shoot(i, s, 8, c.enemyX[i], c.ys[i]);
                break;
            case 9:
                // a short burst (kind 9 travels about 46 px and hits on each step)
                melee = false;
                shoot(i, s, 9, c.enemyX[i], c.ys[i]);
                break;
            default:
                if (s == 3) {
                    c.checkStrike(i, reach(c.enemyType[i]));
                }
                break;
        }
        if (s == 1) {
            c.frameIndex[i] = c.baseFrame[i] + 4;
        } else if (s >= 6) {
            finish(i, melee ? 2 : 0, melee ? c.randomInRange(6, 17) : 0);
        }
    }

    /**
     * The scripted enemy of effect kinds 78 to 80 (slot workBuffer[5]). They preset action 6, step
     * 2 and a target in workBuffer[0..1], then call this every tick: the enemy flies there. Any
     * other attack action runs as in applyEnemy.
     */
    void updateEnemy(int i) {
        GameCanvas c = canvas;
        if (c.enemyAction[i] == 6 && c.actionStep[i] >= 2 && c.actionStep[i] < 100) {
            c.actionStep[i]++;
            fly(i);
        } else {
            applyEnemy(i);
        }
    }

    /**
     * Starts the reaction to a hit: the knock-back along the hero's facing (calcMoveDistance turns
     * it into a scroll for heavy types), then, except for bosses, the attack is broken off and the
     * enemy stands stunned in its hurt frame while comboTimers runs (updateEnemies skips it).
     */
    private void react(int i, int code) {
        GameCanvas c = canvas;
        int push = 0;
        int stun = 3;
        switch (code) {
            case 3:
                // the helper companion's dash (updateAi), no damage
                push = 10;
                stun = 6;
                break;
            case 4:
                // hero states 1, 2 and 20-23
                push = 3;
                break;
            case 5:
            case 6:
                // hero states 3-6
                push = 5;
                stun = 4;
                break;
            case 9:
            case 10:
            case 11:
            case 13:
                // the closing blows, hero states 7, 8, 9 and 11
                push = 12;
                stun = 6;
                break;
            case 12:
                // the finisher, hero state 10 (setAttackState)
                push = 16;
                stun = 8;
                break;
            case 14:
            case 15:
                // hero states 12 and 31
                push = 6;
                stun = 4;
                break;
            case 16:
                // the shock of hero states 14 and 36
                push = 10;
                stun = 12;
                break;
            case 17:
                // one tick of the beam, hero state 15
                push = 2;
                break;
            case 18:
                // the lock-on of hero state 16 (effect 38, no damage)
                stun = 8;
                break;
            default:
                break;
        }
        c.comboCounts[i] = 1;
        if (push > 0) {
            int d = c.calcMoveDistance(i, push);
            c.enemyX[i] += c.facing2 == 0 ? d : -d;
        }
        if (isBoss(c.enemyType[i])) {
            c.setWaitingState(i);
            return;
        }
        c.enemyAction[i] = 0;
        c.actionStep[i] = 0;
        c.dataValues[i] = 0;
        c.frameIndex[i] = c.getSpriteHeight(i);
        c.comboTimers[i] = stun;
        c.slotCounts[i] = REACTING;
    }

    /**
     * A death: the enemy becomes a body (kinds 23), scores, and the room's counters move on.
     */
    private void kill(int i) {
        GameCanvas c = canvas;
        int t = c.enemyType[i];
        c.kinds[i] = 23;
        c.enemyAction[i] = 0;
        c.actionStep[i] = 0;
        c.comboTimers[i] = 0;
        c.codes2[i] = 0;
        c.frameIndex[i] = c.getSpriteHeight(i);
        c.dataValues[i] = -9;
        // score and combo; counts starts at 0 here, and onItemCollected takes e off the queue
        c.collectItem(i);
        if (t != 18 && t != 30) {
            // loadWave counted this enemy: bonusPoints rises to 0 (the room-clear script of tick),
            // activeCount (enemyLimit in tick) holds the enemies left, doneCount (spawnedCount)
            // the ones tick has let in. tick never lets in the types listed below.
            if (c.bonusPoints < 0) {
                c.bonusPoints++;
            }
            if (c.activeCount > 0) {
                c.activeCount--;
            }
            switch (t) {
                case 2:
                case 4:
                case 14:
                case 22:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 39:
                    break;
                default:
                    if (c.doneCount > 0) {
                        c.doneCount--;
                    }
                    break;
            }
        }
        // The boss of a boss room (initLevel's 165000) falls: the chapter-clear scene follows.
        if (c.bonusScore == 165000 && isBoss(t)) {
            c.bonusScore = 170000;
        }
    }

    /**
     * Types 23/24 leap at the hero for five steps, crossing to the hero's lane 7 px a step as their
     * lane change does, and grab at step 6 (updateObject leaves them immune from step 6 on). The
     * hold matches the hero's grabbed states, which drawObject overlays: type 23 counts actionStep
     * 101 to 115 against state 27, type 24 counts codes2 101 to 117 against state 28.
     */
    private void grab(int i, int s) {
        GameCanvas c = canvas;
        if (c.codes2[i] >= 100) {
            if (++c.codes2[i] >= 118) {
                c.codes2[i] = 0;
                finish(i, 0, 0);
            }
            return;
        }
        if (s <= 5) {
            if (s == 1) {
                c.enemyFacing[i] = c.playerX < c.enemyX[i] ? 1 : 0;
            }
            int target = c.playerX + (c.enemyFacing[i] == 1 ? 12 : -12);
            c.frameIndex[i] = c.baseFrame[i] + 7;
            c.enemyX[i] += (target - c.enemyX[i]) / (6 - s);
            int dy = c.playerY - c.ys[i];
            c.ys[i] += dy > 7 ? 7 : dy < -7 ? -7 : dy;
            c.dataValues[i] = -2 * s * (6 - s);
        } else if (s == 6) {
            c.frameIndex[i] = c.baseFrame[i];
            c.dataValues[i] = 0;
            if (c.checkNearStrike(i, 20)) {
                if (c.enemyType[i] == 23) {
                    c.actionStep[i] = 100;
                } else {
                    c.state2 = 28;
                    c.codes2[i] = 100;
                }
            }
        } else if (s >= 116 || (s >= 9 && s < 100)) {
            finish(i, 0, 0);
        }
    }

    /**
     * The plain blow: wind-up frame at step 1, the strike at step hit, reaching reach px ahead.
     */
    private void strike(int i, int s, int hit, int reach) {
        GameCanvas c = canvas;
        int f = c.enemyFacing[i];
        if (s == 1) {
            c.frameIndex[i] = c.baseFrame[i] + 4;
        } else if (s == hit) {
            c.frameIndex[i] = c.baseFrame[i] + 5;
            if (c.enemyType[i] == 35) {
                c.spawnEffect(10, c.enemyX[i] + (f == 1 ? -20 : 20), c.ys[i], f ^ 1, i);
            }
            c.checkStrike(i, reach);
        }
    }

    /**
     * Fires effect kind at step 3, heading where the enemy faces; the effect keeps the enemy slot
     * in effectData, which applyEffectDamage and initEffect read.
     */
    private void shoot(int i, int s, int kind, int x, int y) {
        if (s == 3) {
            canvas.spawnEffect(kind, x, y, canvas.enemyFacing[i], i);
        }
    }

    /**
     * Drops n bombs (kind 12) at step 2 on the hero's lane around the hero, 24 px apart and 3
     * ticks apart: the fourth spawn argument is the starting step, and kind 12 hits at step 15.
     */
    private void bombs(int i, int s, int n) {
        GameCanvas c = canvas;
        if (s == 2) {
            for (int k = 0; k < n; k++) {
                c.spawnEffect(12, c.playerX + 24 * k - 12 * (n - 1), lane(), -3 * k, i);
            }
        }
    }

    /**
     * One tick of a flight to (workBuffer[0], workBuffer[1]): a third of the way, the last pixels
     * at once. On arrival the action ends.
     */
    private void fly(int i) {
        GameCanvas c = canvas;
        int dx = c.workBuffer[0] - c.enemyX[i];
        int dy = c.workBuffer[1] - c.ys[i];
        if (dx == 0 && dy == 0) {
            finish(i, 0, 0);
            return;
        }
        if (dx != 0) {
            c.enemyFacing[i] = dx < 0 ? 1 : 0;
        }
        c.enemyX[i] += dx / 3 != 0 ? dx / 3 : dx;
        c.ys[i] += dy / 3 != 0 ? dy / 3 : dy;
    }

    /**
     * Ends an attack: base frame, no lift, the next action and its steps, and at least 10 ticks
     * before the next attack roll (updateEnemies counts cooldown down outside action 5).
     */
    private void finish(int i, int action, int step) {
        GameCanvas c = canvas;
        c.frameIndex[i] = c.baseFrame[i];
        c.dataValues[i] = 0;
        c.enemyAction[i] = action;
        c.actionStep[i] = step;
        if (c.cooldown[i] < 10) {
            c.cooldown[i] = 10;
        }
    }

    /**
     * The lane the hero stands on or nearest above, as checkStrike snaps it.
     */
    private int lane() {
        GameCanvas c = canvas;
        return c.playerY < c.laneLeft + 18 ? c.laneLeft : c.playerY < c.laneMid + 18 ? c.laneMid : c.laneRight;
    }

    /**
     * The reach of a blow: the distance at which updateEnemies starts the attack of that type.
     */
    private int reach(int t) {
        switch (t) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 21:
            case 22:
                return 120;
            case 5:
            case 6:
            case 28:
                return 60;
            case 11:
            case 12:
            case 16:
            case 17:
                return 90;
            case 13:
            case 14:
            case 15:
                return 140;
            case 18:
            case 19:
            case 20:
                return 100;
            case 25:
            case 31:
            case 32:
                return 70;
            case 26:
                return 80;
            default:
                return 50;
        }
    }

    /**
     * The boss types the cheat key kills (handleCommand -10): no stun, bodies stay, and their fall
     * ends a boss room.
     */
    private boolean isBoss(int t) {
        return t >= 33 && t <= 39 && t != 38;
    }
}
