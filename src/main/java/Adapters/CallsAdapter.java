/*
 * Binds each past taxi call to a row view in a list and wires up the row's four action buttons.
 * getView builds the date, payment and rating text from the Call. It shows the action buttons only
 * on the row matching CallsFragment.position_selected, and enables or hides buttons according to
 * the server feature settings. The rate and contact buttons send the same GET request for the
 * drivers of a call, show the shared MapContainerFragment.loader until a reply arrives, and list
 * the returned drivers in a dialog. The repeat button, after confirmation, runs
 * repeat_call_function, which stores the old pick-up through CallDataHandler and switches the map
 * screen into waiting mode; pay opens a PayDialogFragment.
 */
package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.example.kostas.iqtaxi.CallsFragment;
import com.example.kostas.iqtaxi.MapContainerFragment;
import com.example.kostas.iqtaxi.NavigationDrawerFragment;
import com.example.kostas.iqtaxi.PayDialogFragment;
import com.example.kostas.iqtaxi.RateDialogFragment;

import definitions.CallDataHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Call;
import objects.Driver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over the Call list. The same list object is handed to ArrayAdapter, so the adapter's
 * item count and calls.get(position) here read the same items.
 */
public class CallsAdapter extends ArrayAdapter {

    private ArrayList<Call> calls;

    /**
     * The Activity is kept as given because its getFragmentManager is needed to show the rate and
     * pay dialogs and to find the map fragment.
     */
    private Activity custom_context;

    /**
     * Reassigned to a fresh Volley queue on every rate or contact click; the rate listeners stop
     * whatever queue the field holds at the moment they run.
     */
    private RequestQueue queue_request;

    /**
     * Price text of the row bound most recently. It is '-' when the call has no payment JSON, a
     * formatted breakdown when the JSON parses, or the no-payment-info string when parsing fails.
     */
    String final_price_string;

    /**
     * resource is passed on to ArrayAdapter, but getView inflates R.layout.call_row itself.
     */
    public CallsAdapter(Activity context, int resource, ArrayList<Call> calls) {
        super(context, resource, calls);
        this.calls = calls;
        this.custom_context = context;
    }


