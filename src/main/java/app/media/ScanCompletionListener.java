/*
 * Receives MediaScannerConnection completion callbacks and reports them to the request's
 * MediaStore. In mode 0, a PendingScanResult lets the store's pathResolver choose a final
 * location; if that location differs from the scanned path, the scanned file is deleted. Any other
 * mode passes the scanned path through unchanged.
 */
package app.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class ScanCompletionListener
        implements MediaScannerConnection.OnScanCompletedListener {

    public final ScanRequest request;

    public ScanCompletionListener(ScanRequest request) {
        this.request = request;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        MediaStore store = this.request.store;
        switch (this.request.mode) {
            case 0:
                String resolvedPath = path;
                PendingScanResult result;
                // Only the snapshot of the pending result is taken under store.lock; resolving,
                // deleting and notifying run outside it.
                synchronized (store.lock) {
                    result = store.resultHolder != null
                            ? (PendingScanResult) store.resultHolder.value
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
