/*
 * Binds a list of ResolveInfo entries to rows inflated from share_row, each showing an application
 * label and icon. Rows are recycled when Android passes back a convertView; label and icon are
 * reloaded through the PackageManager on every bind.
 */
package Adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class ShareAdapter extends ArrayAdapter {
    /**
     * Same list given to the superclass, so positions in getView match the adapter's count.
     */
    private ArrayList<ResolveInfo> share_apps;
    private Activity custom_context;

    public ShareAdapter(Activity context, int resource, ArrayList<ResolveInfo> objects) {
        super(context, resource, objects);
        share_apps = objects;
        custom_context = context;
    }

    // Create a view for each index
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Share target at the current position
        ResolveInfo share_app = share_apps.get(position);
        // Logs the bound position at error level with an empty tag on every bind.
        Log.e("", String.valueOf(position));

        // No recycled view available, so inflate a new one
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.share_row, parent, false);
        }

        TextView share_name = (TextView) convertView.findViewById(R.id.share_name);
        ImageView share_image = (ImageView) convertView.findViewById(R.id.share_image);
        // The label comes from the application, not the matched activity, so two entries from one
        // app show the same text.
        share_name.setText(share_app.activityInfo.applicationInfo.loadLabel(getContext().getPackageManager()));
        // Icon is loaded from the PackageManager on every bind with no caching, which runs on the
        // UI thread while scrolling.
        share_image.setImageDrawable(share_app.activityInfo.applicationInfo.loadIcon(getContext().getPackageManager()));

        return convertView;
    }
}
