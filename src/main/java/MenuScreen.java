/*
 * Builds, draws and drives the game's menus, text pages, high-score table, initials entry and a
 * two-button popup on a Java ME Graphics surface. The constructor starts a thread whose run()
 * fetches fonts from the canvas, prepares dot padding strings, off-screen star images and category
 * names, then sets ready. setMenu(id) fills the item list, enabled flags, title, description,
 * soft-key labels and layoutKind, then sizes the panel and resets the selection. paint(g) draws by
 * mode (0 for the menu, 1 for the popup) and layoutKind, and handleKeyAction moves the selection
 * or calls setMenu and canvas actions. showPopup switches to mode 1 with chosenButton at -1, a
 * confirm key sets chosenButton, and closePopup returns to mode 0; much other state is shared
 * through MainCanvas statics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements Runnable {

	/**
	 * Incremented once per paint; bit 0 alternates every frame and bit 1 every two frames, driving
	 * the arrow fades, the initials cursor and the tab arrows.
	 */
	private int frameCounter;

	private MainCanvas canvas;
	private Sprite starSprite;
	/**
	 * Five off-screen images, one per high-score row; image 0 is also reused for the stars on the
	 * initials-entry page.
	 */
	private Image[] starImages;
	private Graphics[] starGraphics;
	private int starImageWidth, starImageHeight;
	private String[] items;
	/**
	 * Parallel to items. Null means no row is struck out; text pages use null, and list menus need
	 * it non-null because key handling indexes it.
	 */
	private boolean[] itemEnabled;
	private String title;
	private String[] description;
	private String[] categoryNames;
	/**
	 * menuId is -1 while setMenu rebuilds and stays -1 for an unknown id, which makes paint draw
	 * nothing in mode 0. previousMenuId is not updated when leaving menu 4, so switching
	 * high-score tabs keeps the original back target.
	 */
	public byte menuId, previousMenuId;
	/**
	 * layoutKind 0 is a selectable list, 1 the help overlay, 2 a scrolling text page, 3 a blinking
	 * prompt and 8 the special pages (menus 5 and 6); for both alignments 0 is left, 1 right and
	 * anything else centred.
	 */
	private byte layoutKind, mode, popupAlignment, itemAlignment, selectedIndex;
	private BitmapFont titleFont, menuFont, textFont; //title, menu, text
	/**
	 * dots[n] holds n dots, for n from 0 to 39, so padding can be looked up instead of built per
	 * row.
	 */
	private static String[] dots;
	/**
	 * charIndex is the edited position 0 to 3 in initials, and currentChar mirrors the character
	 * at that position.
	 */
	private int charIndex;
	private char currentChar;
	private String initials;
	private int listHeight;
	/**
	 * lastKeyTime throttles handleKeyAction to one accepted key per 200 ms; lastBlinkTime times
	 * the prompt blink.
	 */
	private long lastKeyTime, lastBlinkTime;
	private boolean blinkOn;

	public String leftKeyLabel = null;
	private String rightKeyLabel = null;
	public boolean ready = false;
	public byte chosenButton;
	private String[] popupLines;
	private String popupLeftText, popupRightText;
	private boolean popupLeftSelected;
	/**
	 * innerHeight is panelHeight minus both borders and is recomputed at the end of every setMenu.
	 */
	private int panelX, panelY, panelWidth, panelHeight;
	private int border;
	private int innerHeight;

	/**
	 * Setup runs on its own thread, so fields stay null until ready turns true.
	 */
	MenuScreen() {
		new Thread(this).start();
	}

	public void run() {
		try {
			mode = 0;
			//get some refs
			canvas = AppExit.getCanvas();
			titleFont = canvas.fontMenu;
			// uppercaseOnly is set on the shared canvas font object, so every user of fontMenu
			// sees the change.
			titleFont.uppercaseOnly = true;
			menuFont = canvas.fontCommand;
			textFont = MainCanvas.currentFont;
			// Each entry adds one dot to the previous one: dots[3] is dots[2] plus one dot.
			dots = new String[40];
			dots[0] = "";
			for (int i = 1; i < dots.length; i++)
				dots[i] = dots[i - 1] + ".";
			
			//load star sprite
			starSprite = new Sprite((byte) 17, false);
			starSprite.coordMode = 0;
			starImages = new Image[5];
			starGraphics = new Graphics[5];
			// Six star frames are drawn getMaxFrameWidth() apart, so the image is six offsets wide.
			starImageWidth = starSprite.getMaxFrameWidth() * 6;
			starImageHeight = starSprite.getMaxFrameHeight();
			for (int i = 0; i < 5; i++) {
				starImages[i] = Image.createImage(starImageWidth, starImageHeight);
				starGraphics[i] = starImages[i].getGraphics();
				// Colour 0 makes the later fillRect calls clear each star image to black before
				// the stars are painted.
				starGraphics[i].setColor(0);
			}

			// Category names serve as the items of menu 2, as the suffix of the high-score title
			// and as the tab labels.
			categoryNames = new String[3];
			for (int i = 0; i < 3; i++)
				categoryNames[i] = MainCanvas.getText(40 + i);

			computeLayout();
		} catch (Exception ex) {
		}
		// ready is set after the try block, so it turns true whether or not setup finished.
		ready = true;
	}

	/**
	 * Only the vertical extent changes; panelX and panelWidth keep the values from computeLayout.
	 */
	public void setPanelBounds(int top, int height) {
		panelY = top;
		panelHeight = height;
	}

	/**
	 * Default panel: 10 px side margins and a 4 px border. On a 176 px wide screen the panel is
	 * 156 px wide.
	 */
	private void computeLayout() {
		panelX = 10;
		panelY = 5 + MainCanvas.titleHeight + 5;
		panelWidth = MainCanvas.screenWidth - 2 * panelX;
		// Leaves a title-font line plus 10 px at the bottom for the soft key labels.
		panelHeight = MainCanvas.screenHeight - panelY - (titleFont.cellHeight + 10);
		border = 4;
	}

	public void showPopup(byte text, byte leftButton, byte rightButton, byte align,
			boolean leftSelected) {
		// chosenButton stays -1 until a popup button is confirmed. A button id of -1 means no
		// button, and its text stays null.
		chosenButton = -1;
		// The wrap width equals the popup box width computed in paint, so every line fits inside
		// the box.
		popupLines = menuFont.wrapText(MainCanvas.getText(text), MainCanvas.screenWidth - 60);
		popupLeftText = leftButton != -1 ? MainCanvas.getText(leftButton) : null;
		popupRightText = rightButton != -1 ? MainCanvas.getText(rightButton) : null;
		popupAlignment = align;
		popupLeftSelected = leftSelected;
		mode = 1;
	}

	public void closePopup() {
		mode = 0;
	}

	/**
	 * Order matters: menuId is saved into previousMenuId before being overwritten, and
	 * menu-specific data is filled before layout, which reads description and items.
	 */
	public void setMenu(byte menu) {
		// Leaving menu 9, whose items toggle the SoundPlayer flags, persists those settings.
		if (menuId == 9)
			MainCanvas.persist((byte) 1, true);
		if (menuId != 4)
			previousMenuId = menuId;
		// Marks the screen as rebuilding; the default case returns here, leaving menuId at -1.
		menuId = -1;
		itemAlignment = 2;
		description = null;

		switch (menu) {
		case 0:
			// Old arrays are dropped before System.gc() so their memory can be reclaimed before
			// the new arrays are allocated.
			items = null;
			itemEnabled = null;
			System.gc();
			title = null;
			items = new String[7];
			itemEnabled = new boolean[items.length];
			items[0] = MainCanvas.getText(26);
			itemEnabled[0] = true;
			items[1] = MainCanvas.getText(27);
			// The second item is enabled only when MainCanvas.progressSaved is true.
			itemEnabled[1] = MainCanvas.progressSaved;
			items[2] = MainCanvas.getText(28);
			itemEnabled[2] = true;
			items[3] = MainCanvas.getText(29);
			itemEnabled[3] = true;
			items[4] = MainCanvas.getText(30);
			itemEnabled[4] = true;
			items[5] = MainCanvas.getText(31);
			itemEnabled[5] = true;
			items[6] = MainCanvas.getText(32);
			itemEnabled[6] = true;
			layoutKind = 0;
			leftKeyLabel = MainCanvas.getText(52);
			rightKeyLabel = MainCanvas.getText(53);
			break;
		case 1:
			items = null;
			itemEnabled = null;
			System.gc();
			title = null;
			items = new String[1];
			itemEnabled = new boolean[items.length];
			items[0] = MainCanvas.getText(25);
			itemEnabled[0] = true;
			layoutKind = 3;
			leftKeyLabel = null;
			rightKeyLabel = null;
			break;
		case 2:
			items = null;
			itemEnabled = null;
			System.gc();
			title = MainCanvas.getText(39);
			items = categoryNames;
			// The enabled flags are the shared MainCanvas arrays themselves, not copies, so
			// changes made elsewhere show up in this menu.
			if (MainCanvas.continueFlag)
				itemEnabled = MainCanvas.levelFlags[MainCanvas.level];
			else
				itemEnabled = MainCanvas.unlocked;
			layoutKind = 0;
			leftKeyLabel = MainCanvas.getText(52);
			rightKeyLabel = MainCanvas.getText(51);
			break;
		case 3:
			items = null;
			itemEnabled = null;
			System.gc();
			title = null;
			items = new String[6];
			itemEnabled = new boolean[items.length];
			items[0] = MainCanvas.getText(27);
			itemEnabled[0] = true;
			items[1] = MainCanvas.getText(29);
			itemEnabled[1] = true;
			items[2] = MainCanvas.getText(31);
			itemEnabled[2] = true;
			items[3] = MainCanvas.getText(32);
			itemEnabled[3] = true;
			items[4] = MainCanvas.getText(34);
			itemEnabled[4] = true;
			items[5] = MainCanvas.getText(33);
			itemEnabled[5] = true;
			layoutKind = 0;
			leftKeyLabel = MainCanvas.getText(52);
			rightKeyLabel = null;
			break;
		case 4: {
			MainCanvas.persistHighScores(false);
			items = null;
			itemEnabled = null;
			System.gc();
			title = MainCanvas.getText(30) + " "
					+ categoryNames[GameBase.difficulty];
			items = new String[5];
			int spaceWidth = menuFont.measureWidth(" ");
			for (int i = 0; i < 5; i++) {
				String name = (i + 1) + ". " + MainCanvas.highScoreNames[i];
				int textWidth = menuFont.measureWidth(name + MainCanvas.highScores[i]);
				// pad the name with dots up to the score column
				int dotCount = (panelWidth - 5 * 4 - border * 2 - starImageWidth - textWidth) / spaceWidth;
				if (dotCount >= dots.length)
					dotCount = dots.length - 1;
				else if( dotCount<0) dotCount=0;
				items[i] = name + dots[dotCount];

				// The low six bits select the frame of each star from the left: bits 101 paint
				// frame 1 for stars 0 and 2 and frame 0 for the others.
				int starBits = MainCanvas.highScoreStars[i];
				Graphics g = starGraphics[i];
				g.setClip(0, 0, starImageWidth, starImageHeight);
				g.fillRect(0, 0, starImageWidth, starImageHeight);
				short x = 0;
				starSprite.y = 0;
				int offset = starSprite.getMaxFrameWidth();
				for (int j = 0; j < 6; j++) {
					starSprite.setFrame(starBits & 1);
					starSprite.x = x;
					starSprite.paint(g);
					starBits >>= 1;
					x += offset;
				}
			}
			// A text page with left alignment; the dotted names, stars and scores line up in
			// columns.
			layoutKind = 2;
			itemAlignment = 0;
			leftKeyLabel = null;
			rightKeyLabel = MainCanvas.getText(51);
		}
			break;
		case 5: {
			items = null;
			itemEnabled = null;
			System.gc();
			title = MainCanvas.getText(30) + " "
					+ categoryNames[GameBase.difficulty];
			description = textFont.wrapText(MainCanvas.getText(92), panelWidth);
			items = menuFont.wrapText(MainCanvas.getText(93), panelWidth);
			charIndex = 0;

			// initials always holds exactly four characters, starting as spaces, because the key
			// handler rebuilds it with substring(…, 4).
			initials = new String();
			for (int i = 0; i < 4; i++)
				initials += ' ';
			currentChar = initials.charAt(charIndex);

			// draw stars to star image
			int starBits = MainCanvas.stars;
			Graphics g = starGraphics[0];
			g.setClip(0, 0, starImageWidth, starImageHeight);
			g.fillRect(0, 0, starImageWidth, starImageHeight);
			short x = 0;
			starSprite.y = 0;
			int offset = starSprite.getMaxFrameWidth();
			for (int j = 0; j < 6; j++) {
				starSprite.setFrame(starBits & 1);
				starSprite.x = x;
				starSprite.paint(g);
				starBits >>= 1;
				x += offset;
			}
			layoutKind = 8;
			rightKeyLabel = MainCanvas.getText(84);
			leftKeyLabel = null;
		}
			break;
		case 6: {
			title = MainCanvas.getText(56);
			// Sections are joined with "||"; the level check and the extraBonusSlot score decide
			// whether the two optional sections appear.
			String scenario = MainCanvas.getText(60) + "||";
			if (MainCanvas.level != 4)
				scenario += MainCanvas.getText(57) + "||";

			scenario += MainCanvas.getText(58) + "||";
			if (MainCanvas.slotScores[MainCanvas.extraBonusSlot] != 0)
				scenario += MainCanvas.getText(59) + "||";
			scenario += MainCanvas.getText(61);
			items = menuFont.wrapText(scenario, panelWidth - 2 * border);
			itemEnabled = null;
			layoutKind = 8;
			itemAlignment = 0;
			leftKeyLabel = null;
			rightKeyLabel = null;
		}
			break;
		case 9: {
			items = null;
			itemEnabled = null;
			System.gc();
			items = new String[2];
			itemEnabled = new boolean[items.length];
			title = MainCanvas.getText(29);
			// Each item's text id follows the current flag, and the key handler swaps the text
			// after toggling. Item 1 is disabled, so it is struck out and a confirm on it does
			// nothing.
			items[0] = MainCanvas.getText(SoundPlayer.soundEnabled ? 37 : 38);
			itemEnabled[0] = true;
			items[1] = MainCanvas.getText(SoundPlayer.pingEnabled ? 35 : 36);
			itemEnabled[1] = false;
			layoutKind = 0;
			leftKeyLabel = null;
			rightKeyLabel = MainCanvas.getText(51);
		}
			break;
		case 10:
			title = MainCanvas.getText(32);
			items = menuFont.wrapText(MainCanvas.getText(50), panelWidth - 2 * border);
			itemEnabled = null;
			layoutKind = 2;
			leftKeyLabel = null;
			rightKeyLabel = MainCanvas.getText(51);
			break;
		case 11: {
			items = null;
			itemEnabled = null;
			System.gc();
			title = MainCanvas.getText(28);

			items = new String[5];
			itemEnabled = new boolean[items.length];
			// A level is enabled when any of its three levelFlags entries is true.
			for (int j = 0; j < 5; j++)
				for (int k = 0; k < 3; k++)
					itemEnabled[j] |= MainCanvas.levelFlags[j][k];

			items[0] = MainCanvas.getText(44);
			items[1] = MainCanvas.getText(45);
			items[2] = MainCanvas.getText(46);
			items[3] = MainCanvas.getText(47);
			items[4] = MainCanvas.getText(48);
			layoutKind = 0;
			leftKeyLabel = MainCanvas.getText(52);
			rightKeyLabel = MainCanvas.getText(51);
		}
			break;
		case 12:
			title = MainCanvas.getText(31);
			items = menuFont.wrapText(
					MainCanvas.getText(49), panelWidth - 2
							* border);
			itemEnabled = null;
			layoutKind = 2;
			leftKeyLabel = null;
			rightKeyLabel = MainCanvas.getText(51);
			break;
		case 13:
			switch( MainCanvas.level) {
				case 0:
					title = MainCanvas.getText( 68);
					description = menuFont.wrapText( MainCanvas.getText( 69), panelWidth);
					items = menuFont.wrapText( MainCanvas.getText( 70)+"|", panelWidth-border*4);
					break;
				case 1:
				case 3: {
					title=MainCanvas.getText( 83);
					// Text id 44 plus level is the same label that menu 11 shows for that level.
					description = menuFont.wrapText( MainCanvas.getText( 81)+"|"+MainCanvas.getText( 44+MainCanvas.level), panelWidth);
					int hint=0;
					switch( MainCanvas.level) {
						case 1: hint=71; break;
						case 3: hint=75; break;
					}
					// hint stays 0 only for levels outside 1 and 3, which this case never
					// receives.
					items = menuFont.wrapText( MainCanvas.getText( 88)+":|"+MainCanvas.getText(hint)+"|  ", panelWidth-border*4);
				}
					break;
				case 2:
					title=MainCanvas.getText( 72);
					description = menuFont.wrapText( MainCanvas.getText( 73), panelWidth);
					items = menuFont.wrapText( MainCanvas.getText( 74), panelWidth-border*4);
					break;
				case 4:
					title=MainCanvas.getText( 83);
					description = menuFont.wrapText( MainCanvas.getText( 82)+"|"+MainCanvas.getText( 44+MainCanvas.level), panelWidth);
					items = menuFont.wrapText( MainCanvas.getText( 88)+":|"+MainCanvas.getText( 76)+"|  ", panelWidth-border*4);
					break;
			}
			itemEnabled = null;
			// In STATE_MENU the help overlay has no right key label and only key 8 in
			// STATE_TRANSITION responds.
			if( MainCanvas.state == MainCanvas.STATE_MENU) {
				layoutKind = 1;
				rightKeyLabel = null;
			} else {
				layoutKind = 2;
				rightKeyLabel = MainCanvas.getText( 51);
			}
			leftKeyLabel = null;
			break;
		case 14:
			title = MainCanvas.getText(31);
			// Text id 2 plus level gives one page per level.
			items = menuFont.wrapText(MainCanvas.getText(2 + MainCanvas.level), panelWidth - 2 * border
					- 10);
			itemEnabled = null;
			layoutKind = 2;
			rightKeyLabel = MainCanvas.getText(51);
			leftKeyLabel = null;
			break;
		default:
			return;
		}

		menuId = menu;

		// Layout sets the panel height from the text around it. For the help overlay with
		// cellHeight 10 and a two-line description, spc is 20, the panel starts at 20+10*3 = 50
		// and is screenHeight-80 tall.
		switch (layoutKind) {
		case 1: //help
			if( description==null) {
				setPanelBounds( 2*titleFont.cellHeight, MainCanvas.screenHeight-5*titleFont.cellHeight);
			} else {
				int spc=2*titleFont.cellHeight;
				setPanelBounds( spc+titleFont.cellHeight*(description.length+1), MainCanvas.screenHeight-(spc+titleFont.cellHeight*(description.length+2))-spc);
			}
			break;
		case 2:
			// Top at two title cells; the height leaves a title cell plus 10 px at the bottom for
			// the soft key labels.
			setPanelBounds(2 * titleFont.cellHeight, MainCanvas.screenHeight - 2
					* titleFont.cellHeight - (titleFont.cellHeight + 10));
			break;
		case 8:
			switch (menuId) {
			case 5: {
				int spc = 2 * titleFont.cellHeight;
				setPanelBounds(spc, MainCanvas.screenHeight - spc
						- 2 * titleFont.cellHeight);
			}
				break;
			case 6: {
				int spc = 3 * titleFont.cellHeight / 2;
				setPanelBounds(spc, MainCanvas.screenHeight - spc
						- titleFont.cellHeight);
			}
				break;
			}
			break;
		default:
			// Layouts 0 and 3 recompute the default panel, undoing any earlier setPanelBounds
			// call.
			computeLayout();
			break;
		}
		innerHeight = panelHeight - 2 * border;
		// items must be non-null here; every handled case sets it.
		listHeight = menuFont.cellHeight * items.length;

		selectedIndex = 0;
		lastBlinkTime = MainCanvas.lastFrameTime;
		blinkOn = true;
		// Clearing keyHeld after the switch keeps the key that opened this menu from acting on it
		// straight away.
		MainCanvas.keyHeld = false;
	}

	/**
	 * Draws one frame; mode 0 paints the current menu page, and mode 1 paints only the popup box
	 * and the left key label, so the caller decides what lies beneath it.
	 */
	public void paint(Graphics g) {
		frameCounter++;
		switch (mode) {
		case 0: {
			if (menuId == -1)
				break;

			// blink the prompt
			if (layoutKind == 3
					&& MainCanvas.lastFrameTime - lastBlinkTime > 500) {
				lastBlinkTime = MainCanvas.lastFrameTime;
				blinkOn = !blinkOn;
			}
			// Black 2 px tall outlines every 4 px give scan-line stripes over menus 13 and 6.
			if (menuId == 13||menuId == 6) {
				// Crt lines
				g.setColor(0);
				int r = 1;
				for (int i = 0; i < MainCanvas.screenHeight; i += 4 * r)
					for (int j = 0; j < r; j++)
						g.drawRect(-1, i + j, MainCanvas.screenWidth + 1, 2 * r);
			}

			if (!blinkOn)
				break;

			// compute positions
			int x, y = panelY + 2 * border, scrolled = 0;
			// Menu 6 skips both centring and scrolling, because the else belongs to the inner if.
			if (menuId != 6)
			if (innerHeight > listHeight)
				y += (innerHeight - menuFont.cellHeight - listHeight) / 2;
			// if there isn't enough room for the texts, leave out some space
			// to scroll
			else {
				// When the list is taller than the panel, y moves so the selected row sits at a
				// proportional height. With innerHeight 100, cellHeight 10, 20 items and
				// selectedIndex 10, y shifts by 45-100 = -55, putting row 10 45 px below the
				// start.
				scrolled = 1;
				y += selectedIndex * (innerHeight - menuFont.cellHeight) / items.length
						- selectedIndex * menuFont.cellHeight;
			}

			titleFont.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			if (leftKeyLabel != null) {
				titleFont.drawX = 5;
				titleFont.drawY = MainCanvas.screenHeight - titleFont.cellHeight - 2;
				titleFont.drawText(leftKeyLabel, g);
			}
			if (rightKeyLabel != null) {
				if (mode != 1) {
					titleFont.drawX = MainCanvas.screenWidth
							- titleFont.measureWidth(rightKeyLabel) - 5;
					titleFont.drawY = MainCanvas.screenHeight - titleFont.cellHeight - 2;
					titleFont.drawText(rightKeyLabel, g);
				}
			}

			// render frame
			if (layoutKind != 3&&menuId!=13) {
				g.setClip(panelX, panelY, panelWidth, panelHeight);
				g.setColor(0xFFCE0A);
				g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 5, 5);
				g.setColor(0x0);
				g.fillRoundRect(panelX + border, panelY + border, panelWidth - 2 * border, panelHeight - 2
						* border, 5, 5);
				g.drawRoundRect(panelX, panelY, panelWidth - 1, panelHeight - 1, 5, 5);
			}
			// paint title

			if (title != null) {
				int wid = titleFont.measureWidth(title);
				titleFont.drawX = panelX + (panelWidth - wid) / 2;

				// With a description the title is lifted by its line count plus one menu cell so
				// the description fits between title and panel; layout 8 keeps the title just
				// above the panel.
				if (description != null&&layoutKind!=8)
					titleFont.drawY = panelY - border / 2 - titleFont.cellHeight - menuFont.cellHeight
							* (description.length + 1);
				else
					titleFont.drawY = panelY - border / 2 - titleFont.cellHeight;
				// Menu 13 draws its title text without the yellow badge.
				if (menuId!=13){
					g.setClip(titleFont.drawX - 2 * border, titleFont.drawY - border, wid + 4 * border, titleFont.cellHeight + 2 * border);
					g.setColor(0xFFCE0A);
					g.fillRoundRect(titleFont.drawX - 2 * border, titleFont.drawY - border, wid + 4 * border, titleFont.cellHeight + 2 * border, 5, 5);
					g.setColor(0x0);
					g.fillRoundRect(titleFont.drawX - border, titleFont.drawY - border/2, wid + 2 * border, titleFont.cellHeight + border, 5, 5);
					g.drawRoundRect(titleFont.drawX - 2 * border, titleFont.drawY - border, wid + 4 * border - 1, titleFont.cellHeight + 2 * border - 1, 5, 5);
				}
				titleFont.setClipRect(titleFont.drawX-border, titleFont.drawY-border/2, wid + 2 * border, titleFont.cellHeight + border);
				titleFont.drawText(title, g);

				if (description != null) {
					textFont.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
					// Description lines start 1.5 title cells below the title top, each centred
					// across the panel.
					textFont.drawY = titleFont.drawY + (titleFont.cellHeight*3/2);
					for (int i = 0; i < description.length; i++) {
						wid = textFont.measureWidth(description[i]);
						textFont.drawX = panelX + (panelWidth - wid) / 2;
						textFont.setClipRect(textFont.drawX - border, textFont.drawY - border/2, wid + 2 * border, textFont.cellHeight + border);
						textFont.drawText(description[i], g);
						textFont.drawY += textFont.cellHeight;
					}
					// Clearing scrolled drops the scroll bar and its text inset whenever a
					// description is shown. The scroll offset already added to y stays.
					scrolled = 0;
				}
			}

			int barInset = 0;
			if (scrolled != 0) {
				// paint scroll bar
				int barY = panelY + innerHeight * (panelY - y) / listHeight + 3 * border / 2;
				int thumbHeight = (innerHeight * innerHeight / listHeight - 2 * border);
				// The bar sits just outside the panel's left edge.
				x=panelX-5-border;
				g.setClip(x, panelY, 5+3*border+1, panelHeight+1);
				g.setColor(0xFFCE0A);
				g.fillRect(x, panelY, 5+3*border, panelHeight);
				g.setColor(0);
				g.drawRect(x, panelY, 5+3*border, panelHeight);
				g.fillRect(x + border, panelY + border, 5+border, panelHeight-2*border);
				g.setColor(0xFFCE0A);
				g.fillRect(x + 3*border/2, barY+border, 5, thumbHeight-1);
				// barInset narrows the text clip so rows keep clear of the bar.
				barInset = border;
			}

			// paint menu texts
			menuFont.setClipRect(panelX + border + barInset, panelY + border, panelWidth - 2 * border - barInset, panelHeight - 2 * border);
			// First visible row is the number of rows lying above the panel's inner top. last is
			// the last row drawn, clamped so the inclusive loop stays in range. With no items last
			// is -1 and nothing is drawn.
			int top = (panelY + border - y) / menuFont.cellHeight;
			if (top < 0)
				top = 0;
			int last = top + (panelHeight - 2 * border) / menuFont.cellHeight + 1;
			if (last >= items.length)
				last = items.length - 1;
			
			if( menuId==13) {
				g.setClip( 0, 0, 1000, 1000);
				x=panelX + border + barInset;
				int ly=panelY + border-2;
				int frOrange=255, fgOrange=206, fbOrange=10;
				g.setColor(frOrange, fgOrange, fbOrange);

				// Two orange rules mark the top and bottom of menu 13's text area in place of the
				// panel frame.
				g.drawLine( x, ly-1, x+panelWidth-2*border-barInset, ly-1);
				g.drawLine( x, ly+panelHeight-2*border+2, x+panelWidth-2*border-barInset, ly+panelHeight-2*border+2);
		
				// scrolled is set here too when rows lie above the panel, which lifts the text 5 px
				// below.
				if( top>0) scrolled = 1;
				
				//arrows, faded by how far the list is scrolled
				if( (frameCounter&1)==0) {
					// hidden is the count of rows not shown, which equals top plus below, so the
					// two arrow shades split full brightness. With hidden 6 and top 3 the up arrow
					// is 127, 103, 5.
					int hidden= items.length-(last-top+1);
					if( hidden>0) {
						int size=10;
						x+=(panelWidth-2*border-barInset -size)/2;
						ly-=3;
						if( top>0) { //up
							g.setColor(frOrange*top/hidden, fgOrange*top/hidden, fbOrange*top/hidden);
							x--; ly--;
							g.drawLine( x, ly, x+ size, ly);
							g.drawLine( x, ly, x+ size/2, ly-4);
							g.drawLine( x+size/2, ly-4, x+ size, ly);
							x++; ly++;
							g.drawLine( x, ly, x+ size, ly);
							g.drawLine( x, ly, x+ size/2, ly-4);
							g.drawLine( x+size/2, ly-4, x+ size, ly);
						}
						// Moves from the up arrow's row to just below the text area for the down
						// arrow.
						ly+=panelHeight-2*border+7;
						int below= items.length-(last+1);
						if(  below>0) { //down
							g.setColor(frOrange*below/hidden, fgOrange*below/hidden, fbOrange*below/hidden);
							g.drawLine( x, ly, x+ size, ly);
							g.drawLine( x, ly, x+ size/2, ly+4);
							g.drawLine( x+size/2, ly+4, x+ size, ly);
							x++; 
							ly++;
							g.drawLine( x, ly, x+ size, ly);
							g.drawLine( x, ly, x+ size/2, ly+4);
							g.drawLine( x+size/2, ly+4, x+ size, ly);
						}
					}
				}
			}
			
			// y advances past the rows skipped above the panel.
			y += top * menuFont.cellHeight;
			if( menuId==13&&scrolled != 0) y-=5;
			textFont.setClipRect(panelX + border + barInset, panelY + border, panelWidth - 2 * border - barInset, panelHeight - 2 * border);
			for (int i = top; i <= last; i++) {
				int wid = menuFont.measureWidth(items[i]);
				switch (itemAlignment) {
				case 0:
					x = 5 + panelX + barInset + border;
					break;
				case 1:
					x = panelX + panelWidth - 5 - border - wid;
					break;
				default:
					// Centred rows use the full screen width, shifted right by any bar inset.
					x = barInset + (MainCanvas.screenWidth - wid) / 2;
					break;
				}

				menuFont.drawX = x;
				menuFont.drawY = y;
				menuFont.drawText(items[i], g);
					
				// paint selection rectangle
				if (i == selectedIndex && layoutKind != 2 && layoutKind != 3 && layoutKind !=1 && layoutKind !=8) {
					g.setClip( panelX+border, panelY+border, panelWidth-2*border, panelHeight-2*border);
					g.setColor(0xFFCE0A);
					g.drawRoundRect( x-2, y, wid+3, menuFont.cellHeight, 3, 3);
					// A second outline one pixel up and left thickens the box.
					x--; y--;
					g.drawRoundRect( x-2, y, wid+3, menuFont.cellHeight+1, 3, 3);
				}
				if( menuId==4) {
					g.setClip( panelX+border, panelY+border, panelWidth-2*border, panelHeight-2*border);
					// The star image is right-aligned in the row, and the score is drawn just left
					// of it.
					g.drawImage( starImages[i], panelX+panelWidth-5-border, y+3, Graphics.TOP|Graphics.RIGHT);
					int score=MainCanvas.highScores[i];
					textFont.drawX = panelX+panelWidth-8-border - textFont.measureWidth( ""+score)-starImages[i].getWidth();
					textFont.drawY = y;
					textFont.drawText( ""+score, g);
				}
				if (itemEnabled != null && !itemEnabled[i]) {
					// strike out disabled items
					g.setClip(panelX + border, panelY + border, panelWidth - 2 * border, panelHeight - 2
							* border);
					g.setColor(0x0);
					int r = 1;
					// Black 2 px stripes every 4 px across the row mark disabled items.
					for (int j = y + 3; j < y + menuFont.cellHeight; j += 4 * r)
						for (int k = 0; k < r; k++)
							g.drawRect(x - 1, j + k, wid + 1, 2 * r);
				}

				y += menuFont.cellHeight;
			}

			// Tab labels for the neighbouring difficulty categories sit near the bottom of the
			// high-score panel.
			if( menuId==4) {
				int left=-1, right=-1;
				// left and right are the neighbouring categories. The first has only a right one,
				// the last only a left one.
				switch( GameBase.difficulty) {
					case 0:	right=1; break;
					case 1:	left=0; right=2; break;
					case 2:	left=1; break;
				}
				y=panelY+panelHeight-3*menuFont.cellHeight/2;
				String s="";
				int offset=0;
				if( left!=-1) {
					// Every two frames the arrow is swapped for an equal gap, so the name stays
					// put while the arrow blinks.
					if( (frameCounter&2)==0) {
						s+="<"; offset=0;
					} else
						offset=menuFont.measureWidth( "<");
					s= s+categoryNames[left];
					menuFont.setPosition( panelX+border+offset, y);
					menuFont.drawText( s, g);
				}
				if( right!=-1) {
					s=categoryNames[right];
					if( (frameCounter&2)==0) {
						s=s+">"; offset=0;
					} else
						offset= -menuFont.measureWidth( ">");
					menuFont.setPosition( panelX+panelWidth-border-menuFont.measureWidth( s)+offset, y);
					menuFont.drawText( s, g);
				}
			}
			switch (menuId) {
			case 5:
				titleFont.setClipRect(panelX + border + barInset, panelY + border, panelWidth - 2 * border - barInset, panelHeight - 2 * border);
				// Four cells, each maxGlyphWidth+2 wide, centred in the panel, two title line
				// heights below where the last text row was drawn.
				x = titleFont.maxGlyphWidth+2;
				y = menuFont.drawY + 2*titleFont.lineHeight;
				x = panelX + border + (panelWidth - x * 4) / 2;

				g.setColor(0xFFCE0A);
				for( int i=0; i<4; i++) {
					if( i< initials.length()) {
						titleFont.setPosition( x, y);
						titleFont.drawText( initials.charAt( i) + "", g);
					}
					g.setClip( 0, 0, 1000, 1000);
					// Other positions get an underline; the edited one alternates each frame
					// between a caret above and one below.
					if( i!=charIndex)
						g.fillRect( x-1, y+titleFont.lineHeight+2, titleFont.maxGlyphWidth+1, 2);
					else if( (frameCounter&1)==0) {
						g.drawLine( x-1, y-3, x-1+titleFont.maxGlyphWidth+1, y-3);
						g.drawLine( x-1, y-3, x+titleFont.maxGlyphWidth/2, y-(3+titleFont.lineHeight/4));
						g.drawLine( x+titleFont.maxGlyphWidth/2, y-(3+titleFont.lineHeight/4), x-1+titleFont.maxGlyphWidth+1, y-3);
					} else {
						g.drawLine( x-1, y+titleFont.lineHeight+3, x-1+titleFont.maxGlyphWidth+1, y+titleFont.lineHeight+3);
						g.drawLine( x-1, y+titleFont.lineHeight+3, x+titleFont.maxGlyphWidth/2, y+titleFont.lineHeight+3+titleFont.lineHeight/4);
						g.drawLine( x+titleFont.maxGlyphWidth/2, y+titleFont.lineHeight+3+titleFont.lineHeight/4, x-1+titleFont.maxGlyphWidth+1, y+titleFont.lineHeight+3);
					}
					x+=titleFont.maxGlyphWidth+2;
				}
				break;
			}
		} // mode 0
		break;
		
		case 1: {
			int x, y, wid, hei;
			// The box is 60 px narrower than the screen and tall enough for the lines plus 1.5
			// cells for the button row, centred on screen.
			wid = MainCanvas.screenWidth-60;
			hei = textFont.cellHeight*(popupLines.length+1)+textFont.cellHeight/2;
			x = (MainCanvas.screenWidth - wid) / 2;
			y = (MainCanvas.screenHeight - hei) / 2;
			textFont.setClipRect(x, y, wid, hei);
			
			g.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xffffff);
			g.fillRoundRect(x-2*border, y-border, wid + 4 * border, hei+2*border, 5, 5);
			g.setColor(0x0);
			g.fillRoundRect(x - border, y-border/2, wid + 2 * border, hei+border, 5, 5);
			g.drawRoundRect(x-2*border, y-border, wid + 4 * border-1, hei+2*border-1, 5, 5);
			
			int lineY = y;
			for (int i = 0; i < popupLines.length; i++) {
				int lineWid = textFont.measureWidth(popupLines[i]);
				int lx;
				switch (popupAlignment) {
				case 0:
					lx = x + border;
					break;
				case 1:
					lx = x + wid - border - lineWid;
					break;
				default:
					lx = x + (wid - lineWid) / 2;
					break;
				}
				textFont.drawX = lx;
				textFont.drawY = lineY;
				textFont.drawText(popupLines[i], g);
				lineY += textFont.cellHeight;
			}
			// The button row sits half a cell below the text, under a white separator bar.
			int buttonY = lineY + textFont.cellHeight / 2;
			g.setClip( x-border, y, wid+2*border, hei);
			g.setColor(0xffffff);
			g.fillRect( x-border, buttonY+1, wid+2*border, border/2);
			if (popupLeftText != null) {
				textFont.drawX = x + 5;
				textFont.drawY = buttonY + 2;
				// The selected button gets a white 12 px high box behind its text.
				if (popupLeftSelected) {
					int w = textFont.measureWidth(popupLeftText);
					g.setClip(textFont.drawX - 3, textFont.drawY + 1, w + 7, 12);
					g.setColor(0xffffff);
					g.fillRect(textFont.drawX - 3, textFont.drawY + 1, w + 6, 12 - 1);
				}
				textFont.drawText(popupLeftText, g);
			}
			if (popupRightText != null) {
				textFont.drawX = x + wid - 5 - textFont.measureWidth(popupRightText);
				textFont.drawY = buttonY + 2;
				if (!popupLeftSelected) {
					int w = textFont.measureWidth(popupRightText);
					g.setClip(textFont.drawX - 3, textFont.drawY + 1, w + 7, 12);
					g.setColor(0xffffff);
					g.fillRect(textFont.drawX - 3, textFont.drawY + 1, w + 6, 12 - 1);
				}
				textFont.drawText(popupRightText, g);
			}
			if (leftKeyLabel != null) {
				titleFont.drawX = 5;
				titleFont.drawY = MainCanvas.screenHeight - titleFont.cellHeight - 2;
				titleFont.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				titleFont.drawText(leftKeyLabel, g);
			}
		}
		break;
		}

	}

	/**
	 * Only the prompt layout reacts here: key 8 returns to the previous menu. lastKeyTime is
	 * zeroed so the next handleKeyAction passes the 200 ms throttle.
	 */
	public void handleKeyPressed(int key) {
		switch (mode) {
		case 0:
			lastKeyTime = 0;
			switch (layoutKind) {
			case 3:
				switch (key) {
				case 8:
					setMenu(previousMenuId);
					break;
				}
				break;
			}
			break;
		}
	}

	public void handleKeyAction(int key) {
		byte i;
		i = selectedIndex;

		switch (mode) {
		case 0:
			// Keys arriving within 200 ms of the last accepted one are ignored.
			if (MainCanvas.lastFrameTime - lastKeyTime > 200) {
				lastKeyTime = MainCanvas.lastFrameTime;
				switch (layoutKind) {
				case 0:
					switch (key) {
					case -7:
						switch (menuId) {
						case 0:
							MainCanvas.state = 5;
							break;
						case 2:
						case 9:
							setMenu(previousMenuId);
							break;
						case 11:
							setMenu((byte) 0);
							break;
						}
						break;
					case -6:
					case 8:
						// Confirm acts only on enabled items.
						if (itemEnabled[selectedIndex]) {
							switch (menuId) {
							case 0:
								runMainMenuItem();
								break;
							case 2:
								// A fresh slotScores array is created before the game starts with
								// the chosen difficulty.
								MainCanvas.slotScores = new int[5];
								GameBase.difficulty = selectedIndex;
								canvas.runGame();
								break;
							case 3:
								runSettingsItem();
								break;
							case 9:
								switch (selectedIndex) {
								case 0:
									SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
									int textId = SoundPlayer.soundEnabled ? 37 : 38;
									if (SoundPlayer.soundEnabled)
										canvas.sound.playNote(0);
									else
										canvas.sound.stop();
									items[0] = MainCanvas.getText(textId);
									// The toggle is persisted at once.
									canvas.persist((byte) 1, true);
									break;
								case 1:
									SoundPlayer.pingEnabled = !SoundPlayer.pingEnabled;
									textId = SoundPlayer.pingEnabled ? 35 : 36;
									if( SoundPlayer.pingEnabled)
										SoundPlayer.ping( 1000);
									items[1] = MainCanvas.getText(textId);
									canvas.persist((byte) 1, true);
									break;
								}
								break;
							case 11:
								MainCanvas.level = selectedIndex;
								setMenu((byte) 2);
								break;
							}
						}
						break;
					case 1:
						// previous enabled item, wrapping to the last one
						if (i == 0) {
							for (i = (byte) (itemEnabled.length - 1); i > 0
									&& !itemEnabled[i]; i--)
								;
						} else
							for (; i > 0 && !itemEnabled[--i]; ) {
							}
						// Row 0 is kept only when it is enabled, so a search that ends there on a
						// disabled row leaves the selection unchanged.
						if ((i == 0 && itemEnabled[i]) || i != 0)
							selectedIndex = i;
						break;
					case 6:
						// next enabled item, wrapping to the first one
						if (i == itemEnabled.length - 1
								|| (i == itemEnabled.length - 2 && !itemEnabled[i + 1])
								|| (i == itemEnabled.length - 3 && !itemEnabled[i + 1] && !itemEnabled[i + 2])
								|| (i == itemEnabled.length - 4 && !itemEnabled[i + 1] && !itemEnabled[i + 2] && !itemEnabled[i + 3]))
							for (i = 0; i < itemEnabled.length - 1
									&& !itemEnabled[i]; i++)
								;
						else
							for (; i < itemEnabled.length - 1 && !itemEnabled[++i]; ) {
							}
						// The last row is taken only if enabled, otherwise the selection stays.
						if ((i == itemEnabled.length - 1 && itemEnabled[i]) || i < itemEnabled.length - 1)
							selectedIndex = i;
						break;
					}
					break;
				case 1: //help
				case 2:
					switch (key) {
					case -7:
						// The help overlay ignores key -7; the text pages return to
						// previousMenuId.
						if( layoutKind!=1)
						switch (menuId) {
						case 4:
						case 10:
						case 12:
						case 13:
						case 14:
							setMenu(previousMenuId);
							break;
						}
						break;
					// On text pages moving selectedIndex only changes the scroll position.
					case 1:
						if (selectedIndex > 0)
							selectedIndex--;
						break;
					case 2:
						switch( menuId) {
							case 4:
								// Switching tabs persists the difficulty and rebuilds menu 4 for
								// the new category, with the back target unchanged.
								if( GameBase.difficulty>0) {
									GameBase.difficulty--;
									canvas.persist((byte) 3, false);
									setMenu((byte) 4);
								}
								break;
						}
						break;
					case 5:
						switch( menuId) {
							case 4:
								if( GameBase.difficulty<2) {
									GameBase.difficulty++;
									canvas.persist((byte) 3, false);
									setMenu((byte) 4);
								}
								break;
						}
						break;
					case 6:
						if (selectedIndex < items.length - 1)
							selectedIndex++;
						break;
					case 8:
						// Key 8 on the help overlay exits only during the transition state.
						if( layoutKind==1&&MainCanvas.state==MainCanvas.STATE_TRANSITION) {
							MainCanvas.state=MainCanvas.STATE_EXIT;
						}
						break;
					}
					break;
				case 8:
					switch (menuId) {
					case 5: {
						switch (key) {
						case 6:
							// Characters cycle space, A to Z, '.', 0 to 9 and back to space; key 1
							// walks the same cycle backwards.
							if (currentChar == ' ')
								currentChar = 'A';
							else if (currentChar == '9')
								currentChar = ' ';
							else if (currentChar == '.')
								currentChar = '0';
							else if (currentChar == 'Z')
								currentChar = '.';
							else
								currentChar++;
							// The string is rebuilt with the new character at charIndex; the three
							// branches cover the first, last and middle positions.
							if (charIndex == 0)
								initials = currentChar
										+ initials.substring(1, 4);
							else if (charIndex == 3)
								initials = initials.substring(0, 3)
										+ currentChar;
							else
								initials = initials
										.substring(0, charIndex)
										+ currentChar
										+ initials.substring(charIndex + 1, 4);
							break;
						case 1:
							if (currentChar == '.')
								currentChar = 'Z';
							else if (currentChar == '0')
								currentChar = '.';
							else if (currentChar == ' ')
								currentChar = '9';
							else if (currentChar == 'A')
								currentChar = ' ';
							else
								currentChar--;
							if (charIndex == 0)
								initials = currentChar
										+ initials.substring(1, 4);
							else if (charIndex == 3)
								initials = initials.substring(0, 3)
										+ currentChar;
							else
								initials = initials
										.substring(0, charIndex)
										+ currentChar
										+ initials.substring(charIndex + 1, 4);
							break;
						case 2:
							// Moving left from position 0 wraps to 3, and currentChar reloads from
							// the new position.
							if (charIndex == 0)
								charIndex = 3;
							else
								charIndex--;
							currentChar = initials.charAt(charIndex);
							break;
						case 5:
							if (charIndex == 3)
								charIndex = 0;
							else
								charIndex++;
							currentChar = initials.charAt(charIndex);
							break;
						case -7:
							// Initials made only of spaces are not submitted.
							if (initials.trim().length() != 0) {
								canvas.addHighScore( initials);
							}	
							break;
						}
					}
						break;
					}
					break;
				}
			}
			break;
		case 1: //popup
			switch( key) {
			// Keys 5 and 2 move the highlight only onto a button that exists.
			case 5:
				if( popupRightText!=null)
					popupLeftSelected=false;
				break;
			case 2:
				if( popupLeftText!=null)
					popupLeftSelected=true;
				break;
			case -6:
			case 8:
				// chosenButton becomes 1 for the right button and 2 for the left, and only if
				// that button exists.
				if( !popupLeftSelected&&popupRightText!=null)
					chosenButton=1;
				if( popupLeftSelected&&popupLeftText!=null)
					chosenButton=2;
				break;
			}
			break;
		}
	}

	/**
	 * selectedIndex matches the item order set by setMenu(0).
	 */
	private void runMainMenuItem() {
		switch (selectedIndex) {
		case 0:
			// new game
			MainCanvas.continueFlag = false;
			MainCanvas.level = 0;
			setMenu((byte) 2);
		break;
		case 1:
			// continue running
			canvas.persist((byte) 2, false);
			MainCanvas.continueFlag = false;
			canvas.runGame();
		break;
		case 2:
			// level selection
			MainCanvas.continueFlag = true;
			setMenu((byte) 11);
		break;
		case 3:
			// settings
			setMenu((byte) 9);
		break;
		case 4:
			// highscores
			setMenu((byte) 4);
		break;
		case 5:
			// help
			setMenu((byte) 12);
		break;
		case 6:
			// about
			setMenu((byte) 10);
		break;
		}
	}

	/**
	 * selectedIndex matches the item order set by setMenu(3); restart and exit first ask through a
	 * popup.
	 */
	private void runSettingsItem() {
		int result;
		switch (selectedIndex) {
		case 0: // continue
			canvas.resumeScene();
		break;
		case 1: {// settings
			setMenu((byte) 9);
		}
		break;
		case 2:
			// help
			setMenu((byte) 14);
		break;
		case 3:
			// about
			setMenu((byte) 10);
		break;
		case 4: // restart
			result = canvas.runPopup((byte) 54, (byte) 85,
					(byte) 86, (byte) 0, false);
			switch (result) {
			case 2: // yes
				// Only a popup result of 2 resets the game; any other result leaves it as it is.
				canvas.resetGame();
			}
		break;
		case 5: // exit
			result = canvas.runPopup((byte) 55, (byte) 85,
					(byte) 86, (byte) 0, false);
			switch (result) {
			case 2: // yes
				// Clearing MainCanvas.running happens only on a result of 2.
				MainCanvas.running = false;
			}
		break;
		}
	}

	/**
	 * Drops the list, title and labels so their memory can be reclaimed; menuId is left as it was,
	 * so paint needs a setMenu call first.
	 */
	public void reset() {
		items = null;
		itemEnabled = null;
		title = null;
		leftKeyLabel = null;
		rightKeyLabel = null;
		System.gc();
	}

}
