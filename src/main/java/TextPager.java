/*
 * Shows a picture with one page of text under it, reveals the text one character at a time and
 * reports when it is done. loadIntro(0) loads the picture that paint needs, and setup wraps level
 * string 125 to the text width and resets the counters. advanceText, called with elapsed time,
 * returns -1 while running and -2 when a key ends it or when two seconds of accumulated time pass
 * after all the text is shown. onKey leaves one key in pendingKey for advanceText to consume.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Function: Manages a text scroller or paginator with state tracking and rendering.
public final class TextPager
{
	private static BitmapFont font;
	private static String[][] lines;
	private static int charTimer;
	private static int pageTimer;
	private static Sprite[] sprites;
	private static int[] lineProgress;
	private static int currentPage;
	private static int marginX;
	private static int marginY;
	private static int textWidth;
	private static int textHeight;
	private static int pendingKey = -1;
	private static Vector loadedSprites;
	
	public TextPager()
	{
	}
	
	public static void loadIntro(int level)
	{
		if(level == 0)
		{
			sprites = new Sprite[1];
			Sprite s = new Sprite(TileCache.loadModels(new int[]{0x30042}), true);
			if(loadedSprites == null) loadedSprites = new Vector();
			loadedSprites.addElement(s);
			sprites[0] = s;
		}
	}
	
	public static void release()
	{
		if(loadedSprites != null)
		{
			for(int i = 0; i < loadedSprites.size(); i++)
				((Sprite)loadedSprites.elementAt(i)).release();
			loadedSprites = null;
		}
		sprites = null;
		lines = null;
		font = null;
	}

	// Function: Handles key input for advancing or skipping text.
	public static void onKey(int keyCode, int action)
	{
		if(action == 3)
			pendingKey = keyCode;
		if(action == 0 && MainCanvas.mapKeyCode(keyCode) == 53)
			pendingKey = 15;
	}

	// Function: Prepares and formats the text content for display.
	public static void setup()
	{
		MainCanvas.clearCommands();
		MainCanvas.setCommand(15, 1);
		pendingKey = -1;
		int totalHeight = MainCanvas.getPlayAreaHeight() - MainCanvas.getBarHeight();
		textHeight = totalHeight - 3;
		marginX = 3;
		marginY = 3;
		textWidth = MainCanvas.getScreenWidth() - (marginX << 1);
		currentPage = 0;
		pageTimer = 0;
		font = GameView.textFont;
		String plainText = MainCanvas.getLevelString(125);
		// The whole text is wrapped into a single page; the copy loop runs once, so each line
		// lands at its own index.
		String split[][] = {
			ScrollMenu.wrapTextWithFont(plainText, font, textWidth)
		};
		int actualLinesOnPage = split[0].length;
		String pagesList[][] = new String[1][];
		for(int i = 0; i < 1; i++)
		{
			pagesList[i] = new String[actualLinesOnPage];
			for(int j = 0; j < actualLinesOnPage; j++)
				pagesList[i][j] = split[0][i * 1 + j];

		}
		lines = pagesList;
		lineProgress = new int[lines[currentPage].length];
	}

	// Function: Updates the text animation state (TextPager version).
	public static int advanceText(int delta)
	{
		if(pendingKey != -1)
		{
			int key = pendingKey;
			pendingKey = -1;
			if(key == 14)
				return -2;
			if(key == 15)
			{
				// currentPage is 0 from setup, so key 15 returns -2 here.
				if(currentPage >= 0)
					return -2;
				pageTimer = 0;
				currentPage++;
				lineProgress = new int[lines[currentPage].length];
			}
		}
		// One character is revealed every 20 ms; ticks in between return -1 at once.
		charTimer -= delta;
		if(charTimer > 0)
			return -1;
		charTimer = 20;
		boolean allDone = true;
		for(int i = 0; i < lineProgress.length; i++)
		{
			// Only the first unfinished line gains a character, so the lines fill in order.
			if(lineProgress[i] >= lines[currentPage][i].length())
				continue;
			lineProgress[i]++;
			allDone = false;
			break;
		}

		if(allDone)
		{
			// pageTimer grows only on ticks that pass the 20 ms gate: with 10 ms ticks, every
			// second tick adds 10, so reaching 2000 takes about 4 seconds.
			pageTimer += delta;
			if(pageTimer >= 2000)
				if(currentPage == 0)
					return -2;
				else
				{
					pageTimer = 0;
					currentPage++;
					lineProgress = new int[lines[currentPage].length];
				}
		}
		return -1;
	}

	// Function: Renders the current text page to the graphics context.
	public static void paint(Graphics g)
	{
		g.setColor(0xaa00);
		g.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
		ScrollMenu.fillGradient(g, 0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight(), 0x291905, 0x633f00, 2);
		int x = marginX;
		int y = marginY;
		int maxW = textWidth;
		int maxH = textHeight;
		int cx = x + (maxW >> 1);
		int imgH = sprites[0].getFrameHeight();
		int availH = maxH - imgH;
		// Counts the lines that fit below the picture, capped at the longest page's line count.
		int maxPages = availH / font.getHeight();
		int maxLines = 0;
		for(int i = 0; i < lines.length; i++)
			if(maxLines < lines[i].length)
				maxLines = lines[i].length;

		if(maxPages > maxLines)
			maxPages = maxLines;
		int textH = maxPages * font.getHeight();
		int totalH = imgH + textH;
		// The leftover height is split into three equal gaps: a maxH of 200, a picture of 80 and
		// text of 96 give a gap of 8.
		int gap = (maxH - totalH) / 3;
		int imgY = y + gap;
		sprites[0].draw(g, cx, imgY + sprites[0].getOriginY());
		int startY = imgY + (sprites[0].getFrameHeight() + gap);
		int ty = startY;
		int lineCount = 0;
		for(int i = 0; i < lineProgress.length; i++)
			if(lineProgress[i] != 0)
				lineCount++;

		// When the revealed lines overrun the text area, ty moves up by whole lines so the newest
		// lines stay visible and the earlier ones are skipped.
		int d = startY + lineCount * font.getHeight() - (ty + textH);
		if(d > 0)
			ty -= (d / font.getHeight()) * font.getHeight();
		for(int i = 0; i < lines[currentPage].length; i++)
		{
			if(ty < startY)
			{
				ty += font.getHeight();
				continue;
			}
			int p = lineProgress[i];
			if(p == 0)
				break;
			String s = lines[currentPage][i];
			int sx = cx - (font.stringWidth(s) >> 1);
			// A partly revealed line is cut to its revealed prefix and ends the loop; it is
			// centred by its full width, so it doesn't shift as it grows.
			if(p < s.length())
			{
				s = s.substring(0, p);
				i = lines[currentPage].length;
			}
			font.drawString(g, s, sx, ty, 20);
			ty += font.getHeight();
		}

	}
}
