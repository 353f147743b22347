/*
 * Builds, lays out, paints and drives a scrollable menu on a MIDP canvas. Items are plain entries,
 * option selectors that cycle through values, or multi-column table rows, shown either as
 * equal-height focusable rows (layout mode 0) or as wrapped text that scrolls by pixels (mode 1).
 * Callers fill items after initItems, then call layoutAt or layout to compute positions into
 * itemLayout, then call tick every frame and paint to draw. Key and pointer handlers change focus
 * and scroll state and store at most one pending event, which tick hands back once. The static
 * arrow factories, fonts and arrow and soft key heights must be set before initItems.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu
{
  /**
   * Factories that initItems calls acquire on to get arrow sprites; they must be set before any
   * menu is initialised.
   */
  static Sprite upArrowFactory;
  static Sprite downArrowFactory;
  /**
   * The up and down arrow sprites are static, so each initItems call replaces the ones that every
   * menu instance draws and animates.
   */
  private static Sprite upArrow;
  private static Sprite downArrow;
  /**
   * Pixel heights that layout reserves above and below the content for the arrows when they are
   * shown; they are used to compute arrowViewHeight and the arrow positions.
   */
  static int arrowHeight;
  static int softkeyHeight;
  /**
   * 0 when idle, 2 while scrolling toward the top (tick subtracts from scrollOffset), 1 while
   * scrolling toward the bottom.
   */
  int scrollDirection;
  int scrollOffset;
  /**
   * Time from earlier ticks that was not yet enough for a whole pixel of scrolling; it is carried
   * into the next tick.
   */
  private int scrollRemainder;
  private int contentHeight;
  private int arrowX;
  private int upArrowY;
  private int downArrowY;
  /**
   * 0 right after a scroll key press, 1 once tick has applied a scroll step or a pointer started
   * scrolling, 2 when the release came before any step, in which case tick applies one step and
   * then stops.
   */
  private int scrollState;
  /**
   * Scratch fields for bounceTitle. tick copies the title's or the focused item's marquee state in
   * and back out, so only one marquee is computed at a time.
   */
  private int bounceOffset;
  private int bounceDirection;
  private int timeAccumulator;
  public static BitmapFont menuFont;
  public static BitmapFont titleFont;
  public static BitmapFont footerFont;
  private BitmapFont headerFont;
  private int headerFontHeight;
  private BitmapFont itemFont;
  private int itemLineHeight;
  private BitmapFont defaultFont;
  private int defaultFontHeight;
  /**
   * Font that wrapText measures with. Callers set it right before each call, and wrapText sets it
   * back to null.
   */
  private static BitmapFont measuringFont;
  /**
   * Optional per-item font overrides used by mode 0 rows; null entries fall back to defaultFont
   * through getItemFont.
   */
  BitmapFont[] itemFonts;
  int styleId;
  private boolean showBackdrop;
  boolean compact;
  private boolean headerInverted;
  private boolean hasSeparator;
  private int gradientStart;
  private int gradientEnd;
  private int headerGradientStart;
  private int headerGradientEnd;
  private int highlightColor;
  private boolean wrapAround;
  private int horizontalPadding;
  private int verticalPadding;
  private int canvasWidth;
  private int canvasHeight;
  private int bottomInset;
  private int layoutMode;
  int drawX;
  int drawY;
  int totalWidth;
  int totalHeight;
  int itemCount;
  /**
   * Set when handleKey or handlePointer stores an event. While it is set, handleKey ignores all
   * input until tick hands the event out.
   */
  private boolean eventPending;
  /**
   * Pending event: slot 0 is 1 for an item activation, with the item's action code in slot 1, or 0
   * for a key event, with the key code in slot 1.
   */
  private final int[] pendingEvent = new int[2];
  /**
   * Origin of the last paint; pointer coordinates are made relative to it. layout sets both fields
   * to Integer.MAX_VALUE, so for non-negative pointer coordinates no hit test passes until the
   * next paintAt or layoutAt.
   */
  private int lastPaintX;
  private int lastPaintY;
  /**
   * Key codes of the two soft key commands, or -1 when unused. clearSoftKeys registers them again,
   * and handleKey compares incoming codes against them.
   */
  final int[] softKeyCodes = new int[2];
  boolean hasTitle;
  private int titleAlign;
  private int titleScrollOffset;
  private int titleBounceDir;
  private int titleTimeAccum;
  private String titleText;
  /**
   * Title text as lines. layout copies titleText here and, on a non-measuring pass, drops
   * titleText so later passes reuse these lines.
   */
  private String[] titleLines;
  private Image titleIcon;
  Sprite titleSprite;
  private int titleX;
  int titleAreaHeight;
  private int titleTextWidth;
  private int titleIconWidth;
  int contentX;
  int contentY;
  private int contentWidth;
  private int viewHeight;
  private int alignFlags;
  /**
   * Item type per slot: -1 for empty, 5 for an option selector, 6 for a table row, and other
   * values as passed to setItem. Only types 0 and 5 can take focus.
   */
  private int[] itemStates;
  /**
   * Four ints per item, starting at index n*4: x offset within the content, y offset from the top
   * of the content, width, height. For item 2 the width is at index 10.
   */
  int[] itemLayout;
  /**
   * In layout mode 1, the number of each item's wrapped lines that sit beside its icon and are
   * indented by the icon width.
   */
  private int[] itemIndentRows;
  private int[] itemTextWidths;
  private int[] itemIconWidths;
  private Image[][] itemImages;
  public Sprite[] itemSprites;
  private String[] itemTexts;
  /**
   * Lines drawn for each item. layout builds them and keeps them after the raw text is dropped, so
   * later layouts reuse them instead of wrapping again.
   */
  public String[][] itemWrappedLines;
  int focusIndex;
  int lastKeyCode;
  int[] itemVariants;
  private int[] itemActions;
  private int visibleRowCount;
  private int rowHeight;
  private int itemScrollOffset;
  private int itemBounceDir;
  private int itemTimeAccum;
  private int[] itemOptionTextWidths;
  private int[] itemOptionImageWidths;
  /**
   * Selected value index for each option item, and its number of values (the larger of its option
   * text count and option image count).
   */
  int[] itemCurrentFrame;
  int[] itemFrameCount;
  private String[][] itemOptions;
  private Image[][] itemFrameImages;
  Sprite[] itemFrameSprites;
  private int[][] columnWeights;
  private int[][] columnAlign;
  private String[][] columnTexts;
  private String[][][] columnWrapped;
  private Image[][] columnImages;
  private Sprite[][] columnSprites;
  private int[][] columnWidths;
  private int[][] columnRowHeights;
  /**
   * Optional per-item durations, in the units of tick's dt, that alternate between visible and
   * hidden; paintItem compares them with animationTick.
   */
  int[][] blinkPattern;
  /**
   * Time since reset, masked to 28 bits in tick so that it stays non-negative for the blink modulo
   * in paintItem.
   */
  private int animationTick;
  /**
   * When true, tick applies no scroll movement and a key release stops scrolling at once.
   */
  boolean loopScroll = false;
  
  /**
   * Prepares the menu for count empty items. Every slot starts at -1, focus is unset, scroll and
   * marquee state are reset and new arrow sprites are acquired from the static factories. The
   * three static fonts become the header, item and default fonts, style 2 is applied, and the
   * canvas size and bottom bar height are read.
   */
  public final void initItems(int mode, int count, int align)
  {
    this.layoutMode = mode;
    this.focusIndex = -1;
    this.scrollOffset = 0;
    this.scrollDirection = 0;
    // alignFlags and titleAlign share bit meanings: 0x1 centres and 0x4 right-aligns horizontally.
    // paintAt also reads 0x2 and 0x8 of alignFlags for vertical placement.
    this.alignFlags = align;
    this.scrollRemainder = 0;
    this.titleAlign = align;
    this.itemStates = new int[count];
    for (int i = 0; i < count; i++) {
      this.itemStates[i] = -1;
    }
    this.itemTexts = new String[count];
    this.itemWrappedLines = new String[count][];
    this.itemActions = new int[count];
    this.itemVariants = new int[count];
    this.itemImages = new Image[count][];
    this.itemSprites = new Sprite[count];
    upArrow = upArrowFactory.acquire();
    downArrow = downArrowFactory.acquire();
    this.itemCount = count;
    this.titleBounceDir = 1;
    this.hasTitle = false;
    this.itemBounceDir = 1;
    this.softKeyCodes[0] = -1;
    this.softKeyCodes[1] = -1;
    // Arguments are in header, item, default order, so menuFont draws the title, titleFont draws
    // wrapped and table text, and footerFont draws mode 0 rows without their own font.
    setFonts(menuFont, titleFont, footerFont);
    setStyle(2);
    // Screen metrics are read once here; layout and clipIfVisible use these cached values.
    this.canvasWidth = MainCanvas.getScreenWidth();
    this.canvasHeight = MainCanvas.getPlayAreaHeight();
    this.bottomInset = MainCanvas.getBarHeight();
  }
  
  /**
   * Sets backdrop, gradient, header, highlight and compact flags, plus the flag that lets layout
   * show arrows even when the content fits, for styles 1 to 5 and 8. Style 2 leaves earlier
   * gradient and separator settings untouched. Any other value changes no flags but still
   * recomputes padding and records the id, which paintAt compares with 5 and 8.
   */
  public final void setStyle(int style)
  {
    switch (style)
    {
    case 1: 
      this.showBackdrop = true;
      this.gradientStart = 16777215;
      this.gradientEnd = 16777215;
      this.headerInverted = false;
      this.hasSeparator = false;
      this.highlightColor = 16776461;
      this.compact = false;
      this.wrapAround = true;
      break;
    case 2: 
      this.showBackdrop = false;
      this.headerInverted = false;
      this.highlightColor = 16776960;
      this.compact = false;
      this.wrapAround = true;
      break;
    case 3: 
      this.showBackdrop = true;
      this.gradientStart = 3911111;
      this.gradientEnd = 2320046;
      this.headerInverted = false;
      this.hasSeparator = true;
      this.headerGradientStart = 16776461;
      this.headerGradientEnd = 16764416;
      this.highlightColor = 16776960;
      this.compact = false;
      this.wrapAround = true;
      break;
    case 4: 
      this.showBackdrop = true;
      this.gradientStart = 3911111;
      this.gradientEnd = 2320046;
      this.headerInverted = true;
      this.hasSeparator = true;
      this.headerGradientStart = 16776461;
      this.headerGradientEnd = 16764416;
      this.highlightColor = 16776960;
      this.compact = true;
      this.wrapAround = false;
      break;
    case 5: 
      this.showBackdrop = true;
      this.gradientStart = 3911111;
      this.gradientEnd = 2320046;
      this.headerGradientStart = 16776461;
      this.headerGradientEnd = 16764416;
      this.headerInverted = false;
      this.hasSeparator = true;
      this.highlightColor = 16776960;
      this.compact = false;
      this.wrapAround = false;
      break;
    case 8: 
      this.showBackdrop = false;
      this.gradientStart = 3911111;
      this.gradientEnd = 2320046;
      this.headerGradientStart = 16776461;
      this.headerGradientEnd = 16764416;
      this.headerInverted = false;
      this.hasSeparator = true;
      this.highlightColor = 16776960;
      this.compact = false;
      this.wrapAround = false;
      break;
    default:
      break;
    }
    // Compact menus get 1 pixel of padding. layout and paintAt also take 4 pixels off each side
    // for the frame drawn around them.
    if (this.compact)
    {
      this.horizontalPadding = 1;
      this.verticalPadding = 1;
    }
    else
    {
      this.horizontalPadding = 7;
      this.verticalPadding = 5;
    }
    this.styleId = style;
  }
  
  /**
   * A title exists when text or an icon is given. The text only becomes titleLines at the next
   * layout, so layout must run after this call.
   */
  public final void setTitle(String text, Image icon, int align)
  {
    this.hasTitle = ((text != null) || (icon != null));
    this.titleText = text;
    this.titleIcon = icon;
    this.titleAlign = align;
  }
  
  /**
   * Stores an item in slot index. An occupied slot is cleared first, which releases its sprites
   * and may move the focus. The images array is indexed by paint frame (1 when focused and 0
   * otherwise, 2 for a nonzero variant, 3 for an option item at its first value in mode 0) and
   * must be long enough for the frames paintItemImage picks.
   */
  public final void setItem(int index, int type, String text, Image[] images, int action)
  {
    if (this.itemStates[index] != -1) {
      clearItem(index);
    }
    this.itemStates[index] = type;
    this.itemActions[index] = action;
    this.itemImages[index] = images;
    this.itemTexts[index] = text;
  }
  
  /**
   * The sprite is stored after setItem, so it replaces whatever clearItem removed. clearItem and
   * dispose later call release on it.
   */
  public final void setItemSprite(int index, int type, String text, Sprite sprite, int action)
  {
    setItem(index, type, text, null, action);
    this.itemSprites[index] = sprite;
  }
  
  /**
   * Makes slot index an option selector (type 5) whose values come from options and/or
   * optionImages, starting at value 0. The option arrays are allocated with itemCount slots on
   * first use and shared by all later option items.
   */
  public final void setItemOptions(int index, String text, Image[] images, String[] options, Image[] optionImages, int action)
  {
    setItem(index, 5, text, images, action);
    if (this.itemCurrentFrame == null)
    {
      this.itemCurrentFrame = new int[this.itemCount];
      this.itemFrameCount = new int[this.itemCount];
    }
    this.itemCurrentFrame[index] = 0;
    this.itemFrameCount[index] = (options != null ? options.length : 0);
    if (this.itemOptions == null) {
      this.itemOptions = new String[this.itemCount][];
    }
    this.itemOptions[index] = options;
    // The value count is the larger of the two lists; for example, 3 texts and 2 images give 3.
    this.itemFrameCount[index] = Math.max(this.itemFrameCount[index], optionImages != null ? optionImages.length : 0);
    if (this.itemFrameImages == null) {
      this.itemFrameImages = new Image[this.itemCount][];
    }
    this.itemFrameImages[index] = optionImages;
    if (this.itemFrameSprites == null) {
      this.itemFrameSprites = new Sprite[this.itemCount];
    }
  }
  
  /**
   * Makes slot index a table row (type 6). weights has one entry per column: -1 sizes a column to
   * its widest cell, any other value is a percentage of the width left over. texts and sprites
   * list cells row by row, so cell c belongs to column c % weights.length. The table arrays are
   * created on first use.
   */
  public final void setColumnItem(int index, int[] weights, int[] aligns, String[] texts, Sprite[] sprites)
  {
    setItem(index, 6, null, null, -1);
    if (this.columnWeights == null)
    {
      this.columnWeights = new int[this.itemCount][];
      this.columnAlign = new int[this.itemCount][];
      this.columnTexts = new String[this.itemCount][];
      this.columnImages = new Image[this.itemCount][];
    }
    if (this.columnSprites == null) {
      this.columnSprites = new Sprite[this.itemCount][];
    }
    this.columnWeights[index] = weights;
    this.columnAlign[index] = aligns;
    this.columnTexts[index] = texts;
    this.columnImages[index] = null;
    this.columnSprites[index] = sprites;
  }
  
  /**
   * Empties a slot and releases every sprite it owns: the item sprite, the option sprite and each
   * table cell sprite. If the slot held focus, focus moves to the next focusable item, or to the
   * previous one when the forward search wrapped to an earlier index.
   */
  private void clearItem(int index)
  {
    if ((this.itemStates[index] != -1) && (this.focusIndex == index))
    {
      this.focusIndex = findNextFocus(index);
      if (this.focusIndex < index) {
        this.focusIndex = findPrevFocus(index);
      }
    }
    if (this.itemImages != null) {
      this.itemImages[index] = null;
    }
    if (this.itemFrameImages != null) {
      this.itemFrameImages[index] = null;
    }
    if (this.columnImages != null) {
      this.columnImages[index] = null;
    }
    if ((this.itemSprites != null) && (this.itemSprites[index] != null))
    {
      this.itemSprites[index].release();
      this.itemSprites[index] = null;
    }
    if ((this.itemFrameSprites != null) && (this.itemFrameSprites[index] != null))
    {
      this.itemFrameSprites[index].release();
      this.itemFrameSprites[index] = null;
    }
    if ((this.columnSprites != null) && (this.columnSprites[index] != null))
    {
      for (int i = 0; i < this.columnSprites[index].length; i++) {
        if (this.columnSprites[index][i] != null) {
          this.columnSprites[index][i].release();
        }
      }
      this.columnSprites[index] = null;
    }
    this.itemTexts[index] = null;
    this.itemWrappedLines[index] = null;
    // Marks the slot empty, so findNextFocus and findPrevFocus skip it from now on.
    this.itemStates[index] = -1;
    if (this.itemOptions != null) {
      this.itemOptions[index] = null;
    }
    if (this.columnWeights != null)
    {
      this.columnWeights[index] = null;
      this.columnAlign[index] = null;
      this.columnTexts[index] = null;
    }
    if (this.columnWidths != null)
    {
      this.columnWidths[index] = null;
      this.columnRowHeights[index] = null;
      this.columnWrapped[index] = null;
    }
  }
  
  /**
   * Null arguments keep the current font; each new font's height is cached for layout and paint.
   */
  public final void setFonts(BitmapFont headerFont, BitmapFont itemFont, BitmapFont defaultFont)
  {
    if (headerFont != null)
    {
      this.headerFont = headerFont;
      this.headerFontHeight = headerFont.getHeight();
    }
    if (itemFont != null)
    {
      this.itemFont = itemFont;
      this.itemLineHeight = itemFont.getHeight();
    }
    if (defaultFont != null)
    {
      this.defaultFont = defaultFont;
      this.defaultFontHeight = defaultFont.getHeight();
    }
  }
  
  /**
   * Runs a measuring layout and returns the narrowest width that shows the widest item plus
   * padding, or the title when that is wider and drawn inside the menu. With totalWidth 200 and
   * padding 7, contentWidth is 186, so a widest item of 120 gives 200 - (186 - 120) = 134. Compact
   * menus add back the 8 pixels that layout removed.
   */
  public final int getPreferredWidth(int maxWidth)
  {
    layout(maxWidth, Integer.MAX_VALUE, true);
    int i = 0;
    if (!this.headerInverted) {
      i = Math.max(0, this.titleTextWidth + this.titleIconWidth);
    }
    int j = 0;
    for (int k = 0; k < this.itemCount; k++) {
      j = Math.max(j, this.itemLayout[((k << 2) + 2)]);
    }
    int m = Math.max(i, this.totalWidth - (this.contentWidth - j));
    if (this.compact) {
      m += 8;
    }
    return m;
  }
  
  /**
   * Runs a measuring layout, shrinks the view to the content and returns a height that still holds
   * the title, padding and arrows.
   */
  public final int getPreferredHeight(int maxWidth, int maxHeight)
  {
    layout(maxWidth, maxHeight, true);
    int i = Math.min(this.viewHeight, this.contentHeight);
    if (this.layoutMode == 1)
    {
      int j = 0;
      int k = this.itemCount;
      while (--k >= 0) {
        j = (j == 0) && (this.itemWrappedLines[k] == null) ? 0 : 1;
      }
      // In mode 1 with text, the visible height is rounded up to whole lines: with itemLineHeight
      // 12 the line pitch is 13, so 50 becomes 52.
      if (j != 0)
      {
        int line = this.itemLineHeight + 1;
        int rounded;
        if ((rounded = i / line * line) < i) {
          rounded += line;
        }
        i = rounded;
      }
    }
    else if (this.layoutMode == 0)
    {
      // In mode 0 the visible height is rounded down to whole rows, so 110 with rowHeight 20
      // becomes 100.
      int m = this.rowHeight;
      i = i / m * m;
    }
    // totalHeight - viewHeight is the space used by the title, padding and arrows; adding the
    // trimmed view height gives the preferred total.
    int n = this.totalHeight - (this.viewHeight - i);
    if (this.compact) {
      n += 8;
    }
    return n;
  }
  
  /**
   * Computes title placement, each item's size and position in itemLayout, the visible content
   * window, and whether arrows are needed. With measureOnly true it only measures: source texts
   * are kept, and focus and scroll are not touched. Otherwise it also consumes the raw title, item
   * and table texts, widens option items to the full content width, resolves focus and scrolls it
   * into view.
   */
  final void layout(int menuWidth, int menuHeight, boolean measureOnly)
  {
    // Compact menus lose 4 pixels on every side to the frame that paintAt draws.
    if (this.compact)
    {
      menuWidth -= 8;
      menuHeight -= 8;
    }
    this.totalWidth = menuWidth;
    this.totalHeight = menuHeight;
    this.contentX = this.horizontalPadding;
    this.contentWidth = (menuWidth - (this.horizontalPadding << 1));
    if (this.hasTitle)
    {
      int iconWidth = 0;
      int iconHeight = 0;
      if (this.titleIcon != null)
      {
        // The icon width includes a 10-pixel gap. A title sprite, if set, overrides the image
        // size.
        iconWidth = this.titleIcon.getWidth() + 10;
        iconHeight = this.titleIcon.getHeight();
      }
      if (this.titleSprite != null)
      {
        iconWidth = this.titleSprite.getFrameWidth() + 10;
        iconHeight = this.titleSprite.getFrameHeight();
      }
      this.titleIconWidth = iconWidth;
      // The header height is the taller of font and icon, plus 8.
      this.titleAreaHeight = (Math.max(this.headerFontHeight, iconHeight) + 8);
      int usedWidth = iconWidth;
      // An inverted header is laid out across the whole canvas width instead of the menu width.
      int areaWidth = this.headerInverted ? this.canvasWidth : this.totalWidth;
      if (this.titleText != null) {
        this.titleLines = new String[] { this.titleText };
      }
      int textWidth = 0;
      int hasText = 0;
      if (this.titleLines != null)
      {
        for (int i = 0; i < this.titleLines.length; i++) {
          textWidth = Math.max(textWidth, this.headerFont.stringWidth(this.titleLines[i]));
        }
        hasText = 1;
        if (!measureOnly) {
          this.titleText = null;
        }
      }
      if (hasText != 0)
      {
        // Text width is capped to what is left beside the icon, then 10 is added for margins. For
        // example, areaWidth 200, icon 40 and text 300 give min(300, 150) + 10 = 160.
        this.titleTextWidth = (Math.min(textWidth, areaWidth - usedWidth - 10) + 10);
        usedWidth += this.titleTextWidth;
      }
      else
      {
        this.titleTextWidth = 0;
      }
      this.titleX = 0;
      // titleAlign bit 0x1 centres the icon and text block and 0x4 pushes it right; otherwise
      // titleX stays 0.
      if ((this.titleAlign & 0x1) != 0) {
        this.titleX = (areaWidth - usedWidth >> 1);
      } else if ((this.titleAlign & 0x4) != 0) {
        this.titleX = (areaWidth - usedWidth);
      }
    }
    else
    {
      this.titleAreaHeight = 0;
    }
    // Content starts below the title, and an inverted header also adds vertical padding. Without a
    // title, only the padding is used.
    int top;
    if (this.hasTitle)
    {
      top = this.titleAreaHeight;
      if (this.headerInverted) {
        top += this.verticalPadding;
      }
    }
    else
    {
      top = this.verticalPadding;
    }
    this.contentY = top;
    // The lowest y the content may reach on screen, above the bottom bar.
    int screenBottom = 0 + this.canvasHeight - this.bottomInset;
    // View height without arrows: the room left in the menu below contentY, also limited by the
    // screen bottom.
    int plainViewHeight = Math.min(this.totalHeight - this.contentY - this.verticalPadding, screenBottom - this.contentY);
    // View height with arrows: softkeyHeight is reserved at the bottom and arrowHeight at the top,
    // and contentY is moved down by arrowHeight when arrows are used.
    int arrowViewHeight = Math.min(this.totalHeight - this.verticalPadding - softkeyHeight, screenBottom) - this.contentY - arrowHeight;
    int maxIconWidth = 0;
    int maxIconHeight = 0;
    int hasOptions = 0;
    int hasColumns = 0;
    // Mode 0 gathers the largest icon across all items' images, sprite frames and option images,
    // so every row reserves the same icon column and height.
    if (this.layoutMode == 0)
    {
      for (int n = 0; n < this.itemCount; n++)
      {
        Image[] images = this.itemImages[n];
        if (images != null) {
          for (int k = 0; k < images.length; k++) {
            if (images[k] != null)
            {
              maxIconWidth = Math.max(maxIconWidth, images[k].getWidth() + 10);
              maxIconHeight = Math.max(maxIconHeight, images[k].getHeight() + 8);
            }
          }
        }
        Sprite sprite = this.itemSprites[n];
        if (sprite != null) {
          for (int k = 0; k < sprite.getFrameListSize(); k++)
          {
            // setMode is called with each index below getFrameListSize before the frame size is
            // read, so the maximum over all listed frames is taken.
            sprite.setMode(k, -2, true);
            maxIconWidth = Math.max(maxIconWidth, sprite.getFrameWidth() + 10);
            maxIconHeight = Math.max(maxIconHeight, sprite.getFrameHeight() + 8);
          }
        }
        // Becomes 1 once any item is an option selector; the option width arrays are then
        // allocated below. hasColumns works the same way for table rows.
        hasOptions = (hasOptions == 0) && (this.itemStates[n] != 5) ? 0 : 1;
        if (this.itemStates[n] == 5)
        {
          Image[] frames = this.itemFrameImages[n];
          if (frames != null) {
            for (int k = 0; k < frames.length; k++) {
              if (frames[k] != null) {
                maxIconHeight = Math.max(maxIconHeight, frames[k].getHeight() + 8);
              }
            }
          }
          Sprite frameSprite = this.itemFrameSprites[n];
          if (frameSprite != null) {
            for (int k = 0; k < frameSprite.getFrameListSize(); k++)
            {
              frameSprite.setMode(k, -2, true);
              maxIconHeight = Math.max(maxIconHeight, frameSprite.getFrameHeight() + 8);
            }
          }
        }
      }
    }
    else if (this.layoutMode == 1)
    {
      for (int n = 0; n < this.itemCount; n++) {
        hasColumns = (hasColumns == 0) && (this.itemStates[n] != 6) ? 0 : 1;
      }
    }
    // itemLayout and the width arrays are rebuilt on every pass, so old positions never survive a
    // layout.
    this.itemLayout = new int[this.itemCount << 2];
    this.itemIconWidths = new int[this.itemCount];
    this.itemTextWidths = new int[this.itemCount];
    if (this.layoutMode == 1) {
      this.itemIndentRows = new int[this.itemCount];
    }
    if (hasOptions != 0)
    {
      this.itemOptionImageWidths = new int[this.itemCount];
      this.itemOptionTextWidths = new int[this.itemCount];
    }
    if (hasColumns != 0)
    {
      this.columnWidths = new int[this.itemCount][];
      this.columnRowHeights = new int[this.itemCount][];
      this.columnWrapped = new String[this.itemCount][][];
    }
    if (this.layoutMode == 0)
    {
      // Mode 0 row height is the tallest of the icons, the default font and any per-item font,
      // each plus 8.
      this.rowHeight = Math.max(maxIconHeight, this.defaultFontHeight + 8);
      if (this.itemFonts != null) {
        for (int n = 0; n < this.itemCount; n++) {
          if (this.itemFonts[n] != null) {
            this.rowHeight = Math.max(this.rowHeight, this.itemFonts[n].getHeight() + 8);
          }
        }
      }
    }
    for (int n = 0; n < this.itemCount; n++)
    {
      BitmapFont font = getItemFont(n);
      int fontHeight = font.getHeight();
      if (this.itemStates[n] == 6)
      {
        // table row: fixed columns (-1) fit their content, the rest share the remaining width by percentage
        int tableWidth = this.contentWidth - 10;
        int tableHeight = 0;
        int[] weights = this.columnWeights[n];
        int columns = weights.length;
        // The cell count comes from the first non-null of texts, images and sprites. rows = cells
        // / columns drops any incomplete last row.
        int cells = 0;
        if (this.columnTexts[n] != null) {
          cells = this.columnTexts[n].length;
        } else if (this.columnImages[n] != null) {
          cells = this.columnImages[n].length;
        } else if (this.columnSprites[n] != null) {
          cells = this.columnSprites[n].length;
        }
        int rows = cells / columns;
        int[] widths = new int[columns];
        int[] heights = new int[rows];
        String[][] wrapped = new String[cells][];
        this.columnWidths[n] = widths;
        this.columnRowHeights[n] = heights;
        this.columnWrapped[n] = wrapped;
        // A fixed column takes the width of its widest single-line text, image or sprite plus 6,
        // which is subtracted from what the weighted columns share.
        int remaining = tableWidth;
        for (int col = 0; col < columns; col++) {
          if (weights[col] == -1)
          {
            int width = 0;
            for (int cell = col; cell < cells; cell += columns)
            {
              if ((this.columnTexts[n] != null) && (this.columnTexts[n][cell] != null))
              {
                String str = this.columnTexts[n][cell];
                width = Math.max(width, this.itemFont.stringWidth(str));
                wrapped[cell] = new String[] { str };
              }
              if ((this.columnImages[n] != null) && (this.columnImages[n][cell] != null)) {
                width = Math.max(width, this.columnImages[n][cell].getWidth());
              }
              if ((this.columnSprites[n] != null) && (this.columnSprites[n][cell] != null)) {
                width = Math.max(width, this.columnSprites[n][cell].getFrameWidth());
              }
            }
            width += 6;
            widths[col] = width;
            remaining -= width;
          }
        }
        // Weighted columns take their percentage of the remainder, and the slack left by integer
        // rounding goes to the last column. With width 100, one fixed column of 30 and weights 33
        // and 33, each weighted column gets 70*33/100 = 23; the slack is 100 - 76 = 24, so the
        // widths are 30, 23 and 47.
        for (int col = 0; col < columns; col++) {
          if (weights[col] != -1) {
            widths[col] = (remaining * weights[col] / 100);
          }
        }
        int slack = tableWidth;
        for (int col = 0; col < columns; col++) {
          slack -= widths[col];
        }
        widths[(columns - 1)] += slack;
        // Each row's height is its tallest cell: a sprite first, then an image, then the wrapped
        // text lines times itemLineHeight. Text cells in weighted columns are wrapped to their
        // column width minus 6.
        int cell = 0;
        for (int row = 0; row < rows; row++)
        {
          int height = 0;
          int col = 0;
          while (col < columns)
          {
            if (weights[col] != -1)
            {
              int textWidth = widths[col] - 6;
              if ((this.columnTexts[n] != null) && (this.columnTexts[n][cell] != null)) {
                this.columnWrapped[n][cell] = wrapTextWithFont(this.columnTexts[n][cell], this.itemFont, textWidth);
              }
            }
            if ((this.columnSprites[n] != null) && (this.columnSprites[n][cell] != null)) {
              height = Math.max(height, this.columnSprites[n][cell].getFrameHeight());
            } else if ((this.columnImages[n] != null) && (this.columnImages[n][cell] != null)) {
              height = Math.max(height, this.columnImages[n][cell].getHeight());
            } else if ((this.columnTexts[n] != null) && (this.columnTexts[n][cell] != null)) {
              height = Math.max(height, this.columnWrapped[n][cell].length * this.itemLineHeight);
            }
            col++;
            cell++;
          }
          // Heights are padded by 1 and rounded up to the line pitch: with itemLineHeight 12, a
          // 20-pixel cell becomes 21 and then 26.
          height++;
          int rounded = ((height - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
          heights[row] = rounded;
          tableHeight += rounded;
        }
        // When measuring, weighted columns are resized so each fits its content. A column of
        // weight 50 whose content needs 40 pixels asks for (4000 + 49) / 50 = 80 of leftover
        // width, and the largest such demand sets every weighted column's share.
        if (measureOnly)
        {
          int needed = 0;
          int measured = 0;
          for (int col = 0; col < columns; col++) {
            if (weights[col] != -1)
            {
              int width = 0;
              int row = 0;
              while (row < rows)
              {
                if ((this.columnSprites[n] != null) && (this.columnSprites[n][measured] != null)) {
                  width = Math.max(width, this.columnSprites[n][measured].getFrameWidth());
                } else if ((this.columnImages[n] != null) && (this.columnImages[n][measured] != null)) {
                  width = Math.max(width, this.columnImages[n][measured].getWidth());
                } else if ((this.columnWrapped[n] != null) && (this.columnWrapped[n][measured] != null))
                {
                  String[] lines = this.columnWrapped[n][measured];
                  for (int k = 0; k < lines.length; k++) {
                    width = Math.max(width, this.itemFont.stringWidth(lines[k]));
                  }
                }
                row++;
                measured++;
              }
              width += 6;
              needed = Math.max(needed, (width * 100 + weights[col] - 1) / weights[col]);
            }
          }
          int rest = needed;
          int total = 0;
          for (int col = 0; col < columns; col++)
          {
            if (weights[col] != -1)
            {
              widths[col] = (needed * weights[col] / 100);
              rest -= widths[col];
            }
            total += widths[col];
          }
          widths[(columns - 1)] += rest;
          // The table then measures its fixed columns plus the demanded share, with the rounding
          // slack on the last column.
          tableWidth = total + rest;
        }
        // A real layout drops the table's source texts; only the wrapped cells are kept for
        // painting.
        if (!measureOnly) {
          this.columnTexts[n] = null;
        }
        // The width gets back the 10 pixels of margin subtracted at the start.
        this.itemLayout[((n << 2) + 2)] = (tableWidth + 10);
        this.itemLayout[((n << 2) + 3)] = tableHeight;
      }
      else
      {
        int iconWidth = 0;
        int itemHeight = 0;
        // Mode 0 uses the shared icon size. Mode 1 uses this item's first image or its sprite
        // frame.
        if (this.layoutMode == 0)
        {
          iconWidth = maxIconWidth;
          itemHeight = maxIconHeight;
        }
        else if (this.itemImages[n] != null)
        {
          iconWidth = this.itemImages[n][0].getWidth() + 10;
          itemHeight = this.itemImages[n][0].getHeight();
        }
        else if (this.itemSprites[n] != null)
        {
          iconWidth = this.itemSprites[n].getFrameWidth() + 10;
          itemHeight = this.itemSprites[n].getFrameHeight();
        }
        this.itemIconWidths[n] = iconWidth;
        int itemWidth = 0;
        // Option items reserve the widest value image or sprite frame plus 10, and the widest
        // value text plus 10, in addition to the label.
        if (this.itemStates[n] == 5)
        {
          int frameWidth = 0;
          Image[] frames = this.itemFrameImages[n];
          if (frames != null) {
            for (int k = 0; k < frames.length; k++) {
              if (frames[k] != null) {
                frameWidth = Math.max(frameWidth, frames[k].getWidth() + 10);
              }
            }
          }
          Sprite frameSprite = this.itemFrameSprites[n];
          if (frameSprite != null) {
            for (int k = 0; k < frameSprite.getFrameListSize(); k++)
            {
              frameSprite.setMode(k, -2, true);
              frameWidth = Math.max(frameWidth, frameSprite.getFrameWidth() + 10);
            }
          }
          this.itemOptionImageWidths[n] = frameWidth;
          int optionWidth = 0;
          if (this.itemOptions[n] != null)
          {
            for (int k = 0; k < this.itemOptions[n].length; k++)
            {
              String str;
              if ((str = this.itemOptions[n][k]) != null) {
                optionWidth = Math.max(optionWidth, font.stringWidth(str));
              }
            }
            optionWidth += 10;
          }
          this.itemOptionTextWidths[n] = optionWidth;
          itemWidth = 0 + (frameWidth + optionWidth);
        }
        int indent = 0;
        int indentRows = 0;
        // In mode 1 the icon floats beside the first indentRows lines. An icon 30 high with
        // itemLineHeight 12 (pitch 13) covers (29 / 13) + 1 = 3 lines, and each of them is
        // indented by the icon width plus 10.
        if (this.layoutMode == 1)
        {
          if (this.itemImages[n] != null)
          {
            indent = this.itemImages[n][0].getWidth() + 10;
            int height = this.itemImages[n][0].getHeight();
            indentRows = (height - 1) / (this.itemLineHeight + 1) + 1;
          }
          else if (this.itemSprites[n] != null)
          {
            indent = this.itemSprites[n].getFrameWidth() + 10;
            int height = this.itemSprites[n].getFrameHeight();
            indentRows = (height - 1) / (this.itemLineHeight + 1) + 1;
          }
          this.itemIndentRows[n] = indentRows;
        }
        else if (this.layoutMode == 0)
        {
          // Mode 0 puts the icon column before the text on the same row.
          itemWidth += iconWidth;
        }
        // Without fresh text, the lines from an earlier layout are reused.
        String[] lines = this.itemWrappedLines[n];
        String text;
        if ((text = this.itemTexts[n]) != null) {
          // Mode 0 never wraps: the whole text is one line, which is scrolled as a marquee when it
          // is too wide.
          if (this.layoutMode == 0)
          {
            lines = new String[] { text };
          }
          else
          {
            // wrapText reads this static font. In this branch layoutMode is not 0, so itemFont is
            // used.
            measuringFont = this.layoutMode == 0 ? font : this.itemFont;
            // The wrap width leaves room for margins and any option columns.
            lines = wrapText(text, this.contentWidth - 10 - itemWidth, indent, indentRows);
          }
        }
        if (lines != null)
        {
          BitmapFont lineFont = this.itemFont;
          if (this.layoutMode == 0) {
            lineFont = font;
          }
          int textWidth = 0;
          for (int k = 0; k < lines.length; k++)
          {
            // Indented lines count the indent in their width.
            int width = lineFont.stringWidth(lines[k]);
            if (k < indentRows) {
              width += indent;
            }
            textWidth = Math.max(textWidth, width);
          }
          // The text block is capped to the remaining content width, then 10 is added for its
          // margins.
          int clamped = Math.min(textWidth, this.contentWidth - itemWidth - 10);
          this.itemTextWidths[n] = (clamped + 10);
          itemWidth += this.itemTextWidths[n];
          int textHeight;
          if (this.layoutMode == 0) {
            textHeight = fontHeight + 8;
          } else {
            // In mode 1, text height is one line pitch (itemLineHeight + 1) per line.
            textHeight = this.itemLineHeight * lines.length + 1 * lines.length;
          }
          itemHeight = Math.max(itemHeight, textHeight);
          // A real layout keeps only the wrapped lines and drops the source text.
          if (!measureOnly) {
            this.itemTexts[n] = null;
          }
          this.itemWrappedLines[n] = lines;
        }
        else if ((this.itemImages[n] == null) && (this.itemSprites[n] == null))
        {
          // An item with no text, image or sprite takes no height.
          itemHeight = 0;
        }
        // In mode 1 a text-less item's width is its icon, since the icon width was not added
        // earlier in this mode.
        if ((this.layoutMode == 1) && (lines == null)) {
          itemWidth += iconWidth;
        }
        // On a real layout, option items span the content width so that paintItem puts their value
        // at the right edge.
        if ((!measureOnly) && (this.itemStates[n] == 5)) {
          itemWidth = this.contentWidth;
        }
        // Every visible mode 0 row gets exactly rowHeight, which the row arithmetic in focusItem
        // assumes.
        if ((this.layoutMode == 0) && (itemHeight > 0)) {
          itemHeight = this.rowHeight;
        }
        this.itemLayout[((n << 2) + 2)] = itemWidth;
        this.itemLayout[((n << 2) + 3)] = itemHeight;
      }
    }
    // alignFlags bit 0x1 centres each item in the content width and 0x4 right-aligns it; otherwise
    // x stays 0.
    for (int n = 0; n < this.itemCount; n++) {
      if ((this.alignFlags & 0x1) != 0) {
        this.itemLayout[(n << 2)] = (this.contentWidth - this.itemLayout[((n << 2) + 2)] >> 1);
      } else if ((this.alignFlags & 0x4) != 0) {
        this.itemLayout[(n << 2)] = (this.contentWidth - this.itemLayout[((n << 2) + 2)]);
      }
    }
    // first pass without scroll arrows; repeat with arrows when the content does not fit
    boolean withArrows = false;
    do
    {
      // Arrow mode moves the content down by arrowHeight and centres the arrows horizontally. The
      // up arrow sits in the middle of the reserved band, and the down arrow sits half of
      // softkeyHeight below the view.
      if (withArrows)
      {
        this.contentY = (top + arrowHeight);
        this.viewHeight = arrowViewHeight;
        this.arrowX = (this.totalWidth >> 1);
        this.upArrowY = (this.contentY - arrowHeight + (arrowHeight >> 1));
        this.downArrowY = (this.contentY + this.viewHeight + (softkeyHeight >> 1));
      }
      else
      {
        this.viewHeight = plainViewHeight;
      }
      // Mode 1 insets the text 4 pixels at top and bottom. On a real layout with text, the view is
      // trimmed to whole lines and the leftover is split above and below. If 100 pixels remain
      // after the inset and the pitch is 13, the leftover is 9, contentY moves 4 down and
      // viewHeight becomes 91.
      if (this.layoutMode == 1)
      {
        this.contentY += 4;
        this.viewHeight -= 8;
        if (!measureOnly)
        {
          int hasLines = 0;
          int k = this.itemCount;
          while (--k >= 0) {
            hasLines = (hasLines == 0) && (this.itemWrappedLines[k] == null) ? 0 : 1;
          }
          if (hasLines != 0)
          {
            int line = this.itemLineHeight + 1;
            this.contentY += this.viewHeight % line >> 1;
            this.viewHeight = (this.viewHeight / line * line);
          }
        }
      }
      // Items stack from y 0. In mode 1 each running total is rounded up to the line pitch, so 20
      // becomes 26 with pitch 13 and every item starts on a line boundary.
      int y = 0;
      for (int n = 0; n < this.itemCount; n++)
      {
        this.itemLayout[((n << 2) + 1)] = y;
        y += this.itemLayout[((n << 2) + 3)];
        if ((this.layoutMode == 1) && (y != 0)) {
          y = ((y - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
        }
      }
      // Content height is where the last item ends; with no items it keeps its previous value.
      if (this.itemCount > 0) {
        this.contentHeight = (this.itemLayout[((this.itemCount - 1 << 2) + 1)] + this.itemLayout[((this.itemCount - 1 << 2) + 3)]);
      }
      // The loop runs at most twice, because an arrow pass always ends it. Arrows are added when
      // the content overflows, or, with wrapAround set, when the arrow view still holds at least 3
      // rows or lines.
      if (withArrows) {
        withArrows = false;
      } else if (this.contentHeight > this.viewHeight) {
        withArrows = true;
      } else if (this.wrapAround) {
        if ((this.layoutMode == 0) && (arrowViewHeight / this.rowHeight >= 3)) {
          withArrows = true;
        } else if ((this.layoutMode == 1) && (arrowViewHeight / (this.itemLineHeight + 1) >= 3)) {
          withArrows = true;
        }
      }
    } while (withArrows);
    if (measureOnly) {
      return;
    }
    if (this.layoutMode == 0)
    {
      // Rows shown at once. When scrolling, the leftover pixels are split to centre the rows:
      // viewHeight 110 and rowHeight 20 give 5 rows, and contentY moves down 5.
      this.visibleRowCount = (this.viewHeight / this.rowHeight);
      if (this.viewHeight < this.contentHeight) {
        this.contentY += (this.viewHeight - this.visibleRowCount * this.rowHeight >> 1);
      }
    }
    // Focus is normalised. -1 is treated as 0, and a focusable index is kept. An unfocusable index
    // moves to the nearest focusable item before it, wrapping to the end of the list, or to -1
    // when nothing is focusable.
    if (this.focusIndex == -1) {
      this.focusIndex = 0;
    }
    this.focusIndex = findNextFocus(this.focusIndex);
    if (this.focusIndex != -1) {
      this.focusIndex = findPrevFocus(this.focusIndex);
    }
    // Scroll restarts at the top, then focusItem brings the focused item into view.
    this.scrollOffset = 0;
    if (this.focusIndex != -1) {
      focusItem(this.focusIndex);
    }
    this.lastPaintX = Integer.MAX_VALUE;
    this.lastPaintY = Integer.MAX_VALUE;
  }
  
  /**
   * Lays out for real with the drawing origins zeroed, then records x, y as both the paint origin
   * and the pointer origin, so pointer input works before the first paint.
   */
  public final void layoutAt(int x, int y, int width, int height)
  {
    this.drawX = (this.drawY = this.lastPaintX = (this.lastPaintY = 0));
    layout(width, height, false);
    this.drawX = x;
    this.drawY = y;
    this.lastPaintX = x;
    this.lastPaintY = y;
  }
  
  /**
   * Registers the soft keys again, stops scrolling and restarts animations. titleTimeAccum 2000
   * makes the title marquee wait 2000 units of dt before its first step.
   */
  public final void reset()
  {
    clearSoftKeys();
    this.scrollDirection = 0;
    this.titleTimeAccum = 2000;
    this.titleScrollOffset = 0;
    this.animationTick = 0;
    upArrow.setMode(0, -1, true);
    downArrow.setMode(0, -1, true);
  }
  
  /**
   * Advances the shared game sprites and all menu sprites by dt, moves a running scroll, steps the
   * title and focused-item marquees, and updates the arrow frames. It returns the pending event
   * once, then null until another is stored; the array returned is the menu's own pendingEvent.
   */
  public final int[] tick(int dt)
  {
    if (GameController.titleImage != null) {
      GameController.titleImage.advance(dt);
    }
    if (GameController.buttonSprites != null) {
      for (int i = 0; i < GameController.buttonSprites.length; i++) {
        GameController.buttonSprites[i].advance(dt);
      }
    }
    this.animationTick += dt;
    this.animationTick &= 0xFFFFFFF;
    // Scrolling only runs when the content is taller than the view.
    if ((this.scrollDirection != 0) && (this.contentHeight > this.viewHeight))
    {
      this.scrollRemainder += dt;
      if (!this.loopScroll)
      {
        // Scroll speed is one line pitch per 300 units of dt, and the unused part stays in
        // scrollRemainder. With itemLineHeight 12 (pitch 13) and dt 50, the step is 50*13/300 = 2
        // pixels; 600/13 = 46 is consumed, leaving 4.
        int i = this.scrollRemainder * (this.itemLineHeight + 1) / 300;
        this.scrollRemainder -= i * 300 / (this.itemLineHeight + 1);
        if (this.scrollDirection == 2) {
          this.scrollOffset -= i;
        } else if (this.scrollDirection == 1) {
          this.scrollOffset += i;
        }
        // A release that came before the first step (state 2) lets this one step happen and then
        // stops. Otherwise the state becomes 1, so a later release stops scrolling.
        if (this.scrollState == 2) {
          this.scrollDirection = 0;
        } else {
          this.scrollState = 1;
        }
      }
      // The offset is kept between 0 and contentHeight - viewHeight.
      this.scrollOffset = Math.max(this.scrollOffset, 0);
      this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
    }
    if (this.hasTitle)
    {
      if (this.titleSprite != null) {
        this.titleSprite.advance(dt);
      }
      String[] lines = null;
      if (this.titleLines != null) {
        lines = this.titleLines;
      }
      if (lines != null)
      {
        // Title marquee: the title's own state is copied into the shared bounce fields and back.
        // The room available is titleTextWidth minus its 10-pixel margin.
        this.timeAccumulator = this.titleTimeAccum;
        this.bounceOffset = this.titleScrollOffset;
        this.bounceDirection = this.titleBounceDir;
        bounceTitle(dt, this.headerFont.stringWidth(lines[0]), this.titleTextWidth - 10);
        this.titleScrollOffset = this.bounceOffset;
        this.titleBounceDir = this.bounceDirection;
        this.titleTimeAccum = this.timeAccumulator;
      }
    }
    for (int i = 0; i < this.itemCount; i++)
    {
      if ((this.itemSprites[i] != null) && (this.itemSprites[i] != null)) {
        this.itemSprites[i].advance(dt);
      }
      if ((this.itemFrameSprites != null) && (this.itemFrameSprites[i] != null)) {
        this.itemFrameSprites[i].advance(dt);
      }
      if ((this.columnSprites != null) && (this.columnSprites[i] != null)) {
        for (int j = 0; j < this.columnSprites[i].length; j++)
        {
          Sprite sprite;
          if ((sprite = this.columnSprites[i][j]) != null) {
            sprite.advance(dt);
          }
        }
      }
      // Only the focused item's first line scrolls as a marquee, and its state is kept in its own
      // fields.
      if ((i == this.focusIndex) && (this.itemWrappedLines[i] != null))
      {
        this.timeAccumulator = this.itemTimeAccum;
        String[] lines;
        if ((lines = this.itemWrappedLines[i]) != null)
        {
          this.bounceOffset = this.itemScrollOffset;
          this.bounceDirection = this.itemBounceDir;
          bounceTitle(dt, getItemFont(i).stringWidth(lines[0]), this.itemTextWidths[i] - 10);
          this.itemScrollOffset = this.bounceOffset;
          this.itemBounceDir = this.bounceDirection;
        }
        this.itemTimeAccum = this.timeAccumulator;
      }
    }
    upArrow.advance(dt);
    downArrow.advance(dt);
    // In mode 1 the arrow for the current scroll direction shows frame 2 and the other shows frame
    // 0. In mode 0 an arrow goes back to frame 0 once isFinished reports true after a focus move.
    if (this.layoutMode == 1)
    {
      int k;
      if ((k = this.scrollDirection == 2 ? 2 : 0) != upArrow.getFrameIndex()) {
        upArrow.setMode(k, -1, true);
      }
      int m;
      if ((m = this.scrollDirection == 1 ? 2 : 0) != downArrow.getFrameIndex()) {
        downArrow.setMode(m, -1, true);
      }
    }
    else
    {
      if (upArrow.isFinished()) {
        upArrow.setMode(0, -1, true);
      }
      if (downArrow.isFinished()) {
        downArrow.setMode(0, -1, true);
      }
    }
    if (this.eventPending)
    {
      this.eventPending = false;
      return this.pendingEvent;
    }
    return null;
  }
  
  /**
   * The up arrow is shown while the content overflows and either the view is scrolled down or the
   * arrow sprite is at frame 1, which focus moves set.
   */
  private boolean canScrollUp()
  {
    if (this.contentHeight > this.viewHeight)
    {
      int i = this.scrollOffset > 0 ? 1 : 0;
      if ((i != 0) || (upArrow.getFrameIndex() == 1)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The down arrow is shown while the content overflows and either content lies below the view or
   * the arrow sprite is at frame 1.
   */
  private boolean canScrollDown()
  {
    if (this.contentHeight > this.viewHeight)
    {
      int i = this.scrollOffset + this.viewHeight < this.contentHeight ? 1 : 0;
      if ((i != 0) || (downArrow.getFrameIndex() == 1)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Draws the backdrop, header, frame, title, items and arrows with the menu's top-left at x, y,
   * and records the final origin for pointer hit tests. The caller's clip is read first and
   * restored at the end.
   */
  public final void paintAt(Graphics g, int x, int y)
  {
    if (this.compact)
    {
      x += 4;
      y += 4;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int headerX = 0;
    int headerY = 0;
    int headerWidth = 0;
    int headerHeight = 0;
    int areaX = x;
    int areaY = y;
    int areaWidth = this.totalWidth;
    int areaHeight = this.totalHeight;
    // clipIfVisible both tests the rectangle against the canvas and sets it as the clip, so the
    // drawing that follows stays inside it.
    if ((this.showBackdrop) && (clipIfVisible(areaX, areaY, areaWidth, areaHeight, g)))
    {
      int screenWidth = MainCanvas.getScreenWidth();
      int screenHeight = MainCanvas.getPlayAreaHeight();
      fillGradient(g, areaX, areaY, areaWidth, areaHeight, this.gradientStart, this.gradientEnd, 2);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(2298368);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (GameController.titleImage != null) {
        GameController.titleImage.draw(g, screenWidth >> 1, screenHeight >> 1);
      }
    }
    if (this.styleId == 8)
    {
      MainCanvas.getScreenWidth();
      MainCanvas.getPlayAreaHeight();
      Drawing.drawBackdrop(-2063597568, 2298368, 3);
    }
    if (this.hasTitle)
    {
      if (this.headerInverted)
      {
        headerX = 0;
        headerY = 0;
        headerWidth = this.canvasWidth;
      }
      else
      {
        headerX = x;
        headerY = y;
        headerWidth = this.totalWidth;
      }
      headerHeight = this.titleAreaHeight;
    }
    // With a separator, styles 5 and 8 give the header band its own gradient, and the body area
    // starts below the header.
    if ((this.hasTitle) && (this.hasSeparator))
    {
      if ((clipIfVisible(headerX, headerY, headerWidth, headerHeight, g)) && ((this.styleId == 5) || (this.styleId == 8))) {
        fillGradient(g, headerX, headerY, headerWidth, headerHeight, this.headerGradientStart, this.headerGradientEnd, 2);
      }
      areaY += headerHeight;
      areaHeight -= headerHeight;
    }
    // Styles 5 and 8 draw a box at least 87% of the screen wide that starts no further right than
    // 7% in. On a 240-wide screen it is at least 208 wide and starts at or left of x 16.
    if ((this.styleId == 5) || (this.styleId == 8))
    {
      int screenWidth = MainCanvas.getScreenWidth();
      int boxWidth = Math.max(this.totalWidth, screenWidth * 87 / 100);
      int boxX = Math.min(x, screenWidth * 7 / 100);
      Drawing.drawTiledBox(g, GameController.navSprites, boxX, y, boxWidth, this.totalHeight, this.gradientStart, this.gradientEnd);
    }
    // Compact menus draw a 4-pixel frame just outside the area under a temporary clip. Three
    // 1-pixel rectangles at insets 0, 1 and 3 use one colour, and the one at inset 2 uses
    // gradientStart.
    if (this.compact)
    {
      if ((!this.headerInverted) && (this.hasSeparator))
      {
        areaY -= headerHeight;
        areaHeight += headerHeight;
      }
      int frameX = areaX - 4;
      int frameY = areaY - 4;
      int frameWidth = areaWidth + 8;
      int frameHeight = areaHeight + 8;
      int savedClipX = g.getClipX();
      int savedClipY = g.getClipY();
      int savedClipWidth = g.getClipWidth();
      int savedClipHeight = g.getClipHeight();
      g.setClip(frameX, frameY, frameWidth, frameHeight);
      g.setColor(12434963);
      g.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
      g.drawRect(frameX + 1, frameY + 1, frameWidth - 3, frameHeight - 3);
      g.drawRect(frameX + 3, frameY + 3, frameWidth - 7, frameHeight - 7);
      g.setColor(this.gradientStart);
      g.drawRect(frameX + 2, frameY + 2, frameWidth - 5, frameHeight - 5);
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    // The item area starts below the title.
    int bodyY = y;
    if (this.hasTitle)
    {
      int titleLeft = headerX + this.titleX;
      if (clipIfVisible(titleLeft, headerY, headerWidth, this.titleAreaHeight, g)) {
        if ((this.styleId != 5) && (this.styleId != 8)) {
          paintTitle(g, titleLeft, headerY, headerHeight);
        } else {
          paintTitle(g, titleLeft, headerY, headerHeight);
        }
      }
      bodyY += this.titleAreaHeight;
    }
    // Items are clipped to the part of the menu below the title.
    g.setClip(x, bodyY, this.totalWidth, this.totalHeight - this.titleAreaHeight);
    // Short content is moved within the view: 0x2 in alignFlags centres it and 0x8 aligns it to
    // the bottom. The shifted y is also used by the arrows and stored as the pointer origin.
    if (this.contentHeight < this.viewHeight)
    {
      if ((this.alignFlags & 0x2) != 0) {
        y += (this.viewHeight - this.contentHeight >> 1);
      } else if ((this.alignFlags & 0x8) != 0) {
        y += this.viewHeight - this.contentHeight;
      }
    }
    // Style 8 draws no items or arrows and leaves the pointer origin unchanged.
    if (this.styleId == 8) {
      return;
    }
    // Mode 0 draws only rows that lie fully inside the view, so partly scrolled rows are skipped.
    if (this.layoutMode == 0)
    {
      for (int item = 0; item < this.itemCount; item++)
      {
        int itemX = x + this.contentX + this.itemLayout[(item << 2)];
        int itemY = this.itemLayout[((item << 2) + 1)] - this.scrollOffset;
        if ((this.lastKeyCode == 8) || (this.lastKeyCode == 9)) {
          itemY = this.itemLayout[((item << 2) + 1)] - this.scrollOffset;
        }
        int itemWidth = this.itemLayout[((item << 2) + 2)];
        int itemHeight = this.itemLayout[((item << 2) + 3)];
        if ((itemY >= 0) && (itemY + itemHeight <= this.viewHeight))
        {
          int screenY = itemY + (y + this.contentY);
          if (clipIfVisible(x + this.contentX, y + this.contentY, this.contentWidth, this.viewHeight, g)) {
            paintItem(g, item, itemX, screenY, itemWidth, itemHeight, x);
          }
        }
      }
    }
    else if (this.layoutMode == 1)
    {
      // Mode 1 draws every item that overlaps the view, clipped to a full-width strip the height
      // of the view.
      for (int item = 0; item < this.itemCount; item++)
      {
        int itemX = this.contentX + this.itemLayout[(item << 2)];
        int itemY = this.contentY + this.itemLayout[((item << 2) + 1)] - this.scrollOffset;
        int itemWidth = this.itemLayout[((item << 2) + 2)];
        int itemHeight = this.itemLayout[((item << 2) + 3)];
        if ((itemY + itemHeight >= this.contentY) && (itemY < this.contentY + this.viewHeight) && (clipIfVisible(0, y + this.contentY, MainCanvas.getScreenWidth(), this.viewHeight, g))) {
          paintItem(g, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
        }
      }
    }
    // Arrows are drawn under the caller's clip, so they can appear outside the menu's own clip,
    // centred on arrowX and their stored y.
    if (canScrollUp())
    {
      int centerX = x + this.arrowX;
      int centerY = y + this.upArrowY;
      int left = centerX - (upArrow.getFrameWidth() >> 1);
      int top = centerY - (upArrow.getFrameHeight() >> 1);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      upArrow.draw(g, left + upArrow.getOriginX(), top + upArrow.getOriginY());
    }
    if (canScrollDown())
    {
      int centerX = x + this.arrowX;
      int centerY = y + this.downArrowY;
      int left = centerX - (downArrow.getFrameWidth() >> 1);
      int top = centerY - (downArrow.getFrameHeight() >> 1);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      downArrow.draw(g, left + downArrow.getOriginX(), top + downArrow.getOriginY());
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    this.lastPaintX = x;
    this.lastPaintY = y;
  }
  
  public final void paint(Graphics g)
  {
    paintAt(g, this.drawX, this.drawY);
  }
  
  /**
   * Action 0 handles keys after MainCanvas.mapKeyCode, action 1 ends scrolling, and action 3
   * compares keyCode with the soft key codes. Nothing is handled while an event is pending.
   */
  public final void handleKey(int keyCode, int action)
  {
    int i = -1;
    if (!this.eventPending) {
      switch (action)
      {
      case 0: 
      {
        int key = MainCanvas.mapKeyCode(keyCode);
        // KEY_NUM4 and KEY_NUM6 change a focused option item's value with wrap-around. With 3
        // values, going down from 0 gives (-1 + 3) % 3 = 2. A change stores an activation.
        if ((this.layoutMode == 0) && (this.focusIndex != -1) && (this.itemStates[this.focusIndex] == 5))
        {
          int previous = this.itemCurrentFrame[this.focusIndex];
          if (key == Canvas.KEY_NUM4) {
            this.itemCurrentFrame[this.focusIndex] -= 1;
          } else if (key == Canvas.KEY_NUM6) {
            this.itemCurrentFrame[this.focusIndex] += 1;
          }
          this.itemCurrentFrame[this.focusIndex] = ((this.itemCurrentFrame[this.focusIndex] + this.itemFrameCount[this.focusIndex]) % this.itemFrameCount[this.focusIndex]);
          if (this.itemCurrentFrame[this.focusIndex] != previous) {
            i = 1;
          }
        }
        // KEY_NUM5 in mode 0 activates a plain item (type 0), or advances an option item's value
        // and activates it. In mode 1 it reports the first soft key, if one is set.
        if (key == Canvas.KEY_NUM5)
        {
          if (this.layoutMode == 0)
          {
            if (this.focusIndex != -1)
            {
              if (this.itemStates[this.focusIndex] == 0)
              {
                i = 1;
                break;
              }
              if (this.itemStates[this.focusIndex] == 5)
              {
                this.itemCurrentFrame[this.focusIndex] = ((this.itemCurrentFrame[this.focusIndex] + 1) % this.itemFrameCount[this.focusIndex]);
                i = 1;
              }
            }
            break;
          }
          if (this.softKeyCodes[0] != -1)
          {
            i = 0;
            keyCode = this.softKeyCodes[0];
          }
          break;
        }
        // KEY_NUM2 in mode 0 moves focus to the previous focusable item (wrapping), sets the up
        // arrow's frame while scrolling is still possible, and registers the soft keys again. In
        // mode 1 it starts scrolling up.
        if (key == Canvas.KEY_NUM2)
        {
          if (this.layoutMode == 0)
          {
            int prev;
            if ((prev = findPrevFocus(this.focusIndex)) != -1)
            {
              focusItem(prev);
              if (canScrollUp()) {
                upArrow.setMode(1, 1, true);
              }
              clearSoftKeys();
            }
            break;
          }
          if (this.layoutMode == 1)
          {
            this.scrollDirection = 2;
            this.scrollState = 0;
          }
          break;
        }
        // KEY_NUM8 mirrors KEY_NUM2: next focusable item and down arrow in mode 0, scrolling down
        // in mode 1.
        if (key == Canvas.KEY_NUM8)
        {
          if (this.layoutMode == 0)
          {
            int next;
            if ((next = findNextFocus(this.focusIndex)) != -1)
            {
              focusItem(next);
              if (canScrollDown()) {
                downArrow.setMode(1, 1, true);
              }
              clearSoftKeys();
            }
            break;
          }
          if (this.layoutMode == 1)
          {
            this.scrollDirection = 1;
            this.scrollState = 0;
          }
        }
        break;
      }
      // Release: if scrolling has already moved (state 1), it stops now. Otherwise state 2 lets
      // tick make one step first, unless loopScroll is set.
      case 1: 
        if (this.scrollState == 1)
        {
          this.scrollDirection = 0;
          break;
        }
        this.scrollState = 2;
        if (this.loopScroll) {
          this.scrollDirection = 0;
        }
        break;
      // In mode 0, the second soft key is reported as a key event, and the first activates the
      // focused item, advancing an option item's value first. In mode 1 every code is reported as
      // a key event.
      case 3: 
        if (this.layoutMode == 0)
        {
          if (keyCode == this.softKeyCodes[1]) {
            i = 0;
          }
          if ((this.focusIndex != -1) && (keyCode == this.softKeyCodes[0]))
          {
            if (this.itemStates[this.focusIndex] == 5) {
              this.itemCurrentFrame[this.focusIndex] = ((this.itemCurrentFrame[this.focusIndex] + 1) % this.itemFrameCount[this.focusIndex]);
            }
            i = 1;
          }
          break;
        }
        i = 0;
        break;
      default:
        break;
      }
    }
    // An activation carries the focused item's action code; a key event carries keyCode, which for
    // KEY_NUM5 in mode 1 was replaced by the first soft key's code.
    if (i != -1)
    {
      this.eventPending = true;
      this.pendingEvent[0] = i;
      if (i == 1)
      {
        this.pendingEvent[1] = this.itemActions[this.focusIndex];
        return;
      }
      this.pendingEvent[1] = keyCode;
    }
  }
  
  /**
   * Handles pointer input in coordinates relative to the last paint origin. With event 0, arrow
   * hits move focus (mode 0) or start scrolling (mode 1), and a hit on a mode 0 row focuses it or,
   * if it is already focused, activates it. event 1 stops scrolling.
   */
  public final void handlePointer(int x, int y, int event)
  {
    x -= this.lastPaintX;
    y -= this.lastPaintY;
    if (event == 0)
    {
      if (this.contentHeight > this.viewHeight)
      {
        // Arrow hit boxes extend a full frame size plus 4 on each side of the arrow's centre.
        if ((x >= this.arrowX - upArrow.getFrameWidth() - 4) && (x < this.arrowX + upArrow.getFrameWidth() + 4) && (y >= this.upArrowY - upArrow.getFrameHeight() - 4) && (y < this.upArrowY + upArrow.getFrameHeight() + 4))
        {
          if (this.layoutMode == 0)
          {
            int i;
            if ((i = findPrevFocus(this.focusIndex)) != -1)
            {
              focusItem(i);
              if (canScrollUp()) {
                upArrow.setMode(1, 1, true);
              }
              clearSoftKeys();
              return;
            }
          }
          else
          {
            this.scrollDirection = 2;
            // State 1 means that the release, event 1, stops scrolling at once.
            this.scrollState = 1;
          }
          return;
        }
        if ((x >= this.arrowX - downArrow.getFrameWidth() - 4) && (x < this.arrowX + downArrow.getFrameWidth() + 4) && (y >= this.downArrowY - downArrow.getFrameHeight() - 4) && (y < this.downArrowY + downArrow.getFrameHeight() + 4))
        {
          if (this.layoutMode == 0)
          {
            int i;
            if ((i = findNextFocus(this.focusIndex)) != -1)
            {
              focusItem(i);
              if (canScrollDown()) {
                downArrow.setMode(1, 1, true);
              }
              clearSoftKeys();
              return;
            }
          }
          else
          {
            this.scrollDirection = 1;
            this.scrollState = 1;
          }
          return;
        }
      }
      if (this.layoutMode == 0)
      {
        // Only the whole rows shown count: visibleRowCount times rowHeight below contentY.
        int i = this.visibleRowCount * this.rowHeight;
        if ((x >= this.contentX) && (x < this.contentX + this.contentWidth) && (y >= this.contentY) && (y < this.contentY + i)) {
          for (int j = 0; j < this.itemCount; j++)
          {
            int k = this.contentY + this.itemLayout[((j << 2) + 1)] - this.scrollOffset;
            if ((this.lastKeyCode == 8) || (this.lastKeyCode == 9)) {
              k = this.contentY + this.itemLayout[((j << 2) + 1)] - this.scrollOffset;
            }
            int m = this.itemLayout[((j << 2) + 3)];
            if ((y >= k) && (y < k + m))
            {
              // Tapping the focused item acts like KEY_NUM5: plain items activate, and option
              // items advance their value and activate. A tap elsewhere only moves the focus.
              if (this.focusIndex == j)
              {
                int n = 0;
                if (this.itemStates[j] == 0)
                {
                  n = 1;
                }
                else if (this.itemStates[j] == 5)
                {
                  this.itemCurrentFrame[j] = ((this.itemCurrentFrame[j] + 1) % this.itemFrameCount[j]);
                  n = 1;
                }
                if (n != 0)
                {
                  this.eventPending = true;
                  this.pendingEvent[0] = 1;
                  this.pendingEvent[1] = this.itemActions[j];
                  return;
                }
              }
              else
              {
                focusItem(j);
                clearSoftKeys();
              }
              return;
            }
          }
        }
      }
    }
    else if (event == 1)
    {
      this.scrollDirection = 0;
    }
  }
  
  /**
   * Focuses the first focusable item at or after index, wrapping, and resets the item marquee.
   * When the content overflows, the scroll is chosen in whole rows to keep the row of index, as
   * passed, near the middle of the view.
   */
  public final void focusItem(int index)
  {
    this.focusIndex = findNextFocus(index - 1);
    if (this.focusIndex == -1) {
      return;
    }
    this.itemTimeAccum = 0;
    this.itemScrollOffset = 0;
    this.itemBounceDir = 0;
    if (this.contentHeight > this.viewHeight)
    {
      // With rowHeight 20, 5 visible rows, the item at y 200 (row 10) and the view at row 0, the
      // first row becomes max(0, 10 - 2) = 8. It is capped by 10 - 2 = 8 and by the total rows
      // minus 5, so scrollOffset is 160 with the item in the middle row.
      int i = this.scrollOffset / this.rowHeight;
      int j = this.contentHeight / this.rowHeight;
      int k = this.itemLayout[((index << 2) + 1)] / this.rowHeight;
      i = Math.min(Math.max(i, k - (this.visibleRowCount >> 1)), k - (this.visibleRowCount - 1 >> 1));
      i = Math.min(Math.max(i, 0), j - this.visibleRowCount);
      this.scrollOffset = (i * this.rowHeight);
    }
    else
    {
      this.scrollOffset = 0;
    }
    this.itemBounceDir = 0;
    this.itemScrollOffset = 0;
  }
  
  /**
   * Fills a rectangle with a vertical gradient from fromColor at the top toward toColor, in bands
   * step pixels tall, or with one colour when both are equal. Each channel is start + offset *
   * range / (height - 1); for red going from 0 to 255 over height 10, the band at offset 8 gets
   * 8*255/9 = 226.
   */
  public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step)
  {
    if (fromColor != toColor)
    {
      int red = fromColor >> 16 & 0xFF;
      int green = fromColor >> 8 & 0xFF;
      int blue = fromColor & 0xFF;
      int redRange = (toColor >> 16 & 0xFF) - red;
      int greenRange = (toColor >> 8 & 0xFF) - green;
      int blueRange = (toColor & 0xFF) - blue;
      for (int offset = 0; offset < height; offset += step)
      {
        // The last band is shortened to fit: height 9 with step 2 draws bands at 0, 2, 4 and 6,
        // and a 1-pixel band at 8.
        if (offset + step > height) {
          step = height - offset;
        }
        g.setColor(red + offset * redRange / (height - 1), green + offset * greenRange / (height - 1), blue + offset * blueRange / (height - 1));
        g.fillRect(x, y + offset, width, step);
      }
    }
    else
    {
      g.setColor(fromColor);
      g.fillRect(x, y, width, height);
    }
  }
  
  /**
   * Wraps text to width with no indent, measuring with font through the shared measuringFont.
   */
  public static String[] wrapTextWithFont(String text, BitmapFont font, int width)
  {
    measuringFont = font;
    return wrapText(text, width, 0, 0);
  }
  
  /**
   * Per-item font override if present, else defaultFont.
   */
  private BitmapFont getItemFont(int index)
  {
    return (this.itemFonts != null) && (this.itemFonts[index] != null) ? this.itemFonts[index] : this.defaultFont;
  }
  
  /**
   * Moves a marquee offset back and forth in the shared bounce fields, one pixel per 40 units of
   * dt, between -25 and overflow + 25; it sets the offset to 0 when the text fits. paintItemText
   * ignores negative offsets and clamps to the real overflow, so each end holds still for 25
   * steps. With 30 pixels of overflow the offset runs up to 55, turns, and runs down to -25.
   */
  private void bounceTitle(int dt, int textWidth, int visibleWidth)
  {
    int overflow;
    if ((overflow = textWidth - visibleWidth) <= 0)
    {
      this.bounceOffset = 0;
      return;
    }
    overflow += 25;
    this.timeAccumulator -= dt;
    // One step is taken for each 40 units the accumulator is below zero, so a large dt makes
    // several steps, and a positive accumulator, such as 2000 after reset, delays movement until
    // it is used up.
    while (this.timeAccumulator < 0)
    {
      if (this.bounceDirection == 1) {
        this.bounceOffset += 1;
      } else {
        this.bounceOffset -= 1;
      }
      if (this.bounceOffset > overflow)
      {
        this.bounceOffset = overflow;
        this.bounceDirection = 0;
      }
      else if (this.bounceOffset < -25)
      {
        this.bounceOffset = -25;
        this.bounceDirection = 1;
      }
      this.timeAccumulator += 40;
    }
  }
  
  /**
   * Draws the title icon, then, when there is title text, a row of icon sprites behind it, across
   * the title block in most styles or from 7% to 94% of the screen width in styles 5 and 8. The
   * text is drawn last, after the icon.
   */
  private void paintTitle(Graphics g, int x, int y, int height)
  {
    int textWidth = this.titleTextWidth;
    int iconWidth = this.titleIconWidth;
    paintItemImage(g, -2, x, y, iconWidth, height);
    if (this.titleLines != null)
    {
      g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
      if ((this.styleId != 5) && (this.styleId != 8))
      {
        LevelMenu.paintIconRow(g, GameController.iconSprites, x, y, iconWidth + textWidth, height);
      }
      else
      {
        int screenWidth = MainCanvas.getScreenWidth();
        LevelMenu.paintIconRow(g, GameController.cursorSprites, screenWidth * 7 / 100, y, screenWidth * 87 / 100, height);
      }
    }
    paintItemText(g, -2, x + iconWidth, y, textWidth, height);
  }
  
  /**
   * Draws one item at x, y: a highlight if it is focused, then, unless its blink pattern hides it
   * now, either the table cells or the icon, text and option value.
   */
  private void paintItem(Graphics g, int index, int x, int y, int width, int height, int originX)
  {
    int textWidth = this.itemTextWidths[index];
    int iconWidth = this.itemIconWidths[index];
    // In mode 1, text lines are indented around the icon themselves, so the text starts at x
    // whenever the item has text.
    if ((this.layoutMode == 1) && (textWidth > 0)) {
      iconWidth = 0;
    }
    // Focused items get a highlight across the content width: a row of button sprites when those
    // exist, else a fill in highlightColor.
    if (((this.layoutMode == 0) && (index == this.focusIndex)) || ((this.focusIndex == index) && (this.itemStates[index] == 6)) || ((this.layoutMode == 1) && (index == this.focusIndex)))
    {
      if (GameController.buttonSprites != null)
      {
        if (this.layoutMode == 1)
        {
          // In mode 1 the clip is widened to the play area only for the first item at the top or
          // the last item at the bottom, so only there can the highlight spill past the view.
          if (((this.scrollOffset == 0) && (this.focusIndex == 0)) || ((this.scrollOffset >= this.contentHeight - this.viewHeight) && (this.focusIndex == this.itemCount - 1))) {
            g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
          }
          LevelMenu.paintIconRow(g, GameController.buttonSprites, originX + this.contentX, y + 1, this.contentX + this.contentWidth, height);
        }
        else
        {
          g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
          LevelMenu.paintIconRow(g, GameController.buttonSprites, originX + this.contentX, y, this.contentX + this.contentWidth, height);
        }
      }
      else
      {
        g.setColor(this.highlightColor);
        g.fillRect(originX + this.contentX, y - 1, this.contentWidth, height);
      }
    }
    // blink pattern: alternating visible/hidden durations
    boolean hidden = false;
    int[] pattern;
    if ((this.blinkPattern != null) && ((pattern = this.blinkPattern[index]) != null))
    {
      int total = 0;
      for (int k = 0; k < pattern.length; k++) {
        total += pattern[k];
      }
      // With pattern {300, 100} the cycle is 400; at tick 350 the phase falls in entry 1, an odd
      // index, so the item is hidden.
      int phase = this.animationTick % total;
      int end = 0;
      for (int k = 0; k < pattern.length; k++)
      {
        end += pattern[k];
        if (phase < end)
        {
          hidden = (k & 0x1) == 1;
          break;
        }
      }
    }
    if (hidden) {
      return;
    }
    // In table rows, each cell sits in its column width minus 6, with a 3-pixel inset, and the
    // first column starts 5 pixels from x. A sprite takes precedence over an image, and an image
    // over wrapped text. Per column, align bits 0x1 and 0x4 place the content horizontally, and
    // 0x2 and 0x8 vertically.
    if (this.itemStates[index] == 6)
    {
      int[] widths = this.columnWidths[index];
      int[] heights = this.columnRowHeights[index];
      int[] aligns = this.columnAlign[index];
      int columns = widths.length;
      int rows = heights.length;
      int rowY = y;
      int cell = 0;
      for (int row = 0; row < rows; row++)
      {
        // The 1 pixel added to row heights in layout is removed for placement.
        int cellHeight = heights[row] - 1;
        int columnX = x + 5;
        int col = 0;
        while (col < columns)
        {
          int cellWidth = widths[col] - 6;
          int align = aligns[col];
          int cellX = columnX + 3;
          int cellY = rowY;
          if ((this.columnSprites[index] != null) && (this.columnSprites[index][cell] != null))
          {
            Sprite sprite = this.columnSprites[index][cell];
            if ((align & 0x1) != 0) {
              cellX += cellWidth - sprite.getFrameWidth() >> 1;
            } else if ((align & 0x4) != 0) {
              cellX += cellWidth - sprite.getFrameWidth();
            }
            if ((align & 0x2) != 0) {
              cellY += cellHeight - sprite.getFrameHeight() >> 1;
            } else if ((align & 0x8) != 0) {
              cellY += cellHeight - sprite.getFrameHeight();
            }
            sprite.draw(g, cellX + sprite.getOriginX(), cellY + sprite.getOriginY());
          }
          else if ((this.columnImages[index] != null) && (this.columnImages[index][cell] != null))
          {
            Image image = this.columnImages[index][cell];
            if ((align & 0x1) != 0) {
              cellX += cellWidth - image.getWidth() >> 1;
            } else if ((align & 0x4) != 0) {
              cellX += cellWidth - image.getWidth();
            }
            if ((align & 0x2) != 0) {
              cellY += cellHeight - image.getHeight() >> 1;
            } else if ((align & 0x8) != 0) {
              cellY += cellHeight - image.getHeight();
            }
            g.drawImage(image, cellX, cellY, Graphics.TOP | Graphics.LEFT);
          }
          else if ((this.columnWrapped[index] != null) && (this.columnWrapped[index][cell] != null))
          {
            String[] lines;
            int textHeight = (lines = this.columnWrapped[index][cell]).length * this.itemLineHeight;
            if ((align & 0x2) != 0) {
              cellY += cellHeight - textHeight >> 1;
            } else if ((align & 0x8) != 0) {
              cellY += cellHeight - textHeight;
            }
            for (int s = 0; s < lines.length; s++)
            {
              String str = lines[s];
              int lineX = cellX;
              // 0x5 tests both horizontal bits, so each line is centred or right-aligned on its
              // own width.
              if ((align & 0x5) != 0)
              {
                int lineWidth = this.itemFont.stringWidth(str);
                if ((align & 0x1) != 0) {
                  lineX += cellWidth - lineWidth >> 1;
                } else if ((align & 0x4) != 0) {
                  lineX += cellWidth - lineWidth;
                }
              }
              this.itemFont.drawString(g, str, lineX, cellY, Graphics.TOP | Graphics.LEFT);
              cellY += this.itemLineHeight;
            }
          }
          columnX += widths[col];
          col++;
          cell++;
        }
        rowY += heights[row];
      }
      return;
    }
    int imageX = x;
    int textX = x + iconWidth;
    // With right alignment, mode 0 puts the icon right of the text at the item's right edge; mode
    // 1 starts the text at x and puts the icon at the right edge.
    if ((this.alignFlags & 0x4) != 0) {
      if (this.layoutMode == 0)
      {
        textX = x + width - textWidth - iconWidth;
        imageX = textX + textWidth;
      }
      else
      {
        textX = x;
        imageX = x + width - this.itemIconWidths[index];
      }
    }
    paintItemImage(g, index, imageX, y, this.itemIconWidths[index], height);
    paintItemText(g, index, textX, y, textWidth, height);
    // The option value's image or sprite frame is centred in its column, with the value text 5
    // pixels after it. Both sit at the right end of the item, or at its left when right-aligned.
    if (this.itemStates[index] == 5)
    {
      int optionWidth = this.itemOptionTextWidths[index];
      int frameWidth = this.itemOptionImageWidths[index];
      int optionX = x + width - optionWidth - frameWidth;
      if ((this.alignFlags & 0x4) != 0) {
        optionX = x;
      }
      int frame = this.itemCurrentFrame[index];
      if (this.itemFrameImages[index] != null)
      {
        Image image;
        if ((image = this.itemFrameImages[index][frame]) != null) {
          g.drawImage(image, optionX + (frameWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      else if (this.itemFrameSprites[index] != null)
      {
        Sprite sprite = this.itemFrameSprites[index];
        // The sprite frame follows the selected value.
        if (frame != sprite.getFrameIndex()) {
          sprite.setMode(frame, -2, true);
        }
        sprite.draw(g, optionX + sprite.getOriginX() + (frameWidth - sprite.getFrameWidth() >> 1), y + sprite.getOriginY() + (height - sprite.getFrameHeight() >> 1));
      }
      if (this.itemOptions[index] != null)
      {
        BitmapFont font = getItemFont(index);
        int fontHeight = font.getHeight();
        String option;
        if ((option = this.itemOptions[index][frame]) != null) {
          font.drawString(g, option, optionX + frameWidth + 5, y + (height - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }
  
  /**
   * Draws the icon image and/or sprite for an item, or for the title when index is -2. The title
   * is drawn under a clip widened to the play area, and the caller's clip is put back afterwards.
   */
  private void paintItemImage(Graphics g, int index, int x, int y, int width, int height)
  {
    int isTitle = index == -2 ? 1 : 0;
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 0;
    int clipHeight = 0;
    if (isTitle != 0)
    {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
      g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
    }
    int frame;
    // Mode 0 item frames are 1 when focused and 0 otherwise, 2 for a nonzero variant, and 3 for an
    // option item at its first value. The title and mode 1 items use frame 0.
    if ((isTitle == 0) && (this.layoutMode != 1))
    {
      if (this.itemVariants[index] == 0) {
        frame = this.focusIndex == index ? 1 : 0;
      } else {
        frame = 2;
      }
      if ((this.itemStates[index] == 5) && (this.itemCurrentFrame[index] == 0)) {
        frame = 3;
      }
    }
    else
    {
      frame = 0;
    }
    Image image = null;
    if (isTitle != 0) {
      image = this.titleIcon;
    } else if (this.itemImages[index] != null) {
      image = this.itemImages[index][frame];
    }
    if (image != null)
    {
      int left = x + (width - image.getWidth() >> 1);
      int top = y;
      // In mode 1, icons with text continuing below them are centred within their indented lines:
      // 3 rows at itemLineHeight 12 span 3*13 - 1 = 38, so a 30-high image moves down 4. Icons
      // beside all of their lines stay at the top, while the title and mode 0 items are centred in
      // the given height.
      if ((isTitle == 0) && (this.layoutMode != 0))
      {
        if ((this.itemWrappedLines[index] != null) && (this.itemWrappedLines[index].length > this.itemIndentRows[index]))
        {
          int span = this.itemIndentRows[index] * (this.itemLineHeight + 1) - 1;
          if (image.getHeight() > span) {
            span++;
          }
          top += span - image.getHeight() >> 1;
        }
      }
      else {
        top += height - image.getHeight() >> 1;
      }
      g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
    }
    Sprite sprite;
    if (isTitle != 0) {
      sprite = this.titleSprite;
    } else {
      sprite = this.itemSprites[index];
    }
    if (sprite != null)
    {
      // The sprite is switched to the chosen frame only when its current frame differs.
      if (frame != sprite.getFrameIndex()) {
        sprite.setMode(frame, -2, true);
      }
      int left = x + (width - sprite.getFrameWidth() >> 1);
      int top = y;
      if ((isTitle == 0) && (this.layoutMode != 0))
      {
        if ((this.itemWrappedLines[index] != null) && (this.itemWrappedLines[index].length > this.itemIndentRows[index]))
        {
          int span = this.itemIndentRows[index] * (this.itemLineHeight + 1) - 1;
          if (sprite.getFrameHeight() > span) {
            span++;
          }
          top += span - sprite.getFrameHeight() >> 1;
        }
      }
      else {
        top += height - sprite.getFrameHeight() >> 1;
      }
      sprite.draw(g, left + sprite.getOriginX(), top + sprite.getOriginY());
    }
    if (isTitle != 0) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
  
  /**
   * Draws the title (index -2, with the header font) or an item's lines, 5 pixels in from x.
   */
  private void paintItemText(Graphics g, int index, int x, int y, int width, int height)
  {
    String[] lines;
    if (index == -2) {
      lines = this.titleLines;
    } else {
      lines = this.itemWrappedLines[index];
    }
    if (lines != null)
    {
      x += 5;
      int lineHeight = this.itemLineHeight;
      BitmapFont font = this.itemFont;
      if (index == -2)
      {
        lineHeight = this.headerFontHeight;
        font = this.headerFont;
      }
      else if (this.layoutMode == 0)
      {
        font = getItemFont(index);
        lineHeight = font.getHeight();
      }
      if ((index != -2) && (this.layoutMode == 1))
      {
        // multi-line text: draw only the lines inside the current clip
        int lineStep = lineHeight + 1;
        int top = y;
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        // The first and last visible lines come from the clip. With clipY 100, clipHeight 50, top
        // 61 and pitch 13, first = 39 / 13 = 3; 50 pixels remain from that line, so (49 / 13) + 1
        // = 4 lines are drawn, limited by the number of lines.
        int first = 0;
        if (top < clipY) {
          first = (clipY - top) / lineStep;
        }
        int visibleHeight = clipY + clipHeight - (top + first * lineStep);
        int end = Math.min(first + (visibleHeight == 0 ? 0 : (visibleHeight - 1) / lineStep + 1), this.itemWrappedLines[index].length);
        int indent = 0;
        int indentRows = 0;
        if (this.layoutMode == 1)
        {
          indent = this.itemIconWidths[index];
          indentRows = this.itemIndentRows[index];
        }
        int align = this.alignFlags;
        for (int line = first; line < end; line++)
        {
          String str = this.itemWrappedLines[index][line];
          int lineX = x;
          int lineY = top + lineStep * line;
          // Lines beside the icon are shifted right by its width, or right-aligned short of it;
          // other lines follow alignFlags.
          if (line < indentRows)
          {
            if ((align & 0x4) != 0) {
              lineX += width - font.stringWidth(str) - 5 - indent;
            } else {
              lineX += indent;
            }
          }
          else if ((align & 0x1) != 0) {
            lineX += (width - font.stringWidth(str) >> 1) - 5;
          } else if ((align & 0x4) != 0) {
            lineX += width - font.stringWidth(str) - 5;
          }
          font.drawString(g, str, lineX, lineY, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        // Single-line text is centred vertically in height.
        int textY = y + (height - lineHeight >> 1);
        int textWidth = font.stringWidth(lines[0]);
        int fits = textWidth <= width - 10 ? 1 : 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (fits == 0)
        {
          // text too wide: clip it and scroll it by the marquee offset
          int right = clipX + clipWidth;
          int bottom = clipY + clipHeight;
          int left = Math.max(clipX, x);
          int top = Math.max(clipY, y);
          // The clip is the intersection of the current clip with the text box minus its 10-pixel
          // margin, and its size never goes negative.
          g.setClip(left, top, Math.max(left, Math.min(right, x + (width - 10))) - left, Math.max(top, Math.min(bottom, y + height)) - top);
          if (index == -2)
          {
            // The shift is capped at the real overflow, so offsets past it and negative offsets
            // leave the text still.
            if (this.titleScrollOffset >= 0) {
              x -= Math.min(textWidth - (this.titleTextWidth - 10), this.titleScrollOffset);
            }
          }
          else if ((index == this.focusIndex) && (this.itemScrollOffset >= 0)) {
            x -= Math.min(textWidth - (this.itemTextWidths[index] - 10), this.itemScrollOffset);
          }
        }
        font.drawString(g, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }
  
  /**
   * Clears all commands and registers the soft keys that are set again. In mode 1 it also jumps
   * the scroll back to the top, and in every mode it restarts the item marquee timer.
   */
  private void clearSoftKeys()
  {
    MainCanvas.clearCommands();
    if (this.softKeyCodes[0] != -1) {
      MainCanvas.setCommand(this.softKeyCodes[0], 0);
    }
    if (this.softKeyCodes[1] != -1) {
      MainCanvas.setCommand(this.softKeyCodes[1], 0);
    }
    if (this.layoutMode == 1) {
      this.scrollOffset = 0;
    }
    this.itemTimeAccum = 0;
  }
  
  /**
   * Returns the first focusable index after index, wrapping, with index itself checked last; -1
   * starts the search at 0. Returns -1 when there are no items or none is focusable. With states
   * {-1, 0, -1, 0}, starting from 1 it checks 2 and returns 3.
   */
  private int findNextFocus(int index)
  {
    if (this.itemCount == 0) {
      return -1;
    }
    int i = this.itemCount;
    do
    {
      index = (index + 1) % this.itemCount;
      int j = i;
      i--;
      if (j <= 0) {
        return -1;
      }
    } while (!isFocusable(index));
    return index;
  }
  
  /**
   * Mirror of findNextFocus that searches backwards. -1 is treated as 0, so the search starts at
   * the last item.
   */
  private int findPrevFocus(int index)
  {
    if (this.itemCount == 0) {
      return -1;
    }
    if (index == -1) {
      index = 0;
    }
    int i = this.itemCount;
    do
    {
      index = (index + this.itemCount - 1) % this.itemCount;
      int j = i;
      i--;
      if (j <= 0) {
        return -1;
      }
    } while (!isFocusable(index));
    return index;
  }
  
  private boolean isFocusable(int index)
  {
    return (this.itemStates[index] == 0) || (this.itemStates[index] == 5);
  }
  
  /**
   * Breaks text into lines no wider than availableWidth in measuringFont. It splits first at the
   * two-character sequence backslash-n, then at the last space that fits, else after the last '.'
   * or '/', else before the character that overflowed. Empty text yields one empty line.
   * measuringFont is reset to null, so callers must set it before each call.
   */
  private static String[] wrapText(String text, int availableWidth, int indent, int indentLines)
  {
    char[] breakChars = { '.', '/' };
    BitmapFont font = measuringFont;
    // Two pixels are reserved when the font has no image and its shadow flag is set.
    int maxWidth = availableWidth - ((font.image == null) && (font.shadow) ? 2 : 0);
    int start = 0;
    int end = 0;
    int length = text.length();
    Vector lines = new Vector();
    int lineCount = 0;
    if (text.length() == 0) {
      lines.addElement(text);
    }
    while (end < length)
    {
      // A segment ends at the literal backslash-n pair that indexOf searches for, or at the end of
      // the text.
      if ((end = text.indexOf("\\n", start)) == -1) {
        end = length;
      }
      boolean segmentDone = false;
      while (!segmentDone)
      {
        int pos = start;
        int width = 0;
        int lastSpace = -1;
        int limit = maxWidth;
        // the first indentLines lines are indented by indent
        if (lineCount < indentLines) {
          limit -= indent;
        }
        // The loop stops after adding the character that pushes width over limit, so pos ends one
        // past that character, and lastSpace is the index just after the last space taken.
        while ((width <= limit) && (pos < end))
        {
          char c = text.charAt(pos);
          int charWidth;
          if (font.image != null)
          {
            int index = font.charIndex(c);
            charWidth = font.advances[index] + font.spacing;
          }
          else
          {
            charWidth = font.font.charWidth(c);
          }
          width += charWidth;
          pos++;
          if (c == ' ') {
            lastSpace = pos;
          }
        }
        // The rest of the segment fits, so it becomes the last line of this segment.
        if ((pos == end) && (width <= limit))
        {
          segmentDone = true;
        }
        else if (lastSpace != -1)
        {
          // Breaks at the space: the line ends before it, and the space is skipped below.
          pos = lastSpace - 1;
        }
        else
        {
          // no space: break after the last '.' or '/' if there is one
          pos--;
          // pos was stepped back onto the overflowing character. If no break character follows
          // start, the line ends just before that character, so 'abcdef' with room for exactly 4
          // characters gives 'abcd'.
          boolean found = false;
          for (int k = pos; (k > start) && (!found); k--)
          {
            char c = text.charAt(k);
            int m = breakChars.length;
            while ((--m >= 0) && (!found)) {
              if (c == breakChars[m])
              {
                pos = k + 1;
                found = true;
              }
            }
          }
        }
        lines.addElement(text.substring(start, pos));
        lineCount++;
        // After a finished segment the two-character break is skipped; after a space break the
        // space is skipped.
        if ((segmentDone) && (pos < length)) {
          pos += 2;
        } else if (lastSpace != -1) {
          pos++;
        }
        start = pos;
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    measuringFont = null;
    return result;
  }
  
  /**
   * Releases the sprites that every item owns through clearItem, then the title sprite.
   */
  public final void dispose()
  {
    if (this.itemStates != null) {
      for (int i = 0; i < this.itemCount; i++) {
        clearItem(i);
      }
    }
    if (this.titleSprite != null) {
      this.titleSprite.release();
    }
  }
  
  /**
   * Sets the clip to the rectangle and returns true only when it overlaps the canvas area read in
   * initItems; otherwise the clip is unchanged.
   */
  private boolean clipIfVisible(int x, int y, int width, int height, Graphics g)
  {
    if ((x < 0 + this.canvasWidth) && (x + width > 0) && (y < 0 + this.canvasHeight) && (y + height > 0))
    {
      g.setClip(x, y, width, height);
      return true;
    }
    return false;
  }
  
  /**
   * Focuses index, or the next focusable item, then sets focusIndex to index itself and sets the
   * scroll in proportion to its position. With contentHeight 300, viewHeight 100 and 11 items,
   * item 5 gets 5*200/10 = 100.
   */
  public final void scrollToItem(int index)
  {
    focusItem(index);
    this.focusIndex = index;
    if (this.contentHeight - this.viewHeight > 0) {
      this.scrollOffset = (index * (this.contentHeight - this.viewHeight) / (this.itemCount - 1));
    }
  }
}
