/*
 * Handles GATT callback results on the main thread, acting only while the callback's BluetoothGatt
 * is still the plugin's current one. Mode 0 settles a pending characteristic write, and mode 1
 * settles the descriptor write that finishes a connect with notifications. Any other mode runs
 * after service discovery: it picks exactly one writable characteristic that matches the
 * configured UUIDs, then either completes the connect or subscribes to a notification
 * characteristic, whose descriptor write returns here as mode 1. Each final outcome clears
 * connectResult or writeResult, so a reply is answered at most once.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import text.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import collections.Lists;

import checks.ArgumentChecks;

public final class GattResultTask implements Runnable {
    /**
     * 0 means a characteristic write completed, 1 a descriptor write completed, and any other
     * value that services were discovered.
     */
    public final int mode;
    public final BluetoothGatt gatt;
    public final ThermalPrinterPlugin connection;
    /**
     * GATT status passed through from the callback; 0 is success.
     */
    public final int status;

    public GattResultTask(BluetoothGatt gatt, ThermalPrinterPlugin connection, int status, int mode) {
        this.mode = mode;
        this.gatt = gatt;
        this.connection = connection;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ThermalPrinterPlugin connection = this.connection;
                // A result that arrives for an older or closed connection is dropped.
                if (this.gatt == connection.gatt) {
                    MethodChannel.Result methodReply = connection.writeResult;
                    // writeResult is cleared before replying, so a later timeout or disconnect
                    // finds no pending write to fail again.
                    connection.writeResult = null;
                    if (this.status == 0) {
                        if (methodReply != null) {
                            methodReply.success(null);
                        }
                    } else if (methodReply != null) {
                        // A failed write fails only the reply; unlike the connect paths, the
                        // connection stays open.
                        methodReply.error("write_failed", Strings.wrap("GATT status ", "; outcome unknown", this.status), null);
                    }
                    return;
                }
                return;
            case 1:
                ThermalPrinterPlugin connection2 = this.connection;
                if (this.gatt == connection2.gatt) {
                    if (this.status == 0) {
                        MethodChannel.Result methodReply2 = connection2.connectResult;
                        if (methodReply2 != null) {
                            // Reports 20, the same value the socket path returns when no
                            // packetSize is given.
                            methodReply2.success(20);
                        }
                        connection2.connectResult = null;
                    } else {
                        MethodChannel.Result methodReply3 = connection2.connectResult;
                        if (methodReply3 != null) {
                            methodReply3.error("notify_failed", "Notification subscription failed", null);
                        }
                        connection2.connectResult = null;
                        // A failed subscription fails the whole connect and tears the link down.
                        connection2.closeConnection();
                    }
                    return;
                }
                return;
            default:
                ThermalPrinterPlugin connection3 = this.connection;
                if (this.gatt == connection3.gatt) {
                    // Required property: write (8) or write without response (4)
                    int i2 = connection3.writeWithResponse ? 8 : 4;
                    // Step 1: keep the services that match serviceUuid, or every service when
                    // serviceUuid is empty.
                    Iterable services = this.gatt.getServices();
                    ArgumentChecks.checkNotNullExpressionValue("getServices(...)", services);
                    ArrayList arrayList = new ArrayList();
                    for (Object obj : services) {
                        BluetoothGattService bluetoothGattService = (BluetoothGattService) obj;
                        // UUID.fromString is parsed again for each service and throws
                        // IllegalArgumentException on a malformed configured UUID, which then
                        // propagates out of run.
                        if (connection3.serviceUuid.length() != 0 && !ArgumentChecks.areEqual(bluetoothGattService.getUuid(), UUID.fromString(connection3.serviceUuid))) {
                            continue;
                        } else {
                            arrayList.add(obj);
                        }
                    }
                    // Step 2: flatten the characteristics of all kept services into one list.
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj2 : arrayList) {
                        List characteristics = ((BluetoothGattService) obj2).getCharacteristics();
                        ArgumentChecks.checkNotNullExpressionValue("getCharacteristics(...)", characteristics);
                        Lists.addAll(characteristics, arrayList2);
                    }
                    // Step 3: keep the characteristics that match writeCharacteristicUuid (any
                    // characteristic when it is empty) and carry the required write bit. For
                    // example, with writeWithResponse false, properties 0x0C pass because 0x0C & 4
                    // is non-zero.
                    ArrayList arrayList3 = new ArrayList();
                    for (Object obj3 : arrayList2) {
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = (BluetoothGattCharacteristic) obj3;
                        if ((connection3.writeCharacteristicUuid.length() == 0 || ArgumentChecks.areEqual(bluetoothGattCharacteristic.getUuid(), UUID.fromString(connection3.writeCharacteristicUuid))) && (bluetoothGattCharacteristic.getProperties() & i2) != 0) {
                            arrayList3.add(obj3);
                        }
                    }
                    // Exactly one candidate is needed; zero or several leave this null, and both
                    // lead to the error at the end.
                    BluetoothGattCharacteristic bluetoothGattCharacteristic2 = arrayList3.size() == 1 ? (BluetoothGattCharacteristic) arrayList3.get(0) : null;
                    // A single match is still rejected if discovery itself reported a non-zero
                    // status.
                    if (this.status == 0 && bluetoothGattCharacteristic2 != null) {
                        connection3.writeCharacteristic = bluetoothGattCharacteristic2;
                        BluetoothGattCharacteristic bluetoothGattCharacteristic3 = null;
                        // The notify characteristic is looked up only in the service that holds
                        // the chosen write characteristic; an empty UUID counts as not configured.
                        String str = connection3.notifyCharacteristicUuid;
                        if (str != null) {
                            if (!(str.length() > 0)) {
                                str = null;
                            }
                            if (str != null) {
                                bluetoothGattCharacteristic3 = bluetoothGattCharacteristic2.getService().getCharacteristic(UUID.fromString(str));
                            }
                        }
                        String str2 = connection3.notifyCharacteristicUuid;
                        // When no notify UUID is configured, control skips to the immediate
                        // success below.
                        if (str2 != null && str2.length() != 0) {
                            if (bluetoothGattCharacteristic3 != null) {
                                // Client Characteristic Configuration descriptor
                                BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic3.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                // A missing descriptor and a refused local notification enable are
                                // both reported as incompatible.
                                if (bluetoothGattDescriptor == null || !this.gatt.setCharacteristicNotification(bluetoothGattCharacteristic3, true)) {
                                    MethodChannel.Result methodReply4 = connection3.connectResult;
                                    if (methodReply4 != null) {
                                        methodReply4.error("incompatible", "Notification characteristic unavailable", null);
                                    }
                                    connection3.connectResult = null;
                                    connection3.closeConnection();
                                    return;
                                }
                                // Notify (16) if supported, otherwise indicate
                                bluetoothGattDescriptor.setValue((bluetoothGattCharacteristic3.getProperties() & 16) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                // Once the descriptor write has started, connectResult stays
                                // pending; onDescriptorWrite delivers the outcome to this class as
                                // mode 1.
                                if (this.gatt.writeDescriptor(bluetoothGattDescriptor)) {
                                    return;
                                }
                                MethodChannel.Result methodReply5 = connection3.connectResult;
                                if (methodReply5 != null) {
                                    methodReply5.error("notify_failed", "Notification subscription rejected", null);
                                }
                                connection3.connectResult = null;
                                connection3.closeConnection();
                                return;
                            }
                            // Reached when the configured notify characteristic is not present in
                            // the write characteristic's service.
                            MethodChannel.Result methodReply6 = connection3.connectResult;
                            if (methodReply6 != null) {
                                methodReply6.error("incompatible", "Notification characteristic unavailable", null);
                            }
                            connection3.connectResult = null;
                            connection3.closeConnection();
                            return;
                        }
                        // No notification was requested, so the connect succeeds as soon as the
                        // write characteristic is chosen.
                        MethodChannel.Result methodReply7 = connection3.connectResult;
                        if (methodReply7 != null) {
                            methodReply7.success(20);
                        }
                        connection3.connectResult = null;
                        return;
                    }
                    MethodChannel.Result methodReply8 = connection3.connectResult;
                    if (methodReply8 != null) {
                        // More than one candidate gives ambiguous_gatt; zero candidates, or one
                        // rejected for a failed discovery status, gives incompatible. For example,
                        // two writable matches yield ambiguous_gatt with "found 2".
                        String str3 = arrayList3.size() > 1 ? "ambiguous_gatt" : "incompatible";
                        StringBuilder sb2 = new StringBuilder("Provide explicit GATT UUIDs: expected one writable characteristic, found ");
                        sb2.append(arrayList3.size());
                        methodReply8.error(str3, sb2.toString(), null);
                    }
                    // Every selection failure also clears the pending connect and closes the
                    // connection.
                    connection3.connectResult = null;
                    connection3.closeConnection();
                    return;
                }
                return;
        }
    }
}
