import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** What the record store keeps (JOBS 8, 9): progress across a restart, New game, the high-score table, the key table. */
public class ProgressTest {

    @Test
    public void wonLevelIsOpenWithItsStarsAfterARestartUntilNewGame() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        Phone.finishLevel(LevelData.levelParams[0][0][2]);
        Phone.press(Phone.LEFT_SOFT); // OK
        Phone.await(() -> Phone.screen() == Phone.WORLDS, 5000, "the world select");

        Phone.restart();
        Phone.toMenu();
        assertEquals(1, LevelManager2.unlockedLevel);
        assertEquals(3, GameView.scoreTimeTable[0][0]);
        assertEquals(LevelData.levelParams[0][0][2], GameView.scoreTable[0][0]);
        Phone.toLevelList();
        String levels = Phone.text(Phone.game().menu);
        assertTrue(levels, levels.contains(Phone.string(170) + "  ***"));
        assertEquals("level 2 open", 0, GameView.scoreTimeTable[0][1]);
        assertEquals("level 3 locked", -1, GameView.scoreTimeTable[0][2]);

        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.await(() -> Phone.screen() == Phone.WORLDS, 3000, "the world select");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
        Phone.choose(Phone.NEW_GAME_ITEM);
        Phone.await(() -> LevelManager2.unlockedLevel == 0, 2000, "progress cleared");
        assertEquals(0, GameView.scoreTimeTable[0][0]);
        Phone.restart();
        Phone.toMenu();
        assertEquals(0, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.scoreTable[0][0]);
        assertEquals(0, GameView.scoreTimeTable[0][0]);
        assertEquals("the intro text shows again", false, GameView.pendingFlag);
    }

    @Test
    public void endlessScoreEntersTheHighScoresAtItsRank() throws IOException {
        Phone.start(null);
        Phone.toMenu();
        // an earlier table: 50, 30, 10, 0, 0
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        for (int score : new int[] { 50, 30, 10, 0, 0 }) {
            table.writeInt(score);
        }
        Phone.onGameThread(() -> {
            MainCanvas.saveRecord("hs", bytes.toByteArray());
            return null;
        });
        Phone.choose(Phone.ENDLESS_ITEM);
        Phone.await(() -> Phone.screen() == Phone.PLAY && LevelManager2.lastState == 7, 8000, "endless play");
        GameView.recordCount = 20;
        Phone.awaitResult(30000);
        Phone.press(Phone.LEFT_SOFT); // OK
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");

        Phone.restart();
        Phone.toMenu();
        Phone.choose(Phone.SCORES_ITEM);
        Phone.await(() -> Phone.screen() == Phone.SCORES, 3000, "the high scores");
        int[] shown = new int[5];
        for (int rank = 0; rank < 5; rank++) {
            shown[rank] = HighScores.scores[0][rank][0];
        }
        assertArrayEquals(new int[] { 50, 30, 20, 10, 0 }, shown);
        String text = Phone.text(Phone.game().menu);
        assertTrue(text, text.contains("2. 30") && text.contains("3. 20") && text.contains("4. 10"));
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
    }

    @Test
    public void recordStoreKeyTableKeepsEachKey() {
        Phone.start(null);
        byte[][] read = Phone.onGameThread(() -> {
            MainCanvas.saveRecord("a", new byte[] { 1, 2, 3 });
            MainCanvas.saveRecord("b", new byte[0]);
            MainCanvas.saveRecord("c", new byte[] { 9 });
            MainCanvas.saveRecord("a", new byte[] { 4 });
            MainCanvas.saveRecord("c", null);
            return new byte[][] { MainCanvas.getRecordBytes("a"), MainCanvas.getRecordBytes("b"),
                    MainCanvas.getRecordBytes("c"), MainCanvas.getRecordBytes("d") };
        });
        assertArrayEquals("rewritten", new byte[] { 4 }, read[0]);
        assertArrayEquals("empty", new byte[0], read[1]);
        assertNull("removed", read[2]);
        assertNull("never written", read[3]);
    }
}
