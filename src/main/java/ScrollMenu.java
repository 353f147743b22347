import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu
{
  static Sprite upArrowFactory;
  static Sprite downArrowFactory;
  private static Sprite upArrow;
  private static Sprite downArrow;
  static int arrowHeight;
  static int softkeyHeight;
  int scrollDirection;
  int scrollOffset;
  private int scrollRemainder;
  private int contentHeight;
  private int arrowX;
  private int upArrowY;
  private int downArrowY;
  private int scrollState;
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
  private static BitmapFont measuringFont;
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
  private boolean eventPending;
  private final int[] pendingEvent = new int[2];
  private int lastPaintX;
  private int lastPaintY;
  final int[] softKeyCodes = new int[2];
  boolean hasTitle;
  private int titleAlign;
  private int titleScrollOffset;
  private int titleBounceDir;
  private int titleTimeAccum;
  private String titleText;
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
  private int[] itemStates;
  int[] itemLayout;
  private int[] itemRowCounts;
  private int[] itemTextWidths;
  private int[] itemWidths;
  private Image[][] itemImages;
  public Sprite[] itemSprites;
  private String[] itemTexts;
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
  private int[] itemTextOffsets;
  private int[] itemImageWidths;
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
  int[][] blinkPattern;
  private int animationTick;
  boolean loopScroll = false;
  
  public final void initItems(int paramInt1, int paramInt2, int paramInt3)
  {
    this.layoutMode = paramInt1;
    this.focusIndex = -1;
    this.scrollOffset = 0;
    this.scrollDirection = 0;
    this.alignFlags = paramInt3;
    this.scrollRemainder = 0;
    this.titleAlign = paramInt3;
    this.itemStates = new int[paramInt2];
    for (int i = 0; i < paramInt2; i++) {
      this.itemStates[i] = -1;
    }
    this.itemTexts = new String[paramInt2];
    this.itemWrappedLines = new String[paramInt2][];
    this.itemActions = new int[paramInt2];
    this.itemVariants = new int[paramInt2];
    this.itemImages = new Image[paramInt2][];
    this.itemSprites = new Sprite[paramInt2];
    upArrow = upArrowFactory.acquire();
    downArrow = downArrowFactory.acquire();
    this.itemCount = paramInt2;
    this.titleBounceDir = 1;
    this.hasTitle = false;
    this.itemBounceDir = 1;
    this.softKeyCodes[0] = -1;
    this.softKeyCodes[1] = -1;
    setFonts(menuFont, titleFont, footerFont);
    setStyle(2);
    this.canvasWidth = MainCanvas.getScreenWidth();
    this.canvasHeight = MainCanvas.getPlayAreaHeight();
    this.bottomInset = MainCanvas.getBarHeight();
  }
  
  public final void setStyle(int paramInt)
  {
    switch (paramInt)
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
    this.styleId = paramInt;
  }
  
  public final void setTitle(String paramString, Image paramImage, int paramInt)
  {
    this.hasTitle = ((paramString != null) || (paramImage != null));
    this.titleText = paramString;
    this.titleIcon = paramImage;
    this.titleAlign = paramInt;
  }
  
  public final void setItem(int paramInt1, int paramInt2, String paramString, Image[] paramArrayOfImage, int paramInt3)
  {
    if (this.itemStates[paramInt1] != -1) {
      clearItem(paramInt1);
    }
    this.itemStates[paramInt1] = paramInt2;
    this.itemActions[paramInt1] = paramInt3;
    this.itemImages[paramInt1] = paramArrayOfImage;
    this.itemTexts[paramInt1] = paramString;
  }
  
  public final void setItemSprite(int paramInt1, int paramInt2, String paramString, Sprite paramSprite, int paramInt3)
  {
    setItem(paramInt1, paramInt2, paramString, (Image[])null, paramInt3);
    this.itemSprites[paramInt1] = paramSprite;
  }
  
  public final void setItemOptions(int paramInt1, String paramString, Image[] paramArrayOfImage, String[] paramArrayOfString, Image[] paramArrayOfImage1, int paramInt2)
  {
    setItem(paramInt1, 5, paramString, paramArrayOfImage, paramInt2);
    if (this.itemCurrentFrame == null)
    {
      this.itemCurrentFrame = new int[this.itemCount];
      this.itemFrameCount = new int[this.itemCount];
    }
    this.itemCurrentFrame[paramInt1] = 0;
    this.itemFrameCount[paramInt1] = (paramArrayOfString != null ? paramArrayOfString.length : 0);
    if (this.itemOptions == null) {
      this.itemOptions = new String[this.itemCount][];
    }
    this.itemOptions[paramInt1] = paramArrayOfString;
    this.itemFrameCount[paramInt1] = Math.max(this.itemFrameCount[paramInt1], paramArrayOfImage1 != null ? paramArrayOfImage1.length : 0);
    if (this.itemFrameImages == null) {
      this.itemFrameImages = new Image[this.itemCount][];
    }
    this.itemFrameImages[paramInt1] = paramArrayOfImage1;
    if (this.itemFrameSprites == null) {
      this.itemFrameSprites = new Sprite[this.itemCount];
    }
  }
  
  public final void setColumnItem(int paramInt, int[] paramArrayOfInt1, int[] paramArrayOfInt2, String[] paramArrayOfString, Sprite[] paramArrayOfSprite)
  {
    setItem(paramInt, 6, (String)null, (Image[])null, -1);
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
    this.columnWeights[paramInt] = paramArrayOfInt1;
    this.columnAlign[paramInt] = paramArrayOfInt2;
    this.columnTexts[paramInt] = paramArrayOfString;
    this.columnImages[paramInt] = null;
    this.columnSprites[paramInt] = paramArrayOfSprite;
  }
  
  private void clearItem(int paramInt)
  {
    if ((this.itemStates[paramInt] != -1) && (this.focusIndex == paramInt))
    {
      this.focusIndex = findNextFocus(paramInt);
      if (this.focusIndex < paramInt) {
        this.focusIndex = findPrevFocus(paramInt);
      }
    }
    if (this.itemImages != null) {
      this.itemImages[paramInt] = null;
    }
    if (this.itemFrameImages != null) {
      this.itemFrameImages[paramInt] = null;
    }
    if (this.columnImages != null) {
      this.columnImages[paramInt] = null;
    }
    if ((this.itemSprites != null) && (this.itemSprites[paramInt] != null))
    {
      this.itemSprites[paramInt].release();
      this.itemSprites[paramInt] = null;
    }
    if ((this.itemFrameSprites != null) && (this.itemFrameSprites[paramInt] != null))
    {
      this.itemFrameSprites[paramInt].release();
      this.itemFrameSprites[paramInt] = null;
    }
    if ((this.columnSprites != null) && (this.columnSprites[paramInt] != null))
    {
      for (int i = 0; i < this.columnSprites[paramInt].length; i++) {
        if (this.columnSprites[paramInt][i] != null) {
          this.columnSprites[paramInt][i].release();
        }
      }
      this.columnSprites[paramInt] = null;
    }
    this.itemTexts[paramInt] = null;
    this.itemWrappedLines[paramInt] = null;
    this.itemStates[paramInt] = -1;
    if (this.itemOptions != null) {
      this.itemOptions[paramInt] = null;
    }
    if (this.columnWeights != null)
    {
      this.columnWeights[paramInt] = null;
      this.columnAlign[paramInt] = null;
      this.columnTexts[paramInt] = null;
    }
    if (this.columnWidths != null)
    {
      this.columnWidths[paramInt] = null;
      this.columnRowHeights[paramInt] = null;
      this.columnWrapped[paramInt] = null;
    }
  }
  
  public final void setFonts(BitmapFont paramFont1, BitmapFont paramFont2, BitmapFont paramFont3)
  {
    if (paramFont1 != null)
    {
      this.headerFont = paramFont1;
      this.headerFontHeight = paramFont1.getHeight();
    }
    if (paramFont2 != null)
    {
      this.itemFont = paramFont2;
      this.itemLineHeight = paramFont2.getHeight();
    }
    if (paramFont3 != null)
    {
      this.defaultFont = paramFont3;
      this.defaultFontHeight = paramFont3.getHeight();
    }
  }
  
  public final int getPreferredWidth(int paramInt)
  {
    layout(paramInt, Integer.MAX_VALUE, true);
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
  
  public final int getPreferredHeight(int paramInt1, int paramInt2)
  {
    layout(paramInt1, paramInt2, true);
    int i = Math.min(this.viewHeight, this.contentHeight);
    if (this.layoutMode == 1)
    {
      int j = 0;
      int k = this.itemCount;
      while (--k >= 0) {
        j = (j == 0) && (this.itemWrappedLines[k] == null) ? 0 : 1;
      }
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
      int m = this.rowHeight;
      i = i / m * m;
    }
    int n = this.totalHeight - (this.viewHeight - i);
    if (this.compact) {
      n += 8;
    }
    return n;
  }
  
  final void layout(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (this.compact)
    {
      paramInt1 -= 8;
      paramInt2 -= 8;
    }
    this.totalWidth = paramInt1;
    this.totalHeight = paramInt2;
    this.contentX = this.horizontalPadding;
    this.contentWidth = (paramInt1 - (this.horizontalPadding << 1));
    if (this.hasTitle)
    {
      int iconWidth = 0;
      int iconHeight = 0;
      if (this.titleIcon != null)
      {
        iconWidth = this.titleIcon.getWidth() + 10;
        iconHeight = this.titleIcon.getHeight();
      }
      if (this.titleSprite != null)
      {
        iconWidth = this.titleSprite.getFrameWidth() + 10;
        iconHeight = this.titleSprite.getFrameHeight();
      }
      this.titleIconWidth = iconWidth;
      this.titleAreaHeight = (Math.max(this.headerFontHeight, iconHeight) + 8);
      int usedWidth = iconWidth;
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
        if (!paramBoolean) {
          this.titleText = null;
        }
      }
      if (hasText != 0)
      {
        this.titleTextWidth = (Math.min(textWidth, areaWidth - usedWidth - 10) + 10);
        usedWidth += this.titleTextWidth;
      }
      else
      {
        this.titleTextWidth = 0;
      }
      this.titleX = 0;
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
    int screenBottom = 0 + this.canvasHeight - this.bottomInset;
    int plainViewHeight = Math.min(this.totalHeight - this.contentY - this.verticalPadding, screenBottom - this.contentY);
    int arrowViewHeight = Math.min(this.totalHeight - this.verticalPadding - softkeyHeight, screenBottom) - this.contentY - arrowHeight;
    int maxIconWidth = 0;
    int maxIconHeight = 0;
    int hasOptions = 0;
    int hasColumns = 0;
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
            sprite.setMode(k, -2, true);
            maxIconWidth = Math.max(maxIconWidth, sprite.getFrameWidth() + 10);
            maxIconHeight = Math.max(maxIconHeight, sprite.getFrameHeight() + 8);
          }
        }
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
    this.itemLayout = new int[this.itemCount << 2];
    this.itemWidths = new int[this.itemCount];
    this.itemTextWidths = new int[this.itemCount];
    if (this.layoutMode == 1) {
      this.itemRowCounts = new int[this.itemCount];
    }
    if (hasOptions != 0)
    {
      this.itemImageWidths = new int[this.itemCount];
      this.itemTextOffsets = new int[this.itemCount];
    }
    if (hasColumns != 0)
    {
      this.columnWidths = new int[this.itemCount][];
      this.columnRowHeights = new int[this.itemCount][];
      this.columnWrapped = new String[this.itemCount][][];
    }
    if (this.layoutMode == 0)
    {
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
          height++;
          int rounded = ((height - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
          heights[row] = rounded;
          tableHeight += rounded;
        }
        if (paramBoolean)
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
          tableWidth = total + rest;
        }
        if (!paramBoolean) {
          this.columnTexts[n] = null;
        }
        this.itemLayout[((n << 2) + 2)] = (tableWidth + 10);
        this.itemLayout[((n << 2) + 3)] = tableHeight;
      }
      else
      {
        int iconWidth = 0;
        int itemHeight = 0;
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
        this.itemWidths[n] = iconWidth;
        int itemWidth = 0;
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
          this.itemImageWidths[n] = frameWidth;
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
          this.itemTextOffsets[n] = optionWidth;
          itemWidth = 0 + (frameWidth + optionWidth);
        }
        int indent = 0;
        int indentRows = 0;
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
          this.itemRowCounts[n] = indentRows;
        }
        else if (this.layoutMode == 0)
        {
          itemWidth += iconWidth;
        }
        String[] lines = this.itemWrappedLines[n];
        String text;
        if ((text = this.itemTexts[n]) != null) {
          if (this.layoutMode == 0)
          {
            lines = new String[] { text };
          }
          else
          {
            measuringFont = this.layoutMode == 0 ? font : this.itemFont;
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
            int width = lineFont.stringWidth(lines[k]);
            if (k < indentRows) {
              width += indent;
            }
            textWidth = Math.max(textWidth, width);
          }
          int clamped = Math.min(textWidth, this.contentWidth - itemWidth - 10);
          this.itemTextWidths[n] = (clamped + 10);
          itemWidth += this.itemTextWidths[n];
          int textHeight;
          if (this.layoutMode == 0) {
            textHeight = fontHeight + 8;
          } else {
            textHeight = this.itemLineHeight * lines.length + 1 * lines.length;
          }
          itemHeight = Math.max(itemHeight, textHeight);
          if (!paramBoolean) {
            this.itemTexts[n] = null;
          }
          this.itemWrappedLines[n] = lines;
        }
        else if ((this.itemImages[n] == null) && (this.itemSprites[n] == null))
        {
          itemHeight = 0;
        }
        if ((this.layoutMode == 1) && (lines == null)) {
          itemWidth += iconWidth;
        }
        if ((!paramBoolean) && (this.itemStates[n] == 5)) {
          itemWidth = this.contentWidth;
        }
        if ((this.layoutMode == 0) && (itemHeight > 0)) {
          itemHeight = this.rowHeight;
        }
        this.itemLayout[((n << 2) + 2)] = itemWidth;
        this.itemLayout[((n << 2) + 3)] = itemHeight;
      }
    }
    for (int n = 0; n < this.itemCount; n++) {
      if ((this.alignFlags & 0x1) != 0) {
        this.itemLayout[(n << 2)] = (this.contentWidth - this.itemLayout[((n << 2) + 2)] >> 1);
      } else if ((this.alignFlags & 0x4) != 0) {
        this.itemLayout[(n << 2)] = (this.contentWidth - this.itemLayout[((n << 2) + 2)]);
      }
    }
    // first pass without scroll arrows; repeat with arrows when the content does not fit
    boolean bool = false;
    do
    {
      if (bool)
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
      if (this.layoutMode == 1)
      {
        this.contentY += 4;
        this.viewHeight -= 8;
        if (!paramBoolean)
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
      int y = 0;
      for (int n = 0; n < this.itemCount; n++)
      {
        this.itemLayout[((n << 2) + 1)] = y;
        y += this.itemLayout[((n << 2) + 3)];
        if ((this.layoutMode == 1) && (y != 0)) {
          y = ((y - 1) / (this.itemLineHeight + 1) + 1) * (this.itemLineHeight + 1);
        }
      }
      if (this.itemCount > 0) {
        this.contentHeight = (this.itemLayout[((this.itemCount - 1 << 2) + 1)] + this.itemLayout[((this.itemCount - 1 << 2) + 3)]);
      }
      if (bool) {
        bool = false;
      } else if (this.contentHeight > this.viewHeight) {
        bool = true;
      } else if (this.wrapAround) {
        if ((this.layoutMode == 0) && (arrowViewHeight / this.rowHeight >= 3)) {
          bool = true;
        } else if ((this.layoutMode == 1) && (arrowViewHeight / (this.itemLineHeight + 1) >= 3)) {
          bool = true;
        }
      }
    } while (bool);
    if (paramBoolean) {
      return;
    }
    if (this.layoutMode == 0)
    {
      this.visibleRowCount = (this.viewHeight / this.rowHeight);
      if (this.viewHeight < this.contentHeight) {
        this.contentY += (this.viewHeight - this.visibleRowCount * this.rowHeight >> 1);
      }
    }
    if (this.focusIndex == -1) {
      this.focusIndex = 0;
    }
    this.focusIndex = findNextFocus(this.focusIndex);
    if (this.focusIndex != -1) {
      this.focusIndex = findPrevFocus(this.focusIndex);
    }
    this.scrollOffset = 0;
    if (this.focusIndex != -1) {
      focusItem(this.focusIndex);
    }
    this.lastPaintX = Integer.MAX_VALUE;
    this.lastPaintY = Integer.MAX_VALUE;
  }
  
  public final void layoutAt(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.drawX = (this.drawY = this.lastPaintX = (this.lastPaintY = 0));
    layout(paramInt3, paramInt4, false);
    this.drawX = paramInt1;
    this.drawY = paramInt2;
    this.lastPaintX = paramInt1;
    this.lastPaintY = paramInt2;
  }
  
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
  
  public final int[] tick(int paramInt)
  {
    if (GameController.titleImage != null) {
      GameController.titleImage.advance(paramInt);
    }
    if (GameController.buttonSprites != null) {
      for (int i = 0; i < GameController.buttonSprites.length; i++) {
        GameController.buttonSprites[i].advance(paramInt);
      }
    }
    this.animationTick += paramInt;
    this.animationTick &= 0xFFFFFFF;
    if ((this.scrollDirection != 0) && (this.contentHeight > this.viewHeight))
    {
      this.scrollRemainder += paramInt;
      if (!this.loopScroll)
      {
        int i = this.scrollRemainder * (this.itemLineHeight + 1) / 300;
        this.scrollRemainder -= i * 300 / (this.itemLineHeight + 1);
        if (this.scrollDirection == 2) {
          this.scrollOffset -= i;
        } else if (this.scrollDirection == 1) {
          this.scrollOffset += i;
        }
        if (this.scrollState == 2) {
          this.scrollDirection = 0;
        } else {
          this.scrollState = 1;
        }
      }
      this.scrollOffset = Math.max(this.scrollOffset, 0);
      this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.viewHeight);
    }
    if (this.hasTitle)
    {
      if (this.titleSprite != null) {
        this.titleSprite.advance(paramInt);
      }
      String[] lines = null;
      if (this.titleLines != null) {
        lines = this.titleLines;
      }
      if (lines != null)
      {
        this.timeAccumulator = this.titleTimeAccum;
        this.bounceOffset = this.titleScrollOffset;
        this.bounceDirection = this.titleBounceDir;
        bounceTitle(paramInt, this.headerFont.stringWidth(lines[0]), this.titleTextWidth - 10);
        this.titleScrollOffset = this.bounceOffset;
        this.titleBounceDir = this.bounceDirection;
        this.titleTimeAccum = this.timeAccumulator;
      }
    }
    for (int i = 0; i < this.itemCount; i++)
    {
      if ((this.itemSprites[i] != null) && (this.itemSprites[i] != null)) {
        this.itemSprites[i].advance(paramInt);
      }
      if ((this.itemFrameSprites != null) && (this.itemFrameSprites[i] != null)) {
        this.itemFrameSprites[i].advance(paramInt);
      }
      if ((this.columnSprites != null) && (this.columnSprites[i] != null)) {
        for (int j = 0; j < this.columnSprites[i].length; j++)
        {
          Sprite sprite;
          if ((sprite = this.columnSprites[i][j]) != null) {
            sprite.advance(paramInt);
          }
        }
      }
      if ((i == this.focusIndex) && (this.itemWrappedLines[i] != null))
      {
        this.timeAccumulator = this.itemTimeAccum;
        String[] arrayOfString;
        if ((arrayOfString = this.itemWrappedLines[i]) != null)
        {
          this.bounceOffset = this.itemScrollOffset;
          this.bounceDirection = this.itemBounceDir;
          bounceTitle(paramInt, getItemFont(i).stringWidth(arrayOfString[0]), this.itemTextWidths[i] - 10);
          this.itemScrollOffset = this.bounceOffset;
          this.itemBounceDir = this.bounceDirection;
        }
        this.itemTimeAccum = this.timeAccumulator;
      }
    }
    upArrow.advance(paramInt);
    downArrow.advance(paramInt);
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
  
  public final void paintAt(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (this.compact)
    {
      paramInt1 += 4;
      paramInt2 += 4;
    }
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = paramInt1;
    int i5 = paramInt2;
    int i6 = this.totalWidth;
    int i7 = this.totalHeight;
    if ((this.showBackdrop) && (clipIfVisible(i4, i5, i6, i7, paramGraphics)))
    {
      int screenWidth = MainCanvas.getScreenWidth();
      int screenHeight = MainCanvas.getPlayAreaHeight();
      fillGradient(paramGraphics, i4, i5, i6, i7, this.gradientStart, this.gradientEnd, 2);
      paramGraphics.setClip(0, 0, screenWidth, screenHeight);
      paramGraphics.setColor(2298368);
      paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
      if (GameController.titleImage != null) {
        GameController.titleImage.draw(paramGraphics, screenWidth >> 1, screenHeight >> 1);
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
        n = 0;
        i1 = 0;
        i2 = this.canvasWidth;
      }
      else
      {
        n = paramInt1;
        i1 = paramInt2;
        i2 = this.totalWidth;
      }
      i3 = this.titleAreaHeight;
    }
    if ((this.hasTitle) && (this.hasSeparator))
    {
      if ((clipIfVisible(n, i1, i2, i3, paramGraphics)) && ((this.styleId == 5) || (this.styleId == 8))) {
        fillGradient(paramGraphics, n, i1, i2, i3, this.headerGradientStart, this.headerGradientEnd, 2);
      }
      i5 += i3;
      i7 -= i3;
    }
    if ((this.styleId == 5) || (this.styleId == 8))
    {
      int screenWidth = MainCanvas.getScreenWidth();
      int boxWidth = Math.max(this.totalWidth, screenWidth * 87 / 100);
      int boxX = Math.min(paramInt1, screenWidth * 7 / 100);
      Drawing.drawTiledBox(paramGraphics, GameController.navSprites, boxX, paramInt2, boxWidth, this.totalHeight, this.gradientStart, this.gradientEnd);
    }
    if (this.compact)
    {
      if ((!this.headerInverted) && (this.hasSeparator))
      {
        i5 -= i3;
        i7 += i3;
      }
      int frameX = i4 - 4;
      int frameY = i5 - 4;
      int frameWidth = i6 + 8;
      int frameHeight = i7 + 8;
      int savedClipX = paramGraphics.getClipX();
      int savedClipY = paramGraphics.getClipY();
      int savedClipWidth = paramGraphics.getClipWidth();
      int savedClipHeight = paramGraphics.getClipHeight();
      paramGraphics.setClip(frameX, frameY, frameWidth, frameHeight);
      paramGraphics.setColor(12434963);
      paramGraphics.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
      paramGraphics.drawRect(frameX + 1, frameY + 1, frameWidth - 3, frameHeight - 3);
      paramGraphics.drawRect(frameX + 3, frameY + 3, frameWidth - 7, frameHeight - 7);
      paramGraphics.setColor(this.gradientStart);
      paramGraphics.drawRect(frameX + 2, frameY + 2, frameWidth - 5, frameHeight - 5);
      paramGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    int i8 = paramInt2;
    if (this.hasTitle)
    {
      int i9 = n + this.titleX;
      if (clipIfVisible(i9, i1, i2, this.titleAreaHeight, paramGraphics)) {
        if ((this.styleId != 5) && (this.styleId != 8)) {
          paintTitle(paramGraphics, i9, i1, i3);
        } else {
          paintTitle(paramGraphics, i9, i1, i3);
        }
      }
      i8 += this.titleAreaHeight;
    }
    paramGraphics.setClip(paramInt1, i8, this.totalWidth, this.totalHeight - this.titleAreaHeight);
    if (this.contentHeight < this.viewHeight)
    {
      if ((this.alignFlags & 0x2) != 0) {
        paramInt2 += (this.viewHeight - this.contentHeight >> 1);
      } else if ((this.alignFlags & 0x8) != 0) {
        paramInt2 += this.viewHeight - this.contentHeight;
      }
    }
    if (this.styleId == 8) {
      return;
    }
    if (this.layoutMode == 0)
    {
      for (int i9 = 0; i9 < this.itemCount; i9++)
      {
        int i10 = paramInt1 + this.contentX + this.itemLayout[(i9 << 2)];
        int i11 = this.itemLayout[((i9 << 2) + 1)] - this.scrollOffset;
        if ((this.lastKeyCode == 8) || (this.lastKeyCode == 9)) {
          i11 = this.itemLayout[((i9 << 2) + 1)] - this.scrollOffset;
        }
        int i12 = this.itemLayout[((i9 << 2) + 2)];
        int i13 = this.itemLayout[((i9 << 2) + 3)];
        if ((i11 >= 0) && (i11 + i13 <= this.viewHeight))
        {
          int i14 = i11 + (paramInt2 + this.contentY);
          if (clipIfVisible(paramInt1 + this.contentX, paramInt2 + this.contentY, this.contentWidth, this.viewHeight, paramGraphics)) {
            paintItem(paramGraphics, i9, i10, i14, i12, i13, paramInt1);
          }
        }
      }
    }
    else if (this.layoutMode == 1)
    {
      for (int i9 = 0; i9 < this.itemCount; i9++)
      {
        int i10 = this.contentX + this.itemLayout[(i9 << 2)];
        int i11 = this.contentY + this.itemLayout[((i9 << 2) + 1)] - this.scrollOffset;
        int i12 = this.itemLayout[((i9 << 2) + 2)];
        int i13 = this.itemLayout[((i9 << 2) + 3)];
        if ((i11 + i13 >= this.contentY) && (i11 < this.contentY + this.viewHeight) && (clipIfVisible(0, paramInt2 + this.contentY, MainCanvas.getScreenWidth(), this.viewHeight, paramGraphics))) {
          paintItem(paramGraphics, i9, paramInt1 + i10, paramInt2 + i11, i12, i13, paramInt1);
        }
      }
    }
    if (canScrollUp())
    {
      int i9 = paramInt1 + this.arrowX;
      int i10 = paramInt2 + this.upArrowY;
      int i11 = i9 - (upArrow.getFrameWidth() >> 1);
      int i12 = i10 - (upArrow.getFrameHeight() >> 1);
      paramGraphics.setClip(i, j, k, m);
      upArrow.draw(paramGraphics, i11 + upArrow.getOriginX(), i12 + upArrow.getOriginY());
    }
    if (canScrollDown())
    {
      int i9 = paramInt1 + this.arrowX;
      int i10 = paramInt2 + this.downArrowY;
      int i11 = i9 - (downArrow.getFrameWidth() >> 1);
      int i12 = i10 - (downArrow.getFrameHeight() >> 1);
      paramGraphics.setClip(i, j, k, m);
      downArrow.draw(paramGraphics, i11 + downArrow.getOriginX(), i12 + downArrow.getOriginY());
    }
    paramGraphics.setClip(i, j, k, m);
    this.lastPaintX = paramInt1;
    this.lastPaintY = paramInt2;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    paintAt(paramGraphics, this.drawX, this.drawY);
  }
  
  public final void handleKey(int paramInt1, int paramInt2)
  {
    int i = -1;
    if (!this.eventPending) {
      switch (paramInt2)
      {
      case 0: 
      {
        int key = MainCanvas.mapKeyCode(paramInt1);
        if ((this.layoutMode == 0) && (this.focusIndex != -1) && (this.itemStates[this.focusIndex] == 5))
        {
          int previous = this.itemCurrentFrame[this.focusIndex];
          if (key == 52) {
            this.itemCurrentFrame[this.focusIndex] -= 1;
          } else if (key == 54) {
            this.itemCurrentFrame[this.focusIndex] += 1;
          }
          this.itemCurrentFrame[this.focusIndex] = ((this.itemCurrentFrame[this.focusIndex] + this.itemFrameCount[this.focusIndex]) % this.itemFrameCount[this.focusIndex]);
          if (this.itemCurrentFrame[this.focusIndex] != previous) {
            i = 1;
          }
        }
        if (key == 53)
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
            paramInt1 = this.softKeyCodes[0];
          }
          break;
        }
        if (key == 50)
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
        if (key == 56)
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
      case 3: 
        if (this.layoutMode == 0)
        {
          if (paramInt1 == this.softKeyCodes[1]) {
            i = 0;
          }
          if ((this.focusIndex != -1) && (paramInt1 == this.softKeyCodes[0]))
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
    if (i != -1)
    {
      this.eventPending = true;
      this.pendingEvent[0] = i;
      if (i == 1)
      {
        this.pendingEvent[1] = this.itemActions[this.focusIndex];
        return;
      }
      this.pendingEvent[1] = paramInt1;
    }
  }
  
  public final void handlePointer(int paramInt1, int paramInt2, int paramInt3)
  {
    paramInt1 -= this.lastPaintX;
    paramInt2 -= this.lastPaintY;
    if (paramInt3 == 0)
    {
      if (this.contentHeight > this.viewHeight)
      {
        if ((paramInt1 >= this.arrowX - upArrow.getFrameWidth() - 4) && (paramInt1 < this.arrowX + upArrow.getFrameWidth() + 4) && (paramInt2 >= this.upArrowY - upArrow.getFrameHeight() - 4) && (paramInt2 < this.upArrowY + upArrow.getFrameHeight() + 4))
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
            this.scrollState = 1;
          }
          return;
        }
        if ((paramInt1 >= this.arrowX - downArrow.getFrameWidth() - 4) && (paramInt1 < this.arrowX + downArrow.getFrameWidth() + 4) && (paramInt2 >= this.downArrowY - downArrow.getFrameHeight() - 4) && (paramInt2 < this.downArrowY + downArrow.getFrameHeight() + 4))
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
        int i = this.visibleRowCount * this.rowHeight;
        if ((paramInt1 >= this.contentX) && (paramInt1 < this.contentX + this.contentWidth) && (paramInt2 >= this.contentY) && (paramInt2 < this.contentY + i)) {
          for (int j = 0; j < this.itemCount; j++)
          {
            int k = this.contentY + this.itemLayout[((j << 2) + 1)] - this.scrollOffset;
            if ((this.lastKeyCode == 8) || (this.lastKeyCode == 9)) {
              k = this.contentY + this.itemLayout[((j << 2) + 1)] - this.scrollOffset;
            }
            int m = this.itemLayout[((j << 2) + 3)];
            if ((paramInt2 >= k) && (paramInt2 < k + m))
            {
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
    else if (paramInt3 == 1)
    {
      this.scrollDirection = 0;
    }
  }
  
  public final void focusItem(int paramInt)
  {
    this.focusIndex = findNextFocus(paramInt - 1);
    if (this.focusIndex == -1) {
      return;
    }
    this.itemTimeAccum = 0;
    this.itemScrollOffset = 0;
    this.itemBounceDir = 0;
    if (this.contentHeight > this.viewHeight)
    {
      int i = this.scrollOffset / this.rowHeight;
      int j = this.contentHeight / this.rowHeight;
      int k = this.itemLayout[((paramInt << 2) + 1)] / this.rowHeight;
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
  
  public static void fillGradient(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    if (paramInt5 != paramInt6)
    {
      int i = paramInt5 >> 16 & 0xFF;
      int j = paramInt5 >> 8 & 0xFF;
      int k = paramInt5 & 0xFF;
      int m = (paramInt6 >> 16 & 0xFF) - i;
      int n = (paramInt6 >> 8 & 0xFF) - j;
      int i1 = (paramInt6 & 0xFF) - k;
      for (int i2 = 0; i2 < paramInt4; i2 += paramInt7)
      {
        if (i2 + paramInt7 > paramInt4) {
          paramInt7 = paramInt4 - i2;
        }
        paramGraphics.setColor(i + i2 * m / (paramInt4 - 1), j + i2 * n / (paramInt4 - 1), k + i2 * i1 / (paramInt4 - 1));
        paramGraphics.fillRect(paramInt1, paramInt2 + i2, paramInt3, paramInt7);
      }
    }
    else
    {
      paramGraphics.setColor(paramInt5);
      paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    }
  }
  
  public static String[] wrapTextWithFont(String paramString, BitmapFont paramFont, int paramInt)
  {
    measuringFont = paramFont;
    return wrapText(paramString, paramInt, 0, 0);
  }
  
  private BitmapFont getItemFont(int paramInt)
  {
    return (this.itemFonts != null) && (this.itemFonts[paramInt] != null) ? this.itemFonts[paramInt] : this.defaultFont;
  }
  
  private void bounceTitle(int paramInt1, int paramInt2, int paramInt3)
  {
    int i;
    if ((i = paramInt2 - paramInt3) <= 0)
    {
      this.bounceOffset = 0;
      return;
    }
    i += 25;
    this.timeAccumulator -= paramInt1;
    while (this.timeAccumulator < 0)
    {
      if (this.bounceDirection == 1) {
        this.bounceOffset += 1;
      } else {
        this.bounceOffset -= 1;
      }
      if (this.bounceOffset > i)
      {
        this.bounceOffset = i;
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
  
  private void paintTitle(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = this.titleTextWidth;
    int j = this.titleIconWidth;
    paintItemImage(paramGraphics, -2, paramInt1, paramInt2, j, paramInt3);
    if (this.titleLines != null)
    {
      paramGraphics.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
      if ((this.styleId != 5) && (this.styleId != 8))
      {
        LevelMenu.paintIconRow(paramGraphics, GameController.iconSprites, paramInt1, paramInt2, j + i, paramInt3);
      }
      else
      {
        int k = MainCanvas.getScreenWidth();
        LevelMenu.paintIconRow(paramGraphics, GameController.cursorSprites, k * 7 / 100, paramInt2, k * 87 / 100, paramInt3);
      }
    }
    paintItemText(paramGraphics, -2, paramInt1 + j, paramInt2, i, paramInt3);
  }
  
  private void paintItem(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = this.itemTextWidths[paramInt1];
    int j = this.itemWidths[paramInt1];
    if ((this.layoutMode == 1) && (i > 0)) {
      j = 0;
    }
    if (((this.layoutMode == 0) && (paramInt1 == this.focusIndex)) || ((this.focusIndex == paramInt1) && (this.itemStates[paramInt1] == 6)) || ((this.layoutMode == 1) && (paramInt1 == this.focusIndex)))
    {
      if (GameController.buttonSprites != null)
      {
        if (this.layoutMode == 1)
        {
          if (((this.scrollOffset == 0) && (this.focusIndex == 0)) || ((this.scrollOffset >= this.contentHeight - this.viewHeight) && (this.focusIndex == this.itemCount - 1))) {
            paramGraphics.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
          }
          LevelMenu.paintIconRow(paramGraphics, GameController.buttonSprites, paramInt6 + this.contentX, paramInt3 + 1, this.contentX + this.contentWidth, paramInt5);
        }
        else
        {
          paramGraphics.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
          LevelMenu.paintIconRow(paramGraphics, GameController.buttonSprites, paramInt6 + this.contentX, paramInt3, this.contentX + this.contentWidth, paramInt5);
        }
      }
      else
      {
        paramGraphics.setColor(this.highlightColor);
        paramGraphics.fillRect(paramInt6 + this.contentX, paramInt3 - 1, this.contentWidth, paramInt5);
      }
    }
    // blink pattern: alternating visible/hidden durations
    boolean bool = false;
    int[] pattern;
    if ((this.blinkPattern != null) && ((pattern = this.blinkPattern[paramInt1]) != null))
    {
      int total = 0;
      for (int k = 0; k < pattern.length; k++) {
        total += pattern[k];
      }
      int phase = this.animationTick % total;
      int end = 0;
      for (int k = 0; k < pattern.length; k++)
      {
        end += pattern[k];
        if (phase < end)
        {
          bool = (k & 0x1) == 1;
          break;
        }
      }
    }
    if (bool) {
      return;
    }
    if (this.itemStates[paramInt1] == 6)
    {
      int[] arrayOfInt1 = this.columnWidths[paramInt1];
      int[] arrayOfInt2 = this.columnRowHeights[paramInt1];
      int[] aligns = this.columnAlign[paramInt1];
      int columns = arrayOfInt1.length;
      int rows = arrayOfInt2.length;
      int i4 = paramInt3;
      int cell = 0;
      for (int i5 = 0; i5 < rows; i5++)
      {
        int i6 = arrayOfInt2[i5] - 1;
        int i7 = paramInt2 + 5;
        int i8 = 0;
        while (i8 < columns)
        {
          int i9 = arrayOfInt1[i8] - 6;
          int i10 = aligns[i8];
          int i11 = i7 + 3;
          int i12 = i4;
          if ((this.columnSprites[paramInt1] != null) && (this.columnSprites[paramInt1][cell] != null))
          {
            Sprite sprite = this.columnSprites[paramInt1][cell];
            if ((i10 & 0x1) != 0) {
              i11 += i9 - sprite.getFrameWidth() >> 1;
            } else if ((i10 & 0x4) != 0) {
              i11 += i9 - sprite.getFrameWidth();
            }
            if ((i10 & 0x2) != 0) {
              i12 += i6 - sprite.getFrameHeight() >> 1;
            } else if ((i10 & 0x8) != 0) {
              i12 += i6 - sprite.getFrameHeight();
            }
            sprite.draw(paramGraphics, i11 + sprite.getOriginX(), i12 + sprite.getOriginY());
          }
          else if ((this.columnImages[paramInt1] != null) && (this.columnImages[paramInt1][cell] != null))
          {
            Image localImage = this.columnImages[paramInt1][cell];
            if ((i10 & 0x1) != 0) {
              i11 += i9 - localImage.getWidth() >> 1;
            } else if ((i10 & 0x4) != 0) {
              i11 += i9 - localImage.getWidth();
            }
            if ((i10 & 0x2) != 0) {
              i12 += i6 - localImage.getHeight() >> 1;
            } else if ((i10 & 0x8) != 0) {
              i12 += i6 - localImage.getHeight();
            }
            paramGraphics.drawImage(localImage, i11, i12, 20);
          }
          else if ((this.columnWrapped[paramInt1] != null) && (this.columnWrapped[paramInt1][cell] != null))
          {
            String[] arrayOfString;
            int i13 = (arrayOfString = this.columnWrapped[paramInt1][cell]).length * this.itemLineHeight;
            if ((i10 & 0x2) != 0) {
              i12 += i6 - i13 >> 1;
            } else if ((i10 & 0x8) != 0) {
              i12 += i6 - i13;
            }
            for (int s = 0; s < arrayOfString.length; s++)
            {
              String str = arrayOfString[s];
              int i15 = i11;
              if ((i10 & 0x5) != 0)
              {
                int i14 = this.itemFont.stringWidth(str);
                if ((i10 & 0x1) != 0) {
                  i15 += i9 - i14 >> 1;
                } else if ((i10 & 0x4) != 0) {
                  i15 += i9 - i14;
                }
              }
              this.itemFont.drawString(paramGraphics, str, i15, i12, 20);
              i12 += this.itemLineHeight;
            }
          }
          i7 += arrayOfInt1[i8];
          i8++;
          cell++;
        }
        i4 += arrayOfInt2[i5];
      }
      return;
    }
    int imageX = paramInt2;
    int textX = paramInt2 + j;
    if ((this.alignFlags & 0x4) != 0) {
      if (this.layoutMode == 0)
      {
        textX = paramInt2 + paramInt4 - i - j;
        imageX = textX + i;
      }
      else
      {
        textX = paramInt2;
        imageX = paramInt2 + paramInt4 - this.itemWidths[paramInt1];
      }
    }
    paintItemImage(paramGraphics, paramInt1, imageX, paramInt3, this.itemWidths[paramInt1], paramInt5);
    paintItemText(paramGraphics, paramInt1, textX, paramInt3, i, paramInt5);
    if (this.itemStates[paramInt1] == 5)
    {
      int optionWidth = this.itemTextOffsets[paramInt1];
      int frameWidth = this.itemImageWidths[paramInt1];
      int x = paramInt2 + paramInt4 - optionWidth - frameWidth;
      if ((this.alignFlags & 0x4) != 0) {
        x = paramInt2;
      }
      int frame = this.itemCurrentFrame[paramInt1];
      if (this.itemFrameImages[paramInt1] != null)
      {
        Image localImage;
        if ((localImage = this.itemFrameImages[paramInt1][frame]) != null) {
          paramGraphics.drawImage(localImage, x + (frameWidth >> 1), paramInt3 + (paramInt5 >> 1), 3);
        }
      }
      else if (this.itemFrameSprites[paramInt1] != null)
      {
        Sprite sprite = this.itemFrameSprites[paramInt1];
        if (frame != sprite.getFrameIndex()) {
          sprite.setMode(frame, -2, true);
        }
        sprite.draw(paramGraphics, x + sprite.getOriginX() + (frameWidth - sprite.getFrameWidth() >> 1), paramInt3 + sprite.getOriginY() + (paramInt5 - sprite.getFrameHeight() >> 1));
      }
      if (this.itemOptions[paramInt1] != null)
      {
        BitmapFont font = getItemFont(paramInt1);
        int fontHeight = font.getHeight();
        String str1;
        if ((str1 = this.itemOptions[paramInt1][frame]) != null) {
          font.drawString(paramGraphics, str1, x + frameWidth + 5, paramInt3 + (paramInt5 - fontHeight >> 1), 20);
        }
      }
    }
  }
  
  private void paintItemImage(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    int k = paramInt1 == -2 ? 1 : 0;
    int m = 0;
    int n = 0;
    int i1 = 0;
    int i2 = 0;
    if (k != 0)
    {
      m = paramGraphics.getClipX();
      n = paramGraphics.getClipY();
      i1 = paramGraphics.getClipWidth();
      i2 = paramGraphics.getClipHeight();
      paramGraphics.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getPlayAreaHeight());
    }
    int i5;
    if ((k == 0) && (this.layoutMode != 1))
    {
      if (this.itemVariants[paramInt1] == 0) {
        i5 = this.focusIndex == paramInt1 ? 1 : 0;
      } else {
        i5 = 2;
      }
      if ((this.itemStates[paramInt1] == 5) && (this.itemCurrentFrame[paramInt1] == 0)) {
        i5 = 3;
      }
    }
    else
    {
      i5 = 0;
    }
    Image localImage = null;
    if (k != 0) {
      localImage = this.titleIcon;
    } else if (this.itemImages[paramInt1] != null) {
      localImage = this.itemImages[paramInt1][i5];
    }
    if (localImage != null)
    {
      int i3 = paramInt2 + (paramInt4 - localImage.getWidth() >> 1);
      int i4 = paramInt3;
      if ((k == 0) && (this.layoutMode != 0))
      {
        if ((this.itemWrappedLines[paramInt1] != null) && (this.itemWrappedLines[paramInt1].length > this.itemRowCounts[paramInt1]))
        {
          int i6 = this.itemRowCounts[paramInt1] * (this.itemLineHeight + 1) - 1;
          if (localImage.getHeight() > i6) {
            i6++;
          }
          i4 += i6 - localImage.getHeight() >> 1;
        }
      }
      else {
        i4 += paramInt5 - localImage.getHeight() >> 1;
      }
      paramGraphics.drawImage(localImage, i3, i4, 20);
    }
    Sprite sprite;
    if (k != 0) {
      sprite = this.titleSprite;
    } else {
      sprite = this.itemSprites[paramInt1];
    }
    if (sprite != null)
    {
      if (i5 != sprite.getFrameIndex()) {
        sprite.setMode(i5, -2, true);
      }
      int i3 = paramInt2 + (paramInt4 - sprite.getFrameWidth() >> 1);
      int i4 = paramInt3;
      if ((k == 0) && (this.layoutMode != 0))
      {
        if ((this.itemWrappedLines[paramInt1] != null) && (this.itemWrappedLines[paramInt1].length > this.itemRowCounts[paramInt1]))
        {
          int i6 = this.itemRowCounts[paramInt1] * (this.itemLineHeight + 1) - 1;
          if (sprite.getFrameHeight() > i6) {
            i6++;
          }
          i4 += i6 - sprite.getFrameHeight() >> 1;
        }
      }
      else {
        i4 += paramInt5 - sprite.getFrameHeight() >> 1;
      }
      sprite.draw(paramGraphics, i3 + sprite.getOriginX(), i4 + sprite.getOriginY());
    }
    if (k != 0) {
      paramGraphics.setClip(m, n, i1, i2);
    }
  }
  
  private void paintItemText(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    String[] arrayOfString;
    if (paramInt1 == -2) {
      arrayOfString = this.titleLines;
    } else {
      arrayOfString = this.itemWrappedLines[paramInt1];
    }
    if (arrayOfString != null)
    {
      paramInt2 += 5;
      int i = this.itemLineHeight;
      BitmapFont font = this.itemFont;
      if (paramInt1 == -2)
      {
        i = this.headerFontHeight;
        font = this.headerFont;
      }
      else if (this.layoutMode == 0)
      {
        font = getItemFont(paramInt1);
        i = font.getHeight();
      }
      if ((paramInt1 != -2) && (this.layoutMode == 1))
      {
        // multi-line text: draw only the lines inside the current clip
        int k = i + 1;
        int m = paramInt3;
        int n = paramGraphics.getClipY();
        int i1 = paramGraphics.getClipHeight();
        int i2 = 0;
        if (m < n) {
          i2 = (n - m) / k;
        }
        int i3 = n + i1 - (m + i2 * k);
        int i4 = Math.min(i2 + (i3 == 0 ? 0 : (i3 - 1) / k + 1), this.itemWrappedLines[paramInt1].length);
        int i5 = 0;
        int i6 = 0;
        if (this.layoutMode == 1)
        {
          i5 = this.itemWidths[paramInt1];
          i6 = this.itemRowCounts[paramInt1];
        }
        int i8 = this.alignFlags;
        for (int i9 = i2; i9 < i4; i9++)
        {
          String str = this.itemWrappedLines[paramInt1][i9];
          int i10 = paramInt2;
          int i11 = m + k * i9;
          if (i9 < i6)
          {
            if ((i8 & 0x4) != 0) {
              i10 += paramInt4 - font.stringWidth(str) - 5 - i5;
            } else {
              i10 += i5;
            }
          }
          else if ((i8 & 0x1) != 0) {
            i10 += (paramInt4 - font.stringWidth(str) >> 1) - 5;
          } else if ((i8 & 0x4) != 0) {
            i10 += paramInt4 - font.stringWidth(str) - 5;
          }
          font.drawString(paramGraphics, str, i10, i11, 20);
        }
      }
      else
      {
        int textY = paramInt3 + (paramInt5 - i >> 1);
        int k = font.stringWidth(arrayOfString[0]);
        int j = k <= paramInt4 - 10 ? 1 : 0;
        int n = paramGraphics.getClipX();
        int i2 = paramGraphics.getClipY();
        int i4 = paramGraphics.getClipWidth();
        int i6 = paramGraphics.getClipHeight();
        if (j == 0)
        {
          // text too wide: clip it and scroll it by the marquee offset
          int right = n + i4;
          int bottom = i2 + i6;
          int left = Math.max(n, paramInt2);
          int top = Math.max(i2, paramInt3);
          paramGraphics.setClip(left, top, Math.max(left, Math.min(right, paramInt2 + (paramInt4 - 10))) - left, Math.max(top, Math.min(bottom, paramInt3 + paramInt5)) - top);
          if (paramInt1 == -2)
          {
            if (this.titleScrollOffset >= 0) {
              paramInt2 -= Math.min(k - (this.titleTextWidth - 10), this.titleScrollOffset);
            }
          }
          else if ((paramInt1 == this.focusIndex) && (this.itemScrollOffset >= 0)) {
            paramInt2 -= Math.min(k - (this.itemTextWidths[paramInt1] - 10), this.itemScrollOffset);
          }
        }
        font.drawString(paramGraphics, arrayOfString[0], paramInt2, textY, 20);
        paramGraphics.setClip(n, i2, i4, i6);
      }
    }
  }
  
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
  
  private int findNextFocus(int paramInt)
  {
    if (this.itemCount == 0) {
      return -1;
    }
    int i = this.itemCount;
    do
    {
      paramInt = (paramInt + 1) % this.itemCount;
      int j = i;
      i--;
      if (j <= 0) {
        return -1;
      }
    } while (!isFocusable(paramInt));
    return paramInt;
  }
  
  private int findPrevFocus(int paramInt)
  {
    if (this.itemCount == 0) {
      return -1;
    }
    if (paramInt == -1) {
      paramInt = 0;
    }
    int i = this.itemCount;
    do
    {
      paramInt = (paramInt + this.itemCount - 1) % this.itemCount;
      int j = i;
      i--;
      if (j <= 0) {
        return -1;
      }
    } while (!isFocusable(paramInt));
    return paramInt;
  }
  
  private boolean isFocusable(int paramInt)
  {
    return (this.itemStates[paramInt] == 0) || (this.itemStates[paramInt] == 5);
  }
  
  private static String[] wrapText(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    char[] arrayOfChar = { '.', '/' };
    BitmapFont font = measuringFont;
    int maxWidth = paramInt1 - ((font.image == null) && (font.shadow) ? 2 : 0);
    int start = 0;
    int end = 0;
    int length = paramString.length();
    Vector localVector = new Vector();
    int lineCount = 0;
    if (paramString.length() == 0) {
      localVector.addElement(paramString);
    }
    while (end < length)
    {
      if ((end = paramString.indexOf("\\n", start)) == -1) {
        end = length;
      }
      boolean bool = false;
      while (!bool)
      {
        int pos = start;
        int width = 0;
        int lastSpace = -1;
        int limit = maxWidth;
        // the first paramInt3 lines are indented by paramInt2
        if (lineCount < paramInt3) {
          limit -= paramInt2;
        }
        while ((width <= limit) && (pos < end))
        {
          char c = paramString.charAt(pos);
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
        if ((pos == end) && (width <= limit))
        {
          bool = true;
        }
        else if (lastSpace != -1)
        {
          pos = lastSpace - 1;
        }
        else
        {
          // no space: break after the last '.' or '/' if there is one
          pos--;
          boolean found = false;
          for (int k = pos; (k > start) && (!found); k--)
          {
            char c = paramString.charAt(k);
            int m = arrayOfChar.length;
            while ((--m >= 0) && (!found)) {
              if (c == arrayOfChar[m])
              {
                pos = k + 1;
                found = true;
              }
            }
          }
        }
        localVector.addElement(paramString.substring(start, pos));
        lineCount++;
        if ((bool) && (pos < length)) {
          pos += 2;
        } else if (lastSpace != -1) {
          pos++;
        }
        start = pos;
      }
    }
    String[] arrayOfString = new String[localVector.size()];
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = ((String)localVector.elementAt(i));
    }
    measuringFont = null;
    return arrayOfString;
  }
  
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
  
  private boolean clipIfVisible(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Graphics paramGraphics)
  {
    if ((paramInt1 < 0 + this.canvasWidth) && (paramInt1 + paramInt3 > 0) && (paramInt2 < 0 + this.canvasHeight) && (paramInt2 + paramInt4 > 0))
    {
      paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
      return true;
    }
    return false;
  }
  
  public final void scrollToItem(int paramInt)
  {
    focusItem(paramInt);
    this.focusIndex = paramInt;
    if (this.contentHeight - this.viewHeight > 0) {
      this.scrollOffset = (paramInt * (this.contentHeight - this.viewHeight) / (this.itemCount - 1));
    }
  }
}
