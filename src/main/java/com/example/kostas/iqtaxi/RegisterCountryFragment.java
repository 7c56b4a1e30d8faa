/*
 * Builds the registration country list by passing Definitions.CHOOSE_COUNTRY_REGISTER both to
 * Country.fetchCountries and to CountryAdapter with its row layout. The chosen country's details
 * leave this fragment only through the static CountrySelected setters, not as a value returned to
 * the activity.
 */
package com.example.kostas.iqtaxi;

import Adapters.CountryAdapter;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import definitions.CountrySelected;
import definitions.Definitions;

import java.util.ArrayList;

import objects.Country;

/**
 * Country list shown during registration. A tap stores the chosen country in CountrySelected and
 * goes back with previous_fragment(). Cancel goes back without changing it.
 */
public class RegisterCountryFragment extends Fragment {

    ListView country_list;
    CountryAdapter country_adapter;
    LogInActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The cast requires the host to be LogInActivity; the reference is used by both buttons to
        // call previous_fragment().
        activity = (LogInActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_register_country, container, false);
        //get Listview
        country_list = (ListView) rootView.findViewById(R.id.register_country_list);

        // The same list object backs the adapter and the click handler, so a click position maps
        // directly to the tapped Country.
        final ArrayList<Country> countries = Country.fetchCountries(getActivity(),Definitions.CHOOSE_COUNTRY_REGISTER);

        country_adapter = new CountryAdapter(getActivity(), R.layout.register_country_row, countries, Definitions.CHOOSE_COUNTRY_REGISTER);
        country_list.setAdapter(country_adapter);

        country_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Country country = countries.get(position);
                
                // The flag and the four values are set before previous_fragment() runs, so they
                // are all in place once this screen is left.
                CountrySelected.setCountry_selected(true);
                // The stored index is a position in this fetched list and is meaningful only for
                // that list order.
                CountrySelected.setCountry_index(position);
                CountrySelected.setCountry_phone(country.getPhone());
                CountrySelected.setCountry_name(country.getName());
                CountrySelected.setCountry_iso2(country.getIso2());
                Log.e("IQTaxi", "Country Selected");
                activity.previous_fragment();
            }
        });

        Button cancel_button = (Button) rootView.findViewById(R.id.register_country_cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("IQTaxi", "Click Cancel Register Flag");
                activity.previous_fragment();
            }
        });



        return rootView;
    }
}
