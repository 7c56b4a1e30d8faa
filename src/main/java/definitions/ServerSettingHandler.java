/*
 * Reads res/raw/server_settings.json on the first request, caches the parsed object in a static
 * field and answers every later getter from that cache. Each getter reads one key with
 * JSONObject's opt methods, so a missing key yields "", false, 0 or null instead of throwing. The
 * publicInfo and share helpers take an entry from an array by index. localized then picks that
 * entry's text for a language, falling back to the default language. If reading or parsing fails,
 * an empty object is cached, and every getter returns its empty default for the rest of the
 * process.
 */
package definitions;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import gr.iqs.iqtaxicyprus.R;

/**
 * The server settings shipped with the app in res/raw/server_settings.json, read once and kept.
 */
public class ServerSettingHandler {

    /**
     * The cache; null only until the first call to server_settings.
     */
    static JSONObject server_settings;

    static JSONObject server_settings (Context context) {

        // Only the first call reads the resource; later calls return the cached object, whatever
        // Context they pass.
        if (server_settings == null) {
            try {
                InputStream input = context.getResources().openRawResource(R.raw.server_settings);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The stream is copied in 4096-byte chunks until read returns -1. The bytes are
                // then decoded as UTF-8 in one go, so a multi-byte character split across two
                // chunks still decodes whole.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                input.close();
                server_settings = new JSONObject(output.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Caching an empty object means a failed read is not retried.
                server_settings = new JSONObject();
            }
            // Logged after both success and failure.
            Log.e("IQTaxi","ServerSettings read");
        }
        return server_settings;
    }

    public static String web_server_url (Context context) {
        return server_settings(context).optString("web_server_url");
    }
    public static String customer_tutorial_url (Context context) {
        return server_settings(context).optString("customer_tutorial_url");
    }
    public static boolean campaignsEnabled (Context context) {
        return server_settings(context).optBoolean("campaignsEnabled");
    }
    public static boolean paymentEnabled (Context context) {
        return server_settings(context).optBoolean("paymentEnabled");
    }
    public static boolean ratingEnabled (Context context) {
        return server_settings(context).optBoolean("ratingEnabled");
    }
    public static boolean contactDriverEnabled (Context context) {
        return server_settings(context).optBoolean("contactDriverEnabled");
    }
    public static String dateFormat (Context context) {
        return server_settings(context).optString("dateFormat");
    }
    public static String defaultCountry (Context context) {
        return server_settings(context).optString("defaultCountry");
    }
    public static String defaultLanguage (Context context) {
        return server_settings(context).optString("defaultLanguage");
    }
    public static String distanceUnits (Context context) {
        return server_settings(context).optString("distanceUnits");
    }
    /**
     * optInt gives 0 for a missing or non-numeric key; it is boxed on return, so these Integer
     * getters never return null.
     */
    public static Integer interval_time (Context context) {
        return server_settings(context).optInt("interval_time");
    }
    public static int cancelCallTimeout (Context context) {
        return server_settings(context).optInt("cancelCallTimeout");
    }
    public static Integer switch_to_app_cust_dist (Context context) {
        return server_settings(context).optInt("switch_to_app_cust_dist");
    }
    public static Integer first_radius (Context context) {
        return server_settings(context).optInt("first_radius");
    }
    public static String paypalVendorID (Context context) {
        return server_settings(context).optString("paypalVendorID");
    }
    public static String paypalVendorIDLive (Context context) {
        return server_settings(context).optString("paypalVendorIDLive");
    }
    public static boolean paypalLive (Context context) {
        return server_settings(context).optBoolean("paypalLive");
    }
    public static JSONArray tipsArray (Context context) {
        // Returns null when "tips" is missing, whereas vehicleTypesArray below turns that case
        // into an empty array.
        return server_settings(context).optJSONArray("tips");
    }
    public static JSONArray vehicleTypesArray (Context context) {
        JSONArray vehicle_types = server_settings(context).optJSONArray("vehicleTypes");
        if (vehicle_types == null) {
            vehicle_types = new JSONArray();
        }
        return vehicle_types;
    }

    static JSONObject publicInfo (Context context, int index) {
        JSONArray public_info = server_settings(context).optJSONArray("publicInfo");
        if (public_info == null) {
            return null;
        }
        // optJSONObject gives null for an index out of range or an entry that is not an object;
        // for example, index 3 of a two-entry array gives null.
        return public_info.optJSONObject(index);
    }
    public static JSONArray publicInfo_phones (Context context, int index) {
        JSONObject public_info = publicInfo(context, index);
        // Null when the entry or the "phones" key is missing; the websites and emails getters
        // behave the same way.
        return public_info == null ? null : public_info.optJSONArray("phones");
    }
    public static JSONArray publicInfo_websites (Context context, int index) {
        JSONObject public_info = publicInfo(context, index);
        return public_info == null ? null : public_info.optJSONArray("websites");
    }
    public static JSONArray publicInfo_emails (Context context, int index) {
        JSONObject public_info = publicInfo(context, index);
        return public_info == null ? null : public_info.optJSONArray("emails");
    }
    public static String localized_infoHTML (Context context, int index, String language) {
        JSONObject public_info = publicInfo(context, index);
        // A missing entry or "infoHTML" object reaches localized as null, which turns it into "".
        return localized(context, public_info == null ? null : public_info.optJSONObject("infoHTML"), language);
    }

    static JSONObject share (Context context, int index) {
        JSONArray share = server_settings(context).optJSONArray("share");
        if (share == null) {
            return null;
        }
        return share.optJSONObject(index);
    }
    public static String share_link (Context context, int index, String language) {
        JSONObject share = share(context, index);
        return localized(context, share == null ? null : share.optJSONObject("link"), language);
    }
    public static String share_title (Context context, int index, String language) {
        JSONObject share = share(context, index);
        return localized(context, share == null ? null : share.optJSONObject("title"), language);
    }

    /** The text in the given language, else in the default language, else "". */
    static String localized (Context context, JSONObject texts, String language) {
        if (texts == null) {
            return "";
        }
        // has() is checked first, so a language key that exists with an empty text returns that
        // empty text instead of falling back. For example, language "fr" not present gives the
        // text under defaultLanguage, such as "en"; if that is also absent, optString gives "".
        if (texts.has(language)) {
            return texts.optString(language);
        }
        // defaultLanguage reads the settings again; if it is missing, it is "" and the lookup of a
        // missing key gives "".
        return texts.optString(defaultLanguage(context));
    }
}
