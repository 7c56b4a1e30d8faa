/*
 * Runs the login screen. onCreateView inflates the layout, fills the mobile, password and country
 * fields from the stored user profile, loads flag images over the network, and wires the buttons.
 * log_in and forgot_password each build a GET URL and send it through a new Volley queue, then map
 * the JSON resultCode to an alert or, for a successful login, to saving the profile and starting
 * MapActivity. onResume runs after onCreateView, so the fields are already filled when it decides
 * whether to log in automatically by clicking the login button. The progress dialog created in
 * onCreateView is shared by all three paths.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.CheckIfValidText;
import misc.ConvertToMd5;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields marked public static are class-wide, so code outside this fragment can reach
 * them without an instance, and each new onCreateView overwrites them.
 */
public class LogInFragment extends Fragment {

    /**
     * onResume calls performClick on this button to start an automatic login through the same
     * listener a user tap would use.
     */
    public static Button                                            login_button;
    SharedPreferences                                               shared_preferences;

    public static EditText                                          mobile_text;
    public static EditText                                          pass_text;
    public static ImageView                                         language_flag_image;
    /**
     * Language code read from the profile, such as "el_GR"; the text after its last underscore
     * picks the language flag image.
     */
    public static String                                            language_iso;
    public static ImageView                                         telephone_flag;
    public static TextView                                          telephone_prefix;
    /**
     * Two-letter country code from the profile, used both to look up the dialing prefix and to
     * load the telephone flag.
     */
    public static String                                            telephone_iso;

