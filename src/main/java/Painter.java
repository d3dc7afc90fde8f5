import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas that paints the current screen's widgets, hands it key presses and
 * taps, and ticks running actions on a timer.
 */
public final class Painter
extends Canvas
implements Runnable
{
  public static final int KEY_SOFT_LEFT = -6;
  public static final int KEY_SOFT_RIGHT = -7;
  // The device's clear key, which goes to onBackPressed.
  public static final int KEY_BACK = -8;
  private static final int TICK_MILLIS = 40;
  public BaseScreen screen;
  private final Timer timer = new Timer();

  public Painter(final Display display)
  {
    setFullScreenMode(true);
    this.timer.schedule(new TimerTask()
    {
      public void run()
      {
        display.callSerially(Painter.this);
      }
    }, TICK_MILLIS, TICK_MILLIS);
  }

  /**
   * The game has one look, so no theme switches anything.
   */
  public void applyTheme(int theme)
  {
  }

  public void stop()
  {
    this.timer.cancel();
  }

  /**
   * One tick, on the event thread: steps the running actions.
   */
  public void run()
  {
    if (Action.tickAll())
      repaint();
  }

  protected void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (this.screen != null)
      this.screen.paintAt(0, 0, g);
  }

  protected void keyPressed(int keyCode)
  {
    if (keyCode == KEY_BACK)
      this.screen.onBackPressed();
    else
      this.screen.keyPressed(keyCode);
    repaint();
  }

  protected void pointerPressed(int x, int y)
  {
    this.screen.tap(x, y, x, y);
    repaint();
  }

  protected void showNotify()
  {
    this.screen.onShown(false);
  }

  protected void hideNotify()
  {
    this.screen.onShown(true);
  }
}
