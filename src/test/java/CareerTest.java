import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Career play (JOBS 3): a level started by keys, its rules of lives, score, stars and unlocking, and the data packs it reads. */
public class CareerTest {

    @Test
    public void playsFirstLevelByKeys() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play");
        Phone.await(() -> EnemyManager.activeCount > 0, 3000, "an enemy");

        // the player walks by himself; the fire key throws, and he walks back the other way
        final int third = Camera.areaWidth / 3;
        Phone.await(() -> PlayerController.state == 1 && PlayerController.playerX > Camera.areaX + third
                && PlayerController.playerX < Camera.areaX + 2 * third, 5000, "the player walking mid-field");
        int walked = walk();
        assertEquals(0, EntityPool.count);
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.await(() -> PlayerController.state == 2, 1000, "the throw");
        Phone.canvas().keyReleased(Phone.FIRE);
        Phone.await(() -> EntityPool.count > 0, 1000, "the thrown stone");
        Phone.await(() -> PlayerController.state == 1, 1000, "walking again");
        assertEquals("walks back after the throw", -walked, walk());
    }

    private static int walk() {
        int from = PlayerController.playerX;
        Phone.sleep(100);
        return Integer.signum(PlayerController.playerX - from);
    }

    @Test
    public void escapedEnemiesCostLivesUntilTheFailScreen() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play");
        assertEquals(3, LevelManager2.timer);
        // nobody throws: every enemy reaches the surface
        Phone.await(() -> LevelManager2.timer == 2, 12000, "a life lost");
        Phone.await(() -> LevelManager2.lastState == 11 && GameView.currentMenu != null, 15000, "the fail screen");
        assertEquals(0, LevelManager2.timer);
        assertTrue(Phone.text(GameView.currentMenu).contains(Phone.string(209)));
        Phone.await(() -> Phone.screen() == Phone.WORLDS, 8000, "the world select");
        assertEquals(0, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.scoreTimeTable[0][0]);
    }

    @Test
    public void resultScreenGivesStarsForTheScoreUnlocksAndRetries() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        int twoStars = LevelData.levelParams[0][0][1];
        Phone.finishLevel(twoStars);
        String result = Phone.text(GameView.currentMenu);
        assertTrue(result, result.contains(Phone.string(121)) && result.contains(Phone.string(123) + " " + twoStars));
        assertEquals(2, GameView.scoreTimeTable[0][0]);
        assertEquals(twoStars, GameView.scoreTable[0][0]);
        assertEquals(1, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.scoreTimeTable[0][1]);

        Phone.press(Phone.RIGHT_SOFT); // Retry
        Phone.await(() -> LevelManager2.lastState < 7 && LevelManager2.stage == 0, 3000, "the level again");
        assertEquals(0, LevelManager2.currentLevel);
        assertEquals(0, GameView.recordCount);
        assertEquals(3, LevelManager2.timer);
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play again");
    }

    @Test
    public void levelsPastTheFrontierAreLocked() {
        Phone.start(null);
        Phone.toMenu();
        Phone.toLevelList();
        // level 2 is locked: the cursor can't reach it, so Down then Fire still starts level 1
        Phone.choose(1);
        Phone.await(() -> Phone.screen() != Phone.LEVELS, 3000, "a level");
        assertEquals("a new game can only start level 1", 0, LevelManager2.currentLevel);
    }

    @Test
    public void packsReadBackTheirTextsAndModels() throws Exception {
        Phone.start(null);
        List<String> lines = Files.readAllLines(Paths.get("src/build/texts.txt"), StandardCharsets.UTF_8);
        int last = 0;
        for (String line : lines) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                int tab = line.indexOf('\t');
                int id = Integer.parseInt(line.substring(0, tab));
                assertEquals("text " + id, line.substring(tab + 1), Phone.string(id));
                last = Math.max(last, id);
            }
        }
        assertNull("a text not in the table", Phone.string(2));
        assertNull("past the last text", Phone.string(last + 1));

        // models: a many-part one, and the last of each pack (its size runs to the file's end)
        Sprite2 player = model(0x20000 | 43);
        assertEquals(7, player.getPartCount());
        assertEquals(20, player.getWidth());
        assertEquals(40, player.getHeight());
        Sprite2 last2 = model(0x20000 | 206);
        assertEquals(32, last2.getWidth());
        Sprite2 last3 = model(0x30000 | 98);
        assertEquals(10, last3.getHeight());
        assertEquals(1, last3.getPartCount());
    }

    private static Sprite2 model(int id) {
        Sprite2 model = Phone.onGameThread(() -> TileCache.loadModels(new int[] { id })[0]);
        assertNotNull("model " + Integer.toHexString(id), model);
        return model;
    }
}
