/*
 * Two-argument suspend lambda that reports SESSION_ERROR_SURFACE_NEEDS_RESET to the session's f
 * callback and then finishes with m_2.a. If the session or its callback is null, it does nothing
 * except return that value. Each run gets its own instance bound to a continuation.
 */
package camera.capture;

import coroutines.context.Continuation;

import G4.x_2;

import K.B0_2;
import K.C0_2;
import K.E0_2;

import V2.J5;

import k4.m_2;

import q4.g;

import x4.p_2;

public final class SessionResetAction extends g implements p_2 {

    public final E0_2 session;

    public SessionResetAction(final E0_2 session, final Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Object f(final Object p1, final Object p2) {
        // h builds a fresh instance bound to the given continuation, and that instance's body is
        // run at once with m_2.a as its input.
        return ((SessionResetAction) this.h((x_2) p1, (Continuation) p2)).j(m_2.a);
    }

    @Override
    public final Continuation h(final Object p1, final Continuation completion) {
        return new SessionResetAction(this.session, completion);
    }

    @Override
    public final Object j(final Object result) {
        J5.b(result);
        B0_2 callback;
        if (this.session != null) {
            callback = this.session.f;
            if (callback != null) {
                callback.a(this.session, C0_2.SESSION_ERROR_SURFACE_NEEDS_RESET);
            }
        }
        return m_2.a;
    }
}
