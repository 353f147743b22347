/*
 * Plays the main menu's items other than the career by keys: endless mode and its saved high score
 * table, the tutorial, the pause menu, the sound toggle and Exit. Each test starts a fresh
 * emulator and reaches the menu through Phone. Persistence is checked with Phone.restart, which
 * keeps the record store while launch() clears the game's statics, so any value seen after a
 * restart must have been loaded from a record. A record written directly goes through MainCanvas
 * on the game thread, between frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's other items: endless with its high scores, tutorial, pause, sound and exit. */
public class MainMenuTest {

    @Test
    public void endlessResultShowsTheWaveRetriesAndEntersTheHighScores() throws IOException {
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
        // gameMode 1 is the mode the endless item starts; the tutorial below expects 2.
        assertEquals(1, LevelManager2.gameMode);
        // The score is set to 20 so that it should rank third, between 30 and 10.
        GameView.score = 20;
        // nobody throws: the enemies take the lives, then the result screen waits for OK or Retry
        Phone.awaitResult(30000);
        // The result uses menu style 8, and its text holds string 215 with %U replaced by 1.
        assertEquals(8, GameView.currentMenu.styleId);
        String result = Phone.text(GameView.currentMenu);
        assertTrue(result, result.contains(Phone.string(124)));
        assertTrue(result, result.contains(Phone.string(215).replace("%U", "1")));
        // Retry restarts the run at stage 0 with score 0 and 3 lives, before the play state comes
        // back.
        Phone.press(Phone.RIGHT_SOFT); // Retry
        Phone.await(() -> LevelManager2.lastState < 7 && LevelManager2.stage == 0, 3000, "the run again");
        assertEquals(0, GameView.score);
        assertEquals(3, LevelManager2.lives);
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play again");

        // the run's score entered the table at its rank, and the table survives a restart
        Phone.restart();
        Phone.toMenu();
        Phone.choose(Phone.SCORES_ITEM);
        Phone.await(() -> Phone.screen() == Phone.SCORES, 3000, "the high scores");
        int[] shown = new int[5];
        // Only the first column of table 0 is read, one value per rank: 20 is inserted at rank 3,
        // and the last 0 drops out.
        for (int rank = 0; rank < 5; rank++) {
            shown[rank] = HighScores.scores[0][rank][0];
        }
        assertArrayEquals(new int[] { 50, 30, 20, 10, 0 }, shown);
        String text = Phone.text(Phone.game().menu);
        // The menu lists each rank as "n. score".
        assertTrue(text, text.contains("2. 30") && text.contains("3. 20") && text.contains("4. 10"));
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
    }

    @Test
    public void tutorialShowsItsFirstInstructionAndSkipLeavesToAnOpenWorld() {
        Phone.start(null);
        Phone.toMenu();
        Phone.choose(Phone.TUTORIAL_ITEM);
        Phone.await(() -> Phone.screen() == Phone.PLAY && LevelManager2.lastState == 7, 8000, "the tutorial");
        assertEquals(2, LevelManager2.gameMode);
        String first = Phone.string(153);
        // Dialog's currentText is read by reflection, and the first instruction is expected to be
        // string 153.
        Phone.await(() -> first.equals(Phone.read(Dialog.class, "currentText")), 3000, "the first instruction");
        // a line wider than its box scrolls with the time it has shown
        Phone.await(() -> (Integer) Phone.read(Drawing.class, "elapsed") > 500, 3000, "the instruction's marquee");
        Phone.press(Phone.LEFT_SOFT); // Skip
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
        // Play then focuses a world that can be opened
        Phone.toLevelList();
    }

    @Test
    public void pauseMenuOpensFromTheSoftKeyAndWhenHidden() {
        Phone.start(null);
        Phone.toMenu();
        Phone.choose(Phone.ENDLESS_ITEM);
        Phone.await(() -> Phone.screen() == Phone.PLAY && LevelManager2.lastState == 7, 8000, "play");

        Phone.press(Phone.RIGHT_SOFT); // Pause
        Phone.await(() -> Phone.screen() == Phone.PAUSE, 2000, "the pause menu");
        assertTrue(Phone.text(Phone.game().menu).contains(Phone.string(268)));
        // A distance of 0 over 300 ms means frames are not moving the player.
        assertEquals("play stands still", 0, walked());
        Phone.choose(0); // Continue
        Phone.await(() -> Phone.screen() == Phone.PLAY, 2000, "play again");
        assertTrue("play goes on", walked() != 0);

        // the phone hides the game (a call comes in), then shows it again
        Phone.canvas().hideNotify();
        Phone.await(() -> Phone.screen() == Phone.PAUSE, 2000, "the pause menu");
        assertEquals(0, walked());
        Phone.canvas().showNotify();
        Phone.choose(0);
        Phone.await(() -> Phone.screen() == Phone.PLAY, 2000, "play again");
        assertTrue(walked() != 0);

        // calls so short that the phone shows the game again before the frame ends: the frames go on
        for (int call = 0; call < 5; call++) {
            Phone.canvas().hideNotify();
            Phone.canvas().showNotify();
            Phone.sleep(50);
        }
        Phone.choose(0);
        Phone.await(() -> Phone.screen() == Phone.PLAY, 2000, "play after the short calls");

        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> Phone.screen() == Phone.PAUSE, 2000, "the pause menu");
        // Main menu is the third pause item, at index 2.
        Phone.choose(2); // Main menu
        Phone.await(() -> Phone.screen() == Phone.MENU, 2000, "the main menu");
    }

    /**
     * Unlike CareerTest's walk, returns the raw distance over 300 ms, so a stopped player gives
     * exactly 0.
     */
    private static int walked() {
        int from = PlayerController.playerX;
        Phone.sleep(300);
        return PlayerController.playerX - from;
    }

    @Test
    public void soundSettingSurvivesARestart() {
        Phone.start(null);
        Phone.toMenu();
        // Sound starts on (mode 1, which launch() also sets), and choosing the item switches it to
        // 0.
        assertEquals(1, MainCanvas.getSoundMode());
        Phone.choose(Phone.SOUND_ITEM);
        Phone.await(() -> MainCanvas.getSoundMode() == 0, 2000, "sound off");
        Phone.restart();
        Phone.toMenu();
        assertEquals(0, MainCanvas.getSoundMode());
        // After the restart, the menu shows string 264 for this setting.
        assertTrue(Phone.text(Phone.game().menu).contains(Phone.string(264)));
    }

    @Test
    public void exitEndsTheMidletAndSaves() {
        Phone.start(null);
        Phone.toMenu();
        final GameMidlet game = GameMidlet.instance;
        // A fresh store has no progress record until Exit saves one.
        assertEquals(null, MainCanvas.getRecordBytes("progress"));
        Phone.press(Phone.RIGHT_SOFT); // Exit
        // Waits both for the destroyed flag and for the bridge to drop the MIDlet, so saving has
        // finished before the restart.
        Phone.await(() -> game.destroyed && MIDletBridge.getCurrentMIDlet() != game, 3000, "the MIDlet's end");
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        Phone.restart();
        // Exit saved both the progress and the sound records.
        assertNotNull(MainCanvas.getRecordBytes("progress"));
        assertNotNull(MainCanvas.getRecordBytes("snd"));
    }
}
