/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 0603. */
package com.renvetix.blelibrary.mode;

public class SetTimeTxOrder extends Order {
    public SetTimeTxOrder() {
        super("0603", number(System.currentTimeMillis() / 1000, 4));
    }
}
