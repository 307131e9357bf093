/*
 * Stand-in for FastBle's BleManager (com.clj.fastble, not served; no Bluetooth radio here): scans, connects,
 * subscribes and writes over the simulated air of simlock.SimLock, the locks placed around this device.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import simlock.SimLock;

public class BleManager {
    /** How long a scan runs unless cancelled. */
    public static final long SCAN_TIMEOUT = 10_000;

    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanCallback scanCallback;
    private List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = () -> {
        if (scanCallback != null) finishScan();
    };
    private final Map<String, Link> links = new LinkedHashMap<>();

    /** An open connection: its device, its callback and its subscriptions in the order made. */
    private static final class Link {
        final BleDevice device;
        final SimLock lock;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifies = new LinkedHashMap<>();

        Link(BleDevice device, SimLock lock, BleGattCallback callback) {
            this.device = device;
            this.lock = lock;
            this.callback = callback;
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing here, where FastBle's init keeps the application and sets up its Bluetooth
     * adapter.
     */
    public void init(Application application) {
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Ignores its arguments and only returns this, as enableLog and setOperateTimeout do, where
     * FastBle stores these settings.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Reports each lock in range once, then finishes after SCAN_TIMEOUT; one scan at a time. */
    public void scan(BleScanCallback callback) {
        if (scanCallback != null || !isBlueEnable()) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        callback.onScanStarted(true);
        for (SimLock lock : SimLock.around()) {
            handler.post(() -> {
                if (scanCallback != callback) return;
                BleDevice device = new BleDevice(adapter().getRemoteDevice(lock.mac), lock.name);
                scanResults.add(device);
                callback.onScanning(device);
            });
        }
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
    }

    public void cancelScan() {
        if (scanCallback != null) finishScan();
    }

    private void finishScan() {
        handler.removeCallbacks(scanTimeout);
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        callback.onScanFinished(scanResults);
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        callback.onStartConnect();
        handler.post(() -> {
            SimLock lock = SimLock.at(device.getMac());
            if (lock == null || !isBlueEnable()) {
                callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                return;
            }
            links.put(device.getMac(), new Link(device, lock, callback));
            // Passes a null gatt and status 0, where FastBle hands over the connected
            // BluetoothGatt.
            callback.onConnectSuccess(device, null, 0);
        });
    }

    public void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = links.get(device.getMac());
        if (link == null) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        link.notifies.put(serviceUuid + "/" + notifyUuid, callback);
        callback.onNotifySuccess();
    }

    /** Writes a frame to the lock; its reply comes back on the first subscription made on the link. */
    public void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = device == null ? null : links.get(device.getMac());
        if (link == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty"));
            return;
        }
        // Reports the whole frame as one packet of one, where FastBle by default splits a write
        // into 20-byte packets and reports each.
        callback.onWriteSuccess(1, 1, data);
        byte[] reply = link.lock.answerB1(data);
        if (reply == null) return;
        handler.post(() -> {
            if (links.get(device.getMac()) != link || link.notifies.isEmpty()) return;
            link.notifies.values().iterator().next().onCharacteristicChanged(reply);
        });
    }

    public void disconnect(BleDevice device) {
        Link link = links.remove(device.getMac());
        if (link != null) link.callback.onDisConnected(true, link.device, null, 0);
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) disconnect(link.device);
    }

    public void destroy() {
        disconnectAllDevice();
    }
}
