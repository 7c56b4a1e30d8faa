package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import misc.JsonParamsToString;
import objects.Campaign;
import objects.UserRank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that loads first-screen campaigns and toggles the taxi-position loading flag.
 */
public class MapContainerFragment extends Fragment
{

  UserRank user_rank;

  ArrayList<Campaign> campaigns_list;
  public static RequestQueue queue_request;
  List<Address> current_address_results;

  /**
   * Asks the server for the campaign list and the user's rank. It keeps the campaigns that are
   * active, marked for the first screen and match the targeting. It may then show one as a
   * full-screen dialog.
   */
  public void get_first_screen_campaigns()
  {
    // Each call starts with a fresh list, so results from a previous call are dropped before the
    // reply arrives.
    campaigns_list=new ArrayList<Campaign>();

    //-------------------------------------------------------------------------------
    //prepare the lang parameter
    JSONObject lang_dict = new JSONObject();
    try
    {
      lang_dict.put("en", "en_US");
      lang_dict.put("el", "el_GR");
      lang_dict.put("tr", "tr_TR");
      lang_dict.put("de", "de_DE");
      lang_dict.put("es", "es_ES");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    String lang_for_send;
    if (Build.VERSION.SDK_INT < 21)
    {
      // Below API 21 the locale string is sent as is, with no mapping.
      lang_for_send = getResources().getConfiguration().locale.toString();
      Log.e("", "current language: " + lang_for_send);
    }
    else
    {
      try
      {
        // The lookup only hits when the locale string is a bare language such as "el", which maps
        // to "el_GR". A full tag such as "el_GR" has no key here, so it lands in the catch and is
        // sent unchanged.
        lang_for_send = lang_dict.getString(getResources().getConfiguration().locale.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        lang_for_send = getResources().getConfiguration().locale.toString();
      }
      Log.e("", "current language: " + lang_for_send);
    }

    //-------------------------------------------------------------------------------
    JSONObject params = new JSONObject();

    try
    {
      params.put("tp", "get");

    params.put("lang",lang_for_send);

      // The token is percent-encoded so reserved characters in it cannot split or end the query.
      params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

    }
    catch (JSONException e1)
    {
      e1.printStackTrace();
    }

    if (params.toString() != null)
    {
      String stringParams = "";
      //-------------------------------------------------------------------------------
      {
        // The first '&' becomes '?', so the joined pairs form the query string that follows
        // Campains.aspx.
        String src_for_send = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        stringParams = src_for_send;
      }
      //-------------------------------------------------------------------------------
      String services_url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
      String orders_url = services_url + stringParams;
      //-------------------------------------------------------------------------------
      Log.e("", "Campaigns list URL: " + services_url);

      JsonObjectRequest campaignsRequest = new JsonObjectRequest(Request.Method.GET, orders_url, null,
              new Response.Listener<JSONObject>()
      {
        @Override
        public void onResponse(JSONObject response)
        {
          Log.e("IQTaxi", "Response of campaigns list: " + response);
          // 9999 is a fallback for a missing or non-integer resultCode. It falls into the default
          // branch, which only logs; no dialog is shown. Only 0 counts as success.
          int campaigns_status = 9999;
          try
          {
            campaigns_status = response.getInt("resultCode");
          }
          catch (JSONException e1)
          {
            e1.printStackTrace();
          }
          Log.e("", "campaigns list status: " + String.valueOf(campaigns_status));

          switch (campaigns_status)
          {
            case 0:
              Log.e("", "SUCCESS");
              try
              {
                JSONObject rank = response.getJSONObject("rank");
                if (rank != null)
                {
                  Integer rank_id = rank.getInt("id");
                  String RankName = rank.getString("RankName");
                  String RankImageUrl = rank.getString("image_url");

                  Integer pointsMin = rank.getInt("pointsMin");
                  Integer pointsMax = rank.getInt("pointsMax");

                  String RankName_EN = rank.getString("RankName_EN");
                  String RankName_EL = rank.getString("RankName_EL");

                  Integer points_total = response.getInt("points_total");
                  Integer points_used = response.getInt("points_used");
                  // Points still spendable. Example: 120 total and 45 used gives 75. The
                  // constructor below takes total, spendable, used in that order.
                  Integer points_for_cash = points_total - points_used;

                  user_rank = new UserRank(rank_id,
                          RankName,
                          RankName_EN,
                          RankName_EL,
                          RankImageUrl,
                          pointsMin,
                          pointsMax,
                          points_total,
                          points_for_cash,
                          points_used
                  );
                }
                else
                {
                  // An empty rank has zero spendable points and null for the other numeric fields.
                  user_rank = new UserRank(null, "", "", "", "", null, null, null, 0, null);
                }


                //--------------------------------------------------------------
                JSONArray campaigns = response.getJSONArray("campaigns");

                for (int i = 0; i < campaigns.length(); i++)
                {
                  Integer CampaignID;
                  Boolean ShowOnFirstScreen;
                  String CampaignName;
                  String date_start;
                  String date_end;
                  Boolean active;
                  String CampaignURL;
                  String CampaignImg;
                  String CampaignTerms;
                  Integer CampaignType;
                  Integer TargetGroupID;
                  Integer TargetSex;
                  Integer TargetAgeGroup;
                  Double TargetLocationLng;
                  Double TargetLocationLat;
                  Integer TargetLocationDistMeters;
                  Integer TargetUsserGroup;
                  Integer TargetUserRank;

                  Integer pointsToActivate;
                  Integer pointsCost;
                  Integer MultiClaimMaxCount;
                  JSONArray claims;
                  Boolean ParticipateEnabled;
                  Boolean InfoEnabled;
                  Boolean TermsEnabled;
                  Boolean ShareEnabled;
                  Boolean InviteEnabled;
                  String ShareText = "";
                  String ShareLink = "";

                  // Every field read with plain getInt, getBoolean, getString or getJSONArray is
                  // required. One missing field throws, skipping all later campaigns and the
                  // dialog step. Campaigns already added stay in the list.
                  CampaignID = campaigns.getJSONObject(i).getInt("id");
                  ShowOnFirstScreen = campaigns.getJSONObject(i).getBoolean("ShowOnFirstScreen");
                  CampaignName = campaigns.getJSONObject(i).getString("CampaignName");
                  date_start = campaigns.getJSONObject(i).getString("date_start");
                  date_end = campaigns.getJSONObject(i).getString("date_end");
                  active = campaigns.getJSONObject(i).getBoolean("active");
                  CampaignURL = campaigns.getJSONObject(i).getString("CampaignURL");
                  CampaignImg = campaigns.getJSONObject(i).getString("CampaignImg");
                  CampaignTerms = campaigns.getJSONObject(i).getString("CampaignTerms");
                  CampaignType = campaigns.getJSONObject(i).getInt("CampaignType");

                  if (!campaigns.getJSONObject(i).isNull("TargetGroupID"))
                  {
                    TargetGroupID = campaigns.getJSONObject(i).getInt("TargetGroupID");
                  }
                  else
                  {
                    // Absent group targeting is marked with -999, not -1 as for the other targets.
                    // The check below tests for -999.
                    TargetGroupID = -999;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetSex"))
                  {
                    TargetSex = campaigns.getJSONObject(i).getInt("TargetSex");
                  }
                  else
                  {
                    TargetSex = -1;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetAgeGroup"))
                  {
                    TargetAgeGroup = campaigns.getJSONObject(i).getInt("TargetAgeGroup");
                  }
                  else
                  {
                    TargetAgeGroup = -1;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetLocationLng"))
                  {
                    TargetLocationLng = campaigns.getJSONObject(i).getDouble("TargetLocationLng");
                  }
                  else
                  {
                    TargetLocationLng = -1.0;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetLocationLat"))
                  {
                    TargetLocationLat = campaigns.getJSONObject(i).getDouble("TargetLocationLat");
                  }
                  else
                  {
                    TargetLocationLat = -1.0;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetLocationDistMeters"))
                  {
                    TargetLocationDistMeters = campaigns.getJSONObject(i).getInt("TargetLocationDistMeters");
                  }
                  else
                  {
                    TargetLocationDistMeters = -1;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetUsserGroup"))
                  {
                    TargetUsserGroup = campaigns.getJSONObject(i).getInt("TargetUsserGroup");
                  }
                  else
                  {
                    TargetUsserGroup = -1;
                  }
                  if (!campaigns.getJSONObject(i).isNull("TargetUserRank"))
                  {
                    TargetUserRank = campaigns.getJSONObject(i).getInt("TargetUserRank");
                  }
                  else
                  {
                    TargetUserRank = -1;
                  }

                  //--------------------------------------------------------------

                  if (!campaigns.getJSONObject(i).isNull("pointsToActivate"))
                  {
                    pointsToActivate = campaigns.getJSONObject(i).getInt("pointsToActivate");
                  }
                  else
                  {
                    pointsToActivate = -1;
                  }

                  if (!campaigns.getJSONObject(i).isNull("pointsCost"))
                  {
                    pointsCost = campaigns.getJSONObject(i).getInt("pointsCost");
                  }
                  else
                  {
                    pointsCost = -1;
                  }

                  if (!campaigns.getJSONObject(i).isNull("MultiClaimMaxCount"))
                  {
                    MultiClaimMaxCount = campaigns.getJSONObject(i).getInt("MultiClaimMaxCount");
                  }
                  else
                  {
                    MultiClaimMaxCount = -1;
                  }

                  claims = campaigns.getJSONObject(i).getJSONArray("claims");

                  // A non-null loc* field replaces the base value, so localized text, URL, image
                  // and terms win over the defaults.
                  if (!campaigns.getJSONObject(i).isNull("locName"))
                  {
                    CampaignName = campaigns.getJSONObject(i).getString("locName");
                  }

                  if (!campaigns.getJSONObject(i).isNull("locURL"))
                  {
                    CampaignURL = campaigns.getJSONObject(i).getString("locURL");

                  }
                  if (!campaigns.getJSONObject(i).isNull("locImg"))
                  {
                    CampaignImg = campaigns.getJSONObject(i).getString("locImg");

                  }
                  if (!campaigns.getJSONObject(i).isNull("locTerms"))
                  {
                    CampaignTerms = campaigns.getJSONObject(i).getString("locTerms");
                  }

                  ParticipateEnabled = campaigns.getJSONObject(i).getBoolean("ParticipateEnabled");
                  InfoEnabled = campaigns.getJSONObject(i).getBoolean("InfoEnabled");
                  TermsEnabled = campaigns.getJSONObject(i).getBoolean("TermsEnabled");
                  ShareEnabled = campaigns.getJSONObject(i).getBoolean("ShareEnabled");
                  InviteEnabled = campaigns.getJSONObject(i).getBoolean("InviteEnabled");

                  if (!campaigns.getJSONObject(i).isNull("ShareText"))
                  {
                    ShareText = campaigns.getJSONObject(i).getString("ShareText");
                  }

                  if (!campaigns.getJSONObject(i).isNull("ShareLink"))
                  {
                    ShareLink = campaigns.getJSONObject(i).getString("ShareLink");
                  }

                  // A localized share text or link overrides the plain one. Both start as "" so
                  // the campaign never gets null for them.
                  if (!campaigns.getJSONObject(i).isNull("locShareText"))
                  {
                    ShareText = campaigns.getJSONObject(i).getString("locShareText");
                  }

                  if (!campaigns.getJSONObject(i).isNull("locShareLink"))
                  {
                    ShareLink = campaigns.getJSONObject(i).getString("locShareLink");
                  }

                  // Sex, age and user-group flags are never set to false here, so those targets do
                  // not filter campaigns.
                  Boolean valid_group_id = true;
                  Boolean valid_sex = true;
                  Boolean valid_age = true;
                  Boolean valid_loc = true;
                  Boolean valid_usergroup = true;
                  Boolean valid_userrank = true;

                  if (TargetGroupID != -999)
                  {
                    // The match is on the decimal string: 12 matches a resource of "12", but not
                    // "012".
                    if (String.format(Locale.US, "%d", TargetGroupID).equals(getResources().getString(R.string.group_id)))
                    {
                      valid_group_id = true;
                    }
                    else
                    {
                      valid_group_id = false;
                      Log.e("", "not valid_group_id: " + TargetGroupID);
                    }
                  }

                  Log.e("", "TargetLocationLng: " + TargetLocationLng + " TargetLocationLat: " + TargetLocationLat + " TargetLocationDistMeters: " + TargetLocationDistMeters);
                  // Location targeting applies only when longitude, latitude and distance are all
                  // set. A value of -1 in any of them turns the check off for that campaign.
                  if (TargetLocationLng != -1 && TargetLocationLat != -1 && TargetLocationDistMeters != -1)
                  {
                    // A location-targeted campaign is dropped when no address is known or the
                    // result list is empty. It is never shown by default.
                    if (current_address_results != null)
                    {
                      if (current_address_results.size() > 0)
                      {
                        Address adr = current_address_results.get(0);
                        double lon = adr.getLongitude();
                        double lat = adr.getLatitude();
                        Log.e("", "lon: " + lon + " lat: " + lat + " called from side bar");

                        // The area test is a box, not a circle: half-height is distance / 111120 m
                        // per degree of latitude, half-width is distance / (111319.9 m ×
                        // cos(target latitude)). Example: 500 m at latitude 60 gives 500 / 111120
                        // ≈ 0.0045° of latitude and 500 / 55660 ≈ 0.0090° of longitude. Box
                        // corners lie about 1.41 × the distance from the target.
                        double deltaLat = TargetLocationDistMeters / 111120.0;//meters per degree of latitude
                        //meters per degree of longitude at the target latitude
                        double degreesAtLat = 111319.900 * Math.cos(Math.toRadians(TargetLocationLat));
                        double deltaLon;
                        if (degreesAtLat != 0)
                        {
                          deltaLon = TargetLocationDistMeters / degreesAtLat;
                        }
                        else
                        {
                          // If the metres per degree come out as exactly zero, the half-width is
                          // almost nothing, so the user's longitude must match the target's nearly
                          // exactly.
                          deltaLon = 1e-22;
                        }

                        double lat_min = TargetLocationLat - deltaLat;
                        double lat_max = TargetLocationLat + deltaLat;
                        double lon_min = TargetLocationLng - deltaLon;
                        double lon_max = TargetLocationLng + deltaLon;

                        Log.e("", " lat_min: " + lat_min + " lon_min: " + lon_min);
                        Log.e("", " lat_max: " + lat_max + " lon_max: " + lon_max);

                        if (lat >= lat_min && lat <= lat_max && lon >= lon_min && lon <= lon_max)
                        {
                          valid_loc = true;
                        }
                        else
                        {
                          valid_loc = false;
                        }
                      }
                      else//current_address_results.size() > 0
                      {
                        valid_loc = false;
                      }
                    }
                    else//current_address_results != null
                    {
                      valid_loc = false;
                    }
                  }

                  if (TargetUserRank != -1)
                  {
                    // The rank comes from the same response, set above before the loop.
                    if (String.format(Locale.US, "%d", TargetUserRank).equals(user_rank.getRank_id().toString()))
                    {
                      valid_userrank = true;
                    }
                    else
                    {
                      valid_userrank = false;
                      Log.e("", "not valid_userrank: " + TargetUserRank);
                    }
                  }

                  if (!active)
                  {
                    Log.e("", "not active: " + active);
                  }

                  // Showing on the first screen is required in addition to the targeting checks.
                  if (active && valid_group_id && valid_sex && valid_age && valid_loc && valid_usergroup && valid_userrank && ShowOnFirstScreen)
                  {
                    Campaign campaign = new Campaign(
                            CampaignID,
                            ShowOnFirstScreen,
                            CampaignName,
                            date_start,
                            date_end,
                            active,
                            CampaignURL,
                            CampaignImg,
                            CampaignTerms,
                            CampaignType,
                            TargetGroupID,
                            TargetSex,
                            TargetAgeGroup,
                            TargetLocationLng,
                            TargetLocationLat,
                            TargetLocationDistMeters,
                            TargetUsserGroup,
                            TargetUserRank,

                            pointsToActivate,
                            pointsCost,
                            MultiClaimMaxCount,
                            claims,

                            ParticipateEnabled,
                            InfoEnabled,
                            TermsEnabled,
                            ShareEnabled,
                            InviteEnabled,

                            ShareText,
                            ShareLink
                    );
                    campaigns_list.add(campaign);
                  }
                  else
                  {
                    Log.e("", "not all valid: " + "active: " + active + " valid_group_id :" + valid_group_id + " valid_sex :" + valid_sex + " valid_age :" + valid_age + " valid_loc :" + valid_loc + " valid_usergroup :" + valid_usergroup + " valid_userrank :" + valid_userrank + " ShowOnFirstScreen :" + ShowOnFirstScreen);
                  }
                }
                if (campaigns_list.size() > 0)
                {
                  // Only one campaign is offered: the last one that matched, in response order.
                  Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);

                  // 1 is passed through as the dialog's third argument.
                  CampaignDialogFragment campaignDialog = CampaignDialogFragment.newInstance(campaign, user_rank, 1);
                  int theme = R.style.full_screen_dialog;
                  campaignDialog.setStyle(DialogFragment.STYLE_NORMAL, theme);

                  String campaign_id = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                  String visited_campaign_id = VisitedCampaign.visited_campaign(getActivity(), campaign_id);
                  // The dialog appears only for a campaign never recorded as visited (empty
                  // string) that also has no claims. Otherwise the reasons are just logged.
                  if ((visited_campaign_id.equals("")) && (campaign.getClaims().length() == 0))
                  {
                    Log.e("", "not visited " + campaign_id);
                    campaignDialog.show(getFragmentManager(), "campaign_dialog_fragment");
                  }
                  else
                  {
                    Log.e("", "visited " + campaign_id);
                    if (!visited_campaign_id.equals(""))
                    {
                      Log.e("", "already visited");
                    }
                    if (campaign.getClaims().length() != 0)
                    {
                      Log.e("", "already claimed");
                    }
                  }
                }
              }
              catch (JSONException e)
              {
                e.printStackTrace();
              }

              break;
            default:
              Log.e("", "ERROR");
              break;
          }
        }//end on response
      }, new Response.ErrorListener()
      {
        @Override
        public void onErrorResponse(VolleyError error)
        {
          Log.e("", "ERROR");

          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                  .setTitle(getResources().getString(R.string.alert))
                  .setMessage(getResources().getString(R.string.service_unavailable))
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                  });

          // The alert cannot be dismissed by back or an outside tap, only by its button.
          AlertDialog ad = dialog.setCancelable(false).create();
          ad.show();
        }
      });
      // The shared static queue must be created before this method runs.
      queue_request.add(campaignsRequest);
    }
  }

  boolean getting_taxi_positions;

  public void showCallOutLoaderGettingTaxiPositions()
  {
    // The flag is set before time_to_nearest_taxi() runs, so that call sees true.
    getting_taxi_positions = true;
    time_to_nearest_taxi();
  }

  public void hideCallOutLoaderGettingTaxiPositions()
  {
    // The flag is cleared before time_to_nearest_taxi() runs, so that call sees false.
    getting_taxi_positions = false;
    time_to_nearest_taxi();
  }

}
