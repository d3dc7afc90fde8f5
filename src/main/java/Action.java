import java.util.Vector;

/**
 * Something a widget does over a number of timer ticks. When it ends, the widget's listener
 * hears of it through onChildChanged.
 */
public abstract class Action
{
  private static final Vector running = new Vector();
  protected final Widget widget;
  protected final int[] values = new int[4];
  private final int ticks;
  private int tick;
  private int event;

  protected Action(Widget widget, int ticks)
  {
    this.widget = widget;
    this.ticks = ticks;
  }

  public void setValue(int index, int value)
  {
    this.values[index] = value;
  }

  void start(int event)
  {
    this.event = event;
    this.tick = 0;
    if (!running.contains(this))
      running.addElement(this);
  }

  /**
   * Steps the widget at tick 0..ticks-1.
   */
  protected abstract void step(int tick);

  /**
   * Steps every running action once; false when none runs.
   */
  static boolean tickAll()
  {
    if (running.isEmpty())
      return false;
    Action[] actions = new Action[running.size()];
    running.copyInto(actions);
    for (int i = 0; i < actions.length; i++)
    {
      Action action = actions[i];
      action.step(action.tick++);
      if (action.tick >= action.ticks)
      {
        running.removeElement(action);
        if (action.widget.listener != null)
          action.widget.listener.onChildChanged(action.widget, action.event);
      }
    }
    return true;
  }
}
