import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A stage as a player plays it: RaceScreen's mode picker, Notes dance, results and progress. */
public class StageTest {
  static final int S = GameDriver.SELECT, D = GameDriver.DOWN;
  static final String CHEATS = "src/test/resources/cheats.jad";
  static File track;

  /**
   * Stage 1's track, made short for the tests: lane notes at 1.0 (practice), 2.4, 3.0, 3.6, 4.2 s
   * on lanes left, left, down, up, right; track 4 starts the scored phase at 1.8 s, the end phase
   * at 5.0 s and the results at 5.6 s; beats every 0.3 s. It lies first on the test classpath
   * while a test class runs.
   */
  @BeforeClass
  public static void shortTrack() throws Exception {
    track = new File(new File(StageTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "res/134.trk");
    track.getParentFile().mkdirs();
    int[] beats = new int[44];
    for (int i = 0; i < 44; i += 2) {
      beats[i] = i * 150;
      beats[i + 1] = 200;
    }
    int[][] tracks = {{1000, 300, 2400, 300}, {3000, 300}, {3600, 300}, {4200, 300}, {1800, 250, 5000, 500, 5600, 500}, beats};
    DataOutputStream out = new DataOutputStream(new FileOutputStream(track));
    out.writeInt(6);
    out.writeInt(0);
    for (int[] notes : tracks) {
      out.writeInt(notes.length / 2);
      for (int v : notes) {
        out.writeInt(v * 1000);
      }
    }
    out.close();
  }

  @AfterClass
  public static void removeTrack() {
    track.delete();
  }

  static void press(GameCanvas canvas, int... keys) throws Exception {
    for (int key : keys) {
      GameDriver.press(canvas, key);
    }
  }

  static int state(GameCanvas canvas) throws Exception {
    return canvas.current instanceof RaceScreen ? GameDriver.intField(canvas.current, "state") : -1;
  }

  /** On a new handset: main menu hint, 'Play', level select's hint, stage 1 (Back is under the cursor). */
  static void openStage(GameCanvas canvas) throws Exception {
    press(canvas, S, GameDriver.RIGHT, S, S, D, S);
    GameDriver.waitFor(() -> canvas.current instanceof RaceScreen && canvas.isReady() && state(canvas) > 0 ? canvas : null);
  }

  /**
   * Stage 1 opens on its one-time hint, then on the mode picker: the title, the three modes with
   * their best-score bars and the overall rating. Back and in again, the hint stays away, and it
   * is saved as seen.
   */
  @Test
  public void opensOnTheModePickerAfterItsOneTimeHint() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    openStage(canvas);
    assertEquals(6, state(canvas));
    assertTrue(shown(canvas).contains(canvas.getText(200) + "|"));
    press(canvas, S);
    assertEquals(4, state(canvas));
    String picker = shown(canvas);
    for (int id : new int[] {22, 107, 105, 108, 9}) {
      assertTrue(picker.contains(canvas.getText(id) + "|"));
    }
    assertEquals(4, picker.split("bar 0\\|", -1).length - 1);
    press(canvas, GameDriver.SOFT_RIGHT);
    assertTrue(canvas.current instanceof MenuScreen);
    press(canvas, S);
    GameDriver.waitFor(() -> state(canvas) > 0 ? canvas : null);
    assertEquals(4, state(canvas));
    assertFalse(GameDriver.restart("game.jad").getGameData().isNotSeen(16));
  }

