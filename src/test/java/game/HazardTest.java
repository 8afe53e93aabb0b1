package game;

import static game.Phone.get;
import static game.Phone.waitFor;
import static game.Play.sprites;
import static game.Play.tiles;
import static game.Play.x;
import static game.Play.y;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 2's hazards: a poison pocket (rows 30..33 x cols 25..27) whose dirt
 * floor opens at (196,276), next to the shaft's column; a bomb at row 62, column 9 (x 72, y 496).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardTest {

    @Before
    public void inLevel2() throws Exception {
        if (Phone.canvas == null) {
            Phone.menu();
            ((boolean[][]) get("levelUnlocked"))[0][1] = true; // as if level 1 were won
            Phone.call("saveProgress");
        }
        if (Phone.screen() != 10) {
            Play.toGrid();
            Play.enter(1);
        }
        waitFor("level 2", 3000, () -> (Integer) get("currentLevel") == 1 && sprites(6).size() == 12);
    }

    @Test
    public void a_poisonReachingTheDrainLosesAndTheLevelRestarts() throws Exception {
        Play.digShaft(284); // from row 35, below the lid: only the poison can reach the shaft
        waitFor("the shaft", 3000, () -> tile(71, 22) == 20);
        Phone.tap(196, 276); // the poison pocket's floor, beside the shaft
        // the loss restarts the level at once: levelLost lasts a frame, then the map is laid out anew
        waitFor("the loss", 15000, () -> (Boolean) get("levelLost") || tile(50, 22) == 1);
        waitFor("level 2 again", 5000, () -> Phone.screen() == 10 && !(Boolean) get("inTransition")
            && tile(50, 22) == 1 && sprites(6).size() == 12);
        assertEquals("the poison pocket's floor is back", 1, tile(34, 24));
        assertEquals("the poison is back in its pocket", 12, countPoisonIn(25 * 8, 28 * 8, 30 * 8, 34 * 8));
        assertEquals(0, get("drainedDrops"));
        assertFalse((Boolean) get("levelLost"));
    }

    private static int tile(int row, int col) throws Exception {
        short[][][] map = (short[][][]) get("tileMap");
        return map == null ? -1 : map[0][row][col];
    }

    private static int countPoisonIn(int x0, int x1, int y0, int y1) throws Exception {
        int n = 0;
        for (Object p : sprites(6)) {
            n += x(p) >= x0 && x(p) < x1 && y(p) >= y0 && y(p) < y1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void b_waterTouchingTheBombSetsItOffAndTheBlastClearsWhatItReaches() throws Exception {
        Object bomb = sprites(7).get(0);
        assertEquals(72, x(bomb));
        assertEquals(496, y(bomb));
        // a shaft from the lid to row 61, then a channel along row 62 west to the bomb's side
        Phone.drag(Play.line(Play.SHAFT_X, Play.LID_Y, Play.SHAFT_X, 492));
        Phone.drag(Play.line(180, 500, 84, 500));
        waitFor("the fuse", 15000, () -> (Integer) Phone.callOn(bomb, "getAction") >= 1);
        waitFor("the blast", 3000, () -> (Integer) Phone.callOn(bomb, "getAction") == 2);
        // sprites the blast reaches (its box is 104 px square round the bomb)
        List<Object> reached = new ArrayList<>();
        for (Object s : sprites()) {
            if (s != bomb && x(s) + 8 > 24 && x(s) < 128 && y(s) + 8 > 448 && y(s) < 552) {
                reached.add(s);
            }
        }
        waitFor("the bomb gone", 3000, () -> sprites(7).isEmpty());
        short[][] t = tiles();
        for (int row = 56; row <= 68; row++) {
            for (int col = 3; col <= 15; col++) {
                assertEquals("cell " + row + "," + col + " cleared", 20, t[row][col]);
            }
        }
        assertEquals("outside the blast", 1, t[62][2]);
        assertEquals("outside the blast", 1, t[55][9]);
        List<Object> left = sprites();
        for (Object s : reached) {
            assertFalse("a sprite in the blast survived", left.contains(s));
        }
        assertTrue("the level goes on", Phone.screen() == 10);
    }

    @Test
    public void c_oneBlastTickTakesEverySpriteItReaches() throws Exception {
        Phone.key(Phone.SOFT_RIGHT); // restart: the bomb again
        waitFor("level 2 again", 8000, () -> Phone.screen() == 10 && !(Boolean) get("inTransition") && sprites(7).size() == 1);
        PlayRulesTest.hold();
        Object bomb = sprites(7).get(0);
        List<Object> all = sprites();
        int i = all.indexOf(Play.sprites(4).get(0));
        List<Object> pair = all.subList(i, i + 2); // two drops side by side in the list, put on the bomb
        for (Object drop : pair) {
            assertEquals(4, Phone.get(drop, "kind"));
            Phone.set(drop, "posX", x(bomb));
            Phone.set(drop, "posY", y(bomb));
        }
        Phone.callOn(bomb, "startAction", 2, false);
        Phone.callOn(bomb, "update");
        List<Object> left = sprites();
        for (Object drop : pair) {
            assertFalse("a drop on the bomb survived the blast's tick", left.contains(drop));
        }
        PlayRulesTest.release();
    }
}
