/**
 * An animated sprite that forwards everything to another Sprite: position reads come from its
 * scroll offsets, setPosition scrolls it, mirror flags come from it, and a finished sequence halts
 * it.
 */
public final class ScreenDelegate extends AnimatedSprite {
    private Sprite delegate;

    public ScreenDelegate(SpriteData data, Sprite sprite) {
        super(data);
        delegate = sprite;
    }

    public final void onSequenceEnd() {
        delegate.halt();
    }

    public final byte getMirror() {
        return delegate.getFlags();
    }

    public final int getX() {
        return delegate.getScrollX();
    }

    public final int getY() {
        return delegate.getScrollY();
    }

    public final void setPosition(int i, int j) {
        delegate.scroll(i, j);
    }
}
