/*
 * Records which campaigns have been seen by storing the string "YES" in the default
 * SharedPreferences, under a key the caller supplies, and reads that marker back.
 */
package definitions;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class VisitedCampaign {

    static SharedPreferences shared_preferences;

    public static void save_visited_campaign (Context context, String campaign_with_id) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        shared_preferences.edit().putString(campaign_with_id,"YES").apply();

        Log.e("VisitedCampaignHandler","saved campaign_with_id: "+campaign_with_id);
    }

    /**
     * Returns "YES" for a key saved earlier and an empty string otherwise; keys live in the same
     * store as the other app preferences.
     */
    public static String visited_campaign (Context context, String campaign_with_id) {

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String visited = shared_preferences.getString(campaign_with_id,"");

        Log.e("VisitedCampaignHandler","got campaign_with_id: "+visited);

        return visited;
    }
}
