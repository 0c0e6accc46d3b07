/*
 * Two-argument suspend lambda that reports SESSION_ERROR_SURFACE_NEEDS_RESET to the session's error
 * listener and then finishes with Unit. If the session or its listener is null, it does nothing
 * except return Unit. Each run gets its own instance bound to a continuation.
 */
package camera.capture;

import kotlinx.coroutines.CoroutineScope;

import androidx.camera.core.impl.SessionConfig;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

public final class SessionResetAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final SessionConfig session;

    public SessionResetAction(final SessionConfig session, final Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Object invoke(final Object p1, final Object p2) {
        // create builds a fresh instance bound to the given continuation, and that instance's body is
        // run at once with Unit as its input.
        return ((SessionResetAction) this.create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Object p1, final Continuation completion) {
        return new SessionResetAction(this.session, completion);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        ResultKt.throwOnFailure(result);
        SessionConfig.ErrorListener callback;
        if (this.session != null) {
            callback = this.session.getErrorListener();
            if (callback != null) {
                callback.onError(this.session, SessionConfig.SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET);
            }
        }
        return Unit.INSTANCE;
    }
}
