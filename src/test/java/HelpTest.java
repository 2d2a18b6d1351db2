/*
 * Picks language 1 with one DOWN at first start, opens help as the third menu item, and checks its
 * German text, its scrolling and that leaving frees the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameHarness {

    @Test
    public void helpShowsItsLanguagesSectionAndScrolls() throws Exception {
        bootToTitle();
        press(SELECT);
        waitForState(12);
        press(DOWN);
        press(SELECT);
        waitForState(1);
        frames(1);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForState(4);
        assertTrue(((String) field(canvas.resources, "helpText")).startsWith("Fahre Quads"));
        waitFor("more text below", () -> canvas.resources.moreBelow, 2000);
        press(DOWN);
        press(DOWN);
        // Each DOWN scrolls the text 5 pixels up, so two give -10 and one UP brings it back to -5.
        assertEquals(-10, canvas.resources.textOffset);
        press(UP);
        assertEquals(-5, canvas.resources.textOffset);
        press(SOFT_RIGHT);
        waitForState(1);
        // Leaving help sets the loaded text back to null.
        assertNull(field(canvas.resources, "helpText"));
    }
}
