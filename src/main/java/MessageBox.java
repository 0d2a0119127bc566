/*
 * Draws a rounded message box at the bottom of the screen with wrapped, centered text, scroll
 * arrows, a cursor sprite and a blinking title once the reader is done. frameCount doubles as the
 * box phase: 4 opening, 0 open, 5 closing. show and showInstant wrap the text, save the current
 * GameBase state in pendingState and switch to state 7. updateState then moves the phases each
 * tick, and closing puts pendingState back. A lastStepTime of 3000 means wait for the reader; any
 * other value closes the box that many milliseconds after it opens.
 */
import javax.microedition.lcdui.Graphics;

public class MessageBox extends Sprite
{

    /**
     * Replaced by the canvas font on each show or showInstant, so paint draws with the font of the
     * latest message.
     */
    public BitmapFont font;
    private BitmapFont menuFont;
    private String[] lines; //The wrapped lines
    /**
     * Index in lines of the top visible line. The scroll methods keep firstLine + visibleLines
     * within lines.length.
     */
    private int firstLine;//which line it begins at
    public Sprite cursor;
    private boolean scrolling;
    public long lastInputTime;
    private int width;
    private int height;
    /**
     * Pixel height the text may use. It is set to the box height when a message is shown, turned
     * into whole lines by recalcVisible, and reset to 0 on close.
     */
    public int scrollOffset;
    public int textPadding;    //Padding on left/right of text
    public int fillColor; //rgb
    public int borderColor;
    int visibleLines; //# of lines visible
    int visibleHeight;
    
    String titleText;
    int titleWidth;
    /**
     * Set once the last line has been reached while GameBase.finished is set; paint then blinks
     * titleText in the middle of the screen.
     */
    boolean finished;

    /**
     * Bumped on each paint. The test (blinkCounter & 4) == 0 shows the title for 4 paints, then
     * hides it for 4.
     */
    private int blinkCounter;
    public static byte TOP_OFFSET = 93;
    public static byte BOTTOM_OFFSET = 94;
    /**
     * State to return to when the box closes.
     */
    protected byte pendingState;

    MessageBox()
    {
        this.spriteType = 100;
        this.frameCount = 4;   //opening
        super.visible = false; //hidden at first
        this.coordMode = 0;

        this.textPadding = 10;
        this.fillColor = 0xeeeeee;
        this.borderColor = 0x000000;

        // Starts in wait-for-reader mode, so scrolling to the end can mark the box finished.
        this.lastStepTime = 3000;
        this.firstLine = 0;
        this.cursor = new Sprite((byte) 9, false);
        this.cursor.coordMode = 0;
        
        // Must come after the cursor is created, because layoutItems positions it.
        layoutItems();
        
        menuFont = MainCanvas.fontMenu;
        
        titleText = MainCanvas.getText(78);
        // Measured once, so paint can center the title without measuring it again.
        titleWidth = menuFont.measureWidth(titleText);
        finished = false;
    }

    public void layoutItems()
    {
        // -93 / 6 truncates to -15, placing the cursor partly off the left edge.
        cursor.setPosition(
                    -TOP_OFFSET / 6,
                    MainCanvas.screenHeight - BOTTOM_OFFSET - 2 - 10);
        scrolling = false;
        // A 43 pixel tall box whose top sits 55 pixels above the screen bottom, for example at y
        // 265 on a 320 pixel screen.
        setBounds(0, MainCanvas.screenHeight - (43 + 2) - 10,
                    MainCanvas.screenWidth, 43, false);
    }

    public void setCursorPosition(int x, int y)
    {
        cursor.setPosition(x,y);
    }

    public void setBounds(int x, int y, int w, int h, boolean clamp)
    {        
        this.x = (short) x;
        this.y = (short) y;
        this.width = w;
        this.height = h;        

        // Moves the left edge to 46 and shrinks the width by the same amount, so the right edge
        // stays put. For example, x 10 with width 200 becomes x 46 with width 164.
        if ( clamp && this.x < 46)
        {
            this.width -= (46 - this.x);
            this.x = 46;
        }
    }

