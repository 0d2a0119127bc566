import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Level 3 (GameScreen, the keypad targets) on Easy from Select level: pressing only targets that
 * switched face fails it on the sixth miss, pressing only targets showing their own face passes
 * it on the fifteenth hit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest
{
    private static final int LEVEL = 3;

    /**
     * Seeds GameBase.random for the failing run. A target switches face only about half the time,
     * one hit window (2 s) after it is fully out, and one that does not switch stays out 4 s, so
     * the six misses took 50 to 90 s unseeded, with a long tail. With this seed the switches come
     * early whatever number of draws the opening message's cursor flash takes first (a varying
     * few, in its first second), and the level fails in about 40 s of play.
     */
    private static final long SEED = 6507;

    /**
     * Opens the level, standing in for progress earned earlier, then plays it from Select level
     * on Easy to the start of play. The flags are set once the MIDlet is up, since starting it
     * loads the (empty) progress store, which opens only levels 0 and 1. Level 2 is opened too, as
     * it is for a player who reached level 3: the level list skips closed entries, so
     * Emulator.startLevel's three DOWN presses land on level 3 only when the entries above it are
     * open.
     */
    private static void startLevel(Random random) throws Exception
    {
        Emulator.toMainMenu();
        if (random != null)
        {
            GameBase.random = random;
        }
        for (int level = 0; level <= LEVEL; level++)
        {
            MainCanvas.levelFlags[level][0] = true;
        }
        Emulator.startLevel(LEVEL, 0);
        Emulator.dismissIntro();
        assertEquals(LEVEL, MainCanvas.level);
        assertTrue(MainCanvas.scene instanceof GameScreen);
        assertEquals(0, MainCanvas.scene.hits);
        assertEquals(0, MainCanvas.scene.penalty);
    }

    /**
     * Waits until a target is fully out (frameCount 1) and, with hittable, shows its own face
     * (frameSets[i][0]) and has been out for under 1500 ms, so it cannot switch (at 2000 ms)
     * before the press lands; without hittable, shows a switched face. Returns its index, or -1
     * once the round is over.
     */
    private static int waitForTarget(boolean hittable) throws Exception
    {
        final int[] found = {-1};
        Emulator.waitFor(hittable ? "a target to hit" : "a switched target", () -> {
            if (GameBase.finished || GameBase.getState() == 3)
            {
                return true;
            }
            Sprite[] targets = (Sprite[]) Emulator.get(MainCanvas.scene, "targets");
            for (int i = 0; i < targets.length; i++)
            {
                Sprite t = targets[i];
                if (t.frameCount == 1)
                {
                    boolean ownFace = t.frame == GameScreen.frameSets[i][0];
                    if (hittable ? ownFace && MainCanvas.lastFrameTime - t.lastStepTime < 1500 : !ownFace)
                    {
                        found[0] = i;
                        return true;
                    }
                }
            }
            return false;
        }, 30000);
        return GameBase.finished || GameBase.getState() == 3 ? -1 : found[0];
    }

    /** Waits until the pressed target has left the fully-out state (hit, missed or timed out). */
    private static void waitForTargetGone(int i) throws Exception
    {
        Emulator.waitFor("target " + (i + 1) + " to be taken", () -> ((Sprite[]) Emulator.get(MainCanvas.scene, "targets"))[i].frameCount != 1, 5000);
    }

    @Test
    public void a_pressingSwitchedTargetsFailsTheLevel() throws Exception
    {
        startLevel(new Random(SEED));
        int presses = 0;
        for (int i = waitForTarget(false); i >= 0; i = waitForTarget(false))
        {
            Emulator.tap(Emulator.digit(i + 1));
            waitForTargetGone(i);
            presses++;
            assertEquals(presses, MainCanvas.scene.penalty);
        }
        assertEquals(6, MainCanvas.scene.penalty);
        assertEquals(0, MainCanvas.scene.hits);
        assertTrue(GameBase.finished);
        Emulator.expectResult(5, 10000);
        Emulator.awaitMainMenu(10000);
    }

    @Test
    public void b_hittingTargetsPassesTheLevel() throws Exception
    {
        startLevel(null);
        int presses = 0;
        for (int i = waitForTarget(true); i >= 0; i = waitForTarget(true))
        {
            Emulator.tap(Emulator.digit(i + 1));
            waitForTargetGone(i);
            presses++;
            assertEquals(presses, MainCanvas.scene.hits);
        }
        assertEquals(15, MainCanvas.scene.hits);
        assertEquals(0, MainCanvas.scene.penalty);
        assertTrue(GameBase.finished);
        Emulator.expectResult(6, 10000);
        Emulator.awaitMainMenu(10000);
    }
}
