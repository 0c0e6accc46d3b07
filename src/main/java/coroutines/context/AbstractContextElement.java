/*
 * Base for a coroutine context element that acts as its own single-entry context. It stores its
 * key and delegates lookup, combining and key removal to S5 helpers, passing itself along.
 */
package coroutines.context;

import V2.S5;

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
        return S5.a(this, key);
    }

    @Override
    public final Object foldAccumulate(Object initial, Function2 operation) {
        // Folding a single element applies the operation exactly once, to the initial value and
        // this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContextNode combineWith(CoroutineContextNode other) {
        return S5.c(this, other);
    }

    @Override
    public CoroutineContextNode withoutKey(CoroutineKey key) {
        return S5.b(this, key);
    }

}
