/*
 * Wraps the camera2 SessionConfiguration constructor, which needs API 28, so that callers can pass
 * the session type, outputs, executor and callback in one static call.
 */
package app.channel;

import android.hardware.camera2.params.SessionConfiguration;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import y.m_2;

public abstract class SessionConfigFactory {

    public static SessionConfiguration createSessionConfiguration(
            final int sessionType,
            final ArrayList outputs,
            final Executor executor,
            final m_2 callback
    ) {
        return new SessionConfiguration(
                sessionType, outputs, executor, callback
        );
    }

}
