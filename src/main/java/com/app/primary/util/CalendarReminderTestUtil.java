/*
 * Writes events into the device calendar through the Android calendar content provider, reads them
 * back and deletes them, all tied to one calendar account that the code creates itself.
 * addCalendarEvent first calls checkAndAddCalendarAccount. That method looks the account up by
 * name and type and creates it through addCalendarAccount when it is absent. addCalendarEvent then
 * inserts an event row and a reminder row keyed by the new event id. checkCalendarEvent scans
 * every event for an exact title, description, start and end match. deleteCalendarEvent removes
 * events with a given title only inside that account. A null cursor or a null insert result makes
 * the public methods return early without telling the caller.
 */
package com.app.primary.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 直接添加在手机的日历里面的备忘录
 */
public class CalendarReminderTestUtil {

    /**
     * Provider URI for the calendars table; both the account lookup and the account insert go
     * through it.
     */
    private static String CALENDER_URL ="content://com.android.calendar/calendars";//日历账户的URL

    /**
     * Event rows inserted here get the id that the reminder row later points to.
     */
    private static String CALENDER_EVENT_URL ="content://com.android.calendar/events";//添加日历事件URL

    /**
     * A reminder row needs an existing event id, so it can only be inserted after the event insert
     * succeeds.
     */
    private static String CALENDER_REMINDER_URL ="content://com.android.calendar/reminders";//添加日历事件提醒

    private static String CALENDARS_NAME ="ExamPlanner";//账户名

    /**
     * Account name and type together identify the app's calendar. checkCalendarAccount filters on
     * exactly this pair, so changing either value hides existing rows from the lookup and causes a
     * new account to be created.
     */
    private static String CALENDARS_ACCOUNT_NAME ="ExamPlanner";//账户名称

    private static String CALENDARS_ACCOUNT_TYPE ="com.example.examplanner";//账户的类型

    /**
     * Only what the calendar app shows; lookups never use it.
     */
    private static String CALENDARS_DISPLAY_NAME ="日程助手";//显示的名称


    /**
     * 检查账户是否存在，不存在则添加
     * @return 账户id，失败返回-1
     */
    private static int checkAndAddCalendarAccount(Context context){
        // A non-negative id means a calendar with this account name and type already exists, so
        // nothing is inserted.
        int oldId =checkCalendarAccount(context);//判断是否已有账户

        if(oldId >=0){
            return oldId;
        }else {
            long addId = addCalendarAccount(context);
            if(addId >=0){
                // After a successful insert the id is read again by query instead of using addId,
                // so the int returned is the _ID of the matching row.
                return checkCalendarAccount(context);
            }else {
                return -1;
            }
        }
    }

