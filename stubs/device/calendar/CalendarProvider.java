/*
 * Stand-in for the phone's calendar provider (content://com.android.calendar), which is part of
 * the device and not of Robolectric. A small SQLite-backed ContentProvider with the calendars,
 * events and reminders tables and the Instances range query; repeat rules are not expanded.
 * Register it with Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
package device.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class CalendarProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " account_name TEXT, account_type TEXT, calendar_displayName TEXT, visible INTEGER,"
                        + " calendar_color INTEGER, calendar_access_level INTEGER, sync_events INTEGER,"
                        + " calendar_timezone TEXT, ownerAccount TEXT, canOrganizerRespond INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                        + " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, hasAlarm INTEGER,"
                        + " rrule TEXT, eventTimezone TEXT)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " minutes INTEGER, method INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Unlike the platform provider, this branch ignores the projection, selection and sort
        // order and gives event columns such as dtstart and dtend rather than the Instances
        // columns begin, end and event_id.
        if (path.get(0).equals("instances")) {
            // instances/when/<begin>/<end>: the events that overlap the range
            return helper.getReadableDatabase().rawQuery(
                    "SELECT _id, calendar_id, title, description, dtstart, dtend FROM events"
                            + " WHERE dtstart < ? AND dtend > ?",
                    new String[]{path.get(3), path.get(2)});
        }
        return helper.getReadableDatabase().query(path.get(0), projection,
                withId(uri, selection), withId(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any table here accepts any row; the platform provider lets only a sync adapter add
        // calendars.
        String table = uri.getPathSegments().get(0);
        long id = helper.getWritableDatabase().insert(table, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(
                Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                withId(uri, selection), withId(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                withId(uri, selection), withId(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider gives a MIME type for each table; this stub always gives null.
        return null;
    }

    /** <table>/<id> narrows the selection to that row. */
    private static String withId(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        return path.size() < 2 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{path.get(1)});
    }
}
