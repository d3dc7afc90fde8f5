import javax.microedition.lcdui.Graphics;

/**
 * A sprite placed at an anchor, the leaf of a screen's widget tree.
 */
public class Widget
{
  // The anchor in the parent's coordinates; the sprite's rect is relative to it.
  public int[] position = new int[2];
  // [2] holds the id given with setId.
  public short[] data = new short[3];
  // Gets the taps on this widget and the end of its action.
  public BaseScreen listener;
  public Object tag;
  protected Sprite sprite;
  WidgetGroup parent;
  int layer;
  boolean hidden;
  private Action action;

  public Widget(Sprite sprite)
  {
    this.sprite = sprite;
  }

  public Widget(int x, int y, Sprite sprite)
  {
    this(sprite);
    this.position[0] = x;
    this.position[1] = y;
  }

  public void setId(int id)
  {
    this.data[2] = (short) id;
  }

  public void setSprite(Sprite sprite)
  {
    this.sprite = sprite;
  }

  /**
   * The game's widgets have one look, so a style changes nothing.
   */
  public void setStyle(int style)
  {
  }

  public void hide()
  {
    this.hidden = true;
  }

  public void show()
  {
    this.hidden = false;
  }

  /**
   * {x, y, w, h} in the parent's coordinates.
   */
  public int[] getBounds()
  {
    return spriteBounds();
  }

  final int[] spriteBounds()
  {
    if (this.sprite == null)
      return null;
    int[] rect = this.sprite.getRect();
    return new int[]{this.position[0] + rect[0], this.position[1] + rect[1], rect[2], rect[3]};
  }

  /**
   * Moves the widget so that its bounds start at x.
   */
  public void setX(int x)
  {
    this.position[0] += x - getBounds()[0];
  }

  public void setY(int y)
  {
    this.position[1] += y - getBounds()[1];
  }

  public int getBottom()
  {
    int[] bounds = getBounds();
    return bounds[1] + bounds[3];
  }

  public void alignBottom(int height)
  {
    setY(height - getBounds()[3]);
  }

  public void alignRight(int width)
  {
    setX(width - getBounds()[2]);
  }

  public Object getLayout()
  {
    return getBounds();
  }

  public void paintAt(int dx, int dy, Graphics g)
  {
    if (!this.hidden)
      this.sprite.paint(g, dx + this.position[0], dy + this.position[1]);
  }

  /**
   * Leaves the parent; harmless when there is none.
   */
  public void dispose()
  {
    if (this.parent != null)
      this.parent.removeChild(this);
  }

  public void setAction(Action action)
  {
    this.action = action;
  }

  /**
   * Starts the action set with setAction.
   */
  public void trigger(int event, int arg)
  {
    this.action.start(event);
  }

  /**
   * Offers a tap at x, y (the parent's coordinates; sx, sy on the screen) to this widget's
   * listener when the tap lies on its bounds or its sprite, hidden or not.
   */
  boolean tap(int x, int y, int sx, int sy)
  {
    return this.listener != null && (contains(getBounds(), x, y) || contains(spriteBounds(), x, y))
            && this.listener.onWidgetEvent(this, BaseScreen.EVENT_TAP, sx, sy);
  }

  private static boolean contains(int[] bounds, int x, int y)
  {
    return bounds != null && x >= bounds[0] && y >= bounds[1] && x < bounds[0] + bounds[2] && y < bounds[1] + bounds[3];
  }
}
