/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 050C. */
package com.renvetix.blelibrary.mode;

public class ResetLockTxOrder extends Order {
    public ResetLockTxOrder() {
        super("050C", null);
    }
}
