/**
 * How a text is drawn: its colour (-1: white) and its font, given as the sum of a MIDP face,
 * style and size (Font.FACE_*, Font.STYLE_*, Font.SIZE_*).
 */
public class TextStyle
{
  public final int color;
  public final int font;

  /**
   * spacing and width are for texts of several lines; the game's texts fit on one.
   */
  public TextStyle(int color, int spacing, int font, int width)
  {
    this.color = color == -1 ? 0xFFFFFF : color;
    this.font = font;
  }
}
