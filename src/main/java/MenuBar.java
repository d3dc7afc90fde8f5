/**
 * Swings a widget between two x positions: values 0 and 1 are the positions, value 3 the
 * ticks spent at each before swinging to the other.
 */
public class MenuBar
extends Action
{
  public MenuBar(Widget widget, int ticks)
  {
    super(widget, ticks);
  }

  protected void step(int tick)
  {
    this.widget.position[0] = this.values[tick / this.values[3] % 2];
  }
}
