package game;

import static game.Phone.FIRE;
import static game.Phone.LEFT;
import static game.Phone.RIGHT;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.call;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.tap;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level grid (screen 34), reached from the main menu as a user does, in one run of game.Main. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelGridTest {

    /** Back to the grid from a level: pause, then 选择关卡 (the pause menu's third entry). */
    private static void leaveLevel() throws Exception {
        if ((Integer) get("currentLevel") == 0) {
            Play.closeScript(); // keys go to level 1's toast and box while they show
        }
        key(Phone.SOFT_LEFT);
        waitScreen(21);
        Phone.keys(Phone.DOWN, Phone.DOWN, FIRE);
        waitScreen(34);
    }

    @Test
    public void a_backSavesAndReturnsToTheMenu() throws Exception {
        Play.toGrid();
        assertFalse("a fresh phone has no progress record", (Boolean) call("hasSaveRecord"));
        key(SOFT_RIGHT);
        waitScreen(4);
        assertTrue("back saved the progress", (Boolean) call("hasSaveRecord"));
        Play.toGrid();
        tap(40, 35); // the back button
        waitScreen(4);
    }

    @Test
    public void b_onlyUnlockedLevelsOpenByKeys() throws Exception {
        Play.toGrid();
        key(RIGHT); // level 2, locked on a fresh phone
        assertEquals(1, get("cursorCol"));
        key(FIRE);
        Thread.sleep(400);
        assertEquals("a locked level doesn't open", 34, Phone.screen());
        key(LEFT);
        key(FIRE);
        waitScreen(10);
        assertEquals("level 1", 0, get("currentLevel"));
        leaveLevel();
    }

    @Test
    public void c_onlyUnlockedLevelsOpenByTouch() throws Exception {
        for (int level : new int[] {1, 5, 19}) {
            int[] c = Play.cell(level);
            tap(c[0], c[1]);
            Thread.sleep(300);
            assertEquals("level " + (level + 1) + " is locked", 34, Phone.screen());
        }
        Play.enter(0);
        assertEquals(0, get("currentLevel"));
        leaveLevel();
    }

    /** Progress as a saved record holds it: levels 1..4 open, with 3, 2, 1 and 0 best stars. */
    private static void progress() throws Exception {
        int[] best = (int[]) get("bestScores");
        boolean[][] open = (boolean[][]) get("levelUnlocked");
        for (int level = 0; level < 4; level++) {
            open[0][level] = true;
            best[level] = 3 - level;
        }
        call("saveProgress");
    }

    @Test
    public void d_eachLevelShowsItsBestStars() throws Exception {
        progress();
        key(SOFT_RIGHT);
        waitScreen(4);
        Play.toGrid(); // loads the record
        Play.markCells(36, 43, 44, 5, true); // badge frames 0..4: 3, 2, 1, 0 stars, locked
        int[] expected = {0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
        int[] f = Play.shows("the badges", frame -> badges(frame)[19] == 4);
        int[] shown = badges(f);
        for (int level = 0; level < 20; level++) {
            assertEquals("level " + (level + 1) + "'s badge", expected[level], shown[level]);
        }
        int[] c = Play.cell(3);
        tap(c[0], c[1]);
        waitScreen(10);
        assertEquals("the 0-star level 4 is open too", 3, get("currentLevel"));
        leaveLevel();
    }

    private static int[] badges(int[] frame) {
        int[] b = new int[20];
        for (int level = 0; level < 20; level++) {
            // the badge's lower right, clear of the level number
            b[level] = Play.markAt(frame, 25 + level % 5 * 66 + 40, 95 + level / 5 * 54 + 38);
        }
        return b;
    }
}
