/*
 * Drives a BallBoard under the MIDP host. board builds one from a text picture through load, show
 * reads it back through saveState, and move plays a selection and a target with cursor keys, then
 * lets 60 ticks of update run. Each test checks the points move returns and the cells that are
 * left, covering lines, squares, diagonals, blocked paths, new balls and game over across the four
 * modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules, played with the keys as GameScreen feeds them. A board is written as rows
 * of nine, '.' for a free cell, a digit for a ball of that colour and a letter for a next ball
 * ('a' colour 0); cells left out are free.
 */
public class BallBoardTest
{
	private static final String FREE = ".........";
	// Four in the top row, and the fifth to move there from (4,2)
	private static final String LINE = "0000....."+FREE+"....0";

	@BeforeClass
	public static void host( )
	{
		Host.start();
	}

	private static BallBoard board( int mode, String cells ) throws Exception
	{
		byte[] data = new byte[81];
		for( int i = 0; i < 81; i++ ) {
			char c = i < cells.length() ? cells.charAt(i) : '.';
			// Each cell is one byte: 255 when free, otherwise colour times 18 plus a frame, so '2'
			// gives 36 and 'b' gives 1*18+3 = 21.
			data[i] = (byte)(c == '.' ? 255 : c >= 'a' ? (c-'a')*18+3 : (c-'0')*18);
		}
		BallBoard b = new BallBoard(352,440,new int[4],0,mode,new Image[2],new TextRenderer(),
									false);
		b.load(data);
		return b;
	}

	private static String show( BallBoard b )
	{
		StringBuffer s = new StringBuffer();
		byte[] cells = b.saveState();
		for( int i = 0; i < 81; i++ ) {
			int c = cells[i]&0xff;
			// Only frame 3 reads back as a letter, so a ball at any other frame shows as its
			// colour digit.
			s.append(c == 255 ? '.' : (char)((c%18 == 3 ? 'a' : '0')+c/18));
		}
		return s.toString();
	}

	// Every cell taken, with no two neighbours of one colour in any direction.
	private static String full( )
	{
		StringBuffer s = new StringBuffer();
		// Colour is (column + 2*row) % 5: across, neighbours differ by 1, down by 2, and
		// diagonally by 1 or 3, so no two neighbours share a colour.
		for( int i = 0; i < 81; i++ ) s.append((char)('0'+(i%9+i/9*2)%5));
		return s.toString();
	}

	private static void tap( BallBoard b, int keys, int times )
	{
		for( int i = 0; i < times; i++ ) {
			// A press and then a release, so each repetition counts as a new key press.
			b.updateKeys(keys);
			b.updateKeys(0);
		}
	}

	// Puts the cursor on the cell, one pixel a key press, and presses fire for a tick.
	private static int fire( BallBoard b, int x, int y ) throws Exception
	{
		// 310 presses exceed the 9 cells of 34 presses each, so the cursor ends in the top-left
		// corner wherever it started.
		tap(b,GameCanvas.LEFT_PRESSED|GameCanvas.UP_PRESSED,310);
		tap(b,GameCanvas.RIGHT_PRESSED,34*x);
		tap(b,GameCanvas.DOWN_PRESSED,34*y);
		b.updateKeys(GameCanvas.FIRE_PRESSED);
		// update runs while fire is held, so the board sees the press on this tick.
		int score = b.update();
		b.updateKeys(0);
		return score;
	}

	// Selects the ball, fires on the target, and plays 60 ticks; returns the points gained.
	private static int move( BallBoard b, int fromX, int fromY, int toX, int toY ) throws Exception
	{
		int score = fire(b,fromX,fromY)+fire(b,toX,toY);
		for( int i = 0; i < 60; i++ ) score += b.update();
		return score;
	}

	private static int balls( BallBoard b )
	{
		int n = 0;
		String s = show(b);
		for( int i = 0; i < 81; i++ ) if( s.charAt(i) != '.' ) n++;
		return n;
	}

	@Test
	public void lineOfFiveIsRemovedAndScored( ) throws Exception
	{
		BallBoard b = board(0,LINE);
		// Five balls of ten points, and one for the move.
		assertEquals(51,move(b,4,2,4,0));
		assertEquals(0,balls(b));
	}

