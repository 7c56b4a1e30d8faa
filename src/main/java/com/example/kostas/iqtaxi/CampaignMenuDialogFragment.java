/*
 * Shows a campaign's action menu as a full-screen, borderless dialog whose rows come from the
 * enabled flags of the Campaign passed to newInstance. The Campaign and UserRank travel in the
 * arguments bundle and are read back in onCreateView, which builds the view and then fills the
 * list. onCreateView must find menu_list before fill_menu_with_options runs, because that method
 * sets its adapter. Tapping a row looks up the fragment tagged "campaign_dialog_fragment", calls
 * the matching action on it and dismisses this menu.
 */
package com.example.kostas.iqtaxi;

import Adapters.CampaignMenuAdapter;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Locale;

import objects.Campaign;
import objects.CampaignMenuChoice;
import objects.UserRank;

public class CampaignMenuDialogFragment extends DialogFragment {

    CampaignMenuAdapter menu_adapter;
    private static final String CAMPAIGN_KEY = "campaign_key";
    private static final String USER_RANK_KEY = "user_rank_key";
    private Campaign mCampaign;
    private UserRank mUserRank;
    /**
     * Rows in display order; the menu id, not the position, names the action, so with only info
     * and share enabled position 0 holds id 2 and position 1 holds id 4.
     */
    ArrayList<CampaignMenuChoice> choices;
    ListView menu_list;
    RequestQueue queue_request;
    Button send_button;
    SharedPreferences shared_preferences;
    /**
     * Both objects go into the arguments as Serializable values, which the framework keeps when it
     * recreates the fragment; onCreateView reads them back, so the fragment has to be made here
     * for getArguments() to hold them.
     */
    public static CampaignMenuDialogFragment newInstance(Campaign campaign, UserRank user_rank) {
        CampaignMenuDialogFragment fragment = new CampaignMenuDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(CAMPAIGN_KEY, campaign);
        args.putSerializable(USER_RANK_KEY, user_rank);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so the window is stretched to fill the screen each time the
        // dialog comes back to the foreground.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        choices = new ArrayList<CampaignMenuChoice>();
        mCampaign = (Campaign) getArguments().getSerializable(CAMPAIGN_KEY);
        mUserRank = (UserRank) getArguments().getSerializable(USER_RANK_KEY);
        shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A window feature has to be requested before content is added, which is why this runs
        // before the inflated view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        queue_request = Volley.newRequestQueue(getActivity());
        queue_request.start();
        // responsible for creating the main view of the dialog
        View rootView = inflater.inflate(R.layout.dialog_fragment_campaign_menu, container, false);
        menu_list = (ListView) rootView.findViewById(R.id.campaign_list);
        Button cancel_button = (Button) rootView.findViewById(R.id.campaign_menu_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampaignMenuDialogFragment.this.getDialog().dismiss();
            }
        });

        // Relies on menu_list and mCampaign, both set above in this method.
        fill_menu_with_options();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue made with the view goes with it; the next view makes its own.
        queue_request.stop();
    }

    /**
     * Checks the flags in a fixed order (apply, info, terms, share, invite) and gives each action
     * a fixed id from 1 to 5. If every flag is false the list stays empty. choices is only reset
     * in onCreateView, so a second call here would add each enabled row again.
     */
    public void fill_menu_with_options(){
        // fill menu row with options based on campaign settings
        if(mCampaign.getParticipateEnabled()){
            choices.add(new CampaignMenuChoice(1, getActivity().getString(R.string.Apply_text)));
        }

        if(mCampaign.getInfoEnabled()){
            choices.add(new CampaignMenuChoice(2, getActivity().getString(R.string.info_text)));
        }

        if(mCampaign.getTermsEnabled()){
            choices.add(new CampaignMenuChoice(3, getActivity().getString(R.string.terms_conditions_title)));
        }
        if(mCampaign.getShareEnabled()){
            choices.add(new CampaignMenuChoice(4, getActivity().getString(R.string.share_first)));
        }
        if(mCampaign.getInviteEnabled()){
            choices.add(new CampaignMenuChoice(5, getActivity().getString(R.string.invite_first)));
        }

        // The adapter shares the same choices list, so the click position below indexes the row
        // the user saw.
        menu_adapter = new CampaignMenuAdapter(getActivity(), R.layout.campaign_menu_row, choices);
        menu_list.setAdapter(menu_adapter);
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id and name of the clicked row; for the info row in the example above,
                // position 0 logs id 2.
                Log.e("", String.format(Locale.US, "Clicked menu with id: %d name: %s", choices.get(position).getMenu_id(),choices.get(position).getName()));
                // forward the chosen action to the campaign dialog fragment
                if(choices.get(position).getMenu_id() == 1){
                    // Each branch repeats this lookup, and the cast expects the fragment under
                    // this tag to be a CampaignDialogFragment.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
                    if(campaign_frag !=null){
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.check_before_claim_campaign();
                        // The menu closes only after the action is handed over; when the lookup
                        // finds nothing, the menu stays open and the tap only writes a log line.
                        CampaignMenuDialogFragment.this.getDialog().dismiss();
                    }else {
                        Log.e("", "map_frag is null");
                    }


                }else if(choices.get(position).getMenu_id() == 2){
                    // Id 2 asks the campaign dialog to show its info.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
                    if(campaign_frag !=null){
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.show_campaign_info();
                        CampaignMenuDialogFragment.this.getDialog().dismiss();
                    }else{
                        Log.e("","map_frag is null");
                    }

                }else if(choices.get(position).getMenu_id() == 3){
                    // Id 3 asks the campaign dialog to show its terms.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
                    if(campaign_frag !=null){
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.show_terms_action();
                        CampaignMenuDialogFragment.this.getDialog().dismiss();
                    }else {
                        Log.e("", "map_frag is null");
                    }

                }else if(choices.get(position).getMenu_id() == 4){
                    // Id 4 asks the campaign dialog to share the campaign.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
                    if(campaign_frag !=null){
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.share();
                        CampaignMenuDialogFragment.this.getDialog().dismiss();
                    }else {
                        Log.e("", "map_frag is null");
                    }




                }else if(choices.get(position).getMenu_id() == 5){
                    // Id 5 asks the campaign dialog to send an invite; ids outside 1 to 5 fall
                    // through every branch and do nothing.
                    Fragment campaign_frag = getActivity().getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
                    if(campaign_frag !=null){
                        CampaignDialogFragment df = (CampaignDialogFragment) campaign_frag;
                        df.invite();
                        CampaignMenuDialogFragment.this.getDialog().dismiss();
                    }else {
                        Log.e("", "map_frag is null");
                    }

                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // building the dialog with no edges and an up/down animation
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Border);

        // The animation is set on the window attributes before the dialog is shown, so the dialog
        // slides in on show and out on dismiss.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_up_down_animation;
        return dialog;
    }
}
