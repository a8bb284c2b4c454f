// Stand-in for Flutter's Log: writes to Android's log.
package io.flutter;

public class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }
}
