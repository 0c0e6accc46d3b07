/*
 * Receives the outcome of a suspended call: a value, or a failure as kotlin.Result holds it.
 */
package coroutines.context;

public interface Continuation {

    void resumeWith(Object result);
}
