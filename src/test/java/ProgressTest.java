import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Level select leaves the saved game alone; Continue resumes the saved one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
    @Test
    public void a_levelSelectPlaysALevelWithoutSavingProgress() throws Exception
    {
        Emulator.startLevel(0, 0);
        assertTrue(MainCanvas.continueFlag);
        Emulator.dismissIntro();
        while (!GameBase.finished)
        {
            GameSceneTest.answer(0);
        }
        Emulator.expectResult(6, 5000);
        Emulator.awaitMainMenu(5000);
        assertFalse(MainCanvas.progressSaved);
        assertFalse(MainCanvas.levelFlags[2][0]);
        assertEquals(0, MainCanvas.score);
        RecordStore store = RecordStore.openRecordStore("ArSload", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void b_continueResumesTheSavedLevelAndDifficulty() throws Exception
    {
        // progress as a game saves it after passing level 2 on Normal
        MainCanvas.level = 3;
        GameBase.difficulty = 1;
        MainCanvas.levelFlags[3][1] = true;
        MainCanvas.progressSaved = true;
        MainCanvas.persist((byte) 2, true);
        MainCanvas.level = 0;
        GameBase.difficulty = 0;

        Emulator.select(3);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.awaitMainMenu(2000);
        assertTrue("Continue is enabled", ((boolean[]) Emulator.get(Emulator.menu(), "itemEnabled"))[1]);
        Emulator.select(1);
        Emulator.waitFor("the saved level's briefing", () -> MainCanvas.state == MainCanvas.STATE_TRANSITION, 15000);
        assertEquals(3, MainCanvas.level);
        assertEquals(1, GameBase.difficulty);
        assertFalse(MainCanvas.continueFlag);
        assertTrue(MainCanvas.scene instanceof GameScreen);
    }
}
