/*
 * Keeps the taxi call being placed in the default preferences. The full call data is stored as a
 * JSON string, and the pick-up address, city and two integer coordinates each have a key of their
 * own. Each setter writes with apply(), which updates the in-memory preferences at once and disk
 * later, so a getter called right after sees the new value. The JSON getter returns an empty
 * object when nothing is saved or the text does not parse. The string getters default to "" and
 * the int getters to 0.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of the call being placed, kept in the default preferences.
 */
public class CallDataHandler {

    static SharedPreferences shared_preferences;

    public static void save_call_taxi_data (Context context, JSONObject call_taxi_data) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Replaces any earlier call data as a whole; nothing is merged.
        shared_preferences.edit().putString("call_taxi_data", call_taxi_data.toString()).apply();

        Log.e("IQTaxi","CallTaxiData saved");
    }

    public static JSONObject call_taxi_data (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "{}" as the default makes an unsaved call read back as an empty object, not null.
        String call_taxi_data_string = shared_preferences.getString("call_taxi_data", "{}");
        JSONObject call_taxi_data = new JSONObject();
        try {
            call_taxi_data = new JSONObject(call_taxi_data_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return call_taxi_data;
    }

    public static void save_pick_up_address (Context context, String pick_up_address) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_address", pick_up_address).apply();
    }

    public static String pick_up_address (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "" when no address was saved.
        return shared_preferences.getString("pick_up_address", "");
    }

    public static void save_pick_up_city (Context context, String pick_up_city) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("pick_up_city", pick_up_city).apply();
    }

    public static String pick_up_city (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getString("pick_up_city", "");
    }

    /**
     * Longitude and latitude are kept as ints, not doubles. Since 0 is also the getters' default,
     * a saved 0 reads the same as nothing saved.
     */
    public static void save_pick_up_long_int (Context context, int pick_up_long_int) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putInt("pick_up_long_int", pick_up_long_int).apply();
    }

    public static int pick_up_long_int (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getInt("pick_up_long_int", 0);
    }

    public static void save_pick_up_lat_int (Context context, int pick_up_lat_int) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putInt("pick_up_lat_int", pick_up_lat_int).apply();
    }

    public static int pick_up_lat_int (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getInt("pick_up_lat_int", 0);
    }
}
