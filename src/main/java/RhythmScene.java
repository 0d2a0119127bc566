/*
 * Runs a timed two-lane rhythm level. run builds three parallax camera layers, expands the
 * difficulty's compressed pattern into one entry per note, places the note sprites and the two
 * lane figures, then leaves the work to refresh, render and onKeyHeld. Each entry is either a key
 * prompt (-1 or 11), answered with a number key that matches a random target, or a timing bar
 * (14), answered with the action 8 key while a moving cursor is inside a zone. startNote opens an
 * entry, resolveHit records a hit or a miss, and advanceLane moves on to the next entry and
 * switches lanes. These steps share phase, patternIndex, activeLane and laneBaseX, and refresh
 * scrolls the cameras whenever laneBaseX runs ahead of the first camera.
 */
import javax.microedition.lcdui.Graphics;

public class RhythmScene extends GameBase {
	/**
	 * Screen y where the level art ends. buildLayers sets it and render fills everything below it
	 * with black.
	 */
	protected int clipTop;

	/**
	 * Index 0 plays the 14 and -1 entries and index 1 plays the 11 entries. advanceLane hides the
	 * old lane and shows the new one.
	 */
	protected Sprite[] lanes;
	/**
	 * Starting gap between laneBaseX and the first camera's pixelX. refresh scrolls only while the
	 * current gap is larger than this.
	 */
	protected int scrollOrigin;
	protected int laneBaseX;
	protected byte activeLane;

	/**
	 * Expanded entries, one per step, built by run from patterns[difficulty]. Every value is -1,
	 * 11 or 14.
	 */
	protected byte[] pattern;
	protected int patternIndex;

	/**
	 * Milliseconds a key prompt may wait before updateCursor counts it as an unanswered miss,
	 * indexed by difficulty.
	 */
	private int[] missTimeouts = new int[] { 2000, 1500, 1000 };

	/**
	 * Set by startNote and compared with keyCode - 49, so a value of 1 is answered by key code 50.
	 */
	private int targetKey;

	// -1 while waiting for input, otherwise the last result (100 hit, 666 miss)
	private int phase;

	/**
	 * Clock time at which the current entry opened. The key-prompt timeout is measured from here.
	 */
	private long lastEventTime;
	private long phaseStartTime;

	/**
	 * Set by updateCursor while the cursor overlaps a zone. These flags decide whether an action 8
	 * press hits, and which colour each zone is drawn in.
	 */
	private boolean inLeftZone;
	private boolean inRightZone;

	// 1 outside the zones, 2 inside a zone, 0 after a hit
	private int hitState;
	/**
	 * True from the moment startNote opens a key prompt until a number key answers it, so each
	 * prompt takes only one answer.
	 */
	private boolean pendingKey;

	/**
	 * Clock time of the last cursor step. A new step needs more than 10 ms to have passed.
	 */
	private long lastMoveTime;

	/**
	 * Pixels per cursor step. The sign gives the direction, and it flips at the track ends.
	 */
	private int moveStep = 5;

	// track coordinates
	private int leftZoneX;
	private int rightZoneX;
	private int cursorX;

	private int trackWidth;
	private int trackLeft;
	private int trackY;
	private int zoneWidth;
	private int cursorWidth;

	// arrow
	private Sprite leftArrow;
	private Sprite rightArrow;
	private Sprite rollArrow;



	/**
	 * Frames left to show message. render decrements it once per frame.
	 */
	private int messageTimer;
	private String message;


	/**
	 * Counts camera scroll steps across refresh calls, so the slower layers move only on every
	 * second or third step.
	 */
	protected byte scrollStepCount;


	// [0] = entry count; from index 2: (type, count) pairs,
	// -10 n starts a block repeated n times, -20 ends it
	private byte[][] patterns = new byte[][] { {
		25,
		2, 14,

		10, 11, 3, -10, 2, 14,
			3, -1, 1, 14, 2, -20
	}, {
		43,
		10, 14, 3, -10, 4, -1, 1, 14,
		3, -20,

		11, 3, 14, 3, -10, 6, -1,
			1, 14, 2, -20
	}, {
		59,
		20, 14, 1, -10, 10, -1, 1, 14, 2, -20,
		11, 3, 14, 2, -10, 10, -1,
				1, 14, 1, -20,
		14, 3
		} };

