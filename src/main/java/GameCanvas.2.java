import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns the game state and runs its own loop thread. Frames are drawn into
 * an off-screen image before reaching the screen.
 */
public class GameCanvas extends Canvas implements Runnable {
   Boltman midlet;
   Font font;
   Thread gameThread;
   Random random;
   Image backBuffer;
   Graphics backGraphics;
   GameHost host;
   GameEngine engine;
   Board board;
   int stepSize = 2;
   public final int imgId24;
   public final int imgId25;
   public final int imgId26;
   public final int imgId27;
   public final int imgId28;
   public final int imgId29;
   public final int imgId30;
   public final int[] imgIds31;
   public final int[] imgIds50;
   public final int[] imgIds144;
   public final int[] imgIds199;
   public final int[] imgIds234;
   public final int[] imgIds290;
   public final int[] imgIds317;
   public final int[] imgIds564;
   public final int[] imgIds584;
   public final int imgId595;
   public final int[] imgIds596;
   public final int[] imgIds618;
   public final int[] imgIds664;
   public final int[] imgIds704;
   public final int[] imgIds737;
   public final int[] imgIds760;
   public final int[] imgIds786;
   public final int[] imgIds829;
   public final int[] imgIds851;
   public final int imgId861;
   public final int imgId862;
   public final int[] imgIds1128;
   public final int[] imgIds1135;
   public final int[] imgIds1137;
   public int[] bobOffsets;
   public int[] bobOffsetsShifted;
   public int[] stepPattern;
   public final int[] floatOffsets;
   public final int[] floatHeights;
   public int[] slotValues;
   public final int[] levelThresholds;
   public final int[] levelCaps;
   public final int[] levelBonuses;
   public final int[] levelCosts;
   public int[] effectX;
   public int[] effectY;
   public int[] effectTimers;
   public int[] animCycle;
   public int[] animFlags;
   public int[] menuValues;
   public int[] stageLayout;
   public final int originX;
   public final int originY;
   int[] resourceStates;
   int[] resourceFlags;
   int frameCount;
   int tickCount;
   int frameIndex;
   int scrollX;
   int scrollY;
   boolean paused;
   int targetX;
   int targetY;
   int moveX;
   int moveY;
   int shakeTimer;
   int flashTimer;
   int fadeLevel;
   int[] saveData;
   final int[] bitMasks;
   final int[] octalMasks;
   int menuIndex;
   int cursorX;
   int cursorY;
   int selection;
   int row;
   int column;
   int pageCount;
   int pageIndex;
   int levelNumber;
   int stageIndex;
   int[] statValues;
   int[] skillLevels;
   int skillPoints;
   int selectedSkill;
   int upgradeCost;
   int[] comboDigits;
   int comboCount;
   public final int flag1;
   public final int flag2;
   public final int flag4;
   public final int flag8;
   public final int flag16;
   public final int flag32;
   public final int flag64;
   public final int flag128;
   public final int flag256;
   int keyState;
   int keysHeld;
   int keysPressed;
   int keysReleased;
   int lastKey;
   int keyRepeat;
   int inputDelay;
   int menuScroll;
   int dialogIndex;
   int dialogTimer;
   int textOffset;
   int textLines;
   int textPage;
   int[][] spawnPoints;
   int spawnCount;
   int spawnTimer;
   int waveIndex;
   int waveTimer;
   int enemyCount;
   boolean bossActive;
   int bossHealth;
   int bossState;
   int[] tileMap;
   int mapWidth;
   int mapHeight;
   int cameraX;
   int cameraY;
   int playerX;
   int playerY;
   int playerState;
   int playerFrame;
   int playerDir;
   int playerHealth;
   int playerMaxHealth;
   int playerEnergy;
   int attackTimer;
   int hurtTimer;
   int jumpTimer;
   int jumpSpeed;
   int fallSpeed;
   int groundY;
   int weaponIndex;
   int ammo;
   int reloadTimer;
   int fireTimer;
   int specialTimer;
   int invincibleTimer;
   int[] itemIds;
   int[] itemCounts;
   int[] itemPrices;
   int coins;
   int score;
   int highScore;
   int combo;
   int maxCombo;
   int hitCount;
   int damageTaken;
   int elapsedTime;
   int killCount;
   int rating;
   int bonus;
   int stageTime;
   int timeLimit;
   int gameState;
   int nextState;
   int previousState;
   int stateTimer;
   int transitionTimer;
   int loadStep;
   int loadProgress;
   int soundVolume;
   int vibration;
   int musicIndex;
   int settingIndex;
   int helpPage;
   int aboutPage;
   int shopIndex;
   int shopPage;
   int buyCount;
   int sellCount;
   int statIndex;
   int statPoints;
   public final int startLives;
   int lives;
   int[] upgradeLevels;
   public final int maxUpgradeLevel;
   final int[] upgradeOrder;
   int[] rankScores;
   int rankIndex;
   int messageId;
   int messageTimer;
   public final int highlightColor;
   int blinkTimer;
   int blinkState;
   int arrowFrame;
   int[] particleX;
   int particleCount;
   int explosionX;
   int explosionY;
   int explosionFrame;
   int dropX;
   int dropY;
   int dropType;
   int dropTimer;
   int pickupCount;
   int trapTimer;
   int doorState;
   int switchState;
   int platformX;
   int platformY;
   int platformDir;
   int platformSpeed;
   boolean onPlatform;
   int bulletCount;
   int bulletIndex;
   int[] bulletTypes;
   int[] enemyX;
   int[] enemyY;
   int[] enemyType;
   int[] enemyState;
   int[] enemyFrame;
   int[] enemyDir;
   int[] enemyHealth;
   int[] enemyMaxHealth;
   int[] enemySpeedX;
   int[] enemySpeedY;
   int[] enemyTimer;
   int[] enemyAttackTimer;
   int[] enemyHurtTimer;
   int[] enemyTargetX;
   int[] enemyTargetY;
   int[] enemyWidth;
   int[] enemyHeight;
   int[] enemyScore;
   int[] enemyDamage;
   int[] enemyAi;
   int[] enemyActive;
   int[] enemyDelay;
   int[] enemyOffsetX;
   int[] enemyOffsetY;
   int[] enemyDropType;
   int[] enemyAnim;
   int[] enemyFlags;
   int[] enemyLayer;
   final int[] dirOrder;
   int[] shotX;
   int[] shotY;
   int[] shotSpeedX;
   int[] shotSpeedY;
   int[] shotType;
   int[] shotOwner;
   int[] shotTimer;
   int[] shotDamage;
   int[] shotFrame;
   int[] shotActive;
   int[] shotWidth;
   int[] shotHeight;
   final int[] rangeBounds;
   final int[] barSegments;
   int[] softKeyStates;
   public final int poseIdle;
   public final int poseWalk;
   public final int poseAttack;
   public final int poseHurt;
   final int[] scoreSteps;
   int[][] stageRecords;
   int[] stageLengths;
   public final int rewardBit1;
   public final int rewardBit2;
   public final int rewardBit4;
   public final int rewardBit8;
   int frameDelay;
   int sleepTime;

