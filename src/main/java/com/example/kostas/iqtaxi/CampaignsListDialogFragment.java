/*
 * Fetches the campaigns and the user's rank with one Volley GET when the view is created.
 * read_campaigns turns the reply into Campaign objects, which are shown through CampaignsAdapter
 * or, if none remain, an empty label. The reply fills campaigns_list and user_rank, which the item
 * click passes to CampaignDialogFragment with the CAMPAIGN_LIST source. The adapter is only set
 * after read_campaigns has run, so no row can be tapped while user_rank is still unset.
 */
package com.example.kostas.iqtaxi;

import Adapters.CampaignsAdapter;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Campaign;
import objects.UserRank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the active campaigns for this app's group and the user's rank, from the same campaigns
 * reply MapContainerFragment.get_first_screen_campaigns reads. A tap opens the campaign.
 */
public class CampaignsListDialogFragment extends DialogFragment {

    /**
     * Filled only by the campaigns reply; the list view and label are looked up once per created
     * view.
     */
    ListView campaigns_list_view;
    TextView empty_label;
    ArrayList<Campaign> campaigns_list;
    UserRank user_rank;
    RequestQueue queue_request;

    public CampaignsListDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new list for each created view, so a rebuilt view starts empty instead of appending to
        // old campaigns.
        campaigns_list = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.dialog_fragment_campaigns_list, container, false);
        campaigns_list_view = (ListView) rootView.findViewById(R.id.campaigns_list_view);
        empty_label = (TextView) rootView.findViewById(R.id.campaigns_list_empty);

        Button close_button = (Button) rootView.findViewById(R.id.campaigns_list_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        campaigns_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches campaigns_list because the adapter is built on this same list.
                CampaignDialogFragment campaignDialog = CampaignDialogFragment.newInstance(campaigns_list.get(position), user_rank, Definitions.CAMPAIGN_LIST);
                campaignDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                // The tag "campaign_dialog_fragment" is the one the campaign menu looks up, so it
                // must stay the same.
                campaignDialog.show(getFragmentManager(), "campaign_dialog_fragment");
            }
        });

        // The request goes out last, after the listeners and views it updates are in place.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        get_campaigns();

        return rootView;
    }

    /**
     * GET web_server_url + "Campains.aspx?tp=get&lang=..&token=..", the reply described in
     * MapContainerFragment.get_first_screen_campaigns.
     */
    public void get_campaigns() {
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "get");
            // The user's language goes with the request; read_campaigns then prefers any non-null
            // loc* field over the plain one.
            params.put("lang", UserProfileHandler.user_language(getActivity()));
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // As in the claim request, the first '&' of the joined parameters becomes '?', e.g.
        // "&tp=get&lang=..." turns into "?tp=get&lang=...".
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        String services_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        String url = services_url + stringParams;
        // Only the base URL is logged, which keeps the token out of the log.
        Log.e("", "Campaigns list URL: " + services_url);

        JsonObjectRequest campaignsRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("IQTaxi", "Response of campaigns list: " + response);
                        // getView is null once the view is destroyed; the list view and label are
                        // gone, so the reply is dropped.
                        if (getView() == null) {
                            return;
                        }
                        try {
                            // A non-zero resultCode skips parsing and a JSON error stops it, but
                            // both still reach the display step below. If the third campaign is
                            // malformed, the campaigns added before it are still shown.
                            if (response.getInt("resultCode") == 0) {
                                read_campaigns(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The empty label is only ever made visible here; the adapter receives
                        // user_rank along with the list.
                        if (campaigns_list.size() > 0) {
                            campaigns_list_view.setAdapter(new CampaignsAdapter(getActivity(), R.layout.campaign_row, campaigns_list, user_rank));
                        } else {
                            empty_label.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("IQTaxi", "Error Response: " + error);
                        // With no activity the toast cannot be built, so a late error is only
                        // logged.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        queue_request.add(campaignsRequest);
    }

    // Same fields, defaults and loc* overrides as get_first_screen_campaigns. Kept: active
    // campaigns whose group and user rank targets (if set) match.
    void read_campaigns(JSONObject response) throws JSONException {
        // A user without a rank (none or null in the reply) takes the empty rank, as on the first screen.
        JSONObject rank = response.optJSONObject("rank");
        // getInt throws if points_total or points_used is missing, which ends parsing before any
        // campaign is read. The value after points_total is total minus used, e.g. 300 and 120
        // give 180.
        if (rank != null) {
            Integer points_total = response.getInt("points_total");
            Integer points_used = response.getInt("points_used");
            user_rank = new UserRank(rank.getInt("id"), rank.getString("RankName"), rank.getString("RankName_EN"),
                    rank.getString("RankName_EL"), rank.getString("image_url"), rank.getInt("pointsMin"),
                    rank.getInt("pointsMax"), points_total, points_total - points_used, points_used);
        } else {
            user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
        }

        // A missing campaigns array throws here, leaving the list empty and the label shown.
        JSONArray campaigns = response.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject c = campaigns.getJSONObject(i);

            // Null targets become the sentinels that mean no target: -999 for the group, -1 for
            // the rank.
            Integer TargetGroupID = c.isNull("TargetGroupID") ? -999 : c.getInt("TargetGroupID");
            Integer TargetUserRank = c.isNull("TargetUserRank") ? -1 : c.getInt("TargetUserRank");
            // The group is compared as text with the app's group_id resource: TargetGroupID 7
            // formats to "7" and passes only if group_id is exactly "7".
            boolean valid_group_id = TargetGroupID == -999
                    || String.format(Locale.US, "%d", TargetGroupID).equals(getResources().getString(R.string.group_id));
            // equals is false when getRank_id returns null, so such a user only sees campaigns
            // without a rank target.
            boolean valid_userrank = TargetUserRank == -1 || TargetUserRank.equals(user_rank.getRank_id());
            // Skipped campaigns never enter campaigns_list, so list positions count only the shown
            // ones.
            if (!c.getBoolean("active") || !valid_group_id || !valid_userrank) {
                continue;
            }

            // Any required field that is missing or of the wrong type throws and ends the loop,
            // keeping the campaigns added so far. Share text and link fall back from loc* to the
            // plain field and then to "", never null.
            Campaign campaign = new Campaign(
                    c.getInt("id"),
                    c.getBoolean("ShowOnFirstScreen"),
                    c.isNull("locName") ? c.getString("CampaignName") : c.getString("locName"),
                    c.getString("date_start"),
                    c.getString("date_end"),
                    c.getBoolean("active"),
                    c.isNull("locURL") ? c.getString("CampaignURL") : c.getString("locURL"),
                    c.isNull("locImg") ? c.getString("CampaignImg") : c.getString("locImg"),
                    c.isNull("locTerms") ? c.getString("CampaignTerms") : c.getString("locTerms"),
                    c.getInt("CampaignType"),
                    TargetGroupID,
                    c.isNull("TargetSex") ? -1 : c.getInt("TargetSex"),
                    c.isNull("TargetAgeGroup") ? -1 : c.getInt("TargetAgeGroup"),
                    c.isNull("TargetLocationLng") ? -1.0 : c.getDouble("TargetLocationLng"),
                    c.isNull("TargetLocationLat") ? -1.0 : c.getDouble("TargetLocationLat"),
                    c.isNull("TargetLocationDistMeters") ? -1 : c.getInt("TargetLocationDistMeters"),
                    c.isNull("TargetUsserGroup") ? -1 : c.getInt("TargetUsserGroup"),
                    TargetUserRank,
                    c.isNull("pointsToActivate") ? -1 : c.getInt("pointsToActivate"),
                    c.isNull("pointsCost") ? -1 : c.getInt("pointsCost"),
                    c.isNull("MultiClaimMaxCount") ? -1 : c.getInt("MultiClaimMaxCount"),
                    c.getJSONArray("claims"),
                    c.getBoolean("ParticipateEnabled"),
                    c.getBoolean("InfoEnabled"),
                    c.getBoolean("TermsEnabled"),
                    c.getBoolean("ShareEnabled"),
                    c.getBoolean("InviteEnabled"),
                    !c.isNull("locShareText") ? c.getString("locShareText") : (c.isNull("ShareText") ? "" : c.getString("ShareText")),
                    !c.isNull("locShareLink") ? c.getString("locShareLink") : (c.isNull("ShareLink") ? "" : c.getString("ShareLink"))
            );
            campaigns_list.add(campaign);
        }
    }
}
