/*
 * Binds each Campaign to a campaign row, showing its name and loading its image with Picasso into
 * the row's ImageView. The UserRank passed in is stored alongside the list.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.Campaign;
import objects.UserRank;

public class CampaignsAdapter extends ArrayAdapter {

    private ArrayList<Campaign> campaigns;
    private UserRank user_rank;

    public CampaignsAdapter(Context context, int resource, ArrayList<Campaign> list, UserRank rank) {
        super(context, resource, list);

        campaigns = list;

        user_rank = rank;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Campaign campaign = campaigns.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.campaign_row, parent, false);

        TextView campaign_name = (TextView) convertView.findViewById(R.id.campaign_name);
        ImageView campaign_image = (ImageView) convertView.findViewById(R.id.campaign_image);

        campaign_name.setText(campaign.getCampaignName());

        // Picasso loads the image asynchronously; binding a recycled ImageView again points it at
        // this campaign's image instead.
        Picasso.with(getContext()).load(campaign.getCampaignImg()).into(campaign_image);

        return convertView;
    }
}
