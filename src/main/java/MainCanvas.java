/*
 * Drives the whole game on one canvas. run() loads fonts, sheets, texts and saved data behind a
 * percentage loading screen, plays the intro messages and the title shake, then enters gameLoop,
 * which repeats about every 50 ms until running is cleared. Key callbacks on the event thread
 * record gameAction and set keyHeld, or pass the key straight to the scene; whichever loop is
 * active (gameLoop, runGame's loading loop or runPopup's modal loop) then calls handleInput while
 * keyHeld is set. The shared byte state picks what paintState draws and how handleInput routes
 * keys. persist loads and saves options, progress and per-difficulty high scores in MIDP record
 * stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that run() can serve as the game thread: every loop below, and every
 * repaint/serviceRepaints pair, runs on the thread that calls run().
 */
public class MainCanvas extends FullCanvas implements Runnable {
    /**
     * gameLoop only advances the scene clock while this is zero or below; initMetrics and
     * resetGame set it back to 0.
     */
    public static int pauseTimer = 0;
    /**
     * Set when keyPressed has already handed the key to scene.onKey. keyReleased then only raises
     * keyReleasedFlag and leaves keyHeld for handleInput to clear, so the loop still sees the
     * press once.
     */
    public static boolean keyHandled = false;
    public static boolean keyReleasedFlag = false;
    /**
     * Written by the event-thread key callbacks and read by the loop threads; while it stays true,
     * handleInput runs on every pass of the active loop.
     */
    static boolean keyHeld = false;
    /**
     * Game action of the last pressed key, or the raw soft key code -6 or -7 when getGameAction
     * gives 0. pauseIfRunning writes -7 here to fake a soft key press.
     */
    protected int gameAction;
    public int keyCode;
    static short screenHeight;
    static short screenWidth;
    static short centerX;
    static short centerY;
    public static boolean running;
    private Image logoImage = null;
    private Graphics bufferGraphics = null;
    private MenuScreen uiPanel = null;
    /**
     * Current level scene, run on its own thread that runGame starts. Callers call clearSprites
     * and onShow on the old scene before replacing it or going back to the menu.
     */
    public static GameBase scene;
    /**
     * When set, level 0 keeps the running totals, and gameLoop's results 5 and 6 skip scoring and
     * saving and go straight back to menu 0.
     */
    public static boolean continueFlag;
    /**
     * Holds one of the STATE_ constants, or 5, which gameLoop handles without a named constant.
     * Several threads read and write it.
     */
    static byte state = 0;
    /**
     * Start time of the current frame. gameLoop, runGame and the intro loops reset it at the top
     * of each pass, and gameLoop's 50 ms pacing measures from it.
     */
    public static long lastFrameTime;
    /**
     * Selects the scene class in runGame (0 to 4) and the bit in stars. initMetrics starts it at
     * 2, and a saved progress record overwrites it.
     */
    public static byte level;
    private static String loadingText = null;
    /**
     * Saved with progress. An empty progress store sets the first two entries; gameLoop sets the
     * third after the final level on a difficulty above 0.
     */
    public static boolean[] unlocked = new boolean[3];
    /**
     * Indexed [level][difficulty]. Completing a level sets the flags of that level and the next
     * one for every difficulty from 0 up to the current one.
     */
    public static boolean[][] levelFlags = new boolean[5][3];
    public static long totalTime;
    /**
     * One bit per level, set when scene.perfect. Once the five low bits are all set (value 31),
     * bit 5 (0x20) is added as well.
     */
    public static byte stars;
    public static int score;
    public static boolean progressSaved = false;
    /**
     * Raised when the final level first sets unlocked[2]. gameLoop then shows a one-time popup
     * when the menu popup state shows menu 0 or 4.
     */
    private boolean bonusPending;
    /**
     * Parallel arrays with index 0 the best entry, kept in descending score order by addHighScore
     * and stored per difficulty by persistHighScores.
     */
    public static String[] highScoreNames = new String[5];
    public static int[] highScores = new int[5];
    public static byte[] highScoreStars = new byte[5];
    public static int titleHeight;
    /**
     * drawTitleBackground overwrites both sizes with the title background image's size; the hole
     * shake in run() uses them to bound its random offsets.
     */
    public static int titleWidth = 144;
    public static BitmapFont fontMenu;
    public static BitmapFont currentFont;
    public BitmapFont fontCommand;
    public SoundPlayer sound;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_LOGO = 1;
    public static final byte STATE_MENU = 2;
    public static final byte STATE_GAME = 3;
    public static final byte STATE_MENU_POPUP = 4;
    public static final byte STATE_LOADING = -1;
    public static final byte STATE_RESULTS = 9;
    public static final byte STATE_TRANSITION = 6;
    public static final byte STATE_EXIT = 7;
    public static final byte STATE_POPUP = 8;
    /**
     * Position in xOffsets/yOffsets while gameLoop walks the popup sprite along its path on the
     * results screen.
     */
    private byte stepIndex;
    /**
     * Eight offsets from the meter's position, paired by index with yOffsets; the popup moves one
     * pair per frame. The first and last pairs are equal (88, 64), so it ends where it started.
     */
    private byte[] xOffsets = {88, 78, 73, 54, 42, 46, 59, 88};
    private byte[] yOffsets = {64, 46, 38, 33, 26, 34, 47, 64};
    
    // UI sprites for results
    private Sprite meter;
    /**
     * Becomes true once the total counter reaches its target; cleared when a new results screen
     * starts.
     */
    private boolean resultShown;
    /**
     * Gates FIRE on the results screen and the blinking hint text, so the player cannot leave
     * before the counting and popup path are done.
     */
    private boolean finished;
    private Sprite popup;
    protected int savedCenterX;
    protected boolean transitioning;

    /**
     * Texts 78 and 89, cached once the menu exists. paintState draws menuText under the loading
     * bar in STATE_MENU and commandText blinking in STATE_TRANSITION and STATE_EXIT.
     */
    private static String commandText;
    private static String menuText;

