import javax.microedition.lcdui.Font;

/**
 * Gives the host font of a text style.
 */
public class FontHolder
{
  public Font getFont(TextStyle style)
  {
    return Font.getFont(style.font & 0x60, style.font & 0x07, style.font & 0x18);
  }

  public int getStringWidth(String text, TextStyle style)
  {
    return getFont(style).stringWidth(text);
  }
}
