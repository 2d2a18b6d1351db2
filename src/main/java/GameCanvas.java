import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
  implements Runnable
{
  private Thread gameThread;
  private final int frameDelay = 100;
  public TheMain main;
  public GameController gameState = null;
  public GameScreen resources;

  public GameCanvas(TheMain main)
  {
    this.resources = new GameScreen();
    this.main = main;
    // gameState must exist before setGame and updateScreenSize run. The thread starts last so
    // that run sees every field already set.
    this.gameState = new GameController(this);
    this.resources.setGame(this.gameState);
    this.gameState.updateScreenSize(this);
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  public void sizeChanged(int width, int height)
  {
    this.gameState.updateScreenSize(this);
  }

  public void stopThread()
  {
    this.gameThread = null;
  }

  public void exitGame()
  {
    this.main.exitApp();
  }

  public void hideNotify()
  {
    // Only state 5 is paused when the canvas is hidden.
    if (this.gameState.currentState == 5)
      this.gameState.isPaused = true;
  }

  public void paint(Graphics g)
  {
    try
    {
      this.gameState.paintState(g);
    }
    catch (Exception e)
    {
    }
  }

  public void keyPressed(int keyCode)
  {
    // -666 remains when getGameAction rejects the key code by throwing.
    int action = -666;
    try
    {
      action = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
    this.gameState.handleKeyPress(keyCode, action);
  }

  public void keyReleased(int keyCode)
  {
    int action = -666;
    try
    {
      action = getGameAction(keyCode);
    }
    catch (Exception e)
    {
    }
    this.gameState.handleKeyRelease(keyCode, action);
  }

  public void run()
  {
    try
    {
      // stopThread ends the loop, at exit or when the MIDlet is destroyed.
      while (this.gameThread != null)
      {
        long start = System.currentTimeMillis();
        updateGame();
        repaint();
        // serviceRepaints blocks until paint finishes, so elapsed includes drawing time.
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        this.gameState.frameTick += 1;
        // Sleep for the rest of the 100 ms frame, or just yield if the frame ran long
        if (elapsed < this.frameDelay)
          synchronized (this)
          {
            try
            {
              // wait must hold the canvas monitor, which is also the lock updateGame takes.
              wait(this.frameDelay - elapsed);
            }
            catch (Exception e)
            {
            }
          }
        else
          Thread.yield();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private synchronized void updateGame()
  {
    this.gameState.update();
  }
}