    String                                                          mobile_from_login;
    TextView                                                        forgot_password_button;
    /**
     * Non-cancelable progress dialog shown while a request runs; every failure and result branch
     * dismisses it, but a successful login leaves it showing while MapActivity starts.
     */
    ProgressDialog                                                  loader;
    View                                                            rootView;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built first because the click listeners, log_in, forgot_password and onResume all call
        // show, dismiss or setMessage on it.
        this.loader          = new ProgressDialog(getActivity());
        this.loader.setCancelable(false);
        this.loader.setTitle(getActivity().getString(R.string.loading));
        this.loader.setMessage(getActivity().getString(R.string.wait_while_loading));
        this.shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.rootView = inflater.inflate(R.layout.fragment_log_in, container, false); //Need to do this to refer to findViewByID(...)
        // The language picker dialog is created once per view and reused on every flag tap; its
        // who_called argument is CHOOSE_USER_LANGUAGE_ON_LOGIN, while the telephone picker below
        // passes a different constant under the same key.
        final Bundle bundle_language = new Bundle();
        bundle_language.putInt("who_called",Definitions.CHOOSE_USER_LANGUAGE_ON_LOGIN);
        final ChooseCountryDialogFragment languageFragment = new ChooseCountryDialogFragment();
        languageFragment.setArguments(bundle_language);
        // STYLE_NORMAL with the full_screen_dialog style makes the picker open in full-screen form
        // rather than as a small popup.
        languageFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        this.language_flag_image = (ImageView)this.rootView.findViewById(R.id.language_flag_image);
        this.language_flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("","Clicked flag");
                // Each tap shows the same dialog instance under a fixed tag through the fragment
                // manager.
                languageFragment.show(getFragmentManager(), "choose_country_dialog_fragment_login");
            }
        });

        /* Get settings */
        this.language_iso = UserProfileHandler.user_language(getActivity());
        Log.e("Settings", "user_language: " + this.language_iso);
        // With no stored language the flag ImageView keeps whatever image the layout gives it.
        if (this.language_iso != null) {
            // The greedy pattern removes everything up to the last underscore, so "el_GR" becomes
            // "GR". A code with no underscore, such as "en", passes through unchanged.
            String country_iso = this.language_iso.replaceAll(".*_", ""); //Get part after _
            // Locale.US keeps the formatting independent of the device locale, and the code is
            // lowercased, so "GR" gives an image name ending in "gr.gif".
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
            Log.e("Flag: ", flag_url);
            // Picasso downloads the image in the background and sets it on the ImageView when it
            // arrives, so this line does not block view creation.
            Picasso.with(getActivity()).load(flag_url).into(this.language_flag_image);
        } else {
            Log.e("Settings", "user_language null");
        }
        this.login_button = (Button)this.rootView.findViewById(R.id.log_in_button);
        // The telephone prefix picker follows the same pattern as the language picker, with
        // CHOOSE_TELEPHONE_FLAG_ON_LOGIN as its who_called value.
        final Bundle bundle_telephone_prefix = new Bundle();
        bundle_telephone_prefix.putInt("who_called",Definitions.CHOOSE_TELEPHONE_FLAG_ON_LOGIN);
        final ChooseCountryDialogFragment telephoneFragment = new ChooseCountryDialogFragment();
        telephoneFragment.setArguments(bundle_telephone_prefix);
        telephoneFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        this.telephone_flag = (ImageView)this.rootView.findViewById(R.id.telephone_flag);
        this.telephone_flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("","Clicked flag");
                telephoneFragment.show(getFragmentManager(), "choose_telephone_dialog_fragment_login");
            }
        });

        this.mobile_text            = (EditText)this.rootView.findViewById(R.id.login_mobile);
        this.telephone_prefix       = (TextView)this.rootView.findViewById(R.id.telephone_prefix);
        // Looks up the same R.id.telephone_flag again, so the field still points at the view that
        // got the click listener above.
        this.telephone_flag         = (ImageView)this.rootView.findViewById(R.id.telephone_flag);
        this.pass_text              = (EditText)this.rootView.findViewById(R.id.log_in_pass);
        this.forgot_password_button = (TextView)this.rootView.findViewById(R.id.forgot_password_button);
        // Pre-fills the mobile number from the profile; together with the password below, this
        // lets onResume decide whether both fields are filled for an automatic login.
        this.mobile_text.setText(UserProfileHandler.mobile(getActivity()));
        // The stored password is the plain text that log_in saves with save_user_open_pass after a
        // successful login, not the MD5 hash sent to the server.
        this.pass_text.setText(UserProfileHandler.user_open_pass(getActivity()));
        this.telephone_iso = UserProfileHandler.country(getActivity());
        Log.e("Settings", "telephone_iso: " + this.telephone_iso);
        if (this.telephone_iso != null) {
            Country selected_country = Country.countryFromISO2(getActivity(), this.telephone_iso);
            // countryFromISO2 can return null for an unknown code; the prefix TextView then keeps
            // its layout text while the flag is still loaded.
            if (selected_country != null) this.telephone_prefix.setText(selected_country.getPhone());
            // Unlike the language code, the stored telephone code is used whole, only lowercased,
            // to name the flag image.
            String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", this.telephone_iso.toLowerCase());
            Log.e("Flag: ", flag_url);
            Picasso.with(getActivity()).load(flag_url).into(this.telephone_flag);
        } else {
            Log.e("Settings", "telephone_iso null");
        }
        // Forgot password needs only a filled mobile field; the password field is not checked on
        // this path.
        this.forgot_password_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the dialog text before forgot_password shows it, so a message changed
                // elsewhere is not carried over.
                loader.setMessage(getActivity().getString(R.string.wait_while_loading));
                String username = mobile_text.getText().toString();
                if (CheckIfValidText.is_filled_field(getActivity(),username)) {
                    forgot_password();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.forgot_pass_not_empty_username), Toast.LENGTH_SHORT).show();
                }
            }
        });




        /*Listeners for every EditText object */
        this.login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setMessage(getActivity().getString(R.string.wait_while_loading));
                Log.e("IQTaxi", "Clicked Login");
                // Check if the user entered a mobile and a password
                String user_mobile = mobile_text.getText().toString();
                // The prefix is read as displayed, for example "+30"; log_in strips the plus sign.
                String user_mobile_prefix = telephone_prefix.getText().toString();
                String user_password = pass_text.getText().toString(); //The password entered
                Boolean valid_mobile = CheckIfValidText.is_filled_field(getActivity(), user_mobile);
                Boolean valid_password = CheckIfValidText.is_filled_field(getActivity(), user_password);
                // The non-short-circuit & evaluates both checks even when the first is false. Both
                // values are unboxed before the AND.
                Boolean valid_input = valid_mobile & valid_password;
                if (valid_input) {
                    // Only a filled mobile and a filled password reach the network; otherwise a
                    // short toast asks for input and the loader is never shown.
                    log_in(user_mobile_prefix, user_mobile, user_password);
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.log_in_set_input), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button register_button = (Button)this.rootView.findViewById(R.id.register_button);
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("IQTaxi", "Clicked Register");
                // A fresh RegisterDialogFragment is built on every tap, so no state from an
                // earlier registration attempt is kept.
                RegisterDialogFragment newFragment = new RegisterDialogFragment();
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "registerDialog");
            }
        });
        return this.rootView;
    }

    /**
     * Sends one login GET with the hashed password and handles the reply on Volley's callbacks.
     * Result code 0 stores the profile and the plain password, then opens MapActivity; every other
     * code, and any network error, dismisses the loader and shows an alert.
     */
    public void log_in(final String mobile_prefix, final String mobile, final String password) {
        // Maps a bare language code to a full locale tag. A device locale string of "el" is looked
        // up and sent as "el_GR".
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String lang_for_send;
        // Below Lollipop the locale string is sent as is, without the map lookup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.e("", "current language: " + lang_for_send);
        } else {
            try {
                // On Lollipop and later a locale string that is not a key, such as "el_GR" or
                // "fr", makes getString throw JSONException. The catch then sends the raw string,
                // so only the five bare codes are rewritten.
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.e("", "current language: " + lang_for_send);
        }
        // Shown before the queue is created, so the user sees the wait message for the whole
        // request.
        this.loader.show();
        // Each login builds its own request queue from the activity context instead of sharing one
        // across calls.
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        String prefix_without_plus;
        // replace drops every plus sign, so "+357" becomes "357"; a prefix without a plus is used
        // unchanged.
        if (mobile_prefix.contains("+")) {
            prefix_without_plus = mobile_prefix.replace("+", "");
        } else {
            prefix_without_plus = mobile_prefix;
        }
        // Only the MD5 hex of the password goes into the URL; the plain password stays in the
        // final parameter for saving on success.
        String md5_pass = ConvertToMd5.md5(password);
        // The server base comes from ServerSettingHandler at call time and has the postfix_url
        // resource appended, so a changed server setting takes effect on the next login.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url) );
        // Dots are removed before the v, so an app_version resource of "v1.2.3" is sent as "123".
        String app_version = getResources().getString(R.string.app_version).replace(".", "").replace("v", "");
        // Parameters are concatenated into the query string in a fixed order: phone, pass, sid,
        // prefix, lang, app_version.
        String url = web_server_url + "?calltype=loginV2&phone=" + mobile + "&pass=" + md5_pass + "&sid=" + getResources().getString(R.string.server_id) + "&prefix=" + prefix_without_plus + "&lang=" + lang_for_send + "&app_version=" + app_version;
        // The gcm parameter is appended only when the stored id is not the empty string.
        if (!UserProfileHandler.gcm_id(getActivity()).equals("")) {
            url += "&gcm=" + UserProfileHandler.gcm_id(getActivity());
        }
        // A group_id resource of "-1" means no gid parameter is sent; any other value is appended
        // as given.
        if (!getResources().getString(R.string.group_id).equals("-1")) {
            url += "&gid=" + getResources().getString(R.string.group_id);
        }
        // The full url carries the password hash, so only the server part is logged
        Log.e("Login", "Login url: " + web_server_url);
        // A GET with a null body, so every input travels in the query string built above.
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("IQTaxi", "Response of login: " + response);
                        // The value 9999 is kept when resultCode is missing or not an int, which
                        // sends the reply to the default branch and its service-unavailable alert.
                        int login_status = 9999;
                        try {
                            login_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        switch (login_status) {
                            // Saves the whole response as the profile, then the entered plain
                            // password so the next onCreateView can pre-fill it, prints the
                            // profile, and starts MapActivity without finishing this screen.
                            case 0:
                                Log.e("", "SUCCESS");
                                UserProfileHandler.save_user_profile(getActivity(),response);
                                UserProfileHandler.save_user_open_pass(getActivity(), password);
                                UserProfileHandler.printer(getActivity());
                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                startActivity(intent);
                                break;
                            // Each non-zero branch dismisses the loader, then shows a
                            // non-cancelable alert whose only button closes it. The branches
                            // differ only in their message and log tag.
                            case -1:
                                loader.dismiss();
                                Log.e("", "USED_PHONE");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case -2:
                                loader.dismiss();
                                Log.e("", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.account_under_validation))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case -3:
                                loader.dismiss();
                                // Code -3 tells the user the credentials were rejected, using
                                // invalid_login_msg; forgot_password shows invalid_mobile_msg for
                                // the same code.
                                Log.e("", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.invalid_login_msg))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) { }
                                        }).setCancelable(false).create().show();
                                break;
                            case 1:
                                loader.dismiss();
                                Log.e("", "BLOCKED");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.blocked_phone))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            // Code 2 and any unrecognised code, including the 9999 fallback, share
                            // the service_unavailable message.
                            case 2:
                                loader.dismiss();
                                Log.e("", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            default:
                                loader.dismiss();
                                Log.e("", "ERROR");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this on a timeout, a connection failure, an HTTP error
                        // status or an unparseable body; all of these give the same
                        // service-unavailable alert.
                        loader.dismiss();
                        Log.e("IQTaxi", "Error Response: "+error);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.service_unavailable))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setCancelable(false).create().show();
                    }
                });
        // The timeout is Volley's default. With zero retries, a timeout goes straight to
        // onErrorResponse instead of sending the login again. The backoff multiplier of 1 has no
        // effect when no retry happens.
        int DEFAULT_TIMEOUT_MS = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        int DEFAULT_MAX_RETRIES = 0;
        float DEFAULT_BACKOFF_MULT = 1;
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        // Adding the request starts it. Volley delivers the listener and error callbacks on the
        // main thread, which is why they can dismiss the loader and build dialogs directly.
        queue_request.add(loginRequest);
    }

    /**
     * Runs after onCreateView has filled the fields. When the mobile and password are both
     * non-empty and the profile's autologin flag is set, it shows the loader and clicks the login
     * button. Otherwise it hides the loader and restores its default message.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!this.mobile_text.getText().toString().isEmpty() && !this.pass_text.getText().toString().isEmpty() && UserProfileHandler.autologin(getActivity())) {
            this.loader.show();
            Log.e("","Autologin called");
            // performClick goes through the login listener, so the same validation and the same
            // log_in call as a manual tap apply.
            this.login_button.performClick();
        } else {
            this.loader.dismiss();
            this.loader.setMessage(getResources().getString(R.string.wait_while_loading));
        }
    }

    /**
     * Asks the server to send a new password for the displayed prefix and mobile. The outcome is
     * always shown as an alert, and the screen never changes.
     */
    public void forgot_password() {
        this.loader.show();
        String prefix = this.telephone_prefix.getText().toString();
        String mobile = this.mobile_text.getText().toString();
        // Strips the plus from the displayed prefix, as log_in does, so "+30" is sent as "30".
        if (prefix.contains("+")) {
            prefix = prefix.replace("+", "");
        }
        // Same language mapping and fallback as in log_in. For example, "de" is sent as "de_DE" on
        // Lollipop and later, while "de_DE" is sent unchanged.
        JSONObject lang_dict = new JSONObject();
        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String lang_for_send;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.e("", "current language: " + lang_for_send);
        } else {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }
            Log.e("", "current language: " + lang_for_send);
        }

        // Builds its own request queue, separate from any queue built by log_in.
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
        // Unlike the login URL, this one carries no password, app_version or gcm parameter. The
        // prefix comes last.
        String url = web_server_url + "?calltype=forgotV2&phone=" + mobile + "&sid=" + getResources().getString(R.string.server_id) + "&lang=" + lang_for_send + "&prefix=" + prefix;
        if (!getResources().getString(R.string.group_id).equals("-1")) {
            url += "&gid=" + getResources().getString(R.string.group_id);
        }
        // Logging the full URL here exposes only the phone number and settings, since no password
        // hash is part of it.
        Log.e("","Forgot pass url: "+ url);

        // No retry policy is set on this request, so Volley's default policy applies instead of
        // the zero-retry policy used for login.
        JsonObjectRequest forgotRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                Log.e("IQTaxi", "Response of forgot: " + response);
                        // The value 9999 is kept when resultCode is missing or not an int, which
                        // leads to the default service-unavailable alert.
                        int forgot_status = 9999;
                        try {
                            forgot_status = response.getInt("resultCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.e("", "forgot status: " + String.valueOf(forgot_status));
                        switch (forgot_status) {
                            // Code 0 here means the server accepted the request; the alert says
                            // the password will arrive by SMS, and the fields are left as they
                            // are.
                            case 0:
                                loader.dismiss();
                                Log.e("", "SUCCESS");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.password_via_sms_shortly))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case -1:
                                loader.dismiss();
                                Log.e("", "USED_PHONE");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case -2:
                                loader.dismiss();
                                Log.e("", "PENDING_REGISTRATION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.account_under_validation))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            // For this request, code -3 is reported as an invalid mobile number
                            // rather than invalid credentials.
                            case -3:
                                loader.dismiss();
                                Log.e("", "WRONG_CREDENTIALS");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.invalid_mobile_msg))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case 1:
                                loader.dismiss();
                                Log.e("", "BLOCKED");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.blocked_phone))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            case 2:
                                loader.dismiss();
                                Log.e("", "DB_EXCEPTION");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                            // The default branch, reached by unknown codes and the 9999 fallback,
                            // shows the same message as code 2.
                            default:
                                loader.dismiss();
                                Log.e("", "ERROR");
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.service_unavailable))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure dismisses the loader and shows the
                        // service-unavailable alert, the same message as the default result
                        // branch.
                        loader.dismiss();
                        Log.e("",  "ERROR");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.service_unavailable))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setCancelable(false).create().show();
                    }
                });
        // Adding the request starts it; the results come back through the callbacks above.
        queue_request.add(forgotRequest);
    }
}
