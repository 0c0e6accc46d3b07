/*
 * A context element: a context of its own that holds just itself under its key.
 */
package coroutines.context;

public interface CoroutineElement extends CoroutineContextNode {

    CoroutineKey getKey();
}
