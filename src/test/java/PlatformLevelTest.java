import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Level 4 (PlatformLevel) from Select level: a drop landed beside the marker fails, and one
 * landed on it, hurried with the left soft key, passes. The player drops through phases
 * (player.frameCount) 1, 2 and 3; LEFT and RIGHT steer in phases 1 and 2, FIRE in phase 2 opens
 * the reach gauge (phase 6, then 5) and the drop then goes on without steering to the landing
 * (7), where the player's x strictly inside landingTarget passes (9) and anything else fails (10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformLevelTest
{
    private static final int LEVEL = 4;

    /**
     * Opens the level, standing in for progress earned earlier, then plays it from Select level
     * on Easy to the start of play. The flags are set once the MIDlet is up, since starting it
     * loads the (empty) progress store, which opens only levels 0 and 1. Levels 2 and 3 are opened
     * too, as they are for a player who reached level 4: the level list skips closed entries, so
     * Emulator.startLevel's four DOWN presses land on level 4 only when the entries above it are
     * open (with only 0, 1 and 4 open they wrap round to level 1).
     */
    private static void startLevel() throws Exception
    {
        Emulator.toMainMenu();
        for (int level = 0; level <= LEVEL; level++)
        {
            MainCanvas.levelFlags[level][0] = true;
        }
        Emulator.startLevel(LEVEL, 0);
        Emulator.dismissIntro();
        assertEquals(LEVEL, MainCanvas.level);
        assertTrue(MainCanvas.scene instanceof PlatformLevel);
        assertEquals(1, sprite("player").frameCount);
    }

    static Sprite sprite(String name)
    {
        return (Sprite) Emulator.get(MainCanvas.scene, name);
    }

    private static int field(String name)
    {
        return Emulator.getInt(MainCanvas.scene, name);
    }

    /** The player's x on screen less the marker's: the landing test wants it in (0, width). */
    private static int offset()
    {
        return sprite("player").computeX() - sprite("landingTarget").computeX();
    }

    /**
     * How far the sway will still carry the player sideways before it lands. The scene moves it
     * by swingTilt / 2 on even frames and swingTilt / 2 + swingTilt % 2 on odd ones while it
     * drops 3 pixels a frame (both times moveSpeed), so by a sixth of a pixel per pixel of height
     * for a tilt of 1; a hurried drop ends about 12 pixels up, a normal one about 30. Below
     * swingBandHigh a tilt of 2 eases to 1 at the scene's next one-second step
     * (swingSeparator.lastStepTime), until which the player drifts half a pixel a frame more
     * (frames are about 50 ms).
     */
    private static double drift(int height, int tilt, boolean hurry)
    {
        double perFrame = (tilt / 2 + tilt / 2 + tilt % 2) / 2.0;
        double settled = Math.min(perFrame, 0.5);
        double drift = Math.max(0, height - (hurry ? 12 : 30)) / 3.0 * settled;
        if (tilt == 2)
        {
            long frames = Math.max(0, sprite("swingSeparator").lastStepTime + 1000 - MainCanvas.lastFrameTime) / 50 + 1;
            drift += (perFrame - settled) * frames;
        }
        return drift;
    }

    /**
     * The key that steers the player clear of the nearest hazard heading into it from at most
     * reach pixels away, or 0 when none is. A hit pushes the player 10 or 20 pixels, blocks the
     * steering for 500 ms and shows a message, during which FIRE does not open the gauge. While
     * the player can steer, rocks and shards rise about 13 pixels a frame past it, shards drift 3
     * a frame sideways, and shards already hit (frameCount 0) sink 4 a frame. The x bounds are
     * the scene's hit test.
     */
    private static int dodge(int reach, int margin)
    {
        Sprite player = sprite("player");
        int px = player.computeX();
        int py = player.computeY();
        int key = 0;
        int nearest = Integer.MAX_VALUE;
        for (String pool : new String[] {"rockPool", "shardPool"})
        {
            boolean rock = pool.equals("rockPool");
            for (Sprite item : (Sprite[]) Emulator.get(MainCanvas.scene, pool))
            {
                if (!item.visible)
                {
                    continue;
                }
                int dy = item.computeY() - py;
                int frames;
                if (!rock && item.frameCount == 0)
                {
                    if (dy > 16 || dy < -reach / 3)
                    {
                        continue;
                    }
                    frames = -dy / 4;
                }
                else
                {
                    if (dy < -16 || dy > reach)
                    {
                        continue;
                    }
                    frames = Math.max(0, dy) / 13;
                }
                int x = item.computeX() + (rock ? 0 : (item.reversed ? -3 : 3) * Math.max(0, frames));
                int low = rock ? px - 6 : px - 13;
                int high = rock ? px + 10 : px + 17;
                if (x > low - margin && x < high + margin && Math.abs(dy) < nearest)
                {
                    nearest = Math.abs(dy);
                    // Whichever way out is shorter: left until x >= high, or right until x <= low.
                    key = (high + margin - x) < (x - low + margin) ? Emulator.LEFT : Emulator.RIGHT;
                }
            }
        }
        return key;
    }

    /**
     * Drops the player so that it lands aim pixels right of the marker's left edge: steers with
     * LEFT and RIGHT held (dodging hazards first) until the sway still to come would carry it
     * there, and then, in phase 2 and with no hazard close, presses FIRE. With hurry, the left
     * soft key then speeds up the last phase. Returns once the landing is judged.
     */
    static void drop(int aim, boolean hurry) throws Exception
    {
        Sprite player = sprite("player");
        Sprite marker = sprite("landingTarget");
        Camera ground = ((Camera[]) Emulator.get(MainCanvas.scene, "cameras"))[0];
        int bandLow = field("swingBandLow");
        int held = 0;
        while (player.frameCount == 1 || player.frameCount == 2)
        {
            int height = ground.stepY - player.y;
            int tilt = field("swingTilt");
            double error = player.computeX() + drift(height, tilt, hurry) - (marker.computeX() + aim);
            int threat = dodge(130, 4);
            // The last few frames of phase 2 take FIRE whatever the aim, rather than lose it.
            if (player.frameCount == 2 && GameBase.getState() == 2
                && (tilt >= 0 && tilt <= 2 && Math.abs(error) <= 2.5 && threat == 0 && dodge(250, 6) == 0 || height <= bandLow + 12))
            {
                break;
            }
            int want = threat != 0 ? threat : error > 2.5 ? Emulator.LEFT : error < -2.5 ? Emulator.RIGHT : 0;
            if (want != held)
            {
                if (held != 0)
                {
                    Emulator.release(held);
                }
                if (want != 0)
                {
                    Emulator.press(want);
                }
                held = want;
            }
            Thread.sleep(5);
        }
        if (held != 0)
        {
            Emulator.release(held);
        }
        assertEquals("FIRE is due in phase 2", 2, player.frameCount);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the reach gauge", () -> player.frameCount != 2, 2000);
        Emulator.release(Emulator.FIRE);
        assertTrue("the gauge opened", player.frameCount == 6 || player.frameCount == 5);
        assertTrue(sprite("canopy").visible);
        if (hurry)
        {
            // Pressed once the sway has settled, so the drift already counted stays right.
            Emulator.waitFor("the last phase", () -> player.frameCount == 5 && field("swingTilt") <= 1, 10000);
            assertEquals(1, field("moveSpeed"));
            Emulator.tap(Emulator.SOFT_LEFT);
            assertEquals(5, field("moveSpeed"));
        }
        Emulator.waitFor("the landing", () -> GameBase.finished && (player.frameCount == 9 || player.frameCount == 10), 20000);
    }

    /**
     * A sway of -1 carries the player a pixel left every two frames. It is watched for eight
     * frames with no hit and while it lasts (above swingBandHigh it may grow by one a second).
     */
    private static void swayOfMinusOneDriftsLeft() throws Exception
    {
        Sprite player = sprite("player");
        Field tilt = PlatformLevel.class.getDeclaredField("swingTilt");
        tilt.setAccessible(true);
        for (int tries = 0; tries < 5; tries++)
        {
            tilt.set(MainCanvas.scene, (byte) -1);
            long hitAt = player.lastStepTime;
            int x = player.x, from = field("ticks");
            Emulator.waitFor("eight frames", () -> field("ticks") >= from + 8, 2000);
            if (player.lastStepTime == hitAt && field("swingTilt") == -1)
            {
                assertTrue("drifted from " + x + " to " + player.x, player.x < x);
                return;
            }
        }
        fail("no eight frames without a hit");
    }

    @Test
    public void a_landingBesideTheMarkerFails() throws Exception
    {
        startLevel();
        swayOfMinusOneDriftsLeft();
        int width = sprite("landingTarget").getMaxFrameWidth();
        // A marker's width left of it: still beside it if a rock knocks the player 20 pixels right.
        drop(-width, false);
        int offset = offset();
        assertTrue("landed at " + offset + " of a marker " + width + " wide", offset <= 0 || offset >= width);
        assertEquals(10, sprite("player").frameCount);
        assertFalse(MainCanvas.scene.perfectLanding);
        Emulator.expectResult(5, 10000);
        Emulator.awaitMainMenu(5000);
    }

    @Test
    public void b_landingOnTheMarkerPasses() throws Exception
    {
        startLevel();
        int width = sprite("landingTarget").getMaxFrameWidth();
        drop(width / 2, true);
        int offset = offset();
        assertTrue("landed at " + offset + " of a marker " + width + " wide", offset > 0 && offset < width);
        assertEquals(9, sprite("player").frameCount);
        // The middle fifth of the marker earns the extra bonus (perfectLanding), which the scene
        // also passes on as perfect on its way to the result.
        boolean middle = offset > 2 * width / 5 && offset < 3 * width / 5;
        assertEquals("landed at " + offset, middle, MainCanvas.scene.perfectLanding);
        Emulator.waitFor("the passed message", () -> Emulator.boxWaitsForFire() && GameBase.panel.pendingState == 6, 10000);
        assertEquals(middle, MainCanvas.scene.perfect);
        Emulator.expectResult(6, 10000);
        Emulator.awaitMainMenu(5000);
    }
}
