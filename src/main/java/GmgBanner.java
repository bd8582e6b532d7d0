/*
 * Sets up a promotional banner from application properties and a bundled settings text, then
 * paints it and reacts to keys. loadSettings must run first: it checks GMG-Modes, GMG-Location and
 * GMG-Type, sets mode to "off" on bad values, compacts the URL list and loads the images.
 * loadMessages then fills the texts, preferring properties and falling back to per-language
 * settings lines. paint picks a painter from type, mode and location, then draws the footer
 * buttons. handleKey shares imageIndex, lastIndex and closing with the painters; it steps through
 * slideshow images, opens URLs through platformRequest and switches to the close prompt.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GmgBanner {
  /**
   * Set to "close" when GMG-AppState is missing or empty; otherwise lower-cased. handleKey acts
   * only on "open" and "close".
   */
  private String appState = null;
  private String closeText = null;
  public String location = null;
  public String menuText = null;
  public String message = null;
  public String mode = null;
  public String promptText = null;
  public String type = null;

  /**
   * One entry per token of GMG-Images, in list order. An entry stays null when its file fails to
   * load, and the painters catch the resulting exception.
   */
  private Image[] images;
  /**
   * After loadSettings this holds only the non-empty URLs in slot order, so when GMG-URLT is set
   * it is the last element.
   */
  private String[] urls = null;
  private String imageList = null;
  /**
   * Set by the fire key in the "close" app state and cleared by the 0x2 key. While it is set,
   * paintStatic and paintSlideshow show the banner text and left/right keys do not step.
   */
  private boolean closing = false;
  /**
   * True when GMG-URLT is non-empty; the fire key then opens urls[urls.length - 1].
   */
  private boolean hasUrlThumb = false;
  /**
   * True only when the last token of GMG-Images is imgT.png, because loadImages overwrites it for
   * every token.
   */
  private boolean hasImgThumb = false;
  /**
   * Highest index the slideshow may reach; loadImages never leaves it below 0.
   */
  private int lastIndex = 0;
  private int imageIndex = 0;
  private Vector settings = null;

  public MenuItem bannerItem = null;

  /**
   * Image ids preloaded by the constructor; paintSlideshow fetches 22 and 23 as its left and right
   * arrows.
   */
  private int[] keyCodes = { 23, 22 };

  public GameCanvas canvas = null;

  public GmgBanner(GameCanvas canvas) {
    this.canvas = canvas;
    ResourceLoader.loadImages(this.keyCodes, false);
  }

  /**
   * Requires loadSettings to have set type, mode and location, since each is dereferenced without
   * a null check. The first matching branch wins: wap or static with mode "on" go to their
   * painters and mode "slideshow" goes to paintSlideshow. Any other combination, such as mode
   * "off", clears the canvas and prints the three settings.
   */
  public final void paint(Graphics g) {
    if (this.type.equals("wap") && this.mode.equals("on")) {
      paintWap(g);
    } else if (this.type.equals("static") && this.mode.equals("on")) {
      paintStatic(g);
    } else if (this.location.equals("menu") && this.type.equals("static") && this.mode.equals("on")) {
      paintMenu(g);
    } else if (this.location.equals("exit") && this.type.equals("static") && this.mode.equals("on")) {
      paintExit(g);
    } else if (this.mode.equals("slideshow")) {
      paintSlideshow(g);
    } else if (this.type.equals("wap") && this.mode.equals("on")) {
      paintStatic(g);
    } else {
      this.canvas.clearAndPaint(g);
      g.setColor(255, 255, 255);
      g.drawString("not supportet yet", this.canvas.getWidth() >> 1, this.canvas.getHeight() >> 1, 0);
      g.drawString("mode " +
          this.mode +
          " location " +
          this.location +
          " type " +
          this.type, 0, this.canvas
          .getHeight() >> 21, 0);
    }
    // Drawn after every branch so the buttons stay on top of the banner.
    paintCommands(g);
  }

  private void paintWap(Graphics g) {
    int canvasHeight = 0;
    int bannerTop = 0;
    this.bannerItem = this.canvas.getMenuItem(0);
    canvasHeight = this.canvas.getHeight();
    // Shift binds looser than minus, so this is (height - lineHeight) / 2. With height 320 and
    // lineHeight 20 it gives 150; the next line subtracts half the text block, e.g. 3 lines of
    // height 16 give 150 - 24 = 126.
    bannerTop = canvasHeight - this.canvas.lineHeight() >> 1;
    bannerTop -= this.canvas.firstPageLineCount() * this.bannerItem.height >> 1;
    this.canvas.drawTextAt(g, this.bannerItem, this.bannerItem.height, this.canvas
        .getWidth() >> 1, bannerTop, 3);
  }

  private void paintStatic(Graphics g) {
    int canvasWidth = 0;
    int canvasHeight = 0;
    int bannerTop = 0;
    // With a thumbnail, the last image is drawn centred (anchor 3 is HCENTER|VCENTER) before the
    // text.
    if (this.hasImgThumb && this.mode.equals("on"))
      try {
        canvasWidth = this.canvas.getWidth();
        canvasHeight = this.canvas.getHeight();
        g.drawImage(this.images[this.images.length - 1], canvasWidth >> 1, canvasHeight >> 1, 3);
      } catch (Exception e) {
        e.printStackTrace();
      }
    this.bannerItem = this.canvas.getMenuItem(0);
    canvasHeight = this.canvas.getHeight();
    bannerTop = canvasHeight - this.canvas.lineHeight() >> 1;
    bannerTop -= this.canvas.firstPageLineCount() * this.bannerItem.height >> 1;
    // The text is drawn only when there is no thumbnail to show or the close prompt is active, so
    // the thumbnail stands in for the text until then.
    if (!this.hasImgThumb || this.images.length == 0 || this.closing)
      this.canvas.drawTextAt(g, this.bannerItem, this.bannerItem.height, this.canvas.getWidth() >> 1, bannerTop, 3);
  }

  /**
   * Draws the last image centred. With no images, lastImageIndex returns 0, and the out-of-bounds
   * access is caught and printed.
   */
  private void paintMenu(Graphics g) {
    try {
      g.drawImage(this.images[lastImageIndex()], this.canvas.getWidth() >> 1, this.canvas
          .getHeight() >> 1, 3);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Like paintMenu, then always draws the banner text over the image at the same position paintWap
   * uses.
   */
  private void paintExit(Graphics g) {
    int canvasHeight = 0;
    int bannerTop = 0;
    try {
      g.drawImage(this.images[lastImageIndex()], this.canvas.getWidth() >> 1, this.canvas
          .getHeight() >> 1, 3);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.bannerItem = this.canvas.getMenuItem(0);
    canvasHeight = this.canvas.getHeight();
    bannerTop = canvasHeight - this.canvas.lineHeight() >> 1;
    bannerTop -= this.canvas.firstPageLineCount() * this.bannerItem.height >> 1;
    this.canvas.drawTextAt(g, this.bannerItem, this.bannerItem.height, this.canvas
        .getWidth() >> 1, bannerTop, 3);
  }

  private void paintSlideshow(Graphics g) {
    int canvasWidth = 0;
    int canvasHeight = 0;
    int centerX = 0;
    int centerY = 0;
    int imageY = 0;
    int bannerTop = 0;
    canvasWidth = this.canvas.getWidth();
    canvasHeight = this.canvas.getHeight();
    centerX = canvasWidth >> 1;
    centerY = canvasHeight >> 1;
    // The image sits half a line above the screen middle, and the text block starts above that
    // line by half the block's height.
    imageY = centerY - (this.canvas.lineHeight() >> 1);
    this.bannerItem = this.canvas.getMenuItem(0);
    bannerTop = imageY - (this.canvas.firstPageLineCount() * this.bannerItem.height >> 1);
    // Guards both an empty image array and an imageIndex past the list.
    if (this.images.length > 0 && this.imageIndex < this.images.length)
      try {
        g.drawImage(this.images[this.imageIndex], centerX, imageY, 3);
      } catch (Exception e) {
        e.printStackTrace();
      }
    // Arrows appear only where a step is possible: with lastIndex 2, index 0 shows just the right
    // arrow, 1 shows both and 2 just the left. Anchors 6 and 10 centre them vertically against the
    // left and right edges.
    if (this.imageIndex > 0)
      g.drawImage(ResourceLoader.getImage(22), 1, imageY, 6);
    if (this.imageIndex < this.lastIndex)
      g.drawImage(ResourceLoader.getImage(23), canvasWidth - 1, imageY, 10);
    if (this.closing)
      this.canvas.drawTextAt(g, this.bannerItem, this.bannerItem.height, centerX, bannerTop, 17);
  }

  /**
   * Picks the footer button ids from type, location and mode. The first matching branch wins, so
   * branch order decides which ids appear.
   */
  private void paintCommands(Graphics g) {
    if (this.type.equals("wap") && (this.location.equals("boot") || this.location.equals("menu")) && this.mode.equals("on")) {
      this.canvas.drawFooterButtons(g, 90, 91);
    } else if (this.type.equals("static") && this.location.equals("boot")) {
      this.canvas.drawFooterButtons(g, 0, 89);
    } else if (this.type.equals("wap") && (this.location.equals("boot") || this.location.equals("menu")) && this.mode.equals("slideshow")) {
      // The first button is offered only while the current image has a URL to open, matching the
      // check in handleKey.
      if (this.imageIndex < this.urls.length) {
        this.canvas.drawFooterButtons(g, 93, 92);
      } else {
        this.canvas.drawFooterButtons(g, 0, 92);
      }
    } else if (this.type.equals("static") && this.location.equals("boot")) {
      this.canvas.drawFooterButtons(g, 0, 88);
    } else if (this.type.equals("static") && this.location.equals("exit")) {
      this.canvas.drawFooterButtons(g, 0, 92);
    } else if (this.type.equals("wap") && this.location.equals("exit")) {
      this.canvas.drawFooterButtons(g, 90, 92);
    } else if (this.type.equals("static") && this.location.equals("menu")) {
      this.canvas.drawFooterButtons(g, 0, 92);
    } else if (this.type.equals("wap") && this.location.equals("boot")) {
      this.canvas.drawFooterButtons(g, 90, 89);
    }
  }

  /**
   * If GMG-Modes is missing or is neither on nor slideshow, nothing else is read. A bad location
   * or type only sets mode to "off"; the remaining properties and images are still loaded.
   */
  public final void loadSettings() {
    this.mode = this.canvas.midlet.getAppProperty("GMG-Modes");
    if (this.mode != null) {
      this.mode = this.mode.toLowerCase();
      if (this.mode.equals("on") || this.mode.equals("slideshow")) {
        this.location = this.canvas.midlet.getAppProperty("GMG-Location");
        if (this.location != null)
          this.location = this.location.toLowerCase();
        if (this.location == null || (!this.location.equals("boot") && !this.location.equals("exit") && !this.location.equals("menu")))
          this.mode = "off";
        this.type = this.canvas.midlet.getAppProperty("GMG-Type");
        if (this.type != null)
          this.type = this.type.toLowerCase();
        if (this.type == null || (!this.type.equals("static") && !this.type.equals("wap"))) {
          System.out.println("off mode");
          this.mode = "off";
        }
        this.appState = this.canvas.midlet.getAppProperty("GMG-AppState");
        if (this.appState != null && !this.appState.equals("")) {
          this.appState = this.appState.toLowerCase();
        } else {
          this.appState = "close";
        }
        // The four slots keep property order, with GMG-URLT last, and empty or missing ones are
        // dropped below. With only GMG-URL1 and GMG-URLT set, urls becomes {URL1, URLT}: slideshow
        // image 0 opens URL1, and image 1 or the "on" mode opens URLT.
        this.urls = new String[4];
        this.urls[0] = this.canvas.midlet.getAppProperty("GMG-URL1");
        this.urls[1] = this.canvas.midlet.getAppProperty("GMG-URL2");
        this.urls[2] = this.canvas.midlet.getAppProperty("GMG-URL3");
        this.urls[3] = this.canvas.midlet.getAppProperty("GMG-URLT");
        this.imageList = this.canvas.midlet.getAppProperty("GMG-Images");
        if (this.urls[3] == null || this.urls[3].equals("")) {
          this.hasUrlThumb = false;
        } else {
          this.hasUrlThumb = true;
        }
        Vector validUrls = new Vector();
        for (int i = 0; i < 4; i++) {
          if (this.urls[i] != null && !this.urls[i].equals(""))
            validUrls.addElement(this.urls[i]);
        }
        this.urls = new String[validUrls.size()];
        for (int i = 0; i < validUrls.size(); i++)
          this.urls[i] = (String)validUrls.elementAt(i);
        // These two are re-read and decoded only when loadMessages has already set them.
        if (this.menuText != null)
          this.menuText = decodeUnicode(this.canvas.midlet.getAppProperty("GMG-Menu"));
        if (this.promptText != null)
          this.promptText = decodeUnicode(this.canvas.midlet.getAppProperty("GMG-Prompt"));
        loadImages();
      }
    }
  }

  /**
   * Properties win. Only a missing or empty one is looked up in the settings text under a key such
   * as "[GMG-Menu-en]" for lang "en", and only those looked-up values pass through decodeUnicode.
   * Needs loadSettings first, since mode is checked here.
   */
  public final void loadMessages(String lang) {
    if (this.mode != null && (this.mode.equals("on") || this.mode.equals("slideshow"))) {
      this.menuText = this.canvas.midlet.getAppProperty("GMG-Menu");
      this.promptText = this.canvas.midlet.getAppProperty("GMG-Prompt");
      this.message = this.canvas.midlet.getAppProperty("GMG-Message");
      this.closeText = this.canvas.midlet.getAppProperty("GMG-Close");
      // Must come before findSetting, which searches the vector this fills.
      readSettingsFile();
      if (this.menuText == null || this.menuText.equals(""))
        this.menuText = decodeUnicode(findSetting("[GMG-Menu-" + lang + "]"));
      if (this.promptText == null || this.promptText.equals(""))
        this.promptText = decodeUnicode(findSetting("[GMG-Prompt-" + lang + "]"));
      if (this.closeText == null || this.closeText.equals(""))
        this.closeText = decodeUnicode(findSetting("[GMG-Close-" + lang + "]"));
      if (this.message == null || this.message.equals(""))
        this.message = decodeUnicode(findSetting("[GMG-Message-" + lang + "]"));
    }
  }

  private String getUrl(int i) {
    return this.urls[i];
  }

  /**
   * Returns the last index for two or more images and 0 otherwise, including for an empty array.
   */
  private int lastImageIndex() {
    if (this.images.length > 1)
      return this.images.length - 1;
    return 0;
  }

  /**
   * Both step methods clamp to 0..lastIndex rather than wrapping.
   */
  private void nextImage() {
    if (this.imageIndex < this.lastIndex)
      this.imageIndex++;
  }

  private void previousImage() {
    if (this.imageIndex > 0)
      this.imageIndex--;
  }

  private void readSettingsFile() {
    String temp = "";
    this.settings = new Vector();
    InputStream settingsFile = getClass().getResourceAsStream("GMG/GMG_settings.txt");
    try {
      int b = 0;
      while (settingsFile.available() > 0) {
        temp = "";
        b = 0;
        // The inner loop also ends on a zero byte or at end of stream (read returns -1), while the
        // outer loop goes on as long as available() reports bytes.
        while ((b = settingsFile.read()) > 0) {
          if (b == 10) {
            if (b == 10)
              break;
            continue;
          }
          temp = String.valueOf(temp) + (char)b;
        }
        this.settings.addElement(temp);
      }
      settingsFile.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Returns the rest of the first line containing the key, minus its last character.
  private String findSetting(String lang) {
    // For the line "[GMG-Menu-en]Play." and key "[GMG-Menu-en]" the result is "Play"; a key found
    // on no line yields "".
    int setSize = this.settings.size();
    String line = null;
    int index = 0;
    for (int i = 0; i < setSize; i++) {
      line = (String)this.settings.elementAt(i);
      index = line.indexOf(lang);
      if (index != -1)
        return line.substring(index + lang.length(), line.length() - 1);
    }
    return "";
  }

  /**
   * Splits GMG-Images on single spaces. The final token is flushed at the last character, and each
   * extra space yields an empty token. "a.png b.png imgT.png" gives three images with hasImgThumb
   * true, and a null list gives an empty array.
   */
  private void loadImages() {
    String currentToken = "";
    String processed = "";
    Vector tokens = new Vector();
    if (this.imageList != null)
      for (int i = 0; i < this.imageList.length(); i++) {
        currentToken = this.imageList.substring(i, i + 1);
        if (!currentToken.equals(" "))
          processed = String.valueOf(processed) + currentToken;
        if (currentToken.equals(" ") || i == this.imageList.length() - 1) {
          tokens.addElement(processed);
          if (processed.equals("imgT.png")) {
            this.hasImgThumb = true;
          } else {
            this.hasImgThumb = false;
          }
          processed = "";
        }
      }
    this.images = new Image[tokens.size()];
    for (int i = 0; i < this.images.length; i++) {
      try {
        this.images[i] = Image.createImage("/GMG/" + tokens.elementAt(i));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // In a wap slideshow with a thumbnail, the last image is kept out of navigation, so four
    // images give lastIndex 2. The clamp keeps an empty list at 0.
    this.lastIndex = this.images.length - 1;
    if (this.mode.equals("slideshow") && this.type.equals("wap") && this.hasImgThumb)
      this.lastIndex--;
    if (this.lastIndex < 0)
      this.lastIndex = 0;
  }

  private static String decodeUnicode(String input) {
    int len = input.length();
    StringBuffer decoded = new StringBuffer();
    int i = 0;
    while (i < len) {
      char c = input.charAt(i);
      if (c == '\\' && i + 6 <= len && input.charAt(i + 1) == 'u') {
        String hexCode = input.substring(i + 2, i + 6);
        decoded.append((char)Integer.parseInt(hexCode, 16));
        i += 6;
        continue;
      }
      decoded.append(c);
      i++;
    }
    return decoded.toString();
  }

  /**
   * keyCode is a bit set. Bit 0x2 clears the close prompt and returns true. Bit 0x1 acts only for
   * wap banners: in "open" it opens the link at once; in "close" the first press lays out
   * closeText and sets closing, and a press while closing or at the exit location opens the link
   * and calls exitBanner. Only 0x2, and "on" mode in "open", return true.
   */
  public final boolean handleKey(int keyCode) {
    if ((keyCode & 0x2) != 0) {
      this.closing = false;
      if (this.location.equals("exit"))
        return true;
      this.canvas.flushKeys();
      return true;
    } else if ((keyCode & 0x1) != 0) {
      if (this.type.equals("wap")) {
        if (this.appState.equals("open")) {
          if (this.mode.equals("on")) {
            if (this.hasUrlThumb)
              openUrl(getUrl(this.urls.length - 1));
            return true;
          } else if (this.mode.equals("slideshow")) {
            if (this.imageIndex < this.urls.length)
              openUrl(getUrl(this.imageIndex));
          }
        } else if (this.appState.equals("close")) {
          if (this.closing || this.location.equals("exit")) {
            if (this.mode.equals("on")) {
              if (this.hasUrlThumb)
                openUrl(getUrl(this.urls.length - 1));
              this.canvas.exitBanner();
            } else if (this.mode.equals("slideshow")) {
              if (this.imageIndex < this.urls.length)
                openUrl(getUrl(this.imageIndex));
              this.canvas.exitBanner();
            }
          } else {
            String menuLabel = this.closeText;
            this.canvas.layoutString(menuLabel, this.bannerItem, this.canvas
                .getWidth() >> 1);
            this.closing = true;
          }
        }
      }
      this.canvas.clearKeys(1);
    }
    // 1032 is 0x400|0x8 and 4112 is 0x1000|0x10, so each clearKeys call drops exactly the pair of
    // bits tested. While closing, either direction returns false without stepping.
    if ((keyCode & 0x400) != 0 || (keyCode & 0x8) != 0) {
      if (this.closing)
        return false;
      if (this.mode.equals("slideshow"))
        previousImage();
      this.canvas.clearKeys(1032);
    }
    if ((keyCode & 0x1000) != 0 || (keyCode & 0x10) != 0) {
      if (this.closing) {
        this.canvas.flushKeys();
        return false;
      }
      if (this.mode.equals("slideshow"))
        nextImage();
      this.canvas.clearKeys(4112);
    }
    this.canvas.flushKeys();
    return false;
  }

  /**
   * platformRequest may throw, for example ConnectionNotFoundException. The exception is only
   * printed, so callers go on, e.g. to exitBanner.
   */
  private void openUrl(String lang) {
    try {
      this.canvas.midlet.platformRequest(lang);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
