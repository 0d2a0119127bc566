import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.LongPredicate;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Level 2 (BattleScreen) from Select level on Easy: driven onto six mines it fails, driven around
 * the mines to the flag it passes. On this level a key reaches the scene while it is held: FIRE
 * going down turns the tank toward the lit mark circling it (litHeading) and drives it on, letting
 * FIRE go stops it. The test looks at the screen (where the flag, the mines and the obstacles are
 * drawn relative to the tank in the middle) to choose the heading, then presses FIRE when the mark
 * has come round to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScreenTest
{
    private static final int LEVEL = 2;
    /** player.frameCount: at rest, and driving. */
    private static final int IDLE = 0, MOVE = 2;
    /** The step of the tank on each heading: 0 up, 2 left, 4 down, 6 right, odd ones diagonal. */
    private static final int[] DX = {0, -1, -1, -1, 0, 1, 1, 1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};
    /** Extra pixels kept between the tank and whatever it must not touch. */
    private static final int MARGIN = 8;

    private static Object scene()
    {
        return MainCanvas.scene;
    }

    private static Sprite player()
    {
        return (Sprite) Emulator.get(scene(), "player");
    }

    /** The goal flag (sprite type 7). */
    private static Sprite flag()
    {
        return (Sprite) Emulator.get(scene(), "flag");
    }

    private static int litMark()
    {
        return Emulator.getInt(scene(), "litHeading");
    }

    private static int hits()
    {
        return MainCanvas.scene.penalty;
    }

    private static boolean playing()
    {
        return GameBase.getState() == 2 && !GameBase.finished;
    }

    /** Where a sprite is drawn, relative to the tank in the middle of the screen. */
    private static int[] onScreen(Sprite s)
    {
        return new int[] {s.computeX() - MainCanvas.centerX, s.computeY() - MainCanvas.centerY};
    }

    /** The mines (type 3, not blown up yet) or obstacles (type 6) on the screen now. */
    private static List<Sprite> shown(int type)
    {
        List<Sprite> out = new ArrayList<>();
        for (Sprite s : (Sprite[]) Emulator.get(scene(), "fieldSprites"))
        {
            if (s != null && s.spriteType == type && (type != 3 || s.frameCount == 0))
            {
                int[] p = onScreen(s);
                if (Math.abs(p[0]) <= MainCanvas.centerX + 16 && Math.abs(p[1]) <= MainCanvas.centerY + 16)
                {
                    out.add(s);
                }
            }
        }
        return out;
    }

    private static List<Sprite> minesAndObstacles()
    {
        List<Sprite> all = shown(3);
        all.addAll(shown(6));
        return all;
    }

    /** A mine goes off when it comes within about 16 pixels of the tank's middle. */
    private static boolean nearMine(int x, int y)
    {
        return Math.abs(x - 1) < 17 + MARGIN && Math.abs(y) < 16 + MARGIN;
    }

    /** An obstacle stops the tank when its footprint, 10 pixels below it, touches the tank. */
    private static boolean nearObstacle(int x, int y)
    {
        return Math.abs(x) + Math.abs(y) < 40 + MARGIN && Math.abs(x) < 27 + MARGIN && Math.abs(y + 10) < 17 + MARGIN;
    }

    /** How many pixels the tank can drive on heading h before it comes near one of the sprites. */
    private static int clearAhead(int h, List<Sprite> sprites, int limit)
    {
        int best = limit;
        for (Sprite s : sprites)
        {
            int[] p = onScreen(s);
            boolean mine = s.spriteType == 3;
            for (int t = 0; t < best; t++)
            {
                int x = p[0] - t * DX[h];
                int y = p[1] - t * DY[h];
                if (mine ? nearMine(x, y) : nearObstacle(x, y))
                {
                    // Already close: only driving toward it counts.
                    if (t > 0 || Math.abs(x - DX[h]) + Math.abs(y - DY[h]) < Math.abs(x) + Math.abs(y))
                    {
                        best = t;
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Pixels on heading h that still bring the tank nearer to the point (gx, gy). */
    private static int useful(int h, int gx, int gy)
    {
        int tx = DX[h] == 0 ? Integer.MAX_VALUE : (Integer.signum(gx) == DX[h] ? Math.abs(gx) : 0);
        int ty = DY[h] == 0 ? Integer.MAX_VALUE : (Integer.signum(gy) == DY[h] ? Math.abs(gy) : 0);
        return Math.min(tx, ty);
    }

    /** Pixels the tank still rolls after FIRE is let go: about 10 once it has driven a second. */
    private static int rollOn(long movingSince)
    {
        return System.currentTimeMillis() - movingSince > 800 ? 16 : 3;
    }

    private static void awaitRest() throws InterruptedException
    {
        Emulator.waitFor("the tank at rest", () -> GameBase.finished || GameBase.getState() == 2 && player().frameCount == IDLE, 10000);
    }

    /**
     * Waits for the lit mark to come round to heading h, holds FIRE while the tank turns and drives,
     * lets it go when stop says so (given when the tank began to move), then waits for the tank to
     * come to rest. A hit mine or an obstacle also stops the tank.
     */
    private static void drive(int h, LongPredicate stop) throws Exception
    {
        while (true)
        {
            awaitRest();
            if (GameBase.finished)
            {
                return;
            }
            // The mark moves on every 100 ms: press just after it has come to h.
            int before = litMark();
            long end = System.currentTimeMillis() + 5000;
            while (!(litMark() == h && before != h) && playing())
            {
                before = litMark();
                Thread.sleep(2);
                assertTrue("the mark never came round to " + h, System.currentTimeMillis() < end);
            }
            if (!playing())
            {
                continue;
            }
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the tank to start turning", () -> player().frameCount != IDLE || !playing(), 3000);
            if (litMark() == h || !playing())
            {
                break;
            }
            // The mark moved on before the frame took the key: let go and try again.
            Emulator.release(Emulator.FIRE);
        }
        long movingSince = 0;
        while (playing() && player().frameCount != IDLE)
        {
            if (player().frameCount == MOVE)
            {
                if (movingSince == 0)
                {
                    movingSince = System.currentTimeMillis();
                }
                if (stop.test(movingSince))
                {
                    break;
                }
            }
            Thread.sleep(5);
        }
        Emulator.release(Emulator.FIRE);
        Emulator.waitFor("the tank to stop", () -> GameBase.finished || player().frameCount == IDLE, 5000);
    }

    /** How far the view has moved since from (the flag stays put in the world). */
    private static int movedSince(int[] from)
    {
        int[] now = onScreen(flag());
        return Math.max(Math.abs(now[0] - from[0]), Math.abs(now[1] - from[1]));
    }

    /**
     * Emulator.startLevel(2, 0) then Emulator.dismissIntro(), with FIRE held just as long as it
     * takes to act: let go as soon as the briefing is gone, and on the opening message held until
     * the message has closed, so a slow frame cannot swallow the press.
     */
    private static void startLevel() throws Exception
    {
        Emulator.toMainMenu();
        MainCanvas.levelFlags[LEVEL][0] = true;
        Emulator.select(2);
        Emulator.waitFor("the level list", () -> Emulator.menu().menuId == 11, 2000);
        for (int i = 0; i < LEVEL; i++)
        {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the difficulty menu", () -> Emulator.menu().menuId == 2, 2000);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the briefing's press FIRE", () -> MainCanvas.state == MainCanvas.STATE_TRANSITION, 15000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the briefing to close", () -> MainCanvas.state != MainCanvas.STATE_TRANSITION, 5000);
        Emulator.release(Emulator.FIRE);
        Emulator.waitFor("the level's opening message", () -> MainCanvas.state == MainCanvas.STATE_GAME && Emulator.boxWaitsForFire(), 10000);
        Thread.sleep(300);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play to begin", () -> MainCanvas.scene.active && GameBase.getState() == 2, 5000);
        Emulator.release(Emulator.FIRE);
        Emulator.waitFor("FIRE to be let go", () -> !MainCanvas.keyHeld, 2000);
    }

    @Test
    public void a_drivingOntoMinesFailsTheLevel() throws Exception
    {
        // Which of the two terrains each block gets, and on which side the flag lies, are random:
        // seeded, the field is the same on every run.
        GameBase.random = new Random(1);
        startLevel();
        long end = System.currentTimeMillis() + 80000;
        while (!GameBase.finished)
        {
            assertTrue("six mines not hit in time, hits " + hits(), System.currentTimeMillis() < end);
            awaitRest();
            if (GameBase.finished)
            {
                break;
            }
            // Drive onto the nearest mine on the screen, or on up and left to find one.
            Sprite target = null;
            int bestDistance = Integer.MAX_VALUE;
            for (Sprite m : shown(3))
            {
                int[] p = onScreen(m);
                if (Math.abs(p[0]) + Math.abs(p[1]) < bestDistance)
                {
                    bestDistance = Math.abs(p[0]) + Math.abs(p[1]);
                    target = m;
                }
            }
            final Sprite aim = target;
            final int h = aim == null ? 1 : headingOnto(onScreen(aim));
            final int hitsBefore = hits();
            final int[] from = onScreen(flag());
            drive(h, since -> {
                if (hits() != hitsBefore)
                {
                    return true;
                }
                int left = aim == null ? 60 - movedSince(from) : onto(h, onScreen(aim));
                return Math.min(left, clearAhead(h, shown(6), 200)) <= rollOn(since);
            });
        }
        assertEquals(6, hits());
        Emulator.expectResult(5, 10000);
        Emulator.awaitMainMenu(5000);
    }

    /** The heading that lines the tank up with a mine, or drives onto it once lined up. */
    private static int headingOnto(int[] p)
    {
        int gx = p[0] - 1, gy = p[1];
        int sx = Integer.signum(gx), sy = Integer.signum(gy);
        if (Math.abs(gy) <= 6)
        {
            return sx < 0 ? 2 : 6;
        }
        if (Math.abs(gx) <= 6)
        {
            return sy < 0 ? 0 : 4;
        }
        for (int h = 1; h < 8; h += 2)
        {
            if (DX[h] == sx && DY[h] == sy)
            {
                return h;
            }
        }
        throw new IllegalStateException();
    }

    /** Pixels left on heading h: past the mine when lined up, else until lined up. */
    private static int onto(int h, int[] p)
    {
        int gx = p[0] - 1, gy = p[1];
        if (DX[h] == 0)
        {
            return Integer.signum(gy) == DY[h] ? Math.abs(gy) + 20 : 0;
        }
        if (DY[h] == 0)
        {
            return Integer.signum(gx) == DX[h] ? Math.abs(gx) + 20 : 0;
        }
        return useful(h, gx, gy);
    }

    @Test
    public void b_drivingAroundTheMinesToTheFlagPassesTheLevel() throws Exception
    {
        // Seeded for the same field on every run, as above.
        GameBase.random = new Random(1);
        startLevel();
        long end = System.currentTimeMillis() + 80000;
        int last = -1;
        while (!GameBase.finished)
        {
            assertTrue("the flag not reached in time, hits " + hits(), System.currentTimeMillis() < end);
            awaitRest();
            if (GameBase.finished)
            {
                break;
            }
            // The heading that brings the flag nearest without coming near a mine or obstacle.
            int[] g = onScreen(flag());
            List<Sprite> around = minesAndObstacles();
            int best = -1, bestGain = 0, bestClear = 0;
            for (int h = 0; h < 8; h++)
            {
                int clear = clearAhead(h, around, 200);
                int travel = Math.max(0, Math.min(useful(h, g[0], g[1]), clear - 4));
                int gain = Math.abs(g[0]) + Math.abs(g[1]) - Math.abs(g[0] - travel * DX[h]) - Math.abs(g[1] - travel * DY[h]);
                if (gain > bestGain || gain == bestGain && clear > bestClear)
                {
                    best = h;
                    bestGain = gain;
                    bestClear = clear;
                }
            }
            final boolean detour = bestGain < 8;
            if (detour)
            {
                // Nothing gets nearer: go round on the freest heading that does not lead away
                // and does not go straight back.
                best = -1;
                bestClear = 0;
                for (int h = 0; h < 8; h++)
                {
                    int clear = clearAhead(h, around, 200);
                    if (DX[h] * g[0] + DY[h] * g[1] >= 0 && (h + 4) % 8 != last && clear > bestClear)
                    {
                        best = h;
                        bestClear = clear;
                    }
                }
            }
            assertTrue("no way on from " + g[0] + "," + g[1], best >= 0);
            final int h = best;
            last = h;
            final int[] from = g;
            drive(h, since -> {
                int left = detour ? 40 - movedSince(from) : useful(h, onScreen(flag())[0], onScreen(flag())[1]);
                return Math.min(left, clearAhead(h, minesAndObstacles(), 200)) <= rollOn(since);
            });
        }
        int[] g = onScreen(flag());
        assertTrue("the flag is " + g[0] + "," + g[1] + " away", Math.abs(g[0]) + Math.abs(g[1]) < 60);
        assertTrue(hits() < 6);
        Emulator.expectResult(6, 10000);
        Emulator.awaitMainMenu(5000);
    }
}
