/*
 * One scan started by a MediaStore; mode 0 lets the store's pending result choose the final path.
 */
package app.media;

public final class ScanRequest {
    public final MediaStore store;
    public final int mode;

    public ScanRequest(MediaStore store, int mode) {
        this.store = store;
        this.mode = mode;
    }
}
