/*
 * Drives one player entity through static state: a state number set by playAnimation, positions in
 * fixed-point world units, and countdown timers for temporary effects. setupStage loads sprites in
 * steps 0, 1 and 2, initStateFlags and reset prepare a round, and update takes elapsed time to
 * tick timers, move the player for its state and advance the sprites, after which drawPlayer,
 * drawSpecial and drawTarget render it. Scripted states move along two Slider motions whose offset
 * is the start position shifted right by 10 bits; update shifts the motion's position back left by
 * 10. triggerAction, hitByShot, takeHit and tryThrow feed events in, most of them ignored when
 * stateEnabled is false for the current state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerController {

    public static int playerX;
    public static int playerY;
    public static int spriteWidth;
    public static int spriteHeight;
    /**
     * Either -1 or 1; the sign of horizontal motion, and it picks the even mode of each left/right
     * animation pair when negative.
     */
    private static int direction;
    /**
     * Multiplier in the running movement: 100 normal, 50 half, 0 stopped, 160 boosted; any non-100
     * value is tied to boostTimer, which restores 100 on expiry.
     */
    public static int speed;
    /**
     * Values 0 to 3; passed as the spawn kind when a throw completes and chooses the template
     * drawTarget shows.
     */
    private static int attackType;
    /**
     * Countdown in state 0; when it reaches zero or below, update moves to state 1.
     */
    private static int spawnTimer;
    private static Sprite playerSprite;
    public static int state;
    public static int boostTimer;
    private static int shieldTimer;
    private static int rapidFireTimer;
    private static int slowTimer;
    private static int flashTimer;
    /**
     * Advances by 120 per unit of delta and wraps at 65536 before being fed to SinTable.sinFixed
     * for the hit flash.
     */
    private static int flashPhase;
    public static boolean finished;
    /**
     * One flag per state 0 to 13, indexed by state; false blocks hits, actions and the animation
     * refresh when a timer expires.
     */
    public static boolean[] stateEnabled;
    /**
     * Drives horizontal motion in scripted states; start receives a distance in positions shifted
     * right by 10, and offset receives the start position in the same units.
     */
    private static final Slider xMotion = new Slider();
    private static final Slider yMotion = new Slider();
    /**
     * Set when a throw or fall finishes; the next exit from state 0 reverses direction and clears
     * it.
     */
    private static boolean landed;
    /**
     * Ensures state 3 spawns its entity only once per entry.
     */
    private static boolean waveSpawned;
    /**
     * Loop count of the last rapid-fire shot, so at most one shot is spawned per animation loop.
     */
    private static int lastShotLoop;
    private static Sprite effectSprite;
    public static int iconX;
    public static int iconY;
    private static Sprite hudSprite;
    private static Sprite backSprite;
    /**
     * Item 0 of the player sprite, used as the offset where shots and held items appear.
     */
    private static Anchor anchor;
    private static Sprite leftEffect;
    private static Sprite rightEffect;
    private static boolean effectsActive;
    private static int effectX;
    private static int effectY;
    private static Sprite shieldSprite;
    /**
     * Bottom edge of the player when state 9 begins; drawPlayer clips to it during state 9.
     */
    private static int markerY;
    /**
     * Every sprite made by createSprite, so releaseSprites can free them together.
     */
    private static Vector allSprites;

    /**
     * n selects a loading step: 0 the player animations, 1 the HUD and back sprites, 2 the
     * landing, shield and effect sprites; other values do nothing. update uses sprites from all
     * three steps, so all must run before it.
     */
    public static void setupStage(int n) {
        if (n == 0) {
            playerSprite = createSprite(
                new int[]{
                    0x20020, 0x20021, 0x20022, 0x20023, 0x2002B, 0x2002C, 0x2002D, 0x20024,
                    0x20025, 0x20027, 0x2002A, 0x20026, 0x20028, 0x2002F, 0x2002E, 0x2006D,
                    0x20072, 0x20070, 0x20071, 0x2006F, 0x30022, 0x3001D, 0x30020, 0x30024,
                    0x3001F, 0x3001E, 0x30004, 0x30021
                },
                true
            );
            return;
        }
        if (n == 1) {
            loadHudSprite();
            backSprite = createSpriteById(-1);
            return;
        }
        if (n != 2) {
            return;
        }
        leftEffect  = createSpriteById(0x2007E);
        rightEffect = createSpriteById(0x2007F);
        shieldSprite  = createSpriteById(0x30007);
        effectSprite  = createSpriteById(0x30027);
    }

    public static void loadHudSprite() {
        // The old sprite reference is dropped and gc requested before loading, giving its memory a
        // chance to be reclaimed first.
        hudSprite = null;
        System.gc();
        int modelId = -1;
        // The level's fifth parameter chooses the model; a value outside 0 to 5 leaves modelId at
        // -1.
        switch (LevelData.levelParams[LevelManager2.currentWorld][LevelManager2.currentLevel][4]) {
            case 0: modelId = 0x20030; break;
            case 1: modelId = 0x3005E; break;
            case 2: modelId = 0x30061; break;
            case 3: modelId = 0x30060; break;
            case 4: modelId = 0x3005F; break;
            case 5: modelId = 0x30062; break;
        }
        hudSprite = createSpriteById(modelId);
    }

    /**
     * Also nulls stateEnabled, so initStateFlags must run again before update, takeHit or any
     * event method.
     */
    public static void releaseSprites() {
        if (allSprites != null) {
            for (int i = 0; i < allSprites.size(); i++) {
                ((Sprite) allSprites.elementAt(i)).release();
            }
            allSprites = null;
        }
        playerSprite  = null;
        hudSprite     = null;
        backSprite    = null;
        leftEffect    = null;
        rightEffect   = null;
        effectSprite  = null;
        shieldSprite  = null;
        stateEnabled  = null;
        anchor        = null;
    }

    /**
     * The array is reused when present; states 0 to 3 start enabled and 4 to 13 disabled.
     */
    public static void initStateFlags() {
        if (stateEnabled == null) {
            stateEnabled = new boolean[14];
        } else {
            for (int i = 0; i < 14; i++) {
                stateEnabled[i] = false;
            }
        }
        stateEnabled[0] = true;
        stateEnabled[1] = true;
        stateEnabled[2] = true;
        stateEnabled[3] = true;
    }

    public static void reset() {
        // Width 0x8000 and height 0x10000 are 32 and 64 in the units the motions use after
        // shifting right by 10.
        spriteWidth  = 0x8000;
        spriteHeight = 0x10000;
        if (LevelManager2.stage == 0) {
            // In stage 0 the left edge is placed at the area centre and the bottom on groundY;
            // with areaX 0 and areaWidth 0x40000, playerX is 0x20000.
            playerX = Camera.areaX + (Camera.areaWidth >> 1);
            playerY = Camera.groundY - spriteHeight;
        }
        direction  = -1;
        speed      = 100;
        attackType = 0;
        boostTimer    = 0;
        shieldTimer   = 0;
        rapidFireTimer = 0;
        slowTimer     = 0;
        flashTimer    = 0;
        flashPhase    = 0;
        finished      = false;
        landed        = false;
        effectsActive = false;
        // Leaves the player in state -1, the idle pose, with every timer cleared.
        playAnimation(-1);
    }

    // Switches to the given state, choosing its animation and starting its motion.
    public static void playAnimation(int animState) {
        switch (animState) {
            case -1: // idle
                // Only the pose changes here; no timer or motion is started.
                playerSprite.setMode(direction < 0 ? 0 : 1, 0, false);
                break;

            case 0:
                // update stays in state 0 for 250 units of delta before running resumes.
                spawnTimer = 250;
                break;

            case 1: // normal moving
                // The first matching effect wins: rapid fire, slow, stopped, half speed, boosted,
                // shield, plain; a slowed player at half speed shows the slow pose.
                if (rapidFireTimer > 0) {
                    playerSprite.setMode(5, -1, true);
                    // Differs from the recorded count, so update fires on the first loop it sees.
                    lastShotLoop = -1;
                } else if (slowTimer > 0) {
                    playerSprite.setMode(direction < 0 ? 22 : 23, -1, false);
                } else if (boostTimer > 0 && speed == 0) {
                    playerSprite.setMode(direction < 0 ? 20 : 21, -1, false);
                } else if (boostTimer > 0 && speed == 50) {
                    playerSprite.setMode(direction < 0 ? 24 : 25, -1, false);
                } else if (boostTimer > 0 && speed > 100) {
                    playerSprite.setMode(direction < 0 ? 8 : 9, -1, false);
                } else if (shieldTimer > 0) {
                    playerSprite.setMode(direction < 0 ? 16 : 17, -1, false);
                } else {
                    playerSprite.setMode(direction < 0 ? 0 : 1, -1, false);
                }
                break;

            case 2:
                if (boostTimer > 0 && speed > 100) {
                    playerSprite.setMode(direction < 0 ? 10 : 11, 1, false);
                } else if (shieldTimer > 0) {
                    playerSprite.setMode(direction < 0 ? 18 : 19, 1, false);
                } else {
                    playerSprite.setMode(direction < 0 ? 2 : 3, 1, false);
                }
                break;

            case 3:
                boostTimer     = 0;
                slowTimer      = 0;
                speed          = 100;
                shieldTimer    = 0;
                rapidFireTimer = 0;
                slowTimer      = 0;
                flashTimer     = 0;
                flashPhase     = 0;
                playerSprite.setMode(12, 1, false);
                waveSpawned = false;
                break;

            case 4:
                playerSprite.setMode(4, 0, false);
                boostTimer     = 0;
                slowTimer      = 0;
                shieldTimer    = 0;
                rapidFireTimer = 0;
                speed          = 100;
                // The motion covers minus the height, e.g. -64 for 0x10000, from playerY; update
                // snaps to standing on groundY once it ends.
                int fromY = -(spriteHeight >> 10);
                int toY   = playerY >> 10;
                yMotion.start(fromY, 1000, true, 3);
                yMotion.offset = toY;
                finished = false;
                break;

            case 5:
                boostTimer     = 0;
                slowTimer      = 0;
                shieldTimer    = 0;
                rapidFireTimer = 0;
                speed          = 100;
                playerSprite.setMode(15, 2, false);
                // The last argument is twice the duration of the pose just set.
                EntityPool.spawnEntity(-1,
                    playerX + (spriteWidth >> 1),
                    playerY + spriteHeight,
                    20,
                    playerSprite.getDuration() * 2);
                break;

            case 6:
                playerSprite.setMode(direction < 0 ? 26 : 27, -1, false);
                break;

            case 7:
                EntityPool.removeHostile();
                playerSprite.setMode(7, 1, false);
                // direction 1 gives 16384, times 3 is 49152, shifted right 10 is 48 units
                // sideways.
                int dx10 = direction << 14;
                dx10 = dx10 * 3 >> 10;
                // The target is below the floor by the full height; dy10 is the vertical distance
                // to it from the current position.
                int targetY2 = Camera.groundY + Camera.floorDepth + spriteHeight;
                int dy10 = targetY2 - playerY;
                dy10 >>= 10;
                xMotion.start(dx10, 1500, true, 0);
                yMotion.start(dy10, 1500, true, 1);
                xMotion.offset = playerX >> 10;
                yMotion.offset = playerY >> 10;
                break;

            case 8:
                // In mode 1, or mode 0 after the intro was skipped, the player is first placed at
                // the area centre, entryHeight above ground, and the skip flag is consumed.
                if (LevelManager2.gameMode == 1 ||
                    (LevelManager2.gameMode == 0 && LevelManager2.introSkipped)) {
                    LevelManager2.introSkipped = false;
                    playerX = Camera.areaX + (Camera.areaWidth >> 1);
                    playerY = Camera.groundY - Camera.entryHeight;
                }
                playerSprite.setMode(13, 1, false);
                playerSprite.restart(1);
                // Moves to the area's right edge minus the width, ending with the bottom on
                // groundY.
                int moveTargetX = Camera.areaX + Camera.areaWidth - spriteWidth;
                int dx12 = moveTargetX - playerX;
                dx12 >>= 10;
                int moveTargetY = Camera.groundY - playerY - spriteHeight;
                int dy12 = moveTargetY;
                dy12 >>= 10;
                xMotion.start(dx12, 1500, true, 2);
                yMotion.start(dy12, 1000, true, 0);
                xMotion.offset = playerX >> 10;
                yMotion.offset = playerY >> 10;
                finished = false;
                break;

            case 9:
                playerSprite.setMode(6, 0, false);
                // Captured before the stage 0 reposition so the clip uses the bottom edge at
                // entry.
                markerY = playerY + spriteHeight;
                if (LevelManager2.stage == 0) {
                    playerX = Camera.areaX + (Camera.areaWidth >> 1);
                    playerY = Camera.groundY + Camera.floorDepth;
                }
                int playerTargetX = Camera.areaX + Camera.areaWidth - spriteWidth;
                int dx11 = playerTargetX - playerX;
                dx11 >>= 10;
                int playerTargetY = Camera.groundY - spriteHeight;
                int dy11 = playerTargetY - playerY;
                dy11 >>= 10;
                xMotion.start(dx11, 1500, true, 0);
                yMotion.start(dy11, 1500, true, 5);
                xMotion.offset = playerX >> 10;
                yMotion.offset = playerY >> 10;
                finished = false;
                break;

            case 10:
                direction = -1;
                playerSprite.setMode(4, 0, false);
                // Subtraction binds tighter than the shift, so startX is (playerX - areaX - 16384)
                // >> 10; moving by -startX ends at areaX + 16384, where update snaps the player.
                // With playerX = areaX + 0x20000, startX is 112.
                int startX = playerX - Camera.areaX - 16384 >> 10;
                int startY = spriteHeight >> 10;
                xMotion.start(-startX, 1000, true, 2);
                yMotion.start(-startY, 750, true, 3);
                xMotion.offset = playerX >> 10;
                yMotion.offset = playerY >> 10;
                finished = false;
                break;

            case 11:
                playerX = Camera.targetX + Camera.targetOffsetX;
                playerY = Camera.targetY + Camera.targetOffsetY - spriteHeight;
                playerSprite.setMode(13, 1, false);
                playerSprite.restart(0);
                // One eighth of the area width; 0x40000 gives 0x8000, 32 units.
                int exitDX = Camera.areaWidth >> 3;
                int dxExit = exitDX >> 10;
                xMotion.start(dxExit, 1250, true, 2);
                xMotion.offset = playerX >> 10;
                int exitDY = -Camera.ceilingY + (spriteHeight << 1);
                int dyExit = exitDY >> 10;
                // Negated so the player moves up by the ceiling distance plus twice the height.
                yMotion.start(-dyExit, 1000, true, 2);
                yMotion.offset = playerY >> 10;
                finished = false;
                break;

            case 12:
                playerSprite.setMode(14, 1, false);
                playerSprite.restart(0);
                // The shift by 1 applies to the whole difference, so the motion covers half the
                // horizontal distance to the target.
                int escDX = Camera.targetX + Camera.targetOffsetX - playerX >> 1;
                escDX >>= 10;
                xMotion.start(escDX, 1000, true, 1);
                xMotion.offset = playerX >> 10;
                // Includes the play area height in world units plus the player height, negated
                // below so the player rises off the top.
                int escDY = playerY - Camera.targetY + Camera.targetOffsetY + Camera.toWorldY(MainCanvas.getPlayAreaHeight()) + spriteHeight;
                escDY >>= 10;
                yMotion.start(-escDY, 1000, true, 2);
                yMotion.offset = playerY >> 10;
                finished = false;
                break;

            case 13:
                playerSprite.setMode(14, 1, false);
                playerSprite.restart(1);
                // The shift applies to the whole difference, so the motion covers the full
                // distance to the target.
                int winDX = Camera.targetX + Camera.targetOffsetX - playerX >> 10;
                xMotion.start(winDX, 1500, true, 2);
                xMotion.offset = playerX >> 10;
                int winDY = playerY - Camera.targetY + Camera.targetOffsetY + spriteHeight >> 10;
                yMotion.start(-winDY, 1500, true, 1);
                yMotion.offset = playerY >> 10;
                finished = false;
                break;
        }
        // Recorded for every value, including unlisted ones, which change nothing else.
        state = animState;
    }

    /**
     * Timers tick first and may call playAnimation, which changes state before the state switch
     * reads it; sprites are advanced last.
     */
    public static void update(int delta) {
        // Boost timer tick
        if (boostTimer > 0) {
            // Any speed change ends here, since half speed, stop and boost all use this timer;
            // speed returns to 100 and the pose is refreshed only in enabled states.
            boostTimer -= delta;
            if (boostTimer <= 0) {
                boostTimer = 0;
                speed      = 100;
                if (stateEnabled[state]) {
                    playerSprite.setMode(direction < 0 ? 0 : 1, -1, false);
                    playAnimation(1);
                }
            }
        }

        // Shield timer
        if (shieldTimer > 0) {
            shieldSprite.advance(delta);
            shieldTimer -= delta;
            if (shieldTimer <= 0) {
                shieldTimer = 0;
            }
        }

        // Rapid-fire timer
        if (rapidFireTimer > 0) {
            rapidFireTimer -= delta;
            if (rapidFireTimer <= 0) {
                rapidFireTimer = 0;
                if (stateEnabled[state]) {
                    playAnimation(1);
                }
            }
        }

        // Slow timer
        if (slowTimer > 0) {
            slowTimer -= delta;
            if (slowTimer <= 0) {
                slowTimer = 0;
                // Not refreshed during a throw, so state 2's animation is not replaced.
                if (stateEnabled[state] && state != 2) {
                    playAnimation(1);
                }
            }
        }

        // Spawn timer
        if (spawnTimer > 0) {
            // Can go below zero; state 0 tests for zero or less.
            spawnTimer -= delta;
        }

        // Flash color phase
        if (flashTimer > 0) {
            flashTimer -= delta;
            // With delta 20 the phase gains 2400 per update, so it wraps after about 546 units of
            // delta.
            flashPhase += delta * 120;
            if (flashPhase >= 65536) {
                flashPhase -= 65536;
            }
        }

        switch (state) {
            case 0:
                if (spawnTimer <= 0) {
                    if (landed) {
                        landed    = false;
                        direction = -direction;
                    }
                    playAnimation(1);
                }
                break;

            case 1: // normal running
                // With delta 20, speed 100 and direction -1, moveX is -2000; the move is allowed
                // while the player stays within a quarter width beyond either area edge, otherwise
                // it turns around without moving.
                int moveX = delta * speed * direction;
                if (playerX + moveX > Camera.areaX - (spriteWidth >> 2) &&
                    playerX + spriteWidth + moveX < Camera.areaX + Camera.areaWidth + (spriteWidth >> 2)) {
                    playerX += moveX;
                } else {
                    direction = -direction;
                    playAnimation(1);
                }
                if (rapidFireTimer > 0) {
                    // One shot of kind 4 per animation loop, spawned at the anchor converted from
                    // screen to world offset.
                    int loopCount = playerSprite.getLoopCount();
                    if (lastShotLoop != loopCount) {
                        anchor = playerSprite.getItem(0);
                        if (anchor != null) {
                            lastShotLoop = loopCount;
                            int cx = playerX + (spriteWidth >> 1) + Camera.toWorldX(anchor.x);
                            int cy = playerY + spriteHeight + Camera.toWorldY(anchor.y);
                            EntityPool.spawn(cx, cy, 4);
                        }
                    }
                }
                break;

            case 2:
                // When the throw animation finishes, the held item is spawned at the anchor,
                // attackType resets to 0, and landed makes the player turn after state 0.
                if (playerSprite.isFinished()) {
                    int ox = playerX + (spriteWidth >> 1);
                    int oy = playerY + spriteHeight;
                    anchor = playerSprite.getItem(0);
                    EntityPool.spawn(ox + Camera.toWorldX(anchor.x), oy + Camera.toWorldY(anchor.y), attackType);
                    attackType = 0;
                    landed     = true;
                    playAnimation(0);
                }
                break;

            case 3:
                if (playerSprite.isFinished()) {
                    boostTimer     = 0;
                    slowTimer      = 0;
                    shieldTimer    = 0;
                    rapidFireTimer = 0;
                    speed          = 100;
                    playAnimation(1);
                } else if (!waveSpawned && playerSprite.getCurrentFrame() == 1) {
                    EntityPool.spawn(playerX + (spriteWidth >> 1), playerY + spriteHeight, 17);
                    waveSpawned = true;
                }
                break;

            case 4:
                if (!yMotion.isFinished()) {
                    playerY = yMotion.currentPosition() << 10;
                    // Frame 0 is held for the first half of the fall and frame 1 for the second.
                    if (yMotion.elapsed < yMotion.duration >> 1) {
                        playerSprite.restart(0);
                    } else {
                        playerSprite.restart(1);
                    }
                } else {
                    // On landing the player snaps to ground, the two landing effects start at the
                    // screen position of its bottom centre, effects are cleared, and landed makes
                    // it turn after state 0.
                    playerY = Camera.groundY - spriteHeight;
                    Camera.onPlayerLanded();
                    EnemyManager.setFalling();
                    effectsActive = true;
                    effectX = Camera.toScreenX(playerX + (spriteWidth >> 1));
                    effectY = Camera.toScreenY(playerY + spriteHeight);
                    leftEffect.setMode(0, 1, true);
                    rightEffect.setMode(0, 1, true);
                    boostTimer     = 0;
                    slowTimer      = 0;
                    shieldTimer    = 0;
                    rapidFireTimer = 0;
                    speed          = 100;
                    landed         = true;
                    playAnimation(0);
                }
                break;

            case 5:
                if (playerSprite.isFinished()) {
                    boostTimer     = 0;
                    slowTimer      = 0;
                    shieldTimer    = 0;
                    rapidFireTimer = 0;
                    speed          = 100;
                    playAnimation(1);
                }
                break;

            case 7:
                // This state has no end check; it only follows the two motions.
                playerX = xMotion.currentPosition() << 10;
                playerY = yMotion.currentPosition() << 10;
                break;

            case 8:
                if (!yMotion.isFinished()) {
                    playerX = xMotion.currentPosition() << 10;
                    playerY = yMotion.currentPosition() << 10;
                } else {
                    playerX = Camera.areaX + Camera.areaWidth - spriteWidth;
                    playerY = Camera.groundY - spriteHeight;
                    // This branch repeats every update after the motion ends; the flag makes
                    // onPlayerLanded run once.
                    if (!finished) {
                        Camera.onPlayerLanded();
                        finished = true;
                    }
                }
                break;

            case 9:
                if (!yMotion.isFinished()) {
                    playerX = xMotion.currentPosition() << 10;
                    playerY = yMotion.currentPosition() << 10;
                } else {
                    playerX = Camera.areaX + Camera.areaWidth - spriteWidth;
                    playerY = Camera.groundY - spriteHeight;
                    finished = true;
                    playerSprite.setMode(4, 0, false);
                    // The state stays 9 after arrival, so later updates repeat this snap.
                    playerSprite.restart(6);
                }
                break;

            case 10:
                // The fall runs while repeatMode is 0; after landing, mode 4 is set with 1, and
                // later updates wait for that animation to finish.
                if (playerSprite.repeatMode == 0) {
                    if (!yMotion.isFinished()) {
                        playerX = xMotion.currentPosition() << 10;
                        playerY = yMotion.currentPosition() << 10;
                        if (yMotion.elapsed < yMotion.duration >> 1) {
                            playerSprite.restart(0);
                        } else {
                            playerSprite.restart(1);
                        }
                    } else {
                        playerX = Camera.areaX + 16384;
                        playerY = Camera.groundY - spriteHeight;
                        Camera.onPlayerLanded();
                        EnemyManager.setFalling();
                        playerSprite.setMode(4, 1, false);
                        playerSprite.restart(2);
                    }
                } else if (playerSprite.isFinished()) {
                    finished = true;
                }
                break;

            case 11:
            case 12:
            case 13:
                if (!yMotion.isFinished()) {
                    playerX = xMotion.currentPosition() << 10;
                    playerY = yMotion.currentPosition() << 10;
                } else {
                    // State -1 hides the player in drawPlayer and stops per-state logic.
                    state    = -1;
                    finished = true;
                }
                break;
        }

        // Advance all sprite animations
        playerSprite.advance(delta);
        effectSprite.advance(delta);
        hudSprite.advance(delta);
        backSprite.advance(delta);
        EntityPool.templates[0].advance(delta);
        EntityPool.templates[1].advance(delta);
        EntityPool.templates[2].advance(delta);
        EntityPool.templates[3].advance(delta);

        // Landing effects
        if (effectsActive) {
            leftEffect.advance(delta);
            rightEffect.advance(delta);
            // The effects stop when either one finishes.
            if (leftEffect.isFinished() || rightEffect.isFinished()) {
                effectsActive = false;
            }
        }
    }

    public static void drawPlayer(Graphics g) {
        // State -1 is hidden and state 7 is drawn by drawSpecial instead.
        if (state == -1 || state == 7) return;
        // The HUD sprite is skipped in the exit states and while frame index 4 is at frame 2.
        if (state != 9 && state != 12 && state != 13 && state != 11 &&
            (playerSprite.getFrameIndex() != 4 || playerSprite.getCurrentFrame() != 2)) {
            hudSprite.draw(g, Camera.toScreenX(iconX), Camera.toScreenY(iconY));
        }
        // In state 9 drawing is clipped to markerY; in state 8 or frame index 4 it is clipped at
        // groundY so the part below ground is hidden, and only that clip is reset after drawing.
        if (state == 9) {
            g.setClip(0, 0, MainCanvas.getScreenWidth(), Camera.toScreenY(markerY));
        } else if (state == 8 || playerSprite.getFrameIndex() == 4) {
            g.setClip(0, 0, MainCanvas.getScreenWidth(), Camera.toScreenY(Camera.groundY));
        }
        int drawX = Camera.toScreenX(playerX + (spriteWidth >> 1));
        int drawY = Camera.toScreenY(playerY + spriteHeight);
        if (flashTimer > 0) {
            // The flash value is shifted into bits 16 to 23 of 0xFF008080, the red channel;
            // restoreState undoes the tint afterwards.
            int flash = Drawing.scale(SinTable.sinFixed(flashPhase), 32768, 63) + 192;
            Sprite.setColor(0xFF008080 | (flash << 16));
            playerSprite.draw(g, drawX, drawY);
            Sprite.restoreState();
        } else {
            playerSprite.draw(g, drawX, drawY);
        }
        if (state == 8 || playerSprite.getFrameIndex() == 4) {
            g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
        }
        // The extra effect is shown only at half speed.
        if (stateEnabled[state] && boostTimer > 0 && speed == 50) {
            effectSprite.draw(g, drawX, drawY);
        }
        if (effectsActive) {
            // The two effects sit on either side of the landing point, offset by 0xE000 converted
            // to screen size.
            leftEffect.draw(g, effectX - Camera.toScreenSize(0xE000), effectY);
            rightEffect.draw(g, effectX + Camera.toScreenSize(0xE000), effectY);
        }
        if (state == 1 && shieldTimer > 0) {
            shieldSprite.draw(g, drawX, drawY);
        }
    }

    public static void drawSpecial(Graphics g) {
        // Draws only state 7, with the same hit flash as drawPlayer.
        if (state != 7) return;
        int drawX = Camera.toScreenX(playerX + (spriteWidth >> 1));
        int drawY = Camera.toScreenY(playerY + spriteHeight);
        if (flashTimer > 0) {
            int flash = Drawing.scale(SinTable.sinFixed(flashPhase), 32768, 63) + 192;
            Sprite.setColor(0xFF008080 | (flash << 16));
            playerSprite.draw(g, drawX, drawY);
            Sprite.restoreState();
        } else {
            playerSprite.draw(g, drawX, drawY);
        }
    }

    public static void drawTarget(Graphics g) {
        // The held item is hidden during rapid fire and outside running or throwing; attackType
        // picks one of four templates drawn at the anchor.
        if (rapidFireTimer != 0) return;
        anchor = playerSprite.getItem(0);
        if (anchor == null) return;
        int sx = Camera.toScreenX(playerX + (spriteWidth >> 1));
        int sy = Camera.toScreenY(playerY + spriteHeight);
        int tx = sx + anchor.x;
        int ty = sy + anchor.y;
        if (state != 1 && state != 2) return;
        switch (attackType) {
            case 0: EntityPool.templates[0].draw(g, tx, ty); break;
            case 1: EntityPool.templates[1].draw(g, tx, ty); break;
            case 2: EntityPool.templates[2].draw(g, tx, ty); break;
            case 3: EntityPool.templates[3].draw(g, tx, ty); break;
        }
    }

    public static boolean checkHit(int hx, int hy, int hw, int hh) {
        // Overlap test of the given box against the player's box in world units.
        return Drawing.rectsOverlap(hx, hy, hw, hh, playerX, playerY, spriteWidth, spriteHeight);
    }

    public static boolean takeHit() {
        // No effect and false when invulnerable in mode 2, in a disabled state, or shielded;
        // otherwise a life is lost if any remain, a 500-unit flash starts, and true is returned
        // even when lives were already 0.
        if (LevelManager2.gameMode == 2 && !Dialog.playerVulnerable) return false;
        if (!stateEnabled[state]) return false;
        if (shieldTimer > 0)        return false;
        if (LevelManager2.lives > 0) {
            LevelManager2.lives--;
            flashTimer = 500;
            flashPhase = 0;
        }
        Hud.showCounter(LevelManager2.lives);
        return true;
    }

    public static boolean tryThrow() {
        // Throws only while running with non-zero speed; during rapid fire the player turns around
        // instead and false is returned.
        if (state != 1 || speed <= 0) return false;
        if (rapidFireTimer > 0) {
            direction = -direction;
            playAnimation(1);
            return false;
        }
        playAnimation(2);
        return true;
    }

    public static void hitByShot(int shotKind) {
        // Ignored in disabled states and while shielded; each kind applies only under its
        // condition, otherwise it breaks with no effect.
        if (!stateEnabled[state]) return;
        if (shieldTimer > 0)     return;
        switch (shotKind) {
            case 6: // half speed for a while
                // In state 0 this also ends the spawn wait at once, since the player is put into
                // state 1.
                if (state == 0 || state == 1 || state == 2) {
                    if (speed != 50) {
                        speed      = 50;
                        boostTimer = 2500;
                        playAnimation(1);
                        return;
                    }
                }
                break;

            case 7: // turn around
                if (state == 1) {
                    // Only when not already slowed, so repeated hits within 1000 units do not turn
                    // the player back.
                    if (slowTimer == 0) {
                        direction  = -direction;
                        slowTimer  = 1000;
                        playAnimation(1);
                        return;
                    }
                }
                break;

            case 8: // stop for a moment
                if (state == 1) {
                    if (speed > 0) {
                        speed      = 0;
                        boostTimer = 500;
                        playAnimation(1);
                        return;
                    }
                }
                break;

            case 9:
                if (state == 1) {
                    anchor = playerSprite.getItem(0);
                    if (anchor != null) {
                        EntityPool.spawnEntity(-1,
                            playerX + (spriteWidth >> 1) + anchor.x,
                            playerY + anchor.y,
                            21,
                            0);
                    }
                    // The player drops into the spawn wait and any held attack type is cleared.
                    playAnimation(0);
                    attackType = 0;
                    return;
                }
                break;

            case 10:
            case 11:
                // takeHit repeats the enabled and shield checks and handles lives.
                takeHit();
                attackType = 0;
                break;
        }
    }

    public static void triggerAction(int action) {
        // Every action, including the extra life, is ignored in disabled states.
        if (!stateEnabled[state]) return;
        switch (action) {
            case 1: // choose attack type
            case 2:
            case 3:
                // Cancels rapid fire and selects which item the next throw spawns.
                rapidFireTimer = 0;
                attackType     = action;
                playAnimation(1);
                break;

            case 4: // long rapid fire
                boostTimer     = 0;
                speed          = 100;
                shieldTimer    = 0;
                rapidFireTimer = 4000;
                playAnimation(1);
                break;

            case 5:
                boostTimer     = 0;
                speed          = 100;
                rapidFireTimer = 0;
                shieldTimer    = 0;
                EnemyManager.startSlowdown();
                playAnimation(5);
                break;

            case 6:
                // Not repeated while state 3 is playing.
                if (state != 3) {
                    boostTimer     = 0;
                    speed          = 100;
                    rapidFireTimer = 0;
                    shieldTimer    = 0;
                    attackType     = 0;
                    EntityPool.spawn(playerX + (spriteWidth >> 1), playerY + spriteHeight, 19);
                    playAnimation(3);
                }
                break;

            case 7:
                boostTimer     = 0;
                speed          = 100;
                rapidFireTimer = 0;
                shieldTimer    = 0;
                EnemyManager.stopSlowdown();
                // State 4 is disabled after initStateFlags, so hits and actions are ignored until
                // the fall ends in state 0.
                playAnimation(4);
                break;

            case 8: // speed boost
                shieldTimer    = 0;
                rapidFireTimer = 0;
                speed          = 160;
                boostTimer     = 4000;
                playAnimation(1);
                break;

            case 9: // shield
                boostTimer     = 0;
                rapidFireTimer = 0;
                speed          = 100;
                shieldTimer    = 10000;
                shieldSprite.setMode(0, -1, true);
                playAnimation(1);
                break;

            case 10: // counter +1 (max 3)
                LevelManager2.lives += 1;
                // Lives are capped at 3.
                if (LevelManager2.lives > 3) {
                    LevelManager2.lives = 3;
                }
                Hud.showCounter(LevelManager2.lives);
                break;
        }
    }

    private static Sprite createSprite(int[] modelIds, boolean animated) {
        // Every sprite created is registered in allSprites for releaseSprites.
        Sprite s = new Sprite(TileCache.loadModels(modelIds), true);
        if (allSprites == null) {
            allSprites = new Vector();
        }
        allSprites.addElement(s);
        return s;
    }

    private static Sprite createSpriteById(int modelId) {
        return createSprite(new int[]{ modelId }, true);
    }
}
