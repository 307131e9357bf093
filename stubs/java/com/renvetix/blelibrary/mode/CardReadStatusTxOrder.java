/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC13. */
package com.renvetix.blelibrary.mode;

public class CardReadStatusTxOrder extends Order {
    public CardReadStatusTxOrder() {
        super("FC13", null);
    }
}