    public void paint(Graphics g)
    {        
        short savedCursorY;
        long currentTime;

        blinkCounter++; //counter used to blink the title text
        // paint moves the cursor for drawing only; this y is put back further down so the caller's
        // position survives.
        savedCursorY = cursor.y; //remember the cursor's y position
        if ( this.scrolling )
        {
            cursor.setPosition(cursor.x, this.y + (this.height - visibleHeight) - BOTTOM_OFFSET - 10 + 2); //Track bottom if scrolling
            cursor.setFrame(2);
        } else
        {
            if ( !MainCanvas.scene.active )
            {
                cursor.setPosition(cursor.x, this.y + (this.height - visibleHeight) - BOTTOM_OFFSET - 10 + 2);
            }
            cursor.setFrame(0);
        }
        cursor.paint(g);             //draw cursor in current position

        currentTime = MainCanvas.lastFrameTime;
        //randomly flash the cursor shortly after input
        if ( !this.scrolling && currentTime - lastInputTime < 1000 && currentTime - cursor.lastFrameTime > 100 && GameBase.random.nextInt() % 2 > 0 )
        {
            cursor.lastFrameTime = currentTime;
            cursor.setFrame(1);
            cursor.paint(g);
            
        }

        cursor.setPosition(cursor.x, savedCursorY);               //restore original position
        if ( visible )
        {
            // visibleHeight sets where the box top starts, but the box always reaches down to 12
            // pixels above the screen bottom.
            int savedY = this.y + (this.height - visibleHeight); //top of rounded rectangle
            g.setClip(x, savedY - 10, width + 1, MainCanvas.screenHeight - (savedY - 10) - 2 - 10);
            g.setColor(fillColor);
            g.fillRoundRect(x, savedY - 10, width - 1, MainCanvas.screenHeight - (savedY - 10) - 2 - 10, 15, 10); //width and height goes all the way to the bottom
            g.setColor(borderColor);
            g.drawRoundRect(x, savedY - 10, width - 1, MainCanvas.screenHeight - (savedY - 10) - 2 - 10, 15, 10);
            int i = 0;
            int tw;
            font.setPosition(x + textPadding / 2, savedY - 5);
            font.setClipRect(x, savedY - 5, width, visibleHeight);
            // Lines run from firstLine downward, each a cellHeight below the last.
            while ( i < visibleLines )
            {
                String line = lines[firstLine + i++];
                tw = font.measureWidth(line);                          //width of THIS line
                // Centering overrides the padded x set just before, so textPadding only narrows
                // the wrap width.
                font.drawX = x + (this.width - tw) / 2;                    //center the line
                font.drawText(line, g);
                font.drawY += font.cellHeight;
            }
            
            if (finished && (blinkCounter & 4) == 0)
            {
                menuFont.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                menuFont.setPosition((MainCanvas.screenWidth - titleWidth) / 2, MainCanvas.centerY - 10);
                menuFont.drawText(titleText, g);
            }
            
            if ( this.frameCount == 0 )        //message box open
            {
                int canScroll = (lines.length - visibleLines);
                if ( firstLine > 0 )  //there are some lines above
                {
                    // Widens the clip from the text area so the arrows, drawn on the box edges,
                    // are not cut off.
                    g.setClip(0, 0, 1000, 1000);
                    g.setColor(borderColor);
                    // Upper half disc at the top centre when lines are hidden above; the lower
                    // half disc below marks lines hidden beneath.
                    g.fillArc(x + (width / 2), savedY - 10 + 1, 10, 10, 0, 180); //top arrow
                }
                if ( visibleLines < lines.length - firstLine )  //can scroll down
                {
                    g.setClip(0, 0, 1000, 1000);
                    g.setColor(borderColor);
                    g.fillArc(x + (width / 2), savedY + visibleHeight - 10, 10, 10, 180, 180);  //bottom arrow
                }
            }
        }
    }

    /**
     * Works only while the box is open. lastInputTime is refreshed only when the view actually
     * moved, which drives the cursor flash.
     */
    public void scrollUp()
    {
        if ( this.frameCount == 0 )
        {
            if ( --firstLine < 0 )      //reached the first line already
            {
                firstLine = 0;
            } else
            {
                lastInputTime = MainCanvas.lastFrameTime;
            }
        }
    }

    public void scrollDown()
    {
        if ( this.frameCount == 0 )
        {
            // For example, with 7 lines and 3 visible, firstLine stops at 4. Bumping the bottom in
            // wait-for-reader mode after the game finished marks the box finished.
            if ( ++firstLine > lines.length - visibleLines )
            {
                firstLine = lines.length - visibleLines;       //cannot scroll down
                if ( this.lastStepTime == 3000  &&
                            GameBase.finished)
                {
                    finished = true;
                }
            } else
            {
                lastInputTime = MainCanvas.lastFrameTime;
            }
        }
    }

