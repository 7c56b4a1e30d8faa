package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.City;

/**
 * One row per stored city to pick from, showing only its name. The phone and email lines of
 * city_row are hidden; the caller handles the tap.
 */
public class CityPickerAdapter extends ArrayAdapter<City> {
    private ArrayList<City> cities;

    public CityPickerAdapter(Context context, int resource, ArrayList<City> list) {
        super(context, resource, list);

        cities = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        City city = cities.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.city_row, parent, false);
        }

        TextView city_name = (TextView) convertView.findViewById(R.id.city_name);
        city_name.setText(city.getName());

        convertView.findViewById(R.id.city_phone).setVisibility(View.GONE);
        convertView.findViewById(R.id.city_email).setVisibility(View.GONE);

        return convertView;
    }
}
