package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.tap;
import static game.Phone.waitFor;
import static game.Phone.waitScreen;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

/**
 * Plays the levels as a user does, after their layout: level 1's clean
 * water sits in rows 7..26 x cols 21..23 under a dirt lid on row 27 (x 168..191, y 216..223); two
 * ducks wait in stone chambers whose 6-drop pockets open by a tap on their lids (148,356) and
 * (212,436); the drain is on row 72 (y 576) under the shaft, so a shaft dug down column 22 from
 * the lid to row 71 lets the water through. Also reads what the device shows.
 */
final class Play {
    static final int SHAFT_X = 180, LID_Y = 220, BOTTOM_Y = 572;

    private Play() {
    }

    /** From the menu (starting the game if needed), as a user: 进入游戏, the offer answered Back, the grid. */
    static void toGrid() throws Exception {
        Phone.menu();
        for (int i = 0; i < 5 && (Byte) get("mainMenuIndex") != 0; i++) {
            key(DOWN);
        }
        if ((Boolean) get("purchasePromptPending") && ((int[]) get("smsFlags"))[1] == 0) {
            key(FIRE);
            Phone.answer(Phone.offer(), "backCommand");
            Phone.waitShown(Phone.canvas);
            key(SOFT_RIGHT); // the offer's screen paused the game
        }
        key(FIRE);
        waitScreen(34);
    }

    /** The centre of a level's cell on the grid (level 0..19). */
    static int[] cell(int level) {
        return new int[] {25 + level % 5 * 66 + 21, 95 + level / 5 * 54 + 22};
    }

    /** Taps an open level on the grid and waits for it to be laid out. */
    static void enter(int level) throws Exception {
        int[] c = cell(level);
        tap(c[0], c[1]);
        waitScreen(10);
        waitFor("the level's sprites", 3000, () -> !sprites().isEmpty());
    }

    /** Level 1's scene script: the toast, closed with fire, then the message box, closed with a tap. */
    static void closeScript() throws Exception {
        waitFor("the toast", 5000, () -> (Boolean) get("toastVisible"));
        key(FIRE);
        waitFor("the message box", 5000, () -> (Boolean) get("boxVisible"));
        waitFor("the whole text", 5000,
            () -> (Integer) get("revealedChars") >= ((char[][]) get("charRows"))[0].length);
        tap(180, 400);
        waitFor("the script's end", 3000, () -> !(Boolean) get("scriptRunning") && !(Boolean) get("boxVisible"));
    }

    /** Pointer positions 16 px apart (one dig every other cell) from one point to another, both included. */
    static int[] line(int x0, int y0, int x1, int y1) {
        int n = Math.max(1, (Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) + 15) / 16);
        int[] xy = new int[2 * (n + 1)];
        for (int i = 0; i <= n; i++) {
            xy[2 * i] = x0 + (x1 - x0) * i / n;
            xy[2 * i + 1] = y0 + (y1 - y0) * i / n;
        }
        return xy;
    }

    /** Drags down column 22 from the given height to row 71, just above the drain. */
    static void digShaft(int fromY) throws Exception {
        Phone.drag(line(SHAFT_X, fromY, SHAFT_X, BOTTOM_Y));
    }

    /** Opens as many duck pockets as stars are wanted and waits for the stars. */
    static void feedDucks(int stars) throws Exception {
        int[][] lids = {{148, 356}, {212, 436}};
        for (int i = 0; i < stars; i++) {
            tap(lids[i][0], lids[i][1]);
        }
        waitFor(stars + " stars", 8000, () -> (Integer) get("stars") == stars);
    }

    /** Plays level 1 from its start to the result screen, with 0, 1 or 2 stars. */
    static void winLevel1(int stars) throws Exception {
        closeScript();
        feedDucks(stars);
        digShaft(LID_Y);
        waitFor("the result screen", 30000, () -> Phone.screen() == 37 && !(Boolean) get("inTransition"));
    }

    static short[][] tiles() throws Exception {
        return ((short[][][]) get("tileMap"))[0];
    }

    static List<Object> sprites() throws Exception {
        return Phone.items(get("sprites"));
    }

    static List<Object> sprites(int kind) throws Exception {
        List<Object> all = new ArrayList<>();
        for (Object s : sprites()) {
            if ((Integer) Phone.get(s, "kind") == kind && ((Integer) Phone.get(s, "flags") & 64) == 0) {
                all.add(s);
            }
        }
        return all;
    }

    static int x(Object sprite) throws Exception {
        return (Integer) Phone.get(sprite, "posX");
    }

    static int y(Object sprite) throws Exception {
        return (Integer) Phone.get(sprite, "posY");
    }

    // ---- what the device shows

    /** The colour of one of the game's images (the placeholders are one flat colour each). */
    static int colour(int imageId) throws Exception {
        int[] px = new int[1];
        ((Image) Phone.call("getImage", imageId)).getRGB(px, 0, 1, 0, 0, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static int pixel(int[] frame, int x, int y) {
        return frame[y * 360 + x];
    }

    /** Waits until the device shows a frame that passes the check, and returns it. */
    static int[] shows(String what, FrameCheck check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int[] f;
        while (!check.ok(f = Phone.frame())) {
            if (System.currentTimeMillis() > end) {
                return f; // the caller's assertions say what is wrong
            }
        }
        return f;
    }

    interface FrameCheck {
        boolean ok(int[] frame) throws Exception;
    }

    /*
     * The shipped digit strips and level badges are one flat colour, so the screen can't tell one
     * digit or badge from another. These put test strips in the game's image cache whose cells
     * differ by colour (red 0xE0 + cell index, green 0x11, blue 0xA5); the game draws them as it
     * draws its own.
     */

    private static final int MARK_G = 0x11, MARK_B = 0xA5;

    static void markCells(int imageId, int cellW, int cellH, int cells, boolean vertical) throws Exception {
        int w = vertical ? cellW : cellW * cells, h = vertical ? cellH * cells : cellH;
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = vertical ? y / cellH : x / cellW;
                rgb[y * w + x] = 0xFF000000 | (0xE0 + c) << 16 | MARK_G << 8 | MARK_B;
            }
        }
        ((Object[]) get("imageCache"))[imageId] = Image.createRGBImage(rgb, w, h, false);
    }

    /** The marked cell drawn at a point, or -1. */
    static int markAt(int[] frame, int x, int y) {
        int p = pixel(frame, x, y);
        return (p & 0xFFFF) == (MARK_G << 8 | MARK_B) && p >> 16 >= 0xE0 ? (p >> 16) - 0xE0 : -1;
    }

    /** Reads a number drawn with a marked digit strip ("0123456789/") along row y from x on. */
    static String number(int[] frame, int x, int y) {
        StringBuilder s = new StringBuilder();
        int last = -1, gap = 0;
        for (; x < 360 && gap < 6; x++) {
            int c = markAt(frame, x, y);
            if (c >= 0 && last < 0) {
                s.append("0123456789/".charAt(c));
            }
            gap = c < 0 && s.length() > 0 ? gap + 1 : 0;
            last = c;
        }
        return s.toString();
    }
}
