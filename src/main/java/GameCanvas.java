import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a MIDP Canvas that is also a Runnable, so it can be handed to a Thread such as
 * gameThread. The platform calls paint and key events on its own event thread, so fields touched
 * by both threads are shared between them.
 */
public class GameCanvas extends Canvas implements Runnable {
    Boltman midlet;

    Font font;

    Thread gameThread;

    Random random;

    Graphics graphics;

    Image backBuffer;

    Graphics backGraphics;

    Graphics savedGraphics;

    GameHost host;

    GameEngine engine;

    Board menu;

    boolean canAct = false;

    int fireTimer = 0;

    int lastTurn;

    int laneLeft;

    int laneMid;

    int laneRight;

    int midLaneFlag;

    int bottomLaneFlag;

    int centerReady;

    /**
     * The three saved settings start at 0 until something is stored in them.
     */
    int savedSound = 0;

    int savedVibe = 0;

    int savedSpeed = 0;

    int textHalfWidth = 0;

    int frameDelay2 = 1166;

    boolean isActive = true;

    int level2 = 2;

    int hitDamage = 2;

    /**
     * This starts false while firstFrame starts true, so a new canvas begins in its
     * not-yet-started state.
     */
    boolean started = false;

    long frameStartTime = 0L;

    boolean firstFrame = true;

    /**
     * There are twenty-two entries, indexed 0..21. Index 14 holds -1, the only negative value, so
     * code that sums or compares these entries has to allow for a negative result. The many zeros
     * are distinct from it.
     */
    int[] gridCost = {0, 451, 729, 0, 92, 217, 217, 396, 124, 357, 0, 470, 0, 0, -1, 190, 660, 0, 466, 408, 419, 0};

    /**
     * There are sixteen entries: the eight-step run 2, 1, 0, 0, 0, 0, 1, 2 written twice. Stepping
     * an index modulo 8 or modulo 16 therefore yields the same values, and every entry lies in
     * 0..2. For example, index 9 gives 1, the same as index 1.
     */
    public final int[] bounceOffsets = {2, 1, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 2};

    /**
     * This is an identity table: entry i equals i for i in 0..5. A lookup here returns its own
     * index, yet still throws for any index outside 0..5.
     */
    public final int[] laneIndex = {0, 1, 2, 3, 4, 5};

    /**
     * There are four slots, all zero at construction.
     */
    public int[] bonuses = new int[4];

    public int dialogResult;

    /**
     * There are twenty slots that stay null until assigned, so each must be filled before it is
     * drawn or measured.
     */
    String[] labels = new String[20];

    public int actionId;

    public int actionCount;

    public int actionParam;

    public int charIndex;

    public int idleTimer;

    public int hitState;

    // powers of ten for digit extraction
    public final int[] scoreSteps = {1, 10, 100};

    /**
     * There are forty-seven flags, all zero until set, with valid indexes 0..46.
     */
    public int[] cellFlags = new int[47];

    public int pageIndex = 0;

    public int waveIndex = 0;

    public int effect = 0;

    public int currentCell = 0;

    public int selectedCell = 0;

    public int selectedIndex = 0;

    /**
     * There are seven entries, indexes 0..6. The array is not final, so other code may replace the
     * whole table as well as single entries.
     */
    public int[] keyValues = {58, 38, 44, 52, 57, 55, 130};

    /**
     * This and every later final field without an initializer must be assigned exactly once in
     * each constructor, and cannot be read before that. A constructor that skips one of them will
     * not compile.
     */
    public final int limit1;

    public final int maxItems2;

    public final int viewHeight;

    public final int gridWidth;

    public final int gridHeight;

    public final int spacingX;

    public final int spacingY;

    public final int[] offsetsX;

    public final int[] cardImages;

    public final int[] frameIds2;

    public final int[] frames;

    public final int[] frameIndices;

    public final int[] cellSprites;

    public final int[] images2;

    public final int[] tileIds;

    public final int[] frameIds;

    public final int maxTurns;

    public final int[] frameImages;

    public final int[] frames2;

    public final int[] waveSizes;

    public final int[] sizeTable;

    public final int[] colorTable;

    public final int[] mapTiles;

    public final int[] buttonImages;

    public final int[] barImages;

    public final int[] spriteImages;

    public final int speedBase;

    public final int speedCap;

    public final int[] hitFrames;

    public final int[] animFrames2;

    public final int[] gameIds;

    public int comboStage;

    public int stateCounter;

    public int stage;

    public int substep;

    public int cursorOffsetX;

    public int clock;

    public int chance;

    public int drawX;

