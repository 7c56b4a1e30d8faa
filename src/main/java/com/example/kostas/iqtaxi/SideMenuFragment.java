/*
 * Builds the side menu inside the navigation drawer. onCreateView inflates the rows, hides or
 * relabels some of them according to the server_id string resource and
 * ServerSettingHandler.campaignsEnabled, and attaches a click handler to each row. A row either
 * swaps the content of side_bar_menu_container for another fragment on the back stack and then
 * changes the drawer header (static views of NavigationDrawerFragment) into a titled tab with a
 * back arrow, or it opens a full-screen dialog fragment, a share chooser, the dialer or a logout
 * confirmation. getTutorialData uses the Volley queue created with the view to fetch walkthrough
 * pages and passes their image names to download_images. download_images and download_image share
 * the downloaded_num counter, and a handler checks it every five seconds until every image slot is
 * counted, then dismisses loader and opens HowItWorksDialogFragment.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the inflated rows so that onCreateView can wire and hide them, plus the
 * request queue, loader and counter that the walkthrough download methods share.
 */
public class SideMenuFragment extends Fragment {

    /**
     * Divider views under the rows. Each one is hidden together with its row so that no divider is
     * left standing alone.
     */
    View msg_call_bottom_line, account_bottom_line, calls_bottom_line, appointments_bottom_line, cities_bottom_line, campaigns_bottom_line,phone_call_bottom_line;
    /**
     * Clickable rows of the menu. Each row gets exactly one click listener in onCreateView.
     */
    LinearLayout account_but,msg_call_but,phone_call_but,settings_but,calls_but,appointments_but,contact_us_but,share_but,how_it_works_but,cities_but,campaigns_but,logout_but;
    /**
     * Created in onCreateView and stopped in onDestroyView. getTutorialData and download_image add
     * their requests to this queue, so they rely on onCreateView having run first.
     */
    RequestQueue queue_request;
    TextView side_bar_share_text;
    ImageView side_bar_share_image;
    /**
     * Built as non-cancelable in onCreateView. Nothing in this class shows it; the poll in
     * download_images only dismisses it once every image slot is counted.
     */
    ProgressDialog loader;
    /**
     * Number of image slots handled in the current download round. download_images resets it to 0,
     * the download callbacks increment it, and the polling Runnable compares it with the total
     * slot count.
     */
    Integer downloaded_num;
    public SideMenuFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Because the loader cannot be cancelled, a back press cannot close it while images are
        // still being counted. Only the dismiss call in download_images removes it.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        // A new queue is made each time the view is created, and onDestroyView stops it, so its
        // life matches the view's life.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.fragment_side_menu, container, false);

