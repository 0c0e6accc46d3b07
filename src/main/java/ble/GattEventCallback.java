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

import checks.ArgumentChecks;

public final class GattEventCallback extends BluetoothGattCallback {
    public final ThermalPrinterPlugin connection;

    public GattEventCallback(ThermalPrinterPlugin thermalPrinterPlugin) {
        this.connection = thermalPrinterPlugin;
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
        ArgumentChecks.checkNotNullParameter("active", bluetoothGatt);
        ArgumentChecks.checkNotNullParameter("characteristic", bluetoothGattCharacteristic);
        ThermalPrinterPlugin thermalPrinterPlugin = this.connection;
        // The status i is passed through unchanged; GattResultTask checks the gatt's identity when
        // the task runs.
        thermalPrinterPlugin.mainHandler.post(new GattResultTask(bluetoothGatt, thermalPrinterPlugin, i, 0));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int i, int i2) {
        ArgumentChecks.checkNotNullParameter("active", bluetoothGatt);
        ThermalPrinterPlugin thermalPrinterPlugin = this.connection;
        // i is the GATT status and i2 the new connection state, passed in that order.
        thermalPrinterPlugin.mainHandler.post(new ConnectionStateTask(bluetoothGatt, thermalPrinterPlugin, i, i2));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int i) {
        ArgumentChecks.checkNotNullParameter("active", bluetoothGatt);
        ArgumentChecks.checkNotNullParameter("descriptor", bluetoothGattDescriptor);
        ThermalPrinterPlugin thermalPrinterPlugin = this.connection;
        // Mode 1 completes or fails the pending connect that the notification subscription
        // started.
        thermalPrinterPlugin.mainHandler.post(new GattResultTask(bluetoothGatt, thermalPrinterPlugin, i, 1));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int i) {
        ArgumentChecks.checkNotNullParameter("active", bluetoothGatt);
        ThermalPrinterPlugin thermalPrinterPlugin = this.connection;
        // Mode 2 chooses the write characteristic and may start the notification subscription.
        thermalPrinterPlugin.mainHandler.post(new GattResultTask(bluetoothGatt, thermalPrinterPlugin, i, 2));
    }
}
