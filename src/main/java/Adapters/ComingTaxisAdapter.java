/*
 * Fills one row for each CallResult in the list of taxis answering a call: a details line with
 * taxi number, plate and type, a distance line, the taxi number and an image chosen by the taxi's
 * status. Two buttons act on the row's taxi through static MapContainerFragment methods. The
 * message button sends a message to the driver at once, while the cancel button first asks for
 * confirmation and then cancels by the taxi's call id. Status 3 or 254 puts the row into a
 * finished state, with a tick and no cancel button.
 */
package Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kostas.iqtaxi.MapContainerFragment;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;
import java.util.Locale;

import objects.CallResult;

public class ComingTaxisAdapter extends ArrayAdapter {
    /**
     * The same list the superclass holds, read by position in getView.
     */
    private ArrayList<CallResult> call_results;

    public ComingTaxisAdapter(Context context, int resource, ArrayList<CallResult> list) {
        super(context, resource, list);

        call_results = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Values are read before the row is inflated; taxi_no and taxi_call_id are final because
        // the click listeners capture them.
        final String taxi_no = call_results.get(position).getTaxi_no();
        String plate_no = call_results.get(position).getPlate_no();
        String taxi_type = call_results.get(position).getTaxi_type();
        String distance = call_results.get(position).getDistance();

        // The distance is prefixed with the localized distance word, so a value of "1.5" is shown
        // as that word, a colon and "1.5".
        distance = String.format(Locale.US, "%s: %s",
                getContext().getResources().getString(R.string.distance_word), distance);

        final Integer taxi_status = call_results.get(position).getTaxi_status();

        final String taxi_call_id = call_results.get(position).getTaxi_call_id();

        // Any plate or type containing "Unknown" is blanked rather than shown, so the details line
        // can fall back to just the taxi number.
        if (plate_no.contains("Unknown")) {
            plate_no = "";
        }
        if (taxi_type.contains("Unknown")) {
            taxi_type = "";
        }

        // For example, taxi "12", plate "ABC123" and a blanked type give the taxi word, a colon,
        // "12 ABC123" and a trailing space left by the empty type.
        String details =
                String.format(Locale.US, "%s: %s %s %s",
                        getContext().getResources().getString(R.string.taxi_word),
                        taxi_no, plate_no, taxi_type);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_results_row, parent, false);
        }

        TextView car_details = (TextView) convertView.findViewById(R.id.call_res_row_car);
        TextView car_distance = (TextView) convertView.findViewById(R.id.call_res_row_distance);
        TextView textView_taxi_no = (TextView) convertView.findViewById(R.id.taxi_no);
        ImageView car_image = (ImageView) convertView.findViewById(R.id.call_res_row_image);

        // Tags embed the position and are rewritten on every bind, because a recycled view may
        // carry another position's tag.
        car_image.setTag("coming_car_image" + position);

        textView_taxi_no.setText(taxi_no);
        textView_taxi_no.setTag("coming_car_number" + position);

        ImageView car_msg = (ImageView) convertView.findViewById(R.id.call_res_row_msg);
        LinearLayout car_cancel = (LinearLayout) convertView.findViewById(R.id.call_res_row_cancel_linear);

        car_cancel.setTag("coming_car_cancel" + position);

        // For statuses 3 and 254 the row shows a tick at a fixed height and hides the cancel
        // button and taxi number. Other statuses show the coming-taxi image with cancel and
        // number visible.
        if(taxi_status == 3 || taxi_status == 254){
            car_image.setImageResource(R.drawable.tick_circle);
            int tick_height = (int) getContext().getResources().getDimension(R.dimen.call_row_tick_height);
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, tick_height));
            car_cancel.setVisibility(View.INVISIBLE);
            textView_taxi_no.setVisibility(View.INVISIBLE);
        }else{
            car_image.setImageResource(R.drawable.coming_taxi2x);
            // The MATCH_PARENT height and the VISIBLE states undo what the tick branch set when a
            // recycled row changes status; INVISIBLE in that branch keeps the hidden views' space.
            car_image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            car_cancel.setVisibility(View.VISIBLE);
            textView_taxi_no.setVisibility(View.VISIBLE);
        }

        car_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("IQTaxi", "Msg to " + position);

                // Messaging needs no confirmation; the taxi number and call id identify the driver
                // and the call, and the third argument is passed as "0".
                MapContainerFragment.send_message_to_driver(taxi_no, taxi_call_id, "0");
            }
        });

        car_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.e("IQTaxi", String.format(Locale.US, "Cancel call %s at position %d", taxi_no, position));

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // The confirmation string resource is used as a format string, with the taxi
                // number filling its placeholder.
                builder.setTitle(getContext().getString(R.string.cancel_taxi))
                        .setMessage(String.format(Locale.US, getContext().getString(R.string.cancel_taxi_confirmation), taxi_no))
                        .setPositiveButton(getContext().getResources().getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Log.e("", "taxi_call_id: " + taxi_call_id);

                                        // Cancellation is keyed by the call id, while the taxi
                                        // number appears only in the confirmation text.
                                        MapContainerFragment.cancel_taxi(getContext(), taxi_call_id);
                                    }
                                })
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        // The texts are set on every bind so that recycled rows show this position's taxi.
        car_details.setText(details);
        car_distance.setText(distance);

        return convertView;
    }
}
