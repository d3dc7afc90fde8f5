import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in headless MicroEmulator (memory record store) and plays it
 * through the host's own key and pointer events.
 */
final class Phone
{
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int BACK = -8;

  final MainMidlet midlet;

  private Phone(MainMidlet midlet)
  {
    this.midlet = midlet;
  }

  /** A new emulator with an empty record store, the game showing its first screen. */
  static Phone start() throws Exception
  {
    stopLast();
    Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--propertiesjad",
            "src/main/resources/sudoku.jad", "--appclassloader", "system", "MainMidlet"});
    return awaitStart(null);
  }

  /** Starts the game again in the same emulator, which keeps its record store. */
  Phone restart() throws Exception
  {
    stopLast();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return awaitStart(this.midlet);
  }

  private static void stopLast()
  {
    if (Platform.painter != null)
      Platform.painter.stop();
  }

  private static Phone awaitStart(MainMidlet last) throws Exception
  {
    for (int i = 0; i < 500; i++)
    {
      MainMidlet midlet = (MainMidlet) Platform.instance;
      if (midlet != null && midlet != last && Display.getDisplay(midlet).getCurrent() == Platform.painter)
      {
        Phone phone = new Phone(midlet);
        phone.settle();
        return phone;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the game did not start");
  }

  /** Presses the keys one after another, each handled before the next. */
  void keys(int... codes) throws Exception
  {
    for (int i = 0; i < codes.length; i++)
    {
      MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(codes[i]);
      settle();
    }
  }

  void tap(int x, int y) throws Exception
  {
    MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().pointerPressed(x, y);
    settle();
  }

  boolean ended()
  {
    return MIDletBridge.getMIDletContext(this.midlet) == null;
  }

  /** Waits until the events sent so far have been handled, or the MIDlet has ended. */
  void settle() throws Exception
  {
    final Object done = new Object();
    final boolean[] ran = new boolean[1];
    synchronized (done)
    {
      Display.getDisplay(this.midlet).callSerially(new Runnable()
      {
        public void run()
        {
          synchronized (done)
          {
            ran[0] = true;
            done.notifyAll();
          }
        }
      });
      for (int i = 0; i < 100 && !ran[0] && !ended(); i++)
        done.wait(100);
    }
    if (!ran[0] && !ended())
      throw new AssertionError("the event queue did not drain");
  }

  /** Waits for the shake after an invalid move to end. */
  void awaitPlay() throws Exception
  {
    for (int i = 0; i < 200 && mode() == 4; i++)
      Thread.sleep(20);
    settle();
  }

  int mode() throws Exception
  {
    return ((Integer) field("mode")).intValue();
  }

  int[][][] board() throws Exception
  {
    return (int[][][]) field("board");
  }

  int[] selected() throws Exception
  {
    return (int[]) field("selectedCell");
  }

  Object field(String name) throws Exception
  {
    Field field = SudokuCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(this.midlet.screen);
  }

  /** The screen point at the centre of cell (x, y), where the game draws it. */
  int[] cellPoint(int x, int y) throws Exception
  {
    int[] board = ((Widget) field("boardWidget")).getBounds();
    Method cellToPixel = SudokuCanvas.class.getDeclaredMethod("cellToPixel", new Class[]{int.class, int.class});
    cellToPixel.setAccessible(true);
    int[] pixel = (int[]) cellToPixel.invoke(this.midlet.screen, new Object[]{Integer.valueOf(x), Integer.valueOf(y)});
    int half = ((Integer) field("cellSize")).intValue() / 2;
    return new int[]{board[0] + pixel[0] + half, board[1] + pixel[1] + half};
  }
}