        //get reference of every element in the xml layout file
        account_bottom_line = rootView.findViewById(R.id.account_bottom_line);
        msg_call_bottom_line = rootView.findViewById(R.id.msg_call_bottom_line);
        calls_bottom_line = rootView.findViewById(R.id.calls_bottom_line);
        appointments_bottom_line = rootView.findViewById(R.id.appointments_bottom_line);
        cities_bottom_line = rootView.findViewById(R.id.cities_bottom_line);
        campaigns_bottom_line = rootView.findViewById(R.id.campaigns_bottom_line);
        phone_call_bottom_line = rootView.findViewById(R.id.phone_call_bottom_line);
        // The account row slides in AccountFragment and then relabels the drawer header. The
        // settings, calls, appointments and contact us rows follow the same pattern.
        account_but = (LinearLayout)rootView.findViewById(R.id.side_bar_account); //go to account fragment
        // The handler does two steps in order: it commits the fragment transaction, then it
        // updates the header views.
        account_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configuration.getLayoutDirection exists only from API 17 (JELLY_BEAN_MR1). Older
                // devices therefore always get the left-to-right animation set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    // setCustomAnimations takes enter, exit, popEnter and popExit. In
                    // left-to-right layouts the new page enters from the right. The right-to-left
                    // branch mirrors all four, so the page enters from the left and a back press
                    // reverses the motion. addToBackStack lets back return to this menu.
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new AccountFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new AccountFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }else{
//                define the custom animation for the layout replacement
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new AccountFragment())
                            .addToBackStack(null)
                            .commit();
                }

                // The header shows the information tab with this page's icon and title, and the
                // home entry becomes an arrow labelled back. These are static fields of
                // NavigationDrawerFragment, so they must already be set when a row is clicked.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                ((ImageView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image)).setImageResource(R.drawable.side_bar_account);
                ((TextView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text)).setText(R.string.side_bar_account);

                ((ImageView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_arrow);
                // The label comes from the string resource, so it follows the current locale.
                TextView home_text = ((TextView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text));
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // The server_id string resource is compared with the literal "45". In that case this row
        // is hidden, the calls row is hidden, and the message call, phone call and cities rows are
        // shown. The check runs once, when the view is created.
        if(getResources().getString(R.string.server_id).equals("45")) {
            account_but.setVisibility(View.GONE);
            account_bottom_line.setVisibility(View.GONE);
        }

        // The settings row opens SettingsFragment with the same direction-aware transaction as the
        // account row.
        settings_but = (LinearLayout)rootView.findViewById(R.id.side_bar_settings); //go to settings fragment
        settings_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same API 17 guard as the account row: older devices use the left-to-right set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new SettingsFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new SettingsFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }else{
//                define the custom animation for the layout replacement
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new SettingsFragment())
                            .addToBackStack(null)
                            .commit();
                }

                // Puts the settings icon and title in the header tab and turns the home entry into
                // a back arrow.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                ((ImageView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image)).setImageResource(R.drawable.side_bar_settings);
                ((TextView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text)).setText(R.string.side_bar_settings);

                ((ImageView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_arrow);
                TextView home_text = ((TextView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text));
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // The message call row opens MsgCallDialogFragment as a full-screen dialog. It does not
        // replace the menu content.
        msg_call_but = (LinearLayout)rootView.findViewById(R.id.side_bar_msg_call); //open the message call dialog
        msg_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // who_called is the only argument this row passes to the message call dialog.
                Bundle bundle = new Bundle();
                // MSG_CALL_FROM_SIDE_BAR tells the dialog which screen opened it.
                bundle.putInt("who_called",Definitions.MSG_CALL_FROM_SIDE_BAR);

                // Create an instance of the dialog fragment and show it
                MsgCallDialogFragment newFragment = new MsgCallDialogFragment();
                // Arguments must be attached before show, because a fragment's arguments cannot be
                // set once it has been added to a manager.
                newFragment.setArguments(bundle);
                // STYLE_NORMAL together with the full_screen_dialog theme sets how the dialog
                // window looks. The tag passed to show lets the fragment manager find this dialog
                // again.
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                newFragment.show(getFragmentManager(), "msg_call_dialog_fragment");
            }
        });

        // The reverse of the account row check: the message call row appears only when server_id
        // is "45".
        if(!getResources().getString(R.string.server_id).equals("45")) {
            msg_call_but.setVisibility(View.GONE);
            msg_call_bottom_line.setVisibility(View.GONE);
        }

        // The phone call row asks for confirmation before it opens the dialer with the number from
        // MsgCallDialogFragment.
        phone_call_but = (LinearLayout)rootView.findViewById(R.id.side_bar_phone_call); //ask before dialing the phone number
        phone_call_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh builder is made on each click, so each click shows its own dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                //Setting message manually and performing action on button click
                builder.setTitle(getActivity().getString(R.string.contact_via_phone))
                        .setMessage(getActivity().getString(R.string.make_telephone_call))
                        .setPositiveButton(getActivity().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            // OK hands the number to make_call, which opens the dialer without
                            // placing the call.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                make_call(MsgCallDialogFragment.TAXI_CENTRE_NUMBER);
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog. Because setCancelable(false) is set,
                            // the two buttons are the only way to close it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //  Action for 'NO' Button
                            }
                        })
                        .setCancelable(false);
                //Creating dialog box
                AlertDialog alert = builder.create();

                // The dialog is attached to the hosting activity, so it appears over the whole
                // drawer.
                alert.show();
            }
        });

        // The phone call row follows the same rule as the message call row and is shown only when
        // server_id is "45".
        if(!getResources().getString(R.string.server_id).equals("45")) {
            phone_call_but.setVisibility(View.GONE);
            phone_call_bottom_line.setVisibility(View.GONE);
        }


        // The calls row opens CallsFragment with the shared slide pattern.
        calls_but = (LinearLayout)rootView.findViewById(R.id.side_bar_calls);//go to calls fragment
        calls_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same API 17 guard: devices below it always use the left-to-right animations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new CallsFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new CallsFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }else{
//                define the custom animation for the layout replacement
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new CallsFragment())
                            .addToBackStack(null)
                            .commit();

                }

                // Header tab shows the calls icon and title, and the home entry becomes a back
                // arrow.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                ((ImageView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image)).setImageResource(R.drawable.side_bar_calls);
                ((TextView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text)).setText(R.string.side_bar_calls);

                ((ImageView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_arrow);
                TextView home_text = ((TextView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text));
                home_text.setText(getResources().getString(R.string.back));
            }
        });

        // Hidden when server_id is "45". This is the opposite of the message call, phone call and
        // cities rows, so the two groups never show together.
        if(getResources().getString(R.string.server_id).equals("45")) {
            calls_but.setVisibility(View.GONE);
            calls_bottom_line.setVisibility(View.GONE);
        }

        // The appointments row opens AppointmentsFragment. No visibility check follows it, so this
        // class never hides it.
        appointments_but = (LinearLayout)rootView.findViewById(R.id.side_bar_appointments);//go to appointments fragment
        appointments_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same API 17 guard and mirrored right-to-left animations as the other content
                // rows.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new AppointmentsFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new AppointmentsFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }else{
