/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order FC0B. */
package com.renvetix.blelibrary.mode;

public class DeleteCardByIdTxOrder extends Order {
    public DeleteCardByIdTxOrder(String id) {
        super("FC0B", ascii(id));
    }
}
