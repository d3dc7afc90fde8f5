import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet the phone starts: it sets up the painter and the Sudoku screen, and keeps the
 * game's texts, settings and saved board.
 */
public class MainMidlet
extends Platform
{
  private static final String SAVE_STORE = "sudoku";
  public static int screenWidth;
  public static int screenHeight;
  public static Object activeLayout;
  private FontHolder fontHolder;
  SudokuCanvas screen;

  /**
   * The game has one look, so no theme has a state to keep.
   */
  public static void setThemeState(int theme, int state)
  {
  }

  public FontHolder getFontHolder()
  {
    return this.fontHolder;
  }

  /**
   * The game's texts, from the application's properties.
   */
  public String getProperty(String key)
  {
    return getAppProperty(key);
  }

  /**
   * An int setting from the application's properties, 0 when it is not set.
   */
  public int getSetting(String key)
  {
    String value = getAppProperty(key);
    return value == null ? 0 : Integer.parseInt(value.trim());
  }

  /**
   * The saved board; throws when there is none.
   */
  public DataInputStream openSaveStream()
  throws IOException
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
      try
      {
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (RecordStoreException e)
    {
      throw new IOException(e.toString());
    }
  }

  /**
   * Stores the board, replacing the last save.
   */
  public void writeSave(byte[] bytes)
  throws RecordStoreException
  {
    RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
    try
    {
      if (store.getNumRecords() == 0)
        store.addRecord(bytes, 0, bytes.length);
      else
        store.setRecord(1, bytes, 0, bytes.length);
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  public void exit()
  {
    this.screen.releaseResources();
    painter.stop();
    notifyDestroyed();
  }

  protected void startApp()
  {
    if (this.screen != null)
    {
      this.screen.onResume();
      return;
    }
    painter = new Painter(Display.getDisplay(this));
    screenWidth = painter.getWidth();
    screenHeight = painter.getHeight();
    this.fontHolder = new FontHolder();
    this.screen = new SudokuCanvas(this);
    painter.screen = this.screen;
    this.screen.loadTheme();
    this.screen.setupGridSize();
    try
    {
      this.screen.resumeGame();
    }
    catch (IOException e)
    {
      this.screen.startNewGame();
    }
    Display.getDisplay(this).setCurrent(painter);
  }

  protected void pauseApp()
  {
    this.screen.onPause();
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
