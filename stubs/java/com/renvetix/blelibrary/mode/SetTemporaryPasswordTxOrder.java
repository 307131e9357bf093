/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E103. */
package com.renvetix.blelibrary.mode;

public class SetTemporaryPasswordTxOrder extends Order {
    public SetTemporaryPasswordTxOrder(byte[] password, int type, long start, long time) {
        super("E103", concat(password, number(type, 1), number(start, 4), number(time, 4)));
    }
}
