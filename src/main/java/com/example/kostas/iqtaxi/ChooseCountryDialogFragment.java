/*
 * Shows a list of countries in a dialog and, when one is tapped, writes the choice straight into
 * static fields and views of the screen that opened it, picked by the "who_called" argument. The
 * account, register and login-telephone callers get the country's ISO2 code, its phone prefix text
 * and a flag image. The two language callers get a language ISO string looked up from the country
 * code. The fetched countries list backs both the adapter and the click handler, so a tap position
 * maps straight to a Country. The target screen's static views must already exist when a row is
 * tapped; afterwards print_and_dismiss either closes the dialog or saves the language and
 * relaunches the activity.
 */
package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import definitions.CountrySelected;
import definitions.Definitions;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import objects.Country;

public class ChooseCountryDialogFragment extends DialogFragment {

    CountrySelected country_selected;
    /**
     * Caller code read from the arguments; each tap compares it against the Definitions constants
     * to decide which screen's static fields receive the choice.
     */
    private Integer who_called;
    /**
     * Filled only in the login-language branch and read by print_and_dismiss, which saves it. It
     * is reset in each onCreateView, so a code left over from an earlier view is never saved.
     */
    private String lang_iso_for_login;
    /**
     * The same list instance is given to the adapter, which is why the tap position indexes it
     * directly.
     */
    ArrayList<Country> countries;

    public ChooseCountryDialogFragment() {
    }

    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing argument gives 0, and then a tap only dismisses the dialog.
        who_called = getArguments().getInt("who_called", 0);
        lang_iso_for_login = "";
        final View rootView = inflater.inflate(R.layout.fragment_choose_country_dialog, container, false);
        final ListView  country_list = (ListView) rootView.findViewById(R.id.account_country_list);

        // who_called is passed to both the fetch and the adapter, so the rows shown depend on
        // which screen opened the dialog.
        countries = Country.fetchCountries(getActivity(), who_called);
        CountryAdapter country_adapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries, who_called);
        country_list.setAdapter(country_adapter);

        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position comes from the adapter built over this same list, so it is always a
                // valid index into countries.
                Country country = countries.get(position);
                if (who_called == Definitions.CHOOSE_COUNTRY_ACCOUNT) { // from AccountFragment
                    AccountFragment.country_iso = country.getIso2();
                    AccountFragment.account_country_prefix.setText(country.getPhone());
                    // The flag file name is the ISO2 code lower-cased with Locale.US, so "TR"
                    // becomes "tr" even on a device whose locale would lower-case 'I' differently;
                    // Picasso then loads the image into the caller's flag view.
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase(Locale.US));
                    Log.e("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(AccountFragment.flag_image);

                } else if (who_called == Definitions.CHOOSE_COUNTRY_REGISTER) { // from RegisterDialogFragment
                    RegisterDialogFragment.country_iso = country.getIso2();
                    RegisterDialogFragment.number_prefix.setText(country.getPhone());
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase(Locale.US));
                    Log.e("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(RegisterDialogFragment.flag_image);

                    // A new registration country clears the chosen referral: the id goes to null,
                    // and the stored name and visible label go back to the default prompt text.
                    RegisterDialogFragment.refID = null;

                    RegisterDialogFragment.refName = getResources().getString(R.string.how_did_you_find_us);
                    RegisterDialogFragment.account_referred.setText(getResources().getString(R.string.how_did_you_find_us));

                } else if (who_called == Definitions.CHOOSE_USER_LANGUAGE) { // from SettingsFragment (language)
                    // The flag is set even when the code below matches no case; language_iso then
                    // keeps whatever value it had before.
                    SettingsFragment.changed_language = true;
                    String country_iso = country.getIso2();
                    // Only eight country codes map to a language; for example "GB" lower-cases to
                    // "gb" and selects english_lang_iso, while "US" selects the separate
                    // english_us_lang_iso.
                    switch (country_iso.toLowerCase()) {
                        case "de":
                            SettingsFragment.language_iso = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            SettingsFragment.language_iso = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "gr":
                            SettingsFragment.language_iso = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "tr":
                            SettingsFragment.language_iso = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "ro":
                            SettingsFragment.language_iso = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "sa":
                            SettingsFragment.language_iso = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "us":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            SettingsFragment.language_iso = getResources().getString(R.string.english_lang_iso);
                            break;
                    }
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase(Locale.US));
                    Log.e("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(SettingsFragment.flag_image);

                } else if (who_called == Definitions.CHOOSE_USER_LANGUAGE_ON_LOGIN) { // from LogInFragment (language)

                    String country_iso = country.getIso2();
                    // Same mapping as the settings branch, but the result goes into this dialog's
                    // own field; an unlisted code leaves it at the value set in onCreateView.
                    switch (country_iso.toLowerCase()) {
                        case "de":
                            lang_iso_for_login = getResources().getString(R.string.german_lang_iso);
                            break;
                        case "es":
                            lang_iso_for_login = getResources().getString(R.string.spanish_lang_iso);
                            break;
                        case "gr":
                            lang_iso_for_login = getResources().getString(R.string.greek_lang_iso);
                            break;
                        case "tr":
                            lang_iso_for_login = getResources().getString(R.string.turkish_lang_iso);
                            break;
                        case "ro":
                            lang_iso_for_login = getResources().getString(R.string.romanian_lang_iso);
                            break;
                        case "sa":
                            lang_iso_for_login = getResources().getString(R.string.arab_lang_iso);
                            break;
                        case "us":
                            lang_iso_for_login = getResources().getString(R.string.english_us_lang_iso);
                            break;
                        case "gb":
                            lang_iso_for_login = getResources().getString(R.string.english_lang_iso);
                            break;
                    }

                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase(Locale.US));
                    Log.e("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.language_flag_image);

                } else if (who_called == Definitions.CHOOSE_TELEPHONE_FLAG_ON_LOGIN) { // from LogInFragment (telephone)
                    // The telephone case stores the ISO2 code and prefix separately from the
                    // language choice, so picking a phone country does not change the login
                    // language.
                    LogInFragment.telephone_iso = country.getIso2();
                    LogInFragment.telephone_prefix.setText(country.getPhone());
                    String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country.getIso2().toLowerCase(Locale.US));
                    Log.e("Flag: ", flag_url);
                    Picasso.with(getActivity()).load(flag_url).into(LogInFragment.telephone_flag);
                }

                // Runs for every tap, including a who_called that matched no branch, so the dialog
                // always closes or restarts after a selection.
                print_and_dismiss();
            }
        });

        // Cancel closes the dialog and leaves every caller's fields as they were.
        Button cancel_button  = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    // dialog animation
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The animation style is set on the window attributes before the dialog is returned, so it
        // applies when the dialog is first shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }

    /**
     * For the login-language caller the language is saved first, then the activity is finished and
     * started again with its own original intent, so the new instance starts after the saved value
     * is already stored. The dialog is not dismissed in that branch; it goes away with the
     * finishing activity. Every other caller just dismisses.
     */
    public void print_and_dismiss() {
        Log.e("IQTaxi", "Country Selected");
        // update with new language
        if (who_called == Definitions.CHOOSE_USER_LANGUAGE_ON_LOGIN) { // calls activity again with new language
            UserProfileHandler.save_user_language(getActivity(), lang_iso_for_login);
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        } else
            getDialog().dismiss();
    }
}
