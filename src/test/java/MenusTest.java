/*
 * Drives one run of the MIDlet through the emulator with tests that share its state and run in
 * name order: a starts it, b to f each begin from the main menu and return there, and g exits.
 * Each step taps a key or selects an item, then waits within a time limit for the expected menu or
 * state before asserting. The settings test checks what reaches the option store, and the exit
 * test checks what reaches the load store.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start-up, the main menu's screens, the settings and the exit question, in one MIDlet run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    /**
     * Selects a main menu item, waits for the menu with id menuId, then leaves it with the right
     * soft key and waits for the main menu again, so consecutive calls start from the same place.
     */
    private static void openAndGoBack(int item, int menuId) throws Exception
    {
        Emulator.select(item);
        Emulator.waitFor("menu " + menuId, () -> Emulator.menu().menuId == menuId, 2000);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.awaitMainMenu(2000);
    }

    @Test
    public void a_startUpShowsTheTitleThenTheMainMenu() throws Exception
    {
        // Only this test starts the MIDlet; the others rely on the run it opens, which the name
        // order puts first.
        Emulator.start();
        assertEquals("Press any key", ((String[]) Emulator.get(Emulator.menu(), "items"))[0]);
        Emulator.toMainMenu();
        boolean[] enabled = (boolean[]) Emulator.get(Emulator.menu(), "itemEnabled");
        assertFalse("Continue waits for saved progress", enabled[1]);
        // From item 0, DOWN lands on 2 because the disabled Continue at 1 is skipped; UP below
        // skips it the other way, back to 0.
        Emulator.tap(Emulator.DOWN);
        assertEquals("DOWN skips the struck-out Continue", 2, Emulator.getInt(Emulator.menu(), "selectedIndex"));
        Emulator.tap(Emulator.UP);
        assertEquals(0, Emulator.getInt(Emulator.menu(), "selectedIndex"));
    }

    @Test
    public void b_eachMainMenuItemOpensItsScreen() throws Exception
    {
        Emulator.toMainMenu();
        // Item 1, the disabled Continue, is left out; each pair is a main menu item and the id of
        // the menu it opens.
        openAndGoBack(0, 2);
        openAndGoBack(2, 11);
        openAndGoBack(3, 9);
        openAndGoBack(4, 4);
        openAndGoBack(5, 12);
        openAndGoBack(6, 10);
    }

    @Test
    public void c_newGameKeepsHardStruckOutUntilEarned() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.select(0);
        Emulator.waitFor("the difficulty menu", () -> Emulator.menu().menuId == 2, 2000);
        // Index 2 is Hard, disabled at this point of the run: DOWN from 0 reaches 1, and the next
        // DOWN wraps back to 0.
        Emulator.tap(Emulator.DOWN);
        assertEquals(1, Emulator.getInt(Emulator.menu(), "selectedIndex"));
        Emulator.tap(Emulator.DOWN);
        assertEquals("DOWN wraps past the struck-out Hard", 0, Emulator.getInt(Emulator.menu(), "selectedIndex"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.awaitMainMenu(2000);
    }

    @Test
    public void d_highScoresPageThroughTheDifficulties() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.select(4);
        Emulator.waitFor("the high scores", () -> Emulator.menu().menuId == 4, 2000);
        // The first page's title, kept to compare once paged back.
        String easy = (String) Emulator.get(Emulator.menu(), "title");
        Emulator.tap(Emulator.RIGHT);
        // Paging sets GameBase.difficulty itself, so it tells which page is shown.
        assertEquals(1, GameBase.difficulty);
        assertTrue(((String) Emulator.get(Emulator.menu(), "title")).endsWith(MainCanvas.getText(41)));
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.RIGHT);
        assertEquals("no page past the last difficulty", 2, GameBase.difficulty);
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.LEFT);
        assertEquals(easy, Emulator.get(Emulator.menu(), "title"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.awaitMainMenu(2000);
    }

    @Test
    public void e_soundSettingTogglesAndIsStored() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.select(3);
        Emulator.waitFor("the settings", () -> Emulator.menu().menuId == 9, 2000);
        // FIRE on item 0 switches sound off and relabels the item with text 38.
        assertTrue(SoundPlayer.soundEnabled);
        Emulator.tap(Emulator.FIRE);
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(MainCanvas.getText(38), ((String[]) Emulator.get(Emulator.menu(), "items"))[0]);
        Emulator.tap(Emulator.DOWN);
        assertEquals("the vibration item stays struck out", 0, Emulator.getInt(Emulator.menu(), "selectedIndex"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.awaitMainMenu(2000);
        // Leaving the settings stores them; the first byte of record 1 is 0 for sound off.
        RecordStore store = RecordStore.openRecordStore("ArSopt", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Both flags are set true first, so the asserts below pass only if persist(1, false) reads
        // the stored options back, pingEnabled included.
        SoundPlayer.soundEnabled = true;
        SoundPlayer.pingEnabled = true;
        MainCanvas.persist((byte) 1, false);
        assertFalse("the stored options load back", SoundPlayer.soundEnabled);
        assertFalse(SoundPlayer.pingEnabled);
    }

    @Test
    public void f_exitAsksAndNoReturnsToTheMenu() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.tap(Emulator.SOFT_RIGHT);
        // The right soft key on the main menu opens the exit question as a popup.
        Emulator.waitFor("the exit question", () -> MainCanvas.state == MainCanvas.STATE_POPUP, 2000);
        // FIRE without moving the choice answers No.
        Emulator.tap(Emulator.FIRE);
        Emulator.awaitMainMenu(2000);
        assertTrue(MainCanvas.running);
    }

    @Test
    public void g_exitYesSavesAndEndsTheMidlet() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the exit question", () -> MainCanvas.state == MainCanvas.STATE_POPUP, 2000);
        // LEFT moves the choice to Yes.
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.FIRE);
        // The longer wait allows for the save done on exit; AppExit.instance is null once the
        // MIDlet has ended.
        Emulator.waitFor("the MIDlet to end", () -> AppExit.instance == null, 5000);
        assertFalse(MainCanvas.running);
        RecordStore store = RecordStore.openRecordStore("ArSload", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
