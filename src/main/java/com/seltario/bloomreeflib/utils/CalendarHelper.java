/*
 * Adds calendar events with one reminder row each and deletes events by id, through the platform
 * calendar content provider. initCalendar picks the events, reminders and calendars URIs by SDK
 * level and opens a cursor over the calendars. getCalendarId then takes the first calendar's id
 * and closes that cursor, so the two must run in that order; the fields eventsUri, reminderUri and
 * cursor carry state between them. addEventReminder reads strings from a map by fixed keys and
 * returns the new event id, or -1 when a field or calendar is missing or a step throws.
 */
package com.seltario.bloomreeflib.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.HashMap;
import java.util.TimeZone;

public class CalendarHelper {
    Context mContext;
    /**
     * Set by initCalendar; null until it runs.
     */
    Uri eventsUri;
    Uri reminderUri;
    Cursor cursor;

    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * True when every character is a digit, so "-5" or "10m" is rejected; an empty string gives
     * true, but callers handle "" before calling this.
     */
    private boolean CheckString(String string) {
        char[] ch = string.toCharArray();
        for (char x : ch) {
            if (!Character.isDigit(x)) {
                return false;
            }
        }

        return true;
    }

    /**
     * initCalendar must run first. Returns the id of the first calendar row, or -1 when there are
     * none or no calendar could be read. The cursor is closed.
     */
    private long getCalendarId() {
        // The cursor is null when the provider query returned null.
        if (cursor == null) return -1;
        // Column 0 is _id and column 1 the display name, in the order the projection in
        // initCalendar asks for.
        cursor.moveToFirst();
        String[] CalNames = new String[cursor.getCount()];
        int[] CalIds = new int[cursor.getCount()];
        if (CalNames.length > 0) {
            CalIds[0] = cursor.getInt(0);
            CalNames[0] = cursor.getString(1);
            cursor.moveToNext();
            cursor.close();
            return CalIds[0];
        } else {
            cursor.close();
            return -1;
        }
    }

    private void initCalendar() {
        // SDK 7 and lower use the old "calendar" authority. Up to 14, the newer authority with a
        // "displayName" column is used; above that, the column is calendar_displayName.
        if (Build.VERSION.SDK_INT <= 7) {
            eventsUri = Uri.parse("content://calendar/events");
            reminderUri = Uri.parse("content://calendar/reminders");
            cursor = mContext.getContentResolver().query(Uri.parse("content://calendar/calendars"), new String[] {
                    "_id", "displayName"
            }, null, null, null);
        }
        else if (Build.VERSION.SDK_INT <= 14) {
            eventsUri = Uri.parse("content://com.android.calendar/events");
            reminderUri = Uri.parse("content://com.android.calendar/reminders");

            cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] {
                    "_id", "displayName"
            }, null, null, null);
        }
        else {
            eventsUri = Uri.parse("content://com.android.calendar/events");
            reminderUri = Uri.parse("content://com.android.calendar/reminders");
            cursor = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] {
                    "_id", "calendar_displayName"
            }, null, null, null);
        }
    }

    /**
     * Expects the keys TITLE, DESCRIPTION, EVENT_LOCATION, DTSTART, DTEND, MINUTES and ALL_DAY.
     * DTSTART and DTEND go to the provider as given, and the provider reads them as epoch
     * milliseconds.
     */
    public long addEventReminder(HashMap<String, String> input) {
        String title = "";
        String description = "";
        String eventLocation = "";
        String dTStart = "";
        String dTEnd = "";
        String minutes = "";
        String isAllDay = "";
        // The device's default zone becomes the event's time zone.
        TimeZone timeZone = TimeZone.getDefault();

        if (input != null) {
            if (input.get("TITLE") != null) {
                title = input.get("TITLE");
            }
            if (input.get("DESCRIPTION") != null) {
                description = input.get("DESCRIPTION");
            }
            if (input.get("EVENT_LOCATION") != null) {
                eventLocation = input.get("EVENT_LOCATION");
            }
            if (input.get("DTSTART") != null) {
                dTStart = input.get("DTSTART");
            }
            if (input.get("DTEND") != null) {
                dTEnd = input.get("DTEND");
            }
            if (input.get("MINUTES") != null) {
                minutes = input.get("MINUTES");
            }

            if (input.get("ALL_DAY") != null) {
                isAllDay = input.get("ALL_DAY");
            }

            long calID = 0;

            // TITLE, DTSTART and DTEND are required; without them the method returns -1 and never
            // touches the provider.
            if (!title.equals("") && !dTStart.equals("") && !dTEnd.equals("")) {

                try {
                    // The query can throw when calendar permission is missing, and that is caught
                    // below as -1.
                    initCalendar();

                    calID = getCalendarId();
                } catch (Exception ex) {
                    // no calendar permission
                    return -1;
                }

                if (calID == -1)
                {
                    return -1;
                }

                ContentValues event = new ContentValues();

                event.put(Events.CALENDAR_ID, calID);
                event.put(Events.TITLE, title);
                event.put(Events.DESCRIPTION, description);
                event.put(Events.EVENT_LOCATION, eventLocation);
                event.put(Events.DTSTART, dTStart);
                event.put(Events.DTEND, dTEnd);
                event.put(Events.STATUS, Events.STATUS_CONFIRMED);
                event.put(Events.EVENT_TIMEZONE, timeZone.getID());

                // Only the exact value "1" marks the event all-day; any other value leaves the
                // column unset.
                if (isAllDay.equals("1")) {
                    event.put(Events.ALL_DAY, true);
                }

                try {

                    event.put(Events.HAS_ALARM, true);

                    Uri uri = mContext.getContentResolver().insert(eventsUri, event);
                    // The id is the last path segment of the returned URI; a null URI or a
                    // non-numeric segment throws, and the method returns -1.
                    long eventId = new Long(uri.getLastPathSegment());

                    // An empty value or "0" adds a reminder with the default method at 0 minutes.
                    // Digits such as "15" add an alert 15 minutes before the event. Any other
                    // value adds no reminder row, although HAS_ALARM is already set.
                    if (minutes.equals("") || minutes.equals("0")) {
                        ContentValues values = new ContentValues();
                        values.put(Reminders.EVENT_ID, eventId);
                        // Default value of the system. Will not be displayed
                        values.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
                        values.put(Reminders.MINUTES, Integer.valueOf(0));
                        mContext.getContentResolver().insert(reminderUri, values);
                    }
                    else if(CheckString(minutes)){
                        ContentValues values = new ContentValues();
                        values.put(Reminders.EVENT_ID, eventId);
                        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                        values.put(Reminders.MINUTES, minutes);
                        mContext.getContentResolver().insert(reminderUri, values);
                    }

                    return eventId;

                } catch (Exception ex) {

                }
            }
        }

        return -1;
    }

    public int deleteEvent(long eventId) {
        try {
            // initCalendar runs here only to set eventsUri, so its cursor is closed unread.
            initCalendar();
            if (cursor != null) cursor.close();

            Uri deleteUri = ContentUris.withAppendedId(eventsUri, eventId);
            // Returns the number of rows deleted, which is 0 when no event has that id.
            return mContext.getContentResolver().delete(deleteUri, null, null);
        } catch (Exception ex) {
            LOG.saveLOG(ex);
        }

        return -1;
    }
}
