/*
 * Fails the reply with connect_failed for mode 0 and write_failed for any other mode, using the
 * exception's message as the error text.
 */
package ble;

import io.flutter.plugin.common.MethodChannel;

public final class FailureNotifyTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;
    public final Exception error;

    public FailureNotifyTask(MethodChannel.Result callback, Exception error, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // getMessage() may return null, in which case the error carries no message text.
                this.callback.error("connect_failed", this.error.getMessage(), null);
                return;
            default:
                this.callback.error("write_failed", this.error.getMessage(), null);
                return;
        }
    }
}
