/*
 * Runs the sign-up dialog of the login screen. It collects a mobile number plus, depending on the
 * server_id resource and the campaign setting, an e-mail address, names and a coupon, then sends
 * them as query parameters of a Volley GET request and reacts to the numeric resultCode.
 * onCreateView resets the fragment's state, wires the buttons and builds a reusable "how did you
 * find us" alert; tapping account_referred fetches a referrer list through getReferredBy into that
 * alert, and confirming a group entry expands it in place. The chosen referrer lands in the static
 * refID and refName, and the text of number_prefix becomes the country code; register_user reads
 * both together with the user_* values snapshotted by the register click. onCreateView must run
 * first, because register_user and getReferredBy use the views, loader, list and alert it creates.
 */
package com.example.kostas.iqtaxi;

import Adapters.ReferrersAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import misc.CheckIfValidText;
import misc.JsonParamsToString;

import objects.Country;
import objects.Referrer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a LogInActivity host, because onCreateView casts getActivity() to it. Most state is
 * static, so values survive from one instance to the next unless onCreateView resets them.
 */
public class RegisterDialogFragment extends DialogFragment {

    /**
     * Set by the cast in onCreateView; a different host type would make that cast throw
     * ClassCastException.
     */
    LogInActivity activity;

    /**
     * Default shared preferences, assigned in onCreateView and read by getReferredBy to choose the
     * referrer host from the stored SERVER_SETTINGS_URL_USED.
     */
    static SharedPreferences shared_preferences;
    /**
     * Form inputs; for server id "45" the e-mail and name fields are hidden, and the coupon field
     * is hidden when campaigns are disabled.
     */
    EditText register_email, register_mobile, register_first_name, register_last_name, register_coupon;
    /**
     * Shows the chosen referrer's name, and a tap on it opens the referrer picker; it is hidden
     * and has no listener for server id "45".
     */
    public static TextView account_referred;
    Button register_button, cancel_button;
    TextView register_terms_button;
    /**
     * Holds the dialling prefix of the selected country, for example "+30". register_user reads
     * its current text at send time and strips the "+" to form cntyCode.
     */
    public static TextView number_prefix;
    public static ImageView flag_image;
    /**
     * Snapshot of the form taken on each register click; register_user and the success branches
     * read these rather than the EditTexts.
     */
    String user_email, user_mobile, user_firstname, user_lastname, user_coupon;

    /**
     * Non-cancelable progress dialog shown just before register_user is called; each branch of the
     * register response and error listeners dismisses it.
     */
    public static ProgressDialog loader;
    static Boolean finished_loading;

    /**
     * Referrer picker built once per onCreateView and reused: getReferredBy shows it for the top
     * level, and the OK handler re-shows it with a group's children and that group's name as
     * title.
     */
    public static AlertDialog referredAlert;
    /**
     * True when no referrer fetch is running. getReferredBy sets it false, both listeners set it
     * back, and the account_referred tap only starts a fetch while it is true.
     */
    Boolean finished_referredby;
    /**
     * Backing list of the picker's adapter. getReferredBy appends to it and the group branch
     * clears and refills it, so the adapter is rebuilt after each change.
     */
    ArrayList<Referrer> referrers;
    ReferrersAdapter referrers_adapter;
    public static ListView referredListView;
    public static View referredView;
    /**
     * Index into referrers of the row last tapped. It starts at 0, so pressing OK without tapping
     * picks the first entry, and it is set back to 0 after every choice or expansion.
     */
    public static Integer selected_category_row;

    /**
     * Id of the chosen referrer, or null when none was chosen; register_user adds a refID
     * parameter only when it is non-null. It is the entry's id, or its sid when id is -1.
     */
    public static Integer refID;
    public static String refName;
    /**
     * ISO country code sent as cnty on registration and, lowercased, as cnty when fetching
     * referrers; onCreateView seeds it from the server's default country.
     */
    public static String country_iso;




    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Resets the static and instance state, inflates the form, applies per-server visibility,
     * attaches the click handlers and builds the referrer alert, then returns the inflated root
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields are static or hold values from an earlier showing, so each new view starts
        // from a clean state; clearing refID drops a referrer picked in a previous opening.
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        finished_referredby = true;
        referrers = new ArrayList<>();
        selected_category_row = 0;
        refID = null;

        // Created per view and made non-cancelable so the user cannot dismiss it while a
        // registration request is pending.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        finished_loading = true;

