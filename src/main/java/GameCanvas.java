import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one Canvas. It owns the sound player, the saved data, the fonts, the texts and the
 * GMG banner, runs the main loop (keys, deferred screen changes, update, repaint, blink and
 * caption ticker timers) and paints the current screen, the loading frame, its own popups and the
 * achievement banner on top.
 */
public final class GameCanvas extends ScreenFrame implements Runnable {
  /** Language code of each entry of the select list, in the order of ScreenFrame.menuIds. */
  private static final String[] LANGUAGES = {"en", "fr", "de", "it", "es", "pt"};
  /**
   * Paced frames last about 40 ms, some 25 frames per second.
   */
  private static final int FRAME_MILLIS = 40;
  private static final int BLINK_MILLIS = 400;
  private static final int TICKER_PAUSE_MILLIS = 1000;
  private static final int TICKER_STEP_MILLIS = 20;
  private static final int BANNER_MILLIS = 2500;
  private static final int FINISH_MILLIS = 1500;

  private static GameCanvas instance = null;

  /**
   * Volatile, so a change from another thread is seen by the loop at its next tick.
   */
  public volatile boolean ready = true;
  public MIDlet midlet;
  public SoundPlayer soundManager;
  public GmgBanner gmgBanner;
  public boolean popupVisible = false;
  public boolean blinkOn = true;

  private final MenuItem[] menuItems;
  /**
   * Rows of the options popup: language, music on/off, volume, help and the progress reset; a GMG
   * banner at location "menu" adds its entry (GMG_ROW, labelled with the banner's menu text).
   */
  private final int[] optionRows = {69, 61, 70, 66, 68};
  private static final int GMG_ROW = 60;
  BaseScreen current = null;
  private int nextScreen = -1;
  private int keys = 0;
  private boolean menuRequested = false;
  private volatile boolean running = true;

  /** Where the GMG banner leads when it is left: a screen id, or 2 to end the game. */
  private int bannerExit = -1;

  private int blinkTimer = 0;
  private int tickerTimer = 0;
  private final Vector achievements = new Vector();
  private int achievementTimer = 0;
  private int finishTimer = -1;
  private boolean paced = true;

  public GameCanvas(MIDlet midlet) {
    instance = this;
    this.midlet = midlet;
    menuItems = new MenuItem[] {
      new MenuItem(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF),
      new MenuItem(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x808080),
      new MenuItem(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFC000)
    };
    font = menuItems[0];
    selectedFont = menuItems[2];
    highlightFont = menuItems[2];
    numberFont = menuItems[0];
    frameImage = ResourceLoader.getImage(19);
    // The loading header has no image slots, hence the empty image id list.
    ResourceLoader.loadSpriteData(iconIds[0], new int[0]);
    header = new Sprite(ResourceLoader.getSpriteData(iconIds[0]), 8);
    activeIds = optionRows;
    // The popup pages start on the option rows, the same page a closed popup returns to.
    stage = 0;
    subStage = 0;

    soundManager = new SoundPlayer(Display.getDisplay(midlet));
    gmgBanner = new GmgBanner(this);
    // loadOptions loads the texts of the saved language, through setLanguage
    gameData = new GameData(this);
    gameData.initItems();
    gameData.loadOptions();
    gameData.loadGame();
    // The GMG entry goes last, after the fixed option rows.
    if (isBannerAt("menu")) {
      activeIds = new int[optionRows.length + 1];
      System.arraycopy(optionRows, 0, activeIds, 0, optionRows.length);
      activeIds[optionRows.length] = GMG_ROW;
    }

    // A boot banner, once left, leads to screen 5, the same screen opened without it.
    if (isBannerAt("boot")) {
      openBanner(5);
    } else {
      changeScreen(5);
    }
    // The loop starts last, after the first screen change is queued.
    new Thread(this).start();
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  public static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : (v > hi ? hi : v);
  }

  /** The landscape layout: only a canvas wider than it is high uses the large tables. */
  public static boolean isLargeScreen() {
    return instance != null && instance.getWidth() > instance.getHeight();
  }

  public boolean isReady() {
    return ready;
  }

