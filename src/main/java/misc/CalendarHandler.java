/*
 * Mirrors appointments into the device calendar through the CalendarContract provider. save_event
 * inserts an event into the first visible calendar and records the new event id under
 * "calendar_event_" plus the appointment id. edit_event and delete_event look that id up and act
 * only when it exists; delete_event removes the record afterwards. The later calls silently skip
 * an appointment that was never saved or whose insert failed. The provider needs the calendar
 * permissions and throws a SecurityException without them.
 */
package misc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.TimeZone;

/**
 * Keeps a device calendar event for each appointment. The event id of an appointment is kept in the
 * default preferences under "calendar_event_<appointment id>".
 */
public class CalendarHandler {

    public static void save_event (Context context, long start_millis, String title, String description, String location, String appointment_id) {

        long calendar_id = calendar_id(context);
        // -1 means no visible calendar was found; nothing is inserted or stored.
        if (calendar_id == -1) {
            Log.e("IQTaxi", "No calendar to save the appointment in");
            return;
        }
        ContentValues values = event_values(start_millis, title, description, location);
        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
        // The provider requires a time zone, along with the calendar id, start time and end time,
        // when inserting an event.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        Uri event_uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (event_uri != null) {
            // The URI of the inserted row ends with its id; for example, .../events/42 gives 42.
            long event_id = Long.parseLong(event_uri.getLastPathSegment());
            // Saving the same appointment twice overwrites this record with the newer event id,
            // while the first event stays in the calendar.
            preferences(context).edit().putLong("calendar_event_" + appointment_id, event_id).apply();
            Log.e("IQTaxi", "Calendar event saved: " + event_id);
        }
    }

    public static void edit_event (Context context, long start_millis, String title, String description, String location, String appointment_id) {

        long event_id = preferences(context).getLong("calendar_event_" + appointment_id, -1);
        if (event_id == -1) {
            return;
        }
        // Only the time, title, description and location are rewritten; the calendar and time zone
        // stay as set at insert.
        context.getContentResolver().update(CalendarContract.Events.CONTENT_URI,
                event_values(start_millis, title, description, location),
                CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(event_id)});
    }

    public static void delete_event (Context context, String appointment_id) {

        long event_id = preferences(context).getLong("calendar_event_" + appointment_id, -1);
        if (event_id == -1) {
            return;
        }
        context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(event_id)});
        // The record is removed whether or not the provider found a row to delete.
        preferences(context).edit().remove("calendar_event_" + appointment_id).apply();
    }

    static ContentValues event_values (long start_millis, String title, String description, String location) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, start_millis);
        // DTEND equals DTSTART, so the event has zero length.
        values.put(CalendarContract.Events.DTEND, start_millis);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        return values;
    }

    /** The first visible calendar of the device, or -1 if there is none. */
    static long calendar_id (Context context) {
        long calendar_id = -1;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = ?", new String[]{"1"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                calendar_id = cursor.getLong(0);
            }
            cursor.close();
        }
        return calendar_id;
    }

    static SharedPreferences preferences (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
