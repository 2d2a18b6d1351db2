/*
 * Checks events inside a single race on track 0: pausing and resuming, the pickups and what firing
 * each one does, the stuck hint with its respawn, and losing to a rival. @Before starts a fresh
 * race from the main menu; @After quits if the race is still on. pickUp, effect, hasEffect and
 * rivalFinishes set the car and track arrays directly under the canvas lock, then wait for the
 * game loop to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceEventsTest extends GameHarness {

    @Before
    public void race() throws Exception {
        if (game == null)
            bootToMenu();
        startSingleRace();
    }

    @After
    public void leave() throws Exception {
        if (game.currentState == 5)
            RaceTest.quitRace();
    }

    @Test
    public void pauseResumesRestartsAndQuits() throws Exception {
        press(SOFT_LEFT);
        assertTrue(game.isPaused);
        // The clock is frozen while paused.
        long clock = game.raceClock;
        frames(3);
        assertEquals("the clock stops", clock, game.raceClock);
        press(SELECT);
        assertFalse("resume", game.isPaused);
        frames(2);
        assertTrue(game.raceClock > clock);

        // A second pause; in its menu item 1 is restart and item 2 is quit.
        press(SOFT_RIGHT);
        press(DOWN);
        press(SELECT);
        assertFalse(game.isPaused);
        // A negative clock means the countdown is running again.
        assertTrue("restart counts down again", game.raceClock < 0);
        waitForRace();

        // Called under the lock, like a key press, to fake the system hiding the canvas.
        synchronized (canvas) {
            canvas.hideNotify();
        }
        assertTrue("hiding the canvas pauses", game.isPaused);
        press(SELECT);
        synchronized (canvas) {
            midlet.pauseApp();
        }
        assertTrue("pausing the MIDlet pauses", game.isPaused);
        // Pause menu item 2 quits to the main menu.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForState(1);
    }

    /** Puts a pickup of the given kind under the player's car and waits for it to be taken. */
    static void pickUp(int kind) throws Exception {
        Car me = cars()[0];
        TrackRenderer t = game.track;
        synchronized (canvas) {
            // Cleared so a coin's label shows as a fresh change.
            me.labelTimer = 0;
            t.pickupKind[0] = (byte) kind;
            // Moves pickup 0's spot to the car's pixel position; positions carry 8 fraction bits,
            // so >> 8 gives pixels.
            t.spotPos[0][t.pickupSpot[0]] = me.posX >> 8;
            t.spotPos[1][t.pickupSpot[0]] = me.posY >> 8;
        }
        // A coin shows its label over the car; an item is held.
        waitFor("the pickup", () -> kind == 4 ? me.labelTimer > 0 : me.pendingAction == kind, 2000);
    }

    @Test
    public void coinsAddMoneyAndItemsAreHeldThenFired() throws Exception {
        Car[] cars = cars();
        Car me = cars[0];
        int money = game.money;
        pickUp(4);
        assertEquals(money + 1, game.money);
        assertTrue("a coin gives a burst of speed", me.nitroTimer > 0);

        pickUp(0);
        assertEquals(0, me.pendingAction);
        press(SELECT);
        // Firing clears the held item to -1.
        assertEquals("fired once", -1, me.pendingAction);
        assertTrue("an oil slick lies on the track", hasEffect(0));

        pickUp(1);
        press(SELECT);
        assertTrue("a bottle flies", hasEffect(1));
        // The slick is effect kind 0 and the bottle kind 1, each owned by car 0.
        int i = effect(1);
        assertTrue(game.track.effectVel[0][i] != 0 || game.track.effectVel[1][i] != 0);

        pickUp(2);
        // Pressed and checked under the lock so the game loop cannot count the timer down in
        // between.
        synchronized (canvas) {
            press(SELECT);
            assertEquals("nitro", 25, me.nitroTimer);
        }

        pickUp(3);
        synchronized (canvas) {
            press(SELECT);
            for (int c = 1; c < cars.length; c++)
                assertEquals("the blast stops car " + c, 10, cars[c].holdTimer);
            assertEquals(0, me.holdTimer);
            assertEquals("the screen shakes", 0, field(game, "burstIndex"));
        }
    }

    static int effect(int kind) {
        // Scans all 8 effect slots for one of this kind owned by car 0, returning -1 if there is
        // none.
        for (int i = 0; i < 8; i++)
            if (game.track.effectKind[i] == kind && game.track.effectOwner[i] == 0)
                return i;
        return -1;
    }

    static boolean hasEffect(int kind) {
        return effect(kind) != -1;
    }

    @Test
    public void stuckHintThenKeyOneRespawnsAtTheLastGate() throws Exception {
        Car me = cars()[0];
        // Holding DOWN keeps the car from making way until the stuck counter passes 50 and the
        // hint appears.
        hold(DOWN);
        waitFor("the stuck hint", () -> game.hintVisible, 8000);
        release(DOWN);
        assertTrue(me.stuckCounter > 50);
        // Key 1 hides the hint and starts the respawn.
        press(KEY_1);
        assertFalse(game.hintVisible);
        assertTrue(me.respawning);
        waitFor("the respawn", () -> !me.respawning, 3000);
        // The last gate before gate 0 is the start.
        assertEquals(game.track.startX, me.posX >> 8);
        assertEquals(game.track.startY, me.posY >> 8);
    }

    @Test
    public void aRivalFinishingFirstLosesTheRaceThenRetryOrQuit() throws Exception {
        int money = game.money;
        // Taking a coin first makes the money on retry differ from the current money.
        pickUp(4);
        rivalFinishes();
        // Losing starts the third player.
        assertEquals(Player.STARTED, MusicTest.player(2).getState());
        press(SOFT_LEFT);
        assertEquals("retry", 5, game.currentState);
        // The coin taken before losing is not kept.
        assertEquals("with the money of the start line", money, game.money);
        waitForRace();
        rivalFinishes();
        press(SOFT_RIGHT);
        waitForState(1);
    }

    static void rivalFinishes() throws Exception {
        Car rival = cars()[1];
        synchronized (canvas) {
            // Puts the rival on the last lap, due to finish, with only the last gate left.
            rival.lap = game.totalLaps;
            rival.lapPending = true;
            rival.checkpoint = game.track.checkpointCount - 2;
        }
        passGate(rival, game.track.checkpointCount / 2 - 1);
        waitForState(21);
    }
}
