package com.example.kostas.iqtaxi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import definitions.CallDataHandler;
import definitions.CallUnexpectedKilled;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import misc.ConvertMetrics;
import objects.Taxi;
import org.json.JSONException;

public class MapContainerFragment extends Fragment {
    Boolean active_taxi_handler;
    private ArrayList<String> car_id;
    private ArrayList<String> car_img;
    private ArrayList<String> car_name;
    String call_id;
    private Integer nearest_est_time;
    private String selected_car_type;
    ImageView iq_marker;
    TextView loading_problem_text;
    AlphaAnimation loading_problem_animation;
    List<Address> current_address_results;
    EditText map_search;
    int occupied_taxis_counter;
    public static ImageView bottom_bar_taxi;
    GoogleMap map;
    ArrayList<Taxi> taxi_array_list;
    Marker marker_for_est_time_info;

    public void take_snapshot_and_show_call_taxi() {

        /*********************************
         * Take a snapshot and save it   */
        final GoogleMap.SnapshotReadyCallback call_taxi = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {


                Bitmap bitmap = snapshot;
                // Keep only a horizontal strip 70dp tall centred on the map's middle, where the
                // pin sits. For example, a 1920px-high snapshot at density 3 gives a start row of
                // 960 - 105 = 855 and a strip 210px high.
                bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2 - (int) ConvertMetrics.convertDpToPixel(35, getActivity())), bitmap.getWidth(), (int) ConvertMetrics.convertDpToPixel(70, getActivity()));

                File imagePath = new File(getActivity().getFilesDir(), "iqtaxi_map_preview.png");
                try {

                    imagePath.createNewFile();
                    FileOutputStream fos = new FileOutputStream(imagePath);
                    // PNG is lossless, so Android ignores the quality argument of 75. The fixed
                    // file name means each snapshot overwrites the last.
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
                    // Only the first geocoder result is used, and missing address lines become
                    // empty strings.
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

                        // Coordinates are stored as integer micro-degrees, truncated toward zero,
                        // so 37.9838105 becomes 37983810. A range of ±180,000,000 fits in an int.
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

                        // An empty selected_car_type means no type was chosen, and only the empty
                        // type is sent.
                        if (!selected_car_type.equals("")) {
                            // car_id, car_img and car_name are parallel lists: one index gives the
                            // id, image URL and name of the same car type.
                            int index = car_id.indexOf(selected_car_type);
                            String car_url_temp = car_img.get(index);
                            String car_name_temp = car_name.get(index);

                            send_bundle.putString("car_type", selected_car_type);
                            send_bundle.putString("car_url", car_url_temp);
                            send_bundle.putString("car_name", car_name_temp);

                        } else {
                            send_bundle.putString("car_type", selected_car_type);
                        }


                        /** Get time to nearest taxi to send it to dialog **/
                        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE) {

                            // nearest_est_time is in seconds, and Integer.MAX_VALUE means no
                            // estimate. Under two minutes the value rounds up, otherwise down: 70s
                            // gives 1.17, which becomes 2; 150s gives 2.5, which becomes 2; 0s
                            // gives 0, which the next check turns into 1.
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

                        // The taxi button was made unclickable just above, before show(), so a
                        // second tap can't open a second dialog.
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
        // The snapshot arrives asynchronously, so saving the preview and opening the dialog both
        // happen later, inside the callback, and never before the map has rendered.
        map.snapshot(call_taxi);

        /* End Snapshot*/
    }

