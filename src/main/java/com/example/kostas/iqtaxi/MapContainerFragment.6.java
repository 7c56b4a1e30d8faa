package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.GoogleMap;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.util.ArrayList;
import java.util.Locale;
import misc.ConvertToMd5;
import misc.JsonParamsToString;
import objects.Taxi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the taxi call flow on the map screen: sending a call request, polling the server for its
 * results, and resetting the screen afterwards. Volley delivers responses on the main thread, so
 * the listeners below update views directly. They also call getActivity() and getResources(), so
 * the fragment must still be attached when a reply arrives.
 */
public class MapContainerFragment extends Fragment {


    /**
     * Static, so one queue and one progress dialog are shared by every instance. Both must be set
     * before request_taxis or get_call_results runs, as neither checks them for null.
     */
    public static RequestQueue queue_request;
    public static ProgressDialog loader;
    SharedPreferences shared_preferences;
    /**
     * False while a cr_json poll is outstanding. Set true when a reply ends polling or passes it
     * on to get_call_results_again.
     */
    Boolean finished_get_call_results;
    /**
     * Time in milliseconds at which the server accepted the last call, stored together with the
     * call id.
     */
    long call_result_millisecs;
    String call_id;
    private String selected_car_type;
    /**
     * Parallel lists filled from one cr_json reply, where index i in each list refers to the same
     * result row. They are always cleared together.
     */
    ArrayList<Integer> call_res_call_res, call_res_driver_id, call_res_call_id, call_res_call_time;
    ArrayList<String> call_res_plate_no, call_res_taxi_type;
    /**
     * Static, unlike the other result lists, yet cleared and filled in step with them, so every
     * instance sees the last parsed reply.
     */
    public static ArrayList<String> call_res_taxi_no;
    public static ImageView bottom_bar_taxi;
    ImageView bottom_bar_filter;
    ImageView bottom_bar_menu;
    ImageView iq_marker;
    LinearLayout complete_linear_button;
    LinearLayout completed_linear_top;
    ListView call_results_list;
    LinearLayout type_selected_linear;
    LinearLayout call_results_container;
    RelativeLayout bottom_bar_main;
    ArrayList<Taxi> coming_taxi_array_list;
    ArrayList<String> coming_taxis_arrivated;
    Boolean active_taxi_positions_handler;
    Boolean active_taxi_handler;
    GoogleMap map;
    EditText map_search;
    ImageView just_cub_in_button;


    /**
     * Returns the screen to the idle map state after a call ends or fails, and restarts
     * nearby-taxi polling. Both polling flags are written to the field and to shared preferences,
     * so code reading either one sees the same state.
     */
    public void restore_to_default_mode() {
        coming_taxi_array_list.clear();
        coming_taxis_arrivated.clear();
        iq_marker.setVisibility(View.VISIBLE);
        MapContainerFragment.bottom_bar_taxi.setEnabled(true);
        call_results_list.setAdapter(null);
        map.clear();
        MapContainerFragment.bottom_bar_taxi.setImageResource(R.drawable.bottom_bar_taxi_black_d);
        just_cub_in_button.setVisibility(View.VISIBLE);
        just_cub_in_button.setColorFilter(null);
        bottom_bar_menu.setVisibility(View.VISIBLE);
        // For server id "45", neither the car type filter nor the selected type strip is shown
        // here.
        if (!getResources().getString(R.string.server_id).equals("45")){
            // An empty selected_car_type means no type was chosen. It must not be null, since
            // equals is called on it.
            if (selected_car_type.equals("")) {
                bottom_bar_filter.setVisibility(View.VISIBLE);
            } else {
                type_selected_linear.setVisibility(View.VISIBLE);
            }
        }
        bottom_bar_main.setBackgroundResource(R.drawable.yellow_bar);
        complete_linear_button.setVisibility(View.INVISIBLE);
        map_search.setVisibility(View.VISIBLE);
        call_results_container.setVisibility(View.GONE);
        completed_linear_top.setVisibility(View.GONE);
        // Position polling is turned off before nearby polling is turned on and started.
        MapContainerFragment.this.active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();
        NavigationDrawerFragment.lock_unlock(0);
        MapContainerFragment.this.active_taxi_handler = true;
        shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();
        get_near_by_interval();
        return;
    }


