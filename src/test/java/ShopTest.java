import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The dancer shop (MenuScreen2), main-menu entry 169, as a player uses it. */
public class ShopTest {
  private GameCanvas canvas;

  private String t(int id) {
    return canvas.getText(id);
  }

  /** The texts the canvas paints now, in painting order, each followed by '|'. */
  private String shown() {
    final StringBuffer text = new StringBuffer();
    canvas.paint(new Graphics() {
      public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('|');
      }
      public void drawImage(Image img, int x, int y, int anchor) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawLine(int x1, int y1, int x2, int y2) {}
      public void setColor(int rgb) {}
      public void setColor(int r, int g, int b) {}
      public void setFont(Font font) {}
      public void setClip(int x, int y, int w, int h) {}
      public void clipRect(int x, int y, int w, int h) {}
      public int getClipX() { return 0; }
      public int getClipY() { return 0; }
      public int getClipWidth() { return 240; }
      public int getClipHeight() { return 300; }
    });
    return text.toString();
  }

  private void press(int... keys) throws Exception {
    for (int key : keys) {
      GameDriver.press(canvas, key);
    }
  }

  /** Dismisses the main menu's hint, moves to entry 169 and opens the shop. */
  private void openShop() throws Exception {
    press(GameDriver.SELECT, GameDriver.DOWN, GameDriver.SELECT);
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
    data.addScore(2500);
    openShop();
    press(GameDriver.SELECT);
    assertTrue(shown().contains(t(173) + "|" + t(179) + "|" + t(180) + "|02500|"));

    // Rico is unlocked but costs more than the points: threshold and perk, and no Buy label.
    press(GameDriver.RIGHT);
    String rico = shown();
    assertTrue(rico.contains(t(174) + "|3000 " + t(134) + "|" + t(182) + "|02500|"));
    assertFalse(rico.contains(t(93) + "|"));

    press(GameDriver.LEFT, GameDriver.LEFT);
    assertTrue(shown().contains(t(176) + "|" + t(177) + "|02500|"));
  }

  /**
   * Buy (93), a yes/no page, Yes (90) pays and saves; achievement 13 on the first purchase, 14 once
   * all four are owned; Choose (94) sets the dancer that the race loads and whose perk applies.
   */
  @Test
  public void buyingAndChoosingADancerPaysSavesAwardsAndDancesWithIt() throws Exception {
    canvas = GameDriver.start("game.jad");
    GameData data = canvas.getGameData();
    clearStages(data, 3);
    data.addScore(18000);
    openShop();
    press(GameDriver.SELECT, GameDriver.RIGHT);
    assertTrue(shown().contains(t(93) + "|" + t(88) + "|"));

    press(GameDriver.SOFT_LEFT);
    assertTrue(shown().contains(t(90) + "|" + t(91) + "|"));
    press(GameDriver.SOFT_RIGHT);
    assertEquals(18000, data.score);
    assertFalse(data.isPurchased(1));

    press(GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertEquals(15000, data.score);
    assertTrue(data.isAchieved(13));
    assertFalse(data.isAchieved(14));
    assertTrue(shown().contains(t(174) + "|" + t(178) + "|" + t(182) + "|15000|"));

    press(GameDriver.SOFT_LEFT);
    assertEquals(1, data.stage);
    assertTrue(shown().contains(t(174) + "|" + t(179) + "|"));

    press(GameDriver.RIGHT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    press(GameDriver.RIGHT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertTrue(data.isAchieved(14));
    assertEquals(0, data.score);
    press(GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    canvas = GameDriver.restart("game.jad");
    data = canvas.getGameData();
    assertEquals(0, data.score);
    assertEquals(1, data.stage);
    assertTrue(data.isPurchased(3) && data.isAchieved(14));

    // Play, past the stages hint, to a stage; the race dances Rico (sprite 75) with his perk.
    press(GameDriver.RIGHT, GameDriver.SELECT, GameDriver.SELECT, GameDriver.LEFT, GameDriver.LEFT,
        GameDriver.SELECT);
    RaceScreen race = GameDriver.waitFor(
        () -> canvas.current instanceof RaceScreen && canvas.isReady() ? (RaceScreen) canvas.current : null);
    assertTrue(race.extraMultiplier && !race.percentBoost && !race.comboGuard);
    assertTrue(ResourceLoader.getSpriteData(75) != null);
    assertNull(ResourceLoader.getSpriteData(74));
  }

  /** The shop's one-time prompt shows on the first visit only, also after a restart; Back leaves. */
  @Test
  public void thePromptShowsOnceAndBackReturnsToTheMainMenu() throws Exception {
    canvas = GameDriver.start("game.jad");
    openShop();
    String prompt = shown();
    assertTrue(prompt.contains(t(197).substring(0, 16)));
    assertFalse(prompt.contains(t(173) + "|"));
    press(GameDriver.SELECT);
    assertTrue(shown().contains(t(173) + "|"));

    press(GameDriver.SOFT_RIGHT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen ? canvas : null);

    canvas = GameDriver.restart("game.jad");
    press(GameDriver.DOWN, GameDriver.SELECT);
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen2 && canvas.isReady() ? canvas : null);
    assertTrue(shown().contains(t(173) + "|" + t(179) + "|"));
  }
}
