import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SessionTest {
  /** Everything the player has earned is in "dataGame" and comes back after a restart. */
  @Test
  public void progressIsBackAfterARestart() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    GameData data = canvas.getGameData();
    data.addScore(4000);
    data.setClub(0);
    for (int mode = 0; mode < 3; mode++) {
      data.setGameMode(mode);
      data.submitScore(80);
    }
    data.updateProgress();
    data.setItemLevel(4, 3);
    data.purchaseItem(1);
    data.setSelectedMode(1);
    data.markSeen(256);

    data = GameDriver.restart("game.jad").getGameData();
    assertEquals(1000, data.score);
    assertTrue(data.isStageUnlocked(1));
    assertEquals(80, data.getBestScore(0, 2));
    assertEquals(3, data.getItemLevel(4));
    assertEquals(3, data.getItemLevel(12));
    assertTrue(data.isPurchased(1));
    assertEquals(1, data.stage);
    assertTrue(data.isAchieved(5));
    assertTrue(data.isAchieved(13));
    assertFalse(data.isNotSeen(256));
  }
}
