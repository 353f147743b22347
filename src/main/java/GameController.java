/*
 * Runs the game's screens from GameMidlet callbacks: switchState starts, pauses, saves and stops
 * the game; update steps the current screen each frame and moves between screens; paint and the
 * key and pointer handlers pass work to whichever object owns the current screen. The field screen
 * picks the branch in every callback, and the open* methods are the only places that set it,
 * together with the menu that will take input. Progress is one record, written and read in a fixed
 * order (LevelManager2, then GameView, then the scene flags), so saveProgress and loadProgress
 * must stay in step. Menus report actions that updateMenu turns into screen changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's MIDlet (MIDlet-1 in the jar's manifest): sets up fonts, commands, sound and the saved
 * progress, then runs the screens on GameMidlet's frame loop: demo, splash, main menu, world and
 * level select, intro text, play, pause, high scores and more games.
 */
public final class GameController extends GameMidlet {

    // story scenes seen: the intro of world w at 2w, its outro at 2w+1
    static boolean[] unlocked = new boolean[12];
    // world intro and outro scenes are shown (a career game)
    static boolean started;
    static Sprite titleImage;
    static Sprite[] buttonSprites;
    static Sprite[] iconSprites;
    static Sprite[] cursorSprites;
    static Sprite[] navSprites;

    /**
     * Screen values; update, paint and the input handlers test for the special screens first, so
     * MENU, LEVELS, PAUSE, SCORES and LINKS all fall through to the shared menu handling.
     */
    private static final int DEMO = 0;
    private static final int SPLASH = 1;
    private static final int MENU = 2;
    private static final int WORLDS = 3;
    private static final int LEVELS = 4;
    private static final int INTRO = 5;
    private static final int PLAY = 6;
    private static final int PAUSE = 7;
    private static final int SCORES = 8;
    private static final int LINKS = 9;

    // menu item actions, and the texts that name them (sound: on, then off)
    private static final int PLAY_ITEM = 0;
    private static final int ENDLESS_ITEM = 1;
    private static final int TUTORIAL_ITEM = 2;
    private static final int SOUND_ITEM = 3;
    private static final int NEW_GAME_ITEM = 4;
    private static final int SCORES_ITEM = 5;
    private static final int LINKS_ITEM = 6;
    private static final int CONTINUE_ITEM = 7;
    private static final int MAIN_MENU_ITEM = 8;
    /**
     * Indexed by the item action; id 264 is left out because itemText adds one to the sound text
     * when sound is off.
     */
    private static final int[] ITEM_TEXTS = { 260, 261, 262, 263, 265, 266, 267, 268, 269 };
    private static final int WORLD_TEXTS = 270;
    private static final int STORY_TEXTS = 280;
    private static final int MENU_MUSIC = 65545;

    int screen;
    ScrollMenu menu;
    private ScrollMenu worldMenu;
    GameView game;
    private BitmapFont titleFont;
    private BitmapFont smallFont;
    private BitmapFont textFont;
    private HighScores highScores;
    private String[] links;
    /**
     * Set once the 19 LevelMenu asset passes have run, so returning to the world select does not
     * load them again.
     */
    private boolean levelMenuLoaded;

    public void switchState(int state) {
        // State 2 runs the full setup, 0 opens the pause menu only during play, 1 resets whatever
        // menu is showing, 3 saves settings and progress, and 5 frees the play resources and falls
        // back to the demo screen.
        if (state == 2) {
            start();
        } else if (state == 0) {
            if (screen == PLAY) {
                openPause();
            }
        } else if (state == 1) {
            if (shownMenu() != null) {
                shownMenu().reset();
            }
        } else if (state == 3) {
            saveSettings();
            saveProgress();
        } else if (state == 5) {
            if (screen == PLAY || screen == PAUSE) {
                GameView.releaseResources();
            }
            screen = DEMO;
        }
    }

