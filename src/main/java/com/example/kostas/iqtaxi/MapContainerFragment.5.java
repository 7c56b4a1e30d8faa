package com.example.kostas.iqtaxi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.util.ArrayList;
import java.util.Locale;
import objects.Taxi;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that hosts the map and switches the bottom bar and call panel between the idle,
 * waiting, taxis-coming and completed modes.
 */
public class MapContainerFragment extends Fragment{
    Button call_results_cancel;
    GoogleMap map;
    MapFragment mapFragment;
    View rootView;
    EditText map_search;
    ListView search_results_list;
    ArrayList<Taxi> taxi_array_list;
    LinearLayout call_results_container, complete_linear_button, completed_linear_top;
    TextView call_results_pickup_address;
    Location my_location_global;
    @SuppressWarnings("CanBeFinal")
    boolean moved_map;
    boolean approve_call_taxi;
    boolean call_button_when_info_clicked;
    @SuppressWarnings("FieldCanBeLocal")
    private Geocoder geocoder;
    Boolean map_is_loaded;
    ProgressBar coming_taxis_progressBar;
    /**
     * Static list of the taxi numbers in the current call. Each index matches the tag suffix of
     * its row in the call results.
     */
    public static ArrayList<String> call_res_taxi_no;
    Marker marker_for_est_time_info;
    SharedPreferences shared_preferences;
    private String selected_car_type;
    Boolean active_taxi_handler;
    public static ImageView bottom_bar_taxi;