	/**
	 * Lane frame saved by a miss. It is restored when play resumes from state 7.
	 */
	private byte savedLaneStep;


	//VISUAL

	protected void buildLayers() {
		clipTop = 0;
		int mapIndex = 0;

		// Layers are built far to near because each layer's viewY is derived from the one built
		// before it.
		cameras = new Camera[3];

		//FAR LAYER
		Camera camera = new Camera((byte) 2);
		camera.tileWidth = 32;
		camera.tileHeight = 32;

		camera.tilesPerRow = 4;

		camera.rowCount = 2;

		camera.viewWidth = MainCanvas.screenWidth;
		camera.viewHeight = 64;
		camera.viewX = 0;
		camera.viewY = 0;

		camera.mapWidth = 4;
		camera.mapRows = 2;

		camera.setViewSize(false, true);
		camera.loadMap(mapIndex);
		// Stored at index 2, so that cameras[0] ends up as the near layer.
		cameras[2] = camera;


		//MID LAYER
		camera = new Camera((byte) 3);
		camera.tileWidth = 16;
		camera.tileHeight = 16;

		camera.tilesPerRow = 7;

		camera.rowCount = 6;
		camera.viewWidth = MainCanvas.screenWidth;
		camera.viewHeight = 48;
		camera.viewX = 0;
		// Overlaps the far layer by 8 pixels: 64 - 8 = 56.
		camera.viewY = cameras[2].viewHeight - 8;

		camera.mapWidth = 15;
		camera.mapRows = 3;

		camera.setViewSize(false, true);
		camera.loadMap(mapIndex);
		cameras[1] = camera;

		camera.setOrigin(240, 0);


		//NEAR LAYER
		camera = new Camera((byte) 4);
		camera.tileWidth = 16;
		camera.tileHeight = 16;

		camera.tilesPerRow = 5;

		camera.rowCount = 4;
		camera.viewWidth = MainCanvas.screenWidth;
		camera.viewHeight = 96;
		camera.viewX = 0;
		// With mapIndex 0 this is 56 + 48 - 5 = 99.
		camera.viewY = cameras[1].viewY + cameras[1].viewHeight - (mapIndex == 0 ? 5 : 16);

		camera.mapWidth = 16;
		camera.mapRows = 6;

		camera.setViewSize(false, true);
		camera.loadMap(mapIndex);

		camera.setOrigin(176, 0);

		cameras[0] = camera;	// primary camera, used for sprite positions


		// 99 + 96 = 195; render fills everything below this line with black.
		clipTop = cameras[0].viewY + cameras[0].viewHeight;
	}

