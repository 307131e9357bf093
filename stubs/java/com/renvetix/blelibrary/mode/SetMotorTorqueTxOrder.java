/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): order E805. */
package com.renvetix.blelibrary.mode;

public class SetMotorTorqueTxOrder extends Order {
    public SetMotorTorqueTxOrder(int torque) {
        super("E805", number(torque, 1));
    }
}
