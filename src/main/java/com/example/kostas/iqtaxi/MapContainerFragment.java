/*
 * Runs the taxi-calling screen from the idle map to a finished call. onCreateView builds the views
 * and starts the nearby-taxi poll, and onResume wires the map listeners. The taxi button goes
 * through distance checks and a map snapshot to CallTaxiDialogFragment.
 * change_to_waiting_taxi_mode sends request_taxis, whose call id feeds the get_call_results loop.
 * Accepted results switch to change_to_taxis_coming, which polls get_coming_taxis until
 * update_coming_taxis_list calls complete_call_mode, and restore_to_default_mode ends every path
 * and restarts the nearby poll. The finished_* flags gate the pollers, two preference flags stop
 * them, and a stored killed-call id lets an interrupted call be resumed when the map loads.
 */
package com.example.kostas.iqtaxi;

import Adapters.ComingTaxisAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import objects.CallResult;
import objects.Campaign;
import objects.City;
import objects.Taxi;
import objects.UserRank;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.Toast;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;
import definitions.CitiesHandler;
import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import definitions.VisitedCampaign;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimerTask;
import misc.ConvertMetrics;
import misc.ConvertToMd5;
import misc.JsonParamsToString;
import misc.PaypalNew;
import misc.PolylineTools;
import misc.RandomNumber;
import misc.VehtypeMask;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Map screen: shows taxis on a Google map, lets the user pick a car type and request a taxi, then
 * shows call results with cancel, complete, pay and campaign actions. It polls the nearby taxis
 * and, during a call, the positions of the taxis coming to the pick-up point, and animates their
 * markers along their polylines. A call request is sent, its results are polled from the server
 * and the screen is reset afterwards; the bottom bar and call panel switch between the idle,
 * waiting, taxis-coming and completed modes. It also loads the first-screen campaigns and toggles
 * the taxi-position loading flag.
 *
 * A list type of MAP_NEARBY means the nearby list (taxi_array_list) and MAP_COMING the coming
 * list (coming_taxi_array_list) throughout.
 *
 * Several views, the loader and the request queue are static, so only the most recently created
 * instance is reachable through them. Volley delivers responses on the main thread, so the
 * listeners update views directly. They also call getActivity() and getResources(), so the
 * fragment must still be attached when a reply arrives.
 */
public class MapContainerFragment extends Fragment {
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    /**
     * Debounce delay in milliseconds for reverse geocoding. Each camera change cancels the pending
     * timer and starts a new one, so the address is looked up only after the camera has rested for
     * 750 ms.
     */
    protected static final long GEOCODE_TIMER_TIMEOUT = 750L;
    /**
     * Volley tag put on every near_json request. get_nearby_taxis cancels all requests with this
     * tag before sending, so a reply from an older round is not delivered once a newer request has
     * gone out.
     */
    private static final String TAG_GET_NEAR_BY_TAXIS = "get_near_by_taxis";

    /**
     * Static so code outside this instance can reach the checkbox. The listener set in
     * onCreateView only logs the change.
     */
    public static CheckBox visible_or_not;
    TextView type_selected_string, call_results_pickup_address, taxis_summary_text, loading_problem_text;
    /**
     * A fresh instance is created and shown with the current call_id on each tap of the pay
     * button. It is static so it can be reached from outside the fragment.
     */
    public static PayDialogFragment pay_dialogFragment;
    /**
     * call_button_when_info_clicked lets a tap on the estimate info window press bottom_bar_taxi.
     * Both flags are cleared in onResume and at the start of each getInfoContents build, and are
     * set again only when the window shows a usable case.
     */
    boolean call_button_when_info_clicked,approve_call_taxi;
    /**
     * moved_map turns true whenever a geocode finishes and false at the end of every nearby-taxi
     * round. While it is true the estimate info window shows its loading state instead of a time.
     */
    @SuppressWarnings("CanBeFinal")
    boolean moved_map;
    /**
     * Saved in onCreateView so that the static send_message_to_driver can show its dialog without
     * an instance.
     */
    static FragmentManager temp_fragment_manager;
    LinearLayout cars_container, call_results_container,type_selected_linear, complete_linear_button, completed_linear_top;
    static FrameLayout info_layout;

    /**
     * car_name, car_id and car_img are parallel lists, and index i describes one vehicle type in
     * each. getCarTypesData appends to all three for every type, with an empty string for a
     * missing field. create_car_type_list and take_snapshot_and_show_call_taxi read them by the
     * same index.
     */
    private ArrayList<String> car_name;
    private ArrayList<String> car_id;
    private ArrayList<String> car_img;

    Button call_results_cancel, complete_call_campaigns, complete_call_finish;
    /**
     * Static, like bottom_bar_taxi below, so its visibility can be set from outside the fragment.
     */
    public static Button complete_call_pay;
    ImageView just_cub_in_button,bottom_bar_filter,bottom_bar_menu,bottom_bar_cars_left,bottom_bar_cars_right, change_map_type, iq_marker;
    /**
     * Static, and used through the class name in restore_to_default_mode. A performClick on it
     * from the info window runs the same checks as a user tap.
     */
    public static ImageView bottom_bar_taxi;
    RelativeLayout bottom_bar_main, bottom_bar_cars;

    /**
     * True from showCallOutLoaderGettingTaxiPositions until hideCallOutLoaderGettingTaxiPositions,
     * that is, while a nearby round is being fetched and drawn. getInfoContents shows the loading
     * state while it holds.
     */
    boolean getting_taxi_positions;
    /**
     * Boxed, so it is null until get_coming_taxis_interval sets it to 0. get_coming_taxis adds one
     * before each gp_json request and sends it as dcc, so the first request of a call carries 1.
     */
    Integer getting_taxi_positions_counter;
    /**
     * Count the taxis of the current round whose marker has reached its final place, either at
     * once or at the end of animateMarker. checkIsAllTaxisFinished compares each one with the size
     * of its list.
     */
    int finished_coming_animations_counter,finished_nearby_animations_counter;

    FrameLayout popup_container;

    GoogleMap map;
    MapFragment mapFragment;
    /**
     * Boxed and false until onMapLoaded. The map type button and the camera-change geocoding do
     * nothing before it turns true.
     */
    Boolean map_is_loaded;
    View rootView;

    /**
     * Replaced by a new list on every get_first_screen_campaigns call. It holds only the campaigns
     * that pass all checks and are marked for the first screen.
     */
    ArrayList<Campaign> campaigns_list;

    //TABLES
    ArrayList<CallResult> call_results_data;
    /**
     * Filled from the centers reply of get_cities and then saved through CitiesHandler. Entries
     * are appended and never removed here.
     */
    ArrayList<City> cities_list;
    /**
     * taxi_array_list holds the taxis that have markers on the map. taxi_array_list_new holds the
     * taxis parsed from the latest near_json reply and is cleared when each reply arrives.
     */
    ArrayList<Taxi> taxi_array_list, taxi_array_list_new;
    /**
     * Taxis answering the current call, each with a marker. showComingTaxisOnMap keeps the list in
     * step with the gp_json replies, and restore_to_default_mode empties it.
     */
    ArrayList<Taxi> coming_taxi_array_list;
    /**
     * Parsed taxis of the latest gp_json reply, cleared before each parse.
     */
    ArrayList<Taxi> coming_taxi_array_list_new;
    /**
     * Taxi numbers that have already produced an arrival notification during this call, so
     * taxi_arrived_notification notifies once per taxi. restore_to_default_mode empties it.
     */
    ArrayList<String> coming_taxis_arrivated;

    //CALL RESULTS LIST
    ListView search_results_list, call_results_list;

    //AdAPTER
    ComingTaxisAdapter coming_taxis_adapter;
    /**
     * Visible from change_to_taxis_coming until update_coming_taxis_list first runs.
     */
    ProgressBar coming_taxis_progressBar;

    SharedPreferences shared_preferences;

    /**
     * Taxi numbers of the current call. Each index matches the tag suffix of its row in the call
     * results. Public static, unlike the other result lists, yet cleared and filled in step with
     * them and indexed in the same order as the call ids and driver ids below, so every instance
     * sees the last parsed reply.
     */
    public static ArrayList<String> call_res_taxi_no;
    /**
     * Filled by get_call_results in the order of the Results rows. get_coming_taxis and
     * update_coming_taxis_list read index i of the call id, driver id, plate and type lists
     * together with call_res_taxi_no, so these lists must keep one entry per kept row.
     */
    ArrayList<Integer> call_res_call_res, call_res_driver_id,call_res_call_id,call_res_call_time;
    ArrayList<String> call_res_plate_no, call_res_taxi_type;
    /**
     * Time in milliseconds at which the server accepted the last call, stored together with the
     * call id.
     *
     * Start of the retry window checked by get_call_results_again.
     */
    long call_result_millisecs;

    final JSONObject selected_data_for_request = null;
    /**
     * Created in onCreateView. The static cancel_taxi also sends through it, so an instance must
     * have built its view before that method is used.
     */
    public static RequestQueue queue_request;
    /**
     * The loader is a non-cancelable progress dialog shared by the call request, the result
     * polling and the resume path. It is dismissed by change_to_taxis_coming or by the refusal and
     * timeout paths.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public static ProgressDialog loader;


    /**
     * An empty string means no type is chosen; otherwise it holds a typeId taken from car_id.
     * Requests send -1 in place of the empty string.
     */
    private String selected_car_type;

    /**
     * The geocoder is created in onResume. searchByAddress uses it on the main thread and
     * geocodeMarker uses it on a background thread.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Geocoder geocoder;
    /**
     * Reverse-geocode result for the camera target, with at most one address. geocodeMarker sets
     * it to null at the start of each lookup on its background thread, so readers on the main
     * thread may see null while a lookup runs. The taxi button, the snapshot callback and the
     * campaign location check all use entry 0.
     */
    List<Address> current_address_results;
    /**
     * Holds the address of the camera target. The estimate checks compare its text with the
     * no_address string.
     */
    EditText map_search;

    /**
     * The latest reverse-geocode task and the timer that launches it. Each new camera change
     * cancels both.
     */
    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    protected Timer geocodeTimer;
    /**
     * allow_center_map is set in onResume and cleared when the first centring animation ends or is
     * cancelled, so location fixes move the camera only once per resume.
     * finished_get_taxi_positions gates the coming-taxi poller and is true when a new gp_json
     * round may start.
     */
    Boolean allow_center_map, finished_get_taxi_positions;
    /**
     * finished_showing_taxis gates the nearby poller. It turns true when a round ends in error, or
     * when every taxi of the round has reached its place.
     */
    Boolean finished_changed_cam, finished_showing_taxis;
    /**
     * False while a cr_json request is in flight. It is set true again when a reply or an error
     * decides the next step.
     */
    Boolean finished_get_call_results;

    /**
     * Built from the campaigns reply, or as an empty rank when the reply carries none. The
     * TargetUserRank check compares against it.
     */
    UserRank user_rank;

    /**
     * Distance in meters from the pick-up point to the closest free taxi, computed on each press
     * of the taxi button; it is only logged.
     */
    float distanceToNearestTaxi;
    /**
     * Estimated time to the nearest taxi in seconds. Integer.MAX_VALUE means none.
     *
     * Boxed like getting_taxi_positions_counter, so it is null until assigned.
     */
    private Integer nearest_est_time;
    /**
     * Taxis in the latest nearby round whose mask is not 0. get_nearby_taxis resets it and
     * showTaxisOnMap counts them. When it equals taxi_array_list.size() and is non-zero, every
     * taxi shown is occupied, which is the third case of the estimate window.
     */
    int occupied_taxis_counter;
    long _latest_nearby_epoch;

    /**
     * Last fix from the map's my-location listener, or null until the first fix. While it is null,
     * the taxi button skips the distance checks and opens the call dialog directly.
     */
    Location my_location_global;
    AlphaAnimation loading_problem_animation;

    /**
     * Set from the call request reply, or from the stored killed-call id when that call is resumed
     * or cancelled; it is empty before any call. cancel_call and get_call_results send it, and the
     * pay dialog receives it.
     */
    String call_id;
    /**
     * Half-size transparent marker that time_to_nearest_taxi places at the camera target. Its info
     * window shows the estimate, and new_update_address_text_after_delay removes it on each camera
     * change.
     */
    Marker marker_for_est_time_info;

    /**
     * Both handlers are created only when Maps is installed. onDestroyView removes every pending
     * runnable from each of them.
     */
    Handler taxi_positions_handler, get_near_by_handler;
    /**
     * Copies of the get_taxi_positions_flag and get_taxis_flag preferences. Each poll tick reloads
     * its flag, and a false value ends that poller's chain.
     */
    Boolean active_taxi_positions_handler, active_taxi_handler;

