/*
 * Receives MediaScannerConnection completion callbacks and reports them to the request's
 * MediaStore. In mode 0, a pending ScanResult2 lets the store's pathResolver choose a final
 * location; if that location differs from the scanned path, the scanned file is deleted. Any other
 * mode passes the scanned path through unchanged.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class ScanCompletionListener
        implements MediaScannerConnection.OnScanCompletedListener {

    public final ScanRequest task;

    public ScanCompletionListener(ScanRequest task) {
        this.task = task;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        ScanRequest task = this.task;
        MediaStore store = task.store;
        switch (task.mode) {
            case 0:
                String resolvedPath = path;
                ScanResult2 result;
                // Only the snapshot of the pending result is taken under store.lock; resolving,
                // deleting and notifying run outside it.
                synchronized (store.lock) {
                    result = store.resultHolder != null
                            ? (ScanResult2) store.resultHolder.value
                            : null;
                }
                if (result != null) {
                    resolvedPath = store.pathResolver.resolvePath(path,
                            result.path,
                            result.mimeType,
                            (int) result.modified);
                    // The resolver stored the file elsewhere; drop the scanned original.
                    if (resolvedPath != null && !resolvedPath.equals(path)) {
                        new File(path).delete();
                    }
                }

                // Receives the scanned path when no result is pending, and null if the resolver
                // returned null.
                store.notifyScanned(resolvedPath);
                return;
            default:
                store.notifyScanned(path);
                return;
        }
    }
}
