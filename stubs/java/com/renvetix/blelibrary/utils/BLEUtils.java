/* Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): opening and closing the link. */
package com.renvetix.blelibrary.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.renvetix.blelibrary.BLEService;

public class BLEUtils {
    public static void connectLockByBLE(Activity activity, BluetoothDevice device) {
        BLEService.connect(activity, device.getAddress());
    }

    public static void disconnectBLE(Activity activity) {
        BLEService.disconnect();
    }
}
