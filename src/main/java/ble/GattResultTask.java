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

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class GattResultTask implements Runnable {
    /**
     * 0 means a characteristic write completed, 1 a descriptor write completed, and any other
     * value that services were discovered.
     */
    public final int mode;
    public final BluetoothGatt gatt;
    public final ThermalPrinterPlugin plugin;
    /**
     * GATT status passed through from the callback; 0 is success.
     */
    public final int status;

    public GattResultTask(BluetoothGatt gatt, ThermalPrinterPlugin plugin, int status, int mode) {
        this.mode = mode;
        this.gatt = gatt;
        this.plugin = plugin;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A result that arrives for an older or closed connection is dropped.
                if (this.gatt == plugin.gatt) {
                    MethodChannel.Result writeReply = plugin.writeResult;
                    // writeResult is cleared before replying, so a later timeout or disconnect
                    // finds no pending write to fail again.
                    plugin.writeResult = null;
                    if (this.status == BluetoothGatt.GATT_SUCCESS) {
                        if (writeReply != null) {
                            writeReply.success(null);
                        }
                    } else if (writeReply != null) {
                        // A failed write fails only the reply; unlike the connect paths, the
                        // connection stays open.
                        writeReply.error("write_failed", "GATT status " + this.status + "; outcome unknown", null);
                    }
                    return;
                }
                return;
            case 1:
                if (this.gatt == plugin.gatt) {
                    if (this.status == BluetoothGatt.GATT_SUCCESS) {
                        MethodChannel.Result connectReply = plugin.connectResult;
                        if (connectReply != null) {
                            // Reports 20, the same value the socket path returns when no
                            // packetSize is given.
                            connectReply.success(20);
                        }
                        plugin.connectResult = null;
                    } else {
                        MethodChannel.Result connectReply = plugin.connectResult;
                        if (connectReply != null) {
                            connectReply.error("notify_failed", "Notification subscription failed", null);
                        }
                        plugin.connectResult = null;
                        // A failed subscription fails the whole connect and tears the link down.
                        plugin.closeConnection();
                    }
                    return;
                }
                return;
            default:
                if (this.gatt == plugin.gatt) {
                    // Required property: write or write without response
                    int requiredProperty = plugin.writeWithResponse ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
                    // Step 1: keep the services that match serviceUuid, or every service when
                    // serviceUuid is empty.
                    Iterable services = this.gatt.getServices();
                    Intrinsics.checkNotNullExpressionValue(services, "getServices(...)");
                    ArrayList matchingServices = new ArrayList();
                    for (Object obj : services) {
                        BluetoothGattService service = (BluetoothGattService) obj;
                        // UUID.fromString is parsed again for each service and throws
                        // IllegalArgumentException on a malformed configured UUID, which then
                        // propagates out of run.
                        if (plugin.serviceUuid.length() != 0 && !Intrinsics.areEqual(service.getUuid(), UUID.fromString(plugin.serviceUuid))) {
                            continue;
                        } else {
                            matchingServices.add(obj);
                        }
                    }
                    // Step 2: flatten the characteristics of all kept services into one list.
                    ArrayList characteristics = new ArrayList();
                    for (Object obj : matchingServices) {
                        List serviceCharacteristics = ((BluetoothGattService) obj).getCharacteristics();
                        Intrinsics.checkNotNullExpressionValue(serviceCharacteristics, "getCharacteristics(...)");
                        CollectionsKt.addAll(characteristics, serviceCharacteristics);
                    }
                    // Step 3: keep the characteristics that match writeCharacteristicUuid (any
                    // characteristic when it is empty) and carry the required write bit. For
                    // example, with writeWithResponse false, properties 0x0C pass because 0x0C & 4
                    // is non-zero.
                    ArrayList candidates = new ArrayList();
                    for (Object obj : characteristics) {
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
                        if ((plugin.writeCharacteristicUuid.length() == 0 || Intrinsics.areEqual(characteristic.getUuid(), UUID.fromString(plugin.writeCharacteristicUuid))) && (characteristic.getProperties() & requiredProperty) != 0) {
                            candidates.add(obj);
                        }
                    }
                    // Exactly one candidate is needed; zero or several leave this null, and both
                    // lead to the error at the end.
                    BluetoothGattCharacteristic writeCharacteristic = candidates.size() == 1 ? (BluetoothGattCharacteristic) candidates.get(0) : null;
                    // A single match is still rejected if discovery itself reported a non-zero
                    // status.
                    if (this.status == BluetoothGatt.GATT_SUCCESS && writeCharacteristic != null) {
                        plugin.writeCharacteristic = writeCharacteristic;
                        BluetoothGattCharacteristic notifyCharacteristic = null;
                        // The notify characteristic is looked up only in the service that holds
                        // the chosen write characteristic; an empty UUID counts as not configured.
                        String notifyUuid = plugin.notifyCharacteristicUuid;
                        if (notifyUuid != null) {
                            if (!(notifyUuid.length() > 0)) {
                                notifyUuid = null;
                            }
                            if (notifyUuid != null) {
                                notifyCharacteristic = writeCharacteristic.getService().getCharacteristic(UUID.fromString(notifyUuid));
                            }
                        }
                        String configuredNotifyUuid = plugin.notifyCharacteristicUuid;
                        // When no notify UUID is configured, control skips to the immediate
                        // success below.
                        if (configuredNotifyUuid != null && configuredNotifyUuid.length() != 0) {
                            if (notifyCharacteristic != null) {
                                // Client Characteristic Configuration descriptor
                                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                // A missing descriptor and a refused local notification enable are
                                // both reported as incompatible.
                                if (descriptor == null || !this.gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                                    MethodChannel.Result connectReply = plugin.connectResult;
                                    if (connectReply != null) {
                                        connectReply.error("incompatible", "Notification characteristic unavailable", null);
                                    }
                                    plugin.connectResult = null;
                                    plugin.closeConnection();
                                    return;
                                }
                                // Notify if supported, otherwise indicate
                                descriptor.setValue((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                // Once the descriptor write has started, connectResult stays
                                // pending; onDescriptorWrite delivers the outcome to this class as
                                // mode 1.
                                if (this.gatt.writeDescriptor(descriptor)) {
                                    return;
                                }
                                MethodChannel.Result connectReply = plugin.connectResult;
                                if (connectReply != null) {
                                    connectReply.error("notify_failed", "Notification subscription rejected", null);
                                }
                                plugin.connectResult = null;
                                plugin.closeConnection();
                                return;
                            }
                            // Reached when the configured notify characteristic is not present in
                            // the write characteristic's service.
                            MethodChannel.Result connectReply = plugin.connectResult;
                            if (connectReply != null) {
                                connectReply.error("incompatible", "Notification characteristic unavailable", null);
                            }
                            plugin.connectResult = null;
                            plugin.closeConnection();
                            return;
                        }
                        // No notification was requested, so the connect succeeds as soon as the
                        // write characteristic is chosen.
                        MethodChannel.Result connectReply = plugin.connectResult;
                        if (connectReply != null) {
                            connectReply.success(20);
                        }
                        plugin.connectResult = null;
                        return;
                    }
                    MethodChannel.Result connectReply = plugin.connectResult;
                    if (connectReply != null) {
                        // More than one candidate gives ambiguous_gatt; zero candidates, or one
                        // rejected for a failed discovery status, gives incompatible. For example,
                        // two writable matches yield ambiguous_gatt with "found 2".
                        String code = candidates.size() > 1 ? "ambiguous_gatt" : "incompatible";
                        StringBuilder message = new StringBuilder("Provide explicit GATT UUIDs: expected one writable characteristic, found ");
                        message.append(candidates.size());
                        connectReply.error(code, message.toString(), null);
                    }
                    // Every selection failure also clears the pending connect and closes the
                    // connection.
                    plugin.connectResult = null;
                    plugin.closeConnection();
                    return;
                }
                return;
        }
    }
}
