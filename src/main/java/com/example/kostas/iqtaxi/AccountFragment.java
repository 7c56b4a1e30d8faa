/*
 * Lets the signed-in user edit their account. Name and email are edited inline and sent with the
 * save button. The phone number and the password each have their own alert dialog, opened by
 * tapping the matching preview row. onCreateView fills the fields from UserProfileHandler, builds
 * the dialogs once and wires the listeners, and every path ends in update_account, which builds a
 * query string for one of three update kinds and sends it as a Volley GET request. The typed_*
 * fields carry input from the click handlers to update_account and on to its response listener,
 * which writes the values back to the profile only when the server answers resultCode 0. Most
 * views sit in static fields and point at the views from the latest onCreateView call, and the
 * drawer's menu button stays disabled while a request is running.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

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
import misc.JsonParamsToString;

import objects.Country;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used to edit user's account details.
 */
public class AccountFragment extends Fragment{
    /** TextView which holds the "Account" header*/
    public static TextView profile_header;
    /** TextView which holds the "Phone" header*/
    public static TextView phone_header;
    /** TextView which holds the "Password" header*/
    public static TextView password_header;
    /** EditText which holds user's email address*/
    public static EditText account_email;
    /** EditText which holds user's first name*/
    public static EditText first_name;
    /** EditText which holds user's last name*/
    public static EditText last_name;

    /** Button to send the updated data of the user*/
    Button account_save_button;
    /** SharedPreferences are used to hold the user's data*/
    SharedPreferences shared_preferences;

    /** Ο χρήστης ενημερώνει το τηλέφωνό του*/
    public static EditText account_mobile;
    /** Ο χρήστης ενημερώνει τον κωδικό πρόσβασης του*/
    public static EditText alert_password;
    /** Ο χρήστης επιβεβαιώνει τον κωδικό πρόσβασης του*/
    public static EditText alert_password_ver;
    /** Παράθυρο αλλαγής τηλεφώνου*/
    public static AlertDialog mobile_alert;
    /** Παράθυρο αλλαγής κωδικού*/
    public static AlertDialog password_alert;
    /** Προεπισκόπιση κινητού τηλεφώνου*/
    public static TextView phone_preview;
    /** Προεπισκόπιση password*/
    public static TextView password_preview;
    /** Αντικείμενο που περιέχει την προεπισκόπιση κινητού*/
    public static LinearLayout phone_preview_container;
    /** Αντικείμενο που περιέχει την προεπισκόπιση κωδικού*/
    public static LinearLayout password_preview_container;
    /** Αποθήκευση πληκτρολογημένου κενιτού*/
    String typed_mobile;
    /** Αποθήκευση πληκτρολογημένου username*/
    String typed_mail;
    /** Αποθήκευση πληκτρολογημένου firstname*/
    String typed_firstname;
    /** Αποθήκευση πληκτρολογημένου surname*/
    String typed_lastname;
    /** Αποθήκευση πληκτρολογημένου κωδικού*/
    String typed_password;
    /** Αποθήκευση επαληθευμένου κωδικού*/
    String typed_password_verify;
    /** Το βελάκι που υποδεικνύει προς τα καρά*/
    public static ImageView phone_arrow;
    /** Το βελάκι που υποδεικνύει προς τα καρά*/
    public static ImageView password_arrow;

    /** Αν χρειαστεί η εφαρμογή να γυρίσει πίσω*/
    Boolean enable_back;

    /**
     * ISO two-letter code sent as cnty with a phone update and saved when that update succeeds. It
     * starts as the server's default country, and the stored user country replaces it as described
     * in onCreateView and in the phone row listener.
     */
    public static String country_iso;
    /** Πρόθεμα χώρας*/
    public static TextView account_country_prefix;
    /** Αντικείμενο που εμφανίζει την σημαία της χώρας*/
    public static ImageView flag_image;
    /** Το πρόθεμα της χώρας*/
    public static String country_prefix;
    /** Ερώτηση πριν αλλάξει ο χρήστης το κινητό του*/
    public static AlertDialog confirm_change_telephone_alert;
    /** Ανάγνωση τύπου τηλεφώνου*/
    public static RadioButton mobile_radio,landline_radio;
    /** XML object to inflate the password alert dialog*/
    public static View alert_pass_view;
    /** XML object to inflate the mobile alert dialog*/
    public static View alert_mobile_view;

    /** Default constructor*/
    public AccountFragment() {
    }

