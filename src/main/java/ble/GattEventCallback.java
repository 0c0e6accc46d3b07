/*
 * Receives GATT callbacks from the Bluetooth stack and posts each one to the plugin's main handler
 * as a task, so reads and changes of plugin state happen inside those tasks rather than in the
 * callbacks. Characteristic-write results, descriptor-write results and service discovery become
 * GattResultTask modes 0, 1 and 2. Connection-state changes become ConnectionStateTask. Each
 * callback only null-checks its arguments and posts.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import kotlin.jvm.internal.Intrinsics;

public final class GattEventCallback extends BluetoothGattCallback {
    public final ThermalPrinterPlugin plugin;

    public GattEventCallback(ThermalPrinterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "active");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        // The status is passed through unchanged; GattResultTask checks the gatt's identity when
        // the task runs.
        plugin.mainHandler.post(new GattResultTask(gatt, plugin, status, 0));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "active");
        plugin.mainHandler.post(new ConnectionStateTask(gatt, plugin, status, newState));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Intrinsics.checkNotNullParameter(gatt, "active");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        // Mode 1 completes or fails the pending connect that the notification subscription
        // started.
        plugin.mainHandler.post(new GattResultTask(gatt, plugin, status, 1));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Intrinsics.checkNotNullParameter(gatt, "active");
        // Mode 2 chooses the write characteristic and may start the notification subscription.
        plugin.mainHandler.post(new GattResultTask(gatt, plugin, status, 2));
    }
}