	/**
	 * Sets up a level from scratch. The order matters: the track, arrows and lanes are placed from
	 * cameras[0], which exists only after buildLayers, and the note sprites are placed from
	 * laneBaseX.
	 */
	public void run() {

		resetState();
		setState((byte) 0);

		buildLayers();


		//LABELS, RESOURCES

		label = MainCanvas.getText(90);
		// Measured with fontCommand because render draws this label with fontCommand until the
		// level starts. Once the level starts, onKeyHeld swaps in another label measured with
		// fontMenu.
		labelWidth = canvas.fontCommand.measureWidth(label);

		inLeftZone = false;
		inRightZone = false;


		//STATE

		hitState = 1;

		// updateCursor counts this down once per call while the level is active. The cursor stays
		// still until it reaches 0.
		MainCanvas.pauseTimer = 20;

		pendingKey = false;
		messageTimer = 0;
		message = "";


		//VARIABLES

		// track coordinates
		trackWidth = MainCanvas.screenWidth / 3;
		// With a 240-pixel screen, the track is 80 wide and starts at x 80.
		trackLeft = (MainCanvas.screenWidth - trackWidth) / 2;
		trackY = cameras[0].viewY - 10;
		// For that track, difficulties 0 and 1 give 3 * 80 / 12 = 20-pixel zones and difficulty 2
		// gives 2 * 80 / 12 = 13.
		switch (difficulty) {
			case 0:
				zoneWidth = 1 * 3 * trackWidth / 12;
			break;
			case 1:
				zoneWidth = 1 * 3 * trackWidth / 12;
			break;
			case 2:
				zoneWidth = 2 * trackWidth / 12;
			break;
		}
		cursorWidth = 2;
		// The two zones split the spare width into three equal gaps. With 20-pixel zones the gap
		// is (80 - 40) / 3 = 13, so the left zone starts at 93 and the right zone at 93 + 20 + 13
		// = 126.
		leftZoneX = trackLeft + (trackWidth - 2 * zoneWidth) / 3;
		rightZoneX = leftZoneX + zoneWidth + (trackWidth - 2 * zoneWidth) / 3;
		cursorX = trackLeft;


		//ITEMS

		// left arrow
		leftArrow = new Sprite((byte) 30, true);
		// coordMode 0 places the arrows in fixed screen coordinates.
		leftArrow.coordMode = 0;
		leftArrow.setPosition(MainCanvas.centerX, (trackY - 20));
		leftArrow.visible = false;
		leftArrow.setFrame(0);
		addSprite(leftArrow, 50);

		// right arrow
		rightArrow = new Sprite((byte) 31, true);
		rightArrow.coordMode = 0;
		rightArrow.setPosition(MainCanvas.centerX, (trackY - 30));
		rightArrow.visible = false;
		rightArrow.setFrame(0);
		addSprite(rightArrow, 50);

		// roll arrow
		rollArrow = new Sprite((byte) 32, true);
		rollArrow.coordMode = 0;
		rollArrow.setPosition(MainCanvas.centerX, (cameras[0].viewY - 20));
		rollArrow.visible = false;
		rollArrow.setFrame(0);
		addSprite(rollArrow, 50);


		//LANES
		int laneY = -2;

		// World x of the lane figures, taken from the near camera so that they start at
		// mid-screen.
		laneBaseX = cameras[0].pixelX + MainCanvas.centerX - 13;

		lanes = new Sprite[2];

		Sprite npc = new Sprite((byte) 13, false);
		// coordMode 2 makes the lanes move with camera 0 as it scrolls.
		npc.coordMode = 2;
		npc.setPosition(laneBaseX, laneY);
		npc.setFrame(1);
		lanes[0] = npc;
		addSprite(npc, 10);
		activeLane = 0;

		Sprite pc = new Sprite((byte) 12, false);
		pc.coordMode = 2;
		pc.setPosition(laneBaseX, laneY + 35);
		pc.visible = false;
		lanes[1] = pc;
		addSprite(pc, 10);

		scrollOrigin = laneBaseX - cameras[0].pixelX;


		//PATTERN

		byte[] patternBuffer = patterns[difficulty];
		// Entry 0 of the source gives the expanded length, so it must equal the total produced by
		// the loop below.
		pattern = new byte[patternBuffer[0]];

		byte countdownValue = 0;
		byte loopBodyStart = 0;

		byte filled = 0;
		int noteWidth = 20;
		int xPos = laneBaseX + 9;

		// Decoding starts at index 2, so index 1 is never read. For the first pattern the loop
		// yields ten 14s, three 11s, then a block of three 14s, one -1 and two 14s played twice:
		// 10 + 3 + 6 + 6 = 25.
		for (byte i = 2; i < patternBuffer.length; i++) {
			switch (patternBuffer[i]) {

				// Only one block start and one counter are kept, so a block inside another block
				// would overwrite them.
				case -10:	// block start, next byte is the repeat count
					i++;
					loopBodyStart = i;
					countdownValue = patternBuffer[i];
				break;

				case -20:	// block end
					// Jumping back to the count byte lets the loop's i++ land on the first pair of
					// the block body. Once the counter hits 0, decoding carries on past -20.
					countdownValue--;
					if (countdownValue > 0) {
						i = loopBodyStart;
					}
				break;


				case -1:
				case 11:
				case 14:

					byte length = patternBuffer[i + 1];

					byte ii = 0;
					while (ii < length) {
						pattern[filled++] = patternBuffer[i];
						ii++;
					}

					// offset x
					if (patternBuffer[i] == 11) {
						xPos += length * noteWidth;
					} else {
						xPos += noteWidth * length;
						// A run that directly follows 11s gets two extra note widths of spacing.
						if ((filled - length - 1) >= 0 && pattern[filled - length - 1] == 11) {
							xPos += noteWidth * 2;
						}
					}

					i++;
				break;
			}
		}

		int upperNoteY = 10;

		int index = pattern.length;

		// note sprites, placed from the last entry back to the first

		while (index > 0) {
			switch (pattern[--index]) {

				case -1:
					// A rest takes a slot but gets no sprite.
					xPos -= noteWidth;
				break;


				case 11:
				case 14:

					Sprite note = new Sprite(pattern[index], false);
					note.coordMode = 2;

					// determine display position
					int noteX;
					int noteY;
					int layer;

					if (pattern[index] == 14) {
						// The lower row sits at 10 + 24 + 6 = 40 on layer 8, behind the lanes on
						// layer 10. The 11 notes sit at y 10 on layer 12, in front of them.
						noteY = upperNoteY + 24 + 6;
						if ((index + 1) < pattern.length && pattern[index + 1] == 11) {
							// Where the row changes, the gap added in the forward pass is taken
							// back.
							noteX = xPos -= noteWidth * 2;
						} else {
							noteX = xPos -= noteWidth;
						}
						layer = 10 - 2;
					} else {
						noteY = upperNoteY;
						if ((index + 1) < pattern.length && pattern[index + 1] == 14) {
							noteX = xPos -= noteWidth * 2;
						} else {
							noteX = xPos -= noteWidth;
						}
						layer = 10 + 2;
					}
					note.setPosition(noteX, noteY);

					addSprite(note, layer);
				break;
			}
		}


		//INITIALIZATION

		patternIndex = 0;

		// lastEventTime and phaseStartTime are read from this clock, so it restarts at 0 for the
		// level.
		clock.setTime(0L);
		addSprite(clock, 50);

		// Called after every addSprite so the draw order reflects all the layers.
		sortSprites();

		setState((byte) 8);

		finished = false;
		// Clears any key press made during setup.
		MainCanvas.keyHeld = false;
	}

