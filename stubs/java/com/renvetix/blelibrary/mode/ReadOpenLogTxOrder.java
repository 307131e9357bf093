/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 0607. */
package com.renvetix.blelibrary.mode;

public class ReadOpenLogTxOrder extends Order {
    public ReadOpenLogTxOrder() {
        super("0607", null);
    }
}
