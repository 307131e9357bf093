/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 0501. */
package com.renvetix.blelibrary.mode;

public class OpenLockTxOrder extends Order {
    public OpenLockTxOrder(String key) {
        super("0501", ascii(key));
    }
}
