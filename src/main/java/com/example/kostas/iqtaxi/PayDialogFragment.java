/*
 * Shows a centered dialog with a transparent background where the user types a fare and picks a
 * tip percentage, then hands both to PaypalNew.payForCall along with the call id taken from the
 * fragment's arguments. onCreateView reads the server's tip list into the tips field and builds
 * one radio button per nonempty tip, plus a leading 0% button. It also wires click handlers that
 * read tips and the checked button later, when pay is pressed. getDialog() is usable in
 * onCreateView because DialogFragment builds the dialog in onCreateDialog before inflating the
 * view.
 */
package com.example.kostas.iqtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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

public class PayDialogFragment extends DialogFragment {

    /**
     * Id of the call being paid. It is read from the arguments in onCreateView and passed
     * unchanged to payForCall, so the fragment must be created with an arguments Bundle holding
     * "call_id".
     */
    String call_id;
    @Override
    public void onStart()
    {
        super.onStart();

        if (getDialog() == null)
            return;
    }

    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so the window is centered again each time the dialog returns to
        // the foreground.
        getDialog().getWindow().setGravity(Gravity.CENTER);
    }

    View rootView;
    Button cancel , pay;
    EditText pay_amount;
    RadioGroup tip_radio_group;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        call_id = getArguments().getString("call_id");

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //set transparent background
        getDialog().setCanceledOnTouchOutside(true); //dismiss dialog box when touched out of it

        JSONArray tips_json_array = ServerSettingHandler.tipsArray(getActivity());

        tips = new ArrayList<>();
        // A null or empty array leaves tips empty. Then no radio buttons are built, and the pay
        // handler keeps the tip at 0.
        if(tips_json_array != null && tips_json_array.length() > 0) {
            for (int i = 0; i < tips_json_array.length(); i++) {
                try {
                    tips.add(tips_json_array.getString(i));
                } catch (JSONException e) {
                    // An unreadable entry is kept as an empty string rather than dropped. This
                    // keeps each list index equal to its position in the server array, and that
                    // index is reused as the tip button's id.
                    tips.add("");
                    e.printStackTrace();
                }
            }
        }
        rootView = inflater.inflate(R.layout.dialog_fragment_pay, container, false);

        pay_amount = (EditText) rootView.findViewById(R.id.pay_amount);
        tip_radio_group = (RadioGroup) rootView.findViewById(R.id.pay_tip_radio_group);
        pay = (Button) rootView.findViewById(R.id.pay_pay);
        cancel = (Button) rootView.findViewById(R.id.pay_cancel);

        Resources r = getResources();
        int margin_px = (int) r.getDimension(R.dimen.activity_horizontal_margin);

        // The 0% option is added only when tips exist, and before the tip buttons, so it comes
        // first in the group.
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
            rdbtn.setChecked(true);
        }

        // Checking a button inside the group unchecks the one checked before it. So once the first
        // nonempty tip is checked here, it replaces the 0% button as the preselected option; this
        // flag keeps any later tips from taking over.
        Boolean first_checked = false;
        for(int i=0; i<tips.size(); i++){
            // Empty entries get no button, so the ids can have gaps. For example, tips ["5%", "",
            // "10%"] give buttons with ids 0 and 2, and id 3 for the 0% button.
            if(!tips.get(i).equals("")) {
                RadioButton rdbtn = new RadioButton(getActivity());
                rdbtn.setId(i);
                rdbtn.setText(tips.get(i));
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                buttonLayoutParams.setMargins(margin_px, 0, 0, 0);
                rdbtn.setLayoutParams(buttonLayoutParams);
                tip_radio_group.addView(rdbtn);
                if(!first_checked) {
                    rdbtn.setChecked(true);
                    first_checked = true;
                }
            }
        }

        // This listener is registered after the initial buttons are checked, so building the group
        // logs nothing; only the user's later picks are logged.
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
                getDialog().dismiss();
            }
        });
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float tip_per=0;
                // With no tips the group holds no buttons and there is no checked id to look up,
                // so tip_per stays 0.
                if(tips.size() > 0) {
                    Integer checked_id = tip_radio_group.getCheckedRadioButtonId();
                    RadioButton checked_radio = (RadioButton) tip_radio_group.findViewById(checked_id);
                    // The percent sign is stripped and the rest is read as a number, so "10%"
                    // gives 10 and tip_per becomes 0.1.
                    Float tip = Float.parseFloat(((String)checked_radio.getText()).replace("%","") );
                    tip_per = tip/100;
                    Log.e("", String.format(Locale.US, "tip: %f", tip_per));
                }

                // An empty cost and a zero or unreadable cost (such as ".") each show an alert and
                // leave the dialog open. Only a nonzero cost reaches payment.
                if(!pay_amount.getText().toString().isEmpty()) {
                    String cost_string = pay_amount.getText().toString();
                    float cost;
                    try {
                        cost = Float.parseFloat(cost_string);
                    } catch (NumberFormatException e) {
                        cost = 0;
                    }
                    if(cost != 0) {
                        PaypalNew.payForCall(getActivity(), getResources().getString(R.string.app_name), cost, tip_per, call_id);
                    }else {
                        // setCancelable(false) means only the OK button closes this alert. Its
                        // handler is empty, so the pay dialog and the typed text stay as they were
                        // for another try.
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
                    // This is the empty-field alert. It uses its own message and, like the
                    // zero-cost alert, closes only through its empty OK handler.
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
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The animation style is set on the window's attributes before the dialog is returned and
        // shown, so the window uses that animation style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }
}