	/**
	 * Number keys 49 to 57 answer key prompts. Every other key is handled by its action.
	 */
	public void onKeyHeld(int action) {
		switch (canvas.keyCode) {

			// number keys 1-9
			case 49:	case 50:	case 51:
			case 52:	case 53:	case 54:
			case 55:	case 56:	case 57:


				// During a timing bar, or while a result is showing, a number key breaks out of
				// this switch and is handled by its action below instead.
				if (pattern[patternIndex] == 14 || phase != -1) {
					break;
				}

				if (pendingKey) {
					// Code 49 is index 0. For example, targetKey 2 is answered by code 51.
					if (targetKey == canvas.keyCode - 49) {
						resolveHit(100, false);
					} else {
						resolveHit(666, false);
					}
					pendingKey = false;
				}

				MainCanvas.keyHeld = false;
			return;
		}

		switch (action) {

			case 1:

				switch (state) {
					case 7:
						panel.scrollUp();
					break;
				}

			break;

			case 6:

				switch (state) {
					case 7:
						panel.scrollDown();
					break;
				}

			break;

			case 8:

				switch (state) {
					case 2:
					break;

					case 7:
						// Leaving state 7 either starts the level (the first time) or resumes
						// after a miss, restoring the lane frame that was saved.
						if (panel.lastStepTime == 3000 && panel.requestState((byte) -1)) {

							if (!active) {
								startNote();

								panel.layoutItems();

								label = MainCanvas.getText(77);
								labelWidth = canvas.fontMenu.measureWidth(label);

								active = true;
							} else if (!finished) {
								lanes[activeLane].setFrame(savedLaneStep);
							}

							MainCanvas.keyHeld = false;
						}
					break;

					default:
						return;
				}

				// Action 8 scores a timing bar only while waiting for input and after pauseTimer
				// has run out. A press during the pause is cleared without scoring.
				if (MainCanvas.keyHeld && phase == -1 && pattern[patternIndex] == 14) {
					if (MainCanvas.pauseTimer <= 0) {
						if (inLeftZone || inRightZone) {
							// Setting 0 stops updateCursor from counting a miss when the cursor
							// later leaves the zone.
							hitState = 0;
							resolveHit(100, false);
						} else {
							resolveHit(666, false);
						}
					}
					MainCanvas.keyHeld = false;
				}

				break;
		}
	}


