import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void splashLogosRunThroughThenAKeyOnTheTitleLeadsOn() throws Exception {
        assertEquals(0, game.currentState);
        waitFor("the second logo", () -> game.splashIndex == 1, 5000);
        // Keys are ignored while the logos show.
        press(SELECT);
        frames(1);
        assertEquals(0, game.currentState);
        waitFor("the third logo", () -> game.splashIndex == 2, 5000);
        waitFor("the title", () -> game.splashIndex == 3, 5000);
        press(SELECT);
        // On first start the key leads to the language chooser.
        waitForState(12);
    }
}
