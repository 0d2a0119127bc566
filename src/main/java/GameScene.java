/*
 * Runs a timed key-matching round: a random state from 0 to 5 is shown, the player presses the
 * matching number key, and each answer or timeout adds a hit or a penalty until a difficulty-based
 * target or limit ends the round. buildLayers stacks three scrolling cameras and run creates the
 * mascot and five pad sprites. onKeyHeld and checkTimeout pass answers to triggerAction, and
 * chooseNextState picks the next state after a short delay. pendingAction links them: -1 while
 * awaiting an answer, 100 or 666 after one.
 */
import javax.microedition.lcdui.Graphics;

public class GameScene extends GameBase
{
	Sprite			[] rowSprites;
	int				scrollThreshold;
	/** vertical position at which to draw the 'control panel' */
	protected int		panelTop;

	protected void buildLayers()
	{
		// bounds for the three camera rows
		Camera			C;
		// starting row of the front camera
		int				row;
		panelTop = 0;

		// Cameras are stacked top to bottom, each overlapping the one above. With these sizes
		// cameras[2] spans 0 to 64, cameras[1] starts at 64-8=56, cameras[0] at 56+48-16=88, and
		// panelTop ends at 88+96=184.
		cameras = new Camera[3];
		C = new Camera((byte)2);
			C.tileWidth = 32;
			C.tileHeight = 32;
			C.tilesPerRow = 4;
			C.rowCount = 2;
			C.viewWidth = MainCanvas.screenWidth;
			C.viewHeight = 64;
			C.viewX = 0;
			C.viewY = 0;
			C.mapWidth = 4;
			C.mapRows = 2;
			C.setViewSize(false, true);
			C.loadMap(0);
		cameras[2] = C;

		C = new Camera((byte)3);
			C.tileWidth = 16;
			C.tileHeight = 16;
			C.tilesPerRow = 7;
			C.rowCount = 6;
			C.viewWidth = MainCanvas.screenWidth;
			C.viewHeight = 48;
			C.viewX = 0;
			panelTop = cameras[2].viewHeight-8;
			C.viewY = panelTop;
			C.mapWidth = 15;
			C.mapRows = 3;
			C.setViewSize(false, true);
			C.loadMap(1);
		cameras[1] = C;
		C.setOrigin(240, 0);

		C = new Camera((byte)4);
			C.tileWidth = 16;
			C.tileHeight = 16;
			C.tilesPerRow = 5;
			C.rowCount = 4;
			C.viewWidth = MainCanvas.screenWidth;
			C.viewHeight = 96;
			C.viewX = 0;
			panelTop += cameras[1].viewHeight;
			// row is fixed at 1, so 16 is subtracted and map 1 is loaded.
			row = 1;
			if ( row == 0 )
			{
				panelTop -= 4;
			}
			else
			{
				panelTop -= 16;
			}
			C.viewY = panelTop;
			C.mapWidth = 16;
			C.mapRows = 6;
			C.setViewSize(false, true);
			C.loadMap(row);
		C.setOrigin(176, 0);
		cameras[0] = C;
		panelTop += cameras[0].viewHeight;

	}
	
