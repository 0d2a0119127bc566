/*
 * Base for game screens. The constructor replaces the shared MessageBox panel and places it near
 * the bottom of the screen, and places a ClockDisplay at the top right. The static state and
 * previousState hold the screen state; MessageBox switches it to 7 while a message shows, and only
 * states 2 and 7 let advanceClock add time. Subclasses register sprites with a drawOrder, call
 * sortSprites to order them and drop killed ones, then renderHud paints them. computeScore turns
 * the clock time into a medal and points and writes them into MainCanvas.slotScores.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class GameBase implements Runnable
{
    /**
     * setState copies the current value here into previousState first, so only one step of history
     * is kept.
     */
    static byte state = -1;
    static byte previousState = -1;
    /**
     * Static, so sheet indices stay the same across every game screen built during a run.
     */
    protected static Component[] sheets;
    protected Sprite[] sprites;
    protected static byte sheetCount;
    protected int spriteCount;

    static Random random = new Random();
    protected Camera[]              cameras;

    protected long lastTick;
    protected String label;
    protected int labelWidth;

    public static MessageBox panel;
    protected static int timer;
    protected static int wrapWidth;
    protected static int wrapHeight;

    protected ClockDisplay clock;

    protected boolean active;
    private int bonus;
    protected boolean perfect;
    protected static long startTime;
    protected static long lastMillis;
    public static boolean finished;

    public static byte difficulty = 0;
    protected byte penalty = 0;
    protected byte hits = 0;

    public boolean perfectLanding;

    protected MainCanvas canvas;

    public static int total;
    public static int speed;

    //time limits in seconds, indexed by MainCanvas.level, level and medal
    private static int[][][] thresholds =
    {
        {{25,28,31,34,37},{38,41,44,47,50},{46,49,52,55,58},},
        {{55,58,61,64,67},{85,88,91,94,97},{100,103,106,109,112},},
        {{45,48,51,54,57},{45,48,51,54,57},{45,48,51,54,57},},
        {{29,32,35,38,41},{30,34,38,41,44},{38,41,44,47,50},},
        {{0,0,0,0,0},{0,0,0,0,0},{0,0,0,0,0},},
    };
    /**
     * Indexed by 4 - medal, so the fastest medal 0 earns 10000 and medal 4 earns 1000.
     */
    private static int[] rewards =
    {
        1000,3000,5000,7000,10000,
    };

    protected byte[] penaltyLimits = {6,4,2};

    public GameBase()
    {
        canvas = AppExit.getCanvas();

        panel = new MessageBox();
        panel.font = canvas.currentFont;

        panel.cursor.visible = false;
        panel.setCursorPosition(0,MainCanvas.screenHeight - 52 - panel.font.cellHeight - MessageBox.BOTTOM_OFFSET - 10);
        // Clamp is false, so the panel keeps its left edge at 0 and the full screen width.
        panel.setBounds(0,MainCanvas.screenHeight - 52 - panel.font.cellHeight - 10,MainCanvas.screenWidth, 50 - panel.font.cellHeight/2, false);

        clock = new ClockDisplay();
        clock.showDetailed = true;
        clock.coordMode = 0;
        clock.setPosition(MainCanvas.screenWidth - clock.digitSpacing - 5, 5);

        active = false;
        lastMillis = 0L;
        startTime = 0L;
        timer = 0;
        perfectLanding = false;
        
        penalty = 0;
        hits = 0;

        // Assigned directly rather than through setState, so previousState keeps whatever it held
        // before this screen was built.
        state = -1;
    }

    public abstract void render(Graphics graphics);

    public abstract void onKey(int action);

    public abstract void onKeyHeld(int action);

    public abstract void run();

    public abstract void refresh();

    protected abstract void buildLayers();

    /**
     * The next addSprite sees the null array, allocates a new one and resets spriteCount to 0.
     */
    public void clearSprites()
    {
        sprites = null;
        System.gc();
    }

    public void onShow()
    {
    }

    public void resetState()
    {
        setState((byte) 1);
    }

    /**
     * Clears keyHeld so a key still held down does not act in the restored state. Because setState
     * stores the current state as previous, two calls in a row swap back and forth between the
     * same two states.
     */
    public void restoreState()
    {
        MainCanvas.keyHeld = false;
        setState(previousState);
    }

    public static byte getState()
    {
        return state;
    }

    public static void setState(byte state)
    {
        previousState = GameBase.state;
        GameBase.state = state;
    }

    /**
     * drawOrder is both the draw-order key and the alive flag (-1 means killed). It is written
     * before the duplicate check, so re-adding an existing sprite updates its key. Capacity starts
     * at 15 and doubles: 15, 30, 60.
     */
    protected void addSprite(Sprite s, int order)
    {
        if (sprites == null)
        {
            sprites = new Sprite[0xf];
            spriteCount = 0;
        }
        
        int i = 0;
        s.drawOrder = (byte) order;
        
        while (i < spriteCount)
        {
            if (sprites[i++].equals(s)) //If this sprite is already in the array, don't add again
            {
                return;
            }
        }

        if (spriteCount == sprites.length)
        {
            Sprite t[] = new Sprite[sprites.length << 1]; //grow array if needed
            System.arraycopy(sprites, 0, t, 0, sprites.length);
            sprites = t;
        }

        sprites[spriteCount++] = s;
    }

    /**
     * Only marks the sprite; it stays in the array and is still painted until sortSprites moves it
     * to the end and removes it.
     */
    protected boolean killSprite(Sprite s)
    {
        s.drawOrder = -1;
        return true;
    }

    /**
     * A type not yet present is registered with null data, so this lookup never fails but may add
     * an entry.
     */
    public static byte getSheetIndex(byte type)
    {
        return registerSheet(type, null);
    }

    /**
     * When the type is already registered, its existing index is returned and data is ignored.
     * Capacity starts at 10 and doubles. Indices are bytes, so only the first 128 entries get
     * non-negative ones.
     */
    public static byte registerSheet(byte type, byte data[])
    {
        byte i = 0;
        
        if (sheets == null)
        {
            sheets = new Component[10];
            sheetCount = 0;
        }
        
        while (i < sheetCount)
        {
            if (sheets[i].type == type)
            {
                return i;
            }
            i++;
        }

        if (sheetCount == sheets.length)
        {
            Component t[] = new Component[sheets.length << 1];
            System.arraycopy(sheets, 0, t, 0, sheets.length);
            sheets = t;
        }
        sheets[sheetCount] = new Component(type, data);
        return sheetCount++;
    }

    public static Component getSheet(byte index)
    {
        return sheets[index];
    }

    /**
     * Painted from last to first, so sprites[0], which has the highest drawOrder after
     * sortSprites, ends up on top.
     */
    public void renderHud(Graphics graphics)
    {
        int i = spriteCount - 1;
        while (i >= 0)
        {
            sprites[i--].paint(graphics);
        }

        BitmapFont font = canvas.currentFont;

        String cornerText = "Me\u00a3\u00b1";
        // The text is right-aligned with a 6 pixel margin on the bottom text row, over the
        // full-screen clip.
        int twidth = font.measureWidth(cornerText);
        font.setClipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        font.setPosition(MainCanvas.screenWidth - twidth - 6, MainCanvas.screenHeight - font.cellHeight);
        font.drawText(cornerText, graphics);
    }

    /**
     * Draws from the last camera to the first, so cameras[0] lands on top.
     */
    public void renderLayers(Graphics g)
    {
        int i;
        i = cameras.length;
        while( i > 0 )
        {
            cameras[--i].draw(g);
        }
    }

    public void advanceClock(long timeMillis)
    {
        if (!active || finished || (state != 2 && state != 7)) //only increase time when playing the game normally
        {
            return;
        }

        // Adds the frame's elapsed milliseconds to the clock's running total rather than setting
        // an absolute time.
        clock.setTime(clock.timeMillis + timeMillis);
    }

    /**
     * Bubble sort by drawOrder, highest first. Each pass moves the lowest remaining value to the
     * end, so killed sprites (-1) collect there. At least one sprite must be present.
     */
    protected void sortSprites()
    {
        int i;
        Sprite next, current;

        for (i = 0; i < spriteCount - 1; i++)
        {
            current = sprites[0];
            for (int j = 1; j < spriteCount - i; j++)
            {
                next = sprites[j];
                if (next.drawOrder > current.drawOrder)
                {
                    sprites[j] = current;
                    sprites[j - 1] = next;
                } else
                {
                    current = next;
                }
            }
        }
        //drop killed sprites, which are sorted to the end
        i = spriteCount - 1;
        // Stops at the first live sprite from the end. If every sprite is killed, the break at -1
        // leaves spriteCount at 0.
        while (sprites[i].drawOrder < 0)
        {
            sprites[i] = null;
            spriteCount--;
            if (--i == -1)
            {
                break;
            }
        }
    }

    /**
     * @return the elapsed time in milliseconds
     */
    public long getElapsedMillis()
    {
        return clock.timeMillis;
    }

    /**
     * The score is the medal bonus plus time points plus the deduction slot, with a floor of 0. As
     * a side effect it updates slotScores and may clear perfect.
     */
    public int computeScore()
    {
        // Whole seconds only, so 30999 ms counts as 30.
        long awardTime = clock.timeMillis / 1000;
        int medal = 4;      //-1 is for too slow
        // Medal 0 is the fastest. With level 0, difficulty 0 and limits {25,28,31,34,37}, a time
        // of 30 passes 37, then steps down past 34 and 31, and stops at medal 2 because 30 > 28.
        if (awardTime > thresholds[MainCanvas.level][difficulty][medal])
        {
            medal = -1;
        } else
        {
            while ((medal > 0) && (awardTime <= thresholds[MainCanvas.level][difficulty][medal - 1]))
            {
                medal--;
            }
        }

        // perfect is left unchanged for medal 0 and for MainCanvas.level 4.
        if (medal != 0)
        {
            if (MainCanvas.level != 4)
            {
                perfect = false;
            }
        }

        long remaining = 0L;
        bonus = 0;
        if (medal >= 0) //award remaining time points
        {
            // 250 points per second under the medal's limit. In the example, (31 - 30) * 250 =
            // 250, and the bonus is rewards[2] = 5000.
            remaining = (thresholds[MainCanvas.level][difficulty][medal] - awardTime) * 25 * 10;
            bonus = rewards[4 - medal];
        }

        // Level 4 always takes the else branch, so it gets no time points and a fixed bonus of
        // 10000 whatever its medal.
        if ((remaining > 0) && (MainCanvas.level != 4))
        {
            MainCanvas.slotScores[MainCanvas.timeSlot] = (int)remaining;
        } else
        {
            MainCanvas.slotScores[MainCanvas.timeSlot] = 0;
            if (MainCanvas.level == 4)
            {
                bonus = 10000;
            }
        }

        // A positive stored value is negated before the penalty is subtracted. For example, 500
        // with penalty 2 gives -500 - 2000 = -2500. Zero or a negative value is replaced by
        // -penalty * 1000 alone.
        if (MainCanvas.slotScores[MainCanvas.deductionSlot] <= 0)
        {
            MainCanvas.slotScores[MainCanvas.deductionSlot] = -(penalty * 1000);
        } else
        {
            MainCanvas.slotScores[MainCanvas.deductionSlot] = -MainCanvas.slotScores[MainCanvas.deductionSlot] - (penalty * 1000);
        }

        int totalScore = bonus + MainCanvas.slotScores[MainCanvas.deductionSlot] + MainCanvas.slotScores[MainCanvas.timeSlot];
        if (totalScore < 0)
        {
            totalScore = 0;
        }

        // Stored after the level 4 override so the bonus slot shows the value actually added.
        MainCanvas.slotScores[MainCanvas.bonusSlot] = bonus;
        return totalScore;
    }
}
