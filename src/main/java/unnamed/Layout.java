package unnamed;

/**
 * Provides utility methods for number parsing and fixed-point arithmetic.
 * The shared instance precomputes its lookup tables at 12-bit precision.
 */
public final class Layout
{

    // Shared instance holding the precomputed data
    public static final Layout instance = new Layout();

    private Layout()
    {
        // Initialize with default bit precision
        this.initialize(12);
    }

    /**
     * Returns the difference of the two values, halved (arithmetic shift)
     * when its magnitude is at least 4.
     *
     * @param value      the value being subtracted from
     * @param other      the value being subtracted
     *
     * @return the difference, halved when its magnitude is 4 or more
     */
    public static int scaledDifference(int value, int other)
    {
        // Differences from -3 to 3 come back unchanged. 7 gives 3, while -7 gives -4 because the
        // arithmetic shift rounds toward negative infinity.
        final int diff;
        if ((diff = value - other) < 0) {
            if (diff <= -4) {
                return (diff >> 1);
            }
        } else if (diff >= 4) {
            return (diff >> 1);
        }
        return diff;
    }

    /**
     * Converts a 64-bit double into a signed long integer, rounding to the nearest
     * whole number using conventional rounding rules (round half up).
     *
     * @param v the double value to be rounded and converted
     * @return the rounded value as a signed long
     */
    public static long roundToLong(double v) 
    {
    	// Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
    	return (long)Math.floor(v + 0.5d);
    }    
    
