/*
 * Plays level 1 through a single run of the game: JUnit's name-ascending order runs a to f in
 * turn, and each test starts from the state the previous one left, so a enters the level, b closes
 * its script, c digs, d feeds a duck, e digs the shaft and f waits for the win. Pixel checks
 * compare the shown frame with colour(imageId), since each placeholder image is one flat colour.
 */
package game;

import static game.Phone.FIRE;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.tap;
import static game.Phone.waitFor;
import static game.Play.colour;
import static game.Play.pixel;
import static game.Play.sprites;
import static game.Play.tiles;
import static game.Play.x;
import static game.Play.y;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 (screen 10) played from the grid to its win, in one run of game.Main. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    // image ids (ResourcePaths): dirt, dug cell, corner, stone, drop, duck, drain, dinosaur, HUD restart, HUD pause
    static final int CLAY = 7, DUG = 45, STONE = 61, WATER = 81, DUCK = 28, DRAIN = 56, DINO = 84, RESTART = 55,
        PAUSE = 53;
    /** Corner tiles 96..99 and their images. */
    static final int[] CORNER = {4, 6, 3, 5};

    @Test
    public void a_levelShowsTheMapAndItsSprites() throws Exception {
        Play.toGrid();
        Play.enter(0);
        // Indexed by sprite kind, so the array covers kinds 0 to 12; kind 4 is drops, 8 ducks, 10
        // the drain and 11 the dinosaur, as the calls to Play.sprites below use them.
        int[] count = new int[13];
        for (Object s : sprites()) {
            count[(Integer) Phone.get(s, "kind")]++;
        }
        // 60 pocket drops + 2 x 6 duck-pocket drops, 2 ducks, the tub meter, the drain, the dinosaur
        assertArrayEquals(new int[] {0, 0, 0, 0, 72, 0, 0, 0, 2, 1, 1, 1, 0}, count);
        // Tile 1 is dirt; row 27, column 22 is the middle of the lid over the water.
        assertEquals("the lid", 1, tiles()[27][22]);
        // the script holds the water still while it runs, so the sprites stay where the frame shows them
        waitFor("the script", 3000, () -> (Boolean) get("scriptRunning"));
        int[] f = Phone.frame();
        // Point (180,220) is column 22 (180 / 8) and row 27 (220 / 8), the lid tile checked above.
        assertEquals("dirt lid", colour(CLAY), pixel(f, 180, 220));
        assertEquals("stone wall of the pocket", colour(STONE), pixel(f, 164, 100));
        for (Object drop : Play.sprites(4)) {
            // its top row: a duck drawn below a pocket covers the rest of the pocket's lowest drops
            assertEquals("drop at " + x(drop) + "," + y(drop), colour(WATER), pixel(f, x(drop) + 4, y(drop)));
        }
        for (Object duck : Play.sprites(8)) {
            assertEquals("duck", colour(DUCK), pixel(f, x(duck) + 4, y(duck) - 4));
        }
        Object drain = Play.sprites(10).get(0), dino = Play.sprites(11).get(0);
        assertEquals("drain", colour(DRAIN), pixel(f, x(drain), y(drain) + 4));
        assertEquals("dinosaur", colour(DINO), pixel(f, x(dino) - 6, y(dino) - 4));
        assertEquals("HUD restart button", colour(RESTART), pixel(f, 268, 24));
        assertEquals("HUD pause button", colour(PAUSE), pixel(f, 316, 23));
    }

    @Test
    public void b_scriptedToastThenMessageBoxShowAndClose() throws Exception {
        // Relies on test a having left level 1 with its script running.
        waitFor("the toast", 3000, () -> (Boolean) get("toastVisible"));
        assertEquals("帮小恐龙挖出一条水道吧！", get("toastText"));
        // The drops' heights are read twice, 300 ms apart; equal lists show the water held still,
        // which also needs the sprite list to keep its order.
        List<Integer> before = dropRows();
        Thread.sleep(300);
        assertEquals("the water waits for the script", before, dropRows());
        key(FIRE);
        assertFalse("fire closed the toast", (Boolean) get("toastVisible"));
        waitFor("the message box", 3000, () -> (Boolean) get("boxVisible"));
        assertEquals("小恐龙", get("speakerName"));
        assertEquals("好想洗个热水澡！快把水引到我的浴缸里吧。", ((String[]) get("markupParts"))[0]);
        waitFor("the whole text", 5000,
            () -> (Integer) get("revealedChars") >= ((char[][]) get("charRows"))[0].length);
        // The tap is given only after revealedChars covers the whole first row of charRows, as
        // Play.closeScript also does.
        tap(180, 400);
        waitFor("the box closed", 3000, () -> !(Boolean) get("boxVisible"));
        waitFor("the script's end", 3000, () -> !(Boolean) get("scriptRunning"));
        assertNull(get("speakerName"));
    }

    /**
     * Returns the drops' posY values in the order Play.sprites(4) gives them.
     */
    private static List<Integer> dropRows() throws Exception {
        List<Integer> rows = new ArrayList<>();
        for (Object drop : Play.sprites(4)) {
            rows.add(y(drop));
        }
        return rows;
    }

    @Test
    public void c_tapOnDirtDigsItWithCornersOnTheDiagonals() throws Exception {
        // The game's own tile array, so waitFor sees the dig as soon as the frame loop makes it.
        short[][] t = tiles();
        assertEquals(1, t[37][1]);
        // x 12 / 8 = column 1 and y 300 / 8 = row 37, hence the dirt check on t[37][1] just above.
        tap(12, 300); // row 37, column 1, beside the stone border (column 0)
        waitFor("the dig", 2000, () -> t[37][1] == 20);
        int[][] dug = {{37, 1}, {36, 1}, {38, 1}, {37, 2}};
        int[][] corners = {{36, 2, 97}, {38, 2, 99}};
        int[][] stone = {{36, 0}, {37, 0}, {38, 0}};
        // Play.shows returns its last frame even when the check never passes, and the assertions
        // below then report what differs.
        int[] f = Play.shows("the dig", frame -> pixel(frame, 12, 300) == colour(DUG));
        for (int[] c : dug) {
            assertEquals("dug " + c[0] + "," + c[1], 20, t[c[0]][c[1]]);
            // Each cell is 8 pixels square, so column * 8 + 4 and row * 8 + 4 give its centre on
            // screen.
            assertEquals(colour(DUG), pixel(f, c[1] * 8 + 4, c[0] * 8 + 4));
        }
        for (int[] c : corners) {
            assertEquals("corner " + c[0] + "," + c[1], c[2], t[c[0]][c[1]]);
            // CORNER is indexed by tile minus 96, so tile 97 uses CORNER[1] and tile 99 uses
            // CORNER[3].
            assertEquals(colour(CORNER[c[2] - 96]), pixel(f, c[1] * 8 + 4, c[0] * 8 + 4));
        }
        for (int[] c : stone) {
            assertEquals("stone " + c[0] + "," + c[1], 5, t[c[0]][c[1]]);
            assertEquals(colour(STONE), pixel(f, c[1] * 8 + 4, c[0] * 8 + 4));
        }
        assertEquals("the row below the corners stays dirt", 1, t[39][2]);
    }

    @Test
    public void d_duckTakingFiveDropsGivesAStar() throws Exception {
        // Test c dug only beside the border, so no duck has been fed yet.
        assertEquals(0, get("stars"));
        assertEquals(2, Play.sprites(8).size());
        tap(148, 356); // the lid of the left duck's pocket (6 drops)
        waitFor("a star", 8000, () -> (Integer) get("stars") == 1);
        List<Object> ducks = Play.sprites(8);
        assertEquals("the fed duck is gone", 1, ducks.size());
        assertEquals("the other duck", 208, x(ducks.get(0)));
        assertEquals("no second star", 1, get("stars"));
    }

    @Test
    public void e_dragDigsAShaftAndWaterFallsThroughIt() throws Exception {
        for (Object drop : Play.sprites(4)) {
            // Row 27 starts at y 216 and columns 21..23 span x 168..191, so any drop inside both
            // bounds would already be under the lid.
            assertTrue("no water below the lid yet", y(drop) < 27 * 8 || x(drop) < 168 || x(drop) >= 192);
        }
        // Play.line splits the 352 pixels from y 220 to 572 into 22 steps of 16 pixels, giving 23
        // drag points down x 180.
        Play.digShaft(Play.LID_Y);
        short[][] t = tiles();
        // Row 71 is the shaft's last cell, so the drag has reached its end once it reads 20.
        waitFor("the shaft", 3000, () -> t[71][22] == 20);
        for (int row = 27; row <= 71; row++) {
            for (int col = 21; col <= 23; col++) {
                int tile = t[row][col];
                // Tile 20 or tile 9 is accepted in every cell of the shaft.
                assertTrue("shaft cell " + row + "," + col + " is " + tile, tile == 20 || tile == 9);
            }
        }
        assertEquals("the drain is kept", 10, t[72][22]);
        waitFor("water through the shaft to the drain", 10000, () -> (Integer) get("drainedDrops") > 0);
    }

    @Test
    public void f_thirtySixDropsAtTheDrainWin() throws Exception {
        // Allows up to 20 seconds, since the water left by test e still has to reach the drain.
        waitFor("the result screen", 20000, () -> Phone.screen() == 37);
        assertTrue((Boolean) get("levelWon"));
        assertTrue("36 drops or more", (Integer) get("drainedDrops") >= 36);
        assertTrue("the win saved the progress", (Boolean) Phone.call("hasSaveRecord"));
    }
}
