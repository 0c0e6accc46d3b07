/*
 * Posted on the main handler when a BLE scan fails: answers the pending discover call with
 * scan_failed and the failure code, clears it, then stops the scan.
 */
package tasks;

import ble.ThermalPrinterPlugin;

import io.flutter.plugin.common.MethodChannel;

public final class ScanFailureTask implements Runnable {
    public final ThermalPrinterPlugin connection;
    public final int errorCode;
    public final int mode;

    public ScanFailureTask(ThermalPrinterPlugin connection, int errorCode, int mode) {
        this.connection = connection;
        this.errorCode = errorCode;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MethodChannel.Result reply = connection.scanResult;
        // Cleared before stopScanning, which would otherwise answer it with the results so far.
        connection.scanResult = null;
        if (reply != null) {
            reply.error("scan_failed", "BLE scan failed with code " + errorCode, null);
        }
        connection.stopScanning();
    }
}
