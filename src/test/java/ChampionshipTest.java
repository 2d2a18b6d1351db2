/*
 * Drives championship mode through the harness: a new championship from name entry to its first
 * race, the shop between races, storing and resuming a game, tier changes and the final champion.
 * Each test starts at the main menu with no stored championship and two tracks unlocked. The
 * helpers either walk the menus with key presses or write the after-race fields straight into the
 * controller and open the shop. All tests share one booted MIDlet, so each must head back to the
 * main menu for the next @Before to pass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        bootToMenu();
    }

    @Before
    public void fresh() throws Exception {
        // Waits for the main menu, then drops any stored championship and sets the unlocked level
        // to 2, which the win in the continue test raises to 3.
        waitForState(1);
        game.deleteChampionSave();
        game.unlockedLevel = 2;
    }

    /** Opens the game menu and picks an item, counting the items the cursor passes. */
    private static void gameMenu(int downs) throws Exception {
        press(SELECT);
        waitForState(19);
        // One frame passes at the game menu before the cursor moves, the same wait startMode uses.
        frames(1);
        for (int i = 0; i < downs; i++)
            press(DOWN);
        press(SELECT);
    }

    /** Sets up a championship as it stands after a race, then opens the shop that follows it. */
    private static void afterRace(int raceCount, int tier, int money) throws Exception {
        // Holds the canvas lock, as press does, so a key handler run through press never sees only
        // part of these fields set.
        synchronized (canvas) {
            game.gameMode = 0;
            game.raceCount = raceCount;
            // The track index is the race just run: raceCount 1 means track 0 was raced, and the
            // race after the shop goes on to track 1.
            game.trackIndex = raceCount - 1;
            game.tier = tier;
            game.money = money;
            // Zero stats and no saved-game flag, so savedStats shows only what a test buys during
            // this visit.
            game.savedStats = new int[3];
            game.hasSavedGame = false;
            game.openShop();
        }
    }

    /** The results after a race, then the shop. */
    private static void shopAfterRace(int raceCount, int tier, int money) throws Exception {
        afterRace(raceCount, tier, money);
        waitForState(29);
        press(SOFT_LEFT);
        waitForState(23);
    }

    @Test
    public void nameEntryIsStoredAndComesBack() throws Exception {
        gameMenu(1);
        waitForState(26);
        // Starting from the default PLAYER, DOWN steps P to Q, RIGHT moves on, UP steps L to K,
        // two RIGHTs and a LEFT land on the third letter, and DOWN steps A to B.
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        press(DOWN);
        assertEquals("QKBYER", game.playerName);
        press(SELECT);
        waitForState(15);
        // Overwritten in memory so the load below has to bring the stored name back.
        game.playerName = "OTHERS";
        // The next start reads the stored name.
        game.loadGlory();
        assertEquals("QKBYER", game.playerName);
        // Back through name entry and the game menu, with the default name stored again.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        game.playerName = "PLAYER";
        game.saveGlory();
        press(SOFT_RIGHT);
        waitForState(1);
    }

    @Test
    public void newChampionshipRacesTheChosenCarThenResultsAndShop() throws Exception {
        gameMenu(1);
        waitForState(26);
        press(SELECT);
        waitForState(15);
        press(LEFT);
        press(SELECT);
        waitForState(16);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForState(17);
        press(RIGHT);
        assertEquals("the race count fixes the track", 0, game.trackIndex);
        press(SELECT);
        waitForRace();
        assertEquals(1, game.selectedCar);
        assertEquals(2, game.savedFace);
        Car me = cars()[0];
        assertEquals(1, me.carType);
        assertEquals(2, me.face);
        // Car 1 with face 2: speed 65 + 5 and accel 65 + 5 on 30..150, turning 80 + 5.
        assertEquals(196, me.maxSpeed);
        assertEquals(20, me.accel);
        assertEquals(1, me.turnRate);
        winRace();
        waitForState(29);
        assertEquals(1, game.raceCount);
        press(SOFT_LEFT);
        waitForState(23);
        press(SOFT_RIGHT);
        waitForState(1);
        assertTrue("Exit stores the game", game.hasChampionSave());
    }

    @Test
    public void shopSellsLevelsForMoneyUpToTenAndRaceGoesOnAndStores() throws Exception {
        // One race done in tier 1 with 7 coins, then the shop.
        shopAfterRace(1, 1, 7);
        // Item 0 is acceleration; a level costs 2 x (tier + 1) = 4.
        press(RIGHT);
        assertEquals(1, game.upgradeLevels[0]);
        assertEquals(3, game.money);
        // The 3 left is less than the 4 a level costs.
        press(RIGHT);
        assertEquals("not enough money", 1, game.upgradeLevels[0]);
        // Selling the level bought this visit refunds its 4.
        press(LEFT);
        assertEquals(7, game.money);
        // The second LEFT finds no level bought this visit, so the money stays at 7.
        press(LEFT);
        assertEquals("only this visit's levels sell", 7, game.money);
        press(DOWN);
        assertEquals(2, field(game, "selectedIndex"));
        // Nine stored levels on item 2: one bought at 4 makes ten (40 to 36), and the second RIGHT
        // is refused at the cap.
        synchronized (canvas) {
            game.savedStats[2] = 9;
            game.money = 40;
        }
        press(RIGHT);
        press(RIGHT);
        assertEquals("ten levels at most", 1, game.upgradeLevels[2]);
        assertEquals(36, game.money);
        press(SOFT_LEFT);
        waitForRace();
        assertEquals("the next track", 1, game.trackIndex);
        // Starting the race folds this visit's levels into the stored stats: acceleration was sold
        // back, and item 2 gives 9 + 1 = 10.
        assertArrayEquals(new int[] { 0, 0, 10 }, game.savedStats);
        // Cleared in memory so the load has to bring stats and money back from storage.
        synchronized (canvas) {
            game.savedStats = new int[3];
            game.money = 0;
            game.loadChampionSave();
        }
        assertArrayEquals(new int[] { 0, 0, 10 }, game.savedStats);
        assertEquals(36, game.money);
        RaceTest.quitRace();
    }

    @Test
    public void continueResumesThroughTheShopAndWinsUnlockTracks() throws Exception {
        // Tier 0, so a level costs 2 x 1 = 2; buying one leaves 3 of the 5.
        shopAfterRace(1, 0, 5);
        // A level bought before Exit is stored with the money it cost.
        press(RIGHT);
        press(SOFT_RIGHT);
        waitForState(1);
        // Back at the game menu, the cursor now starts on Continue because a championship is
        // stored.
        press(SELECT);
        waitForState(19);
        assertEquals("continue is preselected", 2, field(game, "selectedIndex"));
        press(SELECT);
        waitForState(17);
        assertEquals(1, game.trackIndex);
        // Continue passes through the track screen back into the shop where the stored game
        // stopped.
        press(SELECT);
        waitForState(23);
        assertEquals(3, game.money);
        assertArrayEquals(new int[] { 1, 0, 0 }, game.savedStats);
        press(SOFT_LEFT);
        waitForRace();
        assertEquals("the stored track", 1, game.trackIndex);
        winRace();
        assertEquals("track 2 unlocks", 3, game.unlockedLevel);
        assertEquals(2, game.raceCount);
        waitForState(29);
        press(SOFT_LEFT);
        waitForState(23);
        press(SOFT_RIGHT);
        waitForState(1);
        // New asks before overwriting the stored game.
        press(SELECT);
        waitForState(19);
        frames(1);
        press(UP);
        press(SELECT);
        waitForState(27);
        // SOFT_RIGHT declines and keeps the stored game.
        press(SOFT_RIGHT);
        waitForState(19);
        assertTrue(game.hasChampionSave());
        press(SELECT);
        waitForState(27);
        // SOFT_LEFT accepts: the stored game is deleted and name entry opens.
        press(SOFT_LEFT);
        waitForState(26);
        assertFalse(game.hasChampionSave());
        press(SOFT_RIGHT);
        waitForState(19);
        press(SOFT_RIGHT);
    }

    @Test
    public void nineTracksMakeATierAndTheThirdTierMakesTheChampion() throws Exception {
        // Nine races close tier 0: the tier screen shows tier 1 and the race count starts again at
        // 0.
        afterRace(9, 0, 0);
        waitForState(30);
        assertEquals(1, game.tier);
        assertEquals(0, game.raceCount);
        press(SOFT_LEFT);
        waitForState(23);
        press(SOFT_LEFT);
        waitForRace();
        assertEquals("the new tier starts on track 0", 0, game.trackIndex);
        RaceTest.quitRace();
        // Nine races in tier 2 end the championship; the stored game lasts until the champion
        // screen is left.
        afterRace(9, 2, 0);
        waitForState(31);
        assertTrue(game.hasChampionSave());
        press(SOFT_LEFT);
        waitForState(3);
        assertFalse("the champion's game is deleted", game.hasChampionSave());
        press(SOFT_RIGHT);
    }
}
