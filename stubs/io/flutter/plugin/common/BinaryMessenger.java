// Stand-in for Flutter's BinaryMessenger: carries method calls between Android and Dart, unencoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call, MethodChannel.Result result);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
