/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order 1101. */
package com.renvetix.blelibrary.mode;

public class SetWifiName extends Order {
    public SetWifiName(byte[] content) {
        super("1101", content);
    }
}
