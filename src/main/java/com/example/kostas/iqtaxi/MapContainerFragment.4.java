package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import objects.Taxi;

/**
 * Shows taxi markers on a map and animates them along their polylines. Type 0 means the nearby
 * list (taxi_array_list) and type 1 the coming list (coming_taxi_array_list) throughout.
 */
public class MapContainerFragment extends Fragment {
    boolean moved_map;
    private Geocoder geocoder;
    GoogleMap map;
    EditText map_search;
    ListView search_results_list;
    int occupied_taxis_counter;
    ArrayList<Taxi> taxi_array_list;
    int finished_nearby_animations_counter;
    int finished_coming_animations_counter;
    Boolean finished_showing_taxis;
    Boolean finished_get_taxi_positions;
    ArrayList<Taxi> coming_taxi_array_list;

    //Taxi display functions
    public void showTaxisOnMap(ArrayList<Taxi> taxis_new){
        //remove taxis from map
            ArrayList<Taxi> taxis_for_removal = new ArrayList<>();
            // Stale taxis are removed before animating so the finished-counter checks compare
            // against the pruned list size.
            for (Taxi taxi : taxi_array_list) {
                if(getTaxiById(taxi.getTaxino(), taxis_new) == null) {
                    taxis_for_removal.add(taxi);
                }
            }
            removeTaxisFromMap(taxis_for_removal, 0);

            //animate taxis
            this.finished_nearby_animations_counter = 0;
            for(Taxi taxi_new : taxis_new) {
                Taxi taxi_from_taxis = getTaxiById(taxi_new.getTaxino(), taxi_array_list);
                Boolean taxi_epoch_changed = false;
                float taxis_alpha;
                Marker marker;
                //add new taxi that isn't in the list yet to the map
                if(taxi_from_taxis == null) {
                    taxi_epoch_changed = true;
                    taxi_from_taxis = taxi_new;
                    Polyline taxi_poly = taxi_from_taxis.getPolyline();

                    List<LatLng> taxi_points = taxi_poly.getPoints();
                    LatLng lat_lng_first;
                    // A new marker starts at the first polyline point so the animation begins
                    // there; without points it is placed at the last coordinate.
                    if(taxi_points.size() > 0)
                        lat_lng_first = taxi_points.get(0);
                    else
                        lat_lng_first = taxi_from_taxis.getLast_coordinate();

                    //Marker
                    Bitmap myBitmap;
                    File imgFile = new  File(getActivity().getFilesDir(), "veh_"+taxi_from_taxis.getType()+".png");
                    if(imgFile.exists()){
                        Log.e("", "Cartype file exists");
                        myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    }else{
                        Log.e("", "Cartype file not exists");
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.just_cab);
                    }


                    // The width keeps the bitmap's aspect ratio, widened by 1.3. For example, a
                    // 120x60 bitmap (ratio 2) with a 40 px marker height gives 40*2*1.3 = 104 px.
                    double ratio = (double) myBitmap.getWidth()/myBitmap.getHeight();

                    int marker_height = (int) getActivity().getResources().getDimension(R.dimen.marker_height);
                    Double m_w = (marker_height*ratio)*1.3;
                    int marker_width = m_w.intValue();

                    // Mask 0 is drawn fully opaque; any other mask is drawn at 0.3 alpha and
                    // counted in occupied_taxis_counter.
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

                    marker.setAlpha(taxis_alpha);
                    taxi_from_taxis.setMarker(marker);


                    taxi_array_list.add(taxi_from_taxis);
                }else{
                    //update data of existing taxi
                    if(taxi_from_taxis.getLinux_time().longValue() != taxi_new.getLinux_time().longValue())
                        taxi_epoch_changed = true;

                    // Position fields are copied only from valid data, so an invalid update keeps
                    // the last known position. All other fields are always copied.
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

                    taxi_from_taxis.setLinux_time(taxi_new.getLinux_time());

                    taxi_from_taxis.setValid(taxi_new.getValid());

                    // The old polyline is removed from the map before the new one replaces it, so
                    // it doesn't stay drawn.
                    taxi_from_taxis.getPolyline().getPoints().clear();
                    taxi_from_taxis.getPolyline().remove();

                    taxi_from_taxis.setPoly(taxi_new.getPoly());
                    taxi_from_taxis.setPolyline(taxi_new.getPolyline());


                    if (taxi_from_taxis.getMask().equals(0)) {
                        taxis_alpha = 1.0f;
                    } else {
                        taxis_alpha = 0.3f;
                        occupied_taxis_counter++;
                    }

                    marker = taxi_from_taxis.getMarker();
                    marker.setAlpha(taxis_alpha);

                    taxi_from_taxis.setMarker(marker);
                    // This writes the updated object back over every list entry with the same
                    // taxino.
                    updateTaxiWithId(taxi_from_taxis, 0);
                }
                Polyline taxi_poly = taxi_from_taxis.getPolyline();
                //get polyline for animation
                List<LatLng> taxi_points = taxi_poly.getPoints();

                if (taxi_from_taxis.getPolyline() != null) {
                    // Animate only when there is a path, the epoch changed and the data is valid.
                    // Otherwise the marker jumps to its last coordinate and counts as finished at
                    // once.
                    if (taxi_points.size() > 0 && taxi_epoch_changed && taxi_from_taxis.getValid()) {
                        animateMarker(marker, taxi_points, 0, false, 0);
                    } else {
                        marker.setAlpha(0.0f);
                        marker.setPosition(taxi_from_taxis.getLast_coordinate());
                        marker.setAlpha(taxis_alpha);
                        finished_nearby_animations_counter++;
                        checkIsAllTaxisFinished(0);
                    }
                }else{
                    marker.setAlpha(0.0f);
                    marker.setPosition(taxi_from_taxis.getLast_coordinate());
                    marker.setAlpha(taxis_alpha);
                    finished_nearby_animations_counter++;
                    checkIsAllTaxisFinished(0);
                }

            }
        // This also covers an empty list: 0 >= 0 marks the nearby taxis as finished.
        checkIsAllTaxisFinished(0);

