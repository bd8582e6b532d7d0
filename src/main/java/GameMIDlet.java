import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once, shows it, and passes the host's
 * pause, resume and exit on to it.
 */
public final class GameMIDlet extends MIDlet {
  private GameCanvas canvas = null;

  protected void startApp() {
    // startApp runs again after a pause; the canvas is made on the first call only, later calls
    // resume it.
    if (canvas == null) {
      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
    } else {
      canvas.showNotify();
    }
  }

  protected void pauseApp() {
    canvas.pause();
  }

  protected void destroyApp(boolean unconditional) {
    canvas.stop();
  }
}
