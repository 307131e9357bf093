/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): a password-change step. */
package com.renvetix.blelibrary.mode;

public class PasswordTxOrder extends Order {
    public PasswordTxOrder(TYPE type, String password) {
        super(type.command, ascii(password));
    }
}
