/*
 * Exercises the app and notification channels that MainActivity registers, dispatching method
 * calls through the engine and checking each answer and each intent the activity starts. start
 * creates an app_updates folder in the cache, turns install permission off and gives the installed
 * package a signer. apk writes a small file and registers package archive info for its path, so
 * the update checks see the package name, version, version code and signer each test picks. call
 * asserts that every call is answered exactly once.
 */
package com.example.call_number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import testing.Reply;

/** The app channel and the notification channel, as MainActivity registers them. */
@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    /**
     * These names must match the channels MainActivity registers.
     */
    private static final String APP = "com.example.call_number/app";
    private static final String NOTIFICATIONS = "com.example.call_number/notifications";

    private MainActivity activity;
    private DartExecutor dart;
    private File updates;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Updates are accepted only inside this folder, as the outside and escaping cases show.
        updates = new File(activity.getCacheDir(), "app_updates");
        updates.mkdirs();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The installed app's signer, which update signers are compared against.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing("a1b2");
    }

    private Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        dart.dispatch(channel, new MethodCall(method, arguments), reply);
        // No idling happens here, so every handler path checked must answer during dispatch
        // itself.
        assertEquals(1, reply.answers);
        return reply;
    }

    /**
     * Builds signing info with one current signer and, if any are given, a signer history.
     */
    private static SigningInfo signing(String signer, String... history) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
        if (history.length > 0) {
            Signature[] past = new Signature[history.length];
            for (int i = 0; i < past.length; i++) past[i] = new Signature(history[i]);
            shadowOf(info).setPastSigningCertificates(past);
        }
        return info;
    }

    private String apk(File folder, String name, String packageName, String version, long code, SigningInfo signer) throws Exception {
        File file = new File(folder, name);
        // The file must exist and not be empty; its package details come from the archive info
        // registered below.
        Files.write(file.toPath(), new byte[]{'P', 'K'});
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.setLongVersionCode(code);
        info.signingInfo = signer;
        // Registered by path, so looking up this file's archive returns info.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file.getPath();
    }

    private Reply install(String path, String version) {
        // Leaves out a null path or version, so the missing-argument cases can be tested.
        return call(APP, "installUpdate", path == null ? Map.of("version", version) : version == null ? Map.of("path", path) : Map.of("path", path, "version", version));
    }

    @Test
    public void installUpdateAsksForInstallsThenOpensTheInstaller() throws Exception {
        String path = apk(updates, "update.apk", "com.example.call_number", "1.0.1", 2, signing("a1b2"));
        // Without install permission the call answers permissionRequired and opens the
        // unknown-sources settings for this package.
        assertEquals("permissionRequired", install(path, "1.0.1").value);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.call_number", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With permission, the installer opens on a content URI for the file under the app_updates
        // authority, with read access granted.
        assertEquals("installerOpened", install(path, "1.0.1").value);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.example.call_number.app_updates/app_updates/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installUpdateAcceptsASignerWhoseHistoryHoldsTheInstalledOne() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The current signer c3d4 differs from the installed a1b2, but its history includes a1b2,
        // so the update passes.
        String path = apk(updates, "rotated.apk", "com.example.call_number", "1.0.1", 2, signing("c3d4", "a1b2", "c3d4"));
        assertEquals("installerOpened", install(path, "1.0.1").value);
    }

    @Test
    public void installUpdateRejectsFilesThatFailACheck() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String outside = apk(activity.getCacheDir(), "outside.apk", "com.example.call_number", "1.0.1", 2, signing("a1b2"));
        // Starts with the updates path yet resolves outside that folder.
        String escaping = updates.getPath() + "/../outside.apk";
        File empty = new File(updates, "empty.apk");
        empty.createNewFile();
        String unreadable = new File(updates, "unreadable.apk").getPath();
        Files.write(new File(unreadable).toPath(), new byte[]{1});
        // Version code 1 equals the installed build number, and such an update is rejected; the
        // valid cases use 2.
        String sameCode = apk(updates, "same.apk", "com.example.call_number", "1.0.1", 1, signing("a1b2"));
        // The version name differs from the version argument.
        String otherVersion = apk(updates, "version.apk", "com.example.call_number", "1.0.2", 2, signing("a1b2"));
        String otherPackage = apk(updates, "package.apk", "com.example.other", "1.0.1", 2, signing("a1b2"));
        String foreign = apk(updates, "foreign.apk", "com.example.call_number", "1.0.1", 2, signing("c3d4"));
        // No signing info at all.
        String unsigned = apk(updates, "unsigned.apk", "com.example.call_number", "1.0.1", 2, null);
        for (String path : new String[]{outside, escaping, empty.getPath(), unreadable, sameCode, otherVersion, otherPackage, foreign, unsigned}) {
            // The path serves as the assertion message, naming the case that failed.
            assertEquals(path, "invalid_apk", install(path, "1.0.1").code);
        }
        // A missing path or version gets app_info rather than invalid_apk.
        assertEquals("app_info", install(null, "1.0.1").code);
        assertEquals("app_info", install(sameCode, null).code);
        // No rejected call may open the installer or the settings.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheTextThroughAChooser() {
        for (String method : new String[]{"shareApp", "shareWebsite"}) {
            // Share takes the text as the bare argument; a map argument gets app_info.
            assertNull(call(APP, method, "https://example.com/app").code);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("https://example.com/app", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("app_info", call(APP, method, Map.of("text", "x")).code);
        }
    }

    @Test
    public void openWebsiteAndDownloadViewTheAddress() {
        assertNull(call(APP, "openWebsite", "https://example.com/").code);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://example.com/", website.getDataString());
        // openWebsite needs an address string.
        assertEquals("app_info", call(APP, "openWebsite", null).code);
        // openAndroidDownload takes no argument and views an address as well.
        assertNull(call(APP, "openAndroidDownload", null).code);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void getVersionReadsThePackageInfo() {
        // Read from the package info Robolectric builds for the test app.
        assertEquals(Map.of("version", "1.0.0", "buildNumber", "1"), call(APP, "getVersion", null).value);
    }

    @Test
    public void canInstallUpdatesFollowsTheInstallPermission() {
        // canInstallUpdates follows the package manager's answer.
        assertEquals(false, call(APP, "canInstallUpdates", null).value);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call(APP, "canInstallUpdates", null).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call(APP, "unknown", null).notImplemented);
        // getVersion belongs to the app channel; the notification channel does not answer it.
        assertTrue(call(NOTIFICATIONS, "getVersion", null).notImplemented);
    }

    @Test
    public void notificationRequestAsksForThePermission() {
        // request answers with a null success and asks for POST_NOTIFICATIONS.
        Reply reply = call(NOTIFICATIONS, "request", null);
        assertNull(reply.value);
        assertNull(reply.code);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code used for the notification permission request.
        assertEquals(2201, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }
}
