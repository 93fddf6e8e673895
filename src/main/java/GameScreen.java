/*
 * Runs one game session on a fixed 352x440 logical screen placed within the canvas. The
 * constructor sets the translation, clip and vertical viewport, then draws a loading bar while the
 * two board images load. loadGame fills level, resumable, score, slot and the board bytes from the
 * "AutoSave" record store. runGame builds a BallBoard from them, alternating the pause menu with
 * per-frame board updates until the player quits or the game ends, and keeps the board's state.
 * saveGame then writes that state back, or deletes the store once the game is over, so runGame
 * must run before saveGame fills the record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements GameState
{
	/**
	 * Return codes shared by runMenu and runGame; NONE is returned for a menu key index with no
	 * action.
	 */
	public static int NONE		= -1;
	public static int QUIT		= 1;
	public static int CONTINUE 	= 2;
	public static int RESTART  	= 3;

	private byte[] saveData = null;
	private boolean loaded = false;

	private GameDisplay canvas;
	private Graphics g;
	private TextRenderer font;

	/**
	 * Only indices 1 and 3 are set: the logical y of the first visible row and the visible height,
	 * handed to BallBoard.
	 */
	private int viewport[] = new int[4];
	/**
	 * Canvas clip as it was before construction; release restores it.
	 */
	private int[] clip;

	public int  level;
	private int slot;
	public  int resumable;
    public  int score;

	private Image[] images = new Image[2];

	private int screenW, screenH;

	public GameScreen(	GameDisplay canvas, Graphics g, byte[] data,
						TextRenderer font, int slot ) throws Exception
	{
		this.canvas = canvas;
		this.g = g;
		this.font = font;
		this.slot = slot;

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		level = 0;
		resumable = 1;
		score = 0;

		// Save clip
		clip = GfxUtil.saveClip(g, true);

		// Determine viewport
		screenW = 352;
		screenH = 440;

		// Negative when the canvas is narrower than 352, e.g. width 240 gives vx = -56, cropping
		// both sides equally.
		int vx = (width-screenW)/2;
		int vy;

		// Center on screen or flush at top
		if( height >= 440 ) vy = (height-screenH)/2;
		else if( height < 201 ) vy = height-201;
		else vy = 0;

		// Example: height 180 gives vy = -21, so viewport becomes {_,21,_,180}, showing logical
		// rows 21 to 200; height 300 gives vy = 0 and visible height 300.
		if( screenH <= height ) {
			viewport[1] = 0;
			viewport[3] = screenH;
		} else {
			viewport[1] = -vy;
			viewport[3] = height;
		}
		// translate is relative, so the current translation is subtracted to put the logical
		// origin exactly at (vx,vy).
		g.translate(vx-g.getTranslateX(),vy-g.getTranslateY());
		g.setClip(0,0,screenW,screenH);

		// Show loading bar while the cursor and softkey images are loaded
		showLoading();

		// Clear the saved clip area to black
		int[] current = GfxUtil.saveClip(g, true);
		// Blacks out the original clip area, then reinstates the logical clip so later drawing
		// stays inside 352x440.
		GfxUtil.restoreClip(g,clip);
		g.setColor(0x000000);
		g.fillRect(clip[0],clip[1],clip[2],clip[3]);
		GfxUtil.restoreClip(g,current);
	}

	public final void promptHighScore( )
	{
		// Zero-pads the score to six digits, e.g. 4321 becomes "004321"; scores of 1000000 or more
		// would get no padding but are capped at 999999 in runGame.
		String padding = "00000";
		if( score >= 10 ) padding = "0000";
		if( score >= 100 ) padding = "000";
		if( score >= 1000 ) padding = "00";
		if( score >= 10000 ) padding = "0";
		if( score >= 100000 ) padding = "";
		String entry = padding+score;
		int rank = GfxUtil.findRank(entry);

		// Suffix for high score entry based on slot
		char suffix;
		// Slot 3 is marked '#'; other slots use character code 91+slot.
		if( slot == 3 ) suffix = '#';
		else suffix = (char)(91+slot);

		// Name input
		if( rank != -1 ) {
			String name = null;
			int[] saved = GfxUtil.saveClip(g,false);
			Image img = GfxUtil.loadImage("/PauseMenuBack");
			AppState.sound.play(8,1);
			if( img != null ) g.drawImage(img,screenW/2,249,
										  Graphics.HCENTER|Graphics.VCENTER);
			else {
				g.setColor(0xdce3ff);
				g.fillRect(screenW/2-61,191,122,116);
			}

			font.drawString(g,GfxUtil.getString("ENTER_1"),screenW/2,228,Graphics.HCENTER|
									 Graphics.BOTTOM);
			font.drawString(g,GfxUtil.getString("ENTER_2"),screenW/2,238,Graphics.HCENTER|
									 Graphics.BOTTOM);
			font.drawString(g,GfxUtil.getString("ENTER_3"),screenW/2,248,Graphics.HCENTER|
									 Graphics.BOTTOM);
			font.drawString(g,GfxUtil.getString("ENTER_4"),screenW/2,260,Graphics.HCENTER|
									 Graphics.TOP);
			font.drawString(g,GfxUtil.getString("ENTER_5"),screenW/2,270,Graphics.HCENTER|
									 Graphics.TOP);
			GfxUtil.openNameEntry(screenW/2,249,Graphics.HCENTER|Graphics.TOP,
                                                 6,font,0,255);
			// Narrows drawing to the 10-pixel name row at y 249, so each pass repaints only that
			// strip.
			g.setClip(0,249,screenW,10);
			// Polls keys about every 50 ms until readInput returns a finished name.
			do {
				if( img != null ) g.drawImage(img,screenW/2,249,
											  Graphics.HCENTER|Graphics.VCENTER);
				else {
					g.setColor(0xdce3ff);
					g.fillRect(screenW/2-61,191,122,116);
				}
				name = GfxUtil.readInput(canvas.getKeyStates());
				GfxUtil.drawNameEntry(g);
				canvas.delay(50);
                                canvas.flushGraphics();
			} while( name == null );
			GfxUtil.restoreClip(g,saved);

			// Save it
			name += suffix;
			GfxUtil.saveHighScore(name,entry,rank);
		}

		// Only slot 0 goes on to the score screen.
		if( slot == 0 ) canvas.showScore(score,font);
	}

	public final void release( )
	{
		GfxUtil.restoreClip(g,clip);
		// Drops the image references.
		if( images != null ) for( int i = 0; i < images.length; i++ )
			images[i] = null;
	}

    private void showLoading( ) throws Exception
    {
        // The bar is 3/4 of the screen wide starting at 1/8; the white frame is one pixel larger
        // on each side, and the red fill grows in thirds, the first after both images load.
        int w = screenW * 3/4;
        font.drawString(g,GfxUtil.getString("LOADING"),
			   screenW/2,screenH*2/3-3,
			   Graphics.HCENTER|Graphics.BOTTOM);
        g.setColor(0xffffff);
        g.fillRect(screenW/8-1,screenH*2/3-1,w+2,8);

        g.setColor(0xff0000);
        canvas.flushGraphics();
        // A missing image throws here and the exception leaves the constructor.
        images[0] = Image.createImage("/Cursor.png");
        images[1] = Image.createImage("/SoftKeyTri.png");
        g.fillRect(screenW/8,screenH*2/3,w*1/3,6);
        canvas.flushGraphics();

        g.fillRect(screenW/8,screenH*2/3,w*2/3,6);
        canvas.flushGraphics();
        g.fillRect(screenW/8,screenH*2/3,w,6);
        canvas.flushGraphics();

        g.setColor(0xffffff);
        System.gc();

		// The pause menu opens on the first runMenu call only if the canvas reports ready.
		canvas.menuOpen = canvas.ready;
	}

	public final boolean loadGame()
	{
		try {
		    // With create set to false a missing store throws; the catch restores defaults and
		    // returns false. An empty store returns true with the fields unchanged.
		    RecordStore db = RecordStore.openRecordStore("AutoSave",false);
		    if( db.getNumRecords() != 0 ) {
				// Format:  Level   1B
				//			Resume  1B
				// 			Score   3B
				// 			Slot    1B
				// 			Board save data --
			    byte[] buf = db.getRecord(1);
				// Read metadata
				level	  = buf[0]&0xff;
				resumable = buf[1]&0xff;
				// Score is three little-endian bytes, e.g. bytes 0x39,0x30,0x00 give 12345.
				score = buf[2]&0xff;
				score |= (buf[3]&0xff) << 8;
				score |= (buf[4]&0xff) << 16;
				slot = buf[5]&0xff;

				// Create separate copy of board save data
				saveData = new byte[buf.length-6];
				for( int i = 6; i < buf.length; i++ )
					saveData[i-6] = buf[i];
			}
			db.closeRecordStore();
		} catch(Exception e) {
			saveData = null;
			level = 0;
			resumable = 1;
            score = 0;
			return false;
		}
		return true;
	}

	public final void showGameOver()
	{
		Image img = GfxUtil.loadImage("/PauseMenuBack");
		if( img != null ) g.drawImage(img,screenW/2,249,
									  Graphics.HCENTER|Graphics.VCENTER);
		else {
			g.setColor(0xdce3ff);
			g.fillRect(screenW/2-61,191,122,116);
		}
		font.drawString(g,GfxUtil.getString("GAME_OVER"),screenW/2,249,
			   Graphics.HCENTER|Graphics.VCENTER);
		canvas.flushGraphics();
		AppState.sound.play(5,1);
		canvas.pause(5000,true);
	}

	private int runMenu(BallBoard board)
	{
		int menuWidth = 120;
		int menuHeight = 116;
		int key;
		MenuHighlight highlight;
		int[] clip;
		int[] dirty;
		Image menu;

		// Main menu
		if( !canvas.menuOpen ) return CONTINUE;

		if((menu = GfxUtil.loadImage("/PauseMenuBack")) != null) {
			menuWidth = menu.getWidth()-2;
			menuHeight = menu.getHeight();
			if( AppState.screenWidth > 200 ) menuWidth -= 10;
		}
		try {
			highlight = new MenuHighlight("/MenuHighlight.png",1,1);
		} catch(Exception e) {
			// Without the highlight image the menu cannot run, so the game quits.
			GfxUtil.showError(canvas,g,GfxUtil.errorColor,e.toString());
			return QUIT;
		}

		// Draw board
		board.markDirty();
		board.drawBoard(g);
		board.drawLevelInfo(g,score,canvas.getHeight()<201 ?
					  					 1 : 0);

		// Draw menu
		if( menu != null ) g.drawImage(menu,screenW/2,249,
									   Graphics.HCENTER|Graphics.VCENTER);
		else {
			g.setColor(0xdce3ff);
			g.fillRect(screenW/2-61,191,122,116);
		}
		clip = GfxUtil.saveClip(g,false);
		GfxUtil.drawMenu(GfxUtil.getString("GAME_MENU"),
                                                                0,screenW/2,
														249,menuWidth,
														menuHeight,
														Graphics.HCENTER|
														Graphics.VCENTER,
														6,AppState.menuColors[1],-1,
														9,highlight,
														highlight.getFrameCount(),
														4);
		// Wait for input
		do {
			key = GfxUtil.pollMenuKey(canvas.getKeyStates());
			// When GfxUtil reports a damaged region, the menu background is redrawn inside it and
			// the menu clip restored.
			if( (dirty = GfxUtil.takeDirtyClip()) != null ) {
				GfxUtil.restoreClip(g,dirty);
				if( menu != null ) g.drawImage(menu,
											   screenW/2,249,
											   Graphics.HCENTER|
											   Graphics.VCENTER);
				else {
					g.setColor(0xdce3ff);
					g.fillRect(screenW/2-61,191,122,
							   116);
				}
				GfxUtil.restoreClip(g,clip);
			}
			GfxUtil.drawFrame(g,false);
			canvas.delay(50);
			canvas.flushGraphics();
		} while( key == -1 );
		GfxUtil.endMenu();
		System.gc();

		// Closed again so later calls return CONTINUE until something reopens it.
		canvas.menuOpen = false;

		// Item 0 resumes and marks the board dirty for a full redraw, 1 restarts, 2 quits.
		switch( key ) {
		case 0:
			board.markDirty();
			return CONTINUE;
		case 1:
			return RESTART;
		case 2:
			return QUIT;
		default:
			return NONE;
		}
	}

	public final int runGame() throws Exception
	{
		// Same 201-pixel threshold the constructor uses for short screens.
		int smallScreen = canvas.getHeight()<201 ? 1 : 0;

		BallBoard board = new BallBoard(screenW,screenH,viewport,level,slot,
										images,font,loaded);

		// Game/menu loop
		int menuRet;
		do {
			// Load the board
			board.load(saveData);
			board.drawBoard(g);

			while( (menuRet=runMenu(board)) == CONTINUE ) {
				// Cursor input
				board.paint(g);
				board.updateKeys(canvas.getKeyStates());

				// Advance game and add gained points
				score += board.update();

				// Cap score
				if( score > 999999 ) score = 999999;

				// Redraw display
				board.drawBoard(g);
				board.drawPath(g);
				board.drawCursor(g);
				board.drawLevelInfo(g,score,smallScreen);
				board.drawMenuButton(g);

				canvas.delay(50);
				canvas.flushGraphics();

				// Game over leaves menuRet at CONTINUE, so the outer loop also ends and CONTINUE
				// is returned.
				if( board.gameOver ) break;
			}

			saveData = null;
			if( menuRet == RESTART ) score = 0;
		} while( menuRet == RESTART );

		// Keep board state for saving and return to caller
		saveData = board.saveState();
		// Marks the session finished so saveGame deletes the store instead of writing it.
		if( board.gameOver ) resumable = 0;
		return menuRet;
	}

	public final boolean saveGame()
	{
		byte[] buf;

		// Game over means nuke AutoSave
		if( resumable == 0 ) {
			try {
				RecordStore.deleteRecordStore("AutoSave");
			} catch(Exception e) {
			}
			return true;
		}

		try {
			// Write metadata from member variables and board data
			int i;
			buf = new byte[6+saveData.length];

			// Format:  Level	 1B
			//			Resume  1B
			// 			Score   3B
			// 			Slot    1B
			// 			Board save data --
			buf[0] = (byte)(level&0xff);
			buf[1] = (byte)(resumable&0xff);
			// Inverse of the decoding in loadGame: low byte first, three bytes in all.
			buf[2] = (byte)(score&0xff);
			buf[3] = (byte)((score>>8)&0xff);
			buf[4] = (byte)((score>>16)&0xff);
			buf[5] = (byte)(slot&0xff);
			for( i = 0; i < saveData.length; i++ )
				buf[i+6] = saveData[i];

			// Save data to RMS
			RecordStore db = RecordStore.openRecordStore("AutoSave",true);
			try {
				// A new store's first record gets id 1, so later saves overwrite that record.
				if( db.getNumRecords() == 0 ) db.addRecord(buf,0,buf.length);
				else db.setRecord(1,buf,0,buf.length);
			} finally {
				// Closes the store even when writing fails; the outer catch then returns false.
				db.closeRecordStore();
			}
		} catch(Exception e) {
			return false;
		}
		return true;
	}
}
