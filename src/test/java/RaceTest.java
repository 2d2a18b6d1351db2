/*
 * Checks the race itself: a single race from track choice through the countdown, driving, the
 * camera, the win and the hiscore entry; the rule that laps count only through every gate in
 * order; bouncing off a wall; and that the track view covers the screen's last row. All tests
 * share one MIDlet booted to the main menu; quitRace is also used by the other race tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        bootToMenu();
    }

    @Test
    public void singleRaceFromTrackChoiceToTheHiscoreAndMenu() throws Exception {
        startMode(0);
        waitForState(17);
        // Two RIGHTs reach track 2, which is still locked here, so SELECT leaves the track choice
        // screen in place.
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, game.trackIndex);
        press(SELECT);
        frames(2);
        assertEquals("a locked track refuses", 17, game.currentState);
        press(LEFT);
        press(LEFT);
        press(SELECT);
        waitForState(5);
        Car me = cars()[0];
        int x = me.posX, y = me.posY;
        // The race clock starts well below zero and counts up through the countdown.
        assertTrue(game.raceClock < -5);
        frames(3);
        assertTrue(game.raceClock < 0);
        assertEquals("nothing moves in the countdown", x, me.posX);
        assertEquals(y, me.posY);
        // Without any key the car sets off by itself and moves more than 20 pixels up, y falling.
        waitFor("the car to drive off", () -> me.posY < y - (20 << 8), 5000);
        assertTrue("it accelerates by itself", me.speed > 0);
        assertEquals("heading up the screen", 0, me.heading);

        hold(RIGHT);
        // A right turn raises the heading from 0; a left turn wraps it above 128 on its way back
        // to 0.
        waitFor("a right turn", () -> me.heading > 0 && me.heading < 128, 2000);
        release(RIGHT);
        hold(LEFT);
        waitFor("a left turn", () -> me.heading == 0 || me.heading > 128, 2000);
        release(LEFT);
        int fast = me.speed;
        hold(DOWN);
        // Braking must drop speed by more than 20 pixels' worth.
        waitFor("braking", () -> me.speed < fast - (20 << 8), 2000);
        release(DOWN);

        // The view follows the car across the map.
        place(me, 560, 300);
        frames(2);
        int cameraX = (Integer) field(game, "cameraX"), cameraY = (Integer) field(game, "cameraY");
        // After placing the car at (560, 300), the camera has moved well into the map and the car
        // is still within the screen.
        assertTrue("camera x " + cameraX, cameraX > 300);
        assertTrue("camera y " + cameraY, cameraY > 100);
        int onScreenX = (me.posX >> 8) - cameraX, onScreenY = (me.posY >> 8) - cameraY;
        assertTrue(onScreenX > 0 && onScreenX < game.screenWidth && onScreenY > 0 && onScreenY < game.screenHeight);

        winRace();
        // Winning runs one past the last lap.
        assertEquals(game.totalLaps + 1, me.lap);
        assertEquals(Player.STARTED, MusicTest.player(1).getState());
        game.loadHiscores();
        // The first track's fastest time is this player's race.
        assertEquals(game.playerName, game.hiscoreNames[0][0]);
        assertEquals(game.raceTime, game.hiscoreTimes[0][0]);
        game.clearHiscores();
        waitForState(1);
    }

    @Test
    public void aLapCountsOnlyAfterTheOtherGates() throws Exception {
        startSingleRace();
        Car me = cars()[0];
        int last = game.track.checkpointCount / 2 - 1;
        // The start gate right after the start counts nothing.
        passGate(me, last);
        assertEquals(1, me.lap);
        passGate(me, 0);
        // Two gates ahead is too far: the car must not skip a gate.
        place(me, game.track.checkpointX[6], game.track.checkpointY[6]);
        frames(3);
        // After gate 0 the checkpoint is 2, two per gate, and jumping to the end of gate 3 does
        // not move it on.
        assertEquals(2, me.checkpoint);
        for (int g = 1; g <= last; g++)
            passGate(me, g);
        assertEquals(2, me.lap);
        quitRace();
    }

    @Test
    public void aWallThrowsTheCarBack() throws Exception {
        startSingleRace();
        Car me = cars()[0];
        // A car at pixel (48, 60) heading up at speed 150 hits the top wall.
        place(me, 48, 60);
        synchronized (canvas) {
            me.heading = 0;
            me.speed = 150 << 8;
        }
        waitFor("the bounce off the top wall", () -> me.speed < 0, 3000);
        // The bounce reverses the speed and sets a spin of about 15 frames.
        assertEquals(15, me.spinTimer, 1);
        assertTrue("still clear of the wall", me.posY >> 8 >= 16);
        quitRace();
    }

    @Test
    public void theTrackFillsTheScreenDownToItsLastRow() throws Exception {
        // 220 is no multiple of the 16-pixel tile: the last 12 rows of pixels need one more tile.
        TrackRenderer view = new TrackRenderer(game.screenWidth, game.screenHeight);
        view.loadTrack(0, game);
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        int[] pixel = new int[1];
        // Camera y 0, 12, 24 and 36 cover the tile offsets around the 12-pixel rest; the
        // bottom-middle pixel must not be the opaque white of the fresh image.
        for (int camY = 0; camY < 48; camY += 12) {
            view.renderFrame(screen.getGraphics(), 0, camY);
            screen.getRGB(pixel, 0, 1, game.screenWidth / 2, game.screenHeight - 1, 1, 1);
            assertNotEquals("the blank buffer shows at camera y " + camY, 0xFFFFFFFF, pixel[0]);
        }
    }

    /**
     * Pauses, moves to pause menu item 2 and selects it to quit back to the main menu.
     */
    static void quitRace() throws Exception {
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForState(1);
    }
}
