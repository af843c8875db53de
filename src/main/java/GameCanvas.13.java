import javax.microedition.lcdui.Canvas;

public class GameCanvas
        extends Canvas
        implements Runnable {

    Board menu;
    int laneLeft;
    int laneMid;
    int laneRight;

    public final int[] frameIds2;
    public int fireCooldown;
    public int dashCooldown;
    public int bombCooldown;

    int[] slotTimers;
    /**
     * A scratch value shared by all slots. It serves both as a per-mille attack chance and as a
     * per-tick walking speed, and each use sets it before reading it.
     */
    int actionChance;
    /**
     * Scratch attack reach in px, set just before each distance check.
     */
    int attackRange;
    int accumulator;
    int scriptState;
    int state2;
    int auxCounter;
    int facing2;
    int playerX;
    int playerY;
    /**
     * baseLine .. baseLine + barWidth is the horizontal window used for activation (±30 px),
     * type-29 removal (±50 px), and for zeroing attack chances outside it.
     */
    int baseLine;
    int busy2;
    /**
     * Per-slot state indexed 0..19. kinds: 22 waiting, 0 active, -1 removed by this method.
     */
    int[] kinds;
    int[] enemyType;
    int[] enemyAction;
    int[] actionStep;
    int[] comboTimers;
    int[] cooldown;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] bulletX;
    int[] baseFrame;
    int[] frameIndex;

    /**
     * For type 40, codes2 is a vertical selector in action 2 and an x step per tick in actions 3
     * and 4.
     */
    int[] codes2;
    public final int maxLevel2;

    String label2;
    int barWidth;
    int[][] animations;
    int auxState;

    /**
     * Runs one logic tick for the 20 enemy slots. The three shared counters advance on every call,
     * even while busy2 == 1. That way the dash and bomb delays of type 33 keep running during a
     * pause. The counters belong to the canvas, not to a slot, so one type-33 dash resets the dash
     * timer for every slot.
     */
    void updateEnemies() {
        this.fireCooldown++;
        this.dashCooldown++;
        this.bombCooldown++;
        if (this.busy2 == 1) {
            return;
        }
        // The loop bound of 20 assumes every per-slot array (kinds, enemyType, enemyAction,
        // actionStep, comboTimers, cooldown, enemyFacing, enemyX, ys, bulletX, baseFrame,
        // frameIndex, codes2, animations) holds at least 20 entries.
        for (int i = 0; i < 20; i++) {
            // A slot with kinds 22 only waits. Its x is still checked each tick, and the slot
            // turns active (kinds 0) once it comes within 30 px of the window baseLine .. baseLine
            // + barWidth. No activation happens while state2 == 30. Any kinds value other than 22
            // or 0 is skipped entirely, and -1 is what this method writes when it removes an
            // enemy.
            if (this.kinds[i] == 22) {
                // 等待中的敌人进入画面附近后激活
                if (this.state2 != 30) {
                    if (this.enemyX[i] >= (this.baseLine - 30) && this.enemyX[i] <= (this.baseLine + this.barWidth + 30)) {
                        this.kinds[i] = 0;
                    }
                }
            }
            else if (this.comboTimers[i] <= 0) {    //计时为0时才更新动作
                if (this.kinds[i] == 0) {//存活
                    switch (this.enemyAction[i]) {
                        case 0:
                        case 1:
                            // Lane adjustment runs first for actions 0 and 1, so the decisions
                            // below see the updated lane.
                            adjustEnemyLane(i);
                            break;
                        default:
                            break;
                    }

                    // The cooldown counts down on every active tick except during action 5. So the
                    // attack delay only elapses while the enemy is not attacking.
                    if ((this.enemyAction[i] != 5) && (this.cooldown[i] > 0)) {
                        this.cooldown[i]--;
                    }
                    switch (this.enemyAction[i]) {
                        case 0:
                            if (this.enemyType[i] >= 25 && this.enemyType[i] <= 28) {
                                decideEnemyAction(i);
                                animateEnemy(i);
                            }
                            else if (this.enemyType[i] == 29) {
                                animateEnemy(i);
                                this.frameIndex[i] = this.baseFrame[i];
                                // Type 29 moves 3 px per tick in its facing direction. It is
                                // removed once it is more than 50 px outside the window baseLine
                                // .. baseLine + barWidth.
                                this.bulletX[i] -= 15;
                                if (this.enemyFacing[i] == 0) {
                                    this.enemyX[i] += 3;
                                }
                                else {
                                    this.enemyX[i] -= 3;
                                }
                                if ((this.enemyX[i] < this.baseLine - 50) || (this.enemyX[i] > this.baseLine + this.barWidth + 50)) {
                                    this.kinds[i] = -1;
                                }
                                // Type 29 hits only on the exact row of the player, within 15 px
                                // of a point 10 px in front of the player. A hit spawns effect 20
                                // with flag 1 and removes this slot.
                                if ((this.playerY == this.ys[i]) && abs(this.playerX + (this.facing2 == 0 ? 10 : -10) - this.enemyX[i]) < 15) {
                                    spawnEffect(20, this.enemyX[i], this.ys[i], 1, i);
                                    this.kinds[i] = -1;
                                }
                            }
                            else if (this.enemyType[i] == 40) {
                                // While scriptState is 890000, type 40 makes no decisions in
                                // action 0 and stays where it is.
                                if (this.scriptState != 890000) {
                                    decideEnemyAction(i);
                                }
                            }
                            else {
                                decideEnemyAction(i);
                            }
                            break;
                        case 1:
                        case 12:
                            if (this.enemyType[i] == 40) {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        // Type 40 lunges over three ticks: a frame change, then 26
                                        // px, then 4 px in the facing direction, 30 px in total.
                                        // It ends in action 0 on frame frameIds2[24].
                                        this.frameIndex[i] = this.frameIds2[25];
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 26 : -26);
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 4 : -4);
                                        this.frameIndex[i] = this.frameIds2[24];
                                        this.enemyAction[i] = 0;
                                        break;
                                }
                            }
                            else if (this.enemyType[i] == 30) {
                                // Type 30 hits when three things hold: it is within 25 px of
                                // playerX ± 9 (the side follows facing2), within 4 px vertically,
                                // and the player stands exactly on laneLeft, laneMid or laneRight.
                                // On a hit it snaps to the player's row, spawns effect 20 six px
                                // to the left with flag 0, and marks the slot removed.
                                if ((abs(this.enemyX[i] - (this.playerX + (this.facing2 == 0 ? 9 : -9))) < 25) &&
                                        (abs(this.ys[i] - this.playerY) < 4) &&
                                        ((this.playerY == this.laneLeft) || (this.playerY == this.laneMid) || (this.playerY == this.laneRight))) {
                                    this.ys[i] = this.playerY;
                                    spawnEffect(20, this.enemyX[i] - 6, this.ys[i], 0, i);
                                    this.kinds[i] = -1;
                                }
                                // Type 30 homes in at 2 px per axis per tick. Each step is clamped
                                // so it never overshoots the player. For example, a gap of 1 px
                                // closes to 0 instead of flipping to -1.
                                if (this.ys[i] > this.playerY) {
                                    this.ys[i] -= 2;
                                    if (this.ys[i] < this.playerY) {
                                        this.ys[i] = this.playerY;
                                    }
                                }
                                else if (this.ys[i] < this.playerY) {
                                    this.ys[i] += 2;
                                    if (this.ys[i] > this.playerY) {
                                        this.ys[i] = this.playerY;
                                    }
                                }

                                if (this.enemyX[i] > this.playerX) {
                                    this.enemyX[i] -= 2;
                                    if (this.enemyX[i] < this.playerX) {
                                        this.enemyX[i] = this.playerX;
                                    }
                                }
                                else if (this.enemyX[i] < this.playerX) {
                                    this.enemyX[i] += 2;
                                    if (this.enemyX[i] > this.playerX) {
                                        this.enemyX[i] = this.playerX;
                                    }
                                }

                                this.actionStep[i]++;

                                // actionStep runs 1..7 and resets on 8. The bulletX offsets -11,
                                // -12, -12, -10, -9, -8, -8 then repeat, with -10 written on the
                                // reset tick, so one cycle lasts 8 ticks.
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.bulletX[i] = -11;
                                        break;
                                    case 2:
                                    case 3:
                                        this.bulletX[i] = -12;
                                        break;
                                    case 4:
                                        this.bulletX[i] = -10;
                                        break;
                                    case 5:
                                        this.bulletX[i] = -9;
                                        break;
                                    case 6:
                                    case 7:
                                        this.bulletX[i] = -8;
                                        break;
                                    default:
                                        this.actionStep[i] = 0;
                                        this.bulletX[i] = -10;
                                }
                            }
                            else {
                                // For every other type, action 1 and action 2 count actionStep
                                // down. The action drops back to 0 once the count reaches 0, but
                                // the rest of this tick still runs with the old motion.
                                this.actionStep[i]--;
                                if (this.actionStep[i] <= 0) {
                                    this.enemyAction[i] = 0;
                                }
                                switch (this.enemyType[i]) {
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                        animateEnemy(i);
                                        // enemyFacing 1 walks toward smaller x and 0 toward larger
                                        // x. The player's reference point is playerX + 5 when
                                        // facing2 == 0, else playerX - 5. Once the enemy passes
                                        // that point by 5 px, it jumps 18 px further, turns around
                                        // and switches to action 2. The 2 px step below still uses
                                        // the pre-turn direction.
                                        if (this.enemyFacing[i] == 1) {
                                            if (this.enemyX[i] - 5 < this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                                this.enemyAction[i] = 2;
                                            }
                                            this.enemyX[i] -= 2;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                                this.enemyAction[i] = 2;
                                            }
                                            this.enemyX[i] += 2;
                                        }

                                        // The attack chance is per mille, because it is compared
                                        // to randomInRange(0, 1000). For example, levelFactor 2
                                        // gives 142 + 100 = 242, about one tick in four when the
                                        // random value spreads evenly. The chance is forced to 0
                                        // outside baseLine .. baseLine + barWidth, so an enemy
                                        // never starts an attack from outside that window.
                                        this.actionChance = (142 + 50 * levelFactor(i));

                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.barWidth)) {
                                            this.actionChance = 0;
                                        }
                                        // An attack needs three things: the chance roll, the slot
                                        // still active (kinds 0), and the exact row of the player.
                                        // Only then is the horizontal distance compared with
                                        // attackRange. attackRange is a shared scratch field.
                                        // Every type that reaches this switch (25 to 28) sets it,
                                        // so no value from an earlier slot leaks in.
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.kinds[i] == 0) && (this.playerY == this.ys[i])) {
                                            switch (this.enemyType[i]) {
                                                case 25:
                                                    this.attackRange = 70;
                                                    break;
                                                case 26:
                                                    this.attackRange = 80;
                                                    break;
                                                case 27:
                                                    this.attackRange = 200;
                                                    break;
                                                case 28:
                                                    this.attackRange = 60;
                                                    break;
                                            }

                                            if (abs(this.enemyX[i] - this.playerX) < this.attackRange) {
                                                // Attacking means action 5 with actionStep reset to
                                                // 0. The next tick then handles it in case 5 and
                                                // hands it to menu.applyEnemy.
                                                this.enemyAction[i] = 5;
                                                this.actionStep[i] = 0;

                                            }

                                        }
                                        break;
                                    case 35: {
                                        // actionStep counts down, so this table is read from step
                                        // 9 to step 5. bulletX goes -5, -7, -6, -4, and step 5
                                        // clears it and returns to action 0. Type 35 moves 8 px
                                        // per tick throughout.
                                        switch (this.actionStep[i]) {
                                            case 5:
                                                this.frameIndex[i] = this.baseFrame[i];
                                                this.enemyAction[i] = 0;
                                                this.bulletX[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 6:
                                                this.bulletX[i] = -4;
                                                break;
                                            case 7:
                                                this.bulletX[i] = -6;
                                                break;
                                            case 8:
                                                this.bulletX[i] = -7;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 1);
                                                this.bulletX[i] = -5;
                                                break;
                                        }
                                        if (this.enemyFacing[i] == 1) {
                                            this.enemyX[i] -= 8;
                                        }
                                        else {
                                            this.enemyX[i] += 8;
                                        }
                                        break;
                                    }
                                    default: {
                                        switch (this.enemyType[i]) {
                                            case 18:
                                                break;
                                            case 33:
                                                // actionStep % 4 / 2 yields 0 for steps 0-1 and 1
                                                // for steps 2-3. The walk frame therefore flips
                                                // every two ticks. For example, steps 7, 6, 5, 4
                                                // give 1, 1, 0, 0.
                                                if (this.actionStep[i] % 4 / 2 == 0) {
                                                    this.frameIndex[i] = this.baseFrame[i];
                                                }
                                                else {
                                                    this.frameIndex[i] = FrameTable.frameIds[222];
                                                }
                                                break;
                                            default: {
                                                if (this.actionStep[i] % 4 / 2 == 0) {
                                                    this.frameIndex[i] = this.baseFrame[i] + 1;
                                                }
                                                else {
                                                    this.frameIndex[i] = this.baseFrame[i];
                                                }
                                                break;
                                            }
                                        }
                                        // actionChance briefly holds a walking speed in px per
                                        // tick (default 2). Type 18 gets speed 0 and never turns,
                                        // so it stands still. The field is reset to 0 further down
                                        // and then reused as the attack chance.
                                        this.actionChance = 2;
                                        switch (this.enemyType[i]) {
                                            case 3:
                                            case 4:
                                            case 6:
                                            case 15:
                                            case 17:
                                            case 32:
                                                this.actionChance = 4;
                                                break;
                                            case 11:
                                            case 19:
                                            case 31:
                                            case 5:
                                                this.actionChance = 1;
                                                break;
                                            case 9:
                                            case 7:
                                                this.actionChance = 3;
                                                break;
                                            case 33:
                                            case 8:
                                                this.actionChance = 5;
                                                break;
                                            case 18:
                                                this.actionChance = 0;
                                        }
                                        if (this.enemyFacing[i] == 1) {
                                            this.enemyX[i] -= this.actionChance;

                                            switch (this.enemyType[i]) {
                                                case 33:
                                                    if (this.enemyX[i] - 5 < this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                        this.enemyX[i] -= 18;
                                                        this.enemyFacing[i] = 0;
                                                        this.enemyAction[i] = 2;
                                                        // Type 33 enters action 2 with actionStep 10. Action
                                                        // 2 decrements first, so its first tick lands on
                                                        // step 9 of the type-33 table.
                                                        this.actionStep[i] = 10;
                                                    }
                                                    break;
                                                case 18:
                                                    break;
                                                default: {
                                                    if (this.enemyX[i] - 5 < this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                        this.enemyX[i] -= 18;
                                                        this.enemyFacing[i] = 0;
                                                        this.enemyAction[i] = 2;
                                                    }
                                                    break;
                                                }
                                            }

                                        }
                                        else {
                                            this.enemyX[i] += this.actionChance;
                                            switch (this.enemyType[i]) {
                                                case 33:
                                                    if (this.enemyX[i] + 5 > this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                        this.enemyX[i] += 18;
                                                        this.enemyFacing[i] = 1;
                                                        this.enemyAction[i] = 2;
                                                        this.actionStep[i] = 10;
                                                    }
                                                    break;
                                                case 18:
                                                    break;
                                                default: {
                                                    if (this.enemyX[i] + 5 > this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                        this.enemyX[i] += 18;
                                                        this.enemyFacing[i] = 1;
                                                        this.enemyAction[i] = 2;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // Attack chances per mille. Row types need the exact row
                                        // of the player: 142 + 50 * levelFactor, for example 192
                                        // at levelFactor 1. Types 11, 12, 19, 20 and 24 accept a
                                        // vertical gap of up to 35 px: 71 + 30 * levelFactor, for
                                        // example 101 at levelFactor 1. Type 33 gets 1000, the top
                                        // of the roll range.
                                        this.actionChance = 0;
                                        switch (this.enemyType[i]) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 10:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                            case 17:
                                            case 21:
                                            case 22:
                                            case 31:
                                            case 32:
                                                if (this.playerY == this.ys[i])
                                                {
                                                    this.actionChance = (142 + 50 * levelFactor(i));
                                                }
                                                break;
                                            case 19:
                                            case 20:
                                            case 11:
                                            case 12:
                                            case 24:
                                                if (abs(this.playerY - this.ys[i]) <= 35)
                                                {
                                                    this.actionChance = (71 + 30 * levelFactor(i));
                                                }
                                                break;
                                            case 33:
                                                if (this.playerY == this.ys[i])
                                                    this.actionChance = 1000;
                                                break;
                                            default:
                                                if (this.playerY == this.ys[i])
                                                    this.actionChance = (142 + 50 * levelFactor(i));
                                                break;
                                        }
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.barWidth)) {
                                            this.actionChance = 0;
                                        }
                                        // A passing roll needs cooldown <= 0, and it sets the
                                        // cooldown (5 ticks for types 16-22, 20 for type 27)
                                        // before the range check. A roll that then fails on
                                        // distance still uses up the cooldown.
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.cooldown[i] <= 0)) {
                                            switch (this.enemyType[i]) {
                                                case 16:
                                                case 17:
                                                case 18:
                                                case 19:
                                                case 20:
                                                case 21:
                                                case 22:
                                                    if (this.cooldown[i] == 0) {
                                                        this.cooldown[i] = 5;
                                                    }
                                                    break;
                                                case 27:
                                                    if (this.cooldown[i] == 0) {
                                                        this.cooldown[i] = 20;
                                                    }
                                                    break;
                                            }
                                            if (this.kinds[i] == 0) {
                                                // Attack reach in px, measured as the plain
                                                // horizontal distance to playerX. Types not listed
                                                // keep the default of 50.
                                                this.attackRange = 50;
                                                switch (this.enemyType[i]) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 10:
                                                    case 21:
                                                    case 22:
                                                        this.attackRange = 120;
                                                        break;
                                                    case 5:
                                                    case 6:
                                                        this.attackRange = 60;
                                                        break;
                                                    case 11:
                                                    case 12:
                                                    case 16:
                                                    case 17:
                                                        this.attackRange = 90;
                                                        break;
                                                    case 13:
                                                    case 14:
                                                    case 15:
                                                        this.attackRange = 140;
                                                        break;
                                                    case 18:
                                                    case 19:
                                                    case 20:
                                                        this.attackRange = 100;
                                                        break;
                                                    case 23:
                                                        this.attackRange = 220;
                                                        break;
                                                    case 24:
                                                        this.attackRange = 65;
                                                        break;
                                                    case 31:
                                                    case 32:
                                                        this.attackRange = 70;
                                                        break;
                                                    case 33:
                                                        this.attackRange = 70;
                                                        break;
                                                }
                                                if (abs(this.enemyX[i] - this.playerX) < this.attackRange) {
                                                    this.enemyAction[i] = 5;
                                                    this.actionStep[i] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 2: {
                            if (this.enemyType[i] == 40) {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = this.frameIds2[26];
                                        // codes2 selects the vertical drift here: 0 none, 1
                                        // downward, anything else upward. Over three ticks x moves
                                        // 30 px against the facing and y moves 35 px (5 + 25 + 5).
                                        this.ys[i] += (this.codes2[i] == 0 ? 0 : this.codes2[i] == 1 ? 5 : -5);
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? -20 : 20);
                                        this.ys[i] += (this.codes2[i] == 0 ? 0 : this.codes2[i] == 1 ? 25 : -25);
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? -10 : 10);
                                        this.ys[i] += (this.codes2[i] == 0 ? 0 : codes2[i] == 1 ? 5 : -5);
                                        this.frameIndex[i] = this.frameIds2[24];
                                        this.enemyAction[i] = 0;
                                }
                            }
                            else {
                                // Action 2 moves opposite to the facing, so the enemy backs away
                                // while it faces the player. When the countdown ends, bulletX is
                                // cleared along with the return to action 0.
                                this.actionStep[i]--;
                                if (this.actionStep[i] <= 0) {
                                    this.enemyAction[i] = 0;
                                    this.bulletX[i] = 0;
                                }
                                switch (this.enemyType[i]) {
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                        animateEnemy(i);
                                        if (this.enemyFacing[i] == 1) {
                                            if (this.enemyX[i] - 5 < this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                            }
                                            // Here the enemy retreats: facing 1 moves toward
                                            // larger x, the reverse of action 1. Turning around
                                            // does not set another action.
                                            this.enemyX[i] += 2;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                            }
                                            this.enemyX[i] -= 2;
                                        }
                                        // The chance is 30 * (levelFactor + 2) + 23, for example
                                        // 83 at levelFactor 0 and 113 at levelFactor 1. It is
                                        // lower than the 142 + 50 * levelFactor chance used in
                                        // action 1.
                                        this.actionChance = 30 * (levelFactor(i) + 2) + 23;
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.barWidth)) {
                                            this.actionChance = 0;
                                        }
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.kinds[i] == 0) && (this.playerY == this.ys[i])) {
                                            switch (this.enemyType[i]) {
                                                case 25:
                                                    this.attackRange = 70;
                                                    break;
                                                case 26:
                                                    this.attackRange = 80;
                                                    break;
                                                case 27:
                                                    this.attackRange = 200;
                                                    break;
                                                case 28:
                                                    this.attackRange = 60;
                                            }
                                            if (abs(this.enemyX[i] - this.playerX) < this.attackRange) {
                                                this.enemyAction[i] = 5;
                                                this.actionStep[i] = 0;
                                            }
                                        }
                                        break;
                                    case 33:
                                        // Type 33 backs off at 9, 8 and 6 px per tick on steps 9,
                                        // 8 and 7, then stops at step 6. On other steps,
                                        // actionChance keeps whatever value it last held and that
                                        // is used as the step.
                                        switch (this.actionStep[i]) {
                                            case 6:
                                                this.frameIndex[i] = this.baseFrame[i];
                                                this.enemyAction[i] = 0;
                                                this.bulletX[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 7:
                                                this.bulletX[i] = -4;
                                                this.actionChance = 6;
                                                break;
                                            case 8:
                                                this.bulletX[i] = -6;
                                                this.actionChance = 8;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 2);
                                                this.bulletX[i] = -7;
                                                this.actionChance = 9;
                                        }
                                        // The signs are reversed from action 1: facing 1 moves
                                        // toward larger x, so the step is a retreat.
                                        if (this.enemyFacing[i] == 1) {
                                            this.enemyX[i] += this.actionChance;
                                        }
                                        else {
                                            this.enemyX[i] -= this.actionChance;
                                        }
                                        break;
                                    case 35:
                                        switch (this.actionStep[i]) {
                                            case 5:
                                                this.frameIndex[i] = this.baseFrame[i];
                                                this.enemyAction[i] = 0;
                                                this.bulletX[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 6:
                                                this.bulletX[i] = -4;
                                                break;
                                            case 7:
                                                this.bulletX[i] = -6;
                                                break;
                                            case 8:
                                                this.bulletX[i] = -7;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 1);
                                                this.bulletX[i] = -5;
                                                break;
                                        }
                                        if (this.enemyFacing[i] == 1) {
                                            this.enemyX[i] += 8;
                                        }
                                        else {
                                            this.enemyX[i] -= 8;
                                        }
                                        break;
                                    default: {
                                        if (this.actionStep[i] % 4 / 2 == 0) {
                                            this.frameIndex[i] = (this.baseFrame[i] + 1);
                                        }
                                        else {
                                            this.frameIndex[i] = this.baseFrame[i];
                                        }
                                        this.actionChance = 2;
                                        switch (this.enemyType[i]) {
                                            case 3:
                                            case 4:
                                            case 6:
                                            case 15:
                                            case 17:
                                            case 32:
                                                this.actionChance = 4;
                                                break;
                                            case 11:
                                            case 19:
                                            case 31:
                                            case 5:
                                                this.actionChance = 1;
                                                break;
                                            case 9:
                                            case 7:
                                                this.actionChance = 3;
                                                break;
                                            case 33:
                                            case 8:
                                                this.actionChance = 5;
                                                break;
                                            case 18:
                                                this.actionChance = 0;
                                        }
                                        // The turn test runs before the move here, unlike in
                                        // action 1, and it never sets an action. The enemy keeps
                                        // counting down in action 2.
                                        if (this.enemyFacing[i] == 1) {
                                            if (this.enemyX[i] - 5 < this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                            }
                                            this.enemyX[i] += this.actionChance;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.facing2 == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                            }
                                            this.enemyX[i] -= this.actionChance;
                                        }
                                        // Retreat chances are lower than the advance chances of
                                        // action 1: 83 + 30 * levelFactor for the row types, 51 +
                                        // 20 * levelFactor for the vertical-range types, and a
                                        // flat 50 on the same row for all others.
                                        this.actionChance = 0;
                                        switch (this.enemyType[i]) {
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 10:
                                            case 13:
                                            case 14:
                                            case 16:
                                            case 17:
                                            case 21:
                                            case 22:
                                            case 31:
                                            case 32:
                                                if (this.playerY == this.ys[i])
                                                {
                                                    this.actionChance = (83 + 30 * levelFactor(i));
                                                }
                                                break;
                                            case 19:
                                            case 20:
                                            case 11:
                                            case 12:
                                            case 24:
                                                if (abs(this.playerY - this.ys[i]) <= 35) {
                                                    this.actionChance = (51 + 20 * levelFactor(i));
                                                }
                                                break;
                                            default:
                                                if (this.playerY == this.ys[i])
                                                {
                                                    this.actionChance = 50;
                                                }
                                                break;
                                        }
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.barWidth)) {
                                            this.actionChance = 0;
                                        }
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.cooldown[i] <= 0)) {
                                            switch (this.enemyType[i]) {
                                                case 16:
                                                case 17:
                                                case 18:
                                                case 19:
                                                case 20:
                                                case 21:
                                                case 22:
                                                    if (this.cooldown[i] == 0) {
                                                        this.cooldown[i] = 5;
                                                    }
                                                    break;
                                                case 27:
                                                    if (this.cooldown[i] == 0) {
                                                        this.cooldown[i] = 20;
                                                    }
                                                    break;
                                            }
                                            if (this.kinds[i] == 0) {
                                                this.attackRange = 50;
                                                switch (this.enemyType[i]) {
                                                    case 1:
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 10:
                                                    case 21:
                                                    case 22:
                                                        this.attackRange = 120;
                                                        break;
                                                    case 5:
                                                    case 6:
                                                        this.attackRange = 60;
                                                        break;
                                                    case 11:
                                                    case 12:
                                                    case 16:
                                                    case 17:
                                                        this.attackRange = 90;
                                                        break;
                                                    case 13:
                                                    case 14:
                                                    case 15:
                                                        this.attackRange = 140;
                                                        break;
                                                    case 18:
                                                    case 19:
                                                    case 20:
                                                        this.attackRange = 100;
                                                        break;
                                                    case 23:
                                                        this.attackRange = 220;
                                                        break;
                                                    case 24:
                                                        this.attackRange = 65;
                                                        break;
                                                    case 31:
                                                    case 32:
                                                        this.attackRange = 70;
                                                    default:
                                                        break;
                                                }
                                                if (abs(this.enemyX[i] - this.playerX) < this.attackRange) {
                                                    this.enemyAction[i] = 5;
                                                    this.actionStep[i] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        case 3:
                            if (this.enemyType[i] == 40) {
                                this.actionStep[i]++;
                                switch (actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = this.frameIds2[25];
                                        // In actions 3 and 4, type 40 reads codes2 as an x step
                                        // per tick instead of a selector. The move covers three
                                        // times that in x and 35 px in y.
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] -= 5;
                                        break;
                                    case 2:
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] -= 25;
                                        break;
                                    case 3:
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] -= 5;
                                        this.frameIndex[i] = this.frameIds2[24];
                                        this.enemyAction[i] = 0;
                                }
                            }
                            else if ((this.enemyType[i] == 23) || (this.enemyType[i] == 24)) {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 7);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        break;
                                    case 5:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        // Types 23 and 24 hold frame baseFrame + 7 and move 7 px
                                        // on each of steps 1 to 5, 35 px in total. Step 5 ends the
                                        // action. The continue on step 5 and above skips the
                                        // shared 7 px move below and goes on to the next slot.
                                        this.ys[i] -= 7;
                                        this.bulletX[i] = 0;
                                        this.enemyAction[i] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                                this.ys[i] -= 7;
                                this.bulletX[i] = 0;
                            }
                            else {
                                // The other types rise 10, 12, 7, 5 and 1 px, which adds up to 35
                                // px, the same total as types 23, 24 and 40. bulletX runs -10, -9,
                                // -8, -4, 0.
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.ys[i] -= 10;
                                        this.bulletX[i] = -10;
                                        break;
                                    case 2:
                                        this.ys[i] -= 12;
                                        this.bulletX[i] = -9;
                                        break;
                                    case 3:
                                        this.ys[i] -= 7;
                                        this.bulletX[i] = -8;
                                        break;
                                    case 4:
                                        this.ys[i] -= 5;
                                        this.bulletX[i] = -4;
                                        break;
                                    case 5:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        this.ys[i] -= 1;
                                        this.bulletX[i] = 0;
                                        this.enemyAction[i] = 0;
                                }
                            }
                            break;
                        case 4:
                            if (this.enemyType[i] == 40) {
                                this.actionStep[i]++;
                                switch (actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = this.frameIds2[25];
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] += 5;
                                        break;
                                    case 2:
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] += 25;
                                        break;
                                    case 3:
                                        this.enemyX[i] += this.codes2[i];
                                        this.ys[i] += 5;
                                        this.frameIndex[i] = this.frameIds2[24];
                                        this.enemyAction[i] = 0;
                                }
                            }
                            else if ((this.enemyType[i] == 23) || (this.enemyType[i] == 24)) {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 7);
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        break;
                                    case 5:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        this.ys[i] += 7;
                                        this.bulletX[i] = 0;
                                        this.enemyAction[i] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                                // The downward counterpart of the rise in action 3. It covers the
                                // same 35 px over five steps, and step 5 skips this trailing move
                                // through continue.
                                this.ys[i] += 7;
                                this.bulletX[i] = 0;
                            }
                            else {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    // The mirror of the action 3 rise: 1, 5, 7, 12 and 10 px down
                                    // (35 px in total), with bulletX -4, -8, -9, -10, 0.
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.ys[i] += 1;
                                        this.bulletX[i] = -4;
                                        break;
                                    case 2:
                                        this.ys[i] += 5;
                                        this.bulletX[i] = -8;
                                        break;
                                    case 3:
                                        this.ys[i] += 7;
                                        this.bulletX[i] = -9;
                                        break;
                                    case 4:
                                        this.ys[i] += 12;
                                        this.bulletX[i] = -10;
                                        break;
                                    case 5:
                                        this.frameIndex[i] = baseFrame[i];
                                        this.ys[i] += 10;
                                        this.bulletX[i] = 0;
                                        this.enemyAction[i] = 0;
                                }
                            }
                            break;
                        case 5:
                            // Type 33 picks action 6 or 7 at random. Once dashCooldown exceeds 140
                            // it uses action 9 instead. bombCooldown is checked only on such a
                            // dash tick, so action 10 needs both counters past their limits (140
                            // and 180) at the same moment. Both counters are shared by all slots.
                            switch (this.enemyType[i]) {
                                case 33:
                                    this.enemyAction[i] = 6;
                                    if (randomInRange(0, 2) == 0) {
                                        this.enemyAction[i] = 7;
                                    }
                                    if (this.dashCooldown > 140) {
                                        this.dashCooldown = 0;
                                        this.enemyAction[i] = 9;
                                        if (this.bombCooldown > 180) {
                                            this.bombCooldown = 0;
                                            this.enemyAction[i] = 10;
                                        }
                                    }
                                // After the choice, every attacking type falls through to
                                // menu.applyEnemy(i) with its current action.
                                default:
                                    break;
                            }
                            this.menu.applyEnemy(i);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            // Actions 6 to 10 are handled entirely by menu.applyEnemy(i).
                            this.menu.applyEnemy(i);
                            break;
                        case 11:
                            if ((this.enemyType[i] != 36) && (this.enemyType[i] != 37)) {
                                // 向前跳跃
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.bulletX[i] = -24;
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.bulletX[i] = -24;
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.bulletX[i] = -23;
                                        break;
                                    case 4:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.bulletX[i] = -22;
                                        break;
                                    case 5:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.bulletX[i] = -14;
                                        break;
                                    case 6:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.bulletX[i] = -5;
                                        break;
                                    case 7:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 5 : -5);
                                        this.bulletX[i] = 0;
                                        this.enemyAction[i] = 0;
                                        break;
                                }
                            }
                            else {
                                // 按步数切换动画序列
                                this.actionStep[i]++;
                                // Steps not listed keep the sequence already set: openSeq for
                                // steps 1-13, pulseSeqA for 15-20 and closeSeq for 41-45. The
                                // action ends on step 46, so one full cycle lasts 46 ticks.
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.animations[i] = BossAnimations.openSeq;
                                        break;
                                    case 14:
                                        this.animations[i] = BossAnimations.windupSeq;
                                        break;
                                    case 15:
                                    case 22:
                                    case 24:
                                    case 26:
                                        this.animations[i] = BossAnimations.pulseSeqA;
                                        break;
                                    case 21:
                                    case 23:
                                    case 25:
                                    case 27:
                                        this.animations[i] = BossAnimations.pulseSeqB;
                                        break;
                                    case 28:
                                        this.animations[i] = BossAnimations.burstSeq;
                                        break;
                                    case 29:
                                        this.animations[i] = BossAnimations.riseSeq;
                                        break;
                                    case 30:
                                        this.animations[i] = BossAnimations.spinSeq;
                                        break;
                                    case 31:
                                        this.animations[i] = BossAnimations.strikeSeq;
                                        break;
                                    case 32:
                                        this.animations[i] = BossAnimations.holdSeq;
                                        break;
                                    case 33:
                                        this.animations[i] = BossAnimations.flashSeq;
                                        break;
                                    case 34:
                                        this.animations[i] = BossAnimations.holdSeq;
                                        break;
                                    case 35:
                                        this.animations[i] = BossAnimations.recoilSeq;
                                        break;
                                    case 36:
                                        this.animations[i] = BossAnimations.slamSeq;
                                        break;
                                    case 37:
                                        this.animations[i] = BossAnimations.shakeSeq;
                                        break;
                                    case 38:
                                        this.animations[i] = BossAnimations.settleSeq;
                                        break;
                                    case 39:
                                        this.animations[i] = BossAnimations.fadeSeq;
                                        break;
                                    case 40:
                                        this.animations[i] = BossAnimations.recoverSeq;
                                        break;
                                    case 41:
                                        this.animations[i] = BossAnimations.closeSeq;
                                        break;
                                    case 46:
                                        this.enemyAction[i] = 0;
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
