/*
 * Runs one round of a tank game on a field that wraps in both directions. run() reads a per-frame
 * collision table from "/tankCol.bin" and packed terrain blocks from "/BattleField.bfd", lays the
 * blocks out as field sprites indexed by a spatial grid, and builds the heading marks, effects and
 * minimap. Each refresh() collects the grid entries around the camera into visibleIdx, tests them
 * against the tank in detectCollisions(), advances the tank in steerPlayer() and ages effects,
 * then acts on state. render() draws the same visibleIdx list, ordering the tank before or after
 * it by playerOnTop. Key action 8 starts a turn toward the lit heading, and a plain key event for
 * action 8 stops the tank.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class BattleScreen extends GameBase {
	
	/**
	 * Sprite type codes passed to the Sprite constructor; the field sprites use the codes 3, 6 and
	 * 7.
	 */
	private static final byte PLAYER = 0;
	private static final byte HEADING_MARK = 2;
	
	/**
	 * Tank phases, kept in player.frameCount rather than in a separate field; player.frame holds
	 * the heading from 0 to 7.
	 */
	private static final int PLAYER_IDLE = 0;
	private static final int PLAYER_TURN = 1;
	private static final int PLAYER_MOVE = 2;
	private static final int PLAYER_STOP = 3;

	
	/**
	 * Screen metrics are copied once, when the screen object is created.
	 */
	private int centerX = MainCanvas.centerX;
	private int centerY = MainCanvas.centerY;
	private int screenWidth = MainCanvas.screenWidth;
	private int screenHeight = MainCanvas.screenHeight;
	
	private Sprite player;
	private long lastShakeTime;
	/**
	 * Stays null if the resource cannot be read, because run() ignores the exception.
	 */
	private byte[] collisionData;
	
	/**
	 * Cleared in detectCollisions when a type 6 sprite overlaps the tank; render then paints the
	 * tank first so that sprite covers it.
	 */
	private boolean playerOnTop;
	
	/**
	 * Track marks in world coordinates; effectX and effectY hold the last point where a non-turn
	 * mark was added, and lastFrame holds the frame last passed to pushEffect.
	 */
	private Sprite[] effectSprites;
	private int effectCount;
	private int effectX;
	private int effectY;
	private int lastFrame;
	
	/**
	 * Holds every field sprite; the array doubles in size when full.
	 */
	private Sprite[] fieldSprites;
	private short fieldSpriteCount;
	/**
	 * Indexed [column][row] in 16 px cells (half of spatialCellSize); each entry is an index into
	 * fieldSprites or -1.
	 */
	private short[][] spatialGrid;
	private short[] visibleIdx;
	private short numVisible;
	private int spatialCellSize;
	
	/**
	 * Drives the idle prompt in updateEffects, which fires after 6500 ms with no input.
	 */
	private long lastInputTime;
	
	Camera camera;
			
	/**
	 * One row per difficulty. Beyond the first value a type 3 sprite is hidden, beyond the second
	 * it shows frame 2, beyond the third frame 1, and otherwise frame 0 plus a hit test. For
	 * difficulty 0, a distance of 55 gives frame 1.
	 */
	private short hitRangeTable[][] = new short[][] {{100, 70, 50}, {80, 60, 40}, {70, 50, 30}};

	
	private Sprite explosion;
	private Sprite wreckMarker;
	
	/**
	 * Reference point for getSector; detectCollisions sets it to the tank just before each call.
	 */
	Sprite sectorOrigin;
	
	private Sprite[] headingMarks;
	private Component onSheetComponent;
	private Component offSheetComponent;
	
	/**
	 * Index 0 to 7 of the currently lit mark, the heading a turn will aim for.
	 */
	private byte litHeading;
	/**
	 * Either -1 or 1; steerPlayer flips it every 5000 ms to reverse the direction the lit mark
	 * travels.
	 */
	private int sign = -1;
	private long signFlipTime;
	private long litStepTime;

	/**
	 * Mark offsets from the screen centre per heading: 0 is above the tank, 2 left, 4 below and 6
	 * right, which matches the camera scrolls in canMove and the sector numbers in getSector.
	 */
	static final short[] offsetArrayX = {0, -21, -31, -21, 0, 21, 31, 21};
	static final short[] offsetArrayY = {-33, -24, -2, 20, 29, 20, -2, -24};
	 
	
	private Sprite flag;
	private Sprite minimap;
	
	private final int mapWidth;
	private final int mapHeight;
	private final int startLives;
	/**
	 * One flag per heading, true when free; detectCollisions resets all to true and clears those
	 * blocked this frame.
	 */
	private boolean sectors[];
	
	public BattleScreen() {
		mapWidth = 41;
		mapHeight = 41;
		startLives = 3;
		sectors = new boolean[8];
	}
	
	/**
	 * Sets up a single camera with 32 px tiles over an 8 by 8 map; the fields are assigned before
	 * setViewSize and loadMap are called on it.
	 */
	protected void buildLayers() {
		cameras = new Camera[1];
		camera = new Camera((byte) 1);
		
		camera.tileWidth = 32;
		camera.tileHeight = 32;
		
		camera.tilesPerRow = 7;
		camera.rowCount = 2;
		
		camera.viewWidth = MainCanvas.screenWidth;
		camera.viewHeight = MainCanvas.screenHeight;
		
		camera.viewX = 0;
		camera.viewY = 0;
		
		camera.mapWidth = 8;
		camera.mapRows = 8;
		
		camera.setViewSize(true, true);
		
		camera.loadMap(0);
		
		cameras[0] = camera;
	}
	
	/**
	 * Builds a new round. Sprites are cleared first, and the state ends at 8 only after the field,
	 * sprites and first collision pass are ready.
	 */
	public void run() {
		clearSprites();
		
		setState((byte) 0);
		// Pushes the idle prompt 2000 ms further out than the usual 6500 ms.
		lastInputTime = MainCanvas.lastFrameTime + 2000L;
		
		label = MainCanvas.getText(90);
		labelWidth = canvas.fontCommand.measureWidth(label);
		
		
		buildLayers();
		
		// The tank is always drawn at the screen centre; the camera moves instead of the tank.
		player = new Sprite(PLAYER, true);
		player.setPosition(MainCanvas.centerX, MainCanvas.centerY);
		player.setFrame(0);
		
		player.lastFrameTime = 0L;
		
		player.coordMode = 0;
		
		effectX = player.x + 100;
		effectY = player.y + 100;
		lastFrame = player.frame % 4;
		
		try {
			// Layout used: three skipped bytes, a 32-bit little-endian length, then that many
			// table bytes.
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/tankCol.bin"));
			
			input.skipBytes(3);
			
			// Little-endian assembly; the bytes 0x10, 0x02, 0x00, 0x00 give 16 + 2 * 256 = 528.
			int size = input.read() & 0xff | ((input.read() & 0xff) << 8) | ((input.read() & 0xff )<< 16) | ((input.read() & 0xff) << 24);
			collisionData = new byte[size];
			
			input.readFully(collisionData);
			input.close();
		} catch(Exception e) {
			
		}
		
		onSheetComponent = GameBase.getSheet(GameBase.getSheetIndex((byte) 1));
		offSheetComponent = GameBase.getSheet(GameBase.getSheetIndex((byte) 2));
		
		headingMarks = new Sprite[8];
		
		// Each mark shows its own heading frame and sits at its offset around the screen centre.
		for(int i = 0; i < headingMarks.length; i++) {
			headingMarks[i] = new Sprite(HEADING_MARK, true);
			headingMarks[i].coordMode = 0;
			
			headingMarks[i].setFrame(i);
			
			headingMarks[i].setPosition(offsetArrayX[i] + MainCanvas.centerX, offsetArrayY[i] + MainCanvas.centerY);
			addSprite(headingMarks[i], 15);
		}
		
		// All marks start hidden; later states reveal them.
		showHeadingMarks(false, false);
		
		clock.setTime(0L);
		addSprite(clock, 50);
		
		// The wrapping field spans twice the camera's step in each axis.
		wrapWidth = camera.stepX << 1;
		wrapHeight = camera.stepY << 1;
		
		byte[][] firstTerrains = null;
		byte[][] secondTerrains = null;
		
		int bytesPerTerrain = 0;
		
		int mapSize = 0;
		int terrainCount = 0;
		
		// first get the map data from the resource file.
		
		try {
			// Layout used: a map-size byte, then for each of the three difficulties a count byte
			// and that many packed blocks, followed by a second count byte and its blocks. Only
			// the current difficulty is unpacked; the others are skipped.
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/BattleField.bfd"));
			
			mapSize = input.read();
			
			for(int i = 0; i < 3; i++) {
				int size = input.read();
				// Cells per block, (2 * mapSize - 1) * mapSize; a mapSize of 5 gives 9 * 5 = 45.
				bytesPerTerrain = ((mapSize << 1) - 1) * mapSize;
				if(i == difficulty) {
					for(int j = 0; j < 2; j++) {
						byte[][] terrainData = null;
						if(j == 0) {
							terrainCount = size;
							firstTerrains = new byte[terrainCount][];
							terrainData = firstTerrains;
						} else {
							terrainCount = input.read();
							secondTerrains = new byte[terrainCount][];
							terrainData = secondTerrains;
						}
						
						// Blocks are filled from the last index down; the order does not matter
						// because blocks are later picked at random.
						int q = terrainCount;
						int packed = 0;
						int cell = 0;

						// each byte holds four 2-bit cells, highest bits first
						while(q > 0) {
							
							terrainData[q - 1] = new byte[bytesPerTerrain];
							// Reset for each block, so every block starts on a fresh byte,
							// matching the rounded-up byte count used when skipping.
							int bitOffset  = 0;
							for(int j1 = 0; j1 < bytesPerTerrain; j1++) {
								// A fresh byte is read every fourth cell, and the shifts 6, 4, 2
								// and 0 give its four cells.
								if(bitOffset == 0) {
									packed = input.read();
									bitOffset = 8;
									cell = (packed >> (bitOffset -= 2)) & 3;
									terrainData[q - 1][j1] = (byte)cell;
								} else {
									cell = (packed >> (bitOffset -= 2)) & 3;
									terrainData[q - 1][j1] = (byte)cell;
								}
							}
							
							q--;
						}
					}
					break;
				} else {
					for(int j = 0; j < 2; j++) {
						int bytes = 0;
						
						// Bytes per block, rounded up: 45 cells need 11 full bytes plus one more,
						// so 12.
						if((bytesPerTerrain % 4) != 0) {
							bytes = bytesPerTerrain / 4;
							bytes += 1;
						} else {
							bytes = bytesPerTerrain / 4;
						}
						
						input.skipBytes(size * bytes);
						
						if(j == 0) {
							// After skipping the first block set, reads the count of the second
							// set so that the next pass skips the right number of bytes.
							size = input.read();
						}
					}
				}
			}
			
			input.close();
			
		} catch (Exception e) {

		}
		
		fieldSprites = new Sprite[60];
		fieldSpriteCount = 0;
		
		spatialCellSize = camera.tileHeight;
		
		// Sized to cover wrapWidth / 16 + 1 columns; a wrapWidth of 512 gives 33, so a sprite at x
		// = 512 still has a column (32).
		spatialGrid = new short[(wrapWidth / spatialCellSize * 2) + 1][(wrapHeight / spatialCellSize * 2) + 1];
		for(int x = 0; x < spatialGrid.length; x++) {
			for(int y = 0; y < spatialGrid[x].length; y++) {
				spatialGrid[x][y] = -1;
			}
		}
		
		visibleIdx = new short[30];
		numVisible = 0;
		
		// now render the tiles into the map.
		
		// the first block uses the second set of terrain options, all others the first.
		
		byte[][] terrainData = null;
		// Blocks overlap by one cell; a mapSize of 5 with 32 px cells gives a step of 128 px.
		int rowStep = (mapSize - 1) * spatialCellSize;
		int x = 0;
		int rowIndex = 0;
		int lastCol = -1;
		int lastRow = -1;
		
		// Rows advance by rowStep while columns advance by twice that, and odd rows start half a
		// column in, so the blocks tile in a staggered pattern.
		for(int y = 0; y < wrapHeight; y += rowStep) {
			for (; x < wrapWidth; x += 2 * rowStep) {
				if(x == 0 && y == 0) {
					terrainData = secondTerrains;
				} else {
					terrainData = firstTerrains;
				}
					
				// Math.abs keeps the index between 0 and length - 1 even when nextInt() is
				// negative.
				int index = Math.abs(random.nextInt() % terrainData.length);
				
				for(int q = 0; q < bytesPerTerrain; q++) {
					int spriteType = 0;
					
					// Cell value 1 makes a type 3 sprite, 2 a type 6 and 3 the flag (type 7); 0 is
					// left empty.
					switch (terrainData[index][q]) {
					case 1:
						spriteType = 3;
						break;
					case 2:
						spriteType = 6;
						break;
					case 3: 
						spriteType = 7;
						break;
					default:
						continue;
					}
					
					// Cells run row by row, 2 * mapSize - 1 per row, and odd columns sit half a
					// step lower. With mapSize 5, q = 13 gives cellX 4 and cellY 1, placed at (x +
					// 128, y + 64).
					int cellX = q % (mapSize * 2 - 1);
					int cellY = q / (mapSize * 2 - 1);
					
					// In the last row only even columns are kept; with mapSize 5, q = 39 (cellX 3,
					// cellY 4) is skipped.
					if(cellY != mapSize - 1 || cellX % 2 == 0) {
						int sx = x + cellX * spatialCellSize;
						int sy = y + (cellY * spatialCellSize * 2) + (cellX % 2) * spatialCellSize;
						
						// The bounds are inclusive, which the extra grid column and row allow for.
						if(sx <= wrapWidth && sy <= wrapHeight) {
							Sprite s = new Sprite((byte) spriteType, true);
							s.setPosition(sx, sy);
							
							// The grid uses half-tile cells of 16 px.
							int col = s.x / (spatialCellSize >> 1);
							int row = s.y / (spatialCellSize >> 1);
							
							// A sprite landing in the same cell as the last flag is dropped, so it
							// cannot replace the flag's grid entry.
							if(col == lastCol ? row == lastRow : false) continue;
							
							// Each cell holds a single index into fieldSprites. A later sprite
							// in the same cell overwrites an earlier one, and -1 means the cell is
							// empty.
							spatialGrid[col][row] = fieldSpriteCount;
							
							if(spriteType == 6 || spriteType == 3) {
								s.setFrame(0);
							} else if(spriteType == 7) {
								lastCol = col;
								lastRow = row;
								
								flag = s;
								// The camera starts centred on the flag's generated position,
								// before the flag is moved away.
								camera.setOrigin(flag.x - MainCanvas.centerX, flag.y - MainCanvas.centerY);
								
								// The flag is moved one whole field size up or down and left or
								// right; the grid entry above keeps its generated cell.
								if(Math.abs(random.nextInt() % 9) > 5) {
									s.y += wrapHeight;
								} else {
									s.y -= wrapHeight;
								}
								
								if(Math.abs(random.nextInt() % 9) > 5) {
									s.x += wrapWidth;
								} else {
									s.x -= wrapWidth;
								}
								
								s.coordMode = 2;
							}
														
							// Growth by doubling, so the first 60 slots expand to 120, 240 and so
							// on.
							if(fieldSpriteCount == fieldSprites.length) {
								Sprite[] larger = new Sprite[fieldSprites.length * 2];
								System.arraycopy(fieldSprites, 0, larger, 0, fieldSprites.length);
								fieldSprites = larger;
							}
							
							fieldSprites[fieldSpriteCount++] = s;
						}
					}
				}
			}
			
			// every other row starts shifted by one step
			rowIndex++;
			// Odd rows begin at rowStep and even rows at 0, giving the stagger.
			x = rowIndex % 2 * rowStep;
		}
		
		// The block arrays are only needed during layout, so they are dropped and a collection is
		// requested.
		firstTerrains = null;
		secondTerrains = null;
		
		System.gc();
		
		explosion = new Sprite((byte) 4, true);
		explosion.visible = false;
		addSprite(explosion, 15);
		
		wreckMarker = new Sprite((byte) 15, true);
		wreckMarker.visible = false;
		addSprite(wreckMarker, 14);
		
		// Placed at screen position (5, 5); render draws its markers inside a 34 by 34 area inset
		// by 3 px.
		minimap = new Sprite((byte) 16, false);
		minimap.coordMode = 0;
		minimap.setPosition(5, 5);
		addSprite(minimap, 50);
		
		
		GameBase.getSheetIndex((byte) 8);
		
		effectSprites = new Sprite[20];
		effectCount = 0;
		
		// collectVisibleNodes must run before detectCollisions, which reads only the indices it
		// stores in visibleIdx.
		resetSectors();
		sortSprites();
		collectVisibleNodes();
		detectCollisions();
		
		// State 8 is the ready state once the round is built; finished and keyHeld are cleared so
		// the round starts without a pending action.
		setState((byte) 8);
		
		finished = false;
		MainCanvas.keyHeld = false;
	}
	
	
	/**
	 * Called for a held action key. Any such call counts as input for the idle prompt. Actions 1
	 * and 6 scroll the panel in state 7, and action 8 starts a turn in state 2 or activates the
	 * panel in state 7.
	 */
	public void onKeyHeld(int action) {
		lastInputTime = MainCanvas.lastFrameTime;
		
	 	switch (action) {
			case 1: {
				switch(state) {
				case 7:
					panel.scrollUp();
					break;
				}
				break;
			}
			case 6: {
				switch(state) {
				case 7:
					panel.scrollDown();
					break;
				}
				break;
			}
			case 8: {
				switch(state) {
				case 2:
					// Only an idle tank starts turning; steerPlayer then steps it toward
					// litHeading every 80 ms.
					if(player.frameCount == PLAYER_IDLE) {
						player.lastStepTime = clock.timeMillis;
						player.frameCount = PLAYER_TURN;
					} else {
						MainCanvas.keyHeld = false;
					}
					
					break;
					
				case 7:
					// Activation happens once, when the panel reports 3000 and accepts state -1,
					// and only while active is false.
					if (panel.lastStepTime == 3000L && panel.requestState((byte) -1)) {
						if (!active) {
							label = null;
							labelWidth = 0;
							
							panel.layoutItems();
							// Integer division makes -93 / 4 equal -23; the y value is
							// screenHeight - 103.
							panel.setCursorPosition(-93 / 4, MainCanvas.screenHeight - 94 + 1 - 10);
							
							active = true;
						}
					}
					
					break;

				}
				
				break;
			}
		}
	}
	
	/**
	 * In state 2 a plain action 8 event stops the tank; a moving tank that has run over a second
	 * coasts before halting.
	 */
	public void onKey(int action) {
		lastInputTime = MainCanvas.lastFrameTime;
		
		if (state == 2) {
			switch (action) {
				case 8:
					stopPlayer(false);
					break;
			}
		}
	}
	
	/**
	 * Drawing order: map layers, track marks, then tank and visible sprites in the order
	 * playerOnTop selects, then the bottom bar, HUD, minimap markers, panel and blinking label.
	 */
	public void render(Graphics graphics) {
		timer++;
		
		long now = clock.timeMillis;
		
		renderLayers(graphics);
		
		int i = effectCount;
		
		// Painted from newest to oldest.
		while(i > 0) {
			effectSprites[--i].paint(graphics);
		}
		
		// shake the tank slightly while it keeps moving
		if(player.frameCount == PLAYER_MOVE ? (now - player.lastStepTime > 1000L ? now - lastShakeTime > 350L : false) : false) {
			lastShakeTime = now;
			
			// random.nextInt() % 2 gives -1, 0 or 1, so each shake moves the tank by at most one
			// pixel per axis; the position is reset after painting.
			player.x += random.nextInt() % 2;
			player.y += random.nextInt() % 2;
		}
		
		// With playerOnTop false the tank is painted first, so overlapping sprites cover it.
		if(!playerOnTop) {
			player.paint(graphics);
		}
		
		int numSprites = numVisible;
		while(numSprites > 0) {
			fieldSprites[visibleIdx[--numSprites]].paint(graphics);
		}
		
		if(playerOnTop) {
			player.paint(graphics);
		}
		
		// Undoes any shake offset so later collision tests use the centre.
		player.x = MainCanvas.centerX;
		player.y = MainCanvas.centerY;
		
		graphics.setColor(0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// A 10 px black strip along the bottom; the label position in this method is raised by the
		// same 10 px.
		graphics.fillRect(0, MainCanvas.screenHeight - 10, MainCanvas.screenWidth, 10);
	
		renderHud(graphics);
		
		if(!finished) {
			if(active) {
				// Clipping keeps the pulsing dot and the flag ring inside the map's inner area.
				graphics.setClip(minimap.x + 3, minimap.y + 3, 34, 34);
				
				int x = minimap.x + 20;
				int y = minimap.y + 20;
				
				int radius = timer % 4;
				graphics.setColor(1432814);
				graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
				
				// Maps the flag's on-screen x to the 41 px map and clamps it to 3..35. With
				// wrapWidth 512 and computeX() 256, 17 + 20 = 37 is clamped to 35.
				x = 17 + (flag.computeX() * 41 / wrapWidth);
				
				if(x < 3) {
					x = 3;
				} else if (x > 35) {
					x = 35;
				}
				
				x += minimap.x;
				
				y = 17 + (flag.computeY() * 41 / wrapHeight);
				
				if(y < 3) {
					y = 3;
				} else if (y > 35) {
					y = 35;
				}
				
				y += minimap.y;
				
				radius = timer % 15;
				int color = 16776192;
				int red = (color & 0xff0000) >> 16;
				int green = (color & 0xff00) >> 8;
				int blue = color & 0xff;
				
				// Once radius passes 4, the ring dims by radius / 4. For example, radius = 12
				// divides each channel by 3, so 255 becomes 85.
				if(radius > 4) {
					red /= (radius / 4);
					green /= (radius / 4);
					blue /= (radius / 4);
				}
				
				graphics.setColor(red, green, blue);
				graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
				// A second ring one pixel wider thickens the outline.
				radius++;
				graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
				
				graphics.drawRect(x - 1, y - 1, 1, 1);
			}
		}
		
		panel.paint(graphics);
		
		// The label blinks on even timer values while the panel cursor is visible and the panel is
		// not yet active.
		if (!active && (timer & 1) == 0 && panel.cursor.visible) {
			BitmapFont font = canvas.fontCommand;
			font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			font.setPosition(MainCanvas.screenWidth - labelWidth - 5, MainCanvas.screenHeight - font.cellHeight - 5 - 10);
			
			font.drawText(label, graphics);
		}
	}
	
	
	/**
	 * Advances the idle prompt, the explosion and wreck animations, and drops track marks that
	 * have left the screen.
	 */
	private void updateEffects() {
		long now;
		
		// Once finished is set, timing uses the frame time instead of the game clock.
		if(finished) {
			now = MainCanvas.lastFrameTime;
		} else {
			now = clock.timeMillis;
		}
		
		// A tank that is not idle, or a visible panel, counts as activity, so the prompt only
		// fires while the tank waits.
		if (player.frameCount != 0 || panel.visible) {
			lastInputTime = MainCanvas.lastFrameTime;
		}
		
		// After 6500 ms without input, a prompt is shown for 2000 ms with a sound; the timer is
		// reset so it repeats every 6500 ms.
		if (MainCanvas.lastFrameTime - lastInputTime > 6500L) {
			lastInputTime = MainCanvas.lastFrameTime;
			
			panel.show(MainCanvas.getText(23), 2000, true);
			canvas.sound.playNote(1);
			SoundPlayer.flush();
		}
		
		if(explosion.visible) {
			int newX = explosion.computeX();
			int newY = explosion.computeY();
			
			// A 40 px margin around the screen; the explosion is hidden once it leaves that area.
			if (newX >= -40 && newX <= 40 + screenWidth && newY >= -40 && newY <= 40 + screenHeight) {

				if(now - explosion.lastFrameTime > 100L) {
					explosion.lastFrameTime = now;
					// Frames 0 to 5 each last about 100 ms, then the explosion hides.
					if(explosion.frame == 5) {
						explosion.visible = false;
					} else {
						explosion.setFrame(explosion.frame + 1);
					}
				}
			} else {
				explosion.visible = false;
			}
		}
		
		if (wreckMarker.visible && now - wreckMarker.lastFrameTime > 100L) {
			wreckMarker.lastFrameTime = now;
			
			// After frame 0 the marker loops 1, 2, 3, 1 and so on.
			if (wreckMarker.frame == 3) {
				wreckMarker.setFrame(1);
			} else {
				wreckMarker.setFrame(wreckMarker.frame + 1);
			}
		}
		
		// keep only the effects that are still near the screen
		int j = 0;
		int k = 0;
		
		// Compacts the array in place, keeping order; survivors move down to index j and the count
		// drops by the number removed.
		for(int i = 0; i < effectCount; i++) {
			Sprite sprite = effectSprites[i];
			
			int x = sprite.computeX();
			int y = sprite.computeY();
			
			if (x >= -40 && x <= 40 + screenWidth && y >= -40 && y <= 40 + screenHeight) {
				effectSprites[j++] =  sprite;
			} else {
				k++;
			}
		}
		
		effectCount -= k;
	}
	
	public void refresh() {
		// Per-frame update; state -1 means the round is being torn down or not yet built.
		if(state == -1) {
			return;
		}
		
		// Until the panel is active the idle timer is pushed ahead every frame, so the prompt
		// cannot fire.
		if(!active) {
			lastInputTime = MainCanvas.lastFrameTime + 2000L;
		}
		
		// The order matters: collisions need the fresh visible list, and steering reads the
		// sectors that collisions just set.
		collectVisibleNodes();
		detectCollisions();
		steerPlayer();
		updateEffects();
		
		switch(state) {
		
		case 2:
			// In state 2 the other marks show while idle or coasting, and the lit mark also shows
			// during a turn.
			showHeadingMarks(player.frameCount == PLAYER_IDLE || player.frameCount == PLAYER_STOP, player.frameCount == PLAYER_IDLE || player.frameCount == PLAYER_STOP || player.frameCount == PLAYER_TURN);
			break;
		
		case 3:
			
			// Waits one second after the round ends, then picks state 6 if fewer hits than the
			// limit were taken, else state 5.
			if(MainCanvas.lastFrameTime - lastTick > 1000L) {
				perfect = penalty == 0;
				
				if(penalty < penaltyLimits[difficulty]) {
					setState((byte) 6);
					
					panel.show(MainCanvas.getText(79), 3000, false);
				} else {
					setState((byte) 5);
					
					panel.show(MainCanvas.getText(80), 3000, true);
				}
			}
			
			break;
		
		case 7:
			
			showHeadingMarks(false, false);
			panel.updateState();
			break;
			
		// State 9 starts play: it switches to state 2, hides the marks and shows a message with a
		// sound.
		case 9:
			setState((byte) 2);
			showHeadingMarks(false, false);
			panel.show(MainCanvas.getText(4), 3000, false);
			canvas.sound.playNote(0);
			break;
		}
	}
	
	/**
	 * Advances the tank phase stored in player.frameCount, using the clock time or the frame time
	 * once finished.
	 */
	private void steerPlayer() {
		long now;
		
		if(finished) {
			now = MainCanvas.lastFrameTime;
		} else {
			now = clock.timeMillis;
		}
				
		byte heading = player.frame;
		
		switch (player.frameCount) {
		
		case PLAYER_STOP:
			
			// While coasting, the first 500 ms still move the tank through canMove; between 500
			// and 1000 ms it stands, and after 1000 ms stopPlayer makes it idle.
			if(now - player.lastStepTime < 500L) {
				if(!canMove(heading)) {
					stopPlayer(true);
				}
			} else if (now - player.lastStepTime > 1000L) {
				stopPlayer(false);
			}
			
			// Coasting lays a track mark and, by falling through, keeps the lit heading cycling
			// like the idle phase.
			pushEffect(heading % 4);
			// falls through
		
		case PLAYER_IDLE:
			if(state == 2) {
				// The lit mark moves one heading every 100 ms, wrapping 7 to 0 or 0 to 7 depending
				// on sign.
				if(now - litStepTime > 100L) {
					litHeading += sign;
					
					if(litHeading > 7) {
						litHeading = 0;
					} else if (litHeading < 0) {
						litHeading = 7;
					}
					
					litStepTime = now;
				}
				
				if(now - signFlipTime > 5000L) {
					sign = -sign;
					
					signFlipTime = now;
				}
			}
			
			break;
			
		case PLAYER_TURN:

			// Every 80 ms the tank turns one heading toward litHeading, and it starts moving once
			// the two match.
			if (now - player.lastStepTime > 80L) {
				player.lastStepTime = now;
				
				if(heading == litHeading) {
							
					player.frameCount = PLAYER_MOVE;
					// Setting the time 100 ms ahead delays the first move, since PLAYER_MOVE waits
					// until more than 10 ms past it, about 110 ms.
					player.lastFrameTime = now + 100L;
					player.lastStepTime = now;
				} else {
					pushEffect(4);
					
					// Each case steps one heading toward litHeading, mostly along the shorter way
					// round. For litHeading 0, heading 2 goes 1 then 0, and heading 5 goes 6, 7
					// then 0.
					switch(litHeading) {
					
					case 0:
						if(heading == 7) {
							heading = 0;
						} else if(heading > 3) {
							++heading;
						} else {
							--heading;
						}
					
						break;
						
					case 1:
						if(heading == 7) {
							heading = 0;
						} else if (heading > 4 || heading == 0) {
							++heading;
						} else {
							--heading;
						}
						break;
						
					case 2:
						if(heading < 2) {
							++heading;
						} else if (heading == 7) {
							heading = 0;
						} else {
							--heading;
						}
						break;
					
					case 3: 
						if(heading < 3) {
							++heading;
						} else {
							--heading;
						}
						break;
					
					case 4:
						if(heading < 4) {
							++heading;
						} else if (heading > 4) {
							--heading;
						}
						
						break;
						
					case 5:
						if(heading == 0) {
							heading = 7;
						} else if (heading < 5) {
							++heading;
						} else {
							--heading;
						}
						
						break;
					
					case 6: 
						if(heading == 0) {
							heading = 7;
						} else if (heading < 3 || heading == 7) {
							--heading;
						} else {
							++heading;
						}
						
						break;
						
					case 7:
						if(heading == 0) {
							heading = 7;
						} else if (heading < 4) {
							--heading;
						} else {
							++heading;
						}
						break;
					}
					
					player.setFrame(heading);
				}
			}
			
			break;
		
		case PLAYER_MOVE:
			
			// Each tick more than 10 ms apart calls canMove, which scrolls the camera one step in
			// the heading or stops the tank if blocked.
			if(now - player.lastFrameTime > 10L) {
				player.lastFrameTime = now;
				
				if(!canMove(heading)) {
					stopPlayer(true);
				}
				
				// After a second of movement canMove runs up to twice more in the same tick, and
				// each free call scrolls again, so the tank covers up to three steps per tick.
				if(now - player.lastStepTime > 1000L) {
					if (!canMove(heading)) {
						stopPlayer(true);
					} else if (!canMove(heading)) {
						stopPlayer(true);
					}
				}
			}
			
			pushEffect(heading % 4);
			break;
		}
	}
	
	/**
	 * Checks the heading and its two neighbouring sectors; if all are free the camera
	 * is moved along the heading, otherwise the heading marks are hidden and a message is shown.
	 *      	     
	 * @param playerDirection direction the player is heading in (0 to 7)
	 * @return true if the player could move, false if it was blocked
	 */
	private boolean canMove( byte playerDirection) {
		// Heading 0 checks sectors 7, 0 and 1, heading 7 checks 0, 7 and 6, and headings 1 to 6
		// check their own sector and both neighbours; heading 3 checks 2, 3 and 4.
		boolean free = true;
		
		if (playerDirection == 0) {
		    if(!sectors[7] || !sectors[playerDirection] || !sectors[playerDirection + 1]) {
		    	free = false;
		    }
		} else if (playerDirection <= 0 || playerDirection >= 7) {
		    if (!sectors[0] || !sectors[playerDirection] || !sectors[playerDirection - 1]) {
		    	free = false;
		    }
		} else if (!sectors[playerDirection] || !sectors[playerDirection - 1] || !sectors[playerDirection + 1]) {
			free = false;
		}
		
		if(free) {
			// Headings 0, 1 and 7 move up and 3, 4 and 5 move down. The second switch adds left
			// for 1 to 3 and right for 5 to 7, so diagonal headings make two camera moves.
			switch (playerDirection) {
			case 0:
			case 1:
			case 7: {
				camera.scrollUp();
				break;
			}
			case 4: 
			case 3:
			case 5: {
				camera.scrollDown();
				break;
			}	
			}
			
			switch(playerDirection) {
			case 2:
			case 1:
			case 3: {
				camera.scrollLeft();
				break;
			}
			case 6:
			case 5:
			case 7: {
				camera.scrollRight();
				break;
			}
			}
		} else {
			showHeadingMarks(false, false);
			
			// Message index 7 plus a value from 0 to 15, so text 7 to 22.
			panel.show(MainCanvas.getText(7 + Math.abs(random.nextInt() % 16)), 2500, true);
		}
		
		return free;
	}
	
	/**
	 * Set the sheets and visibility of the heading marks around the player
	 * @param othersVisible visibility of the marks in the other directions
	 * @param currentVisible visibility of the mark in the current direction
	 */
	private void showHeadingMarks(boolean othersVisible, boolean currentVisible) {
		// Needs litHeading between 0 and 7, which steerPlayer keeps; sign must be 1 or -1 for the
		// wrap below.
		headingMarks[litHeading].sheet = onSheetComponent;
		headingMarks[litHeading].visible = currentVisible;

		byte dir = litHeading;
		
		int x = 0;
		// Visits the other seven directions in sign order from litHeading, wrapping between 0
		// and 7, so only litHeading gets the on sheet.
		while (x++ < 7) {

			dir += sign;
			
			if (dir == 8) {
				dir = 0;
			} else if (dir < 0) {
				dir = 7;
			}

			headingMarks[dir].sheet = offSheetComponent;
			headingMarks[dir].visible = othersVisible;
		}
	}

	/**
	 * Find out which sprites need updating, and then make appropriate changes to the state and display
	 */
	private void detectCollisions() {
		// Sectors are reset first, so only obstacles found in this pass block movement. Distances
		// are Manhattan distances from the screen centre, where the tank is drawn.
		resetSectors();
		
		long now = clock.timeMillis;
		
		int numSprites = numVisible;
		
		playerOnTop = true;
		
		while (numSprites > 0) {
			Sprite sprite = fieldSprites[visibleIdx[--numSprites]];
			
			int x = sprite.computeX();
			int y = sprite.computeY();
			// A sprite 30 px across and 25 px down is at distance 55.
			int distance = Math.abs(centerX - x) + Math.abs(centerY - y);
			
			switch (sprite.spriteType) {
			case 3: {
				// The sprite's box is shifted one pixel left for the hit test.
				x--;
				
				if(distance > hitRangeTable[difficulty][0]) {
					sprite.visible = false;
				} else {
					sprite.visible = true;
					
					if(distance > hitRangeTable[difficulty][1]) {
						sprite.setFrame(2);
					} else if (distance > hitRangeTable[difficulty][2]) {
						sprite.setFrame(1);
					} else {
						sprite.setFrame(0);
						
						// collision boxes of the tank for its current frame
						int offset = collisionData[player.frame];
						// The byte at the frame's index is an offset to a block count, followed by
						// four bytes per block: x, y, width and height relative to a point 16 px
						// up and left of the centre.
						byte blockCount = collisionData[offset++];
						
						for (int block = 0; block < blockCount; block++) {
							byte blockX = collisionData[offset++];
							byte blockY = collisionData[offset++];
							byte blockWidth = collisionData[offset++];
							byte blockHeight = collisionData[offset++];
							
							// Overlap of a 10 by 8 box around the sprite with one tank block.
							if (x + 5 > centerX + blockX - 16 && x - 5 < centerX + blockX + blockWidth - 16
									&& y + 4 > centerY + blockY - 16 && y - 4 < centerY + blockY + blockHeight - 16) {
								sprite.visible = false;
								// frameCount -1 keeps the sprite out of later visible lists, since
								// collectVisibleNodes takes only frameCount 0.
								sprite.frameCount = -1;
								
								if(state == 2) {
									stopPlayer(false);
									showHeadingMarks(false, false);
									
									// Reaching the target count moves to state 3. After one
									// second, refresh chooses state 5 or 6 from the hit count.
									if(++penalty == penaltyLimits[difficulty]) {
										canvas.sound.playNote(5);
										
										setState((byte) 3);
										finished = true;
										lastTick = MainCanvas.lastFrameTime;
										
										// World position of the tank (camera pixel plus screen
										// centre), raised 22 px.
										wreckMarker.setPosition(camera.pixelX + MainCanvas.centerX, camera.pixelY + MainCanvas.centerY - 22);
										wreckMarker.visible = true;
										wreckMarker.lastFrameTime = MainCanvas.lastFrameTime;
										
										wreckMarker.setFrame(0);
										
									} else {
										explosion.setPosition(sprite.x, sprite.y);
										
										explosion.lastFrameTime = now;
										explosion.setFrame(0);
										
										explosion.visible = true;
										canvas.sound.playNote(7);
										
										panel.show(MainCanvas.getText(7 + Math.abs(random.nextInt() % 16)), 2500, true);
										SoundPlayer.ping(100);
									}
								}
							}
						}
					}
				}
				
				break;
			}
			case 6: {
				// Only sprites within 40 are tested. The first box decides draw order, and the
				// second, 10 px lower, blocks movement.
				if (distance < 40) {
					y -= 7;
					
					// A 24 by 28 box around the sprite, raised 7 px, against an 18 by 14 box at
					// the centre.
					if(x + 12 > centerX - 9 && x - 12 < centerX + 9 && y + 14 > centerY - 7 && y - 14 < centerY + 7) {
						playerOnTop = false;
					}
					
					y += 7;
					
					// Net shift of +10 after undoing the -7.
					y += 10;
					
					int offset = collisionData[player.frame];
					byte blockCount = collisionData[offset++];
					
					for (int block = 0; block < blockCount; block++) {
						byte blockX = collisionData[offset++];
						byte blockY = collisionData[offset++];
						byte blockWidth = collisionData[offset++];
						byte blockHeight = collisionData[offset++];
						
						if (x + 15 > centerX + blockX - 16 && x - 15 < centerX + blockX + blockWidth - 16
								&& y + 5 > centerY + blockY - 16 && y - 5 < centerY + blockY + blockHeight - 16) {
							sectorOrigin = player;
							// Blocks the sector the sprite lies in as seen from the tank; canMove
							// refuses headings touching it.
							sectors[getSector(x, y)] = false;
						}
					}
				}
				
				break;
			}
			case 7: {
				// The flag blinks between frames 0 and 1 every 200 ms.
				if(now - sprite.lastFrameTime > 200L) {
					sprite.lastFrameTime = now;
					
					if(sprite.frame == 1) {
						sprite.setFrame(0);
					} else {
						sprite.setFrame(1);
					}
				}
				
				// Reaching within 60 of the flag in state 2 ends the round; refresh then chooses
				// the result from the hit count.
				if(distance < 60 && state == 2) {
					canvas.sound.playNote(6);
					
					stopPlayer(false);
					finished = true;
					setState((byte) 3);
					
					lastTick = MainCanvas.lastFrameTime;
					
					showHeadingMarks(false, false);
				}
				
				break;
			}
			}
		}
		
	}

	/**
	 * Classifies a point against a 9 by 7 box around sectorOrigin, using the heading numbering.
	 * With the origin at (120, 160), the point (100, 170) is below and left, so sector 3; points
	 * inside the box give 0.
	 */
	private byte getSector(int x, int y) {
		final int top = sectorOrigin.y - 3;
		final int bottom = sectorOrigin.y + 3;
		
		final int left = sectorOrigin.x - 4;
		final int right = sectorOrigin.x + 4;
		
		if (y > bottom) {
			if (x < left) {
				return 3;
			}
			if (x > right) {
				return 5;
			}
			return 4;
		}
		
		if (y < top) {
			if (x < left) {
				return 1;
			}
			if (x > right) {
				return 7;
			}
			return 0;
		}
		
		if (x < left) {
			return 2;
		}
		if (x > right) {
			return 6;
		}
		return 0;
	}
	
	private void resetSectors() {
		for(int x = 0; x < sectors.length; x++) {
			sectors[x] = true;
		}
	}
	
	/**
	 * blocked is true when movement hit an obstacle, which skips the coasting phase.
	 */
	private void stopPlayer(boolean blocked) {
		long now = clock.timeMillis;
		
		switch (player.frameCount) {
		case PLAYER_TURN:
		case PLAYER_STOP:
			player.frameCount = PLAYER_IDLE;
			
			litStepTime = now;
			showHeadingMarks(true, true);
			// Clearing keyHeld stops a held key from starting a new turn at once.
			MainCanvas.keyHeld = false;
			
			break;
			
		case PLAYER_MOVE: {
			// A tank that has moved over a second without being blocked coasts (PLAYER_STOP);
			// otherwise it becomes idle.
			if (now - player.lastStepTime > 1000L && !blocked) {
				player.frameCount = PLAYER_STOP;
				player.lastStepTime = now;
				showHeadingMarks(true, true);
			} else {
				player.frameCount = PLAYER_IDLE;
				litStepTime = now;
				showHeadingMarks(true, true);
				MainCanvas.keyHeld = false;
			}
			break;
		}
		}
		
	}
	
	/**
	 * Frames 0 to 3 are track marks for heading % 4, so opposite headings share a frame (heading 6
	 * uses frame 2); frame 4 marks a turn.
	 */
	private void pushEffect(int spriteFrame) {
		int newX = camera.pixelX + player.x;
		int newY = camera.pixelY + player.y;

		// When all 20 slots are used, the oldest is dropped before the test, even if no new mark
		// is then added.
		if(effectCount == effectSprites.length) {
			System.arraycopy(effectSprites, 1, effectSprites, 0, --effectCount);
		}
		
		// A turn mark is added only when the previous call was not a turn, and a track mark only
		// after more than 14 px of travel on either axis since the last track mark.
		if (spriteFrame == 4 && lastFrame != 4 || Math.abs(effectX - newX) > 14 || Math.abs(effectY - newY) > 14) {
			Sprite effect = new Sprite((byte) 8, true);
			effect.setPosition(newX, newY);
			effect.setFrame(spriteFrame);
			effect.coordMode = 2;
			effect.lastFrameTime = clock.timeMillis;
			effectSprites[effectCount++] = effect;
			
			// Turn marks do not move the reference point, so distances stay measured from the last
			// track mark.
			if(spriteFrame != 4) {
				effectX = newX;
				effectY = newY;
			}
		}
		
		lastFrame = spriteFrame;
	}

	/**
	 * Rebuilds visibleIdx from the grid cells under the screen plus a margin, wrapping around the
	 * field.
	 */
	private void collectVisibleNodes() {
		int cellsX = wrapWidth / (spatialCellSize >> 1);
		int cellsY = wrapHeight / (spatialCellSize >> 1);
		// Java's % keeps the sign, so negative offsets are moved into range; pixelX -40 with
		// wrapWidth 512 gives 472, column 29.
		int startX = camera.pixelX % wrapWidth;
		
		if(startX < 0) {
			startX += wrapWidth;
		}
		
		startX /= (spatialCellSize >> 1);
		
		int startY = camera.pixelY % wrapHeight;
		
		if(startY < 0) {
			startY += wrapHeight;
		}
		
		startY /= (spatialCellSize >> 1);
		
		// Cells spanned by the screen plus 32 px, plus one; a 176 px wide screen gives 208 / 16 +
		// 1 = 14 columns.
		int endX = (screenWidth + 32) / (spatialCellSize >> 1) + 1;
		int endY = (screenHeight + 32) / (spatialCellSize >> 1) + 1;
		
		numVisible = 0;
		
		while(endY > 0) {
			int nx = endX;
			endY--;
			int cellY = (startY + endY) % cellsY;
			
			while (nx > 0) {
				nx--;
				int cellX = (startX + nx) % cellsX;
				short index = spatialGrid[cellX][cellY];
				
				// Only sprites with frameCount 0 are listed; sprites that were hit have frameCount
				// -1.
				if(index >= 0 && fieldSprites[index].frameCount == 0) {
					visibleIdx[numVisible++] = index;
				}
			}
		}
	}
	
	
	public void clearSprites() {
		// Setting state -1 first makes refresh return early while the fields are cleared.
		setState((byte) -1);
		
		sectorOrigin = null;
		explosion = null;
		player = null;
		
		// Each mark is removed from the sprite list before the array is dropped.
		if(headingMarks != null) {
			for (int i = 0; i < headingMarks.length; i++) {
				killSprite(headingMarks[i]);
				headingMarks[i] = null;
			}
			
			headingMarks = null;
		}
		
		flag = null;
		minimap = null;
		offSheetComponent = null;
		onSheetComponent = null;
		
		super.clearSprites();
	}
	
	/**
	 * State -1 makes refresh return early until run sets a new state.
	 */
	public void onShow() {
		setState((byte) -1);
		
		super.onShow();
	}
}
