import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AchievementsTest {
  /** True when the column through the middle of the list shows the colour. */
  private static boolean inColumn(GameCanvas canvas, int colour) throws Exception {
    int[] pixels = GameDriver.paint(canvas);
    for (int y = 0; y < 300; y++) {
      if (GameDriver.at(pixels, 120, y) == colour) {
        return true;
      }
    }
    return false;
  }

  /** True when a row of the bottom band is partly gold: the banner's text. */
  private static boolean bannerText(int[] pixels) {
    // Rows 260 to 299: a row with between 1 and 239 gold pixels is text, not an empty row and not
    // a solid gold band.
    for (int y = 260; y < 300; y++) {
      int n = GameDriver.count(pixels, 0xFFC000, 0, y, 240, 1);
      if (n > 0 && n < 240) {
        return true;
      }
    }
    return false;
  }

  private static boolean shows(int[] pixels, int[] at, int imageId) {
    // Sampled 5 right and 4 down from the button's corner, which lies inside the image.
    return GameDriver.at(pixels, at[0] + 5, at[1] + 4) == GameDriver.fillOf(imageId);
  }

  /** Main menu entry 0 opens the screen: its hint once, then the picker's two buttons. */
  @Test
  public void pickerOpensTheListOrGoesBackAndItsHintShowsOnce() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    // The first select dismisses the main menu's hint; the second picks entry 0 and opens the
    // screen with its own hint.
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof CardScreen);
    int background = GameDriver.fillOf(130);
    // The hint covers the centre, so the background must not show there yet.
    assertTrue(GameDriver.at(GameDriver.paint(canvas), 120, 150) != background);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.waitFor(() -> GameDriver.at(GameDriver.paint(canvas), 120, 150) == background ? canvas : null);
    // The hint is recorded as seen once it is dismissed; the restart below depends on this.
    assertFalse(canvas.getGameData().isNotSeen(2));

    int[] pixels = GameDriver.paint(canvas);
    assertTrue(shows(pixels, LayoutTables.smallButtonPositions[1], 15));
    // The value follows the chosen button: 135 with button 1, 88 after moving left to button 0.
    assertEquals(135, canvas.lastValue);
    GameDriver.press(canvas, GameDriver.LEFT);
    pixels = GameDriver.paint(canvas);
    assertTrue(shows(pixels, LayoutTables.smallButtonPositions[0], 16));
    assertFalse(shows(pixels, LayoutTables.smallButtonPositions[1], 15));
    assertEquals(88, canvas.lastValue);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    // A restart keeps the record stores, so the screen's hint stays dismissed and the background
    // shows at once.
    GameCanvas again = GameDriver.restart("game.jad");
    GameDriver.press(again, GameDriver.SELECT);
    assertEquals(background, GameDriver.at(GameDriver.paint(again), 120, 150));
    GameDriver.press(again, GameDriver.SELECT);
    assertTrue(inColumn(again, 0x6E6E6E));
  }

  /**
   * The list: tinted card and dim font until achieved, the card of the category and the normal
   * font after, arrows at the ends, and a long description scrolling on the selected row.
   */
  @Test
  public void listShowsAchievementsWithArrowsAndMarquee() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    // the plain cards of categories 0 and 1, before the screen holds their tinted copies
    int plain0 = GameDriver.fillOf(52);
    int plain1 = GameDriver.fillOf(53);
    for (int i = 0; i < 3; i++) {
      GameDriver.press(canvas, GameDriver.SELECT);
    }
    int[] pixels = GameDriver.paint(canvas);
    // Before any unlock the list has no white text, only the dim grey.
    assertEquals(0, GameDriver.count(pixels, 0xFFFFFF, 0, 85, 240, 160));
    assertTrue(GameDriver.count(pixels, 0x808080, 0, 85, 240, 160) > 0);
    assertTrue(inColumn(canvas, 0x6E6E6E));
    assertFalse(inColumn(canvas, plain0));
    // At the top of the list, image 25 shows and image 24 does not; at the bottom they swap.
    assertTrue(inColumn(canvas, GameDriver.fillOf(25)));
    assertFalse(inColumn(canvas, GameDriver.fillOf(24)));

    // Unlocking while the list is open changes the next paint, with no key pressed.
    canvas.getGameData().unlockAchievement(0);
    canvas.getGameData().unlockAchievement(3);
    assertTrue(GameDriver.count(GameDriver.paint(canvas), 0xFFFFFF, 0, 85, 240, 160) > 0);
    assertTrue(inColumn(canvas, plain0));
    assertFalse(inColumn(canvas, plain1));
    // Fourteen downs go from row 0 to the last row, 14.
    for (int i = 0; i < 14; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
      // row 3, Perfect Rhythm, is of category 1
      assertTrue(i != 2 || inColumn(canvas, plain1));
    }
    assertTrue(inColumn(canvas, GameDriver.fillOf(24)));
    assertFalse(inColumn(canvas, GameDriver.fillOf(25)));

    // row 12's description is wider than the panel: after its pause it scrolls
    GameDriver.press(canvas, GameDriver.UP);
    GameDriver.press(canvas, GameDriver.UP);
    pixels = GameDriver.paint(canvas);
    // The offset is 0 until the pause ends, then goes negative as the text moves left.
    assertEquals(0, canvas.getOffset(0));
    GameDriver.waitFor(() -> canvas.getOffset(0) < 0 ? canvas : null);
    assertFalse(java.util.Arrays.equals(pixels, GameDriver.paint(canvas)));
  }

  /** A stage's badge shows on the picker once GameData counts the stage as cleared. */
  @Test
  public void badgeOfAClearedStageShows() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.SELECT);
    int[] pixels = GameDriver.paint(canvas);
    // A new handset shows none of the badges 58 to 61.
    for (int i = 0; i < 4; i++) {
      assertFalse(shows(pixels, LayoutTables.smallBadgePositions[i], 58 + i));
    }
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    // stage 1 (club 0) cleared as its results screens do it: 66% or more in its three dances;
    // GameData marks club 0 with mask 4, whose badge is image 59 at position 1
    GameData data = canvas.getGameData();
    data.setClub(0);
    for (int mode = 0; mode < 3; mode++) {
      data.setGameMode(mode);
      // 80 meets the 66% a dance needs, and is scored in all three modes.
      data.submitScore(80);
    }
    // Scores alone do not mark the stage cleared; updateProgress does.
    data.updateProgress();
    Thread.sleep(2700);
    // Both hints were dismissed earlier, so a single select opens the picker.
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof CardScreen);
    pixels = GameDriver.paint(canvas);
    assertTrue(shows(pixels, LayoutTables.smallBadgePositions[1], 59));
    assertFalse(shows(pixels, LayoutTables.smallBadgePositions[0], 58));
    assertFalse(shows(pixels, LayoutTables.smallBadgePositions[2], 60));
    assertFalse(shows(pixels, LayoutTables.smallBadgePositions[3], 61));
  }

  /**
   * An achievement won during play (here the bonus stage's RaceScreen) slides its name in at the
   * bottom; the game goes on taking keys, and the banner goes away.
   */
  @Test
  public void bannerShowsDuringPlayAndGoes() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.RIGHT);
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(canvas.current instanceof RaceScreen);
    assertFalse(bannerText(GameDriver.paint(canvas)));
    // True here because achievement 7 was not yet unlocked.
    assertTrue(canvas.getGameData().unlockAchievement(7));
    // Gives the banner time to slide in.
    Thread.sleep(700);
    int[] pixels = GameDriver.paint(canvas);
    assertTrue(bannerText(pixels));
    GameDriver.press(canvas, GameDriver.SELECT);
    int[] after = GameDriver.paint(canvas);
    // The centre changes after the key, so the game still takes keys while the banner shows.
    assertTrue(GameDriver.at(pixels, 120, 150) != GameDriver.at(after, 120, 150));
    assertTrue(bannerText(after));
    // About 2.7 s after the unlock, the banner is gone.
    Thread.sleep(2000);
    assertFalse(bannerText(GameDriver.paint(canvas)));
  }
}
