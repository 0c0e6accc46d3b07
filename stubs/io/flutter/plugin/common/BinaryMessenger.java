/*
 * Stand-in for the Flutter embedding's BinaryMessenger. The real one carries encoded bytes; this
 * one carries MethodCall objects as they are, since no Dart side decodes them here.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a call from the platform side to the Dart side; result may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result result);

    /** Sets the platform-side handler of a channel, or removes it when handler is null. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