        moved_map = false;
        hideCallOutLoaderGettingTaxiPositions();
    }

    /**
     * Sets the finished flag for the given list once its counter reaches the list size. Any type
     * other than 0 or 1 does nothing.
     */
    public void checkIsAllTaxisFinished(int type){
        if(type == 0){
            if(finished_nearby_animations_counter >= taxi_array_list.size()){
                finished_showing_taxis = true;
            }
        }else if(type == 1){
            if(finished_coming_animations_counter >= coming_taxi_array_list.size()){
                finished_get_taxi_positions = true;

            }
        }
    }

    /**
     * Returns the first taxi whose taxino matches, or null if none does. Callers treat null as
     * "not on the map".
     */
    public Taxi getTaxiById(String taxiID, ArrayList<Taxi> taxis) {
        for (Taxi taxi : taxis) {
            if (taxi.getTaxino().equals(taxiID)) return taxi;
        }
        return null;
    }

    public void updateTaxiWithId(Taxi taxi_new, int type){
        if(type == 0){
            int i = 0;
            for (Taxi taxi : taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) taxi_array_list.set(i, taxi_new);
                i++;
            }
        }else if(type == 1){
            int i = 0;
            for (Taxi taxi : coming_taxi_array_list) {
                if (taxi.getTaxino().equals(taxi_new.getTaxino())) coming_taxi_array_list.set(i, taxi_new);
                i++;
            }
        }
    }

    /**
     * Each taxi's polyline and marker are removed from the map before the taxi is dropped from the
     * list of the given type.
     */
    public void removeTaxisFromMap(ArrayList<Taxi> taxis, int type){
        if(type == 0)
        {
            for(Taxi taxi : taxis){
                taxi.getPolyline().getPoints().clear();
                taxi.getPolyline().remove();
                taxi.getMarker().remove();
                taxi_array_list.remove(taxi);
            }
        }else if(type == 1){
            for(Taxi taxi : taxis){
                taxi.getPolyline().getPoints().clear();
                taxi.getPolyline().remove();
                taxi.getMarker().remove();
                coming_taxi_array_list.remove(taxi);
            }
        }
    }

    /**
     * Moves the marker from its current position to taxi_points[index] over about 500 ms,
     * re-posting every 16 ms. It then chains to the next index and counts the animation as
     * finished after the last point.
     */
    public void animateMarker(final Marker marker, final List<LatLng> taxi_points, final int index, final boolean hideMarker, final int type) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        Projection proj = map.getProjection();
        // The start position goes through the current screen projection and back, so it is taken
        // at screen-pixel precision.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The animation progress is linear in elapsed time. For example, 250 ms elapsed
                // gives t = 0.5, halfway between the start and the target point.
                float t = interpolator.getInterpolation((float) elapsed / 500);
                double lng = t * ((LatLng) taxi_points.get(index)).longitude + (1 - t) * startLatLng.longitude;
                double lat = t * ((LatLng) taxi_points.get(index)).latitude + (1 - t) * startLatLng.latitude;

                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                        // Each new segment reads the marker's position again, so it starts where
                        // the previous segment ended.
                        if (index < taxi_points.size()-1) {
                            int temp = index+1;
                            animateMarker(marker, taxi_points, temp, false, type);
                        } else {
                            // last point reached: count this taxi's animation as finished
                            if(type == 0){
                                finished_nearby_animations_counter++;
                            }else if(type == 1){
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
     * Asks the geocoder for up to 10 matches and shows them as a tappable list. An IOException is
     * only logged, and the list's visibility stays as it was.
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
                        // The position maps straight into results because the adapter was built
                        // from the same list in the same order.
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
     * Builds one formatted string per address, in result order, for the search list.
     */
    public static ListAdapter addressToList(Activity act, List<Address> results) {
        List<String> addresses = new ArrayList<>(results.size());

        for (Address add : results)
            addresses.add(formatAddress(add));

        ListAdapter ad = new ArrayAdapter<String>(act,
                R.layout.search_address_list_item, addresses);
        return ad;
    }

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
}
