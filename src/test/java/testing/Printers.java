package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/** The world around the app for the tests and the start: BLE printers and the permission dialog. */
public final class Printers {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Printers() {
    }

    /** A scan record advertising the given complete local name, or none for null. */
    public static ScanRecord advertising(String name) {
        if (name == null) return null;
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[text.length + 2];
        bytes[0] = (byte) (text.length + 1);
        bytes[1] = (byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
        System.arraycopy(text, 0, bytes, 2, text.length);
        return ScanRecord.parseFromBytes(bytes);
    }

    /**
     * Makes device a BLE printer offering one service with the given characteristics (uuid and
     * properties pairs; one that can notify gets its descriptor). It answers descriptor writes with
     * descriptorStatus and, unless silent, characteristic writes with writeStatus; an unreachable
     * printer never answers the link.
     */
    public static void serve(BluetoothDevice device, String service, int descriptorStatus, int writeStatus,
                             boolean silent, boolean unreachable, Object... characteristics) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService offered = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < characteristics.length; i += 2) {
                int properties = (Integer) characteristics[i + 1];
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString((String) characteristics[i]), properties, 0);
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                    shadow.allowCharacteristicNotification(characteristic);
                }
                offered.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(offered);
            BluetoothGattCallback plugin = shadow.getGattCallback();
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { plugin.onConnectionStateChange(g, status, state); }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) { plugin.onServicesDiscovered(g, status); }
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { if (!silent) plugin.onCharacteristicWrite(g, c, writeStatus); }
                @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { plugin.onDescriptorWrite(g, d, descriptorStatus); }
            });
            if (!unreachable) gatt.connect();
        });
    }

    /** The user's answer to a permission dialog, given back the way the system's dialog gives it. */
    public static void answer(Activity activity, Intent dialog, String[] asked, boolean grant) {
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked); else shadowOf(activity.getApplication()).denyPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
}
