/*
 * Draws text in the host's small system font and one fixed colour, setting the Graphics colour and
 * font on every call, so callers must set their own colour again afterwards.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: the host's small font in one fixed colour.
 */
public final class TextRenderer
{
	private static final int COLOR = 0x101040;

	private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	public final int getHeight( )
	{
		return font.getHeight();
	}

	// Unlike Graphics.drawString this accepts VCENTER, and draws in its own colour.
	public final void drawString( Graphics g, String text, int x, int y, int anchor )
	{
		if( (anchor & Graphics.VCENTER) != 0 ) {
			// VCENTER is replaced by TOP and y is raised by half the font height: with height 12,
			// y = 100 draws from 94.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight()/2;
		}
		g.setColor(COLOR);
		g.setFont(font);
		g.drawString(text,x,y,anchor);
	}
}
