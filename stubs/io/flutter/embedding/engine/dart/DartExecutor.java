// Stand-in for Flutter's DartExecutor: the Dart side of the engine. Each method that Android invokes
// goes to the handler that the example or a test sets; with none set it answers notImplemented, as
// an engine with no Dart handler does.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    public static MethodChannel.MethodCallHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        if (dartHandler == null) {
            result.notImplemented();
        } else {
            dartHandler.onMethodCall(call, result);
        }
    }
}