        activity = (LogInActivity)getActivity();

        Log.e("RideApp", "Register Appeared");
        // Initial country for registration, read from the server settings of the host activity.
        country_iso = ServerSettingHandler.defaultCountry(RegisterDialogFragment.this.getActivity());




        View rootView = inflater.inflate(R.layout.dialog_fragment_register, container, false);

        register_email = (EditText)rootView.findViewById(R.id.account_email);
        register_mobile = (EditText)rootView.findViewById(R.id.register_mobile);
        register_first_name = (EditText)rootView.findViewById(R.id.account_first_name);
        register_last_name = (EditText)rootView.findViewById(R.id.account_last_name);
        register_coupon = (EditText)rootView.findViewById(R.id.register_coupon);
        flag_image = (ImageView)rootView.findViewById(R.id.country_flag);
        number_prefix = (TextView)rootView.findViewById(R.id.register_country_prefix);
        account_referred = (TextView)rootView.findViewById(R.id.account_referred);
        register_button = (Button)rootView.findViewById(R.id.settings_save_button);
        register_terms_button = (TextView)rootView.findViewById(R.id.register_terms_button);


        // Only server ids "42" and "45" have a terms link, matching the URL choice in the click
        // handler below; for all others the button is INVISIBLE, so it still occupies its space in
        // the layout.
        if(getResources().getString(R.string.server_id).equals("42") || getResources().getString(R.string.server_id).equals("45")) {

        }else {
            register_terms_button.setVisibility(View.INVISIBLE);
        }

        // For server id "45" only the mobile number (and the coupon, if enabled) stays visible;
        // GONE collapses the hidden views, and the register click leaves their values as empty
        // strings.
        if(getResources().getString(R.string.server_id).equals("45")) {
            register_email.setVisibility(View.GONE);
            register_first_name.setVisibility(View.GONE);
            register_last_name.setVisibility(View.GONE);
            account_referred.setVisibility(View.GONE);
        }

        // The coupon field is shown only when campaigns are enabled; the register click uses the
        // same check to decide whether to read it.
        if(ServerSettingHandler.campaignsEnabled(this.getActivity())) {

        }else {
            register_coupon.setVisibility(View.GONE);
        }


        // Opens the terms document for the current language in a browser chosen by the user.
        register_terms_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the device locale to the language codes used for the terms documents
                JSONObject lang_dict = new JSONObject();
                String lang_for_send;
                try {
                    lang_dict.put("en", "en_US");
                    lang_dict.put("el", "el_GR");
                    lang_dict.put("tr", "tr_TR");
                    lang_dict.put("de", "de_DE");
                    lang_dict.put("es", "es_ES");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Below Lollipop the raw locale string is used. Otherwise the locale string is
                // looked up in lang_dict, falling back to the raw string when there is no key:
                // "el" maps to "el_GR", while "el_GR" is not a key, so getString throws
                // JSONException and "el_GR" is used as it is.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    lang_for_send = getResources().getConfiguration().locale.toString();

                    Log.e("", "current language: "+lang_for_send);

                }else {

                    try {
                        lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        lang_for_send = getResources().getConfiguration().locale.toString();
                    }

                    Log.e("", "current language: "+lang_for_send);
                }




