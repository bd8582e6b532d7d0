/**
 * Layout of the score counter HUD: counterMargins[0] is the left and counterMargins[1] the right
 * margin inside the counter frame image, and the digits are centred between them. It names the
 * LayoutTables pair STEP_I, so the value is held only once.
 */
public interface HudLayout
{
    static final int counterMargins[] = LayoutTables.STEP_I;
}