	public void run()
	{
		resetState();
		setState((byte)0);
		buildLayers();
		label = MainCanvas.getText(90);
		labelWidth = canvas.fontCommand.measureWidth(label);

		// reset the move pattern counters
		streak = 0;
		cycleCount = 0;
		mascot = new Sprite((byte)32, true);
		mascot.coordMode = 0;
		int spacing;
		spacing = 35;
		mascot.setPosition(MainCanvas.centerX, cameras[0].viewY-15);
		mascot.visible = false;
		mascot.setFrame(0);
		addSprite(mascot, 50);
		moveCount = 0;
		messageTimer = 0;
		message = "";
		// Create the row of pad sprites
		rowSprites = new Sprite[5];
		// Centres five pads 35 px apart: on a 240 px screen the span is 4*35=140, so the pads sit
		// at pixelX+50, +85, +120, +155 and +190.
		int startX = cameras[0].pixelX+(MainCanvas.screenWidth-(rowSprites.length-1)*spacing)/2;
		for (int i = 0; i < rowSprites.length; i++)
		{
			rowSprites[i] = new Sprite((byte)10, true);
			rowSprites[i].setPosition(startX+spacing*i, rowSprites[i].getMaxFrameHeight()/2);
			rowSprites[i].coordMode = 2;
			addSprite(rowSprites[i], 10);
		}
		// refresh starts scrolling once the middle pad moves right of this starting distance.
		// updateSprites moves it 6 pixels in states 3 and 5.
		scrollThreshold = rowSprites[2].x-cameras[0].pixelX;
		clock.setTime(0);
		addSprite(clock, 50);
		System.gc();
		setState((byte)8);
		
		finished = false;
		pendingAction = -1;
		MainCanvas.keyHeld = false;
	}
	/**
	 * Row s lists the states that may follow state s; states 3 and 5 lead only to 4, and 4 only to
	 * 0 unless chooseNextState forces a sequence.
	 */
	private byte [] [] 	nextStates = new byte [] [] {{1,4},{0,2,4},{1,4},{4},{0},{4}};
	private int			currentState;
	private int			pendingAction;
	/** counts picks made from state 4 before a forced sequence of states is used */
	private byte		streak;
	private byte		cycleCount;
	private long 		lastMoveTime;
	private long		nextEventTime;
	private int			moveCount;
	private int			messageTimer;
	private String		message;
	private int			[] timeLimits = new int [] {2000, 1500, 1000};
	private int			[] targetCounts = new int [] {20, 30, 40};
	Sprite				mascot;
	public void onKey(int action)
	{
	}
	
