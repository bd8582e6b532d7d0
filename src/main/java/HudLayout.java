/**
 * Layout of the score counter HUD: counterMargins[0] is the left and counterMargins[1] the right
 * margin inside the counter frame image, and the digits are centred between them.
 */
public interface HudLayout
{
    /**
     * In pixels: a 100-pixel-wide frame leaves 58 for the digits.
     */
    static final int counterMargins[] = { 32, 10 };
}
