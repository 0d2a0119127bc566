import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Level 1 (RhythmScene) on Easy from Select level. Both tests press FIRE while the cursor is inside
 * a zone on the timing entries (14); on the key entries (-1, 11) the first presses a wrong digit
 * until six misses fail the level, the second the shown digit, which passes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RhythmSceneTest
{
    private static final int LEVEL = 1;

    private static int field(String name)
    {
        return Emulator.getInt(MainCanvas.scene, name);
    }

    private static boolean flag(String name)
    {
        return (Boolean) Emulator.get(MainCanvas.scene, name);
    }

    /** The pattern entry being played: 14 timing, -1 or 11 key. */
    private static int entry()
    {
        return ((byte[]) Emulator.get(MainCanvas.scene, "pattern"))[field("patternIndex")];
    }

    /** The screen's zone test for a cursor at x moving by step (the zone reaches one step further behind it). */
    private static boolean inZone(int x, int step)
    {
        int width = field("cursorWidth"), zone = field("zoneWidth");
        int behind = step < 0 ? step : 0, ahead = step > 0 ? step : 0;
        int left = field("leftZoneX"), right = field("rightZoneX");
        return (x + width - behind > left && x < left + zone + ahead)
            || (x + width - behind > right && x < right + zone + ahead);
    }

    /**
     * A timing entry waits for FIRE and the cursor is in a zone now and after its next step, so a
     * press handled on the next frame or the one after is judged inside. (On the 176-pixel screen
     * a zone lasts 4 steps, and the entry after the 11 run opens only 2 steps before its first
     * zone ends, so asking for more would miss that one.)
     */
    private static boolean fireNow()
    {
        if (GameBase.getState() != 2 || field("phase") != -1 || entry() != 14 || MainCanvas.pauseTimer > 0
            || !(flag("inLeftZone") || flag("inRightZone")))
        {
            return false;
        }
        int x = field("cursorX"), step = field("moveStep");
        int left = field("trackLeft"), right = left + field("trackWidth");
        // The cursor turns before a step that would leave the track.
        if (x + step < left || x + field("cursorWidth") + step > right)
        {
            step = -step;
        }
        return inZone(x + step, step);
    }

    /**
     * A press held for two frames (on this level each press acts once, on the next frame), then
     * released: Emulator.tap's 370 ms would let the cursor pass most of the next zone.
     */
    private static void quickTap(int keyCode) throws Exception
    {
        Emulator.press(keyCode);
        Thread.sleep(100);
        Emulator.release(keyCode);
        Thread.sleep(30);
    }

    /** A key entry shows its digit and waits for it. */
    private static boolean keyNow()
    {
        int e = entry();
        return (e == -1 || e == 11) && field("phase") == -1 && flag("pendingKey");
    }

    /**
     * Plays until the level ends: FIRE inside a zone on every timing entry, and on every key entry
     * the shown digit or, when wrong, digit 1 (targetKey is 1 to 8, shown as 2 to 9). Returns the
     * digit presses and how many of them were judged as misses.
     */
    private static int[] play(boolean rightDigits) throws Exception
    {
        int digits = 0, digitMisses = 0, fires = 0;
        while (!GameBase.finished)
        {
            Emulator.waitFor("an entry to answer", () -> GameBase.finished || keyNow() || fireNow(), 20000);
            if (GameBase.finished)
            {
                break;
            }
            int before = MainCanvas.scene.penalty;
            if (keyNow())
            {
                quickTap(Emulator.digit(rightDigits ? field("targetKey") + 1 : 1));
                digits++;
                digitMisses += MainCanvas.scene.penalty - before;
            }
            else
            {
                quickTap(Emulator.FIRE);
                fires++;
            }
        }
        return new int[] {digits, digitMisses, fires};
    }

    @Test
    public void a_wrongDigitsFailTheLevel() throws Exception
    {
        MainCanvas.levelFlags[LEVEL][0] = true;
        Emulator.startLevel(LEVEL, 0);
        Emulator.dismissIntro();
        int[] n = play(false);
        assertEquals(6, MainCanvas.scene.penalty);
        // The first key entry (an 11 at index 10) is never answered right, so play stays on it.
        assertEquals(10, field("patternIndex"));
        assertTrue("digits " + n[0], n[0] > 0);
        assertEquals("every wrong digit is a miss", n[0], n[1]);
        Emulator.expectResult(5, 5000);
        Emulator.awaitMainMenu(5000);
    }

    @Test
    public void b_hitsAndRightDigitsPassTheLevel() throws Exception
    {
        MainCanvas.levelFlags[LEVEL][0] = true;
        Emulator.startLevel(LEVEL, 0);
        Emulator.dismissIntro();
        int[] n = play(true);
        Thread.sleep(500);
        assertEquals("the outcome waits a second after the last entry", 3, GameBase.getState());
        int length = ((byte[]) Emulator.get(MainCanvas.scene, "pattern")).length;
        assertEquals(25, length);
        assertEquals("ended on the last entry", length - 1, field("patternIndex"));
        assertTrue("misses " + MainCanvas.scene.penalty, MainCanvas.scene.penalty < 6);
        assertEquals("no right digit is a miss", 0, n[1]);
        // 3 entries of 11 take 3 digits each, and the 2 entries of -1 one each.
        assertEquals(11, n[0]);
        assertTrue("fires " + n[2], n[2] >= 20);
        Emulator.expectResult(6, 5000);
        Emulator.awaitMainMenu(5000);
    }
}
