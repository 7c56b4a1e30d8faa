/*
 * Keeps the id of the running call and a millisecond time in the default preferences, so the call
 * can be found again after the process was killed. The getters return "" and 0 when nothing was
 * saved; no method here clears the values.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The call that was in progress, kept so that it can be taken up again after the app was killed.
 */
public class CallUnexpectedKilled {

    static SharedPreferences shared_preferences;

    public static void save_killed_call_id (Context context, String call_id) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("killed_call_id", call_id).apply();
    }

    public static String killed_call_id (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getString("killed_call_id", "");
    }

    /**
     * The time is stored as given, a long count of milliseconds; which moment it marks is up to
     * the caller.
     */
    public static void save_killed_time (Context context, long time_millisecs) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putLong("killed_time", time_millisecs).apply();
    }

    public static long killed_time (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getLong("killed_time", 0);
    }
}
