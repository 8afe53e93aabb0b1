/*
 * Holds almost all game state in static fields, set once by the static initializer, which also
 * derives text metrics from the font and lays out message-box, button and dialog geometry from
 * them. The constructor stores the MIDlet, queues a first transition, switches to full screen,
 * seeds the register table, runs the string, music and progress loaders, and only then starts the
 * canvas's own thread. Progress is kept as one record whose fields must be written and read in the
 * same order: coins2, the twenty best scores, the level-unlock grid row by row, then five reward
 * counts. Two switch dispatchers map state codes and key actions to small reset and release
 * helpers, and two drawing helpers paint a top bar and a ranking board.
 */
package unnamed;

import game.FontDate;
import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
  public static Font font = Font.getFont(0, 0, 8);
  public static Font textFont;
  /**
   * Width of one CJK character in textFont; together with lineHeight it sizes every text-based box
   * computed in the static initializer, so changing the font moves all of those layouts.
   */
  public static final int charWidth;
  public static final int lineHeight;
  public static boolean isBusy;
  public static Bg cameraFocus;
  public static Main midlet;
  public boolean paused2;
  public boolean busy2;
  public static boolean paused;
  public static boolean suspended;
  public static int frameTick;
  public static EntityList backgroundLayer;
  public static int cameraX3;
  public static int cameraY3;
  public static boolean inputLocked2;
  public static int[] levelCounts;
  public static int[] posY;
  public static Image backBuffer2;
  public static Graphics screenGraphics;
  public static GlyphFont imageBank;
  public static byte[][] levelData;
  public static int fadeAlpha;
  public static boolean fading;
  public static int cursorX;
  public static Bg cutscene;
  public static boolean cutsceneActive;
  public static int cursorX2;
  public static int cursorY;
  public int menuTick;
  public String[] menuItems;
  public String[] menuItems2;
  public static String label;
  public static String helpText;
  public byte stateCode;
  public boolean dialogOpen;
  private Image[] iconImages;
  private String[] iconLabels;
  public static byte messageType;
  public static boolean isHintShown;
  public static boolean isLevelLocked;
  public static boolean blockInput;
  public static byte dirtyFlags;
  public static int scrollX;
  public static int scrollY;
  public static boolean[][] levelUnlocked;
  public static int cursorCol;
  public static int cursorRow;
  public int selectedIndex;
  public static final String[] itemNames;
  public static int[] bestScores;
  public static int coins;
  public static int bonusScore;
  public static int totalScore;
  public static int coins2;
  public static EntityList entityList;
  public static boolean isMusicOn;
  public static long idleTicks;
  public static boolean isLoaded;
  public static boolean initialized;
  public static boolean started;
  public static int flags;
  public static boolean isAnimating;
  public static boolean hintPending;
  public static boolean[] featureFlags;
  public static String[] labels;
  public String[] hintTexts;
  public String lastMessage;
  public static byte menuCount;
  public byte linesPerPage;
  public static byte menuSelection;
  public static int menuIndex;
  public int menuSize;
  public boolean confirmSave;
  public boolean confirmReturn;
  public static String keySequence;
  public static long elapsedTime;
  public static long frameDuration;
  /**
   * Register table of 400 shorts, all zero at creation; initTileFlags writes only the first three
   * entries.
   */
  public static final short[] registers;
  public static int scriptCount;
  public static int hoverIndex;
  public static int commandIndex;
  public static short[][][] levelTiles;
  public static short[] scriptIds;
  public static boolean busy;
  public static boolean commandPending;
  public static Bg hudPanel;
  public static int moveCount;
  public static boolean audioBlocked;
  public static byte screenState;
  public static byte animFrame;
  public static byte colorIndex;
  public static int comboCount;
  public int bubbleCount;
  public boolean isDragging;
  public boolean isBouncing;
  public boolean animated;
  public int animPos;
  public int animStep;
  public static Image backgroundImage;
  public static boolean boxVisible;
  public static String currentHint;
  public static int hintTimer;
  public static boolean finished;
  public static String[] menuLabels;
  public static char[][] charRows;
  public static String colorKeys;
  public static int gridCols;
  /**
   * Number of CJK characters that fit across 345 pixels, fixed once when the class loads.
   */
  public static final int columnsPerPage;
  public static int diggerX;
  public static int diggerY;
  public static int fillLevel;
  public static int charDelay;
  public static int charTimer;
  public static boolean isRainy;
  public static int messageDelay;
  public static int messageOffset;
  public static boolean isPipeOpen;
  public static int[] colors;
  public static final int boxHeight;
  public static final int boxY;
  public static int messageBoxWidth;
  public static final int buttonHeight;
  public static int cellSize;
  public static final int sideButtonX;
  public static final int sideButtonY;
  public static final int rightEdgeX;
  public static int dropCount;
  public static Image dropImage;
  public static int iconAlign;
  public static int[] messageFrameIds;
  public static int animMode;
  public static int frameIndex;
  public static int frameHeight;
  public static int frameRow;
  public static int cameraX;
  public static int cameraY;
  public static int transitionStepX;
  public static int animPhase;
  public static int spawnDelay;
  public static int levelTimer;
  public static boolean isTimerRunning;
  public static String popupText;
  public static int bonusPoints;
  public static final int okButtonHeight;
  public static final int okButtonY;
  public static final int okButtonX;
  public static boolean isOkPressed;
  public static String[] popupLines;
  public static final int cancelButtonHeight;
  public static final int cancelButtonX;
  public static boolean inputLocked;
  public static String confirmText;
  public static int confirmIndex;
  public static boolean isConfirmVisible;
  public static int scrollSpeed;
  public static final int dialogHeight;
  public static final int dialogTop;
  public static final int dialogTextY;
  public static boolean bannerVisible;
  public static String bannerText;
  public static int bannerTimer;
  public static int bannerX;
  public static boolean isHelpPageTurning;
  public static boolean isHelpDone;
  public static int helpScroll;
  public static String[] helpTitles;
  public static int scrollCount;
  public static int scrollHeight;
  public static int scrollStartY;
  public static boolean cardVisible;
  public static String[] cardLines;
  public static int cardTimer;
  public static boolean cardShown;
  public static Image cardImage;
  public static int cardY;
  public static int cardImageX;
  public static int cardImageY;
  public static boolean flashActive;
  public static boolean confirmPending;
  public static int flashMode;
  public static int flashStep;
  public static boolean clearScreen;
  public static boolean isTutorialHint;
  public static boolean isTutorialSkip;
  public static int comboTimer;
  public static int comboLevel;
  public static int blinkFrame;
  public static int blinkLength;
  public static boolean blinkActive;
  public static boolean blinkDone;
  public static boolean isBonusRound;
  public static boolean isLevelEnd;
  public static int shakeFrame;
  public static int shakeLength;
  public static final int[] dialogColorsA;
  public static final int[] dialogColorsB;
  public static boolean isDebugMode;
  public int optionCount;
  public String[] options;
  public int selectedOption;
  public static boolean isNetworkBusy;
  public static short[] clipBounds;
  public static int cameraX2;
  public static int cameraY2;
  public static int bubbleRadius;
  public static int bubbleSpeed;
  public static int bubbleTimer;
  public static Bg bubblePanel;
  public static boolean cameraMoved;
  public static int cameraOffsetY;
  public static int tileWidth2;
  public static int tileHeight2;
  public static boolean isAutoPlay;
  public static short[][][] tileMap;
  public static Image[] frameImages;
  public static byte[] dataBuffer;
  public static boolean commandHandled;
  public static boolean isLoadOk;
  public static boolean isOnline;
  public static int latency;
  public static short[] layerRows;
  public static short[] layerCols;
  public static byte[] dropPattern;
  public static byte[] splitPattern;
  public static byte[] layerFlags;
  public static Image backgroundImage2;
  public static Graphics backBuffer;
  public static int tilePixelW;
  public static int tilePixelH;
  public static int mapRows;
  public static int mapCols;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int dirtyX1;
  public static int dirtyX2;
  public static int dirtyY1;
  public static int dirtyY2;
  public static int baseRows;
  public static int baseCols;
  public static int baseTileW;
  public static int baseTileH;
  public static int baseTileCount;
  public EntityList keysPressed;
  public EntityList keyValues;
  public static byte[] patternA;
  public static byte[] blockTiles;
  public static byte[] bridgeTiles;
  public static byte[] coverTiles;
  public static byte defaultSpeed;
  public static byte[] shapeLeftFull;
  public static byte[] shapeLeftPart;
  public static byte[] shapeLeftTriple;
  public static byte[] shapeLeftMid;
  public static byte[] shapeLeftLow;
  public static byte[] shapeRightFull;
  public static byte[] shapeRightPart;
  public static byte[] shapeRightTriple;
  public static byte[] shapeRightMid;
  public static byte[] shapeRightLow;
  public static byte[][] neighborOffsetsA;
  public static byte[][] diagonalOffsets;
  public static int elapsedTicks;
  public static boolean isFrozen;
  public static boolean isSlowMotion;
  public static int coinCount;
  public static Random random;
  public static String[] messageLines;
  public static byte[] sceneData;
  public static int scratchCount;
  public static byte[] pixelBuffer;
  public static int objectCount;
  public static int pathCount;
  public static short[] colorTable;
  public static int[] objectType;
  public static int[] objectState;
  public static int[] spriteOffsets;
  public static short[] leftEdges;
  public static short[] rightEdges;
  public static int edgeCount;
  public static short[] eventIds;
  public static short[] bottomEdges;
  public static short[][] eventFrames;
  public static byte[][][] cellBitmaps;
  public static int pathCursor;
  public static int pathLength;
  public static int curtainHeight;
  public static int curtainSpeed;
  public static boolean effectActive;
  public static Bg backdropSprite;
  public static boolean curtainOpening;
  public static boolean isSwipeRight;
  public static boolean isSwipeUp;
  public static boolean isSwipeDown;
  public static Image[] images;
  public static Atf[] animations;
  public static int animCount;
  public static int[] animFrameCounts;
  public static final Object[] imageCache;
  public static Bg[] overlayPanels;
  public static Bg[] tooltipPanels;
  public static int lastRowIndex;
  public static int lastColIndex;
  public static int frameBudgetMs;
  public static byte[] keyBuffer;
  public static int keyIndex;
  public static Player[] players;
  public static boolean fastMode;
  public static int currentTrack;
  public static int currentLoops;
  public static long lastPlayTime;
  public static int gaugeValue;
  public static int gaugeMax;
  public static int gaugeStep;
  public static int hudX;
  public static int hudY;
  public static int hudWidth;
  public static int hudHeight;
  public static int[] keyHold;
  /**
   * Six counters, but saveProgress2 and loadProgress2 move only indexes 0 to 4, so index 5 never
   * reaches the record and keeps its in-memory value across a save and reload.
   */
  public static int[] rewardCounts;
  public int menuTimer;
  public static int bestLevel;
  public static int lastLevel;
  public boolean helpOpen;

  static {
    Font.getDefaultFont();
    textFont = font;
    // charWidth has to be set before lineHeight, because lineHeight compares against it.
    charWidth = textFont.charWidth('中');
    textFont.charWidth('A');
    // When a CJK glyph is exactly as wide as the font is tall, two pixels are added as line
    // spacing; otherwise the font height is used as is. For example, a 16-wide glyph in a 16-high
    // font gives 18, while a 14-wide glyph in the same font gives 16.
    lineHeight = charWidth == textFont.getHeight()
        ? charWidth + 2 : textFont.getHeight();
    isBusy = false;
    new EntityList();
    new EntityList();
    new EntityList();
    new EntityList();
    new EntityList();
    new EntityList();
    new EntityList();
    backgroundLayer = new EntityList();
    cameraX3 = -1;
    cameraY3 = -1;
    inputLocked2 = true;
    imageBank = new GlyphFont();
    label = null;
    helpText = null;
    boolean[] toggles = new boolean[]{true, true, true, true, true, true, true};
    messageType = 0;
    dirtyFlags = 0;
    scrollX = 0;
    scrollY = 0;
    // A four-by-five unlock grid in which only the first cell starts open; both save and load walk
    // it row by row, so its shape is part of the record layout.
    levelUnlocked = new boolean[][] {{true, false, false, false, false},
        {false, false, false, false, false}, {false, false, false, false, false},
        {false, false, false, false, false}};
    cursorCol = 0;
    cursorRow = 0;
    // Entry 0 is an empty string, so the five real names sit at indexes 1 to 5.
    itemNames = new String[] {"", "关卡激活", "护盾", "双倍", "金币", "超人"};
    // Twenty entries, all of which are persisted; changing the length changes the record size and
    // breaks reading of records saved before the change.
    bestScores = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    coins = 0;
    bonusScore = 0;
    totalScore = 0;
    coins2 = 0;
    entityList = new EntityList();
    isMusicOn = false;
    idleTicks = 0L;
    isLoaded = false;
    initialized = false;
    flags = 130;
    isAnimating = false;
    hintPending = false;
    featureFlags = new boolean[] {false, false, false};
    keySequence = "";
    frameDuration = 15L;
    new EntityList();
    registers = new short[400];
    hoverIndex = -1;
    commandIndex = -1;
    busy = false;
    finished = true;
    menuLabels = new String[4];
    charRows = new char[2][];
    gridCols = 2;
    // Integer division drops the remainder; with a 15-pixel glyph this gives 345 / 15 = 23
    // columns.
    columnsPerPage = 345 / charWidth;
    charDelay = 0;
    // Two text lines plus 12 pixels of padding. With lineHeight 18 the box is 48 high, so boxY
    // becomes 640 - 48 = 592.
    boxHeight = lineHeight * 2 + 12;
    boxY = 640 - boxHeight;
    messageBoxWidth = charWidth * 4 + 20;
    buttonHeight = lineHeight + 10;
    cellSize = 5;
    // Measured back from 640, past the message box, a 3-pixel gap and one button. With lineHeight
    // 18, buttonHeight is 28 and this gives 640 - 48 - 3 - 28 = 561; the next line then centres
    // the text inside the button at 561 + (28 - 18) / 2 = 566.
    sideButtonX = 640 - boxHeight - 3 - buttonHeight;
    sideButtonY = sideButtonX + (buttonHeight - lineHeight) / 2;
    // Derived from boxY rather than from any width, so it moves whenever lineHeight changes; with
    // boxY 592 it is 597.
    rightEdgeX = boxY + 5;
    messageFrameIds = new int[0];
    new Random();
    okButtonHeight = lineHeight + 10;
    // Centres the button on 320; with a height of 28 the top is 320 - 14 = 306, and okButtonX just
    // below is 311.
    okButtonY = 320 - okButtonHeight / 2;
    okButtonX = okButtonY + 5;
    cancelButtonHeight = lineHeight + 10;
    cancelButtonX = 320 - cancelButtonHeight / 2;
    dialogHeight = lineHeight + 10;
    // Same centring as the OK button; with lineHeight 18 the dialog spans 306 to 334 and its text
    // starts at 311.
    dialogTop = 320 - dialogHeight / 2;
    dialogTextY = dialogTop + 5;
    confirmPending = true;
    flashMode = -1;
    dialogColorsA = new int[] {3, 0};
    dialogColorsB = new int[] {3, 0};
    int[] firstPair = new int[] {1, 0};
    int[] secondPair = new int[] {3, 0};
    System.currentTimeMillis();
    isDebugMode = false;
    isNetworkBusy = false;
    clipBounds = new short[4];
    cameraOffsetY = 365;
    isAutoPlay = true;
    isOnline = false;
    patternA = new byte[] {1, 2, 3, 4, 96, 97, 98, 99};
    blockTiles = new byte[] {5, 6, 7, 8};
    bridgeTiles = new byte[] {96, 97, 98, 99};
    coverTiles = new byte[] {1, 2, 3, 4};
    defaultSpeed = 20;
    shapeLeftFull = new byte[] {9, 12, 13, 14, 96, 98, 20, 0};
    shapeLeftPart = new byte[] {9, 12, 13, 14, 97, 99, 20, 0};
    shapeLeftTriple = new byte[] {9, 12, 13, 14, 96, 97, 99, 20, 0};
    shapeLeftMid = new byte[] {9, 12, 13, 14, 97, 98, 99, 20, 0};
    shapeLeftLow = new byte[] {9, 12, 13, 14, 98, 99, 20, 0};
    shapeRightFull = new byte[] {11, 12, 13, 14, 96, 98, 20, 0};
    shapeRightPart = new byte[] {11, 12, 13, 14, 97, 99, 20, 0};
    shapeRightTriple = new byte[] {11, 12, 13, 14, 96, 97, 99, 20, 0};
    shapeRightMid = new byte[] {11, 12, 13, 14, 97, 98, 99, 20, 0};
    shapeRightLow = new byte[] {11, 12, 13, 14, 98, 99, 20, 0};
    // Offset pairs for the cell itself followed by its four orthogonal neighbours; the diagonal
    // table below lists only the four corners and leaves out the centre.
    neighborOffsetsA = new byte[][] {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    diagonalOffsets = new byte[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
    elapsedTicks = 0;
    isFrozen = false;
    isSlowMotion = false;
    coinCount = 0;
    // Seeded from the clock, so every run produces a different sequence.
    random = new Random(System.currentTimeMillis());
    curtainSpeed = 0;
    // One slot for each entry of Img.entries, so the cache grows or shrinks along with that table.
    imageCache = new Object[Img.entries.length];
    frameBudgetMs = 1000;
    currentTrack = 0;
    currentLoops = -1;
    keyHold = new int[32];
    new EntityList();
    rewardCounts = new int[6];
    lastLevel = 0;
  }

  /**
   * Returns the instance held in Main.canvas, not necessarily the object this is called on; it is
   * null until Main assigns that field.
   */
  public static GameCanvas getMainGame() {
    return Main.canvas;
  }

  public GameCanvas(Main main) {
    new EntityList();
    iconImages = new Image[4];
    iconLabels = new String[4];
    lastMessage = "";
    textFont.stringWidth(FontDate.SYSTEM_MENU_S[0]);
    // menuSize follows the length of the system menu string table.
    menuSize = FontDate.SYSTEM_MENU_S.length;
    animPos = 0;
    animStep = 1;
    keysPressed = new EntityList();
    keyValues = new EntityList();
    helpOpen = false;
    // Kept in a static field so static code, such as the save and load routines' callers, can
    // reach the MIDlet.
    midlet = main;
    startTransition((byte) 1, 6, null);
    setFullScreenMode(true);
    // The registers are seeded before the loaders run, so anything the loaders read from them
    // already sees the starting values.
    initTileFlags();
    loadStringTable();
    loadMusic();
    // Loading finishes before the thread starts on the next line, and Thread.start guarantees that
    // run sees every field written up to this point.
    loadProgress();
    (new Thread(this)).start();
  }

  // Looks up a glyph's data by its position in the character table.
  private static byte[] findCharBytes(String text) {
    // indexOf returns the first position where text occurs in the table, and that position picks
    // the row of levelData. A multi-character text is matched as a substring and yields its first
    // character's position. A text absent from the table gives -1, and indexing levelData with it
    // throws ArrayIndexOutOfBoundsException, so only characters from the table may be passed.
    return levelData["()012345BQos\u72fc\u7259\u7b49\u7ea7\u7ecf\u9a8c\u751f\u547d\u9b54\u529b\u653b\u51fb\u9632\u5fa1\u66f4\u6362\u53d6\u6d88\u5c5e\u76f8\u514b\u5236\u51fa\u6218\u4f11\u606f\u6280\u80fd\u5bc4\u5b58\u653e\u5347\u9053\u5177\u88c5\u5907\u6750\u6599\u4f7f\u7528\u5408\u6210\u4e70\u5165\u5356\u672a\u6355\u6349\u6027\u683c\u7ffb\u9875\u73b0\u6709\u6570\u91cf\u9057\u5fd8\u5de6\u53f3\u91d1\u9a7e\u9a6d\u98de\u9f99\u9524\u706b\u679c\u53cc\u500d\u94b1\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u5305\u56fe\u9274\u5f3a\u58ee\u6d3b\u52c7\u731b\u56de\u518d\u6655\u6bd2\u7a7f\u523a\u865a\u5f31\u795e\u65e0\u5730\u6c34\u98ce\u6697\u4fdd\u6e38\u620f\u5e2e\u52a9\u4e3b\u83dc\u5355\u8bbe\u7f6e\u8d85\u5546\u5e97\u8054\u7f51\u6311\u79ef\u5206\u5956\u52b1\u67e5\u8be2\u89c4\u5219\u793e\u533a\u6740\u5f00\u542f\u86cb\u666e\u901a\u6676\uff1f\u952e\u91cc\u810a\u8089\u5e26\u9aa8\u4e94\u82b1\u5c0f\u4e2d\u5927\u51b7\u9759\u5b9e\u70ed\u8840\u65ad\u6562\u5929\u8d50\u79cd\u5b50\u667a\u6167\u7834\u574f\u81f4\u5e78\u8fd0\u8d22\u5bcc\u7532\u836f\u7cbe\u7075\u5495\u565c\u725b\u7c73\u9e21\u89d2\u957f\u6bdb\u8c61\u9a6f\u9e7f\u9f9f\u80d6\u5934\u9c7c\u5438\u5b9d\u8c79\u70c8\u9e1f\u521a\u9762\u5377\u8759\u8760\u547c\u52b2\u7206\u6597\u72b8\u6885\u516b\u4ed9\u6bd4\u76ee\u6ce1\u5251\u9f7f\u864e\u6c14\u9f13\u841d\u535c\u5154\u6076\u901f\u594b\u4e00\u65a7\u5410\u73e0\u4e09\u8fde\u65a9\u7edd\u5bf9\u96f6\u5ea6\u6781\u66b4\u788e\u51b2\u708e\u63d0\u6cd5\u7387\u6389\u843d\u6dec\u94c1\u51c0\u5316\u6062\u590d\u58c1\u5168\u5723\u5149\u88c2\u96f7\u77f3\u51b0\u67f1\u96ea\u7403\u70b8\u5899\u65cb\u95ea\u7535\u573a\u9635\u7fa4\u96e8\u6ce2\u5217\u72f1\u9668\u9525\u7a81\u54ac\u805a\u55b7\u6c99\u57df\u706d\u5317\u72ee\u9e6b\u7ffc\u5973\u5e73\u5eb8\u80c6\u4efb\u987d\u56fa\u5192\u8fdb\u8001\u72e1\u733e\u81ea\u8d1f\u820d\u5b64\u50b2\u786c\u8d1d\u68d2\u6392\u5203\u6d77\u87ba\u9489\u7280\u6708\u5de8\u7425\u73c0\u722a\u53e4\u730e\u5e03\u515c\u76ae\u4e9a\u9ebb\u8863\u91ce\u732a\u85e4\u8c82\u9cde\u82ad\u8549\u5357\u74dc\u866b\u670d\u94e0\u54c8\u9c81\u517d\u5c16\u5229\u7fce\u7360\u7eff\u77ff\u84dd\u7ea2\u9ec4\u8db3\u8fdc"
        .indexOf(text)];
  }

  /**
   * Opens the store without creating it, so a store that does not exist yet throws and is reported
   * as false, the same as an empty store.
   */
  private static boolean hasSaveRecord() {
    try {
      return RecordStore.openRecordStore("WhereisMyWater", false).getNumRecords()
          > 0;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Serialises progress into a 124-byte record: 4 bytes for coins2, 80 for the twenty best scores,
   * 20 one-byte booleans for the unlock grid and 20 for five reward counts. loadProgress2 reads
   * the fields back in exactly this order, so any change here must be mirrored there.
   */
  private static void saveProgress2() {
    try {
      RecordStore store = RecordStore.openRecordStore("WhereisMyWater", true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(coins2);
      for (int i = 0; i < bestScores.length; ++i) {
        out.writeInt(bestScores[i]);
      }

      int i;
      int j;
      for (i = 0; i < levelUnlocked.length; ++i) {
        for (j = 0; j < levelUnlocked[i].length; ++j) {
          out.writeBoolean(levelUnlocked[i][j]);
        }
      }

      for (i = 0; i < 5; ++i) {
        out.writeInt(rewardCounts[i]);
      }

      byte[] data = buffer.toByteArray();
      // When records already exist, the record with the ID just below the next free ID is
      // overwritten, which is the most recently added one. After a first save, record 1 exists and
      // the next ID is 2, so record 1 is rewritten in place and the store keeps a single record.
      if (store.getNumRecords() > 0) {
        if (store.getNextRecordID() == 1) {
          store.setRecord(1, data, 0, data.length);
        }
        else {
          store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
        }
      }
      else {
        // The first save into an empty store adds the record; on a fresh store it gets ID 1, the
        // one the load path reads when the next ID is 2.
        store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
      out.close();
    }
    catch (Exception e) {
      // Any failure, whether opening, writing or setting the record, is printed and logged under
      // the "save" tag, and the in-memory progress stays as it was.
      e.printStackTrace();
      logError("save");
    }

  }

  /**
   * Reads back the record saveProgress2 writes, picking it by the same ID rule and filling the
   * same fields in the same order. If the store is missing, openRecordStore throws and every field
   * keeps its current value. If the record is shorter than expected, the fields read before the
   * failure are already overwritten and the rest stay unchanged.
   */
  private static void loadProgress2() {
    DataInputStream in = null;

    try {
      RecordStore store = RecordStore.openRecordStore("WhereisMyWater", false);
      byte[] data = null;
      if (store.getNextRecordID() == 1) {
        data = store.getRecord(1);
      }
      else {
        data = store.getRecord(store.getNextRecordID() - 1);
      }

      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      // coins2 has to be read first because it is the first int written.
      coins2 = (in = new DataInputStream(bytes)).readInt();

      int i;
      int j;
      for (i = 0; i < bestScores.length; ++i) {
        j = in.readInt();
        bestScores[i] = j;
      }

      for (i = 0; i < levelUnlocked.length; ++i) {
        for (j = 0; j < levelUnlocked[i].length; ++j) {
          levelUnlocked[i][j] = in.readBoolean();
        }
      }

      for (j = 0; j < 5; ++j) {
        rewardCounts[j] = in.readInt();
      }

      store.closeRecordStore();
    }

    catch (Exception e) {
      e.printStackTrace();
      logError("load");
    } finally{
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {

      }
    }
  }

  /**
   * Only indexes 0 to 2 are written; the other 397 entries keep the zero they got when the array
   * was created.
   */
  private static void initTileFlags() {
    registers[0] = 0;
    registers[1] = 1;
    registers[2] = 0;
  }

  /**
   * Maps a state code to its one-off setup step. Codes without a case fall to default and do
   * nothing. Code 21 leaves by break rather than return, which has the same effect, and code 100
   * falls through into default after restartGame.
   */
  private void onStateCode(byte code) {
    switch (code) {
      case 1 :
        return;
      case 3 :
        resetToMenu();
        return;
      case 4 :
        resetMenuTick();
        return;
      case 5 :
        menuSelection = 0;
        return;
      case 6 :
        menuSelection = 0;
        return;
      case 10 :
        initLevel();
        return;
      case 13 :
        stopTrack(currentTrack, false);
        clearScreen = false;
        return;
      case 14 :
        clearScreen = false;
        return;
      case 21 :
        menuIndex = 0;
        break;
      case 35 :
        initLevel();
        return;
      case 43 :
        return;
      case 99 :
        // serviceRepaints blocks until the queued repaint has been painted, so the current screen
        // is on display before loadImages starts its work.
        repaint();
        serviceRepaints();
        loadImages();
        return;
      case 100 :
        restartGame();
      default :
        return;
    }
  }

  /**
   * Maps a key action to a helper. Many codes return at once, 5 and 6 share clearBackground, and
   * 100 falls through into default after resumeSession.
   */
  private void onKeyAction(int action) {
    switch (action) {
      case 1 :
        return;
      case 3 :
        return;
      case 4 :
        applyAudioDefaults();
        return;
      case 5 :
      case 6 :
        clearBackground();
        break;
      case 7 :
        applyQuickSetting();
        return;
      case 10 :
        resetGame();
        return;
      case 14 :
        return;
      case 15 :
        return;
      case 21 :
        return;
      case 24 :
        return;
      case 26 :
        return;
      case 28 :
        return;
      case 34 :
        playStartSounds();
        return;
      case 37 :
      case 38 :
        return;
      case 39 :
        return;
      case 43 :
        return;
      case 44 :
        return;
      case 99 :
        releaseImages();
        return;
      case 100 :
        resumeSession();
      default :
        return;
    }
  }

  /**
   * Zeroes menuTick so menu animation counts restart. All tracks are stopped before track 0 is
   * requested with -1 as its loop argument, and the cursor and fade are reset afterwards.
   */
  private void restartGame() {
    menuTick = 0;
    stopAllTracks();
    playTrack(0, -1);
    cursorX = 0;
    fadeAlpha = 0;
  }

  private void resumeSession() {
    clearAnimData();
  }

  /**
   * Does nothing until anyKeyPressed reports a key, then starts transition 4 with the same 6 and
   * null arguments the constructor uses. Called once per frame, it simply waits for input.
   */
  private void continueIfReady() {
    if (anyKeyPressed()) {
      startTransition((byte) 4, 6, null);
    }

  }

  private void resetToMenu() {
    menuTick = 0;
    playTrack(0, -1);
  }

  /**
   * Clears the screen, then paints a black 360 by 40 band across the top. menuTick rises by one
   * per call, so it counts bars drawn since the last reset in resetMenuTick, resetToMenu or
   * restartGame.
   */
  private void drawTopBar(Graphics g) {
    fillScreen(g, 0);
    g.setColor(0);
    g.fillRect(0, 0, 360, 40);
    ++menuTick;
  }

  /**
   * Shows one of three states. While helpText is null, it shows label, or a fixed waiting message
   * when label is also null. Once helpText is set, it shows the rows if menuItems exists, or a
   * fixed empty-board message otherwise. Anchor 33 is HCENTER plus BOTTOM, so those messages sit
   * centred on x 180 with their baseline area ending at y 318.
   */
  private void drawRankBoard(Graphics g) {
    g.setColor(0);
    g.drawString("排行", 10, 40, 0);
    g.drawString("得分", 360 - textFont.stringWidth("得分") - 10, 40, 0);
    g.drawString("QQ昵称", 50, 40, 0);
    g.setColor(8866340);
    if (helpText == null) {
      if (label == null) {
        g.drawString("正在获取积分...", 180, 318, 33);
      }
      else {
        g.drawString(label, 180, 318, 33);
      }
    }
    else if (menuItems != null) {
      for (int i = 0; i < menuItems.length; ++i) {
        // Each row sits one font height below the previous, starting at y 60. With a font height
        // of 18, the third row (i = 2) is drawn at 96. The rank number is i + 1, and each score is
        // right-aligned 10 pixels in from x 360.
        g.drawString(String.valueOf(i + 1), 15,
            60 + i * textFont.getHeight(), 0);
        g.drawString(menuItems[i],
            360 - textFont.stringWidth(menuItems[i]) - 10,
            60 + i * textFont.getHeight(), 0);
      }

      // This loop uses menuItems2's own length for the name column, and its rows share the same y
      // positions as the ranks and scores drawn above.
      for (int i = 0; i < menuItems2.length; ++i) {
        g.drawString(menuItems2[i], 50,
            60 + i * textFont.getHeight(), 0);
      }
    }
    else {
      g.drawString("排行榜还未产生", 180, 318, 33);
    }

  }

  private void resetMenuTick() {
    menuTick = 0;
  }

  /**
   * Releases image slots 42, 44, 25 and 31 through clearImageSlot, in that order.
   */
  private static void applyAudioDefaults() {
    clearImageSlot(42);
    clearImageSlot(44);
    clearImageSlot(25);
    clearImageSlot(31);
  }

  /**
   * Releases only image slot 59.
   */
  private static void applyQuickSetting() {
    clearImageSlot(59);
  }
}
