/*
 * Plays one run of game.Main through winning level 1 and the screens after it, so the tests must
 * run in name order, each starting where the last stopped: a_ wins with 2 stars, b_ and c_ read
 * the level grid, d_ replays and e_ wins again and moves on. What a screen shows is checked by
 * marking image cells and reading which mark or digits land at given points of a drawn frame.
 */
package game;

import static game.Phone.get;
import static game.Phone.tap;
import static game.Phone.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The result screen (37) after winning level 1, and where its buttons lead, in one run of game.Main. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {

    @Test
    public void a_resultShowsTimeBonusStarsAndScore() throws Exception {
        Play.toGrid();
        Play.enter(0);
        Play.winLevel1(2);
        Play.markCells(49, 9, 18, 11, false); // the result screen's digit strip
        int[] f = Play.shows("the numbers", frame -> !Play.number(frame, 263, 180).isEmpty());
        // Worked example: if frameCount is 600, seconds is 40, the bonus is (60 - 40) * 10 = 200
        // and the expected score is 200 + 200 + 200 = 600; %03d pads a bonus of 50 to "050".
        int seconds = (Integer) get("frameCount") / 15; // 15 frames a second
        int time = (60 - seconds) * 10; // level 1 allows 60 s; 10 points a second left
        assertEquals("time bonus", String.format("%03d", time), Play.number(f, 263, 99));
        assertEquals("stars x 100", "200", Play.number(f, 263, 127));
        assertEquals("score", String.valueOf(200 + 200 + time), Play.number(f, 263, 180));
    }

    @Test
    public void b_gridButtonUnlocksTheNextLevelAndKeepsTheStars() throws Exception {
        tap(179, 591); // 选择关卡
        waitScreen(34);
        assertTrue("level 2 unlocked", ((boolean[][]) get("levelUnlocked"))[0][1]);
        assertEquals(2, ((int[]) get("bestScores"))[0]);
        Play.markCells(36, 43, 44, 5, true); // badge frames 0..4: 3, 2, 1, 0 stars, locked
        int[] f = Play.shows("the badges", frame -> Play.markAt(frame, 65, 133) == 1);
        assertEquals("level 1: 2 stars", 1, Play.markAt(f, 65, 133));
        // By the marking order above, frame 3 is the no-star badge, which an open but unplayed
        // level shows, and frame 4 is the lock.
        assertEquals("level 2: open, no stars", 3, Play.markAt(f, 131, 133));
        assertEquals("level 3: locked", 4, Play.markAt(f, 197, 133));
    }

    @Test
    public void c_gridShowsTheTotalOfTheStarsWon() throws Exception {
        Play.markCells(46, 8, 17, 11, false);
        int[] f = Play.shows("the total", frame -> !Play.number(frame, 245, 35).isEmpty());
        assertEquals("2 stars won so far", "2", Play.number(f, 245, 35));
    }

    @Test
    public void d_replayPlaysTheLevelAgainAndKeepsTheBestStars() throws Exception {
        Play.enter(0);
        // This win gives 0 stars, below the kept best of 2, so the check below shows a worse
        // result never lowers bestScores.
        Play.winLevel1(0);
        tap(94, 526); // 重玩
        waitScreen(10);
        assertEquals("level 1 again", 0, get("currentLevel"));
        assertEquals("laid out afresh: the lid is back", 1, Play.tiles()[27][22]);
        assertEquals("the best stays 2", 2, ((int[]) get("bestScores"))[0]);
    }

    @Test
    public void e_nextGoesToTheNextLevel() throws Exception {
        // d_ left level 1 laid out afresh, so it can be won again here without entering it from
        // the grid.
        Play.winLevel1(0);
        tap(269, 526); // 下一关
        waitScreen(10);
        assertEquals("level 2", 1, get("currentLevel"));
        assertEquals("level 2's poison", 12, Play.sprites(6).size());
        assertEquals(2, ((int[]) get("bestScores"))[0]);
    }
}
