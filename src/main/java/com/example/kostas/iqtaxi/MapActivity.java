package com.example.kostas.iqtaxi;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

import definitions.LanguageHandler;

/**
 * Main screen: the map (MapContainerFragment, tag "map_container_fragment") with the side menu
 * (NavigationDrawerFragment) over it. An intent of type "campaigns_list" (the won-points
 * notification) also opens the campaigns list.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHandler.changeAppLanguage(savedInstanceState, this);
        setContentView(R.layout.activity_map);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.map_activity_map_container, new MapContainerFragment(), "map_container_fragment")
                    .add(R.id.map_activity_side_bar_container, new NavigationDrawerFragment(), "navigation_drawer_fragment")
                    .commit();
            show_campaigns_list_if_asked(getIntent());
        }
    }

    // The notification intent has SINGLE_TOP, so a running map screen gets it here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show_campaigns_list_if_asked(intent);
    }

    // With the side menu open, back works as the menu's home button.
    @Override
    public void onBackPressed() {
        if (NavigationDrawerFragment.is_side_bar_open()) {
            NavigationDrawerFragment.home_pressed();
        } else {
            super.onBackPressed();
        }
    }

    private void show_campaigns_list_if_asked(Intent intent) {
        if (intent != null && "campaigns_list".equals(intent.getType())) {
            CampaignsListDialogFragment campaigns_list_fragmnet = new CampaignsListDialogFragment();
            campaigns_list_fragmnet.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
            campaigns_list_fragmnet.show(getFragmentManager(), "campaigns_list_dialog_fragment");
        }
    }
}
