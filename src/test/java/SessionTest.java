import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.PlayerListener;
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
    // updateProgress turns club 0's three scores into stage 1's unlock and achievement 5, both
    // checked after the restart.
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
    // Item 12 comes back at level 3 from the cleared stage; only item 4 was set by hand.
    assertEquals(3, data.getItemLevel(12));
    assertTrue(data.isPurchased(1));
    assertEquals(1, data.stage);
    assertTrue(data.isAchieved(5));
    assertTrue(data.isAchieved(13));
    assertFalse(data.isNotSeen(256));
    // with every club complete, the stage after the four is open too
    for (int cell = 3; cell < 12; cell++) {
      data.setClub(cell / 3);
      data.setGameMode(cell % 3);
      data.submitScore(80);
    }
    assertTrue(data.isStageUnlocked(5));
  }

  /**
   * An interruption (key -23 cycles hideNotify and showNotify; the sound device going away) pauses
   * a dance into its pause menu and stops its clock; showNotify does not resume a dance, and the
   * mode picker is resumed at once.
   */
  @Test
  public void interruptionsPauseTheDance() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    StageTest.openStage(canvas);
    GameDriver.press(canvas, GameDriver.SELECT);
    // Key -23 on the mode picker leaves it unpaused, because showNotify resumes it at once.
    canvas.keyPressed(-23);
    Thread.sleep(100);
    assertFalse((Boolean) GameDriver.field(canvas.current, "paused"));

    GameDriver.press(canvas, GameDriver.SELECT, GameDriver.SELECT);
    RaceScreen race = (RaceScreen) canvas.current;
    // songClock counts microseconds, so 500000 is half a second into the dance.
    GameDriver.waitFor(() -> race.songClock > 500000 ? race : null);
    canvas.keyPressed(-23);
    Thread.sleep(100);
    assertTrue((Boolean) GameDriver.field(race, "paused"));
    GameDriver.shows(canvas, 52);
    // While paused the clock must stay at this value.
    long clock = race.songClock;
    Thread.sleep(300);
    assertEquals(clock, race.songClock);

    GameDriver.press(canvas, GameDriver.SELECT);
    GameDriver.waitFor(() -> race.songClock > clock ? race : null);
    // A DEVICE_UNAVAILABLE event from the player pauses the dance just as hideNotify does.
    canvas.soundManager.playerUpdate(null, PlayerListener.DEVICE_UNAVAILABLE, null);
    assertTrue((Boolean) GameDriver.field(race, "paused"));
  }
}
