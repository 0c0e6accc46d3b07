/*
 * Posted on the main handler when a BLE scan fails: answers the pending discover call with
 * scan_failed and the failure code, clears it, then stops the scan.
 */
package tasks;

import ble.ThermalPrinterPlugin;

import io.flutter.plugin.common.MethodChannel;

public final class ScanFailureTask implements Runnable {
    public final ThermalPrinterPlugin plugin;
    public final int errorCode;
    public final int mode;

    public ScanFailureTask(ThermalPrinterPlugin plugin, int errorCode, int mode) {
        this.plugin = plugin;
        this.errorCode = errorCode;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MethodChannel.Result reply = plugin.scanResult;
        // Cleared before stopScanning, which would otherwise answer it with the results so far.
        plugin.scanResult = null;
        if (reply != null) {
            reply.error("scan_failed", "BLE scan failed with code " + errorCode, null);
        }
        plugin.stopScanning();
    }
}
