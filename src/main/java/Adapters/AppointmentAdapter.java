/*
 * Binds each Appointment to an appointment row that shows a reformatted date, the pick-up address,
 * the destination and the taxi count, plus edit and cancel buttons that appear only on the row
 * whose position equals AppointmentsFragment.position_selected. Edit asks for confirmation, saves
 * the appointment's fields through AppointmentDataHandler and opens a DateTimePicker on the host
 * activity. Cancel asks for confirmation, after which delete_appointment sends a GET request
 * through Volley to the configured web server and keeps MapContainerFragment.loader shown until a
 * reply or error arrives. A reply containing "OK" also removes the appointment's calendar event
 * through CalendarHandler and shows a confirmation dialog.
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kostas.iqtaxi.AppointmentsFragment;
import com.example.kostas.iqtaxi.DateTimePicker;
import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.AppointmentDataHandler;
import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;
import java.util.Locale;

import misc.CalendarHandler;
import misc.JsonParamsToString;

import objects.Appointment;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentAdapter extends ArrayAdapter {
    /**
     * The same list is handed to the superclass, so getView's positions index it directly and
     * changes to the list show through both.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Kept as an Activity because the edit flow needs getFragmentManager to show the
     * DateTimePicker.
     */
    private Activity custom_context;
    /**
     * Every delete_appointment call creates a new queue here, and both of that request's callbacks
     * stop it.
     */
    private RequestQueue queue_request;

    /**
     * Appointment status codes are strings and are compared with Appointment.getApp_status through
     * equals; getView tests only PROCESSED.
     */
    public static final String WHATEVER = "-1";
    public static final String SCHEDULED = "0";
    public static final String PROCESSED = "1";

    public AppointmentAdapter(Activity context, int resource, ArrayList<Appointment> list) {
        super(context, resource, list);

        appointments = list;

        custom_context = context;
    }

    /**
     * Overrides the default getView to build the custom row.
     *
     * @param position    the position of the referred item
     * @param convertView the view to inflate
     * @param parent      the parent to attach the view to
     * @return the item to show
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The server-configured date pattern decides how the stored date is rebuilt below.
        String date_format = ServerSettingHandler.dateFormat(getContext());

        // Lowercasing lets the dd, mm and yyyy placeholders match whatever case the setting uses;
        // for example "dd/MM/yyyy" becomes "dd/mm/yyyy".
        String date_with_format = date_format.toLowerCase();

        final Appointment appointment = appointments.get(position);

        // Rows are recycled, so each view property set below is set in both branches of its
        // condition, which clears state left over from an earlier position.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.appointment_row, parent, false);
        }

        TextView date = (TextView) convertView.findViewById(R.id.appointment_date);
        TextView pick_up_address = (TextView) convertView.findViewById(R.id.appointment_pick_address);
        TextView destination = (TextView) convertView.findViewById(R.id.appointment_destination);
        TextView taxis_list = (TextView) convertView.findViewById(R.id.appointment_taxis);
        ImageView edit_app = (ImageView) convertView.findViewById(R.id.appointment_row_edit);
        ImageView cancel_app = (ImageView) convertView.findViewById(R.id.appointment_row_cancel);

        // Processed appointments hide the edit button with INVISIBLE, which keeps its space so the
        // row layout does not shift; the else branch restores the button on recycled rows.
        if (appointment.getApp_status().equals(PROCESSED)) {
            edit_app.setVisibility(View.INVISIBLE);
        } else {
            edit_app.setVisibility(View.VISIBLE);
        }

        // Button to edit appointment.
        edit_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("IQTaxi", "Edit appointment clicked " + position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getContext().getString(R.string.edit_appointment))
                        .setMessage(getContext().getString(R.string.sure_to_edit_appointment))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Store the appointment's data.
                                JSONObject params = new JSONObject();
                                // If any put throws, the remaining keys are skipped and params
                                // keeps only the keys put before the failure.
                                try {
                                    params.put("appointment_id", appointment.getId());
                                    params.put("pick_up_address", appointment.getPick_address());
                                    params.put("pick_up_city", appointment.getAddress_num());
                                    params.put("note", appointment.getNote());
                                    params.put("pick_up_long", appointment.getLng());
                                    params.put("pick_up_lat", appointment.getLat());
                                    params.put("taxis_num", appointment.getTaxi_num());
                                    // The passenger count and adjusted_address_num are sent as
                                    // fixed values rather than read from the appointment.
                                    params.put("pass_num", "1");
                                    params.put("destination", appointment.getDestination());
                                    params.put("adjusted_address_num", "0");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Saving is skipped only when not even appointment_id could be
                                // put, because a later failure still leaves the earlier keys in
                                // params.
                                if (params.length() != 0) {
                                    AppointmentDataHandler.save_appointment_data(getContext(), params);
                                }

                                Bundle bundle = new Bundle();
                                bundle.putInt("who_called", Definitions.app_new_date);

                                DateTimePicker newFragment = new DateTimePicker();

                                newFragment.setArguments(bundle);

                                newFragment.show(custom_context.getFragmentManager(), "datetimePicker");
                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        // Button to cancel appointment.
        cancel_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("IQTaxi", "Cancel appointment clicked " + position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getContext().getString(R.string.delete_appointment))
                        .setMessage(getContext().getString(R.string.are_you_sure_delete_appointment))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The dialog cannot be dismissed by back or by an outside touch,
                                // so the request is sent only from this OK button.
                                delete_appointment(appointment);
                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        Log.e("", "Appointment date: " + appointment.getDate());

        // The expected shape is "yyyy/mm/dd hh:mm:ss", as the sample values below show; the string
        // is shown unchanged when it is empty or contains no space.
        String correct_date_time = appointment.getDate();

        if(!correct_date_time.equals("")) {
            String[] date_array = correct_date_time.split(" ");

            if (date_array.length > 1) {
                String year_str = "";
                String month_str = "";
                String day_str = "";
                String hour_str = "";
                String minutes_str = "";

                String date_chris = date_array[0];  // "2015/01/13"
                String time_chris = date_array[1];  // "16:17:00"

                String[] date_array_new = date_chris.split("/");    // {"2015","01","13"}

                // A date part without a slash leaves year, month and day empty, so their
                // placeholders are replaced with nothing.
                if (date_array_new.length > 1) {
                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];
                }

                String[] time_array_new = time_chris.split(":");    // {"16","17","00"}

                // Only hour and minutes are taken; the seconds field is dropped.
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }

                // Placeholders are replaced wherever they sit in the pattern, so "dd/mm/yyyy"
                // applied to "2015/01/13" gives "13/01/2015".
                date_with_format = date_with_format.replace("dd", day_str);
                date_with_format = date_with_format.replace("mm", month_str);
                date_with_format = date_with_format.replace("yyyy", year_str);

                // In this branch the time always follows the date, whatever the pattern;
                // continuing the example, the result is "13/01/2015 16:17".
                date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);

                correct_date_time = date_with_format;
            }
        }

        date.setText(correct_date_time);
        pick_up_address.setText(appointment.getPick_address());
        // Html.fromHtml bolds the localized label, so the row reads as a bold "label:" followed by
        // the plain value.
        destination.setText(Html.fromHtml(String.format("<b>%s:</b> %s",
                getContext().getString(R.string.app_destination), appointment.getDestination())));
        taxis_list.setText(Html.fromHtml(String.format("<b>%s:</b> %s",
                getContext().getString(R.string.app_taxis), appointment.getTaxi_num())));

        // The tag carries the current position and is rewritten on each bind, because the view may
        // earlier have served another position.
        convertView.setTag("appointment_row_" + position);

        LinearLayout buttons_container = (LinearLayout) convertView.findViewById(R.id.appointment_row_buttons);

        // Only the selected row shows its edit and cancel buttons; GONE on the other rows also
        // removes the space the buttons would take.
        if (position == AppointmentsFragment.position_selected) {
            buttons_container.setVisibility(View.VISIBLE);
            Log.e("", "VISIBLE");
        } else {
            buttons_container.setVisibility(View.GONE);
            Log.e("", "GONE");
        }

        return convertView;
    }

    /**
     * Cancels the appointment on the server with a GET request built from its id and the user's
     * token, then reports the outcome to the user. The loader is shown before the request is
     * queued and is dismissed on the success, failure and error paths alike.
     */
    public void delete_appointment(final Appointment appointment) {
        queue_request = Volley.newRequestQueue(getContext());
        queue_request.start();

        JSONObject params = new JSONObject();

        try {
            params.put("calltype", "call");
            params.put("tp", "ca");
            // The token is URI-encoded because it ends up as a query parameter in the URL.
            params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
            params.put("aid", appointment.getId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if(params.toString() != null) {
            // The first "&" in the converted parameter string becomes "?", and the result is
            // appended straight after the server URL and postfix to form the query string.
            final String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

            String web_server_url = String.format(Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getContext()),
                    getContext().getResources().getString(R.string.postfix_url));

            String url = web_server_url + stringParams;

            Log.e("", "Cancel appointment URL: " + web_server_url);

            //showing progress dialog
            MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
            // MapContainerFragment.loader is a shared static dialog, so that fragment must already
            // have created it before any cancel is attempted.
            MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
            MapContainerFragment.loader.show();

            final StringRequest myReq = new StringRequest(
                    Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("IQTaxi", "cancel appointment response: " + response);
                            // Stopping here shuts down this call's own queue now that its only
                            // request has a reply.
                            queue_request.stop();

                            // Success is judged only by the body containing "OK"; any other body,
                            // including an empty one, takes the alert branch.
                            if (response.contains("OK")) {
                                // The calendar entry for this appointment is removed only after
                                // the server confirms, and it is keyed by the same id that was
                                // sent as aid.
                                CalendarHandler.delete_event(getContext(), appointment.getId());

                                // Dismiss the progress bar.
                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setTitle(getContext().getString(R.string.appointment_cancelled))
                                        .setMessage(getContext().getString(R.string.thank_you))
                                        .setNegativeButton(getContext().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The fragment's switch is flipped only when the
                                                        // user closes the thank-you dialog with OK.
                                                        AppointmentsFragment.visible_or_not.setChecked(!AppointmentsFragment.visible_or_not.isChecked());
                                                    }
                                                })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            } else {
                                // Dismiss the progress bar.
                                MapContainerFragment.loader.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                builder.setTitle(getContext().getString(R.string.alert))
                                        .setMessage(getContext().getString(R.string.something_went_wrong))
                                        .setNegativeButton(getContext().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                        .setCancelable(false)
                                        .create()
                                        .show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures land here; as on a reply, the queue is
                            // stopped and the loader dismissed, but a toast takes the place of the
                            // alert dialog.
                            Log.e("IQTaxi", "post response error: " + error);
                            queue_request.stop();

                            // Dismiss the progress bar.
                            MapContainerFragment.loader.dismiss();

                            Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            // Because the queue was started above, adding the request sends it, and Volley runs
            // the listeners on the main thread.
            queue_request.add(myReq);
        }
    }
}
