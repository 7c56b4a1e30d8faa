/*
 * Shows a dialog without a title bar that holds a WebView loading the customer tutorial page in
 * the user's language, with the base address taken from server settings. onCreateView configures
 * the WebView and resizes it once, to a fixed width-to-height ratio, as soon as it has a measured
 * height. It also opens in an external activity every link the page tries to navigate to.
 * onCreateDialog sets the window feature and animation before the content view is attached.
 */
package com.example.kostas.iqtaxi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

public class PresentationDialogFragment extends DialogFragment {

    public PresentationDialogFragment() {
        // Required empty public constructor
    }

    View rootView;
    String day_str, month_str, year_str, hour_str, minutes_str;
    SharedPreferences shared_preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        rootView =  inflater.inflate(R.layout.dialog_fragment_presentation, container, false);

        Button cancel_but = (Button) rootView.findViewById(R.id.presentation_cancel_button);
        cancel_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Cancel Clicked");
                // dismiss closes the dialog through its fragment.
                dismiss();
            }
        });

        final WebView presentation_webview = (WebView) rootView.findViewById(R.id.presentation_web_view);
        WebSettings webSettings = presentation_webview.getSettings();
        // Scripts in the loaded page run only because JavaScript is enabled here.
        webSettings.setJavaScriptEnabled(true);
        presentation_webview.setClickable(true);
        presentation_webview.setFocusableInTouchMode(true);
        presentation_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also clears cached files on disk, so each opening fetches the page again.
        presentation_webview.clearCache(true);

        String info_url = ServerSettingHandler.customer_tutorial_url(getActivity());

        // The settings URL is concatenated directly, so it must end with a path separator. For
        // example, a base ending in /tutorial/ with language en gives
        // /tutorial/index.aspx?lang=en.
        info_url += "index.aspx?lang=" + UserProfileHandler.user_language(getActivity());
        Log.e("", "info_url: " + info_url);
        presentation_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        presentation_webview.loadUrl(info_url);

        ViewTreeObserver viewTreeObserver = presentation_webview.getViewTreeObserver();
        // Layout has not happened yet at this point, so the size is fixed inside a pre-draw
        // callback that runs before frames are drawn.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                int height = presentation_webview.getMeasuredHeight();
                // A height of 0 means the view is not measured yet. The listener stays registered
                // and tries again on the next pass.
                if (height != 0) {
                    // The listener removes itself first, so the resize happens only once even
                    // though setLayoutParams triggers another layout.
                    presentation_webview.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams params = presentation_webview.getLayoutParams();
                    // The width is 0.512 of the height; a measured height of 1000 px gives a width
                    // of 512 px.
                    params.width = (int) (0.512 * height);
                    params.height = height;
                    presentation_webview.setLayoutParams(params);
                    Log.e("", "width : " + params.width + " height : " + height);
                }
                // Every call returns false, which cancels that drawing pass. After the resize, the
                // next pass draws at the new size.
                return false;
            }
        });
        presentation_webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts is handed to whatever activity handles the URL.
                // Returning true stops the WebView from loading it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.e("IQTaxi", "started loading");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.e("IQTaxi", "finished loading");
            }

        });
        return rootView;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // This must run before the dialog's content view is set, and DialogFragment sets that
        // content only after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
