/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 0601. */
package com.renvetix.blelibrary.mode;

public class GetTokenTxOrder extends Order {
    public GetTokenTxOrder() {
        super("0601", null);
    }
}
