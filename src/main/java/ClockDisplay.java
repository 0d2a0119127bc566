/*
 * Shows a millisecond time as a row of digit frames from the inherited sheet, painted right to
 * left from the sprite's own x and y. setTime stores the value and either splits it into fields or
 * counts its digits, depending on showDetailed; paint reads only those stored fields, so
 * showDetailed must be set before setTime.
 */
import javax.microedition.lcdui.Graphics;

public class ClockDisplay extends Sprite
{
	public boolean	showDetailed;
	public long				timeMillis;
	private int					digitCount;
	private long				minutes, seconds, hundredths, hours;
	public int					digitSpacing = 12;
	
	ClockDisplay()
	{
		super((byte)5, false);
		timeMillis = 0;
		showDetailed = false;
	}
	/** Value is in milliseconds */
	public void setTime(long ms)
	{
		timeMillis = ms;
		byte d;
		if ( showDetailed )
		{
			// Example: 3,723,450 ms gives hours 1, leaving 123,450; minutes 2, leaving 3,450;
			// seconds 3, leaving 450; hundredths 45.
			hours = ms/(60*60000);ms -= hours*60*60000;
			minutes = ms/60000;ms -= minutes*60000;
			seconds = ms/1000;ms -= seconds*1000;
			hundredths = ms/10;
		}
		else
		{
			d=0;
			// The do-while counts at least one digit, so 0 ms still gives digitCount 1.
			do
			{
				d++;
				ms /= 10;
			}
			while ( ms > 0 );
			digitCount = d;
		}
	}
	public void paint(Graphics g)
	{
		int d, x, y;
		x = this.x;
		y = this.y;

		sheet.looping = animated;

		if ( !showDetailed )
		{
			d = digitCount;
			byte digit;
			// Digits come from timeMillis/10, lowest first, with x moving left by digitSpacing
			// after each one.
			long t = timeMillis/10;
			do
			{
				digit = (byte)(t%10);
				sheet.setFrame(digit);
				sheet.setPosition(x, y);

				sheet.paint(g);
				x	-= digitSpacing;
				t /= 10;
			}		
			while ( (--d) > 0 );
		}
		else
		{
			// xx:xx:xx:xx
			// draw hundredths
			byte digit;
			digit = (byte)(hundredths%10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			x -= digitSpacing;
			
			digit = (byte)(hundredths/10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			// Each separator frame (11 here, 10 further left) gets half a digit step before it and
			// a full step after it.
			x -= digitSpacing/2;
			
			sheet.setFrame(11);
			sheet.setPosition(x, y);
			sheet.paint(g);
			
			x -= digitSpacing;
			
			// draw seconds
			
			digit = (byte)(seconds%10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			x -= digitSpacing;
			
			digit = (byte)(seconds/10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			x -= digitSpacing/2;
			
			sheet.setFrame(10);
			sheet.setPosition(x, y);
			sheet.paint(g);
			
			x -= digitSpacing;
			
			// draw minutes
			
			digit = (byte)(minutes%10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			x -= digitSpacing;
			
			digit = (byte)(minutes/10);
			sheet.setFrame(digit);
			sheet.setPosition(x, y);
			sheet.paint(g);
			x -= digitSpacing/2;
			
			// The hours field and its separator are drawn only when hours is not zero.
			if ( hours != 0 )
			{
				sheet.setFrame(10);
				sheet.setPosition(x, y);
				sheet.paint(g);
				
				x -= digitSpacing;

				// draw hours
				digit = (byte)(hours%10);
				sheet.setFrame(digit);
				sheet.setPosition(x, y);
				sheet.paint(g);
				x -= digitSpacing;
				
				digit = (byte)(hours/10);
				sheet.setFrame(digit);
				sheet.setPosition(x, y);
				sheet.paint(g);
			}
		}
	}
}
