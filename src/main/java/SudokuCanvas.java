/*
 * Runs a 9x9 Sudoku game on a MIDP canvas: it draws the board into an off-screen image, takes key
 * presses and taps, and can generate, solve, save and load puzzles. keyPressed dispatches on the
 * integer mode: 2 is the open menu, 3 is play, 4 waits for the invalid-move shake to end, and the
 * other values are dialogs opened by showMessage, answered through the star and pound keys that
 * the two soft buttons also send through pressKey. Each cell of board is an int array whose slot 0
 * carries the digit and flags; enterDigit changes a cell and redrawCell repaints only that tile.
 * Puzzle generation and solving share initCandidates, sortCellsByCandidates and solveCells, a
 * randomized backtracking search that stops early once solving is cleared. setupGridSize must run
 * before startNewGame or resumeGame builds the screen, because the static sizes and text style it
 * sets feed the drawing and layout code.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuCanvas
extends BaseScreen
{
  /**
   * Theme number read by loadTheme; onShown applies it and clearPlayState passes it to
   * MainMidlet.setThemeState. It stays -1 until loadTheme runs.
   */
  private static int themeIndex = -1;
  private int width;
  private int height;
  private static boolean debugFlag = false;
  /**
   * Pixel sizes set by setupGridSize from the base grid size. They are static, so every instance
   * sees the values of the latest call.
   */
  private static int cellGap;
  private static int blockGap;
  /**
   * Side of the square board image: nine cells, six gaps inside blocks and four block gaps, two
   * between blocks and one margin on each edge.
   */
  private static int gridPixels;
  private static int blockPixels;
  private static int cellSize;
  private static int tileSize;
  /**
   * RGB triple; colorMenu and colorPanel refer to this same array rather than to copies.
   */
  private static final int[] colorBase = {212, 178, 104};
  private static final int[] colorWhite;
  private static final int[] colorDark;
  private static final int[] colorOrange;
  private static final int[] colorGrid;
  private static final int[] colorLine;
  private static final int[] colorMenu;
  private static final int[] colorPanel;
  private static final int[] colorHighlight;
  /**
   * Tile sheet loaded once by loadTileImage and dropped by releaseResources.
   */
  private static Image sharedImage;
  /**
   * Off-screen image, gridPixels square, that holds the whole drawn board; redrawCell paints into
   * it through boardGraphics and boardSprite shows it on screen.
   */
  private Image boardImage;
  private Graphics boardGraphics;
  private Sprite boardSprite;
  private Sprite givenSprite;
  private Sprite enteredSprite;
  private Sprite noteSprite;
  /**
   * Its frame is the current tool, 0 pen, 1 pencil, 2 eraser; the same sprite is also drawn as the
   * cursor, so the cursor shows the tool.
   */
  private Sprite toolSprite;
  private Sprite emptySprite;
  private Sprite blankSprite;
  private Sprite largeTileSprite;
  private Sprite lineSprite;
  /**
   * One widget moved around by drawTileAt to stamp the blank tile wherever a cell must be cleared.
   */
  private Widget tileWidget;
  private Widget largeTileWidget;
  private Widget gridWidget;
  private Widget boardWidget;
  private Widget cursorWidget;
  private WidgetGroup rootGroup;
  private WidgetGroup penButton;
  private WidgetGroup menuButton;
  private WidgetGroup menuGroup;
  /**
   * Menu buttons in label order; item i carries widget id 22 + i, which onWidgetEvent turns back
   * into the index.
   */
  private WidgetGroup[] menuItems;
  private WidgetGroup dialogGroup;
  private String[] menuLabels;
  /**
   * Index of the highlighted menu item; keyPressed wraps it within 0..menuLabels.length - 1.
   */
  private int menuIndex = 0;
  /**
   * State of the screen that keyPressed, onWidgetEvent and isGameplayMode switch on; showMessage
   * sets it to the dialog number it shows.
   */
  private int mode;
  /**
   * Indexes into menuLabels and menuItems, assigned in the static block; handleMenuAction receives
   * one of them.
   */
  private static final int ACTION_SAVE;
  private static final int ACTION_LOAD;
  private static final int ACTION_HINT;
  private static final int ACTION_SOLVE;
  private static final int ACTION_EMPTY;
  private static final int ACTION_ERASE;
  private static final int ACTION_NEW;
  private static final int ACTION_CANCEL;
  private static final int ACTION_QUIT;
  // Per cell: [0] holds the digit in the low bits plus the flags 0x200 (given),
  // 0x400 (entered) or 0x800 (pencil note); [1..3] hold further pencil notes.
  private int[][][] board;
  /**
   * Selected cell: [0] is the first board index, which cellToPixel maps to x, so LEFT and RIGHT
   * change it; [1] is the second index, mapped to y.
   */
  private int[] selectedCell = new int[2];
  /**
   * X position of the root group before a shake, restored by onChildChanged when the shake ends.
   */
  private int rootX;
  /**
   * Set by resumeGame and cleared by startNewGame; buildScreen uses it to choose between the intro
   * dialog and direct play.
   */
  private boolean resumed;
  /**
   * Set at the start of solving or generating and cleared by the star key in a progress dialog;
   * solveCells and generateBoard stop when they see it false.
   */
  private boolean solving = true;
  private long lastTickTime = 0L;
  /**
   * Minimum gap in milliseconds between two calls that throttleUpdate passes to the base class.
   */
  private long tickInterval = 60000L;
  /**
   * Reused result array of cellToPixel.
   */
  private int[] cellScratch = new int[2];
  private static FontHolder fontHolder;
  private static TextStyle textStyle;
  /**
   * Scratch array handed to the TextLayout built by showMessage.
   */
  private static int[] textScratch;
  /**
   * Blended with a button's background to colour every other pixel row of its label.
   */
  private static int[] colorStripe;

  static
  {
    colorWhite = new int[]{255, 255, 255};
    colorDark = new int[]{122, 49, 17};
    colorOrange = new int[]{157, 93, 32};
    colorGrid = new int[]{61, 45, 36};
    colorLine = new int[]{113, 97, 88};
    colorMenu = colorBase;
    colorPanel = colorBase;
    // Highlight for the selected menu item: the base colour blended with grey through
    // Platform.blendColors.
    colorHighlight = Platform.blendColors(colorBase, new int[]{96, 96, 96});
    ACTION_SAVE = 0;
    ACTION_LOAD = 1;
    ACTION_SOLVE = 2;
    ACTION_EMPTY = 3;
    ACTION_ERASE = 4;
    ACTION_NEW = 5;
    ACTION_CANCEL = 6;
    ACTION_QUIT = 7;
    ACTION_HINT = -1;
    colorStripe = new int[]{20, 15, 10};
  }

    /**
     * Picks cell and gap sizes for the grid size chosen by BaseScreen, then derives board and
     * block sizes. With the default sizes, cellSize 32, cellGap 2 and blockGap 6 give gridPixels
     * 288 + 12 + 24 = 324 and blockPixels 96 + 4 = 100. For gridSize 8 the integer divisions give
     * cellGap 1 and blockGap 2; for 12 they give 2 and 3.
     */
    public final void setupGridSize() {
        super.setupGridSize();
        System.out.println("Init Sudoku Constants With Grid Size:" + gridSize);
        switch (gridSize) {
            case 8:
                cellSize = 11;
                tileSize = 11;
                cellGap = gridSize / 6;
                blockGap = gridSize / 4;
                break;

            case 18:
                cellSize = 20;
                tileSize = 20;
                cellGap = 3;
                blockGap = 6;
                break;

            case 12:
                cellSize = 16;
                tileSize = 16;
                cellGap = gridSize / 6;
                blockGap = gridSize / 4;
                break;
            case 36:
                cellSize = 40;
                tileSize = 40;
                cellGap = 6;
                blockGap = 12;
                break;
            case 48:
                cellSize = 64;
                tileSize = 64;
                cellGap = 4;
                blockGap = 12;
                break;
            default:
                cellSize = 32;
                tileSize = 32;
                cellGap = 2;
                blockGap = 6;
                break;
        }


        // Matches cellToPixel: with the default sizes the last cell starts at 286 and ends at 318,
        // and one blockGap margin brings the edge to 324.
        gridPixels = ((cellSize * 9) + (cellGap * 6) + (blockGap << 2));

        blockPixels = (cellSize * 3) + (cellGap << 1);

        // setMenuLabel, stringWidth and showMessage read these static text objects, so this method
        // must run before buildScreen creates any button.
        fontHolder = ((MainMidlet) Platform.instance).getFontHolder();
        textStyle = new TextStyle(-1, 4, 42, MainMidlet.screenWidth);
        textScratch = new int[4];
    }

  /**
   * Loads the tile sheet on first use only. A failed load is swallowed and returns null, and the
   * next call tries again.
   */
  private static Image loadTileImage()
  {
    if (sharedImage == null)
    {
      try
      {
        sharedImage = Platform.createImage("sudoku.png");
      }
      catch (Exception e)
      {
      }
    }
    return sharedImage;
  }

  /**
   * Labels are stored at the ACTION indexes, so menuItems[i] shows menuLabels[i] and
   * handleMenuAction(i) runs the action of that same label.
   */
  public SudokuCanvas(MainMidlet main)
  {
    super(main);
    String[] labels = new String[8];
    labels[ACTION_SAVE] = main.getProperty("M_SUDOKU_SAVE");
    labels[ACTION_LOAD] = main.getProperty("M_SUDOKU_LOAD");
    labels[ACTION_SOLVE] = main.getProperty("M_SUDOKU_SOLVE");
    labels[ACTION_EMPTY] = main.getProperty("M_SUDOKU_EMPTY");
    labels[ACTION_ERASE] = main.getProperty("M_SUDOKU_ERASE");
    labels[ACTION_NEW] = main.getProperty("M_SUDOKU_NEW");
    labels[ACTION_CANCEL] = main.getProperty("M_SUDOKU_CANCEL");
    labels[ACTION_QUIT] = main.getProperty("M_SUDOKU_QUIT");
    this.menuLabels = labels;
    this.width = MainMidlet.screenWidth;
    this.height = MainMidlet.screenHeight;
  }

    /**
     * Returns false for the dialog modes listed and true for everything else, including menu (2),
     * play (3), shake (4) and the intro dialog (51).
     */
    public final boolean isGameplayMode() {

        switch (this.mode) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 52:
            case 53:
                return false;
            default:
                return true;
        }
    }

  public final int getPriority()
  {
    return 0;
  }

  /**
   * When shown, applies the theme, hides both soft buttons and turns an open menu (mode 2) back
   * into play. When hidden, calls clearPlayState and shows the buttons again unless state holds
   * the value that clearPlayState also skips.
   */
  public final void onShown(boolean shown)
  {
    super.onShown(shown);
    if (shown)
    {
      Platform.painter.applyTheme(themeIndex);
      this.penButton.hide();
      this.menuButton.hide();
      if (this.mode == 2) {
        this.mode = 3;
        this.menuGroup.hide();
      }
      return;
    }
    clearPlayState();
    if (this.state != 23010805)
    {
      this.penButton.show();
      this.menuButton.show();
    }
  }

  /**
   * Resets the theme state through MainMidlet unless state holds that one skipped value.
   */
  public final void clearPlayState()
  {
    if (this.state == 23010805)
      return;
    MainMidlet.setThemeState(themeIndex, 0);
  }

  public final Component createView()
  {
    int[] bounds = getBounds();
    // Builds a FontCache over this screen's bounds as its view.
    return new FontCache(bounds[0], bounds[1], bounds[2], bounds[3]);
  }

  public final void keyReleased(int keyCode)
  {
  }

    /**
     * Dispatches on mode; mode 4 and any unlisted mode reach the default branch and ignore the
     * key. In the menu, UP or 2 and DOWN or 8 move the highlight with wrap-around, so DOWN from
     * index 7, the last of eight labels, goes to 0. FIRE, 5, game action 17 or pound runs the
     * highlighted action.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = this.midlet.getGameAction(keyCode);

        switch (this.mode) {
            case 2:

                if ((gameAction != Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) {
                    if ((gameAction != Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) {
                        if ((gameAction != Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5) && (gameAction != 17) && (keyCode != Canvas.KEY_POUND)) {
                            break;
                        }
                        handleMenuAction(this.menuIndex);

                        return;
                    }

                    this.menuIndex += 1;
                    if (this.menuIndex > this.menuLabels.length - 1) {
                        this.menuIndex = 0;
                    }
                    refreshMenuLabels();
                    return;
                }

                this.menuIndex -= 1;
                if (this.menuIndex < 0) {
                    this.menuIndex = (this.menuLabels.length - 1);
                }
                refreshMenuLabels();
                return;

            // In play, FIRE with the eraser erases the selected cell; the eraser branch of
            // enterDigit never reads the digit, so the key code does not matter. Star or game
            // action 15 cycles the tool, pound or 17 opens the menu, 1 to 9 enter a digit and
            // arrows move the selection.
            case 3: {

                if ((this.toolSprite.getFrame() == 2) && (gameAction == Canvas.FIRE)) {
                    enterDigit(keyCode);
                    return;
                }
                if ((gameAction != 15) && (keyCode != Canvas.KEY_STAR)) {
                    if ((gameAction != 17) && (keyCode != Canvas.KEY_POUND)) {
                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                            case Canvas.KEY_NUM2:
                            case Canvas.KEY_NUM3:
                            case Canvas.KEY_NUM4:
                            case Canvas.KEY_NUM5:
                            case Canvas.KEY_NUM6:
                            case Canvas.KEY_NUM7:
                            case Canvas.KEY_NUM8:
                            case Canvas.KEY_NUM9:

                                enterDigit(keyCode);
                                return;

                            default:
                                break;
                        }


                        switch (gameAction) {
                            case Canvas.LEFT:

                                // Each index wraps between 0 and 8, so LEFT from column 0 lands on
                                // 8.
                                this.selectedCell[0] -= 1;
                                if (this.selectedCell[0] < 0) {
                                    this.selectedCell[0] = 8;
                                }

                                break;
                            case Canvas.RIGHT:

                                this.selectedCell[0] += 1;
                                if (this.selectedCell[0] > 8) {
                                    this.selectedCell[0] = 0;
                                }

                                break;
                            case Canvas.UP:

                                this.selectedCell[1] -= 1;
                                if (this.selectedCell[1] < 0) {
                                    this.selectedCell[1] = 8;
                                }
                                break;
                            case Canvas.DOWN:

                                this.selectedCell[1] += 1;
                                if (this.selectedCell[1] > 8) {
                                    this.selectedCell[1] = 0;
                                }
                                break;
                            default:
                                break;
                        }


                        // Any other key also ends up here and only re-places the cursor on the
                        // unchanged selection.
                        moveCursorToSelection();

                        return;
                    }

                    // From mode 2 on, the first branch of keyPressed takes the keys until an
                    // action or onShown closes the menu.
                    this.mode = 2;
                    this.menuGroup.show();

                    return;
                }

                // Cycle pen, pencil and eraser
                this.toolSprite.nextFrame();

                // The pen button's label follows the frame that nextFrame just selected.
                switch (this.toolSprite.getFrame()) {
                    case 0:

                        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_PEN"));

                        return;
                    case 1:

                        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_PENCIL"));

                        return;
                    case 2:

                        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_ERASER"));

                        return;
                    default:
                        break;
                }


                return;
            }
            // Confirmation dialogs. Pound, the yes answer, closes the dialog and then runs the
            // confirmed action. Star, the no answer, closes it and returns to play, except in mode
            // 15, where no still quits, only without saving. Other keys leave the dialog open.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 15:
            case 52:
                if ((gameAction != 15) && (keyCode != Canvas.KEY_STAR)) {
                    if ((gameAction != 17) && (keyCode != Canvas.KEY_POUND)) {
                        break;
                    }
                    closeDialog();
                    switch (this.mode) {
                        case 5:
                            // Clears all four slots of every cell without the given flag, so
                            // entered digits and notes go and givens stay.
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    if ((this.board[row][col][0] & 0x200) <= 0) {
                                        for (int slot = 0; slot < 4; slot++) {
                                            this.board[row][col][slot] = 0;
                                        }
                                    }
                                }

                            }


                            redrawBoard();
                            break;
                        case 6:


                            // Quitting chains to a second dialog, mode 15, that asks about saving;
                            // the return keeps that mode instead of falling back to 3.
                            showMessage(15, 16);
                            return;
                        case 7:

                            createNewBoard();
                            return;

                        case 9:

                            // Replaces every cell, givens included, with a zeroed four-slot array.
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    this.board[row][col] = new int[4];
                                }
                            }
                            redrawBoard();
                            break;


                        case 8:

                            solveBoard(false);

                            return;

                        case 15:

                            // saveBoard shows its result dialog, but the exit follows straight
                            // after it.
                            saveBoard();
                            this.midlet.exit();
                            break;

                        case 52:


                            solveBoard(true);

                            return;

                        default:
                            break;
                    }

                    // Actions that break here return to play; the branches above that return have
                    // already set their own mode.
                    this.mode = 3;
                    return;
                }
                if (this.mode == 15) {
                    this.midlet.exit();
                    return;
                }
                closeDialog();
                this.mode = 3;
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
                // Progress and result dialogs: throttleUpdate runs first, then the shared handling
                // of mode 53 below.
                throttleUpdate();
                // falls through
            case 53:
                // Star closes the dialog and clears solving, which makes solveCells and
                // generateBoard stop at their next check of the flag; pound does nothing in these
                // modes.
                if ((gameAction == 15) || (keyCode == Canvas.KEY_STAR)) {
                    closeDialog();
                    this.mode = 3;
                    this.solving = false;
                    return;
                }
                break;
            // Intro dialog from buildScreen: pound generates a puzzle, star keeps the empty board
            // and starts play.
            case 51:
                if ((gameAction != 15) && (keyCode != Canvas.KEY_STAR)) {
                    if ((gameAction != 17) && (keyCode != Canvas.KEY_POUND)) {
                        break;
                    }
                    closeDialog();
                    createNewBoard();
                    this.mode = 3;
                    return;
                }
                closeDialog();
                this.mode = 3;
                return;
            default:
                break;
        }
    }

  /**
   * Solves a copy of the board, so a failed or cancelled attempt leaves the board unchanged. Given
   * and entered cells stay fixed; every other cell gets a shuffled candidate list and the
   * backtracking search fills the rest. With hintOnly true, only the givens and the selected cell
   * survive from the solution. It ends in mode 3, or in mode 12 when it shows the unsolvable
   * message.
   */
  private final void solveBoard(boolean hintOnly)
  {
    showMessage(11, 18);
    this.midlet.refresh();
    this.solving = true;
    // Copies four slots per cell, so every board cell must have at least four; redrawBoard pads
    // shorter cells after each change.
    int[][][] copy = new int[9][9][4];
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        System.arraycopy(this.board[row][col], 0, copy[row][col], 0, 4);
      }
    }
    int[][][] work = copy;
    throttleUpdate();
    int setCount = 0;
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        // Zeroing slot 0 drops a pencil-note flag, so candidateDigits no longer treats these cells
        // as locked and each candidate list depends on set cells only.
        if (isCellSet(work, row, col))
          setCount++;
        else
          work[row][col][0] = 0;
      }
    }
    boolean solved;
    // With all 81 cells set there is nothing to search, only to check; this also keeps solveCells'
    // precondition that at least one cell is unset.
    if (setCount < 81)
    {
      // Cells left without any candidate become null here.
      initCandidates(work);
      // A cell without any candidate makes the board unsolvable
      boolean noDeadCell = true;
      for (int row = 0; row < 9 && noDeadCell; row++)
      {
        for (int col = 0; col < 9; col++)
        {
          if (work[row][col] == null)
          {
            noDeadCell = false;
            break;
          }
        }
      }
      // The null check must come first: sortCellsByCandidates reads every cell's length and
      // would fail on a null cell.
      if (noDeadCell && solveCells(sortCellsByCandidates(work), work))
      {
        // The search can finish while the sum check in isSolved still fails, so both must pass.
        if (!isSolved(work))
        {
          solved = false;
        }
        else
        {
          for (int row = 0; row < 9; row++)
          {
            for (int col = 0; col < 9; col++)
            {
              // Found digits get 0x400 on top of the search's 0x800; redrawCell tests 0x400 first,
              // so they draw like entered digits.
              if (!isCellSet(work, row, col))
                work[row][col][0] |= 0x400;
            }
          }
          solved = true;
        }
      }
      else
      {
        solved = false;
      }
    }
    else
    {
      solved = isSolved(work);
    }
    if (!solved)
    {
      // A failure while solving is still true shows the unsolvable message. After a cancel,
      // solving is false and the code falls through to play without a message.
      if (this.solving)
      {
        closeDialog();
        redrawBoard();
        showMessage(12, 17);
        return;
      }
    }
    else
    {
      // The board now holds the copy, whose cells can be candidate arrays of any length;
      // redrawBoard below pads those shorter than four slots.
      this.board = copy;

      if (hintOnly)
      {
        // Keep only the given digits and the solution of the selected cell
        for (int row = 0; row < 9; row++) {
          for (int col = 0; col < 9; col++) {
            // Only the given flag is tested, so entered digits are cleared as well as other solved
            // cells.
            if ((this.board[row][col][0] & 0x200) == 0 && (row != this.selectedCell[0] || col != this.selectedCell[1]))
              this.board[row][col][0] = 0;
          }
        }
      }
      redrawBoard();
    }
    this.mode = 3;
    closeDialog();
  }

  /**
   * Shows the creating dialog with a cancel button and calls refresh before the search starts. The
   * board is replaced only when generateBoard returns a puzzle, so a cancel keeps the old board.
   */
  private final void createNewBoard()
  {
    showMessage(10, 18);
    this.midlet.refresh();
    this.solving = true;
    int[][][] generated;
    if ((generated = generateBoard()) != null)
    {
      this.board = generated;
      redrawBoard();
    }
    this.mode = 3;
    closeDialog();
  }

    /**
     * Applies a digit key to the selected cell with the current tool; refused moves end in
     * showInvalidMove. The digit is keyCode - KEY_NUM0, so KEY_NUM7 (55) gives 7.
     */
    private void enterDigit(int keyCode) {
        int digit = keyCode - Canvas.KEY_NUM0;
        int row = this.selectedCell[0];
        int col = this.selectedCell[1];
        int cell = this.board[row][col][0];

        switch (this.toolSprite.getFrame()) {
            case 0:
                // Pen: only a cell that is neither given nor entered accepts a digit, and only if
                // it clashes with no set cell. Digit 7 is stored as 7 | 0x400 = 0x407.
                if ((cell & 0x200) <= 0 && (cell & 0x400) <= 0) {
                    if (isValidDigit(this.board, this.selectedCell[0], this.selectedCell[1], digit)) {
                        this.board[this.selectedCell[0]][this.selectedCell[1]][0] = (digit | 0x400);

                        redrawCell(this.selectedCell[0], this.selectedCell[1]);


                        // An entered digit replaces any notes, so note slots 1 to 3 are zeroed;
                        // slot 0 was just overwritten.
                        for (int slot = 1; slot < 4; slot++) {
                            this.board[this.selectedCell[0]][this.selectedCell[1]][slot] = 0;
                        }


                        // After each pen entry, a board that passes the sum check ends in the
                        // solved message, mode 19.
                        if (isSolved(this.board)) {
                            showMessage(19, 17);
                            return;
                        }

                        return;
                    }

                    showInvalidMove();
                    return;
                }

                showInvalidMove();
                return;

            case 1:
                // Pencil: notes go only into cells without a given or entered digit.
                if ((cell & 0x200) <= 0 && (cell & 0x400) <= 0) {
                    int slot;
                    // Notes fill slots from 0 upward without gaps, since erasing always removes
                    // the last one; with notes in slots 0 and 1, slot ends at 2.
                    for (slot = 0; slot < 4 && (this.board[this.selectedCell[0]][this.selectedCell[1]][slot] & 0x800) > 0; slot++) {
                    }

                    if ((slot < 4) && (isValidDigit(this.board, this.selectedCell[0], this.selectedCell[1], digit))) {
                        this.board[this.selectedCell[0]][this.selectedCell[1]][slot] = (digit | 0x800);

                        redrawCell(this.selectedCell[0], this.selectedCell[1]);

                        return;
                    }

                    // Four notes already, or a digit that clashes with a set cell: the break leads
                    // to showInvalidMove.
                    break;
                }

                showInvalidMove();
                return;

            case 2:
                // Eraser: a given cell refuses and breaks to showInvalidMove.
                if ((cell & 0x200) <= 0) {
                    if ((cell & 0x400) <= 0 && (cell & 0x200) <= 0) {
                        if ((cell & 0x800) > 0) {
                            // Erase the last pencil note
                            int slot;
                            // Slot 0 carries the note flag, so slot ends at 1 or more and slot - 1
                            // is the last note; with three notes, slot is 3 and slot 2 is cleared.
                            for (slot = 0; slot < 4 && (this.board[this.selectedCell[0]][this.selectedCell[1]][slot] & 0x800) > 0; slot++) {
                            }

                            this.board[this.selectedCell[0]][this.selectedCell[1]][(slot - 1)] = 0;
                        }
                    } else {
                        // An entered digit is cleared from slot 0; its note slots were already
                        // zeroed when it was entered.
                        this.board[this.selectedCell[0]][this.selectedCell[1]][0] = 0;
                    }

                    redrawCell(this.selectedCell[0], this.selectedCell[1]);
                    return;
                }
                break;

            default:
                return;
        }
        showInvalidMove();
    }

  /**
   * Returns false when a set cell, given or entered, in the same line along either index or in the
   * same 3x3 block holds the digit in its low four bits. Notes are ignored, and the cell itself is
   * skipped, so its own current value never counts as a clash.
   */
  private final boolean isValidDigit(int[][][] grid, int row, int col, int digit)
  {
    for (int other = 0; other < 9; other++)
    {
      if (other != row && isCellSet(grid, other, col) && (grid[other][col][0] & 0xF) == digit)
        return false;
    }
    for (int other = 0; other < 9; other++)
    {
      if (other != col && isCellSet(grid, row, other) && (grid[row][other][0] & 0xF) == digit)
        return false;
    }
    // Block origin by integer division: index 7 gives 7 / 3 * 3 = 6, so the block covers indexes 6
    // to 8.
    int blockRow = row / 3 * 3;
    int blockCol = col / 3 * 3;
    for (int r = blockRow; r < blockRow + 3; r++)
    {
      for (int c = blockCol; c < blockCol + 3; c++)
      {
        if ((c != col || r != row) && isCellSet(grid, r, c) && (grid[r][c][0] & 0xF) == digit)
          return false;
      }
    }
    return true;
  }

  /**
   * Enters mode 4, which keyPressed ignores, and starts a MenuBar action on the root group set up
   * with values around rootX. onChildChanged ends it by clearing the action, putting rootX back
   * and returning to mode 3.
   */
  private void showInvalidMove()
  {
    this.mode = 4;
    Action shake = new MenuBar(this.rootGroup, 15);
    shake.setValue(1, this.rootX - 1);
    shake.setValue(0, this.rootX + 1);
    shake.setValue(3, 2);
    this.rootGroup.setAction(shake);
    this.rootGroup.trigger(8, 0);
    this.rootGroup.listener = this;
  }

  /**
   * Builds the play screen for a new or resumed game: background, board image with its frame, the
   * digit button row, soft buttons and menu. It then opens the intro dialog or goes straight to
   * play. It needs board to hold 81 cells and the sizes from setupGridSize.
   */
  private void buildScreen()
  {
    clearPlayState();
    try
    {
      Image background = Platform.createImage("sudoku_bg.png");
      Widget backgroundWidget = new Widget(new Sprite(background));
      backgroundWidget.position[0] = (MainMidlet.screenWidth / 2);
      backgroundWidget.position[1] = (MainMidlet.screenHeight / 2);
      addWidget(backgroundWidget, 0);
    }
    catch (Exception e)
    {
    }
    // Tile sheet layout: row 0 has given digits 1 to 9, row 1 entered digits with the empty tile
    // at column 9. Row 2 has half-size note digits from x 0, three tool frames from column 5, the
    // blank tile at column 8 and the grid tile at column 9. A digit's frame is digit - 1.
    Image tiles = loadTileImage();

    this.givenSprite = new Sprite(tiles, 0, 0, tileSize, tileSize, 9);
    this.givenSprite.cacheFrames();
    this.enteredSprite = new Sprite(tiles, 0, tileSize, tileSize, tileSize, 9);
    this.enteredSprite.cacheFrames();
    this.emptySprite = new Sprite(tiles, tileSize * 9, tileSize, tileSize, tileSize, 1);

    // Note frames are half a tile wide; for gridSize 8 they are 6 pixels high, not 11 / 2 = 5.
    this.noteSprite = new Sprite(tiles, 0, tileSize << 1, tileSize / 2, (gridSize == 8)? 6:tileSize / 2, 9);
    this.noteSprite.cacheFrames();
    this.toolSprite = new Sprite(tiles, tileSize * 5, tileSize << 1, tileSize, tileSize, 3);
    this.toolSprite.cacheFrames();

    this.blankSprite = new Sprite(tiles, tileSize << 3, tileSize << 1, tileSize, tileSize, 1);

    this.lineSprite = new Sprite(tiles, tileSize * 9, tileSize << 1, tileSize, tileSize, 1);

    try
    {
      this.largeTileSprite = new Sprite(Platform.createImage("sudoku_large_tile.png"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    this.rootGroup = new WidgetGroup();
    this.tileWidget = new Widget(this.blankSprite);
    if (this.largeTileSprite != null)
      this.largeTileWidget = new Widget(this.largeTileSprite);
    else
      this.largeTileWidget = new Widget(new Sprite());
    this.gridWidget = new Widget(this.lineSprite);
    // Created here once; every later cell change is painted into it through boardGraphics.
    this.boardImage = Platform.newImage(gridPixels, gridPixels, 0);
    this.boardGraphics = this.boardImage.getGraphics();
    this.boardSprite = new Sprite(this.boardImage);
    this.boardWidget = new Widget(this.width / 2, this.height / 2, this.boardSprite);
    this.boardWidget.setY((this.height - (gridSize + 1) - gridPixels) / 3);

    this.rootGroup.addChild(this.boardWidget);
    // Saved before any shake can move the group.
    this.rootX = this.rootGroup.position[0];
    this.rootGroup.setId(1);
    this.boardWidget.setId(1);
    this.boardWidget.listener = this;
    MainMidlet.activeLayout = this.rootGroup.getLayout();
    int[] bounds = this.boardWidget.getBounds();
    // Two filled rectangles behind the board, dark with a 2-pixel margin and orange with a 1-pixel
    // margin, so they show as a two-colour frame around it.
    BorderPainter outerBorder = new BorderPainter(bounds[0] - 2, bounds[1] - 2, bounds[2] + 4, bounds[3] + 4);
    outerBorder.setFilled(true);
    outerBorder.setColor(colorDark);
    addWidget(new Widget(new Sprite(outerBorder)), 1);
    BorderPainter innerBorder = new BorderPainter(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
    innerBorder.setFilled(true);
    innerBorder.setColor(colorOrange);
    addWidget(new Widget(new Sprite(innerBorder)), 2);

    // Tile the grid background
    int x = 0;
    int y = 0;
    // Stamps the grid tile every cellSize pixels across and down until the whole board image is
    // covered.
    while (y < gridPixels)
    {
      for (; x < gridPixels; x += cellSize)
      {
        this.gridWidget.setX(x);
        this.gridWidget.setY(y);
        this.gridWidget.paintAt(0, 0, this.boardGraphics);
      }
      y += cellSize;
      x = 0;
    }
    // Prepare one 3x3 block, then stamp it nine times onto the board
    Image blockImage = Platform.newImage(blockPixels, blockPixels, 0);
    Graphics blockGraphics = blockImage.getGraphics();
    // Centres the large tile in a block: for a 100-pixel block and a 90-pixel tile the offset is
    // 5.
    int offset = (blockPixels - this.largeTileSprite.getRect()[2]) / 2;
    this.largeTileWidget.setX(offset);
    this.largeTileWidget.setY(offset);
    this.largeTileWidget.paintAt(0, 0, blockGraphics);
    int cellX = 0;
    // Blank tiles at steps of cellSize + cellGap, which are 0, 34 and 68 with the default sizes,
    // the same offsets cellToPixel uses inside a block.
    for (int cellY = 0; cellY < blockPixels; cellY += cellSize + cellGap)
    {
      for (; cellX < blockPixels; cellX += cellSize + cellGap)
      {
        drawTileAt(blockGraphics, cellX, cellY);
      }
      cellX = 0;
    }
    int blockX = blockGap;
    // Blocks start at blockGap and advance by blockPixels + blockGap, matching cellToPixel.
    for (int blockY = blockGap; blockY < gridPixels; blockY += blockPixels + blockGap)
    {
      for (; blockX < gridPixels; blockX += blockPixels + blockGap)
      {
        this.largeTileWidget.setX(blockX + offset);
        this.largeTileWidget.setY(blockY + offset);
        this.largeTileWidget.paintAt(0, 0, this.boardGraphics);
        this.boardGraphics.drawImage(blockImage, blockX, blockY, Graphics.TOP | Graphics.LEFT);
      }
      blockX = blockGap;
    }
    // Paints every cell's content over the blank tiles and pads each cell to four slots.
    redrawBoard();
    this.selectedCell[0] = 5;
    this.selectedCell[1] = 5;
    // The cursor is the tool sprite, so changing the tool also changes the cursor's look.
    this.cursorWidget = new Widget(this.toolSprite);
    this.rootGroup.addChild(this.cursorWidget);
    moveCursorToSelection();
    addChild(this.rootGroup);
    Sprite hitArea = new Sprite();
    // Both soft buttons are as wide as the widest menu string and gridSize + 1 high, or gridSize +
    // 3 for gridSize 24.
    this.penButton = createMenuButton(colorMenu, stringWidth(this.midlet.getProperty("M_SUDOKU_MAX_MENU")), gridSize +
            (gridSize == 24 ? 3 : 1));
    this.menuButton = createMenuButton(colorMenu, stringWidth(this.midlet.getProperty("M_SUDOKU_MAX_MENU")), gridSize +
            (gridSize == 24 ? 3 : 1));
    this.penButton.alignBottom(this.height);
    this.menuButton.alignBottom(this.height);

    this.penButton.setX(0);
    this.penButton.setId(20);
    // One hit-area sprite for both soft buttons: as wide as the pen button, starting 2 * gridSize
    // above its origin and 4 * gridSize high.
    hitArea.setRect(new int[]{0, 0 - (gridSize << 1), this.penButton.getBounds()[2], gridSize << 2});
    this.penButton.setSprite(hitArea);
    this.penButton.listener = this;
    this.menuButton.alignRight(this.width);
    this.menuButton.setId(21);
    this.menuButton.listener = this;
    this.menuButton.setSprite(hitArea);
    addChild(this.penButton);
    addChild(this.menuButton);
    setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_PEN"));
    setMenuLabel(this.menuButton, this.midlet.getProperty("M_SUDOKU_MENU"));
    // Centres the digit row vertically in the space left below the board after reserving gridSize
    // + 1 for the soft buttons and cellSize - 2 for the row itself.
    int buttonY = this.rootGroup.getBottom() + (MainMidlet.screenHeight - (gridSize + 1) - this.rootGroup.getBottom() - cellSize + 2) / 2;
    // Centres the row: on a 240-pixel screen with cellSize 16, spacing is 96 / 10 = 9, the row is
    // 144 + 72 = 216 wide and starts at x 12.
    int spacing = (MainMidlet.screenWidth - cellSize * 9) / 10;
    int buttonX = (MainMidlet.screenWidth - (cellSize * 9 + (spacing << 3))) / 2;
    for (int digit = 0; digit < 9; digit++)
    {
      WidgetGroup button = new WidgetGroup();
      button.addChild(new Widget(this.blankSprite));
      // Ids 40 to 48; onWidgetEvent turns id 40 + n into KEY_NUM1 + n, so button n enters digit n
      // + 1.
      button.setId(digit + 40);
      button.listener = this;
      addChild(button);
      Sprite face;
      if (digit < 9)
        face = new Sprite(this.enteredSprite.getFrameImage(digit));
      else
        face = this.emptySprite;
      button.addChild(new Widget(face));
      button.setY(buttonY);
      button.setX(buttonX);
      buttonX += cellSize + spacing;
      int[] outerBounds = button.getBounds();
      BorderPainter buttonOuter = new BorderPainter(outerBounds[0] - 2, outerBounds[1] - 2, outerBounds[2] + 4, outerBounds[3] + 4);
      buttonOuter.setFilled(true);
      buttonOuter.setColor(colorGrid);
      addWidget(new Widget(new Sprite(buttonOuter)), 1);
      int[] innerBounds = button.getBounds();
      BorderPainter buttonInner = new BorderPainter(innerBounds[0] - 1, innerBounds[1] - 1, innerBounds[2] + 2, innerBounds[3] + 2);
      buttonInner.setFilled(true);
      buttonInner.setColor(colorLine);
      addWidget(new Widget(new Sprite(buttonInner)), 1);
      // Invisible touch area around the button
      BorderPainter touchArea = new BorderPainter(0 - (cellSize + spacing) / 2, 0 - (cellSize + gridSize / 2) / 2, cellSize + spacing, cellSize + gridSize / 2);
      touchArea.setFilled(true);
      Widget touchWidget = new Widget(new Sprite(touchArea));
      button.addWidget(touchWidget, 0);
      touchWidget.hide();
    }
    WidgetGroup menu = new WidgetGroup();
    this.menuItems = new WidgetGroup[this.menuLabels.length];
    // Items are stacked, each placed at the bottom of the one before, with ids 22 + index.
    for (int item = 0; item < this.menuLabels.length; item++)
    {
      this.menuItems[item] = createMenuButton(colorMenu, stringWidth(this.midlet.getProperty("M_SUDOKU_MAX_MENU")) + gridSize / 2,
              gridSize + (gridSize == 24 ? 3 : 1));
      this.menuItems[item].setId(item + 22);
      this.menuItems[item].listener = this;
      if (item > 0)
        this.menuItems[item].setY(this.menuItems[item - 1].getBottom());
      menu.addChild(this.menuItems[item]);
    }
    refreshMenuLabels();
    this.menuGroup = menu;
    // Anchored to the bottom-right corner and hidden until pound opens it in play.
    this.menuGroup.alignBottom(this.height);
    this.menuGroup.alignRight(this.width);
    addChild(this.menuGroup);
    this.menuGroup.hide();
    // startNewGame leaves resumed false, so the intro dialog offers to generate a puzzle.
    // resumeGame sets resumed true and goes straight to play.
    if (!this.resumed)
    {
      this.mode = 51;
      showMessage(51, 16);
      return;
    }
    this.mode = 3;
  }

  /**
   * Backgrounds are set before the labels are drawn, because setMenuLabel fills the label with the
   * button's current background.
   */
  private void refreshMenuLabels()
  {
    for (int i = 0; i < this.menuLabels.length; i++)
    {
      if (i != this.menuIndex)
        this.menuItems[i].setBackground(colorMenu);
      else
        this.menuItems[this.menuIndex].setBackground(colorHighlight);
      setMenuLabel(this.menuItems[i], this.menuLabels[i]);
    }
  }

  /**
   * Hides the menu and runs the chosen action. Save and load act at once; the others open a
   * confirmation dialog whose mode keyPressed then handles. Save leaves mode at 13 or 14, the
   * dialog that reports its result.
   */
  private void handleMenuAction(int action)
  {
    this.menuGroup.hide();
    if (action == ACTION_SAVE) {
      saveBoard();
      return;
    }
    if (action == ACTION_LOAD) {
      try {
        // Overwrites the board's slots in place; an exception is swallowed and the board is
        // redrawn with whatever was read.
        readBoardFromStream();
      }
      catch (Exception e)
      {
      }
      redrawBoard();
      this.mode = 3;
      return;
    }
    if (action == ACTION_CANCEL) {
      this.mode = 3;
      return;
    }
    if (action == ACTION_HINT) {
      if (this.board[this.selectedCell[0]][this.selectedCell[1]][0] != 0) {
        showMessage(53, 17);
        return;
      }
      showMessage(52, 16);
      return;
    }
    if (action == ACTION_SOLVE) {
      showMessage(8, 16);
      return;
    }
    if (action == ACTION_EMPTY) {
      showMessage(9, 16);
      return;
    }
    if (action == ACTION_ERASE) {
      showMessage(5, 16);
      return;
    }
    if (action == ACTION_NEW) {
      showMessage(7, 16);
      return;
    }
    if (action == ACTION_QUIT) {
      showMessage(6, 16);
    }
  }

  public final boolean onBackPressed()
  {
    // Back opens the same quit dialog as the menu, mode 6, and returns false.
    showMessage(6, 16);
    return false;
  }

  /**
   * Needs a dialog to have been opened first. Restores the menu label, shows the menu button and
   * gives the pen button the name of the current tool.
   */
  private void closeDialog()
  {
    this.dialogGroup.dispose();
    setMenuLabel(this.menuButton, this.midlet.getProperty("M_SUDOKU_MENU"));
    this.menuButton.show();
    String label = null;
    switch (this.toolSprite.getFrame())
    {
      case 0:
        label = this.midlet.getProperty("M_SUDOKU_PEN");
        break;
      case 1:
        label = this.midlet.getProperty("M_SUDOKU_PENCIL");
        break;
      case 2:
        label = this.midlet.getProperty("M_SUDOKU_ERASER");
        break;
      default:
        break;
    }
    setMenuLabel(this.penButton, label);
  }

  public final void onPause()
  {
  }

  public final void readState(DataInputStream stream)
  {
  }

  public final boolean isFocusable()
  {
    return true;
  }

  /**
   * Opens a dialog and sets mode to newMode, so the dialog number is also the mode keyPressed
   * switches on. buttons 16 gives NO and YES, 17 OK with the menu button hidden, 18 CANCEL with
   * the menu button hidden. A mode without a case gets null text.
   */
  private void showMessage(int newMode, int buttons)
  {
    String text = null;
    switch (newMode)
    {
      case 5:
        text = this.midlet.getProperty("M_SUDOKU_DERASE");
        break;
      case 6:
        text = this.midlet.getProperty("M_SUDOKU_DQUIT");
        break;
      case 7:
        text = this.midlet.getProperty("M_SUDOKU_DRANDOM");
        break;
      case 8:
        text = this.midlet.getProperty("M_SUDOKU_DSOLVE");
        break;
      case 9:
        text = this.midlet.getProperty("M_SUDOKU_DCLEAR");
        break;
      case 10:
        text = this.midlet.getProperty("M_SUDOKU_CREATING");
        break;
      case 11:
        text = this.midlet.getProperty("M_SUDOKU_SOLVING");
        break;
      case 12:
        text = this.midlet.getProperty("M_SUDOKU_UNSOLVEABLE");
        break;
      case 13:
        text = this.midlet.getProperty("M_SUDOKU_SAVED");
        break;
      case 14:
        text = this.midlet.getProperty("M_SUDOKU_FAILED");
        break;
      case 15:
        text = this.midlet.getProperty("M_SUDOKU_DSAVE");
        break;
      case 19:
        text = this.midlet.getProperty("M_SUDOKU_SOLVED");
        break;
      case 51:
        text = this.midlet.getProperty("M_SUDOKU_INTRO");
        break;
      case 52:
        text = this.midlet.getProperty("M_SUDOKU_DHINT");
        break;
      case 53:
        text = this.midlet.getProperty("M_SUDOKU_HINT_FAILED");
        break;
      default:
        break;
    }

    this.dialogGroup = new WidgetGroup();
    this.dialogGroup.setId(newMode);
    this.mode = newMode;
    TextLayout layout = new TextLayout(fontHolder, textStyle, text, textScratch);
    layout.setTextColor(colorMenu);
    layout.measure();
    Widget textWidget = new Widget(new Sprite(layout));
    // Pads the text by gridSize / 2 on each side: a 100 by 20 text with gridSize 12 gets a 112 by
    // 32 panel starting 6 pixels left of and above it.
    BorderPainter background = new BorderPainter(textWidget.getBounds()[0] - gridSize / 2, textWidget.getBounds()[1] - gridSize / 2, textWidget.getBounds()[2] + gridSize, textWidget.getBounds()[3] + gridSize);
    background.filled = true;
    background.setColor(colorMenu);
    this.dialogGroup.addChild(new Widget(new Sprite(background)));
    BorderPainter outerBorder = new BorderPainter(textWidget.getBounds()[0] - gridSize / 2, textWidget.getBounds()[1] - gridSize / 2, textWidget.getBounds()[2] + gridSize, textWidget.getBounds()[3] + gridSize);
    outerBorder.filled = false;
    outerBorder.setColor(colorDark);
    this.dialogGroup.addChild(new Widget(new Sprite(outerBorder)));
    // Orange outline inset one pixel inside the dark one, so it is two pixels smaller each way.
    BorderPainter innerBorder = new BorderPainter(textWidget.getBounds()[0] - gridSize / 2 + 1, textWidget.getBounds()[1] - gridSize / 2 + 1, textWidget.getBounds()[2] + gridSize - 2, textWidget.getBounds()[3] + gridSize - 2);
    innerBorder.filled = false;
    innerBorder.setColor(colorOrange);
    this.dialogGroup.addChild(new Widget(new Sprite(innerBorder)));
    this.dialogGroup.addChild(textWidget);
    // Centred horizontally and placed one third of the free height down.
    this.dialogGroup.setX((this.width - this.dialogGroup.getBounds()[2]) / 2);
    this.dialogGroup.setY((this.height - this.dialogGroup.getBounds()[3]) / 3);
    addChild(this.dialogGroup);
    switch (buttons)
    {
      case 16:
        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_NO"));

        setMenuLabel(this.menuButton, this.midlet.getProperty("M_SUDOKU_YES"));
        break;
      case 17:
        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_OK"));

        this.menuButton.hide();
        return;
      case 18:
        textWidget.setStyle(24);
        setMenuLabel(this.penButton, this.midlet.getProperty("M_SUDOKU_CANCEL"));

        this.menuButton.hide();
        return;
      default:
        break;
    }
  }

  public final void onResume()
  {
  }

  /**
   * Builds a label button 2 pixels larger than its label image. setMenuLabel relies on the tags
   * set here: the button's tag is the label widget, and that widget's tag is the image it paints
   * into.
   */
  private WidgetGroup createMenuButton(int[] color, int labelWidth, int labelHeight)
  {
    WidgetGroup button = new WidgetGroup(0, 0, labelWidth + 2, labelHeight + 2);
    button.setBackground(color);
    BorderPainter outerBorder = new BorderPainter(0, 0, labelWidth + 1, labelHeight + 1);
    outerBorder.filled = false;
    outerBorder.setColor(colorDark);
    BorderPainter innerBorder = new BorderPainter(1, 1, labelWidth - 1, labelHeight - 1);
    innerBorder.filled = false;
    innerBorder.setColor(colorOrange);
    Image labelImage = Platform.newImage(labelWidth, labelHeight, 0);
    Widget labelWidget = new Widget(new Sprite(labelImage));
    labelWidget.tag = labelImage;
    button.tag = labelWidget;
    button.addChild(labelWidget);
    button.addChild(new Widget(new Sprite(innerBorder)));
    button.addChild(new Widget(new Sprite(outerBorder)));
    // Renders once so the label widget already has a sprite and a centred position before the
    // first real label.
    setMenuLabel(button, "xxxx");
    return button;
  }

  /**
   * Repaints the label image: fills it with the button's background, draws odd pixel rows (1, 3,
   * 5, and so on) in the blended stripe colour and draws the text at the centre, 2 pixels lower
   * for gridSize 24 and 36. It then wraps the image in an ImagePainter sprite and re-centres the
   * label in the button.
   */
  private static void setMenuLabel(WidgetGroup button, String text)
  {
    Widget labelWidget = (Widget) button.tag;
    Image labelImage = (Image) labelWidget.tag;
    int[] color = button.getBackground();
    TextLayout layout = new TextLayout(fontHolder, textStyle, text, null);
    layout.setTextColor(color);
    Graphics graphics = labelImage.getGraphics();
    graphics.setColor(color[0], color[1], color[2]);
    graphics.fillRect(0, 0, labelImage.getWidth(), labelImage.getHeight());
    int[] stripeColor = Platform.blendColors(color, colorStripe);
    graphics.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);
    for (int line = 1; line < labelImage.getHeight(); line += 2)
      graphics.drawLine(0, line, labelImage.getWidth(), line);
    int centerX = labelImage.getWidth() / 2;
    int centerY = labelImage.getHeight() / 2;
    if (gridSize == 24)
      centerY += 2;
    else if (gridSize == 36)
      centerY += 2;
    layout.draw(graphics, centerX, centerY);
    ImagePainter painter = new ImagePainter(labelImage);
    labelWidget.setSprite(new Sprite(painter));
    labelWidget.setY((button.getBounds()[3] - labelWidget.getBounds()[3]) / 2);
    labelWidget.setX((button.getBounds()[2] - labelWidget.getBounds()[2]) / 2);
  }

  private int[][][] generateBoard()
  {
    try
    {
      // Retries until a candidate grid survives the isSolved check. A cancel (solving false) or an
      // exception ends the loop with null, and then createNewBoard keeps the old board.
      int[][][] candidate;
      while ((candidate = generateCandidate()) == null && this.solving);

      return candidate;
    }
    catch (Exception e)
    {
      // Any exception in generation ends the attempt with null, which createNewBoard treats like a
      // cancel.
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Fills an empty grid with the backtracking search, then marks 25 + Platform.randomInt(5)
   * distinct random cells as givens. Returns null when the search fails or the filled grid fails
   * the sum check. Otherwise every non-given cell is reset to an empty four-slot array, so only
   * the givens remain.
   */
  private final int[][][] generateCandidate()
  {
    int[][][] puzzle = new int[9][9][1];
    try
    {
      initCandidates(puzzle);
      // Every cell is empty here, so each list holds nine digits and the order is plain scan order
      // with the first index changing fastest.
      int[][] order = sortCellsByCandidates(puzzle);

      if (!solveCells(order, puzzle))
        return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reveal a random number of cells as givens
    int given = 0;
    int target = 25 + Platform.randomInt(5);
    // A cell picked twice already carries 0x200 and is skipped, so exactly target distinct cells
    // become givens.
    while (given < target)
    {
      int row = Platform.randomInt(9);
      int col = Platform.randomInt(9);
      if ((puzzle[row][col][0] & 0x200) <= 0)
      {
        puzzle[row][col][0] |= 0x200;
        ++given;
      }
    }
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        // Marking the rest as entered makes every cell set.
        if ((puzzle[row][col][0] & 0x200) <= 0)
          puzzle[row][col][0] |= 0x400;
      }
    }
    if (!isSolved(puzzle))
      return null;
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        if ((puzzle[row][col][0] & 0x200) <= 0)
          puzzle[row][col] = new int[4];
      }
    }
    return puzzle;
  }

  /**
   * Replaces each unset cell's array with its candidate list, or with null when none is left.
   * Lists written earlier in the scan hold plain digits without flags, so they are not locked and
   * do not constrain later cells.
   */
  private final void initCandidates(int[][][] grid)
  {
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        if (!isCellSet(grid, row, col))
          grid[row][col] = candidateDigits(grid, row, col);
      }
    }
  }

  // Backtracking fill of the cells in the given order; each open cell holds its
  // remaining candidates with the current choice in slot 0 marked by 0x800.
  private final boolean solveCells(int[][] order, int[][][] grid)
  {
    // Precondition: at least one cell in order must be unset; with all 81 set this scan runs past
    // index 80 and throws. solveBoard only calls here when fewer than 81 cells are set.
    int pos = 0;
    int steps = 0;
    // The first unset cell in the order keeps its list from initCandidates and takes its slot-0
    // digit as the first choice, flagged 0x800.
    for (; isCellSet(grid, order[pos][0], order[pos][1]); pos++)
    {
    }
    grid[order[pos][0]][order[pos][1]][0] |= 0x800;
    pos++;
    while (pos < 81 && this.solving)
    {
      int[] cell = order[pos];
      if (!isCellSet(grid, cell[0], cell[1]))
      {
        int[] candidates;
        // Candidates are computed against every locked cell: set cells and the earlier choices
        // flagged 0x800.
        if ((candidates = candidateDigits(grid, cell[0], cell[1])) == null)
        {
          // Walks backward, removing 0x800 from each unset cell it leaves so that cell no longer
          // constrains, and stops at the first earlier unset cell with more than one candidate
          // left.
          do
          {
            if (!isCellSet(grid, cell[0], cell[1]))
              grid[cell[0]][cell[1]][0] &= 0xF;
            if (--pos > -1)
              cell = order[pos];
          }
          while (pos > -1 && (grid[cell[0]][cell[1]].length <= 1 || isCellSet(grid, cell[0], cell[1])));
          // Every earlier choice is exhausted, so the grid cannot be filled.
          if (pos == -1)
            return false;
          // removeDigit matches slot 0 exactly, flag included, so the current choice is dropped
          // and the next candidate moves into slot 0: [0x803, 7, 1] becomes [7, 1], then [0x807,
          // 1].
          grid[cell[0]][cell[1]] = removeDigit(grid[cell[0]][cell[1]], grid[cell[0]][cell[1]][0]);
          grid[cell[0]][cell[1]][0] |= 0x800;
        }
        else
        {
          grid[cell[0]][cell[1]] = candidates;
          grid[cell[0]][cell[1]][0] |= 0x800;
        }
      }
      pos++;
      steps++;
      // Calls refresh on steps divisible by 250 or 260, such as 250, 260, 500 and 520.
      if (steps % 250 != 0 && steps % 260 != 0)
        continue;
      this.midlet.refresh();
    }
    if (!this.solving)
      return false;
    return true;
  }

  // Orders all cells by ascending number of candidates
  private int[][] sortCellsByCandidates(int[][][] grid)
  {
    // Inserts each cell after all cells with the same or a shorter array, so ties keep scan order:
    // second index outer, first inner. Scan lengths 2, 5, 2 give the order first, third, second.
    // Each entry is {first index, second index}.
    int[][] order = new int[0][];
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
          int[] cell = {j, i};
          int insertAt = 0;
          int length = grid[cell[0]][cell[1]].length;
          for (; order.length != 0 && insertAt != order.length && grid[order[insertAt][0]][order[insertAt][1]].length <= length; insertAt++)
          {
          }
          int[][] grown = new int[order.length + 1][];
          System.arraycopy(order, 0, grown, 0, insertAt);
          grown[insertAt] = cell;
          System.arraycopy(order, insertAt, grown, insertAt + 1, order.length - insertAt);
          order = grown;
      }
    }
    return order;
  }

  /**
   * Returns true only when every column, row and 3x3 block sums to 45 over the low four bits of
   * slot 0.
   */
  private static boolean isSolved(int[][][] grid)
  {
    for (int col = 0; col < 9; col++)
    {
      int sum = 0;
      for (int row = 0; row < 9; row++)
        sum += grid[row][col][0] & 0xF;
      if (sum != 45)
        return false;
    }
    for (int row = 0; row < 9; row++)
    {
      int sum = 0;
      for (int col = 0; col < 9; col++)
        sum += grid[row][col][0] & 0xF;
      if (sum != 45)
        return false;
    }
    for (int blockRow = 0; blockRow < 9; blockRow += 3)
    {
      for (int blockCol = 0; blockCol < 9; blockCol += 3)
      {
        int sum = 0;
        for (int row = blockRow; row < blockRow + 3; row++)
        {
          for (int col = blockCol; col < blockCol + 3; col++)
            sum += grid[row][col][0] & 0xF;
        }
        if (sum != 45)
          return false;
      }
    }
    return true;
  }

  private static boolean isCellSet(int[][][] grid, int row, int col)
  {
    // A cell is set when it carries the given flag 0x200 or the entered flag 0x400.
    if ((grid[row][col][0] & 0x200) <= 0 && (grid[row][col][0] & 0x400) <= 0)
      return false;
    return true;
  }

  private final boolean isCellLocked(int[][][] grid, int row, int col)
  {
    // Locked means set, or flagged 0x800 in slot 0, which marks a pencil note on the board and the
    // current choice during the search.
    if (!isCellSet(grid, row, col) && (grid[row][col][0] & 0x800) <= 0)
      return false;
    return true;
  }

  /**
   * Shuffles 1 to 9 by swapping each position with a random one, then removes the digits of locked
   * cells in the same line along both indexes and in the same block, skipping null cells. Returns
   * null as soon as the list is empty. With 1, 4 and 9 locked around a cell, six digits remain in
   * shuffled order.
   */
  private int[] candidateDigits(int[][][] grid, int row, int col)
  {
    int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    for (int i = 0; i < 9; i++)
    {
      int swap = Platform.randomInt(9);
      int digit = digits[swap];
      digits[swap] = digits[i];
      digits[i] = digit;
    }
    for (int c = 0; c < 9; c++)
    {
      if (c != col && grid[row][c] != null && isCellLocked(grid, row, c) && (digits = removeDigit(digits, grid[row][c][0] & 0xF)).length == 0)
        return null;
    }
    for (int r = 0; r < 9; r++)
    {
      if (r != row && grid[r][col] != null && isCellLocked(grid, r, col) && (digits = removeDigit(digits, grid[r][col][0] & 0xF)).length == 0)
        return null;
    }
    int blockRow = row / 3 * 3;
    int blockCol = col / 3 * 3;
    for (int r = 0; r < 3; r++)
    {
      for (int c = 0; c < 3; c++)
      {
        if ((blockRow + r != row || blockCol + c != col) && grid[blockRow + r][blockCol + c] != null && isCellLocked(grid, blockRow + r, blockCol + c)
                && (digits = removeDigit(digits, grid[blockRow + r][blockCol + c][0] & 0xF)).length == 0)
          return null;
      }
    }
    return digits;
  }

  /**
   * Returns a new array without the first element equal to digit, or the same array when there is
   * no match: [4, 8, 2] minus 8 gives [4, 2].
   */
  private static int[] removeDigit(int[] digits, int digit)
  {
    int[] remaining = null;
    for (int i = 0; i < digits.length; i++)
      if (digits[i] == digit)
      {
        remaining = new int[digits.length - 1];
        System.arraycopy(digits, 0, remaining, 0, i);
        System.arraycopy(digits, i + 1, remaining, i, remaining.length - i);
        break;
      }
    if (remaining != null)
      return remaining;
    return digits;
  }

  /**
   * Places the cursor over the selected cell, cellSize - cellSize / 4 below its top edge: 24
   * pixels for cellSize 32.
   */
  private void moveCursorToSelection()
  {
    int[] pixel = cellToPixel(this.selectedCell[0], this.selectedCell[1]);
    this.cursorWidget.setX(pixel[0] + this.boardWidget.getBounds()[0]);
    this.cursorWidget.setY(pixel[1] + cellSize - cellSize / 4 + this.boardWidget.getBounds()[1]);
  }

  /**
   * The first board index becomes x and the second becomes y. The result lives in the shared
   * cellScratch, which the next call overwrites.
   */
  private int[] cellToPixel(int column, int row)
  {
    this.cellScratch[0] = column;
    this.cellScratch[1] = row;
    for (int i = 0; i < 2; i++)
    {
      int index = this.cellScratch[i];
      // Default sizes, index 4: 1 * (100 + 6) + 6 = 112, plus 1 * (32 + 2) = 146.
      this.cellScratch[i] = (index / 3 * (blockPixels + blockGap) + blockGap);
      this.cellScratch[i] += index % 3 * (cellSize + cellGap);
    }
    return this.cellScratch;
  }

  /**
   * Maps a pixel offset from the board's left or top edge to a cell index 0 to 8. Each threshold
   * sits blockGap pixels before a cell's edge, so a tap in the gap before a cell counts for that
   * cell. With the default sizes, 150 exceeds 140 but not 174 and gives 4; negative offsets give 0
   * and offsets past the grid give 8.
   */
  private static int indexForPixel(int pixel)
  {
    if (pixel > (cellSize << 3) + cellGap * 6 + (blockGap << 1))
      return 8;
    if (pixel > cellSize * 7 + cellGap * 5 + (blockGap << 1))
      return 7;
    if (pixel > cellSize * 6 + (cellGap << 2) + (blockGap << 1))
      return 6;
    if (pixel > cellSize * 5 + (cellGap << 2) + blockGap)
      return 5;
    if (pixel > (cellSize << 2) + cellGap * 3 + blockGap)
      return 4;
    if (pixel > cellSize * 3 + (cellGap << 1) + blockGap)
      return 3;
    if (pixel > (cellSize << 1) + (cellGap << 1))
      return 2;
    if (pixel > cellSize + cellGap)
      return 1;
    return 0;
  }

  /**
   * Gives every cell at least four slots, which saving, loading, erasing and the note loops need:
   * null becomes a zeroed array, and a shorter array is replaced keeping only slot 0. Then it
   * repaints all 81 cells.
   */
  private void redrawBoard()
  {
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        if (this.board[row][col] == null)
          this.board[row][col] = new int[4];
        else if (this.board[row][col].length < 4)
        {
          int[] cell = new int[4];
          cell[0] = this.board[row][col][0];
          this.board[row][col] = cell;
        }
        redrawCell(row, col);
      }
    }
  }

  /**
   * Clears the tile, then draws a given digit, an entered digit or up to four notes, in that order
   * of priority. Notes sit in the four quarters of the cell, in slot order.
   */
  private void redrawCell(int row, int col)
  {
    int[] pixel = cellToPixel(row, col);
    drawTileAt(this.boardGraphics, pixel[0], pixel[1]);
    int value;
    if (((value = this.board[row][col][0]) & 0x200) > 0)
    {
      this.givenSprite.setFrame((value & 0xF) - 1);
      this.givenSprite.drawCentered(this.boardGraphics, pixel[0] + cellSize / 2, pixel[1] + cellSize / 2);
      return;
    }
    if ((value & 0x400) > 0)
    {
      this.enteredSprite.setFrame((value & 0xF) - 1);
      this.enteredSprite.drawCentered(this.boardGraphics, pixel[0] + cellSize / 2, pixel[1] + cellSize / 2);
      return;
    }
    if ((value & 0x800) > 0)
    {
      for (int i = 0; i < 4 && (this.board[row][col][i] & 0x800) > 0; i++)
      {
        int note = this.board[row][col][i] & 0xF;
        this.noteSprite.setFrame(note - 1);

        if (gridSize == 8) {
          // Note centres: for cellSize 32, note i = 3 goes to 16 + 8 = 24 both ways. For gridSize
          // 8 the lower pair moves down 2 pixels and the upper pair 1.
          this.noteSprite.drawCentered(this.boardGraphics, pixel[0] + i % 2 * cellSize / 2 + cellSize / 2 / 2, pixel[1] +
                  i / 2 * cellSize / 2 + cellSize / 2 / 2 + i / 2 + 1);
        } else {
          this.noteSprite.drawCentered(this.boardGraphics, pixel[0] + i % 2 * cellSize / 2 + cellSize / 2 / 2, pixel[1] +
                  i / 2 * cellSize / 2 + cellSize / 2 / 2);
        }
      }
    }
  }

  /**
   * Paints the blank tile with its corner at x, y by moving the shared tile widget.
   */
  private final void drawTileAt(Graphics graphics, int x, int y)
  {
    this.tileWidget.setX(x);
    this.tileWidget.setY(y);
    this.tileWidget.paintAt(0, 0, graphics);
  }

  /**
   * Passes a call on to the base class at most once per tickInterval. lastTickTime starts at 0, so
   * the first call always passes; after a pass at time t, calls before t + 60000 return at once.
   */
  public final void throttleUpdate()
  {
    long elapsed = System.currentTimeMillis() - this.lastTickTime;
    if (elapsed < this.tickInterval)
      return;
    super.throttleUpdate();
    this.lastTickTime = System.currentTimeMillis();
  }

  /**
   * Starts with an empty board and resumed false, so buildScreen ends in the intro dialog.
   */
  public final void startNewGame()
  {
    this.resumed = false;
    this.board = new int[9][9][4];
    throttleUpdate();
    buildScreen();
  }

  public final void loadTheme()
  {
    themeIndex = this.midlet.getSetting("theme");
  }

  /**
   * Drops the tile sheet and the board image; the board sprite is cleared, so buildScreen must run
   * again before the board can be drawn.
   */
  public final void releaseResources()
  {
    super.flush();
    sharedImage = null;
    this.boardImage = null;
    this.boardGraphics = null;
    this.boardSprite.clear();
  }

  /**
   * Reads 324 shorts in the order saveBoard writes them into the existing cell arrays, so each
   * cell needs at least four slots.
   */
  private void readBoardFromStream()
          throws IOException
  {
    DataInputStream stream = this.midlet.openSaveStream();
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        for (int slot = 0; slot < 4; slot++)
        {
          this.board[row][col][slot] = stream.readShort();
        }
      }
    }
  }

  /**
   * Writes slots 0 to 3 of every cell as shorts: 324 values, 648 bytes. Slots beyond four are not
   * saved. The largest flag combination, 0x200 | 0x400 | 0x800 | 9 = 0xE09, fits in 16 bits. Shows
   * mode 13 on success and mode 14 when writeSave throws.
   */
  private void saveBoard()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 9; col++)
      {
        for (int slot = 0; slot < 4; slot++)
        {
          try
          {
            out.writeShort(this.board[row][col][slot]);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    try
    {
      this.midlet.writeSave(bytes.toByteArray());
      showMessage(13, 17);
    }
    catch (Exception e)
    {
      showMessage(14, 17);
    }
    try
    {
      bytes.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads the saved board before building the screen, so a read error propagates and no screen is
   * built.
   */
  public final void resumeGame()
          throws IOException
  {
    this.board = new int[9][9][4];
    this.resumed = true;
    readBoardFromStream();
    throttleUpdate();
    buildScreen();
  }

  /**
   * A widget with id 1 reporting a change ends the shake; both the root group and the board widget
   * carry id 1.
   */
  public final void onChildChanged(Widget widget, int value)
  {
    switch (widget.data[2])
    {
      case 1:
        this.rootGroup.setAction(null);
        this.rootGroup.position[0] = this.rootX;
        this.mode = 3;
        break;
      default:
        break;
    }
  }

    /**
     * Handles taps only: menu items in mode 2, digit buttons and board taps in mode 3, and the two
     * soft buttons, which act as the star and pound keys so the dialog and menu logic stays in
     * keyPressed.
     */
    public final boolean onWidgetEvent(Widget widget, int event, int x, int y) {
        if (event != EVENT_TAP) {
            return false;
        }

        if (mode == 2) {
            if (widget.data[2] >= 22) {
                if (widget.data[2] < 22 + menuLabels.length) {
                    menuIndex = (widget.data[2] - 22);

                    refreshMenuLabels();

                    handleMenuAction(menuIndex);

                    return true;
                }
            }

        }

        if (mode == 3) {
            if (widget.data[2] >= 40) {
                if (widget.data[2] <= 49) {
                    // Id 40 gives KEY_NUM1, so button n enters digit n + 1.
                    pressKey(Canvas.KEY_NUM1 + (widget.data[2] - 40));

                    return true;
                }
            }
        }

        switch (widget.data[2]) {
            case 1: {
                if (mode != 3) {
                    return false;
                }

                // Converts the tap to cell indexes relative to the board's top-left corner.
                int column = indexForPixel(x - this.boardWidget.getBounds()[0]);
                int row = indexForPixel(y - this.boardWidget.getBounds()[1]);

                if ((this.toolSprite.getFrame() == 2) && (column == this.selectedCell[0]) && (row == this.selectedCell[1])) {
                    // A second eraser tap on the selected cell passes 8, the value of Canvas.FIRE,
                    // to pressKey as a key code.
                    pressKey(8);
                    return true;
                }
                this.selectedCell[0] = column;
                this.selectedCell[1] = row;

                moveCursorToSelection();

                return true;
            }
            case 20:
                pressKey(Canvas.KEY_STAR);

                return true;
            case 21:
                pressKey(Canvas.KEY_POUND);

                return true;
            default:
                return false;
        }
    }

  /**
   * Uses the static font objects, so setupGridSize must have run first.
   */
  private static int stringWidth(String text)
  {
    return fontHolder.getStringWidth(text, textStyle);
  }
}
