/*
 * Checks single rules on the game's classes while the MIDlet, started once before the class, is
 * running, since the canvas and its font come from it. Tests set statics such as MainCanvas.level,
 * GameBase.difficulty and the game state directly and mostly set them back afterwards, because the
 * running MIDlet reads the same fields. Private members are reached by reflection.
 */
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, checked on the game's own classes inside the running MIDlet. */
public class RulesTest
{
    @BeforeClass
    public static void startTheMidlet() throws Exception
    {
        Emulator.start();
    }

    /**
     * Clears the slot scores so that values left by an earlier call cannot show, sets the clock
     * and the miss count, and returns computeScore's total, which also fills the slots.
     */
    private static int scoreAfter(GameBase scene, long millis, int misses)
    {
        MainCanvas.slotScores = new int[MainCanvas.SLOT_COUNT];
        scene.clock.setTime(millis);
        scene.penalty = (byte) misses;
        return scene.computeScore();
    }

    @Test
    public void computeScoreAwardsMedalsAndDeductsMisses()
    {
        GameBase scene = new GameScene();
        MainCanvas.level = 0;
        GameBase.difficulty = 0;

        // 30 s against {25,28,31,34,37}: medal 2, 5000 bonus, 250 time points, 2 misses cost 2000
        scene.perfect = true;
        assertEquals(3250, scoreAfter(scene, 30999, 2));
        assertEquals(5000, MainCanvas.slotScores[MainCanvas.bonusSlot]);
        assertEquals(250, MainCanvas.slotScores[MainCanvas.timeSlot]);
        assertEquals(-2000, MainCanvas.slotScores[MainCanvas.deductionSlot]);
        assertFalse("the bonus needs the best medal", scene.perfect);

        scene.perfect = true;
        // 20 s is inside the first threshold of 25: the best medal gives 10000, plus 1250 time
        // points with no misses, and perfect stays set.
        assertEquals(10000 + 1250, scoreAfter(scene, 20000, 0));
        assertTrue(scene.perfect);

        assertEquals("too slow: no medal, and the total stops at 0", 0, scoreAfter(scene, 38000, 3));
        assertEquals(0, MainCanvas.slotScores[MainCanvas.bonusSlot]);

        MainCanvas.level = 4;
        scene.perfect = true;
        // On level 4 the 99 s earn no time points, and one miss takes 1000 from the 10000 bonus.
        assertEquals("level 4 earns a flat bonus", 10000 - 1000, scoreAfter(scene, 99000, 1));
        assertEquals(0, MainCanvas.slotScores[MainCanvas.timeSlot]);
        assertTrue(scene.perfect);
        MainCanvas.level = 0;
    }

    @Test
    public void mergeScoreCountsDigitByDigitWithTheTargetsSign() throws Exception
    {
        // mergeScore is private, so it is called by reflection on the running canvas.
        Method merge = MainCanvas.class.getDeclaredMethod("mergeScore", int.class, int.class);
        merge.setAccessible(true);
        int shown = 0;
        int[] steps = new int[6];
        for (int i = 0; i < steps.length; i++)
        {
            steps[i] = shown = (Integer) merge.invoke(AppExit.getCanvas(), shown, 123);
        }
        // Each call moves one digit toward 123, lowest first: the units count up 1, 2, 3, then the
        // tens give 13 and 23, then the hundreds give 123.
        assertArrayEquals(new int[] {1, 2, 3, 13, 23, 123}, steps);
        // A negative target counts down the same way; with the units already 0, the first step
        // from 0 is in the tens, giving -10.
        assertEquals(-10, merge.invoke(AppExit.getCanvas(), 0, -20));
        assertEquals(-20, merge.invoke(AppExit.getCanvas(), -10, -20));
    }

