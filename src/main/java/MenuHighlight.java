/*
 * Wraps a MIDP Sprite so that callers see only frames, a position and a reference point. The image
 * is cut into equal frames, either of a given size or by a count of columns and rows. setPosition
 * places the frame's top-left corner, while setAnchor and moveTo place a chosen point inside it
 * instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into equal frames, drawn at a position or by a reference point inside the frame.
 */
public final class MenuHighlight
{
	private Sprite sprite;

	public MenuHighlight( Image image, int frameWidth, int frameHeight )
	{
		sprite = new Sprite(image,frameWidth,frameHeight);
	}

	// The resource image cut into cols x rows frames.
	public MenuHighlight( String resource, int cols, int rows ) throws IOException
	{
		Image image = Image.createImage(resource);
		// Frame size is the image size divided by the counts: a 48 by 16 image with 3 columns and
		// 1 row gives 16 by 16 frames.
		sprite = new Sprite(image,image.getWidth()/cols,image.getHeight()/rows);
	}

	public final int getFrameCount( )
	{
		return sprite.getRawFrameCount();
	}

	public final int getFrameWidth( )
	{
		return sprite.getWidth();
	}

	public final int getFrameHeight( )
	{
		return sprite.getHeight();
	}

	public final void setFrame( int frame )
	{
		sprite.setFrame(frame);
	}

	public final void setPosition( int x, int y )
	{
		sprite.setPosition(x,y);
	}

	// The point inside the frame that moveTo places.
	public final void setAnchor( int x, int y )
	{
		sprite.defineReferencePixel(x,y);
	}

	public final void moveTo( int x, int y )
	{
		sprite.setRefPixelPosition(x,y);
	}

	public final void paint( Graphics g )
	{
		sprite.paint(g);
	}
}
