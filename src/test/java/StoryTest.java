/*
 * Drives the game through the Phone test helpers. The splash must reach the main menu, and
 * starting the first level must show the intro text and then the world's story scene, but only
 * once, even across a restart. The story dialog's text must also land at the same offset from the
 * box corner on the full screen as when the dialog is painted alone. Both offsets are found by
 * scanning for the first white pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start, the intro text and the world's story scene. */
public class StoryTest {

    @Test
    public void splashEndsInTheMainMenu() {
        Phone.start(null);
        Phone.await(() -> Phone.screen() == Phone.SPLASH, 3000, "the splash");
        // The splash must pass its second scene before the menu is awaited.
        Phone.await(() -> SceneManager.state >= 2, 4000, "the second splash scene");
        Phone.await(() -> Phone.screen() == Phone.MENU, 5000, "the main menu");
        assertTrue(Phone.text(Phone.game().menu).contains(Phone.string(260)));
    }

    @Test
    public void introTextAndWorldSceneShowOnceBeforeTheFirstLevel() {
        Phone.start(null);
        Phone.toMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        Phone.await(() -> Phone.screen() == Phone.INTRO, 3000, "the intro text");
        StringBuilder shown = new StringBuilder();
        // Joins every line of every page the pager holds, so the check covers the whole text
        // however it was split into pages.
        for (String[] page : (String[][]) Phone.read(TextPager.class, "lines")) {
            for (String line : page) {
                shown.append(line);
            }
        }
        assertEquals(Phone.words(Phone.string(125)), Phone.words(shown.toString()));
        Phone.press(Phone.LEFT_SOFT); // Continue

        // the world's intro scene: one line a step, Continue (or Fire) steps on, then play starts
        Phone.await(() -> Phone.screen() == Phone.PLAY && LevelManager.mode == 2, 8000, "the story scene");
        assertEquals(0, LevelManager.level);
        assertEquals(Phone.words(Phone.string(280)), Phone.words(Phone.text(LevelManager.dialog)));
        // its text stands in its box, as the dialog paints it at the box's corner
        int boxX = MainCanvas.getScreenWidth() * 5 / 100;
        int boxY = MainCanvas.getPlayAreaHeight() * 5 / 100;
        int[] onScreen = Phone.onGameThread(() -> {
            Image screen = Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
            Phone.game().paint(screen.getGraphics());
            return textBounds(screen, boxX, boxY);
        });
        // Paints only the dialog at (0,0) over the box colour, so its text offset from the corner
        // can be measured without the rest of the scene.
        int[] alone = Phone.onGameThread(() -> {
            Image dialog = Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
            Graphics g = dialog.getGraphics();
            g.setColor(LevelManager.boxColor);
            g.fillRect(0, 0, dialog.getWidth(), dialog.getHeight());
            LevelManager.dialog.paintAt(g, 0, 0);
            return textBounds(dialog, 0, 0);
        });
        // On screen, the text must start at the offset measured alone, shifted by the box corner.
        assertArrayEquals(new int[] { alone[0] + boxX, alone[1] + boxY }, onScreen);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> LevelManager.stepIndex == 1 && LevelManager.mode == 2, 3000, "the scene's second line");
        assertEquals(Phone.words(Phone.string(281)), Phone.words(Phone.text(LevelManager.dialog)));
        Phone.press(Phone.FIRE);
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play");
        // By the time play starts, the first entry of GameController.unlocked is set.
        assertTrue(GameController.unlocked[0]);

        // once: not again, not even after a restart
        Phone.restart();
        Phone.toMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        // Waits only until the level list is left, then checks it went straight to play with no
        // intro text.
        Phone.await(() -> Phone.screen() != Phone.LEVELS, 3000, "the level");
        assertEquals("no intro text", Phone.PLAY, Phone.screen());
        // a story scene would wait for keys at level state 2
        Phone.await(() -> LevelManager2.lastState >= 3, 5000, "the stage banner with no story scene");
    }

    // the left and top of the white text, right and below the box's corner
    private static int[] textBounds(Image image, int boxX, int boxY) {
        // The scan starts one pixel right of and below the corner and runs to the bottom-right, so
        // the corner's own row and column are left out.
        int width = image.getWidth() - boxX - 1;
        int height = image.getHeight() - boxY - 1;
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, boxX + 1, boxY + 1, width, height);
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel counts as text only when its RGB is pure white, with alpha masked off. Left
            // and top are tracked separately, so they may come from different pixels.
            if ((pixels[i] & 0xffffff) == 0xffffff) {
                left = Math.min(left, boxX + 1 + i % width);
                top = Math.min(top, boxY + 1 + i / width);
            }
        }
        // If no white pixel is found, both values stay Integer.MAX_VALUE.
        return new int[] { left, top };
    }
}
