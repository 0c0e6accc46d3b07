/*
 * A call's numeric code, which ResultDispatchTask mode 1 hands to a ResultSink.
 */
package requests;

public final class CallInfo {
    public final int code;

    public CallInfo(int code) {
        this.code = code;
    }
}
