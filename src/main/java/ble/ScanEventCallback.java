/*
 * Collects BLE scan results into the plugin's scanResults map, keyed by device address, with each
 * entry a map holding id and name. Scan failures are forwarded to the main handler as a
 * ScanFailureTask. A device that is seen again replaces its earlier entry.
 */
package ble;

import tasks.ScanFailureTask;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

public final class ScanEventCallback extends ScanCallback {
    public final ThermalPrinterPlugin plugin;

    public ScanEventCallback(ThermalPrinterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        // Failures go through the main handler, while results are written straight into the map on
        // the callback's thread.
        plugin.mainHandler.post(new ScanFailureTask(plugin, errorCode, 1));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        Intrinsics.checkNotNullParameter(scanResult, "result");
        BluetoothDevice device = scanResult.getDevice();
        Map map = plugin.scanResults;
        // The address serves as both the map key and the id value, so an entry's key and id always
        // match.
        String address = device.getAddress();
        Pair idPair = new Pair("id", device.getAddress());
        ScanRecord scanRecord = scanResult.getScanRecord();
        // Prefer the advertised name, then the device name
        String name = scanRecord == null ? null : scanRecord.getDeviceName();
        if (name == null) {
            name = device.getName();
            if (name == null) {
                // Fallback used when neither the scan record nor the device supplies a name.
                name = "Bluetooth printer";
            }
        }
        map.put(address, MapsKt.mapOf(new Pair[]{idPair, new Pair("name", name)}));
    }
}
