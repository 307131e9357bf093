/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E201. */
package com.renvetix.blelibrary.mode;

public class DeletePasswordTxOrder extends Order {
    public DeletePasswordTxOrder(byte[] data) {
        super("E201", data);
    }
}
