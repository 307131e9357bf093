/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order F001. */
package com.renvetix.blelibrary.mode;

public class RegisterFingerprintTxOrder extends Order {
    public RegisterFingerprintTxOrder() {
        super("F001", null);
    }
}
