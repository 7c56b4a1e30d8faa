/*
 * Takes a free-text message for the driver of one taxi call and sends it with a Volley GET,
 * closing only when the server's text reply contains OK. onCreateView reads the taxi and call
 * identifiers from the arguments and creates the request queue that send_message uses, so sending
 * needs the view to exist. Blank messages are stopped with a toast before any request is built.
 */
package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.Locale;

import misc.JsonParamsToString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user type a message to the driver of a taxi and sends it to the server. Arguments:
 * "taxi_no", "taxi_call_id" and "msgCateg" ("0" from the coming taxis, "1" from the call
 * history), all Strings, set by MapContainerFragment.send_message_to_driver.
 */
public class MessageToDriverDialogFragment extends DialogFragment {

    /**
     * Read in onCreateView with defaults: "" for the taxi and call id, "0" for the category.
     */
    String taxi_no, taxi_call_id, msgCateg;
    EditText message_text;
    RequestQueue queue_request;

    public MessageToDriverDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        taxi_no = getArguments().getString("taxi_no", "");
        taxi_call_id = getArguments().getString("taxi_call_id", "");
        msgCateg = getArguments().getString("msgCateg", "0");

        // Created before the views, so send_message always has a queue to add to.
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();

        View rootView = inflater.inflate(R.layout.dialog_fragment_message_to_driver, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.message_to_driver_title);
        // The taxi number fills the title resource's format; Locale.US keeps the formatting
        // independent of the device language.
        title.setText(String.format(Locale.US, getString(R.string.message_to_driver_title), taxi_no));

        message_text = (EditText) rootView.findViewById(R.id.message_to_driver_text);

        Button send_button = (Button) rootView.findViewById(R.id.message_to_driver_send);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a message of only spaces count as empty, so it is never sent.
                String message = message_text.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.message_to_driver_empty), Toast.LENGTH_SHORT).show();
                } else {
                    send_message(message);
                }
            }
        });

        Button cancel_button = (Button) rootView.findViewById(R.id.message_to_driver_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    /**
     * GET base + postfix_url + "?tp=msg&calltype=call&CallID=..&taxi=..&msgCateg=..&msg=..&token=..".
     * A text reply containing "OK" means the message was sent.
     */
    public void send_message(String message) {
        // Taxi number, message and token are URI-encoded, e.g. "Wait 5 min" goes out as
        // "Wait%205%20min"; CallID and msgCateg are sent as they are.
        JSONObject params = new JSONObject();
        try {
            params.put("tp", "msg");
            params.put("calltype", "call");
            params.put("CallID", taxi_call_id);
            params.put("taxi", Uri.encode(taxi_no));
            params.put("msgCateg", msgCateg);
            params.put("msg", Uri.encode(message));
            params.put("token", Uri.encode(UserProfileHandler.token(getActivity())));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first '&' of the joined parameters becomes '?', starting the query after the postfix
        // path.
        String stringParams = JsonParamsToString.convertToString(params).replaceFirst("&", "?");
        // The endpoint is the server base plus the postfix_url resource, unlike the campaigns page
        // used elsewhere.
        String web_server_url = String.format(Locale.US, "%s%s", ServerSettingHandler.web_server_url(getActivity()), getResources().getString(R.string.postfix_url));
        String url = web_server_url + stringParams;

        // the query string carries the user token, so only the base URL is logged
        Log.e("", "Message to driver URL: " + web_server_url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("Message to driver", "Response: " + response);
                // A reply that arrives after the dialog has gone is ignored, since the toast and
                // the dismiss need the activity.
                if (getActivity() == null) {
                    return;
                }
                // Any reply containing "OK" counts as sent, e.g. "OK" or "RESULT OK"; otherwise
                // the dialog stays open with the typed text so the user can retry.
                if (response.contains("OK")) {
                    Toast.makeText(getActivity(), getString(R.string.message_to_driver_sent), Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Message to driver", "Error Response: " + error);
                // A network failure gives the same toast as a rejected reply and also leaves the
                // dialog open.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });

        queue_request.add(stringRequest);
    }
}
