/*
 * Stand-in for the Flutter embedding's DartExecutor, the engine's BinaryMessenger. No Dart code runs
 * here: whoever plays the Dart side delivers calls with dispatch and receives the platform's calls
 * through the handler it sets with setDartHandler.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private MethodChannel.MethodCallHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartHandler != null) dartHandler.onMethodCall(call, result);
        else if (result != null) result.notImplemented();
    }

    /** Sets what receives the platform's calls, with a null result when no reply is wanted. */
    public void setDartHandler(MethodChannel.MethodCallHandler handler) {
        dartHandler = handler;
    }

    /** Delivers a call from the Dart side to the channel's handler; no handler is notImplemented. */
    public void dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }
}