	/**
	 * Per-frame update for the current entry: it times out key prompts, and moves and zone-tests
	 * the timing-bar cursor.
	 */
	private void updateCursor() {

		long now = clock.timeMillis;

		if (MainCanvas.pauseTimer > 0 && active) {
			MainCanvas.pauseTimer--;
		}

			switch (pattern[patternIndex]) {
				case -1:
				case 11:
					// For example, difficulty 2 allows 1000 ms. After that, an unanswered prompt
					// becomes resolveHit(666, true).
					if (phase == -1 && now - lastEventTime > missTimeouts[difficulty]) {
						resolveHit(666, true);
					}
				break;

				case 14:

					if (now - lastMoveTime > 10 && phase != 666) {
						lastMoveTime = now;

						// Reverses before the step would leave the track. With the track at 80 to
						// 160, a cursor at 155 moving +5 would reach 162 > 160, so the step
						// becomes -5.
						if ((cursorX + moveStep < trackLeft) || (cursorX + cursorWidth + moveStep > trackLeft + trackWidth)) {
							moveStep = -moveStep;
						}

						if (MainCanvas.pauseTimer <= 0) {
							cursorX += moveStep;
						}

						// Each zone test is widened by one step on the side the cursor moves away
						// from. The cursor still counts as inside for one step after it has passed
						// the zone edge.
						if (cursorX + cursorWidth - (moveStep < 0 ? moveStep : 0) > leftZoneX && cursorX < leftZoneX + zoneWidth + (moveStep > 0 ? moveStep : 0)) {
							if (hitState != 0) {
								hitState = 2;
							}
							inLeftZone = true;
						} else if (cursorX + cursorWidth - (moveStep < 0 ? moveStep : 0) > rightZoneX && cursorX < rightZoneX + zoneWidth + (moveStep > 0 ? moveStep : 0)) {
							if (hitState != 0) {
								hitState = 2;
							}
							inRightZone = true;
						} else {
							inLeftZone = false;
							inRightZone = false;

							// Leaving a zone without a hit (hitState still 2) counts as an
							// unanswered miss.
							if (hitState == 2) {
								resolveHit(666, true);
							}

							hitState = 1;
						}

					}

					Sprite lane = lanes[activeLane];
					// The lane figure steps from frame 0 to 1 after 200 ms.
					if (lane.frame == 0 && MainCanvas.lastFrameTime - lane.lastStepTime > 200) {
						lane.lastStepTime = MainCanvas.lastFrameTime;
						lane.setFrame(lane.frame + 1);
					}
				break;
			}
	}

	private void startNote() {
		// Opens the entry at patternIndex: the roll arrow for key prompts, the left arrow for
		// timing bars. It then waits for input with a fresh prompt timer.
		switch (pattern[patternIndex]) {

			case -1:
			case 11:
				leftArrow.visible = false;
				rightArrow.visible = false;
				rollArrow.visible = true;

				// For example, nextInt 17 gives 17 % 8 + 1 = 2, roll-arrow frame (2 + 1) * 2 = 6,
				// answered by key code 51.
				targetKey = Math.abs(random.nextInt()) % 8 + 1;
				rollArrow.setFrame((targetKey + 1) * 2);

				pendingKey = true;
			break;

			case 14:
				leftArrow.visible = true;
				rollArrow.visible = false;
			break;
		}

		phase = -1;

		lastEventTime = clock.timeMillis;
	}


