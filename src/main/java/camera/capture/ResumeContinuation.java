/*
 * Continuation frame for a suspending call in owner. Resuming stores the incoming result, sets the
 * high bit of label, and calls owner's g again with this frame, so that the call can continue from
 * the saved state.
 */
package camera.capture;

import h4.z_2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {

    public final z_2 owner;

    public Object result;
    public int label;

    public ResumeContinuation(final z_2 owner, final Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // high bit marks this continuation as being resumed
        this.label = this.label | Integer.MIN_VALUE;
        return owner.g(null, this);
    }
}
