import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements Runnable
{
    public boolean finished = false;
    public GameCanvas            game;
    public final int slot;
    private int mode = -1;

    public BaseScreen(
            GameCanvas game, int value)
    {
        this.game = game;
        this.slot = value;
    }

    public abstract void update(
            long p1);

    public abstract void render(
            Graphics p1);

    public abstract void begin();

    public abstract void end();

    public abstract void reset();

    public abstract void onKey(
            int p1);

    public abstract void doForward();

    public abstract void doReverse();

    /**
     * finished is cleared before the loading thread starts, so a caller polling it never sees the
     * previous run's result.
     */
    public final void startForward()
    {
        finished = false;
        mode = 1;

        game.startLoading();

        new Thread(this).start();
    }

    public final void startReverse()
    {
        finished = false;
        mode = 0;
        game.startLoading();

        new Thread(this).start();
    }

    /**
     * Runs on its own thread. Any Throwable is printed and swallowed, so finished and game.ready
     * always return to true afterwards.
     */
    public void run()
    {
        game.ready = false;
        try
        {
            if (mode == 0)
            {
                doForward();
            } else
            {
                doReverse();
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }

        finished = true;
        game.ready = true;

    }
}
