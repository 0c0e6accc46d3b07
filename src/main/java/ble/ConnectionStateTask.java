/*
 * Reacts on the main thread to connection-state changes of the plugin's current GATT connection. A
 * successful connect starts service discovery. A disconnect or any error status sends a
 * connectionLost event, fails any pending connect and write replies, clears both and closes the
 * connection.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionStateTask implements Runnable {
    public final BluetoothGatt gatt;
    public final ThermalPrinterPlugin plugin;
    public final int status;
    public final int newState;

    public ConnectionStateTask(BluetoothGatt gatt, ThermalPrinterPlugin plugin, int status, int newState) {
        this.gatt = gatt;
        this.plugin = plugin;
        this.status = status;
        this.newState = newState;
    }

    @Override
    public final void run() {
        // Events from a BluetoothGatt that is no longer the plugin's current one are ignored.
        if (this.gatt == plugin.gatt) {
            // Connected successfully: continue with service discovery
            if (this.status == BluetoothGatt.GATT_SUCCESS && this.newState == BluetoothProfile.STATE_CONNECTED) {
                this.gatt.discoverServices();
                return;
            }
            // Other states reported with status 0, such as connecting (1), fall through and change
            // nothing.
            if (this.newState == BluetoothProfile.STATE_DISCONNECTED || this.status != BluetoothGatt.GATT_SUCCESS) {
                MethodChannel channel = plugin.channel;
                // If channel is not yet set, an uninitialized-property exception is thrown before
                // any reply is failed or the connection closed.
                if (channel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("channel");
                    throw null;
                }
                channel.invokeMethod("connectionLost", null, null);
                MethodChannel.Result connectReply = plugin.connectResult;
                if (connectReply != null) {
                    connectReply.error("disconnected", "BLE disconnected", null);
                }
                plugin.connectResult = null;
                MethodChannel.Result writeReply = plugin.writeResult;
                if (writeReply != null) {
                    writeReply.error("disconnected", "BLE disconnected while writing; outcome unknown", null);
                }
                plugin.writeResult = null;
                // Closing comes last, after both replies have been failed and cleared.
                plugin.closeConnection();
            }
        }
    }
}
