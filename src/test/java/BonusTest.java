import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bonus stage (main-menu entry 170, RaceScreen with club 4): moves bought with points. */
public class BonusTest {
  static final int S = GameDriver.SELECT, D = GameDriver.DOWN, UP = GameDriver.UP, BACK = GameDriver.SOFT_RIGHT;

  @BeforeClass
  public static void shortTrack() throws Exception {
    // The short track keeps each dance brief.
    StageTest.shortTrack();
  }

  /** New handset with points: main menu hint, entry 170, the stage's hint; on the bonus menu. */
  static GameCanvas open(int points) throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    // Points are added before any key, so every screen shows them.
    canvas.getGameData().addScore(points);
    GameDriver.press(canvas, S, GameDriver.LEFT, S);
    // The stage's hint shows in state 6; the select below dismisses it and leaves the bonus menu
    // (state 7).
    GameDriver.waitFor(() -> StageTest.state(canvas) == 6 ? canvas : null);
    GameDriver.press(canvas, S);
    return canvas;
  }

  /**
   * Bonus menu: two buttons, the chosen one's highlight blinks, its caption shows; Back leaves.
   * The list of moves: name, state (mastered, for sale with its cost, locked), points; it scrolls.
   */
  @Test
  public void bonusMenuAndTheListOfMoves() throws Exception {
    GameCanvas canvas = open(300);
    assertEquals(7, StageTest.state(canvas));
    GameDriver.shows(canvas, 106);
    int[] at = LayoutTables.smallBonusPositions[1];
    boolean on = false, off = false;
    // Twelve samples 100 ms apart, about 1.2 s, so both the lit and the unlit highlight are seen.
    for (int i = 0; i < 12; i++, Thread.sleep(100)) {
      boolean lit = GameDriver.at(GameDriver.paint(canvas), at[0] + 2, at[1] + 2) == GameDriver.fillOf(64);
      on |= lit;
      off |= !lit;
    }
    assertTrue(on && off);
    GameDriver.press(canvas, GameDriver.LEFT);
    GameDriver.shows(canvas, 88);
    GameDriver.press(canvas, GameDriver.RIGHT, S);
    // 300 points are shown padded to five digits.
    GameDriver.shows(canvas, 118, 34, "00300");
    GameDriver.press(canvas, D, D, D, D);
    GameDriver.shows(canvas, 122, canvas.getText(36) + " 250 " + canvas.getText(134));
    GameDriver.press(canvas, D, D, D, D, D, D, D, D);
    GameDriver.shows(canvas, 130, 35, 38);
    GameDriver.press(canvas, BACK, BACK);
    assertTrue(canvas.current instanceof MenuScreen);
  }

  /**
   * A move too dear shows the not-enough page, one for sale asks first (No returns); the stage
   * picker shows locked stages, stage 1 pays and starts the challenge: the move's keys on the
   * beats for its rounds, a miss uses a retry, the messages name the keys. 100% masters the move
   * (saved) for the Style dance and awards the first-move achievement; a mastered move goes
   * straight to the stage picker.
   */
  @Test
  public void aMoveBoughtWithPointsIsMasteredInItsChallenge() throws Exception {
    GameCanvas canvas = open(300);
    GameData data = canvas.getGameData();
    // Row 8's move costs more than 300 points, so state 13 opens instead of a purchase.
    GameDriver.press(canvas, S, D, D, D, D, D, D, D, D, S);
    assertEquals(13, StageTest.state(canvas));
    GameDriver.press(canvas, BACK, UP, UP, UP, UP, S, BACK, S);
    assertEquals(10, StageTest.state(canvas));
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    GameDriver.shows(canvas, 41, 38);
    GameDriver.press(canvas, S);
    StageTest.await(canvas, 11);
    // 300 − 250 = 50: the move is paid for when the challenge starts.
    assertEquals(50, data.score);
    // Level 2 once bought; level 3 once mastered, as checked after the restart.
    assertEquals(2, data.getItemLevel(4));
    String keys = canvas.getText(29) + ", " + canvas.getText(27) + ", " + canvas.getText(28);
    GameDriver.shows(canvas, 33, keys);
    RaceScreen race = (RaceScreen) canvas.current;
    int[] move = {GameDriver.RIGHT, D, GameDriver.LEFT};
    int presses = 0;
    long pressed = 0;
    while (StageTest.state(canvas) == 11) {
      // Keys only between 30000 and 150000 of each 300000 of song clock, at least 200 ms apart,
      // and only while rounds remain.
      if (race.songClock % 300000 > 30000 && race.songClock % 300000 < 150000 && System.currentTimeMillis() - pressed > 200
          && GameDriver.intField(race, "challengeRounds") > 0) {
        // The second press is a deliberate wrong key, so one retry is used.
        int key = presses++ == 1 ? UP : move[GameDriver.intField(race, "challengePos")];
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pressed = System.currentTimeMillis();
        Thread.sleep(40);
        if (presses == 2) {
          GameDriver.shows(canvas, 31, keys);
        }
      }
      Thread.sleep(3);
    }
    StageTest.await(canvas, 12);
    assertTrue(GameDriver.shown(canvas).contains(canvas.getText(48).substring(0, 8)));
    GameDriver.press(canvas, S, UP, UP, UP, UP, S);
    assertEquals(9, StageTest.state(canvas));
    data = GameDriver.restart("game.jad").getGameData();
    assertEquals(3, data.getItemLevel(4));
    // Bit 4 of the mastered mask belongs to move 4.
    assertTrue((data.getMasteredMask() & 1 << 4) != 0 && data.isAchieved(0));
  }
}
