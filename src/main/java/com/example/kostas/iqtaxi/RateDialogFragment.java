/*
 * Shows a rating dialog with two rows of five stars, one row for the driver and one for the car,
 * plus a note field. The dialog is centered and has a transparent background. A star tap stores a
 * zero-based index in driver_rate or car_rate and repaints that row. Rate passes both indexes to
 * send_rate, together with call_id, driver_id and taxino taken from the fragment arguments.
 * send_rate sends a GET request and shows the shared MapContainerFragment loader; an OK reply
 * thanks the user, toggles CallsFragment.visible_or_not and closes the dialog, while any other
 * reply or a network error leaves the dialog open.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

public class RateDialogFragment extends DialogFragment {

    ImageView driver1,driver2,driver3,driver4,driver5;
    ImageView car1,car2,car3,car4,car5;
    Button rate, cancel;
    /**
     * Each list holds a row's five star views in on-screen order, so a view's list index is its
     * star position from 0 to 4.
     */
    ArrayList<ImageView> driver_stars;
    ArrayList<ImageView> car_stars;
    /**
     * Zero-based star indexes from 0 to 4, which send_rate shifts to 1 to 5 before sending.
     */
    Integer car_rate,driver_rate;
    View rootView;
    EditText note;
    /**
     * A new queue is created on every send_rate call and stopped in whichever listener fires.
     */
    private RequestQueue queue_request;

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gravity is set on each resume; this requires the fragment to be shown as a dialog,
        // because getDialog() must not be null here.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The fragment must be given an arguments bundle before it is shown; a missing key yields
        // a null string that is still passed to send_rate.
        final String call_id = getArguments().getString("call_id");
        final String driver_id = getArguments().getString("driver_id");
        final String taxi_no = getArguments().getString("taxino");
        // The indexes are reset on every view creation, so a row left untapped is sent as 0 + 1 =
        // 1 star.
        car_rate = 0;
        driver_rate = 0;

        //set the popup background transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        driver_stars = new ArrayList<>();
        car_stars = new ArrayList<>();

        rootView = inflater.inflate(R.layout.dialog_fragment_rate, container, false);

        rate = (Button) rootView.findViewById(R.id.rate_rate);

        cancel = (Button) rootView.findViewById(R.id.rate_cancel);

        driver1 = (ImageView) rootView.findViewById(R.id.driver_star_1);
        driver2 = (ImageView) rootView.findViewById(R.id.driver_star_2);
        driver3 = (ImageView) rootView.findViewById(R.id.driver_star_3);
        driver4 = (ImageView) rootView.findViewById(R.id.driver_star_4);
        driver5 = (ImageView) rootView.findViewById(R.id.driver_star_5);

        car1 = (ImageView) rootView.findViewById(R.id.car_star_1);
        car2 = (ImageView) rootView.findViewById(R.id.car_star_2);
        car3 = (ImageView) rootView.findViewById(R.id.car_star_3);
        car4 = (ImageView) rootView.findViewById(R.id.car_star_4);
        car5 = (ImageView) rootView.findViewById(R.id.car_star_5);

        note = (EditText) rootView.findViewById(R.id.rate_notes);

        driver_stars.add(driver1);
        driver_stars.add(driver2);
        driver_stars.add(driver3);
        driver_stars.add(driver4);
        driver_stars.add(driver5);

        car_stars.add(car1);
        car_stars.add(car2);
        car_stars.add(car3);
        car_stars.add(car4);
        car_stars.add(car5);

        int i;
        for(i=0;i<5;i++){
            driver_stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexOf works because the tapped view is one of the five stars that were
                    // added to the list; tapping the third star gives 2.
                    driver_rate=driver_stars.indexOf(v);
                    int j;
                    for(j=0;j<5;j++){
                        // All five stars are cleared before the fill, so picking a lower star
                        // after a higher one also unhighlights the stars above it.
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_disabled);
                    }
                    // The bound is inclusive, so index 2 lights stars 0, 1 and 2, which is three
                    // stars.
                    for(j=0;j<=driver_rate;j++){
                        driver_stars.get(j).setImageResource(R.drawable.rate_button_selected);
                    }
                }
            });
        }

        for(i=0;i<5;i++){
            car_stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same scheme as the driver row: the index runs from 0 to 4, and every star up
                    // to and including it is lit.
                    car_rate=car_stars.indexOf(v);
                    int j;
                    for(j=0;j<5;j++){
                        car_stars.get(j).setImageResource(R.drawable.rate_button_disabled);
                    }
                    for(j=0;j<=car_rate;j++){
                        car_stars.get(j).setImageResource(R.drawable.rate_button_selected);
                    }
                }
            });
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches send the text as typed, because an empty note is already "".
                if(!note.getText().toString().isEmpty()){
                    send_rate(call_id,driver_id,taxi_no,car_rate,driver_rate,note.getText().toString());
                }else{
                    send_rate(call_id,driver_id,taxi_no,car_rate,driver_rate,"");
                }
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The fade animation style is set on the window of the dialog created by the superclass;
        // onCreateView later adjusts the same window.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    public void send_rate(String call_id, String driver_id, final String taxi_no, Integer car_rate, Integer driver_rate, String note){

        // Converts the stored zero-based indexes to the 1 to 5 scale that is sent; for example, a
        // fourth-star tap (index 3) becomes 4.
        final Integer car_rate_f = car_rate + 1;
        final Integer driver_rate_f = driver_rate + 1;
        // start() must run before requests added to this queue are dispatched.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        //call of type rate

        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("calltype", "rate");
            // The token and the email are URI-encoded before they go into the JSON; the other
            // values are put in as they are.
            paramsObject.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            paramsObject.put("driverId", driver_id);
            paramsObject.put("callid", call_id);
            paramsObject.put("taxino", taxi_no);
            paramsObject.put("email", Uri.encode(UserProfileHandler.email(getActivity())));
            paramsObject.put("ratingTaxi", car_rate_f);
            paramsObject.put("ratingDriver", driver_rate_f);
            paramsObject.put("action", "set");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(paramsObject.toString()!=null) {
            String stringParams = JsonParamsToString.convertToString(paramsObject);
            // The first '&' of the converted parameters is replaced by '?', so the string can be
            // appended directly to the base URL as its query.
            String query_string = stringParams.replaceFirst("&", "?");
            String web_server_url = String.format(Locale.US,"%s%s", ServerSettingHandler.web_server_url(getActivity()),getResources().getString(R.string.postfix_url));
            
            String url = web_server_url + query_string;
            // Only the base URL is logged, not the query with the token.
            Log.e("", "Rating set URL: " + web_server_url);
            // The loader is a static dialog owned by MapContainerFragment; it is shown here and
            // dismissed on every response and error path.
            MapContainerFragment.loader.setTitle(getResources().getString(R.string.loading));
            MapContainerFragment.loader.setMessage(getResources().getString(R.string.wait_while_loading));
            MapContainerFragment.loader.show();
            // Request a string response from the provided URL.
            StringRequest myReq = new StringRequest(Request.Method.GET,
                    url,
                    new com.android.volley.Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.e("IQTaxi", "set rate response: " + response);
                            queue_request.stop();
                            // response
                            if(response.contains("OK")) {
                                MapContainerFragment.loader.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getActivity().getString(R.string.thank_you))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The OK button toggles the shared CallsFragment
                                                // switch and then closes this rating dialog; the
                                                // thank-you dialog cannot be cancelled, so this is
                                                // the only way out of it.
                                                CallsFragment.visible_or_not.setChecked(!CallsFragment.visible_or_not.isChecked());
                                                getDialog().dismiss();
                                             }
                                         }).setCancelable(false)
                                        .create().show();
                            }else{
                                MapContainerFragment.loader.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getActivity().getString(R.string.alert)).setMessage(getActivity().getString(R.string.something_went_wrong))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // This button only closes the alert, so the rating
                                                // dialog stays open and Rate can be pressed again.
                                                return;
                                            }
                                        }).setCancelable(false)
                                        .create().show();
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // error
                    Log.e("IQTaxi" , "post response error: " + error);
                    queue_request.stop();
                    MapContainerFragment.loader.dismiss();
                    // A network failure shows only a short toast; the rating dialog stays open for
                    // a retry.
                    Toast.makeText(getActivity(),getResources().getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
                }
            }
            );
            queue_request.add(myReq);
        }
    }
}
