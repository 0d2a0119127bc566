import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font.
 * 
 * Text is drawn at absolute coordinates.
 * The font class first sets the clipping rectangle, then calls drawImage specifying the proper x, y offsets for the entire
 * font sprite sheet.
 **/
public class BitmapFont extends Component
{
	protected short [] sourceY;
	private int		rowCount;       // number of glyph rows, read from the layout file
	/** this equals the row height of the image */
	public int 		cellHeight;
	/** width of font sprite sheet image in pixels */
	public int 		imageWidth;
	/** vertical distance between lines; defaults to cellHeight */
	public int 		lineHeight;
	/** width of widest character (in pixels) */
	public int		maxGlyphWidth;
	/** Clipping rectangle coordinates / dimensions */
	private int		clipX, clipY, clipWidth, clipHeight;
	/** if set to true, glyph indices above 96 (character codes above 128) are shifted down by 26 */
	public boolean uppercaseOnly;
	
	/** @param filename Root name of sprite sheet resource (do not include extension).
	 Example:		If image has filename "xyz.png", and layout definition has filename "xyz.bin",
	 then specify "xyz" for this parameter */
	BitmapFont(String filename)
	{
		try
		{
			// Read image into memory
			image = Image.createImage(filename+".png");

			// Read glyph layout information
			InputStream is = getClass().getResourceAsStream(filename+".bin");
			
			// read number of rows
			rowCount = is.read();
			
			// read glyph metrics
			loadGlyphs(is);
			
			// close the layout data file
			is.close();
			is = null;
			
			// default clipping rectangle is the whole screen
			clipX = 0;
			clipY = 0;
			clipWidth = MainCanvas.screenWidth;
			clipHeight = MainCanvas.screenHeight;
			// Each glyph row in the sheet is image height divided by the row count; a 64-pixel
			// sheet with 4 rows gives 16-pixel cells.
			cellHeight = image.getHeight()/rowCount;
			imageWidth = image.getWidth();
			uppercaseOnly = false;

			int		row, col, i;
			row = 0;
			col = 0;
			
			// allocate and initialize glyph source origins
			sourceY = new short[glyphCount];
			i = 0;

			// initialize height properties that were not initialized above
			lineHeight = cellHeight;
			maxGlyphWidth = 0;
			
			// Records where each glyph's top-left corner sits in the sheet. Glyphs are packed left
			// to right, and the check looks ahead at the next glyph's width so no glyph crosses
			// the right edge. With imageWidth 128, col 120 and a next width of 10, 130 > 128, so
			// the next glyph starts at col 0 one cellHeight lower.
			do
			{
				// glyphs are laid out left to right, row by row
				sourceX[i] = (short)col;
				sourceY[i] = (short)row;
				if ( maxGlyphWidth < glyphWidths[i] ) maxGlyphWidth = glyphWidths[i];

				// move to the next row when the next glyph would not fit on this one
				col += glyphWidths[i];
				if ( i < glyphCount-1 && col + glyphWidths[i+1] > imageWidth )
				{
					col = 0;
					row += cellHeight;
				}

				i++;
			} while ( i < glyphCount );
		}
		catch (Exception e) {}
		
	}
	/** Set the bounding rect for drawing font text
	 * @param x Clipping rect left-most x-coordinate in screen coordinates.
	 * @param y Clipping rect top-most y-coordinate in screen coordinates.
	 * @param width Width of clipping rect in pixels.
	 * @param height Height of clipping rect in pixels. */
	public void setClipRect(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}
	/** Draw text onto <c>graphics</c> object. The string is drawn at the pen location specified using setPosition()
	 * @param text Text to draw; '@' is drawn with a fixed vertical offset and height. */
	void drawText(String text, Graphics graphics)
	{
		int			index, glyphX, glyphY, glyphW;
		int			penX, clipL, clipT, clipW, clipH, i, j;

		penX = drawX;

		// while there is a glyph to process
		i = text.length();
		for (j = 0; j < i; j++)
		{
			// The glyph index is the character code minus the space character, so ' ' is glyph 0
			// and 'a' (97) is glyph 65. Only indices above 96 are shifted by 26, so index 100
			// draws glyph 74. measureWidth uses the same mapping, and the two must stay in step.
			index = text.charAt(j)-' ';
			if ( uppercaseOnly && index > 96 ) index -= 26;

			// '@' is drawn with a fixed offset and height
			if ( text.charAt(j) == '@' )
			{
				// This writes into the shared metric arrays, so the changed offset and height stay
				// in place for every later draw of that glyph.
				glyphYOffset[index] = 4;
				glyphHeights[index] = 9;
			}
			
			glyphW = glyphWidths[index];
			glyphX = penX + glyphXOffset[index];
			glyphY = drawY + glyphYOffset[index];

			// Each glyph's clip is its cell intersected with the font clip rectangle. A glyph at x
			// 5, 8 wide, with clipX 10 gets clipL 10 and clipW 3.
			if ( glyphX < clipX )
			{
				clipL = clipX;
				clipW = glyphW-(clipX-glyphX);
			}
			else
			{
				clipL = glyphX;
				clipW = glyphW;
			}
			if ( glyphY < clipY )
			{
				clipT = clipY;
				clipH = glyphHeights[index]-(clipY-glyphY);
			}
			else
			{
				clipT = glyphY;
				clipH = glyphHeights[index];
			}
			if (clipL+clipW > clipX+clipWidth) clipW = clipX+clipWidth-clipL;
			if (clipT+clipH > clipY+clipHeight) clipH = clipY+clipHeight-clipT;

			graphics.setClip(clipL, clipT, clipW, clipH);
			// The whole sheet is shifted so that this glyph's source corner lands on glyphX,
			// glyphY, and the clip hides the rest. With sourceX 40 and glyphX 100, the sheet is
			// drawn at x 60.
			graphics.drawImage(
					image,
					glyphX - sourceX[index],
					glyphY - sourceY[index],
					Graphics.LEFT|Graphics.TOP);

			// The pen advances by the glyph width only, so x offsets do not accumulate. penX is
			// never written back, so the next call starts again at the stored pen position.
			penX += glyphW;
		}
	}
	/** Measure number of pixels a string of text occupies if drawn using drawText()
	 * @param text Text to measure.
	 **/
	int measureWidth(String text)
	{
		int			width;
		int			index;
		int 		k;

		// Add the width of each character to the sum accumulator
		width = 0;
		k = text.length();

		// This sums glyph widths only and ignores offsets. An empty string measures 0.
		while (k > 0)
		{
			k--;
			index = text.charAt(k)-' ';
			if ( uppercaseOnly && index > 96 ) index -= 26;
			width += glyphWidths[index];
		}
		return width;
	}
	/** Wrap text into array of strings.
	 * @param input Text to wrap. A '~' character is a space that does not wrap, and an explicit wrap can be accomplished
	 using '|'.
	 * @param widthLimit End line after string width in pixels exceeds <c>widthLimit</c>.
	 **/
	public String [] wrapText(String input, int widthLimit)
	{
		try
		{
			// input string split based on whitespace
			StringBuffer buffer;
			int index;
			int textWidth;
			char ch;
			byte mode;

			// Container to return text in
			Vector<String> vector;
			// addElement appends, so lines come out in reading order.
			vector = new Stack<String>();
			// Sentence to wrap
			buffer = new StringBuffer(input.trim());
			// Container for accumulating word substring
			StringBuffer wordBuffer;
			wordBuffer  = new StringBuffer();
			StringBuffer lineBuffer;
			lineBuffer = new StringBuffer();
			// The computed width of the word in pixels
			textWidth = 0;
			// The length of the sum of all spaces and words on a line
			int lineWidth = 0;

			// Mode is used to define how we process individual characters
			mode = 2;
			// Grow an array of substrings by accumulating characters in the sentence string. Whenever a space or newline is found,
			// measure the accumulated word string. If the text would fit on the line, then add the word accumulator to the sentence
			// accumulator.
			// If the text wouldn't fit, add the sentence accumulator to the return array and start a new line.
			// If a newline was found, add sentence accumulator and start new line.
			// A '~' is kept inside the word as a space.
			index = 0;
			while ( index < buffer.length() )
			{
				ch = buffer.charAt(index);

				// determine processing mode
				switch (ch)
				{
				case '~':
					// non-breaking space
					mode = 2;
					ch = ' ';
					break;
				case ' ':
					mode = 1;
					break;
				case '|':
					mode = 3;
					break;
				default:
					mode = 2;
					break;
				}

				switch (mode)
				{
				// -- SPACE --
				case 1:
				{
					// The first word on a line is measured without a leading space and later words
					// with one, so lineWidth includes the separating spaces.
					if ( lineBuffer.length() == 0 ) textWidth = measureWidth(wordBuffer.toString());
					else
					{
						textWidth = measureWidth(" " + wordBuffer);
					}

					if ( lineWidth+textWidth <= widthLimit )
					{
						if ( lineBuffer.length() == 0 ) lineBuffer.append(wordBuffer);
						else lineBuffer.append(' ').append(wordBuffer);
						wordBuffer.delete(0, wordBuffer.length());
						lineWidth += textWidth;
					}
					else
					{
						if ( lineBuffer.length() == 0 )
						{
							// the word alone does not fit, it gets a line of its own
							vector.addElement(wordBuffer.toString());
							wordBuffer.delete(0, wordBuffer.length());
						}
						else
						{
							vector.addElement(lineBuffer.toString());
							lineBuffer.delete(0, lineBuffer.length());
							lineBuffer.append(wordBuffer);
							lineWidth = measureWidth(wordBuffer.toString());
							wordBuffer.delete(0, wordBuffer.length());
						}
					}
					break;
				}
				// -- OTHER --
				case 2:
				{
					wordBuffer.append(ch);
					break;
				}
				// -- NEWLINE --
				case 3:
				{
					// With nothing pending, '|' emits an empty string, so "||" yields a blank
					// line.
					if ( lineBuffer.length() == 0 )
					{
						if ( wordBuffer.length() > 0 )
						{
							vector.addElement(wordBuffer.toString());
							wordBuffer.delete(0, wordBuffer.length());
						}
						else vector.addElement(new String());
					}
					else
					{
						if ( wordBuffer.length() > 0 )
						{
							textWidth = measureWidth(" " + wordBuffer);
							if ( lineWidth+textWidth <= widthLimit )
							{
								vector.addElement(lineBuffer + " " + wordBuffer);
							}
							else
							{
								vector.addElement(lineBuffer.toString());
								vector.addElement(wordBuffer.toString());
							}
							wordBuffer.delete(0, wordBuffer.length());
						}
						else vector.addElement(lineBuffer.toString());
						lineBuffer.delete(0, lineBuffer.length());
						lineWidth = 0;
					}
					break;
				}
				}

				index++;
			}

			// The input is trimmed, so it ends in a word character or '|'. A partial line is
			// therefore flushed here together with the pending word, and an empty input returns an
			// empty array.
			if ( wordBuffer.length() > 0 )
			{
				// Add word to end of sentence
				// If there is already a partial sentence, prepend space to word accumulator for testing width
				if ( lineBuffer.length() == 0 ) textWidth = measureWidth(wordBuffer.toString());
				else
				{
					textWidth = measureWidth(" " + wordBuffer);
				}
				if ( lineWidth+textWidth <= widthLimit )
				{
					if ( lineBuffer.length() == 0 ) vector.addElement(wordBuffer.toString());
					else vector.addElement(lineBuffer + " " + wordBuffer);
				}
				else
				{
					if ( lineBuffer.length() == 0 ) vector.addElement(wordBuffer.toString());
					else
					{
						vector.addElement(lineBuffer.toString());
						vector.addElement(wordBuffer.toString());
					}
				}
			}

			String [] list;
			list = new String[vector.size()];
			vector.copyInto(list);
			return list;
		}
		catch (Exception e)
		{
			String [] list;
			list = new String[1];
			list[0] = "ERROR!!!";
			return list;
		}
	}
}
