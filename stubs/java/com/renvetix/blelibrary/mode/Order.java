/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): an order to the lock,
 * its 2-byte command code and its data; CMDUtils.exchangeInfo frames and encrypts it. */
package com.renvetix.blelibrary.mode;

import java.nio.charset.StandardCharsets;

public class Order {
    /** The two steps of a password change (WLSAPI.SET_PASSWORD). */
    public enum TYPE {
        RESET_PASSWORD("0503"), RESET_PASSWORD2("0504");

        final String command;

        TYPE(String command) {
            this.command = command;
        }
    }

    private final byte[] command;
    private final byte[] data;

    public Order(String command, byte[] data) {
        this.command = new byte[]{(byte) Integer.parseInt(command.substring(0, 2), 16),
                (byte) Integer.parseInt(command.substring(2, 4), 16)};
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    /** value as n big-endian bytes. */
    static byte[] number(long value, int n) {
        byte[] out = new byte[n];
        for (int i = n - 1; i >= 0; i--, value >>= 8) out[i] = (byte) value;
        return out;
    }
}