                // Combined from the settings URL and the postfix resource only to decide which of
                // the two terms hosts to link to.
                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(RegisterDialogFragment.this.getActivity()), getResources().getString(R.string.postfix_url));

                String url = "";

                // Server "42" picks the host from whether the settings URL contains the EU host
                // name and appends the language file name; "45" uses a fixed page. For any other
                // id url stays empty, but the button is invisible for those ids.
                if(getResources().getString(R.string.server_id).equals("42")) {
                    if(web_server_url.contains("service-eu.example")) {
                        url = String.format(Locale.US, "http://service-eu.example/Customer/app/terms/%s.docx", lang_for_send);
                    }else {
                        url = String.format(Locale.US, "http://service-com.example/Customer/app/terms/%s.docx", lang_for_send);
                    }
                }else if(getResources().getString(R.string.server_id).equals("45")) {
                    url = "http://www.partner.example/terms.html";
                }
                // The chooser wraps the VIEW intent; startActivity is called only when some app
                // resolves that intent, which avoids ActivityNotFoundException on a device without
                // a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Intent j = Intent.createChooser(i, getResources().getString(R.string.register_choose_browser));
                if (i.resolveActivity(RegisterDialogFragment.this.getActivity().getPackageManager()) != null) {
                    RegisterDialogFragment.this.getActivity().startActivity(j);
                }

            }
        });




        // One country chooser per view, tagged in its arguments with CHOOSE_COUNTRY_REGISTER as
        // the caller and reused for every tap on the flag.
        Bundle bundle = new Bundle();
        bundle.putInt("who_called", Definitions.CHOOSE_COUNTRY_REGISTER);
        final ChooseCountryDialogFragment choose_country_fragmnet = new ChooseCountryDialogFragment();
        choose_country_fragmnet.setArguments(bundle);
        choose_country_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);


        // Snapshots the form, checks the mobile number and, if it passes, shows the loader and
        // calls register_user.
        register_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.e("RideApp", "Clicked Register");

                // The optional fields are reset to empty on each click, so a hidden field or a
                // disabled coupon is sent as an empty value rather than as a stale one.
                user_mobile = register_mobile.getText().toString();

                user_email = "";
                user_firstname = "";
                user_lastname = "";
                user_coupon = "";

                // Server "45" hides the e-mail and name views, so their values are not read and
                // remain empty.
                if(getResources().getString(R.string.server_id).equals("45")) {

                }else {
                    user_email = register_email.getText().toString();
                    user_firstname = register_first_name.getText().toString();
                    user_lastname = register_last_name.getText().toString();
                }


                if(ServerSettingHandler.campaignsEnabled(RegisterDialogFragment.this.getActivity())) {
                    user_coupon = register_coupon.getText().toString();
                }



                CheckIfValidText.isValidEmailAddress(user_email);
                Boolean valid_mobile = CheckIfValidText.isValidMobile(user_mobile);
                Boolean valid_firstname = true;
                Boolean valid_lastname = true;


                if (user_email.length() <= 0) {
                    user_email = "";
                }
                if (user_firstname.length() <= 0) {
                    user_firstname = "";
                }
                if (user_lastname.length() <= 0) {
                    user_lastname = "";
                }

                if (user_coupon.length() <= 0) {
                    user_coupon = "";
                }


                // The e-mail address does not block registration; only the mobile number is checked
                if ( valid_mobile ) {

                    if ( valid_firstname && valid_lastname ) {

                        // The loader must be visible before register_user, because every branch of
                        // its response handling dismisses it.
                        loader.setTitle(getResources().getString(R.string.sending_request));
                        loader.setMessage(getResources().getString(R.string.wait_while_loading));
                        loader.setCancelable(false);
                        loader.show();

                        register_user();
                    }else {
                        new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.please_check_firstname_and_lastname))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }

                }else {

                    String prompt_message;

                    if(!valid_mobile) {
                        prompt_message = getResources().getString(R.string.please_set_mobile);
                    }else {
                        prompt_message = getResources().getString(R.string.invalid_email_msg);
                    }

                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(prompt_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }



            }

        });


        // Closes the registration dialog without sending anything; the static referrer and country
        // values stay as they are until the next onCreateView.
        cancel_button = (Button)rootView.findViewById(R.id.register_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Log.e("RideApp", "Clicked Cancel");
                RegisterDialogFragment.this.getDialog().dismiss();
            }
        });


        // The prefix and flag start from the server's default country. For "GR" the prefix comes
        // from Country.getPhone and the flag URL ends in "gr.gif", because the ISO code is
        // lowercased.
        final Country country = Country.countryFromISO2(this.getActivity(), ServerSettingHandler.defaultCountry(this.getActivity()));
        number_prefix.setText(country.getPhone());

        flag_image = (ImageView)rootView.findViewById(R.id.country_flag);
        String flag_url = String.format(Locale.US, "http://www.geonames.org/flags/x/%s.gif", ServerSettingHandler.defaultCountry(this.getActivity()).toLowerCase());
        // Picasso loads the flag asynchronously, so the image may appear after the dialog is
        // shown.
        Picasso.with(this.getActivity()).load(flag_url).into(flag_image);

        // A tap on the flag opens the full-screen country chooser created above.
        flag_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("RideApp", "Clicked flag");

                choose_country_fragmnet.show(getFragmentManager(), "choose_country_dialog_fragment");

            }

        });


        // Inflated with no parent because the view is handed to the AlertDialog through setView.
        referredView = inflater.inflate(R.layout.referred_by_alert, null);
        referredListView = (ListView)referredView.findViewById(R.id.referredListView);


        // Built but not shown here; it is non-cancelable, so it closes only through OK or Cancel.
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this.getActivity());
        referredAlert = dialog_builder
                .setView(referredView)
                .setTitle(getResources().getString(R.string.how_did_you_find_us))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // An entry with tp 1 is taken as the answer. Any other entry with a non-empty
                    // groups array is expanded into its children and the alert is shown again;
                    // otherwise it is taken as the answer too.
                    public void onClick(DialogInterface dialog, int id) {

                        // The alert is shown only after referrers has at least one entry, so the
                        // stored row, which is 0 unless a row was tapped, is a valid index.
                        final Referrer referrer = referrers.get(selected_category_row);

                        if(referrer.getTp() == 1) {
                            // Parsed entries carry -1 for a missing key, so an entry like
                            // {"sid":7,"name":"X"} has id -1 and gives refID 7.
                            if(referrer.getId() != -1) {
                                refID = referrer.getId();
                            } else {
                                refID = referrer.getSid();
                            }

                            refName = referrer.getName();

                            if(getResources().getString(R.string.server_id).equals("45")) {

                            }else {
                                account_referred.setText(refName);
                            }

                            // Back to the first row, so the next time the picker opens it does not
                            // point past the end of a shorter list.
                            selected_category_row = 0;
                            Log.e("", "refID: " +refID);
                        }else {
                            // groups holds the text of a JSON array; an empty string or "[]" means
                            // the entry has no children.
                            if(!referrer.getGroups().isEmpty() && !referrer.getGroups().equals("[]")) {
                                // The selected entry is a group: replace the list with its members and show it again
                                try {
                                    JSONArray groups_json = new JSONArray(referrer.getGroups());

                                    // The picked group object is no longer in the list once it is
                                    // cleared below; only its name is used afterwards, as the
                                    // title of the re-shown alert.
                                    referrer.setGroups("");


                                    // Cleared in place and refilled from the group's children; the
                                    // adapter is rebuilt below to show the new contents.
                                    referrers.clear();

                                    // Flattens one level: a child whose groups array is non-empty
                                    // is replaced by its own sub-entries, and any other child is
                                    // added as it is. Children [A(groups "[]"), B(groups [B1,B2])]
                                    // become [A, B1, B2]; A keeps "[]" and is therefore taken as a
                                    // plain answer when chosen.
                                    for(int i = 0; i < groups_json.length(); i++) {

                                        // Defaults for keys the child lacks; -1 is what the OK
                                        // handler tests to fall back from id to sid.
                                        Integer tp = -1;
                                        Integer gid = -1;
                                        Integer gids = -1;
                                        Integer gidx = -1;
                                        String gname = "";
                                        String ggroups = "";

                                        if(groups_json.getJSONObject(i).has("tp")) {
                                            tp = groups_json.getJSONObject(i).getInt("tp");
                                        }
                                        if(groups_json.getJSONObject(i).has("id")) {
                                            gid = groups_json.getJSONObject(i).getInt("id");
                                        }
                                        if(groups_json.getJSONObject(i).has("sid")) {
                                            gids = groups_json.getJSONObject(i).getInt("sid");
                                        }
                                        if(groups_json.getJSONObject(i).has("idx")) {
                                            gidx = groups_json.getJSONObject(i).getInt("idx");
                                        }
                                        if(groups_json.getJSONObject(i).has("name")) {
                                            gname = groups_json.getJSONObject(i).getString("name");
                                        }
                                        if(groups_json.getJSONObject(i).has("groups")) {
                                            ggroups = groups_json.getJSONObject(i).getString("groups");
                                        }

                                        if(!ggroups.equals("")) {
                                            // Throws JSONException if groups is not array text;
                                            // the catch below then ends the loop and leaves the
                                            // list only partly refilled.
                                            final JSONArray sub_groups_json = new JSONArray(ggroups);

                                            if(sub_groups_json.length() > 0) {

                                                for(int k = 0; k < sub_groups_json.length(); k++) {

                                                    Integer sub_tp = -1;
                                                    Integer sub_id = -1;
                                                    Integer sub_ids = -1;
                                                    Integer sub_idx = -1;
                                                    String sub_name = "";
                                                    String sub_groups = "";

                                                    if(sub_groups_json.getJSONObject(k).has("tp")) {
                                                        sub_tp = sub_groups_json.getJSONObject(k).getInt("tp");
                                                    }
                                                    if(sub_groups_json.getJSONObject(k).has("id")) {
                                                        sub_id = sub_groups_json.getJSONObject(k).getInt("id");
                                                    }
                                                    if(sub_groups_json.getJSONObject(k).has("sid")) {
                                                        sub_ids = sub_groups_json.getJSONObject(k).getInt("sid");
                                                    }
                                                    if(sub_groups_json.getJSONObject(k).has("idx")) {
                                                        sub_idx = sub_groups_json.getJSONObject(k).getInt("idx");
                                                    }
                                                    if(sub_groups_json.getJSONObject(k).has("name")) {
                                                        sub_name = sub_groups_json.getJSONObject(k).getString("name");
                                                    }
                                                    if(sub_groups_json.getJSONObject(k).has("groups")) {
                                                        sub_groups = sub_groups_json.getJSONObject(k).getString("groups");
                                                    }

                                                    // Sub-entries keep their own groups string, so a
                                                    // deeper level expands on a later OK press.
                                                    Referrer new_referrer = new Referrer(sub_tp, sub_id, sub_ids, sub_idx, sub_name, sub_groups);
                                                    referrers.add(new_referrer);

                                                }

                                            }else {
                                                Referrer new_referrer = new Referrer(tp, gid, gids, gidx, gname, ggroups);
                                                referrers.add(new_referrer);
                                            }

                                        }else {
                                            Referrer new_referrer = new Referrer(tp, gid, gids, gidx, gname, ggroups);
                                            referrers.add(new_referrer);
                                        }



                                    }

                                    // With no children the list stays empty, the alert is not
                                    // shown again and refID keeps its previous value.
                                    if(referrers.size() > 0) {
                                        referrers_adapter = new ReferrersAdapter(RegisterDialogFragment.this.getActivity(), R.layout.referrer_row, referrers);
                                        referredListView.setAdapter(referrers_adapter);
                                        // Unlike the top level, children are not sorted by idx;
                                        // they keep the order of the server's array.
                                        selected_category_row = 0;

                                        // The alert closes itself after this button handler
                                        // returns, so it is re-shown from a runnable posted 500 ms
                                        // later on the main thread instead of directly.
                                        final Handler handler = new Handler();
                                        final Runnable r = new Runnable() {
                                            public void run() {
                                                referredAlert.setTitle(referrer.getName());
                                                referredAlert.show();
                                            }
                                        };



                                        handler.postDelayed(r, 500);
                                    }

                                }catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                            }else {
                                // A non-leaf entry without children is chosen like a leaf, with
                                // the same id-or-sid rule.
                                Log.e("", "empty");

                                if(referrer.getId() != -1) {
                                    refID = referrer.getId();
                                } else {
                                    refID = referrer.getSid();
                                }

                                refName = referrer.getName();
                                if(getResources().getString(R.string.server_id).equals("45")) {

                                }else {
                                    account_referred.setText(refName);
                                }

                                selected_category_row = 0;
                                Log.e("", "refID: " +refID);
                            }

                        }

                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setCancelable(false)
                .create();




        // This if has no braces and governs only the listener registration below; for server "45"
        // the field has no click handler, so the referrer picker cannot be opened.
        if (!getResources().getString(R.string.server_id).equals("45"))

            account_referred.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // A fetch in progress shows a loading toast instead of starting a second
                    // request that would append to the same list.
                    if (finished_referredby) {

                        // getReferredBy appends to the list, so it is cleared first; otherwise
                        // entries from an earlier fetch or from a group expansion would remain.
                        referrers.clear();


                        getReferredBy();
                    } else {
                        Toast.makeText(RegisterDialogFragment.this.getActivity(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT).show();
                    }


                }

            });


        // Records the tapped row and marks it checked; the OK handler reads selected_category_row.
        referredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                referredListView.setItemChecked(position, true);
                selected_category_row = position;
            }
        });


        return rootView;
    }




    /**
     * Builds the registration parameters from the user_* snapshot, country values, language and
     * referrer, and sends them as a GET request. Needs onCreateView to have run and the loader to
     * be showing; the result is handled asynchronously in the listeners, which map resultCode to
     * an alert.
     */
    public void register_user() {

        Log.e("Register: ", "Called register");

        final JSONObject lang_dict = new JSONObject();
        String lang_for_send;

        try {
            lang_dict.put("en", "en_US");
            lang_dict.put("el", "el_GR");
            lang_dict.put("tr", "tr_TR");
            lang_dict.put("de", "de_DE");
            lang_dict.put("es", "es_ES");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same language choice as the terms link: the raw locale below Lollipop, otherwise the
        // lang_dict value for the locale string with the raw string as fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            lang_for_send = getResources().getConfiguration().locale.toString();

            Log.e("", "current language: "+lang_for_send);

        }else {

            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }

            Log.e("", "current language: "+lang_for_send);
        }



        // The free-text fields are passed through Uri.encode before being stored, while mobile,
        // cnty and lang are stored as they are.
        JSONObject register_params = new JSONObject();
        try {

            register_params.put("email", Uri.encode(user_email, "utf-8"));
            register_params.put("fname", Uri.encode(user_firstname, "utf-8"));
            register_params.put("sname", Uri.encode(user_lastname, "utf-8"));
            // Address and city are always sent as empty values.
            register_params.put("add", Uri.encode("", "utf-8"));
            register_params.put("city", Uri.encode("", "utf-8"));
            register_params.put("cnty", country_iso);
            // The prefix text minus its plus sign, so "+30" becomes "30".
            register_params.put("cntyCode", (number_prefix.getText().toString()).replace("+", ""));
            register_params.put("mobile", user_mobile);
            register_params.put("dev", "Android");
            register_params.put("sid", getResources().getString(R.string.server_id));
            register_params.put("responsetype", "0");
            register_params.put("lang", lang_for_send);

            // Only added when a referrer was chosen in the picker; otherwise the key is absent
            // from the request.
            if(refID != null) {
                register_params.put("refID", refID);
            }

            // Always present, and empty when the coupon field is hidden or blank.
            register_params.put("promoCode", user_coupon);


        }catch(JSONException ex) {
            ex.printStackTrace();
        }

        if ( register_params != null ) {

            Log.e("Register Parameters", register_params.toString());

            // Its result is appended directly after "calltype=registerV2", with no separator added
            // here.
            String stringParams = JsonParamsToString.convertToString(register_params);


            // A new queue for this one request, stopped in both the response and the error
            // listener.
            RequestQueue queue_request = Volley.newRequestQueue(this.getActivity());
            queue_request.start();

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(this.getActivity()), getResources().getString(R.string.postfix_url));
            String url = web_server_url + "?calltype=registerV2" + stringParams;

            // Adds gid only when the group_id resource is set to something other than "-1".
            if(!(getResources().getString(R.string.group_id).equals("-1"))){
                url=url+("&gid="+getResources().getString(R.string.group_id));
            }

            Log.e("Register", "register_url: " +url);

            // GET with no body; all data travels in the query string built above.
            JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            queue_request.stop();

                            Log.e("RideApp", "Response of register: " + response);
                            // Stays 9999 when resultCode is missing or not an integer, because the
                            // JSONException is caught, and 9999 lands in the default branch and
                            // shows "service unavailable".
                            int register_status = 9999;

                            try {
                                register_status = response.getInt("resultCode");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.e("", "Register status: " + String.valueOf(register_status));



                            // Codes 0, 3 and -2 copy the mobile number into the login screen and
                            // close this dialog; codes 1, -1, 2 and any other value show an alert
                            // and leave the form open for correction.
                            switch(register_status) {
                                // Success
                                case 0:
                                    loader.dismiss();
                                    Log.e("", "SUCCESS");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.password_via_sms_shortly))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();

                                    // Fills the static mobile field of LogInFragment with the
                                    // registered number before the dialog is closed.
                                    LogInFragment.mobile_text.setText(user_mobile);
                                    RegisterDialogFragment.this.getDialog().dismiss();

                                    break;

                                // Account Blocked
                                case 1:
                                    loader.dismiss();
                                    Log.e("", "BLOCKED");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.blocked_phone))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                    break;

                                // Phone Used
                                case -1:
                                    loader.dismiss();
                                    Log.e("", "USED_PHONE");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();

                                    break;

                                // Service Unavailable
                                case 2:
                                    loader.dismiss();
                                    Log.e("", "DB_EXCEPTION");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.service_unavailable))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                    break;

                                // Phone Pending For Approval
                                case 3:
                                    // Pending approval is handled like success, except for the
                                    // message shown.
                                    loader.dismiss();
                                    Log.e("", "PENDING_REGISTRATION");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.account_under_validation))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();


                                    LogInFragment.mobile_text.setText(user_mobile);
                                    RegisterDialogFragment.this.getDialog().dismiss();


                                    break;

                                // Shows the same pending-validation message as code 3 and likewise
                                // closes the dialog.
                                case -2:
                                    loader.dismiss();
                                    Log.e("", "PENDING_REGISTRATION");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.account_under_validation))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();

                                    LogInFragment.mobile_text.setText(user_mobile);
                                    RegisterDialogFragment.this.getDialog().dismiss();


                                    break;

                                default:
                                    // Service Unavailable
                                    loader.dismiss();
                                    Log.e("", "ERROR");

                                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                            .setTitle(getResources().getString(R.string.alert))
                                            .setMessage(getResources().getString(R.string.service_unavailable))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setCancelable(false)
                                            .create()
                                            .show();
                                    break;
                            }



                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Network failures and timeouts end here as well; the loader is dismissed so
                    // the form can be used again.
                    queue_request.stop();

                    loader.dismiss();
                    Log.e("", "ERROR");

                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.service_unavailable))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
            });

            // With zero retries a timed-out registration is not sent a second time; after the
            // default timeout the error listener runs instead.
            int DEFAULT_TIMEOUT_MS=DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            int DEFAULT_MAX_RETRIES=0;
            float DEFAULT_BACKOFF_MULT=1f;

            registerRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
            queue_request.add(registerRequest);

        }else {
            loader.dismiss();
            Log.e("Register Parameters", "Not Created");
        }

    }





    /**
     * Fetches the referrer list for the current language, server id and country, fills referrers
     * sorted by idx and shows the picker. It requires a mobile number in the form first, although
     * the number itself is not sent.
     */
    public void getReferredBy() {

        final String user_mobile_temp = register_mobile.getText().toString();
        Log.e("", "countrySelected: " +country_iso.toLowerCase());

        // Both conditions test for the same thing: at least one character in the mobile field.
        if ( !user_mobile_temp.isEmpty() && user_mobile_temp.length() > 0 ) {
            // Marks a fetch in progress; both listeners set it back to true, and onCreateView
            // resets it for a new view.
            finished_referredby = false;

            final String sid = getResources().getString(R.string.server_id);

            final JSONObject lang_dict = new JSONObject();
            String lang_for_send;

            try {
                lang_dict.put("en", "en_US");
                lang_dict.put("el", "el_GR");
                lang_dict.put("tr", "tr_TR");
                lang_dict.put("de", "de_DE");
                lang_dict.put("es", "es_ES");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same language choice as register_user: the raw locale below Lollipop, otherwise the
            // mapped code with the raw locale as fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){

                lang_for_send = getResources().getConfiguration().locale.toString();
                Log.e("", "current language: "+lang_for_send);

            }else {

                try {
                    lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    lang_for_send = getResources().getConfiguration().locale.toString();
                }

                Log.e("", "current language: "+lang_for_send);
            }

            RequestQueue queue_request = Volley.newRequestQueue(this.getActivity());
            queue_request.start();

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(this.getActivity()), getResources().getString(R.string.postfix_url));
            // The host is chosen from the stored settings URL: when the key is missing the default
            // is "", which does not contain the EU host name, so the other host is used.
            final String SERVER_SETTINGS_URL_USED = shared_preferences.getString("SERVER_SETTINGS_URL_USED", "");
            Log.e("", "SERVER_SETTINGS_URL_USED: " +SERVER_SETTINGS_URL_USED);

            String url = "";

            if(SERVER_SETTINGS_URL_USED.contains("service-eu.example")) {
                // lang, sid and the lowercased country are placed into the query as they are,
                // without encoding.
                url = String.format(Locale.US, "http://www.service-eu.example/backend/process.aspx?action=get_referrers&lang=%s&sid=%s&cnty=%s", lang_for_send, sid, country_iso.toLowerCase());
            }else {
                url = String.format(Locale.US, "http://www.service-com.example/backend/process.aspx?action=get_referrers&lang=%s&sid=%s&cnty=%s", lang_for_send, sid, country_iso.toLowerCase());
            }
            Log.e("", "referred_url: " +url);


            JsonObjectRequest referredRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            queue_request.stop();
                            // getResources and getActivity need an attached fragment, so a late
                            // response after the dialog was dismissed is dropped;
                            // finished_referredby is then left false until the next onCreateView
                            // resets it.
                            if (!isAdded()) {
                                return;
                            }

                            Log.e("RideApp", "Response of referred: " + response);


                            try {

                                // A missing resultCode throws here; the catch below logs it, no
                                // alert appears and the flag is still reset after the try.
                                int referred_status = response.getInt("resultCode");

                                Log.e("", "referred status: " + String.valueOf(referred_status));


                                switch(referred_status) {
                                    // Success
                                    case 0:

                                        // Throws if "referrers" is absent; an empty array shows
                                        // nothing, so the tap appears to do nothing.
                                        if(response.getJSONArray("referrers").length() > 0) {

                                            final JSONArray referrers_json = response.getJSONArray("referrers");

                                            // Missing keys keep the -1 or empty defaults, the same
                                            // rule as in the group expansion.
                                            for (int i = 0; i < referrers_json.length(); i++) {

                                                Integer tp = -1;
                                                Integer id = -1;
                                                Integer ids = -1;
                                                Integer idx = -1;
                                                String name = "";
                                                String groups = "";

                                                if(referrers_json.getJSONObject(i).has("tp")) {
                                                    tp = referrers_json.getJSONObject(i).getInt("tp");
                                                }
                                                if(referrers_json.getJSONObject(i).has("id")) {
                                                    id = referrers_json.getJSONObject(i).getInt("id");
                                                }
                                                if(referrers_json.getJSONObject(i).has("sid")) {
                                                    ids = referrers_json.getJSONObject(i).getInt("sid");
                                                }
                                                if(referrers_json.getJSONObject(i).has("idx")) {
                                                    idx = referrers_json.getJSONObject(i).getInt("idx");
                                                }
                                                if(referrers_json.getJSONObject(i).has("name")) {
                                                    name = referrers_json.getJSONObject(i).getString("name");
                                                }
                                                if(referrers_json.getJSONObject(i).has("groups")) {
                                                    groups = referrers_json.getJSONObject(i).getString("groups");
                                                }

                                                Referrer referrer = new Referrer(tp, id, ids, idx, name, groups);
                                                Log.e("", "referrer: "+referrer);
                                                referrers.add(referrer);
                                            }


                                            if(referrers.size() > 0) {


                                                // Orders the top level by idx ascending, so entries
                                                // without idx, which carry -1, come first.
                                                Collections.sort(referrers, new ReferrerComparator());

                                                referrers_adapter = new ReferrersAdapter(RegisterDialogFragment.this.getActivity(), R.layout.referrer_row, referrers);
                                                referredListView.setAdapter(referrers_adapter);
                                                // The title is reset because a previous group
                                                // expansion may have replaced it with a group's
                                                // name.
                                                referredAlert.setTitle(getResources().getString(R.string.how_did_you_find_us));
                                                referredAlert.show();
                                            }
                                        }

                                        break;

                                    default:

                                        new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                                                .setTitle(getResources().getString(R.string.alert))
                                                .setMessage(getResources().getString(R.string.service_unavailable))
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                    }
                                                })
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                        break;
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Placed after the try so it runs on success, on an error code and on
                            // a parse failure alike.
                            finished_referredby = true;

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // Stops this request's private queue before anything else, including the
                    // detached case.
                    queue_request.stop();
                    if (!isAdded()) {
                        return;
                    }

                    // Allows the next tap on account_referred to retry the fetch.
                    finished_referredby = true;

                    new AlertDialog.Builder(RegisterDialogFragment.this.getActivity())
                            .setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.service_unavailable))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();

                }
            });


            queue_request.add(referredRequest);

        } else {

            // No request is sent and finished_referredby stays true, so the user can retry after
            // typing a number.
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(getResources().getString(R.string.alert))
                    .setMessage(getResources().getString(R.string.please_enter_mobile_first))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }


    }




    /**
     * Compares idx values as Integers; Collections.sort is stable, so equal idx values keep the
     * server's order.
     */
    public class ReferrerComparator implements Comparator<Referrer> {
        @Override
        public int compare(Referrer left, Referrer right) {
            return left.getIdx().compareTo(right.getIdx());
        }
    }



    /**
     * Uses the default dialog and sets its window animation to the up-down style; the window
     * exists for a dialog returned by the superclass.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;



    }

    /**
     * Runs for Cancel and for the closing result codes alike; it only logs, so the static fields
     * keep their values until the next onCreateView.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.e("", "Dismissed");
    }

}
