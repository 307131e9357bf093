/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E803. */
package com.renvetix.blelibrary.mode;

public class SetOpenDirectionTxOrder extends Order {
    public SetOpenDirectionTxOrder(int direction) {
        super("E803", number(direction, 1));
    }
}
