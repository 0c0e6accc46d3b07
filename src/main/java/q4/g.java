/*
 * Base of a suspend lambda of the given arity: h builds a fresh frame bound to a completion.
 */
package q4;

import coroutines.context.Continuation;

public abstract class g extends c_2 {

    public final int arity;

    public g(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    public abstract Continuation h(Object value, Continuation completion);
}
