import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GmgTest {
  /** At location boot the banner comes before the main menu; its right soft key goes on. */
  @Test
  public void bootBannerLeadsToTheMainMenu() throws Exception {
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-boot.jad");
    assertTrue(GameDriver.showsBanner(canvas));
    assertNull(canvas.current);
    // The left soft key alone does not leave the boot banner; only the right soft key moves on.
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertTrue(GameDriver.showsBanner(canvas));
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    // The menu comes up only after the banner is dismissed, so wait until it is current and ready.
    GameDriver.waitFor(() -> canvas.current instanceof MenuScreen && canvas.isReady() ? canvas : null);
    assertFalse(GameDriver.showsBanner(canvas));
  }

  /**
   * At location menu the options popup offers the banner; No returns to the menu. In state close
   * the first Yes shows the close text and the second opens the link and ends the game.
   */
  @Test
  public void menuBannerReturnsOrClosesTheGame() throws Exception {
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-menu-wap.jad");
    GameDriver.press(canvas, GameDriver.SELECT);
    // 42 is the '*' key code, which opens the options popup over the menu.
    GameDriver.press(canvas, 42);
    // Five steps down from the top of the popup reach the "More Games" entry.
    for (int i = 0; i < 5; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
    }
    assertEquals("More Games", canvas.getText(canvas.activeIds[canvas.selectedIndex]));
    GameDriver.press(canvas, GameDriver.SELECT);
    assertTrue(GameDriver.showsBanner(canvas));
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse(GameDriver.showsBanner(canvas));
    assertTrue(canvas.current instanceof MenuScreen);

    // The same path as above reaches the banner a second time, now to confirm the close.
    GameDriver.press(canvas, 42);
    for (int i = 0; i < 5; i++) {
      GameDriver.press(canvas, GameDriver.DOWN);
    }
    GameDriver.press(canvas, GameDriver.SELECT);
    // The first Yes only switches the banner to its close text, so the game is still running.
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertTrue((Boolean) GameDriver.field(canvas.gmgBanner, "closing"));
    assertTrue((Boolean) GameDriver.field(canvas, "running"));
    GameDriver.press(canvas, GameDriver.SOFT_LEFT);
    assertFalse((Boolean) GameDriver.field(canvas, "running"));
  }

  /**
   * In state close, confirming twice ends the game even where the banner has no link to open:
   * a banner with no URLs, and a slide past the last URL.
   */
  @Test
  public void closeBannerEndsTheGameWithoutALink() throws Exception {
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-no-links.jad");
    GameDriver.paint(canvas);
    // The first Yes shows the close text and the second ends the game, though there is no URL to
    // open.
    GameDriver.press(canvas, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertFalse((Boolean) GameDriver.field(canvas, "running"));

    GameCanvas slides = GameDriver.start("src/test/jad/gmg-slideshow-close.jad");
    GameDriver.paint(slides);
    // RIGHT slides past the last URL first, and the two Yes presses still end the game.
    GameDriver.press(slides, GameDriver.RIGHT, GameDriver.SOFT_LEFT, GameDriver.SOFT_LEFT);
    assertFalse((Boolean) GameDriver.field(slides, "running"));
  }

  /** A slideshow pages with left and right and shows an arrow only towards another image. */
  @Test
  public void slideshowPagesWithArrowsWhereThereIsMore() throws Exception {
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-slideshow.jad");
    // Each arrow is counted in a 12-pixel strip at a screen edge, x 0 and x 228 on a 240-wide
    // screen.
    int left = GameDriver.fillOf(22), right = GameDriver.fillOf(23);
    int[] pixels = GameDriver.paint(canvas);
    assertEquals(0, GameDriver.count(pixels, left, 0, 0, 12, 300));
    assertTrue(GameDriver.count(pixels, right, 228, 0, 12, 300) > 0);
    GameDriver.press(canvas, GameDriver.RIGHT);
    // The second RIGHT is already on the last image, so the index stays at 1 and does not wrap.
    GameDriver.press(canvas, GameDriver.RIGHT);
    // the thumbnail is not a slide: the second image is the last
    assertEquals(1, GameDriver.intField(canvas.gmgBanner, "imageIndex"));
    pixels = GameDriver.paint(canvas);
    assertTrue(GameDriver.count(pixels, left, 0, 0, 12, 300) > 0);
    assertEquals(0, GameDriver.count(pixels, right, 228, 0, 12, 300));
    GameDriver.press(canvas, GameDriver.LEFT);
    assertEquals(0, GameDriver.intField(canvas.gmgBanner, "imageIndex"));
  }

  /** Invalid GMG properties turn the banner off. */
  @Test
  public void invalidPropertiesShowNoBanner() throws Exception {
    GameCanvas canvas = GameDriver.start("src/test/jad/gmg-invalid.jad");
    assertEquals("off", canvas.gmgBanner.mode);
    assertTrue(canvas.current instanceof MenuScreen);
    GameDriver.press(canvas, GameDriver.SELECT);
    // With the banner off, Back on the menu ends the game at once, with no close banner.
    GameDriver.press(canvas, GameDriver.SOFT_RIGHT);
    assertFalse((Boolean) GameDriver.field(canvas, "running"));
  }
}
