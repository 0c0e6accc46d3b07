/*
 * Drives the "thermal_printer" channel through a real MainActivity under Robolectric. Each test
 * sends a method call through the engine's Dart executor and reads the answer from a Reply.
 * Bluetooth is simulated: bonded devices and scan results come from shadow adapter state, and BLE
 * printers are GATT servers that Printers.serve sets up with the statuses and behaviours each test
 * picks. Timed behaviour, such as the scan window and the connect and write timeouts, is checked
 * by moving the main looper's clock forward, while idle() lets answers posted back from other
 * threads arrive. Each test starts from a fresh activity with Bluetooth on and both permissions
 * granted.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.call_number.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Printers;
import testing.Reply;

/** The "thermal_printer" channel, with Robolectric's Bluetooth shadows as printers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {
    /**
     * The service UUID the simulated printers offer; WRITE, WRITE2 and NOTIFY are characteristic
     * UUIDs that the tests pass as printer characteristics or connect arguments.
     */
    private static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000ff02-0000-1000-8000-00805f9b34fb";
    private static final String WRITE2 = "0000ff03-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000ff01-0000-1000-8000-00805f9b34fb";
    /**
     * The permissions the plugin asks for; start grants both and the permission tests deny both.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;
    private BluetoothAdapter adapter;
    /**
     * Names of the methods the plugin calls on the Dart side, in order, as recorded by the handler
     * that start installs.
     */
    private final List<String> toDart = new ArrayList<>();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Records native-to-Dart calls such as connectionLost without answering them.
        dart.setDartHandler((call, result) -> toDart.add(call.method));
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Tests begin with Bluetooth on; the SPP discover test turns it off to check the
        // bluetooth_off answers.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    /**
     * Dispatches as if Dart had called the channel, then idles, so answers posted back to the main
     * thread arrive before the caller asserts.
     */
    private Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        dart.dispatch("thermal_printer", new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    /** Runs the main looper until the executor's posts have arrived. */
    private static void idle() {
        // One idle pass is not enough when answers come from other threads, so twenty passes with
        // 5 ms sleeps give them about 100 ms in all to be posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward and runs the delayed posts that fall due within the span,
     * such as scan and connect timeouts.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void advertise(String address, String deviceName, String advertisedName) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(deviceName);
        // Loops over a copy, so a callback that stops the scan while results are delivered does
        // not disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // Every registered scan callback gets the device with a signal strength of -50; a null
            // advertisedName gives an advertisement with no name.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, Printers.advertising(advertisedName), -50, 0L));
        }
    }

    /**
     * As the tests use it, descriptorStatus and writeStatus are the statuses the printer reports,
     * silent leaves writes without a callback, unreachable leaves connects unanswered, and
     * characteristics pairs each UUID with its flags.
     */
    private void printerWith(String address, int descriptorStatus, int writeStatus, boolean silent, boolean unreachable, Object... characteristics) {
        Printers.serve(adapter.getRemoteDevice(address), SERVICE, descriptorStatus, writeStatus, silent, unreachable, characteristics);
    }

    private void printer(String address, Object... characteristics) {
        // A printer that succeeds at every step.
        printerWith(address, 0, 0, false, false, characteristics);
    }

    /**
     * Each connect opens a new GATT, so the last one in the list belongs to the current link and
     * earlier ones are stale.
     */
    private BluetoothGatt lastGatt(String address) {
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void aCallWithoutPermissionIsHeldAndReplayedOnGrant() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        Reply held = send("discover", Map.of("transport", "spp"));
        assertEquals(0, held.answers);
        // The request code the plugin uses for its Bluetooth permission request.
        assertEquals(4811, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("busy", send("discover", Map.of("transport", "spp")).code);

        answerPermissions(true);
        // An empty list, because this test bonds no devices.
        assertEquals(List.of(), held.value);
    }

    @Test
    public void aRefusedOrDetachedPermissionRequestFailsTheHeldCall() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        Reply refused = send("discover", Map.of("transport", "spp"));
        answerPermissions(false);
        assertEquals("permission_denied", refused.code);

        Reply detached = send("discover", Map.of("transport", "spp"));
        // Tearing the activity down while a request is still open fails the held call.
        controller.pause().stop().destroy();
        assertEquals("activity_detached", detached.code);
    }

    private void answerPermissions(boolean grant) {
        // Robolectric records the system permission dialog as a started activity, and
        // Printers.answer replies to that intent.
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        Printers.answer(activity, dialog, PERMISSIONS, grant);
        idle();
    }

    @Test
    public void discoverSppListsBondedDevicesAndNeedsBluetoothOn() {
        BluetoothDevice named = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(named).setName("Kitchen");
        // A LinkedHashSet keeps the bonded order, which the expected list follows.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(List.of(named, adapter.getRemoteDevice("00:11:22:33:44:66")));
        shadowOf(adapter).setBondedDevices(bonded);
        // A bonded device with no name is listed as "Bluetooth printer".
        assertEquals(List.of(Map.of("id", "00:11:22:33:44:55", "name", "Kitchen"), Map.of("id", "00:11:22:33:44:66", "name", "Bluetooth printer")),
                send("discover", Map.of("transport", "spp")).value);

        shadowOf(adapter).setEnabled(false);
        assertEquals("bluetooth_off", send("discover", Map.of("transport", "spp")).code);
        // connect checks the adapter too and fails the same way.
        assertEquals("bluetooth_off", send("connect", Map.of("id", "00:11:22:33:44:55")).code);
    }

    @Test
    public void discoverBleGathersNamedResultsForFourSeconds() {
        // With no transport argument, discover scans over BLE.
        Reply scan = send("discover", null);
        assertEquals("busy", send("discover", null).code);
        advertise("AA:BB:CC:DD:EE:01", "Device", "Advertised");
        // This device has no advertised name, so its device name is used; the first device shows
        // that the advertised name wins when both are present.
        advertise("AA:BB:CC:DD:EE:02", "Counter", null);
        advertise("AA:BB:CC:DD:EE:03", null, null);
        // A repeated address is listed once, in the place of its first sighting.
        advertise("AA:BB:CC:DD:EE:02", "Counter", null);
        // The scan answers at 4000 ms: nothing at 3900, then the full list 100 ms later.
        advance(3900);
        assertEquals(0, scan.answers);
        advance(100);
        assertEquals(List.of(Map.of("id", "AA:BB:CC:DD:EE:01", "name", "Advertised"), Map.of("id", "AA:BB:CC:DD:EE:02", "name", "Counter"),
                Map.of("id", "AA:BB:CC:DD:EE:03", "name", "Bluetooth printer")), scan.value);
        // The scanner is stopped once the window ends.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aStoppedScanAnswersAtOnceAndItsTimerLeavesTheNextScanAlone() {
        Reply first = send("discover", null);
        advertise("AA:BB:CC:DD:EE:01", "Counter", null);
        advance(2000);
        // disconnect stops a running scan, which then answers at once with what it has found.
        assertNull(send("disconnect", null).code);
        assertEquals(List.of(Map.of("id", "AA:BB:CC:DD:EE:01", "name", "Counter")), first.value);

        Reply second = send("discover", null);
        advance(2000);
        // This is 4000 ms after the first scan started, so its timer has fallen due, yet the
        // second scan, 2000 ms old, stays unanswered until its own 4000 ms pass.
        assertEquals(0, second.answers);
        advance(2000);
        assertEquals(List.of(), second.value);
    }

    @Test
    public void aScanFailureAnswersWithItsCode() {
        Reply scan = send("discover", null);
        // Reports failure code 2 to every registered callback.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) callback.onScanFailed(2);
        idle();
        assertEquals("scan_failed", scan.code);
        assertEquals("BLE scan failed with code 2", scan.message);
        // A single answer shows that stopping the scan did not answer the call again with results.
        assertEquals(1, scan.answers);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void sppConnectsWritesToTheSocketAndDisconnects() throws Exception {
        Map<String, Object> connect = Map.of("transport", "spp", "id", "00:11:22:33:44:55", "sppUuid", "00001101-0000-1000-8000-00805f9b34fb", "name", "Kitchen");
        // An SPP connect answers with the transport and the name passed in its arguments.
        assertEquals(Map.of("transport", "spp", "name", "Kitchen"), send("connect", connect).value);
        byte[] bytes = {0x1B, 0x40, 'H', 'i'};
        Reply write = send("write", bytes);
        assertEquals(1, write.answers);
        assertNull(write.code);
        // Reads back, through the shadow socket's output sink, the bytes the plugin wrote.
        InputStream sink = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] received = new byte[sink.available()];
        sink.read(received);
        assertArrayEquals(bytes, received);
        assertNull(send("disconnect", null).code);
        // After disconnect there is no link, so write fails.
        assertEquals("disconnected", send("write", bytes).code);

        // Makes the next socket connect throw; its message becomes the error message.
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())).setConnectException(new IOException("refused"));
        Reply failed = send("connect", connect);
        assertEquals("connect_failed", failed.code);
        assertEquals("refused", failed.message);
    }

    @Test
    public void bleConnectsWithNotificationsAndWritesThroughGatt() {
        printer("AA:BB:CC:DD:EE:01", WRITE, 0x08, NOTIFY, 0x10);
        // Every successful BLE connect in these tests answers 20.
        assertEquals(20, send("connect", Map.of("id", "AA:BB:CC:DD:EE:01", "notifyCharacteristicUuid", NOTIFY)).value);
        Reply write = send("write", new byte[]{0x1B, 0x40});
        assertEquals(1, write.answers);
        assertNull(write.code);
        assertArrayEquals(new byte[]{0x1B, 0x40}, shadowOf(lastGatt("AA:BB:CC:DD:EE:01")).getLatestWrittenBytes());

        Reply pending = new Reply();
        // Dispatched without idling, so this write is still in flight when the next one arrives.
        dart.dispatch("thermal_printer", new MethodCall("write", new byte[]{1}), pending);
        // BLE takes one write at a time, so a second write made while the first is pending gets
        // busy.
        assertEquals("busy", send("write", new byte[]{2}).code);
        idle();
        assertNull(pending.code);
    }

    @Test
    public void bleConnectChoosesExactlyOneWritableCharacteristic() {
        // Two writable characteristics and no UUID given.
        printer("AA:BB:CC:DD:EE:02", WRITE, 0x08, WRITE2, 0x0C);
        Reply ambiguous = send("connect", Map.of("id", "AA:BB:CC:DD:EE:02"));
        assertEquals("ambiguous_gatt", ambiguous.code);
        assertEquals("Provide explicit GATT UUIDs: expected one writable characteristic, found 2", ambiguous.message);
        // Naming the write characteristic settles the choice; with this printer, writeWithResponse
        // false does so too.
        assertEquals(20, send("connect", Map.of("id", "AA:BB:CC:DD:EE:02", "writeCharacteristicUuid", WRITE2)).value);
        assertEquals(20, send("connect", Map.of("id", "AA:BB:CC:DD:EE:02", "writeWithResponse", false)).value);
        // A service UUID the printer does not offer gives incompatible.
        assertEquals("incompatible", send("connect", Map.of("id", "AA:BB:CC:DD:EE:02", "serviceUuid", NOTIFY)).code);

        printer("AA:BB:CC:DD:EE:03", WRITE, 0x08);
        // Asking for a notify characteristic the printer lacks is also incompatible.
        assertEquals("incompatible", send("connect", Map.of("id", "AA:BB:CC:DD:EE:03", "notifyCharacteristicUuid", NOTIFY)).code);
        printerWith("AA:BB:CC:DD:EE:04", 133, 0, false, false, WRITE, 0x08, NOTIFY, 0x10);
        // A descriptor status of 133 fails the notification setup, and no link is kept, so the
        // next write finds none.
        assertEquals("notify_failed", send("connect", Map.of("id", "AA:BB:CC:DD:EE:04", "notifyCharacteristicUuid", NOTIFY)).code);
        assertEquals("disconnected", send("write", new byte[]{1}).code);
    }

    @Test
    public void anUnansweredConnectTimesOutAndAnOlderTimerLeavesTheNextConnectAlone() {
        printerWith("AA:BB:CC:DD:EE:05", 0, 0, false, true, WRITE, 0x08);
        Reply first = send("connect", Map.of("id", "AA:BB:CC:DD:EE:05"));
        // The connect timeout is 12 seconds: nothing at 11000 ms, connect_timeout at 12000.
        advance(11000);
        assertEquals(0, first.answers);
        advance(1000);
        assertEquals("connect_timeout", first.code);

        Reply second = send("connect", Map.of("id", "AA:BB:CC:DD:EE:05"));
        advance(6000);
        // A new connect replaces the pending one, which is answered disconnected.
        Reply third = send("connect", Map.of("id", "AA:BB:CC:DD:EE:05"));
        assertEquals("disconnected", second.code);
        advance(6000);
        // At 24000 ms the second connect's timer falls due but must not fail the third connect,
        // which times out only at 30000.
        assertEquals(0, third.answers);
        advance(6000);
        assertEquals("connect_timeout", third.code);
    }

    @Test
    public void aGattWriteFailsOnAStatusOrTimesOutWithoutCallback() {
        printerWith("AA:BB:CC:DD:EE:06", 0, 133, false, false, WRITE, 0x08);
        send("connect", Map.of("id", "AA:BB:CC:DD:EE:06"));
        Reply failed = send("write", new byte[]{1});
        assertEquals("write_failed", failed.code);
        // The write status from the printer appears in the message.
        assertEquals("GATT status 133; outcome unknown", failed.message);
        advance(10000);
        // 10000 ms later there is still only one answer, so the write timer does not answer again
        // after the status.
        assertEquals(1, failed.answers);

        printerWith("AA:BB:CC:DD:EE:07", 0, 0, true, false, WRITE, 0x08);
        assertEquals(20, send("connect", Map.of("id", "AA:BB:CC:DD:EE:07")).value);
        Reply silent = send("write", new byte[]{1});
        advance(10000);
        // With no write callback, the write fails after 10 seconds, the GATT is closed and the
        // link is dropped.
        assertEquals("write_timeout", silent.code);
        assertTrue(shadowOf(lastGatt("AA:BB:CC:DD:EE:07")).isClosed());
        assertEquals("disconnected", send("write", new byte[]{1}).code);

        send("connect", Map.of("id", "AA:BB:CC:DD:EE:07"));
        Reply cut = send("write", new byte[]{1});
        advance(5000);
        send("connect", Map.of("id", "AA:BB:CC:DD:EE:06"));
        // Connecting elsewhere while a write is pending answers that write disconnected.
        assertEquals("disconnected", cut.code);
        assertEquals("write_failed", send("write", new byte[]{1}).code);
        advance(5000);
        // The first write's 10-second timer has now fallen due, yet the new link still answers
        // from its own write status, not with a timeout or disconnected.
        assertEquals("write_failed", send("write", new byte[]{1}).code);
    }

    @Test
    public void aLostLinkTellsDartAndFailsThePendingWriteWhileAStaleLinkIsIgnored() {
        printerWith("AA:BB:CC:DD:EE:08", 0, 0, true, false, WRITE, 0x08);
        send("connect", Map.of("id", "AA:BB:CC:DD:EE:08"));
        // Kept from the first connect, which the second connect replaces.
        BluetoothGatt stale = lastGatt("AA:BB:CC:DD:EE:08");
        send("connect", Map.of("id", "AA:BB:CC:DD:EE:08"));
        Reply write = send("write", new byte[]{1});
        // A disconnect reported by the replaced GATT is ignored: nothing reaches Dart and the
        // pending write stays open.
        shadowOf(stale).getGattCallback().onConnectionStateChange(stale, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of(), toDart);
        assertEquals(0, write.answers);

        // Disconnects the current GATT, which tells Dart connectionLost and fails the pending
        // write.
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:08")).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("connectionLost"), toDart);
        assertEquals("disconnected", write.code);
        assertEquals("disconnected", send("write", new byte[]{1}).code);
    }
}