    public int drawY;

    public int frameDx;

    public int frameDy;

    public int[] directionDx;

    public int[] directionDy;

    public int[] pathSteps;

    public int scrollX;

    public int scrollY;

    public int pathLength;

    public int pathIndex;

    public int hudHeight;

    public int stepX;

    public int stepY;

    public int stepDx;

    public int stepDy;

    public final int[] frameOffsetX;

    public final int[] frameOffsetY;

    public int workX;

    public int workY;

    public int workIndex;

    public int[] workBuffer;

    public int workCount;

    public final int[] cellColors;

    public final int[] rowIndex;

    public final int[] damageTable;

    public final int[] bonusTable2;

    public int bufferSize;

    public int[] tempRow;

    public int[] tempCol;

    public int[] tempValue;

    public int queueSize;

    public int stepIndex;

    public int[] frameOffsets;

    public int[] facingSeq;

    public int[] bossFrames;

    public int[] buffer;

    public final int screenWidth;

    public final int maxLevel;

    boolean touching;

    int slotIndex;

    long lastTime;

    boolean paused;

    boolean dirty;

    int slotCount;

    int[] slotTimers;

    int[] stepBuffer;

    int selectedSlot;

    int cameraY;

    int baseY;

    int tickCounter;

    int hitCounter;

    int originX;

    int originY;

    int centerX;

    int centerY;

    int centerOffset;

    boolean initialized;

    int actionChance;

    int arrowY;

    int arrowDy;

    int bodyRight;

    int attackRange;

    String statusText;

    int menuCount;

    int fadeLevel;

    int[] savedState;

    /**
     * This is final but has no initializer, so it is assigned in the constructor. After that the
     * reference cannot change, though its entries still can.
     */
    final int[] bitMasks;

    final int[] powerMasks;

    int exitCode;

    int drawMode;

    int cursor3;

    int rowCount;

    int checksum;

    int exitRequested;

    int slot;

    int speed;

    int clearCount;

    int clearTarget;

    int[] counts2;

    int[] flags2;

    int hasBonus;

    int phase;

    int combo;

    int[] partMask;

    int flags;

    public final int mapWidth;

    public final int mapHeight;

    public final int tileSize;

    public final int panelWidth;

    public final int panelHeight;

    public final int bossLimit;

    public final int startX;

    public final int startY;

    public final int endX;

    int enemyCount;

    int moveCount;

    int countdown;

    int optionIndex;

    int helpPage;

    int barLength;

    int confirmChoice;

    int actionCode;

    int alertType;

    int flashCounter;

    int blinkState;

    int blinkTimer;

    int alertTimer;

    /**
     * This stays null until allocated. Both dimensions are chosen where it is created, and its
     * rows may differ in length.
     */
    int[][] hitBoxes;

    int colorIndex;

    int xOffset;

    int selected;

    int actionType;

    int yOffset;

    int hintTimer;

    int state;

    int cameraY2;

    int frameDelay;

    boolean waiting;

    int endReason;

    int chapter;

    int[] chapterFlags;

    int actionTarget;

    int busy;

    int hitsType2;

    int hitsType3;

    int hitsOther;

    int bossStep;

    int healthMax;

    int bonusScore;

    int retry;

    int panelDirty;

    int lastSlot;

    int activeCount;

    int totalCount;

    int doneCount;

    int armed2;

    int waitTicks;

    int state2;

    int nextState2;

    int stepCounter;

    int bossHits;

    int bossPhase;

    int bossX;

    int bossY;

    int bossDelay;

    int[] levelCosts;

    int[] levelProgress;

    int[] endValues;

    int maxHp;

    int limitValue;

    int hp;

    int energy;

    int animatedValue;

    int idle;

    int gaugeValue;

    int ammo2;

    int savedAmmo;

    int animFrame;

    int fuel;

    int boardWidth;

    int animTick;

    int animFrame3;

    int turnIndex;

    int boardHeight;

    int isAnimating;

    int lockTimer;

    int level;

    int vibeFlag;

    int phase2;

    int scrollDelta;

    int cooldown2;

    int accumulator;

    int facing2;

    int facing;

    int velocityY;

    int arrowFrame;

    int hitTimer;

    int jumpLimit;

    int needRefresh;

    int jumpHeight;

    public final int jumpSpeed;

    int jumpTimer;

    int[] history;

    public final int maxFrames;

    final int[] frameOrder;

    int[] keyOrder;

    int cursorPos;

    int gaugeMax;

    int fadeTimer;

    public final int dirIndex;

    String titleString;

    int showMode;

    int blinkTicks;

