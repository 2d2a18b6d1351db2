/*
 * Drives one time-attack run from the menu: checks that the clock falls, that a coin adds money
 * and time and the arena refills its pickups, then finishes every lap and lets time expire to see
 * the coin count stored as the top score. Game fields are set while holding the canvas lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeAttackTest extends GameHarness {

    @Test
    public void arenaTimeRunsDownCoinsAddTimeAndTheCountIsTheScore() throws Exception {
        bootToMenu();
        // Item 2 (continue) is skipped without a stored game, so two steps reach time attack.
        startMode(2);
        waitForRace();
        assertEquals(2, game.gameMode);
        assertEquals("the arena", -1, game.trackIndex);
        int time = game.timeRemaining;
        frames(3);
        assertTrue("time runs down", game.timeRemaining < time);
        synchronized (canvas) {
            time = game.timeRemaining;
            game.money = 0;
        }
        RaceEventsTest.pickUp(4);
        assertEquals(1, game.money);
        // The 5 below the bonus leaves slack for ticks that pass during the pickup.
        assertTrue("a coin adds 3 s", game.timeRemaining > time + game.bonusTime - 5);
        assertTrue("the arena refills its pickups", game.track.pickupKind[0] != -1);
        // Three laps don't end a time attack; only the time does.
        Car me = cars()[0];
        // A long clock keeps time from expiring while the laps are driven.
        game.timeRemaining = 100 * game.ticksPerSecond;
        // Each gate spans two checkpoints, so 8 checkpoints give 4 gates, and checkpoint / 2
        // resumes at the current gate.
        int gates = game.track.checkpointCount / 2;
        while (me.lap <= game.totalLaps)
            for (int g = me.checkpoint / 2; g < gates; g++)
                passGate(me, g);
        frames(2);
        assertEquals(5, game.currentState);
        synchronized (canvas) {
            game.money = 45;
            // Three ticks let time run out within a few frames.
            game.timeRemaining = 3;
        }
        waitForState(21);
        game.loadHiscores();
        // Coins picked up on the way count too.
        assertEquals(game.money, game.hiscoreTimes[0][9]);
        assertTrue(game.money >= 45);
        assertEquals(game.playerName, game.hiscoreNames[0][9]);
        // Clears the stored scores so later tests start without this entry.
        game.clearHiscores();
        press(SOFT_RIGHT);
        waitForState(29);
        press(SOFT_LEFT);
        waitForState(1);
    }
}
