/*
 * Handles push-notification callbacks from the IM push library: arrivals return false, and a click
 * becomes a map of targetId plus appData when present. The map is sent to the Flutter side as
 * "androidPush" over MainActivity's static method channel. Xiaomi clicks also open MainActivity,
 * Vivo clicks only forward the map, and every other push type returns false without acting.
 */
package com.melmemex.xst_yunying;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.HashMap;
import java.util.Map;

public class CustomPushMessageReceiver extends PushMessageReceiver {


    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage message) {
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(final Context context, PushType pushType, final PushNotificationMessage message) {
        final Map<String, String> map = new HashMap<>();
        map.put("targetId", message.getTargetId());
        // appData is left out of the map, not stored as null, when the push carries no data.
        if (message.getPushData() != null) {
            map.put("appData", message.getPushData());
        }


        // 推送消息被点击回调
        switch (pushType) {
            case XIAOMI:
                // The handler uses the calling thread's looper, so the map is sent about two
                // seconds later; the startActivity below is issued first, and the map is dropped
                // if the channel is still null when the delay ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invokeFlutterMethod_pushFlutter(map);
                    }
                }, 2000);
                Intent intent = new Intent(context, MainActivity.class);
                // NEW_TASK is required because the receiver's context is not an activity;
                // CLEAR_TOP closes anything above an existing MainActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            case VIVO:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invokeFlutterMethod_pushFlutter(map);
                    }
                }, 2000);
                return true;
            default:
                break;
        }
        return false;
    }

    public void invokeFlutterMethod_pushFlutter(Map map) {
        // A null channel skips the call silently; success, error and not-implemented results are
        // only logged.
        if (MainActivity.methodChannel_toFlutter != null) {
            MainActivity.methodChannel_toFlutter.invokeMethod("androidPush", map, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    Log.i("点击push", "push点击成功");
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.i("点击push", "push点击失败" + s + "====" + s1);
                }

                @Override
                public void notImplemented() {
                    Log.i("点击push", "点击push没执行");
                }
            });
        }
    }

}
