import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1's Freestyle and Dance-Off, and the pause menu of a dance, on StageTest's short track. */
public class DanceTest {
  static final int S = GameDriver.SELECT, D = GameDriver.DOWN, UP = GameDriver.UP, BACK = GameDriver.SOFT_RIGHT;

  @BeforeClass
  public static void shortTrack() throws Exception {
    StageTest.shortTrack();
  }

  /** The combo counter's tier colour (red tier 0, green tier 1). */
  static int counter(GameCanvas canvas) throws Exception {
    return GameDriver.at(GameDriver.paint(canvas), 227, 150);
  }

  /**
   * Freestyle: keys on the beats build the combo (counter to tier 1, multiplier popup), an owned
   * move's keys (Hop: up, up) play it on the dancer and earn style, a key off the beat costs the
   * combo; the results show the style percent. A move keyed in quickly replaces the reactions
   * queued before it.
   */
  @Test
  public void freestyleMatchesOwnedMovesOnTheBeat() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    StageTest.openStage(canvas);
    GameDriver.press(canvas, S, D, S, S);
    assertEquals(0xFF0000, counter(canvas));
    // Six keys, each 50 ms after beats 7 to 12 (2150 to 3650), raise the counter to tier 1.
    for (int beat = 7; beat < 13; beat++) {
      StageTest.keyAt(canvas, beat * 300 + 50, GameDriver.LEFT);
    }
    assertEquals(0x00FF00, counter(canvas));
    Sprite popup = (Sprite) GameDriver.field(canvas.current, "infoSprite");
    assertTrue(popup.running && popup.getCurrentFrame() == 1);
    // 3950 and 4250 are 50 ms after beats 13 and 14: Hop's up, up on the beat.
    StageTest.keyAt(canvas, 3950, UP);
    StageTest.keyAt(canvas, 4250, UP);
    Sprite dancer = (Sprite) GameDriver.field(canvas.current, "playerSprite");
    GameDriver.waitFor(() -> dancer.getCurrentFrame() == 6 ? dancer : null);
    StageTest.keyAt(canvas, 4550, GameDriver.LEFT);
    // 4750 is 150 ms after beat 15, halfway to the next beat, so it breaks the combo.
    StageTest.keyAt(canvas, 4750, GameDriver.RIGHT);
    assertEquals(0xFF0000, counter(canvas));
    StageTest.await(canvas, 5);
    GameDriver.shows(canvas, 11);
    assertFalse(GameDriver.shown(canvas).contains(" 0 %|"));

