/*
 * A call's result data, as ResultDispatchTask mode 1 passes it to a ResultSink.
 */
package results;

public class ResultData {
}
