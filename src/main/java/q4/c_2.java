/*
 * Base of a continuation frame: resuming runs the frame's body j and hands what it returns, or
 * what it threw as a failure, to the completion; a body that suspends again hands nothing yet.
 */
package q4;

import coroutines.context.Continuation;

import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public abstract class c_2 implements Continuation {

    public final Continuation completion;

    public c_2(Continuation completion) {
        this.completion = completion;
    }

    public abstract Object j(Object result);

    @Override
    public final void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = j(result);
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return;
        } catch (Throwable error) {
            outcome = ResultKt.createFailure(error);
        }
        completion.resumeWith(outcome);
    }
}