    /**
     * Builds the view, the shared request queue and loader, the car-type scroller and every click
     * listener, and starts the nearby poll when Maps is installed. The map field is not assigned
     * here; onResume reads it from mapFragment. The first nearby tick is posted with the refresh
     * delay.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        cities_list = new ArrayList<>();

        taxi_array_list = new ArrayList<>();
        taxi_array_list_new = new ArrayList<>();

        coming_taxi_array_list = new ArrayList<>();
        coming_taxi_array_list_new = new ArrayList<>();

        getting_taxi_positions = true;
        occupied_taxis_counter = 0;

        // Stores the autologin setting as true through UserProfileHandler each time the view is
        // built.
        UserProfileHandler.save_autologin(getActivity(), true);

        // check if gps is enabled or not
        check_gps_enabled_or_not();


        // Kept in a static field for send_message_to_driver.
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

        // setCancelable(false) stops the back key from closing the loader, so only the code paths
        // that call dismiss end it.
        loader = new ProgressDialog(getActivity());
        loader.setCancelable(false);

        call_id = "";

        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The nearby poller rereads this preference on every tick. Writing true here lets it run,
        // and the read that sets active_taxi_handler below sees the new value.
        shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();

        // create a queue for the requests
        queue_request = Volley.newRequestQueue(getActivity());

        // All three gates start open so that the first tick of each poller sends its request.
        finished_showing_taxis = true;
        finished_get_call_results = true;
        finished_get_taxi_positions = true;

        queue_request.start();

        finished_changed_cam = true;

        car_img = new ArrayList<>();
        car_name = new ArrayList<>();
        car_id = new ArrayList<>();
        // MAX_VALUE means no free-taxi estimate is known yet, and the estimate checks test for it.
        nearest_est_time = Integer.MAX_VALUE;
        selected_car_type = "";

        map_is_loaded = false;

        // get the cities only for server 45
        if(getResources().getString(R.string.server_id).equals("45")) {
            // Runs only when the server_id resource is "45". The reply fills cities_list and the
            // stored cities.
            get_cities();
        }

        rootView = inflater.inflate(R.layout.fragment_map_container, container, false);

        change_map_type = (ImageView)rootView.findViewById(R.id.change_map_type);
        change_map_type.setVisibility(View.VISIBLE);
        // Toggles between the satellite and normal map types. A tap before onMapLoaded is ignored,
        // since map_is_loaded is still false.
        change_map_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Asks for confirmation first. OK cancels the whole call through cancel_call as a user
        // cancel, and Cancel leaves the call running.
        call_results_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cancel_call))
                        .setMessage(getResources().getString(R.string.cancel_all_taxis))
                        .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel_call(Definitions.CALL_CANCELED_BY_USER);
                    }
                }).setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).create().show();
            }
        });


        complete_linear_button = (LinearLayout)rootView.findViewById(R.id.complete_linear);
        // Confirming marks the call complete on this device through complete_call_mode, which also
        // stops the coming-taxi poll and asks the server for points.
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

        // Opens the pay dialog for the current call_id. Payment availability was decided once
        // above, and complete_call_mode checks it again.
        complete_call_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Pay");
                Bundle bundle = new Bundle();
                bundle.putString("call_id", call_id);
                pay_dialogFragment = new PayDialogFragment();
                pay_dialogFragment.setArguments(bundle);
                pay_dialogFragment.show(getFragmentManager(), "pay_dialog");

            }
        });

        complete_call_finish = (Button)rootView.findViewById(R.id.complete_call_finish);
        // Finish clears the stored killed call first, so the map-load check will not offer to
        // resume this call, and then returns to the idle screen.
        complete_call_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("", "Finish");
                save_empty_killed_call();
                restore_to_default_mode();
            }
        });

        complete_call_campaigns = (Button)rootView.findViewById(R.id.complete_call_campaigns);
        // Opens the full-screen campaigns list. The button is shown only when campaigns are
        // enabled, as decided below.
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
        // The arrow buttons below scroll this view; it is final so their listeners can use it.
        final HorizontalScrollView sv = (HorizontalScrollView)rootView.findViewById(R.id.carsScroll);

        // Must come after the lookup of cars_container, which create_car_type_list fills with one
        // row per vehicle type.
        getCarTypesData(inflater, container);



        bottom_bar_cars_left = (ImageView)rootView.findViewById(R.id.bottom_bar_cars_left);
        bottom_bar_cars_right = (ImageView)rootView.findViewById(R.id.bottom_bar_cars_right);

        // mirror the left and right arrows if the layout of the phone is right to left
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final Configuration config = getResources().getConfiguration();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) { // if layout is right to left
                bottom_bar_cars_left.setScaleX(-1);
                bottom_bar_cars_right.setScaleX(-1);
            }
        }

        bottom_bar_cars_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls by the cars_scroll_left resource in pixels; the sign of that value sets
                // the direction.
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
        // Only logs the Done key. When Maps is installed, a listener further down replaces this
        // one and searches on Go.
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
            // The map fragment is placed into map_frame_layout here, but its GoogleMap is read
            // only in onResume.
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
        // Toggles the car-type bar by its visibility: it collapses when shown and expands
        // otherwise. collapse leaves it INVISIBLE, so the next tap expands it.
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

        if(getResources().getString(R.string.server_id).equals("45")) { // for server 45 only
            bottom_bar_filter.setVisibility(View.INVISIBLE);
        }

        // Tapping the selected-type label toggles the bar the same way as the filter button does.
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

            // Reads the flag written as true above, so the first call of get_near_by_interval
            // posts the poll.
            active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);
            Log.e("IQTaxi", "1: " + active_taxi_handler);
            // Posts the first nearby tick after refresh_nearby_taxis ms. The tick reschedules
            // itself while get_taxis_flag stays true.
            get_near_by_interval();

            map_search.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Go key runs searchByAddress, which calls the geocoder on the main
                    // thread.
                    if (actionId == EditorInfo.IME_ACTION_GO)
                        searchByAddress(v.getText().toString());
                    return false;
                }
            });

        } // end of initiating the map

        just_cub_in_button = (ImageView)rootView.findViewById(R.id.just_cub_in_button);

        bottom_bar_taxi = (ImageView)rootView.findViewById(R.id.bottom_bar_taxi);
        // Starts a call for the map centre. With a fix and a geocoded address it compares the
        // user's position with the pick-up point and refuses, asks or goes on. With no fix it goes
        // straight to the snapshot. With a fix but no address it only collapses the car bar.
        bottom_bar_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse(bottom_bar_cars, getActivity());

                if(isGoogleMapsInstalled()) { // check if user has google maps installed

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
                                    // Uses the taxi's last valid coordinate, not the raw lat and
                                    // lng fields checked above.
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

                            // Starting from 10^6 m, any free taxi closer than 1000 km replaced it.
                            // When none did, the logged value is 1000000.
                            Log.e("", "distanceToNearestTaxi: " + distanceToNearestTaxi);
                            Log.e("", "first_radius in meters: " + ServerSettingHandler.first_radius(getActivity()));

                            /**
                             * based on the distance between the user's location and the pickup
                             * location: over 10km the call is refused, over 150m the user is asked
                             * whether to call a taxi there, otherwise the call goes ahead.
                             * **/
                            // ** Find the distance of the user between original location and pickup location
                            float distanceInMeters = my_location_global.distanceTo(pick_up_loc);
                            // Builds the distance text for the ask dialog. A user_distance_metric
                            // containing k, in either case, selects kilometers. For example, 1500
                            // m gives "1.50" with the kilometers string and 800 m gives "800" with
                            // meters. In miles, 1609 m gives 1609 / 1000 * 0.621371, printed as
                            // "1.00".
                            String distance_string;
                            // check if it is metric or imperial
                            if(UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                                // it is km
                                if(distanceInMeters > 1000) {
                                    float distanceInKilometers = distanceInMeters / 1000;
                                    distance_string = String.format(Locale.US, "%.2f %s",
                                            distanceInKilometers,
                                            getResources().getString(R.string.kilometers));
                                } else { // distance is in meters
                                    distance_string = String.format(Locale.US, "%.0f %s",
                                            distanceInMeters,
                                            getResources().getString(R.string.meters));
                                }
                            } else { // it is miles
                                float temp_miles = (distanceInMeters / 1000) * (float)0.621371;
                                distance_string = String.format(Locale.US, "%.2f %s",
                                        temp_miles,
                                        getResources().getString(R.string.miles));
                            }


