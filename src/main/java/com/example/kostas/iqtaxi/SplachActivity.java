package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import definitions.LanguageHandler;
import definitions.UserProfileHandler;

/**
 * Launcher. It applies the saved user language and opens the login screen, which logs in by
 * itself when auto login is on. SettingsFragment restarts the app through here (CLEAR_TOP, extra
 * "EXIT"); the extra needs no handling, the restart is the same start.
 */
public class SplachActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHandler.changeAppLanguage(savedInstanceState, this);
        Log.e("IQTaxi", "Splash, user language: " + UserProfileHandler.user_language(this));

        // CLEAR_TOP finishes a login screen left in the task, so it is created again in the
        // saved language.
        Intent intent = new Intent(this, LogInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
