/*
 * Shows a campaign's terms in a dialog, with the campaign name as its heading and the terms URL
 * loaded in a WebView. newInstance stores the Campaign and UserRank in the arguments, and
 * onCreateView reads them, styles the window, fills the heading and starts the page load. A
 * replacement WebViewClient then sends every later navigation to an external app and logs when
 * pages start and finish loading.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.TextView;

import objects.Campaign;
import objects.UserRank;

public class CampaignTermsDialogFragment extends DialogFragment{

    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;
    AlertDialog confirm_terms_alert;
    AlertDialog terms_alert;
    /**
     * The arguments bundle is the only way the Campaign and UserRank reach onCreateView, so the
     * fragment has to be created here.
     */
    public static CampaignTermsDialogFragment newInstance(Campaign campaign, UserRank user_rank) {
        CampaignTermsDialogFragment fragment = new CampaignTermsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CAMPAIGN_KEY, campaign);
        args.putSerializable(USER_RANK_KEY, user_rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null)
            return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-centres the window on every resume.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // onCreateDialog already asked for no title; this request also comes before any content is
        // added, as a window feature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // mCampaign is used below for the heading text and the terms URL.
        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);
        Log.e("","campaign terms: " + mCampaign.getCampaignTerms());
        Log.e("","rank name: " + mUserRank.getRankName());
        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign_terms, container, false);

        TextView campaign_name = (TextView) rootView.findViewById(R.id.campaign_name_text);
        campaign_name.setText(mCampaign.getCampaignName());
        Button close_app_info = (Button) rootView.findViewById(R.id.app_information_close);
        close_app_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampaignTermsDialogFragment.this.getDialog().dismiss();
            }
        });
        WebView terms_webview = (WebView) rootView.findViewById(R.id.app_info_web_view);
        terms_webview.getSettings().setJavaScriptEnabled(true);
        terms_webview.setClickable(true);
        terms_webview.setFocusableInTouchMode(true);
        terms_webview.setHorizontalScrollBarEnabled(false);
        // Passing true also drops cached files on disk, so the terms page is fetched again rather
        // than served from an earlier copy.
        terms_webview.clearCache(true);
        String terms_url = mCampaign.getCampaignTerms();
        // The load below starts asynchronously, so this plain client is replaced before this
        // method returns by the one set after loadUrl.
        terms_webview.setWebViewClient(new WebViewClient());
        // Draws the WebView with the software renderer instead of a hardware layer.
        terms_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The URL from the campaign goes straight to the WebView with JavaScript enabled above.
        terms_webview.loadUrl(terms_url);
        // links clicked inside the terms page open in an external viewer
        terms_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The initial loadUrl does not pass through this method. Every later navigation,
                // such as a tapped link, is sent to an external app instead. Returning true stops
                // the WebView from loading it itself. A link that no app can open does nothing.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Together with the line in onPageFinished, this logs the start and end of each
                // page load under the "IQTaxi" tag.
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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // building the dialog without a title and with a fade in/out animation
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }
}
