/*
 * Tests the appointments section of the side menu. Appointments are booked on the server with
 * CallsTest helpers and, where a test needs it, also written to DeviceCalendar, an in-memory
 * calendar registered before each test under the calendar authority. The tests then list, filter,
 * move and cancel them through the screen. They check the results three ways: the list rows, the
 * calendar's static map read back by event id, and raw queries to the server through send(). Dates
 * are compared in the list's own dd/MM/yyyy HH:mm form, built by shown().
 */
package com.example.kostas.iqtaxi;

import static com.example.kostas.iqtaxi.CallsTest.alert;
import static com.example.kostas.iqtaxi.CallsTest.book;
import static com.example.kostas.iqtaxi.CallsTest.dialogView;
import static com.example.kostas.iqtaxi.CallsTest.message;
import static com.example.kostas.iqtaxi.CallsTest.openSection;
import static com.example.kostas.iqtaxi.CallsTest.press;
import static com.example.kostas.iqtaxi.CallsTest.send;
import static com.example.kostas.iqtaxi.CallsTest.tapRow;
import static com.example.kostas.iqtaxi.CallsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import misc.CalendarHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import start.Device;

/** Appointments (side menu → Appointments) against the server stand-in and a device calendar. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    /**
     * Milliseconds in one day, used to place appointments whole days before or after now.
     */
    static final long DAY = 86400000L;

    /** The device calendar: one visible calendar, and the events kept in memory. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static, so it outlives each provider instance; start() clears it so every test's first
         * inserted event gets id 1.
         */
        static final Map<Long, ContentValues> events = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Answers every query, whatever its URI or selection, with one calendar whose id is 3.
            // That gives the app a calendar to write into.
            MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            calendars.addRow(new Object[] {3L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids come from the map's size plus one, so the first event after clear() is 1, which
            // the tests look up with get(1L).
            long id = events.size() + 1;
            events.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // The event id is taken from the first selection argument; putAll merges the new
            // values over the stored ones, so an edit that only sends DTSTART and TITLE keeps the
            // other fields.
            ContentValues event = events.get(Long.valueOf(args[0]));
            if (event != null) event.putAll(values);
            return event == null ? 0 : 1;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            // Reports one row deleted only if the id was present; the cancel test then finds
            // get(1L) null.
            return events.remove(Long.valueOf(args[0])) == null ? 0 : 1;
        }
    }

    Activity screen;
    /**
     * JUnit makes a new instance for each test method, so now is fixed once per test and all
     * offsets (past, future) share it.
     */
    long now = System.currentTimeMillis();

    @Before
    public void start() {
        // The same static call runs again in unlock(), so each test begins and ends with it.
        NavigationDrawerFragment.lock_unlock(0);
        DeviceCalendar.events.clear();
        // Registers the provider under CalendarContract.AUTHORITY, so CalendarHandler's reads and
        // writes reach DeviceCalendar.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        Device.prepare();
        // Launch opens the log-in screen; login returns the screen shown after logging in, which
        // the tests then drive.
        screen = Device.login(Device.launch());
    }

    @After
    public void unlock() {
        Device.drain();
        NavigationDrawerFragment.lock_unlock(0);
    }

    /** Books an appointment and, as the call dialog does, keeps it in the device calendar. */
    String bookWithEvent(String road, long millis) throws Exception {
        // The id returned by the server is passed to save_event, so the app can later find this
        // event again when the appointment is edited or cancelled.
        String id = book(screen, road, millis);
        CalendarHandler.save_event(screen, millis, "Taxi", "", road, id);
        return id;
    }

    ListView list() {
        return CallsTest.list(screen, R.id.appointments_list);
    }

    static String shown(long millis) {
        // Locale.US keeps digits and separators fixed whatever the default locale, so the text
        // matches the list rows exactly.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    /** Opens the date picker with the given view and picks the time; returns the picker's view. */
    View pick(View opener, long millis) {
        // A null opener means the picker is already open, as after the edit dialog's positive
        // button.
        if (opener != null) {
            opener.performClick();
            Device.settle(300);
        }
        View picker = dialogView(screen, "datetimePicker");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(c.get(Calendar.MINUTE));
        picker.findViewById(R.id.date_time_picker_ok_button).performClick();
        // A second is settled so the app can act on the chosen time, including any request and
        // list reload it starts, before the test reads the screen.
        Device.settle(1000);
        return picker;
    }

    // ---- what a user does

    @Test
    public void listShowsAppointmentsAndScheduledOnlyFiltersThem() throws Exception {
        // One appointment three days back and one two days ahead: the first should show without an
        // edit button, and the second should survive the scheduled-only filter.
        long past = now - 3 * DAY, future = now + 2 * DAY;
        book(screen, "Ledras", past);
        book(screen, "Stasinou", future);
        openSection(screen, R.id.side_bar_appointments);

        // Both appointments are listed; the default range starts a year back (see
        // datePickersBoundTheListedAppointments), so the past one is included.
        assertEquals(2, list().getCount());
        View first = list().getChildAt(0), second = list().getChildAt(1);
        assertEquals(shown(past), text(first, R.id.appointment_date));
        assertEquals("Ledras", text(first, R.id.appointment_pick_address));
        assertEquals("Destination: Airport", text(first, R.id.appointment_destination));
        assertEquals("Taxis: 1", text(first, R.id.appointment_taxis));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.appointment_row_edit).getVisibility()); // its time has passed
        assertEquals(View.VISIBLE, second.findViewById(R.id.appointment_row_edit).getVisibility());

        // The scheduled-only button reloads the list; only the future appointment is left.
        screen.findViewById(R.id.call_taxi_schedule_button).performClick();
        Device.settle(1000);
        assertEquals(1, list().getCount());
        assertEquals("Stasinou", text(list().getChildAt(0), R.id.appointment_pick_address));
    }

    @Test
    public void editMovesTheAppointmentOnTheServerAndInTheCalendar() throws Exception {
        String id = bookWithEvent("Stasinou", now + 2 * DAY);
        openSection(screen, R.id.side_bar_appointments);

        // Tapping a row shows its buttons row; the edit button opens a confirmation whose positive
        // button opens the date picker.
        View row = tapRow(list(), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.appointment_row_buttons).getVisibility());
        row.findViewById(R.id.appointment_row_edit).performClick();
        Device.settle(300);
        press(AlertDialog.BUTTON_POSITIVE, 300);

        // A time five minutes ahead is refused with invalid_date_info, and the picker stays
        // attached so the user can choose again.
        View picker = pick(null, now + 5 * 60000L);
        assertEquals(screen.getString(R.string.invalid_date_info), message(alert()));
        assertTrue(picker.isAttachedToWindow());
        press(AlertDialog.BUTTON_POSITIVE, 300);

        // Three days ahead at 09:30, far from the original two-day slot, so both the list and the
        // calendar show a visible change.
        Calendar moved = Calendar.getInstance();
        moved.setTimeInMillis(now + 3 * DAY);
        moved.set(Calendar.HOUR_OF_DAY, 9);
        moved.set(Calendar.MINUTE, 30);
        pick(null, moved.getTimeInMillis());
        assertEquals(screen.getString(R.string.Saved), String.valueOf(shadowOf(alert()).getTitle()));
        // The server lists dates as yyyy/MM/dd HH:mm with ":00" seconds, so the expected entry is
        // id|date:00|.
        String sent = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(moved.getTime());
        assertTrue(send(screen, "tp=la&cp=" + Device.MOBILE + "&sd=&ed=&appstatus=-1").contains(id + "|" + sent + ":00|"));
        ContentValues event = DeviceCalendar.events.get(1L);
        // Compared in whole minutes, since the picker sets only hour and minute while moved still
        // carries now's seconds.
        assertEquals(moved.getTimeInMillis() / 60000, event.getAsLong(CalendarContract.Events.DTSTART) / 60000);
        assertTrue(event.getAsString(CalendarContract.Events.TITLE).contains(sent));

        // The positive button closes the Saved alert; the list then shows the new date in the
        // first row.
        press(AlertDialog.BUTTON_POSITIVE, 1000);
        assertEquals(shown(moved.getTimeInMillis()), text(list().getChildAt(0), R.id.appointment_date));
    }

    @Test
    public void cancelRemovesTheAppointmentAndItsCalendarEvent() throws Exception {
        bookWithEvent("Stasinou", now + 2 * DAY);
        openSection(screen, R.id.side_bar_appointments);

        tapRow(list(), 0).findViewById(R.id.appointment_row_cancel).performClick();
        Device.settle(300);
        // The positive button confirms the cancellation; the app then tells the server and removes
        // calendar event 1.
        press(AlertDialog.BUTTON_POSITIVE, 1000);
        assertEquals(screen.getString(R.string.appointment_cancelled), String.valueOf(shadowOf(alert()).getTitle()));
        assertNull(DeviceCalendar.events.get(1L));
        // The server's list query for this user answers plain "OK" once no appointment is left.
        assertEquals("OK", send(screen, "tp=la&cp=" + Device.MOBILE + "&sd=&ed=&appstatus=-1"));

        // Closing the cancelled alert reloads the list, which is now empty.
        press(AlertDialog.BUTTON_NEGATIVE, 1000);
        assertEquals(0, list().getCount());
    }

    @Test
    public void closingWhileTheListReloadsDropsTheReply() throws Exception {
        book(screen, "Stasinou", now + 2 * DAY);
        openSection(screen, R.id.side_bar_appointments);

        screen.findViewById(R.id.call_taxi_schedule_button).performClick();
        // The filter click starts a reload and the screen is closed before settling, so the reply
        // arrives after destruction; the test passes if nothing fails on the way.
        Device.close(screen); // at once, before the reply; the reply must not reach the gone screen
        assertTrue(screen.isDestroyed());
    }

    // ---- edge cases

    @Test
    public void editOfAnAppointmentCancelledMeanwhileKeepsTheCalendar() throws Exception {
        String id = bookWithEvent("Stasinou", now + 2 * DAY);
        openSection(screen, R.id.side_bar_appointments);
        // tp=ca cancels the appointment on the server behind the app's back, while the list still
        // shows it.
        assertEquals("OK", send(screen, "tp=ca&aid=" + id)); // cancelled by phone meanwhile

        tapRow(list(), 0).findViewById(R.id.appointment_row_edit).performClick();
        Device.settle(300);
        press(AlertDialog.BUTTON_POSITIVE, 300);
        pick(null, now + 3 * DAY);
        // The edit is refused with a something_went_wrong toast, and the calendar event keeps its
        // start two days ahead, compared in minutes.
        assertEquals(screen.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals((now + 2 * DAY) / 60000, DeviceCalendar.events.get(1L).getAsLong(CalendarContract.Events.DTSTART) / 60000);
    }

    @Test
    public void datePickersBoundTheListedAppointments() throws Exception {
        long past = now - 3 * DAY;
        book(screen, "Ledras", past);
        book(screen, "Stasinou", now + 2 * DAY);
        openSection(screen, R.id.side_bar_appointments);
        TextView from = screen.findViewById(R.id.appointment_date_from), to = screen.findViewById(R.id.appointment_date_to);
        Calendar year_ago = Calendar.getInstance();
        year_ago.add(Calendar.YEAR, -1);
        // Only the first ten characters, the date, are compared, because the time of day in the
        // default "from" value need not match now's.
        assertEquals(shown(year_ago.getTimeInMillis()).substring(0, 10), from.getText().toString().substring(0, 10));

        // Setting "to" one day ahead leaves out the appointment two days ahead and keeps the past
        // one.
        pick(to, now + DAY);
        assertEquals(shown(now + DAY), to.getText().toString());
        assertEquals(1, list().getCount());
        assertEquals(shown(past), text(list().getChildAt(0), R.id.appointment_date));

        // Moving "from" to now also leaves out the past appointment, so the list becomes empty.
        pick(from, now);
        assertEquals(shown(now), from.getText().toString());
        assertEquals(0, list().getCount());
    }
}