    /**
     * Indices into displayScores and slotScores. The results screen draws them in the order bonus,
     * time, deduction, extra bonus, total, not in index order.
     */
    public static byte timeSlot = 3;
    public static byte deductionSlot = 0;
    public static byte extraBonusSlot = 2;
    public static byte bonusSlot = 1;
    public static byte totalSlot = 4;
    public static final int SLOT_COUNT = 5;
    /**
     * slotScores holds the target of each results line. displayScores is the value on screen,
     * which gameLoop moves towards it one mergeScore step per frame.
     */
    public static int[] displayScores = new int[SLOT_COUNT];
    public static int[] slotScores = new int[SLOT_COUNT];

    /**
     * Null until run() has read text.utf; getText returns "???" until then.
     */
    private static String[] texts = null;

    /**
     * An exception from initMetrics is swallowed, which leaves the screen metrics at their
     * defaults.
     */
    public MainCanvas() {
        try {
            initMetrics();
        } catch (Exception e) {
        }
    }

    /**
     * Centre values use a shift to halve: a width of 176 gives centerX 88. STATE_LOADING keeps
     * paintState from drawing before run() has loaded anything.
     */
    private void initMetrics() {
        pauseTimer = 0;
        level = 2;
        running = true;
        keyHeld = false;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        centerX = (short) (screenWidth >> 1);
        centerY = (short) (screenHeight >> 1);
        state = STATE_LOADING;
    }

    protected void paint(Graphics g) {
        paintState(g);
    }