    int hitCount;

    int[] sequence;

    int currentItem;

    int curY;

    int prev2X;

    int cursor2;

    int armed;

    int cameraLocked;

    int lockView;

    int blocked2;

    int baseLine;

    int menuShiftY;

    int cameraShift;

    int replayFlag;

    int repeatCount;

    int pauseFlag;

    int introTimer;

    int attempts2;

    boolean replaying;

    int elapsed;

    int attempts;

    int[] keyMap;

    int[] kinds;

    int[] slotCounts;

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

    int[] itemCounts;

    int[] enemyFacing;

    int[] enemyX;

    int[] ys;

    int[] extraBuf;

    int[] dataValues;

    int[] bulletY;

    int[] objH;

    int[] baseFrame;

    int[] frameIndex;

    int[] heights;

    int[] codes2;

    int[] colorIds;

    int[] colorValues;

    final int[] weights;

    int[] active;

    int[] bufferOwners;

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

    final int[] keyCodes;

    final int[] fadeSteps;

    int[] bonus;

    public final int lineCount;

    public final int modeFirst;

    public final int modeSecond;

    public final int modeThird;

    final int[] drawn;

    int[][] cellKind;

    int[] skillSlots;

    public final int levelOne;

    public final int zoneDepth;

    public final int levelFour;

    public final int maxLevel2;

    int dialogType;

    int pendingAction;

    int bossTimer;

    int bossCooldown;

    public final int maxHealth;

    public final int roundTime;

    public final int startAngle;

    final int[] scoreTiers;

    final int[] offsets;

    int[] displayedValues;

    final int[] bonusTable;

    final int[] rewardValues;

    final int[] itemCosts;

    final int[] costTable;

    final int[] scoreTable;

    public final int cellSize;

    public final int lineHeight;

    public final int noSelection;

    public final int menuState;

    public final int stateOne;

    public final int colorCount;

    public final int stateFour;

    public final int stateFive;

    public final int stateSix;

    public final int stateSeven;

    public final int stateEight;

    public final int stateNine;

    public final int stateTen;

    public final int stateEleven;

    public final int gapY;

    public final int stateThirteen;

    public final int stateFourteen;

    public final int stateFifteen;

    public final int stateSixteen;

    public final int stateSeventeen;

    public final int margin;

    public final int stateNineteen;

    public final int stateTwenty;

    public final int stateTwentyOne;

    public final int stateTwentyTwo;

    public final int stateTwentyThree;

    public final int stateTwentyFour;

    public final int gridRight;

    public final int soundOn;

    public final int soundMusic;

    public final int depth;

    public final int height;

    public final int soundAlarm;

    public final int soundHit;

    public final int soundJump;

    public final int soundLand;

    public final int soundCoin;

    public final int soundBonus;

    int[] bgX;

    int[] bgY;

    String titleText;

    String helpText;

    String detailText;

    String label2;

    String fullText;

    int focusIndex;

    final int[] barOffsetsA;

    final int[] barOffsetsB;

    int[] damageSteps;

    int[][] mapRegions;

    int rowStart;

    int colStart;

    int rowEnd;

    int colEnd;

    int menuFlag;

    int[] shopCounts;

    int busyFlag;

    int barWidth;

    int barHeight;

    int boardTop;

    int anchorX;

    int frameCounter;

    int animPhase;

    int animTick2;

    int dirty2;

    int loadCount;

    Image[] images;

    int[] caseCounts;

    boolean[] imageLoaded;

    int loadedImages;

    int index;

    int loadState;

    int currentLevel;

    int turnCount;

    int bossMode;

    int[][] animations;

    int scrollOffset;

    int scrollLimit;

    int scrollStep;

    int scrollTimer;

    boolean scrolling;

    public String[] menuItems;

    int menuIndex;

    int menuTop;

    int menuSize;

    int menuX;

    int menuY;

    int menuWidth;

    int menuHeight;

    int menuTimer;

    String messageText;

    int messageIndex;

    int messageLines;

    int messageX;

    int messageY;

    int messageWidth;

    int messageHeight;

    String[] lineTexts;

    String[] wrappedLines;

    int lineTotal;

    int[] lineStarts;

    int[] lineEnds;

    String[] optionTexts;

    int optionCount;

    boolean keyUp;

    boolean keyDown;

    boolean keyLeft;

    boolean keyRight;

    boolean keyFire;

    int keyState;

    int lastKey;

    int[] keyHistory;

    int keyHistoryLength;

    int[] recordBuffer;

    int recordLength;

    String[] recordNames;

    String recordName;

    String recordValue;
}
