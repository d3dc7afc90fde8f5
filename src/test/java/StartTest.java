/*
 * Checks how the game opens: the intro question on an empty board, then either No, which keeps the
 * board empty, or Yes, which generates a puzzle. Cells are counted by flag bits with a helper that
 * PlayTest also uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsWithTheIntroQuestionOnAnEmptyBoard() throws Exception
  {
    Phone phone = Phone.start();
    assertEquals(51, phone.mode());
    assertEquals(0, count(phone.board(), 0x200 | 0x400 | 0x800));
    assertEquals(240, MainMidlet.screenWidth);
    // No keeps the empty board and gives play.
    phone.keys(Phone.SOFT_LEFT);
    assertEquals(3, phone.mode());
    assertEquals(0, count(phone.board(), 0x200));
  }

  @Test
  public void yesCreatesAPuzzleOf25To29Givens() throws Exception
  {
    Phone phone = Phone.start();
    phone.keys(Phone.SOFT_RIGHT);
    assertEquals(3, phone.mode());
    int givens = count(phone.board(), 0x200);
    assertTrue("givens: " + givens, givens >= 25 && givens <= 29);
    assertEquals(0, count(phone.board(), 0x400));
  }

  /**
   * Counts the cells whose slot 0 has any bit of flags set; passing several bits ORed together
   * counts a cell once even if it has more than one of them.
   */
  static int count(int[][][] board, int flags)
  {
    int n = 0;
    for (int row = 0; row < 9; row++)
      for (int col = 0; col < 9; col++)
        if ((board[row][col][0] & flags) != 0)
          n++;
    return n;
  }
}
