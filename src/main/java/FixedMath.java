/**
 * 16.16 fixed-point arithmetic. The intermediates are long, so two values near 100 << 16 can be
 * multiplied without overflow as long as the result fits in an int.
 */
public final class FixedMath
{
    private FixedMath()
    {
    }

    /**
     * Returns a / b in 16.16, truncated toward zero. For example, 4 / 10 (262144, 655360) gives
     * 26214. A zero divisor gives 0 instead of an ArithmeticException.
     */
    public static int div(int a, int b)
    {
        if (b == 0)
        {
            return 0;
        }
        // Widening before the shift keeps the top 16 bits of a; e.g. 4.0 (262144) becomes
        // 17179869184, which an int shift would lose.
        return (int) ((((long) a) << 16) / b);
    }

    /**
     * Returns a * b in 16.16. For example, 20.0 (1310720) times 0.5 (32768) gives 10.0 (655360).
     */
    public static int mul(int a, int b)
    {
        // The long product carries 32 fraction bits, and the shift brings it back to 16.
        return (int) ((((long) a) * b) >> 16);
    }
}
