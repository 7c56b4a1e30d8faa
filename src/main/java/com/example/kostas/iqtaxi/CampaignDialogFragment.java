/*
 * Shows one campaign in a dialog and runs the user's actions on it. A claim passes local limit
 * checks and a confirmation before a Volley GET goes to the server. Info, terms, share and invite
 * hand off to the browser, other dialogs or the system share sheet. newInstance packs the
 * campaign, the rank and the source screen into the arguments, and onCreateView reads them back,
 * builds the request queue and marks the campaign visited. All action methods read these fields,
 * so they only work once the view has been created.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import definitions.VisitedCampaign;

import java.util.Locale;

import misc.JsonParamsToString;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one campaign (name and image) and records it as visited. Its menu button opens
 * CampaignMenuDialogFragment, which calls back the actions below on the fragment tagged
 * "campaign_dialog_fragment".
 */
public class CampaignDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreateView; the campaign and rank go in as
     * Serializable objects.
     */
    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private static final String SOURCE_KEY = "source";
    /**
     * Null until onCreateView fills them from the arguments.
     */
    private Campaign mCampaign;
    private UserRank mUserRank;
    // Definitions.CAMPAIGN_FIRST_SCREEN or Definitions.CAMPAIGN_LIST
    private int source;
    /**
     * Built in onCreateView; claim_campaign adds to it, so a claim needs the view to exist first.
     */
    RequestQueue queue_request;

    /**
     * Values go in the arguments bundle rather than in fields, since the framework keeps the
     * arguments when it recreates the fragment.
     */
    public static CampaignDialogFragment newInstance(Campaign campaign, UserRank user_rank, int source) {
        CampaignDialogFragment fragment = new CampaignDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CAMPAIGN_KEY, campaign);
        args.putSerializable(USER_RANK_KEY, user_rank);
        args.putInt(SOURCE_KEY, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);
        // A bundle without SOURCE_KEY falls back to Definitions.CAMPAIGN_FIRST_SCREEN.
        source = getArguments().getInt(SOURCE_KEY, Definitions.CAMPAIGN_FIRST_SCREEN);
        Log.e("", "campaign dialog from: " + source);

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // Id 42 gives the key "campaign_42"; Locale.US keeps the digits ASCII whatever the device
        // language. Opening the dialog alone records the visit, whether or not the user claims.
        VisitedCampaign.save_visited_campaign(getActivity(), String.format(Locale.US, "campaign_%d", mCampaign.getCampaignID()));

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign, container, false);

        TextView campaign_name = (TextView) rootView.findViewById(R.id.campaign_dialog_name);
        campaign_name.setText(mCampaign.getCampaignName());

        ImageView campaign_image = (ImageView) rootView.findViewById(R.id.campaign_dialog_image);
        Picasso.with(getActivity()).load(mCampaign.getCampaignImg()).into(campaign_image);

        Button menu_button = (Button) rootView.findViewById(R.id.campaign_dialog_menu);
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu gets the same campaign and rank objects that this dialog checks and
                // updates.
                CampaignMenuDialogFragment.newInstance(mCampaign, mUserRank)
                        .show(getFragmentManager(), "campaign_menu_dialog_fragment");
            }
        });

        Button close_button = (Button) rootView.findViewById(R.id.campaign_dialog_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    /**
     * Claims only within the campaign's limits: fewer claims than MultiClaimMaxCount, at least
     * pointsToActivate points in total and pointsCost spendable points (-1 = no limit). Then asks
     * for confirmation.
     */
    public void check_before_claim_campaign() {
        // Example: MultiClaimMaxCount 1 with one entry in claims gives 1 >= 1, so the
        // already-claimed alert shows and the points are never looked at.
        Integer max_claims = mCampaign.getMultiClaimMaxCount();
        Integer points_to_activate = mCampaign.getPointsToActivate();
        Integer points_cost = mCampaign.getPointsCost();
        // A null count becomes 0, which keeps the comparisons below from unboxing null and fails
        // any positive point requirement.
        Integer points_total = mUserRank.getPoints_total() != null ? mUserRank.getPoints_total() : 0;
        Integer points_for_cash = mUserRank.getPoints_for_cash() != null ? mUserRank.getPoints_for_cash() : 0;

        if (max_claims != -1 && mCampaign.getClaims().length() >= max_claims) {
            show_alert(getString(R.string.campaign_already_claimed));
        } else if ((points_to_activate != -1 && points_total < points_to_activate)
                || (points_cost != -1 && points_for_cash < points_cost)) {
            // Reached, for example, with pointsToActivate 100, pointsCost 50, total 120 and
            // for-cash 40: 120 >= 100 passes but 40 < 50 fails.
            show_alert(getString(R.string.campaign_not_enough_points));
        } else {
            // The server is only contacted from the positive button; setCancelable(false) makes
            // the user pick Apply or Cancel.
            new AlertDialog.Builder(getActivity())
                    .setTitle(mCampaign.getCampaignName())
                    .setMessage(getString(R.string.campaign_claim_confirmation))
                    .setPositiveButton(getString(R.string.Apply_text), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            claim_campaign();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .setCancelable(false)
                    .create().show();
        }
    }

    /**
     * GET web_server_url + "Campains.aspx?tp=claim&token=..&cid=<campaign id>". Reply JSON:
     * "resultCode" 0 = claimed.
     */
    public void claim_campaign() {
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "claim");
            // Uri.encode keeps characters such as '+', '/' or '=' in the token intact inside the
            // query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("cid", mCampaign.getCampaignID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The joined parameters must start with '&': replacing the first one turns
        // "&tp=claim&token=..." into "?tp=claim&token=...", which follows Campains.aspx directly.
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String services_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        String url = services_url + stringParams;
        Log.e("Campaigns", "Claim campaign url: " + services_url);

        JsonObjectRequest claimRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("IQTaxi", "Response of claim campaign: " + response);
                        // The reply can arrive after the dialog has closed; without an activity,
                        // getString and the alert would fail, so the reply is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        // A missing resultCode reads as 9999 and, like any code other than 0,
                        // shows the service-unavailable alert.
                        int claim_status = response.optInt("resultCode", 9999);
                        if (claim_status == 0) {
                            // The claim and its points count at once for the rules above.
                            mCampaign.add_claim();
                            // Math.max turns the no-cost value -1 into 0 points spent; a cost of
                            // 50 spends 50.
                            mUserRank.spend_points(Math.max(0, mCampaign.getPointsCost()));
                            show_alert(getString(R.string.campaign_claimed));
                        } else {
                            show_alert(getString(R.string.service_unavailable));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("IQTaxi", "Error Response: " + error);
                        if (getActivity() != null) {
                            show_alert(getString(R.string.service_unavailable));
                        }
                    }
                });

        queue_request.add(claimRequest);
    }

    // The campaign's own page, in the browser.
    public void show_campaign_info() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCampaign.getCampaignURL()));
        // resolveActivity is null when no app handles the URL; the tap then does nothing instead
        // of startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void show_terms_action() {
        CampaignTermsDialogFragment.newInstance(mCampaign, mUserRank)
                .show(getFragmentManager(), "campaign_terms_dialog_fragment");
    }

    // Shares the campaign's text and link.
    public void share() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // trim drops the joining space when one part is empty, e.g. text "Ride free" and link ""
        // give "Ride free".
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, "%s %s", mCampaign.getShareText(), mCampaign.getShareLink()).trim());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mCampaign.getCampaignName());
        sendIntent.setType("text/plain");
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_title)));
        }
    }

    // Opens the invite screen (the user's promo code to friends) with the campaign's texts.
    public void invite() {
        // Uses the same combined text, with the campaign name as title, but shows it in the app's
        // own full-screen dialog instead of the system chooser.
        ShareInviteDialogFragment newFragment = new ShareInviteDialogFragment();
        Bundle args = new Bundle();
        args.putString("share_text", String.format(Locale.US, "%s %s", mCampaign.getShareText(), mCampaign.getShareLink()).trim());
        args.putString("share_title", mCampaign.getCampaignName());
        newFragment.setArguments(args);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
        newFragment.show(getFragmentManager(), "share_invite_dialog_fragment");
    }

    /**
     * Every claim outcome ends here; the network listeners check for the activity first, as the
     * builder needs it.
     */
    void show_alert(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(mCampaign.getCampaignName())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .setCancelable(false)
                .create().show();
    }
}
