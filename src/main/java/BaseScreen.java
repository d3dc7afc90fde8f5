/**
 * A screen of the game: the root of its widget tree, which the painter paints and hands the
 * keys and taps.
 */
public abstract class BaseScreen
extends WidgetGroup
{
  // The event a tap sends to onWidgetEvent.
  public static final int EVENT_TAP = 408033;
  // Cells of the layout grid: screenWidth / 20, so 12 on a 240 px screen.
  public static int gridSize;
  public final MainMidlet midlet;
  public int state;

  public BaseScreen(MainMidlet midlet)
  {
    this.midlet = midlet;
  }

  public void setupGridSize()
  {
    gridSize = MainMidlet.screenWidth / 20;
  }

  public abstract void keyPressed(int keyCode);

  /**
   * The device's back key.
   */
  public abstract boolean onBackPressed();

  /**
   * A tap on a widget whose listener this is; false lets the widget under it have the tap.
   */
  public abstract boolean onWidgetEvent(Widget widget, int event, int x, int y);

  /**
   * The end of an action on a widget whose listener this is.
   */
  public abstract void onChildChanged(Widget widget, int value);

  /**
   * Sends a key code the way the device's keys go.
   */
  public final void pressKey(int keyCode)
  {
    keyPressed(keyCode);
  }

  /**
   * true when something else covers the screen, false when it shows again.
   */
  public void onShown(boolean shown)
  {
  }

  /**
   * Frees memory before heavy work; screens call it sparingly.
   */
  public void throttleUpdate()
  {
    System.gc();
  }

  /**
   * Drops the widget tree.
   */
  public void flush()
  {
    removeAll();
  }
}
