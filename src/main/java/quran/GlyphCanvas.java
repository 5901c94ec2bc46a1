/*
 * Holds up to 99 glyph images cut from concatenated image bytes using a fixed size per glyph, and
 * draws the glyph chosen by setFrame at the point given by setPosition. Callers set frame and
 * position, then pass their own Graphics to paint, so one instance stamps many glyphs. loadImages
 * may be called with several data arrays in turn.
 */
package quran;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the glyph images and draws the current glyph at the set position.
 */
public class GlyphCanvas extends Canvas
{
  /**
   * Starts at -1, so setFrame must be called before paint.
   */
  private int frame = -1;

  private int x = 0;
  private int y = 0;
  /**
   * Index of the next glyph to load, so a later loadImages call resumes there.
   */
  private int loadedCount = 0;
  private Image[] images;

  public GlyphCanvas()
  {
    try
    {
      init();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void init() throws Exception
  {
    images = new Image[99];
  }

  protected void paint(Graphics g)
  {
    if(getImage(frame) != null)
      g.drawImage(getImage(frame), x, y, 0);
  }

  Image getImage(int index)
  {
    return images[index];
  }

  void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  void setFrame(int frame)
  {
    this.frame = frame;
  }

  /**
   * Splits concatenated image data into glyph images, continuing from the
   * last loaded glyph; stops once the end of the data is reached.
   */
  void loadImages(byte[] data, int offset)
  {
    int tail = offset;
    // Each glyph takes the next imageSizes[i] bytes: from offset 0, glyph 0 uses bytes 0..3622 and
    // glyph 1 starts at 3623.
    for (int i = loadedCount; i < imageSizes.length; i++)
    {
      byte[] buf = new byte[imageSizes[i]];
      for (int ii = 0; ii < imageSizes[i]; ii++)
        buf[ii] = data[tail + ii];
      tail += imageSizes[i];
      try
      {
        images[i] = Image.createImage(buf, 0, buf.length);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // A failed decode leaves a null slot, which paint skips.
        images[i] = null;        
      }
      // Progress is kept only when a glyph ends exactly at the end of data.
      if(tail == data.length)
        {
          loadedCount=i+1;
          break;
        }
    }
  }

  private final int[] imageSizes = new int[]{3623,3625,3625,3630,3630,3640,3623,3637,3637,3629,3642,
                3653,3650,3643,3637,3645,3649,3646,3641,3639,3631,3644,3653,3650,3651,3648,
                3636,3651,3649,3641,3654,3661,3659,3650,3648,3634,3652,3636,3624,3643,3631,
                3636,3622,3622,3639,3655,3640,3633,3644,3648,3638,3656,3644,3637,3647,3668,
                3667,3668,3654,3654,3640,3660,3667,3657,3659,3652,3662,3655,3660,3666,3660,
                3647,3651,3661,3649,3658,3655,3650,3660,3650,3663,3649,3661,3652,3638,3639,
                3627,3627,3636,3635,3643,3624,3692,3613,3613,3621,3692,3673,3665};
}