    /**
     * Builds the layout, fills it from the stored profile and creates the three dialogs. The
     * dialogs are created once here and reused on every tap, so their input fields are reset by
     * the tap listeners rather than by rebuilding.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Read once and captured by the phone row listener, so that listener keeps using this
        // value for the life of this view.
        final String user_country=UserProfileHandler.country(getActivity());
        enable_back=true;
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Used as cnty unless the stored user country resolves to a Country below, or until the
        // phone row is tapped with a stored country present.
        country_iso= ServerSettingHandler.defaultCountry(getActivity());

        final View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        // The country picker gets who_called set to CHOOSE_COUNTRY_ACCOUNT in its arguments. It is
        // built once and shown full screen each time the flag in the phone dialog is tapped.
        final Bundle bundle = new Bundle();
        bundle.putInt("who_called",Definitions.CHOOSE_COUNTRY_ACCOUNT);
        final ChooseCountryDialogFragment country_fragment=new ChooseCountryDialogFragment();
        country_fragment.setArguments(bundle);
        country_fragment.setStyle(android.app.DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

        profile_header=(TextView)rootView.findViewById(R.id.profile_header);
        phone_header=(TextView)rootView.findViewById(R.id.phone_header);
        password_header=(TextView)rootView.findViewById(R.id.password_header);
        account_email=(EditText)rootView.findViewById(R.id.account_email);
        first_name=(EditText)rootView.findViewById(R.id.account_first_name);
        last_name=(EditText)rootView.findViewById(R.id.account_last_name);

        phone_preview_container=(LinearLayout)rootView.findViewById(R.id.phone_preview_container);
        password_preview_container=(LinearLayout)rootView.findViewById(R.id.password_preview_container);
        phone_preview=(TextView)rootView.findViewById(R.id.phone_preview);
        password_preview=(TextView)rootView.findViewById(R.id.password_preview);

        // The inline fields start with the stored values, so saving without edits sends the same
        // data back.
        first_name.setText(UserProfileHandler.fname(getActivity()));
        last_name.setText(UserProfileHandler.sname(getActivity()));
        account_email.setText(UserProfileHandler.email(getActivity()));
        // The phone preview is filled only when the stored country resolves to a Country. It shows
        // the country's phone prefix joined directly to the stored number; for example, if
        // getPhone returns "+30" and the number is 6912345678, the preview reads +306912345678.
        if (user_country!=null){
            Log.e("IQTaxi", "user_country: " + user_country);
            Country country = Country.countryFromISO2(getActivity(), user_country);
            if(country!=null) {
                country_iso = user_country;
                phone_preview.setText(String.format(Locale.US, "%s%s", country.getPhone(), UserProfileHandler.mobile(getActivity())));
                Log.i("IQTaxi", String.format(Locale.US, "test: %s%s", country.getPhone(), UserProfileHandler.mobile(getActivity())));
            }
        }
        password_preview.setText(UserProfileHandler.user_open_pass(getActivity()));
        // A single builder serves all three dialogs, so each later chain sets its own title,
        // message and both buttons again before create(). The phone dialog's setView replaces the
        // password view set before it.
        AlertDialog.Builder dialog_builder=new AlertDialog.Builder(getActivity());
        // Shown after a valid number is typed in the phone dialog. Continue sends UPDATE_TELEPHONE
        // and Cancel only closes the dialog. Because setCancelable(false) is set, back and outside
        // touches do not dismiss it.
        confirm_change_telephone_alert=dialog_builder
            .setTitle(getResources().getString(R.string.alert))
            .setMessage(getResources().getString(R.string.change_mobile_phone_process))
            .setPositiveButton(R.string.continue_word,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    update_account(Definitions.UPDATE_TELEPHONE);
                }
            })
            .setNegativeButton(R.string.Cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setCancelable(false).create();

        // The view is inflated with no parent because the dialog hosts it, and its two fields are
        // kept in static fields so the tap listener can clear them.
        alert_pass_view = inflater.inflate(R.layout.change_password_alert, null);
        alert_password = (EditText)alert_pass_view.findViewById(R.id.password);
        alert_password_ver = (EditText)alert_pass_view.findViewById(R.id.password_ver);
        password_alert=dialog_builder.setView(alert_pass_view).setTitle(getResources().getString(R.string.alert))
        .setMessage(getResources().getString(R.string.type_your_new_password)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                typed_password=alert_password.getText().toString();
                typed_password_verify=alert_password_ver.getText().toString();
                // Both entries must be non-empty and equal before UPDATE_PASSWORD is sent. If they
                // differ, for example "abc" and "abd", the dialog has already closed on the button
                // press. It is shown again after 1000 ms with the typed text still in its fields,
                // because only the row tap clears them.
                if(!typed_password.isEmpty() && typed_password.length()>0 && !typed_password_verify.isEmpty() && typed_password_verify.length()>0 && typed_password.equals(typed_password_verify)){
                    update_account(Definitions.UPDATE_PASSWORD);
                }else {
                    // This click runs on the main thread, so the Handler posts the reshow back to
                    // the main looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            password_alert.show();
                        }
                    }, 1000);
                }
            }
        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setCancelable(false).create();

        // Holds the prefix label, the number field, the mobile and landline radios and the flag.
        // update_account reads the prefix text and the radio state again when it builds the
        // request.
        alert_mobile_view=inflater.inflate(R.layout.change_mobile_alert, null);
        account_country_prefix=(TextView)alert_mobile_view.findViewById(R.id.account_country_prefix);
        account_mobile=(EditText)alert_mobile_view.findViewById(R.id.account_mobile);
        mobile_radio=(RadioButton)alert_mobile_view.findViewById(R.id.mobile_radio);
        landline_radio=(RadioButton)alert_mobile_view.findViewById(R.id.landline_radio);
        flag_image=(ImageView)alert_mobile_view.findViewById(R.id.account_country_flag);
        // Tapping the flag opens the shared country picker on top of the phone dialog.
        flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                country_fragment.show(getFragmentManager(), "choose_country_dialog_fragment");
            }
        });
        mobile_alert=dialog_builder.setView(alert_mobile_view).setTitle(getResources().getString(R.string.alert))
            .setMessage(getResources().getString(R.string.type_your_new_telephone)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The number and the visible prefix are read when OK is pressed, and
                    // update_account later uses typed_mobile together with the prefix label's
                    // current text.
                    typed_mobile=account_mobile.getText().toString();
                    country_prefix=account_country_prefix.getText().toString();
                    // Here the radio choice only changes the text of the confirm dialog.
                    // update_account checks it again and sends responsetype 0 for mobile or 1 for
                    // landline.
                    if (mobile_radio.isChecked()){
                        Log.e("", "mobile is checked");
                        confirm_change_telephone_alert.setMessage(getResources().getString(R.string.change_mobile_phone_process));
                    }else{
                        Log.e("", "landline is checked");
                        confirm_change_telephone_alert.setMessage(getResources().getString(R.string.change_phone_process));
                    }
                    // A non-empty number that passes CheckIfValidText.isValidMobile opens the
                    // confirm dialog. Any other input reopens the phone dialog after 1000 ms with
                    // its text kept.
                    if(!typed_mobile.isEmpty()&&typed_mobile.length()>0 && CheckIfValidText.isValidMobile(typed_mobile)){
                        confirm_change_telephone_alert.show();
                    }else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mobile_alert.show();
                            }
                        }, 1000);
                    }
                    Log.e("", country_prefix + " " + typed_mobile);
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setCancelable(false).create();

        // Each tap clears the number and selects mobile, then resets the country to the stored
        // user country, dropping any earlier pick from the flag picker. country_iso takes the
        // stored code even when countryFromISO2 returns null, and in that case the prefix and flag
        // keep their previous values. With no stored country, both stay as they were.
        phone_preview_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account_mobile.setText("");
                mobile_radio.setChecked(true);
                if (user_country!=null){
                    Log.e("", "user_country: " + user_country);
                    country_iso = user_country;
                    Country country = Country.countryFromISO2(getActivity(), country_iso);
                    if(country!=null) {
                        account_country_prefix.setText(country.getPhone());
                        // The flag image address is built from the lowercased ISO code, so "GR"
                        // becomes "gr". Picasso loads it into the flag view asynchronously.
                        String flag_url=String.format(Locale.US,"http://www.geonames.org/flags/x/%s.gif", country_iso.toLowerCase());
                        Log.e("Flag: ", flag_url);
                        Picasso.with(getActivity()).load(flag_url).into(flag_image);
                    }
                }
                mobile_alert.show();
            }
        });

        // Both password fields are cleared only here, so a reshow after a mismatch keeps the
        // earlier text.
        password_preview_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_password.setText("");
                alert_password_ver.setText("");
                password_alert.show();
            }
        });
        account_save_button=(Button)rootView.findViewById(R.id.settings_save_button);
        // Validates the inline fields and sends UPDATE_ALL. On a validation failure it stops the
        // highlight animation and shows an alert without sending anything.
        account_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typed_firstname = "";
                typed_lastname= "";
                typed_mail = "";

                typed_firstname = first_name.getText().toString();
                typed_lastname= last_name.getText().toString();
                typed_mail = account_email.getText().toString();

                // Both name flags start true and nothing in this handler sets them false, so the
                // email check alone decides which branch runs.
                Boolean valid_firstname = true;
                Boolean valid_lastname = true;
                Boolean valid_mail;

                valid_mail = CheckIfValidText.isValidEmailAddress(typed_mail);
                // An empty email counts as valid, so names can be saved with a blank email. Any
                // non-empty text must pass isValidEmailAddress.
                if(typed_mail.length()<=0)
                    valid_mail=true;
                if(!valid_mail){
                    // Stops the highlight that animate_button started on a focus change, so the
                    // alert is not shown beside a pulsing button.
                    account_save_button.clearAnimation();
                    AlertDialog invalid_email_alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.invalid_email_msg))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                    ).setCancelable(false).create();
                    invalid_email_alert.show();
                }else if (valid_firstname && valid_lastname) {
                    // The menu button is disabled before the request and re-enabled by either
                    // Volley listener.
                    NavigationDrawerFragment.enabled_menu_button = false;
                    update_account(Definitions.UPDATE_ALL);
                }else{
                    account_save_button.clearAnimation();
                    AlertDialog invalid_name_alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.please_check_firstname_and_lastname))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                    ).setCancelable(false).create();
                    invalid_name_alert.show();
                }
            }
        });

        // Any focus change on the three inline fields, whether gaining or losing focus, restarts
        // the highlight animation on the save button.
        account_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animate_button();
            }
        });
        first_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animate_button();
            }
        });
        last_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                animate_button();
            }
        });

        // The row arrows are mirrored horizontally in right-to-left layouts. getLayoutDirection
        // exists only from API 17, which is why the version check comes first.
        phone_arrow=(ImageView)rootView.findViewById(R.id.phone_arrow);
        password_arrow=(ImageView)rootView.findViewById(R.id.password_arrow);

        /* Επί τω έργω i18n*/
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
                phone_arrow.setScaleX(-1);
                password_arrow.setScaleX(-1);
            }
        }

        return rootView;
    }

    /**
     * Ενημέρωση χρήστη για κάποιο στοιχείο του account (0: όνομα, επώνυμο, email, 1: κωδικός, 2: τηλέφωνο)
     * @param update_type Ο λόγος που έχει κληθεί.
     */
    public void update_account(int update_type){
        // Filled with one parameter set chosen by update_type. For a value matching none of the
        // three kinds it stays empty, and the request carries only calltype.
        JSONObject params = new JSONObject();

        if (update_type==Definitions.UPDATE_ALL) {
            // Maps a bare language code to the full locale tag sent as lang. This map is built
            // again in the telephone branch.
            JSONObject lang_dict = new JSONObject();
            try {
                lang_dict.put("en", "en_US");
                lang_dict.put("el","el_GR");
                lang_dict.put("tr","tr_TR");
                lang_dict.put("de","de_DE");
                lang_dict.put("es","es_ES");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String lang_for_send;
            // Below Lollipop, the locale's toString is sent as it is. From Lollipop on, it is
            // looked up in lang_dict: a locale printing "el" becomes "el_GR". A locale already
            // printing "el_GR", or any unlisted value, makes getString throw JSONException, and
            // the raw string is sent instead.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                lang_for_send = getResources().getConfiguration().locale.toString();
                Log.e("","current language: "+lang_for_send);
            }else{
                try {
                    lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    lang_for_send = getResources().getConfiguration().locale.toString();
                }
                Log.e("", "current language: " + lang_for_send);
            }

            Log.e("Account", "UPDATE_ALL");
            try {
                // Uri.encode escapes every character except letters, digits and the characters it
                // always keeps, plus those in its second argument; a space becomes %20 and é
                // becomes %C3%A9. The values are saved locally unencoded on success.
                params.put("email", Uri.encode(typed_mail,"utf-8"));
                params.put("fname", Uri.encode(typed_firstname,"utf-8"));
                params.put("sname", Uri.encode(typed_lastname,"utf-8"));
                params.put("sid", getResources().getString(R.string.server_id));
                params.put("dev", "Android");
                params.put("token", UserProfileHandler.token(getActivity()));
                params.put("lang",lang_for_send);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (update_type==Definitions.UPDATE_PASSWORD) {
            Log.e("Account", "UPDATE_PASSWORD");
            try {
                // The password is sent twice: as the MD5 result from ConvertToMd5 and, escaped, as
                // passopen. On success the unencoded text is stored as the open password.
                params.put("pass", ConvertToMd5.md5(typed_password));
                params.put("passopen", Uri.encode(typed_password,"utf-8"));
                params.put("sid", getResources().getString(R.string.server_id));
                params.put("dev", "Android");
                params.put("token", UserProfileHandler.token(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (update_type==Definitions.UPDATE_TELEPHONE) {

            // A phone change resends the whole stored profile together with the new number,
            // country and prefix. The stored name, address and city are escaped, while the stored
            // email and open password are sent unescaped.
            JSONObject lang_dict = new JSONObject();
            try {
                lang_dict.put("en", "en_US");
                lang_dict.put("el","el_GR");
                lang_dict.put("tr","tr_TR");
                lang_dict.put("de","de_DE");
                lang_dict.put("es","es_ES");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String lang_for_send;
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                lang_for_send = getResources().getConfiguration().locale.toString();
                Log.e("","current language: "+lang_for_send);
            }else{
                try {
                    lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    lang_for_send = getResources().getConfiguration().locale.toString();
                }
                Log.e("", "current language: " + lang_for_send);
            }

            try {
                params.put("email", UserProfileHandler.email(getActivity()));
                // The stored open password is both hashed for pass and sent as passopen, which
                // matches the pair sent by the password update.
                params.put("pass", ConvertToMd5.md5(UserProfileHandler.user_open_pass(getActivity())));
                params.put("passopen", UserProfileHandler.user_open_pass(getActivity()));
                params.put("mobile", typed_mobile);
                params.put("fname", Uri.encode(UserProfileHandler.fname(getActivity()),"utf-8"));
                params.put("sname", Uri.encode(UserProfileHandler.sname(getActivity()),"utf-8"));
                params.put("add", Uri.encode(UserProfileHandler.address(getActivity()),"utf-8"));
                params.put("city", Uri.encode(UserProfileHandler.city(getActivity()),"utf-8"));
                params.put("cnty", country_iso);
                params.put("cntyCode", account_country_prefix.getText().toString().replace("+",""));
                params.put("sid", getResources().getString(R.string.server_id));
                params.put("dev", "Android");
                params.put("token", UserProfileHandler.token(getActivity()));
                params.put("lang",lang_for_send);
                // responsetype follows the radio chosen in the phone dialog: 0 for mobile and 1
                // for landline.
                if(mobile_radio.isChecked()){
                    params.put("responsetype", 0);
                }else {
                    params.put("responsetype", 1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // params was assigned at the top of the method, so this branch runs for every update_type.
        if (params!=null) {
            NavigationDrawerFragment.enabled_menu_button=false;
            // The converted parameters are appended right after calltype=updateV2, with no
            // separator added here.
            String stringParams = JsonParamsToString.convertToString(params);
            // A new queue is created for each call, and both listeners stop it once its single
            // request has finished.
            RequestQueue queue_request = Volley.newRequestQueue(getActivity());
            queue_request.start();
            // The endpoint is the server URL from ServerSettingHandler followed by the postfix_url
            // string resource, and the query is appended below.
            String url = String.format(Locale.US,"%s%s",ServerSettingHandler.web_server_url(getActivity()),getResources().getString(R.string.postfix_url));
            Log.e("", "Update User url: " + url);
            url = url+"?calltype=updateV2" + stringParams;

            JsonObjectRequest jsObjRequest ;

            // GET with a null body, so every parameter travels in the URL query.
            jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    queue_request.stop();
                    // If the fragment is no longer attached, the listener re-enables the menu and
                    // returns before any call to getActivity or getResources, both of which need
                    // an attached fragment.
                    if (!isAdded()) {
                        NavigationDrawerFragment.enabled_menu_button=true;
                        return;
                    }
                    Log.e("IQTaxi", "Response of update: " + response);
                    // If the response has no integer resultCode, getInt throws. The value 9999
                    // then matches no case and falls to the default service-unavailable alert.
                    int update_status = 9999;
                    try {
                        update_status=response.getInt("resultCode");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The result codes map to outcomes as follows: 0 success, 1 blocked, -2
                    // pending registration, -1 phone already in use, -3 wrong credentials, 2
                    // database error. Every other value shows the service-unavailable alert. Only
                    // code 0 changes the stored profile.
                    switch (update_status) {
                        case 0:
                            Log.e("", "SUCCESS");
                            // update_type is the value this request was built for, so each success
                            // saves only the fields that request sent.
                            if(update_type==Definitions.UPDATE_PASSWORD){
                                UserProfileHandler.save_user_open_pass(getActivity(),typed_password);
                                // Only the password row preview is refreshed here. The inline name
                                // and email fields already show the saved text.
                                password_preview.setText(typed_password);
                                UserProfileHandler.printer(getActivity());
                            }else if(update_type==Definitions.UPDATE_ALL){
                                UserProfileHandler.save_fname(getActivity(),typed_firstname);
                                UserProfileHandler.save_sname(getActivity(),typed_lastname);
                                UserProfileHandler.save_email(getActivity(),typed_mail);
                                UserProfileHandler.printer(getActivity());
                            }else if(update_type==Definitions.UPDATE_TELEPHONE){
                                // A successful phone change stores the number, country and prefix,
                                // clears the autologin flag and finishes the hosting activity.
                                UserProfileHandler.save_mobile(getActivity(),typed_mobile);
                                UserProfileHandler.save_cnty(getActivity(), country_iso);
                                UserProfileHandler.save_cntyCode(getActivity(), account_country_prefix.getText().toString().replace("+", ""));
                                UserProfileHandler.printer(getActivity());
                                UserProfileHandler.save_autologin(getActivity(),false);
                                getActivity().finish();
                            }
                            break;
                        case 1:
                            Log.e("", "BLOCKED");
                            AlertDialog blocked_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.blocked_phone))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                    }
                                ).setCancelable(false).create();
                            blocked_alert.show();
                            break;
                        case -2:
                            Log.e("", "PENDING_REGISTRATION");
                            AlertDialog registration_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.account_under_validation))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                    }
                                ).setCancelable(false).create();
                            registration_alert.show();
                            break;
                        case -1:
                            Log.e("", "USED_PHONE");
                            AlertDialog used_phone_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.mobile_already_in_use))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                    }
                                ).setCancelable(false).create();
                            used_phone_alert.show();
                            break;
                        case -3:
                            Log.e("", "WRONG_CREDENTIALS");
                            AlertDialog error_code_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.invalid_login_msg))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                    }
                                ).setCancelable(false).create();
                            error_code_alert.show();
                            break;
                        case 2:
                            Log.e("", "DB_EXCEPTION");
                            AlertDialog service_unavail_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.service_unavailable))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }
                                ).setCancelable(false).create();
                            service_unavail_alert.show();
                            break;
                        default:
                            Log.e("", "ERROR");
                            AlertDialog default_unavail_alert = new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.service_unavailable))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }
                                ).setCancelable(false).create();
                            default_unavail_alert.show();
                    }
                    // Runs after every result code, including the phone success that finishes the
                    // activity, and it re-enables the menu and stops the save button highlight.
                    NavigationDrawerFragment.enabled_menu_button=true;
                    account_save_button.clearAnimation();

                }

            }, new Response.ErrorListener() {
                // The menu button is re-enabled before the isAdded check, so it comes back even
                // when the fragment has been detached.
                public void onErrorResponse(VolleyError error) {
                    queue_request.stop();
                    Log.e("IQTaxi", "Error Response: " + error);
                    NavigationDrawerFragment.enabled_menu_button=true;
                    if (!isAdded()) {
                        return;
                    }
                    // A network or parse failure shows the same service-unavailable alert as an
                    // unknown result code.
                    account_save_button.clearAnimation();
                    AlertDialog error_resp_alert = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alert))
                        .setMessage(getResources().getString(R.string.service_unavailable))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                    ).setCancelable(false).create();
                    error_resp_alert.show();
                }
            });
            queue_request.add(jsObjRequest);
        }else{
            NavigationDrawerFragment.enabled_menu_button = true;
        }
    }
    /**
     * Εκκίνηση της κίνησης highlight στο κουμπί αποθήκευσης.
     */
    public void animate_button(){
        // The highlight animation is loaded fresh on each call and replaces any animation already
        // running on the save button. It runs until one of the clearAnimation calls in the
        // validation or response handlers stops it.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.highlight);
        account_save_button.startAnimation(anim);
    }
}
