/*
 * Robolectric tests of the calendar utility against an in-test provider registered under the
 * calendar authority. They check that adding an event creates the app's calendar account only once
 * and caches the new event id in SharePreUtil under a caller's key. They also check that a failing
 * reminder insert reports its status and caches nothing, that deleting by id or by title and
 * description stays inside the app's calendar, and that queries filter by title, description and
 * time range and close each cursor. The last two cover the time helper's one-based month and the
 * test utility's ten-minute event.
 */
package com.app.primary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import device.calendar.CalendarProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderUtilTest {

    /**
     * One hour in milliseconds; add makes each event one hour long.
     */
    private static final long HOUR = 60 * 60 * 1000;
    /**
     * A fixed epoch-millisecond start, so event times are the same on every run.
     */
    private static final long START = 1_800_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    /**
     * Records each outcome in order: the string success or the failure status.
     */
    private final CalendarReminderUtil.OnCalendarRemindListener listener = new CalendarReminderUtil.OnCalendarRemindListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFailed(CalendarReminderUtil.Status status) {
            results.add(status);
        }
    };

    /** The calendar provider, keeping each cursor that it hands out. */
    public static class TrackingProvider extends CalendarProvider {
        /**
         * Every cursor the provider returned, in order, so a test can check afterwards that each
         * one was closed.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    private TrackingProvider register() {
        // setupContentProvider creates and registers the provider under the calendar authority and
        // returns it for inspection.
        return Robolectric.setupContentProvider(TrackingProvider.class, "com.android.calendar");
    }

    private Cursor query(String table) {
        // Sorted by _id, so moveToFirst and moveToLast give the oldest and newest rows.
        return context.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, "_id");
    }

    private long add(String key, String title, String description, long start) {
        // Passes a 5-minute reminder with the remaining options empty or zero; the id is read back
        // from SharePreUtil under key, -1 if nothing was cached.
        CalendarReminderUtil.addCalendarEventRemind(context, key, title, description, start, start + HOUR, 5, "", 0, listener);
        return SharePreUtil.getInstance().getLong(key, -1);
    }

    /** An event in a calendar other than the app's (a lower access level, so never chosen). */
    private void addForeignEvent(String title, String description) {
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_access_level", 100);
        // parseId takes the new calendar's row id from the last segment of the returned URI.
        long calendarId = ContentUris.parseId(context.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar));
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", title);
        event.put("description", description);
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
    }

    @Test
    public void addMakesTheAccountOnFirstUseAndCachesTheEventId() {
        register();
        long id = add("k", "考试", "四级", START);
        assertEquals(Arrays.asList("success"), results);
        try (Cursor calendars = query("calendars"); Cursor reminders = query("reminders")) {
            assertEquals(1, calendars.getCount());
            calendars.moveToFirst();
            assertEquals("ExamPlanner", calendars.getString(calendars.getColumnIndex("account_name")));
            reminders.moveToFirst();
            assertEquals(id, reminders.getLong(reminders.getColumnIndex("event_id")));
            assertEquals(5, reminders.getInt(reminders.getColumnIndex("minutes")));
        }
        // A second add under another key reuses the account, so the calendar count stays at one.
        add("other", "考试", "四级", START);
        try (Cursor calendars = query("calendars")) {
            assertEquals(1, calendars.getCount());
        }
    }

    @Test
    public void aFailingReminderStepGivesItsStatusAndCachesNoId() {
        register();
        add("a", "考试", "四级", START);
        // Dropping the reminders table under the provider makes the reminder insert of the next
        // add fail.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("calendar.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE reminders");
        db.close();

        // -1 is the default read back when no id was cached, and the listener's second entry is
        // REMIND_ERROR.
        assertEquals(-1, add("b", "考试", "六级", START));
        assertEquals(Arrays.asList("success", CalendarReminderUtil.Status.REMIND_ERROR), results);
    }

    @Test
    public void deleteByIdOrByTitleAndDescriptionInTheAppsCalendarOnly() {
        register();
        long first = add("a", "考试", "四级", START);
        add("b", "考试", "四级", START);
        long sameTitle = add("c", "考试", "六级", START);
        // The foreign event shares title and description with events a and b but sits in another
        // calendar.
        addForeignEvent("考试", "四级");

        CalendarReminderUtil.deleteCalendarEventRemind(context, first, null, null, listener);
        // -1 with a title and description deletes by match instead of id; only b, in the app's
        // calendar, matches now.
        CalendarReminderUtil.deleteCalendarEventRemind(context, -1, "考试", "四级", listener);

        // Five successes: three adds and two deletes.
        assertEquals(Collections.nCopies(5, "success"), results);
        // The query also leaves out the foreign event, so only the event with the other
        // description remains.
        assertEquals(Arrays.asList(sameTitle), CalendarReminderUtil.queryCalendarEvent(context, "考试", null));
        try (Cursor events = query("events")) {
            // Left are that event and the foreign one; the foreign row, inserted last, keeps its
            // description.
            assertEquals(2, events.getCount());
            events.moveToLast();
            assertEquals("四级", events.getString(events.getColumnIndex("description")));
        }
    }

    @Test
    public void queryByTimeRangeAndByTitleWithOrWithoutDescription() {
        TrackingProvider provider = register();
        long morning = add("a", "考试", "四级", START);
        long evening = add("b", "考试", "六级", START + 10 * HOUR);
        add("c", "复习", "四级", START);

        // An empty description matches like no filter: both events with this title come back in id
        // order.
        assertEquals(Arrays.asList(morning, evening), CalendarReminderUtil.queryCalendarEvent(context, "考试", ""));
        assertEquals(Arrays.asList(evening), CalendarReminderUtil.queryCalendarEvent(context, "考试", "六级"));
        // The range START + 10 h to START + 11 h covers only the evening event.
        assertEquals(Arrays.asList(evening),
                CalendarReminderUtil.queryCalendarEvent(context, "考试", null, START + 10 * HOUR, START + 11 * HOUR));
        // Range and description must both match, and the evening event has the other description.
        assertEquals(Collections.emptyList(),
                CalendarReminderUtil.queryCalendarEvent(context, "考试", "四级", START + 10 * HOUR, START + 11 * HOUR));
        // An event that starts at START and ends an hour later is not returned for the range 0 to
        // START.
        assertEquals(Collections.emptyList(), CalendarReminderUtil.queryCalendarEvent(context, "考试", null, 0, START));
        // Every cursor handed out during the queries must be closed by now.
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void remindTimeCalculatorTakesAOneBasedMonth() {
        Calendar calendar = Calendar.getInstance();
        // Month argument 3 must come out as Calendar.MARCH, whose value is 2.
        calendar.setTimeInMillis(CalendarReminderUtil.remindTimeCalculator(2026, 3, 5, 9, 30));
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(5, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void testUtilAddsChecksAndDeletesATenMinuteEventInItsOwnCalendar() {
        register();
        addForeignEvent("背单词", "每日"); // the user's calendar, with an event that has no end (a repeating one)
        // The last argument gives the reminder in days ahead: 2 × 24 × 60 = 2880 minutes, as
        // asserted below.
        CalendarReminderTestUtil.addCalendarEvent(context, "背单词", "每日", START, 2);
        // The window START to START + 10 minutes matches the ten-minute event.
        assertTrue(CalendarReminderTestUtil.checkCalendarEvent(context, "背单词", "每日", START, START + 10 * 60 * 1000));
        try (Cursor reminders = query("reminders"); Cursor calendars = query("calendars"); Cursor events = query("events")) {
            reminders.moveToFirst();
            assertEquals(2 * 24 * 60, reminders.getInt(reminders.getColumnIndex("minutes")));
            // The app's calendar is the newest calendar row, created after the foreign one, and
            // the new event points to it.
            calendars.moveToLast();
            assertEquals("ExamPlanner", calendars.getString(calendars.getColumnIndex("account_name")));
            events.moveToLast();
            assertEquals(calendars.getLong(calendars.getColumnIndex("_id")), events.getLong(events.getColumnIndex("calendar_id")));
            assertEquals(TimeZone.getDefault().getID(), events.getString(events.getColumnIndex("eventTimezone")));
        }
        // Deleting by title removes only the app's event; the foreign one with the same title
        // remains, leaving one row.
        CalendarReminderTestUtil.deleteCalendarEvent(context, "背单词");
        assertFalse(CalendarReminderTestUtil.checkCalendarEvent(context, "背单词", "每日", START, START + 10 * 60 * 1000));
        try (Cursor events = query("events")) {
            assertEquals(1, events.getCount());
        }
    }
}