    /**
     * Called each tick to advance the box phase held in frameCount.
     */
    public void updateState()
    {
        long time; //current moment in time

        time = MainCanvas.lastFrameTime;
        switch (this.frameCount)
        {
            case 0: //message box open
                if ( this.lastStepTime != 3000 )
                {
                    // lastFrameTime was stamped when the box opened, so a delay of 2000 closes it
                    // 2 seconds after opening. Passing -1 keeps the saved pendingState.
                    if ( time - this.lastFrameTime > this.lastStepTime )
                    {
                        requestState((byte) -1);
                        break;
                    }
                } else //message includes the last line now
                {
                    // Also waits 500 ms after opening, so the end of a short message is not taken
                    // as read at once.
                    if ( this.visibleLines + this.firstLine >= lines.length &&
                                time - this.lastFrameTime > 500
                                && GameBase.finished)
                    {
                        finished = true;
                    }
                    
                }
                break;
            case 4: //msg box opening
                this.lastFrameTime = time;


                this.frameCount = 0;

                this.recalcVisible();
                break;
            case 5: //msg box closing
                this.frameCount = 0;
                this.scrollOffset = 0;
                this.visible = false;
                // Going through setState leaves previousState at 7, the message state just left.
                GameBase.setState(pendingState);
                this.scrolling = false;
                this.recalcVisible();
                break;
            default:
                break;
        }
    }

    /**
     * For example, scrollOffset 43 with cellHeight 12 allows 3 lines. If only 2 lines remain,
     * visibleLines becomes 2 and visibleHeight 24. Otherwise visibleHeight stays 43, which need
     * not be a whole number of lines.
     */
    private void recalcVisible()
    {
        visibleLines = scrollOffset / font.cellHeight;
        if ( visibleLines > lines.length - firstLine )
        {
            visibleLines = lines.length - firstLine;
            visibleHeight = visibleLines * font.cellHeight;
        } else
        {
            visibleHeight = scrollOffset;
        }
    }

    /**
     * Uses the command font and does not call updateState, so visibleLines stays 0 until the next
     * tick opens the box.
     */
    public void showInstant(String msg, int closeDelay, boolean showCursor)
    {
        this.scrolling = showCursor;
        lastInputTime = MainCanvas.lastFrameTime;
        font = AppExit.getCanvas().fontCommand;
        // Wraps to the box width less textPadding.
        lines = font.wrapText(msg, width - textPadding);
        
        this.firstLine = 0;      //first shown line   
        this.scrollOffset = this.height;
        this.visibleLines = 0;
        this.frameCount = 4;         //msg box opening
        this.visible = true;
        finished = false;
        this.lastStepTime = closeDelay;
        // When a message is already showing, the saved state is kept, so chained messages return
        // to the state before the first one.
        if ( GameBase.getState() != 7 )
        {
            pendingState = GameBase.getState();
        }
        GameBase.setState((byte) 7);
    }

    /**
     * Font and lines must be set before recalcVisible, which divides by the font's cellHeight. The
     * updateState call below runs the opening phase at once, so the text appears in the same tick.
     */
    public void show(String text, int nextDelay, boolean autoScroll)
    {

        cursor.visible = true;
        this.scrolling = autoScroll;
        lastInputTime = MainCanvas.lastFrameTime; //time of latest button press for these purposes
        font = AppExit.getCanvas().currentFont;
        lines = font.wrapText(text, width - textPadding);
        this.firstLine = 0;      //first shown line  

        this.scrollOffset = this.height;
        recalcVisible();
        this.visibleLines = 0; //not showing anything yet
        this.frameCount = 4; //message box opening
        this.visible = true;
        this.finished = false;
        this.lastStepTime = nextDelay;

        updateState();  //update state for this new message right now!
        
        if (GameBase.getState() != 7) //remember the state to return to
        {
            pendingState = GameBase.getState();
        }
        GameBase.setState((byte) 7);
        
    }

    /**
     * A value of -1 keeps the state saved by show. The box closes on the next updateState, and the
     * method returns true in every case.
     */
    public boolean requestState(byte state)
    {
        if ( state != -1 )
        {
            pendingState = state;
        }
        this.frameCount = 5; //message box closing
        return true;
    }

    /**
     * Does the same as requestState: records any state other than -1 and starts closing.
     */
    public boolean requestStateAlt(byte state)
    {
        if ( state != -1 )
        {
            pendingState = state;
        }
        this.frameCount = 5; //message box closing
        return true;
    }
    
    
}
