/*
 * Lists the user's taxi appointments for a date range fetched from the web server, and resends one
 * appointment with a new date. onCreateView builds the views, fills both date fields with the
 * current date and time one year back and one year ahead, creates and starts the request queue,
 * and loads the list. The schedule toggle and the visibility checkbox lead back to
 * get_appointments, which empties the list, sends a GET request and parses the reply rows into
 * Appointment objects for a new adapter. Public static fields hold the date strings, the date
 * views, the checkbox and the queue so the static edit_appointment can reach them. On an OK reply,
 * edit_appointment updates the calendar event and toggles the checkbox, which reloads the list.
 */
package com.example.kostas.iqtaxi;

import Adapters.AppointmentAdapter;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.AppointmentDataHandler;
import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentsFragment extends Fragment {


    /**
     * The adapter on this list is replaced after every successful reply and is cleared in
     * onDestroyView.
     */
    ListView appointments_list;
    /**
     * Static so the Saved dialog in edit_appointment can toggle it. Any change of its state clears
     * the selection and reloads with the schedule toggle's state; its own checked value is not
     * sent in the request.
     */
    public static CheckBox visible_or_not;
    /**
     * Both date views show text in the server's date format followed by " HH:mm", while the
     * matching *_variable strings carry the value that is sent.
     */
    public static TextView appointment_date_from;
    public static TextView appointment_date_to;

    ProgressBar progress_bar;

    /**
     * Made anew in each onCreateView and cleared at the start of each load; every adapter built in
     * this class is handed this same list, so clearing it also empties what the list shows.
     */
    ArrayList<Appointment> appointments_array_list;
    /**
     * Held in the fixed form year/month/day hour:minute:seconds, whatever the display format is.
     * For example, month 3 and minute 7 appear as "03" and "07", with seconds always "00".
     */
    public static String appointment_date_to_variable;
    public static String appointment_date_from_variable;
    AppointmentAdapter appointment_adapter;

    /**
     * Index of the tapped row, or -1 when no row is selected; every reload and every new view
     * resets it to -1.
     */
    public static int position_selected;

    /**
     * This is static so that edit_appointment can queue requests. It holds the queue made by the
     * latest onCreateView and stopped in onDestroyView, so edit_appointment needs the view shown.
     */
    public static RequestQueue queue_request;

    View current_clicked_row;
    View prev_clicked_row;
    View current_clicked_row_buttons;
    View prev_clicked_row_buttons;
    String prev_clicked_tag;

    /**
     * When checked, get_appointments asks only for scheduled appointments; otherwise it asks for
     * appointments of any status.
     */
    CheckBox call_taxi_schedule_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each new view starts with no selection and a fresh list, so no rows from an earlier view
        // carry over.
        position_selected = -1;
        appointments_array_list = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_appointments, container, false);

        visible_or_not = (CheckBox) rootView.findViewById(R.id.visible_or_not);

        appointment_date_from = (TextView) rootView.findViewById(R.id.appointment_date_from);
        appointment_date_to = (TextView) rootView.findViewById(R.id.appointment_date_to);


        call_taxi_schedule_button = (CheckBox) rootView.findViewById(R.id.call_taxi_schedule_button);


        progress_bar = (ProgressBar) rootView.findViewById(R.id.appointments_progress_bar);




        // Each view makes its own queue and stores it in the static field, so requests added later
        // by edit_appointment go to the queue of the most recently created view.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        appointments_list = (ListView) rootView.findViewById(R.id.appointments_list);


        appointments_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Marking the row checked keeps the list's own selection state in step with
                // position_selected.
                appointments_list.setItemChecked(position, true);

                position_selected = position;
                // The list redraws its rows, so the tapped row shows its buttons.
                appointment_adapter.notifyDataSetChanged();

            }
        });

        call_taxi_schedule_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The old index may not exist in the reloaded list, so the selection is cleared
                // before the reload.
                position_selected = -1;
                get_appointments(isChecked);

            }
        });


        appointment_date_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                // who_called tells the picker which of the two date fields it is setting; the "to"
                // field below passes Definitions.app_to_date instead.
                args.putInt("who_called", Definitions.app_from_date);


                DateTimePicker newFragment = new DateTimePicker();

                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "datetimePicker");
            }
        });

        appointment_date_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                args.putInt("who_called", Definitions.app_to_date);


                DateTimePicker newFragment = new DateTimePicker();

                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "datetimePicker");
            }
        });




        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                position_selected = -1;
                // The reload uses the schedule toggle's current state, since this checkbox itself
                // has no effect on the request.
                get_appointments(call_taxi_schedule_button.isChecked());

            }
        });


        Calendar calendar = Calendar.getInstance();
        int years = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, so one is added to get the month number the server and
        // the display use.
        int month = calendar.get(Calendar.MONTH) +1 ;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // HOUR runs from 0 to 11, so twelve is added for PM to get a 24-hour value: 3 PM gives 3 +
        // 12 = 15, and noon gives 0 + 12 = 12.
        int hour = calendar.get(Calendar.HOUR);

        int minutes = calendar.get(Calendar.MINUTE);

        int am_pm = calendar.get(Calendar.AM_PM);

        if (am_pm == Calendar.PM)
            hour = hour + 12;

        String month_str;
        String day_str;
        String hour_str;
        String minutes_str;

        String result_date_from;
        String result_date_to;

        // Each part is padded to two digits, e.g. month 3 becomes "03" and month 11 stays "11".
        if (month < 10)
            month_str = String.format(Locale.US,"0%d", month);
        else
            month_str = String.format(Locale.US,"%d", month);

        if (day < 10)
            day_str = String.format(Locale.US,"0%d", day);
        else
            day_str = String.format(Locale.US,"%d", day);

        if (hour < 10)
            hour_str = String.format(Locale.US,"0%d", hour);
        else
            hour_str = String.format(Locale.US,"%d", hour);

        if (minutes < 10)
            minutes_str = String.format(Locale.US,"0%d", minutes);
        else
            minutes_str = String.format(Locale.US,"%d", minutes);


        // The pattern is lowercased so that "MM" and "mm" both match the "mm" replacement below.
        // For example, "dd/MM/yyyy" with day "05" and month "03" becomes "05/03/yyyy", and the
        // year is filled in next; any token other than dd, mm and yyyy stays as literal text.
        String date_with_format = ServerSettingHandler.dateFormat(getActivity()).toLowerCase();

            date_with_format = date_with_format.replace("dd", day_str);
            date_with_format = date_with_format.replace("mm", month_str);

            // The range spans from one year back to one year ahead of now, on the same day and at
            // the same time, with " HH:mm" appended to each end.
            result_date_from = date_with_format.replace("yyyy", Integer.toString(years -1));
        result_date_from = String.format(Locale.US, "%s %s:%s",result_date_from, hour_str, minutes_str);
            result_date_to = date_with_format.replace("yyyy",Integer.toString(years +1));
            result_date_to = String.format(Locale.US, "%s %s:%s",result_date_to, hour_str, minutes_str);

        appointment_date_to.setText(date_with_format);

        appointment_date_from.setText(result_date_from);
        appointment_date_to.setText(result_date_to);



        // These strings, not the displayed texts, are what get_appointments sends as the range.
        appointment_date_from_variable = String.format(Locale.US,"%d/%s/%s %s:%s:%s", years - 1, month_str, day_str, hour_str, minutes_str, "00");
        appointment_date_to_variable = String.format(Locale.US,"%d/%s/%s %s:%s:%s", years + 1, month_str, day_str, hour_str, minutes_str, "00");

        // For server id "45" the schedule toggle is hidden, and get_appointments always asks for
        // scheduled appointments only.
        if (getResources().getString(R.string.server_id) .equals("45")){
            call_taxi_schedule_button.setVisibility(View.INVISIBLE);
        }
        // The first load runs right away with the toggle's default of unchecked, so any status is
        // requested unless the server id forces scheduled only.
        get_appointments(false);

        return rootView;
    }



    /**
     * Both date strings must be non-null before this runs; onCreateView sets them before its first
     * call. The list is cleared and redrawn at once, so old rows vanish while the request is
     * pending.
     */
    public void get_appointments(Boolean isChecked) {
        progress_bar.setVisibility(View.VISIBLE);
        appointments_array_list.clear();
        if (appointment_adapter != null)
            appointment_adapter.notifyDataSetChanged();

        String date_string_from = "";
        String date_string_to = "";

        // An empty stored date is sent as an empty value rather than being left out.
        if (!appointment_date_from_variable.equals(""))
            date_string_from = appointment_date_from_variable;
        if (!appointment_date_to_variable.equals(""))
            date_string_to = appointment_date_to_variable;




        Log.e("", String.format(Locale.US, "date from:%s date_to:%s", date_string_from, date_string_to));


        if (getResources().getString(R.string.server_id) .equals("45")){
            isChecked = true;
        }


            // request the list of appointments
            JSONObject params = new JSONObject();
            try {
                params.put("calltype", "call");
                params.put("tp", "la");
                // Mobile, token and both range ends are URI-encoded before they are put into the
                // parameters, so spaces, slashes and colons in the dates travel safely in the URL.
                params.put("cp", Uri.encode(UserProfileHandler.mobile(getActivity())));
                params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
                params.put("sd", Uri.encode(date_string_from));
                params.put("ed", Uri.encode(date_string_to));

                // Both status codes come from integer resources, so their values can be set per
                // build without changing this code.
                if (isChecked)
                    params.put("appstatus", getResources().getInteger(R.integer.app_status_scheduled));
                else
                    params.put("appstatus", getResources().getInteger(R.integer.app_status_any)); //all
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (params.toString() != null) {

                String string_parameters = JsonParamsToString.convertToString(params);
                // replaceFirst swaps the first "&" in the converted parameters for "?", so the
                // parameters read as a query string after the base URL.
                string_parameters = string_parameters.replaceFirst("&", "?");
                // The base URL is the server URL from the settings followed by the postfix_url
                // string resource.
                String web_server_url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(getActivity()) , getResources().getString(R.string.postfix_url));
                String url = web_server_url + string_parameters;
                // the query string carries the user's token, so only the base url is logged
                Log.e("", "la: " + web_server_url);

                StringRequest myReq = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {


                                Log.e("", "Appointments response: " + response);

                                // Any "OK" anywhere in the body counts as success; the rows are
                                // not checked any further for a status.
                                boolean status = response.contains("OK");

                                if (status) {

                                    // The body is split on CRLF, and index 0 is skipped as the
                                    // status line. For example, "OK\r\nrowA\r\nrowB" gives three
                                    // parts, and only rowA and rowB are parsed.
                                    String[] appointments = response.split("\r\n");

                                    if (appointments.length > 1) {

                                        for (int i = 1; i < appointments.length; i++) {


                                            Log.e("Appointments Taxis", "Appointment: " + appointments[i]);

                                            // Blank lines between rows are skipped, so they never
                                            // reach the field split.
                                            if (!appointments[i].isEmpty()) {
                                                String appointment_temp = appointments[i];
                                                // Turning "|" into "-" lets rows that use either
                                                // separator split into fields the same way.
                                                appointment_temp = appointment_temp.replace("|", "-");

                                                Log.e("", "me paules: " + appointment_temp);
                                                String[] appointment_parts = appointment_temp.split("-");
                                                Log.e("", "appointment_parts num: " + appointment_parts[0]);


                                                // For server id "45", a row with six to eleven parts
                                                // is kept with the later fields set to defaults, and
                                                // a row with twelve or more is read in full. Other
                                                // servers keep only rows of exactly twelve parts, so
                                                // a row of 11 or 13 parts is dropped without notice.
                                                if (getResources().getString(R.string.server_id) .equals("45")){
                                                    if (appointment_parts.length > 5) {
                                                        String id = appointment_parts[0];
                                                        String date = appointment_parts[1];
                                                        String lng = appointment_parts[2];
                                                        String lat = appointment_parts[3];
                                                        String destination = appointment_parts[4];
                                                        String note = appointment_parts[5];


                                                        String name;
                                                        String phone;
                                                        String pick_address;
                                                        String taxi_num;
                                                        String address_num;
                                                        String app_status;

                                                        // Rows with twelve or more parts read the remaining
                                                        // six fields. Shorter rows get empty texts, taxi
                                                        // count "1" and status "0".
                                                        if (appointment_parts.length > 11) {
                                                            name = appointment_parts[6];
                                                            phone = appointment_parts[7];
                                                            pick_address = appointment_parts[8];
                                                            taxi_num = appointment_parts[9];
                                                            address_num = appointment_parts[10];
                                                            app_status = appointment_parts[11];
                                                        } else {

                                                            name = "";
                                                            phone = "";
                                                            pick_address = "";
                                                            taxi_num = "1";
                                                            address_num = "";
                                                            app_status = "0";
                                                        }

                                                        // The constructor takes the twelve fields in the
                                                        // same order as the row's parts.
                                                        Appointment appointment = new Appointment(id, date, lng, lat, destination, note, name, phone, pick_address, taxi_num, address_num, app_status);
                                                        appointments_array_list.add(appointment);

                                                    }
                                                }
                                                else {
                                                    if (appointment_parts.length == 12) {


                                                        String id = appointment_parts[0];
                                                        String date = appointment_parts[1];
                                                        String lng = appointment_parts[2];
                                                        String lat = appointment_parts[3];
                                                        String destination = appointment_parts[4];
                                                        String note = appointment_parts[5];
                                                        String name = appointment_parts[6];
                                                        String phone = appointment_parts[7];
                                                        String pick_address = appointment_parts[8];
                                                        String taxi_num = appointment_parts[9];
                                                        String address_num = appointment_parts[10];
                                                        String app_status = appointment_parts[11];

                                                        Appointment appointment = new Appointment(id, date, lng, lat, destination, note, name, phone, pick_address, taxi_num, address_num, app_status);
                                                        appointments_array_list.add(appointment);

                                                    }
                                                }
                                            }

                                        }
                                    }


                                        // The getView() check keeps a reply that arrives after the
                                        // view is gone from touching the list. With no row parsed,
                                        // the list shows no rows.
                                        if (getView() != null) {

                                            // A new adapter is built on every successful reply
                                            // even when the list is empty, so the list always ends
                                            // up matching the parsed rows.
                                            appointment_adapter = new AppointmentAdapter(getActivity(), R.layout.appointment_row, appointments_array_list);
                                            appointments_list.setAdapter(appointment_adapter);
                                        }


                                } else {
                                    Log.e("Appointment list", "Not OK" + response);
                                    // The list stays empty here, because it was cleared before the
                                    // request was sent.
                                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                                // The progress bar is hidden after both the parsed and the refused
                                // reply.
                                progress_bar.setVisibility(View.GONE);


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error, no rows are shown, since the list was
                        // cleared before sending.
                        Log.e("IQTaxi", "Error Response: " + error);
                        progress_bar.setVisibility(View.GONE);
                        Log.e("Appointment list", "Error Response: " + error);
                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
                // Tagging with the fragment lets cancelAll(this) in onDestroyView find this
                // request.
                myReq.setTag(this);
                queue_request.add(myReq);

            }

    }

    /**
     * Returns a new array holding the non-null entries in their original order, e.g. {"a", null,
     * "b"} gives {"a", "b"}; an empty array gives an empty one, and v itself must not be null.
     */
    public static String[] clean(final String[] v) {
        List<String> list = new ArrayList<>(Arrays.asList(v));
        list.removeAll(Collections.singleton(null));
        return list.toArray(new String[list.size()]);

    }


    /**
     * new_date must have the form year/month/day hour:minute, split at the single space; a time
     * part of "14:30" is sent as "14:30:00". Any other form throws from the split or from
     * parseInt, and nothing catches it. The other appointment fields come from the data stored by
     * AppointmentDataHandler.
     */
    public static void edit_appointment(final Context context, final String new_date) {

        final String new_date_with_seconds = String.format(Locale.US,"%s:00", new_date);

        String date_only = new_date_with_seconds.split(" ")[0];
        String time_only = new_date_with_seconds.split(" ")[1];

        Integer year = Integer.parseInt(date_only.split("/")[0]);
        Integer month = Integer.parseInt(date_only.split("/")[1]);
        Integer day = Integer.parseInt(date_only.split("/")[2]);
        Integer hour = Integer.parseInt(time_only.split(":")[0]);
        Integer minutes = Integer.parseInt(time_only.split(":")[1]);

        final Calendar app_date = Calendar.getInstance();
        // The month is turned back to Calendar's zero-based value. The seconds and milliseconds
        // are not set here, so they keep the values of the moment of the call.
        app_date.set(year, month - 1, day, hour, minutes);
        final long app_date_millis = app_date.getTimeInMillis();


        Log.e("", "Called edit appointment");

        // Each field starts empty and is read in its own try block, so a key that fails to read
        // leaves only that field empty while the request is still sent.
        String appointment_id = "";
        String destination = "";
        String pick_up_long = "";
        String pick_up_lat = "";
        String taxi_num = "";
        String note = "";
        String pick_up_address = "";
        String pick_up_city = "";


        try {
            if (AppointmentDataHandler.appointment_data(context).getString("appointment_id") != null) {
                appointment_id = AppointmentDataHandler.appointment_data(context).getString("appointment_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("destination") != null) {
                destination = AppointmentDataHandler.appointment_data(context).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_long") != null) {
                pick_up_long = AppointmentDataHandler.appointment_data(context).getString("pick_up_long");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_lat") != null) {
                pick_up_lat = AppointmentDataHandler.appointment_data(context).getString("pick_up_lat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("taxis_num") != null) {
                taxi_num = AppointmentDataHandler.appointment_data(context).getString("taxis_num");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("note") != null) {
                note = AppointmentDataHandler.appointment_data(context).getString("note");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_address") != null) {
                pick_up_address = AppointmentDataHandler.appointment_data(context).getString("pick_up_address");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The pick-up city is sent as "mn" and appended to the calendar location.
        try {
            if (AppointmentDataHandler.appointment_data(context).getString("pick_up_city") != null) {
                pick_up_city = AppointmentDataHandler.appointment_data(context).getString("pick_up_city");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        if (new_date_with_seconds.length() > 0) {

            JSONObject params = new JSONObject();


            try {
                // appid ties the request to the stored appointment, pn is the first and last name
                // joined by a space, push sends the gcm_id, and dt carries the new date with
                // seconds.
                params.put("appid", appointment_id);
                params.put("cc", "Android");
                params.put("tp", "sa");
                params.put("cp", Uri.encode(UserProfileHandler.mobile(context)));
                params.put("rnm", Uri.encode(pick_up_address));
                params.put("mn", Uri.encode(pick_up_city));
                params.put("rn", Uri.encode("0"));
                params.put("cm", Uri.encode(note));
                params.put("gx", pick_up_long);
                params.put("gy", pick_up_lat);
                params.put("tn", taxi_num);
                params.put("calltype", "call");
                params.put("token", Uri.encode(UserProfileHandler.token(context)));
                params.put("dn", Uri.encode(destination));
                params.put("pn", Uri.encode(UserProfileHandler.fname(context) + " " + UserProfileHandler.sname(context)));
                params.put("vt", "-1");
                params.put("push", Uri.encode(UserProfileHandler.gcm_id(context)));
                params.put("pass_no", "1");
                params.put("dt", Uri.encode(new_date_with_seconds));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (params.toString() != null) {
                // The query string is built the same way as in get_appointments, with the first
                // "&" turned into "?".
                String string_parameters = JsonParamsToString.convertToString(params);
                string_parameters = string_parameters.replaceFirst("&", "?");
                String web_server_url = String.format(Locale.US, "%s%s",ServerSettingHandler.web_server_url(context) , context.getResources().getString(R.string.postfix_url));
                String url = web_server_url + string_parameters;
                // the query string carries the user's token, so only the base url is logged
                Log.e("", "edit appointment: " + web_server_url);

                // Final copies are needed because the anonymous listener below can only capture
                // values that do not change.
                final String finalPick_up_address = pick_up_address;
                final String finalPick_up_city = pick_up_city;
                final String finalDestination = destination;
                final String finalAppointment_id = appointment_id;

                StringRequest myReq = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.e("IQTaxi", "edit appointment response: " + response);


                                // A body without "OK" is a refusal: the calendar is left as it
                                // is and no Saved dialog is shown.
                                if (!response.contains("OK")) {
                                    Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The calendar location is the address and city joined by a space.
                                // The title is filled with new_date without the seconds, and the
                                // destination is added to the description only when it is not
                                // empty.
                                String location_for_calendar  = finalPick_up_address + " " + finalPick_up_city;
                                String title = String.format(Locale.US,context.getResources().getString(R.string.taxi_appointment_on), new_date);
                                String description = context.getResources().getString(R.string.pick_up_address_for_calendar) + location_for_calendar;

                                if (!finalDestination.equals(""))
                                    description += " " + context.getResources().getString(R.string.pick_up_destination_for_calendar) + finalDestination;


                                // The event is found by the appointment id and moved to the new
                                // time in app_date_millis.
                                CalendarHandler.edit_event(context, app_date_millis, title, description, location_for_calendar, finalAppointment_id);



                                // The context must be one that can show a dialog, such as an
                                // activity. The dialog cannot be cancelled, so only its OK button
                                // dismisses it and triggers the reload.
                                AlertDialog.Builder confirmation = new AlertDialog.Builder(context);
                                confirmation.setTitle(context.getString(R.string.Saved))
                                        .setMessage(context.getString(R.string.thank_you))
                                        .setPositiveButton(context.getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // toggling the checkbox reloads the appointment list
                                                visible_or_not.setChecked(!visible_or_not.isChecked());

                                            }
                                        })
                                        .setCancelable(false)
                                        .create()
                                        .show();



                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error, only a toast is shown, and neither the
                        // calendar nor the list is touched.
                        Log.e("IQTaxi", "Appointment response error: " + error);
                        Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });

                queue_request.add(myReq);




            } else {
                Log.e("", "Null params");
            }
        } else {
            Log.e("", "Something went wrong with epoch (epoch=0)");
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the adapter lets the list drop its rows along with the destroyed view.
        appointments_list.setAdapter(null);
        // The list's reply still pending is dropped (an edit's reply still updates the calendar),
        // and the view's queue stops with it.
        queue_request.cancelAll(this);
        queue_request.stop();
        Log.e("", "On destroy");

    }

}