  public void startLoading() {
    ready = false;
    if (header != null) {
      header.restart();
    }
  }

  public GameData getGameData() {
    return gameData;
  }

  public String getText(int id) {
    return texts[id];
  }

  public MenuItem getMenuItem(int i) {
    return menuItems[i];
  }

  /** Reads the text table of a language, one text id per line. */
  private String[] loadTexts(String lang) {
    Vector lines = new Vector();
    try {
      // A missing file leaves in null, and the reader then fails inside the try, so the catch
      // below keeps the previous texts.
      InputStream in = getClass().getResourceAsStream("/lang/" + lang + ".txt");
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1) {
        // Carriage returns are dropped, so CRLF files give the same lines; a blank line still
        // counts, keeping text ids equal to line indexes.
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      // A last line without a newline is kept; a trailing newline adds no empty entry.
      if (line.length() > 0) {
        lines.addElement(line.toString());
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
      // The previous table is kept, which is null on the first load.
      return texts;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * The option picked in the select list is the language: its texts are shown from then on, and
   * the GMG banner takes its messages in it.
   */
  public void setLanguage(int v) {
    // Clamped, so an out-of-range saved language still picks one from the list.
    String lang = LANGUAGES[clamp(v, 0, LANGUAGES.length - 1)];
    texts = loadTexts(lang);
    gmgBanner.loadMessages(lang);
    if (gmgBanner.menuText != null) {
      // Set after loading, so it overwrites whatever the language file holds at that id.
      texts[GMG_ROW] = gmgBanner.menuText;
    }
    repaint();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      // Measured from the previous tick's start, so it includes the sleep.
      int elapsed = (int) (now - last);
      last = now;
      try {
        // A failing frame is logged and the loop goes on.
        tick(elapsed);
      } catch (Throwable t) {
        t.printStackTrace();
      }
      repaint();
      // Waits until the paint has run, so the next update never overlaps it.
      serviceRepaints();
      long spent = System.currentTimeMillis() - now;
      try {
        // Paced, the sleep fills the frame to 40 ms: a 12 ms tick sleeps 28 ms. It never sleeps
        // under 5 ms, so other threads get time.
        Thread.sleep(paced ? Math.max(5, FRAME_MILLIS - spent) : 5);
      } catch (InterruptedException e) {
        // An interrupt ends the loop thread without clearing running or saving.
        return;
      }
    }
  }

  private void tick(int elapsed) {
    // A screen change asked for while loading waits here until ready.
    if (ready && nextScreen != -1) {
      int id = nextScreen;
      nextScreen = -1;
      openScreen(id);
    }
    // Reads as !ready || (current == null && bannerExit == -1): then only the loading animation
    // advances and keys stay queued.
    if (!ready || current == null && bannerExit == -1) {
      update(elapsed);
      return;
    }
    if (menuRequested) {
      menuRequested = false;
      openPopup();
    }
    dispatchKeys();
    if (bannerExit == -1 && current != null) {
      current.update(elapsed);
    }
    updateTimers(elapsed);
  }

  /** Press codes set their bit and reach the screen at once; release codes clear it. */
  private void dispatchKeys() {
    int[] events;
    // keyPressed and keyReleased hold this lock, so no event lands between the copy and the reset
    // of keyCount.
    synchronized (this) {
      events = new int[keyCount];
      System.arraycopy(keyBuffer, 0, events, 0, keyCount);
      keyCount = 0;
    }
    for (int i = 0; i < events.length; i++) {
      // A release is stored as the negated mask of its key.
      if (events[i] < 0) {
        keys &= ~(-events[i]);
        continue;
      }
      // A press hands on every key held, not only the new bit.
      keys |= events[i];
      if (bannerExit != -1) {
        // While the banner shows, it takes every key and the screen gets none.
        if (gmgBanner.handleKey(keys)) {
          closeBanner();
        }
      } else if (current != null && ready) {
        current.onKey(keys);
      }
    }
  }

  public synchronized void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
  }

  public synchronized void keyReleased(int keyCode) {
    super.keyReleased(keyCode);
  }

  private void updateTimers(int elapsed) {
    blinkTimer += elapsed;
    if (blinkTimer >= BLINK_MILLIS) {
      blinkTimer = 0;
      blinkOn = !blinkOn;
    }
    tickerTimer += elapsed;
    // After a 1000 ms pause the caption moves one step per 20 ms; subtracting only the step keeps
    // the pause from starting again, so 1020 ms steps and leaves 1000.
    if (tickerTimer >= TICKER_PAUSE_MILLIS + TICKER_STEP_MILLIS && lastValue > 0) {
      tickerTimer -= TICKER_STEP_MILLIS;
      slideMax = textWidthOfLine(lastValue, font);
      moveLeft();
      // Once the caption has left the screen on the left, it comes back one screen to the right.
      if (slideX <= -(slideMax >> 1)) {
        moveRight();
      }
    }
    if (!achievements.isEmpty()) {
      achievementTimer += elapsed;
      // Each achievement shows for 2500 ms; the next one starts at 0.
      if (achievementTimer >= BANNER_MILLIS) {
        achievementTimer = 0;
        achievements.removeElementAt(0);
      }
    }
    // -1 means no finish has started; the count stops once it reaches 1500.
    if (finishTimer >= 0 && finishTimer < FINISH_MILLIS) {
      finishTimer += elapsed;
    }
  }

  public void paint(Graphics g) {
    // The clip is set to the whole canvas, whatever the last paint left.
    g.setClip(0, 0, getWidth(), getHeight());
    // The banner covers the whole canvas, screen and achievements too.
    if (bannerExit != -1) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      gmgBanner.paint(g);
      return;
    }
    if (!ready || current == null) {
      clearAndPaint(g);
      return;
    }
    current.paint(g);
    if (!achievements.isEmpty()) {
      // Only the oldest queued achievement is drawn.
      int textId = ((Integer) achievements.elementAt(0)).intValue();
      drawBanner(g, textId, achievementProgress());
    }
  }

