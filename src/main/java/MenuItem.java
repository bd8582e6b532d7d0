import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a system font with its own colour. Anchors are turned into a top-left corner by
 * ScreenFrame.anchorPosition, so VCENTER works too, which Graphics.drawString rejects.
 */
public final class MenuItem
{
    /** Line height in pixels, the height of the font. */
    public int height;
    /** Vertical padding of a row in pixels; one line height. */
    public int padding;
    private final Font font;
    private final int color;

    public MenuItem(Font font, int color)
    {
        this.font = font;
        this.color = color;
        this.height = font.getHeight();
        this.padding = this.height;
    }

    /**
     * Draws s at the anchored point in this style's colour. A null string draws nothing.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (s == null)
        {
            return;
        }
        // The anchor is resolved against the measured width and font height, then drawn TOP |
        // LEFT, which drawString always accepts.
        int[] pos = ScreenFrame.anchorPosition(x, y, font.stringWidth(s), height, anchor);
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws d[off, off+len) up to the first '\0', which ends a wrapped line in a reused buffer.
     * The anchor is applied to the width of the drawn part only.
     */
    public void drawChars(Graphics g, char[] d, int off, int len, int x, int y, int anchor)
    {
        if (d == null)
        {
            return;
        }
        int n = visibleLength(d, off, len);
        // Nothing is drawn for an empty line or one ending at off.
        if (n <= 0)
        {
            return;
        }
        // Only the visible part is measured, so a centred line centres on its text, not the
        // buffer.
        int[] pos = ScreenFrame.anchorPosition(x, y, font.charsWidth(d, off, n), height, anchor);
        g.setFont(font);
        g.setColor(color);
        g.drawChars(d, off, n, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the width of s in pixels, 0 for null.
     */
    public int stringWidth(String s)
    {
        if (s == null)
        {
            return 0;
        }
        return font.stringWidth(s);
    }

    /**
     * Returns the width of d[off, off+len) in pixels, 0 when len is not positive.
     */
    public int charsWidth(char[] d, int off, int len)
    {
        // Unlike drawChars, this does not stop at a '\0'.
        if (d == null || len <= 0)
        {
            return 0;
        }
        return font.charsWidth(d, off, len);
    }

    public int charWidth(char c)
    {
        return font.charWidth(c);
    }

    /**
     * Number of chars from off before the first '\0', at most len and never past the array end.
     */
    private static int visibleLength(char[] d, int off, int len)
    {
        int end = off + len;
        // E.g. off 8 and len 10 in a 12-char array read at most 4 chars.
        if (end > d.length)
        {
            end = d.length;
        }
        int i = off;
        while (i < end && d[i] != 0)
        {
            i++;
        }
        return i - off;
    }
}
