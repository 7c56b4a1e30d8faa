/*
 * Robolectric tests of the calls history reached from the side menu: each test logs in, creates
 * calls or appointments by sending the app's own HTTP requests straight to the server, opens the
 * section, then taps rows, dialog buttons and dialog items and checks the texts, dialogs, toasts
 * and server replies that follow. The static helpers build the request URL with the user's token,
 * take the id from the second CRLF-separated line of a reply, and wrap lookups of the latest
 * AlertDialog and of tagged DialogFragments; AppointmentsTest uses them too. Setup and teardown
 * both clear the navigation drawer's static lock.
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
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import start.Device;

/** Calls history (side menu → Calls) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The logged-in activity from Device.login, which every test drives and reads.
     */
    Activity screen;

    @Before
    public void start() {
        // A call left running by an earlier test keeps this static lock; a new app process has none.
        NavigationDrawerFragment.lock_unlock(0);
        // The lock is cleared before the app is prepared and launched, so the new activity starts
        // without it.
        Device.prepare();
        screen = Device.login(Device.launch());
    }

    @After
    public void unlock() {
        // Runs after each test, passing or failing, so the lock is cleared even when an assertion
        // stopped the test midway.
        Device.drain();
        NavigationDrawerFragment.lock_unlock(0);
    }

    // ---- helpers shared with AppointmentsTest

    /** Test setup: a request to the stand-in in the form the app sends it, with the user's token. */
    static String send(Activity a, String query) throws Exception {
        // The URL is the configured server base, then the postfix string resource, then "?" and
        // the caller's query, then calltype and the URI-encoded token. Callers therefore pass the
        // query with no leading "?" and no trailing "&"; for example "tp=lc&callid=-1&top=20" ends
        // up as "...?tp=lc&callid=-1&top=20&calltype=call&token=...".
        String url = ServerSettingHandler.web_server_url(a) + a.getString(R.string.postfix_url) + "?" + query
                + "&calltype=call&token=" + Uri.encode(UserProfileHandler.token(a));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read limits make a silent server fail the test with an exception
        // instead of hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        // HttpURLConnection throws from getInputStream on an error status, so a refused request
        // fails the test here; the whole body is read and decoded as UTF-8, and the stream is
        // closed by try-with-resources.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Places a call at the given road (as the map screen sends it); returns its id. */
    static String placeCall(Activity a, String road, String destination) throws Exception {
        // Sends tp=sc with fixed coordinates, which the server's call list reports back as
        // 33.373600 and 35.167600. The road also serves as clientcallid. An empty destination
        // still sends "dn=", which the history shows as "Destination: -". The id is the reply's
        // second CRLF line; a one-line reply throws ArrayIndexOutOfBoundsException.
        return send(a, "dev=Android&tp=sc&cp=" + Device.MOBILE + "&rnm=" + Uri.encode(road) + "&mn=Nicosia&rn=0&cm="
                + "&gx=33373600&gy=35167600&ir=f&tn=1&dn=" + Uri.encode(destination) + "&vt=-1&pass_no=1&clientcallid=" + road)
                .split("\r\n")[1];
    }

    /** Books an appointment (as the call dialog sends it) for the given time; returns its id. */
    static String book(Activity a, String road, long millis) throws Exception {
        // Seconds are always written as 00 and Locale.US keeps the digits ASCII; a moment at
        // 09:05:42 is sent with the time 09:05:00.
        String dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:00", Locale.US).format(new Date(millis));
        // Uri.encode escapes the space, slashes and colons of the date; the id is taken from the
        // reply's second line, as in placeCall.
        return send(a, "cc=Android&tp=sa&cp=" + Device.MOBILE + "&rnm=" + Uri.encode(road) + "&mn=Nicosia&rn=0&cm="
                + "&gx=33373600&gy=35167600&tn=1&dn=Airport&pn=Maria%20Georgiou&vt=-1&pass_no=1&dt=" + Uri.encode(dt))
                .split("\r\n")[1];
    }

    static void openSection(Activity a, int menu_row) {
        Device.sideMenu(a, menu_row);
        // Waits long enough for the history request to be answered and the list filled before the
        // test reads it.
        Device.settle(1000);
    }

    static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Taps a row of the list; returns the row's view as redrawn. */
    static View tapRow(ListView list, int position) {
        // getChildAt counts visible rows, so position and child agree only while the list is
        // unscrolled, as it is for the few rows these tests create.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Device.settle(300);
        // The row is looked up again after the wait instead of reusing the clicked view, since the
        // click can redraw the row.
        return list.getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static AlertDialog alert() {
        // Always the most recently shown dialog, so callers call this again after each step rather
        // than holding an older dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // String.valueOf turns the CharSequence into a String for comparison; a missing message
        // becomes "null".
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void press(int button, long settle) {
        alert().getButton(button).performClick();
        Device.settle(settle);
    }

    static View dialogView(Activity a, String tag) {
        // Uses the framework fragment manager; the tag is the assertion message, so a failure
        // names the dialog that was not shown.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getView();
    }

    /** Rates the first call with the stars as they are, up to the thanks (whose OK reloads the list). */
    static void rateFirstCall(Activity a) {
        // Row 0 is tapped to show its buttons, then Rate; the first driver is picked and Rate is
        // pressed without touching any star. On return the thanks dialog is the latest alert, and
        // the caller presses its button.
        tapRow(list(a, R.id.calls_list), 0).findViewById(R.id.call_row_rate_call).performClick();
        Device.settle(1000);
        shadowOf(alert()).clickOnItem(0);
        Device.settle(300);
        dialogView(a, "rate_dialog").findViewById(R.id.rate_rate).performClick();
        Device.settle(1000);
    }

    /** The request queues' worker threads now running. */
    static Set<Thread> volleyThreads() {
        // Scans every live thread in the JVM and keeps those whose class lives in the Volley
        // package; callers compare two such snapshots to find the threads one screen started.
        Set<Thread> live = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith("com.android.volley")) live.add(t);
        return live;
    }

    // ---- what a user does

    @Test
    public void historyListsCallsNewestFirstWithoutAppointments() throws Exception {
        // Two calls and one appointment are created; the history must keep only the two calls,
        // with the later one (Stasinou) at the top.
        placeCall(screen, "Makariou", "Airport");
        book(screen, "Ledras", System.currentTimeMillis() + AppointmentsTest.DAY);
        placeCall(screen, "Stasinou", "");
        openSection(screen, R.id.side_bar_calls);

        ListView list = list(screen, R.id.calls_list);
        assertEquals(2, list.getCount());
        View newest = list.getChildAt(0), older = list.getChildAt(1);
        // The row date must be today in dd/MM/yyyy, followed by a two-digit hour and minute.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertTrue(text(newest, R.id.call_date), text(newest, R.id.call_date).matches(today + " \\d\\d:\\d\\d"));
        assertEquals("Stasinou Nicosia", text(newest, R.id.call_pick_address));
        assertEquals("Destination: -", text(newest, R.id.call_destination));
        assertEquals("Makariou Nicosia", text(older, R.id.call_pick_address));
        assertEquals("Destination: Airport", text(older, R.id.call_destination));
        assertTrue(text(older, R.id.call_taxis).matches("Taxis: \\d+"));
        assertEquals("Price: -", text(older, R.id.call_price));
        assertEquals("Rating: -", text(older, R.id.call_rating));
        // A row's action buttons stay hidden until that row is tapped.
        assertEquals(View.GONE, newest.findViewById(R.id.call_row_buttons).getVisibility());
    }

    @Test
    public void historyOfOnlyAppointmentsShowsTheNoCallsAlert() throws Exception {
        // With only an appointment on record, opening the history shows the no-calls alert and
        // leaves the list empty.
        book(screen, "Ledras", System.currentTimeMillis() + AppointmentsTest.DAY);
        openSection(screen, R.id.side_bar_calls);

        assertEquals(screen.getString(R.string.no_previous_calls), message(alert()));
        assertTrue(alert().isShowing());
        assertEquals(0, list(screen, R.id.calls_list).getCount());
    }

    @Test
    public void repeatPlacesANewCallFromTheSamePickup() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        placeCall(screen, "Stasinou", "");
        openSection(screen, R.id.side_bar_calls);
        ListView list = list(screen, R.id.calls_list);

        // Tapping row 1, the older Makariou call, shows its buttons while row 0 stays collapsed.
        View row = tapRow(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_row_buttons).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.call_row_buttons).getVisibility());
        row.findViewById(R.id.call_row_repeat_call).performClick();
        Device.settle(300);
        assertEquals("Pickup: Makariou Nicosia \nDestination: Airport", message(alert()));
        press(AlertDialog.BUTTON_POSITIVE, 2000);

        // tp=lc asks the server for up to 20 calls; there must be 3, the two placed plus the
        // repeat, with the repeat first and carrying the pickup road, municipality and
        // coordinates.
        JSONArray calls = new JSONObject(send(screen, "tp=lc&callid=-1&top=20")).getJSONArray("Calls");
        assertEquals(3, calls.length());
        JSONObject newest = calls.getJSONObject(0);
        assertEquals("Makariou", newest.getString("RoadName"));
        assertEquals("Nicosia", newest.getString("Municipality"));
        assertEquals("33.373600", newest.getString("GeoX"));
        assertEquals("35.167600", newest.getString("GeoY"));
        // After the repeat the app leaves the history and shows the pickup on screen.
        assertTrue(Device.screenText(screen).contains(screen.getString(R.string.pickup_word) + ": Makariou Nicosia"));
    }

    @Test
    public void rateSendsTheChosenStarsAndTheListShowsThem() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        openSection(screen, R.id.side_bar_calls);
        ListView list = list(screen, R.id.calls_list);

        tapRow(list, 0).findViewById(R.id.call_row_rate_call).performClick();
        Device.settle(1000);
        // One driver is offered, shown as a number followed by two words.
        CharSequence[] drivers = shadowOf(alert()).getItems();
        assertEquals(1, drivers.length);
        assertTrue(drivers[0].toString(), drivers[0].toString().matches("\\d+ \\S+ \\S+"));
        shadowOf(alert()).clickOnItem(0);
        Device.settle(300);

        View rate = dialogView(screen, "rate_dialog");
        // Five stars and then two leave the driver at 2; the car stays at its starting 1, so the
        // row later reads "Car 1☆ Driver 2☆".
        rate.findViewById(R.id.driver_star_5).performClick();
        rate.findViewById(R.id.driver_star_2).performClick(); // a lower star takes the rating down
        // the car stars are left alone: the lowest rating is sent
        rate.findViewById(R.id.rate_rate).performClick();
        Device.settle(1000);
        assertEquals(screen.getString(R.string.thank_you), message(alert()));
        // Dismissing the thanks reloads the list, after which the rating shows and the rate button
        // is disabled.
        press(AlertDialog.BUTTON_NEGATIVE, 1500);

        assertNull(screen.getFragmentManager().findFragmentByTag("rate_dialog"));
        View row = list.getChildAt(0);
        assertEquals("Rating: Car 1\u2606 Driver 2\u2606", text(row, R.id.call_rating));
        assertFalse(row.findViewById(R.id.call_row_rate_call).isEnabled());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void payOpensThePayDialogAndThePaymentStaysUnpaid() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        openSection(screen, R.id.side_bar_calls);

        tapRow(list(screen, R.id.calls_list), 0).findViewById(R.id.call_row_pay_call).performClick();
        Device.settle(300);
        assertEquals("Do you want to proceed with the payment?", message(alert()));
        press(AlertDialog.BUTTON_POSITIVE, 500);
        View pay = dialogView(screen, "pay_dialog");
        View tip = ((ViewGroup) pay.findViewById(R.id.pay_tip_radio_group)).getChildAt(0);
        assertEquals(screen.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                ((ViewGroup.MarginLayoutParams) tip.getLayoutParams()).leftMargin);
        // Paying with an empty amount shows enter_cost, "." shows enter_valid_cost, and "12.50"
        // passes both checks but ends with payment_not_completed.
        pay.findViewById(R.id.pay_pay).performClick();
        Device.settle(300);
        assertEquals(screen.getString(R.string.enter_cost), message(alert()));
        press(AlertDialog.BUTTON_NEGATIVE, 300);

        ((EditText) pay.findViewById(R.id.pay_amount)).setText(".");
        pay.findViewById(R.id.pay_pay).performClick();
        Device.settle(300);
        assertEquals(screen.getString(R.string.enter_valid_cost), message(alert()));
        press(AlertDialog.BUTTON_NEGATIVE, 300);

        ((EditText) pay.findViewById(R.id.pay_amount)).setText("12.50");
        pay.findViewById(R.id.pay_pay).performClick();
        Device.settle(300);
        assertEquals(screen.getString(R.string.payment_not_completed), message(alert()));
    }

    @Test
    public void contactDriverSendsAMessageForTheCall() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        openSection(screen, R.id.side_bar_calls);

        tapRow(list(screen, R.id.calls_list), 0).findViewById(R.id.call_row_contact_driver).performClick();
        Device.settle(1000);
        assertEquals(screen.getString(R.string.select_driver_to_contact), String.valueOf(shadowOf(alert()).getTitle()));
        // The taxi number is the first word of the first driver item; the message dialog's title
        // must contain it.
        String taxi = shadowOf(alert()).getItems()[0].toString().split(" ")[0];
        shadowOf(alert()).clickOnItem(0);
        Device.settle(300);

        View message = dialogView(screen, "message_to_driver_dialog");
        assertTrue(text(message, R.id.message_to_driver_title).contains(taxi));
        ((EditText) message.findViewById(R.id.message_to_driver_text)).setText("I am at the gate");
        message.findViewById(R.id.message_to_driver_send).performClick();
        Device.settle(1000);
        assertEquals(screen.getString(R.string.message_to_driver_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadOfOnlyAppointmentsEmptiesTheShownList() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        openSection(screen, R.id.side_bar_calls);
        // The 20 appointments are booked after the list is shown, so the reload that the thanks
        // triggers (top 20) returns only appointments and the call drops out.
        for (int i = 0; i < 20; i++) book(screen, "Ledras", System.currentTimeMillis() + AppointmentsTest.DAY); // the newest 20 entries

        rateFirstCall(screen);
        press(AlertDialog.BUTTON_NEGATIVE, 1500);
        // That reload empties the shown list and raises the no-calls alert.
        assertEquals(screen.getString(R.string.no_previous_calls), message(alert()));
        assertEquals(0, list(screen, R.id.calls_list).getCount());
    }

    @Test
    public void leavingWhileTheHistoryReloadsDropsTheReplyAndStopsTheQueue() throws Exception {
        placeCall(screen, "Makariou", "Airport");
        Set<Thread> before = volleyThreads();
        openSection(screen, R.id.side_bar_calls);
        // The threads found after opening the section, less those running before, are the ones the
        // history's request queue started.
        Set<Thread> section = volleyThreads();
        section.removeAll(before);
        for (int i = 0; i < 20; i++) book(screen, "Ledras", System.currentTimeMillis() + AppointmentsTest.DAY);

        rateFirstCall(screen);
        // The thanks is dismissed and Home is pressed at once, so the history reload is still in
        // flight when the section is left.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.side_bar_home).performClick(); // back at once, before the reply
        Device.settle(1000);
        // The thanks stays the latest alert, meaning no no-calls alert came from the dropped
        // reply, and every thread the section started has stopped.
        assertEquals(screen.getString(R.string.thank_you), message(alert()));
        for (Thread t : section) assertFalse(t.isAlive());
    }

    // ---- edge cases

    @Test
    public void cancelledCallCanBeNeitherRatedNorPaid() throws Exception {
        String id = placeCall(screen, "Makariou", "Airport");
        // tp=cc with the call's id cancels it, and the server answers OK.
        assertEquals("OK", send(screen, "tp=cc&CallID=" + id));
        openSection(screen, R.id.side_bar_calls);

        View row = tapRow(list(screen, R.id.calls_list), 0);
        // A cancelled call shows "Taxis: cancelled" and a disabled Pay button; Rate answers with a
        // rating_not_available title and never opens the rate dialog.
        assertEquals("Taxis: cancelled", text(row, R.id.call_taxis));
        assertFalse(row.findViewById(R.id.call_row_pay_call).isEnabled());
        row.findViewById(R.id.call_row_rate_call).performClick();
        Device.settle(1000);
        assertEquals(screen.getString(R.string.rating_not_available), String.valueOf(shadowOf(alert()).getTitle()));
        assertNull(screen.getFragmentManager().findFragmentByTag("rate_dialog"));
    }
}
