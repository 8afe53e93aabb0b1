/*
 * Drives every screen of the game from one canvas. paint accepts only portrait widths and hands
 * off to paintTransition; render switches on screenState to draw the current screen, then layers
 * flash, curtains, dialogs, toasts, hints, popups and the cutscene on top. handleInput2 gives a
 * chain of modal flags first claim on keys, then switches on the same screenState, so the value
 * set through startTransition picks both what is drawn and which keys act. Level progress sits in
 * static fields (frameTick as level index, levelUnlocked, bestScores, totalScore) and is stored
 * through saveProgress2. initLevel builds a level; resetGame tears it down.
 */
package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    /**
     * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
     * size.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    /**
     * Row pitch for the centred label lists in drawTitle's dialog and in the hint box in render.
     */
    public static final int lineHeight;
    public static boolean isBusy;
    public static Sprite cameraFocus;
    public static Main midlet;
    public boolean paused;
    public boolean running;
    public static boolean paused2;
    public static boolean busy2;
    /**
     * Used as the current level index 0..19, computed as row * 5 + column of the level grid and
     * used to index bestScores and to pick scene and map data.
     */
    public static int frameTick;
    public static EntityList backgroundLayer;
    /**
     * Saved camera-focus position that initLevel applies to cameraFocus; -1 in either coordinate
     * means keep the position the level load gave it.
     */
    public static int cameraX3;
    public static int cameraY3;
    public static boolean inputLocked2;
    /**
     * Saved x positions, one per overlay panel, that initLevel restores together with posY.
     */
    public static int[] levelCounts;
    public static int[] posY;
    public static Image backBuffer2;
    public static Graphics screenGraphics;
    public static GlyphFont imageBank;
    public static byte[][] stageBytes;
    /**
     * Alpha of the black fade overlay on screen 10; it is shifted into the top byte of an ARGB
     * colour and moves by 10 each frame.
     */
    public static int fadeAlpha;
    public static boolean fading;
    /**
     * Fade direction for screen 10: 0 raises fadeAlpha, 1 lowers it, and any other value holds it.
     */
    public static int cursorX;
    public static Sprite cutscene;
    public static boolean cutsceneActive;
    /**
     * Minimum number of frames the cutscene runs; cursorY counts frames against it.
     */
    public static int cursorX2;
    public static int cursorY;
    public String[] menuItems2;
    public static String helpText;
    /**
     * Main-menu entry 0..4; up and down wrap at both ends.
     */
    public byte menuIndex;
    public boolean dialogOpen;
    /**
     * Filled by loadImages from GameConstants.ICON_IMAGE_IDS and emptied by releaseImages;
     * iconLabels must have at least four slots.
     */
    private Image[] iconImages;
    private String[] iconLabels;
    public static byte messageType;
    public static boolean isHintShown;
    public static boolean isLevelLocked;
    public static boolean blockInput;
    public static byte dirtyFlags;
    public static int scrollX;
    public static int scrollY;
    /**
     * Unlock state of the 4 x 5 level grid indexed [row][column]; level n lives at [n / 5][n % 5].
     */
    public static boolean[][] levelUnlocked;
    public static int cursorCol;
    public static int cursorRow;
    public int selectedIndex;
    public static final String itemNames[];
    /**
     * Best coin count per level, indexed by frameTick and summed into totalScore when a level is
     * finished.
     */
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
    public static boolean dialogOpen2;
    public static int flags;
    public static boolean isAnimating;
    public static boolean[] featureFlags;
    /**
     * Lines of text drawn centred in drawTitle's dialog and in the hint box; null suppresses both.
     */
    public static String[] labels;
    /**
     * Page count and current page for screens 5 and 6, where the selection wraps modulo menuCount.
     */
    public static byte menuCount;
    public static byte menuSelection;
    /**
     * Current screen; the same value selects the branch in render and in handleInput2.
     */
    public static byte screenState;
    /**
     * Screen that back keys return to through startTransition; initLevel also keeps the saved
     * per-object arrays when it equals 24.
     */
    public static byte animFrame;
    public boolean isBouncing;
    public static boolean boxVisible;
    public static int animMode;
    public static boolean isTimerRunning;
    public static boolean isOkPressed;
    public static boolean inputLocked;
    public static boolean bannerVisible;
    public static boolean isHelpPageTurning;
    public static boolean cardVisible;
    public static boolean flashActive;
    public static boolean clearScreen;
    public static boolean isTutorialHint;
    public static boolean blinkActive;
    public static boolean isBonusRound;
    /**
     * Indexed [layer][row][column]; initLevel scans layers 0 and 1 for spawn codes.
     */
    public static short tileMap[][][];
    public static Graphics backBuffer;
    public static int tileWidth;
    public static int tileHeight;
    public static int elapsedTicks;
    public static boolean isFrozen;
    public static boolean isSlowMotion;
    public static int coinCount;
    public static int objectCount;
    /**
     * Holds the ids passed to loadAnimations and, one by one, to loadAnimImages in initLevel.
     */
    public static short[] colorTable;
    /**
     * One entry per object, length objectCount; an objectType of -1 means no saved type to
     * restore.
     */
    public static int[] objectType;
    public static int[] objectState;
    /**
     * Height of the black bars at the top and bottom edges; it changes by curtainSpeed per frame,
     * growing while below 120 and shrinking while above 0.
     */
    public static int curtainHeight;
    public static int curtainSpeed;
    public static boolean effectActive;
    public static Sprite backdropSprite;
    public static boolean curtainOpening;
    public static boolean isSwipeRight;
    public static Animation[] animations;
    /**
     * One sprite per object, initialised by index in initLevel and dropped by resetGame.
     */
    public static Sprite[] overlayPanels;
    public static int lastRowIndex;
    public static int lastColIndex;
    public static boolean fastMode;
    /**
     * Track and loop count that are replayed when sound is switched on or the game is unpaused.
     */
    public static int currentTrack;
    public static int currentLoops;
    public static int rewardCounts[];

    /**
     * Draws the title screen: background, logo and five menu buttons, the first at y 188 and four
     * more 42 pixels apart from y 228. Labels come from drawTile frames of image 44, a strip whose
     * slice height is 90 / menuTexts.length; with 5 texts each slice is 18 pixels.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.drawImage(getImage(42), 0, 0, 0);
        graphics.drawImage(getImage(31), 73, 40, 0);
        graphics.drawImage(getImage(70), 116, 180, 0);
        drawTile(graphics, 0, getImage(44), 145, 188, 0, 0, 70, 90 / GameData.menuTexts.length);
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(getImage(71), 132, 228 + i * 42, 0);
            drawTile(graphics, i + 1, getImage(44), 145, 233 + i * 42, 0, 0, 70, 90 / GameData.menuTexts.length);
        }
        if (dialogOpen && labels != null) {
            // The dialog box is lines * lineHeight + 10 high and centred on y 320; with 3 labels
            // and a lineHeight of 20 it is 70 high, starts at 285, and rows sit at 290, 310 and
            // 330.
            int i = (labels.length * lineHeight + 10);
            int j = (640 >> 1) - i / 2;
            fillBlock(graphics, 0, j, 360, i);
            for (int k = 0; k < labels.length; k++) {
                // Centres each line horizontally on the 360-pixel screen from its measured width.
                int l = (360 - textFont.stringWidth(labels[k])) >> 1;
                drawOutlinedText(graphics, labels[k], l, j + 5 + k * lineHeight);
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
            saveProgress2();
            startTransition((byte) 4, 5, null);
        } else if (isKeyPressed(176) && levelUnlocked[cursorRow][cursorCol]) {
            // For example row 2, column 3 gives level 13.
            frameTick = cursorRow * 5 + cursorCol;
            // Screen 10 is the gameplay screen, where render calls update and paintWorld every
            // frame.
            startTransition((byte) 10, 7, null);
        }
    }

    private void handleMainMenu() {
        // Moving is ignored while the dialog is open, so keys only act on the dialog.
        if (isKeyPressed(260)) {
            if (!dialogOpen) {
                menuIndex = menuIndex > 0 ? --menuIndex : 4;
            }
        } else if (isKeyPressed(2056)) {
            if (!dialogOpen) {
                menuIndex = menuIndex < 4 ? ++menuIndex : 0;
            }
        } else {
            if (isKeyPressed(176)) {
                // With a save record and the dialog open, confirm closes it and goes straight to
                // gameplay, skipping the menu entries.
                if (hasSaveRecord() && dialogOpen) {
                    dialogOpen = false;
                    paused2 = true;
                    startTransition((byte) 10, 7, null);
                    return;
                }
                switch (menuIndex) {
                    case 0:
                        // The first confirm on entry 0, while rewardCounts[1] is 0 and
                        // inputLocked2 is set, shows page 1 and clears inputLocked2, so the next
                        // confirm loads progress and opens the level grid (screen 34).
                        if (rewardCounts[1] == 0 && inputLocked2) {
                            inputLocked2 = false;
                            showPage(1, GameData.pageTexts[1], 40);
                        } else {
                            loadProgress2();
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
                        saveProgress2();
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
     * Builds the level in frameTick. Order matters: each parse step's return value feeds the next,
     * animations load before their images, and the map loads before the map view is set up and
     * before the tile scan below.
     */
    private void initLevel() {
        stopAllTracks();
        // A loop count of -1 makes track 1 repeat for the whole level.
        playTrack(1, -1);
        allocSprites();
        loadSceneData(frameTick);
        int i = parseEventData(parseSpriteData());
        parseScriptData(i);
        animations = null;
        loadAnimations(colorTable);
        for (int j = 0; j < colorTable.length; j++) {
            loadAnimImages(colorTable[j], false);
        }
        loadMap(frameTick);
        initMapView();
        lastRowIndex = lastColIndex = 0;
        // When animFrame is 24 the existing objectType and objectState arrays are kept and must
        // already hold objectCount entries; otherwise fresh arrays are made with -1 as "no saved
        // type".
        if (animFrame != 24) {
            objectType = new int[objectCount];
            objectState = new int[objectCount];
            for (int k = 0; k < objectCount; k++) {
                objectType[k] = -1;
                objectState[k] = 0;
            }
        }
        for (int l = 0; l < objectCount; l++) {
            overlayPanels[l].init(l);
            // A saved type and position are applied only when one exists and init did not leave
            // the panel in state 2; y starts at baseY.
            if (objectType[l] != -1 && overlayPanels[l].state != 2) {
                overlayPanels[l].type = objectType[l];
                overlayPanels[l].x = levelCounts[l];
                overlayPanels[l].baseY = posY[l];
                overlayPanels[l].y = overlayPanels[l].baseY;
            }
            // Ends equal to objectCount.
            lastColIndex++;
        }
        if (cameraX3 != -1 && cameraY3 != -1) {
            cameraFocus.x = cameraX3;
            cameraFocus.baseY = cameraY3;
            cameraFocus.y = cameraFocus.baseY;
        }
        // clearScreen makes render black out the frame after drawing until something clears it
        // again, as screen 13 does.
        clearScreen = true;
        paused2 = false;
        startFlash(0);
        // Spawn the entities marked by special tile codes in the map layers
        for (int i1 = 0; i1 < tileMap[0].length; i1++) {
            for (int j1 = 0; j1 < tileMap[0][i1].length; j1++) {
                if (tileMap[0][i1][j1] == 9) {
                    Entity sprite;
                    (sprite = createSprite(4, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                if (tileMap[0][i1][j1] == 10) {
                    Entity sprite;
                    (sprite = createSprite(10, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                if (tileMap[0][i1][j1] == 11) {
                    Entity sprite;
                    (sprite = createSprite(6, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                if (tileMap[0][i1][j1] == 12) {
                    Entity sprite;
                    (sprite = createSprite(5, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                // Layer 1 code 13 spawns two sprites, types 9 and 11, on the same cell.
                if (tileMap[1][i1][j1] == 13) {
                    Entity sprite;
                    (sprite = createSprite(9, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                    (sprite = createSprite(11, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                if (tileMap[0][i1][j1] == 13) {
                    Entity sprite;
                    (sprite = createSprite(8, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
                if (tileMap[0][i1][j1] == 14) {
                    Entity sprite;
                    (sprite = createSprite(7, 0, true)).x = j1 * tileWidth;
                    sprite.y = i1 * tileHeight;
                    entityList.add(sprite);
                }
            }
        }
    }

    /**
     * iconImages must be no longer than GameConstants.ICON_IMAGE_IDS, since it indexes that array.
     */
    private void loadImages() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = getImage(GameConstants.ICON_IMAGE_IDS[i]);
        }
        iconLabels[0] = buildDownloadUrl(0);
        iconLabels[1] = buildDownloadUrl(1);
        iconLabels[2] = buildDownloadUrl(2);
        iconLabels[3] = buildDownloadUrl(3);
    }

    /**
     * Drops the icon references, then frees their image slots so the images can be collected.
     */
    private void releaseImages() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        for (int i = 0; i < iconLabels.length; i++) {
            iconLabels[i] = null;
        }
        for (int i = 0; i < GameConstants.ICON_IMAGE_IDS.length; i++) {
            clearImageSlot(GameConstants.ICON_IMAGE_IDS[i]);
        }
    }

    // Builds the download link of the promoted game with the given index
    private static String buildDownloadUrl(int j) {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
        // An index outside 0..3 leaves s null, so the resource id is left out while the rest of
        // the query is still appended.
        String s = null;
        switch (j) {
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
        s = "Nokia";
        stringbuffer.append(s);
        // The series value is read from the application property "Term"; StringBuffer.append
        // writes "null" when that property is absent.
        stringbuffer.append((new StringBuffer()).append("&series=").append(midlet.getAppProperty("Term")).toString());
        return s = stringbuffer.toString();
    }

    /**
     * Queued messages wait in backgroundLayer; render shows the head as a popup when animMode is
     * -1 and no popup is open, and drawSoftKeys hides the soft keys while any are queued.
     */
    private static void queueMessage(String s) {
        Message message1 = null;
        message1 = new Message();
        messageType = 0;
        message1.text = s;
        backgroundLayer.add(message1);
    }

    /**
     * Tears down the level that initLevel built: entities, sprite, event, animation and map data,
     * plus the panels and score counters. totalScore is zeroed, so callers copy it into coins2
     * first.
     */
    private static void resetGame() {
        isSwipeRight = false;
        fading = false;
        entityList.clear();
        resetCamera();
        clearSpriteData();
        clearEventData();
        clearAnimData();
        resetSprites();
        freeSprites();
        overlayPanels = null;
        isFrozen = false;
        isSlowMotion = false;
        coinCount = 0;
        coins = 0;
        elapsedTicks = 0;
        bonusScore = 0;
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
    private static void playStartSounds() {
        clearImageSlot(33);
        clearImageSlot(35);
        clearImageSlot(34);
    }

    private void handleInput2() {
        // Input is only handled in portrait mode
        if (getWidth() > 360 || getWidth() == 320) {
            return;
        }
        // The modal flags below are checked in priority order, and the first one that is set
        // consumes the frame; pause resumes on key 64 and restarts the current track.
        if (paused) {
            if (isKeyPressed(64)) {
                paused = false;
                playTrack(currentTrack, currentLoops);
            }
            return;
        }
        if (inputLocked) {
            updateToast();
            return;
        }
        if (isOkPressed) {
            updatePopup();
            return;
        }
        if (dialogOpen2) {
            handleSaveResult();
            return;
        }
        if (cardVisible) {
            updateCard();
            return;
        }
        // These overlays swallow all keys until they close themselves.
        if (isBouncing) {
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
                // Sound prompt: key 32 sets fastMode and restarts the current track, key 64 clears
                // it; both go to the main menu (screen 4).
                if (isKeyPressed(32)) {
                    startTransition((byte) 4, 7, null);
                    fastMode = true;
                    pauseTrack();
                    playTrack(currentTrack, currentLoops);
                    return;
                }
                if (isKeyPressed(64)) {
                    startTransition((byte) 4, 7, null);
                    fastMode = false;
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
                    startTransition(animFrame, 2, null);
                    return;
                }
                // Wraps the page: with menuCount 3, left from 0 gives 2 and right from 2 gives 0.
                if (isKeyPressed(513)) {
                    if (--menuSelection < 0) {
                        menuSelection = (byte) (menuCount - 1);
                    }
                    clearKeys();
                    return;
                }
                if (isKeyPressed(1026)) {
                    menuSelection = (byte) ((menuSelection + 1) % menuCount);
                    clearKeys();
                    return;
                }
                break;

            case 7:
                handleSoundToggle();
                return;

            case 9:
                if (isKeyPressed(32)) {
                    if (isBusy) {
                        running = true;
                        return;
                    }
                    running = true;
                    return;
                }
                if (isKeyPressed(64)) {
                    startTransition(animFrame, 2, null);
                    return;
                }
                break;

            case 10:
                handleConfirmKey();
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
                handleMenuInput();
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
                    startTransition(animFrame, 2, null);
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
     * Draws the whole frame: one full-screen mode (bouncing, paused, save confirm or the
     * screenState branch), then overlays in a fixed order, so later overlays cover earlier ones.
     */
    private void render(Graphics graphics) {
        graphics.setFont(textFont);
        if (isBouncing) {
            try {
                drawBlackScreen(graphics);
            } catch (Exception e) {
                e.printStackTrace();
                e.toString();
            }
        } else if (paused) {
            fillScreen(graphics, 0);
            fillBlock(graphics, 0, 0, 360, 640);
            graphics.setColor(0);
            // Anchor 20 is Graphics.TOP | LEFT, so x is the left edge of text centred by width on
            // the 360-pixel screen and y is its top.
            graphics.drawString("\u6682\u505c", (360 - graphics.getFont().stringWidth("\u6682\u505c")) >> 1, 640 >> 1, 20);
            drawNextButton(graphics, 360 - 3, 640 - 5);
        } else if (dialogOpen2) {
            paintWorld(graphics);
            paintSaveConfirm(graphics);
        } else {
            // The queued message is only peeked, not removed, so it stays in backgroundLayer after
            // the popup opens.
            if (!backgroundLayer.isEmpty() && animMode == -1 && !isOkPressed) {
                Message message1 = (Message) backgroundLayer.get(0);
                showPopup(message1.text);
            }
            switch (screenState) {
                case 1:
                    paintFade(graphics);
                    break;

                case 2:
                    fillScreen(graphics, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", (360 - graphics.getFont().stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) >> 1, 640 >> 1, 20);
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
                    drawContinueMenu(graphics);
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
                        int color = 0;
                        // fadeAlpha 50 gives the colour 0x32000000, a faint black veil; the value
                        // is not clamped here.
                        fillRectOrPattern(graphics, 0, 0, 360, 640, color | fadeAlpha << 24);
                        // cursorX selects the fade direction: 0 raises the overlay alpha, 1 lowers it
                        if (cursorX == 0) {
                            fadeAlpha += 10;
                        } else if (cursorX == 1) {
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
                    drawOutlinedText(graphics, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", (360 - graphics.getFont().stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) >> 1, 640 - 2 * lineHeight);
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
                    drawTiles(backBuffer);
                    paintHud(graphics);
                    paintConfirms(graphics);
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
                    fillBlock(graphics, 0, 0, 360, 640);
                    drawRankBoard(graphics);
                    graphics.setClip(0, 0, 360, 640);
                    drawNextButton(graphics, 360 - 3, 640 - 5);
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
                if (clearScreen && !isBouncing) {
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
                if (effectActive) {
                    backdropSprite.draw(graphics, 360 >> 1, 640 >> 1, false, false, false);
                    backdropSprite.nextFrame();
                }
                if (boxVisible) {
                    updateDialog();
                    drawDialog(graphics, false);
                }
                if (isHelpPageTurning) {
                    updateScroll();
                    drawScroll(graphics);
                }
                if (cardVisible) {
                    drawCard(graphics);
                }
                if (isTutorialHint) {
                    drawWipe(graphics);
                }
            }
            if (inputLocked) {
                drawToast(graphics);
            }
            if (isHintShown && labels != null) {
                // One extra line of height leaves room for the back and next buttons: 2 labels
                // with a lineHeight of 20 give a 70-pixel box at y 285, and the buttons sit near y
                // 352.
                int k = ((labels.length + 1) * lineHeight + 10);
                int j = (640 >> 1) - k / 2;
                drawFrame(graphics, 0, j, 360, k);
                for (int i = 0; i < labels.length; i++) {
                    int l = (360 - textFont.stringWidth(labels[i])) >> 1;
                    drawOutlinedText(graphics, labels[i], l, j + 5 + i * lineHeight);
                }
                drawBackButton(graphics, 2, j + k - 3);
                drawNextButton(graphics, 360, j + k - 2);
            }
            if (isOkPressed) {
                drawPopupLines(graphics);
            }
            if (isTimerRunning) {
                drawPopup(graphics);
            }
            if (cutsceneActive) {
                fillScreen(graphics, 0);
                cutscene.draw(graphics, cutscene.x, cutscene.y, false, false, false);
                cutscene.nextFrame();
                // The cutscene ends only when its animation has finished and more than cursorX2
                // frames have passed.
                cursorY++;
                if (cutscene.finished && cursorY > cursorX2) {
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
        if (backgroundLayer.isEmpty() && !blockInput && !isHintShown) {
            if (leftKey) {
                drawBackButton(graphics, 0, 640);
            }
            if (rightKey) {
                drawNextButton(graphics, 360, 640);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Same portrait test as handleInput2: widths up to 360, except exactly 320.
        if (getWidth() <= 360 && getWidth() != 320) {
            if (isBonusRound) {
                drawShake(graphics);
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
    private static void drawContinueMenu(Graphics graphics) {
        graphics.drawImage(getImage(59), scrollX, scrollY, 0);
        graphics.drawImage(getImage(70), 116, 150, 0);
        graphics.drawImage(getImage(70), 116, 190, 0);
        graphics.drawImage(getImage(54), 15, 15, 0);
        drawTile(graphics, 0, getImage(60), 133, 160, 0, 0, 94, 22);
        drawTile(graphics, 1, getImage(60), 133, 200, 0, 0, 94, 22);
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
            startTransition(animFrame, 2, null);
            return;
        }
        // Confirm toggles fastMode: on restarts the current track, off pauses it.
        if (isKeyPressed(176)) {
            if (!fastMode) {
                fastMode = true;
                playTrack(currentTrack, currentLoops);
                return;
            }
            fastMode = false;
            pauseTrack();
        }
    }

    /**
     * Draws a centred prompt on a filled block with both soft keys.
     */
    private void drawExitConfirm(Graphics graphics) {
        fillScreen(graphics, 0);
        fillBlock(graphics, 0, 0, 360, 640);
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
            // bestScores keeps the highest coin count reached on each level.
            if (bestScores[frameTick] < coins) {
                bestScores[frameTick] = coins;
            }
            // Adds every level's best to whatever totalScore already holds; coins2 copies the sum
            // before resetGame zeroes it.
            for (int j = 0; j < bestScores.length; j++) {
                totalScore += bestScores[j];
            }
            // Level 19 is the last; finishing it stays on 19. Finishing level 7 moves to 8 and
            // unlocks cell [1][3].
            if (frameTick < 19) {
                frameTick++;
                levelUnlocked[frameTick / 5][frameTick % 5] = true;
            }
            startTransition((byte) 10, 7, null);
            coins2 = totalScore;
            resetGame();
            saveProgress2();
            return;
        }
        if (isKeyPressed(32)) {
            if (frameTick < 19) {
                // Unlocks the next cell while frameTick stays on the finished level, so bestScores
                // below is updated for that level.
                levelUnlocked[(frameTick + 1) / 5][(frameTick + 1) % 5] = true;
            }
            if (bestScores[frameTick] < coins) {
                bestScores[frameTick] = coins;
            }
            for (int i = 0; i < bestScores.length; i++) {
                totalScore += bestScores[i];
            }
            coins2 = totalScore;
            resetGame();
            saveProgress2();
            startTransition((byte) 34, 7, null);
        }
    }
}
