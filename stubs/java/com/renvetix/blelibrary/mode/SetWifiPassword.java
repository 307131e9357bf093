/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 1201. */
package com.renvetix.blelibrary.mode;

public class SetWifiPassword extends Order {
    public SetWifiPassword(byte[] content) {
        super("1201", content);
    }
}
