/*
 * A context of two or more elements with distinct keys, in the order they were added.
 */
package coroutines.context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;

/**
 * Keeps its elements in a list that every operation walks front to back, so lookup, fold and
 * removal all follow insertion order.
 */
public final class CombinedContext implements CoroutineContextNode {

    /**
     * Stored as given, not copied. withoutKey never builds one from fewer than two elements,
     * returning the empty context or a bare element instead.
     */
    public final List<CoroutineElement> elements;

    public CombinedContext(List<CoroutineElement> elements) {
        this.elements = elements;
    }

    @Override
    public CoroutineElement getElement(CoroutineKey key) {
        for (CoroutineElement element : elements) {
            // Keys compare with equals, and the first match wins.
            if (element.getKey().equals(key)) return element;
        }
        // Null means no element has this key.
        return null;
    }

    @Override
    public Object foldAccumulate(Object initial, Function2 operation) {
        Object accumulated = initial;
        for (CoroutineElement element : elements) {
            // Each step feeds in the previous result, so for [a, b] this returns
            // operation(operation(initial, a), b).
            accumulated = operation.invoke(accumulated, element);
        }
        return accumulated;
    }

    @Override
    public CoroutineContextNode combineWith(CoroutineContextNode other) {
        return ContextOperations.combine(this, other);
    }

    @Override
    public CoroutineContextNode withoutKey(CoroutineKey key) {
        List<CoroutineElement> rest = new ArrayList<>();
        for (CoroutineElement element : elements) {
            if (!element.getKey().equals(key)) rest.add(element);
        }
        // Returning this when nothing was removed lets callers spot an unchanged context by
        // identity.
        if (rest.size() == elements.size()) return this;
        if (rest.isEmpty()) return EmptyContext.EMPTY;
        // A single survivor is returned bare; for example, removing B from [A, B] gives element A
        // itself.
        return rest.size() == 1 ? rest.get(0) : new CombinedContext(rest);
    }
}
