import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
  /**
   * These are values of the current screen's "state" field, read by reflection.
   */
  private static final int MENU = 0, LEVELS = 3, OPTIONS = 6, HINT = 7;

  /** Starts a new game and dismisses the main menu's one-time hint. */
  private static GameCanvas menu() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    // A new handset opens the menu on its one-time hint, and this SELECT dismisses it.
    GameDriver.press(canvas, GameDriver.SELECT);
    return canvas;
  }

  private static int state(GameCanvas canvas) throws Exception {
    return GameDriver.intField(canvas.current, "state");
  }

  @Test
  public void eachMainMenuEntryOpensWhatItNames() throws Exception {
    GameCanvas canvas = menu();
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof CardScreen);

    canvas = menu();
    // LEFT opens a race directly, with club 4.
    GameDriver.press(canvas, GameDriver.LEFT);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof RaceScreen);
    assertEquals(4, canvas.getGameData().club);

    canvas = menu();
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.SELECT);
    // Play shows the level select's own hint first, and the next SELECT reaches the list.
    assertEquals(HINT, state(canvas));
    GameDriver.press(canvas, GameDriver.SELECT);
    assertEquals(LEVELS, state(canvas));

    canvas = menu();
    GameDriver.press(canvas, GameDriver.DOWN);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof MenuScreen2);

    canvas = menu();
    GameDriver.press(canvas, GameDriver.UP);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertEquals(OPTIONS, state(canvas));
  }

  /** Level select: Back first, then the stages; locked ones ignore select. */
  @Test
  public void levelSelectOpensOnlyUnlockedStages() throws Exception {
    GameCanvas canvas = menu();
    GameData data = canvas.getGameData();
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    // After the hint the cursor is on Back, at index 4.
    assertEquals(4, GameDriver.intField(canvas.current, "cursor"));
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    // Two RIGHT steps from Back land on stage 1, which is still locked, so SELECT below keeps
    // level select open.
    assertFalse(data.isStageUnlocked(1));
    GameDriver.press(canvas, GameDriver.SELECT);
    assertEquals(LEVELS, state(canvas));

    // Clearing stage 1 in its three dances unlocks stage 2.
    data.setClub(0);
    // A score in each of club 0's three modes is what unlocks stage 1, and the cursor has not
    // moved.
    for (int mode = 0; mode < 3; mode++) {
      data.setGameMode(mode);
      data.submitScore(100);
    }
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof RaceScreen);
    assertEquals(1, data.club);
  }

  /** The hint scrolls, and once acknowledged it is saved and not shown again. */
  @Test
  public void oneTimeHintShowsOnceScrollsAndIsSaved() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    assertEquals(HINT, state(canvas));
    GameDriver.paint(canvas);
    GameDriver.press(canvas, GameDriver.DOWN);
    // One DOWN scrolls the hint by exactly one line.
    assertEquals(1, canvas.scrollIndex);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertEquals(MENU, state(canvas));

    // The restart reloads the saved data, where the hint is marked seen, so the menu opens
    // directly.
    canvas = GameDriver.restart("game.jad");
    assertEquals(MENU, state(canvas));
  }

  /** Back returns from level select with the cursor on Play; Back on the menu ends the game. */
  @Test
  public void backReturnsToTheMenuThenLeavesTheGame() throws Exception {
    GameCanvas canvas = menu();
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(MENU, state(canvas));
    // Cursor 2 is Play, the entry the level select was opened from.
    assertEquals(2, GameDriver.intField(canvas.current, "cursor"));
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    // Without an exit banner, Back on the menu ends the game at once.
    assertFalse((Boolean) GameDriver.field(canvas, "running"));

    // A JAD that asks for the GMG exit banner shows it before the game ends.
    canvas = GameDriver.start("src/test/jad/gmg-exit.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    // bannerExit is 2 after the first Back: the banner shows and the game still runs until the
    // second Back.
    assertEquals(2, GameDriver.intField(canvas, "bannerExit"));
    assertTrue((Boolean) GameDriver.field(canvas, "running"));
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse((Boolean) GameDriver.field(canvas, "running"));
  }

  /** Leaving for another screen and coming back restores the menu's cursor. */
  @Test
  public void screenChangeShowsLoadingAndRestoresTheMenu() throws Exception {
    GameCanvas canvas = menu();
    GameDriver.press(canvas, GameDriver.DOWN);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof MenuScreen2);
    // changeScreen(5) leads back to MenuScreen, where cursor 3 is the entry left with DOWN.
    canvas.changeScreen(5);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen && canvas.isReady() ? canvas : null);
    assertEquals(3, GameDriver.intField(canvas.current, "cursor"));

    // While a screen loads, the loading frame is painted: the indicator box and no screen.
    canvas.startLoading();
    int[] pixels = GameDriver.paint(canvas);
    // The paint above has captured the loading frame, and ready is set so the canvas leaves
    // loading.
    canvas.ready = true;
    assertTrue(GameDriver.count(pixels, 0xFFC000, 0, 0, 240, 300) > 100);
    // No pixel in fillOf(127)'s colour may appear, so the screen under the indicator is not
    // painted.
    assertEquals(0, GameDriver.count(pixels, GameDriver.fillOf(127), 0, 0, 240, 300));
  }

  /** The highlight blinks, the caption scrolls after a pause and restarts when the cursor moves. */
  @Test
  public void highlightBlinksAndCaptionFollowsTheCursor() throws Exception {
    GameCanvas canvas = menu();
    boolean on = false, off = false;
    // Twenty samples 50 ms apart (1 s in all) must see the highlight both on and off.
    for (int i = 0; i < 20; i++) {
      on |= canvas.blinkOn;
      off |= !canvas.blinkOn;
      Thread.sleep(50);
    }
    assertTrue(on && off);
    // After this pause the caption must have moved off its start at x 120.
    Thread.sleep(1500);
    assertNotEquals(120, canvas.slideX);
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.paint(canvas);
    assertEquals(168, canvas.lastValue);
    // Moving the cursor restarts the caption, so it is back within 10 pixels of x 120.
    assertTrue(Math.abs(canvas.slideX - 120) < 10);
  }
}
