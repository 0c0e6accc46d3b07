/*
 * Operations every coroutine context provides: lookup by key, folding over elements, combining
 * with another context, and removing a key.
 */
package coroutines.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContextNode {

    CoroutineElement getElement(CoroutineKey key);

    Object foldAccumulate(Object initial, Function2 operation);

    CoroutineContextNode combineWith(CoroutineContextNode other);

    CoroutineContextNode withoutKey(CoroutineKey key);
    
}
