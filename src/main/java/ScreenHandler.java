/**
 * Callback that delivers a single int to its implementer through onValue.
 */
public abstract interface ScreenHandler
{
    public void onValue(int value);
}
