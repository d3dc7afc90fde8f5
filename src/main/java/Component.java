import javax.microedition.lcdui.Graphics;

/**
 * Something a sprite paints itself: a rect {x, y, w, h} relative to the anchor, and a paint.
 */
public class Component
{
  public int[] rect;

  public Component(int x, int y, int w, int h)
  {
    this.rect = new int[]{x, y, w, h};
  }

  /**
   * Paints with the anchor at x, y.
   */
  public void paint(Graphics g, int x, int y)
  {
  }
}
