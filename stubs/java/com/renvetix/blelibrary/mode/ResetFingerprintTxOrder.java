/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order F401. */
package com.renvetix.blelibrary.mode;

public class ResetFingerprintTxOrder extends Order {
    public ResetFingerprintTxOrder() {
        super("F401", null);
    }
}
