/*
 * Wraps an image, or a rectangle cut from one, loading each file once through a shared cache keyed
 * by file name. Sub-frames from split share the parent image and keep their offset inside it,
 * which drawClipped uses to show just that rectangle.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
	private Image image;
	public short width;
	public short height;
	private int offsetX;
	private int offsetY;

	private static Hashtable imageCache = new Hashtable();

	public SpriteFrame( final String fileName )
	{
		// try to retrieve resource from cache
		image = (Image)imageCache.get( fileName );

		if( image == null )
		{
			byte[] data = GameScreen.findResource( fileName );
			image = Image.createImage( data, 0, data.length );
			// add resource to cache
			imageCache.put( fileName, image );
		} // else the image was successfully restored from the cache

		width = (short)image.getWidth();
		height = (short)image.getHeight();
	}

	public SpriteFrame( SpriteFrame spriteFrame, int frameColumn, int frameRow,
		int width, int height )
	{
		this.width = (short)width;
		this.height = (short)height;
		image = spriteFrame.image;
		// Offsets add to the parent's, so splitting a sub-frame still points into the shared
		// image.
		offsetX = spriteFrame.offsetX + frameColumn * width;
		offsetY = spriteFrame.offsetY + frameRow * height;
	}

	public final SpriteFrame[] splitColumns( int count )
	{
		return split( width / count, height );
	}

	/**
	 * Cuts row by row into whole cells only, e.g. a 100 by 32 image split 32 by 32 gives three
	 * frames and leaves out the last 4 pixel columns.
	 */
	public final SpriteFrame[] split( int width, int height )
	{
		int columns = this.width / width;
		int rows = this.height / height;
		SpriteFrame[] frames = new SpriteFrame[columns * rows];
		int index = 0;

		for(int i = 0;i < rows;i++)
			for(int j = 0;j < columns;j++)
				frames[index++] = new SpriteFrame( this, j, i, width, height );

		return frames;
	}

	public final void drawClipped( Graphics g, int x, int y )
	{
		// Clips to the frame's box at (x, y), then shifts the full image by the offset so the
		// frame's cell lands inside the clip; the clip stays set afterwards.
		g.setClip( x, y, width, height );
		g.drawImage( image, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP );
	}

	public final void draw( Graphics g, int x, int y )
	{
		g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
	}
}
