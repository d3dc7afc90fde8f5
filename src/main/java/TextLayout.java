import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of text in a style, drawn centred, its glyphs outlined in a shade of the colour
 * behind it so that it stays readable on light fills.
 */
public class TextLayout
extends Component
{
  private static final int[] OUTLINE_SHADE = {160, 160, 160};
  private final Font font;
  private final TextStyle style;
  private final String text;
  private int[] outline = {0, 0, 0};

  public TextLayout(FontHolder fontHolder, TextStyle style, String text, int[] rect)
  {
    super(0, 0, 0, 0);
    this.rect = rect;
    this.font = fontHolder.getFont(style);
    this.style = style;
    this.text = text;
  }

  /**
   * The colour of the fill behind the text.
   */
  public void setTextColor(int[] rgb)
  {
    this.outline = Platform.shadeColors(rgb, OUTLINE_SHADE);
  }

  /**
   * Fills rect (a new array when there is none) with {-w/2, -h/2, w, h} and returns it.
   */
  public int[] measure()
  {
    if (this.rect == null)
      this.rect = new int[4];
    this.rect[2] = this.font.stringWidth(this.text);
    this.rect[3] = this.font.getHeight();
    this.rect[0] = -this.rect[2] / 2;
    this.rect[1] = -this.rect[3] / 2;
    return this.rect;
  }

  public void draw(Graphics g, int cx, int cy)
  {
    int top = cy - this.font.getHeight() / 2;
    g.setFont(this.font);
    g.setColor(this.outline[0], this.outline[1], this.outline[2]);
    for (int d = -1; d <= 1; d += 2)
    {
      g.drawString(this.text, cx + d, top, Graphics.TOP | Graphics.HCENTER);
      g.drawString(this.text, cx, top + d, Graphics.TOP | Graphics.HCENTER);
    }
    g.setColor(this.style.color);
    g.drawString(this.text, cx, top, Graphics.TOP | Graphics.HCENTER);
  }

  public void paint(Graphics g, int x, int y)
  {
    draw(g, x + this.rect[0] + this.rect[2] / 2, y + this.rect[1] + this.rect[3] / 2);
  }
}
