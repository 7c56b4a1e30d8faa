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
 * One row per city (taxi centre) loaded from the server, showing its name, phone and email.
 */
public class CitiesAdapter extends ArrayAdapter<City> {
    private ArrayList<City> cities;

    public CitiesAdapter(Context context, int resource, ArrayList<City> list) {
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
        TextView city_phone = (TextView) convertView.findViewById(R.id.city_phone);
        TextView city_email = (TextView) convertView.findViewById(R.id.city_email);

        // Every text is set on each call, so a recycled row never keeps another city's details.
        city_name.setText(city.getName());
        city_phone.setText(city.getPhone());
        city_email.setText(city.getEmail());

        return convertView;
    }
}
