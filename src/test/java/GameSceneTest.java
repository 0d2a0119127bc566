/*
 * Both tests start from the main menu through Emulator.startLevel with a negative level, which
 * takes New game rather than Select level, and feed every move through answer. Test a answers with
 * offset 1, so each move gets a wrong key. Test b answers with offset 0, so each move gets the
 * right one. The tests run in name order, and both use the one MIDlet that Emulator starts per
 * JVM.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Level 0 from New game: failed, then passed on to the results and the next level's briefing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSceneTest
{
    /** Answers each move with the given key offset once the move is shown; 0 is the right key. */
    static void answer(int offset) throws Exception
    {
        // State 3 also ends the wait, so the caller's loop can see that the round is over instead
        // of timing out.
        Emulator.waitFor("a move to answer", () -> Emulator.getInt(MainCanvas.scene, "pendingAction") == -1 || GameBase.getState() == 3, 10000);
        if (GameBase.getState() != 3)
        {
            int move = Emulator.getInt(MainCanvas.scene, "currentState");
            // Keys 1 to 6 map to moves 0 to 5. Move 5 with offset 1 gives (5 + 1) % 6 = 0, so it
            // taps key 1. The offset wraps round and never lands on the right key.
            Emulator.tap(Emulator.digit(1 + (move + offset) % 6));
        }
    }

    @Test
    public void a_wrongMovesFailTheLevel() throws Exception
    {
        Emulator.startLevel(-1, 0);
        Emulator.dismissIntro();
        // Every answer is wrong, so the loop stops once play ends.
        while (GameBase.getState() != 3 && !GameBase.finished)
        {
            answer(1);
        }
        assertEquals(6, MainCanvas.scene.penalty);
        Emulator.expectResult(5, 5000);
        Emulator.awaitMainMenu(5000);
        assertTrue("the score is kept saved", MainCanvas.progressSaved);
    }

    @Test
    public void b_rightMovesPassTheLevelToItsResults() throws Exception
    {
        Emulator.startLevel(-1, 0);
        Emulator.dismissIntro();
        while (!GameBase.finished)
        {
            answer(0);
        }
        assertEquals(20, MainCanvas.scene.hits);
        Emulator.expectResult(6, 5000);
        Emulator.waitFor("the results", () -> MainCanvas.state == MainCanvas.STATE_RESULTS && Emulator.menu().menuId == 6, 5000);
        assertTrue(MainCanvas.levelFlags[1][0]);
        assertTrue(MainCanvas.progressSaved);
        // The results keep counting up until the canvas sets finished; only then must the shown
        // total equal the score.
        Emulator.waitFor("the count-up", () -> (Boolean) Emulator.get(AppExit.getCanvas(), "finished"), 20000);
        assertEquals(MainCanvas.score, MainCanvas.displayScores[MainCanvas.totalSlot]);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("level 1's briefing", () -> MainCanvas.level == 1 && Emulator.menu().menuId == 13, 5000);
    }
}
