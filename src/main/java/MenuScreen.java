/*
 * Runs a menu screen with a main menu, a level-select list, an options popup and a one-time hint
 * page, moving a cursor over the entry ids listed in moveTable. onKey turns key bits into cursor
 * moves, activations and back actions. An activation either stores the cursor, state and history
 * in the game data and switches the canvas to another screen, or queues a state in nextState that
 * update applies once the canvas is ready. setState keeps a back history in two parallel stacks,
 * and prepareState detours into the hint page while that hint's seen flag is unset. init restores
 * the saved position and loads images, with loadImages choosing large- or small-screen artwork.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
  /**
   * Rows are indexed by state: row 0 lists the main menu's entry ids by column and row 3 the level
   * select's, four stages then back; the cursor is a column in the current row.
   */
  private final int[][] moveTable = {
    {STATE_MENU_1, STATE_MENU_2, STATE_MENU_3, STATE_MENU_4, STATE_MENU_5},
    {0},
    {0},
    {INPUT_1, INPUT_2, INPUT_3, INPUT_4, STATE_INPUT_5},
    {0},
    {0}
  };
  /**
   * -1 until init or setState assigns a state; pushState never records it.
   */
  private int state = -1;
  private int cursor = 0;
  /**
   * State queued for update to apply, or -1 when none is pending.
   */
  private int nextState = -1;
  /**
   * Back history: stateStack and cursorStack grow and shrink together, so each stored state pairs
   * with the cursor it had.
   */
  private Vector stateStack;
  private Vector cursorStack;
  /**
   * Set by a back action so the next setState skips the push and instead pops the top entry and
   * restores its cursor.
   */
  private boolean restoring = false;
  private boolean acting = false;
  private int[] menuIds = {8, 9, 10, 11, 12, 13};
  private int[] buttonIds = {26, 37, 38, 40, 39, 42, 43, 41};
  private int[] labelIds = {24, 25, 19};
  private int[] backgroundIds = {127};
  private int[] cursorIds = {8};
  private int[] iconIds = {129};
  private int[] selectIds = {26};
  private Image background = null;
  private Image overlay = null;
  private Image[] frameImages;
  private Image[] iconImages;
  private int[][] frameOffsets;
  private int[][] frameSizes;
  private int hintId = 0;
  private String hintText = null;
  /**
   * Seen flag of the hint tied to the state being prepared; -1 right after a hint is dismissed.
   */
  private int pendingFlag = -1;
  /**
   * State the hint page returns to, whose artwork is drawn behind the hint.
   */
  private int targetIndex = -1;
  private static final int STATE_MENU = 0;
  private static final int STATE_INPUT = 3;
  private static final int STATE_OPTIONS = 6;
  private static final int STATE_CONFIRM = 7;
  private static final int STATE_MENU_1 = 167;
  private static final int STATE_MENU_2 = 170;
  private static final int STATE_MENU_3 = 168;
  private static final int STATE_MENU_4 = 169;
  private static final int STATE_MENU_5 = 64;
  private static final int STATE_INPUT_5 = 171;
  private static final int INPUT_1 = 97;
  private static final int INPUT_2 = 98;
  private static final int INPUT_3 = 99;
  private static final int INPUT_4 = 100;

  public MenuScreen(GameCanvas canvas) {
    super(canvas, 5);
  }

  @Override
  public final void update(long elapsedMillis) {
    // State changes from key handling are deferred to here and wait until the canvas reports
    // ready.
    if (canvas.isReady() && nextState != -1) {
      setState(nextState);
      nextState = -1;
    }
  }

  @Override
  public final void paint(Graphics g) {
    switch (state) {
      case STATE_MENU:
        paintMenu(g);
        break;
      case STATE_INPUT:
        paintLevel(g);
        break;
      case STATE_OPTIONS:
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        canvas.paintPopup(g);
        break;
      case STATE_CONFIRM:
        paintOverlay(g);
        break;
    }

    if (canvas.popupVisible) {
      canvas.paintPopup(g);
    } else {
      paintHints(g);
    }
  }

  private void paintOverlay(Graphics g) {
    // The hint page reuses the artwork of the state it precedes: the main menu background or the
    // level-select overlay.
    switch (targetIndex) {
      case STATE_MENU:
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
      case STATE_INPUT:
        g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        break;
    }
    canvas.drawDetail(g, hintId);
    canvas.drawFooterButtons(g, 0x3F, 0);
  }

  @Override
  public final void pause() {}

  @Override
  public final void resume() {}

  @Override
  public final void release() {
    menuIds = null;
    buttonIds = null;
    labelIds = null;
    cursorIds = null;
    selectIds = null;
    backgroundIds = null;
    iconIds = null;
    ResourceLoader.releaseAll();
  }

  @Override
  public final void init() {
    stateStack = new Vector();
    cursorStack = new Vector();
    // Restores the position that activate stored before it last left for another screen.
    cursor = canvas.getGameData().menuCursor;
    state = canvas.getGameData().menuState;

    ResourceLoader.loadImages(menuIds, false);
    ResourceLoader.loadImages(buttonIds, false);
    ResourceLoader.loadImages(labelIds, false);

    // loadStaticImages assigns background and overlay first, and reload then replaces them with
    // the artwork for the screen size, so this order matters.
    loadStaticImages();
    reload();

    // club holds the stage chosen in level select; any value other than -1 or 4 reopens level
    // select on that stage, with the main menu seeded below it in the history. The state is
    // assigned directly, so no hint check runs.
    int saved = canvas.getGameData().club;
    if (saved != -1 && saved != 4) {
      pushDefault();
      cursor = saved;
      state = STATE_INPUT;
    } else {
      setState(STATE_MENU);
    }

    canvas.resetKeys();
    // Cleared so the stage is not reopened by a later init.
    canvas.getGameData().setClub(-1);
  }

  @Override
  public final void reload() {
    loadImages();
  }

  @Override
  public final void onKey(int keys) {
    if (keys == 0) return;

    if (canvas.popupVisible) {
      canvas.handlePopupKeys(keys);
      return;
    }

    // each direction is reported by two key bits; both are cleared once handled
    if ((keys & 0x100) != 0 || (keys & 0x20) != 0) {
      moveUp();
      canvas.onCursorMoved();
      canvas.clearKeys(288);
    }
    if ((keys & 0x400) != 0 || (keys & 8) != 0) {
      moveLeft();
      canvas.onCursorMoved();
      canvas.clearKeys(1032);
    }
    if ((keys & 0x1000) != 0 || (keys & 0x10) != 0) {
      moveRight();
      canvas.onCursorMoved();
      canvas.clearKeys(4112);
    }
    if ((keys & 0x4000) != 0 || (keys & 0x40) != 0) {
      moveDown();
      canvas.onCursorMoved();
      canvas.clearKeys(16448);
    }
    if ((keys & 4) != 0 || (keys & 0x800) != 0) {
      // Keys 4 and 0x800 select the highlighted entry; key 1 does the same in handleActionKeys.
      activate(cursor);
      canvas.clearKeys(2052);
    }

    handleActionKeys(keys);

    // The popup state is left only through its own key handler, because restorePrevious ignores
    // STATE_OPTIONS. It then pops back to the state on top of the stack.
    if (state == STATE_OPTIONS) {
      acting = canvas.handlePopupKeys(keys);
      if (acting) {
        restoring = true;
        nextState = ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue();
        acting = false;
      }
    } else if (state == STATE_CONFIRM) {
      handleSelectKeys(keys);
    }

    // Bit 0x20000 asks the canvas for its menu, only from the main menu or level select.
    if ((state == STATE_MENU || state == STATE_INPUT) && (keys & 0x20000) != 0) {
      canvas.setMenuRequested(true);
      canvas.flushKeys();
    }

    canvas.flushKeys();
  }

  private void handleActionKeys(int keys) {
    if ((keys & 1) != 0) {
      activate(cursor);
      canvas.clearKeys(1);
    }

    // Back leaves for screen 2 from the main menu and otherwise returns to the previous state in
    // the history.
    if ((keys & 2) != 0) {
      if (state == STATE_MENU) {
        canvas.changeScreen(2);
      } else {
        restorePrevious();
      }
      canvas.clearKeys(2);
    }

    canvas.flushKeys();
  }

  private void handleSelectKeys(int keys) {
    // A select key marks the hint seen, then moves to the state it was shown before; prepareState
    // then finds the flag seen, so the page does not return. Other keys go to the text handler.
    if ((keys & 1) != 0 || (keys & 0x804) != 0) {
      canvas.getGameData().markSeen(pendingFlag);
      pendingFlag = -1;
      setState(targetIndex);
    } else {
      canvas.handleTextKeys(keys);
    }
    canvas.flushKeys();
  }

  /**
   * Main-menu moves take the id at the cursor, pick the neighbouring entry's id and turn it back
   * into a column with columnOf; up from column 0 (id 167) lands on column 4 (id 64). Only the
   * main menu resets the animation and text scroll here.
   */
  private void moveUp() {
    if (state == STATE_MENU) {
      canvas.resetAnimation();
      canvas.resetTextScroll();

      switch (moveTable[state][cursor]) {
        case STATE_MENU_1:
          cursor = columnOf(STATE_MENU_5);
          break;
        case STATE_MENU_2:
          cursor = columnOf(STATE_MENU_1);
          break;
        case STATE_MENU_3:
          cursor = columnOf(STATE_MENU_1);
          break;
        case STATE_MENU_4:
          cursor = columnOf(STATE_MENU_1);
          break;
        case STATE_MENU_5:
          cursor = columnOf(STATE_MENU_4);
          break;
        default:
          break;
      }
    }

    // Up goes to the previous level-select entry, wrapping from the first stage to back, the same
    // as left.
    if (state == STATE_INPUT) {
      switch (moveTable[state][cursor]) {
        case INPUT_1:
          cursor = columnOf(STATE_INPUT_5);
          break;
        case INPUT_2:
          cursor = columnOf(INPUT_1);
          break;
        case INPUT_3:
          cursor = columnOf(INPUT_2);
          break;
        case INPUT_4:
          cursor = columnOf(INPUT_3);
          break;
        case STATE_INPUT_5:
          cursor = columnOf(INPUT_4);
          break;
        default:
          break;
      }
    }
  }

  private void moveDown() {
    if (state == STATE_MENU) {
      canvas.resetAnimation();
      canvas.resetTextScroll();

      // Down from column 0 (id 167) lands on column 3 (id 169); ids 170, 168 and 169 all go down
      // to 64.
      switch (moveTable[state][cursor]) {
        case STATE_MENU_1:
          cursor = columnOf(STATE_MENU_4);
          break;
        case STATE_MENU_2:
          cursor = columnOf(STATE_MENU_5);
          break;
        case STATE_MENU_3:
          cursor = columnOf(STATE_MENU_5);
          break;
        case STATE_MENU_4:
          cursor = columnOf(STATE_MENU_5);
          break;
        case STATE_MENU_5:
          cursor = columnOf(STATE_MENU_1);
          break;
        default:
          break;
      }
    }

    // Down goes to the next entry, wrapping from back to the first stage, the same as right.
    if (state == STATE_INPUT) {
      switch (moveTable[state][cursor]) {
        case INPUT_1:
          cursor = columnOf(INPUT_2);
          break;
        case INPUT_2:
          cursor = columnOf(INPUT_3);
          break;
        case INPUT_3:
          cursor = columnOf(INPUT_4);
          break;
        case INPUT_4:
          cursor = columnOf(STATE_INPUT_5);
          break;
        case STATE_INPUT_5:
          cursor = columnOf(INPUT_1);
          break;
        default:
          break;
      }
    }
  }

  private void moveRight() {
    if (state == STATE_MENU) {
      canvas.resetAnimation();
      canvas.resetTextScroll();

      // Right from id 167 and from id 64 both land on column 2 (id 168).
      switch (moveTable[state][cursor]) {
        case STATE_MENU_1:
          cursor = columnOf(STATE_MENU_3);
          break;
        case STATE_MENU_2:
          cursor = columnOf(STATE_MENU_4);
          break;
        case STATE_MENU_3:
          cursor = columnOf(STATE_MENU_2);
          break;
        case STATE_MENU_4:
          cursor = columnOf(STATE_MENU_3);
          break;
        case STATE_MENU_5:
          cursor = columnOf(STATE_MENU_3);
          break;
        default:
          break;
      }
    }

    // In level select, right moves to the next entry and left to the one before, wrapping
    // between the fifth entry and the first.
    if (state == STATE_INPUT) {
      switch (moveTable[state][cursor]) {
        case INPUT_1:
          cursor = columnOf(INPUT_2);
          break;
        case INPUT_2:
          cursor = columnOf(INPUT_3);
          break;
        case INPUT_3:
          cursor = columnOf(INPUT_4);
          break;
        case INPUT_4:
          cursor = columnOf(STATE_INPUT_5);
          break;
        case STATE_INPUT_5:
          cursor = columnOf(INPUT_1);
          break;
        default:
          break;
      }
    }
  }

  private void moveLeft() {
    if (state == STATE_MENU) {
      canvas.resetAnimation();
      canvas.resetTextScroll();

      // Left from column 0 (id 167) lands on column 1 (id 170).
      switch (moveTable[state][cursor]) {
        case STATE_MENU_1:
          cursor = columnOf(STATE_MENU_2);
          break;
        case STATE_MENU_2:
          cursor = columnOf(STATE_MENU_3);
          break;
        case STATE_MENU_3:
          cursor = columnOf(STATE_MENU_4);
          break;
        case STATE_MENU_4:
          cursor = columnOf(STATE_MENU_2);
          break;
        case STATE_MENU_5:
          cursor = columnOf(STATE_MENU_2);
          break;
        default:
          break;
      }
    }

    if (state == STATE_INPUT) {
      switch (moveTable[state][cursor]) {
        case INPUT_1:
          cursor = columnOf(STATE_INPUT_5);
          break;
        case INPUT_2:
          cursor = columnOf(INPUT_1);
          break;
        case INPUT_3:
          cursor = columnOf(INPUT_2);
          break;
        case INPUT_4:
          cursor = columnOf(INPUT_3);
          break;
        case STATE_INPUT_5:
          cursor = columnOf(INPUT_4);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Entries that leave for another screen store the history, cursor and state in the game data
   * first so init can restore them; entries that only change state set nextState and leave the
   * switch to update.
   */
  private void activate(int index) {
    switch (state) {
      case STATE_MENU: {
        // setClub(4) makes a later init return to the main menu, since init treats 4 like -1.
        if (moveTable[state][index] == STATE_MENU_2) {
          canvas.getGameData().setClub(4);
          canvas.getGameData().setEntries(stateStack, cursorStack);
          canvas.getGameData().menuCursor = index;
          canvas.getGameData().menuState = state;
          canvas.changeScreen(1);
          return;
        }

        if (moveTable[state][index] == STATE_MENU_1) {
          canvas.getGameData().setEntries(stateStack, cursorStack);
          canvas.getGameData().menuCursor = index;
          canvas.getGameData().menuState = state;
          canvas.changeScreen(4);
          return;
        }

        // Queues level select through update.
        if (moveTable[state][index] == STATE_MENU_3) {
          nextState = 3;
          return;
        }

        if (moveTable[state][index] == 172) {
          canvas.getGameData().setClub(0);
          canvas.changeScreen(1);
          return;
        }

        if (moveTable[state][index] == 135) {
          canvas.changeScreen(4);
          return;
        }

        if (moveTable[state][index] == STATE_MENU_5) {
          nextState = STATE_OPTIONS;
          return;
        }

        if (moveTable[state][index] == STATE_MENU_4) {
          canvas.getGameData().setEntries(stateStack, cursorStack);
          canvas.getGameData().menuCursor = index;
          canvas.getGameData().menuState = state;
          canvas.changeScreen(3);
          return;
        }

        break;
      }
      case STATE_INPUT: {
        // The back entry returns through the history. Any other column is a stage number, opened
        // only when unlocked and stored with setClub so a later init reopens level select on it.
        if (moveTable[state][index] == STATE_INPUT_5) {
          restorePrevious();
          return;
        }

        if (canvas.getGameData().isStageUnlocked(index)) {
          canvas.getGameData().setEntries(stateStack, cursorStack);
          canvas.getGameData().menuCursor = index;
          canvas.getGameData().menuState = state;
          canvas.getGameData().setClub(index);
          canvas.changeScreen(1);
        }
        break;
      }
    }
  }

  private void paintHints(Graphics g) {
    switch (state) {
      case STATE_MENU:
        canvas.drawFooterButtons(g, 0x57, 0x58);
        break;
      case STATE_INPUT:
        // In level select the left footer button appears only over an unlocked stage or the back
        // entry; over a locked stage 0 is passed in its place.
        if (canvas.getGameData().isStageUnlocked(2) && cursor == 2) {
          canvas.drawFooterButtons(g, 0x57, 0x58);
        } else if (canvas.getGameData().isStageUnlocked(0) && cursor == 0) {
          canvas.drawFooterButtons(g, 0x57, 0x58);
        } else if (canvas.getGameData().isStageUnlocked(3) && cursor == 3) {
          canvas.drawFooterButtons(g, 0x57, 0x58);
        } else if (canvas.getGameData().isStageUnlocked(1) && cursor == 1) {
          canvas.drawFooterButtons(g, 0x57, 0x58);
        } else if (cursor == 4) {
          canvas.drawFooterButtons(g, 0x57, 0x58);
        } else {
          canvas.drawFooterButtons(g, 0, 0x58);
        }
        break;
    }
  }

  private void paintMenu(Graphics g) {
    g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    // The highlighted entry blinks a frame image over the background and shows the ticker text
    // keyed by its id; frameImages[k] is placed at frameSizes[k - 1].
    switch (cursor) {
      case 0:
        if (canvas.blinkOn) {
          g.drawImage(frameImages[5], frameSizes[4][0], frameSizes[4][1], 0);
        }
        canvas.drawTicker(g, STATE_MENU_1);
        break;
      case 1:
        if (canvas.blinkOn) {
          g.drawImage(frameImages[2], frameSizes[1][0], frameSizes[1][1], 0);
        }
        canvas.drawTicker(g, STATE_MENU_2);
        break;
      case 2:
        if (canvas.blinkOn) {
          g.drawImage(frameImages[4], frameSizes[3][0], frameSizes[3][1], 0);
        }
        canvas.drawTicker(g, STATE_MENU_3);
        break;
      case 3:
        if (canvas.blinkOn) {
          g.drawImage(frameImages[3], frameSizes[2][0], frameSizes[2][1], 0);
        }
        canvas.drawTicker(g, STATE_MENU_4);
        break;
      case 4:
        if (canvas.blinkOn) {
          g.drawImage(frameImages[1], frameSizes[0][0], frameSizes[0][1], 0);
        }
        canvas.drawTicker(g, STATE_MENU_5);
        break;
    }
  }

  private void paintLevel(Graphics g) {
    int iconYOff = 0;
    int labelYOff = 0;

    g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);

    // Each stage shows its large icon at slot 0 and image 42 two pixels up and left of its own
    // slot, stage n using slot n + 1; the back entry draws image 43 at slot 5.
    switch (cursor) {
      case 0:
        g.drawImage(iconImages[2], frameOffsets[0][0], frameOffsets[0][1] + iconYOff,
            Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(ResourceLoader.getImage(42), frameOffsets[1][0] - 2,
            frameOffsets[1][1] - 2 + labelYOff, Graphics.TOP | Graphics.LEFT);
        break;
      case 1:
        g.drawImage(iconImages[3], frameOffsets[0][0], frameOffsets[0][1] + iconYOff,
            Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(ResourceLoader.getImage(42), frameOffsets[2][0] - 2,
            frameOffsets[2][1] - 2 + labelYOff, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        g.drawImage(iconImages[1], frameOffsets[0][0], frameOffsets[0][1] + iconYOff,
            Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(ResourceLoader.getImage(42), frameOffsets[3][0] - 2,
            frameOffsets[3][1] - 2 + labelYOff, Graphics.TOP | Graphics.LEFT);
        break;
      case 3:
        g.drawImage(iconImages[4], frameOffsets[0][0], frameOffsets[0][1] + iconYOff,
            Graphics.VCENTER | Graphics.LEFT);
        g.drawImage(ResourceLoader.getImage(42), frameOffsets[4][0] - 2,
            frameOffsets[4][1] - 2 + labelYOff, Graphics.TOP | Graphics.LEFT);
        break;
      case 4:
        g.drawImage(ResourceLoader.getImage(43), frameOffsets[5][0],
            frameOffsets[5][1] + labelYOff, Graphics.TOP | Graphics.LEFT);
        break;
    }

    // Unlocked stages get a marker at their slot, drawn after the highlight so it lies on top.
    if (canvas.getGameData().isStageUnlocked(3)) {
      g.drawImage(iconImages[5], frameOffsets[4][0], frameOffsets[4][1] + iconYOff,
          Graphics.TOP | Graphics.LEFT);
    }
    if (canvas.getGameData().isStageUnlocked(2)) {
      g.drawImage(iconImages[5], frameOffsets[3][0], frameOffsets[3][1] + iconYOff,
          Graphics.TOP | Graphics.LEFT);
    }
    if (canvas.getGameData().isStageUnlocked(1)) {
      g.drawImage(iconImages[5], frameOffsets[2][0], frameOffsets[2][1] + iconYOff,
          Graphics.TOP | Graphics.LEFT);
    }
    if (canvas.getGameData().isStageUnlocked(0)) {
      g.drawImage(iconImages[5], frameOffsets[1][0], frameOffsets[1][1] + iconYOff,
          Graphics.TOP | Graphics.LEFT);
    }
  }

  private void setState(int newState) {
    if (newState != state) {
      // The hint page is never pushed, whether entered or left, and a back action pushes nothing
      // because it is popping.
      boolean skipPush = restoring || state == STATE_CONFIRM || newState == STATE_CONFIRM;

      if (!skipPush) {
        pushState();
      }

      switch (newState) {
        case STATE_MENU:
          cursor = 0;
          break;
        case STATE_INPUT:
          // Level select opens on the back entry, column 4, unless a back action restores a cursor
          // below.
          cursor = indexOf(STATE_INPUT_5, STATE_INPUT);
          break;
        case STATE_CONFIRM:
          canvas.showMessage(hintText);
          break;
      }
    }

    // Example: with (main menu, 2) on top, backing out of level select sets cursor 0 above, then
    // this pop restores cursor 2.
    if (restoring) {
      if (stateStack.size() > 0) {
        stateStack.removeElementAt(stateStack.size() - 1);
        cursor = ((Integer) cursorStack.elementAt(cursorStack.size() - 1)).intValue();
        cursorStack.removeElementAt(cursorStack.size() - 1);
      }
      restoring = false;
    }

    state = newState;

    // prepareState may call setState again to detour into the hint page, leaving state at
    // STATE_CONFIRM.
    prepareState(state);

    canvas.resetAnimation();
    canvas.resetTextScroll();
  }

  /**
   * Returns true when it has redirected to the hint page; only the main menu and level select set
   * a hint here.
   */
  private boolean prepareState(int index) {
    switch (index) {
      case STATE_MENU:
        pendingFlag = 256;
        hintId = 188;
        hintText = canvas.getText(189);
        hintText = hintText + canvas.getText(190);
        break;
      case STATE_INPUT:
        pendingFlag = 8;
        hintId = 198;
        hintText = canvas.getText(199);
        break;
    }

    // shows the one-time hint screen before the requested state when its flag is still pending
    if (index != STATE_CONFIRM && pendingFlag >= 0
        && canvas.getGameData().isNotSeen(pendingFlag)) {
      targetIndex = index;
      setState(STATE_CONFIRM);
      return true;
    }

    return false;
  }

  private void pushState() {
    // Nothing is recorded before the first state, and a state equal to the top entry is not pushed
    // twice.
    if (state == -1) return;

    if (stateStack.size() == 0) {
      stateStack.addElement(new Integer(state));
      cursorStack.addElement(new Integer(cursor));
    } else if (state != ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue()) {
      stateStack.addElement(new Integer(state));
      cursorStack.addElement(new Integer(cursor));
    }
  }

  private void loadImages() {
    // Large screens use images 8 and 26 as background and overlay, small ones 127 and 129, each
    // branch unloading the other's pair. If a step of the large branch throws, the rest of it is
    // skipped and the exception is only printed.
    if (GameCanvas.isLargeScreen()) {
      try {
        ResourceLoader.unloadImages(backgroundIds);
        ResourceLoader.unloadImages(iconIds);
        ResourceLoader.loadImages(cursorIds, false);
        background = ResourceLoader.getImage(cursorIds[0]);
        ResourceLoader.loadImages(selectIds, false);
        overlay = ResourceLoader.getImage(selectIds[0]);

        frameOffsets = LayoutTables.largeLevelSlots;
        frameSizes = LayoutTables.largeMenuFrames;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      ResourceLoader.unloadImages(cursorIds);
      ResourceLoader.unloadImages(selectIds);
      ResourceLoader.loadImages(backgroundIds, false);
      background = ResourceLoader.getImage(backgroundIds[0]);
      ResourceLoader.loadImages(iconIds, false);
      overlay = ResourceLoader.getImage(iconIds[0]);

      frameOffsets = LayoutTables.smallLevelSlots;
      frameSizes = LayoutTables.smallMenuFrames;
    }
  }

  private void loadStaticImages() {
    frameImages = new Image[6];
    // Index 0 of frameImages and iconImages stays null; the paint code reads only indexes 1 to 5.
    background = ResourceLoader.getImage(8);

    frameImages[1] = ResourceLoader.getImage(9);
    frameImages[2] = ResourceLoader.getImage(10);
    frameImages[3] = ResourceLoader.getImage(11);
    frameImages[4] = ResourceLoader.getImage(12);
    frameImages[5] = ResourceLoader.getImage(13);

    iconImages = new Image[6];
    overlay = ResourceLoader.getImage(26);

    iconImages[1] = ResourceLoader.getImage(37);
    iconImages[2] = ResourceLoader.getImage(38);
    iconImages[3] = ResourceLoader.getImage(40);
    iconImages[4] = ResourceLoader.getImage(39);
    iconImages[5] = ResourceLoader.getImage(41);
  }

  private int columnOf(int value) {
    return indexOf(value, state);
  }

  /**
   * Returns the first column of the row whose id equals value, or -1 if none does.
   */
  private int indexOf(int value, int row) {
    for (int i = 0; i < moveTable[row].length; i++) {
      if (moveTable[row][i] == value) {
        return i;
      }
    }
    return -1;
  }

  private void restorePrevious() {
    // Only queues the return, so it takes effect in update; it does nothing with an empty history
    // or in the popup and hint states, which leave through their own key handlers.
    if (stateStack.size() > 0 && state != STATE_OPTIONS && state != STATE_CONFIRM) {
      restoring = true;
      nextState = ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue();
    }
  }

  private void pushDefault() {
    // Seeds the history with the main menu at column 2, the entry that opens level select, so
    // backing out of a level select opened by init lands there.
    stateStack.addElement(new Integer(STATE_MENU));
    cursorStack.addElement(new Integer(2));
  }
}
