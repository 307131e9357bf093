/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order F303. */
package com.renvetix.blelibrary.mode;

public class FingerprintCheckTxOrder extends Order {
    public FingerprintCheckTxOrder() {
        super("F303", null);
    }
}