	@Test
	public void squareIsRemovedInModeOne( ) throws Exception
	{
		BallBoard b = board(1,"00......."+"0........"+FREE+".0");
		// Four balls in a 2 by 2 square, the fourth arriving from (1,3): four times ten plus one.
		assertEquals(41,move(b,1,3,1,1));
		assertEquals(0,balls(b));
	}

	@Test
	public void matchInModeTwoBringsAColourCyclingLinkedBall( ) throws Exception
	{
		BallBoard b = board(2,LINE);
		// After the match one ball appears, and its colour digit must change within 20 ticks.
		assertEquals(51,move(b,4,2,4,0));
		assertEquals(1,balls(b));
		int cell = show(b).replace(".","").charAt(0);
		boolean cycled = false;
		for( int i = 0; i < 20; i++ ) {
			b.update();
			cycled |= show(b).replace(".","").charAt(0) != cell;
		}
		assertTrue(cycled);
	}

	@Test
	public void modeThreeDoublesTheScoreAndSpawnsAfterAMatch( ) throws Exception
	{
		BallBoard b = board(3,LINE);
		// Twice the 51 of mode 0; the top row is emptied and three new balls appear elsewhere.
		assertEquals(102,move(b,4,2,4,0));
		assertTrue(show(b).startsWith("....."));
		assertEquals(3,balls(b));
	}

	@Test
	public void moveWithNoFreePathChangesNothing( ) throws Exception
	{
		BallBoard b = board(0,".1......."+"1........"+FREE+FREE+"....2");
		String before = show(b);
		// The ball at (4,4) cannot reach (0,0), which the balls at (1,0) and (0,1) wall in, so not
		// even the move scores.
		assertEquals(0,move(b,4,4,0,0));
		assertEquals(before,show(b));
	}

	@Test
	public void diagonalsOfFiveAreRemoved( ) throws Exception
	{
		BallBoard down = board(0,"1........"+".1......."+"..1......"+"...1....."+FREE+FREE+"....1");
		// The ball at (4,6) moves to (4,4), completing the falling diagonal from (0,0).
		assertEquals(51,move(down,4,6,4,4));
		assertEquals(0,balls(down));

		BallBoard up = board(0,FREE+FREE+"....1...."+FREE+FREE+"...1....."+"..1......"+
							 ".1......."+"1........");
		// The ball at (4,2) moves to (4,4), completing the rising diagonal from (0,8).
		assertEquals(51,move(up,4,2,4,4));
		assertEquals(0,balls(up));
	}

	@Test
	public void longerRunScoresTheNextStep( ) throws Exception
	{
		// Six balls: 5 * 15 instead of 60, and one for the move.
		BallBoard b = board(0,"000.00..."+FREE+"...0");
		// The ball at (3,2) fills the gap at (3,0), making six in a row.
		assertEquals(76,move(b,3,2,3,0));
	}

	@Test
	public void nextBallsGrowAndThreeNewOnesComeUntilTheBoardIsFull( ) throws Exception
	{
		BallBoard b = board(0,"abc......"+FREE+FREE+FREE+"....2");
		// The ball at (4,4) moves down one; the next balls a, b, c in row 0 must have grown into
		// 0, 1, 2, with three new letters somewhere else.
		move(b,4,4,4,5);
		String s = show(b);
		assertTrue(s.startsWith("012"));
		assertEquals(3,s.length()-s.replaceAll("[a-e]","").length());
		assertFalse(b.gameOver);

		// Two cells are free once the ball has moved, too few for three new ones.
		String cells = full();
		// Cells 49 and 80, that is (4,5) and (8,8), stay free, and the ball at (4,4) moves into
		// (4,5).
		cells = cells.substring(0,49)+"."+cells.substring(50,80)+".";
		BallBoard last = board(0,cells);
		move(last,4,4,4,5);
		assertTrue(last.gameOver);
	}

	@Test
	public void gameSavedBeforeItsNewBallsGrowLoadsWithThreeNextBalls( ) throws Exception
	{
		// A new game holds three balls about to grow and three next balls, all at frame 3.
		BallBoard b = board(0,"");
		// load(null) starts a new game, which is then saved and loaded again.
		b.load(null);
		b.load(b.saveState());
		String s = show(b);
		assertEquals(3,s.length()-s.replaceAll("[a-e]","").length());
		assertEquals(6,balls(b));
	}
}
