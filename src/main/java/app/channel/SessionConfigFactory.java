/*
 * Wraps the camera2 SessionConfiguration constructor, which needs API 28, so that callers can pass
 * the session type, outputs, executor and callback in one static call.
 */
package app.channel;

import android.hardware.camera2.params.SessionConfiguration;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import android.hardware.camera2.CameraCaptureSession;

public abstract class SessionConfigFactory {

    public static SessionConfiguration createSessionConfiguration(
            final int sessionType,
            final ArrayList outputs,
            final Executor executor,
            final CameraCaptureSession.StateCallback callback
    ) {
        return new SessionConfiguration(
                sessionType, outputs, executor, callback
        );
    }

}
