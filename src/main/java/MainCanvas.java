/*
 * Serves as the full-screen canvas and platform layer for the game. It queues key callbacks and
 * hands them to GameMidlet in processInput, turns taps into pointer or soft-key command events,
 * draws a two-label command bar below the play area, and plays looping sounds. Texts, images and
 * sounds come from packed resource files; one file at a time is cached in memory and addressed by
 * ids whose high 16 bits pick the file and low 16 bits the part. Saves are a key-to-bytes table
 * kept in one record, rewritten whole on each save. Most state is static around one instance, so
 * initialize must run before loadTexts, and drawing and command setup rely on what loadTexts
 * builds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements PlayerListener
{
	/**
	 * Codes of keys currently down, in press order; heldKeyCount is the index of the last one, -1
	 * when none, and the array grows by one slot when a press overflows it.
	 */
	private static int[]			heldKeys;
	/**
	 * Press, release and repeat queues filled by the key callbacks and drained by processInput;
	 * each holds at most 5 codes, and its count field is the last used index, -1 when empty.
	 */
	private static int[]			pressedKeys;
	private static int[]			releasedKeys;
	private static int[]			repeatedKeys;
	private static int				heldKeyCount;
	private static int				pressedCount;
	private static int				releasedCount;
	private static int				repeatedCount;
	/**
	 * Set by the key callbacks even when the queue was full, so processInput still runs its loop
	 * for the codes that fit.
	 */
	private static boolean			hasPressed = false;
	private static boolean			hasReleased = false;
	private static boolean			hasRepeated = false;
	/**
	 * True between a press in the play area and the matching release, so drags and releases
	 * without a seen press get a synthetic press first.
	 */
	private boolean					pointerDown;
	private static BitmapFont		labelRenderer;
	private static Graphics			screenGraphics;
	/**
	 * Tap widths of the soft-key labels, measured in drawCommands and at least a quarter of the
	 * screen width; pointerPressed uses them for hit tests, so they reflect the last drawn bar.
	 */
	private static int				leftLabelWidth;
	private static int				rightLabelWidth;
	private static final String[]	mimeTypes = {
		"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"
	};
	private static Player			currentPlayer;
	/**
	 * Resource id of the sound being played, -1 after stopAndReset.
	 */
	private static int				currentSoundId;
	private static int				soundMode;
	/**
	 * A value of -1 makes updateSound restart the sound on a timer.
	 */
	private static int				loopCount;
	/**
	 * Start time of a looping sound in ms; 0 turns the restart timer off.
	 */
	private static long				playStartTime;
	/**
	 * Name and contents of the one cached resource file; a request for the same name reuses them
	 * without reading again.
	 */
	private static String			loadedResourceName;
	private static byte[]			resourceData;
	private static int				currentLanguage;
	private static String[]			languageNames;
	/**
	 * Per language, entry 0 and entry 3 of that language's file 0, indexed like languageNames.
	 */
	private static String[][]		languageTable;
	private static String[]			appTexts;
	private static String			resourcePrefix = "";
	private static boolean			saveLocked;
	private static TrialController	settings;
	private static PixelSurface		surface;
	private static GameMidlet		midlet;
	/**
	 * Maps a command id tagged with COMMAND_KEY, COMMAND_TEXT or COMMAND_PRIORITY to its text id,
	 * resolved text or priority.
	 */
	private static Hashtable		commandTable;
	/**
	 * Command ids bound to the left and right soft keys, -1 when a side is empty.
	 */
	private static int				leftKeyCode;
	private static int				rightKeyCode;
	private static String			leftLabel;
	private static String			rightLabel;
	private static int				leftKeyPriority;
	private static int				rightKeyPriority;
	private static Font				labelFont;
	/**
	 * Set by showCanvas so the showNotify caused by that switch does not call startApp.
	 */
	private static boolean			skipNextShow;
	private static boolean			loading;
	private static MainCanvas		instance;
	/**
	 * Height of the command bar at the bottom of the screen, computed in loadTexts and only ever
	 * raised by setLabelRenderer.
	 */
	private static int				barHeight;

	public static final int			VK_0 = 48;
	public static final int			VK_9 = 57;

	public static final int			VK_ASTERISK = 42;
	public static final int			VK_POUND = 35;

	public static final int			KEY_PRESSED		= 0;
	public static final int			KEY_RELEASED	= 1;
	public static final int			KEY_REPEATED	= 2;
	public static final int			KEY_COMMAND		= 3;
	public static final int			POINTER_DRAGGED		= 2;
	public static final int			POINTER_RELEASED	= 1;
	public static final int			POINTER_PRESSED		= 0;

	private static final int		SOFT_KEY_LEFT	= -6;
	private static final int		SOFT_KEY_RIGHT	= -7;

	private static final int		SM_OFF = 0;

	public MainCanvas()
	{
		super(false);

		setFullScreenMode(true);

		// Room for five codes per queue; keyPressed grows heldKeys past this, the other three
		// queues drop extra codes until drained.
		heldKeys = new int[5];
		pressedKeys = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];

		heldKeyCount = -1;
		pressedCount = -1;
		releasedCount = -1;
		repeatedCount = -1;
	}

	public static void initialize(GameMidlet m)
	{
		// Only the first call builds the canvas; later calls just replace the midlet reference.
		if (instance == null)
		{
			instance = new MainCanvas();
		}

		midlet = m;
	}

	public static void showCanvas(boolean flag)
	{
		instance.setFullScreenMode(true);
		loading = false;
		// Setting the canvas current triggers showNotify, which this flag makes skip once.
		skipNextShow = true;

		Display.getDisplay(GameMidlet.instance).setCurrent(instance);
	}

	public final void paint(Graphics graphics)
	{
		super.paint(graphics);
	}

	public final void pointerDragged(final int x, final int y)
	{
		try
		{
			// A drag without a seen press is reported as a press first, so the midlet always sees
			// a press before drags.
			if (!pointerDown)
			{
				midlet.onPointerEvent(x, y, POINTER_PRESSED);
			}

			pointerDown = true;
			midlet.onPointerEvent(x, y, POINTER_DRAGGED);
		}
		catch (final Exception ex)
		{ }
	}

	public final void pointerPressed(final int x, final int y)
	{
		try
		{
			// Taps count as key presses for the sound logic, matching processInput.
			updateSound(3);

			// Taps below the play area go to the command bar: the left label area fires the left
			// command, the right area the right one, and a tap between them does nothing. With a
			// 320 pixel screen and an 18 pixel bar, y values 303 to 319 land here.
			if (y > getPlayAreaHeight())
			{
				final boolean	left = x < leftLabelWidth;
				final boolean	right = x > instance.getWidth() - rightLabelWidth;

				if (leftKeyCode != -1 && left)
				{
					midlet.onKeyEvent(leftKeyCode, KEY_COMMAND);

					return;
				}

				if (rightKeyCode != -1 && right)
				{
					midlet.onKeyEvent(rightKeyCode, KEY_COMMAND);

					return;
				}
			}
			else
			{
				pointerDown = true;
				midlet.onPointerEvent(x, y, POINTER_PRESSED);
			}
		}
		catch (final Exception ex)
		{ }
	}

	public final void pointerReleased(final int x, final int y)
	{
		try
		{
			// A release without a seen press still yields a press then a release.
			if (!pointerDown)
			{
				midlet.onPointerEvent(x, y, POINTER_PRESSED);
			}

			pointerDown = false;
			midlet.onPointerEvent(x, y, POINTER_RELEASED);
		}
		catch (final Exception ex)
		{ }
	}

	public static int getScreenWidth()
	{
		return instance.getWidth();
	}

	public static int getCurrentLanguage()
	{
		return currentLanguage;
	}

	public static void setCurrentLanguage(int i)
	{
		currentLanguage = i;
	}

	public static String[][] getLanguageTable()
	{
		return languageTable;
	}

	/**
	 * Resolves a text id to a string from the current language: -1 gives null and -2 the empty
	 * string. Otherwise the high 16 bits pick file "l<language>_<n>" and the low 16 bits the part,
	 * which holds one UTF string; id 0x00020005 reads part 5 of file l<language>_2. Any failure
	 * while loading or reading yields null.
	 */
	public static String getLevelString(int id)
	{
		String	s = null;

		if (id == -1)
		{
			return null;
		}

		if (id == -2)
		{
			return "";
		}

		try
		{
			int	typeId = id >>> 16;
			id &= 0xFFFF;

			// This may replace the cached file, so callers holding resourceData from another file
			// must not rely on it afterward.
			loadResourceFile("l" + currentLanguage + "_" + typeId);

			byte[]	b = readResourcePart(id);
			DataInputStream dis;

			dis = new DataInputStream(new ByteArrayInputStream(b));
			s = dis.readUTF();
			dis.close();
		}
		catch (final Exception ex)
		{ }

		return s;
	}

	public static void loadTexts()
	{
		int		language;

		GameMidlet.platformRequested = true;
		GameMidlet.skipUpdate = true;

		// App texts are addressed 1 to 25 through getAppString, stored here at index id - 1.
		appTexts = new String[25];

		if (!"null".equals("null"))
		{
			resourcePrefix = "null";
		}

		try
		{
			// The "p" resource is a sequence of entries, each a 1-based byte index followed by a
			// UTF string, read until end of file.
			InputStream	p = instance.getClass().getResourceAsStream(resourcePrefix + "p");

			if (p != null)
			{
				DataInputStream	dis = new DataInputStream(p);

				while (true)
				{
					try
					{
						byte	index = dis.readByte();
						appTexts[index - 1] = dis.readUTF();
					}
					catch (final EOFException ex)
					{
						break;
					}
				}

				dis.close();
			}
		}
		catch (final Exception ex)
		{ }

		// JAD or manifest properties DCHOC-1 to DCHOC-25 override the texts read from the
		// resource.
		for (int i = 1; i <= 25; i++)
		{
			final String	s = GameMidlet.instance.getAppProperty("DCHOC-" + i);

			if (s != null)
			{
				appTexts[i - 1] = s;
			}
		}

		language = 0;

		Vector	temp = new Vector();

		// Collects entries 0, 1 and 3 of file 0 for each language, starting at 0 and going on
		// while l<n>_0 exists; when the loop ends, language equals the number of languages found.
		// Setting currentLanguage first is needed because getLevelString picks the file from it.
		do
		{
			currentLanguage = language++;

			temp.addElement(getLevelString(0));
			temp.addElement(getLevelString(1));
			temp.addElement(getLevelString(3));
		}
		while (loadResourceFile("l" + language + "_0"));

		languageTable = new String[language][2];
		languageNames = new String[language];

		int	tempIndex = 0;

		// the language whose name matches app text 7 becomes current, else the first one
		language = 0;

		// Each language used three consecutive entries in temp, unpacked here in the same order
		// they were added.
		for (int i = 0; i < languageTable.length; i++)
		{
			languageTable[i][0] = (String)temp.elementAt(tempIndex++);
			languageNames[i] = (String)temp.elementAt(tempIndex++);

			if (languageNames[i].equals(appTexts[6]))
			{
				language = i;
			}

			languageTable[i][1] = (String)temp.elementAt(tempIndex++);
		}

		currentLanguage = language;

		// Commands start empty; both soft keys unbound.
		commandTable = new Hashtable();
		leftKeyCode = -1;
		rightKeyCode = -1;

		labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Font height plus 6 pixels of padding; a 12 pixel font gives a bar of 18.
		barHeight = labelFont.getHeight() + 2 + 2 + 2;

		// The off-screen graphics of the GameCanvas, reused by every drawCommands call.
		screenGraphics = instance.getGraphics();
	}

	public static String getCurrentLanguageName()
	{
		return languageNames[currentLanguage];
	}

	/**
	 * Drains the three queues filled by the key callbacks, in the order presses, releases,
	 * repeats, and forwards them to the midlet. Soft-key presses become command events for the
	 * bound command, or nothing when that side is empty; other codes pass through with their event
	 * type.
	 */
	public static void processInput()
	{
		if (hasPressed)
		{
			for (int i = 0; i <= pressedCount; i++)
			{
				updateSound(3);

				final int	keyCode = pressedKeys[i];

				if (keyCode == SOFT_KEY_LEFT)
				{
					if (leftKeyCode != -1)
					{
						midlet.onKeyEvent(leftKeyCode, KEY_COMMAND);
					}
				}
				else if (keyCode == SOFT_KEY_RIGHT)
				{
					if (rightKeyCode != -1)
					{
						midlet.onKeyEvent(rightKeyCode, KEY_COMMAND);
					}
				}
				else
				{
					midlet.onKeyEvent(keyCode, KEY_PRESSED);
				}
			}

			hasPressed = false;
			pressedCount = -1;
		}

		if (hasReleased)
		{
			// Each queued release removes its code from heldKeys again by shifting later entries
			// down, as keyReleased does, before the release is forwarded.
			for (int i = 0; i <= releasedCount; i++)
			{
				final int	keyCode = releasedKeys[i];

				int			rcount = 0;

				for (int j = 0; j <= heldKeyCount; j++)
				{
					if (heldKeys[j] == keyCode)
					{
						++rcount;
					}

					if (j + rcount <= heldKeyCount)
					{
						heldKeys[j] = heldKeys[j + rcount];
					}
				}

				heldKeyCount -= rcount;

				// Releases of the soft keys are not forwarded, since their press was already
				// turned into a command event.
				if (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT)
				{
					continue;
				}

				midlet.onKeyEvent(keyCode, KEY_RELEASED);
			}

			hasReleased = false;
			releasedCount = -1;
		}

		if (hasRepeated)
		{
			for (int i = 0; i <= repeatedCount; i++)
			{
				final int	keyCode = repeatedKeys[i];
				midlet.onKeyEvent(keyCode, KEY_REPEATED);
			}

			hasRepeated = false;
			repeatedCount = -1;
		}
	}

	/**
	 * Installs the bitmap font used for labels; the bar grows to fit it with 4 pixels of padding
	 * but never shrinks. With a bar of 18 and a font of height 16, the bar becomes 20.
	 */
	public static void setLabelRenderer(BitmapFont lr)
	{
		labelRenderer = lr;

		if (labelRenderer != null)
		{
			final int	h = labelRenderer.getHeight() + 2 + 2;

			if (h > barHeight)
			{
				barHeight = h;
			}
		}
	}

	public static void lockSaves()
	{
		saveLocked = true;
	}

	public static int getPlayAreaHeight()
	{
		return instance.getHeight() - barHeight;
	}

	/**
	 * Lets the midlet paint the frame, then draws the command bar over the bottom barHeight rows
	 * and flushes the buffer to the screen. Label widths stored here drive the tap hit tests.
	 */
	public static void drawCommands()
	{
		midlet.paint(screenGraphics);

		final Graphics	g = screenGraphics;
		final int		x2 = instance.getWidth();
		// Baseline for labels, 2 pixels above the bottom of the screen.
		final int		y = getPlayAreaHeight() + barHeight - 2;

		// The midlet's paint may have left a smaller clip; resetting it lets the bar be drawn.
		g.setClip(0, 0, instance.getWidth(), getPlayAreaHeight() + barHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, getPlayAreaHeight(), instance.getWidth(), barHeight);
		g.setFont(labelFont);

		if (leftKeyCode != -1)
		{
			if (labelRenderer != null)
			{
				// The 2 extra pixels cover the left margin the label is drawn at.
				leftLabelWidth = labelRenderer.stringWidth(leftLabel) + 2;
				labelRenderer.drawString(g, leftLabel, 2, y,
					Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				// Without a bitmap font, the label is drawn in black at four offsets around its
				// final spot and then in white on top, giving an outline. Here the center is (x1 +
				// 3, y - 1), with black copies at x1 + 2, x1 + 4 and one row above and below.
				final int	x1 = 0;
				int			yy = y - 1;

				leftLabelWidth = labelFont.stringWidth(leftLabel);

				g.setColor(0x000000);
				g.drawString(leftLabel, x1 + 2, yy, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftLabel, x1 + 3, --yy, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftLabel, x1 + 4, ++yy, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString(leftLabel, x1 + 3, ++yy, Graphics.LEFT | Graphics.BOTTOM);

				g.setColor(0xFFFFFF);
				g.drawString(leftLabel, x1 + 3, --yy, Graphics.LEFT | Graphics.BOTTOM);
			}

			// The tap target is never narrower than a quarter of the screen, so a short label on a
			// 240 pixel screen still has a 60 pixel area.
			leftLabelWidth = Math.max(leftLabelWidth, instance.getWidth() >> 2);
		}

		if (rightKeyCode != -1)
		{
			if (labelRenderer != null)
			{
				rightLabelWidth = labelRenderer.stringWidth(rightLabel) + 2;
				// The bitmap label is placed by its left edge, computed from the right edge of the
				// screen minus its width.
				labelRenderer.drawString(g, rightLabel, x2 - rightLabelWidth, y,
					Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				// Same outline as the left label, anchored at the right, centered on (x2 - 2, y -
				// 1).
				int	xx = x2 - 2;
				int	yy = y - 1;
				rightLabelWidth = labelFont.stringWidth(rightLabel);

				g.setColor(0x000000);
				g.drawString(rightLabel, xx - 1, yy, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightLabel, xx, --yy, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightLabel, xx + 1, ++yy, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString(rightLabel, xx, ++yy, Graphics.RIGHT | Graphics.BOTTOM);

				g.setColor(0xFFFFFF);
				g.drawString(rightLabel, xx, --yy, Graphics.RIGHT | Graphics.BOTTOM);
			}

			rightLabelWidth = Math.max(rightLabelWidth, instance.getWidth() >> 2);
		}

		// Without this the drawing stays in the off-screen buffer.
		instance.flushGraphics();
	}

	/**
	 * Stores the text under COMMAND_TEXT for command id 0 and updates any soft key currently bound
	 * to command 0.
	 */
	public static void setTitleText(String s)
	{
		commandTable.put(new Integer(0x1000000), s);

		if (leftKeyCode == 0)
		{
			leftLabel = s;
		}

		if (rightKeyCode == 0)
		{
			rightLabel = s;
		}
	}

	/**
	 * Registers a command under three tagged keys; the text is resolved once here in the current
	 * language, so a later language change does not alter it. Ids must fit below bit 24 to keep
	 * the tags apart.
	 */
	public static void setCommandEntry(int id, int textId, int priority)
	{
		commandTable.put(new Integer(COMMAND_KEY | id), new Integer(textId));
		commandTable.put(new Integer(COMMAND_TEXT | id), getLevelString(textId));
		commandTable.put(new Integer(COMMAND_PRIORITY | id), new Integer(priority));
	}

	/**
	 * Binds a registered command to a soft key: placement PLACE_LEFT forces left, PLACE_AUTO
	 * chooses by priority, and any other value means right. The command must have been registered
	 * with setCommandEntry, since its priority is unboxed without a null check.
	 */
	public static void setCommand(int key, int placement)
	{
		final String	cmdText = (String)
			commandTable.get(new Integer(COMMAND_TEXT | key));
		final int		newPriority = ((Integer)
			commandTable.get(new Integer(COMMAND_PRIORITY | key))).intValue();
		int				keyCode = -1;
		boolean			placeLeft = true;

		// With PLACE_AUTO, priority 0 or 1 takes the left key when it is free, displaces the left
		// command when the new priority is lower, and otherwise goes right. Other priorities take
		// the right key when free, displace it when higher, and otherwise go left. For example,
		// left holding command 7 of priority 1 and a new command 9 of priority 0 moves 7 to the
		// right and puts 9 on the left.
		if (placement == PLACE_AUTO)
		{
			// priorities 0 and 1 prefer the left soft key, the others the right one
			if (newPriority != 0 && newPriority != 1)
			{
				if (rightKeyCode == -1)
				{
					placeLeft = false;
				}
				else if (newPriority > rightKeyPriority)
				{
					keyCode = rightKeyCode;
					placeLeft = false;
				}
			}
			else if (leftKeyCode != -1)
			{
				if (newPriority < leftKeyPriority)
				{
					keyCode = leftKeyCode;
				}
				else
				{
					placeLeft = false;
				}
			}

			// the displaced command moves to the other side
			if (keyCode != -1)
			{
				// Both sides are cleared, so whatever held the other side before is dropped when
				// the displaced command is re-placed there.
				clearCommands();

				if (placeLeft)
				{
					setCommand(keyCode, PLACE_RIGHT);
				}
				else
				{
					setCommand(keyCode, PLACE_LEFT);
				}
			}
		}
		else if (placement != PLACE_LEFT)
		{
			placeLeft = false;
		}

		// The chosen side simply overwrites any previous binding there.
		if (placeLeft)
		{
			leftKeyCode = key;
			leftKeyPriority = newPriority;
			leftLabel = cmdText;
		}
		else
		{
			rightKeyCode = key;
			rightKeyPriority = newPriority;
			rightLabel = cmdText;
		}
	}

	public static int getRightKeyCode()
	{
		return rightKeyCode;
	}

	public static void clearCommands()
	{
		leftKeyCode = -1;
		leftLabel = null;
		rightKeyCode = -1;
		rightLabel = null;
	}

	/**
	 * Digits, star and pound pass through unchanged; other keys go through their game action, with
	 * fire and the four directions turned into the codes of keys 5, 2, 8, 4 and 6. Anything else
	 * gives 0.
	 */
	public static int mapKeyCode(final int keyCode)
	{
		if (keyCode >= VK_0 && keyCode <= VK_9 ||
			keyCode == VK_ASTERISK || keyCode == VK_POUND)
		{
			return keyCode;
		}

		int	gameAction = 0;

		try
		{
			// Code -11111 skips the lookup, leaving game action 0 and a result of 0.
			if (keyCode != -11111)
			{
				gameAction = instance.getGameAction(keyCode);
			}
		}
		catch (final Exception ex)
		{ }

		if (gameAction != 0)
		{
			final int	mapped;

			if (gameAction == Canvas.FIRE)
			{
				mapped = Canvas.KEY_NUM5;
			}
			else if (gameAction == Canvas.UP)
			{
				mapped = Canvas.KEY_NUM2;
			}
			else if (gameAction == Canvas.DOWN)
			{
				mapped = Canvas.KEY_NUM8;
			}
			else if (gameAction == Canvas.LEFT)
			{
				mapped = Canvas.KEY_NUM4;
			}
			else if (gameAction == Canvas.RIGHT)
			{
				mapped = Canvas.KEY_NUM6;
			}
			else
			{
				mapped = 0;
			}

			return mapped;
		}
		else
		{
			return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		// Grows heldKeys one slot at a time, so any number of simultaneous keys is tracked.
		if (++heldKeyCount >= heldKeys.length)
		{
			final int[] oldKeys = heldKeys;
			heldKeys = new int[oldKeys.length + 1];
			System.arraycopy(oldKeys, 0, heldKeys, 0, oldKeys.length);
		}

		heldKeys[heldKeyCount] = keyCode;

		// A sixth press before processInput runs is dropped from the queue but stays in heldKeys.
		if (pressedCount < 4)
		{
			pressedKeys[++pressedCount] = keyCode;
		}

		hasPressed = true;
	}

	protected final void keyReleased(int keyCode)
	{
		int		rcount = 0;

		// Shifts later entries down over the released code. For held keys A, B, C and a release of
		// B, C moves into slot 1 and the count drops from 2 to 1, leaving A, C.
		for (int i = 0; i <= heldKeyCount; i++)
		{
			if (heldKeys[i] == keyCode)
			{
				++rcount;
			}

			if (i + rcount <= heldKeyCount)
			{
				heldKeys[i] = heldKeys[i + rcount];
			}
		}

		heldKeyCount -= rcount;

		if (releasedCount < 4)
		{
			releasedKeys[++releasedCount] = keyCode;
		}

		hasReleased = true;
	}

	protected final void keyRepeated(final int keyCode)
	{
		// Repeats of the soft keys are ignored so a held soft key fires its command once.
		if (keyCode == SOFT_KEY_LEFT || keyCode == SOFT_KEY_RIGHT)
		{
			return;
		}

		if (repeatedCount < 4)
		{
			repeatedKeys[++repeatedCount] = keyCode;
		}

		hasRepeated = true;
	}

	protected final void showNotify()
	{
		if (skipNextShow)
		{
			skipNextShow = false;
			return;
		}

		try
		{
			// Errors from the midlet are swallowed so the display switch is not interrupted.
			midlet.startApp();
		}
		catch (final Throwable e)
		{ }
	}

	protected final void hideNotify()
	{
		try
		{
			midlet.pauseApp();
		}
		catch (final Throwable e)
		{ }
	}

	/**
	 * Reads the save table from record 1 of store "trs": one count byte, then for each entry a UTF
	 * key, an int length and that many bytes. A missing store or any read error yields an empty or
	 * partly filled table.
	 */
	private static Hashtable loadRecordTable()
	{
		final Hashtable	recordTable = new Hashtable();
		RecordStore		rs = null;

		try
		{
			rs = RecordStore.openRecordStore("trs", false);

			final byte[]	b = rs.getRecord(1);

			// The store is closed before parsing, so the table is built from the copied bytes
			// alone.
			rs.closeRecordStore();
			rs = null;

			if (b != null)
			{
				final ByteArrayInputStream	bais = new ByteArrayInputStream(b);
				final DataInputStream		dis = new DataInputStream(bais);
				String						key;
				byte[]						data;
				int							recordCount;
				int							dataLength;

				// The count is one byte and read back signed, so it round-trips only for up to 127
				// entries.
				recordCount = (int)dis.readByte();

				while (recordCount-- > 0)
				{
					key = dis.readUTF();
					dataLength = dis.readInt();
					data = new byte[dataLength];
					dis.readFully(data);
					recordTable.put(key, data);
				}
			}
		}
		catch (final Exception ex)
		{ }

		return recordTable;
	}

	public static byte[] getRecordBytes(String key)
	{
		GameMidlet.platformRequested = true;
		GameMidlet.skipUpdate = true;

		// Every call reopens the store and parses the whole table.
		return (byte[])loadRecordTable().get(key);
	}

	public static DataBuffer loadRecordBuffer(String key)
	{
		final byte[]	data = getRecordBytes(key);

		if (data != null)
		{
			return DataBuffer.forReading(data, 0, data.length);
		}

		return null;
	}

	public static void saveRecord(final String key, final byte[] data)
	{
		saveRecordWithFlag(key, data, 0);
	}

	/**
	 * Saves a DataBuffer's bytes under key: a reading buffer gives its whole array when the slice
	 * covers it, else a copy of the slice; a writing buffer gives the contents of its stream. A
	 * null buffer deletes the key.
	 */
	public static void saveBuffer(final String key, final DataBuffer buffer, final int type)
	{
		byte[]	data = null;

		if (buffer != null)
		{
			if (buffer.reading)
			{
				if (buffer.offset == 0 && buffer.length == buffer.data.length)
				{
					data = buffer.data;
				}
				else
				{
					data = new byte[buffer.length];
					System.arraycopy(buffer.data, buffer.offset, data, 0, buffer.length);
				}
			}
			else
			{
				data = buffer.buffer.toByteArray();
			}
		}

		saveRecordWithFlag(key, data, type);
	}

	/**
	 * Replaces or deletes one entry and rewrites the whole table. Null data removes the key. After
	 * lockSaves, only type 1 writes go through; other calls return without touching the store.
	 */
	public static void saveRecordWithFlag(final String key, final byte[] data, final int type)
	{
		GameMidlet.platformRequested = true;
		GameMidlet.skipUpdate = true;

		if (saveLocked && type != 1)
		{
			return;
		}

		final Hashtable	recordTable = loadRecordTable();

		if (data != null)
		{
			recordTable.put(key, data);
		}
		else
		{
			recordTable.remove(key);
		}

		try
		{
			final ByteArrayOutputStream	baos = new ByteArrayOutputStream();
			final DataOutputStream		dos = new DataOutputStream(baos);
			final Enumeration			keys = recordTable.keys();
			String						s;
			byte[]						data2;

			// Writes the same layout loadRecordTable reads, in the table's enumeration order.
			dos.writeByte(recordTable.size());

			while (keys.hasMoreElements())
			{
				s = (String)keys.nextElement();
				data2 = (byte[])recordTable.get(s);
				dos.writeUTF(s);
				dos.writeInt(data2.length);
				dos.write(data2);
			}

			data2 = baos.toByteArray();
			baos.close();
			dos.close();

			final RecordStore	rs = RecordStore.openRecordStore("trs", true);

			// A fresh store has no records, and the first addRecord creates record id 1, which is
			// the only id read and written here.
			if (rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data2, 0, data2.length);
			}
			else
			{
				rs.addRecord(data2, 0, data2.length);
			}

			rs.closeRecordStore();
		}
		catch (final Exception ex)
		{ }
	}

	/**
	 * Loads a packed resource file into resourceData and returns whether it is available. The
	 * first 4 bytes hold the total file size, header included, big endian; the remainder is read
	 * into a new array of that size at offset 4, so part offsets index the file directly. A file
	 * of size 100 gives a 100-byte array whose bytes 4 to 99 come from the stream.
	 */
	private static boolean loadResourceFile(String str)
	{
		boolean success;

		if (str.equals(loadedResourceName))
		{
			success = true;
		}
		else
		{
			GameMidlet.platformRequested = true;
			GameMidlet.skipUpdate = true;

			success = false;
			// Cleared before reading so a failed load does not leave a stale name that would make
			// the next request for it succeed.
			loadedResourceName = null;
			resourceData = null;

			try
			{
				resourceData = new byte[4];

				InputStream	is = instance.getClass().getResourceAsStream(resourcePrefix + str);

				if (is != null)
				{
					// Only the size header is read into this temporary array; the full array
					// replaces it right after.
					is.read(resourceData, 0, 4);

					int	size = readResourceInt(0);
					int	offset = 4;
					resourceData = new byte[size];

					// A single read may return fewer bytes than asked, so this loops until the
					// file is complete.
					while (offset < size)
					{
						offset += is.read(resourceData, offset, size - offset);
					}

					is.close();
					loadedResourceName = str;
					success = true;
				}
			}
			catch (final Exception ex)
			{ }
		}

		return success;
	}

	/**
	 * Big-endian int at offset; masking each byte with 0xFF stops sign extension, so bytes 00 00
	 * 01 2C give 300.
	 */
	private static int readResourceInt(int offset)
	{
		return
			(resourceData[offset] & 0xFF) << 24 |
			(resourceData[offset + 1] & 0xFF) << 16 |
			(resourceData[offset + 2] & 0xFF) << 8 |
			resourceData[offset + 3] & 0xFF;
	}

	/**
	 * Copies one part out of the cached file. The int at byte 4 is the part count and the offset
	 * table starts at byte 8, one int per part; a part ends where the next begins, the last at the
	 * end of the file. With offsets 20, 50, 80 in a 100-byte file, part 0 is 30 bytes and part 2
	 * is 20.
	 */
	private static byte[] readResourcePart(int typeId)
	{
		byte[]	b;
		int		size;
		int		partOffset;
		int		typeCount;

		size = resourceData.length;
		typeCount = readResourceInt(4);

		partOffset = readResourceInt(8 + (typeId << 2));

		if (typeId == typeCount - 1)
		{
			size -= partOffset;
		}
		else
		{
			size = readResourceInt(8 + (typeId << 2) + 4) - partOffset;
		}

		b = new byte[size];
		System.arraycopy(resourceData, partOffset, b, 0, size);

		return b;
	}

	private static Player createPlayer(int typeId)
	{
		try
		{
			Player	p;

			// Every sound is created with the first MIME type of the list, whatever the id.
			p = Manager.createPlayer(new ByteArrayInputStream(
				getResourceBytes(typeId)), mimeTypes[0]);
			// Player events arrive in playerUpdate, which ignores them.
			p.addPlayerListener(instance);

			return p;
		}
		catch (final Exception ex)
		{ }

		return null;
	}

	public static void playSound(int typeId, int _loopCount)
	{
		// With sound off or id -1 the current sound keeps playing or stays silent as before.
		if (soundMode != SM_OFF && typeId != -1)
		{
			// Closes the old player and resets the id and loop timer before starting the new
			// sound.
			stopPlayer();
			stopAndReset();

			loopCount = _loopCount;
			currentPlayer = startPlayer(typeId);
			currentSoundId = typeId;

			// Only looping sounds start the restart timer that updateSound checks each frame.
			if (loopCount == -1)
			{
				playStartTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Creates, prefetches and starts a player; when creation fails, the resulting exception is
	 * caught and null comes back.
	 */
	private static Player startPlayer(int typeId)
	{
		Player	p = null;

		try
		{
			p = createPlayer(typeId);

			if (p.getState() != Player.PREFETCHED)
			{
				p.prefetch();
			}

			p.start();
		}
		catch (final Exception ex)
		{ }

		return p;
	}

	private static void closePlayer(Player p)
	{
		if (p != null)
		{
			try
			{
				// Stop, deallocate and close in that order release the player's resources; errors
				// are ignored.
				p.stop();
				p.deallocate();
				p.close();
			}
			catch (final Exception ex)
			{ }
		}
	}

	public static void stopPlayer()
	{
		closePlayer(currentPlayer);
	}

	// status: 0 pause, 1 resume, 2 each frame, 3 a key press or tap
	public static void updateSound(int status)
	{
		// Pausing reports every held key as released, so no key stays stuck down in the midlet
		// after resuming.
		if (status == 0)
		{
			for (int i = 0; i <= heldKeyCount; i++)
			{
				midlet.onKeyEvent(heldKeys[i], KEY_RELEASED);
			}

			heldKeyCount = -1;
		}

		if (status == 0)
		{
			playStartTime = 0;
		}

		// Each frame, a looping sound is closed and started again once it has run longer than the
		// time listed for its id. For id 65546 the limit is 376 ms, so a check 400 ms after start
		// restarts it and resets the timer. Ids not listed get 0, so any elapsed time triggers a
		// restart.
		if (status == 2 && playStartTime != 0)
		{
			final long	timeSpan = System.currentTimeMillis() - playStartTime;
			int			restartTime;

			// length in ms after which a looping sound is started again
			switch (currentSoundId)
			{
				case 65545:
				{
					restartTime = 57571;
					break;
				}
				case 65546:
				{
					restartTime = 376;
					break;
				}
				case 65547:
				{
					restartTime = 60000;
					break;
				}
				case 65548:
				{
					restartTime = 58500;
					break;
				}
				case 65549:
				{
					restartTime = 3974;
					break;
				}
				case 65550:
				{
					restartTime = 5400;
					break;
				}
				default:
				{
					restartTime = 0;
				}
			}

			if (timeSpan > restartTime)
			{
				closePlayer(currentPlayer);
				currentPlayer = startPlayer(currentSoundId);
				playStartTime = System.currentTimeMillis();
			}
		}
	}

	public final void playerUpdate(Player p, String event, Object data)
	{ }

	/**
	 * Stops the loop timer and closes the player but keeps currentPlayer and currentSoundId,
	 * unlike stopAndReset.
	 */
	public static void resetPlayback()
	{
		playStartTime = 0;

		if (currentPlayer != null)
		{
			closePlayer(currentPlayer);
		}
	}

	public static byte[] getResourceBytes(int typeId)
	{
		byte[]	data = null;

		if (typeId != -1)
		{
			// The high 16 bits pick file "r<n>" and the low 16 bits the part; id 0x00030002 reads
			// part 2 of r3.
			final int	typeIndex = typeId >>> 16;

			typeId &= 0xFFFF;

			final String	resName = "r" + typeIndex;
			Object			o = null;

			loadResourceFile(resName);

			data = readResourcePart(typeId);
		}

		return data;
	}

	/**
	 * Same part lookup as readResourcePart, but hands the cached array to DataBuffer with the
	 * part's offset and size instead of copying it here.
	 */
	public static DataBuffer getResourceBuffer(int typeId)
	{
		DataBuffer	buffer = null;

		if (typeId != -1)
		{
			final int	typeIndex = typeId >>> 16;

			typeId &= 0xFFFF;

			loadResourceFile("r" + typeIndex);

			int	size = resourceData.length;
			final int	typeCount = readResourceInt(4);
			final int	partOffset = readResourceInt(8 + (typeId << 2));

			if (typeId == typeCount - 1)
			{
				size -= partOffset;
			}
			else
			{
				size = readResourceInt(8 + (typeId << 2) + 4) - partOffset;
			}

			buffer = DataBuffer.forReading(resourceData, partOffset, size);
		}

		return buffer;
	}

	public static DataInputStream getResourceStream(int typeId)
	{
		if (typeId != -1)
		{
			// Any failure inside getResourceBytes propagates from here, since nothing is caught.
			return new DataInputStream(new ByteArrayInputStream(getResourceBytes(typeId)));
		}

		return null;
	}

	public static String readAppProperty(String key)
	{
		return GameMidlet.instance.getAppProperty(key);
	}

	public static int getSoundMode()
	{
		return soundMode;
	}

	public static void setSoundMode(int mode)
	{
		soundMode = mode;

		// Turning sound on restarts whatever sound was last played, with its loop timer if it
		// loops; the reference is still non-null after closePlayer, so only stopAndReset or no
		// earlier sound prevents the restart.
		if (mode == SM_OFF)
		{
			stopAndReset();
		}
		else
		{
			closePlayer(currentPlayer);

			if (soundMode != SM_OFF)
			{
				if (currentPlayer != null)
				{
					currentPlayer = startPlayer(currentSoundId);

					if (loopCount == -1)
					{
						playStartTime = System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void stopAndReset()
	{
		playStartTime = 0;
		closePlayer(currentPlayer);

		// Clearing the id and reference keeps setSoundMode from restarting this sound later.
		currentSoundId = -1;
		currentPlayer = null;
	}

	public static int getBarHeight()
	{
		return barHeight;
	}

	public static TrialController getSettings()
	{
		// Created on first request and shared afterward; getSurface works the same way.
		if (settings == null)
		{
			settings = new TrialController();
		}

		return settings;
	}

	public static PixelSurface getSurface()
	{
		if (surface == null)
		{
			surface = new PixelSurface();
		}

		return surface;
	}

	public static HighScores createHighScores()
	{
		return new HighScores();
	}

	public static int getCommandPriority(int keyCode)
	{
		// Unboxing throws when the command was never registered.
		return ((Integer)commandTable.get(new Integer(COMMAND_PRIORITY | keyCode))).intValue();
	}

	public static Image loadImage(int id)
	{
		Image	i = null;

		if (id != -1)
		{
			byte[]	temp = getResourceBytes(id);

			// Decodes the resource part as an image; id -1 gives null.
			i = Image.createImage(temp, 0, temp.length);
		}

		return i;
	}

	/**
	 * Returns app text id, counted from 1. Text 5 is a list of entries joined by "!.!" that app
	 * properties DCHOC-GMG-0, DCHOC-GMG-1 and so on may override per entry. An override equal to
	 * app text 25 becomes "none", and if every entry ends up "none" the result is null.
	 */
	public static String getAppString(int id)
	{
		String	s = appTexts[id - 1];

		if (id == 5)
		{
			String	source = s;
			s = null;

			if (source != null)
			{
				final String	gmgLockStr = appTexts[24];
				boolean			allLocked = true;
				int				size = 0;

				// Counts entries by jumping to each separator and past its 3 characters: "a!.!b"
				// gives 2. An empty string gives 0 entries and so a null result.
				for (int i = 0; i < source.length(); i += 3)
				{
					++size;

					if ((i = source.indexOf("!.!", i)) == -1)
					{
						i = source.length();
					}
				}

				String[]	words = new String[size];
				int			start = 0;
				int			end;
				String		s2;

				for (int i = 0; i < words.length; i++)
				{
					if ((end = source.indexOf("!.!", start)) == -1)
					{
						end = source.length();
					}

					s2 = source.substring(start, end);

					String	s3;

					// An empty override leaves the original entry in place.
					if ((s3 = GameMidlet.instance.getAppProperty("DCHOC-GMG-" + i)) != null)
					{
						if (!s3.equals(""))
						{
							if (s3.equals(gmgLockStr))
							{
								s3 = "none";
							}

							s2 = s3;
						}
					}

					if (!s2.equals("none"))
					{
						allLocked = false;
					}

					words[i] = s2;
					start = end + "!.!".length();
				}

				// The list is rebuilt with the same separator, keeping entries that are "none".
				if (!allLocked)
				{
					s = words[0];

					for (int i = 1; i < words.length; i++)
					{
						s += "!.!" + words[i];
					}
				}
			}
		}

		return s;
	}

	public static String getLocalizedText(int level)
	{
		int[][]	table =
		{
			{
				-1, -2, -2, -2, -2
			}, {
				-1, -2, -2, -2, -1
			},
			{
				-1, 239, -2, 240, 241
			}
		};

		// App text 22 must hold an integer from 0 to 4; it picks a column of the last table row,
		// whose -1 gives null, -2 the empty string, and other values text ids in file 0.
		final String	s = getAppString(22);
		String			attr = null;

		if (s != null)
		{
			final int	i = Integer.parseInt(s);
			attr = getLevelString(table[2][i]);

			if (attr != null)
			{
				// A one-character result counts as absent and gives the empty string.
				if (attr.length() == 1)
				{
					attr = null;
				}
			}
		}

		if (attr != null)
		{
			return attr;
		}

		return "";
	}

	/**
	 * With one replacement, fills "%U"; with several, fills "%0U", "%1U" and so on in order. Only
	 * the first occurrence of each token is replaced, so "Score %0U of %1U" with 3 and 5 gives
	 * "Score 3 of 5". A null array leaves the source unchanged.
	 */
	public static String replacePlaceholders(String source, String[] replacement)
	{
		final String	dtoken = "%U";

		try
		{
			if (replacement.length == 1)
			{
				source = replaceToken(source, dtoken, replacement[0]);
			}
			else
			{
				for (int i = 0; i < replacement.length; i++)
				{
					source = replaceToken(source, "%" + i + "U", replacement[i]);
				}
			}
		}
		catch (final Exception ex)
		{ }

		return source;
	}

	private static String replaceToken(String origin, String token, String replacement)
	{
		int	index = origin.indexOf(token);

		if (index >= 0)
		{
			return origin.substring(0, index) + replacement +
				origin.substring(index + token.length());
		}

		return origin;
	}

	/**
	 * Tags in bits 24 and up of command table keys, so text and priority of one id never collide
	 * with its text id entry.
	 */
	private static final int	COMMAND_KEY = 0;
	private static final int	COMMAND_TEXT = 16777216;
	private static final int	COMMAND_PRIORITY = 50331648;

	/**
	 * setCommand treats any placement other than PLACE_AUTO and PLACE_LEFT as right.
	 */
	private static final int	PLACE_AUTO = 0;
	private static final int	PLACE_LEFT = 1;
	private static final int	PLACE_RIGHT = 3;
}
