/*
 * Holds one drawable object's position, frame and visibility, and paints it through a Component
 * sheet fetched from GameBase by sprite type. paint copies the frame, looping flag, screen
 * position and optional mask onto the sheet just before drawing it. computeX and computeY turn x
 * and y into screen coordinates according to coordMode, using the scene's first camera.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	/**
	 * When true, paint also copies the four mask fields to the sheet.
	 */
	public boolean masked;

	public int maskWidth;
	public int maskHeight;
	public int maskX;
	public int maskY;

	public boolean reversed;

	public short spriteType;

	protected byte drawOrder;

	public short x;
	public short y;

	public byte frame;
	private byte frameOffset;
	public byte frameCount;

	public boolean visible;
	/**
	 * 0 = screen, 1 = both axes wrapped, 2 = camera-relative, 3 = wrapped x with camera-relative
	 * y.
	 */
	public byte coordMode;

	long lastFrameTime;
	long lastStepTime;


	protected Component sheet;

	public boolean animated;


	/**
	 * Leaves sheet unset, and marks spriteType and drawOrder with -1.
	 */
	public Sprite() {
		spriteType = -1;
		drawOrder = -1;
	}

	public Sprite(byte type, boolean animated) {
		spriteType = type;
		sheet = GameBase.getSheet(GameBase.getSheetIndex(type));
		this.animated = animated;
		reversed = false;
		setFrame(0);
		drawOrder = 0;
		frameCount = 0;
		visible = true;
		coordMode = 1;
		masked = false;
	}

	public void paint(Graphics g) {
		if (visible) {
			sheet.setFrame(frameOffset);
			sheet.looping = animated;

			sheet.setPosition(computeX(), computeY());
			sheet.masked = masked;

			if (masked) {
				sheet.maskHeight = maskHeight;
				sheet.maskWidth = maskWidth;
				sheet.maskX = maskX;
				sheet.maskY = maskY;
			}

			sheet.paint(g);
		}

	}

	// screen x for the sprite's coordinate mode
	public int computeX() {
		int x2 = 0;

		switch (coordMode) {

			case 0:
				x2 = x;
			break;

			case 1:
			case 3:

				final int camX = MainCanvas.scene.cameras[0].pixelX;
				// Example with a wrap width of 512 and the camera at 600: camXC is 88. An x of 50
				// gives -38 and stays there, partly off the left edge. An x of 40 gives -48, which
				// is below -40, so it becomes 464.
				int camXC = camX % GameBase.wrapWidth;
				if (camXC < 0) {
					camXC += GameBase.wrapWidth;
				}
				int xw = (x - camXC) % GameBase.wrapWidth;
				if (xw < -40) {
					xw += GameBase.wrapWidth;
				}

				x2 = xw;

			break;

			case 2:

				// Unwrapped: world x minus the camera scroll, plus the view's own x.
				x2 = x - (MainCanvas.scene.cameras[0].pixelX - MainCanvas.scene.cameras[0].viewX);

			break;
		}

		return x2;
	}

	// screen y for the sprite's coordinate mode
	public int computeY() {
		int y2 = 0;

		switch (coordMode) {

			case 0:
				y2 = y;
			break;

			case 1:

				final int camY = MainCanvas.scene.cameras[0].pixelY;
				int camYC = camY % GameBase.wrapHeight;
				if (camYC < 0) {
					camYC += GameBase.wrapHeight;
				}
				int yw = (y - camYC) % GameBase.wrapHeight;
				if (yw < -40) {
					yw += GameBase.wrapHeight;
				}

				y2 = yw;

			break;

			case 2:
			case 3:
				y2 = y - (MainCanvas.scene.cameras[0].pixelY - MainCanvas.scene.cameras[0].viewY);
			break;
		}

		return y2;
	}

	public void setPosition(int ax, int ay) {
		// Both values are cast to short, so they must fit in 16 bits.
		x = (short) ax;
		y = (short) ay;
	}

	public void setFrame(int i) {
		frame = (byte) i;

		// reversed must be set before this call, because only setFrame applies it.
		if (reversed) {
			// Reversed frames count from the sheet's end: with glyphCount 4, frame 0 maps to offset 3.
			frameOffset = (byte) (sheet.glyphCount - frame - 1);
		} else {
			frameOffset = frame;
		}
	}

	public void setSheet(byte sheetIndex) {
		sheet = GameBase.getSheet(sheetIndex);
	}

	public int getMaxFrameHeight() {
		return sheet.maxFrameHeight;
	}

	public int getMaxFrameWidth() {
		return sheet.maxFrameWidth;
	}


}
