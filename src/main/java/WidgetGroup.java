import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A widget that holds others, painted in layer order, their positions relative to its own. Its
 * own sprite, if set, draws nothing here: it only widens the area that takes its taps.
 */
public class WidgetGroup
extends Widget
{
  // Painted first to last; taps go last to first.
  private final Vector children = new Vector();
  // {w, h} of fixed bounds at the position, or null for the union of the children.
  private final int[] size;
  private int[] background;

  public WidgetGroup()
  {
    super(null);
    this.size = null;
  }

  public WidgetGroup(int x, int y, int w, int h)
  {
    super(x, y, null);
    this.size = new int[]{w, h};
  }

  /**
   * Adds the widget on top of all others.
   */
  public void addChild(Widget widget)
  {
    addWidget(widget, Integer.MAX_VALUE);
  }

  /**
   * Adds the widget over those of a lower or equal layer and under those of a higher one.
   */
  public void addWidget(Widget widget, int layer)
  {
    widget.dispose();
    int index = this.children.size();
    while (index > 0 && ((Widget) this.children.elementAt(index - 1)).layer > layer)
      index--;
    widget.layer = layer;
    widget.parent = this;
    this.children.insertElementAt(widget, index);
  }

  void removeChild(Widget widget)
  {
    this.children.removeElement(widget);
    widget.parent = null;
  }

  void removeAll()
  {
    while (!this.children.isEmpty())
      removeChild((Widget) this.children.lastElement());
  }

  public void setBackground(int[] rgb)
  {
    this.background = rgb;
  }

  public int[] getBackground()
  {
    return this.background;
  }

  public int[] getBounds()
  {
    if (this.size != null)
      return new int[]{this.position[0], this.position[1], this.size[0], this.size[1]};
    if (this.children.isEmpty())
      return new int[]{this.position[0], this.position[1], 0, 0};
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int bottom = Integer.MIN_VALUE;
    for (int i = 0; i < this.children.size(); i++)
    {
      int[] child = ((Widget) this.children.elementAt(i)).getBounds();
      left = Math.min(left, child[0]);
      top = Math.min(top, child[1]);
      right = Math.max(right, child[0] + child[2]);
      bottom = Math.max(bottom, child[1] + child[3]);
    }
    return new int[]{this.position[0] + left, this.position[1] + top, right - left, bottom - top};
  }

  public void paintAt(int dx, int dy, Graphics g)
  {
    if (this.hidden)
      return;
    for (int i = 0; i < this.children.size(); i++)
      ((Widget) this.children.elementAt(i)).paintAt(dx + this.position[0], dy + this.position[1], g);
  }

  boolean tap(int x, int y, int sx, int sy)
  {
    for (int i = this.children.size() - 1; i >= 0; i--)
    {
      if (((Widget) this.children.elementAt(i)).tap(x - this.position[0], y - this.position[1], sx, sy))
        return true;
    }
    return super.tap(x, y, sx, sy);
  }
}
