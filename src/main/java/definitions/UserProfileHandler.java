/*
 * Keeps the signed-in user's account data in the app's default SharedPreferences. The server login
 * response is stored whole as one JSON string under "UserProfile". Each getter re-reads and
 * re-parses that string, then returns one key from its top level or from its nested "info" object,
 * or null when something on that path is absent. Language, distance units and refresh interval are
 * stored per account, under keys prefixed with the email from that profile, so the profile must be
 * saved before those settings are scoped to the account. Field setters edit "info" and write the
 * whole profile back, while the open password, push id and autologin flag use fixed global keys.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileHandler {

    /**
     * Reassigned to the default preferences at the start of every method before use, so no method
     * depends on another having set it first and nothing useful is kept in it between calls.
     */
    static SharedPreferences shared_preferences;

    /**
     * Overwrites any earlier profile in full, so every field not present in the new response is
     * gone after this call.
     */
    public static void save_user_profile (Context context, JSONObject response) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, but later reads in the same process see the new
        // string at once, which the getters and setters below rely on.
        shared_preferences.edit().putString("UserProfile",response.toString()).apply();

        Log.e("IQTaxi","UserProfile saved");
    }

    /**
     * Stored under a fixed key with no email prefix, so one value is shared by whichever account
     * is signed in.
     */
    public static void save_user_open_pass (Context context, String password) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString("saved_open_password",password).apply();

        Log.e("IQTaxi","UserOpenPass");
    }

    /**
     * Returns an empty string, not null, when nothing has been saved.
     */
    public static String user_open_pass (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getString("saved_open_password", "");
    }

    public static void save_user_language (Context context, String language) {
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString(email(context)+"saved_user_lang", language).apply();

        Log.e("IQTaxi","UserLang: " + language);
    }
    /**
     * Returns the language saved for the current account. On the first call it picks one, from the
     * device locale or from the server default, saves it and returns it. Later calls return that
     * stored value even if the device locale changes.
     */
    public static String user_language (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String user_language_string = shared_preferences.getString(email(context)+"saved_user_lang", "");
        if (user_language_string.isEmpty()) {

            // Locale.toString gives forms such as "de" or "de_DE". Only exact matches in the list
            // below count, so "de_AT" is not found and falls through to the server default.
            String device_lang=Locale.getDefault().toString();
            Log.e("","device language: "+device_lang);
            String[] lang_array = {"en","el","de","es","tr","ar","en_US","el_GR","de_DE","es_ES","tr_TR","ar_SA"};
            Boolean isTheObjectThere = Arrays.asList(lang_array).contains(device_lang);
            if (isTheObjectThere) {
                Log.e("","supports that lang");

                // Maps the matched code to a full tag by substring, tested in this order. Example:
                // "de" fails the "en" test, passes the "de" test and becomes "de_DE"; "el_GR"
                // lowercased is "el_gr", which does not contain "en", so it reaches the "el"
                // branch and stays "el_GR".
                if (device_lang.toLowerCase().contains("en")) {
                    device_lang = "en_US";
                } else if (device_lang.toLowerCase().contains("de")) {
                    device_lang = "de_DE";
                } else if (device_lang.toLowerCase().contains("el")) {
                    device_lang = "el_GR";
                } else if (device_lang.toLowerCase().contains("ro")) {
                    device_lang = "ro_RO";
                } else if (device_lang.toLowerCase().contains("es")) {
                    device_lang = "es_ES";
                } else if (device_lang.toLowerCase().contains("tr")) {
                    device_lang = "tr_TR";
                } else if (device_lang.toLowerCase().contains("ar")) {
                    device_lang = "ar_SA";
                }

                Log.e("","device_lang: "+device_lang);

                // Saving here means the locale lookup runs only once per account key.
                save_user_language(context,device_lang);

                user_language_string = device_lang;
            }else {
                Log.e("","does not support that lang so get server setting: "+
                        ServerSettingHandler.defaultLanguage(context));

                // The server default is saved and returned as given; it is not checked against the
                // list above.
                save_user_language(context,ServerSettingHandler.defaultLanguage(context));

                user_language_string = ServerSettingHandler.defaultLanguage(context);
            }
            Log.e("UserProfile","Language: "+user_language_string);
        }
        return user_language_string;
    }

    public static void save_user_distance_metric (Context context, String metrics) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString(email(context)+"saved_user_distance_metrics", metrics).apply();

        Log.e("IQTaxi","UserLang: " + metrics);
    }

    /**
     * On first use this copies the profile's DistanceUnits and saves it for the account. A later
     * change of DistanceUnits in a newly saved profile therefore does not change the stored
     * choice. If the profile has no DistanceUnits, the result is null.
     */
    public static String user_distance_metric (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String metrics_string = shared_preferences.getString(email(context)+"saved_user_distance_metrics", "");
        if (metrics_string.isEmpty()) {
            save_user_distance_metric(context,DistanceUnits(context));
            metrics_string = DistanceUnits(context);
            Log.e("UserProfile","Distance Metrics: "+metrics_string);
        }
        return metrics_string;
    }

    public static void save_user_interval_time (Context context, String time) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString(email(context)+"saved_user_interval_time", time).apply();

        Log.e("IQTaxi","UserInterval time: " + time);
    }

    /**
     * Same first-use pattern as the distance metric, but the default comes from the server
     * settings' interval_time, converted to text with toString.
     */
    public static String user_interval_time (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String user_interval_time = shared_preferences.getString(email(context)+"saved_user_interval_time", "");
        if (user_interval_time.isEmpty()) {
            save_user_interval_time(context,ServerSettingHandler.interval_time(context).toString());
            user_interval_time = ServerSettingHandler.interval_time(context).toString();
            Log.e("UserProfile","Interval time First: "+user_interval_time);
        }
        return user_interval_time;
    }

    /**
     * Parses the stored string anew on every call, so each caller gets its own object to modify.
     * When nothing is stored, the empty default fails to parse; the JSONException is caught and
     * null is returned. Malformed JSON gives null the same way.
     */
    public static JSONObject user_profile (Context context) {

        JSONObject user_profile = null;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String user_profile_string = shared_preferences.getString("UserProfile", "");
        try {
            user_profile = new JSONObject(user_profile_string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user_profile;
    }

    public static void printer (Context context) {
        Log.e("User profile: ", String.valueOf(user_profile(context)));
    }

    /**
     * The top-level getters below each return null when there is no profile, or when the key is
     * missing or holds the wrong type, because the JSONException is caught and only printed.
     */
    public static Integer error (Context context) {
        JSONObject user_profile = user_profile(context);
        Integer error = null;
        if (user_profile != null) {
            try {
                error = user_profile.getInt("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return error;
    }
    public static String result (Context context) {
        JSONObject user_profile = user_profile(context);
        String result = null;
        if (user_profile != null) {
            try {
                result = user_profile.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public static Integer resultCode (Context context) {
        JSONObject user_profile = user_profile(context);
        Integer resultCode = null;
        if (user_profile != null) {
            try {
                resultCode = user_profile.getInt("resultCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultCode;
    }
    public static String token (Context context) {
        JSONObject user_profile = user_profile(context);
        String token = null;
        if (user_profile != null) {
            try {
                token = user_profile.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return token;
    }
    /**
     * Each account getter from email through promoCode calls this, so each of them re-reads and
     * re-parses the whole stored profile. A null here makes them return null, except country.
     */
    public static JSONObject info (Context context) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = null;
        if (user_profile != null) {
            try {
                info = user_profile.getJSONObject("info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }
    /**
     * Used as the prefix of the per-account preference keys by the language, distance and interval
     * methods.
     */
    public static String email (Context context) {
        JSONObject info = info(context);
        String email = null;
        if (info != null) {
            try {
                email = info.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return email;
    }
    /**
     * Reads the "pass" key of "info".
     */
    public static String md5_pass (Context context) {
        JSONObject info = info(context);
        String md5_pass = null;
        if (info != null) {
            try {
                md5_pass = info.getString("pass");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return md5_pass;
    }
    public static String fname (Context context) {
        JSONObject info = info(context);
        String fname = null;
        if (info != null) {
            try {
                fname = info.getString("fname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fname;
    }
    public static String sname (Context context) {
        JSONObject info = info(context);
        String sname = null;
        if (info != null) {
            try {
                sname = info.getString("sname");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sname;
    }
    public static String address (Context context) {
        JSONObject info = info(context);
        String address = null;
        if (info != null) {
            try {
                address = info.getString("address");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return address;
    }
    public static String city (Context context) {
        JSONObject info = info(context);
        String city = null;
        if (info != null) {
            try {
                city = info.getString("city");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return city;
    }
    /**
     * Unlike the other getters, falls back to the server default country when there is no profile
     * or no "info" object. A profile whose "info" lacks "country" still yields null, because the
     * exception path leaves the value unset.
     */
    public static String country (Context context) {
        JSONObject info = info(context);
        String country = null;
        if (info != null) {
            try {
                country = info.getString("country");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            country = ServerSettingHandler.defaultCountry(context);
        }

        return country;
    }
    public static String mobile (Context context) {
        JSONObject info = info(context);
        String mobile = null;
        if (info != null) {
            try {
                mobile = info.getString("mobile");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mobile;
    }
    public static Integer serverid (Context context) {
        JSONObject info = info(context);
        Integer serverid = null;
        if (info != null) {
            try {
                serverid = info.getInt("serverid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serverid;
    }
    public static String dateReg (Context context) {
        JSONObject info = info(context);
        String dateReg = null;
        if (info != null) {
            try {
                dateReg = info.getString("dateReg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dateReg;
    }
    /**
     * Returns null, not false, when the flag cannot be read, so callers that unbox to boolean need
     * a null check first.
     */
    public static Boolean activated (Context context) {
        JSONObject info = info(context);
        Boolean activated = null;
        if (info != null) {
            try {
                activated = info.getBoolean("activated");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return activated;
    }
    public static Integer canceledCalls (Context context) {
        JSONObject info = info(context);
        Integer canceledCalls = null;
        if (info != null) {
            try {
                canceledCalls = info.getInt("canceledCalls");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return canceledCalls;
    }
    public static String dateLastCall (Context context) {
        JSONObject info = info(context);
        String dateLastCall = null;
        if (info != null) {
            try {
                dateLastCall = info.getString("dateLastCall");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dateLastCall;
    }
    public static String userComment (Context context) {
        JSONObject info = info(context);
        String userComment = null;
        if (info != null) {
            try {
                userComment = info.getString("userComment");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userComment;
    }
    public static Integer user_type (Context context) {
        JSONObject info = info(context);
        Integer user_type = null;
        if (info != null) {
            try {
                user_type = info.getInt("user_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return user_type;
    }
    public static Integer geoX (Context context) {
        JSONObject info = info(context);
        Integer geoX = null;
        if (info != null) {
            try {
                geoX = info.getInt("geoX");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return geoX;
    }
    public static Integer geoY (Context context) {
        JSONObject info = info(context);
        Integer geoY = null;
        if (info != null) {
            try {
                geoY = info.getInt("geoY");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return geoY;
    }
    public static String DateTimeFormat (Context context) {
        JSONObject info = info(context);
        String DateTimeFormat = null;
        if (info != null) {
            try {
                DateTimeFormat = info.getString("DateTimeFormat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return DateTimeFormat;
    }
    /**
     * Also read by user_distance_metric as the first-use default for the account's distance
     * setting.
     */
    public static String DistanceUnits (Context context) {
        JSONObject info = info(context);
        String DistanceUnits = null;
        if (info != null) {
            try {
                DistanceUnits = info.getString("DistanceUnits");
                Log.e("","Server DistanceUnits: "+DistanceUnits);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return DistanceUnits;
    }
    public static String Currency (Context context) {
        JSONObject info = info(context);
        String Currency = null;
        if (info != null) {
            try {
                Currency = info.getString("Currency");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Currency;
    }
    /**
     * Boxed like activated: null when there is no profile, no "info", or no such boolean key.
     */
    public static Boolean CallCenterGetCost (Context context) {
        JSONObject info = info(context);
        Boolean CallCenterGetCost = null;
        if (info != null) {
            try {
                CallCenterGetCost = info.getBoolean("CallCenterGetCost");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return CallCenterGetCost;
    }
    public static String promoCode (Context context) {
        JSONObject info = info(context);
        String promoCode = null;
        if (info != null) {
            try {
                promoCode = info.getString("promoCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return promoCode;
    }
    public static void save_gcm_id (Context context, String gcm_id) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Global key, not prefixed with the account email, so it survives a change of account.
        shared_preferences.edit().putString("gcm_id", gcm_id).apply();

        Log.e("UserPreferences","saved id: "+gcm_id);
    }

    /**
     * Returns an empty string, never null, when no push registration id has been stored.
     */
    public static String gcm_id (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = shared_preferences.getString("gcm_id","");
        if (registrationId.isEmpty()) {
            Log.e("UserPreferences","Not stored gcm id");
            registrationId = "";
        } else {
            Log.e("UserPreferences","gcm id: "+registrationId);
        }
        return registrationId;
    }

    public static void save_autologin (Context context, Boolean value) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putBoolean("autologin", value).apply();

        Log.e("UserPreferences","autologin id: "+value);
    }

    /**
     * Defaults to false when the flag was never saved.
     */
    public static Boolean autologin (Context context) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return shared_preferences.getBoolean("autologin", false);
    }

    /**
     * Parses the profile twice: the info object comes from a separate parse, so after it is
     * changed it must be put back into user_profile before the whole profile is saved, or the edit
     * would be lost. Nothing happens when no profile or no "info" object is stored.
     */
    public static void save_fname (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("fname", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same read, modify and write-back sequence as save_fname, on the "sname" key.
     */
    public static void save_sname (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("sname", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Changing the email changes the prefix of the per-account keys, so language, distance and
     * interval values saved under the old email are no longer found and are re-derived on next
     * read.
     */
    public static void save_email (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("email", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Same read, modify and write-back sequence as save_fname, on the "mobile" key.
     */
    public static void save_mobile (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("mobile", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes "country", the key that country reads.
     */
    public static void save_cnty (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("country", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Stores under "countryCode", a key separate from the "country" key that save_cnty writes.
     */
    public static void save_cntyCode (Context context, String new_value) {
        JSONObject user_profile = user_profile(context);
        JSONObject info = info(context);
        if (user_profile != null && info != null) {
            try {

                info.put("countryCode", new_value);
                user_profile.put("info",info);
                save_user_profile(context,user_profile);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
