import javax.microedition.lcdui.Graphics;

/**
 * The part of the game the canvas keeps in its field board: the backdrops behind the story, the
 * lab and the battle room, and the enemy work the canvas hands over each battle tick (hit
 * reactions, deaths and bodies in updateReaction, the attacks of actions 5 to 10 in
 * updateAttack, also for the scripted enemy of effect kinds 78 to 80). It only reads and writes
 * the canvas fields; the constructor draws nothing, since it runs inside the canvas constructor
 * before the back buffer exists.
 */
public class Board {
    GameCanvas canvas;

    /**
     * hitCodes while an enemy reels from a hit. The contact tests of updateTransformedPlayerHits
     * and updatePlayerHits count 19 as harmless, and no canvas code sets it.
     */
    static final int REACTING = 19;

    /**
     * Ticks an enemy reels in its hurt frame after a hit; updateEnemies skips it meanwhile.
     */
    static final int STUN = 4;

    /**
     * Ticks a body lies before its slot is freed. A body can be searched from bodyTicks 3 on.
     */
    static final int BODY_TICKS = 150;

    public Board(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The backdrop behind the frame, drawn right after clearScreen: 1 is the dark page under the
     * white scrolling text (story, ending), which clearScreen's black already is; 0 fills the whole
     * screen with the room behind the lab and tutorial scene. Like clearScreen, the fill ignores
     * the current translation.
     */
    void drawBackdrop(int mode) {
        if (mode == 1) {
            return;
        }
        Graphics g = canvas.graphics;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.setColor(2368597);
        g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        g.translate(tx, ty);
    }

    /**
     * The room behind the battle, drawn every battle frame translated by 60 and clipped to the
     * playfield. A wall, then the floor from just above the top lane, shaking with the sprites
     * (shakeOffsetY). map (Levels.maps) would pick the room picture; there is only this one.
     */
    void drawRoom(int map) {
        Graphics g = canvas.graphics;
        int width = canvas.canvasWidth - 60;
        int floor = (canvas.shakeOffsetY + canvas.laneTop - 20) * 14 / 10 + canvas.cameraY;
        g.setColor(2368597);
        g.fillRect(0, 0, width, canvas.canvasHeight);
        g.setColor(4210752);
        g.fillRect(0, floor, width, canvas.canvasHeight - floor);
    }

    /**
     * A kill, after scoreKill has added the score and the combo: the enemy leaves the queue of
     * enemies to defeat (its entries blink out, see drawQueue).
     */
    void onKill(int e) {
        canvas.updateQueue(e, 0);
    }

    /**
     * One battle tick of slot i before updateEnemies: the reaction to a hit that applyHeroHit or
     * applyFinisherHit put in hitCodes (its damage is already applied), the fall of an enemy whose
     * health is gone, and the body it leaves.
     */
    void updateReaction(int i) {
        GameCanvas c = canvas;
        if (c.kinds[i] == 23) {
            // scoreKill started bodyTicks at 0; the body can be searched from 3 on.
            if (++c.bodyTicks[i] >= BODY_TICKS) {
                c.kinds[i] = -1;
            }
            return;
        }
        // Empty slots and enemies still waiting off-screen have nothing to do.
        if (c.kinds[i] == -1 || c.kinds[i] == 22) {
            return;
        }
        // ticksSinceHit counts the ticks since the last hit; the health bar is lit from 1 to 25.
        if (c.ticksSinceHit[i] > 0 && c.ticksSinceHit[i] <= 25) {
            c.ticksSinceHit[i]++;
        }
        int code = c.hitCodes[i];
        if (code > 0 && code != REACTING && code != 23) {
            // A new hit: knocked back along the hero's facing (calcMoveDistance turns it into a
            // scroll for heavy types), harder by the closing blows of a combo; the attack is
            // broken off and the enemy reels.
            int d = c.calcMoveDistance(i, code >= 9 && code <= 13 ? 16 : 6);
            c.enemyX[i] += c.playerFacing == 0 ? d : -d;
            c.ticksSinceHit[i] = 1;
            c.enemyAction[i] = 0;
            c.actionStep[i] = 0;
            c.enemyJumpOffset[i] = 0;
            c.frameIndex[i] = c.baseFrame[i] + 5;
            c.stunTimers[i] = STUN;
            c.hitCodes[i] = REACTING;
        } else if (code == REACTING) {
            // then it stands again, or falls
            if (--c.stunTimers[i] <= 0) {
                c.frameIndex[i] = c.baseFrame[i];
                c.endReaction(i);
            }
        } else if (code != 23 && c.enemyHealth[i] <= 0) {
            // health taken without a hit code (the lock-on beam of hero state 16)
            c.endReaction(i);
        }
        if (c.hitCodes[i] == 23) {
            kill(i);
        }
    }

    /**
     * One tick of the attack in enemyAction[i] (5 to 10): the attack frame, the blow at step 4,
     * and at step 8 a cooldown before the next attack. updateEnemies never leaves these actions by
     * itself: the plain types (below 33) back off for a while (action 2), the bosses and types 38
     * and 40 choose their next action at once (action 0).
     */
    void updateAttack(int i) {
        GameCanvas c = canvas;
        int s = ++c.actionStep[i];
        if (s == 1) {
            c.frameIndex[i] = c.getAttackFrame(i);
        } else if (s == 4) {
            // 50 px is the reach from which a plain enemy starts its attack (updateEnemies).
            c.checkStrike(i, 50);
        } else if (s >= 8) {
            c.frameIndex[i] = c.baseFrame[i];
            c.enemyAction[i] = c.enemyType[i] < 33 ? 2 : 0;
            c.actionStep[i] = c.enemyType[i] < 33 ? c.randomInRange(6, 17) : 0;
            c.cooldown[i] = 10;
            if (c.enemyType[i] == 39) {
                // Type 39 takes its next action from workBuffer[6] (decideEnemyAction): it
                // alternates 6 and 7, and each starts the clock (dashCooldown) of its immune window
                // in applyHeroHit again.
                c.workBuffer[6] ^= 1;
                c.dashCooldown = 0;
            }
        }
    }

    /**
     * A death: the enemy becomes a body (kinds 23), scores, and the room's counters move on.
     */
    private void kill(int i) {
        GameCanvas c = canvas;
        int t = c.enemyType[i];
        c.kinds[i] = 23;
        c.frameIndex[i] = c.baseFrame[i] + 6;
        c.scoreKill(i);
        if (t != 18 && t != 30) {
            // loadWave counted this enemy: sceneFrame rises to 0 (the room-clear script of tick),
            // enemiesLeft holds the enemies left, enemiesOnField the ones on the field that tick
            // let in (it never lets in the types listed below).
            if (c.sceneFrame < 0) {
                c.sceneFrame++;
            }
            if (c.enemiesLeft > 0) {
                c.enemiesLeft--;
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
                    if (c.enemiesOnField > 0) {
                        c.enemiesOnField--;
                    }
                    break;
            }
        }
        // The chapter's first kill while enemies remain raises firstDropState to 1: that brings up
        // the loot tip (updateBattle, activeTip 57), and the next search drops a bolt (dropLoot).
        // After the last kill the room-clear scene locks the keys (busy), and the tip could not be
        // closed.
        if (c.sceneFrame < 0 && c.firstDropState[c.chapter] == 0) {
            c.firstDropState[c.chapter] = 1;
        }
        // The boss of a boss room falls (the rooms and types the cheat key kills in
        // handleCommand): the chapter-clear scene follows. The room is tested, not initLevel's
        // 165000, because chapter 4's walk-in clears that scene.
        if ((c.chapter == 0 && c.roomId == 34 || c.chapter == 1 && c.roomId == 40 || c.chapter == 2 && c.roomId == 46
                || c.chapter == 3 && c.roomId == 18 || c.chapter == 4 && c.roomId == 30) && t >= 33 && t != 38 && t != 40) {
            c.sceneId = 170000;
        }
    }
}
