/*
 * Draws the menu and text screens of a canvas: bordered panels, a footer bar with two button
 * labels, scrolling titles and a ticker, a volume bar, list and detail pages, counters, banners
 * and speech bubbles. Text comes from the texts array by index. Long strings are word-wrapped by
 * layoutString or layoutStringAt into the fixed pageText buffer, which drawPage then paints row by
 * row. Panel geometry is recomputed on each call from the canvas size and font, and drawPanelRect
 * returns the y below its title and icon row, which callers use as the top of their content.
 * Selection, scroll and marquee state lives in fields that input methods change and the next paint
 * reads, and several draw methods save and restore the clip through one static slot shared by all
 * instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract, so a subclass supplies the canvas behaviour; font, selectedFont, texts, gameData and
 * the other public fields a draw method reads must be set before that method runs.
 */
public abstract class ScreenFrame extends KeyBufferCanvas {
   private int pageCount;
   /**
    * Wrapped text as [page][line][char]: each page holds up to 100 rows of 60 chars, and a row
    * shorter than 60 is ended by a 0 char.
    */
   private char[][][] pageText;
   /**
    * Row count per page from the last layout call; slot 0 holds -1 after layoutStringAt was given
    * a page index out of range.
    */
   private int[] linesPerPage;
   public MenuItem font;
   public MenuItem selectedFont;
   public MenuItem highlightFont;
   public MenuItem numberFont;
   public Sprite header;
   public GameData gameData;
   public final int[] iconIds;
   public byte flag;
   public int alpha;
   public final int barWidth;
   public String[] texts;
   public Image frameImage;
   public Image bannerImage;
   public final int[] anchorCodes;
   /**
    * One clip slot shared by every instance and every call, so a nested saveClip replaces the
    * value an outer caller saved.
    */
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   public int cursorY;
   private int[] imageIds;
   private Image iconImage;
   private Image arrowImage;
   private Image arrowEndImage;
   public int[] secondaryIds;
   public int[] footerIds;
   public int[] closeIds;
   public int[] activeIds;
   public int topMargin;
   public int[] menuIds;
   public int[] levelIds;
   public int[] itemIds;
   private int segmentSize;
   private int barOffset;
   private int barStartX;
   private int maxLabelWidth;
   private int barSectionWidth;
   private int labelWidth;
   private int sectionWidth;
   public int selectedIndex;
   public int stage;
   public int subStage;
   public int scrollY;
   public int scrollTarget;
   public int totalLines;
   public int maxScroll;
   public int scrollIndex;
   private int endY;
   public int visibleLines;
   public int firstVisible;
   public int slideX;
   public int lastValue;
   public int slideMax;
   /**
    * Marquee shift in pixels for slots 0 and 1; it goes negative as a long text moves left, and
    * stepOffset puts it back to 0.
    */
   private int[] scrollOffsets;
   /**
    * X of the trailing copy of a scrolling text, computed during paint so the copy follows the
    * first one in.
    */
   private int[] targetX;
   private int centerX;
   /**
    * Measured text width per marquee slot, read by stepOffset and getMaxOffset to tell how far the
    * text must travel.
    */
   private int[] textWidths;
   private int selectedWidth;
   /**
    * Pause in milliseconds per marquee slot; decreaseWait counts it down and stepOffset refills it
    * to 1500 on each reset.
    */
   public int[] waitTimers;
   private int listTop;
   private int listBottom;
   private int listHeight;

   /**
    * Sets the defaults, then loads every id in imageIds in one call before keeping references to
    * images 21, 22 and 23.
    */
   public ScreenFrame() {
      this.pageCount = 1;
      // Starts with one page of 100 rows by 60 chars, the same shape setPageCount allocates.
      this.pageText = new char[this.pageCount][100][60];
      this.linesPerPage = new int[this.pageCount];
      this.font = null;
      this.selectedFont = null;
      this.highlightFont = null;
      this.numberFont = null;
      this.header = null;
      this.gameData = null;
      this.iconIds = new int[]{105};
      this.flag = 0;
      this.alpha = 255;
      this.barWidth = FixedMath.div(262144, 655360);
      this.texts = null;
      this.frameImage = null;
      this.bannerImage = null;
      this.anchorCodes = new int[]{6, 68};
      this.cursorY = 0;
      this.imageIds = new int[]{21, 24, 25, 22, 23};
      this.iconImage = null;
      this.arrowImage = null;
      this.arrowEndImage = null;
      this.secondaryIds = new int[]{69, 61};
      this.footerIds = new int[]{61, 54, 68};
      this.closeIds = new int[]{61};
      // activeIds refers to the same array as closeIds, so a change made through either field is
      // seen through both.
      this.activeIds = this.closeIds;
      this.topMargin = 64;
      this.menuIds = new int[]{112, 114, 116, 113, 115, 117};
      this.levelIds = new int[]{186, 188, 192, 194, 196, 198, 200, 204, 206, 209};
      this.segmentSize = 6;
      this.barOffset = 0;
      this.barStartX = 0;
      this.maxLabelWidth = 0;
      this.barSectionWidth = 0;
      this.labelWidth = 0;
      this.sectionWidth = 0;
      this.selectedIndex = 0;
      this.stage = -1;
      this.subStage = -1;
      this.scrollY = 0;
      this.scrollTarget = 0;
      this.totalLines = 0;
      this.maxScroll = 0;
      this.scrollIndex = 0;
      this.endY = 0;
      this.firstVisible = 0;
      // Uses the canvas width at construction time; a later size change does not update slideX.
      this.slideX = this.getWidth() >> 1;
      this.lastValue = 0;
      this.slideMax = 0;
      this.scrollOffsets = new int[2];
      this.targetX = new int[2];
      this.textWidths = new int[2];
      this.selectedWidth = 0;
      this.waitTimers = new int[]{1500, 1500};
      this.listTop = 0;
      this.listBottom = 0;
      this.listHeight = 0;
      ResourceLoader.loadImages(this.imageIds, false);
      this.iconImage = ResourceLoader.getImage(21);
      this.arrowImage = ResourceLoader.getImage(22);
      this.arrowEndImage = ResourceLoader.getImage(23);
   }