   public GameCanvas(Boltman midlet) {
      imgId24 = 24;
      imgId25 = 25;
      imgId26 = 26;
      imgId27 = 27;
      imgId28 = 28;
      imgId29 = 29;
      imgId30 = 30;
      // The last entry jumps to 1171 instead of continuing to 50. It is the highest id that fits
      // the images table.
      imgIds31 = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 1171};
      imgIds50 = new int[]{50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
              74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99,
              100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
              121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
              142, 143};
      imgIds144 = new int[]{144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162,
              163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183,
              184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198};
      imgIds199 = new int[]{199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217,
              218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233};
      imgIds234 = new int[]{234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252,
              253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273,
              274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289};
      imgIds290 = new int[]{290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305, 306, 307, 308,
              309, 310, 311, 312, 313, 314, 315, 316};
      // The order here is not ascending. Index 0 gives image 323, and indexes 1 to 6 give 317 to
      // 322.
      imgIds317 = new int[]{323, 317, 318, 319, 320, 321, 322, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335,
              336, 337, 338, 339};
      imgIds564 = new int[]{564, 565, 566, 567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 582,
              583};
      imgIds584 = new int[]{584, 585, 586, 587, 588, 589, 590, 591, 592, 593, 594};
      imgId595 = 595;
      imgIds596 = new int[]{596, 597, 598, 599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614,
              615, 616};
      imgIds618 = new int[]{618, 619, 620, 621, 622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634, 635, 636,
              637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650, 651, 652, 653, 654, 655, 656, 657,
              658, 659, 660, 661, 662, 663};
      imgIds664 = new int[]{664, 665, 666, 667, 668, 669, 670, 671, 672, 673, 674, 675, 676, 677, 678, 679, 680, 681, 682,
              683, 684, 685, 686, 687};
      imgIds704 = new int[]{704, 705, 706, 707, 708, 709, 710, 711};
      imgIds737 = new int[]{737, 738, 739, 740, 741, 742, 743, 744, 745, 746, 747, 748, 749, 750, 751, 752, 753, 754, 755,
              756, 757, 758, 759};
      imgIds760 = new int[]{760, 761, 762, 763, 764, 765, 766, 767, 768, 769, 770, 771, 772, 773, 774, 775, 776, 777, 778,
              779, 780, 781, 782, 783, 784, 785};
      imgIds786 = new int[]{786, 787, 788, 789, 790, 791, 792, 793, 794, 795, 796, 797, 798, 799, 800, 801, 802, 803, 804,
              805, 806, 807, 808, 809, 810, 811, 812, 813, 814, 815, 816, 817, 818, 819, 820, 821, 822, 823, 824, 825,
              826, 827, 828};
      imgIds829 = new int[]{829, 830, 831, 832, 833, 834, 835, 836, 837, 838, 839, 840, 841, 842, 843, 844, 845, 846, 847,
              848, 849, 850};
      imgIds851 = new int[]{851, 852, 853, 854, 855, 856, 857, 858, 859, 860};
      imgId861 = 861;
      imgId862 = 862;
      imgIds1128 = new int[]{1128, 1129, 1130};
      imgIds1135 = new int[]{1135, 1136};
      imgIds1137 = new int[]{1137, 1138, 1139, 1140, 1141, 1142, 1143, 1144, 1145, 1146, 1147, 1148, 1149, 1150, 1151, 1152,
              1153, 1154, 1155, 1156, 1157, 1158, 1159, 1160};
      // This is an eight-frame bob that dips from 0 to -4 and back. The shifted table is the same
      // cycle two frames behind: bobOffsetsShifted[i] = bobOffsets[(i + 6) % 8]. For example, i =
      // 2 gives bobOffsets[0] = 0.
      bobOffsets = new int[]{0, -1, -2, -3, -4, -3, -2, -1};
      bobOffsetsShifted = new int[]{-2, -1, 0, -1, -2, -3, -4, -3};
      // There are 15 entries, each 3, 4 or 5.
      stepPattern = new int[]{3, 4, 4, 3, 5, 3, 5, 4, 4, 5, 3, 4, 5, 3, 3};
      floatOffsets = new int[]{0, -1, -2, -3, -4, -3, -2, -1};
      // Each entry is -25 plus the matching bobOffsetsShifted entry, so the heights stay within
      // -29 to -25. For example, i = 0 gives -25 + -2 = -27. Both tables must change together to
      // stay in step.
      floatHeights = new int[]{-27, -26, -25, -26, -27, -28, -29, -28};
      slotValues = new int[7];
      // These four tables are parallel and indexed by level 0 to 5. Row 0 is all zero, and
      // maxUpgradeLevel (5) is the last valid index. Adding a level means extending all four
      // tables.
      levelThresholds = new int[]{0, 90, 105, 120, 135, 150};
      levelCaps = new int[]{0, 67, 72, 81, 90, 103};
      levelBonuses = new int[]{0, 25, 26, 27, 28, 29};
      levelCosts = new int[]{0, 12, 17, 22, 27, 32};
      effectX = new int[30];
      effectY = new int[30];
      effectTimers = new int[30];
      // The frame sequence 0, 1, 2, 1 swings back and forth. animFlags is parallel to it and marks
      // only the fourth step.
      animCycle = new int[]{0, 1, 2, 1};
      animFlags = new int[]{0, 0, 0, 1};
      menuValues = new int[5];
      // There are 48 entries. The first two (241 and 0) differ from the rest, which are all 6 or
      // 1.
      stageLayout = new int[]{241, 0, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 1, 6, 6, 6, 6, 1, 6, 6, 6, 6, 6, 6, 6,
              6, 6, 1, 6, 6, 6, 6, 6, 1, 6, 1, 6, 6, 6, 6, 6};
      originX = 0;
      originY = 0;
      // There is one state and one flag per row of resourceOffsets, which has 23 rows. Those rows
      // are packed back to back, so each offset is the previous offset plus its length. For
      // example, 0 + 906 = 906, 906 + 1936 = 2842, and 2842 + 3059 = 5901. Row 0 is empty, and the
      // last row ends at 37782 + 22435 = 60217.
      resourceStates = new int[23];
      resourceFlags = new int[23];
      frameCount = 0;
      tickCount = 0;
      frameIndex = 0;
      scrollX = 0;
      scrollY = 0;
      paused = false;
      targetX = 0;
      targetY = 0;
      moveX = 0;
      moveY = 0;
      shakeTimer = 0;
      flashTimer = 0;
      fadeLevel = 0;
      // 88 ints of save state.
      saveData = new int[88];
      // single-bit masks, one per bit position
      bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
              262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
              536870912, 1073741824, 214748364};
      // three-bit masks, one per group of three bits
      octalMasks = new int[]{7, 56, 448, 3584, 28672, 229376, 1835008, 14680064, 117440512, 939524096};
      menuIndex = 0;
      cursorX = 0;
      cursorY = 0;
      selection = 0;
      row = 0;
      column = 0;
      pageCount = 1;
      pageIndex = 0;
      levelNumber = 1;
      stageIndex = 0;
      statValues = new int[5];
      skillLevels = new int[6];
      skillPoints = 0;
      selectedSkill = 0;
      upgradeCost = 0;
      comboDigits = new int[3];
      comboCount = 0;
      flag1 = 1;
      flag2 = 2;
      flag4 = 4;
      flag8 = 8;
      flag16 = 16;
      flag32 = 32;
      flag64 = 64;
      flag128 = 128;
      flag256 = 256;
      keyState = 0;
      keysHeld = 0;
      keysPressed = 0;
      keysReleased = 0;
      lastKey = 0;
      keyRepeat = 0;
      inputDelay = 0;
      menuScroll = 0;
      dialogIndex = 0;
      dialogTimer = 0;
      textOffset = 0;
      textLines = 0;
      textPage = 0;
      // Five spawn points, each a pair of ints.
      spawnPoints = new int[5][2];
      spawnCount = 0;
      spawnTimer = 0;
      waveIndex = 0;
      waveTimer = 0;
      enemyCount = 0;
      bossActive = false;
      bossHealth = 0;
      bossState = 0;
      tileMap = new int[77];
      mapWidth = 0;
      mapHeight = 0;
      cameraX = 0;
      cameraY = 0;
      playerX = 0;
      playerY = 0;
      playerState = 0;
      playerFrame = 0;
      playerDir = 0;
      playerHealth = 0;
      playerMaxHealth = 0;
      playerEnergy = 0;
      attackTimer = 0;
      hurtTimer = 0;
      jumpTimer = 0;
      jumpSpeed = 0;
      fallSpeed = 0;
      groundY = 0;
      weaponIndex = 0;
      ammo = 0;
      reloadTimer = 0;
      fireTimer = 0;
      specialTimer = 0;
      invincibleTimer = 0;
      itemIds = new int[4];
      itemCounts = new int[4];
      itemPrices = new int[4];
      coins = 0;
      score = 0;
      highScore = 0;
      combo = 0;
      maxCombo = 0;
      hitCount = 0;
      damageTaken = 0;
      elapsedTime = 0;
      killCount = 0;
      rating = 0;
      bonus = 0;
      stageTime = 0;
      timeLimit = 0;
      gameState = 0;
      nextState = 0;
      previousState = 0;
      stateTimer = 0;
      transitionTimer = 0;
      loadStep = 0;
      loadProgress = 0;
      soundVolume = 0;
      vibration = 0;
      musicIndex = 0;
      settingIndex = 0;
      helpPage = 0;
      aboutPage = 0;
      shopIndex = 0;
      shopPage = 0;
      buyCount = 0;
      sellCount = 0;
      statIndex = 0;
      statPoints = 0;
      startLives = 3;
      lives = 0;
      upgradeLevels = new int[5];
      maxUpgradeLevel = 5;
      // There are five entries, matching the five slots of upgradeLevels.
      upgradeOrder = new int[]{4, 6, 1, 3, 5};
      rankScores = new int[10];
      rankIndex = 0;
      messageId = 0;
      messageTimer = 0;
      // 8357571 is 0x7F86C3 in the 0xRRGGBB form used by Graphics.setColor, which is red 127,
      // green 134, blue 195.
      highlightColor = 8357571;
      blinkTimer = 0;
      blinkState = 0;
      arrowFrame = 0;
      particleX = new int[20];
      particleCount = 0;
      explosionX = 0;
      explosionY = 0;
      explosionFrame = 0;
      dropX = 0;
      dropY = 0;
      dropType = 0;
      dropTimer = 0;
      pickupCount = 0;
      trapTimer = 0;
      doorState = 0;
      switchState = 0;
      platformX = 0;
      platformY = 0;
      platformDir = 0;
      platformSpeed = 0;
      onPlatform = false;
      bulletCount = 0;
      bulletIndex = 0;
      bulletTypes = new int[4];
      // All enemy arrays are parallel, with 20 slots each. A slot index means the same enemy in
      // every array, so their sizes must stay equal.
      enemyX = new int[20];
      enemyY = new int[20];
      enemyType = new int[20];
      enemyState = new int[20];
      enemyFrame = new int[20];
      enemyDir = new int[20];
      enemyHealth = new int[20];
      enemyMaxHealth = new int[20];
      enemySpeedX = new int[20];
      enemySpeedY = new int[20];
      enemyTimer = new int[20];
      enemyAttackTimer = new int[20];
      enemyHurtTimer = new int[20];
      enemyTargetX = new int[20];
      enemyTargetY = new int[20];
      enemyWidth = new int[20];
      enemyHeight = new int[20];
      enemyScore = new int[20];
      enemyDamage = new int[20];
      enemyAi = new int[20];
      enemyActive = new int[20];
      enemyDelay = new int[20];
      enemyOffsetX = new int[20];
      enemyOffsetY = new int[20];
      enemyDropType = new int[20];
      enemyAnim = new int[20];
      enemyFlags = new int[20];
      enemyLayer = new int[20];
      dirOrder = new int[]{4, 0, 1, 0};
      // The shot arrays are parallel in the same way, with 25 slots each.
      shotX = new int[25];
      shotY = new int[25];
      shotSpeedX = new int[25];
      shotSpeedY = new int[25];
      shotType = new int[25];
      shotOwner = new int[25];
      shotTimer = new int[25];
      shotDamage = new int[25];
      shotFrame = new int[25];
      shotActive = new int[25];
      shotWidth = new int[25];
      shotHeight = new int[25];
      // There are nine ascending bounds, which mark out eight bands between neighbours. The order
      // must stay ascending for a band to be found by comparing in sequence.
      rangeBounds = new int[]{-100, -46, 24, 46, 50, 54, 81, 151, 200};
      // Segments are 21 apart except the last, which steps 31 (63 to 94).
      barSegments = new int[]{0, 21, 42, 63, 94};
      softKeyStates = new int[4];
      poseIdle = 0;
      poseWalk = 1;
      poseAttack = 2;
      poseHurt = 3;
      scoreSteps = new int[]{0, 50, 100, 200, 500};
      // Five rows sized to the longest entry of stageLengths (47), so every stage fits its row.
      stageRecords = new int[5][47];
      stageLengths = new int[]{35, 41, 47, 12, 17};
      rewardBit1 = 1;
      rewardBit2 = 2;
      rewardBit4 = 4;
      rewardBit8 = 8;
      frameDelay = 0;
      sleepTime = 0;
      shopCursor = 0;
      shopScroll = 0;
      visibleRows = 4;
      panelY = 60;
      panelOffset = -92;
      // Both rank tables rise from 0 and end at 999. The sentinel lies above any expected count,
      // which keeps a count from running past the end.
      rankKills = new int[]{0, 1, 3, 6, 10, 15, 999};
      rankCombos = new int[]{0, 1, 5, 15, 30, 50, 999};
      rankMarks = new int[4];
      // The entries form pairs, and each price is 100 times one more than its partner. For
      // example, the pair 1, 200 gives 100 × (1 + 1) = 200, and 5, 600 gives 600.
      priceTable = new int[]{1, 200, 2, 300, 3, 400, 4, 500, 5, 600};
      basePrices = new int[]{200, 100, 100, 100, 100};
      // upgradePrices and upgradeGains are parallel, with 14 entries each. Prices are set only at
      // indexes 3 to 5, and gains only from 6 on.
      upgradePrices = new int[]{0, 0, 0, 200, 500, 1500, 0, 0, 0, 0, 0, 0, 0, 0};
      upgradeGains = new int[]{0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 10, 10, 10};
      startStats = new int[]{300, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // tileMask is tileSize - 1, so x & tileMask equals the offset within a tile. It stays
      // non-negative even for negative x; for example, -1 & 15 = 15. Both values must change
      // together and tileSize must stay a power of two.
      tileSize = 16;
      tileMask = 15;
      invalidIndex = -1;
      // The state codes run 0 to 24 without gaps or repeats. A new state needs its own unused
      // number.
      stateInit = 0;
      stateLogo = 1;
      stateMenu = 2;
      stateHelp = 3;
      stateAbout = 4;
      stateSettings = 5;
      stateStory = 6;
      stateLoading = 7;
      stateGame = 8;
      statePause = 9;
      stateShop = 10;
      stateMap = 11;
      stateOptions = 12;
      stateSkill = 13;
      stateItems = 14;
      stateStatus = 15;
      stateResult = 16;
      stateLevelUp = 17;
      stateGameOver = 18;
      stateWin = 19;
      stateEnding = 20;
      stateCredits = 21;
      stateConfirm = 22;
      stateExit = 23;
      stateError = 24;
      // The sound codes run 0 to 9 without repeats.
      soundMenu = 0;
      soundSelect = 1;
      soundAttack = 2;
      soundHit = 3;
      soundJump = 4;
      soundCoin = 5;
      soundHurt = 6;
      soundBoss = 7;
      soundWin = 8;
      soundLose = 9;
      keyFlags = new int[16];
      menuFlags = new int[6];
      menuCursor = 0;
      // Both tables have ten ascending entries. Index 0 costs nothing.
      expTable = new int[]{0, 2, 4, 6, 10, 14, 24, 34, 46, 60};
      skillCosts = new int[]{0, 2, 4, 6, 12, 16, 26, 38, 64, 70};
      // These levels fall from 1 to -999. The last value serves as a floor below any reachable
      // level.
      karmaLevels = new int[]{1, -1, -11, -31, -72, -103, -134, -165, -999};
      // {offset, length} of each packed resource
      resourceOffsets = new int[][]{{0, 0}, {0, 906}, {906, 1936}, {2842, 3059}, {5901, 1346}, {7247, 486}, {7733, 1841},
              {9574, 1364}, {10938, 1725}, {12663, 1682}, {14345, 1558}, {15903, 4380}, {20283, 1997}, {22280, 2537},
              {24817, 1907}, {26724, 1405}, {28129, 878}, {29007, 2782}, {31789, 416}, {32205, 1983}, {34188, 1773},
              {35961, 1821}, {37782, 22435}};
      loadIndex = 0;
      loadOffset = 0;
      loadLength = 0;
      loadCount = 0;
      loadState = 0;
      fadeColors = new int[4];
      fadeStep = 0;
      introLine = 0;
      introScroll = 0;
      screenWidth = 0;
      anchorX = 0;
      halfWidth = 0;
      halfHeight = 0;
      viewX = 0;
      viewY = 0;
      imageCount = 0;
      // There is one slot per image id, 0 through 1171, so ids used in the tables above must stay
      // below 1172. The last entry of imgIds31 is exactly 1171.
      images = new Image[1172];
      imageRefs = new int[1172];
      imageLoaded = new boolean[1172];
      textScroll = 0;
      textIndex = 0;
      textTimer = 0;
      animFrames = new int[20][];
      animIndex = 0;
      animTimer = 0;
      animLength = 0;
      animLoop = 0;
      animDone = false;
      menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
              "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
      introText = "\u4e3a\u4e86\u6ee1\u8db3\u73a9\u5bb6\u7684\u8981\u6c42\uff0c\u795e\u9a6c\u96c6\u56e2\u8463\u4e8b\u957f\u7684\u5b59\u5b50\u5728\u591a\u65b9\u9762\u7684\u5b89\u6392\u4e0b\uff0c\u518d\u6b21\u88ab\u6050\u6016\u7ec4\u7ec7\u7ed1\u67b6\u3002\u795e\u9a6c\u96c6\u56e2\u7684\u795e\u79d8\u6b66\u5668\u732a\u8089\u603b\u76d1\u7ec8\u7ed3\u8005\u963f\u8bfa\u65e0\u5948\u4e0b\u518d\u6b21\u51fa\u51fb\uff0c\u523a\u6fc0\u723d\u5feb\u7684\u6218\u6597\u5373\u5c06\u5f00\u59cb......";
      imgId74 = 74;
      imgId75 = 75;
      resultLabels = new String[]{"\u8fde\u51fb", "\u65f6\u95f4", "\u4f24\u5bb3", "\u6218\u6597\u8bc4\u4ef7",
              "\u83b7\u5f97\u5206\u6570", "\u91d1\u5e01"};
      ratingNames = new String[]{"\u5f88\u70c2", "\u666e\u901a", "\u8f83\u597d", "\u5f88\u68d2", "\u5b8c\u7f8e"};
      resultValues = new int[8];
      resultShown = new int[8];
      pauseMenuItems = new String[]{"\u7269\u54c1", "\u5730\u56fe", "\u9009\u9879"};
      prepValues = new int[4];
      prepCursor = new int[4];
      prepMenuItems = new String[]{"\u6280\u80fd\u5347\u7ea7", "\u7269\u54c1\u4e70\u5356", "\u72b6\u6001\u63d0\u5347",
              "\u5f00\u59cb\u884c\u52a8"};
      endingText = "\u7ec8\u7ed3\u8005\u963f\u8bfa\u518d\u6b21\u7ecf\u8fc7\u4e0d\u61c8\u7684\u52aa\u529b\uff0c\u5386\u7ecf\u4e86\u91cd\u91cd\u963b\u6320\uff0c\u53c8\u4e00\u6b21\u4ece\u6050\u6016\u7ec4\u7ec7\u624b\u4e2d\u6551\u51fa\u4e86\u5c0f\u5b59\u5b50\uff0c\u5b8c\u6ee1\u7684\u5b8c\u6210\u4e86\u4efb\u52a1\uff0c\u4ece\u6b64\uff0c\u7ec8\u7ed3\u8005\u963f\u8bfa\u83b7\u5f97\u4e86\u201c\u8d85\u7ea7\u5976\u7238\u201d\u7684\u79f0\u53f7\uff0c\u53d7\u5230\u4e86\u8463\u4e8b\u957f\u7684\u5668\u91cd\u3002";
      endMark = "--------\u5b8c--------";
      // The steps below run in a fixed order. Sizes and helpers must exist before the back buffer
      // is made, and the loop thread must start last.
      this.midlet = midlet;
      // This is set before init() so that sizes taken from the canvas afterwards cover the whole
      // screen rather than the area left by a title or soft-key bar.
      setFullScreenMode(true);
      // The arguments are FACE_SYSTEM (0), STYLE_PLAIN (0) and SIZE_SMALL (8).
      font = Font.getFont(0, 0, 8);
      host = new GameHost(this);
      engine = new GameEngine(this);
      board = new Board(this);
      random = new Random();
      // The level starts at -1, outside any valid level index, until one is chosen.
      currentLevel = -1;
      init();
      // Image.createImage throws IllegalArgumentException for a zero width or height. Both fields
      // start at 0 above, so init() must leave screenWidth and anchorX positive.
      backBuffer = Image.createImage(screenWidth, anchorX);
      backGraphics = backBuffer.getGraphics();
      // The loop thread starts only after every field and the back buffer are set, so run() never
      // sees a half-built canvas or a null backGraphics.
      gameThread = new Thread(this);
      gameThread.start();
   }
}
