/*
 * Saves a finished-game record through MainCanvas.persist, then resets the same statics so that
 * later checks can only pass if Continue reads them back from the record. Each round continues the
 * save and plays level 4 with one drop, until a pass reaches the results screen. The test then
 * goes on through the count-up and the initials entry. It ends at the Hard-unlocked notice and the
 * Normal table.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Finishing the last level on Normal: results, the high-score entry and table, Hard unlocked. */
public class HighScoreTest
{
    @Test
    public void finishingTheGameEntersTheTableAndUnlocksHardOnce() throws Exception
    {
        Emulator.toMainMenu();
        // progress as a game saves it after passing level 3 on Normal
        MainCanvas.level = 4;
        GameBase.difficulty = 1;
        for (int level = 0; level <= 4; level++)
        {
            MainCanvas.levelFlags[level][1] = true;
        }
        // The value is above Integer.MAX_VALUE, so the check after Continue shows that all 64 bits
        // come back from the record.
        MainCanvas.totalTime = 123456789012L;
        MainCanvas.stars = 7;
        MainCanvas.score = 4321;
        MainCanvas.progressSaved = true;
        MainCanvas.persist((byte) 2, true);
        // These zeroed values differ from the saved ones, so each assertion after Continue checks
        // what was loaded from the record.
        MainCanvas.level = 0;
        GameBase.difficulty = 0;
        MainCanvas.levelFlags[4][1] = false;
        MainCanvas.totalTime = 0;
        MainCanvas.stars = 0;
        MainCanvas.score = 0;

        // a drop that misses the marker fails back to the main menu; the saved game is played again
        for (int tries = 0; MainCanvas.state != MainCanvas.STATE_RESULTS; tries++)
        {
            // Three failed drops end the test instead of letting the loop run on.
            assertTrue("landed on the marker within three drops", tries < 3);
            Emulator.select(3);
            Emulator.tap(Emulator.SOFT_RIGHT);
            Emulator.awaitMainMenu(2000);
            // Continue stays enabled on every round, even after a failed try.
            assertTrue("Continue is enabled", ((boolean[]) Emulator.get(Emulator.menu(), "itemEnabled"))[1]);
            Emulator.select(1);
            Emulator.waitFor("level 4's briefing", () -> MainCanvas.state == MainCanvas.STATE_TRANSITION, 15000);
            // Continue reads the whole saved game back from its record
            assertEquals(4, MainCanvas.level);
            assertEquals(1, GameBase.difficulty);
            assertTrue(MainCanvas.levelFlags[4][1]);
            assertEquals(123456789012L, MainCanvas.totalTime);
            assertEquals(7, MainCanvas.stars);
            assertEquals(4321, MainCanvas.score);
            assertFalse(MainCanvas.continueFlag);
            assertTrue(MainCanvas.scene instanceof PlatformLevel);
            Emulator.tap(Emulator.FIRE);
            Emulator.waitFor("the opening message", () -> MainCanvas.state == MainCanvas.STATE_GAME && Emulator.boxWaitsForFire(), 10000);
            Emulator.dismissIntro();
            // Aims at half the widest frame of the landing target.
            PlatformLevelTest.drop(PlatformLevelTest.sprite("landingTarget").getMaxFrameWidth() / 2, true);
            // Player frame 9 is taken as a landing on the marker, which decides whether to wait
            // for result 6 or 5.
            boolean passed = PlatformLevelTest.sprite("player").frameCount == 9;
            Emulator.expectResult(passed ? 6 : 5, 10000);
            // A pass leads to the results screen, which ends the loop; a fail returns to the main
            // menu for another try.
            Emulator.waitFor("the results or the main menu", () -> MainCanvas.state == MainCanvas.STATE_RESULTS
                    || MainCanvas.state == MainCanvas.STATE_MENU_POPUP && Emulator.menu().menuId == 0, 5000);
        }
        assertEquals(6, Emulator.menu().menuId);
        // Passing the last level on Normal unlocks Hard before the high-score entry opens.
        assertTrue(MainCanvas.unlocked[2]);
        Emulator.waitFor("the count-up", () -> (Boolean) Emulator.get(AppExit.getCanvas(), "finished"), 30000);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the high-score entry", () -> Emulator.menu().menuId == 5, 3000);

        Emulator.tap(Emulator.SOFT_RIGHT);
        // With all four initials blank, SOFT_RIGHT leaves the entry screen open.
        assertEquals("blank initials are not taken", 5, Emulator.menu().menuId);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        // One DOWN on the first slot, then RIGHT and two DOWNs on the second, must give the
        // initials shown, padded with blanks.
        assertEquals("AB  ", Emulator.get(Emulator.menu(), "initials"));
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the notice of Hard unlocked", () -> MainCanvas.state == MainCanvas.STATE_POPUP, 3000);
        // Confirming the initials first shows the notice, as menu 4, before the table.
        assertEquals(4, Emulator.menu().menuId);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the Normal table", () -> MainCanvas.state == MainCanvas.STATE_MENU_POPUP, 3000);
        assertTrue(((String) Emulator.get(Emulator.menu(), "title")).endsWith(MainCanvas.getText(41)));
        assertEquals("AB  ", MainCanvas.highScoreNames[0]);
        assertEquals(MainCanvas.score, MainCanvas.highScores[0]);
        // The pending notice is cleared once it has been shown.
        assertFalse("the notice shows once", (Boolean) Emulator.get(AppExit.getCanvas(), "bonusPending"));
    }
}
