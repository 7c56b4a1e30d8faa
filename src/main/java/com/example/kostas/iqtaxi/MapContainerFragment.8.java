package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import misc.JsonParamsToString;
import misc.RandomNumber;

import objects.CallResult;
import objects.Taxi;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment {

    //views
    LinearLayout call_results_container;
    ListView call_results_list;
    ProgressBar coming_taxis_progressBar;
    ArrayList<CallResult> call_results_data;

    //other
    SharedPreferences shared_preferences;
    ComingTaxisAdapter coming_taxis_adapter;
    static FragmentManager temp_fragment_manager;
    GoogleMap map;
    ArrayList<Taxi> coming_taxi_array_list;
    /**
     * Holds the taxi numbers already announced, so each taxi triggers at most one arrival
     * notification.
     */
    ArrayList<String> coming_taxis_arrivated;
    /**
     * Public static, but indexed in step with the instance lists below.
     */
    public static ArrayList<String> call_res_taxi_no;
    ArrayList<String> call_res_plate_no, call_res_taxi_type;
    ArrayList<Integer> call_res_call_id;
    String  call_id;
    public static RequestQueue queue_request;

    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    protected Timer geocodeTimer;
    Marker marker_for_est_time_info;


    /**
     * Rebuilds the coming-taxis list from scratch on each update, fires an arrival notification
     * for any taxi within range, and completes the call when every taxi is finished.
     */
    public void update_coming_taxis_list() {

        coming_taxis_progressBar.setVisibility(View.GONE);
        // Cleared first so that repeated updates replace the rows instead of appending duplicates.
        call_results_data.clear();

        // The call_res_* lists and coming_taxi_array_list are parallel and indexed together, so
        // index i must describe the same taxi in all of them. When the sizes differ, no rows are
        // built, the list stays empty and the completion check below is skipped.
        if (call_res_taxi_no.size() == coming_taxi_array_list.size()) {

            for (int i = 0; i < call_res_taxi_no.size(); i++) {
                Taxi coming_taxi = coming_taxi_array_list.get(i);
                // Pick-up coordinates are stored as integers in millionths of a degree, e.g.
                // 37983810 / 10^6 = 37.98381 degrees.
                double me_lat = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
                double me_lng = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);
                double taxi_lat = coming_taxi.getLast_coordinate().latitude;
                double taxi_lng = coming_taxi.getLast_coordinate().longitude;

                Location me = new Location("");
                me.setLatitude(me_lat);
                me.setLongitude(me_lng);

                Location taxi = new Location("");
                taxi.setLatitude(taxi_lat);
                taxi.setLongitude(taxi_lng);

                float distanceInMeters = me.distanceTo(taxi);
                Integer val = Math.round(distanceInMeters);

                Log.e("switch_to_app_cust_dist",
                        "switch_to_app_cust_dist: " + ServerSettingHandler.switch_to_app_cust_dist(getActivity()).toString());
                // notify once the taxi is within the server-configured distance
                if (distanceInMeters <= ServerSettingHandler.switch_to_app_cust_dist(getActivity())) {
                    // Repeated updates re-enter here while the taxi stays close.
                    // taxi_arrived_notification skips taxi numbers it has already notified.
                    taxi_arrived_notification(call_res_taxi_no.get(i));
                }
                final String distance_string;
                // Any stored metric containing a "k" in any case selects kilometers; every other
                // value selects miles.
                if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                    float distanceInKms = distanceInMeters / 1000;
                    distance_string = String.format(Locale.US, "%.2f %s", distanceInKms,
                            getResources().getString(R.string.kilometers));
                } else {
                    // For example, 2500 m → 2.5 km → 2.5 × 0.621371 ≈ 1.55 mi. Locale.US keeps the
                    // decimal separator as '.' regardless of the device locale.
                    float distanceInMiles = (distanceInMeters / 1000) * 0.621371f;
                    distance_string = String.format(Locale.US, "%.2f %s", distanceInMiles,
                            getResources().getString(R.string.miles));
                }

                CallResult callResult = new CallResult(call_res_taxi_no.get(i),
                        call_res_plate_no.get(i), call_res_taxi_type.get(i),
                        distance_string, coming_taxi.getTaxi_status(), call_res_call_id.get(i).toString());
                call_results_data.add(callResult);
            }
        }

        if (call_results_data.size() > 0) {
            // A new adapter is created on every update instead of refreshing the existing one.
            coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data);
            call_results_list.setAdapter(coming_taxis_adapter);
            call_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("", "Coming List: zoom on taxi currently disabled");
                    if (coming_taxi_array_list.size() >= position) {
                        Taxi coming_taxi = coming_taxi_array_list.get(position);
                        map.animateCamera(CameraUpdateFactory.newLatLng(coming_taxi.getLast_coordinate()));
                    }
                }
            });
            // complete the call once every coming taxi is boarding or faulted
            int boarding_or_fault = boarding_or_fault();
            Log.i("", "boarding_or_fault: " + boarding_or_fault);
            Log.i("", "coming_taxi_array_list size: " + coming_taxi_array_list.size());
            // The nonzero check keeps an empty taxi list from counting as "all done". The call
            // completes only when every coming taxi has status 3 or 254.
            if (boarding_or_fault == coming_taxi_array_list.size() &&
                    boarding_or_fault != 0) {
                Log.i("", "All are boarding_or_fault all");
                complete_call_mode();
            }
        }
    }

    /**
     * Counts coming taxis whose status is 3 or 254; update_coming_taxis_list compares this count
     * against the list size.
     */
    public int boarding_or_fault() {
        int num = 0;
        for (Taxi taxi : coming_taxi_array_list) {
            Log.i("", "taxi_status: " + taxi.getTaxi_status());
            if (taxi.getTaxi_status().equals(3) || taxi.getTaxi_status().equals(254))
                num++;
        }
        return num;
    }

    /**
     * Posts at most one arrival notification per taxi number, tracked in coming_taxis_arrivated.
     */
    public void taxi_arrived_notification(String taxi_no) {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_taxi);
        if (!coming_taxis_arrivated.contains(taxi_no)) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.iq_white)
                            .setContentTitle(getString(R.string.taxi_has_arrived_local))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(
                                            String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no)
                                    ))
                            .setContentText(String.format(Locale.US, getString(R.string.taxi_has_arrived_local_number), taxi_no))
                            .setLargeIcon(bitmap);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
            NotificationManager mNotificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification id is not fixed. A fixed id would make each new notification
            // replace the previous one, while an id that happens to repeat still replaces the
            // earlier notification.
            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            coming_taxis_arrivated.add(taxi_no);
        }

    }

    /**
     * There is no deduplication here: every call posts a new notification.
     */
    public void won_points_notification(String point_won) {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.side_bar_campaigns);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getActivity())
                        .setSmallIcon(R.drawable.iq_white)
                        .setContentTitle(getString(R.string.congratulations_text))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(
                                        String.format(Locale.US, getString(R.string.won_number_of_points), point_won)
                                ))
                        .setContentText(String.format(Locale.US, getString(R.string.won_number_of_points), point_won))
                        .setLargeIcon(bitmap);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        Intent open_map_intent = new Intent(getActivity(), MapActivity.class);
        // With SINGLE_TOP, an existing MapActivity at the top of the stack receives the intent
        // through onNewIntent instead of a new instance being created.
        open_map_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open_map_intent.setAction(Intent.ACTION_MAIN);
        open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The campaigns_list type is the only thing distinguishing this intent from a normal
        // launcher start.
        open_map_intent.setType("campaigns_list");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every points notification share one
        // PendingIntent, which is updated to the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, open_map_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());


    }

    public void cancel_call(final int who_canceled) {


        // Clears the saved killed-call record before the request is sent, so it stays cleared even
        // when the server refuses the cancellation or the request fails.
        save_empty_killed_call();

        String clientcallid =
                shared_preferences.getString("clientcallid", "");

        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cc");
            params.put("calltype", "call");
            params.put("CallID", call_id);
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((params != null ? params.toString() : null) != null) {
            // Turns the first '&' into '?' to start the query string, e.g. "&tp=cc&calltype=call"
            // becomes "?tp=cc&calltype=call". If the converted string has no leading '&', the
            // first separator between pairs becomes '?' instead.
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    getResources().getString(R.string.postfix_url));

            String url = web_server_url;

            // Append parameters to URL
            url = url + stringParams;

            // the query string carries the user token, so only the base URL is logged
            Log.e("", "Cancel Call URL: " + web_server_url);

            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Cancel Call", "Response from Cancel Call: " + response);

                            // Success is any response containing "OK" anywhere in its text.
                            // Anything else is treated as a refusal and leaves the map state
                            // untouched.
                            boolean status = response.contains("OK");
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());

                            if (status) {
                                // Values other than 0 and 2 take the default branch and get only
                                // the reset below.
                                switch (who_canceled) {
                                    case 0: // by me
                                        Log.e("", "Call canceled by me");
                                        break;
                                    case 2: // no taxi was found, offer to repeat the call
                                        builder.setTitle(getResources().getString(R.string.no_taxis_found))
                                                .setMessage(getResources().getString(R.string.repeat_call_msg))
                                                .setNegativeButton(getResources().getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Log.e("", "clicked no repeat");
                                                            }
                                                        })
                                                .setPositiveButton(getResources().getString(R.string.yes),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                change_to_waiting_taxi_mode();
                                                            }
                                                        })
                                                .setCancelable(false)
                                                .create()
                                                .show();
                                        break;
                                    default:
                                        break;
                                }
                                // show() does not block, so the map is cleared and default mode
                                // restored before the user answers the dialog; a "yes" therefore
                                // starts waiting mode again from the default state.
                                map.clear();
                                restore_to_default_mode();
                            } else {
                                Log.e("", "Couldn't cancel call " + call_id);
                            }

                            // Hides the results container whether the cancellation succeeded or
                            // not.
                            if (call_results_container.getVisibility() == View.VISIBLE)
                                call_results_container.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error leaves the map and call state as they were and shows
                            // only a toast.
                            Log.e("Cancel Call", "Error Response when Cancelling Call: " + error);
                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    });

            stringRequest.setTag("cancel_call");
            // queue_request is static and must already be created before this runs. The tag lets
            // pending cancel requests be dropped together with cancelAll("cancel_call").
            queue_request.add(stringRequest);
        }
    }

    /**
     * Static, so it works from a passed context instead of the fragment. The context must be able
     * to host an AlertDialog, which means an Activity context.
     */
    public static void cancel_taxi(final Context context, final String taxi_id) {

        // Clears the killed-call id and time before the request, so a failed cancellation leaves
        // no record behind either.
        CallUnexpectedKilled.save_killed_call_id(context, "");
        CallUnexpectedKilled.save_killed_time(context, 0L);

        String clientcallid =
                PreferenceManager.getDefaultSharedPreferences(context).getString("clientcallid", "");

        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cc");
            params.put("calltype", "call");
            // The taxi_id argument is sent as the CallID parameter.
            params.put("CallID", taxi_id);
            params.put("token", Uri.encode(UserProfileHandler.token(context)));
            params.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ((params != null ? params.toString() : null) != null) {
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(context),
                    context.getResources().getString(R.string.postfix_url));

            String url = web_server_url;

            // Append parameters to URL
            url = url + stringParams;

            // the query string carries the user token, so only the base URL is logged
            Log.e("", "Cancel Taxi URL: " + web_server_url);

            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Cancel Call", "Response from Cancel Call: " + response);

                            boolean status = response.contains("OK");
                            AlertDialog.Builder builder;
                            if (status) {
                                builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getResources().getString(R.string.call_canceled))
                                        .setMessage(context.getString(R.string.call_canceled))
                                        .setNegativeButton(context.getResources().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            } else {
                                Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                Log.e("", "Couldn't cancel taxi " + taxi_id);
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Cancel Call", "Error Response when Cancelling Call: " + error);
                            Toast.makeText(context, context.getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    });

            stringRequest.setTag("cancel_taxi");
            // Tagged separately from cancel_call so the two kinds of request can be cancelled
            // independently.
            queue_request.add(stringRequest);
        }
    }

    /**
     * Relies on the static temp_fragment_manager having been assigned before this is called.
     */
    public static void send_message_to_driver(String taxi_no, String taxi_call_id, String msgCateg) {
        // open the message-to-driver dialog
        Bundle taxi_no_bundle = new Bundle();
        taxi_no_bundle.putString("taxi_no", taxi_no);
        taxi_no_bundle.putString("taxi_call_id", taxi_call_id);
        taxi_no_bundle.putString("msgCateg", msgCateg);

        DialogFragment dialogFragment = new MessageToDriverDialogFragment();
        dialogFragment.setArguments(taxi_no_bundle);
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.full_screen_dialog);
        dialogFragment.show(temp_fragment_manager, "message_to_driver_dialog");

    }

    public void change_position_of_my_location_button(Fragment mapFragment) {
        View mapView = mapFragment.getView();
        if (mapView != null) {
            View btnMyLocation = ((View) mapView.findViewById(1).getParent()).findViewById(2);
            // move the button to the bottom of its parent
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                    btnMyLocation.getLayoutParams();
            // The top rule must be removed, or RelativeLayout would apply both the top and bottom
            // alignment. The 150 bottom margin is in raw pixels.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 0, 150);
        }

    }

    public Bitmap drawTextToBitmap(Context gContext,
                                   int gResId,
                                   String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap =
                BitmapFactory.decodeResource(resources, gResId);

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        int resID = R.color.yellow;
        // The color comes from the fragment's resources, not gContext, so the fragment must be
        // attached when this runs.
        paint.setColor(getResources().getColor(resID));
        // text size in pixels
        paint.setTextSize((int) (20 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text centered horizontally, 50 px below the vertical center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // y is the text baseline. For example, a 200×300 bitmap with 80×20 text bounds gives x =
        // 60 and y = 160 + 50 = 210. The 50 offset is not scaled by density.
        int y = (bitmap.getHeight() + bounds.height()) / 2 + 50;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    private void check_gps_enabled_or_not() {
        final LocationManager manager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider is checked, so the prompt appears even when network location is
        // enabled.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            buildAlertMessageNoGps();
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.disabled_gps))
                .setTitle(getResources().getString(R.string.alert))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getActivity().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(getActivity().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Debounces geocoding so that it runs only 750 ms after the last camera move. Each call drops
     * the pending timer and any running task before scheduling a new one.
     */
    public void new_update_address_text_after_delay(final CameraPosition position) {
        // Cancel previous geocoder requests.
        if (geocodeMarkerTask != null) {
            // A cancelled AsyncTask delivers its result to onCancelled instead of onPostExecute,
            // so a slow earlier geocode cannot overwrite the address for the newer camera
            // position.
            geocodeMarkerTask.cancel(true);
        }

        if (geocodeTimer != null) {
            geocodeTimer.cancel();
            // Remove all cancelled tasks from the timer.
            geocodeTimer.purge();
        }

        // remove the street address marker
        if (marker_for_est_time_info != null)
            marker_for_est_time_info.remove();

        // Start a new timer to launch the geocoder task in 0,75 second
        geocodeTimer = new Timer();
        geocodeTimer.schedule(new TimerTask() {
            public void run() {
                // Have to run the task on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        geocodeMarkerTask = new geocodeMarker();
                        geocodeMarkerTask.execute(position.target);
                    }
                });
            }
            // delay in ms
        }, 750);
    }
}
