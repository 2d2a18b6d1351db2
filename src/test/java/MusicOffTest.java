/*
 * Turns sound off before the main menu is reached, and checks that the intro player stays REALIZED
 * rather than being started.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicOffTest extends GameHarness {

    @Test
    public void introStaysSilentWhenTheMenuIsReachedWithSoundOff() throws Exception {
        bootToTitle();
        canvas.resources.soundOn = false;
        press(SELECT);
        waitForState(12);
        press(SELECT);
        waitForState(1);
        frames(2);
        assertEquals(Player.REALIZED, MusicTest.player(0).getState());
    }
}
