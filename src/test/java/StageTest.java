import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** A stage as a player plays it: RaceScreen's mode picker, Notes dance, results and progress. */
public class StageTest {
  /**
   * Short names for the keys a stage uses.
   */
  static final int S = GameDriver.SELECT, D = GameDriver.DOWN, BACK = GameDriver.SOFT_RIGHT;
  static final String CHEATS = "src/test/resources/cheats.jad";

  /**
   * Stage 1's track made short, first on the test classpath while a test JVM runs: lane notes
   * at 1.0 s (practice, left), 2.4 (left), 3.0 (down), 3.6 (up), 4.2 (right); track 4 starts the
   * scored phase at 1.8 s, the end phase at 5.0 and the results at 5.6; a beat every 0.3 s.
   */
  @BeforeClass
  public static void shortTrack() throws Exception {
    // Written next to the test classes, so res/134.trk on the classpath replaces stage 1's track;
    // deleteOnExit removes it when the JVM ends.
    File track = new File(new File(StageTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "res/134.trk");
    track.getParentFile().mkdirs();
    track.deleteOnExit();
    // 44 ints are 22 pairs of (start, length): beat i/2 starts at i*150 ms, that is 0, 300, 600
    // ... 6300 ms, and each lasts 200 ms.
    int[] beats = new int[44];
    for (int i = 0; i < 44; i += 2) {
      beats[i] = i * 150;
      beats[i + 1] = 200;
    }
    // Each track is a list of (start ms, length ms) pairs, and lanes 0..3 are left, down, up and
    // right.
    int[][] tracks = {{1000, 300, 2400, 300}, {3000, 300}, {3600, 300}, {4200, 300}, {1800, 250, 5000, 500, 5600, 500}, beats};
    DataOutputStream out = new DataOutputStream(new FileOutputStream(track));
    out.writeInt(6);
    out.writeInt(0);
    for (int[] notes : tracks) {
      // Each track is written as its pair count, then its values in microseconds, the unit of
      // songClock.
      out.writeInt(notes.length / 2);
      for (int v : notes) {
        out.writeInt(v * 1000);
      }
    }
    out.close();
  }

  /**
   * Stage 1 opens on its one-time hint (saved as seen), then the mode picker: title, three modes
   * with their best-score bars, rating; the Dance-Off shows its locked message until two modes pass.
   */
  @Test
  public void opensOnTheModePickerAfterItsOneTimeHint() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    openStage(canvas);
    assertEquals(6, state(canvas));
    GameDriver.shows(canvas, 200);
    GameDriver.press(canvas, S);
    GameDriver.shows(canvas, 22, 107, 105, 108, 9);
    // On a new handset every bar reads 0.
    assertEquals(4, GameDriver.shown(canvas).split("bar 0\\|", -1).length - 1);
    // The third mode is locked: state 14 shows its message, 209.
    GameDriver.press(canvas, D, D, S);
    assertEquals(14, state(canvas));
    GameDriver.shows(canvas, 209);
    GameDriver.press(canvas, BACK, BACK, S);
    await(canvas, 4);
    // The stage hint, id 16, was saved as seen.
    assertFalse(GameDriver.restart("game.jad").getGameData().isNotSeen(16));
  }

