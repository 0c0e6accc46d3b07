/*
 * A pending media result: where it should end up, its MIME type and its modification time.
 */
package app.media;

public final class PendingScanResult {
    public final String path;
    public final String mimeType;
    public final long modified;

    public PendingScanResult(String path, String mimeType, long modified) {
        this.path = path;
        this.mimeType = mimeType;
        this.modified = modified;
    }
}
