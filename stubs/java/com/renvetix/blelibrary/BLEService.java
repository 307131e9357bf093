/*
 * Stand-in for the renvetix lock library (com.renvetix.blelibrary, not published): the BLE link to the lock,
 * here to the simulated lock in range (simlock.SimLock). It reports as WLSAPI listens: local broadcasts
 * com.renvetix.y.ble_connect_state_change (1 connecting, 7 connected, 8 failed, -2 command timed out) and
 * com.renvetix.y.ble_data with the lock's reply bytes.
 */
package com.renvetix.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import simlock.SimLock;

public class BLEService {
    private static SimLock connected;

    public static void connect(Context context, String mac) {
        disconnect();
        state(context, 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        SimLock lock = SimLock.at(mac);
        if (lock == null || adapter == null || !adapter.isEnabled()) {
            state(context, 8);
            return;
        }
        connected = lock;
        state(context, 7);
    }

    public static void disconnect() {
        if (connected != null) connected.disconnected();
        connected = null;
    }

    /** Sends an encrypted frame to the connected lock; no link or no answer reports a command timeout. */
    public static void sendCmd(Context context, byte[] frame) {
        byte[] reply = connected == null || frame == null ? null : connected.answer(frame);
        if (reply == null) {
            state(context, -2);
            return;
        }
        Intent intent = new Intent("com.renvetix.y.ble_data");
        intent.putExtra("com.renvetix.y.ble_data_byte", reply);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void state(Context context, int state) {
        Intent intent = new Intent("com.renvetix.y.ble_connect_state_change");
        intent.putExtra("com.renvetix.y.ble_connect_state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
