import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What a widget draws: frames cut from an image sheet, a component, or nothing. Its rect
 * {x, y, w, h} is relative to the widget's anchor.
 */
public class Sprite
{
  private int[] rect = new int[4];
  private Image sheet;
  private int sheetX;
  private int sheetY;
  private int frameCount;
  private int frame;
  private Image[] frames;
  private Component component;

  public Sprite()
  {
  }

  public Sprite(Image image)
  {
    this(image, 0, 0, image.getWidth(), image.getHeight(), 1);
  }

  /**
   * frames w x h frames, side by side from x, y on the sheet, centred on the anchor.
   */
  public Sprite(Image sheet, int x, int y, int w, int h, int frames)
  {
    this.sheet = sheet;
    this.sheetX = x;
    this.sheetY = y;
    this.frameCount = frames;
    this.rect = new int[]{-w / 2, -h / 2, w, h};
  }

  public Sprite(Component component)
  {
    this.component = component;
    this.rect = component.rect;
  }

  public void cacheFrames()
  {
    this.frames = new Image[this.frameCount];
    for (int i = 0; i < this.frameCount; i++)
      this.frames[i] = Image.createImage(this.sheet, this.sheetX + i * this.rect[2], this.sheetY, this.rect[2], this.rect[3], 0);
  }

  public Image getFrameImage(int i)
  {
    return this.frames[i];
  }

  public int getFrame()
  {
    return this.frame;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
  }

  public void nextFrame()
  {
    this.frame = (this.frame + 1) % this.frameCount;
  }

  public int[] getRect()
  {
    return this.rect;
  }

  public void setRect(int[] rect)
  {
    this.rect = rect;
  }

  /**
   * Drops the images.
   */
  public void clear()
  {
    this.sheet = null;
    this.frames = null;
    this.component = null;
  }

  public void drawCentered(Graphics g, int cx, int cy)
  {
    paint(g, cx - this.rect[0] - this.rect[2] / 2, cy - this.rect[1] - this.rect[3] / 2);
  }

  /**
   * Draws the current frame with the anchor at x, y.
   */
  public void paint(Graphics g, int x, int y)
  {
    if (this.component != null)
      this.component.paint(g, x, y);
    else if (this.sheet != null)
      g.drawRegion(this.sheet, this.sheetX + this.frame * this.rect[2], this.sheetY, this.rect[2], this.rect[3], 0,
              x + this.rect[0], y + this.rect[1], Graphics.TOP | Graphics.LEFT);
  }
}