  /** Slides in over the first fifth of its time, holds, and slides out over the last fifth. */
  private int achievementProgress() {
    // The edge is 500 ms: at 250 ms the banner is 50 in, at 2300 ms it is 40.
    int edge = BANNER_MILLIS / 5;
    if (achievementTimer < edge) {
      return achievementTimer * 100 / edge;
    }
    if (achievementTimer > BANNER_MILLIS - edge) {
      return (BANNER_MILLIS - achievementTimer) * 100 / edge;
    }
    return 100;
  }

  public void showAchievement(int textId) {
    // Achievements queue and show one after another.
    achievements.addElement(new Integer(textId));
  }

  public void changeScreen(int id) {
    // Applied on the loop thread at the next tick where ready is true; a later call before then
    // replaces it.
    nextScreen = id;
  }

  private void openScreen(int id) {
    // Id 2 ends the game, after the exit banner when there is one.
    if (id == 2) {
      if (isBannerAt("exit")) {
        openBanner(2);
      } else {
        quit();
      }
      return;
    }
    // not ready from here on, so nothing sees the new screen before its init has run
    ready = false;
    if (current != null) {
      current.release();
    }
    popupVisible = false;
    // Held keys are cleared so they do not reach the new screen.
    keys = 0;
    switch (id) {
      case 1:
        current = new RaceScreen(this);
        break;
      case 3:
        current = new MenuScreen2(this);
        break;
      case 4:
        current = new CardScreen(this);
        break;
      default:
        current = new MenuScreen(this);
        break;
    }
    current.startForward();
  }

  private boolean isBannerAt(String location) {
    // A null location never matches, as the call is made on the given string.
    return gmgBanner.mode != null && (gmgBanner.mode.equals("on") || gmgBanner.mode.equals("slideshow"))
        && location.equals(gmgBanner.location);
  }

  /** A wap banner asks its prompt (Yes/No); a static one shows its message. */
  private void openBanner(int exitTo) {
    String text = "wap".equals(gmgBanner.type) ? gmgBanner.promptText : gmgBanner.message;
    // The text wraps to the canvas width less four paddings.
    layoutString(text == null ? "" : text, getMenuItem(0), getWidth() - (panelPadding() << 2));
    bannerExit = exitTo;
  }

