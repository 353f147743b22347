/*
 * Keeps a fixed pool of up to 48 enemies as parallel static arrays indexed by slot, with slotOrder
 * holding the live slots in its first activeCount entries and the free slots after them.
 * loadResources builds shared sprites in three stages, initArrays resets the pool, spawn claims
 * the next free slot and gives it a sprite from its type's template, and update runs every live
 * enemy's state machine once per frame, returning finished slots through removeEnemy. The overlap
 * and radius queries feed tryAttack, which strips a shield or kills the enemy and adds score.
 * startSlowdown lowers a global speed percentage that scales all movement. releaseResources frees
 * every sprite and nulls every array, so initArrays and loadResources must run again before spawn,
 * update or draw are used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EnemyManager
{
    /**
     * Capacity of the pool and the length of every per-slot array; spawn returns -1 once
     * activeCount reaches it.
     */
    private static int MAX_ENEMIES = 48;
    /**
     * Number of live enemies; entries 0 to activeCount-1 of slotOrder are exactly the live slots,
     * and every loop here walks only that range.
     */
    public static int activeCount;
    /**
     * A permutation of 0..MAX_ENEMIES-1: live slots first, free slots after. spawn takes the entry
     * at activeCount and removeEnemy swaps a freed slot to the end of the live range, so slot
     * indices stay stable while an enemy lives.
     */
    private static int[] slotOrder;
    /**
     * Corner of the enemy's box in world units; draw and the centre checks add half the width or
     * height to reach the centre.
     */
    public static int[] posX;
    /**
     * Vertical corner coordinate; forward movement in state 0 lowers it, while knockback and
     * falling raise it.
     */
    public static int[] posY;
    private static int[] width;
    private static int[] height;
    /**
     * Row index into typeSprites and LevelData.enemyStats; spawn rewrites 2 and 3 to 0 and 1, so
     * only 0, 1 and 4 to 9 are stored.
     */
    public static int[] type;
    /**
     * State code read by update: 0 moving, 1 knocked back, 2 the type 1 drop sequence, 3 falling
     * or death animation, 4 death animation, 5 a timed stay after hitting the player, 6 firing
     * windup. Also indexes stateActive.
     */
    public static int[] state;
    /**
     * Hits a shielded enemy absorbs before a hit kills it; spawn sets 1 for kinds 2 and 3 and 0
     * otherwise.
     */
    private static int[] shields;
    /**
     * For types 8 and 9 a signed patrol speed whose sign sets travel direction; for the other
     * types a knockback magnitude that update decreases by 10 per frame and multiplies by
     * direction.
     */
    public static int[] horizontalSpeed;
    /**
     * Knockback speed added to posY in state 1 and lowered by 10 per frame; in state 3 it is added
     * to the type's fall speed and grows by 10 per frame.
     */
    private static int[] verticalSpeed;
    /**
     * Sign applied to horizontal knockback; tryAttack sets -1, and spawn sets 0, so a knockback
     * started by markStunned with no earlier shield hit has no sideways motion.
     */
    public static int[] direction;
    /**
     * Countdown in dt units: the delay before firing in state 0 (types 5, 6, 7 and 9), the windup
     * in state 6, and the stay in state 5.
     */
    private static int[] timer;
    /**
     * Accumulates dt*120 while in state 5 and is kept below 65536 by subtracting 65536 whenever it
     * reaches that.
     */
    private static int[] animFrame;
    /**
     * Step of the type 1 drop sequence in state 2: 0 waits for the sprite's last frame, 1 moves
     * dropY toward groundY, 2 returns the enemy to state 0.
     */
    private static int[] dropPhase;
    /**
     * End point of the line drawn by drawDrops; a dropY of 0 means no line has been started.
     */
    private static int[] dropX;
    private static int[] dropY;
    /**
     * Set by markStunned so an enemy is stunned once per slowdown; only stopSlowdown and spawn
     * clear it.
     */
    private static boolean[] stunned;
    /**
     * Sprite owned by each live slot, obtained from the type's template through acquire and handed
     * back through Sprite.recycle in removeEnemy.
     */
    private static Sprite[] sprites;
    /**
     * Movement percentage applied by scaled(): 100 normally, lowered toward a floor of 5 during
     * slowdown.
     */
    private static int speedScale;
    /**
     * Remaining slowdown time; any value above 0 means slowdown is active, which also stops firing
     * and shows the marker.
     */
    private static int slowTimer;
    /**
     * Indexed by state code; true marks the states in which an enemy can be hit, targeted, stunned
     * into falling by setFalling, or marked during slowdown.
     */
    private static boolean[] stateActive;
    /**
     * One template sprite per type index 0 to 9, built in loadResources stage 1; spawn fails until
     * it exists.
     */
    private static Sprite[] typeSprites;
    /**
     * One sprite shared by all type 1 enemies and restarted for each drop that drawDrops paints.
     */
    private static Sprite effectSprite;
    /**
     * Scratch anchor reused by update and drawDrops for the offset of a sprite's item 0.
     */
    private static Anchor tmpOffset;
    /**
     * Drawn over each active enemy while slowdown runs; built in stage 0 and animated only while
     * slowTimer is above 0.
     */
    private static Sprite markerSprite;
    /**
     * Every sprite made by createSprite, kept so releaseResources can release them together.
     */
    private static Vector loadedSprites;

    /**
     * Stage 0 builds the marker, stage 1 the ten type templates, stage 2 the drop effect; any
     * other stage does nothing. Each call adds new sprites to loadedSprites, so running a stage
     * twice keeps both sets until releaseResources.
     */
    public static void loadResources(final int stage) {
        if (stage == 0) {
            EnemyManager.markerSprite = createSprite(131225, true);
            return;
        }
        // The template array is created and slot 0 filled in the same statement below; each id
        // list goes to TileCache.loadModels, and indices 2 and 3 hold the shielded looks of 0 and
        // 1.
        if (stage == 1) {
            (EnemyManager.typeSprites = new Sprite[10])[0] = createSprite(new int[] { 131127, 131137, 131201 }, true);
            EnemyManager.typeSprites[2] = createSprite(new int[] { 131128, 131204, 131201, 131128, 131142 }, true);
            EnemyManager.typeSprites[1] = createSprite(new int[] { 131129, 131140, 131201, 131139 }, true);
            EnemyManager.typeSprites[3] = createSprite(new int[] { 131129, 131129, 131201, 131138, 131130 }, true);
            EnemyManager.typeSprites[4] = createSprite(new int[] { 131131, 131205, 131201 }, true);
            EnemyManager.typeSprites[5] = createSprite(new int[] { 131132, 131207, 131201, 131209 }, true);
            EnemyManager.typeSprites[6] = createSprite(new int[] { 131133, 131211, 131201, 131210 }, true);
            EnemyManager.typeSprites[7] = createSprite(new int[] { 131134, 131212, 131201, 131213 }, true);
            EnemyManager.typeSprites[8] = createSprite(new int[] { 131135, 131239, 131201, 131245, 131246 }, true);
            EnemyManager.typeSprites[9] = createSprite(new int[] { 131136, 131248, 131201, 131247, 131249 }, true);
            return;
        }
        if (stage == 2) {
            (EnemyManager.effectSprite = createSprite(131208, false)).setMode(0, 0, false);
        }
    }

    /**
     * Releases every sprite that createSprite built, then drops all arrays. activeCount,
     * speedScale and slowTimer keep their values, and spawn cannot run until loadResources stage 1
     * and initArrays run again.
     */
    public static void releaseResources() {
        if (EnemyManager.loadedSprites != null) {
            for (int i = 0; i < EnemyManager.loadedSprites.size(); ++i) {
                ((Sprite)EnemyManager.loadedSprites.elementAt(i)).release();
            }
            // Clearing the list lets the next createSprite start a fresh one, so released sprites
            // are not released twice.
            EnemyManager.loadedSprites = null;
        }
        EnemyManager.slotOrder = null;
        EnemyManager.posX = null;
        EnemyManager.posY = null;
        EnemyManager.width = null;
        EnemyManager.height = null;
        EnemyManager.type = null;
        EnemyManager.state = null;
        EnemyManager.shields = null;
        EnemyManager.horizontalSpeed = null;
        EnemyManager.verticalSpeed = null;
        EnemyManager.direction = null;
        EnemyManager.timer = null;
        EnemyManager.animFrame = null;
        EnemyManager.dropPhase = null;
        EnemyManager.dropX = null;
        EnemyManager.dropY = null;
        EnemyManager.stunned = null;
        EnemyManager.sprites = null;
        EnemyManager.stateActive = null;
        EnemyManager.typeSprites = null;
        EnemyManager.effectSprite = null;
        EnemyManager.tmpOffset = null;
        EnemyManager.markerSprite = null;
    }

    /**
     * Allocates the per-slot arrays only when slotOrder is null; since they are created and nulled
     * together, that one check stands for all of them. Every slot is then cleared and the counters
     * reset, so calling this again discards any live enemies without recycling their sprites.
     */
    public static void initArrays() {
        if (EnemyManager.stateActive == null) {
            EnemyManager.stateActive = new boolean[7];
        }
        else {
            for (int i = 0; i < 7; ++i) {
                EnemyManager.stateActive[i] = false;
            }
        }
        // States 0, 1, 2 and 6 can be hit; 3, 4 and 5 cannot, so a dying enemy or one that just
        // hit the player is not hit again.
        EnemyManager.stateActive[2] = true;
        EnemyManager.stateActive[0] = true;
        EnemyManager.stateActive[1] = true;
        EnemyManager.stateActive[6] = true;
        if (EnemyManager.slotOrder == null) {
            EnemyManager.slotOrder = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.posX = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.posY = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.width = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.height = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.type = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.state = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.shields = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.horizontalSpeed = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.verticalSpeed = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.direction = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.timer = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.animFrame = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.dropPhase = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.dropX = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.dropY = new int[EnemyManager.MAX_ENEMIES];
            EnemyManager.stunned = new boolean[EnemyManager.MAX_ENEMIES];
            EnemyManager.sprites = new Sprite[EnemyManager.MAX_ENEMIES];
        }
        for (int i = 0; i < EnemyManager.MAX_ENEMIES; ++i) {
            // Identity order, so spawns after a reset take slots 0, 1, 2 and so on.
            EnemyManager.slotOrder[i] = i;
            EnemyManager.posX[i] = 0;
            EnemyManager.posY[i] = 0;
            EnemyManager.width[i] = 0;
            EnemyManager.height[i] = 0;
            EnemyManager.type[i] = 0;
            EnemyManager.state[i] = 0;
            EnemyManager.shields[i] = 0;
            EnemyManager.horizontalSpeed[i] = 0;
            EnemyManager.verticalSpeed[i] = 0;
            EnemyManager.direction[i] = 0;
            EnemyManager.timer[i] = 0;
            EnemyManager.animFrame[i] = 0;
            EnemyManager.dropPhase[i] = 0;
            EnemyManager.dropX[i] = 0;
            EnemyManager.dropY[i] = 0;
            EnemyManager.stunned[i] = false;
            EnemyManager.sprites[i] = null;
        }
        resetCounters();
    }

    /**
     * Empties the pool logically without touching per-slot data or sprites, restores full speed
     * and ends slowdown.
     */
    public static void resetCounters() {
        EnemyManager.activeCount = 0;
        EnemyManager.speedScale = 100;
        EnemyManager.slowTimer = 0;
    }

    /**
     * Returns the claimed slot, or -1 when all MAX_ENEMIES slots are live. The first parameter is
     * not read. kind must be 0 to 9 and typeSprites must be loaded, since it indexes that array.
     */
    public static int spawn(final int ignored, final int x, final int y, final int kind) {
        if (EnemyManager.activeCount >= EnemyManager.MAX_ENEMIES) {
            return -1;
        }
        // Takes the first free slot and grows the live range in one step.
        final int slot = EnemyManager.slotOrder[EnemyManager.activeCount++];
        int enemyType;
        // Every case assigns the value it matched, so enemyType equals kind after the switch.
        switch (enemyType = kind) {
            case 4: {
                enemyType = 4;
                break;
            }
            case 7: {
                enemyType = 7;
                break;
            }
            case 8: {
                enemyType = 8;
                break;
            }
            case 9: {
                enemyType = 9;
                break;
            }
        }
        EnemyManager.posX[slot] = x;
        EnemyManager.posY[slot] = y;
        // Default box for most types; types 8 and 9 set their own size below.
        EnemyManager.width[slot] = 16384;
        EnemyManager.height[slot] = 32768;
        EnemyManager.type[slot] = enemyType;
        EnemyManager.state[slot] = 0;
        EnemyManager.shields[slot] = 0;
        EnemyManager.horizontalSpeed[slot] = 0;
        EnemyManager.verticalSpeed[slot] = 0;
        EnemyManager.direction[slot] = 0;
        EnemyManager.timer[slot] = 0;
        EnemyManager.animFrame[slot] = 0;
        EnemyManager.dropPhase[slot] = 0;
        EnemyManager.dropX[slot] = 0;
        EnemyManager.dropY[slot] = 0;
        EnemyManager.stunned[slot] = false;
        EnemyManager.sprites[slot] = EnemyManager.typeSprites[enemyType].acquire();
        // Starts the default animation; shielded kinds switch to animation 4 just below and keep
        // it until their shield breaks.
        EnemyManager.sprites[slot].setMode(0, -1, false);
        // types 2 and 3 are the shielded variants of types 0 and 1
        if (enemyType == 2 || enemyType == 3) {
            EnemyManager.shields[slot] = 1;
            EnemyManager.sprites[slot].setMode(4, -1, false);
            if (enemyType == 2) {
                enemyType = (EnemyManager.type[slot] = 0);
            }
            else {
                enemyType = (EnemyManager.type[slot] = 1);
            }
        }
        // enemyType is now the base type, so kind 2 gets type 0 setup and kind 3 gets type 1
        // setup; types 0 and 4 need no extra setup.
        switch (enemyType) {
            case 1: {
                // The probe point lies below posY by Camera.margin, shifted back by a random part
                // scaled from 55 out of 100 of the margin plus a fixed part scaled from 35 out of
                // 100.
                final int probeY = EnemyManager.posY[slot] - Camera.margin + Drawing.nextRandom(Drawing.scale(55, 100, Camera.margin)) + Drawing.scale(35, 100, Camera.margin);
                int platform;
                // With a platform found, the enemy moves to its first entry for X and to its
                // second entry plus half its fourth entry for Y; otherwise it keeps its spawn
                // point. It enters state 2 either way.
                if ((platform = Camera.findPlatform(EnemyManager.posX[slot], probeY)) >= 0) {
                    EnemyManager.posX[slot] = Camera.platforms[platform][0];
                    EnemyManager.posY[slot] = Camera.platforms[platform][1] + (Camera.platforms[platform][3] >> 1);
                }
                EnemyManager.state[slot] = 2;
                // The drop sequence in update waits for this animation to reach its last frame.
                EnemyManager.sprites[slot].setMode(3, 1, false);
                break;
            }
            case 5:
            case 6:
            case 7: {
                // First firing delay: stat 3 plus a random extra bounded by stat 4, so enemies of
                // one type do not fire together.
                EnemyManager.timer[slot] = LevelData.enemyStats[EnemyManager.type[slot]][3] + Drawing.nextRandom(LevelData.enemyStats[EnemyManager.type[slot]][4]);
                break;
            }
            case 8: {
                EnemyManager.width[slot] = 43008;
                EnemyManager.height[slot] = 26624;
                // The stat 5 speed starts the patrol toward larger X, and animation 3 matches the
                // one update picks whenever speed turns positive.
                EnemyManager.horizontalSpeed[slot] = LevelData.enemyStats[EnemyManager.type[slot]][5];
                EnemyManager.sprites[slot].setMode(3, -1, false);
                break;
            }
            case 9: {
                EnemyManager.width[slot] = 32768;
                EnemyManager.height[slot] = 32768;
                EnemyManager.horizontalSpeed[slot] = LevelData.enemyStats[EnemyManager.type[slot]][5];
                // Like type 8 plus a first drop delay built from stats 3 and 4 as for the firing
                // types.
                EnemyManager.timer[slot] = LevelData.enemyStats[EnemyManager.type[slot]][3] + Drawing.nextRandom(LevelData.enemyStats[EnemyManager.type[slot]][4]);
                EnemyManager.sprites[slot].setMode(3, -1, false);
                break;
            }
        }
        return slot;
    }

    /**
     * Hands the sprite back, then swaps the slot with the last live entry and shrinks activeCount.
     * When update calls this, the enemy swapped into position i is not updated again in that
     * frame, since the loop moves on to i+1.
     */
    private static void removeEnemy(final int slot) {
        Sprite.recycle(EnemyManager.sprites[slot]);
        // swap the freed slot behind the active range
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            if (EnemyManager.slotOrder[i] == slot) {
                // The last live slot fills the hole; after the decrement the freed slot sits just
                // past the live range and the loop cannot meet it again.
                EnemyManager.slotOrder[i] = EnemyManager.slotOrder[--EnemyManager.activeCount];
                EnemyManager.slotOrder[EnemyManager.activeCount] = slot;
            }
        }
    }

    /**
     * Changes the global speed first, then runs each live enemy's per-type state machine, which
     * sets flags for behaviour shared by several types; the shared handlers after the switch then
     * move or remove the enemy. dt is the elapsed time that every timer and speed is multiplied
     * by.
     */
    public static void update(final int dt) {
        if (EnemyManager.slowTimer > 0) {
            // The marker animates only while slowdown lasts.
            EnemyManager.markerSprite.advance(dt);
            EnemyManager.slowTimer -= dt;
            // When slowdown runs out the scale stays where it is and climbs back in later calls
            // through the else branch.
            if (EnemyManager.slowTimer < 0) {
                EnemyManager.slowTimer = 0;
            }
            else if (EnemyManager.speedScale > 5 && (EnemyManager.speedScale -= dt / 10) < 5) {
                EnemyManager.speedScale = 5;
            }
        }
        else if (EnemyManager.slowTimer == 0 && EnemyManager.speedScale < 100 && (EnemyManager.speedScale += dt / 10) > 100) {
            EnemyManager.speedScale = 100;
        }
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            // Each flag is set by just one state inside the switch, so at most one of the shared
            // handlers below runs for an enemy per frame.
            boolean knocked = false;
            boolean falling = false;
            boolean escaped = false;
            boolean hovering = false;
            boolean dying = false;
            switch (EnemyManager.type[slot]) {
                case 0: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Forward motion lowers posY by scaled(dt * stat 1): with stat 1 of 20
                            // and dt 50 that is 1000 at full speed and 50 at 5 percent. The enemy
                            // escapes once posY passes 32768 below groundY.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3: {
                            falling = true;
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                    }
                    // The sprite advances every frame whatever the state.
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 1: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 2: {
                            // Phase 0 waits for the platform animation's last frame, then starts
                            // the drop at the box's horizontal centre and current posY.
                            if (EnemyManager.dropPhase[slot] == 0) {
                                if (EnemyManager.sprites[slot].getCurrentFrame() == EnemyManager.sprites[slot].getFrameCount() - 1) {
                                    final int[] phases = EnemyManager.dropPhase;
                                    final int phaseSlot = slot;
                                    ++phases[phaseSlot];
                                    EnemyManager.dropX[slot] = EnemyManager.posX[slot] + (EnemyManager.width[slot] >> 1);
                                    EnemyManager.dropY[slot] = EnemyManager.posY[slot];
                                    break;
                                }
                                break;
                            }
                            else if (EnemyManager.dropPhase[slot] == 1) {
                                // Phase 1 lowers dropY by dt*300 a frame, unaffected by
                                // speedScale, until it is at or below groundY, where it is clamped
                                // to groundY exactly so drawDrops can tell the end point.
                                if (EnemyManager.dropY[slot] <= Camera.groundY) {
                                    EnemyManager.dropY[slot] = Camera.groundY;
                                    final int[] phases = EnemyManager.dropPhase;
                                    final int phaseSlot = slot;
                                    ++phases[phaseSlot];
                                    break;
                                }
                                EnemyManager.dropY[slot] -= dt * 300;
                                break;
                            }
                            else if (EnemyManager.dropPhase[slot] == 2) {
                                // Phase 2 returns the enemy to normal movement with the shielded
                                // or plain animation; dropPhase stays 2 and dropY stays at
                                // groundY, so the line keeps being drawn.
                                EnemyManager.state[slot] = 0;
                                EnemyManager.sprites[slot].setMode((EnemyManager.shields[slot] > 0) ? 4 : 0, -1, false);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            falling = true;
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 4: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Type 4 has no firing or drop behaviour; its states only set the
                            // shared flags.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3: {
                            falling = true;
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 5: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Besides moving, counts down the firing delay; the shot starts only
                            // when it has expired, no slowdown runs and the player's current state
                            // is enabled. Otherwise the timer stays negative and the test repeats
                            // each frame.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            final int[] timers = EnemyManager.timer;
                            final int timerSlot = slot;
                            timers[timerSlot] -= dt;
                            if (EnemyManager.timer[slot] < 0 && EnemyManager.slowTimer == 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                // Enters the windup with a fixed 300 countdown.
                                EnemyManager.state[slot] = 6;
                                EnemyManager.timer[slot] = 300;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3: {
                            falling = true;
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                        case 6: {
                            // Each windup frame picks animation 3 and restarts it at index 1 when
                            // the player's box lies fully left of the enemy, 2 when fully right,
                            // and 0 when they overlap horizontally.
                            EnemyManager.sprites[slot].setMode(3, 0, false);
                            if (PlayerController.playerX + PlayerController.spriteWidth < EnemyManager.posX[slot]) {
                                EnemyManager.sprites[slot].restart(1);
                            }
                            else if (PlayerController.playerX > EnemyManager.posX[slot] + EnemyManager.width[slot]) {
                                EnemyManager.sprites[slot].restart(2);
                            }
                            else {
                                EnemyManager.sprites[slot].restart(0);
                            }
                            EnemyManager.timer[slot] -= dt;
                            if (EnemyManager.timer[slot] < 0) {
                                // When the windup ends, entity kind 6 is spawned at the sprite's
                                // item 0 offset turned into world units, and the enemy returns to
                                // state 0 with a new random delay.
                                EnemyManager.tmpOffset = EnemyManager.sprites[slot].getItem(0);
                                EntityPool.spawn(EnemyManager.posX[slot] + Camera.toWorldX(EnemyManager.tmpOffset.x), EnemyManager.posY[slot] + Camera.toWorldY(EnemyManager.tmpOffset.y), 6);
                                EnemyManager.state[slot] = 0;
                                EnemyManager.sprites[slot].setMode(0, -1, false);
                                EnemyManager.timer[slot] = LevelData.enemyStats[EnemyManager.type[slot]][3] + Drawing.nextRandom(LevelData.enemyStats[EnemyManager.type[slot]][4]);
                            }
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 6: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Same firing cycle as type 5 but spawning kind 7.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            final int[] timers = EnemyManager.timer;
                            final int timerSlot = slot;
                            timers[timerSlot] -= dt;
                            if (EnemyManager.timer[slot] < 0 && EnemyManager.slowTimer == 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                EnemyManager.state[slot] = 6;
                                EnemyManager.timer[slot] = 300;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3: {
                            falling = true;
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                        case 6: {
                            EnemyManager.sprites[slot].setMode(3, 0, false);
                            // The side-to-index mapping is the reverse of type 5: 2 for a player
                            // on the left, 1 for one on the right.
                            if (PlayerController.playerX + PlayerController.spriteWidth < EnemyManager.posX[slot]) {
                                EnemyManager.sprites[slot].restart(2);
                            }
                            else if (PlayerController.playerX > EnemyManager.posX[slot] + EnemyManager.width[slot]) {
                                EnemyManager.sprites[slot].restart(1);
                            }
                            else {
                                EnemyManager.sprites[slot].restart(0);
                            }
                            EnemyManager.timer[slot] -= dt;
                            if (EnemyManager.timer[slot] < 0) {
                                EnemyManager.tmpOffset = EnemyManager.sprites[slot].getItem(0);
                                EntityPool.spawn(EnemyManager.posX[slot] + Camera.toWorldX(EnemyManager.tmpOffset.x), EnemyManager.posY[slot] + Camera.toWorldY(EnemyManager.tmpOffset.y), 7);
                                EnemyManager.state[slot] = 0;
                                EnemyManager.sprites[slot].setMode(0, -1, false);
                                EnemyManager.timer[slot] = LevelData.enemyStats[EnemyManager.type[slot]][3] + Drawing.nextRandom(LevelData.enemyStats[EnemyManager.type[slot]][4]);
                            }
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 7: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Same firing cycle as type 6 but spawning kind 9, and its state 3
                            // waits for the death animation instead of falling.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            final int[] timers = EnemyManager.timer;
                            final int timerSlot = slot;
                            timers[timerSlot] -= dt;
                            if (EnemyManager.timer[slot] < 0 && EnemyManager.slowTimer == 0 && PlayerController.stateEnabled[PlayerController.state]) {
                                EnemyManager.state[slot] = 6;
                                EnemyManager.timer[slot] = 300;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3: {
                            // Type 7 is removed only when its sprite reports finished; it does not
                            // use the falling handler.
                            if (EnemyManager.sprites[slot].isFinished()) {
                                removeEnemy(slot);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            dying = true;
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                        case 6: {
                            EnemyManager.sprites[slot].setMode(3, 0, false);
                            if (PlayerController.playerX + PlayerController.spriteWidth < EnemyManager.posX[slot]) {
                                EnemyManager.sprites[slot].restart(2);
                            }
                            else if (PlayerController.playerX > EnemyManager.posX[slot] + EnemyManager.width[slot]) {
                                EnemyManager.sprites[slot].restart(1);
                            }
                            else {
                                EnemyManager.sprites[slot].restart(0);
                            }
                            EnemyManager.timer[slot] -= dt;
                            if (EnemyManager.timer[slot] < 0) {
                                EnemyManager.tmpOffset = EnemyManager.sprites[slot].getItem(0);
                                EntityPool.spawn(EnemyManager.posX[slot] + Camera.toWorldX(EnemyManager.tmpOffset.x), EnemyManager.posY[slot] + Camera.toWorldY(EnemyManager.tmpOffset.y), 9);
                                EnemyManager.state[slot] = 0;
                                EnemyManager.sprites[slot].setMode(0, -1, false);
                                EnemyManager.timer[slot] = LevelData.enemyStats[EnemyManager.type[slot]][3] + Drawing.nextRandom(LevelData.enemyStats[EnemyManager.type[slot]][4]);
                                break;
                            }
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 8: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            // Patrols across the view: once past the left edge the speed is made
                            // positive with animation 3, once past the right edge negative with
                            // animation 0. Position is not clamped, so it may pass an edge by one
                            // step before turning.
                            EnemyManager.posX[slot] += scaled(dt * EnemyManager.horizontalSpeed[slot]);
                            if (EnemyManager.posX[slot] < Camera.viewX) {
                                EnemyManager.horizontalSpeed[slot] = Math.abs(EnemyManager.horizontalSpeed[slot]);
                                EnemyManager.sprites[slot].setMode(3, -1, false);
                            }
                            else if (EnemyManager.posX[slot] > Camera.viewX + Camera.viewWidth) {
                                EnemyManager.horizontalSpeed[slot] = -Math.abs(EnemyManager.horizontalSpeed[slot]);
                                EnemyManager.sprites[slot].setMode(0, -1, false);
                            }
                            // Also moves forward like the other types and can escape the same way.
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        // Both death states wait for the animation to finish, then free the slot.
                        case 3:
                        case 4: {
                            if (EnemyManager.sprites[slot].isFinished()) {
                                removeEnemy(slot);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
                case 9: {
                    switch (EnemyManager.state[slot]) {
                        case 0: {
                            EnemyManager.posX[slot] += scaled(dt * EnemyManager.horizontalSpeed[slot]);
                            if (EnemyManager.posX[slot] < Camera.viewX) {
                                EnemyManager.horizontalSpeed[slot] = Math.abs(EnemyManager.horizontalSpeed[slot]);
                                EnemyManager.sprites[slot].setMode(3, -1, false);
                            }
                            else if (EnemyManager.posX[slot] > Camera.viewX + Camera.viewWidth) {
                                EnemyManager.horizontalSpeed[slot] = -Math.abs(EnemyManager.horizontalSpeed[slot]);
                                EnemyManager.sprites[slot].setMode(0, -1, false);
                            }
                            EnemyManager.posY[slot] -= scaled(dt * LevelData.enemyStats[EnemyManager.type[slot]][1]);
                            escaped = (EnemyManager.posY[slot] < Camera.groundY - 32768);
                            final int[] timers = EnemyManager.timer;
                            final int timerSlot = slot;
                            timers[timerSlot] -= dt;
                            // Drops entity kind 8 at its own corner every 2000 plus up to 2000
                            // more while no slowdown runs; unlike the firing types the player's
                            // state is not checked. The timer keeps running during slowdown, so a
                            // drop comes soon after it ends.
                            if (EnemyManager.timer[slot] < 0 && EnemyManager.slowTimer == 0) {
                                EnemyManager.timer[slot] = 2000 + Drawing.nextRandom(2000);
                                EntityPool.spawn(EnemyManager.posX[slot], EnemyManager.posY[slot], 8);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            knocked = true;
                            break;
                        }
                        case 3:
                        case 4: {
                            if (EnemyManager.sprites[slot].isFinished()) {
                                removeEnemy(slot);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            hovering = true;
                            break;
                        }
                    }
                    EnemyManager.sprites[slot].advance(dt);
                    break;
                }
            }
            // Knockback moves posY by scaled(dt * verticalSpeed) and lowers that speed by 10 per
            // frame. From the 240 set by markStunned it reaches 0 after 24 frames and goes
            // negative on the 25th, which clamps it to 0 and returns the enemy to state 0.
            if (knocked) {
                EnemyManager.posY[slot] += scaled(dt * EnemyManager.verticalSpeed[slot]);
                final int[] vSpeeds = EnemyManager.verticalSpeed;
                final int vSlot = slot;
                vSpeeds[vSlot] -= 10;
                if (EnemyManager.verticalSpeed[slot] < 0) {
                    EnemyManager.verticalSpeed[slot] = 0;
                    EnemyManager.state[slot] = 0;
                }
                // Types 8 and 9 keep their patrol speed through knockback, so only the other types
                // get sideways push.
                if (EnemyManager.type[slot] != 8 && EnemyManager.type[slot] != 9) {
                    // The sideways push is scaled(dt * horizontalSpeed) times direction, kept
                    // inside the view; the 80 from tryAttack fades by 10 per frame and is zeroed
                    // early once the vertical knockback has ended.
                    EnemyManager.posX[slot] += scaled(dt * EnemyManager.horizontalSpeed[slot]) * EnemyManager.direction[slot];
                    if (EnemyManager.posX[slot] < Camera.viewX) {
                        EnemyManager.posX[slot] = Camera.viewX;
                    }
                    else if (EnemyManager.posX[slot] > Camera.viewX + Camera.viewWidth) {
                        EnemyManager.posX[slot] = Camera.viewX + Camera.viewWidth;
                    }
                    final int[] hSpeeds = EnemyManager.horizontalSpeed;
                    final int hSlot = slot;
                    hSpeeds[hSlot] -= 10;
                    if (EnemyManager.horizontalSpeed[slot] < 0 || EnemyManager.state[slot] == 0) {
                        EnemyManager.horizontalSpeed[slot] = 0;
                    }
                }
            }
            // State 4 enemies stay in place until the death animation finishes.
            if (dying && EnemyManager.sprites[slot].isFinished()) {
                removeEnemy(slot);
            }
            if (falling) {
                // Falling adds the type's stat 6 speed plus a growing extra of 10 per frame, so
                // the fall speeds up; the slot is freed once posY passes groundY plus the margin.
                EnemyManager.posY[slot] += scaled(dt * (LevelData.enemyStats[EnemyManager.type[slot]][6] + EnemyManager.verticalSpeed[slot]));
                final int[] vSpeeds = EnemyManager.verticalSpeed;
                final int vSlot = slot;
                vSpeeds[vSlot] += 10;
                if (EnemyManager.posY[slot] > Camera.groundY + Camera.margin) {
                    removeEnemy(slot);
                }
            }
            // The state 5 stay counts down from the 500 set on escape; animFrame advances by
            // dt*120 meanwhile, and the slot is freed when the timer reaches 0 or below, after 10
            // frames at dt 50.
            if (hovering) {
                final int[] timers = EnemyManager.timer;
                final int timerSlot = slot;
                timers[timerSlot] -= dt;
                if (EnemyManager.timer[slot] > 0) {
                    final int[] frames = EnemyManager.animFrame;
                    final int frameSlot = slot;
                    frames[frameSlot] += dt * 120;
                    if (EnemyManager.animFrame[slot] >= 65536) {
                        final int[] wrapFrames = EnemyManager.animFrame;
                        final int wrapSlot = slot;
                        wrapFrames[wrapSlot] -= 65536;
                    }
                }
                else {
                    removeEnemy(slot);
                }
            }
            if (escaped) {
                // If takeHit returns true the enemy lingers in state 5, which is not hittable,
                // before it is removed; otherwise it is removed at once.
                if (PlayerController.takeHit()) {
                    EnemyManager.timer[slot] = 500;
                    EnemyManager.state[slot] = 5;
                }
                else {
                    removeEnemy(slot);
                }
            }
        }
    }

    /**
     * Draws the live enemies that belong to this layer, each sprite centred on its box, and during
     * slowdown the marker over those in hittable states.
     */
    public static void draw(final Graphics graphics, final int layer) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            // layer 0 holds only type 1, layer 2 only type 8, layer 3 only type 9, other layers the rest
            if ((layer != 0 || EnemyManager.type[slot] == 1) && (layer == 0 || EnemyManager.type[slot] != 1) && (layer != 2 || EnemyManager.type[slot] == 8) && (layer == 2 || EnemyManager.type[slot] != 8) && (layer != 3 || EnemyManager.type[slot] == 9) && (layer == 3 || EnemyManager.type[slot] != 9)) {
                EnemyManager.sprites[slot].draw(graphics, Camera.toScreenX(EnemyManager.posX[slot] + (EnemyManager.width[slot] >> 1)), Camera.toScreenY(EnemyManager.posY[slot] + (EnemyManager.height[slot] >> 1)));
                if (EnemyManager.slowTimer > 0 && EnemyManager.stateActive[EnemyManager.state[slot]]) {
                    // The marker centre converts the corner to screen space and adds half the box
                    // size converted with toScreenSize, rather than converting the world centre as
                    // the sprite call does.
                    EnemyManager.markerSprite.draw(graphics, Camera.toScreenX(EnemyManager.posX[slot]) + (Camera.toScreenSize(EnemyManager.width[slot]) >> 1), Camera.toScreenY(EnemyManager.posY[slot]) + (Camera.toScreenSize(EnemyManager.height[slot]) >> 1));
                }
            }
        }
    }

    /**
     * Draws a black line from a quarter of the way across a type 1 enemy's box to its drop point,
     * plus the effect sprite at that point: animation 0 while still moving, 1 once it sits at
     * groundY. Only drops with dropY nonzero and below posY are drawn.
     */
    public static void drawDrops(final Graphics graphics) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.type[slot] == 1 && EnemyManager.dropY[slot] != 0 && EnemyManager.dropY[slot] < EnemyManager.posY[slot]) {
                if (EnemyManager.dropY[slot] != Camera.groundY) {
                    EnemyManager.effectSprite.restart(0);
                }
                else {
                    EnemyManager.effectSprite.restart(1);
                }
                // The line ends at the effect's item 0 offset, so it meets the sprite rather than
                // its anchor.
                EnemyManager.tmpOffset = EnemyManager.effectSprite.getItem(0);
                graphics.setColor(0);
                graphics.drawLine(Camera.toScreenX(EnemyManager.posX[slot] + (EnemyManager.width[slot] >> 2)), Camera.toScreenY(EnemyManager.posY[slot]), Camera.toScreenX(EnemyManager.dropX[slot]) + EnemyManager.tmpOffset.x, Camera.toScreenY(EnemyManager.dropY[slot]) + EnemyManager.tmpOffset.y);
                EnemyManager.effectSprite.draw(graphics, Camera.toScreenX(EnemyManager.dropX[slot]), Camera.toScreenY(EnemyManager.dropY[slot]));
            }
        }
    }

    /**
     * Returns the first live slot in slotOrder order that is in a hittable state and overlaps the
     * given rectangle, or -1; this is not the nearest match. The last parameter is not read.
     */
    public static int findHit(final int x, final int y, final int w, final int h, final int ignored) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.stateActive[EnemyManager.state[slot]] && Drawing.rectsOverlap(x, y, w, h, EnemyManager.posX[slot], EnemyManager.posY[slot], EnemyManager.width[slot], EnemyManager.height[slot])) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns the slot with the smallest distanceEstimate to target among those with a larger
     * posY, or -1. The state check applies only to target itself, which the strict posY test
     * excludes anyway, so every other live slot with larger posY is a candidate whatever its
     * state.
     */
    public static int findNearestBehind(final int target) {
        // Distances at or above this start value are never chosen; on ties the earlier slot in
        // slotOrder wins.
        int bestDistance = 10000000;
        int best = -1;
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot;
            if (((slot = EnemyManager.slotOrder[i]) != target || EnemyManager.stateActive[EnemyManager.state[slot]]) && EnemyManager.posY[slot] > EnemyManager.posY[target]) {
                final int distance;
                if (bestDistance > (distance = Drawing.distanceEstimate(EnemyManager.posX[slot], EnemyManager.posY[slot], EnemyManager.posX[target], EnemyManager.posY[target]))) {
                    bestDistance = distance;
                    best = slot;
                }
            }
        }
        return best;
    }

    /**
     * Tries each hittable enemy overlapping the entity's box, provided the entity's lower edge is
     * above groundY plus the margin, and returns the first slot whose tryAttack accepts the hit,
     * or -1. One entity affects at most one enemy per call.
     */
    public static int findTargetAt(final int entity) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.stateActive[EnemyManager.state[slot]] && Drawing.rectsOverlap(EnemyManager.posX[slot], EnemyManager.posY[slot], EnemyManager.width[slot], EnemyManager.height[slot], EntityPool.posX[entity], EntityPool.posY[entity], EntityPool.scaleX[entity], EntityPool.scaleY[entity]) && EntityPool.posY[entity] + EntityPool.scaleY[entity] < Camera.groundY + Camera.margin) {
                if (tryAttack(slot, entity)) {
                    // When the level's time limit minus spawn budget is 0 or less and no enemies
                    // are live, removeHostile is called.
                    if (LevelManager2.timeLimit - LevelManager2.spawnBudget <= 0 && EnemyManager.activeCount == 0) {
                        EntityPool.removeHostile();
                    }
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Same tests as findTargetAt but without stopping, so one entity can hit every enemy it
     * overlaps. Through short-circuit evaluation tryAttack runs only after the overlap and ground
     * tests pass, and removeHostile only after a hit with the same level-end condition.
     */
    public static void checkHitAndFire(final int entity) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.stateActive[EnemyManager.state[slot]] && Drawing.rectsOverlap(EnemyManager.posX[slot], EnemyManager.posY[slot], EnemyManager.width[slot], EnemyManager.height[slot], EntityPool.posX[entity], EntityPool.posY[entity], EntityPool.scaleX[entity], EntityPool.scaleY[entity]) && EntityPool.posY[entity] + EntityPool.scaleY[entity] < Camera.groundY + Camera.margin && tryAttack(slot, entity) && LevelManager2.timeLimit - LevelManager2.spawnBudget <= 0 && EnemyManager.activeCount == 0) {
                EntityPool.removeHostile();
            }
        }
    }

    /**
     * Hits every hittable enemy whose box centre lies closer than radius to (x, y) by
     * distanceEstimate; the ground test still uses the entity's own box, not the point.
     */
    public static void checkRadiusHit(final int entity, final int x, final int y, final int radius) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.stateActive[EnemyManager.state[slot]] && Drawing.distanceEstimate(EnemyManager.posX[slot] + (EnemyManager.width[slot] >> 1), EnemyManager.posY[slot] + (EnemyManager.height[slot] >> 1), x, y) < radius && EntityPool.posY[entity] + EntityPool.scaleY[entity] < Camera.groundY + Camera.margin && tryAttack(slot, entity) && LevelManager2.timeLimit - LevelManager2.spawnBudget <= 0 && EnemyManager.activeCount == 0) {
                EntityPool.removeHostile();
            }
        }
    }

    /**
     * Returns true when the hit was used and false when the enemy is not in a hittable state or
     * the entity kind is not one listed. Kinds 0, 1, 2 and 4 first spend a shield if one is left;
     * kinds 3 and 16 always kill.
     */
    public static boolean tryAttack(final int slot, final int entity) {
        if (EnemyManager.stateActive[EnemyManager.state[slot]]) {
            switch (EnemyManager.type[slot]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    switch (EntityPool.kind[entity]) {
                        case 0:
                        case 1:
                        case 2:
                        case 4: {
                            if (EnemyManager.shields[slot] > 0) {
                                --EnemyManager.shields[slot];
                                // A shielded type 1 hit during its drop sequence gets the line end
                                // set to the ground below its centre, and state 1 ends the
                                // sequence; dropPhase is left as it was.
                                if (EnemyManager.state[slot] == 2) {
                                    EnemyManager.dropX[slot] = EnemyManager.posX[slot] + (EnemyManager.width[slot] >> 1);
                                    EnemyManager.dropY[slot] = Camera.groundY;
                                }
                                // Knockback of 80 toward negative X, with upward speed from stat 2
                                // of the type.
                                EnemyManager.horizontalSpeed[slot] = 80;
                                EnemyManager.direction[slot] = -1;
                                EnemyManager.state[slot] = 1;
                                EnemyManager.verticalSpeed[slot] = LevelData.enemyStats[EnemyManager.type[slot]][2];
                                // When the last shield breaks the plain animation returns, and
                                // entity kind 14 is spawned for type 0 or 15 for other types.
                                if (EnemyManager.shields[slot] == 0) {
                                    EnemyManager.sprites[slot].setMode(0, -1, false);
                                    if (EnemyManager.type[slot] == 0) {
                                        EntityPool.spawn(EnemyManager.posX[slot], EnemyManager.posY[slot], 14);
                                    }
                                    else {
                                        EntityPool.spawn(EnemyManager.posX[slot], EnemyManager.posY[slot], 15);
                                    }
                                }
                                return true;
                            }
                        }
                        // without a shield left the hit falls through and kills the enemy
                        case 3:
                        case 16: {
                            // Defaults to animation 1 and state 3, the fall; types 8 and 9 moving
                            // toward larger X use animation 4. Kinds 3 and 16 also give 8 and 9
                            // animation 4, while other types get animation 2 and state 4, dying in
                            // place.
                            int animation = 1;
                            int newState = 3;
                            if ((EnemyManager.type[slot] == 8 || EnemyManager.type[slot] == 9) && EnemyManager.horizontalSpeed[slot] > 0) {
                                animation = 4;
                            }
                            if (EntityPool.kind[entity] == 3 || EntityPool.kind[entity] == 16) {
                                if (EnemyManager.type[slot] == 8 || EnemyManager.type[slot] == 9) {
                                    animation = 4;
                                }
                                else {
                                    animation = 2;
                                    newState = 4;
                                }
                            }
                            EnemyManager.verticalSpeed[slot] = 0;
                            EnemyManager.state[slot] = newState;
                            EnemyManager.sprites[slot].setMode(animation, 1, false);
                            int amount;
                            // An even hitCount is capped at 4, so 0 gives 0, 2 gives 2 and 6 gives
                            // 4; an odd one is replaced by a random 1, 3 or 5, and only a
                            // nextRandom result outside 0 to 2 keeps it.
                            if ((amount = EntityPool.hitCount[entity]) % 2 == 0) {
                                amount = Math.min(amount, 4);
                            }
                            else {
                                switch (Drawing.nextRandom(3)) {
                                    case 0:
                                        amount = 1;
                                        break;
                                    case 1:
                                        amount = 3;
                                        break;
                                    case 2:
                                        amount = 5;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            EntityPool.spawnEntity(-1, EnemyManager.posX[slot], EnemyManager.posY[slot], 13, amount);
                            ++GameView.killCount;
                            // Score grows with the entity's hitCount: a stat 0 of 10 with hitCount
                            // 2 adds 30.
                            GameView.score += LevelData.enemyStats[EnemyManager.type[slot]][0] * (EntityPool.hitCount[entity] + 1);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Puts every live enemy in a hittable state into state 3 at once, adding one kill and the base
     * score without multiplier for each. Types 7, 8 and 9 then wait for their animation rather
     * than falling.
     */
    public static void setFalling() {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot;
            switch (EnemyManager.type[slot = EnemyManager.slotOrder[i]]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (EnemyManager.stateActive[EnemyManager.state[slot]]) {
                        EnemyManager.verticalSpeed[slot] = 0;
                        EnemyManager.state[slot] = 3;
                        // Types 8 and 9 heading toward larger X use animation 4, like a kill from
                        // tryAttack.
                        if ((EnemyManager.type[slot] == 8 || EnemyManager.type[slot] == 9) && EnemyManager.horizontalSpeed[slot] > 0) {
                            EnemyManager.sprites[slot].setMode(4, 1, false);
                        }
                        else {
                            EnemyManager.sprites[slot].setMode(1, 1, false);
                        }
                        GameView.killCount++;
                        GameView.score += LevelData.enemyStats[EnemyManager.type[slot]][0];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tests each enemy against a band starting at x=0 with width w and height 16384 at the given
     * y; the first and last parameters are not read. An overlapping enemy not in state 2 and not
     * yet stunned gets knockback state 1 with speed 240, even if its state is not hittable.
     */
    public static void markStunned(final int ignoredX, final int y, final int w, final int ignoredHeight) {
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot;
            switch (EnemyManager.type[slot = EnemyManager.slotOrder[i]]) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    if (Drawing.rectsOverlap(EnemyManager.posX[slot], EnemyManager.posY[slot], EnemyManager.width[slot], EnemyManager.height[slot], 0, y, w, 16384) && EnemyManager.state[slot] != 2 && !EnemyManager.stunned[slot]) {
                        EnemyManager.state[slot] = 1;
                        EnemyManager.verticalSpeed[slot] = 240;
                        EnemyManager.stunned[slot] = true;
                        break;
                    }
                }
            }
        }
    }

    // applies the current speed percentage
    private static int scaled(final int value) {
        // Multiplies before dividing so small values keep precision: 1000 at a scale of 5 gives
        // 50, while 37 gives 185/100, truncated to 1.
        return value * EnemyManager.speedScale / 100;
    }

    /**
     * Starts a 3000-long slowdown and restarts the marker animation; update then lowers
     * speedScale. Requires loadResources stage 0, which builds the marker.
     */
    public static void startSlowdown() {
        EnemyManager.slowTimer = 3000;
        EnemyManager.markerSprite.setMode(0, -1, true);
    }

    /**
     * Ends slowdown at once, though speedScale climbs back only gradually in update. Only live
     * slots have stunned cleared; free slots are cleared by spawn.
     */
    public static void stopSlowdown() {
        EnemyManager.slowTimer = 0;
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            EnemyManager.stunned[EnemyManager.slotOrder[i]] = false;
        }
    }

    /**
     * Returns the hittable enemy nearest to the entity by distanceEstimate among those whose posX
     * lies strictly within 24576 of the entity's posX, or -1; ties keep the earlier slot.
     */
    public static int findNearestInRange(final int entity) {
        int bestDistance = 10000000;
        int best = -1;
        for (int i = 0; i < EnemyManager.activeCount; ++i) {
            final int slot = EnemyManager.slotOrder[i];
            if (EnemyManager.stateActive[EnemyManager.state[slot]] && EnemyManager.posX[slot] > EntityPool.posX[entity] - 24576 && EnemyManager.posX[slot] < EntityPool.posX[entity] + 24576) {
                final int distance;
                if (bestDistance > (distance = Drawing.distanceEstimate(EnemyManager.posX[slot], EnemyManager.posY[slot], EntityPool.posX[entity], EntityPool.posY[entity]))) {
                    bestDistance = distance;
                    best = slot;
                }
            }
        }
        return best;
    }

    /**
     * Wraps the models TileCache loads for these ids in a new Sprite and records it in
     * loadedSprites, creating the list on first use.
     */
    private static Sprite createSprite(final int[] ids, final boolean looping) {
        final Sprite sprite = new Sprite(TileCache.loadModels(ids), looping);
        if (EnemyManager.loadedSprites == null) {
            EnemyManager.loadedSprites = new Vector();
        }
        EnemyManager.loadedSprites.addElement(sprite);
        return sprite;
    }

    /**
     * Single-id form that routes through the array form, so the sprite is recorded the same way.
     */
    private static Sprite createSprite(final int id, final boolean looping) {
        return createSprite(new int[] { id }, looping);
    }
}
