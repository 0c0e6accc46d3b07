/*
 * Answers platform-channel method calls for the main activity, with caseIndex choosing between two
 * handlers. Index 0 dispatches on the call's method name to install a downloaded APK, share text,
 * open a web address, report the app version or check the install permission, and turns thrown
 * exceptions into error replies. Any other index handles only a request for notification
 * permission. Method names that are unknown fall through to reply's notImplemented.
 */
package app.channel;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import app.media.ApkInstaller;

import com.example.call_number.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PluginMethodHandler
    implements MethodCallHandler  {

    /**
     * 0 selects the app-method handler; every other value selects the notification-permission
     * handler.
     */
    public final int caseIndex;

    public final MainActivity activity;


    @Override
    public final void onMethodCall(final MethodCall call, final Result reply) {
        switch (caseIndex) {
            case 0 -> {
                Intrinsics.checkNotNullParameter(call, "call");
                // The raw arguments are read once; the share and open cases need them to be a
                // single String.
                final Object arguments = call.arguments;
                // The try covers every case: an UpdateException gets the invalid_apk error code
                // with its message, and any other exception gets app_info, so the more specific
                // handler has to stay first.
                try {
                    String text;
                    final String method = call.method;
                    if (method != null) {
                        Object obj;
                        // Switches on the string hash first, then each case confirms the name with
                        // equals; a hash match on a different name breaks out to the same reply as
                        // an unknown method.
                        switch (method.hashCode()) {
                            case -1618384316:
                                if (!method.equals("installUpdate")) break;

                                final Object path = call.argument("path");
                                // A missing path or version throws IllegalArgumentException, which
                                // the general catch turns into an app_info error reply.
                                if (path == null) throw new IllegalArgumentException("Required value was null.");

                                final String pathString = (String)path;
                                obj = call.argument("version");
                                if (obj == null) throw new IllegalArgumentException("Required value was null.");

                                text = (String)obj;
                                text = (new ApkInstaller(activity)).installDownloadedApk(pathString, text);
                                reply.success(text);
                                return;

                            case -743788094:
                                if (!method.equals("shareApp")) break;

                                text = null;
                                if (arguments instanceof String) {
                                    text = (String)arguments;
                                }

                                // A non-String or null argument leaves text null, and the check
                                // below then throws, which ends in an app_info error; otherwise
                                // the send chooser is started and text is set to the chooser
                                // title, which lets that check pass.
                                if (text == null) {
                                    text = null;
                                } else {
                                    final Intent sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", text);
                                    activity.startActivity(Intent.createChooser(sendIntent, "分享示例应用"));
                                    text = "分享示例应用";
                                }

                                if (text == null) throw new IllegalArgumentException("Required value was null.");

                                reply.success(null);
                                return;

                            case 806117308:
                                if (!method.equals("shareWebsite")) break;

                                // Same flow as shareApp: the String argument is sent through the
                                // same chooser, and a missing argument ends in an app_info error.
                                text = null;
                                if (arguments instanceof String) {
                                    text = (String)arguments;
                                }

                                if (text == null) {
                                    text = null;
                                } else {
                                    final Intent intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                    activity.startActivity(Intent.createChooser(intent, "分享示例应用"));
                                    text = "分享示例应用";
                                }

                                if (text != null) reply.success(null); else throw new IllegalArgumentException("Required value was null.");

                                return;

                                case 1027508977:
                                    if (!method.equals("openWebsite")) break;

                                    if (arguments instanceof String) {
                                        text = (String)arguments;
                                    } else {
                                        text = null;
                                    }

                                    if (text != null) {
                                        // The argument is parsed as a URI for an ACTION_VIEW
                                        // intent; if no activity can handle it, startActivity
                                        // throws ActivityNotFoundException and the general catch
                                        // replies with app_info.
                                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(text)));
                                        reply.success(null);
                                    } else {
                                        throw new IllegalArgumentException("Required value was null.");
                                    }
                                    return;

                                case 1388468386:
                                    if (!method.equals("getVersion")) break;


                                    // getPackageInfo can throw NameNotFoundException, which the
                                    // general catch handles.
                                    final PackageInfo packageInfo = activity
                                            .getPackageManager()
                                            .getPackageInfo(this.activity.getPackageName(), 0);

                                    // getLongVersionCode exists only from API 28, so older levels
                                    // use the int versionCode. Either way buildNumber is sent as a
                                    // string: a versionCode of 42 becomes "42".
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        final String longString = String.valueOf(packageInfo.getLongVersionCode());
                                        reply.success(MapsKt.mapOf(new Pair[]{
                                                new Pair("version", packageInfo.versionName),
                                                new Pair("buildNumber", longString)}));
                                    } else {
                                        String intString = String.valueOf(packageInfo.versionCode);
                                        reply.success(
                                                MapsKt.mapOf(new Pair[]{
                                                        new Pair("version", packageInfo.versionName),
                                                        new Pair("buildNumber", intString)}));
                                    }

                                    return;
                                case 1546141343:
                                    if (!method.equals("canInstallUpdates")) break;


                                    Intrinsics.checkNotNullParameter(activity, "activity");
                                    boolean canInstall;
                                    // Below API 26 there is no per-app install permission to
                                    // check, so the answer is always true; from 26 on it follows
                                    // canRequestPackageInstalls.
                                    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                                        canInstall = false;
                                    } else {
                                        canInstall = true;
                                    }

                                    reply.success(canInstall);
                                    return;
                                case 1739290733:
                                    if (!method.equals("openAndroidDownload")) break;

                                    // Opens a fixed download page in whichever app handles VIEW
                                    // for that address.
                                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.pgyer.com/sampleapp")));
                                    reply.success(null);
                                    return;
                            }
                        }
                        reply.notImplemented();
                        return;
                } catch (UpdateException updateException) {
                    reply.error("invalid_apk", updateException.getMessage(), null);
                    return;
                } catch (Exception e) {
                    reply.error("app_info", e.getMessage(), null);
                    return;
                }
            }
            default -> {
                Intrinsics.checkNotNullParameter(call, "call");
                // Only the method name request is handled here; anything else goes to reply's notImplemented.
                if (Intrinsics.areEqual(call.method, "request")) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older levels
                    // skip the prompt. The reply is sent at once with null, before the user
                    // answers, and 2201 is the request code the activity gets back with the
                    // result.
                    if (Build.VERSION.SDK_INT >= 33) {
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 2201);
                    }
                    reply.success(null);
                } else {
                    reply.notImplemented();
                }
            }
        }
    }

    public PluginMethodHandler(MainActivity activity, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }
}
