/*
 * Plays level 0 from Select level to a pass, answering 0 until it ends, then checks the saved game
 * is untouched: no progress saved, level 2 still closed, score 0 and an empty load store.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Level select leaves the saved game alone. */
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
        // Opening with true creates the store if missing, so a fresh empty store also passes.
        RecordStore store = RecordStore.openRecordStore("ArSload", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }
}
