package com.example.kostas.iqtaxi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import misc.PaypalNew;

import objects.CallResult;
import objects.City;
import objects.Taxi;

/**
 * Map screen: shows taxis on a Google map, lets the user pick a car type and request a taxi, then
 * shows call results with cancel, complete, pay and campaign actions. Several views, the loader
 * and the request queue are static, so only the most recently created instance is reachable
 * through them.
 */
public class MapContainerFragment extends Fragment  {

    GoogleMap map;
    MapFragment mapFragment;

    View rootView;

    private ArrayList<String> car_img;
    private ArrayList<String> car_name;
    private ArrayList<String> car_id;

    LinearLayout cars_container;
    ImageView bottom_bar_menu;
    ImageView bottom_bar_filter;

    static public CheckBox visible_or_not;

    Button call_results_cancel;
    RelativeLayout bottom_bar_main;
    RelativeLayout bottom_bar_cars;

    static public Button complete_call_pay;
    public static PayDialogFragment pay_dialogFragment;
    public static ImageView bottom_bar_taxi;

    SharedPreferences shared_preferences;

    int occupied_taxis_counter;

    private Integer nearest_est_time;
    private String selected_car_type;
    List<Address> current_address_results;

    // handlers
    Handler get_near_by_handler;
    Handler taxi_positions_handler;

    ArrayList<objects.Taxi> taxi_array_list;
    ArrayList<objects.Taxi> taxi_array_list_new;

    ArrayList<String> coming_taxis_arrivated;

    // call results
    ArrayList<Integer> call_res_call_res;
    public static ArrayList<String> call_res_taxi_no;
    ArrayList<String> call_res_plate_no;
    ArrayList<String> call_res_taxi_type;
    ArrayList<Integer> call_res_call_id;
    ArrayList<Integer> call_res_driver_id;
    ArrayList<Integer> call_res_call_time;
    ArrayList<CallResult> call_results_data;

    public static ProgressDialog loader;

    TextView taxis_summary_text;

    LinearLayout call_results_container;
    TextView call_results_pickup_address;
    ListView call_results_list;
    LinearLayout complete_linear_button;

    LinearLayout completed_linear_top;
    Button complete_call_finish;
    Button complete_call_campaigns;
    TextView type_selected_string;
    LinearLayout type_selected_linear;

    ProgressBar coming_taxis_progressBar;

    FrameLayout popup_container;

    ListView search_results_list;
    TextView loading_problem_text;
    EditText map_search;

    ArrayList<objects.Taxi> coming_taxi_array_list;
    ArrayList<objects.Taxi> coming_taxi_array_list_new;

    ArrayList<objects.City> cities_list;

    ImageView iq_marker;

    ImageView just_cub_in_button;

    ImageView change_map_type;

    Boolean map_is_loaded;

    ImageView bottom_bar_cars_left;
    ImageView bottom_bar_cars_right;

    Boolean finished_showing_taxis;
    Boolean finished_get_call_results;
    Boolean finished_get_taxi_positions;
    Boolean finished_changed_cam;
    Boolean active_taxi_handler;
    boolean getting_taxi_positions;

    Location my_location_global;
    float distanceToNearestTaxi;

    static public RequestQueue queue_request;

    String call_id;

    static FragmentManager temp_fragment_manager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        cities_list = new ArrayList<>();

        taxi_array_list = new ArrayList<>();
        taxi_array_list_new = new ArrayList<>();

        coming_taxi_array_list = new ArrayList<>();
        coming_taxi_array_list_new = new ArrayList<>();

        getting_taxi_positions = true;
        occupied_taxis_counter = 0;

        UserProfileHandler.save_autologin(getActivity(), true);

        // check if gps is enabled or not
        check_gps_enabled_or_not();


        // Static, so it holds the manager from the most recently created view.
        temp_fragment_manager = getFragmentManager();