  private void closeBanner() {
    int exitTo = bannerExit;
    bannerExit = -1;
    keys = 0;
    // Left from the menu, a banner returns to the current screen; a screen is opened only when
    // none exists yet.
    if (exitTo == 2) {
      quit();
    } else if (current == null) {
      openScreen(exitTo);
    }
  }

  /** GMG-AppState "close": once the link is opened, the game ends. */
  public void exitBanner() {
    quit();
  }

  private void quit() {
    stop();
    // stop saves first, since notifyDestroyed ends the MIDlet.
    midlet.notifyDestroyed();
  }

  /** Ends the loop, releases the screen and the sound, and saves everything. */
  void stop() {
    // The loop ends after the frame it is in.
    running = false;
    if (current != null) {
      current.release();
    }
    gameData.saveGame();
    gameData.saveOptions();
    soundManager.releaseAll();
  }

  /** Stops the game when the device takes the screen or the sound away. */
  public void pause() {
    // A screen still loading is not paused.
    if (current != null && ready) {
      current.pause();
    }
    soundManager.stopIfPlaying();
  }

  protected void hideNotify() {
    pause();
  }

  protected void showNotify() {
    if (current != null && ready) {
      current.resume();
    }
  }

  public void setMenuRequested(boolean b) {
    menuRequested = b;
  }

  private void openPopup() {
    popupVisible = true;
    stage = 0;
    subStage = 0;
    selectedIndex = 0;
    firstVisible = 0;
  }

  /**
   * Paints the canvas popup: the option rows (stage 0), the language list (1), the two yes/no
   * pages of a progress reset (2, 3) or the help pages (4).
   */
  public void paintPopup(Graphics g) {
    if (stage == 4) {
      drawListPage(g);
    } else {
      paintStage(g);
    }
  }

  /** Returns true when the popup has closed. */
  public boolean handlePopupKeys(int k) {
    // The same key masks as in handleHelpKeys and handleTextKeys.
    boolean up = (k & 0x120) != 0;
    boolean down = (k & 0x4040) != 0;
    boolean left = (k & 0x408) != 0;
    boolean right = (k & 0x1010) != 0;
    boolean select = (k & 0x805) != 0;
    boolean back = (k & 2) != 0;
    boolean closed = false;
    if (stage == 0) {
      int row = activeIds[selectedIndex];
      if (up && selectedIndex > 0) {
        selectedIndex--;
      } else if (down && selectedIndex < activeIds.length - 1) {
        selectedIndex++;
      } else if ((left || right) && row == 61) {
        gameData.setMusicEnabled(!gameData.musicEnabled);
      } else if ((left || right) && row == 70) {
        gameData.setVolume(gameData.volume + (right ? 10 : -10));
      } else if (select && row == 69) {
        stage = 1;
        // The list cursor starts on the current language.
        selectedIndex = gameData.language;
      } else if (select && row == 66) {
        stage = 4;
        subStage = 0;
        selectedIndex = 0;
        firstVisible = 0;
      } else if (select && row == GMG_ROW) {
        // The popup closes first; since current stays set, leaving the banner returns to this
        // screen, not to screen 5.
        popupVisible = false;
        closed = true;
        openBanner(5);
      } else if (select && row == 68) {
        stage = 2;
        // A reset asks twice, text 65 then 67, before anything is cleared.
        layoutText(65, font, panelWidth() - panelPadding() * 2);
      } else if (back) {
        gameData.saveOptions();
        popupVisible = false;
        closed = true;
      }
    } else if (stage == 1) {
      if (up && selectedIndex > 0) {
        selectedIndex--;
      } else if (down && selectedIndex < menuIds.length - 1) {
        selectedIndex++;
      } else if (select || back) {
        // Texts are reloaded only when the language really changes.
        if (select && selectedIndex != gameData.language) {
          gameData.language = selectedIndex;
          setLanguage(selectedIndex);
        }
        showRow(69);
      }
    } else if (stage == 2 && select) {
      stage = 3;
      layoutText(67, font, panelWidth() - panelPadding() * 2);
    } else if (stage == 3 && select) {
      gameData.resetData();
      // Saved at once, so the cleared progress is kept even without a normal exit.
      gameData.saveGame();
      showRow(68);
    } else if ((stage == 2 || stage == 3) && back) {
      showRow(68);
    } else if (stage == 4 && handleHelpKeys(k)) {
      showRow(66);
    }
    if (closed) {
      stage = 0;
      selectedIndex = 0;
    }
    // Keys are cleared after each action, so a held key acts once per press.
    flushKeys();
    return closed;
  }

