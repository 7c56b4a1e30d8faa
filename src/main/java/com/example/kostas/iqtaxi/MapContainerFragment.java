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

public class MapContainerFragment extends Fragment {
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    protected static final long GEOCODE_TIMER_TIMEOUT = 750L;

    /**
     * Static fields have one value per class loader, shared by every instance of this fragment and
     * reachable from other classes without one.
     */
    public static CheckBox visible_or_not;
    TextView type_selected_string, call_results_pickup_address, taxis_summary_text, loading_problem_text;
    public static ProgressDialog loader;
    public static PayDialogFragment pay_dialogFragment;
    boolean call_button_when_info_clicked,moved_map,approve_call_taxi;
    static FragmentManager temp_fragment_manager;
    LinearLayout cars_container, call_results_container,type_selected_linear, complete_linear_button, completed_linear_top;
    static FrameLayout info_layout;

    private ArrayList<String> car_name;
    private ArrayList<String> car_id;
    private ArrayList<String> car_img;

    Button call_results_cancel, complete_call_campaigns, complete_call_finish;
    public static Button complete_call_pay;
    ImageView just_cub_in_button,bottom_bar_filter,bottom_bar_menu,bottom_bar_cars_left,bottom_bar_cars_right, change_map_type, iq_marker;
    public static ImageView bottom_bar_taxi;
    RelativeLayout bottom_bar_main, bottom_bar_cars;

    boolean getting_taxi_positions;
    /**
     * A boxed Integer starts as null, so unboxing it in arithmetic or a comparison before it is
     * assigned throws NullPointerException.
     */
    Integer getting_taxi_positions_counter;
    int finished_coming_animations_counter,finished_nearby_animations_counter;

    FrameLayout popup_container;

    GoogleMap map;
    MapFragment mapFragment;
    /**
     * Boxed Boolean fields start as null, not false, so testing them in a condition before
     * assignment throws NullPointerException.
     */
    Boolean map_is_loaded;
    View rootView;

    ArrayList<Campaign> campaigns_list;

    //TABLES
    ArrayList<CallResult> call_results_data;
    ArrayList<City> cities_list;
    ArrayList<Taxi> taxi_array_list, taxi_array_list_new;
    ArrayList<Taxi> coming_taxi_array_list, coming_taxi_array_list_new;
    ArrayList<String> coming_taxis_arrivated;

    //CALL RESULTS LIST
    ListView search_results_list, call_results_list;

    //AdAPTER
    ComingTaxisAdapter coming_taxis_adapter;
    ProgressBar coming_taxis_progressBar;

    SharedPreferences shared_preferences;

    ArrayList<Integer> call_res_call_res, call_res_driver_id,call_res_call_id,call_res_call_time;
    ArrayList<String> call_res_plate_no, call_res_taxi_type;
    public static ArrayList<String> call_res_taxi_no;
    long call_result_millisecs;

    /**
     * Final and initialised to null, so this field holds null for every instance and can never be
     * reassigned.
     */
    final JSONObject selected_data_for_request = null;
    public static RequestQueue queue_request;


    private String selected_car_type;

    private Geocoder geocoder;
    List<Address> current_address_results;
    EditText map_search;

    /**
     * Takes LatLng inputs, reports no progress and yields a single Address.
     */
    protected AsyncTask<LatLng, Void, Address> geocodeMarkerTask;
    protected Timer geocodeTimer;
    /**
     * Same null default as map_is_loaded; every Boolean here must be set before it is read.
     */
    Boolean allow_center_map, finished_get_taxi_positions;
    Boolean finished_changed_cam, finished_get_call_results, finished_showing_taxis;

    UserRank user_rank;

    float distanceToNearestTaxi;
    /**
     * Boxed like getting_taxi_positions_counter, so it is null until assigned.
     */
    private Integer nearest_est_time;
    int occupied_taxis_counter;
    long _latest_nearby_epoch;

    Location my_location_global;
    AlphaAnimation loading_problem_animation;

    String call_id;
    Marker marker_for_est_time_info;

    Handler taxi_positions_handler, get_near_by_handler;
    /**
     * Same null default applies to both handler flags.
     */
    Boolean active_taxi_positions_handler, active_taxi_handler;

}
