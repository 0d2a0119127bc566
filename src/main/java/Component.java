import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames cut from one image. GameBase keeps one per sprite type, shared by every Sprite
 * of that type, and BitmapFont reads its glyphs into one.
 *
 * A png.bin block is the frame count and metrics as loadGlyphs reads them, followed by the PNG
 * bytes of the image, whose frames sit side by side in one row.
 */
public class Component
{
	public byte type;
	public Image image;
	/** number of frames */
	public int glyphCount;
	public short[] glyphWidths;
	public short[] glyphHeights;
	public byte[] glyphXOffset;
	public byte[] glyphYOffset;
	/** x of each frame in the image */
	public short[] sourceX;
	/** pen position */
	public int drawX, drawY;
	public boolean looping;
	/** when set, the frame shows only inside the rectangle maskX, maskY, maskWidth, maskHeight */
	public boolean masked;
	public int maskWidth, maskHeight, maskY, maskX;
	/** height of the tallest and width of the widest frame */
	public int maxFrameHeight, maxFrameWidth;
	private int frame;

	Component()
	{
	}

	Component(byte type, byte[] data)
	{
		this.type = type;
		if (data == null)
		{
			return;
		}
		try
		{
			InputStream is = new ByteArrayInputStream(data);
			loadGlyphs(is);
			int offset = data.length - is.available();
			image = Image.createImage(data, offset, data.length - offset);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the frame count, then per frame its width, height, x offset and y offset, one byte each
	 * (the offsets signed). Frames are placed side by side from x 0.
	 */
	public void loadGlyphs(InputStream is) throws IOException
	{
		glyphCount = is.read();
		glyphWidths = new short[glyphCount];
		glyphHeights = new short[glyphCount];
		glyphXOffset = new byte[glyphCount];
		glyphYOffset = new byte[glyphCount];
		sourceX = new short[glyphCount];
		int x = 0;
		for (int i = 0; i < glyphCount; i++)
		{
			glyphWidths[i] = (short) is.read();
			glyphHeights[i] = (short) is.read();
			glyphXOffset[i] = (byte) is.read();
			glyphYOffset[i] = (byte) is.read();
			sourceX[i] = (short) x;
			x += glyphWidths[i];
			if (glyphHeights[i] > maxFrameHeight)
			{
				maxFrameHeight = glyphHeights[i];
			}
			if (glyphWidths[i] > maxFrameWidth)
			{
				maxFrameWidth = glyphWidths[i];
			}
		}
	}

	public void setPosition(int x, int y)
	{
		drawX = x;
		drawY = y;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	/** Draws the chosen frame with its top-left corner at the pen, plus the frame's offsets. */
	public void paint(Graphics g)
	{
		int x = drawX + glyphXOffset[frame];
		int y = drawY + glyphYOffset[frame];
		g.setClip(x, y, glyphWidths[frame], glyphHeights[frame]);
		if (masked)
		{
			g.clipRect(maskX, maskY, maskWidth, maskHeight);
		}
		g.drawImage(image, x - sourceX[frame], y, Graphics.TOP | Graphics.LEFT);
	}
}