                            // check if it is more than 10km
                            if(distanceInMeters >= 10000) { // more than 10 km show that
                                Log.e("", "distance is more than 10km");
                                // The limit itself is printed in the user's unit: "10" with
                                // kilometers, or 6.21371 miles (10 km times 0.621371), printed as
                                // "6.21".
                                String distance_10km;
                                if(UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                                    distance_10km = String.format(Locale.US,
                                            "%d %s",
                                            10,
                                            getResources().getString(R.string.kilometers));
                                } else {
                                    distance_10km = String.format(Locale.US, "%.2f %s",
                                            (float)6.21371,
                                            getResources().getString(R.string.miles));
                                }

                                // The alert only informs the user; its one button closes it and no
                                // call dialog follows.
                                AlertDialog.Builder too_far_alert = new AlertDialog.Builder(getActivity());
                                too_far_alert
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
                                // A distance of exactly 150 m or less skips the question.
                                take_snapshot_and_show_call_taxi();
                            }

                        }
                    } else {
                        // With no fix at all there is nothing to compare, so the call dialog opens
                        // at once.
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

    /**
     * Detects the Maps app by looking up its package. getApplicationInfo throws
     * NameNotFoundException when the app is missing, which leaves the result false. The check runs
     * again at each use rather than being stored.
     */
    public boolean isGoogleMapsInstalled()
    {
        boolean installed = false;

        try
        {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        }

        catch (PackageManager.NameNotFoundException e) { }

        return installed;
    }

    /**
     * Animates the camera to the given location, at zoom 16 when the server_id resource is "45"
     * and 12 otherwise. Whether the animation ends or is interrupted, allow_center_map is cleared
     * so later fixes leave the camera alone, and the address text is refreshed. A null location
     * only logs.
     */
    public void center_map_on_my_location(Location my_location)
    {

        if (my_location != null)
        {
            LatLng my_lat_long = new LatLng(my_location.getLatitude(), my_location.getLongitude());

            final CameraPosition position1;

            if (getResources().getString(R.string.server_id).equals("45"))
                position1 = new CameraPosition.Builder().target(my_lat_long).bearing(0).tilt(0).zoom(16).build();
            else
                position1 = new CameraPosition.Builder().target(my_lat_long).bearing(0).tilt(0).zoom(12).build();

            map.animateCamera(CameraUpdateFactory.newCameraPosition(position1), new GoogleMap.CancelableCallback()
            {

                @Override
                public void onFinish()
                {
                    allow_center_map = false;
                    new_update_address_text_after_delay(position1);
                    Log.e("", "Updated address text on finish zooming");

                }

                @Override
                public void onCancel()
                {
                    // An interrupted animation stops short of its target, so the address is taken
                    // from the current camera position instead of position1.
                    allow_center_map = false;
                    CameraPosition new_cam_pos = map.getCameraPosition();
                    new_update_address_text_after_delay(new_cam_pos);
                    Log.e("", "Updated address text on cancel zooming");

                }
            });

        }

        else
            Log.e("IQTaxi", "Not yet got my Location");

    }

    /**
     * Grows the view from 0 to the bottom_bar_height dimension. The view is made visible first, so
     * it appears from nothing, and every frame sets the height and requests a layout.
     */
    public static void expand(final View view, final Context context)
    {
        // The duration is 1 ms per dp. For example, a 56dp bar at density 3 is 168px, so the
        // animation takes 168 / 3 = 56ms.
        final int targetHeight = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);

        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, targetHeight);

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The last frame uses targetHeight exactly rather than the truncated product, so
                // the bar ends at its full size.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? targetHeight
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Shrinks the view from its measured height to 0 and sets it INVISIBLE on the last frame, so a
     * later expand starts from a hidden, zero-height view. The duration follows expand's rule of 1
     * ms per dp, so a view whose measured height is already 0 gets a zero duration.
     */
    public static void collapse(final View view, final Context context)
    {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if (interpolatedTime == 1)
                {
                    view.getLayoutParams().height = 0;
                    view.requestLayout();
                    view.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // For example, 168 px at interpolatedTime 0.25 gives 168 - 42 = 126 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /////// Car type scroller only


    public void getCarTypesData(LayoutInflater inflater, ViewGroup container)
    {


        // Reads the vehicle types saved by ServerSettingHandler and fills car_img, car_name and
        // car_id, one entry each per type. The name is the one for the user's language, else
        // en_US, else empty. A JSONException stops the loop and skips building the scroller,
        // leaving whatever was already appended.
        JSONArray vehicle_types = ServerSettingHandler.vehicleTypesArray(getActivity());



        try
        {
            Integer vehicle_types_num = vehicle_types.length();

            if (!(vehicle_types_num == 0))
            {
                for (int i = 0; i < vehicle_types_num; i++)
                {
                    if (vehicle_types.getJSONObject(i) != null)
                    {
                        if (vehicle_types.getJSONObject(i).has("iconUrl"))
                        {
                            if (!(vehicle_types.getJSONObject(i).getString("iconUrl") == null))
                            {
                                car_img.add(vehicle_types.getJSONObject(i).getString("iconUrl"));
                            }
                            else
                                car_img.add("");
                        }
                        else
                            car_img.add("");


                        if (vehicle_types.getJSONObject(i).has("name"))
                        {
                            if (!(vehicle_types.getJSONObject(i).getJSONObject("name") == null))
                            {
                                // The language key comes from UserProfileHandler.user_language,
                                // looked up once for the test and again for the read.
                                if ( vehicle_types.getJSONObject(i).getJSONObject("name").has(UserProfileHandler.user_language(getActivity())) )
                                {
                                    car_name.add(vehicle_types.getJSONObject(i).getJSONObject("name").getString(UserProfileHandler.user_language(getActivity())));
                                    Log.e("How it works",vehicle_types.getJSONObject(i).getJSONObject("name").getString(UserProfileHandler.user_language(getActivity())));
                                }
                                else if (vehicle_types.getJSONObject(i).getJSONObject("name").has("en_US")) {

                                    car_name.add(vehicle_types.getJSONObject(i).getJSONObject("name").getString("en_US"));
                                }
                                else
                                    car_name.add("");
                            }
                            else
                                car_name.add("");
                        }
                        else
                            car_name.add("");

                        if (vehicle_types.getJSONObject(i).has("typeId"))
                        {
                            if (!(vehicle_types.getJSONObject(i).getString("typeId") == null))
                            {
                                car_id.add(vehicle_types.getJSONObject(i).getString("typeId"));
                            }
                            else
                                car_id.add("");
                        }
                        else
                            car_id.add("");


                    }
                }

            }

            // The scroller is built only when the array has entries; by this point the three lists
            // are filled.
            if (vehicle_types.length()>0)
            {
                create_car_type_list(inflater, container);
            }
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Inflates one row per car_name entry into cars_container, loads its icon with Picasso and
     * tags the image "car_image" plus the typeId, so the click handler can find every row image by
     * tag. Each row's listener captures its index j and applies one of three selection cases. Each
     * icon is also saved to a file for the taxi markers.
     */
    public void create_car_type_list(LayoutInflater inflater, ViewGroup container)
    {

        Log.e("Car data:", "Car num :" + car_name.size());

        for (int i =0; i < car_name.size(); i++)
        {



            LinearLayout car_layout =  (LinearLayout) inflater.inflate(R.layout.car_for_scroll, container, false);

            TextView car_title = (TextView) car_layout.findViewById(R.id.car_type_name);

            car_title.setText(car_name.get(i));

            ImageView car_image = (ImageView) car_layout.findViewById(R.id.car_image);

            car_image.setTag("car_image" + car_id.get(i));


            Picasso.with(getActivity()).setIndicatorsEnabled(false);


            Picasso.with(getActivity()).load(car_img.get(i)).into(car_image);


            cars_container.addView(car_layout);

            final int j = i;

            car_layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    Log.e("Cars in Scroller","Clicked car with index: " + j);

                    // Row images are looked up by tag in container, the view the fragment's layout
                    // was inflated into, not in cars_container.
                    final ImageView car_image = (ImageView) container.findViewWithTag("car_image" + car_id.get(j));


                    if (!selected_car_type.equals(""))
                    {
                        // Tapping the type already selected clears the choice: every image goes
                        // back to full alpha, the taxi button shows the any-type icon, and the
                        // filter button returns except with server_id "45". For example, selecting
                        // typeId "2" and tapping it again leaves selected_car_type empty.
                        if (selected_car_type.equals(car_id.get(j)))
                        {
                            //Remove the selected
                            if (!getResources().getString(R.string.server_id).equals("45"))
                                bottom_bar_filter.setVisibility(View.VISIBLE);
                            type_selected_linear.setVisibility(View.INVISIBLE);
                            type_selected_string.setText("");

                            for (int k = 0 ; k < car_id.size(); k++)
                            {
                                ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + car_id.get(k));
                                previous_image_selected.setAlpha(1f);
                            }
                            selected_car_type = "";

                            just_cub_in_button.setImageResource(R.drawable.veh_type_any);
                        }
                        else
                        {
                            //Change the selected and proceed
                            if (!getResources().getString(R.string.server_id).equals("45"))
                                bottom_bar_filter.setVisibility(View.INVISIBLE);
                            // Tapping a different type dims every image to half alpha and then
                            // restores the tapped one, so only the selection stands out.
                            type_selected_linear.setVisibility(View.VISIBLE);
                            type_selected_string.setText(car_name.get(j));

                            for (int k = 0 ; k < car_id.size(); k++)
                            {
                                ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + car_id.get(k));
                                previous_image_selected.setAlpha(0.5f);
                            }
                            car_image.setAlpha(1f);

                            // get_nearby_taxis and request_taxis send this id as the vehicle type.
                            selected_car_type = car_id.get(j);

                            Picasso.with(getActivity()).setIndicatorsEnabled(false);


                            Picasso.with(getActivity()).load(car_img.get(j)).into(just_cub_in_button);
                        }

                    }
                    else
                    {
                        //Empty selection : introduce a new selection

                        if (!getResources().getString(R.string.server_id).equals("45"))
                            bottom_bar_filter.setVisibility(View.INVISIBLE);
                        // With nothing selected, the result is the same as choosing a different
                        // type.
                        type_selected_linear.setVisibility(View.VISIBLE);
                        type_selected_string.setText(car_name.get(j));

                        for (int k = 0 ; k < car_id.size(); k++)
                        {
                            ImageView previous_image_selected = (ImageView) container.findViewWithTag("car_image" + car_id.get(k));
                            previous_image_selected.setAlpha(0.5f);
                        }

                        car_image.setAlpha(1f);

                        selected_car_type = car_id.get(j);

                        Picasso.with(getActivity()).setIndicatorsEnabled(false);


                        Picasso.with(getActivity()).load(car_img.get(j)).into(just_cub_in_button);
                    }





                }
            });

            Log.e("Car data:", "Car name :" + car_name.get(i));
            Log.e("Car data:", "Car img :" + car_img.get(i));
            Log.e("Car data:", "Car id :" + car_id.get(i));


            // Saves the icon as veh_<typeId>.png in the app's files. showTaxisOnMap looks that
            // file up by the taxi's vehType to draw its marker.
            download_image (car_img.get(i), car_id.get(i));

        }
    }

    /**
     * The thread only adds the request to queue_request. Volley delivers the Bitmap on the main
     * thread, where it is written as a PNG. A max width and height of 0 ask for the image
     * unscaled. The null error listener means a failed download is dropped silently, and
     * showTaxisOnMap then uses its default icon.
     */
    public void download_image (final String url, final String car_id)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ImageRequest ir = new ImageRequest(url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response)
                            {
                                // The reply may arrive after the fragment has left its activity.
                                // There is then no files directory to write to, and the image is
                                // skipped.
                                if (getActivity() != null)
                                {
                                    File file = new File(getActivity().getFilesDir(), "veh_" + car_id + ".png");

                                    FileOutputStream ostream;

                                    try
                                    {
                                        ostream = new FileOutputStream(file);
                                        // The quality value 75 is ignored for PNG, which is
                                        // lossless.
                                        response.compress(Bitmap.CompressFormat.PNG, 75, ostream);
                                        ostream.close();
                                        Log.e("", "Saved: " + file.getAbsolutePath());
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        Log.e("", "Didn't Save: " + file.getAbsolutePath());
                                    }
                                }
                                else
                                {
                                    Log.e("", "Activity returns null");
                                }


                            }
                        }, 0, 0, null, null);
                queue_request.add(ir);
            }
        }).start();
    }

    /**
     * Asks near_json for the taxis around the camera target and hands the parsed list to
     * showTaxisOnMap. Coordinates are sent as integer micro-degrees, with posX the longitude and
     * posY the latitude; for example, a target latitude of 40.5 is sent as 40500000. The handled
     * paths and the error listener all reopen finished_showing_taxis, directly or once the
     * animations finish, and hide the loading state.
     */
    public void get_nearby_taxis()
    {

        finished_showing_taxis = false;
        // Counted again from zero as showTaxisOnMap processes the reply.
        occupied_taxis_counter = 0;


        // Shows the loading state in the estimate window before the request goes out.
        showCallOutLoaderGettingTaxiPositions();

        queue_request.cancelAll(TAG_GET_NEAR_BY_TAXIS);

        int center_lat_int;
        int center_long_int;

        CameraPosition new_cam_pos;
        LatLng map_center;


        new_cam_pos = map.getCameraPosition();
        map_center = new_cam_pos.target;


        double center_lat = map_center.latitude;
        double center_long = map_center.longitude;

        // The cast truncates toward zero, so 40.5000009 becomes 40500000.
        center_lat_int = (int) (center_lat * Math.pow(10, 6));
        center_long_int = (int) (center_long * Math.pow(10, 6));

        Log.i("IQTaxi", "center_lat: " + center_lat + " center_long: " + center_long);
        Log.i("IQTaxi", "center_lat_int: " + center_lat_int + " center_long_int: " + center_long_int);



        ///IF NOT CHOSEN VEH_TYPE - PUT -1


        String vehType;

        vehType = selected_car_type;

        // A vehType of -1 asks for every vehicle type.
        if (vehType.equals(""))
            vehType = String.valueOf(-1);

        Log.e("IQTaxi", "Requested VehType: " + vehType);

        final String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));

        final String url = web_server_url + "?calltype=call&tp=near_json&token=" + UserProfileHandler.token(getActivity()) + "&posX=" + center_long_int + "&posY=" + center_lat_int + "&vehType=" + vehType;

        // The token is kept out of the log
        Log.e("", "Nearby taxis url: " + web_server_url + "?calltype=call&tp=near_json&posX=" + center_long_int + "&posY=" + center_lat_int + "&vehType=" + vehType);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                Log.e("", "Response of nearby_json: " + response);
                // Cleared first so that the list holds only this reply's taxis.
                taxi_array_list_new.clear();
                try
                {
                    // getView is null once the view is destroyed. The reply is then dropped, apart
                    // from reopening the gate and the loading state.
                    if (MapContainerFragment.this.getView() != null)
                    {


                        // Reset for each reply, so an estimate from a taxi that has left the area
                        // does not linger.
                        nearest_est_time = Integer.MAX_VALUE;

                        if (response.has("Result"))
                        {
                            // Any Result text containing OK is accepted.
                            if (response.getString("Result").contains("OK"))
                            {

                                JSONArray taxis_json = response.getJSONArray("taxis");

                                // looping through all taxis in the response
                                for (int i = 0; i < taxis_json.length(); i++)
                                {
                                    JSONObject taxi_i = taxis_json.getJSONObject(i);

                                    // taxino, lat, lng, date, orient, mask, vehType and estTime
                                    // are required. A missing one throws JSONException, and the
                                    // catch below ends the whole reply as a connection problem.
                                    String taxi_no = taxi_i.getString("taxino");
                                    Integer taxi_lat = taxi_i.getInt("lat");
                                    Integer taxi_lng = taxi_i.getInt("lng");
                                    String taxi_date = taxi_i.getString("date");
                                    Integer taxi_orientation = taxi_i.getInt("orient");

                                    Integer occupied_mask = taxi_i.getInt("mask");

                                    Integer taxi_mask =  VehtypeMask.parseState(occupied_mask);

                                    String taxi_type = taxi_i.getString("vehType");

                                    String est_time_i = taxi_i.getString("estTime");

                                    Integer taxi_est_time = Integer.parseInt(est_time_i);

                                    Log.i("taxi_est_time", "taxi_est_time: " + taxi_est_time);



                                    Long taxi_linux_time = null;

                                    if (taxi_i.has("linuxTime"))
                                    {
                                        taxi_linux_time = taxi_i.getLong("linuxTime");

                                        // After the loop this holds the linuxTime of the last
                                        // taxi that carried one. It keeps its previous value if
                                        // none did.
                                        _latest_nearby_epoch = taxi_linux_time;


                                        Log.e("", "linuxTime: " + taxi_linux_time);



                                    }

                                    // A missing valid key counts as invalid and leaves
                                    // last_lat_lng null, so a new taxi of this kind gets no
                                    // marker.
                                    Boolean valid_position = false;

                                    if (taxi_i.has("valid"))
                                    {
                                        valid_position = taxi_i.getBoolean("valid");
                                        Log.e("", "valid: " + valid_position);
                                    }

                                    LatLng last_lat_lng = null;





                                    if (valid_position)
                                    {
                                        // Server coordinates are integer micro-degrees, so
                                        // 23712345 becomes 23.712345.
                                        double lat = taxi_lat;
                                        double lng = taxi_lng;

                                        lat = lat / Math.pow(10, 6);
                                        lng = lng / Math.pow(10, 6);

                                        last_lat_lng = new LatLng(lat, lng);
                                    }


                                    String polyline_string = null;

                                    Polyline taxi_polyline = null;

                                    if (taxi_i.has("poly"))
                                    {
                                        // The route comes as an encoded polyline decoded by
                                        // PolylineTools. It is added to the map with width 0, so
                                        // it is never drawn and serves only as the animation path
                                        // through getPoints.
                                        polyline_string = taxi_i.getString("poly");

                                        List<LatLng> poly = PolylineTools.Decode(polyline_string);


                                        PolylineOptions polylineOptions = new PolylineOptions();

                                        for (LatLng lat_lng_i : poly)
                                        {
                                            polylineOptions.add(new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));
                                        }

                                        taxi_polyline = map.addPolyline(polylineOptions);

                                        taxi_polyline.setWidth(0);

                                        Log.e("", "poly: " + polyline_string);

                                    }




                                    // Only free taxis, those with mask 0 after parseState, feed
                                    // the estimate. For example, free taxis at 300 s and 180 s and
                                    // an occupied one at 60 s leave nearest_est_time at 180.
                                    if (taxi_mask.equals(0))
                                    {
                                        if (taxi_est_time < nearest_est_time)
                                            nearest_est_time = taxi_est_time;
                                    }

                                    Taxi taxi_new = new Taxi (taxi_no,  taxi_lat, taxi_lng,  taxi_orientation,  taxi_date,  taxi_mask,  taxi_type, taxi_est_time, taxi_linux_time, valid_position, polyline_string, taxi_polyline, last_lat_lng, null, null, null);

                                    taxi_array_list_new.add(taxi_new);


                                } //end of for loop


                                // From here on, showTaxisOnMap handles the markers, counters and
                                // the finished flag.
                                showTaxisOnMap(taxi_array_list_new);



                            }

                            else
                            {
                                // A non-OK result removes every taxi. map.clear also removes the
                                // estimate marker and every other marker and polyline.
                                taxi_array_list.clear();

                                map.clear();

                                finished_showing_taxis = true;
                                moved_map = false;
                                hideCallOutLoaderGettingTaxiPositions();

                            }
                        }
                        else
                        {
                            //Result did not come as a result from web server.
                            taxi_array_list.clear();

                            map.clear();

                            finished_showing_taxis = true;
                            moved_map = false;
                            hideCallOutLoaderGettingTaxiPositions();

                        }

                    }
                    else
                    {
                        Log.e("", "Fragment not attached");
                        finished_showing_taxis = true;
                        moved_map = false;
                        hideCallOutLoaderGettingTaxiPositions();

                    }


                    // Reached after OK and non-OK replies and in the detached case, so only a
                    // parse exception or a network error leaves the problem text showing.
                    hide_problem_connection();
                }

                catch (JSONException e1)
                {
                    e1.printStackTrace();
                    Log.e("IQTaxi", "Json parsing error for near_json");
                    // A malformed reply is shown as a connection problem and ends the round.
                    show_problem_connection();
                    finished_showing_taxis = true;
                    moved_map = false;
                    hideCallOutLoaderGettingTaxiPositions();
                }



            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("IQTaxi","Error Response: " + error);

                // Network errors reopen the gate, so the next tick tries again.
                show_problem_connection();
                finished_showing_taxis = true;
                moved_map = false;
                hideCallOutLoaderGettingTaxiPositions();

            }
        });
        req.setTag(TAG_GET_NEAR_BY_TAXIS);
        queue_request.add(req);

    }

    //Taxi display functions
    public void showTaxisOnMap(ArrayList<Taxi> taxis_new){
        //remove taxis from map
            ArrayList<Taxi> taxis_for_removal = new ArrayList<>();
            // Merges the new reply into taxi_array_list by taxi number. Taxis missing from the
            // reply lose their marker and route, new ones get a marker, and known ones are updated
            // in place. Removals are collected in a separate list first, because removing from
            // taxi_array_list while iterating over it would throw ConcurrentModificationException.
            for (Taxi taxi : taxi_array_list) {
                if(getTaxiById(taxi.getTaxino(), taxis_new) == null) {
                    taxis_for_removal.add(taxi);
                }
            }
            removeTaxisFromMap(taxis_for_removal, Definitions.MAP_NEARBY);

            //animate taxis
            this.finished_nearby_animations_counter = 0;
            // The counter starts at 0 for this round. Each taxi adds one when its marker reaches
            // its place, either at once or when animateMarker reaches the last route point.
            for(Taxi taxi_new : taxis_new) {
                Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), taxi_array_list);
                Boolean taxi_epoch_changed = false;
                float taxis_alpha;
                Marker marker;
                //add new taxi that isn't in the list yet to the map
                if(taxi_from_taxis == null) {
                    // A marker needs a position: a taxi reported without a valid one is left
                    // out (its route taken off the map) until a report gives it one.
                    if (taxi_new.getLast_coordinate() == null) {
                        // Only its route is dropped. Because it is not added to taxi_array_list,
                        // it does not count toward finished_nearby_animations_counter either.
                        if (taxi_new.getPolyline() != null) {
                            taxi_new.getPolyline().remove();
                        }
                        continue;
                    }
                    // A new taxi always counts as a fresh fix, so it is animated when it has a
                    // route.
                    taxi_epoch_changed = true;
                    taxi_from_taxis = taxi_new;
                    Polyline taxi_poly = taxi_from_taxis.getPolyline();

                    List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();
                    LatLng lat_lng_first;
                    // The marker starts at the first route point so that the animation covers the
                    // whole route. Without a route, it starts where it will stay.
                    if(taxi_points.size() > 0)
                        lat_lng_first = taxi_points.get(0);
                    else
                        lat_lng_first = taxi_from_taxis.getLast_coordinate();

                    //Marker
                    Bitmap myBitmap;
                    // Uses the icon file that download_image wrote for this vehicle type. If that
                    // download has not finished or has failed, the just_cab drawable is used.
                    File imgFile = new  File(getActivity().getFilesDir(), "veh_"+taxi_from_taxis.getType()+".png");
                    if(imgFile.exists()){
                        Log.e("", "Cartype file exists");
                        myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    }else{
                        Log.e("", "Cartype file not exists");
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.just_cab);
                    }


                    // Keeps the icon's aspect ratio at marker_height, then widens it by 1.3. For
                    // example, a 100 by 50 bitmap with a marker_height of 40 px gives a ratio of 2
                    // and a width of 104 px.
                    double ratio = (double) myBitmap.getWidth()/myBitmap.getHeight();

                    int marker_height = (int) getActivity().getResources().getDimension(R.dimen.marker_height);
                    int marker_width = (int) ((marker_height*ratio)*1.3);

                    // Occupied taxis, those with any mask other than 0, are drawn at 30 % opacity
                    // and counted.
                    if (taxi_from_taxis.getMask().equals(0)) {
                        taxis_alpha = 1.0f;
                    } else {
                        taxis_alpha = 0.3f;
                        occupied_taxis_counter++;
                    }

                    marker = map.addMarker(new MarkerOptions()
                            .position(lat_lng_first)
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(
                                            Bitmap.createScaledBitmap(myBitmap,
                                                    marker_width, marker_height, false)
                                    )
                            )
                            .anchor(0.5f, 0.5f)
                            .snippet(taxi_from_taxis.getTaxino()));

                    // Marker clicks are consumed in onResume, so the info window with the
                    // taxi-number snippet does not open on a tap.
                    marker.setAlpha(taxis_alpha);
                    taxi_from_taxis.setMarker(marker);


                    taxi_array_list.add(taxi_from_taxis);
                }else{
                    //update data of existing taxi
                    // linuxTime is optional (null when missing), so the two are compared as
                    // objects: two reports without one count as unchanged.
                    if(!Objects.equals(taxi_from_taxis.getLinux_time(), taxi_new.getLinux_time()))
                        taxi_epoch_changed = true;

                    // An invalid report keeps the last good position and coordinate.
                    if(taxi_new.getValid()) {
                        taxi_from_taxis.setLat(taxi_new.getLat());
                        taxi_from_taxis.setLng(taxi_new.getLng());
                        taxi_from_taxis.setLast_coordinate(taxi_new.getLast_coordinate());
                    }

                    taxi_from_taxis.setOrient(taxi_new.getOrient());
                    taxi_from_taxis.setDate(taxi_new.getDate());
                    taxi_from_taxis.setMask(taxi_new.getMask());
                    taxi_from_taxis.setType(taxi_new.getType());
                    taxi_from_taxis.setEst_time(taxi_new.getEst_time());

                    // Stored after the comparison above, so the next reply is compared with this
                    // one.
                    taxi_from_taxis.setLinux_time(taxi_new.getLinux_time());

                    taxi_from_taxis.setValid(taxi_new.getValid());

                    // The previous route is taken off the map before this reply's route replaces
                    // it. get_nearby_taxis has already added the new route, invisible.
                    if (taxi_from_taxis.getPolyline() != null) {
                        taxi_from_taxis.getPolyline().getPoints().clear();
                        taxi_from_taxis.getPolyline().remove();
                    }

                    taxi_from_taxis.setPoly(taxi_new.getPoly());
                    taxi_from_taxis.setPolyline(taxi_new.getPolyline());


                    if (taxi_from_taxis.getMask().equals(0)) {
                        taxis_alpha = 1.0f;
                    } else {
                        taxis_alpha = 0.3f;
                        occupied_taxis_counter++;
                    }

                    marker = taxi_from_taxis.getMarker();
                    // Opacity is refreshed because the taxi may have switched between free and
                    // occupied.
                    marker.setAlpha(taxis_alpha);

                    taxi_from_taxis.setMarker(marker);
                    // taxi_from_taxis is the object already in the list, so this call only writes
                    // it back at its own index.
                    updateTaxiWithId(taxi_from_taxis, Definitions.MAP_NEARBY);
                }
                Polyline taxi_poly = taxi_from_taxis.getPolyline();
                //get polyline for animation
                List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();

                if (taxi_from_taxis.getPolyline() != null) {
                    // Animates only when the route has points, the fix is new and the position is
                    // valid. Otherwise the marker jumps straight to the last coordinate and counts
                    // at once.
                    if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()) {
                        animateMarker(marker, taxi_points, 0, false, Definitions.MAP_NEARBY);
                    } else {
                        // The marker is hidden while it moves so the jump is not seen, then shown
                        // again at the taxi's opacity.
                        marker.setAlpha(0.0f);
                        marker.setPosition(taxi_from_taxis.getLast_coordinate());
                        marker.setAlpha(taxis_alpha);
                        finished_nearby_animations_counter++;
                        checkIsAllTaxisFinished(Definitions.MAP_NEARBY);
                    }
                }else{
                    marker.setAlpha(0.0f);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(taxis_alpha);
                    finished_nearby_animations_counter++;
                    checkIsAllTaxisFinished(Definitions.MAP_NEARBY);
                }

            }
        // Also covers a round with no taxis: 0 finished against an empty list sets
        // finished_showing_taxis at once.
        checkIsAllTaxisFinished(Definitions.MAP_NEARBY);

        // Clearing moved_map and the loading state here lets the estimate window show a time
        // again.
        moved_map = false;
        hideCallOutLoaderGettingTaxiPositions();
    }

    /**
     * Sets the finished flag for the given list once its counter reaches the list size. Any type
     * other than MAP_NEARBY or MAP_COMING does nothing.
     */
    public void checkIsAllTaxisFinished(int type){
        if(type == Definitions.MAP_NEARBY){
            if(finished_nearby_animations_counter >= taxi_array_list.size()){
                finished_showing_taxis = true;
            }
        }else if(type == Definitions.MAP_COMING){
            if(finished_coming_animations_counter >= coming_taxi_array_list.size()){
                finished_get_taxi_positions = true;

            }
        }
    }

    /**
     * Linear search by taxi number; returns the first match, or null if there is none.
     */
    public Taxi getTaxiById(String taxiID, ArrayList<Taxi> taxis) {
        for (Taxi taxi : taxis) {
            if (taxi.getTaxino().equals(taxiID)) return taxi;
        }
        return null;
    }

    /**
     * Replaces every entry of the chosen list whose taxi number matches. set does not change the
     * list's size, so the for-each loop over the list can call it.
     */
    public void updateTaxiWithId(Taxi taxi_new, int type){
        if(type == Definitions.MAP_NEARBY){
            int i = 0;
            for (Taxi taxi : taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) taxi_array_list.set(i, taxi_new);
                i++;
            }
        }else if(type == Definitions.MAP_COMING){
            int i = 0;
            for (Taxi taxi : coming_taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) coming_taxi_array_list.set(i, taxi_new);
                i++;
            }
        }
    }

    /**
     * Takes each given taxi's route and marker off the map and removes the taxi from the chosen
     * list. List.remove matches with equals, so the caller passes entries taken from that same
     * list. Every given taxi must have a marker, and taxis enter either list only together with
     * one.
     */
    public void removeTaxisFromMap(ArrayList<Taxi> taxis, int type){
        if(type == Definitions.MAP_NEARBY)
        {
            for(Taxi taxi : taxis){
                if (taxi.getPolyline() != null) {
                    taxi.getPolyline().getPoints().clear();
                    taxi.getPolyline().remove();
                }
                taxi.getMarker().remove();
                taxi_array_list.remove(taxi);
            }
        }else if(type == Definitions.MAP_COMING){
            for(Taxi taxi : taxis){
                if (taxi.getPolyline() != null) {
                    taxi.getPolyline().getPoints().clear();
                    taxi.getPolyline().remove();
                }
                taxi.getMarker().remove();
                coming_taxi_array_list.remove(taxi);
            }
        }
    }

    /**
     * Moves the marker along taxi_points one leg at a time. Each leg runs 500 ms in 16 ms frames
     * from the marker's position to point index, then calls itself for index + 1, so a route of 4
     * points takes about 2 s. After the last point it counts the taxi for its list and checks the
     * round. With hideMarker set, the marker is hidden at the first target and the chain stops
     * without counting.
     */
    public void animateMarker(final Marker marker, final List<LatLng> taxi_points, final int index, final boolean hideMarker, final int type) {
        // A new Handler on the calling thread's looper, the main thread here, for each leg.
        // onDestroyView does not reach these handlers.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        // The start point goes through a screen projection and back, so it is the marker position
        // as the current projection places it.
        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The animation progress is linear in elapsed time. For example, 250 ms elapsed
                // gives t = 0.5, halfway between the start and the target point. A frame later than
                // 500 ms gives t = 1, the target point itself.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / 500));
                double lng = t * taxi_points.get(index).longitude + (1 - t) * startLatLng.longitude;
                double lat = t * taxi_points.get(index).latitude + (1 - t) * startLatLng.latitude;

                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                        if (index < taxi_points.size()-1) {
                            animateMarker(marker, taxi_points, index+1, false, type);
                        } else {
                            // last point reached: count this taxi's animation as finished
                            if(type == Definitions.MAP_NEARBY){
                                finished_nearby_animations_counter++;
                            }else if(type == Definitions.MAP_COMING){
                                finished_coming_animations_counter++;
                            }

                            checkIsAllTaxisFinished(type);
                        }
                    }
                }
            }
        });
    }

    /**
     * Forward-geocodes the typed text to at most 10 addresses and lists them under the search box.
     * Choosing one centres the camera there, writes its formatted address into the box and hides
     * the list. With no results the list is hidden, and an IOException from the geocoder is only
     * logged.
     */
    protected void searchByAddress(String locationName) {
        try {
            List<Address> results = geocoder.getFromLocationName(locationName, 10);
            if (results.size() > 0) {
                search_results_list.setVisibility(View.VISIBLE);
                Log.e("Map", "results: " + results);
                ListAdapter ad = addressToList(getActivity(), results);
                search_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Address adrs = results.get(position);
                        Location selected_location = new Location("");
                        selected_location.setLatitude(adrs.getLatitude());
                        selected_location.setLongitude(adrs.getLongitude());
                        center_map_on_my_location(selected_location);
                        map_search.setText(formatAddress(adrs));
                        search_results_list.setAdapter(null);
                        search_results_list.setVisibility(View.GONE);
                    }
                });
                search_results_list.setAdapter(ad);
            } else {
                search_results_list.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            Log.d("", e.getMessage());
        }
    }

    /**
     * One formatted line per address, in result order, so list position i maps to results.get(i)
     * in the click handler.
     */
    public static ListAdapter addressToList(Activity act, List<Address> results) {
        List<String> addresses = new ArrayList<>(results.size());

        for (Address add : results)
            addresses.add(formatAddress(add));

        return new ArrayAdapter<String>(act,
                R.layout.search_address_list_item, addresses);
    }

    /**
     * Joins up to three address lines, the second after a space and the third after a comma: lines
     * "A", "B", "C" give "A B,C". A missing second or third line is skipped. A missing first line
     * is appended as "null" by StringBuilder.
     */
    public static String formatAddress(Address add) {
        String second = add.getAddressLine(1);
        String third = add.getAddressLine(2);
        StringBuilder builder = new StringBuilder();
        builder.append(add.getAddressLine(0))
                .append(second != null ? " " + second : "")
                .append(third != null ? "," + third : "");
        return builder.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("IQTaxi", "MapContainer in Destroy");
    }

    /**
     * Runs on every resume. It fetches the GoogleMap from mapFragment and wires its listeners
     * again, replacing those set on the previous resume. allow_center_map is reopened so the next
     * location fix centres the camera once more, and the call-approval flags start cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("IQTaxi", "MapContainer on Resume");

        approve_call_taxi = false;
        call_button_when_info_clicked = false;
        if (isGoogleMapsInstalled()) {
            allow_center_map = true;
            // mapFragment exists only when Maps is installed, which matches the check above.
            map = mapFragment.getMap();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            change_position_of_my_location_button(mapFragment);

            map.getUiSettings().setZoomControlsEnabled(false);

            // A new Geocoder on each resume, used by both the search box and geocodeMarker.
            geocoder = new Geocoder(getActivity());

            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location my_location) {
                    // Every fix is kept, even after centring has stopped, for the distance checks
                    // of the taxi button.
                    my_location_global = my_location;
                    if (my_location_global != null) {
                        Log.e("", String.format(Locale.US,
                                "my location long-lat: %.6f %.6f",
                                my_location_global.getLongitude(), my_location_global.getLatitude()));
                    }

                    if (allow_center_map) {
                        center_map_on_my_location(my_location);
                    }
                }
            });

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map_is_loaded = true;
                    // get_first_screen_campaigns checks its location targets against
                    // current_address_results, the address under the camera.
                    if (ServerSettingHandler.campaignsEnabled(getActivity())) {
                        Log.e("", "Campaigns enabled");
                        get_first_screen_campaigns();
                    }
                    // The search box is hidden during a call, so an unfinished stored call is
                    // offered for resuming only on the idle screen.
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
                    if (map_is_loaded) {
                        new_update_address_text_after_delay(cameraPosition);
                    }
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                // Returning true consumes the click, so the map neither centres on the marker nor
                // opens its info window.
                boolean doNotMoveCameraToCenterMarker = true;
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return doNotMoveCameraToCenterMarker;
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (search_results_list.getVisibility() == View.VISIBLE){
                        search_results_list.setAdapter(null);
                        search_results_list.setVisibility(View.GONE);
                    }
                }
            });

            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame, and the map asks
                    // getInfoContents for the contents.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    // Any marker other than the estimate marker gets null, so the map shows its
                    // default contents.
                    View my_view = null;
                    if (marker.equals(marker_for_est_time_info)){
                        approve_call_taxi = false;
                        call_button_when_info_clicked = false;
                        Log.e("","Called getInfoContents for marker_for_est_time_info");
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        my_view = inflater.inflate(R.layout.est_time_info_window, null);

                        RelativeLayout est_loader_relative = (RelativeLayout) my_view.findViewById(R.id.est_loader_relative);
                        LinearLayout est_title_sub_lin = (LinearLayout) my_view.findViewById(R.id.est_title_sub_lin);
                        TextView est_time_title = (TextView) my_view.findViewById(R.id.est_time_title);
                        TextView est_time_sub = (TextView) my_view.findViewById(R.id.est_time_sub);
                        RelativeLayout est_image_relative = (RelativeLayout) my_view.findViewById(R.id.est_image_relative);
                        TextView est_min_num = (TextView) my_view.findViewById(R.id.est_min_num);
                        TextView est_min_text = (TextView) my_view.findViewById(R.id.est_min_text);
                        ImageView est_time_arrow = (ImageView) my_view.findViewById(R.id.est_time_arrow);

                        Log.e("","time_to_nearest_taxi entered");
                        // There are three cases, the same as in time_to_nearest_taxi: a known
                        // estimate, no taxis at all, or every taxi occupied. In each case,
                        // moved_map or a fetch in progress shows the loading view instead.
                        if ((taxi_array_list.size() > 0) && (nearest_est_time != Integer.MAX_VALUE) &&
                                (!map_search.getText().toString().equals(getResources().getText(R.string.no_address))) &&
                                (active_taxi_handler)) {
                            Log.e("","time_to_nearest_taxi 1");
                            final double time_in_minutes;
                            // Converts seconds to minutes. Under 2 minutes it rounds up, from 2
                            // minutes it rounds down, and 0 becomes 1. For example, 45 s gives 1,
                            // 100 s gives 2, 150 s gives 2 and 0 s gives 1.
                            time_in_minutes = ((double) nearest_est_time) / 60;
                            double time_in_minutes_rounded;
                            if (time_in_minutes < 2) {
                                time_in_minutes_rounded = Math.ceil(time_in_minutes);
                            } else {
                                time_in_minutes_rounded = Math.floor(time_in_minutes);
                            }
                            if (time_in_minutes_rounded == 0) {
                                time_in_minutes_rounded = 1;
                            }
                            String time_in_string = String.format(Locale.US, "%.0f", time_in_minutes_rounded);

                            if ((!moved_map) && (!getting_taxi_positions)) {
                                est_time_title.setText(getResources().getString(R.string.est_pickup_time));
                                est_time_sub.setText(getResources().getString(R.string.est_pickup_call_now));
                                est_min_num.setText(time_in_string);
                                est_min_text.setText(getResources().getString(R.string.min_text));
                                // Only this case lets a tap on the window press the taxi button.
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
                                // The all-occupied case sets approve_call_taxi but not
                                // call_button_when_info_clicked, so a tap on this window does
                                // nothing.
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
                    // A tap presses bottom_bar_taxi, which runs the same distance checks as
                    // tapping the button directly.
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

    /**
     * Closes the three gates and drops every runnable queued on both poll handlers. Marker
     * animations post to their own handlers and are not affected.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.e("IQTaxi","MapContainer on DestroyView");

        finished_showing_taxis = false;
        finished_get_call_results = false;
        finished_get_taxi_positions = false;

        get_near_by_handler.removeCallbacksAndMessages(null);
        taxi_positions_handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides the idle controls, darkens the bar, locks the side drawer and sends the call with
     * request_taxis. The nearby list and estimate are reset, so the estimate window has nothing to
     * show during the call.
     */
    public void change_to_waiting_taxi_mode(){
        taxi_array_list.clear();
        nearest_est_time = Integer.MAX_VALUE;
        collapse(bottom_bar_cars, getActivity());
        iq_marker.setVisibility(View.GONE);
        bottom_bar_taxi.setEnabled(false);
        just_cub_in_button.setVisibility(View.INVISIBLE);
        bottom_bar_menu.setVisibility(View.INVISIBLE);
        // With server_id "45", neither the filter button nor the type label is touched.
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
        // lock_unlock(1) here and lock_unlock(0) in restore_to_default_mode bracket the call.
        NavigationDrawerFragment.lock_unlock(1);

        request_taxis();
    }

    /**
     * Switches to the taxis-coming panel once get_call_results has accepted taxis. It closes the
     * loader, shows the pick-up address and starts the coming-taxi poll. With no taxi numbers, it
     * tells the user none is available, drops the stored call and returns to the idle screen.
     */
    public void change_to_taxis_coming(){
        collapse(bottom_bar_cars, getActivity());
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
        if (getResources().getString(R.string.server_id).equals("45")) {
            call_results_cancel.setVisibility(View.VISIBLE);
        }
        call_results_pickup_address.setText(String.format(Locale.US, "%s: %s %s",
                getActivity().getResources().getString(R.string.pickup_word), CallDataHandler.pick_up_address(getActivity()),
                CallDataHandler.pick_up_city(getActivity())));
        NavigationDrawerFragment.lock_unlock(1);
        // Both the field and the preference are set, since each poll tick reloads the field from
        // the preference.
        active_taxi_positions_handler = true;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", true).apply();

        if (call_res_taxi_no.size() > 0){
            // Clears the nearby markers and routes before the coming markers are drawn, and opens
            // the gate so the first tick sends.
            map.clear();
            finished_get_taxi_positions = true;
            get_coming_taxis_interval();
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.no_available_taxis), Toast.LENGTH_SHORT).show();
            save_empty_killed_call();
            restore_to_default_mode();
        }
    }

    /**
     * Resumes polling for a call whose id was stored when it was sent and which the caller has
     * already put in call_id. It shows the waiting layout, stops the nearby poll through
     * get_taxis_flag, restarts the timeout window from now and polls results with the stored
     * taxis_num.
     */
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
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null){
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The window of get_call_results_again now counts from the resume, not from the original
        // request.
        call_result_millisecs = System.currentTimeMillis();
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
        get_call_results(taxi_num);
    }

    /**
     * Marks the call finished on this device. It swaps the complete button for the finished panel,
     * stops the coming-taxi poll, forgets the stored call and turns every result row into a tick,
     * then asks the server for points for the completed call.
     */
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
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();

        save_empty_killed_call();

        for (int i=0;i<call_res_taxi_no.size();i++) {
            final View car_view = rootView.findViewWithTag("coming_car_image" + i);
            final View cancel_view = rootView.findViewWithTag("coming_car_cancel" + i);
            // A row missing either the car image or the cancel view is skipped.
            if ((car_view != null) && (cancel_view != null)) {
                ImageView car = (ImageView) rootView.findViewWithTag("coming_car_image" + i);
                LinearLayout cancel = (LinearLayout) rootView.findViewWithTag("coming_car_cancel" + i);
                TextView textView_taxi_no = (TextView) rootView.findViewWithTag("coming_car_number" + i);

                car.setImageResource(R.drawable.tick_circle);
                cancel.setVisibility(View.INVISIBLE);
                textView_taxi_no.setVisibility(View.INVISIBLE);
                // The tick gets the call_row_tick_height height and a wrap_content width,
                // replacing the row image's own layout parameters.
                int tick_height = (int)getResources().getDimension(R.dimen.call_row_tick_height);
                car.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (tick_height)));
            }
        }

        // Asks for action type 1 with the call id. Points are reported to the user only when
        // campaigns are enabled.
        get_points_task(1,-1,call_id);
    }

    /**
     * Requests a points credit for an action from Campains.aspx, adding acID unless the id is
     * "-1". It uses its own queue, which shadows the static one and is stopped once the reply or
     * error arrives. A resultCode of 0 shows the points in a dialog and a notification when
     * campaigns are enabled.
     */
    public void get_points_task(int actiontype, int points, String actionID){
        RequestQueue queue_request = Volley.newRequestQueue(getActivity());

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
        String url = web_server_url+"?tp=credit&token="+UserProfileHandler.token(getActivity())+"&actype="+actiontype;
        if (!actionID.equals("-1")) {
            url = url+"&acID="+actionID;
        }
        // The token is kept out of the log
        Log.e("Campaigns","Get Points url: "+web_server_url+"?tp=credit&actype="+actiontype);

        JsonObjectRequest points_request = new JsonObjectRequest(Request.Method.GET, url, null,
        new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.e("IQTaxi", "Response of Get Points: " + response);
                // Stopping the local queue after its single request ends its dispatcher threads.
                queue_request.stop();
                // If resultCode parses but pts does not, the dialog reports 0 points. If
                // resultCode itself is missing, the status stays 9999 and only ERROR is logged.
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
                queue_request.stop();
            }
        });
        queue_request.add(points_request);
    }

    /**
     * Returns every view to the idle state, clears the coming-taxi state and the map, stops the
     * coming poll and restarts the nearby one. Finishing, cancelling, refusal and failure all end
     * here.
     */
    public void restore_to_default_mode() {
        coming_taxi_array_list.clear();
        coming_taxis_arrivated.clear();
        iq_marker.setVisibility(View.VISIBLE);
        MapContainerFragment.bottom_bar_taxi.setEnabled(true);
        call_results_list.setAdapter(null);
        // Removes every marker and route, including the estimate marker.
        map.clear();
        MapContainerFragment.bottom_bar_taxi.setImageResource(R.drawable.bottom_bar_taxi_black_d);
        just_cub_in_button.setVisibility(View.VISIBLE);
        just_cub_in_button.setColorFilter(null);
        bottom_bar_menu.setVisibility(View.VISIBLE);
        if (!getResources().getString(R.string.server_id).equals("45")){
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
        MapContainerFragment.this.active_taxi_positions_handler = false;
        shared_preferences.edit().putBoolean("get_taxi_positions_flag", false).apply();
        NavigationDrawerFragment.lock_unlock(0);
        MapContainerFragment.this.active_taxi_handler = true;
        shared_preferences.edit().putBoolean("get_taxis_flag", true).apply();
        // Posts another tick chain on get_near_by_handler after the refresh delay.
        get_near_by_interval();
    }

    /**
     * Sends the call request built from the data stored by CallDataHandler and from the profile.
     * On an OK reply it stores the call id for resuming and starts get_call_results. Missing call
     * fields fall back to the defaults in the declaration, such as one passenger and address
     * number "0".
     */
    public void request_taxis() {

        String pick_up_long = "", pick_up_lat = "", taxi_num = "", destination = "", passenger_num = "1", send_car_type, note = "", adjusted_address_num = "0";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null) {
                pick_up_long = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null) {
                pick_up_lat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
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
            if (CallDataHandler.call_taxi_data(getActivity()).getString("pass_num") != null) {
                passenger_num = CallDataHandler.call_taxi_data(getActivity()).getString("pass_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (selected_car_type.equals("")) {
            send_car_type = "-1";
        } else {
            send_car_type = selected_car_type;
        }

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("note") != null) {
                note = CallDataHandler.call_taxi_data(getActivity()).getString("note");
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

        // An MD5 of the current time in milliseconds gives each call its own id. cancel_call,
        // cancel_taxi, get_call_results and get_coming_taxis read it back from the preferences.
        final String clientcallid = ConvertToMd5.md5(String.valueOf(System.currentTimeMillis()));
        shared_preferences.edit().putString("clientcallid", clientcallid).apply();

        JSONObject params = new JSONObject();
        try {
            params.put("dev", "Android");
            params.put("tp", "sc");
            // Free-text values are encoded with Uri.encode before joining. Coordinates and counts
            // are sent as they are.
            params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
            params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
            params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
            params.put("rn", Uri.encode(adjusted_address_num));
            params.put("cm", Uri.encode(note));
            // gx is the longitude and gy the latitude, as strings taken from the call data.
            params.put("gx", pick_up_long);
            params.put("gy", pick_up_lat);

            params.put("ir", "f");
            Log.e("", "Taxis Num: " + taxi_num);
            params.put("tn", taxi_num);

            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(destination));
            params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
            // vt is -1 when any type is accepted.
            params.put("vt", send_car_type);
            params.put("pi", "-1");
            params.put("gcm", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
            params.put("pass_no", passenger_num);
            params.put("bp", "f");
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("", "Long: " + pick_up_long);
        Log.e("", "Lat: " + pick_up_lat);

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
            String url = web_server_url + stringParams;
            // The query string carries the user's token, so only the base url is logged
            Log.e("", web_server_url);

            // The dialog stays up until a reply or a failed request decides the outcome. On an
            // OK reply it is shown again while polling.
            loader.setTitle(getResources().getString(R.string.sending_request));
            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();

            final String finalTaxi_num = taxi_num;
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        public void onResponse(String response) {
                            Log.e("IQTaxi", "post response: " + response);
                            // Any reply containing OK counts, and its second CRLF-separated line
                            // is the call id. For example, "OK\r\n4711" gives call_id "4711".
                            if (response.contains("OK")) {
                                loader.setMessage(getResources().getString(R.string.wait_while_loading));
                                loader.show();
                                String[] confirmed_data = response.split("\\r\\n");
                                call_id = "";
                                call_id = confirmed_data[1];
                                Log.e("", "call_id: " + call_id);
                                call_result_millisecs = System.currentTimeMillis();
                                // Stored together with the time, so an interrupted call can be
                                // offered for resuming at the next map load.
                                CallUnexpectedKilled.save_killed_call_id(getActivity(), call_id);
                                CallUnexpectedKilled.save_killed_time(getActivity(), call_result_millisecs);
                                get_call_results(finalTaxi_num);
                            } else {
                                loader.dismiss();
                                // A refused call also clears the stored call.
                                save_empty_killed_call();
                                restore_to_default_mode();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            Log.e("IQTaxi", "post response error: " + error);
                            // A failed request, as a refused call: the loader closes and the screen is reset.
                            loader.dismiss();
                            restore_to_default_mode();
                        }
                    }
            );

            // Zero retries means Volley sends the call request once, so a retry never duplicates
            // the call. The zero timeout is passed to the HTTP stack as it is.
            int DEFAULT_TIMEOUT_MS = 0;
            int DEFAULT_MAX_RETRIES = 0;
            float DEFAULT_BACKOFF_MULT = 1f;
            myReq.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT_MS,
                    DEFAULT_MAX_RETRIES,
                    DEFAULT_BACKOFF_MULT));

            queue_request.add(myReq);
        }
    }

    /**
     * Polls cr_json for the answers to call_id and decides the next step: status 0 stops, 2
     * retries within the timeout, and anything else parses Results. An empty Results array polls
     * again at once. A row with call_res 30 or an empty taxi rejects the reply and cancels the
     * call. Missing fields or a parse error clear what was parsed, which leads to another poll
     * within the timeout.
     */
    public void get_call_results(final String taxi_num_temp) {
        finished_get_call_results = false;
        String destination = "";

        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String clientcallid = shared_preferences.getString("clientcallid", "");

        JSONObject params = new JSONObject();
        try {
            // cids carries the call id, and txN carries the taxi count passed through every
            // repeat.
            params.put("tp", "cr_json");
            params.put("cids", call_id);
            params.put("calltype", "call");
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("dn", Uri.encode(destination));
            params.put("txN", taxi_num_temp);
            params.put("clientcallid", Uri.encode(clientcallid));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
            String url = web_server_url + stringParams;
            // The query string carries the user's token, so only the base url is logged
            Log.e("", "cr_json: " + web_server_url);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("IQTaxi", "Response of Call_Results: " + response);
                    hide_problem_connection();
                    if (response != null) {
                        if (response.has("response")) {
                            // Stays -1 if response is not an integer, which takes the default
                            // branch.
                            Integer response_status = -1;
                            JSONArray results_array = null;
                            try {
                                response_status = response.getInt("response");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            switch (response_status) {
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
                                            if (results_array.length() == 0) {
                                                Log.e("", "No taxis in array,get_call_results Again");
                                                // This repeat skips get_call_results_again, so the
                                                // timeout window does not limit it.
                                                get_call_results(taxi_num_temp);
                                            } else {
                                                Log.e("", "Find Taxis,so procceed with data (ShowConfirmation) ");
                                                call_res_call_res.clear();
                                                call_res_taxi_no.clear();
                                                call_res_plate_no.clear();
                                                call_res_taxi_type.clear();
                                                call_res_call_id.clear();
                                                call_res_driver_id.clear();
                                                call_res_call_time.clear();

                                                // Stays true for rows that are only incomplete. Only
                                                // call_res 30 and an empty taxi set it false.
                                                Boolean call_res_valid = true;
                                                for (int i = 0; i < results_array.length(); i++) {
                                                    try {
                                                        if (results_array.getJSONObject(i).has("call_res")) {

                                                            if (results_array.getJSONObject(i).getString("call_res") != null) {
                                                                // call_res is added before the taxi check, so every
                                                                // branch that gives up has to clear all the lists to
                                                                // keep them aligned.
                                                                call_res_call_res.add(results_array.getJSONObject(i).getInt("call_res"));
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
                                                                                // A missing or empty call_ID or driverid becomes -1,
                                                                                // keeping one entry per kept row.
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
                                                        // As for the other malformed rows, the loop stops
                                                        // and another poll follows.
                                                        break;
                                                    }
                                                }
                                                // A rejected reply stops polling, cancels the call
                                                // automatically and resets the screen.
                                                if (!call_res_valid) {
                                                    Log.e("", "Stop Everything, called from call_res_valid!=valid");
                                                    finished_get_call_results = true;
                                                    hide_problem_connection();
                                                    Log.e("", "Not anymore");
                                                    loader.setTitle("No Taxi Available");
                                                    loader.dismiss();
                                                    cancel_call(Definitions.CALL_CANCELED_AUTOMATICALLY);
                                                    restore_to_default_mode();
                                                } else {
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
                                            // This case, like a reply without Results or without
                                            // response, schedules no further poll.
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
                    // Network errors retry through the timeout window.
                    show_problem_connection();
                    finished_get_call_results = true;
                    get_call_results_again(taxi_num_temp);
                }
            }
            );

            queue_request.add(req);
        }
    }

    /**
     * Polls again at once while the time since call_result_millisecs is within cancelCallTimeout
     * seconds; there is no pause between polls. For example, with a 60 s timeout, a reply 59.9 s
     * after the call triggers another poll and one 60.1 s after gives up.
     */
    public void get_call_results_again(String taxi_num_temp){

        long now_time_millisecs = System.currentTimeMillis();
        if (now_time_millisecs - call_result_millisecs <= (ServerSettingHandler.cancelCallTimeout(getActivity()) * 1000)) {

            long dif = (now_time_millisecs - call_result_millisecs) / 1000;
            Log.e("", "Difference: " + dif);

            get_call_results(taxi_num_temp);
        } else {
            // Past the timeout the search is given up: the loader closes, the call is cancelled
            // automatically and the default mode is restored.
            hide_problem_connection();
            Log.e("","Not anymore");
            loader.setTitle("No Taxi Available");
            loader.dismiss();
            cancel_call(Definitions.CALL_CANCELED_AUTOMATICALLY);
            restore_to_default_mode();
        }
    }

    /**
     * Posts a self-repeating tick on get_near_by_handler every refresh_nearby_taxis ms. Each tick
     * rereads get_taxis_flag, and false ends the chain without reposting. A tick starts
     * get_nearby_taxis only when the previous round has finished, and reschedules itself either
     * way. If active_taxi_handler is already false when this is called, nothing is posted.
     */
    public void get_near_by_interval() {

        Log.e("", "entered1");

        if (active_taxi_handler) {

            Log.e("", "entered2");

            get_near_by_handler.postDelayed(new Runnable() {

                private long time = 0;

                @Override
                public void run() {
                    active_taxi_handler = shared_preferences.getBoolean("get_taxis_flag", true);

                    Log.e("", "entered3");

                    if (active_taxi_handler) {
                        Log.e("", "entered4");

                        // Only feeds the log line below.
                        time += 1000;

                        Log.d("TimerExample", "Getting near_by_taxis... " + time);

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

    /**
     * Requests gp_json positions for the taxis of the current call, sending taxi numbers, call ids
     * and driver ids as comma lists in the same order. The reply feeds showComingTaxisOnMap,
     * reports that no vehicle can be located, or ends the call: a failed result shows a notice,
     * and a failed call status asks whether to call again. Either failure forgets the stored call
     * and restores the idle screen.
     */
    public void get_coming_taxis(){

        finished_get_taxi_positions = false;

        String car_ids_string = "";
        String call_ids_string = "";
        String driver_ids_string = "";
        // Index i of call_res_call_id and call_res_driver_id is read for each taxi number, so
        // those lists must be at least as long. For example, taxis "12" and "34", call ids 501 and
        // 502, and drivers 7 and -1 give "12,34", "501,502" and "7,-1".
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

        // With no taxi numbers nothing is sent and finished_get_taxi_positions stays false, so
        // later ticks send nothing either.
        if(!car_ids_string.isEmpty()) {

            getting_taxi_positions_counter += 1;

            String pick_up_long = "";
            try {
                if(CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long") != null ){
                    pick_up_long = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_long");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String pick_up_lat = "";
            try {
                if(CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat") != null ){
                    pick_up_lat = CallDataHandler.call_taxi_data(getActivity()).getString("pick_up_lat");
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

                params.put("posx", pick_up_long);
                params.put("posy", pick_up_lat);

                params.put("dcc", String.valueOf(getting_taxi_positions_counter));

                params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

                params.put("CallID", call_ids_string);
                params.put("drvIDs", driver_ids_string);
                params.put("clientcallid", Uri.encode(clientcallid));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (params.toString() != null) {

                String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));

                String url = web_server_url + stringParams;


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

                                // An empty taxis array reopens the gate and shows a toast; the
                                // markers already on the map stay.
                                if (coming_taxis.length() > 0) {

                                    for (int i = 0; i < coming_taxis.length(); i++) {

                                        JSONObject coming_taxi_i = coming_taxis.getJSONObject(i);

                                        // All seven of these keys are required. A missing one
                                        // throws, and the round ends through the catch below as a
                                        // connection problem.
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
                                                polylineOptions.add(new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));
                                            }

                                            taxi_polyline = map.addPolyline(polylineOptions);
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
                                            double lat = taxi_lat;
                                            double lng = taxi_lng;
                                            lat = lat / (Math.pow(10, 6));
                                            lng = lng / (Math.pow(10, 6));

                                            last_lat_lng = new LatLng(lat, lng);
                                        }

                                        // Mask, type and estimate are not part of this reply and
                                        // stay null; call status and taxi status are filled
                                        // instead.
                                        Taxi coming_taxi_new = new Taxi(taxi_taxino, taxi_lat, taxi_lng, taxi_orient, taxi_date, null, null, null, linux_time, valid_position, polyline_string, taxi_polyline, last_lat_lng, null, taxi_callStatus, taxi_taxiStatus);

                                        coming_taxi_array_list_new.add(coming_taxi_new);

                                    }

                                    showComingTaxisOnMap(coming_taxi_array_list_new);

                                } else {

                                    finished_get_taxi_positions=true;
                                    Log.e("", "Can not locate vehycle.");

                                    Toast.makeText(
                                            getActivity(),
                                            getResources().getString(R.string.can_not_locate_vehycle),
                                            Toast.LENGTH_SHORT).show();

                                }

                            } else {

                                Log.e("", "Either Result or callStatus not OK");

                                // The call status is read only when the result is OK, so this
                                // branch covers a failed or missing result.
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

                                    // Read before save_empty_killed_call below clears it, so the
                                    // offer to call again appears only while the call is still
                                    // stored.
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

                                                        // Yes sends a new call with the stored call data.
                                                        change_to_waiting_taxi_mode();

                                                    }
                                                }).setCancelable(false).create().show();
                                    }

                                }

                                // Both failure cases forget the call and return to idle, which
                                // also stops this poll. The dialogs above stay open over the idle
                                // screen.
                                save_empty_killed_call();

                                restore_to_default_mode();
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("IQTaxi", "Json parsing error for gp_json");

                            show_problem_connection();

                            // A malformed reply reopens the gate, so the next tick tries again.
                            finished_get_taxi_positions = true;
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("", "Error of positions of coming: " + error);

                        show_problem_connection();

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
        // Applies the same merge as showTaxisOnMap to coming_taxi_array_list, but with markers
        // that show the taxi number and are always fully opaque. After the merge it adds a pick-up
        // flag marker, fits the camera to all coming taxis and the flag, and rebuilds the result
        // rows.
        for (Taxi taxi : coming_taxi_array_list) {
            if ( getTaxiById(taxi.getTaxino(), taxis_new) == null){
                taxis_for_removal.add(taxi);
            }
        }
        removeTaxisFromMap(taxis_for_removal, Definitions.MAP_COMING);

        finished_coming_animations_counter=0;

        for(Taxi taxi_new:taxis_new){

            Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), coming_taxi_array_list);

            Boolean taxi_epoch_changed = false;

            Marker marker;

            if (taxi_from_taxis==null){

                // A marker needs a position: a taxi reported without a valid one is left out
                // (its route taken off the map) until a report gives it one.
                if (taxi_new.getLast_coordinate() == null) {
                    if (taxi_new.getPolyline() != null) {
                        taxi_new.getPolyline().remove();
                    }
                    continue;
                }

                taxi_from_taxis = taxi_new;

                taxi_epoch_changed = true;

                Polyline taxi_poly = taxi_from_taxis.getPolyline();

                List<LatLng> taxi_points = taxi_poly != null ? taxi_poly.getPoints() : new ArrayList<LatLng>();

                LatLng lat_lng_first;

                if (taxi_points.size() > 0) {
                    lat_lng_first = taxi_points.get(0);
                }else{
                    lat_lng_first = taxi_from_taxis.getLast_coordinate();
                }


                int coming_marker_height = (int)getResources().getDimension(R.dimen.coming_marker_height);
                // Draws the taxi number onto the coming-taxi icon; the result is scaled to a
                // square of coming_marker_height.
                Bitmap myBitmap = drawTextToBitmap(getActivity(), R.drawable.coming_taxi2x, taxi_from_taxis.getTaxino());
                marker = map.addMarker(new MarkerOptions().position(lat_lng_first).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(myBitmap, coming_marker_height, coming_marker_height, false))).anchor(0.5f, 0.5f));

                taxi_from_taxis.setMarker(marker);

                coming_taxi_array_list.add(taxi_from_taxis);
            }else{

                // A changed linuxTime marks a fresh fix from the server; only then is the marker
                // animated along the new route. linuxTime is optional (null when missing), so the
                // two are compared as objects: two reports without one count as unchanged.
                if (!Objects.equals(taxi_from_taxis.getLinux_time(), taxi_new.getLinux_time())){
                    taxi_epoch_changed = true;
                }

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

                if (taxi_from_taxis.getPolyline() != null) {
                    taxi_from_taxis.getPolyline().getPoints().clear();
                    taxi_from_taxis.getPolyline().remove();
                }
                taxi_from_taxis.setPoly(taxi_new.getPoly());
                taxi_from_taxis.setPolyline(taxi_new.getPolyline());
                // The statuses are copied too, because update_coming_taxis_list and
                // boarding_or_fault read them.
                taxi_from_taxis.setCall_status(taxi_new.getCall_status());
                taxi_from_taxis.setTaxi_status(taxi_new.getTaxi_status());

                marker = taxi_from_taxis.getMarker();

                updateTaxiWithId(taxi_from_taxis, Definitions.MAP_COMING);
            }

            Polyline taxi_poly = taxi_from_taxis.getPolyline();

            if (taxi_from_taxis.getPolyline() != null) {

                List<LatLng> taxi_points = taxi_poly.getPoints();

                if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()){
                    animateMarker(marker, taxi_points, 0, false, Definitions.MAP_COMING);
                }
                else{
                    // NO ANIMATION
                    marker.setAlpha(0f);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(1f);

                    finished_coming_animations_counter+=1;
                    checkIsAllTaxisFinished(Definitions.MAP_COMING);
                }

            }else{
                // NO ANIMATION
                marker.setAlpha(0f);
                marker.setPosition(taxi_from_taxis.getLast_coordinate());
                marker.setAlpha(1f);

                finished_coming_animations_counter+=1;
                checkIsAllTaxisFinished(Definitions.MAP_COMING);
            }

        }


        // Skipped when no reported taxi has ever had a valid position; the rows then keep their
        // previous content.
        if (coming_taxi_array_list.size()>0) {

            LatLngBounds.Builder builder_for_markers = new LatLngBounds.Builder();

            ArrayList<Marker> markers_list = new ArrayList<Marker>();

            // Stored pick-up coordinates are micro-degrees, on the same scale as the server's.
            double pick_up_lat = CallDataHandler.pick_up_lat_int(getActivity())/Math.pow(10,6);
            double pick_up_lng = CallDataHandler.pick_up_long_int(getActivity())/Math.pow(10,6);

            Bitmap flagBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me_flag);

            int flag_marker_height = (int)getResources().getDimension(R.dimen.flag_marker_height);

            Marker marker_flag = map.addMarker(new MarkerOptions().position(new LatLng(pick_up_lat, pick_up_lng)).icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(flagBitmap, flag_marker_height, flag_marker_height, false))).anchor(0.5f, 0.5f));

            for (Taxi taxi : coming_taxi_array_list) {

                markers_list.add(taxi.getMarker());
            }

            markers_list.add(marker_flag);

            for (Marker marker : markers_list) {
                builder_for_markers.include(marker.getPosition());
            }

            LatLngBounds bounds = builder_for_markers.build();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            // Padding is one fifth of the screen height on every side of the bounds, for example
            // 384 px on a display 1920 px tall.
            int padding = height / 5;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            map.animateCamera(cu);

            // Rows are rebuilt after each position round, so the distances stay current.
            update_coming_taxis_list();

        }

        checkIsAllTaxisFinished(Definitions.MAP_COMING);

    }

    /**
     * Starts the coming-taxi poll: it resets the dcc counter and posts a tick every
     * refresh_coming_taxis ms. Each tick rereads get_taxi_positions_flag, and false ends the
     * chain. A tick sends get_coming_taxis only when the last round has finished, and reschedules
     * itself either way.
     */
    public void get_coming_taxis_interval(){
        getting_taxi_positions_counter = 0;

        taxi_positions_handler.postDelayed(new Runnable() {

            private long time = 0;

            @Override
            public void run() {

                active_taxi_positions_handler = shared_preferences.getBoolean("get_taxi_positions_flag", true);

                if (active_taxi_positions_handler){

                    time += 1000;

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

    /**
     * Rebuilds the result rows from the call_res lists and the coming taxis: plate, model,
     * distance to the pick-up point, taxi status and call id. Rows are built only when both lists
     * have the same length, and row i pairs index i of each by position, not by taxi number. When
     * boarding_or_fault counts every coming taxi, the call is completed.
     */
    public void update_coming_taxis_list() {

        coming_taxis_progressBar.setVisibility(View.GONE);
        // Cleared first so that repeated updates replace the rows instead of appending duplicates.
        // The adapter shown is told at once, since the rows may not be rebuilt below.
        call_results_data.clear();
        if (coming_taxis_adapter != null) {
            coming_taxis_adapter.notifyDataSetChanged();
        }

        if (call_res_taxi_no.size() == coming_taxi_array_list.size()) {

            for (int i = 0; i < call_res_taxi_no.size(); i++) {
                Taxi coming_taxi = coming_taxi_array_list.get(i);
                double me_lat = CallDataHandler.pick_up_lat_int(getActivity()) / Math.pow(10, 6);
                double me_lng = CallDataHandler.pick_up_long_int(getActivity()) / Math.pow(10, 6);
                // Every entry of coming_taxi_array_list has a last coordinate, since taxis without
                // one are never added.
                double taxi_lat = coming_taxi.getLast_coordinate().latitude;
                double taxi_lng = coming_taxi.getLast_coordinate().longitude;

                Location me = new Location("");
                me.setLatitude(me_lat);
                me.setLongitude(me_lng);

                Location taxi = new Location("");
                taxi.setLatitude(taxi_lat);
                taxi.setLongitude(taxi_lng);

                float distanceInMeters = me.distanceTo(taxi);

                Log.e("switch_to_app_cust_dist",
                        "switch_to_app_cust_dist: " + ServerSettingHandler.switch_to_app_cust_dist(getActivity()).toString());
                // notify once the taxi is within the server-configured distance
                if (distanceInMeters <= ServerSettingHandler.switch_to_app_cust_dist(getActivity())) {
                    taxi_arrived_notification(call_res_taxi_no.get(i));
                }
                final String distance_string;
                // Unlike the taxi button, this always shows two decimals. For example, 850 m gives
                // "0.85" kilometers, or 850 / 1000 * 0.621371 printed as "0.53" miles.
                if (UserProfileHandler.user_distance_metric(getActivity()).toLowerCase().contains("k")) {
                    float distanceInKms = distanceInMeters / 1000;
                    distance_string = String.format(Locale.US, "%.2f %s", distanceInKms,
                            getResources().getString(R.string.kilometers));
                } else {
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
            // A new adapter is made on each update. Its click handler moves the camera to the taxi
            // at the tapped position.
            coming_taxis_adapter = new ComingTaxisAdapter(getActivity(), R.layout.call_results_row, call_results_data);
            call_results_list.setAdapter(coming_taxis_adapter);
            call_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.e("", "Coming List: zoom on taxi currently disabled");
                    // Guards against a position beyond the taxi list, since rows and taxis are
                    // built separately.
                    if (coming_taxi_array_list.size() > position) {
                        Taxi coming_taxi = coming_taxi_array_list.get(position);
                        map.animateCamera(CameraUpdateFactory.newLatLng(coming_taxi.getLast_coordinate()));
                    }
                }
            });
            // complete the call once every coming taxi is boarding or faulted
            int boarding_or_fault = boarding_or_fault();
            Log.i("", "boarding_or_fault: " + boarding_or_fault);
            Log.i("", "coming_taxi_array_list size: " + coming_taxi_array_list.size());
            // Requiring a non-zero count means an empty list never completes the call. For
            // example, two coming taxis both at status 3 give 2, which completes it.
            if (boarding_or_fault == coming_taxi_array_list.size() &&
                    boarding_or_fault != 0) {
                Log.i("", "All are boarding_or_fault all");
                complete_call_mode();
            }
        }
    }

    /**
     * Counts the coming taxis whose taxi status is 3 or 254, compared with equals on the boxed
     * value.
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
     * Posts an arrival notification with the default sound, at most once per taxi number during a
     * call because of coming_taxis_arrivated. Each notification gets an id from
     * RandomNumber.RandomInt(1, 1000), and NotificationManager replaces a shown notification that
     * has the same id.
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

            mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());
            coming_taxis_arrivated.add(taxi_no);
        }

    }

    /**
     * Posts a points notification whose tap opens MapActivity with the type campaigns_list.
     * FLAG_ACTIVITY_SINGLE_TOP reuses the activity when it is on top. The PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT, so later notifications update the same intent
     * instead of creating another.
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
        open_map_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open_map_intent.setAction(Intent.ACTION_MAIN);
        open_map_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        open_map_intent.setType("campaigns_list");
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, open_map_intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(RandomNumber.RandomInt(1, 1000), mBuilder.build());


    }

    /**
     * Asks the server to cancel call_id. The stored call is forgotten first, so even a failed
     * cancel is not offered for resuming. An OK reply clears the map and restores the idle screen,
     * and for an automatic cancel it also asks whether to call again. Without OK, only a log line
     * is written.
     */
    public void cancel_call(final int who_canceled) {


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

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),
                    getResources().getString(R.string.postfix_url));

            // Append parameters to URL
            String url = web_server_url + stringParams;

            // the query string carries the user token, so only the base URL is logged
            Log.e("", "Cancel Call URL: " + web_server_url);

            StringRequest stringRequest =
                    new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("Cancel Call", "Response from Cancel Call: " + response);

                            boolean status = response.contains("OK");
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(getActivity());

                            if (status) {
                                // Other values take the default branch and get only
                                // the reset below.
                                switch (who_canceled) {
                                    case Definitions.CALL_CANCELED_BY_USER:
                                        Log.e("", "Call canceled by me");
                                        break;
                                    case Definitions.CALL_CANCELED_AUTOMATICALLY: // no taxi was found, offer to repeat the call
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
                                                                // Yes starts a new call right away with the stored
                                                                // call data.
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
                                map.clear();
                                restore_to_default_mode();
                            } else {
                                Log.e("", "Couldn't cancel call " + call_id);
                            }

                            // Runs for any reply, OK or not, so the call panel is hidden even when
                            // the server refused the cancel.
                            if (call_results_container.getVisibility() == View.VISIBLE)
                                call_results_container.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Cancel Call", "Error Response when Cancelling Call: " + error);
                            // The screen and call state stay as they were, so the user can try
                            // again.
                            Toast.makeText(getActivity(), getResources().getText(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    });

            stringRequest.setTag("cancel_call");
            queue_request.add(stringRequest);
        }
    }

    /**
     * Cancels one call id by a static call, with no fragment instance, but it sends through the
     * static queue_request, so onCreateView must have run. It forgets the stored call and shows a
     * confirmation dialog on OK or a toast otherwise, both built from context, which must
     * therefore be able to show a dialog. It does not touch the map or this screen's state.
     */
    public static void cancel_taxi(final Context context, final String taxi_call_id) {

        CallUnexpectedKilled.save_killed_call_id(context, "");
        CallUnexpectedKilled.save_killed_time(context, 0L);

        String clientcallid =
                PreferenceManager.getDefaultSharedPreferences(context).getString("clientcallid", "");

        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cc");
            params.put("calltype", "call");
            // The server cancels by the call id, not the taxi number.
            params.put("CallID", taxi_call_id);
            params.put("token", Uri.encode(UserProfileHandler.token(context)));
            params.put("clientcallid", Uri.encode(clientcallid));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {
            String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(context),
                    context.getResources().getString(R.string.postfix_url));

            // Append parameters to URL
            String url = web_server_url + stringParams;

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
                                Log.e("", "Couldn't cancel taxi " + taxi_call_id);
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
            queue_request.add(stringRequest);
        }
    }

    /**
     * Opens MessageToDriverDialogFragment full screen with the taxi number, call id and message
     * category. It uses temp_fragment_manager, so it works only after onCreateView has stored one.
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

    /**
     * Moves the my-location button, found through fixed view ids inside the map fragment's view,
     * to the bottom with a 150 px bottom margin. Does nothing while the map fragment has no view
     * yet.
     */
    public void change_position_of_my_location_button(Fragment mapFragment) {
        View mapView = mapFragment.getView();
        if (mapView != null) {
            View btnMyLocation = ((View) mapView.findViewById(1).getParent()).findViewById(2);
            // move the button to the bottom of its parent
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                    btnMyLocation.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rlp.setMargins(0, 0, 0, 150);
        }

    }

    /**
     * Returns a mutable copy of the drawable with gText drawn in yellow at 20 dp with a white
     * shadow. For example, at density 2 the text is 40 px high, and on a 200 px wide bitmap a text
     * 60 px wide starts at x 70.
     */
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
        // The color comes from the fragment's resources, not gContext, so the fragment must be
        // attached when this runs.
        paint.setColor(getResources().getColor(R.color.yellow));
        // text size in pixels
        paint.setTextSize((int) (20 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text centered horizontally, 50 px below the vertical center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2 + 50;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Checks only the GPS provider; when it is off, the user is offered the location settings.
     */
    private void check_gps_enabled_or_not() {
        final LocationManager manager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            buildAlertMessageNoGps();
    }

    /**
     * Yes opens the system location settings and No closes the alert; the back key cannot close
     * it.
     */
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
     * Debounces the address lookup for camera moves. It cancels the running lookup and the pending
     * timer, removes the estimate marker, and schedules a new lookup for the camera target after
     * 750 ms. A cancelled AsyncTask skips onPostExecute, so an older lookup cannot overwrite the
     * text.
     */
    public void new_update_address_text_after_delay(final CameraPosition position) {
        // Cancel previous geocoder requests.
        if (geocodeMarkerTask != null) {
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
        // Each call makes a new Timer with its own thread, and the next call's cancel ends it.
        geocodeTimer.schedule(new TimerTask() {
            public void run() {
                // The fragment may have left its activity within the delay; then there is no
                // address to show.
                final Activity activity = getActivity();
                if (activity == null) return;
                // Have to run the task on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        geocodeMarkerTask = new geocodeMarker();
                        geocodeMarkerTask.execute(position.target);
                    }
                });
            }
            // delay in ms
        }, GEOCODE_TIMER_TIMEOUT);
    }

    /**
     * Takes a map snapshot and saves a 70 dp strip around its vertical centre as
     * iqtaxi_map_preview.png. If the camera target has a geocoded address, it saves that address
     * as the pick-up point and opens CallTaxiDialogFragment with the vehicle type and the
     * nearest-taxi estimate. Without an address it shows not_valid_place. A failed save is only
     * logged.
     */
    public void take_snapshot_and_show_call_taxi() {

        /*********************************
         * Take a snapshot and save it   */
        final GoogleMap.SnapshotReadyCallback snapshot_ready_callback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {


                Bitmap bitmap = snapshot;
                // For example, a snapshot 1600 px tall at density 2 is cut from y 800 - 70 = 730
                // for 140 px, across the full width.
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2 - (int) ConvertMetrics.convertDpToPixel(35, getActivity())), bitmap.getWidth(), (int) ConvertMetrics.convertDpToPixel(70, getActivity()));

                File imagePath = new File(getActivity().getFilesDir(), "iqtaxi_map_preview.png");
                try {

                    imagePath.createNewFile();
                    FileOutputStream fos = new FileOutputStream(imagePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                    fos.close();

                    Log.e("", "Saved: " + imagePath.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("", "Didn't Save map preview ");
                }


                /***** End Save picture *****/



                /**********************
                 * Open The dialog */

                if (current_address_results != null) {
                    if (current_address_results.size() > 0) {

                        Address adr = current_address_results.get(0);
                        String address_name = "";
                        if (adr.getAddressLine(0) != null) {
                            address_name = adr.getAddressLine(0);
                        }

                        String city = "";
                        if (adr.getAddressLine(1) != null) {
                            city = adr.getAddressLine(1);
                        }


                        double lon = adr.getLongitude();
                        double lat = adr.getLatitude();

                        // Saved as micro-degrees, so 23.712345 becomes 23712345.
                        // showComingTaxisOnMap and update_coming_taxis_list read these back.
                        int lat_int = (int) (lat * Math.pow(10, 6));
                        int lon_int = (int) (lon * Math.pow(10, 6));
                        Log.e("", "lon_int: " + lon_int + " lat_int: " + lat_int);


                        /**************************************************
                         * Save the call data here                       */

                        CallDataHandler.save_pick_up_address(getActivity(), address_name);

                        CallDataHandler.save_pick_up_city(getActivity(), city);

                        CallDataHandler.save_pick_up_long_int(getActivity(), lon_int);

                        CallDataHandler.save_pick_up_lat_int(getActivity(), lat_int);


                        Bundle send_bundle = new Bundle();

                        if (!selected_car_type.equals("")) {
                            // index is the selected type's position in car_id and picks its icon
                            // url and name. An empty selection sends only an empty car_type.
                            int index = car_id.indexOf(selected_car_type);

                            send_bundle.putString("car_type", selected_car_type);
                            send_bundle.putString("car_url", car_img.get(index));
                            send_bundle.putString("car_name", car_name.get(index));

                        } else {
                            send_bundle.putString("car_type", selected_car_type);
                        }


                        /** Get time to nearest taxi to send it to dialog **/
                        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE) {

                            // Uses the same rounding as the estimate window. The value is an empty
                            // string when no free-taxi estimate exists.
                            double time_in_minutes = (nearest_est_time / 60.00);
                            if (time_in_minutes < 2) {
                                time_in_minutes = Math.ceil(time_in_minutes);
                            } else {
                                time_in_minutes = Math.floor(time_in_minutes);
                            }

                            /** i need at least a minute until the taxi comes **/
                            if (time_in_minutes == 0) {
                                time_in_minutes = 1;
                            }


                            String time_in_string = String.format(Locale.US, "%.0f", time_in_minutes);

                            send_bundle.putString("approximate_time_of_nearest_taxi", time_in_string);
                        } else {
                            send_bundle.putString("approximate_time_of_nearest_taxi", "");
                        }


                        /** Make the taxi button unclickable so the dialog can't be recalled **/
                        bottom_bar_taxi.setClickable(false);

                        CallTaxiDialogFragment callTaxiDialog = new CallTaxiDialogFragment();
                        callTaxiDialog.setArguments(send_bundle);
                        callTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                        callTaxiDialog.show(getFragmentManager(), "call_taxi_dialog_fragment");


                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.not_valid_place), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.not_valid_place), Toast.LENGTH_SHORT).show();
                }

                /******************
                 * End Dialog *****/

            }

        };
        map.snapshot(snapshot_ready_callback);

        /* End Snapshot*/
    }

    /**
     * Places a new estimate marker at the camera target, scaled to half the size of iq_marker, and
     * opens its info window, whose contents getInfoContents builds. It does so only in the three
     * cases that window handles. In any other state, for example while active_taxi_handler is
     * false, no marker is added.
     */
    public void time_to_nearest_taxi() {
        Log.e("", "time_to_nearest_taxi entered");
        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE && !map_search.getText().toString().equals(getResources().getText(R.string.no_address)) && active_taxi_handler) {
            Log.e("", "time_to_nearest_taxi 1");
            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();


        } else if (taxi_array_list.size() == 0 && active_taxi_handler) {
            Log.e("", "time_to_nearest_taxi 2");

            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();
        } else if (occupied_taxis_counter == taxi_array_list.size() && occupied_taxis_counter != 0 && active_taxi_handler) {
            Log.e("", "time_to_nearest_taxi 3");

            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);


            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();

        }
    }

    /**
     * Shows the distance text in the different_location message. OK continues to the snapshot and
     * call dialog, and Cancel drops the request.
     */
    private void ask_about_distance(String distance_string) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(String.format(Locale.US, getResources().getString(R.string.different_location), distance_string))
                .setTitle(getResources().getString(R.string.alert))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        /***********************
                         * Call the method above  (which will open the dialog)
                         * */

                        take_snapshot_and_show_call_taxi();


                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    /**
     * Offers to resume a call that was interrupted while in progress, showing when it was sent,
     * where from, how many taxis and the destination. Resume puts the stored id in call_id and
     * polls its results again. Cancel puts the id in call_id and cancels the call on the server as
     * a user cancel.
     */
    private void ask_if_resume_killed_call(final String killed_call_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        /**************************************************
         * Ask the user if he wants to resume the killed call
         * Things to show:
         * Date
         * From where
         * Num of Taxis
         * Destination */
        //if destination is empty, show '-'

        String destination = "-";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty destination is shown as "-".
        if (destination.equals("")) {
            destination = "-";
        }

        String taxi_num = "";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num") != null) {
                taxi_num = CallDataHandler.call_taxi_data(getActivity()).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String adjusted_address_num = "0";
        try {
            if (CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num") != null) {
                adjusted_address_num = CallDataHandler.call_taxi_data(getActivity()).getString("adjusted_address_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        /********
         * get date */

        String date_time = "";
        Calendar calendar = Calendar.getInstance();
        long time_millisecs = CallUnexpectedKilled.killed_time(getActivity());
        // A stored time of 0 means there is none, and the date then stays empty.
        if (time_millisecs != 0) {
            calendar.setTimeInMillis(time_millisecs);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            String year_str;
            String month_str;
            String day_str;
            String hour_str;
            String minutes_str;
            //adjust month because january = 0
            month += 1;

            //dont put 0 on year so it be yyyy
            year_str = String.format(Locale.US, "%d", year);

            // Each field is zero-padded to two digits, so month 3 becomes "03" and the result
            // reads yyyy/MM/dd HH:mm.
            if (month < 10) {
                month_str = String.format(Locale.US, "0%d", month);
            } else {
                month_str = String.format(Locale.US, "%d", month);
            }
            if (day < 10) {
                day_str = String.format(Locale.US, "0%d", day);
            } else {
                day_str = String.format(Locale.US, "%d", day);
            }
            if (hour < 10) {
                hour_str = String.format(Locale.US, "0%d", hour);
            } else {
                hour_str = String.format(Locale.US, "%d", hour);
            }
            if (minutes < 10) {
                minutes_str = String.format(Locale.US, "0%d", minutes);
            } else {
                minutes_str = String.format(Locale.US, "%d", minutes);
            }


            date_time = String.format(Locale.US, "%s/%s/%s %s:%s", year_str, month_str, day_str, hour_str, minutes_str);
        }
        /********
         * end get date */


        String full_address = String.format(Locale.US, "%s %s", CallDataHandler.pick_up_address(getActivity()), CallDataHandler.pick_up_city(getActivity()));

        //If there is an adjusted address add it to the not adjusted address to show all address (like "25th st 103") etc
        if (!adjusted_address_num.equals("0")) {
            full_address = String.format(Locale.US, "%s %s", full_address, adjusted_address_num);
        }


        String message = String.format(Locale.US, getResources().getString(R.string.incomplete_request_message),
                date_time,
                full_address,
                taxi_num,
                destination);

        builder.setMessage(message)
                .setTitle("Resume request")
                .setPositiveButton("Resume", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        call_id = killed_call_id;
                        resume_killed_call_mode();


                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        call_id = killed_call_id;
                        cancel_call(Definitions.CALL_CANCELED_BY_USER);
                    }
                })
                .setCancelable(false)
                .create()
                .show();





        /**************************************************
         * End - Ask the user if he wants to resume the killed call
         * */

    }

    /**
     * An empty id and a time of 0 mean there is no interrupted call. onMapLoaded offers a resume
     * only for a non-empty id.
     */
    public void save_empty_killed_call() {
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        CallUnexpectedKilled.save_killed_time(getActivity(), 0);

    }

    /**
     * Fades the loading-problem text in and out without end, each fade lasting
     * problem_loading_duration ms. Each call replaces the running animation, and
     * hide_problem_connection clears it.
     */
    public void show_problem_connection() {


        /**************************************************
         * Show that loading will take some more time
         * */

        loading_problem_text.setVisibility(View.VISIBLE);

        loading_problem_animation = new AlphaAnimation(0.0f, 1.0f);
        loading_problem_animation.setDuration(getResources().getInteger(R.integer.problem_loading_duration));
        loading_problem_animation.setRepeatMode(Animation.REVERSE);
        loading_problem_animation.setRepeatCount(Animation.INFINITE);

        loading_problem_text.clearAnimation();
        loading_problem_text.setAnimation(loading_problem_animation);
        loading_problem_text.startAnimation(loading_problem_animation);

        /**************************************************
         * End - Show that loading will take some more time */

    }

    /**
     * INVISIBLE keeps the text's space in the layout, so the views around it do not shift.
     */
    public void hide_problem_connection() {
        loading_problem_text.setVisibility(View.INVISIBLE);
        loading_problem_text.clearAnimation();
    }

  /**
   * Loads the campaign list and the user's rank. It keeps campaigns that are active, marked for
   * the first screen, and whose group, location and rank targets match. It shows the last kept one
   * in CampaignDialogFragment unless it was visited before or already has claims.
   */
  public void get_first_screen_campaigns()
  {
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
    // Before Lollipop the raw locale string is sent. From Lollipop on it is mapped through
    // lang_dict, falling back to the raw string when the key is missing. For example, a bare "de"
    // becomes "de_DE", while "de_AT" is not a key and is sent as "de_AT".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      lang_for_send = getResources().getConfiguration().locale.toString();
      Log.e("", "current language: " + lang_for_send);
    }
    else
    {
      try
      {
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

      params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

    }
    catch (JSONException e1)
    {
      e1.printStackTrace();
    }

    if (params.toString() != null)
    {
      //-------------------------------------------------------------------------------
      // The first '&' becomes '?', so the joined pairs form the query string that follows
      // Campains.aspx.
      String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
      //-------------------------------------------------------------------------------
      String services_url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(getActivity()), "Campains.aspx");
      String url = services_url + stringParams;
      //-------------------------------------------------------------------------------
      Log.e("", "Campaigns list URL: " + services_url);

      JsonObjectRequest campaignsRequest = new JsonObjectRequest(Request.Method.GET, url, null,
              new Response.Listener<JSONObject>()
      {
        @Override
        public void onResponse(JSONObject response)
        {
          Log.e("IQTaxi", "Response of campaigns list: " + response);
          int campaigns_status = 9999;
          try
          {
            // If resultCode is missing, the status stays 9999 and the default branch only logs.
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
                // optJSONObject gives null for a missing or null rank, so a user without one
                // takes the empty rank below.
                JSONObject rank = response.optJSONObject("rank");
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
                  // Points that can still be spent; for example, 500 total and 120 used leave 380.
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
                  // An empty rank is used for users who have none.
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

                  // Null targets take sentinel values: -999 for the group and -1 for the rest.
                  // Where a target is checked below, its sentinel means no restriction.
                  if (!campaigns.getJSONObject(i).isNull("TargetGroupID"))
                  {
                    TargetGroupID = campaigns.getJSONObject(i).getInt("TargetGroupID");
                  }
                  else
                  {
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

                  // Localised texts, when present, replace the default name, URL, image and terms.
                  // The share text and link below follow the same rule.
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

                  if (!campaigns.getJSONObject(i).isNull("locShareText"))
                  {
                    ShareText = campaigns.getJSONObject(i).getString("locShareText");
                  }

                  if (!campaigns.getJSONObject(i).isNull("locShareLink"))
                  {
                    ShareLink = campaigns.getJSONObject(i).getString("locShareLink");
                  }

                  // valid_sex, valid_age and valid_usergroup are never changed below, so only the
                  // group, location and rank narrow the list.
                  Boolean valid_group_id = true;
                  Boolean valid_sex = true;
                  Boolean valid_age = true;
                  Boolean valid_loc = true;
                  Boolean valid_usergroup = true;
                  Boolean valid_userrank = true;

                  if (TargetGroupID != -999)
                  {
                    // The group matches when its decimal form equals the group_id string resource.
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
                  // The location target applies only when longitude, latitude and distance are all
                  // set. It is checked against the address under the camera, and a campaign with a
                  // location target is dropped when there is no address.
                  if (TargetLocationLng != -1 && TargetLocationLat != -1 && TargetLocationDistMeters != -1)
                  {
                    if (current_address_results != null)
                    {
                      if (current_address_results.size() > 0)
                      {
                        Address adr = current_address_results.get(0);
                        double lon = adr.getLongitude();
                        double lat = adr.getLatitude();
                        Log.e("", "lon: " + lon + " lat: " + lat + " called from side bar");

                        // The target area is a box, not a circle. For example, 1000 m at latitude
                        // 60 gives 1000 / 111120 ≈ 0.0090° of latitude and 1000 / (111319.9 × 0.5)
                        // ≈ 0.0180° of longitude on each side of the target.
                        double deltaLat = TargetLocationDistMeters / 111120.0;//meters per degree of latitude
                        //meters per degree of longitude at the target latitude
                        double degreesAtLat = 111319.900 * Math.cos(Math.toRadians(TargetLocationLat));
                        double deltaLon;
                        // If the longitude factor is exactly 0, a near-zero longitude span is used
                        // instead of dividing by it.
                        if (degreesAtLat != 0)
                        {
                          deltaLon = TargetLocationDistMeters / degreesAtLat;
                        }
                        else
                        {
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
                    // The rank matches when its decimal form equals the text of the user's rank
                    // id.
                    if (String.format(Locale.US, "%d", TargetUserRank).equals(String.valueOf(user_rank.getRank_id())))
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
                // Only the last kept campaign is considered for the dialog.
                if (campaigns_list.size() > 0)
                {
                  Campaign campaign = campaigns_list.get(campaigns_list.size() - 1);

                  // Opened as the first-screen dialog for that campaign, with the user's rank.
                  CampaignDialogFragment campaignDialog = CampaignDialogFragment.newInstance(campaign, user_rank, Definitions.CAMPAIGN_FIRST_SCREEN);
                  campaignDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                  // Visited campaigns are keyed "campaign_<id>" in VisitedCampaign, and an empty
                  // result means the campaign was not visited.
                  String campaign_id = String.format(Locale.US, "campaign_%d", campaign.getCampaignID());
                  String visited_campaign_id = VisitedCampaign.visited_campaign(getActivity(), campaign_id);
                  // Shown only if the campaign was never visited and has no claims; otherwise only
                  // the reason is logged.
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
                // A parse error in any campaign stops the loop, and no dialog is shown.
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

          // A network error shows a service_unavailable alert with a single button that only
          // closes it.
          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                  .setTitle(getResources().getString(R.string.alert))
                  .setMessage(getResources().getString(R.string.service_unavailable))
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                  });

          AlertDialog ad = dialog.setCancelable(false).create();
          ad.show();
        }
      });
      queue_request.add(campaignsRequest);
    }
  }

  /**
   * Marks a nearby round as in progress and redraws the estimate marker, which then shows the
   * loading view when one of its cases applies.
   */
  public void showCallOutLoaderGettingTaxiPositions()
  {
    getting_taxi_positions = true;
    time_to_nearest_taxi();
  }

  /**
   * Ends the in-progress mark and redraws the estimate marker from the latest taxis.
   */
  public void hideCallOutLoaderGettingTaxiPositions()
  {
    getting_taxi_positions = false;
    time_to_nearest_taxi();
  }

    /**
     * Requests the list of centers. After an OK first line, each further CRLF line is
     * id;name;phone;email;sms;internet, and lines with fewer than six fields are skipped. "1"
     * means true for the two flags; for example, "7;North;;;1;0" gives id 7, name North, empty
     * phone and email, sms true and internet false. Only id, name and the two flags are saved
     * through CitiesHandler.
     */
    public void get_cities(){

                JSONObject params = new JSONObject();
                try {
                    params.put("calltype", "centers");
                    params.put("tp", "acct");
                    params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (params.toString() != null) {
                    String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
                    String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                            getResources().getString(R.string.postfix_url));

                    String url = web_server_url + stringParams;
                    Log.e("", "cities list: " + web_server_url);

                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("", "cities list response response: " + response);

                            boolean status = response.contains("OK");

                            if (status) {
                                String[] cities_string = response.split("\r\n");

                                if (cities_string.length > 1) {
                                    for (int i = 1; i < cities_string.length; i++) {

                                        Log.e("Cities Taxis", "Cities: " + cities_string[i]);

                                        if (!cities_string[i].isEmpty() && cities_string[i].contains(";")) {
                                            // The -1 limit keeps trailing empty fields, so a line
                                            // ending in ";;" still splits into six parts.
                                            String[] city_parts = cities_string[i].split(";", -1);

                                            if (city_parts.length > 1)
                                                Log.e("", "city_parts.length: " + city_parts.length);

                                            if (city_parts.length > 5) {
                                                String id, name, phone, email;
                                                Boolean support_sms, support_internet;

                                                if (city_parts[0].length() > 0)
                                                    id = city_parts[0];
                                                else
                                                    id = "";

                                                if (city_parts[1].length() > 0)
                                                    name = city_parts[1];
                                                else
                                                    name = "";

                                                if (city_parts[2].length() > 0)
                                                    phone = city_parts[2];
                                                else
                                                    phone = "";

                                                if (city_parts[3].length() > 0)
                                                    email = city_parts[3];
                                                else
                                                    email = "";

                                                if (city_parts[4].length() > 0) {
                                                    if (city_parts[4].equals("1"))
                                                        support_sms = true;
                                                    else
                                                        support_sms = false;

                                                } else
                                                    support_sms = false;

                                                if (city_parts[5].length() > 0) {
                                                    if (city_parts[5].equals("1"))
                                                        support_internet = true;
                                                    else
                                                        support_internet = false;

                                                } else
                                                    support_internet = false;

                                                // Initialization
                                                City city = new City(id, name, phone, email, support_sms,
                                                        support_internet);

                                                cities_list.add(city);
                                            }
                                        }
                                    }

                                    if (cities_list.size() > 0) {
                                        JSONArray cities_jArray = new JSONArray();

                                        JSONObject j;
                                        for (City temp : cities_list) {
                                            j = new JSONObject();

                                            try {
                                                j.put("id", temp.getCityID());
                                                j.put("name", temp.getName());
                                                j.put("support_sms", temp.getSupport_sms());
                                                j.put("support_internet", temp.getSupport_internet());
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                            cities_jArray.put(j);
                                        }

                                        Log.e("", "Parsed Cities list: " + cities_list.toString());

                                        CitiesHandler.save_cities(getActivity(), cities_jArray);
                                    }
                                }
                            } else {
                                Log.e("Cities list", "Not OK" + response);
                            }

                            Log.e("", "retrive stored jArray2 : " + CitiesHandler.cities_jArray(getActivity()));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Cities list", "Error Response: " + error);
                        }
                    });

                    Log.e("", "retrive stored jArray1 : " + CitiesHandler.cities_jArray(getActivity()));
                    queue_request.add(stringRequest);

        }
    }

    //Background task to get the address details of the place for lat and long passed
    class geocodeMarker extends AsyncTask<LatLng, Void, Address> {

        //Time the task was started
        private long initiated_timestamp;

        private AlphaAnimation anim;

        @Override
        protected void onPreExecute() {
            // Shows no_address while the lookup runs, which also blocks the estimate case that
            // needs an address.
            initiated_timestamp = System.currentTimeMillis();
            map_search.setText(R.string.no_address);
        }

        @Override
        protected void onPostExecute(Address address) {

            // Both outcomes set moved_map, so the estimate window shows loading until the next
            // nearby round clears it. Both then redraw the estimate marker.
            if (address != null){

                String fullAddress = formatAddress(address);
                map_search.setText(fullAddress);
                moved_map = true;

                time_to_nearest_taxi();

            } else {
                map_search.setText(R.string.no_address);
                moved_map = true;

                time_to_nearest_taxi();
            }

        }

        /**
         * A cancelled lookup leaves the no_address text from onPreExecute; the newer lookup that
         * cancelled it sets the final text.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Address doInBackground(LatLng... positions) {

            // Runs off the main thread and writes current_address_results directly, clearing it
            // first, so a failed lookup leaves it null. Only one result is asked for.
            LatLng map_center = positions[0];

            double map_center_lat = map_center.latitude;
            double map_center_long = map_center.longitude;

            Log.i("", "map_center_lat: " + map_center_lat + " map_center_long: " + map_center_long);
            current_address_results = null;

            try {
                // An IOException from the geocoder is printed, and the method then returns null.
                current_address_results = geocoder.getFromLocation(map_center_lat, map_center_long, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (current_address_results != null) {
                if (current_address_results.size() > 0)
                {
                    Address address = current_address_results.get(0);

                    Log.e("IQTaxi", "lat: " + map_center_lat + " long: " + map_center_long);
                    return address;
                }
            }

            //Didn't find an address
            return null;
        }
    }

}
