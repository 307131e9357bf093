/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC01. */
package com.renvetix.blelibrary.mode;

public class WriteCardModeTxOrder extends Order {
    public WriteCardModeTxOrder(long mode) {
        super("FC01", number(mode, 4));
    }
}
