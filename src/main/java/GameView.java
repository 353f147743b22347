/*
 * Runs the in-level screen: tick applies phase changes, handles one typed key, advances overlay
 * menus or scripted story panels, then steps the level; paint draws the level, the panels and
 * dialog box, and the current overlay; the key and pointer handlers record input for tick. Phase
 * changes are requested through nextPhase and applied at the start of the next tick, which also
 * rebuilds the soft-key commands. openScreen builds a ScrollMenu for a numbered screen type, and
 * tick drives its slide-in, timed display and slide-out through animPhase, barLength and the two
 * Sliders. Score tables sized from LevelData.levelParams live in static arrays and are saved or
 * restored through DataBuffer in one fixed order. initStage(1) must run before any screen is
 * opened, because openScreen and paint read the string tables and sprite arrays it fills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gameplay screen: drives the level, its overlay menus, input and score tables.
public final class GameView {

    /**
     * Static, so every GameView shares it; tick tests bit 16, which handleKey sets for mapped key
     * 53, to request a skip on screen 0.
     */
    private static int heldKeyMask;      // bits of currently held direction/fire keys
    private int pressedKeys;             // same bits, cleared with the pending key
    private int pendingKey = -1;         // last typed key, -1 when none
    private static int noKeySentinel = -1;  // key code queued when the fire key is pressed
    /**
     * Current phase, -1 until initStage(2) runs: 0 starts the game, 1 runs the level, 2 makes tick
     * return 2. Only tick changes it, by copying nextPhase.
     */
    private int phase;
    /**
     * Requested phase, -1 when none; the next tick applies it and returns 0 without advancing time
     * on that frame.
     */
    private int nextPhase;
    private int frameTicks;              // accumulated ms since the last update
    /**
     * Set by enableNumericKeys; lets digit keys trigger player actions while the level is in state
     * 7.
     */
    private boolean numericKeysEnabled;
    /**
     * Set when a menu opens or closes, and by restart and goBack; tick rebuilds the soft-key
     * commands once, then clears it.
     */
    private static boolean needsRefresh;
    /**
     * When set, a tick that reaches phase 2 schedules phase 1 as the next phase, while still
     * returning 2.
     */
    public static boolean exitRequested;
    private static BitmapFont screenTop;
    public static BitmapFont textFont;
    private static BitmapFont smallFont;
    public static int screenWidth;
    public static int screenHeight;

    public static boolean soundOn;
    /**
     * While true, paint fills the screen with black instead of drawing the level; set when a
     * result screen is confirmed, cleared on entering phase 1 or opening screen 10.
     */
    public static boolean inTransition;

    private static int menuMode;         // 0 = keeps game running, 1 = times out, 2 = waits for a key
    private static int animPhase;        // 0 = slide in, 1 = showing, 2 = slide out
    /**
     * Type of the open screen, -1 when none; types 9 and 10 run LevelManager's scripted panels
     * instead of a ScrollMenu.
     */
    private static int screenType;
    public static ScrollMenu currentMenu;
    /**
     * timeLeft counts down from timeoutMs while a mode-1 menu is fully shown; once it drops below
     * zero the menu slides out.
     */
    private static int timeoutMs;
    private static int timeLeft;
    private static String[][] labelTable;
    private static String[] textTable;
    public static Sprite[] rowSprites;
    private static Sprite[] difficultySprites;
    private static Sprite[] arrowSprites;
    private static Sprite[] stepSprites;
    private static Sprite titleSprite;

    /**
     * Indices into arrowSprites for the sprites drawn at the lower corners of a style-8 menu;
     * openScreen sets them for screens 3 and 8.
     */
    private static int leftArrowIndex;
    private static int rightArrowIndex;
    /**
     * Height in pixels of the tiled bar behind a style-2 menu; recomputed every tick from the
     * menu's line count, then scaled by the animation progress.
     */
    private static int barLength;
    private static int elapsedTime;
    /**
     * Length in ms of the slide-in and of the slide-out.
     */
    private static int animDuration = 600;

    /**
     * leftScroller supplies scrollOffset, the vertical shift of the bar and text while it slides.
     */
    private static Slider leftScroller = new Slider();
    private static int scrollOffset;
    private static Slider rightScroller = new Slider();

    public static int killCount;
    public static int score;
    public static int difficultyLevel;
    public static int bestWave;
    public static boolean introTextShown;
    public static int singleHits;
    public static int doubleHits;
    public static int tripleHits;
    public static int multiHits;
    /**
     * One row per world, each sized in the constructor to that world's level count; readState and
     * writeState walk both tables in the same row-major order.
     */
    public static int[][] bestScores = new int[LevelData.levelParams.length][];
    public static int[][] levelStars = new int[LevelData.levelParams.length][];
    public static int totalScore;
    /**
     * Holds every sprite made by createSprite; created on first use and only ever appended to.
     */
    private static Vector pendingSprites;

    /**
     * Sizes the score tables and stores the three fonts in static fields, so a later GameView
     * replaces the fonts used by the static screen builders.
     */
    public GameView(BitmapFont topFont, BitmapFont smallFontArg, BitmapFont textFontArg) {
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = new int[LevelData.levelParams[i].length];
        }

        for (int i = 0; i < levelStars.length; i++) {
            levelStars[i] = new int[LevelData.levelParams[i].length];
        }

        screenTop = topFont;
        textFont = textFontArg;
        smallFont = smallFontArg;
    }
    
    /**
     * Loads in steps chosen by stage: 0 loads seven stage asset sets, 1 fills the string tables
     * and sprite arrays, 2 resets the phase so the next tick enters phase 0; any other value does
     * nothing.
     */
    public final void initStage(int stage) {
        if (stage == 0) {
            for (int i = 0; i < 7; i++) {
                LevelManager2.loadStageAssets(i);
            }
        } else if (stage == 1) {
            // Six worlds by six levels of names; openScreen indexes it with currentWorld, then
            // currentLevel.
            labelTable = new String[6][6];

            labelTable[0][0] = MainCanvas.getLevelString(170);
            labelTable[0][1] = MainCanvas.getLevelString(171);
            labelTable[0][2] = MainCanvas.getLevelString(172);
            labelTable[0][3] = MainCanvas.getLevelString(173);
            labelTable[0][4] = MainCanvas.getLevelString(174);
            labelTable[0][5] = MainCanvas.getLevelString(175);

            labelTable[1][0] = MainCanvas.getLevelString(176);
            labelTable[1][1] = MainCanvas.getLevelString(177);
            labelTable[1][2] = MainCanvas.getLevelString(178);
            labelTable[1][3] = MainCanvas.getLevelString(179);
            labelTable[1][4] = MainCanvas.getLevelString(180);
            labelTable[1][5] = MainCanvas.getLevelString(181);

            labelTable[2][0] = MainCanvas.getLevelString(182);
            labelTable[2][1] = MainCanvas.getLevelString(183);
            labelTable[2][2] = MainCanvas.getLevelString(184);
            labelTable[2][3] = MainCanvas.getLevelString(185);
            labelTable[2][4] = MainCanvas.getLevelString(186);
            labelTable[2][5] = MainCanvas.getLevelString(187);

            labelTable[3][0] = MainCanvas.getLevelString(188);
            labelTable[3][1] = MainCanvas.getLevelString(189);
            labelTable[3][2] = MainCanvas.getLevelString(190);
            labelTable[3][3] = MainCanvas.getLevelString(191);
            labelTable[3][4] = MainCanvas.getLevelString(192);
            labelTable[3][5] = MainCanvas.getLevelString(193);

            labelTable[4][0] = MainCanvas.getLevelString(194);
            labelTable[4][1] = MainCanvas.getLevelString(195);
            labelTable[4][2] = MainCanvas.getLevelString(196);
            labelTable[4][3] = MainCanvas.getLevelString(197);
            labelTable[4][4] = MainCanvas.getLevelString(198);
            labelTable[4][5] = MainCanvas.getLevelString(199);

            labelTable[5][0] = MainCanvas.getLevelString(200);
            labelTable[5][1] = MainCanvas.getLevelString(201);
            labelTable[5][2] = MainCanvas.getLevelString(202);
            labelTable[5][3] = MainCanvas.getLevelString(203);
            labelTable[5][4] = MainCanvas.getLevelString(204);
            labelTable[5][5] = MainCanvas.getLevelString(205);

            // openScreen reads these entries by fixed index; only the indices assigned here hold
            // strings.
            textTable = new String[23];
            textTable[0] = MainCanvas.getLevelString(207);
            textTable[1] = MainCanvas.getLevelString(206);
            textTable[2] = MainCanvas.getLevelString(119);
            textTable[3] = MainCanvas.getLevelString(120);
            textTable[4] = MainCanvas.getLevelString(121);
            textTable[5] = MainCanvas.getLevelString(122);
            textTable[7] = MainCanvas.getLevelString(215);
            textTable[8] = MainCanvas.getLevelString(123);
            textTable[9] = MainCanvas.getLevelString(124);
            textTable[10] = " stars";
            textTable[11] = MainCanvas.getLevelString(124);

            textTable[18] = MainCanvas.getLevelString(123);
            textTable[19] = MainCanvas.getLevelString(209);
            textTable[20] = MainCanvas.getLevelString(208);
            textTable[21] = MainCanvas.getLevelString(151);
            textTable[22] = MainCanvas.getLevelString(152);

            // Nine frame pieces for the bar behind style-2 menus, passed to Drawing.drawTiledBox.
            rowSprites = new Sprite[9];
            rowSprites[0] = createSprite(131257, true);
            rowSprites[1] = createSprite(131259, true);
            rowSprites[2] = createSprite(131250, true);
            rowSprites[3] = createSprite(131260, true);
            rowSprites[4] = createSprite(131268, true);
            rowSprites[5] = createSprite(131252, true);
            rowSprites[6] = createSprite(131255, true);
            rowSprites[7] = createSprite(131254, true);
            rowSprites[8] = createSprite(131251, true);

            difficultySprites = new Sprite[3];
            difficultySprites[0] = createSprite(131242, true);
            difficultySprites[1] = createSprite(131243, true);
            difficultySprites[2] = createSprite(131244, true);

            // Corner sprites picked by leftArrowIndex and rightArrowIndex for style-8 menus.
            arrowSprites = new Sprite[5];
            arrowSprites[0] = createSprite(-1, true);
            arrowSprites[1] = createSprite(131258, true);
            arrowSprites[2] = createSprite(131241, true);
            arrowSprites[3] = createSprite(131240, true);
            arrowSprites[4] = createSprite(131256, true);

            // Nine frame pieces for the score box on screen 3; the frame size of element 0 sets
            // the box's margins and the title sprite's position.
            stepSprites = new Sprite[9];
            stepSprites[0] = createSprite(131190, true);
            stepSprites[1] = createSprite(131191, true);
            stepSprites[2] = createSprite(131192, true);
            stepSprites[3] = createSprite(131187, true);
            stepSprites[4] = createSprite(131193, true);
            stepSprites[5] = createSprite(131194, true);
            stepSprites[6] = createSprite(131197, true);
            stepSprites[7] = createSprite(131196, true);
            stepSprites[8] = createSprite(131195, true);

            // The only reference kept to this sprite is the one in pendingSprites.
            createSprite(131189, true);

            titleSprite = createSprite(131253, true);
        } else if (stage == 2) {
            // Leaves phase at -1 and nextPhase at 0, so the next tick runs LevelManager2.initGame
            // and enters phase 0.
            nextPhase = -1;
            phase = -1;
            nextPhase = 0;
        }
    }
    
  /**
   * Releases each loaded tile sprite, drops every LevelManager table, asks each subsystem in turn
   * to free its resources, then requests garbage collection.
   */
  public static void releaseResources() {
      if (LevelManager.loadedTiles != null) {
          for (int i = 0; i < LevelManager.loadedTiles.size(); i++) {
              ((Sprite) LevelManager.loadedTiles.elementAt(i)).release();
          }
          LevelManager.loadedTiles = null;
      }

      LevelManager.texts = null;
      LevelManager.tileImages = null;
      LevelManager.bankImages = null;
      LevelManager.iconImages = null;
      LevelManager.cellFlags = null;
      LevelManager.cellValues = null;
      LevelManager.cellCounts = null;
      LevelManager.scriptTable = null;
      LevelManager.slots = null;
      LevelManager.textFont = null;
      LevelManager2.releaseAll();        
      PlayerController.releaseSprites();
      Dialog.release();
      Encounter.releaseAll();
      Camera.release();
      EnemyManager.releaseResources();
      Hud.release();
      EntityPool.releaseAll();

      System.gc();
  }
    
    /**
     * Advances one frame and returns a code: 0 to keep going, 1 for typed key 9, 2 when mode 2 is
     * quit with key 14 or phase 2 is reached, 3 when key 23 closes a result screen. Input is
     * handled before the 16 ms frame gate, so keys are consumed even on frames that do not update.
     */
    public final int tick(int elapsedMs) {
        // Screen size is cached each tick in the static fields that paint uses for its black fill.
        screenWidth = MainCanvas.getScreenWidth();

        screenHeight = MainCanvas.getPlayAreaHeight();

        // A phase change takes a whole tick: it runs the entry action, clears input, rebuilds the
        // commands and returns without adding elapsedMs to frameTicks.
        if (nextPhase != -1) {
            int newPhase = nextPhase;
            {
                switch (newPhase) {
                case 0:
                	LevelManager2.initGame();
                    break;

                case 1:
                	inTransition = false;
                    break;
                }
            }
            phase = nextPhase;
            nextPhase = -1;
            clearPendingKey();

            queueNavigationKeys();
            return 0;
        }

        if (needsRefresh) {
            queueNavigationKeys();
            needsRefresh = false;
        }

        // Only one typed key is handled per tick; it is cleared before use, so no early return
        // below can leave it pending.
        if (this.pendingKey != -1) {
            int key = this.pendingKey;

            clearPendingKey();

            if (key == 9) {
                return 1;
            }

            if (LevelManager2.gameMode == 2 && key == 14) {
                closeMenu();
                return 2;
            }

            // retry is true only when key 23 closes screen 3 or 8, which makes tick return 3; key
            // 1 slides the same screen out and falls through to the normal update.
            boolean retry = false;
            int menuScreen = -1;
            if (currentMenu != null) {
                {
                	menuScreen = screenType;
                    switch (menuScreen) {
                    case 0:
                        // && binds tighter than ||, so held bit 16 alone requests a skip in any
                        // mode, while typed key 14 needs the first stage of mode 0.
                        if (LevelManager2.gameMode == 0 && LevelManager2.stage == 0 && key == 14
                                || (heldKeyMask & (1 << 4)) != 0) {
                        	LevelManager2.skipRequested = true;
                        }
                        break;

                    case 3:
                    case 8:
                        if (key == 1) {
                            // Without nextWorldFlag the screen turns black during the slide-out;
                            // with it the level stays drawn.
                            if (!LevelManager2.nextWorldFlag) {
                            	inTransition = true;
                            }
                            MainCanvas.clearCommands();
                            startSlideOut();
                            retry = false;
                        } else if (key == 23) {
                        	inTransition = true;
                            MainCanvas.clearCommands();
                            startSlideOut();
                            retry = true;
                        }
                        break;

                    case 6:
                        if (key == 1) {
                        	startSlideOut();
                        }
                        break;

                    case 7:
                        if (key == 14) {
                        	startSlideOut();
                        }
                        break;
                    }
                }
            }
            if (retry) {
                return 3;
            }
        }

        // Time accumulates until it reaches 16 ms; for example three calls of 6 ms give 18 ms,
        // which is used as one step and then reset.
        this.frameTicks += elapsedMs;

        if (this.frameTicks < 16) {
            return 0;
        }

        // cap the step so a long pause does not jump the animation
        int savedDelta;
        if (this.frameTicks > 333) {
            savedDelta = 333;
        } else {
            savedDelta = this.frameTicks;
        }
        // Accumulated time beyond the cap is dropped, not carried over: 500 ms pending gives a 333
        // ms step and loses 167 ms.
        this.frameTicks = 0;

        int dt = savedDelta;
        boolean skipLevelUpdate = false;

        // The difficulty badge animates only on screen 3; difficultyLevel must be 1 to 3 to index
        // the three-element array.
        if(screenType == 3) {
            difficultySprites[difficultyLevel - 1].advance(dt);
        }
        // Scripted panels: LevelManager.mode 1 slides a panel in, 2 runs the dialog, 3 moves to
        // the next script step or finishes, and 4 is finished; in modes 1 and 3, phase 1 waits for
        // slideTimer to go negative, while phase 0 acts at once.
        if (screenType == 9 || screenType == 10) {

            // A suspend request from typed key 14 jumps straight to state 4, which ends the script
            // on this tick.
            if (LevelManager.suspended) {
            	LevelManager.setState(4);
            }

            switch (LevelManager.mode) {

            case 1:

                switch (LevelManager.phase) {
                case 0:
                	LevelManager.setState(2);
                    break;
                case 1:
                    LevelManager.slideTimer -= dt;
                    if (LevelManager.slideTimer < 0) {
                    	LevelManager.setState(2); 
                    }
                    break;
                }
                break;

            case 2:
            	LevelManager.dialog.tick(dt);
                break;

            case 3:
                switch (LevelManager.phase) {
                case 0:
                    // With a script of 3 steps, stepIndex 2 is the last, so 2 + 1 == 3 finishes
                    // instead of stepping past the end of scriptTable.
                    if (LevelManager.stepIndex + 1 == LevelManager.scriptTable[LevelManager.level].length) {
                    	LevelManager.setState(4);
                    } else {
                    	LevelManager.stepIndex++;
                    	LevelManager.setState(1);
                    }
                    break;
                case 1:
                    LevelManager.slideTimer -= dt;
                    if (LevelManager.slideTimer < 0) {
                        if (LevelManager.stepIndex + 1 == LevelManager.scriptTable[LevelManager.level].length) {
                        	LevelManager.setState(4);
                        } else {
                            LevelManager.stepIndex++;
                            LevelManager.setState(1);
                        }
                    }
                    break;
                }
                break;

            case 4:
            	LevelManager.suspended = false;
                break;
            }

            // The level updates only once the script has finished; until then it stays frozen.
            // With no ScrollMenu open, startSlideOut just closes the screen, which resets
            // screenType to -1.
            if (LevelManager.mode == 4) {
                startSlideOut();
                skipLevelUpdate = false;
            } else {
                skipLevelUpdate = true;
            }
        }
        else if(currentMenu != null) {
            currentMenu.tick(dt);

            // Style-8 menus have no bar animation and never pause the level.
            if(currentMenu.styleId==8){
                skipLevelUpdate = false;

            } else {
                // Full bar height is one text line for each wrapped item plus one more.
                barLength = textFont.getHeight() * (currentMenu.itemWrappedLines.length + 1);

                switch (animPhase) {
                case 0:
                    elapsedTime += dt;
                    if (elapsedTime >= animDuration) {
                    	animPhase = 1;
                    } else {
                        // For example, a 60 px bar at 300 of 600 ms is drawn 30 px tall.
                        barLength = barLength * elapsedTime / animDuration;
                    }
                    scrollOffset = leftScroller.currentPosition();
                    rightScroller.currentPosition();
                    break;

                case 1:
                	scrollOffset = 0;
                    // Only mode-1 menus time out here; mode-2 menus close through the key handling
                    // above.
                    if(menuMode == 1){
                        timeLeft = timeLeft - dt;
                        if (timeLeft < 0) {
                        	startSlideOut();
                        }
                    }
                    break;
                case 2:
                    elapsedTime += dt;
                    // At exactly animDuration the bar becomes barLength minus barLength, which is
                    // 0, so one empty frame is drawn before the menu closes on the next tick.
                    if (elapsedTime > animDuration) {
                        closeMenu();
                        // The frame that closes the menu also skips the level update.
                        skipLevelUpdate = true;

                        break;
                    } else {
                        barLength = barLength - barLength * elapsedTime / animDuration;
                    }
                    scrollOffset = leftScroller.currentPosition();
                    rightScroller.currentPosition();
                    break;
                }
                // With menuMode 0, the level update is skipped on every tick.
                if(menuMode==0){
                    skipLevelUpdate = true;
                }

            }
        }

        if (skipLevelUpdate) {
            return 0;
        }
        
        // Phase 0 steps into phase 1 after one frame. Phase 1 updates the level until
        // LevelManager2.update returns true, then requests phase 2. A skip request instead sets
        // introSkipped and restarts phase 0.
        switch (phase) {
        case 0:
            nextPhase = 1;
            return 0;

        case 1:
            if (LevelManager2.update(savedDelta)) {
                nextPhase = 2;
                break;
            }
            if(LevelManager2.skipRequested){
            	LevelManager2.introSkipped = true;
                LevelManager2.skipRequested = false;
                nextPhase = 0;
            }
            return 0;

        case 2:
            break;

        default:
            return 0;
        }

        // Reached from phase 2 and from the frame that finishes phase 1; both return 2.
        if (exitRequested){
            nextPhase = 1;
        }

        return 2;
    }
    
    /**
     * Draws the level and its overlays only in phase 1 outside a transition; otherwise fills the
     * cached screen size with black.
     */
    public final void paint(Graphics g) {
        if (phase == 1 && !inTransition) {
           LevelManager2.render(g);

            if(screenType == 9 || screenType == 10){
                int sW = MainCanvas.getScreenWidth();
                int sH = MainCanvas.getPlayAreaHeight();
                int w = 0;
                int w2 = 0;
                int h = 0;

                // Each occupied slot draws its portrait at x 0 (slot 0) or x sW (slot 1) at y sH;
                // w pushes it outward by the share of slideTimer involved.
                if(LevelManager.mode != 0 && LevelManager.mode != 4) {
                    for (int i = 0; i < LevelManager.slots.length; i++) {
                        if (LevelManager.slots[i] != -1) {
                            w = 0;
                            // On the last step of mode 3, the offset grows as slideTimer falls,
                            // sliding the portraits out: an 80 px frame with 250 of 1000 ms left
                            // gives 80 - 20 = 60 px.
                            if (LevelManager.mode == 3 && LevelManager.stepIndex + 1 == LevelManager.scriptTable[LevelManager.level].length) {
                                w = LevelManager.tileImages[LevelManager.slots[i]].getFrameWidth()
                                        - LevelManager.tileImages[LevelManager.slots[i]].getFrameWidth() * LevelManager.slideTimer / LevelManager.slideDuration;
                            }
                            switch (i) {
                                case 0:
                                    {
                                        switch (LevelManager.phase) {
                                            case 1:
                                                // During phase 1 of mode 1, only the slot named by
                                                // the third value of the current script entry slides
                                                // in, offset by the remaining timer share: 80 px at
                                                // 500 of 1000 ms is 40 px.
                                                if (LevelManager.mode == 1 && LevelManager.scriptTable[LevelManager.level][LevelManager.stepIndex][2] == i) {
                                                    w = LevelManager.tileImages[LevelManager.slots[i]].getFrameWidth()
                                                            * LevelManager.slideTimer / LevelManager.slideDuration;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        LevelManager.tileImages[LevelManager.slots[i]].draw(0 - w, sH);

                                        break;
                                    }
                                case 1:
                                    {
                                        switch (LevelManager.phase) {
                                            case 1:
                                                if (LevelManager.mode == 1 && LevelManager.scriptTable[LevelManager.level][LevelManager.stepIndex][2] == i) {
                                                    w = LevelManager.tileImages[LevelManager.slots[i]].getFrameWidth()
                                                            * LevelManager.slideTimer / LevelManager.slideDuration;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        LevelManager.tileImages[LevelManager.slots[i]].draw(sW + w, sH);

                                        break;
                                    }
                                default:
                                    break;
                            }
                            // h ends as the tallest portrait frame, so the dialog box can start
                            // below it.
                            h = Math.max(h, LevelManager.tileImages[LevelManager.slots[i]].getFrameHeight());
                        }
                    }
                }
                if(LevelManager.mode == 2) {
                    // Box layout in screen percentages: x 5%, width 90%, y 5%, height is play
                    // height minus (tallest portrait + 10%). On 240x320 with 100 px portraits this
                    // gives x 12, width 216, y 16, height 188.
                    int yy = h + sH * 10 / 100;
                    int xx = sW * 5 / 100;
                    int yyy = sH * 5 / 100;
                    int www = sW * 90 / 100;
                    int hhh = sH - yy;
                    int cv = LevelManager.boxColor;
                    h = hhh;
                    w = www;
                    int hPos = yyy;
                    w2 = xx;
                    int dialogX = w2;
                    int dialogY = hPos;

                    if (LevelManager.bankImages != null) {
                        // tile a nine-part frame over the dialog area
                        int bmw = LevelManager.bankImages[4].getFrameWidth();
                        int bmh = LevelManager.bankImages[4].getFrameHeight();
                        // Columns and rows round up: a width of 216 with 16 px tiles is 13 whole
                        // tiles plus a remainder, so 14 columns.
                        int cols = w / bmw;
                        if (w % bmw != 0) {
                            cols++;
                        }
                        int rows = h / bmh;
                        if (h % bmh != 0) {
                            rows++;
                        }
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                int tileX = col * bmw;
                                int tileY = row * bmh;
                                int clipRight = w2 + w - bmw;
                                int clipBottom = hPos + h - bmh;
                                // Piece indices form a 3x3 grid with 4 in the centre: -1 and +1
                                // pick the left or right column, -3 and +3 the top or bottom row,
                                // so the top-left corner is 0 and the bottom-right corner is 8.
                                int piece = 4;
                                if (col == 0) {
                                    piece += -1;
                                } else if (col == cols - 1) {
                                    piece += 1;
                                    // The last column and the last row are pinned to the far edge,
                                    // so partial tiles overlap inward; interior tiles are clipped
                                    // at the last tile's near edge and never draw over it.
                                    tileX = w - bmw;
                                    clipRight = MainCanvas.getScreenWidth();
                                }
                                if (row == 0) {
                                    piece += -3;
                                } else if (row == rows - 1) {
                                    piece += 3;
                                    tileY = h - bmh;
                                    clipBottom = MainCanvas.getPlayAreaHeight();
                                }
                                g.setClip(0, 0, clipRight, clipBottom);
                                LevelManager.bankImages[piece].draw(g, w2 + tileX, hPos + tileY);
                            }
                        }
                        // Dialog text starts one tile in from the frame's top-left corner.
                        dialogX = w2 + bmw;
                        dialogY = hPos + bmh;
                        // Restores the full play-area clip that the tile loop narrowed.
                        g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
                        if (LevelManager.cellCounts != null) {
                            // The icon picked by the current script entry's third value is centred
                            // horizontally on the bottom frame row.
                            int aa = LevelManager.scriptTable[LevelManager.level][LevelManager.stepIndex][2];
                            int aaa = w2 + (w >> 1) - (LevelManager.iconImages[aa].getFrameWidth() >> 1);
                            LevelManager.iconImages[aa].draw(g, aaa, hPos + h - bmh);
                        }
                    } else {
                        // Without frame images, a filled rectangle with a 1 px black border is
                        // drawn instead.
                        g.setColor(cv);
                        g.fillRect(w2, hPos, w, h);
                        g.setColor(0);
                        g.drawRect(w2, hPos, w - 1, h - 1);
                    }
                    LevelManager.dialog.paintAt(g, dialogX, dialogY);
                }
            }
            if(currentMenu != null) {
                int sW = MainCanvas.getScreenWidth();
                int sH = MainCanvas.getPlayAreaHeight();

                int contentW = currentMenu.totalWidth;
                int contentH = currentMenu.totalHeight;
                // Style-8 menus (screens 3 and 8) are centred vertically across the full width,
                // with their own text and corner arrows, plus the difficulty badge on screen 3;
                // all other menus sit on the animated bar.
                if(currentMenu.styleId == 8) {
                     int yy = (sH - contentH) >> 1;
                    currentMenu.layoutAt(0, yy, sW, contentH);
                    currentMenu.paint(g);
                    if(screenType == 3) {
                        // The score box is as wide as the larger of the first line plus two frame
                        // widths and two thirds of the screen, capped at the screen width; on 240
                        // px the minimum is 4*240/6 = 160.
                        int w = Math.max(textFont.stringWidth(currentMenu.itemWrappedLines[0][0])
                                    + (stepSprites[0].getFrameWidth() << 1), (sW << 2) / 6);
                        int xx = 0;
                        w = Math.min(w, sW);

                        Drawing.drawTiledBox(g, stepSprites, (sW >> 1) - (w >> 1), yy
                                + currentMenu.titleAreaHeight, w, textFont.getHeight() << 1, 13806864, 9202186);

                        titleSprite.draw(g, (sW >> 1) + (w >> 1) - (stepSprites[0].getFrameWidth() << 1), yy
                                + currentMenu.titleAreaHeight + (textFont.getHeight() << 1)
                                - stepSprites[0].getFrameHeight());
                        textFont.drawString(g, currentMenu.itemWrappedLines[0][0], sW >> 1, yy
                                + currentMenu.titleAreaHeight + (textFont.getHeight() >> 1), 17);

                        if (currentMenu.itemWrappedLines.length > 1) {
                            int aa = 1;
                            for (aa = 1; aa < currentMenu.itemWrappedLines.length; aa++) {

                                // Extra lines sit below the title sprite and the first text line,
                                // offset by an odd number of half small-font lines: index 1 adds
                                // 0.5 line, index 2 adds 1.5.
                                smallFont.drawString(g, currentMenu.itemWrappedLines[aa][0], sW >> 1, yy
                                                + currentMenu.titleAreaHeight + titleSprite.getFrameHeight()
                                                + textFont.getHeight() + (smallFont.getHeight() * ( (aa<<1)-1) / 2), 17);
                            }
                        }
                    } else if (screenType == 8) {
                        textFont.drawString(g, currentMenu.itemWrappedLines[0][0], sW >> 1, yy
                                + currentMenu.titleAreaHeight + (textFont.getHeight() >> 1), 17);
                        smallFont.drawString(g, currentMenu.itemWrappedLines[1][0], sW >> 1, yy
                                + currentMenu.titleAreaHeight + (smallFont.getHeight() << 1), 17);

                    } else {
                        smallFont.drawString(g, currentMenu.itemWrappedLines[0][0], sW >> 1, yy
                            + currentMenu.titleAreaHeight + (textFont.getHeight() >> 1), 17);
                        smallFont.drawString(g, currentMenu.itemWrappedLines[1][0], sW >> 1, yy
                            + currentMenu.titleAreaHeight + (smallFont.getHeight() << 1), 17);

                    }


                    arrowSprites[leftArrowIndex].draw(g, 0, yy + contentH);
                    arrowSprites[rightArrowIndex].draw(g, sW, yy + contentH);


                    if (screenType == 3) {
                        // The badge is centred vertically on the bottom edge of the content area.
                        difficultySprites[difficultyLevel - 1].draw(g, sW >> 1, yy + contentH
                                - (difficultySprites[difficultyLevel - 1].getFrameHeight() >> 1));
                    }
                } else {
                    int xx = (sW - contentW) >> 1;
                    // Adding 20 before halving shifts the menu text 10 px below true centre.
                    int yy = (sH - contentH + 20) >> 1;
                    int ho = textFont.getHeight() * currentMenu.itemWrappedLines.length;
                    int w2 = screenType;
                    // The bar is centred on the play area, and scrollOffset moves it while it
                    // slides.
                    Drawing.drawTiledBox(g, rowSprites, 0, (sH >> 1) - (barLength >> 1)
                            + scrollOffset, sW, barLength, 13806864, 9202186);
                    // the text appears only once the bar is tall enough for it
                    if (barLength > ho) {
                        if (w2 == 8) {
                            currentMenu.paintAt(g, xx, yy + scrollOffset);
                        } else {
                            currentMenu.paintAt(g, xx, yy + scrollOffset);
                        }
                    }
                }
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    // action: 0 = pressed, 1 = released, 3 = typed
    public final void handleKey(int keyCode, int action) {
        
    	if(screenType==9 || screenType==10){
            // Pressing mapped key 53, or typing 15, moves the dialog to state 3; typed 14 requests
            // suspension, which tick turns into state 4; any other key goes to the dialog.
            if((action==0 && MainCanvas.mapKeyCode(keyCode)==53) || (action==3 && keyCode==15)){
                if(LevelManager.mode == 2) {
                	LevelManager.setState(3);
                }
            } else if(action==3 && keyCode==14){
                LevelManager.suspended = true;
            } else if(LevelManager.mode == 2 && LevelManager.dialog != null) {
            	LevelManager.dialog.handleKey(keyCode, action);
            }
        }
        if(currentMenu != null) {
        	currentMenu.handleKey(keyCode, action);
        }

        // Mapped codes 50, 52, 53, 54 and 56 set mask bits 4, 1, 16, 2 and 8; other keys give mask
        // 0 and change nothing. Pressing 53 also queues noKeySentinel as the typed key, so it acts
        // as the current screen's confirm command, or as nothing when that is -1.
        if (action == 0 || action == 1) {
            int mapped = MainCanvas.mapKeyCode(keyCode);
            int mask = 0;
            switch (mapped) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    this.pendingKey = noKeySentinel;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
            }
            if (action == 0) {
                this.pressedKeys |= mask;
                heldKeyMask |= mask;
            } else {
                // -1 - mask equals ~mask, so a release clears only that key's bit.
                this.pressedKeys &= -1 - mask;
                heldKeyMask &= -1 - mask;
            }
        } else if (action == 3) {
            this.pendingKey = keyCode;
        }
        // In level state 7, presses act at once instead of waiting for tick; digit keys trigger
        // PlayerController actions only after enableNumericKeys, and key 48 sets timeLimit to 0
        // instead.
        if (phase == 1 && LevelManager2.lastState == 7) {
            if (action == 0) {
            	if(MainCanvas.mapKeyCode(keyCode) == 53){
                    LevelManager2.fire();
                }
                if(numericKeysEnabled) {
                    if (keyCode == 48) {
                        LevelManager2.timeLimit = 0;
                    } else if (keyCode == 49) {
                        PlayerController.triggerAction(5);
                    } else if (keyCode == 50) {
                        PlayerController.triggerAction(2);
                    } else if (keyCode == 51) {
                        PlayerController.triggerAction(3);
                    } else if (keyCode == 52) {
                        PlayerController.triggerAction(4);
                    } else if (keyCode == 54) {
                        PlayerController.triggerAction(1);
                    } else if (keyCode == 55) {
                        PlayerController.triggerAction(7);
                    } else if (keyCode == 56) {
                        PlayerController.triggerAction(8);
                    } else if (keyCode == 57) {
                        PlayerController.triggerAction(6);
                    } else if (keyCode == 35) {
                        PlayerController.triggerAction(9);
                    }
                }
            }
        } else if (keyCode == 14 && action == 3 && phase == 1 && !LevelManager.suspended) {
            if (LevelManager2.gameMode == 0 && LevelManager2.stage == 0 && LevelManager2.lastState <= 4) {
            	LevelManager2.skipRequested = true;
            }
        }
    }
    
    /**
     * A press advances an open dialog, goes to the menu and fires in level state 7; other actions
     * reach only the menu.
     */
    public final void handlePointer(int x,int y,int action) {
        if (screenType == 9 || screenType == 10) {
            if (action == 0 && LevelManager.mode == 2) {
            	LevelManager.setState(3);
            }
        }
        
        if(currentMenu != null) {
        	currentMenu.handlePointer(x, y, action);
        }
        if (action == 0 && phase == 1 && LevelManager2.lastState == 7) {
            LevelManager2.fire();
        }
    }

    public final void enableNumericKeys() {
        numericKeysEnabled = true;
    }

    /**
     * Drops pending input, schedules a command rebuild and resets the midlet's frame timing.
     */
    public final void restart() {

        clearPendingKey();

        needsRefresh = true;

        GameMidlet.instance.resetTiming();
    }

    /**
     * Schedules phase 0, so the next tick reinitialises the game through LevelManager2.initGame.
     */
    public final void goBack() {
        needsRefresh = true;

        nextPhase = 0;
    }

    /**
     * Also clears the queued confirm code and this instance's pressed bits, but not the static
     * heldKeyMask.
     */
    private void clearPendingKey() {
        this.pendingKey = -1;
        noKeySentinel = -1;
        this.pressedKeys = 0;
    }

    // sets up the soft-key commands for the current screen
    private void queueNavigationKeys() {
        // While a menu or scripted panels are open, the screen alone sets the commands; the
        // phase-based commands below apply only when no screen is open.
        boolean usedMenuKeys = false;

        MainCanvas.clearCommands();
        // Reset first, so the fire key queues nothing unless a case below picks a code.
        noKeySentinel = -1;

        if (currentMenu != null || screenType == 9 || screenType == 10) {
            usedMenuKeys = true;
            switch (screenType) {
            case 0:
                // Screen 0 offers command 14 only in the first stage of mode 0 or in mode 2;
                // otherwise it gets no commands.
                if (!(LevelManager2.gameMode == 0 && LevelManager2.stage == 0) && LevelManager2.gameMode != 2) {
                    break;
                }
                noKeySentinel = 14;
                MainCanvas.setCommand(14, 0);
                break;
            case 3:
            case 8:
                noKeySentinel = 1;
                // Screens 3 and 8 show commands 23 and 1, and the fire key stands for 1.
                MainCanvas.setCommand(23, 0);
                MainCanvas.setCommand(noKeySentinel, 0);
                break;
            case 7:
                noKeySentinel = 14;
                MainCanvas.setCommand(14, 0);
                break;
            case 9:
            case 10:
                MainCanvas.clearCommands();
                MainCanvas.setCommand(15, 0);
                MainCanvas.setCommand(14, 0);
                noKeySentinel = 15;
                break;
            }
        }
        if (usedMenuKeys) {
            return;
        }


        // With no screen open, phase 1 sets commands from the game mode and level state; other
        // phases get none.
        switch (phase) {
        case 1:
            if (LevelManager2.lastState > 0) {
                if (LevelManager2.gameMode == 2) {
                    MainCanvas.setCommand(14, 0);
                    MainCanvas.setCommand(9, 0);
                } else if (LevelManager2.lastState == 7) {
                    MainCanvas.setCommand(9, 0);
                } else if (LevelManager2.gameMode == 0) {
                    if (LevelManager2.stage == 0 && LevelManager2.lastState <= 4) {
                        MainCanvas.setCommand(14, 0);
                    }
                }
            }
            break;
        }
    }

    /**
     * Closes any open screen, builds the text for type sType, creates a ScrollMenu for it and
     * starts the slide-in. Types 9 and 10 start LevelManager's script instead and return before
     * any menu is made.
     */
    public static void openScreen(int sType) {
        String s0 = null;
        String[] itemStrings = null;
        String[] menuLabels;

        closeMenu();
        screenType = sType;

        switch (sType) {
        case 0:
            // Screen 0 text depends on the game mode: the level name only on the first stage of
            // mode 0, then a stage line filled with stage + 1 and the number of stage times for
            // this world and level.
            if (LevelManager2.gameMode == 0) {
                if (LevelManager2.stage == 0) {
                    menuLabels = new String[] {
                            labelTable[LevelManager2.currentWorld][0],
                            labelTable[LevelManager2.currentWorld][1],
                            labelTable[LevelManager2.currentWorld][2],
                            labelTable[LevelManager2.currentWorld][3],
                            labelTable[LevelManager2.currentWorld][4],
                            labelTable[LevelManager2.currentWorld][5],
                    };
                    itemStrings = new String[] {
                            menuLabels[LevelManager2.currentLevel],
                            MainCanvas.replacePlaceholders(textTable[0], new String[] {
                                    "" + (LevelManager2.stage + 1),
                                    "" + LevelData.stageTimes[LevelManager2.currentWorld][LevelManager2.currentLevel].length
                            })
                    };
                } else {
                    itemStrings = new String[] {
                            MainCanvas.replacePlaceholders(textTable[0], new String[] {
                                    "" + (LevelManager2.stage + 1),
                                    "" + LevelData.stageTimes[LevelManager2.currentWorld][LevelManager2.currentLevel].length
                            })
                    };
                }
            } else if (LevelManager2.gameMode == 1) {
                itemStrings = new String[] {
                        MainCanvas.replacePlaceholders(textTable[7], new String[] {
                                "" + (LevelManager2.stage + Camera.stepCount)
                        })
                };
            } else if (LevelManager2.gameMode == 2) {
                itemStrings = new String[] {
                        textTable[21]
                };
            }
            // Screens 0, 2, 5, 6 and 7 time out after 1000, 750, 2500, 2500 and 5000 ms; screens 3
            // and 8 use menuMode 2 and wait for a key.
            menuMode = 1;
            timeoutMs = 1000;
            break;
        case 2:
            itemStrings = new String[] {
                    textTable[1]
            };
            menuMode = 1;
            timeoutMs = 750;
            break;
        case 3:
            s0 = textTable[2];
            menuLabels = new String[] { textTable[3], textTable[4], textTable[5] };
            itemStrings = new String[] {
                    menuLabels[difficultyLevel - 1],
                    textTable[8] + " " + score
            };
            menuMode = 2;
            leftArrowIndex = 3;
            rightArrowIndex = 2;
            MainCanvas.playSound(65549, -1);
            break;
        case 5:
            itemStrings = new String[] {
                    textTable[19]
            };
            menuMode = 1;
            timeoutMs = 2500;
            break;
        case 6:
            itemStrings = new String[] {
                    textTable[20]
            };
            menuMode = 1;
            timeoutMs = 2500;
            break;
        case 7:
            itemStrings = new String[] {
                    textTable[22]
            };
            menuMode = 1;
            timeoutMs = 5000;
            break;
        case 8:
            s0 = textTable[2];
            itemStrings = new String[] {
                    MainCanvas.replacePlaceholders(textTable[7], new String[] {
                            "" + (LevelManager2.stage + Camera.stepCount)
                    }),
                    textTable[11] + " " + bestWave
            };
            menuMode = 2;
            leftArrowIndex = 1;
            rightArrowIndex = 4;
            MainCanvas.playSound(65549, -1);
            break;
        case 9:
            // The panels start from LevelManager2.savedIndex; no ScrollMenu is created for these
            // types.
            LevelManager.startLevel(LevelManager2.savedIndex);
            return;
        case 10:
            MainCanvas.playSound(65548, -1);
            LevelManager.startLevel(LevelManager2.savedIndex);
            inTransition = false;
            return;
        }

        timeLeft = timeoutMs;

        currentMenu = new ScrollMenu();

        // For style-2 menus the second argument is one more than the item count; style-8 menus get
        // exactly one per item.
        if(screenType != 3 && screenType != 8) {
            currentMenu.initItems(1, itemStrings.length + 1, 1);
            currentMenu.setStyle(2);

        } else {
            currentMenu.initItems(1, itemStrings.length, 1);
            currentMenu.setStyle(8);
        }
        if(s0 != null) {
            currentMenu.setTitle(s0,(Image) null,3);

        }
        for(int i = 0; i < itemStrings.length; i++) {
            currentMenu.setItemSprite(i, 1, itemStrings[i], (Sprite)null,0);

        }
        int sW = MainCanvas.getScreenWidth();
        MainCanvas.getPlayAreaHeight();

        // Screen 8 uses screenTop as its first font; every other screen uses smallFont in both of
        // the first two places.
        if(screenType == 8) {
            currentMenu.setFonts(screenTop, smallFont, textFont);

        } else {
            currentMenu.setFonts(smallFont, smallFont,textFont);

        }
        BitmapFont bf = textFont;
        int contW;
        int contH;

        // The preferred height is requested with a hint of one text line per item plus one.
        contW = currentMenu.getPreferredWidth(sW); contH = currentMenu.getPreferredHeight(contW,(itemStrings.length + 1) * bf.getHeight());
        if(screenType != 3 && screenType != 8) {

            // Style-2 menus add one more text line of height.
            int heightNoHeight = contH + textFont.getHeight();

            contH = heightNoHeight;
        }
        else {

            // Style-8 menus are laid out once to learn totalHeight, then get room for the taller
            // corner arrow and, on screen 3, one text line for the score box before the final
            // layout.
            currentMenu.layout(contW, contH, false);
            GameMidlet.instance.resetTiming();
            contH = currentMenu.totalHeight + Math.max(
                        arrowSprites[leftArrowIndex].getFrameHeight(),
                        arrowSprites[rightArrowIndex].getFrameHeight());
            if(screenType == 3) {
                contH += textFont.getHeight();
            }
        }

        currentMenu.layout(contW, contH, false);

        GameMidlet.instance.resetTiming();

        // Makes tick rebuild the soft-key commands for the new screen.
        needsRefresh = true;

        // Restarts the slide-in from an empty bar, with elapsedTime at 0 and the left slider
        // started over a quarter of the screen height for animDuration.
        animPhase = 0;
        barLength = 0;
        elapsedTime = 0;

        leftScroller.start(screenHeight >> 2, animDuration, false, 2);
        leftScroller.offset = 0;

        rightScroller.start(bf.getHeight() * (currentMenu.itemWrappedLines.length + 1), animDuration, false, 3);

    }

    /**
     * Always clears screenType, but flags a command rebuild only when a ScrollMenu was open.
     */
    private static void closeMenu() {
        screenType = -1;

        if (currentMenu != null) {
            currentMenu = null;

            needsRefresh = true;
        }
    }

    // starts the slide-out animation, or closes at once when there is none
    private static void startSlideOut() {
        if(currentMenu != null) {
            if(currentMenu.styleId != 8) {
                // Restarts the left slider with a negative quarter height and a matching offset,
                // and sets elapsedTime back to 0 so tick's phase 2 shrinks the bar.
                leftScroller.start(0 - (screenHeight >> 2), animDuration, false, 1);
                rightScroller.start(textFont.getHeight() * (currentMenu.itemWrappedLines.length + 1), animDuration, false, 3);
                leftScroller.offset = (screenHeight >> 2);
                animPhase = 2;
                elapsedTime = 0;
            } else {
                closeMenu();
            }
        } else {
            closeMenu();

        }
    }

    /**
     * Resets both score tables, the best wave and the intro-text flag.
     */
    public static void clearScores() {
        // Row lengths come from bestScores, so levelStars must share its shape, as the constructor
        // makes it.
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
            	bestScores[i][j] = 0;
            	levelStars[i][j] = 0;
                bestWave = 0;
                introTextShown = false;
            }
        }
    }

    /**
     * Reads the score tables, best wave and intro-text flag from the buffer.
     */
    public static void readState(DataBuffer dataBuffer) {
        // Reads a best score and a star value for each level, world by world, in the order
        // writeState writes them; any change to the table shapes changes the stored layout.
        for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
            	bestScores[i][j] = dataBuffer.readInt();
            	levelStars[i][j] = dataBuffer.readInt();
            }
        }
        bestWave = dataBuffer.readInt();
        introTextShown = dataBuffer.readBoolean();
    }

    
    /**
     * Writes a best score and a star value for each level, world by world, then the best wave and
     * the intro flag; two worlds of 6 levels give 24 ints before those last two values.
     */
    public static void writeState(DataBuffer dataBuffer) {
    	for (int i = 0; i < bestScores.length; i++) {
            for (int j = 0; j < bestScores[i].length; j++) {
            	dataBuffer.writeInt(bestScores[i][j]);
            	dataBuffer.writeInt(levelStars[i][j]);
            }
      }
      dataBuffer.writeInt(bestWave);
      dataBuffer.writeBoolean(introTextShown);
    }
    
    /**
     * The last level of a world in mode 0 takes priority, then result screens 3 and 8 while a menu
     * is open; anything else gets the default track.
     */
    public static int getMusicId() {
        if (LevelManager2.currentLevel == LevelData.levelParams[LevelManager2.currentWorld].length - 1
                && LevelManager2.gameMode == 0) {
            return 65548;
        }
        if (currentMenu != null) {
            switch (screenType) {
            case 3:
            case 8:
                return 65549;
            }
        }
        return 65547;
    }

    // loads a sprite and keeps a reference to it
    private static Sprite createSprite(int assetId, boolean isOnce) {
        // Wraps the single id in an array for TileCache.loadModels.
        int[] ids = { assetId };
        Sprite animation = new Sprite(TileCache.loadModels(ids), true);

        if (pendingSprites == null) {
            pendingSprites = new Vector();
        }

        pendingSprites.addElement(animation);
        return animation;
    }
}
