import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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

    Board board;

    boolean cheatsEnabled = false;

    int fireTimer = 0;

    int lastTurn;

    int laneTop;

    int laneMid;

    int laneBottom;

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

    int dialogPanelImage = 1166;

    boolean softKeyVisible = true;

    int energyGainFactor = 2;

    int hitDamage = 2;

    /**
     * While true, images draw opaque whatever their alpha level (the HUD and the dialogs); the
     * playfield is drawn with it false.
     */
    boolean alphaDisabled = false;

    long frameStartTime = 0L;

    public int pendingOffer;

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
    public final int[] boltCosts = {2, 1, 0, 0, 0, 0, 1, 2, 2, 1, 0, 0, 0, 0, 1, 2};

    /**
     * This is an identity table: entry i equals i for i in 0..5. A lookup here returns its own
     * index, yet still throws for any index outside 0..5.
     */
    public final int[] laneIndex = {0, 1, 2, 3, 4, 5};

    /**
     * There are four slots, all zero at construction.
     */
    public int[] bonuses = new int[4];

    public int nextPageStart;

    /**
     * There are twenty slots that stay null until assigned, so each must be filled before it is
     * drawn or measured.
     */
    String[] wrapLines = new String[20];

    public int pageStart;

    public int pageTicks;

    public int overlayFrame;

    public int portraitRevealStep;

    public int showPageArrow;

    public int idleTimer;

    public int shakeStep;

    // the gold a coin of kind 2, 3 and 4 adds
    public final int[] coinValues = {1, 10, 100};

    /**
     * There are forty-seven flags, all zero until set, with valid indexes 0..46.
     */
    public int[] cellFlags = new int[47];

    public int pageIndex = 0;

    public int listOffset;

    public int spawnColumn = 0;

    public int spawnRow = 0;

    public int cursorCell = 0;

    public int playerCell = 0;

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

    public final int[] fieldMenuImages;

    public final int[] effectImages;

    public final int[] heroFrames;

    public final int[] frames;

    public final int[] labImages;

    public final int[] cellSprites;

    public final int[] mainMenuImages;

    public final int[] tileIds;

    public final int[] portraitImages;

    public final int maxTurns;

    public final int[] frameImages;

    public final int[] iconImages;

    public final int[] menuSceneImages;

    public final int[] sizeTable;

    public final int[] colorTable;

    public final int[] mapTiles;

    public final int[] buttonImages;

    public final int[] barImages;

    public final int[] spriteImages;

    public final int speedBase;

    public final int speedCap;

    public final int[] logoImages;

    public final int[] enemyMarkerImages;

    public final int[] titleImages;

    public int helperState;

    public int helperSlot;

    public int helperItem;

    public int helperImage;

    public int helperFacing;

    public int helperRotation;

    public int helperStep;

    public int helperX;

    public int helperY;

    public int helperBobX;

    public int helperBobY;

    public int animating;

    public int companionSlot;

    public int companionItem;

    public int currentFrame;

    public int animIndex;

    public int drawX;

    public int drawY;

    public int frameDx;

    public int frameDy;

    public int[] bobOffsetsX;

    public int[] bobOffsetsY;

    public int[] pathSteps;

    public int fireCooldown;

    public int dashCooldown;

    public int bombCooldown;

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

    public int playerRight;

    int playerLeft;

    int enemyLeft;

    int enemyRight;

    public final int[] shockDamage;

    public final int[] dashDamage;

    public final int[] damageTable;

    public final int[] healAmounts;

    public int queueCount;

    public int[] queueTypes;

    public int[] queueOwners;

    public int[] queueRemoveTimers;

    public int queueSize;

    public int stepIndex;

    public int[] frameOffsets;

    public int[] facingSeq;

    public int[] bossFrames;

    public int[] buffer;

    public final int screenWidth;

    public final int maxLevel;

    boolean touching;

    int queueTimer;

    long lastTime;

    boolean paused;

    boolean dirty;

    int slotCount;

    int[] slotTimers;

    int[] stepBuffer;

    int pieceFlag;

    int cameraY;

    int baseY;

    int tickCounter;

    int hitCounter;

    int originX;

    int originY;

    int gridOffsetX;

    int gridOffsetY;

    int gridAlpha;

    int centerX;

    int centerY;

    int releaseTries;

    boolean initialized;

    int stepCount;

    int chapterRow;

    int blinkFlag;

    int markerImage;

    int rightArrowOffset;

    int leftArrowOffset;

    int actionChance;

    int arrowY;

    int arrowDy;

    int bodyRight;

    int attackRange;

    int loopIndex;

    String statusText;

    int rowOffset;

    int menuCount;

    int fadeLevel;

    int[] savedState;

    int gameState;

    /**
     * This is final but has no initializer, so it is assigned in the constructor. After that the
     * reference cannot change, though its entries still can.
     */
    final int[] bitMasks;

    final int[] powerMasks;

    int pendingState;

    int previousState;

    int startMode;

    int introFrame;

    int saveMarker;

    int soundEnabled;

    int vibrationEnabled;

    int speed;

    int clearCount;

    int clearTarget;

    int markerPaused;

    int[] firstDropState;

    int[] progressFlags;

    int hasBonus;

    int phaseFlag;

    int phase;

    int combo;

    int[] partMask;

    int tipsShown;

    int commandCode;

    public final int mapWidth;

    int talkPhase;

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

    int fadeStep;

    int menuCursor;

    int optionIndex;

    int helpPage;

    int aboutPage;

    int confirmChoice;

    int itemCursor;

    int dialogChoice;

    int flashCounter;

    int lastKeyCode;

    int blinkState;

    int lastObjectIndex;

    int playMode;

    /**
     * This stays null until allocated. Both dimensions are chosen where it is created, and its
     * rows may differ in length.
     */
    int[][] titleOffsets;

    int colorIndex;

    int xOffset;

    int selectTimer;

    int moveDirection;

    int resultFlag;

    int selected;

    int nextPlayMode;

    int previousPlayMode;

    int playModeEntry;

    int storyStep;

    int screenOffsetX;

    int shakeOffsetY;

    boolean waiting;

    int activeTip;

    int actionPoints;

    int[] reachable = new int[77];

    int chapter;

    int currentNode;

    int previousNode;

    int startStep;

    int startCounter;

    int[] chapterFlags;

    int roomId;

    int lastRoom;

    int sceneFrame;

    int busy;

    int streamIndex;

    int onePointCoins;

    int tenPointCoins;

    int hundredPointCoins;

    int bossStep;

    int threatBonus;

    int sceneId;

    int keyTipPending;

    int timeBonus;

    int waveEnemyTotal;

    int enemiesLeft;

    int maxOnField;

    int enemiesOnField;

    int waveColumns;

    int waveRows;

    int playerState;

    int playerNextState;

    int stepCounter;

    int bossHits;

    int bossPhase;

    int bossX;

    int bossY;

    int bossDelay;

    int[] skillLevels;

    int[] skillBolts;

    int[] skillProgress;

    int maxHp;

    int maxEnergy;

    int hp;

    int energy;

    int displayedHp;

    int displayedEnergy;

    int currentLimit;

    int boltCount;

    int goldCoins;

    int savedGold;

    int goldAtRoomStart;

    int score;

    int killCombo;

    int animTick;

    int displayedCombo;

    int turnIndex;

    int timesHit;

    int invulnerableTimer;

    int specialMode;

    int isAnimating;

    int lockTimer;

    int selectedSkill;

    int chainFlags;

    int comboLink;

    int playerDx;

    int cooldown2;

    int playerDefeated;

    int playerFacing;

    int playerX;

    int playerY;

    int playerOffsetX;

    int playerOffsetY;

    int playerFrame;

    int doorFlag;

    int hitTimer;

    int jumpLimit;

    int needRefresh;

    int jumpHeight;

    public final int jumpSpeed;

    int radioCharges;

    int[] history;

    public final int maxFrames;

    final int[] frameOrder;

    int[] keyOrder;

    int keyIndex;

    int gaugeMax;

    int fadeTimer;

    public final int dirIndex;

    String titleString;

    int playerVariant;

    int blinkTicks;

    int targetIndex;

    int targetCount;

    int[] targetSlots;

    int targetSlot;

    int curX;

    int curY;

    int prevX;

    int prevY;

    int prev2X;

    int prev2Y;

    int armed;

    int playerClamped;

    int lockView;

    int scrollClamped;

    int baseLine;

    int menuShiftY;

    int enemiesFrozen;

    int replayFlag;

    int repeatCount;

    int pauseFlag;

    int keySequenceStep;

    int missedKeyIndex;

    boolean replaying;

    int elapsed;

    int autoStep;

    int markerTick;

    int attempts;

    int[] keySequence;

    int[] kinds;

    int[] hitCodes;

    int[] enemyNextState = new int[20];

    int[] bodyTicks;

    int[] enemyMaxHealth;

    int[] enemyHealth;

    int[] enemyType;

    int[] enemyAction;

    int[] actionStep;

    int[] enemyThreat;

    int[] dodgeTimers = new int[20];

    int[] ticksSinceHit;

    int[] stunTimers;

    int[] cooldown;

    int[] deathFlags;

    int[] skillHitCounts;

    int[] itemCounts;

    int[] enemyFacing;

    int[] enemyX;

    int[] enemyLaneY;

    int[] enemyDrawOffsetX;

    int[] enemyJumpOffset;

    int[] enemyFrontReach;

    int[] enemyBackReach;

    int[] baseFrame;

    int[] frameIndex;

    int[] enemyAlpha;

    int[] enemyActionParam;

    int[] grabsLeft;

    int[] markerTimers;

    final int[] shakeOffsets;

    int[] active;

    int[] effectKind;

    int[] effectSprite;

    int[] effectAlpha;

    int[] effectDir;

    int[] effectStep;

    int[] effectData;

    int[] effectX;

    int[] effectY;

    int[] effectOffsetX;

    int[] effectOffsetY;

    int[] effectLayer;

    final int[] slidePathX;

    final int[] slideSpriteOffsets;

    int[] resultRanks;

    public final int lineCount;

    public final int modeFirst;

    public final int modeSecond;

    public final int modeThird;

    final int[] rankScores;

    int[][] roomRanks;

    int[] skillSlots;

    public final int levelOne;

    public final int zoneDepth;

    public final int levelFour;

    public final int maxLevel2;

    int screenState;

    int dialogType;

    int pendingAction;

    int confirmStep;

    int bossCooldown;

    public final int maxHealth;

    public final int roundTime;

    public final int startAngle;

    final int[] boltTiers;

    final int[] barTiers;

    int[] displayedValues;

    final int[] upgradeCosts;

    final int[] rechargeCosts;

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

    int[] itemSlots;

    int[] equipmentSlots;

    String titleText;

    String subtitleText;

    String detailText;

    String infoText;

    String label2;

    String fullText;

    int colorRed;

    final int[] particleRiseA;

    final int[] particleRiseB;

    int[] damageSteps;

    int[][] mapRegions;

    int colorGreen;

    int colorBlue;

    int pauseState;

    int dialogState;

    int infoLength;

    int itemUsed;

    int[] shopCounts;

    int busyFlag;

    int logicalWidth;

    int logicalHeight;

    int canvasWidth;

    int canvasHeight;

    int frameCounter;

    int animPhase;

    int threeFramePhase;

    int sixFramePhase;

    int loadCount;

    Image[] images;

    int[] caseCounts;

    int menuTransition;

    boolean[] imageLoaded;

    int digitIndex;

    int index;

    int digitCount;

    int digitValue;

    int turnCount;

    int bossMode;

    int[][] animations;

    int scrollOffset;

    int[] frameList;

    int scrollLimit;

    int scrollStep;

    int scrollTimer;

    boolean scrolling;

    public String[] menuItems;

    int helpIndex;

    int menuTop;

    int menuSize;

    int menuX;

    int revivesLeft;

    int menuY;

    int menuWidth;

    int menuHeight;

    int menuTimer;

    String storyText;

    int dialogueTextOffset;

    int portraitOffset;

    int levelUpTimer;

    int greetingHint;

    int scrollCounter;

    int shopTimer;

    int searchDepth;

    int heroBoxRight;

    int heroBoxLeft;

    int objectBoxLeft;

    String[] resultLabels;

    String[] ratingTexts;

    int objectBoxRight;

    int[] pathCells;

    int[] pathDirections;

    String[] tabLabels;

    int cursorBlink;

    boolean keyUp;

    boolean keyDown;

    boolean keyLeft;

    boolean keyRight;

    boolean keyFire;

    int keyState;

    int hitRight;

    int hitLeft;

    int targetLeft;

    int targetRight;

    int[] slideOffsets;

    int hintIndex;

    int[] displayedLevels;

    int recordLength;

    String[] labMenuItems;

    String endingText;

    String endMarker;


   public GameCanvas(Boltman midlet) {
      limit1 = 24;
      maxItems2 = 25;
      viewHeight = 26;
      gridWidth = 27;
      gridHeight = 28;
      spacingX = 29;
      spacingY = 30;
      // The last entry jumps to 1171 instead of continuing to 50. It is the highest id that fits
      // the images table.
      fieldMenuImages = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 1171};
      effectImages = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
              74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99,
              100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
              121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
              142, 143};
      heroFrames = new int[]{144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162,
              163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183,
              184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198};
      frames = new int[]{199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217,
              218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233};
      labImages = new int[]{234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252,
              253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273,
              274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289};
      cellSprites = new int[]{290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308,
              309, 310, 311, 312, 313, 314, 315, 316};
      // The order here is not ascending. Index 0 gives image 323, and indexes 1 to 6 give 317 to
      // 322.
      mainMenuImages = new int[]{323, 317, 318, 319, 320, 321, 322, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335,
              336, 337, 338, 339};
      tileIds = new int[]{564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582,
              583};
      portraitImages = new int[]{584, 585, 586, 587, 588, 589, 590, 591, 592, 593, 594};
      maxTurns = 595;
      frameImages = new int[]{596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614,
              615, 616};
      iconImages = new int[]{618, 619, 620, 621, 622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634, 635, 636,
              637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650, 651, 652, 653, 654, 655, 656, 657,
              658, 659, 660, 661, 662, 663};
      menuSceneImages = new int[]{664, 665, 666, 667, 668, 669, 670, 671, 672, 673, 674, 675, 676, 677, 678, 679, 680, 681, 682,
              683, 684, 685, 686, 687};
      sizeTable = new int[]{704, 705, 706, 707, 708, 709, 710, 711};
      colorTable = new int[]{737, 738, 739, 740, 741, 742, 743, 744, 745, 746, 747, 748, 749, 750, 751, 752, 753, 754, 755,
              756, 757, 758, 759};
      mapTiles = new int[]{760, 761, 762, 763, 764, 765, 766, 767, 768, 769, 770, 771, 772, 773, 774, 775, 776, 777, 778,
              779, 780, 781, 782, 783, 784, 785};
      buttonImages = new int[]{786, 787, 788, 789, 790, 791, 792, 793, 794, 795, 796, 797, 798, 799, 800, 801, 802, 803, 804,
              805, 806, 807, 808, 809, 810, 811, 812, 813, 814, 815, 816, 817, 818, 819, 820, 821, 822, 823, 824, 825,
              826, 827, 828};
      barImages = new int[]{829, 830, 831, 832, 833, 834, 835, 836, 837, 838, 839, 840, 841, 842, 843, 844, 845, 846, 847,
              848, 849, 850};
      spriteImages = new int[]{851, 852, 853, 854, 855, 856, 857, 858, 859, 860};
      speedBase = 861;
      speedCap = 862;
      logoImages = new int[]{1128, 1129, 1130};
      enemyMarkerImages = new int[]{1135, 1136};
      titleImages = new int[]{1137, 1138, 1139, 1140, 1141, 1142, 1143, 1144, 1145, 1146, 1147, 1148, 1149, 1150, 1151, 1152,
              1153, 1154, 1155, 1156, 1157, 1158, 1159, 1160};
      // This is an eight-frame bob that dips from 0 to -4 and back. The shifted table is the same
      // cycle two frames behind: bobOffsetsY[i] = bobOffsetsX[(i + 6) % 8]. For example, i =
      // 2 gives bobOffsetsX[0] = 0.
      bobOffsetsX = new int[]{0, -1, -2, -3, -4, -3, -2, -1};
      bobOffsetsY = new int[]{-2, -1, 0, -1, -2, -3, -4, -3};
      // There are 15 entries, each 3, 4 or 5.
      pathSteps = new int[]{3, 4, 4, 3, 5, 3, 5, 4, 4, 5, 3, 4, 5, 3, 3};
      frameOffsetX = new int[]{0, -1, -2, -3, -4, -3, -2, -1};
      // Each entry is -25 plus the matching bobOffsetsY entry, so the heights stay within
      // -29 to -25. For example, i = 0 gives -25 + -2 = -27. Both tables must change together to
      // stay in step.
      frameOffsetY = new int[]{-27, -26, -25, -26, -27, -28, -29, -28};
      workBuffer = new int[7];
      // These four tables are parallel and indexed by level 0 to 5. Row 0 is all zero, and
      // maxFrames (5) is the last valid index. Adding a level means extending all four
      // tables.
      shockDamage = new int[]{0, 90, 105, 120, 135, 150};
      dashDamage = new int[]{0, 67, 72, 81, 90, 103};
      damageTable = new int[]{0, 25, 26, 27, 28, 29};
      healAmounts = new int[]{0, 12, 17, 22, 27, 32};
      queueTypes = new int[30];
      queueOwners = new int[30];
      queueRemoveTimers = new int[30];
      // The frame sequence 0, 1, 2, 1 swings back and forth. facingSeq is parallel to it and marks
      // only the fourth step.
      frameOffsets = new int[]{0, 1, 2, 1};
      facingSeq = new int[]{0, 0, 0, 1};
      bossFrames = new int[5];
      // There are 48 entries. The first two (241 and 0) differ from the rest, which are all 6 or
      // 1.
      buffer = new int[]{241, 0, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 6,
              6, 6, 1, 6, 6, 6, 6, 6, 1, 6, 1, 6, 6, 6, 6, 6};
      screenWidth = 0;
      maxLevel = 0;
      // There is one state and one flag per row of mapRegions, which has 23 rows. Those rows
      // are packed back to back, so each offset is the previous offset plus its length. For
      // example, 0 + 906 = 906, 906 + 1936 = 2842, and 2842 + 3059 = 5901. Row 0 is empty, and the
      // last row ends at 37782 + 22435 = 60217.
      slotTimers = new int[23];
      stepBuffer = new int[23];
      pieceFlag = 0;
      cameraY = 0;
      baseY = 0;
      tickCounter = 0;
      hitCounter = 0;
      initialized = false;
      actionChance = 0;
      arrowY = 0;
      arrowDy = 0;
      bodyRight = 0;
      attackRange = 0;
      menuCount = 0;
      fadeLevel = 0;
      // 88 ints of save state.
      savedState = new int[88];
      // single-bit masks, one per bit position
      bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
              262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
              536870912, 1073741824, 214748364};
      // three-bit masks, one per group of three bits
      powerMasks = new int[]{7, 56, 448, 3584, 28672, 229376, 1835008, 14680064, 117440512, 939524096};
      pendingState = 0;
      previousState = 0;
      startMode = 0;
      introFrame = 0;
      saveMarker = 0;
      soundEnabled = 0;
      vibrationEnabled = 1;
      speed = 0;
      clearCount = 1;
      clearTarget = 0;
      firstDropState = new int[5];
      progressFlags = new int[6];
      hasBonus = 0;
      phase = 0;
      combo = 0;
      partMask = new int[3];
      tipsShown = 0;
      mapWidth = 1;
      mapHeight = 2;
      tileSize = 4;
      panelWidth = 8;
      panelHeight = 16;
      bossLimit = 32;
      startX = 64;
      startY = 128;
      endX = 256;
      enemyCount = 0;
      moveCount = 0;
      fadeStep = 0;
      optionIndex = 0;
      helpPage = 0;
      aboutPage = 0;
      confirmChoice = 0;
      itemCursor = 0;
      dialogChoice = 0;
      flashCounter = 0;
      blinkState = 0;
      lastObjectIndex = 0;
      playMode = 0;
      // Five spawn points, each a pair of ints.
      titleOffsets = new int[5][2];
      colorIndex = 0;
      xOffset = 0;
      selected = 0;
      nextPlayMode = 0;
      previousPlayMode = 0;
      waiting = false;
      activeTip = 0;
      chapter = 0;
      chapterFlags = new int[77];
      roomId = 0;
      busy = 0;
      onePointCoins = 0;
      tenPointCoins = 0;
      hundredPointCoins = 0;
      bossStep = 0;
      threatBonus = 0;
      sceneId = 0;
      keyTipPending = 0;
      timeBonus = 0;
      waveEnemyTotal = 0;
      enemiesLeft = 0;
      maxOnField = 0;
      enemiesOnField = 0;
      waveColumns = 0;
      waveRows = 0;
      playerState = 0;
      playerNextState = 0;
      stepCounter = 0;
      bossHits = 0;
      bossPhase = 0;
      bossX = 0;
      bossY = 0;
      bossDelay = 0;
      skillLevels = new int[4];
      skillBolts = new int[4];
      skillProgress = new int[4];
      maxHp = 0;
      maxEnergy = 0;
      hp = 0;
      energy = 0;
      displayedHp = 0;
      displayedEnergy = 0;
      boltCount = 0;
      goldCoins = 0;
      savedGold = 0;
      goldAtRoomStart = 0;
      score = 0;
      killCombo = 0;
      animTick = 0;
      displayedCombo = 0;
      turnIndex = 0;
      timesHit = 0;
      isAnimating = 0;
      lockTimer = 0;
      selectedSkill = 0;
      chainFlags = 0;
      comboLink = 0;
      playerDx = 0;
      cooldown2 = 0;
      playerDefeated = 0;
      playerFacing = 0;
      playerOffsetX = 0;
      playerOffsetY = 0;
      playerFrame = 0;
      hitTimer = 0;
      jumpLimit = 0;
      needRefresh = 0;
      jumpHeight = 0;
      jumpSpeed = 3;
      radioCharges = 0;
      history = new int[5];
      maxFrames = 5;
      // There are five entries, matching the five slots of history.
      frameOrder = new int[]{4, 6, 1, 3, 5};
      keyOrder = new int[10];
      keyIndex = 0;
      gaugeMax = 0;
      fadeTimer = 0;
      // 8357571 is 0x7F86C3 in the 0xRRGGBB form used by Graphics.setColor, which is red 127,
      // green 134, blue 195.
      dirIndex = 8357571;
      playerVariant = 0;
      blinkTicks = 0;
      targetIndex = 0;
      targetSlots = new int[20];
      targetSlot = 0;
      curY = 0;
      prev2X = 0;
      prev2Y = 0;
      armed = 0;
      playerClamped = 0;
      lockView = 0;
      scrollClamped = 0;
      baseLine = 0;
      menuShiftY = 0;
      enemiesFrozen = 0;
      replayFlag = 0;
      repeatCount = 0;
      pauseFlag = 0;
      keySequenceStep = 0;
      missedKeyIndex = 0;
      replaying = false;
      elapsed = 0;
      attempts = 0;
      keySequence = new int[4];
      // All enemy arrays are parallel, with 20 slots each. A slot index means the same enemy in
      // every array, so their sizes must stay equal.
      kinds = new int[20];
      hitCodes = new int[20];
      bodyTicks = new int[20];
      enemyMaxHealth = new int[20];
      enemyHealth = new int[20];
      enemyType = new int[20];
      enemyAction = new int[20];
      actionStep = new int[20];
      enemyThreat = new int[20];
      ticksSinceHit = new int[20];
      stunTimers = new int[20];
      cooldown = new int[20];
      deathFlags = new int[20];
      skillHitCounts = new int[20];
      itemCounts = new int[20];
      enemyFacing = new int[20];
      enemyX = new int[20];
      enemyLaneY = new int[20];
      enemyDrawOffsetX = new int[20];
      enemyJumpOffset = new int[20];
      enemyFrontReach = new int[20];
      enemyBackReach = new int[20];
      baseFrame = new int[20];
      frameIndex = new int[20];
      enemyAlpha = new int[20];
      enemyActionParam = new int[20];
      grabsLeft = new int[20];
      markerTimers = new int[20];
      shakeOffsets = new int[]{4, 0, 1, 0};
      // The shot arrays are parallel in the same way, with 25 slots each.
      active = new int[25];
      effectKind = new int[25];
      effectSprite = new int[25];
      effectAlpha = new int[25];
      effectDir = new int[25];
      effectStep = new int[25];
      effectData = new int[25];
      effectX = new int[25];
      effectY = new int[25];
      effectOffsetX = new int[25];
      effectOffsetY = new int[25];
      effectLayer = new int[25];
      // There are nine ascending bounds, which mark out eight bands between neighbours. The order
      // must stay ascending for a band to be found by comparing in sequence.
      slidePathX = new int[]{-100, -46, 24, 46, 50, 54, 81, 151, 200};
      // Segments are 21 apart except the last, which steps 31 (63 to 94).
      slideSpriteOffsets = new int[]{0, 21, 42, 63, 94};
      resultRanks = new int[4];
      lineCount = 0;
      modeFirst = 1;
      modeSecond = 2;
      modeThird = 3;
      rankScores = new int[]{0, 50, 100, 200, 500};
      // Five rows sized to the longest entry of skillSlots (47), so every stage fits its row.
      roomRanks = new int[5][47];
      skillSlots = new int[]{35, 41, 47, 12, 17};
      levelOne = 1;
      zoneDepth = 2;
      levelFour = 4;
      maxLevel2 = 8;
      dialogType = 0;
      pendingAction = 0;
      confirmStep = 0;
      bossCooldown = 0;
      maxHealth = 4;
      roundTime = 60;
      startAngle = -92;
      // Both rank tables rise from 0 and end at 999. The sentinel lies above any expected count,
      // which keeps a count from running past the end.
      boltTiers = new int[]{0, 1, 3, 6, 10, 15, 999};
      barTiers = new int[]{0, 1, 5, 15, 30, 50, 999};
      displayedValues = new int[4];
      // The entries form pairs, and each price is 100 times one more than its partner. For
      // example, the pair 1, 200 gives 100 × (1 + 1) = 200, and 5, 600 gives 600.
      upgradeCosts = new int[]{1, 200, 2, 300, 3, 400, 4, 500, 5, 600};
      rechargeCosts = new int[]{200, 100, 100, 100, 100};
      // itemCosts and costTable are parallel, with 14 entries each. Prices are set only at
      // indexes 3 to 5, and gains only from 6 on.
      itemCosts = new int[]{0, 0, 0, 200, 500, 1500, 0, 0, 0, 0, 0, 0, 0, 0};
      costTable = new int[]{0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10};
      scoreTable = new int[]{300, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // lineHeight is cellSize - 1, so x & lineHeight equals the offset within a tile. It stays
      // non-negative even for negative x; for example, -1 & 15 = 15. Both values must change
      // together and cellSize must stay a power of two.
      cellSize = 16;
      lineHeight = 15;
      noSelection = -1;
      // The state codes run 0 to 24 without gaps or repeats. A new state needs its own unused
      // number.
      menuState = 0;
      stateOne = 1;
      colorCount = 2;
      stateFour = 3;
      stateFive = 4;
      stateSix = 5;
      stateSeven = 6;
      stateEight = 7;
      stateNine = 8;
      stateTen = 9;
      stateEleven = 10;
      gapY = 11;
      stateThirteen = 12;
      stateFourteen = 13;
      stateFifteen = 14;
      stateSixteen = 15;
      stateSeventeen = 16;
      margin = 17;
      stateNineteen = 18;
      stateTwenty = 19;
      stateTwentyOne = 20;
      stateTwentyTwo = 21;
      stateTwentyThree = 22;
      stateTwentyFour = 23;
      gridRight = 24;
      // The sound codes run 0 to 9 without repeats.
      soundOn = 0;
      soundMusic = 1;
      depth = 2;
      height = 3;
      soundAlarm = 4;
      soundHit = 5;
      soundJump = 6;
      soundLand = 7;
      soundCoin = 8;
      soundBonus = 9;
      itemSlots = new int[16];
      equipmentSlots = new int[6];
      colorRed = 0;
      // Both tables have ten ascending entries. Index 0 costs nothing.
      particleRiseA = new int[]{0, 2, 4, 6, 10, 14, 24, 34, 46, 60};
      particleRiseB = new int[]{0, 2, 4, 6, 12, 16, 26, 38, 64, 70};
      // These levels fall from 1 to -999. The last value serves as a floor below any reachable
      // level.
      damageSteps = new int[]{1, -1, -11, -31, -72, -103, -134, -165, -999};
      // {offset, length} of each packed resource
      mapRegions = new int[][]{{0, 0}, {0, 906}, {906, 1936}, {2842, 3059}, {5901, 1346}, {7247, 486}, {7733, 1841},
              {9574, 1364}, {10938, 1725}, {12663, 1682}, {14345, 1558}, {15903, 4380}, {20283, 1997}, {22280, 2537},
              {24817, 1907}, {26724, 1405}, {28129, 878}, {29007, 2782}, {31789, 416}, {32205, 1983}, {34188, 1773},
              {35961, 1821}, {37782, 22435}};
      colorGreen = 0;
      colorBlue = 0;
      pauseState = 0;
      infoLength = 0;
      itemUsed = 0;
      shopCounts = new int[4];
      busyFlag = 0;
      logicalWidth = 0;
      logicalHeight = 0;
      canvasWidth = 0;
      canvasHeight = 0;
      frameCounter = 0;
      animPhase = 0;
      threeFramePhase = 0;
      sixFramePhase = 0;
      loadCount = 0;
      // There is one slot per image id, 0 through 1171, so ids used in the tables above must stay
      // below 1172. The last entry of fieldMenuImages is exactly 1171.
      images = new Image[1172];
      caseCounts = new int[1172];
      imageLoaded = new boolean[1172];
      digitIndex = 0;
      index = 0;
      digitCount = 0;
      animations = new int[20][];
      scrollOffset = 0;
      scrollLimit = 0;
      scrollStep = 0;
      scrollTimer = 0;
      scrolling = false;
      menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
              "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
      storyText = "\u4e3a\u4e86\u6ee1\u8db3\u73a9\u5bb6\u7684\u8981\u6c42\uff0c\u795e\u9a6c\u96c6\u56e2\u8463\u4e8b\u957f\u7684\u5b59\u5b50\u5728\u591a\u65b9\u9762\u7684\u5b89\u6392\u4e0b\uff0c\u518d\u6b21\u88ab\u6050\u6016\u7ec4\u7ec7\u7ed1\u67b6\u3002\u795e\u9a6c\u96c6\u56e2\u7684\u795e\u79d8\u6b66\u5668\u732a\u8089\u603b\u76d1\u7ec8\u7ed3\u8005\u963f\u8bfa\u65e0\u5948\u4e0b\u518d\u6b21\u51fa\u51fb\uff0c\u523a\u6fc0\u723d\u5feb\u7684\u6218\u6597\u5373\u5c06\u5f00\u59cb......";
      dialogueTextOffset = 74;
      portraitOffset = 75;
      resultLabels = new String[]{"\u8fde\u51fb", "\u65f6\u95f4", "\u4f24\u5bb3", "\u6218\u6597\u8bc4\u4ef7",
              "\u83b7\u5f97\u5206\u6570", "\u91d1\u5e01"};
      ratingTexts = new String[]{"\u5f88\u70c2", "\u666e\u901a", "\u8f83\u597d", "\u5f88\u68d2", "\u5b8c\u7f8e"};
      pathCells = new int[8];
      pathDirections = new int[8];
      tabLabels = new String[]{"\u7269\u54c1", "\u5730\u56fe", "\u9009\u9879"};
      slideOffsets = new int[4];
      displayedLevels = new int[4];
      labMenuItems = new String[]{"\u6280\u80fd\u5347\u7ea7", "\u7269\u54c1\u4e70\u5356", "\u72b6\u6001\u63d0\u5347",
              "\u5f00\u59cb\u884c\u52a8"};
      endingText = "\u7ec8\u7ed3\u8005\u963f\u8bfa\u518d\u6b21\u7ecf\u8fc7\u4e0d\u61c8\u7684\u52aa\u529b\uff0c\u5386\u7ecf\u4e86\u91cd\u91cd\u963b\u6320\uff0c\u53c8\u4e00\u6b21\u4ece\u6050\u6016\u7ec4\u7ec7\u624b\u4e2d\u6551\u51fa\u4e86\u5c0f\u5b59\u5b50\uff0c\u5b8c\u6ee1\u7684\u5b8c\u6210\u4e86\u4efb\u52a1\uff0c\u4ece\u6b64\uff0c\u7ec8\u7ed3\u8005\u963f\u8bfa\u83b7\u5f97\u4e86\u201c\u8d85\u7ea7\u5976\u7238\u201d\u7684\u79f0\u53f7\uff0c\u53d7\u5230\u4e86\u8463\u4e8b\u957f\u7684\u5668\u91cd\u3002";
      endMarker = "--------\u5b8c--------";
      // The steps below run in a fixed order. Sizes and helpers must exist before the back buffer
      // is made, and the loop thread must start last.
      this.midlet = midlet;
      // This is set before init() so that sizes taken from the canvas afterwards cover the whole
      // screen rather than the area left by a title or soft-key bar.
      setFullScreenMode(true);
      // The arguments are FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8).
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      host = new GameHost(this);
      engine = new GameEngine(this);
      board = new Board(this);
      random = new Random();
      // digitValue starts at -1, outside any valid level index, until one is chosen.
      digitValue = -1;
      init();
      // Image.createImage throws IllegalArgumentException for a zero width or height. Both fields
      // start at 0 above, so init() must leave canvasWidth and canvasHeight positive.
      backBuffer = Image.createImage(canvasWidth, canvasHeight);
      backGraphics = backBuffer.getGraphics();
      // The loop thread starts only after every field and the back buffer are set, so run() never
      // sees a half-built canvas or a null backGraphics.
      gameThread = new Thread(this);
      gameThread.start();
   }

    /**
     * The engine is paused only during play, but paused is always set, so the resume prompt
     * appears in every state.
     */
    public void hideNotify() {
        if (soundEnabled == 1) {
            stopSound();
        }
        paused = true;
    }

    public void showNotify() {
    }

    public void run() {
        try {
            while (gameThread != null) {
                frameStartTime = System.currentTimeMillis();
                repaint(0, 0, canvasWidth, canvasHeight);
                frameStartTime = System.currentTimeMillis() - frameStartTime;
                // Each frame aims at 85 - speed * 15 ms: 85 at speed 0, 70 at 1, 55 at 2.
                // repaint() only queues a paint, so frameStartTime measures the request, not the
                // drawing. An overrun frame still yields with sleep(0).
                if (frameStartTime < 85 - speed * 15) {
                    Thread.sleep(85 - speed * 15 - frameStartTime);
                } else {
                    Thread.sleep(0L);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void resumeGame() {
        // The engine is resumed only when a game is running outside state 0.
        if (soundEnabled == 1 && gameState != 0) {
            engine.resume();
            playSound(1, true, 0);
        }
    }

    public void paint(Graphics graphics) {
        this.graphics = graphics;
        this.graphics.setFont(font);

        // The prompt is drawn in raw pixels and returns before frameCounter advances, so
        // animations freeze while paused.
        if (this.paused) {
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString("按确认键", (canvasWidth / 2) - 25, (canvasHeight / 2) - 10, 0);
            this.graphics.drawString("继续游戏", (canvasWidth / 2) - 25, (canvasHeight / 2) + 10, 0);
            return;
        }
        try {
            if (cheatsEnabled) {
                // The intro state is set directly and pendingState is cleared first. That way the
                // generic exit/enter switch below never sees 999999.
                if (pendingState == 999999) {
                    gameState = 999999;
                    pendingState = -1;
                }
                if (pendingState == -1 && gameState == 999999) {
                    fillScaledRect(0, 0, logicalWidth - 1, logicalHeight - 1, 0, 0, 0);
                    drawScaledBox(28, originY - 85, 142, originY + 85, 0);
                    for (int line = 0; line < 14; ++line) {
                        drawText(42, originY - 75 + 11 * line, GameText.controlHints[line], line >= 12 ? (animPhase != 0 ? getRedColor() : getYellowColor()) : getWhiteColor(), 1);
                    }
                }
            }
            // A requested state change runs once per paint in this order: exit the old state,
            // record it in previousState, enter the new one, then paint it.
            if (pendingState != -1) {
                // Leave the current state
                switch (gameState) {
                    case 0:
                        unloadIntroImages();
                        break;
                    case 2:
                        unloadTitleImages();
                        break;
                    case 4:
                        exitOverwriteWarning();
                        break;
                    case 5:
                        exitNoSaveWarning();
                        break;
                    default:
                        break;
                }
                previousState = gameState;
                gameState = pendingState;
                pendingState = -1;
                // Enter the new state
                switch (gameState) {
                    case 0:
                        loadIntroImages();
                        break;
                    case 2:
                        enterTitle();
                        break;
                    case 3:
                        enterMainMenu();
                        break;
                    case 4:
                        initOverwriteWarning();
                        break;
                    case 5:
                        enterNoSaveWarning();
                        break;
                    case 6:
                        resetOptionCursor();
                        break;
                    case 7:
                        resetHelp();
                        break;
                    case 8:
                        enterAbout();
                        break;
                    case 12:
                        beginGame();
                        break;
                    default:
                        break;
                }
            }
            switch (gameState) {
                case 0:
                    updateIntro();
                    break;
                case 2:
                    paintTitle();
                    break;
                case 3:
                    paintMainMenu();
                    break;
                case 4:
                    drawWarning();
                    break;
                case 5:
                    drawNoSaveWarning();
                    break;
                case 6:
                    drawOptions();
                    break;
                case 7:
                    drawHelp();
                    break;
                case 8:
                    drawAbout();
                    break;
                // State 9 frees the cached images and then ends the application.
                case 9:
                    releaseImages();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                case 12:
                    processAction();
                    break;
                default:
                    break;
            }
            if (dialogType != 0) {
                if (dialogType == 3) {
                    drawScaledBox(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    // Halving the pixel width and scaling by 10/14 turns it back into logical
                    // units. drawText then scales by 14/10 again, which centres the title: a 56 px
                    // title gives half 28 → 20 logical → 28 px.
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 22 - 14, titleText, getWhiteColor(), 1);
                } else if (dialogType == 4) {
                    drawScaledBox(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    drawSprite(originX - 80 + 5, originY - 44 + 5 + 0, labImages[43]);
                    drawText(originX - 74 + 8, originY - 28 + 5 + 14, "x", getWhiteColor(), 0);
                    drawNumber(originX - 74 + 20, originY - 26 + 5 + 14, revivesLeft, 1, 2, 1);
                    drawText(originX - 74 + 25, originY - 32 + 5 - 14, titleText, getWhiteColor(), 1);
                    drawText(originX - 74 + 25, originY - 30 + 5 + 0, subtitleText, getWhiteColor(), 1);
                } else if (dialogType == 5) {
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawScaledBox(originX - 80, originY - 64, originX + 80 - 1, originY + 20 - 1, 0);
                    drawText(originX - textHalfWidth * 10 / 14, originY - 42 - 14, titleText, getWhiteColor(), 1);
                    drawText(originX - 74 + 5, originY - 45 + 28, label2, getWhiteColor(), 1);
                } else if (dialogType == 6) {
                    drawScaledBox(originX - 80, originY - 44, originX + 80 - 1, originY + 20 - 1, 0);
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 22 - 14, titleText, getWhiteColor(), 1);
                } else {
                    drawScaledBox(originX - 60, originY - 30, originX + 60 - 1, originY + 20 - 1, 0);
                    textHalfWidth = font.stringWidth(titleText) / 2;
                    drawText(originX - textHalfWidth * 10 / 14, originY - 30 + 8 + 0, titleText, getWhiteColor(), 1);
                }
                switch (dialogType) {
                    case 2:
                    case 6:
                        drawText(originX, originY - 30 + 28, "确认", getWhiteColor(), 0);
                        break;

                    case 1:
                    case 3:
                        // The cursor sits at originX - 48 for choice 0 and originX - 6 for choice
                        // 1.
                        drawRotatedSprite(originX - 48 + 42 * dialogChoice, originY + 4, iconImages[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 3 - 5, "是", dialogChoice == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 3 - 5, "否", dialogChoice == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    case 5:
                        drawRotatedSprite(originX - 48 + 42 * dialogChoice, originY + 9 - 5, iconImages[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 4 - 5, "是", dialogChoice == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 4 - 5, "否", dialogChoice == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    case 4:
                        drawRotatedSprite(originX - 48 + 42 * dialogChoice, originY + 9 - 5, iconImages[8], 0, 0, 1, 3);
                        drawText(originX - 28, originY + 3 - 5, "是", dialogChoice == 0 ? getYellowColor() : getWhiteColor(), 1);
                        drawText(originX + 12, originY + 3 - 5, "否", dialogChoice == 1 ? getYellowColor() : getWhiteColor(), 1);
                        break;

                    default:
                        break;
                }
            }
            if (fadeStep != 0) {
                // The effect is drawn with no vertical offset and wider, taller extents. The
                // values below put baseY back to 8, the offset every scaled draw adds.
                cameraY = 0;
                baseY = 297;
                logicalHeight = 213;
                resetClip();
                int frame;
                // A negative fadeStep steps -1, -2, -3, drawing frames 3, 2, 1. It then stays at
                // -4 with frame 0, because the default case does not decrement. Keys stay blocked
                // for as long as fadeStep is non-zero.
                if (fadeStep < 0) {
                    switch (fadeStep) {
                        case -3:
                            frame = 1;
                            --fadeStep;
                            break;
                        case -2:
                            frame = 2;
                            --fadeStep;
                            break;
                        case -1:
                            frame = 3;
                            --fadeStep;
                            break;
                        default:
                            frame = 0;
                            break;
                    }
                    drawTiledAlpha(24, 0, 0, logicalWidth, logicalHeight + 20, frame, 0, 0, 0);
                } else {
                    // A positive fadeStep always reaches 0. Values above 3 each draw frame 0
                    // once, then 3, 2 and 1 draw frames 1, 2 and 3. Starting at 5 gives frames 0,
                    // 0, 1, 2, 3.
                    switch (fadeStep) {
                        case 1:
                            frame = 3;
                            --fadeStep;
                            break;
                        case 2:
                            frame = 2;
                            --fadeStep;
                            break;
                        case 3:
                            frame = 1;
                            --fadeStep;
                            break;
                        default:
                            frame = 0;
                            --fadeStep;
                            break;
                    }
                    drawTiledAlpha(24, 0, 0, logicalWidth, logicalHeight + 20, frame, 0, 0, 0);
                }
                cameraY = 8;
                baseY = 288;
                logicalHeight = 202;
                resetClip();
            }
            ++frameCounter;
            // When frameCounter overflows to negative, it is reset so the modulo phases below stay
            // non-negative.
            if (frameCounter < 0) {
                frameCounter = 0;
            }

            animPhase = frameCounter % 2;
            threeFramePhase = frameCounter % 3;
            sixFramePhase = frameCounter % 6;
            // paint catches everything, so a failing frame is skipped and the next repaint still
            // runs.
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void init() {
        resetPauseState();

        for (int i = 0; i < 1172; i++) {
            imageLoaded[i] = false;
        }

        logicalWidth = 320;
        logicalHeight = 240;
        centerX = logicalWidth / 2;
        centerY = logicalHeight / 2;
        cameraY = 8;
        baseY = 288;
        // The screen size is captured here before logicalWidth and logicalHeight are reused for the 234
        // x 152 logical view. At 14/10 that view maps to about 327 x 212 pixels.
        canvasWidth = logicalWidth;
        canvasHeight = logicalHeight;
        logicalWidth = 234;
        logicalHeight = 152;
        host.loadSettings();

        // With the logical view, originX is 117 and originY is 76.
        originX = logicalWidth >> 1;
        originY = logicalHeight >> 1;
        confirmChoice = 0;

        flashCounter = 0;
        helpPage = 0;
        menuCursor = 0;
        optionIndex = 0;
        dialogChoice = 0;
        itemCursor = 0;
        dialogType = 0;
        pendingAction = 0;
        fadeStep = 0;
        previousState = -1;
        // gameState -1 matches no exit case, so the first paint only enters state 0. With
        // cheatsEnabled, 999999 instead sends paint straight to the intro text.
        gameState = -1;
        pendingState = 0;
        startMode = 0;
        nextPlayMode = 2;
        playModeEntry = 1;
        if (cheatsEnabled) {
            pendingState = 999999;
        }
        colorRed = packRgb(255, 0, 0);
        colorGreen = packRgb(0, 255, 0);
        colorBlue = packRgb(0, 0, 255);
        setSoundVolume(100);
        showPageArrow = 1;
    }


    public void keyPressed(int key) {
        this.lastKeyCode = key;
        // Only fire leaves the intro. Handling continues below, so the same key also reaches the
        // normal handlers.
        if (cheatsEnabled && gameState == 999999) {
            switch (key) {
                case -5:
                case 103:
                    pendingState = 2;
                    break;
                default:
                    break;
            }
        }
        // While paused, every key is swallowed. Only -5 resumes, and paused is cleared after
        // resumeGame.
        if (paused) {
            if (this.lastKeyCode == -5) {
                resumeGame();
                this.lastKeyCode = 0;
                paused = false;
            }
            return;
        }
        if (fadeStep != 0) {
            return;
        }
        if (dialogType != 0) {
            switch (dialogType) {
                case 1:
                case 3:
                case 4:
                case 5:
                    switch (key) {
                        case -7:
                            // Once a confirm sequence has started, -7 cannot dismiss the dialog.
                            if (confirmStep > 0) {
                                return;
                            }
                            dialogType = 0;
                            pendingAction = 0;
                            break;
                        case -5:
                        case 103:
                            dialogType = 0;
                            // The result is 1 when choice 0 was selected and 2 for choice 1. A
                            // result of 0 means the dialog was dismissed with -7.
                            pendingAction = dialogChoice + 1;
                            if (scrollTimer == 1) {
                                // In confirm mode 1, picking choice 0 at step 1 or 2 advances to
                                // the next step. Any other answer resets the step and clears
                                // pendingOffer.
                                if (confirmStep > 0 && confirmStep < 3 && pendingAction != 2) {
                                    selectedIndex = 0;
                                    dialogChoice = 0;
                                    confirmStep++;
                                } else {
                                    selectedIndex = 0;
                                    dialogChoice = 0;
                                    confirmStep = 0;
                                    pendingOffer = 0;
                                }
                            }
                            break;
                        case -4:
                        case -3:
                        case 102:
                        case 104:
                            dialogChoice = (dialogChoice + 1) % 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (key) {
                        case -5:
                        case 103:
                            dialogType = 0;
                            pendingAction = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (key) {
                        case -5:
                        case 103:
                            dialogType = 0;
                            pendingAction = 4;
                            // confirmStep is capped at 3 here.
                            if (confirmStep < 3) {
                                confirmStep++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (gameState) {
            case 2:
                handleTitleKey(key);
                break;
            case 3:
                keyMain(key);
                break;
            case 4:
                handleConfirmKey(key);
                break;
            case 5:
                handleNoSaveKey(key);
                break;
            case 6:
                handleOptionKey(key);
                break;
            case 7:
                handleHelpKey(key);
                break;
            case 8:
                handleAboutKey(key);
                break;
            case 12:
                handleInGameKey(key);
                break;
            default:
                break;
        }
    }

    public void keyReleased(int key) {
        fadeTimer = 0;
    }

    /**
     * Reads the given position of the given room's wave stream in the current chapter.
     */
    int readWave(int room, int position) {
        return TileData.waves[chapter][room][position];
    }

    int loadImage(int id) {
        if (imageLoaded[id]) {
            return id;
        }
        String fileName = id + ".png";
        try {
            // Image 525 alone goes through fadeImage with strength 40 before it is cached.
            if (id == 525) {
                images[id] = fadeImage(Image.createImage("/img/" + fileName), 40);
            } else {
                images[id] = Image.createImage("/img/" + fileName);
            }
            imageLoaded[id] = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The slot is marked loaded even when createImage throws, so a failing id is attempted
        // only once and is not retried.
        imageLoaded[id] = true;
        return id;
    }


    int getBlackColor() {
        return 0;
    }

    int getWhiteColor() {
        return 0xffffff;
    }

    int getYellowColor() {
        return 0xffff00;
    }

    int getRedColor() {
        return 0xff0000;
    }

    int readByte(byte[] data, int offset) {
        return data[offset];
    }

    void fillScaledRect(int x, int y, int width, int height, int r, int g, int b) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += cameraY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, width, height);
    }

    void fillRectAt(int x, int y, int width, int height, int r, int g, int b) {
        y += cameraY;
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The fill ignores the current translation, the same way resetClip does.
     */
    void clearScreen() {
        graphics.setColor(0, 0, 0);
        int tx = graphics.getTranslateX();
        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.translate(tx, ty);
    }

    /**
     * endBuffer restores savedGraphics, so it must follow beginBuffer. Nesting would overwrite the
     * saved context.
     */
    void beginBuffer() {
        savedGraphics = graphics;
        graphics = backGraphics;
        resetClip();
    }

    void endBuffer() {
        graphics = savedGraphics;
        resetClip();
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This draws the back buffer to the current context without switching contexts.
     */
    void flushBuffer() {
        resetClip();
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    void setScaledClip(int x, int y, int width, int height) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += cameraY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setClip(x, y, width, height);
    }

    /**
     * Only the position is scaled. Width and height are taken as pixels.
     */
    void setClipRaw(int x, int y, int width, int height) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += cameraY;
        graphics.setClip(x, y, width, height);
    }

    void setClipRect(int x1, int y1, int x2, int y2) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += cameraY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += cameraY;
        // The corners are inclusive, hence the +1. Corners x 0 and 9 scale to 0 and 12, a width of
        // 13.
        graphics.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    /**
     * No scaling is applied, only baseY. A negative x is cut off at 0 and the width shrinks to
     * match: x -10, width 30 gives x 0, width 20. The width never drops below 1.
     */
    void setClipClamped(int x, int y, int width, int height) {
        int clipX = x;
        int clipY = y + cameraY;
        int clipWidth = width;
        if (clipX < 0) {
            clipWidth += clipX;
            if (clipWidth <= 0) {
                clipWidth = 1;
            }
            clipX = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, height);
    }

    /**
     * The translation is undone so the clip covers the whole screen in device coordinates, then it
     * is restored.
     */
    void resetClip() {
        int x = graphics.getTranslateX();
        int y = graphics.getTranslateY();
        graphics.translate(-x, -y);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.translate(x, y);
    }

    /**
     * Coordinates are logical and scaled by 14/10 plus baseY. Alignment 0 centres horizontally,
     * alignment 1 anchors left and alignment 2 anchors right, all at the top. Any other alignment
     * draws nothing.
     */
    void drawText(int x, int y, String text, int color, int alignment) {
        x = x * 14 / 10;
        y = y * 14 / 10 + cameraY;
        graphics.setColor(color);
        if (alignment == 0) {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        } else if (alignment == 1) {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (alignment == 2) {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    void drawRectScaled(int x, int y, int width, int height, int r, int g, int b) {
        x = x * 14 / 10;
        y = y * 14 / 10;
        y += cameraY;
        width = width * 14 / 10;
        height = height * 14 / 10;
        graphics.setColor(r, g, b);
        graphics.drawRect(x, y, width, height);
    }

    void drawRectAt(int x, int y, int width, int height, int r, int g, int b) {
        y += cameraY;
        graphics.setColor(r, g, b);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Red goes in bits 0-7 and blue in bits 16-23, the reverse of the 0xRRGGBB that
     * Graphics.setColor(int) expects.
     */
    int packRgb(int r, int g, int b) {
        return (r & 255) | ((g & 255) << 8) | ((b & 255) << 16);
    }

    int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Returns 1 for positive, 0 for zero and -1 for negative.
     */
    int sign(int value) {
        return value <= 0 ? value == 0 ? 0 : value >= 0 ? value : -1 : 1;
    }

    /**
     * range must be non-zero; % by zero throws ArithmeticException.
     */
    int randomInRange(int base, int range) {
        return abs(random.nextInt()) % range + base;
    }

    int max(int a, int b) {
        return a > b ? a : b;
    }

    int min(int a, int b) {
        return a < b ? a : b;
    }

    void fillScreen(int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    void drawLineScaled(int x1, int y1, int x2, int y2, int r, int g, int b) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += cameraY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += cameraY;
        graphics.setColor(r, g, b);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * end is an exclusive index, not a length. fillArray(a, 2, 5, v) sets a[2] to a[4].
     */
    void fillArray(int[] array, int start, int end, int value) {
        for (int i = start; i < end; i++) {
            array[i] = value;
        }
    }

    void setSoundVolume(int volume) {
        engine.setVolume(volume);
    }

    void drawLineColor(int x1, int y1, int x2, int y2, int color) {
        x1 = x1 * 14 / 10;
        y1 = y1 * 14 / 10;
        y1 += cameraY;
        x2 = x2 * 14 / 10;
        y2 = y2 * 14 / 10;
        y2 += cameraY;
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Mode 1 gives width, mode 2 height and mode 3 the first SpriteSizes column. Any other mode
     * returns 0. The image is loaded even for mode 3.
     */
    int getImageSize(int id, int mode) {
        int size = 0;
        int imageIndex = loadImage(id);
        if (mode == 1) {
            size = images[imageIndex].getWidth();
        }
        if (mode == 2) {
            size = images[imageIndex].getHeight();
        }
        if (mode == 3) {
            size = SpriteSizes.anchors[id][0];
        }
        return size;
    }

    /**
     * Both loops assume the image arrays hold at least 1172 entries.
     */
    void releaseImages() {
        for (int i = 0; i < 1172; ++i) {
            if (imageLoaded[i]) {
                images[i] = null;
                imageLoaded[i] = false;
            }
        }
    }

    /**
     * packRgb puts red in the low byte, so colorRed and colorBlue are swapped against 0xRRGGBB.
     * Each mask is used only on its own channel, so the blend is the same for all three. The key
     * 32,144,32 reads the same in either byte order.
     */
    int blendColor(int rgb, int bgColor, int alpha) {
        int transparentKey = packRgb(32, 144, 32);
        if (rgb == transparentKey) {
            return bgColor;
        } else if (alpha == 0) {
            return rgb;
        } else if (alpha <= -32) {
            return 0;
        } else if (alpha >= 32) {
            return 0xFFFFFF;
        } else if (alpha > 0) {
            // Positive alpha moves each channel toward full by alpha/32. A channel value of 128
            // with alpha 16 becomes 128 + (127 * 16 >> 5) = 191.
            int red = (rgb & colorRed) + (((colorRed - (rgb & colorRed)) * alpha) >> 5);
            int green = (rgb & colorGreen) + (((colorGreen - (rgb & colorGreen)) * alpha) >> 5);
            int blue = (rgb & colorBlue) + (((colorBlue - (rgb & colorBlue)) * alpha) >> 5);
            return (red & colorRed) | (green & colorGreen) | (blue & colorBlue);
        } else {
            // Negative alpha scales each channel toward zero by (alpha + 32)/32. A value of 128
            // with alpha -16 becomes 128 * 16 >> 5 = 64. Masking afterwards drops bits that the
            // shift moved into the lower channel.
            alpha += 32;
            int red = (rgb & colorRed) * alpha >> 5;
            int green = (rgb & colorGreen) * alpha >> 5;
            int blue = (rgb & colorBlue) * alpha >> 5;
            return (red & colorRed & colorRed) | (green & colorGreen & colorGreen)
                    | (blue & colorBlue & colorBlue);
        }
    }

    /**
     * The position is logical and scaled by 14/10. The table offsets are then subtracted in
     * pixels.
     */
    void drawSprite(int x, int y, int id) {
        int offsetX = 0;
        int offsetY = 0;
        int screenX = x * 14 / 10;
        int screenY = y * 14 / 10;
        screenY += this.cameraY;
        int imageIndex = this.loadImage(id);
        if (id == 803) {
            offsetX = SpriteSizes.anchors[id][0];
            offsetY = SpriteSizes.anchors[id][1] + 1;
        } else if (id == 804) {
            offsetX = SpriteSizes.anchors[id][0] + 2;
            offsetY = SpriteSizes.anchors[id][1];
        } else if (id == 42) {
            offsetX = SpriteSizes.anchors[id][0];
            offsetY = SpriteSizes.anchors[id][1] + 1;
        } else if (id == 43) {
            offsetX = SpriteSizes.anchors[id][0] + 2;
            offsetY = SpriteSizes.anchors[id][1];
        } else if (id == 44) {
            offsetX = SpriteSizes.anchors[id][0];
            offsetY = SpriteSizes.anchors[id][1] + 1;
        } else if (id < 863) {
            offsetX = SpriteSizes.anchors[id][0];
            offsetY = SpriteSizes.anchors[id][1];
        } else if (id >= 1128) {
            offsetX = 0;
            offsetY = 0;
        }
        graphics.drawImage(images[imageIndex], screenX - offsetX, screenY - offsetY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Tile coordinates are scaled by 14/10 with integer truncation, and cameraY is added after
     * scaling, so it is in screen pixels. Tile (25, 7) with cameraY 8 lands at x 35 and y 9 + 8 =
     * 17. The table entry is the anchor point inside the sprite: an offset of (5, 12) at (35, 17)
     * puts the top-left at (30, 5). Ids from 1128 upward are drawn with their top-left at the
     * position.
     */
    void drawSprite(int tileX, int tileY, int spriteId, int unused) {
        int extraX = 0, extraY = 0;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        // Multiplying before dividing keeps the fraction until the end: 7 gives 98 / 10 = 9, and
        // -7 gives -9 because Java division truncates toward zero.
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Apply sprite-specific offset adjustments
        if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // Offsets from the sprite offset table
            extraX = SpriteSizes.anchors[spriteId][0];  // Horizontal offset
            extraY = SpriteSizes.anchors[spriteId][1];  // Vertical offset
        }
        
        // Draw the sprite
        graphics.drawImage(images[imageIndex], screenX - extraX, screenY - extraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite with horizontal flipping (mirroring) capability.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate
     * @param spriteId The sprite identifier to draw
     * @param flip Horizontal flip flag (1 = flipped, 0 = normal)
     */
    void drawSpriteFlipped(int tileX, int tileY, int spriteId, int flip) {
        // A flip value other than 0 or 1 leaves transform 0 and no x offset, but the table's y
        // offset is still applied. Every id is looked up in the offset table here, with no 1128
        // cut-off as in drawSprite.
        int drawOffsetX = 0, transform = Sprite.TRANS_NONE;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();

        // Determine transform and horizontal offset based on flip setting
        if (flip == 1) {
            // Flipped: offset taken from the opposite side of sprite
            transform = Sprite.TRANS_MIRROR;  // Mirror transform for drawRegion
            // Mirroring sends pixel column c to column width - 1 - c, so the anchor column moves
            // there too. With a width of 20 and a table offset of 5, the anchor ends up in column
            // 14.
            drawOffsetX = width - SpriteSizes.anchors[spriteId][0] - 1;  // Width minus offset minus 1 pixel
        } else if (flip == 0) {
            // Normal: use standard orientation
            transform = Sprite.TRANS_NONE;  // No flip
            drawOffsetX = SpriteSizes.anchors[spriteId][0];  // Standard offset
        }

        // Apply vertical offset from sprite data
        int offsetY = SpriteSizes.anchors[spriteId][1];

        // Draw the sprite with flip transformation
        graphics.drawRegion(images[imageIndex], 0, 0, width, height, 
                           transform, screenX - drawOffsetX, screenY - offsetY, 
                           Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite with tiled repetition and alpha transparency.
     * 
     * @param spriteId The sprite identifier to draw
     * @param startX Starting horizontal position
     * @param startY Starting vertical position  
     * @param spanXRaw Total horizontal span to fill
     * @param spanYRaw Total vertical span to fill
     * @param alpha Alpha level (0-3: 0=opaque, 3=most transparent)
     */
    void drawTiledAlpha(int spriteId, int startX, int startY, int spanXRaw, int spanYRaw, 
                        int alpha, int unusedA, int unusedB, int unusedC) {
        // Levels 0-3 map to 255, 191, 127 and 64. Any other value falls through the switch and is
        // used directly as the alpha byte, and only its low 8 bits survive the shift by 24. Tiles
        // are always drawn full size, stepping by the image width and height, so the last tile can
        // run past the span. With a span of 50 and a width of 16, tiles start at 0, 16, 32 and 48,
        // and the last one covers 48 to 64. A span of zero or less draws nothing.
        int screenX = 0, screenY = 0, spanX = 0, spanY = 0;
        
        // Calculate base position (origin) with scaling and camera offset
        screenX = startX * 14 / 10;
        screenY = startY * 14 / 10 + cameraY;
        
        // Calculate span dimensions with scaling
        spanX = spanXRaw * 14 / 10;
        spanY = spanYRaw * 14 / 10;
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int extraX, extraY;
        if (spriteId >= 1128) {
            extraY = 0;
            extraX = 0;
        } else {
            extraX = SpriteSizes.anchors[spriteId][0];
            extraY = SpriteSizes.anchors[spriteId][1];
        }
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();

        // Handle special case where spanY = -1 (use sprite height from data)
        if (spanY == -1) {
            spanY = getImageSize(spriteId, 2);  // Height value from sprite data
        }
        
        // Determine alpha value based on transparency level
        switch (alpha) {
            case 0:  // Opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
        }

        // Apply alpha transparency if needed and not disabled
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            // A new pixel array and image are built on every call that is not fully opaque. That
            // costs width times height ints each time: 1024 ints for a 32 by 32 sprite.
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    // The alpha byte is replaced, not multiplied, so a pixel that was already
                    // partly transparent takes the new value. For example, 0x80FF0000 at level 2
                    // becomes 0x7FFF0000, and a pixel of alpha 0x20 at level 1 becomes 0xBF, which
                    // is more opaque than before. Pixels with alpha 0 are left alone, so
                    // transparent edges stay transparent.
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw tiled pattern using the alpha-processed image
            for (int tx = screenX; tx < screenX + spanX; tx += width) {
                for (int ty = screenY; ty < screenY + spanY; ty += height) {
                    graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, 
                                       tx - extraX, ty - extraY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            
        } else {
            // Draw tiled pattern using original image (no alpha processing)
            for (int tx = screenX; tx < screenX + spanX; tx += width) {
                for (int ty = screenY; ty < screenY + spanY; ty += height) {
                    graphics.drawRegion(images[imageIndex], 0, 0, width, height, Sprite.TRANS_NONE, 
                                       tx - extraX, ty - extraY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws a sprite with a mirror/rotation transform.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5); not used
     * @param unusedArg Unused parameter
     * @param mirror Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawRotatedSprite(int tileX, int tileY, int spriteId, int alpha, int unusedArg, 
                           int mirror, int rotation) {
        int offsetX = 0, offsetY = 0, transform = Sprite.TRANS_NONE;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();

        // Mirrored transforms
        if (mirror == 1) {
            // The transform numbers are the Sprite.TRANS_* values used by drawRegion. 0 is none, 1
            // is mirror plus 180, 2 is mirror, 3 is 180, 4 is mirror plus 270, 5 is 90, 6 is 270
            // and 7 is mirror plus 90.
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = Sprite.TRANS_MIRROR;  // Mirror transformation
                offsetX = images[imageIndex].getWidth() - SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = Sprite.TRANS_MIRROR_ROT90;  // 90 degree rotation + mirror
                // After a quarter turn the drawn region is height wide and width tall, and
                // drawRegion anchors the transformed region. The table's y offset therefore
                // becomes the x offset, measured from the image height, and the x offset becomes
                // the y offset.
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = Sprite.TRANS_MIRROR_ROT180;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = Sprite.TRANS_MIRROR_ROT270;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            }
        } else if (mirror == 0) {
            // Transforms without mirroring
            transform = Sprite.TRANS_NONE;  // Start with no transform
            
            if (rotation == 0) {
                // No rotation
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = Sprite.TRANS_ROT90;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = Sprite.TRANS_ROT180;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.anchors[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = Sprite.TRANS_ROT270;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            }
        }
        
        // Get sprite dimensions for drawing
        int imageWidth = images[imageIndex].getWidth();
        int imageHeight = images[imageIndex].getHeight();
        
        graphics.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, 
                           transform, screenX - offsetX, screenY - offsetY, 
                           Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a transformed sprite with per-pixel alpha transparency.
     * Combines mirror/rotation transforms with alpha blending.
     * 
     * @param tileX The horizontal tile coordinate
     * @param tileY The vertical tile coordinate  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5: different transparency levels)
     * @param unusedArg Unused parameter
     * @param mirror Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawRotatedSpriteAlpha(int tileX, int tileY, int spriteId, int alpha, int unusedArg, 
                                int mirror, int rotation) {
        int offsetX = 0, offsetY = 0, transform = Sprite.TRANS_NONE;
        
        // Calculate final screen position
        int screenX = tileX * 14 / 10;     // Scaled horizontal position
        int screenY = tileY * 14 / 10 + cameraY; // Scaled vertical position with camera offset
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();
        
        // Mirrored transforms
        if (mirror == 1) {
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = Sprite.TRANS_MIRROR;  // Mirror transformation
                offsetX = images[spriteId].getWidth() - SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = Sprite.TRANS_MIRROR_ROT90;  // 90 degree rotation + mirror
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = Sprite.TRANS_MIRROR_ROT180;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = Sprite.TRANS_MIRROR_ROT270;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            }
        } else if (mirror == 0) {
            // Transforms without mirroring
            if (rotation == 0) {
                // No rotation
                transform = Sprite.TRANS_NONE;
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = Sprite.TRANS_ROT90;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getHeight();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = Sprite.TRANS_ROT180;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.anchors[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = Sprite.TRANS_ROT270;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            }
        }
        
        // Determine alpha value based on transparency level (5-tier system)
        int alphaValue;
        // Unknown levels fall to the default and draw the stored image unchanged. Level 5 gives
        // alpha 0, so every visible pixel turns fully transparent and nothing appears, although
        // the full pixel pass still runs.
        switch (alpha) {
            case 0:  // Fully opaque
                alphaValue = 255;
                break;
            case 1:  // 75% opaque
                alphaValue = 191;
                break;
            case 2:  // 50% opaque
                alphaValue = 127;
                break;
            case 3:  // 25% opaque
                alphaValue = 64;
                break;
            case 4:  // 10% opaque
                alphaValue = 25;
                break;
            case 5:  // Fully transparent
                alphaValue = 0;
                break;
            default:
                alphaValue = 255;
                break;
        }
        
        // Get sprite dimensions for drawing
        int imageWidth = images[imageIndex].getWidth();
        // When alphaDisabled is true, the stored image is drawn at full opacity whatever the
        // level, including level 5.
        int imageHeight = images[imageIndex].getHeight();
        
        // Apply alpha transparency and rotation
        if (alphaValue != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[imageWidth * imageHeight];
            images[imageIndex].getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alphaValue << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing and draw with rotation
            Image image = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
            // The recoloured copy gets the same transform and offsets as the stored image would.
            graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 
                               transform, screenX - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw rotated sprite with no alpha processing
            graphics.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, 
                               transform, screenX - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text with specified position, content, color, and alignment.
     * The camera offset is added to the vertical position.
     * 
     * @param x The horizontal text position
     * @param y The vertical text position  
     * @param text The string content to draw
     * @param color The text color (RGB integer value)
     * @param alignment Alignment selector (0=centered, 1=left, 2=right)
     */
    void drawTextAt(int x, int y, String text, int color, int alignment) {
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Set text color
        graphics.setColor(color);
        
        // Draw text with the selected alignment
        if (alignment == 0) {
            // Centered horizontally
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.HCENTER);
        } else if (alignment == 1) {
            // Left aligned
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.LEFT);
        } else if (alignment == 2) {
            // Right aligned
            graphics.drawString(text, x, screenY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Only y is shifted by cameraY. x is taken as screen pixels with no 14/10 scaling, unlike
     * drawSprite.
     */
    void drawSpriteAtPlain(int x, int y, int spriteId, int unused) {
        int extraX = 0, extraY = 0;
        
        // Adjust vertical position for camera offset
        int screenY = y + cameraY;
        
        int imageIndex = loadImage(spriteId);
        
        // Apply sprite-specific offsets
        if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // Offsets from the sprite offset table
            extraX = SpriteSizes.anchors[spriteId][0];
            extraY = SpriteSizes.anchors[spriteId][1];
        }
        
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        graphics.drawImage(images[imageIndex], x - extraX, screenY - extraY, 
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a sprite at specified position with sprite-specific offset adjustments.
     * Special handling for multiple sprite IDs with different offset requirements.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     */
    void drawSpriteAt(int x, int y, int spriteId) {
        // Coordinates are screen pixels with no scaling. The table offset is subtracted, so the
        // point given lands on the sprite's anchor.
        int extraX = 0, extraY = 0;
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);
        
        // Apply sprite-specific offset adjustments based on sprite ID
        if (spriteId == 803) {
            // Special offset for sprite 803
            extraX = SpriteSizes.anchors[spriteId][0];
            // Adding 1 to the y offset draws this sprite one pixel higher than the table alone
            // would.
            extraY = SpriteSizes.anchors[spriteId][1] + 1;
        } else if (spriteId == 804) {
            // Special offset for sprite 804  
            extraX = SpriteSizes.anchors[spriteId][0] + 2;
            // Adding 2 to the x offset draws this sprite two pixels further left than the table
            // alone would.
            extraY = SpriteSizes.anchors[spriteId][1];
        } else if (spriteId == 42) {
            // Special offset for sprite 42
            extraX = SpriteSizes.anchors[spriteId][0];
            extraY = SpriteSizes.anchors[spriteId][1] + 1;
        } else if (spriteId == 43) {
            // Special offset for sprite 43
            extraX = SpriteSizes.anchors[spriteId][0] + 2;
            extraY = SpriteSizes.anchors[spriteId][1];
        } else if (spriteId == 44) {
            // Special offset for sprite 44
            extraX = SpriteSizes.anchors[spriteId][0];
            extraY = SpriteSizes.anchors[spriteId][1] + 1;
        } else if (spriteId >= 1128) {
            // No offset for ids from 1128 on
            extraX = 0;
            extraY = 0;
        } else {
            // All other sprites - use the offset table
            extraX = SpriteSizes.anchors[spriteId][0];
            extraY = SpriteSizes.anchors[spriteId][1];
        }
        
        // Draw the sprite at the calculated position
        graphics.drawImage(images[imageIndex], x - extraX, screenY - extraY, 
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws like drawSpriteAt with every pixel passed through blendColor: a negative shade
     * darkens the sprite, a positive one brightens it.
     */
    void drawImageShaded(int x, int y, int spriteId, int shade) {
        Image image = images[loadImage(spriteId)];
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] & 0xff000000 | blendColor(pixels[i] & 0xffffff, pixels[i] & 0xffffff, shade);
        }
        int extraX = spriteId < 1128 ? SpriteSizes.anchors[spriteId][0] : 0;
        int extraY = spriteId < 1128 ? SpriteSizes.anchors[spriteId][1] : 0;
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), x - extraX, y + cameraY - extraY,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The shaded draw in logical coordinates, like drawSprite.
     */
    void drawSpriteShaded(int x, int y, int spriteId, int shade) {
        drawImageShaded(x * 14 / 10, y * 14 / 10, spriteId, shade);
    }

    /**
     * Draws a sprite with tiled repetition and optional alpha transparency.
     * Positions are not scaled and no offsets are applied.
     */
    void drawTiledSprite(int spriteId, int startX, int startY, int spanXRaw, int spanYRaw, 
                         int alpha, int unusedA, int unusedB, int unusedC) {
        // offsetX and offsetY stay zero, so the offset table is never read and any id that
        // loadImage accepts works. Only the origin gets cameraY; the spans are used unscaled and
        // unshifted. Tiling and the alpha levels follow the same rules as drawTiledAlpha.
        int offsetX = 0, offsetY = 0;
        
        // Calculate base position with camera offset
        int screenY = startY + cameraY;
        
        // Load sprite resource and get dimensions
        int imageIndex = loadImage(spriteId);
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        // Determine alpha value based on transparency level (4-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
        }

        // Apply alpha transparency if needed and not disabled
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw tiled pattern using the alpha-processed image
            for (int px = startX; px < startX + spanXRaw; px += width) {
                for (int py = screenY; py < screenY + spanYRaw; py += height) {
                    graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, 
                                       px - offsetX, py - offsetY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            
        } else {
            // Draw tiled pattern using original image (no alpha processing)
            for (int px = startX; px < startX + spanXRaw; px += width) {
                for (int py = screenY; py < screenY + spanYRaw; py += height) {
                    graphics.drawRegion(images[imageIndex], 0, 0, width, height, Sprite.TRANS_NONE, 
                                       px - offsetX, py - offsetY, 
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws a sprite with a mirror/rotation transform and camera offset adjustment.
     * The original image is always drawn; alpha levels have no visible effect.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5)
     * @param unusedArg Unused parameter
     * @param mirror Mirror flag (1 = mirrored, 0 = not mirrored)
     * @param rotation Rotation step (0-3, in steps of 90 degrees)
     */
    void drawTransformedSprite(int x, int y, int spriteId, int alpha, int unusedArg, 
                               int mirror, int rotation) {
        // x is used as screen pixels and only y gets cameraY. The offsets per mirror and rotation
        // are the same as in drawRotatedSprite.
        int offsetX = 0, offsetY = 0;
        int transform = Sprite.TRANS_NONE;
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);

        // Dimension queries whose results are not used
        images[imageIndex].getWidth();
        images[imageIndex].getHeight();

        // Mirrored transforms
        if (mirror == 1) {
            if (rotation == 0) {
                // Mirrored, no rotation
                transform = Sprite.TRANS_MIRROR;  // Mirror transformation
                offsetX = images[imageIndex].getWidth() - SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Mirrored, rotated 90 degrees
                transform = Sprite.TRANS_MIRROR_ROT90;  // 90 degree rotation + mirror
                int spriteHeight = images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Mirrored, rotated 180 degrees
                transform = Sprite.TRANS_MIRROR_ROT180;  // 180 degree rotation + mirror
                images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 3) {
                // Mirrored, rotated 270 degrees
                transform = Sprite.TRANS_MIRROR_ROT270;  // 270 degree rotation + mirror
                images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            }
        } else if (mirror == 0) {
            // Transforms without mirroring
            if (rotation == 0) {
                // No rotation
                transform = Sprite.TRANS_NONE;
                offsetX = SpriteSizes.anchors[spriteId][0];
                offsetY = SpriteSizes.anchors[spriteId][1];
            } else if (rotation == 1) {
                // Rotated 90 degrees
                transform = Sprite.TRANS_ROT90;  // 90 degree rotation
                int spriteHeight = images[imageIndex].getHeight();
                images[imageIndex].getWidth();
                offsetX = spriteHeight - SpriteSizes.anchors[spriteId][1];
                offsetY = SpriteSizes.anchors[spriteId][0];
            } else if (rotation == 2) {
                // Rotated 180 degrees (horizontal and vertical flip)
                transform = Sprite.TRANS_ROT180;  // 180 degree rotation
                int spriteWidth = images[imageIndex].getWidth();
                int spriteHeight = images[imageIndex].getHeight();
                offsetX = spriteWidth - SpriteSizes.anchors[spriteId][0] - 1;
                offsetY = spriteHeight - SpriteSizes.anchors[spriteId][1] - 1;
            } else if (rotation == 3) {
                // Rotated 270 degrees
                transform = Sprite.TRANS_ROT270;  // 270 degree rotation
                images[imageIndex].getHeight();
                int spriteWidth = images[imageIndex].getWidth();
                offsetX = SpriteSizes.anchors[spriteId][1];
                offsetY = spriteWidth - SpriteSizes.anchors[spriteId][0];
            }
        }
        
        // Determine alpha value based on transparency level (5-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
            case 4:  // 10% opaque
                alpha = 25;
                break;
            case 5:  // Fully transparent
                alpha = 0;
                break;
        }

        // Get sprite dimensions for drawing
        int imageWidth = images[imageIndex].getWidth();
        int imageHeight = images[imageIndex].getHeight();
        
        // Only for alpha -1 is a recoloured copy built; it is never drawn
        if (alpha == -1) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[imageWidth * imageHeight];
            images[imageIndex].getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing (image not used further)
            Image image = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
            
            // Draw the original image with the transform
            graphics.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, 
                               transform, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw transformed sprite with normal transparency
            graphics.drawRegion(images[imageIndex], 0, 0, imageWidth, imageHeight, 
                               transform, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a sprite with alpha transparency at specified position.
     * Applies camera offset and includes alpha processing for transparency effects.
     * 
     * @param x The horizontal position to draw
     * @param y The vertical position to draw  
     * @param spriteId The sprite identifier to draw
     * @param alpha Alpha level (0-5: different transparency levels)
     * @param unusedA Unused parameter
     * @param unusedB Unused parameter
     * @param unusedC Unused parameter
     */
    void drawRegionAlpha(int x, int y, int spriteId, int alpha, int unusedA, int unusedB, int unusedC) {
        // No table offset is applied, so (x, y + cameraY) is the image's top-left corner. Levels
        // 0-5 map as in drawRotatedSpriteAlpha; other values are used directly as the alpha byte.
        int offsetX = 0, offsetY = 0;
        
        // Load sprite resource
        int imageIndex = loadImage(spriteId);
        
        // Apply camera offset to vertical position
        int screenY = y + cameraY;
        
        // Determine alpha value based on transparency level (5-tier system)
        switch (alpha) {
            case 0:  // Fully opaque
                alpha = 255;
                break;
            case 1:  // 75% opaque
                alpha = 191;
                break;
            case 2:  // 50% opaque
                alpha = 127;
                break;
            case 3:  // 25% opaque
                alpha = 64;
                break;
            case 4:  // 10% opaque
                alpha = 25;
                break;
            case 5:  // Fully transparent
                alpha = 0;
                break;
        }

        // Get sprite dimensions for drawing
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        
        // Apply alpha transparency and draw
        if (alpha != 255 && !alphaDisabled) {
            // Create pixel buffer for alpha processing
            int[] pixels = new int[width * height];
            images[imageIndex].getRGB(pixels, 0, width, 0, 0, width, height);
            
            // Apply alpha to each pixel
            for (int p = 0; p < pixels.length; p++) {
                // Only process pixels that are not fully transparent
                if ((pixels[p] & 0xFF000000) != 0) {
                    pixels[p] = alpha << 24 | (pixels[p] & 0x00FFFFFF);
                }
            }
            
            // Create new image with alpha processing
            Image image = Image.createRGBImage(pixels, width, height, true);
            
            // Draw the alpha-processed image
            graphics.drawRegion(image, 0, 0, width, height, 
                               Sprite.TRANS_NONE, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
            
        } else {
            // Draw region with normal transparency
            graphics.drawRegion(images[imageIndex], 0, 0, width, height, 
                               Sprite.TRANS_NONE, x - offsetX, screenY - offsetY, 
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the images of the introduction sequence by calling loadImage()
     * for each intro sprite identifier.
     */
    void loadIntroImages() {
        // Reset the intro frame counter and set the blink state
        introFrame = 0;
        // Resetting introFrame makes the next updateIntro start again from the first image. The
        // loads below fill the slots that updateIntro reads by id for its centering.
        blinkState = 10;
        // Iterate through all intro sprite identifiers and load each image
        for (int i = 0; i < logoImages.length; i++) {
            // The returned slot is ignored; the call is made only to get the image loaded.
            loadImage(logoImages[i]);
        }
    }

    /**
     * Animates and renders the game's introduction sequence.
     * Shows a series of intro images, one after another, and is
     * called once per frame.
     */
    void updateIntro() {
        // Reset the vertical drawing offset
        cameraY = 0;
        // introFrame is incremented before the checks, so the first call sees 1. Frames 1-15 show
        // the first image, 16-31 the second, and 32-48 the third on black. Frames 49-52 close the
        // intro, and later calls only reset cameraY and the clip. Each centering reads
        // images[logoImages[n]] directly, before drawSpriteAt loads anything, so that slot must
        // already be filled.
        setClipClamped(0, 0, canvasWidth, canvasHeight);
        // Increment the animation frame counter
        introFrame++;
        
        // Phase 1: Display the first intro image (white background)
        if (introFrame < 16) {
            // Clear the screen with a white background
            fillRectAt(0, 0, canvasWidth, canvasHeight, 255, 255, 255);
            // Draw the first intro image in the center of the screen
            drawSpriteAt(centerX - images[logoImages[0]].getWidth() / 2, centerY - images[logoImages[0]].getHeight() / 2, logoImages[0]);
        }
        // Phase 2: Display the second intro image (white background)
        else if (introFrame < 32) {
            // Clear the screen with a white background
            fillRectAt(0, 0, canvasWidth, canvasHeight, 255, 255, 255);
            // Draw the second intro image in the center of the screen
            drawSpriteAt(centerX - images[logoImages[1]].getWidth() / 2, centerY - images[logoImages[1]].getHeight() / 2, logoImages[1]);
        }
        // Phase 3: Display the third intro image (black background)
        else if (introFrame < 49) {
            // Clear the screen with a black background
            fillRectAt(0, 0, canvasWidth, canvasHeight, 0, 0, 0);
            // Draw the third intro image in the center of the screen
            drawSpriteAt(centerX - images[logoImages[2]].getWidth() / 2, centerY - images[logoImages[2]].getHeight() / 2, logoImages[2]);
        }
        // Phase 4: black screen and end of the intro sequence
        else if (introFrame < 53) {
            // This branch runs on four frames, 49 to 52, so loadSaveMarker and everything below it
            // are called up to four times.
            host.loadSaveMarker();
            // Fill the screen with black
            fillScaledRect(0, 0, canvasWidth, canvasHeight, 0, 0, 0);
            
            pendingState = 2;
            
            if (soundEnabled == 1) {
                engine.close();
                playSound(1, true, 0);
                soundEnabled = 1;
            }
        }
    }

    /**
     * Unloads images that were only required for the introduction sequence.
     * This method iterates through the array of intro-related sprite identifiers
     * and sets the corresponding `Image` objects in the `images` array to `null`,
     * so that the garbage collector can reclaim the memory.
     */
    void unloadIntroImages() {
        // After this, updateIntro must not run again. It calls getWidth on images[logoImages[n]]
        // directly, and a cleared slot throws NullPointerException.
        // Iterate through the array of intro sprite identifiers
        for (int i = 0; i < logoImages.length; i++) {
            // Set each corresponding image to null to release its memory
            images[logoImages[i]] = null;
        }
        // Request garbage collection to free up the memory as soon as possible
        System.gc();
    }

    void onInput(int input) {
        // Intentionally does nothing
    }

    /**
     * Resets state flags, counters and position data to their default values.
     */
    void enterTitle() {
        // titleOffsets must have at least four rows of at least two entries each, or these writes
        // throw.
        fadeStep = 4;
        introFrame = 0;
        titleOffsets[3][1] = -108;
        titleOffsets[0][1] = 0;
        titleOffsets[1][1] = 0;
        titleOffsets[2][0] = 0;
        titleOffsets[2][1] = 0;
        blinkState = 0;
        stepCount = 0;
        // Clearing this makes the next paintTitle draw the static background again instead of
        // flushing the saved buffer.
        initialized = false;
        selected = -1;
    }

    /**
     * Unloads the images listed in titleImages.
     * This method iterates through that array of sprite identifiers,
     * setting the corresponding images to null to free up memory.
     */
    void unloadTitleImages() {
        // Loop through all listed sprite identifiers.
        for (int i = 0; i < titleImages.length; i++) {
            // Set the corresponding image to null to release its memory.
            images[titleImages[i]] = null;
            System.gc();
        }
    }

    /**
     * Paints the screen built from the game sprite sets; the static
     * background is drawn only the first time.
     */
    void paintTitle() {
        // With cameraY at 0, nothing on this screen is shifted by the camera. The end of the
        // method sets it again for later drawing.
        cameraY = 0;
        baseY = canvasHeight;
        // This turns canvasHeight back into unscaled units, the reverse of the 14/10 scaling. The +1
        // makes up for the truncation: canvasHeight 320 gives 229, which scales back to 320, while 228
        // would scale only to 319.
        logicalHeight = canvasHeight * 10 / 14 + 1;
        resetClip();

        // Draw the static background elements only once
        if (!initialized) {
            beginBuffer();
            // Set the flag so this block is not executed again
            initialized = true;
            // drawSpriteAt takes unscaled pixels, so this fills x from 0 to 316 in steps of 4: 80
            // columns, each drawn at y 0 and y 150.
            for (int x = 0; x < 320; x += 4) {
                drawSpriteAt(x, 0, menuSceneImages[0]);
                drawSpriteAt(x, 150, menuSceneImages[22]);
            }
            endBuffer();
        } else {
            // Later frames reuse the buffered background instead of drawing those 160 sprites
            // again.
            flushBuffer();
        }

        drawSprite(0, logicalHeight + titleOffsets[0][1] - 34 + 2, menuSceneImages[1]);
        drawSprite(19, logicalHeight + titleOffsets[0][1] - 19, menuSceneImages[1]);
        // The right-hand pair is the same sprite, mirrored through drawSpriteFlipped. Its x goes
        // through the 14/10 scaling, while the drawSprite calls on the left get their own
        // handling.
        drawSpriteFlipped(logicalWidth, logicalHeight + titleOffsets[0][1] - 34 + 2, menuSceneImages[1], 1);
        drawSpriteFlipped(logicalWidth - 29, logicalHeight + titleOffsets[0][1] - 17, menuSceneImages[1], 1);

        drawSprite(9, titleOffsets[3][1] + 78, menuSceneImages[6]);
        drawSprite(0, titleOffsets[3][1] + 120, menuSceneImages[8]);
        drawSprite(logicalWidth - 70, titleOffsets[3][1] + 102, menuSceneImages[7]);
        drawSprite(logicalWidth - 43, titleOffsets[3][1] + 147, menuSceneImages[10]);

        drawSpriteAt(centerX - 44, centerY - 97, titleImages[22]);
        drawSpriteAt(centerX - 120 + 3, centerY + 10 - 56, titleImages[23]);
        if (threeFramePhase % 3 != 0) {                                                     // Blinking sprite, hidden every third tick
            drawSpriteAt(centerX - 91, centerY + 35 + 20, mainMenuImages[7]);
        }

        // Restore offsets for subsequent drawing operations
        cameraY = 8;
        baseY = 288;
        logicalHeight = 202;
        resetClip();
    }

    void drawMenuBackdrop() {
        cameraY = 0;
        baseY = canvasHeight;
        // Multiplying before dividing keeps precision. canvasHeight 20 gives 200/14+1 = 15, whereas
        // dividing first would give 11.
        logicalHeight = canvasHeight * 10 / 14 + 1;
        resetClip();
        // The border tiles are drawn into the buffer once, and later calls only flush it. Setting
        // initialized to false, as handleTitleKey and enterMainMenu do, makes the next call redraw them.
        if (!initialized) {
            beginBuffer();
            initialized = true;
            // Tiles are placed every 4 pixels across 320, in rows at y 0 and y 150.
            for (int x = 0; x < 320; x += 4) {
                drawSpriteAt(x, 0, menuSceneImages[0]);
                drawSpriteAt(x, 150, menuSceneImages[22]);
            }
            endBuffer();
        } else {
            flushBuffer();
        }
        drawSprite(9, titleOffsets[3][1] + 78, menuSceneImages[6]);
        drawSprite(0, titleOffsets[3][1] + 120, menuSceneImages[8]);
        drawSprite(logicalWidth - 70, titleOffsets[3][1] + 102, menuSceneImages[7]);
        drawSprite(logicalWidth - 43, titleOffsets[3][1] + 147, menuSceneImages[10]);
        drawSprite(0, logicalHeight + titleOffsets[0][1] - 34 + 2, menuSceneImages[1]);
        drawSprite(19, logicalHeight + titleOffsets[0][1] - 19, menuSceneImages[1]);
        drawSpriteFlipped(logicalWidth, logicalHeight + titleOffsets[0][1] - 34 + 2, menuSceneImages[1], 1);
        drawSpriteFlipped(logicalWidth - 29, logicalHeight + titleOffsets[0][1] - 17, menuSceneImages[1], 1);
        // From introFrame 41 each sprite gets a shaded copy at -16. From 52, x shifts left by 1 or 4
        // and further shaded sprites are added.
        if (selected == 5) {
            drawSprite(77 - (introFrame >= 52 ? 1 : 0), logicalHeight + titleOffsets[1][1], menuSceneImages[13]);
            if (introFrame >= 41) {
                drawSpriteShaded(77 - (introFrame >= 52 ? 1 : 0), logicalHeight + titleOffsets[1][1], menuSceneImages[13], -16);
            }
            drawSprite(77 - (introFrame >= 52 ? 4 : 0), logicalHeight + titleOffsets[1][1] + (introFrame >= 52 ? 2 : 0) - 109, menuSceneImages[12]);
            if (introFrame >= 41) {
                drawSpriteShaded(77 - (introFrame >= 52 ? 4 : 0), logicalHeight + titleOffsets[1][1] + (introFrame >= 52 ? 2 : 0) - 109, menuSceneImages[12], -16);
            }
            if (introFrame < 41 && titleOffsets[1][1] != 0) {
                drawSprite(77 - (introFrame >= 52 ? 4 : 0), logicalHeight + titleOffsets[1][1] + 4, menuSceneImages[17]);
            }
            if (introFrame == 52) {
                drawSpriteShaded(73, logicalHeight + titleOffsets[1][1] + 5, menuSceneImages[17], -16);
            }
            if (introFrame >= 52) {
                drawSpriteShaded(81, logicalHeight + titleOffsets[1][1] + 3, menuSceneImages[18], -16);
            }
            if (introFrame >= 52) {
                drawSpriteShaded(77, logicalHeight + titleOffsets[1][1] + 3, menuSceneImages[19], -16);
            }
        }
    }

    void handleTitleKey(int keyCode) {
        if (keyCode == -5) {
            // 1100 puts introFrame straight into paintMainMenu's 1100/1101 alternation, skipping the
            // countdown. blinkState 10 shows the menu already in place, with baseLine 0.
            introFrame = 1100;
            blinkState = 10;
            gameState = 3;
            initialized = false;
            // Only scrollTimer 0 and 1 move menuCursor. Any other type keeps its current value.
            if (scrollTimer == 0) {
                if (saveMarker == 671289) {
                    menuCursor = 1;
                }
            } else if (scrollTimer == 1 && saveMarker == 671289) {
                menuCursor = 2;
            }
        }
    }

    void enterMainMenu() {
        selected = -1;
        menuCursor = 0;
        // With the 671289 value, menuCursor starts on entry 1 or 2 depending on scrollTimer
        // instead of on 0.
        if (saveMarker == 671289) {
            if (scrollTimer == 0) {
                menuCursor = 1;
            } else {
                menuCursor = 2;
            }
            selected = -1;
        }
        blinkState = 10;
        baseLine = 0;
        menuShiftY = 0;
        // previousState values 4 to 9 set menuCursor to previousState minus 4, overriding the preset
        // above. Other values keep it.
        switch (previousState) {
            case 2:
                blinkState = -1;
                break;
            case 4:
                menuCursor = 0;
                break;
            case 5:
                menuCursor = 1;
                break;
            case 6:
                menuCursor = 2;
                break;
            case 7:
                menuCursor = 3;
                break;
            case 8:
                menuCursor = 4;
                break;
            case 9:
                menuCursor = 5;
                break;
            case 12:
                introFrame = 0;
                titleOffsets[3][1] = -108;
                titleOffsets[0][1] = 0;
                titleOffsets[1][1] = 0;
                titleOffsets[2][0] = 0;
                titleOffsets[2][1] = 0;
                // The post-increment runs 97 frames with introFrame 1 to 97 and leaves it at 98.
                // That is below 110, so paintMainMenu neither toggles introFrame nor lowers blinkState, and
                // blinkState stays at 0.
                while (introFrame++ < 97) {
                    drawMenuBackdrop();
                }
                blinkState = 0;
                menuCursor = 0;
                break;
            default:
                break;
        }
        initialized = false;
    }

    void paintMainMenu() {
        if (introFrame >= 110) {
            if (introFrame >= 1100) {
                // From 1100 upward the value only swaps between 1100 and 1101 each frame, so it
                // stays above 1000 and never falls back into the countdown.
                if (introFrame % 2 != 0) {
                    introFrame--;
                } else {
                    introFrame++;
                }
            } else {
                // Between 110 and 1099 the low bit flips every frame, so 110 and 111 alternate
                // until blinkState drops below -9.
                introFrame ^= 1;
            }
        }
        drawMenuBackdrop();
        if (blinkState < -9) {
            if (introFrame >= 110 && introFrame < 1000) {
                introFrame = 1001;
            }
            // The XOR above and this increment together move the count by two per frame. From 110
            // the first frame ends at 1002, then 1004, 1006 and 1008, and the fifth frame reaches
            // 1010 and switches to 1100. The exact match on 1010 relies on this even stepping.
            if (introFrame >= 1001) {
                introFrame++;
            }
            if (introFrame == 1010) {
                introFrame = 1100;
                blinkState = 1;
            }
        }
        if (blinkState > 0) {
            // menu slides in from the right over the first frames
            switch (blinkState) {
                case 1:
                    baseLine = 168;
                    menuShiftY = -42;
                    break;
                case 2:
                    baseLine = 112;
                    menuShiftY = -28;
                    break;
                case 3:
                    baseLine = 56;
                    menuShiftY = -14;
                    break;
                case 4:
                    baseLine = 28;
                    menuShiftY = 0;
                    break;
                case 5:
                    baseLine = 14;
                    menuShiftY = 0;
                    break;
                default:
                    baseLine = 0;
                    menuShiftY = 0;
                    break;
            }
            drawMenu();
            // With the decrement at the end, this nets one step per frame while introFrame is above
            // 100. For example, 1 becomes 3 and then 2, so the slide runs through cases 1 to 5 on
            // successive frames. Once at 10, the value alternates between 10 and 9.
            if (blinkState < 10) {
                blinkState += 2;
            }
        }
        // While introFrame is above 100 this runs every frame. A blinkState at zero or below
        // therefore keeps falling, and below -9 it starts the countdown to 1100 above.
        if (introFrame > 100) {
            blinkState--;
        }
    }

    void drawHud2() {
        fillScaledRect(0, originY + 26, logicalWidth, 18, 255, 255, 255);
        drawTiledAlpha(mainMenuImages[7], 0, originY + 19 + scrollOffset, logicalWidth, 8, 0, 0, 0, 0);
        drawTiledAlpha(mainMenuImages[8], 0, originY + 43 - scrollOffset, logicalWidth, 8, 0, 0, 0, 0);
        // The sprite shows for two of every four frameCounter values, a blink with a four-step period.
        if (frameCounter % 4 < 2) {
            drawSprite(originX - 69, originY + 29, mainMenuImages[6]);
        }
    }

    void drawMenu() {
        if (scrollTimer == 0) {
            for (int i = 0; i < 6; i++) {
                if (menuCursor == i) {
                    // The highlighted entry i uses mainMenuImages[11 + 2*i] and mainMenuImages[12 + 2*i], so six
                    // entries need mainMenuImages[11] to mainMenuImages[22]. Unselected entries share mainMenuImages[9]
                    // and mainMenuImages[10].
                    drawSpriteAt(145 + baseLine, 20 + 36 * i, mainMenuImages[11 + 2 * i]);
                    drawTransformedSprite(320 + baseLine, 50 + 36 * i, mainMenuImages[11 + 2 * i], 0, 0, 0, 2);
                    drawTiledSprite(mainMenuImages[12 + 2 * i], 145 + baseLine, 22 + 36 * i, 176, 27, 0, 0, 0, 0);
                    // Sizes 16 and 8 are Font.SIZE_LARGE and Font.SIZE_SMALL. The label is drawn
                    // large, and the small font is restored afterwards.
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    graphics.setFont(font);
                    // 16776960 is 0xFFFF00, yellow for the highlighted label. Other labels use
                    // 16777215, which is 0xFFFFFF, white.
                    graphics.setColor(16776960);
                    graphics.drawString(menuItems[i], 178 + baseLine, 23 + 36 * i, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                } else {
                    drawSpriteAt(145 + baseLine, 20 + 36 * i, mainMenuImages[9]);
                    drawTransformedSprite(320 + baseLine, 50 + 36 * i, mainMenuImages[9], 0, 0, 0, 2);
                    drawTiledSprite(mainMenuImages[10], 145 + baseLine, 22 + 36 * i, 176, 27, 0, 0, 0, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    graphics.setFont(font);
                    graphics.setColor(16777215);
                    graphics.drawString(menuItems[i], 178 + baseLine, 23 + 36 * i, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                }
            }
        } else {
            // This layout has seven rows starting 5 pixels higher than the six-row one, still 36
            // apart. Row 6, when highlighted, reuses the images of row 2.
            for (int i = 0; i < 7; i++) {
                if (menuCursor == i) {
                    if (i < 6) {
                        drawSpriteAt(145 + baseLine, 15 + 36 * i, mainMenuImages[11 + 2 * i]);
                        drawTransformedSprite(320 + baseLine, 45 + 36 * i, mainMenuImages[11 + 2 * i], 0, 0, 0, 2);
                        drawTiledSprite(mainMenuImages[12 + 2 * i], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    } else {
                        drawSpriteAt(145 + baseLine, 15 + 36 * i, mainMenuImages[15]);
                        drawTransformedSprite(320 + baseLine, 45 + 36 * i, mainMenuImages[15], 0, 0, 0, 2);
                        drawTiledSprite(mainMenuImages[16], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    }
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    graphics.setFont(font);
                    graphics.setColor(16776960);
                    graphics.drawString(menuItems[i], 178 + baseLine, 18 + 36 * i, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                } else {
                    drawSpriteAt(145 + baseLine, 15 + 36 * i, mainMenuImages[9]);
                    drawTransformedSprite(320 + baseLine, 45 + 36 * i, mainMenuImages[9], 0, 0, 0, 2);
                    drawTiledSprite(mainMenuImages[10], 145 + baseLine, 17 + 36 * i, 176, 27, 0, 0, 0, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                    graphics.setFont(font);
                    graphics.setColor(16777215);
                    graphics.drawString(menuItems[i], 178 + baseLine, 18 + 36 * i, 0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont(font);
                }
            }
        }
    }

    void keyMain(int keyCode) {
        if (pendingState != -1) {
            return;
        }
        // At exactly -9, any key except 255 forces -10, so the next paintMainMenu starts the switch to
        // 1100.
        if (blinkState == -9) {
            if (keyCode != 255) {
                blinkState = -10;
            }
            return;
        }
        // Menu keys are taken only while blinkState is zero or above and outside 20 to 22.
        if (blinkState >= 0 && (blinkState < 20 || blinkState > 22)) {
            switch (keyCode) {
                case -5:
                case 103:
                    // Entries 0 to 5 map to exit codes 4 to 9. enterMainMenu turns those same values
                    // back into menuCursor 0 to 5 when previousState holds them, so the chosen entry
                    // is highlighted again on return.
                    pendingState = menuCursor + 4;
                    if (pendingState != 4 && pendingState != 5) {
                        break;
                    }
                    // the first two entries also run the unlock check below
                case 117:
                    if (cheatsEnabled) {
                        progressFlags[5] = 1;
                        host.save();
                        gameState = 7;
                        previousState = 3;
                        helpPage = 15;
                        pageTicks = 14;
                    }
                    break;
                case -2:
                case 98:
                    // The menu keys always wrap over six entries. Adding 5 instead of subtracting
                    // 1 keeps the result non-negative, because Java's % keeps the sign of the left
                    // operand. For example, 0 goes to 5.
                    menuCursor = (menuCursor + 1) % 6;
                    break;
                case -1:
                case 116:
                    menuCursor = (menuCursor + 5) % 6;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    void initOverwriteWarning() {
        host.load();
        // The right-hand choice starts selected, so confirming without moving does not take the
        // path to pendingState 12.
        confirmChoice = 1;
    }

    void exitOverwriteWarning() {
        if (confirmChoice == 0) {
            menuCursor = 0;
        }
        clearScreen();
        cameraY = 8;
        baseY = 288;
        logicalHeight = 202;
        resetClip();
    }

    void drawWarning() {
        paintMainMenu();
        if (saveMarker == 671289) {
            drawScaledBox(originX - 70, originY - 10, originX + 69, originY + 50, 0);
            drawScaledBox(originX - 24, originY - 33, originX + 23, originY - 11, 0);
            drawText(originX - 8, originY - 28, "\u8b66\u793a", getWhiteColor(), 1);
            drawRotatedSprite(originX - 48 + 40 * confirmChoice, originY + 38, iconImages[8], 0, 0, 1, 3);
            drawOutlinedText(originX - 49, originY - 2, "\u4e4b\u524d\u7684\u5b58\u6863\u5c06\u4e22\u5931.", getWhiteColor(), 1);
            drawOutlinedText(originX - 49, originY + 14, "\u786e\u8ba4\u8981\u91cd\u65b0\u5f00\u59cb\u5417?", getWhiteColor(), 1);
            drawOutlinedText(originX - 25, originY + 33, "\u662f", confirmChoice == 0 ? getYellowColor() : getWhiteColor(), 0);
            drawOutlinedText(originX + 15, originY + 33, "\u5426", confirmChoice == 1 ? getYellowColor() : getWhiteColor(), 0);
        } else {
            // Without the 671289 value the prompt is skipped, and this goes straight to pendingState
            // 12 with startMode 0, the full-reset path.
            pendingState = 12;
            startMode = 0;
        }
    }

    void handleConfirmKey(int keyCode) {
        if (saveMarker == 671289) {
            switch (keyCode) {
                case -7:
                    pendingState = 3;
                    break;
                case -5:
                case 103:
                    // Only the left-hand choice gives pendingState 12 with startMode 0, which beginGame
                    // handles with a full reset. The right-hand choice, like key -7, gives
                    // pendingState 3.
                    if (confirmChoice == 0) {
                        pendingState = 12;
                        startMode = 0;
                        break;
                    }
                    pendingState = 3;
                    break;
                case -4:
                case -3:
                case 102:
                case 104:
                    // With only two choices, left and right both toggle.
                    confirmChoice = (confirmChoice + 1) % 2;
                    break;
                default:
                    break;
            }
        }
    }

    void enterNoSaveWarning() {
        host.load();
        confirmChoice = 0;
    }

    void exitNoSaveWarning() {
        clearScreen();
        cameraY = 8;
        baseY = 288;
        logicalHeight = 202;
        resetClip();
    }

    void drawNoSaveWarning() {
        paintMainMenu();
        if (saveMarker != 671289) {
            drawScaledBox(originX - 70, originY - 10, originX + 69, originY + 50, 0);
            drawScaledBox(originX - 24, originY - 33, originX + 23, originY - 11, 0);
            drawText(originX - 8, originY - 28, "\u8b66\u793a", getWhiteColor(), 1);
            drawRotatedSprite(originX - 48 + 40 * confirmChoice, originY + 38, iconImages[8], 0, 0, 1, 3);
            drawOutlinedText(originX - 49, originY - 2, "\u6ca1\u6709\u4fdd\u5b58\u7684\u6e38\u620f.", getWhiteColor(), 1);
            drawOutlinedText(originX - 49, originY + 14, "\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417?", getWhiteColor(), 1);
            drawOutlinedText(originX - 25, originY + 33, "\u662f", confirmChoice == 0 ? getYellowColor() : getWhiteColor(), 0);
            drawOutlinedText(originX + 15, originY + 33, "\u5426", confirmChoice == 1 ? getYellowColor() : getWhiteColor(), 0);
        } else {
            // With the 671289 value present the prompt is skipped, and startMode becomes 1.
            // beginGame then only sets nextPlayMode and playModeEntry.
            pendingState = 12;
            startMode = 1;
        }
    }

    void handleNoSaveKey(int keyCode) {
        if (saveMarker != 671289) {
            switch (keyCode) {
                case -7:
                    pendingState = 3;
                    break;
                case -5:
                case 103:
                    if (confirmChoice == 0) {
                        pendingState = 12;
                        startMode = 0;
                        break;
                    }
                    pendingState = 3;
                    break;
                case -4:
                case -3:
                case 102:
                case 104:
                    confirmChoice = (confirmChoice + 1) % 2;
                    break;
                default:
                    break;
            }
        }
    }

    void resetOptionCursor() {
        optionIndex = 0;
    }

    void drawOptions() {
        paintMainMenu();
        drawScaledBox(originX - 80 + 10, originY - 30, originX + 79 - 10, originY + 60 + 10, 0);
        drawScaledBox(originX - 24, originY - 53, originX + 23, originY - 31, 0);
        drawText(originX - 10, originY - 48, "\u9009\u9879", getWhiteColor(), 1);
        drawRotatedSprite(originX - 44, originY - 14 + 19 * optionIndex, iconImages[8], 0, 0, 1, 3);
        for (int i = 0; i < 2; i++) {
            drawText(originX - 24, originY - 20 + i * 19, GameText.settingLabels[i], i == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        }
        if (soundEnabled == 0) {
            statusText = "\u5173";
        } else {
            statusText = "\u5f00";
        }
        drawText(originX + 30, originY - 20, statusText, 0 == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        drawText(originX + 30, originY - 20 + 19, speed == 2 ? "\u5feb" : speed == 1 ? "\u4e2d" : "\u6162", 1 == optionIndex ? getYellowColor() : getWhiteColor(), 1);
        drawText(originX + 69 - 3, originY + 55, "\u8fd4\u56de", getWhiteColor(), 2);
    }

    void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case -7:
                pendingState = previousState;
                break;
            case -4:
            case -3:
            case 102:
            case 104:
                switch (optionIndex) {
                    case 0:
                        // Turning sound off stops playback at once. Turning it on closes the
                        // last player before starting sound 1.
                        if (soundEnabled == 1) {
                            soundEnabled = 0;
                            stopSound();
                            break;
                        }
                        soundEnabled = 1;
                        engine.close();
                        playSound(1, true, 0);
                        break;
                    case 1:
                        // Right adds 1 and left adds 2, which is one step back modulo 3. From
                        // speed 0, left gives 2 and right gives 1.
                        speed = (speed + (keyCode != -3 && keyCode != 102 ? 1 : 2)) % 3;
                        break;
                    default:
                        break;
                }
                // The three settings are written back after any left or right press, whichever row
                // is selected.
                savedState[3] = soundEnabled;
                savedState[4] = vibrationEnabled;
                savedState[5] = speed;
                host.saveSettings();
                break;
            case -2:
            case 98:
                // With two rows, down and up both toggle the row.
                optionIndex = (optionIndex + 1) % 2;
                break;
            case -1:
            case 116:
                optionIndex = (optionIndex + 1) % 2;
                break;
            default:
                break;
        }
    }

    void enterAbout() {
        helpPage = 0;
        pageTicks = 18;
        pageStart = 0;
        aboutPage = 0;
    }

    void drawAbout() {
        paintMainMenu();
        drawScaledBox(originX - 80, originY - 55, originX + 79, originY + 95, 0);
        drawScaledBox(originX - 24, originY - 73, originX + 23, originY - 56, 0);
        drawText(originX - 10, originY - 70, "\u5173\u4e8e", getWhiteColor(), 1);
        showPageArrow = 0;
        drawText(originX - 60, originY - 50, GameText.creditTitles[aboutPage], getYellowColor(), 1);
        drawWrappedText(originX - 60, originY - 34 + 5, 138, 102, GameText.contactInfo[aboutPage], 0, getWhiteColor());
        drawText(originX, originY + 59 + 5,
                (aboutPage + 1) + "/" + GameText.contactInfo.length, getWhiteColor(), 0);
        drawText(originX, originY + 74 + 5, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
    }

    void handleAboutKey(int keyCode) {
        switch (keyCode) {
            case -7:
                pendingState = previousState;
                break;
            case -4:
            case 104:
                if (scrollTimer == 0) {
                    aboutPage++;
                    // With scrollTimer 0, pages cycle 0, 1, 2 in both directions. Other types only
                    // swap between 0 and 2, and page 1 is left unchanged by these keys.
                    if (aboutPage > 2) {
                        aboutPage = 0;
                    }
                    break;
                }
                if (aboutPage == 0) {
                    aboutPage = 2;
                    break;
                }
                if (aboutPage == 2) {
                    aboutPage = 0;
                }
                break;
            case -3:
            case 102:
                if (scrollTimer == 0) {
                    aboutPage--;
                    if (aboutPage < 0) {
                        aboutPage = 2;
                    }
                    break;
                }
                if (aboutPage == 0) {
                    aboutPage = 2;
                    break;
                }
                if (aboutPage == 2) {
                    aboutPage = 0;
                }
                break;
            default:
                break;
        }
    }

    void resetHelp() {
        helpPage = 0;
        pageTicks = 18;
        helpIndex = 0;
        pageStart = 0;
    }

    void drawHelp() {
        paintMainMenu();
        drawScaledBox(originX - 80, originY - 55, originX + 79, originY + 95, 0);
        drawScaledBox(originX - 24, originY - 73, originX + 23, originY - 56, 0);
        drawText(originX - 10, originY - 70, "\u5e2e\u52a9", getWhiteColor(), 1);
        // helpIndex 5 hides the title and text, while the panels and page counter are still drawn.
        if (helpIndex != 5) {
            showPageArrow = 0;
            drawText(originX - 70 + 7, originY - 50, GameText.helpTitles[helpPage], getYellowColor(), 1);
            drawWrappedText(originX - 70 + 7, originY - 34 + 5, 138, 102, GameText.helpTexts[helpPage], 0, getWhiteColor());
        }
        drawText(originX, originY + 59 + 5, (helpPage + 1) + "/" + (15 + progressFlags[5]),
                getWhiteColor(), 0);
        drawText(originX, originY + 74 + 5, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
    }

    void handleHelpKey(int keyCode) {
        switch (keyCode) {
            case -7:
                pendingState = previousState;
                break;
            case -4:
            case 104:
                // The page count is 15 plus progressFlags[5]: 15 pages normally, 16 once that flag is 1.
                // GameText.helpTitles and GameText.helpTexts must hold that many entries.
                helpPage = (helpPage + 1) % (15 + progressFlags[5]);
                break;
            case -3:
            case 102:
                // Adding count minus one instead of subtracting one avoids a negative remainder.
                // Page 0 goes back to 14, or to 15 with the flag set.
                helpPage = (helpPage + (15 + progressFlags[5] - 1)) % (15 + progressFlags[5]);
                break;
            default:
                break;
        }
    }

    void beginGame() {
        introFrame = 0;
        jumpLimit = 0;
        switch (startMode) {
            case 0:
                // keep the sound and speed settings across the reset
                savedSound = soundEnabled;
                savedVibe = vibrationEnabled;
                savedSpeed = speed;
                host.clear();
                soundEnabled = savedSound;
                vibrationEnabled = savedVibe;
                speed = savedSpeed;
                // The restored values go to savedState[3] to savedState[5], the same slots
                // handleOptionKey writes, and are stored before the new game is saved.
                savedState[3] = soundEnabled;
                savedState[4] = vibrationEnabled;
                savedState[5] = speed;
                host.saveSettings();
                nextPlayMode = 0;
                playModeEntry = 2;
                threatBonus = 0;
                roomId = 0;
                skillLevels[0] = 3;
                skillLevels[1] = 3;
                skillLevels[2] = 3;
                skillLevels[3] = 3;
                skillBolts[0] = 6;
                skillBolts[1] = 6;
                skillBolts[2] = 6;
                skillBolts[3] = 6;
                skillProgress[0] = 15;
                skillProgress[1] = 15;
                skillProgress[2] = 15;
                skillProgress[3] = 15;
                maxHp = 750;
                hp = 750;
                displayedHp = 750;
                maxEnergy = 750;
                energy = 0;
                displayedEnergy = 0;
                resetPlayer();
                host.save();
                score = 0;
                chapterRow = 0;
                while (chapterRow < 5) {
                    // creators is cleared as 5 rows of 47 entries, so it must be at least that
                    // large.
                    for (int i = 0; i < 47; i++) {
                        roomRanks[chapterRow][i] = 0;
                    }
                    chapterRow++;
                }
                history[0] = 0;
                history[1] = 0;
                history[2] = 0;
                history[3] = 0;
                history[4] = 0;
                clearCount = 0;
                firstDropState[0] = 0;
                firstDropState[1] = 0;
                firstDropState[2] = 0;
                firstDropState[3] = 0;
                firstDropState[4] = 0;
                // progressFlags[5] is not touched here, so the extra help page set from the menu keeps
                // counting after a new game.
                progressFlags[0] = 0;
                progressFlags[1] = 0;
                progressFlags[2] = 0;
                progressFlags[3] = 0;
                progressFlags[4] = 0;
                phase = 0;
                combo = 0;
                tipsShown = 0;
                // Entries holding 17 keep it; every other entry of the 16 goes to -1.
                itemSlots[0] = itemSlots[0] == 17 ? 17 : -1;
                itemSlots[1] = itemSlots[1] == 17 ? 17 : -1;
                itemSlots[2] = itemSlots[2] == 17 ? 17 : -1;
                itemSlots[3] = itemSlots[3] == 17 ? 17 : -1;
                itemSlots[4] = itemSlots[4] == 17 ? 17 : -1;
                itemSlots[5] = itemSlots[5] == 17 ? 17 : -1;
                itemSlots[6] = itemSlots[6] == 17 ? 17 : -1;
                itemSlots[7] = itemSlots[7] == 17 ? 17 : -1;
                itemSlots[8] = itemSlots[8] == 17 ? 17 : -1;
                itemSlots[9] = itemSlots[9] == 17 ? 17 : -1;
                itemSlots[10] = itemSlots[10] == 17 ? 17 : -1;
                itemSlots[11] = itemSlots[11] == 17 ? 17 : -1;
                itemSlots[12] = itemSlots[12] == 17 ? 17 : -1;
                itemSlots[13] = itemSlots[13] == 17 ? 17 : -1;
                itemSlots[14] = itemSlots[14] == 17 ? 17 : -1;
                itemSlots[15] = itemSlots[15] == 17 ? 17 : -1;
                needRefresh = 3;
                setLevel(0);
                enemyCount = 0;
                moveCount = 0;
                partMask[0] = 0;
                partMask[1] = 0;
                partMask[2] = 0;
                helperSlot = -1;
                companionSlot = -1;
                break;
            case 1:
                // Nothing is reset on this path; only the mode and phase change, and the state
                // already loaded is kept.
                playModeEntry = 2;
                nextPlayMode = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new run in chapter chapterIndex, on its home node 0 (the lab).
     */
    void setLevel(int chapterIndex) {
        chapter = chapterIndex;
        roomId = 0;
        currentNode = 0;
        previousNode = 0;
    }

    /**
     * Clears what a run carries that beginGame does not reset itself: gold, bolts, the radio
     * charge, the equipment slots, the hero's form and the view's scroll, which the tutorial's
     * effects are drawn with.
     */
    void resetPlayer() {
        goldCoins = 0;
        boltCount = 0;
        radioCharges = 0;
        for (int i = 0; i < 6; i++) {
            equipmentSlots[i] = 0;
        }
        playerVariant = 0;
        screenOffsetX = 0;
    }

    void processAction() {
        if (nextPlayMode != -1){
            switch (nextPlayMode){
                case 0:
                    resetState();
                    fadeStep = 4;
                    break;
                case 1:
                    // Only hint 6 reinitialises the level. The hint and the initialized flag are
                    // cleared for every entry to action 1.
                    switch (playModeEntry){
                        case 6:
                            initLevel();
                            fadeStep = 4;
                            break;
                    }
                    initialized = false;
                    playModeEntry = -1;
                    break;
                case 2:
                    openMapMenu();
                    fadeStep = 4;
                    break;
                case 4:
                    enterLab();
                    fadeStep = 4;
                    break;
                case 5:
                    enterEnding();
                    fadeStep = 4;
                    break;
            }

            // The previous action must be saved before action is overwritten. After this,
            // nextPlayMode -1 means nothing is pending, so the init code runs once per change.
            previousPlayMode = playMode;
            playMode = nextPlayMode;
            nextPlayMode = -1;
        }

        switch ( playMode ){
            case 0:
                updateOpening();
                break;
            case 1:
                updateBattle();
                break;
            case 2:
                paintMapMenu();
                break;
            case 4:
                paintLab();
                break;
            case 5:
                drawEnding();
                break;
        }
    }
    void checkKeyCombo(int keyCode){
        /* only plain key codes take part in the sequence */
        if(keyCode<=0 || keyCode>=255)return;

        /* each key must follow the previous one while the timer runs */
        if(keyOrder[keyIndex]==keyCode && (fadeTimer>0 || keyIndex==0)){
            keyIndex++;
            fadeTimer=2;
            // The sequence is five keys long, so keyOrder needs at least five entries. The fifth
            // match sets playerNextState and falls through to reset the index.
            if(keyIndex<5)return;
            playerNextState=0x24;
        }
        // A mismatch restarts from the first key. The mismatched key is not counted as the start
        // of a new attempt.
        keyIndex=0;
    }
    void handleInGameKey(int keyCode){
        switch (playMode){
            case 0:
                handleOpeningKey(keyCode);
                break;
            case 1:
                handleBattleKey(keyCode);
                break;
            case 2:
                if(menuCursor==1 && (tipsShown&4)==0){
                    // Until bit 4 is set, only the confirm keys count here, and only after more
                    // than three actions when canReturnText allows. Other keys are ignored.
                    if( (keyCode==-5||keyCode==103) && pageTicks>3  && canReturnText())tipsShown|=4;
                }else handleMapMenuKey(keyCode);
                break;
            case 4:
                handleLabKey(keyCode);
                break;
            case 5:
                handleEndingKey(keyCode);
                break;

        }

    }
    /**
     * -1 means no index is left: 297 gives 298, 298 gives -1.
     */
    int nextObjectIndex(){ return lastObjectIndex+1<299? lastObjectIndex+1 : -1; }
    void drawNumberRight(int base,int num,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        // The do-while gives 0 one digit. digitCount is the number of decimal digits, e.g. 305
        // gives 3.
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // x is the right edge, and digits are drawn from the lowest upward, each moving left by
        // its own width plus the gap.
        for(digitIndex=0; digitIndex<digitCount; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int digitWidth=getImageSize(base+digitValue,1);
            x-=digitWidth;
            drawSprite(x,y,base+digitValue);
            x-=gap;
        }
    }
    void drawNumberRightAt(int base,int num,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=0; digitIndex<digitCount; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int digitWidth=getImageSize(base+digitValue,1);
            x-=digitWidth;
            drawSpriteAt(x,y,base+digitValue);
            x-=gap;
        }
    }
    void drawNumberLeft(int base,int num,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // x is the left edge, and the most significant digit is drawn first.
        for(digitIndex=digitCount-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSprite(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+gap;
        }
    }
    void drawNumberLeftAt(int base,int num,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=digitCount-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSpriteAt(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+gap;
        }
    }
    void drawNumberRightPadded(int base,int num,int digitsDrawn,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        // Exactly digitsDrawn digits are drawn, with leading zeros: 42 with digitsDrawn 4 shows 0042.
        // Higher digits beyond digitsDrawn are dropped.
        for(digitIndex=0; digitIndex<digitsDrawn; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int digitWidth=getImageSize(base+digitValue,1);
            x-=digitWidth;
            drawSprite(x,y,base+digitValue);
            x-=gap;
        }
    }
    void drawNumberRightPaddedAt(int base,int num,int digitsDrawn,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=0; digitIndex<digitsDrawn; digitIndex++){
            digitValue=num/power(10,digitIndex)%10;
            int digitWidth=getImageSize(base+digitValue,1);
            x-=digitWidth;
            drawSpriteAt(x,y,base+digitValue);
            x-=gap;
        }
    }
    void drawNumberLeftPadded(int base,int num,int digitsDrawn,int gap,int x,int y){
        digitIndex=0;
        digitCount=0;
        do{ digitCount++; }while(num/power(10,digitCount)>0);
        for(digitIndex=digitsDrawn-1; digitIndex>=0; digitIndex--){
            digitValue=num/power(10,digitIndex)%10;
            drawSprite(x,y,base+digitValue);
            x+=getImageSize(base+digitValue,1)+gap;
        }
    }
    int calcMoveDistance(int e,int dist){
        switch (enemyType[e]){
            case 5:
            case 6:
            case 31:
            case 32:
            case 11:
            case 12:
            case 19:
            case 20:
                dist -= 2;
                break;
            case 7:
            case 8:
            case 10:
                if(dist>1){
                    dist += 2;
                }
                break;
            case 18:
                dist = 0;
                break;
            case 39:
            case 37:
            case 34:
                // For these types, and for any enemy still dodging, the distance becomes a scroll
                // of the view, signed by playerFacing. The enemy itself stays put.
                dist = (playerFacing==0) ? -dist:dist;
                playerDx = dist;
                dist=0;
                break;
        }
        if(dodgeTimers[e]>0){
            dist = (playerFacing==0) ? -dist:dist;
            playerDx = dist;
            dist=0;
        }
        // In state 14 scrolling stops. An enemy on the side the player faces gets a negative
        // distance, which skips the final clamp.
        if(playerState==14){
        	playerDx=0;
        	if(playerFacing==0&&(enemyX[e]<playerX)||(playerFacing==1&&enemyX[e]>playerX)){
        		return -dist;
        	}
        }

        if(playerVariant==8357571){
        	if(dist==0){return 0;}
        	// The distance is cut to a third but never below 1 when it was non-zero, e.g. 7 gives
        	// 2 and 2 gives 1.
        	dist/=3;

        	if(dist==0){dist=1;}
        	if(playerFacing==0&&(enemyX[e]<playerX)||(playerFacing==1&&enemyX[e]>playerX)){
        		return -dist;
        	}
        }
        // Apart from the early returns above, the result is never negative.
        return dist>0? dist : 0;
    }
    void drawOutlinedText(int x,int y,String text,int color,int alignment){
        // The four offset copies form the outline. The coloured text must be drawn last so it
        // stays on top.
        drawText(x-1,y,text,getBlackColor(),alignment);
        drawText(x+1,y,text,getBlackColor(),alignment);
        drawText(x,y+1,text,getBlackColor(),alignment);
        drawText(x,y-1,text,getBlackColor(),alignment);
        drawText(x,y,text,color,alignment);
    }
    /**
     * The frame index is capped at 15.
     */
    int threatLevel(int e){ return min(15, enemyThreat[e]+threatBonus); }
    void adjustHp(int hpChange){
        // Clearing fadeTimer here also ends any key sequence in progress in checkKeyCombo.
        fadeTimer=0;
        // Every damage figure passed in is halved, truncating toward zero: -25 costs 12, -15 costs
        // 7, -90 costs 45.
        hp+=hpChange/2;
        clampHp();
    }
    void drawPortrait(int x,int y,int id){
        if(id==999)return;
        /* the clip window grows over the first calls */
        if(portraitRevealStep==0){
            setClipClamped(x*14/10+1,y*14/10+26-2,52,4);
        }else if(portraitRevealStep==1){
            setClipClamped(x*14/10+1,y*14/10+26-5,52,10);
        }else if(portraitRevealStep==2){
            setClipClamped(x*14/10+1,y*14/10+26-10,52,20);
        }else if(portraitRevealStep==3){
            setClipClamped(x*14/10+1,y*14/10+26-18,52,36);
        }else{
            setClipClamped(x*14/10+1,y*14/10,52,55);
        }
        drawSpriteAt(x*14/10+26,y*14/10+53,id);

        // Counting stops past 9, so the counter cannot grow without limit.
        if(portraitRevealStep<=8)portraitRevealStep++;
        resetClip();
    }
    void drawDialoguePanel(int top,int clipHeight,int unused){
        cameraY=0;
        // Drawing temporarily reuses these fields with the inverse 10/14 scale. Afterwards they
        // are always left at 8, 288 and 202, whatever they held before.
        baseY=canvasHeight;
        logicalHeight=canvasHeight*10/14+1;

        setClipClamped(0,top,canvasWidth,clipHeight);
        drawRegionAlpha(0, top, dialogPanelImage, 0, 0, 0, 0);

        fillRectAt(0, canvasHeight - 15, 320, 15, 8, 8, 16);
        resetClip();

        cameraY=8;
        baseY=288;
        logicalHeight=202;
    }

    void drawIcon(int x,int y,int iconIndex){
        switch(iconIndex){
            case 0:
            	drawSprite(x,y,iconImages[29]);

                if(sixFramePhase!=0){
                     drawSprite(x+14,y+6-sixFramePhase,iconImages[27]);
                 }else{
                	 drawSprite(x+14,y+8-sixFramePhase,iconImages[33]);
                 }
                 drawSprite(x+14,y+20-sixFramePhase,iconImages[28]);

                break;
            case 1:
            	drawSprite(x,y,iconImages[30]);
                // frameCounter%4 cycles through zero to three dots.
                if(frameCounter%4>=1)drawSprite(x+6,y+8,iconImages[28]);
                if(frameCounter%4>=2)drawSprite(x+16,y+8,iconImages[28]);
                if(frameCounter%4>=3)drawSprite(x+26,y+8,iconImages[28]);
                break;
            case 2:
            	drawSprite(x,y,iconImages[30]);
            	drawSprite(x+12,y,iconImages[32]);
                if(sixFramePhase!=0){
                    drawTiledAlpha(861,(x+15)*14/10-2, (y+6)*14/10,9,9,2, 0, 0, 0);
                }
                break;
        }
    }
    int getAttackFrame(int e){
        switch(enemyType[e]){

        case 25:case 26:case 27:case 28:
        case 18:
            return baseFrame[e]+2;

        case 30:case 38:case 29:
            return baseFrame[e];

        case 39:case 40:
            return baseFrame[e]+4;

        default:
            return baseFrame[e]+3;
        }
    }

    void updateQueue(int e,int op){
        int   type=-1;
        switch( enemyType[e] ){
            case 0:
                type=0;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                type=1;
                break;
            case 5:
            case 6:
            case 31:
            case 32:
                type=2;
                break;
            case 7:
            case 8:
                type=3;
                break;
            case 9:
                type=4;
                break;
            case 10:
                type=5;
                break;
            case 11:
            case 12:
                type=6;break;
            case 13:
            case 14:
            case 15:
                type=7;
                break;
            case 16:
            case 17:
                type=8;
                break;
            case 20:
            case 19:
                type=9;
                break;

            case 22:
            case 21:
                type=10;
                break;
            case 23:
                type=11;
                break;

            case 24:
                type=12;
                break;
            case 25:
                type=13;break;
            case 26:
            	type=14;break;
            case 27:
            case 28:
                type=15;
                break;
        }
        // Enemy types not listed above never enter the queue. Op 0 marks every entry for e with
        // timer 1; any other op appends, so the arrays must have room at queueCount.
        if(type!=-1){
            if(op==0){
                for(int i=0; i<queueCount; i++){
                    if(queueOwners[i]==e){ queueRemoveTimers[i]=1; }
                }
            }else{
                queueTypes[queueCount]=type;
                queueOwners[queueCount]=e;
                queueRemoveTimers[queueCount]=0;
                queueCount++;
            }
        }
    }
    void addRadioCharge(int charge){
        radioCharges+=charge;
        // The radio charge stays within 0 to 3.
        if(radioCharges<0)radioCharges=0;
        if(radioCharges>3)radioCharges=3;
        attackRange=0;
        // attackRange only records whether an 18 is already present, so at most one is added. If
        // no slot holds -1, nothing is added.
        for(int i=0; i<16; i++)if(itemSlots[i]==18)attackRange=1;
        if(attackRange!=0)return;
        for(int i=0; i<16; i++)if(itemSlots[i]==-1){
            itemSlots[i]=18;
            return;
        }
    }
    void resetEnemyFrame(int e){
        if(
                enemyType[e]==25||
                enemyType[e]==26||
                enemyType[e]==27||
                enemyType[e]==28||
                enemyType[e]==30
        )advanceEnemyJump(e);
        else enemyJumpOffset[e]=0;
    }
    void scoreKill(int e){
        if(energy>maxEnergy)energy=maxEnergy;
        // score saturates at Integer.MAX_VALUE instead of wrapping. The reward grows by one per
        // pickup: 10 at killCombo 0, then 11.
        if(score<Integer.MAX_VALUE-(10+killCombo))score+=10+killCombo;
        else score=Integer.MAX_VALUE;
        // This must come after the score step so the current pickup uses the old count.
        killCombo++;
        animTick=1;
        displayedCombo=killCombo;
        turnIndex|=1;
        bodyTicks[e]=0;
        ticksSinceHit[e]=1;
        board.onKill(e);
    }
    void applyHitDamage(int e){
        switch(enemyType[e]){
        case 5:
        case 31:
    		adjustHp(-90);
    		break;
        case 6:
        case 8:
        case 26:
        case 32:
        	adjustHp(-120);
        	break;
        case 11:
        	adjustHp(-60);
        	break;
        case 17:
        case 20:
            adjustHp(-100);
            break;
        case 18:
        	adjustHp(-25);
            break;
    	case 23:
    	case 24:
            playerState=27;
            // These types push the player 10 pixels against the facing direction and cause no hp
            // loss.
            playerX+=playerFacing==0? 10:-10;
            break;
    	case 25:
            adjustHp(-25);
            playerState=29;
            break;
        case 33:
        	switch(enemyAction[e]){
        	case 6:
        		adjustHp(-100);
        		break;
        	case 7:
        		adjustHp(-60);
        		break;
        	case 8:
        		adjustHp(-80);
        		break;
        	case 9:
        		adjustHp(-50);
        		break;
        	case 10:
        		adjustHp(-80);
        		break;
        	}
        	break;
        case 34:
        case 37:
    		adjustHp(-100);
    		break;
        case 35:
        	switch(enemyAction[e]){
        		case 10:
            		adjustHp(-50);
            		break;
            	default:
            		adjustHp(-100);
            		break;
        	}
        	break;
        default:
            adjustHp(-80);
            break;
        }

    }
    void applyEffectDamage(int effectIndex){
        int damageByEffect=1;
        // Effect data below 20 is read as an enemy index. Enemy types 11 and 12 then set the
        // damage regardless of effect kind.
        if(effectData[effectIndex]<20){
            if(enemyType[effectData[effectIndex]]==11){
                adjustHp(-60);
                damageByEffect=0;
            }else if(enemyType[effectData[effectIndex]]==12){
                adjustHp(-80);
                damageByEffect=0;
            }
        }
        if(damageByEffect==1)switch(effectKind[effectIndex]){
        case 7:
            switch(enemyType[effectData[effectIndex]]){
            case 2:
            case 14:
                if(kinds[effectData[effectIndex]]==1)adjustHp(-40);
                else adjustHp(-70);
                break;
            case 3:
            case 4:
            case 15:
                if(kinds[effectData[effectIndex]]==1)adjustHp(-60);
                else adjustHp(-90);
                break;
            default:
            	adjustHp(-80);
            	break;
            }
            break;
        case 9:
            adjustHp(-15);
            break;
        case 16:
            adjustHp(-20);
            break;
        case 0x4a:
            adjustHp(-40);
            break;
        default:
            adjustHp(-80);
            break;
        }
    }
    void applyDamage(int e){
        switch(hitCodes[e]){
        case 4:
            spawnEffect(1,playerX+(playerFacing==0? 30:-30),playerY,playerFacing,0);
            // hitDamage starts at 2, so this move normally takes 40.
            enemyHealth[e]-=hitDamage*(playerVariant==8357571?80:20);
            break;
        case 5:
        case 6:
            spawnEffect(1,playerX+(playerFacing==0? 30:-30),playerY,playerFacing,0);
            enemyHealth[e]-=hitDamage*(playerVariant==8357571?80:25);
            break;
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            spawnEffect(1,playerX+(playerFacing==0? 30:-30),playerY,playerFacing,0);
            enemyHealth[e]-=hitDamage*(playerVariant==8357571?140:kinds[e]==10? 20:35);
            shakeStep=0;
            break;
        case 16:
            spawnEffect(1,playerX+(playerFacing==0? 30:-30),playerY,playerFacing,0);
            if(playerState!=36)enemyHealth[e]-=hitDamage*(playerVariant==8357571?100:shockDamage[skillLevels[0]]);
            break;
        case 17:
            spawnEffect(1,playerX+(playerFacing==0? 30:-30),playerY,playerFacing,0);
            int damage=hitDamage*dashDamage[skillLevels[1]];
            if(skillHitCounts[e]>1){
            	// Each buffered action beyond the first halves the hit: skillHitCounts 3 shifts by
            	// 2, a quarter.
            	damage>>=(skillHitCounts[e]-1);
            }
            enemyHealth[e]-=damage;
            if(shakeStep!=2){
                shakeStep=2;
            }
            break;
        case 18:
            // This move only spawns an effect and deals no direct damage here.
            spawnEffect(38,enemyX[e],enemyLaneY[e],enemyFacing[e],e);
            break;
        }
        // Health never stays below 0 after a hit.
        if(enemyHealth[e]<0)enemyHealth[e]=0;
    }
    void dropLoot(int x,int y,int e){
        int times=1;
        if(bonuses[1]>0)times=2;
        for(; times>0; times--){
            int roll=randomInRange(0,10000);
            int type=2;
            // Each enemy type has a row of ten entries in BalanceTable. Entries 8 and 9 are
            // chances out of 10000: type 4 below v8, type 3 below v8+v9, otherwise type 2. With a
            // bonus in bonuses[1], two rolls are made.
            if(roll<BalanceTable.enemyStats[enemyType[e]*10+9]+BalanceTable.enemyStats[enemyType[e]*10+8])type=3;
            if(roll<BalanceTable.enemyStats[enemyType[e]*10+8])type=4;
            spawnEffect(type,x,y,0,e);
        }
        int dropChance=BalanceTable.enemyStats[enemyType[e]*10+7];
        // The first drop for a chapter is forced: flag 1 makes the chance 10000 and marks the
        // chapter 2, so later rolls use entry 7 again.
        if(firstDropState[chapter]==1){
            firstDropState[chapter]=2;
            dropChance=10000;
        }
        if(randomInRange(0,10000)<dropChance){
            if(boltCount<999)boltCount++;
            spawnEffect(42,x,y,0,0);
        }
    }
    void snapPlayerLane(){
        if(armed!=0)return;
        // Any y within 17 below a lane snaps to it, e.g. with y0 100 and height 140, 115 goes to
        // 100 and 130 to 140. Nothing moves while armed.
        if(playerY!=laneTop&&playerY!=laneMid&&playerY!=laneBottom){
            if(playerY<=laneTop+17)playerY=laneTop;
            else if(playerY<=laneMid+17)playerY=laneMid;
            else playerY=laneBottom;
        }
    }
    void resetState(){
        storyStep =0;
        pageStart =0;
        pageTicks =0;
        nextPageStart=0;
        fadeStep=4;
        blinkState =0;
        // All 25 active slots are marked empty with -1.
        for(int i = 0; i<25; i++){
            active[i]=-1;
        }
    }

    /**
     * Clears the screen and draws one frame of the current step in storyStep. Some steps move on by
     * changing storyStep themselves. The others stay put until storyStep, blinkState or bodyRight is
     * changed outside this method. A storyStep with no case here (1 to 11, 36 to 38, above 56) gets
     * only the cleared screen. When a case changes storyStep, the rest of that case still runs, so
     * that frame is drawn with the old step's layout.
     */
    void updateOpening() {
        clearScreen();
        switch (storyStep) {
            // The intro is the only step drawn with board mode 1. Every other case sets mode 0 on
            // each frame.
            case 0:
                // scrolling intro text
                board.drawBackdrop(1);
                // The text rises 2 px per frame. At blinkState 110 it has moved 220 px, which is
                // the top of the black strip drawn next.
                drawWrappedText(50, logicalHeight - blinkState * 2, 138, 320, storyText, pageStart, getWhiteColor());
                graphics.setColor(0);
                // Drawn after the text, so the strip over y 220 to 239 covers whatever text has
                // scrolled into the bottom 20 px.
                graphics.fillRect(0, 220, 320, 20);
                drawSoftKeys(1, 0, 3);
                blinkState++;
                // The test is ==, so fadeStep is set to -1 only once, at frame 110. Later frames
                // leave any other value alone.
                if(blinkState == 110)
                    fadeStep = -1;
                // The step moves on only once fadeStep reads -4. This method never sets that
                // value, and the frame that sets -1 cannot pass this test.
                if(fadeStep == -4)
                {
                    fadeStep = 4;
                    storyStep = 12;
                    // pageStart is passed to every text draw. It and pageTicks are reset on each
                    // step change made here.
                    pageStart = 0;
                    pageTicks = 0;
                    blinkState = 0;
                }
                break;

            case 12:
                board.drawBackdrop(0);
                fillScaledRect(0, logicalHeight - 2, logicalWidth, logicalHeight, 31,
                        50, 50);
                // The shift binds after the subtraction. (14 - blinkState) >> 1 gives frames 3, 2,
                // 2, 1, 1 for blinkState 8 to 12, then 0 or below, which is clamped to 0 through
                // 18.
                if(blinkState >= 8 && blinkState <= 18)
                    drawRotatedSprite(logicalWidth - 130, logicalHeight - 80, iconImages[31],
                            max(14 - blinkState >> 1, 0), 0, 0, 0);
                // The frames rise again. (blinkState - 17) >> 1 gives 1, 1, 2, 2, 3, 3 for
                // blinkState 19 to 24. Nothing is drawn at 25 and 26.
                if(blinkState >= 19 && blinkState <= 24)
                    drawRotatedSprite(logicalWidth - 130, logicalHeight - 80, iconImages[31],
                            min(blinkState - 17 >> 1, 3), 0, 0, 0);
                blinkState++;
                // This leaves blinkState at 27. Step 29 keys its switch on 1 to 10 after
                // incrementing, so it needs blinkState back at 0 when it starts, or it never
                // reaches 10.
                if(blinkState > 26)
                    storyStep = 13;
                break;

            case 13:
                board.drawBackdrop(0);
                // Steps 13 to 28 show one text page each. The text index is storyStep minus 3 (13
                // shows dialogues[10], 28 shows dialogues[25]). The portrait is portraitImages[3] on
                // odd steps and portraitImages[7] on even ones. None of these steps changes storyStep
                // here.
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[10], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 14:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[11], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 15:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[12], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 16:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[13], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 17:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[14], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 18:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[15], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 19:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[16], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 20:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[17], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 21:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[18], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 22:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[19], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 23:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[20], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 24:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[21], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 25:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[22], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 26:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[23], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 27:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[24], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 28:
                board.drawBackdrop(0);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[25], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 29:
                // character walks in over the first frames
                board.drawBackdrop(0);
                // Incremented before the switch, so the first frame of this step runs case 1.
                // Frames 7 to 9 hold the last pose, and frame 10 moves on.
                blinkState++;
                switch(blinkState)
                {
                    case 1:
                        // actionChance is the x both character sprites are drawn at. It steps back
                        // 11 px a frame, from originX + 88 down to originX + 33 by frame 6.
                        actionChance = originX + 88;
                        arrowY = originY + 30;
                        // arrowDy raises only the second sprite above arrowY. It starts 24 px up
                        // and eases to -20, -10, then 0 on frame 6.
                        arrowDy = -24;
                        playerFrame = heroFrames[3];
                        break;

                    case 2:
                        actionChance = originX + 77;
                        break;

                    case 3:
                        actionChance = originX + 66;
                        break;

                    case 4:
                        actionChance = originX + 55;
                        arrowDy = -20;
                        break;

                    case 5:
                        actionChance = originX + 44;
                        arrowDy = -10;
                        break;

                    case 6:
                        actionChance = originX + 33;
                        arrowDy = 0;
                        playerFrame = heroFrames[0];
                        break;

                    case 10:
                        storyStep = 30;
                        break;
                }
                // actionChance, arrowY, arrowDy and playerFrame as set here are kept and reused by
                // every later step that draws the character. Step 29 therefore has to run before
                // those steps.
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                break;

            // Steps 30 to 34 and 39 redraw the pose left by step 29 with one text page each. The
            // text index is storyStep minus 4 for 30 to 34, but 38 for step 39.
            case 30:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[4]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[26], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 31:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[27], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 32:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[28], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 33:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[3]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[29], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 34:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[30], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 35:
                board.drawBackdrop(0);
                // Step 35 draws nothing and only sets nextPlayMode and menuCursor. It does not change
                // storyStep itself.
                nextPlayMode = 4;
                menuCursor = 0;
                break;

            case 39:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[38], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 40:
                // move left after the left key was pressed
                switch(blinkState)
                {
                    // The increment lives inside each case, so at blinkState 0 the step holds
                    // still with the prompt showing. The move runs once blinkState becomes 1. Over
                    // three frames x moves 5 + 8 + 17 = 30 px left.
                    case 1:
                        blinkState++;
                        playerFrame = heroFrames[1];
                        actionChance -= 5;
                        break;

                    case 2:
                        blinkState++;
                        actionChance -= 8;
                        break;

                    case 3:
                        blinkState++;
                        actionChance -= 17;
                        break;

                    case 4:
                        playerFrame = heroFrames[0];
                        storyStep = 41;
                        // Leaves blinkState at 0, the holding value that the next movement steps
                        // wait on.
                        blinkState = 0;
                        pageStart = 0;
                        pageTicks = 0;
                        idleTimer = 0;
                        break;
                }
                board.drawBackdrop(0);
                // Testing storyStep as well keeps the prompt hidden in the frame that has just
                // switched to step 41.
                if(storyStep == 40 && blinkState == 0)
                {
                    // The prompt box runs from originX - 60 to originX + 54 and is 19 px high,
                    // starting 40 px above originY. The text sits 5 px below the box top.
                    drawScaledBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2190", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[39], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 41:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[40], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 42:
                // jump right after the right key was pressed
                switch(blinkState)
                {
                    // Net x change is 16 + 10 + 4 = 30 px right. arrowDy goes -6, then +4 and +2,
                    // so starting from the 0 left by step 29 it ends back at 0.
                    case 1:
                        blinkState++;
                        playerFrame = heroFrames[2];
                        actionChance += 16;
                        arrowDy -= 6;
                        break;

                    case 2:
                        blinkState++;
                        actionChance += 10;
                        arrowDy += 4;
                        break;

                    case 3:
                        blinkState++;
                        actionChance += 4;
                        arrowDy += 2;
                        break;

                    case 4:
                        playerFrame = heroFrames[0];
                        storyStep = 43;
                        blinkState = 0;
                        pageStart = 0;
                        pageTicks = 0;
                        idleTimer = 0;
                        break;
                }
                board.drawBackdrop(0);
                if(storyStep == 42 && blinkState == 0)
                {
                    drawScaledBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2192", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[41], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 43:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[42], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 44:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[43], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 45:
                // drop down after the down key was pressed
                switch(blinkState)
                {
                    // arrowY itself moves here, so the whole character drops 1 + 5 + 7 + 12 + 10 =
                    // 35 px. Meanwhile arrowDy holds the upper sprite up to 10 px above that,
                    // until the fifth frame sets it back to 0.
                    case 1:
                        blinkState++;
                        playerFrame = heroFrames[3];
                        arrowY++;
                        arrowDy = -4;
                        break;

                    case 2:
                        blinkState++;
                        arrowY += 5;
                        arrowDy = -8;
                        break;

                    case 3:
                        blinkState++;
                        arrowY += 7;
                        arrowDy = -9;
                        break;

                    case 4:
                        blinkState++;
                        arrowY += 12;
                        arrowDy = -10;
                        break;

                    case 5:
                        blinkState++;
                        playerFrame = heroFrames[0];
                        arrowY += 10;
                        arrowDy = 0;
                        break;

                    // bodyRight is cleared on the way into the strike steps. At 0 those steps draw
                    // without counting, and they start counting only once it is 2 or more.
                    case 6:
                        storyStep = 46;
                        blinkState = 0;
                        pageStart = 0;
                        pageTicks = 0;
                        idleTimer = 0;
                        bodyRight = 0;
                        break;
                }
                board.drawBackdrop(0);
                if(storyStep == 45 && blinkState == 0)
                {
                    drawScaledBox(originX - 60, originY - 40, originX + 54, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u65B9\u5411\u952E\u2193", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[44], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 46:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[45], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 47:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[46], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 48:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[47], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            // bodyRight runs one strike. Once it is set to 2 elsewhere, frame 11 shows, then frame
            // 12, then one held frame. At 5 the pose resets and bodyRight drops to 1. Values 0 and
            // 1 never count up, so 1 waits until it is set to 2 again. blinkState counts finished
            // strikes.
            case 49:
                // attack animation, repeated three times
                if(bodyRight == 2)
                    playerFrame = heroFrames[11];
                if(bodyRight == 3)
                    playerFrame = heroFrames[12];
                if(bodyRight == 5)
                {
                    playerFrame = heroFrames[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                // After the third strike bodyRight is 1, so the step moves on within the same
                // frame.
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    playerFrame = heroFrames[0];
                    storyStep = 50;
                    blinkState = 0;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                    // playerFacing = 1 is the flip value the next steps draw with. Steps 51, 52 and 54
                    // turn from it.
                    playerFacing = 1;
                }
                board.drawBackdrop(0);
                // The prompt stays up until the third strike finishes. The storyStep test hides it in
                // the frame that switched to step 50.
                if(storyStep == 49 && blinkState < 3)
                {
                    drawScaledBox(originX - 52, originY - 40, originX + 46, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u786E\u8BA4\u952E.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, 1, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, 1);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[48], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 50:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[49], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 51:
                // attack facing left
                if(bodyRight == 2)
                {
                    // The 9 px shift goes with the turn. Turning to 0 moves x 9 px left, and
                    // turning back to 1 in steps 52 and 54 adds 9, so a turn and its return leave
                    // x where it was.
                    if(playerFacing == 1)
                    {
                        playerFacing = 0;
                        actionChance -= 9;
                    }
                    playerFrame = heroFrames[11];
                }
                if(bodyRight == 3)
                    playerFrame = heroFrames[12];
                if(bodyRight == 5)
                {
                    playerFrame = heroFrames[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    playerFrame = heroFrames[0];
                    storyStep = 52;
                    blinkState = 0;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                }
                board.drawBackdrop(0);
                if(storyStep == 51 && blinkState < 3)
                {
                    drawScaledBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E3.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[50], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 52:
                // attack facing right
                if(bodyRight == 2)
                {
                    if(playerFacing == 0)
                    {
                        playerFacing = 1;
                        actionChance += 9;
                    }
                    playerFrame = heroFrames[11];
                }
                if(bodyRight == 3)
                    playerFrame = heroFrames[12];
                if(bodyRight == 5)
                {
                    playerFrame = heroFrames[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    playerFrame = heroFrames[0];
                    storyStep = 53;
                    blinkState = 0;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                    // The effect is placed 20 px left of the character's x, on arrowY.
                    spawnEffect(81, actionChance - 20, arrowY, 0, 0);
                }
                board.drawBackdrop(0);
                if(storyStep == 52 && blinkState < 3)
                {
                    drawScaledBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E1.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[51], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 53:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                // Step 53 shows dialogues[57], outside the run around it. Steps 54 to 56 use 52 to 54,
                // so the text index cannot be derived from storyStep in these steps.
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[57], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 54:
                // shooting animation with effects
                if(bodyRight == 2)
                {
                    if(playerFacing == 0)
                    {
                        playerFacing = 1;
                        actionChance += 9;
                    }
                    playerFrame = heroFrames[11];
                }
                if(bodyRight == 3)
                {
                    // At bodyRight 3 the effects depend on how many strikes have finished. The
                    // first two strikes spawn effects 1 and 4, and the third spawns 1 and 41.
                    // waveColumns is set only on the first.
                    playerFrame = heroFrames[2];
                    switch(blinkState)
                    {
                        case 0:
                            waveColumns = 1;
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(4, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        case 1:
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(4, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        case 2:
                            spawnEffect(1, actionChance - 18, arrowY + 20, 0, 0);
                            spawnEffect(41, actionChance - 20, arrowY + 1, 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                // This step resets at 4 instead of 5, so each strike here takes three frames
                // (bodyRight 2, 3, 4) against four in steps 49 to 52.
                if(bodyRight == 4)
                {
                    playerFrame = heroFrames[0];
                    bodyRight = 1;
                    blinkState++;
                }
                if(bodyRight >= 2)
                    bodyRight++;
                if(blinkState == 3 && bodyRight == 1)
                    blinkState = 4;
                if(blinkState == 4 && bodyRight != 0)
                {
                    playerFrame = heroFrames[0];
                    storyStep = 55;
                    blinkState = 0;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                }
                board.drawBackdrop(0);
                if(storyStep == 54 && blinkState < 3)
                {
                    drawScaledBox(originX - 50, originY - 40, originX + 44, originY - 40 + 19, 0);
                    drawText(originX, originY - 35, "\u8BF7\u6309\u6570\u5B57\u952E7.", getWhiteColor(), 0);
                }
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                showPageArrow = 0;
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[52], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 55:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[53], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;

            case 56:
                board.drawBackdrop(0);
                drawRotatedSprite(actionChance, arrowY, heroFrames[21], 1, 0, playerFacing, 0);
                drawSpriteFlipped(actionChance, arrowY + arrowDy, playerFrame, playerFacing);
                drawDialoguePanel(canvasHeight - 64, 64, 1);
                drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[54], pageStart, getWhiteColor());
                drawSoftKeys(1, 0, 3);
                break;
        }
        // from step 51 on, active entities and layers are updated as well
        if(storyStep >= 51 && storyStep <= 56)
        {
            // Only slots 1 to 9 are updated. Slot 0 is never touched here, and a slot holding -1
            // is skipped.
            for(int i = 1; i < 10; i++)
                if(active[i] != -1)
                    updateEffect(i);

            // Layers are drawn after the switch, on top of the character and the text box, in
            // order 0 to 5.
            drawLayer(0);
            drawLayer(1);
            drawLayer(2);
            drawLayer(3);
            drawLayer(4);
            drawLayer(5);
        }
    }

    /**
     * Applies one key code to the current state. Every transition here zeroes pageTicks, so the
     * "pageTicks > 3" tests ignore presses until it has grown past 3 again.
     */
    void handleOpeningKey(int keyCode) {
        int i = 0;
        // key 106 skips to the lab from any state; the run goes on there, so it is only saved
        if (keyCode == 106) {
            releaseImages();
            nextPlayMode = 4;
            host.save();
            return;
        }
        switch (storyStep) {
            case 0:
                // In storyStep 0 the confirm keys (-5 or 103) only set fadeStep to -1; the state
                // number is not changed here.
                if ((keyCode == -5 || keyCode == 103) && canReturnText() && fadeStep == 0) {
                    fadeStep = -1;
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
                if ((keyCode == -5 || keyCode == 103) && canReturnText() && fadeStep == 0) {
                    storyStep++;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                    return;
                }
                return;
            case 38:
                if ((keyCode == -5 || keyCode == 103) && fadeStep == 0) {
                    nextPlayMode = 4;
                    return;
                }
                return;
            case 40:
                // Each of these steps waits for one specific key. Moving blinkState from 0 to 1
                // records the press once, and later presses are ignored while blinkState stays
                // nonzero.
                if ((keyCode == -3 || keyCode == 102) && pageTicks > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 42:
                if ((keyCode == -4 || keyCode == 104) && pageTicks > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 45:
                if ((keyCode == -2 || keyCode == 98) && pageTicks > 3 && blinkState == 0) {
                    blinkState = 1;
                    return;
                }
                return;
            case 49:
                // A bodyRight of 0 or 1 accepts the press and becomes 2, and only while blinkState
                // is below 3.
                if (pageTicks > 3 && blinkState < 3 && bodyRight <= 1 && (keyCode == -5 || keyCode == 103)) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 51:
                if (pageTicks > 3 && blinkState < 3 && bodyRight <= 1 && keyCode == 121) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 52:
                if (pageTicks > 3 && blinkState < 3 && bodyRight <= 1 && keyCode == 114) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 54:
                // Unlike the other steps, storyStep 54 also accepts the press when bodyRight is 3.
                if (pageTicks > 3 && blinkState < 3 && (bodyRight <= 1 || bodyRight == 3) && keyCode == 118) {
                    bodyRight = 2;
                    return;
                }
                return;
            case 56:
                // storyStep 56 clears the first 20 active entries, sets flag bit 1 and returns to
                // storyStep 35. Bit 1 is what lets storyStep 34 advance normally instead of jumping to 39.
                if ((keyCode == -5 || keyCode == 103) && pageTicks > 3 && canReturnText() && fadeStep == 0) {
                    while (i < 20) {
                        active[i] = -1;
                        i++;
                    }
                    playerFacing = 1;
                    actionChance += 9;
                    tipsShown |= 1;
                    storyStep = 35;
                    pageStart = 0;
                    pageTicks = 0;
                    idleTimer = 0;
                    return;
                }
                return;
            default:
                // Any other storyStep moves forward by one on a confirm key, once fadeStep is 0 and
                // pageTicks exceeds 3.
                if ((keyCode == -5 || keyCode == 103) && fadeStep == 0 && pageTicks > 3 && canReturnText()) {
                    if (storyStep == 51 && pageTicks < 13) {
                        return;
                    }
                    if (storyStep == 46) {
                        // Leaving storyStep 46 also moves arrowY 35 up.
                        arrowY -= 35;
                    }
                    // Without flag bit 1, storyStep 34 skips straight to storyStep 39.
                    if (storyStep == 34 && (tipsShown & 1) == 0) {
                        storyStep = 39;
                    } else {
                        storyStep++;
                    }
                    blinkState = 0;
                    pageStart = 0;
                    pageTicks = 0;
                    // idleTimer keeps its value only when the new storyStep is 6.
                    if (storyStep != 6) {
                        idleTimer = 0;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Resets per-level state for the current chapter and roomId, loads the wave, then
     * chooses one stage setup. The setups are tested in order and signal each other through
     * sceneId, which starts here at 0.
     */
    void initLevel() {
        int i = 0;
        // The lanes are 35 apart, matching the 35 row step spawnEnemy uses to place enemies. They
        // are set first: the hero, resetSlots and loadWave place everyone on them.
        this.laneTop = 88;
        this.laneMid = 123;
        this.laneBottom = 158;
        this.initialized = false;
        this.activeTip = 0;
        this.pageStart = 0;
        this.pageTicks = 0;
        this.idleTimer = 0;
        this.playerVariant = 0;
        this.fadeTimer = 0;
        this.blinkState = 0;
        this.goldAtRoomStart = this.goldCoins;
        this.shakeStep = 3;
        this.waiting = false;
        this.onePointCoins = 0;
        this.tenPointCoins = 0;
        this.hundredPointCoins = 0;
        this.bossStep = 0;
        this.threatBonus = this.chapter;
        this.busy = 0;
        this.sceneId = 0;
        this.keyTipPending = 0;
        this.screenOffsetX = 0;
        this.shakeOffsetY = 0;
        this.armed = 0;
        this.playerClamped = 1;
        this.lockView = 0;
        this.scrollClamped = 1;
        this.enemiesFrozen = 0;
        this.replayFlag = 1;
        for (int cell = 0; cell < 47; cell++) {
            // Copies the chapter's 47 cell values, so changes made during play leave BalanceTable
            // untouched.
            this.cellFlags[cell] = BalanceTable.roomExits[this.chapter][cell];
        }
        // In chapter 2 with history 2, cell 41 is overridden with 5.
        if (this.history[this.chapter] == 2) {
            switch (this.chapter) {
                case 2:
                    this.cellFlags[41] = 5;
                    break;
            }
        }
        this.playerState = 33;
        this.stepCounter = 0;
        this.playerNextState = -1;
        this.killCombo = 0;
        this.animTick = 0;
        this.displayedCombo = 0;
        this.turnIndex = 0;
        this.timesHit = 0;
        this.chainFlags = 0;
        this.isAnimating = 0;
        this.lockTimer = 0;
        this.playerDx = 0;
        this.cooldown2 = 0;
        this.playerDefeated = 0;
        this.playerFacing = 0;
        this.playerX = -20;
        this.playerY = this.laneMid;
        this.playerOffsetX = 0;
        this.playerOffsetY = 0;
        this.playerFrame = this.heroFrames[this.playerVariant == 8357571 ? 24 : 0];
        for (int j = 0; j < 4; j++) {
            this.bonuses[j] = 0;
            this.nextPageStart = 0;
        }
        // itemCursor becomes the first of the 16 button indices whose state is not 17. If all 16
        // are 17, itemCursor keeps its previous value.
        int button = 0;
        while (true) {
            if (button >= 16) {
                break;
            }
            if (this.itemSlots[button] != 17) {
                this.itemCursor = button;
                break;
            }
            button++;
        }
        // Both trigger setups read playerX and playerY, so they must run after the player position
        // is set above.
        initHelper();
        initCompanion();
        clearEffects();
        // spawnEnemy and spawnEnemyAt only fill slots whose kinds entry is -1. The slots are
        // therefore freed before loadWave fills them.
        resetSlots();
        // When actionPoints is 50 no wave is loaded, and the cooldown and stage setups below are all
        // skipped.
        if (this.actionPoints != 50) {
            loadWave();
            this.midLaneFlag = 1;
            this.bottomLaneFlag = 1;
            this.centerReady = 1;
            // loadWave has just read difficulty from the stage header. Difficulty 2 clears
            // midLaneFlag, and difficulty 1 also clears centerReady.
            if (this.waveRows == 2) {
                this.midLaneFlag = 0;
            }
            if (this.waveRows == 1) {
                this.midLaneFlag = 0;
                this.centerReady = 0;
            }
            while (true) {
                if (i < 7) {
                    this.workBuffer[i] = 0;
                    i++;
                } else {
                    this.fireCooldown = 0;
                    this.dashCooldown = 0;
                    this.bombCooldown = 0;
                    // special stages of chapter 2 that have not been cleared yet
                    if (this.chapter == 2) {
                        switch (this.roomId) {
                            case 3:
                                if ((this.partMask[this.chapter] & 1) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 135;
                                    break;
                                }
                                break;
                            case 9:
                                if ((this.partMask[this.chapter] & 4) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 137;
                                    break;
                                }
                                break;
                            case 13:
                                if ((this.partMask[this.chapter] & 2) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 136;
                                    break;
                                }
                                break;
                            case 24:
                                if ((this.partMask[this.chapter] & 8) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 138;
                                    break;
                                }
                                break;
                            case 35:
                                if ((this.partMask[this.chapter] & 16) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 139;
                                    break;
                                }
                                break;
                            case 42:
                                if ((this.partMask[this.chapter] & 32) == 0) {
                                    this.sceneId = 2110000;
                                    this.actionChance = 140;
                                    break;
                                }
                                break;
                        }
                    }
                    // 2110000 is the marker set just above. Such a stage drops the enemies
                    // loadWave spawned and places a fixed group instead.
                    if (this.sceneId == 2110000) {
                        resetSlots();
                        this.queueSize = 0;
                        this.armed = 1;
                        this.enemiesFrozen = 1;
                        this.playerState = -1;
                        this.playerFrame = this.heroFrames[22];
                        spawnEffect(44, this.actionChance, 0, 0, 1);
                        if (this.chapter == 2) {
                            if (this.waveRows == 3) {
                                // spawnEnemyAt returns 20 when no slot is free. resetSlots has just
                                // emptied every slot, so these calls return a real slot index for
                                // enemyFacing.
                                this.enemyFacing[spawnEnemyAt(16, this.logicalWidth - 80, this.laneTop)] = 0;
                            }
                            // Target 35 uses sprite type 20 in the middle lane, and the other
                            // targets use type 19.
                            this.enemyFacing[spawnEnemyAt(this.roomId == 35 ? 20 : 19, this.logicalWidth - 100, this.laneMid)] = 0;
                            this.enemyFacing[spawnEnemyAt(21, this.logicalWidth - 80, this.laneBottom)] = 0;
                            spawnEnemyAt(35, this.logicalWidth - 30, this.laneMid);
                            return;
                        }
                        return;
                    }
                    // These chapter and target pairs set keyTipPending only while history for the chapter
                    // is 0.
                    if (((this.chapter == 0 && this.roomId == 30) || ((this.chapter == 1 && this.roomId == 21) || ((this.chapter == 2 && this.roomId == 35) || (this.chapter == 3 && this.roomId == 16)))) && this.history[this.chapter] == 0) {
                        this.keyTipPending = 1;
                    }
                    // These pairs give the stage sceneId 165000. That nonzero value also keeps
                    // the stage-type setup at the end from running.
                    if ((this.chapter == 0 && this.roomId == 34) || ((this.chapter == 1 && this.roomId == 40) || ((this.chapter == 2 && this.roomId == 46) || ((this.chapter == 3 && this.roomId == 18) || (this.chapter == 4 && this.roomId == 30))))) {
                        this.armed = 1;
                        this.enemiesFrozen = 1;
                        this.sceneId = 165000;
                    }
                    // With history 2 these stages get sceneId 630000 and playerState 32; otherwise
                    // sceneFrame stays -1. lastRoom records the target in both cases.
                    if ((this.chapter == 0 && this.roomId == 12) || ((this.chapter == 1 && this.roomId == 33) || ((this.chapter == 2 && this.roomId == 41) || (this.chapter == 3 && this.roomId == 17)))) {
                        spawnEffect(43, 0, 0, 0, 0);
                        this.playerClamped = 0;
                        this.armed = 1;
                        this.sceneFrame = -1;
                        if (this.history[this.chapter] == 2) {
                            this.sceneId = 630000;
                            this.sceneFrame = 80;
                            this.playerState = 32;
                        }
                        this.lastRoom = this.roomId;
                    }
                    // Target 0 always ends with a nonzero sceneId: 50000 when selected is 2,
                    // otherwise 10000 with playerState 0 and playerY 500.
                    if (this.roomId == 0) {
                        this.armed = 1;
                        if (this.selected == 2) {
                            this.sceneId = 50000;
                        } else {
                            this.playerState = 0;
                            this.playerY = 500;
                            this.sceneId = 10000;
                        }
                    }
                    // Only stages left unmarked by every branch above reach the stage-type lookup.
                    if (this.sceneId == 0) {
                        switch (MapData.nodeTypes[this.chapter][this.roomId]) {
                            case 5:
                            case 11:
                            case 15:
                            case 18:
                            case 23:
                                this.armed = 1;
                                this.lockView = 1;
                                this.playerClamped = 0;
                                this.keySequenceStep = 0;
                                this.missedKeyIndex = 0;
                                this.keySequence[0] = randomInRange(0, 4);
                                this.keySequence[1] = randomInRange(0, 4);
                                this.keySequence[2] = randomInRange(0, 4);
                                this.keySequence[3] = randomInRange(0, 4);
                                this.playerState = 30;
                                this.stepCounter = 0;
                                // The start position shifts by 20 per chapter. For example,
                                // chapter 2 gives playerX 10 and screenOffsetX -40.
                                this.playerX = this.chapter * 20 - 30;
                                this.screenOffsetX = 0 - (this.chapter * 20);
                                spawnEffect(39, 0, this.laneBottom, 0, 0);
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
     * Arms the helper only when helperSlot is 0 to 5 and that equipmentSlots value is 9 to 12.
     * helperX starts 25 right of playerX and helperY at playerY.
     */
    void initHelper() {
        if (this.helperSlot >= 0 && this.helperSlot < 6) {
            if (this.equipmentSlots[this.helperSlot] >= 9 && this.equipmentSlots[this.helperSlot] <= 12) {
                this.helperState = 1;
                this.helperItem = this.equipmentSlots[this.helperSlot];
                this.helperImage = 0;
                this.helperStep = 0;
                this.helperX = this.playerX + 25;
                this.helperY = this.playerY;
                this.helperBobX = 0;
                this.helperBobY = -30;
                return;
            }
            this.helperState = 0;
            return;
        }
        this.helperState = 0;
    }

    /**
     * Same pattern on the other side: companionSlot must be 0 to 5 with an equipmentSlots value of 13 to
     * 16, and drawX starts 25 left of playerX.
     */
    void initCompanion() {
        if (this.companionSlot >= 0 && this.companionSlot < 6) {
            if (this.equipmentSlots[this.companionSlot] >= 13 && this.equipmentSlots[this.companionSlot] <= 16) {
                this.animating = 1;
                this.companionItem = this.equipmentSlots[this.companionSlot];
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
     * enemyMaxHealth are not cleared here and are overwritten on spawn.
     */
    void resetSlots() {
        for (int i = 0; i < 20; i++) {
            this.kinds[i] = -1;
            this.hitCodes[i] = -1;
            this.enemyHealth[i] = 0;
            this.enemyType[i] = -1;
            this.enemyFacing[i] = 1;
            this.enemyX[i] = 0;
            this.enemyLaneY[i] = this.laneMid;
            this.enemyDrawOffsetX[i] = 0;
            this.enemyJumpOffset[i] = 0;
            this.enemyFrontReach[i] = 0;
            this.enemyBackReach[i] = 0;
            this.baseFrame[i] = FrameData.frames[0];
            this.frameIndex[i] = FrameData.frames[0];
        }
    }

    // Reads the wave layout of the current stage and spawns its enemies
    void loadWave() {
        this.streamIndex = 0;
        this.arrowY = 0;
        this.sceneFrame = 0;
        this.waveEnemyTotal = 0;
        this.enemiesLeft = 0;
        // The stage data begins with two header values, columns then difficulty, and their product
        // is the number of cells that follow. For example, 3 columns and difficulty 2 give 6
        // cells.
        this.waveColumns = readWave(this.roomId, this.streamIndex++);
        this.spawnColumn = 0;
        this.waveRows = readWave(this.roomId, this.streamIndex++);
        this.spawnRow = 0;
        this.arrowDy = this.waveColumns * this.waveRows;
        this.actionChance = 0;
        this.queueSize = 0;
        this.stepIndex = 0;
        while (this.actionChance < this.arrowDy) {
            // Each cell starts with an enemy count, followed by that many enemy type ids.
            this.arrowY = readWave(this.roomId, this.streamIndex++);
            while (this.arrowY > 0) {
                int type = readWave(this.roomId, this.streamIndex++);
                // spawnEnemy reads spawnColumn, spawnRow and sceneFrame, so it must run before they
                // are updated for this enemy.
                spawnEnemy(type);
                // Types 18 and 30 are spawned but not counted. Every other enemy lowers
                // sceneFrame by 1 and raises waveEnemyTotal and enemiesLeft.
                if (type != 18 && type != 30) {
                    this.sceneFrame--;
                    this.waveEnemyTotal++;
                    this.enemiesLeft++;
                }
                this.arrowY--;
            }
            this.actionChance++;
            this.spawnColumn++;
            // spawnColumn is the column and spawnRow the row, so the column wraps to 0 when a row is
            // full.
            if (this.spawnColumn >= this.waveColumns) {
                this.spawnColumn = 0;
                this.spawnRow++;
            }
        }
        this.timeBonus = 3000;
        this.maxOnField = 3;
        this.enemiesOnField = 0;
    }

    /**
     * Sets 25 active entries to -1, while handleOpeningKey storyStep 56 clears only the first 20.
     */
    void clearEffects() {
        for (int i = 0; i < 25; i++) {
            this.active[i] = -1;
        }
    }

    /**
     * Places an enemy of the given type in the first free slot and returns its index. When all 20
     * slots are taken it returns 20 without spawning. Each type has 10 entries in enemyStats, and
     * entries 0 to 4 give starting health, enemyFrontReach, enemyBackReach, the FrameData index and grabsLeft.
     */
    int spawnEnemy(int type) {
        int enemySlot = 0;
        while (enemySlot < 20) {
            if (this.kinds[enemySlot] != -1) {
                enemySlot++;
            } else {
                this.kinds[enemySlot] = 22;
                this.hitCodes[enemySlot] = -1;
                this.enemyMaxHealth[enemySlot] = BalanceTable.enemyStats[(type * 10) + 0];
                this.enemyHealth[enemySlot] = this.enemyMaxHealth[enemySlot];
                this.enemyType[enemySlot] = type;
                this.enemyAction[enemySlot] = 12;
                this.actionStep[enemySlot] = 11 + randomInRange(0, 9);
                this.enemyThreat[enemySlot] = randomInRange(0, 6) + 5;
                this.ticksSinceHit[enemySlot] = 0;
                this.stunTimers[enemySlot] = 0;
                this.cooldown[enemySlot] = 0;
                this.deathFlags[enemySlot] = randomInRange(0, 4);
                this.skillHitCounts[enemySlot] = 0;
                this.enemyFacing[enemySlot] = 1;
                // Enemies start past logicalWidth + 10000, one logicalWidth further right per column. For
                // example, spawnColumn 2 gives 3 * logicalWidth + 10000.
                this.enemyX[enemySlot] = this.logicalWidth * (1 + this.spawnColumn) + 10000;
                // The row comes from spawnRow. With a difficulty other than 3, row 0 sits 35 below
                // laneTop, so with lanes 88/123/158 spawnRow 0 gives 123, the middle lane.
                this.enemyLaneY[enemySlot] = this.laneTop + (35 * (this.spawnRow + (this.waveRows == 3 ? 0 : 1)));
                this.enemyDrawOffsetX[enemySlot] = 0;
                this.enemyJumpOffset[enemySlot] = 0;
                this.enemyFrontReach[enemySlot] = BalanceTable.enemyStats[(type * 10) + 1];
                this.enemyBackReach[enemySlot] = BalanceTable.enemyStats[(type * 10) + 2];
                this.baseFrame[enemySlot] = FrameData.frames[BalanceTable.enemyStats[(type * 10) + 3]];
                this.frameIndex[enemySlot] = this.baseFrame[enemySlot];
                this.enemyAlpha[enemySlot] = 0;
                this.grabsLeft[enemySlot] = BalanceTable.enemyStats[(type * 10) + 4];
                this.enemyActionParam[enemySlot] = 0;
                switch (MapData.nodeTypes[this.chapter][this.roomId]) {
                    case 5:
                    case 11:
                    case 15:
                    case 18:
                    case 23:
                        // In these stage types enemies are pulled back by 2 * logicalWidth + 10000.
                        // sceneFrame is minus the number of enemies already counted, so each
                        // later one sits 10 further right. For example, spawnColumn 0 with
                        // sceneFrame -2 gives 20 - logicalWidth.
                        this.enemyX[enemySlot] -= ((this.logicalWidth * 2) + 10000) + (this.sceneFrame * 10);
                        this.grabsLeft[enemySlot] = 1;
                        break;
                    default:
                        // Types 2, 4, 14 and 22 keep their row position; for every other type,
                        // difficulty picks the lane.
                        switch (this.enemyType[enemySlot]) {
                            case 2:
                            case 4:
                            case 14:
                            case 22:
                                break;
                            default:
                                switch (this.waveRows) {
                                    case 1:
                                        this.enemyLaneY[enemySlot] = this.laneMid;
                                        break;
                                    case 2:
                                        this.enemyLaneY[enemySlot] = randomInRange(0, 2) == 0 ? this.laneMid : this.laneBottom;
                                        break;
                                    case 3:
                                        this.enemyLaneY[enemySlot] = randomInRange(0, 3) == 0 ? this.laneTop : randomInRange(0, 2) == 0 ? this.laneMid : this.laneBottom;
                                        break;
                                }
                        }
                        switch (this.enemyType[enemySlot]) {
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
                                    this.enemyMaxHealth[enemySlot] = (this.enemyMaxHealth[enemySlot] * 3) / 2;
                                    this.enemyHealth[enemySlot] = (this.enemyHealth[enemySlot] * 3) / 2;
                                    break;
                                }
                                break;
                        }
                        switch (this.enemyType[enemySlot]) {
                            case 2:
                            case 4:
                            case 14:
                            case 22:
                                if (this.enemyType[enemySlot] == 4) {
                                    this.enemyThreat[enemySlot] += 3;
                                }
                                // These types become kind 1 instead of 22 and start 50 further
                                // left.
                                this.kinds[enemySlot] = 1;
                                this.bodyTicks[enemySlot] = 0;
                                this.enemyAction[enemySlot] = 0;
                                this.actionStep[enemySlot] = 0;
                                this.enemyX[enemySlot] -= 50;
                                break;
                            case 3:
                            case 8:
                                this.enemyThreat[enemySlot] += 3;
                                break;
                            case 5:
                            case 31:
                                this.enemyAction[enemySlot] = 11;
                                this.actionStep[enemySlot] = 0;
                                break;
                            case 6:
                            case 32:
                                this.enemyAction[enemySlot] = 11;
                                this.actionStep[enemySlot] = 0;
                                this.enemyThreat[enemySlot] += 3;
                                break;
                            case 18:
                                // Type 18 sets its frame, then falls through to use type 30's
                                // placement.
                                this.frameIndex[enemySlot] = this.heroFrames[22];
                            case 30:
                                this.enemyLaneY[enemySlot] = this.laneTop + (35 * (this.spawnRow + (this.waveRows == 3 ? 0 : 1)));
                                // Cancels the 10000 start offset and moves the enemy a further 70
                                // left.
                                this.enemyX[enemySlot] -= 10070;
                                break;
                            case 33:
                                this.enemyThreat[enemySlot] = 15;
                                this.enemyX[enemySlot] = this.logicalWidth - 45;
                                this.enemyLaneY[enemySlot] = this.laneMid;
                                break;
                            case 34:
                                this.enemyAction[enemySlot] = 0;
                                this.actionStep[enemySlot] = 0;
                                this.enemyThreat[enemySlot] = 15;
                                this.enemyX[enemySlot] = this.logicalWidth - 8;
                                this.enemyLaneY[enemySlot] = this.laneMid;
                                // Spawning type 34 also sets the shared fireCooldown to 180.
                                this.fireCooldown = 180;
                                break;
                            case 35:
                                this.enemyAction[enemySlot] = 0;
                                this.actionStep[enemySlot] = 0;
                                this.enemyThreat[enemySlot] = 15;
                                this.enemyX[enemySlot] = this.logicalWidth - 56;
                                this.enemyLaneY[enemySlot] = this.laneMid;
                                break;
                            case 36:
                            case 37:
                                this.enemyAction[enemySlot] = 11;
                                this.actionStep[enemySlot] = 0;
                                this.animations[enemySlot] = BalanceTable.waveAnimation;
                                this.enemyThreat[enemySlot] = 15;
                                this.enemyX[enemySlot] = this.logicalWidth - 53;
                                this.enemyLaneY[enemySlot] = this.laneMid + 20;
                                spawnEffect(68, 0, 0, 0, enemySlot);
                                break;
                            case 39:
                                this.enemyAction[enemySlot] = 0;
                                this.actionStep[enemySlot] = 0;
                                this.enemyThreat[enemySlot] = 15;
                                this.enemyX[enemySlot] = this.logicalWidth - 25;
                                this.enemyLaneY[enemySlot] = this.laneMid;
                                break;
                            case 40:
                                this.enemyAction[enemySlot] = 0;
                                this.baseFrame[enemySlot] = this.heroFrames[24];
                                this.frameIndex[enemySlot] = this.baseFrame[enemySlot];
                                this.enemyX[enemySlot] = this.logicalWidth - 45;
                                this.enemyLaneY[enemySlot] = this.laneMid;
                                break;
                        }
                }
                updateQueue(enemySlot, 1);
                return enemySlot;
            }
        }
        return enemySlot;
    }

    /**
     * Works like spawnEnemy, but at the given position with kind 0, a fixed actionStep of 10 and
     * no wave or stage adjustments. Returns 20 without spawning when every slot is taken.
     */
    int spawnEnemyAt(int type, int x, int y) {
        int enemySlot = 0;
        while (enemySlot < 20) {
            if (this.kinds[enemySlot] != -1) {
                enemySlot++;
            } else {
                this.kinds[enemySlot] = 0;
                this.hitCodes[enemySlot] = -1;
                this.enemyMaxHealth[enemySlot] = BalanceTable.enemyStats[(type * 10) + 0];
                this.enemyHealth[enemySlot] = this.enemyMaxHealth[enemySlot];
                this.enemyType[enemySlot] = type;
                this.enemyAction[enemySlot] = 12;
                this.actionStep[enemySlot] = 10;
                this.enemyThreat[enemySlot] = randomInRange(0, 6) + 5;
                this.ticksSinceHit[enemySlot] = 0;
                this.stunTimers[enemySlot] = 0;
                this.cooldown[enemySlot] = 0;
                this.deathFlags[enemySlot] = randomInRange(0, 4);
                this.skillHitCounts[enemySlot] = 0;
                this.enemyX[enemySlot] = x;
                this.enemyLaneY[enemySlot] = y;
                this.enemyDrawOffsetX[enemySlot] = 0;
                resetEnemyFrame(enemySlot);
                // Facing is 0 when the player is right of the spawn x, otherwise 1.
                this.enemyFacing[enemySlot] = this.playerX > x ? 0 : 1;
                this.enemyFrontReach[enemySlot] = BalanceTable.enemyStats[(type * 10) + 1];
                this.enemyBackReach[enemySlot] = BalanceTable.enemyStats[(type * 10) + 2];
                this.baseFrame[enemySlot] = FrameData.frames[BalanceTable.enemyStats[(type * 10) + 3]];
                this.frameIndex[enemySlot] = this.baseFrame[enemySlot];
                this.enemyAlpha[enemySlot] = 0;
                this.grabsLeft[enemySlot] = BalanceTable.enemyStats[(type * 10) + 4];
                switch (type) {
                    case 29:
                        this.enemyJumpOffset[enemySlot] = -15;
                        this.enemyAction[enemySlot] = 0;
                        break;
                    case 37:
                        this.enemyAction[enemySlot] = 0;
                        this.actionStep[enemySlot] = 0;
                        this.animations[enemySlot] = BalanceTable.spawnAnimation;
                        this.enemyThreat[enemySlot] = 15;
                        break;
                    case 38:
                        this.enemyAction[enemySlot] = 0;
                        break;
                    case 40:
                        this.baseFrame[enemySlot] = this.heroFrames[24];
                        this.frameIndex[enemySlot] = this.baseFrame[enemySlot];
                        break;
                }
                return enemySlot;
            }
        }
        return enemySlot;
    }

    /**
     * The activeTip checks run in order and a later match overwrites an earlier one, so the
     * priority is 61, 60, 58, 57, 59. Each check applies only while its tipsShown bit is clear.
     */
    void updateBattle() {
        if ((this.tipsShown & 32) == 0 && this.firstDropState[0] >= 2) {
            this.activeTip = 59;
        }
        if ((this.tipsShown & 8) == 0 && this.firstDropState[0] >= 1) {
            this.activeTip = 57;
        }
        if ((this.tipsShown & 16) == 0 && this.energy >= 125) {
            this.activeTip = 58;
        }
        if ((this.tipsShown & 64) == 0 && this.hp <= 250) {
            this.activeTip = 60;
        }
        if ((this.tipsShown & 128) == 0 && this.actionPoints == 50 && this.sceneFrame == 38) {
            this.activeTip = 61;
        }
        // Any nonzero activeTip, including one set on an earlier tick, stops every game update,
        // but the footer is still drawn.
        if (this.activeTip == 0) {
            applyPlayerInput();
            // variant 8357571 swaps in stepTransformedAction and updateTransformedPlayerHits for
            // stepPlayerAction and updatePlayerHits.
            if (this.playerVariant == 8357571) {
                stepTransformedAction();
            } else {
                stepPlayerAction();
            }
            updateHelper();
            updateCamera();
            // Sprites, enemies and the player action only update while sceneFrame is below 10.
            if (this.sceneFrame < 10) {
                updateEnemyReactions();
                updateEnemies();
                if (this.playerVariant == 8357571) {
                    updateTransformedPlayerHits();
                } else {
                    updatePlayerHits();
                }
            }
            updateEffects();
            tick();
        }
        render();
    }

    // Applies the queued input (playerNextState) to the current player state, then clears it.
    void applyPlayerInput() {
        // Timers tick down before the input is read, so a lockTimer of 1 has already reached 0
        // when case 0 of the 1/2 branch checks it this tick.
        if (lockTimer > 0) --lockTimer;

        for (int i = 0; i < 4; ++i) {
            if (bonuses[i] > 0) --bonuses[i];
        }

        // Input codes 1 and 2 pair with playerFacing 1 and 0: pressing 2 sets playerFacing to 0, and
        // pressing 1 sets it to 1.
        switch (playerNextState) {
            case 0:
                playerFrame = heroFrames[playerVariant == 0x7f86c3 ? 24 : 0];
                chainFlags = 0;
                playerOffsetX = 0;
                playerOffsetY = 0;

                if (playerVariant != 0x7f86c3) {
                    if (playerState == 1 || playerState == 2) {
                        if (playerFacing == 0) {
                            playerX += 3;
                        } else {
                            playerX -= 3;
                        }
                    }
                }

                playerState = playerNextState;

                // The 20-entry clear assumes skillHitCounts has at least 20 slots.
                for (int i = 0; i < 20; ++i) {
                    skillHitCounts[i] = 0;
                }

                break;

            case 1:
            case 2:
                if (playerState == 32) {
                    playerState = 8;
                    stepCounter = 0;
                    break;
                }

                switch (playerState) {
                    case 0:
                        if (lockTimer > 0) break;

                        playerState = playerNextState;
                        stepCounter = 0;

                        if (playerNextState == 2) {
                            if (playerFacing == 1) {
                                playerFacing = 0;
                                // The 9-unit shift applies only when playerFacing actually flips, so
                                // repeated presses in one direction move the player once.
                                playerX -= 9;
                            }
                        } else if (playerFacing == 0) {
                            playerFacing = 1;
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
                        if ((playerFacing == 0 && playerNextState != 2) || (playerFacing == 1 && playerNextState != 1)
                            || stepCounter < 1 || stepCounter > 3) {
                            break;
                        }
                        chainFlags |= 0x2;
                        break;

                    // In states 20 and 22 a direction press only turns the player, then falls
                    // through to the same cooldown as 21 and 23.
                    case 20:
                    case 22:
                        if (playerNextState == 1) {
                            if (playerFacing == 0) {
                                playerX += 9;
                            }
                            playerFacing = 1;
                        } else {
                            if (playerFacing == 1) {
                                playerX -= 9;
                            }
                            playerFacing = 0;
                        }
                        // fall through
                    case 21:
                    case 23:
                        cooldown2 = 1;
                        if (playerVariant != 0x7f86c3) {
                            playerFrame = heroFrames[23];
                        }
                        break;

                    default:
                        break;
                }

                if (helperItem != 11) break;
                if (helperState != 1) break;

                // helperState goes from 1 to 2 only on helperItem 11, with the player on a lane row and
                // helperY within 6 of playerY. For example, playerY 40 and helperY 46 qualify, but
                // helperY 47 does not.
                if (playerY == laneTop || playerY == laneMid || playerY == laneBottom) {
                    if (abs(helperY - playerY) < 7) {
                        helperState = 2;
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
                playerState = playerNextState;
                stepCounter = 0;
                break;

            case 13:
                // This costs 125 energy and needs state 0 or 32 with lockTimer run out. selectedSkill 0
                // to 3 map to states 14 to 17. Any other selectedSkill still spends the energy and resets
                // stepCounter, but playerState stays as it was.
                if ((playerState == 0 || playerState == 32) && lockTimer <= 0 && energy >= 125) {
                    energy -= 125;
                    if (playerVariant == 0x7f86c3) {
                        playerState = 14;
                    } else {
                        switch (selectedSkill) {
                            case 0:
                                playerState = 14;
                                break;
                            case 1:
                                playerState = 15;
                                break;
                            case 2:
                                playerState = 16;
                                break;
                            case 3:
                                playerState = 17;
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
                if (playerVariant == 0x7f86c3) {
                    if (playerState == 32) {
                        if (playerNextState == 18) {
                            playerNextState = -1;
                            break;
                        }
                        playerFrame = heroFrames[playerVariant == 0x7f86c3 ? 24 : 0];
                        playerOffsetY = 0;
                        playerState = 0;
                        break;
                    }

                    if (playerState == 0) {
                        playerState = playerNextState;
                        stepCounter = 0;
                        break;
                    }

                    // A second press of the same input within 2 steps enters state 32. In this
                    // branch, playerFacing does not affect that check.
                    if (playerState == 18 && playerNextState == 18 && stepCounter <= 2) {
                        playerState = 32;
                        stepCounter = 0;
                    }

                    if (playerState == 19 && playerNextState == 19 && stepCounter <= 3) {
                        chainFlags |= 0x1;
                    }
                    break;
                }

                boolean doubleTap = false;

                // From state 32, a press matching the facing keeps 32 and drops the input. Any
                // other press returns to state 0 with velocity cleared.
                if (playerState == 32) {
                    if ((playerNextState == 18 && playerFacing == 0)
                        || (playerNextState == 19 && playerFacing == 1)) {
                        playerNextState = -1;
                        break;
                    }
                    playerFrame = heroFrames[playerVariant == 0x7f86c3 ? 24 : 0];
                    playerOffsetY = 0;
                    playerState = 0;
                    break;
                }

                if (playerState == 0) {
                    playerState = playerNextState;
                    stepCounter = 0;
                    break;
                }

                if (playerState == 18 && playerNextState == 18 && playerFacing == 0) {
                    doubleTap = true;
                } else if (playerState == 19 && playerNextState == 19 && playerFacing == 1) {
                    doubleTap = true;
                }

                // Outside variant 0x7f86c3, the repeated press must also match playerFacing, 18 with 0
                // and 19 with 1, before it counts within the 2-step window.
                if (doubleTap && stepCounter <= 2) {
                    playerState = 32;
                    stepCounter = 0;
                }

                // A repeat press against the current facing within 3 steps turns the player and
                // shifts playerX by 20.
                if ((playerState == 18 && playerNextState == 18 && playerFacing == 1)
                    || (playerState == 19 && playerNextState == 19 && playerFacing == 0)) {
                    if (stepCounter > 3) break;

                    if (playerState == 18) {
                        playerFacing = 0;
                        playerFrame = heroFrames[1];
                        if (playerState == 1) {
                            playerX -= 18;
                        } else {
                            playerX -= 20;
                        }
                    } else {
                        playerFacing = 1;
                        playerFrame = heroFrames[1];
                        if (playerState == 1) {
                            playerX += 18;
                        } else {
                            playerX += 20;
                        }
                    }
                    playerOffsetY = 0;
                }
                break;
            }

            case 20:
            {
                boolean inDodgeZone = false;

                // Input 20 is ignored at or above laneTop, and on laneMid or laneBottom unless
                // that lane's flag is set.
                if (playerY <= laneTop || (playerY == laneMid && midLaneFlag == 0) || (playerY == laneBottom && bottomLaneFlag == 0)) {
                    break;
                }

                if (playerState == 0) {
                    playerState = playerNextState;
                    stepCounter = 0;
                    break;
                }

                if (playerState == 18 && playerFacing == 0) {
                    inDodgeZone = true;
                } else if (playerState == 19 && playerFacing == 1) {
                    inDodgeZone = true;
                } else if (playerState == 32) {
                    inDodgeZone = true;
                }

                if (inDodgeZone) {
                    // A move that is still under 3 steps old, or already in state 32, turns into
                    // state 21.
                    if (stepCounter <= 2 || playerState == 32) {
                        playerState = 21;
                        stepCounter = 0;
                    }
                }
                break;
            }

            case 22:
            {
                boolean inDodgeZone2 = false;

                if (playerY >= laneBottom || (playerY == laneTop && bottomLaneFlag == 0) || (playerY == laneMid && centerReady == 0)) {
                    break;
                }

                // There is no break here, so playerState is already 22 by the checks below and none of
                // them match this tick.
                if (playerState == 0) {
                    playerState = playerNextState;
                    stepCounter = 0;
                }

                if (playerState == 18) {
                    inDodgeZone2 = true;
                } else if (playerState == 19) {
                    inDodgeZone2 = true;
                } else if (playerState == 32) {
                    inDodgeZone2 = true;
                }

                if (inDodgeZone2) {
                    // The window for state 23 is tighter than for 21: stepCounter must be 1 or
                    // less.
                    if (stepCounter <= 1 || playerState == 32) {
                        playerState = 23;
                        stepCounter = 0;
                    }
                }
                break;
            }

            case 24:
            case 25:
                if (playerVariant == 0x7f86c3) {
                    if (playerNextState == 25) {
                        if (playerFacing == 1) {
                            playerFacing = 0;
                            playerX -= 9;
                        }
                    } else {
                        if (playerFacing == 0) {
                            playerFacing = 1;
                            playerX += 9;
                        }
                    }
                } else {
                    if (playerState == 32) {
                        playerFrame = heroFrames[0];
                        playerOffsetY = 0;
                        playerState = 0;
                        break;
                    }

                    if (playerState == 0) {
                        playerState = playerNextState;
                        stepCounter = 0;
                        if (playerNextState == 25) {
                            if (playerFacing == 1) {
                                playerFacing = 0;
                                playerX -= 9;
                            }
                        } else {
                            if (playerFacing == 0) {
                                playerFacing = 1;
                                playerX += 9;
                            }
                        }
                    }

                    if ((playerState == 24 || playerState == 25)) {
                        // This is plain assignment, not |=, so any 0x2 bit set earlier is
                        // overwritten.
                        chainFlags = 1;
                    }
                }
                break;

            case 34:
                playerState = playerNextState;
                stepCounter = 0;
                break;

            case 36:
                // Input 36 is refused from the listed states. Otherwise it takes over and resets
                // fadeTimer.
                switch (playerState) {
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
                        playerNextState = -1;
                        // Both branches return here and clear the queue themselves, because the
                        // reset at the end is skipped.
                        return;
                    default:
                        playerState = playerNextState;
                        stepCounter = 0;
                        fadeTimer = 0;
                        playerNextState = -1;
                        return;
                }

            default:
                break;
        }

        // The queue is cleared so each input is applied on one tick only.
        playerNextState = -1;
    }

  // advances the player's current action by one frame
  void stepTransformedAction() {
	    // Each state runs one step per call, numbered from 1 because stepCounter is
	    // pre-incremented, so a state's first call expects stepCounter at 0. Setting playerNextState to
	    // 0 marks the action finished; other values request the state to switch to.
	    switch (playerState) {
	      case 1: case 2: case 3: case 4:
	        switch (++stepCounter) {
	          case 1:
	        	playerFrame = heroFrames[35];
	            break;
	          case 2:
	        	playerFrame = heroFrames[36]; // 动画显示
	        	spawnEffect(10,playerX + (playerFacing == 0 ? 27 : -27), playerY, playerFacing ^ 1, -1);// 快刀攻击效果
	        	energy -= 15; // 消耗能量
	            break;
	          case 3:
	        	// Step 3 either chains into the next hit, when chainFlags is 3, or ends the action.
	        	// The break inside the if leaves only the inner switch, and stepCounter is still
	        	// 3, so the chained playerNextState survives the check below.
	        	if(chainFlags == 3){ // 攻击分流
	        		chainFlags=0;
	        		playerNextState = 3;
	        		if(playerState == 3){
	        			playerNextState = 4;
	        		}
             	    // State 4 branches on equipmentSlots[companionSlot], and companionSlot is checked to
             	    // be 0..5 before indexing. Values 13 to 16 pick states 9 to 12; anything else gives 7.
             	    if(playerState == 4){
             	    	playerNextState = 7;
             	    	if(companionSlot >= 0 && companionSlot < 6){
             	    		if(equipmentSlots[companionSlot] == 13)playerNextState = 9; 
             	    		if(equipmentSlots[companionSlot] == 14)playerNextState = 10; 
             	    		if(equipmentSlots[companionSlot] == 15)playerNextState = 11; 
             	    		if(equipmentSlots[companionSlot] == 16)playerNextState = 12; 
             	    	}
             	    }
	        		break;
	        	}
             	playerNextState = 0;
	            break;
	        }
	        if (stepCounter >= 4)
	          playerNextState = 0;
	            break;

	        
	      // Steps forward 8 at step 1 and back 8 at step 4, so playerX is unchanged over the
	      // action. Step 3 is a pause.
	      case 7: case 9: case 10: case 11: case 12:
	          switch (++stepCounter) {
		          case 1:
		            playerX += (playerFacing == 0 ? 8 : -8);
		        	playerFrame = heroFrames[41];
		            break;
		          case 2:
		        	playerFrame = heroFrames[42];
		            spawnEffect(10, playerX + (playerFacing == 0 ? -3 : 3), playerY, playerFacing, -1); // 快刀动画
		            spawnEffect(10, playerX + (playerFacing == 0 ? 38 : -38), playerY, playerFacing ^ 1, -1);
		            // State 10 spawns four kind-65 effects and is the only one of these states
		            // that costs no energy.
		            if(playerState == 10){// 连招攻击
		            	spawnEffect(65,playerX+(playerFacing == 0 ? 45:-45), playerY, 0, 0); spawnEffect(65,playerX+(playerFacing == 0 ? 15:-15), playerY-35, 0, 0);
		            	spawnEffect(65,playerX+(playerFacing == 0 ? 15:-15), playerY+35, 0, 0); spawnEffect(65,playerX+(playerFacing == 0 ? -15:15), playerY, 0, 0);
		            }else{
		            	energy -= 15;
		            }
		            break;

		          case 4:
		        	playerFrame = heroFrames[24];
		            playerX += (playerFacing == 0 ? -8 : 8);
		            break;
	          }
	          if (stepCounter >= 4)
	            playerNextState = 0;
	          break;
	      case 8:
	          switch (++stepCounter) {
	          case 1:
	          	playerFrame = heroFrames[43];
	            playerX += (playerFacing == 0 ? 8 : -8);
	            break;

	          case 2:
	          	playerFrame = heroFrames[44];
	            playerX += (playerFacing == 0 ? 9 : -9);

	            playerOffsetY = -5;

	          case 3:
	            playerX += (playerFacing == 0 ? 2 : -2);
	            playerOffsetY = -5;
	            break;

	          case 4:
	        	playerFrame = heroFrames[24];
	            playerX += (playerFacing == 0 ? 8 : -8);
	            playerOffsetY = 0;
	            break;
	          }
	          if (stepCounter >= 4)
	            playerNextState = 0;
	          break;
	      case 14:
	          switch (++stepCounter) {
	          case 1:
	          case 4:
	        	playerFrame = heroFrames[37];
	            break;

	          case 3: case 5:
	        	playerFrame = heroFrames[38];
	            spawnEffect(10,playerX+(playerFacing == 0 ? -17 : 17), playerY, playerFacing, -1);
	            spawnEffect(10,playerX + (playerFacing == 0 ? 25 : -25), playerY, playerFacing ^ 1, -1);
	            break;

	          case 6:
	        	playerFrame = heroFrames[39];
	            break;

	          case 7:
	        	playerFrame = heroFrames[40];
	            spawnEffect(10,playerX+(playerFacing == 0 ? -7 : 7), playerY, playerFacing, -1);
	            spawnEffect(10,playerX + (playerFacing == 0 ? 23 : -23), playerY, playerFacing ^ 1, -1);
	            break;

	          case 8: case 10:
	        	playerFrame = heroFrames[41];
	            break;

	          case 9: case 11:
	        	playerFrame = heroFrames[42];
	            spawnEffect(10,playerX+(playerFacing == 0 ? -3 : 3), playerY, playerFacing, -1);
	            spawnEffect(10,playerX+(playerFacing == 0 ? 38 : -38), playerY, playerFacing ^ 1, -1);
	            break;

	          case 14:
	        	playerFrame = heroFrames[24];
	            break;
	          }
	          if (stepCounter >= 14)
	            playerNextState = 0;
	          break;
	      case 18:
	          switch (++stepCounter) {
	          case 1:
	        	playerFrame = heroFrames[25];
	            break;

	          case 2:
	            playerX += (playerFacing == 0 ? 26 : -26);
	            break;

	          case 3:
	        	playerFrame = heroFrames[24];
	            playerX += (playerFacing == 0 ? 4 : -4);
	            break;
	          }
	          if (stepCounter >= 3)
	            playerNextState = 0;
	          break;
	      case 19:
	          switch (++stepCounter) {
	          case 1:
	        	// chainFlags is cleared at step 1, so only a press during this back-step reverses
	        	// facing at step 3, with a 9 px shift.
	        	chainFlags=0;
	        	playerFrame = heroFrames[26];
	            break;

	          case 2:
	            playerX += (playerFacing == 0 ? -20 : 20);
	            break;

	          case 3:
	        	playerFrame = heroFrames[24];
	            playerX += (playerFacing == 0 ? -10 : 10);
	            if(chainFlags != 0){ // 改变方向
	            	if(playerFacing == 1){
	            		playerFacing = 0;
	            		playerX -=9;
	            		playerOffsetY=0;
	            	}
	            	else {
	            		playerFacing = 1;
	            		playerX +=9;
	            		playerOffsetY=0;
	            	}
	            }
	            break;
	          }
	          if (stepCounter >= 3)
	            playerNextState = 0;
	          break;
	        case 21: 
	        	if (playerState == 21)
	                playerX += (playerFacing == 0 ? 5 : -5);
	        // State 21 falls through into 20 after adding 5 px of sideways drift each step. The
	        // rise totals 10+12+7+5+1 = 35 px, matching the 35 px drop of state 22, so a full rise
	        // and fall lands at the starting height.
	        case 20:
	          switch (++stepCounter) {
	            case 1:
	          	playerFrame = heroFrames[27];
	              playerY -= 10;
	              playerOffsetY = -10;
	              break;

	            case 2:
	              playerY -= 12;
	              playerOffsetY = -9;
	              break;

	            case 3:
	              playerY -= 7;
	              playerOffsetY = -8;
	              break;

	            case 4:
	              playerY -= 5;
	              playerOffsetY = -4;
	              break;

	            case 5:
	              playerY--;
	              playerOffsetY = 0;
	              cooldown2 = 0;
	            	playerFrame = heroFrames[24];
	              
	              break;
	          }
	          if (stepCounter >= 5)
	            playerNextState = 0;
	          break;
	        case 23: 
	        	if (playerState == 23)
	                playerX += (playerFacing == 0 ? 5 : -5);
	        // State 23 falls through into 22 with the same 5 px drift as 21.
	        case 22:
	          switch (++stepCounter) {
	            case 1:
	          	playerFrame = heroFrames[27];
	              playerY++;
	              playerOffsetY = -4;
	              break;

	            case 2:
	              playerY += 5;
	              playerOffsetY = -8;
	              break;

	            case 3:
	              playerY += 7;
	              playerOffsetY = -9;
	              break;

	            case 4:
	              playerY += 12;
	              playerOffsetY = -10;
	              break;

	            case 5:
	              playerY += 10;
	              playerOffsetY = 0;
	              cooldown2 = 0;
	            	playerFrame = heroFrames[24];
	              
	              break;
	          }
	          if (stepCounter >= 5)
	            playerNextState = 0;
	          break;
	      case 26:
	          switch(++stepCounter) {
	          case 1:
	            playerOffsetY = 0;
	            chainFlags = 0;
	            if (playerFacing == 0)
	              playerX -= 10;
	            else {
	              playerX += 10;
	            }
	            break;

	          case 2:
	            isAnimating = 1;
	            chainFlags = 0;
	            if (playerFacing == 0)
	              playerX -= 3;
	            else
	              playerX += 3;
	            break;
	          }
	          if (stepCounter >= 2)
	          {
	            playerNextState = 0;
	            // The hit ends after two steps, unless hp is gone, in which case it leads into
	            // state 34.
	            if (hp <= 0)
	              playerNextState = 34;
	          }
	          break;
	      case 27:
	        switch (++stepCounter)
	        {
	        default:
	          break;
	        case 1:
	          playerFrame = heroFrames[22];
	          chainFlags = 0;
	          playerOffsetY = -19;
	          // The vertical push shrinks as stepCounter grows, for example -(50 - 4*3) = -38 at
	          // step 4 and -11 at step 13.
	          adjustHp(-50);

	          break;
	        case 4:
	        case 7:
	        case 10:
	        case 13:
	          playerOffsetY = -18;
	          adjustHp(-(50 - stepCounter * 3));

	          break;
	        case 5:
	        case 8:
	        case 11:
	        case 14:
	          playerOffsetY = -19;
	          break;
	        case 15:
	          playerFrame = heroFrames[28];
	          playerX += (playerFacing == 0 ? -15 : 15);
	          playerOffsetY = -16;
	          // A knock with no hp left diverts to state 34 instead of finishing.
	          if (hp <= 0)
	            playerNextState = 34;
	          break;
	        case 16:
	          playerX += (playerFacing == 0 ? -10 : 10);
	          playerOffsetY = -13;
	          break;
	        case 17:
	          playerX += (playerFacing == 0 ? -5 : 5);
	          playerOffsetY = -4;
	          isAnimating = 1;
	        }
	        if (stepCounter >= 17)
	          playerNextState = 0;
	          break;

	      case 28:
	        switch (++stepCounter)
	        {
	        default:
	          break;
	        case 1:
	          playerFrame = heroFrames[22];
	          chainFlags = 0;
	          playerOffsetY = -19;
	          adjustHp(-50);

	          break;
	        case 6:
	        case 9:
	        case 12:
	        case 15:
	          playerOffsetY = -18;
	          // The same shrinking push as state 27, two steps later, for example -32 at step 6
	          // and -5 at step 15.
	          adjustHp(-(50 - stepCounter * 3));

	          break;
	        case 7:
	        case 10:
	        case 13:
	        case 16:
	          playerOffsetY = -19;
	          break;
	        case 17:
	          playerFrame = heroFrames[28];
	          playerX += (playerFacing == 0 ? -15 : 15);
	          playerOffsetY = -16;
	          if (hp <= 0)
	            playerNextState = 34;
	          break;
	        case 18:
	          playerX += (playerFacing == 0 ? -10 : 10);
	          playerOffsetY = -13;
	          break;
	        case 19:
	          playerX += (playerFacing == 0 ? -5 : 5);
	          playerOffsetY = -4;
	          isAnimating = 1;
	        }
	        if (stepCounter >= 19)
	          playerNextState = 0;
	          break;

	      case 29:
	        if (++stepCounter == 1)
	        {
	          chainFlags = 0;
	          playerX += (playerFacing == 0 ? -3 : 3);
	          // This state ends after two steps, leading into state 34 when hp is gone.
	          if (hp <= 0) {
	            playerNextState = 34;
	          }
	        }

	        if (stepCounter >= 2)
	          playerNextState = 0;

	        break;
	        
	      case 30:
	    	  // This state switches on stepCounter itself and each case increments it. Steps 0 to
	    	  // 2, 11 and 12 fall to default and only count.
	    	  switch (stepCounter) {
	    	  case 3:
            case 4:
            case 5:
            	stepCounter++;
              playerFrame = (heroFrames[27]);
              playerX += (playerFacing == 0 ? 10 : -10);
              playerOffsetY = -34;

              break;
	    	  case 6:
              stepCounter++;
              playerX += (playerFacing == 0 ? 10 : -10);
              playerOffsetY = -32;
              break;
            case 7:
              stepCounter++;
              playerX += (playerFacing == 0 ? 10 : -10);
              playerOffsetY = -29;
              break;
            case 8:
              stepCounter++;
              playerX += (playerFacing == 0 ? 10 : -10);
              playerOffsetY = -20;
              break;
            case 9:
              stepCounter++;
              playerX += (playerFacing == 0 ? 10 : -10);
              playerOffsetY = -7;
              
              break;
            case 10:
              stepCounter++;
            	playerFrame = (heroFrames[24]);
              playerX += (playerFacing == 0 ? 5 : -5);
              playerOffsetY = 0;
              playerClamped = 1;
              
              break;
            case 13: case 14: case 15: case 16:
              stepCounter++;
              // Steps 13 to 16 loop, with 17 wrapping back to 13. Frames are 31+(stepCounter+3)%4,
              // giving 14→32, 15→33, 16→34, 13→31. The loop only ends through state 31, once
              // keySequenceStep reaches 107 and heroReaches(40, 0) holds.
              if(stepCounter == 17)stepCounter = 13;
              playerFrame = (heroFrames[31+(stepCounter+3)%4]);
              if(stepCounter == 14 || stepCounter == 16)playerOffsetX = -1;
              else playerOffsetX = 0;
              playerX += (playerFacing == 0 ? 10 : -10);
              if ((keySequenceStep >= 107) && heroReaches(40, 0))
              {
               playerNextState = 31;
              }
              
              break;
            default:
            	 stepCounter++;
            	break;
	    		  
	    	  
	    	  }
              break;

	      case 31:
	          switch (++stepCounter) {
	        	case 1:
		          	playerFrame = heroFrames[43];
		            playerX += (playerFacing == 0 ? 8 : -8);
		            break;

		          case 2:
		          	playerFrame = heroFrames[44];
		          case 3: case 4:
		            playerX += (playerFacing == 0 ? 9 : -9);

		            playerOffsetY = -5;
		            break;

		          case 5:
		            playerX += (playerFacing == 0 ? 2 : -2);
		            playerOffsetY = -5;
		            break;

		          case 6:
		        	playerFrame = heroFrames[24];
		            playerX += (playerFacing == 0 ? 8 : -8);
		            playerOffsetY = 0;
		            break;
	        }
	        if (stepCounter >= 6)
	          playerNextState = 0;
	          break;
	      case 32:
	      case 33:
	    	  stepCounter++;
	          // stepCounter cycles 1, 2, 3, 0 and picks frames 32, 33, 34, 31. playerOffsetX is -1 on the
	          // odd steps.
	          if (stepCounter==4)stepCounter=0;
	          playerFrame = (heroFrames[31+stepCounter%4]);
              if(stepCounter == 1 || stepCounter == 3)playerOffsetX = -1;
              else playerOffsetX = 0; 
	          playerX += (playerFacing == 0 ? 10 : -10);
	          // State 32 keeps walking every call. Only state 33 stops, when playerX reaches 45,
	          // and clamps it there.
	          if ((playerState != 33) || (playerX < 45))
	            break;
	          playerX = 45;
	          playerNextState = 0;
	          // One chapter/roomId pair per chapter 0 to 4 triggers a kind-44 effect with
	          // per-chapter arguments. Chapter 4 also clears sceneId here.
	          if(((chapter == 0) && (roomId == 34)) || ((chapter == 1) && (roomId == 40)) || ((chapter == 2) && (roomId == 46)) || ((chapter == 3) && (roomId == 18)) || ((chapter == 4) && (roomId == 30))){
	        	  switch(chapter){
	        	  case 0:
	        		  spawnEffect(44, 0, 0, 0, 6);
	        		  break;
	        	  case 1:
	        		  spawnEffect(44, 15, 0, 0, 22);
	        		  break;
	        	  case 2:
	        		  spawnEffect(44, 31, 0, 0, 38);
	        		  break;
	        	  case 3:
	        		  spawnEffect(44, 69, 0, 0, 73);
	        		  break;
	        	  case 4:
		        	  sceneId = 0;
	        		  spawnEffect(44, 80, 0, 0, 87);
	        		  break;
	        	  }
	          }
	          // Only chapters 0 to 3 are covered here, and never when actionPoints is 50.
	          // history[chapter] chooses the score: 0 gives 720000 and an effect with arguments
	          // 104+2*chapter and 105+2*chapter (chapter 2 gives 108 and 109), while 1 gives
	          // 630000.
	          if ((actionPoints != 50) && (((chapter == 0) && (roomId == 12)) || ((chapter == 1) && (roomId == 33)) || ((chapter == 2) && (roomId == 41)) || ((chapter == 3) && (roomId == 17)))){
	          	 if (history[chapter] == 0){
			    	sceneFrame = 0;
			    	sceneId = 720000;
	        		spawnEffect(44, 104 + chapter * 2, 0, 0, 105 + chapter * 2);
	          	 }else if (history[chapter] == 1) {
	          		 sceneFrame = 0;
	          		 sceneId = 630000;
	          	 }
	          }
	          break;
	      case 34:
	        // State 34 never sets playerNextState, so it is terminal.
	        switch (++stepCounter) {
	        case 1:
	          armed = 1;
	          playerClamped = 1;
	          lockView = 1;
	          enemiesFrozen = 1;
	          playerFrame = heroFrames[28];
	          playerOffsetY = 0;
	          chainFlags = 0;
	          if (playerFacing == 0)
	            playerX -= 5;
	          else {
	            playerX += 5;
	          }
	          // Step 1 runs once per death, so images are released and the host is notified a
	          // single time.
	          releaseImages();
	          host.save();
	          break;

	        case 2:
          	playerFrame = heroFrames[29];
	          playerOffsetY = -14;
	          if (playerFacing == 0)
	            playerX -= 4;
	          else {
	            playerX += 4;
	          }
	          break;

	        case 3:
	          playerOffsetY = -12;
	          if (playerFacing == 0)
	            playerX -= 4;
	          else {
	            playerX += 4;
	          }
	          break;

	        case 4:
	          playerOffsetY = -6;
	          if (playerFacing == 0)
	            playerX -= 3;
	          else {
	            playerX += 3;
	          }
	          break;

	        case 5:
	        	playerFrame = heroFrames[30];
	          playerOffsetY = 0;
	          if (playerFacing == 0)
	            playerX -= 2;
	          else {
	            playerX += 2;
	          }
	          break;

	        case 6:
          	playerFrame = heroFrames[29];
	          playerOffsetY = 3;
	          if (playerFacing == 0)
	            playerX -= 2;
	          else {
	            playerX += 2;
	          }
	          break;

	        case 7:
	          if(sceneId != 980000){
	        	  // Integer scaling rounds down, for example 7 * 4 / 5 = 5.
	        	  goldCoins = goldCoins * 4 / 5;
	              // playerOffsetY is borrowed as the loop counter for ten spawns and is reset to 0
	              // below. Kind 2 is used unless the first draw is 0, then kind 3 unless the
	              // second draw is 0, then kind 4.
	              for (playerOffsetY = 0; playerOffsetY < 10; playerOffsetY++) {
	                spawnEffect(randomInRange(0, 10) != 0 ? 2 : randomInRange(0, 5) != 0 ? 3 : 4, playerX, playerY, 0, playerOffsetY);
	              }
	          }
	          playerFrame = heroFrames[30];

	          playerOffsetY = 0;
	          // A sceneId of 980000 is kept through death; any other value becomes 80000.
	          if(sceneId != 980000)sceneId = 80000;
	          sceneFrame = 0;
	          playerDefeated = 1;
	          pageStart = 0;
	          break;

	        case 8:
	          // Holding stepCounter at 8 freezes the sequence on its last frame.
	          stepCounter -= 1;
	        }

	        break;
	      case 36:
	        if (++stepCounter == 1)
	          spawnEffect(84, playerX + (playerFacing == 0 ? 10 : -10), playerY, playerFacing, 0);
	        if (stepCounter == 6) {
	          shakeStep = 0;
	          // The scan assumes kinds and enemyX have at least 20 slots. It skips kind -1 and
	          // kind 23, and reaches 10 px past each side of the span from baseLine to
	          // baseLine+logicalWidth.
	          for (int i = 0; i < 20; i++)if (kinds[i] != -1 && kinds[i] != 23 && enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + logicalWidth + 10){
	            	applyHeroHit(i);
	            }
	        }
	        if (stepCounter == 9)
	          spawnEffect(24, playerX, playerY, 0, 0);
	        if (stepCounter == 12) {
	          playerX += (playerFacing == 0 ? 10 : -10);
	          playerVariant = 0;
	        	playerFrame =  (heroFrames[0]);
	        }
	        if (stepCounter >= 13)
	          playerNextState = 0;
	        break;
	      }
	    // A negative sceneFrame drains 2 energy on every call, whatever the state.
	    if (sceneFrame < 0)
	      energy -= 2;
	    // Energy is clamped at 0. A pending nonzero next state is replaced by state 36, but an
	    // action that is just ending is not, and state 36 never redirects to itself.
	    if (energy <= 0)
	    {
	      energy = 0;
	      if ((playerState != 36) && (playerNextState != 0))
	        playerNextState = 36;
	    }
	  }

    /**
     * Advances the player's action state machine by one tick. Each state counts its own ticks in
     * stepCounter and asks to end by setting playerNextState to 0 (or 34 on death). Apart from the
     * revive jump to state 17 in state 34, this method never writes playerState itself.
     */
    void stepPlayerAction() {
        switch(playerState) {
            case 1:
            case 2:
                // Most states pre-increment, so stepCounter must be 0 when a state is entered for
                // its "case 1" tick to run. A state entered with a leftover count skips its
                // opening frames.
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[11];
                        break;
                    case 2:
                        playerFrame = heroFrames[12];
                        break;
                    case 3:
                        if(chainFlags == 3) {
                            chainFlags = 0;
                            // Opens a combo: comboLink 1 tells the lunge states that this is the
                            // first link.
                            playerNextState = 3 + randomInRange(0, 4);
                            comboLink = 1;
                        } else {
                            playerNextState = 0;
                        }
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                switch(playerState) {
                    case 3:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                playerFrame = heroFrames[13];
                                playerX += (playerFacing == 0) ? 3 : -3;
                                break;
                            case 2:
                                playerFrame = heroFrames[14];
                                playerX += (playerFacing == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 4:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                playerFrame = heroFrames[15];
                                playerX += (playerFacing == 0) ? 3 : -3;
                                break;
                            case 2:
                                playerFrame = heroFrames[16];
                                playerX += (playerFacing == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 5:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                playerFrame = heroFrames[50];
                                playerX += (playerFacing == 0) ? 3 : -3;
                                break;
                            case 2:
                                playerFrame = heroFrames[51];
                                playerX += (playerFacing == 0) ? 10 : -10;
                                break;
                        }
                        break;
                    case 6:
                        switch(++stepCounter) {
                            default:
                                break;
                            case 1:
                                playerFrame = heroFrames[52];
                                playerX += (playerFacing == 0) ? 7 : -7;
                                break;
                            case 2:
                                playerFrame = heroFrames[53];
                                playerX += (playerFacing == 0) ? 6 : -6;
                                break;
                        }
                        break;
                }
                // Combo chaining happens on step 3, and only when chainFlags is 3 at that moment.
                // comboLink 1 means this is the first lunge, so a different lunge follows and comboLink
                // becomes 2. comboLink 2 picks a finisher: 7 by default, or 9-12 when
                // equipmentSlots[companionSlot] holds 13-16.
                if(stepCounter == 3) {
                    if(comboLink == 1) {
                        if(chainFlags == 3) {
                            chainFlags = 0;
                            // Re-rolls until the pick differs from the current state, so the same
                            // lunge never plays twice in a row.
                            do {
                                playerNextState = 3 + randomInRange(0, 4);
                            } while(playerState == playerNextState);
                        } else {
                            playerNextState = 0;
                        }
                        comboLink = 2;
                    } else {
                        if(chainFlags == 3) {
                            chainFlags = 0;
                            do {
                                playerNextState = 7;
                            } while(playerState == playerNextState);
                            // companionSlot is range-checked before indexing equipmentSlots. Outside 0..5
                            // the plain finisher 7 stays.
                            if(companionSlot >= 0 && companionSlot < 6) {
                                if(equipmentSlots[companionSlot] == 13) {
                                    playerNextState = 9;
                                }
                                if(equipmentSlots[companionSlot] == 14) {
                                    playerNextState = 10;
                                }
                                if(equipmentSlots[companionSlot] == 15) {
                                    playerNextState = 11;
                                }
                                if(equipmentSlots[companionSlot] == 16) {
                                    playerNextState = 12;
                                }
                            }
                            // States 9-12 read comboLink without setting it, so this roll (3 picks
                            // the 17/18 frames and a -5 lift) must happen before entering them.
                            // States 7 and 8 re-roll it on their own first tick.
                            comboLink = randomInRange(3, 5);
                        } else {
                            playerNextState = 0;
                        }
                    }
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 7:
            case 8:
                // Finisher: 8 + 9 + 2 + 8 = 27 pixels forward over four ticks. The lift of -5
                // applies on ticks 2-3 only in the comboLink 3 variant.
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        comboLink = randomInRange(3, 5);
                        playerFrame = heroFrames[(comboLink == 3) ? 17 : 13];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        playerFrame = heroFrames[(comboLink == 3) ? 18 : 54];
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 4:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 9:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(comboLink == 3) ? 17 : 13];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        playerFrame = heroFrames[(comboLink == 3) ? 18 : 54];
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        // Effects are placed 35, then 45 pixels ahead of the player, mirrored by
                        // playerFacing.
                        spawnEffect(63, playerX + ((playerFacing == 0) ? 35 : -35), playerY, 0, 0);
                        break;
                    case 3:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        spawnEffect(63, playerX + ((playerFacing == 0) ? 45 : -45), playerY, 0, 0);
                        break;
                    case 4:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 10:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(comboLink == 3) ? 17 : 13];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        playerFrame = heroFrames[(comboLink == 3) ? 18 : 54];
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        // Four effects around the player: 45 ahead, two 15 ahead at 35 above and
                        // below, and one 15 behind.
                        spawnEffect(65, playerX + ((playerFacing == 0) ? 45 : -45), playerY, 0, 0);
                        spawnEffect(65, playerX + ((playerFacing == 0) ? 15 : -15), playerY - 35, 0, 0);
                        spawnEffect(65, playerX + ((playerFacing == 0) ? 15 : -15), playerY + 35, 0, 0);
                        spawnEffect(65, playerX + ((playerFacing == 0) ? -15 : 15), playerY, 0, 0);
                        break;
                    case 3:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 4:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 11:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(comboLink == 3) ? 17 : 13];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        playerFrame = heroFrames[(comboLink == 3) ? 18 : 54];
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 4:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            case 12:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(comboLink == 3) ? 17 : 13];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        playerFrame = heroFrames[(comboLink == 3) ? 18 : 54];
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 3:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = (comboLink == 3) ? -5 : 0;
                        break;
                    case 4:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 4) {
                    playerNextState = 0;
                }
                break;
            // enemiesFrozen is raised on tick 1 and only lowered on tick 13, so the state must run to the
            // end to release it.
            case 14:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        enemiesFrozen = 1;
                        spawnEffect(23, 0, 0, 0, 0);
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        playerFrame = heroFrames[19];
                        break;
                    case 9:
                        playerFrame = heroFrames[20];
                        break;
                    case 10:
                        spawnEffect(27, 0, playerY, 0, 0);
                        // Hits every live object (kind not -1 and not 23) whose enemyX lies
                        // strictly inside baseLine..baseLine + logicalWidth widened by 10 on each
                        // side. Assumes all object arrays hold at least 20 slots.
                        for(int i = 0; i < 20; ++i) {
                            if(kinds[i] != -1 && kinds[i] != 23) {
                                if(enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + logicalWidth + 10) {
                                    applyHeroHit(i);
                                }
                            }
                        }
                        break;
                    case 13:
                        enemiesFrozen = 0;
                        break;
                }
                if(stepCounter >= 13) {
                    playerNextState = 0;
                }
                break;
            case 15:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        enemiesFrozen = 1;
                        spawnEffect(23, 0, 0, 0, 0);
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        // No break: tick 4 also runs the camera pan of ticks 5-8.
                        playerFrame = heroFrames[19];
                        lockView = 1;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Pans screenOffsetX by 10 per tick toward -playerX + 50 (or -playerX +
                        // logicalWidth - 50 when playerFacing is 1) and clamps so it never overshoots. E.g.
                        // playerX 200, screenOffsetX -120: -130, -140, -150, then holds. After a clamp
                        // the second test no longer fires.
                        if(playerFacing == 0) {
                            if(-screenOffsetX > playerX - 50) {
                                screenOffsetX += 10;
                                if(-screenOffsetX < playerX - 50) {
                                    screenOffsetX = -playerX + 50;
                                }
                            }
                            if(-screenOffsetX < playerX - 50) {
                                screenOffsetX -= 10;
                                if(-screenOffsetX > playerX - 50) {
                                    screenOffsetX = -playerX + 50;
                                }
                            }
                        } else {
                            if(-screenOffsetX < playerX - logicalWidth + 50) {
                                screenOffsetX -= 10;
                                if(-screenOffsetX > playerX - logicalWidth + 50) {
                                    screenOffsetX = -playerX + logicalWidth - 50;
                                }
                            }
                            if(-screenOffsetX > playerX - logicalWidth + 50) {
                                screenOffsetX += 10;
                                if(-screenOffsetX < playerX - logicalWidth + 50) {
                                    screenOffsetX = -playerX + logicalWidth - 50;
                                }
                            }
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // Ten dash ticks of 12 pixels each, 120 pixels in all. Frames cycle
                        // heroFrames[7..10], with step 9 giving (9 + 3) % 4 = 0. shakeStep becomes 2
                        // only on the final dash tick.
                        playerX += (playerFacing == 0) ? 12 : -12;
                        playerFrame = heroFrames[7 + (stepCounter + 3) % 4];
                        if(stepCounter == 18) {
                            shakeStep = 2;
                        }
                        attackInRange(15);
                        break;
                    case 19:
                        // Recoil of 25 + 25 + 25 + 20 + 9 = 104 pixels back. lockView and enemiesFrozen
                        // are only released on the last tick, so leaving this state early keeps
                        // them set.
                        playerX += (playerFacing == 0) ? -25 : 25;
                        playerOffsetY = -25;
                        playerFrame = heroFrames[3];
                        break;
                    case 20:
                        playerX += (playerFacing == 0) ? -25 : 25;
                        playerOffsetY = -30;
                        break;
                    case 21:
                        playerX += (playerFacing == 0) ? -25 : 25;
                        playerOffsetY = -23;
                        break;
                    case 22:
                        playerX += (playerFacing == 0) ? -20 : 20;
                        playerOffsetY = -12;
                        break;
                    case 23:
                        playerX += (playerFacing == 0) ? -9 : 9;
                        playerOffsetY = 0;
                        playerFrame = heroFrames[0];
                        lockView = 0;
                        enemiesFrozen = 0;
                        break;
                }
                if(stepCounter >= 23) {
                    playerNextState = 0;
                }
                break;
            case 16:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        enemiesFrozen = 1;
                        break;
                    case 4:
                        spawnEffect(24, 0, playerY, 0, 0);
                        playerFrame = heroFrames[19];
                        break;
                    case 9:
                        for(int i = 0; i < 20; ++i) {
                            targetSlots[0] = -1;
                        }
                        targetIndex = 0;
                        targetCount = 0;
                        for(int i = 0; i < 20; ++i) {
                            if(kinds[i] != -1 && kinds[i] != 23) {
                                // Unlike states 14 and 36, this band has no 10-pixel margin and
                                // both ends are exclusive. The targetSlots array must hold up to 20
                                // indices.
                                if(enemyX[i] > baseLine && enemyX[i] < (baseLine + logicalWidth)) {
                                    targetSlots[targetCount++] = i;
                                }
                            }
                        }
                        targetSlot = targetSlots[0];
                        curX = playerX;
                        curY = playerY;
                        prevX = -1;
                        prevY = -1;
                        prev2X = -1;
                        prev2Y = -1;
                        // With no candidates, targetSlots[0] is still -1, so targetSlot is -1.
                        // Jumping to 25 makes the next tick land on 26, which skips steps 10-18
                        // (they index by targetSlot) and goes straight to cleanup.
                        if(targetCount == 0) {
                            stepCounter = 25;
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        actionChance = enemyX[targetSlot] +
                                ((enemyFacing[targetSlot] == 0) ?
                                        (getImageSize(frameIndex[targetSlot], 3) - (getImageSize(frameIndex[targetSlot], 1) >> 1)) :
                                        (-getImageSize(frameIndex[targetSlot], 3) + (getImageSize(frameIndex[targetSlot], 1) >> 1)));
                        arrowY = enemyLaneY[targetSlot];
                        // Types 36 and 37 aim 43 pixels left and 31 pixels up from the usual
                        // anchor.
                        if(enemyType[targetSlot] == 36 || enemyType[targetSlot] == 37) {
                            actionChance -= 43;
                            arrowY -= 31;
                        }
                        // Each tick closes 1/(15 - stepCounter) of the remaining gap: 1/5, 1/4,
                        // 1/3, 1/2, then all of it at step 14. From curX 100 toward 200 that gives
                        // 120, 140, 160, 180, 200, an even glide. The divisor never reaches 0 in
                        // steps 10-14.
                        curX -= (curX - actionChance) / (15 - stepCounter);
                        curY -= (curY - arrowY) / (15 - stepCounter);
                        // Trail of up to three markers: the point two ticks back (param 3), the
                        // previous point (param 2) and the current one (param 0). -1 means no
                        // earlier point yet, so the first ticks draw fewer markers.
                        if(prev2X != -1) {
                            spawnEffect(29, prev2X, prev2Y, 3, 0);
                        }
                        if(prevX != -1) {
                            spawnEffect(29, prevX, prevY, 2, 0);
                        }
                        spawnEffect(29, curX, curY, 0, 0);
                        prev2X = prevX;
                        prev2Y = prevY;
                        prevX = curX;
                        prevY = curY;
                        break;
                    // Decrementing after the pre-increment makes the next tick land on 15 again.
                    // The cursor stays snapped onto the target and re-tracks it every tick while
                    // the counter holds here.
                    case 15:
                        actionChance = enemyX[targetSlot] +
                                ((enemyFacing[targetSlot] == 0) ?
                                        (getImageSize(frameIndex[targetSlot], 3) - (getImageSize(frameIndex[targetSlot], 1) >> 1)) :
                                        (-getImageSize(frameIndex[targetSlot], 3) + (getImageSize(frameIndex[targetSlot], 1) >> 1)));
                        arrowY = enemyLaneY[targetSlot];
                        if(enemyType[targetSlot] == 36 || enemyType[targetSlot] == 37) {
                            actionChance -= 43;
                            arrowY -= 31;
                        }
                        curX -= curX - actionChance;
                        curY -= curY - arrowY;
                        spawnEffect(29, curX, curY, 0, 0);
                        stepCounter--;
                        break;
                    case 18:
                        playerFrame = heroFrames[20];
                        spawnEffect(30, curX, curY, 0, 0);
                        // When applyHeroHit returns false this falls through into the step-26
                        // cleanup at once, clearing enemiesFrozen and restoring the idle frame.
                        if(applyHeroHit(targetSlot)) {
                            break;
                        }
                    case 26:
                        enemiesFrozen = 0;
                        playerFrame = heroFrames[0];
                        break;
                }
                // Damage runs every tick from 19 through 22 + skillLevels[2], e.g. 5 ticks when
                // skillLevels[2] is 1. The targetSlot >= 0 test keeps the empty-target case from
                // indexing with -1. skillLevels[2] must also be a valid damageTable index.
                if(stepCounter >= 19 && stepCounter <= 22 + skillLevels[2] && targetSlot >= 0) {
                    // Health is floored at 0 rather than left negative.
                    enemyHealth[targetSlot] -= hitDamage * damageTable[skillLevels[2]];
                    if(shakeStep != 2) {
                        shakeStep = 2;
                    }
                    if(enemyHealth[targetSlot] < 0) {
                        enemyHealth[targetSlot] = 0;
                    }
                }
                if(stepCounter >= 26) {
                    playerNextState = 0;
                }
                break;
            // Heals on ticks 4, 7, 10, 13 and 15: five times healAmounts[skillLevels[3]], capped at
            // maxHp. E.g. bonus 10, hp 30, max 60 gives 40, 50, 60, 60, 60.
            case 17:
                switch(++stepCounter) {
                    default:
                        break;
                    case 4:
                        spawnEffect(26, 0, playerY, 0, 0);
                        playerFrame = heroFrames[19];
                        // No break: tick 4 both shows the effects and applies the first heal.
                        spawnEffect(31, 0, playerY, 0, 0);
                    case 7:
                    case 10:
                    case 13:
                    case 15:
                        hp += healAmounts[skillLevels[3]];
                        if(hp > maxHp) {
                            hp = maxHp;
                        }
                        break;
                    case 21:
                        playerFrame = heroFrames[0];
                        break;
                }
                if(stepCounter >= 21) {
                    playerNextState = 0;
                }
                break;
            // Both facings move playerX forward by 30 in all (5 + 8 + 17, or 16 + 10 + 4). The
            // playerFacing 1 path adds -6 + 4 + 2 = 0 net vertical velocity. Effect ids 53-55 or 56-58
            // are chosen by playerFacing * 3.
            case 18:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(playerFacing == 0) ? 1 : 2];
                        if(playerFacing == 0) {
                            playerX += 5;
                        } else {
                            playerX += 16;
                            playerOffsetY -= 6;
                        }
                        spawnEffect(53 + playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                    case 2:
                        if(playerFacing == 0) {
                            playerX += 8;
                        } else {
                            playerX += 10;
                            playerOffsetY += 4;
                        }
                        spawnEffect(54 + playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                    case 3:
                        if(playerFacing == 0) {
                            playerX += 17;
                        } else {
                            playerX += 4;
                            playerOffsetY += 2;
                        }
                        spawnEffect(55 + playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                }
                if(stepCounter >= 3) {
                    playerNextState = 0;
                }
                break;
            // Mirror of state 18: 30 pixels back in all, with effect ids 56-58 or 53-55.
            case 19:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[(playerFacing == 0) ? 2 : 1];
                        if(playerFacing == 1) {
                            playerX -= 5;
                        } else {
                            playerX -= 16;
                            playerOffsetY -= 6;
                        }
                        spawnEffect(56 - playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                    case 2:
                        if(playerFacing == 1) {
                            playerX -= 8;
                        } else {
                            playerX -= 10;
                            playerOffsetY += 4;
                        }
                        spawnEffect(57 - playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                    case 3:
                        if(playerFacing == 1) {
                            playerX -= 17;
                        } else {
                            playerX -= 4;
                            playerOffsetY += 2;
                        }
                        spawnEffect(58 - playerFacing * 3, playerX, playerY, playerFacing, 0);
                        break;
                }
                if(stepCounter >= 3) {
                    playerNextState = 0;
                }
                break;
            // State 21 is state 20 plus a 5-pixel forward drift each tick; it falls through into
            // the shared arc.
            case 21:
                if(playerState == 21) {
                    playerX += (playerFacing == 0) ? 5 : -5;
                }
            case 20:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[3];
                        // Rise of 10 + 12 + 7 + 5 + 1 = 35 pixels.
                        playerY -= 10;
                        playerOffsetY = -10;
                        break;
                    case 2:
                        playerY -= 12;
                        playerOffsetY = -9;
                        break;
                    case 3:
                        playerY -= 7;
                        playerOffsetY = -8;
                        break;
                    case 4:
                        playerY -= 5;
                        playerOffsetY = -4;
                        break;
                    // Step 6 zeroes cooldown2 and falls into the step-5 check, so the state ends
                    // at step 5 if cooldown2 is already 0 and at step 6 otherwise.
                    case 6:
                        cooldown2 = 0;
                    case 5:
                        if(stepCounter == 5) {
                            playerY -= 1;
                            playerOffsetY = 0;
                        }
                        if(cooldown2 == 0) {
                            playerFrame = heroFrames[0];
                            playerNextState = 0;
                        }
                        break;
                }
                if(stepCounter >= 6) {
                    playerNextState = 0;
                }
                break;
            // State 23 is state 22 plus a 5-pixel forward drift, mirroring the 20/21 pair.
            case 23:
                if(playerState == 23) {
                    playerX += (playerFacing == 0) ? 5 : -5;
                }
            case 22:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[3];
                        // Drop of 1 + 5 + 7 + 12 + 10 = 35 pixels, matching the rise of state 20.
                        playerY += 1;
                        playerOffsetY = -4;
                        break;
                    case 2:
                        playerY += 5;
                        playerOffsetY = -8;
                        break;
                    case 3:
                        playerY += 7;
                        playerOffsetY = -9;
                        break;
                    case 4:
                        playerY += 12;
                        playerOffsetY = -10;
                        break;
                    case 6:
                        cooldown2 = 0;
                    case 5:
                        if(stepCounter == 5) {
                            playerY += 10;
                            playerOffsetY = 0;
                        }
                        if(cooldown2 == 0) {
                            playerFrame = heroFrames[0];
                            playerNextState = 0;
                        }
                        break;
                }
                if(stepCounter >= 6) {
                    playerNextState = 0;
                }
                break;
            // Repeats while updateGrabbers leaves chainFlags nonzero. Resetting stepCounter to 0
            // replays step 1, which clears chainFlags again before the next check.
            case 24:
            case 25:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[11];
                        chainFlags = 0;
                        break;
                    case 2:
                        updateGrabbers();
                        playerFrame = heroFrames[2];
                        if(chainFlags != 0) {
                            stepCounter = 0;
                        } else {
                            playerNextState = 0;
                        }
                        break;
                }
                if(stepCounter >= 3) {
                    playerNextState = 0;
                }
                break;
            case 26:
                // Runs every tick of this state, before the step count advances.
                snapPlayerLane();
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerOffsetY = 0;
                        chainFlags = 0;
                        if(playerFacing == 0) {
                            playerX -= 10;
                        } else {
                            playerX += 10;
                        }
                        break;
                    case 2:
                        isAnimating = 1;
                        chainFlags = 0;
                        if(playerFacing == 0) {
                            playerX -= 3;
                        } else {
                            playerX += 3;
                        }
                        break;
                }
                // Knockback of 10 then 3 pixels opposite to playerFacing. Death is checked only when
                // the state ends.
                if(stepCounter >= 2) {
                    playerNextState = 0;
                    if(hp <= 0) {
                        playerNextState = 34;
                    }
                }
                break;
            // Hit reaction: adjustHp gets -50 on tick 1, then -(50 - 3 * step) on ticks 4, 7,
            // 10 and 13, i.e. -38, -29, -20, -11.
            case 27:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[22];
                        chainFlags = 0;
                        playerOffsetY = -19;
                        adjustHp(-50);
                        break;
                    case 4:
                    case 7:
                    case 10:
                    case 13:
                        playerOffsetY = -18;
                        adjustHp(-(50 - stepCounter * 3));
                        break;
                    case 5:
                    case 8:
                    case 11:
                    case 14:
                        playerOffsetY = -19;
                        break;
                    case 15:
                        playerFrame = heroFrames[4];
                        playerX += (playerFacing == 0) ? -15 : 15;
                        playerOffsetY = -16;
                        // This death request is set mid-sequence; the end check on tick 17 would
                        // overwrite it with 0 if it were still pending then.
                        if(hp <= 0) {
                            playerNextState = 34;
                        }
                        break;
                    case 16:
                        playerX += (playerFacing == 0) ? -10 : 10;
                        playerOffsetY = -13;
                        break;
                    case 17:
                        playerX += (playerFacing == 0) ? -5 : 5;
                        playerOffsetY = -4;
                        isAnimating = 1;
                        break;
                }
                if(stepCounter >= 17) {
                    playerNextState = 0;
                }
                break;
            // Same as state 27 shifted two ticks. Offsets on ticks 6, 9, 12, 15 are -32, -23, -14,
            // -5, and the death check is on tick 17.
            case 28:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[22];
                        chainFlags = 0;
                        playerOffsetY = -19;
                        adjustHp(-50);
                        break;
                    case 6:
                    case 9:
                    case 12:
                    case 15:
                        playerOffsetY = -18;
                        adjustHp(-(50 - stepCounter * 3));
                        break;
                    case 7:
                    case 10:
                    case 13:
                    case 16:
                        playerOffsetY = -19;
                        break;
                    case 17:
                        playerFrame = heroFrames[4];
                        playerX += (playerFacing == 0) ? -15 : 15;
                        playerOffsetY = -16;
                        if(hp <= 0) {
                            playerNextState = 34;
                        }
                        break;
                    case 18:
                        playerX += (playerFacing == 0) ? -10 : 10;
                        playerOffsetY = -13;
                        break;
                    case 19:
                        playerX += (playerFacing == 0) ? -5 : 5;
                        playerOffsetY = -4;
                        isAnimating = 1;
                        break;
                }
                if(stepCounter >= 19) {
                    playerNextState = 0;
                }
                break;
            case 29:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        chainFlags = 0;
                        // The death request made here survives because the end test only fires
                        // from step 2.
                        playerX += (playerFacing == 0) ? -3 : 3;
                        if(hp <= 0) {
                            playerNextState = 34;
                        }
                        break;
                }
                if(stepCounter >= 2) {
                    playerNextState = 0;
                }
                break;
            case 30:
                // Unlike the other states this switch reads stepCounter before advancing it.
                // Counts 0-2 and 11-12 fall to default and only tick, so the jump waits three
                // ticks and the landing holds two.
                switch(stepCounter) {
                    case 3:
                    case 4:
                    case 5:
                        stepCounter++;
                        playerFrame = heroFrames[3];
                        playerX += (playerFacing == 0) ? 10 : -10;
                        playerOffsetY = -34;
                        break;
                    case 6:
                        stepCounter++;
                        playerX += (playerFacing == 0) ? 10 : -10;
                        playerOffsetY = -32;
                        break;
                    case 7:
                        stepCounter++;
                        playerX += (playerFacing == 0) ? 10 : -10;
                        playerOffsetY = -29;
                        break;
                    case 8:
                        stepCounter++;
                        playerX += (playerFacing == 0) ? 10 : -10;
                        playerOffsetY = -20;
                        break;
                    case 9:
                        stepCounter++;
                        playerX += (playerFacing == 0) ? 10 : -10;
                        playerOffsetY = -7;
                        break;
                    case 10:
                        stepCounter++;
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 5 : -5;
                        playerOffsetY = 0;
                        playerClamped = 1;
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Walk loop: the counter cycles 14, 15, 16, 13, so this state never ends
                        // by count. It leaves only when keySequenceStep has reached 107 and
                        // heroReaches(40, 0) requests state 31.
                        stepCounter++;
                        if(stepCounter == 17) {
                            stepCounter = 13;
                        }
                        // (stepCounter + 3) % 4 maps 13..16 to frames 7..10, e.g. 14 gives 17 % 4
                        // = 1, which is heroFrames[8].
                        playerFrame = heroFrames[7 + (stepCounter + 3) % 4];
                        if(stepCounter == 14 || stepCounter == 16) {
                            playerOffsetX = -1;
                        } else {
                            playerOffsetX = 0;
                        }
                        playerX += (playerFacing == 0) ? 10 : -10;
                        if(keySequenceStep >= 107) {
                            if(heroReaches(40, 0)) {
                                playerNextState = 31;
                            }
                        }
                        break;
                    default:
                        stepCounter++;
                        break;
                }
                break;
            case 31:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        playerFrame = heroFrames[17];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        break;
                    case 2:
                        // No break: tick 2 changes the frame and also takes a 9-pixel step. Total
                        // travel is 8 + 9 + 9 + 9 + 2 + 8 = 45.
                        playerFrame = heroFrames[18];
                    case 3:
                    case 4:
                        playerX += (playerFacing == 0) ? 9 : -9;
                        playerOffsetY = -5;
                        break;
                    case 5:
                        playerX += (playerFacing == 0) ? 2 : -2;
                        playerOffsetY = -5;
                        break;
                    case 6:
                        playerFrame = heroFrames[0];
                        playerX += (playerFacing == 0) ? 8 : -8;
                        playerOffsetY = 0;
                        break;
                }
                if(stepCounter >= 6) {
                    playerNextState = 0;
                }
                break;
            case 32:
            case 33:
                // Walk cycle with stepCounter wrapping 3 -> 0. The playerOffsetX value is -1 on odd
                // counts.
                stepCounter++;
                if(stepCounter == 4) {
                    stepCounter = 0;
                }
                playerFrame = heroFrames[7 + stepCounter % 4];
                if(stepCounter == 1 || stepCounter == 3) {
                    playerOffsetX = -1;
                } else {
                    playerOffsetX = 0;
                }
                playerX += (playerFacing == 0) ? 10 : -10;
                // State 33 stops the walk at playerX 45, clamping any overshoot.
                if(playerState == 33 && playerX >= 45) {
                    playerX = 45;
                    playerNextState = 0;
                    if((chapter == 0 && roomId == 34) || (chapter == 1 && roomId == 40) || (chapter == 2 && roomId == 46) || (chapter == 3 && roomId == 18) || (chapter == 4 && roomId == 30)) {
                        switch(chapter) {
                            case 0:
                                spawnEffect(44, 0, 0, 0, 6);
                                break;
                            case 1:
                                spawnEffect(44, 15, 0, 0, 22);
                                break;
                            case 2:
                                spawnEffect(44, 31, 0, 0, 38);
                                break;
                            case 3:
                                spawnEffect(44, 69, 0, 0, 73);
                                break;
                            case 4:
                                sceneId = 0;
                                spawnEffect(44, 80, 0, 0, 87);
                                break;
                            default:
                                break;
                        }
                    }
                    // Bonus applies only for the listed chapter/roomId pairs and when
                    // actionPoints is not 50. history[chapter] of 0 or 1 picks the score; any other
                    // value leaves sceneId untouched.
                    if(actionPoints != 50) {
                        if((chapter == 0 && roomId == 12) || (chapter == 1 && roomId == 33) || (chapter == 2 && roomId == 41) || (chapter == 3 && roomId == 17)) {
                            if(history[chapter] == 0) {
                                sceneFrame = 0;
                                sceneId = 720000;
                                spawnEffect(44, 104 + chapter * 2, 0, 0, 105 + chapter * 2);
                            } else if(history[chapter] == 1) {
                                sceneFrame = 0;
                                sceneId = 630000;
                            }
                        }
                    }
                }
                break;
            // Death sequence. It never requests playerNextState itself: it leaves by jumping straight
            // to state 17 on revive, or waits in steps 7-8.
            case 34:
                switch(++stepCounter) {
                    default:
                        break;
                    case 1:
                        armed = 1;
                        playerClamped = 1;
                        lockView = 1;
                        enemiesFrozen = 1;
                        playerFrame = heroFrames[4];
                        playerOffsetY = 0;
                        chainFlags = 0;
                        if(playerFacing == 0) {
                            playerX -= 5;
                        } else {
                            playerX += 5;
                        }
                        // Input and camera are locked before releaseImages and the host sync, so
                        // they run with the player frozen.
                        releaseImages();
                        host.save();
                        break;
                    case 2:
                        playerFrame = heroFrames[5];
                        playerOffsetY = -14;
                        if(playerFacing == 0) {
                            playerX -= 4;
                        } else {
                            playerX += 4;
                        }
                        break;
                    case 3:
                        playerOffsetY = -12;
                        if(playerFacing == 0) {
                            playerX -= 4;
                        } else {
                            playerX += 4;
                        }
                        break;
                    case 4:
                        playerOffsetY = -6;
                        if(playerFacing == 0) {
                            playerX -= 3;
                        } else {
                            playerX += 3;
                        }
                        break;
                    case 5:
                        playerFrame = heroFrames[6];
                        playerOffsetY = 0;
                        if(playerFacing == 0) {
                            playerX -= 2;
                        } else {
                            playerX += 2;
                        }
                        // The count is saved before the penalty so a revive can restore it. At 10
                        // or more it drops to 4/5, rounded down (25 -> 20, 12 -> 9). Below 10 it
                        // drops by 1, down to 0.
                        savedGold = goldCoins;
                        if(goldCoins >= 10) {
                            goldCoins = goldCoins * 4 / 5;
                        } else if(goldCoins > 0) {
                            goldCoins--;
                        }
                        host.save();
                        break;
                    case 6:
                        playerFrame = heroFrames[5];
                        playerOffsetY = 3;
                        if(lastKeyCode != -7) {
                            if(playerFacing == 0) {
                                playerX -= 2;
                            } else {
                                playerX += 2;
                            }
                        }
                        // scrollTimer == 1 forces confirmStep 2, which bypasses the revive prompt and
                        // the game-over branch below.
                        if(scrollTimer == 1) {
                            confirmStep = 2;
                        }
                        if(confirmStep == 0) {
                            // revivesLeft counts revives left. Any left: show the prompt
                            // (dialogType 4) and keep everything locked.
                            if(revivesLeft > 0) {
                                titleText = "\u8981\u590d\u6d3b\u5417?";
                                subtitleText = "";
                                detailText = "";
                                dialogType = 4;
                                dialogChoice = 0;
                                armed = 1;
                                playerClamped = 1;
                                lockView = 1;
                                enemiesFrozen = 1;
                            } else if(revivesLeft <= 0) {
                                if(sceneId != 980000) {
                                    // playerOffsetY doubles as the loop counter and is passed as the
                                    // effect's last argument. It ends at 10, which is why it is
                                    // reset to 0 right after.
                                    for(playerOffsetY = 0; playerOffsetY < 10; playerOffsetY++) {
                                        spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, playerOffsetY);
                                    }
                                }
                                playerFrame = heroFrames[6];
                                playerOffsetY = 0;
                                // A sceneId of 980000 is left as it is; any other value becomes
                                // 80000.
                                if(sceneId != 980000) {
                                    sceneId = 80000;
                                }
                                sceneFrame = 0;
                                playerDefeated = 1;
                                pageStart = 0;
                            }
                        }
                        break;
                    case 7:
                        // pendingAction holds the prompt answer and is cleared after one use. 1
                        // revives (or exits when no revives remain); 2 takes the game-over path.
                        if(pendingAction != 0) {
                            if(pendingAction == 1) {
                                if(revivesLeft > 0) {
                                    armed = 0;
                                    playerClamped = 1;
                                    lockView = 0;
                                    scrollClamped = 1;
                                    enemiesFrozen = 0;
                                    replayFlag = 1;
                                    revivesLeft--;
                                    // Revive jumps directly into state 17 at step 0, restoring
                                    // full hp and the pre-death goldCoins and consuming one revive.
                                    playerState = 17;
                                    stepCounter = 0;
                                    hp = maxHp;
                                    goldCoins = savedGold;
                                    host.save();
                                } else if(revivesLeft == 0) {
                                    pendingState = 11;
                                    startMode = 4;
                                }
                            } else if(pendingAction == 2) {
                                if(sceneId != 980000) {
                                    for(playerOffsetY = 0; playerOffsetY < 10; playerOffsetY++) {
                                        spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, playerOffsetY);
                                    }
                                }
                                playerFrame = heroFrames[6];
                                playerOffsetY = 0;
                                if(sceneId != 980000) {
                                    sceneId = 80000;
                                }
                                sceneFrame = 0;
                                playerDefeated = 1;
                                pageStart = 0;
                            }
                            pendingAction = 0;
                        } else if(pendingAction == 0 && dialogType == 0) {
                            if(sceneId != 980000) {
                                for(playerOffsetY = 0; playerOffsetY < 10; playerOffsetY++) {
                                    spawnEffect((randomInRange(0, 10) != 0) ? 2 : ((randomInRange(0, 5) != 0) ? 3 : 4), playerX, playerY, 0, playerOffsetY);
                                }
                            }
                            playerFrame = heroFrames[6];
                            playerOffsetY = 0;
                            if(sceneId != 980000) {
                                sceneId = 80000;
                            }
                            sceneFrame = 0;
                            playerDefeated = 1;
                            pageStart = 0;
                        } else {
                            // Otherwise hold at step 7 until an answer arrives.
                            stepCounter--;
                        }
                        break;
                    case 8:
                        // After the step-7 outcomes the counter is stepped back. With dialogType
                        // above 0 the next tick lands on 7 again; otherwise it stays on 8.
                        if(confirmStep > 0) {
                            stepCounter -= 2;
                        } else {
                            stepCounter--;
                        }
                        break;
                }
                break;
            // Ends on tick 13. Tick 6 resets shakeStep, then hits objects in the same widened band
            // as state 14.
            case 36:
                if(++stepCounter == 1) {
                    spawnEffect(84, playerX + ((playerFacing == 0) ? 10 : -10), playerY, playerFacing, 0);
                }
                if(stepCounter == 6) {
                    shakeStep = 0;
                    for(int i = 0; i < 20; ++i) {
                        if(kinds[i] != -1 && kinds[i] != 23) {
                            if(enemyX[i] > baseLine - 10 && enemyX[i] < baseLine + logicalWidth + 10) {
                                applyHeroHit(i);
                            }
                        }
                    }
                }
                if(stepCounter == 9) {
                    spawnEffect(24, playerX, playerY, 0, 0);
                }
                if(stepCounter == 12) {
                    playerX += (playerFacing == 0) ? 10 : -10;
                    playerVariant = 8357571;
                    playerFrame = heroFrames[24];
                }
                if(stepCounter >= 13) {
                    playerNextState = 0;
                }
                break;
        }
    }

    /**
     * Drives the helper cursor once per frame. helperState encodes its state: 0 is off, 1 is
     * searching for a target, 2 to 99 is either a target slot plus 2 (helperItem 9 and 10) or a frame
     * counter (helperItem 11 and 12), and 10000 is returning to the player.
     */
    void updateHelper() {
        if (helperState == 0 || playerState == 34) {
            return;
        }
        helperImage = frames[17 + helperItem];
        helperRotation = 0;
        if (helperState == 1) {
            // pick the closest eligible target
            if (helperItem == 9) {
                // The first eligible slot is taken, and later slots replace it only if they are
                // horizontally closer to the cursor. Twenty slots keep helperState between 2 and
                // 21.
                for (int i = 0; i < 20; i++) {
                    if (kinds[i] == 23 && bodyTicks[i] >= 3 && grabsLeft[i] > 0) {
                        if (helperState == 1) {
                            helperState = 2 + i;
                            helperStep = 0;
                        } else if (abs(enemyX[i] - helperX) < abs(
                                enemyX[helperState - 2] - helperX)) {
                            helperState = 2 + i;
                            helperStep = 0;
                        }
                    }
                }
            } else if (helperItem == 10) {
                // Twenty-five slots keep helperState between 2 and 26. Values of 1000 or more are
                // excluded because a grab sets effectStep to 1000.
                for (int i = 0; i < 25; i++) {
                    if (active[i] == 0 && effectStep[i] > 8 && effectStep[i] < 1000 &&
                            (effectKind[i] == 2 || effectKind[i] == 3 || effectKind[i] == 4)) {
                        if (helperState == 1) {
                            helperState = 2 + i;
                        } else if (abs(effectX[i] - helperX) < abs(
                                effectX[helperState - 2] - helperX)) {
                            helperState = 2 + i;
                        }
                    }
                }
            }
        }
        // The return ends when the cursor is within 8 pixels of its rest spot, 20 pixels to one
        // side of the player.
        if (helperState == 10000 && abs(helperX -
                (playerX + 20 * (helperFacing == 0 ? -1 : 1))) < 8) {
            helperState = 1;
        }
        if (helperState > 1 && helperState < 100) {
            if (helperItem == 9) {
                if (kinds[helperState - 2] == 23 && grabsLeft[helperState - 2] > 0) {
                    // Each axis moves by half the remaining gap, limited to 1 to 10 pixels. A gap
                    // of 30 moves 10, a gap of 6 moves 3, and a gap of 1 moves 1, so the cursor
                    // lands on the target without passing it.
                    byte targetDirX = (byte) ((enemyX[helperState - 2] -
                            (helperX + (helperFacing == 0 ? 8 : -8))) > 0 ? 1 :
                            (enemyX[helperState - 2] -
                                    (helperX + (helperFacing == 0 ? 8 : -8))) < 0 ?
                                    -1 : 0);
                    helperX += targetDirX *
                            max(1, min(10, abs(enemyX[helperState - 2] - (helperX + (helperFacing == 0 ? 8 : -8))) >> 1));
                    byte targetDirY = (byte) ((enemyLaneY[helperState - 2] - helperY) > 0 ? 1 :
                            (enemyLaneY[helperState - 2] - helperY) < 0 ? -1 : 0);
                    helperY += targetDirY * max(1, min(10, abs(enemyLaneY[helperState - 2] - helperY) >>
                            1));
                    // The attack only advances once the cursor row matches the target row. helperStep
                    // 1 shows the wind-up frame and helperStep 2 strikes, so each hit takes three
                    // frames and costs the target one point of grabsLeft.
                    if (enemyLaneY[helperState - 2] == helperY) {
                        if (helperStep == 0) {
                            if (abs(enemyX[helperState - 2] -
                                    (helperX + (helperFacing == 0 ? 8 : -8))) < 8) {
                                helperStep = 1;
                            }
                        } else if (helperStep == 1) {
                            helperImage = frames[31];
                            helperStep = 2;
                        } else {
                            helperStep = 0;
                            helperImage = frames[31];
                            grabsLeft[helperState - 2]--;
                            dropLoot(helperX + (helperFacing == 0 ? 11 : -11),
                                    helperY, helperState - 2);
                            spawnEffect(1, helperX +
                                    (helperFacing == 0 ? 8 : -8), helperY, helperFacing,
                                    -30);
                        }
                    }
                } else {
                    // Once the target changes kind or grabsLeft reaches 0, the cursor goes back to
                    // searching.
                    helperState = 1;
                }
            } else if (helperItem == 10) {
                // An effect that has gone (-1) or has already been grabbed (1000 or more) releases
                // the cursor.
                if (active[helperState - 2] == -1 || (active[helperState - 2] == 0 &&
                        effectStep[helperState - 2] >= 1000)) {
                    helperState = 1;
                } else {
                    byte targetDirX = (byte) ((effectX[helperState - 2] -
                            (helperX + (helperFacing == 0 ? 6 : -6))) > 0 ? 1 :
                            (effectX[helperState - 2] -
                                    (helperX + (helperFacing == 0 ? 6 : -6))) < 0 ?
                                    -1 : 0);
                    helperX += targetDirX *
                            max(1, min(10, abs(effectX[helperState - 2] - (helperX + (helperFacing == 0 ? 6 : -6))) >> 1));
                    byte targetDirY = (byte) ((effectY[helperState - 2] - helperY) > 0 ? 1 :
                            (effectY[helperState - 2] - helperY) < 0 ? -1 : 0);
                    helperY += targetDirY *
                            max(1, min(10, abs(effectY[helperState - 2] - helperY) >>
                                    1));
                    if (effectY[helperState - 2] == helperY &&
                            abs(effectX[helperState - 2] - (helperX + (helperFacing == 0 ? 6 : -6))) <
                                    6) {
                        helperImage = frames[32];
                        // Setting 1000 also drops this effect from the search, and the check above
                        // releases the cursor on the next frame.
                        effectStep[helperState - 2] = 1000;
                        effectLayer[helperState - 2] = 5;
                        effectAlpha[helperState - 2] = 0;
                    }
                }
            } else if (helperItem == 11) {
                // helperState starts at 2, so the first increment gives 3. Frames 6 to 20 dash 20
                // pixels each, 300 pixels in all. Frame 21 moves the cursor back to the player and
                // 150 up, frames 22 to 40 wait, and after 40 it searches again.
                if (++helperState == 3 || helperState == 4) {
                    helperY = playerY;
                    helperBobY -= 5;
                    helperFacing = playerFacing;
                } else if (helperState == 5) {
                    helperBobY -= 5;
                    helperX += (helperFacing == 0 ? 8 : -8);
                } else if (helperState >= 6 && helperState <= 20) {
                    helperX += (helperFacing == 0 ? 20 : -20);
                    helperImage = frames[33];
                    for (int i = 0; i < 20; i++) {
                        // During the dash, enemies on the cursor row within 12 pixels are hit,
                        // except kinds 22, 23 and 3 and empty slots.
                        if (kinds[i] != -1 && kinds[i] != 23 && kinds[i] != 22 &&
                                enemyLaneY[i] == helperY && kinds[i] != 3 && abs(
                                enemyX[i] - (helperX + (helperFacing == 0 ? 12 : -12))) < 12) {
                            hitCodes[i] = 3;
                            shakeStep = 2;
                        }
                    }
                } else if (helperState == 21) {
                    helperX = playerX;
                    helperY -= 150;
                } else if (helperState > 40) {
                    helperState = 1;
                }
            } else if (helperItem == 12) {
                if (++helperState == 3) {
                    helperX += 20;
                    helperBobY -= 10;
                    helperImage = frames[34];
                    // This run is cancelled on its first frame when cheatsEnabled is set and fireTimer is
                    // nonzero.
                    if (cheatsEnabled && fireTimer != 0) {
                        helperState = 1;
                    }
                } else if (helperState >= 4 && helperState <= 20) {
                    helperX += (helperFacing == 0 ? -20 : 20);
                    helperBobY -= 20;
                    helperRotation = (helperState + 1) % 4;
                } else if (helperState > 40) {
                    // The cursor is parked one screen width to the side it finished on. State
                    // 10000 then eases it back through the return branch below.
                    helperX = helperX > playerX ? logicalWidth : -logicalWidth;
                    helperY = playerY;
                    helperState = 10000;
                }
            }
        } else {
            // ease the cursor back beside the player
            helperFacing = playerFacing;
            int targetX = playerX + 20 * (helperFacing == 0 ? -1 : 1);
            if (helperX != targetX) {
                if (helperX > targetX) {
                    helperX -=
                            max(1, min(10, (helperX - targetX) >> 1));
                    if (helperX < targetX)
                        helperX = targetX;
                } else if (helperX < targetX) {
                    helperX +=
                            max(1, min(10, (targetX - helperX) >> 1));
                    if (helperX > targetX)
                        helperX = targetX;
                }
            }
            int targetY = playerY;
            if (helperY != targetY) {
                if (helperY > targetY) {
                    helperY -= max(1, min(12, (helperY - targetY) >> 1));
                    if (helperY < targetY)
                        helperY = targetY;
                } else if (helperY < targetY) {
                    helperY += max(1, min(12, (targetY - helperY) >> 1));
                    if (helperY > targetY)
                        helperY = targetY;
                }
            }
        }
        // In the idle and return states helperStep cycles 0 to 7, so bobOffsetsX and bobOffsetsY need
        // at least 8 entries. In helperItem 9, helperStep stays between 0 and 2.
        if (helperState == 1 || helperState == 10000) {
            helperStep = (helperStep + 1) % 8;
            helperBobY = bobOffsetsY[helperStep];
        } else if (helperItem == 9) {
            helperBobY = -1;
            if (helperStep == 1) {
                helperBobY = -7;
            }
        }
        helperBobX = bobOffsetsX[helperStep];
    }

    /**
     * screenOffsetX is the scroll offset, so screenOffsetX + playerX is the player's x position on screen.
     * The level spans logicalWidth * waveColumns.
     */
    void updateCamera() {
        int levelWidth = logicalWidth * waveColumns;
        if (playerClamped != 0) {
            // The right margin depends on playerFacing: 26 pixels when playerFacing is 0 and 8 otherwise.
            if (playerFacing == 0) {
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
            // This keeps the player's screen x inside a band. When playerFacing is 0 the band runs from
            // a third to half of logicalWidth, otherwise from half to two thirds. Gaps over 10 are
            // halved each frame: with logicalWidth 240 the first band is 80 to 120, and a screen x of
            // 150 shifts the camera by 15.
            if (playerFacing == 0) {
                if (screenOffsetX + playerX < logicalWidth / 3) {
                    attackRange = logicalWidth / 3 - (screenOffsetX + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX += attackRange;
                }
                if (screenOffsetX + playerX > logicalWidth >> 1) {
                    attackRange = screenOffsetX + playerX - (logicalWidth >> 1);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX -= attackRange;
                }
            } else {
                if (screenOffsetX + playerX < logicalWidth >> 1) {
                    attackRange = (logicalWidth >> 1) - (screenOffsetX + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX += attackRange;
                }
                if (screenOffsetX + playerX > logicalWidth - logicalWidth / 3) {
                    attackRange = screenOffsetX + playerX - (logicalWidth - logicalWidth / 3);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX -= attackRange;
                }
            }
        } else if (playerState == 30) {
            if (playerFacing == 0) {
                if (screenOffsetX + playerX > logicalWidth / 3) {
                    attackRange = screenOffsetX + playerX - (logicalWidth / 3);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX -= attackRange;
                }
            } else {
                if (screenOffsetX + playerX < logicalWidth / 3 * 2) {
                    attackRange = logicalWidth / 3 * 2 - (screenOffsetX + playerX);
                    if (attackRange > 10) {
                        attackRange /= 2;
                    }
                    screenOffsetX += attackRange;
                }
            }
        }
        // Limits the scroll to between 0 and -(levelWidth - logicalWidth), so the view never shows
        // past either end of the level.
        if (scrollClamped == 1) {
            if (screenOffsetX > 0) {
                screenOffsetX = 0;
            }
            if (screenOffsetX < -levelWidth + logicalWidth) {
                screenOffsetX = -levelWidth + logicalWidth;
            }
        }
        baseLine = -screenOffsetX;
        menuShiftY = shakeOffsetY;
    }

    /**
     * Assumes laneTop < laneMid < laneBottom. Rows up to 17 past a lane drift back to it at 3
     * pixels per frame, and rows further out drift on to the next lane. With laneTop 100 and
     * laneMid 140, row 117 moves up and row 118 moves down. Rows below laneTop or above laneBottom
     * are left as they are.
     */
    void moveYTowardLane(int enemy) {
        if (enemyLaneY[enemy] == laneTop || enemyLaneY[enemy] == laneMid || enemyLaneY[enemy] == laneBottom) {
            return;
        }

        if (enemyLaneY[enemy] > laneTop && enemyLaneY[enemy] <= laneTop + 17) {
            actionStep[enemy] += 2;
            enemyLaneY[enemy] -= 3;
            if (enemyLaneY[enemy] < laneTop) {
                enemyLaneY[enemy] = laneTop;
            }
        } else if (enemyLaneY[enemy] > laneTop + 17 && enemyLaneY[enemy] < laneMid) {
            actionStep[enemy] += 2;
            enemyLaneY[enemy] += 3;
            if (enemyLaneY[enemy] > laneMid) {
                enemyLaneY[enemy] = laneMid;
            }
        } else if (enemyLaneY[enemy] > laneMid && enemyLaneY[enemy] <= laneMid + 17) {
            actionStep[enemy] += 2;
            enemyLaneY[enemy] -= 3;
            if (enemyLaneY[enemy] < laneMid) {
                enemyLaneY[enemy] = laneMid;
            }
        } else if (enemyLaneY[enemy] > laneMid + 17 && enemyLaneY[enemy] < laneBottom) {
            actionStep[enemy] += 2;
            enemyLaneY[enemy] += 3;
            if (enemyLaneY[enemy] > laneBottom) {
                enemyLaneY[enemy] = laneBottom;
            }
        }
    }

    void updateEnemyReactions() {
        for (int i = 0; i < 20; i++) {
            board.updateReaction(i);
        }
    }

    /**
     * Runs one logic tick for the 20 enemy slots. The three shared counters advance on every call,
     * even while enemiesFrozen == 1. That way the dash and bomb delays of type 33 keep running during a
     * pause. The counters belong to the canvas, not to a slot, so one type-33 dash resets the dash
     * timer for every slot.
     */
    void updateEnemies() {
        this.fireCooldown++;
        this.dashCooldown++;
        this.bombCooldown++;
        if (this.enemiesFrozen == 1) {
            return;
        }
        // The loop bound of 20 assumes every per-slot array (kinds, enemyType, enemyAction,
        // actionStep, stunTimers, cooldown, enemyFacing, enemyX, enemyLaneY, enemyJumpOffset, baseFrame,
        // frameIndex, enemyActionParam, animations) holds at least 20 entries.
        for (int i = 0; i < 20; i++) {
            // A slot with kinds 22 only waits. Its x is still checked each tick, and the slot
            // turns active (kinds 0) once it comes within 30 px of the window baseLine .. baseLine
            // + logicalWidth. No activation happens while playerState == 30. Any kinds value other than 22
            // or 0 is skipped entirely, and -1 is what this method writes when it removes an
            // enemy.
            if (this.kinds[i] == 22) {
                // 等待中的敌人进入画面附近后激活
                if (this.playerState != 30) {
                    if (this.enemyX[i] >= (this.baseLine - 30) && this.enemyX[i] <= (this.baseLine + this.logicalWidth + 30)) {
                        this.kinds[i] = 0;
                    }
                }
            }
            else if (this.stunTimers[i] <= 0) {    //计时为0时才更新动作
                if (this.kinds[i] == 0) {//存活
                    switch (this.enemyAction[i]) {
                        case 0:
                        case 1:
                            // Lane adjustment runs first for actions 0 and 1, so the decisions
                            // below see the updated lane.
                            moveYTowardLane(i);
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
                                advanceEnemyJump(i);
                            }
                            else if (this.enemyType[i] == 29) {
                                advanceEnemyJump(i);
                                this.frameIndex[i] = this.baseFrame[i];
                                // Type 29 moves 3 px per tick in its facing direction. It is
                                // removed once it is more than 50 px outside the window baseLine
                                // .. baseLine + logicalWidth.
                                this.enemyJumpOffset[i] -= 15;
                                if (this.enemyFacing[i] == 0) {
                                    this.enemyX[i] += 3;
                                }
                                else {
                                    this.enemyX[i] -= 3;
                                }
                                if ((this.enemyX[i] < this.baseLine - 50) || (this.enemyX[i] > this.baseLine + this.logicalWidth + 50)) {
                                    this.kinds[i] = -1;
                                }
                                // Type 29 hits only on the exact row of the player, within 15 px
                                // of a point 10 px in front of the player. A hit spawns effect 20
                                // with flag 1 and removes this slot.
                                if ((this.playerY == this.enemyLaneY[i]) && abs(this.playerX + (this.playerFacing == 0 ? 10 : -10) - this.enemyX[i]) < 15) {
                                    spawnEffect(20, this.enemyX[i], this.enemyLaneY[i], 1, i);
                                    this.kinds[i] = -1;
                                }
                            }
                            else if (this.enemyType[i] == 40) {
                                // While sceneId is 890000, type 40 makes no decisions in
                                // action 0 and stays where it is.
                                if (this.sceneId != 890000) {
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
                                        // It ends in action 0 on frame heroFrames[24].
                                        this.frameIndex[i] = this.heroFrames[25];
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 26 : -26);
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 4 : -4);
                                        this.frameIndex[i] = this.heroFrames[24];
                                        this.enemyAction[i] = 0;
                                        break;
                                }
                            }
                            else if (this.enemyType[i] == 30) {
                                // Type 30 hits when three things hold: it is within 25 px of
                                // playerX ± 9 (the side follows playerFacing), within 4 px vertically,
                                // and the player stands exactly on laneTop, laneMid or laneBottom.
                                // On a hit it snaps to the player's row, spawns effect 20 six px
                                // to the left with flag 0, and marks the slot removed.
                                if ((abs(this.enemyX[i] - (this.playerX + (this.playerFacing == 0 ? 9 : -9))) < 25) &&
                                        (abs(this.enemyLaneY[i] - this.playerY) < 4) &&
                                        ((this.playerY == this.laneTop) || (this.playerY == this.laneMid) || (this.playerY == this.laneBottom))) {
                                    this.enemyLaneY[i] = this.playerY;
                                    spawnEffect(20, this.enemyX[i] - 6, this.enemyLaneY[i], 0, i);
                                    this.kinds[i] = -1;
                                }
                                // Type 30 homes in at 2 px per axis per tick. Each step is clamped
                                // so it never overshoots the player. For example, a gap of 1 px
                                // closes to 0 instead of flipping to -1.
                                if (this.enemyLaneY[i] > this.playerY) {
                                    this.enemyLaneY[i] -= 2;
                                    if (this.enemyLaneY[i] < this.playerY) {
                                        this.enemyLaneY[i] = this.playerY;
                                    }
                                }
                                else if (this.enemyLaneY[i] < this.playerY) {
                                    this.enemyLaneY[i] += 2;
                                    if (this.enemyLaneY[i] > this.playerY) {
                                        this.enemyLaneY[i] = this.playerY;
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

                                // actionStep runs 1..7 and resets on 8. The enemyJumpOffset offsets -11,
                                // -12, -12, -10, -9, -8, -8 then repeat, with -10 written on the
                                // reset tick, so one cycle lasts 8 ticks.
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.enemyJumpOffset[i] = -11;
                                        break;
                                    case 2:
                                    case 3:
                                        this.enemyJumpOffset[i] = -12;
                                        break;
                                    case 4:
                                        this.enemyJumpOffset[i] = -10;
                                        break;
                                    case 5:
                                        this.enemyJumpOffset[i] = -9;
                                        break;
                                    case 6:
                                    case 7:
                                        this.enemyJumpOffset[i] = -8;
                                        break;
                                    default:
                                        this.actionStep[i] = 0;
                                        this.enemyJumpOffset[i] = -10;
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
                                        advanceEnemyJump(i);
                                        // enemyFacing 1 walks toward smaller x and 0 toward larger
                                        // x. The player's reference point is playerX + 5 when
                                        // playerFacing == 0, else playerX - 5. Once the enemy passes
                                        // that point by 5 px, it jumps 18 px further, turns around
                                        // and switches to action 2. The 2 px step below still uses
                                        // the pre-turn direction.
                                        if (this.enemyFacing[i] == 1) {
                                            if (this.enemyX[i] - 5 < this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                                this.enemyAction[i] = 2;
                                            }
                                            this.enemyX[i] -= 2;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                                this.enemyAction[i] = 2;
                                            }
                                            this.enemyX[i] += 2;
                                        }

                                        // The attack chance is per mille, because it is compared
                                        // to randomInRange(0, 1000). For example, threatLevel 2
                                        // gives 142 + 100 = 242, about one tick in four when the
                                        // random value spreads evenly. The chance is forced to 0
                                        // outside baseLine .. baseLine + logicalWidth, so an enemy
                                        // never starts an attack from outside that window.
                                        this.actionChance = (142 + 50 * threatLevel(i));

                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.logicalWidth)) {
                                            this.actionChance = 0;
                                        }
                                        // An attack needs three things: the chance roll, the slot
                                        // still active (kinds 0), and the exact row of the player.
                                        // Only then is the horizontal distance compared with
                                        // attackRange. attackRange is a shared scratch field.
                                        // Every type that reaches this switch (25 to 28) sets it,
                                        // so no value from an earlier slot leaks in.
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.kinds[i] == 0) && (this.playerY == this.enemyLaneY[i])) {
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
                                                // hands it to board.updateAttack.
                                                this.enemyAction[i] = 5;
                                                this.actionStep[i] = 0;

                                            }

                                        }
                                        break;
                                    case 35: {
                                        // actionStep counts down, so this table is read from step
                                        // 9 to step 5. enemyJumpOffset goes -5, -7, -6, -4, and step 5
                                        // clears it and returns to action 0. Type 35 moves 8 px
                                        // per tick throughout.
                                        switch (this.actionStep[i]) {
                                            case 5:
                                                this.frameIndex[i] = this.baseFrame[i];
                                                this.enemyAction[i] = 0;
                                                this.enemyJumpOffset[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 6:
                                                this.enemyJumpOffset[i] = -4;
                                                break;
                                            case 7:
                                                this.enemyJumpOffset[i] = -6;
                                                break;
                                            case 8:
                                                this.enemyJumpOffset[i] = -7;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 1);
                                                this.enemyJumpOffset[i] = -5;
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
                                                    this.frameIndex[i] = FrameData.frames[222];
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
                                                    if (this.enemyX[i] - 5 < this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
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
                                                    if (this.enemyX[i] - 5 < this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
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
                                                    if (this.enemyX[i] + 5 > this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                        this.enemyX[i] += 18;
                                                        this.enemyFacing[i] = 1;
                                                        this.enemyAction[i] = 2;
                                                        this.actionStep[i] = 10;
                                                    }
                                                    break;
                                                case 18:
                                                    break;
                                                default: {
                                                    if (this.enemyX[i] + 5 > this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                        this.enemyX[i] += 18;
                                                        this.enemyFacing[i] = 1;
                                                        this.enemyAction[i] = 2;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        // Attack chances per mille. Row types need the exact row
                                        // of the player: 142 + 50 * threatLevel, for example 192
                                        // at threatLevel 1. Types 11, 12, 19, 20 and 24 accept a
                                        // vertical gap of up to 35 px: 71 + 30 * threatLevel, for
                                        // example 101 at threatLevel 1. Type 33 gets 1000, the top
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
                                                if (this.playerY == this.enemyLaneY[i])
                                                {
                                                    this.actionChance = (142 + 50 * threatLevel(i));
                                                }
                                                break;
                                            case 19:
                                            case 20:
                                            case 11:
                                            case 12:
                                            case 24:
                                                if (abs(this.playerY - this.enemyLaneY[i]) <= 35)
                                                {
                                                    this.actionChance = (71 + 30 * threatLevel(i));
                                                }
                                                break;
                                            case 33:
                                                if (this.playerY == this.enemyLaneY[i])
                                                    this.actionChance = 1000;
                                                break;
                                            default:
                                                if (this.playerY == this.enemyLaneY[i])
                                                    this.actionChance = (142 + 50 * threatLevel(i));
                                                break;
                                        }
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.logicalWidth)) {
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
                                        this.frameIndex[i] = this.heroFrames[26];
                                        // enemyActionParam selects the vertical drift here: 0 none, 1
                                        // downward, anything else upward. Over three ticks x moves
                                        // 30 px against the facing and y moves 35 px (5 + 25 + 5).
                                        this.enemyLaneY[i] += (this.enemyActionParam[i] == 0 ? 0 : this.enemyActionParam[i] == 1 ? 5 : -5);
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? -20 : 20);
                                        this.enemyLaneY[i] += (this.enemyActionParam[i] == 0 ? 0 : this.enemyActionParam[i] == 1 ? 25 : -25);
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? -10 : 10);
                                        this.enemyLaneY[i] += (this.enemyActionParam[i] == 0 ? 0 : enemyActionParam[i] == 1 ? 5 : -5);
                                        this.frameIndex[i] = this.heroFrames[24];
                                        this.enemyAction[i] = 0;
                                }
                            }
                            else {
                                // Action 2 moves opposite to the facing, so the enemy backs away
                                // while it faces the player. When the countdown ends, enemyJumpOffset is
                                // cleared along with the return to action 0.
                                this.actionStep[i]--;
                                if (this.actionStep[i] <= 0) {
                                    this.enemyAction[i] = 0;
                                    this.enemyJumpOffset[i] = 0;
                                }
                                switch (this.enemyType[i]) {
                                    case 25:
                                    case 26:
                                    case 27:
                                    case 28:
                                        advanceEnemyJump(i);
                                        if (this.enemyFacing[i] == 1) {
                                            if (this.enemyX[i] - 5 < this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                            }
                                            // Here the enemy retreats: facing 1 moves toward
                                            // larger x, the reverse of action 1. Turning around
                                            // does not set another action.
                                            this.enemyX[i] += 2;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                            }
                                            this.enemyX[i] -= 2;
                                        }
                                        // The chance is 30 * (threatLevel + 2) + 23, for example
                                        // 83 at threatLevel 0 and 113 at threatLevel 1. It is
                                        // lower than the 142 + 50 * threatLevel chance used in
                                        // action 1.
                                        this.actionChance = 30 * (threatLevel(i) + 2) + 23;
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.logicalWidth)) {
                                            this.actionChance = 0;
                                        }
                                        if ((randomInRange(0, 1000) < this.actionChance) && (this.kinds[i] == 0) && (this.playerY == this.enemyLaneY[i])) {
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
                                                this.enemyJumpOffset[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 7:
                                                this.enemyJumpOffset[i] = -4;
                                                this.actionChance = 6;
                                                break;
                                            case 8:
                                                this.enemyJumpOffset[i] = -6;
                                                this.actionChance = 8;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 2);
                                                this.enemyJumpOffset[i] = -7;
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
                                                this.enemyJumpOffset[i] = 0;
                                                this.actionChance = 0;
                                                break;
                                            case 6:
                                                this.enemyJumpOffset[i] = -4;
                                                break;
                                            case 7:
                                                this.enemyJumpOffset[i] = -6;
                                                break;
                                            case 8:
                                                this.enemyJumpOffset[i] = -7;
                                                break;
                                            case 9:
                                                this.frameIndex[i] = (this.baseFrame[i] + 1);
                                                this.enemyJumpOffset[i] = -5;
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
                                            if (this.enemyX[i] - 5 < this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] -= 18;
                                                this.enemyFacing[i] = 0;
                                            }
                                            this.enemyX[i] += this.actionChance;
                                        }
                                        else {
                                            if (this.enemyX[i] + 5 > this.playerX + (this.playerFacing == 0 ? 5 : -5)) {
                                                this.enemyX[i] += 18;
                                                this.enemyFacing[i] = 1;
                                            }
                                            this.enemyX[i] -= this.actionChance;
                                        }
                                        // Retreat chances are lower than the advance chances of
                                        // action 1: 83 + 30 * threatLevel for the row types, 51 +
                                        // 20 * threatLevel for the vertical-range types, and a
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
                                            case 15:
                                            case 16:
                                            case 17:
                                            case 21:
                                            case 22:
                                            case 31:
                                            case 32:
                                                if (this.playerY == this.enemyLaneY[i])
                                                {
                                                    this.actionChance = (83 + 30 * threatLevel(i));
                                                }
                                                break;
                                            case 19:
                                            case 20:
                                            case 11:
                                            case 12:
                                            case 24:
                                                if (abs(this.playerY - this.enemyLaneY[i]) <= 35) {
                                                    this.actionChance = (51 + 20 * threatLevel(i));
                                                }
                                                break;
                                            default:
                                                if (this.playerY == this.enemyLaneY[i])
                                                {
                                                    this.actionChance = 50;
                                                }
                                                break;
                                        }
                                        if ((this.enemyX[i] < this.baseLine) || (this.enemyX[i] > this.baseLine + this.logicalWidth)) {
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
                                        this.frameIndex[i] = this.heroFrames[25];
                                        // In actions 3 and 4, type 40 reads enemyActionParam as an x step
                                        // per tick instead of a selector. The move covers three
                                        // times that in x and 35 px in y.
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] -= 5;
                                        break;
                                    case 2:
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] -= 25;
                                        break;
                                    case 3:
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] -= 5;
                                        this.frameIndex[i] = this.heroFrames[24];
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
                                        this.enemyLaneY[i] -= 7;
                                        this.enemyJumpOffset[i] = 0;
                                        this.enemyAction[i] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                                this.enemyLaneY[i] -= 7;
                                this.enemyJumpOffset[i] = 0;
                            }
                            else {
                                // The other types rise 10, 12, 7, 5 and 1 px, which adds up to 35
                                // px, the same total as types 23, 24 and 40. enemyJumpOffset runs -10, -9,
                                // -8, -4, 0.
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.enemyLaneY[i] -= 10;
                                        this.enemyJumpOffset[i] = -10;
                                        break;
                                    case 2:
                                        this.enemyLaneY[i] -= 12;
                                        this.enemyJumpOffset[i] = -9;
                                        break;
                                    case 3:
                                        this.enemyLaneY[i] -= 7;
                                        this.enemyJumpOffset[i] = -8;
                                        break;
                                    case 4:
                                        this.enemyLaneY[i] -= 5;
                                        this.enemyJumpOffset[i] = -4;
                                        break;
                                    case 5:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        this.enemyLaneY[i] -= 1;
                                        this.enemyJumpOffset[i] = 0;
                                        this.enemyAction[i] = 0;
                                }
                            }
                            break;
                        case 4:
                            if (this.enemyType[i] == 40) {
                                this.actionStep[i]++;
                                switch (actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = this.heroFrames[25];
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] += 5;
                                        break;
                                    case 2:
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] += 25;
                                        break;
                                    case 3:
                                        this.enemyX[i] += this.enemyActionParam[i];
                                        this.enemyLaneY[i] += 5;
                                        this.frameIndex[i] = this.heroFrames[24];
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
                                        this.enemyLaneY[i] += 7;
                                        this.enemyJumpOffset[i] = 0;
                                        this.enemyAction[i] = 0;
                                        continue;
                                    default:
                                        continue;
                                }
                                // The downward counterpart of the rise in action 3. It covers the
                                // same 35 px over five steps, and step 5 skips this trailing move
                                // through continue.
                                this.enemyLaneY[i] += 7;
                                this.enemyJumpOffset[i] = 0;
                            }
                            else {
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    // The mirror of the action 3 rise: 1, 5, 7, 12 and 10 px down
                                    // (35 px in total), with enemyJumpOffset -4, -8, -9, -10, 0.
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.enemyLaneY[i] += 1;
                                        this.enemyJumpOffset[i] = -4;
                                        break;
                                    case 2:
                                        this.enemyLaneY[i] += 5;
                                        this.enemyJumpOffset[i] = -8;
                                        break;
                                    case 3:
                                        this.enemyLaneY[i] += 7;
                                        this.enemyJumpOffset[i] = -9;
                                        break;
                                    case 4:
                                        this.enemyLaneY[i] += 12;
                                        this.enemyJumpOffset[i] = -10;
                                        break;
                                    case 5:
                                        this.frameIndex[i] = baseFrame[i];
                                        this.enemyLaneY[i] += 10;
                                        this.enemyJumpOffset[i] = 0;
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
                                // board.updateAttack(i) with its current action.
                                default:
                                    break;
                            }
                            this.board.updateAttack(i);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            // Actions 6 to 10 are handled entirely by board.updateAttack(i).
                            this.board.updateAttack(i);
                            break;
                        case 11:
                            if ((this.enemyType[i] != 36) && (this.enemyType[i] != 37)) {
                                // 向前跳跃
                                this.actionStep[i]++;
                                switch (this.actionStep[i]) {
                                    case 1:
                                        this.frameIndex[i] = (this.baseFrame[i] + 2);
                                        this.enemyJumpOffset[i] = -24;
                                        break;
                                    case 2:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.enemyJumpOffset[i] = -24;
                                        break;
                                    case 3:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.enemyJumpOffset[i] = -23;
                                        break;
                                    case 4:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.enemyJumpOffset[i] = -22;
                                        break;
                                    case 5:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.enemyJumpOffset[i] = -14;
                                        break;
                                    case 6:
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 10 : -10);
                                        this.enemyJumpOffset[i] = -5;
                                        break;
                                    case 7:
                                        this.frameIndex[i] = this.baseFrame[i];
                                        this.enemyX[i] += (this.enemyFacing[i] == 0 ? 5 : -5);
                                        this.enemyJumpOffset[i] = 0;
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

    // Steps an enemy through its jump sequence, setting frame and vertical offset.
    void advanceEnemyJump(int enemy) {
        // The offset depends on the value before the increment: 1 to 4 give -8, -10, -10, -8, and
        // 5 to 7 give -7. Values 2, 3, 6 and 7 also show the second frame.
        switch (enemyActionParam[enemy]) {
            case 1:
            case 4:
                enemyActionParam[enemy]++;
                frameIndex[enemy] = baseFrame[enemy];
                enemyJumpOffset[enemy] = -8;
                break;
            case 2:
            case 3:
                enemyActionParam[enemy]++;
                frameIndex[enemy] = baseFrame[enemy] + 1;
                enemyJumpOffset[enemy] = -10;
                break;
            // The missing break is needed. Any other value, including 0 and 8, is reset to 0 and
            // runs the case 5 body, so it is stored as 1 with offset -7 in the same call.
            default:
                enemyActionParam[enemy] = 0;
            case 5:
                enemyActionParam[enemy]++;
                frameIndex[enemy] = baseFrame[enemy];
                enemyJumpOffset[enemy] = -7;
                break;
            case 6:
            case 7:
                enemyActionParam[enemy]++;
                frameIndex[enemy] = baseFrame[enemy] + 1;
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
        if (randomInRange(0, 1000) < 900 - threatLevel(enemy) * 50 + (ticksSinceHit[enemy] < 6 ? -333 : 0)) {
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
                if (ticksSinceHit[enemy] > 0 && ticksSinceHit[enemy] < 7) {
                    return;
                }
                if (actionStep[enemy] + randomInRange(0, 100) > 75) {
                    enemyAction[enemy] = 7;
                    actionStep[enemy] = 0;
                }
                if (enemyLaneY[enemy] == playerY && abs(enemyX[enemy] - playerX) <= 65) {
                    enemyAction[enemy] = 6;
                    actionStep[enemy] = 0;
                }
                // The cooldown checks form one else-if chain, so while fireCooldown is at least
                // 238 the dash and bomb checks are skipped. When workBuffer[0] is 3 or more, the
                // cooldown is raised by 100 instead of reset, so it stays above 238 here.
                if (fireCooldown >= 238) {
                    if (workBuffer[0] < 3) {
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
                if (enemyLaneY[enemy] == playerY && abs(enemyX[enemy] - playerX) <= 80) {
                    enemyAction[enemy] = 6;
                    actionStep[enemy] = 0;
                }
                // From bombCooldown 49 on, every same-lane decision picks action 7, but the
                // cooldown is only reset at 129, so action 7 repeats until then. The return skips
                // the fire and dash checks.
                if (enemyLaneY[enemy] == playerY && (randomInRange(0, 1000) <= 100 || bombCooldown >= 49)) {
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
                    frameIndex[enemy] = baseFrame[enemy];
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
                // picked with a variant in enemyActionParam: rolls 0-399 give 0, 400-799 give 1,
                // 800-899 give 2, and 900-999 give 3.
                if (randomInRange(0, 6) == 0) {
                    enemyAction[enemy] = 6;
                } else {
                    enemyAction[enemy] = 5;
                    enemyActionParam[enemy] = randomInRange(0, 1000);
                    if (enemyActionParam[enemy] < 400) {
                        enemyActionParam[enemy] = 0;
                    } else if (enemyActionParam[enemy] < 800) {
                        enemyActionParam[enemy] = 1;
                    } else if (enemyActionParam[enemy] < 900) {
                        enemyActionParam[enemy] = 2;
                    } else if (enemyActionParam[enemy] < 1000) {
                        enemyActionParam[enemy] = 3;
                    }
                }
                return;
            case 39:
                // Type 39 takes its action straight from workBuffer[6].
                enemyAction[enemy] = workBuffer[6];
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
                // it is action 2 with an optional lane step in enemyActionParam. Under 40 it changes
                // lane. At 50 or more and in another lane, it heads for the player's lane on a
                // roll of 0. In the same lane it picks 6 on a roll of 0. A fireCooldown above 180
                // wins over all of these.
                if (abs(enemyX[enemy] - playerX) >= 80
                        && (abs(enemyX[enemy] - playerX) >= 50 || randomInRange(0, 2) != 0)) {
                    if (abs(enemyX[enemy] - playerX) > 80) {
                        enemyAction[enemy] = 1;
                        if (randomInRange(0, 3) == 0 && enemyLaneY[enemy] == playerY) {
                            enemyAction[enemy] = 7;
                        }
                    }
                } else {
                    enemyAction[enemy] = 2;
                    enemyActionParam[enemy] = 0;
                    if (randomInRange(0, 2) == 0) {
                        if (enemyLaneY[enemy] == laneTop || enemyLaneY[enemy] == laneMid && midLaneFlag != 0) {
                            enemyActionParam[enemy] = 1;
                        }
                        if (enemyLaneY[enemy] == laneBottom || enemyLaneY[enemy] == laneMid && centerReady != 0
                                && (randomInRange(0, 2) == 0 || midLaneFlag == 0)) {
                            enemyActionParam[enemy] = 2;
                        }
                    }
                }
                if (abs(enemyX[enemy] - playerX) < 40) {
                    if (enemyLaneY[enemy] == laneTop || enemyLaneY[enemy] == laneMid && midLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                    if (enemyLaneY[enemy] == laneBottom || enemyLaneY[enemy] == laneMid && centerReady != 0
                            && (randomInRange(0, 2) == 0 || midLaneFlag == 0)) {
                        enemyAction[enemy] = 3;
                    }
                }
                if (abs(enemyX[enemy] - playerX) >= 50 && enemyLaneY[enemy] != playerY && randomInRange(0, 2) == 0) {
                    if (enemyLaneY[enemy] > playerY) {
                        enemyAction[enemy] = 3;
                    } else {
                        enemyAction[enemy] = 4;
                    }
                    enemyActionParam[enemy] = 0;
                    if (abs(enemyX[enemy] - playerX) >= 80) {
                        // The drift is +8 when facing 0 and -8 when facing 1, in the direction the
                        // enemy faces.
                        enemyActionParam[enemy] = enemyFacing[enemy] == 0 ? 8 : -8;
                    }
                }
                if (enemyLaneY[enemy] == playerY && randomInRange(0, 2) == 0) {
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
        int moveChance = 83;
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
                    moveChance = 0;
                }
                break;
            case 7:
            case 8:
                moveChance = 0;
                if (abs(playerX - enemyX[enemy]) < 60) {
                    moveChance = 250;
                }
                break;
            case 18:
            case 29:
            case 30:
                moveChance = 0;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                // For example, a combo count of 4 gives 125 + 333 = 458 per mille.
                moveChance = 125;
                if (ticksSinceHit[enemy] < 6) {
                    moveChance += 333;
                }
                break;
            case 35:
                moveChance = 333;
                break;
            default:
                break;
        }
        if (randomInRange(0, 1000) < moveChance) {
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
                    spawnEffect(22, enemyX[enemy], enemyLaneY[enemy], enemyFacing[enemy] ^ 1, enemy);
                    break;
                default:
                    // The enemy moves one lane toward the player only if the gate flag for that
                    // move is set. With the flag clear the action stays 1, but actionStep is still
                    // zeroed.
                    if (playerY > enemyLaneY[enemy]) {
                        if (enemyLaneY[enemy] == laneTop && bottomLaneFlag != 0 || enemyLaneY[enemy] == laneMid && midLaneFlag != 0) {
                            enemyAction[enemy] = 4;
                        }
                    } else if (playerY < enemyLaneY[enemy]
                            && (enemyLaneY[enemy] == laneMid && centerReady != 0 || enemyLaneY[enemy] == laneBottom && bottomLaneFlag != 0)) {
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
        if (playerY == enemyLaneY[enemy]) {
            int laneChance = 66;
            if (ticksSinceHit[enemy] < 6) {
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
                        if (ticksSinceHit[enemy] < 6) {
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
                // At laneTop only action 4 is possible, and at laneBottom only action 3, both
                // gated by bottomLaneFlag. In any other lane a roll of 0 or not picks the
                // direction.
                if (enemyLaneY[enemy] == laneTop) {
                    if (enemyLaneY[enemy] == laneTop && bottomLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                } else if (enemyLaneY[enemy] == laneBottom) {
                    if (enemyLaneY[enemy] == laneBottom && bottomLaneFlag != 0) {
                        enemyAction[enemy] = 3;
                    }
                } else if (randomInRange(0, 2) == 0) {
                    if (enemyLaneY[enemy] == laneTop && bottomLaneFlag != 0 || enemyLaneY[enemy] == laneMid && midLaneFlag != 0) {
                        enemyAction[enemy] = 4;
                    }
                } else if (enemyLaneY[enemy] == laneMid && centerReady != 0 || enemyLaneY[enemy] == laneBottom && bottomLaneFlag != 0) {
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
    void updateTransformedPlayerHits() {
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
                if (stepCounter == 2) {
                    attackNearest();
                }
                break;
            case 7:
            case 9:
            case 12:
                if (stepCounter == 2) {
                    // Firing, flipping facing, firing again and flipping back shoots both ways in
                    // one frame and leaves the facing unchanged.
                    attackNearest();
                    playerFacing ^= 1;
                    attackNearest();
                    playerFacing ^= 1;
                }
                break;
            case 10:
                if (stepCounter == 2) {
                    // Bursts go 20 ahead, 35 above and below in y, and 30 behind with the facing
                    // flipped for that one. There is no break, so frame 2 of case 10 also runs the
                    // attackInRange(50) of case 8.
                    attackInRangeFrom(30, playerX + 20, playerY);
                    attackInRangeFrom(30, playerX, playerY - 35);
                    attackInRangeFrom(30, playerX, playerY + 35);
                    playerFacing ^= 1;
                    attackInRangeFrom(30, playerX - 30, playerY);
                    playerFacing ^= 1;
                }
            case 8:
                if (stepCounter == 2) {
                    attackInRange(50);
                }
                break;
            case 11:
                if (stepCounter == 2) {
                    attackNearest();
                }
                break;
            case 14:
                // The player hits both directions on each odd frame from 3 to 11, which makes ten
                // attackInRange(100) calls over the move.
                if (stepCounter != 3 && stepCounter != 5 && stepCounter != 7 && stepCounter != 9 && stepCounter != 11) {
                    break;
                }
                attackInRange(100);
                playerFacing ^= 1;
                attackInRange(100);
                playerFacing ^= 1;
                break;
            case 31:
                // Damage rises by frame: 50, 60 and 70 on frames 2, 3 and 4.
                if (stepCounter == 2) {
                    attackInRange(50);
                }
                if (stepCounter == 3) {
                    attackInRange(60);
                }
                if (stepCounter == 4) {
                    attackInRange(70);
                }
                break;
            default:
                // specialMode 1 skips the contact check and attacks only on frame 5.
                if (specialMode == 1) {
                    if (stepCounter == 5) {
                        attackInRange(20);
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
                    switch (hitCodes[i]) {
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
                            && enemyType[i] != 36 && enemyType[i] != 37 && enemyType[i] != 38 && playerY == enemyLaneY[i]
                            && enemyHealth[i] > 0 && (playerY == laneTop || playerY == laneMid || playerY == laneBottom)) {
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
                            shakeStep = 2;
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
                            stepCounter = 0;
                            killCombo = 0;
                            timesHit++;
                            // This path takes the hurt duration from heroFrames[28], while
                            // updatePlayerHits uses entry 4.
                            playerFrame = heroFrames[28];
                            adjustHp(-20);
                            // Type 28 adds 50 more damage during action 5 from step 4 on.
                            if (enemyType[i] == 28 && enemyAction[i] == 5 && actionStep[i] >= 4) {
                                adjustHp(-50);
                            }
                            spawnEffect(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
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
                            if ((enemyType[i] != 40 || enemyAction[i] != 8) && hitCodes[i] == 0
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
    void updatePlayerHits() {
        // Unlike updateTransformedPlayerHits, state 14 does nothing here and attack states hit with
        // attackInRange instead of firing shots. Contact uses heroFrames[4], with no extra type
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
                if (stepCounter == 2) {
                    attackInRange(40);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 12:
                if (stepCounter == 2) {
                    attackInRange(50);
                }
                break;
            case 10:
                if (stepCounter == 2) {
                    attackInRange(50);
                    attackInRangeFrom(30, playerX, playerY - 35);
                    attackInRangeFrom(30, playerX, playerY + 35);
                    playerFacing ^= 1;
                    attackInRangeFrom(30, playerX - 30, playerY);
                    playerFacing ^= 1;
                }
                break;
            case 11:
                if (stepCounter == 2) {
                    attackInRange(50);
                }
                break;
            case 31:
                if (stepCounter == 2) {
                    attackInRange(50);
                }
                if (stepCounter == 3) {
                    attackInRange(60);
                }
                if (stepCounter == 4) {
                    attackInRange(70);
                }
                break;
            default:
                if (specialMode == 1) {
                    if (stepCounter == 5) {
                        attackInRange(30);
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
                    switch (hitCodes[i]) {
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
                            && enemyType[i] != 36 && enemyType[i] != 37 && enemyType[i] != 38 && playerY == enemyLaneY[i]
                            && enemyHealth[i] > 0 && (playerY == laneTop || playerY == laneMid || playerY == laneBottom)) {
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
                            shakeStep = 2;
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
                            stepCounter = 0;
                            killCombo = 0;
                            timesHit++;
                            playerFrame = heroFrames[4];
                            adjustHp(-20);
                            spawnEffect(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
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
                            if (hitCodes[i] == 0 && enemyAction[i] != 5 && enemyAction[i] != 11) {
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
     * Only occupied slots of the 25 are updated; an active value of -1 marks an empty slot.
     */
    void updateEffects() {
        for (int i = 0; i < 25; i++) {
            if (active[i] != -1) {
                updateEffect(i);
            }
        }
    }

    /**
     * Advances effect slot i by one tick according to effectKind[i]. Most kinds raise
     * effectStep[i] once per call and act on fixed step numbers, and setting active[i] to -1
     * frees the slot. effectData[i] means different things per kind: an enemy index, a bank and
     * drift pair, or a target Y. Kinds with no case here, such as 43, 44 or anything above 84, do
     * nothing and are never freed.
     */
    void updateEffect(int i) {
                switch (effectKind[i]) {
                    case 1:
                        switch (++effectStep[i]) {
                            case 1:
                                effectSprite[i] = effectImages[0];
                                break;
                            case 2:
                                effectAlpha[i] = 2;
                                effectSprite[i] = effectImages[1];
                                break;
                            case 3:
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 2:
                    case 3:
                    case 4:
                        effectStep[i]++;
                        // The bases for kinds 2, 3 and 4 are three slots apart in effectImages (5,
                        // 8, 11), so a frameOffsets entry above 2 would read the next kind's
                        // images. The step modulo 4 cycles both the image and facingSeq.
                        effectSprite[i] = effectImages[5 + 3 * (effectKind[i] - 2) + frameOffsets[effectStep[i] % 4]];
                        effectDir[i] = facingSeq[effectStep[i] % 4];
                        
                        // The low byte of effectData minus 7 is the sideways speed, so 7 means no
                        // drift. A low byte of 10 gives +3 on steps 2 to 6 (15) and 3 >> 1 = 1 on
                        // steps 7 to 9 (3), 18 in all. >> rounds toward minus infinity, so a low
                        // byte of 4 gives -3, then -2 rather than -1.
                        if (effectStep[i] >= 2 && effectStep[i] <= 6) effectX[i]+= (effectData[i] & 0xFF)-7;
                        if (effectStep[i] >= 7 && effectStep[i] <= 9) effectX[i]+= ((effectData[i] & 0xFF)-7)>>1;

                        // Keep inside the field
                        if (effectX[i] < 8) effectX[i] = 8;
                        if (effectX[i] > logicalWidth*waveColumns-8) effectX[i] = logicalWidth*waveColumns-8;

                        // Collection is tested only while the step is below 1000 and playerState is not
                        // 34. Setting 1000 and breaking out skips the bounce and the hit-phase
                        // code for this tick; the next increment makes it 1001, the first homing
                        // step.
                        if (playerState != 34 && effectStep[i] < 1000 && checkEffectHit(i, 4, 4)) {
                            effectStep[i] = 1000;
                            effectX[i]+=screenOffsetX;
                            effectLayer[i] = 5;
                            effectAlpha[i] = 0;
                            break;
                        }

                        // Vertical bounce, chosen by the high byte of the effect data
                        int bank = effectData[i] >> 8;
                        // Each bank nets +11 over steps 1 to 9 (bank 0: -10 - 4 - 2 + 10 + 12 + 5
                        // - 3 + 3), so all three end at the same offset; keep that sum if a table
                        // changes. A bank other than 0 to 2, including a negative effectData,
                        // leaves the offset alone and never reaches the step-36 removal.
                        switch (bank) {
                            case 0:
                                switch (effectStep[i]) {
                                    case 1:
                                        effectOffsetY[i] -= 10;
                                        break;
                                    case 2:
                                        effectOffsetY[i] -= 4;
                                        break;
                                    case 3:
                                        effectOffsetY[i] -= 2;
                                        break;
                                    case 4:
                                        effectOffsetY[i] += 10;
                                        break;
                                    case 5:
                                        effectOffsetY[i] += 12;
                                        break;
                                    case 6:
                                        effectOffsetY[i] += 5;
                                        break;
                                    case 7:
                                        effectOffsetY[i] -= 3;
                                        break;
                                    case 9:
                                        effectOffsetY[i] += 3;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                            case 1:
                                switch (effectStep[i]) {
                                    case 1:
                                        effectOffsetY[i] -= 12;
                                        break;
                                    case 2:
                                        effectOffsetY[i] -= 9;
                                        break;
                                    case 3:
                                        effectOffsetY[i] -= 5;
                                        break;
                                    case 4:
                                        effectOffsetY[i] += 11;
                                        break;
                                    case 5:
                                        effectOffsetY[i] += 16;
                                        break;
                                    case 6:
                                        effectOffsetY[i] += 10;
                                        break;
                                    case 7:
                                        effectOffsetY[i] -= 4;
                                        break;
                                    case 9:
                                        effectOffsetY[i] += 4;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                            case 2:
                                switch (effectStep[i]) {
                                    case 1:
                                        effectOffsetY[i] -= 4;
                                        break;
                                    case 2:
                                        effectOffsetY[i] -= 2;
                                        break;
                                    case 3:
                                        effectOffsetY[i]--;
                                        break;
                                    case 4:
                                        effectOffsetY[i] += 6;
                                        break;
                                    case 5:
                                        effectOffsetY[i] += 9;
                                        break;
                                    case 6:
                                        effectOffsetY[i] += 3;
                                        break;
                                    case 7:
                                        effectOffsetY[i] -= 2;
                                        break;
                                    case 9:
                                        effectOffsetY[i] += 2;
                                        break;
                                    case 36:
                                        active[i] = -1;
                                        break;
                                }
                                break;
                        }
                        
                        // Odd steps 27 to 35 set effectAlpha 3 ahead of removal at step 36.
                        if (effectStep[i] >= 26 && effectStep[i] <= 36 && (effectStep[i] % 2) == 1) {
                            effectAlpha[i] = 3;
                        }

                        // After a hit: move towards the score counter, then add to the score
                        if (effectStep[i] > 1000) {
                            switch (effectStep[i]) {
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004:
                                case 1005:
                                case 1006:
                                    // Moves the offset 4 toward zero without crossing it; after
                                    // the first block runs, the second test cannot pass.
                                    if (effectOffsetY[i] > 0) {
                                        effectOffsetY[i] -= 4;
                                        if (effectOffsetY[i] < 0) {
                                            effectOffsetY[i] = 0;
                                        }
                                    }
                                    if (effectOffsetY[i] < 0) {
                                        effectOffsetY[i] += 4;
                                        if (effectOffsetY[i] > 0) {
                                            effectOffsetY[i] = 0;
                                        }
                                    }
                                    // The divisor 1007 - step runs 6, 5, 4, 3, 2, 1, so step 1006
                                    // lands exactly on x = 10 and y = logicalHeight - 36. From x = 70
                                    // the path is 60, 50, 40, 30, 20, 10. Extending this case
                                    // range to 1007 would divide by zero.
                                    effectX[i] -= (effectX[i] - 10) / (1007 - effectStep[i]);
                                    effectY[i] += (logicalHeight - 36 - effectY[i]) / (1007 - effectStep[i]);
                                    break;
                                case 1007:
                                    effectOffsetY[i] = 0;
                                    effectY[i] -= 4;
                                    break;
                                case 1008:
                                    effectY[i] -= 3;
                                    break;
                                case 1009:
                                    effectY[i] -= 2;
                                    break;
                                case 1010:
                                    effectY[i]--;
                                    effectAlpha[i] = 2;
                                    break;
                                case 1011:
                                    effectY[i]--;
                                    effectAlpha[i] = 3;
                                    break;
                                case 1012:
                                    effectY[i]--;
                                    effectAlpha[i] = 3;
                                    break;
                                // Credits the item and frees the slot in the same step, so the
                                // score, the per-kind counter and the spawn happen once per item.
                                default:
                                    // The test uses the score before the add. With 95 points, a
                                    // 1-point item gives 96 and nothing spawns, while a 10-point
                                    // item gives 105 and spawnEffect runs. A 100-point item always
                                    // passes the first test. There is no spawn when the sum would
                                    // pass the 99999 cap.
                                    if ((goldCoins % 100) + coinValues[effectKind[i] - 2] >= 100 && goldCoins + coinValues[effectKind[i] - 2] <= 99999) {
                                        spawnEffect(72, logicalWidth - 13, logicalHeight - 30 + 10, 0, 0);
                                    }
                                    goldCoins+= coinValues[effectKind[i] - 2];
                                    if (effectKind[i] == 2) {
                                        onePointCoins++;
                                    } else if (effectKind[i] == 3) {
                                        tenPointCoins++;
                                    } else {
                                        hundredPointCoins++;
                                    }
                                    // The cap is applied after the add; the spawn test above
                                    // already refused sums past 99999.
                                    if (goldCoins > 99999) {
                                        goldCoins = 99999;
                                    }
                                    active[i] = -1;
                                    break;
                            }
                        }
                        break;

                    case 5:
                        switch (++effectStep[i]) {
                            case 1: 
                                effectOffsetY[i] = -5;
                                effectSprite[i] = effectImages[2];
                                effectDir[i] ^= 1;
                                break;
                            case 2: 
                                effectSprite[i] = effectImages[3];
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 6:
                        switch (++effectStep[i]) {
                            case 1: 
                                effectOffsetY[i] = -5;
                                effectSprite[i] = effectImages[14]; 
                                effectDir[i] ^= 1;
                                break;
                            case 2: 
                                effectSprite[i] = effectImages[15];
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 7:
                        if (++effectStep[i] == 1) {
                            effectSprite[i] = effectImages[16];
                            effectDir[i] ^= 1;
                        }
                        {
                            // The stride is 10 plus half the width read for effectData, recomputed
                            // every tick; a width of 20 moves 20 per tick.
                            int spriteWidth = getImageSize(getAttackFrame(effectData[i]), 1);
                            if (effectDir[i] == 1) {
                                effectX[i] += 10 + (spriteWidth >> 1);
                            } else {
                                effectX[i] -= 10 + (spriteWidth >> 1);
                            }
                        }
                        // A hit sets the step to 46, so the next tick's 47 frees the slot; a miss
                        // lets the effect fly until then.
                        if (effectStep[i] <= 46) {
                            if (checkEffectHit(i, 10, 0)) {
                                effectStep[i] = 46;
                                effectAlpha[i] = 2;
                            }
                        } else {
                            active[i] = -1;
                        }
                        // Kinds 7, 8 and 9 are cancelled on any tick where actionPoints equals exactly
                        // 50.
                        if (actionPoints == 50) active[i] = -1;
                        break;

                    case 8:
                        switch (++effectStep[i]) {
                            case 1:
                                // From this step on, effectData no longer indexes enemyLaneY; it holds the
                                // target Y. If the indexed row is the left lane and the player is
                                // below it, or the right lane and the player above it, the target
                                // becomes the middle lane.
                                if ((enemyLaneY[effectData[i]] == laneTop && playerY > laneTop) || 
                                    (enemyLaneY[effectData[i]] == laneBottom && playerY < laneBottom)) {
                                    effectData[i] = laneMid;
                                } else {
                                    // 18 units below each lane still count as that lane. With
                                    // lanes at 40, 75 and 110, a playerY of 57 picks 40 and 58
                                    // picks 75.
                                    effectData[i] = (playerY < laneTop + 18) ? laneTop : (playerY < laneMid + 18) ? laneMid : laneBottom;
                                }
                                effectSprite[i] = effectImages[42];
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -31;
                                break;
                            case 2:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -38;
                                break;
                            case 3:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -42;
                                break;
                            case 4:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -40;
                                break;
                            case 5:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -35;
                                break;
                            case 6:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -28;
                                break;
                            case 7:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -18;
                                break;
                            case 8:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectOffsetY[i] = -4;
                                break;
                            case 9:
                                effectX[i] += effectDir[i] == 0 ? 7 : -7;
                                effectY[i] = effectData[i];
                                effectOffsetY[i] = 0;
                                break;
                            case 10:
                                effectSprite[i] = effectImages[46];
                                break;
                            case 11:
                                effectSprite[i] = effectImages[47];
                                break;
                            case 12:
                                effectSprite[i] = effectImages[48];
                                break;
                            case 13:
                                effectSprite[i] = effectImages[49];
                                break;
                            case 14: 
                                active[i] = -1;
                                break;
                        }
                        // Target following
                        if (effectStep[i] >= 1 && effectStep[i] <= 8) {
                            // Moves 4 per tick toward the target over steps 1 to 8, at most 32,
                            // and step 9 then sets Y to the target exactly.
                            effectY[i] += effectData[i] > effectY[i] ? 4 : (effectData[i] < effectY[i] ? -4 : 0);
                        }
                        // The wide 14 x 14 test runs before the narrow one. It only fires when
                        // step 10 is reached by counting: a narrow hit sets the step to 10 after
                        // this line, and the next tick is already 11.
                        if (effectStep[i] == 10) checkEffectHit(i, 14, 14);
                        if (effectStep[i] < 10) {
                            if (checkEffectHit(i, 6, 6)) {
                                effectStep[i] = 10;
                                effectSprite[i] = effectImages[46];
                            }
                        }
                        if (actionPoints == 50) active[i] = -1;
                        break;

                    case 9:
                        switch (++effectStep[i]) {
                            case 1:
                            case 2:
                                effectSprite[i] = FrameData.frames[177 - effectStep[i]];
                                effectX[i] += effectDir[i] == 0 ? 5 : -5;
                                effectOffsetY[i] = -16;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6: 
                                effectSprite[i] = effectImages[43 + effectStep[i]];
                                effectX[i] += effectDir[i] == 0 ? 9 : -9;
                                effectOffsetY[i] = -22;
                                // While the enemy at effectData has kind 1, step 4 is rewound to
                                // 3, so the next increment repeats step 4. Each repeat moves the
                                // effect by half that enemy's width. Once x passes baseLine - 30
                                // (direction 1) or menuShiftY + logicalWidth + 30 (direction 0), the
                                // step stays 4 and the count goes on to 5.
                                if (effectStep[i] == 4 && kinds[effectData[i]] == 1) {
                                    effectStep[i] = 3;
                                    effectX[i] += effectDir[i] == 0 ? (getImageSize(getAttackFrame(effectData[i]), 1) >> 1) : -(getImageSize(getAttackFrame(effectData[i]), 1) >> 1);
                                    if ((effectDir[i] == 1 && effectX[i] < baseLine - 30) ||
                                        (effectDir[i] == 0 && effectX[i] > menuShiftY + logicalWidth + 30)) {
                                        effectStep[i] = 4;
                                    }
                                }
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        if (effectStep[i] >= 3 && effectStep[i] <= 6) {
                            // The switch may have left the step at 3 after a rewind. A hit then
                            // sets it to 4, so the next tick goes to 5 and the loop ends.
                            if (checkEffectHit(i, 11, 11) && kinds[effectData[i]] == 1 && effectStep[i] == 3) {
                                effectStep[i] = 4;
                            }
                        }
                        if (actionPoints == 50) active[i] = -1;
                        break;

                    case 10:
                        switch (++effectStep[i]) {
                            case 1: 
                                effectAlpha[i] = 0;
                                effectSprite[i] = effectImages[20];
                                break;
                            case 2: 
                                effectAlpha[i] = 3;
                                break;
                            case 3: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 11:
                        // Kinds 11, 12 and 14 each test once with a 17 x 17 box, at steps 1, 15
                        // and 20, and end 3 or 4 steps later.
                        if (++effectStep[i] == 1) checkEffectHit(i, 17, 17);
                        if (effectStep[i] == 4) active[i] = -1;
                        break;

                    case 12:
                        if (++effectStep[i] == 15) checkEffectHit(i, 17, 17);
                        if (effectStep[i] == 19) active[i] = -1;
                        break;

                    case 13:
                        switch (++effectStep[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7:
                                // logicalWidth / 8 per tick for 7 ticks: a logicalWidth of 176 gives 22,
                                // 154 in all, and a logicalWidth under 8 gives no movement.
                                effectX[i] -= logicalWidth / 8;
                                break;
                            case 8: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 14:
                        if (++effectStep[i] == 20) checkEffectHit(i, 17, 17);
                        if (effectStep[i] == 24) active[i] = -1;
                        break;

                    case 15:
                        // Within this case the count stops at 25. The 100 to 105 branch only runs
                        // once effectStep has been set to 100 or more by another path.
                        if (effectStep[i] < 25) effectStep[i]++;
                        if (effectStep[i] >= 100) {
                            if (++effectStep[i] >= 105) active[i] = -1;
                        }
                        break;

                    case 16:
                        switch (++effectStep[i]) {
                            case 2:
                                checkEffectHit(i, 53, 0);
                                break;
                            case 3:
                            case 4:
                            case 5:
                                // 30 per tick on steps 3 to 5, 90 in all, with a 53-wide test
                                // after each move and once before them at step 2.
                                effectX[i] += effectDir[i] == 0 ? 30 : -30;
                                checkEffectHit(i, 53, 0);
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 17:
                        if (++effectStep[i] == 28) active[i] = -1;
                        break;

                    case 18:
                        switch (++effectStep[i]) {
                            case 1:
                                effectX[i] += effectDir[i] == 0 ? 38 : -38;
                                // The offset is set once, at step 1, from enemyJumpOffset at index
                                // effectData minus 25.
                                effectOffsetY[i] = -25 + enemyJumpOffset[effectData[i]];
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 19:
                        if (++effectStep[i] == 4) active[i] = -1;
                        break;

                    case 20:
                        if (++effectStep[i] == 1) {
                            effectOffsetY[i] = enemyJumpOffset[effectData[i]];
                            // Direction 1 jumps straight to step 12 with the offset raised by 6,
                            // so its hit test runs on this first tick; direction 0 reaches step 12
                            // by counting.
                            if (effectDir[i] == 1) {
                                effectStep[i] = 12;
                                effectOffsetY[i] += 6;
                            }
                        }
                        if (effectStep[i] == 12) checkEffectHit(i, 11, 11);
                        if (effectStep[i] == 16) active[i] = -1;
                        break;

                    case 21: 
                        switch (++effectStep[i]) {
                            case 1:
                                effectSprite[i] = effectImages[19];
                                break;
                            case 3:
                                effectAlpha[i] = 2;
                                effectSprite[i] = effectImages[18];
                                break;
                            case 4: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 22: 
                        switch (++effectStep[i]) {
                            case 1:
                                effectAlpha[i] = 1;
                                effectOffsetY[i] = enemyJumpOffset[effectData[i]];
                                effectSprite[i] = baseFrame[effectData[i]] + 4;
                                break;
                            case 2: 
                                effectAlpha[i] = 2;
                                effectSprite[i] = baseFrame[effectData[i]] + 5;
                                break;
                            case 3: 
                                effectAlpha[i] = 3;
                                effectSprite[i] = baseFrame[effectData[i]] + 4;
                                break;
                            case 4: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    // Kinds 23 to 26 fall through to the next kind after their first tick
                    case 23:
                    if (++effectStep[i] == 4) {
                            active[i] = -1;
                        }
                    if (effectStep[i] == 1) {
                            break;
                        }
                    case 24:
                    case 25: 
                        if (++effectStep[i] == 5) active[i] = -1;
                        if (effectStep[i] == 1) {
                            break;
                            }   
                    case 26: 
                        if (++effectStep[i] == 16) active[i] = -1;
                        if (effectStep[i] == 1) {
                            break;
                            }   
                    case 27:
                        if (++effectStep[i] == 5) active[i] = -1;
                        break;

                    case 28:
                        if (++effectStep[i] == 3) active[i] = -1;
                        break;

                    case 29:
                        if (++effectStep[i] == 2) active[i] = -1;
                        break;

                    case 30:
                        switch (++effectStep[i]) {
                            case 1: 
                            case 3: 
                            case 5: 
                                shakeStep = 2;
                                break;
                            case 7: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 31:
                        if (++effectStep[i] == 18) active[i] = -1;
                        break;

                    case 32: 
                    case 33: 
                    case 34: 
                    case 35: 
                    case 36: 
                    case 37: 
                        if (++effectStep[i] == 4) active[i] = -1;
                        break;

                    case 38:
                        if (++effectStep[i] == 7) active[i] = -1;
                        break;

                    case 39:
                        // keySequenceStep is one field, not per slot, so two live kind-39 slots would
                        // each advance it once per tick. Leaving state 30 frees the slot at once.
                        if (keySequenceStep < 30) {
                            if (++keySequenceStep >= 30) keySequenceStep = 100;
                        }
                        switch (keySequenceStep) {
                            case 101:
                            case 103:
                            case 105: 
                                keySequenceStep++; 
                                break;
                            case 107: 
                                keySequenceStep = 990; 
                                break;
                        }
                        if (keySequenceStep >= 990) {
                            if (++keySequenceStep == 999) active[i] = -1;
                        }
                        if (playerState != 30) active[i] = -1;
                        break;

                    case 40: 
                    case 41: 
                        switch (++effectStep[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                                // Rises 4 x 4 + 3 x 2 + 3 x 1 = 25 over steps 1 to 10, then holds
                                // until step 15.
                                effectOffsetY[i] -= 4;
                                break;
                            case 5: 
                            case 6: 
                            case 7: 
                                effectOffsetY[i] -= 2;
                                break;
                            case 8: 
                            case 9: 
                            case 10: 
                                effectOffsetY[i]--;
                                break;
                            case 15: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 42: 
                        switch (++effectStep[i]) {
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                                // The divisor 7 - step runs 6 down to 1, so step 6 sets x to
                                // exactly 20 - screenOffsetX and y to logicalHeight - 5. Steps 7 to 11 hold,
                                // and step 12 frees the slot.
                                effectX[i] -= (screenOffsetX + effectX[i] - 20) / (7 - effectStep[i]);
                                effectY[i] += (logicalHeight - 5 - effectY[i]) / (7 - effectStep[i]);
                                break;
                            case 12: 
                                active[i] = -1;
                                break;
                        }
                        break;

                    case 45: 
                    case 46: 
                    case 47: 
                    case 48: 
                    case 49: 
                    case 50: 
                        if (++effectStep[i] == 1) {
                            // Kinds 45 to 50 map to frames[3] through frames[8], and the image
                            // sizes are read once, on the first step.
                            effectSprite[i] = frames[3 + effectKind[i] - 45];
                            effectOffsetX[i] = getImageSize(effectSprite[i], 3) - (getImageSize(effectSprite[i], 1) >> 1);
                            effectOffsetY[i] = getImageSize(effectSprite[i], 4) - getImageSize(effectSprite[i], 2);
                        }
                        if (effectStep[i] < 1000) {
                            if (checkEffectHit(i, 4, 4)) {
                                // Unlike kinds 2 to 4, the step jumps straight to 1001, so the
                                // rise below starts on the collecting tick. There is no playerState
                                // test for these kinds.
                                effectStep[i] = 1001;
                                effectLayer[i] = 5;
                                effectAlpha[i] = 0;

                                switch (effectKind[i] - 45) {
                                    case 0: // Heal 15%
                                        // Multiply before dividing: with maxHp 30, 30 * 3 / 20 =
                                        // 4, where 30 / 20 * 3 would give 3.
                                        hp += maxHp * 3 / 20;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 1: // Heal 30%
                                        hp += maxHp * 3 / 10;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 2: // Heal 50%
                                        hp += maxHp / 2;
                                        if (hp > maxHp) hp = maxHp;
                                        break;
                                    case 3: // Energy up
                                        energy += maxEnergy / 4;
                                        if (energy > maxEnergy) energy = maxEnergy;
                                        break;
                                }
                            }
                        }
                        if (effectStep[i] < 1000) {
                            effectAlpha[i] = 0;
                            // Before pickup, effectAlpha is 1 on even steps and 0 on odd ones.
                            if ((effectStep[i] % 2) == 0) {
                                effectAlpha[i] = 1;
                            }
                        } else {
                            // After pickup the offset drops 16 + 6 + 3 = 25 over steps 1001 to
                            // 1010, and step 1013 frees the slot.
                            switch (effectStep[i]) {
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004: 
                                    effectOffsetY[i] -= 4;
                                    break;
                                case 1005:
                                case 1006:
                                case 1007: 
                                    effectOffsetY[i] -= 2;
                                    break;
                                case 1008:
                                case 1009:
                                case 1010: 
                                    effectOffsetY[i]--;
                                    break;
                                case 1013: 
                                    active[i] = -1;
                                    break;
                            }
                        }
                        break;

                    case 53: 
                    case 54: 
                    case 55: 
                    case 56: 
                    case 57: 
                    case 58: 
                        if (++effectStep[i] == 2) active[i] = -1;
                        break;

                    case 60:
                    case 62:
                        if (++effectStep[i] == 150) active[i] = -1;
                        break;

                    case 63: 
                    case 64: 
                    case 65: 
                        if (++effectStep[i] == 5) active[i] = -1;
                        break;

                    case 66:
                        // Counts down from its starting effectStep, setting effectOffsetX to -1 or 1 on
                        // each step from 6 down to 1. A start of 1 or less frees the slot on the
                        // first tick. A start above 7 leaves effectOffsetX unchanged until the count
                        // reaches 6.
                        switch (--effectStep[i]) {
                            case 1: 
                            case 3: 
                            case 5: 
                                effectOffsetX[i] = -1;
                                break;
                            case 2: 
                            case 4: 
                            case 6: 
                                effectOffsetX[i] = 1;
                                break;
                        }
                        if (effectStep[i] <= 0) active[i] = -1;
                        break;

                    case 67:
                        if (++effectStep[i] == 11) active[i] = -1;
                        break;

                    case 68:
                        // Lives while actionStep at index effectData stays below 20; effectStep
                        // is not used.
                        if (actionStep[effectData[i]] >= 20) active[i] = -1;
                        break;

                    case 70:
                    case 71:
                    case 77:
                        // These kinds only count; this method never frees them.
                        effectStep[i]++;
                        break;

                    case 72:
                        if (++effectStep[i] == 31) active[i] = -1;
                        // Rises 30 + 10 + 2 = 42 over steps 1 to 7 and falls the same 42 over
                        // steps 8 to 14, ending where it started. Steps 15 to 30 hold.
                        if (effectStep[i] <= 3) effectY[i] -= 10;
                        else if (effectStep[i] <= 5) effectY[i] -= 5;
                        else if (effectStep[i] <= 7) effectY[i]--;
                        else if (effectStep[i] <= 9) effectY[i]++;
                        else if (effectStep[i] <= 11) effectY[i] += 5;
                        else if (effectStep[i] <= 14) effectY[i] += 10;
                        break;

                    case 73:
                        if (effectStep[i] == 0) {
                            // While the step is 0, the effect moves left 10 per tick until it is
                            // within 30 of effectData or x - 30 is below playerX + screenOffsetX;
                            // either ends the approach. The player test runs after the move.
                            if (effectX[i] - 30 > effectData[i]) effectX[i] -= 10;
                            else effectStep[i] = 1;

                            if (effectX[i] - 30 < playerX + screenOffsetX) effectStep[i] = 1;
                        }
                        if (effectStep[i] >= 1) {
                            // Steps 2 to 7 slide a further 18 + 9 = 27 left, with one hit test at
                            // step 8.
                            switch (++effectStep[i]) {
                                case 2: 
                                case 3: 
                                case 4: 
                                    effectX[i] -= 6;
                                    break;
                                case 5: 
                                case 6: 
                                case 7: 
                                    effectX[i] -= 3;
                                    break;
                                case 8: 
                                    checkEffectHit(i, 14, 14);
                                    break;
                                case 9: 
                                case 10: 
                                case 11: 
                                    break;
                                case 12: 
                                    active[i] = -1;
                                    break;
                            }
                            // Only the frames 8 to 11 show the sprite
                            if (effectStep[i] >= 8 && effectStep[i] <= 11) {
                                effectOffsetY[i] = -30;
                                // Steps 8 to 11 show effectImages[46] to [49].
                                effectSprite[i] = effectImages[38 + effectStep[i]];
                            }
                        }
                        break;

                    case 74:
                        {
                            effectX[i] -= 40;
                            checkEffectHit(i, 14, 120);
                            // Moves 40 left per tick with a 14 x 120 test every tick, until x
                            // drops below -135.
                            if (effectX[i] < -135) active[i] = -1;
                        }
                        break;

                    case 75:
                        switch (++effectStep[i]) {
                            case 1: 
                                // The target is taken when the effect starts and applied at step
                                // 11. workBuffer is shared, so a second kind-75 effect starting
                                // before step 11 replaces the first one's target.
                                workBuffer[2] = playerX + 12;
                                workBuffer[3] = playerY < laneTop + 18 ? laneTop : playerY < laneMid + 18 ? laneMid : laneBottom;

                            // Step 1 has no break and falls into this group, so it also takes the
                            // 15 drop after saving the target.
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8: 
                                // 44 - 29 is 15 per step. Steps 1 to 8 lower the offset by 120 in
                                // all, and step 11 (+15) plus steps 12 to 18 (+105) give all of it
                                // back. The net change over the effect is zero, so keep the two
                                // sides equal if either changes.
                                effectOffsetY[i] -= 44 - 29;
                                break;
                            case 9:
                            case 10:
                                break;
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18: 
                                effectOffsetY[i] += 44 - 29;
                                break;
                            case 19: 
                                checkEffectHit(i, 17, 17);
                                break;
                            case 20: 
                                checkEffectHit(i, 34, 34);
                                break;
                            case 21:
                            case 22:
                                {
                                    // Tests the effect's own row with a 51 box, then 35 above and
                                    // 35 below with 17. The three moves add up to zero, so effectY
                                    // is unchanged afterwards.
                                    checkEffectHit(i, 51, 51);
                                    effectY[i] -= 35;
                                    checkEffectHit(i, 17, 17);
                                    effectY[i] += 70;
                                    checkEffectHit(i, 17, 17);
                                    effectY[i] -= 35;
                                }
                                break;
                            case 11:
                                effectX[i] = workBuffer[2];
                                effectY[i] = workBuffer[3];
                                effectOffsetY[i] += 15;
                                break;
                            case 23: 
                                active[i] = -1;
                                break;
                        }
                        // Runs on every step, cycling effectImages[84] to [87] by step modulo 4.
                        effectSprite[i] = effectImages[84 + (effectStep[i] % 4)];
                        break;

                    case 76:
                        // Feeds handleCommand fixed key codes: -4 on steps 1 and 2, 110 on steps 6
                        // to 13, and -3 on step 16. Step 17 drops back to 16, so -3 is sent once
                        // and the effect then idles without being freed here.
                        switch (++effectStep[i]) {
                            case 1:
                            case 2: 
                                lastKeyCode = -4;
                                handleCommand(lastKeyCode);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13: 
                                lastKeyCode = 110;
                                handleCommand(lastKeyCode);
                                break;
                            case 16: 
                                lastKeyCode = -3;
                                handleCommand(lastKeyCode);
                                break;
                            case 17: 
                                effectStep[i]--;
                                break;
                        }
                        break;

                    case 78:
                        if (++effectStep[i] == 2) {
                            // Kinds 78 to 80 drive the enemy at index workBuffer[5] through
                            // board.updateAttack; none of them frees its own slot in this method.
                            enemyAction[workBuffer[5]] = 6;
                            actionStep[workBuffer[5]] = 2;
                            workBuffer[0] = playerX + 50;
                            workBuffer[1] = playerY - 10;
                        }
                        if (effectStep[i] >= 2 && effectStep[i] <= 20) {
                            board.updateAttack(workBuffer[5]);
                        }
                        break;

                    case 79:
                        switch (++effectStep[i]) {
                            case 9:
                                // Steps 9 to 13 move the player 20 right and 10 up in all while
                                // playerOffsetY ramps to -45. Step 14 lifts playerY a further 35 and
                                // zeroes playerOffsetY.
                                playerFrame = heroFrames[playerVariant == 8357571 ? 27 : 3];
                                playerX += 4;
                                playerY -= 2;
                                playerOffsetY = -10;
                                break;
                            case 10: 
                                playerX += 4;
                                playerY -= 2;
                                playerOffsetY = -20;
                                break;
                            case 11: 
                                playerX += 4;
                                playerY -= 2;
                                playerOffsetY = -30;
                                break;
                            case 12: 
                                playerX += 4;
                                playerY -= 2;
                                playerOffsetY = -40;
                                break;
                            case 13: 
                                playerX += 4;
                                playerY -= 2;
                                playerOffsetY = -45;
                                break;
                            case 14:
                                playerY -= 35;
                                playerOffsetY = 0;
                                break;
                            case 18: 
                                enemyAction[workBuffer[5]] = 6;
                                actionStep[workBuffer[5]] = 2;
                                workBuffer[0] = -60;
                                workBuffer[1] = enemyLaneY[workBuffer[5]];
                                break;
                        }
                        if (effectStep[i] >= 18 && effectStep[i] <= 35) {
                            board.updateAttack(workBuffer[5]);
                        }
                        break;

                    case 80:
                        switch (++effectStep[i]) {
                            case 1: 
                                enemyAction[workBuffer[5]] = 6;
                                actionStep[workBuffer[5]] = 2;
                                enemyX[workBuffer[5]] = -60;
                                enemyLaneY[workBuffer[5]] = laneMid;
                                workBuffer[0] = 65;
                                workBuffer[1] = laneMid - 10;
                                break;
                            case 15:
                                playerFrame = heroFrames[playerVariant == 8357571 ? 27 : 3];
                                // Places the player at (45, laneMid - 8). Steps 16 to 19 then move
                                // it 16 left and 8 down while playerOffsetY eases from -40 to 0.
                                playerX = 45;
                                playerY = laneMid - 8;
                                playerOffsetY = -40;
                                break;
                            case 16: 
                                playerX -= 4;
                                playerY += 2;
                                playerOffsetY = -30;
                                break;
                            case 17: 
                                playerX -= 4;
                                playerY += 2;
                                playerOffsetY = -20;
                                break;
                            case 18: 
                                playerX -= 4;
                                playerY += 2;
                                playerOffsetY = -10;
                                break;
                            case 19:
                                playerFrame = heroFrames[playerVariant == 8357571 ? 24 : 0];
                                playerX -= 4;
                                playerY += 2;
                                playerOffsetY = 0;
                                break;
                        }
                        if (effectStep[i] >= 1 && effectStep[i] <= 17) {
                            board.updateAttack(workBuffer[5]);
                        }
                        break;

                    case 82:
                    case 83:
                        if (++effectStep[i] == 25) {
                            active[i] = -1;
                        }
                        break;

                    case 84:
                        switch (++effectStep[i]) {
                            case 1: 
                                // Picks the opposite heroFrames index from kinds 79 and 80 under
                                // the same variant test. The offset then rises 20 per tick from
                                // -100 to 0 at step 6, where spawnEffect runs once.
                                effectSprite[i] = heroFrames[playerVariant == 8357571 ? 3 : 27];
                                effectOffsetY[i] = -100;
                                break;
                            case 2: 
                                effectOffsetY[i] = -80;
                                break;
                            case 3: 
                                effectOffsetY[i] = -60;
                                break;
                            case 4: 
                                effectOffsetY[i] = -40;
                                break;
                            case 5: 
                                effectOffsetY[i] = -20;
                                break;
                            case 6:
                                effectOffsetY[i] = 0;
                                effectSprite[i] = heroFrames[playerVariant == 8357571 ? 20 : 32];
                                spawnEffect(27, 0, playerY, 0, 0);
                                break;
                            case 8: 
                                effectSprite[i] = heroFrames[playerVariant == 8357571 ? 0 : 24];
                                break;
                            case 12: 
                                active[i] = -1;
                                break;
                        }
                        break;

                }
    }

    void tick() {
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        // The check runs after the decrement, so a timer set to 105 fires on the fifth tick. A
        // timer set to 100 or less counts down to 0 without firing.
        if (fadeTimer == 100) {
            fadeTimer = 0;
            if (energy < 125 && playerVariant != 8357571) {
                spawnEffect(83, 0, 0, 0, 0);
            } else {
                playerNextState = 36;
            }
        }
        if (sceneFrame < 0) {
            // The time bonus drains only while the game is neither paused nor in a dialog.
            if (pauseState == 0 && dialogState == 0 && timeBonus > 0) {
                timeBonus--;
            }
            // Room types 5, 11, 15, 18 and 23 release no enemies. completeRoom also adds no score in
            // these room types.
            switch (MapData.nodeTypes[chapter][roomId]) {
                case 5:
                case 11:
                case 15:
                case 18:
                case 23:
                    break;
                default:
                    if (enemiesLeft > 0) {
                        releaseTries = 0;
                        // bring waiting enemies into play, at most 20 tries per frame
                        while (maxOnField > enemiesOnField && ++releaseTries <= 20 && enemiesLeft > enemiesOnField) {
                            for (int enemy = 0; enemy < 20; enemy++) {
                                // Slots with kinds 22 hold enemies waiting to enter. The kinds
                                // listed just below are never released here.
                                if (kinds[enemy] == 22) {
                                    switch (enemyType[enemy]) {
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
                                            if (playerState != 30) {
                                                // When waveEnemyTotal equals enemiesLeft, the enemy
                                                // always enters 25 past the right screen edge.
                                                // Otherwise randomInRange(0, 2) picks that edge or 40
                                                // before baseLine, and the left entry also sets
                                                // enemyFacing 0.
                                                if (waveEnemyTotal == enemiesLeft) {
                                                    enemyX[enemy] = baseLine + logicalWidth + 25;
                                                } else if (randomInRange(0, 2) == 0) {
                                                    enemyX[enemy] = baseLine + logicalWidth + 25;
                                                } else {
                                                    enemyFacing[enemy] = 0;
                                                    enemyX[enemy] = baseLine - 40;
                                                }
                                                kinds[enemy] = 0;
                                                enemiesOnField++;
                                                // Setting enemy to 20 ends the scan, so each pass of
                                                // the while releases at most one enemy. The while
                                                // condition is then checked again before the next.
                                                enemy = 20;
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
                            completeRoom();
                            break;
                        case 43:
                            playerX = 70;
                            playerY = laneBottom;
                            commandCode = -1;
                            handleCommand(commandCode);
                            break;
                        // Frame 48 falls through into the walk, so frames 44 to 48 each move the
                        // player 5 left: from 70, set at frame 43, down to 45. Input is cleared on
                        // each of those frames, so held keys do nothing during the walk.
                        case 48:
                            if ((tipsShown & 2) == 0) {
                                activeTip = 55;
                            }
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                            playerX -= 5;
                            pageStart = 0;
                            pageTicks = 0;
                            break;
                        case 51:
                            playerState = 32;
                            break;
                        default:
                            break;
                    }
                    if (sceneId == 10000) {
                        switch (sceneFrame) {
                            case 57:
                                fadeStep = -1;
                                break;
                            case 61:
                                nextPlayMode = 2;
                                playModeEntry = 1;
                                // Leaving room 0 outside map mode 50 also sets doorFlag.
                                if (roomId == 0 && actionPoints != 50) {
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
                            playerNextState = 0;
                        }
                        switch (sceneFrame) {
                            case 65:
                                spawnEffect(70, playerX, playerY, 0, 0);
                                break;
                            case 70:
                                spawnEffect(24, playerX, playerY, 0, 0);
                                break;
                            case 72:
                                playerFrame = heroFrames[22];
                                break;
                            case 78:
                                fadeStep = -1;
                                break;
                            case 82:
                                nextPlayMode = 2;
                                playModeEntry = 1;
                                if (roomId == 0 && actionPoints != 50) {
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
                            fadeStep = -1;
                            break;
                        case 61:
                            nextPlayMode = 2;
                            playModeEntry = 1;
                            // From room 0 outside map mode 50, the next mode is 4 instead of 2. In
                            // map mode 50, roomId goes back to lastRoom, the room of the last
                            // completeRoom.
                            if (roomId == 0 && actionPoints != 50) {
                                nextPlayMode = 4;
                            }
                            if (actionPoints == 50) {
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
                            playerFrame = heroFrames[22];
                            break;
                        case 15:
                            fadeStep = -1;
                            break;
                        case 21:
                            nextPlayMode = 2;
                            playModeEntry = 1;
                            if (roomId == 0 && actionPoints != 50) {
                                nextPlayMode = 4;
                            }
                            if (actionPoints == 50) {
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
                            fadeStep = -1;
                            break;
                        case 31:
                            nextPlayMode = 4;
                            clearQueue();
                            queueCount = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                case 170000:
                    switch (++sceneFrame) {
                        case 1:
                            completeRoom();
                            busy = 1;
                            break;
                        case 57:
                            fadeStep = -1;
                            break;
                        case 61:
                            fadeStep = 4;
                            busy = 0;
                            armed = 1;
                            playerVariant = 0;
                            playerFacing = 0;
                            playerX = 60;
                            playerY = laneMid;
                            playerNextState = 0;
                            enemyFrontReach[0] = 10;
                            enemyBackReach[0] = 10;
                            switch (chapter) {
                                case 2:
                                    frameIndex[0] = FrameData.frames[173];
                                    enemyFacing[0] = 1;
                                    enemyX[0] = logicalWidth - 56;
                                    enemyLaneY[0] = laneMid;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 65:
                            spawnEffect(44,
                                    chapter == 3 && roomId == 17 ? 67
                                    : chapter == 0 ? 7 : chapter == 1 ? 23 : chapter == 2 ? 39 : chapter == 3 ? 74 : 88, 0, 0,
                                    chapter == 3 && roomId == 17 ? 68
                                    : chapter == 0 ? 14 : chapter == 1 ? 30 : chapter == 2 ? 48 : chapter == 3 ? 79 : 100);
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
                    if (chapter != 3) {
                        switch (sceneFrame) {
                            case 10007:
                                if (chapter != 4) {
                                    fadeStep = -1;
                                }
                                break;
                            case 10011:
                                if (chapter != 4) {
                                    nextPlayMode = 5;
                                }
                                break;
                            case 10045:
                                fadeStep = -1;
                                break;
                            case 10053:
                                nextPlayMode = 1;
                                playModeEntry = 6;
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
                                completeRoom();
                                playerX = 110;
                                playerNextState = 0;
                                break;
                            }
                            sceneFrame--;
                            break;
                        case 7:
                            spawnEffect(24, 110, laneMid, 0, 0);
                            break;
                        case 9:
                            playerFrame = heroFrames[22];
                            break;
                        case 17:
                            fadeStep = -1;
                            break;
                        case 21:
                            nextPlayMode = 2;
                            playModeEntry = 1;
                            // paired rooms swap with each other
                            switch (roomId) {
                                case 8:
                                    roomId = 9;
                                    completeRoom();
                                    break;
                                case 9:
                                    roomId = 8;
                                    completeRoom();
                                    break;
                                case 16:
                                    roomId = 17;
                                    completeRoom();
                                    break;
                                case 17:
                                    roomId = 16;
                                    completeRoom();
                                    break;
                                case 24:
                                    roomId = 25;
                                    completeRoom();
                                    break;
                                case 25:
                                    roomId = 24;
                                    completeRoom();
                                    break;
                                // Room 29 leads on to room 30 without a completeRoom. Instead lastRoom
                                // is set by hand and room 30 is marked revealed.
                                case 29:
                                    roomId = 30;
                                    lastRoom = 30;
                                    roomRanks[chapter][30] = 1;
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
                            completeRoom();
                            break;
                        case 10:
                            spawnEffect(40, playerX + 8, playerY - 20, playerFacing, 0);
                            break;
                        case 20:
                            // Exits change before markAdjacent, so rooms behind the new exits are
                            // revealed at once. Value 5 is the left (1) and right (4) exit bits
                            // together.
                            history[chapter] = 2;
                            switch (chapter) {
                                case 2:
                                    cellFlags[41] = 5;
                                    break;
                                default:
                                    break;
                            }
                            markAdjacent();
                            break;
                        case 25:
                            playerState = 32;
                            break;
                        case 40:
                            // Frame 40 jumps to 95, so the fade follows on the next frame and the
                            // mode change four frames after that.
                            sceneFrame = 95;
                            break;
                        case 96:
                            fadeStep = -1;
                            break;
                        case 100:
                            nextPlayMode = 2;
                            playModeEntry = 1;
                            break;
                        default:
                            break;
                    }
                    return;
                case 720000:
                    // This script does not pre-increment. Frame 0 becomes 1 with a completeRoom, and
                    // the counter advances by itself only from 50 on, so frames 1 to 49 hold until
                    // sceneFrame is set to 50 or more.
                    switch (sceneFrame) {
                        case 0:
                            sceneFrame = 1;
                            completeRoom();
                            break;
                        case 56:
                        // Both timings fade 4 frames before the mode change.
                        case 10006:
                            fadeStep = -1;
                            break;
                        case 60:
                        case 10010:
                            nextPlayMode = 2;
                            playModeEntry = 1;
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
                            completeRoom();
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
                            // workBuffer[5] is used as an object slot. Frame 55 replaces it with the
                            // slot of the newly spawned sprite.
                            enemyAction[workBuffer[5]] = 6;
                            actionStep[workBuffer[5]] = 2;
                            workBuffer[0] = -95;
                            workBuffer[1] = laneMid - 10;
                            break;
                        case 28:
                            lockView = 0;
                            playerClamped = 0;
                            playerState = 32;
                            break;
                        case 34:
                            scrollClamped = 0;
                            break;
                        // Frame 48 falls through into 49 to 51, so four frames scroll 15 each, 60
                        // in all, never past -logicalWidth.
                        case 48:
                            kinds[workBuffer[5]] = -1;
                            playerState = 0;
                            playerFrame = heroFrames[playerVariant == 8357571 ? 24 : 0];
                        case 49:
                        case 50:
                        case 51:
                            lockView = 1;
                            screenOffsetX -= 15;
                            if (screenOffsetX < -logicalWidth) {
                                screenOffsetX = -logicalWidth;
                            }
                            break;
                        case 52:
                            spawnEffect(44, 113, 0, 0, 113);
                            break;
                        case 55:
                            workBuffer[5] = spawnEnemyAt(40, logicalWidth * 2 + 15, laneMid);
                            // The new sprite is made active and falls through to the state reset
                            // of frame 58.
                            kinds[workBuffer[5]] = 0;
                        case 58:
                            enemyAction[workBuffer[5]] = 1;
                            actionStep[workBuffer[5]] = 0;
                            break;
                        case 59:
                            spawnEffect(44, 114, 0, 0, 115);
                            break;
                        case 62:
                        case 67:
                            enemyAction[workBuffer[5]] = 6;
                            actionStep[workBuffer[5]] = 0;
                            lockView = 0;
                            commandCode = -3;
                            handleCommand(commandCode);
                            break;
                        // Frame 72 turns the player and steps 10 right, then runs the same command
                        // as frames 63 and 71.
                        case 72:
                            playerFacing = 1;
                            playerX += 10;
                        case 63:
                        case 71:
                            lockView = 0;
                            commandCode = -3;
                            handleCommand(commandCode);
                            break;
                        case 64:
                            enemyAction[workBuffer[5]] = 1;
                            actionStep[workBuffer[5]] = 0;
                            break;
                        case 69:
                            enemyAction[workBuffer[5]] = 7;
                            actionStep[workBuffer[5]] = 0;
                            break;
                        case 83:
                            scrollClamped = 1;
                            commandCode = -4;
                            handleCommand(commandCode);
                            enemyAction[workBuffer[5]] = 0;
                            frameIndex[workBuffer[5]] = baseFrame[workBuffer[5]];
                            break;
                        case 84:
                            playerFacing = 0;
                            playerX -= 9;
                            break;
                        case 98:
                            fadeStep = -1;
                            break;
                        case 105:
                            nextPlayMode = 1;
                            playModeEntry = 6;
                            roomId = 32;
                            break;
                        default:
                            break;
                    }
                    // Enemies update only during frames 18 to 32 and 55 to 91 of this script.
                    if (sceneFrame >= 18 && sceneFrame <= 32 || sceneFrame >= 55 && sceneFrame <= 91) {
                        updateEnemies();
                    }
                    if (screenOffsetX > 0) {
                        screenOffsetX = 0;
                    }
                    break;
                case 980000:
                    switch (++sceneFrame) {
                        case 1:
                            progressFlags[5] = 1;
                            completeRoom();
                            if (playerState == 34) {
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
                            if (kinds[0] != 23) {
                                enemyAction[0] = 2;
                                actionStep[0] = 0;
                                updateEnemies();
                            }
                            break;
                        case 4:
                            if (kinds[0] != 23) {
                                actionStep[0] = 0;
                                updateEnemies();
                            }
                            break;
                        case 5:
                            if (kinds[0] != 23) {
                                kinds[0] = -1;
                            }
                            break;
                        case 9:
                            if (playerState == 34) {
                                playerState = 0;
                                playerFrame = heroFrames[playerVariant == 8357571 ? 24 : 0];
                            }
                            if (playerFacing == 1) {
                                playerFacing = 0;
                                playerX -= 9;
                            }
                            break;
                        case 20:
                        case 64:
                            playerState = 32;
                            playerClamped = 0;
                            lockView = 0;
                            break;
                        // The script holds at frame 34 until the player reaches logicalWidth + 45.
                        case 34:
                            if (playerX < logicalWidth + 45) {
                                sceneFrame--;
                            }
                            break;
                        case 35:
                            playerState = 0;
                            playerFrame = heroFrames[playerVariant == 8357571 ? 24 : 0];
                            lockView = 1;
                            break;
                        case 40:
                        case 50:
                            playerFacing = 1;
                            playerX += 9;
                            break;
                        case 44:
                        case 54:
                            playerFacing = 0;
                            playerX -= 9;
                            break;
                        case 78:
                            fadeStep = -1;
                            break;
                        case 88:
                            nextPlayMode = 5;
                            break;
                        default:
                            break;
                    }
                    if (sceneFrame >= 20 && playerX >= slotCount) {
                        scrollClamped = 0;
                    }
                    // From frame 22 the view scrolls 10 per frame, never past -logicalWidth.
                    if (sceneFrame >= 22) {
                        screenOffsetX -= 10;
                        if (screenOffsetX < -logicalWidth) {
                            screenOffsetX = -logicalWidth;
                        }
                    }
                    break;
                case 1210000:
                    if (++sceneFrame == 1) {
                        completeRoom();
                    }
                    if (sceneFrame == 20) {
                        fadeStep = -1;
                    }
                    if (sceneFrame == 26) {
                        nextPlayMode = 2;
                        playModeEntry = 1;
                    }
                    break;
                case 2110000:
                    // Frame 6 is turned back to 5, so the script holds there.
                    if (++sceneFrame == 6) {
                        sceneFrame = 5;
                    }
                    if (sceneFrame == 16) {
                        fadeStep = -1;
                    }
                    if (sceneFrame == 20) {
                        // In chapter 2 the room selects one bit for pieceFlag. In other chapters
                        // pieceFlag keeps its current value. OR-ing it in keeps pieces already
                        // collected.
                        if (chapter == 2) {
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
                        partMask[chapter] |= pieceFlag;
                        nextPlayMode = 1;
                        playModeEntry = 6;
                        break;
                    }
                    return;
                default:
                    switch (++sceneFrame) {
                        // With keyTipPending set, frame 1 refreshes without locking the scene.
                        case 1:
                            completeRoom();
                            if (keyTipPending == 1) {
                                break;
                            }
                            busy = 1;
                            break;
                        case 20:
                            // With keyTipPending set, the script queues event 63, clears the flag and
                            // restarts from 0. The next pass refreshes again and this time sets
                            // busy. Without keyTipPending, frame 20 falls through to frame 25.
                            if (keyTipPending == 1) {
                                activeTip = 63;
                                keyTipPending = 0;
                                sceneFrame = 0;
                                break;
                            }
                        case 25:
                            // These room types lift busy at frames 20 and 25. They are the
                            // same types that release no enemies in normal play.
                            switch (MapData.nodeTypes[chapter][roomId]) {
                                case 5:
                                case 11:
                                case 15:
                                case 18:
                                case 23:
                                    busy = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 57:
                            fadeStep = -1;
                            break;
                        case 61:
                            nextPlayMode = 2;
                            playModeEntry = 1;
                            break;
                        default:
                            break;
                    }
                    return;
            }
        }
    }

    void completeRoom() {
        if (chapter == 2 && roomId == 46) {
            progressFlags[2] |= 1;
        }
        if (progressFlags[0] != 0 && progressFlags[1] != 0 && progressFlags[2] != 0) {}
        // Each part is capped at 4. For example, killCombo 12 gives 2; timeBonus 450 gives 749 /
        // 300 = 2; timesHit 3 gives 5 / 2 = 2.
        resultRanks[0] = min(4, killCombo / 5);
        // This rounds up: timeBonus 1 to 300 gives 1, 301 gives 2, and 901 or more reaches the cap
        // of 4.
        resultRanks[1] = min(4, (timeBonus + 299) / 300);
        // timesHit 0 gives 4, 1 gives 3, 3 gives 2, and 8 or more gives 0. The max stops large
        // damage from going negative.
        resultRanks[2] = min(4, max(0, (8 - timesHit) / 2));
        // The average is rounded down: ranks 4, 2 and 1 give 7 / 3 = 2. All four ranks lie in
        // 0..4, so rankScores needs at least five entries.
        resultRanks[3] = (resultRanks[0] + resultRanks[1] + resultRanks[2]) / 3;
        if (roomId != 0 && sceneId != 610000 && MapData.nodeTypes[chapter][roomId] != 5 && MapData.nodeTypes[chapter][roomId] != 7 && MapData.nodeTypes[chapter][roomId] != 11 && MapData.nodeTypes[chapter][roomId] != 15
                && MapData.nodeTypes[chapter][roomId] != 28 && MapData.nodeTypes[chapter][roomId] != 18 && MapData.nodeTypes[chapter][roomId] != 29 && MapData.nodeTypes[chapter][roomId] != 23) {
            score += rankScores[resultRanks[0]] + rankScores[resultRanks[1]] + rankScores[resultRanks[2]] + rankScores[resultRanks[3]];
        }
        saveMarker = 671289;
        // Scenes 50000 and 55000 restore roomId to this value in map mode 50.
        lastRoom = roomId;
        // completeRoom only ever raises the stored rank, so a worse visit never lowers it.
        if (roomRanks[chapter][roomId] < resultRanks[3] + 2) {
            roomRanks[chapter][roomId] = resultRanks[3] + 2;
        }
        blinkTicks = 0;
        // The current room's rank is stored first, so markAdjacent, which only raises unseen
        // neighbours, cannot touch it.
        markAdjacent();
        if (MapData.nodeTypes[chapter][roomId] != 7 && MapData.nodeTypes[chapter][roomId] != 28 && MapData.nodeTypes[chapter][roomId] != 29) {}
        releaseImages();
        // The host is told only after ranks, score and the map are up to date and images are
        // released.
        host.save();
    }

    // Reveals the rooms next to the current one on the 11-wide map grid, following its exit bits.
    void markAdjacent() {
        // Every cell holding roomId is handled, so a room that fills several cells reveals the
        // neighbours of each one. Only ranks still at 0 are raised to 1, so ranked rooms keep
        // their value.
        for (int cell = 0; cell < 77; cell++) {
            if (roomId == MapData.cellMap[chapter][cell]) {
                // Exit bit 2 opens the cell above (cell - 11), 8 the cell below (cell + 11), 1 the
                // cell to the left and 4 the cell to the right. An opened exit must stay on the
                // grid: on the top or bottom row the index would leave 0..76, and at a row end a
                // left or right step lands on the next row.
                if ((cellFlags[roomId] & 2) == 2 && roomRanks[chapter][MapData.cellMap[chapter][cell - 11]] == 0) {
                    roomRanks[chapter][MapData.cellMap[chapter][cell - 11]] = 1;
                }
                if ((cellFlags[roomId] & 8) == 8 && roomRanks[chapter][MapData.cellMap[chapter][cell + 11]] == 0) {
                    roomRanks[chapter][MapData.cellMap[chapter][cell + 11]] = 1;
                }
                if ((cellFlags[roomId] & 1) == 1 && roomRanks[chapter][MapData.cellMap[chapter][cell - 1]] == 0) {
                    roomRanks[chapter][MapData.cellMap[chapter][cell - 1]] = 1;
                }
                if ((cellFlags[roomId] & 4) == 4 && roomRanks[chapter][MapData.cellMap[chapter][cell + 1]] == 0) {
                    roomRanks[chapter][MapData.cellMap[chapter][cell + 1]] = 1;
                }
            }
        }
    }

    // True when the player's reach, from the player's position, overlaps the object on the same lane.
    boolean heroReaches(int reach, int enemy) {
        // Only an object on exactly the player's lane can be hit. The hit and target fields keep
        // their old values when the lanes differ.
        if (playerY == enemyLaneY[enemy]) {
            // Facing 0 stretches the reach to the right of playerX; any other facing stretches it
            // to the left.
            if (playerFacing == 0) {
                hitRight = playerX + reach;
                hitLeft = playerX;
            } else {
                hitRight = playerX;
                hitLeft = playerX - reach;
            }
            // enemyFacing 1 puts the front width on the right, and any other direction puts it on the
            // left.
            if (enemyFacing[enemy] == 1) {
                targetLeft = enemyX[enemy] - enemyFrontReach[enemy];
                targetRight = enemyX[enemy] + enemyBackReach[enemy];
            } else {
                targetLeft = enemyX[enemy] - enemyBackReach[enemy];
                targetRight = enemyX[enemy] + enemyFrontReach[enemy];
            }
            // The comparisons are strict, so edges that merely touch do not count. For example,
            // playerX 50, playerFacing 0 and reach 20 give 50..70. An object at 75 with enemyFacing 1, back
            // 10 and front 10 spans 65..85, so it is hit.
            if (hitRight > targetLeft && hitLeft < targetRight) {
                return true;
            }
        }
        return false;
    }

    // Same overlap test as heroReaches, from a given position and lane.
    boolean heroReachesFrom(int reach, int enemy, int x, int lane) {
        // This still uses the current facing, not a direction of its own.
        if (lane == enemyLaneY[enemy]) {
            if (playerFacing == 0) {
                hitRight = x + reach;
                hitLeft = x;
            } else {
                hitRight = x;
                hitLeft = x - reach;
            }
            if (enemyFacing[enemy] == 1) {
                targetLeft = enemyX[enemy] - enemyFrontReach[enemy];
                targetRight = enemyX[enemy] + enemyBackReach[enemy];
            } else {
                targetLeft = enemyX[enemy] - enemyBackReach[enemy];
                targetRight = enemyX[enemy] + enemyFrontReach[enemy];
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
        for (int enemy = 0; enemy < 20; enemy++) {
            switch (kinds[enemy]) {
                case -1:
                case 23:
                    break;
                default:
                    // When facing 0, reach runs from the player to 10 past logicalWidth counted
                    // from screenOffsetX + playerX. For example, logicalWidth 176, screenOffsetX -20
                    // and playerX 60 give 146. On a tie the lower slot wins, since only a strictly
                    // closer object replaces it.
                    if (heroReaches(playerFacing == 0 ? logicalWidth - (screenOffsetX + playerX) + 10 : screenOffsetX + playerX + 10, enemy) && nearest > abs(enemyX[enemy] - playerX)) {
                        nearest = abs(enemyX[enemy] - playerX);
                        target = enemy;
                    }
                    break;
            }
        }
        // 99999999 stands for no object in range.
        if (nearest != 99999999) {
            shakeStep = 2;
            if (playerState == 10) {
                applyFinisherHit(target);
            } else if (!applyHeroHit(target)) {
                return;
            }
            // Only action 9 spawns this effect. It appears 15 to the right of the target when
            // enemyFacing is 0, and 15 to the left otherwise.
            if ((playerState == 7 || playerState == 8 || playerState == 9 || playerState == 10 || playerState == 11 || playerState == 12) && playerState == 9) {
                spawnEffect(63, enemyX[target] + (enemyFacing[target] == 0 ? 15 : -15), enemyLaneY[target], 0, 0);
            }
        }
    }

    /**
     * Hits every object in reach, not only the nearest one.
     */
    void attackInRange(int reach) {
        for (int enemy = 0; enemy < 20; enemy++) {
            switch (kinds[enemy]) {
                case -1:
                case 23:
                    break;
                default:
                    if (heroReaches(reach, enemy)) {
                        if (playerState == 10) {
                            applyFinisherHit(enemy);
                        } else if (!applyHeroHit(enemy)) {
                            break;
                        }
                        shakeStep = 2;
                    }
                    break;
            }
        }
    }

    /**
     * Same as attackInRange, measured from x on lane instead of from the player.
     */
    void attackInRangeFrom(int reach, int x, int lane) {
        for (int enemy = 0; enemy < 20; enemy++) {
            switch (kinds[enemy]) {
                case -1:
                case 23:
                    break;
                default:
                    if (heroReachesFrom(reach, enemy, x, lane)) {
                        if (playerState == 10) {
                            applyFinisherHit(enemy);
                        } else if (!applyHeroHit(enemy)) {
                            break;
                        }
                        shakeStep = 2;
                    }
                    break;
            }
        }
    }
    
    
    /**
     * Applies a hero hit to object enemy. Returns false when the hit is cancelled (kind 22, a dodge
     * or an immune frame) and true when it lands. Only a landed hit grants energy and changes the
     * object's animation.
     */
    boolean applyHeroHit(int enemy) {
        if(kinds[enemy] == 22)
            return false;
        // Dodge and immunity checks run only for the attack states listed here. States 14, 15, 16
        // and 36 skip them and always land unless kind 22.
        switch(playerState) {
        case 1:
        case 2:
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
        case 20:
        case 21:
        case 22:
        case 23:
        case 31:
            // Kind 19 always dodges. It slides 8 px opposite to the hero's facing and spawns
            // effect 21 15 px ahead of its own facing.
            if(kinds[enemy] == 19) {
                chainFlags = 1;
                enemyX[enemy] += playerFacing != 0 ? -8 : 8;
                spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                return false;
            }
            switch(enemyType[enemy]) {
            default:
                break;

            case 23:
            case 24:
                // Types 23/24 are immune from step 6 of action 5 onward, with no dodge effect.
                if(enemyAction[enemy] == 5 && actionStep[enemy] >= 6)
                    return false;
                break;

            case 29:
                return false;

            case 33:
                chainFlags &= ~1;
                switch(enemyAction[enemy]) {
                default:
                    break;

                case 8:
                    if(actionStep[enemy] <= 3)
                        chainFlags = 1;
                    break;

                case 9:
                    if(actionStep[enemy] <= 5)
                        chainFlags = 1;
                    break;

                case 10:
                    if(actionStep[enemy] <= 10 || actionStep[enemy] == 20)
                        chainFlags = 1;
                    break;
                }
                // The landed bit of an earlier hit is cleared above, so only this window dodges.
                if(chainFlags == 1) {
                    enemyX[enemy] += playerFacing != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                    return false;
                }
                break;

            case 34:
                chainFlags &= ~1;
                switch(enemyAction[enemy]) {
                default:
                    break;

                case 6:
                case 8:
                case 9:
                case 10:
                    chainFlags = 1;
                    break;
                }
                // Unlike 33 and 35, type 34 spawns the dodge effect without being pushed back.
                if(chainFlags == 1) {
                    spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                    return false;
                }
                break;

            case 35:
                chainFlags &= ~1;
                switch(enemyAction[enemy]) {
                default:
                    break;

                case 6:
                case 10:
                    if(actionStep[enemy] == 2)
                        chainFlags = 1;
                    break;

                case 8:
                    if(actionStep[enemy] <= 10)
                        chainFlags = 1;
                    else if(actionStep[enemy] <= 26)
                        return false;
                    break;

                case 9:
                    if(actionStep[enemy] <= 16)
                        chainFlags = 1;
                    break;
                }
                if(chainFlags == 1) {
                    enemyX[enemy] += playerFacing != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                    return false;
                }
                break;

            case 39:
                // Type 39 is immune during the listed workBuffer[6]/dashCooldown windows and
                // calls calcMoveDistance(enemy, 10) instead of taking the hit.
                if(workBuffer[6] == 6 && dashCooldown > 88 || workBuffer[6] == 7 && dashCooldown >= 45) {
                    calcMoveDistance(enemy, 10);
                    spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                    return false;
                }
                break;

            case 40:
                if(enemyAction[enemy] == 8) {
                    enemyX[enemy] += playerFacing != 0 ? -8 : 8;
                    spawnEffect(21, enemyX[enemy] + (enemyFacing[enemy] == 0 ? 15 : -15), enemyLaneY[enemy], 0, enemy);
                    return false;
                }
                break;
            }
            break;
        }
        // Energy gain is energyGainFactor * base * 2 while bonuses[3] > 0, else energyGainFactor * base. Example:
        // energyGainFactor = 2 and base 7 gives 14, or 28 with the bonus.
        switch(playerState) {
        case 1:
        case 2:
            energy += energyGainFactor * 5 * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 4;
            break;

        case 3:
        case 4:
        case 5:
        case 6:
            energy += energyGainFactor * 7 * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = comboLink != 1 ? 6 : 5;
            break;

        case 7:
            energy += 10 * energyGainFactor * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 9;
            break;

        case 8:
            if(playerVariant != 8357571)
                energy += energyGainFactor * 5 * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 10;
            break;

        case 9:
            energy += 10 * energyGainFactor * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 11;
            break;

        case 10:
            energy += 10 * energyGainFactor * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 12;
            break;

        case 11:
            energy += 10 * energyGainFactor * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 13;
            break;

        case 12:
            energy += 10 * energyGainFactor * (bonuses[3] <= 0 ? 1 : 2);
            // This state also heals 20 hp, capped at maxHp.
            hp += 20;
            if(hp > maxHp)
                hp = maxHp;
            spawnEffect(67, playerX, playerY, 0, 0);
            hitCodes[enemy] = 14;
            break;

        case 14:
            hitCodes[enemy] = 16;
            break;

        case 15:
            // skillHitCounts[enemy] counts hits from this state. Once it reaches skillLevels[1] + 1, further
            // hits on this object are cancelled.
            if(skillHitCounts[enemy] < skillLevels[1] + 1) {
                skillHitCounts[enemy]++;
                hitCodes[enemy] = 17;
            } else {
                return false;
            }
            break;

        case 16:
            hitCodes[enemy] = 18;
            break;

        case 20:
        case 21:
        case 22:
        case 23:
            energy += energyGainFactor * 5 * (bonuses[3] <= 0 ? 1 : 2);
            hitCodes[enemy] = 4;
            break;

        case 31:
            hitCodes[enemy] = 15;
            break;

        case 36:
            hitCodes[enemy] = 16;
            break;

        default:
            break;
        }
        // A landed hit is bit 0x1 of the chain flag; applyPlayerInput sets 0x2 when the attack key is
        // pressed again in time, and stepPlayerAction chains the combo on 3.
        chainFlags |= 1;
        applyDamage(enemy);
        return true;
    }

    /**
     * Kind 22 keeps its animation index but is still refreshed.
     */
    void applyFinisherHit(int enemy) {
        if(kinds[enemy] != 22)
            hitCodes[enemy] = 12;
        applyDamage(enemy);
    }

    /**
     * Tests whether object enemy's forward reach overlaps the hero on the same lane (exact y
     * match). If it does, the hero is put into hit state 26. Returns true when the hit counts.
     */
    boolean checkStrike(int enemy, int reach) {
        switch(playerState) {
        default:
            // Every path in this inner switch returns, so control never falls into the state list
            // below.
            switch(kinds[enemy]) {
            default:
                if(playerY == enemyLaneY[enemy]) {
                    // The hero's body spans playerX-4..playerX+17 when playerFacing is 0, and
                    // playerX-17..playerX+4 otherwise. The test is a strict overlap, so touching
                    // edges do not hit.
                    if(playerFacing == 0) {
                        heroBoxRight = playerX + 17;
                        heroBoxLeft = playerX - 4;
                    } else {
                        heroBoxRight = playerX + 4;
                        heroBoxLeft = playerX - 17;
                    }
                    // The enemy's reach runs reach px from enemyX toward its facing. Facing 1 means
                    // toward smaller x.
                    if(enemyFacing[enemy] == 1) {
                        objectBoxLeft = enemyX[enemy] - reach;
                        objectBoxRight = enemyX[enemy];
                    } else {
                        objectBoxLeft = enemyX[enemy];
                        objectBoxRight = enemyX[enemy] + reach;
                    }
                    if(heroBoxRight > objectBoxLeft && heroBoxLeft < objectBoxRight) {
                        // Type 29 reports a hit without changing any hero state.
                        if(enemyType[enemy] == 29)
                            return true;
                        // In helperItem 12, a helperState of 1 absorbs one hit: it moves to 2 and spawns
                        // effect 21 instead of hurting the hero. Types 23/24 bypass this.
                        if(helperItem == 12 && helperState == 1 && enemyType[enemy] != 23 && enemyType[enemy] != 24) {
                            helperState = 2;
                            spawnEffect(21, playerX + (playerFacing == 0 ? 15 : -15), playerY, 0, 0);
                        } else {
                            shakeStep = 2;
                            // When the hero is turned to face the attacker, playerX moves 9 px (-9
                            // from facing 1 to 0, +9 from 0 to 1). The assignment below then fixes
                            // the facing either way.
                            if(enemyFacing[enemy] == 1) {
                                if(playerFacing == 1) {
                                    playerFacing = 0;
                                    playerX -= 9;
                                }
                            } else if(playerFacing == 0) {
                                playerFacing = 1;
                                playerX += 9;
                            }
                            playerFacing = enemyFacing[enemy] ^ 1;
                            playerState = 26;
                            playerNextState = -1;
                            stepCounter = 0;
                            killCombo = 0;
                            timesHit++;
                            playerFrame = heroFrames[playerVariant != 8357571 ? 4 : 28];
                            applyHitDamage(enemy);
                            spawnEffect(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
                            // snap the hero back onto a lane
                            if(playerY == laneTop || playerY == laneMid || playerY == laneBottom);
                            else if(playerY < laneTop + 18)
                                playerY = laneTop;
                            else
                            if(playerY < laneMid + 18)
                                playerY = laneMid;
                            else
                                playerY = laneBottom;
                            return true;
                        }
                    }
                }
                return false;

            case -1:
                return false;
            }

        case -1:
        case 14:
        case 15:
        case 16:
        case 17:
        case 27:
        case 28:
        case 34:
        case 36:
            return false;
        }
    }

    /**
     * Like checkStrike, but the lanes only need to be within 8 px of each other. The hero ends in
     * state 27 and is pushed 10 px (+10 for facing 0, -10 for facing 1). No applyHitDamage call and
     * no lane snap here.
     */
    boolean checkNearStrike(int enemy, int reach) {
        switch(playerState) {
        default:
            switch(kinds[enemy]) {
            default:
                if(abs(playerY - enemyLaneY[enemy]) <= 8) {
                    if(playerFacing == 0) {
                        heroBoxRight = playerX + 17;
                        heroBoxLeft = playerX - 4;
                    } else {
                        heroBoxRight = playerX + 4;
                        heroBoxLeft = playerX - 17;
                    }
                    if(enemyFacing[enemy] == 1) {
                        objectBoxLeft = enemyX[enemy] - reach;
                        objectBoxRight = enemyX[enemy];
                    } else {
                        objectBoxLeft = enemyX[enemy];
                        objectBoxRight = enemyX[enemy] + reach;
                    }
                    if(heroBoxRight > objectBoxLeft && heroBoxLeft < objectBoxRight)
                        if(helperItem == 12 && helperState == 1 && enemyType[enemy] != 23 && enemyType[enemy] != 24) {
                            helperState = 2;
                            spawnEffect(21, playerX + (playerFacing == 0 ? 15 : -15), playerY, 0, 0);
                        } else {
                            shakeStep = 2;
                            playerFacing = enemyFacing[enemy] ^ 1;
                            playerState = 26;
                            playerNextState = -1;
                            stepCounter = 0;
                            killCombo = 0;
                            timesHit++;
                            playerFrame = heroFrames[playerVariant != 8357571 ? 4 : 28];
                            playerState = 27;
                            playerX += playerFacing == 0 ? 10 : -10;
                            spawnEffect(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0);
                            return true;
                        }
                }
                return false;

            case -1:
                return false;
            }

        case -1:
        case 14:
        case 15:
        case 16:
        case 17:
        case 27:
        case 28:
        case 34:
        case 36:
            return false;
        }
    }

    /**
     * Tests effect effectSlot against the hero on the same lane. reach runs toward the effect's
     * direction and reachBehind behind it.
     */
    boolean checkEffectHit(int effectSlot, int reach, int reachBehind) {
        switch(playerState) {
        default:
            if(playerY == effectY[effectSlot]) {
                if(playerFacing == 0) {
                    heroBoxRight = playerX + 17;
                    heroBoxLeft = playerX - 4;
                } else {
                    heroBoxRight = playerX + 4;
                    heroBoxLeft = playerX - 17;
                }
                if(effectDir[effectSlot] == 1) {
                    objectBoxLeft = effectX[effectSlot] - reach;
                    objectBoxRight = effectX[effectSlot] + reachBehind;
                } else {
                    objectBoxLeft = effectX[effectSlot] - reachBehind;
                    objectBoxRight = effectX[effectSlot] + reach;
                }
                if(heroBoxRight > objectBoxLeft && heroBoxLeft < objectBoxRight) {
                    // Kinds 2 to 4 and 45 to 50 report a touch without hurting the hero. Every
                    // other kind goes through the damage path below.
                    switch(effectKind[effectSlot]) {
                    case 2:
                    case 3:
                    case 4:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                        return true;

                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    default:
                        if(helperItem == 12 && helperState == 1) {
                            helperState = 2;
                            // The new effect goes in a slot after effectSlot, so effectSlot itself is
                            // never reused for it.
                            spawnEffectNext(21, playerX + (playerFacing == 0 ? 15 : -15), playerY, 0, 0, effectSlot);
                            return true;
                        } else {
                            shakeStep = 2;
                            // Kind 14 leaves the hero's facing as is, and kind 7 makes the hero
                            // face the same way as the effect. All other kinds turn the hero
                            // toward it.
                            if(effectKind[effectSlot] != 14)
                                playerFacing = effectDir[effectSlot] ^ 1;
                            if(effectKind[effectSlot] == 7)
                                playerFacing = effectDir[effectSlot];
                            playerState = 26;
                            playerNextState = -1;
                            stepCounter = 0;
                            killCombo = 0;
                            timesHit++;
                            playerFrame = heroFrames[playerVariant != 8357571 ? 4 : 28];
                            applyEffectDamage(effectSlot);
                            spawnEffectNext(1, playerX + (playerFacing == 0 ? 0 : 0), playerY, 0, 0, effectSlot);
                            return true;
                        }
                    }
                }
            }
            return false;

        case -1:
        case 14:
        case 15:
        case 16:
        case 17:
        case 27:
        case 28:
        case 34:
        case 36:
            return false;
        }
    }

    /**
     * Kind 23 objects grab the hero once bodyTicks[enemy] reaches 3. The hero box is 22 px wide ahead
     * of playerX. The object box extends enemyFrontReach[enemy] forward and enemyBackReach[enemy] behind.
     */
    void updateGrabbers() {
        for(int enemy = 0; enemy < 20; enemy++) {
            switch(kinds[enemy]) {
            default:
                break;
            
            case 23:
                if(playerY == enemyLaneY[enemy] && bodyTicks[enemy] >= 3) {
                    if(playerFacing == 0) {
                        heroBoxRight = playerX + 22;
                        heroBoxLeft = playerX;
                    } else {
                        heroBoxRight = playerX;
                        heroBoxLeft = playerX - 22;
                    }
                    if(enemyFacing[enemy] == 1) {
                        objectBoxLeft = enemyX[enemy] - enemyFrontReach[enemy];
                        objectBoxRight = enemyX[enemy] + enemyBackReach[enemy];
                    } else {
                        objectBoxLeft = enemyX[enemy] - enemyBackReach[enemy];
                        objectBoxRight = enemyX[enemy] + enemyFrontReach[enemy];
                    }
                    if(heroBoxRight > objectBoxLeft && heroBoxLeft < objectBoxRight) {
                        shakeStep = 2;
                        spawnEffect(1, playerX + (playerFacing == 0 ? 13 : -13), playerY + 10, 0, enemy);
                        // grabsLeft[enemy] is the remaining grab count. At 0, the object only deals
                        // the hit effect.
                        if(grabsLeft[enemy] > 0) {
                            grabsLeft[enemy]--;
                            dropLoot(playerX + (playerFacing != 0 ? -21 : 21), playerY, enemy);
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

    void clampHp() {
        if(hp < 0)
            hp = 0;
    }

    /**
     * A dead object (health <= 0) is reset to its base frame with animation 23.
     */
    void endReaction(int enemy) {
        if(enemyHealth[enemy] <= 0) {
            hitCodes[enemy] = 23;
            frameIndex[enemy] = baseFrame[enemy];
        } else {
            hitCodes[enemy] = 0;
        }
    }

    /**
     * Takes the first of the 25 pool slots marked free (-1). When every slot is busy, the effect
     * is dropped silently.
     */
    void spawnEffect(int kind, int x, int y, int direction, int data) {
        for(int effectSlot = 0; effectSlot < 25; effectSlot++)
            if(active[effectSlot] == -1) {
                initEffect(kind, x, y, direction, data, effectSlot);
                return;
            }

    }

    void initEffect(int kind, int x, int y, int direction, int data, int effectSlot) {
        active[effectSlot] = 0;
        effectKind[effectSlot] = kind;
        effectAlpha[effectSlot] = 0;
        effectDir[effectSlot] = direction;
        effectStep[effectSlot] = 0;
        effectX[effectSlot] = x;
        effectY[effectSlot] = y;
        effectOffsetX[effectSlot] = 0;
        effectOffsetY[effectSlot] = 0;
        effectData[effectSlot] = data;
        effectLayer[effectSlot] = -1;
        // effectLayer holds the depth layer that drawObjects uses: 0/2/4 on the left, middle and
        // right lanes, 1/3 between them, 5 beyond the right lane, and -1 above the left lane.
        if(laneTop == y)
            effectLayer[effectSlot] = 0;
        else
        if(laneTop < y && y < laneMid)
            effectLayer[effectSlot] = 1;
        else
        if(laneMid == y)
            effectLayer[effectSlot] = 2;
        else
        if(laneMid < y && y < laneBottom)
            effectLayer[effectSlot] = 3;
        else
        if(laneBottom == y)
            effectLayer[effectSlot] = 4;
        else
        if(laneBottom < y)
            effectLayer[effectSlot] = 5;
        switch(kind) {
        default:
            break;

        case 1:
            effectOffsetY[effectSlot] = -40;
            // A negative data value overrides the default start value of -40.
            if(data < 0)
                effectOffsetY[effectSlot] = data;
            break;

        case 2:
        case 3:
        case 4:
            effectOffsetY[effectSlot] = -10;
            // Kinds 2, 3 and 4 pick effectImages 5, 8 and 11. effectData packs randomInRange(0, 14)
            // into the low byte and randomInRange(0, 3) from bit 8 up.
            effectSprite[effectSlot] = effectImages[5 + 3 * (effectKind[effectSlot] - 2)];
            effectData[effectSlot] = randomInRange(0, 14) | randomInRange(0, 3) << 8;
            break;

        case 5:
            // Kinds 5, 12, 16, 20, 22 and 66 index per-object arrays with data, so data must be a
            // valid object index for them.
            if(enemyType[data] == 35)
                effectOffsetY[effectSlot] = -18;
            break;

        case 10:
            // A data value in 0..19 means an object spawned this effect. Otherwise its start value
            // follows the hero's current state and step.
            if(data >= 0 && data < 20) {
                switch(enemyType[data]) { 
                default:
                    break;

                case 10:
                case 16:
                case 17:
                    effectOffsetY[effectSlot] = -21;
                    break;

                case 11:
                case 12:
                    effectOffsetY[effectSlot] = -25;
                    break;

                case 18:
                    effectOffsetY[effectSlot] = -14;
                    break;

                case 34:
                    if(actionStep[data] % 2 == 1) {
                        effectX[effectSlot] += effectDir[effectSlot] == 0 ? -29 : 29;
                        effectOffsetY[effectSlot] = -18;
                    } else {
                        effectX[effectSlot] += effectDir[effectSlot] == 0 ? -13 : 13;
                        effectOffsetY[effectSlot] = -16;
                    }
                    break;

                case 35:
                    effectOffsetY[effectSlot] = -26;
                    break;

                case 40:
                    if(enemyAction[data] != 8) {
                        effectOffsetY[effectSlot] = -26;
                    } else {
                        switch(actionStep[data]) {
                        case 4:
                        case 7:
                            if(effectDir[effectSlot] == enemyFacing[data])
                                effectOffsetY[effectSlot] = -23;
                            else
                                effectOffsetY[effectSlot] = -26;
                            break;

                        case 11:
                            if(effectDir[effectSlot] == enemyFacing[data])
                                effectOffsetY[effectSlot] = -20;
                            else
                                effectOffsetY[effectSlot] = -24;
                            break;

                        case 15:
                        case 18:
                            effectOffsetY[effectSlot] = -23;
                            break;
                        }
                    }
                    break;
                }
            } else if(playerState == 14) {
                switch(stepCounter) {
                case 3:
                case 5:
                    if(effectDir[effectSlot] == playerFacing)
                        effectOffsetY[effectSlot] = -23;
                    else
                        effectOffsetY[effectSlot] = -26;
                    break;

                case 7:
                    if(effectDir[effectSlot] == playerFacing)
                        effectOffsetY[effectSlot] = -20;
                    else
                        effectOffsetY[effectSlot] = -24;
                    break;

                case 9:
                case 11:
                    effectOffsetY[effectSlot] = -23;
                    break;
                }
            } else {
                effectOffsetY[effectSlot] = -26;
                if(playerState == 7 || playerState == 12 || playerState == 10 || playerState == 9 || playerState == 11)
                    effectOffsetY[effectSlot] = -23;
            }
            break;

        case 11:
            // The start value is -28 plus randomInRange(0, 18).
            effectOffsetY[effectSlot] = -28 + randomInRange(0, 18);
            break;

        case 12:
            effectOffsetY[effectSlot] = -18 + randomInRange(0, 18);
            effectStep[effectSlot] = direction;
            effectDir[effectSlot] = 0;
            if(enemyType[data] == 38)
                effectLayer[effectSlot] = 5;
            break;

        case 16:
            effectOffsetY[effectSlot] = enemyType[data] != 38 ? -42 : -22;
            break;

        case 20:
            effectSprite[effectSlot] = baseFrame[data];
            break;

        case 21:
            effectOffsetY[effectSlot] = -20;
            effectLayer[effectSlot]++;
            break;

        case 22:
            effectOffsetY[effectSlot] = enemyJumpOffset[data];
            break;

        case 23:
            effectLayer[effectSlot] = -1;
            break;

        // No break: kind 40 sets its sprite and then takes layer 5 like the kinds below.
        case 40:
            effectSprite[effectSlot] = effectImages[63];
        case 27:
        case 29:
        case 42:
        case 43:
        case 60:
        case 62:
        case 68:
        case 82:
        case 83:
            effectLayer[effectSlot] = 5;
            break;

        case 30:
            effectLayer[effectSlot]++;
            effectLayer[effectSlot] = 5;
            break;

        case 41:
            effectSprite[effectSlot] = buttonImages[40];
            effectLayer[effectSlot] = 5;
            break;

        case 44:
            // Kind 44 also clears the shared text and action input state.
            statusText = "";
            pageStart = 0;
            pageTicks = 0;
            effectLayer[effectSlot] = 5;
            lastKeyCode = -1;
            break;

        case 63:
        case 65:
            effectOffsetY[effectSlot] = -24;
            break;

        case 64:
            // The start value is -24 plus randomInRange(0, 30) minus 15, so randomInRange(0, 30) =
            // 15 gives -24.
            effectOffsetY[effectSlot] = -24 + randomInRange(0, 30) - 15;
            break;

        case 66:
            effectStep[effectSlot] = stunTimers[data];
            break;

        case 71:
        case 72:
        case 77:
            effectLayer[effectSlot] = 5;
            break;

        case 73:
            effectSprite[effectSlot] = FrameData.frames[137];
            effectOffsetY[effectSlot] = -16;
            break;

        case 74:
            effectSprite[effectSlot] = FrameData.frames[220];
            effectOffsetY[effectSlot] = -5;
            break;

        case 75:
            effectSprite[effectSlot] = effectImages[84];
            effectOffsetY[effectSlot] = -15;
            break;

        case 81:
            effectSprite[effectSlot] = FrameData.frames[135];
            effectLayer[effectSlot] = 5;
            break;
        }
    }

    /**
     * Same as spawnEffect, but only searches slots after afterSlot, so the new effect lands in a
     * higher slot than afterSlot.
     */
    void spawnEffectNext(int kind, int x, int y, int direction, int data, int afterSlot) {
        for(int effectSlot = afterSlot + 1; effectSlot < 25; effectSlot++)
            if(active[effectSlot] == -1) {
                initEffect(kind, x, y, direction, data, effectSlot);
                return;
            }

    }

    void render() {
        // The first frame draws the static panels into the buffer once. Later frames only flush
        // it.
        if(!initialized) {
            beginBuffer();
            initialized = true;
            drawStaticHud();
            endBuffer();
        } else {
            flushBuffer();
        }
        alphaDisabled = true;
        drawHud();
        // Playfield clip: the map, objects and animations drawn next cannot spill onto the HUD.
        graphics.setClip(61, 26, 260, 215);
        drawRoomBackdrop();
        drawObjects();
        System.out.println("heroLocX================" + playerX);
        drawLayer(5);
        // drawComboCounter draws 27 px higher. The translate is undone right after so later drawing
        // is unaffected.
        graphics.translate(0, -27);
        drawComboCounter();
        graphics.translate(0, 27);
       
        alphaDisabled = false;
        drawQueue();
        graphics.translate(60, 0);
        drawStageResult();
        graphics.translate(-60, 0);

        // While effect slot 0 holds kind 44, the side panel, slots, timer and volume are not
        // redrawn.
        if(effectKind[0] != 44) {
            drawSidePanel();
            drawSlots();
            drawTimerPanel();
            drawGoldAndBolts();
        }
        resetClip();
        // A nonzero activeTip replaces the normal overlay with the end panel, and picks its text
        // from GameText.dialogues.
        if(activeTip != 0) {
            drawDialoguePanel(canvasHeight - 64, 64, 1);
            drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
            drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[activeTip], pageStart, getWhiteColor());
            drawSoftKeys(1, 0, 0);
        } else {
            if(softKeyVisible) {
                graphics.translate(61, 0);
                fillRectAt(0, canvasHeight - 15 - 8, 36, 15, 60, 103, 215);
                drawSoftKeys(2, 0, 0);
                graphics.translate(-61, 0);
            }
            // softKeyVisible is set back to true every frame, so clearing it hides the info box for one
            // frame only.
            softKeyVisible = true;
        }
    }

    void drawStaticHud() {
        clearScreen();
        drawStatusBars();
        drawSidePanel();
        drawTimerPanel();
    }    
    
    void drawHud() {
        drawHealthAndEnergy();
        drawSlots();
        drawGoldAndBolts();
    }    
    
    void drawRoomBackdrop() {
        // shakeStep steps one index per frame through shakeOffsets until it stays at 3. Setting it
        // to 2 gives two more frames: index 2, then 3.
        shakeOffsetY = shakeOffsets[shakeStep < 3 ? shakeStep++ : 3];
        graphics.translate(60, 0);
        board.drawRoom(Levels.maps[chapter][roomId]);
        graphics.translate(-60, 0);
    }
    
    /**
     * Draws objects and the hero back to front in five depth bands: the left lane, between left
     * and mid, the mid lane, between mid and right, and the right lane. Within a band, objects go
     * in index order with the hero last. Anything above laneTop or beyond laneBottom is not drawn
     * here.
     */
    void drawObjects() {
        drawSlots(-1);
        attackRange = 0;
        while(attackRange < 5) {
            drawSlots(attackRange);
            // index 20 stands for the hero
            for(int objectIndex = 0; objectIndex <= 20; objectIndex++) {
                int y;
                if(objectIndex < 20) {
                    if(kinds[objectIndex] == -1)
                        continue;
                    y = enemyLaneY[objectIndex];
                } else {
                    y = playerY;
                }
                // These band tests must stay in step with the layer mapping in initEffect.
                switch(attackRange) {
                case 0:
                    if(laneTop == y)
                        drawObject(objectIndex);
                    break;

                case 1:
                    if(laneTop < y && y < laneMid)
                        drawObject(objectIndex);
                    break;

                case 2:
                    if(laneMid == y)
                        drawObject(objectIndex);
                    break;

                case 3:
                    if(laneMid < y && y < laneBottom)
                        drawObject(objectIndex);
                    break;

                case 4:
                    if(laneBottom == y)
                        drawObject(objectIndex);
                    break;

                default:
                    break;
                }
            }
            drawLayer(attackRange);
            attackRange++;
        }
    }




     /**
      * Draws one object. The value 20 selects the player, the cursor and their overlays and
      * returns early. Any other objectIndex is an index into the per-enemy arrays, so index 20 of
      * those arrays is never read here.
      */
     void drawObject(int objectIndex) {
        if (objectIndex == 20) {
            // The arrow is drawn only while playerY sits in the band that attackRange names. 0 is
            // on laneTop, 1 is strictly between laneTop and laneMid, 2 is on laneMid, 3 is
            // strictly between laneMid and laneBottom, and 4 is on laneBottom. Any other value draws
            // no arrow. In every band the heroFrames[21] sprite under the arrow is skipped while
            // playerFrame equals heroFrames[22].
            switch (this.attackRange) {
                case 0:
                    if (this.laneTop == this.playerY) {
                        if (this.playerFrame != this.heroFrames[22]) {
                            drawRotatedSprite(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY, this.heroFrames[21], 1, 0, this.playerFacing, 0);
                        }
                        drawSpriteFlipped(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.playerFrame, this.playerFacing);
                    }
                    break;
                case 1:
                    if (this.laneTop < this.playerY && this.playerY < this.laneMid) {
                        if (this.playerFrame != this.heroFrames[22]) {
                            drawRotatedSprite(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY, this.heroFrames[21], 1, 0, this.playerFacing, 0);
                        }
                        drawSpriteFlipped(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.playerFrame, this.playerFacing);
                    }
                    break;
                case 2:
                    if (this.laneMid == this.playerY) {
                        if (this.playerFrame != this.heroFrames[22]) {
                            drawRotatedSprite(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY, this.heroFrames[21], 1, 0, this.playerFacing, 0);
                        }
                        drawSpriteFlipped(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.playerFrame, this.playerFacing);
                    }
                    break;
                case 3:
                    if (this.laneMid < this.playerY && this.playerY < this.laneBottom) {
                        if (this.playerFrame != this.heroFrames[22]) {
                            drawRotatedSprite(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY, this.heroFrames[21], 1, 0, this.playerFacing, 0);
                        }
                        drawSpriteFlipped(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.playerFrame, this.playerFacing);
                    }
                    break;
                case 4:
                    if (this.laneBottom == this.playerY) {
                        if (this.playerFrame != this.heroFrames[22]) {
                            drawRotatedSprite(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY, this.heroFrames[21], 1, 0, this.playerFacing, 0);
                        }
                        drawSpriteFlipped(this.screenOffsetX + this.playerX + this.playerOffsetX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.playerFrame, this.playerFacing);
                    }
                    break;
            }
            if (this.helperState != 0 && this.playerState != 34 && this.sceneId != 2110000) {
                drawRotatedSprite(this.screenOffsetX + this.helperX + this.helperBobX, this.shakeOffsetY + this.helperY + this.helperBobY, this.helperImage, 0, 0, this.helperFacing, this.helperRotation);
            }

            if (this.animating != 0) {
                // Ease the drawn position toward its target, at least 1 and at most 10 per frame.
                int targetX = this.playerX + 20 * (this.playerFacing == 0 ? 1 : -1);
                if (this.drawX != targetX) {
                    if (this.drawX > targetX) {
                        // Subtraction binds tighter than the shift, so the step is half the
                        // remaining distance. At distance 30 the step is min(10, 15) = 10. At
                        // distance 1 the shift gives 0 and max lifts it to 1, so the position
                        // always arrives. The clamp below stops any overshoot.
                        this.drawX -= max(1, min(10, this.drawX - targetX >> 1));
                        if (this.drawX < targetX) {
                            this.drawX = targetX;
                        }
                    } else if (this.drawX < targetX) {
                        this.drawX += max(1, min(10, targetX - this.drawX >> 1));
                        if (this.drawX > targetX) {
                            this.drawX = targetX;
                        }
                    }
                }
                int targetY = this.playerY;
                if (this.drawY != targetY) {
                    if (this.drawY > targetY) {
                        this.drawY -= max(1, min(10, this.drawY - targetY >> 1));
                        if (this.drawY < targetY) {
                            this.drawY = targetY;
                        }
                    } else if (this.drawY < targetY) {
                        this.drawY += max(1, min(10, targetY - this.drawY >> 1));
                        if (this.drawY > targetY) {
                            this.drawY = targetY;
                        }
                    }
                }
                // The offsets are read at animIndex before it advances, and animIndex runs 0..7,
                // so frameOffsetX and frameOffsetY need at least 8 entries.
                this.frameDx = this.frameOffsetX[this.animIndex];
                this.frameDy = this.frameOffsetY[this.animIndex];
                // All four cases pick effectImages[68 + 4 * (companionItem - 13) + animIndex % 4]. For
                // example, companionItem 14 with animIndex 5 gives 68 + 4 + 1 = 73.
                switch (this.animIndex % 4) {
                    case 0:
                        this.currentFrame = this.effectImages[68 + 4 * (this.companionItem - 13)];
                        break;
                    case 1:
                        this.currentFrame = this.effectImages[69 + 4 * (this.companionItem - 13)];
                        break;
                    case 2:
                        this.currentFrame = this.effectImages[70 + 4 * (this.companionItem - 13)];
                        break;
                    case 3:
                        this.currentFrame = this.effectImages[71 + 4 * (this.companionItem - 13)];
                        break;
                }
                // The index advances even when the sprite below is not drawn, so the cycle keeps
                // time while it is hidden.
                this.animIndex = (this.animIndex + 1) % 8;
                if (this.sceneId != 2110000) {
                    drawSprite(this.screenOffsetX + this.drawX + this.frameDx, this.shakeOffsetY + this.drawY + this.frameDy, this.currentFrame);
                }
            }
            // The player bar uses the enemy health-bar layout. The fill is (120 - fadeTimer) * 44
            // / 20 wide: 44 at fadeTimer 100, shrinking to 8 at 116. Coordinates are scaled by 14
            // / 10 in integer math, so x = 50 becomes 70.
            if (this.fadeTimer >= 100 && this.fadeTimer <= 116) {
                setClipClamped((this.screenOffsetX + this.playerX + (this.playerFacing == 1 ? -21 : -9)) * 14 / 10, (this.shakeOffsetY + this.playerY + 5) * 14 / 10, 46, 5);
                drawTiledSprite(24, (this.screenOffsetX + this.playerX + (this.playerFacing == 1 ? -21 : -9)) * 14 / 10, (this.shakeOffsetY + this.playerY + 5) * 14 / 10, 46, 5, 0, 0, 0, 0);
                setClipClamped((this.screenOffsetX + this.playerX + (this.playerFacing == 1 ? -21 : -9)) * 14 / 10 + 1, (this.shakeOffsetY + this.playerY + 5) * 14 / 10 + 1, (120 - this.fadeTimer) * 44 / 20, 3);
                drawTiledSprite(861, (this.screenOffsetX + this.playerX + (this.playerFacing == 1 ? -21 : -9)) * 14 / 10 + 1, (this.shakeOffsetY + this.playerY + 5) * 14 / 10 + 1, (120 - this.fadeTimer) * 44 / 20, 3, 0, 0, 0, 0);
                resetClip();
                return;
            }
            return;
        }

        switch (this.enemyType[objectIndex]) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 8:
            case 12:
            case 15:
            case 17:
            case 20:
            case 31:
            case 32:
                // For these types and the default, the heroFrames[21] sprite is placed 12 pixels
                // off the enemy's x, on the side its facing selects, and the body is drawn after
                // it. Both take the flipped facing.
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -12 : 12), this.shakeOffsetY + this.enemyLaneY[objectIndex], this.heroFrames[21], 1, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + this.enemyDrawOffsetX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], this.frameIndex[objectIndex], this.enemyAlpha[objectIndex], 0, this.enemyFacing[objectIndex] ^ 1, 0);
                break;
            default:
                // The default falls into case 18, so type 18 draws only the body and has no
                // heroFrames[21] sprite.
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -12 : 12), this.shakeOffsetY + this.enemyLaneY[objectIndex], this.heroFrames[21], 1, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                // falls through
            case 18:
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + this.enemyDrawOffsetX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], this.frameIndex[objectIndex], this.enemyAlpha[objectIndex], 0, this.enemyFacing[objectIndex] ^ 1, 0);
                break;
            case 29:
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -8 : 8), this.shakeOffsetY + this.enemyLaneY[objectIndex], this.heroFrames[21], 1, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + this.enemyDrawOffsetX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], this.frameIndex[objectIndex], this.enemyAlpha[objectIndex], 0, this.enemyFacing[objectIndex] ^ 1, 0);
                break;
            case 36:
            case 37:
                // actionChance is reused as the loop counter, so its earlier value is lost and it
                // ends equal to the part count.
                this.actionChance = 0;
                while (this.actionChance < this.animations[objectIndex][0]) {
                    // The parts come from animations[objectIndex]; see its field comment. Each part
                    // is shifted by -134 and -141 before the 14 / 10 scale. When its flag is 1, x
                    // moves right by getImageSize(image, 1) - 1.
                    drawTransformedSprite((this.screenOffsetX + this.enemyX[objectIndex] + this.animations[objectIndex][this.actionChance * 5 + 2] - 134) * 14 / 10 + (this.animations[objectIndex][this.actionChance * 5 + 4] == 1 ? getImageSize(FrameData.frames[177] + this.animations[objectIndex][this.actionChance * 5 + 1], 1) - 1 : 0), (this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.animations[objectIndex][this.actionChance * 5 + 3] - 141) * 14 / 10, FrameData.frames[177] + this.animations[objectIndex][this.actionChance * 5 + 1], this.animations[objectIndex][this.actionChance * 5 + 5], 0, this.animations[objectIndex][this.actionChance * 5 + 4], 0);
                    this.actionChance++;
                }
                break;
            case 40:
                // Type 40 passes enemyFacing unflipped, and its heroFrames[21] sprite offset has
                // the opposite sign to the other types.
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? 2 : -2), this.shakeOffsetY + this.enemyLaneY[objectIndex], this.heroFrames[21], 1, 0, this.enemyFacing[objectIndex], 0);
                drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex] + this.enemyDrawOffsetX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], this.frameIndex[objectIndex], this.enemyAlpha[objectIndex], 0, this.enemyFacing[objectIndex], 0);
                break;
        }
        // Types 23 and 24 add an overlay only inside a step window: actionStep 101..115 for type
        // 23, enemyActionParam 101..117 for type 24. On the listed steps it sits 1 pixel lower, so it bobs.
        // The player sprite is redrawn on top while playerFrame equals heroFrames[22].
        switch (this.enemyType[objectIndex]) {
            case 23:
                if (this.actionStep[objectIndex] >= 101 && this.actionStep[objectIndex] < 116) {
                    if (this.playerFrame == this.heroFrames[22]) {
                        drawSpriteFlipped(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.heroFrames[this.playerVariant == 8357571 ? 28 : 4], this.playerFacing);
                    }
                    switch (this.actionStep[objectIndex]) {
                        case 101:
                        case 104:
                        case 107:
                        case 110:
                        case 113:
                            drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex] + 1, FrameData.frames[102], 0, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                            break;
                        default:
                            drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], FrameData.frames[102], 0, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                            break;
                    }
                    break;
                }
                break;
            case 24:
                if (this.enemyActionParam[objectIndex] >= 101 && this.enemyActionParam[objectIndex] < 118) {
                    if (this.playerFrame == this.heroFrames[22]) {
                        drawSpriteFlipped(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY + this.playerOffsetY, this.heroFrames[this.playerVariant == 8357571 ? 28 : 4], this.playerFacing);
                    }
                    switch (this.enemyActionParam[objectIndex]) {
                        case 101:
                        case 106:
                        case 109:
                        case 112:
                        case 115:
                            drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex] + 1, FrameData.frames[112], 0, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                            break;
                        default:
                            drawRotatedSprite(this.screenOffsetX + this.enemyX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex] + this.enemyJumpOffset[objectIndex], FrameData.frames[112], 0, 0, this.enemyFacing[objectIndex] ^ 1, 0);
                            break;
                    }
                    break;
                }
                break;
        }
        if (this.stunTimers[objectIndex] > 0) {
            drawSpriteFlipped(this.screenOffsetX + this.enemyX[objectIndex] + this.enemyDrawOffsetX[objectIndex], this.shakeOffsetY + this.enemyLaneY[objectIndex], this.effectImages[88], this.enemyFacing[objectIndex]);
        }

        // Markers and health bars are skipped while the enemy's frame equals heroFrames[22].
        if (this.frameIndex[objectIndex] != this.heroFrames[22]) {
            if (this.kinds[objectIndex] == 23) {
                if (this.markerTimers[objectIndex] <= 0) {
                    switch (this.enemyType[objectIndex]) {
                        case 18:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 39:
                            break;
                        default:
                            // The marker sits 35 pixels above the enemy and moves 1 pixel on
                            // alternate frames. Its x offset is half of BalanceTable entry 5 minus
                            // entry 6 (ten entries per type), mirrored by facing. Values 30 and 10
                            // put it 10 pixels ahead.
                            drawSprite(this.screenOffsetX + this.enemyX[objectIndex] + (BalanceTable.enemyStats[this.enemyType[objectIndex] * 10 + 5] - BalanceTable.enemyStats[this.enemyType[objectIndex] * 10 + 6]) / 2 * (this.enemyFacing[objectIndex] == 0 ? 1 : -1), this.shakeOffsetY + this.enemyLaneY[objectIndex] - 35 - this.frameCounter % 2, this.effectImages[4]);
                            break;
                    }
                } else {
                    // While markerTimers is positive the marker alternates between enemyMarkerImages[0]
                    // and enemyMarkerImages[1], and types are not filtered.
                    drawSprite(this.screenOffsetX + this.enemyX[objectIndex] + (BalanceTable.enemyStats[this.enemyType[objectIndex] * 10 + 5] - BalanceTable.enemyStats[this.enemyType[objectIndex] * 10 + 6]) / 2 * (this.enemyFacing[objectIndex] == 0 ? 1 : -1), this.shakeOffsetY + this.enemyLaneY[objectIndex] - 35 - this.frameCounter % 2, this.enemyMarkerImages[this.frameCounter % 2]);
                }
            }
            // Kind 23 and type 29 never get a health bar.
            if (this.kinds[objectIndex] != 23 && this.enemyType[objectIndex] != 29) {
                // Health bar: frame, then the filled part scaled to 44 pixels.
                setClipClamped((this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -21 : -9)) * 14 / 10, (this.shakeOffsetY + this.enemyLaneY[objectIndex] + 5) * 14 / 10, 46, 5);
                // The fifth-from-last argument is 0 while ticksSinceHit is in 1..25 and 3 otherwise,
                // for both frame and fill.
                drawTiledSprite(24, (this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -21 : -9)) * 14 / 10, (this.shakeOffsetY + this.enemyLaneY[objectIndex] + 5) * 14 / 10, 46, 5, this.ticksSinceHit[objectIndex] != 0 && this.ticksSinceHit[objectIndex] <= 25 ? 0 : 3, 0, 0, 0);
                // The fill is inset 1 pixel inside the 46 by 5 frame. Its width is health * 44 /
                // enemyMaxHealth, so 30 of 60 gives 22. A health of 0 or less skips the fill. Otherwise
                // enemyMaxHealth[objectIndex] must be nonzero or the division throws.
                if (this.enemyHealth[objectIndex] > 0) {
                    setClipClamped((this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -21 : -9)) * 14 / 10 + 1, (this.shakeOffsetY + this.enemyLaneY[objectIndex] + 5) * 14 / 10 + 1, this.enemyHealth[objectIndex] * 44 / this.enemyMaxHealth[objectIndex], 3);
                    drawTiledSprite(861, (this.screenOffsetX + this.enemyX[objectIndex] + (this.enemyFacing[objectIndex] == 1 ? -21 : -9)) * 14 / 10 + 1, (this.shakeOffsetY + this.enemyLaneY[objectIndex] + 5) * 14 / 10 + 1, this.enemyHealth[objectIndex] * 44 / this.enemyMaxHealth[objectIndex], 3, this.ticksSinceHit[objectIndex] != 0 && this.ticksSinceHit[objectIndex] <= 25 ? 0 : 3, 0, 0, 0);
                }
                resetClip();
            }
        }
    }

     /**
      * Draws the 25 effect slots that are active (not -1) and whose effectLayer entry equals layer,
      * so layer selects one layer per call.
      */
     void drawSlots(int layer) {
        for (int i = 0; i < 25; i++) {
            if (this.active[i] != -1 && layer == this.effectLayer[i]) {
                // Kinds 24 to 26 leave through continue rather than break. It acts the same here,
                // but code added after this switch would not run for them.
                switch (this.effectKind[i]) {
                    case 23:
                        // A effectImages[21] band across logicalWidth, 149 pixels tall, from originY -
                        // 74.
                        drawTiledAlpha(this.effectImages[21], 0, this.originY - 74, this.logicalWidth, 149, 0, 0, 0, 0);
                        // Parameter 1 draws one 160-pixel line centred on originX, 27 pixels above
                        // playerY.
                        if (this.effectStep[i] == 1) {
                            setScaledClip(this.originX - 80, this.playerY - 27, 160, 1);
                            drawTiledAlpha(861, this.originX - 80, this.playerY - 27, 160, 1, 0, 0, 0, 0);
                            resetClip();
                        }
                        if (this.effectStep[i] == 2) {
                            // Parameter 2 draws the same row in segments with gaps. The outer
                            // pieces run from x 0 to originX - 59 and from originX + 77 for
                            // logicalWidth.
                            drawTiledAlpha(861, 0, this.playerY - 27, this.originX - 59, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 56, this.playerY - 27, 4, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 50, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX - 39, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 56, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 63, this.playerY - 27, 1, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 70, this.playerY - 27, 4, 1, 0, 0, 0, 0);
                            drawTiledAlpha(861, this.originX + 77, this.playerY - 27, this.logicalWidth, 1, 0, 0, 0, 0);
                        }
                        break;
                    case 24:
                        switch (this.effectStep[i]) {
                            case 2:
                                // Kinds 24 and 26 follow the player. Kind 25 uses its own effect
                                // position and direction. Parameter 2 passes 1 as the fourth
                                // argument. Parameter 4 passes 3 and draws 9 pixels higher.
                                drawRotatedSprite(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY, this.effectImages[23], 1, 0, this.playerFacing, 0);
                                continue;
                            case 4:
                                drawRotatedSprite(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY - 9, this.effectImages[23], 3, 0, this.playerFacing, 0);
                                continue;
                            default:
                                continue;
                        }
                    case 25:
                        switch (this.effectStep[i]) {
                            case 2:
                                drawRotatedSprite(this.screenOffsetX + this.effectX[i], this.shakeOffsetY + this.effectY[i], this.effectImages[23], 1, 0, this.effectDir[i], 0);
                                continue;
                            case 4:
                                drawRotatedSprite(this.screenOffsetX + this.effectX[i], this.shakeOffsetY + this.effectY[i] - 9, this.effectImages[23], 3, 0, this.effectDir[i], 0);
                                continue;
                            default:
                                continue;
                        }
                    case 26:
                        switch (this.effectStep[i]) {
                            case 2:
                            // Kind 26 repeats the kind 24 pattern every 5 steps: 2, 7, 12 and 4,
                            // 9, 14.
                            case 7:
                            case 12:
                                drawRotatedSprite(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY, this.effectImages[23], 1, 0, this.playerFacing, 0);
                                continue;
                            case 4:
                            case 9:
                            case 14:
                                drawRotatedSprite(this.screenOffsetX + this.playerX, this.shakeOffsetY + this.playerY - 9, this.effectImages[23], 3, 0, this.playerFacing, 0);
                                continue;
                            default:
                                continue;
                        }
                    case 53:
                        // Kinds 53 to 58 take the effect's position but the player's playerFacing.
                        // Kinds 53 to 55 go behind (negative x offsets when playerFacing is 0) and
                        // kinds 56 to 58 go ahead.
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? -15 : 15), this.shakeOffsetY + this.effectY[i] - 7, this.effectImages[66], 0, 0, this.playerFacing, 0);
                        break;
                    case 54:
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? -15 : 15), this.shakeOffsetY + this.effectY[i] - 7, this.effectImages[66], 0, 0, this.playerFacing, 0);
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? -26 : 26), this.shakeOffsetY + this.effectY[i] - 13, this.effectImages[67], 2, 0, this.playerFacing, 0);
                        break;
                    case 55:
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? -38 : 38), this.shakeOffsetY + this.effectY[i] - 13, this.effectImages[67], 2, 0, this.playerFacing, 0);
                        break;
                    case 56:
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? 27 : -27), this.shakeOffsetY + this.effectY[i] - 7, this.effectImages[66], 0, 0, this.playerFacing, 0);
                        break;
                    case 57:
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? 28 : -28), this.shakeOffsetY + this.effectY[i] - 7, this.effectImages[66], 0, 0, this.playerFacing, 0);
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? 37 : -37), this.shakeOffsetY + this.effectY[i] - 12, this.effectImages[67], 2, 0, this.playerFacing, 0);
                        break;
                    case 58:
                        drawRotatedSprite(this.screenOffsetX + this.effectX[i] + (this.playerFacing == 0 ? 29 : -29), this.shakeOffsetY + this.effectY[i] - 15, this.effectImages[67], 2, 0, this.playerFacing, 0);
                        break;
                }
            }
        }
    }

    /** Draws every active effect slot that belongs to the given layer. */
    void drawLayer(int layerIndex) {
        // The loop scans a fixed 25 slots, so every per-slot array read here needs at least 25
        // entries. A slot is free when active[i] is -1, and effectLayer[i] holds the layer it draws
        // on. Kinds with no case below (23, 51-59, 61, 71, 76, 78, 79) draw nothing.
        for (int i = 0; i < 25; i++) {
            if (active[i] == -1 || layerIndex != effectLayer[i]) continue;
            switch (effectKind[i]) {
                case 1:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 2:
                    // An effectStep of 1000 or more drops screenOffsetX from x, so the sprite stays
                    // put horizontally on screen while y still follows shakeOffsetY. Kinds 2, 3 and 4
                    // share this rule.
                    drawRotatedSprite((effectStep[i] < 1000 ? screenOffsetX : 0) + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 3:
                    drawRotatedSprite((effectStep[i] < 1000 ? screenOffsetX : 0) + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 4:
                    drawRotatedSprite((effectStep[i] < 1000 ? screenOffsetX : 0) + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 5:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 6:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 7:
                case 8:
                case 9:
                case 73:
                case 81:
                    // heroFrames[21] is drawn first so the sprite lands on top of it. It sits 6 px
                    // toward effectDir (1 means +6) and ignores effectOffsetY[i], so only the sprite
                    // moves with that offset. effectAlpha drives only this first draw; the sprite
                    // itself always uses mode 0.
                    drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? 6 : -6), shakeOffsetY + effectY[i], heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, effectDir[i], 0);
                    break;
                case 10:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 11:
                    // Only effectStep 1 to 3 draw anything; any other value leaves the slot
                    // invisible this pass.
                    switch (effectStep[i]) {
                        case 1:
                            drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[0]);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[0], 127, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[1], 127, 0, 0, 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[1], 127, 0, 0, 0);
                            break;
                    }
                    break;
                case 12:
                    if (effectStep[i] >= 16) {
                        // From 16 up, the image is effectImages[45 + (effectStep - 15)], so 16
                        // gives effectImages[46]. Below 16, only heroFrames[21] is drawn, and without
                        // the effectOffsetY offset.
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[45 + (effectStep[i] - 15)], 0, 0, 0, 0);
                    } else {
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i], heroFrames[21], 1, 0, 0, 0);
                    }
                    break;
                case 13:
                    // animPhase selects among consecutive sprites starting at index 175.
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i], FrameData.frames[175 + animPhase], 0, 0, 0, 0);
                    break;
                case 14:
                case 15:
                    // While effectStep is below 9, the stack follows enemy effectData[i] and
                    // rises 15 px per step. At effectStep 2 the top piece sits 70 px above enemyLaneY.
                    // More pieces appear as effectStep grows: two at 1, all five from 4.
                    if (effectStep[i] < 9) {
                        drawSprite(screenOffsetX + enemyX[effectData[i]] + randomInRange(0, 3) - 1 + (enemyX[i] - effectX[i]) / 4, shakeOffsetY + enemyLaneY[effectData[i]] - effectStep[i] * 15 - 40, FrameData.frames[194]);
                        drawSprite(screenOffsetX + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, shakeOffsetY + enemyLaneY[effectData[i]] - effectStep[i] * 15 - 38 + randomInRange(0, 5), effectImages[89]);
                        if (effectStep[i] > 1) {
                            drawSprite(screenOffsetX + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, shakeOffsetY + enemyLaneY[effectData[i]] - effectStep[i] * 15 - 21 + randomInRange(0, 5), effectImages[90]);
                        }
                        if (effectStep[i] > 2) {
                            drawSprite(screenOffsetX + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, shakeOffsetY + enemyLaneY[effectData[i]] - effectStep[i] * 15 - 8 + randomInRange(0, 5), effectImages[91]);
                        }
                        if (effectStep[i] > 3) {
                            drawSprite(screenOffsetX + enemyX[effectData[i]] + randomInRange(0, 5) - 2 + (enemyX[i] - effectX[i]) / 4, shakeOffsetY + enemyLaneY[effectData[i]] - effectStep[i] * 15 + 4 + randomInRange(0, 5), effectImages[92]);
                        }
                    } else {
                        // When effectStep is exactly 9, nothing is drawn for either kind. This
                        // break leaves the whole kind 14/15 case, so the kind 15 extras below are
                        // skipped as well.
                        if (effectStep[i] <= 9) break;
                        // From 10 on, the stack comes back down onto the slot's own position,
                        // offset by (20 - effectStep) * 15: 150 px at 10, 0 at 20. Each piece has
                        // its own upper limit (below 20, 21, 22, 23, 24). So from 20 to 23 they
                        // drop out one per step, sprite 194 first and effectImages[92] last.
                        drawRotatedSprite(screenOffsetX + effectX[i] - 7, shakeOffsetY + effectY[i], heroFrames[21], 1, 0, 0, 0);
                        if (effectStep[i] < 20) {
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] - (20 - effectStep[i]) * 15 - 5, FrameData.frames[194], 0, 0, 0, 2);
                        }
                        if (effectStep[i] < 21) {
                            drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] - (20 - effectStep[i]) * 15 - 7 - randomInRange(0, 5), effectImages[89]);
                        }
                        if (effectStep[i] < 22) {
                            drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] - (20 - effectStep[i]) * 15 - 24 - randomInRange(0, 5), effectImages[90]);
                        }
                        if (effectStep[i] < 23) {
                            drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] - (20 - effectStep[i]) * 15 - 37 - randomInRange(0, 5), effectImages[91]);
                        }
                        if (effectStep[i] < 24) {
                            drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] - (20 - effectStep[i]) * 15 - 49 - randomInRange(0, 5), effectImages[92]);
                        }
                    }
                    if (effectKind[i] == 15) {
                        if (effectStep[i] >= 20 && effectStep[i] < 101) {
                            drawRotatedSprite(screenOffsetX + effectX[i] - 7, shakeOffsetY + effectY[i], heroFrames[21], 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + effectX[i] - 5, shakeOffsetY + effectY[i] - 3, FrameData.frames[194], 0, 0, 0, 1);
                        }
                        // From 101 up, the image is effectImages[effectStep - 55], so 101 gives
                        // effectImages[46]. effectStep has to stay within the table.
                        if (effectStep[i] >= 101) {
                            drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] + randomInRange(0, 5) - 12, effectImages[effectStep[i] - 55]);
                        }
                    }
                    // Here 26 is added to the image id stored at effectImages[effectStep], not to
                    // the index.
                    if (effectStep[i] >= 20 && effectStep[i] <= 23) {
                        drawSprite(screenOffsetX + effectX[i] + randomInRange(0, 5) - 2, shakeOffsetY + effectY[i] + randomInRange(0, 5) - 12, effectImages[effectStep[i]] + 26);
                    }
                    break;
                case 16:
                    // Mode is 0 while effectStep is 2 to 5 and 3 otherwise. effectDir ^ 1 swaps 0
                    // and 1, so the sprite faces opposite to the slot.
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], FrameData.frames[196], effectStep[i] >= 2 && effectStep[i] <= 5 ? 0 : 3, 0, effectDir[i] ^ 1, 0);
                    break;
                case 17:
                    // Params 1-4 step through sprites 186 to 189, and 24-27 step back through them
                    // in reverse. The same frames therefore open and close the effect, and 5 to 23
                    // show none of them.
                    switch (effectStep[i]) {
                        case 1:
                        case 27:
                            drawSprite(screenOffsetX + effectX[i] - 11, shakeOffsetY + effectY[i] - 55, FrameData.frames[186]);
                            break;
                        case 2:
                        case 26:
                            drawSprite(screenOffsetX + effectX[i] - 11, shakeOffsetY + effectY[i] - 55, FrameData.frames[187]);
                            break;
                        case 3:
                        case 25:
                            drawSprite(screenOffsetX + effectX[i] - 11, shakeOffsetY + effectY[i] - 55, FrameData.frames[188]);
                            break;
                        case 4:
                        case 24:
                            drawSprite(screenOffsetX + effectX[i] - 11, shakeOffsetY + effectY[i] - 55, FrameData.frames[189]);
                            break;
                    }
                    // From 7 to 20 the same image is drawn facing both ways. effectImages[62 +
                    // frameCounter % 4] cycles through four images, one per frame count.
                    if (effectStep[i] >= 7 && effectStep[i] <= 20) {
                        drawRotatedSprite(screenOffsetX + effectX[i] - 4, shakeOffsetY + effectY[i] - 50, effectImages[62 + frameCounter % 4], 0, 0, 0, animPhase * 2);
                        drawRotatedSprite(screenOffsetX + effectX[i] - 4, shakeOffsetY + effectY[i] - 50, effectImages[62 + frameCounter % 4], 0, 0, 1, animPhase * 2);
                    }
                    if (effectStep[i] >= 5 && effectStep[i] <= 22) {
                        drawSprite(screenOffsetX + effectX[i] - 4, shakeOffsetY + effectY[i] - 50, effectImages[84 + frameCounter % 4]);
                    }
                    break;
                case 18:
                    // Four overlapping windows (1-3, 2-4, 3-5, 4-6) add segments 6 px apart along
                    // effectDir. Up to three show at once, so the effect grows and then retracts.
                    // Each segment stacks effectImages[43], a tiled strip of effectImages[44], and
                    // effectImages[45].
                    if (effectStep[i] >= 1 && effectStep[i] <= 3) {
                        drawSpriteFlipped(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[43], effectDir[i]);
                        // Facing 1 shifts the 5 px wide strip left by its own width. Later
                        // segments follow the same rule, e.g. -6 - 5 = -11.
                        drawTiledAlpha(effectImages[44], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 0 : -5), shakeOffsetY + effectY[i] + effectOffsetY[i] + 4, 5, 5, 0, 0, 0, 0);
                        drawSpriteFlipped(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] + 9, effectImages[45], effectDir[i]);
                    }
                    if (effectStep[i] >= 2 && effectStep[i] <= 4) {
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 6 : -6), shakeOffsetY + effectY[i] + effectOffsetY[i] - 2, effectImages[43], effectDir[i]);
                        drawTiledAlpha(effectImages[44], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 6 : -11), shakeOffsetY + effectY[i] + effectOffsetY[i] + 2, 5, 9, 0, 0, 0, 0);
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 6 : -6), shakeOffsetY + effectY[i] + effectOffsetY[i] + 11, effectImages[45], effectDir[i]);
                    }
                    if (effectStep[i] >= 3 && effectStep[i] <= 5) {
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 12 : -12), shakeOffsetY + effectY[i] + effectOffsetY[i] - 4, effectImages[43], effectDir[i]);
                        drawTiledAlpha(effectImages[44], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 12 : -17), shakeOffsetY + effectY[i] + effectOffsetY[i], 5, 13, 0, 0, 0, 0);
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 12 : -12), shakeOffsetY + effectY[i] + effectOffsetY[i] + 13, effectImages[45], effectDir[i]);
                    }
                    if (effectStep[i] >= 4 && effectStep[i] <= 6) {
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 18 : -18), shakeOffsetY + effectY[i] + effectOffsetY[i] - 4, effectImages[43], effectDir[i]);
                        drawTiledAlpha(effectImages[44], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 18 : -23), shakeOffsetY + effectY[i] + effectOffsetY[i], 5, 13, 0, 0, 0, 0);
                        drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 18 : -18), shakeOffsetY + effectY[i] + effectOffsetY[i] + 13, effectImages[45], effectDir[i]);
                    }
                    break;
                case 19:
                    switch (effectStep[i]) {
                        case 1:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -8 : 8), shakeOffsetY + effectY[i] + 2, effectImages[25], 1, 0, effectDir[i], 0);
                            // The strip starts at shakeOffsetY + 2 whatever effectY is, and is effectY
                            // - 9 tall. It therefore reaches down toward the effect: effectY 100
                            // gives a 91 px strip. Widths 30, 26 and 14 go with params 1, 2 and 3.
                            drawTiledAlpha(effectImages[24], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -8 : -21), shakeOffsetY + 2, 30, effectY[i] - 9, 1, 0, 0, 0);
                            // Every branch of this inner switch ends in continue, default
                            // included, because no break follows it. A branch added here must also
                            // end in continue, or kind 19 falls through and draws the kind 20
                            // sprites too.
                            continue;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -6 : 6), shakeOffsetY + effectY[i] + 2, effectImages[27], 2, 0, effectDir[i], 0);
                            drawTiledAlpha(effectImages[26], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -6 : -19), shakeOffsetY + 2, 26, effectY[i] - 9, 2, 0, 0, 0);
                            continue;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + 2, effectImages[29], 3, 0, effectDir[i], 0);
                            drawTiledAlpha(effectImages[28], screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 0 : -13), shakeOffsetY + 2, 14, effectY[i] - 9, 3, 0, 0, 0);
                            continue;
                        default:
                            continue;
                    }
                case 20:
                    if (effectStep[i] < 12) {
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, 0, 0);
                    } else {
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] - 12, effectImages[34 + effectStep[i]], 0, 0, 0, 0);
                    }
                    break;
                case 21:
                case 84:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 22:
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i], heroFrames[21], 1, 0, 0, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 24:
                    // drawn at 1.4x scale around the player
                    switch (effectStep[i]) {
                        case 1: {
                            // Scaled positions multiply before dividing, so only the final result
                            // truncates: x 105 becomes 147, x 7 becomes 9. effectImages[22] is drawn
                            // unscaled on top.
                            drawTransformedSprite((screenOffsetX + playerX + (playerFacing == 0 ? -8 : 8)) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[25], 1, 0, playerFacing, 0);
                            // Strip widths 42, 37 and 19 are close to 1.4 times kind 19's 30, 26
                            // and 14 (exactly 42, 36.4 and 19.6).
                            drawTiledSprite(effectImages[24], (screenOffsetX + playerX + (playerFacing == 0 ? -8 : -21)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 42, (playerY - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + playerX, shakeOffsetY + playerY + 2, effectImages[22], 0, 0, playerFacing, 0);
                            break;
                        }
                        case 2: {
                            drawTransformedSprite((screenOffsetX + playerX + (playerFacing == 0 ? -6 : 6)) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[27], 2, 0, playerFacing, 0);
                            drawTiledSprite(effectImages[26], (screenOffsetX + playerX + (playerFacing == 0 ? -6 : -19)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 37, (playerY - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        }
                        case 3: {
                            drawTransformedSprite((screenOffsetX + playerX) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[29], 3, 0, playerFacing, 0);
                            drawTiledSprite(effectImages[28], (screenOffsetX + playerX + (playerFacing == 0 ? 0 : -13)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 19, (playerY - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + playerX, shakeOffsetY + playerY - 9, effectImages[22], 2, 0, playerFacing, 0);
                            break;
                        }
                    }
                    break;
                case 25:
                    // These are the same pieces as kind 24, but placed at the slot's
                    // effectX/effectY and effectDir instead of at the player.
                    switch (effectStep[i]) {
                        case 1:
                            drawTransformedSprite((screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -8 : 8)) * 14 / 10, (shakeOffsetY + effectY[i] + 2) * 14 / 10, effectImages[25], 1, 0, effectDir[i], 0);
                            drawTiledSprite(effectImages[24], (screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -8 : -21)) * 14 / 10, shakeOffsetY + 2, 42, (effectY[i] - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + 2, effectImages[22], 0, 0, effectDir[i], 0);
                            break;
                        case 2:
                            drawTransformedSprite((screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -6 : 6)) * 14 / 10, (shakeOffsetY + effectY[i] + 2) * 14 / 10, effectImages[27], 2, 0, effectDir[i], 0);
                            drawTiledSprite(effectImages[26], (screenOffsetX + effectX[i] + (effectDir[i] == 0 ? -6 : -19)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 37, (effectY[i] - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        case 3:
                            drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i] + 2) * 14 / 10, effectImages[29], 3, 0, effectDir[i], 0);
                            drawTiledSprite(effectImages[28], (screenOffsetX + effectX[i] + (effectDir[i] == 0 ? 0 : -13)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 19, (effectY[i] - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] - 9, effectImages[22], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 26:
                    // This kind follows the player. The first switch picks one of three strip
                    // widths by effectStep; values outside 1-15 draw nothing.
                    switch (effectStep[i]) {
                        case 1:
                        case 3:
                        case 7:
                        case 9:
                        case 13:
                            drawTransformedSprite((screenOffsetX + playerX + (playerFacing == 0 ? -8 : 8)) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[25], 1, 0, playerFacing, 0);
                            drawTiledSprite(effectImages[24], (screenOffsetX + playerX + (playerFacing == 0 ? -8 : -21)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 42, (playerY - 9) * 14 / 10 + 1, 1, 0, 0, 0);
                            break;
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                        case 12:
                        case 14:
                            drawTransformedSprite((screenOffsetX + playerX + (playerFacing == 0 ? -6 : 6)) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[27], 2, 0, playerFacing, 0);
                            drawTiledSprite(effectImages[26], (screenOffsetX + playerX + (playerFacing == 0 ? -6 : -19)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 36, (playerY - 9) * 14 / 10 + 1, 2, 0, 0, 0);
                            break;
                        case 5:
                        case 11:
                        case 15:
                            drawTransformedSprite((screenOffsetX + playerX) * 14 / 10, (shakeOffsetY + playerY + 2) * 14 / 10, effectImages[29], 3, 0, playerFacing, 0);
                            drawTiledSprite(effectImages[28], (screenOffsetX + playerX + (playerFacing == 0 ? 0 : -13)) * 14 / 10, (shakeOffsetY + 2) * 14 / 10, 20, (playerY - 9) * 14 / 10 + 1, 3, 0, 0, 0);
                            break;
                    }
                    // Each branch ends in continue, because a fall-through would run kind 27 for
                    // this slot and rewrite gridOffsetX and its neighbours. Only params 1, 6 and
                    // 11 add effectImages[22] at the player's height. Params 3, 8 and 13 add it 9 px
                    // above playerY.
                    switch (effectStep[i]) {
                        case 1:
                        case 6:
                        case 11:
                            drawRotatedSprite(screenOffsetX + playerX, shakeOffsetY + playerY + 2, effectImages[22], 0, 0, playerFacing, 0);
                            continue;
                        case 3:
                        case 8:
                        case 13:
                            drawRotatedSprite(screenOffsetX + playerX, shakeOffsetY + playerY - 9, effectImages[22], 2, 0, playerFacing, 0);
                            continue;
                        default:
                            continue;
                    }
                case 27:
                    switch (effectStep[i]) {
                        case 1:
                            // Kind 27 writes overlayFrame, gridOffsetX, gridOffsetY and
                            // gridAlpha, and these values outlive this slot. Params 2 and 4
                            // keep whatever overlayFrame held. Any other param redraws using the
                            // values last stored.
                            overlayFrame = 0;
                            gridOffsetX = -88;
                            gridOffsetY = -101;
                            gridAlpha = 1;
                            break;
                        case 2:
                            gridOffsetX = -92;
                            gridOffsetY = -111;
                            gridAlpha = 2;
                            break;
                        case 3:
                            overlayFrame = 0;
                            gridOffsetX = -92;
                            gridOffsetY = -115;
                            gridAlpha = 3;
                            break;
                        case 4:
                            gridOffsetX = -92;
                            gridOffsetY = -119;
                            gridAlpha = 3;
                            break;
                    }
                    // Ten copies sit at fixed offsets from originX/originY, not from the camera.
                    // gridOffsetY shifts all of them: param 1 puts this first copy at
                    // originY - 13 (88 - 101), and param 4 puts it at originY - 31.
                    drawRotatedSprite(originX + 31 + gridOffsetX, originY + 88 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 71 + gridOffsetX, originY + 97 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 116 + gridOffsetX, originY + 85 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 157 + gridOffsetX, originY + 96 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 26 + gridOffsetX, originY + 133 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 67 + gridOffsetX, originY + 123 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 111 + gridOffsetX, originY + 130 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 152 + gridOffsetX, originY + 122 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 67 + gridOffsetX, originY + 169 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    drawRotatedSprite(originX + 152 + gridOffsetX, originY + 168 + gridOffsetY, effectImages[30], gridAlpha, 0, 0, 0);
                    break;
                case 28:
                    // Flipped by playerFacing, as the player-following kinds are, not by effectDir.
                    drawSpriteFlipped(screenOffsetX + effectX[i], shakeOffsetY + effectY[i], effectImages[16 + effectStep[i]], playerFacing);
                    break;
                case 29:
                    // All six parts scale their position by 1.4. Two of them are lifted a further
                    // 46 px after scaling.
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i]) * 14 / 10 - 4, effectImages[31], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i]) * 14 / 10, effectImages[32], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i]) * 14 / 10, effectImages[33], effectDir[i], 0, 0, 0);
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10 - 1, (shakeOffsetY + effectY[i]) * 14 / 10 - 46, effectImages[33], effectDir[i], 0, 0, 2);
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i]) * 14 / 10 - 46, effectImages[32], effectDir[i], 0, 0, 2);
                    drawTransformedSprite((screenOffsetX + effectX[i]) * 14 / 10, (shakeOffsetY + effectY[i]) * 14 / 10, effectImages[34], effectDir[i], 0, 0, 0);
                    break;
                case 30:
                    switch (effectStep[i]) {
                        // Tracks enemy targetSlot; the slot's effectX and effectY are not used.
                        // Params 3 to 6 differ only in mode and in how far effectImages[41] sits
                        // above the enemy (1, 4, 7 and 10 px).
                        case 1:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? -8 : 8), shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[36], 1, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[35], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? -8 : -21), shakeOffsetY + 2, 30, enemyLaneY[targetSlot] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 8, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? -6 : 6), shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[38], 2, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[37], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? -6 : -19), shakeOffsetY + 2, 26, enemyLaneY[targetSlot] - 9, 2, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[40], 3, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[39], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? 0 : -13), shakeOffsetY + 2, 14, enemyLaneY[targetSlot] - 9, 3, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] - 1, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                        case 4:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[40], 1, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[39], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? 0 : -13), shakeOffsetY + 2, 14, enemyLaneY[targetSlot] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] - 4, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                        case 5:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[40], 3, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[39], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? 0 : -13), shakeOffsetY + 2, 14, enemyLaneY[targetSlot] - 9, 3, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] - 7, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                        case 6:
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] + 2, effectImages[40], 1, 0, enemyFacing[targetSlot], 0);
                            drawTiledAlpha(effectImages[39], screenOffsetX + enemyX[targetSlot] + (enemyFacing[targetSlot] == 0 ? 0 : -13), shakeOffsetY + 2, 14, enemyLaneY[targetSlot] - 9, 1, 0, 0, 0);
                            drawRotatedSprite(screenOffsetX + enemyX[targetSlot], shakeOffsetY + enemyLaneY[targetSlot] - 10, effectImages[41], 0, 0, enemyFacing[targetSlot], 0);
                            break;
                    }
                    break;
                // particleRiseA and particleRiseB are read at effectStep minus the window's start.
                // Each ten-value window therefore reads indices 0 to 9.
                case 31: {
                    // rising particle pairs around the player, mirrored by facing
                    if (effectStep[i] >= 1 && effectStep[i] <= 10) {
                        // frameCounter % 4 / 2 * 2 is 0 for counts 0-1 and 2 for counts 2-3. This
                        // pair therefore switches between 52/53 and 50/51 every two frames, in
                        // opposite phase to the pairs based at 50.
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 8 : -8), shakeOffsetY + playerY - particleRiseA[effectStep[i] - 1],
                            effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 8 : -8), shakeOffsetY + playerY - particleRiseB[effectStep[i] - 1],
                            effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    // Windows start at 1, 3, 4, 5, 5, 7 and 8, so the pairs appear one after
                    // another; the last one leaves after 17.
                    if (effectStep[i] >= 3 && effectStep[i] <= 12) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 1 : -1), shakeOffsetY + playerY - 15 - particleRiseA[effectStep[i] - 3],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 1 : -1), shakeOffsetY + playerY - 15 - particleRiseB[effectStep[i] - 3],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 4 && effectStep[i] <= 13) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 16 : -16), shakeOffsetY + playerY - 10 - particleRiseA[effectStep[i] - 4],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 16 : -16), shakeOffsetY + playerY - 10 - particleRiseB[effectStep[i] - 4],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 5 && effectStep[i] <= 14) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 4 : -4), shakeOffsetY + playerY - 5 - particleRiseA[effectStep[i] - 5],
                            effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 4 : -4), shakeOffsetY + playerY - 5 - particleRiseB[effectStep[i] - 5],
                            effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 5 && effectStep[i] <= 14) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 24 : -24), shakeOffsetY + playerY - 14 - particleRiseA[effectStep[i] - 5],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 24 : -24), shakeOffsetY + playerY - 14 - particleRiseB[effectStep[i] - 5],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 7 && effectStep[i] <= 16) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 10 : -10), shakeOffsetY + playerY - 6 - particleRiseA[effectStep[i] - 7],
                            effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 10 : -10), shakeOffsetY + playerY - 6 - particleRiseB[effectStep[i] - 7],
                            effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 8 && effectStep[i] <= 17) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? -10 : 10), shakeOffsetY + playerY - 8 - particleRiseA[effectStep[i] - 8],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? -10 : 10), shakeOffsetY + playerY - 8 - particleRiseB[effectStep[i] - 8],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    break;
                }
                case 32:
                    // The offset mirrors around the slot: facing 1 subtracts
                    // enemyFrontReach[effectData[i]] and facing 0 adds it, with the small constant on
                    // the opposite side. Kinds 33 to 38 follow the same rule with their own
                    // constants.
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 2 : enemyFrontReach[effectData[i]] - 2), shakeOffsetY + effectY[i] - 44, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 2 : enemyFrontReach[effectData[i]] - 2), shakeOffsetY + effectY[i] - 44, effectImages[1], effectDir[i]);
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 2 : enemyFrontReach[effectData[i]] - 2), shakeOffsetY + effectY[i] - 44, effectImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] - 2 : enemyFrontReach[effectData[i]] + 2), shakeOffsetY + effectY[i] - 45, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 33:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 6 : enemyFrontReach[effectData[i]] - 6), shakeOffsetY + effectY[i] - 51, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 6 : enemyFrontReach[effectData[i]] - 6), shakeOffsetY + effectY[i] - 51, effectImages[1], effectDir[i]);
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 6 : enemyFrontReach[effectData[i]] - 6), shakeOffsetY + effectY[i] - 51, effectImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 2 : enemyFrontReach[effectData[i]] - 2), shakeOffsetY + effectY[i] - 52, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 34:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 10 : enemyFrontReach[effectData[i]] - 10), shakeOffsetY + effectY[i] - 31, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 10 : enemyFrontReach[effectData[i]] - 10), shakeOffsetY + effectY[i] - 31, effectImages[1], effectDir[i]);
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 10 : enemyFrontReach[effectData[i]] - 10), shakeOffsetY + effectY[i] - 31, effectImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 6 : enemyFrontReach[effectData[i]] - 6), shakeOffsetY + effectY[i] - 32, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 35:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 37, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 37, effectImages[1], 2, 0, effectDir[i], 0);
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 37, effectImages[0], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 9 : enemyFrontReach[effectData[i]] - 9), shakeOffsetY + effectY[i] - 38, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 36:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 4 : enemyFrontReach[effectData[i]] - 4), shakeOffsetY + effectY[i] - 27, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 4 : enemyFrontReach[effectData[i]] - 4), shakeOffsetY + effectY[i] - 27, effectImages[1], 0, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 1 : enemyFrontReach[effectData[i]] - 1), shakeOffsetY + effectY[i] - 29, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 37:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 47, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 47, effectImages[1], 0, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 11 : enemyFrontReach[effectData[i]] - 11), shakeOffsetY + effectY[i] - 49, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 38:
                    switch (effectStep[i]) {
                        case 1:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 4 : enemyFrontReach[effectData[i]] - 4), shakeOffsetY + effectY[i] - 27, effectImages[0], effectDir[i]);
                            break;
                        case 2:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 4 : enemyFrontReach[effectData[i]] - 4), shakeOffsetY + effectY[i] - 27, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                        case 3:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 37, effectImages[0], effectDir[i]);
                            break;
                        case 4:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 14 : enemyFrontReach[effectData[i]] - 14), shakeOffsetY + effectY[i] - 37, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                        case 5:
                            drawSpriteFlipped(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 18 : enemyFrontReach[effectData[i]] - 18), shakeOffsetY + effectY[i] - 39, effectImages[0], effectDir[i]);
                            break;
                        case 6:
                            drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -enemyFrontReach[effectData[i]] + 18 : enemyFrontReach[effectData[i]] - 18), shakeOffsetY + effectY[i] - 39, effectImages[1], 2, 0, effectDir[i], 0);
                            break;
                    }
                    break;
                case 39:
                    // Nothing shows before keySequenceStep reaches 100. The four keySequence images appear
                    // two counts apart. Each is drawn plainly on its first count (100, 102, 104,
                    // 106), then through drawSpriteShaded with 16 from the next count on.
                    if (keySequenceStep >= 100) {
                        fillScaledRect(originX - 48, originY - 53, 98, 27, 244, 227, 184);
                        drawRectScaled(originX - 47, originY - 52, 96, 25, 185, 121, 137);
                        if (keySequenceStep > 100) {
                            drawSpriteShaded(originX - 45, originY - 50, effectImages[55 + keySequence[0]], 16);
                        } else {
                            drawSprite(originX - 45, originY - 50, effectImages[55 + keySequence[0]]);
                        }
                        if (keySequenceStep > 101) {
                            if (keySequenceStep > 102) {
                                drawSpriteShaded(originX - 21, originY - 50, effectImages[55 + keySequence[1]], 16);
                            } else {
                                drawSprite(originX - 21, originY - 50, effectImages[55 + keySequence[1]]);
                            }
                        }
                        if (keySequenceStep > 103) {
                            if (keySequenceStep > 104) {
                                drawSpriteShaded(originX + 3, originY - 50, effectImages[55 + keySequence[2]], 16);
                            } else {
                                drawSprite(originX + 3, originY - 50, effectImages[55 + keySequence[2]]);
                            }
                        }
                        if (keySequenceStep > 105) {
                            if (keySequenceStep > 106) {
                                drawSpriteShaded(originX + 27, originY - 50, effectImages[55 + keySequence[3]], 16);
                            } else {
                                drawSprite(originX + 27, originY - 50, effectImages[55 + keySequence[3]]);
                            }
                        }
                        // An missedKeyIndex of 0 hides the marker. Otherwise it moves 24 px per
                        // attempt, the same spacing as the images, so 1 puts it at originX - 37.
                        if (missedKeyIndex != 0) {
                            drawSprite(originX - 61 + 24 * missedKeyIndex, originY - 42, effectImages[93]);
                        }
                    }
                    break;
                case 40:
                    switch (effectStep[i]) {
                        // Only param 12 adds effectImages[65] 8 px above; kind 42 does the same at
                        // param 7. The slot's own sprite is drawn in every case.
                        case 12:
                            drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] - 8, effectImages[65]);
                            break;
                    }
                    drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i]);
                    break;
                case 41:
                    switch (effectStep[i]) {
                        case 12:
                            drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] - 8, effectImages[65]);
                            break;
                    }
                    drawSprite(screenOffsetX + effectX[i] - 6, shakeOffsetY + effectY[i] + effectOffsetY[i] - 8, effectSprite[i]);
                    break;
                case 42:
                    switch (effectStep[i]) {
                        case 7:
                            drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] - 8, effectImages[65]);
                            break;
                    }
                    drawRotatedSprite(screenOffsetX + effectX[i] - 6, shakeOffsetY + effectY[i] + effectOffsetY[i] - 15, buttonImages[40], effectAlpha[i], 0, effectDir[i], 0);
                    break;
                case 43:
                    drawRotatedSprite(screenOffsetX + 177, laneTop, effectImages[60], 2, 0, 0, 0);
                    drawSprite(screenOffsetX + 177, laneTop, effectImages[59]);
                    // The extra pieces show only while history[chapter] is 1 or less, so chapter
                    // must be a valid index into history. The two animated pieces use animPhase
                    // and 1 - animPhase, so with animPhase 0 or 1 they are always in opposite
                    // states.
                    if (history[chapter] <= 1) {
                        drawSprite(screenOffsetX + 153, laneTop - 39, effectImages[61]);
                        drawSprite(screenOffsetX + 153, laneTop - 13, effectImages[61]);
                        drawRotatedSprite(screenOffsetX + 125, laneTop + 7, effectImages[62], 0, 0, 0, animPhase * 2);
                        drawRotatedSprite(screenOffsetX + 125, laneTop + 33, effectImages[62], 0, 0, 0, (1 - animPhase) * 2);
                    }
                    drawRotatedSprite(screenOffsetX + 93, laneTop + 84, effectImages[60], 2, 0, 0, 0);
                    drawSprite(screenOffsetX + 93, laneTop + 84, effectImages[59]);
                    if (history[chapter] <= 1) {
                        drawSprite(screenOffsetX + 69, laneTop + 45, effectImages[61]);
                        drawSprite(screenOffsetX + 69, laneTop + 71, effectImages[61]);
                    }
                    break;
                case 44:
                    // dialogue box: a confirm key turns the page; past the last page the box closes
                    if (lastKeyCode == -5 || lastKeyCode == 103) {
                        // A confirm key turns the page only once canReturnText() returns true.
                        // Otherwise the key is dropped at lastKeyCode = -1.
                        if (canReturnText()) {
                            effectX[i]++;
                            // Turning the page also zeroes pageStart, which is passed to
                            // drawWrappedText below, and pageTicks, so the next page starts from
                            // zero.
                            pageStart = 0;
                            pageTicks = 0;
                            if (effectX[i] > effectData[i]) {
                                enemiesFrozen = 0;
                                armed = 0;
                                active[i] = -1;
                                if (sceneId == 2110000) {
                                    sceneFrame = 10;
                                    armed = 1;
                                }
                                if (sceneId == 720000 || sceneId == 170000) {
                                    sceneFrame = 10000;
                                    armed = 1;
                                }
                                // Runs only when all four hold: sceneId is not 175000, chapter
                                // is 4, roomId is 30 and kinds[0] is not 23.
                                if (!(sceneId == 175000 || chapter != 4 || roomId != 30 || kinds[0] == 23)) {
                                    enemyAction[0] = 6;
                                    actionStep[0] = 0;
                                    workBuffer[6] = 6;
                                    dashCooldown = 0;
                                    bombCooldown = 0;
                                }
                                if (sceneId == 890000) {
                                    // The three remaps are tested in sequence. None of them
                                    // produces a value another one tests for (17, 54 and 61 are
                                    // not 15, 52 or 59), so at most one applies.
                                    armed = 1;
                                    if (sceneFrame == 15) {
                                        sceneFrame = 17;
                                    }
                                    if (sceneFrame == 52) {
                                        sceneFrame = 54;
                                    }
                                    if (sceneFrame == 59) {
                                        sceneFrame = 61;
                                    }
                                }
                                if (sceneId == 980000) {
                                    armed = 1;
                                    sceneFrame = 2;
                                }
                                // This leaves the case before the drawing below. At this point
                                // effectX[i] is one past the last page, so GameText.speakers is
                                // not read with it. On this path lastKeyCode keeps its value.
                                break;
                            }
                        }
                        // Consumes the key so the same press is not handled again on the next
                        // call.
                        lastKeyCode = -1;
                    }
                    // While busyFlag is set, the key handling above still runs but nothing is
                    // drawn.
                    if (busyFlag != 0) break;
                    // alphaDisabled stays false while the dialog draws and is set back to true at
                    // the end. A break added between these lines would leave it false.
                    softKeyVisible = false;
                    alphaDisabled = false;
                    drawDialoguePanel(canvasHeight - 64, 64, 1);
                    // A GameText.speakers entry of 999 selects the wider layout. In that case the number
                    // 999 is drawn as-is, and the text region is 162x38 at originX - 81 instead of
                    // 166x30 at x 46.
                    if (GameText.speakers[effectX[i]] == 999) {
                        drawPortrait(2, logicalHeight - portraitOffset, 999);
                    } else {
                        drawPortrait(2, logicalHeight - portraitOffset, portraitImages[GameText.speakers[effectX[i]]]);
                    }
                    if (GameText.speakers[effectX[i]] == 999) {
                        drawWrappedText(originX - 81, logicalHeight - dialogueTextOffset, 162, 38, GameText.rescueDialogues[effectX[i]], pageStart, getWhiteColor());
                    } else {
                        drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.rescueDialogues[effectX[i]], pageStart, getWhiteColor());
                    }
                    drawSoftKeys(1, 0, 0);
                    alphaDisabled = true;
                    break;
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    // Below 1000 the sprite is shifted by effectOffsetX[i]. From 1000 up it goes through
                    // the switch, where only 1011 and 1012 draw differently.
                    if (effectStep[i] < 1000) {
                        drawSprite(screenOffsetX + effectX[i] + effectOffsetX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i]);
                        break;
                    }
                    // Both branches end in continue because no break follows this switch. Leaving
                    // it normally would run the kind 60/62 bar code for this slot.
                    switch (effectStep[i]) {
                        // 1011 and 1012 pick effectImages[50] and effectImages[51], lowered by half of
                        // getImageSize(effectSprite[i], 2); the >> 1 halves it, so 17 gives 8.
                        case 1011:
                        case 1012:
                            drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] + (getImageSize(effectSprite[i], 2) >> 1), effectImages[50 + effectStep[i] - 1011]);
                            continue;
                        default:
                            drawSprite(screenOffsetX + effectX[i] + effectOffsetX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i]);
                            continue;
                    }
                case 60:
                case 62:
                    // This is a screen-space bar: x advances 15 px per effectX step and y is
                    // fixed. Kind 60 draws frames[8] and kind 62 draws frames[10]. Every sixth
                    // count uses mode 2.
                    drawRotatedSprite(15 * effectX[i], 47, frames[8 + effectKind[i] - 60], effectStep[i] % 6 == 0 ? 2 : 0, 0, 0, 0);
                    drawTiledAlpha(24, 15 * effectX[i], 62, 15, 6, 2, 0, 0, 0);
                    // digits of the remaining count (150 - effectStep)
                    if (effectStep[i] < 50) {
                        drawSprite(15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 1000 % 10]);
                        drawSprite(5 + 15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 100 % 10]);
                        drawSprite(10 + 15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 10 % 10]);
                        break;
                    }
                    if (effectStep[i] < 140) {
                        drawSprite(3 + 15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 100 % 10]);
                        drawSprite(8 + 15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 10 % 10]);
                        break;
                    }
                    drawSprite(5 + 15 * effectX[i], 62, barImages[(150 - effectStep[i]) / 10 % 10]);
                    break;
                // effectStep offsets the image index. Kind 63 starts at effectImages[45], 64 at 88
                // and 65 at 83, so effectStep 1 gives 46, 89 and 84.
                case 63:
                    drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[45 + effectStep[i]]);
                    break;
                case 64:
                    drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[88 + effectStep[i]]);
                    break;
                case 65:
                    drawSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[83 + effectStep[i]]);
                    break;
                case 66:
                    drawSprite(screenOffsetX + effectX[i] + effectOffsetX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectImages[88]);
                    break;
                case 67:
                    // Same layout as kind 31, but with seven-value windows. Indices stay in 0-6,
                    // and only the first three pairs are used.
                    if (effectStep[i] >= 1 && effectStep[i] <= 7) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 8 : -8), shakeOffsetY + playerY - particleRiseA[effectStep[i] - 1],
                            effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 8 : -8), shakeOffsetY + playerY - particleRiseB[effectStep[i] - 1],
                            effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 3 && effectStep[i] <= 9) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 1 : -1), shakeOffsetY + playerY - 15 - particleRiseA[effectStep[i] - 3],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 1 : -1), shakeOffsetY + playerY - 15 - particleRiseB[effectStep[i] - 3],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    if (effectStep[i] >= 4 && effectStep[i] <= 10) {
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 16 : -16), shakeOffsetY + playerY - 10 - particleRiseA[effectStep[i] - 4],
                            effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                        drawRotatedSprite(screenOffsetX + playerX + (playerFacing == 0 ? 16 : -16), shakeOffsetY + playerY - 10 - particleRiseB[effectStep[i] - 4],
                            effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, playerFacing, 0);
                    }
                    break;
                case 68:
                    // Follows enemy effectData[i] and its actionStep rather than effectStep.
                    // Strip height is 8 px per step, capped at 40. It grows from 8 at step 3 to 40
                    // at step 7 and holds there. From step 15 it shrinks as 20 - step, down to 8
                    // at step 19.
                    if (actionStep[effectData[i]] >= 3 && actionStep[effectData[i]] <= 19) {
                        drawTiledAlpha(FrameData.frames[198], screenOffsetX + enemyX[effectData[i]] - 10, shakeOffsetY + enemyLaneY[effectData[i]] - 43, 12, 8 * min(5, actionStep[effectData[i]] >= 15 ? 20 - actionStep[effectData[i]] : actionStep[effectData[i]] - 2), 0, 0, 0, 0);
                    }
                    if (actionStep[effectData[i]] <= 7) {
                        drawRotatedSprite(screenOffsetX + enemyX[effectData[i]], shakeOffsetY + enemyLaneY[effectData[i]] + 9, heroFrames[21], 1, 0, 0, 0);
                        drawSprite(screenOffsetX + enemyX[effectData[i]], shakeOffsetY + enemyLaneY[effectData[i]] - 25, FrameData.frames[190]);
                    }
                    // Steps 8 to 13 alternate sprites 191 and 192, rising 4 px per step: step 8
                    // sits at -32 and step 13 at -52.
                    switch (actionStep[effectData[i]]) {
                        case 8:
                        case 10:
                        case 12:
                            drawSprite(screenOffsetX + enemyX[effectData[i]] - 13, shakeOffsetY + enemyLaneY[effectData[i]] - 32 - 4 * (actionStep[effectData[i]] - 8), FrameData.frames[191]);
                            break;
                        case 9:
                        case 11:
                        case 13:
                            drawSprite(screenOffsetX + enemyX[effectData[i]] - 13, shakeOffsetY + enemyLaneY[effectData[i]] - 32 - 4 * (actionStep[effectData[i]] - 8), FrameData.frames[192]);
                            break;
                    }
                    break;
                case 69:
                    drawRotatedSprite(screenOffsetX + effectX[i] - 54, shakeOffsetY + effectY[i] - 6, FrameData.frames[195], 0, 0, 0, 1);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 5, shakeOffsetY + effectY[i] - 6, FrameData.frames[195], 0, 0, 0, 1);
                    break;
                case 70:
                    // effectStep % 28 repeats the pattern every 28 counts, so 30 behaves like 2.
                    // Counts 0 and 27 show nothing. Window indices stay in 0-9 as in kind 31.
                    if (effectStep[i] % 28 >= 1 && effectStep[i] % 28 <= 10) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 8, shakeOffsetY + effectY[i] - particleRiseA[effectStep[i] % 28 - 1], effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 8, shakeOffsetY + effectY[i] - particleRiseB[effectStep[i] % 28 - 1], effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 4 && effectStep[i] % 28 <= 13) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 1, shakeOffsetY + effectY[i] - 15 - particleRiseA[effectStep[i] % 28 - 4], effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 1, shakeOffsetY + effectY[i] - 15 - particleRiseB[effectStep[i] % 28 - 4], effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 6 && effectStep[i] % 28 <= 15) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 16, shakeOffsetY + effectY[i] - 10 - particleRiseA[effectStep[i] % 28 - 6], effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 16, shakeOffsetY + effectY[i] - 10 - particleRiseB[effectStep[i] % 28 - 6], effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 8 && effectStep[i] % 28 <= 17) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4, shakeOffsetY + effectY[i] - 5 - particleRiseA[effectStep[i] % 28 - 8], effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4, shakeOffsetY + effectY[i] - 5 - particleRiseB[effectStep[i] % 28 - 8], effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 11 && effectStep[i] % 28 <= 20) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 24, shakeOffsetY + effectY[i] - 14 - particleRiseA[effectStep[i] % 28 - 11], effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 24, shakeOffsetY + effectY[i] - 14 - particleRiseB[effectStep[i] % 28 - 11], effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 14 && effectStep[i] % 28 <= 23) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 10, shakeOffsetY + effectY[i] - 6 - particleRiseA[effectStep[i] % 28 - 14], effectImages[52 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 10, shakeOffsetY + effectY[i] - 6 - particleRiseB[effectStep[i] % 28 - 14], effectImages[53 - frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    if (effectStep[i] % 28 >= 17 && effectStep[i] % 28 <= 26) {
                        drawRotatedSprite(screenOffsetX + effectX[i] - 10, shakeOffsetY + effectY[i] - 8 - particleRiseA[effectStep[i] % 28 - 17], effectImages[50 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] - 10, shakeOffsetY + effectY[i] - 8 - particleRiseB[effectStep[i] % 28 - 17], effectImages[51 + frameCounter % 4 / 2 * 2], 1, 0, 0, 0);
                    }
                    break;
                case 72:
                    // Screen coordinates, with no camera offset. Mode depends on effectStep: 0 up
                    // to 25, 1 at 26-27, 2 at 28, 3 above 28. frameOffsets and facingSeq are read
                    // at frameCounter % 4, so each needs four entries.
                    drawRotatedSprite(effectX[i], effectY[i], effectImages[11 + frameOffsets[frameCounter % 4]], effectStep[i] > 28 ? 3 : effectStep[i] > 27 ? 2 : effectStep[i] > 25 ? 1 : 0, 0, facingSeq[frameCounter % 4], 0);
                    break;
                case 74:
                    // Thirteen copies sit 10 px apart, from +0 to +120, always to the right of
                    // effectX whatever effectDir is. Mode rises with distance: 0 at +0, 1 up to
                    // +40, 2 up to +80, 3 up to +120.
                    drawRotatedSprite(screenOffsetX + effectX[i] + (effectDir[i] == 1 ? -12 : 12), shakeOffsetY + effectY[i], heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 120, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 110, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 100, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 90, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 3, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 80, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 70, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 60, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 50, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 2, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 40, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 30, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 20, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i] + 10, shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 1, 0, effectDir[i] ^ 1, 0);
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    break;
                case 75:
                    drawRotatedSprite(screenOffsetX + effectX[i] + 4, shakeOffsetY + effectY[i], heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                    // Params 20 to 22 add four copies around the centre, plus matching
                    // heroFrames[21] draws. The centre sprite is drawn last so it sits on top.
                    if (effectStep[i] == 20 || effectStep[i] == 21 || effectStep[i] == 22) {
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4 - (effectStep[i] == 26 ? 17 : 34), shakeOffsetY + effectY[i], heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4 + (effectStep[i] == 26 ? 17 : 34), shakeOffsetY + effectY[i], heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4, shakeOffsetY + effectY[i] - (effectStep[i] == 20 ? 21 : 22), heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + 4, shakeOffsetY + effectY[i] + (effectStep[i] == 20 ? 21 : 22), heroFrames[21], effectAlpha[i], 0, effectDir[i], 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] - (effectStep[i] == 26 ? 17 : 34), shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i] + (effectStep[i] == 26 ? 17 : 34), shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] - (effectStep[i] == 26 ? 17 : 35), effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                        drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i] + (effectStep[i] == 26 ? 17 : 35), effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    }
                    drawRotatedSprite(screenOffsetX + effectX[i], shakeOffsetY + effectY[i] + effectOffsetY[i], effectSprite[i], 0, 0, effectDir[i] ^ 1, 0);
                    break;
                case 77:
                    // drawn with the graphics origin shifted up by 27 pixels
                    graphics.translate(0, -27);
                    alphaDisabled = false;
                    // The phase is effectStep / 3 % 8, so it changes every 3 counts over a
                    // 24-count cycle. Phases 4 and 5 draw nothing. The others map 0→1, 1→1, 2→2,
                    // 3→3, 6→3 and 7→2, so the value ramps up and back down.
                    if (effectStep[i] / 3 % 8 < 4 || effectStep[i] / 3 % 8 > 5) {
                        drawTiledSprite(595, 0, 0 - cameraY, canvasWidth, canvasHeight, effectStep[i] / 3 % 8 >= 6 ? 9 - effectStep[i] / 3 % 8 : effectStep[i] / 3 % 8 == 0 ? 1 : effectStep[i] / 3 % 8, 0, 0, 0);
                    }
                    alphaDisabled = true;
                    // This must mirror the translate above, or everything drawn later this frame
                    // would be shifted by 27 px. alphaDisabled is restored just before it for the
                    // same reason.
                    graphics.translate(0, 27);
                    break;
                case 80:
                    // Placed at fixed offsets from screenOffsetX and laneMid; 28 and 30 are passed
                    // directly as image ids.
                    drawSprite(screenOffsetX + 260, laneMid - 10, 28);
                    drawSprite(screenOffsetX + 276, laneMid - 10, 30);
                    break;
                case 82:
                    drawScaledBox(originX - 50, originY - 50, originX + 50, originY - 22, 0);
                    drawText(originX, originY - 46, "\u589e\u52a0\u4e86\u5956\u52b1\u8bf4\u660e.", getWhiteColor(), 0);
                    drawText(originX, originY - 33, " ", getWhiteColor(), 0);
                    break;
                case 83:
                    drawScaledBox(originX - 43, originY - 50, originX + 43, originY - 35, 0);
                    drawText(originX, originY - 46, "\u6c14\u529b\u4e0d\u8db3.", getWhiteColor(), 0);
                    break;
            }
        }
    }

    /**
     * Runs a short pop-in of buttonImages[41] and a two-digit number while animTick is positive.
     * Setting animTick to 1 starts it. It counts up to 26 and then drops to 0, which stops it; the
     * frame that resets still draws.
     */
    void drawComboCounter() {
        int offsetX = 10;
        if (this.animTick > 0) {
            this.animTick++;
            if (this.animTick > 25) {
                this.animTick = 0;
            }
            // Ticks 2 and 3 shift the sprite left by 40 and then 20 px against the resting offset
            // of 10, which gives a small jolt.
            if (this.animTick == 2) {
                offsetX = -30;
            }
            if (this.animTick == 3) {
                offsetX = -10;
            }
            drawSprite(offsetX + 60, 45, this.buttonImages[41]);
            drawNumberLeftAt(this.spriteImages[0], this.displayedCombo, 2, offsetX + 64 + 80, 67);
        }
        drawStatusBar();
    }

    /**
     * sceneFrame works as a frame counter here. Each threshold below reveals one more element, so
     * the order of the checks is the order of the animation.
     */
    void drawStageResult() {
        if (this.sceneId == 10000 || this.sceneId == 15000 || this.sceneId == 50000) {
            // Every translate in this method is undone by an opposite one, so the caller's origin
            // is unchanged on return.
            graphics.translate(0, -16);
            setScaledClip(0, 30, this.logicalWidth, this.logicalHeight - 30);
            if (this.sceneFrame >= 30 && this.sceneFrame <= 47) {
                // First slide, frames 30 to 47: x = min((n-30)*15, 145) - 127. Frame 30 gives
                // -127, and frame 40 reaches the cap at 18. Up to frame 34 the sprite bobs 2 px on
                // odd frames.
                drawSprite(min((this.sceneFrame - 30) * 15, 145) - 127, (this.logicalHeight - 30) + 20 + (this.sceneFrame <= 34 ? (this.sceneFrame % 2) * 2 : 0), this.iconImages[20]);
            }
            if (this.sceneFrame >= 48 && this.sceneFrame <= 65) {
                // Second slide, from frame 48, continues from the cap: (48-47)*15+145-127 gives
                // 33. After that x grows by 15 per frame.
                drawSprite(((this.sceneFrame - 47) * 15) + 145 - 127, (this.logicalHeight - 30) + 20 + ((this.sceneFrame % 2) * 2), this.iconImages[20]);
            }
            // busyFlag is cleared from frame 61 on, while the slide is still drawing.
            if (this.sceneFrame >= 61) {
                this.busyFlag = 0;
            }
            graphics.translate(0, 16);
            resetClip();
        }
        if (this.busy == 1 && this.sceneFrame >= 0) {
            switch (this.sceneFrame) {
                case 5:
                // Frames 5 and 26 draw only a thin 5 px strip, which opens and closes the banner
                // drawn on frames 6 to 25.
                case 26:
                    setScaledClip(0, this.originY - 30, this.logicalWidth, 5);
                    drawTiledAlpha(this.frameImages[0], 0, this.originY - 30, this.logicalWidth, 5, 0, 0, 0, 0);
                    resetClip();
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    setScaledClip(0, this.originY - 47, this.logicalWidth, 25);
                    drawTiledAlpha(this.frameImages[1], 0, this.originY - 47, this.logicalWidth, 34, 0, 0, 0, 0);
                    resetClip();
                    for (int i = 0; i < 4; i++) {
                        // The slidePathX index is clamped so that each of the four sprites steps one
                        // frame after the one before it. At frame 12, sprite 0 uses index 2 and
                        // sprite 3 is clamped to 4. After frame 17 the index runs from 4 to 8.
                        int spriteX = this.slidePathX[this.sceneFrame <= 17
                                ? max(0, min(4, this.sceneFrame - (10 - i)))
                                : max(4, min(8, this.sceneFrame - (17 - i)))] + this.slideSpriteOffsets[i];
                        drawRotatedSprite(spriteX, this.originY - 42, this.frameImages[2 + i], this.sceneFrame == 14 ? 0 : 0, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
            if (this.sceneFrame > 27) {
                // The box corners are derived from originX and originY and then scaled by 14/10
                // with small insets. For example, originX 100 gives a left edge of 51, drawn at
                // 51*14/10+4 = 75.
                this.actionChance = this.originX - 49;
                this.arrowY = this.originY - 57;
                this.arrowDy = (this.originX + 49) - 1;
                this.bodyRight = this.originY + 51;
                graphics.translate(-25, 20);
                setClipClamped((this.actionChance * 14) / 10 + 4, (this.arrowY * 14) / 10 + 4, (((this.arrowDy - this.actionChance) * 14) / 10) - 6, (((this.bodyRight - this.arrowY) * 14) / 10) - 7);
                drawTiledSprite(this.frameImages[20], (this.actionChance * 14) / 10 + 4, (this.arrowY * 14) / 10 + 4, (((this.arrowDy - this.actionChance) * 14) / 10) - 6, (((this.bodyRight - this.arrowY) * 14) / 10) - 7, 0, 0, 0, 0);
                drawRectAt(((this.actionChance * 14) / 10) + 4 + 1, ((this.arrowY * 14) / 10) + 4 + 1, (((this.arrowDy - this.actionChance) * 14) / 10) - 6 - 2, (((this.bodyRight - this.arrowY) * 14) / 10) - 7 - 2, 255, 255, 255);
                graphics.translate(25, -20);
                graphics.setColor(16777215);
                for (int i = 0; i < 6; i++) {
                    graphics.drawString(this.resultLabels[i], this.originX - 28, (this.originY - 10) + (i * 19), 0);
                }
            }
            graphics.setColor(16776960);
            // The four ratings appear on frames 30, 36, 42 and 46, one row 19 px below the last.
            // Each resultRanks entry must be a valid index into ratingTexts.
            if (this.sceneFrame > 29) {
                graphics.drawString(this.ratingTexts[this.resultRanks[0]], this.originX + 50, (this.originY - 10) + 0, 0);
            }
            if (this.sceneFrame > 35) {
                graphics.drawString(this.ratingTexts[this.resultRanks[1]], this.originX + 50, (this.originY - 10) + 19, 0);
            }
            if (this.sceneFrame > 41) {
                graphics.drawString(this.ratingTexts[this.resultRanks[2]], this.originX + 50, (this.originY - 10) + 38, 0);
            }
            if (this.sceneFrame > 45) {
                graphics.drawString(this.ratingTexts[this.resultRanks[3]], this.originX + 50, (this.originY - 10) + 57, 0);
            }
            if (this.sceneFrame > 49) {
                // arrowDy is reused as the total of the lookup points for the four ratings, shown
                // from frame 50 on.
                this.arrowDy = 0;
                for (int i = 0; i < 4; i++) {
                    this.arrowDy += this.rankScores[this.resultRanks[i]];
                }
                drawNumberRight(this.barImages[11], this.arrowDy, 1, this.originX + 26, (this.originY - 31) + 56);
            }
            if (this.sceneFrame > 49) {
                drawSpriteAt(95, 190, this.effectImages[11]);
                drawSpriteAt(129, 190, this.effectImages[8]);
                drawSpriteAt(160, 190, this.effectImages[5]);
                drawNumberRightPaddedAt(this.barImages[0], this.hundredPointCoins, 2, 1, 120, 181);
                drawNumberRightPaddedAt(this.barImages[0], this.tenPointCoins, 2, 1, 152, 181);
                drawNumberRightPaddedAt(this.barImages[0], this.onePointCoins, 2, 1, 182, 181);
            }
        }
    }

    /**
     * Input while playing. Nothing is accepted while busy is 1. An end screen (activeTip set)
     * accepts only the -5/103 key, and only after pageTicks reaches 7 and canReturnText passes.
     * Otherwise the key goes to handleCommand, unless a key sequence is armed.
     */
    void handleBattleKey(int keyCode) {
        if (this.busy == 1) {
            return;
        }
        if (this.activeTip != 0) {
            if ((keyCode == -5 || keyCode == 103) && this.pageTicks >= 7 && canReturnText()) {
                this.pageStart = 0;
                this.pageTicks = 0;
                this.idleTimer = 0;
                // Each end reason sets its own bit in tipsShown. Reasons not listed, such as 56, clear
                // the end screen without setting a bit.
                switch (this.activeTip) {
                    case 55:
                        this.tipsShown |= 2;
                        break;
                    case 57:
                        this.tipsShown |= 8;
                        break;
                    case 58:
                        this.tipsShown |= 16;
                        break;
                    case 59:
                        this.tipsShown |= 32;
                        break;
                    case 60:
                        this.tipsShown |= 64;
                        break;
                    case 61:
                        this.tipsShown |= 128;
                        break;
                }
                this.activeTip = 0;
                return;
            }
            return;
        }
        if (this.armed == 0) {
            handleCommand(keyCode);
            return;
        }
        // expected direction for the current step of the key sequence
        this.actionChance = -1;
        // keySequenceStep runs from 100 to 106 while the sequence is entered. Step 100 checks
        // keySequence[0], and each later pair of steps checks the next keySequence entry. Any other value
        // leaves actionChance at -1, and no key is checked.
        switch (this.keySequenceStep) {
            case 100:
                this.actionChance = this.keySequence[0];
                break;
            case 101:
            case 102:
                this.actionChance = this.keySequence[1];
                break;
            case 103:
            case 104:
                this.actionChance = this.keySequence[2];
                break;
            case 105:
            case 106:
                this.actionChance = this.keySequence[3];
                break;
        }
        // Once missedKeyIndex is nonzero, further keys are not matched until something else clears it.
        if (this.actionChance != -1 && this.missedKeyIndex == 0) {
            switch (keyCode) {
                case -4:
                case 104:
                    // The key codes map to the values 1 (-4/104), 0 (-3/102), 3 (-2/98) and 2
                    // (-1/116). A matching key advances keySequenceStep. A wrong key records
                    // (keySequenceStep-97)/2, so a miss at step 100 gives 1, at 101 or 102 gives 2, at
                    // 103 or 104 gives 3, and at 105 or 106 gives 4.
                    if (this.actionChance == 1) {
                        this.keySequenceStep++;
                        break;
                    } else {
                        this.missedKeyIndex = (this.keySequenceStep - 97) / 2;
                        break;
                    }
                case -3:
                case 102:
                    if (this.actionChance == 0) {
                        this.keySequenceStep++;
                        break;
                    } else {
                        this.missedKeyIndex = (this.keySequenceStep - 97) / 2;
                        break;
                    }
                case -2:
                case 98:
                    if (this.actionChance == 3) {
                        this.keySequenceStep++;
                        break;
                    } else {
                        this.missedKeyIndex = (this.keySequenceStep - 97) / 2;
                        break;
                    }
                case -1:
                case 116:
                    if (this.actionChance == 2) {
                        this.keySequenceStep++;
                        break;
                    } else {
                        this.missedKeyIndex = (this.keySequenceStep - 97) / 2;
                        break;
                    }
            }
        }
        // For these event types the sequence is dropped and the same key is passed to normal
        // handling, except when playerState is 30.
        switch (MapData.nodeTypes[this.chapter][this.roomId]) {
            case 5:
            case 11:
            case 15:
            case 18:
            case 23:
                if (this.playerState != 30) {
                    this.armed = 0;
                    this.lockView = 0;
                    handleCommand(keyCode);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps a key to an action. Most movement keys only queue playerNextState when nothing is pending
     * (-1), so the first key wins until the queue is consumed.
     */
    void handleCommand(int keyCode) {
        switch (keyCode) {
            case -10:
                if (this.cheatsEnabled) {
                    // At these chapter/target pairs, the -10 key clears health on enemies of the
                    // listed types across all 20 slots and sets their animation index to 23.
                    // Anywhere else it resets sceneFrame to 0.
                    if ((this.chapter == 0 && this.roomId == 34) || (this.chapter == 1 && this.roomId == 40) || ((this.chapter == 2 && this.roomId == 46) || ((this.chapter == 3 && this.roomId == 18) || (this.chapter == 4 && this.roomId == 30)))) {
                        for (int i = 0; i < 20; i++) {
                            switch (this.enemyType[i]) {
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                case 37:
                                case 39:
                                    this.enemyHealth[i] = 0;
                                    this.hitCodes[i] = 23;
                                    break;
                            }
                        }
                        return;
                    }
                    this.sceneFrame = 0;
                    return;
                }
                return;
            default:
                return;
            case -6:
                if (this.playerState != 34 && this.hp > 0) {
                    // This key works only while sceneFrame is negative, playerState is not 34, hp is
                    // above 0 and sceneId is not 980000.
                    if (this.sceneFrame >= 0 || this.sceneId == 980000) {
                        return;
                    }
                    this.nextPlayMode = 2;
                    this.playModeEntry = 3;
                    return;
                }
                return;
            case -5:
            case 103:
                if (this.playerNextState == -1) {
                    if (this.playerFacing == 0) {
                        this.playerNextState = 2;
                    } else {
                        this.playerNextState = 1;
                    }
                }
                if (this.playerState == 16 && this.stepCounter == 14) {
                    this.stepCounter = 15;
                    return;
                }
                return;
            case -4:
            case 104:
                if (this.playerNextState == -1) {
                    // With variant 8357571 the queued state depends on playerFacing, giving 18 or 19.
                    // Otherwise this key always queues 18.
                    if (this.playerVariant == 8357571) {
                        this.playerNextState = 18;
                        if (this.playerFacing == 1) {
                            this.playerNextState = 19;
                        }
                    } else {
                        this.playerNextState = 18;
                    }
                }
                // In state 16 at step 14, left and right move through targetSlots instead and set
                // step 9. targetCount must be positive.
                if (this.playerState == 16 && this.stepCounter == 14) {
                    this.stepCounter = 9;
                    this.targetIndex = (this.targetIndex + 1) % this.targetCount;
                    this.targetSlot = this.targetSlots[this.targetIndex];
                    return;
                }
                return;
            case -3:
            case 102:
                if (this.playerNextState == -1) {
                    if (this.playerVariant == 8357571) {
                        this.playerNextState = 18;
                        if (this.playerFacing == 0) {
                            this.playerNextState = 19;
                        }
                    } else {
                        this.playerNextState = 19;
                    }
                }
                if (this.playerState == 16 && this.stepCounter == 14) {
                    this.stepCounter = 9;
                    // Adding targetCount before the subtraction keeps the index non-negative.
                    // With length 5, index 0 steps back to 4.
                    this.targetIndex = ((this.targetIndex + this.targetCount) - 1) % this.targetCount;
                    this.targetSlot = this.targetSlots[this.targetIndex];
                    return;
                }
                return;
            case -2:
            case 98:
                if (this.playerNextState == -1) {
                    this.playerNextState = 22;
                    return;
                }
                return;
            case -1:
            case 116:
                if (this.playerNextState == -1) {
                    this.playerNextState = 20;
                    return;
                }
                return;
            case 106:
                // Cycles selectedSkill forward through the four slots and skips slots whose
                // skillLevels is 0. At least one skillLevels entry must be nonzero, or this loop
                // never ends.
                do {
                    this.selectedSkill = (this.selectedSkill + 1) % 4;
                } while (this.skillLevels[this.selectedSkill] == 0);
                return;
            case 109:
                if (this.playerNextState == -1) {
                    this.playerNextState = 13;
                    return;
                }
                return;
            case 110:
                if (this.playerNextState == -1) {
                    this.playerNextState = 25;
                    return;
                }
                return;
            case 114:
                if (this.playerNextState == -1) {
                    this.playerNextState = 1;
                    return;
                }
                return;
            case 117:
                do {
                    // (selectedSkill+3)%4 steps backward, so 0 becomes 3. The same rule of at least one
                    // nonzero skillLevels entry applies.
                    this.selectedSkill = ((this.selectedSkill + 3) % 4);
                } while (this.skillLevels[this.selectedSkill] == 0);
                if (this.cheatsEnabled) {
                    this.energy += 125;
                    // Energy is capped at maxEnergy. goldCoins has no cap here.
                    if (this.energy > this.maxEnergy) {
                        this.energy = this.maxEnergy;
                    }
                }
                if (this.cheatsEnabled) {
                    this.goldCoins += 150;
                    return;
                }
                return;
            case 118:
                if (this.playerNextState == -1) {
                    this.playerNextState = 24;
                    return;
                }
                return;
            case 121:
                if (this.playerNextState == -1) {
                    this.playerNextState = 2;
                    return;
                }
                return;
        }
    }

    /**
     * Panel routines set cameraY, baseY and logicalHeight from canvasHeight and always leave them at 8, 288
     * and 202 on exit. logicalHeight is canvasHeight*10/14+1, so 280 gives 201.
     */
    void drawStatusBars() {
        this.cameraY = 0;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 0, 60, 48);
        graphics.fillRect(60, 0, 260, 25);
        graphics.setColor(2368597);
        graphics.drawRect(0, 0, 60, 48);
        graphics.drawRect(60, 0, 260, 25);
        graphics.translate(25, 0);
        drawSpriteAt(39, 4, this.buttonImages[9]);
        graphics.setClip(68, 7, 60, 5);
        drawTiledSprite(this.buttonImages[21], 68, 7, 60, 5, 0, 0, 0, 0);
        // Values above 500 fill a second row 8 px lower. The row width is (value-500)*60/500, so
        // 750 gives 30 px.
        if (this.maxHp > 500) {
            graphics.setClip(68, 15, (this.maxHp - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[21], 68, 15, (this.maxHp - 500) * 60 / 500, 5, 0, 0, 0, 0);
        }
        resetClip();
        graphics.translate(-25, 0);
        graphics.translate(160, -23);
        drawSpriteAt(39, 27, this.buttonImages[10]);
        graphics.setClip(68, 30, 60, 5);
        drawTiledSprite(this.buttonImages[21], 68, 30, 60, 5, 0, 0, 0, 0);
        if (this.maxEnergy > 500) {
            graphics.setClip(68, 38, (this.maxEnergy - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[21], 68, 38, (this.maxEnergy - 500) * 60 / 500, 5, 0, 0, 0, 0);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
        graphics.translate(-160, 23);
    }

    void drawSidePanel() {
        this.cameraY = 0;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 48, 60, 191);
        graphics.setColor(2368597);
        graphics.drawRect(0, 48, 60, 191);
        for (int i = 0; i < 4; i++) {
            drawSpriteAt(16, 60 + (35 * i), this.buttonImages[16]);
            drawSpriteAt(18, 87 + (35 * i), this.buttonImages[21]);
            drawSpriteAt(19, 63 + (35 * i), this.buttonImages[32 + (2 * i)]);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
    }

    void drawTimerPanel() {
        drawSprite(this.originX - 56, 187, this.buttonImages[28]);
        graphics.setColor(2378154);
        graphics.fillRect(0, 200, 60, 40);
        graphics.setColor(2368597);
        graphics.drawRect(0, 200, 60, 40);
        drawSpriteAt(0, 193, this.buttonImages[23]);
        drawSpriteAt(0, 210, this.buttonImages[28]);
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
    }

    void drawTimeScoreBox() {
        this.cameraY = 8;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        drawTiledAlpha(this.buttonImages[1], 52, 184, 48, 2, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 52, 184, 1, 38, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 99, 184, 1, 38, 0, 0, 0, 0);
        setClipClamped(73, 258, 67, 46);
        drawTiledSprite(this.buttonImages[0], 73, 258, 67, 46, 0, 0, 0, 0);
        resetClip();
        graphics.setColor(16777215);
        graphics.drawString("时间", 91, 267, 0);
        drawSpriteAt(105, 281, this.barImages[10]);
        drawSpriteAt(105, 285, this.barImages[10]);
        drawTiledAlpha(this.buttonImages[1], 102, 184, 176, 2, 0, 0, 0, 0);
        drawTiledAlpha(this.buttonImages[2], 102, 184, 1, 38, 0, 0, 0, 0);
        setClipClamped(143, 258, 240, 46);
        drawTiledSprite(this.buttonImages[0], 143, 258, 240, 46, 0, 0, 0, 0);
        resetClip();
        graphics.setColor(16777215);
        graphics.drawString("分数", 147, 267, 0);
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
    }

    void drawHeader() {
        this.cameraY = 0;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        graphics.setColor(2378154);
        graphics.fillRect(0, 48, 60, 127);
        graphics.setColor(2368597);
        graphics.drawRect(0, 48, 60, 127);
        drawSpriteAt(5, 55, this.buttonImages[23]);
        graphics.translate(-160, 70);
        drawSpriteAt(162, 6, this.buttonImages[24]);
        setClipClamped(169, 6, 43, 6);
        drawTiledSprite(this.buttonImages[25], 169, 6, 43, 6, 0, 0, 0, 0);
        resetClip();
        drawTransformedSprite(215, 6, this.buttonImages[24], 0, 0, 1, 0);
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
        graphics.translate(160, -70);
        graphics.translate(-215, 95);
        drawSprite(this.originX + 7 + 34, 12, this.buttonImages[28]);
        graphics.translate(215, -95);
    }

    void drawHealthAndEnergy() {
        this.cameraY = 0;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        graphics.translate(11, 0);
        if (this.maxHp != 0) {
            // portrait frame color by remaining health: blue, green, orange, red
            if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 0) {
                fillScaledRect(2, 6, 24, 24, 146, 182, 255);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 1) {
                fillScaledRect(2, 6, 24, 24, 109, 182, 85);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else if ((this.hp * 10 / this.maxHp > 6 ? 0 : this.hp * 10 / this.maxHp > 4 ? 1 : this.hp * 10 / this.maxHp > 2 ? 2 : 3) == 2) {
                fillScaledRect(2, 6, 24, 24, 255, 146, 85);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            } else {
                fillScaledRect(2, 6, 24, 24, 219, 0, 0);
                drawRectScaled(2, 6, 24, 24, 255, 255, 255);
            }
        }
        if (this.playerVariant == 8357571) {
            setClipClamped(3, 7, 34, 34);
            drawSpriteAt(14, 48, this.portraitImages[10]);
            resetClip();
        } else {
            drawSprite(4, 7, this.buttonImages[30]);
        }
        graphics.translate(-11, 0);
        graphics.translate(26, 1);
        int shownHp = this.hp;
        if (this.displayedHp != this.hp) {
            // The displayed hp moves toward the real hp by at most 9 per frame, which gives a
            // draining bar.
            this.displayedHp += min(9, abs(this.hp - this.displayedHp)) * sign(this.hp - this.displayedHp);
            shownHp = this.displayedHp;
        }
        int hpWidth;
        // A bar of 60 px covers 500 points. Above that, the first row is full and the excess goes
        // on the second row.
        if (shownHp > 500) {
            setClipClamped(67, 14, (shownHp - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[11], 67, 14, (shownHp - 500) * 60 / 500, 5, 0, 0, 0, 0);
            hpWidth = 60;
        } else {
            hpWidth = shownHp * 60 / 500;
        }
        if (this.hp > 0) {
            setClipClamped(67, 6, hpWidth, 5);
            drawTiledSprite(this.buttonImages[11], 67, 6, hpWidth, 5, 0, 0, 0, 0);
        }
        graphics.translate(-26, -1);
        graphics.translate(160, -23);
        int energyWidth;
        if (this.energy > 500) {
            setClipClamped(67, 37, (this.energy - 500) * 60 / 500, 5);
            drawTiledSprite(this.buttonImages[12], 67, 37, (this.energy - 500) * 60 / 500, 5, 0, 0, 0, 0);
            energyWidth = 60;
        } else {
            energyWidth = this.energy * 60 / 500;
        }
        if (this.energy > 0) {
            setClipClamped(67, 29, energyWidth, 5);
            drawTiledSprite(this.buttonImages[12], 67, 29, energyWidth, 5, 0, 0, 0, 0);
        }
        // displayedEnergy trails energy by up to 9 per frame. The gap between them is redrawn on the row or
        // rows it spans.
        if (this.displayedEnergy != this.energy) {
            if (this.displayedEnergy <= 500 || this.energy <= 500) {
                setClipClamped(67 + min(500, this.energy) * 60 / 500, 29, abs(this.energy - this.displayedEnergy) * 60 / 500, 34);
                drawSpriteAt(67, 29, this.buttonImages[12]);
            }
            if (this.displayedEnergy > 500 || this.energy > 500) {
                setClipClamped(67 + min(500, this.energy - 500) * 60 / 500, 37, abs(this.energy - this.displayedEnergy) * 60 / 500, 42);
                drawSpriteAt(67, 37, this.buttonImages[12]);
            }
            this.displayedEnergy += min(9, abs(this.energy - this.displayedEnergy)) * sign(this.energy - this.displayedEnergy);
        }
        resetClip();
        // One pip per 125 energy, four per row. Energy 625 gives 5 pips, with the fifth at the
        // start of the second row.
        for (int i = 0; i < this.energy / 125; i++) {
            drawSpriteAt(81 + (15 * (i % 4)), 29 + (8 * (i / 4)), this.buttonImages[13]);
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        graphics.translate(-160, 23);
    }

    void drawSlots() {
        this.cameraY = 0;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        // blinkState cycles 0, 2, 1, 3 and back to 0, one step per call. Any other value restarts
        // at 0.
        switch (this.blinkState) {
            case 0:
                this.blinkState = 2;
                break;
            case 1:
                this.blinkState = 3;
                break;
            case 2:
                this.blinkState = 1;
                break;
            default:
                this.blinkState = 0;
                break;
        }
        for (int i = 0; i < 4; i++) {
            if (this.playerVariant != 8357571 && this.selected != 2 && this.selectedSkill == i) {
                drawSpriteAt(15, 59 + (35 * i), this.buttonImages[17 + this.animPhase]);
                if (this.energy >= 125 && this.animPhase == 0) {
                    drawSpriteAt(19, 63 + (35 * i), this.buttonImages[33 + (2 * i)]);
                }
            }
            if (this.skillLevels[i] > 0) {
                // Ammo bar width is 3+4*(n-1), so 1 gives 3 px and 3 gives 11 px. An empty slot
                // gets a different overlay on its icon.
                setClipClamped(18, 87 + (35 * i), 3 + (4 * (this.skillLevels[i] - 1)), 3);
                drawTiledSprite(this.buttonImages[22], 18, 87 + (35 * i), 3 + (4 * (this.skillLevels[i] - 1)), 3, 0, 0, 0, 0);
            } else {
                setClipClamped(19, 63 + (35 * i), 19, 19);
                drawTiledSprite(24, 19, 63 + (35 * i), 19, 19, 2, 0, 0, 0);
            }
            resetClip();
        }
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
    }

    void drawGoldAndBolts() {
        // The gauge shows goldCoins in hundreds, so 1550 shows as 15.
        drawNumberRightAt(this.barImages[0], this.goldCoins / 100, 1, 55, 200);
        this.cameraY = 8;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        drawNumberRightPaddedAt(this.spriteImages[0], this.boltCount, 3, 2, 60, 220);
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
    }

    void drawCounters() {
        this.cameraY = 8;
        this.baseY = this.canvasHeight;
        this.logicalHeight = (this.canvasHeight * 10) / 14;
        this.logicalHeight++;
        resetClip();
        // timeBonus splits at 600 per first field and 10 per unit of the second, which runs from
        // 0 to 59. For example, 1234 shows 2 and 3.
        drawNumberRightPaddedAt(this.barImages[0], this.timeBonus / 600, 2, 1, 105, 285);
        drawNumberRightPaddedAt(this.barImages[0], (this.timeBonus % 600) / 10, 2, 1, 124, 285);
        drawNumberRightPaddedAt(this.barImages[11], this.score, 10, 1, 237, 285);
        this.cameraY = 8;
        this.baseY = 288;
        this.logicalHeight = 202;
        resetClip();
    }

    void drawStatusBar() {
        cameraY = 0;
        baseY = canvasHeight;
        // For a canvas 320 px high this gives 320 * 10 / 14 + 1 = 229.
        logicalHeight = canvasHeight * 10 / 14 + 1;
        resetClip();
        // The bar shows experience % 100, and the number shows experience / 100. For experience
        // 257 the bar is 57 * 54 / 100 = 30 px wide and the number is 2.
        int percent = goldCoins % 100;
        // Each translate is undone right after its drawing, so later calls keep the original
        // origin.
        graphics.translate(-160, 70);
        if (percent > 0) {
            drawTiledSprite(buttonImages[26], 163, 7, 2, 4, 0, 0, 0, 0);
            int fillWidth = percent * 54 / 100;
            drawTiledSprite(buttonImages[27], 164, 7, fillWidth - 6, 4, 0, 0, 0, 0);
            if (fillWidth == 100) {
                drawTransformedSprite(153, 8, buttonImages[26], 0, 0, 1, 0);
            }
        }
        graphics.translate(160, -70);
        graphics.translate(-180, 55);
        drawNumberRightAt(barImages[0], goldCoins / 100, 1, 238, 6);
        graphics.translate(180, -55);
        cameraY = 8;
        baseY = 288;
        logicalHeight = 202;
        resetClip();
        graphics.translate(-120, 110);
        drawNumberRightPaddedAt(spriteImages[0], boltCount, 3, 2, 178, 26);
        graphics.translate(120, -110);
    }

    void drawQueue() {
        int pos = 0;
        if (queueTimer < 100) {
            // Caps the slide-in clock at 100 so it never overflows.
            queueTimer++;
        }
        // pass 0 draws the waiting entries, pass 1 the ones being removed
        for (int pass = 0; pass < 2; pass++) {
            for (int index = queueCount - 1; index >= 0; index--) {
                // Removal runs only in pass 0. The timer counts up once per frame, and after 8 the
                // entry is dropped and later entries shift down. Walking from the top index means
                // the shift only moves entries already visited in this pass.
                if (pass == 0 && queueRemoveTimers[index] > 0 && ++queueRemoveTimers[index] > 8) {
                    queueRemoveTimers[index] = 0;
                    queueCount--;
                    for (pos = index; pos < queueCount; pos++) {
                        // Keeps pos + 1 at most 29 while shifting.
                        if (pos < 29) {
                            queueTypes[pos] = queueTypes[pos + 1];
                            queueOwners[pos] = queueOwners[pos + 1];
                            queueRemoveTimers[pos] = queueRemoveTimers[pos + 1];
                        }
                    }
                }
                if (queueCount >= 1) {
                    // The base position puts the last entry's sprite 3 px left of logicalWidth. Every
                    // index then moves further left from there.
                    pos = -getImageSize(FrameData.frames[199 + queueTypes[queueCount - 1]], 1) - 3;
                }
                // the more entries, the tighter they are packed
                if (queueCount <= 5) {
                    pos -= 10 * index;
                } else if (queueCount <= 7) {
                    pos -= 8 * index;
                } else if (queueCount <= 10) {
                    pos -= 6 * index;
                } else if (queueCount <= 13) {
                    pos -= 5 * index;
                } else if (queueCount <= 17) {
                    pos -= 4 * index;
                } else if (queueCount <= 24) {
                    pos -= 3 * index;
                } else {
                    pos -= 2 * index;
                }
                // The highest index has the largest age, and each lower index is one tick younger.
                // Once an age is zero or less, every remaining lower index is too, so the loop
                // stops.
                int age = queueTimer - (queueCount - 1 - index);
                if (age <= 0) {
                    break;
                }
                // A new entry enters 40 px right of its place and moves 10 px left per frame until
                // it settles at age 5.
                switch (age) {
                    case 1:
                        pos += 40;
                        break;
                    case 2:
                        pos += 30;
                        break;
                    case 3:
                        pos += 20;
                        break;
                    case 4:
                        pos += 10;
                        break;
                    default:
                        break;
                }
                if (pass == 0 && queueRemoveTimers[index] <= 0) {
                    // At age 4 the sprite is pulled left by its full width and up by a quarter of
                    // its height. Drawing mode 2 marks a settled entry whose owner state is 22.
                    drawRotatedSpriteAlpha(logicalWidth + pos - (age == 4 ? getImageSize(FrameData.frames[199 + queueTypes[index]], 1) : 0),
                            33 - (age == 4 ? getImageSize(FrameData.frames[199 + queueTypes[index]], 2) >> 2 : 0), FrameData.frames[199 + queueTypes[index]],
                            queueRemoveTimers[index] > 0 && queueRemoveTimers[index] % 2 == 1 ? 3 : age >= 5 && kinds[queueOwners[index]] == 22 ? 2 : 0, age == 4 ? 0 : 0, 0,
                            0);
                }
                // Entries being removed are drawn in the second pass so they lie over the waiting
                // ones. Odd timer values draw mode 3, and even ones overlay the effect image
                // centred on the sprite, which makes them blink.
                if (pass == 1 && queueRemoveTimers[index] > 0) {
                    drawRotatedSpriteAlpha(logicalWidth + pos - (age == 4 ? getImageSize(FrameData.frames[199 + queueTypes[index]], 1) : 0),
                            33 - (age == 4 ? getImageSize(FrameData.frames[199 + queueTypes[index]], 2) >> 2 : 0), FrameData.frames[199 + queueTypes[index]],
                            queueRemoveTimers[index] > 0 && queueRemoveTimers[index] % 2 == 1 ? 3 : age >= 5 && kinds[queueOwners[index]] == 22 ? 2 : 0, age == 4 ? 0 : 0, 0,
                            0);
                    if (queueRemoveTimers[index] % 2 == 0) {
                        drawSprite(logicalWidth + pos + (getImageSize(FrameData.frames[199 + queueTypes[index]], 1) >> 1) - 3,
                                33 + (getImageSize(FrameData.frames[199 + queueTypes[index]], 2) >> 1) - 3, effectImages[93]);
                    }
                }
            }
        }
    }

    boolean isCellOpen(int cell) {
        // Also rejects steps past the top or bottom row, since those fall outside 0..76.
        if (cell >= 0 && cell < 77 && MapData.cellMap[chapter][cell] != -1 && roomRanks[chapter][MapData.cellMap[chapter][cell]] != 0) {
            return true;
        }
        return false;
    }

    // Recursively marks the cells that can be reached with the remaining action points
    void markReachable() {
        if (searchDepth > 6) {
            return;
        }
        searchDepth++;
        pathDirections[searchDepth] = 0;
        while (pathDirections[searchDepth] < 4) {
            // Direction 0 steps up a row (-11), 1 right (+1), 2 left (-1) and 3 down (+11) on the
            // 11-column grid.
            pathCells[searchDepth] = pathCells[searchDepth - 1] + (pathDirections[searchDepth] == 0 ? -11 : pathDirections[searchDepth] == 1 ? 1 : pathDirections[searchDepth] == 2 ? -1 : 11);
            // The path length may not exceed actionPoints, so 3 points mark at most three steps
            // out. Each step must leave a node whose state is above 1.
            if (actionPoints >= searchDepth && roomRanks[chapter][MapData.cellMap[chapter][pathCells[searchDepth - 1]]] > 1 && isCellOpen(pathCells[searchDepth])) {
                reachable[pathCells[searchDepth]] = 1;
                markReachable();
            }
            pathDirections[searchDepth]++;
        }
        searchDepth--;
    }

    /**
     * Modes 0-2 give 3 action points and reset movement. Modes 3-5 give 0 points and leave
     * movement alone. An actionPoints value of 50 always survives a reopen.
     */
    void openMapMenu() {
        // The cached background must be rebuilt because the tab may have changed.
        initialized = false;
        previousNode = currentNode;
        currentNode = roomId;
        switch (playModeEntry) {
            case 0:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                menuCursor = 0;
                break;
            case 1:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                menuCursor = 1;
                break;
            case 2:
                if (actionPoints != 50) {
                    actionPoints = 3;
                }
                resetMovement();
                menuCursor = 2;
                break;
            case 3:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                menuCursor = 0;
                break;
            case 4:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                menuCursor = 1;
                break;
            case 5:
                if (actionPoints != 50) {
                    actionPoints = 0;
                }
                menuCursor = 2;
                break;
            default:
                break;
        }
        selectTimer = 0;
        pageStart = 0;
        pageIndex = 0;
        listOffset = 0;
        // With 50 points every cell counts as reachable. Otherwise the map tab rebuilds the set on
        // its next paint.
        for (int cell = 0; cell < 77; cell++) {
            if (actionPoints == 50) {
                reachable[cell] = 1;
            } else {
                reachable[cell] = 0;
            }
        }
        // -1 makes paintMapTab re-seed the selection on the player's cell and rerun the
        // reachability search.
        cursorCell = -1;
        rightArrowOffset = 0;
        leftArrowOffset = 0;
    }

    /**
     * Lets the map tab's next paint step the cursor off the player's cell, and restarts the
     * marker blink.
     */
    void resetMovement() {
        autoStep = 1;
        moveDirection = 0;
        markerTick = 0;
    }

    /**
     * Empties the queue of enemies to defeat; the caller then sets its count to 0.
     */
    void clearQueue() {
        for (int i = 0; i < queueCount; i++) {
            queueTypes[i] = 0;
            queueOwners[i] = -1;
            queueRemoveTimers[i] = 0;
        }
        queueTimer = 0;
    }

    void paintMapMenu() {
        resetClip();
        // The static layer is drawn once and saved, and later frames only restore it. Anything
        // added here shows only after initialized is cleared again.
        if (!initialized) {
            beginBuffer();
            clearScreen();
            drawStaticHud();
            setClipRect(42, 30, logicalWidth, logicalHeight - 30 - 16);
            drawRoomBackdrop();
            setClipClamped(60, 66, canvasWidth - 60, canvasHeight - 73);
            drawTiledAlpha(24, 43, 46, logicalWidth, logicalHeight - 40, 1, 0, 0, 0);
            resetClip();
            graphics.setColor(2378154);
            graphics.fillRect(60, 25, 260, 49);
            graphics.setColor(2368597);
            graphics.drawRect(60, 25, 260, 49);
            switch (menuCursor) {
                case 0:
                    {
                        graphics.translate(69, 0);
                        drawScaledBox(8, 121, 167, 143, 0);
                        fillRectAt(14, 172, 217, 26, 0, 0, 0);
                        graphics.translate(-69, 0);
                        graphics.translate(30, -40);
                        drawScaledBox(originX - 80, 93, originX + 79, 137, 0);
                        int boxLeft = originX - 38;
                        int boxTop = 81;
                        drawScaledBox(boxLeft, boxTop, originX + 38 - 1, 93, 0);
                        drawSprite(originX, boxTop + 2, frames[1]);
                        graphics.translate(-30, 40);
                        break;
                    }
                default:
                    break;
            }
            initialized = true;
            endBuffer();
        } else {
            flushBuffer();
        }
        drawHud();
        drawSpriteAt(61, 18, fieldMenuImages[0]);
        drawTransformedSprite(320, 18, fieldMenuImages[0], 0, 0, 1, 0);
        for (int tab = 0; tab < 3; tab++) {
            // Tabs are 74 px apart around x 180, so tabs 0, 1 and 2 start at x 106, 180 and 254.
            drawSpriteAt(180 + (tab - 1) * 74, 19, buttonImages[14]);
            drawSpriteAt(190 + (tab - 1) * 74 - getImageSize(fieldMenuImages[1], 1) / 2, 27, tab == menuCursor ? fieldMenuImages[1] : fieldMenuImages[2]);
            graphics.setColor(16711680);
            graphics.drawString(tabLabels[tab], 175 + (tab - 1) * 74, 40, 0);
        }
        drawSpriteAt(182 + (menuCursor - 1) * 74, 20, buttonImages[15]);
        drawSpriteAt(154 + (menuCursor - 1) * 74, 26, fieldMenuImages[11 + threeFramePhase]);
        resetClip();
        // An arrow offset nudges its arrow for a single frame and then drops back to 0.
        if (actionPoints != 50) {
            drawSprite(50 - leftArrowOffset, 40, fieldMenuImages[9]);
            if (leftArrowOffset > 0) {
                leftArrowOffset = 0;
            }
            drawSprite(logicalWidth - 4 + rightArrowOffset - getImageSize(fieldMenuImages[10], 1), 40, fieldMenuImages[10]);
            if (rightArrowOffset > 0) {
                rightArrowOffset = 0;
            }
        }
        switch (menuCursor) {
            case 0:
                graphics.translate(-3, 6);
                paintItemTab();
                graphics.translate(3, -6);
                break;
            case 1:
                {
                    graphics.translate(60, -20);
                    paintMapTab();
                    // Distance is measured from the cell one row above the player's playerCell.
                    // For cursor cells on or below the player's row this gives one step too many,
                    // which the +1 in the label absorbs. For example, playerCell 27 and
                    // cursorCell 29 give 1 + 2 = 3, shown as 3 + 1 - 3 = 1 point left. The row
                    // above is taken as playerCell / 11 - 1, so the player's top row works too.
                    int distance = abs(cursorCell / 11 - (playerCell / 11 - 1)) + abs(cursorCell % 11 - playerCell % 11);
                    // A cursor in a row above the player's one comes out two steps short. For
                    // example, playerCell 27 and cursorCell 16 give 0, raised here to 2.
                    if (playerCell > (cursorCell / 11 + 1) * 11 - 1) {
                        distance += 2;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString("\u884c\u52a8\u529b:" + (actionPoints + 1 - distance) + "/" + actionPoints, 140, 240, 0);
                    graphics.translate(-60, 20);
                    // Bit value 4 of tipsShown hides the bottom bar and its text.
                    if ((tipsShown & 4) == 0) {
                        drawDialoguePanel(canvasHeight - 64, 64, 1);
                        drawPortrait(2, logicalHeight - portraitOffset, portraitImages[7]);
                        drawWrappedText(46, logicalHeight - dialogueTextOffset, 166, 30, GameText.dialogues[56], pageStart, getWhiteColor());
                        drawSoftKeys(1, 0, 0);
                    }
                    break;
                }
            case 2:
                graphics.translate(25, 7);
                paintOptionsTab();
                graphics.translate(-25, -7);
                break;
            default:
                break;
        }
    }

    void paintItemTab() {
        if (pendingAction != 0) {
            if (pendingAction == 1) {
                // Slots from 18 up read equipmentSlots, and lower slots read itemSlots.
                switch (itemCursor >= 16 ? equipmentSlots[itemCursor - 18] : itemSlots[itemCursor]) {
                    case 18:
                        // Item 18 cannot be used twice; 50 points mean it is already active.
                        if (actionPoints == 50) {
                            titleText = "\u6b63\u5728\u4f7f\u7528\u4e2d.";
                            subtitleText = "";
                            detailText = "";
                            dialogType = 2;
                            break;
                        }
                        // With 0 points, item 18 is refused on one fixed node per map.
                        if (actionPoints == 0 && (chapter == 0 && currentNode == 34 || chapter == 1 && currentNode == 40 || chapter == 2 && currentNode == 46
                                || chapter == 3 && currentNode == 18 || chapter == 4 && currentNode == 30)) {
                            titleText = "\u4e0d\u80fd\u4f7f\u7528.";
                            subtitleText = "";
                            detailText = "";
                            dialogType = 2;
                            break;
                        }
                        itemUsed = 1;
                        addRadioCharge(-1);
                        // 50 is the value that marks every cell reachable and hides the tab
                        // arrows.
                        actionPoints = 50;
                        currentNode = previousNode;
                        switch (playModeEntry) {
                            case 3:
                            case 4:
                            case 5:
                                playerX = -screenOffsetX + 45;
                                break;
                            default:
                                resetMovement();
                                clearQueue();
                                queueCount = 0;
                                break;
                        }
                        if (playerState == 32) {
                            playerNextState = 0;
                        }
                        resultFlag = 1;
                        initialized = false;
                        sceneFrame = 0;
                        // Maps from index 3 up use the larger travel cost.
                        sceneId = 50000;
                        if (chapter >= 3) {
                            sceneId = 55000;
                        }
                        lockView = 1;
                        armed = 1;
                        playerClamped = 1;
                        break;
                    default:
                        break;
                }
            }
            // Any command is consumed after a single paint, even if it did nothing.
            pendingAction = 0;
        }
        if (itemSlots[2] != -1) {
            infoText = GameText.itemNames[itemSlots[2]];
            infoText = infoText + "::";
            // Only item 17 shows its cost, taken from boltCosts[2] because it sits in slot 2.
            if (itemSlots[2] == 17) {
                statusText = "" + boltCosts[2];
                if (itemSlots[2] == 17) {
                    infoText = infoText + "\u9700\u8981" + statusText;
                } else {
                    infoText = infoText + statusText;
                }
            }
            infoText = infoText + GameText.itemDescriptions[itemSlots[2]];
            infoLength = infoText.length() + 2;
            graphics.translate(73, -8);
            setClipRect(11, 124, 153, 144);
            // the text is drawn twice so that it scrolls seamlessly
            drawText(11 - (frameCounter > 15 ? frameCounter - 15 : 0) * 2, 127, infoText, getWhiteColor(), 1);
            drawText(11 - (frameCounter > 15 ? frameCounter - 15 : 0) * 2 + font.stringWidth(infoText), 127, infoText, getWhiteColor(), 1);
            resetClip();
            graphics.translate(-73, 8);
            // The scroll restarts once the text has moved past its full width. For 200 px of text
            // that happens when frameCounter goes above 115.
            if ((frameCounter - 15) * 2 > font.stringWidth(infoText)) {
                frameCounter = 0;
            }
        }
        graphics.translate(60, -25);
        for (int slot = 0; slot < 16; slot++) {
            if (slot == 2) {
                // The grid has 8 slots per row on a 27 px pitch, so slot 10 would sit at 110, 154.
                // Only slot 2 is drawn.
                drawSpriteAt(56 + slot % 8 * 27, 127 + slot / 8 * 27, buttonImages[16]);
                if (itemSlots[slot] != -1) {
                    // Item icons start at frames[3], and item 18 gets an extra overlay chosen
                    // by radioCharges.
                    drawSpriteAt(59 + slot % 8 * 27, 129 + slot / 8 * 27, frames[itemSlots[slot] + 3]);
                    if (itemSlots[slot] == 18) {
                        drawSpriteAt(59 + slot % 8 * 27, 129 + slot / 8 * 27, frames[22 + radioCharges]);
                    }
                }
            }
        }
        if (dialogType == 0) {
            // Steps the blink through the cycle 0, 2, 1, 3, 0.
            switch (cursorBlink) {
                case 0:
                    cursorBlink = 2;
                    break;
                case 1:
                    cursorBlink = 3;
                    break;
                case 2:
                    cursorBlink = 1;
                    break;
                default:
                    cursorBlink = 0;
                    break;
            }
            drawSpriteAt(109, 126, buttonImages[17 + animPhase]);
            drawSpriteAt(114, 119, buttonImages[14]);
            drawSpriteAt(116, 120, buttonImages[15]);
        } else {
            // While a dialog is up this cancels the frame's count, so the description holds still.
            frameCounter--;
        }
        graphics.translate(-60, 25);
    }

    void paintMapTab() {
        // Cell c sits at column c % 11 and row c / 11, with column 5, row 2 as the anchor. For
        // example, cell 0 lands at x 17 with base y 116.
        for (int cell = 0; cell < 77; cell++) {
            if (MapData.cellMap[chapter][cell] != -1) {
                // With no action points the player is still shown on previousNode, because opening
                // the menu already moved currentNode to the target.
                if (MapData.cellMap[chapter][cell] == (actionPoints < 1 ? previousNode : currentNode)) {
                    playerCell = cell;
                    if (cursorCell == -1) {
                        cursorCell = playerCell;
                        // With 50 points the search is skipped, since every cell is already
                        // marked.
                        if (actionPoints != 50) {
                            searchDepth = 0;
                            pathCells[0] = cursorCell;
                            reachable[cursorCell] = 1;
                            markReachable();
                        }
                        // Tries directions -1 to -4 in turn and stops at the first one after which
                        // the selection has left the player's cell.
                        if (autoStep != 0) {
                            autoStep = 0;
                            moveDirection = -1;
                            moveStep(moveDirection);
                            if (cursorCell == playerCell) {
                                moveDirection = -2;
                                moveStep(moveDirection);
                                if (cursorCell == playerCell) {
                                    moveDirection = -3;
                                    moveStep(moveDirection);
                                    if (cursorCell == playerCell) {
                                        moveDirection = -4;
                                        moveStep(moveDirection);
                                    }
                                }
                            }
                        }
                    }
                    // Frames 0-2 and the later frames use different sprites and shift by 1 px, so
                    // the figure bobs.
                    drawSpriteAt(111 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2),
                            154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 1 : 2),
                            cellSprites[sixFramePhase < 3 ? 19 : 20]);
                    if (actionPoints == 50) {
                        drawSpriteAt(112 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2) + getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 1) / 2
                                - getImageSize(buttonImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 0 : 1) - 13,
                                frames[21]);
                        drawSpriteAt(111 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2) + getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 1) / 2
                                - getImageSize(buttonImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 0 : 1) - 18,
                                buttonImages[14]);
                        drawSpriteAt(111 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2) + getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 1) / 2
                                - getImageSize(buttonImages[15], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 0 : 1) - 17,
                                buttonImages[15]);
                    } else {
                        drawSpriteAt(111 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2) + getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 1) / 2
                                - getImageSize(buttonImages[14], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 0 : 1) - 5,
                                buttonImages[14]);
                        drawSpriteAt(111 + (cell % 11 - 5) * 19 - (sixFramePhase < 3 ? 1 : 2) + getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 1) / 2
                                - getImageSize(buttonImages[15], 1) / 2,
                                154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[sixFramePhase < 3 ? 19 : 20], 2) + (sixFramePhase < 3 ? 0 : 1) - 4,
                                buttonImages[15]);
                    }
                }
                // A state-1 node outside the reachable set is drawn darkened by -16.
                if (roomRanks[chapter][MapData.cellMap[chapter][cell]] == 1) {
                    if (actionPoints != 50 && reachable[cell] == 0) {
                        drawImageShaded(112 + (cell % 11 - 5) * 19, 154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[15], 2), cellSprites[15], -16);
                    } else {
                        drawSpriteAt(112 + (cell % 11 - 5) * 19, 154 + (cell / 11 - 2) * 19 - getImageSize(cellSprites[15], 2), cellSprites[15]);
                    }
                }
                if (roomRanks[chapter][MapData.cellMap[chapter][cell]] > 1) {
                    if (MapData.cellMap[chapter][cell] == 0) {
                        drawSpriteAt(112 + (cell % 11 - 5) * 19, 137 + (cell / 11 - 2) * 19, cellSprites[18]);
                    } else if (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] != 7 && MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] != 28 && MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] != 29) {
                        if (actionPoints != 50 && reachable[cell] == 0) {
                            drawImageShaded(112 + (cell % 11 - 5) * 19,
                                    154 + (cell / 11 - 2) * 19
                                    - getImageSize(cellSprites[min(2, (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] - 3) % 5) + chapter * 3], 2),
                                    cellSprites[min(2, (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] - 3) % 5) + chapter * 3], -16);
                        } else {
                            drawSpriteAt(112 + (cell % 11 - 5) * 19,
                                    154 + (cell / 11 - 2) * 19
                                    - getImageSize(cellSprites[min(2, (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] - 3) % 5) + chapter * 3], 2),
                                    cellSprites[min(2, (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]] - 3) % 5) + chapter * 3]);
                        }
                        // The selected node blinks for ticks 0 to 8, then markerTick stays at -1.
                        // The count does not advance while markerPaused is set.
                        if (markerTick >= 0 && cell == cursorCell) {
                            if (markerPaused == 0) {
                                markerTick++;
                            }
                            blinkFlag = 1;
                            if (markerTick >= 9) {
                                markerTick = -1;
                            }
                        } else {
                            blinkFlag = 0;
                        }
                        markerImage = roomRanks[chapter][MapData.cellMap[chapter][cell]] + 19;
                        // These node types share marker image 26 whatever their state.
                        switch (MapData.nodeTypes[chapter][MapData.cellMap[chapter][cell]]) {
                            case 5:
                            case 11:
                            case 15:
                            case 18:
                            case 23:
                                markerImage = 26;
                                break;
                            default:
                                break;
                        }
                        drawTransformedSprite(116 + (cell % 11 - 5) * 19, 148 + (cell / 11 - 2) * 19, cellSprites[markerImage], 0, blinkFlag, 0, 0);
                    } else {
                        drawSpriteAt(112 + (cell % 11 - 5) * 19, 137 + (cell / 11 - 2) * 19, cellSprites[history[chapter] > 1 ? 16 : 17]);
                    }
                }
            }
        }
    }

    void paintOptionsTab() {
        // A confirmChoice of 6 falls through to the plain list below, drawn without the pointer
        // while the confirm dialog is up.
        if (confirmChoice >= 4 && confirmChoice != 6) {
            if (confirmChoice == 4) {
                drawScaledBox(originX - 80, originY - 25, originX + 79, originY + 65, 0);
                drawScaledBox(originX - 24, originY - 48, originX + 23, originY - 26, 0);
                drawText(originX - 10, originY - 43, "\u9009\u9879", getWhiteColor(), 1);
                // The pointer tracks the option rows 19 pixels apart, so optionIndex 1 puts it at
                // originY + 10.
                drawRotatedSprite(originX - 44, originY + 1 - 10 + 19 * optionIndex, iconImages[8], 0, 0, 1, 3);
                int j;
                for (j = 0; j < 2; j++) {
                    drawText(originX - 24, originY - 15 + j * 19, GameText.settingLabels[j], j == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                }
                if (soundEnabled == 0) {
                    statusText = "\u5173";
                } else {
                    statusText = "\u5f00";
                }
                drawText(originX + 30, originY - 15, statusText, 0 == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                drawText(originX + 30, originY + 9 - 5, speed == 2 ? "\u5feb" : speed == 1 ? "\u4e2d" : "\u6162", 1 == optionIndex ? getYellowColor() : getWhiteColor(), 1);
                drawText(originX + 79 - 3, originY + 50, "\u8fd4\u56de", getWhiteColor(), 2);
            } else if (confirmChoice == 5) {
                drawScaledBox(originX - 80, originY - 80 + 18, originX + 79, originY + 90, 0);
                drawScaledBox(originX - 24, originY - 103 + 18, originX + 23, originY - 81 + 18, 0);
                drawText(originX - 10, originY - 97 + 18, "\u5e2e\u52a9", getWhiteColor(), 1);
                showPageArrow = 0;
                drawText(originX - 70 + 5, originY - 50, GameText.helpTitles[helpPage], getWhiteColor(), 1);
                drawWrappedText(originX - 70 + 7, originY - 34, 138, 102, GameText.helpTexts[helpPage], 0, getWhiteColor());
                drawText(originX, originY + 64, "" + (helpPage + 1) + "/" + (15 + progressFlags[5]), getWhiteColor(), 0);
                drawText(originX, originY + 74, "\u2190\u524d\u9875  \u53f3\u952e:\u8fd4\u56de  \u4e0b\u9875\u2192", getWhiteColor(), 0);
            }
        } else {
            drawScaledBox(originX - 80, originY - 25, originX + 79, originY + 65, 0);
            if (confirmChoice != 6) {
                drawRotatedSprite(originX - 40, originY - 12 + 1 + 19 * confirmChoice, iconImages[8], 0, 0, 1, 3);
            }
            for (int k = 0; k < 4; k++) {
                drawText(originX - 20, originY - 17 + k * 19, GameText.mainMenuItems[k], k == confirmChoice ? getYellowColor() : getWhiteColor(), 1);
            }
        }
        // A pending action is used once and cleared. It always parks the list on entry 3 and only
        // changes state when confirmStep is below 1.
        if (pendingAction != 0) {
            confirmChoice = 3;
            if (pendingAction == 1 && confirmStep < 1) {
                introFrame = 1100;
                blinkState = 10;
                gameState = 3;
                menuCursor = 0;
                if (saveMarker == 671289) {
                    if (scrollTimer == 0) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 2;
                    }
                    selected = -1;
                }
                initialized = false;
            }
            pendingAction = 0;
        }
        // Leaving the confirm dialog with -7 returns the cursor to the entry that opened it.
        if (confirmChoice == 6 && lastKeyCode == -7) {
            confirmChoice = 3;
        }
    }

    /**
     * Moves the map cursor one cell for an arrow key or 2/4/6/8, within the action points and
     * along the exits of the node under the cursor.
     */
    void moveStep(int keyCode) {
        switch (keyCode) {
        case -4:
        case 104:
            // A move needs the direction bit on the current cell, and a Manhattan
            // distance from playerCell of at most actionPoints over the 11-wide grid.
            // For example, cell 13 to cell 25 is 1 row plus 1 column, which is 2.
            // It also needs one of the two cells to have a kind above 1, a
            // destination inside the 77 cells that is not -1, and either a visited
            // destination or actionPoints at 50.
            if ((cellFlags[roomId] & 4) == 4
                    && abs(playerCell / 11 - (cursorCell + 1) / 11) + abs(playerCell % 11 - (cursorCell + 1) % 11) <= actionPoints
                    && (roomRanks[chapter][MapData.cellMap[chapter][cursorCell]] > 1 || roomRanks[chapter][MapData.cellMap[chapter][cursorCell + 1]] > 1) && cursorCell + 1 < 77
                    && MapData.cellMap[chapter][cursorCell + 1] != -1 && (actionPoints == 50 || reachable[cursorCell + 1] != 0)) {
                cursorCell++;
                roomId = MapData.cellMap[chapter][cursorCell];
            }
            break;
        case -3:
        case 102:
            // Same rules as the +1 move, using bit 1 and the cell to the left.
            if ((cellFlags[roomId] & 1) == 1
                    && abs(playerCell / 11 - (cursorCell - 1) / 11) + abs(playerCell % 11 - (cursorCell - 1) % 11) <= actionPoints
                    && (roomRanks[chapter][MapData.cellMap[chapter][cursorCell]] > 1 || roomRanks[chapter][MapData.cellMap[chapter][cursorCell - 1]] > 1) && cursorCell - 1 >= 0
                    && MapData.cellMap[chapter][cursorCell - 1] != -1 && (actionPoints == 50 || reachable[cursorCell - 1] != 0)) {
                cursorCell--;
                roomId = MapData.cellMap[chapter][cursorCell];
            }
            break;
        case -2:
        case 98:
            // Same rules with bit 8, one full row of 11 further on.
            if ((cellFlags[roomId] & 8) == 8
                    && abs(playerCell / 11 - (cursorCell + 11) / 11) + abs(playerCell % 11 - (cursorCell + 11) % 11) <= actionPoints
                    && (roomRanks[chapter][MapData.cellMap[chapter][cursorCell]] > 1 || roomRanks[chapter][MapData.cellMap[chapter][cursorCell + 11]] > 1) && cursorCell + 11 < 77
                    && MapData.cellMap[chapter][cursorCell + 11] != -1 && (actionPoints == 50 || reachable[cursorCell + 11] != 0)) {
                cursorCell += 11;
                roomId = MapData.cellMap[chapter][cursorCell];
            }
            break;
        case -1:
        case 116:
            // Same rules with bit 2, one row of 11 back.
            if ((cellFlags[roomId] & 2) == 2
                    && abs(playerCell / 11 - (cursorCell - 11) / 11) + abs(playerCell % 11 - (cursorCell - 11) % 11) <= actionPoints
                    && (roomRanks[chapter][MapData.cellMap[chapter][cursorCell]] > 1 || roomRanks[chapter][MapData.cellMap[chapter][cursorCell - 11]] > 1) && cursorCell - 11 >= 0
                    && MapData.cellMap[chapter][cursorCell - 11] != -1 && (actionPoints == 50 || reachable[cursorCell - 11] != 0)) {
                cursorCell -= 11;
                roomId = MapData.cellMap[chapter][cursorCell];
            }
            break;
            default:
                break;
        }
    }

    void handleMapMenuKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // itemCursor is set and no panel change happens. The same key then reaches the
                // panel 2 switch below, which closes options back to entry 1 or help back to entry
                // 2.
                if (menuCursor == 2 && confirmChoice >= 4) {
                    itemCursor = 1;
                    break;
                }
                switch (playModeEntry) {
                    case 3:
                    case 4:
                    case 5:
                        roomId = currentNode;
                        nextPlayMode = 1;
                        playModeEntry = 7;
                        break;
                    default:
                        menuCursor = 1;
                        initialized = false;
                        break;
                }
                break;

            case 114:
                // switch to the previous of the three panels
                if (confirmChoice != 4 && confirmChoice != 5 && actionPoints != 50) {
                    // Adding 2 modulo 3 steps back without going negative, so 0 goes to 2, 1 to 0
                    // and 2 to 1.
                    menuCursor = (menuCursor + 2) % 3;
                    leftArrowOffset = 1;
                    initialized = false;
                    // Entering the list panel always starts the cursor on its first entry.
                    if (menuCursor == 2) {
                        confirmChoice = 0;
                    }
                }
                // This runs even when switching was blocked, so panel 0 always gets itemCursor 2
                // on these keys.
                if (menuCursor == 0) {
                    itemCursor = 2;
                }
                break;

            case 121:
                // switch to the next of the three panels
                if (confirmChoice != 4 && confirmChoice != 5 && actionPoints != 50) {
                    menuCursor = (menuCursor + 1) % 3;
                    rightArrowOffset = 1;
                    initialized = false;
                    if (menuCursor == 2) {
                        confirmChoice = 0;
                    }
                }
                if (menuCursor == 0) {
                    itemCursor = 2;
                }
                break;

            default:
                break;
        }
        switch (menuCursor) {
            case 0:
                switch (keyCode) {
                    case -5:
                    case 103:
                        // An empty slot (-1) holds no item to name or use.
                        if (itemCursor >= 0 && itemCursor <= 16 && itemSlots[itemCursor] == -1) {
                            break;
                        }
                        if (itemCursor >= 0) {

                            // The ternary binds before ||. Codes above 16 test only equipmentSlots
                            // at itemCursor - 18, and lower codes test itemSlots together with
                            // radioCharges. The same index picks the item name below.
                            if (itemCursor > 16 ? equipmentSlots[itemCursor - 18] == 0 : itemSlots[itemCursor] != 18 || radioCharges != 0) {

                                titleText = ("要使用'" + GameText.itemNames[itemCursor > 16 ? equipmentSlots[itemCursor - 18] : itemSlots[itemCursor]] + "'吗?");
                                subtitleText = " ";
                                dialogType = 1;
                                dialogChoice = 0;
                            } else {
                                titleText = ("电量不足.");
                                subtitleText = " ";
                                detailText = ("");
                                dialogType = 2;
                            }
                        } else {
                            // A negative itemCursor is reset to 0 instead of opening a dialog.
                            itemCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                if (!waiting) {
                    switch (keyCode) {
                        case -5:
                        case 103:
                            // When confirmed is 0 the boss-timer path below is never reached.
                            // Either way actionPoints ends at 3 after this action.
                            if (scrollTimer == 0) {
                                if (roomId == 0 && actionPoints == 50) {
                                    nextPlayMode = 4;
                                } else {
                                    releaseImages();
                                    nextPlayMode = 1;
                                    switch (playModeEntry) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            roomId = currentNode;
                                            playModeEntry = 7;
                                            break;
                                        default:
                                            playModeEntry = 6;
                                            break;
                                    }
                                }
                                actionPoints = 3;
                                break;
                            }
                            // Once confirmed is set, only targets below 11 act. Higher targets set
                            // confirmStep, which keeps the pending action in paintOptionsTab from firing.
                            if (roomId < 11) {
                                if (roomId == 0 && actionPoints == 50) {
                                    nextPlayMode = 4;
                                } else {
                                    releaseImages();
                                    nextPlayMode = 1;
                                    switch (playModeEntry) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            roomId = currentNode;
                                            playModeEntry = 7;
                                            break;
                                        default:
                                            playModeEntry = 6;
                                            break;
                                    }
                                }
                                actionPoints = 3;
                                break;
                            }
                            confirmStep = 1;
                            break;
                        case -4:
                        case 104:
                        case -3:
                        case 102:
                        case -2:
                        case 98:
                        case -1:
                        case 116:
                            moveStep(keyCode);
                            break;
                        case 106:
                            if (cheatsEnabled) {
                                history[chapter] = 1;
                            }
                            break;
                        case 117:
                            // actionPoints is set to 50, which lifts the visited requirement on moves.
                            // The current cell becomes the origin for distance checks.
                            if (cheatsEnabled) {
                                completeRoom();
                                actionPoints = 50;
                                markReachable();
                                roomRanks[chapter][roomId] = 2;
                                playerCell = cursorCell;
                                missedKeyIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 2:
                if (confirmChoice < 4) {
                    switch (keyCode) {
                        case -5:
                        case 103:
                            switch (confirmChoice) {
                                case 0:
                                    if (actionPoints < 1) {
                                        roomId = currentNode;
                                        nextPlayMode = 1;
                                        playModeEntry = 7;
                                        break;
                                    }
                                    menuCursor = 1;
                                    break;
                                case 1:
                                    confirmChoice = 4;
                                    optionIndex = 0;
                                    break;
                                case 2:
                                    confirmChoice = 5;
                                    helpPage = 0;
                                    pageTicks = 18;
                                    break;
                                case 3:
                                    confirmChoice = 6;
                                    titleText = ("要移动到主菜单吗?");
                                    subtitleText = " ";
                                    detailText = ("");
                                    dialogType = 1;
                                    dialogChoice = 1;
                                    break;
                                default:
                                    break;
                            }
                            // Returning keeps the same fire key from also acting on the panel just
                            // opened. Without it, opening options would toggle its first setting
                            // at once.
                            return;
                        case -2:
                        case -1:
                        case 98:
                        case 116:
                            // Up adds 3, which is -1 modulo 4, so entry 0 wraps to 3. Down adds 1.
                            confirmChoice = (confirmChoice + ((keyCode != -1) && (keyCode != 116) ? 1 : 3)) % 4;
                            break;
                        default:
                            break;
                    }
                }
                switch (confirmChoice) {
                    case 4:
                        switch (keyCode) {
                            case -7:
                                confirmChoice = 1;
                                break;
                            case -5:
                            case -4:
                            case -3:
                            case 102:
                            case 103:
                            case 104:
                                switch (optionIndex) {
                                    case 0:
                                        // Toggling off calls stopSound. Toggling on closes the
                                        // last player and plays sound 1.
                                        if (soundEnabled == 1) {
                                            soundEnabled = 0;
                                            stopSound();
                                            break;
                                        }
                                        soundEnabled = 1;
                                        engine.close();
                                        playSound(1, true, 0);
                                        break;
                                    case 1:
                                        // Left adds 2, which is -1 modulo 3. Fire and right add 1,
                                        // cycling speed through the three labels drawn in
                                        // paintOptionsTab.
                                        speed = (speed + ((keyCode != -3) && (keyCode != 102) ? 1 : 2)) % 3;
                                        break;
                                    default:
                                        break;
                                }
                                // All three settings are written back and saved after every
                                // activation, even if none changed.
                                savedState[3] = soundEnabled;
                                savedState[4] = vibrationEnabled;
                                savedState[5] = speed;
                                host.saveSettings();
                                break;
                            case -2:
                            case -1:
                            case 98:
                            case 116:
                                // Both directions add 1, which is enough to toggle between the two
                                // rows.
                                optionIndex = (optionIndex + ((keyCode != -1) && (keyCode != 116) ? 1 : 1)) % 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (keyCode) {
                            case -7:
                                confirmChoice = 2;
                                break;
                            case -4:
                            case 104:
                                // The page count is 15 plus progressFlags[5]. Adding count - 1
                                // steps back, so page 0 wraps to 14 when the count is 15.
                                helpPage = (helpPage + 1) % (15 + progressFlags[5]);
                                break;
                            case -3:
                            case 102:
                                helpPage = (helpPage + (15 + progressFlags[5] - 1)) % (15 + progressFlags[5]);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    void enterLab() {
        pageStart = 0;
        screenState = 0;
        // No entry is chosen yet: the menu's message box goes on with the greeting, which state 0
        // leaves as soon as its last page is drawn.
        menuCursor = -1;
        greetingHint = 0;
        // greetingHint is set to 32 only when hp was below full before the refill.
        if (hp != maxHp) {
            greetingHint = 32;
        }
        displayedHp = hp = maxHp;
        energy = 0;
        displayedEnergy = 0;
        currentLimit = maxEnergy;
        levelUpTimer = 0;
        for (int j = 0; j < 4; j++) {
            slideOffsets[j] = 0;
            displayedLevels[j] = skillLevels[j];
            // Progress within the bracket from barTiers[skillLevels[j]] to barTiers[skillLevels[j] + 1]
            // is scaled to 0..86. For example, bounds of 100 and 200 with an end value of 150 give
            // 50 * 86 / 100 = 43. max(1, ...) avoids division by zero when both bounds are equal, and
            // skillLevels[j] + 1 must stay inside barTiers.
            displayedValues[j] = (skillProgress[j] - barTiers[skillLevels[j]]) * 86 / max(1, barTiers[skillLevels[j] + 1] - barTiers[skillLevels[j]]);
        }
        sceneId = 0;
        effectStep[0] = 0;
        initialized = false;
    }

    @SuppressWarnings("fallthrough")
    void paintLab() {
    	int i=0;
        // Counts every call, including the frame that fills the buffer.
        this.recordLength++;
        if(!this.initialized){
        	this.initialized=true;
            // The static panel for the current screenState and menuCursor is drawn into the buffer only
            // once. Later frames just flush it, so anything that changes it needs initialized set
            // back to false.
            this.beginBuffer();
            this.board.drawBackdrop(0);
            if(this.screenState==2){
            	this.drawStatusBars();
            	this.drawHeader();
            }
            if(this.screenState==2){
            	switch(this.menuCursor){
            	// Page 0 background: four rows 25 pixels apart, each showing icon
            	// labImages[19..22] with labImages[31] below it.
            	case 0:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	// Every translate in this block is undone by its opposite before the case
                	// ends, so later drawing works in untranslated coordinates.
                	this.graphics.translate(65,-32);
            		this.drawFrameInset(7,54,236,197);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(25,0);
                	for(i=0;i<4;i++){
                        this.drawSprite(this.originX-79,this.originY-58+i*25,this.labImages[19+i]);
                        this.drawSprite(this.originX-79,this.originY-47+i*25,this.labImages[31]);
                	}
                	this.graphics.translate(-25,0);
            	break;
            	case 1:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	this.graphics.translate(65,-32);
            		this.drawFrameInset(7,54,236,197);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(25,10);
                	for(i=0;i<4;i++){
                		if(i==0){
                            this.drawSprite(this.originX-64,this.originY-56+i*25,this.labImages[33]);
                		}else{
                            this.drawSprite(this.originX-69,this.originY-53+i*25,this.labImages[44]);
                    		this.graphics.translate(20,-10);
                    		this.drawTextAt(this.originX-43,this.originY-35+i*35,"x",this.getWhiteColor(),0);
                    		if(i==1){
                                this.drawNumberAt(this.originX-30,this.originY-29+i*35,1,1,2,1);
                    		}else if(i==2){
                                this.drawNumberAt(this.originX-30,this.originY-29+i*35,3,1,2,1);
                    		}else if(i==3){
                                this.drawNumberAt(this.originX-30,this.originY-29+i*35,10,1,2,1);
                    		}
                    		this.graphics.translate(-20,10);
                		}
                        this.drawSprite(this.originX+10,this.originY-56+i*25,this.buttonImages[23]);
                		this.graphics.translate(20,-10);
                		if(i==0){
                            this.drawNumberAt(this.originX+100,this.originY-30+i*35,2,1,2,1);
                		}else if(i==1){
                            this.drawNumberAt(this.originX+100,this.originY-30+i*35,2,1,2,1);
                		}else if(i==2){
                            this.drawNumberAt(this.originX+100,this.originY-30+i*35,5,1,2,1);
                		}else if(i==3){
                            this.drawNumberAt(this.originX+100,this.originY-30+i*35,15,1,2,1);
                		}
                		this.graphics.translate(-20,10);
                	}
                	this.graphics.translate(-25,-10);
            	break;
            	case 2:
                	this.graphics.setColor(2368597);
                	this.graphics.fillRect(61,25,260,150);
                	this.graphics.translate(65,-32);
            		this.drawFrameInset(6,73,237,174);
                	this.graphics.translate(-65,32);
                	this.graphics.translate(24,6);
                	for(i=0;i<2;i++){
                		if(i==0){
                            this.fillScaledRect(this.originX-77,this.originY-42+i*35,23,23,146,182,255);
                            this.drawRectScaled(this.originX-77,this.originY-42+i*35,23,23,255,255,255);
                		}else if(i==1){
                            this.fillScaledRect(this.originX-77,this.originY-42+i*35,23,23,255,146,85);
                            this.drawRectScaled(this.originX-77,this.originY-42+i*35,23,23,255,255,255);
                		}
                        // Icons buttonImages[9] and [10] for the two rows.
                        this.drawSprite(this.originX-74,this.originY-37+i*35,this.buttonImages[i+9]);
                        this.drawRotatedSprite(this.originX-82,this.originY-35+i*35+10,this.buttonImages[14],0,0,0,3);
                	}
                	this.graphics.translate(-24,-6);
            	break;
            	default:
            		;
            	}
            }
            this.endBuffer();
        }else{
            this.flushBuffer();
        }
        if(this.screenState==2){
        	this.drawHealthAndEnergy();
        	this.drawStatusBar();
        }
	    switch(this.screenState){
	    case 1:
            for(i=0;i<4;i++){
                this.graphics.setColor(16777215);
                this.graphics.fillRoundRect(110,40+i*35,100,30,10,10);
                this.graphics.setStrokeStyle(1);
                this.graphics.setColor(61,141,251);
                this.graphics.drawRoundRect(112,42+i*35,96,26,10,10);
                this.graphics.setColor(0);
                this.graphics.drawRoundRect(110,40+i*35,100,30,10,10);
            	// The selected entry is drawn in red, the rest in blue.
            	if(this.menuCursor==i){
                    this.graphics.setColor(16711680);
            	}else{
                    this.graphics.setColor(255);
            	}
                this.graphics.drawString(this.labMenuItems[i],130,47+i*35,0);
            }
    		switch(this.menuCursor){
            default:
                this.resetClip();
                this.drawDialoguePanel(this.canvasHeight-64,64,1);
                this.drawPortrait(2,this.logicalHeight-this.portraitOffset,this.portraitImages[7]);
                // With menuCursor -1 the pending hintIndex message is shown; a chosen entry shows
                // message 2+menuCursor.
                this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[(this.menuCursor==-1?this.hintIndex:2+this.menuCursor)],this.pageStart,this.getWhiteColor());
	            if(this.nextPageStart==-1){
	            	this.showPageArrow=0;
	            }else{
	            	this.showPageArrow=1;
	            }
                // Soft key variant 1 is used only while an entry 0 to 3 is selected.
                if(this.menuCursor<0||this.menuCursor>=4){
                    this.drawSoftKeys(4,0,0);
                }else{
                    this.drawSoftKeys(4,0,1);
                }
	            break;
    		}
	    break;
	    case 0:
	    case -1:
	    	// Message choice: 31 when playerDefeated is nonzero, otherwise 30 in screenState -1. In
	    	// screenState 0 it is greetingHint plus one when hasBonus is zero, or greetingHint
	    	// alone.
	    	this.hintIndex=(this.playerDefeated==0?(this.screenState==0?(this.hasBonus==0?1+this.greetingHint:this.greetingHint):30):31);
            this.drawDialoguePanel(this.canvasHeight-64,64,1);
            this.drawPortrait(2,this.logicalHeight-this.portraitOffset,this.portraitImages[7]);
            this.showPageArrow=1;
            this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[this.hintIndex],this.pageStart,this.getWhiteColor());
	        // The message is drawn with showPageArrow 1. Afterwards showPageArrow follows nextPageStart, 0
	        // for -1.
	        this.showPageArrow=this.nextPageStart==-1?0:1;
	        this.drawSoftKeys(1,0,0);
	        // Confirming one of messages 0, 1, 32 or 33 advances screenState, from -1 to 0 or from 0 to
	        // the menu state 1.
	        if(this.nextPageStart==-1&&(this.hintIndex==0||this.hintIndex==1||this.hintIndex==32||this.hintIndex==33)){
	        	this.screenState++;
	        }
	    break;
	    case 2:
		switch(this.menuCursor){
		    	case 0:
		            if(this.pendingAction!=0){
		                // Spends one gauge point to add one progress step, but only while progress
		                // is below the next tier. Zeroing the shown width makes the bar regrow
		                // from empty on the following frames.
		                if(this.pendingAction==1&&this.skillBolts[this.itemCursor]<this.boltTiers[this.displayedLevels[this.itemCursor]+1]){
		                    this.skillBolts[this.itemCursor]=this.skillBolts[this.itemCursor]+1;
		                    this.boltCount--;
		                    this.displayedValues[this.itemCursor]=0;
		                    this.host.save();
		                }
		                this.pendingAction=0;
		            }
		            
		            int targetWidth=0,shownWidth=0,index=0;
		            for(index=0;index<4;index++){
		                // Pixel width of the target bar for this row: progress past the current
		                // level's start, scaled to a 119-pixel track. With barTiers 100 and 300
		                // around the level and skillProgress 200, targetWidth is 100*119/200 = 59.
		                // barTiers needs an entry at displayedLevels+1, so seven entries once a row
		                // reaches level 5.
		                targetWidth=(this.skillProgress[index]-this.barTiers[this.displayedLevels[index]])*119/(this.barTiers[this.displayedLevels[index]+1]-this.barTiers[this.displayedLevels[index]]);
		                shownWidth=this.displayedValues[index];
		                
			            this.graphics.translate(0,10);
			            this.graphics.translate(65,-40);
			            if(this.displayedLevels[index]>0){
	                        this.setClipClamped(44,81+index*35,4*this.displayedLevels[index],7);
	                        this.drawSpriteAt(44,82+index*35,this.buttonImages[22]);
	                        this.resetClip(); 
			            }
	                    this.graphics.translate(-65,40);
		            	// The bar only animates once this row's progress has reached the threshold
		            	// for its current level, or once the row is at the top level.
		            	if(this.boltTiers[this.displayedLevels[index]]<=this.skillBolts[index]||this.displayedLevels[index]>=5){
			            	if(targetWidth>shownWidth){
			            		// The shown width closes half the remaining gap each frame, at
			            		// least one pixel. The subtraction binds before the shift. Going
			            		// from 0 toward a target width of 59, the shown width runs 29, 44, 51, 55 and so on.
				            	shownWidth+=this.max(1,targetWidth-shownWidth>>1);
			            	}
			            	// A full track below level 5 promotes the row and starts a 20-frame
			            	// cycle that switches the message to the level-up text. It also
			            	// empties the bar, unless the new level is 5, where the bar stays
			            	// full.
			            	if(shownWidth>=119&&this.displayedLevels[index]<5){
			            		this.levelUpTimer=20;
			            		this.displayedLevels[index]=this.displayedLevels[index]+1;
			            		if(this.displayedLevels[index]<5){
			            			shownWidth=0;
			            		}
			            	}
		            	}
		            	this.graphics.translate(25,-6);
		            	this.graphics.translate(0,-1);
                        this.drawSprite(this.originX-11,this.originY-44+index*25,this.buttonImages[24]);
                        this.setScaledClip(this.originX-6,this.originY-44+index*25,78,5);
                        this.drawTiledAlpha(this.buttonImages[25],this.originX-6,this.originY-44+index*25,78,83,0,0,0,0);
	                    this.resetClip();
                        this.drawSpriteFlipped(this.originX+76,this.originY-44+index*25,this.buttonImages[24],1);
                        this.graphics.translate(0,1);
		            	this.graphics.translate(42,-36);
		            	if(targetWidth>0){
		                    this.setClipClamped(108,80+index*35,(this.skillProgress[index]-this.barTiers[this.displayedLevels[index]])*119/(this.barTiers[this.displayedLevels[index]+1]-this.barTiers[this.displayedLevels[index]]),84+index*35);
		                    this.drawTransformedSprite(108,80+index*35,this.buttonImages[26],(int)(255*0.5),0,0,0);
		                    this.drawTiledSprite(this.buttonImages[27],115,80+index*35,106,4,(int)(255*0.5),0,0,0);
		                    this.drawTransformedSprite(227,80+index*35,this.buttonImages[26],(int)(255*0.5),0,1,0);
		            	}
		            	if(shownWidth>0){
		                    this.setClipClamped(108,80+index*35,shownWidth,84+index*35);
		                    this.drawSpriteAt(108,80+index*35,this.buttonImages[26]);
		                    this.drawTiledSprite(this.buttonImages[27],115,80+index*35,106,4,0,0,0,0);
		                    this.drawTransformedSprite(227,80+index*35,this.buttonImages[26],0,0,1,0);
		            	}
		            	this.graphics.translate(-42,36);
	                    this.resetClip();
                        this.drawSprite(this.originX-10,this.originY-58+index*25,this.buttonImages[23]);
	                  
	                    this.drawLineScaled(this.originX+59,this.originY-52+index*25,this.originX+54,this.originY-47+index*25,255,190,0);
		                this.drawNumber(this.originX+52,this.originY-52+index*25,this.skillProgress[index]-this.barTiers[this.displayedLevels[index]],0,1,1);
		                this.drawNumber(this.originX+72,this.originY-52+index*25,this.barTiers[this.min(5,this.displayedLevels[index]+1)]-this.barTiers[this.displayedLevels[index]],0,1,1);
	                    this.drawNumber(this.originX-60-2,this.originY-46+index*25,this.displayedLevels[index],1,0,1);
	
                        this.drawSprite(this.originX-38,this.originY-61+index*25,this.buttonImages[14]);
                        this.graphics.translate(-25,6);
		            	this.graphics.translate(65,-40);
		                this.drawSpriteAt(65,63+index*35,this.buttonImages[16]);
		                // frameCounter%4/2 is 0 for counts 0 and 1 and 1 for counts 2 and 3. So
		                // the selected row alternates between labImages[23+index] and
		                // [27+index] every two frames.
		                this.drawSpriteAt(68,66+index*35,this.labImages[23+index+(index==this.itemCursor?this.frameCounter%4/2:0)*4]);
		                if(index==this.itemCursor){
		                	// blinkState steps 0, 2, 1, 3 and back to 0, advancing once per frame
		                	// and only for the selected row.
		                	switch(this.blinkState){
		                	case 0:
			                	this.blinkState=2;
		                	break;
		                	case 1:
			                	this.blinkState=3;
		                	break;
		                	case 2:
			                	this.blinkState=1;
		                	break;
		                	default:
			                	this.blinkState=0;
		                	break;
		                	}
		                    this.graphics.translate(-38,35);
		                    this.drawSprite(this.originX-36-2,this.originY-60+index*25,this.buttonImages[15]);
		                    this.graphics.translate(38,-35);
		                    this.drawSpriteAt(64,62+index*35,this.buttonImages[17+this.animPhase]);
		                }
		            	this.graphics.translate(-65,40);
		            	this.graphics.translate(62,-42);
		            	// After the first five frames each row's strip slides 3 pixels per frame.
		            	// It moves up to -39 while progress sits exactly on the next tier, and
		            	// back down to 0 otherwise.
		            	if(this.frameCounter>5){
		            		if(this.skillBolts[index]==this.boltTiers[this.displayedLevels[index]+1]){
				            	this.slideOffsets[index]-=3;
				            	if(this.slideOffsets[index]<-39){
				            		this.slideOffsets[index]=-39;
				            	}
		            		}else{
		            			this.slideOffsets[index]+=3;
		            			if(this.slideOffsets[index]>0){
		            				this.slideOffsets[index]=0;
		            			}
		            		}
		            	}
		                this.setClipClamped(0,54+index*35+4,this.canvasWidth,36);
		                this.drawTiledSprite(this.labImages[54],100,54+index*35+this.slideOffsets[index]+1,130,36,0,0,0,0);
		                this.drawSpriteAt(100,56+index*35+this.slideOffsets[index]+1,this.labImages[53]);
		                this.drawTransformedSprite(235,56+index*35+this.slideOffsets[index]+1,this.labImages[53],0,0,1,0);
		                this.setClipClamped(108,88+index*35+this.slideOffsets[index],120,2);
		                this.drawTiledSprite(this.labImages[55],108,88+index*35+this.slideOffsets[index],120,2,0,0,0,0);
		                this.setClipClamped(0,54+index*35,this.canvasWidth,36);
		                if(this.displayedLevels[index]<5){
		                	this.loopIndex=0;
		                	// Draws one slot per step between the current and next tier, 23 pixels
		                	// apart, filled for each step already earned.
		                	while(this.loopIndex<(this.boltTiers[this.displayedLevels[index]+1]-this.boltTiers[this.displayedLevels[index]])){
			                    this.drawSpriteAt(112+this.loopIndex*23,63+index*35+this.slideOffsets[index],this.labImages[32]);
		                		if((this.skillBolts[index]-this.boltTiers[this.displayedLevels[index]])>this.loopIndex){
				                    this.drawSpriteAt(110+this.loopIndex*23,61+index*35+this.slideOffsets[index],this.frames[20]);
		                		}
		                		this.loopIndex++;
		                	}
		                }else if(this.displayedLevels[index]==5){
			                this.drawSpriteAt(128,65+index*35+this.slideOffsets[index],this.buttonImages[42]);
		                }
		                this.resetClip();
		                this.graphics.translate(-62,42);
		                // Stored so the fill animation resumes from here on the next frame.
		                this.displayedValues[index]=shownWidth;
			            this.graphics.translate(0,-10);
		            }
	                this.drawDialoguePanel(this.canvasHeight-64,64,1);
	                this.drawPortrait(2,this.logicalHeight-this.portraitOffset,this.portraitImages[7]);
	                this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[(this.levelUpTimer==0?7:11)+this.itemCursor],this.pageStart,this.getWhiteColor());
		            // Counts the level-up message down and holds at zero.
		            if(--this.levelUpTimer<0){
		            	this.levelUpTimer=0;
		            }
		            this.drawSoftKeys(4,0,6);
        		break;
		    	case 1:
		            if(this.pendingAction!=0){
		                if(this.pendingAction==1){
		                    if(this.itemCursor==0){
		                        // Entry 0 recharges the radio (addRadioCharge caps the charge at 3) and
		                        // charges rechargeCosts[0].
		                        this.addRadioCharge(5);
		                        this.goldCoins=this.goldCoins-this.rechargeCosts[0];
		                        this.host.save();
		                    }else if(this.itemCursor>0){
		                    	if(this.goldCoins>=this.itemCosts[this.itemCursor+2]){
			                        if(this.itemCursor==1){
			                            // The 1, 3 and 10 added match the x1, x3 and x10 amounts
			                            // drawn in the buffered panel. The price is
			                            // itemCosts[itemCursor+2], and nothing is bought when
			                            // goldCoins is short of it.
			                            this.boltCount++;
			                        }else if(this.itemCursor==2){
			                            this.boltCount=this.boltCount+3;
			                        }else if(this.itemCursor==3){
			                            this.boltCount=this.boltCount+10;
			                        }
			                        this.goldCoins=this.goldCoins-this.itemCosts[this.itemCursor+2];
			                        this.host.save();
		                    	}
		                    }
		                }
		                this.pendingAction=0;
		            }
		            
		            this.graphics.translate(80,-31);
		            for(index=0;index<4;index++){
	                    this.resetClip();
	                    this.drawSpriteAt(65,63+index*35,this.buttonImages[16]);
		            	if(index==0){
		                    this.drawSpriteAt(68,66,this.frames[21]);
		                    this.drawSpriteAt(68,66,this.frames[22+this.radioCharges]);
		            	}else{
		                    this.drawSpriteAt(68,65+index*35,this.frames[20]);
		            	}
		                if(index==this.itemCursor){
		                	switch(this.blinkState){
		                	case 0:
			                	this.blinkState=2;
		                	break;
		                	case 1:
			                	this.blinkState=3;
		                	break;
		                	case 2:
			                	this.blinkState=1;
		                	break;
		                	default:
			                	this.blinkState=0;
		                	break;
		                	}
		                    this.graphics.translate(-40,36);
		                    this.drawSprite(this.originX-36-2,this.originY-60+index*25,this.buttonImages[15]);
		                    this.graphics.translate(40,-36);
		                    this.drawSpriteAt(64,62+index*35,this.buttonImages[17+this.animPhase]);
		                }
		            }
		            this.graphics.translate(-80,31);
	                
	                this.drawDialoguePanel(this.canvasHeight-64,64,1);
	                this.drawPortrait(2,this.logicalHeight-this.portraitOffset,this.portraitImages[7]);
	                if(this.itemCursor==0){
	                    this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[15],this.pageStart,this.getWhiteColor());
	                }else{
	                    // Entry 0 uses message 15; entries 1 to 3 use messages 38 to 40.
	                    this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[37+this.itemCursor],this.pageStart,this.getWhiteColor());
	                }
		            if(--this.levelUpTimer<0){
		            	this.levelUpTimer=0;
		            }
		            this.drawSoftKeys(4,0,6);
        		break;
		    	case 2:
		            if(this.pendingAction!=0){
		                if(this.pendingAction==1){
		                    if(this.itemCursor==0){
		                    	if(this.maxHp<1000){
			                        // upgradeCosts holds one pair per upgrade step, gauge cost then
			                        // goldCoins cost, indexed by (value-500)/100*2. Steps of 125 from
			                        // 500 give indexes 0, 2, 4 and 6 for 500, 625, 750 and 875. So
			                        // eight entries cover every step before the 1000 cap.
			                        this.boltCount -= this.upgradeCosts[((this.itemCursor==0?this.maxHp:this.maxEnergy)-500)/100*2];
			                        this.goldCoins -= this.upgradeCosts[((this.itemCursor==0?this.maxHp:this.maxEnergy)-500)/100*2+1];
			                        this.maxHp += 125;
			                        // Current hp rises with the maximum so the gained capacity is
			                        // filled.
			                        this.hp = this.hp+125;
		                    	}
		                    }else{
		                    	if(this.maxEnergy<1000){
			                        this.boltCount -= this.upgradeCosts[((this.itemCursor==0?this.maxHp:this.maxEnergy)-500)/100*2];
			                        this.goldCoins -= this.upgradeCosts[((this.itemCursor==0?this.maxHp:this.maxEnergy)-500)/100*2+1];
			                        this.maxEnergy += 125;
		                    	}
		                    }
		                    this.host.save();
		                    // Clearing the flag makes the next frame rebuild the buffered
		                    // background instead of flushing the old one.
		                    this.initialized=false;
		                }
		                this.pendingAction=0;
		            }
		            this.graphics.translate(20,0);
		            for(index=0;index<2;index++){
		            	if((index==0?this.maxHp:this.maxEnergy)<1000){
                            this.drawSprite(this.originX+9,this.originY-44+index*35,this.labImages[index+38]);
                            this.drawSprite(this.originX+27,this.originY-44+index*35,this.labImages[40]);
		                    this.drawSprite(this.originX+9,this.originY-34+index*35,this.buttonImages[28]);
		                    this.drawSprite(this.originX+40,this.originY-30+index*35,this.buttonImages[23]);
		                    arrowY=this.originY-27+index*35;
			                this.drawNumber(this.originX+28,arrowY,this.upgradeCosts[((index==0?this.maxHp:this.maxEnergy)-500)/100*2],0,0,1);
			                // The second cost is shown divided by 100.
			                this.drawNumber(this.originX+63,arrowY,this.upgradeCosts[((index==0?this.maxHp:this.maxEnergy)-500)/100*2+1]/100,0,0,1);
		            	}else{
                            this.drawSprite(this.originX+11,this.originY-35+index*35,this.buttonImages[42]);
		            	}
		                this.graphics.translate(45,-32);
                    	actionChance=8;
                    	arrowY=75+index*49;
                    	bodyRight=235;
                    	attackRange=123+index*49;
		            	if(this.itemCursor==index){
		                    this.drawOutline(actionChance,arrowY,bodyRight,attackRange);
		                    
		                    this.drawTransformedSprite(8,106+index*49,this.buttonImages[15],0,0,0,3);
		            	}
		                this.graphics.translate(-45,32);
		            }
		            this.graphics.translate(-20,0);
		            this.graphics.translate(25,5);
		            this.graphics.translate(40,-36);
		            this.setClipClamped(59,90,60,5);
		            this.drawTiledSprite(this.buttonImages[1],59,90,60,5,0,0,0,0);
		            if(this.maxHp>500){
		                // Second row of the outer bar: the part of the value above 500, spread
		                // over 60 pixels, so 750 gives 30 pixels.
		                this.setClipClamped(59,100,((this.maxHp-500)*60/500),5);
		                this.drawTiledSprite(this.buttonImages[1],59,100,((this.maxHp-500)*60/500),5,0,0,0,0);
		            }
		            this.graphics.translate(-40,36);
                    if(this.maxHp>0){
                        // Inner gauge: the first 500 map to 42 pixels plus one, so 500 gives 43.
                        // The part above 500 fills the next line the same way.
                        this.setScaledClip(this.originX-46,this.originY-37,(this.min(500,this.maxHp)*42/500+1),3);
                        this.drawSprite(this.originX-46,this.originY-37,this.buttonImages[11]);
                    }
		            if(this.maxHp>500){
		                this.setScaledClip(this.originX-46,this.originY-30,((this.maxHp-500)*42/500+1),3);
		                this.drawSprite(this.originX-46,this.originY-30,this.buttonImages[11]);
		            }
		
                    this.resetClip();
		            this.graphics.translate(40,-36);
		            this.setClipClamped(59,139,60,5);
		            this.drawTiledSprite(this.buttonImages[1],59,139,60,5,0,0,0,0);
		            if(this.maxEnergy>500){
		                this.setClipClamped(59,148,((this.maxEnergy-500)*60/500),5);
		                this.drawTiledSprite(this.buttonImages[1],59,148,((this.maxEnergy-500)*60/500),5,0,0,0,0);
		            }
		            this.graphics.translate(-40,36);
                    if(this.maxEnergy>0){
                        this.setScaledClip(this.originX-46,this.originY-2,(this.min(500,this.maxEnergy)*42/500+1),5);
                        this.drawSprite(this.originX-46,this.originY-2,this.buttonImages[12]);
                    }
		            if(this.maxEnergy>500){
		                this.setScaledClip(this.originX-46,this.originY+4,((this.maxEnergy-500)*42/500+1),5);
		                this.drawSprite(this.originX-46,this.originY+4,this.buttonImages[12]);
		            }
		            this.resetClip();
		            this.graphics.translate(-25,-5);
	                
	                this.drawDialoguePanel(this.canvasHeight-64,64,1);
	                this.drawPortrait(2,this.logicalHeight-this.portraitOffset,this.portraitImages[7]);
	                this.drawWrappedText(46,this.logicalHeight-this.dialogueTextOffset,166,30,GameText.hints[20+this.itemCursor],this.pageStart,this.getWhiteColor());
		            this.drawSoftKeys(4,0,6);
		    	break;
		    	default:
		    		;
		    	}
	            // showPageArrow is 0 when nextPageStart is -1, else 1, as on the other screens.
	            if(this.nextPageStart==-1){
	            	this.showPageArrow=0;
	            }else{
	            	this.showPageArrow=1;
	            }
        }
    }


	// 处理按键
	void handleLabKey(int key) {
		switch (screenState) {

		case -1:
		case 0:
			switch (key) {

			case -7:
			case -5:
			case 103:
				saveMarker = 671289;

				host.save();

				// In phases 1 to 3 each confirm that ends a text counts. Counts 5, 10 and 13 move
				// to phases 2, 3 and 4.
				if (talkPhase >= 1 && talkPhase <= 3) {
					if (this.canReturnText()) {
						sceneId++;

						pageStart = 0;//还原控制参数

						pageTicks = 0;

						if (sceneId == 5) {
							talkPhase = 2;
							phaseFlag = 1;
						}
						if (sceneId == 10) {
							talkPhase = 3;
							effectStep[0] = 10000;
						}
						if (sceneId == 13) {
							talkPhase = 4;
						}
					}
					break;
				}
				if (this.canReturnText()) {
					if (screenState == -1) {
						confirmChoice = 1;
						// confirmChoice was set to 1 on the line above, so nextPlayMode is always 1
						// here.
						nextPlayMode = confirmChoice == 0 ? 4 : 1;
						playModeEntry = 6;
						startCounter = 0;
						startStep = 0;
					}
					screenState++;
					frameCounter = 0;

					if (screenState != -1) hasBonus = 1;
					playerDefeated = 0;
				}
				break;
			default:
				break;
			}
			break;

		case 1://四个选项的界面
			switch (key) {
			case -5:
			case 103:
				if (menuCursor == -1) {
					break;
				}
				// Options 0 to 2 open a sub-screen with cleared cursor and timers. Option 3 closes
				// the menu: menuCursor 4 and screenState -1.
				if (menuCursor != 3) {
					screenState++;
					itemCursor = 0;
					flashCounter = -1;
					frameCounter = 0;
					shopTimer = 0;
					pageStart = 0;//还原控制参数
					pageTicks = 0;
					initialized = false;
					break;
				}
				pageStart = 0;//还原控制参数

				menuCursor = 4;
				screenState = -1;//关闭选择
				releaseImages();
				host.save();
				break;
			case -2://下
			case 98:
				// Moves are ignored while menuTransition is nonzero. The index wraps within 0..3.
				if (menuTransition == 0) {
					pageStart = 0;//还原控制参数

					++menuCursor;
					if (menuCursor > 3) menuCursor = 0;
					frameCounter = 0;
					releaseImages();
				}
				break;
			case -1://上
			case 116:
				if (menuTransition == 0) {
					pageStart = 0;//还原控制参数

					--menuCursor;
					if (menuCursor < 0) menuCursor = 3;
					frameCounter = 0;
					releaseImages();
				}
				break;
			default:
				break;
			}
			break;

		case 2:
			// When cheatsEnabled is set, key 117 adds 1050 to goldCoins and key 106 adds one to boltCount
			// before normal handling.
			if (cheatsEnabled) {
				switch (key) {
				case 117://u
					goldCoins += 1050;
					break;
				case 106://j
					++boltCount;
					break;
				default:
					break;
				}
			}

			switch (menuCursor) {
			case 0:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.save();
					break;
				case -5:
				case 103:
					// Skills cap at level 5. Buying needs the slide offset at -39 or less (all bolt
					// slots filled) and costs 100 per step of the bar. The level rises when the bar
					// value reaches the bracket end for the next level.
					if (skillLevels[itemCursor] < 5) {
						if (slideOffsets[itemCursor] <= -39) {
							if (barTiers[displayedLevels[itemCursor] + 1] > skillProgress[itemCursor]) {
								if (goldCoins < 100) {
									titleText = "金币不足.";
									subtitleText = "";
									detailText = "";
									dialogType = 2;
								} else {
									goldCoins -= 100;
									skillProgress[itemCursor]++;
									if (skillProgress[itemCursor] == barTiers[skillLevels[itemCursor] + 1]) {
										skillLevels[itemCursor]++;
									}
									host.save();
								}
							}
						} else if (slideOffsets[itemCursor] == 0 && skillLevels[itemCursor] < 5) {
							if (boltCount > 0) {
								titleText = "要使用螺栓吗?";
								subtitleText = "";
								detailText = "";
								dialogType = 1;
								dialogChoice = 0;
							} else {
								titleText = "螺栓不足.";
								subtitleText = "";
								detailText = "";
								dialogType = 2;
							}
						}
					}
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					// Adding 3 modulo 4 steps back by one: cursor 0 going up becomes 3.
					itemCursor = (itemCursor + (key != -1 && key != 116 ? 1 : 3)) % 4;
					break;
				default:
					break;
				}
				break;

			case 1:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.save();
					break;
				case -5:
				case 103:
					if (itemCursor == 0) {
						if (goldCoins < rechargeCosts[0]) {
							titleText = "金币不足.";
							subtitleText = "";
							detailText = "";
							dialogType = 2;
							break;
						}
						if (itemCursor == 0) {
							// Recharging is offered only while the radio charge is below 3.
							if (radioCharges < 3) {
								titleText = "要充电'无线电'吗?";
								subtitleText = "";
								dialogType = 1;
								dialogChoice = 0;
							} else {
								titleText = "不能再充电了.";
								subtitleText = "";
								detailText = "";
								dialogType = 2;
							}
						}
						break;
					}
					if (itemCursor > 0) {
						// Cursors 1 to 3 read their price from itemCosts[3] to itemCosts[5].
						// boltCount stops at 999.
						if (goldCoins < itemCosts[itemCursor + 2]) {
							titleText = "金币不足.";
							subtitleText = "";
							detailText = "";
							dialogType = 2;
						} else if (boltCount < 999) {
							titleText = "要购买螺栓吗?";
							subtitleText = "";
							dialogType = 1;
							dialogChoice = 0;
						} else {
							titleText = "不能再购买螺栓了.";
							subtitleText = "";
							detailText = "";
							dialogType = 2;
						}
					}
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					itemCursor = (itemCursor + (key != -1 && key != 116 ? 1 : 3)) % 4;
					break;
				default:
					break;
				}
				break;

			case 2:
				switch (key) {
				case -7:
					screenState--;
					initialized = false;
					host.save();
					break;
				case -5:
				case 103:
					// Cursor 0 reads maxHp, cursor 1 reads maxEnergy. Upgrades stop at 1000.
					if ((itemCursor == 0 ? maxHp : maxEnergy) >= 1000) {
						titleText = "不能再升级了.";
						subtitleText = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					// Each 100-point tier takes two entries, bolts then coins. At 700 the entries
					// are 4 and 5. Values below 500 give a negative index.
					if (upgradeCosts[((itemCursor == 0 ? maxHp : maxEnergy) - 500) / 100 * 2] > boltCount) {
						titleText = "螺栓不足.";
						subtitleText = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					if (upgradeCosts[((itemCursor == 0 ? maxHp : maxEnergy) - 500) / 100 * 2 + 1] > goldCoins) {
						titleText = "金币不足.";
						subtitleText = "";
						detailText = "";
						dialogType = 2;
						break;
					}
					if (itemCursor == 0) {
						titleText = "要升级体力吗?";
					} else {
						titleText = "要升级气力吗?";
					}
					subtitleText = "";
					dialogType = 1;
					dialogChoice = 0;
					break;
				case -2:
				case -1:
				case 98:
				case 116:
					itemCursor = (itemCursor + 1) % 2;
					break;
				default:
					break;
				}
				break;

			case 3:
				switch (key) {
				case -5:
				case 103:
					pageStart = 0;//还原控制参数
					menuCursor = 4;
					screenState = -1;//关闭选择
					releaseImages();
					host.save();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tiles 2-pixel top, bottom, left and right edges and fills the interior. Each tile is clipped
	 * to its own strip so repeats do not spill over.
	 */
	void drawFrame(int left, int top, int right, int bottom) {
		setClipClamped(left, top, right - left + 1, 2);
		drawTiledSprite(buttonImages[1], left, top, right - left + 1, 2, 0, 0, 0, 0);

		setClipClamped(left, bottom - 1, right - left + 1, 2);
		drawTiledSprite(buttonImages[1], left, bottom - 1, right - left + 1, 2, 0, 0, 0, 0);

		setClipClamped(left, top, 2, bottom - top + 1);
		drawTiledSprite(buttonImages[2], left, top, 2, bottom - top + 1, 0, 0, 0, 0);

		setClipClamped(right - 1, top, 2, bottom - top + 1);
		drawTiledSprite(buttonImages[2], right - 1, top, 2, bottom - top + 1, 0, 0, 0, 0);

		setClipClamped(left + 1, top + 1, right - left - 1, bottom - top - 1);
		drawTiledSprite(buttonImages[0], left + 1, top + 1, right - left - 1, bottom - top - 1, 0, 0, 0, 0);

		resetClip();
	}

	void drawFrameInset(int left, int top, int right, int bottom) {
		setClipClamped(left + 1, top, right - left - 1, 2);
		drawTiledSprite(fieldMenuImages[17], left + 1, top, right - left - 1, 2, 0, 0, 0, 0);

		setClipClamped(left + 1, bottom - 1, right - left - 1, 2);
		drawTiledSprite(fieldMenuImages[17], left + 1, bottom - 1, right - left - 1, 2, 0, 0, 0, 0);

		setClipClamped(left, top + 1, 2, bottom - top - 1);
		drawTiledSprite(fieldMenuImages[17], left, top + 1, 2, bottom - top - 1, 0, 0, 0, 0);

		setClipClamped(right - 1, top + 1, 2, bottom - top - 1);
		drawTiledSprite(fieldMenuImages[17], right - 1, top + 1, 2, bottom - top - 1, 0, 0, 0, 0);

		resetClip();

		// The inner frame is drawn one pixel inside the outer ring and overlaps it.
		left++;
		top++;
		right--;
		bottom--;

		drawFrame(left, top, right, bottom);
	}

	void drawScaledBox(int left, int top, int right, int bottom, int alpha) {
		// Scales design coordinates by 1.4: 10 becomes 14, 25 becomes 35.
		left = left * 14 / 10;
		top = top * 14 / 10;
		right = right * 14 / 10;
		bottom = bottom * 14 / 10;
		setClipClamped(left, top, right - left + 1, bottom - top + 1);

		drawTiledSprite(buttonImages[0], left, top, right - left + 1, bottom - top + 1, alpha, 0, 0, 0);

		resetClip();

		drawRectAt(left + 1, top + 1, right - left - 2, bottom - top - 2, 36, 36, 85);
	}

	void drawOutline(int left, int top, int right, int bottom) {
		drawTiledSprite(fieldMenuImages[18], left, top, 2, bottom - top + 1, 0, 0, 0, 0);
		drawTiledSprite(fieldMenuImages[18], right - 1, top, 2, bottom - top + 1, 0, 0, 0, 0);

		drawTiledSprite(fieldMenuImages[18], left, top, right - left + 1, 2, 0, 0, 0, 0);
		drawTiledSprite(fieldMenuImages[18], left, bottom - 1, right - left + 1, 2, 0, 0, 0, 0);
	}

	/**
	 * align 0 draws digits left to right from cx. Any other align right-aligns from cx using the last
	 * digit first. align 2 first measures the total width, then draws left to right centred on cx.
	 * value must not be negative, since each digit indexes the image array.
	 */
	void drawNumber(int cx, int cy, int value, int fontId, int align, int gap) {
		int runningWidth = 0;
		int alignShift = 0;

		statusText = "" + value;
		int length = statusText.length();
		// align == 2: 居中，先量总宽
		if (align == 2) {
			// The measuring pass consumes value, so it is restored before drawing.
			int savedValue = value;
			align = 0;
			for (int i = 0; i < length; i++) {
				int digitImage;
				if (fontId == 2) {
					digitImage = spriteImages[(align == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				} else {
					digitImage = barImages[(align == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				}
				// Leading-digit order: for 305, digits are 305/100 = 3, then 5/10 = 0, then 5/1 =
				// 5.
				if (align == 0) value %= power(10, length - i - 1);
				else {
					value /= 10;
				}
				runningWidth += getImageSize(digitImage, 1) + gap;
			}
			value = savedValue;
			alignShift = -runningWidth / 2;
			runningWidth = 0;
		}
		for (int index = 0; index < length; index++) {
			int digitImage;
			if (fontId == 2) {
				digitImage = spriteImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				digitImage = barImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			if (align == 0) value %= power(10, length - index - 1);
			else {
				value /= 10;
			}
			int nextDigitImage;
			if (fontId == 2) {
				nextDigitImage = spriteImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				nextDigitImage = barImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			drawSprite(alignShift + cx - ((align == 0) ? 0 : getImageSize(digitImage, 1)) + (align == 0 ? (runningWidth) : (-index * getImageSize(nextDigitImage, 1))), cy, digitImage);
			runningWidth += getImageSize(digitImage, 1) + gap;
		}
	}

	void drawNumberAt(int cx, int cy, int value, int fontId, int align, int gap) {
		int runningWidth = 0;
		int alignShift = 0;

		statusText = "" + value;
		int length = statusText.length();
		// align == 2: 居中，先量总宽
		if (align == 2) {
			int savedValue = value;
			align = 0;
			for (int i = 0; i < length; i++) {
				int digitImage;
				if (fontId == 2) {
					digitImage = spriteImages[(align == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				} else {
					digitImage = barImages[(align == 0) ? (value / power(10, length - i - 1)) : (value % 10)];
				}
				if (align == 0) value %= power(10, length - i - 1);
				else {
					value /= 10;
				}
				runningWidth += getImageSize(digitImage, 1) + gap;
			}
			value = savedValue;
			alignShift = -runningWidth / 2;
			runningWidth = 0;
		}
		for (int index = 0; index < length; index++) {
			int digitImage;
			if (fontId == 2) {
				digitImage = spriteImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				digitImage = barImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			if (align == 0) value %= power(10, length - index - 1);
			else {
				value /= 10;
			}
			int nextDigitImage;
			if (fontId == 2) {
				nextDigitImage = spriteImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			} else {
				nextDigitImage = barImages[(align == 0) ? (value / power(10, length - index - 1)) : (value % 10)];
			}
			drawSpriteAt(alignShift + cx - ((align == 0) ? 0 : getImageSize(digitImage, 1)) + (align == 0 ? (runningWidth) : (-index * getImageSize(nextDigitImage, 1))), cy, digitImage);
			runningWidth += getImageSize(digitImage, 1) + gap;
		}
	}

	// 求幂
	int power(int base, int exponent) {
		// Returns 1 when exponent is 0 or less.
		int result = 1;
		for (int index = 0; index < exponent; index++) {
			result *= base;
		}
		return result;
	}

	// 画泡泡文：分行绘制，"/n" 换行，"/m" 空一行，"/p" 结束本页，"/1" "/a"~"/d" 触发事件
	void drawWrappedText(int x, int y, int boxWidth, int boxHeight, String text, int startIndex, int color) {
		int readPos = startIndex;
		int line = 0;
		int pageEnd = startIndex;
		int drawW = boxWidth * 13 / 10;
		int drawH = boxHeight * 14 / 10;
		// Lines per page are the smaller of 9 and (drawH + 1) / 13 - 1. For boxHeight 320, drawH is
		// 448, which gives 33, so 9 applies.
		int maxLines = 9;//结行限制
		if (drawW >= 6 && drawH >= 12 && readPos < text.length()) {
			// wrapLines is reused between calls, so lines from the previous page must be blanked
			// first.
			for (int i = 0; i < 20; i++) wrapLines[i] = "";// 清空

			try {
				int lineWidth = drawW;
				int lastBreak = -1;
				String dialogText = null;
				graphics.setColor(color);
				int slashPos;
				do {
					int markerKind = 0;
					slashPos = text.indexOf("/", readPos);
					if (slashPos == -1) {
						dialogText = text.substring(readPos, text.length());
					} else {
						switch (text.charAt(slashPos + 1)) {
						case '1':
							if (pageTicks == 0) {
								spawnEffect(71, 0, 0, 0, chapter);
							}
							markerKind = 1;
							break;
						case 'a':
							if (pageTicks == 0) {
								spawnEffect(76, playerX, playerY, 0, 0);
							}
							markerKind = 1;
							break;
						case 'b':
							if (pageTicks == 0) {
								spawnEffect(77, 0, 0, 0, 0);
							}
							markerKind = 1;
							break;
						case 'c':
							if (pageTicks == 0) {
								workBuffer[5] = spawnEnemyAt(37, logicalWidth + 60, playerY);
								spawnEffect(78, 0, 0, 0, 0);
							}
							markerKind = 1;
							break;
						case 'd':
							if (pageTicks == 0) {
								spawnEffect(79, 0, 0, 0, 0);
							}
							markerKind = 1;
							break;
						default:
							break;
						}
						if (text.charAt(slashPos + 1) == 'n') {
							markerKind = 2;
						}
						if (text.charAt(slashPos + 1) == 'm') {
							markerKind = 3;
						}
						if (text.charAt(slashPos + 1) == 'p') {
							markerKind = 4;
						}
						if (markerKind > 1) {
							dialogText = text.substring(readPos, slashPos);
							readPos = slashPos + 2;
							pageEnd += 2;
						} else if (markerKind == 1) {
							readPos += 2;
							pageEnd += 2;
							continue;
						}
					}
					do {
						//刚好
						if (font.stringWidth(dialogText) <= lineWidth) {
							wrapLines[line++] = dialogText;
							pageEnd += dialogText.length();
							break;
						}
						//截字
						int textLength = dialogText.length();
						// Cuts at the first prefix that reaches the width and keeps prefixLength - 1
						// characters. The rest is wrapped on the next pass.
						for (int prefixLength = 1; prefixLength <= textLength; prefixLength++) {
							if (font.substringWidth(dialogText, 0, prefixLength) >= lineWidth) {
								wrapLines[line++] = dialogText.substring(0, prefixLength - 1);
								dialogText = dialogText.substring(prefixLength - 1, textLength);
								pageEnd += prefixLength - 1;
								break;
							}
						}
					} while (line < maxLines && line < (drawH + 1) / 13 - 1);
					dialogText = null;
					if (markerKind == 3) {
						wrapLines[line++] = "";
					} else if (markerKind == 4) {
						break;
					}
					if (line >= maxLines || line >= (drawH + 1) / 13 - 1) {
						break;
					}
				} while (slashPos >= 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		line--;
		for (int l = line; l >= 0; l--) {
			// Typewriter reveal: one more line appears every two calls, since pageTicks grows by
			// one per call.
			if (l <= pageTicks / 2 - 1) {
				drawTextAt(x * 14 / 10, y * 14 / 10 + 8 + 20 * l - (font.getHeight() - 2), wrapLines[l], color, 1);
			}
		}
		// The page-end arrow shows only after every line is revealed plus two more frames.
		// animPhase picks between the two arrow sprites.
		if (showPageArrow != 0 && idleTimer > line * 2 + 4 && pageTicks > line * 2 + 4) {
			if (animPhase == 0) {
				drawSpriteAt(x * 14 / 10 + drawW - 15, y * 14 / 10 - 9, 25);
			} else {
				drawSpriteAt(x * 14 / 10 + drawW - 15, y * 14 / 10 - 9, 26);
			}
		}
		showPageArrow = 1;
		// -1 means the whole string is consumed. Otherwise this is the index where the next page
		// starts.
		nextPageStart = (pageEnd >= text.length() ? -1 : pageEnd);
		pageTicks++;
	}

	/**
	 * Returns true only when the text is finished. Otherwise it moves pageStart to the next page
	 * start and resets pageTicks, so the next page types in again and its events fire again.
	 */
	boolean canReturnText() {

		if (nextPageStart == -1) return true;
		pageStart = nextPageStart;

		pageTicks = 0;
		return false;
	}

	void drawSoftKeys(int leftIcon, int centreIcon, int rightIcon) {
		int icon = 0;
		int x = 0;

		int frame = -1;
		// Slots sit at the left edge, the centre and the right edge. The centre icon is offset by
		// half its width, and the right one is right-aligned with a 4-pixel margin.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				icon = leftIcon;
				x = 4;
			}
			if (i == 1) {
				icon = centreIcon;
				x = canvasWidth / 2;
			}
			if (i == 2) {
				icon = rightIcon;
				x = canvasWidth;
			}

			if (icon != 0) {
				switch (icon) {
				case 1:
					frame = iconImages[24];
					break;
				case 2:
					frame = iconImages[25];
					break;
				case 3:
					frame = iconImages[26];
					break;
				case 4:
					frame = iconImages[34];
					break;
				case 5:
					frame = iconImages[35];
					break;
				case 6:
					frame = labImages[6];
					break;
				default:
					break;
				}
				if (i == 1) x -= getImageSize(frame, 1) >> 1;
				if (i == 2) x -= getImageSize(frame, 1) + 4;
				drawSpriteAt(x, canvasHeight - 14 - 8, frame);
			}
		}
	}

	void enterEnding() {
		blinkState = 0;
		scrollCounter = 0;
		rowOffset = 0;
		titleOffsets[3][1] = -108;
		titleOffsets[0][1] = 0;
		titleOffsets[1][1] = 0;
		titleOffsets[2][0] = 0;
		titleOffsets[2][1] = 0;
		initialized = false;
	}

	void drawEnding() {
		clearScreen();

		board.drawBackdrop(1);

		// Clearing showPageArrow hides the page-end arrow for this frame. drawWrappedText sets it back
		// to 1.
		showPageArrow = 0;

		// The ending text scrolls up 2 pixels per frame and stops after 160 frames, 320 pixels.
		// Only then does endMarker appear.
		drawWrappedText(10, logicalHeight - blinkState * 2, 132 + 6, 320, endingText, pageStart, getWhiteColor());

		if (blinkState == 160) {
			drawWrappedText(60, 100, 132 + 6, 320, endMarker, pageStart, getWhiteColor());
		}

		if (++blinkState > 160) blinkState = 160;
	}

    void handleEndingKey(int key) {
        // Keys are ignored until blinkState reaches 131.
        if (blinkState >= 131) {
            switch (key) {
            case -5:
            case 103:
                pendingState = 2;
                break;
            default:
                break;
            }
        }
    }

    void resetPauseState() {
        paused = false;
        gameState = 3;
        stepDx = 1;
        dirty = false;
    }

    void playSound(int soundId, boolean loop, int unused) {
        engine.play(soundId, loop);
    }

    void stopSound() {
        engine.stop();
    }

    // Returns a copy of the image in which every non-transparent pixel gets an alpha level
    // picked from the given percentage; 100 and above leaves the alpha at 0.
    Image fadeImage(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int value = 0;
        if (alpha < 20) {
            value = 63;
        } else if (alpha < 40) {
            value = 111;
        } else if (alpha < 60) {
            value = 159;
        } else if (alpha < 80) {
            value = 191;
        } else if (alpha < 100) {
            value = 223;
        }

        for (int i = 0; i < pixels.length; ++i) {
            // Only the alpha byte is tested, so fully transparent pixels stay transparent instead
            // of becoming tinted.
            if ((pixels[i] & ~0xffffff) != 0) {
                // Keeps the RGB bits and swaps in the new alpha; for alpha 50 the value is 159, so
                // 0xFF112233 becomes 0x9F112233.
                pixels[i] = value << 24 | pixels[i] & 16777215;
            }
        }

        // Passing true makes the new alpha levels take effect.
        Image result = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
        pixels = null;
        return result;
    }
}
