/*
 * The context operations that a single element shares: lookup by key, removing a key and
 * combining two contexts, where a later element replaces an earlier one of the same key.
 */
package coroutines.context;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Static helpers for a lone element's lookup and removal, and for combining any two contexts.
 */
public final class ContextOperations {

    private ContextOperations() {
    }

    public static CoroutineElement getElement(CoroutineElement element, CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A lone element answers a lookup only for its own key, and null for any other.
        return element.getKey().equals(key) ? element : null;
    }

    public static CoroutineContextNode withoutKey(CoroutineElement element, CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Removing its own key leaves the shared empty context; removing any other key returns the
        // element unchanged.
        return element.getKey().equals(key) ? EmptyContext.EMPTY : element;
    }

    public static CoroutineContextNode combine(CoroutineContextNode context, CoroutineContextNode other) {
        Intrinsics.checkNotNullParameter(other, "context");
        // An identity check against the shared empty instance, so adding nothing returns the left
        // context itself.
        if (other == EmptyContext.EMPTY) return context;
        // Folds other's elements onto context one at a time: each drops any element with its key,
        // then goes last, so [A1, B] plus [A2] gives [B, A2].
        return (CoroutineContextNode) other.foldAccumulate(context, (accumulated, added) -> {
            CoroutineElement element = (CoroutineElement) added;
            CoroutineContextNode rest = ((CoroutineContextNode) accumulated).withoutKey(element.getKey());
            // Nothing else is left, so the element stands alone instead of in a one-item list.
            if (rest == EmptyContext.EMPTY) return element;
            List<CoroutineElement> elements = new ArrayList<>();
            // Copies the remaining elements in their current order before the new one is added.
            rest.foldAccumulate(elements, (list, kept) -> {
                elements.add((CoroutineElement) kept);
                return list;
            });
            elements.add(element);
            return new CombinedContext(elements);
        });
    }
}
