/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): bit and number conversions. */
package com.renvetix.blelibrary.utils;

public class ConvertUtils {
    /** The byte as 8 binary digits, highest bit first. */
    public static String getBit(byte b) {
        StringBuilder out = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) out.append((b >> i) & 1);
        return out.toString();
    }

    /** The bytes as an unsigned big-endian number. */
    public static long BytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        return value;
    }
}
