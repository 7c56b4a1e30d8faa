package definitions;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

/**
 * Applies the user's saved language to the activity's resources.
 */
public class LanguageHandler {

    /** Returns the bare language code of the saved language, e.g. "el" for "el_GR". */
    public static String changeAppLanguage (Bundle savedInstanceState, Activity activity) {

        String language = UserProfileHandler.user_language(activity).split("_")[0];

        Configuration config = activity.getResources().getConfiguration();
        config.locale = new Locale(language);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        return language;
    }
}
