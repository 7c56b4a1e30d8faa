/*
 * Saves the city list as a JSON array string under "cities" and parses it again on each read.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The list of cities last received from the server, kept in the default preferences.
 */
public class CitiesHandler {

    static SharedPreferences shared_preferences;

    public static void save_cities (Context context, JSONArray cities) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("cities", cities.toString()).apply();
    }

    public static JSONArray cities_jArray (Context context) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other handlers, the reader returns null, not an empty array, when no list was
        // saved or the saved text does not parse, so callers must check for null.
        String cities_string = shared_preferences.getString("cities", "");
        JSONArray cities = null;
        if (!cities_string.isEmpty()) {
            try {
                cities = new JSONArray(cities_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cities;
    }
}
