/*
 * Builds the invite dialog. It takes the share text and title from the server settings in the
 * default language, or from the arguments when opened from a campaign, and adds the user's promo
 * code line when there is one. It then lists every activity that accepts a plain-text ACTION_SEND.
 * Tapping a row sends a copy of that intent, aimed at the chosen activity, and dismisses the
 * dialog; the close button only dismisses. share_apps feeds both the adapter and the click
 * listener, so a list position points to the same entry in each.
 */
package com.example.kostas.iqtaxi;

import Adapters.ShareAdapter;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Invite friends (campaigns on): lists the apps that can send text and sends the share text of
 * the server settings (or of the campaign it was opened from), with the user's promo code, to the
 * chosen one.
 */
public class ShareInviteDialogFragment extends DialogFragment {

    ListView share_list;
    /**
     * Filled once in onCreateView and read by the click listener by position, so its order must
     * stay the order given to the adapter.
     */
    ArrayList<ResolveInfo> share_apps;

    public ShareInviteDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_share_invite, container, false);

        String language = ServerSettingHandler.defaultLanguage(getActivity());
        // Index 0 picks the first entry of the settings' "share" array. A missing entry or missing
        // text gives "" (see ServerSettingHandler.localized).
        String invite_text = ServerSettingHandler.share_link(getActivity(), 0, language);
        String title = ServerSettingHandler.share_title(getActivity(), 0, language);
        // Opened from a campaign: the campaign's texts instead.
        if (getArguments() != null) {
            // The default argument keeps the settings text when a key is absent, so a campaign may
            // override only one of the two texts.
            invite_text = getArguments().getString("share_text", invite_text);
            title = getArguments().getString("share_title", title);
        }
        // Copied into a final local so the anonymous click listener can read it.
        final String invite_title = title;

        TextView code_text = (TextView) rootView.findViewById(R.id.share_invite_code);
        String promo_code = UserProfileHandler.promoCode(getActivity());
        if (promo_code != null && !promo_code.isEmpty()) {
            // Locale.US fixes the formatting locale, so the line does not change with the device
            // locale.
            String code_line = String.format(Locale.US, getString(R.string.share_invite_code), promo_code);
            code_text.setText(code_line);
            // The code line is shown on screen and also appended to the sent text after a newline.
            invite_text = invite_text + "\n" + code_line;
        } else {
            code_text.setVisibility(View.GONE);
        }
        final String share_text = invite_text;

        final Intent send_intent = new Intent(Intent.ACTION_SEND);
        send_intent.setType("text/plain");
        // Copied into the list shared by the adapter and the listener; when no app accepts plain
        // text, the list is simply empty.
        share_apps = new ArrayList<>(getActivity().getPackageManager().queryIntentActivities(send_intent, 0));

        share_list = (ListView) rootView.findViewById(R.id.share_invite_list);
        share_list.setAdapter(new ShareAdapter(getActivity(), R.layout.share_row, share_apps));
        share_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ResolveInfo app = share_apps.get(position);
                // Copying send_intent keeps its ACTION_SEND action and text/plain type.
                // setClassName makes it explicit, so the chosen app opens without a chooser.
                Intent intent = new Intent(send_intent);
                intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                intent.putExtra(Intent.EXTRA_TITLE, invite_title);
                // The title goes into both EXTRA_TITLE and EXTRA_SUBJECT; which one a receiving
                // app shows depends on that app.
                intent.putExtra(Intent.EXTRA_SUBJECT, invite_title);
                getActivity().startActivity(intent);
                // Dismissed only after startActivity, so the dialog's activity is still attached
                // when the intent is sent.
                getDialog().dismiss();
            }
        });

        Button close_button = (Button) rootView.findViewById(R.id.share_invite_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }
}