    /**
     * Reuses convertView when the list hands one back, otherwise inflates call_row. Every text,
     * enabled state, visibility and listener is set again on each call, so a recycled row does not
     * keep another call's values.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The server's date pattern is lowercased so that 'DD/MM/YYYY' and 'dd/mm/yyyy' both match
        // the dd, mm and yyyy tokens replaced below.
        String date_format = ServerSettingHandler.dateFormat(getContext());
        String date_with_format = date_format.toLowerCase();

        final Call call = calls.get(position);
        Log.e("", String.valueOf(position));


        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_row, parent, false);
        }

        final String result = call.getResult();


        String payment_result = call.getPayment();

        // An empty payment string means no payment was recorded; the pay button check further down
        // relies on '-' standing for exactly that case.
        if (!payment_result.equals("")) {
            try {
                double percentage;
                JSONObject payment_json = new JSONObject(payment_result);
                Log.e("", "payment_json: " + payment_json);

                // Amounts sit under items, keyed by call ID, e.g. Tip_42 and Call_42 for call 42.
                // A missing key throws JSONException, and the row then shows the no-payment-info
                // text.
                double tip_from_json = payment_json.getJSONObject("items").getDouble("Tip_" + call.getCallID());
                double price_from_json = payment_json.getJSONObject("items").getDouble("Call_" + call.getCallID());
                // Tip as a percentage of the price, with a zero price giving 0 instead of a
                // division by zero.
                if (price_from_json != 0) percentage = (tip_from_json / price_from_json) * 100;
                else percentage = 0;

                // Example with price 10, tip 1.5 and currency text C: the percentage is 15, giving
                // '10.00C + 1.50C(15%) <b>11.50C</b>'. Locale.US keeps the decimal point whatever
                // the device locale.
                final_price_string = String.format(Locale.US, "%.2f%s + %.2f%s(%.0f%s) <b>%.2f%s</b>", price_from_json, UserProfileHandler.Currency(getContext()), tip_from_json, UserProfileHandler.Currency(getContext()), percentage, "%", (price_from_json + tip_from_json), UserProfileHandler.Currency(getContext()));
            } catch (JSONException e) {
                e.printStackTrace();
                final_price_string = getContext().getString(R.string.no_payment_info);
            }
        } else {
            final_price_string = "-";
        }

        // The field is shared by all rows, so keep this row's value for its click handler
        final String row_price_string = final_price_string;

        TextView date = (TextView) convertView.findViewById(R.id.call_date);
        TextView pick_up_address = (TextView) convertView.findViewById(R.id.call_pick_address);
        TextView destination = (TextView) convertView.findViewById(R.id.call_destination);
        TextView taxis_list = (TextView) convertView.findViewById(R.id.call_taxis);
        TextView price = (TextView) convertView.findViewById(R.id.call_price);
        TextView rating = (TextView) convertView.findViewById(R.id.call_rating);

        final LinearLayout buttons_container = (LinearLayout) convertView.findViewById(R.id.call_row_buttons);
        // Only the row whose index equals CallsFragment.position_selected shows its buttons.
        // Setting GONE in the other case matters because a recycled view may have been the
        // expanded one.
        if(position == CallsFragment.position_selected){
            buttons_container.setVisibility(View.VISIBLE);
            Log.e("","VISIBLE");
        }
        else{
            buttons_container.setVisibility(View.GONE);
            Log.e("","GONE");
        }

        ImageView repeat_call = (ImageView) convertView.findViewById(R.id.call_row_repeat_call);
        ImageView rate_call = (ImageView) convertView.findViewById(R.id.call_row_rate_call);
        ImageView pay_call = (ImageView) convertView.findViewById(R.id.call_row_pay_call);
        ImageView contact_driver = (ImageView) convertView.findViewById(R.id.call_row_contact_driver);

        String full_address = String.format(Locale.US, "%s %s", call.getRoadName(), call.getMunicipality());
        String date_first = call.getDate();
        Log.e("","date from nikolas: " + date_first);

        // Replacing T and the dot turns a stamp shaped like Y-M-DThh:mm:ss.f into 'Y-M-D hh:mm:ss
        // f'. Splitting on spaces then gives the date at index 0 and the time at index 1, and the
        // fraction is dropped.
        date_first = date_first.replace("T", " ");
        date_first = date_first.replace(".", " ");
        String correct_date_time = date_first; //replaced below with the date format read from server
        String[] date_array;
        String year_str = "";
        String month_str = "";
        String day_str = "";

        String hour_str = "";
        String minutes_str = "";

        // A stamp with no space after the replacements is shown as it came, with any T and dots
        // already turned into spaces.
        if (!correct_date_time.equals("")) {
            date_array = correct_date_time.split(" "); //divides into date and time
            if (date_array.length > 1) {
                String date_chris, time_chris;

                date_chris = date_array[0];
                time_chris = date_array[1];

                //Day Month Year and time extraction
                String[] date_array_new = date_chris.split("-");
                // The date part is read in year-month-day order as sent by the server, whatever
                // order the display pattern uses.
                if (date_array_new.length > 1) {

                    year_str = date_array_new[0];
                    month_str = date_array_new[1];
                    day_str = date_array_new[2];
                }

                String[] time_array_new = time_chris.split(":");
                if (time_array_new.length > 1) {
                    hour_str = time_array_new[0];
                    minutes_str = time_array_new[1];
                }

                //Day Month Year and time replacement into  date_with_format string
                date_with_format = date_with_format.replace("dd", day_str);
                // Tokens are replaced before the time is appended, so the minutes never pass
                // through the mm replacement. With pattern dd/mm/yyyy the result is 'D/M/Y hh:mm'.
                date_with_format = date_with_format.replace("mm", month_str);
                date_with_format = date_with_format.replace("yyyy", year_str);
                // Seconds are dropped; only hour and minutes are shown.
                date_with_format = String.format(Locale.US, "%s %s:%s", date_with_format, hour_str, minutes_str);
                correct_date_time = date_with_format;

            }
        }
        date.setText(correct_date_time);

        pick_up_address.setText(full_address);
        // An empty destination is shown as '-' so the label never stands alone.
        if (!call.getDestination().equals("")) {
            destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), call.getDestination())));
        } else {
            destination.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_destination), "-")));
        }
        // The taxis line shows the call's raw result text, the same string the pay check searches
        // for 'cancelled'.
        taxis_list.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_taxis), call.getResult())));
        price.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_price), final_price_string)));


        String taxi_rate = "";
        String driver_rate = "";

        // The literal text 'null' is treated like an empty rating, so neither value reaches
        // Float.parseFloat.
        if (!call.getRating_taxi().isEmpty() && !call.getRating_taxi().equals("null")) {

            Float rate = Float.parseFloat(call.getRating_taxi());
            // The %.0f format rounds, so a taxi rating of 4.6 shows as 'Car 5' followed by a white
            // star.
            taxi_rate = String.format(Locale.US, "Car %.0f", rate);
            taxi_rate += "\u2606";
        }
        if (!call.getRating_driver().isEmpty() && !call.getRating_driver().equals("null")) {
            Float rate = Float.parseFloat(call.getRating_driver());
            driver_rate = String.format(Locale.US, "Driver %.0f", rate);
            driver_rate += "\u2606";
        }


        String full_rate = "-";
        // The combined text is built only when both ratings exist, e.g. 'Car 4☆ Driver 5☆'. With
        // only one rating, full_rate stays '-' and the rate button below stays enabled.
        if (!driver_rate.equals("") && !taxi_rate.equals("")) {
            full_rate = String.format(Locale.US, "%s %s", taxi_rate, driver_rate);
        }

        ///////////////////////// Enable / Disable the rate call button (enable when there is no rating data)
        if (full_rate.equals("-")) {
            rate_call.setEnabled(true);
            rate_call.setAlpha(1f);
        } else {
            rate_call.setEnabled(false);
            rate_call.setAlpha(0.7f);
        }
        ///////////////////////// Enable / Disable the rate call button (Finished)


        rating.setText(Html.fromHtml(localized_string(getContext(), getContext().getString(R.string.calls_rating), full_rate)));

        // Repeat asks for confirmation showing pick-up and destination, then hands the call to
        // repeat_call_function; Cancel does nothing.
        repeat_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("IQTaxi", "Repeat call clicked " + position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(getContext().getString(R.string.repeat_call))
                        .setMessage(Html.fromHtml(String.format("<b>Pickup:</b> %s <br/> <b>Destination:</b> %s", full_address, call.getDestination())))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                repeat_call_function(call);

                            }
                        })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            }
        });


        // Rate fetches the drivers of this call from the server, lets the user pick one, and opens
        // RateDialogFragment for that driver.
        rate_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("IQTaxi", "Rate call clicked " + position);

                // Filled by the response listener. It is a fresh list per click, so repeated
                // clicks never mix their driver lists.
                ArrayList<Driver> drivers = new ArrayList<>();


                queue_request = Volley.newRequestQueue(getContext());
                queue_request.start();

                JSONObject params = new JSONObject();
                try {
                    // calltype rate with action get asks for the drivers of callid. Token and
                    // email are URI-encoded before being stored so they can go straight into the
                    // URL.
                    params.put("calltype", "rate");
                    params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                    params.put("callid", call.getCallID());
                    params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                    params.put("action", "get");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (params.toString() != null) {
                    // The first & becomes ?, so the joined pairs can follow the base URL as its
                    // query string.
                    String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

                    // Base URL is the server address from settings followed by the postfix_url
                    // resource.
                    String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), getContext().getResources().getString(R.string.postfix_url));

                    String url = web_server_url + stringParams;

                    Log.e("", "Rating get URL: " + web_server_url);

                    // The shared loader dialog is shown before the request is queued; the OK,
                    // non-OK and error branches below each dismiss it.
                    MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                    MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
                    MapContainerFragment.loader.show();

                    StringRequest myReq = new StringRequest(Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.e("IQTaxi", "post response: " + response);
                                    queue_request.stop();

                                    if (response.contains("OK")) {//Server's answer OK

                                        String[] confirmed_data = response.split("\\r\\n");
                                        Log.e("", "confirmed data is size: " + confirmed_data.length);
                                        //confirmed_data[0] = "OK"

                                        for (int i = 1; i < confirmed_data.length; i++) {
                                            Log.e("", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));
                                            if (!confirmed_data[i].isEmpty()) {
                                                String[] driver_details = confirmed_data[i].split("~");
                                                if (driver_details.length > 0) {
                                                    Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                        }

                                        MapContainerFragment.loader.dismiss();

                                        // Each dialog entry reads as taxi number then name, and
                                        // the chosen index maps back to the same position in
                                        // drivers.
                                        if (drivers.size() > 0) {

                                            String[] for_alert = new String[drivers.size()];
                                            for (int i = 0; i < drivers.size(); i++) {
                                                for_alert[i] = String.format(Locale.US, "%s %s", drivers.get(i).getTaxi_num(), drivers.get(i).getName());
                                            }

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                            builder.setTitle(getContext().getString(R.string.select_driver_to_rate))
                                                    .setItems(for_alert, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Log.e("", String.format(Locale.US, "callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(which).getId(), drivers.get(which).getTaxi_num()));



                                                            // RateDialogFragment receives the call ID, driver ID
                                                            // and taxi number under call_id, driver_id and
                                                            // taxino.
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString("call_id", call.getCallID());
                                                            bundle.putString("driver_id", drivers.get(which).getId());
                                                            bundle.putString("taxino", drivers.get(which).getTaxi_num());

                                                            RateDialogFragment rate_dialog_fragment = new RateDialogFragment();
                                                            rate_dialog_fragment.setArguments(bundle);
                                                            rate_dialog_fragment.show(custom_context.getFragmentManager(), "rate_dialog");

                                                        }
                                                    })
                                                    .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        } else {
                                            // An OK reply with no driver lines gets the same
                                            // not-available dialog as a reply without OK.
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                            builder.setTitle(getContext().getString(R.string.rating_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    } else {
                                        MapContainerFragment.loader.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                        builder.setTitle(getContext().getString(R.string.rating_not_available))
                                                .setMessage(getContext().getString(R.string.call_not_available_for_rating))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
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


                                    // A network or HTTP error stops the queue, closes the loader
                                    // and shows a short toast.
                                    Log.e("IQTaxi", "post response error: " + error);
                                    queue_request.stop();

                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                                }
                            });


                    queue_request.add(myReq);

                }


            }
        });


        //Disable paying for cancelled calls or calls that already have payment info
        if(result.toLowerCase().contains("cancelled") || !final_price_string.equals("-")){
            // Any price text other than '-' counts as existing payment info here, including the
            // no-payment-info string shown after a parse failure.
            Log.e("","result: " + result + " final_price_string: " + final_price_string);
            pay_call.setAlpha(0.7f);
            pay_call.setEnabled(false);
        } else {
            pay_call.setAlpha(1f);
            pay_call.setEnabled(true);
        }

        // The pay listener repeats the same check with row_price_string, the value captured for
        // this row. A click therefore follows this row's own state even after other rows have been
        // bound.
        pay_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                Log.e("IQTaxi", "Pay call clicked " + position);

                Log.e("", "result: " + result + " final_price_string: " + row_price_string);

                //Proceed only when the call was not cancelled and has no payment info yet
                if( !result.toLowerCase().contains("cancelled") && (row_price_string.equals("-"))){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getResources().getString(R.string.payment))
                            .setMessage(getContext().getResources().getString(R.string.procceed_with_payment_without_taxi))
                            .setPositiveButton(getContext().getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //payment
                                    Bundle bundle = new Bundle();
                                    bundle.putString("call_id", call.getCallID());

                                    // The dialog is kept in the static
                                    // CallsFragment.pay_dialogFragment and receives only the call
                                    // ID as an argument.
                                    CallsFragment.pay_dialogFragment = new PayDialogFragment();
                                    CallsFragment.pay_dialogFragment.setArguments(bundle);
                                    CallsFragment.pay_dialogFragment.show(custom_context.getFragmentManager(), "pay_dialog");

                                }
                            })
                            .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
                else{
                    // Cancelled or already-paid calls get an explanation instead of the pay
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(getContext().getResources().getString(R.string.can_not_pay_selected_call_title))
                            .setMessage(getContext().getString(R.string.can_not_pay_selected_call_message))
                            .setNegativeButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }


        });


        // Contact sends the same drivers request as rate and reads the same reply format. The
        // chosen driver's taxi number and the call ID then go to
        // MapContainerFragment.send_message_to_driver instead of a rating dialog.
        contact_driver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("IQTaxi", "Contact driver call clicked " + position);
                Log.e("IQTaxi", "Call ID for the selected contact: " + call.getCallID());

                ArrayList<Driver> drivers = new ArrayList<>();

                queue_request = Volley.newRequestQueue(getContext());
                queue_request.start();

                JSONObject params = new JSONObject();
                try {
                    // calltype is rate here too, so the driver list comes from the same request as
                    // the rate button's.
                    params.put("calltype", "rate");
                    params.put("token", Uri.encode(UserProfileHandler.token(getContext())));
                    params.put("callid", call.getCallID());
                    params.put("email", Uri.encode(UserProfileHandler.email(getContext())));
                    params.put("action", "get");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (params.toString() != null) {
                    String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");

                    String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getContext()), getContext().getResources().getString(R.string.postfix_url));

                    String url = web_server_url + stringParams;

                    Log.e("", "Rating get URL (for getting drivers participated on call): " + web_server_url);

                    MapContainerFragment.loader.setTitle(getContext().getString(R.string.loading));
                    MapContainerFragment.loader.setMessage(getContext().getString(R.string.wait_while_loading));
                    MapContainerFragment.loader.show();

                    StringRequest myReq = new StringRequest(Request.Method.GET,
                            url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.e("IQTaxi", "post response: " + response);

                                    if (response.contains("OK")) {//Server's answer OK

                                        String[] confirmed_data = response.split("\\r\\n");
                                        Log.e("", "confirmed data is size: " + confirmed_data.length);
                                        //confirmed_data[0] = "OK"

                                        for (int i = 1; i < confirmed_data.length; i++) {
                                            Log.e("", String.format(Locale.US, "driver %d : %s: ", i, confirmed_data[i]));
                                            if (!confirmed_data[i].isEmpty()) {
                                                String[] driver_details = confirmed_data[i].split("~");
                                                if (driver_details.length > 0) {
                                                    Driver driver = new Driver(driver_details[0], driver_details[1], driver_details[2], driver_details[3], driver_details[4]);
                                                    drivers.add(driver);
                                                }
                                            }
                                        }

                                        MapContainerFragment.loader.dismiss();

                                        if (drivers.size() > 0) {

                                            String[] for_alert = new String[drivers.size()];
                                            for (int i = 0; i < drivers.size(); i++) {
                                                for_alert[i] = String.format(Locale.US, "%s %s", drivers.get(i).getTaxi_num(), drivers.get(i).getName());
                                            }

                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                            builder.setTitle(getContext().getString(R.string.select_driver_to_contact))
                                                    .setItems(for_alert, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Log.e("", String.format(Locale.US, "callid: %s id: %s taxino: %s", call.getCallID(), drivers.get(which).getId(), drivers.get(which).getTaxi_num()));

                                                            MapContainerFragment.send_message_to_driver(drivers.get(which).getTaxi_num(), call.getCallID(), "1");

                                                        }
                                                    })
                                                    .setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        } else {
                                            // An OK reply with no drivers gets the same
                                            // not-available dialog as a reply without OK.
                                            MapContainerFragment.loader.dismiss();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                            builder.setTitle(getContext().getString(R.string.contact_not_available))
                                                    .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                    .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .create()
                                                    .show();
                                        }
                                    } else {
                                        MapContainerFragment.loader.dismiss();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                                        builder.setTitle(getContext().getString(R.string.contact_not_available))
                                                .setMessage(getContext().getString(R.string.call_not_available_for_contact))
                                                .setNegativeButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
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


                                    Log.e("IQTaxi", "post response error: " + error);

                                    // Errors close the loader and show a short toast.
                                    MapContainerFragment.loader.dismiss();
                                    Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                                }
                            });


                    queue_request.add(myReq);

                }

            }
        });


        // These are feature switches from the server settings. INVISIBLE rather than GONE keeps
        // each hidden item's space, so the remaining buttons do not shift.
        if (!ServerSettingHandler.contactDriverEnabled(getContext())) {
            contact_driver.setVisibility(View.INVISIBLE);
        } else {
            contact_driver.setVisibility(View.VISIBLE);
        }


        // With payments off, the price line is hidden along with the pay button.
        if (!ServerSettingHandler.paymentEnabled(getContext())) {
            pay_call.setVisibility(View.INVISIBLE);
            price.setVisibility(View.INVISIBLE);
        } else {
            pay_call.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
        }


        // With rating off, the rating line is hidden along with the rate button.
        if (!ServerSettingHandler.ratingEnabled(getContext())) {
            rate_call.setVisibility(View.INVISIBLE);
            rating.setVisibility(View.INVISIBLE);
        } else {
            rate_call.setVisibility(View.VISIBLE);
            rating.setVisibility(View.VISIBLE);
        }

        // Tags the row by index, e.g. 'call_row_3' for position 3.
        convertView.setTag("call_row_" + position);
        return convertView;
    }

    /**
     * Rebuilds a one-taxi, one-passenger call from an old one and hands it to the map screen.
     * Coordinates keep only their digits and sign: a geoX of '33.3823' becomes '333823' and is
     * also saved as that integer, while an empty coordinate makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void repeat_call_function(Call call){

        String lon = call.getGeoX().replace(",", "");
        lon = lon.replace(".", "");


        String lat = call.getGeoY().replace(",", "");
        lat = lat.replace(".", "");

        // Note and destination are set empty and adjusted_address_num to 0, so only the old call's
        // pick-up is carried over.
        JSONObject params = new JSONObject();
        try {
            params.put("pick_up_address", call.getRoadName());
            params.put("pick_up_city", call.getMunicipality());
            params.put("note", "");
            params.put("pick_up_long", lon);
            params.put("pick_up_lat", lat);
            params.put("taxis_num", "1");
            params.put("pass_num", "1");
            params.put("destination", "");
            params.put("adjusted_address_num", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // params is empty only if the first put threw, so the JSON is normally saved.
        if (params.length() != 0) {
            CallDataHandler.save_call_taxi_data(getContext(), params);
        }
        // The map screen places the call and shows its pick-up from these.
        CallDataHandler.save_pick_up_address(getContext(), call.getRoadName());
        CallDataHandler.save_pick_up_city(getContext(), call.getMunicipality());
        CallDataHandler.save_pick_up_long_int(getContext(), Integer.parseInt(lon));
        CallDataHandler.save_pick_up_lat_int(getContext(), Integer.parseInt(lat));

        Log.e("Call Taxi", "Place call clicked");

        // get_taxis_flag and is_appointment are written as false before the map switches mode, so
        // they are already cleared when waiting mode starts.
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        shared_preferences.edit().putBoolean("get_taxis_flag", false).apply();

        shared_preferences.edit().putBoolean("is_appointment", false).apply();

        // The map fragment is looked up by the tag map_container_fragment. If it is absent, the
        // data is still saved but no mode change happens, while the side bar visibility is changed
        // either way.
        Fragment map_frag = custom_context.getFragmentManager().findFragmentByTag("map_container_fragment");
        if (map_frag != null) {

            MapContainerFragment df = (MapContainerFragment) map_frag;

            df.change_to_waiting_taxi_mode();
        } else {
            Log.e("", "map_frag is null");
        }
        NavigationDrawerFragment.change_visibility_side_bar();

        Log.e("Call Taxi", "repeat call: get_taxis_flag");

    }



    /**
     * Builds an HTML label/value pair for Html.fromHtml. On API 17 and later with a right-to-left
     * layout, the value comes first and the bold label is written ':label'. Otherwise, including
     * on older versions, it is '<b>label:</b> value', e.g. '<b>Price:</b> -'.
     */
    private String localized_string(Context context, String first_string, String second_string) {
        String s;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = context.getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                s = String.format("%s <b>:%s</b>", second_string, first_string);
            } else {
                s = String.format("<b>%s:</b> %s", first_string, second_string);
            }
        } else {
            s = String.format("<b>%s:</b> %s", first_string, second_string);
        }
        return s;
    }
}
