import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The host side shared by every screen: images, colours, random numbers and the keys.
 */
public abstract class Platform
extends MIDlet
{
  public static Platform instance;
  public static Painter painter;
  private static final Random random = new Random();

  protected Platform()
  {
    instance = this;
  }

  /**
   * Loads the image /name from the jar; throws when it is missing.
   */
  public static Image createImage(String name)
  throws IOException
  {
    return Image.createImage("/" + name);
  }

  /**
   * A mutable w x h image filled with rgb.
   */
  public static Image newImage(int w, int h, int rgb)
  {
    Image image = Image.createImage(w, h);
    Graphics graphics = image.getGraphics();
    graphics.setColor(rgb);
    graphics.fillRect(0, 0, w, h);
    return image;
  }

  /**
   * a + b per channel, at most 255.
   */
  public static int[] blendColors(int[] a, int[] b)
  {
    int[] sum = new int[3];
    for (int i = 0; i < 3; i++)
      sum[i] = Math.min(255, a[i] + b[i]);
    return sum;
  }

  /**
   * a - b per channel, at least 0.
   */
  public static int[] shadeColors(int[] a, int[] b)
  {
    int[] difference = new int[3];
    for (int i = 0; i < 3; i++)
      difference[i] = Math.max(0, a[i] - b[i]);
    return difference;
  }

  /**
   * 0..n-1.
   */
  public static int randomInt(int n)
  {
    return random.nextInt(n);
  }

  /**
   * The Canvas's game action, and 15 for the left soft key, 17 for the right one and FIRE for
   * key code 8, which the screens send for a second tap.
   */
  public int getGameAction(int keyCode)
  {
    switch (keyCode)
    {
      case Painter.KEY_SOFT_LEFT:
        return 15;
      case Painter.KEY_SOFT_RIGHT:
        return 17;
      case 8:
        return Canvas.FIRE;
      default:
        return painter.getGameAction(keyCode);
    }
  }

  /**
   * Repaints now; long searches call it from inside a key press.
   */
  public void refresh()
  {
    painter.repaint();
    painter.serviceRepaints();
  }
}
