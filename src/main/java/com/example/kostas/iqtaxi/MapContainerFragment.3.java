package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import misc.PolylineTools;
import misc.VehtypeMask;
import objects.Taxi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment
{
    private static final String TAG_GET_NEAR_BY_TAXIS = "get_near_by_taxis";

    public static RequestQueue queue_request;





    boolean moved_map;



    ArrayList<Taxi> taxi_array_list;
    ArrayList<Taxi> taxi_array_list_new;


    long _latest_nearby_epoch;

    TextView type_selected_string;
    LinearLayout type_selected_linear;

    private String selected_car_type;

    private ArrayList<String> car_name ;
    private ArrayList<String> car_img;
    private ArrayList<String> car_id;

    ImageView just_cub_in_button;

    Boolean allow_center_map;

    ImageView bottom_bar_filter;



    //Call out and taxi - loader
    private Integer nearest_est_time;

    int occupied_taxis_counter;

    Boolean finished_showing_taxis;





    LinearLayout cars_container;

    GoogleMap map;






    /**
     * A NameNotFoundException means the Google Maps package is not installed, so the method
     * returns false.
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


    public void center_map_on_my_location(Location my_location)
    {

        if (my_location != null)
        {
            LatLng my_lat_long = new LatLng(my_location.getLatitude(), my_location.getLongitude());

            final CameraPosition position1;

            // Server "45" zooms to 16 and the others to 12. The same id also keeps
            // bottom_bar_filter unchanged in the car type click handler.
            if (getResources().getString(R.string.server_id).equals("45"))
                position1 = new CameraPosition.Builder().target(my_lat_long).bearing(0).tilt(0).zoom(16).build();
            else
                position1 = new CameraPosition.Builder().target(my_lat_long).bearing(0).tilt(0).zoom(12).build();

            // Both outcomes clear allow_center_map and refresh the address. On cancel the camera
            // may have stopped short of the target, so the current position is read instead of
            // position1.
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


    public static void expand(final View view, final Context context)
    {
        // The duration follows the existing 1dp/ms note. For example, a 56dp bar at density 3 is
        // 168px, so the animation takes 168 / 3 = 56ms.
        final int height_new = (int) context.getResources().getDimension(R.dimen.bottom_bar_height);

        view.measure(LinearLayout.LayoutParams.MATCH_PARENT, height_new);
        final int targetHeight = height_new;

        // Height is set to 0 before the view becomes visible, so it never shows at full size
        // before the animation's first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The last frame sets the exact height, because the int cast on partial frames can
                // end a pixel short.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? height_new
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


    public static void collapse(final View view, final Context context)
    {
        // Collapse starts from the last measured height. The final frame leaves the view at height
        // 0 and INVISIBLE.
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


        // Fills car_img, car_name and car_id in parallel, one entry per type object, so index i
        // refers to the same type in all three. A missing field becomes "" rather than skipping
        // the entry.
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
                                // The name is taken in the user's language first, then en_US, then
                                // "".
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

            // The scroller is built only when at least one type exists. Building it again appends
            // to the lists and the container rather than replacing them.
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



    public void create_car_type_list(LayoutInflater inflater, ViewGroup container)
    {

        Log.e("Car data:", "Car num :" + car_name.size());

        // Relies on the three lists having equal length, which getCarTypesData guarantees.
        for (int i =0; i < car_name.size(); i++)
        {



            LinearLayout car_layout =  (LinearLayout) inflater.inflate(R.layout.car_for_scroll, container, false);

            TextView car_title = (TextView) car_layout.findViewById(R.id.car_type_name);

            car_title.setText(car_name.get(i));

            ImageView car_image = (ImageView) car_layout.findViewById(R.id.car_image);

            // The tag links each image to its type id. The click handler finds images by this tag,
            // so two types with the same id would resolve to the first match.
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

                    final ImageView car_image = (ImageView) container.findViewWithTag("car_image" + car_id.get(j));


                    // selected_car_type "" means nothing is selected. Tapping the selected type
                    // clears the selection, and tapping another type moves it. Every image dims to
                    // 0.5 except the chosen one.
                    if (!selected_car_type.equals(""))
                    {
                        if (selected_car_type.equals(car_id.get(j)))
                        {
                            //Remove the selected
                            if (!getResources().getString(R.string.server_id).equals("45"))
                                bottom_bar_filter.setVisibility(View.VISIBLE);
                            type_selected_linear.setVisibility(View.INVISIBLE);
                            type_selected_string.setText("");

                            // Deselecting restores full opacity on all images and shows the "any
                            // type" icon.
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
                    else
                    {
                        //Empty selection : introduce a new selection

                        if (!getResources().getString(R.string.server_id).equals("45"))
                            bottom_bar_filter.setVisibility(View.INVISIBLE);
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


            // Each icon is also saved to the app files directory as veh_<id>.png.
            download_image (car_img.get(i), car_id.get(i));

        }
    }



    /**
     * The thread only enqueues the request. Volley decodes the image and calls the listener on the
     * main thread. Width and height 0 mean no downscaling.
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
                                // getActivity() is null if the fragment was detached before the
                                // image arrived; the file is not written then.
                                if (getActivity() != null)
                                {
                                    File file = new File(getActivity().getFilesDir(), "veh_" + car_id + ".png");

                                    FileOutputStream ostream;

                                    try
                                    {
                                        ostream = new FileOutputStream(file);
                                        // PNG is lossless, so Bitmap.compress ignores the quality
                                        // value 75.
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


    public void get_nearby_taxis()
    {

        // These are reset before the request. Every non-OK path below sets finished_showing_taxis
        // back to true, clears moved_map and hides the loader.
        finished_showing_taxis = false;
        occupied_taxis_counter = 0;


        showCallOutLoaderGettingTaxiPositions();

        // Drops any nearby request still pending under the same tag (set just before add), so a
        // slow earlier response cannot overwrite this one.
        queue_request.cancelAll(TAG_GET_NEAR_BY_TAXIS);

        int center_lat_int;
        int center_long_int;

        CameraPosition new_cam_pos;
        LatLng map_center;


        new_cam_pos = map.getCameraPosition();
        map_center = new_cam_pos.target;


        double center_lat = map_center.latitude;
        double center_long = map_center.longitude;

        // Coordinates go to the server as integer microdegrees, truncated toward zero. For
        // example, 37.9754123 becomes 37975412. Longitude is at most 180 × 10^6, so the result
        // fits in an int.
        center_lat_int = (int) (center_lat * Math.pow(10, 6));
        center_long_int = (int) (center_long * Math.pow(10, 6));

        Log.i("IQTaxi", "center_lat: " + center_lat + " center_long: " + center_long);
        Log.i("IQTaxi", "center_lat_int: " + center_lat_int + " center_long_int: " + center_long_int);



        ///IF NOT CHOSEN VEH_TYPE - PUT -1


        String vehType;

        vehType = selected_car_type;

        // An empty selected_car_type means "any type", which the server receives as -1.
        if (vehType.equals(""))
            vehType = String.valueOf(-1);

        Log.e("IQTaxi", "Requested VehType: " + vehType);

        final String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));

        // posX carries longitude and posY latitude, the reverse of the lat/lng order used
        // elsewhere. vehType is -1 when no type is selected.
        final String url = web_server_url + "?calltype=call&tp=near_json&token=" + UserProfileHandler.token(getActivity()) + "&posX=" + center_long_int + "&posY=" + center_lat_int + "&vehType=" + vehType;

        // The token is kept out of the log
        Log.e("", "Nearby taxis url: " + web_server_url + "?calltype=call&tp=near_json&posX=" + center_long_int + "&posY=" + center_lat_int + "&vehType=" + vehType);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                Log.e("", "Response of nearby_json: " + response);
                // The new list is emptied before parsing. If a JSONException occurs partway
                // through, it keeps the taxis parsed so far, and showTaxisOnMap is not called.
                taxi_array_list_new.clear();
                try
                {
                    // The response can arrive after the fragment's view is gone. In that case
                    // nothing touches the map, and only the loading state is reset.
                    if (MapContainerFragment.this.getView() != null)
                    {


                        // Sentinel for "no free taxi". It stays Integer.MAX_VALUE unless some taxi
                        // in this response has a parsed state of 0.
                        nearest_est_time = Integer.MAX_VALUE;

                        if (response.has("Result"))
                        {
                            if (response.getString("Result").contains("OK"))
                            {

                                JSONArray comps = response.getJSONArray("taxis");

                                // looping through all taxis in the response
                                for (int i = 0; i < comps.length(); i++)
                                {
                                    JSONObject taxi_i = comps.getJSONObject(i);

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



                                    // linuxTime is optional; when it is missing, the Taxi gets
                                    // null.
                                    Long taxi_linux_time = null;

                                    if (taxi_i.has("linuxTime"))
                                    {
                                        taxi_linux_time = taxi_i.getLong("linuxTime");

                                        // Both branches assign the same value, so after the loop
                                        // this holds the linuxTime of the last taxi that carried
                                        // one. It keeps its previous value if none did.
                                        if (i == 0)
                                            _latest_nearby_epoch = taxi_linux_time;
                                        else
                                            _latest_nearby_epoch = taxi_linux_time;


                                        Log.e("", "linuxTime: " + taxi_linux_time);



                                    }

                                    Boolean valid_position = false;

                                    if (taxi_i.has("valid"))
                                    {
                                        valid_position = taxi_i.getBoolean("valid");
                                        Log.e("", "valid: " + valid_position);
                                    }

                                    LatLng last_lat_lng = null;





                                    // The server coordinates are converted back from microdegrees,
                                    // for example 37975412 → 37.975412. When "valid" is absent or
                                    // false, last_lat_lng stays null.
                                    if (valid_position)
                                    {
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
                                        polyline_string = taxi_i.getString("poly");

                                        List<LatLng> poly = PolylineTools.Decode(polyline_string);


                                        PolylineOptions polylineOptions = new PolylineOptions();

                                        for (LatLng lat_lng_i : poly)
                                        {
                                            polylineOptions.add(new LatLng(lat_lng_i.latitude, lat_lng_i.longitude));
                                        }

                                        taxi_polyline = map.addPolyline(polylineOptions);

                                        // The route is added to the map with zero width, so it is
                                        // not drawn. It is kept on the Taxi object, and a later
                                        // map.clear() removes it.
                                        taxi_polyline.setWidth(0);

                                        Log.e("", "poly: " + polyline_string);

                                    }




                                    // Only taxis whose VehtypeMask state is 0 count toward the
                                    // nearest estimated time; the others are still added to the
                                    // list.
                                    if (taxi_mask.equals(0))
                                    {
                                        if (taxi_est_time < nearest_est_time)
                                            nearest_est_time = taxi_est_time;
                                    }

                                    Taxi taxi_new = new Taxi (taxi_no,  taxi_lat, taxi_lng,  taxi_orientation,  taxi_date,  taxi_mask,  taxi_type, taxi_est_time, taxi_linux_time, valid_position, polyline_string, taxi_polyline, last_lat_lng, null, null, null);

                                    taxi_array_list_new.add(taxi_new);


                                } //end of for loop


                                // On the OK path the flags and loader are handed to showTaxisOnMap
                                // rather than reset here.
                                showTaxisOnMap(taxi_array_list_new);



                            }

                            else
                            {
                                // Any Result not containing "OK" empties the current list and
                                // removes every marker and polyline from the map.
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


                    // This runs for any parsed response, including a non-OK Result, because only a
                    // parse error or a network error counts as a connection problem.
                    hide_problem_connection();
                }

                catch (JSONException e1)
                {
                    e1.printStackTrace();
                    Log.e("IQTaxi", "Json parsing error for near_json");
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

                show_problem_connection();
                finished_showing_taxis = true;
                moved_map = false;
                hideCallOutLoaderGettingTaxiPositions();

            }
        });
        req.setTag(TAG_GET_NEAR_BY_TAXIS);
        queue_request.add(req);

    }

}
