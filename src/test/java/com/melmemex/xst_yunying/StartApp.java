package com.melmemex.xst_yunying;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, under Robolectric: mvn -B test -Dtest=StartApp [-Duser=name]. It does the host's
 * part only: the Flutter login stores a token that the IM server issued, Android launches the app
 * and creates the service that MainActivity started. Then it prints how the connection went.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        String user = System.getProperty("user", "demo");
        context.getSharedPreferences(SPUtils.FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString("token", RongIMClient.issueToken(user)).commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Robolectric.buildService(CallService.class, shadowOf(activity).getNextStartedService()).create();

        String outcome = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onReceive======d")) {
            outcome = item.msg;
        }
        System.out.println(outcome.equals(user) ? "The stored token connected as " + user : "The stored token did not connect: " + outcome);
    }
}