    private void start() {
        TileCache.loadPalettes();
        try {
            titleFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFF00, 0x000000);
            smallFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0x000000);
            textFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0x000000);
        } catch (Exception e) {
        }
        // The fonts have to exist before the labels and ScrollMenu statics take them, and every
        // menu built later reads these statics.
        MainCanvas.setLabelRenderer(smallFont);
        ScrollMenu.menuFont = smallFont;
        ScrollMenu.titleFont = titleFont;
        ScrollMenu.footerFont = textFont;
        ScrollMenu.upArrowFactory = new Sprite(TileCache.loadModels(new int[] { 131078, 131079, 131080 }), true);
        ScrollMenu.downArrowFactory = new Sprite(TileCache.loadModels(new int[] { 131081, 131082, 131083 }), true);
        // Soft keys get the same height as the arrows, which is the arrow frame height plus 4
        // pixels.
        ScrollMenu.arrowHeight = ScrollMenu.upArrowFactory.getFrameHeight() + 4;
        ScrollMenu.softkeyHeight = ScrollMenu.arrowHeight;
        titleImage = new Sprite(TileCache.loadModels(new int[] { 131072 }), true);
        buttonSprites = loadSprites(131084, 3);
        iconSprites = loadSprites(131087, 3);
        cursorSprites = loadSprites(131090, 3);
        navSprites = loadSprites(131093, 9);

        MainCanvas.setCommandEntry(0, 20, 0);
        MainCanvas.setCommandEntry(1, 21, 0);
        MainCanvas.setCommandEntry(5, 22, 2);
        MainCanvas.setCommandEntry(6, 23, 3);
        MainCanvas.setCommandEntry(9, 24, 2);
        MainCanvas.setCommandEntry(14, 25, 1);
        MainCanvas.setCommandEntry(15, 26, 0);
        MainCanvas.setCommandEntry(23, 27, 2);

        byte[] sound = MainCanvas.getRecordBytes("snd");
        // With no saved "snd" record sound starts in mode 1; otherwise the first saved byte is
        // used.
        MainCanvas.setSoundMode(sound == null ? 1 : sound[0]);
        game = new GameView(titleFont, smallFont, textFont);
        loadProgress();
        String moreGames = MainCanvas.getAppString(5);
        if (moreGames != null) {
            links = split(moreGames);
        }
        // If the trial settings take command 2 the demo screen comes first; otherwise the splash
        // starts straight away.
        if (MainCanvas.getSettings().handleCommand(2)) {
            screen = DEMO;
        } else {
            openSplash();
        }
    }

    private static Sprite[] loadSprites(int firstId, int count) {
        // Builds count sprites from consecutive model ids; for example firstId 131084 and count 3
        // load 131084, 131085 and 131086.
        Sprite[] sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = new Sprite(TileCache.loadModels(new int[] { firstId + i }), true);
        }
        return sprites;
    }

    // the more-games links, "!.!"-separated; "none" hides one
    private static String[] split(String text) {
        Vector parts = new Vector();
        int start = 0;
        // The loop runs while start is at most the length, so a trailing separator adds an empty
        // entry and an empty text gives one empty entry. For "a!.!none!.!b": "a" is kept, "none"
        // is skipped, then no separator is left, "b" runs to the end, and start passes the length.
        while (start <= text.length()) {
            int end = text.indexOf("!.!", start);
            if (end == -1) {
                end = text.length();
            }
            String part = text.substring(start, end);
            if (!part.equals("none")) {
                parts.addElement(part);
            }
            start = end + 3;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private void openSplash() {
        SceneManager.currentScene = SceneManager.createScene(131073, true);
        SceneManager.nextScene = SceneManager.createScene(131074, true);
        SceneManager.setState(0);
        screen = SPLASH;
    }

    private void openMain() {
        // The links item only appears when the app string 5 produced a links array.
        int[] items = links == null ? new int[] { PLAY_ITEM, ENDLESS_ITEM, TUTORIAL_ITEM, SOUND_ITEM, NEW_GAME_ITEM, SCORES_ITEM }
                : new int[] { PLAY_ITEM, ENDLESS_ITEM, TUTORIAL_ITEM, SOUND_ITEM, NEW_GAME_ITEM, SCORES_ITEM, LINKS_ITEM };
        // Back command 6 is the one updateMenu treats as Exit.
        menu = openMenu(MainCanvas.getLevelString(255), items, 6);
        MainCanvas.playSound(MENU_MUSIC, -1);
        screen = MENU;
    }

    private void openPause() {
        // Back command -1 is passed here instead of Exit or Back.
        menu = openMenu(null, new int[] { CONTINUE_ITEM, SOUND_ITEM, MAIN_MENU_ITEM }, -1);
        screen = PAUSE;
    }

    private static String itemText(int action) {
        int textId = ITEM_TEXTS[action];
        // Sound off shows the text after the sound-on one, so SOUND_ITEM gives 263 when on and 264
        // when off.
        if (action == SOUND_ITEM && MainCanvas.getSoundMode() == 0) {
            textId++;
        }
        return MainCanvas.getLevelString(textId);
    }

    private static ScrollMenu openMenu(String title, int[] actions, int backCommand) {
        String[] texts = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            texts[i] = itemText(actions[i]);
        }
        return openMenu(title, texts, actions, backCommand);
    }

    private static ScrollMenu openMenu(String title, String[] texts, int[] actions, int backCommand) {
        ScrollMenu list = new ScrollMenu();
        list.initItems(0, texts.length, 0);
        list.setTitle(title, null, 1);
        for (int i = 0; i < texts.length; i++) {
            // A negative action marks an item with type 1; openLevels uses this for locked levels
            // and openLinks for the notice.
            list.setItem(i, actions[i] < 0 ? 1 : 0, texts[i], null, actions[i]);
        }
        list.softKeyCodes[0] = 0;
        list.softKeyCodes[1] = backCommand;
        // Each menu is laid out over the whole play area and reset before it is returned, so
        // callers can show it at once.
        list.layoutAt(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
        list.reset();
        return list;
    }

    // the world select: LevelMenu draws the grid, worldMenu (its listener) reports the choice
    private void openWorlds() {
        if (!levelMenuLoaded) {
            for (int i = 0; i <= 18; i++) {
                LevelMenu.loadAssets(i);
            }
            levelMenuLoaded = true;
        }
        // The last two rows of levelStars are the endless and tutorial levels (see updateMenu), so
        // only the rows before them are worlds; eight rows give six worlds.
        int worlds = GameView.levelStars.length - 2;
        String[] names = new String[worlds];
        int[] rows = new int[worlds];
        for (int i = 0; i < worlds; i++) {
            names[i] = MainCanvas.getLevelString(WORLD_TEXTS + i);
            rows[i] = i;
        }
        // The actions are the world indices, so updateMenu receives the chosen world directly.
        worldMenu = openMenu(null, names, rows, 5);
        // The first selection is the current world, but no further than the unlocked world or the
        // last world.
        LevelMenu.init(0, names, LevelManager2.unlockedWorld, LevelManager2.unlockedLevel, Math.min(Math.min(LevelManager2.currentWorld, LevelManager2.unlockedWorld), worlds - 1),
                GameView.levelStars, rows, 4, 8, 3, worldMenu);
        menu = worldMenu;
        screen = WORLDS;
    }

    // the levels of the chosen world, with their stars; locked ones can't be chosen
    private void openLevels(int world) {
        int[] stars = GameView.levelStars[world];
        String[] names = new String[stars.length];
        int[] actions = new int[stars.length];
        for (int i = 0; i < stars.length; i++) {
            // Level names take six text ids per world, so world 1 level 2 reads text 178; two
            // stars add "  **", and a negative (locked) value adds none.
            names[i] = MainCanvas.getLevelString(170 + world * 6 + i) + "  " + "***".substring(0, Math.max(stars[i], 0));
            actions[i] = stars[i] < 0 ? -1 : i;
        }
        // Storing the world here lets updateMenu start the chosen level with
        // LevelManager2.currentWorld.
        LevelManager2.currentWorld = world;
        menu = openMenu(MainCanvas.getLevelString(WORLD_TEXTS + world), names, actions, 5);
        screen = LEVELS;
    }

    private void startLevel(int mode, int world, int level) {
        LevelManager2.gameMode = mode;
        LevelManager2.currentWorld = world;
        LevelManager2.currentLevel = level;
        LevelManager2.updateFrontier();
        // Only career mode (0) shows the story scenes.
        started = mode == 0;
        menu = null;
        // The first career start of a run shows the intro text instead; when TextPager reports -2,
        // update calls startLevel again with the same world and level, and this check now passes.
        if (mode == 0 && !GameView.introTextShown) {
            GameView.introTextShown = true;
            TextPager.loadIntro(0);
            TextPager.setup();
            MainCanvas.setCommand(14, 0);
            screen = INTRO;
            return;
        }
        if (started) {
            loadStory();
        }
        game.initStage(1);
        game.initStage(0);
        // Every queued tile load is finished between the first two stage inits and the last one,
        // so stage 2 runs with all models ready.
        while (TileCache.getPendingCount() > 0) {
            TileCache.advance();
        }
        game.initStage(2);
        MainCanvas.playSound(GameView.getMusicId(), -1);
        screen = PLAY;
    }

    // the story scenes: each world's intro (2w) and outro (2w+1), two portraits that take turns
    private void loadStory() {
        LevelManager.slots = new int[2];
        LevelManager.scriptTable = new int[unlocked.length][][];
        LevelManager.texts = new String[unlocked.length][];
        for (int scene = 0; scene < unlocked.length; scene++) {
            // The same two-row script is used for each of the 12 scenes.
            LevelManager.scriptTable[scene] = new int[][] { { 0, 0, 0 }, { 1, 0, 1 } };
            // Scene s uses texts 280 + 2s and 281 + 2s, so scene 3 reads 286 and 287.
            LevelManager.texts[scene] = new String[] { MainCanvas.getLevelString(STORY_TEXTS + 2 * scene),
                    MainCanvas.getLevelString(STORY_TEXTS + 2 * scene + 1) };
        }
        LevelManager.tileImages = new Sprite[] { LevelManager.loadTile(131075, true), LevelManager.loadTile(131076, true) };
        LevelManager.textFont = textFont;
        LevelManager.slideDuration = 400;
        LevelManager.boxColor = 0x203060;
    }

    private void leaveLevel() {
        GameView.releaseResources();
        // Career mode goes back to the world select with the menu music; endless and tutorial go
        // back to the main menu, which starts the music itself.
        if (LevelManager2.gameMode == 0) {
            MainCanvas.playSound(MENU_MUSIC, -1);
            openWorlds();
        } else {
            openMain();
        }
    }

    private void toggleSound() {
        MainCanvas.setSoundMode(MainCanvas.getSoundMode() == 0 ? 1 : 0);
        saveSettings();
        // The menu is built again so the sound item shows its new text.
        if (screen == PAUSE) {
            openPause();
        } else {
            openMain();
        }
    }

    private static void saveSettings() {
        MainCanvas.saveRecord("snd", new byte[] { (byte) MainCanvas.getSoundMode() });
    }

    private static void saveProgress() {
        // Write order is LevelManager2, GameView, then the 12 scene flags; loadProgress reads back
        // in this order.
        DataBuffer buffer = DataBuffer.forWriting();
        LevelManager2.saveState(buffer);
        GameView.writeState(buffer);
        for (int i = 0; i < unlocked.length; i++) {
            buffer.writeBoolean(unlocked[i]);
        }
        MainCanvas.saveBuffer("progress", buffer, 0);
    }

    private static void loadProgress() {
        DataBuffer buffer = MainCanvas.loadRecordBuffer("progress");
        // Without a saved record the current progress is kept.
        if (buffer != null) {
            LevelManager2.loadState(buffer);
            GameView.readState(buffer);
            for (int i = 0; i < unlocked.length; i++) {
                unlocked[i] = buffer.readBoolean();
            }
        }
    }

    private void clearProgress() {
        LevelManager2.resetProgress();
        GameView.clearScores();
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }
        // Saved at once so the cleared progress survives even if the app is closed before state 3
        // saves it.
        saveProgress();
    }

    private void openScores() {
        highScores = MainCanvas.createHighScores();
        highScores.buildMenus();
        StringBuffer table = new StringBuffer();
        // Ranks 1 to 5 of table 0, each followed by a backslash-n sequence, go into a single type
        // 1 item.
        for (int rank = 1; rank <= 5; rank++) {
            table.append(HighScores.formatEntry(0, rank)).append("\\n");
        }
        menu = highScores.menus[1];
        menu.setTitle(MainCanvas.getLevelString(46), null, 1);
        menu.setItem(0, 1, table.toString(), null, 0);
        menu.layoutAt(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
        menu.reset();
        screen = SCORES;
    }

    // a finished endless run's score enters the table at its rank
    private void enterScore(int score) {
        if (highScores == null) {
            highScores = MainCanvas.createHighScores();
        }
        int[][] table = HighScores.scores[0];
        int rank = 5;
        // Starting below the table, the rank moves up while the score above is lower, so a tie
        // stays below the older entry. With 900, 700, 500, 300, 100 and a score of 600, rank goes
        // 5, 4, 3, 2 and stops at 700; 500 and 300 shift down and 100 drops out.
        while (rank > 0 && table[rank - 1][0] < score) {
            rank--;
        }
        // Rank 5 means the score did not beat even the last entry, so nothing changes and nothing
        // is saved.
        if (rank < 5) {
            for (int i = 4; i > rank; i--) {
                table[i][0] = table[i - 1][0];
            }
            table[rank][0] = score;
            HighScores.save();
        }
    }

    private void openLinks() {
        String notice = MainCanvas.getLocalizedText(0);
        // A non-empty localized text 0 goes at the end as a notice that can't be chosen.
        boolean hasNotice = notice.length() > 0;
        String[] texts = new String[links.length + (hasNotice ? 1 : 0)];
        int[] actions = new int[texts.length];
        for (int i = 0; i < links.length; i++) {
            texts[i] = links[i];
            actions[i] = i;
        }
        if (hasNotice) {
            texts[links.length] = notice;
            actions[links.length] = -1;
        }
        menu = openMenu(itemText(LINKS_ITEM), texts, actions, 5);
        screen = LINKS;
    }

    public void update(int dt) {
        // frames on the host take under a millisecond, which would make every dt 0: pace them
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        Slider.clock += dt;
        Drawing.advanceTime(dt);
        // Queued tile loads are finished within the frame, whatever the screen.
        while (TileCache.getPendingCount() > 0) {
            TileCache.advance();
        }
        if (screen == DEMO) {
            TrialController trial = MainCanvas.getSettings();
            // the closing screen (2) was asked for by Exit: its Back goes on with the exit
            boolean closing = trial.currentMenuIndex == 2;
            if (trial.update(dt) != 0) {
                MainCanvas.clearCommands();
                if (closing) {
                    destroyApp(false);
                } else if (SceneManager.sceneList == null) {
                    openSplash();
                } else {
                    openMain();
                }
            }
        } else if (screen == SPLASH) {
            // When the splash sequence ends, every scene sprite is released before the main menu
            // replaces it.
            if (SceneManager.update(dt)) {
                for (int i = 0; i < SceneManager.sceneList.size(); i++) {
                    ((Sprite) SceneManager.sceneList.elementAt(i)).release();
                }
                openMain();
            }
        } else if (screen == WORLDS) {
            // If LevelMenu reports true, the world select is built again before its menu is
            // stepped.
            if (LevelMenu.update(dt)) {
                openWorlds();
            }
            updateMenu(dt);
        } else if (screen == INTRO) {
            if (TextPager.advanceText(dt) == -2) {
                TextPager.release();
                startLevel(0, LevelManager2.currentWorld, LevelManager2.currentLevel);
            }
        } else if (screen == PLAY) {
            int result = game.tick(dt);
            if (result == 1) {
                openPause();
            } else if (result > 1) {
                // the sequence is over (2) or Retry was chosen (3)
                if (LevelManager2.gameMode == 1) {
                    // Only endless mode (1) records a score.
                    enterScore(GameView.score);
                }
                saveProgress();
                if (result == 3) {
                    game.goBack();
                } else if (!GameView.exitRequested) {
                    // a first clear plays on into the next level by itself
                    leaveLevel();
                }
            }
        } else {
            updateMenu(dt);
        }
    }

    private void updateMenu(int dt) {
        int[] event = menu.tick(dt);
        if (event == null) {
            return;
        }
        int action = event[1];
        // Event 0 is a soft key; its action is the back command given to openMenu.
        if (event[0] == 0) {
            // a soft key: Exit in the main menu, Back elsewhere
            if (action == 6) {
                // If the trial settings take command 4 the demo screen takes over; otherwise the
                // app closes.
                if (MainCanvas.getSettings().handleCommand(4)) {
                    screen = DEMO;
                } else {
                    destroyApp(false);
                }
            } else if (screen == LEVELS) {
                openWorlds();
            } else {
                openMain();
            }
        } else if (screen == WORLDS) {
            // A world past the unlocked one is ignored.
            if (action <= LevelManager2.unlockedWorld) {
                openLevels(action);
            }
        } else if (screen == LEVELS) {
            startLevel(0, LevelManager2.currentWorld, action);
        } else if (screen == LINKS) {
            GameMidlet.openLink(links[action]);
        } else if (action == PLAY_ITEM) {
            openWorlds();
        } else if (action == ENDLESS_ITEM) {
            startLevel(1, GameView.levelStars.length - 2, 0);
        } else if (action == TUTORIAL_ITEM) {
            startLevel(2, GameView.levelStars.length - 1, 0);
        } else if (action == SOUND_ITEM) {
            toggleSound();
        } else if (action == NEW_GAME_ITEM) {
            clearProgress();
        } else if (action == SCORES_ITEM) {
            openScores();
        } else if (action == LINKS_ITEM) {
            openLinks();
        } else if (action == CONTINUE_ITEM) {
            // Dropping the menu stops the pause menu from drawing or taking input once play
            // resumes.
            menu = null;
            screen = PLAY;
            game.restart();
            MainCanvas.playSound(GameView.getMusicId(), -1);
        } else if (action == MAIN_MENU_ITEM) {
            // Play resources are released before going to the main menu, as leaveLevel does.
            GameView.releaseResources();
            openMain();
        }
    }

    public void paint(Graphics g) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getPlayAreaHeight();
        g.setClip(0, 0, width, height);
        // Play and the world select draw the whole screen themselves; the other screens draw over
        // a filled background.
        if (screen == PLAY) {
            game.paint(g);
            return;
        }
        if (screen == WORLDS) {
            LevelMenu.paint(g);
            return;
        }
        g.setColor(0x231200);
        g.fillRect(0, 0, width, height);
        if (screen == SPLASH) {
            (SceneManager.state < 2 ? SceneManager.currentScene : SceneManager.nextScene).draw(g, width >> 1, height >> 1);
        } else if (screen == INTRO) {
            TextPager.paint(g);
        } else {
            titleImage.draw(g, width >> 1, height >> 1);
            if (shownMenu() != null) {
                shownMenu().paint(g);
            }
        }
    }

    // the menu on screen: the demo's own, or this controller's
    private ScrollMenu shownMenu() {
        return screen == DEMO ? MainCanvas.getSettings().currentMenu : menu;
    }

    public void onKeyEvent(int keyCode, int action) {
        if (screen == PLAY) {
            game.handleKey(keyCode, action);
        } else if (screen == SPLASH) {
            if (action == MainCanvas.KEY_PRESSED) {
                SceneManager.transitioning = true;
            }
        } else if (screen == INTRO) {
            TextPager.onKey(keyCode, action);
        } else if (screen == WORLDS) {
            LevelMenu.onKey(keyCode, action, action == MainCanvas.KEY_PRESSED);
            // LevelMenu moves the selection; the world menu's focus follows its row so that a
            // command or the 5 key, passed on next, chooses the world the grid shows.
            worldMenu.focusItem(LevelMenu.selectedRow);
            if (action == MainCanvas.KEY_COMMAND || MainCanvas.mapKeyCode(keyCode) == Canvas.KEY_NUM5) {
                worldMenu.handleKey(keyCode, action);
            }
        } else {
            if (shownMenu() != null) {
                shownMenu().handleKey(keyCode, action);
            }
        }
    }

    public void onPointerEvent(int x, int y, int event) {
        if (screen == PLAY) {
            game.handlePointer(x, y, event);
        } else if (screen == WORLDS) {
            LevelMenu.onPointer(x, y, event);
        } else if (screen == SPLASH || screen == INTRO) {
            // On the splash and intro a pointer press acts as pressing 5, and any other pointer
            // event as releasing it.
            onKeyEvent(Canvas.KEY_NUM5, event == MainCanvas.POINTER_PRESSED ? MainCanvas.KEY_PRESSED : MainCanvas.KEY_RELEASED);
        } else if (shownMenu() != null) {
            shownMenu().handlePointer(x, y, event);
        }
    }

    public String[][] getLabels() {
        // One row of labels holding the endless mode's item text.
        return new String[][] { { itemText(ENDLESS_ITEM) } };
    }

    public String getString(int score) {
        // The score is shown as a plain decimal number.
        return "" + score;
    }
}
