/*
 * Checks the hiscore tables: with nothing stored they come from the bundled file, with times as
 * ticks, and submitScore ranks times low-first but coins high-first. The tables index
 * [rank][slot]. Every test shares one MIDlet booted to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HiscoreTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        bootToMenu();
    }

    @Test
    public void tableComesFromTheBundledFileAndStepsThroughTenSlots() throws Exception {
        // No stored table.
        game.deleteHiscoreSave();
        // From the main menu, the fourth item opens the table.
        frames(1);
        for (int i = 0; i < 3; i++)
            press(DOWN);
        press(SELECT);
        waitForState(18);
        assertEquals("ACE", game.hiscoreNames[0][0]);
        // The bundled 90 seconds is 90 x ticksPerSecond, the same value OptionsTest expects after
        // a reset.
        assertEquals("seconds become ticks", 900, game.hiscoreTimes[0][0]);
        assertEquals("CRUZ", game.hiscoreNames[2][8]);
        assertEquals("slot 9 counts coins", 10, game.hiscoreTimes[2][9]);
        // Each SELECT steps to the next slot, and the tenth press wraps from slot 9 back to 0.
        for (int i = 1; i <= 10; i++) {
            press(SELECT);
            assertEquals(i % 10, field(game, "selectedIndex"));
        }
        press(SOFT_RIGHT);
        waitForState(1);
        assertNull(game.hiscoreTimes);
    }

    @Test
    public void lowerTimeWinsOnTracksAndMoreCoinsWinInTimeAttack() throws Exception {
        game.playerName = "TESTER";
        // Slot 3 holds 1050, 1150, 1250 ticks.
        assertFalse(game.submitScore(3, 1100));
        game.loadHiscores();
        assertEquals(1050, game.hiscoreTimes[0][3]);
        assertEquals(1100, game.hiscoreTimes[1][3]);
        assertEquals("TESTER", game.hiscoreNames[1][3]);
        assertEquals(1150, game.hiscoreTimes[2][3]);
        assertTrue(game.submitScore(3, 1000));
        assertFalse("a slower time stays out", game.submitScore(3, 5000));
        game.loadHiscores();
        assertEquals(1000, game.hiscoreTimes[0][3]);
        assertEquals(1100, game.hiscoreTimes[2][3]);
        // Slot 9 holds 30, 20, 10 coins.
        assertFalse(game.submitScore(9, 25));
        assertTrue(game.submitScore(9, 40));
        // A tie goes below the equal score.
        assertFalse(game.submitScore(9, 40));
        game.loadHiscores();
        assertEquals(40, game.hiscoreTimes[0][9]);
        assertEquals("TESTER", game.hiscoreNames[1][9]);
        assertEquals(30, game.hiscoreTimes[2][9]);
        // Clears the scores written here so later loads are not changed by them.
        game.clearHiscores();
    }
}
