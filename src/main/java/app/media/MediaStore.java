/*
 * Starts media scans and hands each scanned file's final path to the listener its caller gives.
 * While a result is pending, scan keeps it in resultHolder, so that a mode 0 completion lets the
 * pathResolver choose where the file ends up.
 */
package app.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.function.Consumer;

public final class MediaStore {

    public interface PathResolver {
        String resolvePath(String scannedPath, String path, String mimeType, int modified);
    }

    public static final class Holder {
        public Object value;
    }

    public final Object lock = new Object();
    public Holder resultHolder;
    public final PathResolver pathResolver;
    private final Consumer<String> listener;

    public MediaStore(PathResolver pathResolver, Consumer<String> listener) {
        this.pathResolver = pathResolver;
        this.listener = listener;
    }

    public void scan(Context context, String path, String mimeType, PendingScanResult pending, int mode) {
        synchronized (lock) {
            if (pending == null) {
                resultHolder = null;
            } else {
                resultHolder = new Holder();
                resultHolder.value = pending;
            }
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType},
                new ScanCompletionListener(new ScanRequest(this, mode)));
    }

    public void notifyScanned(String path) {
        listener.accept(path);
    }
}
