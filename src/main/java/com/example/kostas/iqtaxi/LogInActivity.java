package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.os.Bundle;

import definitions.LanguageHandler;

/**
 * Hosts LogInFragment and the fragments and dialogs opened from it. ChooseCountryDialogFragment
 * restarts this activity with its own intent after a language choice, so the language is applied
 * here before the views are inflated.
 */
public class LogInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHandler.changeAppLanguage(savedInstanceState, this);
        setContentView(R.layout.activity_log_in);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.log_in_container, new LogInFragment())
                    .commit();
        }
    }

    /**
     * Goes back to the fragment shown before the current one, e.g. from RegisterCountryFragment
     * to the login screen.
     */
    public void previous_fragment() {
        getFragmentManager().popBackStack();
    }
}
