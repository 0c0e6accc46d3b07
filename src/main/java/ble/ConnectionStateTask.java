/*
 * Reacts on the main thread to connection-state changes of the plugin's current GATT connection. A
 * successful connect starts service discovery. A disconnect or any error status sends a
 * connectionLost event, fails any pending connect and write replies, clears both and closes the
 * connection.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothGatt;

import checks.ArgumentChecks;

public final class ConnectionStateTask implements Runnable {
    public final BluetoothGatt gatt;
    public final ThermalPrinterPlugin connection;
    public final int status;
    public final int newState;

    public ConnectionStateTask(BluetoothGatt gatt, ThermalPrinterPlugin connection, int status, int newState) {
        this.gatt = gatt;
        this.connection = connection;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        ThermalPrinterPlugin connection = this.connection;
        // Events from a BluetoothGatt that is no longer the plugin's current one are ignored.
        if (this.gatt == connection.gatt) {
            int i = this.status;
            int i2 = this.newState;
            // Connected successfully: continue with service discovery
            if (i == 0 && i2 == 2) {
                this.gatt.discoverServices();
                return;
            }
            // Other states reported with status 0, such as connecting (1), fall through and change
            // nothing.
            if (i2 == 0 || i != 0) {
                MethodChannel eventSink = connection.channel;
                // If channel is not yet set, an uninitialized-property exception is thrown before
                // any reply is failed or the connection closed.
                if (eventSink == null) {
                    ArgumentChecks.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                eventSink.invokeMethod("connectionLost", null, null);
                MethodChannel.Result methodReply = connection.connectResult;
                if (methodReply != null) {
                    methodReply.error("disconnected", "BLE disconnected", null);
                }
                connection.connectResult = null;
                MethodChannel.Result methodReply2 = connection.writeResult;
                if (methodReply2 != null) {
                    methodReply2.error("disconnected", "BLE disconnected while writing; outcome unknown", null);
                }
                connection.writeResult = null;
                // Closing comes last, after both replies have been failed and cleared.
                connection.closeConnection();
            }
        }
    }
}
