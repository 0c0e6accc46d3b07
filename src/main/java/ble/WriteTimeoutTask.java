/*
 * Fails a pending BLE connect (mode 0) or write (any other mode), but only if the plugin still
 * holds the same reply object this task was created with. In that case it clears the reply and
 * closes the connection before sending the timeout error.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

public final class WriteTimeoutTask implements Runnable {
    public final int mode;
    public final ThermalPrinterPlugin plugin;
    public final MethodChannel.Result callback;

    public WriteTimeoutTask(ThermalPrinterPlugin plugin, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Compares by reference: if the connect has already finished or a new one has
                // started, connectResult differs and the timeout is ignored.
                if (plugin.connectResult == this.callback) {
                    plugin.connectResult = null;
                    plugin.closeConnection();
                    this.callback.error("timeout", "BLE connection timed out", null);
                    return;
                }
                return;
            default:
                if (plugin.writeResult == this.callback) {
                    // Clearing writeResult first means a late GATT write result finds no pending
                    // reply, so the caller is answered only once.
                    plugin.writeResult = null;
                    plugin.closeConnection();
                    this.callback.error("timeout", "BLE write timed out; outcome unknown", null);
                    return;
                }
                return;
        }
    }
}