  /**
   * Notes dance: a lane key without a note is a miss (red on the hit line), on its note a hit
   * (green); select does nothing without cheats; the results show the percent and the points,
   * added to the saved score.
   */
  @Test
  public void notesDanceCountsHitsAndAddsItsPointsToTheSavedScore() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    openStage(canvas);
    // The four SELECTs go past the hint and through the mode picker, into the dance (state 2).
    GameDriver.press(canvas, S, S, S, S);
    assertEquals(2, state(canvas));
    // Each row is song time (ms), key, lane. At 2000 ms UP has no note, since up's note is at
    // 3600, so it is a miss; every other press lands 50 ms after its note.
    int[][] presses = {{2000, GameDriver.UP, 2}, {2400, GameDriver.LEFT, 0}, {3000, D, 1}, {3600, GameDriver.UP, 2},
      {4200, GameDriver.RIGHT, 3}};
    for (int[] p : presses) {
      keyAt(canvas, p[0] + 50, p[1]);
      // The pixel is read on the hit line, y 294, at x 60 + 40 * lane; lane 3 is at x 180.
      assertEquals(p[0] == 2000 ? 0xE00000 : 0x00C000, GameDriver.at(GameDriver.paint(canvas), 60 + 40 * p[2], 294));
    }
    await(canvas, 5);
    int points = canvas.getGameData().score;
    // All four scored notes hit, giving 100 %; the practice note at 1.0 s comes before the scored
    // phase at 1.8 s and is not counted.
    GameDriver.shows(canvas, " 100 %", canvas.getText(19) + "|" + points + " " + canvas.getText(134));
    GameDriver.press(canvas, S);
    assertEquals(4, state(canvas));
    // The points were already in the saved score before the restart.
    assertEquals(points, GameDriver.restart("game.jad").getGameData().score);
  }

  /**
   * With Cheats-Enabled, select ends a dance at 100% with the 4000-point bonus. Each result keeps
   * the best of its mode, which the bars show; once the three dances qualify, leaving the results
   * owns the stage's move, unlocks the next dancer, fires the achievement and opens the list.
   */
  @Test
  public void resultsKeepTheBestAndAClearedStageProgresses() throws Exception {
    GameCanvas canvas = GameDriver.start(CHEATS);
    GameData data = canvas.getGameData();
    openStage(canvas);
    GameDriver.press(canvas, S, S, S, S);
    // The score must exceed the 4000-point bonus.
    assertTrue(GameDriver.shown(canvas).contains(" 100 %|") && data.score > 4000);
    GameDriver.press(canvas, S);
    assertEquals(100, data.getBestScore(0, 1));
    assertEquals(2, GameDriver.shown(canvas).split("bar 0\\|", -1).length - 1);
    GameDriver.press(canvas, D, S, S, S, S, D, S, S);
    assertEquals(3, state(canvas));
    // SELECT is pressed again on each check until the results (state 5) arrive.
    GameDriver.waitFor(() -> {
      GameDriver.press(canvas, S);
      return state(canvas) == 5 ? canvas : null;
    });
    // Nothing is granted while the results are shown; only leaving them grants it.
    assertFalse(data.isUnlocked(1) || data.isAchieved(5));
    GameDriver.press(canvas, S);
    GameDriver.waitFor(() -> canvas.current instanceof CardScreen ? canvas : null);
    assertEquals(3, data.getItemLevel(12));
    assertTrue(data.isUnlocked(1) && data.isAchieved(5) && data.isStageUnlocked(1));
  }

  /** Presses a key once the song clock has passed the time (ms). */
  static void keyAt(GameCanvas canvas, int ms, int key) throws Exception {
    RaceScreen race = (RaceScreen) canvas.current;
    // songClock is in microseconds, so the ms value is scaled by 1000.
    while (race.songClock < ms * 1000L) {
      Thread.sleep(2);
    }
    canvas.keyPressed(key);
    canvas.keyReleased(key);
    // The 50 ms give the key time to reach the dance before the caller paints.
    Thread.sleep(50);
  }

  static int state(GameCanvas canvas) throws Exception {
    // -1 when no race is current, so waits never match while a screen loads.
    return canvas.current instanceof RaceScreen ? GameDriver.intField(canvas.current, "state") : -1;
  }

  static void await(GameCanvas canvas, int state) throws Exception {
    GameDriver.waitFor(() -> state(canvas) == state ? canvas : null);
  }

  /** New handset: main menu hint, 'Play', level select's hint, stage 1 (Back is under the cursor). */
  static void openStage(GameCanvas canvas) throws Exception {
    // S for the menu hint, RIGHT to Play, S for the list, S for its hint, D from Back to stage 1,
    // then S.
    GameDriver.press(canvas, S, GameDriver.RIGHT, S, S, D, S);
    // state > 0 rules out -1 while the race is still loading.
    GameDriver.waitFor(() -> canvas.isReady() && state(canvas) > 0 ? canvas : null);
  }
}
