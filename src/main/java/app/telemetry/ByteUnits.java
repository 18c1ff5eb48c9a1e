/*
 * Holds byte sizes as powers of two, 1024, 1048576 and 1073741824, and the decimal text of 2^28 −
 * 1 and Integer.MAX_VALUE.
 */
package app.telemetry;

public class ByteUnits {
    public static final int KILOBYTE = (int)Math.pow(2.0, 10.0);
    public static final int MEGABYTE = (int)Math.pow(2.0, 20.0);
    public static final int GIGABYTE = (int)Math.pow(2.0, 30.0);
    public static final String MAX_28_BIT_VALUE;
    public static final String MAX_INT_STRING;

    static {
        MAX_28_BIT_VALUE = String.valueOf(268435455);
        MAX_INT_STRING = String.valueOf(2147483647);
    }
}