    Boolean allow_center_map;
    Handler get_near_by_handler;
    Boolean active_taxi_positions_handler, finished_get_call_results, finished_get_taxi_positions;
    static public Button complete_call_pay;
    @SuppressWarnings("FieldCanBeLocal")
    public static ProgressDialog loader;
    long call_result_millisecs;
    Handler taxi_positions_handler;
    boolean getting_taxi_positions;
    String call_id;
    ImageView just_cub_in_button, iq_marker, bottom_bar_menu, bottom_bar_filter;
    RelativeLayout bottom_bar_cars, bottom_bar_main;
    LinearLayout type_selected_linear;
    /**
     * Estimated time to the nearest taxi in seconds. Integer.MAX_VALUE means none.
     */
    private Integer nearest_est_time;
    int occupied_taxis_counter;
    Boolean finished_showing_taxis;
    @Override
    public void onResume() {
        super.onResume();
        Log.e("IQTaxi", "MapContainer on Resume");

        // No call may be started from an info window left over from before the pause.
        approve_call_taxi = false;
        call_button_when_info_clicked = false;
        if (isGoogleMapsInstalled()) {
            allow_center_map = true;
            map = mapFragment.getMap();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            change_position_of_my_location_button(mapFragment);

            map.getUiSettings().setZoomControlsEnabled(false);

            geocoder = new Geocoder(getActivity());

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location my_location) {
                    my_location_global = my_location;
                    if (my_location_global != null) {
                        Log.e("", String.format(Locale.US,
                                "my location long-lat: %.6f %.6f",
                                my_location_global.getLongitude(), my_location_global.getLatitude()));
                    }

                    // While allow_center_map is true, every location update recenters the map.
                    if (allow_center_map) {
                        center_map_on_my_location(my_location);
                    }
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map_is_loaded = true;
                    if (ServerSettingHandler.campaignsEnabled(getActivity())) {
                        Log.e("", "Campaigns enabled");
                        get_first_screen_campaigns();
                    }
                    // An interrupted call is offered only while the search bar is visible, that
                    // is, when no call screen is showing. An empty id counts as no interrupted
                    // call.
                    if (map_search.getVisibility() == View.VISIBLE) {
                        String killed_call_id = CallUnexpectedKilled.killed_call_id(getActivity());
                        if (!killed_call_id.equals("")) {
                            ask_if_resume_killed_call(killed_call_id);
                        }
                    }
                    time_to_nearest_taxi();
                }
            });
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Camera moves that happen before the first load do not update the address
                    // text.
                    if (map_is_loaded) {
                        new_update_address_text_after_delay(cameraPosition);
                    }
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                boolean doNotMoveCameraToCenterMarker = true;
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the tap, so the map neither centers on the marker
                    // nor opens its info window by default.
                    return doNotMoveCameraToCenterMarker;
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on the map closes open search results and detaches their adapter.
                    if (search_results_list.getVisibility() == View.VISIBLE){
                        search_results_list.setAdapter(null);
                        search_results_list.setVisibility(View.GONE);
                    }
                }
            });

            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null here keeps the default window frame, with getInfoContents
                    // supplying the body. For any other marker both methods return null and the
                    // default window is used.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    View my_view = null;
                    if (marker.equals(marker_for_est_time_info)){
                        // Both call flags are cleared each time the window is rebuilt. They become
                        // true again only in the branch that shows a settled estimate, so a stale
                        // window cannot trigger a call.
                        approve_call_taxi = false;
                        call_button_when_info_clicked = false;
                        Log.e("","Called getInfoContents for marker_for_est_time_info");
                        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
                        my_view = inflater.inflate(R.layout.est_time_info_window, null);

                        RelativeLayout est_loader_relative = (RelativeLayout) my_view.findViewById(R.id.est_loader_relative);
                        ProgressBar bar = (ProgressBar) my_view.findViewById(R.id.est_loader);
                        LinearLayout est_title_sub_lin = (LinearLayout) my_view.findViewById(R.id.est_title_sub_lin);
                        TextView est_time_title = (TextView) my_view.findViewById(R.id.est_time_title);
                        TextView est_time_sub = (TextView) my_view.findViewById(R.id.est_time_sub);
                        RelativeLayout est_image_relative = (RelativeLayout) my_view.findViewById(R.id.est_image_relative);
                        ImageView est_time_image = (ImageView) my_view.findViewById(R.id.est_time_image);
                        TextView est_min_num = (TextView) my_view.findViewById(R.id.est_min_num);
                        TextView est_min_text = (TextView) my_view.findViewById(R.id.est_min_text);
                        ImageView est_time_arrow = (ImageView) my_view.findViewById(R.id.est_time_arrow);

                        Log.e("","time_to_nearest_taxi entered");
                        // Integer.MAX_VALUE in nearest_est_time means no estimate is available.
                        // change_to_waiting_taxi_mode sets it that way, and this branch is then
                        // skipped.
                        if ((taxi_array_list.size() > 0) && (nearest_est_time != Integer.MAX_VALUE) &&
                                (!map_search.getText().toString().equals(getResources().getText(R.string.no_address))) &&
                                (active_taxi_handler)) {
                            Log.e("","time_to_nearest_taxi 1");
                            final double time_in_minutes;
                            // nearest_est_time is treated as seconds. Under two minutes the value
                            // is rounded up, otherwise down. For example, 90 s gives 1.5, which
                            // becomes 2; 150 s gives 2.5, which also becomes 2; 30 s gives 0.5,
                            // which becomes 1.
                            time_in_minutes = ((double) nearest_est_time) / 60;
                            double time_in_minutes_rounded;
                            if (time_in_minutes < 2) {
                                time_in_minutes_rounded = Math.ceil(time_in_minutes);
                            } else {
                                time_in_minutes_rounded = Math.floor(time_in_minutes);
                            }
                            // Only an estimate of exactly 0 s reaches this point, because
                            // Math.ceil(0) stays 0. It is shown as 1 minute so the window never
                            // reads 0.
                            if (time_in_minutes_rounded == 0) {
                                time_in_minutes_rounded = 1;
                            }
                            String time_in_string = String.format(Locale.US, "%.0f", time_in_minutes_rounded);

                            // While the map is being moved or taxi positions are being fetched, a
                            // loading state is shown instead of a figure that may already be out
                            // of date.
                            if ((!moved_map) && (!getting_taxi_positions)) {
                                est_time_title.setText(getResources().getString(R.string.est_pickup_time));
                                est_time_sub.setText(getResources().getString(R.string.est_pickup_call_now));
                                est_min_num.setText(time_in_string);
                                est_min_text.setText(getResources().getString(R.string.min_text));
                                approve_call_taxi = true;
                                call_button_when_info_clicked = true;
                            }else {
                                est_time_title.setText(getResources().getString(R.string.loading_text));
                                est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG));
                                est_loader_relative.setVisibility(View.VISIBLE);
                                est_image_relative.setVisibility(View.GONE);
                                est_time_arrow.setVisibility(View.GONE);
                            }
                        }else if ((taxi_array_list.size() == 0) && (active_taxi_handler)){
                            Log.e("","time_to_nearest_taxi 2");
                            if ((!moved_map) && (!getting_taxi_positions)) {
                                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // These margins are raw pixels, not density-independent units.
                                lparam.setMargins(20, 20, 20, 20);
                                est_title_sub_lin.setLayoutParams(lparam);
                                est_time_title.setText(getResources().getString(R.string.no_taxis_found));
                                est_time_sub.setVisibility(View.GONE);
                                est_image_relative.setVisibility(View.GONE);
                                est_time_arrow.setVisibility(View.GONE);
                            }else {
                                est_time_title.setText(getResources().getString(R.string.loading_text));
                                est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG));
                                est_loader_relative.setVisibility(View.VISIBLE);
                                est_image_relative.setVisibility(View.GONE);
                                est_time_arrow.setVisibility(View.GONE);
                            }
                        }
                        else if ((occupied_taxis_counter == taxi_array_list.size()) && (occupied_taxis_counter != 0) &&
                                (active_taxi_handler)){
                            Log.e("","time_to_nearest_taxi 3");
                            if ((!moved_map) && (!getting_taxi_positions)) {
                                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lparam.setMargins(20, 20, 20, 20);
                                est_title_sub_lin.setLayoutParams(lparam);
                                est_time_title.setText(getResources().getString(R.string.no_taxis_found));
                                est_time_sub.setVisibility(View.GONE);
                                est_image_relative.setVisibility(View.GONE);
                                est_time_arrow.setVisibility(View.GONE);
                                approve_call_taxi = true;
                            }else {
                                est_time_title.setText(getResources().getString(R.string.loading_text));
                                est_time_sub.setText(getResources().getString(R.string.PROGRESS_DIALOG));
                                est_loader_relative.setVisibility(View.VISIBLE);
                                est_image_relative.setVisibility(View.GONE);
                                est_time_arrow.setVisibility(View.GONE);
                            }
                        }
                    }
                    return my_view;
                }
            });
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker){
                    // The window's click reuses the bottom taxi button's handler. It fires only
                    // for the estimate marker, and only when its last rendering allowed a call.
                    if ((marker.equals(marker_for_est_time_info)) && (call_button_when_info_clicked)) {
                        bottom_bar_taxi.performClick();
                    }
                }
            });
        }


    }

    @Override
    public void onPause(){
        super.onPause();
        Log.e("IQTaxi","MapContainer on Pause");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e("IQTaxi","MapContainer on DestroyView");

        // The flags are reset and every pending runnable is removed from both handlers, so no
        // scheduled poll runs against a destroyed view.
        finished_showing_taxis = false;
        finished_get_call_results = false;
        finished_get_taxi_positions = false;

        get_near_by_handler.removeCallbacksAndMessages(null);
        taxi_positions_handler.removeCallbacksAndMessages(null);
    }

    public void change_to_waiting_taxi_mode(){
        // The list and the estimate are reset so the info window drops any earlier estimate while
        // the new request runs.
        taxi_array_list.clear();
        nearest_est_time = Integer.MAX_VALUE;
        collapse(bottom_bar_cars, getActivity());
        iq_marker.setVisibility(View.GONE);
        bottom_bar_taxi.setEnabled(false);
        just_cub_in_button.setVisibility(View.INVISIBLE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        // For server_id 45 the filter controls are left visible in this mode.
        if (!getResources().getString(R.string.server_id).equals("45")) {
            if (selected_car_type.equals("")) {
                bottom_bar_filter.setVisibility(View.INVISIBLE);
            } else {
                type_selected_linear.setVisibility(View.INVISIBLE);
            }
        }
        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));

        map_search.setVisibility(View.VISIBLE);
        call_results_container.setVisibility(View.GONE);
        NavigationDrawerFragment.lock_unlock(1);

        request_taxis();
    }

    public void change_to_taxis_coming(){
        collapse(bottom_bar_cars, getActivity());
        // This closes the shared loader that resume_killed_call_mode opened while the request was
        // being sent.
        loader.dismiss();
        coming_taxis_progressBar.setVisibility(View.VISIBLE);
        bottom_bar_taxi.setEnabled(false);
        bottom_bar_taxi.setImageResource(R.drawable.bottom_bar_taxi_yellow_full);
        int newColor = getResources().getColor(R.color.black_bar);
        just_cub_in_button.setVisibility(View.VISIBLE);
        just_cub_in_button.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        just_cub_in_button.setColorFilter(newColor);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        if (selected_car_type.equals("")) {
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        }else{
            type_selected_linear.setVisibility(View.INVISIBLE);
        }
        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));
        map_search.setVisibility(View.GONE);
        call_results_container.setVisibility(View.VISIBLE);
        // The cancel control in call results appears only for server_id 45, and complete_call_mode
        // hides it again.
        if (getResources().getString(R.string.server_id).equals("45")) {
            call_results_cancel.setVisibility(View.VISIBLE);
        }
        call_results_pickup_address.setText(String.format(Locale.US, "%s: %s %s",
                getActivity().getResources().getString(R.string.pickup_word), CallDataHandler.pick_up_address(getActivity()),
                CallDataHandler.pick_up_city(getActivity())));
        NavigationDrawerFragment.lock_unlock(1);
        active_taxi_positions_handler = true;
        // The stored flag is kept in step with active_taxi_positions_handler. It is true while
        // taxis are coming and false once the call completes.
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", true).apply();

        // If no taxi numbers came back, the stored interrupted call is emptied and the screen
        // returns to its default mode instead of starting to poll.
        if (call_res_taxi_no.size() > 0){
            // This removes every marker, the estimate marker included, before the coming taxis are
            // drawn.
            map.clear();
            finished_get_taxi_positions = true;
            get_coming_taxis_interval();
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.no_available_taxis), Toast.LENGTH_SHORT).show();
            save_empty_killed_call();
            restore_to_default_mode();
        }
    }

    public void resume_killed_call_mode(){
        loader.setTitle(getResources().getString(R.string.sending_request));
        loader.setMessage(getResources().getString(R.string.wait_while_loading));
        loader.show();
        collapse(bottom_bar_cars, getActivity());
        iq_marker.setVisibility(View.GONE);
        bottom_bar_taxi.setEnabled(false);
        just_cub_in_button.setVisibility(View.INVISIBLE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        if (selected_car_type.equals("")) {
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        }else{
            type_selected_linear.setVisibility(View.INVISIBLE);
        }
        bottom_bar_main.setBackgroundColor(getResources().getColor(R.color.black_bar));

        map_search.setVisibility(View.VISIBLE);
        call_results_container.setVisibility(View.GONE);

        NavigationDrawerFragment.lock_unlock(1);

        Log.e("","Resume killed call");
        String taxi_num = "";
        try {
            // org.json getString throws when the key is absent. A missing "taxis_num" therefore
            // lands in the catch, and taxi_num stays empty.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null){
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The time is taken immediately before the call results are requested.
        call_result_millisecs = System.currentTimeMillis();
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        get_call_results(taxi_num);
    }

    public void complete_call_mode(){
        bottom_bar_taxi.setEnabled(false);
        complete_linear_button.setVisibility(View.INVISIBLE);
        completed_linear_top.setVisibility(View.VISIBLE);
        if (getResources().getString(R.string.server_id).equals("45")) {
            call_results_cancel.setVisibility(View.GONE);
        }
        if (ServerSettingHandler.paymentEnabled(getActivity())){
            complete_call_pay.setVisibility(View.VISIBLE);
        }else{
            complete_call_pay.setVisibility(View.GONE);
        }

        active_taxi_positions_handler = false;
        // This turns off the stored position-polling flag that change_to_taxis_coming turned on.
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();

        // A completed call is no longer offered for resuming after the app restarts.
        save_empty_killed_call();

        // Rows are found by tags ending in their index into call_res_taxi_no. A row is changed
        // only when both its car image and its cancel view are found.
        for (int i=0;i<call_res_taxi_no.size();i++) {
            final View car_view = rootView.findViewWithTag("coming_car_image" + i);
            final View cancel_view = rootView.findViewWithTag("coming_car_cancel" + i);
            if ((car_view != null) && (cancel_view != null)) {
                ImageView car = (ImageView) rootView.findViewWithTag("coming_car_image" + i);
                LinearLayout cancel = (LinearLayout) rootView.findViewWithTag("coming_car_cancel" + i);
                TextView textView_taxi_no = (TextView) rootView.findViewWithTag("coming_car_number" + i);

                car.setImageResource(R.drawable.tick_circle);
                cancel.setVisibility(View.INVISIBLE);
                textView_taxi_no.setVisibility(View.INVISIBLE);
                int tick_height = (int)getResources().getDimension(R.dimen.call_row_tick_height);
                car.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (tick_height)));
            }
        }

        // The call id is sent as acID with action type 1.
        get_points_task(1,-1,call_id);
    }

    public void get_points_task(int actiontype, int points, String actionID){
        // Each call builds its own Volley request queue.
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        String url = web_server_url+"?tp=credit&token="+UserProfileHandler.token(getActivity())+"&actype="+actiontype;
        // An action id of "-1" means no acID parameter is added to the request.
        if (!actionID.equals("-1")) {
            url = url+"&acID="+actionID;
        }
        // The token is kept out of the log
        Log.e("Campaigns","Get Points url: "+web_server_url+"?tp=credit&actype="+actiontype);

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.e("IQTaxi", "Response of Get Points: " + response);
                // 9999 is not 0, so if "resultCode" is missing the default branch runs. If
                // "resultCode" parses but "pts" is missing, success is still reported with 0
                // points.
                int claim_status = 9999;
                int claimed_points = 0;
                try {
                    claim_status = response.getInt("resultCode");
                    claimed_points = response.getInt("pts");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (claim_status){
                    case 0:
                        Log.e("","SUCCESS");

                        // The dialog can only be closed through its button, and the button does
                        // nothing beyond dismissing it.
                        if (ServerSettingHandler.campaignsEnabled(getActivity())){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.congratulations_text))
                                    .setMessage(String.format(Locale.US, getResources().getString(R.string.won_number_of_points),
                                            String.format(Locale.US, "%d", claimed_points)))
                                    .setNegativeButton(getResources().getString(R.string.THANKS), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    })
                                    .setCancelable(false)
                                    .create().show();
                            won_points_notification(String.format(Locale.US, "%d", claimed_points));
                        }

                        break;
                    default:
                        Log.e("","ERROR");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error){
                Log.e("IQTaxi", "Error Response: " + error);
            }
        });
        queue_request.add(stringRequest);
    }
}
