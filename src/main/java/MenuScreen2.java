/*
 * Runs a selection screen over GameData levels with a small state machine: 1 and 2 browse, 5 shows
 * a one-time prompt, 6 confirms a purchase, 3 switches screen and 4 jumps back to the current
 * stage. init must run before paint or onKey. setState stores footer action ids through
 * setPending, and onKey maps the 0x1 bit to pendingKey and 0x2 to pendingModifier, so each handler
 * compares against ids its state set. update drives timed transitions from elapsed, which each
 * state change resets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends BaseScreen implements ScreenHandler {
  /**
   * Starts at -1 so init's setState(1) counts as a change and runs its entry actions.
   */
  private int state = -1;

  /**
   * Cursor for state 0, kept in 0..1 by handleMainKey and read by handleBack.
   */
  private int subIndex = 0;

  private Image background = null;

  private Image[] frames = new Image[2];

  /**
   * Created by onValue. Whether it exists decides where update sends states 2 and 4.
   */
  private Sprite overlay = null;

  private Image[] arrows = new Image[2];

  /**
   * Indexed by `selection` in onValue, so the selection must stay below 4 there.
   */
  private final int[] softKeys = new int[] { 74, 75, 76, 77 };

  private final int[] navKeys = new int[] { 22, 23, 24, 25 };

  /**
   * Together with pendingModifier, these are both the footer labels and the action ids that onKey
   * hands to the handlers.
   */
  private int pendingKey = -1;

  private int pendingModifier = -1;

  public GameData menu = null;

  /**
   * Milliseconds summed in update since the last state change.
   */
  private long elapsed = 0L;

  /**
   * Index into the menu levels, wrapped into 0..getLevelCount()-1 by handleMenuKey.
   */
  private int selection = -1;

  private int subSelection = -1;

  /**
   * Holds the selected level's threshold from refreshItem and is shown through statusText.
   */
  private int itemWidth = -1;

  /**
   * This and the flags below mirror the selected level and are rewritten by refreshItem;
   * paintPanel, computeMaxWidth and decideNext read them.
   */
  private boolean hasSubItems = false;

  private boolean focused = false;

  private boolean atEnd = false;

  private boolean isDefault = false;

  private int itemType = -1;

  private String statusText = "";

  private boolean introShown = false;

  private MenuItem titleItem = null;

  private MenuItem subtitleItem = null;

  private MenuItem footerItem = null;

  public int[] menuItems = null;

  private int promptCode = 0;

  private String promptText = null;

  /**
   * With pendingParam, these are the prompt to mark seen and the state to enter once state 5
   * closes.
   */
  private int pendingAction = -1;

  private int pendingParam = -1;

  public MenuScreen2(GameCanvas canvas) {
    super(canvas, 3);
  }

  /**
   * In state 2 with an overlay, the switch to 1 comes once 1000 ms have summed. Without one, it
   * comes after 500 ms and only once per entry, since entering 2 clears introShown. State 4 is
   * left on the next update.
   */
  public final void update(long delta) {
    this.elapsed += delta;
    if (this.state == 2 && this.overlay != null && this.elapsed >= 1000L) {
      setState(1);
    } else if (this.state == 2 && this.overlay == null && !this.introShown && this.elapsed > 500L) {
      returnToMain();
      this.introShown = true;
    } else if (this.state == 4) {
      if (this.overlay == null) {
        setState(2);
      } else {
        setState(1);
      }
    }
    // While in state 2, each update runs the garbage collector and sleeps 75 ms.
    if (this.state == 2) {
      System.gc();
      try {
        Thread.sleep(75L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * States 5 and 6 draw the prompt and the purchase choice instead of the panel, and an open popup
   * replaces the footer buttons.
   */
  public final void paint(Graphics g) {
    g.drawImage(this.background, 0, 0, 20);
    if (this.state == 5) {
      this.canvas.drawDetail(g, this.promptCode);
    } else if (this.state == 6) {
      this.canvas.drawChoice(g, 47);
    } else {
      this.canvas.drawPanel(g, 169);
      paintPanel(g);
    }
    if (this.canvas.popupVisible) {
      this.canvas.paintPopup(g);
    } else {
      this.canvas.drawFooterButtons(g, this.pendingKey, this.pendingModifier);
    }
  }

  private void paintPanel(Graphics g) {
    computeMaxWidth();
    // Eight title lines tall; halfPanel later centres the three text lines inside this row.
    int rowHeight = this.titleItem.height * 8;
    int arrowPad = this.canvas.drawPanel(g, 169);
    int panelHeight = this.canvas.getHeight() >> 1;
    // panelHeight is half the screen height but serves as the panel width. On a 240x320 screen it
    // is 160 and panelLeft is (240 - 160) >> 1 = 40. The arrows sit at 37 and 203, and panelTop,
    // used as the x of centred text, is 120.
    int panelLeft = this.canvas.getWidth() - panelHeight >> 1;
    int leftArrowX = panelLeft - 3;
    int rightArrowX = panelLeft + panelHeight - -3;
    int arrowY = arrowPad + (rowHeight >> 1);
    int panelTop = panelLeft + (panelHeight >> 1);
    int halfPanel = arrowPad + (rowHeight - this.titleItem.height * 3 >> 1);
    int labelHeight = this.footerItem.height;
    g.drawImage(this.arrows[0], leftArrowX, arrowY, 6);
    g.drawImage(this.arrows[1], rightArrowX, arrowY, 10);
    // First line: the level icon text, in the title style when the level is unlocked.
    this.canvas.drawTextLine(g, this.subSelection, this.focused ? this.titleItem : this.footerItem, panelTop, halfPanel, 17);
    halfPanel += labelHeight;
    // The second line goes in priority order: locked (177), current stage (179), purchased (178),
    // else the threshold text, which uses subtitleItem once the score reaches it.
    if (!this.focused) {
      this.canvas.drawTextLine(g, 177, this.footerItem, panelTop, halfPanel, 17);
    } else if (this.isDefault) {
      this.canvas.drawTextLine(g, 179, this.titleItem, panelTop, halfPanel, 17);
    } else if (this.hasSubItems) {
      this.canvas.drawTextLine(g, 178, this.titleItem, panelTop, halfPanel, 17);
    } else {
      GameCanvas.drawText(g, this.statusText, this.atEnd ? this.subtitleItem : this.footerItem, panelTop, halfPanel, 17);
    }
    halfPanel += labelHeight;
    // Third line, the badge, drawn only for unlocked levels.
    if (this.focused)
      this.canvas.drawTextLine(g, this.itemType, this.subtitleItem, panelTop, halfPanel, 17);
    // Score counter anchored TOP|LEFT at (1, 1).
    this.canvas.drawCounter(g, 1, 1, this.menu.score, 20);
  }

  public final void pause() {}

  public final void resume() {}

  public final void release() {
    this.background = null;
    this.frames = null;
    this.overlay = null;
    this.titleItem = null;
    this.subtitleItem = null;
    this.footerItem = null;
    ResourceLoader.releaseAll();
  }

  /**
   * An open popup takes every key. When both bits are set, the 0x1 bit wins. States 3 and 4 ignore
   * keys, and outside states 5 and 6 bit 0x20000 asks the canvas for its menu.
   */
  public final void onKey(int flags) {
    if (this.canvas.popupVisible) {
      this.canvas.handlePopupKeys(flags);
      return;
    }
    int action = 0;
    if ((flags & 0x1) != 0) {
      action = this.pendingKey;
    } else if ((flags & 0x2) != 0) {
      action = this.pendingModifier;
    }
    switch (this.state) {
      case 0:
        handleMainKey(action, flags);
        break;
      case 1:
      case 2:
        handleMenuKey(action, flags);
        break;
      case 5:
        handleSubAction(action, flags);
        break;
      case 6:
        handleSoftKey(action);
        break;
    }
    if (this.state != 5 && this.state != 6 && (flags & 0x20000) != 0) {
      this.canvas.setMenuRequested(true);
      this.canvas.flushKeys();
    }
  }

  /**
   * 90 and 91 are the ids state 6 puts in the footer: 90 buys the selected level and 91 cancels,
   * and both return to state 1.
   */
  private void handleSoftKey(int action) {
    if (action == 90) {
      this.menu.purchaseItem(this.selection);
      refreshItem();
      setState(1);
    } else if (action == 91) {
      setState(1);
    }
    this.canvas.flushKeys();
  }

  /**
   * 63 is the id state 5 sets. Marking the prompt seen before setState stops dispatchState from
   * prompting again when it re-checks the resumed state.
   */
  private void handleSubAction(int action, int flags) {
    if (action == 63 || (flags & 0x804) != 0) {
      this.menu.markSeen(this.pendingAction);
      this.pendingAction = -1;
      setState(this.pendingParam);
    } else {
      this.canvas.handleTextKeys(flags);
    }
    this.canvas.flushKeys();
  }

  /**
   * Direction moves wrap within two entries: left from 0 gives -1 + 2 = 1, and right from 1 gives
   * 2 % 2 = 0.
   */
  private void handleMainKey(int action, int flags) {
    if (action == 88) {
      setState(3);
    } else if (action == 87 || (flags & 0x804) != 0) {
      handleBack();
    }
    if ((flags & 0x408) != 0 || (flags & 0x4040) != 0) {
      this.subIndex -= 1;
      if (this.subIndex < 0)
        this.subIndex = 2 + this.subIndex;
      this.canvas.onCursorMoved();
      this.canvas.resetAnimation();
      this.canvas.resetTextScroll();
    } else if ((flags & 0x1010) != 0 || (flags & 0x120) != 0) {
      this.subIndex++;
      this.subIndex %= 2;
      this.canvas.onCursorMoved();
      this.canvas.resetAnimation();
      this.canvas.resetTextScroll();
    }
    this.canvas.flushKeys();
  }

  /**
   * Bits 0x804 act as the fire key only while the footer shows 93 or 94. With five levels, left
   * from 0 gives -1 + 5 = 4 and right from 4 gives 5 % 5 = 0. refreshItem must run before
   * decideNext, which reads its flags.
   */
  private void handleMenuKey(int action, int flags) {
    if (action == 88) {
      setState(3);
    } else if (action == 93 || ((flags & 0x804) != 0 && this.pendingKey == 93)) {
      setState(6);
    } else if (action == 94 || ((flags & 0x804) != 0 && this.pendingKey == 94)) {
      this.menu.setSelectedMode(this.selection);
      refreshItem();
      decideNext();
    }
    if ((flags & 0x408) != 0) {
      this.selection--;
      if (this.selection < 0)
        this.selection = this.menu.getLevelCount() + this.selection;
      refreshItem();
      decideNext();
    } else if ((flags & 0x1010) != 0) {
      this.selection++;
      this.selection %= this.menu.getLevelCount();
      refreshItem();
      decideNext();
    }
    this.canvas.flushKeys();
  }

  /**
   * With threshold 500 and score 600, atEnd is true and statusText is "500 " followed by text 134.
   */
  private void refreshItem() {
    this.itemWidth = this.menu.getLevelThreshold(this.selection);
    this.subSelection = this.menu.getLevelIcon(this.selection);
    this.hasSubItems = this.menu.isPurchased(this.selection);
    this.focused = this.menu.isUnlocked(this.selection);
    this.atEnd = (this.menu.score >= this.menu.getLevelThreshold(this.selection));
    this.itemType = this.menu.getBadgeId(this.selection);
    this.isDefault = (this.selection == this.menu.stage);
    this.statusText = String.valueOf(Integer.toString(this.itemWidth)) +
      " " +
      this.canvas.getText(134);
  }

  /**
   * Returns the widest line plus padding: 10 for the icon and badge lines, eight arrow widths for
   * the status line (48 with 6-pixel arrows). Returns 0 before init sets titleItem, and on an
   * exception it returns the width reached so far.
   */
  private int computeMaxWidth() {
    int spacing = 0;
    try {
      if (this.titleItem != null) {
        int maxWidth = 0;
        spacing = Math.max(0, this.canvas.textWidthOfLine(this.subSelection, this.titleItem) + 10);
        spacing = Math.max(spacing, this.canvas.textWidthOfLine(this.itemType, this.titleItem) + 10);
        int margin = this.arrows[0].getWidth() << 3;
        if (!this.focused) {
          spacing = Math.max(spacing, this.canvas.textWidthOfLine(177, this.titleItem) + margin);
        } else if (this.isDefault) {
          spacing = Math.max(spacing, this.canvas.textWidthOfLine(179, this.titleItem) + margin);
        } else if (this.hasSubItems) {
          spacing = Math.max(spacing, this.canvas.textWidthOfLine(178, this.titleItem) + margin);
        } else {
          spacing = Math.max(spacing, GameCanvas.measureText(this.statusText, this.titleItem) + margin);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return spacing;
  }

  /**
   * subIndex 0 goes back to the current stage through state 4; subIndex 1 leaves through state 3.
   */
  private void handleBack() {
    switch (this.subIndex) {
      case 0:
        setState(4);
        break;
      case 1:
        setState(3);
        break;
    }
  }

  /**
   * menu must be set before refreshItem, and selection starts at the current stage.
   */
  public final void init() {
    this.menu = this.canvas.getGameData();
    this.menu.initItems();
    int[] bgFrameIds = { 67, 66 };
    loadBackground();
    ResourceLoader.loadImages(this.navKeys, false);
    this.arrows[0] = ResourceLoader.getImage(this.navKeys[0]);
    this.arrows[1] = ResourceLoader.getImage(this.navKeys[1]);
    setState(1);
    this.subIndex = 0;
    this.selection = this.menu.stage;
    refreshItem();
    this.titleItem = this.canvas.getMenuItem(0);
    this.subtitleItem = this.canvas.getMenuItem(2);
    this.footerItem = this.canvas.getMenuItem(1);
    loadMenuItems();
    this.canvas.resetKeys();
  }

  /**
   * Only a value matching the current selection builds the overlay, using softKeys[selection] as
   * its sprite data id.
   */
  public final void onValue(int id) {
    if (id == this.selection) {
      this.overlay = new Sprite(1, ResourceLoader.getSpriteData(this.softKeys[this.selection]), 8);
      loadMenuItems();
    }
  }

  /**
   * Entry actions run only on a real change, and state is assigned after them, so nested calls are
   * overwritten. setState(4) runs returnToMain, which enters 1, and then state becomes 4, which
   * update later turns into 1 or 2. Animation and text scroll reset even without a change.
   */
  private void setState(int newState) {
    if (this.state != newState) {
      switch (newState) {
        case 0:
          setPending(87, 88);
          break;
        case 1:
          decideNext();
          break;
        case 2:
          setPending(0, 88);
          this.introShown = false;
          break;
        case 3:
          this.canvas.changeScreen(5);
          break;
        case 4:
          this.selection = this.menu.stage;
          refreshItem();
          returnToMain();
          break;
        case 5:
          this.canvas.showMessage(this.promptText);
          setPending(63, 0);
          break;
        case 6:
          this.canvas.layoutText(39, this.titleItem, this.canvas.panelWidth());
          setPending(90, 91);
          break;
      }
      this.elapsed = 0L;
      this.state = newState;
      // May divert straight to state 5 to show an unseen prompt.
      dispatchState(this.state);
    }
    this.canvas.resetAnimation();
    this.canvas.resetTextScroll();
  }

  private void decideNext() {
    // The choose label (94), for an owned dancer, takes priority over the buy label (93); neither
    // is offered for the dancer already chosen.
    if (this.hasSubItems && this.selection != this.menu.stage) {
      setPending(94, 88);
    } else if (this.atEnd && this.focused && this.selection != this.menu.stage) {
      setPending(93, 88);
    } else {
      // 0 matches no action in handleMenuKey, so the fire key does nothing here, while 88 always
      // leaves through state 3.
      setPending(0, 88);
    }
  }

  private void returnToMain() {
    setState(1);
  }

  private void setPending(int key, int modifier) {
    this.pendingKey = key;
    this.pendingModifier = modifier;
  }

  /**
   * Keeps one background size in memory by unloading the other id before loading: 65 on large
   * screens, 131 otherwise.
   */
  private void loadBackground() {
    boolean large;
    this.background = null;
    if (large = GameCanvas.isLargeScreen()) {
      int[] ids = { 65 };
      ResourceLoader.unloadImage(131);
      ResourceLoader.loadImages(ids, false);
    } else {
      int[] ids = { 131 };
      ResourceLoader.unloadImage(65);
      ResourceLoader.loadImages(ids, false);
    }
    this.background = ResourceLoader.getImage(large ? 65 : 131);
  }

  private void loadMenuItems() {
    if (GameCanvas.isLargeScreen()) {
      this.menuItems = LayoutTables.largeLayout;
    } else {
      this.menuItems = LayoutTables.smallLayout;
    }
  }

  /**
   * Re-runs both screen-size choices, background and layout table.
   */
  public final void reload() {
    loadBackground();
    loadMenuItems();
  }

  // Shows a one-time prompt before entering the given state, if one is still unseen.
  private boolean dispatchState(int next) {
    // Only state 1 arms a prompt (action 1, text 197, detail 196); for other states, any
    // pendingAction left from before is checked. Excluding 5 stops setState(5) from recursing, and
    // pendingParam records where handleSubAction returns.
    switch (next) {
      case 1:
        this.pendingAction = 1;
        this.promptCode = 196;
        this.promptText = this.canvas.getText(197);
        break;
    }
    if (next != 5 && this.pendingAction >= 0 && this.menu.isNotSeen(this.pendingAction)) {
      this.pendingParam = next;
      setState(5);
      return true;
    }
    return false;
  }
}
