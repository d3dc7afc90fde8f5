/*
 * Paints its rect, offset by the anchor, in one RGB colour, either filled or as an outline.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A filled rectangle or its outline.
 */
public class BorderPainter
extends Component
{
  public boolean filled;
  private int[] color = {0, 0, 0};

  public BorderPainter(int x, int y, int w, int h)
  {
    super(x, y, w, h);
  }

  public void setColor(int[] rgb)
  {
    this.color = rgb;
  }

  public void setFilled(boolean filled)
  {
    this.filled = filled;
  }

  public void paint(Graphics g, int x, int y)
  {
    g.setColor(this.color[0], this.color[1], this.color[2]);
    // In MIDP drawRect covers w+1 by h+1 pixels, so an outline reaches one pixel past a filled
    // rect of the same size.
    if (this.filled)
      g.fillRect(x + this.rect[0], y + this.rect[1], this.rect[2], this.rect[3]);
    else
      g.drawRect(x + this.rect[0], y + this.rect[1], this.rect[2], this.rect[3]);
  }
}
