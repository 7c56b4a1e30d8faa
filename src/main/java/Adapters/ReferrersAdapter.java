/*
 * Binds a list of Referrer objects to rows inflated from referrer_row, showing each referrer's
 * name. A row view is inflated only when no recycled view is passed in, and its name text is
 * overwritten on every bind.
 */
package Adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.Referrer;

@SuppressWarnings("unchecked")
public class ReferrersAdapter extends ArrayAdapter {
    /**
     * Same list given to the superclass, so positions in getView match the adapter's count.
     */
    private ArrayList<Referrer> referrers;
    private Activity custom_context;
    public ReferrersAdapter(Activity context, int resource, ArrayList<Referrer> objects) {
        super(context, resource, objects);
        referrers = objects;
        custom_context = context;
    }

    // Create a view for each index
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Referrer at the current position
        Referrer referrer = referrers.get(position);
        // Logs the bound position at error level with an empty tag on every bind.
        Log.e("", String.valueOf(position));

        // No recycled view available, so inflate a new one
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.referrer_row, parent, false);
        }

        // Looked up on each bind because no view holder is kept on the recycled row.
        TextView referrer_name = (TextView) convertView.findViewById(R.id.referrer_name);
        referrer_name.setText(referrer.getName());

        return convertView;
    }
}
