/*
 * Checks, from the main menu that is reached before each test, the rules menu handling rests on:
 * how device key codes become game bits and how each screen mask is their union, that a held key
 * acts once, that a transition swaps screens only at its end and drops keys meanwhile, that the
 * save record is one fixed-size record that loads back, that a paid offer opens every level, and
 * how animation and tune loading behave after other data was read. Tests run in name order, and e_
 * returns to the menu at its end.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.FIRE;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.call;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.set;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the menu jobs rest on: key masks, transitions, the save record, the offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @Before
    public void onMenu() throws Exception {
        Phone.menu();
    }

    /**
     * mainMenuIndex is a byte field, so it is unboxed as Byte and widened to the menu position.
     */
    private static int cursor() throws Exception {
        return (Byte) get("mainMenuIndex");
    }

    @Test
    public void a_keyMasks() throws Exception {
        // device key code -> game bit; the screens test these masks: up 260, down 2056, left 513,
        // right 1026, confirm 176 (5, left soft key, fire), popup close 144 (5, fire), back 64
        int[][] map = {{'0', 65536}, {'1', 4096}, {'2', 256}, {'3', 8192}, {'4', 512}, {'5', 128},
            {'6', 1024}, {'7', 16384}, {'8', 2048}, {'9', 32768}, {'*', 524288}, {'#', 1048576},
            {Phone.UP, 4}, {Phone.DOWN, 8}, {Phone.LEFT, 1}, {Phone.RIGHT, 2}, {FIRE, 16},
            {Phone.SOFT_LEFT, 32}, {SOFT_RIGHT, 64}};
        for (int[] m : map) {
            assertEquals("key " + m[0], m[1], call("mapKeyCode", m[0]));
        }
        int[][] masks = {{260, Phone.UP, '2'}, {2056, DOWN, '8'}, {513, Phone.LEFT, '4'},
            {1026, Phone.RIGHT, '6'}, {176, '5', FIRE, Phone.SOFT_LEFT}, {144, '5', FIRE}, {64, SOFT_RIGHT}};
        for (int[] mask : masks) {
            // ORs the bits of every listed key; the mask must equal that union exactly, e.g. 176 =
            // 128 (5) | 16 (fire) | 32 (left soft key).
            int all = 0;
            for (int i = 1; i < mask.length; i++) {
                all |= (Integer) call("mapKeyCode", mask[i]);
            }
            assertEquals("mask " + mask[0], mask[0], all);
        }
    }

    @Test
    public void b_heldKeyActsOnce() throws Exception {
        int before = cursor();
        // The key is held for many frames before release, yet the cursor must move one step only;
        // the % 5 covers wrapping from the last of the five items to the first.
        call("keyPressed", DOWN);
        Thread.sleep(800); // about 12 frames
        call("keyReleased", DOWN);
        Thread.sleep(150);
        assertEquals((before + 1) % 5, cursor());
        // '2' maps to 256, which is inside the up mask 260, so it moves the cursor back.
        key('2'); // 2 is up too
        assertEquals(before, cursor());
    }

    @Test
    public void c_transitionSwitchesAtItsEndDroppingKeys() throws Exception {
        // Steps down to item 1, 设置, whichever item the cursor started on.
        while (cursor() != 1) {
            key(DOWN);
        }
        Object[] images = (Object[]) get("imageCache");
        // Slot 42 of imageCache holds the menu background while the menu is shown.
        assertNotNull(images[42]);
        key(FIRE); // 设置
        assertEquals("the screen changes only when the transition ends", 4, Phone.screen());
        assertTrue((Boolean) get("inTransition"));
        key(FIRE); // during the transition: dropped (on the sound screen it would turn sound on)
        waitScreen(7);
        // Sound still off proves the second FIRE never reached the sound screen.
        assertFalse((Boolean) get("soundEnabled"));
        assertNull("leaving the menu freed its background", images[42]);
        key(SOFT_RIGHT);
        waitScreen(4);
        assertNotNull(images[42]);
    }

    @Test
    public void d_saveRecordRoundTrips() throws Exception {
        int[] best = (int[]) get("bestScores");
        boolean[][] open = (boolean[][]) get("levelUnlocked");
        int[] sms = (int[]) get("smsFlags");
        set("savedTotalScore", 1234);
        best[3] = 77;
        open[2][4] = true;
        sms[2] = 1;
        // Saving twice must leave one record: the second save rewrites record 1 in place instead
        // of adding a record.
        call("saveProgress");
        call("saveProgress");
        RecordStore store = RecordStore.openRecordStore("WhereisMyWater", false);
        assertEquals("one record, rewritten in place", 1, store.getNumRecords());
        // Ints take 4 bytes and booleans 1 in Data streams, giving 124 bytes.
        assertEquals("savedTotalScore, 20 best scores, 20 unlock flags, 5 purchase flags", 4 + 80 + 20 + 20,
            store.getRecord(1).length);
        set("savedTotalScore", 0);
        best[3] = 0;
        open[2][4] = false;
        sms[2] = 0;
        call("loadProgress");
        assertEquals(1234, get("savedTotalScore"));
        assertEquals(77, best[3]);
        assertTrue(open[2][4]);
        assertFalse(open[2][3]);
        // open[0][0] is never set by this test, so it shows what loading leaves for level 1.
        assertTrue("level 1 is always open", open[0][0]);
        assertEquals(1, sms[2]);
    }

    @Test
    public void e_paidOfferOpensEveryLevelForGood() throws Exception {
        while (cursor() != 0) {
            key(DOWN);
        }
        // With an offer pending, confirming item 0 shows the offer instead of the level grid.
        assertTrue((Boolean) get("purchasePromptPending"));
        key(FIRE);
        Form offer = Phone.offer();
        // Buy answers the listener with the static paid flag, so setting it by reflection before
        // answering makes the purchase go through.
        Phone.cls("unnamed.TextDialog").getField("paid").set(null, true);
        Phone.answer(offer, "buyCommand");
        Phone.waitShown(Phone.canvas);
        key(SOFT_RIGHT); // resume: the offer's screen paused the game
        waitScreen(4);
        assertEquals(1, ((int[]) get("smsFlags"))[1]);
        boolean[][] all = {{true, true, true, true, true}, {true, true, true, true, true},
            {true, true, true, true, true}, {true, true, true, true, true}};
        assertArrayEquals("bought: every level open", all, (boolean[][]) get("levelUnlocked"));
        key(FIRE); // no offer any more: straight to the level grid
        waitScreen(34);
        assertArrayEquals("still open on the level grid", all, (boolean[][]) get("levelUnlocked"));
        key(SOFT_RIGHT);
        waitScreen(4);
    }

    /**
     * Fetches one slot of the animations table and fails the test if that slot was never filled.
     */
    private static Object animation(int id) throws Exception {
        Object a = ((Object[]) get("animations"))[id];
        assertNotNull("animation " + id, a);
        return a;
    }

    /** A batch read after single loads: the index is passed over and cached entries are stepped past. */
    @Test
    public void f_animationBatchAfterCachedOnesReadsItsOwnEntries() throws Exception {
        // Loading 9 alone into a cleared table gives the reference entry; then 8 is cached on its
        // own and the batch must step past it yet still read 9's own imageIds and actionMotion.
        call("clearAnimData");
        call("loadAnimations", (Object) new short[] {9});
        Object alone = animation(9);
        call("clearAnimData");
        call("loadAnimation", 8);
        call("loadAnimations", (Object) new short[] {7, 8, 9});
        assertArrayEquals((short[]) Phone.get(alone, "imageIds"), (short[]) Phone.get(animation(9), "imageIds"));
        assertArrayEquals((byte[]) Phone.get(alone, "actionMotion"), (byte[]) Phone.get(animation(9), "actionMotion"));
    }

    /** The tunes are made again after a level scene's index, which holds more entries, was read. */
    @Test
    public void g_tunesMadeAgainAfterAnotherIndexWasRead() throws Exception {
        // Reading level scene 0 first leaves a larger index loaded; loadMusic must still build
        // every player, so any null slot means a tune was not made.
        call("loadSceneData", 0);
        call("loadMusic");
        for (Object player : (Object[]) get("players")) {
            assertNotNull(player);
        }
    }
}