    @Test
    public void addHighScoreRanksTiesAboveOlderScoresAndDropsTheFifth()
    {
        // Fills difficulty 1's table and stores it, so the insert starts from known entries.
        GameBase.difficulty = 1;
        int[] scores = {500, 400, 300, 200, 100};
        for (int i = 0; i < 5; i++)
        {
            MainCanvas.highScoreNames[i] = "N" + i;
            MainCanvas.highScores[i] = scores[i];
            MainCanvas.highScoreStars[i] = 0;
        }
        MainCanvas.persistHighScores(true);
        MainCanvas.score = 300;
        MainCanvas.stars = 5;
        AppExit.getCanvas().addHighScore("ABCD");

        // Spoiling an entry in memory and then loading with persistHighScores(false) shows that
        // the table checked below came from the store.
        MainCanvas.highScores[2] = -1;
        MainCanvas.persistHighScores(false);
        // The new 300 goes above the older 300, the rows below move down one, and the old 100
        // drops off.
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, MainCanvas.highScores);
        assertEquals("ABCD", MainCanvas.highScoreNames[2]);
        assertEquals("N2", MainCanvas.highScoreNames[3]);
        assertEquals(5, MainCanvas.highScoreStars[2]);

        GameBase.difficulty = 2;
        MainCanvas.persistHighScores(false);
        assertEquals("each difficulty keeps its own table", 0, MainCanvas.highScores[0]);
        GameBase.difficulty = 0;
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtBars()
    {
        BitmapFont font = AppExit.getCanvas().fontCommand;
        assertEquals(font.measureWidth("ab") + font.measureWidth(" "), font.measureWidth("a b"));
        assertEquals(0, font.measureWidth(""));
        int twoWords = font.measureWidth("one two");
        // The limit is exactly the width of "one two", so the third word goes to a second line.
        assertArrayEquals(new String[] {"one two", "three"}, font.wrapText("one two three", twoWords));
        // ~ joins two words with a space that cannot break, so "two three" moves down together.
        assertArrayEquals(new String[] {"one", "two three"}, font.wrapText("one two~three", twoWords));
        assertArrayEquals(new String[] {"one", "", "two"}, font.wrapText("one||two", 1000));
        // A word wider than the limit keeps a line of its own rather than being cut.
        assertArrayEquals(new String[] {"unbreakable", "x"}, font.wrapText("unbreakable x", 5));
        assertEquals(0, font.wrapText("", 100).length);
    }

    @Test
    public void cameraWrapsItsOriginAroundTheMap()
    {
        // A map 15 tiles wide and 3 rows high, of 16-pixel tiles, so it wraps at 240 by 48 pixels.
        Camera camera = new Camera((byte) 3);
        camera.tileWidth = 16;
        camera.tileHeight = 16;
        camera.tilesPerRow = 7;
        camera.mapWidth = 15;
        camera.mapRows = 3;
        camera.viewWidth = 176;
        camera.viewHeight = 48;
        camera.setViewSize(false, true);
        camera.setOrigin(-5, -1);
        // x -5 wraps to 235 = 14 * 16 + 11, and y -1 wraps to 47 = 2 * 16 + 15.
        assertEquals(14, Emulator.getInt(camera, "tileX"));
        assertEquals(11, Emulator.getInt(camera, "offsetX"));
        assertEquals(2, Emulator.getInt(camera, "tileY"));
        assertEquals(15, Emulator.getInt(camera, "offsetY"));

        camera.setOrigin(7, 0);
        camera.scrollUp();
        assertEquals(-1, camera.pixelY);
        assertEquals(2, Emulator.getInt(camera, "tileY"));
        assertEquals(15, Emulator.getInt(camera, "offsetY"));
    }

