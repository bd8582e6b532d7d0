import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dancer shop (MenuScreen2), main-menu entry 169, as a player uses it. */
public class ShopTest {
  private GameCanvas canvas;

  private String t(int id) {
    return canvas.getText(id);
  }

  /** Dismisses the main menu's hint, moves to entry 169 and opens the shop. */
  private void openShop() throws Exception {
    // SELECT dismisses the menu hint, DOWN moves to entry 169, SELECT opens the shop, then wait
    // until it is ready.
    GameDriver.press(canvas, GameDriver.SELECT, GameDriver.DOWN, GameDriver.SELECT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen2 && canvas.isReady() ? canvas : null);
  }

  /** Clears stages 0..n-1 through GameData as a race records them, which unlocks dancers 1..n. */
  private static void clearStages(GameData data, int n) {
    for (int club = 0; club < n; club++) {
      data.setClub(club);
      for (int mode = 0; mode < 3; mode++) {
        data.setGameMode(mode);
        data.submitScore(100);
      }
      // updateProgress records each club once its three modes have a score.
      data.updateProgress();
    }
    data.setClub(-1);
  }

  /** Left and right browse the four dancers, wrapping; the counter shows GameData.score. */
  @Test
  public void browsingShowsEachDancersNameStateThresholdPerkAndThePoints() throws Exception {
    canvas = GameDriver.start("game.jad");
    GameData data = canvas.getGameData();
    clearStages(data, 1);
    // 2500 points is below Rico's 3000 threshold, so his page shows no Buy.
    data.addScore(2500);
    openShop();
    // This SELECT passes the shop's one-time prompt.
    GameDriver.press(canvas, GameDriver.SELECT);
    // shown() joins the drawn texts with '|', and the counter is five digits wide: 2500 shows as
    // 02500.
    assertTrue(GameDriver.shown(canvas).contains(t(173) + "|" + t(179) + "|" + t(180) + "|02500|"));

    // Rico is unlocked but costs more than the points: threshold and perk, and no Buy label.
    GameDriver.press(canvas, GameDriver.RIGHT);
    String rico = GameDriver.shown(canvas);
    assertTrue(rico.contains(t(174) + "|3000 " + t(134) + "|" + t(182) + "|02500|"));
    assertFalse(rico.contains(t(93) + "|"));

    // Two LEFT steps from Rico go past the first dancer and wrap to the last.
    GameDriver.press(canvas, GameDriver.LEFT, GameDriver.LEFT);
    assertTrue(GameDriver.shown(canvas).contains(t(176) + "|" + t(177) + "|02500|"));
  }

  /**
   * Buy (93), a yes/no page, Yes (90) pays and saves; achievement 13 on the first purchase, 14 once
   * all four are owned; Choose (94) sets the dancer that the race loads and whose perk applies.
   */
  @Test
  public void buyingAndChoosingADancerPaysSavesAwardsAndDancesWithIt() throws Exception {
    canvas = GameDriver.start("game.jad");
    GameData data = canvas.getGameData();
    // Three cleared stages unlock dancers 1..3; 18000 points pays for all of them: Rico 3000, the
    // other two 15000 together.
    clearStages(data, 3);
    data.addScore(18000);
    openShop();
    GameDriver.press(canvas, GameDriver.SELECT, GameDriver.RIGHT);
    assertTrue(GameDriver.shown(canvas).contains(t(93) + "|" + t(88) + "|"));

    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertTrue(GameDriver.shown(canvas).contains(t(90) + "|" + t(91) + "|"));
    // No on the yes/no page charges nothing.
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(18000, data.score);
    assertFalse(data.isPurchased(1));

    // Buy, then Yes: 18000 - 3000 = 15000.
    GameDriver.press(canvas, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertEquals(15000, data.score);
    assertTrue(data.isAchieved(13));
    assertFalse(data.isAchieved(14));
    assertTrue(GameDriver.shown(canvas).contains(t(174) + "|" + t(178) + "|" + t(182) + "|15000|"));

    // Choose on the bought dancer sets data.stage to his index, 1.
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertEquals(1, data.stage);
    assertTrue(GameDriver.shown(canvas).contains(t(174) + "|" + t(179) + "|"));

    // Each line moves to the next dancer, then Buy and Yes; after both lines the points are spent
    // to 0.
    GameDriver.press(canvas, GameDriver.RIGHT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    GameDriver.press(canvas, GameDriver.RIGHT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertTrue(data.isAchieved(14));
    assertEquals(0, data.score);
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    canvas = GameDriver.restart("game.jad");
    data = canvas.getGameData();
    assertEquals(0, data.score);
    assertEquals(1, data.stage);
    assertTrue(data.isPurchased(3) && data.isAchieved(14));

    // Play, past the stages hint, to a stage; the race dances Rico (sprite 75) with his perk.
    GameDriver.press(canvas, GameDriver.RIGHT, GameDriver.SELECT, GameDriver.SELECT, GameDriver.LEFT, GameDriver.LEFT,
        GameDriver.SELECT);
    RaceScreen race = GameDriver.waitFor(
        () -> canvas.current instanceof RaceScreen && canvas.isReady() ? (RaceScreen) canvas.current : null);
    assertTrue(race.extraMultiplier && !race.percentBoost && !race.comboGuard);
    assertTrue(ResourceLoader.getSpriteData(75) != null);
    // Only the chosen dancer's sprite is loaded.
    assertNull(ResourceLoader.getSpriteData(74));
  }

  /** The shop's one-time prompt shows on the first visit only, also after a restart; Back leaves. */
  @Test
  public void thePromptShowsOnceAndBackReturnsToTheMainMenu() throws Exception {
    canvas = GameDriver.start("game.jad");
    openShop();
    String prompt = GameDriver.shown(canvas);
    assertTrue(prompt.contains(t(197).substring(0, 16)));
    assertFalse(prompt.contains(t(173) + "|"));
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(GameDriver.shown(canvas).contains(t(173) + "|"));

    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    canvas = GameDriver.restart("game.jad");
    // The menu hint was saved as seen, so DOWN comes with no SELECT before it.
    GameDriver.press(canvas, GameDriver.DOWN, GameDriver.SELECT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen2 && canvas.isReady() ? canvas : null);
    // The prompt was saved as seen too, so the shop opens straight on the first dancer.
    assertTrue(GameDriver.shown(canvas).contains(t(173) + "|" + t(179) + "|"));
  }
}
