package com.melmemex.xst_yunying;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The Flutter screen. It opens the channel to Flutter and starts CallService, which keeps the RongIM
 * connection in the background. Opened by a tapped CallService notification, it hands the
 * notification's targetId and appData to Flutter as a push tap.
 */
public class MainActivity extends FlutterActivity {
    public static MethodChannel methodChannel_toFlutter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CallService.class));
        pushFlutter(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pushFlutter(intent);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        methodChannel_toFlutter = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.melmemex.xst_yunying/flutter");
        // Flutter asks for the call that CallService stored when it notified it.
        methodChannel_toFlutter.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("getisIngCallService")) {
                    result.success(IsIngCallService.getInstance().getisIngCallService());
                } else {
                    result.notImplemented();
                }
            }
        });
    }

    private void pushFlutter(Intent intent) {
        if (intent.getStringExtra("targetId") != null) {
            Map<String, String> map = new HashMap<>();
            map.put("targetId", intent.getStringExtra("targetId"));
            map.put("appData", intent.getStringExtra("appData"));
            new CustomPushMessageReceiver().invokeFlutterMethod_pushFlutter(map);
        }
    }
}
