import javax.microedition.lcdui.Canvas;

/**
 * Game screen that keeps level, player and enemy state in parallel arrays. Enemy slots 0 to 19
 * share an index across kinds, enemyType, enemyX, ys and the related arrays, and a slot is free
 * while its kinds entry is -1.
 */
public class GameCanvas extends Canvas implements Runnable {
    GameHost host;
    int laneLeft;
    int laneMid;
    int laneRight;
    int midLaneFlag;
    int bottomLaneFlag;
    int centerReady;
    public int[] bonuses = new int[4];
    public int slotTotal;
    public int actionId;
    public int actionCount;
    public int idleTimer;
    public int hitState;
    public int[] cellFlags = new int[47];
    public int waveIndex = 0;
    public int effect = 0;
    public final int[] pieceIds;
    public final int[] frameIds2;
    public final int[] imageIds;
    public int comboStage;
    public int cursor;
    public int stage;
    public int cursorImageId;
    public int substep;
    public int cursorOffsetX;
    public int clock;
    public int cursorFlipX;
    public int cursorFlipY;
    public int animating;
    public int counter;
    public int animStep;
    public int currentFrame;
    public int animIndex;
    public int drawX;
    public int drawY;
    public int frameDx;
    public int frameDy;
    public int fireCooldown;
    public int dashCooldown;
    public int bombCooldown;
    public int[] frameBuffer;
    public int queueSize;
    public int frameCounter2;
    int[] slotTimers;
    int[] stepBuffer;
    boolean initialized;
    int actionChance;
    int arrowY;
    int arrowDy;
    int bodyRight;
    int[] counts2;
    int[] partMask;
    int flags;
    public final int maxItems;
    int enemyCount;
    int countdown;
    int actionCode;
    int blinkState;
    int selected;
    int actionType;
    int state;
    int cameraY2;
    int frameDelay;
    boolean locked;
    int endReason;
    int energy2;
    int chapter;
    int actionTarget;
    int counter2;
    int bonusPoints;
    int busy;
    int stepIndex;
    int hitsType2;
    int hitsType3;
    int hitsOther;
    int hitCount;
    int levelIndex;
    int bonusScore;
    int retry;
    int panelDirty;
    int lastSlot;
    int activeCount;
    int totalCount;
    int doneCount;
    int columns;
    int difficulty;
    int state2;
    int nextState2;
    int stepCounter;
    int hp;
    int energy;
    int ammo2;
    int animFrame;
    int boardWidth;
    int animTick;
    int animFrame3;
    int pulse;
    int boardHeight;
    int isAnimating;
    int lockTimer;
    int dodgeFlag;
    int scrollDelta;
    int cooldown2;
    int accumulator;
    int facing2;
    int playerX;
    int playerY;
    int facing;
    int velocityY;
    int arrowFrame;
    int[] history;
    int fadeTimer;
    int variant;
    int blinkTicks;
    int armed;
    int cameraLocked;
    int lockView;
    int blocked2;
    int busy2;
    int replayFlag;
    int introTimer;
    int attempts2;
    int[] keyMap;
    int[] kinds;
    int[] animIndex2;
    int[] counts;
    int[] hitStates;
    int[] enemyHealth;
    int[] enemyType;
    int[] enemyAction;
    int[] actionStep;
    int[] facingFlags;
    int[] comboCounts;
    int[] comboTimers;
    int[] cooldown;
    int[] deathFlags;
    int[] actionBuffer;
    int[] enemyFacing;
    int[] enemyX;
    int[] ys;
    int[] extraBuf;
    int[] enemyVelocity;
    int[] bulletY;
    int[] objH;
    int[] baseFrame;
    int[] frameIndex;
    int[] heights;
    int[] codes2;
    int[] colorIds;
    int[] active;
    int[] effectX;
    int[] cooldowns;
    final int[] keyCodes;
    public final int maxLevel2;
    public final int gridLeft;
    int[] buttonStates;
    int[] buttonTimers;
    int barWidth;
    int[][] animations;
    int attempts;

