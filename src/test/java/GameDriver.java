import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet headless in MicroEmulator, in this JVM, with the handset stand-in, and
 * drives it with the handset's key codes.
 */
final class GameDriver {
  /**
   * Raw key codes as the canvas receives them from the handset; tests pass them straight to
   * keyPressed and keyReleased.
   */
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

  /** Starts the game with its record stores as the last run left them. */
  static GameCanvas restart(String jad) throws Exception {
    stop();
    // Taken before starting, so the wait below can tell the new game's canvas from the one just
    // stopped.
    GameCanvas previous = GameCanvas.getInstance();
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
      "--device", "handset/device.xml", "--propertiesjad", jad, "GameMIDlet"});
    // the host may start the MIDlet after main returns: wait for the new game's canvas
    GameCanvas canvas = waitFor(() -> GameCanvas.getInstance() != previous ? GameCanvas.getInstance() : null);
    // the game opens on the main menu, or on the GMG banner when the JAD asks for it at boot
    waitFor(() -> canvas.current != null && canvas.isReady() || showsBanner(canvas) ? canvas : null);
    return canvas;
  }

  /** Starts the game as on a new handset: no saved data. */
  static GameCanvas start(String jad) throws Exception {
    stop();
    deleteTree(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    return restart(jad);
  }

  /**
   * Ends the running game the way the player does, leaving the main menu, and waits until the host
   * has destroyed its MIDlet: a new game started before that would lose its own context.
   */
  private static void stop() throws Exception {
    GameCanvas previous = GameCanvas.getInstance();
    if (previous != null && (Boolean) field(previous, "running")) {
      previous.changeScreen(2);
    }
    if (previous != null) {
      // Only a null context shows the host has destroyed the MIDlet; starting earlier would leave
      // the new game without its own.
      waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(previous.midlet) == null ? previous : null);
    }
  }

  private static void deleteTree(java.io.File file) {
    java.io.File[] children = file.listFiles();
    // listFiles gives null for a plain file or a missing path, so the recursion stops there and a
    // missing folder is a no-op.
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    // Deleted after its children, since a directory that still holds files cannot be deleted.
    file.delete();
  }

  static boolean showsBanner(GameCanvas canvas) throws Exception {
    // -1 means no banner is up.
    return intField(canvas, "bannerExit") != -1;
  }

  interface Probe<T> {
    T get() throws Exception;
  }

  /** Polls until the probe answers non-null, for at most ten seconds. */
  static <T> T waitFor(Probe<T> probe) throws Exception {
    // 200 polls 50 ms apart give ten seconds, plus whatever time the probe itself takes.
    for (int i = 0; i < 200; i++) {
      T value = probe.get();
      if (value != null) {
        return value;
      }
      Thread.sleep(50);
    }
    // An AssertionError, so JUnit reports a timeout as a test failure.
    throw new AssertionError("timed out");
  }

  /** Presses and releases each key in turn, then gives the game loop time to handle it. */
  static void press(GameCanvas canvas, int... keyCodes) throws Exception {
    for (int keyCode : keyCodes) {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      Thread.sleep(150);
      // The sleep lets the game loop take the key; isReady then holds the next key back until the
      // game can accept it.
      waitFor(() -> canvas.isReady() ? canvas : null);
    }
  }

  /** Paints the canvas into an image and returns its pixels, row by row. */
  private static int[] paintNow(GameCanvas canvas) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
    image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return rgb;
  }

  /** The colour at the centre of a resource image: its placeholder fill. */
  static int fillOf(int imageId) {
    Image image = ResourceLoader.getImage(imageId);
    int[] rgb = new int[1];
    // One pixel from the centre; this matches only while the image is filled with a single colour.
    image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
    // Alpha is dropped, as at() drops it, so the two can be compared.
    return rgb[0] & 0xFFFFFF;
  }

  /** Reads a field the screen keeps to itself, for state that nothing paints. */
  static int intField(Object owner, String name) throws Exception {
    return ((Number) field(owner, name)).intValue();
  }

  static Object field(Object owner, String name) throws Exception {
    // Walks up the superclasses, since a screen may inherit the field it is asked for.
    for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // Rethrown only once Object is reached without finding the field.
        if (c.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }

  /** Counts the pixels of one colour in a rectangle. */
  static int count(int[] pixels, int colour, int x0, int y0, int w, int h) {
    int n = 0;
    for (int y = y0; y < y0 + h; y++) {
      for (int x = x0; x < x0 + w; x++) {
        n += at(pixels, x, y) == colour ? 1 : 0;
      }
    }
    return n;
  }

  static int at(int[] pixels, int x, int y) {
    // The row length is fixed at 240, so this indexing assumes a 240-pixel-wide canvas.
    return pixels[y * 240 + x] & 0xFFFFFF;
  }

  /** Paints on the host's event thread, with the game's own paints, which step the board sprites. */
  static int[] paint(GameCanvas canvas) throws Exception {
    return paint(canvas, null);
  }

  static int[] paint(GameCanvas canvas, Graphics g) throws Exception {
    // A one-element array, so the callback can hand its result back out.
    int[][] pixels = new int[1][];
    // callSerially returns at once and runs the body on the event thread after pending paints, so
    // the result is polled for.
    Display.getDisplay(canvas.midlet).callSerially(() -> {
      if (g != null) {
        canvas.paint(g);
      }
      // With a recording Graphics the paint goes to it, and the empty array only marks that the
      // paint is done; null would keep waitFor polling.
      pixels[0] = g == null ? paintNow(canvas) : new int[0];
    });
    return GameDriver.waitFor(() -> pixels[0]);
  }

  /** Asserts that each text (a string, or a text id) is painted now. */
  static void shows(GameCanvas canvas, Object... texts) throws Exception {
    String shown = shown(canvas);
    for (Object t : texts) {
      // Only the part of a text before its first '|' is checked.
      String text = t instanceof Integer ? canvas.getText((Integer) t).split("\\|")[0] : (String) t;
      // Each drawn string ends in '|' in the record, so the text must end a drawn string: "00300"
      // matches a string ending in "00300".
      assertTrue(text + " in " + shown, shown.contains(text + "|"));
    }
  }

  /** What the canvas paints now: texts, and the filled width of each progress bar as "bar W". */
  static String shown(GameCanvas canvas) throws Exception {
    final StringBuffer seen = new StringBuffer();
    paint(canvas, new Graphics() {
      int colour;
      public void drawString(String s, int x, int y, int a) {
        seen.append(s).append('|');
      }
      public void fillRect(int x, int y, int w, int h) {
        // Only fills in the bar's gold that are 2 pixels high count as bars; every other fill is
        // ignored.
        seen.append(colour == 0xFFC000 && h == 2 ? "bar " + w + "|" : "");
      }
      public void setColor(int rgb) {
        colour = rgb;
      }
      public void drawImage(Image i, int x, int y, int a) {}
      public void drawRect(int x, int y, int w, int h) {}
      public void drawLine(int x, int y, int x2, int y2) {}
      public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
      public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
      public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) {}
      public void setColor(int r, int g, int b) {}
      public void setFont(Font f) {}
      public void setClip(int x, int y, int w, int h) {}
      public void clipRect(int x, int y, int w, int h) {}
      public int getClipX() { return 0; }
      public int getClipY() { return 0; }
      // The clip reads as the full 240×300 screen, so code that tests the clip draws everything.
      public int getClipWidth() { return 240; }
      public int getClipHeight() { return 300; }
    });
    return seen.toString();
  }
}