	// result: 100 = hit, 666 = miss
	private void resolveHit(int result, boolean unanswered) {

		// A non-negative phase blocks further input until refresh opens the next entry 200 ms
		// after phaseStartTime.
		phase = result;

		phaseStartTime = clock.timeMillis;

		Sprite lane = lanes[activeLane];

		switch (phase) {
			case 666:
				// Saved so that resuming from state 7 can undo the stumble frame set below.
				savedLaneStep = lane.frame;
				if (activeLane == 1) {
					lane.setFrame(2);
				} else {
					lane.setFrame(3);
				}

				// Reaching the difficulty's penalty limit ends the level at once. Below the limit,
				// play continues with a panel message.
				if (++penalty == penaltyLimits[difficulty]) {

					canvas.sound.playNote(5);
					setState((byte) 3);
					finished = true;

					lastTick = MainCanvas.lastFrameTime;

				} else {
					// abs(nextInt % 16) is 0 to 15, so one of texts 7 to 22 is shown.
					panel.show(MainCanvas.getText(7 + Math.abs(random.nextInt() % 16)), 2500, true);
					canvas.sound.ping(100);
					canvas.sound.playNote(1);

					canvas.sound.flush();

					messageTimer = 15;

					if (unanswered) {
						message = MainCanvas.getText(95);
					} else {
						message = MainCanvas.getText(96);
					}

				}
			break;

			case 100:

				messageTimer = 15;
				message = MainCanvas.getText(94);

				switch (activeLane) {

					case 0:
						// A hit on a rest entry restarts the timing bar and moves the lane 20
						// pixels.
						if (pattern[patternIndex] == -1) {
							cursorX = trackLeft;
							hitState = 1;
							MainCanvas.pauseTimer = 10;

							lane.x += 20;
						}

						lane.frame++;

						// At frame 2, lane 0 hands over if a rest follows or this is the last
						// entry. Past frame 2 it always hands over. Otherwise it stays and opens
						// the next timing bar.
						if (lane.frame == 2 && patternIndex < pattern.length - 1 && pattern[patternIndex + 1] == -1) {
							leftArrow.visible = false;
							rightArrow.visible = false;

							lane.lastStepTime = MainCanvas.lastFrameTime;
							advanceLane();
						} else if (lane.frame == 2 && patternIndex == pattern.length - 1) {
							advanceLane();
						} else if (lane.frame > 2) {
							lane.lastStepTime = MainCanvas.lastFrameTime;
							advanceLane();
						} else {
							startNote();
						}

						if (pattern[patternIndex] != 14) {
							leftArrow.visible = false;
							rightArrow.visible = false;
						}
						lane.setFrame(lane.frame);
					break;

					case 1:
						// Lane 1 alternates between frames 0 and 1, moves 6 pixels per hit, and
						// hands over after its third hit, counted in frameCount.
						if (++lane.frame > 1) {
							lane.frame = 0;
						}

						lane.x += 6;
						lane.frameCount++;
						if (lane.frameCount == 3) {

							advanceLane();

							// The cursor resets only if advanceLane switched to lane 0. At the
							// last entry activeLane is left unchanged.
							if (activeLane == 0) {
								cursorX = trackLeft;
								hitState = 1;
								MainCanvas.pauseTimer = 10;
							}
						}
						lane.setFrame(lane.frame);

						rollArrow.visible = false;
						rollArrow.setFrame(rollArrow.frame + 1);

						messageTimer = 15;
						message = MainCanvas.getText(94);
					break;
				}

				canvas.sound.playNote(2);

				canvas.sound.flush();

				panel.show(MainCanvas.getText(84), 0, false);

				// Moving laneBaseX past scrollOrigin is what makes refresh scroll the cameras.
				laneBaseX = lanes[activeLane].x;

			break;
		}
	}


