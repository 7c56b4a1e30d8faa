package com.example.kostas.iqtaxi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import misc.JsonParamsToString;
import misc.PolylineTools;
import objects.Taxi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that polls nearby taxis and, during a call, the positions of the taxis coming to
 * the pick-up point.
 */
public class MapContainerFragment extends Fragment {


    public static RequestQueue queue_request;
    GoogleMap map;
    public static ProgressDialog loader;

    /**
     * Taxi numbers, call ids and driver ids of the call result, kept in the same order.
     */
    public static ArrayList<String> call_res_taxi_no;
    ArrayList<Integer> call_res_call_id;
    ArrayList<Integer> call_res_driver_id;
    /**
     * Coming taxis that currently have a marker on the map.
     */
    ArrayList<Taxi> coming_taxi_array_list;
    /**
     * Rebuilt from each positions response and then merged into coming_taxi_array_list.
     */
    ArrayList<Taxi> coming_taxi_array_list_new;
    Boolean finished_get_taxi_positions;
    Integer getting_taxi_positions_counter;
    int finished_coming_animations_counter;
    SharedPreferences shared_preferences;
    Boolean active_taxi_handler;
    Boolean finished_showing_taxis;
    Boolean active_taxi_positions_handler;
    /**
     * Start of the retry window checked by get_call_results_again.
     */
    long call_result_millisecs;



    public void get_call_results_again(String taxi_num_temp){

        long now_time_millisecs = System.currentTimeMillis();
        // cancelCallTimeout is in seconds and the elapsed time in milliseconds, so a timeout of 60
        // allows retries for 60000 ms after call_result_millisecs.
        if (now_time_millisecs - call_result_millisecs <= (ServerSettingHandler.cancelCallTimeout(getActivity()) * 1000)) {

            long dif = (now_time_millisecs - call_result_millisecs) / 1000;
            Log.e("", "Difference: " + dif);

            get_call_results(taxi_num_temp);
        } else {
            // Past the timeout the search is given up: the loader closes, the call is cancelled
            // with code 2 and the default mode is restored.
            hide_problem_connection();
            Log.e("","Not anymore");
            loader.setTitle("No Taxi Available");
            loader.dismiss();
            cancel_call(2);
            restore_to_default_mode();
        }
    }

