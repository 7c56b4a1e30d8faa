/*
 * Adapts a list of Country objects for an adapter-backed list, showing one text line per country.
 * getView lets ArrayAdapter inflate or recycle the row, then overwrites the text of the
 * register_country_name view. When type matches either of two language-choice modes in
 * Definitions, seven known country names are swapped for a localized language name; in every other
 * case the country name is shown as is.
 */
package Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import definitions.Definitions;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

import objects.Country;

public class CountryAdapter extends ArrayAdapter<Country> {
    /**
     * Same list handed to the superclass, so a position passed to getView indexes the same item
     * ArrayAdapter counts and recycles rows for.
     */
    private ArrayList<Country> countries;

    /**
     * Display mode compared against Definitions constants in getView; fixed at construction,
     * unboxed from the constructor's Integer argument.
     */
    private int type;

    public CountryAdapter(Context context, int layout, ArrayList<Country> countries, Integer type) {
    	super(context, layout, countries);
        this.countries = countries;
        this.type = type;

    }
        @Override
       public View getView(int position, View convertView, ViewGroup parent) {
          // ArrayAdapter inflates or reuses the constructor's layout and fills it with the item's
          // toString(); the text set below replaces that.
          View view = super.getView(position, convertView, parent);
          Country country = countries.get(position);

          if (country != null) {
            TextView country_name = (TextView) view.findViewById(R.id.register_country_name);
            // If the row layout has no register_country_name view, the text left by super.getView
            // stays.
            if (country_name != null) {
                String name = country.getName();

                // Types 3 and 4 show the language name for known countries
                switch (type) {
                    // Matching uses the lowercased country name, so "Germany" becomes "germany"
                    // and shows R.string.german, while an unlisted name such as "France" falls to
                    // the default branch and shows the raw name.
                    case Definitions.CHOOSE_USER_LANGUAGE:
                        switch (name.toLowerCase()) {
                            case "greece":
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;
                            case "romania":
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;
                            case "united states":
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;
                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;
                            case "germany":
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;
                            case "spain":
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;
                            case "turkey":
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;
                            default:
                                country_name.setText(name);
                                break;
                        }
                        break;

                    // Same seven-name mapping as the branch above; a country added to one list
                    // must be added to the other or the two modes will differ.
                    case Definitions.CHOOSE_USER_LANGUAGE_ON_LOGIN:
                        switch (name.toLowerCase()) {
                            case "greece":
                                country_name.setText(getContext().getResources().getText(R.string.greek));
                                break;
                            case "romania":
                                country_name.setText(getContext().getResources().getText(R.string.romanian));
                                break;
                            case "united states":
                                country_name.setText(getContext().getResources().getText(R.string.englishUS));
                                break;
                            case "united kingdom":
                                country_name.setText(getContext().getResources().getText(R.string.english));
                                break;
                            case "germany":
                                country_name.setText(getContext().getResources().getText(R.string.german));
                                break;
                            case "spain":
                                country_name.setText(getContext().getResources().getText(R.string.spanish));
                                break;
                            case "turkey":
                                country_name.setText(getContext().getResources().getText(R.string.turkish));
                                break;
                            default:
                                country_name.setText(name);
                                break;
                        }
                        break;

                    // Any other type value shows the country name unchanged.
                    default:
                        country_name.setText(name);
                        break;
                }
            }
          }
          return view;
       }
}
