/*
 * Runs a scripted chain of phases that watch the player state, entity and enemy counts, lives and
 * the level timer, spawning enemies along the way. Each phase's message is shown in a strip that
 * slides up from the bottom of the play area. loadTexts fills the messages and calls reset(true).
 * update, called with elapsed time, first runs the slide state in mode and reaches the phase logic
 * only while the strip is hidden or fully shown; it returns true when the sequence ends. paint
 * draws the strip at textY, and update advances spriteA, spriteB and spriteC, so loadSprites must
 * have run for levels 0, 1 and 2 beforehand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Function: Draws the dialog box and handles animation logic for level introductions and dialogue.
public final class Dialog
{
	private static BitmapFont font;
	private static String currentText;
	private static int textY;
	private static int boxHeight;
	private static int timerA;
	private static int boxTop;
	private static int screenHeight;
	private static int savedCounter;
	private static int counterB;
	/**
	 * Slide state: 0 is hidden or waiting for new text, 1 is sliding in, 2 is shown and 3 is
	 * sliding out.
	 */
	private static int mode;
	/**
	 * Set true when phase 7 spawns its pair of enemies and cleared once lives fall below
	 * savedCounter; if it is still true when both enemies are gone, the pair is spawned again.
	 */
	public static boolean playerVulnerable;
	private static String textIdle;
	private static String textOne;
	private static String textTwo;
	private static String textThree;
	private static String textFour;
	private static String textFive;
	private static int phase;
	private static int subState;
	private static int pendingTarget;
	private static Slider scroller = new Slider();
	private static Sprite spriteC;
	private static Sprite spriteB;
	private static Sprite spriteA;
	private static String pendingText;
	private static Vector loadedSprites;
	
	public Dialog()
	{
	}
	
	public static void loadSprites(int level)
	{
		if(level == 0)
		{
			spriteA = loadSprite(0x20062, true);
		} else
		if(level == 1)
		{
			spriteB = loadSprite(0x20061, true);
		} else
		if(level == 2)
			spriteC = loadSprite(0x20060, true);
	}
	
	public static void release()
	{
		if(loadedSprites != null)
		{
			for(int i = 0; i < loadedSprites.size(); i++)
				((Sprite)loadedSprites.elementAt(i)).release();
			loadedSprites = null;
		}
		spriteA = spriteB = spriteC = null;
		font = null;
		currentText = pendingText = textIdle = textOne = textTwo = textThree = textFour = textFive = null;
	}

	// Function: Loads dialog text resources from the level string table.
	public static void loadTexts()
	{
		MainCanvas.getLevelString(8);
		textOne = MainCanvas.getLevelString(153);
		textIdle = MainCanvas.getLevelString(154);
		textTwo = MainCanvas.getLevelString(155);
		textThree = MainCanvas.getLevelString(156);
		textFour = MainCanvas.getLevelString(157);
		textFive = MainCanvas.getLevelString(158);
		reset(true);
	}

	// Function: Resets the dialog state to its initial configuration.
	public static void reset(boolean seriousClean)
	{
		subState = 0;
		playerVulnerable = false;
		counterB = 0;
		if(seriousClean)
		{
			currentText = null;
			pendingText = null;
			font = GameView.textFont;
			// The strip is two font lines tall and sits just above the bottom bar: with a play
			// area of 200, a bar of 20 and a font height of 12, boxHeight is 24 and boxTop is 156.
			boxHeight = font.getHeight() << 1;
			boxTop = MainCanvas.getPlayAreaHeight() - MainCanvas.getBarHeight() - boxHeight;
			textY = screenHeight = MainCanvas.getPlayAreaHeight();
			timerA = 0;
			mode = 0;
			setPhase(0);
		}
	}

	// Function: Sets the current phase of the dialog logic and resets sub-state.
	private static void setPhase(int newPhase)
	{
		phase = newPhase;
		subState = 0;
		Drawing.resetTime();
		switch(phase)
		{
		case 0: // '\0'
			return;

		case 1: // '\001'
			pendingText = textOne;
			return;

		case 2: // '\002'
			pendingText = textIdle;
			return;

		case 3: // '\003'
			pendingText = textTwo;
			return;

		case 5: // '\005'
			pendingText = textThree;
			return;

		case 6: // '\006'
			pendingText = null;
			return;

		case 7: // '\007'
			pendingText = textFour;
			PlayerController.speed = 10;
			PlayerController.boostTimer = 8000;
			return;

		case 8: // '\b'
			pendingText = textFive;
			savedCounter = LevelManager2.lives;
			pendingTarget = -1;
			subState = 0;
			return;

		case 9: // '\t'
			pendingText = null;
			break;
		}
	}

	// Function: Updates the dialog scrolling animation and state transitions.
	public static boolean update(int dt)
	{
		timerA += dt;
		spriteA.advance(dt);
		spriteB.advance(dt);
		spriteC.advance(dt);
		switch(mode)
		{
		default:
			break;

		case 0: // '\0'
			// currentText takes pendingText whenever they differ; if the new value is null,
			// nothing slides in and the phase logic still runs this tick.
			if(currentText != pendingText && (currentText = pendingText) != null)
			{
				int textWidth = font.stringWidth(currentText);
				mode = 1;
				// The slide's amplitude is the gap from boxTop to the screen bottom. A non-forward
				// slider reads origin minus the eased amount plus offset, so with offset boxTop an
				// eased amount of 0 reads screenHeight and the strip moves toward boxTop over 500
				// ms.
				scroller.start(screenHeight - boxTop, 500, false, 2);
				// Set after start because start zeroes offset.
				scroller.offset = boxTop;
				return false;
			}
			break;

		case 1: // '\001'
			if(!scroller.isFinished())
			{
				textY = scroller.currentPosition();
			} else
			{
				textY = boxTop;
				mode = 2;
			}
			return false;

		case 2: // '\002'
			// A changed message, including null, first slides the old one out; mode 0 then picks
			// up the new one.
			if(currentText != pendingText)
			{
				mode = 3;
				// A forward slider reads the eased amount plus offset, so the strip moves down
				// from boxTop and is snapped to screenHeight when done.
				scroller.start(screenHeight - boxTop, 500, true, 1);
				scroller.offset = boxTop;
				return false;
			}
			break;

		case 3: // '\003'
			if(!scroller.isFinished())
			{
				textY = scroller.currentPosition();
			} else
			{
				textY = screenHeight;
				mode = 0;
			}
			return false;
		}
		switch(phase)
		{
		case 0: // '\0'
			setPhase(1);
			break;

		case 1: // '\001'
			if(subState == 0)
			{
				// After reset counterB is 0, so the first increment gives 1, which is not below 1,
				// and subState jumps to 2 to wait for entities to appear and then clear.
				if(PlayerController.state == 2)
					if(++counterB < 1)
					{
						subState++;
					} else
					{
						subState = 2;
					}
				break;
			}
			if(subState == 1)
			{
				if(PlayerController.state != 2)
					subState = 0;
				break;
			}
			if(subState == 2)
			{
				if(EntityPool.count > 0)
					subState++;
				break;
			}
			if(subState == 3 && EntityPool.count == 0)
				setPhase(2);
			break;

		case 2: // '\002'
			if(subState == 0)
			{
				if(PlayerController.state == 2)
					subState++;
				break;
			}
			if(subState == 1)
			{
				if(EntityPool.count > 0)
					subState++;
				break;
			}
			if(subState == 2 && EntityPool.count == 0)
				setPhase(3);
			break;

		case 3: // '\003'
			if(subState == 0)
			{
				pendingTarget = EnemyManager.spawn(-1, Camera.viewX + Drawing.nextRandom(Camera.viewWidth - 0x8000), Camera.viewY + Camera.viewHeight, 0);
				subState++;
			} else
			if(subState == 1)
			{
				if(EnemyManager.activeCount == 0)
				{
					subState--;
					pendingTarget = -1;
				} else
				if(EnemyManager.state[pendingTarget] != 0)
				{
					pendingTarget = -1;
					subState++;
				}
			} else
			if(subState == 2 && EnemyManager.activeCount == 0)
				setPhase(5);
			break;

		case 5: // '\005'
			// Phase 5 runs the level timer down and moves on once the timer drops below zero,
			// clamping it at 0.
			LevelManager2.timeLimit -= dt;
			if(LevelManager2.timeLimit < 0)
			{
				LevelManager2.timeLimit = 0;
				setPhase(6);
			}
			break;

		case 6: // '\006'
			if(LevelManager2.stage == 0)
				return true;
			setPhase(7);
			break;

		case 7: // '\007'
			LevelManager2.timeLimit -= dt;
			if(LevelManager2.timeLimit < 0)
				LevelManager2.timeLimit = 0;
			if(subState == 0)
			{
				savedCounter = LevelManager2.lives;
				playerVulnerable = true;
				EnemyManager.spawn(-1, Camera.viewX, Camera.viewY + (Camera.viewHeight >> 2), 1);
				EnemyManager.spawn(-1, Camera.viewX + Camera.viewWidth, Camera.viewY + (Camera.viewHeight >> 2), 1);
				subState++;
			} else
			if(subState == 1)
			{
				if(playerVulnerable && LevelManager2.lives < savedCounter)
					playerVulnerable = false;
				if(EnemyManager.activeCount == 0)
					if(playerVulnerable)
					{
						subState = 0;
					} else
					{
						setPhase(8);
					}
			}
			break;

		case 8: // '\b'
			LevelManager2.timeLimit -= dt;
			if(LevelManager2.timeLimit < 0)
				LevelManager2.timeLimit = 0;
			if(subState == 0)
			{
				int cx = Camera.viewX + (Camera.viewWidth >> 1);
				int top = Camera.viewY + Camera.viewHeight;
				// Three enemies are spaced 0x4000 apart across the view centre, at y offsets of 0,
				// 0x8000 and 0x10000 from viewY plus viewHeight; only the leftmost is tracked.
				pendingTarget = EnemyManager.spawn(-1, cx - 0x4000, top, 0);
				EnemyManager.spawn(-1, cx, top + 0x8000, 0);
				EnemyManager.spawn(-1, cx + 0x4000, top + 0x10000, 0);
				subState++;
			} else
			if(subState == 1)
			{
				// Waits for an item of kind 5 to exist. If all enemies are gone first, the three
				// are spawned again; if fewer than three remain, the tracked index is dropped.
				if(EntityPool.findItem(5) < 0)
				{
					if(EnemyManager.activeCount == 0)
					{
						subState = 0;
					} else
					if(EnemyManager.activeCount < 3)
						pendingTarget = -1;
				} else
				{
					subState++;
				}
			} else
			if(subState == 2)
			{
				int animatedEntity = EntityPool.findItem(5);
				// Any change in lives moves on; with no enemies and no kind 5 item left, the wave
				// restarts.
				if(LevelManager2.lives != savedCounter)
					subState++;
				else
				if(EnemyManager.activeCount == 0)
				{
					if(animatedEntity == -1)
						subState = 0;
				}
			} else
			if(subState == 3 && LevelManager2.timeLimit == 0)
				setPhase(9);
			break;

		case 9: // '\t'
			return true;
		}
		return false;
	}

	// Function: Renders the dialog text bubble to the screen.
	public static void paint(Graphics g)
	{
		if(currentText != null)
		{
			int screenW = MainCanvas.getScreenWidth();
			Drawing.drawTiledBox(g, GameView.rowSprites, 0, textY, screenW, font.getHeight() << 1, 0xd2ad10, 0x8c6a0a);
			// The marquee starts 5 px plus 2% of the width in and spans 96% of the width less 5:
			// on a 240 px screen, x is 9 and the width is 225.
			Drawing.drawMarquee(g, currentText, font, 5 + ((screenW << 1) / 100), textY, (screenW * 96) / 100 - 5, boxHeight, true);
		}
	}
	
	private static Sprite loadSprite(int modelId, boolean unused)
	{
		Sprite s = new Sprite(TileCache.loadModels(new int[]{modelId}), true);
		if(loadedSprites == null) loadedSprites = new Vector();
		loadedSprites.addElement(s);
		return s;
	}
}
