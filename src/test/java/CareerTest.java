/*
 * Drives the game by keys through the Phone helper to check career play. Each test starts a fresh
 * emulator with an empty in-memory record store and reaches the main menu, then plays world 1
 * level 1 or visits the level list. Checks read the game's static fields directly. Phone.await
 * polls them every 20 ms up to a deadline, so each step waits for the game thread instead of
 * assuming timing. Pool work that must not race a frame runs through Phone.onGameThread, and
 * Phone.restart, which keeps the record store, separates saved progress from memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Career play: a level started by keys, its rules of lives, score, stars and unlocking, and the progress kept until New game. */
public class CareerTest {

    @Test
    public void playsFirstLevelByKeys() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        // playFirstLevel returns once the level has started; this also waits for state 7, which
        // the test labels play.
        Phone.await(() -> LevelManager2.lastState == 7, 10000, "play");
        Phone.await(() -> EnemyManager.activeCount > 0, 3000, "an enemy");

        // the player walks by himself; the fire key throws, and he walks back the other way
        final int third = Camera.areaWidth / 3;
        Phone.await(() -> PlayerController.state == 1 && PlayerController.playerX > Camera.areaX + third
                && PlayerController.playerX < Camera.areaX + 2 * third, 5000, "the player walking mid-field");
        // walk() gives only the sign of the move (+1 right, -1 left, 0 still), so the check after
        // the throw expects exactly its negation.
        int walked = walk();
        // The pool starts empty, so a count above 0 after the throw shows the stone was added.
        assertEquals(0, EntityPool.count);
        // Key events go straight to the canvas instead of through Phone.press, so the throw state
        // can be seen while the key is still held.
        Phone.canvas().keyPressed(Phone.FIRE);
        Phone.await(() -> PlayerController.state == 2, 1000, "the throw");
        Phone.canvas().keyReleased(Phone.FIRE);
        Phone.await(() -> EntityPool.count > 0, 1000, "the thrown stone");
        Phone.await(() -> PlayerController.state == 1, 1000, "walking again");
        assertEquals("walks back after the throw", -walked, walk());

        // the encounter's clearing takes every hostile item, also those side by side at the end of the list
        int hostileLeft = Phone.onGameThread(() -> {
            // Kinds 6, 7 and 8 are spawned one after another, so they sit side by side at the end
            // of the active list.
            for (int kind = 6; kind <= 8; kind++) {
                EntityPool.spawn(Camera.areaX + third, Camera.areaTop, kind);
            }
            // Every remaining active slot is then checked, and any kind from 5 to 11 counts as
            // hostile; activeSlots is private, so it is read by reflection.
            EntityPool.removeHostile();
            int[] active = (int[]) Phone.read(EntityPool.class, "activeSlots");
            int hostile = 0;
            for (int i = 0; i < EntityPool.count; i++) {
                hostile += EntityPool.kind[active[i]] >= 5 && EntityPool.kind[active[i]] <= 11 ? 1 : 0;
            }
            return hostile;
        });
        assertEquals(0, hostileLeft);

