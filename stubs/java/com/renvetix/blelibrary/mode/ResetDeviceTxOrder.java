/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E801. */
package com.renvetix.blelibrary.mode;

public class ResetDeviceTxOrder extends Order {
    public ResetDeviceTxOrder(int what) {
        super("E801", number(what, 1));
    }
}
