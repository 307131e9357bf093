/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): an order by code and data. */
package com.renvetix.blelibrary.mode;

public class BaseTxOrder extends Order {
    public BaseTxOrder(String command, byte[] data) {
        super(command, data);
    }
}
