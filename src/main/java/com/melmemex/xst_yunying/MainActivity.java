package com.melmemex.xst_yunying;

import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter screen. It opens the channel to Flutter and starts CallService, which keeps the RongIM
 * connection in the background.
 */
public class MainActivity extends FlutterActivity {
    public static MethodChannel methodChannel_toFlutter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, CallService.class));
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        methodChannel_toFlutter = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.melmemex.xst_yunying/flutter");
    }
}
