/*
 * Drives the game through Phone key presses and screen taps, starting from either an empty board
 * (No to the intro question) or a generated puzzle (Yes). It checks the selection, the three tools
 * and the solved state by reading board cells, the tool sprite frame and the mode number. Slot 0
 * of each cell holds a digit in its low four bits plus flag bits: 0x200 marks givens, ENTERED
 * marks pen digits, and NOTE marks pencil notes, which fill up to four slots. assertShakes checks
 * each rejected move: mode 4, input ignored, then mode 3 with the cell unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest
{
  static final int ENTERED = 0x400;
  static final int NOTE = 0x800;

  static Phone emptyBoard() throws Exception
  {
    Phone phone = Phone.start();
    phone.keys(Phone.SOFT_LEFT);
    return phone;
  }

  /**
   * The tool is read from the frame of the private toolSprite: 0 is the pen, 1 the pencil and 2
   * the eraser, as the tests below use them.
   */
  static int tool(Phone phone) throws Exception
  {
    return ((Sprite) phone.field("toolSprite")).getFrame();
  }

  static void tapCell(Phone phone, int x, int y) throws Exception
  {
    int[] point = phone.cellPoint(x, y);
    phone.tap(point[0], point[1]);
  }

  /** Taps digit button 1..9 under the board. */
  static void tapDigit(Phone phone, int digit) throws Exception
  {
    // Buttons are 25 pixels apart, so digit 1 is at x 20 and digit 9 at x 220.
    phone.tap(20 + 25 * (digit - 1), 261);
  }

  /** The first given cell {x, y} of the board. */
  static int[] given(Phone phone) throws Exception
  {
    // The scan runs column x outer, row y inner, so the lowest x wins; an empty board ends in the
    // AssertionError.
    for (int x = 0; x < 9; x++)
      for (int y = 0; y < 9; y++)
        if ((phone.board()[x][y][0] & 0x200) != 0)
          return new int[]{x, y};
    throw new AssertionError("no given cell");
  }

  static void assertShakes(Phone phone, int x, int y) throws Exception
  {
    // The clone is a snapshot of the cell taken before the ignored keys, so the final comparison
    // cannot pass just because both sides are the same array.
    int[] before = (int[]) phone.board()[x][y].clone();
    int tool = tool(phone);
    assertEquals(4, phone.mode());
    // Keys do nothing while the board shakes.
    phone.keys('9', '*');
    assertEquals(tool, tool(phone));
    phone.awaitPlay();
    assertEquals(3, phone.mode());
    assertArrayEquals(before, phone.board()[x][y]);
  }

  @Test
  public void arrowsMoveTheSelectionAndWrapAndATapSelectsACell() throws Exception
  {
    Phone phone = emptyBoard();
    assertArrayEquals(new int[]{5, 5}, phone.selected());
    // The selection wraps modulo 9: starting from 5, four steps reach 9, which becomes 0 on both
    // axes.
    phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertArrayEquals(new int[]{0, 0}, phone.selected());
    phone.keys(Phone.UP, Phone.LEFT);
    assertArrayEquals(new int[]{8, 8}, phone.selected());
    tapCell(phone, 2, 7);
    assertArrayEquals(new int[]{2, 7}, phone.selected());
  }

  @Test
  public void penWritesDigitsFromKeysAndButtonsAndShakesOnAConflict() throws Exception
  {
    Phone phone = emptyBoard();
    phone.keys('3');
    assertEquals(3 | ENTERED, phone.board()[5][5][0]);
    tapCell(phone, 1, 5);
    tapDigit(phone, 4);
    assertEquals(4 | ENTERED, phone.board()[1][5][0]);
    // 3 stands already in the same row.
    tapCell(phone, 8, 5);
    phone.keys('3');
    assertShakes(phone, 8, 5);
  }

  @Test
  public void penShakesOnAGivenCell() throws Exception
  {
    Phone phone = Phone.start();
    phone.keys(Phone.SOFT_RIGHT);
    int[] cell = given(phone);
    tapCell(phone, cell[0], cell[1]);
    phone.keys('1');
    assertShakes(phone, cell[0], cell[1]);
  }

  @Test
  public void starSoftKeyAndPenButtonCycleTheTool() throws Exception
  {
    Phone phone = emptyBoard();
    phone.keys('*');
    assertEquals(1, tool(phone));
    phone.keys(Phone.SOFT_LEFT);
    assertEquals(2, tool(phone));
    phone.tap(10, 315);
    assertEquals(0, tool(phone));
  }

  @Test
  public void pencilKeepsFourNotesAndShakesOnAFifthOrAConflict() throws Exception
  {
    Phone phone = emptyBoard();
    phone.keys('*', '1', '2', '3', '4');
    int[] cell = phone.board()[5][5];
    assertArrayEquals(new int[]{1 | NOTE, 2 | NOTE, 3 | NOTE, 4 | NOTE}, cell);
    phone.keys('5');
    assertShakes(phone, 5, 5);
    // A note that an entered digit in the same column forbids.
    phone.keys('*', '*', Phone.UP, '7', Phone.UP, '*');
    phone.keys('7');
    assertShakes(phone, 5, 3);
  }

  @Test
  public void eraserRemovesTheEntryOrTheLastNoteAndShakesOnAGiven() throws Exception
  {
    Phone phone = emptyBoard();
    phone.keys('6', Phone.LEFT, '*', '1', '2', '*');
    assertEquals(2, tool(phone));
    // FIRE applies the eraser to the selected (5,5) and clears the 6.
    phone.keys(Phone.RIGHT, Phone.FIRE);
    assertEquals(0, phone.board()[5][5][0]);
    // The first tap only moves the selection; the second applies the eraser, which removes the
    // last note, 2, and keeps 1.
    tapCell(phone, 4, 5);
    tapCell(phone, 4, 5);
    assertArrayEquals(new int[]{1 | NOTE, 0, 0, 0}, phone.board()[4][5]);

    phone = Phone.start();
    phone.keys(Phone.SOFT_RIGHT, '*', '*');
    int[] cell = given(phone);
    tapCell(phone, cell[0], cell[1]);
    tapCell(phone, cell[0], cell[1]);
    assertShakes(phone, cell[0], cell[1]);
  }

  @Test
  public void fillingTheLastCellShowsSolvedUntilOk() throws Exception
  {
    Phone phone = Phone.start();
    // A new puzzle, solved from the menu (Solve, Yes), then one entry erased and written again.
    phone.keys(Phone.SOFT_RIGHT, '#', Phone.DOWN, Phone.DOWN, Phone.FIRE, '#');
    assertEquals(0, StartTest.count(phone.board(), 0));
    int[] cell = given(phone);
    // The scan moves right from a given cell, wrapping modulo 9, to find a cell in the same row
    // that the player filled.
    int x = (cell[0] + 1) % 9;
    int y = cell[1];
    while ((phone.board()[x][y][0] & 0x200) != 0)
      x = (x + 1) % 9;
    int digit = phone.board()[x][y][0] & 0xF;
    tapCell(phone, x, y);
    // Two stars reach the eraser, FIRE clears the cell, and one more star returns to the pen.
    phone.keys('*', '*', Phone.FIRE, '*');
    assertEquals(0, phone.board()[x][y][0]);
    phone.keys('0' + digit);
    // Writing the erased digit back completes the board, which shows mode 19 until the star key
    // returns to play.
    assertEquals(19, phone.mode());
    phone.keys('*');
    assertEquals(3, phone.mode());
  }
}
