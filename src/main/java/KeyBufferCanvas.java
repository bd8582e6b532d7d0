/*
 * A base canvas that turns key presses and releases into codes queued in a 16-slot buffer: each
 * recognised key press stores its own power-of-two value and its release stores the negative of
 * that value. Nothing here lowers keyCount, so once 16 events are queued, later ones are dropped.
 * The canvas always reports a size of 240 by 300 pixels, and fillScreen uses that size to cover it
 * with one translucent colour.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class KeyBufferCanvas extends Canvas implements Settings {
    /**
     * Holds queued key codes in arrival order; keyCount is both the number queued and the next
     * free slot.
     */
    public int[] keyBuffer;
    public int keyCount;

    public KeyBufferCanvas() {
        keyBuffer = new int[16];
        keyCount = 0;
        setFullScreenMode(true);
    }

    /**
     * Fixed sizes, not the display's own; fillScreen relies on them matching its 240 by 300 pixel
     * array.
     */
    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 300;
    }

    /**
     * Key -23 makes the game canvas run hideNotify then showNotify, even when the buffer is full,
     * and is not queued itself. The other codes map to distinct single bits, so a reader can OR
     * presses into a held-key mask; digit key 53 stores 2048. Unlisted codes use no slot.
     */
    public void keyPressed(int i) {
        if (i == -23) {
            GameCanvas.getInstance().hideNotify();
            GameCanvas.getInstance().showNotify();
        }
        if (keyCount >= 16) {
            return;
        }
        switch (i) {
            case -22:
                keyBuffer[keyCount++] = 2;
                return;
            case -21:
                keyBuffer[keyCount++] = 1;
                return;
            case -20:
                keyBuffer[keyCount++] = 4;
                return;
            case -6:
                keyBuffer[keyCount++] = 64;
                return;
            case -5:
                keyBuffer[keyCount++] = 16;
                return;
            case -2:
                keyBuffer[keyCount++] = 8;
                return;
            case -1:
                keyBuffer[keyCount++] = 32;
                break;
            case 35:
                keyBuffer[keyCount++] = 0x40000;
                break;
            case 42:
                keyBuffer[keyCount++] = 0x20000;
                return;
            case 48:
                keyBuffer[keyCount++] = 0x10000;
                return;
            case 49:
                keyBuffer[keyCount++] = 128;
                return;
            case 50:
                keyBuffer[keyCount++] = 256;
                return;
            case 51:
                keyBuffer[keyCount++] = 512;
                return;
            case 52:
                keyBuffer[keyCount++] = 1024;
                return;
            case 53:
                keyBuffer[keyCount++] = 2048;
                return;
            case 54:
                keyBuffer[keyCount++] = 4096;
                return;
            case 55:
                keyBuffer[keyCount++] = 8192;
                return;
            case 56:
                keyBuffer[keyCount++] = 16384;
                return;
            case 57:
                keyBuffer[keyCount++] = 32768;
                return;
        }
    }

    /**
     * The full check is the same as keyCount >= 16. Each release stores the negated press value,
     * so releasing key 53 stores -2048.
     */
    public void keyReleased(int i) {
        if (keyCount > 16 - 1) {
            return;
        }
        switch (i) {
            case -22:
                keyBuffer[keyCount++] = -2;
                return;
            case -21:
                keyBuffer[keyCount++] = -1;
                return;
            case -20:
                keyBuffer[keyCount++] = -4;
                return;
            case -6:
                keyBuffer[keyCount++] = -64;
                return;
            case -5:
                keyBuffer[keyCount++] = -16;
                return;
            case -2:
                keyBuffer[keyCount++] = -8;
                return;
            case -1:
                keyBuffer[keyCount++] = -32;
                break;
            case 35:
                keyBuffer[keyCount++] = -262144;
                break;
            case 42:
                keyBuffer[keyCount++] = -131072;
                return;
            case 48:
                keyBuffer[keyCount++] = -65536;
                return;
            case 49:
                keyBuffer[keyCount++] = -128;
                return;
            case 50:
                keyBuffer[keyCount++] = -256;
                return;
            case 51:
                keyBuffer[keyCount++] = -512;
                return;
            case 52:
                keyBuffer[keyCount++] = -1024;
                return;
            case 53:
                keyBuffer[keyCount++] = -2048;
                return;
            case 54:
                keyBuffer[keyCount++] = -4096;
                return;
            case 55:
                keyBuffer[keyCount++] = -8192;
                return;
            case 56:
                keyBuffer[keyCount++] = -16384;
                return;
            case 57:
                keyBuffer[keyCount++] = -32768;
                return;
        }
    }

    /**
     * The caller's clip is saved first and restored afterwards, so the full-screen clip set here
     * does not leak out.
     */
    public final void fillScreen(Graphics g, int alpha, int color) {
        ScreenFrame.saveClip(g);
        g.setClip(0, 0, getWidth(), getHeight());
        int pixels[];
        int count = 240 * 300;
        pixels = new int[count];
        for (int i = 0; i < count; i++) {
            // Alpha fills the top byte and the colour the low 24 bits; alpha 128 over black gives
            // 0x80000000, and drawRGB blends it because processAlpha is true.
            pixels[i] = ((alpha << 24) & 0xFF000000) | (color & 0x00FFFFFF);
        }
        g.drawRGB(pixels, 0, 240, 0, 0, 240, 300,
                true);
        ScreenFrame.restoreClip(g);
    }
}
