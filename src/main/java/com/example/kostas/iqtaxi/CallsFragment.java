/*
 * Loads the recent taxi call history from the configured web server and shows it in a list.
 * onCreateView inflates the layout, creates a Volley queue for this view, wires the listeners and
 * starts the first load. get_calls_history sends a GET request whose query string is built from
 * JSON parameters. Its reply keeps only records whose IsRantevou flag is false and binds them to a
 * CallsAdapter. The refresh checkbox and the tapped row index live in static fields that other
 * code can reach, and onDestroyView cancels any reply still pending before the queue stops.
 */
package com.example.kostas.iqtaxi;

import Adapters.CallsAdapter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.JsonParamsToString;

import objects.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the shared calls list. Each successful reply is loaded into this list and
 * handed to a new adapter.
 */
public class CallsFragment extends Fragment{

    RequestQueue queue_request;
    FrameLayout rootView;
    ListView calls_list;
    ArrayList<Call> calls;
    ProgressBar progress_bar;
    public static DialogFragment pay_dialogFragment;
    CallsAdapter calls_adapter;

    /**
     * Static, so it outlives any single fragment. Every change of its state, checked or unchecked,
     * reloads the list, and the checked state itself is never sent to the server.
     */
    public static CheckBox visible_or_not;

    /**
     * Holds -1 when no row is selected, otherwise the index of the last tapped row. It is set to
     * -1 on view creation and on every refresh.
     */
    public static int position_selected;

