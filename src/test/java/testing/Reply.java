package testing;

import io.flutter.plugin.common.MethodChannel;

/** Records what a channel call was answered with, as the Dart side would see it. */
public final class Reply implements MethodChannel.Result {
    public int answers;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    @Override public void success(Object result) { answers++; value = result; }
    @Override public void error(String errorCode, String errorMessage, Object errorDetails) { answers++; code = errorCode; message = errorMessage; }
    @Override public void notImplemented() { answers++; notImplemented = true; }
}
