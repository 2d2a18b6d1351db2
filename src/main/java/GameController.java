/*
 * Runs the game as a state machine over the integer currentState. update advances timers, loading
 * and the race simulation, paintState draws the screen for the current state, and the key handlers
 * route input to per-state handlers that mostly set a new state. Slow work is split across states
 * so that a loading frame is painted first: 32 paints and moves to 7, and the update for 7 loads
 * the race. In a race it steps the player car from held inputs and the rivals from their own
 * steering, then handles pickups, effects, car separation and a camera that leads the player. Run
 * progress, the unlocked level with the player name, and a three-deep best table for ten slots are
 * kept in three MIDP record stores, and each save rewrites a single record. Fields such as
 * selectedIndex, scrollOffset and marqueeX are shared by several screens, so each screen entry
 * resets the ones it uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameController {
    public final int backgroundColor = 4607316;
    /**
     * Time is counted in update ticks. timeLimit, bonusTime and frameDelay are derived from this
     * value once, when the object is built, giving 150, 30 and 20 ticks at 10 per second. Changing
     * it later does not rescale them.
     */
    public int ticksPerSecond = 10;
    public final int timeLimit = 15 * ticksPerSecond;
    /**
     * Added to timeRemaining for each money pickup the player takes, so one pickup buys 30 more
     * ticks at the default rate.
     */
    public final int bonusTime = 3 * ticksPerSecond;
    public boolean active = true;
    public final int maxPlayers = 20;
    /**
     * Record store names: the progress of a mode-0 run, the unlocked level with the player name,
     * and the best-score table.
     */
    private final String championSaveName = "MR_CH_SAVE";
    private final String glorySaveName = "MR_GL_SAVE";
    private final String hiscoreSaveName = "MR_HS_SAVE";
    private final int maxHiscores = 9;
    // Scenery frame shown for each of the nine tracks
    public static int[] trackSceneries = {0, 1, 2, 1, 0, 2, 1, 2, 0};
    /**
     * Permanent upgrade points for the three stats. The shop keeps stat plus pending points below
     * 10, and the shop bar draws 5 px per point, so a full stat fills its 50-px bar.
     */
    public int[] savedStats = new int[3];
    /**
     * savedFace picks a 24-px row of the face sheet and selectedCar the vehicle frame. raceCount
     * counts races finished in the current tier, and after nine of them loadShopImages moves up a
     * tier. Money is drawn with two zeros appended, except in mode 2.
     */
    public int savedFace = 0;
    public int selectedCar = 0;
    public int raceCount = 0;
    public int money = 0;
    public int tier = 0;
    /**
     * Set when the player leaves the shop with -7 and saves. A later start then opens the shop
     * before racing, and that pass does not advance trackIndex.
     */
    public boolean hasSavedGame = false;
    /**
     * Track index t can be started while t < unlockedLevel, so the default of 2 opens tracks 0 and
     * 1.
     */
    public int unlockedLevel = 2;
    public String playerName = "PLAYER";
    /**
     * Mode-2 ticks left. tickRace decrements it only in state 5, and reaching 0 ends the run.
     */
    public int timeRemaining = timeLimit;
    /**
     * Money at placeCars time. restartRace restores it so that pickups from an abandoned attempt
     * do not count.
     */
    public int moneyBackup = 0;
    /**
     * Shop purchases not yet added to savedStats, one per stat. Their price has already been taken
     * from money, and selling one back refunds that price.
     */
    public int[] upgradeLevels = new int[3];
    /**
     * Car the camera follows. finishRace sets it to the car that ended the race, so a rival's
     * finish moves the view to that rival.
     */
    public int playerIndex = 0;
    /**
     * Ticks left in state 20 before tickDelay leaves the race. finishRace sets it to 30.
     */
    public int delayTimer;
    /**
     * Ticks from the start signal to the player's finish, copied from raceClock and shown as mm:ss
     * on the results screen.
     */
    public long raceTime;
    public int totalLaps = 3;
    /**
     * Incremented on each update. Blinking items are drawn only when it is even.
     */
    public int frameCounter = 0;
    public boolean newRecord = false;
    public final int sideNone = 0;
    public final int sideLeft = 1;
    public final int sideRight = 2;
    /**
     * 0 is the saved run with tiers, shop and unlocks. 1 is a single race on any open track. 2 is
     * the timed money run, scored in best-table slot 9.
     */
    public int gameMode;
    /**
     * While true, the HUD blinks two hint lines and key code 49 respawns the player car.
     */
    public boolean hintVisible = false;
    public Random random = new Random();
    private final int slotNone = 0;
    private GameCanvas canvas;
    /**
     * Frame 0..2 of the blast animation started by pickup action 3, or -1 when idle. burstTick
     * counts paints within a frame.
     */
    private int burstIndex = -1;
    private int burstTick = 0;
    public final int stateTitle = 0;
    public final int stateMainMenu = 1;
    public final int stateOptions = 2;
    public final int stateIntro = 3;
    public final int stateShowLogo = 4;
    public final int stateCredits = 5;
    public final int stateRaceSetup = 7;
    public final int stateFinish = 8;
    public final int stateLoad = 9;
    public final int stateSave = 10;
    public final int stateControls = 11;
    public final int stateSound = 12;
    public final int stateHiscore = 13;
    public final int stateResults = 15;
    public final int stateNameEdit = 16;
    public final int stateShop = 17;
    public final int stateCarSelect = 18;
    public final int stateRace = 19;
    public final int stateRaceEnd = 20;
    public final int stateGameOver = 21;
    public final int stateSteer = 22;
    public final int stateEnterName = 23;
    public final int statePause = 24;
    public final int stateTrackSelect = 25;
    public final int stateTrackSelect2 = 26;
    public final int stateCarSelect2 = 27;
    public final int statePause2 = 28;
    public final int stateHiscoreList = 29;
    public final int stateMessage = 30;
    public final int stateHelp = 31;
    public final int stateCountdown = 32;
    public final int stateReplay = 33;
    public final int stateLapResult = 34;
    public final int stateMiniMap = 35;
    public final int stateTimeAttack = 36;
    public final int stateChampionship = 37;
    public final int stateEnd = 38;
    private final int keyCodeA = 5;
    private final int keyCodeB = 4;
    /**
     * Five faces by three stat bonuses. Every row sums to 15, so a face trades one stat for
     * another.
     */
    public int[][] faceStats;
    /**
     * Number of updates a splash stays before tickIntro moves on, counted in splashTick.
     */
    private final int frameDelay = ticksPerSecond << 1;
    /**
     * Selects what update, paintState and the key handlers do. -1 matches no case, so nothing is
     * drawn or handled while loadRaceAssets runs.
     */
    public int currentState = -1;
    /**
     * Shown in order before the title. splashIndex reaching the array length ends the splash phase
     * and enables keys on the title.
     */
    public String[] splashPaths = {
            "/iwlogo.png",
            "/slogo.png",
            "/skull1.png"
    };
    private Image[] splashImages;
    private int splashTick = 0;
    public int splashIndex = 0;
    /**
     * Race clock in ticks. It starts at -3 * ticksPerSecond, so the first 30 ticks are the
     * countdown and race logic runs only from 0 on.
     */
    public long raceClock = 0L;
    public Image fontImage;
    public Image bigFontImage;
    private Image shadowImage;
    private Image frameImage;
    private final int idleIndexUnused = 0;
    private final int slotOne = 1;
    private final int slotTwo = 2;
    private final int slotThree = 3;
    private final int slotFour = 4;
    private final int slotFive = 5;
    private final int slotSix = 6;
    private final int slotSeven = 7;
    private final int slotEight = 8;
    public final int slotNine = 9;
    private final int slotTen = 10;
    private final int slotEleven = 11;
    private final int slotTwelve = 12;
    private final int slotThirteen = 13;
    private final int slotFourteen = 14;
    private final int slotFifteen = 15;
    private final int slotSixteen = 16;
    public final int slotSeventeen = 17;
    private final int slotEighteen = 18;
    private final int itemFirst = 0;
    private final int itemSecond = 1;
    private final int itemThird = 2;
    private final int itemFourth = 3;
    private final int itemFifth = 4;
    private final int itemSixth = 5;
    private final int itemSeventh = 6;
    private final int itemEighth = 7;
    private final int itemNinth = 8;
    private final int itemTenth = 9;
    /**
     * Loaded once by state 8 and kept. goToMenu checks it for null to decide whether to load it
     * first.
     */
    public Image[] gameImages;
    private Image[] shopImages;
    private final int tabOne = 0;
    private final int tabTwo = 1;
    private final int tabThree = 2;
    private final int tabFour = 3;
    private final int tabFive = 4;
    private final int tabSix = 5;
    private Image[] titleImages;
    private Image spriteSheet;
    private Image burpImage;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    private int cameraX;
    private int cameraY;
    private int cameraSwing;
    private int cameraLift;
    public boolean isPaused;
    public int frameTick;
    public TrackRenderer track = null;
    /**
     * One Car per racer. Index 0 is the player's car: it gets the chosen vehicle and face and
     * receives the key inputs.
     */
    private Car[] cars = null;
    public int trackIndex = 0;
    public int carCount = 5;
    public final int carTileSize = 24;
    /**
     * Held inputs for the player car: index 0 is set by action 6, 1 by action 2 and 2 by action 5.
     * A press sets 1, and the release in handleSteerKey sets 0.
     */
    public byte[] inputKeys = new byte[3];
    public byte[] prevInputKeys = new byte[3];
    public boolean raceReady;
    /**
     * Vertical slide shared by the title, the menus and car select. A menu key press subtracts 10
     * and the release adds 10, so the list nudges while a key is down, and tickScroll grows it
     * back to its cap.
     */
    public int scrollOffset = 0;
    /**
     * Second slide stage of car select, the info panel rising from the bottom after the header is
     * fully shown.
     */
    public int menuOffset = 0;
    /**
     * Set by drawMenuItems on each paint. The menu key handlers use it as the upper bound for
     * selectedIndex.
     */
    public int menuItemCount;
    /**
     * Turns true once the car select slides and count finish, or at once when a car is chosen.
     * While false, the vehicle and stat bars are not drawn.
     */
    public boolean flashOn;
    public byte flashCount;
    /**
     * Cursor shared by every screen: the menu item, vehicle, shop stat, pause item, name position,
     * best-table slot or language row.
     */
    private int selectedIndex;
    /**
     * Face cursor of state 16, wrapped within 0..4.
     */
    private int cursorIndex;
    public Image[] carImages;
    public Image charImage;
    public Image charImage2;
    public Image[] trackImages = new Image[3];
    public final int labelMarginX = 16;
    public final int labelMarginY = 19;
    public final int labelShiftY = 4;
    public final int atvFrameWidth = 56;
    public final int atvFrameHeight = 48;
    public int gameFrame = 0;
    /**
     * Shared by two screens. In the shop it is the x of the scrolling text, and in the track scene
     * it is a 0..2 animation frame.
     */
    public int marqueeX = 0;
    private final int marginSmall = 2;
    private final int marginMedium = 3;
    private final int gameImageCount = 18;
    /**
     * Phase 0..509 of the name-entry cursor glow.
     */
    public int waveTick = 0;
    /**
     * Indexed [rank][slot], with ranks 0..2 and slots 0..8 for tracks and 9 for mode-2 money. It
     * is null whenever clearHiscores has run, so users load it first.
     */
    public long[][] hiscoreTimes = null;
    public String[][] hiscoreNames = null;

    /**
     * Loads the sounds, reads the screen size and fills the face bonus table. The splash and title
     * images load in one try block, so a failed load leaves that image and every later one null.
     * loadGlory then restores the unlocked level and name before state 0 begins.
     */
    public GameController(GameCanvas canvas) {
        this.canvas = canvas;
        this.canvas.resources.loadSounds();
        updateScreenSize(canvas);
        faceStats = new int[5][3];
        faceStats[0][1] = 10;
        faceStats[0][2] = 0;
        faceStats[0][0] = 5;
        faceStats[1][1] = 0;
        faceStats[1][2] = 5;
        faceStats[1][0] = 10;
        faceStats[2][1] = 5;
        faceStats[2][2] = 5;
        faceStats[2][0] = 5;
        faceStats[3][1] = 5;
        faceStats[3][2] = 0;
        faceStats[3][0] = 10;
        faceStats[4][1] = 5;
        faceStats[4][2] = 10;
        faceStats[4][0] = 0;
        splashImages = new Image[splashPaths.length];
        titleImages = new Image[5];
        int i = 0;
        try {
            for (; i < splashPaths.length; i++) {
                splashImages[i] = Image.createImage(splashPaths[i]);
            }
            fontImage = Image.createImage("/fonts.png");
            bigFontImage = Image.createImage("/bigFonts.png");
            spriteSheet = Image.createImage("/faces.png");
            titleImages[0] = Image.createImage("/title.png");
            titleImages[4] = Image.createImage("/back.png");
            titleImages[1] = Image.createImage("/titleatv1.png");
            titleImages[2] = Image.createImage("/titleatv2.png");
            titleImages[3] = Image.createImage("/metalracers.png");
        } catch (Exception ex) {
        }
        loadGlory();
        currentState = 0;
    }

    public void updateScreenSize(GameCanvas canvas) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = canvas.getWidth() / 2;
        centerY = canvas.getHeight() / 2;
    }

    /**
     * Draws the screen for currentState. Several states share one drawer, which checks
     * currentState itself for details. Any exception is swallowed, leaving that frame partly
     * drawn.
     */
    public void paintState(Graphics g) {
        try {
            switch (currentState) {
                case 0:
                    drawTitle(g);
                    break;
                case 1:
                    drawMainMenu(g);
                    break;
                case 2:
                    drawOptionsMenu(g);
                    break;
                case 3:
                    canvas.resources.drawCredits(g);
                    break;
                case 4:
                    canvas.resources.drawHelp(g);
                    break;
                case 5:
                case 20:
                case 21:
                    drawGame(g);
                    break;
                case 7:
                case 8:
                case 9:
                case 22:
                case 24:
                case 35:
                case 36:
                    drawLoading(g);
                    break;
                case 12:
                    drawLanguageMenu(g);
                    break;
                case 13:
                case 25:
                case 26:
                case 33:
                    drawNameEntry(g);
                    break;
                case 15:
                case 16:
                    drawCarSelect(g);
                    break;
                case 17:
                    drawTrackScene(g);
                    break;
                case 18:
                    drawHiscores(g);
                    break;
                case 19:
                    drawGameMenu(g);
                    break;
                case 23:
                    drawPowerupShop(g);
                    break;
                case 27:
                case 28:
                case 34:
                    drawMessage(g);
                    break;
                case 29:
                case 30:
                case 31:
                    drawResults(g);
                    break;
                // State 32 paints one loading frame and hands over to 7, so the loading text is
                // already on screen when the next update does the slow race loading.
                case 32:
                    drawLoading(g);
                    currentState = 7;
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Routes a key press to the current state's handler. States with no case here ignore key
     * presses.
     */
    public void handleKeyPress(int keyCode, int action) {
        switch (currentState) {
            case 0:
                handleTitleKey(keyCode, action);
                break;
            case 1:
                handleMainMenuKey(keyCode, action);
                break;
            case 2:
                handleOptionsKey(keyCode, action);
                break;
            case 3:
                // The credits close on action 8 or on either key code -6 or -7, releasing their
                // data before the menu.
                if (action == 8 || keyCode == -6 || keyCode == -7) {
                    canvas.resources.releaseCredits();
                    goToMenu();
                }
                break;
            case 4:
                handleScrollKey(keyCode, action);
                break;
            case 5:
                handleRaceKey(keyCode, action);
                break;
            case 11:
                currentState = 9;
                break;
            case 12:
                handleLanguageKey(keyCode, action);
                break;
            case 13:
            case 25:
            case 26:
            case 33:
                handleNameEditKey(keyCode, action);
                break;
            case 15:
            case 16:
                handleCarKey(keyCode, action);
                break;
            case 17:
                handleTrackKey(keyCode, action);
                break;
            case 18:
                handleHiscoreKey(keyCode, action);
                break;
            case 19:
                handleGameMenuKey(keyCode, action);
                break;
            case 21:
                handleLostKey(keyCode, action);
                break;
            case 23:
                handleShopKey(keyCode, action);
                break;
            case 27:
            case 28:
            case 34:
                handleConfirmKey(keyCode, action);
                break;
            case 29:
            case 30:
            case 31:
                handleResultsKey(keyCode, action);
                break;
        }
    }

    /**
     * Only menus and the race react to releases: menus undo their press slide, and the race clears
     * held steering.
     */
    public void handleKeyRelease(int keyCode, int action) {
        switch (currentState) {
            case 1:
            case 2:
            case 19:
                handleMenuRelease(keyCode, action);
                break;
            case 5:
                handleSteerKey(keyCode, action);
                break;
        }
    }

    /**
     * Keys are ignored until every splash has been shown. The first key after that frees the
     * splash and title images and leaves state 0.
     */
    public void handleTitleKey(int keyCode, int action) {
        if (splashIndex > splashPaths.length - 1) {
            freeImages();
            goToMenu();
        }
    }

    /**
     * Frees the cars and track so the next race builds a fresh Car array. From state 22 it
     * continues to the shop path, and from 9 to the menu.
     */
    public void releaseResources() {
        // Relies on cars holding carCount built entries, as loadRaceAssets leaves it.
        for (int i = 0; i < carCount; i++) {
            cars[i].release();
            cars[i] = null;
        }
        track.releaseResources();
        cars = null;
        track = null;
        System.gc();
        if (currentState == 22) {
            openShop();
            return;
        }
        goToMenu();
    }

    /**
     * Per-tick step: counts the frame, then either advances the current screen's animation, runs
     * the race, or performs the loading work of a transit state.
     */
    public void update() {
        frameCounter++;
        switch (currentState) {
            case 0:
                tickIntro();
                break;
            case 1:
            case 2:
            case 15:
            case 16:
            case 19:
                tickScroll();
                break;
            case 3:
                canvas.resources.scrollCredits();
                break;
            case 4:
                tickNone();
                break;
            case 5:
            case 20:
            case 21:
                tickRace();
                break;
            case 7:
                // For a continued run the shop comes first. handleShopKey then clears
                // hasSavedGame, so the next pass through state 7 loads the race.
                if (gameMode == 0 && hasSavedGame) {
                    openShop();
                    break;
                }
                // Set before loading so that a repeated update cannot enter this case again, and
                // paintState draws nothing meanwhile.
                currentState = -1;
                loadRaceAssets();
                break;
            case 8:
                loadMenuImages();
                break;
            case 9:
            // Both race-exit states free the race data. releaseResources chooses the next screen
            // from which of the two it was.
            case 22:
                releaseResources();
                break;
            case 24:
                loadShopImages();
                break;
            case 35:
                canvas.resources.loadTexts();
                goToMenu();
                break;
            case 36:
                canvas.resources.loadTexts();
                currentState = 2;
                break;
            case 37:
                // States 37 and 38 step through 35 and 36 so that one loading frame is painted
                // before loadTexts runs.
                currentState = 35;
                break;
            case 38:
                currentState = 36;
                break;
        }
    }

    public void goToMenu() {
        scrollOffset = 0;
        selectedIndex = 0;
        // Without stored options, the first screen is the state 12 chooser with the current
        // languageIndex preselected. Menu images load through state 8 on first use.
        if (!canvas.resources.hasOptions()) {
            selectedIndex = canvas.resources.languageIndex;
            currentState = 12;
            return;
        }
        if (gameImages == null) {
            currentState = 8;
            return;
        }
        selectedIndex = 0;
        currentState = 1;
    }

    public void openShop() {
        // Resets pending upgrades and the marquee, then state 24 loads the shop images and routes
        // to the results or the shop.
        marqueeX = screenWidth;
        currentState = 24;
        selectedIndex = 0;
        upgradeLevels[2] = 0;
        upgradeLevels[1] = 0;
        upgradeLevels[0] = 0;
    }

    /**
     * Loads the shop images once, then picks the next screen: a tier-up or final screen after nine
     * races, the shop for a continued run, or the results screen otherwise. Mode 2 skips the tier
     * check and shows its money result.
     */
    private void loadShopImages() {
        if (shopImages == null) {
            try {
                shopImages = new Image[9];
                shopImages[7] = Image.createImage("/keys.png");
                shopImages[0] = Image.createImage("/pwi.png");
                shopImages[1] = Image.createImage("/pwc.png");
                shopImages[5] = Image.createImage("/won.png");
                shopImages[6] = Image.createImage("/menu_atv.png");
                shopImages[2] = Image.createImage("/powerup_frame.png");
                shopImages[3] = Image.createImage("/powerup_menu.png");
                shopImages[4] = Image.createImage("/powerup_money.png");
                shopImages[8] = Image.createImage("/back.png");
            } catch (Exception ex) {
            }
        }
        // All nine tracks of a tier raced: move up a tier
        if (gameMode != 2 && raceCount > 8) {
            // trackIndex -1 makes the shop's later increment start the new tier at track 0.
            raceCount = 0;
            trackIndex = -1;
            tier++;
            // Tier 3 means the last tier is done. State 31 shows the final screen, and confirming
            // it deletes the save.
            if (tier > 2) {
                currentState = 31;
            } else {
                currentState = 30;
            }
            // Saves the cleared race count and the new tier, so a continued run resumes in the new
            // tier.
            saveChampion();
            return;
        }
        if (gameMode == 0 && hasSavedGame) {
            currentState = 23;
            return;
        }
        currentState = 29;
    }

    private void resetLevel() {
    }

    private void loadMenuImages() {
        if (gameImages == null) {
            try {
                gameImages = new Image[18];
                gameImages[15] = Image.createImage("/fx_1.png");
                gameImages[16] = Image.createImage("/fx_2.png");
                gameImages[14] = Image.createImage("/buttons.png");
                gameImages[7] = Image.createImage("/info.png");
                gameImages[13] = Image.createImage("/keys.png");
                gameImages[17] = Image.createImage("/back.png");
                gameImages[10] = Image.createImage("/tracks.png");
                gameImages[11] = Image.createImage("/tracksmenu.png");
                gameImages[12] = Image.createImage("/scen.png");
                gameImages[0] = Image.createImage("/skull1.png");
                gameImages[1] = Image.createImage("/skull2.png");
                gameImages[2] = Image.createImage("/swords.png");
                gameImages[3] = Image.createImage("/eagle.png");
                gameImages[4] = Image.createImage("/menu_atv.png");
                gameImages[5] = Image.createImage("/yellow.png");
                gameImages[6] = Image.createImage("/red.png");
                gameImages[8] = Image.createImage("/pilot.png");
                gameImages[9] = Image.createImage("/arrows.png");
            } catch (Exception ex) {
            }
        }
        canvas.resources.playSound(0);
        currentState = 1;
    }

    private void clearBuffers() {
    }

    public void onResume() {
    }

    /**
     * Reads the newest progress record in save order: three stat ints, then face, vehicle, race
     * count, money, tier and the saved flag, 36 bytes in all. A missing store leaves every field
     * unchanged, and a short record stops at the first missing int, keeping the values read before
     * it.
     */
    public void loadChampionSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(championSaveName, false);
            // Saves delete the previous record before adding, so the one record present has the
            // last issued id, getNextRecordID() - 1.
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream is = new DataInputStream(bytes);
            try {
                for (int i = 0; i < 3; i++) {
                    savedStats[i] = is.readInt();
                }
                savedFace = is.readInt();
                selectedCar = is.readInt();
                raceCount = is.readInt();
                money = is.readInt();
                tier = is.readInt();
                hasSavedGame = is.readInt() == 1;
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
            is.close();
            bytes.close();
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Rewrites the progress record in the order loadChampionSave reads it, then saves the glory
     * record too. Errors are swallowed, so a failed write can leave the old record or none.
     */
    public void saveChampion() {
        try {
            RecordStore rs = RecordStore.openRecordStore(championSaveName, true);
            // Removing the last record before adding keeps the store at one record, which the
            // loader finds at getNextRecordID() - 1.
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < 3; i++) {
                    os.writeInt(savedStats[i]);
                }
                os.writeInt(savedFace);
                os.writeInt(selectedCar);
                os.writeInt(raceCount);
                os.writeInt(money);
                os.writeInt(tier);
                if (hasSavedGame) {
                    os.writeInt(1);
                } else {
                    os.writeInt(0);
                }
            } catch (Exception ex) {
            }
            byte[] data = bytes.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            os.close();
            bytes.close();
        } catch (Exception ex) {
        }
        saveGlory();
    }

    /**
     * Stores unlockedLevel, then the name length, then the name as 2-byte chars, which is the
     * layout loadGlory expects.
     */
    public void saveGlory() {
        try {
            RecordStore rs = RecordStore.openRecordStore(glorySaveName, true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bytes);
            try {
                os.writeInt(unlockedLevel);
                os.writeInt(playerName.length());
                for (int i = 0; i < playerName.length(); i++) {
                    os.writeChar(playerName.charAt(i));
                }
            } catch (Exception ex) {
            }
            byte[] data = bytes.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            os.close();
            bytes.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Restores unlockedLevel and the name. A missing store keeps the defaults, level 2 and the
     * six-letter default name.
     */
    public void loadGlory() {
        try {
            RecordStore rs = RecordStore.openRecordStore(glorySaveName, false);
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream is = new DataInputStream(bytes);
            try {
                unlockedLevel = is.readInt();
                int nameLen = is.readInt();
                // The name is emptied before its chars are read, so a record cut off mid-name
                // leaves only the chars read so far.
                playerName = "";
                for (int i = 0; i < nameLen; i++) {
                    playerName = playerName + is.readChar();
                }
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
            is.close();
            bytes.close();
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes the whole store, so hasChampionSave becomes false. hasSavedGame is cleared only if
     * the delete succeeded.
     */
    public void deleteChampionSave() {
        try {
            RecordStore.deleteRecordStore(championSaveName);
            hasSavedGame = false;
        } catch (RecordStoreException ex) {
        }
    }

    public void deleteHiscoreSave() {
        try {
            RecordStore.deleteRecordStore(hiscoreSaveName);
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Tests only whether the store exists, by opening it without create. Any other store error
     * also returns false.
     */
    public boolean hasChampionSave() {
        boolean found = false;
        try {
            RecordStore.openRecordStore(championSaveName, false).closeRecordStore();
            found = true;
        } catch (RecordStoreNotFoundException ex) {
            found = false;
        } catch (RecordStoreException ex) {
        }
        return found;
    }

    public void fillScreen(int color, Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * During the splash phase, centers the current splash image on a filled screen. After it,
     * draws the background and vehicles with the title sliding down 12 px per paint from above the
     * screen. Once the title is fully down, it adds the logo and a prompt that blinks on even
     * frames.
     */
    private void drawTitle(Graphics g) {
        if (splashIndex > splashPaths.length - 1) {
            g.drawImage(titleImages[4], 0, 0, 20);
            g.drawImage(titleImages[0], centerX - (titleImages[0].getWidth() >> 1), -titleImages[0].getHeight() + scrollOffset, 20);
            g.drawImage(titleImages[1], 10, screenHeight - titleImages[1].getHeight() - 35, 20);
            g.drawImage(titleImages[2], 55, screenHeight - titleImages[2].getHeight() + 5, 20);
            scrollOffset += 12;
            if (scrollOffset > titleImages[0].getHeight()) {
                scrollOffset = titleImages[0].getHeight();
                g.drawImage(titleImages[3], centerX - (titleImages[3].getWidth() >> 1), 1, 20);
                if (frameCounter % 2 == 0) {
                    canvas.resources.drawCenteredTitle(g, canvas.resources.lines[15], centerY);
                }
            }
        } else {
            if (splashIndex == 2) {
                g.setColor(3355443);
            } else {
                g.setColor(16777215);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(splashImages[splashIndex], centerX - splashImages[splashIndex].getWidth() / 2, centerY - splashImages[splashIndex].getHeight() / 2, 20);
            // Holds the slide at 0 so the title starts fully hidden when the splash phase ends.
            scrollOffset = 0;
        }
    }

    private void drawMainMenu(Graphics g) {
        drawMenuItems(g, new int[]{25, 7, 8, 27, 9});
    }

    /**
     * Draws a menu whose items are indices into the text lines. Items sit 10 px apart starting 5
     * px under the header image, and each shows only while its y is above the header bottom plus
     * scrollOffset, so the list unrolls as tickScroll grows the offset. The selected item is
     * framed by icons.
     */
    private void drawMenuItems(Graphics g, int[] itemIndices) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            menuItemCount = itemIndices.length;
            g.drawImage(gameImages[17], 0, 0, 20);
            g.drawImage(gameImages[0], centerX - gameImages[0].getWidth() / 2, 2, 20);
            g.drawImage(gameImages[1], centerX - gameImages[1].getWidth() / 2, gameImages[0].getHeight() + scrollOffset + 3, 20);
            for (int i = 0; i < itemIndices.length; i++) {
                // Example: item 2 sits 25 px below the header bottom and appears once scrollOffset
                // exceeds 25.
                int itemY = gameImages[0].getHeight() + 5 + 10 * i;
                if (itemY < gameImages[0].getHeight() + scrollOffset) {
                    canvas.resources.drawCentered(g, canvas.resources.lines[itemIndices[i]], itemY);
                }
            }
            drawSideIcons(g, gameImages[0].getHeight() + 5 + 10 * selectedIndex, canvas.resources.measureText(canvas.resources.lines[itemIndices[selectedIndex]]));
            drawBottomButtons(g);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 16, screenHeight - 19);
            // The right label differs in the main menu, where key -7 opens the quit prompt instead
            // of going back.
            if (currentState == 1) {
                canvas.resources.drawBitmapText(g, canvas.resources.lines[9], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[9]), screenHeight - 19);
                return;
            }
            canvas.resources.drawBitmapText(g, canvas.resources.lines[20], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[20]), screenHeight - 19);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one button image in both bottom corners through 78x27 clips. The left clip shows the
     * image's first 78 columns, and the right clip, with the image placed 156 px left of the
     * screen edge, shows the next 78 columns.
     */
    private void drawSideButtons(Graphics g) {
        g.setClip(0, screenHeight - 27, 78, 27);
        g.drawImage(gameImages[13], 0, screenHeight - 27, 20);
        g.setClip(screenWidth - 78, screenHeight - 27, 78, 27);
        g.drawImage(gameImages[13], screenWidth - 78 - 78, screenHeight - 27, 20);
    }

    /**
     * Same two-clip split as drawSideButtons, for a 77x62 image.
     */
    private void drawBottomButtons(Graphics g) {
        g.setClip(0, screenHeight - 62, 77, 62);
        g.drawImage(gameImages[14], 0, screenHeight - 62, 20);
        g.setClip(screenWidth - 77, screenHeight - 62, 77, 62);
        g.drawImage(gameImages[14], screenWidth - 77 - 77, screenHeight - 62, 20);
    }

    /**
     * Places 29x16 icons 5 px outside each end of the centered item text. The right icon's image
     * is drawn 29 px to the left so its clip shows the second 29-px column. Example: text 60 px
     * wide with centerX 88 puts the left icon at x 24 and the right at x 123.
     */
    private void drawSideIcons(Graphics g, int menuItemY, int itemTextWidth) {
        int halfWidth = itemTextWidth >> 1;
        int leftX = centerX - halfWidth - 29 - 5;
        int iconY = menuItemY - 10;
        g.setClip(leftX, iconY, 29, 16);
        g.drawImage(gameImages[2], leftX, iconY, 20);
        int rightX = centerX + halfWidth + 5;
        g.setClip(rightX, iconY, 29, 16);
        g.drawImage(gameImages[2], rightX - 29, iconY, 20);
    }

    /**
     * Draws the upgrade shop: three stat slots, money, the selected stat's bar, a scrolling price
     * text, the chosen vehicle, and the two bottom labels.
     */
    private void drawPowerupShop(Graphics g) {
        g.drawImage(shopImages[8], 0, 0, 20);
        int[] slotX = {94, 19, 98};
        int[] slotY = {36, 87, 132};
        int slotSize = 31;
        // Each slot clips to 31x31. The selected slot shows the frame image one row higher, and
        // the icon image is shifted up i rows so that slot i shows icon i.
        for (int i = 0; i < 3; i++) {
            g.setClip(slotX[i], slotY[i], slotSize, slotSize);
            if (selectedIndex == i) {
                g.drawImage(shopImages[1], slotX[i], slotY[i] - slotSize, 20);
            } else {
                g.drawImage(shopImages[1], slotX[i], slotY[i], 20);
            }
            g.drawImage(shopImages[0], slotX[i], slotY[i] - i * slotSize, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(shopImages[3], 8, 26, 20);
        g.drawImage(shopImages[4], screenWidth - shopImages[4].getWidth(), 0, 20);
        g.drawImage(shopImages[2], 0, 3, 20);
        // Two zeros are appended, so money 7 shows as $700.
        String moneyStr = "$" + money + "00";
        canvas.resources.drawBitmapText(g, moneyStr, screenWidth - canvas.resources.measureText(moneyStr) - 3, 3);
        int statsY = 22;
        int statsX = 12;
        if (selectedIndex == 0) {
            canvas.resources.drawBitmapText(g, canvas.resources.lines[23], statsX, statsY);
        } else if (selectedIndex == 1) {
            canvas.resources.drawBitmapText(g, canvas.resources.lines[24], statsX, statsY);
        } else {
            canvas.resources.drawBitmapText(g, canvas.resources.lines[22], statsX, statsY);
        }
        // The 50-px outline is the 10-point cap at 5 px per point. The stat fills from the left
        // and pending upgrades follow it, so a stat of 4 with 2 pending draws 20 px and then 10
        // px.
        drawBar(g, statsX + 3, statsY + 12, 50, 7, 0, 14483456);
        drawBar(g, statsX + 3, statsY + 12, savedStats[selectedIndex] * 5, 7, 0, 221);
        drawBar(g, statsX + 3 + savedStats[selectedIndex] * 5, statsY + 12, upgradeLevels[selectedIndex] * 5, 7, 0, 56576);
        // The text ends with 200 * (tier + 1) and moves 3 px left per paint. It wraps to the right
        // edge once its full width is off the left side.
        canvas.resources.drawBitmapText(g, canvas.resources.lines[49] + 200 * (tier + 1), marqueeX, 170);
        marqueeX -= 3;
        if (marqueeX < -canvas.resources.measureText(canvas.resources.lines[49] + 200 * (tier + 1))) {
            marqueeX = screenWidth;
        }
        g.setClip(centerX - 28, centerY - 24, 56, 48);
        g.drawImage(shopImages[6], centerX - selectedCar * 56 - 28, centerY - 48 - 24, 20);
        g.setClip(0, screenHeight - 27, 78, 27);
        g.drawImage(shopImages[7], 0, screenHeight - 27, 20);
        g.setClip(screenWidth - 78, screenHeight - 27, 78, 27);
        g.drawImage(shopImages[7], screenWidth - 78 - 78, screenHeight - 27, 20);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[44], 16, screenHeight - 19 + 4);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[9], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[9]), screenHeight - 19 + 4);
    }

    /**
     * Shared by car select (15) and face select (16). Until flashOn is set, only the sliding
     * header and info panel are drawn. After that come the vehicle, the base stat bars and labels,
     * and in state 16 a three-face carousel with face bonus bars.
     */
    private void drawCarSelect(Graphics g) {
        int statY = 132;
        int labelY = 131;
        int statX = 115;
        int statSpacing = 13;
        // These stay 0 until flashOn is set. State 16 appends its bars at these widths, so a bonus
        // starts where the base bar ends.
        int statAccel = 0;
        int statSpeed = 0;
        int statBrake = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(gameImages[17], 0, 0, 20);
        g.drawImage(gameImages[3], 0, scrollOffset - gameImages[3].getHeight(), 20);
        g.drawImage(gameImages[7], 5, screenHeight - menuOffset - 5, 20);
        if (flashOn) {
            g.setClip(12, 35, 56, 48);
            g.drawImage(gameImages[4], 12, 35 - selectedIndex * 48, 20);
            if (currentState != 16 && frameCounter % 2 == 0) {
                g.setClip(0, 64, 40, 24);
                g.drawImage(gameImages[6], 0, 64, 20);
                g.setClip(50, 30, 40, 24);
                g.drawImage(gameImages[6], 10, 30, 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Base car values are drawn at 40% of their size. The face bonus from faceStats is
            // drawn at 60% and placed right after them on the same row.
            statAccel = Car.baseMaxSpeed[selectedIndex] * 40 / 100;
            statSpeed = Car.baseAccel[selectedIndex] * 40 / 100;
            statBrake = Car.baseTurnRate[selectedIndex] * 40 / 100;
            drawBar(g, statX, statY, statAccel, 7, 0, 14483456);
            drawBar(g, statX, statY + statSpacing, statSpeed, 7, 0, 14483456);
            drawBar(g, statX, statY + (statSpacing << 1), statBrake, 7, 0, 14483456);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[22], statX - 27, labelY);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[23], statX - 27, labelY + statSpacing);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[24], statX - 27, labelY + (statSpacing << 1));
            drawSideButtons(g);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 16, screenHeight - 19 + 4);
            canvas.resources.drawBitmapText(g, canvas.resources.lines[20], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[20]), screenHeight - 19 + 4);
        }
        if (currentState == 16) {
            int drawX = 110;
            int drawY = 47;
            for (int i = 0; i < 3; i++) {
                // The faces before and after the cursor wrap within 0..4, so cursor 0 shows faces
                // 4, 0 and 1.
                int faceIdx = cursorIndex - 1 + i;
                if (faceIdx < 0) {
                    faceIdx = 4;
                } else if (faceIdx > 4) {
                    faceIdx = 0;
                }
                g.setClip(122, 15 + 27 * i, 24, 24);
                g.setColor(0);
                g.fillRect(122, 15 + 27 * i, 24, 24);
                g.drawImage(spriteSheet, 122, 15 + 27 * i - 24 * faceIdx, 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(gameImages[8], drawX, 0, 20);
            if (frameCounter % 2 == 0) {
                g.drawImage(gameImages[5], drawX - 5, drawY, 20);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // faceStats column 2 goes on the first row, column 0 on the second and column 1 on the
            // third, each at 60%, so a bonus of 10 draws 6 px.
            int barB = faceStats[cursorIndex][2] * 60 / 100;
            int barA = faceStats[cursorIndex][0] * 60 / 100;
            int barC = faceStats[cursorIndex][1] * 60 / 100;
            drawBar(g, statX + statAccel, statY, barB, 7, 0, 60928);
            drawBar(g, statX + statSpeed, statY + statSpacing, barA, 7, 0, 60928);
            drawBar(g, statX + statBrake, statY + (statSpacing << 1), barC, 7, 0, 60928);
        }
    }

    /**
     * Results (29), tier-up (30) and final (31) screen over the shop background. State 30 names
     * the tier just finished and the new one by indexing lines from 55 with tier. State 31 names
     * the last tier finished.
     */
    private void drawResults(Graphics g) {
        g.drawImage(shopImages[8], 0, 0, 20);
        if (gameMode == 2) {
            canvas.resources.drawCentered(g, canvas.resources.lines[65], 5);
        } else {
            canvas.resources.drawCentered(g, canvas.resources.lines[48], 5);
        }
        g.drawImage(shopImages[5], centerX - (shopImages[5].getWidth() >> 1), 30, 20);
        int y = 30 + shopImages[5].getHeight() + 4;
        if (currentState == 30) {
            canvas.resources.drawCentered(g, canvas.resources.lines[54], y);
            canvas.resources.drawCentered(g, canvas.resources.lines[55 + tier - 1] + ".", y + 10);
            canvas.resources.drawCentered(g, canvas.resources.lines[58], y + 20);
            canvas.resources.drawCentered(g, canvas.resources.lines[55 + tier] + "!", y + 30);
        } else if (currentState == 31) {
            canvas.resources.drawCentered(g, canvas.resources.lines[54], y);
            canvas.resources.drawCentered(g, canvas.resources.lines[55 + tier - 1] + ".", y + 10);
            canvas.resources.drawCentered(g, canvas.resources.lines[59], y + 20);
        } else {
            if (gameMode == 2) {
                canvas.resources.drawCentered(g, canvas.resources.lines[66] + " " + money, y);
            } else {
                canvas.resources.drawCentered(g, canvas.resources.lines[29] + " " + (trackIndex + 1), y);
                // Ticks to mm:ss. At 10 ticks per second, 1234 ticks are 123 s, which shows as
                // 02:03. Minutes above 99 lose their hundreds digit.
                String timeText = "" + raceTime / ticksPerSecond / 60L / 10L % 10L + ""
                        + raceTime / ticksPerSecond / 60L % 10L + ":" + raceTime / ticksPerSecond % 60L / 10L % 10L + ""
                        + raceTime / ticksPerSecond % 60L % 10L;
                canvas.resources.drawCentered(g, timeText, y + 10);
            }
            if (frameCounter % 2 == 0 && newRecord) {
                canvas.resources.drawCentered(g, canvas.resources.lines[60], y + 20);
            }
        }
        g.setClip(0, screenHeight - 27, 78, 27);
        g.drawImage(shopImages[7], 0, screenHeight - 27, 20);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[47], 16, screenHeight - 19 + 4);
    }

    /**
     * Yes/no prompt for states 27, 28 and 34. handleConfirmKey acts on the answer.
     */
    private void drawMessage(Graphics g) {
        fillScreen(backgroundColor, g);
        if (currentState == 28) {
            canvas.resources.drawCentered(g, canvas.resources.lines[46], centerY - 6);
        } else if (currentState == 27) {
            canvas.resources.drawCentered(g, canvas.resources.lines[45], centerY - 6);
        } else if (currentState == 34) {
            canvas.resources.drawCentered(g, canvas.resources.lines[68], centerY - 6);
        }
        drawSideButtons(g);
        int labelY = screenHeight - 19 + 4;
        canvas.resources.drawBitmapText(g, canvas.resources.lines[16], 16, labelY);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[17], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[17]), labelY);
    }

    /**
     * Pre-race track screen: corner animations, the chosen face and vehicle, the track's scenery
     * strip, its icon and number, and a blinking notice when the track is locked.
     */
    public void drawTrackScene(Graphics g) {
        // Here marqueeX is a 0..2 frame counter for the corner animations. openShop resets it
        // before the shop scrolls with it.
        marqueeX++;
        gameFrame++;
        if (marqueeX > 2) {
            marqueeX = 0;
        }
        // gameFrame cycles 0..5, and the locked notice shows on frames 3..5, half the time.
        if (gameFrame > 5) {
            gameFrame = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(gameImages[17], 0, 0, 20);
        g.drawImage(gameImages[11], centerX - (gameImages[11].getWidth() >> 1), 0, 20);
        g.setClip(0, 0, 57, 58);
        g.drawImage(gameImages[15], 0, -marqueeX * 58, 20);
        g.setClip(screenWidth - 37, 0, 37, 42);
        g.drawImage(gameImages[16], screenWidth - 37, -marqueeX * 42, 20);
        g.setClip(screenWidth - 30, 6, 24, 24);
        g.drawImage(spriteSheet, screenWidth - 30, 6 - 24 * savedFace, 20);
        g.setClip(-1, -1, 56, 48);
        g.drawImage(gameImages[4], -1, -1 - 48 * selectedCar, 20);
        g.setClip(centerX - 65, 46, 133, 32);
        // trackSceneries picks one of three 32-px rows of the scenery image for this track.
        g.drawImage(gameImages[12], centerX - 65, 46 - 32 * trackSceneries[trackIndex], 20);
        int labelY = 100;
        // The moving flags are left out in mode 0, where handleTrackKey does not let the track
        // change.
        if (gameMode != 0) {
            g.setClip(30 + marqueeX, labelY, 40, 24);
            g.drawImage(gameImages[6], 30 + marqueeX, labelY, 20);
            g.setClip(screenWidth - 30 - 40 - marqueeX, labelY, 40, 24);
            g.drawImage(gameImages[6], screenWidth - 30 - 80 - marqueeX, labelY, 20);
        }
        g.setClip(centerX - 15, labelY, 30, 35);
        g.drawImage(gameImages[10], centerX - 15, labelY - 35 * trackIndex, 20);
        canvas.resources.drawCentered(g, canvas.resources.lines[29] + " " + (trackIndex + 1), labelY + 40);
        // Same test handleTrackKey uses to allow a start: track t is open while t < unlockedLevel.
        if (unlockedLevel - 1 < trackIndex && gameFrame > 2) {
            canvas.resources.drawCentered(g, canvas.resources.lines[26], labelY + 54);
        }
        drawSideButtons(g);
        int navY = screenHeight - 19 + 4;
        canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 16, navY);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[20], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[20]), navY);
    }

    /**
     * Shows the three best entries for the slot in selectedIndex. Slots 0..8 are formatted as
     * mm:ss from ticks, and slot 9 is a plain number.
     */
    private void drawHiscores(Graphics g) {
        g.drawImage(gameImages[17], 0, 0, 20);
        if (selectedIndex == 9) {
            canvas.resources.drawCentered(g, canvas.resources.lines[61], 6);
        } else {
            canvas.resources.drawCentered(g, canvas.resources.lines[29] + " " + (selectedIndex + 1), 6);
        }
        int baseX = 40;
        int baseY = 60;
        for (int i = 0; i < 3; i++) {
            canvas.resources.drawBitmapText(g, hiscoreNames[i][selectedIndex], baseX, baseY + i * 13);
            if (selectedIndex == 9) {
                canvas.resources.drawBitmapText(g, "" + hiscoreTimes[i][selectedIndex], baseX + 60, baseY + i * 13);
            } else {
                canvas.resources.drawBitmapText(g,
                        "" + hiscoreTimes[i][selectedIndex] / ticksPerSecond / 60L / 10L % 10L + ""
                        + hiscoreTimes[i][selectedIndex] / ticksPerSecond / 60L % 10L + ":"
                        + hiscoreTimes[i][selectedIndex] / ticksPerSecond % 60L / 10L % 10L + ""
                        + hiscoreTimes[i][selectedIndex] / ticksPerSecond % 60L % 10L, baseX + 60, baseY + i * 13);
            }
        }
        drawSideButtons(g);
        int navY = screenHeight - 19 + 4;
        canvas.resources.drawBitmapText(g, canvas.resources.lines[28], 16, navY);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[20], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[20]), navY);
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels and the fill covers the inside. A width of 0
     * therefore draws only a one-pixel vertical line, since fillRect draws nothing for a width
     * below one.
     */
    public void drawBar(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 1, height - 1);
    }

    private void drawOptionsMenu(Graphics g) {
        // Entry 1 shows lines[languageIndex], one of the five lines listed in state 12. Entries 2
        // and 3 switch text with the sound and minimap flags.
        int[] items = {10, canvas.resources.languageIndex, 11, 50, 67};
        if (!canvas.resources.minimapOn) {
            items[3] = 51;
        }
        if (!canvas.resources.soundOn) {
            items[2] = 13;
        }
        drawMenuItems(g, items);
    }

    /**
     * Item 2 is stepped over by handleGameMenuKey when no save exists. Item 3 uses the same text
     * line as best-table slot 9.
     */
    private void drawGameMenu(Graphics g) {
        drawMenuItems(g, new int[]{30, 31, 6, 61});
    }

    /**
     * Draws the race: track, particles, cars, pickup labels, HUD, then as needed the countdown
     * banner, pause menu, finish or loss panel, and the blast animation. Errors are swallowed.
     */
    private void drawGame(Graphics g) {
        try {
            // Screen shake while the blast animation runs
            if (burstIndex != -1) {
                // translate is cumulative, so subtracting the current translation sets a fresh
                // absolute offset of -7..7 on each axis for this frame.
                g.translate(random.nextInt() % 8 - g.getTranslateX(), random.nextInt() % 8 - g.getTranslateY());
            }
            track.renderFrame(g, cameraX, cameraY);
            for (int i = 0; i < carCount; i++) {
                cars[i].drawParticles(g, track.dustImage, cameraX, cameraY, screenWidth, screenHeight);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Reverse order paints car 0 last, so the player is on top. A respawning car is
            // painted only when frameTick is a multiple of 3, so it blinks.
            for (int i = carCount - 1; i > -1; i--) {
                if (!cars[i].respawning || frameTick % 3 == 0) {
                    cars[i].paint(g, cameraX, cameraY, screenWidth, screenHeight);
                }
            }
            for (int i = 0; i < carCount; i++) {
                if (cars[i].labelTimer > 0) {
                    // Positions are fixed point with 8 fraction bits. >> 8 gives map pixels, and
                    // subtracting the camera gives screen pixels.
                    canvas.resources.drawBitmapText(g, "100", (cars[i].posX >> 8) - cameraX, (cars[i].posY >> 8) - cameraY + 8);
                }
            }
            drawHud(g);
            if (raceClock < 0L) {
                drawBar(g, 0, centerY - 30, screenWidth - 1, 20, 10066329, 3355443);
                if (raceClock < -2 * ticksPerSecond) {
                    canvas.resources.drawCenteredTitle(g, canvas.resources.lines[33], centerY - 25);
                } else if (raceClock < -1 * ticksPerSecond) {
                    canvas.resources.drawCenteredTitle(g, canvas.resources.lines[34], centerY - 25);
                } else if (raceClock < 0L) {
                    canvas.resources.drawCenteredTitle(g, canvas.resources.lines[35], centerY - 25);
                }
            }
            if (isPaused) {
                drawBar(g, 0, centerY - 20, screenWidth - 1, centerY - 2 + 20, 10066329, 3355443);
                // The marker moves 10 px per item: 0 resume, 1 restart, 2 quit, as handled in
                // handleRaceKey.
                canvas.resources.drawBitmapText(g, ">>", 8, centerY + 7 + 10 * selectedIndex - 20);
                canvas.resources.drawCentered(g, canvas.resources.lines[6], centerY + 7 - 20);
                canvas.resources.drawCentered(g, canvas.resources.lines[32], centerY + 17 - 20);
                canvas.resources.drawCentered(g, canvas.resources.lines[9], centerY + 27 - 20);
                canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 2, screenHeight - 12);
            }
            // State 20 is the pause after the player finishes, and state 21 a loss or time-up.
            // Both panels fill the lower half of the screen.
            if (currentState == 20) {
                int barY = centerY;
                drawBar(g, 0, barY, screenWidth - 1, 2 * barY - 1, 10066329, 3355443);
                canvas.resources.drawCentered(g, canvas.resources.lines[36], barY + 5);
                canvas.resources.drawCentered(g, canvas.resources.lines[37], barY + 15);
            } else if (currentState == 21) {
                int barY = centerY;
                int barFactor = 2;
                int lineHeight = 5;
                drawBar(g, 0, barY, screenWidth - 1, barFactor * barY - 1, 10066329, 3355443);
                if (gameMode == 2) {
                    canvas.resources.drawCentered(g, canvas.resources.lines[62], barY + lineHeight);
                    canvas.resources.drawCentered(g, canvas.resources.lines[63], barY + lineHeight * 3);
                    canvas.resources.drawCentered(g, canvas.resources.lines[64], barY + lineHeight * 5);
                } else {
                    canvas.resources.drawCentered(g, canvas.resources.lines[38], barY + lineHeight);
                    canvas.resources.drawCentered(g, canvas.resources.lines[39], barY + lineHeight * 3);
                    canvas.resources.drawCentered(g, canvas.resources.lines[40], barY + lineHeight * 5);
                    canvas.resources.drawCentered(g, canvas.resources.lines[41], barY + lineHeight * 7);
                    // The extra line appears in tier 2 of mode 0, the only case in which
                    // checkRivalLead can end a race.
                    if (tier == 2 && gameMode == 0) {
                        canvas.resources.drawCentered(g, canvas.resources.lines[42], barY + lineHeight * 9);
                    }
                }
                canvas.resources.drawCentered(g, canvas.resources.lines[43], barY + lineHeight * 11);
                canvas.resources.drawBitmapText(g, canvas.resources.lines[16], 2, screenHeight - 14);
                canvas.resources.drawBitmapText(g, canvas.resources.lines[17], screenWidth - canvas.resources.measureText(canvas.resources.lines[17]) - 3, screenHeight - 14);
            }
            // Moves to the next 32-px frame every second paint. After frame 2 it returns to -1 and
            // removes the shake translation.
            if (burstIndex != -1) {
                int frameWidth = 64;
                int frameHeight = 32;
                int halfWidth = 32;
                int halfHeight = 16;
                g.setClip(centerX - halfWidth, centerY - halfHeight, frameWidth, frameHeight);
                g.drawImage(burpImage, centerX - halfWidth, centerY - halfHeight - burstIndex * frameHeight, 20);
                burstTick++;
                if (burstTick > 1) {
                    burstTick = 0;
                    burstIndex++;
                    if (burstIndex > 2) {
                        burstIndex = -1;
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the lap count (not in mode 2), the face in its frame, the held pickup, the speed,
     * money, mode-2 time, and the minimap with dots for the cars.
     */
    private void drawHud(Graphics g) {
        if (gameMode != 2) {
            canvas.resources.drawTitleText(g, "LAP", 2, screenHeight - 28);
            canvas.resources.drawTitleText(g, "" + cars[0].lap + " " + totalLaps, 2, screenHeight - 15);
            canvas.resources.drawBitmapText(g, "-", 9, screenHeight - 14);
        }
        g.setClip(screenWidth - 26 - 2, screenHeight - 26 - 2, 24, 24);
        g.drawImage(spriteSheet, screenWidth - 26 - 2, screenHeight - 26 - 2 - 24 * savedFace, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(frameImage, screenWidth - 46 - 2, screenHeight - 39 - 2, 20);
        if (cars[0].pendingAction != -1) {
            g.setClip(screenWidth - 46 - 2, screenHeight - 20, 16, 16);
            // Pickup icons are 16-px rows, so pendingAction 2 shows the row 32 px down the image.
            g.drawImage(track.pickupImage, screenWidth - 46 - 2, screenHeight - 20 - (cars[0].pendingAction << 4), 20);
        }
        // speed >> 8 gives whole units. Values of 0 or below all show 0 KMH.
        if (cars[0].speed >> 8 > 0) {
            canvas.resources.drawTitleText(g, "" + (cars[0].speed >> 8) + " KMH", 4, 2);
        } else {
            canvas.resources.drawTitleText(g, "0 KMH", 4, 2);
        }
        String coinStr = "" + money;
        if (gameMode != 2) {
            coinStr = coinStr + "00";
        }
        int coinWidth = canvas.resources.measureTitle(coinStr);
        canvas.resources.drawTitleText(g, coinStr, screenWidth - coinWidth - 3, 2);
        if (gameMode == 2) {
            // Whole seconds left, so 95 ticks show as 9.
            String timeStr = "" + timeRemaining / ticksPerSecond;
            int timeWidth = canvas.resources.measureTitle(timeStr);
            canvas.resources.drawTitleText(g, timeStr, screenWidth - timeWidth - 3, 17);
        }
        if (canvas.resources.minimapOn && gameMode != 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            track.drawMinimapAt(g, 3, 18);
            g.setColor(7793103);
            int shift = 13;
            int dotSize = 3;
            // Shifting fixed-point positions by 13 maps 32 map pixels to one minimap pixel, offset
            // to the minimap origin (3, 18). The rival dots are drawn before the player's dot, so
            // the player's stays visible.
            for (int i = 1; i < carCount; i++) {
                g.fillRect((cars[i].posX >> shift) + 3, (cars[i].posY >> shift) + 18, dotSize, dotSize);
            }
            g.setColor(16732401);
            g.fillRect((cars[0].posX >> shift) + 3, (cars[0].posY >> shift) + 18, dotSize, dotSize);
        }
        if (hintVisible && frameCounter % 2 == 0) {
            canvas.resources.drawCentered(g, canvas.resources.lines[52], centerY);
            canvas.resources.drawCentered(g, canvas.resources.lines[53], centerY + 12);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Name editor for states 13, 25, 26 and 33: six characters 16 px apart, a glowing box behind
     * the cursor, and red triangles above and below it. It reads six chars, so playerName must be
     * at least that long.
     */
    private void drawNameEntry(Graphics g) {
        fillScreen(backgroundColor, g);
        int originX = centerX - 48 + 2;
        int originY = centerY - 8;
        canvas.resources.drawCentered(g, canvas.resources.lines[21], 10);
        // Cursor brightness pulses up and down over 0..510
        if (waveTick > 255) {
            // Past 255 the level falls back, so a waveTick of 300 gives 210.
            g.setColor(510 - waveTick, 510 - waveTick, 510 - waveTick);
        } else {
            g.setColor(waveTick, waveTick, waveTick);
        }
        g.fillRect(selectedIndex * 16 + originX - 2, originY - 2, 12, 16);
        g.setColor(200, 0, 0);
        g.drawLine(selectedIndex * 16 + originX - 2, originY - 4, selectedIndex * 16 + 6 + originX - 2, originY - 10);
        g.drawLine(selectedIndex * 16 + 12 + originX - 2, originY - 4, selectedIndex * 16 + 6 + originX - 2, originY - 10);
        g.drawLine(selectedIndex * 16 + 12 + originX - 2, originY - 4, selectedIndex * 16 + originX - 2, originY - 4);
        g.drawLine(selectedIndex * 16 + originX - 2, originY + 15, selectedIndex * 16 + 6 + originX - 2, originY + 21);
        g.drawLine(selectedIndex * 16 + 12 + originX - 2, originY + 15, selectedIndex * 16 + 6 + originX - 2, originY + 21);
        g.drawLine(selectedIndex * 16 + 12 + originX - 2, originY + 15, selectedIndex * 16 + originX - 2, originY + 15);
        for (int i = 0; i < 6; i++) {
            canvas.resources.drawTitleText(g, "" + playerName.charAt(i), i * 16 + originX, originY);
        }
        canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 16, screenHeight - 19);
        canvas.resources.drawBitmapText(g, canvas.resources.lines[20], screenWidth - 16 - canvas.resources.measureText(canvas.resources.lines[20]), screenHeight - 19);
        // Advances 20 per paint and wraps at 510, so a full rise and fall takes about 26 paints.
        waveTick += 20;
        waveTick %= 510;
    }

    /**
     * Five language rows 12 px apart from y 20, with a highlight bar behind the selected row.
     */
    private void drawLanguageMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(15619413);
        g.fillRect(20, 20 + selectedIndex * 12, screenWidth - 40, 11);
        for (int i = 0; i < 5; i++) {
            canvas.resources.drawCentered(g, canvas.resources.lines[i], 20 + i * 12);
        }
        canvas.resources.drawBitmapText(g, canvas.resources.lines[19], 1, screenHeight - 11);
    }

    private void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3355443);
        g.fillRect(0, 0, screenWidth, screenHeight);
        canvas.resources.drawCentered(g, canvas.resources.lines[18], centerY);
    }

    /**
     * Drops the splash and title images and requests a collection. drawTitle needs them, so this
     * runs only when leaving state 0.
     */
    public void freeImages() {
        for (int i = 0; i < splashPaths.length; i++) {
            splashImages[i] = null;
        }
        splashImages = null;
        for (int i = 0; i < 5; i++) {
            titleImages[i] = null;
        }
        titleImages = null;
        System.gc();
    }

    /**
     * With frameDelay 20, splashTick counts 0..21 and the next update moves on, so each splash
     * stays for 22 updates. Once splashIndex reaches the array length, the title phase begins.
     */
    private void tickIntro() {
        if (splashIndex < splashPaths.length) {
            if (splashTick > frameDelay) {
                splashTick = 0;
                splashIndex++;
                return;
            }
            splashTick++;
        }
    }

    /**
     * Menus grow scrollOffset 6 per tick up to menuItemCount * 12 + 5, which is 65 for five items.
     * Car select slides its header 20 px per tick until fully shown, then the info panel the same
     * way, and then counts six more ticks before flashOn.
     */
    private void tickScroll() {
        if (currentState != 15 && currentState != 16) {
            scrollOffset += 6;
            if (scrollOffset > menuItemCount * 12 + 5) {
                scrollOffset = menuItemCount * 12 + 5;
            }
        } else {
            scrollOffset += 20;
            if (scrollOffset > gameImages[3].getHeight()) {
                scrollOffset = gameImages[3].getHeight();
                menuOffset += 20;
                if (menuOffset > gameImages[7].getHeight()) {
                    menuOffset = gameImages[7].getHeight();
                    flashCount++;
                    if (flashCount > 5) {
                        // Setting 10 keeps the count past the threshold. flashOn stays set until
                        // resetGame clears it.
                        flashCount = 10;
                        flashOn = true;
                    }
                }
            }
        }
    }

    /**
     * With delayTimer 30 it leaves on the 31st tick. Mode 0 goes to 22 for the shop path, and
     * other modes to 9 and the menu.
     */
    private void tickDelay() {
        delayTimer--;
        if (delayTimer < 0) {
            if (gameMode == 0) {
                currentState = 22;
                return;
            }
            currentState = 9;
        }
    }

    private void tickNone() {
    }

    /**
     * One race step for states 5, 20 and 21, skipped while paused. The clock always advances, but
     * cars, camera, pickups, separation and effects run only once it reaches 0. Cars keep moving
     * during the finish and loss panels.
     */
    private void tickRace() {
        if (!isPaused) {
            raceClock += 1L;
            if (raceClock >= 0L) {
                if (gameMode == 2 && currentState == 5) {
                    timeRemaining--;
                    if (timeRemaining < 1) {
                        endTimeAttack();
                    }
                }
                for (int i = 0; i < 3; i++) {
                    prevInputKeys[i] = inputKeys[i];
                }
                cars[0].steerFlags[1] = inputKeys[1];
                cars[0].steerFlags[2] = inputKeys[2];
                cars[0].steerFlags[0] = inputKeys[0];
                cars[0].update(false);
                for (int i = 1; i < carCount; i++) {
                    cars[i].computeSteering();
                    cars[i].update(false);
                }
                // The camera follows playerIndex, which is the finishing car after finishRace.
                updateCamera(cars[playerIndex].posX >> 8, cars[playerIndex].posY >> 8);
                for (int i = 0; i < carCount; i++) {
                    // Each car collects at most one pickup and one effect per tick, and -1 means
                    // none was near.
                    int pickupType = track.takePickupNear(cars[i]);
                    if (pickupType != -1) {
                        // Type 4 is a money pickup; the others are held as a power-up
                        if (pickupType == 4) {
                            // labelTimer drives the "100" label drawn over the car. Only the
                            // player's pickups add money and the 3 s of bonus time.
                            cars[i].labelTimer = 3;
                            if (i == 0) {
                                money++;
                                timeRemaining += bonusTime;
                            }
                            cars[i].nitroTimer = 15;
                        } else {
                            cars[i].pendingAction = (byte) pickupType;
                        }
                        // In mode 2, refillPickups runs after every pickup taken, by any car.
                        if (gameMode == 2) {
                            track.refillPickups(random, this);
                        }
                    }
                    int effectType = track.takeEffectNear(cars[i]);
                    if (effectType == 1 || effectType == 0) {
                        cars[i].randomImpulse(random);
                    }
                }
                // Push overlapping cars apart
                for (int i = 0; i < carCount; i++) {
                    for (int j = 0; j < carCount; j++) {
                        // 4096 is 16 px in these units and 512 is 2 px. Each pair is visited as
                        // (i, j) and again as (j, i), and both visits push the same way, so
                        // overlapping cars separate by 4 px per axis per tick. Equal coordinates
                        // take the else branch first and then keep separating consistently.
                        if (i != j && Math.abs(cars[i].posX - cars[j].posX) < 4096
                                && Math.abs(cars[i].posY - cars[j].posY) < 4096) {
                            if (cars[i].posX > cars[j].posX) {
                                cars[i].posX += 512;
                                cars[j].posX -= 512;
                            } else {
                                cars[j].posX += 512;
                                cars[i].posX -= 512;
                            }
                            if (cars[i].posY > cars[j].posY) {
                                cars[i].posY += 512;
                                cars[j].posY -= 512;
                            } else {
                                cars[j].posY += 512;
                                cars[i].posY -= 512;
                            }
                        }
                    }
                }
                // Counts down the post-finish pause while the cars keep moving.
                if (currentState == 20) {
                    tickDelay();
                }
                track.updateEffects();
            }
        }
    }

    /**
     * Game menu (19): item 0 starts mode 1, item 1 a new mode-0 run, item 2 continues the saved
     * run, and item 3 starts mode 2. New games pass through name entry first. Item 2 is stepped
     * over in both directions when no save exists.
     */
    private void handleGameMenuKey(int keyCode, int action) {
        if (action == 6 && selectedIndex < menuItemCount - 1) {
            selectedIndex++;
            if (selectedIndex == 2 && !hasChampionSave()) {
                selectedIndex++;
            }
            // The press pulls the list up 10 px, and handleMenuRelease pushes it back on release.
            scrollOffset -= 10;
        } else if (action == 1 && selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex == 2 && !hasChampionSave()) {
                selectedIndex--;
            }
            scrollOffset -= 10;
        }
        if (keyCode == -7) {
            canvas.resources.saveOptions();
            goToMenu();
            return;
        }
        if (keyCode == -6 || action == 8) {
            if (selectedIndex == 0) {
                currentState = 25;
                return;
            }
            if (selectedIndex == 1) {
                // A new run over an existing save asks for confirmation first (27). Without a save
                // it goes straight to name entry in state 26.
                if (hasChampionSave()) {
                    currentState = 27;
                    return;
                }
                selectedIndex = 0;
                currentState = 26;
                return;
            }
            if (selectedIndex == 2) {
                if (hasChampionSave()) {
                    continueChampionship();
                    return;
                }
            } else if (selectedIndex == 3) {
                selectedIndex = 0;
                currentState = 33;
            }
        }
    }

    /**
     * Scrolls the help text 5 px per press: down only while more text remains below, and up only
     * until offset 0. Key -6 or -7 releases the text and returns to the menu.
     */
    private void handleScrollKey(int keyCode, int action) {
        if (action == 6) {
            if (canvas.resources.moreBelow) {
                canvas.resources.textOffset -= 5;
            }
        } else if (action == 1) {
            if (canvas.resources.textOffset < 0) {
                canvas.resources.textOffset += 5;
            }
        } else if (keyCode == -6 || keyCode == -7) {
            canvas.resources.releaseHelp();
            goToMenu();
        }
    }

    /**
     * Shop (23): actions 1 and 6 cycle the stat 0..2, action 5 buys a level, and action 2 sells
     * back a pending level at the same price. -7 saves and quits, and -6 goes on to race.
     */
    private void handleShopKey(int keyCode, int action) {
        if (keyCode == -7) {
            // Saving here with hasSavedGame true makes a later continue pass through the shop
            // again before racing. The levels bought are kept with the money they cost.
            hasSavedGame = true;
            for (int i = 0; i < 3; i++) {
                savedStats[i] += upgradeLevels[i];
            }
            saveChampion();
            resetLevel();
            goToMenu();
        } else if (keyCode == -6) {
            // A continued run already points at its next track, so only a normal pass advances it.
            if (!hasSavedGame) {
                trackIndex++;
            }
            // 32 paints a loading frame, and then 7 loads the race, because hasSavedGame is
            // cleared below.
            currentState = 32;
            // Pending upgrades become permanent here, as on Exit, before the save. openShop zeroes
            // upgradeLevels at the next shop visit.
            for (int i = 0; i < 3; i++) {
                savedStats[i] += upgradeLevels[i];
            }
            hasSavedGame = false;
            saveChampion();
        }
        if (action == 1) {
            selectedIndex++;
        }
        if (action == 6) {
            selectedIndex--;
        }
        if (selectedIndex < 0) {
            selectedIndex = 2;
        }
        if (selectedIndex > 2) {
            selectedIndex = 0;
        }
        // A level costs 2 * (tier + 1), and money > price - 1 means money is at least the price.
        // In tier 1 a level costs 4, so money 4 buys one and leaves 0. Stat plus pending levels
        // must stay below 10.
        if (action == 5 && savedStats[selectedIndex] + upgradeLevels[selectedIndex] < 10 && money > 2 * (tier + 1) - 1) {
            upgradeLevels[selectedIndex]++;
            money -= 2 * (tier + 1);
        }
        // Only pending levels can be sold, so saved stats cannot be cashed back.
        if (action == 2 && upgradeLevels[selectedIndex] > 0) {
            upgradeLevels[selectedIndex]--;
            money += 2 * (tier + 1);
        }
    }

    /**
     * Loss or time-up screen (21). -6 restarts the same race. -7 leaves through 22 in mode 2, so
     * the money result is shown, or through 9 to the menu otherwise.
     */
    private void handleLostKey(int keyCode, int action) {
        if (keyCode == -7) {
            if (gameMode == 2) {
                currentState = 22;
                return;
            }
            currentState = 9;
            return;
        }
        if (keyCode == -6) {
            restartRace();
        }
    }

    /**
     * Clears all run progress and opens car select in the given mode. Mode 2 sets trackIndex to
     * -1, and the other modes start at track 0.
     */
    private void resetGame(int mode) {
        selectedIndex = 0;
        cursorIndex = 0;
        scrollOffset = 0;
        menuOffset = 0;
        flashOn = false;
        flashCount = 0;
        currentState = 15;
        gameMode = mode;
        savedStats[2] = 0;
        savedStats[1] = 0;
        savedStats[0] = 0;
        savedFace = 0;
        selectedCar = 0;
        raceCount = 0;
        money = 0;
        tier = 0;
        trackIndex = raceCount;
        if (mode == 2) {
            trackIndex = -1;
        }
    }

    /**
     * resetGame clears the screen state, then the saved progress overwrites its zeros. trackIndex
     * = raceCount resumes at the first unraced track of the tier, shown on the track screen.
     */
    private void continueChampionship() {
        resetGame(0);
        loadChampionSave();
        trackIndex = raceCount;
        currentState = 17;
    }

    /**
     * Options: item 0 shows the credits, 1 changes language, 2 toggles sound, 3 toggles the
     * minimap, and 4 asks to clear the best table. -7 saves the options and returns.
     */
    private void handleOptionsKey(int keyCode, int action) {
        if (action == 6 && selectedIndex < menuItemCount - 1) {
            selectedIndex++;
            scrollOffset -= 10;
        } else if (action == 1 && selectedIndex > 0) {
            selectedIndex--;
            scrollOffset -= 10;
        }
        if (keyCode == -7) {
            canvas.resources.saveOptions();
            goToMenu();
            return;
        }
        if (keyCode == -6 || action == 8) {
            if (selectedIndex == 2) {
                canvas.resources.soundOn = !canvas.resources.soundOn;
                if (!canvas.resources.soundOn) {
                    canvas.resources.stopSounds();
                }
            } else if (selectedIndex == 1) {
                // Cycles languageIndex through five entries and passes through state 38 so the
                // texts reload behind a loading frame.
                canvas.resources.languageIndex++;
                if (canvas.resources.languageIndex > 5 - 1) {
                    canvas.resources.languageIndex = 0;
                }
                currentState = 38;
            } else if (selectedIndex == 3) {
                canvas.resources.minimapOn = !canvas.resources.minimapOn;
            } else if (selectedIndex == 4) {
                currentState = 34;
            } else if (selectedIndex == 5) {
                canvas.resources.sfxOn = !canvas.resources.sfxOn;
                onResume();
            } else if (selectedIndex == 0) {
                canvas.resources.resetScroll();
                currentState = 3;
            }
        }
    }

    /**
     * Pushes the list back down after the press handler pulled it up. It checks the cursor after
     * the press has moved it, and tickScroll regrows the offset to its cap in any case.
     */
    private void handleMenuRelease(int keyCode, int action) {
        if (action == 6 && selectedIndex < menuItemCount - 1) {
            scrollOffset += 10;
            return;
        }
        if (action == 1 && selectedIndex > 0) {
            scrollOffset += 10;
        }
    }

    /**
     * Main menu: 0 opens the game menu, preselecting continue when a save exists, 1 opens options,
     * 2 help, 3 the best table, and 4 the quit prompt. Key -7 also opens the quit prompt.
     */
    private void handleMainMenuKey(int keyCode, int action) {
        if (action == 6 && selectedIndex < menuItemCount - 1) {
            selectedIndex++;
            scrollOffset -= 10;
        } else if (action == 1 && selectedIndex > 0) {
            selectedIndex--;
            scrollOffset -= 10;
        }
        if (keyCode == -7) {
            currentState = 28;
            return;
        }
        if (keyCode == -6 || action == 8) {
            if (selectedIndex == 0) {
                scrollOffset = 0;
                menuOffset = 0;
                selectedIndex = 0;
                if (hasChampionSave()) {
                    selectedIndex = 2;
                }
                currentState = 19;
            } else if (selectedIndex == 1) {
                selectedIndex = 0;
                scrollOffset = 0;
                currentState = 2;
            } else if (selectedIndex == 2) {
                canvas.resources.loadHelp();
                currentState = 4;
            } else if (selectedIndex == 3) {
                loadHiscores();
                selectedIndex = 0;
                currentState = 18;
            } else if (selectedIndex == 4) {
                currentState = 28;
            }
        }
    }

    /**
     * Confirm steps through the ten slots, wrapping 9 to 0. -7 frees the loaded table and returns
     * to the menu.
     */
    private void handleHiscoreKey(int keyCode, int action) {
        if (keyCode == -7) {
            clearHiscores();
            goToMenu();
            return;
        }
        if (keyCode == -6 || action == 8) {
            selectedIndex++;
            if (selectedIndex > 9) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Only -6 acts here. Mode 2 returns to the menu, and a tier-up or results screen goes on to
     * the shop.
     */
    private void handleResultsKey(int keyCode, int action) {
        if (keyCode == -6) {
            if (gameMode == 2) {
                resetLevel();
                goToMenu();
                return;
            }
            // After the last tier the save is removed and the credits roll. goToMenu still runs
            // for its resets before the state is overridden with 3.
            if (currentState == 31) {
                deleteChampionSave();
                resetLevel();
                goToMenu();
                canvas.resources.resetScroll();
                currentState = 3;
                return;
            }
            currentState = 23;
        }
    }

    /**
     * -6 accepts and -7 declines. State 28 quits the application or returns to the menu. State 27
     * deletes the save for a new run or returns to the game menu. State 34 deletes the best table
     * or keeps it, and both choices return to options.
     */
    private void handleConfirmKey(int keyCode, int action) {
        if (keyCode == -7) {
            if (currentState == 28) {
                goToMenu();
                return;
            }
            if (currentState == 27) {
                currentState = 19;
                return;
            }
            if (currentState == 34) {
                currentState = 2;
            }
        } else if (keyCode == -6) {
            if (currentState == 28) {
                canvas.exitGame();
                return;
            }
            if (currentState == 27) {
                deleteChampionSave();
                selectedIndex = 0;
                currentState = 26;
                return;
            }
            if (currentState == 34) {
                deleteHiscoreSave();
                currentState = 2;
            }
        }
    }

    /**
     * State 15 picks one of four vehicles with actions 2 and 5, wrapping 0..3. State 16 then picks
     * one of five faces with actions 1 and 6, wrapping 0..4. -7 steps back: from 15 to the name
     * entry of the current mode, from 16 to 15.
     */
    private void handleCarKey(int keyCode, int action) {
        if (currentState == 15) {
            if (keyCode == -7) {
                if (gameMode == 2) {
                    currentState = 33;
                } else if (gameMode == 1) {
                    currentState = 25;
                } else if (gameMode == 0) {
                    currentState = 26;
                }
                selectedIndex = 0;
            } else if (keyCode != -6 && action != 8) {
                if (action == 2) {
                    selectedIndex++;
                } else if (action == 5) {
                    selectedIndex--;
                }
            } else {
                selectedCar = selectedIndex;
                currentState = 16;
                flashOn = true;
            }
            if (selectedIndex > 3) {
                selectedIndex = 0;
                return;
            }
            if (selectedIndex < 0) {
                selectedIndex = 3;
            }
        } else {
            if (keyCode == -7) {
                currentState = 15;
            } else if (keyCode != -6 && action != 8) {
                if (action == 1) {
                    cursorIndex--;
                } else if (action == 6) {
                    cursorIndex++;
                }
            } else {
                // Mode 2 skips the track screen and starts loading at once.
                savedFace = cursorIndex;
                if (gameMode == 2) {
                    currentState = 32;
                } else {
                    currentState = 17;
                }
            }
            if (cursorIndex > 4) {
                cursorIndex = 0;
                return;
            }
            if (cursorIndex < 0) {
                cursorIndex = 4;
            }
        }
    }

    /**
     * -7 goes back, to the game menu in mode 0 and to face select otherwise. Starting needs an
     * open track. Outside mode 0, actions 2 and 5 step the track, wrapping 0..8.
     */
    private void handleTrackKey(int keyCode, int action) {
        if (keyCode == -7) {
            if (gameMode == 0) {
                currentState = 19;
            } else {
                currentState = 16;
            }
        } else if ((keyCode == -6 || action == 8) && unlockedLevel > trackIndex) {
            currentState = 32;
        }
        if (gameMode != 0) {
            if (action == 2) {
                trackIndex--;
            }
            if (action == 5) {
                trackIndex++;
            }
            if (trackIndex < 0) {
                trackIndex = 8;
            }
            if (trackIndex > 8) {
                trackIndex = 0;
            }
        }
    }

    /**
     * Clears the held input that matches the released direction, ending that steering.
     */
    private void handleSteerKey(int keyCode, int action) {
        if (action == 6) {
            inputKeys[0] = 0;
        }
        if (action == 2) {
            inputKeys[1] = 0;
        }
        if (action == 5) {
            inputKeys[2] = 0;
        }
    }

    /**
     * While racing, action 8 fires the held pickup and direction actions hold inputs. Either of
     * keys -6 and -7 pauses the race. While paused, actions 1 and 6 move the cursor over resume,
     * restart and quit, and a confirm applies the choice.
     */
    private void handleRaceKey(int keyCode, int action) {
        if (!isPaused) {
            if (action == 8) {
                handleCarEvent(cars[0]);
            }
            if (action == 6) {
                inputKeys[0] = 1;
            }
            if (action == 2) {
                inputKeys[1] = 1;
            }
            if (action == 5) {
                inputKeys[2] = 1;
            }
            if (keyCode == -7 || keyCode == -6) {
                // Held inputs are cleared so the car does not keep steering during the pause or
                // after it ends.
                isPaused = true;
                inputKeys[0] = 0;
                inputKeys[2] = 0;
                inputKeys[1] = 0;
                selectedIndex = 0;
            }
            // Only while the hint is shown, key code 49 sets snapTimer to 10 and respawns the
            // player car.
            if (hintVisible && keyCode == 49) {
                cars[0].snapTimer = 10;
                cars[0].respawn();
            }
        } else {
            if (keyCode == -6 || action == 8) {
                if (selectedIndex == 0) {
                    isPaused = !isPaused;
                    selectedIndex = 0;
                } else if (selectedIndex == 1) {
                    restartRace();
                } else if (selectedIndex == 2) {
                    isPaused = !isPaused;
                    selectedIndex = 0;
                    // Quit passes through state 9, which frees the race before the menu.
                    currentState = 9;
                }
            }
            if (action == 6 && selectedIndex < 2) {
                selectedIndex++;
            }
            if (action == 1 && selectedIndex > 0) {
                selectedIndex--;
            }
        }
    }

    /**
     * Picks one of five languages with actions 1 and 6. Any confirm key stores and saves the
     * choice.
     */
    private void handleLanguageKey(int keyCode, int action) {
        if (action == 6 && selectedIndex < 4) {
            selectedIndex++;
        } else if (action == 1 && selectedIndex > 0) {
            selectedIndex--;
        }
        // The choice is stored in languageIndex, and state 37 reloads the text behind a loading
        // frame.
        if (keyCode == -7 || keyCode == -6 || action == 8) {
            canvas.resources.languageIndex = selectedIndex;
            canvas.resources.saveOptions();
            currentState = 37;
            selectedIndex = 0;
        }
    }

    /**
     * Edits the name in place by rebuilding the string around the cursor. Confirm saves the glory
     * record and starts the mode tied to the entry state: 26 starts mode 0, 25 mode 1 and 33 mode
     * 2, while 13 only saves. -7 returns to the game menu.
     */
    private void handleNameEditKey(int keyCode, int action) {
        // The cursor stays on characters 0..5, the six that drawNameEntry shows.
        if (action == 5 && selectedIndex < 5) {
            selectedIndex++;
            return;
        }
        if (action == 2 && selectedIndex > 0) {
            selectedIndex--;
            return;
        }
        // Up/down cycles the letter at the cursor through A..Z and a space
        if (action == 1) {
            // Up runs B, A, space, Z, Y: a letter at or below A becomes a space, and a space
            // becomes Z.
            char current = playerName.charAt(selectedIndex);
            if (current > 'A') {
                playerName = playerName.substring(0, selectedIndex) + (char) (current - 1)
                        + playerName.substring(selectedIndex + 1, playerName.length());
                return;
            }
            if (current == ' ') {
                playerName = playerName.substring(0, selectedIndex) + "Z"
                        + playerName.substring(selectedIndex + 1, playerName.length());
                return;
            }
            playerName = playerName.substring(0, selectedIndex) + " "
                    + playerName.substring(selectedIndex + 1, playerName.length());
            return;
        }
        if (action == 6) {
            // Down runs Y, Z, space, A, B: a space becomes A, and Z or anything above it becomes a
            // space.
            char current = playerName.charAt(selectedIndex);
            if (current == ' ') {
                playerName = playerName.substring(0, selectedIndex) + "A"
                        + playerName.substring(selectedIndex + 1, playerName.length());
                return;
            }
            if (current < 'Z') {
                playerName = playerName.substring(0, selectedIndex) + (char) (current + 1)
                        + playerName.substring(selectedIndex + 1, playerName.length());
                return;
            }
            playerName = playerName.substring(0, selectedIndex) + " "
                    + playerName.substring(selectedIndex + 1, playerName.length());
            return;
        }
        if (keyCode == -7) {
            selectedIndex = 0;
            currentState = 19;
            return;
        }
        if (keyCode == -6 || action == 8) {
            saveGlory();
            selectedIndex = 0;
            if (currentState == 26) {
                resetGame(0);
                return;
            }
            if (currentState == 25) {
                resetGame(1);
                return;
            }
            if (currentState == 33) {
                resetGame(2);
            }
        }
    }

    /**
     * Loads the race images and car sprites once and keeps them across races, and reuses the track
     * object and Car array when present. Each race loads the track for trackIndex, gives the
     * player the chosen vehicle and face, and gives each rival a random vehicle 0..3 and face
     * 0..4.
     */
    private void loadRaceAssets() {
        try {
            hasSavedGame = false;
            selectedIndex = 0;
            clearBuffers();
            resetLevel();
            System.gc();
            if (trackImages[0] == null) {
                trackImages[0] = Image.createImage("/forest.png");
                trackImages[1] = Image.createImage("/road.png");
                trackImages[2] = Image.createImage("/desert.png");
            }
            if (shadowImage == null) {
                shadowImage = Image.createImage("/shadow.png");
            }
            if (carImages == null) {
                carImages = new Image[4];
                for (int i = 0; i < 4; i++) {
                    carImages[i] = Image.createImage("/atv0" + i + ".png");
                }
            }
            if (charImage == null) {
                charImage = Image.createImage("/char_0.png");
                charImage2 = Image.createImage("/char_1.png");
            }
            if (frameImage == null) {
                frameImage = Image.createImage("/frame.png");
            }
            if (burpImage == null) {
                burpImage = Image.createImage("/burp.png");
            }
            if (track == null) {
                track = new TrackRenderer(screenWidth, screenHeight);
            }
            track.loadTrack(trackIndex, this);
            track.scatterSpots(random);
            if (cars == null) {
                cars = new Car[carCount];
                for (int i = 0; i < carCount; i++) {
                    cars[i] = new Car(this, shadowImage, i);
                }
            }
            cars[0].loadSprites(selectedCar, savedFace);
            for (int i = 1; i < carCount; i++) {
                // Math.abs of nextInt() % n gives 0..n-1, since the remainder keeps the sign of
                // the random int.
                cars[i].loadSprites(Math.abs(random.nextInt() % 4), Math.abs(random.nextInt() % 5));
            }
            placeCars();
            currentState = -1;
            startCountdown();
        } catch (Exception ex) {
        }
    }

    /**
     * Resets the race state and puts the cars on the start grid, centers the camera, resets
     * pickups, records money for a restart and refills the mode-2 timer.
     */
    private void placeCars() {
        // + binds tighter than <<, so this is (startX + 5) << 8, the start pixel plus 5 in fixed
        // point.
        int startX = track.startX + 5 << 8;
        int startY = track.startY + 15 << 8;
        for (int i = 0; i < 3; i++) {
            inputKeys[i] = 0;
            prevInputKeys[i] = 0;
        }
        cars[0].reset(startX, startY);
        // Rivals line up in a grid of three behind the player
        for (int i = 1; i < carCount; i++) {
            // gap is 18..22 px, since nextInt() % 3 can be negative, and it is drawn again for
            // each car. Car 1 goes one gap right, car 2 two gaps right, car 3 one gap down, and
            // car 4 one gap right and one down.
            int gap = 20 + random.nextInt() % 3;
            cars[i].reset(startX + (gap << 8) * (i % 3), startY + (gap << 8) * (i / 3));
        }
        frameTick = 0;
        isPaused = false;
        raceReady = false;
        playerIndex = 0;
        newRecord = false;
        // The camera starts on the player's pixel position before updateCamera applies the lead
        // and the map clamps.
        cameraX = cars[playerIndex].posX >> 8;
        cameraY = cars[playerIndex].posY >> 8;
        cameraSwing = 0;
        cameraLift = 0;
        updateCamera(cameraX, cameraY);
        track.resetPickups(random, this);
        moneyBackup = money;
        hintVisible = false;
        timeRemaining = timeLimit;
    }

    /**
     * Restores the money held at the start of the attempt, then rebuilds the grid and countdown on
     * the already loaded track.
     */
    private void restartRace() {
        money = moneyBackup;
        placeCars();
        startCountdown();
    }

    /**
     * Centers the view on (x, y) minus a lead that moves 4 px per call toward a target set by the
     * followed car's heading, then clamps the view to the map. Example: on a 176-px wide screen, a
     * car at x 500 with no lead gives cameraX 500 - 88 = 412, and a car near x 50 clamps to 0.
     */
    public void updateCamera(int x, int y) {
        // Camera leads in the direction the followed car is heading
        int swingTarget = -SinTable.sin[cars[playerIndex].heading & 0xff] >> 9;
        // heading indexes a 256-step table, and adding 64 shifts it a quarter of that range for
        // the second axis.
        int liftTarget = SinTable.sin[cars[playerIndex].heading + 64 & 0xff] >> 9;
        if (cameraSwing < swingTarget) {
            cameraSwing += 4;
        }
        if (cameraSwing > swingTarget) {
            cameraSwing -= 4;
        }
        cameraX = x - (screenWidth >> 1) - cameraSwing;
        if (cameraX > track.mapPixelWidth - screenWidth) {
            cameraX = track.mapPixelWidth - screenWidth;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraLift < liftTarget) {
            cameraLift += 4;
        }
        if (cameraLift > liftTarget) {
            cameraLift -= 4;
        }
        cameraY = y - (screenHeight >> 1) - cameraLift;
        if (cameraY > track.mapPixelHeight - screenHeight) {
            cameraY = track.mapPixelHeight - screenHeight;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
    }

    /**
     * Enters the race state with the clock at -30 ticks and clears held inputs, so the countdown
     * starts clean.
     */
    public void startCountdown() {
        currentState = 5;
        raceClock = -3 * ticksPerSecond;
        for (int i = 0; i < 3; i++) {
            inputKeys[i] = 0;
            prevInputKeys[i] = 0;
        }
    }

    /**
     * Called with the index of the car that ended the race. For the player, it records the time,
     * tries the best table, and in mode 0 unlocks the next track, counts the race and saves, then
     * shows the finish pause (20). A rival ending the race shows the loss screen (21).
     */
    public void finishRace(int carIndex) {
        inputKeys[0] = 0;
        inputKeys[2] = 0;
        inputKeys[1] = 0;
        playerIndex = carIndex;
        if (carIndex == 0) {
            canvas.resources.playSound(1);
            raceTime = raceClock;
            newRecord = submitScore(trackIndex, raceClock);
            if (gameMode == 0) {
                // Finishing track t opens tracks up to t + 1. Winning track index 1 with
                // unlockedLevel 2 raises it to 3, which opens track index 2.
                if (unlockedLevel < trackIndex + 2) {
                    unlockedLevel++;
                }
                raceCount++;
                saveChampion();
            }
            currentState = 20;
            delayTimer = 30;
        } else {
            canvas.resources.playSound(2);
            currentState = 21;
        }
        raceReady = true;
    }

    /**
     * Scores the money in slot 9, where higher is better, then shows the time-up screen.
     */
    private void endTimeAttack() {
        newRecord = submitScore(9, money);
        canvas.resources.playSound(2);
        currentState = 21;
    }

    /**
     * Fills the [rank][slot] table from the saved record, or from the bundled default text when
     * the store cannot be opened or read.
     */
    public void loadHiscores() {
        hiscoreTimes = new long[3][10];
        hiscoreNames = new String[3][10];
        try {
            RecordStore rs = RecordStore.openRecordStore(hiscoreSaveName, false);
            int id = rs.getNextRecordID() - 1;
            ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(id));
            DataInputStream is = new DataInputStream(bytes);
            try {
                // Each entry: name chars terminated by '^', then the score
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 10; j++) {
                        hiscoreNames[i][j] = "";
                        char c;
                        while ((c = is.readChar()) != '^') {
                            hiscoreNames[i][j] = hiscoreNames[i][j] + c;
                        }
                        hiscoreTimes[i][j] = is.readLong();
                    }
                }
            } catch (IOException ex) {
            }
            rs.closeRecordStore();
            is.close();
            bytes.close();
        } catch (Exception ex) {
            // No saved table yet: fall back to the defaults bundled with the game
            String data = "";
            // readLine reads from readPos, so it is reset before a new string is parsed.
            canvas.resources.readPos = 0;
            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/hiscore.txt"));
                // The default text is read byte by byte up to the '^' terminator, which is not
                // kept.
                for (char c = (char) stream.readUnsignedByte(); c != '^'; c = (char) stream.readUnsignedByte()) {
                    data = data + c;
                }
                stream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The default text is ordered slot by slot, with three name and value lines each. Slot
            // 9 values are kept as they are, and the others are seconds converted to ticks, so 45
            // becomes 450.
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 3; j++) {
                    hiscoreNames[j][i] = canvas.resources.readLine(data);
                    if (i == 9) {
                        hiscoreTimes[j][i] = Long.parseLong(canvas.resources.readLine(data));
                    } else {
                        hiscoreTimes[j][i] = Long.parseLong(canvas.resources.readLine(data)) * ticksPerSecond;
                    }
                }
            }
        }
    }

    /**
     * Writes the table rank by rank in the layout loadHiscores reads: each name's chars, a
     * terminator, then the 8-byte score. The editor only makes A..Z and spaces, so names never
     * contain the terminator.
     */
    public void saveHiscores() {
        try {
            RecordStore rs = RecordStore.openRecordStore(hiscoreSaveName, true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 10; j++) {
                        for (int k = 0; k < hiscoreNames[i][j].length(); k++) {
                            os.writeChar(hiscoreNames[i][j].charAt(k));
                        }
                        // 94 is the code of the '^' that loadHiscores stops at.
                        os.writeChar(94);
                        os.writeLong(hiscoreTimes[i][j]);
                    }
                }
            } catch (IOException ex) {
            }
            byte[] data = bytes.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            os.close();
            bytes.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the table so its memory can be reclaimed. Users must reload it with loadHiscores
     * before reading.
     */
    public void clearHiscores() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                hiscoreNames[i][j] = null;
            }
        }
        hiscoreNames = null;
        hiscoreTimes = null;
        System.gc();
    }

    /**
     * Inserts a score at the first rank it strictly beats and shifts the lower ranks down,
     * dropping the old third. Example for a time slot holding 300, 400 and 500: a score of 350
     * gives 300, 350, 400. Ties do not displace an entry. Returns true only for a new first place.
     */
    public boolean submitScore(int slot, long score) {
        boolean topScore = false;
        loadHiscores();
        // Copies the slot before editing, because the shift reads the old ranks while the table is
        // being overwritten.
        long[] oldTimes = new long[3];
        String[] oldNames = new String[3];
        for (int i = 0; i < 3; i++) {
            oldTimes[i] = hiscoreTimes[i][slot];
            oldNames[i] = hiscoreNames[i][slot];
        }
        // Slot 9 holds time-attack money (higher is better); the others hold lap times (lower is better)
        if (slot == 9) {
            for (int i = 0; i < 3; i++) {
                if (oldTimes[i] < score) {
                    if (i == 0) {
                        topScore = true;
                    }
                    hiscoreTimes[i][slot] = score;
                    hiscoreNames[i][slot] = playerName;
                    for (int j = i + 1; j < 3; j++) {
                        hiscoreTimes[j][slot] = oldTimes[j - 1];
                        hiscoreNames[j][slot] = oldNames[j - 1];
                    }
                    break;
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                if (oldTimes[i] > score) {
                    if (i == 0) {
                        topScore = true;
                    }
                    hiscoreTimes[i][slot] = score;
                    hiscoreNames[i][slot] = playerName;
                    for (int j = i + 1; j < 3; j++) {
                        hiscoreTimes[j][slot] = oldTimes[j - 1];
                        hiscoreNames[j][slot] = oldNames[j - 1];
                    }
                    break;
                }
            }
        }
        saveHiscores();
        clearHiscores();
        return topScore;
    }

    /**
     * Only in tier 2 of mode 0 can a rival with more laps than the player end the race as a loss.
     * Pickups are refilled on every call.
     */
    public void checkRivalLead(int carIndex) {
        if (gameMode == 0 && tier == 2 && carIndex != 0 && cars[0].lap < cars[carIndex].lap) {
            finishRace(carIndex);
        }
        track.refillPickups(random, this);
    }

    /**
     * Uses the car's held pickup. Action 0 drops an effect just ahead of the car that lasts 10 s.
     * Action 1 sends an effect from the car toward its rear for 3 s. Action 2 gives a longer boost
     * than a money pickup. Action 3 crashes every other car and starts the shaking blast.
     */
    public void handleCarEvent(Car car) {
        switch (car.pendingAction) {
            case 0:
                // >> 11 scales the heading offset down, placing the dropped effect a short
                // distance along the heading.
                track.addEffect((byte) 0, (car.posX >> 8) + (-SinTable.sin[car.heading & 0xff] >> 11),
                        (car.posY >> 8) + (SinTable.sin[car.heading + 64 & 0xff] >> 11), 0, 0, ticksPerSecond * 10, car.playerIndex);
                break;
            case 1: {
                int dx = -SinTable.sin[car.heading & 0xff] >> 10;
                int dy = SinTable.sin[car.heading + 64 & 0xff] >> 10;
                // The velocity is the negated heading step at >> 10 scale, so the effect moves
                // opposite to where the car faces.
                track.addEffect((byte) 1, car.posX >> 8, car.posY >> 8, -dx, -dy, ticksPerSecond * 3, car.playerIndex);
                break;
            }
            case 2:
                car.nitroTimer = 25;
                break;
            case 3:
                // Cars are matched by playerIndex, so the car that used the pickup is spared.
                for (int i = 0; i < carCount; i++) {
                    if (i != car.playerIndex) {
                        cars[i].onCrash();
                    }
                }
                burstIndex = 0;
                burstTick = 0;
                break;
            default:
                break;
        }
        // The pickup is consumed even when its value matches no case, and the HUD icon disappears
        // once this is -1.
        car.pendingAction = -1;
    }
}
