/*
 * Caps logins per day on this phone, keeping the day and the count in private SharedPreferences so
 * the cap outlasts the process.
 */
package com.ixrenix.jiyansdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuthHelper {
    private static final String PREFERENCES = "com.ixrenix.jiyansdk.login_count";

    /**
     * True, counting this call, while this phone has logged in fewer than limit times today. The
     * count is kept with its day, so it starts from zero on a new day.
     */
    public static synchronized boolean loginCountCheck(Context context, int limit) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // Another or missing stored day counts as zero. With limit 5 and a stored count of 4, this
        // call writes 5 and passes, and the next call fails without writing.
        int count = today.equals(preferences.getString("day", "")) ? preferences.getInt("count", 0) : 0;
        if (count >= limit) {
            return false;
        }
        preferences.edit().putString("day", today).putInt("count", count + 1).apply();
        return true;
    }
}
