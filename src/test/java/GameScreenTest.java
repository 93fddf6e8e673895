/*
 * Runs whole GameScreen games on a real GameDisplay. A background thread presses keys on a
 * schedule while runGame blocks the test thread, and the tests check what is left in RMS: the
 * AutoSave record after quit, continue and game over, and the HighScores table after name entry.
 * Every test starts with all record stores deleted, so no save or score carries over between
 * tests. The timeouts end a test whose script never finishes its game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

/**
 * One game as AppState runs it, with keys played on the canvas as the host delivers them, and
 * its records in the host's RMS.
 */
public class GameScreenTest
{
	// In a key script, in place of a game action: a soft key, or no key for that time
	private static final int SOFT = -1;
	private static final int WAIT = 0;

	private GameDisplay canvas;
	private Graphics g;
	private TextRenderer font;

	@Before
	public void host( ) throws Exception
	{
		Host.start();
		String[] stores = RecordStore.listRecordStores();
		for( int i = 0; stores != null && i < stores.length; i++ )
			RecordStore.deleteRecordStore(stores[i]);
		canvas = new GameDisplay();
		g = canvas.getGraphics();
		font = new TextRenderer();
	}

	// Plays (game action, milliseconds held) pairs from another thread, a quarter second apart.
	private void keys( final int... script )
	{
		final GameCanvasKeyAccess access = MIDletBridge.getGameCanvasKeyAccess(canvas);
		new Thread() {
			public void run( )
			{
				for( int i = 0; i < script.length; i += 2 ) {
					canvas.delay(250);
					// A soft key does not show in key states, so it goes straight to keyPressed,
					// which sets menuOpen.
					if( script[i] == SOFT ) canvas.keyPressed(-6);
					// Game actions go through the host's key access so that getKeyStates reports
					// them; WAIT sends no key and only holds for its time.
					if( script[i] > 0 ) access.recordKeyPressed(canvas,script[i]);
					canvas.delay(script[i+1]);
					if( script[i] > 0 ) access.recordKeyReleased(canvas,script[i]);
				}
			}
		}.start();
	}

	private static byte[] autoSave( ) throws Exception
	{
		RecordStore db = RecordStore.openRecordStore("AutoSave",false);
		byte[] record = db.getRecord(1);
		db.closeRecordStore();
		return record;
	}

	@Test(timeout = 30000)
	public void quitKeepsTheGameThatContinueBringsBack( ) throws Exception
	{
		canvas.ready = false;
		GameScreen game = new GameScreen(canvas,g,null,font,3);
		// Play a second, then quit from the menu that a soft key opens.
		keys(WAIT,1000,SOFT,0,Canvas.DOWN,100,Canvas.DOWN,100,Canvas.FIRE,100);
		// The soft key opens Continue, Restart, Quit, and two downs then fire pick Quit.
		assertEquals(GameScreen.QUIT,game.runGame());
		game.score = 70000;
		assertTrue(game.saveGame());
		game.release();
		byte[] saved = autoSave();

		canvas.ready = true;
		// ready makes the continued game open on its menu, so no soft key is needed.
		GameScreen resumed = new GameScreen(canvas,g,null,font,0);
		assertTrue(resumed.loadGame());
		assertEquals(70000,resumed.score);
		keys(Canvas.DOWN,100,Canvas.DOWN,100,Canvas.FIRE,100);
		assertEquals(GameScreen.QUIT,resumed.runGame());
		assertTrue(resumed.saveGame());
		// The same board, score and mode
		assertArrayEquals(saved,autoSave());
	}

	@Test(timeout = 30000, expected = RecordStoreNotFoundException.class)
	public void gameOverDeletesTheAutoSave( ) throws Exception
	{
		// Every cell taken but three next balls right of the cursor's (4,4) and the free (8,4).
		byte[] record = new byte[87];
		// The 81 cells follow six leading bytes and are coloured (column + 2*row) % 5 times 18, so
		// no two neighbours match.
		for( int i = 0; i < 81; i++ ) record[6+i] = (byte)((i%9+i/9*2)%5*18);
		// Cells 41 to 43, right of (4,4), become next balls of colour 0 at frame 3, and cell 44,
		// (8,4), is left free.
		record[6+41] = record[6+42] = record[6+43] = 3;
		record[6+44] = (byte)255;
		RecordStore db = RecordStore.openRecordStore("AutoSave",true);
		db.addRecord(record,0,record.length);
		db.closeRecordStore();

		canvas.ready = false;
		GameScreen game = new GameScreen(canvas,g,null,font,0);
		assertTrue(game.loadGame());
		// Select the ball under the cursor, move to the right edge, and fire there.
		keys(Canvas.FIRE,100,Canvas.RIGHT,2500,Canvas.FIRE,100);
		// A full board ends the game, which runGame reports as CONTINUE.
		assertEquals(GameScreen.CONTINUE,game.runGame());
		assertTrue(game.saveGame());
		// The expected RecordStoreNotFoundException comes from here: after game over, saveGame has
		// left no AutoSave store.
		autoSave();
	}

	@Test(timeout = 30000)
	public void highScoreNameIsEnteredAndKeptAtItsRank( ) throws Exception
	{
		// The HighScores store is empty, so any score takes rank 0.
		GameScreen game = new GameScreen(canvas,g,null,font,1);
		game.score = 1234;
		// B for the first letter, B for the second, then done.
		keys(Canvas.UP,100,Canvas.RIGHT,100,Canvas.UP,100,Canvas.FIRE,100);
		game.promptHighScore();
		String[] table = GfxUtil.highScores();
		assertEquals("BBAAAA\\",table[0]);
		// The score is stored zero-padded to six digits.
		assertEquals("001234",table[1]);
	}

	@Test
	public void highScoreTableKeepsTheBestFive( ) throws Exception
	{
		// Scores 000055 down to 000051, each saved at its own rank, fill the table.
		for( int i = 0; i < 5; i++ ) GfxUtil.saveHighScore("N"+i,"00005"+(5-i),i);
		// 000050 is lower than all five in a full table.
		assertEquals(-1,GfxUtil.findRank("000050"));
		// A tie ranks below: 000054 goes after the stored 000054.
		assertEquals(2,GfxUtil.findRank("000054"));
		GfxUtil.saveHighScore("NEW","000054",2);
		String[] table = GfxUtil.highScores();
		assertEquals(10,table.length);
		assertEquals("NEW",table[4]);
		// The old fifth, 000051, has fallen off, and N3's 000052 is now last.
		assertEquals("000052",table[9]);
	}
}