  /** Goes back to the option rows with the cursor on the given row. */
  private void showRow(int row) {
    stage = 0;
    // With no match the cursor stays; with duplicates the last one wins.
    for (int i = 0; i < activeIds.length; i++) {
      if (activeIds[i] == row) {
        selectedIndex = i;
      }
    }
  }

  /**
   * Keys of the help pages: the list of topics scrolls and opens a topic, whose text scrolls.
   * Returns true when the list is left.
   */
  public boolean handleHelpKeys(int k) {
    boolean closed = false;
    if (subStage == 0) {
      if ((k & 0x120) != 0) {
        moveSelection(true);
      } else if ((k & 0x4040) != 0) {
        moveSelection(false);
      } else if ((k & 0x805) != 0) {
        // The topic is indexed from the first visible row of the list.
        int title = itemIds[selectedIndex + firstVisible];
        StringBuffer body = new StringBuffer();
        // The body is every text after the title up to the next help title or the table end,
        // joined with no separator.
        for (int id = title + 1; id < texts.length && !isHelpTitle(id); id++) {
          body.append(texts[id]);
        }
        showMessage(body.toString());
        subStage = 1;
      } else if ((k & 2) != 0) {
        selectedIndex = 0;
        firstVisible = 0;
        closed = true;
      }
    } else if ((k & 2) != 0) {
      subStage = 0;
    } else {
      handleTextKeys(k);
    }
    flushKeys();
    return closed;
  }

  private boolean isHelpTitle(int id) {
    for (int i = 0; i < levelIds.length; i++) {
      if (levelIds[i] == id) {
        return true;
      }
    }
    return false;
  }

  public void flushKeys() {
    keys = 0;
    repaint();
  }

  public void clearKeys(int mask) {
    keys &= ~mask;
  }

  public void resetKeys() {
    // Same lock as the key handlers, so no queued event survives the reset.
    synchronized (this) {
      keys = 0;
      keyCount = 0;
    }
  }

  /** A cursor move is felt as a short vibration when vibration is on. */
  public void onCursorMoved() {
    if (gameData.vibrationEnabled) {
      Display.getDisplay(midlet).vibrate(20);
    }
  }

  public void resetAnimation() {
    blinkOn = true;
    blinkTimer = 0;
  }

  public void resetTextScroll() {
    // The caption starts at half the screen width.
    slideX = getWidth() >> 1;
    tickerTimer = 0;
  }

  public void resetTickerDelay(int slot) {
    waitTimers[slot] = 1500;
  }

  public void showMessage(String s) {
    layoutString(s, font, panelWidth() - panelPadding() * 2);
    scrollY = 0;
    scrollTarget = 0;
    scrollIndex = 0;
  }

  public void handleTextKeys(int k) {
    if ((k & 0x120) != 0) {
      scroll(true);
    } else if ((k & 0x4040) != 0) {
      scroll(false);
    }
    // Clears the up and down bits, so each press scrolls once.
    clearKeys(0x4160);
  }

  /** Advances the loading animation while a screen waits for its data. */
  public void update(long elapsed) {
    if (header != null) {
      header.update(elapsed);
    }
  }

  /** Starts the pause at the end of a dance; it lasts while an achievement banner still shows. */
  public void finish() {
    finishTimer = 0;
  }

  public boolean isFinished() {
    // Also waits until the achievement queue is empty.
    return finishTimer >= FINISH_MILLIS && achievements.isEmpty();
  }

  /**
   * False while a dance plays: the loop then only yields between frames, so that key presses and
   * the music clock are taken as often as possible. True paces the loop at FRAME_MILLIS.
   */
  public void setPaced(boolean b) {
    paced = b;
  }
}
