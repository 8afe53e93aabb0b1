/*
 * Draws and drives a 360x640 game screen, covering the result screen, the stage grid, the in-game
 * tile map with its sprites and star HUD, the save and return confirmation dialogs, paged text and
 * a two-phase splash. Input handlers react to key codes by starting transitions to other screen
 * ids. Nearly all state is static and shared between the paint and input methods: stars, levelId,
 * frameCount, the camera, mapLayers, sprites and screen. Each frame, update advances frameCount
 * and every active sprite, then checks the stageCleared and goToGame flags. paintWorld then paints
 * the sorted sprites in passes below and above the tile layers, and adds the HUD last.
 */
package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static Font textFont;

    public static final int DEFAULT_SETTING;

    public static Sprite cameraFocus;

    public static Main midlet;

    public boolean paused;

    public boolean idle;

    public static boolean running;

    public static int levelId;

    public static int[] values;

    public static byte[][] byteGrid;

    public static int counter;

    public static boolean toggle;

    public static int timer;

    public static byte blinkCounter;

    /**
     * Indexed [row][column] by paintStage over a 4 by 5 grid, so it needs at least 4 rows of 5
     * entries.
     */
    public static boolean[][] unlockedStages;

    public int selectedItem;

    public static final String[] itemNames;

    /**
     * Indexed row * 5 + column for the 20 stage cells. The values 0 to 3 select a badge frame.
     */
    public static int[] stageStars;

    /**
     * Read by paintResult and paintHud, whose switches handle only 0 to 3. Any other value draws
     * no star tiles.
     */
    public static int stars;

    public static int resultCount;

    public static int stageSelectCount;

    public static EntityList sprites;

    public static boolean debugDraw;

    public static boolean saveDialogShown;

    public String[] lines;

    /**
     * Compared with equals() in drawPagedText, so it must be non-null before that method first
     * runs on a screen other than 5 or 6.
     */
    public String currentText;

    public static byte pageCount;

    public byte linesPerPage;

    public static byte currentPage;

    public static int menuIndex;

    public int menuItemCount;

    public boolean confirmSave;

    public boolean confirmReturn;

    public static boolean inputSuspended;

    public static byte screen;

    public static int splashTimer;

    public static boolean inputBlocked;

    public static final int DIALOG_HEIGHT;

    public static final int DIALOG_Y;

    public static final int DIALOG_TEXT_Y;

    public static int cameraX;

    public static int cameraY;

    public static int tileWidth;

    public static int tileHeight;

    /**
     * Layer 0 holds overlay codes and layer 1 holds base codes. The loops take their bounds from
     * layer 0, so layer 1 must be at least as large in both dimensions.
     */
    public static short[][][] mapLayers;

    /**
     * Advanced once per update call. paintResult converts it to time units by dividing by 15.
     */
    public static int frameCount;

    public static boolean stageCleared;

    public static boolean goToGame;

    public static boolean inputLocked;

   
    /**
     * Paints the stage-result screen: background, star row, three button frames with their labels,
     * time bonus, star bonus and resultCount. The star row shows `stars` tiles in frame 0 followed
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

                drawTile(g,1, getImage(27), 20, 155, 0, 0, 40, 40);

                drawTile(g,1,getImage(27), 65, 155, 0, 0, 40, 40);

                drawTile(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }

            case 1:
            {

                drawTile(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawTile(g,1,getImage(27), 65, 155, 0, 0, 40, 40);

                drawTile(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }
            case 2:
            {

                drawTile(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawTile(g,0,getImage(27), 65, 155, 0, 0, 40, 40);

                drawTile(g,1,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }

            case 3:
            {

                drawTile(g,0,getImage(27), 20, 155, 0, 0, 40, 40);

                drawTile(g,0,getImage(27), 65, 155, 0, 0, 40, 40);

                drawTile(g,0,getImage(27), 110, 155, 0, 0, 40, 40);

                break;
            }
        }

        g.drawImage(getImage(70), 30, 505, 0);

        g.drawImage(getImage(70), 205, 505, 0);

        g.drawImage(getImage(70), 116, 570, 0);

        drawTile(g,0, getImage(65), 50, 515, 0, 0, 92, 23);

        drawTile(g,1, getImage(65), 220, 515, 0, 0, 92, 23);

        drawTile(g, 2,getImage(65), 134, 580, 0, 0, 92, 23);

        // remaining time of the stage is worth ten points per unit
        if(frameCount / 15 < LevelData.timeLimits[levelId])
        {

            // The glyph string has 11 characters, so 99 / 11 gives a 9 px cell for each digit,
            // with a cell height of 18.
            drawNumber(g,getImage(49), (LevelData.timeLimits[levelId] - frameCount / 15) * 10 +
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

        drawNumber(g,getImage(49), resultCount + "", "0123456789/", 263, 171, 99 / "0123456789/".length(), 18, 0, 2, 3);
    }

    /**
     * Paints the stage-select grid and the stageSelectCount number in the top corner. An unlocked
     * cell gets a badge frame chosen by its star count: 0 stars gives frame 3, 1 gives 2, 2 gives
     * 1 and 3 gives 0. A locked cell gets frame 4 and no number.
     */
    private static void paintStage(Graphics g)
    {


        g.drawImage(getImage(33), 0, 0, 0);

        g.drawImage(getImage(35), 0, 475, 0);

        g.drawImage(getImage(74), 222, 15, 0);

        g.drawImage(getImage(54),15, 15, 0);

        drawNumber(g,getImage(46), GameCanvas.stageSelectCount + "", "0123456789/", 245, 27, 88 / "0123456789/".length(), 17, 0, 2, 1);

        // Cells sit 66 px apart horizontally and 54 px vertically. For example, row 2, column 3 is
        // stage 14, with its badge at (25 + 198, 95 + 108) = (223, 203).
        int x = 0, y = 0;

        // 4 rows of 5 stages
        for(y = 0 ; y < 4 ; y++)
        {

            for(x = 0 ; x < 5 ; x++)
            {

                if(unlockedStages[y][x])
                {

                    if(stageStars[y * 5 + x] == 0)
                    {

                        drawTile(g,3, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                    }

                    else
                    {

                        if(stageStars[y * 5 + x] == 1)
                        {

                            drawTile(g,2, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                        }

                        else
                        {

                            if(stageStars[y * 5 + x] == 2)
                            {

                                drawTile(g,1, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
                            }

                            else
                            {

                                // A star count outside 0 to 3 matches no branch, so the cell gets
                                // no badge but still shows its number.
                                if(stageStars[y * 5 + x] == 3)
                                {

                                    drawTile(g,0, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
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

                    drawTile(g,4, getImage(36), 25 + x * 66, 95 + y * 54, 0, 0, 43, 44);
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
            getMainGame().onMenuEvent(true, selectedItem);
            return;
        }
        getMainGame().onMenuEvent(false, selectedItem);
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

                drawTile(g,1,getImage(28), 15, 10, 0, 0, 26, 23);

                drawTile(g,1,getImage(28), 45, 10, 0, 0, 26, 23);

                drawTile(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }

            case 1:
            {

                drawTile(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawTile(g,1,getImage(28), 45, 10, 0, 0, 26, 23);

                drawTile(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }
            case 2:
            {

                drawTile(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawTile(g,0,getImage(28), 45, 10, 0, 0, 26, 23);

                drawTile(g,1,getImage(28), 75, 10, 0, 0, 26, 23);

                break;
            }

            case 3:
            {

                drawTile(g,0,getImage(28), 15, 10, 0, 0, 26, 23);

                drawTile(g,0,getImage(28), 45, 10, 0, 0, 26, 23);

                drawTile(g,0,getImage(28), 75, 10, 0, 0, 26, 23);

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
        // cameraX and cameraY.
        if (screen == 10) {

            updateCamera(false);

        }


        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].image == null) {

                logError(ordered[index].type + "精灵图片为空");

            }

        }

        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].image == null) {

                logError(ordered[index].type + "精灵图片为空");

            }

        }


        drawMap(g);


        // sprites drawn below the map layers
        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].image != null) {


                if (ordered[index].type == 4) {


                    ordered[index].paint(g);

                }


                if (ordered[index].type == 5) {

                    ordered[index].paint(g);

                }


                if (ordered[index].type == 6) {

                    ordered[index].paint(g);

                }


                if (ordered[index].type == 7) {


                    ordered[index].paint(g);

                }

           
                if (ordered[index].type == 8) {

                    ordered[index].paint(g);

                }

            } else {

                logError(ordered[index].type + "精灵图片为空");

            }

        }

       

        for (int row = 0; row < mapLayers[0].length; ++row) {

            for (int col = 0; col < mapLayers[0][row].length; ++col) {

                short top = mapLayers[0][row][col];

                short base = mapLayers[1][row][col];

                // Tiles are placed on the grid and shifted by the camera. For example, column 3
                // with tileWidth 40 and cameraX 50 gives drawX = 120 - 50 = 70.
                int drawX = col * tileWidth - cameraX;

                int drawY = row * tileHeight - cameraY;

                if (debugDraw) {

                    g.setColor(255, 0, 0);

                    if (mapLayers[0][row][col] != 20 || mapLayers[0][row][col] != 0)

                        g.drawRect(drawX, drawY, tileWidth, tileHeight);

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

            if (ordered[index].image != null) {

                if (ordered[index].type == 7) {

                    ordered[index].paint(g);

                }

                if (ordered[index].type == 10) {

                    ordered[index].paint(g);

                }


                if (ordered[index].type == 11) {

                    ordered[index].paint(g);

                }

               
                if (ordered[index].type == 9) {

                    ordered[index].paint(g);

                }

            } else {

                logError(ordered[index].type + "精灵图片为空");

            }

        }

       
        for (int index = 0; index < sprites.size; ++index) {

            if (ordered[index].image == null) {

                logError(ordered[index].type + "精灵图片为空");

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

                    if (sprite.action != -1) {

                        sprite.update();

                    }

                } catch (Exception e) {

                }

            }

        }
        // Progress is saved before the transition request. Neither this flag nor goToGame is
        // cleared in this method.
        if(stageCleared)
        {

            saveProgress2();

            startTransition((byte) 37, 4, null);

        }

        if(goToGame)
        {

            startTransition((byte) 10, 7, null);

        }

    }


    /**
     * Creates a sprite through createSprite with true as its third argument, then sets its initial
     * state and direction.
     */
    public static Sprite spawnSprite(int x, int y, int state, int direction) {

        Sprite sprite = createSprite(x, y, true);

        sprite.state = state;

        sprite.direction = direction;

        return sprite;
    }


    /**
     * Does nothing while any of the three blocking flags is set. Key 64 is checked first and
     * returns, so key 32 pressed in the same frame is ignored.
     */
    private void handleInput() {

        if (inputBlocked || inputLocked || inputSuspended) {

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

        saveDialogShown = false;

    }


    private void paintSaveConfirm(Graphics g) {

        fillBlock(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

        // Subtraction binds tighter than the shift, so this is (360 - width) / 2. For example, a
        // width of 240 gives x = 60.
        drawOutlinedText(g, "是否保存并替换原有存档？",360 - textFont.stringWidth("是否保存并替换原有存档？") >> 1, DIALOG_TEXT_Y);

        drawSoftKeys(g, true, true);

    }

    /**
     * Key 176 saves, hides the dialog and shows a confirmation message. Key 64 only hides the
     * dialog. With neither key pressed, the dialog stays up.
     */
    private static void handleSaveResult() {

        if (isKeyPressed(176)) {

            saveProgress2();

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

        drawBevel(1, g, 127, 236, 106, 168, GameConstants.PALETTE[0], GameConstants.PALETTE[0], GameConstants.PALETTE[1], -1, -1);

        drawBevel(0, g, 132, 240, 96, 160, GameConstants.PALETTE[2], GameConstants.PALETTE[2], GameConstants.PALETTE[2], -1, -1);

        drawBevel(0, g, 137, 244, 86, 152, GameConstants.PALETTE[5], GameConstants.PALETTE[3], GameConstants.PALETTE[4], -1, -1);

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

                    GlyphFont.drawGlyph(findCharBytes(text.substring(index, index + 1)), g, 12, (x) + 3, y + gap * index + 1, color);
                    GlyphFont.drawGlyph(findCharBytes(text.substring(index, index + 1)), g, 12, (x) + 3, y + gap * index, color);
                }

                else {

                    GlyphFont.drawGlyph(findCharBytes(text.substring(index, index + 1)), g, 12, (x), y + gap * index + 1, color);
                    GlyphFont.drawGlyph(findCharBytes(text.substring(index, index + 1)), g, 12, (x), y + gap * index, color);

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

        if (screen == 6) {

            lines = GameTexts.linesForScreen6;

        } else if (screen == 5) {

            lines = GameTexts.linesForScreen5;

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
        for (int index = (currentPage) * linesPerPage; index < (currentPage + 1) * linesPerPage; ++index) {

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


            if (screen == 6 || screen == 5 || screen == 31 || screen == 29 || screen == 32) {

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

                    drawTile(g,0,getImage(76), (startX - 8) - 21, y + height, 6, 0, 21, 15);

                    drawTile(g,0,getImage(76), (startX + 8) + (96 / "0123456789:/".length()) * pageText.length(), y + height, 5, 0, 21, 15);

                } else {

                    drawTile(g,0,getImage(76), (startX - 4) - 21, y + height, 6, 0, 21, 15);

                    drawTile(g,0,getImage(76), (startX + 4) + (96 / "0123456789:/".length()) * pageText.length(), y + height, 5, 0, 21, 15);

                }

            } else {


                if (height > 82) {

                    // Centres the two-character label vertically in the text area. For example, a
                    // height of 120 gives an offset of 36. Areas of 82 px or less use a fixed
                    // offset of 13 instead.
                    int gap = (height - 48) / 2;

                    g.drawImage(getImage(76), x + width + 10, y - 2, 0);

                    drawGlyphText(g,"翻页", x + width + 8, y + gap, 11, 2);

                    drawTile(g,0,getImage(76), x + width + 10, y + height + 2, 3, 0, 21, 15);

                } else {

                    g.drawImage(getImage(76), x + width + 10, y - 2, 0);

                    drawGlyphText(g,"翻页", x + width + 8, y + 15 - 2, 11, 2);

                    drawTile(g,0,getImage(76), x + width + 10, y + 15 + 48 + 2, 3, 0, 21, 15);

                }

            }

        }

    }


    /**
     * Draws four stacked buttons 70 px apart, each with label frame 0 to 3. Any confirmation
     * dialog is drawn afterwards so it covers the buttons. If both flags are set, the return
     * dialog covers the save dialog.
     */
    private void paintConfirms(Graphics g) {

        for (int index = 0; index < 4; ++index) {

            g.drawImage(getImage(70), 116, 150 + index * 70, 0);

            drawTile(g,index, getImage(30), 133, 159 + index * 70, 0, 0, 94, 23);

        }

        if (confirmSave) {


            fillBlock(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

            drawOutlinedText(g, "是否保存并替换原有存档？",
                    (360 - textFont.stringWidth("是否保存并替换原有存档？")) / 2, DIALOG_TEXT_Y);

        }

       
        if (confirmReturn) {


            fillBlock(g, 0, DIALOG_Y, 360, DIALOG_HEIGHT);

            drawOutlinedText(g, "是否返回主菜单?",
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
    private void handleMenuInput()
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

                    saveProgress2();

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
    private void paintFade(Graphics g)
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
}