  /**
   * The Notes dance on the short track: a key on a lane without a note is a miss (red on the hit
   * line), each lane key on its note is a hit (green); the end phase leads to the results with the
   * percent and the points, which are added to the score and saved.
   */
  @Test
  public void notesDanceCountsHitsAndAddsItsPointsToTheSavedScore() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    openStage(canvas);
    press(canvas, S, S, S);
    assertEquals(2, state(canvas));
    RaceScreen race = (RaceScreen) canvas.current;
    int[][] presses = {{2000, GameDriver.UP, 2}, {2400, GameDriver.LEFT, 0}, {3000, D, 1}, {3600, GameDriver.UP, 2},
      {4200, GameDriver.RIGHT, 3}};
    for (int[] p : presses) {
      while (race.raceClock < p[0] * 1000L + 50000) {
        Thread.sleep(2);
      }
      canvas.keyPressed(p[1]);
      canvas.keyReleased(p[1]);
      Thread.sleep(60);
      assertEquals(p[0] == 2000 ? 0xE00000 : 0x00C000, GameDriver.at(paint(canvas), 60 + 40 * p[2], 294));
    }
    await(canvas, 5);
    int points = canvas.getGameData().score;
    String results = shown(canvas);
    assertTrue(results.contains(" 100 %|") && results.contains(canvas.getText(19) + "|" + points + " " + canvas.getText(134)));
    press(canvas, S);
    assertEquals(4, state(canvas));
    assertEquals(points, GameDriver.restart("game.jad").getGameData().score);
  }

  /**
   * Each result keeps the stage's best for its mode, which the picker's bars then show. Once the
   * three dances qualify, leaving the results runs the progress: the stage's own move is owned,
   * the next dancer unlocks, the achievement fires and the achievements screen opens.
   */
  @Test
  public void resultsKeepTheBestAndAClearedStageProgresses() throws Exception {
    GameCanvas canvas = GameDriver.start(CHEATS);
    GameData data = canvas.getGameData();
    openStage(canvas);
    press(canvas, S, S, S, S);
    await(canvas, 5);
    press(canvas, S);
    assertEquals(100, data.getBestScore(0, 1));
    assertEquals(2, shown(canvas).split("bar 0\\|", -1).length - 1);
    press(canvas, D, S, S, S);
    await(canvas, 5);
    press(canvas, S, D, S, S);
    assertEquals(3, state(canvas));
    GameDriver.waitFor(() -> {
      press(canvas, S);
      return state(canvas) == 5 ? canvas : null;
    });
    assertFalse(data.isUnlocked(1) || data.isAchieved(5));
    press(canvas, S);
    GameDriver.waitFor(() -> canvas.current instanceof CardScreen ? canvas : null);
    assertEquals(3, data.getItemLevel(12));
    assertTrue(data.isUnlocked(1) && data.isAchieved(5) && data.isStageUnlocked(1));
  }

  /**
   * Stage 2 is locked on a new handset: select leaves level select as it is. On stage 1 the
   * Dance-Off shows its locked message until Rhythm and Freestyle qualify; Back returns to the
   * picker.
   */
  @Test
  public void lockedStageAndLockedDanceOffStayClosed() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    press(canvas, S, GameDriver.RIGHT, S, S, D, D, S);
    assertTrue(canvas.current instanceof MenuScreen);
    press(canvas, GameDriver.UP, S);
    GameDriver.waitFor(() -> state(canvas) == 6 ? canvas : null);
    press(canvas, S, D, D, S);
    assertEquals(14, state(canvas));
    assertTrue(shown(canvas).contains(canvas.getText(209) + "|"));
    press(canvas, GameDriver.SOFT_RIGHT);
    assertEquals(4, state(canvas));
  }

  /** With Cheats-Enabled the select key ends a dance at 100% with the 4000-point bonus; without, it does not. */
  @Test
  public void selectEndsADanceAtFullMarksOnlyWithCheatsEnabled() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    openStage(canvas);
    press(canvas, S, S, S, S);
    assertEquals(2, state(canvas));
    GameCanvas cheating = GameDriver.start(CHEATS);
    openStage(cheating);
    press(cheating, S, S, S, S);
    assertEquals(5, state(cheating));
    assertTrue(shown(cheating).contains(" 100 %|"));
    assertTrue(cheating.getGameData().score > 4000);
  }

  /** Waits until the race screen is in the state. */
  static void await(GameCanvas canvas, int state) throws Exception {
    GameDriver.waitFor(() -> state(canvas) == state ? canvas : null);
  }

  /**
   * Paints the canvas on the host's event thread, where the game's own paints run, so that the
   * two never paint (and step the board sprites) at the same time; returns the pixels.
   */
  static int[] paint(GameCanvas canvas) throws Exception {
    return paint(canvas, null);
  }

  static int[] paint(GameCanvas canvas, Graphics g) throws Exception {
    int[][] pixels = new int[1][];
    Display.getDisplay(canvas.midlet).callSerially(() -> {
      if (g != null) {
        canvas.paint(g);
      }
      pixels[0] = g == null ? GameDriver.paint(canvas) : new int[0];
    });
    return GameDriver.waitFor(() -> pixels[0]);
  }

  /** What the canvas paints now: texts, and the filled width of each progress bar as "bar W". */
  static String shown(GameCanvas canvas) throws Exception {
    final StringBuffer seen = new StringBuffer();
    paint(canvas, new Graphics() {
      int colour;
      public void drawString(String s, int x, int y, int anchor) {
        seen.append(s).append('|');
      }
      public void fillRect(int x, int y, int w, int h) {
        if (colour == 0xFFC000 && h == 2) {
          seen.append("bar ").append(w).append('|');
        }
      }
      public void setColor(int rgb) {
        colour = rgb;
      }
      public void drawImage(Image img, int x, int y, int anchor) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawLine(int x1, int y1, int x2, int y2) {}
      public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
      public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
      public void setColor(int r, int g, int b) {}
      public void setFont(Font font) {}
      public void setClip(int x, int y, int w, int h) {}
      public void clipRect(int x, int y, int w, int h) {}
      public int getClipX() { return 0; }
      public int getClipY() { return 0; }
      public int getClipWidth() { return 240; }
      public int getClipHeight() { return 300; }
    });
    return seen.toString();
  }
}
