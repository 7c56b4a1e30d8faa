package com.example.kostas.iqtaxi;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The side menu, a plain view over the map that is shown or hidden. Its header has the home
 * button (closes the menu, or goes back from an open section) and the information tab (icon and
 * title of the open section, set by SideMenuFragment). SideMenuFragment fills
 * side_bar_menu_container, and its sections replace it on the back stack.
 */
public class NavigationDrawerFragment extends Fragment {

    public static View side_bar_information_tab;
    public static View side_bar_home;
    // While false (an account update is running) the home button ignores taps.
    public static boolean enabled_menu_button = true;

    static View side_bar;
    // While locked (a call is running) the menu stays closed.
    static boolean locked = false;
    static FragmentManager fragment_manager;

    public NavigationDrawerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        side_bar = rootView;
        side_bar_information_tab = rootView.findViewById(R.id.side_bar_information_tab);
        side_bar_home = rootView.findViewById(R.id.side_bar_home);
        fragment_manager = getFragmentManager();

        side_bar_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home_pressed();
            }
        });

        restore_home();
        side_bar.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu goes into the activity's FragmentManager, the one its sections and dialogs use.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.side_bar_menu_container, new SideMenuFragment())
                    .commit();
        }
    }

    /**
     * Opens the menu when it is closed and not locked, closes it when it is open.
     */
    public static void change_visibility_side_bar() {
        if (side_bar == null) {
            return;
        }
        if (side_bar.getVisibility() == View.VISIBLE) {
            side_bar.setVisibility(View.GONE);
        } else if (!locked) {
            side_bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 1 closes the menu and keeps it closed, 0 lets it open again.
     */
    public static void lock_unlock(int lock) {
        locked = (lock == 1);
        if (locked && side_bar != null) {
            side_bar.setVisibility(View.GONE);
        }
    }

    public static boolean is_side_bar_open() {
        return side_bar != null && side_bar.getVisibility() == View.VISIBLE;
    }

    /**
     * Home button: goes back from an open section to the menu, or closes the menu.
     */
    public static void home_pressed() {
        if (!enabled_menu_button) {
            return;
        }
        if (fragment_manager != null && fragment_manager.getBackStackEntryCount() > 0) {
            fragment_manager.popBackStack();
            restore_home();
        } else {
            change_visibility_side_bar();
        }
    }

    // Undoes what SideMenuFragment sets when a section opens.
    static void restore_home() {
        side_bar_information_tab.setVisibility(View.GONE);
        ((ImageView) side_bar_home.findViewById(R.id.side_bar_home_image)).setImageResource(R.drawable.iq_white);
        ((TextView) side_bar_home.findViewById(R.id.side_bar_home_text)).setText(R.string.side_bar_home_label);
    }
}
