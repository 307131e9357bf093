/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E101. */
package com.renvetix.blelibrary.mode;

public class SetPasswordTxOrder extends Order {
    public SetPasswordTxOrder(String oldPassword, String newPassword) {
        super("E101", ascii(oldPassword + newPassword));
    }
}
