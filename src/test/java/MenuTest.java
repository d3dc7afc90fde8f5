/*
 * Drives the game's menu through a headless Phone, pressing keys and taps as a player would and
 * reading the screen's private mode, menuIndex and board fields. Helpers open the menu with '#'
 * and step to an item, snapshot the 9x9 board of four-int cells, and set up a solved puzzle
 * holding a note. The tests read flags in each cell's slot 0: 0x200 on givens, 0x400 on entries
 * and 0x800 on notes, with the digit in the low four bits. Mode 3 is play and mode 2 an open menu;
 * other mode numbers are checked only as the states that items lead to.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class MenuTest
{
  /**
   * Item indices in the order the menu lists them, top to bottom, as menuIndex counts them.
   */
  static final int SAVE = 0;
  static final int LOAD = 1;
  static final int SOLVE = 2;
  static final int CLEAR = 3;
  static final int ERASE = 4;
  static final int NEW = 5;
  static final int CANCEL = 6;
  static final int QUIT = 7;

  /** Opens the menu with '#' and runs the item by moving the highlight to it. */
  static void menu(Phone phone, int item) throws Exception
  {
    phone.keys('#');
    assertEquals(2, phone.mode());
    // DOWN wraps from the last item to the first, so this loop reaches any item from any starting
    // highlight.
    while (menuIndex(phone) != item)
      phone.keys(Phone.DOWN);
    phone.keys(Phone.FIRE);
  }

  static int menuIndex(Phone phone) throws Exception
  {
    return ((Integer) phone.field("menuIndex")).intValue();
  }

  static int[][][] copy(int[][][] board)
  {
    // A deep copy, so the snapshot does not follow later changes the game makes to the live cell
    // arrays.
    int[][][] copy = new int[9][9][4];
    for (int x = 0; x < 9; x++)
      for (int y = 0; y < 9; y++)
        System.arraycopy(board[x][y], 0, copy[x][y], 0, 4);
    return copy;
  }

  static void assertBoard(int[][][] expected, int[][][] board)
  {
    for (int x = 0; x < 9; x++)
      for (int y = 0; y < 9; y++)
        for (int slot = 0; slot < 4; slot++)
          assertEquals("cell " + x + "," + y + " slot " + slot, expected[x][y][slot], board[x][y][slot]);
  }

  /** A puzzle with givens, entries and, at the returned cell, a note. */
  static int[] playedPuzzle(Phone phone) throws Exception
  {
    phone.keys(Phone.SOFT_RIGHT);
    menu(phone, SOLVE);
    phone.keys('#');
    int[] cell = {0, 0};
    // Finds the first non-given cell of row 0; after Solve it holds an entry whose low four bits
    // are its digit.
    while ((phone.board()[cell[0]][0][0] & 0x200) != 0)
      cell[0]++;
    int digit = phone.board()[cell[0]][0][0] & 0xF;
    PlayTest.tapCell(phone, cell[0], 0);
    phone.keys('*', '*', Phone.FIRE, '*', '*', '0' + digit);
    // The keys leave only the note flag and that digit, e.g. 0x805 for a 5.
    assertEquals(digit | 0x800, phone.board()[cell[0]][0][0]);
    return cell;
  }

  @Test
  public void menuOpensMovesWrapsRunsAndCancels() throws Exception
  {
    Phone phone = PlayTest.emptyBoard();
    Widget menu = (Widget) phone.field("menuGroup");
    phone.keys('#', Phone.UP);
    assertEquals(QUIT, menuIndex(phone));
    phone.keys(Phone.DOWN);
    assertEquals(SAVE, menuIndex(phone));
    // From SAVE, '2' steps up and '8' down, both wrapping: 0 to 7, 7 to 0, 0 to 7, then 7 to 6,
    // which is CANCEL.
    phone.keys('2', '8', '2', '2');
    assertEquals(CANCEL, menuIndex(phone));
    phone.keys('5');
    assertEquals(3, phone.mode());
    assertTrue(menu.hidden);
    // The right soft key and the Menu button open it; a tap on an item runs that item.
    phone.keys(Phone.SOFT_RIGHT);
    assertEquals(2, phone.mode());
    phone.keys(Phone.FIRE);
    phone.tap(230, 315);
    assertEquals(2, phone.mode());
    // Eight 15 px rows end at y 320, so row 3 starts at 245 and y 252 lands mid CLEAR; the tap
    // runs Clear, reaching mode 9.
    phone.tap(230, 320 - 15 * 8 + 15 * CLEAR + 7);
    assertEquals(9, phone.mode());
  }

  @Test
  public void saveThenLoadPutsBackGivensEntriesAndNotes() throws Exception
  {
    Phone phone = Phone.start();
    playedPuzzle(phone);
    int[][][] saved = copy(phone.board());
    // With nothing saved yet, Load leaves the board as it is.
    menu(phone, LOAD);
    assertEquals(3, phone.mode());
    assertBoard(saved, phone.board());
    menu(phone, SAVE);
    // Save leads to mode 13, which '*' leaves.
    assertEquals(13, phone.mode());
    phone.keys('*');
    menu(phone, CLEAR);
    phone.keys('#');
    // 0xE00 covers the given, entry and note flags, so zero means every cell is empty.
    assertEquals(0, StartTest.count(phone.board(), 0xE00));
    menu(phone, LOAD);
    assertEquals(3, phone.mode());
    assertBoard(saved, phone.board());

    // Starting again with a save goes straight to play with the saved board.
    phone = phone.restart();
    assertEquals(3, phone.mode());
    assertBoard(saved, phone.board());
  }

  @Test
  public void solveFillsASolvableBoardAndKeepsAnUnsolvableOne() throws Exception
  {
    Phone phone = Phone.start();
    phone.keys(Phone.SOFT_RIGHT);
    int[][][] puzzle = copy(phone.board());
    menu(phone, SOLVE);
    // Solve first asks (mode 8); '*' declines and must leave the board as it was.
    assertEquals(8, phone.mode());
    phone.keys('*');
    assertBoard(puzzle, phone.board());
    menu(phone, SOLVE);
    phone.keys('#');
    assertEquals(3, phone.mode());
    // 0x600 counts cells that are given or entered, so 81 means a full board.
    assertEquals(81, StartTest.count(phone.board(), 0x600));
    for (int x = 0; x < 9; x++)
      for (int y = 0; y < 9; y++)
        if ((puzzle[x][y][0] & 0x200) != 0)
          assertEquals(puzzle[x][y][0], phone.board()[x][y][0]);

    // 1..8 along y = 0 and a 9 at x = 8 leave cell (8, 0) without a digit.
    phone = PlayTest.emptyBoard();
    phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
    for (int digit = 1; digit <= 8; digit++)
      phone.keys(Phone.RIGHT, '0' + digit);
    phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, '9');
    int[][][] stuck = copy(phone.board());
    // All nine typed digits register as entries.
    assertEquals(9, StartTest.count(stuck, 0x400));
    menu(phone, SOLVE);
    phone.keys('#');
    // An unsolvable board leads to mode 12 and stays untouched; '*' returns to play.
    assertEquals(12, phone.mode());
    assertBoard(stuck, phone.board());
    phone.keys('*');
    assertEquals(3, phone.mode());
  }

  @Test
  public void eraseKeepsGivensAndClearEmptiesAllAfterYesOnly() throws Exception
  {
    Phone phone = Phone.start();
    playedPuzzle(phone);
    int[][][] played = copy(phone.board());
    menu(phone, ERASE);
    // The left soft key declines Erase; the right one resets every non-given cell to four zero
    // slots while givens keep all of theirs.
    phone.keys(Phone.SOFT_LEFT);
    assertBoard(played, phone.board());
    menu(phone, ERASE);
    phone.keys(Phone.SOFT_RIGHT);
    for (int x = 0; x < 9; x++)
      for (int y = 0; y < 9; y++)
        assertArrayEquals((played[x][y][0] & 0x200) != 0 ? played[x][y] : new int[4], phone.board()[x][y]);
    menu(phone, CLEAR);
    phone.keys('#');
    assertEquals(0, StartTest.count(phone.board(), 0xE00));
  }

  @Test
  public void newMakesASolvablePuzzleOf25To29Givens() throws Exception
  {
    Phone phone = PlayTest.emptyBoard();
    menu(phone, NEW);
    // New asks first (mode 7); '#' accepts.
    assertEquals(7, phone.mode());
    phone.keys('#');
    int givens = StartTest.count(phone.board(), 0x200);
    assertTrue("givens: " + givens, givens >= 25 && givens <= 29);
    menu(phone, SOLVE);
    phone.keys('#');
    assertEquals(81, StartTest.count(phone.board(), 0x600));
  }

  @Test
  public void quitAsksTwiceAndEndsWithOrWithoutSaving() throws Exception
  {
    Phone phone = PlayTest.emptyBoard();
    menu(phone, QUIT);
    // Quit asks first (mode 6); '*' returns to play.
    assertEquals(6, phone.mode());
    phone.keys('*');
    assertEquals(3, phone.mode());
    // BACK during play, then '#', reaches a second question (mode 15), where '*' quits without
    // saving.
    phone.keys('5', Phone.BACK, '#');
    assertEquals(15, phone.mode());
    phone.keys('*');
    assertTrue(phone.ended());
    try
    {
      // With no record store, opening the save must throw IOException.
      phone.midlet.openSaveStream();
      throw new AssertionError("saved on No");
    }
    catch (IOException e)
    {
    }

    phone = PlayTest.emptyBoard();
    phone.keys('7', Phone.BACK, '#', '#');
    assertTrue(phone.ended());
    // Answering '#' twice quits with a save: the restarted game keeps the typed 7 as an entry at
    // cell (5, 5).
    assertEquals(7 | 0x400, phone.restart().board()[5][5][0]);
  }
}
