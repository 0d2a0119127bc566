import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window (record stores in memory), with
 * the game classes on the system class loader so the tests see the same statics, and plays it
 * with the device's key codes.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    private Emulator()
    {
    }

    /** Starts the MIDlet once per test JVM and waits for the title's "press a key" screen. */
    static synchronized void start() throws Exception
    {
        if (!started)
        {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "AppExit"});
            waitFor("the title screen", () -> MainCanvas.state == MainCanvas.STATE_MENU_POPUP && menu() != null && menu().menuId == 1, 30000);
        }
    }

    /** From the title screen, FIRE opens the main menu. */
    static void toMainMenu() throws Exception
    {
        start();
        if (menu().menuId == 1)
        {
            tap(FIRE);
        }
        awaitMainMenu(5000);
    }

    static void awaitMainMenu(long timeoutMillis) throws InterruptedException
    {
        waitFor("the main menu", () -> menu().menuId == 0 && MainCanvas.state == MainCanvas.STATE_MENU_POPUP, timeoutMillis);
    }

    static int digit(int n)
    {
        return '0' + n;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode)
    {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        display().keyReleased(keyCode);
    }

    /** A short press, then a pause longer than the menus' 200 ms key throttle. */
    static void tap(int keyCode) throws InterruptedException
    {
        press(keyCode);
        Thread.sleep(120);
        release(keyCode);
        Thread.sleep(250);
    }

    /** Moves down the current menu to an item and activates it. */
    static void select(int item) throws Exception
    {
        while (getInt(menu(), "selectedIndex") != item)
        {
            tap(DOWN);
        }
        tap(FIRE);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (canvas state " + MainCanvas.state + ", scene state "
                        + GameBase.getState() + ", menu " + (menu() == null ? -1 : menu().menuId) + ")");
            }
            Thread.sleep(10);
        }
    }

    static MenuScreen menu()
    {
        return (MenuScreen) get(AppExit.getCanvas(), "uiPanel");
    }

    /** Reads a field, private ones too, from the object's class or its superclasses. */
    static Object get(Object target, String name)
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int getInt(Object target, String name)
    {
        return ((Number) get(target, name)).intValue();
    }

    /** The intro or result message is up and waits for FIRE. */
    static boolean boxWaitsForFire()
    {
        return GameBase.getState() == 7 && GameBase.panel.lastStepTime == 3000 && GameBase.panel.frameCount == 0;
    }

    /**
     * From the main menu: New game (or, with a level, Select level and that level) on the given
     * difficulty, through the briefing to the level's opening message.
     */
    static void startLevel(int level, int difficulty) throws Exception
    {
        toMainMenu();
        if (level < 0)
        {
            tap(FIRE);
        }
        else
        {
            select(2);
            waitFor("the level list", () -> menu().menuId == 11, 2000);
            for (int i = 0; i < level; i++)
            {
                tap(DOWN);
            }
            tap(FIRE);
        }
        waitFor("the difficulty menu", () -> menu().menuId == 2, 2000);
        for (int i = 0; i < difficulty; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        waitFor("the briefing's press FIRE", () -> MainCanvas.state == MainCanvas.STATE_TRANSITION, 15000);
        tap(FIRE);
        waitFor("the level's opening message", () -> MainCanvas.state == MainCanvas.STATE_GAME && boxWaitsForFire(), 10000);
    }

    /** Dismisses the opening message; the level is then being played. */
    static void dismissIntro() throws Exception
    {
        tap(FIRE);
        waitFor("play to begin", () -> MainCanvas.scene.active, 5000);
    }

    /** Waits for the level's result message (6 passed, 5 failed), then FIRE closes it. */
    static void expectResult(int result, long timeoutMillis) throws Exception
    {
        waitFor("the level's result " + result, () -> boxWaitsForFire() && GameBase.panel.pendingState == result, timeoutMillis);
        Thread.sleep(600);
        tap(FIRE);
    }
}
