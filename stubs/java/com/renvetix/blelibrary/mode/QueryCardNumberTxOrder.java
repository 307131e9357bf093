/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC16. */
package com.renvetix.blelibrary.mode;

public class QueryCardNumberTxOrder extends Order {
    public QueryCardNumberTxOrder() {
        super("FC16", null);
    }
}
