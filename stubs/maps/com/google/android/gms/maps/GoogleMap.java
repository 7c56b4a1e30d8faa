// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap), used because the real library
// can't be had here. It draws nothing: it keeps markers, polylines, the camera position and the map
// type, and calls the listeners the app sets. Everything runs on the main looper, as with the real
// map. The my-location layer reads the device's location through LocationManager.
// Not in the real library, for tests: getMarkers, getPolylines, performMarkerClick,
// performMapClick, performInfoWindowClick; showInfoWindow/removeMarker are called by Marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings ui_settings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int map_type = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean loaded;
    private boolean my_location_enabled;

    private OnMapLoadedCallback map_loaded_callback;
    private OnMyLocationChangeListener my_location_listener;
    private OnCameraChangeListener camera_change_listener;
    private OnMarkerClickListener marker_click_listener;
    private OnMapClickListener map_click_listener;
    private InfoWindowAdapter info_window_adapter;
    private OnInfoWindowClickListener info_window_click_listener;

    private Runnable pending_animation;
    private CancelableCallback pending_callback;
    private Marker info_window_marker;
    private View info_window_view;
    private LocationManager location_manager;
    private LocationListener location_listener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public int getMapType() {
        return map_type;
    }

    public void setMapType(int type) {
        map_type = type;
    }

    public UiSettings getUiSettings() {
        return ui_settings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The camera arrives on the next turn of the main looper; a newer move cancels this one. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        if (pending_animation != null) {
            handler.removeCallbacks(pending_animation);
            CancelableCallback cancelled = pending_callback;
            pending_animation = null;
            pending_callback = null;
            if (cancelled != null)
                cancelled.onCancel();
        }
        final CameraPosition target = update.move.apply(camera, width(), height());
        pending_callback = callback;
        pending_animation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = pending_callback;
                pending_animation = null;
                pending_callback = null;
                camera = target;
                if (camera_change_listener != null)
                    camera_change_listener.onCameraChange(target);
                if (finished != null)
                    finished.onFinish();
            }
        };
        handler.post(pending_animation);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hide_info_window();
    }

    /** The snapshot is a blank bitmap the size of the map. */
    public void snapshot(final SnapshotReadyCallback callback) {
        int width = width() > 0 ? width() : Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = height() > 0 ? height() : Resources.getSystem().getDisplayMetrics().heightPixels;
        final Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(snapshot);
            }
        });
    }

    /**
     * The stub doesn't check the location permission, unlike the real map, which throws a
     * SecurityException when neither fine nor coarse location has been granted. The real layer
     * also works without a listener, but this stub reads the location only once the map has loaded
     * and a my-location listener is set.
     */
    public void setMyLocationEnabled(boolean enabled) {
        my_location_enabled = enabled;
        if (enabled)
            post_start_my_location();
        else
            stop_my_location();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        my_location_listener = listener;
        post_start_my_location();
    }

    /** Called once the map has loaded; if it already has, on the next turn of the looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        map_loaded_callback = callback;
        if (loaded)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fire_map_loaded();
                }
            });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        camera_change_listener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        marker_click_listener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        map_click_listener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        info_window_adapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        info_window_click_listener = listener;
    }

    // ---- not in the real library ----

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** A tap on a marker: unless the listener consumes it, the camera centres on it and its info window opens. */
    public void performMarkerClick(Marker marker) {
        if (marker_click_listener != null && marker_click_listener.onMarkerClick(marker))
            return;
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the map away from markers; it closes the open info window. */
    public void performMapClick(LatLng point) {
        hide_info_window();
        if (map_click_listener != null)
            map_click_listener.onMapClick(point);
    }

    /** A tap on the info window (clicking the shown info window view does the same). */
    public void performInfoWindowClick(Marker marker) {
        if (info_window_click_listener != null)
            info_window_click_listener.onInfoWindowClick(marker);
    }

    /** Marker.showInfoWindow(): the adapter's view is put above the marker's icon, centred on its point. */
    public void showInfoWindow(final Marker marker, int icon_height) {
        hide_info_window();
        View view = null;
        if (info_window_adapter != null) {
            view = info_window_adapter.getInfoWindow(marker);
            if (view == null)
                view = info_window_adapter.getInfoContents(marker);
        }
        info_window_marker = marker;
        info_window_view = view;
        ViewGroup map_view = (ViewGroup) fragment.getView();
        // When there is no adapter, or the adapter gives null from both methods, the stub shows no
        // window. The real map then draws its default window with the marker's title and snippet.
        // The adapter's view is also added live to the layout, whereas the real map draws it as a
        // picture, so the view's own buttons get no separate clicks there.
        if (view != null && map_view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performInfoWindowClick(marker);
                }
            });
            Point point = getProjection().toScreenLocation(marker.getPosition());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.leftMargin = point.x - width() / 2;
            params.bottomMargin = height() - (point.y - icon_height);
            map_view.addView(view, params);
        }
    }

    /** Marker.remove(). */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == info_window_marker)
            hide_info_window();
    }

    // ---- MapFragment's lifecycle ----

    /** MapFragment resumed: the map counts as loaded once its view has been laid out. */
    void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fragment.getView() == null || fragment.getView().getWidth() == 0) {
                    handler.postDelayed(this, 50);
                    return;
                }
                loaded = true;
                fire_map_loaded();
                start_my_location();
            }
        });
    }

    void stop() {
        stop_my_location();
    }

    private void fire_map_loaded() {
        OnMapLoadedCallback callback = map_loaded_callback;
        map_loaded_callback = null;
        if (callback != null)
            callback.onMapLoaded();
    }

    private void hide_info_window() {
        if (info_window_view != null && info_window_view.getParent() != null)
            ((ViewGroup) info_window_view.getParent()).removeView(info_window_view);
        info_window_marker = null;
        info_window_view = null;
    }

    private void post_start_my_location() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                start_my_location();
            }
        });
    }

    /** The my-location layer: the last known location first, then every update. */
    private void start_my_location() {
        if (!loaded || !my_location_enabled || my_location_listener == null || location_listener != null
                || fragment.getActivity() == null)
            return;
        location_manager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        location_listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (my_location_listener != null)
                    my_location_listener.onMyLocationChange(location);
            }
        };
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (location_manager.getAllProviders().contains(provider))
                location_manager.requestLocationUpdates(provider, 0, 0, location_listener, Looper.getMainLooper());
        }
        Location last = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null)
            last = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (last != null)
            location_listener.onLocationChanged(last);
    }

    private void stop_my_location() {
        if (location_listener != null)
            location_manager.removeUpdates(location_listener);
        location_listener = null;
    }

    private int width() {
        return fragment.getView() == null ? 0 : fragment.getView().getWidth();
    }

    private int height() {
        return fragment.getView() == null ? 0 : fragment.getView().getHeight();
    }
}
