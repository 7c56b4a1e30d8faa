/*
 * Builds a contact screen from settings already held by ServerSettingHandler: three lists of
 * phones, websites and emails, plus a WebView showing HTML chosen by the user's language. Each
 * list section follows the same steps: read a JSONArray, turn each element into a string, attach a
 * ContactUsAdapter tagged with the entry kind, and fix the ListView height to one row's height
 * times the item count. An empty or missing array leaves that list without an adapter. The WebView
 * is set up after the lists, and its touch handling keeps scroll gestures inside it.
 */
package com.example.kostas.iqtaxi;

import Adapters.ContactUsAdapter;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);

        //region phones
        ListView phone_list = (ListView) rootView.findViewById(R.id.contact_us_phone_list);
        // A null array and an empty one are treated the same way: the phones list stays empty and
        // the section is skipped.
        JSONArray phones_json = ServerSettingHandler.publicInfo_phones(getActivity(), 0);
        final ArrayList<String> phones = new ArrayList<>();
        if (phones_json != null) {
            int len = phones_json.length();
            for (int i = 0; i < len; i++) {
                try {
                    // toString turns every element into text, so a number stored in the array
                    // shows as its digits; an element that fails is logged and left out.
                    phones.add(phones_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!(phones.isEmpty())) {

            Log.e("IQTaxi", "phones list: " + phones);
            final ContactUsAdapter phones_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, phones, Definitions.PHONE);
            phone_list.setAdapter(phones_adapter);

            // A throwaway row is inflated with container as the parent only so that it receives
            // layout params; with a null container getLayoutParams would return null.
            View row = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams params_row = row.getLayoutParams();
            Log.e("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = phone_list.getLayoutParams();
            // The list is sized to hold every row at once, for example a 60 px row and 3 phones
            // give 180 px. The result is a real size only when the row layout's root declares a
            // fixed height.
            params.height = (params_row.height) * phones.size();

            phone_list.setLayoutParams(params);
            phone_list.requestLayout();
        }
        //endregion

        //region websites
        ListView website_list = (ListView) rootView.findViewById(R.id.contact_us_website_list);
        // Websites use the same read, convert and size steps as phones, with the WEBSITE kind
        // passed to the adapter.
        JSONArray websites_json = ServerSettingHandler.publicInfo_websites(getActivity(), 0);
        final ArrayList<String> websites = new ArrayList<>();
        if (websites_json != null) {
            int len = websites_json.length();
            for (int i = 0; i < len; i++) {
                try {
                    websites.add(websites_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!(websites.isEmpty())) {
            Log.e("IQTaxi", "websites list: " + websites);

            final ContactUsAdapter websites_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, websites, Definitions.WEBSITE);
            website_list.setAdapter(websites_adapter);

            View row = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams params_row = row.getLayoutParams();
            Log.e("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = website_list.getLayoutParams();
            // The row height is measured again here, although it comes from the same row layout,
            // so each section stands alone.
            params.height = (params_row.height) * websites.size();

            website_list.setLayoutParams(params);
            website_list.requestLayout();
        }
        //endregion

        //region emails
        ListView email_list = (ListView) rootView.findViewById(R.id.contact_us_email_list);
        // Emails repeat the pattern with the EMAIL kind; null or empty input leaves this list
        // without an adapter.
        JSONArray email_json = ServerSettingHandler.publicInfo_emails(getActivity(), 0);
        final ArrayList<String> emails = new ArrayList<>();
        if (email_json != null) {
            int len = email_json.length();
            for (int i = 0; i < len; i++) {
                try {
                    emails.add(email_json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!(emails.isEmpty())) {
            Log.e("IQTaxi", "websites list: " + websites);

            final ContactUsAdapter emails_adapter = new ContactUsAdapter(getActivity(), R.layout.contact_us_row, emails, Definitions.EMAIL);
            email_list.setAdapter(emails_adapter);

            View row = inflater.inflate(R.layout.contact_us_row, container, false);
            ViewGroup.LayoutParams params_row = row.getLayoutParams();
            Log.e("row height", String.valueOf(params_row.height));

            ViewGroup.LayoutParams params = email_list.getLayoutParams();
            // For example, 2 emails at a 60 px row height give a 120 px list.
            params.height = (params_row.height) * emails.size();

            email_list.setLayoutParams(params);
            email_list.requestLayout();
        }
        //endregion

        final WebView contact_us_webview = (WebView) rootView.findViewById(R.id.contact_us_webview);
        // JavaScript is enabled so scripts inside the stored HTML can run.
        contact_us_webview.getSettings().setJavaScriptEnabled(true);
        contact_us_webview.setClickable(true);
        contact_us_webview.setFocusableInTouchMode(true);
        contact_us_webview.setHorizontalScrollBarEnabled(false);
        contact_us_webview.setVerticalScrollBarEnabled(true);
        // Passing true also clears cached files on disk, so resources are fetched again each time
        // the screen is built.
        contact_us_webview.clearCache(true);
        // The WebView is drawn with a software layer instead of hardware acceleration.
        contact_us_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The HTML is picked by the user's saved language, with 0 passed through as the other
        // argument.
        String html_string = ServerSettingHandler.localized_infoHTML(getActivity(), 0, UserProfileHandler.user_language(getActivity()));
        Log.e("", "html_string: " + html_string);
        // The page is handed over as text, not as a data: URL, so a '#' or '%' in it (e.g. a CSS
        // colour) is shown as written. UTF-8 decides how the text is read.
        contact_us_webview.loadDataWithBaseURL(null, html_string, "text/html", "UTF-8", null);
        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // setOnTouchListener keeps only the last listener set, so this one replaces the listener
        // set just above.
        contact_us_webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keep the parent from intercepting touches so the WebView receives them.
                contact_us_webview.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the WebView go on to handle the event itself, for scrolling
                // and link taps.
                return false;
            }
        });

        return rootView;
    }
}
