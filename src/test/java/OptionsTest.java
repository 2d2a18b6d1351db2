/*
 * Checks the options screen, reached in @Before as main-menu item 1: the sound and minimap toggles
 * are stored, a language change reloads the texts, credits scroll back to the menu, and resetting
 * hiscores asks first. The tests share one booted MIDlet, so each changes back what it changed or
 * leaves for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest extends GameHarness {

    @Before
    public void toOptions() throws Exception {
        // Only the first test in this JVM boots; the later ones find the game already at the main
        // menu.
        if (game == null)
            bootToMenu();
        waitForState(1);
        frames(1);
        press(DOWN);
        press(SELECT);
        waitForState(2);
        frames(1);
    }

    /**
     * Moves the cursor down item times from the top, then selects.
     */
    private void pick(int item) throws Exception {
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(SELECT);
    }

    @Test
    public void soundAndMinimapTogglesAreStored() throws Exception {
        // Item 2 toggles sound and item 3, one DOWN further, the minimap.
        pick(2);
        assertFalse(canvas.resources.soundOn);
        press(DOWN);
        press(SELECT);
        assertFalse(canvas.resources.minimapOn);
        press(SOFT_RIGHT);
        waitForState(1);
        GameScreen nextStart = new GameScreen();
        nextStart.setGame(game);
        assertFalse(nextStart.soundOn);
        assertFalse("the minimap flag", nextStart.minimapOn);
        // Turned back on for the other tests.
        canvas.resources.soundOn = true;
        canvas.resources.minimapOn = true;
        canvas.resources.saveOptions();
    }

    @Test
    public void languageCycleReloadsTheTexts() throws Exception {
        assertEquals("Language", canvas.resources.lines[5]);
        pick(1);
        waitForState(2);
        assertEquals(1, canvas.resources.languageIndex);
        assertEquals("Sprache", canvas.resources.lines[5]);
        for (int i = 0; i < 4; i++) {
            press(SELECT);
            // A reload can leave the options state and the texts for a while, so the wait holds
            // until both are back, with two frames more before the next press.
            waitFor("the texts", () -> game.currentState == 2 && canvas.resources.lines[5] != null, 5000);
            frames(2);
        }
        // Language 1 plus four presses runs 2, 3, 4 and then wraps to 0, so there are five
        // languages.
        assertEquals("the fifth language wraps to the first", 0, canvas.resources.languageIndex);
        assertEquals("Language", canvas.resources.lines[5]);
        press(SOFT_RIGHT);
    }

    @Test
    public void creditsScrollAndReturnToTheMenu() throws Exception {
        pick(0);
        waitForState(3);
        // Credits move scrollY on by itself each frame.
        int start = canvas.resources.scrollY;
        frames(3);
        assertTrue(canvas.resources.scrollY > start);
        synchronized (canvas) {
            // Skips most of the scroll: the last line is near the top.
            canvas.resources.scrollY = GameScreen.creditLines.length * 12 + game.screenHeight;
        }
        waitForState(1);
        // The line animation is released on return.
        assertNull(canvas.resources.lineAnim);
    }

    @Test
    public void resetHiscoresAsksThenEmptiesTheStoredTable() throws Exception {
        // 10 ticks beats the bundled times, so it takes rank 0 in slot 0.
        game.submitScore(0, 10);
        game.loadHiscores();
        assertEquals(10, game.hiscoreTimes[0][0]);
        pick(4);
        waitForState(34);
        // SOFT_RIGHT answers No.
        press(SOFT_RIGHT);
        waitForState(2);
        game.loadHiscores();
        assertEquals("No keeps the table", 10, game.hiscoreTimes[0][0]);
        pick(4);
        waitForState(34);
        // SOFT_LEFT answers Yes and empties the stored table.
        press(SOFT_LEFT);
        waitForState(2);
        game.loadHiscores();
        assertEquals("back to the bundled table", 90 * game.ticksPerSecond, game.hiscoreTimes[0][0]);
        press(SOFT_RIGHT);
    }
}
