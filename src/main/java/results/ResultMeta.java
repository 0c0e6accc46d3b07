/*
 * A call's result metadata, as ResultDispatchTask mode 1 passes it to a ResultSink.
 */
package results;

public class ResultMeta {
}