    /**
     * Applies one key code to the current state. Every transition here zeroes actionCount, so the
     * "actionCount > 3" tests ignore presses until it has grown past 3 again.
     */
    void handleKey3(int i) {
        int i2 = 0;
        // key 106 leaves the game from any state
        if (i == 106) {
            releaseImages();
            actionType = 4;
            host.quit();
            return;
        }
        switch (state) {
            case 0:
                // In state 0 the confirm keys (-5 or 103) only set countdown to -1; the state
                // number is not changed here.
                if ((i == -5 || i == 103) && canAct() && countdown == 0) {
                    countdown = -1;
                    return;
                }
                return;
            case 1:
            // These states ignore every key except 106.
            case 11:
            case 12:
            case 36:
                return;
            case 37:
                if ((i == -5 || i == 103) && canAct() && countdown == 0) {
                    state++;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                    return;
                }
                return;
            case 38:
                if ((i == -5 || i == 103) && countdown == 0) {
                    actionType = 4;
                    return;
                }
                return;
            case 40:
                // Each of these steps waits for one specific key. Moving blinkState from 0 to 1
                // records the press once, and later presses are ignored while blinkState stays
                // nonzero.
                if ((i == -3 || i == 102) && actionCount > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 42:
                if ((i == -4 || i == 104) && actionCount > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 45:
                if ((i == -2 || i == 98) && actionCount > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 49:
                // A bodyRight of 0 or 1 accepts the press and becomes 2, and only while blinkState
                // is below 3.
                if (actionCount > 3 && blinkState < 3 && bodyRight <= 1 && (i == -5 || i == 103)) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 51:
                if (actionCount > 3 && blinkState < 3 && bodyRight <= 1 && i == 121) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 52:
                if (actionCount > 3 && blinkState < 3 && bodyRight <= 1 && i == 114) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 54:
                // Unlike the other steps, state 54 also accepts the press when bodyRight is 3.
                if (actionCount > 3 && blinkState < 3 && (bodyRight <= 1 || bodyRight == 3) && i == 118) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 56:
                // State 56 clears the first 20 active entries, sets flag bit 1 and returns to
                // state 35. Bit 1 is what lets state 34 advance normally instead of jumping to 39.
                if ((i == -5 || i == 103) && actionCount > 3 && canAct() && countdown == 0) {
                    while (i2 < 20) {
                        active[i2] = -1;
                        i2++;
                    }
                    facing2 = 1;
                    actionChance += 9;
                    flags |= 1;
                    state = 35;
                    actionId = 0;
                    actionCount = 0;
                    idleTimer = 0;
                    return;
                }
                return;
            default:
                // Any other state moves forward by one on a confirm key, once countdown is 0 and
                // actionCount exceeds 3.
                if ((i == -5 || i == 103) && countdown == 0 && actionCount > 3 && canAct()) {
                    if (state == 51 && actionCount < 13) {
                        return;
                    }
                    if (state == 46) {
                        // Leaving state 46 also moves arrowY 35 up.
                        arrowY -= 35;
                    }
                    // Without flag bit 1, state 34 skips straight to state 39.
                    if (state == 34 && (flags & 1) == 0) {
                        state = 39;
                    } else {
                        state++;
                    }
                    blinkState = 0;
                    actionId = 0;
                    actionCount = 0;
                    // idleTimer keeps its value only when the new state is 6.
                    if (state != 6) {
                        idleTimer = 0;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Resets per-level state for the current chapter and actionTarget, loads the wave, then
     * chooses one stage setup. The setups are tested in order and signal each other through
     * bonusScore, which starts here at 0.
     */
    void initLevel() {
        int i = 0;
        this.initialized = false;
        this.endReason = 0;
        this.actionId = 0;
        this.actionCount = 0;
        this.idleTimer = 0;
        this.variant = 0;
        this.fadeTimer = 0;
        this.blinkState = 0;
        this.animFrame = this.ammo2;
        this.hitState = 3;
        this.locked = false;
        this.hitsType2 = 0;
        this.hitsType3 = 0;
        this.hitsOther = 0;
        this.hitCount = 0;
        this.levelIndex = this.chapter;
        this.busy = 0;
        this.bonusScore = 0;
        this.retry = 0;
        this.cameraY2 = 0;
        this.frameDelay = 0;
        this.armed = 0;
        this.cameraLocked = 1;
        this.lockView = 0;
        this.blocked2 = 1;
        this.busy2 = 0;
        this.replayFlag = 1;
        for (int i2 = 0; i2 < 47; i2++) {
            // Copies the chapter's 47 cell values, so changes made during play leave BalanceTable
            // untouched.
            this.cellFlags[i2] = BalanceTable.chapterCells[this.chapter][i2];
        }
        // In chapter 2 with history 2, cell 41 is overridden with 5.
        if (this.history[this.chapter] == 2) {
            switch (this.chapter) {
                case 2:
                    this.cellFlags[41] = 5;
                    break;
            }
        }
        this.state2 = 33;
        this.stepCounter = 0;
        this.nextState2 = -1;
        this.boardWidth = 0;
        this.animTick = 0;
        this.animFrame3 = 0;
        this.pulse = 0;
        this.boardHeight = 0;
        this.dodgeFlag = 0;
        this.isAnimating = 0;
        this.lockTimer = 0;
        this.scrollDelta = 0;
        this.cooldown2 = 0;
        this.accumulator = 0;
        this.facing2 = 0;
        this.playerX = -20;
        this.playerY = this.laneMid;
        this.facing = 0;
        this.velocityY = 0;
        this.arrowFrame = this.frameIds2[this.variant == 8357571 ? 24 : 0];
        for (int i3 = 0; i3 < 4; i3++) {
            this.bonuses[i3] = 0;
            this.slotTotal = 0;
        }
        // actionCode becomes the first of the 16 button indices whose state is not 17. If all 16
        // are 17, actionCode keeps its previous value.
        int i4 = 0;
        while (true) {
            if (i4 >= 16) {
                break;
            }
            if (this.buttonStates[i4] != 17) {
                this.actionCode = i4;
                break;
            }
            i4++;
        }
        // Both trigger setups read playerX and playerY, so they must run after the player position
        // is set above.
        initLeftTrigger();
        initRightTrigger();
        clearFlags();
        // spawnEnemy and spawnSprite only fill slots whose kinds entry is -1. The slots are
        // therefore freed before loadWave fills them.
        resetSlots();
        // When energy2 is 50 no wave is loaded, and the lane, cooldown and stage setups below are
        // all skipped.
        if (this.energy2 != 50) {
            loadWave();
            this.midLaneFlag = 1;
            this.bottomLaneFlag = 1;
            this.centerReady = 1;
            // loadWave has just read difficulty from the stage header. Difficulty 2 clears
            // midLaneFlag, and difficulty 1 also clears centerReady.
            if (this.difficulty == 2) {
                this.midLaneFlag = 0;
            }
            if (this.difficulty == 1) {
                this.midLaneFlag = 0;
                this.centerReady = 0;
            }
            // The lanes are 35 apart, matching the 35 row step spawnEnemy uses to place enemies.
            this.laneLeft = 88;
            this.laneMid = 123;
            this.laneRight = 158;
            while (true) {
                int i5 = i;
                if (i5 < 7) {
                    this.frameBuffer[i5] = 0;
                    i = i5 + 1;
                } else {
                    this.fireCooldown = 0;
                    this.dashCooldown = 0;
                    this.bombCooldown = 0;
                    // special stages of chapter 2 that have not been cleared yet
                    if (this.chapter == 2) {
                        switch (this.actionTarget) {
                            case 3:
                                if ((this.partMask[this.chapter] & 1) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 135;
                                    break;
                                }
                                break;
                            case 9:
                                if ((this.partMask[this.chapter] & 4) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 137;
                                    break;
                                }
                                break;
                            case 13:
                                if ((this.partMask[this.chapter] & 2) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 136;
                                    break;
                                }
                                break;
                            case 24:
                                if ((this.partMask[this.chapter] & 8) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 138;
                                    break;
                                }
                                break;
                            case 35:
                                if ((this.partMask[this.chapter] & 16) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 139;
                                    break;
                                }
                                break;
                            case 42:
                                if ((this.partMask[this.chapter] & 32) == 0) {
                                    this.bonusScore = 2110000;
                                    this.actionChance = 140;
                                    break;
                                }
                                break;
                        }
                    }
                    // 2110000 is the marker set just above. Such a stage drops the enemies
                    // loadWave spawned and places a fixed group instead.
                    if (this.bonusScore == 2110000) {
                        resetSlots();
                        this.queueSize = 0;
                        this.armed = 1;
                        this.busy2 = 1;
                        this.state2 = -1;
                        this.arrowFrame = this.frameIds2[22];
                        spawnEffect(44, this.actionChance, 0, 0, 1);
                        if (this.chapter == 2) {
                            if (this.difficulty == 3) {
                                // spawnSprite returns 20 when no slot is free. resetSlots has just
                                // emptied every slot, so these calls return a real slot index for
                                // enemyFacing.
                                this.enemyFacing[spawnSprite(16, this.barWidth - 80, this.laneLeft)] = 0;
                            }
                            // Target 35 uses sprite type 20 in the middle lane, and the other
                            // targets use type 19.
                            this.enemyFacing[spawnSprite(this.actionTarget == 35 ? 20 : 19, this.barWidth - 100, this.laneMid)] = 0;
                            this.enemyFacing[spawnSprite(21, this.barWidth - 80, this.laneRight)] = 0;
                            spawnSprite(35, this.barWidth - 30, this.laneMid);
                            return;
                        }
                        return;
                    }
                    // These chapter and target pairs set retry only while history for the chapter
                    // is 0.
                    if (((this.chapter == 0 && this.actionTarget == 30) || ((this.chapter == 1 && this.actionTarget == 21) || ((this.chapter == 2 && this.actionTarget == 35) || (this.chapter == 3 && this.actionTarget == 16)))) && this.history[this.chapter] == 0) {
                        this.retry = 1;
                    }
                    // These pairs give the stage bonusScore 165000. That nonzero value also keeps
                    // the stage-type setup at the end from running.
                    if ((this.chapter == 0 && this.actionTarget == 34) || ((this.chapter == 1 && this.actionTarget == 40) || ((this.chapter == 2 && this.actionTarget == 46) || ((this.chapter == 3 && this.actionTarget == 18) || (this.chapter == 4 && this.actionTarget == 30))))) {
                        this.armed = 1;
                        this.busy2 = 1;
                        this.bonusScore = 165000;
                    }
                    // With history 2 these stages get bonusScore 630000 and state2 32; otherwise
                    // bonusPoints stays -1. counter2 records the target in both cases.
                    if ((this.chapter == 0 && this.actionTarget == 12) || ((this.chapter == 1 && this.actionTarget == 33) || ((this.chapter == 2 && this.actionTarget == 41) || (this.chapter == 3 && this.actionTarget == 17)))) {
                        spawnEffect(43, 0, 0, 0, 0);
                        this.cameraLocked = 0;
                        this.armed = 1;
                        this.bonusPoints = -1;
                        if (this.history[this.chapter] == 2) {
                            this.bonusScore = 630000;
                            this.bonusPoints = 80;
                            this.state2 = 32;
                        }
                        this.counter2 = this.actionTarget;
                    }
                    // Target 0 always ends with a nonzero bonusScore: 50000 when selected is 2,
                    // otherwise 10000 with state2 0 and playerY 500.
                    if (this.actionTarget == 0) {
                        this.armed = 1;
                        if (this.selected == 2) {
                            this.bonusScore = 50000;
                        } else {
                            this.state2 = 0;
                            this.playerY = 500;
                            this.bonusScore = 10000;
                        }
                    }
                    // Only stages left unmarked by every branch above reach the stage-type lookup.
                    if (this.bonusScore == 0) {
                        switch (BalanceTable.stageTypes[this.chapter][this.actionTarget]) {
                            case 5:
                            case 11:
                            case 15:
                            case 18:
                            case 23:
                                this.armed = 1;
                                this.lockView = 1;
                                this.cameraLocked = 0;
                                this.introTimer = 0;
                                this.attempts2 = 0;
                                this.keyMap[0] = randomInRange(0, 4);
                                this.keyMap[1] = randomInRange(0, 4);
                                this.keyMap[2] = randomInRange(0, 4);
                                this.keyMap[3] = randomInRange(0, 4);
                                this.state2 = 30;
                                this.stepCounter = 0;
                                // The start position shifts by 20 per chapter. For example,
                                // chapter 2 gives playerX 10 and cameraY2 -40.
                                this.playerX = (this.chapter * 20) + (-30);
                                this.cameraY2 = 0 - (this.chapter * 20);
                                spawnEffect(39, 0, this.laneRight, 0, 0);
                                return;
                            default:
                                return;
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Arms the left cursor only when cursor is 0 to 5 and that buttonTimers value is 9 to 12.
     * cursorOffsetX starts 25 right of playerX and clock at playerY.
     */
    void initLeftTrigger() {
        if (this.cursor >= 0 && this.cursor < 6) {
            if (this.buttonTimers[this.cursor] >= 9 && this.buttonTimers[this.cursor] <= 12) {
                this.comboStage = 1;
                this.stage = this.buttonTimers[this.cursor];
                this.cursorImageId = 0;
                this.substep = 0;
                this.cursorOffsetX = this.playerX + 25;
                this.clock = this.playerY;
                this.cursorFlipX = 0;
                this.cursorFlipY = -30;
                return;
            }
            this.comboStage = 0;
            return;
        }
        this.comboStage = 0;
    }

    /**
     * Same pattern on the other side: counter must be 0 to 5 with a buttonTimers value of 13 to
     * 16, and drawX starts 25 left of playerX.
     */
    void initRightTrigger() {
        if (this.counter >= 0 && this.counter < 6) {
            if (this.buttonTimers[this.counter] >= 13 && this.buttonTimers[this.counter] <= 16) {
                this.animating = 1;
                this.animStep = this.buttonTimers[this.counter];
                this.currentFrame = 0;
                this.animIndex = 0;
                this.drawX = this.playerX - 25;
                this.drawY = this.playerY;
                this.frameDx = 0;
                this.frameDy = -30;
                return;
            }
            this.animating = 0;
            return;
        }
        this.animating = 0;
    }

    /**
     * Frees all 20 enemy slots and puts each one back in the middle lane facing 1. Arrays such as
     * hitStates are not cleared here and are overwritten on spawn.
     */
    void resetSlots() {
        for (int i = 0; i < 20; i++) {
            this.kinds[i] = -1;
            this.animIndex2[i] = -1;
            this.enemyHealth[i] = 0;
            this.enemyType[i] = -1;
            this.enemyFacing[i] = 1;
            this.enemyX[i] = 0;
            this.ys[i] = this.laneMid;
            this.extraBuf[i] = 0;
            this.enemyVelocity[i] = 0;
            this.bulletY[i] = 0;
            this.objH[i] = 0;
            this.baseFrame[i] = FrameData.frames[0];
            this.frameIndex[i] = FrameData.frames[0];
        }
    }

    // Reads the wave layout of the current stage and spawns its enemies
    void loadWave() {
        int i = 0;
        this.stepIndex = 0;
        this.arrowY = 0;
        this.bonusPoints = 0;
        this.lastSlot = 0;
        this.activeCount = 0;
        // The stage data begins with two header values, columns then difficulty, and their product
        // is the number of cells that follow. For example, 3 columns and difficulty 2 give 6
        // cells.
        int i2 = this.stepIndex;
        this.stepIndex = i2 + 1;
        this.columns = getTileAt(this.actionTarget, i2);
        this.waveIndex = 0;
        int i3 = this.stepIndex;
        this.stepIndex = i3 + 1;
        this.difficulty = getTileAt(this.actionTarget, i3);
        this.effect = 0;
        this.arrowDy = this.columns * this.difficulty;
        this.actionChance = 0;
        this.queueSize = 0;
        this.frameCounter2 = 0;
        while (this.actionChance < this.arrowDy) {
            int i4 = this.stepIndex;
            this.stepIndex = i4 + 1;
            // Each cell starts with an enemy count, followed by that many enemy type ids.
            this.arrowY = getTileAt(this.actionTarget, i4);
            int i5 = 0;
            while (true) {
                i = i5;
                if (this.arrowY <= 0) {
                    break;
                }
                int i6 = this.stepIndex;
                this.stepIndex = i6 + 1;
                int tileAt2 = getTileAt(this.actionTarget, i6);
                // spawnEnemy reads waveIndex, effect and bonusPoints, so it must run before they
                // are updated for this enemy.
                spawnEnemy(tileAt2);
                // Types 18 and 30 are spawned but not counted. Every other enemy lowers
                // bonusPoints by 1 and raises lastSlot and activeCount.
                if (tileAt2 != 18 && tileAt2 != 30) {
                    this.bonusPoints--;
                    this.lastSlot++;
                    this.activeCount++;
                    i = i5;
                }
                i5 = i;
                this.arrowY--;
            }
            this.actionChance++;
            this.waveIndex++;
            // waveIndex is the column and effect the row. i is never changed in this loop and
            // stays 0, so the column wraps to 0 when a row is full.
            if (this.waveIndex >= this.columns) {
                this.waveIndex = i;
                this.effect++;
            }
        }
        this.panelDirty = 3000;
        this.totalCount = 3;
        this.doneCount = i;
    }

    /**
     * Sets 25 active entries to -1, while handleKey3 state 56 clears only the first 20.
     */
    void clearFlags() {
        for (int i = 0; i < 25; i++) {
            this.active[i] = -1;
        }
    }

    /**
     * Places enemy type i in the first free slot and returns its index. When all 20 slots are
     * taken it returns 20 without spawning. Each type has 10 entries in enemyStats, and entries 0
     * to 4 give starting health, bulletY, objH, the FrameData index and colorIds.
     */
    int spawnEnemy(int i) {
        int i2 = 0;
        while (i2 < 20) {
            if (this.kinds[i2] != -1) {
                i2++;
            } else {
                this.kinds[i2] = 22;
                this.animIndex2[i2] = -1;
                this.hitStates[i2] = BalanceTable.enemyStats[(i * 10) + 0];
                this.enemyHealth[i2] = this.hitStates[i2];
                this.enemyType[i2] = i;
                this.enemyAction[i2] = 12;
                this.actionStep[i2] = 11 + randomInRange(0, 9);
                this.facingFlags[i2] = randomInRange(0, 6) + 5;
                this.comboCounts[i2] = 0;
                this.comboTimers[i2] = 0;
                this.cooldown[i2] = 0;
                this.deathFlags[i2] = randomInRange(0, 4);
                this.actionBuffer[i2] = 0;
                this.enemyFacing[i2] = 1;
                // Enemies start past barWidth + 10000, one barWidth further right per column. For
                // example, waveIndex 2 gives 3 * barWidth + 10000.
                this.enemyX[i2] = this.barWidth * (1 + this.waveIndex) + 10000;
                // The row comes from effect. With a difficulty other than 3, row 0 sits 35 below
                // laneLeft, so with lanes 88/123/158 effect 0 gives 123, the middle lane.
                this.ys[i2] = this.laneLeft + (35 * (this.effect + (this.difficulty == 3 ? 0 : 1)));
                this.extraBuf[i2] = 0;
                this.enemyVelocity[i2] = 0;
                this.bulletY[i2] = BalanceTable.enemyStats[(i * 10) + 1];
                this.objH[i2] = BalanceTable.enemyStats[(i * 10) + 2];
                this.baseFrame[i2] = FrameData.frames[BalanceTable.enemyStats[(i * 10) + 3]];
                this.frameIndex[i2] = this.baseFrame[i2];
                this.heights[i2] = 0;
                this.colorIds[i2] = BalanceTable.enemyStats[(i * 10) + 4];
                this.codes2[i2] = 0;
                switch (BalanceTable.stageTypes[this.chapter][this.actionTarget]) {
                    case 5:
                    case 11:
                    case 15:
                    case 18:
                    case 23:
                        // In these stage types enemies are pulled back by 2 * barWidth + 10000.
                        // bonusPoints is minus the number of enemies already counted, so each
                        // later one sits 10 further right. For example, waveIndex 0 with
                        // bonusPoints -2 gives 20 - barWidth.
                        this.enemyX[i2] -= ((this.barWidth * 2) + 10000) + (this.bonusPoints * 10);
                        this.colorIds[i2] = 1;
                        break;
                    default:
                        // Types 2, 4, 14 and 22 keep their row position; for every other type,
                        // difficulty picks the lane.
                        switch (this.enemyType[i2]) {
                            case 2:
                            case 4:
                            case 14:
                            case 22:
                                break;
                            default:
                                switch (this.difficulty) {
                                    case 1:
                                        this.ys[i2] = this.laneMid;
                                        break;
                                    case 2:
                                        this.ys[i2] = randomInRange(0, 2) == 0 ? this.laneMid : this.laneRight;
                                        break;
                                    case 3:
                                        this.ys[i2] = randomInRange(0, 3) == 0 ? this.laneLeft : randomInRange(0, 2) == 0 ? this.laneMid : this.laneRight;
                                        break;
                                }
                        }
                        switch (this.enemyType[i2]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (this.chapter > 1) {
                                    // After chapter 1, types 0 to 8 get half again as much health,
                                    // rounded down: 5 becomes 7.
                                    this.hitStates[i2] = (this.hitStates[i2] * 3) / 2;
                                    this.enemyHealth[i2] = (this.enemyHealth[i2] * 3) / 2;
                                    break;
                                }
                                break;
                        }
                        switch (this.enemyType[i2]) {
                            case 2:
                            case 4:
                            case 14:
                            case 22:
                                if (this.enemyType[i2] == 4) {
                                    int[] iArr = this.facingFlags;
                                    iArr[i2] = iArr[i2] + 3;
                                }
                                // These types become kind 1 instead of 22 and start 50 further
                                // left.
                                this.kinds[i2] = 1;
                                this.counts[i2] = 0;
                                this.enemyAction[i2] = 0;
                                this.actionStep[i2] = 0;
                                this.enemyX[i2] -= 50;
                                break;
                            case 3:
                            case 8:
                                int[] iArr2 = this.facingFlags;
                                iArr2[i2] = iArr2[i2] + 3;
                                break;
                            case 5:
                            case 31:
                                this.enemyAction[i2] = 11;
                                this.actionStep[i2] = 0;
                                break;
                            case 6:
                            case 32:
                                this.enemyAction[i2] = 11;
                                this.actionStep[i2] = 0;
                                this.facingFlags[i2] += 3;
                                break;
                            case 18:
                                // Type 18 sets its frame, then falls through to use type 30's
                                // placement.
                                this.frameIndex[i2] = this.frameIds2[22];
                            case 30:
                                this.ys[i2] = this.laneLeft + (35 * (this.effect + (this.difficulty == 3 ? 0 : 1)));
                                // Cancels the 10000 start offset and moves the enemy a further 70
                                // left.
                                this.enemyX[i2] -= 10070;
                                break;
                            case 33:
                                this.facingFlags[i2] = 15;
                                this.enemyX[i2] = this.barWidth + (-45);
                                this.ys[i2] = this.laneMid;
                                break;
                            case 34:
                                this.enemyAction[i2] = 0;
                                this.actionStep[i2] = 0;
                                this.facingFlags[i2] = 15;
                                this.enemyX[i2] = this.barWidth + (-8);
                                this.ys[i2] = this.laneMid;
                                // Spawning type 34 also sets the shared fireCooldown to 180.
                                this.fireCooldown = 180;
                                break;
                            case 35:
                                this.enemyAction[i2] = 0;
                                this.actionStep[i2] = 0;
                                this.facingFlags[i2] = 15;
                                this.enemyX[i2] = this.barWidth + (-56);
                                this.ys[i2] = this.laneMid;
                                break;
                            case 36:
                            case 37:
                                this.enemyAction[i2] = 11;
                                this.actionStep[i2] = 0;
                                this.animations[i2] = BalanceTable.waveAnimation;
                                this.facingFlags[i2] = 15;
                                this.enemyX[i2] = this.barWidth + (-53);
                                this.ys[i2] = this.laneMid + 20;
                                spawnEffect(68, 0, 0, 0, i2);
                                break;
                            case 39:
                                this.enemyAction[i2] = 0;
                                this.actionStep[i2] = 0;
                                this.facingFlags[i2] = 15;
                                this.enemyX[i2] = this.barWidth + (-25);
                                this.ys[i2] = this.laneMid;
                                break;
                            case 40:
                                this.enemyAction[i2] = 0;
                                this.baseFrame[i2] = this.frameIds2[24];
                                this.frameIndex[i2] = this.baseFrame[i2];
                                this.enemyX[i2] = this.barWidth + (-45);
                                this.ys[i2] = this.laneMid;
                                break;
                        }
                }
                initEnemyState(i2, 1);
                return i2;
            }
        }
        return i2;
    }

    /**
     * Works like spawnEnemy, but at the given position with kind 0, a fixed actionStep of 10 and
     * no wave or stage adjustments. Returns 20 without spawning when every slot is taken.
     */
    int spawnSprite(int i, int i2, int i3) {
        int i4 = 0;
        while (i4 < 20) {
            if (this.kinds[i4] != -1) {
                i4++;
            } else {
                this.kinds[i4] = 0;
                this.animIndex2[i4] = -1;
                this.hitStates[i4] = BalanceTable.enemyStats[(i * 10) + 0];
                this.enemyHealth[i4] = this.hitStates[i4];
                this.enemyType[i4] = i;
                this.enemyAction[i4] = 12;
                this.actionStep[i4] = 10;
                this.facingFlags[i4] = randomInRange(0, 6) + 5;
                this.comboCounts[i4] = 0;
                this.comboTimers[i4] = 0;
                this.cooldown[i4] = 0;
                this.deathFlags[i4] = randomInRange(0, 4);
                this.actionBuffer[i4] = 0;
                this.enemyX[i4] = i2;
                this.ys[i4] = i3;
                this.extraBuf[i4] = 0;
                resetSprite(i4);
                // Facing is 0 when the player is right of the spawn x, otherwise 1.
                this.enemyFacing[i4] = this.playerX > i2 ? 0 : 1;
                this.bulletY[i4] = BalanceTable.enemyStats[(i * 10) + 1];
                this.objH[i4] = BalanceTable.enemyStats[(i * 10) + 2];
                this.baseFrame[i4] = FrameData.frames[BalanceTable.enemyStats[(i * 10) + 3]];
                this.frameIndex[i4] = this.baseFrame[i4];
                this.heights[i4] = 0;
                this.colorIds[i4] = BalanceTable.enemyStats[(i * 10) + 4];
                switch (i) {
                    case 29:
                        this.enemyVelocity[i4] = -15;
                        this.enemyAction[i4] = 0;
                        break;
                    case 37:
                        this.enemyAction[i4] = 0;
                        this.actionStep[i4] = 0;
                        this.animations[i4] = BalanceTable.spawnAnimation;
                        this.facingFlags[i4] = 15;
                        break;
                    case 38:
                        this.enemyAction[i4] = 0;
                        break;
                    case 40:
                        this.baseFrame[i4] = this.frameIds2[24];
                        this.frameIndex[i4] = this.baseFrame[i4];
                        break;
                }
                return i4;
            }
        }
        return i4;
    }

    /**
     * The endReason checks run in order and a later match overwrites an earlier one, so the
     * priority is 61, 60, 58, 57, 59. Each check applies only while its flags bit is clear.
     */
    void update2() {
        if ((this.flags & 32) == 0 && this.counts2[0] >= 2) {
            this.endReason = 59;
        }
        if ((this.flags & 8) == 0 && this.counts2[0] >= 1) {
            this.endReason = 57;
        }
        if ((this.flags & 16) == 0 && this.energy >= 125) {
            this.endReason = 58;
        }
        if ((this.flags & 64) == 0 && this.hp <= 250) {
            this.endReason = 60;
        }
        if ((this.flags & 128) == 0 && this.energy2 == 50 && this.bonusPoints == 38) {
            this.endReason = 61;
        }
        // Any nonzero endReason, including one set on an earlier tick, stops every game update,
        // but the footer is still drawn.
        if (this.endReason == 0) {
            updateState();
            // variant 8357571 swaps in stepAnimation and updateAttackPhase for updateState2 and
            // updatePlayerAction.
            if (this.variant == 8357571) {
                stepAnimation();
            } else {
                updateState2();
            }
            updateAi();
            updateCamera();
            // Sprites, enemies and the player action only update while bonusPoints is below 10.
            if (this.bonusPoints < 10) {
                refreshSprites();
                updateEnemies();
                if (this.variant == 8357571) {
                    updateAttackPhase();
                } else {
                    updatePlayerAction();
                }
            }
            updateEffects();
            tick();
        }
        drawFooter();
    }
}
