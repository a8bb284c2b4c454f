/*
 * Checks what the Android side sends to Flutter over the app's MethodChannel after a push or
 * notification tap, and what it answers when Flutter asks for the stored call. DartExecutor's
 * static dartHandler plays the Dart side: it records each call in toFlutter and answers success.
 * setUp installs it and launches MainActivity, which opens the channel. Push taps go to the
 * receiver registered for PushMessageReceiver.ACTION_CLICKED. Message notifications come from
 * CallService fed through IncomingMessageTest's helpers, and the main looper is idled by hand to
 * reach delayed sends.
 */
package com.melmemex.xst_yunying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What reaches Flutter, the Dart side being DartExecutor's handler. */
@RunWith(RobolectricTestRunner.class)
public class FlutterHandOffTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<MethodCall> toFlutter = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // Every method sent to Flutter lands here and is answered with success, as a Dart handler
        // would answer.
        DartExecutor.dartHandler = (call, result) -> {
            toFlutter.add(call);
            result.success(null);
        };
        // setup() runs onCreate, so configureFlutterEngine assigns
        // MainActivity.methodChannel_toFlutter before any test body runs.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A tap on a vendor push, handed to the receiver that the manifest declares. */
    private boolean tap(PushType type, String pushData) {
        // Takes the first receiver declared for the click action. The returned boolean tells
        // whether that receiver consumed the tap.
        List<BroadcastReceiver> receivers = shadowOf(context).getReceiversForIntent(new Intent(PushMessageReceiver.ACTION_CLICKED));
        return ((PushMessageReceiver) receivers.get(0)).onNotificationMessageClicked(context, type, new PushNotificationMessage("u2", pushData));
    }

    /**
     * Requires exactly one pending call, named androidPush, and removes it so a later assertion in
     * the same test starts from an empty list.
     */
    private void assertPushed(Map<String, String> arguments) {
        assertEquals(1, toFlutter.size());
        assertEquals("androidPush", toFlutter.get(0).method);
        assertEquals(arguments, toFlutter.remove(0).arguments);
    }

    private static Map<String, String> push(String appData) {
        return Map.of("targetId", "u2", "appData", appData);
    }

    private static Map<?, ?> storedCall() {
        // An array, so the anonymous Result can write the answer back. The stub answers
        // synchronously, so it is set before the return; after error or notImplemented it stays
        // null and null is returned.
        Object[] answer = new Object[1];
        DartExecutor.invokeAndroid("com.melmemex.xst_yunying/flutter", new MethodCall("getisIngCallService", null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
        return (Map<?, ?>) answer[0];
    }

    @Test
    public void xiaomiTapOpensMainActivityAndReachesFlutterTwoSecondsLater() {
        // A Xiaomi tap is consumed and starts MainActivity as a new task, clearing any activities
        // above it.
        assertTrue(tap(PushType.XIAOMI, "hi,,text,,x"));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        // The send to Flutter is delayed by 2000 ms: at 1999 ms nothing has arrived, and one more
        // millisecond delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(toFlutter.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertPushed(push("hi,,text,,x"));

        // With no pushData the map carries only targetId. Map.of("targetId", "u2") equals the sent
        // map only if appData is absent rather than mapped to null.
        tap(PushType.XIAOMI, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPushed(Map.of("targetId", "u2"));
    }

    @Test
    public void vivoTapOnlyReachesFlutterAndOtherPushesAreNotConsumed() {
        assertTrue(tap(PushType.VIVO, "a"));
        // A Huawei tap and a Xiaomi push that only arrived both return false. Neither reaches
        // Flutter, as the single pending call after idling shows.
        assertFalse(tap(PushType.HUAWEI, "b"));
        assertFalse(new CustomPushMessageReceiver().onNotificationMessageArrived(context, PushType.XIAOMI, new PushNotificationMessage("u2", "c")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A Vivo tap starts no activity; only its delayed androidPush remains.
        assertNull(shadowOf(context).getNextStartedActivity());
        assertPushed(push("a"));
    }

    @Test
    public void tapBeforeTheChannelIsOpenIsDropped() {
        // Clearing the static channel models a tap before any MainActivity configured its engine.
        // The tap is still consumed, but nothing is sent.
        MainActivity.methodChannel_toFlutter = null;
        assertTrue(tap(PushType.VIVO, "a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(toFlutter.isEmpty());
    }

    @Test
    public void tappedNotificationOpensMainActivityAndReachesFlutter() {
        // Creating CallService sets the IM listener. With the app in the background, a text posts
        // a notification whose tap intent carries targetId and appData.
        Robolectric.buildService(CallService.class).create();
        IncomingMessageTest.background(context);
        IncomingMessageTest.receive("RC:TxtMsg", IncomingMessageTest.text("hi", "x"));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

        // A new activity pushes in onCreate. No looper time passes here, so this send is not held
        // back like the receiver's.
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        assertPushed(push("hi,,text,,x"));
        // Redelivers the intent to the activity from setUp, which pushes again through
        // onNewIntent.
        main.newIntent(tapped);
        assertPushed(push("hi,,text,,x"));
    }

    @Test
    public void flutterReadsTheStoredCall() {
        Robolectric.buildService(CallService.class).create();
        IncomingMessageTest.background(context);
        // A text whose content is the video-call JSON makes CallService store the call, which
        // Flutter then reads back through the channel as a map.
        IncomingMessageTest.receive("RC:TxtMsg", IncomingMessageTest.text(IncomingMessageTest.VIDEO_CALL, ""));
        assertEquals("Ann", storedCall().get("name"));
        assertEquals("r1", storedCall().get("roomId"));

        // A later plain text clears the stored call. The answer is still a map, but every value in
        // it is null.
        IncomingMessageTest.receive("RC:TxtMsg", IncomingMessageTest.text("hi", "x"));
        assertTrue(storedCall().values().stream().allMatch(value -> value == null));
    }
}
