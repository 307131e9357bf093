/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC0E. */
package com.renvetix.blelibrary.mode;

public class UpdateLockDoorInfoTxOrder extends Order {
    public UpdateLockDoorInfoTxOrder() {
        super("FC0E", null);
    }
}
