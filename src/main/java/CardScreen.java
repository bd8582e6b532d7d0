/*
 * Runs a screen with three states: a two-button picker (3), a scrolling list of items with card
 * images (4), and a hint page (2) that opens on entering the picker while game data reports slot 2
 * unseen. init loads images, creates the history vectors and enters state 3. After that, onKey
 * turns key bits into cursor moves and state changes, and update advances two text marquees. paint
 * draws the current state and then either the canvas popup or the footer hints. setState records
 * each state it leaves in parallel vectors of states and selections, and the back key reads them
 * to return.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardScreen extends BaseScreen {
   
    private Image[] cardImages;     // 卡片立绘图片数组
    private Image background = null;
    private Image[] buttonImages;
    /**
     * Pixel coordinates of the two picker highlights, indexed by selectedIndex; loadResources
     * picks the large- or small-screen table from LayoutTables.
     */
    private int[][] buttonPositions;
    /**
     * Top-left corners of the four badge images drawn by paintBadges, chosen per screen size
     * alongside buttonPositions.
     */
    private int[][] badgePositions;
    /**
     * Index of the first list item shown in state 4; scrollDown and scrollUp keep it within
     * 0..itemCount - visibleRows.
     */
    private int scrollOffset = 0;
    private MenuItem titleStyle = null;
    private MenuItem hintStyle = null;
    private MenuItem bodyStyle = null;

    
    /**
     * Text ids of the picker buttons in selectedIndex order; selectButton acts on the id, so 110
     * leaves for screen 5 and 86 opens the list wherever they sit in the array.
     */
    private final int[] buttonTextIds = new int[]{110, 86};
    /**
     * Loaded in init; includes the background 14, the highlight images 16 and 15 and the badge
     * images 58 to 61 that the paint code fetches by id.
     */
    private int[] screenImageIds = new int[]{14, 16, 15, 58, 59, 60, 61};
    private int[] arrowIds = new int[]{24, 25};  // 上下箭头图片ID {上箭头, 下箭头}
    private int[] cardIds = new int[]{52, 53, 54, 55, 56};  // 卡片立绘ID
    /**
     * Paired entry by entry with cardIds in loadTinted, so every card's second copy uses resource
     * 57.
     */
    private final int[] cardFrameIds = new int[]{57, 57, 57, 57, 57};  // 第二组卡片图片的附加资源ID

    /* 状态变量 */
    private int visibleRows = 1;    // 可见行数 (默认1行)
    private int state = -1;         // 当前状态
    /**
     * Starts at 1, so the picker opens with the list button (id 86) highlighted.
     */
    private int selectedIndex = 1;  // 选中项索引 (0/1)
    private int pendingState = -1;  // 待切换状态
    private boolean suppressHistory = false;  // 是否抑制历史记录

    /* 历史记录栈 */
    private Vector historyStates;      // 状态历史
    private Vector historySelections;  // 选择索引历史

    /* 数据 */
    private int detailIndex = 0;
    private String hintText = null;
    /**
     * Set to 2 on entering the picker; tryEnter shows the hint page while this slot is unseen, and
     * handleAction marks it seen and sets it back to -1.
     */
    private int pendingSlot = -1;   // 待确认槽位
    /**
     * The state that triggered the hint page; handleAction returns to it once the hint is
     * dismissed.
     */
    private int returnState = -1;   // 返回状态
    private GameData model = null;  // 数据模型
    /**
     * Cursor row within the visible window, 0..visibleRows - 1; the selected item is scrollOffset
     * + rowOffset.
     */
    private int rowOffset = 0;      // 行列表偏移

    /* 图片资源ID数组 */
    private int[] onEnterIds = new int[]{130};
    private int[] onLeaveIds = new int[]{14};

   public CardScreen(GameCanvas canvas) {
      super(canvas, 4);
   }

   @Override
   public void update(long delta) {
      // Applies a deferred state only once the canvas reports ready, then clears it so it applies
      // once.
      if (this.canvas.isReady() && this.pendingState != -1) {
         this.setState(this.pendingState);
         this.pendingState = -1;
      }

      // The marquees of the selected row (slot 1 name, slot 0 description): each pass waits out
      // its pause, then scrolls until stepOffset ends the pass and restarts the pause.
      for (int slot = 0; slot < 2; slot++) {
         if (this.canvas.waitTimers[slot] > 0) {
            this.canvas.decreaseWait(delta, slot);
         } else {
            this.canvas.stepOffset(slot, delta);
         }
      }
   }

   @Override
   public void paint(Graphics gfx) {
      // State 2 draws the hint page, 3 the picker and 4 the list; any other value, such as -1
      // before init, draws nothing here.
      switch (this.state) {
         case 2:
            this.paintDetail(gfx);
            break;
         case 3:
            this.paintPicker(gfx);
            break;
         case 4:
            this.paintList(gfx);
      }

      // An open popup is drawn over the state and takes the place of the footer hints.
      if (this.canvas.popupVisible) {
         this.canvas.paintPopup(gfx);
      } else {
         this.paintHints(gfx);
      }
   }

   @Override
   public void pause() {
   }

   @Override
   public void resume() {
   }

   @Override
   public void release() {
      // paintList and paintRow index cardImages, so they need loadCards to run again after this.
      this.cardImages = null;
      ResourceLoader.releaseAll();
   }

   @Override
   public void onKey(int keyCode) {
      // While a popup is open it takes every key, and none of the screen's own handling runs.
      if (this.canvas.popupVisible) {
         this.canvas.handlePopupKeys(keyCode);
      } else {
         // Each key test accepts either of two bits, and clearKeys gets their sum, e.g. 1024 + 8 =
         // 1032, so both aliases are consumed together.
         if ((keyCode & 1024) != 0 || (keyCode & 8) != 0) {
            this.selectNext();
            this.canvas.onCursorMoved();
            this.canvas.clearKeys(1032);
         }

         if ((keyCode & 4096) != 0 || (keyCode & 16) != 0) {
            this.selectPrevious();
            this.canvas.onCursorMoved();
            this.canvas.clearKeys(4112);
         }

         // In state 4 these move the list cursor; in state 3 they also cycle the picker selection.
         if ((keyCode & 16384) != 0 || (keyCode & 64) != 0) {
            this.scrollDown();
            this.canvas.onCursorMoved();
            this.canvas.clearKeys(16448);
         }

         if ((keyCode & 256) != 0 || (keyCode & 32) != 0) {
            this.scrollUp();
            this.canvas.onCursorMoved();
            this.canvas.clearKeys(288);
         }

         // Before acting, both marquee slots go back to their start offset and delay so the next
         // text scrolls from its beginning.
         if ((keyCode & 4) != 0 || (keyCode & 2048) != 0) {
            this.canvas.resetOffset(0);
            this.canvas.resetTickerDelay(0);
            this.canvas.resetOffset(1);
            this.canvas.resetTickerDelay(1);
            this.selectButton(this.selectedIndex);
            this.canvas.clearKeys(2052);
         }

         // handleConfirm runs in every state; on the hint page handleAction then also runs and
         // consumes the dismiss keys.
         this.handleConfirm(keyCode);
         if (this.state == 2) {
            this.handleAction(keyCode);
         }

         // Bit 131072 asks the canvas for the menu everywhere except on the hint page.
         if (this.state != 2 && (keyCode & 131072) != 0) {
            this.canvas.setMenuRequested(true);
            this.canvas.flushKeys();
         }

         this.canvas.flushKeys();
      }
   }

   private void handleConfirm(int keyCode) {
      // Bit 1 activates the highlighted button, the same action bits 4 and 2048 trigger in onKey.
      if ((keyCode & 1) != 0) {
         this.selectButton(this.selectedIndex);
         this.canvas.clearKeys(1);
      }

      // Bit 2 acts as back: from the picker it changes to screen 5; in other states restoreState
      // re-enters the most recent recorded state, e.g. from the list back to the picker.
      if ((keyCode & 2) != 0) {
         if (this.state == 3) {
            this.canvas.changeScreen(5);
            this.canvas.flushKeys();
         } else {
            this.restoreState();
            this.canvas.clearKeys(2);
         }
      }
   }

   @Override
   public void init() {
      // Order matters: the history vectors must exist before setState(3) because pushState reads
      // them, and images and styles must be loaded before the first paint.
      this.canvas.getGameData().setClub(-1);
      this.model = this.canvas.getGameData();
      this.titleStyle = this.canvas.getMenuItem(0);
      this.hintStyle = this.canvas.getMenuItem(2);
      this.bodyStyle = this.canvas.getMenuItem(1);
      this.historyStates = new Vector();
      this.historySelections = new Vector();
      this.model.initItems();
      // Loads the background, highlight, badge and arrow images that loadImages and the paint code
      // then fetch by id.
      ResourceLoader.loadImages(screenImageIds, false);
      ResourceLoader.loadImages(this.arrowIds, false);
      this.loadImages();
      this.loadCards();
      // reload picks the background and layout tables for the screen size and may replace the
      // background loadImages just set.
      this.reload();
      this.canvas.resetKeys();
      // Entering state 3 while state is still -1 records no history, and tryEnter may switch
      // straight to the hint page.
      this.setState(3);
   }

   @Override
   public void reload() {
      this.loadResources();
   }

   private void paintPicker(Graphics gfx) {
      // Anchor 20 is TOP|LEFT; the selected button's highlight blinks with canvas.blinkOn, and its
      // ticker text follows it (88 for index 0, 135 for index 1).
      gfx.drawImage(this.background, 0, 0, 20);
      switch (this.selectedIndex) {
         case 0:
            if (this.canvas.blinkOn) {
               gfx.drawImage(this.buttonImages[1], this.buttonPositions[0][0], this.buttonPositions[0][1], 0);
            }

            this.canvas.drawTicker(gfx, 88);
            break;
         case 1:
            if (this.canvas.blinkOn) {
               gfx.drawImage(this.buttonImages[2], this.buttonPositions[1][0], this.buttonPositions[1][1], 0);
            }

            this.canvas.drawTicker(gfx, 135);
      }

      this.paintBadges(gfx);
   }

   private void paintList(Graphics gfx) {
      gfx.drawImage(this.background, 0, 0, 20);
      ScreenFrame.saveClip(gfx);
      Image upArrow = ResourceLoader.getImage(24);
      Image downArrow = ResourceLoader.getImage(25);
      // The top margin is half a line and the panel is the canvas height minus 1.75 lines;
      // drawPanelRect returns the y where content begins.
      int top = this.canvas.lineHeight() >> 1;
      int areaHeight = this.canvas.getHeight() - this.canvas.lineHeight() * 2 + (this.canvas.lineHeight() >> 2);
      int areaWidth = this.canvas.panelWidth() - GameCanvas.panelPadding() * 2;
      int listTop = this.canvas.drawPanelRect(gfx, 135, this.canvas.panelX(), top, this.canvas.panelWidth(), areaHeight);
      // Each row holds a card image plus title padding above and below, plus one pixel.
      int rowHeight = this.cardImages[0].getHeight() + this.titleStyle.padding * 2 + 1;
      int upArrowY = listTop + upArrow.getHeight();
      int downArrowY = top + areaHeight - downArrow.getHeight() - (downArrow.getHeight() >> 1) - GameCanvas.panelPadding();
      int rowsHeight = downArrowY - upArrowY - upArrow.getHeight();
      // Integer division: e.g. rowsHeight 200 and rowHeight 45 give 4 rows. scrollDown reads this
      // value, so it reflects the last paint (1 before the first).
      this.visibleRows = rowsHeight / rowHeight;
      gfx.setClip(this.canvas.panelX() + GameCanvas.panelPadding(), top, areaWidth, areaHeight);
      // Arrows appear only when items lie above or below the window, anchored 17 (TOP|HCENTER) at
      // the screen centre.
      if (this.scrollOffset > 0) {
         gfx.drawImage(upArrow, this.canvas.getWidth() >> 1, upArrowY, 17);
      }

      if (this.scrollOffset < this.model.getItemCount() - this.visibleRows) {
         gfx.drawImage(downArrow, this.canvas.getWidth() >> 1, downArrowY, 17);
      }

      // Centres the rows in the leftover space; with the numbers above, (200 - 180) >> 1 = 10
      // pixels.
      int firstRowY = listTop + upArrow.getHeight() * 2 + (rowsHeight - this.visibleRows * rowHeight >> 1);
      gfx.setColor(858682);
      // The cursor row's highlight bar is filled before the rows, so their images and text draw on
      // top of it.
      gfx.fillRect(this.canvas.panelX() + GameCanvas.panelPadding(), firstRowY + rowHeight * this.rowOffset, this.canvas.panelWidth() - GameCanvas.panelPadding() * 2, rowHeight);

      // Row r shows item scrollOffset + r, so a window of 4 at offset 6 shows items 6 to 9.
      for (int row = 0; row < this.visibleRows; row++) {
         int nameId = this.model.getItemId(this.scrollOffset + row);
         int descriptionId = this.model.getAltItemId(this.scrollOffset + row);
         this.paintRow(gfx, nameId, descriptionId, this.scrollOffset + row, firstRowY + rowHeight * row, row, rowHeight);
      }

      ScreenFrame.restoreClip(gfx);
   }

   private void paintRow(Graphics g, int nameId, int descriptionId, int entryIndex, int y, int row, int rowHeight) {
      Image cardImage = null;
      int maxWidth = this.canvas.panelWidth() - GameCanvas.panelPadding() * 2;
      int cardType = GameData.getItemCategory(nameId);
      // Achieved items use the plain card for their category; others use the copy five slots later
      // that loadCards loaded with resource 57.
      if (this.model.isAchieved(entryIndex)) {
         cardImage = this.cardImages[cardType];
         g.drawImage(cardImage, this.canvas.getWidth() >> 1, y + this.hintStyle.padding, 17);
      } else {
         cardImage = this.cardImages[cardType + 5];
         g.drawImage(cardImage, this.canvas.getWidth() >> 1, y + this.bodyStyle.padding, 17);
      }

      MenuItem style = null;
      int textWidth;
      // The condition stores the name's width measured with titleStyle, and that width chooses the
      // layout below.
      if ((textWidth = this.canvas.textWidthOfLine(nameId, this.titleStyle)) > this.canvas.panelWidth() - GameCanvas.panelPadding() * 2) {
         this.canvas.panelX();
      } else {
         this.canvas.getWidth();
      }

      if (this.model.isAchieved(entryIndex)) {
         style = this.titleStyle;
      } else {
         style = this.bodyStyle;
      }

      // Text too wide for the panel scrolls as a marquee only on the cursor row (slot 1 for the
      // name); other rows draw it left-aligned from the panel's inner edge, anchor 20. Text that
      // fits is centred with anchor 17.
      if (textWidth > maxWidth) {
         if (this.rowOffset == row) {
            this.canvas.drawAnchored(g, nameId, y, style, 1);
         } else {
            this.canvas.drawTextLine(g, nameId, style, this.canvas.panelX() + GameCanvas.panelPadding(), y, 20);
         }
      } else {
         this.canvas.drawTextLine(g, nameId, style, this.canvas.getWidth() >> 1, y, 17);
      }

      if ((textWidth = this.canvas.textWidthOfLine(descriptionId, this.titleStyle)) > this.canvas.panelWidth() - GameCanvas.panelPadding() * 2) {
         this.canvas.panelX();
      } else {
         this.canvas.getWidth();
      }

      if (this.model.isAchieved(entryIndex)) {
         style = this.titleStyle;
      } else {
         style = this.bodyStyle;
      }

      if (textWidth > maxWidth) {
         if (this.rowOffset == row) {
            // The description sits at the row's bottom edge minus the title padding and uses
            // marquee slot 0.
            this.canvas.drawAnchored(g, descriptionId, y + rowHeight - this.titleStyle.padding, style, 0);
         } else {
            this.canvas.drawTextLine(g, descriptionId, style, this.canvas.panelX() + GameCanvas.panelPadding(), y + rowHeight - this.titleStyle.padding, 20);
         }
      } else {
         this.canvas.drawTextLine(g, descriptionId, style, this.canvas.getWidth() >> 1, y + rowHeight - this.titleStyle.padding, 17);
      }
   }

   private void paintDetail(Graphics graphics) {
      graphics.drawImage(this.background, 0, 0, 20);
      // detailIndex is the text id tryEnter set (194); the footer shows button text 63 only.
      this.canvas.drawDetail(graphics, this.detailIndex);
      this.canvas.drawFooterButtons(graphics, 63, 0);
   }

   private void paintBadges(Graphics gfx) {
      // Each badge is checked and drawn independently, at the matching entry of badgePositions.
      if (this.canvas.getGameData().isUsed(1)) {
         gfx.drawImage(ResourceLoader.getImage(58), this.badgePositions[0][0], this.badgePositions[0][1], 20);
      }

      if (this.canvas.getGameData().isUsed(4)) {
         gfx.drawImage(ResourceLoader.getImage(59), this.badgePositions[1][0], this.badgePositions[1][1], 20);
      }

      if (this.canvas.getGameData().isUsed(2)) {
         gfx.drawImage(ResourceLoader.getImage(60), this.badgePositions[2][0], this.badgePositions[2][1], 20);
      }

      if (this.canvas.getGameData().isUsed(8)) {
         gfx.drawImage(ResourceLoader.getImage(61), this.badgePositions[3][0], this.badgePositions[3][1], 20);
      }
   }

   private void paintHints(Graphics gfx) {
      // State 2 gets no footer here because paintDetail draws its own.
      switch (this.state) {
         case 3:
            this.canvas.drawFooterButtons(gfx, 87, 88);
            break;
         case 4:
            this.canvas.drawFooterButtons(gfx, 0, 88);
      }
   }

   private void setState(int newState) {
      try {
         // Re-entering the current state skips history and per-state setup but still runs tryEnter
         // and the resets below.
         if (newState != this.state) {
            // Moves to or from the hint page are never recorded; back and leave actions set
            // suppressHistory, so their own move is not recorded either.
            if (!this.suppressHistory && this.state != 2 && newState != 2) {
               this.pushState();
            }

            switch (newState) {
               case 2:
                  // hintText was filled by tryEnter before the switch to this state.
                  this.canvas.showMessage(this.hintText);
                  break;
               case 3:
               case 4:
                  // Both picker and list start with the list window scrolled to the first item.
                  this.scrollOffset = 0;
            }
         }

         // The flag covers a single transition and is cleared here.
         if (this.suppressHistory) {
            if (this.state == 4) {
               this.state = 3;
            }

            this.suppressHistory = false;
         }

         // state is assigned before tryEnter, so a nested setState(2) from tryEnter records no
         // history, and the outer call leaves state at 2.
         this.state = newState;
         this.tryEnter(this.state);
         this.canvas.resetAnimation();
         this.canvas.resetTextScroll();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void pushState() {
      // -1 means no state yet and is never recorded; a state equal to the top entry is not pushed
      // twice, so both vectors grow together with matching indices.
      if (this.state != -1) {
         if (this.historyStates.size() == 0) {
            this.historyStates.addElement(new Integer(this.state));
            this.historySelections.addElement(new Integer(this.selectedIndex));
         } else {
            if (this.state != ((Integer)this.historyStates.elementAt(this.historyStates.size() - 1)).intValue()) {
               this.historyStates.addElement(new Integer(this.state));
               this.historySelections.addElement(new Integer(this.selectedIndex));
            }
         }
      }
   }

   private boolean tryEnter(int state) {
      // Entering the picker arms the hint: slot 2, text id 194 for the page and text 195 for its
      // message.
      switch (state) {
         case 3:
            this.pendingSlot = 2;
            this.detailIndex = 194;
            this.hintText = this.canvas.getText(195);
      }

      // If the armed slot is still unseen, the hint page opens and remembers where to return; the
      // hint page itself never triggers this check.
      if (state != 2 && this.pendingSlot >= 0 && this.canvas.getGameData().isNotSeen(this.pendingSlot)) {
         this.returnState = state;
         this.setState(2);
         return true;
      } else {
         return false;
      }
   }

   private void loadImages() {
      // Index 0 is left empty; paintPicker draws only entries 1 and 2.
      this.buttonImages = new Image[5];
      this.background = ResourceLoader.getImage(14);
      this.buttonImages[1] = ResourceLoader.getImage(16);
      this.buttonImages[2] = ResourceLoader.getImage(15);
      this.buttonImages[3] = ResourceLoader.getImage(24);
      this.buttonImages[4] = ResourceLoader.getImage(25);
   }

   private void loadResources() {
      try {
         this.scrollOffset = 0;
         this.rowOffset = 0;
         // Large screens keep image 14 as background with the large layout tables; smaller ones
         // swap to image 130 and the small tables.
         if (GameCanvas.isLargeScreen()) {
            ResourceLoader.unloadImages(this.onEnterIds);
            ResourceLoader.loadImages(this.onLeaveIds, false);
            this.background = ResourceLoader.getImage(14);
            this.buttonPositions = LayoutTables.largeButtonPositions;
            this.badgePositions = LayoutTables.largeBadgePositions;
         } else {
            ResourceLoader.unloadImages(this.onLeaveIds);
            ResourceLoader.loadImages(this.onEnterIds, false);
            this.background = ResourceLoader.getImage(130);
            this.buttonPositions = LayoutTables.smallButtonPositions;
            this.badgePositions = LayoutTables.smallBadgePositions;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void handleAction(int keyCode) {
      // Bits 1, 4 and 2048 dismiss the page: the slot is marked seen so tryEnter will not show it
      // again, and the screen returns to returnState. Other keys go to the canvas text handler.
      if ((keyCode & 1) != 0 || (keyCode & 2052) != 0) {
         this.canvas.getGameData().markSeen(this.pendingSlot);
         this.pendingSlot = -1;
         this.setState(this.returnState);
      } else {
         this.canvas.handleTextKeys(keyCode);
      }

      this.canvas.flushKeys();
   }

   private void selectNext() {
      // selectedIndex wraps within 0..buttonTextIds.length - 1, so with two entries it alternates
      // between 0 and 1.
      if (this.state == 3 && this.selectedIndex < this.buttonTextIds.length) {
         this.canvas.resetAnimation();
         this.canvas.resetTextScroll();
         if (++this.selectedIndex == this.buttonTextIds.length) {
            this.selectedIndex = 0;
         }
      }
   }

   private void selectPrevious() {
      if (this.state == 3 && this.selectedIndex >= 0) {
         this.canvas.resetAnimation();
         this.canvas.resetTextScroll();
         if (--this.selectedIndex == -1) {
            this.selectedIndex = this.buttonTextIds.length - 1;
         }
      }
   }

   private void scrollDown() {
      if (this.state == 4) {
         // The cursor moves down inside the window first; at the last visible row the window
         // advances until the last item reaches the bottom, e.g. 10 items and 4 rows allow
         // scrollOffset 0 to 6.
         if (this.rowOffset < this.visibleRows - 1) {
            this.rowOffset++;
         } else if (this.rowOffset < this.visibleRows && this.scrollOffset < this.model.getItemCount() - this.visibleRows) {
            this.scrollOffset++;
         }
      } else if (this.state == 3) {
         if (++this.selectedIndex == this.buttonTextIds.length) {
            this.selectedIndex = 0;
         }
      }

      // Both marquees restart so the newly selected row's text scrolls from its beginning.
      this.canvas.resetOffset(0);
      this.canvas.resetTickerDelay(0);
      this.canvas.resetOffset(1);
      this.canvas.resetTickerDelay(1);
   }

   private void scrollUp() {
      if (this.state == 4) {
         // Mirrors scrollDown: the cursor goes up within the window, then the window goes back
         // toward offset 0.
         if (this.rowOffset > 0) {
            this.rowOffset--;
         } else if (this.scrollOffset > 0) {
            this.scrollOffset--;
         }
      } else if (this.state == 3) {
         if (--this.selectedIndex == -1) {
            this.selectedIndex = this.buttonTextIds.length - 1;
         }
      }

      this.canvas.resetOffset(0);
      this.canvas.resetTickerDelay(0);
      this.canvas.resetOffset(1);
      this.canvas.resetTickerDelay(1);
   }

   private void selectButton(int index) {
      if (this.state != 2) {
         // suppressHistory keeps this move off the history before the canvas changes to screen 5.
         if (this.buttonTextIds[index] == 110) {
            this.suppressHistory = true;
            this.canvas.changeScreen(5);
         }

         if (this.buttonTextIds[index] == 86) {
            this.setState(4);
         }
      }
   }

   private void restoreState() {
      // Reads the most recent recorded state without removing it and enters it with history
      // suppressed; with an empty history nothing happens.
      if (this.historyStates.size() > 0) {
         this.suppressHistory = true;
         this.setState(((Integer)this.historyStates.elementAt(this.historyStates.size() - 1)).intValue());
      }
   }

   private void loadCards() {
      this.cardImages = new Image[10];
      // The array keeps references to the first five loaded images before those ids are unloaded
      // and loaded again through loadTinted with cardFrameIds; the second loads fill slots 5 to 9
      // in the same category order.
      ResourceLoader.loadImages(this.cardIds, false);
      this.cardImages[0] = ResourceLoader.getImage(52);
      this.cardImages[1] = ResourceLoader.getImage(53);
      this.cardImages[2] = ResourceLoader.getImage(54);
      this.cardImages[3] = ResourceLoader.getImage(55);
      this.cardImages[4] = ResourceLoader.getImage(56);
      ResourceLoader.unloadImages(this.cardIds);
      ResourceLoader.loadTinted(this.cardIds, this.cardFrameIds, false);
      this.cardImages[5] = ResourceLoader.getImage(52);
      this.cardImages[6] = ResourceLoader.getImage(53);
      this.cardImages[7] = ResourceLoader.getImage(54);
      this.cardImages[8] = ResourceLoader.getImage(55);
      this.cardImages[9] = ResourceLoader.getImage(56);
   }
}