//                define the custom animation for the layout replacement
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new AppointmentsFragment())
                            .addToBackStack(null)
                            .commit();

                }

                // Header tab switches to the appointments icon and title, and the home entry turns
                // into a back arrow.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                ((ImageView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image)).setImageResource(R.drawable.side_bar_appointments);
                ((TextView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text)).setText(R.string.side_bar_appointments);

                ((ImageView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_arrow);
                TextView home_text = ((TextView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text));
                home_text.setText(getResources().getString(R.string.back));
            }
        });


        // The contact us row opens ContactUsFragment with the same transaction and header update.
        contact_us_but = (LinearLayout)rootView.findViewById(R.id.side_bar_contact_us);//go to contact us fragment
        contact_us_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same API 17 guard: older devices use the left-to-right set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Configuration config = getResources().getConfiguration();
                    if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right)
                                .replace(R.id.side_bar_menu_container, new ContactUsFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        //                define the custom animation for the layout replacement
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_left,
                                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                                        R.anim.slide_out_to_left)
                                .replace(R.id.side_bar_menu_container, new ContactUsFragment())
                                .addToBackStack(null)
                                .commit();
                    }
                }else{
//                define the custom animation for the layout replacement
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.side_bar_menu_container, new ContactUsFragment())
                            .addToBackStack(null)
                            .commit();
                }
                // Header tab shows the contact us icon and title, and the home entry becomes a
                // back arrow.
                NavigationDrawerFragment.side_bar_information_tab.setVisibility(View.VISIBLE);
                ((ImageView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_image)).setImageResource(R.drawable.side_bar_contact_us);
                ((TextView)NavigationDrawerFragment.side_bar_information_tab.findViewById(R.id.side_bar_information_text)).setText(R.string.side_bar_contact_us);

                ((ImageView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.side_bar_arrow);
                TextView home_text = ((TextView)NavigationDrawerFragment.side_bar_home.findViewById(R.id.side_bar_home_text));
                home_text.setText(getResources().getString(R.string.back));
            }
        });


        // The share row's label and icon are kept as fields so they can be swapped below when
        // campaigns are enabled.
        side_bar_share_text = (TextView)rootView.findViewById(R.id.side_bar_share_text);
        side_bar_share_image = (ImageView)rootView.findViewById(R.id.side_bar_share_image);

        // The share row has two behaviours. With campaigns enabled it opens the share and invite
        // dialog; otherwise it sends a plain text share through the system chooser.
        share_but = (LinearLayout)rootView.findViewById(R.id.side_bar_share);//share the app or invite friends

        share_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // campaignsEnabled is checked again on every click, so the action follows the
                // setting as it is at click time. The label was chosen once when the view was
                // created.
                if(ServerSettingHandler.campaignsEnabled(getActivity())) {
                    // Create an instance of the dialog fragment and show it
                    ShareInviteDialogFragment newFragment = new ShareInviteDialogFragment();
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    newFragment.show(getFragmentManager(), "share_invite_dialog_fragment");
                }else {

                    // ACTION_SEND with type text/plain offers the link to any app that accepts
                    // shared text.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The link and title come from ServerSettingHandler, called with 0 and the
                    // default language. The same title fills both EXTRA_TITLE and EXTRA_SUBJECT,
                    // so an app that reads either one gets it.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ServerSettingHandler.share_link(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    sendIntent.putExtra(Intent.EXTRA_TITLE, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ServerSettingHandler.share_title(getActivity(), 0, ServerSettingHandler.defaultLanguage(getActivity())));
                    sendIntent.setType("text/plain");

                    // Wrapping the intent in a chooser shows the app picker on every share instead
                    // of a remembered default.
                    Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title));

                    // resolveActivity is checked on the inner send intent, because that shows
                    // whether any app can take the text. If none can, the click does nothing.
                    if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(shareIntent);
                    }
                }
            }
        });

        // With campaigns enabled, the share row is relabelled as share and invite and gets the
        // matching icon, to match the dialog it opens.
        if(ServerSettingHandler.campaignsEnabled(getActivity())){
            side_bar_share_text.setText(getString(R.string.side_bar_share_invite));
            side_bar_share_image.setImageResource(R.drawable.side_bar_share_invite_d);
        }

        // The how it works row opens PresentationDialogFragment with no arguments. It does not go
        // through getTutorialData.
        how_it_works_but = (LinearLayout)rootView.findViewById(R.id.side_bar_how_it_works);//open the presentation dialog
        how_it_works_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog instance is made on each click, under the tag
                // presentation_dialog_fragment.
                PresentationDialogFragment presentationDialogFragment = new PresentationDialogFragment();
                presentationDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                presentationDialogFragment.show(getFragmentManager(), "presentation_dialog_fragment");
            }
        });

        // The cities row opens CitiesListDialogFragment and asks for the full city list.
        cities_but = (LinearLayout)rootView.findViewById(R.id.side_bar_cities); //open the cities list dialog
        cities_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new bundle is made for each click, so no arguments carry over between dialogs.
                Bundle bundle = new Bundle();
                // list_type is the only argument this row passes to the cities dialog.
                bundle.putInt("list_type", Definitions.CITY_LIST_FULL);

                // Create an instance of the dialog fragment and show it
                CitiesListDialogFragment cities_list_fragmnet = new CitiesListDialogFragment();
                // Arguments are set before show, as in the message call row.
                cities_list_fragmnet.setArguments(bundle);
                cities_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cities_list_fragmnet.show(getFragmentManager(), "cities_dialog_fragment");
            }
        });

        // The cities row is visible only when server_id is "45", like the message call and phone
        // call rows.
        if(!getResources().getString(R.string.server_id).equals("45")) {
            cities_but.setVisibility(View.GONE);
            cities_bottom_line.setVisibility(View.GONE);
        }

        // The campaigns row opens CampaignsListDialogFragment with no arguments.
        campaigns_but = (LinearLayout)rootView.findViewById(R.id.side_bar_campaigns);
        campaigns_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create an instance of the dialog fragment and show it
                CampaignsListDialogFragment campaigns_list_fragmnet = new CampaignsListDialogFragment();
                campaigns_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragmnet.show(getFragmentManager(), "campaigns_list_dialog_fragment");
            }
        });

        // The campaigns row and its divider are removed when campaigns are disabled at view
        // creation, unlike the share row, which rechecks on click.
        if(!ServerSettingHandler.campaignsEnabled(getActivity())) {
            campaigns_but.setVisibility(View.GONE);
            campaigns_bottom_line.setVisibility(View.GONE);
        }

        // The logout row asks for confirmation before it clears auto-login and closes the
        // activity.
        logout_but = (LinearLayout)rootView.findViewById(R.id.side_bar_logout);
        logout_but.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog cannot be dismissed from outside, so the user must choose yes or no.
                // No simply closes it because its listener is null.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.logout_alert_title))
                        .setMessage(getResources().getString(R.string.logout_confirmation))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Order matters: the flag is saved while getActivity() still returns
                            // the activity, and only then is the activity finished.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // UserProfileHandler stores the auto-login flag as false for this
                                // activity's context.
                                UserProfileHandler.save_autologin(getActivity(),false); // for the case of auto login
                                // finish() closes the hosting activity, and with it this fragment
                                // and the drawer.
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(false)
                        .create().show();

            }
        });

        // The returned view holds every row wired above. The visibility changes made above are
        // already applied to it.
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The parent is called first. Stopping the queue then halts Volley's dispatch threads, and
        // they are recreated with the next view.
        super.onDestroyView();
        // The queue made with the view goes with it; the next view makes its own.
        queue_request.stop();
    }


    /**
     * Fetches the walkthrough description as JSON and turns each page into three parallel lists:
     * main image, second image and text. Each list holds one string per page, chosen for the
     * user's language, then en_US, else the empty string. A missing "base", "updated" or "pages"
     * key, or a page that is not an object, throws JSONException, which is printed, and no dialog
     * opens.
     */
    public void getTutorialData() {
        String url = "http://rideapp.example/customer/client_images/walkthrough.json";
        Log.e("RideApp", "server settings url: http://rideapp.example/customer/client_images/walkthrough.json");
        // GET with a null body. Volley calls the listener with the parsed object, or the error
        // listener on failure.
        JsonObjectRequest tutorial_request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Index i of each list always refers to page i. The empty-string fallbacks
                        // keep the three lists the same length.
                        final ArrayList<String> img = new ArrayList<String>();
                        final ArrayList<String> oimg = new ArrayList<String>();
                        final ArrayList<String> txt = new ArrayList<String>();
                        try {
                            // base is the prefix that download_image joins in front of each image
                            // name to build the full URL.
                            String base_url  = response.getString("base");
                            String updated  = response.getString("updated");
                            JSONArray pages_json  = response.getJSONArray("pages");

                            // The page count is read once. Each page that parses adds exactly one
                            // entry to img, oimg and txt.
                            int childnum = pages_json.length();
                            for(int i = 0; i<childnum; i++) {
                                if(pages_json.getJSONObject(i) != null ) {
                                    if(pages_json.getJSONObject(i).has("img")){
                                        if(pages_json.getJSONObject(i).getJSONObject("img") != null ) {
                                            // The key is the string
                                            // UserProfileHandler.user_language returns. For
                                            // example, a page whose img object holds only en_US
                                            // gives that en_US name for any other user language.
                                            if(pages_json.getJSONObject(i).getJSONObject("img").has(UserProfileHandler.user_language(getActivity()))) {
                                                img.add(pages_json.getJSONObject(i).getJSONObject("img").getString(UserProfileHandler.user_language(getActivity())));
                                            }else if(pages_json.getJSONObject(i).getJSONObject("img").has("en_US")){
                                                img.add(pages_json.getJSONObject(i).getJSONObject("img").getString("en_US"));
                                            }else{
                                                // An empty name is a placeholder, not a file.
                                                // download_images counts it as already handled and
                                                // fetches nothing for it.
                                                img.add("");
                                            }
                                        }else{
                                            img.add("");
                                        }
                                    }else{
                                        img.add("");
                                    }
                                    // oimg uses the same three-step fallback, so a page without a
                                    // second image still takes its slot with an empty string.
                                    if(pages_json.getJSONObject(i).has("oimg")){
                                        if(pages_json.getJSONObject(i).getJSONObject("oimg") != null ) {
                                            if(pages_json.getJSONObject(i).getJSONObject("oimg").has(UserProfileHandler.user_language(getActivity()))) {
                                                oimg.add(pages_json.getJSONObject(i).getJSONObject("oimg").getString(UserProfileHandler.user_language(getActivity())));
                                            }else if(pages_json.getJSONObject(i).getJSONObject("oimg").has("en_US")){
                                                oimg.add(pages_json.getJSONObject(i).getJSONObject("oimg").getString("en_US"));
                                            }else{
                                                oimg.add("");
                                            }
                                        }else{
                                            oimg.add("");
                                        }
                                    }else{
                                        oimg.add("");
                                    }
                                    // txt uses the same fallback but is never downloaded. It is
                                    // passed straight to the dialog bundle.
                                    if(pages_json.getJSONObject(i).has("txt")){
                                        if(pages_json.getJSONObject(i).getJSONObject("txt") != null ) {
                                            if(pages_json.getJSONObject(i).getJSONObject("txt").has(UserProfileHandler.user_language(getActivity()))) {
                                                txt.add(pages_json.getJSONObject(i).getJSONObject("txt").getString(UserProfileHandler.user_language(getActivity())));
                                                Log.e("How it works",pages_json.getJSONObject(i).getJSONObject("txt").getString(UserProfileHandler.user_language(getActivity())));
                                            }else if(pages_json.getJSONObject(i).getJSONObject("txt").has("en_US")){
                                                txt.add(pages_json.getJSONObject(i).getJSONObject("txt").getString("en_US"));
                                            }else{
                                                txt.add("");
                                            }
                                        }else{
                                            txt.add("");
                                        }
                                    }else{
                                        txt.add("");
                                    }
                                }
                            }
                            // A response with zero pages starts no download and opens no dialog.
                            if(pages_json.length() > 0){
                                // The three lists, the base URL and updated are handed on.
                                // base_url is needed to build each full image URL.
                                download_images(img,oimg,txt,base_url,updated);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is logged and shown as a long toast, and no dialog
                // opens.
                Log.e("RideApp", "Error Response: " + error);
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_LONG).show();
            }
        });
        // The request runs on this fragment's queue, so it needs onCreateView to have created the
        // queue.
        queue_request.add(tutorial_request);
    }

    /**
     * Every slot in img and oimg counts once towards downloaded_num. An empty name counts at once,
     * and a non-empty one counts when download_image has saved it or failed to fetch or save it.
     * The dialog opens only when the count equals img.size() + oimg.size(). For example, 3 pages
     * where page 2 has no oimg give a target of 6: one slot counts here and five more arrive as
     * downloads finish.
     */
    public void download_images(final ArrayList<String> img, final ArrayList<String> oimg, final ArrayList<String> txt, final String base_url, String updated) {

        // The counter is reset at the start of each call, so counts from an earlier round do not
        // open the dialog early.
        downloaded_num = 0;
        // File names carry the list index, img_page_<i>, so each saved file corresponds to page i.
        for(int i = 0; i<img.size();i++){
            if(!img.get(i).equals("")){
                download_image(base_url,img.get(i),"img_page_"+String.valueOf(i));
            }else{
                downloaded_num++;
            }
        }
        // Second images are saved as oimg_page_<i>. The separate prefix keeps them from
        // overwriting the main images of the same page.
        for(int i = 0; i<oimg.size();i++){
            if(!oimg.get(i).equals("")){
                download_image(base_url,oimg.get(i),"oimg_page_"+String.valueOf(i));
            }else{
                downloaded_num++;
            }
        }
        // poll every 5 seconds until every image has been handled, then show the dialog
        final Handler download_handler= new Handler();
        // The first check runs after 5000 ms even when every slot was empty. The time field only
        // counts checks for the log.
        download_handler.postDelayed(new Runnable(){
            private long time = 0;

            @Override
            public void run() {
                // Not finished yet: for example 4 of 6 slots counted, so the same Runnable is
                // posted again for another 5 seconds.
                if(!(downloaded_num == img.size()+oimg.size())) {
                    Log.e("", "entered4");
                    time += 1;
                    Log.d("TimerExample", "Checking if finished... " + time);
                    download_handler.postDelayed(this, 5000);
                }else{
                    // Every slot is counted, so the loader is dismissed before the walkthrough
                    // dialog is shown.
                    loader.dismiss();

                    // The dialog gets the same three lists, still index-aligned, with empty
                    // strings marking pages that lack an image or text.
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("img",img);
                    bundle.putStringArrayList("oimg",oimg);
                    bundle.putStringArrayList("txt",txt);

                    // A new dialog is built only here, after the count matches the total.
                    HowItWorksDialogFragment newFragment = new HowItWorksDialogFragment();
                    newFragment.setArguments(bundle);
                    newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                    newFragment.show(getFragmentManager(), "how_it_works_dialog");
                }
            }
        }, 5000);

    }
    /**
     * Starts a thread that only builds an ImageRequest and adds it to the queue. The download
     * itself runs on Volley's threads, and the listeners run on Volley's delivery thread. Either
     * listener adds exactly one to downloaded_num.
     */
    public void download_image(final String base_url, final String url, final String file_name){

        Thread downloader = new Thread(new Runnable(){
            public void run() {
                // The full URL is plain concatenation of base_url and the page's image name, with
                // no separator added.
                String full_url = base_url+url;
                // Passing 0 for maxWidth and maxHeight asks Volley for the bitmap at its decoded
                // size, without scaling it down.
                ImageRequest ir = new ImageRequest(
                        full_url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // The file goes in the root of external storage as file_name plus
                                // .png.
                                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + file_name + ".png");
                                try {
                                    // createNewFile returns false if the file already exists.
                                    // FileOutputStream then truncates it, so a new download
                                    // replaces the old file.
                                    file.createNewFile();
                                    FileOutputStream ostream = new FileOutputStream(file);
                                    // The bitmap is written as PNG into the stream, and the stream
                                    // is closed before the slot is counted.
                                    response.compress(Bitmap.CompressFormat.PNG, 75, ostream);
                                    ostream.close();
                                    Log.e("", "Saved: " + Environment.getExternalStorageDirectory().getPath() + "/" + file_name + ".png");
                                    // The slot counts only after the file is written and closed.
                                    downloaded_num++;
                                    Log.e("", "downloaded num: " + downloaded_num);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("", "Didn't Save: " + Environment.getExternalStorageDirectory().getPath() + "/" + file_name + ".jpg");
                                    // A failed save still counts its slot, so the poll in
                                    // download_images can finish.
                                    downloaded_num++;
                                    Log.e("", "downloaded num: " + downloaded_num);
                                }
                            }
                        },
                        0, 0, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed download counts its slot too, so the dialog still opens.
                                downloaded_num++;
                            }
                        });
                // Adding to the queue is the only work this thread does, so the thread ends right
                // after.
                queue_request.add(ir);
            }
        });
        downloader.start();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user still places the
     * call, so no call permission is needed. phone_number is appended to "tel:" exactly as given.
     * Where no app handles the intent, the method does nothing.
     */
    public void make_call(String phone_number){

        // The intent is built step by step: ACTION_DIAL plus a tel: URI.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        // For example, a number 2101234567 becomes tel:2101234567.
        intent.setData(Uri.parse("tel:"+phone_number));

        // The chooser lets the user pick a dialer app on each call instead of a remembered
        // default.
        Intent chooser = Intent.createChooser(intent, getActivity().getString(R.string.choose_dialer));
        // resolveActivity is checked on the dial intent, so the chooser opens only when some app
        // can handle tel: links.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(chooser);
        }

    }
}
