/*
 * Holds almost all game state in static fields, set once by the static initializer, which also
 * derives text metrics from the font and lays out message-box, button and dialog geometry from
 * them. The constructor stores the MIDlet, queues a first transition, switches to full screen,
 * seeds the register table, runs the string, music and progress loaders, and only then starts the
 * canvas's own thread. Progress is kept as one record whose fields must be written and read in the
 * same order: savedTotalScore, the twenty best scores, the level-unlock grid row by row, then five reward
 * counts. onStateEnter and onStateExit map the screen being entered or left to small reset and
 * release helpers, and two drawing helpers paint a top bar and a ranking board.
 */
package unnamed;

import game.PauseMenu;
import game.Main;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
public final class GameCanvas extends Canvas implements Runnable, PaletteData, GameListener {
  /**
   * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
   * size.
   */
  /**
   * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size.
   */
  public static Font font = Font.getFont(0, 0, 8);
  public static Font textFont;
  /**
   * Width of one CJK character in textFont; together with lineHeight it sizes every text-based box
   * computed in the static initializer, so changing the font moves all of those layouts.
   */
  /**
   * Width per character used to size the message box; showMessage makes the box charWidth times
   * the text length plus 20 pixels wide.
   */
  public static final int charWidth;
  /**
   * Row pitch for the centred label lists in drawTitle's dialog and in the hint box in render.
   */
  public static final int lineHeight;
  public static boolean isBusy;
  public static Sprite player;
  public static Main midlet;
  public boolean paused;  //声明 暂停字段
  public boolean quitRequested;  //声明 退出请求字段
  public static boolean continueFromSave;
  public static boolean busy2;
  /**
   * Used as the current level index 0..19, computed as row * 5 + column of the level grid and
   * used to index bestScores and to pick scene and map data.
   */
  public static int currentLevel;
  public static EntityList messageQueue;
  /**
   * Player start position stored by enterLevel, applied to player by initLevel; -1 in either
   * coordinate means keep the position the level load gave it.
   */
  public static int playerStartX;
  public static int playerStartY;
  public static boolean purchasePromptPending;
  /**
   * Saved x positions, one per level object, that initLevel restores together with savedObjectY.
   */
  public static int[] savedObjectX;
  public static int[] savedObjectY;
  public static Image screenImage;
  public static Graphics screenGraphics;
  public static BitmapRenderer bitmapRenderer;
  public static byte[][] glyphBitmaps;
  /**
   * Alpha of the black fade overlay on screen 10; it is shifted into the top byte of an ARGB
   * colour and moves by 10 each frame.
   */
  public static int fadeAlpha;
  public static boolean fading;
  /**
   * Fade direction for screen 10: 0 raises fadeAlpha, 1 lowers it, and any other value holds it.
   */
  public static int fadeDirection;
  public static Sprite cutscene;
  public static boolean cutsceneActive;
  /**
   * Minimum number of frames the cutscene runs; cutsceneFrames counts frames against it.
   */
  public static int cutsceneMinFrames;
  public static int cutsceneFrames;
  public int menuTick;
  public String[] rankScores;
  public String[] rankNames;
  public static String rankStatus;
  public static String rankData;
  /**
   * Main-menu entry 0..4; up and down wrap at both ends.
   */
  public byte mainMenuIndex;
  public boolean dialogOpen;
  /**
   * Filled by loadImages from PaletteData.ICON_IMAGE_IDS and emptied by releaseImages;
   * iconUrls must have at least four slots.
   */
  private Image[] iconImages;
  private String[] iconUrls;
  public static byte messageType;
  public static boolean isHintShown;
  public static boolean isLevelLocked;
  public static boolean blockInput;
  public static byte blinkCounter;
  public static int scrollX;
  public static int scrollY;
  /**
   * Unlock state of the 4 x 5 level grid indexed [row][column]; level n lives at [n / 5][n % 5].
   */
  /**
   * Indexed [row][column] by paintStage over a 4 by 5 grid, so it needs at least 4 rows of 5
   * entries.
   */
  public static boolean[][] levelUnlocked;
  public static int cursorCol;
  public static int cursorRow;
  public int selectedItem;
  public static final String[] itemNames;
  /**
   * Best star count per level, indexed by currentLevel and summed into totalScore when a level is
   * finished.
   */
  /**
   * Indexed row * 5 + column for the 20 stage cells. The values 0 to 3 select a badge frame.
   */
  public static int[] bestScores;
  /**
   * Read by paintResult and paintHud, whose switches handle only 0 to 3. Any other value draws
   * no star tiles.
   */
  public static int stars;
  public static int resultScore;
  public static int totalScore;
  public static int savedTotalScore;
  public static EntityList sprites;
  public static boolean debugDraw;
  public static long idleTicks;
  public static boolean renderSuspended;
  public static boolean initialized;
  public static boolean saveConfirmOpen;
  public static int flags;
  public static boolean isAnimating;
  public static boolean pendingRedirect;
  public static boolean[] featureFlags;
  /**
   * Lines of text drawn centred in drawTitle's dialog and in the hint box; null suppresses both.
   */
  public static String[] labels;
  public String[] lines;
  /**
   * Compared with equals() in drawPagedText, so it must be non-null before that method first
   * runs on a screen other than 5 or 6.
   */
  public String currentText;
  /**
   * Page count and current page for screens 5 and 6, where the selection wraps modulo pageCount.
   */
  public static byte pageCount;
  public byte linesPerPage;
  public static byte currentPage;
  public static int menuIndex;
  public int menuItemCount;
  public boolean confirmSave;
  public boolean confirmReturn;
  /**
   * Progress through a hidden key sequence; any recognized key out of order resets it to empty.
   */
  public static String keySequence;
  /**
   * Time taken at the start of each frame's timed part; run compares it with the time after
   * painting to decide how long to sleep.
   */
  public static long frameStartTime;
  /**
   * Target frames per second: each frame lasts at least 1000 / framesPerSecond milliseconds, and a
   * value of 0 makes that division throw inside run.
   */
  public static long framesPerSecond;
  /**
   * Register table of 400 shorts, all zero at creation; initRegisters writes only the first three
   * entries.
   */
  /**
   * Script variables read and written by opcodes 0 and 1, addressed by the register number in a
   * command's arguments.
   */
  public static final short[] registers;
  public static int scriptCount;
  /**
   * Index of the running script in scripts, -1 when none.
   */
  public static int scriptIndex;
  public static int commandIndex;
  /**
   * Parsed scripts, indexed as [script][command][slot]; slot 0 holds the opcode and the
   * remaining slots hold its arguments.
   */
  public static short[][][] scripts;
  /**
   * Id of each script read from sceneData, parallel by index to scripts.
   */
  public static short[] scriptIds;
  /**
   * True while a script runs; stepScript returns at once otherwise.
   */
  public static boolean scriptRunning;
  /**
   * Set before each command runs so executeCommand starts that command's effect; once cleared,
   * later calls only check whether the effect has finished.
   */
  public static boolean commandPending;
  public static Sprite flagTarget;
  public static int scriptSpriteId;
  public static boolean audioBlocked;
  /**
   * Current screen; the same value selects the branch in render and in handleScreenInput.
   */
  /**
   * Current screen id; updateTransition writes the target id here only when a transition
   * completes, and hideNotify does nothing while it is 33.
   */
  public static byte screenState;
  /**
   * Screen that back keys return to through startTransition; initLevel also keeps the saved
   * per-object arrays when it equals 24.
   */
  public static byte previousScreen;
  public static byte nextScreen;
  public static int splashTimer;
  public int transitionFlags;
  public boolean transitionHooksRun;
  public boolean inTransition;
  public boolean animated;
  public int animPos;
  public int animStep;
  public static Image backgroundImage;
  public static boolean boxVisible;
  public static String speakerName;
  public static int messageFrameId;
  public static boolean finished;
  /**
   * Four parallel strings written by parseMarkup: shown text, marked characters, color codes and
   * color indices.
   */
  public static String[] markupParts;
  /**
   * Row 0 holds the current page's shown characters, where '&' marks a colored one; row 1 holds,
   * at the same index, the character drawn in its place.
   */
  public static char[][] charRows;
  /**
   * One character per page position; at '&' positions it is a digit that indexes colors.
   */
  public static String colorKeys;
  public static int rowsPerPage;
  /**
   * Number of CJK characters that fit across 345 pixels, fixed once when the class loads.
   */
  /**
   * Characters per text row; loadNextPage makes a page columnsPerPage * rowsPerPage characters
   * long.
   */
  public static final int columnsPerPage;
  /**
   * pageStart and pageEnd are the inclusive start and exclusive end of the current page within the
   * parsed strings.
   */
  public static int pageStart;
  public static int pageEnd;
  /**
   * Also the bound of drawDialog's reveal loops; loadNextPage resets it to 0 and the confirm key
   * jumps it to the page length.
   */
  public static int revealedChars;  //字符个数
  public static int charDelay;  //字符间隔
  public static int charTimer;
  /**
   * Set by loadNextPage when the page it just cut reaches the end of the text.
   */
  public static boolean onLastPage;
  /**
   * Current width (boxOpenStyle 0) or height (boxOpenStyle 1) of the dialog's opening
   * animation.
   */
  public static int boxOpenSize;
  public static int boxOpenStyle;
  /**
   * Becomes true once the opening animation reaches full size; the animated dialog draws no text
   * before then.
   */
  public static boolean boxFullyOpen;
  public static int[] colors;
  public static final int boxHeight;
  public static final int boxY;
  public static int nameBoxWidth;
  public static final int buttonHeight;
  public static int nameBoxX;
  public static final int nameBoxY;
  public static final int nameTextY;
  public static final int messageTextY;
  public static int nameTextX;
  public static Image messageFrameImage;
  public static int iconAlign;
  /**
   * Indexed by a 1-based frame id minus one; a frame id of 0 means no frame image.
   */
  public static int[] messageFrameIds;
  /**
   * -1 means no transition is running; any other value picks a clip pattern in paintTransition.
   */
  public static int animMode;  //转场动画
  public static int revealTargetWidth;
  /**
   * stripCount, revealTargetHeight and revealHeight drive the strip reveal in drawImageReveal: revealHeight grows
   * by one per draw until it equals revealTargetHeight.
   */
  public static int stripCount;
  public static int revealWidth;
  public static int revealTargetHeight;
  public static int revealHeight;
  public static int transitionStepX;
  public static int transitionStepY;
  public static int revealRowCount;
  public static int revealColumnCount;
  public static boolean popupTextVisible;
  public static String popupText;
  public static int popupTextX;
  public static final int popupTextBoxHeight;
  public static final int popupTextBoxY;
  public static final int popupTextY;
  public static boolean popupOpen;
  public static String[] popupLines;
  public static final int cancelButtonHeight;
  public static final int cancelButtonY;
  public static boolean toastVisible;
  public static String toastText;
  public static int toastTimer;
  public static boolean toastDone;
  public static int toastTextX;
  public static final int DIALOG_HEIGHT;
  public static final int DIALOG_Y;
  public static final int DIALOG_TEXT_Y;
  public static boolean bannerVisible;
  public static String bannerText;
  public static int bannerTimer;
  public static int bannerX;
  public static boolean scrollVisible;
  public static boolean scrollDone;
  public static int scrollRevealHeight;
  public static String[] scrollLines;
  public static int scrollLineCount;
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
  public static boolean flashDone;
  public static int flashMode;
  public static int flashStep;
  public static boolean clearScreen;
  public static boolean whiteFlashActive;
  public static boolean whiteFlashDone;
  public static int whiteFlashFrame;
  public static int whiteFlashLength;
  public static int blinkFrame;
  public static int blinkLength;
  public static boolean blinkActive;
  public static boolean blinkDone;
  public static boolean shakeActive;
  public static boolean shakeDone;
  public static int shakeFrame;
  public static int shakeLength;
  public static final int[] shakeOffsetsX;
  public static final int[] shakeOffsetsY;
  public static boolean optionsOpen;
  public int optionCount;
  public String[] options;
  public int selectedOption;
  public static boolean useCameraBounds;
  public static short[] cameraBounds;
  /**
   * Top-left corner of the viewport in map pixels; updateCamera writes these and drawMap reads
   * them.
   */
  public static int viewportX;
  public static int viewportY;
  /**
   * Hold the x and y of the point the camera centres on; updateCamera copies them from
   * cameraTarget and rewrites them after a snap.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraShakeTimer;
  public static Sprite cameraTarget;
  public static boolean cameraMoved;
  public static int cameraOffsetY;
  /**
   * Set by initMapView to 8 and 7, or 8 and 8; drawMap uses them as shift counts, while
   * updateTileNeighbors divides by them.
   */
  public static int gridCellWidth;
  public static int gridCellHeight;
  public static boolean useBackBuffer;
  /**
   * Indexed [layer][row][column]; initLevel scans layers 0 and 1 for spawn codes.
   */
  /**
   * Layer 0 holds overlay codes and layer 1 holds base codes. The loops take their bounds from
   * layer 0, so layer 1 must be at least as large in both dimensions.
   */
  /**
   * Indexed as [layer][row][col]; drawTiles reads only layer 0, and each short selects which
   * cached image to draw.
   */
  public static short[][][] tileMap;
  public static Image[] tileImages;
  public static byte[] tileImageColumns;
  public static boolean tilesDirty;
  public static boolean lastLayerFlag;
  public static boolean cameraFocusLocked;
  /**
   * Number of map layers read by loadMap; every per-layer array below has this length.
   */
  public static int layerCount;
  public static short[] layerRows;
  public static short[] layerCols;
  public static byte[] layerTileWidths;
  public static byte[] layerTileHeights;
  public static byte[] layerFlags;
  public static Image backBufferImage;
  public static Graphics backBuffer;
  public static int backBufferWidth;
  public static int backBufferHeight;
  public static int mapRows;
  public static int mapCols;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  /**
   * Visible tile range that drawMap stores before it repaints the off-screen buffer.
   */
  public static int dirtyX1;
  public static int dirtyX2;
  public static int dirtyY1;
  public static int dirtyY2;
  public static int baseRows;
  public static int baseCols;
  public static int baseTileW;
  public static int baseTileH;
  public static int baseTileCount;
  /**
   * Parallel queues: entry i of pendingTileX and entry i of pendingTileY form one pair passed to
   * updateTileNeighbors by the frame loop.
   */
  public EntityList pendingTileX;
  public EntityList pendingTileY;
  public static byte[] diggableTiles;
  public static byte[] blockTiles;
  public static byte[] cornerTiles;
  public static byte[] coverTiles;
  public static byte dugTile;
  public static byte[] waterOpenLeft;
  public static byte[] waterOpenRight;
  public static byte[] waterOpenDownLeft;
  public static byte[] waterOpenDownRight;
  public static byte[] waterOpenBelow;
  public static byte[] poisonOpenLeft;
  public static byte[] poisonOpenRight;
  public static byte[] poisonOpenDownLeft;
  public static byte[] poisonOpenDownRight;
  public static byte[] poisonOpenBelow;
  public static byte[][] crossOffsets;
  public static byte[][] diagonalOffsets;
  /**
   * Advanced once per update call. paintResult converts it to time units by dividing by 15.
   */
  public static int frameCount;
  public static boolean levelWon;
  public static boolean levelLost;
  public static int drainedDrops;
  public static Random random;
  public static String[] stringTable;
  /**
   * Raw bytes of one scene entry; parseSpriteData and then parseCutsceneData walk it in order by
   * byte offset.
   */
  public static byte[] sceneData;
  public static int scratchCount;
  public static byte[] pixelBuffer;
  public static int objectCount;
  public static int sceneAnimCount;
  /**
   * Holds the ids passed to loadAnimations and, one by one, to loadAnimImages in initLevel.
   */
  public static short[] sceneAnimIds;
  /**
   * One entry per object, length objectCount; an objectFlags entry of -1 means no saved flags to
   * restore.
   */
  public static int[] objectFlags;
  public static int[] objectState;
  /**
   * Byte offset in sceneData where each object record begins, filled by parseSpriteData.
   */
  public static int[] spriteOffsets;
  /**
   * Four shorts per object (index obj*4 to obj*4+3), read from record bytes 16 to 23; objectSpanOffsets
   * holds the next four, from bytes 24 to 31.
   */
  public static short[] objectBoundsOffsets;
  public static short[] objectSpanOffsets;
  public static int cutsceneCount;
  public static short[] cutsceneLengths;
  public static short[] cutsceneSpriteCounts;
  /**
   * Per cutscene, the id of each sprite it moves; cutsceneKeyframes holds each sprite's keyframes,
   * size*10 bytes each.
   */
  public static short[][] cutsceneSpriteIds;
  public static byte[][][] cutsceneKeyframes;
  public static int cutsceneIndex;
  public static int cutsceneTick;
  /**
   * Height of the black bars at the top and bottom edges; it changes by curtainSpeed per frame,
   * growing while below 120 and shrinking while above 0.
   */
  public static int curtainHeight;
  public static int curtainSpeed;
  public static boolean backdropVisible;
  public static Sprite backdropSprite;
  public static boolean curtainOpening;
  public static boolean cutscenePlaying;
  public static boolean cutscenePaused;
  public static boolean cutsceneSkipping;
  public static Image[] images;
  public static Animation[] animations;
  public static int animCount;
  /**
   * Holds the flags value of each loaded animation, at the same index as in animations.
   */
  public static int[] animFlags;
  /**
   * Lazily filled image cache indexed by the same id as ResourcePaths.resourcePaths; a null slot means the
   * image is not yet loaded or was released.
   */
  public static final Object[] imageCache;
  /**
   * Pool of spritePoolSize sprites made by allocSprites; entry i holds level object i, initialised
   * by index in initLevel, and resetGame drops the pool. An objectIndex of -1 marks an entry as
   * unused.
   */
  public static Sprite[] objectSprites;
  /**
   * Rebuilt by updateVisibleSprites; only the first visibleSpriteCount entries are current, and
   * anything after them is left over from earlier passes.
   */
  public static Sprite[] visibleSprites;
  /**
   * Number of current entries in visibleSprites.
   */
  public static int visibleSpriteCount;
  /**
   * Number of objectSprites entries that loops scan; parseSpriteData sets it to objectCount, so
   * objectCount must not exceed the pool size.
   */
  public static int objectSpriteCount;
  /**
   * Capacity of both sprite pools.
   */
  public static int spritePoolSize;
  /**
   * Index table of the last resource opened by openArchiveEntry, 6 bytes per entry: a 4-byte
   * big-endian end offset, then a 2-byte value. Every loader sets it to null once its stream is
   * closed.
   */
  public static byte[] archiveIndex;
  /**
   * Entry count read from the last index header; loadMusic uses it as the number of tracks.
   */
  public static int archiveEntryCount;
  public static Player[] players;
  public static boolean soundEnabled;
  /**
   * Track and loop count that are replayed when sound is switched on or the game is unpaused.
   */
  public static int currentTrack;  //声明 音轨
  public static int currentLoops;
  /**
   * Set to the current time whenever loadSound tries to create a missing player.
   */
  public static long lastStopTime;
  /**
   * Bit masks from mapKeyCode, one bit per logical key; keysPressed and keysReleased hold only
   * the changes since the previous updateKeys call.
   */
  public static int keysHeld;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysDoubleTapped;
  public static int lastPressedKeys;
  public static int framesSincePress;
  /**
   * Live key bits, written by the key and pointer callbacks and read by updateKeys.
   */
  public static int keyState;
  public static int[] keyHold;
  /**
   * Six counters, but saveProgress and loadProgress move only indexes 0 to 4, so index 5 never
   * reaches the record and keeps its in-memory value across a save and reload.
   */
  /**
   * Five purchase flags persisted by saveSmsRecord; onSmsResult sets entries 1 to 3.
   */
  public static int[] smsFlags;
  /**
   * The key bit that the current touch pressed, so pointerReleased can clear exactly that bit.
   */
  public int pointerKey;
  public static int lastDragX;
  public static int lastDragY;
  public boolean openedFromPause;
  /**
   * Length of a transition in animPos units; the helper thread stops once animPos equals it.
   */
  private static final int ANIM_DISTANCE = 376;
  public static boolean overlapSort;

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
    messageQueue = new EntityList();
    playerStartX = -1;
    playerStartY = -1;
    purchasePromptPending = true;
    bitmapRenderer = new BitmapRenderer();
    rankStatus = null;
    rankData = null;
    messageType = 0;
    blinkCounter = 0;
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
    stars = 0;
    resultScore = 0;
    totalScore = 0;
    savedTotalScore = 0;
    sprites = new EntityList();
    debugDraw = false;
    idleTicks = 0L;
    renderSuspended = false;
    initialized = false;
    flags = 130;
    isAnimating = false;
    pendingRedirect = false;
    featureFlags = new boolean[] {false, false, false};
    keySequence = "";
    framesPerSecond = 15L;
    new EntityList();
    registers = new short[400];
    scriptIndex = -1;
    commandIndex = -1;
    scriptRunning = false;
    finished = true;
    markupParts = new String[4];
    charRows = new char[2][];
    rowsPerPage = 2;
    // Integer division drops the remainder; with a 15-pixel glyph this gives 345 / 15 = 23
    // columns.
    columnsPerPage = 345 / charWidth;
    charDelay = 0;
    // Two text lines plus 12 pixels of padding. With lineHeight 18 the box is 48 high, so boxY
    // becomes 640 - 48 = 592.
    boxHeight = lineHeight * 2 + 12;
    boxY = 640 - boxHeight;
    nameBoxWidth = charWidth * 4 + 20;
    buttonHeight = lineHeight + 10;
    nameBoxX = 5;
    // Measured back from 640, past the message box, a 3-pixel gap and one button. With lineHeight
    // 18, buttonHeight is 28 and this gives 640 - 48 - 3 - 28 = 561; the next line then centres
    // the text inside the button at 561 + (28 - 18) / 2 = 566.
    nameBoxY = 640 - boxHeight - 3 - buttonHeight;
    nameTextY = nameBoxY + (buttonHeight - lineHeight) / 2;
    // Derived from boxY rather than from any width, so it moves whenever lineHeight changes; with
    // boxY 592 it is 597.
    messageTextY = boxY + 5;
    messageFrameIds = new int[0];
    new Random();
    popupTextBoxHeight = lineHeight + 10;
    // Centres the popup text box on 320; with a height of 28 the top is 320 - 14 = 306, and
    // popupTextY just below is 311.
    popupTextBoxY = 320 - popupTextBoxHeight / 2;
    popupTextY = popupTextBoxY + 5;
    cancelButtonHeight = lineHeight + 10;
    cancelButtonY = 320 - cancelButtonHeight / 2;
    DIALOG_HEIGHT = lineHeight + 10;
    // Same centring as the popup text box; with lineHeight 18 the dialog spans 306 to 334 and its
    // text starts at 311.
    DIALOG_Y = 320 - DIALOG_HEIGHT / 2;
    DIALOG_TEXT_Y = DIALOG_Y + 5;
    flashDone = true;
    flashMode = -1;
    shakeOffsetsX = new int[] {3, 0};
    shakeOffsetsY = new int[] {3, 0};
    System.currentTimeMillis();
    optionsOpen = false;
    useCameraBounds = false;
    cameraBounds = new short[4];
    cameraOffsetY = 365;
    useBackBuffer = true;
    cameraFocusLocked = false;
    diggableTiles = new byte[] {1, 2, 3, 4, 96, 97, 98, 99};
    blockTiles = new byte[] {5, 6, 7, 8};
    cornerTiles = new byte[] {96, 97, 98, 99};
    coverTiles = new byte[] {1, 2, 3, 4};
    dugTile = 20;
    waterOpenLeft = new byte[] {9, 12, 13, 14, 96, 98, 20, 0};
    waterOpenRight = new byte[] {9, 12, 13, 14, 97, 99, 20, 0};
    waterOpenDownLeft = new byte[] {9, 12, 13, 14, 96, 97, 99, 20, 0};
    waterOpenDownRight = new byte[] {9, 12, 13, 14, 97, 98, 99, 20, 0};
    waterOpenBelow = new byte[] {9, 12, 13, 14, 98, 99, 20, 0};
    poisonOpenLeft = new byte[] {11, 12, 13, 14, 96, 98, 20, 0};
    poisonOpenRight = new byte[] {11, 12, 13, 14, 97, 99, 20, 0};
    poisonOpenDownLeft = new byte[] {11, 12, 13, 14, 96, 97, 99, 20, 0};
    poisonOpenDownRight = new byte[] {11, 12, 13, 14, 97, 98, 99, 20, 0};
    poisonOpenBelow = new byte[] {11, 12, 13, 14, 98, 99, 20, 0};
    // Offset pairs for the cell itself followed by its four orthogonal neighbours; the diagonal
    // table below lists only the four corners and leaves out the centre.
    crossOffsets = new byte[][] {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    diagonalOffsets = new byte[][] {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
    frameCount = 0;
    levelWon = false;
    levelLost = false;
    drainedDrops = 0;
    // Seeded from the clock, so every run produces a different sequence.
    random = new Random(System.currentTimeMillis());
    curtainSpeed = 0;
    // One slot for each entry of ResourcePaths.resourcePaths, so the cache grows or shrinks along with that table.
    imageCache = new Object[ResourcePaths.resourcePaths.length];
    spritePoolSize = 1000;
    currentTrack = 0;
    currentLoops = -1;
    keyHold = new int[32];
    new EntityList();
    smsFlags = new int[6];
    lastDragY = 0;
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
    iconUrls = new String[4];
    currentText = "";
    textFont.stringWidth(PauseMenu.SYSTEM_MENU_S[0]);
    // menuItemCount follows the length of the system menu string table.
    menuItemCount = PauseMenu.SYSTEM_MENU_S.length;
    animPos = 0;
    animStep = 1;
    pendingTileX = new EntityList();
    pendingTileY = new EntityList();
    openedFromPause = false;
    // Kept in a static field so static code, such as the save and load routines' callers, can
    // reach the MIDlet.
    midlet = main;
    startTransition((byte) 1, 6, null);
    setFullScreenMode(true);
    // The registers are seeded before the loaders run, so anything the loaders read from them
    // already sees the starting values.
    initRegisters();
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
    // the row of glyphBitmaps. A multi-character text is matched as a substring and yields its first
    // character's position. A text absent from the table gives -1, and indexing glyphBitmaps with it
    // throws ArrayIndexOutOfBoundsException, so only characters from the table may be passed.
    return glyphBitmaps["()012345BQos\u72fc\u7259\u7b49\u7ea7\u7ecf\u9a8c\u751f\u547d\u9b54\u529b\u653b\u51fb\u9632\u5fa1\u66f4\u6362\u53d6\u6d88\u5c5e\u76f8\u514b\u5236\u51fa\u6218\u4f11\u606f\u6280\u80fd\u5bc4\u5b58\u653e\u5347\u9053\u5177\u88c5\u5907\u6750\u6599\u4f7f\u7528\u5408\u6210\u4e70\u5165\u5356\u672a\u6355\u6349\u6027\u683c\u7ffb\u9875\u73b0\u6709\u6570\u91cf\u9057\u5fd8\u5de6\u53f3\u91d1\u9a7e\u9a6d\u98de\u9f99\u9524\u706b\u679c\u53cc\u500d\u94b1\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u5305\u56fe\u9274\u5f3a\u58ee\u6d3b\u52c7\u731b\u56de\u518d\u6655\u6bd2\u7a7f\u523a\u865a\u5f31\u795e\u65e0\u5730\u6c34\u98ce\u6697\u4fdd\u6e38\u620f\u5e2e\u52a9\u4e3b\u83dc\u5355\u8bbe\u7f6e\u8d85\u5546\u5e97\u8054\u7f51\u6311\u79ef\u5206\u5956\u52b1\u67e5\u8be2\u89c4\u5219\u793e\u533a\u6740\u5f00\u542f\u86cb\u666e\u901a\u6676\uff1f\u952e\u91cc\u810a\u8089\u5e26\u9aa8\u4e94\u82b1\u5c0f\u4e2d\u5927\u51b7\u9759\u5b9e\u70ed\u8840\u65ad\u6562\u5929\u8d50\u79cd\u5b50\u667a\u6167\u7834\u574f\u81f4\u5e78\u8fd0\u8d22\u5bcc\u7532\u836f\u7cbe\u7075\u5495\u565c\u725b\u7c73\u9e21\u89d2\u957f\u6bdb\u8c61\u9a6f\u9e7f\u9f9f\u80d6\u5934\u9c7c\u5438\u5b9d\u8c79\u70c8\u9e1f\u521a\u9762\u5377\u8759\u8760\u547c\u52b2\u7206\u6597\u72b8\u6885\u516b\u4ed9\u6bd4\u76ee\u6ce1\u5251\u9f7f\u864e\u6c14\u9f13\u841d\u535c\u5154\u6076\u901f\u594b\u4e00\u65a7\u5410\u73e0\u4e09\u8fde\u65a9\u7edd\u5bf9\u96f6\u5ea6\u6781\u66b4\u788e\u51b2\u708e\u63d0\u6cd5\u7387\u6389\u843d\u6dec\u94c1\u51c0\u5316\u6062\u590d\u58c1\u5168\u5723\u5149\u88c2\u96f7\u77f3\u51b0\u67f1\u96ea\u7403\u70b8\u5899\u65cb\u95ea\u7535\u573a\u9635\u7fa4\u96e8\u6ce2\u5217\u72f1\u9668\u9525\u7a81\u54ac\u805a\u55b7\u6c99\u57df\u706d\u5317\u72ee\u9e6b\u7ffc\u5973\u5e73\u5eb8\u80c6\u4efb\u987d\u56fa\u5192\u8fdb\u8001\u72e1\u733e\u81ea\u8d1f\u820d\u5b64\u50b2\u786c\u8d1d\u68d2\u6392\u5203\u6d77\u87ba\u9489\u7280\u6708\u5de8\u7425\u73c0\u722a\u53e4\u730e\u5e03\u515c\u76ae\u4e9a\u9ebb\u8863\u91ce\u732a\u85e4\u8c82\u9cde\u82ad\u8549\u5357\u74dc\u866b\u670d\u94e0\u54c8\u9c81\u517d\u5c16\u5229\u7fce\u7360\u7eff\u77ff\u84dd\u7ea2\u9ec4\u8db3\u8fdc"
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
   * Serialises progress into a 124-byte record: 4 bytes for savedTotalScore, 80 for the twenty best scores,
   * 20 one-byte booleans for the unlock grid and 20 for five reward counts. loadProgress reads
   * the fields back in exactly this order, so any change here must be mirrored there.
   */
  private static void saveProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("WhereisMyWater", true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(savedTotalScore);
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
        out.writeInt(smsFlags[i]);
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
   * Reads back the record saveProgress writes, picking it by the same ID rule and filling the
   * same fields in the same order. If the store is missing, openRecordStore throws and every field
   * keeps its current value. If the record is shorter than expected, the fields read before the
   * failure are already overwritten and the rest stay unchanged.
   */
  private static void loadProgress() {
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

      // savedTotalScore has to be read first because it is the first int written.
      savedTotalScore = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();

      int i;
      int j;
      for (i = 0; i < bestScores.length; ++i) {
        bestScores[i] = in.readInt();
      }

      for (i = 0; i < levelUnlocked.length; ++i) {
        for (j = 0; j < levelUnlocked[i].length; ++j) {
          levelUnlocked[i][j] = in.readBoolean();
        }
      }

      for (j = 0; j < 5; ++j) {
        smsFlags[j] = in.readInt();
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
  private static void initRegisters() {
    registers[0] = 0;
    registers[1] = 1;
    registers[2] = 0;
  }

  /**
   * Maps a screen being entered to its one-off setup step. Screens without a case fall to default
   * and do nothing. Screen 21 leaves by break rather than return, which has the same effect, and screen 100
   * falls through into default after restartGame.
   */
  private void onStateEnter(byte screen) {
    switch (screen) {
      case 1 :
        return;
      case 3 :
        resetToMenu();
        return;
      case 4 :
        resetMenuTick();
        return;
      case 5 :
        currentPage = 0;
        return;
      case 6 :
        currentPage = 0;
        return;
      case 10 :
        initLevel();
        return;
      case 13 :
        stopSound(currentTrack, false);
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
   * Maps a screen being left to a helper. Many screens return at once, 5 and 6 share clearBackground, and
   * 100 falls through into default after clearAnimData.
   */
  private void onStateExit(int screen) {
    switch (screen) {
      case 1 :
        return;
      case 3 :
        return;
      case 4 :
        releaseMenuImages();
        return;
      case 5 :
      case 6 :
        clearBackground();
        break;
      case 7 :
        releaseSettingsImage();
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
        releaseLevelGridImages();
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
        clearAnimData();
      default :
        return;
    }
  }

  /**
   * Zeroes menuTick so menu animation counts restart. All tracks are stopped before track 0 is
   * requested with -1 as its loop argument, and fadeDirection and fadeAlpha are reset afterwards.
   */
  private void restartGame() {
    menuTick = 0;
    releaseAllSounds();
    playSound(0, -1);
    fadeDirection = 0;
    fadeAlpha = 0;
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
    playSound(0, -1);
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
   * Shows one of three states. While rankData is null, it shows rankStatus, or a fixed waiting message
   * when rankStatus is also null. Once rankData is set, it shows the rows if rankScores exists, or a
   * fixed empty-board message otherwise. Anchor 33 is HCENTER plus BOTTOM, so those messages sit
   * centred on x 180 with their baseline area ending at y 318.
   */
  private void drawRankBoard(Graphics g) {
    g.setColor(0);
    g.drawString("排行", 10, 40, 0);
    g.drawString("得分", 360 - textFont.stringWidth("得分") - 10, 40, 0);
    g.drawString("QQ昵称", 50, 40, 0);
    g.setColor(8866340);
    if (rankData == null) {
      if (rankStatus == null) {
        g.drawString("正在获取积分...", 180, 318, 33);
      }
      else {
        g.drawString(rankStatus, 180, 318, 33);
      }
    }
    else if (rankScores != null) {
      for (int i = 0; i < rankScores.length; ++i) {
        // Each row sits one font height below the previous, starting at y 60. With a font height
        // of 18, the third row (i = 2) is drawn at 96. The rank number is i + 1, and each score is
        // right-aligned 10 pixels in from x 360.
        g.drawString(String.valueOf(i + 1), 15,
            60 + i * textFont.getHeight(), 0);
        g.drawString(rankScores[i],
            360 - textFont.stringWidth(rankScores[i]) - 10,
            60 + i * textFont.getHeight(), 0);
      }

      // This loop uses rankNames's own length for the name column, and its rows share the same y
      // positions as the ranks and scores drawn above.
      for (int i = 0; i < rankNames.length; ++i) {
        g.drawString(rankNames[i], 50,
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
  private static void releaseMenuImages() {
    clearImageSlot(42);
    clearImageSlot(44);
    clearImageSlot(25);
    clearImageSlot(31);
  }

  /**
   * Releases only image slot 59.
   */
  private static void releaseSettingsImage() {
    clearImageSlot(59);
  }

  /*
   * Drives every screen of the game from one canvas. paint accepts only portrait widths and hands
   * off to paintTransition; render switches on screenState to draw the current screen, then layers
   * flash, curtains, dialogs, toasts, hints, popups and the cutscene on top. handleScreenInput gives a
   * chain of modal flags first claim on keys, then switches on the same screenState, so the value
   * set through startTransition picks both what is drawn and which keys act. Level progress sits in
   * static fields (currentLevel as level index, levelUnlocked, bestScores, totalScore) and is stored
   * through saveProgress. initLevel builds a level; resetGame tears it down.
   */

    /**
     * Draws the title screen: background, logo and five menu buttons, the first at y 188 and four
     * more 42 pixels apart from y 228. Labels come from drawFrame frames of image 44, a strip whose
     * slice height is 90 / menuLabels.length; with 5 texts each slice is 18 pixels.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.drawImage(getImage(42), 0, 0, 0);
        graphics.drawImage(getImage(31), 73, 40, 0);
        graphics.drawImage(getImage(70), 116, 180, 0);
        drawFrame(graphics, 0, getImage(44), 145, 188, 0, 0, 70, 90 / TextResources.menuLabels.length);
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(getImage(71), 132, 228 + i * 42, 0);
            drawFrame(graphics, i + 1, getImage(44), 145, 233 + i * 42, 0, 0, 70, 90 / TextResources.menuLabels.length);
        }
        if (dialogOpen && labels != null) {
            // The dialog box is lines * lineHeight + 10 high and centred on y 320; with 3 labels
            // and a lineHeight of 20 it is 70 high, starts at 285, and rows sit at 290, 310 and
            // 330.
            int i = (labels.length * lineHeight + 10);
            int j = (640 >> 1) - i / 2;
            drawPanel(graphics, 0, j, 360, i);
            for (int k = 0; k < labels.length; k++) {
                // Centres each line horizontally on the 360-pixel screen from its measured width.
                int l = (360 - textFont.stringWidth(labels[k])) >> 1;
                drawOutlinedString(graphics, labels[k], l, j + 5 + k * lineHeight);
            }
            drawSoftKeys(graphics, true, true);
        }
    }

    // Level grid is 4 rows of 5 levels; the cursor wraps around on each axis
    private void handleLevelSelect() {
        // The else-if chain acts on at most one key per call.
        if (isKeyPressed(513)) {
            cursorCol = cursorCol > 0 ? --cursorCol : 4;
        } else if (isKeyPressed(1026)) {
            cursorCol = cursorCol < 4 ? ++cursorCol : 0;
        } else if (isKeyPressed(260)) {
            cursorRow = cursorRow > 0 ? --cursorRow : 3;
        } else if (isKeyPressed(2056)) {
            cursorRow = cursorRow < 3 ? ++cursorRow : 0;
        } else if (isKeyPressed(64)) {
            // Progress is saved before leaving for the main menu (screen 4).
            saveProgress();
            startTransition((byte) 4, 5, null);
        } else if (isKeyPressed(176) && levelUnlocked[cursorRow][cursorCol]) {
            // For example row 2, column 3 gives level 13.
            currentLevel = cursorRow * 5 + cursorCol;
            // Screen 10 is the gameplay screen, where render calls update and paintWorld every
            // frame.
            startTransition((byte) 10, 7, null);
        }
    }

    private void handleMainMenu() {
        // Moving is ignored while the dialog is open, so keys only act on the dialog.
        if (isKeyPressed(260)) {
            if (!dialogOpen) {
                mainMenuIndex = mainMenuIndex > 0 ? --mainMenuIndex : 4;
            }
        } else if (isKeyPressed(2056)) {
            if (!dialogOpen) {
                mainMenuIndex = mainMenuIndex < 4 ? ++mainMenuIndex : 0;
            }
        } else {
            if (isKeyPressed(176)) {
                // With a save record and the dialog open, confirm closes it and goes straight to
                // gameplay, skipping the menu entries.
                if (hasSaveRecord() && dialogOpen) {
                    dialogOpen = false;
                    continueFromSave = true;
                    startTransition((byte) 10, 7, null);
                    return;
                }
                switch (mainMenuIndex) {
                    case 0:
                        // The first confirm on entry 0, while smsFlags[1] is 0 and
                        // purchasePromptPending is set, shows page 1 and clears purchasePromptPending, so the next
                        // confirm loads progress and opens the level grid (screen 34).
                        if (smsFlags[1] == 0 && purchasePromptPending) {
                            purchasePromptPending = false;
                            showPage(1, TextResources.tipTexts[1], 40);
                        } else {
                            loadProgress();
                            startTransition((byte) 34, 7, null);
                        }
                        break;

                    case 1:
                        startTransition((byte) 7, 7, null);
                        break;

                    case 2:
                        startTransition((byte) 6, 7, null);
                        break;

                    case 3:
                        startTransition((byte) 5, 4, null);
                        break;

                    case 4:
                        // Progress is written before the MIDlet is asked to quit.
                        saveProgress();
                        midlet.quit();
                        break;
                }
            } else if (isKeyPressed(64)) {
                // The back key only closes the dialog; it never leaves the menu.
                dialogOpen = false;
            }
        }
    }

    /**
     * Builds the level in currentLevel. Order matters: each parse step's return value feeds the next,
     * animations load before their images, and the map loads before the map view is set up and
     * before the tile scan below.
     */
    private void initLevel() {
        releaseAllSounds();
        // A loop count of -1 makes track 1 repeat for the whole level.
        playSound(1, -1);
        allocSprites();
        loadSceneData(currentLevel);
        parseScriptData(parseCutsceneData(parseSpriteData()));
        animations = null;
        loadAnimations(sceneAnimIds);
        for (int j = 0; j < sceneAnimIds.length; j++) {
            loadAnimImages(sceneAnimIds[j], false);
        }
        loadMap(currentLevel);
        initMapView();
        visibleSpriteCount = objectSpriteCount = 0;
        // When previousScreen is 24 the existing objectFlags and objectState arrays are kept and must
        // already hold objectCount entries; otherwise fresh arrays are made with -1 as "no saved
        // flags".
        if (previousScreen != 24) {
            objectFlags = new int[objectCount];
            objectState = new int[objectCount];
            for (int k = 0; k < objectCount; k++) {
                objectFlags[k] = -1;
                objectState[k] = 0;
            }
        }
        for (int l = 0; l < objectCount; l++) {
            objectSprites[l].loadFromLevel(l);
            // Saved flags and position are applied only when they exist and init did not leave
            // the sprite in state 2; y starts at baseY.
            if (objectFlags[l] != -1 && objectSprites[l].state != 2) {
                objectSprites[l].flags = objectFlags[l];
                objectSprites[l].posX = savedObjectX[l];
                objectSprites[l].baseY = savedObjectY[l];
                objectSprites[l].posY = objectSprites[l].baseY;
            }
            // Ends equal to objectCount.
            objectSpriteCount++;
        }
        if (playerStartX != -1 && playerStartY != -1) {
            player.posX = playerStartX;
            player.baseY = playerStartY;
            player.posY = player.baseY;
        }
        // clearScreen makes render black out the frame after drawing until something clears it
        // again, as screen 13 does.
        clearScreen = true;
        continueFromSave = false;
        startFlash(0);
        // Spawn the entities marked by special tile codes in the map layers
        for (int row = 0; row < tileMap[0].length; row++) {
            for (int col = 0; col < tileMap[0][row].length; col++) {
                if (tileMap[0][row][col] == 9) {
                    Sprite sprite;
                    (sprite = createSprite(4, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                if (tileMap[0][row][col] == 10) {
                    Sprite sprite;
                    (sprite = createSprite(10, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                if (tileMap[0][row][col] == 11) {
                    Sprite sprite;
                    (sprite = createSprite(6, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                if (tileMap[0][row][col] == 12) {
                    Sprite sprite;
                    (sprite = createSprite(5, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                // Layer 1 code 13 spawns two sprites, types 9 and 11, on the same cell.
                if (tileMap[1][row][col] == 13) {
                    Sprite sprite;
                    (sprite = createSprite(9, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                    (sprite = createSprite(11, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                if (tileMap[0][row][col] == 13) {
                    Sprite sprite;
                    (sprite = createSprite(8, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
                if (tileMap[0][row][col] == 14) {
                    Sprite sprite;
                    (sprite = createSprite(7, 0, true)).posX = col * tileWidth;
                    sprite.posY = row * tileHeight;
                    sprites.add(sprite);
                }
            }
        }
    }

    /**
     * iconImages must be no longer than PaletteData.ICON_IMAGE_IDS, since it indexes that array.
     */
    private void loadImages() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = getImage(PaletteData.ICON_IMAGE_IDS[i]);
        }
        iconUrls[0] = buildDownloadUrl(0);
        iconUrls[1] = buildDownloadUrl(1);
        iconUrls[2] = buildDownloadUrl(2);
        iconUrls[3] = buildDownloadUrl(3);
    }

    /**
     * Drops the icon references, then frees their image slots so the images can be collected.
     */
    private void releaseImages() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        for (int i = 0; i < iconUrls.length; i++) {
            iconUrls[i] = null;
        }
        for (int i = 0; i < PaletteData.ICON_IMAGE_IDS.length; i++) {
            clearImageSlot(PaletteData.ICON_IMAGE_IDS[i]);
        }
    }

    // Builds the download link of the promoted game with the given index
    private static String buildDownloadUrl(int gameIndex) {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
        // An index outside 0..3 leaves s null, so the resource id is left out while the rest of
        // the query is still appended.
        String s = null;
        switch (gameIndex) {
            case 0:
                s = "RESOURCE_ID_0";
                break;

            case 1:
                s = "RESOURCE_ID_1";
                break;

            case 2:
                s = "RESOURCE_ID_2";
                break;

            case 3:
                s = "RESOURCE_ID_3";
                break;
        }
        if (s != null) {
            stringbuffer.append(s);
        }
        stringbuffer.append("&chargeMethod=S&feeType=F&brand=");
        stringbuffer.append("Nokia");
        // The series value is read from the application property "Term"; StringBuffer.append
        // writes "null" when that property is absent.
        stringbuffer.append((new StringBuffer()).append("&series=").append(midlet.getAppProperty("Term")).toString());
        return stringbuffer.toString();
    }

    /**
     * Queued messages wait in messageQueue; render shows the head as a popup when animMode is
     * -1 and no popup is open, and drawSoftKeys hides the soft keys while any are queued.
     */
    private static void queueMessage(String text) {
        Message message = new Message();
        messageType = 0;
        message.text = text;
        messageQueue.add(message);
    }

    /**
     * Tears down the level that initLevel built: entities, sprite, cutscene, animation and map data,
     * plus the object sprites and score counters. totalScore is zeroed, so callers copy it into savedTotalScore
     * first.
     */
    private static void resetGame() {
        cutscenePlaying = false;
        fading = false;
        sprites.clear();
        resetCamera();
        clearSpriteData();
        clearCutsceneData();
        clearAnimData();
        resetSprites();
        freeSprites();
        objectSprites = null;
        levelWon = false;
        levelLost = false;
        drainedDrops = 0;
        stars = 0;
        frameCount = 0;
        resultScore = 0;
        totalScore = 0;
        clearMapData();
        releaseMapData();
        clearImageSlot(29);
        stopScript();
        System.gc();
    }

    /**
     * Frees image slots 33, 35 and 34.
     */
    private static void releaseLevelGridImages() {
        clearImageSlot(33);
        clearImageSlot(35);
        clearImageSlot(34);
    }

    private void handleScreenInput() {
        // Input is only handled in portrait mode
        if (getWidth() > 360 || getWidth() == 320) {
            return;
        }
        // The modal flags below are checked in priority order, and the first one that is set
        // consumes the frame; pause resumes on key 64 and restarts the current track.
        if (paused) {
            if (isKeyPressed(64)) {
                paused = false;
                playSound(currentTrack, currentLoops);
            }
            return;
        }
        if (toastVisible) {
            updateToast();
            return;
        }
        if (popupOpen) {
            updatePopup();
            return;
        }
        if (saveConfirmOpen) {
            handleSaveConfirm();
            return;
        }
        if (cardVisible) {
            updateCard();
            return;
        }
        // These overlays swallow all keys until they close themselves.
        if (inTransition) {
            return;
        }
        if (blinkActive) {
            return;
        }
        if (boxVisible) {
            return;
        }
        if (isLevelLocked) {
            return;
        }
        if (isHintShown) {
            return;
        }
        if (blockInput) {
            return;
        }
        switch (screenState) {
            case 1:
                return;

            case 2:
                // Sound prompt: key 32 sets soundEnabled and restarts the current track, key 64 clears
                // it; both go to the main menu (screen 4).
                if (isKeyPressed(32)) {
                    startTransition((byte) 4, 7, null);
                    soundEnabled = true;
                    stopCurrentSound();
                    playSound(currentTrack, currentLoops);
                    return;
                }
                if (isKeyPressed(64)) {
                    startTransition((byte) 4, 7, null);
                    soundEnabled = false;
                    return;
                }
                break;

            case 3:
                return;

            case 4:
                handleMainMenu();
                return;

            case 5:
            case 6:
                if (isKeyPressed(64)) {
                    startTransition(previousScreen, 2, null);
                    return;
                }
                // Wraps the page: with pageCount 3, left from 0 gives 2 and right from 2 gives 0.
                if (isKeyPressed(513)) {
                    if (--currentPage < 0) {
                        currentPage = (byte) (pageCount - 1);
                    }
                    resetKeys();
                    return;
                }
                if (isKeyPressed(1026)) {
                    currentPage = (byte) ((currentPage + 1) % pageCount);
                    resetKeys();
                    return;
                }
                break;

            case 7:
                handleSoundToggle();
                return;

            case 9:
                if (isKeyPressed(32)) {
                    if (isBusy) {
                        quitRequested = true;
                        return;
                    }
                    quitRequested = true;
                    return;
                }
                if (isKeyPressed(64)) {
                    startTransition(previousScreen, 2, null);
                    return;
                }
                break;

            case 10:
                handlePlayInput();
                return;

            case 13:
            case 14:
                // Confirm clears busy2 and returns to the main menu with transition type 6.
                if (isKeyPressed(176)) {
                    busy2 = false;
                    startTransition((byte) 4, 6, null);
                    return;
                }
                break;

            case 21:
                handlePauseMenu();
                return;

            case 22:
                // Breaks rather than returns; nothing follows the switch, so the effect is the
                // same.
                updateOptions();
                break;

            case 26:
                return;

            case 33:
                if (isKeyPressed(64)) {
                    startTransition(previousScreen, 2, null);
                    return;
                }
                break;

            case 34:
                handleLevelSelect();
                return;

            case 37:
                handleLevelComplete();
                return;

            case 38:
                return;

            case 39:
                return;

            case 41:
                return;

            case 43:
                return;

            case 100:
                continueIfReady();
                return;
        }
    }

    /**
     * Draws the whole frame: one full-screen mode (transition, paused, save confirm or the
     * screenState branch), then overlays in a fixed order, so later overlays cover earlier ones.
     */
    private void render(Graphics graphics) {
        graphics.setFont(textFont);
        if (inTransition) {
            try {
                drawLoadingScreen(graphics);
            } catch (Exception e) {
                e.printStackTrace();
                e.toString();
            }
        } else if (paused) {
            fillScreen(graphics, 0);
            drawPanel(graphics, 0, 0, 360, 640);
            graphics.setColor(0);
            // Anchor 20 is Graphics.TOP | LEFT, so x is the left edge of text centred by width on
            // the 360-pixel screen and y is its top.
            graphics.drawString("\u6682\u505c", (360 - graphics.getFont().stringWidth("\u6682\u505c")) >> 1, 640 >> 1, 20);
            drawRightSoftKey(graphics, 360 - 3, 640 - 5);
        } else if (saveConfirmOpen) {
            paintWorld(graphics);
            paintSaveConfirm(graphics);
        } else {
            // The queued message is only peeked, not removed, so it stays in messageQueue after
            // the popup opens.
            if (!messageQueue.isEmpty() && animMode == -1 && !popupOpen) {
                showPopup(((Message) messageQueue.get(0)).text);
            }
            switch (screenState) {
                case 1:
                    paintSplash(graphics);
                    break;

                case 2:
                    fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", (360 - graphics.getFont().stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3?")) >> 1, 640 >> 1, 20);
                    drawSoftKeys(graphics, true, true);
                    break;

                case 3:
                    drawTopBar(graphics);
                    break;

                case 4:
                    try {
                        drawTitle(graphics);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        e1.toString();
                    }
                    break;

                case 5:
                case 6:
                    graphics.drawImage(getImage(59), scrollX, scrollY, 0);
                    graphics.drawImage(getImage(54), 15, 15, 0);
                    graphics.setClip(0, 40, 360, 640);
                    drawPagedText(graphics, 10, 40, 360 - 20, 640 - 60, "", true);
                    graphics.setClip(0, 0, 360, 640);
                    break;

                case 7:
                    drawSoundSettings(graphics);
                    break;

                case 9:
                    drawExitConfirm(graphics);
                    break;

                case 10:
                    // Game logic advances inside render, once per painted frame, before the world
                    // is drawn.
                    update();
                    paintWorld(graphics);
                    if (fading) {
                        // fadeAlpha 50 gives the colour 0x32000000, a faint black veil; the value
                        // is not clamped here.
                        fillRectAlpha(graphics, 0, 0, 360, 640, fadeAlpha << 24);
                        // fadeDirection selects the fade direction: 0 raises the overlay alpha, 1 lowers it
                        if (fadeDirection == 0) {
                            fadeAlpha += 10;
                        } else if (fadeDirection == 1) {
                            fadeAlpha -= 10;
                        }
                    }
                    if (bannerVisible) {
                        drawBanner(graphics);
                    }
                    break;

                case 13:
                    // Cleared first so the black clearScreen fill after the switch does not hide
                    // this prompt.
                    clearScreen = false;
                    fillScreen(graphics, 0);
                    drawOutlinedString(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", (360 - graphics.getFont().stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) >> 1, 640 - 2 * lineHeight);
                    drawSoftKeys(graphics, true, false);
                    break;

                case 15:
                    paintWorld(graphics);
                    paintMenuButtons(graphics);
                    drawSoftKeys(graphics, true, true);
                    break;

                case 16:
                    paintWorld(graphics);
                    drawSoftKeys(graphics, true, true);
                    break;

                case 21:
                    paintWorld(graphics);
                    if (useBackBuffer)
                    {
                        drawTiles(backBuffer);
                    }
                    paintHud(graphics);
                    paintPauseMenu(graphics);
                    break;

                case 26:
                    // Only the first set flag's text is shown.
                    if (featureFlags[0]) {
                        drawWrappedText(graphics, "\u6bcf\u5173\u5f00\u59cb\u6709\u62a4\u76fe\u62a4\u8eab\uff0c\u4fdd\u62a4\u5fcd\u8005\u4e09\u6b21\u4f24\u5bb3\u3002", 0, 640 - 20 - 35);
                        break;
                    }
                    if (featureFlags[1]) {
                        drawWrappedText(graphics, "\u5207\u6c34\u679c\u83b7\u5f97\u7684\u79ef\u5206\u7ffb\u500d\u3002", 0, 640 - 20 - 35);
                        break;
                    }
                    if (featureFlags[2]) {
                        drawWrappedText(graphics, "\u7acb\u5373\u83b7\u5f97\uff11\uff10\uff10\uff10\u91d1\u5e01\u3002", 0, 640 - 20 - 35);
                    }
                    break;

                case 33:
                    fillScreen(graphics, 0);
                    graphics.setColor(0);
                    drawPanel(graphics, 0, 0, 360, 640);
                    drawRankBoard(graphics);
                    graphics.setClip(0, 0, 360, 640);
                    drawRightSoftKey(graphics, 360 - 3, 640 - 5);
                    break;

                case 34:
                    paintStage(graphics);
                    break;

                case 37:
                    paintWorld(graphics);
                    paintResult(graphics);
                    break;

                case 41:
                    paintWorld(graphics);
                    break;

                case 42:
                    paintWorld(graphics);
                    break;
            }
        }
        if (!paused) {
            // isAnimating suppresses this first group of overlays; the toast, hint, popups and
            // cutscene below still draw.
            if (!isAnimating) {
                if (flashActive) {
                    updateFlash();
                    drawFlash(graphics);
                }
                if (clearScreen && !inTransition) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 360, 640);
                }
                // Black bars that slide in from the top and bottom edges
                if (curtainOpening) {
                    // With curtainSpeed 10 the bars reach 120 pixels in 12 frames, each covering
                    // 120 pixels at the top and bottom.
                    if (curtainHeight < 120) {
                        curtainHeight += curtainSpeed;
                    }
                } else if (curtainHeight > 0) {
                    curtainHeight -= curtainSpeed;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 360, curtainHeight);
                graphics.fillRect(0, 640 - curtainHeight, 360, curtainHeight);
                if (backdropVisible) {
                    backdropSprite.draw(graphics, 360 >> 1, 640 >> 1, false, false, false);
                    backdropSprite.advanceAnimation();
                }
                if (boxVisible) {
                    handleConfirmKey();
                    drawDialog(graphics, false);
                }
                if (scrollVisible) {
                    updateScroll();
                    drawScroll(graphics);
                }
                if (cardVisible) {
                    drawCard(graphics);
                }
                if (whiteFlashActive) {
                    drawWhiteFlash(graphics);
                }
            }
            if (toastVisible) {
                drawToast(graphics);
            }
            if (isHintShown && labels != null) {
                // One extra line of height leaves room for the back and next buttons: 2 labels
                // with a lineHeight of 20 give a 70-pixel box at y 285, and the buttons sit near y
                // 352.
                int k = ((labels.length + 1) * lineHeight + 10);
                int j = (640 >> 1) - k / 2;
                drawPanel(graphics, 0, j, 360, k);
                for (int i = 0; i < labels.length; i++) {
                    int l = (360 - textFont.stringWidth(labels[i])) >> 1;
                    drawOutlinedString(graphics, labels[i], l, j + 5 + i * lineHeight);
                }
                drawLeftSoftKey(graphics, 2, j + k - 3);
                drawRightSoftKey(graphics, 360, j + k - 2);
            }
            if (popupOpen) {
                drawPopupLines(graphics);
            }
            if (popupTextVisible) {
                drawPopup(graphics);
            }
            if (cutsceneActive) {
                fillScreen(graphics, 0);
                cutscene.draw(graphics, cutscene.posX, cutscene.posY, false, false, false);
                cutscene.advanceAnimation();
                // The cutscene ends only when its animation has finished and more than cutsceneMinFrames
                // frames have passed.
                cutsceneFrames++;
                if (cutscene.finished && cutsceneFrames > cutsceneMinFrames) {
                    cutsceneActive = false;
                }
            }
        }
    }

    /**
     * Soft keys are hidden while a message is queued, input is blocked or the hint box is up,
     * since those overlays draw their own buttons.
     */
    private void drawSoftKeys(Graphics graphics, boolean leftKey, boolean rightKey) {
        if (messageQueue.isEmpty() && !blockInput && !isHintShown) {
            if (leftKey) {
                drawLeftSoftKey(graphics, 0, 640);
            }
            if (rightKey) {
                drawRightSoftKey(graphics, 360, 640);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Same portrait test as handleScreenInput: widths up to 360, except exactly 320.
        if (getWidth() <= 360 && getWidth() != 320) {
            if (shakeActive) {
                applyShake(graphics);
            }
            if (blinkActive) {
                updateBlink();
            }
            paintTransition(graphics);
        } else {
            // Landscape is not supported: only show a notice
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            // Anchor 33 is Graphics.HCENTER | BOTTOM, so the notice is centred and ends at the
            // vertical middle.
            graphics.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u64cd\u4f5c", getWidth() >> 1, getHeight() >> 1, 33);
        }
    }

    /**
     * Two buttons at y 150 and 190, labelled with frames 0 and 1 of the 22-pixel strip in image
     * 60.
     */
    private static void drawSoundSettings(Graphics graphics) {
        graphics.drawImage(getImage(59), scrollX, scrollY, 0);
        graphics.drawImage(getImage(70), 116, 150, 0);
        graphics.drawImage(getImage(70), 116, 190, 0);
        graphics.drawImage(getImage(54), 15, 15, 0);
        drawFrame(graphics, 0, getImage(60), 133, 160, 0, 0, 94, 22);
        drawFrame(graphics, 1, getImage(60), 133, 200, 0, 0, 94, 22);
    }

    private void handleSoundToggle() {
        // Direction keys are consumed with no effect on this screen.
        if (isKeyPressed(260)) {
            return;
        }
        if (isKeyPressed(2056)) {
            return;
        }
        if (isKeyPressed(513)) {
            return;
        }
        if (isKeyPressed(1026)) {
            return;
        }
        if (isKeyPressed(64)) {
            startTransition(previousScreen, 2, null);
            return;
        }
        // Confirm toggles soundEnabled: on restarts the current track, off pauses it.
        if (isKeyPressed(176)) {
            if (!soundEnabled) {
                soundEnabled = true;
                playSound(currentTrack, currentLoops);
                return;
            }
            soundEnabled = false;
            stopCurrentSound();
        }
    }

    /**
     * Draws a centred prompt on a filled block with both soft keys.
     */
    private void drawExitConfirm(Graphics graphics) {
        fillScreen(graphics, 0);
        drawPanel(graphics, 0, 0, 360, 640);
        graphics.setColor(0);
        graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", (360 - graphics.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f")) >> 1, 640 >> 1, 20);
        drawSoftKeys(graphics, true, true);
    }

    /**
     * Key 64 records the best score, advances to the next level and unlocks it, then restarts
     * gameplay; key 32 unlocks the next level without advancing and returns to the level grid.
     */
    private void handleLevelComplete() {
        if (isKeyPressed(64)) {
            // bestScores keeps the highest star count reached on each level.
            if (bestScores[currentLevel] < stars) {
                bestScores[currentLevel] = stars;
            }
            // Adds every level's best to whatever totalScore already holds; savedTotalScore copies the sum
            // before resetGame zeroes it.
            for (int j = 0; j < bestScores.length; j++) {
                totalScore += bestScores[j];
            }
            // Level 19 is the last; finishing it stays on 19. Finishing level 7 moves to 8 and
            // unlocks cell [1][3].
            if (currentLevel < 19) {
                currentLevel++;
                levelUnlocked[currentLevel / 5][currentLevel % 5] = true;
            }
            startTransition((byte) 10, 7, null);
            savedTotalScore = totalScore;
            resetGame();
            saveProgress();
            return;
        }
        if (isKeyPressed(32)) {
            if (currentLevel < 19) {
                // Unlocks the next cell while currentLevel stays on the finished level, so bestScores
                // below is updated for that level.
                levelUnlocked[(currentLevel + 1) / 5][(currentLevel + 1) % 5] = true;
            }
            if (bestScores[currentLevel] < stars) {
                bestScores[currentLevel] = stars;
            }
            for (int i = 0; i < bestScores.length; i++) {
                totalScore += bestScores[i];
            }
            savedTotalScore = totalScore;
            resetGame();
            saveProgress();
            startTransition((byte) 34, 7, null);
        }
    }

  /*
   * Draws and drives a 360x640 game screen, covering the result screen, the stage grid, the in-game
   * tile map with its sprites and star HUD, the save and return confirmation dialogs, paged text and
   * a two-phase splash. Input handlers react to key codes by starting transitions to other screen
   * ids. Nearly all state is static and shared between the paint and input methods: stars, currentLevel,
   * frameCount, the camera, tileMap, sprites and screen. Each frame, update advances frameCount
   * and every active sprite, then checks the levelWon and levelLost flags. paintWorld then paints
   * the sorted sprites in passes below and above the tile layers, and adds the HUD last.
   */

    /**
     * Paints the stage-result screen: background, star row, three button frames with their labels,
     * time bonus, star bonus and resultScore. The star row shows `stars` tiles in frame 0 followed
     * by frame-1 tiles, from left to right. For example, stars = 2 draws frames 0, 0, 1 at x = 20,
     * 65 and 110.
     */
    private static void paintResult(Graphics g) {

        g.drawImage(getImage(82), 0, 0, 0);

        g.drawImage(getImage(83), 22, 80, 0);

        switch(stars)
        {
            case 0:
            {

                drawFrame(g,1, getImage(27), 20, 155, 0, 0, 40, 40);

                drawFrame(g,1,getImage(27), 65, 155, 0, 0, 40, 40);

                drawFrame(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }

            case 1:
            {

                drawFrame(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawFrame(g,1,getImage(27), 65, 155, 0, 0, 40, 40);

                drawFrame(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }
            case 2:
            {

                drawFrame(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawFrame(g,0,getImage(27), 65, 155, 0, 0, 40, 40);

                drawFrame(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }

            case 3:
            {

                drawFrame(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawFrame(g,0,getImage(27), 65, 155, 0, 0, 40, 40);

                drawFrame(g,0,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }
        }

        g.drawImage(getImage(70), 30, 505, 0);

        g.drawImage(getImage(70), 205, 505, 0);

        g.drawImage(getImage(70), 116, 570, 0);

        drawFrame(g,0, getImage(65), 50, 515, 0, 0, 92, 23);

        drawFrame(g,1, getImage(65), 220, 515, 0, 0, 92, 23);

        drawFrame(g, 2,getImage(65), 134, 580, 0, 0, 92, 23);

        // remaining time of the stage is worth ten points per unit
        if(frameCount / 15 < LevelData.timeLimits[currentLevel])
        {

            // The glyph string has 11 characters, so 99 / 11 gives a 9 px cell for each digit,
            // with a cell height of 18.
            drawNumber(g,getImage(49), (LevelData.timeLimits[currentLevel] - frameCount / 15) * 10 +
                    "", "0123456789/", 263, 90, 99 / "0123456789/".length(), 18, 0, 2, 3);
        }
        else
        {

            drawNumber(g,getImage(49), "0", "0123456789/", 275, 90, 99 / "0123456789/".length(), 18, 0, 2, 3);
        }

        // Each star is worth 100, so 3 stars show as 300.
        drawNumber(g,getImage(49), stars * 100 + "", "0123456789/", 263, 118, 99 / "0123456789/".length(), 18, 0, 2, 3);

        g.drawImage(getImage(77), 179, 152, 0);

        g.drawImage(getImage(50), 177, 165, 0);

        drawNumber(g,getImage(49), resultScore + "", "0123456789/", 263, 171, 99 / "0123456789/".length(), 18, 0, 2, 3);
    }

    /**
     * Paints the stage-select grid and the savedTotalScore number in the top corner. An unlocked
     * cell gets a badge frame chosen by its star count: 0 stars gives frame 3, 1 gives 2, 2 gives
     * 1 and 3 gives 0. A locked cell gets frame 4 and no number.
     */
    private static void paintStage(Graphics g)
    {


        g.drawImage(getImage(33), 0, 0, 0);

        g.drawImage(getImage(35), 0, 475, 0);

        g.drawImage(getImage(74), 222, 15, 0);

        g.drawImage(getImage(54),15, 15, 0);

        drawNumber(g,getImage(46), GameCanvas.savedTotalScore + "", "0123456789/", 245, 27, 88 / "0123456789/".length(), 17, 0, 2, 1);

        // Cells sit 66 px apart horizontally and 54 px vertically. For example, row 2, column 3 is
        // stage 14, with its badge at (25 + 198, 95 + 108) = (223, 203).
        int x = 0, y = 0;

        // 4 rows of 5 stages
        for(y = 0 ; y < levelUnlocked.length ; y++)
        {

            for(x = 0 ; x < levelUnlocked[y].length ; x++)
            {

                if(levelUnlocked[y][x])
                {

                    if(bestScores[y * 5 + x] == 0)
                    {

                        drawFrame(g,3, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                    }

                    else
                    {

                        if(bestScores[y * 5 + x] == 1)
                        {

                            drawFrame(g,2, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                        }

                        else
                        {

                            if(bestScores[y * 5 + x] == 2)
                            {

                                drawFrame(g,1, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                            }

                            else
                            {

                                // A star count outside 0 to 3 matches no branch, so the cell gets
                                // no badge but still shows its number.
                                if(bestScores[y * 5 + x] == 3)
                                {

                                    drawFrame(g,0, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                                }
                            }
                        }
                    }

                   
                    // One-digit stage numbers start 9 px further right than two-digit ones (38
                    // instead of 29), which keeps them roughly centred on the badge. The digit
                    // cell is 176 / 11 = 16 px wide.
                    if(y * 5 + (x + 1) < 10)
                    {

                        drawNumber(g,getImage(47), y * 5 + (x + 1) + "", "0123456789/", 38 + x * 66, 95 + y * 54, 176 / "0123456789/".length(), 30, 0, 2, 1);
                    }
                    else
                    {

                        drawNumber(g,getImage(47), y * 5 + (x + 1) + "", "0123456789/", 29 + x * 66, 95 + y * 54, 176 / "0123456789/".length(), 30, 0, 2, 1);
                    }
                }
                else
                {

                    drawFrame(g,4, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                }
            }
        }

        g.drawImage(getImage(34), 25, 310, 0);
    }

    private static void padTwoDigits(int value)
    {

        if(String.valueOf(value).length() == 1)
        {

            new StringBuffer().append("0").append(String.valueOf(value)).toString();
            return;
        }

        String.valueOf(value);
    }

    /**
     * Stores pageIndex in selectedItem, which picks the dialog's item name from itemNames and is
     * later passed on by applyOption. The dialog then becomes the current display with this canvas
     * as its listener. itemCount is passed scaled down by ten, so 250 becomes 25.
     */
    private void showPage(int pageIndex, String title, int itemCount) {

        if (String.valueOf(pageIndex).length() == 1) {

            new StringBuffer().append("00").append(String.valueOf(pageIndex)).toString();
        } else if (String.valueOf(pageIndex).length() == 2) {

            new StringBuffer().append("0").append(String.valueOf(pageIndex)).toString();
        } else {
            String.valueOf(pageIndex);
        }

        this.selectedItem = pageIndex;

        TextDialog textDialog = new TextDialog(midlet, this, "196", "003", "00", "000", itemCount / 10, itemNames[this.selectedItem], title, "13000000000");

        textDialog.listener = this;

        Main.display.setCurrent(textDialog);
    }

    /**
     * Forwards the flag together with the selectedItem stored by the last showPage call to the
     * main game's menu handler.
     */
    public final void applyOption(boolean flag) {

        if (flag) {
            getMainGame().onSmsResult(true, selectedItem);
            return;
        }
        getMainGame().onSmsResult(false, selectedItem);
    }

    /**
     * Paints the in-game icons and the same filled and empty star pattern as the result screen,
     * using smaller 26x23 tiles spaced 30 px apart.
     */
    private static void paintHud(Graphics g)
    {


        g.drawImage(getImage(55), 255, 10, 0);

        g.drawImage(getImage(53), 290, 10, 0);

       
        switch(stars)
        {
            case 0:
            {

                drawFrame(g,1,getImage(28), 15, 10, 0, 0, 26, 23);

                drawFrame(g,1,getImage(28), 45, 10, 0, 0, 26, 23);

                drawFrame(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }

            case 1:
            {

                drawFrame(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawFrame(g,1,getImage(28), 45, 10, 0, 0, 26, 23);

                drawFrame(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }
            case 2:
            {

                drawFrame(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawFrame(g,0,getImage(28), 45, 10, 0, 0, 26, 23);

                drawFrame(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }

            case 3:
            {

                drawFrame(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawFrame(g,0,getImage(28), 45, 10, 0, 0, 26, 23);

                drawFrame(g,0,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }
        }
    }

    /**
     * Paints one world frame in a fixed order: remove flagged sprites, sort a snapshot of the
     * list, update the camera on screen 10, draw the map, paint the sprites below the tiles, draw
     * the tile grid, paint the sprites above it, then draw the HUD. A later step covers an earlier
     * one, so changing the order changes what is visible.
     */
    private void paintWorld(Graphics g) {

        fillScreen(g, 0x000000);

        fillScreen(g, 0x000000);


        // drop sprites flagged for removal
        for (int index = 0; index < sprites.size; ++index) {

            Sprite sprite = (Sprite) sprites.get(index);

            if (sprite.hasFlag(64)) {

                sprites.remove(sprite);
                index--;

            }

        }


        // The snapshot is sized after removal, so it matches sprites.size for the rest of this
        // method.
        Sprite[] ordered = new Sprite[sprites.size];

        for (int index = 0; index < sprites.size; ++index) {

            ordered[index] = (Sprite) sprites.get(index);

        }

        sortSprites(ordered, sprites.size);


        // The camera moves only on screen 10. On other screens the sprites and tiles use the last
        // viewportX and viewportY.
        if (screenState == 10) {

            updateCamera(false);

        }


        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].frames == null) {

                logError(ordered[index].kind + "精灵图片为空");

            }

        }

        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].frames == null) {

                logError(ordered[index].kind + "精灵图片为空");

            }

        }


        drawMap(g);


        // sprites drawn below the map layers
        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].frames != null) {


                if (ordered[index].kind == 4) {


                    ordered[index].paint(g);

                }


                if (ordered[index].kind == 5) {

                    ordered[index].paint(g);

                }


                if (ordered[index].kind == 6) {

                    ordered[index].paint(g);

                }


                if (ordered[index].kind == 7) {


                    ordered[index].paint(g);

                }

           
                if (ordered[index].kind == 8) {

                    ordered[index].paint(g);

                }

            } else {

                logError(ordered[index].kind + "精灵图片为空");

            }

        }

       

        for (int row = 0; row < tileMap[0].length; ++row) {

            for (int col = 0; col < tileMap[0][row].length; ++col) {

                short top = tileMap[0][row][col];

                short base = tileMap[1][row][col];

                // Tiles are placed on the grid and shifted by the camera. For example, column 3
                // with gridCellWidth 40 and viewportX 50 gives drawX = 120 - 50 = 70.
                int drawX = col * gridCellWidth - viewportX;

                int drawY = row * gridCellHeight - viewportY;

                if (debugDraw) {

                    g.setColor(255, 0, 0);

                    if (tileMap[0][row][col] != 20 && tileMap[0][row][col] != 0)

                        g.drawRect(drawX, drawY, gridCellWidth, gridCellHeight);

                }


                // Base codes 1 to 13 each map to one image. Code 0 and any other value leave the
                // cell undrawn.
                switch (base) {

                    case 1: {

                        g.drawImage(getImage(13), drawX, drawY, 0);

                        break;
                    }

                    case 2: {

                        g.drawImage(getImage(14), drawX, drawY, 0);

                        break;
                    }

                    case 3: {

                        g.drawImage(getImage(17), drawX, drawY, 0);

                        break;
                    }

                    case 4: {

                        g.drawImage(getImage(18), drawX, drawY, 0);

                        break;
                    }

                    case 5: {

                        g.drawImage(getImage(19), drawX, drawY, 0);

                        break;
                    }

                    case 6: {

                        g.drawImage(getImage(20), drawX, drawY, 0);

                        break;
                    }

                    case 7: {

                        g.drawImage(getImage(21), drawX, drawY, 0);

                        break;
                    }

                    case 8: {

                        g.drawImage(getImage(22),drawX, drawY, 0);

                        break;
                    }

                    case 9: {

                        g.drawImage(getImage(23), drawX, drawY, 0);

                        break;
                    }

                    case 10: {

                        g.drawImage(getImage(24), drawX, drawY, 0);

                        break;
                    }

                    case 11: {

                        g.drawImage(getImage(15), drawX, drawY, 0);

                        break;
                    }

                    case 12: {

                        g.drawImage(getImage(16), drawX, drawY, 0);

                        break;
                    }

                    case 13: {

                        g.drawImage(getImage(41), drawX, drawY, 0);

                        break;
                    }

                }

                // The overlay is drawn after the base, so codes 5 to 8 cover the base tile in the
                // same cell. Other codes draw nothing.
                switch (top) {

                    case 5: {

                        g.drawImage(getImage(61), drawX, drawY, 0);

                        break;
                    }

                    case 6: {

                        g.drawImage(getImage(62), drawX, drawY, 0);

                        break;
                    }

                    case 7: {

                        g.drawImage(getImage(63), drawX, drawY, 0);

                        break;
                    }

                    case 8: {

                        g.drawImage(getImage(64), drawX, drawY, 0);

                        break;
                    }

                }

            }

        }

        // sprites drawn above the map layers
        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].frames != null) {

                if (ordered[index].kind == 7) {

                    ordered[index].paint(g);

                }

                if (ordered[index].kind == 10) {

                    ordered[index].paint(g);

                }


                if (ordered[index].kind == 11) {

                    ordered[index].paint(g);

                }

               
                if (ordered[index].kind == 9) {

                    ordered[index].paint(g);

                }

            } else {

                logError(ordered[index].kind + "精灵图片为空");

            }

        }

       
        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].frames == null) {

                logError(ordered[index].kind + "精灵图片为空");

            }

        }

        paintHud(g);

    }

    /**
     * Runs one game step. Null entries and sprites whose action is -1 are skipped. An exception
     * from a sprite's update is caught, so the remaining sprites still update.
     */
    private void update() {

        ++frameCount;

        for (int index = 0; index < sprites.size; ++index) {

            Sprite sprite;

            if ((sprite = (Sprite) sprites.get(index)) != null) {


                try {

                    if (sprite.objectIndex != -1) {

                        sprite.update();

                    }

                } catch (Exception e) {

                }

            }

        }
        // The level's own objects (triggers, script runners) run after the tile sprites.
        for (int index = 0; index < objectSpriteCount; ++index) {
            objectSprites[index].update();
        }
        // Progress is saved before the transition request. Neither this flag nor levelLost is
        // cleared in this method.
        if(levelWon)
        {

            saveProgress();

            startTransition((byte) 37, 4, null);

        }

        if(levelLost)
        {

            startTransition((byte) 10, 7, null);

        }

    }

    /**
     * Creates a sprite through createSprite with true as its third argument, then places it at x
     * and y.
     */
    public static Sprite spawnSprite(int animId, int action, int x, int y) {

        Sprite sprite = createSprite(animId, action, true);

        sprite.posX = x;

        sprite.posY = y;

        return sprite;
    }

    /**
     * Does nothing while any of the three blocking flags is set. Key 64 is checked first and
     * returns, so key 32 pressed in the same frame is ignored.
     */
    private void handlePlayInput() {

        if (boxVisible || backdropVisible || scriptRunning) {

            return;

        }

        if (isKeyPressed(64)) {

            startTransition((byte) 10, 7, null);

            return;

        }


        if (isKeyPressed(32)) {

            startTransition((byte) 21, 4, null);

        }
       
    }

    private static void clearDialog() {

        saveConfirmOpen = false;

    }

    private void paintSaveConfirm(Graphics g) {

        drawPanel(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

        // Subtraction binds tighter than the shift, so this is (360 - width) / 2. For example, a
        // width of 240 gives x = 60.
        drawOutlinedString(g, "是否保存并替换原有存档？",360 - textFont.stringWidth("是否保存并替换原有存档？") >> 1, DIALOG_TEXT_Y);

        drawSoftKeys(g, true, true);

    }

    /**
     * Key 176 saves, hides the dialog and shows a confirmation message. Key 64 only hides the
     * dialog. With neither key pressed, the dialog stays up.
     */
    private static void handleSaveConfirm() {

        if (isKeyPressed(176)) {

            saveProgress();

            clearDialog();

            showToast("保存成功");

            return;

        }

        if (isKeyPressed(64)) {

            clearDialog();

        }

    }

    /**
     * Draws three nested bevels, each inset by 5 px horizontally and 4 px vertically: x goes 127,
     * 132, 137, y goes 236, 240, 244, width 106, 96, 86 and height 168, 160, 152.
     */
    private static void paintMenuButtons(Graphics g) {

        drawBevel(1, g, 127, 236, 106, 168, PaletteData.palette[0], PaletteData.palette[0], PaletteData.palette[1], -1, -1);

        drawBevel(0, g, 132, 240, 96, 160, PaletteData.palette[2], PaletteData.palette[2], PaletteData.palette[2], -1, -1);

        drawBevel(0, g, 137, 244, 86, 152, PaletteData.palette[5], PaletteData.palette[3], PaletteData.palette[4], -1, -1);

    }

    // draws the characters one below the other, each twice with a one pixel offset
    private static void drawGlyphText(Graphics g, String text, int x, int y, int color, int style) {

        int gap;

        switch (style) {

            case 0: {

                gap = 15;

                break;
            }

            case 1: {

                gap = 25;

                break;
            }

            case 2: {

                gap = 13;

                break;
            }

            default:
                gap = 0;
        }


        for (int index = 0; index < text.length(); ++index) {

            try {


                // The "0" glyph is shifted 3 px right. Each glyph is drawn at y + 1 and then at y
                // in the same colour, which thickens it vertically.
                if (text.substring(index, index + 1).equals("0")) {

                    BitmapRenderer.drawBitmapRows(findCharBytes(text.substring(index, index + 1)), g, 12, x + 3, y + gap * index + 1, color);
                    BitmapRenderer.drawBitmapRows(findCharBytes(text.substring(index, index + 1)), g, 12, x + 3, y + gap * index, color);
                }

                else {

                    BitmapRenderer.drawBitmapRows(findCharBytes(text.substring(index, index + 1)), g, 12, x, y + gap * index + 1, color);
                    BitmapRenderer.drawBitmapRows(findCharBytes(text.substring(index, index + 1)), g, 12, x, y + gap * index, color);

                }


            } catch (Exception e) {

                e.printStackTrace();
                logError("字库中找不到：" + text.substring(index, index + 1));

            }

        }

    }

    /**
     * Draws the current page of wrapped text and, when there is more than one page, a page
     * indicator. Screens 5 and 6 use fixed line arrays and keep currentPage. Other screens rewrap
     * only when the text changes, splitting at '^' and returning to page 0.
     */
    private void drawPagedText(Graphics g, int x, int y, int width, int height, String text, boolean centered) {

        if (screenState == 6) {

            lines = TextResources.helpText;

        } else if (screenState == 5) {

            lines = TextResources.gameInfo;

        } else if (!currentText.equals(text)) {

            currentText = text;

            lines = wrapText(text, textFont, width, '^');

            currentPage = 0;

        }

        g.setColor(8866340);

        // linesPerPage comes from integer division, so height must be at least one font height.
        linesPerPage = (byte) (height / textFont.getHeight());

        // This is a ceiling division. For example, 11 lines with a height of 100 and a font height
        // of 20 give 5 lines per page and 2 full pages, and the remainder of 1 makes 3 pages.
        pageCount = (byte) (lines.length / linesPerPage);

        if (lines.length % linesPerPage != 0)
            ++pageCount;


        // Page 1 with 5 lines per page covers indices 5 to 9. index % linesPerPage restarts the y
        // offset at the top for every page.
        for (int index = currentPage * linesPerPage; index < (currentPage + 1) * linesPerPage; ++index) {

            if (index < lines.length) {

                if (centered)
                    g.drawString(lines[index],
                            x + (width - textFont.stringWidth(lines[index])) / 2,
                            y + index % linesPerPage * textFont.getHeight(), 0);

                else
                    g.drawString(lines[index],
                            x,
                            y + index % linesPerPage * textFont.getHeight(),
                            0);

            }

        }


        // Resets the clip to the full screen, discarding any clip the caller had set.
        g.setClip(0, 0, 360, 640);


        if (pageCount > 1) {


            if (screenState == 6 || screenState == 5 || screenState == 31 || screenState == 29 || screenState == 32) {

                String pageText = String.valueOf(currentPage + 1) + "/" + String.valueOf(pageCount);
                // The glyph string has 12 characters, so each cell is 96 / 12 = 8 px. For example,
                // "2/3" is 24 px wide and starts at (360 - 24) / 2 = 168.
                int startX = (360 - (96 / "0123456789:/".length()) * pageText.length()) / 2;

                drawNumber(g,getImage(78), pageText, "0123456789:/", startX, y + height, 96 / "0123456789:/".length(), 9, 0, 0, pageText.length());

                ++blinkCounter;

                // blinkCounter wraps to 0 once it passes 100, so the byte never reaches its limit.
                if (blinkCounter > 100) {
                    blinkCounter = 0;
                }

                // the page arrows move in and out every few frames
                if (blinkCounter % 6 < 3) {

                    drawFrame(g,0,getImage(76), (startX - 8) - 21, y + height, 6, 0, 21, 15);

                    drawFrame(g,0,getImage(76), (startX + 8) + (96 / "0123456789:/".length()) * pageText.length(), y + height, 5, 0, 21, 15);

                } else {

                    drawFrame(g,0,getImage(76), (startX - 4) - 21, y + height, 6, 0, 21, 15);

                    drawFrame(g,0,getImage(76), (startX + 4) + (96 / "0123456789:/".length()) * pageText.length(), y + height, 5, 0, 21, 15);

                }

            } else {


                if (height > 82) {

                    // Centres the two-character label vertically in the text area. For example, a
                    // height of 120 gives an offset of 36. Areas of 82 px or less use a fixed
                    // offset of 13 instead.
                    int gap = (height - 48) / 2;

                    g.drawImage(getImage(76), x + width + 10, y - 2, 0);

                    drawGlyphText(g,"翻页", x + width + 8, y + gap, 11, 2);

                    drawFrame(g,0,getImage(76), x + width + 10, y + height + 2, 3, 0, 21, 15);

                } else {

                    g.drawImage(getImage(76), x + width + 10, y - 2, 0);

                    drawGlyphText(g,"翻页", x + width + 8, y + 15 - 2, 11, 2);

                    drawFrame(g,0,getImage(76), x + width + 10, y + 15 + 48 + 2, 3, 0, 21, 15);

                }

            }

        }

    }

    /**
     * Draws four stacked buttons 70 px apart, each with label frame 0 to 3. Any confirmation
     * dialog is drawn afterwards so it covers the buttons. If both flags are set, the return
     * dialog covers the save dialog.
     */
    private void paintPauseMenu(Graphics g) {

        for (int index = 0; index < 4; ++index) {

            g.drawImage(getImage(70), 116, 150 + index * 70, 0);

            drawFrame(g,index, getImage(30), 133, 159 + index * 70, 0, 0, 94, 23);

        }

        if (confirmSave) {


            drawPanel(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

            drawOutlinedString(g, "是否保存并替换原有存档？",
                    (360 - textFont.stringWidth("是否保存并替换原有存档？")) / 2, DIALOG_TEXT_Y);

        }

       
        if (confirmReturn) {


            drawPanel(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

            drawOutlinedString(g, "是否返回主菜单?",
                    (360 - textFont.stringWidth("是否返回主菜单?")) / 2, DIALOG_TEXT_Y);

        }

    }

    /**
     * Shows only a width by height window of the image at (drawX, drawY). The image is shifted so
     * that its region starting at (offsetX, offsetY) falls inside that window. For example, with
     * offsetX 40 and width 40, the second 40 px column shows. Afterwards the clip is reset to the
     * full screen.
     */
    private static void drawClipped(Graphics g,Image image, int drawX, int drawY,
                                               int offsetX, int offsetY, int width, int height)
    {

        g.setClip(drawX, drawY, width, height);

        g.drawImage(image, drawX - offsetX, drawY - offsetY, 0);

        g.setClip(0, 0, 360, 640);
    }

    /**
     * Handles at most one key per call, in a fixed order: up (260), down (2056), confirm (176),
     * back (64). menuItemCount must be non-zero because it is used as a modulus.
     */
    private void handlePauseMenu()
    {


        if (isKeyPressed(260))
        {

            menuIndex--;

            // Moving up from item 0 wraps to the last item. For example, with 4 items the index
            // goes from 0 to 3.
            if (menuIndex < 0)
            {

                menuIndex = menuItemCount - 1;

                return;
            }
        }

        else if (isKeyPressed(2056))
        {

            // Moving down wraps through the modulus. For example, with 4 items the index goes from
            // 3 to (3 + 1) % 4 = 0.
            menuIndex = (byte)((menuIndex + 1) % menuItemCount);

            return;
        }

        else if (isKeyPressed(176))
        {


            switch(menuIndex)
            {

                case 0:
                {

                    startTransition((byte) 10, 2, null);

                    break;
                }

                case 1:
                {

                    startTransition((byte) 7, 4, null);

                    break;
                }

                case 2:
                {

                    resetGame();

                    startTransition((byte) 34, 7, null);

                    break;
                }

                // Saves before resetting, so the progress written is the state from before
                // resetGame runs.
                case 3:
                {

                    saveProgress();

                    resetGame();

                    startTransition((byte) 4, 7, null);

                    break;
                }

            }

            return;
        }

        else if (isKeyPressed(64))
        {

            startTransition((byte) 10, 2, null);

            return;
        }

    }

    /**
     * Counts paint calls in splashTimer. Counting from zero, calls 1 to 29 show image 26 and calls
     * 30 to 60 show image 25. Call 61 requests the transition to screen 2 and draws nothing in
     * that frame.
     */
    private void paintSplash(Graphics g)
    {


        ++splashTimer;

        if(splashTimer > 60){

            startTransition((byte) 2, 6, null);

            return;
        }

        fillScreen(g, 0xff9000);

        if(splashTimer < 30){

            g.setColor(0xffffff);

            g.fillRect(0, 0, 360, 640);

            g.drawImage(getImage(26), 101, 281, 0);

        }else{

            g.setColor(0xffffff);

            g.fillRect(0, 0, 360, 640);

            g.drawImage(getImage(25), 101, 281, 0);
        }
    }

  /*
   * Runs a Java ME game screen: a frame loop that reads keys, hands queued tile updates to
   * updateTileNeighbors and paces repaints, plus a small interpreter for scene scripts stored in
   * sceneData. parseScriptData turns the byte stream into scripts, startScript picks a script,
   * and stepScript, executeStep, advance and executeCommand walk through it. Commands with a visible
   * effect start it on their first call and, on later calls, poll a completion flag before
   * advancing. Screen changes go through startTransition, startAnimation and updateTransition, which
   * share animPos, animStep, transitionHooksRun and inTransition between the frame loop and a helper thread.
   * showMessage and hideMessage set up and tear down the message box. Nearly all state is static, so
   * the script, message and drawing code all read and write the same fields.
   */

    public final void run() {
        // Loops until quitRequested becomes true; exceptions from one iteration are caught and printed
        // so the loop keeps going.
        while (!this.quitRequested) {
            try {
                // Keys and the hidden sequence are read only while animMode is -1, which
                // drawImageReveal sets when its reveal ends and showMessage replaces with 1.
                if (animMode == -1) {
                    updateKeys();
                    // Hidden key sequences "520" and "1314"
                    if (isKeyPressed(128)) {
                        // Each branch appends its digit only when the sequence so far is the
                        // expected prefix, otherwise it clears it; e.g. keys 128, 256, 65536 build
                        // "5", "52", "520".
                        if (keySequence.equals("")) {
                            keySequence += '5';
                        } else {
                            keySequence = "";
                        }

                    } else {
                        if (isKeyPressed(256)) {
                            if (keySequence.equals("5")) {
                                keySequence += '2';
                            } else {
                                keySequence = "";
                            }
                        } else {
                            if (isKeyPressed(65536)) {
                                if (keySequence.equals("52")) {
                                    keySequence += '0';
                                } else {
                                    keySequence = "";
                                }
                            } else {
                                // Key 4096 is accepted both at the start and after "13", so keys
                                // 4096, 8192, 4096, 512 build "1", "13", "131", "1314".
                                if (isKeyPressed(4096)) {
                                    if (keySequence.equals("")) {
                                        keySequence += '1';
                                    } else {
                                        if (keySequence.equals("13")) {
                                            keySequence += '1';
                                        } else {
                                            keySequence = "";
                                        }
                                    }
                                } else {
                                    if (isKeyPressed(8192)) {
                                        if (keySequence.equals("1")) {
                                            keySequence += '3';
                                        } else {
                                            keySequence = "";
                                        }
                                    } else {
                                        if (isKeyPressed(512)) {
                                            if (keySequence.equals("131")) {
                                                keySequence += '4';
                                            } else {
                                                keySequence = "";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A completed sequence queues its message and resets to empty so the next
                    // attempt starts fresh.
                    if (keySequence.equals("520")) {
                        queueMessage("你爱谁啊?");
                        keySequence = "";
                    } else {
                        if (keySequence.equals("1314")) {
                            queueMessage("真的假的?");
                            keySequence = "";
                        }
                    }
                    handleScreenInput();
                }
                // Stamped after input handling, so only the transition, tile updates and painting
                // count toward the frame budget.
                frameStartTime = System.currentTimeMillis();
                if (inTransition) {
                    updateTransition();
                }
                // While renderSuspended is set, the loop only counts idle ticks, with no repaint and no
                // sleep.
                if (renderSuspended) {
                    ++idleTicks;
                } else {
                    if (!pendingTileX.isEmpty()) {
                        // Each queued pair is parsed as two integers from its string form; a
                        // non-numeric entry throws NumberFormatException, which the outer handler
                        // catches.
                        for (int i1 = 0; i1 < pendingTileX.size; i1++) {
                            updateTileNeighbors(Integer.parseInt(pendingTileX.get(i1).toString()), Integer.parseInt(pendingTileY.get(i1).toString()));
                            pendingTileX.removeAt(i1);
                            pendingTileY.removeAt(i1);
                            i1--;
                        }
                    }
                    repaint();
                    // serviceRepaints blocks until paint has run, so the time measured below
                    // includes drawing.
                    serviceRepaints();
                    long delta;
                    // Sleeps for the rest of the frame budget; e.g. framesPerSecond 20 gives 50 ms,
                    // and a frame that took 12 ms sleeps 38 ms. A frame over budget doesn't sleep.
                    if ((delta = System.currentTimeMillis() - frameStartTime) < 1000L / framesPerSecond) {
                        try {
                            Thread.sleep(1000L / framesPerSecond - delta);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Reached only once quitRequested is true: stops the current track, then asks the midlet to
        // quit.
        stopSound(currentTrack, true);
        this.midlet.quit();
    }

    private static void drawImageReveal(Graphics graphics, Image image, int x, int y) {
        // Each call grows the strip height revealHeight by one until it reaches revealTargetHeight; with revealTargetHeight 6
        // the reveal takes six calls, then a seventh draws the whole image and sets animMode to
        // -1, which turns input handling in run back on.
        if (revealHeight < revealTargetHeight) {
            ++revealHeight;
            // row starts at stripCount and is decremented before use, so strips for rows
            // stripCount - 1 down to 0 are drawn, each row * revealTargetHeight pixels down; e.g.
            // stripCount 4 draws rows 3, 2, 1 and 0.
            int row = stripCount;
            while (--row >= 0) {
                drawClipped(graphics, image, x, y + row * revealTargetHeight, 0, row * revealTargetHeight, image.getWidth(), revealHeight);
            }
        } else {
            animMode = -1;
            graphics.drawImage(image, x, y, 0);
        }
    }

    private static void executeCommand(short[] command) {
        // While another screen is shown, a toast is showing or messageQueue has entries, the
        // command is skipped without advancing, so the next stepScript call tries the same step
        // again.
        if (Display.getDisplay(midlet).getCurrent() != Main.gameScreen
                || toastVisible || !messageQueue.isEmpty()) {
            return;
        }
        // Most cases use two phases: with commandPending set they start the effect and clear the
        // flag; on later calls they check the effect's finished flag and call advance only then.
        // Cases 9 and 10 advance at once.
        switch (command[0]) {
            case 5: {
                // command[4] picks the presentation: 0 is a message box with text command[1], markup command[2]
                // and frame id command[3]; 1 is a toast and 2 a scroll, both showing string command[2].
                short sub = command[4];
                if (commandPending) {
                    switch (sub) {
                        case 0:
                            showMessage(getString(command[1]), getString(command[2]), command[3], 1);
                            break;
                        case 1:
                            showToast(getString(command[2]));
                            break;
                        case 2:
                            showScroll(getString(command[2]));
                            break;
                    }
                    commandPending = false;
                } else {
                    switch (sub) {
                        case 0:
                            if (finished) {
                                hideMessage();
                                advance();
                            }
                            break;
                        case 1:
                            if (toastDone) {
                                hideToast();
                                advance();
                            }
                            break;
                        case 2:
                            if (scrollDone) {
                                hideScroll();
                                advance();
                            }
                            break;
                    }
                }
            }
            break;
            case 6: {
                if (commandPending) {
                    startFlash(command[1]);
                    commandPending = false;
                } else {
                    if (flashDone) {
                        advance();
                    }
                }
            }
            break;
            case 7: {
                short sub = command[1];
                if (commandPending) {
                    switch (sub) {
                        case 0:
                            startWhiteFlash(command[2]);
                            break;
                        case 1:
                            startShake(command[2]);
                            break;
                        case 2:
                            startBlink(command[2]);
                            break;
                        case 3:
                            curtainHeight = 0;
                            curtainOpening = true;
                            // The curtain is done at height 120, and its speed is 120 divided by
                            // command[2]; e.g. command[2] of 4 gives 30, and command[2] of 0 throws
                            // ArithmeticException.
                            curtainSpeed = 120 / command[2];
                            break;
                        case 4:
                            curtainOpening = false;
                            break;
                        case 5:
                            backdropVisible = true;
                            backdropSprite = createSprite(command[2], 0, false);
                            break;
                        case 6:
                            backdropVisible = false;
                            break;
                    }
                    commandPending = false;
                } else {
                    switch (sub) {
                        case 0:
                            if (whiteFlashDone) {
                                stopWhiteFlash();
                                advance();
                            }
                            break;
                        case 1:
                            if (shakeDone) {
                                stopShake();
                                advance();
                            }
                            break;
                        case 2:
                            if (blinkDone) {
                                stopBlink();
                                advance();
                            }
                            break;
                        case 3:
                            // Opening finishes at height 120 or more; closing waits until
                            // curtainOpening is false and the height has dropped to 0.
                            if (curtainOpening && (curtainHeight >= 120)) {
                                advance();
                            }
                            break;
                        case 4:
                            if (curtainOpening || (curtainHeight > 0)) break;
                            advance();
                            break;
                        // Backdrop on and off finish at once, so the second call advances without
                        // checking anything.
                        case 5:
                            advance();
                            break;
                        case 6:
                            advance();
                            break;
                    }
                }
            }
            break;
            case 8: {
                if (commandPending) {
                    startFlash(1);
                    commandPending = false;
                } else {
                    // Waits for flashStep to reach 8 before requesting the action; advance isn't
                    // called here, so the script stays on this step.
                    if (flashStep >= 8) {
                        enterLevel(command[1], command[2], command[3], command[4]);
                    }
                }
            }
            break;
            case 9: {
                short sub = command[1];
                // command[2] of 0 switches to track command[1] with loop count -1; any other value only
                // pauses. Either way the step finishes at once.
                if (command[2] == 0) {
                    stopCurrentSound();
                    playSound(sub, -1);
                } else {
                    stopCurrentSound();
                }
                advance();
            }
            break;
            case 10: {
                flagTarget = findSpriteById(command[1]);
                // The sprite is findSpriteById(command[1]); flag 8 is set when command[2] is nonzero and
                // flag 16 when command[3] is zero.
                flagTarget.setFlag(8, command[2] != 0);
                flagTarget.setFlag(16, command[3] == 0);
                advance();
            }
            break;
            case 11: {
                if (commandPending) {
                    // Focus goes to sprite command[1], with command[2] == 1 passed as the second argument;
                    // tilesDirty records the request, and the step completes once cameraMoved
                    // is true.
                    setCameraFocus(findSpriteById(command[1]), command[2] == 1);
                    commandPending = false;
                    tilesDirty = true;
                } else {
                    if (cameraMoved) {
                        advance();
                    }
                }
            }
        }
    }

    // Reads the script table from sceneData starting at offset and returns the offset after it.
    private static int parseScriptData(int offset) {
        // Offset 0 means there is no script table: nothing is parsed and reading resumes at offset
        // 1.
        if (offset == 0) {
            return (offset + 1);
        }
        // Layout: a count byte, then for each script a two-byte id and a two-byte command count,
        // then for each command an opcode byte, an argument-count byte and that many two-byte
        // arguments.
        scriptCount = readByte(sceneData, offset);
        offset++;
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
            scriptIds[scriptIdx] = readBigEndianShort(sceneData, offset);
            offset += 2;
            short cmdCount = readBigEndianShort(sceneData, offset);
            offset += 2;
            scripts[scriptIdx] = new short[cmdCount][];
            for (int cmd = 0; cmd < cmdCount; cmd++) {
                byte opcode = readByte(sceneData, offset);
                offset++;
                // The array gets one extra slot for the opcode; e.g. opcode 2, count 1 and then
                // one short 7 give {2, 7} and use four bytes.
                int argCount = readByte(sceneData, offset) + 1;
                offset++;
                scripts[scriptIdx][cmd] = new short[argCount];
                scripts[scriptIdx][cmd][0] = opcode;
                for (int arg = 1; arg < argCount; arg++) {
                    scripts[scriptIdx][cmd][arg] = readBigEndianShort(sceneData, offset);
                    offset += 2;
                }
            }
        }
        return offset;
    }

    /**
     * 从第一步开始运行脚本 index；spriteId 为脚本所操作的精灵编号。
     */
    public static void startScript(int index, int spriteId) {
        scriptRunning = true;
        scriptIndex = index;
        commandIndex = 0;
        // commandPending is set so the first command starts its effect instead of polling for it.
        commandPending = true;
        scriptSpriteId = spriteId;
    }

    private static void stopScript() {
        scriptRunning = false;
        // -1 marks no running script; stepScript checks scriptRunning, not these indices, before touching
        // scripts.
        commandIndex = -1;
        scriptIndex = -1;
        commandPending = false;
        scriptSpriteId = -1;
    }

    public static void stepScript() {
        if (!scriptRunning) {
            return;
        }
        // Runs the current command again: a command waiting on an effect re-checks it here, and
        // commands that finish at once are chained through advance within this one call.
        executeStep(scripts[scriptIndex][commandIndex]);
    }

    private static void executeStep(short[] command) {
        // Opcodes: -1 and 3 just advance, 0 does register arithmetic, 1 is a conditional branch, 2
        // a jump, 4 chains to another script, and 5 to 11 go to executeCommand; any other opcode
        // does nothing and leaves the script on this step.
        switch (command[0]) {
            case -1:
                advance();
                break;
            case 0: {
                short reg = command[1];
                short val = command[2];
                // command[3] picks the right operand: 0 uses the literal command[4], 1 reads register command[5];
                // command[2] is the operator for calculate. E.g. {0, 3, 1, 0, 5} adds 5 to register 3.
                switch (command[3]) {
                    case 0:
                        registers[reg] = calculate(registers[reg], val, command[4]);
                        break;
                    case 1:
                        registers[reg] = calculate(registers[reg], val, registers[command[5]]);
                        break;
                }
                advance();
            }
            break;
            case 1: {
                boolean matched = false;
                short reg = command[1];
                short val = command[2];
                switch (command[3]) {
                    case 0:
                        matched = compare(registers[reg], val, command[4]);
                        break;
                    case 1:
                        matched = compare(registers[reg], val, registers[command[5]]);
                        break;
                }
                if (matched) {
                    advance();
                } else {
                    // On a failed test the last argument is the jump target; advance then
                    // increments it, so execution resumes at target + 1, e.g. target 5 runs
                    // command 6.
                    commandIndex = command[command.length - 1];
                    advance();
                }
            }
            break;
            case 2:
                // Unconditional jump with the same plus-one rule as the branch above.
                commandIndex = command[1];
                advance();
                break;
            case 3:
                advance();
                break;
            case 4: {
                // Chains the sprite chosen by startScript's spriteId argument to script id
                // command[1]; there is no advance, because chainScript restarts the run at step 0
                // of that script.
                findSpriteById(scriptSpriteId).chainScript(command[1]);
            }
            break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                executeCommand(command);
                break;
        }
    }

    private static void advance() {
        commandPending = true;
        commandIndex++;
        // Passing the last entry ends the script; every command runs straight away, so advance and
        // executeStep recurse through commands that finish at once.
        if (commandIndex < scripts[scriptIndex].length) {
            executeStep(scripts[scriptIndex][commandIndex]);
        } else {
            stopScript();
        }
    }

    private static boolean compare(int left, int op, int right) {
        // Operator codes 0 to 5 are <, <=, >, >=, == and !=; an unknown code returns false, which
        // makes a branch take its jump.
        switch (op) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left <= right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left >= right) {
                    return true;
                }
                return false;
            case 4:
                if (left == right) {
                    return true;
                }
                return false;
            case 5:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static short calculate(int left, int op, int right) {
        int result = left;
        // An unknown operator code leaves left unchanged; codes 7 and 11 use only right. Division
        // and remainder by zero throw ArithmeticException.
        switch (op) {
            case 0:
                result = right;
                break;
            case 1:
                result = left + right;
                break;
            case 2:
                result = left - right;
                break;
            case 3:
                result = left * right;
                break;
            case 4:
                result = left / right;
                break;
            case 5:
                result = left % right;
                break;
            case 6:
                result = left + right;
                break;
            case 7:
                result = Math.abs(right);
                break;
            case 8:
                result = left & right;
                break;
            case 9:
                result = left | right;
                break;
            case 10:
                result = left ^ right;
                break;
            case 11:
                result = ~right;
                break;
            case 12:
                result = left << right;
                break;
            case 13:
                result = left >> right;
                break;
        }
        // Only results above Short.MAX_VALUE throw; anything else is narrowed by the cast, e.g.
        // 40000 throws while 32767 is returned as is.
        if (result > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    public final void hideNotify() {
        // On screen 33 hiding changes nothing: no pause, no key clear and no track stop.
        if (screenState == 33) {
            return;
        }
        audioBlocked = true;
        // Pauses and clears keys only once; a repeated hide keeps the existing pause. The track is
        // stopped either way.
        if (!this.paused) {
            this.paused = true;
            resetKeys();
        }
        stopSound(currentTrack, false);
    }

    public final void showNotify() {
        // Only lifts the audio block; paused stays set here.
        audioBlocked = false;
    }

    private void startTransition(byte screen, int bits, Object[] args) {
        // bits is a bit set: 0x1 animates, 0x2 calls onStateExit with the old screen, 0x4 calls
        // onStateEnter with the new one, 0x8 pauses the track now, and 0x10 restarts currentTrack
        // at the end. E.g. 0x19 animates, pauses now and restarts the track at the end.
        resetKeys();
        this.transitionFlags = bits;
        if ((bits & 0x8) != 0) {
            stopCurrentSound();
        }
        splashTimer = 0;
        nextScreen = screen;
        // Keeps the screen being left, since screenState is overwritten with nextScreen only when
        // the transition ends.
        previousScreen = screenState;
        animated = (bits & 0x1) != 0;
        startAnimation();
    }

    private void startAnimation() {
        transitionHooksRun = false;
        inTransition = true;
        animPos = 0;
        animStep = 1;
        // Without animation no thread starts, and updateTransition ends the transition on its
        // first call.
        if (animated) {
            new Thread() {
                public final void run() {
                    // animPos grows by 1 every 30 ms until updateTransition sets transitionHooksRun, after
                    // which animStep becomes 10; the clamp below makes animPos land exactly on
                    // ANIM_DISTANCE so the loop ends.
                    while (animPos != ANIM_DISTANCE) {
                        animPos += animStep;
                        if (transitionHooksRun) {
                            if (animated) {
                                animStep += 10;
                                if (animStep > 10) {
                                    animStep = 10;
                                }
                            } else {
                                animPos = ANIM_DISTANCE;
                            }
                        }
                        if (animPos > ANIM_DISTANCE) {
                            animPos = ANIM_DISTANCE;
                        }
                        try {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void updateTransition() {
        // First call only: runs the exit and state hooks once and sets transitionHooksRun, which also
        // speeds up the helper thread.
        if (!transitionHooksRun) {
            if ((transitionFlags & 2) != 0) {
                onStateExit(previousScreen);
            }
            if ((transitionFlags & 4) != 0) {
                onStateEnter(nextScreen);
            }
            if (!animated) {
                animPos = 374;
            }
            transitionHooksRun = true;
        }
        // Completes when the thread has reached ANIM_DISTANCE, or at once when not animated;
        // clearing inTransition stops run from calling this again.
        if (transitionHooksRun && (animPos >= ANIM_DISTANCE) || !animated) {
            inTransition = false;
            resetKeys();
            // The new screen becomes current only here, after the hooks above have run.
            screenState = nextScreen;
            animPos = ANIM_DISTANCE;
            resetFlash();
            if ((transitionFlags & 0x10) != 0) {
                playSound(currentTrack, currentLoops);
            }
        }
    }

    private void drawLoadingScreen(Graphics graphics) {
        // Draws only during animated transitions: a black fill over 360 by 640 pixels with image
        // 39 drawn at 147, 593 on top.
        if (!animated) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.drawImage(getImage(39), 147, 593, 0);
    }

    private static void clearBackground() {
        // The field is set to null after releasing so no later draw uses the released image.
        releaseImage(backgroundImage);
        backgroundImage = null;
    }

    private static void showMessage(String text, String markup, int frameId, int align) {
        // frameId is 1-based; 0 keeps whatever messageFrameImage already holds, which hideMessage sets to
        // null.
        if (frameId != 0) {
            messageFrameImage = getImage(messageFrameIds[frameId - 1]);
        }
        iconAlign = align;
        // The player's action is lowered by 4 when it is 4 or more.
        if ((player != null) && (player.getAction() >= 4)) {
            player.startAction(player.getAction() - 4, true);
        }
        rowsPerPage = 2;

        boxOpenSize = 0;

        boxOpenStyle = randomInRange(0, 1, 2);
        boxFullyOpen = false;
        // With a frame image the reveal for drawImageReveal is set up: strips revealTargetHeight = 6 pixels
        // apart, image height / 6 of them, and animMode 1, so run stops reading keys until the
        // reveal ends.
        if (messageFrameImage != null) {
            animMode = 1;
            revealTargetHeight = 6;
            stripCount = (messageFrameImage.getHeight() / 6);
            revealHeight = 0;
            revealWidth = 0;
            revealTargetWidth = 0;
            transitionStepY = 1;
        }
        boxVisible = true;
        finished = false;
        speakerName = text;
        // messageFrameId keeps the frame id so hideMessage can free the matching image slot.
        messageFrameId = frameId;
        // E.g. charWidth 10 and a 6-character text give a box 80 wide; alignment 1 puts it 5
        // pixels from the left, and alignment 0 ends it 5 from the right edge of 360, at x 275.
        // Other alignments leave nameBoxX and nameTextX unchanged.
        nameBoxWidth = charWidth * text.length() + 20;
        if (iconAlign == 1) {
            nameBoxX = 5;
            // nameTextX is the text's x: the box's left edge plus half the spare width between the
            // box and the measured text.
            nameTextX = nameBoxX + (nameBoxWidth - textFont.stringWidth(text)) / 2;
        } else {
            if (iconAlign == 0) {
                nameBoxX = 360 - nameBoxWidth - 5;
                nameTextX = 360 - nameBoxWidth - 3 + (nameBoxWidth - textFont.stringWidth(text)) / 2;
            }
        }
        // New arrays on every call; parseMarkup and loadNextPage fill them, and markupParts[2] must
        // be non-null afterwards for the color check below.
        markupParts = new String[4];
        charRows = new char[2][];

        pageStart = 0;
        pageEnd = 0;
        onLastPage = false;
        parseMarkup(markup);
        loadNextPage();
        if (!markupParts[2].equals("")) {
            // Each 8-character group holds one color: its first two characters are skipped and the
            // other six are parsed as hex, e.g. a group ending in FF8800 gives 0xFF8800. A partial
            // group at the end is ignored.
            colors = new int[markupParts[2].length() / 8];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = Integer.parseInt(markupParts[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        resetKeys();
    }

    private static void hideMessage() {
        boxVisible = false;
        finished = true;
        speakerName = null;
        messageFrameImage = null;
        // messageFrameId still holds the frame id from showMessage; 0 means no slot was used.
        if (messageFrameId != 0) {
            clearImageSlot(messageFrameIds[messageFrameId - 1]);
        }
        markupParts = null;
        charRows = null;
        colorKeys = null;
    }

    private static void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int color) {
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        // A fully opaque color uses a plain fillRect.
        if ((color & 0xFF000000) == -16777216) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            return;
        }
        // Zero alpha draws nothing; any other alpha builds a width by height ARGB buffer and draws
        // it with alpha blending.
        if ((color & 0xFF000000) != 0) {
            int[] pixels;
            (pixels = new int[width * height])[0] = color;
            // The buffer is filled by copying from its own start with doubling lengths: for 10
            // pixels the copies are 1, 2 and 4, then a last one of 2.
            for (int filled = 1, chunk; filled < pixels.length; filled += chunk) {
                chunk = filled;
                if (filled + chunk > pixels.length) {
                    chunk = pixels.length - filled;
                }
                System.arraycopy(pixels, 0, pixels, filled, chunk);
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }

  /*
   * Draws bevelled boxes, layered frames and a paged dialog whose text appears one character at a
   * time, and plays clip-based screen transitions. All of this runs on static state shared between
   * the paint path and the key path. parseMarkup splits the dialog text into four parallel strings
   * in markupParts. loadNextPage cuts one page of those strings into charRows and colorKeys, and
   * drawDialog reveals that page by raising revealedChars. handleConfirmKey either completes the page,
   * loads the next one, or finishes once onLastPage marks the last page. paintTransition repaints the
   * scene through growing clip rectangles until its counters pass their targets, then sets animMode
   * to -1 so render draws the full screen.
   */

	/** 绘制按钮
	 * @param style border style 0...5
	 * @param g target graphics
	 * @param x left of the fill
	 * @param y top of the fill
	 * @param width fill width minus one
	 * @param height fill height minus one
	 * @param topLeftColor top and left edge color
	 * @param bottomRightColor bottom and right edge color
	 * @param fillColor fill color
	 * @param innerEdgeColor extra line color, -1 for none
	 * @param innerLineColor second extra line color, -1 for none
	 */
	private static void drawBevel(final int style,final Graphics g,final int x,final int y,int width,int height,
			final int topLeftColor,final int bottomRightColor,final int fillColor,final int innerEdgeColor,final int innerLineColor)
	{
		// The fill always covers width + 1 by height + 1 pixels; most styles draw their edges one
		// pixel outside that area, so the box is 2 pixels larger overall. A color of -1 in innerEdgeColor
		// or innerLineColor skips that line.
		switch(style)
		{
			// Rounded style: the outer edges stop one pixel short of each corner, and the corners
			// are single pixels on the fill's own corners.
			case 1:
				g.setColor(fillColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(topLeftColor);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y + 1, x - 1, y + height - 1);
				g.drawLine(x + 1, y - 1, x + width - 1, y - 1);
				
				g.setColor(bottomRightColor);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
				g.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
				if (innerEdgeColor != -1)
				{
					g.setColor(innerEdgeColor);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (innerLineColor != -1)
				{
					g.setColor(innerLineColor);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			// Same shape as style 1, but innerEdgeColor shades the right inner column instead of the
			// bottom row.
			case 3:
				g.setColor(fillColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(topLeftColor);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y + 1, x - 1, y + height - 1);
				g.drawLine(x + 1, y - 1, x + width - 1, y - 1);
				g.setColor(bottomRightColor);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x + 1, y + height + 1, x + width - 1, y + height + 1);
				g.drawLine(x + width + 1, y + 1, x + width + 1, y + height - 1);
				if (innerEdgeColor != -1)
				{
					g.setColor(innerEdgeColor);
					g.drawLine(x + width, y + 1, x + width, y + height - 1);
				}
				if (innerLineColor != -1)
				{
					g.setColor(innerLineColor);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}			
			break;

			// Square style: the outer edges run the full length of the fill with no corner gaps.
			case 4:
				g.setColor(fillColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(topLeftColor);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.drawLine(x, y - 1, x + width, y - 1);
				
				g.setColor(bottomRightColor);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				if (innerEdgeColor != -1)
				{
					g.setColor(innerEdgeColor);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (innerLineColor != -1)
				{
					g.setColor(innerLineColor);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
				// Style 4 differs from 5 only by this inner outline, inset by one pixel and drawn
				// in BEVEL_COLORS[1].
				g.setColor(BEVEL_COLORS[1]);
				g.drawRect(x + 1, y + 1, width - 2, height - 2);
			break;
				
			case 5:
				g.setColor(fillColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(topLeftColor);
				g.drawLine(x, y, x, y);
				g.drawLine(x + width, y, x + width, y);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.drawLine(x, y - 1, x + width, y - 1);
				g.setColor(bottomRightColor);
				g.drawLine(x, y + height, x, y + height);
				g.drawLine(x + width, y + height, x + width, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				if (innerEdgeColor != -1)
				{
					g.setColor(innerEdgeColor);
					g.drawLine(x + 1, y + height, x + width - 1, y + height);
				}
				if (innerLineColor != -1)
				{
					g.setColor(innerLineColor);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			// Top and left edges are drawn before the fill, and the right and bottom edges after
			// it; none of these edges overlap the fill.
			case 0:
				g.setColor(topLeftColor);
				g.drawLine(x, y - 1, x + width, y - 1);
				g.drawLine(x - 1, y, x - 1, y + height);
				g.setColor(fillColor);
				g.fillRect(x, y, width + 1, height + 1);
				g.setColor(bottomRightColor);
				g.drawLine(x + width + 1, y, x + width + 1, y + height);
				g.drawLine(x, y + height + 1, x + width, y + height + 1);
				if (innerEdgeColor != -1)
				{
					g.setColor(innerEdgeColor);
					g.drawLine(x, y + height, x + width, y + height);
				}
				if (innerLineColor != -1)
				{
					g.setColor(innerLineColor);
					g.drawLine(x, y + height - 1, x + width, y + height - 1);
				}
			break;

			case 2:
				// Edges sit on the fill's own border instead of outside it. A zero width or height
				// draws nothing at all, and here topLeftColor and bottomRightColor may also be -1 to skip them.
				if (width != 0 && height != 0) {
					g.setColor(fillColor);
					g.fillRect(x, y, width + 1, height + 1);
					if (topLeftColor != -1) {
						g.setColor(topLeftColor);
						g.drawLine(x, y, x, y + height);
						g.drawLine(x, y, x + width, y);
					}
					if (bottomRightColor != -1) {              
						g.setColor(bottomRightColor);
						g.drawLine(x, y + height, x + width, y + height);
						g.drawLine(x + width, y, x + width, y + height);
					}
					if (innerEdgeColor != -1) {
						g.setColor(innerEdgeColor);
						g.drawLine(x, y + height, x + width, y + height);
					}
					if (innerLineColor != -1) {
						g.setColor(innerLineColor);
						g.drawLine(x, y + height - 1, x + width, y + height - 1);
					}
				}
			break;
			default:break;
		}
	}

	/**
	 * Draws one rectangle outline per color except the last, each inset one more pixel, then fills
	 * the rest with the last color. With three colors, outlines sit at insets 0 and 1, and the
	 * fill starts at inset 2 and spans w - 3 pixels, which ends exactly where a third outline
	 * would.
	 */
	private static void drawPanel(Graphics g, final int posX, final int posY, final int w, final int h) 
	{
		int offset;
		for (offset = 0; offset <frameColors.length - 1; offset++) {
			g.setColor(frameColors[offset]);
			g.drawRect(posX + offset, posY + offset, w - offset*2, h - offset*2);
		}
		g.setColor(frameColors[frameColors.length - 1]);
		g.fillRect(posX + frameColors.length-1, posY + frameColors.length-1, w - (frameColors.length-1)*2+1, h - (frameColors.length-1)*2+1);
	}

	private static void drawDialog(Graphics g,boolean animateOpening) {
		int i;
		if(boxVisible)
		{
			if(animateOpening)
			{
				if(boxOpenStyle == 0)
				{
					// Opening animation: the box widens by 40 per frame from the left until it
					// reaches 360.
					fillRectAlpha(g, 0, boxY, boxOpenSize, boxHeight,0x500c5afa);
					if (boxOpenSize < 360) boxOpenSize += 40;
					else if(boxOpenSize>= 360) boxFullyOpen = true;
				}
				else if(boxOpenStyle == 1)
				{
					// This variant grows upward from the bottom edge by 10 per frame until it
					// reaches boxHeight.
					fillRectAlpha(g, 0, 640-boxOpenSize, 360, boxOpenSize,0x500c5afa);
					if (boxOpenSize < boxHeight) boxOpenSize += 10;
					else if(boxOpenSize>= boxHeight) boxFullyOpen = true;
				}
				
				if(boxFullyOpen)
				{
					if(messageFrameId !=0)
						switch(iconAlign)
						{
							case 0: drawImageReveal(g, messageFrameImage, 0, boxY-messageFrameImage.getHeight() + 5);
							break;
							case 1: drawImageReveal(g, messageFrameImage, 360 - messageFrameImage.getWidth(), boxY-messageFrameImage.getHeight() + 5);
							break;
							case 2: break;
						}
					
					// Characters are laid out in a grid: character i goes to column i %
					// columnsPerPage and row i / columnsPerPage. For example, with 16 columns, i =
					// 18 lands in column 2 of row 1.
					drawOutlinedString(g, speakerName, nameTextX, nameTextY);
					for(i = 0;i < revealedChars;i++)
					{
						// A '&' in row 0 means "draw row 1's character in a color from colors";
						// other characters draw in the branch's default color.
						if(charRows[0][i] == '&')
							drawColoredChar(g, charRows[1][i], 10+i % columnsPerPage * charWidth, messageTextY + i / columnsPerPage * lineHeight+2, 
								colors[Integer.parseInt(colorKeys.substring(i, i+1))]);
						else drawColoredChar(g, charRows[0][i], 10+i % columnsPerPage * charWidth, messageTextY + i / columnsPerPage * lineHeight+2, 0xffffff);
					}
					
					// Post-increment makes a reveal every charDelay + 2 calls. With charDelay 2,
					// the checks see 0, 1, 2 and then 3 > 2, so revealedChars rises on every fourth
					// frame.
					if (charTimer++ > charDelay) if (revealedChars < charRows[0].length) 
					{
						revealedChars++;charTimer=0;
					}
				}
			}
			else
			{
				// Static variant: the full frame appears at once, and text is drawn in black
				// rather than white.
				if(messageFrameId !=0)
					switch(iconAlign)
					{
						case 0: drawImageReveal(g, messageFrameImage, 0, boxY-messageFrameImage.getHeight() + 5);
						break;
						case 1: drawImageReveal(g, messageFrameImage, 360 - messageFrameImage.getWidth(), boxY-messageFrameImage.getHeight() + 5);
						break;
						case 2: break;
					}
				drawPanel(g, 0, boxY, 360, boxHeight);
				// The name box is skipped only when speakerName is this literal (提示, "hint").
				if(!speakerName.equals("提示"))
				{
					drawPanel(g, nameBoxX, nameBoxY, nameBoxWidth, buttonHeight);
					drawOutlinedString(g, speakerName, nameTextX, nameTextY+2);
				}
				
				for(i = 0;i < revealedChars;i++)
				{
					if(charRows[0][i] == '&')
						drawColoredChar(g, charRows[1][i], 10+i % columnsPerPage * charWidth, messageTextY + i / columnsPerPage * lineHeight+2, 
							colors[Integer.parseInt(colorKeys.substring(i, i+1))]);
					else drawColoredChar(g, charRows[0][i], 10+i % columnsPerPage * charWidth, messageTextY + i / columnsPerPage * lineHeight+2, 0x000000);
				}
				if (charTimer++ > charDelay) if (revealedChars < charRows[0].length) 
				{
					revealedChars++;
					charTimer=0;
				}
			}
		}
	}

	private static void drawWrappedText(Graphics g,String text, int x, int y) {
		// Clears a 360 by 35 area starting 15 pixels above y before drawing.
		drawPanel(g, x, y-15, 360, 35);
		int offset = 0;
		int shift = 0;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			// Each character's width is added before it is drawn, so even the first character sits
			// one width to the right of x + 2.
			shift += textFont.charWidth(chars[i]);
			// Once the running width reaches 345, drawing moves down 20 pixels and the offset
			// restarts at 5.
			if (shift >= 345)
			{	
				offset += 20;
				shift = 5;
			}
			g.setColor(0);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawChar(chars[i], x + 2 + shift, y + offset -5, 20);
		}
	}

	private void paintTransition(Graphics g)
	{
		// Every branch repaints the scene through one or more clip rectangles and resets the clip
		// to the full screen after each, so a later clip never inherits an earlier one. Each step
		// usually grows by a step counter that itself increments, so the reveal speeds up. The
		// frame that sees the target reached draws nothing and only sets animMode to -1.
		g.setClip(0, 0, 360, 640);
		switch (animMode)
		{
			default:break;
			case -1:
				render(g);
				break;
			case 0: 
				// stripCount vertical strips, each starting at i * revealTargetWidth and revealed
				// revealWidth pixels wide.
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					int i =stripCount;
					while (--i >= 0)
					{
						g.setClip(i * revealTargetWidth, 0, revealWidth, 640);
						render(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;
				
			case 15: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					// Reveals from the bottom-left corner, growing up by revealHeight and right by
					// revealWidth.
					g.setClip(0, 640 - revealHeight, revealWidth, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 14: 
				// Opens all four corners at once, each revealWidth wide and revealHeight tall.
				if (revealWidth < revealTargetWidth)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					int l=revealWidth,w=revealHeight;
					g.setClip(0, 0, l, w);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640 - revealHeight, l, w);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-revealWidth, 0, l, w);
					render(g);
					g.setClip(0, 0, 360, 360);
					g.setClip(360-revealWidth, 640 - revealHeight, l, w);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 13: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					// A horizontal band opens outward from row revealTargetHeight, while top and bottom
					// pieces widen from column revealTargetWidth.
					g.setClip(0, revealTargetHeight - revealHeight, 360, revealHeight<<1);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(revealTargetWidth-revealWidth, 0, revealWidth<<1, revealTargetHeight - revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(revealTargetWidth-revealWidth, revealTargetHeight + revealHeight, revealWidth<<1, revealTargetHeight - revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 12: 
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					// A vertical band opens outward from column revealTargetWidth, revealWidth on each side.
					g.setClip(revealTargetWidth-revealWidth, 0, revealWidth<<1, 640);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 11: 
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					g.setClip(0, 0, revealWidth, 640);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-revealWidth, 0, revealWidth, 640);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 10:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					// A horizontal band centred on row revealTargetHeight opens revealHeight pixels up and down.
					g.setClip(0, revealTargetHeight - revealHeight, 360, revealHeight<<1);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 17:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					g.setClip(0, 0, revealWidth, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 16: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					// The rectangle grows from its anchor at (revealTargetWidth, revealTargetHeight) toward the
					// upper-left.
					g.setClip(revealTargetWidth-revealWidth, revealTargetHeight - revealHeight, revealWidth, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
				
			case 9: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					g.setClip(0, 0, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640- revealHeight, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 18:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					g.setClip(360-revealWidth, 0, revealWidth, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 8: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					g.setClip(0, 640 - revealHeight, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
				
			case 7: 
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					g.setClip(0, 0, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
				
			case 6:
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					g.setClip(360-revealWidth, 0, revealWidth, 640);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;	
			
			case 5:
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					g.setClip(0, 0, revealWidth, 640);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
			
			case 4:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					g.setClip(0, 0, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(0, 640 - revealHeight, 360, revealHeight);
					render(g);
					g.setClip(0, 0, 360, 640);
					// Top and bottom bands close in while side strips fill the middle height,
					// which is (320 - revealHeight) * 2.
					g.setClip(0, revealHeight, revealWidth, (320-revealHeight)<<1);
					render(g);
					g.setClip(0, 0, 360, 640);
					g.setClip(360-revealWidth, revealHeight, revealWidth, (320 - revealHeight)<<1);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 3:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					// A rectangle grows outward from the screen centre at (180, 320).
					g.setClip(180 - revealWidth, 320 - revealHeight, revealWidth << 1, revealHeight << 1);
					render(g);
					g.setClip(0, 0, 360, 640);
				}
				else animMode = -1;
				break;
					
			case 2: if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					revealWidth += transitionStepX++;
					int i=stripCount;
					while(--i>=0)
					{
						int j=stripCount;
						while(--j>=0)
						{
							// A stripCount by stripCount grid of cells, each growing from its
							// top-left corner.
							g.setClip(j*revealTargetWidth, i*revealTargetHeight, revealWidth, revealHeight);
							render(g);
							g.setClip(0, 0, 360, 640);
						}
					}
				}
				else animMode = -1;
				break;
					
			// While the dialog box is visible this mode paints the scene normally and does not
			// advance its counters.
			case 1: if(boxVisible)render(g); 
				else {if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					int i=stripCount;
					while(--i>=0)
					{
						g.setClip(0, i*revealTargetHeight, 360, revealHeight);
						render(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				}
				break;
			
			case 20:
				if (revealHeight < revealTargetHeight)
				{
					revealHeight += transitionStepY++;
					int i=revealColumnCount;
					while(--i>=0)
					{
						// Alternating columns: even-indexed ones grow down from the top, odd ones
						// grow up from revealTargetHeight.
						if((i&1)==0)g.setClip(i*revealTargetWidth, 0, revealTargetWidth, revealHeight);
						else g.setClip(i*revealTargetWidth, revealTargetHeight-revealHeight, revealTargetWidth, revealHeight);
						render(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;	
			
			case 19: 
				if (revealWidth < revealTargetWidth)
				{
					revealWidth += transitionStepX++;
					int i=revealRowCount;
					while(--i>=0)
					{
						// Alternating rows: even ones grow from the left edge, odd ones from the
						// right.
						if((i&1)==0)g.setClip(0, i*revealTargetHeight, revealWidth, revealTargetHeight);
						else g.setClip(360-revealWidth, i*revealTargetHeight, revealWidth, revealTargetHeight);
						render(g);
						g.setClip(0, 0, 360, 640);
					}
				}
				else animMode = -1;
				break;
		}
	}

	private static void handleConfirmKey()
	{
		// Any transition is cancelled first, and resetKeys runs after whichever branch is taken.
		if(isKeyPressed(144))
		{
			if(animMode != -1)
			{
				animMode = -1;
			}
			// The first press on a half-revealed page only completes it, and the next press
			// advances.
			if(revealedChars < charRows[0].length)
			{
				revealedChars = charRows[0].length;
			}
			else if(onLastPage)
			{
				finished = true;
				if (screenState == 24) {
					hideMessage();
				}
				if(!scriptRunning) {
					hideMessage();
				}
			}
			else loadNextPage();
			resetKeys();
		}
	}

	// Splits text into shown characters, marked characters, color codes and color indices;
	// text between two '@' is a marked segment.
	private static void parseMarkup(String text)
	{
		// segment counts closed '@' pairs and is the digit stored in colorIndices for that
		// segment's characters.
		int segment = 0;
		boolean inMarkup = false,hasColor = false;
		StringBuffer source = new StringBuffer(text);
		StringBuffer shownChars = new StringBuffer(),markedChars = new StringBuffer();
		StringBuffer colorCodes = new StringBuffer(),colorIndices = new StringBuffer();
		for(int i = 0;i < source.length();i++)
		{
			char c = source.charAt(i);
			if(!inMarkup)
			{
				if(c == '@')
				{
					inMarkup = true;
					continue;
				}
			}
			else if(c == '@')
			{
				inMarkup = false;
				hasColor = false;
				segment++;
				continue;
			}
			
			if(!inMarkup)
			{
				shownChars.append(c);
				colorIndices.append(c);
				// Plain characters put themselves in colorIndices and a filler character in
				// markedChars, so all three strings grow in step.
				markedChars.append((char)0x6211);
			}
			else
			{
				// A segment whose first character is '0' starts with its own 8-character color
				// code instead of taking the default.
				if(c == '0') hasColor = true;
				
				if(hasColor)
				{
					// Each segment owns 8 characters of colorCodes, so while colorCodes.length() /
					// 8 still equals segment, characters go into the code. For example,
					// "ab@0x00ff00cd@e" gives codes "0x00ff00", shown "ab&&e" and indices "ab00e".
					if(colorCodes.length()/8 == segment)
					{
						colorCodes.append(c);
					}
					else 
					{
						colorIndices.append(segment);
						shownChars.append('&');
						markedChars.append(c);
					}
				}
				else
				{
					// A segment without its own code gets the default one, and its first character
					// is stored right away as a marked character.
					colorCodes.append("0xff0000");
					colorIndices.append(segment);
					shownChars.append('&');
					markedChars.append(c);
					hasColor = true;
				}
			}
		}
		
		markupParts[0] = shownChars.toString();
		markupParts[1] = markedChars.toString();
		markupParts[2] = colorCodes.toString();
		markupParts[3] = colorIndices.toString();
	}

	private static void loadNextPage()
	{
		revealedChars = 0;
		// The page length is columnsPerPage * rowsPerPage characters.
		charRows[0] = new char[columnsPerPage*GameCanvas.rowsPerPage];
		// The new page starts where the previous one ended; pageEnd must be 0 before the first
		// page.
		pageStart = pageEnd;
		pageEnd += charRows[0].length;
		// The last page is clipped to the text length. For example, with 50 characters and 32 per
		// page, the pages are 0 to 32 and then 32 to 50, and the second call sets onLastPage.
		if (pageEnd >= markupParts[0].length())
		{
			pageEnd = markupParts[0].length();
			onLastPage = true;
		}
		// The same range is cut from the three strings that parseMarkup keeps at equal length, so
		// indices line up across charRows[0], charRows[1] and colorKeys.
		charRows[0] = markupParts[0].substring(pageStart, pageEnd).toCharArray();
		charRows[1] = markupParts[1].substring(pageStart, pageEnd).toCharArray();
		colorKeys = markupParts[3].substring(pageStart, pageEnd);	
	}

  /*
   * Shared static state and helpers for a 360x640 canvas: overlay messages (popup, toast, banner,
   * scrolling text, card), screen effects (tiled fade, white flash, blink, shake), an options list,
   * a camera that follows a sprite, and a layered tile map read from an archive stream. Each overlay
   * follows one pattern: a show method sets its flags and clears keys, an update method polls
   * isKeyPressed or counts frames, a draw method paints it, and a hide method resets the fields. The
   * map path is loadMap, then initMapView (which calls loadTileImages), then drawMap every frame.
   * updateCamera and updateTileNeighbors repaint the off-screen buffer when useBackBuffer is set, and
   * releaseMapData drops the map again.
   */

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the glyph.
     */
    private static void drawColoredChar(Graphics graphics, char ch, int x, int y, int color)
    {
        graphics.setColor(color);
        graphics.drawChar(ch, x, y, 20);
    }

    // Draws black text with a one-pixel white outline.
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y)
    {
        // The four white copies must come before the black one, which is drawn last so it sits on
        // top of the outline; anchor 20 is TOP | LEFT.
        graphics.setColor(0x00ffffff);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawPopup(Graphics graphics)
    {
        drawOutlinedString(graphics, popupText, popupTextX, popupTextY);
    }

    /**
     * Passes a 350-pixel width and '~' as the break character to wrapText, then clears pending
     * keys before updatePopup starts polling.
     */
    private static void showPopup(String text)
    {
        popupOpen = true;
        popupLines = wrapText(text, textFont, 350, '~');
        resetKeys();
    }

    /**
     * Restarts messageQueue with argument 0 only when it is not already active.
     */
    private static void hidePopup()
    {
        popupOpen = false;
        popupLines = null;
        if (!messageQueue.isEmpty())
        {
            messageQueue.removeAt(0);
        }
    }

    private static void drawPopupLines(Graphics graphics)
    {
        // The box is one line taller than the text, plus 10 pixels of padding. For example, 3
        // lines at lineHeight 20 give 20 * 4 + 10 = 90, and top = 320 - 45 = 275, which centres
        // the box on row 320.
        int height = lineHeight * (popupLines.length + 1) + 10;
        int top = 320 - height / 2;
        // messageType 1 omits the frame but still draws the lines.
        if (messageType != 1)
        {
            drawPanel(graphics, 0, top, 360, height);
        }
        for (int i = 0; i < popupLines.length; i++)
        {
            // Subtraction binds tighter than >>, so this is (360 - width) / 2. For example, a
            // 100-pixel line starts at x = 130.
            int x = 360 - textFont.stringWidth(popupLines[i]) >> 1;
            drawOutlinedString(graphics, popupLines[i], x, top + 5 + i * lineHeight);
        }
    }

    private static void updatePopup()
    {
        // Key code 144 dismisses the popup. Keys are cleared after hiding so the same press is not
        // read again.
        if (isKeyPressed(144))
        {
            hidePopup();
            resetKeys();
        }
    }

    /**
     * toastTextX is the x position that centres the text; a 200-pixel string gives
     * (360 - 200) / 2 = 80. toastTimer counts frames for updateToast.
     */
    private static void showToast(String text)
    {
        toastVisible = true;
        toastText = text;
        toastDone = false;
        toastTimer = 0;
        toastTextX = (360 - textFont.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideToast()
    {
        toastVisible = false;
        toastText = null;
        // toastDone set to true is the marker that the toast has finished.
        toastDone = true;
        toastTimer = 0;
    }

    private static void drawToast(Graphics graphics)
    {
        drawPanel(graphics, 0, DIALOG_Y, 360, DIALOG_HEIGHT);
        drawOutlinedString(graphics, toastText, toastTextX, DIALOG_TEXT_Y);
    }

    private static void updateToast()
    {
        // Key code 208 closes the toast before its time runs out.
        if (isKeyPressed(208))
        {
            resetKeys();
            hideToast();
            return;
        }
        // The post-increment compares the old value, so the toast hides on the update where the
        // old count is 31, which is the 32nd call after showToast.
        if (toastTimer++ > 30)
        {
            hideToast();
        }
    }

    private static void hideBanner()
    {
        bannerVisible = false;
        bannerText = null;
        bannerTimer = 0;
    }

    private static void drawBanner(Graphics graphics)
    {
        // The frame reaches 10 pixels beyond the text on each side.
        drawPanel(graphics, bannerX - 10, 0, textFont.stringWidth(bannerText) + 20, buttonHeight);
        drawOutlinedString(graphics, bannerText, bannerX, 5);
        // The timer advances in the draw method, so the banner lasts as long as it keeps being
        // drawn; it hides on the 47th draw, when the old count of 46 passes 45.
        if (bannerTimer++ > 45)
        {
            hideBanner();
        }
    }

    private static void showScroll(String text)
    {
        // Wraps to 334 pixels using '^' as the break character; each line then takes lineHeight +
        // 2 pixels.
        scrollLines = wrapText(text, textFont, 334, '^');
        // Centres the block vertically, since the subtraction binds before >>. For example, 10
        // lines at lineHeight 18 give (640 - 200) >> 1 = 220.
        scrollStartY = 640 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollLineCount = scrollLines.length;
        // scrollRevealHeight is the height of the part already revealed; updateScroll grows it by one
        // pixel per update until it reaches scrollHeight.
        scrollRevealHeight = 0;
        scrollVisible = true;
        scrollDone = false;
        resetKeys();
    }

    private static void hideScroll()
    {
        scrollVisible = false;
        scrollDone = true;
        scrollRevealHeight = 0;
        scrollLines = null;
        scrollStartY = 0;
    }

    private static void drawScroll(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.setColor(0x00ffffff);
        // A clip of height scrollRevealHeight reveals the text from the top down. The full-screen clip is
        // restored afterwards so later drawing is not cut off.
        graphics.setClip(0, scrollStartY, 360, scrollRevealHeight);
        for (int i = 0; i < scrollLineCount; i++)
        {
            // Anchor 0 is treated by MIDP as TOP | LEFT.
            graphics.drawString(scrollLines[i], 12, scrollStartY + (lineHeight + 2) * i, 0);
        }
        graphics.setClip(0, 0, 360, 640);
    }

    private static void updateScroll()
    {
        // The first press of key 144 reveals the whole text at once, and a second press sets
        // scrollDone. hideScroll is not called here, so the caller has to check scrollDone.
        if (isKeyPressed(144))
        {
            if (scrollRevealHeight < scrollHeight)
            {
                scrollRevealHeight = scrollHeight;
            }
            else
            {
                scrollDone = true;
            }
            resetKeys();
            return;
        }
        if (scrollRevealHeight < scrollHeight)
        {
            scrollRevealHeight++;
        }
    }

    private static void hideCard()
    {
        // A flashStep left at 10 or more by a finished fade is set back to 0.
        if (flashStep >= 10)
        {
            flashStep = 0;
        }
        cardImage = null;
        cardY = 0;
        cardImageX = 0;
        cardImageY = 0;
        cardLines = null;
        cardVisible = false;
        // On screenState 14, closing the card also clears busy2 and moves the main game to state
        // 4.
        if (screenState == 14)
        {
            busy2 = false;
            getMainGame().startTransition((byte) 4, 6, null);
        }
    }

    private static void drawCard(Graphics graphics)
    {
        // The whole screen is cleared to black every frame before the image and the text.
        fillScreen(graphics, 0);
        if (cardImage != null)
        {
            graphics.drawImage(cardImage, cardImageX, cardImageY, 20);
        }
        // cardLines must be non-null whenever cardShown is true.
        if (cardShown)
        {
            graphics.setColor(0x00ffffff);
            for (int i = 0; i < cardLines.length; i++)
            {
                graphics.drawString(cardLines[i], 10, cardY + (lineHeight + 2) * i, 20);
            }

        }
        // The card counts frames while it is drawn and closes on the 61st draw.
        cardTimer++;
        if (cardTimer > 60)
        {
            hideCard();
        }
    }

    private static void updateCard()
    {
        // Key code 144 can close the card only after 20 drawn frames, so an early press cannot
        // skip it.
        if (cardTimer > 20 && isKeyPressed(144))
        {
            hideCard();
        }
    }

    private static void resetFlash()
    {
        // Mode -1 makes drawFlash draw nothing. Because -1 % 2 is -1 in Java, updateFlash takes
        // the fade-in branch and ends the flash on its next call.
        flashMode = -1;
        flashStep = 0;
        flashActive = true;
        flashDone = false;
    }

    // Odd modes fade to black, even modes fade back in.
    private static void startFlash(int mode)
    {
        // Mode 0 also resets clearScreen, which updateFlash sets again at the end of a fade-out.
        if (mode == 0)
        {
            clearScreen = false;
        }
        flashMode = mode;
        flashStep = 10;
        // Odd modes count flashStep up from 0 and even modes count it down from 10.
        if (mode % 2 == 1)
        {
            flashStep = 0;
        }
        flashActive = true;
        flashDone = false;
    }

    private static void updateFlash()
    {
        if (flashActive)
        {
            if (flashMode % 2 == 1)
            {
                // A fade-out takes 10 updates. At the end it is held at full black and clearScreen
                // is set.
                flashStep++;
                if (flashStep >= 10)
                {
                    flashDone = true;
                    flashActive = false;
                    flashStep = 10;
                    clearScreen = true;
                }
            }
            else
            {
                // A fade-in ends on the 11th update, when the step drops below 0, and the step is
                // then pinned at 0.
                flashStep--;
                if (flashStep < 0)
                {
                    flashDone = true;
                    flashActive = false;
                    flashStep = 0;
                }
            }
        }
    }

    private static void drawFlash(Graphics graphics)
    {
        if (flashMode == -1)
        {
            return;
        }
        graphics.setColor(0);
        // A 16.16 fixed-point fraction of full coverage; step 5 gives 0x8000, which is one half.
        int baseAlpha = (flashStep * 0x10000) / 10;
        baseAlpha = Math.min(baseAlpha, 0x10000);
        if (!flashDone)
        {
            // A 40-by-22 grid of cells. Each column is exactly 9 pixels wide; integer division
            // makes rows either 29 or 30 pixels tall, and together they cover all 640 rows.
            for (int row = 0; row < 22; row++)
            {
                for (int col = 0; col < 40; col++)
                {
                    int x = col * 360 / 40;
                    int y = row * 640 / 22;
                    int w = (col + 1) * 360 / 40 - x;
                    int h = (row + 1) * 640 / 22 - y;
                    // Cells further right and down get more coverage. For example, baseAlpha
                    // 0x4000 at row 4, column 8 adds 2 * 0x4000 * 32 / 64 = 0x4000, giving 0x8000.
                    // The clamp means the bottom-right cells fill first.
                    int alpha = baseAlpha + (2 * baseAlpha * (row * col)) / 64;
                    alpha = Math.min(alpha, 0x10000);
                    // Each black rectangle grows from the top-left corner of its cell in
                    // proportion to alpha.
                    graphics.fillRect(x + 0, y + 0, (w * alpha) / 0x10000, (h * alpha) / 0x10000);
                }
            }

        }
        else if (flashMode % 2 == 1)
        {
            // Once a fade is finished, odd modes keep the screen fully black, while even modes
            // draw nothing.
            graphics.fillRect(0, 0, 360, 640);
        }
    }

    /**
     * whiteFlashActive marks the flash as running and whiteFlashDone marks it as finished;
     * whiteFlashLength is the frame count.
     */
    private static void startWhiteFlash(int length)
    {
        whiteFlashActive = true;
        whiteFlashDone = false;
        whiteFlashFrame = 0;
        whiteFlashLength = length;
    }

    private static void stopWhiteFlash()
    {
        whiteFlashActive = false;
        whiteFlashDone = true;
        whiteFlashFrame = -1;
        whiteFlashLength = -1;
    }

    private static void drawWhiteFlash(Graphics graphics)
    {
        // White is painted only on odd frames, so the screen alternates with the normal image. For
        // example, whiteFlashLength 5 finishes on the 7th draw.
        if (whiteFlashFrame % 2 != 0)
        {
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 360, 640);
        }
        if (whiteFlashFrame++ > whiteFlashLength)
        {
            whiteFlashDone = true;
        }
    }

    /**
     * blinkFrame counts updates; updateBlink sets blinkDone once the old count passes blinkLength.
     */
    private static void startBlink(int length)
    {
        blinkActive = true;
        blinkDone = false;
        blinkFrame = 0;
        blinkLength = length;
    }

    private static void stopBlink()
    {
        blinkActive = false;
        blinkDone = true;
        blinkFrame = -1;
        blinkLength = -1;
    }

    private static void updateBlink()
    {
        if (blinkFrame++ > blinkLength)
        {
            blinkDone = true;
        }
    }

    /**
     * shakeActive marks the shake as running and shakeDone marks it as finished; applyShake
     * advances shakeFrame once per draw.
     */
    public static void startShake(int length)
    {
        shakeActive = true;
        shakeDone = false;
        shakeFrame = 0;
        shakeLength = length;
    }

    public static void stopShake()
    {
        shakeActive = false;
        shakeDone = true;
        shakeFrame = -1;
        shakeLength = -1;
    }

    private static void applyShake(Graphics graphics)
    {
        // Alternates between entries 0 and 1 of each offset table. MIDP translate adds to the
        // current origin instead of replacing it.
        graphics.translate(shakeOffsetsX[shakeFrame % 2], shakeOffsetsY[shakeFrame % 2]);
        if (shakeFrame++ > shakeLength)
        {
            shakeDone = true;
            graphics.translate(0, 0);
        }
    }

    /**
     * currentLevel chooses which ResourceTable image set loadTileImages loads. The two positions are
     * stored before the canvas switches to state 10.
     */
    private static void enterLevel(int level, int startX, int startY, int unused)
    {
        currentLevel = level;
        playerStartX = startX;
        playerStartY = startY;
        Main.canvas.startTransition((byte) 10, 7, null);
    }

    /**
     * Copies up to four labels into an array of length count and resets the selection to the first
     * entry. With a count above 4, the extra slots stay null; a negative count throws
     * NegativeArraySizeException.
     */
    public final void showOptions(int count, String title, String option1, String option2, String option3, String option4)
    {
        optionCount = count;
        options = new String[count];
        if (option1 != null && !option1.equals(""))
        {
            if (count >= 1)
            {
                options[0] = option1;
            }
        }
        if (option2 != null && !option2.equals(""))
        {
            if (count >= 2)
            {
                options[1] = option2;
            }
        }
        if (option3 != null && !option3.equals(""))
        {
            if (count >= 3)
            {
                options[2] = option3;
            }
        }
        if (option4 != null && !option4.equals(""))
        {
            if (count >= 4)
            {
                options[3] = option4;
            }
        }
        selectedOption = 0;
        optionsOpen = true;
        startTransition((byte) 22, 4, null);
    }

    /**
     * Drops the labels and returns the canvas to state 10.
     */
    private void hideOptions()
    {
        options = null;
        optionsOpen = false;
        startTransition((byte) 10, 2, null);
    }

    private void updateOptions()
    {
        // Key code 176 closes the list, while 260 and 2056 move the selection up and down with
        // wrap-around. For example, with 3 options, moving up from 0 goes to 2.
        if (isKeyPressed(176))
        {
            hideOptions();
            return;
        }
        if (isKeyPressed(260))
        {
            selectedOption--;
            if (selectedOption < 0)
            {
                selectedOption = optionCount - 1;
            }
        }
        else
        {
            if (isKeyPressed(2056))
            {
                selectedOption++;
                if (selectedOption > optionCount - 1)
                {
                    selectedOption = 0;
                }
            }
        }
    }

    private static void resetCamera()
    {
        viewportX = 0;
        viewportY = 0;
        cameraTarget = null;
    }

    /**
     * While cameraFocusLocked is set, the new focus is ignored and the previous cameraTarget stays. Setting
     * tilesDirty makes the next drawMap repaint the whole off-screen buffer.
     */
    public static void setCameraFocus(Sprite focus, boolean snap)
    {
        if (!cameraFocusLocked)
        {
            cameraTarget = focus;
        }
        tilesDirty = snap;
        cameraMoved = snap;
        updateCamera(snap);
    }

    // Moves the camera toward the focus, clamped to the map or clip bounds; without snap it slides at most 30 pixels per step.
    private static void updateCamera(boolean snap)
    {
        // The focus position is read on every update, so the camera follows a moving sprite.
        // Without a sprite it keeps aiming at the last point.
        if (cameraTarget != null)
        {
            cameraTargetX = cameraTarget.posX;
            cameraTargetY = cameraTarget.posY;
        }
        // Subtracting 180, half of the 360-pixel width, centres the focus horizontally;
        // vertically, cameraOffsetY is used instead.
        int targetX = cameraTargetX - 180;
        // When useCameraBounds is set, cameraBounds supplies min x, min y, max x and max y in that
        // order; otherwise the map size does. For example, a 1000-pixel-wide map gives maxX 640,
        // so the target is capped at 639.
        short minX = useCameraBounds ? cameraBounds[0] : 0;
        int maxX = useCameraBounds ? (int) cameraBounds[2] : mapPixelWidth - 360;
        if (targetX < minX)
        {
            targetX = minX;
        }
        else if (targetX >= maxX)
        {
            targetX = maxX - 1;
        }

        int targetY = cameraTargetY - cameraOffsetY;
        short minY = useCameraBounds ? cameraBounds[1] : 0;
        int maxY = useCameraBounds ? (int) cameraBounds[3] : mapPixelHeight - 640;
        if (targetY < minY)
        {
            targetY = minY;
        }
        else if (targetY >= maxY && (targetY = maxY - 1) < 0)
        {
            targetY = 0;
        }

        if (cameraShakeTimer > 0)
        {
            // While cameraShakeTimer runs, the camera jumps 4 pixels up or down on alternate updates.
            viewportY += (cameraShakeTimer % 2 == 1 ? 4 : -4);
            cameraShakeTimer--;
        }

        if (snap)
        {
            // A snap jumps straight to the clamped target and rewrites the focus point to match
            // it.
            viewportX = targetX;
            viewportY = targetY;
            cameraTargetX = targetX + 180;
            cameraTargetY = targetY + cameraOffsetY;
        }
        else
        {
            int dx = targetX - viewportX;
            int dy = targetY - viewportY;

            int maxSlide = 30;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);

            // The larger axis is limited to 30 pixels, and the other is scaled by an 8.8
            // fixed-point slope. For example, dx 90 and dy 45 give slope 128, so dx becomes 30 and
            // dy becomes 15. When the two magnitudes are equal, the y branch limits both to 30.
            if (absDx > absDy)
            {
                if (absDx > maxSlide)
                {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? maxSlide : -maxSlide;
                    dy = (dx * slope) >> 8;
                }
            }
            else
            {
                if (absDy > maxSlide)
                {
                    int slope = (dx << 8) / dy;
                    dy = dy > 0 ? maxSlide : -maxSlide;
                    dx = (dy * slope) >> 8;
                }
            }

            viewportX += dx;
            viewportY += dy;

            if ((dx != 0 || dy != 0) && useBackBuffer)
            {
                // In buffered mode any movement repaints the off-screen buffer at the new position.
                drawTiles(backBuffer);
            }
        }

        // Compares x in 4-pixel buckets, so cameraMoved is set once the camera is in the target's
        // bucket or an adjacent one; y is not checked.
        if ((targetX >> 2) == (viewportX >> 2) ||
                (targetX >> 2) - 1 == (viewportX >> 2) ||
                (targetX >> 2) == (viewportX >> 2) - 1)
        {
            cameraMoved = true;
        }
    }

    private static void clearMapData()
    {
        tileImageColumns = null;
        layerRows = null;
        layerCols = null;
        layerTileWidths = null;
        layerTileHeights = null;
        tileMap = null;
    }

    // The last layer stores its tiles as bytes, all other layers as shorts.
    private static void loadMap(int mapIndex)
    {
        DataInputStream stream = null;
        try
        {
            stream = openArchiveEntry(ResourcePaths.resourcePaths[51], mapIndex);
            layerCount = stream.readUnsignedByte();
            layerFlags = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            layerTileWidths = new byte[layerCount];
            layerTileHeights = new byte[layerCount];
            tileMap = new short[layerCount][][];
            for (int i = 0; i < layerCount; i++)
            {
                layerFlags[i] = stream.readByte();
                layerCols[i] = stream.readShort();
                layerRows[i] = stream.readShort();
                layerTileWidths[i] = stream.readByte();
                layerTileHeights[i] = stream.readByte();
                tileMap[i] = new short[layerRows[i]][layerCols[i]];
                if (i + 1 == layerCount)
                {
                    for (int row = 0; row < layerRows[i]; row++)
                    {
                        for (int col = 0; col < layerCols[i]; col++)
                        {
                            tileMap[i][row][col] = (short) stream.readByte();
                        }
                    }

                }
                else
                {
                    for (int row = 0; row < layerRows[i]; row++)
                    {
                        for (int col = 0; col < layerCols[i]; col++)
                        {
                            tileMap[i][row][col] = stream.readShort();
                        }
                    }

                }
            }

        }
        catch (Exception ex)
        {
            logError("plfd");
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    // Runs whether or not reading failed; a failure while closing is ignored.
                    stream.close();
                }
                catch (IOException ex) { }
            }
        }
    }

    private static void loadTileImages(boolean useArchive)
    {
        // Loads only when tileImages is null, so releaseMapData must run before a different image
        // set can load.
        if (tileImages == null)
        {
            tileImages = new Image[ResourceTable.imageSets[currentLevel].length];
            tileImageColumns = new byte[tileImages.length];
            for (int i = 0; i < tileImages.length; i++)
            {
                try
                {
                    int id = ResourceTable.imageSets[currentLevel][i];
                    // An id equal to the previous one reuses that Image object instead of decoding
                    // it again.
                    if (i > 0 && ResourceTable.imageSets[currentLevel][i - 1] == id)
                    {
                        tileImages[i] = tileImages[i - 1];
                    }
                    else if (useArchive)
                    {
                        DataInputStream stream = null;
                        try
                        {
                            stream = openArchiveEntry(ResourcePaths.resourcePaths[1], id);
                            // An archive entry is a 2-byte length followed by that many bytes of
                            // image data.
                            byte[] data = new byte[stream.readUnsignedShort()];
                            stream.readFully(data);
                            tileImages[i] = Image.createImage(data, 0, data.length);
                        }
                        catch (Exception ignored) { }
                        finally
                        {
                            if (stream != null)
                            {
                                try
                                {
                                    stream.close();
                                }
                                catch (IOException ignored2) { }
                            }
                        }
                    }
                    else if ((currentLevel >= 43 && currentLevel <= 47) || currentLevel == 50 || currentLevel == 51 || currentLevel == 53 || currentLevel == 59 || currentLevel == 62 || currentLevel == 68)
                    {
                        // For these currentLevel values the resource image is passed through
                        // invertImage before it is stored.
                        tileImages[i] = invertImage(Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageFiles[id]).toString()));
                    }
                    else
                    {
                        tileImages[i] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageFiles[id]).toString());
                    }
                }
                catch (IOException ex)
                {
                    logError(new StringBuffer().append("!!! /").append(ResourceTable.imageFiles[ResourceTable.imageSets[currentLevel][i]]).toString());
                }
                // Stores how many tiles fit across the image. For example, a 256-pixel-wide image
                // with tile width 32 gives 8.
                tileImageColumns[i] = (byte) ((tileImages[i].getWidth()) / layerTileWidths[i]);
            }

        }
    }

    /**
     * Must run after loadMap. Map size comes from layer 0; for example, 40 columns of 16-pixel
     * tiles give mapPixelWidth 640.
     */
    private static void initMapView()
    {
        lastLayerFlag = layerFlags[layerCount - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = layerTileWidths[0];
        tileHeight = layerTileHeights[0];
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        baseRows = layerRows[0];
        baseCols = layerCols[0];
        baseTileW = layerTileWidths[0];
        baseTileH = layerTileHeights[0];
        baseTileCount = baseRows * baseCols;
        // The off-screen buffer is one tile wider and taller than the screen, and it is created
        // only when useBackBuffer is set.
        backBufferWidth = 360 + tileWidth;
        backBufferHeight = 640 + tileHeight;
        if (useBackBuffer)
        {
            backBufferImage = Image.createImage(backBufferWidth, backBufferHeight);
            backBuffer = backBufferImage.getGraphics();
        }
        loadTileImages(true);
        if (lastLayerFlag)
        {
            gridCellWidth = 8;
            gridCellHeight = 7;
        }
        else
        {
            gridCellWidth = 8;
            gridCellHeight = 8;
        }
        // Forces the first drawMap to repaint the whole buffer.
        tilesDirty = true;
    }

    private static void releaseMapData()
    {
        // Releasing tileImages lets the next loadTileImages call load images again.
        tileMap = null;
        tileImages = null;
        layerRows = null;
        layerCols = null;
        layerTileWidths = null;
        layerTileHeights = null;
        backBufferImage = null;
        backBuffer = null;
        System.gc();
    }

    private static void drawMap(Graphics graphics)
    {
        if (tileImages == null)
        {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = viewportX;
        int viewY = viewportY;
        if (viewY < 0)
        {
            viewY = 0;
        }
        if (viewX < 0)
        {
            viewX = 0;
        }
        // The visible tile range is clamped to the map, so the rows and columns passed on to
        // drawTiles stay within the map.
        int tileColStart = viewX >> gridCellWidth;
        int tileColEnd = viewX + 360 >> gridCellWidth;
        int tileRowStart = viewY / tileHeight;
        int tileRowEnd = (viewY + 640) / tileHeight;
        if (tileRowStart < 0)
        {
            tileRowStart = 0;
        }
        if (tileRowEnd >= mapRows)
        {
            tileRowEnd = mapRows - 1;
        }
        if (tileColStart < 0)
        {
            tileColStart = 0;
        }
        if (tileColEnd >= mapCols)
        {
            tileColEnd = mapCols - 1;
        }
        if (useBackBuffer)
        {
            // In buffered mode the tiles are repainted only when tilesDirty asks for it; every
            // frame then copies the buffer to the screen. Without a buffer, the tiles are drawn
            // directly each frame.
            if (tilesDirty)
            {
                dirtyX1 = tileColStart;
                dirtyX2 = tileColEnd;
                dirtyY1 = tileRowStart;
                dirtyY2 = tileRowEnd;
                drawTiles(backBuffer);
                tilesDirty = false;
            }
            graphics.drawImage(backBufferImage, 0, 0, 0);
            return;
        }
        drawTiles(graphics);
        // Restores a clip from the origin with the saved width and height after drawTiles.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public void queueDig(int x, int y)
    {
        // Uses fixed 8-pixel cells. It records x and y as strings only for 48 < y < 624 and a
        // layer-0 tile below 4 other than 0, which includes negative values.
        int col = x / 8;
        int row = y / 8;
        if (y > 48 && y < 624)
        {
            if (tileMap[0][row][col] < 4 && tileMap[0][row][col] != 0)
            {
                pendingTileX.add(Integer.toString(x));
                pendingTileY.add(Integer.toString(y));
            }
        }
    }

    /**
     * A linear scan; an empty array gives false.
     */
    public static boolean contains(byte[] values, int value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (value == values[i])
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isSolidTile(int tile)
    {
        for (int i = 0; i < diggableTiles.length; i++)
        {
            if (tile == diggableTiles[i])
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isCoverTile(int tile)
    {
        for (int i = 0; i < coverTiles.length; i++)
        {
            if (tile == coverTiles[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * x and y are checked against the 360x640 screen and converted to a layer-0 cell. Only a cell
     * whose tile is in diggableTiles changes its neighbours.
     */
    private static void updateTileNeighbors(int x, int y)
    {
        if (x >= 360 || y >= 640 || x < 0 || y < 0)
        {
            return;
        }
        int tileX = x / gridCellWidth;
        int tileY = y / gridCellHeight;
        if (isSolidTile(tileMap[0][tileY][tileX]))
        {
            for (int offsetIndex = 0; offsetIndex < crossOffsets.length; offsetIndex++)
            {
                // Each offset is a (row, column) pair. A neighbour is set to dugTile only
                // when it is inside the map, is itself in diggableTiles, and is none of the four
                // blockTiles values, 10 or 15.
                if (tileY + crossOffsets[offsetIndex][0] < tileMap[0].length && tileX + crossOffsets[offsetIndex][1] < tileMap[0][tileY].length && tileY + crossOffsets[offsetIndex][0] >= 0 && tileX + crossOffsets[offsetIndex][1] >= 0 && isSolidTile(tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]]) && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != blockTiles[0] && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != blockTiles[1] && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != blockTiles[2] && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != blockTiles[3] && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != 10 && tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] != 15)
                {
                    tileMap[0][tileY + crossOffsets[offsetIndex][0]][tileX + crossOffsets[offsetIndex][1]] = (short) dugTile;
                }
            }
            for (int offsetIndex = 0; offsetIndex < diagonalOffsets.length; offsetIndex++)
            {
                if (tileY + diagonalOffsets[offsetIndex][0] < tileMap[0].length && tileX + diagonalOffsets[offsetIndex][1] < tileMap[0][tileY].length && tileY + diagonalOffsets[offsetIndex][0] >= 0 && tileX + diagonalOffsets[offsetIndex][1] >= 0)
                {
                    // A cover tile at a diagonal is replaced by the cornerTiles entry for that
                    // offset, so cornerTiles needs at least one entry per diagonal offset.
                    if (isCoverTile(tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]]))
                    {
                        tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] = (short) cornerTiles[offsetIndex];
                    }
                    // A cell already holding its cornerTiles entry, or one of blockTiles, is left
                    // alone; other cells that pass the remaining checks become dugTile.
                    if (tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != cornerTiles[offsetIndex] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[0] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[1] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[2] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[3] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != 10 && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != 15)
                    {
                        tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] = (short) dugTile;
                    }
                }
            }
        }
        // In buffered mode the whole off-screen buffer is repainted so the changed tiles appear.
        if (useBackBuffer)
        {
            drawTiles(backBuffer);
        }
    }

  /*
   * Loads, caches and frees game resources from indexed archive files and draws a tile layer, with
   * all state held in static fields. Most loaders call openArchiveEntry, which reads an index of
   * 6-byte entries into archiveIndex and skips the stream to one entry. getResourceSize then uses that
   * same archiveIndex to size the entry, so it must run after openArchiveEntry and before the finally
   * block sets archiveIndex to null. Scene bytes are loaded into sceneData and then walked in order:
   * parseSpriteData first, then parseCutsceneData from the offset it returns. Sprites live in two pools
   * sized by spritePoolSize. objectSpriteCount counts the active objectSprites entries and
   * visibleSpriteCount counts the visible list built from them.
   */

    /**
     * First tiles image 12 in a 2x2 grid at x = 0 or 180 and y = 0 or 320, covering the 360x640
     * area. Then draws each layer-0 tile offset by the camera. For example, the tile at row 2, col
     * 3 with gridCellWidth 32 and viewportX 10 is drawn at x 86.
     */
    public static void drawTiles(Graphics graphics) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                graphics.drawImage(getImage(12), row * 180, col * 320, 0);
            }
        }

        for (int row = 0; row < tileMap[0].length; row++) {
            for (int col = 0; col < tileMap[0][row].length; col++) {
                short tile = tileMap[0][row][col];
                int drawX = col * gridCellWidth - viewportX;
                int drawY = row * gridCellHeight - viewportY;
                // Tile values with no case, including 0, draw nothing.
                switch (tile) {
                    case 0:
                        break;

                    case 1:
                        graphics.drawImage(getImage(7), drawX, drawY, 0);
                        break;

                    case 2:
                        graphics.drawImage(getImage(8), drawX, drawY, 0);
                        break;

                    case 3:
                        graphics.drawImage(getImage(9), drawX, drawY, 0);
                        break;

                    case 4:
                        graphics.drawImage(getImage(10), drawX, drawY, 0);
                        break;

                    case 20:
                        graphics.drawImage(getImage(45), drawX, drawY, 0);
                        break;

                    case 96:
                        graphics.drawImage(getImage(4), drawX, drawY, 0);
                        break;

                    case 97:
                        graphics.drawImage(getImage(6), drawX, drawY, 0);
                        break;

                    case 98:
                        graphics.drawImage(getImage(3), drawX, drawY, 0);
                        break;

                    case 99:
                        graphics.drawImage(getImage(5), drawX, drawY, 0);
                }
            }
        }

        // Leaves the clip set to the full 360x640 area for whatever draws next.
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * Turns a pixel position into a packed tile pair: tileX in the upper 16 bits, tileY in the
     * lower. Both axes divide by half of baseTileW. Example with zero map sizes, baseTileW 64,
     * baseTileH 32, x 64, y 16: offsetX 64, offsetY 32, divisor 32, tileX (32+32)/32 = 2, tileY
     * (32-32)/32 = 0, result 2<<16 = 131072.
     */
    private static int toIsoScreen(int x, int y) {
        int offsetX = x + mapPixelWidth;
        int offsetY = y + (mapPixelHeight + (baseTileH >> 1));
        int xDiv = baseTileW >> 1;
        int yDiv = baseTileW >> 1;
        int tileX = ((offsetY + (offsetX >> 1)) / xDiv);
        int tileY = ((offsetY - (offsetX >> 1)) / yDiv);
        return tileY + (tileX << 16);
    }

    /**
     * Returns 0 only when both min and max are 0 or less. Every other call takes a remainder by
     * (max - min), so callers must keep max different from min or an ArithmeticException is
     * thrown. Mode 0 gives min to max-1; for example, min 3 and max 7 give positiveRand%4+3, which
     * is 3..6. Mode 1 gives the negated range, -max+1 to -min, so -6..-3 here.
     */
    private static int randomInRange( int mode, int min,  int max) {
        int rand;
        if (((min <= 0 ? 1 : 0) & (max <= 0 ? 1 : 0)) != 0) {
            return 0;
        }
        // drawn for every mode, even those that use fresh values below
        int positiveRand = random.nextInt() >>> 1;

        switch (mode) {
            case 0:
                return positiveRand % (max - min) + min;
            case 1:
                // Unary minus applies before %, so the remainder is 0 or negative, and then min is
                // subtracted.
                return -positiveRand % (max - min) - min;
            case 2:
                rand = random.nextInt();
                // The sign of one draw picks the side: a negative draw gives a remainder of 0 or
                // less, minus min, and a non-negative draw gives min and up.
                return rand < 0 ? rand % (max - min) - min : rand % (max - min) + min;
            case 3:
                // The sign test and the value come from separate draws, so the remainder's sign
                // does not follow the branch taken.
                return random.nextInt() < 0
                        ? random.nextInt() % (max - min) - min
                        : random.nextInt() % (max - min) + min;
            default:
                return 0;
        }
    }

    /**
     * Serves from stringTable once loadStringTable has run; before that, it reads the string
     * resource from the start on every call.
     */
    public static String getString(int idx) {
        if (stringTable != null) {
            return stringTable[idx];
        }
        String str = "";
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.resourcePaths[57]));

        try {
            // Skips the 2-byte string count that loadStringTable uses to size its array.
            stream.readUnsignedShort();

            // Strings are stored back to back in modified UTF-8 with no index, so reaching string
            // idx means reading and discarding every string before it.
            for (int iterator = 0; iterator < idx; iterator++) {
                stream.readUTF();
            }

            str = stream.readUTF();
        } catch (Exception exception) {
            // On failure, str keeps its initial value and that is returned.
            logError("s");
        } finally {
            try {
                stream.close();
                archiveIndex = null;
                System.gc();
            } catch (IOException exception) {
            }
        }

        return str;
    }

    /**
     * Reads the count and then every string, so later getString calls are array lookups. If a read
     * fails partway, the remaining slots stay null and getString returns null for them.
     */
    private static void loadStringTable() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.resourcePaths[57]));

        try {
            stringTable = new String[stream.readUnsignedShort()];

            for (int iterator = 0; iterator < stringTable.length; iterator++) {
                stringTable[iterator] = stream.readUTF();
            }
        } catch (Exception exception) {
            logError("s");
        } finally {
            try {
                stream.close();
                archiveIndex = null;
                System.gc();
            } catch (IOException exception) {
            }
        }

    }

    /**
     * Replaces sceneData with the bytes of entry id. If openArchiveEntry throws, sceneData keeps its
     * previous contents.
     */
    private static void loadSceneData(int id) {
        DataInputStream stream = null;

        try {
            stream = openArchiveEntry(ResourcePaths.resourcePaths[2], id);
            // The entry size is its end offset minus the previous entry's end offset, taken from
            // the archiveIndex that openArchiveEntry just filled.
            sceneData = new byte[getResourceSize(id)];
            stream.readFully(sceneData, 0, sceneData.length);
        } catch (Exception exception) {
            logError("scene");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    archiveIndex = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

    }

    /**
     * Layout: a count byte and that many bytes, then a 2-byte count and that many shorts, then a
     * 2-byte object count and the object records. Returns the offset just past the last record,
     * which is where parseCutsceneData starts. Counts read with readByte are signed, so only 0..127
     * can be used there.
     */
    private static int parseSpriteData() {
        int offset = 0;
        scratchCount = readByte(sceneData, offset);
        offset++;
        pixelBuffer = new byte[scratchCount];

        for (int idx = 0; idx < scratchCount; idx++) {
            pixelBuffer[idx] = readByte(sceneData, offset);
            offset++;
        }

        sceneAnimCount = readBigEndianInt(sceneData, offset, 2);
        offset += 2;
        sceneAnimIds = new short[sceneAnimCount];

        for (int idx = 0; idx < sceneAnimCount; idx++) {
            sceneAnimIds[idx] = (short) readBigEndianInt(sceneData, offset, 2);
            offset += 2;
        }

        objectCount = readBigEndianInt(sceneData, offset, 2);
        offset += 2;
        spriteOffsets = new int[objectCount];
        objectBoundsOffsets = new short[objectCount * 4];
        objectSpanOffsets = new short[objectCount * 4];

        for (int idx = 0; idx < objectCount; idx++) {
            spriteOffsets[idx] = offset;
            // The record's first 2 bytes are its body length; the bounds and span offsets
            // (objectBoundsOffsets, objectSpanOffsets) sit at bytes 16 to 31 of the record.
            objectBoundsOffsets[idx * 4] = (short) readBigEndianInt(sceneData, offset + 12 + 3 + 1, 2);
            objectBoundsOffsets[idx * 4 + 1] = (short) readBigEndianInt(sceneData, offset + 14 + 3 + 1, 2);
            objectBoundsOffsets[idx * 4 + 2] = (short) readBigEndianInt(sceneData, offset + 16 + 3 + 1, 2);
            objectBoundsOffsets[idx * 4 + 3] = (short) readBigEndianInt(sceneData, offset + 18 + 3 + 1, 2);
            objectSpanOffsets[idx * 4] = (short) readBigEndianInt(sceneData, offset + 20 + 3 + 1, 2);
            objectSpanOffsets[idx * 4 + 1] = (short) readBigEndianInt(sceneData, offset + 22 + 3 + 1, 2);
            objectSpanOffsets[idx * 4 + 2] = (short) readBigEndianInt(sceneData, offset + 24 + 3 + 1, 2);
            objectSpanOffsets[idx * 4 + 3] = (short) readBigEndianInt(sceneData, offset + 26 + 3 + 1, 2);
            // Advances by 16 plus the length field. For example, a record at 100 with length 20
            // puts the next record at 136.
            offset += 16 + readBigEndianInt(sceneData, offset, 2);
        }

        // Makes sprite scans cover one objectSprites slot per object.
        objectSpriteCount = objectCount;
        return offset;
    }

    /**
     * Drops what parseSpriteData built, so sceneData must be parsed again before these arrays are
     * used.
     */
    private static void clearSpriteData() {
        if (nextScreen == 10) {
            player = null;
        }

        scratchCount = 0;
        pixelBuffer = null;
        objectCount = 0;
        sceneAnimCount = 0;
        sceneAnimIds = null;
        spriteOffsets = null;
        objectBoundsOffsets = null;
    }

    private static void clearCutsceneData() {
        cutsceneCount = 0;
        cutsceneLengths = null;
        cutsceneSpriteCounts = null;
        cutsceneSpriteIds = null;
        cutsceneKeyframes = null;
    }

    /**
     * Each cutscene is a short length, a sprite-count byte, and then per sprite a short id, a size
     * byte and size*10 bytes. For example, size 3 copies 30 bytes. A zero count returns at once and leaves
     * any earlier cutscene arrays untouched, so clearCutsceneData should run first.
     */
    private static int parseCutsceneData(int offset) {
        cutsceneCount = readByte(sceneData, offset);
        if (cutsceneCount == 0) {
            return offset + 1;
        }
        offset++;
        cutsceneLengths = new short[cutsceneCount];
        cutsceneSpriteCounts = new short[cutsceneCount];
        cutsceneSpriteIds = new short[cutsceneCount][];
        cutsceneKeyframes = new byte[cutsceneCount][][];
        for (int idx = 0; idx < cutsceneCount; idx++) {
            cutsceneLengths[idx] = readBigEndianShort(sceneData, offset);
            offset += 2;
            byte spriteCount = readByte(sceneData, offset);
            offset++;
            cutsceneSpriteCounts[idx] = (short) spriteCount;
            cutsceneSpriteIds[idx] = new short[spriteCount];
            cutsceneKeyframes[idx] = new byte[spriteCount][];
            for (int slot = 0; slot < spriteCount; slot++) {
                cutsceneSpriteIds[idx][slot] = readBigEndianShort(sceneData, offset);
                offset += 2;
                byte size = readByte(sceneData, offset);
                offset++;
                cutsceneKeyframes[idx][slot] = new byte[size * 10];
                copyBytes(sceneData, offset, cutsceneKeyframes[idx][slot]);
                offset += cutsceneKeyframes[idx][slot].length;
            }
        }

        return offset;
    }

    private static void clearAnimData() {
        images = null;
        animations = null;
        animCount = 0;
        animFlags = null;
    }

    /**
     * On first use, reads only the 2-byte animation count from the start of entries[0] to size
     * both arrays. Later calls read just entry idx, and only if it is not cached yet.
     */
    private static Animation loadAnimation(int idx) {
        DataInputStream stream = null;
        if (animations == null) {
            try {
                stream = openResource(ResourcePaths.resourcePaths[0]);
                animCount = stream.readShort();
                animations = new Animation[animCount];
                animFlags = new int[animCount];
            } catch (Exception exception) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        // Set to null so the finally block of the second try does not close this
                        // stream again if openArchiveEntry throws.
                        stream = null;
                        archiveIndex = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }
        }

        try {
            if (animations[idx] == null) {
                stream = openArchiveEntry(ResourcePaths.resourcePaths[0], idx);
                // Each entry starts with a 2-byte length; Animation.read then parses the body.
                stream.readUnsignedShort();
                Animation animation = new Animation();
                animation.read(stream);
                animations[idx] = animation;
                animFlags[idx] = animation.flags;
            }
        } catch (Exception exception) {
            logError("anim");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    archiveIndex = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

        return animations[idx];
    }

    /**
     * Reads several animations in one forward pass over entries[0]. The caller's id array is
     * sorted in place, and it must not be empty.
     */
    private static Animation[] loadAnimations(short[] ids) {
        DataInputStream stream = null;
        int lastIndex = ids.length - 1;

        // Bubble sort puts the ids in ascending order, so that entries can be reached by skipping
        // forward only.
        for (int i = 0; i < ids.length - 1; i++) {
            for (int j = 0; j < lastIndex - i; j++) {
                if (ids[j] > ids[j + 1]) {
                    short tmp = ids[j];
                    ids[j] = ids[j + 1];
                    ids[j + 1] = tmp;
                }
            }
        }

        // number of entries to skip before each requested animation
        int[] counts = new int[ids.length];
        // Turns the sorted ids into gaps to skip. For example, {5,2,9} sorts to {2,5,9} and gives
        // counts {2,2,3}: skip 2 entries and read entry 2, skip entries 3 and 4 and read 5, skip 6
        // to 8 and read 9. A repeated id gives a gap of -1, and that id is not read again.
        counts[0] = ids[0];

        for (int idx = 0; idx < counts.length - 1; idx++) {
            counts[idx + 1] = ids[idx + 1] - ids[idx] - 1;
        }

        try {
            stream = openResource(ResourcePaths.resourcePaths[0]);
            // The header and index table are read when the arrays are first created and skipped
            // otherwise; that is what puts the stream at the first entry for the gap walk.
            if (animations == null) {
                animCount = stream.readShort();
                animations = new Animation[animCount];
                animFlags = new int[animCount];
                archiveEntryCount = animCount;
                archiveIndex = new byte[archiveEntryCount * 6];
                stream.readFully(archiveIndex, 0, archiveEntryCount * 6);
            } else {
                stream.skipBytes(2 + animations.length * 6);
            }

            for (int idx = 0; idx < counts.length; idx++) {
                if (counts[idx] == 0) {
                    if (animations[ids[idx]] == null) {
                        stream.readUnsignedShort();
                        Animation animation = new Animation();
                        animation.read(stream);
                        animations[ids[idx]] = animation;
                        animFlags[ids[idx]] = animation.flags;
                    } else {
                        stream.skipBytes(stream.readUnsignedShort());
                    }
                } else if (counts[idx] > 0) {
                    for (int j = 0; j < counts[idx]; j++) {
                        // Skips one entry by reading its 2-byte length and then skipping that many
                        // bytes.
                        stream.skipBytes(stream.readUnsignedShort());
                    }

                    stream.readUnsignedShort();
                    Animation animation = new Animation();
                    animation.read(stream);
                    animations[ids[idx]] = animation;
                    animFlags[ids[idx]] = animation.flags;
                }
            }
        } catch (Exception exception) {
            logError(String.valueOf(String.valueOf(exception.toString())) + "anim");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    archiveIndex = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

        return animations;
    }

    /**
     * Loads images only for animations whose flags bit 0 is clear. Each frame image is loaded once
     * into images by id. Then every pooled and visible sprite using this animation gets a new
     * frames array built from those images.
     */
    private static void loadAnimImages(int idx, boolean useBinary) {
        Animation animation;
        byte[] buffer;
        if (images == null) {
            images = new Image[ResourcePaths.resourcePaths.length];
        }
        if (((animation = animations[idx]).flags & 1) == 0) {
            for (int cnt = 0; cnt < animation.imageIds.length; cnt++) {
                int id = animation.imageIds[cnt];
                if (images[id] == null) {
                    if (useBinary) {
                        DataInputStream stream = null;

                        try {
                            // Binary path: the ai.bin entry holds a 2-byte length and then the
                            // encoded image bytes.
                            stream = openArchiveEntry("/ai.bin", id);
                            buffer = new byte[stream.readUnsignedShort()];
                            stream.readFully(buffer);
                            images[id] = Image.createImage(buffer, 0, buffer.length);
                        } catch (Exception exception) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    archiveIndex = null;
                                    System.gc();
                                } catch (IOException exception) {
                                }
                            }

                        }
                    } else {
                        try {
                            // File path: the image name with .png changed to .dat, loaded through
                            // loadImage.
                            images[id] = loadImage(replaceAll(
                                    ResourcePaths.resourcePaths[id], ".png", ".dat"));
                        } catch (Exception exception) {
                            logError("   error animation image");
                        }
                    }
                }
            }

            // Only the first objectSpriteCount objectSprites entries and the first
            // visibleSpriteCount visible entries are refreshed.
            for (int slot = 0; slot < objectSpriteCount; slot++) {
                if (objectSprites[slot] != null && objectSprites[slot].spriteDef != null
                        && objectSprites[slot].kind == idx) {
                    objectSprites[slot].frames = new Image[animation.imageIds.length];

                    for (int j = 0; j < animation.imageIds.length; j++) {
                        objectSprites[slot].frames[j] = images[animation.imageIds[j]];
                    }
                }
            }

            for (int slot = 0; slot < visibleSpriteCount; slot++) {
                if (visibleSprites[slot] != null && visibleSprites[slot].spriteDef != null
                        && visibleSprites[slot].kind == idx) {
                    visibleSprites[slot].frames = new Image[animation.imageIds.length];

                    for (int j = 0; j < animation.imageIds.length; j++) {
                        visibleSprites[slot].frames[j] = images[animation.imageIds[j]];
                    }
                }
            }

        }
    }

    /**
     * Replaces every occurrence by splitting on oldStr and joining with newStr. For example,
     * "/a.png" splits into "/a" and "" and joins to "/a.dat". A string without oldStr comes back
     * unchanged.
     */
    private static String replaceAll(String str, String oldStr, String newStr) {
        EntityList temp = splitString(str, oldStr);
        StringBuffer buffer = new StringBuffer();

        for (int idx = 0; idx < temp.size; idx++) {
            buffer.append(temp.get(idx));
            if (idx != temp.size - 1) {
                buffer.append(newStr);
            }
        }

        return buffer.toString();
    }

    /**
     * Always adds the trailing remainder, so the result has one more part than there are
     * occurrences. delim must not be empty: indexOf of an empty string is always 0, so the loop
     * would never end.
     */
    private static EntityList splitString(String str, String delim) {
        EntityList parts = new EntityList();
        String remaining = str;
        String current = null;
        while (remaining.indexOf(delim) != -1) {
            current = remaining.substring(0, remaining.indexOf(delim));
            remaining = remaining.substring(remaining.indexOf(delim) + delim.length());
            parts.add(current);
        }
        parts.add(remaining);
        return parts;
    }

    // resource holds a length-prefixed image body; the shared header is prepended
    private static Image loadImage(String path) {
        DataInputStream stream = null;
        int length = 0;
        byte[] buffer = null;

        try {
            stream = new DataInputStream("".getClass().getResourceAsStream(path));
            // The 4-byte length counts only the body, not the header.
            length = stream.readInt();
            buffer = new byte[length + PaletteData.pngSignature.length];

            for (int idx = 0; idx < PaletteData.pngSignature.length; idx++) {
                buffer[idx] = PaletteData.pngSignature[idx];
            }

            for (int sizeIdx = 0; sizeIdx < length; sizeIdx++) {
                buffer[sizeIdx + PaletteData.pngSignature.length] = stream.readByte();
            }
        } catch (Exception exception) {
            // Logs the exception text, a fixed message and the resource path.
            logError(String.valueOf(String.valueOf(exception.toString()))
                    + "\u56FE\u7247\u52A0\u8F7D\u9519\u8BEF"
                    + path);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                }
            }
        }

        return Image.createImage(buffer, 0, buffer.length);
    }

    /**
     * Loads an image on first request and caches it. A failed load is logged, leaves the slot
     * null, and is tried again on the next call.
     */
    private static Image getImage( int id) {
        if (imageCache[id] == null) {
            try {
                imageCache[id] = loadImage(replaceAll(ResourcePaths.resourcePaths[id], ".png", ".dat"));
            } catch (Exception exception) {
                logError(String.valueOf(String.valueOf(new StringBuffer("!!! ").append(ResourcePaths.resourcePaths[id])))
                );
            }
        }

        return (Image) imageCache[id];
    }

    /**
     * Clears only the first cache slot whose image equals the one given, so a later getImage
     * reloads it from its resource.
     */
    private static void releaseImage(Image image) {
        if (image != null) {
            for (int temp = 0; temp < imageCache.length; temp++) {
                if (image.equals(imageCache[temp])) {
                    imageCache[temp] = null;
                    break;
                }
            }
        }

    }

    private static void clearImageSlot( int idx) {
        imageCache[idx] = null;
    }

    /**
     * Keeps the pooled Sprite objects but resets them and marks them unused with objectIndex -1, so
     * addVisibleSprite skips them. Pool entries must exist, so this needs allocSprites first.
     */
    private static void resetSprites() {
        visibleSpriteCount = 0;
        objectSpriteCount = 0;

        for (int idx = 0; idx < spritePoolSize; idx++) {
            objectSprites[idx].reset();
            objectSprites[idx].frames = null;
            objectSprites[idx].objectIndex = -1;
        }

    }

    private static void freeSprites() {
        visibleSpriteCount = 0;
        objectSpriteCount = 0;
        visibleSprites = null;
        objectSprites = null;
    }

    /**
     * Only objectSprites is filled; visibleSprites stays null in every slot until
     * updateVisibleSprites stores pooled sprites there.
     */
    private static void allocSprites() {
        visibleSpriteCount = 0;
        objectSpriteCount = 0;
        objectSprites = new Sprite[spritePoolSize];
        visibleSprites = new Sprite[spritePoolSize];

        for (int idx = 0; idx < spritePoolSize; idx++) {
            objectSprites[idx] = new Sprite();
            objectSprites[idx].objectIndex = -1;
        }

    }

    /**
     * Makes sure the animation and its images are loaded first, so the new sprite can take frames
     * from the caches. The sprite is not placed in either pool.
     */
    public static Sprite createSprite(
             int animId,
             int action,
             boolean keepRef) {
        loadAnimation(animId);
        loadAnimImages(animId, false);
        Sprite sprite = new Sprite();
        sprite.spawn(0, animId, action);
        return sprite;
    }

    /**
     * Scans the whole pool, including unused slots, and returns the first match or null. It needs
     * allocSprites to have run, because empty entries would throw.
     */
    public static Sprite findSpriteById(int id) {
        for (int i = 0; i < objectSprites.length; i++) {
            if (id == objectSprites[i].spawnId) {
                return objectSprites[i];
            }
        }

        return null;
    }

    /**
     * Adds a pooled sprite to the visible list only when it has a slot, does not have flag 80, and
     * its animation has flags bit 0 clear.
     */
    private static void addVisibleSprite(int i) {
        Sprite sprite = objectSprites[i];
        if (sprite.objectIndex > -1 && !sprite.hasFlag(80)) {
            if (sprite.spriteDef != null && (sprite.spriteDef.flags & 1) == 0) {
                visibleSprites[visibleSpriteCount] = sprite;
                visibleSpriteCount++;
            }

        }
    }

    /**
     * Rebuilds the visible list from scratch, so sprites that no longer qualify drop out.
     */
    public static void updateVisibleSprites() {
        visibleSpriteCount = 0;

        for (int idx = 0; idx < objectSpriteCount; idx++) {
            addVisibleSprite(idx);
        }

    }

    /**
     * Errors are only printed to standard output; callers go on with whatever state they have.
     */
    private static void logError(String msg) {
        System.out.println(msg);
    }

    /**
     * Opens the resource with the stream at byte 0, so callers read the header themselves.
     */
    private static DataInputStream openResource(String resName) {
        return new DataInputStream(resName.getClass().getResourceAsStream(resName));
    }

    // reads the 6-byte index table and positions the stream at the start of entry id
    private static DataInputStream openArchiveEntry(String resName, int id) throws Exception {
        int offset = 0;
        DataInputStream stream = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        archiveEntryCount = stream.readUnsignedShort();
        archiveIndex = new byte[archiveEntryCount * 6];
        stream.readFully(archiveIndex, 0, archiveEntryCount * 6);
        // The 2-byte value in entry id is -1 when the entry has its own data; any other value
        // makes the stream start where entry currentId starts, so the two share data.
        int currentId = (short) readBigEndianInt(archiveIndex, id * 6 + 4, 2);
        if (currentId == -1) {
            if (id > 0) {
                // The start of an entry is the end offset of the entry before it; entry 0 starts
                // at 0.
                offset = readBigEndianInt(archiveIndex, (id - 1) * 6, 4);
            }

            int entry = id - 1;

            // An end offset of -1 marks an entry with no data, so the walk steps back to earlier
            // entries until it finds a real offset.
            for (; offset == -1; offset = readBigEndianInt(archiveIndex, entry-- * 6, 4)) {
            }
        } else {
            if (currentId > 0) {
                offset = readBigEndianInt(archiveIndex, (currentId - 1) * 6, 4);
            }

            int entry = currentId - 1;

            for (; offset == -1; offset = readBigEndianInt(archiveIndex, entry-- * 6, 4)) {
            }
        }

        // Offsets count from the first byte after the index table. For example, if entry 2 ends at
        // 500, opening entry 3 skips 500 bytes.
        stream.skipBytes(offset);
        return stream;
    }

    /**
     * Entry size is end(idx) minus end(idx-1), with end(-1) taken as 0; for example, ends of 120
     * and 300 give 180. archiveIndex must still hold the index of the same resource.
     */
    private static int getResourceSize(int idx) {
        int base = 0;
        if (idx > 0) {
            base = readBigEndianInt(archiveIndex, (idx - 1) * 6, 4);
        }

        return readBigEndianInt(archiveIndex, idx * 6, 4) - base;
    }

    /**
     * Builds an unsigned value from len bytes, most significant first; for example, 0x01 0x2C with
     * len 2 gives 300. With len 4 the result can be negative, and FF FF FF FF gives -1. Callers
     * cast 2-byte results to short to make them signed.
     */
    public static final int readBigEndianInt( byte[] buf,  int offset,  int len) {
        int idx = 0;
        int result = 0;
        while (idx < len) {
            result <<= 8;
            result |= buf[offset + idx] & 0xFF;
            idx++;
        }

        return result;
    }

    public static short readBigEndianShort(byte[] buf, int offset) {
        // The high byte keeps its sign, so 0xFF 0xFE gives -2.
        return (short) ((buf[offset] << 8) + (buf[offset + 1] & 0xFF));
    }

    public static byte readByte(byte[] buf, int offset) {
        return buf[offset];
    }

    /**
     * Fills all of dest from src starting at srcPos; src must have dest.length bytes left from
     * there.
     */
    private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
        System.arraycopy(src, srcPos, dest, 0, dest.length);
        return dest;
    }

    /**
     * On the first call, opens entries[58] only to read its index count, which sets the size of
     * players. It then creates every missing track of players. Nothing here starts playback.
     */
    private static void loadMusic() {
        DataInputStream stream = null;
        if (players == null) {
            try {
                stream = openArchiveEntry(ResourcePaths.resourcePaths[58], 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        archiveIndex = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }

            players = new Player[archiveEntryCount];
        }

        for (int idx = 0; idx < players.length; idx++) {
            loadSound(idx);
        }

    }

    /**
     * Reads a track fully into memory and creates a MIDI player from a byte stream. realize()
     * prepares the player, and then the in-memory stream is closed. Tracks that already have a
     * player are left alone.
     */
    private static void loadSound( int idx) {
        if (players[idx] == null) {
            DataInputStream stream = null;

            try {
                stream = openArchiveEntry(ResourcePaths.resourcePaths[58], idx);
                byte[] data = new byte[getResourceSize(idx)];
                stream.readFully(data);
                InputStream in = new ByteArrayInputStream(data);
                players[idx] = Manager.createPlayer(in, "audio/midi");
                players[idx].realize();
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        archiveIndex = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }

            // Stamped after every creation attempt, whether it succeeded or not.
            lastStopTime = System.currentTimeMillis();
        }
    }

  /*
   * Runs the game's input, sound, sprite drawing and ordering, and purchase-flag storage on a fixed
   * 360 by 640 layout. Device key events and touches only set or clear bits in keyState; updateKeys
   * compares that with the previous frame to produce the pressed, released, held and double-tapped
   * masks. Touches are also sent, by screenState, to hit-tested buttons that switch screens through
   * startTransition and save progress. Sound uses one shared Player array that is built lazily, and the
   * current track and loop count are kept so playback can resume when sound is turned back on.
   */

	/**
	 * The track and loop count are recorded even when sound is off, so that switching sound on in
	 * the settings screen can call playSound(currentTrack, currentLoops) and resume the same
	 * music.
	 */
	public static void playSound(int track, int loops) {
		if (track < 0) {
			return;
		}
		currentLoops = loops;
		currentTrack = track;
		if (soundEnabled && !audioBlocked) {
			if (players == null) {
				try {
					// The Player array is only created once this resource opens; if opening
					// throws, players stays null.
					openArchiveEntry(ResourcePaths.resourcePaths[58], 0).close();
					players = new Player[archiveEntryCount];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			loadSound(track);
			// Stops whatever is playing when the requested slot has no player or is already
			// running, so only one track sounds at a time.
			if (players[track] == null || players[track].getState() == Player.STARTED) {
				stopCurrentSound();
			}
			try {
				// leave a short gap after the last stop before starting again
				if (System.currentTimeMillis() - lastStopTime < 100L) {
					Thread.sleep(100L);
				}
				currentLoops = loops;
				currentTrack = track;
				players[track].setLoopCount(loops);
				players[track].start();
				return;
			} catch (Exception e) {
				logError("pSd");
				return;
			}
		}
	}

	/**
	 * With release false the player only stops and can be restarted. With release true it is
	 * closed and its slot emptied, and currentTrack becomes -1 so a later playSound(currentTrack,
	 * ...) returns at once. Either way the stop time is recorded for the 100 ms gap in playSound.
	 */
	private static void stopSound(int track, boolean release) {
		if (track >= 0 && players != null && players[track] != null) {
			try {
				players[track].stop();
				if (release) {
					players[track].close();
					players[track] = null;
					currentTrack = -1;
					currentLoops = -1;
					System.gc();
				}
				lastStopTime = System.currentTimeMillis();
				return;
			} catch (Exception e) {
				logError("sSd");
				return;
			}
		}
	}

	private static void stopCurrentSound() {
		stopSound(currentTrack, false);
	}

	/**
	 * Releases every slot, leaving currentTrack and currentLoops at -1.
	 */
	private static void releaseAllSounds() {
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			stopSound(i, true);
		}
	}

	/**
	 * Pressed bits are first moved into keysReleased so that a key pressed this frame is also
	 * reported as released after the reset. Every other mask and all 32 hold counters are cleared.
	 */
	public static void resetKeys() {
		keysReleased |= keysPressed;
		lastPressedKeys = 0;
		keysDoubleTapped = 0;
		keysPressed = 0;
		keysHeld = 0;
		framesSincePress = 0;
		keyState = 0;
		for (int i = 0; i < keyHold.length; i++) {
			keyHold[i] = 0;
		}
	}

	private static int readKeyState() {
		return keyState;
	}

	/**
	 * Edge detection against the previous state. For example, with keysHeld 0 and state 4:
	 * keysPressed is 4, keysReleased is 0 and keysHeld becomes 4. On the next frame, with state 0,
	 * keysReleased is 4.
	 */
	private static void updateKeys() {
		int state = readKeyState();
		keysPressed = ~keysHeld & state;
		keysReleased = keysHeld & ~state;
		keysHeld = state;
		// Incremented before the double-tap test, and reset to 0 on each first press, so a repeat
		// press counts as a double tap when it arrives in fewer than 4 calls.
		framesSincePress++;
		if (keysPressed != 0) {
			// the same keys pressed again within 4 frames count as a double tap
			if (lastPressedKeys != 0 && framesSincePress < 4 && lastPressedKeys == keysPressed) {
				keysDoubleTapped = keysPressed;
				// Clearing lastPressedKeys means a third quick press starts a new sequence and is
				// not a second double tap.
				lastPressedKeys = 0;
				return;
			}
			framesSincePress = 0;
			keysDoubleTapped = 0;
			lastPressedKeys = keysPressed;
			return;
		}
		// A double tap is reported for one frame only; the first frame without a new press clears
		// it.
		if (keysDoubleTapped != 0) {
			keysDoubleTapped = 0;
		}
	}

	private static boolean anyKeyPressed() {
		if (keysPressed != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if ((keysPressed & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		pressKey(mapKeyCode(keyCode));
	}

	public final void keyReleased(int keyCode) {
		releaseKey(mapKeyCode(keyCode));
	}

	private static void pressKey(int mask) {
		keyState |= mask;
	}

	private static void releaseKey(int mask) {
		keyState &= ~mask;
	}

	// maps a device key code to the game's key bit mask
	private int mapKeyCode(int keyCode) {
		switch (keyCode) {
			case 35:
				return 1048576;
			case 42:
				return 524288;
			case 48:
				return 65536;
			case 49:
				return 4096;
			case 50:
				return 256;
			case 51:
				return 8192;
			case 52:
				return 512;
			case 53:
				return 128;
			case 54:
				return 1024;
			case 55:
				return 16384;
			case 56:
				return 2048;
			case 57:
				return 32768;
			default:
				try {
					switch (getGameAction(keyCode)) {
						case 1:
							return 4;
						case 2:
							return 1;
						case 5:
							return 2;
						case 6:
							return 8;
						default:
							break;
					}
				} catch (Exception e) {}
				// soft keys and fire differ between devices
				switch (Math.abs(keyCode)) {
					case 5:
					case 20:
						return 16;
					case 6:
					case 21:
						return 32;
					case 7:
					case 22:
						return 64;
					default:
						return 0;
				}
		}
	}

	/**
	 * Positions the region by its anchor, then draws it with top-left anchoring. With toScreen
	 * set, the call targets screenGraphics and shifts the region by offsetX and offsetY plus half
	 * the width and the full height of screenImage.
	 */
	public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor, boolean toScreen, int offsetX, int offsetY) {
		int offset = anchorOffset(anchor, transform, width, height);
		// Unpacks the x part of anchorOffset; with anchor 3 and a 44 by 42 region the offset is
		// (22, 21), so the region is drawn 22 pixels left of x and 21 pixels above y.
		int left = x - ((short) (offset >> 16) & 0xffff);
		int top = y - (short) (offset & 0xffff);
		if (toScreen) {
			screenGraphics.drawRegion(image, srcX, srcY, width, height, transform,
					left - offsetX + screenImage.getWidth() / 2, top - offsetY + screenImage.getHeight(), 20);
			return;
		}
		graphics.drawRegion(image, srcX, srcY, width, height, transform, left, top, 20);
	}

	/**
	 * Frames are read from a sheet left to right, then top to bottom. For example, an
	 * 88-pixel-wide sheet with 44-pixel frames has 2 columns, so frame 3 starts at source (44,
	 * frameHeight). Frame -1 draws nothing.
	 */
	private static void drawFrame(Graphics graphics, int frame, Image image, int x, int y, int transform, int anchor,
			int frameWidth, int frameHeight) {
		if (frame == -1) {
			return;
		}
		int columns = image.getWidth() / frameWidth;
		drawRegion(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
				transform, x, y, anchor, false, x, y);
	}

	/**
	 * Draws text as glyphs cut from a horizontal strip, where each character's position in digits
	 * selects its cell. Characters not found are skipped but still advance the pen.
	 */
	private static void drawNumber(Graphics graphics, Image image, String text, String digits, int x, int y,
			int digitWidth, int digitHeight, int anchor, int spacing, int minLength) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(text);
		// Left-pads with zeros: "7" with minLength 3 becomes "007"; text already that long is not
		// changed.
		for (int padded = buffer.length(); padded < minLength; padded++) {
			buffer.insert(0, "0");
		}
		String padText = buffer.toString();
		int length = padText.length();
		// The anchor box counts one spacing only, not one per digit gap.
		int offset = anchorOffset(anchor, 0, length * digitWidth + spacing, digitHeight);
		int drawX = x - ((offset & ~0xffff) >> 16);
		int drawY = y - (offset & 0xffff);
		int i = 0;
		while (i < length) {
			int index = digits.indexOf(padText.charAt(i));
			if (index != -1) {
				drawRegion(graphics, image, index * digitWidth, 0, digitWidth, digitHeight, 0, drawX, drawY, 0, false, 0, 0);
			}
			i++;
			drawX += digitWidth + spacing;
		}
	}

	private static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 360, 640);
	}

	// returns the anchor's offset from the top left corner, packed as x << 16 | y
	private static int anchorOffset(int anchor, int transform, int width, int height) {
		int offsetX = 0;
		int offsetY = 0;
		if ((transform & 4) != 0) {
			int swap = width;
			width = height;
			height = swap;
		}
		if ((anchor & 0x40) != 0) {
			throw new IllegalArgumentException();
		}
		if ((anchor & 1) != 0) {
			offsetX = width >> 1;
		} else if ((anchor & 8) != 0) {
			offsetX = width;
		}
		if ((anchor & 2) != 0) {
			offsetY = height >> 1;
		} else if ((anchor & 0x20) != 0) {
			offsetY = height;
		}
		return offsetX << 16 | offsetY;
	}

	/**
	 * Splits text into lines no wider than maxWidth, and also at each separator. A separator is
	 * appended so the last line is always flushed. For example, "ab|cd" with separator '|' gives
	 * "ab" and "cd".
	 */
	private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
		Vector vector = new Vector<>();
		try {
			String source = new StringBuffer().append(text).append(separator).toString();
			int breakIndex = 0;
			int lineStart = 0;
			for (int i = 0; i < source.length(); i++) {
				char ch = source.charAt(i);
				boolean isSeparator = ch == separator;
				if ((ch == ' ' || ch == ',') && isLatinChar(ch) || isSeparator || !isLatinChar(ch)) {
					breakIndex = i;
				}
				boolean tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth;
				// On overflow the break is moved to the current character, so the line ends just
				// before the character that overflowed and that character starts the next line. On
				// a separator, the separator itself is skipped.
				if (tooWide || isSeparator) {
					if (tooWide) {
						breakIndex = i;
					}
					vector.addElement(source.substring(lineStart, breakIndex));
					if (isSeparator) {
						lineStart = breakIndex + 1;
					} else {
						lineStart = breakIndex;
					}
				}
			}
		} catch (Exception e) {
			logError("subS");
		}
		String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	private static boolean isLatinChar(char ch) {
		// Compares the char as a signed short, so only code values below 255 read that way count
		// as Latin; every other character is a possible break point in wrapText.
		if ((short) ch < 255) {
			return true;
		}
		return false;
	}

	private static void drawLeftSoftKey(Graphics graphics, int x, int y) {
		// Both soft keys use 44 by 42 cells of image 80. Frame 0 has its bottom-left corner at (x,
		// y), and frame 1 its bottom-right corner.
		drawFrame(graphics, 0, getImage(80), x, y - 42, 0, 20, 44, 42);
	}

	private static void drawRightSoftKey(Graphics graphics, int x, int y) {
		drawFrame(graphics, 1, getImage(80), x - 44, y - 42, 0, 20, 44, 42);
	}

	/**
	 * Recursive merge sort on copied halves, ordered by depth times scale; ties keep the left sprite
	 * first, so equal sprites keep their order.
	 */
	private void sortSprites(Sprite[] ordered, int count) {
		if (count > 1) {
			Sprite[] left = new Sprite[count >> 1];
			Sprite[] right = new Sprite[count - (count >> 1)];
			for (int i = 0; i < count >> 1; i++) {
				left[i] = ordered[i];
			}
			for (int i = count >> 1; i < count; i++) {
				right[i - (count >> 1)] = ordered[i];
			}
			sortSprites(left, count >> 1);
			sortSprites(right, count - (count >> 1));
			// Instead of merging, this branch makes one pairwise pass over the whole array.
			// Positions come from toIsoScreen packed as x << 16 | y, with bounds[2] and bounds[3]
			// added as the right and bottom extents.
			if (overlapSort) {
				// order by screen overlap instead of merging by depth
				for (int i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						int pos1 = toIsoScreen(ordered[i].posX, ordered[i].posY * ordered[i].depthScale);
						short y1 = (short) (pos1 & 0xffff);
						short x1 = (short) (pos1 >> 16 & 0xffff);
						int right1 = x1 + ordered[i].bounds[2];
						int bottom1 = y1 + ordered[i].bounds[3];
						int pos2 = toIsoScreen(ordered[j].posX, ordered[j].posY * ordered[j].depthScale);
						short y2 = (short) (pos2 & 0xffff);
						short x2 = (short) (pos2 >> 16 & 0xffff);
						int right2 = x2 + ordered[j].bounds[2];
						int bottom2 = y2 + ordered[j].bounds[3];
						// Swaps when sprite i lies entirely below or entirely right of sprite j while
						// overlapping its top-left area, so the lower or right sprite moves later
						// and is drawn over the other.
						if (bottom1 > y2 && right1 > x2 && (y1 >= bottom2 || x1 >= right2)) {
							Sprite swap = ordered[j];
							ordered[j] = ordered[i];
							ordered[i] = swap;
						}
					}
				}
			} else {
				mergeSprites(ordered, left, right, count >> 1, count - (count >> 1));
			}
		}
	}

	/**
	 * Standard merge of two sorted runs into target. The last two branches drain whichever run is
	 * left over once the other is used up.
	 */
	private void mergeSprites(Sprite[] target, Sprite[] left, Sprite[] right, int leftCount, int rightCount) {
		int leftIndex = 0;
		int rightIndex = 0;
		for (int i = 0; i < leftCount + rightCount; i++) {
			if (leftIndex < leftCount && rightIndex < rightCount && drawsBefore(left[leftIndex], right[rightIndex])) {
				target[i] = left[leftIndex];
				leftIndex++;
			} else if (leftIndex < leftCount && rightIndex < rightCount && !drawsBefore(left[leftIndex], right[rightIndex])) {
				target[i] = right[rightIndex];
				rightIndex++;
			} else if (leftIndex >= leftCount) {
				target[i] = right[rightIndex];
				rightIndex++;
			} else if (rightIndex >= rightCount) {
				target[i] = left[leftIndex];
				leftIndex++;
			}
		}
	}

	private static int[] getPixels(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static Image createImage(int[] pixels, int width, int height) {
		return Image.createRGBImage(pixels, width, height, true);
	}

	// inverts the colour channels, keeping alpha
	private static Image invertImage(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = getPixels(image);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				if (pixels[row * width + col] == -1) {
					pixels[row * width + col] = 16777215;
				}
				int pixel = pixels[row * width + col];
				pixels[row * width + col] = (pixel & ~0xffffff) >> 24 << 24
						| 255 - ((pixel & 0xff0000) >> 16) << 16 | 255 - ((pixel & 0xff00) >> 8) << 8 | 255 - (pixel & 0xff);
			}
		}
		return createImage(pixels, width, height);
	}

	private static boolean drawsBefore(Sprite first, Sprite second) {
		boolean before;
		if (first.baseY * first.depthScale <= second.baseY * second.depthScale) {
			before = true;
		} else {
			before = false;
		}
		return before;
	}

	/**
	 * Returns a value from min to max inclusive. The unsigned shift makes the raw value
	 * non-negative before the modulo. For min 2 and max 5, the range size is 4, so the result is 2
	 * to 5. Needs max >= min, since a range size of 0 divides by zero.
	 */
	public static int randomInt(int min, int max) {
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	/**
	 * Writes the five flags as 20 bytes to record 1, overwriting it when the store already has a
	 * record. Any failure is ignored, so the flags may go unsaved.
	 */
	private static void saveSmsRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("WhereisMyWater_SMS", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			for (int i = 0; i < 5; i++) {
				output.writeInt(smsFlags[i]);
			}
			byte[] data = stream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			output.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Opens without creating the store. When no store exists, the exception leaves smsFlags as
	 * they were, and only the error is logged.
	 */
	private static void loadSmsRecord() {
		DataInputStream stream = null;
		try {
			RecordStore store = RecordStore.openRecordStore("WhereisMyWater_SMS", false);
			if (store.getNumRecords() > 0) {
				stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 5; i++) {
					smsFlags[i] = stream.readInt();
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {
			logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logError("\u65e0\u77ed\u4fe1\u5b58\u6863");
				}
			}
		}
	}

	/**
	 * On failure, item 1 clears its flag and sets purchasePromptPending so the menu offers it
	 * again; item 4 goes to screen 43 once if a redirect is pending, otherwise back to play. On
	 * success, items 1 to 3 set their flag. Every successful item, including 4, is persisted and
	 * then granted.
	 */
	private void onSmsResult(boolean success, int item) {
		if (!success) {
			switch (item) {
				case 1:
					smsFlags[1] = 0;
					purchasePromptPending = true;
					startTransition((byte) 4, 6, null);
					return;
				case 4:
					if (pendingRedirect) {
						pendingRedirect = false;
						startTransition((byte) 43, 6, null);
						return;
					}
					startTransition((byte) 10, 2, null);
					break;
				default:
					break;
			}
			return;
		}
		if (success) {
			switch (item) {
				case 1:
					smsFlags[1] = 1;
					startTransition((byte) 4, 6, null);
					break;
				case 2:
					smsFlags[2] = 1;
					break;
				case 3:
					smsFlags[3] = 1;
					break;
				default:
					break;
			}
			grantPurchase(item);
			saveSmsRecord();
			saveProgress();
		}
	}

	// Item 1, the level activation, opens every level of the grid; the other items grant nothing
	// that the game reads.
	private static void grantPurchase(int item) {
		if (item == 1) {
			for (int row = 0; row < levelUnlocked.length; row++) {
				for (int col = 0; col < levelUnlocked[row].length; col++) {
					levelUnlocked[row][col] = true;
				}
			}
		}
	}

	public final void pointerDragged(int x, int y) {
		if (screenState == 10) {
			// only react once the pointer moved more than 8 pixels
			if (y - 8 > lastDragY || y + 8 < lastDragY || x - 8 > lastDragX || x + 8 < lastDragX) {
				lastDragX = x;
				lastDragY = y;
				queueDig(x, y);
			}
			super.pointerDragged(x, y);
		}
	}

	public final void pointerPressed(int x, int y) {
		if (paused) {
			handleSoftKeyTouch(x, y);
		}
		// A tap anywhere acts as key 128 and skips all other button handling; pointerReleased
		// clears it.
		if (boxVisible && intersects(x, y, 1, 1, 0, 0, 360, 640)) {
			pointerKey |= 128;
			pressKey(pointerKey);
			return;
		}
		if (screenState == 2) {
			if (handleSoftKeyTouch(x, y)) {
				return;
			}
		} else if (screenState != 10 && screenState != 34) {
			if (screenState == 4) {
				if (intersects(x, y, 1, 1, 115, 180, 128, 43)) {
					// While purchase item 1 is unbought and a prompt is pending, this button sends
					// the purchase request and stays on the menu. The result comes back through
					// onSmsResult.
					if (smsFlags[1] == 0 && purchasePromptPending) {
						if (smsFlags[1] == 0 && purchasePromptPending) {
							purchasePromptPending = false;
							showPage(1, TextResources.tipTexts[1], 40);
							return;
						}
						loadProgress();
					} else if (hasSaveRecord()) {
						loadProgress();
					}
					startTransition((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 235, 96, 32)) {
					startTransition((byte) 7, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 270, 96, 32)) {
					startTransition((byte) 6, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 315, 96, 32)) {
					startTransition((byte) 5, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 130, 355, 96, 32)) {
					// Progress is saved and the track released before the midlet exits.
					saveProgress();
					stopSound(currentTrack, true);
					midlet.quit();
					return;
				}
			} else if (screenState == 7) {
				// The back button returns to the menu, or to the pause screen (21) when settings
				// were opened from there.
				if (!openedFromPause) {
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						startTransition((byte) 4, 7, null);
					}
				} else if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					startTransition((byte) 21, 7, null);
					openedFromPause = false;
				}
				if (intersects(x, y, 1, 1, 116, 150, 128, 43)) {
					// Enabling sound restarts the remembered track, which is why playSound keeps
					// currentTrack while muted.
					soundEnabled = true;
					stopCurrentSound();
					playSound(currentTrack, currentLoops);
					return;
				}
				if (intersects(x, y, 1, 1, 116, 190, 128, 43)) {
					soundEnabled = false;
					stopCurrentSound();
					return;
				}
			} else if (screenState == 21) {
				if (intersects(x, y, 1, 1, 118, 150, 128, 43)) {
					startTransition((byte) 10, 2, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 220, 128, 43)) {
					openedFromPause = true;
					startTransition((byte) 7, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 290, 128, 43)) {
					resetGame();
					saveProgress();
					startTransition((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 118, 360, 128, 43)) {
					resetGame();
					saveProgress();
					startTransition((byte) 4, 7, null);
					return;
				}
			} else if (screenState == 39) {
				if (intersects(x, y, 1, 1, 0, 0, 360, 640)) {
					pointerKey = 128;
					pressKey(pointerKey);
					return;
				}
			} else if (screenState == 37) {
				if (intersects(x, y, 1, 1, 30, 505, 128, 43)) {
					// Score handling below keeps the higher of the stored best and stars for
					// this level, then adds every best score into totalScore and copies the result
					// to savedTotalScore before saving.
					if (currentLevel < 19) {
						levelUnlocked[(currentLevel + 1) / 5][(currentLevel + 1) % 5] = true;
					}
					if (bestScores[currentLevel] < stars) {
						bestScores[currentLevel] = stars;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					savedTotalScore = totalScore;
					resetGame();
					saveProgress();
					startTransition((byte) 10, 6, null);
					return;
				}
				if (intersects(x, y, 1, 1, 205, 505, 128, 43)) {
					if (bestScores[currentLevel] < stars) {
						bestScores[currentLevel] = stars;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					// Levels run from 0 to 19 on a 4 by 5 grid; after the last level the next
					// button opens the level grid (34) instead of play.
					if (currentLevel < 19) {
						currentLevel++;
						levelUnlocked[currentLevel / 5][currentLevel % 5] = true;
						startTransition((byte) 10, 6, null);
					} else {
						startTransition((byte) 34, 6, null);
					}
					savedTotalScore = totalScore;
					resetGame();
					saveProgress();
					return;
				}
				if (intersects(x, y, 1, 1, 115, 570, 128, 43)) {
					if (bestScores[currentLevel] < stars) {
						bestScores[currentLevel] = stars;
					}
					for (int i = 0; i < bestScores.length; i++) {
						totalScore += bestScores[i];
					}
					if (currentLevel < 19) {
						currentLevel++;
						levelUnlocked[currentLevel / 5][currentLevel % 5] = true;
					}
					savedTotalScore = totalScore;
					resetGame();
					saveProgress();
					startTransition((byte) 34, 7, null);
					return;
				}
				if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					resetGame();
					startTransition((byte) 4, 7, null);
					return;
				}
			} else if (screenState == 5 || screenState == 6) {
				if (!openedFromPause) {
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						startTransition((byte) 4, 7, null);
						return;
					}
				} else {
					openedFromPause = false;
					if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
						startTransition((byte) 21, 7, null);
					}
				}
			}
		} else {
			if (screenState == 34) {
				if (intersects(x, y, 1, 1, 15, 15, 50, 40)) {
					startTransition((byte) 4, 7, null);
				}
				// level grid of 4 rows by 5 columns
				for (int row = 0; row < levelUnlocked.length; row++) {
					for (int col = 0; col < levelUnlocked[row].length; col++) {
						if (levelUnlocked[row][col] && intersects(x, y, 1, 1, 25 + col * 65, 95 + row * 55, 43, 44)) {
							currentLevel = row * 5 + col;
							startTransition((byte) 10, 7, null);
							return;
						}
					}
				}
			}
			if (screenState == 10) {
				if (intersects(x, y, 1, 1, 255, 10, 28, 28)) {
					startTransition((byte) 10, 7, null);
					return;
				}
				// The top-right buttons restart the level (state 10) and open pause (21); any
				// other touch goes to the play area.
				if (intersects(x, y, 1, 1, 290, 10, 53, 27)) {
					startTransition((byte) 21, 4, null);
					return;
				}
				queueDig(x, y);
				return;
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		releaseKey(pointerKey);
		pointerKey = 0;
	}

	/**
	 * The bottom 39-pixel strip holds two 75-pixel soft keys: the left one presses bit 32 and the
	 * right one bit 64, the same bits as the device soft-key codes.
	 */
	private boolean handleSoftKeyTouch(int x, int y) {
		if (intersects(x, y, 1, 1, 0, 601, 75, 39)) {
			if (intersects(x, y, 1, 1, 0, 601, 75, 39)) {
				pointerKey = 32;
				pressKey(pointerKey);
				return true;
			}
		} else if (intersects(x, y, 1, 1, 285, 601, 75, 39)) {
			pointerKey = 64;
			pressKey(pointerKey);
			return true;
		}
		return false;
	}

	private static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		if (!(y2 + height2 < y1 | y2 > y1 + height1 | x2 + width2 < x1 | x2 > x1 + width1)) {
			return true;
		}
		return false;
	}
}
