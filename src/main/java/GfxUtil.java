/*
 * Static helpers that keep one open menu and one open name entry in static fields. drawMenu or
 * openNameEntry sets the state; the caller then polls keys with pollMenuKey or readInput and draws
 * with drawFrame or drawNameEntry once per tick, and endMenu drops the menu. Both pollers share
 * lastKeys, so only one of them can be in use at a time. The high-score table is one record in the
 * store HighScores, alternating names and zero-padded scores; highScores reads it and
 * saveHighScore rewrites it whole.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Drawing helpers, the texts, the menu, the name entry and the high-score table.
 */
public final class GfxUtil
{
	public static final int errorColor = 0xff0000;

	private static final String[] STRINGS = {
		"LOADING",		"LOADING",
		"GAME_OVER",	"GAME OVER",
		"ENTER_1",		"NEW HIGH",
		"ENTER_2",		"SCORE!",
		"ENTER_3",		"YOUR NAME:",
		"ENTER_4",		"ARROWS: EDIT",
		"ENTER_5",		"FIRE: DONE",
		"GAME_MENU",	"Continue|Restart|Quit",
		"MENU",			"MENU",
		"START_MENU",	"Continue|Lines|Squares|Linked|Double|Exit",
		"HIGH_SCORES",	"HIGH SCORES",
		"YOUR_SCORE",	"YOUR SCORE: ",
	};

