/*
 * Identifies one kind of context element; a context holds at most one element a key.
 */
package coroutines.context;

public interface CoroutineKey {
}
