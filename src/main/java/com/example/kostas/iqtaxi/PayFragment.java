/*
 * Presents a fare-and-tip form as an ordinary fragment inside the activity's layout. The user
 * types a cost and picks a tip percentage from server-configured values, and pay passes both to
 * PaypalNew.payForCall. onCreateView fills the tips field from server settings, builds the radio
 * buttons, and attaches handlers that read tips and the group only when they are clicked. Cancel
 * takes the form away by removing this fragment through a fragment transaction.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import definitions.ServerSettingHandler;

import java.util.ArrayList;
import java.util.Locale;

import misc.PaypalNew;

import org.json.JSONArray;
import org.json.JSONException;

public class PayFragment extends Fragment {

    View rootView;
    Button cancel , pay;
    EditText pay_amount;
    RadioGroup tip_radio_group;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JSONArray tips_json_array = ServerSettingHandler.tipsArray(getActivity());

        tips = new ArrayList<>();
        // A null or empty array leaves tips empty. Then no radio buttons are built, and the pay
        // handler keeps the tip at 0.
        if(tips_json_array != null && tips_json_array.length() > 0) {
            for (int i = 0; i < tips_json_array.length(); i++) {
                try {
                    tips.add(tips_json_array.getString(i));
                } catch (JSONException e) {
                    // An unreadable entry is stored as an empty string so that later indexes still
                    // match the server array; those indexes become the tip buttons' ids.
                    tips.add("");
                    e.printStackTrace();
                }
            }
        }
        rootView = inflater.inflate(R.layout.fragment_pay, container, false);

        pay_amount = (EditText) rootView.findViewById(R.id.pay_amount);
        tip_radio_group = (RadioGroup) rootView.findViewById(R.id.pay_tip_radio_group);
        pay = (Button) rootView.findViewById(R.id.pay_pay);
        cancel = (Button) rootView.findViewById(R.id.pay_cancel);

        Resources r = getResources();
        int margin_px = (int) r.getDimension(R.dimen.activity_horizontal_margin);

        if(tips.size() > 0) {
            RadioButton rdbtn = new RadioButton(getActivity());
            // Its id follows the tips' indexes, so it never equals a tip button's id.
            rdbtn.setId(tips.size());
            rdbtn.setText("0%");
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            buttonLayoutParams.setMargins(margin_px, 0, 0, 0);
            rdbtn.setLayoutParams(buttonLayoutParams);
            tip_radio_group.addView(rdbtn);
            // Nothing below checks a tip button, so this 0% button stays the default selection
            // until the user picks another.
            rdbtn.setChecked(true);
        }

        for(int i=0; i<tips.size(); i++){
            // Empty entries get no button, so ids can skip. For example, tips ["5%", "", "10%"]
            // produce ids 0 and 2, plus id 3 for the 0% button.
            if(!tips.get(i).equals("")) {
                RadioButton rdbtn = new RadioButton(getActivity());
                rdbtn.setId(i);
                rdbtn.setText(tips.get(i));
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                buttonLayoutParams.setMargins(margin_px, 0, 0, 0);
                rdbtn.setLayoutParams(buttonLayoutParams);
                tip_radio_group.addView(rdbtn);
            }
        }

        // Because it is registered after the default check, this listener logs only selections the
        // user makes afterwards.
        tip_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e("", "Radio clicked:" + checkedId);
                RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checkedId);
                String checked_text = (String)checked_radio.getText();
                Log.e("", checked_text);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment removes itself through the fragment manager. commit schedules the
                // removal rather than running it immediately.
                getFragmentManager().beginTransaction().remove(PayFragment.this).commit();
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float tip_per=0;
                // When there are no tips, the group has no buttons to read, so tip_per stays 0.
                if(tips.size() > 0) {
                    Integer checked_id = tip_radio_group.getCheckedRadioButtonId();
                    RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checked_id);
                    // parseInt reads the tip text, so tip texts must be whole numbers. "15%"
                    // becomes 15, and dividing by the float 100.0F gives 0.15, where integer
                    // division by 100 would give 0.
                    Integer tip = Integer.parseInt(((String)checked_radio.getText()).replace("%","") );
                    tip_per = tip/100.0F;
                    Log.e("", String.format(Locale.US, "%f", tip_per));
                }

                // An empty cost and a zero or unreadable cost (such as ".") both show an alert.
                // Only a nonzero cost is sent on to payment.
                if(!pay_amount.getText().toString().isEmpty()) {
                    String cost_string = pay_amount.getText().toString();
                    float cost;
                    try {
                        cost = Float.parseFloat(cost_string);
                    } catch (NumberFormatException e) {
                        cost = 0;
                    }
                    if(cost != 0) {
                        // No call id is given to this fragment; payForCall receives this literal.
                        String call_id = "whatever";
                        PaypalNew.payForCall(getActivity(), getResources().getString(R.string.app_name), cost, tip_per, call_id);
                    }else {
                        // A cost that parsed to zero, or that failed to parse, shows the
                        // valid-cost alert. setCancelable(false) leaves OK as the only way to
                        // close it, and its handler does nothing further.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.alert))
                                .setMessage(getResources().getString(R.string.enter_valid_cost))

                                .setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                }else{
                    // This is the empty-field alert, with its own message. It closes only through
                    // OK, and the typed form stays unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.alert))
                            .setMessage(getResources().getString(R.string.enter_cost))

                            .setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                }
            }
        });
        return rootView;
    }
    ArrayList<String> tips;
}
