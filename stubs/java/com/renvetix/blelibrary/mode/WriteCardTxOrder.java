/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC11. */
package com.renvetix.blelibrary.mode;

public class WriteCardTxOrder extends Order {
    public WriteCardTxOrder() {
        super("FC11", null);
    }
}
