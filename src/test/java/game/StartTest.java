package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start as game.Main runs it: splash, then the sound prompt, answered with the left soft key. */
public class StartTest {

    @Test
    public void splashThenPromptLeftSoftKeyTurnsSoundOn() throws Exception {
        Phone.start();
        assertEquals("the splash is the first screen", 1, Phone.screen());
        Phone.waitScreen(2);
        assertFalse((Boolean) Phone.get("soundEnabled"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScreen(4);
        assertTrue("sound on", (Boolean) Phone.get("soundEnabled"));
        assertEquals("the menu track", 0, Phone.get("currentTrack"));
    }
}