    Handler get_near_by_handler;
    public void get_near_by_interval() {

        Log.e("", "entered1");

        // active_taxi_handler must be set before this is called; when false no polling is started.
        if (active_taxi_handler) {

            Log.e("", "entered2");

            get_near_by_handler.postDelayed(new Runnable() {

                private long time = 0;

                @Override
                public void run() {
                    // The preference is read on every tick; once "get_taxis_flag" is false the
                    // runnable does not post itself again and polling stops.
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);

                    Log.e("", "entered3");

                    if (active_taxi_handler) {
                        Log.e("", "entered4");

                        // This count is only used in the log.
                        time += 1000;

                        Log.d("TimerExample", "Getting near_by_taxis... " + time);

                        // A new nearby request starts only after the previous one has been shown,
                        // so requests never overlap.
                        if (finished_showing_taxis) {

                            Log.e("", "entered5");

                            finished_showing_taxis = false;
                            get_nearby_taxis();
                        }

                        get_near_by_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_nearby_taxis));
                    }
                }
            }, getResources().getInteger(R.integer.refresh_nearby_taxis));
        }
    }




    Handler taxi_positions_handler;
    public void get_coming_taxis(){

        finished_get_taxi_positions = false;

        String car_ids_string = "";
        String call_ids_string = "";
        String driver_ids_string = "";
        // call_res_taxi_no, call_res_call_id and call_res_driver_id are read with the same index,
        // so the other two must be at least as long as the first. Two taxis "12","34" with call
        // ids 5,7 give "12,34" and "5,7".
        for(int i=0;i<call_res_taxi_no.size();++i){
            car_ids_string +=call_res_taxi_no.get(i);
            if (i<call_res_taxi_no.size()-1){
                car_ids_string +=",";
            }

            call_ids_string += String.valueOf(call_res_call_id.get(i));
            if (i<call_res_call_id.size()-1){
                call_ids_string +=",";
            }

            driver_ids_string += String.valueOf(call_res_driver_id.get(i));
            if (i<call_res_driver_id.size()-1){
                driver_ids_string +=",";
            }

        }

        // With no taxi numbers no request is sent.
        if(!car_ids_string.isEmpty()) {

            // Sent as "dcc", this number grows by one per request and is reset to 0 only by
            // get_coming_taxis_interval.
            getting_taxi_positions_counter += 1;

            String templong = "";
            try {
                if(CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null ){
                    templong = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String templat = "";
            try {
                if(CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null ){
                    templat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String clientcallid = shared_preferences.getString("clientcallid", "");

            JSONObject params = new JSONObject();
            try {
                params.put("tp", "gp_json");
                params.put("calltype", "call");

                params.put("taxi", car_ids_string);

                // posx carries the longitude and posy the latitude; either stays "" when the call
                // data lacks it.
                params.put("posx", templong);
                params.put("posy", templat);

                params.put("dcc", String.valueOf(getting_taxi_positions_counter));

                // Token and clientcallid are URI-encoded because the parameters end up in the
                // query string of a GET URL.
                params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

                params.put("CallID", call_ids_string);
                params.put("drvIDs", driver_ids_string);
                params.put("clientcallid", Uri.encode(clientcallid));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (params.toString() != null) {

                // The first "&" is turned into "?" so the parameters start the query part when
                // appended to the server URL.
                String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));

                String url = web_server_url;
                url += stringParams;


                Log.e("", "Get Positions URL: " + url);

                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("", "Response of positions of coming: " + response);

                        hide_problem_connection();

                        Boolean result_bool = false;
                        Boolean call_status_bool = false;

                        try {
                            if (response.has("result")) {
                                String result_string = response.getString("result");

                                if (result_string.contains("OK")) {
                                    result_bool = true;
                                }
                            }

                            // callStatus is only looked at when result is OK; both must contain
                            // "OK" for the taxis to be read.
                            if (result_bool) {
                                // If it has result and the result is OK, check if it has callStatus if Ok
                                if (response.has("callStatus")) {
                                    String callStatus_string = response.getString("callStatus");

                                    if (callStatus_string.contains("OK")) {
                                        call_status_bool = true;
                                    }
                                }
                            }

                            if (result_bool && call_status_bool) {

                                coming_taxi_array_list_new.clear();

                                JSONArray coming_taxis = response.getJSONArray("taxis");

                                if (coming_taxis.length() > 0) {

                                    for (int i = 0; i < coming_taxis.length(); i++) {

                                        JSONObject coming_taxi_i = coming_taxis.getJSONObject(i);

                                        String taxi_taxino = coming_taxi_i.getString("taxino");
                                        Integer taxi_lat = coming_taxi_i.getInt("lat");
                                        Integer taxi_lng = coming_taxi_i.getInt("lng");
                                        Integer taxi_orient = coming_taxi_i.getInt("orient");
                                        String taxi_date = coming_taxi_i.getString("date");
                                        Integer taxi_callStatus = coming_taxi_i.getInt("callStatus");
                                        Integer taxi_taxiStatus = coming_taxi_i.getInt("taxiStatus");

                                        String polyline_string = null;
                                        Polyline taxi_polyline = null;

                                        if (coming_taxi_i.has("poly")) {

                                            polyline_string = coming_taxi_i.getString("poly");

                                            List<LatLng> poly = PolylineTools.Decode(polyline_string);

                                            PolylineOptions polylineOptions = new PolylineOptions();

                                            for (LatLng lat_lng_i : poly) {
                                                LatLng gLng;
                                                gLng = new LatLng(lat_lng_i.latitude, lat_lng_i.longitude);
                                                polylineOptions.add(gLng);
                                            }

                                            taxi_polyline = map.addPolyline(polylineOptions);
                                            // Width 0 keeps the route invisible; the polyline only
                                            // carries the points the coming marker is animated
                                            // along.
                                            taxi_polyline.setWidth(0);

                                            Log.e("", "poly: " + polyline_string);
                                        }

                                        Long linux_time = null;
                                        if (coming_taxi_i.has("linuxTime")) {
                                            linux_time = coming_taxi_i.getLong("linuxTime");
                                        }

                                        Boolean valid_position = false;
                                        if (coming_taxi_i.has("valid")) {
                                            valid_position = coming_taxi_i.getBoolean("valid");
                                        }

                                        LatLng last_lat_lng = null;

                                        if (valid_position) {
                                            // Positions arrive as integer microdegrees, so
                                            // 37983810 becomes 37.98381; only a valid position
                                            // produces last_lat_lng, otherwise it stays null.
                                            double lat = taxi_lat;
                                            double lng = taxi_lng;
                                            lat = lat / (Math.pow(10, 6));
                                            lng = lng / (Math.pow(10, 6));

                                            last_lat_lng = new LatLng(lat, lng);
                                        }

                                        Taxi coming_taxi_new = new Taxi(taxi_taxino, taxi_lat, taxi_lng, taxi_orient, taxi_date, null, null, null, linux_time, valid_position, polyline_string, taxi_polyline, last_lat_lng, null, taxi_callStatus, taxi_taxiStatus);

                                        coming_taxi_array_list_new.add(coming_taxi_new);

                                    }

                                    showComingTaxisOnMap(coming_taxi_array_list_new);

                                } else {

                                    // An empty taxis array still ends this round, so the next
                                    // timer tick can fetch again.
                                    finished_get_taxi_positions=true;
                                    Log.e("", "Can not locate vehycle.");

                                    Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.can_not_locate_vehycle),
                                            Toast.LENGTH_SHORT).show();

                                }

                            } else {

                                Log.e("", "Either Result or callStatus not OK");

                                // A failed result only clears the map and shows a notice; a failed
                                // callStatus may offer to wait for another taxi.
                                if (!result_bool) {

                                    map.clear();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getResources().getString(R.string.notice))
                                            .setMessage(getResources().getText(R.string.can_not_locate_vehycle))
                                            .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            }).setCancelable(false).create().show();

                                } else {

                                    map.clear();

                                    // The killed call id is read here, before
                                    // save_empty_killed_call runs below; an empty id shows no
                                    // dialog.
                                    String temp_killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());

                                    if (!temp_killed_call_id.equals("")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getResources().getString(R.string.call_canceled))
                                                .setMessage(getResources().getString(R.string.call_canceled_by_driver))
                                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Log.e("", "Clicked NO");
                                                    }
                                                }).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Log.e("", "Clicked YES");

                                                        change_to_waiting_taxi_mode();

                                                    }
                                                }).setCancelable(false).create().show();
                                    }

                                }

                                // Both failure cases end the current call and return the screen to
                                // its default mode.
                                save_empty_killed_call();

                                restore_to_default_mode();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("IQTaxi", "Json parsing error for gp_json");

                            // A parse failure is treated like a connection problem and frees the
                            // next timer tick to retry.
                            show_problem_connection();

                            finished_get_taxi_positions = true;
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("", "Error of positions of coming: " + error);

                        show_problem_connection();

                        // Network errors also release the flag, so polling keeps going after a
                        // failed request.
                        finished_get_taxi_positions = true;
                    }

                });

                queue_request.add(req);

            }


        }
    }


    public void showComingTaxisOnMap(ArrayList<Taxi> taxis_new){

        // Remove unwanted taxis from map...
        ArrayList<Taxi> taxis_for_removal = new ArrayList<Taxi>();
        // Taxis no longer in the response are removed first, so only current ones keep markers.
        for (Taxi taxi : coming_taxi_array_list) {
            if ( getTaxiById(taxi.getTaxino(), taxis_new) == null){
                taxis_for_removal.add(taxi);
            }
        }
        removeTaxisFromMap(taxis_for_removal, 1);

        // Each taxi in the loop below adds to this counter, either when its animation ends or
        // right away when it is not animated.
        finished_coming_animations_counter=0;

        for(Taxi taxi_new:taxis_new){

            Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), coming_taxi_array_list);

            Boolean taxi_epoch_changed = false;

            Marker marker;

            if (taxi_from_taxis==null){

                taxi_from_taxis = taxi_new;

                taxi_epoch_changed = true;

                Polyline taxi_poly = taxi_from_taxis.getPolyline();

                List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();

                LatLng lat_lng_first;

                // A new marker starts at the first route point when there is one, else at the last
                // known coordinate.
                if (taxi_points.size() > 0) {
                    lat_lng_first = taxi_points.get(0);
                }else{
                    lat_lng_first = taxi_from_taxis.getLast_coordinate();
                }


                int coming_marker_height = (int)getResources().getDimension(R.dimen.coming_marker_height);
                Bitmap myBitmap = drawTextToBitmap(getActivity(), R.drawable.coming_taxi2x, taxi_from_taxis.getTaxino());
                marker = map.addMarker(new MarkerOptions().position(lat_lng_first).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(myBitmap, coming_marker_height, coming_marker_height, false))).anchor(0.5f, 0.5f));

                taxi_from_taxis.setMarker(marker);

                coming_taxi_array_list.add(taxi_from_taxis);
            }else{

                // A changed linuxTime marks a fresh fix from the server; only then is the marker
                // animated along the new route.
                if (taxi_from_taxis.getLinux_time().longValue() != taxi_new.getLinux_time().longValue()){
                    taxi_epoch_changed = true;
                }

                // Lat, lng and the last coordinate are kept from the previous fix unless the new
                // one is valid, so an invalid report never moves the marker.
                if(taxi_new.getValid()){
                    taxi_from_taxis.setLat(taxi_new.getLat());
                    taxi_from_taxis.setLng(taxi_new.getLng());
                    taxi_from_taxis.setLast_coordinate(taxi_new.getLast_coordinate());
                }

                taxi_from_taxis.setOrient(taxi_new.getOrient());
                taxi_from_taxis.setDate(taxi_new.getDate());
                taxi_from_taxis.setMask(taxi_new.getMask());
                taxi_from_taxis.setType(taxi_new.getType());
                taxi_from_taxis.setEst_time(taxi_new.getEst_time());
                taxi_from_taxis.setLinux_time(taxi_new.getLinux_time());
                taxi_from_taxis.setValid(taxi_new.getValid());

                // The old route is taken off the map before the new polyline replaces it,
                // otherwise each refresh would leave another route on the map.
                if (taxi_from_taxis.getPolyline() != null) {
                    taxi_from_taxis.getPolyline().getPoints().clear();
                    taxi_from_taxis.getPolyline().remove();
                }
                taxi_from_taxis.setPoly(taxi_new.getPoly());
                taxi_from_taxis.setPolyline(taxi_new.getPolyline());
                taxi_from_taxis.setCall_status(taxi_new.getCall_status());
                taxi_from_taxis.setTaxi_status(taxi_new.getTaxi_status());

                marker = taxi_from_taxis.getMarker();

                updateTaxiWithId(taxi_from_taxis, 1);
            }

            Polyline taxi_poly = taxi_from_taxis.getPolyline();

            if (taxi_from_taxis.getPolyline() != null) {

                List<LatLng> taxi_points = taxi_poly.getPoints();

                // Animation needs route points, a new fix and a valid position; every other case
                // jumps straight to the last coordinate and counts as finished at once.
                if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()){
                    animateMarker(marker, taxi_points, 0, false, 1);
                }
                else{
                    // NO ANIMATION
                    marker.setAlpha(0f);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(1f);

                    finished_coming_animations_counter+=1;
                    checkIsAllTaxisFinished(1);
                }

            }else{
                // NO ANIMATION
                marker.setAlpha(0f);
                marker.setPosition(taxi_from_taxis.getLast_coordinate());
                marker.setAlpha(1f);

                finished_coming_animations_counter+=1;
                checkIsAllTaxisFinished(1);
            }

        }


        if (coming_taxi_array_list.size()>0) {

            LatLngBounds.Builder builder_for_markers = new LatLngBounds.Builder();

            ArrayList<Marker> markers_list = new ArrayList<Marker>();

            // The pick-up point is stored in microdegrees like the taxi positions.
            double pick_up_lat = CallDataHandler.pick_up_lat_int(getActivity())/Math.pow(10,6);
            double pick_up_lng = CallDataHandler.pick_up_long_int(getActivity())/Math.pow(10,6);

            Bitmap flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);

            int flag_marker_height = (int)getResources().getDimension(R.dimen.flag_marker_height);

            Marker marker_flag = map.addMarker(new MarkerOptions().position(new LatLng(pick_up_lat, pick_up_lng)).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, flag_marker_height, flag_marker_height, false))).anchor(0.5f, 0.5f));

            for (Taxi taxi : coming_taxi_array_list) {

                markers_list.add(taxi.getMarker());
            }

            // The pick-up flag is included so the camera frames the taxis together with the
            // pick-up point.
            markers_list.add(marker_flag);

            for (Marker marker : markers_list) {
                builder_for_markers.include(marker.getPosition());
            }

            LatLngBounds bounds = builder_for_markers.build();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int x = size.x;
            int height = size.y;

            // Padding is one fifth of the screen height, e.g. 1920 px gives 384 px around the
            // bounds.
            int padding = height / 5;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.animateCamera(cu);

            update_coming_taxis_list();

        }

        checkIsAllTaxisFinished(1);

    }




    /**
     * The request counter restarts at 0 each time this polling loop is started.
     */
    public void get_coming_taxis_interval(){
        getting_taxi_positions_counter = 0;

        taxi_positions_handler.postDelayed(new Runnable() {

            private long time = 0;

            @Override
            public void run() {

                // Reading "get_taxi_positions_flag" on every tick lets a stored false stop the
                // loop, since the runnable is then not posted again.
                active_taxi_positions_handler = shared_preferences.getBoolean("get_taxi_positions_flag", true);

                if (active_taxi_positions_handler){

                    time += 1000;

                    // A new fetch is started only when the previous one has released the flag;
                    // otherwise this tick is skipped and the timer keeps running.
                    if (finished_get_taxi_positions){

                        finished_get_taxi_positions = false;

                        get_coming_taxis();
                    }else{
                        Log.e("", "Still getting coming taxis data");
                    }

                    taxi_positions_handler.postDelayed(this, getResources().getInteger(R.integer.refresh_coming_taxis));
                }


            }
        }, getResources().getInteger(R.integer.refresh_coming_taxis));
    }



}