    /**
     * 检查账户是否存在
     * @return 账户id，没有账户返回-1
     */
    private static int checkCalendarAccount(Context context){
        // Only the account added below counts; other calendars on the device are not the app's.
        Cursor cursor =context.getContentResolver().query(Uri.parse(CALENDER_URL),
                null,CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?",
                new String[]{CALENDARS_ACCOUNT_NAME, CALENDARS_ACCOUNT_TYPE},null);

        // A null cursor means the provider could not be queried; it is treated the same as "no
        // account".
        if (cursor ==null){
            if (cursor!=null){

                cursor.close();
            }
            return -1;
        }

        try {
            int count =cursor.getCount();

            if(count>0){
                // If several calendars share this account name and type, the first row's _ID wins.
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            }else {
                return -1;
            }
        }finally {
            // The finally block closes the cursor on both the found and the not-found paths.
            if (cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * 添加一个账户
     * @return 新账户id，失败返回-1
     */
    private static long addCalendarAccount(Context  context){
        // The calendar's time zone is the device default at the moment of creation; a later change
        // of device zone does not update this row.
        TimeZone timezone =TimeZone.getDefault();

        ContentValues contentValues =new ContentValues();
        contentValues.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);
        contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        contentValues.put(CalendarContract.Calendars.VISIBLE, 1);
        contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        contentValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        contentValues.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        contentValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timezone.getID());
        contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        contentValues.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        // The provider only lets sync-adapter callers insert into the calendars table. The URI
        // therefore carries CALLER_IS_SYNCADAPTER=true plus the account name and type the row is
        // checked against.
        Uri  uri =Uri.parse(CALENDER_URL).buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();
        Uri result = context.getContentResolver().insert(uri,contentValues);

        // The new row id is parsed from the last path segment of the returned URI; -1 stands for
        // the provider returning no URI.
        return result==null? -1:ContentUris.parseId(result);
    }


    /**
     * 添加日历事件
     */
    public static void addCalendarEvent(Context context,String title,String describe,
                                        long remindTime,int previousDate){

        if(context==null){
            return;
        }

        // The first call may create the app's account as a side effect.
        int calId = checkAndAddCalendarAccount(context); // 获取日历账户id
        if (calId < 0) { // 获取账户id失败直接返回，添加日历事件失败
            return;
        }

        Calendar mCalendar =Calendar.getInstance();
        mCalendar.setTimeInMillis(remindTime);
        Date date =mCalendar.getTime();
        long start =date.getTime();
        // start is remindTime unchanged and end is ten minutes later: a start of 1,000,000 ms
        // gives an end of 1,600,000 ms.
        mCalendar.setTimeInMillis(start+10*60*1000);

        //结束时间
        long end =mCalendar.getTime().getTime();

        ContentValues eventContentValues =new ContentValues();
        eventContentValues.put(CalendarContract.Events.TITLE,title);
        eventContentValues.put(CalendarContract.Events.DESCRIPTION,describe);
        eventContentValues.put(CalendarContract.Events.CALENDAR_ID, calId);
        eventContentValues.put(CalendarContract.Events.DTSTART, start);
        eventContentValues.put(CalendarContract.Events.DTEND, end);
        // HAS_ALARM marks the event as carrying reminders; the reminder row itself is added below
        // only if this insert succeeds.
        eventContentValues.put(CalendarContract.Events.HAS_ALARM, 1);
        eventContentValues.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        //添加日历事件
        Uri eventUri =context.getContentResolver().insert(Uri.parse(CALENDER_EVENT_URL),eventContentValues);
        // Without an event URI there is no event id to attach a reminder to, so the method stops
        // and the caller gets no failure signal.
        if (eventUri ==null){
            return;
        }

        //事件提醒的设定
        long eventId =ContentUris.parseId(eventUri);
        ContentValues values =new ContentValues();
        // MINUTES counts back from DTSTART: previousDate 2 gives 2 * 24 * 60 = 2880 minutes, and 0
        // alerts at the start itself. The int product overflows once previousDate exceeds 1491308.
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // 提前previousDate天有提醒，注意：最小以天为单位，不能精确到时分
        values.put(CalendarContract.Reminders.MINUTES, previousDate * 24 * 60);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri reminderUri = context.getContentResolver().insert(Uri.parse(CALENDER_REMINDER_URL), values);
        // If the reminder insert fails, the event already inserted stays in the calendar without a
        // reminder.
        if (reminderUri == null) {
            return;
        }
    }


    /**
     * 查询日历中是否有该提醒事件
     */
    public static boolean checkCalendarEvent(Context context,String title,String describe,
                                            long startTime,long endTime){
        if (context==null)
            return false;

        // Every event the provider exposes is read, from any calendar, with no selection; the
        // matching happens in Java below.
        Cursor  cursor =context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL),
                null,null,null,null);

        if(cursor ==null){
            if(cursor !=null)
                cursor.close();

            return false;
        }

        try {
           if (cursor.getCount()>0){
               while (cursor.moveToNext()){
                   String titleIns =cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
                   String descIns =cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
                   // A recurring event has no DTEND; getLong reads an empty column as 0.
                   long startIns =cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                   long endIns =cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));

                   // A null title or description never matches, so passing either as null always
                   // yields false. The times must equal DTSTART and DTEND to the millisecond.
                   if (title!=null && title.equals(titleIns)&&
                           describe!=null&&describe.equals(descIns)&&
                           startTime== startIns&& endTime == endIns)
                       return true;
               }
           }

           return false;
        }finally {

            if (cursor!=null)
                cursor.close();
        }
    }


    /**
     * 删除标题匹配的日历事件
     */
    public static void deleteCalendarEvent(Context context,String title) {
        if (context == null) {
            return;
        }
        // Unlike addCalendarEvent, this lookup never creates the account. When the account is
        // absent, calId is -1, no event's CALENDAR_ID equals it, and nothing is deleted.
        int calId = checkCalendarAccount(context); // 只删除本应用账户里的事件
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(CALENDER_EVENT_URL), null, null, null, null);
        if (eventCursor == null) {
            if (eventCursor != null) {
                eventCursor.close();
            }
            return;
        }
        try {
            if (eventCursor.getCount() > 0) {
                //遍历所有事件，找到参数对应的项
                eventCursor.moveToFirst();
                // The scan covers every row, so every event with this title in the app's calendar
                // is deleted, not just the first.
                while (eventCursor.isAfterLast() == false) {
                    String eventTitle = eventCursor.getString(eventCursor.getColumnIndex("title"));
                    // A null or empty title deletes nothing but still walks the whole cursor.
                    if (!TextUtils.isEmpty(title)) {
                        if (title.equals(eventTitle) && calId == eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID))) {
                            int id = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events._ID));//取得id
                            // The event is deleted by appending its _ID to the events URI, so
                            // exactly one row is targeted.
                            Uri deleteUri = ContentUris.withAppendedId(Uri.parse(CALENDER_EVENT_URL), id);
                            int rows = context.getContentResolver().delete(deleteUri, null, null);
                            // A -1 result ends the method, and any later matching events stay in
                            // place.
                            if (rows == -1) {//事件删除失败
                                return;
                            }
                        }
                    }
                    eventCursor.moveToNext();
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }


}
