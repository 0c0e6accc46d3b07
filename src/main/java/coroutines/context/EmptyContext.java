/*
 * Context with no elements, shared through the EMPTY instance. Lookups always return null, folding
 * returns the initial value unchanged, combining returns the other context as is, and removing a
 * key returns this same empty context.
 */
package coroutines.context;

import java.io.Serializable;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContextNode, Serializable {

    public static final EmptyContext EMPTY = new EmptyContext();

    @Override
    public CoroutineElement getElement(CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public Object foldAccumulate(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public CoroutineContextNode combineWith(CoroutineContextNode other) {
        Intrinsics.checkNotNullParameter(other, "context");
        return other;
    }

    @Override
    public CoroutineContextNode withoutKey(CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public int hashCode() {
        // Holds nothing, so every instance hashes to the same constant.
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

}
