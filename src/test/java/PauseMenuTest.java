/*
 * Plays one level and pauses it in two ways, the right soft key and the platform's pauseApp,
 * checking that the scene clock stops, that Continue resumes, that the pause menu's screens return
 * to it and that its main menu item leaves the level. The tests follow on from one another in name
 * order: b pauses the play that a resumed, and c answers from the pause menu that b leaves open.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** The pause menu of a level: continue, its screens and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest
{
    /**
     * The pause menu is menu 3 in the menu popup state, and the game state reads 1 while paused.
     */
    private static void paused() throws Exception
    {
        Emulator.waitFor("the pause menu", () -> MainCanvas.state == MainCanvas.STATE_MENU_POPUP && Emulator.menu().menuId == 3, 3000);
        assertEquals(1, GameBase.getState());
    }

    private static void openAndGoBack(int item, int menuId) throws Exception
    {
        Emulator.select(item);
        Emulator.waitFor("menu " + menuId, () -> Emulator.menu().menuId == menuId, 2000);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu again", () -> Emulator.menu().menuId == 3, 2000);
    }

    @Test
    public void a_pausedClockStandsStillAndContinueResumes() throws Exception
    {
        Emulator.startLevel(-1, 0);
        Emulator.dismissIntro();
        // The clock must first run past 500 ms, so that a stopped clock is not mistaken for one
        // that never started.
        Emulator.waitFor("the clock to run", () -> MainCanvas.scene.getElapsedMillis() > 500, 5000);
        Emulator.tap(Emulator.SOFT_RIGHT);
        paused();
        long time = MainCanvas.scene.getElapsedMillis();
        Thread.sleep(600);
        assertEquals(time, MainCanvas.scene.getElapsedMillis());
        Emulator.select(0);
        Emulator.waitFor("play again", () -> MainCanvas.state == MainCanvas.STATE_GAME && GameBase.getState() != 1, 2000);
        Emulator.waitFor("the clock to run on", () -> MainCanvas.scene.getElapsedMillis() > time, 3000);
    }

    @Test
    public void b_hidingTheGamePausesItAndItsScreensReturnToIt() throws Exception
    {
        // The call the platform makes when the app is hidden; it must bring up the same pause
        // menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        paused();
        openAndGoBack(1, 9);
        openAndGoBack(2, 14);
        openAndGoBack(3, 10);
    }

    @Test
    public void c_mainMenuAsksThenReturnsToIt() throws Exception
    {
        Emulator.select(4);
        Emulator.waitFor("the main menu question", () -> MainCanvas.state == MainCanvas.STATE_POPUP, 2000);
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.FIRE);
        Emulator.awaitMainMenu(3000);
    }
}
