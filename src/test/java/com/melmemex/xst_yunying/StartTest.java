/*
 * Checks the app's start. Launching MainActivity opens the Flutter channel and starts CallService.
 * Creating CallService connects to the IM stub with the token found in SharedPreferences and logs
 * the outcome under the onReceive======d tag: the user id, the error code, or a fixed line when no
 * token is stored. Each connectWith clears the log and creates a new service.
 */
package com.melmemex.xst_yunying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchingMainActivityOpensTheChannelAndStartsCallService() {
        // Nulled first, so the assertion shows that this launch set it.
        MainActivity.methodChannel_toFlutter = null;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNotNull(MainActivity.methodChannel_toFlutter);
        assertEquals(new ComponentName(context, CallService.class), shadowOf(activity).getNextStartedService().getComponent());
    }

    @Test
    public void connectsWithTheStoredToken() {
        // A token the stub issued connects as its user, an unknown token gives the error code, and
        // with none stored the last line is a fixed value.
        assertEquals("ann", connectWith(RongIMClient.issueToken("ann")));
        assertEquals("RC_CONN_TOKEN_INCORRECT", connectWith("wrong"));
        assertEquals("45677777777", connectWith(null));

        // Without a token the listener is still set: a message reaches the UI of a MainActivity task.
        IncomingMessageTest.background(context);
        // With the process in the background, a running task whose base is MainActivity still
        // routes the message to the UI as a sticky event, even though the service never connected.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, MainActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        EventBus.getDefault().removeAllStickyEvents();
        IncomingMessageTest.receive("RC:TxtMsg", IncomingMessageTest.text("hi", ""));
        assertNotNull(EventBus.getDefault().getStickyEvent(HashMap.class));
    }

    /** Creates CallService with this token stored (none when null) and gives its last log line. */
    private String connectWith(String token) {
        ShadowLog.clear();
        // putString with null removes the key, so SPUtils finds no token.
        context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit().putString("token", token).commit();
        Robolectric.buildService(CallService.class).create();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("onReceive======d");
        // The last line under the tag is the connection outcome; ShadowLog.clear keeps earlier
        // services' lines out of it.
        return logs.get(logs.size() - 1).msg;
    }
}
