/*
 * Steps a target position through one of three looping coordinate tables in LevelData, chosen by
 * mode in the pairs 0/4, 1/3 and 2/5. For each numbered action it sets sprite animation modes,
 * timers, blink times and spawned entities. beginEncounter sets the span from mode, takes the area
 * from the current camera view and clears the timers and path index. It then calls runPhase(-1),
 * which matches no action and only records lastAction and pendingAction. Action 0 reads the next
 * pair as the target and the pair after it as the end point, and the other actions animate that
 * step. Sprites come from loadSprite and are freed by releaseAll.
 */
import java.util.Vector;

// Function: Manages the movement state machines and animations for encounters.
public final class Encounter
{
	public static boolean busy;
	static Anchor walkerAnchor;
	static int mode;
	static int lastAction;
	static int pendingAction;
	static int targetX;
	static int targetY;
	static int deltaX;
	static int deltaY;
	static int endX;
	static int endY;
	static int beamOffsetX;
	static int beamOffsetY;
	static int waitTimer;
	private static int originX;
	private static int originY;
	private static int rangeX;
	private static int rangeY;
	static int spanX;
	static int spanY;
	static int pathIndex;
	static int delayTimer;
	static int extraDelay;
	static int stage;
	static boolean reversed;
	static int blinkOn;
	static int blinkOff;
	static int timer;
	static Sprite walkerSprite;
	static Sprite leftSprite;
	static Sprite downSprite;
	static Sprite rightSprite;
	static Sprite upSprite;
	static Sprite hitSprite;
	private static Vector loadedSprites;
	
	public Encounter()
	{
	}
	
	public static void releaseAll()
	{
		if(loadedSprites != null)
		{
			for(int i = 0; i < loadedSprites.size(); i++)
				((Sprite)loadedSprites.elementAt(i)).release();
			loadedSprites = null;
		}
		walkerSprite = leftSprite = rightSprite = upSprite = downSprite = hitSprite = null;
		walkerAnchor = null;
	}
	
	// Function: Initializes the encounter based on the current level mode.
	public static void beginEncounter()
	{
		busy = false;
		pendingAction = -1;
		switch(mode)
		{
		case 0: // '\0'
		case 4: // '\004'
			spanX = 0x10000;
			spanY = 0x8000;
			break;

		case 1: // '\001'
		case 3: // '\003'
			spanX = 0x8000;
			spanY = 0xc000;
			break;

		case 2: // '\002'
		case 5: // '\005'
			spanX = 0x8000;
			spanY = 0x10000;
			break;
		}
		pathIndex = 0;
		// The area is captured from the camera here, so later camera moves don't shift targets
		// until beginEncounter runs again.
		originX = Camera.viewX;
		originY = Camera.viewY;
		// Subtracting spanX leaves room for the span to the right of any target; spawn points use
		// targetX plus half the span.
		rangeX = Camera.viewWidth - spanX;
		rangeY = Camera.viewHeight;
		waitTimer = 0;
		delayTimer = 0;
		stage = 0;
		extraDelay = 0;
		reversed = false;
		runPhase(-1);
	}