    public void time_to_nearest_taxi() {
        Log.e("", "time_to_nearest_taxi entered");
        if (taxi_array_list.size() > 0 && nearest_est_time != Integer.MAX_VALUE && !map_search.getText().toString().equals(getResources().getText(R.string.no_address)) && active_taxi_handler) {
            Log.e("", "time_to_nearest_taxi 1");
            // This uses the same seconds-to-minutes rounding as the call dialog, so the map and
            // the dialog agree on the minute count.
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


            String.format(Locale.US, "%.0f", time_in_minutes);


            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            // A half-size transparent marker at the camera target carries the info window over the
            // centre pin. Each call adds a new marker and points the field at the latest one.
            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();


        } else if (taxi_array_list.size() == 0 && active_taxi_handler) {
            // An empty taxi list still gets the info marker, so the window can show that no taxi
            // is near.
            Log.e("", "time_to_nearest_taxi 2");

            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);

            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();
        } else if (occupied_taxis_counter == taxi_array_list.size() && occupied_taxis_counter != 0 && active_taxi_handler) {
            // This branch is reached only when the list is non-empty, the first branch's
            // conditions failed, and every taxi is counted as occupied.
            Log.e("", "time_to_nearest_taxi 3");

            /** Get the bm_iq_marker_transparent icon **/
            Bitmap bm_iq_marker_transparent = BitmapFactory.decodeResource(getResources(), R.drawable.iq_marker_transparent_half);


            marker_for_est_time_info = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bm_iq_marker_transparent, iq_marker.getWidth() / 2, iq_marker.getHeight() / 2, true))));
            marker_for_est_time_info.showInfoWindow();

        }
    }

    /**
     * Confirming runs the whole snapshot-and-dialog flow, and Cancel does nothing. Because the
     * dialog is not cancelable, the back key can't dismiss it without a choice.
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
            // With org.json a missing key throws JSONException, which is caught and leaves the
            // default in place.
            if (CallDataHandler.call_taxi_data(getActivity()).getString("destination") != null) {
                destination = CallDataHandler.call_taxi_data(getActivity()).getString("destination");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty destination is shown as '-', the same as a missing one.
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
        String car_type = "";
        if (!selected_car_type.equals("")) {
            car_type = selected_car_type;
        }

        // "0" means there is no adjusted house number, so nothing is appended to the address.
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
        // A stored time of 0 means there is no killed time, and the date is then left as an empty
        // string.
        long time_millisecs = CallUnexpectedKilled.killed_time(getActivity());
        if (time_millisecs != 0) {
            calendar.setTimeInMillis(time_millisecs);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.HOUR is the 12-hour field (0–11), and the output carries no AM/PM marker.
            int hour = calendar.get(Calendar.HOUR);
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
            // reads yyyy/MM/dd hh:mm.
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

                        // Both buttons adopt the killed call's id as call_id before resuming or
                        // cancelling.
                        call_id = killed_call_id;
                        resume_killed_call_mode();


                    }
                })
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        call_id = killed_call_id;
                        cancel_call(0);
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
     * An empty id and a time of 0 are the values read as "no killed call"; see the time check in
     * ask_if_resume_killed_call.
     */
    public void save_empty_killed_call() {
        CallUnexpectedKilled.save_killed_call_id(getActivity(), "");
        CallUnexpectedKilled.save_killed_time(getActivity(), 0);

    }


    public void show_problem_connection() {


        /**************************************************
         * Show that loading will take some more time
         * */

        loading_problem_text.setVisibility(View.VISIBLE);

        // The text fades from invisible to opaque and back, repeating until
        // hide_problem_connection clears it.
        loading_problem_animation = new AlphaAnimation(0.0f, 1.0f);
        loading_problem_animation.setDuration(getResources().getInteger(R.integer.problem_loading_duration));
        loading_problem_animation.setRepeatMode(Animation.REVERSE);
        loading_problem_animation.setRepeatCount(Animation.INFINITE);

        // Any running animation is cleared first, so repeated calls restart the pulse rather than
        // stacking.
        loading_problem_text.clearAnimation();
        loading_problem_text.setAnimation(loading_problem_animation);
        loading_problem_text.startAnimation(loading_problem_animation);

        /**************************************************
         * End - Show that loading will take some more time */

    }

    public void hide_problem_connection() {
        // INVISIBLE keeps the text's layout space, so the views around it don't shift.
        loading_problem_text.setVisibility(View.INVISIBLE);
        loading_problem_text.clearAnimation();
    }
}
