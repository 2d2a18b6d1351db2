/*
 * Picks language 2 at first start and checks that it is in use and that a new GameScreen set up
 * with the same game reads it back from the stored options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameHarness {

    @Test
    public void languageChosenAtFirstStartIsStoredAndComesBack() throws Exception {
        bootToTitle();
        press(SELECT);
        waitForState(12);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForState(1);
        // Two DOWNs in the chooser give language 2, whose text 5 is "Langue".
        assertEquals(2, canvas.resources.languageIndex);
        assertEquals("Langue", canvas.resources.lines[5]);
        // The next start reads the stored options the way GameCanvas does.
        GameScreen nextStart = new GameScreen();
        nextStart.setGame(game);
        assertEquals(2, nextStart.languageIndex);
        assertEquals("Langue", nextStart.lines[5]);
    }
}
