import javax.microedition.lcdui.Graphics;

public class GameScene extends GameBase
{
	Sprite			[] rowSprites;
	int				scrollThreshold;
	/** vertical position at which to draw the 'control panel' */
	protected int		panelTop;

	protected void setupLayout()
	{
		// bounds for the three camera rows
		Camera			C;
		// starting row of the front camera
		int				row;
		panelTop = 0;

		// Cameras are built from 2 down to 0 because each one's top depends on the height of the
		// one above. Example: camera 2 is at 0, camera 1 at 64-8 = 56, and camera 0 at 56+48-16 =
		// 88. panelTop ends at 88+96 = 184, where paint starts the black panel.
		cameras = new Camera[3];
		C = new Camera((byte)2);
			C.cellWidth = 32;
			C.cellHeight = 32;
			C.columns = 4;
			C.rows = 2;
			C.width = MainCanvas.screenWidth;
			C.height = 64;
			C.offsetX = 0;
			C.top = 0;
			C.spacing = 4;
			C.steps = 2;
			C.build(false, true);
			C.setRow(0);
		cameras[2] = C;

		C = new Camera((byte)3);
			C.cellWidth = 16;
			C.cellHeight = 16;
			C.columns = 7;
			C.rows = 6;
			C.width = MainCanvas.screenWidth;
			C.height = 48;
			C.offsetX = 0;
			panelTop = cameras[2].height-8;
			C.top = panelTop;
			C.spacing = 15;
			C.steps = 3;
			C.build(false, true);
			C.setRow(1);
		cameras[1] = C;
		C.setOffset(240, 0);

		C = new Camera((byte)4);
			C.cellWidth = 16;
			C.cellHeight = 16;
			C.columns = 5;
			C.rows = 4;
			C.width = MainCanvas.screenWidth;
			C.height = 96;
			C.offsetX = 0;
			panelTop += cameras[1].height;
			// row is fixed at 1 here, so the 16-pixel overlap is the one applied.
			row = 1;
			if ( row == 0 )
			{
				panelTop -= 4;
			}
			else
			{
				panelTop -= 16;
			}
			C.top = panelTop;
			C.spacing = 16;
			C.steps = 6;
			C.build(false, true);
			C.setRow(row);
		C.setOffset(176, 0);
		cameras[0] = C;
		panelTop += cameras[0].height;

	}
	
