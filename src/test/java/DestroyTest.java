/*
 * Has MicroEmulator's bridge destroy the MIDlet, as the system would, and checks that the
 * game-loop thread taken at rest then ends.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class DestroyTest extends GameHarness {

    @Test
    public void theSystemDestroyingTheMidletStopsTheGameLoop() throws Exception {
        bootToTitle();
        Thread loop = gameLoopAtRest();
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertEnds(loop);
    }
}
