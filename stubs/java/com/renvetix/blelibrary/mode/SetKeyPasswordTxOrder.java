/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E401. */
package com.renvetix.blelibrary.mode;

public class SetKeyPasswordTxOrder extends Order {
    public SetKeyPasswordTxOrder(byte[] data) {
        super("E401", data);
    }
}
