/*
 * Runs the level flow: it loads and frees per-stage assets, resets run and stage state, and drives
 * a numbered state machine that goes from intro camera pans, through play, to results.
 * pendingState names the next state. When it is set, update() spends one call on that state's
 * entry action. Otherwise update() ticks every subsystem, the encounter logic for the world's
 * encounter mode, and the per-frame test of lastState, which may queue the next state. update()
 * returns true when control should go back to its caller, and render() draws the subsystems in a
 * fixed back-to-front order. All state is static and shared with the other game classes.
 * initGame() must run before update(), because it allocates the counters that resetLevel() clears,
 * and saveState/loadState persist only the unlock frontier.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelManager2 {
	/**
	 * The unlock frontier is the furthest world and level reached. Apart from loadState and
	 * resetProgress, it moves only when a level at the frontier is completed in game mode 0.
	 */
	public static int unlockedWorld = 0;
	public static int unlockedLevel = 0;
	/**
	 * True when the current world/level lies strictly before the frontier. Only updateFrontier()
	 * recomputes it, and state 10 reads it to decide whether to step to the next world.
	 */
	private static boolean atFrontier;
	public static int currentWorld = 0;
	public static int currentLevel = 0;
	/**
	 * Selects the rules in update(): mode 0 keeps stars and unlocks, mode 1 repeats stages and
	 * tracks bestWave with Camera.stepCount, and mode 2 ends stages through Dialog instead of
	 * timed spawning.
	 */
	public static int gameMode = 0;
	/**
	 * State whose per-frame test update() runs. It is -1 after initGame, which matches no case,
	 * until the queued state 0 is entered.
	 */
	public static int lastState = 0;
	/**
	 * Next state to enter, or -1 when none is queued. Entering a state takes a whole update() call
	 * that returns false and ticks nothing.
	 */
	private static int pendingState;
	/**
	 * Index into LevelData.stageTimes[currentWorld][currentLevel]. It also picks the spawnRates
	 * and typeWeights rows.
	 */
	public static int stage = 0;
	public static int lives = 0;
	/**
	 * timeLimit counts down during play. targetTime keeps its starting value so render() can place
	 * the timer icon by the ratio of the two.
	 */
	public static int timeLimit = 0;
	private static int targetTime = 0;
	public static boolean levelStarted = false;
	/**
	 * Index into GameController.unlocked. currentWorld*2 is the flag checked before a world's
	 * opening (state 2), and currentWorld*2+1 is the flag set on finishing it (state 14). For
	 * example, world 3 uses 6 and 7.
	 */
	public static int savedIndex = 0;
	private static int countdown = 0;
	/**
	 * Shared slider that drives camera pans in states 1, 4, 5 and 13. Its offset is set from the
	 * camera's coordinate shifted right by 10, and its position is shifted left by 10 to become a
	 * camera coordinate again.
	 */
	private static Slider clock = new Slider();
	/**
	 * Sub-step counter for states 1 and 13. The entry actions of states 0, 1 and 13 zero it.
	 */
	private static int phase = 0;
	public static boolean nextWorldFlag = false;
	/**
	 * Column 3 of levelParams for the current level. Values 6 and 7 turn on Drawing, and 7 also
	 * stops render() from drawing Camera's overlay.
	 */
	private static int levelType = 0;
	public static boolean skipRequested = false;
	public static boolean introSkipped = false;
	/**
	 * Time left until the next enemy spawn. It counts down during state 7, and when it drops below
	 * 0 a spawn happens and a newly rolled interval is added back.
	 */
	public static int spawnBudget = 0;
	/**
	 * Successful enemy spawns per type index (10 types) in this stage. They are compared against
	 * spawnRates so the mix of types tracks the configured rates.
	 */
	private static int[] hitCounts;
	private static int spawnedCount = 0;
	/**
	 * Drop picks per type index, sized to the typeWeights row length. Together with totalSpawned
	 * it keeps the share of each drop type from exceeding its weight.
	 */
	private static int[] typeCounts;
	private static int totalSpawned = 0;
	/**
	 * Type id returned by the last dropItem() pick. 0 means nothing was dropped.
	 */
	public static int lastResult = 0;

	/**
	 * Loads one asset group per call, chosen by idx from 0 to 6, so a loader can spread the work
	 * over several calls. Each group calls its subsystem's loader for passes 0, 1 and 2. Other idx
	 * values load nothing, group 5 loads only in game mode 2, and group 6 reads currentWorld, so
	 * currentWorld must be set before it.
	 */
	public static void loadStageAssets(int idx) {
		int i;
		if (idx == 0) {
			for (i = 0; i < 3; ++i) {
				Camera.loadAssets(i);
			}
		} else if (idx == 1) {
			for (i = 0; i < 3; ++i) {
				EntityPool.loadTemplates(i);
			}
		} else if (idx == 2) {
			for (i = 0; i < 3; ++i) {
				EnemyManager.loadResources(i);
			}
		} else if (idx == 3) {
			for (i = 0; i < 3; ++i) {
				PlayerController.setupStage(i);
			}
		} else if (idx == 4) {
			for (i = 0; i < 3; ++i) {
				Hud.loadSprites(i);
			}
		} else if (idx == 5) {
			if (gameMode == 2) {
				for (i = 0; i < 3; ++i) {
					Dialog.loadSprites(i);
				}
			}
		} else if (idx == 6) {
			// each pass loads one part of the encounter sprites for the world's encounter mode
			for (i = 0; i < 3; ++i) {
				if (i == 0) {
					// Worlds cycle through six encounter modes. For example, world 7 gives mode 1
					// and world 10 gives mode 4. The modes share sprite sets in pairs (0/4, 1/3,
					// 2/5), matching the pairs that update() and render() switch on.
					Encounter.mode = currentWorld % 6;
					if (Encounter.mode == 0 || Encounter.mode == 4) {
						int[] walkerIds = new int[]{131271, 131272, 196661};
						if (Encounter.mode == 4) {
							// Mode 4 differs from mode 0 only in the third frame id of the walker
							// set.
							walkerIds[2] = 196653;
						}
						Encounter.walkerSprite = Encounter.loadSprite(walkerIds, true);
						Encounter.walkerSprite.setMode(1, 0, false);
						// Offsets of the walker's first item. render() adds them to the walker's
						// screen position to place the column of leftSprite copies.
						Encounter.walkerAnchor = Encounter.walkerSprite.getItem(0);
						Encounter.beamOffsetX = Encounter.walkerAnchor.x;
						Encounter.beamOffsetY = Encounter.walkerAnchor.y;
						Encounter.leftSprite = Encounter.loadSprite(new int[]{196613}, true);
					}
				} else if (i == 1) {
					if (Encounter.mode == 1 || Encounter.mode == 3) {
						Encounter.rightSprite = Encounter.loadSprite(new int[]{196669, 196672, 196668, 196670, 196667, 196671, 196657, 196660}, true);
						Encounter.upSprite = Encounter.loadSprite(new int[]{131278, 131273}, true);
					}
				} else if (i == 2) {
					if (Encounter.mode == 2 || Encounter.mode == 5) {
						Encounter.downSprite = Encounter.loadSprite(new int[]{
								196616, 196628, 196631,
								196633, 196643, 196645,
								196646, 196652, 196650,
								196648, 196649, 196651,
								196623, 196621, 196614,
								196634, 196619, 196630
						}, true);
						Encounter.hitSprite = Encounter.loadSprite(new int[]{196629, 196632}, true);
					}
				}
			}
		}
    }

    /**
     * Releases each subsystem's resources in the same order as loader groups 0 to 6, then clears
     * Drawing's particles.
     */
    public static void releaseAll() {
        Camera.release();
        EntityPool.releaseAll();
        EnemyManager.releaseResources();
        PlayerController.releaseSprites();
        Hud.release();
        Dialog.release();
        Encounter.releaseAll();
        Drawing.clearParticles();
    }

    /**
     * Sets up a fresh run. It initialises every subsystem, allocates the counter arrays once,
     * fully resets the current level, and queues state 0 so the next update() starts the level
     * flow.
     */
    public static void initGame() {
        stage = 0;
        Camera.reset();
        EntityPool.initPool();
        EnemyManager.initArrays();
        PlayerController.initStateFlags();
        Hud.reset();
        Dialog.loadTexts();
        Encounter.beginEncounter();
        // These arrays are allocated only the first time and are reused afterwards; resetLevel()
        // only zeroes them. typeCounts takes its length from the first typeWeights row, as
        // pickSpawnType does, so every row is expected to have that length.
        if (hitCounts == null) hitCounts = new int[10];
        if (typeCounts == null) {
            typeCounts = new int[LevelData.typeWeights[0][0][0].length];
        }

        boolean firstLoad = true;
        resetLevel(firstLoad);

        // Clearing commands and queuing state 0 here means the next update() runs state 0's entry.
        // That entry calls resetLevel() again, with levelStarted, which was just set to false.
        lastState = -1;
        MainCanvas.clearCommands();
        pendingState = 0;
    }

    
    /**
     * When firstLoad is true, resets the whole run: exit flag, score, kills, stars result, lives
     * to 3, stage to 0, and the level's drawing effect. In both cases it then reloads the current
     * stage's timer, zeroes the spawn and drop counters, and resets the view, entities, HUD,
     * dialog and encounter. State 0's entry passes levelStarted, so moving between stages of one
     * level keeps score and lives.
     */
    private static void resetLevel(boolean firstLoad) {
        if (firstLoad) {
            GameView.exitRequested = false;

            levelStarted = false;
            GameView.score = 0;
            GameView.killCount = 0;
            GameView.difficultyLevel = 0;

            lives = 3;
            stage = 0;
            EnemyManager.resetCounters();
            
            levelType = LevelData.levelParams[currentWorld][currentLevel][3];
            // level types 6 and 7 turn on a drawing effect
            int mode = 0;
            if (levelType == 6) mode = 1;
            if (levelType == 7) mode = 2;
            Drawing.active = (mode != 0);
            if (Drawing.active) {
                Drawing.setEffect(mode);
                // Lane 0 covers the right half of the screen, from the middle across, starting 300
                // above the top. Lane 1 covers the whole screen. Colours follow
                // Drawing.effectType: effect type 1 gives 0x666666 and 0x9696cf, effect type 3
                // gives 0 and 0x333333, and any other value gives 0x999999 and 0xdddddd.
                int screenMidX = GameView.screenWidth >> 1;
                int col1 = 0x999999;
                if (Drawing.effectType == 1) col1 = 0x666666;
                else if (Drawing.effectType == 3) col1 = 0;
                Drawing.initLane(0, screenMidX, -300, GameView.screenWidth - screenMidX,
                        GameView.screenHeight, col1, 8);
                int col2;
                if (Drawing.effectType == 1) col2 = 0x9696cf;
                else if (Drawing.effectType == 3) col2 = 0x333333;
                else col2 = 0xdddddd;
                Drawing.initLane(1, 0, 0, GameView.screenWidth, GameView.screenHeight, col2, 4);
            }
            nextWorldFlag = false;
        }

        PlayerController.reset();

        // Column 0 of the stage entry is the stage time. Columns 1 and 2 are the spawn interval
        // and its variance, which state 7 reads.
        timeLimit = targetTime = LevelData.stageTimes[currentWorld][currentLevel][stage][0];

        spawnBudget = 0;
        for (int i = 0; i < hitCounts.length; ++i) hitCounts[i] = 0;
        spawnedCount = 0;

        for (int i = 0; i < typeCounts.length; ++i) {
        	typeCounts[i] = 0;
        }
        totalSpawned = 0;

        lastResult = 0;

        Camera.resetView(firstLoad);
        EntityPool.resetCount();
        Hud.resetState();
        Dialog.reset(firstLoad);
        Encounter.beginEncounter();
    }

	public static void updateFrontier() {
		atFrontier = (currentWorld < unlockedWorld)
				|| (currentWorld == unlockedWorld && currentLevel < unlockedLevel);
	}

   /**
    * Advances one frame by dt. Each call either runs the entry action of a queued state and
    * returns false, or ticks the game and runs the current state's test. It returns true from
    * state 10 or 11 once their menu has closed, from state 12 at once, and from state 14.
    */
   public static boolean update(int dt) {
        if (pendingState != -1) {
            // State 0's entry resets the run only when levelStarted is true. levelStarted is false
            // after a fresh game and is set by state 10 when it moves to the next level.
            boolean restart = levelStarted;
            switch (pendingState) {
                case 0:
                    phase = 0;
                    MainCanvas.clearCommands();
                    resetLevel(restart);
                    EnemyManager.resetCounters();
                    break;
                case 1: {
                    // Subtraction binds before the shift, so this is (viewWidth/2 - viewX) >> 10.
                    // That is the pan distance from the current view position in slider units, and
                    // the slider starts at viewX >> 10.
                    int dist = (Camera.viewWidth >> 1) - Camera.viewX >> 10;
                    clock.start(dist, 0x1f4, true, 2);
                    clock.offset = Camera.viewX >> 10;
                    phase = 0;
                    MainCanvas.clearCommands();
                    MainCanvas.setCommand(14, 0);
                    break;
                }
                case 2:
                    GameView.openScreen(9);
                    break;
                case 3:
                    PlayerController.playAnimation(11);
                    GameView.openScreen(0);
                    break;
                case 4: {
                    // The downward scroll stops short of maxScrollY by twice the player sprite
                    // height. The player intro animation 8 plays only on the first stage.
                    int dist = (Camera.maxScrollY - Camera.scrollY - (PlayerController.spriteHeight << 1)) >> 10;
                    clock.start(dist, 0x3e8, true, 0);
                    clock.offset = Camera.scrollY >> 10;
                    if (stage == 0) {
                        PlayerController.playAnimation(8);
                    }
                    break;
                }
                case 5:
                    if (stage > 0) {
                        int dist = (Camera.maxScrollY - Camera.scrollY) >> 10;
                        clock.start(dist, 0x5dc, true, 4);
                        clock.offset = Camera.scrollY >> 10;
                        PlayerController.playAnimation(9);
                    }
                    if (gameMode != 2) {
                        GameView.openScreen(0);
                    }
                    break;
                case 6:
                    if (gameMode != 2) {
                        GameView.openScreen(2);
                    }
                    break;
                case 7:
                    // On the last stage of the last level of a world in mode 0, the encounter
                    // starts at phase 0 and the stage timer is replaced by 0x1388. State 7 then
                    // ends the stage only once that timer is out, enemies are gone, and the
                    // encounter has reached action 5.
                    if (gameMode == 0
                            && currentLevel == LevelData.stageTimes[currentWorld].length - 1
                            && stage == LevelData.stageTimes[currentWorld][currentLevel].length - 1) {
                        Encounter.runPhase(0);
                        timeLimit = 0x1388;
                        targetTime = 0x1388;
                    }
                    {
                    	MainCanvas.clearCommands();
                        MainCanvas.setCommand(9, 0);
                        if (gameMode == 2) {
                            MainCanvas.setCommand(14, 0);
                        }
                        PlayerController.playAnimation(1);
                    }
                    break;
                case 8:
                    MainCanvas.clearCommands();
                    if (gameMode == 2) {
                        MainCanvas.setCommand(14, 0);
                    }
                    PlayerController.playAnimation(10);
                    break;
                case 9:
                    Camera.finishScroll();
                    break;
                case 10:
                    // Mode 0 results: add the score to the total, keep the best score, and rate
                    // the run 1 to 3 with levelStars keeping the highest rating seen.
                    if (gameMode == 0) {
                        GameView.totalScore += GameView.score;
                        GameView.bestScores[currentWorld][currentLevel] = Math.max(
                                GameView.bestScores[currentWorld][currentLevel], GameView.score);
                        GameView.difficultyLevel = 1;
                        // Example: with levelParams columns 1 and 2 at 500 and 1000, a score of
                        // 400 rates 1, 700 rates 2, and 1000 rates 3.
                        if (GameView.score >= LevelData.levelParams[currentWorld][currentLevel][2]) {
                            GameView.difficultyLevel = 3;
                        } else if (GameView.score >= LevelData.levelParams[currentWorld][currentLevel][1]) {
                            GameView.difficultyLevel = 2;
                        }
                        GameView.levelStars[currentWorld][currentLevel] = Math.max(
                                GameView.levelStars[currentWorld][currentLevel], GameView.difficultyLevel);
                        GameView.openScreen(3);
                        // If this is not the world's last level and it sits at the frontier, the
                        // next level is unlocked with its stars cleared, and exitRequested makes
                        // state 10 move on to it. The break skips the world unlock below.
                        if (currentLevel + 1 < LevelData.stageTimes[currentWorld].length) {
                            if (currentWorld == unlockedWorld && currentLevel == unlockedLevel) {
                                unlockedLevel = Math.max(unlockedLevel, currentLevel + 1);
                                GameView.levelStars[currentWorld][unlockedLevel] = 0;
                                GameView.exitRequested = true;
                            }
                            break;
                        }
                        // The world's last level at the frontier unlocks level 0 of the next
                        // world. hasNext is false for the last two entries of stageTimes. When
                        // hasNext is true and this world's odd unlocked flag is still false,
                        // nextWorldFlag makes state 10 queue state 14.
                        if (currentWorld == unlockedWorld) {
                        	boolean hasNext = currentWorld < LevelData.stageTimes.length - 2;
                            if (hasNext) {
                                savedIndex = (currentWorld << 1) + 1;
                                nextWorldFlag = !GameController.unlocked[savedIndex];
                            }
                            unlockedLevel = 0;
                            unlockedWorld = currentWorld + 1;
                            GameView.levelStars[unlockedWorld][unlockedLevel] = 0;
                        }
                    } else if (gameMode == 1) {
                        // In mode 1 the best wave counts the stage index plus the completed loops
                        // kept in Camera.stepCount.
                        if (stage + Camera.stepCount > GameView.bestWave) {
                            GameView.bestWave = stage + Camera.stepCount;
                        }
                        GameView.openScreen(8);
                    } else if (gameMode == 2) {
                        GameView.openScreen(7);
                    }
                    break;
                case 11:
                    PlayerController.playAnimation(7);
                    GameView.openScreen(5);
                    break;
                case 12:
                    GameView.openScreen(7);
                    break;
                case 13: {
                    Camera.targetX = Camera.viewX + (Camera.viewWidth >> 1);
                    Camera.targetY = -Camera.toWorld(Camera.marker.getFrameHeight() >> 1);
                    int dist = Camera.worldToPixel(Camera.scrollY) - (Camera.marker.getFrameHeight() << 1);
                    clock.start(dist, 0x1f4, true, 4);
                    clock.offset = Camera.scrollY >> 10;
                    phase = 0;
                    break;
                }
                case 14:
                    GameView.openScreen(10);
                    break;
            }
            // The entry action has run. From the next call on, the per-frame test of this state
            // applies.
            lastState = pendingState;
            pendingState = -1;
            return false;
        }

        countdown -= dt;
        if (countdown < 0) countdown = 0;

        PlayerController.update(dt);
        Camera.update(dt);
        EntityPool.update(dt);
        EnemyManager.update(dt);
        Hud.update(dt);

        int dt2 = dt;
        // While Encounter.timer is positive, render() blinks the encounter. Here the timer only
        // counts down, clamped at 0.
        if (Encounter.timer > 0) {
            Encounter.timer -= dt2;
            if (Encounter.timer <= 0) Encounter.timer = 0;
        }

        // Encounter logic runs only while an encounter is active, that is, while lastAction is not
        // -1. A queued pendingAction is applied first, then lastAction picks the per-action step
        // for the current mode pair, and finally that pair's two sprites are advanced.
        if (Encounter.lastAction != -1) {
            if (Encounter.pendingAction >= 0) {
                Encounter.runPhase(Encounter.pendingAction);
            }
            switch (Encounter.mode) {
                case 0:
                case 4:
                    switch (Encounter.lastAction) {
                        case 0:
                            Encounter.runPhase(1);
                            break;
                        case 1:
                            if (Encounter.blinkOn > 0) {
                                Encounter.blinkOn -= dt2;
                                if (Encounter.blinkOn < 0) Encounter.blinkOn = 0;
                                // Action 1 moves the target toward endX/endY. The target is the
                                // end point minus Drawing.scale of the remaining blinkOn against
                                // blinkOff applied to the stored deltas. When blinkOn reaches 0
                                // the encounter returns to action 0.
                                Encounter.targetX = Encounter.endX
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaX);
                                Encounter.targetY = Encounter.endY
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaY);
                                if (Encounter.blinkOn == 0) {
                                    // In modes 0/4, finishing a move also costs the player a hit
                                    // once pathIndex is within two entries of the end of
                                    // LevelData.pathA.
                                    if (Encounter.pathIndex + 2 >= LevelData.pathA.length) {
                                        PlayerController.takeHit();
                                    }
                                    Encounter.runPhase(0);
                                }
                            }
                            // If the player enters state 6 while a delay is pending, the delay is
                            // cancelled, the player returns to animation 1, and action 1 restarts.
                            if (Encounter.delayTimer > 0 && PlayerController.state == 6) {
                                Encounter.delayTimer = 0;
                                PlayerController.playAnimation(1);
                                Encounter.runPhase(1);
                            }
                            if (Encounter.delayTimer > 0) {
                                Encounter.delayTimer -= dt2;
                                // Action 2 starts only if the delay runs out while the player's
                                // current state is enabled. A delay that ends while the state is
                                // disabled is dropped, because delayTimer is then no longer
                                // positive and is not tested again.
                                if (Encounter.delayTimer <= 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                    Encounter.delayTimer = 0;
                                    Encounter.runPhase(2);
                                }
                            }
                            break;
                        case 2:
                            // The beam's hit box is 0x4000 wide, centred on the encounter's
                            // horizontal middle, at the player's Y with the sprite's height. A hit
                            // puts the player in animation 6 for a delay of 0x3e8. If the player
                            // is still in state 6 when that delay ends, they take a hit.
                            if (PlayerController.state == 1
                                    && PlayerController.checkHit(
                                            Encounter.targetX + (Encounter.spanX >> 1) - 0x2000,
                                            PlayerController.playerY,
                                            0x4000,
                                            PlayerController.spriteHeight)) {
                                PlayerController.playAnimation(6);
                                Encounter.delayTimer = 0x3e8;
                            }
                            if (Encounter.delayTimer > 0) {
                                Encounter.delayTimer -= dt2;
                                if (Encounter.delayTimer <= 0) {
                                    Encounter.delayTimer = 0;
                                    Encounter.runPhase(1);
                                    if (PlayerController.state == 6) {
                                        PlayerController.playAnimation(1);
                                        PlayerController.takeHit();
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Action 3 moves the target down by dt times waitTimer, which drops by
                            // 10 every frame. When waitTimer goes below 0, a move from here to
                            // endX/endY is set up, the blink timer is started, and action 1
                            // resumes.
                            Encounter.targetY += dt2 * Encounter.waitTimer;
                            Encounter.waitTimer -= 10;
                            if (Encounter.waitTimer < 0) {
                                Encounter.waitTimer = 0;
                                Encounter.deltaX = Encounter.endX - Encounter.targetX;
                                Encounter.deltaY = Encounter.endY - Encounter.targetY;
                                Encounter.blinkOff = Encounter.blinkOn;
                                Encounter.timer = 0x384;
                                Encounter.runPhase(1);
                            }
                            break;
                        case 4:
                            if (Encounter.walkerSprite.isFinished()) {
                                Encounter.runPhase(5);
                            }
                            break;
                    }
                    Encounter.walkerSprite.advance(dt2);
                    Encounter.leftSprite.advance(dt2);
                    break;
                case 1:
                case 3:
                    switch (Encounter.lastAction) {
                        case 0:
                            Encounter.runPhase(1);
                            break;
                        case 1:
                            // Modes 1/3 skip the move while Encounter.reversed is set. The delay
                            // to action 2 still counts down during that time.
                            if (!Encounter.reversed && Encounter.blinkOn > 0) {
                                Encounter.blinkOn -= dt2;
                                if (Encounter.blinkOn < 0) Encounter.blinkOn = 0;
                                Encounter.targetX = Encounter.endX
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaX);
                                Encounter.targetY = Encounter.endY
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaY);
                                if (Encounter.blinkOn == 0) {
                                    Encounter.runPhase(0);
                                }
                            }
                            if (Encounter.delayTimer > 0) {
                                Encounter.delayTimer -= dt2;
                                if (Encounter.delayTimer <= 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                    Encounter.delayTimer = 0;
                                    Encounter.runPhase(2);
                                }
                            }
                            break;
                        case 2:
                            if (Encounter.rightSprite.isFinished()) {
                                // When the sprite finishes, an entity of kind 10 spawns at the
                                // left edge of the encounter if it is moving left (deltaX < 0),
                                // and at its right edge otherwise.
                                EntityPool.spawnEntity(-1,
                                        Encounter.targetX + (Encounter.deltaX < 0 ? 0 : Encounter.spanX),
                                        Encounter.targetY,
                                        10,
                                        0);
                                Encounter.delayTimer = 0;
                                Encounter.runPhase(1);
                            }
                            break;
                        case 3:
                            Encounter.targetY += dt2 * Encounter.waitTimer;
                            Encounter.waitTimer -= 10;
                            if (Encounter.waitTimer < 0) {
                                Encounter.waitTimer = 0;
                                Encounter.deltaX = Encounter.endX - Encounter.targetX;
                                Encounter.deltaY = Encounter.endY - Encounter.targetY;
                                Encounter.blinkOff = Encounter.blinkOn;
                                Encounter.timer = 0x384;
                                Encounter.runPhase(1);
                            }
                            break;
                        case 4:
                            if (Encounter.rightSprite.isFinished()) {
                                Encounter.runPhase(5);
                            }
                            break;
                    }
                    Encounter.rightSprite.advance(dt2);
                    Encounter.upSprite.advance(dt2);
                    break;
                case 2:
                case 5:
                    switch (Encounter.lastAction) {
                        case 0:
                            Encounter.runPhase(1);
                            break;
                        case 1:
                            if (Encounter.blinkOn > 0) {
                                Encounter.blinkOn -= dt2;
                                if (Encounter.blinkOn < 0) Encounter.blinkOn = 0;
                                Encounter.targetX = Encounter.endX
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaX);
                                Encounter.targetY = Encounter.endY
                                        - Drawing.scale(Encounter.blinkOn, Encounter.blinkOff, Encounter.deltaY);
                                if (Encounter.blinkOn == 0) {
                                    Encounter.runPhase(0);
                                }
                            }
                            // Modes 2/5 also run a second delay, which leads to action 7. Action 7
                            // waits on hitSprite to finish before moving to action 6, and action 6
                            // then returns to action 0.
                            if (Encounter.extraDelay > 0) {
                                Encounter.extraDelay -= dt2;
                                if (Encounter.extraDelay <= 0) {
                                    Encounter.extraDelay = 0;
                                    Encounter.runPhase(7);
                                }
                            }
                            if (Encounter.delayTimer > 0) {
                                Encounter.delayTimer -= dt2;
                                if (Encounter.delayTimer <= 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                    Encounter.delayTimer = 0;
                                    Encounter.runPhase(2);
                                    // Starting action 2 in modes 2/5 also spawns an entity of kind
                                    // 11 at the encounter's vertical middle.
                                    EntityPool.spawnEntity(-1,
                                            Encounter.targetX,
                                            Encounter.targetY + (Encounter.spanY >> 1),
                                            11,
                                            0);
                                }
                            }
                            break;
                        case 2:
                            if (Encounter.downSprite.isFinished()) {
                                Encounter.runPhase(1);
                            }
                            break;
                        case 3:
                            Encounter.targetY += dt2 * Encounter.waitTimer;
                            Encounter.waitTimer -= 10;
                            if (Encounter.waitTimer < 0) {
                                Encounter.waitTimer = 0;
                                Encounter.deltaX = Encounter.endX - Encounter.targetX;
                                Encounter.deltaY = Encounter.endY - Encounter.targetY;
                                Encounter.blinkOff = Encounter.blinkOn;
                                Encounter.timer = 0x384;
                                Encounter.runPhase(1);
                            }
                            break;
                        case 4:
                            if (Encounter.downSprite.isFinished()) {
                                Encounter.runPhase(5);
                            }
                            break;
                        case 6:
                            if (Encounter.hitSprite.isFinished()) {
                                Encounter.runPhase(0);
                            }
                            break;
                        case 7:
                            if (Encounter.hitSprite.isFinished()) {
                                Encounter.runPhase(6);
                            }
                            break;
                    }
                    Encounter.downSprite.advance(dt2);
                    Encounter.hitSprite.advance(dt2);
                    break;
            }
        }

        Drawing.updateParticles(dt);

        // Per-frame test of the current state. Each case waits for its condition and then queues
        // the next state through pendingState.
        switch (lastState) {
            case 0:
                // On the first stage, mode 1 and a skipped intro in mode 0 jump straight to states
                // 5 and 6 with the camera at the bottom. Otherwise the opening pan runs, first
                // through state 2 when the world's even unlocked flag is still false and
                // GameController.started is set. Later stages go straight to state 5.
                if (stage == 0) {
                    if (gameMode == 1) {
                        Camera.scrollY = Camera.maxScrollY;
                        pendingState = 5;
                        PlayerController.playAnimation(8);
                    } else if (gameMode == 0 && introSkipped) {
                        Camera.scrollY = Camera.maxScrollY;
                        pendingState = 6;
                        PlayerController.playAnimation(8);
                    } else {
                        boolean hasNext = currentWorld < LevelData.stageTimes.length - 2;
                        boolean storyUnseen = false;
                        savedIndex = currentWorld << 1;
                        if (hasNext) {
                            storyUnseen = !GameController.unlocked[savedIndex];
                        }
                        if (storyUnseen && GameController.started) {
                            pendingState = 2;
                        } else {
                            pendingState = 1;
                        }
                    }
                } else {
                    pendingState = 5;
                }
                break;
            case 1:
                // The pan moves Camera.targetX until the slider finishes. The next frame then
                // queues state 3, so the pan's last frame is always followed by one idle frame.
                if (phase == 0) {
                    if (!clock.isFinished()) {
                        Camera.targetX = clock.currentPosition() << 10;
                    } else {
                        phase++;
                    }
                } else if (phase == 1) {
                    pendingState = 3;
                }
                break;
            case 2:
                // State 2's entry opened screen 9. One frame later its flag is marked seen, and
                // the pan to state 1 follows.
                GameController.unlocked[savedIndex] = true;
                pendingState = 1;
                break;
            case 3:
                if (PlayerController.finished) {
                    pendingState = 4;
                }
                break;
            case 4:
                // Scrolls down with the slider, then snaps to maxScrollY so rounding in the slider
                // cannot leave the view short.
                if (!clock.isFinished()) {
                    Camera.scrollY = clock.currentPosition() << 10;
                } else {
                    Camera.scrollY = Camera.maxScrollY;
                    pendingState = 5;
                }
                break;
            case 5:
                if (!clock.isFinished()) {
                    Camera.scrollY = clock.currentPosition() << 10;
                }
                if (PlayerController.finished) {
                    Camera.centerTarget();
                    pendingState = 6;
                }
                break;
            case 6:
                if (GameView.currentMenu == null) {
                    pendingState = 7;
                }
                break;
            case 7:
                // Modes 0 and 1 play timed spawning. Mode 2 instead waits for Dialog.update() to
                // report that it is done.
                if (gameMode == 0 || gameMode == 1) {
                    if (!Encounter.busy) {
                        // Because of short-circuit evaluation, spawnBudget counts down only while
                        // time remains and no encounter is busy. timeLimit itself keeps falling
                        // below.
                        if (timeLimit > 0 && (spawnBudget -= dt) < 0) {
                            int wave = LevelData.stageTimes[currentWorld][currentLevel][stage][1];
                            int variance = LevelData.stageTimes[currentWorld][currentLevel][stage][2];
                            if (gameMode == 1) {
                                int progress = Camera.stepCount;
                                // In mode 1 the interval and variance are scaled to a percentage
                                // worked out from the loop count. The loop count is clamped at
                                // 0x3c, so after 60 loops the pace stops changing.
                                if (progress > 0x3c) progress = 0x3c;
                                int percent = Drawing.scale(0x3c - progress, 0x3c, 0x46) + 30;
                                wave = Drawing.scale(percent, 100, wave);
                                variance = Drawing.scale(percent, 100, variance);
                            }
                            // The interval is the base value, plus a random amount drawn up to the
                            // variance, minus half the variance.
                            int spawnTime = wave + Drawing.nextRandom(variance) - (variance >> 1);
                            spawnBudget += spawnTime;
                            int total = 0;
                            for (int i = 0; i < LevelData.spawnRates[currentWorld][currentLevel][stage].length; ++i) {
                                total += LevelData.spawnRates[currentWorld][currentLevel][stage][i];
                            }
                            int[] spawnedLimits = new int[10];
                            // Each type's share is Drawing.scale of its spawns against all spawns,
                            // over the rate total. Before the first spawn every share is 0, so
                            // only types with a rate of 0 are rejected.
                            if (spawnedCount > 0) {
                                for (int i = 0; i < spawnedLimits.length; ++i) {
                                    spawnedLimits[i] = Drawing.scale(hitCounts[i], spawnedCount, total);
                                }
                            }
                            // re-roll until the type has a rate and is not above its share
                            int pick;
                            // At least one of the ten rates must be positive and within its share,
                            // or this loop never ends.
                            do {
                                pick = Drawing.nextRandom(10);
                            } while (LevelData.spawnRates[currentWorld][currentLevel][stage][pick] <= 0
                                    || spawnedLimits[pick] > LevelData.spawnRates[currentWorld][currentLevel][stage][pick]);
                            
                            // X is viewX plus 0x4000 plus a random value drawn over viewWidth less
                            // twice 0x4000. Y is a fixed offset below viewY. Slot -1 is passed to
                            // EnemyManager.spawn.
                            int spawnX = Camera.viewX + Drawing.nextRandom(Camera.viewWidth - (0x4000 << 1)) + 0x4000,
                            		spawnY = Camera.viewY + Camera.spawnOffsetY,
                            		spawnId = pick,
                            		slot = -1;
                            // Only a spawn that EnemyManager accepts is counted, so failed spawns
                            // do not distort the type mix.
                            if (EnemyManager.spawn(slot, spawnX, spawnY, spawnId) >= 0) {
                                ++spawnedCount;
                                ++hitCounts[pick];
                            }
                        } else if (timeLimit - spawnBudget <= 0 && EnemyManager.activeCount == 0) {
                            EntityPool.removeHostile();
                        }
                    }
                    timeLimit -= dt;
                    if (timeLimit < 0) timeLimit = 0;
                    boolean b;
                    // The stage ends when the time is out, no enemies are left, and either no
                    // encounter is busy or the busy encounter has reached action 5.
                    if ((timeLimit == 0 && EnemyManager.activeCount == 0) && 
                    		((Encounter.busy && Encounter.lastAction == 5) || !Encounter.busy)) {
                    	b = true;
                    } else {
                    	b = false;
                    }
                    if (b) {
                        pendingState = 8;
                    }
                    // Checked after the stage-end test, so losing the last life wins over
                    // finishing the stage in the same frame.
                    if (lives == 0) {
                        pendingState = 11;
                    }
                } else if (gameMode == 2 && Dialog.update(dt)) {
                    pendingState = 8;
                }
                break;
            case 8:
                if (PlayerController.finished) {
                    pendingState = 9;
                }
                break;
            case 9:
                // Moves to the next stage through state 0. After the last stage, modes 0 and 2
                // play the ending scroll (state 13), and mode 1 counts a loop and starts over at
                // the current stage index.
                if (stage + 1 < LevelData.stageTimes[currentWorld][currentLevel].length) {
                    int nextStage = stage + 1;
                    stage = nextStage;
                    pendingState = 0;
                } else {
                    switch (gameMode) {
                        case 0:
                        case 2:
                            pendingState = 13;
                            break;
                        case 1:
                            Camera.stepCount += 1;
                            pendingState = 0;
                            break;
                    }
                }
                break;
            case 10:
                if (GameView.currentMenu == null) {
                    // Runs after the results menu has closed. In mode 0, exitRequested moves to
                    // the next level and queues state 0 with levelStarted set, so that level
                    // starts with a full reset.
                    if (gameMode == 0) {
                        if (GameView.exitRequested) {
                            currentLevel += 1;
                            levelStarted = true;
                            pendingState = 0;
                        } else if (unlockedLevel == 0 && unlockedWorld > 0 && !atFrontier) {
                            currentWorld += 1;
                        }
                        // Unless nextWorldFlag queues state 14, this returns true right away and
                        // leaves any state 0 queued above pending for the next call.
                        if (nextWorldFlag) {
                            pendingState = 14;
                        } else if (!nextWorldFlag) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                break;
            case 11:
                // After the game-over menu closes, mode 1 goes on to the results state. The other
                // modes return true.
                if (GameView.currentMenu == null) {
                    if (gameMode == 1) {
                        pendingState = 10;
                    } else {
                        return true;
                    }
                }
                break;
            case 12:
                return true;
            case 13:
                // Phase 0 scrolls the camera with the slider, then starts animation 12. Phase 1
                // waits for it, then starts animation 13. Phase 2 waits for that animation to
                // finish.
                if (phase == 0) {
                    if (!clock.isFinished()) {
                        Camera.scrollY = clock.currentPosition() << 10;
                    } else {
                        PlayerController.playAnimation(12);
                        phase++;
                    }
                } else if (phase == 1) {
                    if (PlayerController.finished) {
                        PlayerController.playAnimation(13);
                        phase++;
                    }
                } else if (phase == 2) {
                    if (PlayerController.finished) {
                        // Camera.arrived makes this a one-shot. Mode 2 goes straight to results;
                        // the other modes first open screen 6 and wait for it to close.
                        if (!Camera.arrived) {
                            if (gameMode == 2) {
                                pendingState = 10;
                            } else {
                                GameView.openScreen(6);
                            }
                            Camera.arrived = true;
                        } else if (GameView.currentMenu == null) {
                            pendingState = 10;
                        }
                    }
                }
                break;
            case 14:
                // Marks this world's odd unlocked flag as seen, sets GameView.inTransition, and
                // hands control back.
                GameView.inTransition = true;
                GameController.unlocked[savedIndex] = true;
                return true;
        }
        return false;
    }

    /**
     * Places the timer icon, then draws the frame back to front: camera, player, enemy drops and
     * four enemy layers, the encounter, targets, entities, special effects, particles, the overlay
     * unless levelType is 7, the HUD, and the dialog in mode 2.
     */
    public static void render(Graphics g) {
        // While the player enters a later stage (state 5), the icon follows the player. Otherwise
        // it sits at the top of the view, placed by Drawing.scale of timeLimit against targetTime
        // over the view width in pixels, then shifted back by 10.
        if (lastState == 5 && stage != 0) {
            PlayerController.iconX = PlayerController.playerX + 0x4000;
            PlayerController.iconY = PlayerController.playerY + 0x4000 + 4;
        } else {
            PlayerController.iconX = Camera.viewX
                    + (Drawing.scale(timeLimit, targetTime, Camera.viewWidth >> 10) << 10);
            PlayerController.iconY = Camera.viewY;
        }

        Camera.render(g);
        PlayerController.drawPlayer(g);
        EnemyManager.drawDrops(g);
        EnemyManager.draw(g, 0);
        EnemyManager.draw(g, 1);
        EnemyManager.draw(g, 2);
        EnemyManager.draw(g, 3);

        // While Encounter.timer is positive, the encounter shows only in the second half of each
        // 100-unit cycle. For example, a timer of 930 hides it (930 % 100 = 30) and 960 shows it.
        if (Encounter.lastAction != -1 && (Encounter.timer <= 0 || Encounter.timer % 100 >= 50)) {
            switch (Encounter.mode) {
                case 0:
                case 4: {
                    int rx = Encounter.targetX + (Encounter.spanX >> 1);
                    int ry = Encounter.targetY + (Encounter.spanY >> 1);
                    int sx = Camera.toScreenX(rx);
                    int sy = Camera.toScreenY(ry);
                    Encounter.walkerSprite.draw(g, sx, sy);
                    if (Encounter.lastAction == 2) {
                        // During action 2, copies of leftSprite are stacked upward from the
                        // walker's beam offset, one frame height apart, until they pass the top of
                        // the screen.
                        for (int waveY = sy + Encounter.beamOffsetY;
                                waveY > 0;
                                waveY -= Encounter.leftSprite.getFrameHeight()) {
                            Encounter.leftSprite.draw(g, sx + Encounter.beamOffsetX, waveY);
                        }
                    }
                    break;
                }
                case 1:
                case 3: {
                    int rx = Encounter.targetX + (Encounter.spanX >> 1);
                    int ry = Encounter.targetY + (Encounter.spanY >> 1);
                    int sx = Camera.toScreenX(rx);
                    int sy = Camera.toScreenY(ry);
                    Encounter.rightSprite.draw(g, sx, sy);
                    // The overlay sprite is drawn only for actions below 4. From action 4 on, only
                    // rightSprite shows.
                    if (Encounter.lastAction < 4) {
                        Encounter.upSprite.draw(g, sx, sy);
                    }
                    break;
                }
                case 2:
                case 5: {
                    int rx = Encounter.targetX + (Encounter.spanX >> 1);
                    int ry = Encounter.targetY + (Encounter.spanY >> 1);
                    int sx = Camera.toScreenX(rx);
                    int sy = Camera.toScreenY(ry);
                    // During actions 6 and 7, hitSprite draws over the body. The body shows only
                    // while hitSprite is on frame 4 or below in action 7, and on frame 4 or above
                    // in action 6.
                    if (Encounter.lastAction == 7 || Encounter.lastAction == 6) {
                        if (Encounter.lastAction == 7 && Encounter.hitSprite.getCurrentFrame() <= 4) {
                            Encounter.downSprite.draw(g, sx, sy);
                        } else if (Encounter.lastAction == 6 && Encounter.hitSprite.getCurrentFrame() >= 4) {
                            Encounter.downSprite.draw(g, sx, sy);
                        }
                        Encounter.hitSprite.draw(g, sx, sy);
                    } else {
                        Encounter.downSprite.draw(g, sx, sy);
                    }
                    break;
                }
            }
        }

        PlayerController.drawTarget(g);
        EntityPool.render(g);
        PlayerController.drawSpecial(g);
        Drawing.drawParticles(g);

        if (levelType != 7) {
            Camera.drawOverlay(g);
        }

        Hud.render(g);
        if (gameMode == 2) {
            Dialog.paint(g);
        }
    }

    /**
     * Passes the fire input to the player controller.
     */
    public static void fire() {
        PlayerController.tryThrow();
    }

    /**
     * Rolls a drop type for position x, y. Type id 10 is re-rolled while the player has all 3
     * lives, so it is never dropped at full lives. Every re-roll still counts toward the drop
     * shares, and an id of 0 spawns nothing.
     */
    public static void dropItem(int x, int y) {
        lastResult = pickSpawnType();
        if (lastResult == 10 && lives == 3) {
            while (lastResult == 10) {
                lastResult = pickSpawnType();
            }
        }
        if (lastResult != 0) {
            EntityPool.spawn(x, y, 5);
        }
    }

    /**
     * Picks a drop type index at random. It rejects types with zero weight and types whose share
     * of past picks, scaled to 100 by Drawing.scale, already exceeds their weight. It then counts
     * the pick and returns the type's id from LevelData.typeIds, not its index.
     */
    private static int pickSpawnType() {
        // Before any pick every limit is 0, so the first pick rejects only zero-weight types. At
        // least one weight in the stage's row must be positive, or the loop never ends.
        int[] spawnLimits = new int[LevelData.typeWeights[0][0][0].length];
        if (totalSpawned > 0) {
            for (int i = 0; i < spawnLimits.length; ++i) {
                spawnLimits[i] = Drawing.scale(typeCounts[i], totalSpawned, 100);
            }
        }
        int pick;
        do {
            pick = Drawing.nextRandom(LevelData.typeWeights[0][0][0].length);
        } while (LevelData.typeWeights[currentWorld][currentLevel][stage][pick] <= 0
                || spawnLimits[pick] > LevelData.typeWeights[currentWorld][currentLevel][stage][pick]);
        ++totalSpawned;
        ++typeCounts[pick];
        return LevelData.typeIds[pick];
    }

    /**
     * Resets only the frontier and the current position. Stars, best scores and the unlocked flags
     * are left unchanged.
     */
    public static void resetProgress() {
        unlockedWorld = 0;
        unlockedLevel = 0;
        currentWorld = 0;
        currentLevel = 0;
    }

	/**
	 * Writes the frontier world, then the level. loadState must read them back in the same order.
	 */
	public static void saveState(DataBuffer buf) {
		buf.writeInt(unlockedWorld);
		buf.writeInt(unlockedLevel);
	}

	public static void loadState(DataBuffer buf) {
		unlockedWorld = buf.readInt();
		unlockedLevel = buf.readInt();
	}

}
