/*
 * Stores one JSON object, the appointment being edited, as a string under "appointment_data" in
 * the default preferences, and parses it back on each read. Every call fetches the preferences
 * again into the shared static field, so that field only ever holds the last instance used.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of the appointment being edited, kept in the default preferences.
 */
public class AppointmentDataHandler {

    static SharedPreferences shared_preferences;

    public static void save_appointment_data (Context context, JSONObject appointment_data) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("appointment_data", appointment_data.toString()).apply();
    }

    public static JSONObject appointment_data (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields "{}", so the reader returns an empty object, never null. Text that
        // fails to parse also ends as an empty object, with the stack trace printed.
        String appointment_data_string = shared_preferences.getString("appointment_data", "{}");
        JSONObject appointment_data = new JSONObject();
        try {
            appointment_data = new JSONObject(appointment_data_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appointment_data;
    }
}
