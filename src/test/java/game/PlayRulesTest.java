package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.SOFT_LEFT;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.call;
import static game.Phone.callOn;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.keys;
import static game.Phone.set;
import static game.Phone.tap;
import static game.Phone.waitFor;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules play rests on: digging, unlocking, the counts at the drain, the scene-script opcodes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {

    private static void toGridFromLevel() throws Exception {
        key(SOFT_LEFT);
        waitScreen(21);
        keys(DOWN, DOWN, FIRE); // 选择关卡
        waitScreen(34);
    }

    @Test
    public void a_digPlusCellsAndCornersOnTheDiagonalsButNeverStoneOrDrain() throws Exception {
        Phone.menu();
        boolean[][] open = (boolean[][]) get("levelUnlocked");
        open[0][1] = open[0][4] = open[3][4] = true; // levels 2, 5 and 20 for the tests below
        call("saveProgress");
        Play.toGrid();
        Play.enter(4); // level 5: level 1's map without its script
        short[][] t = Play.tiles();
        // rows 35..37 x cols 5..7, dry dirt: a dirt centre among dirt, stone, drain tiles and a corner
        short[][] before = {{1, 1, 15}, {3, 1, 10}, {97, 5, 6}};
        for (int r = 0; r < 3; r++) {
            System.arraycopy(before[r], 0, t[35 + r], 5, 3);
        }
        call("updateTileNeighbors", 6 * 8 + 3, 36 * 8 + 3);
        // plus: dirt dug, stone and drain kept; diagonals: dirt -> its corner (96 up-left), a
        // corner of another diagonal -> dug (two digs meet), drain edge and stone kept
        short[][] after = {{96, 20, 15}, {20, 20, 10}, {20, 5, 6}};
        for (int r = 0; r < 3; r++) {
            short[] row = new short[3];
            System.arraycopy(t[35 + r], 5, row, 0, 3);
            assertArrayEquals("row " + (35 + r), after[r], row);
        }
        call("updateTileNeighbors", 6 * 8 + 3, 37 * 8 + 3); // a stone centre digs nothing
        for (int col = 5; col <= 7; col++) {
            assertEquals("below the stone centre", 1, t[38][col]);
        }
        tap(4, 300); // a tap on the stone border, beside dirt (row 37): nothing
        Thread.sleep(200);
        assertEquals(5, t[37][0]);
        for (int row = 36; row <= 38; row++) {
            assertEquals(1, t[row][1]);
        }
    }

    /** The result screen's ways out; each unlocks the next level, [row + 1][0] after a row's last. */
    @Test
    public void b_finishingLevel5UnlocksLevel6OnTheNextRowByEveryWayOut() throws Exception {
        boolean[][] open = (boolean[][]) get("levelUnlocked");
        // name, key or touch point, then the screen it leads to and the level played there (-1: none)
        Object[][] ways = {{"replay", 94, 526, 10, 4}, {"grid by key", SOFT_LEFT, 34, -1},
            {"grid", 179, 591, 34, -1}, {"next by key", SOFT_RIGHT, 10, 5}, {"next", 269, 526, 10, 5}};
        for (Object[] way : ways) {
            if (Phone.screen() == 10 && (Integer) get("currentLevel") != 4) {
                toGridFromLevel();
            }
            if (Phone.screen() == 34) {
                Play.enter(4);
            }
            open[1][0] = false;
            set("levelWon", true); // level 5 won
            waitScreen(37);
            if (way.length == 5) {
                tap((Integer) way[1], (Integer) way[2]);
            } else {
                key((Integer) way[1]);
            }
            int screen = (Integer) way[way.length - 2];
            waitScreen(screen);
            assertTrue(way[0] + " unlocked level 6", open[1][0]);
            if (screen == 10) {
                assertEquals((String) way[0], way[way.length - 1], get("currentLevel"));
            }
        }
        toGridFromLevel();
        Play.enter(19);
        set("levelWon", true); // the last level won: next leads to the grid
        waitScreen(37);
        tap(269, 526);
        waitScreen(34);
        assertEquals(19, get("currentLevel"));
    }

    /** Covers the canvas (as a call would), so nothing runs while sprites are moved by hand. */
    static void hold() throws Exception {
        Phone.display().setCurrent(new Form("call"));
        waitFor("pause", 3000, () -> (Boolean) get("paused"));
    }

    static void release() throws Exception {
        Phone.display().setCurrent((Displayable) Phone.canvas);
        Phone.waitShown(Phone.canvas);
        key(SOFT_RIGHT);
    }

    private static void onDrain(Object sprite, Object drain) throws Exception {
        // the drain's box is the row above it, x -24..32 round it
        Phone.set(sprite, "posX", Play.x(drain));
        Phone.set(sprite, "posY", Play.y(drain) - 12);
    }

    @Test
    public void c_thirtySixDropsAtTheDrainWinPoisonThereLoses() throws Exception {
        Play.enter(1); // level 2: water and poison
        hold();
        Object drain = Play.sprites(10).get(0);
        List<Object> drops = Play.sprites(4);
        set("drainedDrops", 34);
        onDrain(drops.get(0), drain);
        callOn(drain, "update");
        assertEquals("one drop, one count", 35, get("drainedDrops"));
        assertFalse("35 don't win", (Boolean) get("levelWon"));
        assertTrue("the counted drop is taken away", ((Integer) Phone.get(drops.get(0), "flags") & 64) != 0);
        callOn(get("sprites"), "remove", drops.get(0)); // as the frame's painting does
        onDrain(drops.get(1), drain);
        callOn(drain, "update");
        assertEquals(36, get("drainedDrops"));
        assertTrue("36 win", (Boolean) get("levelWon"));
        assertFalse((Boolean) get("levelLost"));
        set("levelWon", false);
        set("drainedDrops", 0);
        callOn(get("sprites"), "remove", drops.get(1));
        Object poison = Play.sprites(6).get(0);
        int px = Play.x(poison), py = Play.y(poison);
        callOn(drain, "update");
        assertFalse("poison away from the drain", (Boolean) get("levelLost"));
        onDrain(poison, drain);
        callOn(drain, "update");
        assertTrue("poison at the drain loses", (Boolean) get("levelLost"));
        Phone.set(poison, "posX", px);
        Phone.set(poison, "posY", py);
        set("levelLost", false);
        release();
        toGridFromLevel();
    }

    @Test
    public void d_scriptRegistersJumpsAndWaits() throws Exception {
        short[] reg = (short[]) get("registers");
        reg[10] = reg[11] = reg[12] = reg[13] = 0;
        short[][] script = {
            {0, 10, 0, 0, 3}, // 0: r10 = 3
            {0, 11, 1, 0, 1}, // 1: r11 += 1
            {0, 10, 2, 0, 1}, // 2: r10 -= 1
            {1, 10, 4, 0, 0, 0}, // 3: r10 == 0 ? on : back to command 0 + 1
            {2, 5}, // 4: jump to command 5 + 1
            {0, 12, 0, 0, 99}, // 5: skipped
            {0, 12, 0, 1, 0, 11}, // 6: r12 = r11 (a register operand)
            {5, 0, 1, 0, 1}, // 7: toast with string 1, waits until it closes
            {0, 13, 0, 0, 1}}; // 8: r13 = 1, the last command
        set("scripts", new short[][][] {script});
        set("scriptIds", new short[] {7});
        call("startScript", 0, -1);
        call("stepScript");
        assertEquals("looped three times", 3, reg[11]);
        assertEquals(0, reg[10]);
        assertEquals("the jump skipped command 5", 3, reg[12]);
        assertTrue("waiting on the toast", (Boolean) get("scriptRunning"));
        assertTrue((Boolean) get("toastVisible"));
        assertEquals("帮小恐龙挖出一条水道吧！", get("toastText"));
        call("stepScript");
        assertEquals("still waiting", 0, reg[13]);
        key(FIRE);
        call("stepScript");
        assertEquals(1, reg[13]);
        assertFalse("the script ended", (Boolean) get("scriptRunning"));
        assertEquals("and it stays on the grid", 34, Phone.screen());
    }

    /** Level 1's script runner (id 7) on a cutscene path whose first keyframe comes after tick 0. */
    @Test
    public void e_aCutsceneSpriteWaitsForItsFirstKeyframe() throws Exception {
        Play.enter(0);
        Play.closeScript();
        hold();
        Object runner = call("findSpriteById", 7);
        // one area of 3 ticks: keyframes (time, frame, -, x, y, flags) at tick 1 (50,60) and tick 3 (70,80)
        set("cutsceneCount", 1);
        set("cutsceneLengths", new short[] {3});
        set("cutsceneSpriteCounts", new short[] {1});
        set("cutsceneSpriteIds", new short[][] {{7}});
        set("cutsceneKeyframes", new byte[][][] {{{0, 1, 0, 0, 0, 0, 50, 0, 60, 0, 0, 3, 0, 0, 0, 0, 70, 0, 80, 0}}});
        callOn(runner, "startCutscene");
        Thread ticks = new Thread(() -> {
            try {
                for (int i = 0; i < 3; i++) {
                    callOn(runner, "advanceCutscene");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ticks.setDaemon(true);
        ticks.start();
        ticks.join(3000);
        assertFalse("the cutscene hung", ticks.isAlive());
        assertEquals(70, Play.x(runner));
        assertEquals(80, Play.y(runner));
        release();
        toGridFromLevel();
    }

    /** Without the off-screen buffer the camera still slides, at most 30 pixels a step on both axes. */
    @Test
    public void e_cameraSlidesThirtyPixelsAStepWithoutTheBuffer() throws Exception {
        Object buffer = get("backBuffer");
        int width = (Integer) get("mapPixelWidth"), height = (Integer) get("mapPixelHeight");
        set("useBackBuffer", false);
        set("backBuffer", null);
        set("mapPixelWidth", 1000);
        set("mapPixelHeight", 1300);
        set("viewportX", 0);
        set("viewportY", 0);
        set("cameraTargetX", 180 + 60); // the focus 60 pixels right of and below the view
        set("cameraTargetY", (Integer) get("cameraOffsetY") + 60);
        try {
            call("updateCamera", false);
            assertEquals(30, get("viewportX"));
            assertEquals(30, get("viewportY"));
        } finally {
            set("useBackBuffer", true);
            set("backBuffer", buffer);
            set("mapPixelWidth", width);
            set("mapPixelHeight", height);
        }
    }

    /** An options list of two labels, null for the unused ones, over a level; fire closes it. */
    @Test
    public void f_optionsWithUnusedLabelsLeftNull() throws Exception {
        Play.enter(4);
        call("showOptions", 2, "", "a", "b", null, null);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) get("options"));
        waitScreen(22);
        key(FIRE);
        waitScreen(10);
        toGridFromLevel();
    }
}