   /**
    * Copies the current clip into the static slot; restoreClip puts it back, so the two must be
    * paired around code that changes the clip.
    */
   public static void saveClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
   }

   public static void restoreClip(Graphics g) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Resets the clip to the whole canvas before the black fill, so a clip left from earlier
    * drawing cannot mask part of the screen.
    */
   public final void clearAndPaint(Graphics g) {
      g.setColor(0);
      int w = this.getWidth();
      int h = this.getHeight();
      g.setClip(0, 0, w, h);
      g.fillRect(0, 0, w, h);
      this.paintFrame(g);
   }

   public final void paintFrame(Graphics g) {
      int w = this.getWidth();
      int h = this.getHeight();
      // Box side is three quarters of the smaller canvas side: on 240 by 320, 120 plus 60 gives
      // 180, centered on the canvas.
      int size = Math.min(w, h) >> 1;
      size += size >> 1;
      if (this.header != null) {
         this.drawPanelBox(g, w - size >> 1, h - size >> 1, size, size);
         int y = h - this.header.getHeight() >> 1;
         // Centers the header sprite both ways; texts[0] is then drawn just under its bottom edge
         // with anchor 17, which is HCENTER|TOP.
         this.header.setScroll(this.getWidth() - this.header.getWidth() >> 1, y);
         this.header.paint(g);
         if (this.font != null && this.texts != null) {
            this.drawTextLine(g, 0, this.font, this.getWidth() >> 1, y + this.header.getHeight(), 17);
         }
      }
   }

   public static void drawText(Graphics g, String text, MenuItem font, int x, int y, int anchor) {
      font.drawString(g, text, x, y, anchor);
   }

   /**
    * Indexes texts directly, so texts must be set and lineIndex must lie within it.
    */
   public final void drawTextLine(Graphics g, int lineIndex, MenuItem font, int x, int y, int anchor) {
      font.drawString(g, this.texts[lineIndex], x, y, anchor);
   }

   public final void drawTextAt(Graphics g, MenuItem font, int lineHeight, int x, int y, int anchor) {
      this.drawPage(g, 0, font, lineHeight, x, y, anchor);
   }

   /**
    * Paints the rows stored for one page, lineHeight apart from y downward; an index out of range
    * or a page with no rows draws nothing.
    */
   public final void drawPage(Graphics g, int pageIndex, MenuItem font, int lineHeight, int x, int y, int anchor) {
      if (pageIndex < this.pageCount && pageIndex >= 0 && this.linesPerPage[pageIndex] > 0) {
         int savedClipX = g.getClipX();
         int savedClipY = g.getClipY();
         int savedClipWidth = g.getClipWidth();
         int savedClipHeight = g.getClipHeight();
         int lineY = y;
         int visibleTop = g.getClipY();
         int visibleHeight = g.getClipHeight();
         int fontHeight = font.height;

         // With y 100, lineHeight 14 and a clip from 100 to 150, rows at 100 to 142 are drawn; the
         // row at 170 is past the clip and ends the loop.
         for(int i = 0; i < this.linesPerPage[pageIndex]; ++i) {
            // only lines touching the clip area are drawn
            if (lineY + fontHeight > visibleTop && lineY - fontHeight < visibleTop + visibleHeight) {
               font.drawChars(g, this.pageText[pageIndex][i], 0, 60, x, lineY, anchor);
            }

            // Once a row starts more than a font height below the clip, every later row does too,
            // so the method returns at once.
            if (lineY - fontHeight > visibleTop + visibleHeight) {
               return;
            }

            lineY += lineHeight;
         }

         g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
   }

   /**
    * Width in pixels of texts[index] in the given font, the value the layout code compares against
    * panel widths.
    */
   public final int textWidthOfLine(int index, MenuItem font) {
      return measureText(this.texts[index], font);
   }

   public static int measureText(String text, MenuItem font) {
      return font.stringWidth(text);
   }

   public final void drawSprite(Graphics g, Sprite sprite, int x, int y, int anchor) {
      // Converts the anchor into a top-left corner because the sprite is positioned by its
      // top-left scroll point, not by an anchor.
      int[] pos = anchorPosition(x, y, sprite.getWidth(), sprite.getHeight(), anchor);
      sprite.setScroll(pos[0], pos[1]);
      sprite.paint(g);
   }

   /**
    * Turns an anchored point into a top-left corner; LEFT, TOP and BASELINE need no shift.
    * Example: anchor 3 (HCENTER|VCENTER) at 100,50 for a 40 by 20 box gives 80,40.
    */
   public static int[] anchorPosition(int x, int y, int width, int height, int anchor) {
      int[] result = {x, y};
      if ((anchor & Graphics.HCENTER) != 0) {
         result[0] -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         result[0] -= width;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         result[1] -= height >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         result[1] -= height;
      }

      return result;
   }

   public final int layoutText(int lineIndex, MenuItem font, int maxWidth) {
      return this.layoutString(this.texts[lineIndex], font, maxWidth);
   }

   public final int layoutTextAt(int lineIndex, int pageIndex, MenuItem font, int maxWidth) {
      return this.layoutStringAt(this.texts[lineIndex], pageIndex, font, maxWidth);
   }

   /**
    * Lays text out as the only page and returns its row count; any other pages are dropped by
    * setPageCount(1).
    */
   public final int layoutString(String text, MenuItem font, int maxWidth) {
      // If there is already one page nothing is reallocated, and old rows are overwritten only as
      // far as the new text reaches.
      this.setPageCount(1);
      this.linesPerPage[0] = this.wrapChars(text.toCharArray(), 0, 0, text.length(), font, maxWidth, 0);
      return this.linesPerPage[0];
   }

   public final int layoutStringAt(String text, int pageIndex, MenuItem font, int maxWidth) {
      if (pageIndex >= this.pageCount || pageIndex < 0) {
         // A bad page index stores -1 in slot 0, not in the requested slot, and returns -1.
         return this.linesPerPage[0] = -1;
      } else {
         this.linesPerPage[pageIndex] = this.wrapChars(text.toCharArray(), pageIndex, 0, text.length(), font, maxWidth, 0);
         return this.linesPerPage[pageIndex];
      }
   }

   /**
    * Splits chars[offset, offset+length) into rows no wider than maxWidth, written into
    * pageText[pageIndex] from row startLine. A row may break at a space (dropped), a '|' (dropped,
    * and it always ends the row), a '-' or '/' (kept at the row end) or at the last char, and a
    * word with no break inside the width is cut. Each pass writes one row; the final pass starts
    * past the end and writes an empty row, so lineCount - 1 is returned. Example: "ab cd" that
    * fits gives row 0 "ab cd", then an empty row, and returns 1.
    */
   private int wrapChars(char[] chars, int pageIndex, int offset, int length, MenuItem font, int maxWidth, int startLine) {
      int lineCount = 0;
      int currentStart = offset;
      int lineWidth = 0;
      int currentEnd = 0;
      boolean hasMore;

      do {
         int breakPoint = 0;
         boolean forceBreak = false;
         int idx = currentStart;

         // Measures chars currentStart..idx on each step; every break char met while the width
         // still fits moves currentEnd, so the last such break before the overflow wins.
         while(idx < offset + length) {
            int wordWidth;
            if ((wordWidth = font.charsWidth(chars, currentStart, idx - currentStart)) <= maxWidth) {
               if (chars[idx] == '|' || chars[idx] == ' ' || chars[idx] == '-' || idx == offset + length - 1 || chars[idx] == '/') {
                  lineWidth = wordWidth;
                  currentEnd = idx;
                  ++breakPoint;
                  // For '-', '/' and the final char the char itself stays on the row, so its width
                  // is added and currentEnd moves past it.
                  if (chars[idx] == '-' || idx == offset + length - 1 || chars[idx] == '/') {
                     lineWidth = wordWidth + font.charWidth(chars[idx]);
                     currentEnd = idx + 1;
                  }

                  // A '|' ends the row at once, even when more text would fit.
                  if (chars[idx] == '|') {
                     break;
                  }
               }

               ++idx;
               continue;
            }

            // no break point fits on this line: cut the word where it overflows
            if (breakPoint == 0) {
               // Steps back so the row ends at the last prefix that was measured as fitting.
               --idx;
               lineWidth = font.charsWidth(chars, currentStart, idx - currentStart);
               currentEnd = idx;
               forceBreak = true;
            }
            break;
         }

         // A pass that set no break leaves lineWidth at 0 and ends wrapping, except when it
         // stopped on a '|' before the last char, as with two '|' in a row; then an empty row is
         // stored and wrapping goes on.
         if (lineWidth == 0 && (currentEnd >= offset + length - 1 || chars[currentEnd] != '|')) {
            font.charsWidth(chars, currentStart, offset + length - currentStart);
            // currentEnd jumps to the end of the text, so this last row copies whatever is left
            // from currentStart, which is nothing when currentStart is already past the end.
            currentEnd = offset + length;
            hasMore = false;
         } else {
            hasMore = true;
         }

         int charIdx = 0;
         int srcIdx = currentStart;
         // Rows past the 100th are neither stored nor counted, yet the loop still runs to the end
         // of the text.
         if (startLine + lineCount < 100) {
            while(srcIdx < currentEnd) {
               this.pageText[pageIndex][startLine + lineCount][charIdx++] = chars[srcIdx++];
            }

            // The 0 marks the end of a shorter row; lineCount grows only for rows that were
            // stored.
            this.pageText[pageIndex][startLine + lineCount++][charIdx] = 0;
         }

         // Skips the break char by default: a space or '|' at currentEnd is not copied into the
         // next row.
         currentStart = currentEnd + 1;
         // currentStart was set one past the break char. After a '-', a '/' or a forced cut, the
         // char at currentEnd has not been skipped over, so step back one, unless it is the '|'
         // that ended the line.
         if (currentEnd > offset && (chars[currentEnd - 1] == '-' || chars[currentEnd - 1] == '/' || forceBreak)
               && (currentEnd >= offset + length || chars[currentEnd] != '|')) {
            --currentStart;
         }

         lineWidth = 0;
         // The next pass starts with no break found, which is what lets an empty final pass end
         // the loop.
         currentEnd = currentStart;
      } while(hasMore);

      return lineCount - 1;
   }

   public final int firstPageLineCount() {
      return this.linesPerPage[0];
   }

   public final int lineCountOf(int pageIndex) {
      // Returns -1 for an index outside the current pages instead of failing.
      return pageIndex < this.pageCount && pageIndex >= 0 ? this.linesPerPage[pageIndex] : -1;
   }

   /**
    * Sums the row counts of every page; the scroll code takes this as totalLines.
    */
   public final int countAllLines() {
      int total = 0;

      for(int i = 0; i < this.linesPerPage.length; ++i) {
         total += this.linesPerPage[i];
      }

      return total;
   }

   public final void drawCurrentPage(Graphics g) {
      this.fillScreen(g, this.alpha, 0);
   }

   /**
    * One and a half font heights, e.g. 18 for a 12 px font; it is the height of the footer and
    * ticker bars.
    */
   public final int lineHeight() {
      return this.font.height + (this.font.height >> 1);
   }

   public final void drawFooterButtons(Graphics g, int leftTextIndex, int rightTextIndex) {
      int lineH = this.lineHeight();
      this.drawFooterBar(g, lineH);
      // Vertical middle of the footer bar; anchors 6 and 10 are LEFT|VCENTER and RIGHT|VCENTER,
      // placing the labels width/16 in from each side.
      int y = this.getHeight() - (lineH >> 1);
      // Index 0 means no button on that side, so texts[0] cannot serve as a footer label.
      if (leftTextIndex != 0) {
         this.drawTextLine(g, leftTextIndex, this.font, this.getWidth() >> 4, y, 6);
      }

      if (rightTextIndex != 0) {
         this.drawTextLine(g, rightTextIndex, this.font, this.getWidth() - (this.getWidth() >> 4), y, 10);
      }

   }

   /**
    * Bar of height lineH on the bottom edge: a 1 px orange line, a 1 px blue line, then a dark
    * fill for the remaining lineH - 2 rows.
    */
   private void drawFooterBar(Graphics g, int lineH) {
      int h = this.getHeight();
      int w = this.getWidth();
      g.setColor(255, 192, 0);
      g.fillRect(0, h - lineH, w, 1);
      g.setColor(43, 72, 141);
      g.fillRect(0, h - lineH + 1, w, 1);
      g.setColor(26, 43, 82);
      g.fillRect(0, h - lineH + 2, w, lineH - 2);
   }

   public final void drawHintLine(Graphics g) {
      int panelY = this.drawDefaultPanel(g);
      int totalTextHeight = this.firstPageLineCount() * this.font.height;
      // Centers the first page's rows on the middle of the panel, measured from the y
      // drawDefaultPanel returns. Example: that y 69, panel height 188, three rows of 12 px: 69 +
      // 94 - 18 = 145. Rows are spaced font.height + 2 apart while the block height uses
      // font.height, so the block sits slightly low.
      int startY = panelY + ((this.panelHeight() >> 1) - (totalTextHeight >> 1));
      this.drawTextAt(g, this.font, this.font.height + 2, this.getWidth() >> 1, startY, 3);
   }

   public final void drawChoice(Graphics g, int alignOption) {
      // A value of 0 or more is a text index for the panel title and icon row; a negative value
      // draws a plain panel.
      int panelY = alignOption >= 0 ? this.drawPanel(g, alignOption) : this.drawDefaultPanel(g);
      int lineCount = this.firstPageLineCount();
      int lineSpacing = this.font.height + (this.font.height >> 1);
      int textAreaY = panelY;
      int panelBottom = this.panelY() + this.panelHeight();
      // Rows are 1.5 font heights apart; the half height below the last row is not counted, so the
      // block is centered on its visible text.
      int totalTextHeight = lineCount * lineSpacing - (this.font.height >> 1);
      // Halves the free space between the content top and the panel bottom less the padding.
      // Example: content top 120, panel bottom 254, padding 3, two rows of 12 px (block 30): (254
      // - 120 - 3 - 30) / 2 = 50, so rows start at 170.
      int vertCenter = panelBottom - panelY - this.panelPadding() - totalTextHeight >> 1;
      int startY = textAreaY + vertCenter;
      this.drawTextAt(g, this.font, lineSpacing, this.panelX() + (this.panelWidth() >> 1), startY, 3);
   }

   /**
    * Only a positive count that differs from the current one reallocates; all page rows and counts
    * are then lost, and System.gc is asked to reclaim the old buffers, each page being 100 by 60
    * chars.
    */
   public final void setPageCount(int count) {
      if (count != this.pageCount && count > 0) {
         this.pageCount = count;
         this.linesPerPage = new int[count];
         this.pageText = new char[this.pageCount][100][60];
         System.gc();
      }

   }

   /**
    * Draws the option rows listed in activeIds inside a panel whose title index is topMargin, with
    * a volume bar on one row and arrows around the music label on another, then the footer.
    */
   private void drawMenuOptions(Graphics g) {
      this.cursorY = this.drawPanel(g, this.topMargin);
      this.cursorY += this.iconImage.getHeight() * 2;
      this.maxLabelWidth = this.maxWidthOf(this.activeIds);
      // barOffset is the span of the ten volume segments, segmentSize pixels each.
      this.barOffset = this.segmentSize * 10;
      this.barSectionWidth = this.barOffset + this.arrowImage.getWidth() * 2 + (this.arrowImage.getWidth() >> 1);
      // Centers the whole row (widest label, bar section, one arrow) in the panel. Example: panel
      // at 15, width 210, label 80, arrow 8, section 80: 15 + 105 - 84 = 36.
      this.barStartX = this.panelX() + (this.panelWidth() >> 1) - (this.maxLabelWidth + this.barSectionWidth + this.arrowImage.getWidth() >> 1);
      this.labelWidth = this.textWidthOfLine(this.musicTextId(), this.font);
      this.sectionWidth = this.labelWidth + this.arrowImage.getWidth() * 4;

      // Shrinks the segments one pixel at a time until the row fits inside the padding;
      // segmentSize is only ever decremented, so the narrower bar stays for later frames.
      while(this.maxLabelWidth + this.barSectionWidth + this.arrowImage.getWidth() >= this.panelWidth() - this.panelPadding() * 2) {
         --this.segmentSize;
         this.barOffset = this.segmentSize * 10;
         this.barSectionWidth = this.barOffset + this.arrowImage.getWidth() * 2 + (this.arrowImage.getWidth() >> 1);
         this.barStartX = this.panelX() + (this.panelWidth() >> 1) - (this.maxLabelWidth + this.barSectionWidth + this.arrowImage.getWidth() >> 1);
      }

      for(int i = 0; i < this.activeIds.length; ++i) {
         if (i == this.selectedIndex) {
            this.drawTextLine(g, this.activeIds[i], this.selectedFont, this.barStartX, this.cursorY, 6);
         } else {
            this.drawTextLine(g, this.activeIds[i], this.font, this.barStartX, this.cursorY, 6);
         }

         // The row with text id 70 gets the volume bar. The row with 61 gets arrows around the
         // label that musicTextId picks.
         if (this.activeIds[i] == 70) {
            this.drawProgressBar(g, this.cursorY);
         }

         if (this.activeIds[i] == 61) {
            // Centers the arrow, label and end arrow group (sectionWidth) on the middle of the bar
            // section so it lines up with the volume bar above or below.
            int leftArrowX = this.barStartX + this.maxLabelWidth + this.arrowImage.getWidth() + (this.barSectionWidth >> 1) - (this.sectionWidth >> 1);
            int centerX = leftArrowX + this.arrowImage.getWidth() + this.arrowImage.getWidth();
            int rightArrowX = centerX + this.labelWidth + this.arrowImage.getWidth();
            g.drawImage(this.arrowImage, leftArrowX, this.cursorY, 6);
            this.drawTextLine(g, this.musicTextId(), this.font, centerX, this.cursorY, 6);
            g.drawImage(this.arrowEndImage, rightArrowX, this.cursorY, 6);
         }

         // Row step scales with the canvas height: height/32 plus half a font height plus 1.
         this.cursorY += (this.getHeight() >> 5) + (this.font.height >> 1) + 1;
      }

      if (this.selectedIndex == 0) {
         this.drawFooterButtons(g, 87, 88);
      } else {
         this.drawFooterButtons(g, 0, 88);
      }

   }

   /**
    * Draws the volume bar on row y cy: the arrow image at the left, ten segments from barLeft, and
    * the end image just past them.
    */
   public final void drawProgressBar(Graphics g, int cy) {
      int barX = this.barStartX + this.maxLabelWidth + this.arrowImage.getWidth();
      // Segments start one and a half arrow widths after barX and span barOffset, i.e. ten
      // segments, before the end cap.
      int barLeft = barX + this.arrowImage.getWidth() + (this.arrowImage.getWidth() >> 1);
      int endCapX = barLeft + this.barOffset + (this.arrowImage.getWidth() >> 1);
      g.drawImage(this.arrowEndImage, endCapX, cy, 6);
      g.drawImage(this.arrowImage, barX, cy, 6);

      // One segment is lit for every 10 of gameData.volume, so 45 lights 4. Each segment is a black
      // box with a 1 px inset fill.
      for(int i = 0; i < 10; ++i) {
         if (i >= this.gameData.volume / 10) {
            g.setColor(0);
            g.fillRect(barLeft + i * this.segmentSize, cy - 5, this.segmentSize, 10);
            g.setColor(100, 100, 100);
            g.fillRect(barLeft + i * this.segmentSize + 1, cy - 4, this.segmentSize - 2, 8);
         } else {
            g.setColor(0);
            g.fillRect(barLeft + i * this.segmentSize, cy - 5, this.segmentSize, 10);
            g.setColor(255, 191, 0);
            g.fillRect(barLeft + i * this.segmentSize + 1, cy - 4, this.segmentSize - 2, 8);
         }
      }

   }

   /**
    * Text index of the label for the current music setting, 84 when enabled and 85 otherwise.
    */
   public final int musicTextId() {
      return this.gameData.musicEnabled ? 84 : 85;
   }

   public final int drawDefaultPanel(Graphics g) {
      return this.drawPanel(g, -1);
   }

   /**
    * Panel at the standard spot and size for this canvas; lineIndex has the same meaning as in
    * drawPanelRect.
    */
   public final int drawPanel(Graphics g, int lineIndex) {
      int panelWidth = this.panelWidth();
      int panelHeight = this.panelHeight();
      int panelX = this.panelX();
      int panelY = this.panelY();
      return this.drawPanelRect(g, lineIndex, panelX, panelY, panelWidth, panelHeight);
   }

   public final int panelWidth() {
      // isWideScreen always returns true, so only the first branch runs: width less one eighth,
      // e.g. 210 on a 240 px canvas.
      return isWideScreen() ? this.getWidth() - (this.getWidth() >> 3) : this.getWidth() - (this.getWidth() >> 2) - (this.getWidth() >> 3) + this.font.height;
   }

   public final int panelHeight() {
      // With the first branch, e.g. 320 - 80 - 40 - 12 = 188 for a 12 px font on a 320 px high
      // canvas.
      return isWideScreen() ? this.getHeight() - (this.getHeight() >> 2) - (this.getHeight() >> 3) - this.font.height : this.getHeight() - (this.getHeight() >> 3) - this.font.height * 2;
   }

   public final int panelX() {
      // Centers the panel across the canvas, e.g. (240 - 210) / 2 = 15.
      return this.getWidth() - this.panelWidth() >> 1;
   }

   public final int panelY() {
      int canvasWidth = this.getWidth();
      int canvasHeight = this.getHeight();
      // When height is less than width, a footer bar's height is left out before centering;
      // otherwise, e.g. on 240 by 320 with a 188 panel, (320 - 188) / 2 = 66.
      if (canvasHeight < canvasWidth) {
         int lineHeight = this.lineHeight();
         int panelH = this.panelHeight();
         return canvasHeight - lineHeight - panelH >> 1;
      } else {
         int panelH = this.panelHeight();
         return canvasHeight - panelH >> 1;
      }
   }

   public static int panelPadding() {
      return 3;
   }

   public final int drawPanelBox(Graphics g, int x, int y, int width, int height) {
      return this.drawPanelRect(g, -1, x, y, width, height);
   }

   /**
    * Draws a panel as four nested fills, each 1 px inside the last, so the outer three rings form
    * the border. With lineIndex of 0 or more it also draws texts[lineIndex] as a title and a row
    * of six icons, and returns the y just below the icons; otherwise it returns y plus the
    * padding. The result is kept in endY too.
    */
   public final int drawPanelRect(Graphics g, int lineIndex, int x, int y, int width, int height) {
      // The nested clip change for the title is undone by restoreClip further down, which reads
      // this save.
      saveClip(g);
      g.setColor(0);
      g.fillRect(x, y, width, height);
      g.setColor(36, 61, 120);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(43, 73, 141);
      g.fillRect(x + 2, y + 2, width - 4, height - 4);
      g.setColor(26, 43, 82);
      g.fillRect(x + 3, y + 3, width - 6, height - 6);
      int pad = panelPadding();
      if (lineIndex >= 0) {
         int lineH = this.selectedFont.height;
         // Six icons with 3 px gaps: six widths plus five gaps, centered in the panel.
         int contentWidth = (this.iconImage.getWidth() + 3) * 6 - 3;
         int contentX = x + (width - contentWidth >> 1);
         int textY = pad + y + (lineH >> 1) + (lineH >> 2);
         this.textWidths[0] = this.textWidthOfLine(lineIndex, this.font);

         int textAnchor;
         // Titles wider than the panel inside are anchored LEFT|VCENTER at the inner left edge so
         // scrollOffsets[0] can slide them; shorter ones are centered on the canvas.
         if (this.textWidths[0] > this.panelWidth() - this.panelPadding() * 2) {
            textAnchor = 6;
            this.centerX = this.panelX() + this.panelPadding();
         } else {
            textAnchor = 3;
            this.centerX = this.getWidth() >> 1;
         }

         // Clips to the panel inside so a sliding title is cut at the padding, not drawn over the
         // border.
         g.setClip(x + pad, y, width - pad * 2, height);
         if (this.textWidths[0] > this.panelWidth() - this.panelPadding() * 2) {
            // The trailing copy sits panelX + panelWidth plus half the text width to the right of
            // the first one, so it comes in as the first moves out on the left.
            this.targetX[0] = this.panelX() + this.panelWidth() + this.centerX + (this.textWidths[0] >> 1) + this.scrollOffsets[0];
            this.drawTextLine(g, lineIndex, this.selectedFont, this.centerX + this.scrollOffsets[0], textY, textAnchor);
            if (this.scrollOffsets[0] < this.textWidths[0] >> 1) {
               this.drawTextLine(g, lineIndex, this.selectedFont, this.targetX[0], textY, textAnchor);
            }
         } else {
            this.drawTextLine(g, lineIndex, this.selectedFont, this.centerX, textY, textAnchor);
         }

         restoreClip(g);
         // Icons start 1.75 title heights below the title's center line.
         int iconY = textY + (lineH + (lineH >> 1) + (lineH >> 2));

         for(int i = 0; i < 6; ++i) {
            g.drawImage(this.iconImage, contentX, iconY, 20);
            contentX += this.iconImage.getWidth() + 3;
         }

         this.endY = iconY + this.iconImage.getHeight();
         return this.endY;
      } else {
         this.endY = y + this.panelPadding();
         return this.endY;
      }
   }

   /**
    * Fills percent of width, width * percent / 100 with 0x640000 being 100 in 16.16 form; e.g. 50
    * px at 40 gives 20. Filled and empty parts each get two light rows and one darker row, and a
    * black line runs under the full width.
    */
   public static void drawHealthBar(Graphics g, int x, int y, int width, int percent) {
      int filledWidth = FixedMath.div((width * percent << 16), 0x640000) >> 16;
      g.setColor(16760832);
      g.fillRect(x, y, filledWidth, 2);
      g.setColor(13585408);
      g.fillRect(x, y + 2, filledWidth, 1);
      g.setColor(5460819);
      g.fillRect(x + filledWidth, y, width - filledWidth, 2);
      g.setColor(1776411);
      g.fillRect(x + filledWidth, y + 2, width - filledWidth, 1);
      g.setColor(0);
      g.fillRect(x, y + 3, width, 1);
   }

   public final void drawSelectMenu(Graphics g) {
      this.drawMenuItems(g, true);
   }

   /**
    * Draws the select menu (menuIds) in a panel one font height taller than the standard one,
    * titled with text 69, the selected row in selectedFont.
    */
   public final void drawMenuItems(Graphics g, boolean alignTop) {
      int arrowsY = 0;
      int actualPanelY = 0;
      int actualPanelHeight = this.panelHeight() + this.font.height;
      if (alignTop) {
         actualPanelY = this.panelY();
      } else {
         // When not aligned to the standard top, the panel is centered in the space above the
         // footer bar.
         actualPanelY = (this.getHeight() - this.lineHeight() >> 1) - (actualPanelHeight >> 1);
      }

      int menuTopY = this.drawPanelRect(g, 69, this.panelX(), actualPanelY, this.panelWidth(), actualPanelHeight);
      int totalItemsHeight = this.menuIds.length * (this.highlightFont.height + 1);
      int selectableArea = menuTopY - actualPanelY;
      int spacingPadding = actualPanelHeight - selectableArea - this.panelPadding() * 2;
      // Centers the rows in the space left under the title and icons. Example: panel at 66, height
      // 200, content top 130, padding 3: free 200 - 64 - 6 = 130, six rows of 13 make 78, so
      // cursorY = 130 + 65 - 39 = 156.
      this.cursorY = menuTopY + (spacingPadding >> 1) - (totalItemsHeight >> 1);

      for(int i = 0; i < this.menuIds.length; ++i) {
         if (i == this.selectedIndex) {
            // Anchor 17 is HCENTER|TOP, so each row hangs from cursorY centered on the canvas.
            this.drawTextLine(g, this.menuIds[i], this.selectedFont, this.getWidth() >> 1, this.cursorY, 17);
         } else {
            this.drawTextLine(g, this.menuIds[i], this.font, this.getWidth() >> 1, this.cursorY, 17);
         }

         this.cursorY += this.font.height + 1;
      }

   }

   /**
    * Stage 0 shows the option rows, stage 1 the select menu, and stages 2 and 3 the hint text. Any
    * other value draws nothing. The left footer button is hidden on the arrow and volume rows, and
    * when the selection already equals gameData.language.
    */
   public final void paintStage(Graphics g) {
      if (this.stage == 0) {
         this.drawMenuOptions(g);
         if (this.activeIds[this.selectedIndex] != 61 && this.activeIds[this.selectedIndex] != 70) {
            this.drawFooterButtons(g, 87, 88);
         } else {
            this.drawFooterButtons(g, 0, 88);
         }
      } else if (this.stage == 1) {
         this.drawSelectMenu(g);
         if (this.selectedIndex == this.gameData.language) {
            this.drawFooterButtons(g, 0, 88);
         } else {
            this.drawFooterButtons(g, 87, 88);
         }
      } else if (this.stage == 2 || this.stage == 3) {
         this.drawHintLine(g);
         this.drawFooterButtons(g, 90, 91);
      }

   }

   /**
    * Subpage 0 shows the scrollable item list; any other subStage, including the starting -1,
    * shows the detail page of the selected item.
    */
   public final void drawListPage(Graphics g) {
      saveClip(g);
      if (this.subStage == 0) {
         int lineH = 0;
         this.drawFooterButtons(g, 87, 88);
         this.cursorY = this.drawPanel(g, 66);
         g.setColor(255, 255, 0);
         this.cursorY += this.iconImage.getHeight();
         // The list band starts half an up-arrow height below the icons so the arrow drawn at
         // listTop has room.
         this.listTop = this.cursorY + (ResourceLoader.getImage(24).getHeight() >> 1);
         // Refreshes itemIds from levelIds and sets listBottom and visibleLines, which the arrow
         // tests below read.
         this.updateVisibleCount();
         // Arrows show only when the list is longer than the window: up while rows are hidden
         // above, down while rows are hidden below.
         if (this.visibleLines < this.itemIds.length) {
            if (this.firstVisible > 0) {
               g.drawImage(ResourceLoader.getImage(24), this.getWidth() >> 1, this.listTop, 3);
            }

            if (this.firstVisible < this.itemIds.length - this.visibleLines) {
               g.drawImage(ResourceLoader.getImage(25), this.getWidth() >> 1, this.listBottom, 3);
            }
         }

         // calcVisibleLines is not capped by the item count, so the clip band can be taller than
         // the rows drawn.
         int visLines = this.calcVisibleLines(this.listTop, this.listBottom);
         lineH = visLines * this.font.height;
         // Centers the clip band between listTop and listBottom; rows are drawn from its top one
         // font height apart.
         int clipY = this.listTop + (this.listBottom - this.listTop >> 1);
         clipY -= lineH >> 1;
         this.cursorY = clipY;
         g.setClip(this.panelX() + this.panelPadding(), clipY, this.panelWidth() - this.panelPadding() * 2, lineH);

         for(int i = 0; i < this.visibleLines; ++i) {
            int anchor = 0;
            this.textWidths[0] = this.textWidthOfLine(this.itemIds[i + this.firstVisible], this.font);
            // A row wider than the panel inside is anchored 20 (TOP|LEFT) at the inner left edge;
            // others are centered with anchor 17.
            if (this.textWidths[0] > this.panelWidth() - this.panelPadding() * 2) {
               anchor = 20;
               this.centerX = this.panelX() + this.panelPadding();
            } else {
               anchor = 17;
               this.centerX = this.getWidth() >> 1;
            }

            // selectedIndex counts from firstVisible, so the selected item is
            // itemIds[selectedIndex + firstVisible].
            if (i == this.selectedIndex) {
               this.selectedWidth = this.textWidthOfLine(this.itemIds[i + this.firstVisible], this.font);
               // Only the selected row slides: it uses scrollOffsets[0] and gets a trailing copy
               // at targetX[0], the same scheme as the panel title.
               if (this.selectedWidth > this.panelWidth() - this.panelPadding() * 2) {
                  this.targetX[0] = this.panelX() + this.panelWidth() + this.centerX + (this.selectedWidth >> 1) + this.scrollOffsets[0];
                  this.drawTextLine(g, this.itemIds[i + this.firstVisible], this.selectedFont, this.centerX + this.scrollOffsets[0], this.cursorY, anchor);
                  if (this.scrollOffsets[0] < this.selectedWidth >> 1) {
                     this.drawTextLine(g, this.itemIds[i + this.firstVisible], this.selectedFont, this.targetX[0], this.cursorY, anchor);
                  }
               } else {
                  this.drawTextLine(g, this.itemIds[i + this.firstVisible], this.selectedFont, this.centerX, this.cursorY, anchor);
               }
            } else {
               this.drawTextLine(g, this.itemIds[i + this.firstVisible], this.font, this.centerX, this.cursorY, anchor);
            }

            this.cursorY += this.font.height;
         }
      } else {
         this.drawDetail(g, this.itemIds[this.selectedIndex + this.firstVisible]);
      }

      restoreClip(g);
      // Leaves the selected row's width in slot 0 instead of the last row measured, so
      // stepOffset(0) and getMaxOffset(0) work on the selected row.
      this.textWidths[0] = this.selectedWidth;
   }

   /**
    * Shows the laid-out page text under a title panel for titleId, clipped to a band between
    * listTop and listBottom and shifted up by scrollY; the text must be laid out beforehand with
    * layoutString or layoutStringAt.
    */
   public final void drawDetail(Graphics g, int titleId) {
      saveClip(g);
      this.drawFooterButtons(g, 0, 88);
      this.listTop = this.drawPanel(g, titleId);
      this.listTop += this.iconImage.getHeight();
      // Up arrow while at least one scroll step has been taken.
      if (this.scrollIndex > 0) {
         g.drawImage(ResourceLoader.getImage(24), this.getWidth() >> 1, this.listTop, 3);
      }

      // Runs before listBottom is recomputed just below, so it reads the listBottom left by the
      // previous frame or by updateVisibleCount.
      this.updateScrollLimits();
      this.listBottom = this.panelY() + this.panelHeight();
      this.listBottom -= ResourceLoader.getImage(25).getHeight() * 2;
      // Down arrow while more steps remain before maxScroll.
      if (this.scrollIndex < this.maxScroll) {
         g.drawImage(ResourceLoader.getImage(25), this.getWidth() >> 1, this.listBottom, 3);
      }

      int visLines = this.calcVisibleLines(this.listTop, this.listBottom);
      this.listHeight = visLines * this.font.height;
      int clipY = this.listTop + (this.listBottom - this.listTop >> 1);
      clipY -= this.listHeight >> 1;
      g.setClip(this.panelX(), clipY, this.panelWidth(), this.listHeight);
      // Drawing from clipY - scrollY moves the text up one font height per scroll step; drawPage
      // skips rows outside the band.
      this.drawTextAt(g, this.font, this.font.height, this.getWidth() >> 1, clipY - this.scrollY, 17);
      restoreClip(g);
   }

   /**
    * Sets totalLines and the largest scrollIndex so the last row can be reached. Example: band
    * 200, arrow height 10, font 12: (200 - 20) / 12 = 15 rows fit; 20 rows give maxScroll 5, and
    * 10 rows give 0 after the clamp.
    */
   public final void updateScrollLimits() {
      this.totalLines = this.countAllLines();
      int linesAvailable = (this.listBottom - this.listTop - ResourceLoader.getImage(25).getHeight() * 2) / this.font.height;
      this.maxScroll = this.totalLines - linesAvailable;
      if (this.maxScroll < 0) {
         this.maxScroll = 0;
      }

   }

   /**
    * Same rule as updateScrollLimits, but for a band the caller passes instead of listTop and
    * listBottom.
    */
   public final void updateScrollRange(int top, int bottom) {
      this.totalLines = this.countAllLines();
      int linesAvailable = (bottom - top - ResourceLoader.getImage(25).getHeight() * 2) / this.font.height;
      this.maxScroll = this.totalLines - linesAvailable;
      if (this.maxScroll < 0) {
         this.maxScroll = 0;
      }

   }

   /**
    * Rows that fit between top and bottom after two down-arrow heights; as a side effect it also
    * refreshes totalLines. The result can be zero or negative for a short band.
    */
   public final int calcVisibleLines(int top, int bottom) {
      int linesAvailable = 0;
      this.totalLines = 0;
      this.totalLines = this.countAllLines();
      linesAvailable = (bottom - top - ResourceLoader.getImage(25).getHeight() * 2) / this.font.height;
      return linesAvailable;
   }

   public final void scroll(boolean up) {
      this.scrollBy(up, 0);
   }

   /**
    * offset lets callers step that many times beyond maxScroll. scrollY and scrollTarget move
    * together by one font height per step, and scrollIndex does not go below 0 or past maxScroll +
    * offset.
    */
   public final void scrollBy(boolean up, int offset) {
      if (!up) {
         if (this.scrollIndex < this.maxScroll + offset) {
            this.scrollY += this.font.height;
            this.scrollTarget += this.font.height;
            ++this.scrollIndex;
         }
      } else if (this.scrollIndex > 0) {
         this.scrollY -= this.font.height;
         this.scrollTarget -= this.font.height;
         --this.scrollIndex;
      }

   }

   /**
    * Draws frameImage anchored at x,y with value as a zero-padded number centered between the
    * counter margins; nothing is drawn without frameImage.
    */
   public final void drawCounter(Graphics g, int x, int y, int value, int anchor) {
      if (this.frameImage != null) {
         saveClip(g);
         int imgW = this.frameImage.getWidth();
         int imgH = this.frameImage.getHeight();
         int[] anc = anchorPosition(x, y, imgW, imgH, anchor);
         int clipY = anc[1];
         g.setClip(anc[0], clipY, imgW, imgH);
         g.drawImage(this.frameImage, anc[0], clipY, 20);
         StringBuffer sb = new StringBuffer(String.valueOf(value));
         // Pads to five digits: 42 becomes "00042"; values of five or more digits are left as they
         // are.
         int pad = 5 - sb.length();

         for(int i = 0; i < pad; ++i) {
            // insert(0, 0) inserts the int 0, which StringBuffer writes as the char '0'.
            sb.insert(0, 0);
         }

         String total = sb.toString();
         measureText(total, this.numberFont);
         // Horizontal middle of the frame between HudLayout.counterMargins[0] on the left and [1]
         // on the right, with anchor 3 centering the text there.
         int fx = anc[0] + HudLayout.counterMargins[0] + (imgW - HudLayout.counterMargins[0] - HudLayout.counterMargins[1] >> 1);
         int fy = anc[1] + (imgH >> 1);
         drawText(g, sb.toString(), this.numberFont, fx, fy, 3);
         restoreClip(g);
      }

   }

   /**
    * The list band runs from listTop to the panel bottom less two down-arrow heights; visibleLines
    * is how many rows fit after two more arrow heights, capped at the item count.
    */
   private void updateVisibleCount() {
      this.itemIds = this.copyLevelIds();
      this.listBottom = this.panelY() + this.panelHeight();
      this.listBottom -= ResourceLoader.getImage(25).getHeight() * 2;
      this.visibleLines = (this.listBottom - this.listTop - ResourceLoader.getImage(25).getHeight() * 2) / this.font.height;
      if (this.visibleLines > this.itemIds.length) {
         this.visibleLines = this.itemIds.length;
      }

   }

   /**
    * Moves the highlight inside the window and scrolls the window only at its edges. Example: 10
    * items, 4 visible: down at selectedIndex 3 with firstVisible 0 makes firstVisible 1, up to a
    * limit of 6; up at 0 lowers firstVisible instead.
    */
   public final void moveSelection(boolean up) {
      if (up) {
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         } else if (this.firstVisible > 0) {
            --this.firstVisible;
         }
      }

      if (!up) {
         if (this.selectedIndex < this.visibleLines - 1) {
            ++this.selectedIndex;
         } else if (this.firstVisible < this.itemIds.length - this.visibleLines) {
            ++this.firstVisible;
         }
      }

   }

   public final void resetSelection() {
      this.selectedIndex = 0;
   }

   /**
    * Draws a ticker bar across the top and texts[textIndex] centered on slideX; the index is
    * remembered in lastValue.
    */
   public final void drawTicker(Graphics g, int textIndex) {
      this.lastValue = textIndex;
      int lineH = this.lineHeight();
      int lineCenterY = lineH >> 1;
      // Layered fills leave a 1 px orange line at the bottom of the bar and a blue line above it,
      // the footer bar turned upside down.
      g.setColor(255, 192, 0);
      g.fillRect(0, 0, this.getWidth(), lineH);
      g.setColor(43, 72, 141);
      g.fillRect(0, 0, this.getWidth(), lineH - 1);
      g.setColor(26, 43, 82);
      g.fillRect(0, 0, this.getWidth(), lineH - 2);
      this.drawTextLine(g, textIndex, this.font, this.slideX, lineCenterY, 3);
      // While slideX is left of half of slideMax, a second copy one canvas width to the right
      // fills the gap, so the text wraps around.
      if (this.slideX < this.slideMax >> 1) {
         this.drawTextLine(g, textIndex, this.font, this.getWidth() + this.slideX, lineCenterY, 3);
      }

   }

   /**
    * Same anchoring and sliding as the panel title, but for marquee slot 0 or 1 at a given y,
    * without a trailing copy; the width is measured with this.font while the text is drawn in the
    * font passed in.
    */
   public final void drawAnchored(Graphics g, int lineIndex, int y, MenuItem font, int slot) {
      int anchor = 0;
      this.textWidths[slot] = this.textWidthOfLine(lineIndex, this.font);
      if (this.textWidths[slot] > this.panelWidth() - this.panelPadding() * 2) {
         anchor = 20;
         this.centerX = this.panelX() + this.panelPadding();
      } else {
         anchor = 17;
         this.centerX = this.getWidth() >> 1;
      }

      if (this.textWidths[slot] > this.panelWidth() - this.panelPadding() * 2) {
         this.targetX[slot] = this.panelX() + this.panelWidth() + this.centerX + (this.textWidths[slot] >> 1) + this.scrollOffsets[slot];
         this.drawTextLine(g, lineIndex, font, this.centerX + this.scrollOffsets[slot], y, anchor);
      } else {
         this.drawTextLine(g, lineIndex, font, this.centerX, y, anchor);
      }

   }

   /**
    * Draws a bordered rounded box with a 24 px wide triangular pointer from the side facing
    * pointerX,pointerY. The outer triangle is drawn in the border color and an inner one 1 px
    * narrower at its base in the fill color, so the triangle keeps a border on its sides.
    */
   public static void drawSpeechBubble(Graphics g, int rectX, int rectY, int rectWidth, int rectHeight, int pointerX, int pointerY, int bgColor, int borderColor) {
      int offsetX1 = 0;
      int offsetX2 = 0;
      int offsetY1 = 0;
      int offsetY2 = 0;
      int triangleBaseX1 = (rectWidth >> 1) + rectX - 12;
      int triangleBaseY1 = (rectHeight >> 1) + rectY - 12;
      int triangleBaseX2 = (rectWidth >> 1) + rectX + 12;
      int triangleBaseY2 = (rectHeight >> 1) + rectY + 12;
      int patchX = 0;
      int patchY = 0;
      int patchWidth = 0;
      int patchHeight = 0;
      g.setColor(borderColor);
      g.fillRoundRect(rectX, rectY, rectWidth, rectHeight, 15, 15);
      g.setColor(bgColor);
      g.fillRoundRect(rectX + 1, rectY + 1, rectWidth - 2, rectHeight - 2, 15, 15);
      // Pointer beyond a corner: the side is picked by the larger distance, so a pointer farther
      // out in x than in y gets the base on the left or right side, centered vertically.
      if (pointerX < rectX && pointerY < rectY) {
         if (rectX - pointerX > rectY - pointerY) {
            triangleBaseX1 = rectX;
            triangleBaseX2 = rectX;
            triangleBaseY1 = rectY + (rectHeight >> 1) - 12;
            triangleBaseY2 = rectY + (rectHeight >> 1) + 12;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = rectX;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         } else {
            triangleBaseX1 = rectX + (rectWidth >> 1) - 12;
            triangleBaseX2 = rectX + (rectWidth >> 1) + 12;
            triangleBaseY1 = rectY;
            triangleBaseY2 = rectY;
            offsetX1 = 1;
            offsetX2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1;
            patchWidth = triangleBaseX2 - triangleBaseX1;
            patchHeight = 1;
         }
      } else if (pointerX > rectX + rectWidth && pointerY < rectY) {
         if (pointerX - rectX - rectWidth > rectY - pointerY) {
            triangleBaseX1 = rectX + rectWidth;
            triangleBaseX2 = rectX + rectWidth;
            triangleBaseY1 = rectY + (rectHeight >> 1) - 12;
            triangleBaseY2 = rectY + (rectHeight >> 1) + 12;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = triangleBaseX1 - 1;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         } else {
            triangleBaseX1 = rectX + (rectWidth >> 1) - 12;
            triangleBaseX2 = rectX + (rectWidth >> 1) + 12;
            triangleBaseY1 = rectY;
            triangleBaseY2 = rectY;
            offsetX1 = 1;
            offsetX2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1;
            patchWidth = triangleBaseX2 - triangleBaseX1;
            patchHeight = 1;
         }
      } else if (pointerX > rectX + rectWidth && pointerY > rectY + rectHeight) {
         if (pointerX - rectX - rectWidth > pointerY - rectY - rectHeight) {
            triangleBaseX1 = rectX + rectWidth;
            triangleBaseX2 = rectX + rectWidth;
            triangleBaseY1 = rectY + (rectHeight >> 1) - 12;
            triangleBaseY2 = rectY + (rectHeight >> 1) + 12;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = triangleBaseX1 - 1;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         } else {
            triangleBaseX1 = rectX + (rectWidth >> 1) - 12;
            triangleBaseX2 = rectX + (rectWidth >> 1) + 12;
            triangleBaseY1 = rectY + rectHeight;
            triangleBaseY2 = rectY + rectHeight;
            offsetX1 = 1;
            offsetX2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1 - 1;
            patchWidth = triangleBaseX2 - triangleBaseX1;
            patchHeight = 1;
         }
      } else if (pointerX < rectX && pointerY > rectY + rectHeight) {
         if (rectX - pointerX > pointerY - rectY - rectHeight) {
            triangleBaseX1 = rectX;
            triangleBaseX2 = rectX;
            triangleBaseY1 = rectY + (rectHeight >> 1) - 12;
            triangleBaseY2 = rectY + (rectHeight >> 1) + 12;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         } else {
            triangleBaseX1 = rectX + (rectWidth >> 1) - 12;
            triangleBaseX2 = rectX + (rectWidth >> 1) + 12;
            triangleBaseY1 = rectY + rectHeight;
            triangleBaseY2 = rectY + rectHeight;
            offsetX1 = 1;
            offsetX2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1 - 1;
            patchWidth = triangleBaseX2 - triangleBaseX1;
            patchHeight = 1;
         }
      } else {
         // Pointer beside or above or below the box: the x and y tests run one after the other, so
         // for a pointer straight below, x stays at center ± 12 and y moves to the bottom edge.
         // Example: box 0,0,100,60 and pointer 50,90 give a base from 38 to 62 at y 60.
         if (pointerX < rectX) {
            triangleBaseX1 = rectX;
            triangleBaseX2 = rectX;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = triangleBaseX1;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         } else if (pointerX > rectX + rectWidth) {
            triangleBaseX1 = rectX + rectWidth;
            triangleBaseX2 = rectX + rectWidth;
            offsetY1 = 1;
            offsetY2 = -1;
            patchX = triangleBaseX1 - 1;
            patchY = triangleBaseY1;
            patchWidth = 1;
            patchHeight = triangleBaseY2 - triangleBaseY1;
         }

         if (pointerY < rectY) {
            triangleBaseY1 = rectY;
            triangleBaseY2 = rectY;
            offsetX1 = 1;
            offsetX2 = -1;
            // The patch starts 1 px in from the base corner and is 24 px wide, as wide as the
            // base.
            patchX = rectX + (rectWidth >> 1) - 12 + 1;
            patchY = rectY;
            patchWidth = 24;
            patchHeight = 1;
         } else if (pointerY > rectY + rectHeight) {
            triangleBaseY1 = rectY + rectHeight;
            triangleBaseY2 = rectY + rectHeight;
            offsetX1 = 1;
            offsetX2 = -1;
            patchX = rectX + (rectWidth >> 1) - 12 + 1;
            patchY = rectY + rectHeight - 1;
            patchWidth = 24;
            patchHeight = 1;
         }
      }

      g.setColor(borderColor);
      g.fillTriangle(pointerX, pointerY, triangleBaseX1, triangleBaseY1, triangleBaseX2, triangleBaseY2);
      g.setColor(bgColor);
      g.fillTriangle(pointerX, pointerY, triangleBaseX1 + offsetX1, triangleBaseY1 + offsetY1, triangleBaseX2 + offsetX2, triangleBaseY2 + offsetY2);
      // covers the bubble border where the pointer joins it
      g.fillRect(patchX, patchY, patchWidth, patchHeight);
   }

   public final void moveLeft() {
      // Slides the ticker left by one pixel per call.
      --this.slideX;
   }

   public final void moveRight() {
      // Adds one canvas width to slideX, used to wrap the ticker once it has run off the left
      // edge.
      this.slideX = this.getWidth() + this.slideX;
   }

   /**
    * Moves the slot's text left while its offset has not yet reached the limit, and returns true
    * once the limit is reached and the pause has run out, after putting the offset to 0 and the
    * pause back to 1500 ms. The caller must count the pause down with decreaseWait.
    */
   public final boolean stepOffset(int idx, long elapsed) {
      // Negative for text wider than the panel inside: inside 204 and text 300 give -96, the
      // offset at which the text's right end is visible.
      int maxOffset = this.panelWidth() - this.panelPadding() * 2 - this.textWidths[idx];
      if (this.scrollOffsets[idx] >= maxOffset) {
         int step = (int)elapsed;
         step <<= 16;
         // elapsed / 1000 * 20 in 16.16 fixed point, at least one pixel
         int speed = FixedMath.div(step, 65536000);
         // Example: 100 ms elapsed gives 2 px; 30 ms gives 0 and then the minimum of 1.
         int offsetChange = FixedMath.mul(speed, 1310720) >> 16;
         offsetChange = Math.max(offsetChange, 1);
         // A step larger than the whole distance to travel, 96 px in the example above, is dropped
         // for this frame.
         if (offsetChange > -(this.panelWidth() - this.panelPadding() * 2 - this.textWidths[idx])) {
            offsetChange = 0;
         }

         this.scrollOffsets[idx] -= offsetChange;
      }

      boolean complete = false;
      // Text that fits has a positive limit, so its offset stays 0 and only the pause decides when
      // true is returned.
      if (this.scrollOffsets[idx] <= this.panelWidth() - this.panelPadding() * 2 - this.textWidths[idx] && this.waitTimers[idx] <= 0) {
         this.scrollOffsets[idx] = 0;
         this.waitTimers[idx] = 1500;
         complete = true;
      }

      return complete;
   }

   public final void resetOffset(int idx) {
      this.scrollOffsets[idx] = 0;
   }

   public final int getOffset(int idx) {
      return this.scrollOffsets[idx];
   }

   /**
    * Same limit stepOffset uses: panel inside width less the slot's text width, negative when the
    * text is wider.
    */
   public final int getMaxOffset(int idx) {
      return this.panelWidth() - this.panelPadding() * 2 - this.textWidths[idx];
   }

   public final void decreaseWait(long elapsed, int idx) {
      // The pause can go below zero; stepOffset treats any value of 0 or less as run out.
      this.waitTimers[idx] = (int)(this.waitTimers[idx] - elapsed);
   }

   /**
    * Slides a bottom banner in as progress rises from 1 to 100; nothing is drawn at 0 or less.
    * Example with a 40 px banner image at 50: scaledH 20, dstY 20, and the footer bar is 30 - 20 =
    * 10 px high.
    */
   public final void drawBanner(Graphics g, int textIndex, int progress) {
      if (this.bannerImage != null && progress > 0) {
         progress = GameCanvas.clamp(progress, 0, 100);
         int imgH = this.bannerImage.getHeight();
         int scale = FixedMath.div(progress << 16, 0x640000);
         int scaledH = FixedMath.mul(imgH << 16, scale) >> 16;
         int dstY = imgH - scaledH;
         int barHeight = imgH - (imgH >> 2);
         int screenHeight = this.getHeight();
         int imageX = imgH >> 3;
         int imageRight = imageX + this.bannerImage.getWidth();
         int textX = imageRight + (this.getWidth() - imageRight >> 1);
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         // The bar grows with progress and reaches three quarters of the image height at 100, when
         // dstY is 0.
         this.drawFooterBar(g, barHeight - dstY);
         // Anchor 36 is BOTTOM|LEFT, so the image's bottom sits dstY pixels below the screen edge
         // and rises into view as dstY shrinks.
         g.drawImage(this.bannerImage, imageX, dstY + screenHeight, 36);
         this.drawTextLine(g, textIndex, this.selectedFont, textX, dstY + this.getHeight() - (barHeight >> 1), 3);
      } else if (progress > 0) {
         progress = GameCanvas.clamp(progress, 0, 100);
         // Without a banner image the bar is two font heights and the text is centered on the
         // canvas width.
         int barHeight = this.font.height;
         barHeight <<= 1;
         int scale = FixedMath.div(progress << 16, 0x640000);
         int scaledH = FixedMath.mul(barHeight << 16, scale) >> 16;
         int dstY = barHeight - scaledH;
         int dstX = this.getWidth() >> 1;
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         this.drawFooterBar(g, barHeight - dstY);
         this.drawTextLine(g, textIndex, this.selectedFont, dstX, dstY + this.getHeight() - (barHeight >> 1), 3);
      }

   }

   /**
    * Returns a new array with the values of levelIds, so changes made to itemIds do not reach
    * levelIds.
    */
   private int[] copyLevelIds() {
      int[] levels = new int[this.levelIds.length];
      int idx = 0;

      for(int i = 0; i < this.levelIds.length; ++i) {
         levels[idx] = this.levelIds[i];
         ++idx;
      }

      return levels;
   }

   public final int getItemId(int index) {
      return this.itemIds[index];
   }

   /**
    * Widest of the given text indices in this.font, 0 for an empty array.
    */
   private int maxWidthOf(int[] ids) {
      int maxWidth = 0;

      for(int i = 0; i < ids.length; ++i) {
         int w = this.textWidthOfLine(ids[i], this.font);
         if (maxWidth < w) {
            maxWidth = w;
         }
      }

      return maxWidth;
   }

   public final int getTargetX(int idx) {
      return this.targetX[idx];
   }

   public final void setTargetX(int idx, int value) {
      this.targetX[idx] = value;
   }

   public final void setTextWidth(int idx, int width) {
      this.textWidths[idx] = width;
   }

   /**
    * A constant true, so every size method takes its first branch.
    */
   public static boolean isWideScreen() {
      return true;
   }
}