    // keys faster than the dancer's frames: the move replaces every reaction queued before it
    Sprite quick = new Sprite(1, ResourceLoader.getSpriteData(74), 6);
    quick.enabledMask = 2;
    // Two inputs queue two reactions; when the second key completes Hop, its frame 6 replaces the
    // reactions queued before it.
    quick.setMaxInputs(2);
    quick.handleKey(4);
    quick.handleKey(4);
    java.util.Vector queue = (java.util.Vector) GameDriver.field(quick, "frameQueue");
    assertEquals(2, queue.size());
    assertEquals(6, ((int[]) queue.lastElement())[0]);
  }

  /**
   * Dance-Off, open once Rhythm and Freestyle pass (here by the cheat key): turn banners with both
   * portraits; the rival, loaded in the dancer's place, shows a row of keys on the beats and the
   * player repeats it; rows of 3, 5 and 7 keys, the last ending with the stage's own move.
   */
  @Test
  public void danceOffRepeatsTheRivalsRowsOverThreeLevels() throws Exception {
    GameCanvas canvas = GameDriver.start(StageTest.CHEATS);
    StageTest.openStage(canvas);
    GameDriver.press(canvas, S, S, S, S, S, D, S, S, S, S, D, S, S);
    assertEquals(3, StageTest.state(canvas));
    RaceScreen race = (RaceScreen) canvas.current;
    String lengths = "";
    boolean portraits = false;
    boolean rivalDanced = false;
    long pressed = 0;
    int[] row = null;
    while (StageTest.state(canvas) == 3) {
      row = (int[]) GameDriver.field(race, "sequence");
      int pos = GameDriver.intField(race, "sequencePos");
      // While a turn banner shows, both portraits (images 27 and 31) must be on screen.
      if (GameDriver.intField(race, "turnBanner") != 0) {
        int[] px = GameDriver.paint(canvas);
        portraits |= GameDriver.count(px, GameDriver.fillOf(27), 0, 0, 240, 300) > 0
            && GameDriver.count(px, GameDriver.fillOf(31), 0, 0, 240, 300) > 0;
      } else if (!(Boolean) GameDriver.field(race, "playerTurn")) {
        // On the rival's turn the rival sprite takes the dancer's place.
        rivalDanced |= GameDriver.field(race, "opponentSprite") != null && GameDriver.field(race, "playerSprite") == null;
      } else if (pos >= 0 && pos < row.length && race.songClock % 300000 > 30000 && race.songClock % 300000 < 150000
          && System.currentTimeMillis() - pressed > 200) {
        // Each row's length is recorded once, at its first key, so three rows give "357".
        lengths += pos == 0 ? row.length : "";
        int key = row[pos] == 0x408 ? GameDriver.LEFT : row[pos] == 0x4040 ? D : row[pos] == 0x120 ? UP : GameDriver.RIGHT;
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pressed = System.currentTimeMillis();
      }
      Thread.sleep(3);
    }
    assertTrue(portraits && rivalDanced);
    assertEquals("357", lengths);
    int[] move = Sprite.getSequences()[12];
    int[] masks = {0, 0x408, 0x1010, 0, 0x120, 0, 0, 0, 0x4040};
    for (int i = 0; i < move.length; i++) {
      // The last keys of the final row are those of sequence 12, the stage's own move.
      assertEquals(masks[move[i]], row[row.length - move.length + i]);
    }
    StageTest.await(canvas, 5);
    GameDriver.shows(canvas, " 100 %");
  }

  /**
   * The right soft key pauses a dance, which stands still; Resume goes on from there. Options,
   * Move list and Help open and Back returns; Quit asks first; End dance shows the results; Quit
   * and Yes leave the game.
   */
  @Test
  public void pauseMenuResumesEndsOrQuitsTheDance() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    StageTest.openStage(canvas);
    GameDriver.press(canvas, S, S, S, BACK);
    RaceScreen race = (RaceScreen) canvas.current;
    GameDriver.shows(canvas, 52, 57, 56, 59, 55, 54);
    long clock = race.songClock;
    Thread.sleep(300);
    // The song clock stands still while paused.
    assertEquals(clock, race.songClock);
    GameDriver.press(canvas, S);
    GameDriver.waitFor(() -> race.songClock > clock ? race : null);
    // After Resume the clock goes on from where it stopped instead of jumping ahead.
    assertTrue(race.songClock < clock + 1000000);
    GameDriver.press(canvas, BACK);
    // Each entry lists the keys that reach a menu item, then the text id its page shows; Back must
    // return to the pause menu (text 52).
    int[][] pages = {{D, 70}, {D, D, 118}, {D, D, D, 186}, {UP, 6}};
    for (int[] page : pages) {
      for (int i = 0; i < page.length - 1; i++) {
        GameDriver.press(canvas, page[i]);
      }
      GameDriver.press(canvas, S);
      GameDriver.shows(canvas, page[page.length - 1]);
      GameDriver.press(canvas, BACK);
      GameDriver.shows(canvas, 52);
    }
    GameDriver.press(canvas, UP, UP, S);
    assertEquals(5, StageTest.state(canvas));
    GameDriver.press(canvas, S, S, BACK, UP, S, GameDriver.SOFT_LEFT);
    assertFalse((Boolean) GameDriver.field(canvas, "running"));
  }
}