    View current_clicked_row;
    View prev_clicked_row;
    View current_clicked_row_buttons;
    View prev_clicked_row_buttons;
    String prev_clicked_tag;

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState){

        // Because the field is static, it would otherwise still hold a row index from an earlier
        // fragment instance.
        position_selected=-1;
        prev_clicked_tag="";

        calls = new ArrayList<Call>();

        rootView = (FrameLayout)inflater.inflate(R.layout.fragment_calls, container, false);


        progress_bar = (ProgressBar)rootView.findViewById(R.id.call_progress_bar);

        // The queue belongs to this view and is stopped in onDestroyView, so a recreated view
        // builds a new one here.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        calls_list= (ListView)rootView.findViewById(R.id.calls_list);

        // This must run after progress_bar, calls and queue_request are assigned, because
        // get_calls_history uses all three.
        get_calls_history();


        visible_or_not=(CheckBox)rootView.findViewById(R.id.visible_or_not_calls);
        visible_or_not.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.e("IQTaxi", "refresh");
                position_selected=-1;
                get_calls_history();

            }
        });


        calls_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                calls_list.setItemChecked(position, true);
                // The row index is kept for code that reads the static field.
                position_selected=position;
                // The list redraws its rows, so the tapped row shows its buttons.
                calls_adapter.notifyDataSetChanged();
            }
        });

        return rootView;

    }



    /**
     * Shows the progress bar and empties the list so that old rows disappear while loading, then
     * queues the request. The reply arrives later on the listener below.
     */
    public void get_calls_history(){

        progress_bar.setVisibility(View.VISIBLE);
        calls.clear();
        // The adapter stays null until the first reply that holds at least one call, so the first
        // load skips this step.
        if(calls_adapter != null)
            calls_adapter.notifyDataSetChanged();

        final String TAG ="Calls list";
        JSONObject params = new JSONObject();
        try {
            params.put("calltype", "call");
            params.put("tp", "lc");
            params.put("callid", -1);
            // The token is URI-encoded before it is stored, so it enters the query string already
            // escaped.
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
            params.put("top", 20);
        } catch (JSONException e) {
            // If a put fails, the request is still sent with the keys that were stored before the
            // failure.
            e.printStackTrace();
        }

        if(params.toString()!=null){

            // The first parameter separator starts the query string
            String stringParams=JsonParamsToString.convertToString(params);
            stringParams = stringParams.replaceFirst("&", "?");


            // With Locale.US this only joins the server base URL and the postfix string from
            // resources.
            String web_server_url = String.format (Locale.US, "%s%s",
                    ServerSettingHandler.web_server_url(getActivity()),getResources().getString(R.string.postfix_url));

            Log.e("", "lc: " + web_server_url);

            // For example, if stringParams is "?calltype=call&tp=lc", the final URL is base +
            // postfix + "?calltype=call&tp=lc".
            web_server_url = web_server_url + stringParams;

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,web_server_url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e(TAG, "Response of Call_Results: "+response);
                    try{
                        // The test uses contains, so any status string that includes "OK" counts
                        // as success.
                        if(response.getString("status").contains("OK")){


                                JSONArray calls_json = response.getJSONArray("Calls");

                                for(int i=0;i<calls_json.length();i++){
                                    // A record that lacks any of these keys, or that has a
                                    // non-boolean IsRantevou, throws JSONException. Control then
                                    // jumps to the catch, which shows a toast and skips both the
                                    // adapter and the alert.
                                    String CallID = calls_json.getJSONObject(i).getString("CallID");
                                    String date=calls_json.getJSONObject(i).getString("date");
                                    String RoadName=calls_json.getJSONObject(i).getString("RoadName");
                                    String Municipality=calls_json.getJSONObject(i).getString("Municipality");
                                    Boolean IsRantevou=calls_json.getJSONObject(i).getBoolean("IsRantevou");
                                    String Result=calls_json.getJSONObject(i).getString("Result");
                                    String Destination=calls_json.getJSONObject(i).getString("Destination");
                                    String rating_driver=calls_json.getJSONObject(i).getString("rating_driver");
                                    String rating_taxi=calls_json.getJSONObject(i).getString("rating_taxi");
                                    String payment=calls_json.getJSONObject(i).getString("payment");
                                    String lon=calls_json.getJSONObject(i).getString("GeoX");
                                    String lat=calls_json.getJSONObject(i).getString("GeoY");

                                    Call call = new Call(CallID, date,RoadName, Municipality, IsRantevou,Result,Destination,rating_driver,rating_taxi,payment,lon,lat);

                                    // Records with IsRantevou true are parsed but dropped. With
                                    // three records, one of them flagged, two rows are shown.
                                    if(!IsRantevou)
                                        calls.add(call);

                                }

                                // With no calls left (none, or only appointments) the "no previous
                                // calls" alert appears.
                                if(calls.size()>0) {
                                    // getView is null if the view was destroyed before the reply
                                    // came, and in that case no adapter is set.
                                    if(getView() != null) {
                                        calls_adapter = new CallsAdapter(getActivity(), R.layout.call_row, calls);
                                        calls_list.setAdapter(calls_adapter);
                                    }
                                }
                            else {
                                // The dialog cannot be cancelled, so the user must press OK. The
                                // OK handler does nothing beyond closing the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getResources().getString(R.string.alert))
                                        .setMessage(getResources().getString(R.string.no_previous_calls))
                                        .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        })
                                        .setCancelable(false).create().show();
                            }


                        }else{
                            // This covers a reply that parsed correctly but whose status lacks
                            // "OK".
                            Log.e("", getResources().getString(R.string.something_went_wrong));
                            Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }

                    // The bar is hidden after success, a non-OK status or a parse error. The error
                    // listener hides it separately.
                    progress_bar.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress_bar.setVisibility(View.GONE);
                    Log.e(TAG, "Error Response: "+error);
                    Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });

            // The tag ties the request to this fragment, so cancelAll(this) in onDestroyView can
            // find it.
            req.setTag(this);
            queue_request.add(req);

        }
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the list before the view goes away.
        calls_list.setAdapter(null);
        // The list's reply still pending is dropped, and the view's queue stops with it.
        queue_request.cancelAll(this);
        queue_request.stop();
        Log.e("","On destroy");
    }
}