	/** Game events, user input */
	public void onKeyHeld(int action)
	{
		// Number keys 1-6 answer the current move while no answer is pending
		switch (canvas.keyCode)
		{
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
			// Key codes 49 to 54 are the characters '1' to '6', so key '1' answers state 0. A
			// match is action 100 and anything else is 666. Stamping nextEventTime makes
			// checkTimeout wait 200 ms before the next move.
			if ( active && pendingAction == -1 )
			{
				if ( currentState == canvas.keyCode-49 ) triggerAction(100, false);
				else triggerAction(666, false);
				updateSprites();
				nextEventTime = clock.timeMillis;
				MainCanvas.keyHeld = false;
			}
			break;
		}
		
		switch (action)
		{
		case 1:
			{
				switch (state)
				{
				case 7:
				{
					panel.scrollUp();
					break;
				}
				}
				
				break;
			}
		case 6:
			{
				switch (state)
				{
				case 7:
				{
					panel.scrollDown();
					break;
				}
				}
				
				break;
			}
		case 8:
			{
				switch (state)
				{
				case 7:
					{
						if ( panel.lastStepTime == 3000 )
						{
							if ( panel.requestState((byte)-1) )
							{
								if ( !active )
								{
									panel.layoutItems();
									panel.setCursorPosition(
											-93/4,
											MainCanvas.screenHeight-94-13-10);
									label = MainCanvas.getText(77);
									labelWidth = MainCanvas.fontMenu.measureWidth(label);
									// With nextEventTime 200 and pendingAction 100, checkTimeout
									// calls chooseNextState once the clock passes 400 ms.
									nextEventTime = 200;
									currentState = 0;
									pendingAction = 100;
									active = true;
								}
								MainCanvas.keyHeld = false;
							}
						}
						break;
					}
				}
			}
		}
	}
	public void render(Graphics graphics)
	{
		++timer;
		renderLayers(graphics);
		
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, panelTop, MainCanvas.screenWidth, MainCanvas.screenHeight-panelTop);
		graphics.setColor(0xffce0a);
		// The ellipse around the middle pad is drawn in two halves: the upper arc before renderHud
		// and the lower arc after it, so whatever renderHud paints lies between them.
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 37, 10, 0, 180);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 36, 9, 0, 180);

		renderHud(graphics);

		graphics.setColor(0xffce0a);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 37, 10, 180, 180);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 36, 9, 180, 180);
		panel.paint(graphics);

		// blinking prompt in the lower right corner
		if ( !active && (timer & 1) == 0 && panel.cursor.visible )
		{
			// Drawn only on even timer values, so the prompt blinks every other frame.
			BitmapFont font = canvas.fontCommand;
			font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			font.setPosition(MainCanvas.screenWidth-labelWidth-5, MainCanvas.screenHeight-font.cellHeight-5-10);
			font.drawText(label, graphics);
		}
		
		if ( active )
		{
			BitmapFont font;
			font = canvas.fontMenu;

			int y;
			y = cameras[0].viewY-20;

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			// prompt shown while waiting for an answer
			if ( pendingAction == -1 )
			{
				font.setPosition((MainCanvas.screenWidth-labelWidth)/2, y-font.cellHeight-10);
				font.drawText(label, graphics);
			}
			// feedback message for the last answer
			
			if ( messageTimer > 0 )
			{
				// triggerAction sets messageTimer to 15, and each render lowers it by one, so a
				// message stays for 15 frames.
				int w = font.measureWidth(message);
				messageTimer--;
				font.setPosition((MainCanvas.screenWidth-w)/2, 43);
				font.drawText(message, graphics);
			}

		}

	}
	public void refresh()
	{
		if ( state != -1 )
		{
			switch (state)
			{
			case 2:
				checkTimeout();
				break;
			case 3:
				// Waits more than one second after lastTick, then goes to state 6 if the target
				// was reached or to state 5 if the penalty limit was.
				if ( MainCanvas.lastFrameTime-lastTick > 1000 )
				{
					perfect = penalty == 0;
					if ( hits == targetCounts[difficulty] )
					{
						setState((byte)6);
						panel.show(MainCanvas.getText(79), 3000, false);
					}
					else if ( penalty == penaltyLimits[difficulty] )
					{
						setState((byte)5);
						panel.show(MainCanvas.getText(80), 3000, true);
					}
				}
				break;
			case 7:
				{
					panel.updateState();
					checkTimeout();
				}
				break;
			case 9:
				{
					setState((byte)2);
					panel.show(MainCanvas.getText(2), 3000, false);
					canvas.sound.playNote(0);
					break;
				}
			}
		}

		// Scroll the camera rows; row i scrolls i+1 steps per update
		if ( (rowSprites[2].x-cameras[0].pixelX) > scrollThreshold )
		{
			// Camera i scrolls i+1 times, so cameras[0] moves one step, cameras[1] two and
			// cameras[2] three per refresh while the middle pad is past scrollThreshold.
			for (int i = 0; i < cameras.length; i++)
			{
				for	(int j = 0; j <= i; j++)
				{
					cameras[i].scrollRight();
				}
			}
		}

	}

	/** Count a miss when no answer came in time, or move on after an answer */
	private void checkTimeout()
	{
		long timeMillis;
		timeMillis = clock.timeMillis;

		if ( pendingAction == -1 )
		{
			// The first two moves get a flat 3000 ms; later moves get timeLimits[difficulty], for
			// example 1500 ms at difficulty 1. A timeout counts as a miss with isError true.
			if (	(timeMillis-lastMoveTime) > timeLimits[difficulty] && moveCount > 1 ||
					(timeMillis-lastMoveTime) > 3000 && moveCount <= 1 )
			{
				nextEventTime = timeMillis;
				triggerAction(666, true);
				updateSprites();
			}
		}
		else if ( pendingAction == 100 || state == 2 )
		{
			// After a correct answer, or any answer in state 2, the next state comes 200 ms after
			// nextEventTime; a miss outside state 2 leaves pendingAction at 666 and no move is
			// chosen here.
			if ( timeMillis-nextEventTime > 200 )
			{
				messageTimer = 0;
				chooseNextState();
				moveCount++;
				lastMoveTime = timeMillis;
			}
		}
	}
	/** Randomly select next ACTION state */
	private void chooseNextState()
	{
		rowSprites[2].setFrame(currentState);

		// pick a random successor of the current state
		int choice;
		byte next;
		// nextInt can be negative, so the remainder is made non-negative; for currentState 1 the
		// row {0,2,4} gives a choice of 0 to 2.
		choice = Math.abs(random.nextInt()%nextStates[currentState].length);
		next = nextStates[currentState][choice];
		// After several picks from state 4, force a fixed sequence of states
		if ( currentState == 4 && ++streak > 3 )
		{
			// This block runs only from state 4, so cycleCount alone picks the state: 0 gives 3,
			// then odd counts give 5 and even counts give 3, up to count 5. At 6 both counters
			// reset and the random pick stands. Until then streak stays above 3, so every visit to
			// 4 is forced.
			if ( cycleCount > 5 )
			{
				streak = 0;
				cycleCount = 0;
			}
			else
			{
				if ( cycleCount == 0 )	next = 3;
				else
				{
					switch (currentState)
					{
					case 3:
					case 5:
						next = 4;
						break;
					case 4:
						if (	(cycleCount & 0x1) == 0 ) next = 3;
						else next = 5;
						break;
					}
				}
				cycleCount++;
			}
		}
		
		currentState = next;
		pendingAction = -1;
		// Each state owns a pair of mascot frames, for example frame 6 for state 2; a hit in
		// triggerAction moves to the next frame.
		mascot.setFrame((currentState+1)*2);
		mascot.visible = true;
		panel.showInstant(MainCanvas.getText(62+next), 3000, false);
	}
	private void updateSprites()
	{
		int		i;
		int		offset;
		offset = 0;
		
		// On an answer that is not a miss in states 3 and 5, every pad moves 6 px right, which
		// lets refresh start scrolling. On a miss the middle pad shows frame 6 instead.
		if ( (currentState == 3 || currentState == 5) && pendingAction != 666 ) offset = 6;
		
		for (i = 0; i < rowSprites.length; i++)
		{
			if ( i == 2 && pendingAction == 666 )
			{
				rowSprites[i].setFrame(6);
			}
			else
			{
				rowSprites[i].setFrame(currentState);
				rowSprites[i].x += offset;
			}
		}
	}
	
	private void			triggerAction(int action, boolean isError)
	{
		switch (action)
		{
		case 100:
			{
				hits++;
				if ( hits >= targetCounts[difficulty] )
				{
					// Reaching the target sets state 3 and lastTick, so refresh decides the
					// outcome one second later.
					canvas.sound.playNote(6);
					// lastTick starts the one-second delay that refresh checks in state 3.
					setState((byte)3);
					finished = true;
					lastTick = MainCanvas.lastFrameTime;
				}
				else canvas.sound.playNote(2);
				panel.show(MainCanvas.getText(84), 10, false);
				mascot.visible = false;
				mascot.setFrame(mascot.frame+1);
				messageTimer = 15;
				message = MainCanvas.getText(94);
				break;
			}
		case 666:
			{
					penalty++;
					if ( penalty >= penaltyLimits[difficulty] )
					{
						canvas.sound.playNote(5);
						setState((byte)3);
						finished = true;
						lastTick = MainCanvas.lastFrameTime;
					}
					else
					{

						// Picks one of the 16 texts starting at index 7.
						panel.show(MainCanvas.getText(7+Math.abs(random.nextInt()%16)), 2500, true);
						canvas.sound.ping(100);
						canvas.sound.playNote(1);
						messageTimer = 15;
						if ( isError )	message = MainCanvas.getText(95);
						else message = MainCanvas.getText(96);
					}
					break;
			}
		default:
			return;
		}

		pendingAction = action;
	}
	
}