        call_res_call_res = new ArrayList<>(); // for saving the call result
        call_res_taxi_no = new ArrayList<>(); // for saving the taxi no
        call_res_plate_no = new ArrayList<>();
        call_res_taxi_type = new ArrayList<>();
        call_res_call_id = new ArrayList<>();
        call_res_driver_id = new ArrayList<>();
        call_res_call_time = new ArrayList<>();

        coming_taxis_arrivated = new ArrayList<>();

        call_results_data = new ArrayList<>();

        // Static and rebuilt on each onCreateView, so it belongs to the activity of the latest
        // view. It cannot be dismissed by back or outside taps.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        call_id = "";

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Written before the map block reads it back into active_taxi_handler, so every newly
        // created view starts with taxi polling switched on.
        shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();

        // create a queue for the requests
        queue_request = Volley.newRequestQueue(getActivity());

        finished_showing_taxis = true;
        finished_get_call_results = true;
        finished_get_taxi_positions = true;

        queue_request.start();

        finished_changed_cam = true;

        car_img = new ArrayList<>();
        car_name = new ArrayList<>();
        car_id = new ArrayList<>();
        // Starts at the largest int, so it reads as no estimate until one is set.
        nearest_est_time = Integer.MAX_VALUE;
        selected_car_type = "";

        // Stays false until the map is ready; the map-type button checks it.
        map_is_loaded = false;

        // get the cities only for server 45
        if(getResources().getString(R.string.server_id).equals("45")) {
            get_cities();
        }

        rootView = inflater.inflate(R.layout.fragment_map_container, container, false);

