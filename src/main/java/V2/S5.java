/*
 * The context operations that a single element shares: lookup by key (a), removing a key (b) and
 * combining two contexts (c), where a later element replaces an earlier one of the same key.
 */
package V2;

import coroutines.context.CombinedContext;
import coroutines.context.CoroutineContextNode;
import coroutines.context.CoroutineElement;
import coroutines.context.CoroutineKey;
import coroutines.context.EmptyContext;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class S5 {

    private S5() {
    }

    public static CoroutineElement a(CoroutineElement element, CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return element.getKey().equals(key) ? element : null;
    }

    public static CoroutineContextNode b(CoroutineElement element, CoroutineKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return element.getKey().equals(key) ? EmptyContext.EMPTY : element;
    }

    public static CoroutineContextNode c(CoroutineContextNode context, CoroutineContextNode other) {
        Intrinsics.checkNotNullParameter(other, "context");
        if (other == EmptyContext.EMPTY) return context;
        return (CoroutineContextNode) other.foldAccumulate(context, (accumulated, added) -> {
            CoroutineElement element = (CoroutineElement) added;
            CoroutineContextNode rest = ((CoroutineContextNode) accumulated).withoutKey(element.getKey());
            if (rest == EmptyContext.EMPTY) return element;
            List<CoroutineElement> elements = new ArrayList<>();
            rest.foldAccumulate(elements, (list, kept) -> {
                elements.add((CoroutineElement) kept);
                return list;
            });
            elements.add(element);
            return new CombinedContext(elements);
        });
    }
}
