/*
 * Checks that a downloaded APK is a genuine newer build of the running app, then hands it to the
 * system package installer. installDownloadedApk first confines the file to the cache's
 * app_updates directory. It then reads the archive's package info and compares it with the
 * installed package: same package name, the expected version name, a strictly higher version code,
 * and a signer accepted by hasTrustedSignature. Only after all checks pass does it ask for the
 * install-permission screen or launch the installer.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import app.channel.UpdateException;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

public final class ApkInstaller {

    /**
     * Serves both as the Context for package queries and as the launcher for the settings and
     * installer screens.
     */
    public final Activity activity;

    public ApkInstaller(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        this.activity = activity;
    }

    public ApkInstaller(Activity activity, boolean distribution) {
        this.activity = activity;
    }

    /**
     * Returns "permissionRequired" when the user must first allow installs, so the caller has to
     * call again afterwards, or "installerOpened"; any failed check throws UpdateException
     * instead.
     */
    public String installDownloadedApk(String path, String expectedVersionName)
            throws PackageManager.NameNotFoundException, IOException,
            UpdateException {

        Activity activity = this.activity;
        Context context = activity;

        // Both sides are canonicalised so that a path such as app_updates/../other.apk resolves
        // outside the directory and fails the parent comparison.
        File updateDirectory = new File(activity.getCacheDir(), "app_updates").getCanonicalFile();
        File apk = new File(path).getCanonicalFile();
        if (!Intrinsics.areEqual(apk.getParentFile(), updateDirectory)
                || !apk.isFile() || apk.length() == 0L) {
            throw new UpdateException("Update file is unavailable");
        }

        PackageManager pm = context.getPackageManager();

        // The flag must match the field hasTrustedSignature reads: signingInfo from API 28, the
        // older signatures array before that.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo updatePackage = pm.getPackageArchiveInfo(apk.getPath(), flags);
        if (updatePackage == null) {
            throw new UpdateException("APK could not be read");
        }
        PackageInfo currentPackage = pm.getPackageInfo(context.getPackageName(), flags);
        // A strict comparison rejects reinstalling the same build: installed 41 and update 41
        // fails, while update 42 passes.
        if (!Intrinsics.areEqual(updatePackage.packageName, context.getPackageName())
                || !Intrinsics.areEqual(updatePackage.versionName, expectedVersionName)
                || getVersionCode(updatePackage) <= getVersionCode(currentPackage)) {
            throw new UpdateException(
                    "APK package, version or signing identity does not match");
        }
        Intrinsics.checkNotNull(currentPackage);
        if (!hasTrustedSignature(currentPackage, updatePackage)) {
            throw new UpdateException(
                    "APK package, version or signing identity does not match");
        }

        // canRequestPackageInstalls exists only from API 26; on older releases this step is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            Uri settings = Uri.parse("package:" + context.getPackageName());
            activity.startActivity(
                    new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            settings));
            return "permissionRequired";
        }

        // The authority must match a FileProvider the app registers for this directory.
        Uri uri = FileProvider.getUriForFile(
                activity, context.getPackageName() + ".app_updates", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // Without this grant the installer could not open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
        return "installerOpened";
    }

    // The update must be signed by the installed app's signer or a signer in its rotation history.
    @RequiresApi(Build.VERSION_CODES.P)
    private static boolean hasTrustedSigningInfo(PackageInfo installed, PackageInfo update) {
        // With a single signer on each side, key rotation is accepted. For example, if the
        // installed app is signed by A and the update by B with history [A, B], the check passes
        // because A appears in the history. With multiple signers on either side, the two signer
        // sets must be exactly equal.
        SigningInfo currentSigning = installed.signingInfo;
        SigningInfo updateSigning = update.signingInfo;
        if (currentSigning == null || updateSigning == null) {
            return false;
        }
        Signature[] currentSigners = currentSigning.getApkContentsSigners();
        if (currentSigners == null || currentSigners.length == 0) {
            return false;
        }
        if (currentSigning.hasMultipleSigners() || updateSigning.hasMultipleSigners()) {
            Signature[] updateSigners = updateSigning.getApkContentsSigners();
            // When the update reports no signers, equals(null) on a set is false, so the check
            // fails.
            return ArraysKt
                    .toSet(currentSigners)
                    .equals(updateSigners != null ? ArraysKt.toSet(updateSigners) : null);
        }
        Signature[] history = updateSigning.getSigningCertificateHistory();
        if (history == null) {
            return false;
        }
        if (currentSigners.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        if (currentSigners.length != 1) {
            throw new IllegalArgumentException("Array has more than one element.");
        }
        return ArraysKt.contains(history, currentSigners[0]);
    }

    @SuppressWarnings("deprecation")
    private static boolean hasTrustedSignature(PackageInfo installed, PackageInfo update) {
        // Before API 28 there is no rotation history, so the installed and update signature sets
        // must match exactly; a null or empty installed array is rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return hasTrustedSigningInfo(installed, update);
        }

        Signature[] currentSignatures = installed.signatures;
        Signature[] updateSignatures = update.signatures;
        return currentSignatures != null
                && currentSignatures.length != 0
                && ArraysKt
                        .toSet(currentSignatures)
                        .equals(updateSignatures != null ? ArraysKt.toSet(updateSignatures) : null);
    }

    @SuppressWarnings("deprecation")
    private static long getVersionCode(PackageInfo info) {
        // getLongVersionCode includes versionCodeMajor in the upper 32 bits, so it orders builds
        // correctly where the int field cannot.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }
}
