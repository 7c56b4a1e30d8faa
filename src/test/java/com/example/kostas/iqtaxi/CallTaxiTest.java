/*
 * Runs whole taxi calls on the map screen against TaxiServer. It covers opening the call dialog,
 * setting taxis, passengers, destination and date, sending, following the coming taxis through
 * polls, and ending with points, payment or cancellation. Every test first calls openMapScreen,
 * which sets the screen and map fields that all helpers read, so no helper may run before it. Time
 * moves only through Device.settle, Device.pass and poll(). Alerts are read through
 * ShadowAlertDialog, and server() queries the server directly with the user's token to check what
 * the app sent.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import definitions.CallUnexpectedKilled;
import definitions.UserProfileHandler;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import start.Device;
import taxiserver.TaxiServer;

/** Calling a taxi from the map screen, end to end, against the stand-in server. The app's screens
 *  (this package, instrumented here) read System.currentTimeMillis from the phone's clock, which
 *  Device.settle and Device.pass move and each test sets to the time of day first; so a test can let
 *  the call's timeout pass without waiting for it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.kostas.iqtaxi")
public class CallTaxiTest {
    /** The device's place (Device.prepare): the pick-up when the map is left on it. */
    private static final LatLng HERE = new LatLng(35.1676, 33.3736);
    /**
     * The address the app shows for the pick-up while the map stays on the device's place; tests
     * compare it with the dialog, the summary and the resume offer.
     */
    private static final String PICK_UP = "Makariou III Avenue 30 Nicosia";
    private Activity screen;
    private GoogleMap map;

    @Before
    public void device() {
        // Sets the phone's wall clock to the real time of day before Device.prepare, so
        // Device.settle and Device.pass move it on from there.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Device.prepare();
    }

    @After
    public void drain() {
        Device.drain();
        // lock_unlock(0) runs after every test, as in AppointmentsTest, so each test ends from the
        // same drawer call.
        NavigationDrawerFragment.lock_unlock(0);
    }

    // ---------------------------------------------------------------- what a user does

    @Test
    public void callFromTheBubbleFollowsTheTaxisToTheEnd() throws Exception {
        // The estimate bubble's number sits inside nested views; the loop climbs to the direct
        // child of the map fragment's view, which is the view clicked to open the call.
        openMapScreen();
        View bubble = screen.findViewById(R.id.est_min_num);
        while (bubble.getParent() != mapView()) bubble = (View) bubble.getParent();
        // The minutes are read before the click so the confirmation summary can be checked against
        // the same estimate.
        String minutes = text(screen.findViewById(R.id.est_min_num));
        bubble.performClick();
        Device.settle(1000);
        View call = dialog("call_taxi_dialog_fragment");
        assertEquals(PICK_UP, text(call.findViewById(R.id.call_taxi_address)));
        // Opening the dialog writes a map preview PNG to the app's files directory, and the
        // dialog's image view shows it.
        assertTrue(new File(screen.getFilesDir(), "iqtaxi_map_preview.png").exists());
        assertNotNull(((ImageView) call.findViewById(R.id.call_taxi_preview_image)).getDrawable());
        call.findViewById(R.id.call_taxi_cars_plus).performClick();
        // One plus on taxis raises both counters from x1 to x2, because passengers may not fall
        // below taxis.
        assertEquals("x2", text(call.findViewById(R.id.call_taxi_cars_num)));
        assertEquals("x2", text(call.findViewById(R.id.call_taxi_persons_num)));
        call.findViewById(R.id.call_taxi_more).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_type_more_linear).getVisibility());
        EditText destination = call.findViewById(R.id.call_taxi_destination);
        destination.setText("University");
        // IME_ACTION_GO makes the app look the typed text up and replace it with the full address
        // the server matched.
        destination.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Panepistimiou 1 Nicosia", destination.getText().toString());
        ((EditText) call.findViewById(R.id.call_taxi_note)).setText("ring twice");
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1500);
        float[] metres = new float[1];
        // The expected cost comes from the server for the straight-line distance from HERE to
        // 35.145, 33.412, in metres rounded to a whole number, the same figure the summary shows.
        Location.distanceBetween(HERE.latitude, HERE.longitude, 35.145, 33.412, metres);
        String cost = server("tp=cost&dist=" + String.format(Locale.US, "%.0f", metres[0]));
        // shown() joins the visible, non-empty texts of the summary, one per line, so hidden or
        // empty fields drop out of the expected text.
        assertEquals("Taxis: 2\nPassengers: 2\nPick-up: " + PICK_UP + "\nDestination: Panepistimiou 1 Nicosia\n"
                + "Notes: ring twice\nThe nearest taxi is about " + minutes + " min away.\nEstimated cost: " + cost + " €\n",
                shown(call.findViewById(R.id.confirm_taxi_request_linear)));
        ((EditText) call.findViewById(R.id.confirm_taxi_pickup_num)).setText("12");
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(3000);
        // While the call runs, the taxi button is disabled, the search bar hidden and the results
        // panel shown with the pick-up.
        assertFalse(screen.findViewById(R.id.bottom_bar_taxi).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.map_search).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_results_container).getVisibility());
        assertEquals("Pick-up: " + PICK_UP, text(screen.findViewById(R.id.call_results_pickup_address)));

        // The first poll fills the results list; rows come newest taxi number first here, 301 then
        // 101.
        poll();
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Taxi: 301 KXG 301 Nissan Leaf", text(rows.get(0).findViewById(R.id.call_res_row_car)));
        assertEquals("Taxi: 101 KXA 101 Toyota Prius", text(rows.get(1).findViewById(R.id.call_res_row_car)));
        List<LatLng> taxis = comingMarkers();
        assertEquals(2, taxis.size());
        // The map carries the pick-up flag as well as both coming taxis, so it has more markers
        // than the taxi count.
        assertTrue("the pick-up flag", map.getMarkers().size() > taxis.size());
        double[] far = distances(rows);
        // At the first poll both taxis are more than 0.1 km away and no arrival notification
        // exists.
        assertTrue(far[0] > 0.1 && far[1] > 0.1);
        assertEquals(0, arrivals().size());

        // Clicking the second row (taxi 101) centres the camera on it; the server's microdegree
        // lat and lng are divided by 1e6 to compare with degrees.
        shadowOf((ListView) screen.findViewById(R.id.call_results_list)).performItemClick(1);
        Device.settle(100);
        JSONObject taxi_101 = taxi("101");
        assertEquals(taxi_101.getInt("lat") / 1e6, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(taxi_101.getInt("lng") / 1e6, map.getCameraPosition().target.longitude, 1e-6);

        poll();
        // One more poll brings both taxis nearer than before; up to ten further polls are allowed
        // for the call to complete.
        double[] nearer = distances(rows());
        assertTrue(nearer[0] < far[0] && nearer[1] < far[1]);
        for (int i = 0; i < 10 && !completed(); i++) poll();
        assertTrue(completed());
        // arrivals() sorts the texts, so the expected list does not depend on which taxi arrived
        // first.
        assertEquals("[Taxi 101 has arrived at the pick-up point., Taxi 301 has arrived at the pick-up point.]",
                arrivals().toString());
        // When the call completes, every row hides its taxi_no view.
        for (View row : rows()) assertEquals(View.INVISIBLE, row.findViewById(R.id.taxi_no).getVisibility());
    }

    @Test
    public void pickUpFarFromThePhoneAsksFirstAndTenKilometresRefuse() {
        openMapScreen();
        // 35.1700 is 0.0024 degrees of latitude north of HERE; at about 111 km per degree that is
        // the 266 m the question reports.
        moveMap(new LatLng(35.1700, 33.3736));
        screen.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(500);
        assertEquals("The pick-up point is 266 m away from your location. Do you want to call a taxi there?", message());
        // Declining leaves no call dialog; the second attempt accepts, so the dialog opens and is
        // then cancelled.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(showing("call_taxi_dialog_fragment"));
        screen.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(500);
        button(DialogInterface.BUTTON_POSITIVE);
        dialog("call_taxi_dialog_fragment").findViewById(R.id.call_taxi_cancel).performClick();
        Device.settle(500);

        // 35.2600 is 0.0924 degrees north of HERE, about 10.3 km, just past the 10 km limit, so
        // the app refuses instead of asking.
        moveMap(new LatLng(35.2600, 33.3736));
        screen.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(500);
        assertEquals("You can call a taxi only for a pick-up point within 10 km of your location.", message());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(showing("call_taxi_dialog_fragment"));
    }

    @Test
    public void cancelButtonCancelsTheWholeCall() throws Exception {
        openMapScreen();
        placeCall(2);
        poll();
        // Shown by the app for server 45 only; this build (server 42) keeps it hidden, so it is clicked in code.
        screen.findViewById(R.id.call_results_cancel).performClick();
        assertEquals("Do you want to cancel all the taxis of this call?", message());
        button(DialogInterface.BUTTON_POSITIVE);
        Device.settle(1500);
        // After cancelling all taxis, the server's latest call reads "cancelled" and the map is
        // back in its idle state.
        assertEquals("cancelled", lastCall().getString("Result"));
        assertIdle();
        // posX and posY are HERE's longitude and latitude times one million; every taxi around the
        // device is back to mask 0, not busy.
        JSONArray around = new JSONObject(server("tp=near_json&posX=33373600&posY=35167600&vehType=-1")).getJSONArray("taxis");
        for (int i = 0; i < around.length(); i++) assertEquals(0, around.getJSONObject(i).getInt("mask"));
    }

    @Test
    public void noTaxiWithinTheTimeoutCancelsAndAsksToRepeat() throws Exception {
        openMapScreen();
        // The second line of the reply is the other call's id, kept so the test can free the taxis
        // later with tp=cc.
        String other = server("tp=sc&gx=33373600&gy=35167600&tn=8&vt=-1").split("\r\n")[1]; // takes every taxi
        placeCall(1);
        assertTrue(MapContainerFragment.loader.isShowing());
        // After 60 s the server already records "no taxi", but the app keeps its loader up until
        // its own timeout.
        Device.pass(60_000);
        assertTrue(MapContainerFragment.loader.isShowing());
        assertEquals("no taxi", lastCall().getString("Result"));
        Device.pass(61_000); // past cancelCallTimeout, 120 s
        assertFalse(MapContainerFragment.loader.isShowing());
        assertEquals("No taxis found", title());
        assertEquals("No taxi accepted your call. Do you want to try again?", message());
        assertEquals("cancelled", lastCall().getString("Result"));

        // The other call is cancelled first, so the repeated call has free taxis and taxi 301
        // accepts it.
        assertTrue(server("tp=cc&CallID=" + other).startsWith("OK"));
        button(DialogInterface.BUTTON_POSITIVE);
        Device.settle(3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_results_container).getVisibility());
        assertEquals("301", lastCall().getString("Result"));
    }

    @Test
    public void oneTaxiCancelledFromItsRowCountsAsDone() throws Exception {
        openMapScreen();
        placeCall(2);
        poll();
        // The second row is taxi 101; cancelling it frees that taxi alone, while 301 stays busy
        // (mask 1).
        rows().get(1).findViewById(R.id.call_res_row_cancel_linear).performClick();
        assertEquals("Do you want to cancel taxi 101?", message());
        button(DialogInterface.BUTTON_POSITIVE);
        Device.settle(1500);
        assertEquals("Call cancelled", title());
        assertEquals(0, taxi("101").getInt("mask"));
        assertEquals(1, taxi("301").getInt("mask"));
        poll();
        List<View> rows = rows();
        // After the next poll, the cancelled taxi's row hides both taxi_no and its cancel button,
        // while taxi 301's row keeps taxi_no.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.taxi_no).getVisibility());
        assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.taxi_no).getVisibility());
        assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.call_res_row_cancel_linear).getVisibility());
        ListView list = screen.findViewById(R.id.call_results_list);
        // Passing the cancelled row as convertView for position 0 checks that the adapter resets
        // visibility, rather than keeping the reused row's hidden state.
        View reused = list.getAdapter().getView(0, rows.get(1), list); // the list hands a ticked row on
        assertEquals(View.VISIBLE, reused.findViewById(R.id.taxi_no).getVisibility());
        for (int i = 0; i < 10 && !completed(); i++) poll();
        assertTrue(completed());
        // Only taxi 301 arrives, since 101 was cancelled.
        assertEquals("[Taxi 301 has arrived at the pick-up point.]", arrivals().toString());
    }

    @Test
    public void messageToTheDriverOfAComingTaxi() {
        openMapScreen();
        placeCall(1);
        poll();
        rows().get(0).findViewById(R.id.call_res_row_msg).performClick();
        Device.settle(500);
        View message = dialog("message_to_driver_dialog");
        assertEquals("Message to taxi 301", text(message.findViewById(R.id.message_to_driver_title)));
        // Sending with an empty text is refused with a toast and leaves the dialog open.
        message.findViewById(R.id.message_to_driver_send).performClick();
        assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
        ((EditText) message.findViewById(R.id.message_to_driver_text)).setText("I am at the blue door");
        message.findViewById(R.id.message_to_driver_send).performClick();
        Device.settle(1500);
        assertEquals("Your message was sent to the driver", ShadowToast.getTextOfLatestToast());
        // A sent message closes the dialog after the server answers.
        assertFalse(showing("message_to_driver_dialog"));
    }

    @Test
    public void callLeftRunningIsOfferedAgainToResumeOrCancel() throws Exception {
        // The default zone is saved here and restored in the finally block, so the change does not
        // reach later tests.
        TimeZone zone = TimeZone.getDefault();
        // An afternoon on the phone's clock, so the offer's hour shows whether it is read in 24 hours.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that puts local time at 13:00: for UTC hour 20, (13 - 20 + 36) % 24 - 12
        // = -7, so GMT-7; for UTC hour 2, (47) % 24 - 12 = 11, so GMT+11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", (13 - hour + 36) % 24 - 12)));
        try {
            openMapScreen();
            View call = openCallDialog();
            EditText destination = call.findViewById(R.id.call_taxi_destination);
            destination.setText("Ledra");
            destination.onEditorAction(EditorInfo.IME_ACTION_GO);
            call.findViewById(R.id.call_taxi_confirm).performClick();
            Device.settle(1000);
            // The second confirm sends the call; the app stores the time it was made, read back
            // through CallUnexpectedKilled.killed_time.
            call.findViewById(R.id.call_taxi_confirm).performClick();
            Device.settle(3000);
            // Formatted in 24 hours, so at 13:xx the offer's text shows whether it was read as 13
            // rather than 01.
            String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(CallUnexpectedKilled.killed_time(screen));

            // The app is killed with the call running; the next start offers to resume it.
            reopenApp();
            assertEquals("Resume request", title());
            assertEquals("You have an unfinished request made on " + date + ": pick-up at " + PICK_UP
                    + ", 1 taxi(s), destination Ledras 100 Nicosia. Do you want to resume it?", message());
            // Resuming brings the results panel back, and a poll shows taxi 301 coming again.
            button(DialogInterface.BUTTON_POSITIVE);
            Device.settle(3000);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.call_results_container).getVisibility());
            poll();
            assertEquals("Taxi: 301 KXG 301 Nissan Leaf", text(rows().get(0).findViewById(R.id.call_res_row_car)));

            // The call is still open, so a second restart offers it again; this time the negative
            // button cancels it on the server.
            reopenApp();
            assertEquals("Resume request", title());
            button(DialogInterface.BUTTON_NEGATIVE);
            Device.settle(1500);
            assertEquals("cancelled", lastCall().getString("Result"));
            assertIdle();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void completedCallClaimsPointsOffersPayAndFinishes() throws Exception {
        openMapScreen();
        placeCall(1);
        // Completion shows the points alert; the campaigns reply then counts 70 points in total
        // for the user.
        for (int i = 0; i < 10 && !completed(); i++) poll();
        assertTrue(completed());
        assertEquals("Congratulations!", title());
        assertEquals("You have won 10 points!", message());
        // A full campaigns URL: server() appends the token to it instead of building a
        // call-service query.
        JSONObject points = new JSONObject(server("http://127.0.0.1:8088/Campains.aspx?tp=get&lang=en_US"));
        assertEquals(70, points.getInt("points_total"));
        Notification won = null;
        // The last notification titled "Congratulations!" is kept; its text repeats the points
        // won.
        for (Notification n : notifications())
            if ("Congratulations!".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) won = n;
        assertEquals("You have won 10 points!", won.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's saved intent targets MapActivity; it is delivered as a new intent to
        // the open screen.
        Intent tap = shadowOf(won.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), tap.getComponent().getClassName());
        new Instrumentation().callActivityOnNewIntent(screen, tap); // single top: the open map screen gets it
        Device.settle(1000);
        // The intent opens the campaigns list dialog, which is dismissed to reach the thanks alert
        // beneath it.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("campaigns_list_dialog_fragment"));
        ((DialogFragment) screen.getFragmentManager().findFragmentByTag("campaigns_list_dialog_fragment")).dismiss();
        // The alert shown after dismissal is kept, so its negative button can close it at the end.
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        Device.settle(300);

        screen.findViewById(R.id.complete_call_pay).performClick();
        Device.settle(500);
        View pay = dialog("pay_dialog");
        RadioGroup tips = pay.findViewById(R.id.pay_tip_radio_group);
        // Four tip options are offered, with 5% selected at first.
        assertEquals("0%\n5%\n10%\n15%\n", shown(tips));
        assertEquals("5%", text(tips.findViewById(tips.getCheckedRadioButtonId())));
        // An empty amount and an amount of 0 are both refused with their own messages before any
        // payment starts.
        pay.findViewById(R.id.pay_pay).performClick();
        assertEquals("Please enter the cost.", message());
        ((EditText) pay.findViewById(R.id.pay_amount)).setText("0");
        pay.findViewById(R.id.pay_pay).performClick();
        assertEquals("Please enter a valid cost.", message());
        for (int i = 0; i < tips.getChildCount(); i++)
            if (text(tips.getChildAt(i)).equals("10%")) tips.getChildAt(i).performClick();
        ((EditText) pay.findViewById(R.id.pay_amount)).setText("12.50");
        pay.findViewById(R.id.pay_pay).performClick();
        // The payment does not complete in this environment, but the app logs the tip it would
        // pay: the 10% option is logged as 0.100000.
        assertEquals("The payment was not completed.", message());
        String tipPaid = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) if (log.msg.startsWith("tip: ")) tipPaid = log.msg;
        assertEquals("tip: 0.100000", tipPaid);
        // Closes the failure alert, the pay dialog and the thanks alert in that order.
        button(DialogInterface.BUTTON_NEGATIVE);
        pay.findViewById(R.id.pay_cancel).performClick();
        thanks.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle(300);

        // Finish clears the completed call and returns the map to idle.
        screen.findViewById(R.id.complete_call_finish).performClick();
        Device.settle(500);
        assertIdle();
    }

    @Test
    public void scheduleSendsTheAppointmentAndWritesTheCalendar() throws Exception {
        // Registers DeviceCalendar for the calendar authority; its onCreate clears the events left
        // from earlier tests.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        openMapScreen();
        View call = openCallDialog();
        call.findViewById(R.id.call_taxi_more).performClick();
        ((CheckBox) call.findViewById(R.id.call_taxi_schedule_button)).performClick();
        Device.settle(500);
        // Forty minutes ahead passes the 15-minute minimum; the dialog's date field then shows it
        // in dd/MM/yyyy HH:mm.
        long when = pickDate(40);
        String shown = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(when);
        assertEquals(shown, text(call.findViewById(R.id.call_taxi_date)));
        EditText destination = call.findViewById(R.id.call_taxi_destination);
        destination.setText("Ledra");
        destination.onEditorAction(EditorInfo.IME_ACTION_GO);
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1500);
        assertEquals("Date: " + shown, text(call.findViewById(R.id.confirm_taxi_date_text)));
        // On the summary of a scheduled call, the confirm button reads "Schedule" and the date is
        // listed.
        assertEquals("Schedule", text(call.findViewById(R.id.call_taxi_confirm)));
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1500);
        assertEquals("Your appointment has been sent.", message());

        // The second line of the appointments list, split on "|": field 0 is the id, 1 the date
        // with ":00" seconds, 4 the destination.
        String[] booked = server("tp=la").split("\r\n")[1].split("\\|");
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:00", Locale.US).format(when), booked[1]);
        assertEquals("Ledras 100 Nicosia", booked[4]);
        assertEquals(1, DeviceCalendar.events.size());
        // List index 0 is the first inserted event, whose returned id is 1, the value the app
        // keeps under calendar_event_<id>.
        ContentValues event = DeviceCalendar.events.get(0);
        assertEquals("Taxi appointment on " + shown, event.getAsString(CalendarContract.Events.TITLE));
        assertEquals(PICK_UP, event.getAsString(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(when / 60_000, event.getAsLong(CalendarContract.Events.DTSTART) / 60_000);
        assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(screen).getLong("calendar_event_" + booked[0], -1));

        // The positive button closes the sent alert and the dialog; the server's history then
        // holds one call, flagged IsRantevou.
        button(DialogInterface.BUTTON_POSITIVE);
        Device.settle(500);
        assertFalse(showing("call_taxi_dialog_fragment"));
        assertIdle();
        JSONArray history = new JSONObject(server("tp=lc")).getJSONArray("Calls");
        assertEquals(1, history.length());
        assertTrue(history.getJSONObject(0).getBoolean("IsRantevou"));
    }

    @Test
    public void callThatCantBeSentLeavesTheMapAsItWas() {
        openMapScreen();
        View call = openCallDialog();
        // The first confirm reaches the summary while the server is still up; only the sending
        // confirm meets a stopped server.
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1000);
        TaxiServer.stop(); // the server can't be reached
        try {
            call.findViewById(R.id.call_taxi_confirm).performClick();
            Device.settle(3000);
            assertFalse(MapContainerFragment.loader.isShowing());
            assertIdle();
        } finally {
            // Restarted in finally, so later tests find the server even if an assertion here
            // fails.
            TaxiServer.start();
        }
    }

    @Test
    public void comingTaxisReportedWithoutRouteTimeOrPosition() throws Exception {
        openMapScreen();
        placeCall(2);
        // The server leaves out a taxi's optional fields: its route (poly), the time of its fix
        // (linuxTime), or gives a position that is not valid.
        JSONObject reply = new JSONObject(server("tp=gp_json&taxi=301,101"));
        JSONArray taxis = reply.getJSONArray("taxis");
        JSONObject t301 = taxis.getJSONObject(0), t101 = taxis.getJSONObject(1);
        t301.remove("poly");
        t301.remove("linuxTime");
        t301.put("valid", false);
        t101.put("valid", false);
        // A one-element array lets the test change the served reply between polls by replacing
        // answer[0].
        String[] answer = {reply.toString()};
        try (AutoCloseable server = Device.serve(answer)) {
            poll(); // neither taxi has a position yet
            assertEquals(0, comingMarkers().size());
            t301.put("valid", true);
            t101.put("valid", true);
            answer[0] = reply.toString();
            // Two polls after the positions turn valid, both taxis have markers and both rows are
            // drawn.
            poll();
            poll();
            assertEquals(2, comingMarkers().size());
            ListView list = screen.findViewById(R.id.call_results_list);
            assertEquals(2, list.getChildCount());
            // Taxi 301 is removed from the reply; its marker goes and the list shows no rows while
            // 101's marker stays.
            taxis.remove(0);
            answer[0] = reply.toString();
            poll(); // 301 is no longer reported: the list shows no rows until it is again
            assertEquals(0, list.getChildCount());
            assertEquals(1, comingMarkers().size());
        }
    }

    // ---------------------------------------------------------------- edge cases

    @Test
    public void taxisAndPassengersCountersKeepInStep() {
        openMapScreen();
        View call = openCallDialog();
        call.findViewById(R.id.call_taxi_more).performClick();
        // taxis 1..5, passengers 1..20, taxis <= passengers <= 4 x taxis
        tap(call, R.id.call_taxi_persons_plus, 4);
        assertCounters(call, "x2", "x5");
        tap(call, R.id.call_taxi_cars_minus, 1);
        assertCounters(call, "x1", "x4");
        // Taxis stop at 5 and passengers rise to match; one passenger less, 4, pulls taxis down to
        // 4 and then to 1.
        tap(call, R.id.call_taxi_cars_plus, 5);
        assertCounters(call, "x5", "x5");
        tap(call, R.id.call_taxi_persons_minus, 1);
        assertCounters(call, "x4", "x4");
        tap(call, R.id.call_taxi_persons_minus, 4);
        assertCounters(call, "x1", "x1");
        // Passengers stop at 20, needing 5 taxis; one taxi less caps passengers at 4 x 4 = 16,
        // which the summary shows.
        tap(call, R.id.call_taxi_persons_plus, 20);
        assertCounters(call, "x5", "x20");
        tap(call, R.id.call_taxi_cars_minus, 1);
        assertCounters(call, "x4", "x16");
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(500);
        assertEquals("Taxis: 4", text(call.findViewById(R.id.confirm_taxi_number_text)));
        assertEquals("Passengers: 16", text(call.findViewById(R.id.confirm_taxi_passengers_text)));
    }

    @Test
    public void noTaxiWithinReachCancelsTheCallAndAsksToRepeat() throws Exception {
        Location limassol = new Location(LocationManager.GPS_PROVIDER);
        limassol.setLatitude(34.6714);
        limassol.setLongitude(33.0418);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known location is set far from every taxi before the screen opens, so the call
        // finds no taxi at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, limassol);
        openMapScreen();
        placeCall(1);
        assertEquals("No taxis found", title());
        assertEquals("No taxi accepted your call. Do you want to try again?", message());
        assertEquals("cancelled", lastCall().getString("Result"));
        // The server records the road name it matched for that location.
        assertEquals("Limassol Marina Street 1", lastCall().getString("RoadName"));
        button(DialogInterface.BUTTON_NEGATIVE);
        assertIdle();
        assertFalse(MapContainerFragment.loader.isShowing());
    }

    @Test
    public void appointmentNeedsADateAtLeastFifteenMinutesAhead() {
        openMapScreen();
        View call = openCallDialog();
        call.findViewById(R.id.call_taxi_more).performClick();
        ((CheckBox) call.findViewById(R.id.call_taxi_schedule_button)).performClick();
        Device.settle(500);
        // Cancelling the picker leaves the date empty, and the confirm is refused with "Invalid
        // date".
        dialog("datetimePicker").findViewById(R.id.date_time_picker_cancel_button).performClick();
        Device.settle(300);
        call.findViewById(R.id.call_taxi_confirm).performClick();
        assertEquals("Invalid date", title());
        assertEquals("Please select the date and time of the appointment.", message());
        button(DialogInterface.BUTTON_POSITIVE);

        call.findViewById(R.id.call_taxi_date).performClick();
        Device.settle(500);
        // Ten minutes ahead is refused; the picker stays open and the date field stays empty. In
        // the same picker, twenty minutes is then accepted.
        pickDate(10);
        assertEquals("Please choose a time at least 15 minutes from now.", message());
        assertTrue(showing("datetimePicker"));
        assertEquals("", text(call.findViewById(R.id.call_taxi_date)));
        button(DialogInterface.BUTTON_POSITIVE);
        long when = pickDate(20);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(when), text(call.findViewById(R.id.call_taxi_date)));
    }

    // ---------------------------------------------------------------- helpers

    /** The device's calendar, which Robolectric lacks: one visible calendar (id 7) and the events written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static and cleared by onCreate, so each registration starts from an empty list.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override public boolean onCreate() {
            events.clear();
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            // Only the Calendars URI gets a row, with id 7; other queries get an empty cursor.
            if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) calendars.addRow(new Object[] {7L});
            return calendars;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // The returned id is the list's size after adding, so the first event is id 1 while it
            // sits at index 0.
            return ContentUris.withAppendedId(uri, events.size());
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void openMapScreen() {
        screen = Device.login(Device.launch());
        map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_frame_layout)).getMap();
        // Settles one refresh interval of nearby taxis plus a second, so the first nearby poll and
        // its reply have run before the test acts.
        Device.settle(screen.getResources().getInteger(R.integer.refresh_nearby_taxis) + 1000);
    }

    /** The phone kills the app; the user opens it again (it logs in by itself). */
    private void reopenApp() {
        Device.close(screen);
        screen = Device.launch();
        // The app may log in by itself on launch; if it still shows the log-in screen, the test
        // logs in.
        if (screen instanceof LogInActivity) screen = Device.login(screen);
        map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map_frame_layout)).getMap();
        Device.settle(2000);
    }

    private View openCallDialog() {
        screen.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(1000);
        return dialog("call_taxi_dialog_fragment");
    }

    private void placeCall(int taxis) {
        View call = openCallDialog();
        // Counters start at x1, so taxis - 1 plus taps set the count. The two confirms show the
        // summary and then send.
        tap(call, R.id.call_taxi_cars_plus, taxis - 1);
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1000);
        call.findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(3000);
    }

    /** One more poll of the coming taxis' positions, and their markers' moves. */
    private void poll() {
        // Moves the clock by the app's coming-taxis refresh interval, so exactly one poll timer
        // falls due, and settles so its reply is handled.
        Device.pass(screen.getResources().getInteger(R.integer.refresh_coming_taxis));
        Device.settle(1000);
    }

    /** In the open date picker, chooses the given minutes from now on the phone's clock; returns that time. */
    private long pickDate(int minutes) {
        View picker = dialog("datetimePicker");
        Calendar at = Calendar.getInstance();
        // The time is taken from the phone's clock and zeroed below the minute, matching the
        // picker's resolution and the ":00" seconds the server lists.
        at.setTimeInMillis(System.currentTimeMillis() + minutes * 60_000L);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(at.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(at.get(Calendar.MINUTE));
        picker.findViewById(R.id.date_time_picker_ok_button).performClick();
        Device.settle(300);
        return at.getTimeInMillis();
    }

    private void moveMap(LatLng to) {
        // Settled 1.5 s, so the camera move ends and the app handles the new centre before the
        // next click.
        map.animateCamera(CameraUpdateFactory.newLatLng(to));
        Device.settle(1500);
    }

    private View dialog(String tag) {
        // Fails with a NullPointerException if no fragment has the tag; showing() is the check for
        // absence.
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private boolean showing(String tag) {
        DialogFragment open = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        return open != null && open.getDialog() != null && open.getDialog().isShowing();
    }

    private ViewGroup mapView() {
        return (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.map_frame_layout).getView();
    }

    private void assertIdle() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map_search).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.call_results_container).getVisibility());
        assertTrue(screen.findViewById(R.id.bottom_bar_taxi).isEnabled());
        // The idle map: search shown, results hidden, taxi button enabled and the show button
        // visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_bar_show).getVisibility());
    }

    private boolean completed() {
        return screen.findViewById(R.id.completed_linear_top).getVisibility() == View.VISIBLE;
    }

    /** The coming taxis' rows as the list draws them. */
    private List<View> rows() {
        ListView list = screen.findViewById(R.id.call_results_list);
        List<View> rows = new ArrayList<>();
        // getView with a null convertView builds a fresh row for every adapter item, including
        // rows the list has not laid out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static double[] distances(List<View> rows) {
        double[] km = new double[rows.size()];
        for (int i = 0; i < km.length; i++)
            km[i] = Double.parseDouble(text(rows.get(i).findViewById(R.id.call_res_row_distance)).replaceAll("[^0-9.]", ""));
        return km;
    }

    /** Positions of the markers other than the pick-up flag: the coming taxis. */
    private List<LatLng> comingMarkers() {
        List<LatLng> taxis = new ArrayList<>();
        for (Marker m : map.getMarkers())
            if (Math.abs(m.getPosition().latitude - HERE.latitude) > 1e-6 || Math.abs(m.getPosition().longitude - HERE.longitude) > 1e-6)
                taxis.add(m.getPosition());
        return taxis;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> arrivals() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications())
            if ("Your taxi has arrived".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sorted, so the tests' expected lists do not depend on arrival order.
        java.util.Collections.sort(texts);
        return texts;
    }

    private static void tap(View in, int id, int times) {
        for (int i = 0; i < times; i++) in.findViewById(id).performClick();
    }

    private static void assertCounters(View call, String taxis, String passengers) {
        assertEquals(taxis, text(call.findViewById(R.id.call_taxi_cars_num)));
        assertEquals(passengers, text(call.findViewById(R.id.call_taxi_persons_num)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The visible texts under a view, one a line (empty fields left out). */
    private static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // TextView subclasses such as radio buttons and edit fields are read as text before any
        // ViewGroup check, which is how a RadioGroup prints one option per line.
        if (view instanceof TextView) return text(view).isEmpty() ? "" : text(view) + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static String message() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert was already closed, so a stale message cannot pass as the
        // current one.
        assertTrue(latest.isShowing());
        return shadowOf(latest).getMessage().toString();
    }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Device.settle(500);
    }

    /** The user's latest call as the server lists it. */
    private JSONObject lastCall() throws Exception {
        return new JSONObject(server("tp=lc")).getJSONArray("Calls").getJSONObject(0);
    }

    /** A taxi as the server shows it around the device (mask 1: busy). */
    private JSONObject taxi(String number) throws Exception {
        JSONArray around = new JSONObject(server("tp=near_json&posX=33373600&posY=35167600&vehType=-1")).getJSONArray("taxis");
        for (int i = 0; i < around.length(); i++)
            if (around.getJSONObject(i).getString("taxino").equals(number)) return around.getJSONObject(i);
        // Fails the test when the taxi is not among those reported around the device.
        throw new AssertionError("no taxi " + number);
    }

    /** A request to the stand-in server with the user's session (a whole URL, or a query of the call service). */
    private String server(String query) throws Exception {
        // Needs screen to be set, so it works only after the user has logged in.
        String token = "token=" + UserProfileHandler.token(screen);
        // A full URL must already carry a query, since the token is added with "&"; anything else
        // goes to the call service with calltype=call.
        URL url = new URL(query.startsWith("http") ? query + "&" + token
                : "http://127.0.0.1:8088/Service.aspx?calltype=call&" + token + "&" + query);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
