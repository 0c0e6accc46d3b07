/*
 * Two-argument suspend lambda that reports SESSION_ERROR_SURFACE_NEEDS_RESET to the session's f
 * callback and then finishes with Unit. If the session or its callback is null, it does nothing
 * except return Unit. Each run gets its own instance bound to a continuation.
 */
package camera.capture;

import coroutines.context.Continuation;

import kotlinx.coroutines.CoroutineScope;

import K.B0_2;
import K.C0_2;
import K.E0_2;

import kotlin.ResultKt;
import kotlin.Unit;

import q4.g;

import kotlin.jvm.functions.Function2;

public final class SessionResetAction extends g implements Function2 {

    public final E0_2 session;

    public SessionResetAction(final E0_2 session, final Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Object invoke(final Object p1, final Object p2) {
        // h builds a fresh instance bound to the given continuation, and that instance's body is
        // run at once with Unit as its input.
        return ((SessionResetAction) this.h((CoroutineScope) p1, (Continuation) p2)).j(Unit.INSTANCE);
    }

    @Override
    public final Continuation h(final Object p1, final Continuation completion) {
        return new SessionResetAction(this.session, completion);
    }

    @Override
    public final Object j(final Object result) {
        ResultKt.throwOnFailure(result);
        B0_2 callback;
        if (this.session != null) {
            callback = this.session.f;
            if (callback != null) {
                callback.a(this.session, C0_2.SESSION_ERROR_SURFACE_NEEDS_RESET);
            }
        }
        return Unit.INSTANCE;
    }
}