	public void run()
	{
		clearState();
		setState((byte)0);
		// The layout must exist before the mascot and pads are placed, since both read cameras[0].
		setupLayout();
		text = MainCanvas.getText(90);
		textWidth = canvas.fontCommand.measureWidth(text);

		// reset the move pattern counters
		streak = 0;
		cycleCount = 0;
		mascot = new Sprite((byte)32, true);
		mascot.coordMode = 0;
		int spacing;
		spacing = 35;
		mascot.setPosition(MainCanvas.centerX, cameras[0].top-15);
		mascot.visible = false;
		mascot.setFrame(0);
		addSprite(mascot, 50);
		moveCount = 0;
		messageTimer = 0;
		message = "";
		// Create the row of pad sprites
		rowSprites = new Sprite[5];
		// This centers five pads spaced 35 apart. With a 176-pixel screen, (176-140)/2 = 18 puts
		// the middle pad at left+88.
		int startX = cameras[0].left+(MainCanvas.screenWidth-(rowSprites.length-1)*spacing)/2;
		for (int i = 0; i < rowSprites.length; i++)
		{
			rowSprites[i] = new Sprite((byte)10, true);
			rowSprites[i].setPosition(startX+spacing*i, rowSprites[i].getFrame()/2);
			rowSprites[i].coordMode = 2;
			addSprite(rowSprites[i], 10);
		}
		// update starts scrolling once the middle pad moves right of this starting distance.
		// updateSprites moves it 6 pixels in states 3 and 5.
		scrollThreshold = rowSprites[2].x-cameras[0].left;
		clock.setTime(0);
		addSprite(clock, 50);
		System.gc();
		setState((byte)8);
		
		levelOver = false;
		pendingAction = -1;
		MainCanvas.keyHeld = false;
	}
	/**
	 * The successor table is indexed by state. Its six states match number keys 1 to 6 (codes 49
	 * to 54), so key code minus 49 is the answer state.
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
	public void onIdle(int timeRemaining)
	{
	}
	
	/** Game events, user input */
	public void handleKey(int keyCode)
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
			// triggerAction sets pendingAction, so each move accepts only one answer.
			if ( resultShown && pendingAction == -1 )
			{
				if ( currentState == canvas.keyCode-49 ) triggerAction(100, false);
				else triggerAction(666, false);
				updateSprites();
				nextEventTime = clock.timeMillis;
				MainCanvas.keyHeld = false;
			}
			break;
		}
		
		switch (keyCode)
		{
		case 1:
			{
				switch (sceneState)
				{
				case 7:
				{
					screen.pause();
					break;
				}
				}
				
				break;
			}
		case 6:
			{
				switch (sceneState)
				{
				case 7:
				{
					screen.resume();
					break;
				}
				}
				
				break;
			}
		case 8:
			{
				switch (sceneState)
				{
				case 7:
					{
						if ( screen.timer == 3000 )
						{
							if ( screen.isReady((byte)-1) )
							{
								if ( !resultShown )
								{
									screen.clearAll();
									screen.setPosition(
											-93/4,
											MainCanvas.screenHeight-94-13-10);
									text = MainCanvas.getText(77);
									textWidth = MainCanvas.fontMenu.measureWidth(text);
									// With pendingAction 100, checkTimeout picks the first move
									// once the clock is past 400 ms: nextEventTime 200 plus the
									// 200 ms gap.
									nextEventTime = 200;
									currentState = 0;
									pendingAction = 100;
									resultShown = true;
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
	public void paint(Graphics graphics)
	{
		++tickCount;
		paintBackground(graphics);
		
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, panelTop, MainCanvas.screenWidth, MainCanvas.screenHeight-panelTop);
		graphics.setColor(0xffce0a);
		// The ring is drawn in two halves, the upper half before the overlay and the lower half
		// after it. The clip is reset first each time because drawText leaves the Graphics clip on
		// the last glyph cell.
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 37, 10, 0, 180);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 36, 9, 0, 180);

		paintOverlay(graphics);

		graphics.setColor(0xffce0a);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 37, 10, 180, 180);
		graphics.drawArc(rowSprites[2].computeX()-18, rowSprites[2].computeY()+25, 36, 9, 180, 180);
		screen.paintSprites(graphics);

		// blinking prompt in the lower right corner
		if ( !resultShown && (tickCount & 1) == 0 && screen.cursor.visible )
		{
			BitmapFont font = canvas.fontCommand;
			font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			font.setPen(MainCanvas.screenWidth-textWidth-5, MainCanvas.screenHeight-font.cellHeight-5-10);
			font.drawText(text, graphics);
		}
		
		if ( resultShown )
		{
			MainCanvas canvas = this.canvas;
			BitmapFont font;
			font = canvas.fontMenu;

			int y;
			y = MainCanvas.centerX-font.cellHeight/2;
			y = cameras[0].top-20;

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			// prompt shown while waiting for an answer
			if ( pendingAction == -1 )
			{
				font.setPen((MainCanvas.screenWidth-textWidth)/2, y-font.cellHeight-10);
				font.drawText(text, graphics);
			}
			// feedback message for the last answer
			
			if ( messageTimer > 0 )
			{
				int w = font.measureWidth(message);
				// messageTimer counts paints, so feedback lasts 15 frames.
				messageTimer--;
				font.setPen((MainCanvas.screenWidth-w)/2, 43);
				font.drawText(message, graphics);
			}

		}

	}
	public void update()
	{
		if ( sceneState != -1 )
		{
			long							timeMillis;
			timeMillis = clock.timeMillis;

			switch (sceneState)
			{
			case 2:
				checkTimeout();
				break;
			case 3:
				// This waits one second after the level ends before showing the outcome. The hit
				// message needs hits to equal the target exactly.
				if ( MainCanvas.lastFrameTime-stateStartTime > 1000 )
				{
					noMisses = misses == 0;
					if ( hits == targetCounts[difficulty] )
					{
						setState((byte)6);
						screen.showMessage(MainCanvas.getText(79), 3000, false);
					}
					else if ( misses == missLimits[difficulty] )
					{
						setState((byte)5);
						screen.showMessage(MainCanvas.getText(80), 3000, true);
					}
				}
				break;
			case 7:
				{
					screen.reset();
					checkTimeout();
				}
				break;
			case 9:
				{
					setState((byte)2);
					screen.showMessage(MainCanvas.getText(2), 3000, false);
					canvas.sound.playNote(0);
					break;
				}
			}
		}

		// Scroll the camera rows; row i scrolls i+1 steps per update
		if ( (rowSprites[2].x-cameras[0].left) > scrollThreshold )
		{
			for (int i = 0; i < cameras.length; i++)
			{
				// cameras[0] scrolls once, [1] twice and [2] three times per update.
				for	(int j = 0; j <= i; j++)
				{
					cameras[i].scroll();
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
			// The first two moves allow 3000 ms. Later moves use the difficulty limit of 2000,
			// 1500 or 1000 ms. A timeout counts as a miss with isError set.
			if (	(timeMillis-lastMoveTime) > timeLimits[difficulty] && moveCount > 1 ||
					(timeMillis-lastMoveTime) > 3000 && moveCount <= 1 )
			{
				nextEventTime = timeMillis;
				triggerAction(666, true);
				updateSprites();
			}
		}
		else if ( pendingAction == 100 || sceneState == 2 )
		{
			// After a hit, the next move waits 200 ms from nextEventTime.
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
		// The middle pad shows the state being left.
		rowSprites[2].setFrame(currentState);

		// pick a random successor of the current state
		int word;
		byte next;
		// nextInt() % n can be negative, so abs keeps the pick in 0 to n-1.
		word = Math.abs((int)(random.nextInt()%nextStates[currentState].length));
		next = (byte)(nextStates[currentState][word]);
		// After several picks from state 4, force a fixed sequence of states
		if ( currentState == 4 && ++streak > 3 )
		{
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
		// State 2 shows mascot frame 6, and a hit advances it to 7.
		mascot.setFrame((currentState+1)*2);
		mascot.visible = true;
		screen.queueMessage(MainCanvas.getText(62+next), 3000, false);
	}
	private void updateSprites()
	{
		int		i;
		int		offset;
		offset = 0;
		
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
					canvas.sound.playNote(6);
					// stateStartTime starts the one-second delay that update checks in state 3.
					setState((byte)3);
					levelOver = true;
					stateStartTime = MainCanvas.lastFrameTime;
				}
				else canvas.sound.playNote(2);
				screen.showMessage(MainCanvas.getText(84), 10, false);
				mascot.visible = false;
				mascot.setFrame(mascot.frame+1);
				messageTimer = 15;
				message = MainCanvas.getText(94);
				break;
			}
		case 666:
			{
					misses++;
					if ( misses >= missLimits[difficulty] )
					{
						canvas.sound.playNote(5);
						setState((byte)3);
						levelOver = true;
						stateStartTime = MainCanvas.lastFrameTime;
					}
					else
					{

						// Picks a text index from 7 to 22.
						screen.showMessage(MainCanvas.getText(7+Math.abs(random.nextInt()%16)), 2500, true);
						canvas.sound.playPing(100);
						canvas.sound.playNote(1);
						messageTimer = 15;
						if ( isError )	message = MainCanvas.getText(95);
						else message = MainCanvas.getText(96);
					}
					break;
			}
		default:
			// pendingAction is set only for 100 and 666.
			return;
		}

		pendingAction = action;
	}
	
}