    @Test
    public void spritesPlaceThemselvesByTheirCoordinateMode()
    {
        // The scene under test is swapped in as MainCanvas.scene with one camera at 300, 20 and
        // view origin 4, 30; the finally puts the old scene back for the running MIDlet.
        GameBase scene = new GameScene();
        Camera camera = new Camera((byte) 3);
        camera.pixelX = 300;
        camera.pixelY = 20;
        camera.viewX = 4;
        camera.viewY = 30;
        scene.cameras = new Camera[] {camera};
        GameBase saved = MainCanvas.scene;
        MainCanvas.scene = scene;
        GameBase.wrapWidth = 256;
        GameBase.wrapHeight = 128;
        try
        {
            Sprite sprite = new Sprite((byte) 3, false);
            sprite.setPosition(10, 50);
            sprite.coordMode = 0;
            assertEquals(10, sprite.computeX());
            assertEquals(50, sprite.computeY());
            sprite.coordMode = 1;
            // Mode 1 subtracts the camera position and wraps x by the 256 width: 10 - 300 = -290
            // shows as -34, and y is 50 - 20 = 30.
            assertEquals("just left of the view stays left", -34, sprite.computeX());
            assertEquals(30, sprite.computeY());
            sprite.setPosition(0, 50);
            assertEquals("further left wraps to the right", 212, sprite.computeX());
            sprite.coordMode = 2;
            // Mode 2 subtracts the camera and adds the view origin, with no wrap: 0 - 300 + 4 and
            // 50 - 20 + 30.
            assertEquals(0 - 296, sprite.computeX());
            assertEquals(50 + 10, sprite.computeY());
            sprite.coordMode = 3;
            assertEquals(212, sprite.computeX());
            assertEquals(60, sprite.computeY());
        }
        finally
        {
            MainCanvas.scene = saved;
        }
    }

    @Test
    public void messageBoxOpensScrollsAndClosesBackToTheSavedState() throws Exception
    {
        MessageBox box = new MessageBox();
        box.setBounds(0, 150, 176, 24, false);
        // show saves state 2 and switches to 7 while the box is open; the state comes back when
        // the box closes.
        GameBase.setState((byte) 2);
        box.show("one two three four five six seven eight nine ten eleven twelve thirteen fourteen", 3000, false);
        assertEquals(7, GameBase.getState());
        assertEquals(0, box.frameCount);
        // The 24-pixel box holds 2 lines, far fewer than the text needs, so it can scroll.
        assertEquals(2, box.visibleLines);
        box.scrollUp();
        assertEquals(0, Emulator.getInt(box, "firstLine"));
        box.scrollDown();
        box.scrollDown();
        box.scrollDown();
        int lines = ((String[]) Emulator.get(box, "lines")).length;
        assertEquals("scrolling stops at the last page", lines - 2, Emulator.getInt(box, "firstLine"));
        box.updateState();
        assertEquals("a box that waits for the player stays open", 0, box.frameCount);
        // requestState(-1) asks the box to close; the next update hides it and restores state 2.
        box.requestState((byte) -1);
        box.updateState();
        assertFalse(box.visible);
        assertEquals(2, GameBase.getState());

        box.show("soon gone", 100, false);
        Thread.sleep(300);
        // The box judges its 100 ms against MainCanvas.lastFrameTime, so it is moved to now after
        // the 300 ms sleep.
        MainCanvas.lastFrameTime = System.currentTimeMillis();
        box.updateState();
        assertEquals("a timed box closes by itself", 5, box.frameCount);
        box.updateState();
        assertEquals(2, GameBase.getState());
        GameBase.setState((byte) -1);
    }

    @Test
    public void spriteListKeepsOneEntryPerSpriteAndDropsKilledOnesWhenSorted()
    {
        GameBase scene = new GameScene();
        Sprite[] all = new Sprite[20];
        for (int i = 0; i < all.length; i++)
        {
            all[i] = new Sprite((byte) 3, false);
            scene.addSprite(all[i], i);
        }
        // Adding all[0] again with key 40 keeps the count at 20: it moves the existing entry
        // rather than adding a second one.
        scene.addSprite(all[0], 40);
        assertEquals(20, scene.spriteCount);
        scene.killSprite(all[5]);
        scene.killSprite(all[6]);
        scene.sortSprites();
        assertEquals(18, scene.spriteCount);
        assertSame("the highest key comes first and is painted on top", all[0], scene.sprites[0]);
        for (int i = 1; i < scene.spriteCount; i++)
        {
            assertTrue(scene.sprites[i - 1].drawOrder >= scene.sprites[i].drawOrder);
        }
    }
}
