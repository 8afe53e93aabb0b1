/*
 * Drives game.Main from its menu to 退出 and checks both that the MIDlet gives way to
 * MicroEmulator's launcher and that quitting wrote the save record. Level 1's best score is
 * planted straight into the live array beforehand, so the record can only hold 42 if the save
 * happened on the way out.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 saves progress and ends the MIDlet (MicroEmulator then shows its launcher). */
public class QuitTest {

    @Test
    public void quitSavesAndEndsTheMidlet() throws Exception {
        Phone.menu();
        assertFalse("no save record yet", (Boolean) Phone.call("hasSaveRecord"));
        ((int[]) Phone.get("bestScores"))[0] = 42;
        Phone.key(Phone.UP); // wraps from 进入游戏 to 退出
        assertEquals((byte) 4, Phone.get("mainMenuIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertTrue("MicroEmulator's launcher took over",
            MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
        RecordStore store = RecordStore.openRecordStore("WhereisMyWater", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record begins with the total as one int, so that int is read past to reach level 1's
        // best score.
        in.readInt(); // savedTotalScore
        assertEquals("level 1's best score was saved", 42, in.readInt());
    }
}