        change_map_type = (ImageView)rootView.findViewById(R.id.change_map_type);
        change_map_type.setVisibility(View.VISIBLE);
        change_map_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the map is ready are ignored, since map is only usable once
                // map_is_loaded is true.
                if (map_is_loaded) {
                    if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        loading_problem_text = (TextView)rootView.findViewById(R.id.loading_problem_text);

        type_selected_linear = (LinearLayout)rootView.findViewById(R.id.type_selected_linear);
        type_selected_string = (TextView)rootView.findViewById(R.id.type_selected_string);

        iq_marker = (ImageView)rootView.findViewById(R.id.iq_marker);
        popup_container = (FrameLayout)rootView.findViewById(R.id.popup_container);
        coming_taxis_progressBar = (ProgressBar)rootView.findViewById(R.id.coming_taxis_progressBar);
        taxis_summary_text = (TextView)rootView.findViewById(R.id.taxis_summary_text);

        call_results_container = (LinearLayout)rootView.findViewById(R.id.call_results_container);
        call_results_pickup_address = (TextView)rootView.findViewById(R.id.call_results_pickup_address);
        call_results_list = (ListView)rootView.findViewById(R.id.call_results_list);

        call_results_cancel = (Button)rootView.findViewById(R.id.call_results_cancel);
        call_results_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cancel_call))
                        .setMessage(getResources().getString(R.string.cancel_all_taxis))
                        .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel_call(0);
                    }
                }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).create().show();
            }
        });


        complete_linear_button = (LinearLayout)rootView.findViewById(R.id.complete_linear);
        complete_linear_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.complete_bottom_right))
                        .setMessage(getResources().getString(R.string.complete_successfully_call))
                        .setPositiveButton(getResources().getString(R.string.complete),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        complete_call_mode();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.e("", "Cancel");
                            }
                        }).setCancelable(false).create().show();
            }
        });

        completed_linear_top = (LinearLayout)rootView.findViewById(R.id.completed_linear_top);

        complete_call_pay = (Button)rootView.findViewById(R.id.complete_call_pay);

        // check if payment or not is enabled
        if(ServerSettingHandler.paymentEnabled(getActivity())) {
            complete_call_pay.setVisibility(View.VISIBLE);
        } else {
            complete_call_pay.setVisibility(View.GONE);
        }

        complete_call_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Pay");
                Bundle bundle = new Bundle();
                // call_id is read when the button is tapped, not when the listener is set, so a
                // value assigned later is the one passed.
                bundle.putString("call_id", call_id);
                pay_dialogFragment = new PayDialogFragment();
                pay_dialogFragment.setArguments(bundle);
                pay_dialogFragment.show(getFragmentManager(), "pay_dialog");

            }
        });

        complete_call_finish = (Button)rootView.findViewById(R.id.complete_call_finish);
        complete_call_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Finish");
                save_empty_killed_call();
                restore_to_default_mode();
            }
        });

        complete_call_campaigns = (Button)rootView.findViewById(R.id.complete_call_campaigns);
        complete_call_campaigns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Campaigns");
                CampaignsListDialogFragment campaigns_list_fragmnet = new CampaignsListDialogFragment();
                campaigns_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                campaigns_list_fragmnet.show(getFragmentManager(), "campaigns_list_dialog_fragment");
            }
        });

        // check if campaigns are active or not
        if(ServerSettingHandler.campaignsEnabled(getActivity())) {
            complete_call_campaigns.setVisibility(View.VISIBLE);
        } else {
            complete_call_campaigns.setVisibility(View.GONE);
        }


        ImageView map_logo = (ImageView)rootView.findViewById(R.id.map_logo);
        map_logo.setVisibility(View.GONE);

        visible_or_not = (CheckBox)rootView.findViewById(R.id.visible_or_not);
        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("IQTaxi", "at last");
            }
        });

        cars_container = (LinearLayout)rootView.findViewById(R.id.carsAllLinear);
        // Final so the arrow listeners below can capture it.
        final HorizontalScrollView sv = (HorizontalScrollView)rootView.findViewById(R.id.carsScroll);

        getCarTypesData(inflater, container);



        bottom_bar_cars_left = (ImageView)rootView.findViewById(R.id.bottom_bar_cars_left);
        bottom_bar_cars_right = (ImageView)rootView.findViewById(R.id.bottom_bar_cars_right);

        // mirror the left and right arrows if the layout of the phone is right to left
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getLayoutDirection exists only from API 17, hence the version check; older devices
            // keep the arrows unmirrored.
            final Configuration config = getResources().getConfiguration();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) { // if layout is right to left
                // A scale of -1 flips the image horizontally. Only the arrow images are mirrored;
                // the scroll amounts below are used as given.
                bottom_bar_cars_left.setScaleX(-1);
                bottom_bar_cars_right.setScaleX(-1);
            }
        }

        bottom_bar_cars_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign of the integer resource sets the direction. scrollBy moves relative to
                // the current position, and the scroll view clamps at its edges.
                sv.scrollBy(getResources().getInteger(R.integer.cars_scroll_left), 0);
            }
        });

        bottom_bar_cars_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sv.scrollBy(getResources().getInteger(R.integer.cars_scroll_right), 0);
            }
        });


        map_search = (EditText)rootView.findViewById(R.id.map_search);
        // Stays in effect only when Google Maps is missing; the map block below swaps in a
        // listener that searches on GO.
        map_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.e("IQTaxi", "Pressed done");
                }
                return false;
            }
        });

        bottom_bar_main = (RelativeLayout)rootView.findViewById(R.id.bottom_bar_main);
        bottom_bar_cars = (RelativeLayout)rootView.findViewById(R.id.bottom_bar_cars);



        // all the results of the search are inside this view
        search_results_list = (ListView)rootView.findViewById(R.id.searchResulsListView);

        // check if we have google maps installed or not
        if(isGoogleMapsInstalled()) {
            // The map is created only when Google Maps is installed, and PayPal is started only in
            // that same case. commit is asynchronous, so the map fragment is not yet attached when
            // this method returns.
            mapFragment = MapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map_frame_layout, mapFragment);
            fragmentTransaction.commit();

            // start the paypal service
            PaypalNew.StartPaypalService(getActivity(), getResources().getString(R.string.app_name),
                    ServerSettingHandler.paypalVendorID(getActivity()),
                    ServerSettingHandler.paypalVendorIDLive(getActivity()),
                    ServerSettingHandler.paypalLive(getActivity()));
        }

        bottom_bar_menu = (ImageView)rootView.findViewById(R.id.bottom_bar_show);
        bottom_bar_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationDrawerFragment.change_visibility_side_bar();
            }
        });

        bottom_bar_filter = (ImageView)rootView.findViewById(R.id.bottom_bar_filter);
        bottom_bar_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottom_bar_cars.getVisibility() == View.VISIBLE) {
                    collapse(bottom_bar_cars, getActivity());
                } else {
                    expand(bottom_bar_cars, getActivity());
                }
            }
        });

        // INVISIBLE keeps the filter button's space in the bar. type_selected_linear still toggles
        // the car bar.
        if(getResources().getString(R.string.server_id).equals("45")) { // for server 45 only
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        }

        type_selected_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottom_bar_cars.getVisibility() == View.VISIBLE) {
                    collapse(bottom_bar_cars, getActivity());
                } else {
                    expand(bottom_bar_cars, getActivity());
                }
            }
        });


        // proccess the google maps if available
        if(isGoogleMapsInstalled()) {

            // setup the positions of the taxis on the map
            get_near_by_handler = new Handler();
            taxi_positions_handler = new Handler();

            // Always true here, because get_taxis_flag was written true a few steps earlier in
            // this method, so the default passed to getBoolean is never used on this path.
            active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);
            Log.e("IQTaxi", "1: " + active_taxi_handler);
            get_near_by_interval();

            // Replaces the listener set on map_search above, since a view holds only one
            // editor-action listener. With Google Maps installed, GO starts an address search and
            // DONE is no longer logged. Returning false leaves the key to the default IME
            // handling.
            map_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                    if (arg1 == EditorInfo.IME_ACTION_GO)
                        searchByAddress(arg0.getText().toString());
                    return false;
                }
            });

        } // end of initiating the map

        just_cub_in_button = (ImageView)rootView.findViewById(R.id.just_cub_in_button);

        bottom_bar_taxi = (ImageView)rootView.findViewById(R.id.bottom_bar_taxi);
        bottom_bar_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The car bar is collapsed on every tap, before any check, even when no call
                // follows.
                collapse(bottom_bar_cars, getActivity());

                if(isGoogleMapsInstalled()) { // check if user has google maps installed

                    // Without a location fix the distance checks are skipped and the call screen
                    // opens directly. With a fix but no geocoded address, the tap does nothing
                    // beyond collapsing the car bar.
                    if(my_location_global != null) { // if we have gps signal or get the last gps position
                        if((current_address_results != null) && (current_address_results.size() > 0)) {
                            // get the first of the addresses
                            Address adr = current_address_results.get(0);
                            double lon = adr.getLongitude();
                            double lat = adr.getLatitude();
                            Location pick_up_loc = new Location(""); // create a new location to hold those values
                            pick_up_loc.setLatitude(lat);
                            pick_up_loc.setLongitude(lon);
                            // the distanceToNearestTaxi will show how far the pickup location is from
                            // the nearest taxi.
                            distanceToNearestTaxi = (float)Math.pow(10, 6);
                            // get the nearest taxi
                            for(objects.Taxi taxi: taxi_array_list) {
                                // only the taxis with mask = 0
                                if((taxi.getLat() != null) && (taxi.getLng() != null) && taxi.getMask().equals(0)) {
                                    Location each_taxi = new Location("");
                                    double each_taxi_lat_double = taxi.getLast_coordinate().latitude;
                                    double each_taxi_lng_double = taxi.getLast_coordinate().longitude;
                                    each_taxi.setLatitude(each_taxi_lat_double);
                                    each_taxi.setLongitude(each_taxi_lng_double);

                                    // get the distance
                                    if(each_taxi.distanceTo(pick_up_loc) < distanceToNearestTaxi) {
                                        distanceToNearestTaxi = each_taxi.distanceTo(pick_up_loc);
                                    }

                                }
                            }

                            Log.e("", "distanceToNearestTaxi: " + distanceToNearestTaxi);
                            Log.e("", "first_radius in meters: " + ServerSettingHandler.first_radius(getActivity()));

                            /**
                             * based on the distance between the user's location and the pickup
                             * location: over 10km the call is refused, over 150m the user is asked
                             * whether to call a taxi there, otherwise the call goes ahead.
                             * **/
                            // ** Find the distance of the user between original location and pickup location
                            float distanceInMeters = my_location_global.distanceTo(pick_up_loc);
                            // Any distance-unit setting containing a "k", in either case, is
                            // treated as metric; every other value is shown in miles.
                            String distance_string;
                            // check if it is metric or imperial
                            if(UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                                // it is km
                                if(distanceInMeters > 1000) {
                                    // Above 1000 m the distance shows in km with two decimals,
                                    // e.g. 2345 m gives "2.35 km". Exactly 1000 m stays in meters.
                                    float distanceInKilometers = distanceInMeters / 1000;
                                    // Locale.US keeps the "." decimal separator whatever the
                                    // device language.
                                    distance_string = String.format(Locale.US, "%.2f %s",
                                            distanceInKilometers,
                                            getResources().getString(R.string.kilometers));
                                } else { // distance is in meters
                                    // %.0f rounds, so 999.6 m prints as "1000 m" while still
                                    // taking the meters branch.
                                    distance_string = String.format(Locale.US, "%.0f %s",
                                            distanceInMeters,
                                            getResources().getString(R.string.meters));
                                }
                            } else { // it is miles
                                // Miles are used at every distance, e.g. 200 m gives 0.124 and
                                // prints "0.12 miles", and 1609 m gives about 0.9998, printed
                                // "1.00 miles".
                                float temp_miles = (distanceInMeters / 1000) * (float)0.621371;
                                distance_string = String.format(Locale.US, "%.2f %s",
                                        temp_miles,
                                        getResources().getString(R.string.miles));
                            }


                            // check if it is more than 10km
                            if(distanceInMeters >= 10000) { // more than 10 km show that
                                Log.e("", "distance is more than 10km");
                                String distance_10km;
                                if(UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                                    // The 10 printed here must stay in step with the 10000 m check
                                    // above.
                                    distance_10km = String.format(Locale.US,
                                            "%d %s",
                                            10,
                                            getResources().getString(R.string.kilometers));
                                } else {
                                    // 6.21371 is the 10 km limit times 0.621371, printed as "6.21
                                    // miles", so both units state the same limit as the 10000 m
                                    // check.
                                    distance_10km = String.format(Locale.US, "%.2f %s",
                                            (float)6.21371,
                                            getResources().getString(R.string.miles));
                                }

                                AlertDialog.Builder call_taxi_at_current_location_tra = new AlertDialog.Builder(getActivity());
                                call_taxi_at_current_location_tra
                                        .setMessage(String.format(Locale.US,
                                                getResources().getString(R.string.not_more_ten_km),
                                                distance_10km))
                                        .setTitle(getResources().getString(R.string.alert))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setCancelable(false)
                                        .create()
                                        .show();

                            } else if(distanceInMeters > 150) { // if the user current location is more than 150m away
                                // ask him if he wants to call a taxi or not
                                Log.e("", "distance over 150m");
                                ask_about_distance(distance_string);
                            } else { // .... then not ask just go ahead
                                Log.e("", "fair enought distance less than 200m");
                                take_snapshot_and_show_call_taxi();
                            }

                        }
                    } else {
                        take_snapshot_and_show_call_taxi();
                    }

                } else { // google maps is not installed
                    // toast
                    Toast.makeText(getActivity(), getResources().getString(R.string.cant_place_calls_no_google_maps_installed), Toast.LENGTH_SHORT).show();
                }

            }

        });


        return rootView;
    }



} // end of class
