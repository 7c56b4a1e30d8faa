// Stand-in for Google Maps (com.google.android.gms.maps.MapFragment), used because the real
// library can't be had here. It draws no map; its view only holds the controls the app looks up
// (ids 1 and 2) and the info window the app's adapter supplies.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** The map exists from the start, before this fragment has a view. */
    public GoogleMap getMap() {
        if (map == null)
            map = new GoogleMap(this);
        return map;
    }

    /**
     * A FrameLayout (the map) holding a RelativeLayout of controls: view 1 (zoom controls) and
     * view 2 (the my-location button, at the top right like the real one).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout map_view = new FrameLayout(context);
        RelativeLayout controls = new RelativeLayout(context);

        View zoom_controls = new View(context);
        zoom_controls.setId(1);
        RelativeLayout.LayoutParams zoom_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoom_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoom_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(zoom_controls, zoom_params);

        ImageView my_location_button = new ImageView(context);
        my_location_button.setId(2);
        RelativeLayout.LayoutParams button_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        button_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(my_location_button, button_params);

        map_view.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return map_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMap().start();
    }

    @Override
    public void onPause() {
        getMap().stop();
        super.onPause();
    }
}
