/*
 * Runs a scrollable level-select screen drawn as a column of framed rows, one per level, each with
 * a label and a strip of per-cell icons. All state is static. loadAssets must be called with
 * indexes 0 to 18 in order to build the sprites; init then sizes the layout and fills the shared
 * ScrollMenu. After that, update, paint, onKey and onPointer run per frame and on input. Key and
 * pointer handling move menu focus and call updateScroll, which sets a target offset that update
 * eases toward. release frees every loaded sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMenu {
	private static ScrollMenu menu;
	private static ScrollMenu listener;
	private static int levelCount;
	private static int[] levelData;
	private static int mode;
	private static int currentIndex;
	public static int selectedRow;
	private static int cursorRow;
	private static int cursorCol;
	/**
	 * Holds the caller's own array, which setCursor edits in place. A value of -1 draws
	 * emptyCellIcon, and any other value indexes cellIcons, so it must be 0 to 3. The last two
	 * rows are never shown.
	 */
	private static int[][] cellStates;
	private static String title;
	private static String[] rowLabels;
	private static String menuTitle;

	private static int marginX;
	private static int contentTop;
	private static int padding;
	private static int rowHeight;
	private static int cellHeight;

	/**
	 * Holds the total content height, which is each item's cellHeight plus padding, minus one.
	 * paint and onPointer compare it with viewHeight to decide whether scrolling and the arrows
	 * apply.
	 */
	private static int maxScroll;
	private static int viewHeight;
	private static int topButtonHeight;
	private static int bottomButtonHeight;
	/**
	 * Sets the length of one scroll animation, in the same units as the delta passed to update.
	 */
	private static int scrollDuration = 500;
	private static int scrollProgress;
	private static int scrollStart;
	private static int scrollTarget;
	/**
	 * Holds the current scroll offset, which paintGrid and onPointer subtract from each row's y.
	 * update eases it from scrollStart to scrollTarget.
	 */
	private static int scrollOffset;

	private static Sprite[] cellIcons;

	private static Sprite emptyCellIcon;

	private static Sprite[] normalFrame;

	private static Sprite[] selectedFrame;
	private static Sprite[] rowFrame;
	private static Sprite[] buttonFrame;

	private static Sprite upArrow;
	private static Sprite downArrow;
	private static Sprite upArrowPressed;
	private static Sprite downArrowPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean finished;
	/**
	 * Collects every sprite made by loadIcon so that release can free them.
	 */
	private static Vector disposables;

	/**
	 * Loads one asset per call so loading can be spread over frames. Indexes 0, 5, 8, 11 and 16
	 * allocate the arrays that the following indexes fill, so the order must hold. Index 18 also
	 * fetches the title string that init copies, and any other index does nothing.
	 */
	public static void loadAssets(int index) {
		if (index == 0) {
			cellIcons = new Sprite[4];
			cellIcons[0] = loadIcon(131200, true);
		} else if (index == 1) {
			cellIcons[1] = loadIcon(131163, true);
		} else if (index == 2) {
			cellIcons[2] = loadIcon(131164, true);
		} else if (index == 3) {
			cellIcons[3] = loadIcon(131165, true);
		} else if (index == 4) {
			emptyCellIcon = loadIcon(131167, true);
		} else if (index == 5) {
			normalFrame = new Sprite[3];
			normalFrame[0] = loadIcon(131235, true);
		} else if (index == 6) {
			normalFrame[1] = loadIcon(131230, true);
		} else if (index == 7) {
			normalFrame[2] = loadIcon(131236, true);
		} else if (index == 8) {
			selectedFrame = new Sprite[3];
			selectedFrame[0] = loadIcon(131237, true);
		} else if (index == 9) {
			selectedFrame[1] = loadIcon(131232, true);
		} else if (index == 10) {
			selectedFrame[2] = loadIcon(131234, true);
		} else if (index == 11) {
			rowFrame = new Sprite[3];
			rowFrame[0] = loadIcon(131238, true);
		} else if (index == 12) {
			rowFrame[1] = loadIcon(131233, true);
		} else if (index == 13) {
			rowFrame[2] = loadIcon(131231, true);
		} else if (index == 14) {
			upArrow = loadIcon(131078, true);
			upArrowPressed = loadIcon(131079, true);
		} else if (index == 15) {
			downArrow = loadIcon(131081, true);
			downArrowPressed = loadIcon(131082, true);
		} else if (index == 16) {
			buttonFrame = new Sprite[3];
			buttonFrame[0] = loadIcon(131214, true);
		} else if (index == 17) {
			buttonFrame[1] = loadIcon(131228, true);
		} else if (index == 18) {
			buttonFrame[2] = loadIcon(131220, true);
			menuTitle = MainCanvas.getLevelString(159);
		}
	}

	/**
	 * Returns true once the star key has ended the screen; otherwise it ticks the menu and
	 * animations and returns false.
	 */
	public static boolean update(int delta) {
		if (finished)
			return true;
		menu.tick(delta);
		int elapsed = delta;
		if (scrollOffset != scrollTarget) {
			// Progress is clamped to scrollDuration, so the offset lands exactly on the target.
			// For example, with start 0, target 200, duration 500 and delta 100, the offset
			// becomes 200*100/500 = 40 and reaches 200 after five ticks.
			scrollProgress = Math.min(scrollProgress += elapsed, scrollDuration);
			scrollOffset = scrollStart + (scrollTarget - scrollStart)
					* scrollProgress / scrollDuration;
			menu.scrollToItem(selectedRow);
		}
		// Every sprite is advanced here, so all 19 loadAssets indexes must have run before the
		// first call.
		emptyCellIcon.advance(delta);
		upArrow.advance(delta);
		downArrow.advance(delta);
		upArrowPressed.advance(delta);
		downArrowPressed.advance(delta);
		for (int idx = 0; idx < cellIcons.length; idx++) {
			cellIcons[idx].advance(delta);
		}
		// All four frame arrays hold three sprites, so one loop index serves them all.
		for (int idx = 0; idx < rowFrame.length; idx++) {
			rowFrame[idx].advance(delta);
			buttonFrame[idx].advance(delta);
			selectedFrame[idx].advance(delta);
			normalFrame[idx].advance(delta);
		}
		return false;
	}

	/**
	 * Draws the background, title bar, grid and arrows. It also stores viewHeight and
	 * currentIndex, which onPointer and updateScroll read later.
	 */
	public static void paint(Graphics graphics) {
		int screenWidth = MainCanvas.getScreenWidth();
		int screenHeight = MainCanvas.getPlayAreaHeight();
		int availableWidth = screenWidth - (marginX << 1);
		int layoutHeight = screenHeight - MainCanvas.getBarHeight();
		int clipWidth = MainCanvas.getScreenWidth();
		int clipHeight = MainCanvas.getPlayAreaHeight();
		graphics.setClip(0, 0, clipWidth, clipHeight);
		graphics.setColor(2298368);
		graphics.fillRect(0, 0, clipWidth, clipHeight);
		if (GameController.titleImage != null)
			GameController.titleImage.draw(graphics, clipWidth >> 1,
					clipHeight >> 1);
		int centerX = screenWidth >> 1;
		int topY = contentTop;
		paintIconRow(graphics, rowFrame, 0, topY, availableWidth, rowHeight);
		ScrollMenu.menuFont.drawString(graphics, title, centerX, topY
				+ (rowHeight >> 1)
				- (ScrollMenu.menuFont.getHeight() >> 1), 17);
		int gridTop = topY + rowHeight;
		viewHeight = layoutHeight - rowHeight - MainCanvas.getBarHeight();
		boolean scrollable = false;
		currentIndex = menu.focusIndex;
		// Only when the content is taller than the view do both arrow buttons take space, and the
		// view shrinks by their heights.
		if (maxScroll > viewHeight) {
			scrollable = true;
			viewHeight = layoutHeight - rowHeight - MainCanvas.getBarHeight()
					- topButtonHeight - bottomButtonHeight;
		}
		if (scrollable) {
			int upArrowY = gridTop + (topButtonHeight >> 1);
			// The up arrow shows only when scrolled away from the top; its pressed image shows
			// while upPressed is set.
			if (scrollOffset > 0)
				if (upPressed)
					upArrowPressed.draw(graphics, centerX, upArrowY);
				else
					upArrow.draw(graphics, centerX, upArrowY);
			gridTop = upArrowY + (topButtonHeight >> 1);
		}
		// When scrolling, the grid clip is made contentTop taller, matching the extra contentTop
		// in the down arrow's y below.
		if (scrollable)
			paintGrid(graphics, marginX, gridTop, availableWidth, viewHeight,
					scrollOffset, 0, contentTop);
		else
			paintGrid(graphics, marginX, gridTop, availableWidth, viewHeight,
					scrollOffset, 0, 0);
		if (scrollable) {
			int downX = screenWidth >> 1;
			int downY = gridTop
					+ (viewHeight + contentTop + (bottomButtonHeight >> 1));
			// The down arrow shows only while more content lies below the view.
			if (scrollOffset < maxScroll - viewHeight) {
				if (downPressed)
					downArrowPressed.draw(graphics, downX, downY);
				else
					downArrow.draw(graphics, downX, downY);
			}
		}
	}

	/**
	 * Action 0 sets the pressed flags and action 1 clears them. Movement keys are then passed to
	 * the menu, and the selection follows the menu's new focus.
	 */
	public static void onKey(int keyCode, int action, boolean firstPress) {
		int gameKey = MainCanvas.mapKeyCode(keyCode);
		if (action == 0) {
			// the * key clears the rest of the current world and moves on to the next one
			if (firstPress && keyCode == MainCanvas.VK_ASTERISK) {
				if (LevelManager2.unlockedWorld + 1 < LevelData.levelParams.length) {
					// j and unlockedLevel advance together, so each remaining level of the current
					// world gets 0 stars. This happens only when a further world exists.
					for (int j = LevelManager2.unlockedLevel; j < GameView.levelStars[LevelManager2.unlockedWorld].length; j++) {
						GameView.levelStars[LevelManager2.unlockedWorld][LevelManager2.unlockedLevel] = 0;
						LevelManager2.unlockedLevel++;
					}
					LevelManager2.unlockedWorld++;
					LevelManager2.unlockedLevel = 0;
					GameView.levelStars[LevelManager2.unlockedWorld][LevelManager2.unlockedLevel] = 0;
					// From the next call on, update returns true.
					finished = true;
				}
			} else if (gameKey == 50)
				upPressed = true;
			else if (gameKey == 56)
				downPressed = true;
		} else if (action == 1) {
			if (gameKey == 50)
				upPressed = false;
			else if (gameKey == 56)
				downPressed = false;
		}
		// On action 0, the key is withheld from the menu when it is game key 50 on the first row
		// or game key 56 on the last row.
		if (action == 0 && (currentIndex > 0 || gameKey != 50)
				&& (currentIndex < levelCount - 1 || gameKey != 56)) {
			// Focus is reset to selectedRow before the key is handled, so movement starts from the
			// last selected row.
			menu.focusItem(selectedRow);
			menu.handleKey(keyCode, action);
			selectedRow = menu.focusIndex;
			updateScroll();
		}
	}

	/**
	 * Handles taps on the arrows, which step focus as keys 50 and 56 do, and taps on rows. A tap
	 * on the focused row sends key 53 to the listener, and a tap on another row focuses it.
	 */
	public static void onPointer(int x, int y, int action) {
		int screenWidth = MainCanvas.getScreenWidth();
		MainCanvas.getPlayAreaHeight();
		int centerX = screenWidth >> 1;
		int rowY = contentTop + rowHeight + (topButtonHeight >> 1);
		int rowStart = contentTop + rowHeight + topButtonHeight;
		// This gives the same y as the down arrow in paint, because rowY plus half the top button
		// height equals paint's gridTop.
		int downArrowY = rowY + (topButtonHeight >> 1) + viewHeight
				+ contentTop + (bottomButtonHeight >> 1);
		boolean scrollable = false;
		if (maxScroll > viewHeight)
			scrollable = true;
		if (scrollable) {
			// The hit box is the arrow frame plus 4 pixels on each side, centred where paint draws
			// it, and it counts only while the arrow is shown.
			if (scrollOffset > 0
					&& x > centerX - (upArrow.getFrameWidth() >> 1) - 4
					&& x < centerX + (upArrow.getFrameWidth() >> 1) + 4
					&& y > rowY - (upArrow.getFrameHeight() >> 1) - 4
					&& y < rowY + (upArrow.getFrameHeight() >> 1) + 4
					&& action == 0) {
				upPressed = true;
				menu.focusItem(selectedRow);
				menu.handleKey(50, 0);
				selectedRow = menu.focusIndex;
				// The external listener menu is given the same focus, so both menus agree.
				listener.focusItem(selectedRow);
				updateScroll();
			}
			if (scrollOffset < maxScroll - viewHeight
					&& x > centerX - (downArrow.getFrameWidth() >> 1) - 4
					&& x < centerX + (downArrow.getFrameWidth() >> 1) + 4
					&& y > downArrowY - (downArrow.getFrameHeight() >> 1) - 4
					&& y < downArrowY + (downArrow.getFrameHeight() >> 1) + 4
					&& action == 0) {
				downPressed = true;
				menu.focusItem(selectedRow);
				menu.handleKey(56, 0);
				selectedRow = menu.focusIndex;
				listener.focusItem(selectedRow);
				updateScroll();
			}
			if (action == 1) {
				upPressed = false;
				downPressed = false;
			}
		}
		int focusRow = menu.focusIndex;
		// Row taps count only between the two arrow bands.
		if (action == 0 && y > rowY + (topButtonHeight >> 1)
				&& y < downArrowY - (bottomButtonHeight >> 1))
			for (int row = 0; row < levelCount; row++) {
				int rowOriginMax = Math.max(rowFrame[0].getOriginY(),
						rowFrame[1].getOriginY());
				rowOriginMax = Math.max(rowFrame[2].getOriginY(), rowOriginMax);
				// Each row's hit band starts where paintGrid places its frame and is cellHeight
				// minus twice the padding tall.
				if (y > rowStart - scrollOffset - rowOriginMax
						+ selectedFrame[0].getOriginY()
						&& y < rowStart
								- scrollOffset
								- rowOriginMax
								+ selectedFrame[0].getOriginY() + cellHeight
								- 2 * padding) {
					if (row == focusRow)
						listener.handleKey(53, 0);
					else {
						menu.focusItem(row);
						selectedRow = menu.focusIndex;
						listener.focusItem(selectedRow);
						updateScroll();
					}
				}
				// The next row starts one cell height plus padding lower, as in paintGrid.
				rowStart += padding + cellHeight;
			}
	}

	/**
	 * Frees every sprite made by loadIcon and drops the references. All loadAssets indexes must
	 * run again before init or paint are used.
	 */
	public static void release() {
		if (disposables != null) {
			for (int i = 0; i < disposables.size(); i++)
				((Sprite) disposables.elementAt(i)).release();
			disposables = null;
		}
		menu = null;
		levelData = null;
		emptyCellIcon = null;
		cellIcons = null;
		normalFrame = null;
		selectedFrame = null;
		cellStates = null;
		title = null;
		rowLabels = null;
		rowFrame = null;
		buttonFrame = null;
		upArrow = null;
		downArrow = null;
		upArrowPressed = null;
		downArrowPressed = null;
		menuTitle = null;
	}

	/**
	 * Resets scrolling and flags, then fills the menu. It needs all loadAssets indexes done,
	 * because it reads the frame and arrow sprites and menuTitle.
	 */
	public static void init(int flags, String[] labels, int initialRow,
			int initialCol, int selectedIndex, int[][] cells, int[] levelValues,
			int topOffset, int margin, int paddingParam,
			ScrollMenu menuListener) {
		scrollProgress = 0;
		scrollOffset = 0;
		scrollTarget = 0;
		scrollStart = scrollOffset;
		upPressed = false;
		downPressed = false;
		finished = false;
		mode = 1;
		// The last two rows of cells are not levels.
		levelCount = cells.length - 2;
		levelData = levelValues;
		selectedRow = selectedIndex;
		// A selection one past the last level wraps to the first.
		if (selectedRow == levelCount)
			selectedRow = 0;
		title = menuTitle;
		rowLabels = labels;
		if (menu == null)
			menu = new ScrollMenu();
		listener = menuListener;
		menu.initItems(0, levelCount, 0);
		menu.setFonts(ScrollMenu.menuFont, ScrollMenu.footerFont,
				ScrollMenu.titleFont);
		menu.setStyle(mode);
		menu.setTitle(title, (Image) null, 1);
		menu.softKeyCodes[0] = 0;
		menu.softKeyCodes[1] = 5;
		setCursor(cells, initialRow, initialCol);
		// The menu box is inset 2% from the top-left corner and sized to 96% of the play area.
		menu.layoutAt((MainCanvas.getScreenWidth() << 1)
				/ 100, (MainCanvas.getPlayAreaHeight() << 1) / 100,
				(MainCanvas.getScreenWidth() * 96)
						/ 100, (MainCanvas.getPlayAreaHeight() * 96) / 100);
		marginX = margin;
		contentTop = topOffset;
		padding = paddingParam;
		// The title row is as tall as its tallest frame piece or the font, whichever is larger.
		rowHeight = Math.max(rowFrame[0].getFrameHeight(),
				ScrollMenu.menuFont.getHeight());
		rowHeight = Math.max(rowFrame[1].getFrameHeight(), rowHeight);
		rowHeight = Math.max(rowFrame[2].getFrameHeight(), rowHeight);
		cellHeight = Math.max(normalFrame[0].getFrameHeight(),
				normalFrame[1].getFrameHeight());
		cellHeight = Math.max(normalFrame[2].getFrameHeight(), cellHeight);
		cellHeight = Math.max(selectedFrame[0].getFrameHeight(), cellHeight);
		cellHeight = Math.max(selectedFrame[1].getFrameHeight(), cellHeight);
		cellHeight = Math.max(selectedFrame[2].getFrameHeight(), cellHeight);
		topButtonHeight = upArrow.getFrameHeight() + (padding << 1);
		bottomButtonHeight = downArrow.getFrameHeight() + (padding << 1);
		// For example, 5 items with cellHeight 40 and padding 4 give 5*40 - 1 + 5*4 = 219.
		maxScroll = cellHeight * menu.itemCount - 1 + padding * menu.itemCount;
		menu.focusItem(selectedRow);
		viewHeight = MainCanvas.getPlayAreaHeight() - rowHeight
				- MainCanvas.getBarHeight() - topButtonHeight
				- bottomButtonHeight;
		updateScroll();
	}

	/**
	 * Stores the cursor and marks every cell after it in row-major order as -1. The menu items are
	 * filled from rowLabels and levelData, so both must be set first.
	 */
	public static void setCursor(int[][] levelStates, int row, int col) {
		cursorRow = row;
		cursorCol = col;
		cellStates = levelStates;
		for (int rowIndex = 0; rowIndex < cellStates.length - 2; rowIndex++) {
			for (int colIndex = 0; colIndex < cellStates[rowIndex].length; colIndex++)
				if (cursorRow < rowIndex || cursorRow == rowIndex
						&& cursorCol < colIndex)
					cellStates[rowIndex][colIndex] = -1;
			menu.setItem(rowIndex, 0, rowLabels[rowIndex], (Image[]) null,
					levelData[rowIndex]);
		}
	}

	/**
	 * Draws a three-piece frame: left cap, repeated middle piece, right cap. It needs at least
	 * three sprites. Each piece after the first starts at the previous one's frame width minus its
	 * originX.
	 */
	static int paintIconRow(Graphics graphics, Sprite[] icons, int x,
			int y, int availWidth, int availHeight) {
		int totalWidth = 0;
		if (icons != null) {
			totalWidth = icons[0].getFrameWidth() + icons[2].getFrameWidth();
			int maxHeight = Math.max(icons[0].getFrameHeight(),
					icons[2].getFrameHeight());
			int maxOrigin = Math.max(icons[0].getOriginY(),
					icons[2].getOriginY());
			int middleCount = 0;
			int startX, startY;
			// If the caps alone are wider than the space, no middle pieces are drawn and the frame
			// is centred, overhanging both sides.
			if (availWidth < totalWidth) {
				startX = x - (totalWidth - availWidth >> 1);
				startY = y + (availHeight - maxHeight >> 1) + maxOrigin;
			} else {
				// Middle pieces fill whatever whole widths fit. For example, 100 wide with caps of
				// 20 and middles of 15 gives 60/15 = 4 middles and a total of 100.
				middleCount = (availWidth - totalWidth)
						/ icons[1].getFrameWidth();
				totalWidth = icons[0].getFrameWidth()
						+ icons[1].getFrameWidth() * middleCount
						+ icons[2].getFrameWidth();
				// The tallest piece is centred vertically, and the largest originY is added so
				// that anchor-based drawing lines up.
				startY = y
						+ ((availHeight - Math.max(maxHeight, icons[1]
								.getFrameHeight())) >> 1)
						+ Math.max(maxOrigin, icons[1].getOriginY());
				if (middleCount == 1
						&& availWidth < icons[0].getFrameWidth()
								+ icons[1].getFrameWidth()
								+ icons[2].getFrameWidth())
					startX = x - (totalWidth - availWidth >> 1);
				else
					startX = x + (availWidth - totalWidth >> 1);
			}
			icons[0].draw(graphics, startX, startY);
			int cursorX = startX
					+ (icons[0].getFrameWidth() + (-icons[0].getOriginX()));
			for (int i = 0; i < middleCount; i++) {
				icons[1].draw(graphics, cursorX, startY);
				cursorX += icons[1].getFrameWidth() + (-icons[1].getOriginX());
			}
			icons[2].draw(graphics, cursorX, startY);
		}
		// The return value is the drawn width minus the left cap's originX and the right cap's
		// width past its origin; paintGrid uses it to centre labels and icons. Null icons give 0.
		return icons == null ? totalWidth : totalWidth
				- (icons[0].getOriginX() + icons[2].getFrameWidth() + (-icons[2]
						.getOriginX()));
	}

	/**
	 * Draws each level row with its frame, label and cell icons, clipped to the view band and
	 * shifted up by scroll. The clip is reset to the whole play area at the end.
	 */
	private static void paintGrid(Graphics graphics, int x, int y, int width,
			int height, int scroll, int unused, int clipExtra) {
		graphics.setClip(0, y, MainCanvas.getScreenWidth(),
				height + clipExtra);
		int focusRow = menu.focusIndex;
		int rowWidth = width;
		for (int row = 0; row < levelCount; row++) {
			int rowOriginMax = Math.max(rowFrame[0].getOriginY(),
					rowFrame[1].getOriginY());
			rowOriginMax = Math.max(rowFrame[2].getOriginY(), rowOriginMax);
			int cellWidth;
			// The focused row uses selectedFrame, moved right by its originX, and every other row
			// uses normalFrame.
			if (row == focusRow)
				cellWidth = paintIconRow(graphics, selectedFrame, x
						+ selectedFrame[0].getOriginX(), y - scroll
						- rowOriginMax + selectedFrame[0].getOriginY(), rowWidth,
						cellHeight);
			else
				cellWidth = paintIconRow(graphics, normalFrame, x, y - scroll
						- rowOriginMax + selectedFrame[0].getOriginY()
						- normalFrame[0].getOriginY(), rowWidth, cellHeight);
			for (int col = 0; col < cellStates[row].length; col++) {
				if (row == focusRow)
					paintIconRow(graphics, rowFrame, x
							+ (rowWidth - cellWidth >> 1), y - scroll
							+ rowOriginMax, cellWidth, cellHeight >> 1);
				else
					paintIconRow(graphics, rowFrame, x
							+ (rowWidth - cellWidth >> 1), y - scroll
							+ rowOriginMax, cellWidth, cellHeight >> 1);
				ScrollMenu.footerFont.drawString(graphics, rowLabels[row], x
						+ (cellWidth >> 1) + (rowWidth - cellWidth >> 1), y
						- scroll + rowHeight
						- ScrollMenu.footerFont.getHeight() + 2, 17);
				// Cells split the row width evenly. Each icon is pushed 4/7 of a cell width in and
				// drawn so that 7/8 of its origin sits above the cell's bottom edge. For example,
				// a 140-wide row with 3 cells puts column 1 at 46 + 26 = 72 past the row start.
				if (cellStates[row][col] == -1)
					emptyCellIcon.draw(graphics, x + col * cellWidth
							/ cellStates[row].length
							+ (rowWidth - cellWidth >> 1)
							+ ((cellWidth / cellStates[row].length << 2) / 7), y
							+ cellHeight - emptyCellIcon.getFrameHeight()
							+ emptyCellIcon.getOriginY() * 7 / 8 - scroll);
				else
					cellIcons[cellStates[row][col]]
							.draw(graphics, x
									+ col
									* cellWidth
									/ cellStates[row].length
									+ (rowWidth - cellWidth >> 1)
									+ ((cellWidth / cellStates[row].length << 2) / 7), y
									+ cellHeight
									- cellIcons[cellStates[row][col]]
											.getFrameHeight()
									+ cellIcons[cellStates[row][col]]
											.getOriginY()
									* 7 / 8
									- scroll);
			}
			// Rows are spaced one cell height plus padding apart.
			y += padding + cellHeight;
		}
		graphics.setClip(0, 0, MainCanvas.getScreenWidth(),
				MainCanvas.getPlayAreaHeight());
	}

	// restarts the scroll animation so that the focused row ends up centred in the view
	private static void updateScroll() {
		currentIndex = selectedRow;
		LevelManager2.currentWorld = selectedRow;
		scrollProgress = 0;
		// Start and offset jump to the old target, so an unfinished animation snaps to its end
		// before the new one starts.
		scrollStart = scrollTarget;
		scrollOffset = scrollTarget;
		// The target centres the focused row, then is clamped to the scrollable range, so
		// levelCount must not be 0. For example, with 5 levels, maxScroll 219, viewHeight 100 and
		// row 3: 3*219/5 = 131, minus 50, plus 21 gives 102, which is under the cap of 119.
		scrollTarget = currentIndex * maxScroll / levelCount;
		scrollTarget = scrollTarget - (viewHeight >> 1) + (maxScroll / levelCount >> 1);
		scrollTarget = Math.min(scrollTarget, maxScroll - viewHeight);
		scrollTarget = Math.max(scrollTarget, 0);
		menu.scrollToItem(selectedRow);
	}

	/**
	 * Builds a sprite from one model id and records it in disposables so release frees it.
	 */
	private static Sprite loadIcon(int id, boolean cached) {
		int[] ids = new int[] { id };
		Sprite sprite = new Sprite(TileCache.loadModels(ids), true);
		if (disposables == null)
			disposables = new Vector();
		disposables.addElement(sprite);
		return sprite;
	}
}
