package com.example.kostas.iqtaxi;
import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import definitions.CitiesHandler;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import misc.JsonParamsToString;
import objects.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapContainerFragment extends Fragment {
    ArrayList<City> cities_list;
    List<Address> current_address_results;
    private Geocoder geocoder;

    boolean moved_map;

    EditText map_search;

    public static RequestQueue queue_request;


    public void get_cities(){

                JSONObject params = new JSONObject();
                try {
                    params.put("calltype", "centers");
                    params.put("tp", "acct");
                    // The token is URI-encoded so that any reserved characters in it survive
                    // inside the query string.
                    params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (params.toString() != null) {
                    // Only the first "&" becomes "?", so a string such as
                    // "&calltype=centers&tp=acct" would turn into "?calltype=centers&tp=acct" and
                    // start the URL query, while later pairs stay joined by "&".
                    String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
                    String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()),
                            getResources().getString(R.string.postfix_url));

                    String url = web_server_url + stringParams;
                    Log.e("", "cities list: " + web_server_url);

                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("", "cities list response response: " + response);

                            // The reply counts as successful if "OK" appears anywhere in it, not
                            // just on the first line.
                            boolean status = response.contains("OK");

                            if (status) {
                                String[] cities_string = response.split("\r\n");

                                if (cities_string.length > 1) {
                                    // Index 0 is skipped because the first CRLF-separated line is
                                    // not treated as a city row.
                                    for (int i = 1; i < cities_string.length; i++) {

                                        Log.e("Cities Taxis", "Cities: " + cities_string[i]);

                                        if (!cities_string[i].isEmpty() && cities_string[i].contains(";")) {
                                            // The -1 limit keeps trailing empty fields, so
                                            // "5;Athens;;;1;" gives six parts; without it the
                                            // empty last field is dropped and the row fails the
                                            // length check below.
                                            String[] city_parts = cities_string[i].split(";", -1);

                                            if (city_parts.length > 1)
                                                Log.e("", "city_parts.length: " + city_parts.length);

                                            // Rows with fewer than six fields are skipped without
                                            // notice, and any fields past the sixth are ignored.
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

                                                // Only the exact value "1" enables SMS support; an
                                                // empty or any other value means false.
                                                if (city_parts[4].length() > 0) {
                                                    if (city_parts[4].equals("1"))
                                                        support_sms = true;
                                                    else
                                                        support_sms = false;

                                                } else
                                                    support_sms = false;

                                                // Same rule as for SMS: only "1" counts as true.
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

                                                // Entries are appended to whatever the list already
                                                // holds, because this method does not clear it, so
                                                // cities_list must be created before any response
                                                // arrives.
                                                cities_list.add(city);
                                            }
                                        }
                                    }

                                    // The stored list is only overwritten when at least one row
                                    // parsed; otherwise the earlier saved cities stay.
                                    if (cities_list.size() > 0) {
                                        JSONArray cities_jArray = new JSONArray();

                                        JSONObject j;
                                        for (City temp : cities_list) {
                                            j = new JSONObject();

                                            // Phone and email are left out of the saved JSON, and
                                            // only id, name and the two support flags are stored.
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

                    // This runs before the request is sent, so it shows the previously saved
                    // cities.
                    Log.e("", "retrive stored jArray1 : " + CitiesHandler.cities_jArray(getActivity()));
                    // queue_request is static and must be set up before this call.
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
            initiated_timestamp = System.currentTimeMillis();
            // The placeholder stays visible until the lookup finishes.
            map_search.setText(R.string.no_address);
        }

        @Override
        protected void onPostExecute(Address address) {

            // Both outcomes mark the map as moved and refresh the nearest taxi time; only the text
            // differs.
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

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Address doInBackground(LatLng... arg0) {

            // Only the first coordinate passed to execute is looked up.
            LatLng map_center = arg0[0];

            double map_center_lat = map_center.latitude;
            double map_center_long = map_center.longitude;

            Log.i("", "map_center_lat: " + map_center_lat + " map_center_long: " + map_center_long);
            // Reset so that a failed lookup cannot return the result of an earlier call.
            current_address_results = null;

            try {
                // At most one result is requested; an IOException leaves the list null, and the
                // task then returns null.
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
