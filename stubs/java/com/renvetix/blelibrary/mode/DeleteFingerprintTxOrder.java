/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order F103. */
package com.renvetix.blelibrary.mode;

public class DeleteFingerprintTxOrder extends Order {
    public DeleteFingerprintTxOrder(int number) {
        super("F103", number(number, 2));
    }
}
