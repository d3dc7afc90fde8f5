import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints an image, its top left corner at the anchor.
 */
public class ImagePainter
extends Component
{
  private final Image image;

  public ImagePainter(Image image)
  {
    super(0, 0, image.getWidth(), image.getHeight());
    this.image = image;
  }

  public void paint(Graphics g, int x, int y)
  {
    g.drawImage(this.image, x + this.rect[0], y + this.rect[1], Graphics.TOP | Graphics.LEFT);
  }
}
