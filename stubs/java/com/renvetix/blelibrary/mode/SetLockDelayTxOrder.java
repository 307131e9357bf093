/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E807. */
package com.renvetix.blelibrary.mode;

public class SetLockDelayTxOrder extends Order {
    public SetLockDelayTxOrder(int delay) {
        super("E807", number(delay, 1));
    }
}
