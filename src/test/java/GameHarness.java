import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator, once per JVM (surefire forks one JVM per test
 * class), and drives it through the canvas's own key handlers.
 */
public abstract class GameHarness {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            KEY_1 = 49;

    protected static TheMain midlet;
    protected static GameCanvas canvas;
    protected static GameController game;

    public interface Condition {
        boolean holds() throws Exception;
    }

    protected static void boot() throws Exception {
        if (midlet != null)
            return;
        Headless.main(new String[] { "--appclassloader", "system", "TheMain" });
        midlet = (TheMain) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas to show", () -> Display.getDisplay((MIDlet) midlet).getCurrent() != null, 5000);
        canvas = (GameCanvas) Display.getDisplay((MIDlet) midlet).getCurrent();
        game = canvas.gameState;
    }

    /** Boots and skips the splash logos, leaving the title on screen. */
    protected static void bootToTitle() throws Exception {
        boot();
        synchronized (canvas) {
            game.splashIndex = game.splashPaths.length;
        }
    }

    /** From the title, through the first-start language chooser (language 0), to the main menu. */
    protected static void bootToMenu() throws Exception {
        bootToTitle();
        press(SELECT);
        waitForState(12);
        press(SELECT);
        waitForState(1);
    }

    /** From the main menu: Play, the given game-menu item, then name, car and rider as they stand. */
    protected static void startMode(int menuItem) throws Exception {
        waitForState(1);
        frames(1);
        press(SELECT);
        waitForState(19);
        frames(1);
        for (int i = 0; i < menuItem; i++)
            press(DOWN);
        press(SELECT);
        waitFor("name entry", () -> game.currentState == 25 || game.currentState == 26 || game.currentState == 33, 5000);
        press(SELECT);
        waitForState(15);
        press(SELECT);
        waitForState(16);
        press(SELECT);
    }

    /** From the main menu into a single race on track 0, past the countdown. */
    protected static void startSingleRace() throws Exception {
        startMode(0);
        waitForState(17);
        press(SELECT);
        waitForRace();
    }

    protected static void waitForRace() throws Exception {
        waitForState(5);
        waitFor("the start signal", () -> game.raceClock >= 0, 10000);
    }

    protected static Car[] cars() throws Exception {
        return (Car[]) field(game, "cars");
    }

    /** Puts a car at a pixel position, at a standstill. */
    protected static void place(Car car, int x, int y) {
        synchronized (canvas) {
            car.posX = car.prevX = car.resetX = x << 8;
            car.posY = car.prevY = car.resetY = y << 8;
            car.speed = car.velX = car.velY = 0;
        }
    }

    /** Puts a car on the middle of gate g (0-based) and waits for it to count. */
    protected static void passGate(Car car, int g) throws Exception {
        TrackRenderer t = game.track;
        place(car, t.checkpointX[2 * g] + t.checkpointX[2 * g + 1] >> 1, t.checkpointY[2 * g] + t.checkpointY[2 * g + 1] >> 1);
        waitFor("gate " + g, () -> car.checkpoint != 2 * g, 2000);
    }

    /** Drives the player's car through every gate for the remaining laps; the race ends won. */
    protected static void winRace() throws Exception {
        Car me = cars()[0];
        int gates = game.track.checkpointCount / 2;
        while (game.currentState == 5)
            for (int g = me.checkpoint / 2; g < gates && game.currentState == 5; g++)
                passGate(me, g);
        waitForState(20);
    }

    protected static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                Assert.fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    protected static void waitForState(int state) throws Exception {
        waitFor("state " + state, () -> game.currentState == state, 10000);
    }

    /** Waits for the game loop to run the given number of frames. */
    protected static void frames(int count) throws Exception {
        int target = game.frameCounter + count;
        waitFor(count + " frames", () -> game.frameCounter >= target, 100L * count + 5000);
    }

    /** Waits until the game loop rests between two frames, and returns its thread. */
    protected static Thread gameLoopAtRest() throws Exception {
        frames(1);
        Thread.sleep(30);
        return (Thread) field(canvas, "gameThread");
    }

    protected static void assertEnds(Thread loop) throws Exception {
        loop.join(2000);
        Assert.assertFalse("the game loop ends", loop.isAlive());
    }

    protected static void press(int keyCode) {
        synchronized (canvas) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        }
    }

    protected static void hold(int keyCode) {
        synchronized (canvas) {
            canvas.keyPressed(keyCode);
        }
    }

    protected static void release(int keyCode) {
        synchronized (canvas) {
            canvas.keyReleased(keyCode);
        }
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