	public void onKey(int action) {

	}

	/**
	 * Draws the layers, HUD, the current entry's prompt or timing bar, the panel and the start
	 * prompt, in that order.
	 */
	public void render(Graphics g) {
		// background
		timer++;
		renderLayers(g);

		// The black fill hides everything below the near layer.
		g.setClip(0, clipTop, MainCanvas.screenWidth, MainCanvas.screenHeight - clipTop);
		g.setColor(0);
		g.fillRect(0, clipTop, MainCanvas.screenWidth, MainCanvas.screenHeight - clipTop);

		// hud
		renderHud(g);

		if (active && !finished) {

			BitmapFont f = canvas.fontMenu;

			// message
			if (messageTimer > 0) {
				// draw message
				int mw = f.measureWidth(message);

				// The 15 set by resolveHit therefore lasts 15 frames.
				messageTimer--;

				f.setPosition((MainCanvas.screenWidth - mw) / 2, 37 + 6);
				f.drawText(message, g);
			}


			switch (pattern[patternIndex]) {

				// key prompt
				case -1:
				case 11:

					int y = cameras[0].viewY - 30;

					// unclip
					f.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

					if (phase == -1) {	// user input phase
						f.setPosition((MainCanvas.screenWidth - labelWidth) / 2,
							y - f.cellHeight - 5);
						f.drawText(label, g);
					}

				break;

				// minigame
				case 14:
					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);	// unclip

					// track main
					g.setColor(0x000000);
					g.fillRect(trackLeft, trackY, trackWidth, 1);

					// left end
					g.fillRect(trackLeft - 4, trackY - 2, 4, 5);

					// right end
					g.fillRect(trackLeft + trackWidth, trackY - 2, 4, 5);

					// track border
					g.setColor(0xffce0a);
					g.drawRect(trackLeft, trackY - 1, trackWidth, 2);

						// left end border
					g.drawRect(trackLeft - 4, trackY - 2, 4, 5);

						// right end border
					g.drawRect(trackLeft + trackWidth, trackY - 2, 4, 5);

					g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

					// arrow graphic
					if (inLeftZone || inRightZone) {
						if (!finished) {
							if (leftArrow.frame == 1) {
								leftArrow.setFrame(0);
							} else {
								leftArrow.setFrame(1);
							}
						}
					} else {
						leftArrow.setFrame(0);
					}

						// left zone
					if (inLeftZone) {
						g.setColor(0x1aa503);
					} else {
						g.setColor(0xc90000);	// red
					}
					g.fillRect(leftZoneX, trackY - 5, zoneWidth, 10);

						// right zone
					if (inRightZone) {
						g.setColor(0x1aa503);
					} else {
						g.setColor(0xc90000);
					}
					g.fillRect(rightZoneX, trackY - 5, zoneWidth, 10);

						// left zone border
					if (inLeftZone) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0x000000);
					}
					g.drawRect(leftZoneX, trackY - 5, zoneWidth, 10);

						// right zone border
					if (inRightZone) {
						g.setColor(0xffffff);
					} else {
						g.setColor(0x000000);
					}
					g.drawRect(rightZoneX, trackY - 5, zoneWidth, 10);

					// cursor
					g.setColor(0x1aa503);
					g.fillRect(cursorX, trackY - 10, cursorWidth, 20);

					// cursor border
					g.setColor(0xffffff);
					g.drawRect(cursorX, trackY - 10, cursorWidth, 20);

