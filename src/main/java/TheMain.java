/*
 * MIDlet entry point: builds the GameCanvas and makes it the current display at construction.
 * Pausing sets isPaused only while the game state is 5, and destroy or exit stop the canvas
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMain extends MIDlet {
    private GameCanvas gameCanvas;

    public TheMain() {
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
        if (gameCanvas.gameState.currentState == 5)
            gameCanvas.gameState.isPaused = true;
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.stopThread();
        Display.getDisplay(this).setCurrent(null);
    }

    public void exitApp() {
        gameCanvas.stopThread();
        notifyDestroyed();
    }
}
