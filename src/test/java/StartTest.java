import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  /**
   * The MIDlet starts in MicroEmulator, shows the main menu's one-time hint, and after it the
   * painted main menu, whose highlight follows the arrow keys.
   */
  @Test
  public void startsOnThePaintedMainMenuWhoseHighlightMoves() throws Exception {
    GameCanvas canvas = GameDriver.start("game.jad");
    assertTrue(canvas.current instanceof MenuScreen);
    // SELECT dismisses the one-time hint, so the paint below shows the main menu.
    GameDriver.press(canvas, GameDriver.SELECT);

    int[] pixels = GameDriver.paint(canvas);
    assertEquals(GameDriver.fillOf(127), GameDriver.at(pixels, 5, 150));
    // cursor 0 is highlighted by image 13 at smallMenuFrames[4]
    int[] slot = LayoutTables.smallMenuFrames[4];
    assertEquals(GameDriver.fillOf(13), GameDriver.at(pixels, slot[0] + 20, slot[1] + 10));

    GameDriver.press(canvas, GameDriver.DOWN);
    pixels = GameDriver.paint(canvas);
    // Cursor 0's slot must lose image 13, proving the highlight left it.
    assertEquals(GameDriver.fillOf(127), GameDriver.at(pixels, slot[0] + 20, slot[1] + 10));
    boolean moved = false;
    for (int k = 0; k < 4; k++) {
      int[] other = LayoutTables.smallMenuFrames[k];
      // A match on any of frames 0–3 with image 9+k counts, so the test doesn't fix which slot
      // DOWN reaches.
      moved |= GameDriver.at(pixels, other[0] + 20, other[1] + 10) == GameDriver.fillOf(9 + k);
    }
    assertTrue(moved);
  }
}
