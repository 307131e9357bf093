/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 050E. */
package com.renvetix.blelibrary.mode;

public class GetLockStatusTxOrder extends Order {
    public GetLockStatusTxOrder() {
        super("050E", null);
    }
}
