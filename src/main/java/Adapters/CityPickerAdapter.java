package Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.City;

/**
 * One row per stored city to pick from, showing only its name. The phone and email lines of
 * city_row are hidden; the caller handles the tap.
 */
public class CityPickerAdapter extends CitiesAdapter {

    public CityPickerAdapter(Context context, int resource, ArrayList<City> list) {
        super(context, resource, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);

        convertView.findViewById(R.id.city_phone).setVisibility(View.GONE);
        convertView.findViewById(R.id.city_email).setVisibility(View.GONE);

        return convertView;
    }
}
