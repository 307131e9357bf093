/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order F101. */
package com.renvetix.blelibrary.mode;

public class QueryFingerprintTxOrder extends Order {
    public QueryFingerprintTxOrder() {
        super("F101", null);
    }
}