	// Function: Executes a specific phase or action within the active encounter sequence.
	public static void runPhase(int action)
	{
		switch(mode)
		{
		case 0: // '\0'
		case 4: // '\004'
			switch(action)
			{
			case 0: // '\0'
				Encounter.busy = true;
				boolean wrapped = false;
				targetX = originX + Drawing.scale(LevelData.pathA[pathIndex++], 100, rangeX);
				targetY = originY + Drawing.scale(LevelData.pathA[pathIndex++], 100, rangeY);
				// After the last pair is read, the index wraps to 0, so the end point is the first
				// pair: with a 6-entry table, reading entries 4 and 5 leaves the index at 6, which
				// resets to 0.
				if(pathIndex >= LevelData.pathA.length)
				{
					pathIndex = 0;
					wrapped = true;
				}
				// The end point is read without advancing the index, so the next action 0 starts
				// from it.
				endX = originX + Drawing.scale(LevelData.pathA[pathIndex], 100, rangeX);
				endY = originY + Drawing.scale(LevelData.pathA[pathIndex + 1], 100, rangeY);
				deltaX = endX - targetX;
				deltaY = endY - targetY;
				// Moves with a vertical change blink at 1000 ms and level ones at 250 ms; the wrap
				// back to the start also uses 250 ms.
				blinkOn = deltaY != 0 ? 1000 : 250;
				blinkOff = blinkOn;
				if(wrapped)
				{
					blinkOn = 250;
					blinkOff = 250;
				}
				break;

			case 1: // '\001'
				if(mode == 4 && delayTimer == 0)
					delayTimer = 2500 + (Drawing.nextRandom(500) - 250);
				walkerSprite.setMode(0, 0, false);
				walkerSprite.restart(stage);
				break;

			case 2: // '\002'
				delayTimer = 1000;
				walkerSprite.setMode(1, 0, false);
				walkerSprite.restart(stage);
				break;

			case 3: // '\003'
				waitTimer = 120;
				walkerSprite.setMode(0, 0, false);
				walkerSprite.restart(stage);
				// Entity kind 13 appears at the horizontal middle of the span, at the target.
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;

			case 4: // '\004'
				waitTimer = 0;
				walkerSprite.setMode(2, 1, false);
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;
			}
			break;

		case 1: // '\001'
		case 3: // '\003'
			switch(action)
			{
			case 0: // '\0'
				Encounter.busy = true;
				targetX = originX + Drawing.scale(LevelData.pathB[pathIndex++], 100, rangeX);
				targetY = originY + Drawing.scale(LevelData.pathB[pathIndex++], 100, rangeY);
				if(pathIndex >= LevelData.pathB.length)
					pathIndex = 0;
				endX = originX + Drawing.scale(LevelData.pathB[pathIndex], 100, rangeX);
				endY = originY + Drawing.scale(LevelData.pathB[pathIndex + 1], 100, rangeY);
				deltaX = endX - targetX;
				deltaY = endY - targetY;
				// In this table, horizontal moves are the ones that get the longer 1250 ms.
				blinkOn = deltaX != 0 ? 1250 : 250;
				blinkOff = blinkOn;
				break;

			case 1: // '\001'
				if(delayTimer == 0)
				{
					delayTimer = 2000 + (Drawing.nextRandom(500) - 250);
					if(reversed)
						delayTimer = 1250;
				}
				// The animation is two per stage, plus one for moving right or not moving at all:
				// stage 1 moving right gives 3, and moving left gives 2.
				rightSprite.setMode(0 + (stage << 1) + (deltaX >= 0 ? 1 : 0), 0, false);
				upSprite.setMode(deltaX >= 0 ? 1 : 0, -1, false);
				break;

			case 2: // '\002'
				delayTimer = 0;
				rightSprite.setMode(0 + (stage << 1) + (deltaX >= 0 ? 1 : 0), 1, false);
				upSprite.setMode(deltaX >= 0 ? 1 : 0, -1, false);
				if(mode == 3)
					reversed = !reversed;
				break;

			case 3: // '\003'
				waitTimer = 120;
				rightSprite.setMode(0 + (stage << 1) + (deltaX >= 0 ? 1 : 0), 0, false);
				upSprite.setMode(deltaX >= 0 ? 1 : 0, -1, false);
				// Stage 2 also spawns kind 22, with direction 2 when moving right and 1 when
				// moving left.
				if(stage == 2)
					EntityPool.spawnEntity(-1, targetX, targetY, 22, deltaX >= 0 ? 2 : 1);
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;

			case 4: // '\004'
				waitTimer = 0;
				rightSprite.setMode(deltaX >= 0 ? 7 : 6, 1, false);
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;
			}
			break;

		case 2: // '\002'
		case 5: // '\005'
			switch(action)
			{
			case 0: // '\0'
				Encounter.busy = true;
				targetX = originX + Drawing.scale(LevelData.pathC[pathIndex++], 100, rangeX);
				targetY = originY + Drawing.scale(LevelData.pathC[pathIndex++], 100, rangeY);
				if(pathIndex >= LevelData.pathC.length)
					pathIndex = 0;
				endX = originX + Drawing.scale(LevelData.pathC[pathIndex], 100, rangeX);
				endY = originY + Drawing.scale(LevelData.pathC[pathIndex + 1], 100, rangeY);
				deltaX = endX - targetX;
				deltaY = endY - targetY;
				blinkOn = 750;
				blinkOff = 750;
				break;

			case 1: // '\001'
				if(delayTimer == 0)
					delayTimer = 1500 + (Drawing.nextRandom(500) - 250);
				// Mode 5 adds a second random delay of 1000 plus nextRandom(500) less 250, again
				// set only when zero.
				if(mode == 5 && extraDelay == 0)
					extraDelay = 1000 + (Drawing.nextRandom(500) - 250);
				switch(stage)
				{
				case 0: // '\0'
					downSprite.setMode(deltaX >= 0 ? 1 : 0, -1, false);
					break;

				case 1: // '\001'
					downSprite.setMode(deltaX >= 0 ? 3 : 2, -1, false);
					break;

				case 2: // '\002'
					downSprite.setMode(deltaX >= 0 ? 5 : 4, -1, false);
					break;
				}
				break;

			case 2: // '\002'
				// The mode is a base of 12, plus two per stage, plus the direction: stage 2 moving
				// left gives 16.
				downSprite.setMode(12 + (stage << 1) + (deltaX >= 0 ? 1 : 0), 1, false);
				delayTimer = 0;
				break;

			case 3: // '\003'
				waitTimer = 120;
				switch(stage)
				{
				case 1: // '\001'
					downSprite.setMode(deltaX >= 0 ? 7 : 6, 1, false);
					EntityPool.spawnEntity(-1, targetX, targetY, 22, 0);
					break;

				case 2: // '\002'
					downSprite.setMode(deltaX >= 0 ? 9 : 8, 1, false);
					break;
				}
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;

			case 4: // '\004'
				waitTimer = 0;
				downSprite.setMode(deltaX >= 0 ? 11 : 10, 1, false);
				EntityPool.spawn(targetX + (spanX >> 1), targetY, 13);
				break;

			case 6: // '\006'
				hitSprite.setMode(1, 1, false);
				int currentPathIndex = pathIndex;
				// Picks a random pair start (a random value below half the table length, doubled
				// to an even index) that differs from the current one. The target jumps there
				// while end and delta keep their old values.
				do
					pathIndex = Drawing.nextRandom(LevelData.pathC.length >> 1) << 1;
				while(pathIndex == currentPathIndex);
				targetX = originX + Drawing.scale(LevelData.pathC[pathIndex], 100, rangeX);
				targetY = originY + Drawing.scale(LevelData.pathC[pathIndex + 1], 100, rangeY);
				break;

			case 7: // '\007'
				hitSprite.setMode(0, 1, false);
				break;
			}
			break;
		}
		lastAction = action;
		pendingAction = -1;
	}
	
	/**
	 * Loads the given model ids into one sprite and records it so releaseAll can free it.
	 */
	static Sprite loadSprite(int[] modelIds, boolean unused)
	{
		Sprite s = new Sprite(TileCache.loadModels(modelIds), true);
		if(loadedSprites == null) loadedSprites = new Vector();
		loadedSprites.addElement(s);
		return s;
	}
}