				break;
			}

		} else {
			// Arrows are hidden before the start and after the end.
			rollArrow.visible = false;
			leftArrow.visible = false;
			rightArrow.visible = false;
		}

		// overlays
		panel.paint(g);

		// blinking start prompt
		if (!active && (timer & 0x01) == 0 && panel.cursor.visible) {
			BitmapFont f = canvas.fontCommand;

			f.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			f.setPosition((MainCanvas.screenWidth - labelWidth) - 5,
				(MainCanvas.screenHeight - f.cellHeight) - 5 - 10);
			f.drawText(label, g);
		}

	}

	/**
	 * Runs the per-frame logic for the current state, then scrolls the cameras behind the lane.
	 */
	public void refresh() {


		if (state != -1) {
			long now = clock.timeMillis;

			switch (state) {
				case 2:
					updateCursor();

					// Opens the next entry 200 ms after a result. It does not apply once a miss
					// has ended the level, because that moves to state 3.
					if (phase != -1 && now - phaseStartTime > 200) {
						messageTimer = 0;
						startNote();
					}
				break;

				case 3:
					// One second after the end, the level is won if penalties stayed below the
					// limit, and perfect only with zero penalties.
					if (MainCanvas.lastFrameTime - lastTick > 1000) {
						perfect = (penalty == 0);
						if (penalty < penaltyLimits[difficulty]) {
							setState((byte) 6);
							panel.show(MainCanvas.getText(79), 3000, false);
						} else {
							setState((byte) 5);
							panel.show(MainCanvas.getText(80), 3000, true);
						}
					}
				break;

				case 7:
					updateCursor();

					panel.updateState();
				break;

				case 9:

					// State 9 starts play with a panel message and a sound.
					setState((byte) 2);
					panel.show(MainCanvas.getText(3), 3000, false);

					canvas.sound.playNote(0);

				break;
			}
		}

		// Keeps the cursor parked at the track start, paused, while in state 1.
		if (state == 1) {
			cursorX = trackLeft;
			hitState = 1;
			MainCanvas.pauseTimer = 10;
		}


		//SCROLLING

		int lag = laneBaseX - cameras[0].pixelX;

		if (lag > scrollOrigin) {

			// Scrolls one step for every 4 pixels of lead. A lead of 10 gives 2 steps; under 4
			// pixels gives none.
			for (int step = 0; step < ((lag - scrollOrigin) / 4); step++) {

				// layer n advances on every (n + 1)th step
				for (int layer = 0; layer < cameras.length; layer++) {
					// Layer 0 (near) moves every step, layer 1 every second step and layer 2 (far)
					// every third step, which gives the parallax.
					if (scrollStepCount % (layer + 1) == 0) {
						cameras[layer].scrollRight();
					}
				}
				scrollStepCount++;
			}
		}


	}

	// moves on to the next pattern entry; ends the level after the last one
	protected void advanceLane() {
		// At the last entry the level ends with lane frame 3 and state 3, and refresh decides the
		// result a second later.
		if (patternIndex == pattern.length - 1) {
			canvas.sound.playNote(6);

			setState((byte) 3);

			lanes[activeLane].frame = 3;
			finished = true;

			lastTick = MainCanvas.lastFrameTime;
			return;
		}

		lanes[activeLane].visible = false;

		short x = lanes[activeLane].x;

		if (activeLane == 1) {
			// Leaving lane 1 skips over rest entries, moving 20 pixels for each one.
			while (pattern[++patternIndex] == -1) {
				x += 20;
			}
		} else {
			patternIndex++;
		}

		switch (pattern[patternIndex]) {

			case 11:

				switch (activeLane) {
					case 0:
						// Switching from lane 0 to lane 1 moves 14 + 14 = 28 pixels.
						x += 14 + 14;
					break;
				}

				activeLane = 1;
				lanes[activeLane].setFrame(0);

			break;

			case 14:

				switch (activeLane) {
					case 0:
						// Staying on lane 0 moves 20 pixels and opens the next timing bar at once.
						// Coming from lane 1 moves 38 and hides the roll arrow.
						x += 14 + 6;
						startNote();
					break;

					case 1:
						x += 14 + 24;
						rollArrow.visible = false;
					break;
				}

				activeLane = 0;
				lanes[activeLane].setFrame(0);

			break;

			case -1:

				activeLane = 0;
				lanes[activeLane].setFrame(2);

			break;
		}

		// The new lane continues from the old lane's x plus the offsets above.
		lanes[activeLane].visible = true;
		lanes[activeLane].frameCount = 0;
		lanes[activeLane].x = x;
	}
}
