/*
 * Fails a pending BLE connect (mode 0) or write (any other mode), but only if the plugin still
 * holds the same reply object this task was created with. In that case it clears the reply and
 * closes the connection before sending the timeout error.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

public final class WriteTimeoutTask implements Runnable {
    public final int mode;
    public final ThermalPrinterPlugin connection;
    public final MethodChannel.Result callback;

    public WriteTimeoutTask(ThermalPrinterPlugin connection, MethodChannel.Result callback, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ThermalPrinterPlugin connection = this.connection;
                // Compares by reference: if the connect has already finished or a new one has
                // started, connectResult differs and the timeout is ignored.
                if (connection.connectResult == this.callback) {
                    connection.connectResult = null;
                    connection.closeConnection();
                    this.callback.error("timeout", "BLE connection timed out", null);
                    return;
                }
                return;
            default:
                ThermalPrinterPlugin connection2 = this.connection;
                if (connection2.writeResult == this.callback) {
                    // Clearing writeResult first means a late GATT write result finds no pending
                    // reply, so the caller is answered only once.
                    connection2.writeResult = null;
                    connection2.closeConnection();
                    this.callback.error("timeout", "BLE write timed out; outcome unknown", null);
                    return;
                }
                return;
        }
    }
}
