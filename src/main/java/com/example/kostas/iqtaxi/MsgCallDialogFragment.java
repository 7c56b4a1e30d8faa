package com.example.kostas.iqtaxi;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import definitions.Definitions;

import java.util.Locale;

/**
 * Taxi call by text message (server_id 45). The user picks the region ("nomos") from the cities
 * that support SMS (CitiesListDialogFragment with list_type 2, which writes the chosen name into
 * nomos_text), types the pick-up address, and the messaging app opens with the request to the
 * taxi centre's number. Argument "who_called": 1 from the splash screen, 2 from the side menu.
 */
public class MsgCallDialogFragment extends DialogFragment {

    // the number the side menu's phone row dials
    static final String TAXI_CENTRE_NUMBER = "5550100";

    TextView nomos_text;
    EditText address_text;

    public MsgCallDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_msg_call, container, false);

        nomos_text = (TextView) rootView.findViewById(R.id.msg_call_nomos);
        nomos_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("list_type", Definitions.CITY_LIST_SUPPORT_SMS);

                CitiesListDialogFragment cities_list_fragmnet = new CitiesListDialogFragment();
                cities_list_fragmnet.setArguments(bundle);
                cities_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cities_list_fragmnet.show(getFragmentManager(), "cities_dialog_fragment");
            }
        });

        address_text = (EditText) rootView.findViewById(R.id.msg_call_address);

        Button send_button = (Button) rootView.findViewById(R.id.msg_call_send);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nomos = nomos_text.getText().toString();
                if (nomos.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.msg_call_choose_region), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TAXI_CENTRE_NUMBER));
                intent.putExtra("sms_body", String.format(Locale.US, getString(R.string.msg_call_sms_text),
                        nomos, address_text.getText().toString()));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(intent);
                }
                getDialog().dismiss();
            }
        });

        Button cancel_button = (Button) rootView.findViewById(R.id.msg_call_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }
}
