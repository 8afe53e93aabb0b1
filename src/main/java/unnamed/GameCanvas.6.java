/*
 * Shared static state and helpers for a 360x640 canvas: overlay messages (popup, toast, banner,
 * scrolling text, card), screen effects (tiled fade, white flash, blink, shake), an options list,
 * a camera that follows a sprite, and a layered tile map read from an archive stream. Each overlay
 * follows one pattern: a show method sets its flags and clears keys, an update method polls
 * isKeyPressed or counts frames, a draw method paints it, and a hide method resets the fields. The
 * map path is loadMap, then initMapView (which calls loadTileImages), then drawMap every frame.
 * updateCamera and updateTileNeighbors repaint the off-screen buffer when isAutoPlay is set, and
 * releaseMapData drops the map again.
 */
package unnamed;
import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants
{

    /**
     * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int charWidth;
    public static final int lineHeight;
    public static Sprite cameraFocus;
    public static Main midlet;
    public boolean paused;
    public boolean running;
    public static boolean busy2;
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
    public String menuLabels[];
    public String menuHints[];
    public static String label;
    public static String helpText;
    public byte stateByte;
    public boolean dialogOpen;
    public static byte messageType;
    public static boolean isHintShown;
    public static boolean isLevelLocked;
    public static boolean blockInput;
    public static byte dirtyFlags;
    public static int scrollX;
    public static int scrollY;
    public static boolean levelUnlocked[][];
    public static int cursorCol;
    public static int cursorRow;
    public int selectedIndex;
    public static final String[] itemNames;
    public static int[] bestScores;
    public static int coins;
    public static byte screenState;
    public static final int buttonHeight;
    public static String popupText;
    public static int bonusPoints;
    public static final int okButtonX;
    public static boolean isOkPressed;
    public static String[] popupLines;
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
    public static final int shakeOffsetsX[];
    public static final int shakeOffsetsY[];
    public static boolean isDebugMode;
    public int optionCount;
    public String options[];
    public int selectedOption;
    public static boolean isNetworkBusy;
    public static short[] clipBounds;
    /**
     * Top-left corner of the viewport in map pixels; updateCamera writes these and drawMap reads
     * them.
     */
    public static int cameraX2;
    public static int cameraY2;
    /**
     * Hold the x and y of the point the camera centres on; updateCamera copies them from
     * bubblePanel and rewrites them after a snap.
     */
    public static int bubbleRadius;
    public static int bubbleSpeed;
    public static int bubbleTimer;
    public static Sprite bubblePanel;
    public static boolean cameraMoved;
    public static int cameraOffsetY;
    /**
     * Set by initMapView to 8 and 7, or 8 and 8; drawMap uses them as shift counts, while
     * updateTileNeighbors divides by them.
     */
    public static int tileWidth2;
    public static int tileHeight2;
    public static boolean isAutoPlay;
    public static short[][][] tileMap;
    public static Image frameImages[];
    public static byte[] dataBuffer;
    public static boolean commandHandled;
    public static boolean isLoadOk;
    public static boolean isOnline;
    /**
     * Number of map layers read by loadMap; every per-layer array below has this length.
     */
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
    public EntityList keysPressed;
    public EntityList keyValues;
    public static byte[] patternA;
    public static byte[] blockTiles;
    public static byte[] bridgeTiles;
    public static byte[] coverTiles;
    public static byte defaultSpeed;
    public static byte[][] neighborOffsetsA;
    public static byte[][] diagonalOffsets;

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
        // bonusPoints is passed as the x coordinate and okButtonX as the y coordinate.
        drawOutlinedString(graphics, popupText, bonusPoints, okButtonX);
    }

    /**
     * Passes a 350-pixel width and '~' as the break character to wrapText, then clears pending
     * keys before updatePopup starts polling.
     */
    private static void showPopup(String text)
    {
        isOkPressed = true;
        popupLines = wrapText(text, textFont, 350, '~');
        clearKeys();
    }

    /**
     * Restarts backgroundLayer with argument 0 only when it is not already active.
     */
    private static void hidePopup()
    {
        isOkPressed = false;
        popupLines = null;
        if (!backgroundLayer.isActive())
        {
            backgroundLayer.activate(0);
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
            drawFrame(graphics, 0, top, 360, height);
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
            clearKeys();
        }
    }

    /**
     * scrollSpeed is used here as the x position that centres the text; a 200-pixel string gives
     * (360 - 200) / 2 = 80. confirmIndex counts frames for updateToast.
     */
    private static void showToast(String text)
    {
        inputLocked = true;
        confirmText = text;
        isConfirmVisible = false;
        confirmIndex = 0;
        scrollSpeed = (360 - textFont.stringWidth(text)) / 2;
        clearKeys();
    }

    private static void hideToast()
    {
        inputLocked = false;
        confirmText = null;
        // isConfirmVisible set to true is the marker that the toast has finished.
        isConfirmVisible = true;
        confirmIndex = 0;
    }

    private static void drawToast(Graphics graphics)
    {
        drawFrame(graphics, 0, dialogTop, 360, dialogHeight);
        drawOutlinedString(graphics, confirmText, scrollSpeed, dialogTextY);
    }

    private static void updateToast()
    {
        // Key code 208 closes the toast before its time runs out.
        if (isKeyPressed(208))
        {
            clearKeys();
            hideToast();
            return;
        }
        // The post-increment compares the old value, so the toast hides on the update where the
        // old count is 31, which is the 32nd call after showToast.
        if (confirmIndex++ > 30)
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
        drawFrame(graphics, bannerX - 10, 0, textFont.stringWidth(bannerText) + 20, buttonHeight);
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
        helpTitles = wrapText(text, textFont, 334, '^');
        // Centres the block vertically, since the subtraction binds before >>. For example, 10
        // lines at lineHeight 18 give (640 - 200) >> 1 = 220.
        scrollStartY = 640 - helpTitles.length * (lineHeight + 2) >> 1;
        scrollHeight = helpTitles.length * (lineHeight + 2);
        scrollCount = helpTitles.length;
        // helpScroll is the height of the part already revealed; updateScroll grows it by one
        // pixel per update until it reaches scrollHeight.
        helpScroll = 0;
        isHelpPageTurning = true;
        isHelpDone = false;
        clearKeys();
    }

    private static void hideScroll()
    {
        isHelpPageTurning = false;
        isHelpDone = true;
        helpScroll = 0;
        helpTitles = null;
        scrollStartY = 0;
    }

    private static void drawScroll(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.setColor(0x00ffffff);
        // A clip of height helpScroll reveals the text from the top down. The full-screen clip is
        // restored afterwards so later drawing is not cut off.
        graphics.setClip(0, scrollStartY, 360, helpScroll);
        for (int i = 0; i < scrollCount; i++)
        {
            // Anchor 0 is treated by MIDP as TOP | LEFT.
            graphics.drawString(helpTitles[i], 12, scrollStartY + (lineHeight + 2) * i, 0);
        }
        graphics.setClip(0, 0, 360, 640);
    }

    private static void updateScroll()
    {
        // The first press of key 144 reveals the whole text at once, and a second press sets
        // isHelpDone. hideScroll is not called here, so the caller has to check isHelpDone.
        if (isKeyPressed(144))
        {
            if (helpScroll < scrollHeight)
            {
                helpScroll = scrollHeight;
            }
            else
            {
                isHelpDone = true;
            }
            clearKeys();
            return;
        }
        if (helpScroll < scrollHeight)
        {
            helpScroll++;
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
            getMainGame().setState((byte) 4, 6, null);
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
        confirmPending = false;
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
        confirmPending = false;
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
                    confirmPending = true;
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
                    confirmPending = true;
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
        if (!confirmPending)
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
     * isTutorialHint marks the flash as running and isTutorialSkip marks it as finished;
     * comboLevel is the frame count.
     */
    private static void startWhiteFlash(int intensity)
    {
        isTutorialHint = true;
        isTutorialSkip = false;
        comboTimer = 0;
        comboLevel = intensity;
    }

    private static void stopWhiteFlash()
    {
        isTutorialHint = false;
        isTutorialSkip = true;
        comboTimer = -1;
        comboLevel = -1;
    }

    private static void drawWhiteFlash(Graphics graphics)
    {
        // White is painted only on odd frames, so the screen alternates with the normal image. For
        // example, comboLevel 5 finishes on the 7th draw.
        if (comboTimer % 2 != 0)
        {
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 360, 640);
        }
        if (comboTimer++ > comboLevel)
        {
            isTutorialSkip = true;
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
     * isBonusRound marks the shake as running and isLevelEnd marks it as finished; applyShake
     * advances shakeFrame once per draw.
     */
    public static void startShake(int length)
    {
        isBonusRound = true;
        isLevelEnd = false;
        shakeFrame = 0;
        shakeLength = length;
    }

    public static void stopShake()
    {
        isBonusRound = false;
        isLevelEnd = true;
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
            isLevelEnd = true;
            graphics.translate(0, 0);
        }
    }

    /**
     * frameTick chooses which ResourceTable image set loadTileImages loads. The two positions are
     * stored before the canvas switches to state 10.
     */
    private static void enterLevel(int actionId, int arg1, int arg2, int arg3)
    {
        frameTick = actionId;
        cameraX3 = arg1;
        cameraY3 = arg2;
        Main.canvas.setState((byte) 10, 7, null);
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
        if (!option1.equals("") || option1 != null)
        {
            if (count >= 1)
            {
                options[0] = option1;
            }
        }
        if (!option2.equals("") || option2 != null)
        {
            if (count >= 2)
            {
                options[1] = option2;
            }
        }
        if (!option3.equals("") || option3 != null)
        {
            if (count >= 3)
            {
                options[2] = option3;
            }
        }
        if (!option4.equals("") || option4 != null)
        {
            if (count >= 4)
            {
                options[3] = option4;
            }
        }
        selectedOption = 0;
        isDebugMode = true;
        setState((byte) 22, 4, null);
    }

    /**
     * Drops the labels and returns the canvas to state 10.
     */
    private void hideOptions()
    {
        options = null;
        isDebugMode = false;
        setState((byte) 10, 2, null);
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
        cameraX2 = 0;
        cameraY2 = 0;
        bubblePanel = null;
    }

    /**
     * While isOnline is set, the new focus is ignored and the previous bubblePanel stays. Setting
     * commandHandled makes the next drawMap repaint the whole off-screen buffer.
     */
    public static void setCameraFocus(Sprite focus, boolean snap)
    {
        if (!isOnline)
        {
            bubblePanel = focus;
        }
        commandHandled = snap;
        cameraMoved = snap;
        updateCamera(snap);
    }

    // Moves the camera toward the focus, clamped to the map or clip bounds; without snap it slides at most 30 pixels per step.
    private static void updateCamera(boolean snap)
    {
        // The focus position is read on every update, so the camera follows a moving sprite.
        // Without a sprite it keeps aiming at the last point.
        if (bubblePanel != null)
        {
            bubbleRadius = bubblePanel.x;
            bubbleSpeed = bubblePanel.y;
        }
        // Subtracting 180, half of the 360-pixel width, centres the focus horizontally;
        // vertically, cameraOffsetY is used instead.
        int targetX = bubbleRadius - 180;
        // When isNetworkBusy is set, clipBounds supplies min x, min y, max x and max y in that
        // order; otherwise the map size does. For example, a 1000-pixel-wide map gives maxX 640,
        // so the target is capped at 639.
        short minX = isNetworkBusy ? clipBounds[0] : 0;
        int maxX = isNetworkBusy ? (int) clipBounds[2] : mapPixelWidth - 360;
        if (targetX < minX)
        {
            targetX = minX;
        }
        else if (targetX >= maxX)
        {
            targetX = maxX - 1;
        }

        int targetY = bubbleSpeed - cameraOffsetY;
        short minY = isNetworkBusy ? clipBounds[1] : 0;
        int maxY = isNetworkBusy ? (int) clipBounds[3] : mapPixelHeight - 640;
        if (targetY < minY)
        {
            targetY = minY;
        }
        else if (targetY >= maxY && (targetY = maxY - 1) < 0)
        {
            targetY = 0;
        }

        if (bubbleTimer > 0)
        {
            // While bubbleTimer runs, the camera jumps 4 pixels up or down on alternate updates.
            cameraY2 += (bubbleTimer % 2 == 1 ? 4 : -4);
            bubbleTimer--;
        }

        if (snap)
        {
            // A snap jumps straight to the clamped target and rewrites the focus point to match
            // it.
            cameraX2 = targetX;
            cameraY2 = targetY;
            bubbleRadius = targetX + 180;
            bubbleSpeed = targetY + cameraOffsetY;
        }
        else
        {
            int dx = targetX - cameraX2;
            int dy = targetY - cameraY2;

            int maxSlide = 30;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);

            // The larger axis is limited to 30 pixels, and the other is scaled by an 8.8
            // fixed-point slope. For example, dx 90 and dy 45 give slope 128, so dx becomes 30 and
            // dy becomes 15. When the two magnitudes are equal, neither branch runs and the full
            // step is taken.
            if (absDx > absDy)
            {
                if (absDx > maxSlide)
                {
                    int slope = (dy << 8) / dx;
                    dx = dx > 0 ? maxSlide : -maxSlide;
                    dy = (dx * slope) >> 8;
                }
            }
            else if (absDx < absDy)
            {
                if (absDy > maxSlide)
                {
                    int slope = (dx << 8) / dy;
                    dy = dy > 0 ? maxSlide : -maxSlide;
                    dx = (dy * slope) >> 8;
                }
            }

            cameraX2 += dx;
            cameraY2 += dy;

            if (dx != 0 || dy != 0)
            {
                // Any movement repaints the off-screen buffer at the new position.
                drawTiles(backBuffer);
            }
        }

        // Compares x in 4-pixel buckets, so cameraMoved is set once the camera is in the target's
        // bucket or an adjacent one; y is not checked.
        if ((targetX >> 2) == (cameraX2 >> 2) ||
                (targetX >> 2) - 1 == (cameraX2 >> 2) ||
                (targetX >> 2) == (cameraX2 >> 2) - 1)
        {
            cameraMoved = true;
        }
    }

    private static void clearMapData()
    {
        dataBuffer = null;
        layerRows = null;
        layerCols = null;
        dropPattern = null;
        splitPattern = null;
        tileMap = null;
    }

    // The last layer stores its tiles as bytes, all other layers as shorts.
    private static void loadMap(int mapIndex)
    {
        DataInputStream stream = null;
        try
        {
            stream = openAnimStream(Archive.files[51], mapIndex);
            latency = stream.readUnsignedByte();
            layerFlags = new byte[latency];
            layerRows = new short[latency];
            layerCols = new short[latency];
            dropPattern = new byte[latency];
            splitPattern = new byte[latency];
            tileMap = new short[latency][][];
            for (int i = 0; i < latency; i++)
            {
                layerFlags[i] = stream.readByte();
                layerCols[i] = stream.readShort();
                layerRows[i] = stream.readShort();
                dropPattern[i] = stream.readByte();
                splitPattern[i] = stream.readByte();
                tileMap[i] = new short[layerRows[i]][layerCols[i]];
                if (i + 1 == latency)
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
        // Loads only when frameImages is null, so releaseMapData must run before a different image
        // set can load.
        if (frameImages == null)
        {
            frameImages = new Image[ResourceTable.imageSets[frameTick].length];
            dataBuffer = new byte[frameImages.length];
            for (int i = 0; i < frameImages.length; i++)
            {
                try
                {
                    int id = ResourceTable.imageSets[frameTick][i];
                    // An id equal to the previous one reuses that Image object instead of decoding
                    // it again.
                    if (i > 0 && ResourceTable.imageSets[frameTick][i - 1] == id)
                    {
                        frameImages[i] = frameImages[i - 1];
                    }
                    else if (useArchive)
                    {
                        DataInputStream stream = null;
                        try
                        {
                            stream = openAnimStream(Archive.files[1], id);
                            // An archive entry is a 2-byte length followed by that many bytes of
                            // image data.
                            byte[] data = new byte[stream.readUnsignedShort()];
                            stream.read(data);
                            frameImages[i] = Image.createImage(data, 0, data.length);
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
                    else if ((frameTick >= 43 && frameTick <= 47) || frameTick == 50 || frameTick == 51 || frameTick == 53 || frameTick == 59 || frameTick == 62 || frameTick == 68)
                    {
                        // For these frameTick values the resource image is passed through
                        // invertImage before it is stored.
                        frameImages[i] = invertImage(Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageFiles[id]).toString()));
                    }
                    else
                    {
                        frameImages[i] = Image.createImage(new StringBuffer().append("/").append(ResourceTable.imageFiles[id]).toString());
                    }
                }
                catch (IOException ex)
                {
                    logError(new StringBuffer().append("!!! /").append(ResourceTable.imageFiles[ResourceTable.imageSets[frameTick][i]]).toString());
                }
                // Stores how many tiles fit across the image. For example, a 256-pixel-wide image
                // with tile width 32 gives 8.
                dataBuffer[i] = (byte) ((frameImages[i].getWidth()) / dropPattern[i]);
            }

        }
    }

    /**
     * Must run after loadMap. Map size comes from layer 0; for example, 40 columns of 16-pixel
     * tiles give mapPixelWidth 640.
     */
    private static void initMapView()
    {
        isLoadOk = layerFlags[latency - 1] == 1;
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        tileWidth = dropPattern[0];
        tileHeight = splitPattern[0];
        mapPixelWidth = mapCols * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        baseRows = layerRows[0];
        baseCols = layerCols[0];
        baseTileW = dropPattern[0];
        baseTileH = splitPattern[0];
        baseTileCount = baseRows * baseTileW;
        // The off-screen buffer is one tile wider and taller than the screen, and it is created
        // only when isAutoPlay is set.
        tilePixelW = 360 + tileWidth;
        tilePixelH = 640 + tileHeight;
        if (isAutoPlay)
        {
            backgroundImage2 = Image.createImage(tilePixelW, tilePixelH);
            backBuffer = backgroundImage2.getGraphics();
        }
        loadTileImages(true);
        if (isLoadOk)
        {
            tileWidth2 = 8;
            tileHeight2 = 7;
        }
        else
        {
            tileWidth2 = 8;
            tileHeight2 = 8;
        }
        // Forces the first drawMap to repaint the whole buffer.
        commandHandled = true;
    }

    private static void releaseMapData()
    {
        // Releasing frameImages lets the next loadTileImages call load images again.
        tileMap = null;
        frameImages = null;
        layerRows = null;
        layerCols = null;
        dropPattern = null;
        splitPattern = null;
        backgroundImage2 = null;
        backBuffer = null;
        System.gc();
    }

    private static void drawMap(Graphics graphics)
    {
        if (frameImages == null)
        {
            return;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int viewX = cameraX2;
        int viewY = cameraY2;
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
        int tileColStart = viewX >> tileWidth2;
        int tileColEnd = viewX + 360 >> tileWidth2;
        int tileRowStart = viewY / tileHeight;
        int tileRowEnd = viewY + 640 >> tileHeight2;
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
        if (isAutoPlay)
        {
            // In buffered mode the tiles are repainted only when commandHandled asks for it; every
            // frame then copies the buffer to the screen. Without a buffer, the tiles are drawn
            // directly each frame.
            if (commandHandled)
            {
                dirtyX1 = tileColStart;
                dirtyX2 = tileColEnd;
                dirtyY1 = tileRowStart;
                dirtyY2 = tileRowEnd;
                drawTiles(backBuffer);
                commandHandled = false;
            }
            graphics.drawImage(backgroundImage2, 0, 0, 0);
            return;
        }
        drawTiles(graphics);
        // Restores a clip from the origin with the saved width and height after drawTiles.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    private void showTileCoords(int x, int y)
    {
        // Uses fixed 8-pixel cells. It records x and y as strings only for 48 < y < 624 and a
        // layer-0 tile below 4 other than 0, which includes negative values.
        int col = x / 8;
        int row = y / 8;
        if (y > 48 && y < 624)
        {
            if (tileMap[0][row][col] < 4 && tileMap[0][row][col] != 0)
            {
                keysPressed.append(Integer.toString(x));
                keyValues.append(Integer.toString(y));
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
        for (int i = 0; i < patternA.length; i++)
        {
            if (tile == patternA[i])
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
     * whose tile is in patternA changes its neighbours.
     */
    private static void updateTileNeighbors(int x, int y)
    {
        if (x >= 360 || y >= 640 || x < 0 || y < 0)
        {
            return;
        }
        int tileX = x / tileWidth2;
        int tileY = y / tileHeight2;
        if (isSolidTile(tileMap[0][tileY][tileX]))
        {
            for (int offsetIndex = 0; offsetIndex < neighborOffsetsA.length; offsetIndex++)
            {
                // Each offset is a (row, column) pair. A neighbour is set to defaultSpeed only
                // when it is inside the map, is itself in patternA, and is none of the four
                // blockTiles values, 10 or 15.
                if (tileY + neighborOffsetsA[offsetIndex][0] < tileMap[0].length && tileX + neighborOffsetsA[offsetIndex][1] < tileMap[0][tileY].length && tileY + neighborOffsetsA[offsetIndex][0] >= 0 && tileX + neighborOffsetsA[offsetIndex][1] >= 0 && isSolidTile(tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]]) && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != blockTiles[0] && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != blockTiles[1] && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != blockTiles[2] && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != blockTiles[3] && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != 10 && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != 15)
                {
                    tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] = (short) defaultSpeed;
                }
            }
            for (int offsetIndex = 0; offsetIndex < diagonalOffsets.length; offsetIndex++)
            {
                if (tileY + diagonalOffsets[offsetIndex][0] < tileMap[0].length && tileX + diagonalOffsets[offsetIndex][1] < tileMap[0][tileY].length && tileY + diagonalOffsets[offsetIndex][0] >= 0 && tileX + diagonalOffsets[offsetIndex][1] >= 0)
                {
                    // A cover tile at a diagonal is replaced by the bridgeTiles entry for that
                    // offset, so bridgeTiles needs at least one entry per diagonal offset.
                    if (isCoverTile(tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]]))
                    {
                        tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] = (short) bridgeTiles[offsetIndex];
                    }
                    // A cell already holding its bridge tile, or one of blockTiles, is left alone;
                    // other cells that pass the remaining checks become defaultSpeed.
                    if (tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != bridgeTiles[offsetIndex] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[0] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[1] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[2] && tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] != blockTiles[3] && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != 10 && tileMap[0][tileY + neighborOffsetsA[offsetIndex][0]][tileX + neighborOffsetsA[offsetIndex][1]] != 15)
                    {
                        tileMap[0][tileY + diagonalOffsets[offsetIndex][0]][tileX + diagonalOffsets[offsetIndex][1]] = (short) defaultSpeed;
                    }
                }
            }
        }
        // In buffered mode the whole off-screen buffer is repainted so the changed tiles appear.
        if (isAutoPlay)
        {
            drawTiles(backBuffer);
        }
    }
}
