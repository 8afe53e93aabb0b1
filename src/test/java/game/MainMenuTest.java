/*
 * Drives the running game by keys and taps through Phone, then reads the canvas's fields by name
 * to check what changed. Screen numbers stand for where the game is: 4 the main menu, 6 help, 5
 * about, 7 settings and 34 the level grid. Menu entries 0..4 are 进入游戏, 设置, 帮助, 关于 and 退出.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.LEFT;
import static game.Phone.RIGHT;
import static game.Phone.SOFT_LEFT;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.UP;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.keys;
import static game.Phone.tap;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt's right soft key, then the main menu and the screens it opens, in one run of
 * game.Main (the game's state is static). Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * Runs before each test and fails at once if the last test left the canvas paused, because a
     * paused canvas ignores keys (test g).
     */
    @Before
    public void onMenu() throws Exception {
        Phone.menu();
        assertFalse("not paused", (Boolean) get("paused"));
    }

    private static int cursor() throws Exception {
        // mainMenuIndex is a byte field, so the boxed value is cast to Byte before it widens to
        // int.
        return (Byte) get("mainMenuIndex");
    }

    private static void cursorTo(int entry) throws Exception {
        // Five presses are enough for any of the five entries, since DOWN wraps from 4 to 0. The
        // assert catches an entry the cursor never reaches.
        for (int i = 0; i < 5 && cursor() != entry; i++) {
            key(DOWN);
        }
        assertEquals(entry, cursor());
    }

    private static Object[] text(String name) throws Exception {
        // The text fields are static, so get takes null for the object.
        return (Object[]) Phone.cls("unnamed.TextResources").getField(name).get(null);
    }

    /** The canvas came back from another screen paused; the right soft key resumes it. */
    private static void resume() throws Exception {
        // Waits until the canvas is shown again before checking paused; the right soft key must
        // then clear it.
        Phone.waitShown(Phone.canvas);
        assertTrue("paused while covered", (Boolean) get("paused"));
        key(SOFT_RIGHT);
        assertFalse((Boolean) get("paused"));
    }

    @Test
    public void a_promptRightSoftKeyLeavesSoundOff() throws Exception {
        // Phone.menu() answered the prompt with the right soft key.
        assertFalse((Boolean) get("soundEnabled"));
    }

    @Test
    public void b_menuByKeys() throws Exception {
        // Starts on entry 0 so that UP tests the wrap to the last entry.
        cursorTo(0);
        key(UP);
        assertEquals("up wraps to 退出", 4, cursor());
        key(DOWN);
        assertEquals("down wraps to 进入游戏", 0, cursor());
        // Two DOWNs from 0 reach entry 2, 帮助.
        keys(DOWN, DOWN);
        key(FIRE);
        waitScreen(6); // 帮助
        key(SOFT_RIGHT);
        waitScreen(4);
        // The back key returns with the cursor still on 帮助; UP then moves it to 设置, and '5' opens
        // it as FIRE would.
        assertEquals(2, cursor());
        key(UP);
        key('5');
        waitScreen(7); // 设置
        key(SOFT_RIGHT);
        waitScreen(4);
    }

    @Test
    public void c_menuByTouch() throws Exception {
        // Each pair is a button's y at x 178 and the screen it opens.
        int[][] buttons = {{251, 7}, {286, 6}, {331, 5}}; // 设置, 帮助, 关于
        for (int[] b : buttons) {
            tap(178, b[0]);
            waitScreen(b[1]);
            tap(40, 35); // the back button
            waitScreen(4);
        }
    }

    @Test
    public void d_settingsTurnMusicOnAndOff() throws Exception {
        cursorTo(1);
        key(FIRE);
        waitScreen(7);
        // FIRE turns sound on and starts track 0; '5' then turns it off again.
        key(FIRE);
        assertTrue("on", (Boolean) get("soundEnabled"));
        assertEquals(0, get("currentTrack"));
        key('5');
        assertFalse("off", (Boolean) get("soundEnabled"));
        // Taps at y 171 and 211 turn sound on and off.
        tap(180, 171);
        assertTrue("on by touch", (Boolean) get("soundEnabled"));
        tap(180, 211);
        assertFalse("off by touch", (Boolean) get("soundEnabled"));
        keys(UP, DOWN, LEFT, RIGHT, SOFT_LEFT);
        assertEquals("other keys do nothing here", 7, Phone.screen());
        key(SOFT_RIGHT);
        waitScreen(4);
    }

    private static void turnPages() throws Exception {
        // With one page, 1 % pages is 0, so every check still holds. With three pages, LEFT from
        // page 0 gives page 2. The page fields are bytes, so expected values are cast to byte.
        int pages = (Byte) get("pageCount");
        assertTrue(pages >= 1);
        assertEquals((byte) 0, get("currentPage"));
        key(LEFT);
        assertEquals("left from the first page wraps to the last", (byte) (pages - 1), get("currentPage"));
        key(RIGHT);
        assertEquals("right from the last page wraps to the first", (byte) 0, get("currentPage"));
        key(RIGHT);
        assertEquals((byte) (1 % pages), get("currentPage"));
        key(LEFT);
        assertEquals((byte) 0, get("currentPage"));
    }

    @Test
    public void e_helpAndAboutShowTextInPages() throws Exception {
        cursorTo(2);
        key(FIRE);
        waitScreen(6);
        assertArrayEquals(text("helpText"), (Object[]) get("lines"));
        turnPages();
        key(SOFT_RIGHT);
        waitScreen(4);
        cursorTo(3);
        key(FIRE);
        waitScreen(5);
        assertArrayEquals(text("gameInfo"), (Object[]) get("lines"));
        turnPages();
        tap(40, 35);
        waitScreen(4);
    }

    private static void popsUp(String message) throws Exception {
        // Waits until the popup is open and its lines, joined, equal message. FIRE must then close
        // it and leave messageQueue empty.
        Phone.waitFor(message, 3000, () -> (Boolean) get("popupOpen")
            && String.join("", (String[]) get("popupLines")).equals(message));
        key(FIRE);
        assertFalse("closed", (Boolean) get("popupOpen"));
        assertEquals("message queue emptied", 0, Phone.get(get("messageQueue"), "size"));
    }

    @Test
    public void f_secretSequencesPopUpTheirMessage() throws Exception {
        cursorTo(2); // on 帮助 the digits do nothing else (on the menu 5 would start the game)
        key(FIRE);
        waitScreen(6);
        // Each digit sequence queues its own message.
        keys('5', '2', '0');
        popsUp("你爱谁啊?");
        keys('1', '3', '1', '4');
        popsUp("真的假的?");
        assertEquals(6, Phone.screen());
        key(SOFT_RIGHT);
        waitScreen(4);
    }

    @Test
    public void g_coveredCanvasPausesAndRightSoftKeyResumes() throws Exception {
        // Covering the canvas with another screen pauses it; showing it again leaves it paused.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("pause", 3000, () -> (Boolean) get("paused"));
        Phone.display().setCurrent((Displayable) Phone.canvas);
        Phone.waitShown(Phone.canvas);
        int before = cursor();
        // None of these keys may move the cursor, change the screen or unpause.
        keys(DOWN, FIRE, SOFT_LEFT);
        assertTrue("still paused", (Boolean) get("paused"));
        assertEquals("keys do nothing while paused", before, cursor());
        assertEquals(4, Phone.screen());
        resume();
        key(DOWN);
        assertEquals((before + 1) % 5, cursor());
    }

    private static Form offer() throws Exception {
        // The offer form's third item must show tipTexts[1].
        Form f = Phone.offer();
        assertEquals(text("tipTexts")[1], ((StringItem) f.get(2)).getText());
        return f;
    }

    @Test
    public void h_startOffersLevelsThenOpensTheGrid() throws Exception {
        cursorTo(0);
        key(FIRE);
        // After buyCommand: back on the menu, smsFlags[1] still 0 and the offer armed again.
        Phone.answer(offer(), "buyCommand"); // the stand-in answers unpaid
        resume();
        waitScreen(4);
        assertEquals(0, ((int[]) get("smsFlags"))[1]);
        assertTrue("offer re-armed", (Boolean) get("purchasePromptPending"));
        // The touch target for 进入游戏 opens the offer again; backCommand clears
        // purchasePromptPending, so '5' then opens the grid directly.
        tap(179, 201); // 进入游戏 by touch: the offer again
        Phone.answer(offer(), "backCommand");
        resume();
        assertEquals(4, Phone.screen());
        assertFalse((Boolean) get("purchasePromptPending"));
        key('5');
        waitScreen(34);
        key(SOFT_RIGHT);
        waitScreen(4);
    }
}
