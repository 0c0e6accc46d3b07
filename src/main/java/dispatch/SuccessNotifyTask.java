/*
 * Answers a reply with success and no value.
 */
package dispatch;

import io.flutter.plugin.common.MethodChannel;

/**
 * Completes a channel reply with a null success value when run, so the answer can be posted to
 * another thread.
 */
public final class SuccessNotifyTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result callback;

    public SuccessNotifyTask(int mode, MethodChannel.Result callback) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Answers the reply once each time the task runs.
        callback.success(null);
    }
}
