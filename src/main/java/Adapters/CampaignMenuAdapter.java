package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.CampaignMenuChoice;

/**
 * Shows one row per CampaignMenuChoice with its name.
 */
public class CampaignMenuAdapter extends ArrayAdapter<CampaignMenuChoice> {
    private ArrayList<CampaignMenuChoice> choices;

    public CampaignMenuAdapter(Context context, int resource, ArrayList<CampaignMenuChoice> list) {
        super(context, resource, list);

        choices = list;
    }

    /**
     * Overrides the default getView to build the custom row.
     * @param position the position of the referred item
     * @param convertView the view to inflate
     * @param parent the parent to attach the view to
     * @return the item to show
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        super.getView(position, convertView, parent);

        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.campaign_menu_row, parent, false);
        }

        CampaignMenuChoice choice_i = choices.get(position);

        // A null entry or a missing name view leaves the text unchanged. A recycled row then keeps
        // the previous name.
        if (choice_i != null) {
            TextView campaign_menu_name = (TextView) convertView.findViewById(R.id.campaign_menu_name);

            if (campaign_menu_name != null) {
                campaign_menu_name.setText(choice_i.getName());
            }
        }

        return convertView;
    }
}