        // a falling item that ends its exit where the player stands goes once
        int recycled = Phone.onGameThread(() -> {
            // Kind 5 is spawned at the player's own position so that its exit can end where he
            // stands.
            int slot = EntityPool.spawn(PlayerController.playerX, PlayerController.playerY, 5);
            Slider exit = ((Slider[]) Phone.read(EntityPool.class, "anims"))[slot];
            // The exit is started and then pushed to its end: elapsed set to 1, offset set to the
            // player's Y shifted right by 10 bits, and the timer set to 750, so the single
            // update(1) below finishes it.
            exit.start(0, 1, true, 1);
            exit.elapsed = 1;
            exit.offset = PlayerController.playerY >> 10;
            ((int[]) Phone.read(EntityPool.class, "timer"))[slot] = 750;
            Sprite item = ((Sprite[]) Phone.read(EntityPool.class, "sprites"))[slot];
            EntityPool.update(1);
            // Counts how often the item's sprite appears in Sprite.pool: 1 means it was returned
            // once, and 2 would mean it was recycled twice.
            int times = 0;
            for (int i = 0; i < Sprite.pool.size(); i++) {
                times += Sprite.pool.elementAt(i) == item ? 1 : 0;
            }
            return times;
        });
        assertEquals(1, recycled);
    }

    /**
     * Samples the player's x over 100 ms and keeps only the sign, so the result does not depend on
     * speed.
     */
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
        // A level begins with 3 lives.
        assertEquals(3, LevelManager2.lives);
        // nobody throws: every enemy reaches the surface
        Phone.await(() -> LevelManager2.lives == 2, 12000, "a life lost");
        // The level ends in state 11 with a menu shown, and its text must contain string 209.
        Phone.await(() -> LevelManager2.lastState == 11 && GameView.currentMenu != null, 15000, "the fail screen");
        assertEquals(0, LevelManager2.lives);
        assertTrue(Phone.text(GameView.currentMenu).contains(Phone.string(209)));
        Phone.await(() -> Phone.screen() == Phone.WORLDS, 8000, "the world select");
        // A lost first level unlocks nothing and records no stars.
        assertEquals(0, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.levelStars[0][0]);
    }

    @Test
    public void wonLevelGivesStarsStartsTheNextLevelAndIsKeptUntilNewGame() {
        Phone.start(null);
        Phone.toMenu();
        Phone.playFirstLevel();
        // The two-star score is read from the level data, so the test follows the data instead of
        // a fixed number.
        int twoStars = LevelData.levelParams[0][0][1];
        // finishLevel zeroes each stage's time, sets this score and waits for the result screen.
        Phone.finishLevel(twoStars);
        String result = Phone.text(GameView.currentMenu);
        assertTrue(result, result.contains(Phone.string(121)) && result.contains(Phone.string(123) + " " + twoStars));
        assertEquals(2, GameView.levelStars[0][0]);
        assertEquals(twoStars, GameView.bestScores[0][0]);
        // unlockedLevel counts from 0, so 1 opens level 2, whose stars are 0 (open) instead of -1
        // (locked).
        assertEquals(1, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.levelStars[0][1]);

        // a first clear plays on into the next level
        Phone.press(Phone.LEFT_SOFT); // OK
        // After a first clear, OK moves straight to level index 1 at stage 0, with score and lives
        // reset.
        Phone.await(() -> LevelManager2.currentLevel == 1 && LevelManager2.stage == 0 && LevelManager2.lastState == 7, 10000,
                "level 2's play");
        assertEquals(Phone.PLAY, Phone.screen());
        assertEquals(0, GameView.score);
        assertEquals(3, LevelManager2.lives);

        // what survives a restart, until New game
        Phone.restart();
        Phone.toMenu();
        assertEquals(1, LevelManager2.unlockedLevel);
        assertEquals(2, GameView.levelStars[0][0]);
        assertEquals(twoStars, GameView.bestScores[0][0]);
        Phone.toLevelList();
        String levels = Phone.text(Phone.game().menu);
        // Two stars appear in the list as two asterisks after the level's name string.
        assertTrue(levels, levels.contains(Phone.string(170) + "  **"));
        assertEquals("level 2 open", 0, GameView.levelStars[0][1]);
        assertEquals("level 3 locked", -1, GameView.levelStars[0][2]);

        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.await(() -> Phone.screen() == Phone.WORLDS, 3000, "the world select");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await(() -> Phone.screen() == Phone.MENU, 3000, "the main menu");
        // NEW_GAME_ITEM is index 4, so choose presses Down four times and then Fire.
        Phone.choose(Phone.NEW_GAME_ITEM);
        Phone.await(() -> LevelManager2.unlockedLevel == 0, 2000, "progress cleared");
        assertEquals(0, GameView.levelStars[0][0]);
        // A second restart shows that the cleared progress was saved, not only held in memory.
        Phone.restart();
        Phone.toMenu();
        assertEquals(0, LevelManager2.unlockedLevel);
        assertEquals(0, GameView.bestScores[0][0]);
        assertEquals(0, GameView.levelStars[0][0]);
        assertEquals("the intro text shows again", false, GameView.introTextShown);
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
}
