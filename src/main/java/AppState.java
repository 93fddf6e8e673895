/*
 * Runs the application on one thread that startApp starts: run reads the screen size, then
 * alternates between the start menu and one GameScreen at a time until Exit is chosen. Each game
 * uses the shared canvas and Graphics and may first be loaded from its save. It then runs, gets
 * the game-over and high-score screens when it ended, and is saved and released before the menu
 * comes back. Any exception ends the loop, shows its text until a key is pressed, and closes the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the start menu, then one game after another, in a thread of its own.
 */
public final class AppState extends MIDlet implements Runnable
{
	/**
	 * One player for the whole application; each play call stops the sound before it.
	 */
	public static SoundPlayer sound = new SoundPlayer();
	public static int screenWidth, screenHeight;
	// [0] the start menu's text colour, [1] the in-game menu's
	public static int[] menuColors = { 0xffffff, 0x101040 };

	private GameDisplay canvas;

	protected void startApp( )
	{
		// Called again after pauseApp, when the game thread already runs.
		if( canvas != null ) return;
		canvas = new GameDisplay();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp( )
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}

	public void run( )
	{
		Graphics g = canvas.getGraphics();
		int item;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		try {
			TextRenderer font = new TextRenderer();
			// Item 0 continues the saved game, items 1 to 4 start modes 0 to 3, item 5 exits.
			while( (item = startMenu(g)) != 5 ) {
				canvas.ready = item == 0;
				// A new game gets mode item-1; Continue passes 0 and relies on loadGame below to
				// fill in the saved game.
				GameScreen game = new GameScreen(canvas,g,null,font,item == 0 ? 0 : item-1);
				// A new game always runs, while Continue runs only when a save loads; otherwise
				// the loop goes straight back to the menu.
				if( item != 0 || game.loadGame() ) {
					// CONTINUE comes back only when the game is over.
					if( game.runGame() == GameScreen.CONTINUE ) {
						game.showGameOver();
						game.promptHighScore();
					}
					// Saved after every run, whether it was quit or ended.
					game.saveGame();
				}
				game.release();
			}
		} catch(Exception e) {
			GfxUtil.showError(canvas,g,GfxUtil.errorColor,e.toString());
		}
		notifyDestroyed();
	}

	private int startMenu( Graphics g ) throws Exception
	{
		MenuHighlight highlight = new MenuHighlight("/MenuHighlight.png",1,1);
		int key;

		// A game may leave the Graphics translated or clipped, so both are reset before the menu
		// covers the whole screen.
		g.translate(-g.getTranslateX(),-g.getTranslateY());
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		GfxUtil.drawMenu(GfxUtil.getString("START_MENU"),0,screenWidth/2,screenHeight/2,120,
						 200,Graphics.HCENTER|Graphics.VCENTER,6,menuColors[0],0x203060,9,
						 highlight,highlight.getFrameCount(),4);
		// Polls every 50 ms until fire picks an item, redrawing the menu box each time.
		do {
			key = GfxUtil.pollMenuKey(canvas.getKeyStates());
			GfxUtil.drawFrame(g,false);
			canvas.delay(50);
			canvas.flushGraphics();
		} while( key == -1 );
		GfxUtil.endMenu();
		return key;
	}
}
