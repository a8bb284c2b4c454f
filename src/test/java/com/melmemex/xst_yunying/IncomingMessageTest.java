/*
 * Drives CallService's message listener through the RongIMClient stub's receive, which decodes
 * wire bytes with the registered types. It checks three outcomes: a notification while the app is
 * in the background, a sticky EventBus event while it is in the foreground, and nothing for muted
 * conversations or messages without content. Call invitations, sent as a text or as an
 * XST:TestMsg, ring a looping alarm and are stored in IsIngCallService, and a later text stops the
 * alarm and clears the stored call. setUp resets the static state shared between tests, then
 * creates CallService to set the listener.
 */
package com.melmemex.xst_yunying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.gson.Gson;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Messages handed by the IM stand-in to the listener that CallService sets. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
    /**
     * A call invitation; its name and roomId become the notification title and the stored call,
     * and type video selects the video-call body text.
     */
    static final String VIDEO_CALL = "{\"flag\":\"video_roomId###\",\"type\":\"video\",\"name\":\"Ann\",\"roomId\":\"r1\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The last MediaPlayer Robolectric created, caught by the create listener, which is the alarm
     * that Singleton plays.
     */
    private MediaPlayer alarm;

    @Before
    public void setUp() {
        // Sticky events, the stored call and a playing alarm are static and outlive a test, so
        // leftovers would break the assertions below.
        EventBus.getDefault().removeAllStickyEvents();
        IsIngCallService.getInstance().removeIsIngCallService();
        Singleton.getInstance().stop();
        // Gives every data source a 300 ms duration with no preparation delay, so
        // MediaPlayer.create can prepare the raw alarm under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarm = player);
        // Creating the service sets the IM listener that every receive below reaches.
        Robolectric.buildService(CallService.class).create();
    }

    /** The app process is not foreground, and no task holds MainActivity. */
    static void background(Context context) {
        // Only the app's own process is listed, and it is marked as cached, so it does not count
        // as foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Sends the map as JSON bytes, decoded by the class registered for objectName; null sends a
     * message without content. left 3, hasPackage true and offline false come back in the
     * foreground event.
     */
    static void receive(String objectName, Map<String, String> content) {
        RongIMClient.receive(Conversation.ConversationType.PRIVATE, "u2", objectName,
                content == null ? null : new Gson().toJson(content).getBytes(StandardCharsets.UTF_8), 3, true, false);
    }

    static Map<String, String> text(String content, String extra) {
        return Map.of("content", content, "extra", extra);
    }

    /** The one notification posted since the last call, which it clears. */
    private Notification notified() {
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        notificationManager.cancelAll();
        return notifications.get(0);
    }

    /**
     * The outcome of a video invitation: the caller's name as the title, the video-call text as
     * the body, and the alarm playing in a loop. The stored call holds six fields, with content
     * set to that same text and targetId set to the sender.
     */
    private void assertCallStored() {
        Notification notification = notified();
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[视频通话]", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());
        assertEquals(Map.of("content", "[视频通话]", "name", "Ann", "type", "video", "roomId", "r1", "extra", "", "targetId", "u2"),
                IsIngCallService.getInstance().getisIngCallService());
    }

    @Test
    public void textInTheBackgroundIsNotified() {
        background(context);
        // A call stored before a plain text shows that the text clears it.
        IsIngCallService.getInstance().setisIngCallService("c", "n", "video", "", "r0", "u1");
        receive("RC:TxtMsg", text("hi", "x"));

        Notification notification = notified();
        assertNotNull(notificationManager.getNotificationChannel(notification.getChannelId()));
        // A text is titled with the fixed app title rather than the sender, and its body is the
        // text's content.
        assertEquals("校神童", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("u2", tap.getStringExtra("targetId"));
        // appData joins content, the word text and extra with double commas, so "hi" and "x" give
        // hi,,text,,x.
        assertEquals("hi,,text,,x", tap.getStringExtra("appData"));
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("type"));

        // With no extra the last part is empty, and quotes, equals signs and colons pass through
        // unchanged.
        receive("RC:TxtMsg", Map.of("content", "it's a=b: yes"));
        notification = notified();
        assertEquals("it's a=b: yes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("it's a=b: yes,,text,,", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("appData"));
    }

    @Test
    public void callInvitationSentAsTextRingsUntilATextComes() {
        background(context);
        receive("RC:TxtMsg", text(VIDEO_CALL, ""));
        assertCallStored();

        // The next text stops and releases the alarm, which leaves it in the END state, and clears
        // the call.
        receive("RC:TxtMsg", text("hi", "x"));
        notified();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("type"));

        // Type audio selects the voice-call body text instead.
        receive("RC:TxtMsg", text(VIDEO_CALL.replace("\"video\"", "\"audio\""), ""));
        assertEquals("[语音通话]", notified().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void callInvitationSentAsTestMessage() {
        background(context);
        // The same JSON, wrapped in TestMessage's content field and decoded by the registered
        // XST:TestMsg type, is handled like the text invitation.
        receive("XST:TestMsg", Map.of("content", VIDEO_CALL));
        assertCallStored();
    }

    @Test
    public void otherMessageTypesAreNotifiedAsText() {
        background(context);
        // Image and voice messages get fixed bracketed texts, a file message gets an empty body,
        // and none of them stores a call.
        receive("RC:ImgMsg", Map.of("imageUri", "a.jpg"));
        assertEquals("[ 图片信息 ]", notified().extras.getString(Notification.EXTRA_TEXT));
        receive("RC:HQVCMsg", Map.of("remoteUrl", "a.aac"));
        assertEquals("[ 语音留言 ]", notified().extras.getString(Notification.EXTRA_TEXT));
        receive("RC:FileMsg", Map.of("name", "a.pdf"));
        assertEquals("", notified().extras.getString(Notification.EXTRA_TEXT));
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("type"));
    }

    @Test
    public void inTheForegroundAStickyEventIsPosted() {
        // Without background(), the process counts as foreground: no notification is posted, and
        // the stored call is still cleared.
        IsIngCallService.getInstance().setisIngCallService("c", "n", "video", "", "r0", "u1");
        receive("RC:TxtMsg", text("hi", "x"));

        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(IsIngCallService.getInstance().getisIngCallService().get("type"));
        Map<?, ?> event = EventBus.getDefault().getStickyEvent(HashMap.class);
        // The event carries the message as JSON whose content is itself a JSON string, so it is
        // parsed twice.
        Map<?, ?> message = new Gson().fromJson((String) event.get("message"), Map.class);
        assertEquals("u2", message.get("targetId"));
        assertEquals("RC:TxtMsg", message.get("objectName"));
        assertEquals(text("hi", "x"), new Gson().fromJson((String) message.get("content"), Map.class));
        // The listener's left, hasPackage and offline arguments are passed through unchanged.
        assertEquals(3, event.get("left"));
        assertEquals(true, event.get("hasPackage"));
        assertEquals(false, event.get("offline"));
    }

    @Test
    public void mutedConversationsAndEmptyMessagesAreIgnored() {
        background(context);
        // A message without content is dropped.
        receive("RC:TxtMsg", null);
        // Do-not-disturb mutes u2's private chat. The status is reset to NOTIFY afterwards because
        // the stub keeps it in a static map shared across tests.
        RongIMClient.setConversationNotificationStatus(Conversation.ConversationType.PRIVATE, "u2",
                Conversation.ConversationNotificationStatus.DO_NOT_DISTURB);
        receive("RC:TxtMsg", text("hi", "x"));
        RongIMClient.setConversationNotificationStatus(Conversation.ConversationType.PRIVATE, "u2",
                Conversation.ConversationNotificationStatus.NOTIFY);

        // Neither message posted a notification or an event.
        assertEquals(0, shadowOf(notificationManager).size());
        assertNull(EventBus.getDefault().getStickyEvent(HashMap.class));
    }
}
