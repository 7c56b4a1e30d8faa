/*
 * Lists cities in a dialog in one of two modes chosen by the "list_type" argument. In SMS mode it
 * reads cities stored through CitiesHandler, keeps those that support SMS, and a tap copies the
 * city name into the open MsgCallDialogFragment. In full mode it asks the server with a Volley GET
 * and parses a text reply of CRLF-separated, semicolon-separated rows into City objects. Both
 * modes fill the shared cities_list. A request queue is created with each view and cancelled and
 * stopped in onDestroyView, and the request is tagged with the fragment so that cancellation can
 * find it.
 */
package com.example.kostas.iqtaxi;

import Adapters.CitiesAdapter;
import Adapters.CityPickerAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.CitiesHandler;
import definitions.CountrySelected;
import definitions.Definitions;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesListDialogFragment extends DialogFragment {

    ListView cities_list_view;
    CountrySelected country_selected;
    /**
     * Static, so it is shared by every instance; each onCreateView replaces it with a new queue,
     * and onDestroyView stops whichever queue was created last.
     */
    public static RequestQueue queue_request;
    /**
     * Both modes append to this list, and the SMS tap handler indexes it by row position, which
     * matches because the adapter is built over the same list.
     */
    ArrayList<City> cities_list;
    /**
     * Read with a default of 0; a value matching neither mode loads nothing, sets no adapter and
     * leaves empty_label hidden.
     */
    private Integer list_type;
    TextView empty_label;

    public CitiesListDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh list per view keeps a reopened dialog from showing rows twice.
        cities_list = new ArrayList<>();

        final View rootView = inflater.inflate(R.layout.fragment_cities_list, container, false);
        cities_list_view = (ListView) rootView.findViewById(R.id.cities_list);
        empty_label = (TextView) rootView.findViewById(R.id.empty_label);

        Button cancel_button  = (Button) rootView.findViewById(R.id.cities_list_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The queue is made and started before the mode branch because get_cities adds its request
        // to it straight away.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        list_type = getArguments().getInt("list_type", 0);
        Log.e("", ""+list_type);

        if (list_type == Definitions.CITY_LIST_SUPPORT_SMS) {
            stored_cities();
            cities_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The target dialog is found by its fragment tag; if it is not showing, the
                    // tap is only logged and this dialog stays open.
                    if (getFragmentManager().findFragmentByTag("msg_call_dialog_fragment") != null) {
                        MsgCallDialogFragment df = (MsgCallDialogFragment) getFragmentManager().findFragmentByTag("msg_call_dialog_fragment");
                        df.nomos_text.setText(cities_list.get(position).getName());
                        getDialog().dismiss();
                    } else {
                        Log.e("", "msg_call_dialog_fragment is null");
                    }
                }
            });
        } else if (list_type == Definitions.CITY_LIST_FULL) {
            // Full mode sets no click listener, so tapping a server-loaded row does nothing here.
            get_cities();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's reply still pending is dropped (a cancelled request is never delivered, so no
        // reply reaches a detached dialog), then the queue made with the view is stopped.
        queue_request.cancelAll(this);
        queue_request.stop();
    }

    // get cities from server
    public void get_cities() {

        // Query parameters are gathered as JSON, converted to a string, and appended to the server
        // URL; the token is URI-encoded so reserved characters survive inside the query.
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "centers");
            params.put("tp", "acct"); // hard code ! ! ! ! !
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!(params.toString() == null)) {
            String stringParams;

            stringParams = JsonParamsToString.convertToString(params);
            // Only the first '&' becomes '?', so the query opens with '?' and the remaining pairs
            // stay joined by '&'.
            stringParams = stringParams.replaceFirst("&", "?");

            // Base URL is the stored server address followed by the postfix_url string resource;
            // the query string is appended directly after it.
            String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
            String url = web_server_url + stringParams;

            Log.e("", "cities list: " + url);

            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.e("", "cities list response response: " + response);
                    boolean status = response.contains("OK");
                    if (status) {

                        // Only the CRLF pair splits rows; a reply using bare newlines arrives as a
                        // single line and no cities are added.
                        String[] cities_string = response.split("\r\n");
                        // At least two lines are needed: the header plus one city row.
                        if ((cities_string != null) && (cities_string.length > 1)) {

                            for (int i = 1; i < cities_string.length; i++) {
                                Log.e("Cities Taxis", "Cities: " + cities_string[i]);

                                if ((cities_string[i] != null) &&
                                        (!cities_string[i].isEmpty()) &&
                                        (cities_string[i].contains(";"))) {

                                    // The -1 limit keeps trailing empty fields. "7;Patra;;" splits
                                    // into 4 parts and is kept, whereas the default split would
                                    // drop the empty parts, leave 2, and reject the row.
                                    String[] city_parts = cities_string[i].split(";", -1);
                                    if ((city_parts != null) && (city_parts.length > 1)) {
                                        Log.e("", "city_parts.length: " + city_parts.length);
                                    }
                                    // Rows with fewer than four fields (id, name, phone, email)
                                    // are skipped silently.
                                    if ((city_parts != null) && (city_parts.length > 3)) {
                                        String id;
                                        String name;
                                        String phone;
                                        String email;
                                        Boolean support_sms;
                                        Boolean support_internet;

                                        // An empty field is already "", so each of these branches
                                        // yields the same value either way; no field is ever null.
                                        if (city_parts[0].length() > 0) {
                                            id = city_parts[0];
                                        } else {
                                            id = "";
                                        }
                                        if (city_parts[1].length() > 0) {
                                            name = city_parts[1];
                                        } else {
                                            name = "";
                                        }
                                        if (city_parts[2].length() > 0) {
                                            phone = city_parts[2];
                                        } else {
                                            phone = "";
                                        }
                                        if (city_parts[3].length() > 0) {
                                            email = city_parts[3];
                                        } else {
                                            email = "";
                                        }
                                        // The two flag fields are optional; only the exact text
                                        // "1" means true, so "0", "true" or a missing field all
                                        // give false.
                                        if (city_parts.length > 4 && city_parts[4].length() > 0) {
                                            if (city_parts[4].equals("1")) {
                                                support_sms = true;
                                            } else {
                                                support_sms = false;
                                            }
                                        } else {
                                            support_sms = false;
                                        }
                                        if (city_parts.length > 5 && city_parts[5].length() > 0) {
                                            if (city_parts[5].equals("1")) {
                                                support_internet = true;
                                            } else {
                                                support_internet = false;
                                            }
                                        } else {
                                            support_internet = false;
                                        }

                                        // Cities are appended in the order the server sent them.
                                        City city = new City (id, name, phone, email, support_sms, support_internet);
                                        cities_list.add(city);
                                    }
                                }
                            }

                            // The adapter is attached only while a view exists. An empty result
                            // leaves the list blank and does not show empty_label.
                            if ((cities_list != null) && (cities_list.size() > 0) && (getView() != null)) {
                                CitiesAdapter  cities_adapter = new CitiesAdapter(getActivity(), R.layout.city_row, cities_list);
                                cities_list_view.setAdapter(cities_adapter);
                            }
                        }
                    } else {
                        // Any reply without "OK" shows a generic toast and leaves the list as it
                        // was.
                        Log.e("Cities list", "Not OK" + response);
                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures also show only a toast; nothing is retried.
                    Log.e("IQTaxi", "Error Response: " + error);
                    Log.e("Cities list", "Error Response: " + error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });

            // Tagging with this fragment lets onDestroyView cancel the request by the same tag.
            stringRequest.setTag(this);
            // Volley runs the request off the main thread and delivers the listener callbacks on
            // the main thread, where the views can be touched.
            queue_request.add(stringRequest);
        }
    }

    public void stored_cities() {

        // Stored cities come back as a JSONArray; a null array leaves the list empty, which then
        // shows empty_label.
        JSONArray cities_jArray = CitiesHandler.cities_jArray(getActivity());
        Log.e("", "cities_jArray: " + cities_jArray);
        if ((cities_jArray != null)) {
            for (int i = 0; i < cities_jArray.length(); i++) {
                try {
                    // An entry missing "name", "support_sms" or "support_internet" throws
                    // JSONException; it is skipped and the loop moves on to the next entry.
                    JSONObject city_json = cities_jArray.getJSONObject(i);
                    Log.e("", city_json.toString());
                    // Only SMS-capable cities are kept, and they are built with empty id, phone
                    // and email because the tap handler needs only the name.
                    if (city_json.getBoolean("support_sms")) {
                        City city = new City("", city_json.getString("name"), "", "",
                                city_json.getBoolean("support_sms"), city_json.getBoolean("support_internet"));
                        cities_list.add(city);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // SMS mode uses CityPickerAdapter, while full mode uses CitiesAdapter over the same row
        // layout.
        if ((cities_list != null) && (cities_list.size() > 0)) {

            CityPickerAdapter cities_adapter = new CityPickerAdapter(getActivity(), R.layout.city_row, cities_list);
            cities_list_view.setAdapter(cities_adapter);
        } else {
            empty_label.setVisibility(View.VISIBLE);
        }
    }

    // dialog animation
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide animation is applied to the window before the dialog is returned, as in the
        // country dialog.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
