/*
 * Receives a call's code with its result data and metadata.
 */
package results;

public interface ResultSink {
    void deliver(int code, ResultData data, ResultMeta meta);
}
