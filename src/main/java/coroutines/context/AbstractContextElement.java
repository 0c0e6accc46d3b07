/*
 * Base for a coroutine context element that acts as its own single-entry context. It stores its
 * key and delegates lookup, combining and key removal to ContextOperations, passing itself along.
 */
package coroutines.context;

import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements CoroutineElement {

    public final CoroutineKey key;

    public AbstractContextElement(CoroutineKey key) {
        this.key = key;
    }

    @Override
    public final CoroutineKey getKey() {
        return this.key;
    }

    @Override
    public CoroutineElement getElement(CoroutineKey key) {
        return ContextOperations.getElement(this, key);
    }

    @Override
    public final Object foldAccumulate(Object initial, Function2 operation) {
        // Folding a single element applies the operation exactly once, to the initial value and
        // this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContextNode combineWith(CoroutineContextNode other) {
        return ContextOperations.combine(this, other);
    }

    @Override
    public CoroutineContextNode withoutKey(CoroutineKey key) {
        return ContextOperations.withoutKey(this, key);
    }

}
