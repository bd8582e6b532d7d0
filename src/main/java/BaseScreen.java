/*
 * Base for screens whose setup runs on a background thread. startForward and startReverse clear
 * finished, choose init or reload through mode, call canvas.startLoading and start a thread on
 * run. run holds canvas.ready false while the chosen method runs, then sets finished and
 * canvas.ready even if it threw. Subclasses supply the per-frame and input methods.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements Runnable
{
    public boolean finished = false;
    public GameCanvas            canvas;
    public final int slot;
    /**
     * 1 makes run call init; any other value makes it call reload.
     */
    private int mode = -1;

    public BaseScreen(
            GameCanvas game, int value)
    {
        this.canvas = game;
        this.slot = value;
    }

    public abstract void update(
            long p1);

    public abstract void paint(
            Graphics p1);

    public abstract void pause();

    public abstract void resume();

    public abstract void release();

    public abstract void onKey(
            int p1);

    public abstract void init();

    public abstract void reload();

    public final void startForward()
    {
        finished = false;
        mode = 1;

        canvas.startLoading();

        new Thread(this).start();
    }

    public final void startReverse()
    {
        finished = false;
        mode = 0;
        canvas.startLoading();

        new Thread(this).start();
    }

    public void run()
    {
        canvas.ready = false;
        try
        {
            if (mode == 1)
            {
                init();
            } else
            {
                reload();
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }

        finished = true;
        canvas.ready = true;

    }
}