    /**
     * Places a taxi call. It reads the stored call data, builds the query and sends it once. On an
     * OK reply it saves the call id and starts polling through get_call_results.
     */
    public void request_taxis() {

        // Defaults used when a key is absent from the call data are one passenger and address
        // number "0". The other text fields stay empty.
        String templong = "", templat = "", taxi_num = "", tempdestination = "", temp_passenger_num = "1", send_car_type, temp_note = "", adjusted_address_num = "0";

        // Each key is read in its own try block. A missing key makes getString throw
        // JSONException, so that key keeps its default and the keys after it still load.
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null) {
                templong = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null) {
                templat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pass_num") != null) {
                temp_passenger_num = CallDataHandler.call_taxi_data(getActivity()).getString("pass_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The server receives "-1" as the vehicle type when none is selected.
        if (selected_car_type.equals("")) {
            send_car_type = "-1";
        } else {
            send_car_type = selected_car_type;
        }

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("note") != null) {
                temp_note = CallDataHandler.call_taxi_data(getActivity()).getString("note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null) {
                adjusted_address_num = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long timeStampObj = System.currentTimeMillis();
        // The client call id is the MD5 of the current time in milliseconds, written as a decimal
        // string. It is saved to preferences so get_call_results sends the same id.
        final String clientcallid = ConvertToMd5.md5(String.valueOf(timeStampObj));
        shared_preferences.edit().putString("clientcallid", clientcallid).apply();

        JSONObject params = new JSONObject();
        try {
            params.put("dev", "Android");
            params.put("tp", "sc");
            // Free-text values and ids are percent-encoded with Uri.encode. Coordinates, taxi
            // count, vehicle type and passenger count are sent as they are.
            params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
            params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
            params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
            params.put("rn", Uri.encode(adjusted_address_num));
            params.put("cm", Uri.encode(temp_note));
            params.put("gx", templong);
            params.put("gy", templat);

            params.put("ir", "f");
            Log.e("", "Taxis Num: " + taxi_num);
            params.put("tn", taxi_num);

            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
            params.put("vt", send_car_type);
            params.put("pi", "-1");
            params.put("gcm", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
            params.put("pass_no", temp_passenger_num);
            params.put("bp", "f");
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("", "Long: " + templong);
        Log.e("", "Lat: " + templat);

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            // Only the first "&" becomes "?", so the joined pairs start the query string once
            // appended to the base url. Later "&" separators stay.
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
            String url2 = web_server_url;
            url2 += stringParams;
            // The query string carries the user's token, so only the base url is logged
            Log.e("", web_server_url);

            // The dialog stays up until a reply decides the outcome. On an OK reply it is shown
            // again while polling.
            loader.setTitle(getResources().getString(R.string.sending_request));
            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();

            final String finalTaxi_num = taxi_num;
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url2,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            Log.e("IQTaxi", "post response: " + response);
                            // Any reply containing "OK" anywhere in its text counts as accepted.
                            if (response.contains("OK")) {
                                loader.setMessage(getResources().getString(R.string.wait_while_loading));
                                loader.show();
                                // The reply is split on CR LF and the call id is taken from the
                                // second line, so an accepted reply must have at least two lines.
                                String[] confirmed_data = response.split("\\r\\n");
                                call_id = "";
                                call_id = confirmed_data[1];
                                Log.e("", "call_id: " + call_id);
                                call_result_millisecs = System.currentTimeMillis();
                                // The call id and time are stored before polling begins, so they
                                // are on record even if no result ever arrives.
                                CallUnexpectedKilled.save_killed_call_id(getActivity(), call_id);
                                CallUnexpectedKilled.save_killed_time(getActivity(), call_result_millisecs);
                                // The taxi count is passed through so every poll sends the same
                                // txN value.
                                get_call_results(finalTaxi_num);
                            } else {
                                // Any other reply clears the stored call and resets the screen.
                                loader.dismiss();
                                save_empty_killed_call();
                                restore_to_default_mode();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            Log.e("IQTaxi", "post response error: " + error);

                        }
                    }
            );

            // With zero retries, the call request is sent exactly once. The timeout of 0 and the
            // multiplier of 1 are passed to DefaultRetryPolicy unchanged.
            int DEFAULT_TIMEOUT_MS = 0;
            int DEFAULT_MAX_RETRIES = 0;
            float DEFAULT_BACKOFF_MULT = 1f;
            myReq.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT_MS,
                    DEFAULT_MAX_RETRIES,
                    DEFAULT_BACKOFF_MULT));

            queue_request.add(myReq);
        }
        return;
    }


    /**
     * Polls the server for the results of call_id. A "response" code of 0 stops polling and 2
     * polls again through get_call_results_again. Any other code is read as a list of taxis in
     * "Results".
     */
    public void get_call_results(final String taxi_num_temp) {
        // Reset on every poll. Each branch below that ends or hands off polling sets it back to
        // true.
        finished_get_call_results = false;
        String tempdestination = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                tempdestination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is the id request_taxis stored, or empty if none was stored.
        String clientcallid = shared_preferences.getString("clientcallid", "");

        JSONObject params = new JSONObject();
        try {
            params.put("tp", "cr_json");
            params.put("cids", call_id);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(tempdestination));
            params.put("txN", taxi_num_temp);
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
            String url2 = web_server_url;
            url2 += stringParams;
            // The query string carries the user's token, so only the base url is logged
            Log.e("", "cr_json: " + web_server_url);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url2, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("IQTaxi", "Response of Call_Results: " + response);
                    // Any reply, even one rejected later, clears the connection problem notice.
                    hide_problem_connection();
                    if (response != null) {
                        if (response.has("response")) {
                            // If "response" is not an integer, the status stays -1 and the reply
                            // falls through to the default branch.
                            Integer response_status = -1;
                            JSONArray results_array = null;
                            try {
                                response_status = response.getInt("response");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            switch (response_status) {
                                // Polling ends with no change to the screen or the loader.
                                case 0:
                                    Log.e("", "Stop");
                                    finished_get_call_results = true;
                                    break;
                                case 2:
                                    Log.e("", "get_call_results Again");
                                    finished_get_call_results = true;
                                    get_call_results_again(taxi_num_temp);
                                    break;
                                default:
                                    Log.e("", "Get Taxi Array");

                                    if (response.has("Results")) {
                                        try {
                                            results_array = response.getJSONArray("Results");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (results_array != null) {
                                            // An empty list re-polls at once through
                                            // get_call_results rather than get_call_results_again,
                                            // and finished_get_call_results stays false.
                                            if (results_array.length() == 0) {
                                                Log.e("", "No taxis in array,get_call_results Again");
                                                get_call_results(taxi_num_temp);
                                            } else {
                                                Log.e("", "Find Taxis,so procceed with data (ShowConfirmation) ");
                                                // The lists are cleared before parsing, so results
                                                // from an earlier poll never mix with this one.
                                                call_res_call_res.clear();
                                                call_res_taxi_no.clear();
                                                call_res_plate_no.clear();
                                                call_res_taxi_type.clear();
                                                call_res_call_id.clear();
                                                call_res_driver_id.clear();
                                                call_res_call_time.clear();

                                                // Stays true unless a row has call_res 30 or an
                                                // empty taxi. Other malformed rows clear the lists
                                                // without changing it, which leads to another poll
                                                // below.
                                                Boolean call_res_valid = true;
                                                for (int i = 0; i < results_array.length(); i++) {
                                                    try {
                                                        if (results_array.getJSONObject(i).has("call_res")) {

                                                            if (results_array.getJSONObject(i).getString("call_res") != null) {
                                                                call_res_call_res.add(results_array.getJSONObject(i).getInt("call_res"));
                                                                // A row with call_res 30 rejects the whole reply.
                                                                // The lists are cleared and the call is cancelled
                                                                // after the loop.
                                                                if (results_array.getJSONObject(i).getInt("call_res") == 30) {
                                                                    call_res_valid = false;
                                                                    Log.e("", "call_res (call_res) not valid");
                                                                    call_res_call_res.clear();
                                                                    call_res_taxi_no.clear();
                                                                    call_res_plate_no.clear();
                                                                    call_res_taxi_type.clear();
                                                                    call_res_call_id.clear();
                                                                    call_res_driver_id.clear();
                                                                    call_res_call_time.clear();
                                                                    break;
                                                                } else if (results_array.getJSONObject(i).has("taxi")) {
                                                                    if (!results_array.getJSONObject(i).getString("taxi").isEmpty()) {
                                                                        call_res_taxi_no.add(results_array.getJSONObject(i).getString("taxi"));
                                                                        Log.e("", "cr_json not empty taxi");

                                                                        // Optional fields get a placeholder ("" for text, -1
                                                                        // for ids), so every list grows by one per accepted
                                                                        // row and the indexes stay aligned.
                                                                        if (results_array.getJSONObject(i).has("lic_no")) {
                                                                            if (!results_array.getJSONObject(i).getString("lic_no").isEmpty()) {
                                                                                call_res_plate_no.add(results_array.getJSONObject(i).getString("lic_no"));
                                                                            } else {
                                                                                call_res_plate_no.add("");
                                                                            }
                                                                        } else {
                                                                            call_res_plate_no.add("");
                                                                        }


                                                                        if (results_array.getJSONObject(i).has("model")) {
                                                                            if (!results_array.getJSONObject(i).getString("model").isEmpty()) {
                                                                                call_res_taxi_type.add(results_array.getJSONObject(i).getString("model"));
                                                                            } else {
                                                                                call_res_taxi_type.add("");
                                                                            }
                                                                        } else {
                                                                            call_res_taxi_type.add("");
                                                                        }


                                                                        if (results_array.getJSONObject(i).has("call_ID")) {
                                                                            if (!results_array.getJSONObject(i).getString("call_ID").isEmpty()) {
                                                                                // getInt also accepts numeric strings. A non-numeric
                                                                                // value throws and is handled by the catch below.
                                                                                call_res_call_id.add(results_array.getJSONObject(i).getInt("call_ID"));
                                                                            } else {
                                                                                call_res_call_id.add(-1);
                                                                            }
                                                                        } else {
                                                                            call_res_call_id.add(-1);
                                                                        }

                                                                        if (results_array.getJSONObject(i).has("driverid")) {
                                                                            if (!results_array.getJSONObject(i).getString("driverid").isEmpty()) {
                                                                                call_res_driver_id.add(results_array.getJSONObject(i).getInt("driverid"));
                                                                            } else {
                                                                                call_res_driver_id.add(-1);
                                                                            }
                                                                        } else {
                                                                            call_res_driver_id.add(-1);
                                                                        }
                                                                    } else {
                                                                        // An empty taxi number also rejects the whole reply
                                                                        // and leads to cancelling the call.
                                                                        Log.e("", "cr_json empty taxi");
                                                                        call_res_valid = false;
                                                                        Log.e("", "call_res (taxi) not valid");
                                                                        call_res_call_res.clear();
                                                                        call_res_taxi_no.clear();
                                                                        call_res_plate_no.clear();
                                                                        call_res_taxi_type.clear();
                                                                        call_res_call_id.clear();
                                                                        call_res_driver_id.clear();
                                                                        call_res_call_time.clear();
                                                                        break;
                                                                    }
                                                                } else {
                                                                    // A row without a "taxi" key clears the lists and
                                                                    // stops the loop without rejecting the reply, so
                                                                    // another poll follows.
                                                                    call_res_call_res.clear();
                                                                    call_res_taxi_no.clear();
                                                                    call_res_plate_no.clear();
                                                                    call_res_taxi_type.clear();
                                                                    call_res_call_id.clear();
                                                                    call_res_driver_id.clear();
                                                                    call_res_call_time.clear();
                                                                    break;
                                                                }
                                                            } else {
                                                                call_res_call_res.clear();
                                                                call_res_taxi_no.clear();
                                                                call_res_plate_no.clear();
                                                                call_res_taxi_type.clear();
                                                                call_res_call_id.clear();
                                                                call_res_driver_id.clear();
                                                                call_res_call_time.clear();
                                                                break;
                                                            }
                                                        } else {
                                                            call_res_call_res.clear();
                                                            call_res_taxi_no.clear();
                                                            call_res_plate_no.clear();
                                                            call_res_taxi_type.clear();
                                                            call_res_call_id.clear();
                                                            call_res_driver_id.clear();
                                                            call_res_call_time.clear();
                                                            break;
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        call_res_call_res.clear();
                                                        call_res_taxi_no.clear();
                                                        call_res_plate_no.clear();
                                                        call_res_taxi_type.clear();
                                                        call_res_call_id.clear();
                                                        call_res_driver_id.clear();
                                                        call_res_call_time.clear();
                                                        Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                // A rejected reply stops polling, cancels the call
                                                // with code 2 and resets the screen.
                                                if (!call_res_valid) {
                                                    Log.e("", "Stop Everything, called from call_res_valid!=valid");
                                                    finished_get_call_results = true;
                                                    hide_problem_connection();
                                                    Log.e("", "Not anymore");
                                                    loader.setTitle("No Taxi Available");
                                                    loader.dismiss();
                                                    cancel_call(2);
                                                    restore_to_default_mode();
                                                } else {
                                                    // Non-empty lists mean at least one taxi was
                                                    // accepted.
                                                    if (call_res_call_res.size() > 0) {
                                                        Log.e("", "Procceed to the nex step, called from call_res_valid==valid and taxis > 0");
                                                        change_to_taxis_coming();
                                                    } else {
                                                        Log.e("", "Make the same call again, called from call_res_valid==valid and zero taxis");
                                                        finished_get_call_results = true;
                                                        get_call_results_again(taxi_num_temp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Nothing re-polls from here, and
                                            // finished_get_call_results stays false.
                                            Log.e("", "Null results array");
                                        }
                                    }
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("IQTaxi", "Error Response: " + error);
                    show_problem_connection();
                    finished_get_call_results = true;
                    get_call_results_again(taxi_num_temp);
                }
            }
            );

            queue_request.add(req);
        }
    }



}
