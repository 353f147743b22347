/*
 * Keeps up to 32 short-lived game objects (thrown objects, enemy shots, pickups and effects) as
 * parallel arrays indexed by slot number, plus one shared template sprite per kind. activeSlots
 * holds every slot index once: the first count entries are live, in update order, and the rest are
 * free. loadTemplates and initPool must run before spawnEntity, which reads templates and
 * templateNames. spawnEntity takes the next free slot and sets it up by kind, update moves each
 * live slot by kind and frees it through remove, and render draws them. releaseAll drops all of
 * it, so initPool and loadTemplates must run again afterwards.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EntityPool
{

    /**
     * Fixed pool size; spawnEntity returns -1 once count reaches it.
     */
    private static int capacity = 32;
    public static int count;
    /**
     * A permutation of 0..capacity-1: entries below count are live slots in update and draw order,
     * entries from count up are free slots that spawnEntity takes in turn.
     */
    private static int[] activeSlots;
    /**
     * Per-kind parameter taken from the spawn call: an animation mode for kinds 13 and 22, a
     * lifetime in dt units for kind 20, and a start offset for kind 12.
     */
    private static int[] extra;
    public static int[] posX;
    public static int[] posY;
    /**
     * Width and height of the object's box, used for collisions and the off-area test; spawnEntity
     * sets a default of 0x4000 each.
     */
    public static int[] scaleX;
    /**
     * Height of the box; see scaleX.
     */
    public static int[] scaleY;
    /**
     * Kind number; it indexes templates and picks the branch in spawnEntity and update.
     */
    public static int[] kind;
    private static int[] frame;
    /**
     * How many times a kind 0 or 3 object has hit an enemy during its flight.
     */
    public static int[] hitCount;
    /**
     * Time in dt units counted up since some point in a kind's life (or down, for kind 10),
     * compared with that kind's limits in update.
     */
    private static int[] timer;
    /**
     * Displacement per dt unit; update adds velocity times dt to the position.
     */
    private static int[] velX;
    private static int[] velY;
    private static int[] targetX;
    private static int[] targetY;
    /**
     * Half of scaleX and scaleY, so render can draw the sprite centred on the box.
     */
    private static int[] halfW;
    private static int[] halfH;
    /**
     * The item a kind 5 pickup carries, passed to PlayerController.triggerAction when the player
     * touches it.
     */
    private static int[] itemId;
    private static Sprite[] sprites;
    private static String[] labels;
    /**
     * One Slider per slot, made once in initPool and reused; kinds 5 and 17 drive their vertical
     * position from it.
     */
    private static Slider[] anims;
    /**
     * One shared sprite per kind, indexed by kind; each spawn takes its own instance through
     * acquire.
     */
    public static Sprite[] templates;
    private static String[] templateNames;
    private static int[] flags;
    /**
     * Every template made by createTemplate, so releaseAll can release them.
     */
    private static Vector ownedSprites;
    /**
     * Cursor of the update loop; remove reads and adjusts it so that removing an entry never skips
     * or repeats an entity.
     */
    private static int updateIndex;

    /**
     * Builds the template table for a group; group 0 leaves the table unchanged, and so does any
     * group other than 1.
     */
    public static void loadTemplates(int group)
    {
        if (group == 0)
        {
            return;
        }
        if (group == 1)
        {
            // Array positions are kind numbers; kind 16 is created before kind 17, which only
            // changes the order in ownedSprites.
            templates = new Sprite[23];
            templateNames = new String[23];
            templates[0] = createSingleTemplate(131144, true);
            templates[1] = createSingleTemplate(131145, true);
            templates[2] = createSingleTemplate(131146, true);
            templates[3] = createSingleTemplate(131147, true);
            templates[4] = createSingleTemplate(131148, true);
            templates[6] = createSingleTemplate(131159, true);
            templates[7] = createSingleTemplate(131160, true);
            templates[8] = createSingleTemplate(131161, true);
            templates[9] = createSingleTemplate(131162, true);
            templates[10] = createSingleTemplate(196658, true);
            templates[11] = createSingleTemplate(196620, true);
            templates[12] = createSingleTemplate(131171, true);
            templates[13] = createTemplate(new int[] {
                131177, 196627, 131178, 196624, 196635, 196618
            }, true);
            templates[14] = createSingleTemplate(131143, true);
            templates[15] = createSingleTemplate(131141, true);
            templates[17] = createSingleTemplate(131176, true);
            templates[16] = createSingleTemplate(131202, false);
            // Kind 5 has several models; spawnEntity picks one through setMode with the pickup's
            // itemId.
            templates[5] = createTemplate(new int[] {
                -1, 131150, 131151, 131152, 131149, 131157, 131156, 131153, 131155, 131158, 
                131154
            }, true);
            templates[18] = createSingleTemplate(131179, false);
            templates[19] = createSingleTemplate(196617, false);
            templates[20] = createSingleTemplate(196622, false);
            templates[21] = createSingleTemplate(196636, false);
            templates[22] = createTemplate(new int[] {
                196625, 196656, 196655
            }, false);
        }
    }

    /**
     * Nulls every per-slot array, so the next initPool allocates them again, and releases every
     * template sprite; spawns fail until loadTemplates runs again.
     */
    public static void releaseAll()
    {
        activeSlots = null;
        extra = null;
        posX = null;
        posY = null;
        scaleX = null;
        scaleY = null;
        kind = null;
        frame = null;
        hitCount = null;
        timer = null;
        velX = null;
        velY = null;
        targetX = null;
        targetY = null;
        halfW = null;
        halfH = null;
        itemId = null;
        sprites = null;
        labels = null;
        flags = null;
        anims = null;
        // Checked because loadTemplates may never have created a template.
        if (ownedSprites != null)
        {
            for (int i = 0; i < ownedSprites.size(); i++)
            {
                ((Sprite)ownedSprites.elementAt(i)).release();
            }

            ownedSprites = null;
        }
        templates = null;
        templateNames = null;
        activeSlots = null;
        extra = null;
        posX = null;
        posY = null;
        scaleX = null;
        scaleY = null;
        kind = null;
        frame = null;
        hitCount = null;
        timer = null;
        velX = null;
        velY = null;
        targetX = null;
        targetY = null;
        halfW = null;
        halfH = null;
        itemId = null;
        sprites = null;
        labels = null;
        anims = null;
    }

    /**
     * Allocates the arrays only on the first call or after releaseAll, then resets every slot and
     * restores the order activeSlots[i] = i, leaving the pool empty.
     */
    public static void initPool()
    {
        if (activeSlots == null)
        {
            activeSlots = new int[capacity];
            extra = new int[capacity];
            posX = new int[capacity];
            posY = new int[capacity];
            scaleX = new int[capacity];
            scaleY = new int[capacity];
            kind = new int[capacity];
            frame = new int[capacity];
            hitCount = new int[capacity];
            timer = new int[capacity];
            velX = new int[capacity];
            velY = new int[capacity];
            targetX = new int[capacity];
            targetY = new int[capacity];
            halfW = new int[capacity];
            halfH = new int[capacity];
            itemId = new int[capacity];
            sprites = new Sprite[capacity];
            labels = new String[capacity];
            flags = new int[capacity];
            anims = new Slider[capacity];
            // Sliders are built here once, so reset passes keep the same objects.
            for (int i = 0; i < capacity; i++)
            {
                anims[i] = new Slider();
            }

        }
        int i = 0;
        do
        {
            if (i >= capacity)
            {
                break;
            }
            activeSlots[i] = i;
            extra[i] = 0;
            posX[i] = 0;
            posY[i] = 0;
            scaleX[i] = 0;
            scaleY[i] = 0;
            kind[i] = 0;
            frame[i] = 0;
            hitCount[i] = 0;
            timer[i] = 0;
            velX[i] = 0;
            velY[i] = 0;
            targetX[i] = 0;
            targetY[i] = 0;
            halfW[i] = 0;
            halfH[i] = 0;
            itemId[i] = 0;
            sprites[i] = null;
            labels[i] = null;
            flags[i] = 0;
            i++;
        } while (true);
        count = 0;
    }

    /**
     * Empties the pool at once without touching slot data; spawnEntity overwrites the fields it
     * uses before a slot is live again.
     */
    public static void resetCount()
    {
        count = 0;
    }

    /**
     * Spawns with no owner and an extra value of 0.
     */
    public static int spawn(int x, int y, int typeId)
    {
        return spawnEntity(-1, x, y, typeId, 0);
    }

    /**
     * Claims the first free slot, resets its fields, gives it an instance of the kind's template
     * and then sets it up by kind; returns the slot, or -1 if the pool is full.
     */
    public static int spawnEntity(int owner, int x, int y, int typeId, int initExtra)
    {
        int steps;
        if (count >= capacity)
        {
            return -1;
        }
        // activeSlots[count] is the first free slot; the increment makes it live.
        int slot = activeSlots[count++];
        extra[slot] = initExtra;
        posX[slot] = x;
        posY[slot] = y;
        scaleX[slot] = 0x4000;
        scaleY[slot] = 0x4000;
        kind[slot] = typeId;
        frame[slot] = 0;
        hitCount[slot] = 0;
        timer[slot] = 0;
        velX[slot] = 0;
        velY[slot] = 120;
        targetX[slot] = 0;
        targetY[slot] = 0;
        halfW[slot] = 0;
        halfH[slot] = 0;
        itemId[slot] = 0;
        sprites[slot] = null;
        labels[slot] = null;
        flags[slot] = 0;
        // templates and templateNames must both exist at this point, or this line throws; a kind
        // with no template gets no sprite.
        if (templates[typeId] != null)
        {
            sprites[slot] = templates[typeId].acquire();
        }
        if (templateNames[typeId] != null)
        {
            labels[slot] = templateNames[typeId];
        }
        switch (kind[slot])
        {
        // For kinds 0 to 4 the given point becomes the box centre: kind 0 is 0x5000 by 0x4000, so
        // the half sizes are 10240 and 8192, and both are taken off x and y.
        case 0: // '\0'
            scaleX[slot] = 0x5000;
            scaleY[slot] = 0x4000;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            posX[slot] -= halfW[slot];
            posY[slot] -= halfH[slot];
            break;

        case 1: // '\001'
            scaleX[slot] = 0xe000;
            scaleY[slot] = 0x8000;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            posX[slot] -= halfW[slot];
            posY[slot] -= halfH[slot];
            break;

        case 2: // '\002'
            scaleX[slot] = 0x18000;
            scaleY[slot] = 0xc000;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            posX[slot] -= halfW[slot];
            posY[slot] -= halfH[slot];
            break;

        case 3: // '\003'
            scaleX[slot] = 0x5000;
            scaleY[slot] = 0x4000;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            posX[slot] -= halfW[slot];
            posY[slot] -= halfH[slot];
            break;

        case 4: // '\004'
            scaleX[slot] = 512;
            scaleY[slot] = 512;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            posX[slot] -= halfW[slot];
            posY[slot] -= halfH[slot];
            int nearest;
            // Aims at the nearest enemy in range, or else falls straight to the bottom edge of the
            // view.
            if ((nearest = EnemyManager.findNearestInRange(slot)) >= 0)
            {
                targetX[slot] = EnemyManager.posX[nearest];
                targetY[slot] = EnemyManager.posY[nearest];
            } else
            {
                targetX[slot] = posX[slot];
                targetY[slot] = Camera.viewY + Camera.viewHeight;
            }
            int dx = targetX[slot] - posX[slot];
            int dy = targetY[slot] - posY[slot];
            // Velocity is the distance divided by a step count from Drawing.scale; a result of 0
            // is raised to 1 to avoid dividing by zero. For example dx 3000, dy -6000 and 6 steps
            // give a velocity of 500 and -1000.
            if ((steps = Drawing.scale(Math.max(Math.abs(dx), Math.abs(dy)), Camera.viewHeight, 1000)) == 0)
            {
                steps = 1;
            }
            velX[slot] = dx / steps;
            velY[slot] = dy / steps;
            break;

        case 5: // '\005'
            // Measures the spawn height below the top of the view plus a margin of 40960; the
            // Slider then works in units of 1024 (shifted by 10), starting above by that much,
            // with a duration that grows with the distance.
            int dist = y - Camera.viewY + 32768 + 8192;
            anims[slot].start(-(dist >> 10), 250 + Drawing.scale(dist, Camera.viewHeight, 1500), true, 2);
            anims[slot].offset = y >> 10;
            // The item comes from the last result that LevelManager2 recorded, and it also chooses
            // the sprite model.
            itemId[slot] = LevelManager2.lastResult;
            sprites[slot].setMode(itemId[slot], -1, false);
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            extra[slot] = 0;
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            scaleX[slot] = 8192;
            scaleY[slot] = 8192;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            // Aims at the centre of the player's sprite; kind 9 keeps its own x, so it moves only
            // vertically.
            targetX[slot] = PlayerController.playerX + (PlayerController.spriteWidth >> 1);
            targetY[slot] = PlayerController.playerY + (PlayerController.spriteHeight >> 1);
            if (kind[slot] == 9)
            {
                targetX[slot] = posX[slot];
            }
            dx = targetX[slot] - posX[slot];
            dy = targetY[slot] - posY[slot];
            // Kinds 6, 7, 8 and 9 read rows 0, 1, 3 and 2 of LevelData.shotParams, whose first
            // column sets the step count.
            int typeIndex = 0;
            if (kind[slot] == 6)
            {
                typeIndex = 0;
            }
            if (kind[slot] == 7)
            {
                typeIndex = 1;
            }
            if (kind[slot] == 8)
            {
                typeIndex = 3;
            }
            if (kind[slot] == 9)
            {
                typeIndex = 2;
            }
            if ((steps = Drawing.scale(Math.max(Math.abs(dx), Math.abs(dy)), Camera.viewHeight, LevelData.shotParams[typeIndex][0])) == 0)
            {
                steps = 1;
            }
            velX[slot] = dx / steps;
            velY[slot] = dy / steps;
            break;

        // Kind 10 aims the same way with 3000; update aims it again every 100 time units.
        case 10: // '\n'
            scaleX[slot] = 8192;
            scaleY[slot] = 8192;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            targetX[slot] = PlayerController.playerX + (PlayerController.spriteWidth >> 1);
            targetY[slot] = PlayerController.playerY + (PlayerController.spriteHeight >> 1);
            dx = targetX[slot] - posX[slot];
            dy = targetY[slot] - posY[slot];
            if ((steps = Drawing.scale(Math.max(Math.abs(dx), Math.abs(dy)), Camera.viewHeight, 3000)) == 0)
            {
                steps = 1;
            }
            velX[slot] = dx / steps;
            velY[slot] = dy / steps;
            break;

        // Kind 11 aims once with 3500 and then flies straight.
        case 11: // '\013'
            scaleX[slot] = 8192;
            scaleY[slot] = 8192;
            halfW[slot] = scaleX[slot] >> 1;
            halfH[slot] = scaleY[slot] >> 1;
            targetX[slot] = PlayerController.playerX + (PlayerController.spriteWidth >> 1);
            targetY[slot] = PlayerController.playerY + (PlayerController.spriteHeight >> 1);
            dx = targetX[slot] - posX[slot];
            dy = targetY[slot] - posY[slot];
            if ((steps = Drawing.scale(Math.max(Math.abs(dx), Math.abs(dy)), Camera.viewHeight, 3500)) == 0)
            {
                steps = 1;
            }
            velX[slot] = dx / steps;
            velY[slot] = dy / steps;
            break;

        case 12: // '\f'
            // The extra value comes from a hit count, so the second hit starts the sprite at 0,
            // the third at 1 and so on; values outside the sprite's duration leave the default
            // playback.
            initExtra -= 2;
            if (initExtra >= 0 && initExtra < sprites[slot].getDuration())
            {
                sprites[slot].setMode(0, 0, false);
                sprites[slot].restart(initExtra);
            }
            break;

        case 13: // '\r'
            sprites[slot].setMode(extra[slot], 1, false);
            break;

        case 14: // '\016'
            sprites[slot].setMode(0, -1, false);
            // A random sideways drift around zero and a velocity of at least 150 downward.
            velX[slot] = Drawing.nextRandom(100) - 50;
            velY[slot] = Drawing.nextRandom(50) + 150;
            break;

        case 15: // '\017'
            sprites[slot].setMode(0, -1, false);
            velX[slot] = Drawing.nextRandom(100) - 50;
            velY[slot] = Drawing.nextRandom(50) + 150;
            break;

        case 17: // '\021'
            sprites[slot].setMode(0, 1, true);
            // The Slider runs from the view height for as long as the sprite plays, offset from
            // the spawn y; spawning this kind also ends the enemies' slowdown.
            anims[slot].start(Camera.viewHeight, sprites[slot].getDuration(), true, 0);
            anims[slot].offset = posY[slot];
            EnemyManager.stopSlowdown();
            break;

        case 19: // '\023'
            sprites[slot].setMode(0, 1, false);
            break;

        case 20: // '\024'
            sprites[slot].setMode(0, -1, false);
            break;

        case 21: // '\025'
            sprites[slot].setMode(0, 1, false);
            break;

        case 22: // '\026'
            sprites[slot].setMode(extra[slot], -1, false);
            velX[slot] = Drawing.nextRandom(100) - 50;
            velY[slot] = Drawing.nextRandom(50) + 150;
            break;

        case 16: // '\020'
        default:
            break;

        }
        return slot;
    }

    /**
     * Recycles the slot's sprite and moves the slot from the live part of activeSlots to the first
     * free position. A slot that is not live only has its sprite recycled.
     */
    private static void remove(int slot)
    {
        Sprite.recycle(sprites[slot]);
        // move the freed slot to the end of the active list, the others keeping their order
        for (int i = 0; i < count; i++)
        {
            if (activeSlots[i] != slot)
            {
                continue;
            }
            // count drops before the length is taken: with count 5 and the slot at i = 1, three
            // entries shift down, count becomes 4 and the slot goes to position 4.
            System.arraycopy(activeSlots, i + 1, activeSlots, i, --count - i);
            activeSlots[count] = slot;
            // The test is <= so that removing an entry earlier in the list (such as an object hit
            // by another) also moves the cursor back by one.
            if (i <= updateIndex)
            {
                updateIndex--; // the update loop goes on with the entity that moved into this place
            }
            break;
        }

    }

    /**
     * Advances each live object's sprite by dt, then runs its kind's step. The three flags carry
     * one slot's outcome from the switch to the checks after it: removal, or a test for leaving
     * the area.
     */
    public static void update(int dt)
    {
        int removeFlag = 0;
        int moved = 0;
        int movedFlag = 0;
        for (updateIndex = 0; updateIndex < count; updateIndex++)
        {
            int slot = activeSlots[updateIndex];
            if (sprites[slot] != null)
            {
                sprites[slot].advance(dt);
            }
            switch (kind[slot])
            {
            case 4: // '\004'
                int attackSlot;
                // A hit only counts when EnemyManager accepts the attack; otherwise the object
                // keeps flying.
                if ((attackSlot = EnemyManager.findHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot], -1)) >= 0 && EnemyManager.tryAttack(attackSlot, slot))
                {
                    remove(slot);
                    break;
                }
                posX[slot] += velX[slot] * dt;
                posY[slot] += velY[slot] * dt;
                moved = 1;
                break;

            case 0: // '\0'
            case 3: // '\003'
                posX[slot] += dt * velX[slot];
                posY[slot] += dt * velY[slot];
                // Gravity: velY grows by 20 each update, so after the bounce sets -125 the object
                // rises and then falls again.
                velY[slot] += 20;
                int enemy;
                // Enemies are only checked while the object falls, so it can't hit the same enemy
                // again on its way up after bouncing.
                if (velY[slot] > 0 && (enemy = EnemyManager.findTargetAt(slot)) >= 0)
                {
                    int hitSlot = slot;
                    // Each further hit in one flight moves the object up a bucket in the GameView
                    // counters, so at any time it counts in one bucket only; from the second hit
                    // on, a kind 12 marker shows the hit count.
                    hitCount[hitSlot]++;
                    if (hitCount[hitSlot] > 1)
                    {
                        spawnEntity(-1, EnemyManager.posX[enemy], EnemyManager.posY[enemy], 12, hitCount[hitSlot]);
                    }
                    if (hitCount[hitSlot] == 1)
                    {
                        GameView.singleHits++;
                    } else
                    if (hitCount[hitSlot] == 2)
                    {
                        GameView.singleHits--;
                        GameView.doubleHits++;
                    } else
                    if (hitCount[hitSlot] == 3)
                    {
                        GameView.doubleHits--;
                        GameView.tripleHits++;
                        // The third hit drops an item in game mode 2, or while time remains beyond
                        // the spawn budget, or while enemies are still active.
                        if (LevelManager2.gameMode == 2 || LevelManager2.timeLimit - LevelManager2.spawnBudget > 0 || EnemyManager.activeCount > 0)
                        {
                            LevelManager2.dropItem(posX[hitSlot], posY[hitSlot]);
                        }
                    } else
                    if (hitCount[hitSlot] >= 4)
                    {
                        GameView.tripleHits--;
                        GameView.multiHits++;
                    }
                    if (kind[slot] == 3)
                    {
                        // A kind 3 object leaves a kind 16 effect, which hits enemies in a radius.
                        spawn(posX[slot], posY[slot], 16);
                    }
                    velX[slot] = 25;
                    velY[slot] = -125;
                    int near;
                    // Bounces left when the nearest enemy behind lies to the left of the one hit,
                    // and turns that enemy around unless it stands still or has type 8 or 9.
                    if ((near = EnemyManager.findNearestBehind(enemy)) >= 0 && EnemyManager.posX[near] < EnemyManager.posX[enemy])
                    {
                        velX[slot] = -velX[slot];
                        if (EnemyManager.horizontalSpeed[enemy] != 0 && EnemyManager.type[enemy] != 8 && EnemyManager.type[enemy] != 9)
                        {
                            EnemyManager.direction[enemy] = -EnemyManager.direction[enemy];
                        }
                    }
                }
                if (velY[slot] > 0)
                {
                    int x = posX[slot];
                    int y = posY[slot];
                    int width = scaleX[slot];
                    int height = scaleY[slot];
                    // The encounter target only takes hits while busy, with its timer at 0 and its
                    // last action not one of 3, 4, 6 or 7.
                    boolean isCollided = Encounter.busy && Encounter.timer == 0 && Encounter.lastAction != 3 && Encounter.lastAction != 4 && Encounter.lastAction != 7 && Encounter.lastAction != 6 ? Drawing.rectsOverlap(x, y, width, height, Encounter.targetX, Encounter.targetY, Encounter.spanX, Encounter.spanY) : false;
                    if (isCollided)
                    {
                        removeFlag = 1;
                        if (Encounter.busy && Encounter.stage < 3)
                        {
                            // Each hit moves the encounter one stage on; the third stage asks for
                            // action 4 and clears enemy shots and pickups, the earlier ones ask
                            // for action 3.
                            if (++Encounter.stage == 3)
                            {
                                Encounter.pendingAction = 4;
                                removeHostile();
                            } else
                            {
                                Encounter.pendingAction = 3;
                            }
                            GameView.score += 10;
                        }
                    }
                }
                int hitA;
                // Touching a kind 9 or kind 10 shot destroys both; one shot at most is removed per
                // update. Filtering by those kinds means findHit can't return this object's own
                // slot.
                if ((hitA = findHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 9)) >= 0)
                {
                    removeFlag = 1;
                    remove(hitA);
                } else
                {
                    int hitB;
                    if ((hitB = findHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 10)) >= 0)
                    {
                        removeFlag = 1;
                        remove(hitB);
                    }
                }
                movedFlag = 1;
                break;

            case 1: // '\001'
            case 2: // '\002'
            {
                // Kinds 1 and 2 fall straight down and survive hitting a shot, which is removed.
                posY[slot] += dt * velY[slot];
                velY[slot] += 20;
                EnemyManager.checkHitAndFire(slot);
                int hitC;
                if ((hitC = findHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 9)) >= 0)
                {
                    remove(hitC);
                } else
                {
                    int hitB;
                    if ((hitB = findHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 10)) >= 0)
                    {
                        remove(hitB);
                    }
                }
                movedFlag = 1;
                break;
            }

            case 5: // '\005'
                // First phase: the Slider, in units of 1024, sets the height, and a kind 18 trail
                // drops from the bottom centre every 300 time units.
                posY[slot] = anims[slot].currentPosition() << 10;
                if (anims[slot].isFinished())
                {
                    timer[slot] += dt;
                    if (timer[slot] > 750)
                    {
                        // Once settled for 750 units, a second Slider with curve 1 carries the
                        // pickup down past the bottom of the play area over 2000 units, and when
                        // it ends the pickup is removed.
                        if (anims[slot].curve != 1)
                        {
                            anims[slot].start(MainCanvas.getPlayAreaHeight() - Camera.toScreenY(posY[slot]) + (scaleY[slot] >> 11), 2000, true, 1);
                            anims[slot].offset = posY[slot] >> 10;
                        } else
                        if (anims[slot].isFinished())
                        {
                            remove(slot);
                            break;
                        }
                    }
                } else
                {
                    timer[slot] += dt;
                    if (timer[slot] > 300)
                    {
                        timer[slot] = 0;
                        spawn(posX[slot] + (scaleX[slot] >> 1), posY[slot] + scaleY[slot], 18);
                    }
                }
                // Only collected in player states 0 and 1; item 10 also shows a popup at the
                // pickup.
                if ((PlayerController.state == 0 || PlayerController.state == 1) && PlayerController.checkHit(posX[slot], posY[slot], scaleX[slot], scaleY[slot]))
                {
                    if (itemId[slot] == 10)
                    {
                        Hud.showPopup(posX[slot], posY[slot]);
                    }
                    PlayerController.triggerAction(itemId[slot]);
                    remove(slot);
                }
                break;

            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                posX[slot] += velX[slot] * dt;
                posY[slot] += velY[slot] * dt;
                if (Drawing.rectsOverlap(posX[slot], posY[slot], scaleX[slot], scaleY[slot], PlayerController.playerX + PlayerController.spriteWidth / 4, PlayerController.playerY + PlayerController.spriteHeight / 4, PlayerController.spriteWidth / 2, PlayerController.spriteHeight / 2))
                {
                    PlayerController.hitByShot(kind[slot]);
                    remove(slot);
                    break;
                }
                moved = 1;
                break;

            case 10: // '\n'
                // Counts down; when it goes negative it aims at the player again and waits 100
                // units, and it does not move during the update that aims.
                if ((timer[slot] -= dt) < 0)
                {
                    timer[slot] = 100;
                    targetX[slot] = PlayerController.playerX + (PlayerController.spriteWidth >> 1);
                    targetY[slot] = PlayerController.playerY + (PlayerController.spriteHeight >> 1);
                    int dx = targetX[slot] - posX[slot];
                    int dy = targetY[slot] - posY[slot];
                    int steps;
                    if ((steps = Drawing.scale(Math.max(Math.abs(dx), Math.abs(dy)), Camera.viewHeight, 3000)) == 0)
                    {
                        steps = 1;
                    }
                    velX[slot] = dx / steps;
                    velY[slot] = dy / steps;
                } else
                {
                    posX[slot] += velX[slot] * dt;
                    posY[slot] += velY[slot] * dt;
                }
                if (Drawing.rectsOverlap(posX[slot], posY[slot], scaleX[slot], scaleY[slot], PlayerController.playerX + PlayerController.spriteWidth / 4, PlayerController.playerY + PlayerController.spriteHeight / 4, PlayerController.spriteWidth / 2, PlayerController.spriteHeight / 2))
                {
                    PlayerController.hitByShot(kind[slot]);
                    remove(slot);
                    break;
                }
                moved = 1;
                break;

            case 11: // '\013'
                posX[slot] += velX[slot] * dt;
                posY[slot] += velY[slot] * dt;
                if (Drawing.rectsOverlap(posX[slot], posY[slot], scaleX[slot], scaleY[slot], PlayerController.playerX + PlayerController.spriteWidth / 4, PlayerController.playerY + PlayerController.spriteHeight / 4, PlayerController.spriteWidth / 2, PlayerController.spriteHeight / 2))
                {
                    PlayerController.hitByShot(kind[slot]);
                    remove(slot);
                    break;
                }
                moved = 1;
                break;

            // Removed when the sprite finishes playing or after 500 units, whichever comes first.
            case 18: // '\022'
            case 19: // '\023'
            case 21: // '\025'
                if (sprites[slot] != null && sprites[slot].isFinished())
                {
                    remove(slot);
                    break;
                }
                timer[slot] += dt;
                if (timer[slot] > 500)
                {
                    remove(slot);
                }
                break;

            case 12: // '\f'
                // Rises by 70 per time unit and lasts 700 units.
                posY[slot] -= dt * 70;
                timer[slot] += dt;
                if (timer[slot] > 700)
                {
                    remove(slot);
                }
                break;

            case 13: // '\r'
                if (sprites[slot] != null && sprites[slot].isFinished())
                {
                    remove(slot);
                    break;
                }
                timer[slot] += dt;
                if (timer[slot] > 500)
                {
                    remove(slot);
                }
                break;

            case 15: // '\017'
            case 14: // '\016'
            case 22: // '\026'
                posX[slot] += velX[slot] * dt;
                posY[slot] += velY[slot] * dt;
                moved = 1;
                break;

            case 17: // '\021'
                if (!sprites[slot].isFinished())
                {
                    // Follows the Slider without the shift by 10 and stuns enemies across the full
                    // screen width near that height until the sprite finishes.
                    posY[slot] = anims[slot].currentPosition();
                    EnemyManager.markStunned(0, posY[slot], Camera.toWorld(MainCanvas.getScreenWidth()), 16384);
                } else
                {
                    remove(slot);
                }
                break;

            case 20: // '\024'
                timer[slot] += dt;
                if (timer[slot] > extra[slot])
                {
                    remove(slot);
                }
                break;

            case 16: // '\020'
                timer[slot] += dt;
                // The hit radius comes from the elapsed timer, the span of 500 and half the
                // sprite's frame width in world units, so it changes while the effect plays.
                EnemyManager.checkRadiusHit(slot, posX[slot] + (scaleX[slot] >> 1), posY[slot] + (scaleY[slot] >> 1), Drawing.scale(timer[slot], 500, Camera.toWorld(sprites[slot].getFrameWidth() >> 1)));
                if (sprites[slot].isFinished())
                {
                    remove(slot);
                }
                break;
            
            default:
             break;
            }
            // Set only by kinds 0 and 3 after hitting the encounter or a shot; kind 0 leaves a
            // kind 21 effect first. movedFlag is cleared so the slot isn't tested again.
            if (removeFlag != 0)
            {
                if (kind[slot] == 0)
                {
                    spawnEntity(-1, posX[slot], posY[slot], 21, 0);
                }
                remove(slot);
                removeFlag = 0;
                movedFlag = 0;
                continue;
            }
            if (moved != 0)
            {
                moved = 0;
                // Objects whose box no longer overlaps the camera's area rectangle are culled.
                if (!Drawing.rectsOverlap(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 0, Camera.areaTop, Camera.areaWidth, Camera.areaHeight))
                {
                    remove(slot);
                }
                continue;
            }
            if (movedFlag != 0)
            {
                movedFlag = 0;
                if (!Drawing.rectsOverlap(posX[slot], posY[slot], scaleX[slot], scaleY[slot], 0, Camera.areaTop, Camera.areaWidth, Camera.areaHeight))
                {
                    remove(slot);
                }
            }
        }

    }

    /**
     * Draws each live sprite centred on its box, in active-list order, so later entries draw on
     * top.
     */
    public static void render(Graphics graphics)
    {
        for (int i = 0; i < count; i++)
        {
            int slot = activeSlots[i];
            if (sprites[slot] != null)
            {
                sprites[slot].draw(graphics, Camera.toScreenX(posX[slot] + halfW[slot]), Camera.toScreenY(posY[slot] + halfH[slot]));
            }
        }

    }

    /**
     * Returns the first live slot, in active-list order, whose box overlaps the given rectangle; a
     * negative filter matches any kind, and -1 means none.
     */
    private static int findHit(int x, int y, int width, int height, int typeFilter)
    {
        for (int i = 0; i < count; i++)
        {
            int slot = activeSlots[i];
            if (typeFilter >= 0 && typeFilter != kind[slot])
            {
                continue;
            }
            if (Drawing.rectsOverlap(x, y, width, height, posX[slot], posY[slot], scaleX[slot], scaleY[slot]))
            {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Returns the first live kind 5 pickup, or -1.
     */
    public static int findItem(int unused)
    {
        for (int i = 0; i < count; i++)
        {
            int slot = activeSlots[i];
            if (kind[slot] == 5)
            {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Removes enemy shots (kinds 6 to 11) and pickups, except in game mode 2.
     */
    public static void removeHostile()
    {
        if (LevelManager2.gameMode == 2)
        {
            return;
        }
        for (int i = 0; i < count; i++)
        {
            int slot = activeSlots[i];
            switch (kind[slot])
            {
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 5: // '\005'
                remove(slot);
                // remove moves the next entry into position i, so i is checked again; when called
                // during update, remove also moves updateIndex back.
                i--;
                break;
            
            default:
             break;
            }
        }

    }

    /**
     * Builds a template from the models that TileCache loads for the ids and records it for
     * releaseAll.
     */
    private static Sprite createTemplate(int[] ids, boolean looping)
    {
        Sprite sprite = new Sprite(TileCache.loadModels(ids), looping);
        if (ownedSprites == null)
        {
            ownedSprites = new Vector();
        }
        ownedSprites.addElement(sprite);
        return sprite;
    }

    /**
     * One-model wrapper around createTemplate.
     */
    private static Sprite createSingleTemplate(int id, boolean looping)
    {
        return createTemplate(new int[] {
            id
        }, looping);
    }
}