    /**
     * Runs on the event thread. In STATE_GAME the key goes to scene.onKey at once, except soft
     * keys and level 2, which wait for handleInput or keyReleased.
     */
    protected void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        gameAction = getGameAction(this.keyCode);
        int action = gameAction;
        // getGameAction gives 0 for keys without a game action. The two soft keys are then kept as
        // their raw codes so that handleInput can compare gameAction against -6 and -7.
        if (gameAction == 0) {
            switch (keyCode) {
                case -7:
                case -6:
                    gameAction = keyCode;
                    break;
            }
        }
        // Set once gameAction is complete, since the loops act on keyHeld from another thread.
        keyHeld = true;
        // action gets the same soft key mapping as gameAction; action is the value handed to the
        // scene and to the menu here.
        if (action == 0) {
            switch (keyCode) {
                case -7:
                case -6:
                    action = keyCode;
                    break;
            }
        }
        switch (state) {
            case STATE_GAME:
                // Soft keys handled by menu system
                if (action == -6 || action == -7 || level == 2) {
                    break;
                }
                scene.onKey(action);
                keyHandled = true;
                break;
            // The menu popup gets the press here at once, and later also through handleKeyAction
            // when the loop sees keyHeld.
            case STATE_MENU_POPUP:
                uiPanel.handleKeyPressed(action);
                break;
        }
    }

    /**
     * With keyHandled set, the release is only flagged, and handleInput clears keyHeld after its
     * pass. Otherwise the release is handled here and keyHeld is cleared at once.
     */
    protected void keyReleased(int keyCode) {
        if (keyHandled) {
            keyReleasedFlag = true;
        } else {
            int action = getGameAction(keyCode);
            if (action == 0) {
                switch (keyCode) {
                    case -7:
                    case -6:
                        action = keyCode;
                        break;
                }
            }
            switch (state) {
                case STATE_GAME:
                    // Soft keys never reach scene.onKey on release. Level 2 takes its key here, on
                    // release, because keyPressed holds it back for that level.
                    if (action == -6 || action == -7) {
                        break;
                    }
                    if (level == 2) {
                        scene.onKey(action);
                    }
                    break;
            }
            keyHeld = false;
        }
    }

    /**
     * Called from whichever loop is active while keyHeld is set, and it routes gameAction by
     * state. keyHeld stays true when it ends for levels other than 0 and 1 until the release
     * arrives, so scene.onKeyHeld repeats every frame while the key is down.
     */
    private void handleInput() {
        switch (state) {
            case STATE_LOGO:
                GameBase.setState((byte) -1);
                break;
            case STATE_MENU:
            case STATE_MENU_POPUP:
            case STATE_TRANSITION:
            case STATE_POPUP:
                uiPanel.handleKeyAction(gameAction);
                break;
            case STATE_GAME:
                // The right soft key in game pauses the scene and opens menu 3 as a popup over the
                // paused game.
                if (gameAction == -7) {
                    pauseScene();
                    uiPanel.setMenu((byte) 3);
                    state = STATE_MENU_POPUP;
                    break;
                }
                scene.onKeyHeld(gameAction);
                break;
            case STATE_RESULTS:
                // FIRE counts only after gameLoop's results case has set finished, so the counters
                // and the popup path always run to their end first.
                if (gameAction != FIRE || !finished) {
                    break;
                }
                // Levels 0 to 3 go straight on to the next level. After level 4, a score equal to
                // or above the lowest table entry opens menu 5. With a lowest entry of 1200, a
                // score of 1200 qualifies.
                if (level < 4) {
                    ++level;
                    runGame();
                    break;
                }
                if (score >= highScores[4]) {
                    uiPanel.setMenu((byte) 5);
                } else {
                    uiPanel.setMenu((byte) 0);
                }
                setState(STATE_MENU_POPUP);
                scene.clearSprites();
                scene.onShow();
                System.gc();
                break;
        }
        if (gameAction == -6 || gameAction == -7) {
            keyHeld = false;
        }
        // Levels 0 and 1 take each press as a single event, so keyHeld is dropped after one pass
        // even if the key is still down.
        if (level == 0 || level == 1 || keyReleasedFlag) {
            keyHeld = false;
        }
        keyHandled = false;
        keyReleasedFlag = false;
    }

    /**
     * Runs loading, intro and title on this thread, then gameLoop. When gameLoop ends, it saves
     * progress and options, waits until the canvas is shown, and quits.
     */
    public void run() {
        state = STATE_LOADING;
        lastFrameTime = System.currentTimeMillis();
        loadingText = null;
        keyHandled = false;
        keyReleasedFlag = false;
        System.gc();
        
        // The blank off-screen image later replaces logoImage and becomes the backdrop behind
        // menus and results.
        Image offscreen = Image.createImage(screenWidth, screenHeight);
        try {
            // STATE_INIT paints this logo centred on white, with loadingText under it once that is
            // set.
            logoImage = Image.createImage("/p_Logo.png");
            state = STATE_INIT;
            repaint();
            serviceRepaints();
            repaint();
            serviceRepaints();
            fontMenu = new BitmapFont("/font_MENU");
            fontCommand = new BitmapFont("/font_COMMAND");
            // currentFont draws the loading text here and later the results numbers.
            currentFont = fontCommand;
            
            int stepTotal = 160;
            int loadCount = 0;
            loadingText = "Loading...0%";
            repaint();
            serviceRepaints();
            sound = new SoundPlayer();
            
            // These nine steps do no loading work and only move the percentage on; any exception
            // ends them early without stopping the load.
            try {
                for (int step = 0; step < 9; step++) {
                    // stepTotal of 160 equals the steps 9 + 8 + 42 + 101, so the last text step
                    // shows exactly 100%. After the first 9 steps this shows 9 * 100 / 160 = 5%.
                    loadingText = "Loading..." + (++loadCount) * 100 / stepTotal + "%";
                    repaint();
                    serviceRepaints();
                }
            } catch (Exception e) {
            }
            
            try {
                // png.bin holds one count byte n, then n + 1 little-endian 16-bit offsets, then
                // the sheet data, which is read in order.
                DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"));
                byte index;
                for (index = 0; index < 8; index++) {
                    // Each Camera is built for its index and not kept here. The eight passes match
                    // the 8 in stepTotal.
                    new Camera(index);
                    loadingText = "Loading..." + (++loadCount) * 100 / stepTotal + "%";
                    repaint();
                    serviceRepaints();
                }
                // There is one offset more than there are sheets, because each sheet's size comes
                // from the next offset. The reads depend on this.
                byte[] offsets = new byte[(input.read() + 1) * 2];
                input.readFully(offsets);
                for (index = 0; index < 42; index++) {
                    // start is this sheet's offset minus 3, and the size is the next offset minus
                    // start minus 1. Offsets 10 and 50 give start 7 and 42 bytes. Reads are
                    // sequential, so the sizes must match the stream layout exactly.
                    int start = (offsets[index * 2] & 0xFF) + ((offsets[index * 2 + 1] & 0xFF) << 8) - 3;
                    byte[] data = new byte[((offsets[index * 2 + 2] & 0xFF) + ((offsets[index * 2 + 3] & 0xFF) << 8)) - start - 1];
                    input.readFully(data);
                    GameBase.registerSheet(index, data);
                    loadingText = "Loading..." + (++loadCount) * 100 / stepTotal + "%";
                    repaint();
                    serviceRepaints();
                }
                input.close();
            } catch (Exception e) {
            }
            
            try {
                // The first scene is a GameScene, so scene is non-null before any menu code can
                // call clearSprites or onShow on it.
                scene = new GameScene();
            } catch (Exception e) {
            }
            
            // The array holds 101 strings, so every getText index used later must be from 0 to
            // 100.
            texts = new String[101];
            try {
                DataInputStream textInput = new DataInputStream(this.getClass().getResourceAsStream("/text.utf"));
                // A short count comes first, then count 16-bit entries that are skipped: 5 skips
                // 10 bytes. The strings follow in modified UTF-8.
                short skipCount = textInput.readShort();
                byte[] skipped = new byte[skipCount << 1];
                textInput.readFully(skipped);
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = DataInputStream.readUTF(textInput);
                    loadingText = "Loading..." + (++loadCount) * 100 / stepTotal + "%";
                    repaint();
                    serviceRepaints();
                }
                textInput.close();
            } catch (Exception e) {
            }
            
            // The meter sits at the bottom right, 15 pixels in from the right edge; the results
            // paint and the popup path are placed relative to it.
            meter = new Sprite((byte) 36, false);
            meter.coordMode = 0;
            meter.setPosition(screenWidth - meter.getMaxFrameWidth() - 15, screenHeight - meter.getMaxFrameHeight());
            // The order matters: persistProgress loads GameBase.difficulty, and persistHighScores
            // picks its store from that difficulty.
            persist((byte) 1, false);
            persist((byte) 2, false);
            persist((byte) 3, false);
        } catch (Exception e) {
        }
        
        MessageBox messageBox = GameBase.panel;
        int boxOffsetX = 46;
        int boxOffsetY = 94;
        // Both intro messages use GameBase.panel; the second is placed 20 pixels lower than the
        // first.
        messageBox.setCursorPosition(centerX - boxOffsetX, screenHeight - boxOffsetY - 25 - 10);
        messageBox.setBounds(5, screenHeight - 50 - 10, screenWidth - 10, 48, false);
        state = STATE_LOGO;
        lastFrameTime = System.currentTimeMillis();
        messageBox.show(getText(0), 2000, false);
        sound.playNote(0);
        SoundPlayer.flush();
        // This loop spins until the message box's frameCount reaches 5, repainting in STATE_LOGO
        // on every pass.
        while (messageBox.frameCount != 5) {
            lastFrameTime = System.currentTimeMillis();
            messageBox.updateState();
            repaint();
            serviceRepaints();
        }
        messageBox.setCursorPosition(centerX - boxOffsetX, screenHeight - boxOffsetY - 25 + 20 - 10);
        messageBox.showInstant(getText(1), 2000, true);
        messageBox.updateState();
        SoundPlayer.ping(2000);
        SoundPlayer.flush();
        repaint();
        serviceRepaints();
        Graphics titleGraphics = null;
        try {
            // The off-screen buffer replaces the logo here. The title background is drawn into it,
            // and its Graphics is kept so that holes can be stamped on it.
            logoImage = offscreen;
            bufferGraphics = logoImage.getGraphics();
            titleGraphics = drawTitleBackground();
        } catch (Exception e) {
        }
        // paintState is still in STATE_LOGO during this wait, so the title being built in the
        // buffer is not yet on screen.
        while (messageBox.frameCount != 5) {
            lastFrameTime = System.currentTimeMillis();
            messageBox.updateState();
            repaint();
            serviceRepaints();
        }
        lastFrameTime = System.currentTimeMillis();
        try {
            Image holeImage = Image.createImage("/p_TitulHole.png");
            // From here STATE_INIT paints logoImage, which is now the title buffer, centred on
            // screen.
            setState(STATE_INIT);
            int shakesLeft = 10;
            lastFrameTime = System.currentTimeMillis();
            int holeHeight = holeImage.getHeight() * 2;
            int holeWidth = holeImage.getWidth() * 2;
            sound.playNote(8);
            SoundPlayer.flush();
            // The hole is stamped ten times, once per 80 ms with a ping each time, which takes
            // about 800 ms in all.
            while (shakesLeft > 0) {
                if (System.currentTimeMillis() - lastFrameTime > 80L) {
                    lastFrameTime = System.currentTimeMillis();
                    shakesLeft--;
                    SoundPlayer.ping(100);
                    // nextInt() % range lies strictly between -range and range. With titleWidth
                    // 144 and a hole width of 40, range is 52 and x falls within centerX ± 51.
                    // Anchor 3 centres the image both ways. A range of 0 throws
                    // ArithmeticException, and the catch ends the shake.
                    titleGraphics.drawImage(holeImage, centerX + GameBase.random.nextInt()
                            % ((titleWidth - holeWidth) / 2), 5 + titleHeight / 2
                            + GameBase.random.nextInt()
                            % ((titleHeight - holeHeight) / 2), 3);
                    repaint();
                    serviceRepaints();
                }
            }
            holeImage = null;
            titleGraphics = null;
            System.gc();
        } catch (Exception e) {
        }
        
        sound.playNote(4);
        SoundPlayer.flush();
        uiPanel = new MenuScreen();
        while (!uiPanel.ready) {
        }
        commandText = getText(78);
        menuText = getText(89);
        // STATE_LOADING has no paint case, so nothing draws while menu 1 is built; previousMenuId
        // 0 is then set before the menu is shown.
        state = STATE_LOADING;
        uiPanel.setMenu((byte) 1);
        uiPanel.previousMenuId = 0;
        state = STATE_MENU_POPUP;
        try {
            // gameLoop returns once running is cleared, which happens when the state 5 popup
            // returns button 2; an exception also ends it.
            gameLoop();
        } catch (Exception e) {
        }
        try {
            persist((byte) 2, true);
            persist((byte) 1, true);
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        // The loop spins until the canvas is shown again, and only then is AppExit.quitApp called.
        while (!this.isShown()) {
        }
        AppExit.quitApp();
    }

    /**
     * Reloads the table of the current difficulty, inserts the entry and saves it again. The rank
     * loop stops at the first entry not above score, so a tie goes above the older equal score.
     * Scores 900, 700, 500, 300, 100 with score 600 give rank 2 and 900, 700, 600, 500, 300.
     * Precondition: score is at least highScores[4], or rank would pass index 4.
     */
    public void addHighScore(String name) {
        state = STATE_LOADING;
        persist((byte) 3, false);
        int rank;
        for (rank = 0; highScores[rank] > score; rank++) {
            ;
        }
        for (int i = 4; i > rank; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
            highScoreStars[i] = highScoreStars[i - 1];
        }
        highScoreNames[rank] = name;
        highScores[rank] = score;
        highScoreStars[rank] = stars;
        persist((byte) 3, true);
        uiPanel.setMenu((byte) 4);
        uiPanel.previousMenuId = 0;
        state = STATE_MENU_POPUP;
    }

    /**
     * Shows the loading menu 13 with its animated bar, builds the scene for level and starts it on
     * a new thread. It then runs its own input and paint loop until state becomes STATE_EXIT. When
     * this is called from handleInput, gameLoop waits until this method returns.
     */
    public void runGame() {
        sound.stop();
        state = STATE_LOADING;
        if (logoImage != null) {
            state = STATE_MENU;
        }
        uiPanel.setMenu((byte) 13);
        state = STATE_MENU;
        repaint();
        serviceRepaints();
        if (scene != null) {
            scene.clearSprites();
            scene.onShow();
        }
        switch (level) {
            case 0:
                // Level 0 starts a new run and clears time, stars and score, unless continueFlag
                // asks to keep them.
                if (!continueFlag) {
                    totalTime = 0L;
                    stars = 0;
                    score = 0;
                }
                scene = new GameScene();
                break;
            case 1:
                scene = new RhythmScene();
                break;
            case 2:
                scene = new BattleScreen();
                break;
            case 3:
                scene = new GameScreen();
                break;
            case 4:
                scene = new PlatformLevel();
                break;
        }
        // From here the scene's own thread runs alongside this loop and, later, gameLoop.
        new Thread(scene).start();
        while (state != STATE_EXIT) {
            lastFrameTime = System.currentTimeMillis();
            if (state == STATE_MENU) {
                // Switches the loading screen to the prompt text once the scene reports state
                // 8. keyHeld is cleared so the key that was down does not act on it.
                if (GameBase.state == 8) {
                    state = STATE_TRANSITION;
                    keyHeld = false;
                }
            }
            if (keyHeld) {
                handleInput();
            }
            repaint();
            serviceRepaints();
        }
        // The FIRE that closed the briefing must not reach the level's opening message.
        keyHeld = false;
        setState(STATE_GAME);
        System.gc();
    }

    /**
     * resetState is called only after painting and key handling have stopped, so neither can see
     * the scene mid-change.
     */
    public void pauseScene() {
        // STATE_LOADING has no case in paintState or handleInput, so nothing paints or handles keys
        // while the scene changes.
        state = STATE_LOADING;
        scene.resetState();
    }

    /**
     * state returns to STATE_GAME only after restoreState, so rendering and key handling resume on
     * a restored scene.
     */
    public void resumeScene() {
        state = STATE_LOADING;
        if (uiPanel != null) {
            uiPanel.reset();
        }
        System.gc();
        scene.restoreState();
        state = STATE_GAME;
    }

    /**
     * The scene is told to return to state -1 and release its sprites before menu 0 takes over.
     */
    public void resetGame() {
        state = STATE_LOADING;
        if (scene != null) {
            GameBase.setState((byte) -1);
            scene.clearSprites();
            scene.onShow();
        }
        pauseTimer = 0;
        uiPanel.setMenu((byte) 0);
        state = STATE_MENU_POPUP;
    }

    /**
     * Before text.utf is read this returns "???". After that the index must be below 101.
     */
    public static String getText(int index) {
        return texts != null ? texts[index] : "???";
    }

    /**
     * Draws into bufferGraphics: a fill, then black two-pixel-high rectangles every 4 pixels. Each
     * outline draws rows y and y + 2, so rows 0, 2, 4, 6 and so on are black. The rectangles run
     * from x = -1 to screenWidth, so their side edges fall off screen. bufferGraphics is returned
     * even if loading the image fails.
     */
    Graphics drawTitleBackground() {
        try {
            bufferGraphics.setColor(4547345);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0);
            int lineHeight = 1;
            for (int y = 0; y < screenHeight; y += lineHeight * 4) {
                for (int i = 0; i < lineHeight; i++) {
                    bufferGraphics.drawRect(-1, y + i, screenWidth + 1,
                            lineHeight * 2);
                }
            }
            Image background = Image.createImage("/p_TitulBg.png");
            titleHeight = background.getHeight();
            titleWidth = background.getWidth();
            // Anchor 17 puts the image's top centre at (centerX, 5). titleHeight and titleWidth
            // are set from the image first for the hole shake.
            bufferGraphics.drawImage(background, centerX, 5, 17);
        } catch (Exception e) {
        }
        System.gc();
        return bufferGraphics;
    }

    // Animation state
    long animTick;

    private void paintState(Graphics g) {
        // animTick grows by 3 on each paint. STATE_TRANSITION blinks on bit 2 of it, and the
        // results hint blinks on bit 0, which flips on every paint.
        this.animTick += 3L;

        switch (this.state) {
            case STATE_INIT:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.logoImage, this.centerX, this.centerY, 3);
                if (loadingText != null) {
                    int textWidth = currentFont.measureWidth(loadingText);
                    currentFont.setPosition((this.screenWidth - textWidth) / 2,
                            this.centerY * 3 / 2);
                    currentFont.drawText(loadingText, g);
                }
                return;
            case STATE_LOGO:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                GameBase.panel.paint(g);
                return;
            case STATE_MENU:
            case STATE_TRANSITION:
            case STATE_EXIT:
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(4547345);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                uiPanel.paint(g);
                
                // STATE_MENU adds the loading bar and the menu text. STATE_TRANSITION and
                // STATE_EXIT show the blinking command text instead.
                if (state == STATE_MENU) {
                    int stripeWidth = 5;
                    int border = 2;
                    int barWidth = centerX;
                    int barHeight = 10;
                    int barX = centerX - (barWidth / 2);
                    int barY = this.screenHeight - (fontMenu.cellHeight * 3 / 2);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(0);
                    g.fillRect(barX, barY, barWidth - 1, barHeight - 1);
                    g.setColor(16764426);
                    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                    g.setClip(barX + border, barY + border, barWidth - 2 * border, barHeight - 2 * border);
                    
                    // Stripes start just right of the bar and step left by 10 pixels, shifted by
                    // animTick mod 10, so they scroll. With barX 44, width 88 and a shift of 6,
                    // they are drawn at 142, 132 and so on. The clip keeps them inside the border,
                    // and they take the border's colour.
                    for (int stripeX = (int) (barX + barWidth + border * 2 + this.animTick % (2 * stripeWidth)); stripeX > barX; stripeX -= 2 * stripeWidth) {
                        g.fillRect(stripeX, barY + border, stripeWidth, barHeight - border * 2);
                    }
                    
                    fontCommand.setClipRect(0, 0, this.screenWidth, this.screenHeight);
                    fontCommand.setPosition(barX, this.screenHeight - (fontMenu.cellHeight * 5 / 2));
                    fontCommand.drawText(menuText, g);
                } else if ((this.animTick & 4L) == 0L) {
                    fontMenu.setClipRect(0, 0, this.screenWidth, this.screenHeight);
                    fontMenu.setPosition((this.screenWidth - fontMenu.measureWidth(commandText)) / 2, this.screenHeight - fontMenu.cellHeight * 2);
                    fontMenu.drawText(commandText, g);
                }
                return;
            case STATE_GAME:
                this.scene.render(g);
                return;
            case STATE_MENU_POPUP:
            case STATE_RESULTS:
                g.drawImage(this.logoImage, centerX, centerY, 3);
                uiPanel.paint(g);
                if (this.state == STATE_RESULTS) {
                    currentFont.setClipRect(0, 0, this.screenWidth, this.screenHeight);
                    // The first row starts a cell and a half below the menu font's top area.
                    int rowY = fontMenu.cellHeight * 3 / 2 + currentFont.cellHeight * 3 / 2;

                    for (int row = 0; row < displayScores.length; row++) {
                        // A zero extra bonus slot skips its row, so the next row takes its place on
                        // screen. The last pass may then reach row 5, which draws nothing.
                        if (row == extraBonusSlot && slotScores[extraBonusSlot] == 0) {
                            row++;
                        }
                        currentFont.setPosition(this.screenWidth / 4, rowY);
                        switch (row) {
                            case 0:
                                currentFont.drawText("" + displayScores[1], g);
                                break;
                            case 1:
                                // Level 4 shows no time row. rowY steps back two cells to cancel
                                // the advance below, so the next row takes this place.
                                if (level != 4) {
                                    currentFont.drawText("" + displayScores[3], g);
                                } else {
                                    rowY = rowY - currentFont.cellHeight * 2;
                                }
                                break;
                            case 2:
                                // When the extra bonus is set, row 2 shows the deduction slot and
                                // row 3 shows the extra bonus. When it is zero, the skip above
                                // sends the deduction slot to case 3.
                                if (slotScores[extraBonusSlot] == 0) {
                                    currentFont.drawText("" + displayScores[2], g);
                                } else {
                                    currentFont.drawText("" + displayScores[0], g);
                                }
                                break;
                            case 3:
                                if (slotScores[extraBonusSlot] == 0) {
                                    currentFont.drawText("" + displayScores[0], g);
                                } else {
                                    currentFont.drawText("" + displayScores[2], g);
                                }
                                break;
                            case 4:
                                currentFont.drawText("" + displayScores[4], g);
                                break;
                        }
                        rowY = rowY + currentFont.cellHeight * 2;
                    }

                    // A bonus of at least 5000 with a deduction above -2000 picks text 97, or
                    // texts 99 and 100 for a perfect run; anything else shows text 98. gameLoop
                    // uses the same test to pick the popup.
                    if (slotScores[bonusSlot] >= 5000 && slotScores[deductionSlot] > -2000) {
                        if (!scene.perfect) {
                            currentFont.setPosition(this.screenWidth / 4 - 10, 155);
                            currentFont.drawText(getText(97), g);
                        } else {
                            currentFont.setPosition(this.screenWidth / 4 - 15, 145);
                            currentFont.drawText(getText(99), g);
                            currentFont.setPosition(this.screenWidth / 4 - 15, 155);
                            currentFont.drawText(getText(100), g);
                        }
                    } else {
                        currentFont.setPosition(this.screenWidth / 4 - 10, 155);
                        currentFont.drawText(getText(98), g);
                    }

                    if (slotScores[bonusSlot] >= 5000 && slotScores[deductionSlot] > -2000) {
                        // On success the meter stays on frame 0. Otherwise its frame follows the
                        // path steps in gameLoop.
                        meter.setFrame(0);
                    }
                    meter.paint(g);
                    if (popup != null) {
                        popup.paint(g);
                    }

                    // The hint width is measured once, when gameLoop sets finished, so hintText is
                    // set before this draws it.
                    if (finished && (this.animTick & 1L) == 0L) {
                        fontMenu.setClipRect(0, 0, this.screenWidth, this.screenHeight);
                        fontMenu.setPosition((this.screenWidth - hintWidth) / 2, this.screenHeight - fontMenu.cellHeight);
                        fontMenu.drawText(hintText, g);
                    }
                }
                return;
            case STATE_POPUP:
                g.drawImage(this.logoImage, centerX, centerY, 3);
                // Swaps in the popup's left key label for this paint only, then restores the menu's
                // own.
                String savedLabel = this.uiPanel.leftKeyLabel;
                this.uiPanel.leftKeyLabel = getText(52);
                this.uiPanel.paint(g);
                this.uiPanel.leftKeyLabel = savedLabel;
        }
    }

    int hintWidth;
    String hintText;

    /**
     * setState always runs the garbage collector after switching state.
     */
    public void setState(byte newState) {
        this.savedCenterX = centerX;
        this.transitioning = true;
        this.state = newState;
        this.transitioning = false;
        System.gc();
    }

    /**
     * Runs on run()'s thread. Each pass handles held input, reacts to the state, paints, then
     * sleeps the rest of a 50 ms frame: 30 ms of work gives a 20 ms sleep, and over 50 ms gives 1
     * ms. The scene clock then advances by the whole time since the frame start, sleep included.
     */
    private void gameLoop() throws Exception {
        while (running) {
            lastFrameTime = System.currentTimeMillis();
            if (keyHeld) {
                handleInput();
                SoundPlayer.flush();
            }

            switch (this.state) {
                case STATE_GAME:
                    // GameBase.getState reports the scene's progress. Only 5, 6 and 8 are acted on
                    // here; other values only lead to refresh.
                    switch (GameBase.getState()) {
                        // Result 5 adds 2500 to the deduction slot and replaces any non-positive
                        // value outright. Negative score is clamped to 0 before saving.
                        case 5:
                            if (!continueFlag) {
                                if (slotScores[deductionSlot] <= 0) {
                                    slotScores[deductionSlot] = 2500;
                                } else {
                                    slotScores[deductionSlot] += 2500;
                                }
                                if (score < 0) {
                                    score = 0;
                                }
                                persist((byte) 2, true);
                            }
                            uiPanel.setMenu((byte) 0);
                            setState(STATE_MENU_POPUP);
                            scene.clearSprites();
                            scene.onShow();
                            System.gc();
                            break;
                        case 6:
                            if (!continueFlag) {
                                // Fresh displayScores make every results counter start from zero.
                                // slotScores is cleared too, except the deduction slot, which is
                                // carried over.
                                displayScores = new int[SLOT_COUNT];
                                int keptScore = slotScores[deductionSlot];
                                slotScores = new int[SLOT_COUNT];
                                slotScores[deductionSlot] = keptScore;
                                // computeScore and getElapsedMillis add this level's share to the
                                // running totals. A perfect run sets bit level of stars: level 2
                                // adds 4.
                                score += scene.computeScore();
                                MainCanvas.totalTime += scene.getElapsedMillis();
                                MainCanvas.stars = (byte) (MainCanvas.stars | (scene.perfect ? 1 : 0) << MainCanvas.level);
                                // On success, a perfect run gets sprite 38, kept hidden until
                                // counting ends, and other runs get no popup. Otherwise sprite 37
                                // starts at the first path point.
                                if (slotScores[bonusSlot] >= 5000 && slotScores[deductionSlot] > -2000) {
                                    if (scene.perfect) {
                                        popup = new Sprite((byte) 38, true);
                                        popup.coordMode = 0;
                                        popup.setPosition(meter.x + meter.getMaxFrameWidth() * 3 / 4, fontMenu.cellHeight * 4);
                                        popup.visible = false;
                                    } else {
                                        popup = null;
                                    }
                                } else {
                                    stepIndex = 0;
                                    popup = new Sprite((byte) 37, false);
                                    popup.coordMode = 0;
                                    popup.setPosition(meter.x + this.xOffsets[0], meter.y + this.yOffsets[0]);
                                }
                                // level is raised only while saving, so the progress record points
                                // at the next level. It is then lowered again because handleInput
                                // raises it on FIRE before runGame.
                                if (MainCanvas.level < 4) {
                                    if (MainCanvas.level == 0) {
                                        for (int i = 0; i <= GameBase.difficulty; i++) {
                                            MainCanvas.levelFlags[0][i] = true;
                                        }
                                    }
                                    MainCanvas.level++;
                                    for (int i = 0; i <= GameBase.difficulty; i++) {
                                        MainCanvas.levelFlags[MainCanvas.level][i] = true;
                                    }
                                    MainCanvas.progressSaved = true;
                                    persist((byte) 2, true);
                                    MainCanvas.level--;
                                } else {
                                    // 31 means the five level bits 0 to 4 are all set.
                                    if (MainCanvas.stars == 31) {
                                        stars = (byte) (stars | 0x20);
                                    }
                                    // A perfect landing adds 20000 to the score and to the bonus
                                    // slot, and shows it as an extra bonus row; otherwise that row
                                    // is hidden.
                                    if (scene.perfectLanding) {
                                        score += 20000;
                                        slotScores[extraBonusSlot] = 20000;
                                        slotScores[bonusSlot] = slotScores[bonusSlot] + 20000;
                                    } else {
                                        slotScores[extraBonusSlot] = 0;
                                    }
                                    for (int i = 0; i <= GameBase.difficulty; i++) {
                                        MainCanvas.levelFlags[4][i] = true;
                                    }
                                    if (GameBase.difficulty > 0) {
                                        if (!unlocked[2]) {
                                            bonusPending = true;
                                            unlocked[2] = true;
                                        } else {
                                            bonusPending = false;
                                        }
                                    }
                                    // The high score table of the current difficulty is read and
                                    // written back before the results screen shows.
                                    progressSaved = false;
                                    persist((byte) 3, false);
                                    persist((byte) 3, true);
                                }
                                // The total row counts up to the running score across levels, not
                                // this level's share.
                                slotScores[totalSlot] = MainCanvas.score;
                                uiPanel.setMenu((byte) 6);
                                resultShown = false;
                                finished = false;
                                setState(STATE_RESULTS);
                            } else {
                                uiPanel.setMenu((byte) 0);
                                setState(STATE_MENU_POPUP);
                                scene.clearSprites();
                                scene.onShow();
                                System.gc();
                            }
                            break;
                        case 8:
                            GameBase.setState((byte) 9);
                            break;
                    }
                    scene.refresh();
                    break;

                case STATE_MENU_POPUP:
                    // The unlock popup shows only once, the first time menu 0 or 4 is up after the
                    // unlock.
                    if ((uiPanel.menuId == 0 || uiPanel.menuId == 4) && bonusPending) {
                        runPopup((byte) 91, (byte) -1, (byte) 84, (byte) 2, false);
                        bonusPending = false;
                    }
                    break;

                // State 5 asks with a popup; button 2 clears running, which ends this loop and
                // lets run() save and quit.
                case 5:
                    if (runPopup((byte) 55, (byte) 85, (byte) 86, (byte) 0, false) == 2) {
                        running = false;
                    } else {
                        state = STATE_MENU_POPUP;
                    }
                    break;

                case STATE_RESULTS:
                    // A counter moves only while its target is larger in magnitude, so a finished
                    // counter stays put.
                    for (int i = 0; i < displayScores.length; i++) {
                        if (Math.abs(slotScores[i]) > Math.abs(displayScores[i])) {
                            displayScores[i] = mergeScore(displayScores[i], slotScores[i]);
                        }
                    }

                    // Results count as shown once the total slot, the last to matter, reaches its
                    // target.
                    if (displayScores[totalSlot] == slotScores[totalSlot]) {
                        resultShown = true;
                        // With no deduction, counting ends at once and the hidden popup is
                        // revealed. Otherwise the popup walks the eight path points, one per
                        // frame, with meter frame 1 on steps 4 to 6, and finished is set after the
                        // last step.
                        if (slotScores[deductionSlot] == 0) {
                            if (!finished) {
                                finished = true;
                                hintText = getText(78);
                                hintWidth = fontMenu.measureWidth(hintText);
                                if (popup != null) {
                                    popup.visible = true;
                                    popup.lastStepTime = System.currentTimeMillis();
                                }
                            }
                        } else if (stepIndex < this.xOffsets.length) {
                            if (popup != null) {
                                popup.setPosition(meter.x + this.xOffsets[stepIndex], meter.y + this.yOffsets[stepIndex]);
                            }
                            if (stepIndex >= 4 && stepIndex <= 6) {
                                meter.setFrame(1);
                            } else {
                                meter.setFrame(0);
                            }
                            stepIndex++;
                        } else if (!finished) {
                            finished = true;
                            hintText = getText(78);
                            hintWidth = fontMenu.measureWidth(hintText);
                            if (popup != null) {
                                popup.lastStepTime = System.currentTimeMillis();
                            }
                        }
                    }
                    break;
            }

            SoundPlayer.flush();
            repaint();
            serviceRepaints();

            long elapsed = System.currentTimeMillis() - lastFrameTime;
            if (elapsed < 50L) {
                Thread.sleep(50L - elapsed);
            } else {
                Thread.sleep(1L);
            }
            if (this.state == STATE_GAME && pauseTimer <= 0) {
                this.scene.advanceClock(System.currentTimeMillis() - lastFrameTime);
            }
        }
    }

    /**
     * Advances a displayed score one step towards the target, digit by digit from the lowest
     * @param current The current displayed score
     * @param target The target score to count towards
     * @return The next displayed score, with the sign of the target
     */
    private int mergeScore(final int current, final int target) {
        int absTarget = Math.abs(target);
        int absCurrent = Math.abs(current);
        int result = 0;
        int power = 1;

        // Process from ones to higher digits
        while (absTarget > 0) {
            if (absTarget % 10 > absCurrent % 10) {
                // Target digit not reached yet - count the current digit up by one
                result += (absCurrent % 10 + 1) * power;
                break;
            }

            // Target digit reached - take it
            result += (absTarget % 10) * power;
            absTarget /= 10;
            absCurrent /= 10;
            power *= 10;
        }

        // Only the target's sign is used, so a negative target counts towards it through negative
        // values.
        return target < 0 ? -result : result;
    }

    /**
     * Shows a modal popup and runs its own paint and input loop on the calling thread until
     * uiPanel.chosenButton leaves -1. Input in STATE_POPUP goes to the panel through handleInput.
     * The earlier state is restored, and chosenButton is returned as it reads after closePopup.
     */
    public byte runPopup(byte textId, byte leftTextId, byte rightTextId, byte align, boolean leftSelected) {
        byte previousState = state;
        state = STATE_POPUP;
        uiPanel.showPopup(textId, leftTextId, rightTextId, align, leftSelected);

        // Clearing keyHeld drops the key that opened the popup, so it cannot pick a button by
        // itself.
        keyHeld = false;
        while (uiPanel.chosenButton == -1) {
            repaint();
            serviceRepaints();
            if (keyHeld) {
                handleInput();
            }
        }

        keyHeld = false;
        state = previousState;
        uiPanel.closePopup();
        return uiPanel.chosenButton;
    }

    /**
     * 1 selects options, 2 progress and 3 the high scores; any other value does nothing.
     */
    public static void persist(byte which, boolean save) {
        switch (which) {
            case 1:
                persistOptions(save);
                break;
            case 2:
                persistProgress(save);
                break;
            case 3:
                persistHighScores(save);
                break;
        }
    }

    /**
     * Record 1 holds two bytes, sound then vibration, with 1 meaning on. The first save adds it,
     * which in a new store gets id 1. Any exception is swallowed.
     */
    private static void persistOptions(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("ArSopt", true);
            int recordCount = store.getNumRecords();
            // An empty options store loads as sound enabled and vibration off.
            if (recordCount == 0 && !save) {
                SoundPlayer.soundEnabled = true;
                SoundPlayer.pingEnabled = false;
            }
            byte[] data = new byte[2];
            if (save) {
                data[0] = (byte) (SoundPlayer.soundEnabled ? 1 : 0);
                data[1] = (byte) (SoundPlayer.pingEnabled ? 1 : 0);

                if (recordCount == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (recordCount != 0) {
                data = store.getRecord(1);
                SoundPlayer.soundEnabled = data[0] == 1;
                SoundPlayer.pingEnabled = data[1] == 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void persistProgress(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("ArSload", true);
            int recordCount = store.getNumRecords();
            // An empty store on load gives the defaults: the first two unlocked entries, and
            // difficulty 0 of levels 0 and 1.
            if (recordCount == 0 && !save) {
                progressSaved = false;

                unlocked[0] = true;
                unlocked[1] = true;
                unlocked[2] = false;

                for (byte i = 0; i < 5; i++) {
                    if (i < 2) {
                        levelFlags[i][0] = true;
                    } else {
                        levelFlags[i][0] = false;
                    }

                    levelFlags[i][1] = false;
                    levelFlags[i][2] = false;
                }
            }

            byte[] data;
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);

                // The progress record is 34 bytes in this order: flag (1), totalTime (8), stars
                // (1), score (4), level (1), difficulty (1), three unlocked flags (3) and 5 x 3
                // level flags (15). The read below must follow the same order.
                output.writeBoolean(progressSaved);
                output.writeLong(totalTime);
                output.writeByte(stars);
                output.writeInt(score);
                output.writeByte(level);
                output.writeByte(GameBase.difficulty);

                int i;
                for (i = 0; i < unlocked.length; i++) {
                    output.writeBoolean(unlocked[i]);
                }

                for (i = 0; i < 5; i++) {
                    for (byte j = 0; j < 3; j++) {
                        output.writeBoolean(levelFlags[i][j]);
                    }
                }
                data = bytes.toByteArray();
                if (recordCount == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                // progressSaved turns true only after a successful write; any exception in this
                // method sets it to false.
                progressSaved = true;
            } else if (recordCount != 0) {
                data = store.getRecord(1);

                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytes);

                progressSaved = input.readBoolean();
                totalTime = input.readLong();
                stars = input.readByte();
                score = input.readInt();
                level = input.readByte();
                GameBase.difficulty = input.readByte();

                for (byte i = 0; i < unlocked.length; i++) {
                    unlocked[i] = input.readBoolean();
                }

                for (byte i = 0; i < 5; i++) {
                    for (byte j = 0; j < 3; j++) {
                        levelFlags[i][j] = input.readBoolean();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            progressSaved = false;
        }
    }

    /**
     * Each difficulty has its own store, and values outside 0 to 2 use the one for difficulty 0.
     * On save, every name must be non-null, since writeUTF throws on null and the catch drops the
     * save.
     */
    public static void persistHighScores(boolean save) {
        try {
            String storeName;
            switch (GameBase.difficulty) {
                case 0:
                    storeName = "ArShiE";
                    break;
                case 1:
                    storeName = "ArShiM";
                    break;
                case 2:
                    storeName = "ArShiH";
                    break;
                default:
                    storeName = "ArShiE";
            }

            RecordStore store = RecordStore.openRecordStore(storeName, true);
            int recordCount = store.getNumRecords();
            byte[] data;
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);

                for (byte i = 0; i < 5; i++) {
                    output.writeUTF(highScoreNames[i]);
                    output.writeInt(highScores[i]);
                    output.writeByte(highScoreStars[i]);
                }

                data = bytes.toByteArray();
                if (recordCount == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (recordCount == 0) {
                // An empty store on load fills all five entries with text 87, score 0 and no
                // stars, which keeps the table full for addHighScore.
                String defaultName = getText(87);
                for (byte i = 0; i < 5; i++) {
                    highScoreNames[i] = defaultName;
                    highScores[i] = 0;
                    highScoreStars[i] = 0;
                }
            } else {
                data = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(bytes);

                for (byte i = 0; i < 5; i++) {
                    highScoreNames[i] = input.readUTF();
                    highScores[i] = input.readInt();
                    highScoreStars[i] = input.readByte();
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            progressSaved = false;
        }
    }

    /**
     * When the canvas is hidden during play, the next handleInput pass sees a fake right soft key
     * and pauses into menu 3.
     */
    public void hideNotify() {
        pauseIfRunning();
    }

    public void pauseIfRunning() {
        if (state == STATE_GAME) {
            // keyHeld is set so the loop thread picks up the fake -7 on its next pass.
            keyHeld = true;
            gameAction = -7;
        }
    }
}