    /**
     * Converts a string into a signed 32-bit integer, returning
     * -1 if parsing fails.
     *
     * @param s            the string to parse
     *
     * @return the parsed integer, or -1 on failure
     */
    public static int parseIntSafe(String s) 
    {
        try {
            // The input "-1" also yields -1, so it cannot be told apart from a failure. A null
            // string throws NumberFormatException and also yields -1.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Converts a string into a floating-point number, returning
     * -1 if parsing fails.
     *
     * @param s            the string to parse
     *
     * @return the parsed float, or -1 on failure
     */
    public static float parseFloatSafe(String s) 
    {
        // The input "-1" also yields -1f, so it cannot be told apart from a failure.
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return -1f;
        }
    }    
    
    
    // Current bit precision; defaults to 12 (i.e., scale = 4096)
    private int precisionBits = 12;

    // Mask of the fractional bits, set during initialization
    private int fractionMask = 0;

    // Number of decimal digits of the scale factor
    private int digitCount;

    // Scale factor represented as a power of 10, matching its digit count
    private int digitScale;

    // Internal scale factor for fixed-point computations
    private int scale;

    // Fixed-point constant set during initialization
    private int pi;

    // Precomputed constants (primary/secondary/reciprocal/tertiary sets)
    private final int[] primaryTable =                 {16342350, 356589659};
    private int[] primaryShifted                     = new int[primaryTable.length];

    private final int[] secondaryTable             = {-20110432, 79737141, 227756102, 1686557206};
    private int[] secondaryShifted                 = new int[secondaryTable.length];

    private final int[] reciprocalTable     = {1431655765, 858993459, 613566760, 477218077, 390489238, 328862160, 317788895};
    private int[] reciprocalShifted         = new int[reciprocalTable.length];

    private final int[] tertiaryTable             = {357913941, -5965232, 142029, -3550, 88};
    private int[] tertiaryShifted                 = new int[tertiaryTable.length];


    /**
     * Divides two fixed-point values at the current precision.
     * <p>
     * If the divisor is zero and the dividend is positive,
     * {@link Integer#MAX_VALUE} is returned.<br>
     * If the divisor is zero and the dividend is negative,
     * -{@link Integer#MAX_VALUE} (i.e., -2147483647) is returned.<br>
     * If the dividend is zero, the result is always zero.
     * </p>
     *
     * @param dividend     the numerator
     * @param divisor      the denominator
     *
     * @return the fixed-point quotient
     */
    public final int divide(int dividend, int divisor)
    {
    	// Early return for zero dividend to prevent unnecessary calculations
        if (dividend == 0)
            return 0;

        // Handle division by zero with bounded results
        if (divisor == 0)
            return (dividend < 0) ? -Integer.MAX_VALUE : Integer.MAX_VALUE;

        // Track sign of inputs
        final boolean negA, negB;
        negA = dividend < 0;
        if(negA)
        {
            dividend = -dividend;
        }
        negB = divisor < 0;
        if(negB)
        {
            divisor = -divisor;
        }

        // Count the leading zeros of the dividend below the sign bit
        // and the trailing zeros of the divisor
        int dividendShift = 0;
        int divisorShift = 0;
        // The loop stops at the dividend's highest set bit. At 12 bits, 2.0 / 1.0 is 8192 / 4096.
        // The shifts are 17 and 12, so bitDiff is -17, and 2^30 / 1 shifted right by 17 gives
        // 8192, which is 2.0.
        for(int i = 30; (dividend & (1 << i)) == 0; i--)
        {
            dividendShift++;
        }
        // The divisor is non-zero here, so this loop ends at its lowest set bit and dropping those
        // zeros loses nothing.
        for(int i = 0; (divisor & (1 << i)) == 0; i++)
        {
            divisorShift++;
        }

        // Shift still needed to reach the fixed-point precision
        int bitDiff = this.precisionBits - (dividendShift + divisorShift);
        // Divide the normalized operands
        int result = (dividend << dividendShift) / (divisor >> divisorShift);
        // Rescale to the fixed-point precision
        if(bitDiff > 0) 
            result <<= bitDiff;
         else if(bitDiff < 0)
            result >>= -bitDiff;
        // Negate if exactly one operand was negative
        if(negA ^ negB)
        {
            result = -result;
        }
        return result;
    }
    
    /**
     * Rounds the given fixed-point value up to the next whole step
     * (ceiling): positive values with a fraction go up to the next step,
     * negative values drop their fraction (toward zero).
     *
     * @param value                   the scaled integer to snap
     *
     * @return a value aligned to the scaling grid
     */
    public final int snapToStep(int value)
    {
        final boolean negative;
        if (negative = (value < 0)) {
            value = -value;
        }

        // Whole values, whose fraction bits are all zero, come back unchanged. At 12 bits 4097
        // becomes 8192 and -4097 becomes -4096.
        if ((value & fractionMask) == 0) {
            return negative ? -value : value;
        }

        // Negative values drop the fraction; positive ones go up one step
        return negative
                ? -(value & ~fractionMask)
                :  (value & ~fractionMask) + scale;
    }

    /**
     * Converts a signed fixed-point value into an integer
     * by removing the fractional component. The result is truncated
     * toward zero, without rounding.
     * <p>
     * Negative values are truncated toward zero
     * (i.e., -3.7 becomes -3, not -4).
     * </p>
     *
     * @param value the fixed-point value to truncate
     *
     * @return the truncated integer value
     */
    public final int toInteger(int value)
    {
        // Negating first makes the shift truncate toward zero. Shifting a negative value directly
        // would round toward negative infinity.
        return (value < 0)
                ? -(-value >> this.precisionBits)
                :  (value >> this.precisionBits);
    }

    /**
     * Initializes internal fixed-point constants based on the desired number
     * of fractional bits. Called from the constructor to configure the
     * scaling factor, masks, and internal lookup tables.
     *
     * @param fractionBits the number of fractional bits to use (e.g., 12)
     */
    private void initialize(int fractionBits)
    {
        this.precisionBits = fractionBits;                 // Total fractional bits
        // At 12 bits the scale is 4096 and fractionMask becomes 4095.
        this.scale = 1 << (fractionBits & 31);             // Fixed-point scale factor (2^precision)

        this.pi = 12867;                                   // About pi * 4096

        // Initialize and scale lookup tables based on precision
        for (int i = 0; i < primaryTable.length; i++) {
            // The tables are shifted right by 31, or 30 for the secondary set, minus the
            // precision. At 12 bits that is 19 or 18 bits.
            primaryShifted[i] = primaryTable[i] >> (31 - fractionBits);
        }

        for (int i = 0; i < secondaryTable.length; i++) {
            secondaryShifted[i] = secondaryTable[i] >> (30 - fractionBits);
        }

        for (int i = 0; i < reciprocalTable.length; i++) {
            reciprocalShifted[i] = reciprocalTable[i] >> (31 - fractionBits);
        }

        for (int i = 0; i < tertiaryTable.length; i++) {
            tertiaryShifted[i] = tertiaryTable[i] >> (31 - fractionBits);
        }

        // Mask for extracting fractional part
        this.fractionMask = (1 << fractionBits) - 1;

        // Count the decimal digits of the scale
        this.digitCount = 0;
        // 4096 has four digits, so digitCount ends at 4 and digitScale at 10000.
        this.digitScale = 1;
        int scaleCopy = this.scale;
        while (scaleCopy != 0) {
            scaleCopy /= 10;
            this.digitCount++;
            this.digitScale *= 10;
        }
    }

}
