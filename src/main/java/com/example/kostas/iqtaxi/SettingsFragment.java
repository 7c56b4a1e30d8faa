/*
 * Builds the settings screen, which has distance unit radios, a flag image that opens a language
 * chooser dialog, and a spinner of reminder intervals. Each of these starts from the value stored
 * through UserProfileHandler. A user change to any of them plays a highlight animation on Save.
 * Save writes the distance unit and the interval immediately. Only when the static
 * changed_language is true does Save ask for confirmation before it stores language_iso, applies
 * the new locale and restarts through SplachActivity.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.squareup.picasso.Picasso;

import definitions.Definitions;
import definitions.LanguageHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Arrays;
import java.util.Locale;

public class SettingsFragment extends Fragment {

    /**
     * These three are public static so they can be reached outside this instance; this class
     * resets changed_language to false on each view creation and reads it only on Save.
     */
    public static ImageView flag_image;
    public static String language_iso;
    public static Boolean changed_language;
    Button save_button;
    SharedPreferences shared_preferences;
    /**
     * Set by the radio listener; Save reads the radio group directly instead of this field.
     */
    int distance_metrics_selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.e("", "UserLang: " + UserProfileHandler.user_language(getActivity()));
        changed_language = false;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        RadioButton miles_radio;
        RadioButton kilometers_radio;

        miles_radio = (RadioButton) rootView.findViewById(R.id.miles_radio);
        kilometers_radio = (RadioButton) rootView.findViewById(R.id.kilometers_radio);

        // Stored values are matched case-insensitively: "m" checks miles, while "kms" or "k"
        // checks kilometers; any other value leaves both radios unchecked.
        switch (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase()) {
            case "m":
                //miles
                miles_radio.setChecked(true);
                break;
            case "kms":
                //kilometers
                kilometers_radio.setChecked(true);
                break;
            case "k":
                //kilometers
                kilometers_radio.setChecked(true);
                break;
            default:
                Log.e("Settings Tab", "None Selected");
        }

        final RadioGroup distance_radio_group = (RadioGroup) rootView.findViewById(R.id.distance_radio_group);

        // The listener is attached after the initial setChecked calls, so presetting the saved
        // unit does not highlight Save.
        distance_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                animate_button();
                switch (checkedId) {
                    case R.id.miles_radio:
                        distance_metrics_selected = Definitions.MILES;
                        Log.e("IQTaxi", "MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        distance_metrics_selected = Definitions.KILOMETERS;
                        Log.e("IQTaxi", "KILOMETERS selected");
                        break;
                    default:
                        Log.e("IQTaxi", "something very weird happened");
                }
            }
        });

        Bundle args = new Bundle();
        args.putInt("who_called", Definitions.CHOOSE_USER_LANGUAGE);
        // A single chooser instance is built per view and reused on every flag tap, with
        // who_called marking the request as a language choice.
        final ChooseCountryDialogFragment newFragment = new ChooseCountryDialogFragment();
        newFragment.setArguments(args);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        flag_image = (ImageView) rootView.findViewById(R.id.settings_country_flag);
        flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animate_button();
                newFragment.show(getFragmentManager(), "choose_country_dialog_fragment");
            }
        });

        language_iso = UserProfileHandler.user_language(getActivity());
        Log.e("Settings", "user_language: " + language_iso);

        if (language_iso != null) {
            // The greedy pattern keeps only the text after the last underscore; for example,
            // "el_GR" becomes "GR" and then "gr" for the flag URL, and a value without an
            // underscore is kept whole.
            String flag_iso = language_iso.replaceAll(".*_", "");
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", flag_iso.toLowerCase());
            Log.e("Flag: ", flag_url);
            Picasso.with(getActivity()).load(flag_url).into(flag_image);
        } else {
            Log.e("Settings", "user_language null");
        }

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.app_minutes_to_notify_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.interval_minutes, R.layout.notify_before_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        final String user_inverval_time = UserProfileHandler.user_interval_time(getActivity());
        Log.e("", "user interval_time: " + user_inverval_time);
        final String[] intervals_array = getResources().getStringArray(R.array.interval_minutes);

        if (user_inverval_time != null) {
            // The search uses the same resource array as the adapter, so the index found matches
            // the spinner position of the saved interval.
            int interval_index = Arrays.asList(intervals_array).indexOf(user_inverval_time);
            spinner.setSelection(interval_index, true);

        } else {
            Log.e("Settings", "user_interval_time null");
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions are compared against the originally saved interval, not the previous
                // pick, so the initial selection callback does not highlight Save, while moving
                // away from the saved value does.
                int interval_index = Arrays.asList(intervals_array).indexOf(user_inverval_time);
                if (position != interval_index) {
                    animate_button();
                }
                return;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        save_button = (Button) rootView.findViewById(R.id.settings_save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the highlight that any earlier change started.
                save_button.clearAnimation();
                //get distance units

                String choosen_metrics;
                // If neither radio is checked, the unit falls back to the server's distance
                // setting.
                switch (distance_radio_group.getCheckedRadioButtonId()) {
                    case R.id.miles_radio:
                        choosen_metrics = "m";
                        Log.e("IQTaxi", "MILES selected");
                        break;
                    case R.id.kilometers_radio:
                        choosen_metrics = "kms";
                        Log.e("IQTaxi", "KILOMETERS selected");
                        break;
                    default:
                        choosen_metrics = ServerSettingHandler.distanceUnits(getActivity());
                        Log.e("IQTaxi", "something very weird happened");
                }
                UserProfileHandler.save_user_distance_metric(getActivity(), choosen_metrics);
                // The interval is saved as the spinner's displayed text, the same form that the
                // lookup above matches against.
                UserProfileHandler.save_user_interval_time(getActivity(), spinner.getSelectedItem().toString());

                // The unit and interval are already saved at this point; only the language waits
                // for the user's confirmation, and choosing Cancel skips it.
                if (changed_language) {

                    AlertDialog.Builder builder_alert = new AlertDialog.Builder(getActivity());
                    builder_alert.setTitle(getResources().getString(R.string.alert)).setMessage(getActivity().getString(R.string.map_needs_to_be_refreshed))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The order matters: the language must be stored before
                                    // LanguageHandler derives the app language, which is then
                                    // applied and followed by a restart.
                                    UserProfileHandler.save_user_language(getActivity(), language_iso);
                                    String user_lang = LanguageHandler.changeAppLanguage(savedInstanceState, getActivity());
                                    setLocale(user_lang,savedInstanceState);
                                    restart_app();
                                }
                            })
                            .setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    return;
                                }
                            }).setCancelable(false)
                            .create().show();
                }
            }
        });

        return rootView;
    }

    /**
     * Makes a Locale from the language code, sets it as the JVM default, pushes it into the
     * resources' configuration, and then runs this fragment's onCreate again with no saved state.
     */
    private void setLocale(String lang,Bundle b) {
        Log.d("", "set location function: " + lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
        getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());

        onCreate(null);
    }

    /**
     * Cancels pending map requests tagged "get_near_by_taxis", finishes the current activity and
     * launches SplachActivity with CLEAR_TOP and an EXIT extra, so the app restarts under the new
     * locale.
     */
    private void restart_app() {
        MapContainerFragment.queue_request.cancelAll("get_near_by_taxis");
        Intent mStartActivity = new Intent(getActivity(), SplachActivity.class);

        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.putExtra("EXIT", true);
        getActivity().finish();

        startActivity(mStartActivity);

    }

    /**
     * save_button is only assigned near the end of onCreateView, but every caller is a user-driven
     * listener that fires after that method has returned.
     */
    public void animate_button() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);
        save_button.startAnimation(anim);
    }
}
