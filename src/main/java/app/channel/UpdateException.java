/*
 * Thrown when a downloaded update fails one of ApkInstaller's checks; the app channel answers it
 * with invalid_apk and this message.
 */
package app.channel;

public final class UpdateException extends Exception {

    public UpdateException(String message) {
        super(message);
    }
}