	private static final Font MENU_FONT = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,
													   Font.SIZE_MEDIUM);
	/**
	 * The characters a name entry can show; readInput steps through them with wrap at both ends,
	 * and index 0 fills a new entry.
	 */
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
	/**
	 * Names kept in the table; the stored array holds twice as many strings.
	 */
	private static final int TABLE_SIZE = 5;

	// Keys held at the last poll, so that a key acts once a press.
	private static int lastKeys;

	// The open menu
	private static String[] items;
	private static int selected, left, top, width, height, margin, color, background, spacing;
	private static MenuHighlight highlight;
	private static int frames, frameTicks, ticks;
	/**
	 * The rectangle of the row the highlight just left, set by pollMenuKey and cleared by
	 * takeDirtyClip.
	 */
	private static int[] dirty;

	// The open name entry
	private static char[] entry;
	private static int caret, caretColor, entryX, entryY;
	private static TextRenderer entryFont;

	public static String getString( String key )
	{
		// Keys sit at even indexes with their text right after; an unknown key is returned
		// unchanged, so a missing text shows as its key.
		for( int i = 0; i < STRINGS.length; i += 2 )
			if( STRINGS[i].equals(key) ) return STRINGS[i+1];
		return key;
	}

	// The clip as { x, y, w, h }. No caller relies on the flag.
	public static int[] saveClip( Graphics g, boolean flag )
	{
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	public static void restoreClip( Graphics g, int[] r )
	{
		// r is an array from saveClip: x, y, width, height.
		g.setClip(r[0],r[1],r[2],r[3]);
	}

	// The PNG resource name+".png", or null when it can't be loaded.
	public static Image loadImage( String name )
	{
		try {
			// The extension is appended here, so callers pass the name without it.
			return Image.createImage(name+".png");
		} catch(IOException e) {
			return null;
		}
	}

	// The message in that colour until a key.
	public static void showError( GameDisplay canvas, Graphics g, int color, String message )
	{
		g.setColor(0x000000);
		// Only the current clip is cleared, and the message starts 2 pixels inside its top-left
		// corner.
		g.fillRect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());
		g.setColor(color);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.drawString(message,g.getClipX()+2,g.getClipY()+2,Graphics.TOP|Graphics.LEFT);
		canvas.flushGraphics();
		// pause adds Integer.MAX_VALUE to a long, so this waits for a key without overflow.
		canvas.pause(Integer.MAX_VALUE,true);
	}

	/**
	 * Opens a menu of the '|'-separated items in list, item select chosen, in the box (x, y, w, h)
	 * placed by anchor. The items, in textColor, stand one under another, gap apart, centred in
	 * the box; the sprite, inset from the box's left side, marks the chosen one and shows its next
	 * of frameCount frames every ticksPerFrame frames. A fill of -1 leaves the box's background to
	 * the caller; any other colour is filled each frame.
	 */
	public static void drawMenu( String list, int select, int x, int y, int w, int h,
								 int anchor, int inset, int textColor, int fill, int gap,
								 MenuHighlight sprite, int frameCount, int ticksPerFrame )
	{
		int n = 1;
		// There is one item more than there are separators: "A|B|C" gives 3, and an empty list
		// gives one empty item.
		for( int i = 0; i < list.length(); i++ ) if( list.charAt(i) == '|' ) n++;
		items = new String[n];
		for( int i = 0, start = 0; i < n; i++ ) {
			int end = list.indexOf('|',start);
			// The last item has no '|' after it, so it runs to the end of the list.
			if( end < 0 ) end = list.length();
			items[i] = list.substring(start,end);
			start = end+1;
		}
		selected = select;
		width = w;
		height = h;
		// HCENTER puts the box's centre on x and RIGHT its right edge; otherwise x is the left
		// edge. The start menu's x = screenWidth/2 with w = 120 gives left = screenWidth/2-60.
		left = origin(x,w,anchor,Graphics.HCENTER,Graphics.RIGHT);
		top = origin(y,h,anchor,Graphics.VCENTER,Graphics.BOTTOM);
		margin = inset;
		color = textColor;
		background = fill;
		spacing = gap;
		highlight = sprite;
		frames = frameCount;
		frameTicks = ticksPerFrame;
		ticks = 0;
		dirty = null;
		// -1 treats every key as already held, so a key still down when the menu opens acts only
		// after it is released and pressed again.
		lastKeys = -1;
	}

	// Where a box of size placed at pos by anchor begins: centred on pos, ending or beginning there.
	private static int origin( int pos, int size, int anchor, int centre, int end )
	{
		// Centre wins when both flags are set.
		return (anchor & centre) != 0 ? pos-size/2 : (anchor & end) != 0 ? pos-size : pos;
	}

	private static int rowHeight( )
	{
		// A row is as tall as the taller of the text and the highlight, so neither overlaps the
		// next row.
		return Math.max(MENU_FONT.getHeight(),highlight.getFrameHeight());
	}

	private static int rowTop( int row )
	{
		int n = items.length;
		// Centres n rows and n-1 gaps in the box: with height 200, rows 20 high and spacing 9, six
		// rows take 165, the first starts 17 below top, and row 2 starts at top+17+58.
		return top+(height-n*rowHeight()-(n-1)*spacing)/2+row*(rowHeight()+spacing);
	}

	// The index of the selected item when fire is pressed, else -1.
	public static int pollMenuKey( int keyStates )
	{
		// Only bits set now but not at the last poll count, so holding a key moves the selection
		// once.
		int pressed = keyStates & ~lastKeys;
		int old = selected;
		lastKeys = keyStates;
		// Fire is tested first, so an arrow in the same poll does not change the returned item.
		if( (pressed & GameCanvas.FIRE_PRESSED) != 0 ) return selected;
		if( (pressed & GameCanvas.UP_PRESSED) != 0 && selected > 0 ) selected--;
		if( (pressed & GameCanvas.DOWN_PRESSED) != 0 && selected < items.length-1 ) selected++;
		// Records the row the highlight left, for the caller to repaint through takeDirtyClip.
		if( selected != old ) dirty = new int[] { left, rowTop(old), width, rowHeight() };
		return -1;
	}

	// Where the highlight was, whose background must be drawn again, or null.
	public static int[] takeDirtyClip( )
	{
		int[] r = dirty;
		dirty = null;
		return r;
	}

	// Draws the items and the highlight. No caller relies on the flag.
	public static void drawFrame( Graphics g, boolean flag )
	{
		// With -1 nothing clears the box here, so the old highlight stays until the caller
		// repaints the dirty clip.
		if( background != -1 ) {
			g.setColor(background);
			g.fillRect(left,top,width,height);
		}
		// Moves on one frame every frameTicks calls: with frameTicks 4 and 3 frames, calls 0-3
		// show frame 0, 4-7 frame 1, 8-11 frame 2, and then it wraps.
		highlight.setFrame(ticks++/frameTicks%frames);
		// The highlight sits margin in from the box's left side, centred vertically in the
		// selected row.
		highlight.setPosition(left+margin,rowTop(selected)+(rowHeight()-highlight.getFrameHeight())/2);
		highlight.paint(g);
		g.setColor(color);
		g.setFont(MENU_FONT);
		for( int i = 0; i < items.length; i++ )
			g.drawString(items[i],left+width/2,rowTop(i)+(rowHeight()-MENU_FONT.getHeight())/2,
						 Graphics.HCENTER|Graphics.TOP);
	}

	public static void endMenu( )
	{
		// After this, pollMenuKey and drawFrame need a new drawMenu before they are called again.
		items = null;
		highlight = null;
	}

	/**
	 * Opens a name entry of length letters at (x, y) placed by anchor, the caret on letter
	 * start and drawn in caretColour.
	 */
	public static void openNameEntry( int x, int y, int anchor, int length, TextRenderer font,
								   int start, int caretColour )
	{
		// Each cell is as wide as the font is high, so w is the entry's full width, used to place
		// it by anchor.
		int w = length*font.getHeight();
		entry = new char[length];
		for( int i = 0; i < length; i++ ) entry[i] = LETTERS.charAt(0);
		caret = start;
		caretColor = caretColour;
		entryFont = font;
		entryX = origin(x,w,anchor,Graphics.HCENTER,Graphics.RIGHT);
		entryY = y;
		// As in drawMenu, keys held when the entry opens are ignored until released.
		lastKeys = -1;
	}

	// Null until fire is pressed, then the name: up/down change the letter, left/right move.
	public static String readInput( int keyStates )
	{
		int pressed = keyStates & ~lastKeys;
		int letter;
		lastKeys = keyStates;
		// Leading and trailing spaces are trimmed, so a name of blanks comes back empty.
		if( (pressed & GameCanvas.FIRE_PRESSED) != 0 ) return new String(entry).trim();
		if( (pressed & GameCanvas.LEFT_PRESSED) != 0 && caret > 0 ) caret--;
		if( (pressed & GameCanvas.RIGHT_PRESSED) != 0 && caret < entry.length-1 ) caret++;
		letter = LETTERS.indexOf(entry[caret]);
		if( (pressed & GameCanvas.UP_PRESSED) != 0 ) letter++;
		// Adding length-1 and taking the remainder steps back one with wrap: 'A' at 0 becomes 36,
		// the space; up from the space gives 37 % 37 = 0, 'A'.
		if( (pressed & GameCanvas.DOWN_PRESSED) != 0 ) letter += LETTERS.length()-1;
		entry[caret] = LETTERS.charAt(letter%LETTERS.length());
		return null;
	}

	// Draws the entry, each letter in a cell as wide as the font is high, the caret under one.
	public static void drawNameEntry( Graphics g )
	{
		int cell = entryFont.getHeight();
		for( int i = 0; i < entry.length; i++ )
			entryFont.drawString(g,String.valueOf(entry[i]),entryX+i*cell+cell/2,entryY,
								 Graphics.HCENTER|Graphics.TOP);
		g.setColor(caretColor);
		g.drawLine(entryX+caret*cell+1,entryY+9,entryX+caret*cell+cell-2,entryY+9);
	}

	// Name and zero-padded score pairs, best first, as stored in RMS.
	static String[] highScores( )
	{
		try {
			// true creates the store when it is absent, so a first run finds no records and
			// returns an empty table.
			RecordStore db = RecordStore.openRecordStore("HighScores",true);
			String[] table = new String[0];
			if( db.getNumRecords() != 0 ) {
				// Record 1 holds a count, then that many UTF strings, in the form saveHighScore
				// writes.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));
				table = new String[in.readInt()];
				for( int i = 0; i < table.length; i++ ) table[i] = in.readUTF();
			}
			db.closeRecordStore();
			return table;
		} catch(Exception e) {
			// Any failure to open or read gives an empty table, as if no scores were kept.
			return new String[0];
		}
	}

	// The rank that a zero-padded six-digit score takes in the table, or -1.
	public static int findRank( String score )
	{
		String[] table = highScores();
		// Scores are compared as strings, which orders them by value only because all have the
		// same number of digits. A score equal to one in the table ranks below it: with 000055 to
		// 000051 stored, 000054 returns 2.
		for( int i = 1; i < table.length; i += 2 )
			if( score.compareTo(table[i]) > 0 ) return i/2;
		// A score lower than every kept one goes at the end while fewer than TABLE_SIZE are kept;
		// otherwise it gets -1.
		return table.length/2 < TABLE_SIZE ? table.length/2 : -1;
	}

	// Inserts the score at rank and stores the table, keeping the best TABLE_SIZE.
	public static void saveHighScore( String name, String score, int rank )
	{
		String[] old = highScores();
		// The table grows by one pair up to TABLE_SIZE pairs, and when it was full the last old
		// pair falls off; rank must be a value from findRank other than -1.
		String[] table = new String[Math.min(old.length+2,2*TABLE_SIZE)];
		for( int i = 0, j = 0; i < table.length; i += 2 ) {
			// Pair rank takes the new entry and the old pairs after it shift down: with five kept
			// and rank 2, the result is old 0, old 1, new, old 2, old 3.
			if( i == 2*rank ) {
				table[i] = name;
				table[i+1] = score;
			} else {
				table[i] = old[j++];
				table[i+1] = old[j++];
			}
		}
		// A write that fails leaves the old table and is not reported.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(table.length);
			for( int i = 0; i < table.length; i++ ) out.writeUTF(table[i]);
			byte[] buf = bytes.toByteArray();
			RecordStore db = RecordStore.openRecordStore("HighScores",true);
			try {
				// The table is always record 1: added when the store is empty, overwritten after
				// that.
				if( db.getNumRecords() == 0 ) db.addRecord(buf,0,buf.length);
				else db.setRecord(1,buf,0,buf.length);
			} finally {
				db.closeRecordStore();
			}
		} catch(Exception e) {
		}
	}
}
