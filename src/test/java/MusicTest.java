/*
 * Checks that the intro player starts once the main menu shows, and that switching sound off in
 * options stops it. player reads the private players array, and other tests use it too.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameHarness {

    static Player player(int which) throws Exception {
        return ((Player[]) field(canvas.resources, "players"))[which];
    }

    @Test
    public void introStartsOnReachingTheMenuAndSoundOffStopsIt() throws Exception {
        bootToMenu();
        assertEquals(Player.STARTED, player(0).getState());
        frames(1);
        press(DOWN);
        press(SELECT);
        waitForState(2);
        frames(1);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        // Option item 2 is the sound toggle; switching it off leaves the player PREFETCHED.
        assertEquals(Player.PREFETCHED, player(0).getState());
    }
}
