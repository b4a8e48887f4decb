/*
 * Holds an object's position in 10-bit fixed point, with its velocity, state and current frame,
 * and draws the frame anchored at its bottom centre.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
  public int x;
  public int y;
  public int velocityX;
  public int velocityY;
  public int frameIndex;
  public int state;
  public SpriteFrame[] frames;
  public int halfWidth;
  public int frameHeight;

  public Sprite(SpriteFrame[] frames)
  {
    this.frames = frames;
	reset();
  }

  public final void reset()
  {
	  if( frames != null )
	  {
    	halfWidth = frames[0].width >> 1;
    	frameHeight = frames[0].height;
	  }
    velocityY = 0;
    velocityX = 0;
  }

  public final void draw(Graphics g)
  {
    // x >> 10 converts to pixels, e.g. x 55296 is pixel 54, so a frame with halfWidth 10 starts at
    // 44.
    frames[frameIndex].drawClipped(g,(x>>10) - halfWidth,(y>>10) - frameHeight);
  }

  public final int getLeft()
  {
    return (x>>10) - halfWidth;
  }

  public final int getCenterX()
  {
    return ((x>>10) - halfWidth) + (frames[0].width >> 1);
  }

  public final int getRight()
  {
    return ((x>>10) - halfWidth) + frames[0].width;
  }
}
