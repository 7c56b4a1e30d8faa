/*
 * Robolectric tests that launch the app, log in and check the map screen as a user sees it: the
 * vehicle-type bar, the nearby taxi markers and their fading, the wait estimate, the address
 * search, the GPS prompt, the side menu and how the screen copes when replies fail.
 * Device.prepare() runs before each test and Device.drain() after it. openMapScreen fills the
 * shared screen and map fields that every helper reads, so it must come first in any test that
 * uses them. Time moves only through Device.settle, and poll() waits out one refresh of the nearby
 * list. server() reads or changes the local server's state with the user's token, and expected
 * values are computed from its replies.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import definitions.UserProfileHandler;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import misc.VehtypeMask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import start.Device;
import taxiserver.TaxiServer;

/** The map screen before a call, run from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Paired with Device.prepare() in device(), so each test ends the same way however it fails.
     */
    @After
    public void drain() {
        Device.drain();
    }

    /**
     * Set by openMapScreen, or directly in the GPS test; poll, text, typeIcon and server all read
     * it, so they fail if it is still null.
     */
    private Activity screen;
    /**
     * The GoogleMap of the screen's map fragment, set only by openMapScreen; marker and camera
     * checks read it.
     */
    private GoogleMap map;

    @Before
    public void device() {
        // The device's place set here is the centre used in the micro-degree queries below.
        Device.prepare();
    }

    // ---------------------------------------------------------------- what a user does

    @Test
    public void mapScreenShowsTypesNearbyTaxisAndEstimate() throws Exception {
        openMapScreen();
        LinearLayout cars = screen.findViewById(R.id.carsAllLinear);
        // The server offers three vehicle types, and the bar lists them in the server's order.
        assertEquals(3, cars.getChildCount());
        String[] names = {"Taxi", "Estate", "Minibus"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) cars.getChildAt(i).findViewById(R.id.car_type_name)).getText().toString());
            assertNotNull("icon from the server", ((ImageView) cars.getChildAt(i).findViewById(R.id.car_image)).getDrawable());
        }
        // In micro-degrees the device's place (Device.prepare) is posX=33373600, posY=35167600.
        // Someone's call takes the two taxis nearest the user; the next poll shows them faded.
        assertTrue(server("tp=sc&gx=33373600&gy=35167600&tn=2&vt=-1").startsWith("OK"));
        poll();
        // The same nearby request the app polls with, so the taxi list and masks here are what the
        // app was given.
        JSONArray taxis = new JSONObject(server("tp=near_json&posX=33373600&posY=35167600&vehType=-1")).getJSONArray("taxis");
        Map<String, Float> shown = taxiMarkers();
        // taxiMarkers leaves out the centre pin's marker, which has no snippet, so one marker per
        // reported taxi remains.
        assertEquals(taxis.length(), shown.size());
        int busy = 0;
        for (int i = 0; i < taxis.length(); i++) {
            JSONObject t = taxis.getJSONObject(i);
            // Summing the masks counts busy taxis only while each mask is 0 or 1; a sum of 2
            // matches the two taxis taken by the call.
            busy += t.getInt("mask");
            // Free taxis (mask 0) are drawn at full alpha and the others at 0.3; the 0.001 delta
            // allows for float rounding.
            assertEquals(t.getString("taxino"), t.getInt("mask") == 0 ? 1.0f : 0.3f, shown.get(t.getString("taxino")), 0.001);
        }
        assertEquals(2, busy);
        // The bubble must match expectedMinutes computed from the same reply, so the rule for
        // rounding is checked and not just a fixed number.
        assertEquals(expectedMinutes(taxis), text(R.id.est_min_num));
        int[] bubble = new int[2], pin = new int[2];
        screen.findViewById(R.id.est_min_num).getLocationOnScreen(bubble);
        screen.findViewById(R.id.iq_marker).getLocationOnScreen(pin);
        // Screen coordinates grow downward, so the bubble's top y plus its height must not pass
        // the pin's top y.
        assertTrue("the estimate shows above the pin", bubble[1] + screen.findViewById(R.id.est_min_num).getHeight() <= pin[1]);

        // With the server down the next poll gets no reply, so the problem text shows with an
        // animation that repeats without end.
        TaxiServer.stop();
        poll();
        View problem = screen.findViewById(R.id.loading_problem_text);
        assertEquals(View.VISIBLE, problem.getVisibility());
        Animation pulse = problem.getAnimation();
        assertNotNull(pulse);
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        // One good poll after the restart hides the text again and removes the animation, not just
        // its visibility.
        TaxiServer.start();
        poll();
        assertEquals(View.INVISIBLE, problem.getVisibility());
        assertNull(problem.getAnimation());
    }

    @Test
    @Config(qualifiers = "w240dp") // a narrow phone: the three types don't fit in the bar
    public void choosingAVehicleTypeFiltersTheTaxis() throws Exception {
        openMapScreen();
        View bar = screen.findViewById(R.id.bottom_bar_cars), filter = screen.findViewById(R.id.bottom_bar_filter);
        View strip = screen.findViewById(R.id.type_selected_linear);
        // The bar starts hidden; the filter button opens it, and settle(500) lets the change
        // finish before the check.
        assertEquals(View.INVISIBLE, bar.getVisibility());
        filter.performClick();
        Device.settle(500);
        assertEquals(View.VISIBLE, bar.getVisibility());

        HorizontalScrollView scroller = screen.findViewById(R.id.carsScroll);
        // The arrows only scroll because the narrow width makes the three types overflow; right
        // moves past 0 and left returns exactly to 0.
        screen.findViewById(R.id.bottom_bar_cars_right).performClick();
        assertTrue(scroller.getScrollX() > 0);
        screen.findViewById(R.id.bottom_bar_cars_left).performClick();
        assertEquals(0, scroller.getScrollX());

        LinearLayout cars = screen.findViewById(R.id.carsAllLinear);
        cars.getChildAt(1).performClick(); // Estate, type 2
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Estate", ((TextView) screen.findViewById(R.id.type_selected_string)).getText().toString());
        // While a type is chosen the strip names it and the filter button is hidden.
        assertEquals(View.INVISIBLE, filter.getVisibility());
        poll();
        // typeIcon compares resource ids, so any icon loaded for the type differs from the
        // veh_type_any drawable.
        assertTrue(typeIcon() != R.drawable.veh_type_any); // the type's icon from the server
        // Only taxis 201 and 202 are reported for type 2; the TreeMap keeps the key order stable
        // for the string comparison.
        assertEquals("[201, 202]", taxiMarkers().keySet().toString());

        strip.performClick(); // the strip closes the bar, and opens it again
        Device.settle(500);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        strip.performClick();
        Device.settle(500);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Tapping the chosen type again clears the choice: the strip hides, the filter returns,
        // the icon goes back to "any" and the next poll brings all 8 taxis.
        cars.getChildAt(1).performClick(); // tapped again: no type chosen
        assertEquals(View.INVISIBLE, strip.getVisibility());
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(R.drawable.veh_type_any, typeIcon());
        poll();
        assertEquals(8, taxiMarkers().size());
    }

    @Test
    public void pickUpAddressFollowsTheMapAndTheSearch() throws Exception {
        openMapScreen();
        EditText search = screen.findViewById(R.id.map_search);
        // The nearest entry of stubs/geocoder/places.txt to the device's location.
        assertEquals("Makariou III Avenue 30 Nicosia", search.getText().toString());
        // settle(1500) covers the delayed address lookup that runs after the camera stops, after
        // which the search field shows the nearest entry to the new centre.
        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(35.1610, 33.3350)));
        Device.settle(1500);
        assertEquals("Nikiforou Foka 12 Engomi", search.getText().toString());

        // IME_ACTION_GO runs the search; "nicosia" matches six entries and the fourth is picked
        // below.
        search.setText("nicosia");
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        ListView results = screen.findViewById(R.id.searchResulsListView);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(6, results.getAdapter().getCount());
        assertEquals("Mouseiou 1 Nicosia", results.getAdapter().getItem(3));
        // Picking a result hides the list (GONE) and moves the camera to that entry's coordinates,
        // compared to within 1e-6 degrees.
        shadowOf(results).performItemClick(3);
        Device.settle(1500);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(35.1717, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(33.3558, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals("Mouseiou 1 Nicosia", search.getText().toString());

        // The same button toggles between satellite and normal map types.
        screen.findViewById(R.id.change_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        screen.findViewById(R.id.change_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void gpsOffAsksToOpenLocationSettings() {
        // The GPS provider is turned off through the shadow before launch, so the prompt appears
        // as the map screen opens after login.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen = Device.login(Device.launch());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(screen.getString(R.string.disabled_gps), shadowOf(prompt).getMessage().toString());
        // The positive button must start an activity with the location-source settings action;
        // settle(200) lets it run.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(200);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void sideMenuOpensSectionsAndGoesBack() {
        openMapScreen();
        // The drawer fragment is found by tag, and bottom_bar_show toggles its view between GONE
        // and VISIBLE.
        View menu = screen.getFragmentManager().findFragmentByTag("navigation_drawer_fragment").getView();
        assertEquals(View.GONE, menu.getVisibility());
        screen.findViewById(R.id.bottom_bar_show).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        // Opening Settings shows the information tab with its title, relabels Home as Back and
        // takes the settings row out of the view tree, so findViewById returns null.
        screen.findViewById(R.id.side_bar_settings).performClick();
        Device.settle(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.side_bar_information_tab).getVisibility());
        assertEquals("Settings", text(R.id.side_bar_information_text));
        assertEquals("Back", text(R.id.side_bar_home_text));
        assertNull(screen.findViewById(R.id.side_bar_settings));

        // Back closes the section and restores the rows and the Home label, while the menu itself
        // stays open.
        screen.findViewById(R.id.side_bar_home).performClick();
        Device.settle(500);
        assertEquals(View.GONE, screen.findViewById(R.id.side_bar_information_tab).getVisibility());
        assertEquals("Home", text(R.id.side_bar_home_text));
        assertNotNull(screen.findViewById(R.id.side_bar_settings));
        assertEquals(View.VISIBLE, menu.getVisibility());

        screen.findViewById(R.id.bottom_bar_show).performClick();
        assertEquals(View.GONE, menu.getVisibility());
    }

    // ---------------------------------------------------------------- edge cases

    @Test
    public void aCallLocksTheSideMenuUntilItEnds() {
        openMapScreen();
        // The taxi button opens the call dialog; the first confirm goes to the summary, the second
        // places the call, and settle(3000) waits for it to be placed.
        screen.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(1000);
        View call = ((DialogFragment) screen.getFragmentManager().findFragmentByTag("call_taxi_dialog_fragment"))
                .getDialog().getWindow().getDecorView();
        call.findViewById(R.id.call_taxi_confirm).performClick(); // to the summary
        Device.settle(1000);
        call.findViewById(R.id.call_taxi_confirm).performClick(); // place the call
        Device.settle(3000);
        View menu_button = screen.findViewById(R.id.bottom_bar_show);
        // During a call the menu button is hidden, and even the static toggle does not open the
        // side bar.
        assertEquals(View.INVISIBLE, menu_button.getVisibility());
        NavigationDrawerFragment.change_visibility_side_bar();
        assertFalse(NavigationDrawerFragment.is_side_bar_open());

        // Cancelling the call and confirming the alert ends it; after that the menu button shows
        // again and opens the side bar.
        screen.findViewById(R.id.call_results_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(1500);
        assertEquals(View.VISIBLE, menu_button.getVisibility());
        menu_button.performClick();
        assertTrue(NavigationDrawerFragment.is_side_bar_open());
    }

    @Test
    public void onlyFreeTaxisGiveAnEstimate() throws Exception {
        // The state is the low byte of the mask (0 free); the bits above it don't make a taxi busy.
        assertEquals(0, (int) VehtypeMask.parseState(0x200));
        // 0x201 has state 1 in its low byte, so that taxi counts as busy.
        assertEquals(1, (int) VehtypeMask.parseState(0x201));
        openMapScreen();
        // 600 m north of taxi 101, the nearest: 90 s away, which is under two minutes and counts up.
        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(35.1779, 33.3617)));
        Device.settle(1000);
        poll();
        // From the new centre the nearest free taxi is 90 s away: 90 / 60 = 1.5, under two
        // minutes, so ceil gives "2".
        JSONArray taxis = new JSONObject(server("tp=near_json&posX=33361700&posY=35177900&vehType=-1")).getJSONArray("taxis");
        assertEquals("2", expectedMinutes(taxis));
        assertEquals("2", text(R.id.est_min_num));

        // Calls take every taxi around: all are faded and the bubble says there is none.
        assertTrue(server("tp=sc&gx=33361700&gy=35177900&tn=8&vt=-1").startsWith("OK"));
        poll();
        assertEquals(8, taxiMarkers().size());
        for (float alpha : taxiMarkers().values()) assertEquals(0.3f, alpha, 0.001);
        assertEquals(screen.getString(R.string.no_taxis_found), text(R.id.est_time_title));
    }

    @Test
    public void choosingAnotherTypeMovesTheSelection() {
        openMapScreen();
        screen.findViewById(R.id.bottom_bar_filter).performClick();
        Device.settle(500);
        LinearLayout cars = screen.findViewById(R.id.carsAllLinear);
        cars.getChildAt(1).performClick();
        cars.getChildAt(2).performClick(); // Minibus, type 3
        assertEquals("Minibus", text(R.id.type_selected_string));
        // After a switch, the type left behind is dimmed to alpha 0.5 and the chosen one is at
        // 1.0.
        assertEquals(0.5f, cars.getChildAt(1).findViewById(R.id.car_image).getAlpha(), 0.001);
        assertEquals(1.0f, cars.getChildAt(2).findViewById(R.id.car_image).getAlpha(), 0.001);
        poll();
        // Only the type 3 taxis, 301 and 302, are shown after the next poll.
        assertEquals("[301, 302]", taxiMarkers().keySet().toString());
    }

    @Test
    public void problemTextOnlyWhenTheReplyCantBeRead() throws Exception {
        openMapScreen();
        View problem = screen.findViewById(R.id.loading_problem_text);
        // The server no longer knows the session: a reply, not a connection problem; the taxis go.
        JSONObject profile = UserProfileHandler.user_profile(screen);
        // A changed token is stored, so the app's next poll carries a session the server does not
        // know.
        UserProfileHandler.save_user_profile(screen, profile.put("token", "ended"));
        poll();
        // That refusal is a readable reply: the problem text stays hidden and all taxi markers are
        // removed.
        assertEquals(View.INVISIBLE, problem.getVisibility());
        assertEquals(0, taxiMarkers().size());

        // A server that answers OK without the taxis: the reply can't be read.
        try (AutoCloseable broken = Device.serve(new String[] {"{\"Result\":\"OK\"}"})) {
            poll();
            assertEquals(View.VISIBLE, problem.getVisibility());
        }
    }

    @Test
    public void taxisReportedWithoutRouteTimeOrPosition() throws Exception {
        openMapScreen();
        // The server leaves out a taxi's optional fields: its route (poly), the time of its fix
        // (linuxTime), or gives a position that is not valid.
        JSONObject reply = new JSONObject(server("tp=near_json&posX=33373600&posY=35167600&vehType=-1"));
        JSONArray taxis = reply.getJSONArray("taxis");
        // a and b are the first two taxis of a real reply; only a loses its poly and linuxTime
        // fields.
        JSONObject a = taxis.getJSONObject(0), b = taxis.getJSONObject(1);
        a.remove("poly");
        a.remove("linuxTime");
        // A one-element array handed to Device.serve; replacing answer[0] changes what the later
        // polls receive.
        String[] answer = {reply.toString()};
        try (AutoCloseable server = Device.serve(answer)) {
            poll(); // a, on the map, now comes without route and time
            poll();
            assertNotNull(marker(a));
            // Index 1 is removed before index 0; in the other order b would move to index 0 and
            // remove(1) would drop a third taxi.
            taxis.remove(1);
            taxis.remove(0);
            answer[0] = reply.toString();
            poll(); // a and b are no longer reported
            assertNull(marker(a));
            taxis.put(a);
            // put returns b itself, so b is appended with valid set to false and gets no marker.
            taxis.put(b.put("valid", false));
            answer[0] = reply.toString();
            poll(); // a comes back, b without a position
            // lat is in micro-degrees, so dividing by 1e6 gives the marker's latitude in degrees.
            assertEquals(a.getInt("lat") / 1e6, marker(a).getPosition().latitude, 1e-6);
            assertNull(marker(b));
        }
    }

    @Test
    public void closingTheAppRightAfterMovingTheMap() throws Exception {
        openMapScreen();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches uncaught exceptions from any thread, including background
        // work that ends after the screen closes; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(35.1610, 33.3350)));
            Device.settle(100);
            Device.close(screen);
            // A real sleep, not settle, so background work that waits on real time can reach its
            // end after the close.
            Thread.sleep(1000); // past the address lookup's delay
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        // Comparing with "[]" makes a failure print the caught crashes.
        assertEquals("[]", crashes.toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in; the map loads, centres on the device and the first nearby poll comes back. */
    private void openMapScreen() {
        screen = Device.login(Device.launch());
        // The first poll after this brings the nearby taxis onto the map before any test checks
        // them.
        map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_frame_layout)).getMap();
        poll();
    }

    /** Long enough for one more nearby poll (every refresh_nearby_taxis ms) and its reply. */
    private void poll() {
        // One refresh interval from the resource plus 1000 ms for the request and its reply.
        Device.settle(screen.getResources().getInteger(R.integer.refresh_nearby_taxis) + 1000);
    }

    /** The taxis' markers (the one over the centre pin has no taxi number), by number, with their alpha. */
    private Map<String, Float> taxiMarkers() {
        // TreeMap sorts the taxi numbers as strings, so keySet().toString() gives a fixed order
        // such as "[201, 202]".
        Map<String, Float> shown = new TreeMap<>();
        for (Marker m : map.getMarkers())
            if (m.getSnippet() != null) shown.put(m.getSnippet(), m.getAlpha());
        return shown;
    }

    /**
     * Returns the first marker whose snippet equals the taxi's number, or null; the centre pin's
     * null snippet never matches.
     */
    private Marker marker(JSONObject taxi) throws Exception {
        for (Marker m : map.getMarkers())
            if (taxi.getString("taxino").equals(m.getSnippet())) return m;
        return null;
    }

    private int typeIcon() {
        // The shadow reports the resource id the drawable was built from, so the result can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.just_cub_in_button)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A request to the stand-in server with the user's session, as another of the user's phones sends it. */
    private String server(String query) throws Exception {
        // The token comes from the stored profile, so the server treats this as the same user; the
        // query is appended as given, without encoding.
        URL url = new URL("http://127.0.0.1:8088/Service.aspx?calltype=call&token=" + UserProfileHandler.token(screen) + "&" + query);
        try (InputStream in = url.openStream()) {
            // The whole reply is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The nearest free taxi's estTime (seconds) as whole minutes: counted up under two, down from two, at least one. */
    private static String expectedMinutes(JSONArray taxis) throws Exception {
        // If no taxi is free, seconds stays at Integer.MAX_VALUE and the result is "35791394"; the
        // tests only call this when a free taxi exists.
        int seconds = Integer.MAX_VALUE;
        for (int i = 0; i < taxis.length(); i++)
            if (taxis.getJSONObject(i).getInt("mask") == 0)
                seconds = Math.min(seconds, taxis.getJSONObject(i).getInt("estTime"));
        double minutes = seconds / 60.0;
        // Traces: 90 s is 1.5, so ceil gives 2; 30 s is 0.5, so ceil gives 1; 0 s is 0, raised to
        // 1 by max; 150 s is 2.5, so floor gives 2.
        return String.valueOf((int) Math.max(1, minutes < 2 ? Math.ceil(minutes) : Math.floor(minutes)));
    }
}
