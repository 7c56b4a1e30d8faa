/*
 * Runs the two-step taxi request dialog: the first screen collects taxi and passenger counts, an
 * optional geocoded destination, a note and an optional appointment time, and the second screen
 * summarises them before the request is committed. The confirm button is a small state machine
 * held in confirm_button_state: the first press validates the input and, when a destination was
 * geocoded, fetches a cost estimate with get_cost before go_to_second_screen switches layouts and
 * picks the next state. An immediate call is saved locally through CallDataHandler, and the dialog
 * is then dismissed with will_call_taxi set, so that onDismiss can switch the map fragment to
 * waiting mode. A scheduled appointment is sent to the web server by schedule_appointment and, on
 * an OK reply, stored as a calendar event. Volley requests share one queue that is created in
 * onCreateView and stopped in onDestroyView.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import definitions.CallDataHandler;
import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

public class CallTaxiDialogFragment extends DialogFragment {

    View rootView;
    ProgressDialog loader;
    RequestQueue queue_request;
    /**
     * Vehicle type passed in the arguments. An empty string means no type was chosen: car_url and
     * car_name are then not read, no car image is loaded, and schedule_appointment sends "-1" as
     * the type.
     */
    String car_type;
    /**
     * Shown on the confirmation screen only for an immediate call and only when it is non-empty.
     * It must not be null, because go_to_second_screen calls equals on it.
     */
    String approximate_time_of_nearest_taxi;

    /**
     * Positions in Numbers_taxis and Numbers_passengers, not counts. Because the lists hold 1, 2,
     * 3 and so on, the count is always index + 1, and both indices start at 0, meaning one taxi
     * and one passenger.
     */
    private Integer number_of_taxis_index;
    private Integer number_of_persons_index;

    ArrayList<Integer> Numbers_taxis;
    ArrayList<Integer> Numbers_passengers;

    /**
     * Passengers one taxi is taken to carry. The stepper handlers use it to keep the taxi and
     * passenger counts consistent with each other.
     */
    int multiplier;

    /**
     * Static, so it is shared by every instance of the class. The confirm handler treats its text
     * as the chosen appointment date, and an empty text blocks a scheduled request.
     */
    static TextView call_taxi_date;
    EditText call_taxi_destination;
    /**
     * Destination coordinates as digit strings in millionths of a degree, set by searchByAddress.
     * They are empty when no destination has been geocoded, and the confirm handler uses that
     * emptiness to decide whether to fetch a cost first.
     */
    String des_lon_str;
    String des_lat_str;

    SharedPreferences shared_preferences;

    int max_persons;

    TextView call_taxi_address;
    EditText call_taxi_note;

    CheckBox schedule_button;
    /**
     * Appointment date string that schedule_appointment parses as "year/month/day hour:minute". It
     * is public and static, so it can be set without a reference to this fragment.
     */
    static public String call_taxi_date_variable;

    Button confirm_button;
    /**
     * Decides what the next confirm press does: Definitions.confirm_button on the first screen,
     * then call_button or schedule_button once go_to_second_screen has run.
     */
    Integer confirm_button_state;

    EditText confirm_taxi_pickup_num;
    LinearLayout taxi_request_linear;
    LinearLayout confirm_taxi_request_linear;
    TextView header_first_line;
    TextView confirm_taxi_number_text;
    TextView confirm_taxi_passengers_text;
    TextView confirm_taxi_date_text;
    TextView confirm_taxi_pickup_text;
    TextView confirm_taxi_destination_text;
    TextView confirm_taxi_notes_text;
    TextView confirm_taxi_time_text;
    TextView confirm_taxi_cost_text;

    Button cancel_button;

    /**
     * Read by onDismiss. It is true only after the immediate-call branch of the confirm handler,
     * so a cancel, a scheduled appointment or a back press does not switch the map into waiting
     * mode.
     */
    Boolean will_call_taxi;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // State is reset on every view creation, so a re-created view always starts on the first
        // screen with no destination.
        will_call_taxi = false;
        confirm_button_state = Definitions.confirm_button;
        des_lon_str =  "";
        des_lat_str = "";

        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        // getArguments() must hold car_type, because equals is called on it directly; a missing
        // value would throw here.
        car_type = getArguments().getString("car_type");

        String car_url = null;
        String car_name = null;

        if (!car_type.equals("")) {
            car_url = getArguments().getString("car_url");
            car_name = getArguments().getString("car_name");
        }

        approximate_time_of_nearest_taxi = getArguments().getString("approximate_time_of_nearest_taxi");

        shared_preferences = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        rootView = inflater.inflate(R.layout.dialog_fragment_call_taxi, container, false);
        taxi_request_linear = (LinearLayout) rootView.findViewById(R.id.taxi_request_linear);
        confirm_taxi_request_linear = (LinearLayout) rootView.findViewById(R.id.confirm_taxi_request_linear);
        header_first_line = (TextView) rootView.findViewById(R.id.header_first_line);
        call_taxi_address = (TextView) rootView.findViewById(R.id.call_taxi_address);
        confirm_taxi_number_text = (TextView) rootView.findViewById(R.id.confirm_taxi_number_text);
        confirm_taxi_passengers_text = (TextView) rootView.findViewById(R.id.confirm_taxi_passengers_text);
        confirm_taxi_date_text = (TextView) rootView.findViewById(R.id.confirm_taxi_date_text);
        confirm_taxi_pickup_text = (TextView) rootView.findViewById(R.id.confirm_taxi_pickup_text);
        confirm_taxi_destination_text = (TextView) rootView.findViewById(R.id.confirm_taxi_destination_text);
        confirm_taxi_notes_text = (TextView) rootView.findViewById(R.id.confirm_taxi_notes_text);
        confirm_taxi_time_text = (TextView) rootView.findViewById(R.id.confirm_taxi_time_text);
        confirm_taxi_cost_text = (TextView) rootView.findViewById(R.id.confirm_taxi_cost_text);
        confirm_taxi_pickup_num = (EditText) rootView.findViewById(R.id.confirm_taxi_pickup_num);

        loader = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot close it while a request is running; only the Volley
        // callbacks in get_cost and schedule_appointment dismiss it.
        loader.setCancelable(false);

        call_taxi_destination = (EditText) rootView.findViewById(R.id.call_taxi_destination);
        // The destination is geocoded either when the keyboard's Go action fires or when the field
        // loses focus, so the coordinates are normally set before confirm is pressed.
        call_taxi_destination.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_GO) {
                    searchByAddress(v.getText().toString());
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs after the search.
                return false;
            }
        });
        call_taxi_destination.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchByAddress(call_taxi_destination.getText().toString());
                }
            }
        });

        call_taxi_note = (EditText) rootView.findViewById(R.id.call_taxi_note);

        call_taxi_date = (TextView) rootView.findViewById(R.id.call_taxi_date);

        Numbers_taxis = new ArrayList<Integer>();
        // Choices of one to five taxis; an index into this list picks the count.
        for (int i=1;i<=5;i++) {
            Numbers_taxis.add(i);
        }

        Numbers_passengers = new ArrayList<Integer>();
        multiplier = 4;
        max_persons = 20;
        // Choices of one to twenty passengers. The size of the list bounds the plus-persons
        // button.
        for (int i=1;i<=max_persons;i++) {
            Numbers_passengers.add(i);
        }

        number_of_taxis_index = 0;
        number_of_persons_index = 0;

        String full_address;
        // The pick-up address and city come from CallDataHandler and are joined with a single
        // space. The same string is rebuilt on the confirmation screen.
        full_address = CallDataHandler.pick_up_address(getActivity()) + ' '
                + CallDataHandler.pick_up_city(getActivity());
        call_taxi_address.setText(full_address);

        //Get the preview map picture
        ImageView preview_image = (ImageView) rootView.findViewById(R.id.call_taxi_preview_image);
        File file = new File(getActivity().getFilesDir(), "iqtaxi_map_preview.png");
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // the preview is then left empty.
        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        preview_image.setImageBitmap(myBitmap);

        cancel_button = (Button) rootView.findViewById(R.id.call_taxi_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain dismissal; will_call_taxi stays false, so onDismiss only re-enables the
                // bottom bar.
                getDialog().dismiss();
            }
        });

        confirm_button = (Button) rootView.findViewById(R.id.call_taxi_confirm);
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm_button_state is confirm_button on the first screen. go_to_second_screen
                // sets it to call_button for an immediate call or schedule_button for a scheduled
                // appointment, based on the schedule checkbox.
                if (confirm_button_state == Definitions.confirm_button) {
                    Log.e("Call Taxi","Confirm clicked");
                    Boolean proceed = false;

                    // A scheduled request needs a date. Without one, an alert is shown and proceed
                    // stays false, so the dialog stays on the first screen.
                    if (schedule_button.isChecked()) {
                        if (!call_taxi_date.getText().toString().equals("") && (call_taxi_date.getText().toString() != null)) {
                            proceed = true;
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.invalid_date))
                                    .setMessage(getResources().getString(R.string.select_appointment_date))
                                    .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).setCancelable(false)
                                    .create().show();

                        }
                    }
                    else {
                        proceed = true;
                    }

                    if (proceed) {
                        // With geocoded coordinates the cost request runs first, and its callbacks
                        // open the second screen. Without them, the summary opens at once and
                        // shows no cost.
                        if (!des_lon_str.equals("") && !des_lat_str.equals("")) {
                            get_cost();
                        }
                        else {
                            go_to_second_screen(false, "");
                        }
                    }

                }
                else if (confirm_button_state == Definitions.call_button) {

                    String adjusted_address_num;

                    // A typed house number overrides the pick-up number. "0" is sent when the
                    // field is empty.
                    if (!confirm_taxi_pickup_num.getText().toString().isEmpty()){
                        adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
                    }
                    else {
                        adjusted_address_num = "0";
                    }

                    JSONObject params = new JSONObject();
                    try {
                        params.put("pick_up_address", CallDataHandler.pick_up_address(getActivity()));
                        params.put("pick_up_city", CallDataHandler.pick_up_city(getActivity()));
                        params.put("note", call_taxi_note.getText().toString());
                        params.put("pick_up_long", CallDataHandler.pick_up_long_int(getActivity()));
                        params.put("pick_up_lat", CallDataHandler.pick_up_lat_int(getActivity()));
                        // The counts sent are the values in the lists, not the indices: index 2
                        // sends 3 taxis.
                        params.put("taxis_num", Numbers_taxis.get(number_of_taxis_index));
                        params.put("pass_num", Numbers_passengers.get(number_of_persons_index));
                        params.put("destination", call_taxi_destination.getText().toString());
                        params.put("adjusted_address_num", adjusted_address_num);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If a put throws, the keys added before it are still saved, because the check
                    // only requires at least one entry.
                    if (params.length() != 0) {
                        CallDataHandler.save_call_taxi_data(getActivity(), params);
                    }

                    Log.e("Call Taxi","Place call clicked");

                    // Both flags are written before the dismissal. The immediate-call path marks
                    // the pending request as not an appointment.
                    shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();
                    shared_preferences.edit().putBoolean("is_appointment", false).apply();

                    // Must be set before dismiss(), because onDismiss reads it to switch the map
                    // into waiting mode.
                    will_call_taxi = true;
                    getDialog().dismiss();

                    Log.e("Call Taxi","get_taxis_flag");
                }

                else if (confirm_button_state == Definitions.schedule_button){
                    // The scheduled path sends the request to the server and closes the dialog
                    // only after the server accepts it.
                    schedule_appointment();
                }
                else {
                    Log.e("Call Taxi","Something terrible happened");
                }
            }
        });

        final TextView taxis_num_text = (TextView) rootView.findViewById(R.id.call_taxi_cars_num);
        // The labels show the counts with an "x" prefix, for example "x1" at start-up.
        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());

        final TextView persons_num_text = (TextView) rootView.findViewById(R.id.call_taxi_persons_num);
        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());

        ImageView minus_cars_button = (ImageView) rootView.findViewById(R.id.call_taxi_cars_minus);
        minus_cars_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Call Taxi","Minus Cars clicked");
                // Code here executes on main thread after user presses button

                if (number_of_taxis_index - 1 >= 0) {
                    number_of_taxis_index--;

                    taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());

                    // Fewer taxis may no longer fit the passengers, so cap the passenger count
                    int taxis_count = Numbers_taxis.get(number_of_taxis_index);
                    if (multiplier * taxis_count < Numbers_passengers.get(number_of_persons_index)) {
                        number_of_persons_index = (number_of_taxis_index + 1) * multiplier - 1;
                        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    }
                }
            }
        });
        ImageView plus_cars_button = (ImageView) rootView.findViewById(R.id.call_taxi_cars_plus);
        plus_cars_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Call Taxi","Plus Cars clicked");
                // Code here executes on main thread after user presses button

                if (number_of_taxis_index + 1 < Numbers_taxis.size()) {

                    number_of_taxis_index++;
                    taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());

                    // When the passengers do not outnumber the new taxi count, the passengers are
                    // raised to match it. With 1 taxi and 1 passenger, one press gives 2 taxis and
                    // 2 passengers.
                    if (Numbers_passengers.get(number_of_persons_index) <= Numbers_taxis.get(number_of_taxis_index)) {
                        number_of_persons_index = number_of_taxis_index;
                        persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());
                    }
                }
            }
        });

        ImageView minus_persons_button = (ImageView) rootView.findViewById(R.id.call_taxi_persons_minus);
        minus_persons_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Call Taxi","Minus Persons clicked");
                // Code here executes on main thread after user presses button

                if (number_of_persons_index - 1 >= 0) {
                    number_of_persons_index--;
                    persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());

                    // Keeps at least one passenger per taxi: going from 2 taxis and 2 passengers
                    // to 1 passenger also lowers the count to 1 taxi.
                    if (Numbers_passengers.get(number_of_persons_index) < Numbers_taxis.get(number_of_taxis_index)) {
                        number_of_taxis_index--;
                        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    }
                }
            }
        });
        ImageView plus_persons_button = (ImageView) rootView.findViewById(R.id.call_taxi_persons_plus);
        plus_persons_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Call Taxi","Plus Persons clicked");
                // Code here executes on main thread after user presses button

                if (number_of_persons_index + 1 < Numbers_passengers.size()) {
                    number_of_persons_index++;
                    persons_num_text.setText("x" + Numbers_passengers.get(number_of_persons_index).toString());

                    // More passengers than the taxis can carry: add a taxi
                    if (Numbers_passengers.get(number_of_persons_index) > Numbers_taxis.get(number_of_taxis_index) * multiplier) {
                        number_of_taxis_index++;
                        taxis_num_text.setText("x" + Numbers_taxis.get(number_of_taxis_index).toString());
                    }

                }
            }
        });

        final LinearLayout call_type_more_linear = (LinearLayout) rootView.findViewById(R.id.call_type_more_linear);

        schedule_button = (CheckBox) rootView.findViewById(R.id.call_taxi_schedule_button);
        // Checking the box opens the date-time picker straight away. Unchecking only dims the date
        // field, and its text is kept.
        schedule_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    call_taxi_date.setAlpha(1f);
                    final Bundle bundle = new Bundle();
                    // The picker is tagged with Definitions.call_date under the "who_called" key.
                    bundle.putInt("who_called", Definitions.call_date);
                    DialogFragment newFragment = new DateTimePicker();
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "datetimePicker");
                } else {
                    // The toggle is disabled
                    call_taxi_date.setAlpha(0.5f);
                }
            }
        });

        // The date field reopens the picker only while scheduling is checked; otherwise taps are
        // ignored.
        call_taxi_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(schedule_button.isChecked()) {
                    Log.e("Call taxi","date clicked");
                    final Bundle bundle = new Bundle();
                    bundle.putInt("who_called", Definitions.call_date);
                    DialogFragment newFragment = new DateTimePicker();
                    newFragment.setArguments(bundle);
                    newFragment.show(getFragmentManager(), "datetimePicker");
                }
            }
        });

        final ImageView car_image = (ImageView) rootView.findViewById(R.id.call_taxi_cars_image);
        final TextView car_title = (TextView) rootView.findViewById(R.id.call_taxi_car_type);

        // The car image and name are loaded only when a vehicle type was passed, since only then
        // were car_url and car_name read.
        if (!car_type.equals("")) {
            //Load car image
            Picasso.with(getActivity()).setIndicatorsEnabled(false);
            Picasso.with(getActivity()).load(car_url).into(car_image);
            car_title.setText(car_name);
        }

        final Button more_button = (Button) rootView.findViewById(R.id.call_taxi_more);
        // The extra options are hidden until first asked for, and the More button hides itself
        // once they are shown.
        more_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button

                more_button.setVisibility(View.GONE);
                call_type_more_linear.setVisibility(View.VISIBLE);
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Applies the dialog_up_down_animation style to the dialog window's enter and exit
        // animations.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue created in onCreateView when the view is torn down.
        queue_request.stop();
    }

    /**
     * Logs and closes the dialog; it does not touch will_call_taxi.
     */
    public void print_and_dismiss() {
        Log.e("IQTaxi", "Country Selected");

        getDialog().dismiss();
    }

    /**
     * Works out the straight-line distance between the two points and builds a cost query URL from
     * it, the user token, the units and the currency. It logs only the server address; the URL
     * stays local to the method.
     */
    public void RouteCostTask(LatLng start, LatLng end, String token, String units, String currency) {

        // Location.distanceBetween writes the distance in meters to results[0]. The extra slots
        // hold bearings.
        float [] results = new float[4];
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);

        String units_to_send;

        // A "m" distance setting selects "mi" as the units, and any other value selects "kms".
        if ("m".equals(UserProfileHandler.user_distance_metric(getActivity()))) {
            units_to_send = "mi";
        }
        else {
            units_to_send = "kms";
        }

        String url = "";

        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                getResources().getString(R.string.postfix_url));
        // Coordinates are scaled to millionths of a degree and printed with no decimals, so a
        // longitude of 23.7275 becomes 23727500. The distance is printed in whole meters.
        url = String.format(Locale.US, web_server_url + "?calltype=call&tp=cost&token=%s&startX=%.0f&startY=%.0f&endX=%.0f&endY=%.0f&dist=%.0f&units=%s&currency=%s",
                UserProfileHandler.token(getActivity()),
                start.longitude * 1e6, start.latitude * 1e6, end.longitude * 1e6,
                end.latitude * 1e6, results[0], units_to_send, currency);

        // The full url carries the user token, so only the server address is logged
        Log.d("RouteCostTask", web_server_url);
    }

    /**
     * Geocodes the typed destination and stores its coordinates as digit strings. A match also
     * rewrites the field with the formatted address.
     */
    protected void searchByAddress(String locationName) {

        try {

            // Asks the Geocoder for at most one match.
            List<Address> results = new Geocoder(getActivity()).getFromLocationName(locationName, 1);
            if (results.size() > 0) {

                double lon = results.get(0).getLongitude();
                double lat = results.get(0).getLatitude();
                // "%6f" uses the default precision of six decimals, so removing the dot multiplies
                // by 10^6: 23.7275 becomes "23.727500", then "23727500". A minus sign is kept.
                des_lon_str = String.format(Locale.US, "%6f", lon);
                //now remove dot
                des_lon_str = des_lon_str.replace(".", "");
                des_lon_str = des_lon_str.replace(",", "");

                des_lat_str = String.format(Locale.US, "%6f", lat);
                //now remove dot
                des_lat_str = des_lat_str.replace(".", "");
                des_lat_str = des_lat_str.replace(",", "");

                // The field is rewritten with the formatted address, so losing focus again
                // geocodes the formatted text rather than the typed one.
                call_taxi_destination.setText(formatAddress(results.get(0)));

                Log.e("Map", "results: " + results);

            } else {
                // With no match, the coordinates are cleared so that the confirm handler skips the
                // cost request.
                des_lon_str = "";
                des_lat_str = "";
            }

        } catch (IOException e) {
            Log.d("", e.getMessage());
            // A failed search leaves no destination coordinates, as an empty result does.
            des_lon_str = "";
            des_lat_str = "";
        }

    }

    /**
     * Requests a cost estimate for the pick-up to destination trip and opens the summary screen in
     * either outcome. The destination strings must be non-empty, since parseDouble throws on "";
     * the confirm handler checks this before calling.
     */
    public void get_cost () {

        double des_lat = Double.parseDouble(des_lat_str);
        double des_lng = Double.parseDouble(des_lon_str);

        // Dividing by 10^6 reverses the scaling done in searchByAddress: "23727500" becomes
        // 23.7275 degrees.
        des_lat = des_lat/Math.pow(10,6);
        des_lng = des_lng/Math.pow(10,6);

        // The pick-up coordinates are also stored as integers in millionths of a degree.
        double my_lat_d = CallDataHandler.pick_up_lat_int(getActivity())/Math.pow(10,6);
        double my_lng_d = CallDataHandler.pick_up_long_int(getActivity())/Math.pow(10,6);

        float [] results = new float[4];
        Location.distanceBetween(my_lat_d, my_lng_d, des_lat, des_lng, results);

        // Whole meters, for example "1523".
        String distance = String.format(Locale.US, "%.0f", results[0]);

        //distance in meters
        Log.d("RouteCostTask", "Distance: " + distance);

        //Send distance to web server

        JSONObject params = new JSONObject();

        try {
            params.put("tp", "cost");
            params.put("startX", CallDataHandler.pick_up_long_int(getActivity()));
            params.put("startY", CallDataHandler.pick_up_lat_int(getActivity()));
            params.put("calltype", "call");
            // The token is URI-encoded before it goes into the query string.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("endX", des_lon_str);
            params.put("endY", des_lat_str);
            params.put("dist", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (params.toString() != null) {

            String stringParams = JsonParamsToString.convertToString(params);
            // The first "&" of the converted parameter string becomes "?", the separator that
            // begins the query after the server URL.
            stringParams = stringParams.replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                    getResources().getString(R.string.postfix_url));

            String url = web_server_url + stringParams;

            // The parameters carry the user token, so only the server address is logged
            Log.e("IQTaxi", "Cost URL: " + web_server_url);

            loader.setTitle(getResources().getString(R.string.calculating_cost));
            loader.setMessage(getResources().getString(R.string.wait_while_loading));
            loader.show();

            StringRequest myReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    Log.e("IQTaxi", "Cost response: " + response);

                    loader.dismiss();

                    // The raw response body is passed on as the cost text to display.
                    go_to_second_screen(true, response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("IQTaxi", "Appointment response error: " + error);
                    loader.dismiss();
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                    // A failed cost request still moves on to the summary, just without a cost
                    // line, so the user can still place the call.
                    go_to_second_screen(false, "");

                }
            });

            // Runs on the shared queue with Volley's default retry policy.
            queue_request.add(myReq);
        }
    }

    /**
     * Joins up to three address lines: the second is added after a space and the third after a
     * comma. Lines A, B and C give "A B,C", and a single line A gives "A".
     */
    public static String formatAddress(Address add) {

        String second = add.getAddressLine(1);
        String third = add.getAddressLine(2);

        return add.getAddressLine(0) + (second != null ? " " + second : "") + (third != null ? "," + third : "");

    }

    /**
     * Parses the chosen appointment time, sends a schedule request to the server and, when the
     * reply contains "OK", saves a calendar event tagged with the server's id before confirming to
     * the user.
     */
    public void schedule_appointment() {

        Log.e("", "Called Schedule appointment");

        String date_string = call_taxi_date_variable;

        // Expects exactly one space between the date and the time. Fewer parts throw here.
        String date_only = date_string.split(" ")[0];
        String time_only = date_string.split(" ")[1];

        // Year, month and day are read in that order from the slash-separated date.
        Integer year = Integer.parseInt(date_only.split("/")[0]);
        Integer month = Integer.parseInt(date_only.split("/")[1]);
        Integer day = Integer.parseInt(date_only.split("/")[2]);

        Integer hour = Integer.parseInt(time_only.split(":")[0]);
        Integer minutes = Integer.parseInt(time_only.split(":")[1]);

        final Calendar app_date = Calendar.getInstance();
        // Calendar months start at 0, so month 3 from the string is stored as 2. Seconds and
        // milliseconds keep the values from getInstance().
        app_date.set(year, month - 1, day, hour, minutes);
        final long app_date_millis = app_date.getTimeInMillis();

        if (date_string.length() > 0) {

            String send_car_type;
            // "-1" stands for no chosen vehicle type.
            if (car_type.equals("")) {
                send_car_type = "-1";
            }
            else {
                send_car_type = car_type;
            }

            String note;
            if (call_taxi_note.getText().toString() != null) {
                note = call_taxi_note.getText().toString();
            }
            else {
                note = "";
            }

            String destination;
            if (call_taxi_destination.getText().toString() != null) {
                destination = call_taxi_destination.getText().toString();
            }
            else {
                destination = "";
            }

            String adjusted_address_num;

            // Same house-number rule as an immediate call: a typed value, or else "0".
            if (!confirm_taxi_pickup_num.getText().toString().isEmpty()){
                adjusted_address_num = confirm_taxi_pickup_num.getText().toString();
            }
            else {
                adjusted_address_num = "0";
            }

            JSONObject params = new JSONObject();

            try {
                // Keys are short server codes. Text values are URI-encoded; the numeric ones
                // (coordinates, counts) are sent as they are.
                params.put("cc", "Android");
                params.put("tp", "sa");
                params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
                params.put("rnm", Uri.encode(CallDataHandler.pick_up_address(getActivity())));
                params.put("mn", Uri.encode(CallDataHandler.pick_up_city(getActivity())));
                params.put("rn", Uri.encode(adjusted_address_num));
                params.put("cm", Uri.encode(note));
                params.put("gx", CallDataHandler.pick_up_long_int(getActivity()));
                params.put("gy", CallDataHandler.pick_up_lat_int(getActivity()));
                params.put("tn", Numbers_taxis.get(number_of_taxis_index));
                params.put("calltype","call");
                params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                params.put("dn", Uri.encode(destination));
                params.put("pn", Uri.encode(UserProfileHandler.fname(getActivity()) + " " + UserProfileHandler.sname(getActivity())));
                params.put("vt",send_car_type);
                params.put("push", Uri.encode(UserProfileHandler.gcm_id(getActivity())));
                params.put("pass_no", Numbers_passengers.get(number_of_persons_index));
                // The appointment string is sent in its raw "year/month/day hour:minute" form,
                // URI-encoded.
                params.put("dt", Uri.encode(date_string));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("", "Long: " + CallDataHandler.pick_up_long_int(getActivity()));
            Log.e("", "Lat: " + CallDataHandler.pick_up_lat_int(getActivity()));

            if (params.toString() != null){

                String stringParams = JsonParamsToString.convertToString(params);
                stringParams = stringParams.replaceFirst("&", "?");

                String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                        getResources().getString(R.string.postfix_url));

                String url = web_server_url + stringParams;

                // The parameters carry the user token, so only the server address is logged
                Log.e("", "Store appointment: " + web_server_url);

                loader.setTitle(getResources().getString(R.string.sending_request));
                loader.setMessage(getResources().getString(R.string.wait_while_loading));
                loader.show();

                StringRequest myReq = new StringRequest(Request.Method.GET,
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.e("IQTaxi", "appointment response: " + response);

                                // Success is detected by "OK" appearing anywhere in the body. The
                                // server id is taken from the second CRLF-separated line, so a
                                // reply without one throws at parts[1].
                                if (response.contains("OK")) {

                                    //Proceed
                                    String[] parts = response.split("\r\n");
                                    String server_id = parts[1];

                                    String location_for_calendar = CallDataHandler.pick_up_address(getActivity()) + " " + CallDataHandler.pick_up_city(getActivity());
                                    // The event title uses the date field's displayed text, while
                                    // the event time comes from the parsed app_date_millis.
                                    String title = String.format(Locale.US, getResources().getString(R.string.taxi_appointment_on), call_taxi_date.getText().toString());
                                    String description = getResources().getString(R.string.pick_up_address_for_calendar) + location_for_calendar;
                                    // The destination is appended to the event description only
                                    // when one was entered.
                                    if (!destination.equals("")) {
                                        description += " " + getResources().getString(R.string.pick_up_destination_for_calendar) + destination;
                                    }

                                    // The server id is stored with the calendar event.
                                    CalendarHandler.save_event(getActivity(), app_date_millis, title, description, location_for_calendar, server_id);

                                    loader.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getResources().getString(R.string.appointment_sent))
                                            .setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // The outer dialog closes only after the user
                                                    // acknowledges the success message. will_call_taxi
                                                    // stays false on this path.
                                                    getDialog().dismiss();

                                                }
                                            }).setCancelable(false)
                                            .create().show();
                                }
                                else {
                                    // Any reply without "OK" keeps the dialog open on the summary
                                    // screen, so the user can press Schedule again.
                                    loader.dismiss();
                                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("IQTaxi", "Appointment response error: " + error);
                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        loader.dismiss();
                    }
                });


                int DEFAULT_TIMEOUT_MS = 0; //0 seconds
                int DEFAULT_MAX_RETRIES = 0;
                float DEFAULT_BACKOFF_MULT = 1f;
                // With zero retries the request is sent only once. The timeout and backoff values
                // are passed to Volley as given.
                myReq.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));

                queue_request.add(myReq);

            }
            else {
                Log.e("", "Null params");
            }
        }
        else {
            Log.e("", "Something went wrong with epoch (epoch=0)");
        }

    }

    /**
     * Switches the layout to the confirmation screen, fills in the summary lines and sets the
     * confirm button's next action. show_cost is true only when the cost request succeeded, and
     * cost is then the server's reply.
     */
    public void go_to_second_screen(Boolean show_cost, String cost){

        taxi_request_linear.setVisibility(View.GONE);
        confirm_taxi_request_linear.setVisibility(View.VISIBLE);
        call_taxi_address.setVisibility(View.INVISIBLE);
        header_first_line.setText(getResources().getString(R.string.confirm_taxi_request_confirmation));

        confirm_taxi_number_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_taxi_num), Numbers_taxis.get(number_of_taxis_index).toString()));

        String full_address;
        full_address = CallDataHandler.pick_up_address(getActivity()) + ' '
                + CallDataHandler.pick_up_city(getActivity());
        confirm_taxi_pickup_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_pickup), full_address));
        confirm_taxi_pickup_text.setVisibility(View.VISIBLE);

        // The passenger line is hidden for a single passenger.
        if (Numbers_passengers.get(number_of_persons_index) == 1) {
            confirm_taxi_passengers_text.setVisibility(View.GONE);
        }
        else {
            confirm_taxi_passengers_text.setVisibility(View.VISIBLE);
            confirm_taxi_passengers_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_pass_num), Numbers_passengers.get(number_of_persons_index).toString()));
        }

        if (call_taxi_destination.getText().toString() == null || call_taxi_destination.getText().toString().equals("")) {
            confirm_taxi_destination_text.setVisibility(View.GONE);
        }
        else {
            confirm_taxi_destination_text.setVisibility(View.VISIBLE);
            confirm_taxi_destination_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_destination), call_taxi_destination.getText().toString()));
        }

        if (call_taxi_note.getText().toString() == null || call_taxi_note.getText().toString().equals("")) {
            confirm_taxi_notes_text.setVisibility(View.GONE);
        }
        else {
            confirm_taxi_notes_text.setVisibility(View.VISIBLE);
            confirm_taxi_notes_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_notes), call_taxi_note.getText().toString()));
        }

        // The arrival estimate is shown only for an immediate call. When scheduling, the text
        // view's visibility is left unchanged.
        if (!schedule_button.isChecked()) {
            if (approximate_time_of_nearest_taxi.equals("")) {
                confirm_taxi_time_text.setVisibility(View.GONE);
            }
            else {
                confirm_taxi_time_text.setVisibility(View.VISIBLE);
                confirm_taxi_time_text.setText(String.format(Locale.US, getResources().getString(R.string.time_approximate_for_taxi), approximate_time_of_nearest_taxi));
            }
        }

        if (show_cost) {
            confirm_taxi_cost_text.setVisibility(View.VISIBLE);
            // The currency from the user profile is appended after the formatted cost.
            confirm_taxi_cost_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_cost), cost) + UserProfileHandler.Currency(getActivity()));
        }

        // This choice decides what the next press of the confirm button does.
        if (!schedule_button.isChecked()) {
            confirm_button_state = Definitions.call_button;
            confirm_button.setText(getResources().getText(R.string.place_call));
            confirm_taxi_date_text.setVisibility(View.GONE);
        }
        else {
            confirm_button_state = Definitions.schedule_button;
            confirm_button.setText(getResources().getString(R.string.schedule));
            confirm_taxi_date_text.setVisibility(View.VISIBLE);
            confirm_taxi_date_text.setText(String.format(Locale.US, getResources().getString(R.string.confirm_taxi_date), call_taxi_date.getText().toString()));

        }

    }

    /**
     * Runs on every way of closing the dialog. It always re-enables the bottom taxi bar, and only
     * after a placed call does it switch the map fragment to waiting mode.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        MapContainerFragment.bottom_bar_taxi.setClickable(true);

        if (will_call_taxi) {

            // The map fragment is looked up by its tag; if it is absent, the mode switch is
            // skipped and only logged.
            Fragment map_frag = getFragmentManager().findFragmentByTag("map_container_fragment");
            if (map_frag != null) {
                MapContainerFragment df = (MapContainerFragment) map_frag;
                df.change_to_waiting_taxi_mode();
            }
            else {
                Log.e("","map_frag is null");
            }

        }

        Log.e("","Dismissed");

    }

}
