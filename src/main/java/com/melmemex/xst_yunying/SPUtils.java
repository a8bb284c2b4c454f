package com.melmemex.xst_yunying;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads values that the app keeps in its SharedPreferences, such as the RongIM "token".
 */
public class SPUtils {
    public static final String FILE_NAME = "share_data";

    /**
     * The value stored under key, or null when there is none.
     */
    public static Object getBykey(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getAll().get(key);
    }
}
