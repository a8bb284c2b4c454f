// Stand-in for Flutter's DartExecutor: the Dart side of the engine. Each method that Android invokes
// goes to the handler that the example or a test sets; with none set it answers notImplemented, as
// an engine with no Dart handler does. invokeAndroid is the Dart side calling a channel's Android
// handler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public static MethodChannel.MethodCallHandler dartHandler;
    private static final Map<String, MethodChannel.MethodCallHandler> androidHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        answer(dartHandler, call, result);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        androidHandlers.put(channel, handler);
    }

    public static void invokeAndroid(String channel, MethodCall call, MethodChannel.Result result) {
        answer(androidHandlers.get(channel), call, result);
    }

    private static void answer(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
