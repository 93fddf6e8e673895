/*
 * Full-screen GameCanvas shared by the start menu and every game. It reports key states and also
 * gets key events, which turn the two soft keys into a menuOpen request and let pause notice any
 * key. delay and pause are the ticks and waits of every loop. showScore draws the high-score table
 * from RMS over the whole screen and blocks until a key is pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas that the game draws on.
 */
public final class GameDisplay extends GameCanvas
{
	// Set by a soft key: runMenu then opens the in-game menu.
	public volatile boolean menuOpen;
	// Copied into menuOpen when a game is shown, so a resumed game opens on its menu.
	public boolean ready;

	private volatile boolean keyHit;

	public GameDisplay( )
	{
		// false keeps keyPressed being called for game keys too, which pause relies on to notice
		// any key.
		super(false);
		setFullScreenMode(true);
	}

	// Public, so that the start can draw on the canvas.
	public Graphics getGraphics( )
	{
		return super.getGraphics();
	}

	protected void keyPressed( int keyCode )
	{
		// The soft keys are no game actions, so getKeyStates does not report them.
		if( keyCode == -6 || keyCode == -7 ) menuOpen = true;
		keyHit = true;
	}

	// One tick of the game loop.
	public final void delay( int ms )
	{
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e) {
		}
	}

	// Waits ms, or until a key is pressed when anyKey.
	public final void pause( int ms, boolean anyKey )
	{
		long end = System.currentTimeMillis()+ms;
		// Cleared first, so a key pressed before this call does not end the wait at once; the
		// check runs every 50 ms.
		keyHit = false;
		while( System.currentTimeMillis() < end && !(anyKey && keyHit) ) delay(50);
	}

	// The high-score table and this score, until a key.
	public final void showScore( int score, TextRenderer font )
	{
		Graphics g = getGraphics();
		String[] table = GfxUtil.highScores();
		int w = getWidth();
		int line = font.getHeight()+4;
		int y = getHeight()/4;

		g.setColor(0xdce3ff);
		g.fillRect(0,0,w,getHeight());
		font.drawString(g,GfxUtil.getString("HIGH_SCORES"),w/2,y,Graphics.HCENTER|Graphics.TOP);
		for( int i = 0; i < table.length; i += 2 ) {
			y += line;
			// table holds name and score pairs, so entry i gets rank i/2+1: i = 2 draws "2. "
			// before the second name.
			font.drawString(g,(i/2+1)+". "+table[i],w/4,y,Graphics.LEFT|Graphics.TOP);
			font.drawString(g,table[i+1],w*3/4,y,Graphics.RIGHT|Graphics.TOP);
		}
		font.drawString(g,GfxUtil.getString("YOUR_SCORE")+score,w/2,y+2*line,
						Graphics.HCENTER|Graphics.TOP);
		flushGraphics();
		pause(Integer.MAX_VALUE,true);
	}
}
