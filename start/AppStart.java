/*
 * The app's start: launches MainActivity under Robolectric and plays the Dart side. It reads the
 * calls file named by -Dcalls, sends each call through the stand-in engine to the channel it names,
 * and prints every reply, every activity the app started, every permission it asked for and every
 * call the app made to Dart. Lines starting with "!" set up the world around the app: its update
 * files and install permission, its granted permissions and Bluetooth printers. README.md gives
 * the file's format; start/calls.txt is an example.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.example.call_number.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import testing.Printers;

/**
 * A single test method drives the whole run, so the activity, engine, pending count and world
 * state carry over from one line of the calls file to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Short channel names for the calls file; a name not listed is used as the full channel name,
     * so "printer" becomes thermal_printer while any other word passes through as written.
     */
    private static final Map<String, String> CHANNELS = Map.of(
            "app", "com.example.call_number/app",
            "notifications", "com.example.call_number/notifications",
            "printer", "thermal_printer");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * The last permission request already printed, so report prints each new request once; an
     * answer line replies with its permissions.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * The last permission dialog intent the activity started, which an answer line sends its
     * result back to.
     */
    private Intent dialog;
    /**
     * Dispatched calls still awaiting a reply. It rises before each dispatch and every reply
     * callback lowers it, so settle knows when to stop.
     */
    private int pending;

    @Test
    public void run() throws Exception {
        // The calls file comes from -Dcalls and falls back to start/calls.txt.
        String calls = System.getProperty("calls", "start/calls.txt");
        app = org.robolectric.RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // setup takes the activity through creation to the resumed state, so its engine and
        // channel handlers exist before any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        // Calls the app makes to Dart are only printed; the handler never answers them.
        dart.setDartHandler((call, result) -> System.out.println("  dart <- " + call.method + " " + show(call.arguments)));
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits into at most three pieces (channel, method, and the rest as one argument
            // text), so "printer connect address=AA mode=1" gives the argument text "address=AA
            // mode=1".
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("!")) {
                world(line.substring(1).trim());
                // World changes can post work, so the looper runs it before the report and the
                // next line.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                String channel = CHANNELS.getOrDefault(parts[0], parts[0]);
                Object argument = parts.length > 2 ? argument(parts[2]) : null;
                // Counted before dispatching, since a reply may arrive during dispatch itself and
                // lower the count.
                pending++;
                dart.dispatch(channel, new MethodCall(parts[1], argument), reply());
                settle();
            }
            // Runs after every line, world or call, so started activities and permission requests
            // appear under the line that caused them.
            report();
        }
    }

    /** Runs the main looper until every reply has come, or a second has passed. */
    private void settle() throws InterruptedException {
        // At most 100 rounds of idling plus a 10 ms sleep, about a second in all, give replies
        // produced outside the looper time to be posted back.
        for (int i = 0; i < 100 && pending > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending > 0) Thread.sleep(10);
        }
        if (pending > 0) System.out.println("  (waiting: " + pending + " without reply)");
    }

    private MethodChannel.Result reply() {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { answered("  reply: success " + show(result)); }
            @Override public void error(String code, String message, Object details) { answered("  reply: error " + code + " (" + message + ")"); }
            @Override public void notImplemented() { answered("  reply: not implemented"); }
        };
    }

    private void answered(String text) {
        pending--;
        System.out.println(text);
    }

    private void report() {
        ShadowActivity shadow = shadowOf(activity);
        // Drains every activity started since the last report; getNextStartedActivity returns null
        // once none are left.
        for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
            System.out.println("  started: " + describe(intent));
            // A permission request intent is kept as the dialog that a later answer line replies
            // to.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) dialog = intent;
            // An intent carrying a target in EXTRA_INTENT gets that target and its shared text
            // printed as well.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (inner != null) System.out.println("    choosing for: " + describe(inner) + " text=" + inner.getStringExtra(Intent.EXTRA_TEXT));
        }
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the same object, so only one not seen before
        // is printed.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("  permission asked: " + String.join(", ", request.requestedPermissions) + " code " + request.requestCode);
        }
    }

    private static String describe(Intent intent) {
        // Appends +read-grant when the intent grants read access to its data URI.
        return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " +read-grant" : "");
    }

    private void world(String line) throws Exception {
        String[] parts = line.split("\\s+");
        // Options come from every token, the command word included.
        Map<String, String> options = options(parts);
        switch (parts[0]) {
            case "signer" -> {
                // The installed app's signing certificate.
                PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
                // The certificate is given in hex as the only signature.
                installed.signingInfo = signing(parts[1]);
            }
            case "apk" -> {
                // A downloaded update file in the cache's app_updates folder, and what it holds.
                File file = new File(new File(app.getCacheDir(), "app_updates"), parts[1]);
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), options.getOrDefault("content", "apk").getBytes(StandardCharsets.UTF_8));
                PackageInfo info = new PackageInfo();
                info.packageName = options.get("package");
                info.versionName = options.get("version");
                info.setLongVersionCode(Long.parseLong(options.getOrDefault("code", "0")));
                if (options.containsKey("signer")) info.signingInfo = signing(options.get("signer"));
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
            }
            case "installs" -> shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(parts[1].equals("allowed"));
            // Every token after grant is taken as a permission name.
            case "grant" -> shadowOf(app).grantPermissions(java.util.Arrays.copyOfRange(parts, 1, parts.length));
            case "answer" -> {
                // The user's answer to the last permission dialog, so the activity takes new requests.
                Printers.answer(activity, dialog, lastRequest.requestedPermissions, parts[1].equals("grant"));
                settle();
            }
            case "bluetooth" -> shadowOf(adapter).setEnabled(parts[1].equals("on"));
            case "bonded" -> {
                BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
                shadowOf(device).setName(options.get("name"));
                // The current bonded set is copied and extended, so devices added by earlier
                // bonded lines stay.
                java.util.Set<BluetoothDevice> bonded = new java.util.LinkedHashSet<>(adapter.getBondedDevices());
                bonded.add(device);
                shadowOf(adapter).setBondedDevices(bonded);
            }
            case "advertise" -> {
                BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
                shadowOf(device).setName(options.get("name"));
                ScanResult result = new ScanResult(device, Printers.advertising(options.get("ad")), -50, 0L);
                // The result is stored in the shadow scanner for later scans and also delivered
                // directly to each callback already registered.
                shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
                for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            case "scanfail" -> {
                // Loops over a copy, so the callback list can change during onScanFailed without
                // disturbing the loop; the token after scanfail is the error code.
                for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                    callback.onScanFailed(Integer.parseInt(parts[1]));
                }
            }
            case "printer" -> {
                // A BLE printer at this address: its GATT service and characteristics.
                List<Object> characteristics = new ArrayList<>();
                // Each of write, write2 and notify, when present, is "uuid/properties";
                // Integer.decode takes decimal or 0x hex, so 0x10 gives 16. They are flattened
                // into uuid and properties pairs for Printers.serve.
                for (String key : new String[]{"write", "write2", "notify"}) {
                    if (!options.containsKey(key)) continue;
                    String[] uuidAndProperties = options.get(key).split("/");
                    characteristics.add(uuidAndProperties[0]);
                    characteristics.add(Integer.decode(uuidAndProperties[1]));
                }
                // Descriptor writes are answered with descriptor=, default 0, while characteristic
                // writes always get GATT_SUCCESS; silent and unreachable count as set whenever
                // they appear.
                Printers.serve(adapter.getRemoteDevice(parts[1]), options.get("service"), Integer.parseInt(options.getOrDefault("descriptor", "0")),
                        BluetoothGatt.GATT_SUCCESS, options.containsKey("silent"), options.containsKey("unreachable"), characteristics.toArray());
            }
            // Simulates the device's GATT link dropping with a successful status.
            case "drop" -> shadowOf(adapter.getRemoteDevice(parts[1])).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            case "socket" -> {
                // What the printer behind the RFCOMM socket has received.
                BluetoothDevice device = adapter.getRemoteDevice(parts[1]);
                // Prints every byte currently available from this device's socket output sink.
                InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
                byte[] received = new byte[sink.available()];
                sink.read(received);
                System.out.println("  socket received: " + show(received));
            }
            case "written" -> {
                ShadowBluetoothDevice device = shadowOf(adapter.getRemoteDevice(parts[1]));
                List<BluetoothGatt> gatts = device.getBluetoothGatts();
                // Reads from the device's most recently created GATT client, printing the bytes
                // last written to it.
                ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
                System.out.println("  printer received: " + show(gatt.getLatestWrittenBytes()));
            }
            case "wait" -> {
                // Advances the main looper's clock by the given milliseconds, running delayed work
                // that falls due, then settles.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
                settle();
            }
            // Takes the activity through pause, stop and destroy.
            case "close" -> controller.pause().stop().destroy();
            default -> System.out.println("  unknown world line");
        }
    }

    private static SigningInfo signing(String hex) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(hex)});
        return info;
    }

    /**
     * "apk a.apk package=p code=3" gives apk="", a.apk="", package=p and code=3. Because equals
     * must be above 0, a token starting with '=' is kept whole as a key, so flags are tested with
     * containsKey.
     */
    private static Map<String, String> options(String[] parts) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String part : parts) {
            int equals = part.indexOf('=');
            if (equals > 0) options.put(part.substring(0, equals), part.substring(equals + 1));
            else options.put(part, "");
        }
        return options;
    }

    /** "quoted text" is a String, bytes:HEX a byte[], key=value pairs a Map, anything else a String. */
    private Object argument(String text) {
        // The checks run in order, so quoted text stays a String even when it contains '='.
        if (text.startsWith("\"") && text.endsWith("\"")) return text.substring(1, text.length() - 1);
        if (text.startsWith("bytes:")) return hex(text.substring(6));
        if (!text.contains("=")) return text;
        Map<String, Object> map = new LinkedHashMap<>();
        // copies=2 cut=true file=cache:a.txt gives copies as Integer 2, cut as Boolean true, and
        // file as the path of a.txt in the cache directory.
        for (String pair : text.split("\\s+")) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (value.startsWith("cache:")) value = new File(app.getCacheDir(), value.substring(6)).getPath();
            map.put(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        return map;
    }

    private static byte[] hex(String text) {
        // Two hex digits per byte, so "0AFF" gives {10, -1}; with an odd count, halving drops the
        // last digit.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String show(Object value) {
        // Byte arrays print in uppercase bytes:HEX, the same form argument reads.
        if (value instanceof byte[] bytes) {
            StringBuilder text = new StringBuilder("bytes:");
            for (byte b : bytes) text.append(String.format("%02X", b));
            return text.toString();
        }
        // Strings are quoted as in the calls file; anything else, null included, goes through
        // String.valueOf.
        if (value instanceof String) return "\"" + value + "\"";
        return String.valueOf(value);
    }
}
