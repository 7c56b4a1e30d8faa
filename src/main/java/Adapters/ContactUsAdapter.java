/*
 * Shows a list of contact entries that all share one kind, chosen by the type given at
 * construction: phone numbers, websites or e-mail addresses, each with its matching icon. Tapping
 * a row opens a chooser for a dialer, browser or mail client with that entry, and starts it only
 * when some installed app can handle the intent.
 */
package Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import definitions.Definitions;

import gr.iqs.iqtaxicyprus.R;

import java.util.ArrayList;

public class ContactUsAdapter extends ArrayAdapter {
    private ArrayList<String> text_array;
    /**
     * One of Definitions.PHONE, WEBSITE or EMAIL, fixed for the whole list; any other value leaves
     * the text and icon unset and makes a tap do nothing.
     */
    private int type;

    public ContactUsAdapter(Context context, int resource, ArrayList<String> list, int choice) {
        super(context, resource, list);

        text_array = list;
        type = choice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String text_i = text_array.get(position);

        if (convertView == null) {
            convertView =
                    LayoutInflater.from(getContext()).
                            inflate(R.layout.contact_us_row, parent, false);
        }

        TextView row_text = (TextView) convertView.findViewById(R.id.contact_us_row_text);
        ImageView row_icon = (ImageView) convertView.findViewById(R.id.contact_us_row_photo);

        switch (type) {
            case Definitions.PHONE:
                // If the "text_i" starts with "00" then replace it with a +.
                String shown_text = text_i;

                // Only a leading "00" is rewritten, so "00123" is shown as "+123" while "10023"
                // stays as it is.
                int index = shown_text.indexOf("00");

                if(index == 0) {
                    shown_text = text_i.replaceFirst("00", "+");
                }

                row_text.setText(shown_text);
                row_icon.setImageResource(R.drawable.contact_us_phone_icon_d);

                break;
            case Definitions.WEBSITE:

                row_text.setText(text_i);
                row_icon.setImageResource(R.drawable.contact_us_website_icon_d);

                break;
            case Definitions.EMAIL:

                row_text.setText(text_i);
                row_icon.setImageResource(R.drawable.contact_us_email_icon_d);

                break;
            default:
                //nothing
                break;
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (type){
                    case Definitions.PHONE:
                        Log.e("IQTaxi", "Call: " + text_i);

                        Intent iCall = new Intent();

                        iCall.setAction(Intent.ACTION_DIAL);

                        // The dialer receives the raw entry, not the "+" form shown in the row.
                        iCall.setData(Uri.parse("tel:" + text_i));

                        Intent callIntent = Intent.createChooser(iCall, getContext().getString(R.string.choose_dialer));

                        // resolveActivity is checked on the inner intent; when no app handles it,
                        // the tap is ignored.
                        if (iCall.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(callIntent);
                        }

                        break;
                    case Definitions.WEBSITE:
                        Log.e("IQTaxi", "Website: " + text_i);

                        // The entry is parsed exactly as given, with no scheme added.
                        Intent iWebsite = new Intent(Intent.ACTION_VIEW, Uri.parse(text_i));

                        Intent showWebsite = Intent.createChooser(iWebsite, getContext().getString(R.string.choose_browser));

                        if (iWebsite.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(showWebsite);
                        }

                        break;
                    case Definitions.EMAIL:
                        Log.e("IQTaxi", "Email: " + text_i);

                        // ACTION_SENDTO with a mailto URI limits the targets to apps that handle
                        // mail addresses.
                        Intent iEmail = new Intent(Intent.ACTION_SENDTO);
                        iEmail.setData(Uri.parse("mailto:" + text_i));

                        Intent showMail = Intent.createChooser(iEmail, getContext().getString(R.string.choose_mail_client));

                        if (iEmail.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(showMail);
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        Log.e("IQTaxi", "phone: " + text_i);

        return convertView;
    }
}
