/*
 * Checks exit from the main menu: SOFT_RIGHT opens the exit question and a second SOFT_RIGHT
 * declines it. The fifth menu item asks the same question, and SOFT_LEFT accepts, so the MIDlet
 * stops being current and the game loop ends.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        bootToMenu();
        press(SOFT_RIGHT);
        waitForState(28);
        press(SOFT_RIGHT);
        waitForState(1);
        frames(1);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(SELECT);
        waitForState(28);
        // Before accepting, this MIDlet must still be the current one.
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Thread loop = gameLoopAtRest();
        press(SOFT_LEFT);
        waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEnds(loop);
    }
}
