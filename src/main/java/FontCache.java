/**
 * The view a screen gives of itself (createView): its bounds, with nothing of its own to paint.
 */
public class FontCache
extends Component
{
  public FontCache(int x, int y, int w, int h)
  {
    super(x, y, w, h);
  }
}
