/*
 * Checks restart, pause and the pause menu on level 1, running in name order in one game. Test a
 * enters the level and the following tests continue in it. Test e leaves to the grid, so f enters
 * again. A dig turns the marked tile from 1 to 20; a restart lays the map out again, bringing it
 * back to 1.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.SOFT_LEFT;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.keys;
import static game.Phone.tap;
import static game.Phone.waitFor;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The HUD's restart (255,10) and pause (290,10) buttons, the soft keys in play, and the pause
 * menu (screen 21: 继续游戏, 声音设置, 选择关卡, 返回菜单 at y 150, 220, 290, 360), on level 1.
 * A dig at (12,300) marks the level: a restart lays the map out again and fills it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static int mark() throws Exception {
        // Tiles are 8 px, so the dig tap at (12,300) lands on column 12/8 = 1 and row 300/8 = 37.
        return Play.tiles()[37][1];
    }

    private static void dig() throws Exception {
        tap(12, 300);
        waitFor("the dig", 2000, () -> mark() == 20);
    }

    private static void restarted() throws Exception {
        // A restart counts as done only when the level is back on screen 10, out of its
        // transition, with a map whose mark is 1 again.
        waitFor("the level laid out again", 5000, () -> Phone.screen() == 10 && !(Boolean) get("inTransition")
            && get("tileMap") != null && mark() == 1);
        Play.closeScript(); // level 1's script runs again from the start
    }

    @Test
    public void a_hudRestartButtonRestartsTheLevel() throws Exception {
        Play.toGrid();
        Play.enter(0);
        Play.closeScript();
        dig();
        // This point lies inside the restart button.
        tap(268, 24);
        restarted();
    }

    @Test
    public void b_rightSoftKeyRestartsTheLevel() throws Exception {
        dig();
        key(SOFT_RIGHT);
        restarted();
    }

    @Test
    public void c_hudPauseButtonPausesAndThePauseMenuResumes() throws Exception {
        dig();
        tap(316, 23);
        waitScreen(21);
        // Frames must not advance while the pause menu shows; after resuming they must.
        int frames = (Integer) get("frameCount");
        Thread.sleep(300);
        assertEquals("the level stands still", frames, get("frameCount"));
        tap(182, 171); // 继续游戏
        waitScreen(10);
        waitFor("the level going on", 2000, () -> (Integer) get("frameCount") > frames);
        assertEquals("the same level, as it was", 20, mark());
        key(SOFT_LEFT); // the left soft key pauses too; back resumes
        waitScreen(21);
        key(SOFT_RIGHT);
        waitScreen(10);
        assertEquals(20, mark());
    }

    @Test
    public void d_pauseMenuOpensSettingsAndComesBack() throws Exception {
        key(SOFT_LEFT);
        waitScreen(21);
        // DOWN, FIRE picks 声音设置. Back from settings returns to the pause menu, not the main menu.
        keys(DOWN, FIRE);
        waitScreen(7);
        key(FIRE);
        assertTrue("sound on from the pause menu's settings", (Boolean) get("soundEnabled"));
        key('5');
        assertFalse((Boolean) get("soundEnabled"));
        key(SOFT_RIGHT);
        waitScreen(21);
        tap(182, 241); // 声音设置 by touch, then the back button
        waitScreen(7);
        tap(40, 35);
        waitScreen(21);
        key(FIRE); // 继续游戏
        waitScreen(10);
        assertEquals("the level kept", 20, mark());
    }

    @Test
    public void e_pauseMenuGoesToTheLevelGrid() throws Exception {
        key(SOFT_LEFT);
        waitScreen(21);
        // 选择关卡 puts the level away, leaving the sprite list empty.
        keys(DOWN, DOWN, FIRE);
        waitScreen(34);
        assertTrue("the level is put away", Play.sprites().isEmpty());
    }

    @Test
    public void f_pauseMenuSavesAndGoesToTheMainMenu() throws Exception {
        // Re-enters level 1 because e left it. No progress record exists until 返回菜单 saves one.
        Play.enter(0);
        Play.closeScript();
        assertFalse("nothing saved yet", (Boolean) Phone.call("hasSaveRecord"));
        tap(316, 23);
        waitScreen(21);
        tap(182, 381); // 返回菜单
        waitScreen(4);
        assertTrue("saved", (Boolean) Phone.call("hasSaveRecord"));
        assertTrue(Play.sprites().isEmpty());
    }
}
