/*
 * Shows an "about" web page inside a borderless, centered dialog. onCreateDialog builds the dialog
 * with no title and a fade animation; onCreateView styles its window, inflates the layout, wires
 * the close button and loads a URL whose host follows the configured web server and whose lang
 * parameter follows the device locale; onResume centers the window each time. Links tapped in the
 * page open in an external app.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import definitions.ServerSettingHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple DialogFragment
 */
public class ApplicationInfoDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is shown as an embedded view rather than as a
        // dialog.
        if (getDialog() == null) // If the dialog is null we don't need the below
            return;

    }

    /**
     * Gravity is reapplied on every resume, after the dialog window exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        // center the dialog
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Transparent window background so only the inflated layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Repeats the no-title request from onCreateDialog; requestFeature must run before the
        // window content is set, which DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the dialog dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        View rootView = inflater.inflate(R.layout.dialog_fragment_app_info, container,
                false);

        Button close_app_info = (Button) rootView.findViewById(R.id.app_information_close);

        close_app_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        WebView app_info_webview = (WebView) rootView.findViewById(R.id.app_info_web_view);
        app_info_webview.getSettings().setJavaScriptEnabled(true);
        app_info_webview.setClickable(true);
        app_info_webview.setFocusableInTouchMode(true);
        app_info_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also removes disk files, and the WebView cache is shared by the whole app,
        // so the page is fetched fresh each time the dialog opens.
        app_info_webview.clearCache(true);

        // Web server URL plus the postfix string; used only to choose the host below.
        String prefix_web = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                getResources().getString(R.string.postfix_url));

        // Maps a bare locale string to the server's lang value, for example "el" to "el_GR".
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

        // Below API 21 the locale string is sent unmapped, so "en" stays "en" rather than "en_US".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lang_for_send = getResources().getConfiguration().locale.toString();
            Log.e("", "current language: " + lang_for_send);
        }
        else {
            try {
                lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
            }
            catch (JSONException e) {
                e.printStackTrace();
                lang_for_send = getResources().getConfiguration().locale.toString();
            }

            Log.e("", "current language: " + lang_for_send);
        }

        String info_url;

        // Only the host is taken from the configured server: an address containing the eu domain
        // selects the eu about page, any other selects the com one; the path and postfix of
        // prefix_web are not used.
        if (prefix_web.contains("service-eu.example")) {
            info_url = String.format(Locale.US, "https://service-eu.example/Customer/app/about/index.aspx?lang=%s",
                    lang_for_send);
            Log.e("", "eu");
        }
        else {
            info_url = String.format(Locale.US, "https://service-com.example/Customer/app/about/index.aspx?lang=%s",
                    lang_for_send);
            Log.e("", "com");
        }

        Log.e("", info_url);

        // Draws the WebView in software rather than through a hardware layer.
        app_info_webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        app_info_webview.loadUrl(info_url);

        app_info_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.e("AppInfo", "started loading");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.e("AppInfo", "finished loading");
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window animation is set on the attributes before the dialog is first shown so the fade
        // applies to opening and closing.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations =
                R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    /**
     * Same behaviour as the anonymous client in onCreateView: every link leaves the WebView and
     * opens through ACTION_VIEW.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }

}
