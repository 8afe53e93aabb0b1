package game;

import static game.Phone.FIRE;
import static game.Phone.SOFT_RIGHT;
import static game.Phone.UP;
import static game.Phone.get;
import static game.Phone.key;
import static game.Phone.tap;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Progress outlives the MIDlet. The harness keeps record stores in memory (--rms memory), so a new
 * JVM would lose them; instead game.Main ends through 退出 and MicroEmulator starts it again in
 * the same JVM, in a new class loader (fresh statics), as its launcher does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    @Test
    public void a_winningSavesTheStarsTheUnlockAndTheTotal() throws Exception {
        Play.toGrid();
        Play.enter(0);
        Play.winLevel1(2);
        tap(179, 591); // 选择关卡
        waitScreen(34);
        RecordStore store = RecordStore.openRecordStore("WhereisMyWater", false);
        assertEquals("one record", 1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("the total of best stars", 2, in.readInt());
        assertEquals("level 1's best", 2, in.readInt());
        for (int level = 1; level < 20; level++) {
            assertEquals(0, in.readInt());
        }
        for (int level = 0; level < 20; level++) { // the grid, row by row
            assertEquals("level " + (level + 1) + " open", level < 2, in.readBoolean());
        }
        for (int item = 0; item < 5; item++) {
            assertEquals("nothing bought", 0, in.readInt());
        }
        assertEquals(0, in.available());
    }

    @Test
    public void b_theyOutliveEndingAndStartingTheMidletAgain() throws Exception {
        key(SOFT_RIGHT); // back to the menu
        waitScreen(4);
        key(UP); // wraps to 退出
        Object before = Phone.game;
        key(FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        Phone.restart();
        assertNotSame("a new game class, with fresh statics", before, Phone.game);
        Play.toGrid();
        assertEquals("level 1's best stars", 2, ((int[]) get("bestScores"))[0]);
        assertEquals("the total", 2, get("savedTotalScore"));
        boolean[][] open = (boolean[][]) get("levelUnlocked");
        assertTrue(open[0][1]);
        assertFalse(open[0][2]);
        Play.markCells(36, 43, 44, 5, true); // badge frames 0..4: 3, 2, 1, 0 stars, locked
        int[] f = Play.shows("the badges", frame -> Play.markAt(frame, 65, 133) == 1);
        assertEquals("level 1 shows 2 stars", 1, Play.markAt(f, 65, 133));
        Play.enter(1);
        assertEquals("level 2 opens", 1, get("currentLevel"));
    }
}
