/*
 * Manages reminders in the device calendar through the calendar content provider. It can add an
 * event with an optional daily repeat and an alert, delete events by id or by title and
 * description, and list the ids of matching events. Every public path except remindTimeCalculator
 * first resolves a calendar id with checkAndAddCalendarAccounts. That method picks an existing
 * calendar from the provider, or creates the app's own account when the provider lists none.
 * addCalendarEventRemind ties repeated calls together through a caller-chosen key: the id of the
 * last event it added is kept in SharePreUtil under that key, and that older event is deleted
 * before the new one is inserted. Outcomes go to OnCalendarRemindListener, with Status naming the
 * step that failed.
 */
package com.app.primary.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 日历账户、日历事件及提醒的添加、删除与查询
 */
public class CalendarReminderUtil {

    /**
     * Provider URIs, assigned once in the static block below before any method can run.
     */
    private static String calanderURL =null;

    private static String calanderEventURL =null;

    private static String calanderRemiderURL =null;

    static {
        // FROYO is API level 8: from that level on the com.android.calendar authority is used, and
        // below it the code uses the calendar authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            calanderURL = "content://com.android.calendar/calendars";
            calanderEventURL = "content://com.android.calendar/events";
            calanderRemiderURL = "content://com.android.calendar/reminders";

        } else {
            calanderURL = "content://calendar/calendars";
            calanderEventURL = "content://calendar/events";
            calanderRemiderURL = "content://calendar/reminders";
        }

    }

    private static String CALENDARS_NAME ="ExamPlanner";//账户名

    private static String CALENDARS_ACCOUNT_NAME ="ExamPlanner";//账户名称

    /**
     * Account name and type written into the calendar row that addCalendarAccount creates; the
     * lookup in checkCalendarAccounts does not filter on them.
     */
    private static String CALENDARS_ACCOUNT_TYPE ="com.example.examplanner";//账户的类型

    private static String CALENDARS_DISPLAY_NAME ="日程助手";//显示的名称

    private static String CALENDARS_EVENT_ID ="";


    /**
     * 检查账户是否存在，不存在则添加
     * @return 账户id，失败返回-1
     */
    private static int checkAndAddCalendarAccounts(Context context){
        int oldId =checkCalendarAccounts(context);//判断是否已有账户

        if(oldId >=0){
            return oldId;
        }else {
            long addId = addCalendarAccount(context);
            if(addId >=0){
                // The second query is unfiltered too, so the id returned is whichever calendar
                // sorts last, not necessarily the row just inserted.
                return checkCalendarAccounts(context);
            }else {
                return -1;
            }
        }
    }

    /**
     * 检查账户是否存在
     * @return 账户id，没有账户返回-1
     */
    private static int checkCalendarAccounts(Context context){
        // Every calendar on the device is listed, in ascending order of access level. The last row
        // is therefore one with the highest access level, such as a calendar the user owns, and
        // the app's own account is not singled out. It is created only when the provider lists no
        // calendar at all.
        Cursor cursor =context.getContentResolver().query(Uri.parse(calanderURL),
                null,null,null,CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " ASC ");

        if (cursor ==null){
            if (cursor!=null){
                cursor.close();
            }
            return -1;
        }

        try {
            int count =cursor.getCount();

            if(count>0){
                // Only the last row is read; ties in access level fall to the provider's order.
                cursor.moveToLast();
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            }else {
                return -1;
            }
        }finally {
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

        // Inserting into the calendars table is allowed only for a sync-adapter caller. The URI
        // therefore carries CALLER_IS_SYNCADAPTER=true and the account name and type that the
        // inserted row must match.
        Uri  uri =Uri.parse(calanderURL).buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE)
                .build();

        Uri result = context.getContentResolver().insert(uri,contentValues);

        // The id is taken from the returned URI's last path segment; -1 stands for a failed
        // insert.
        return result==null? -1:ContentUris.parseId(result);
    }

    /**
     * Tells the listener which step failed. A failure to resolve a calendar id gives
     * CALENDAR_ERROR, a failed event insert gives EVENT_ERROR, and a failed reminder insert or
     * event delete gives REMIND_ERROR.
     */
    public enum Status{
        CALENDAR_ERROR,

        EVENT_ERROR,

        REMIND_ERROR
    }


    /**
     * Called synchronously from the add and delete methods on the caller's thread; every call site
     * checks for a null listener first.
     */
    public interface OnCalendarRemindListener{

        void onSuccess();

        void onFailed(Status status);
    }

    /**
     * 需要自己控制权限的申请，这里就不做过多处理了
     * @param context  Context
     * @param key  最后一次添加日历提醒成功之后保存的key，这里Id存在缓存里面实现了删除功能
     * @param title  日历标题
     * @param description  日历描述
     * @param dtStart  开始时间
     * @param dtEnd  结束时间
     * @param advanceTime  提前提醒时间
     * @param untilDate  结束日期
     * @param count   重复次数
     */
    public static void addCalendarEventRemind(Context context, String key, String title, String description,
                                              long dtStart, long dtEnd, int advanceTime, String untilDate,
                                              int count,OnCalendarRemindListener listener){

        // The calendar resolved here becomes the new event's calendar_id, and it may be a user
        // calendar rather than the app's account.
        int calId = checkAndAddCalendarAccounts(context);
        if (calId < 0) {
            if (listener!=null){
                listener.onFailed(Status.CALENDAR_ERROR);
            }
            return;
        }

        long eventId =-1;
        // With an empty key no earlier event is looked up and the new id is not stored, so
        // repeated calls leave every added event in place.
        if (!TextUtils.isEmpty(key)){
            eventId =SharePreUtil.getInstance().getLong(key,-1);
        }

        //如果之前存在有提醒事件 删除他
        if (eventId>=0&&deleteCalendarEventRemindById(context,eventId)){
            if (!TextUtils.isEmpty(key)){
                SharePreUtil.getInstance().remove(key);
            }
            Log.e("CalendarReminder", "删除提醒成功");
        }

        //这里就直接插入数据了
        Uri insertCalendarEventUri =insertCalendarEvent(context,calId,title,description,dtStart,dtEnd,untilDate,count);
        if (insertCalendarEventUri==null){
            if (listener!=null){
                listener.onFailed(Status.EVENT_ERROR);
            }
            return;
        }

        // The new event's id is parsed from the URI and becomes both the reminder's EVENT_ID and
        // the value cached under key.
        long calendarEventId = ContentUris.parseId(insertCalendarEventUri);

        //重新创建一个新的提醒
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, calendarEventId);
        //advanceTime 分钟前提醒此事件
        values.put(CalendarContract.Reminders.MINUTES, advanceTime);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

        // If this insert fails the event stays without a reminder, and its id is not saved under
        // key, so the next call with this key will not delete it.
        Uri insertReminderUri = context.getContentResolver().insert(Uri.parse(calanderRemiderURL), values);
        if (insertReminderUri==null){
            if (listener!=null){
                listener.onFailed(Status.REMIND_ERROR);
            }
            return;
        }

        //缓存事件id
        if (!TextUtils.isEmpty(key)){
            // Saved only after both inserts succeed, so the key always names an event that got its
            // reminder.
            SharePreUtil.getInstance().saveLong(key,calendarEventId);
        }

        if (listener!=null){
            listener.onSuccess();
        }
    }

    /**
     * 插入日历事件
     * @param context  COntext
     * @param calId  lId检查后方法得到的值  事件数据插入calendar需要它
     * @param title 日历标题
     * @param description  日历描述
     * @param dtStart 开始时间
     * @param dtEnd 结束时间
     * @param untilDate 结束日期
     * @param count 重复次数
     *
     * @return 插入事件的Uri，插入失败返回null
     */
    private static Uri insertCalendarEvent(Context context,long calId,String title, String description,
                                           long dtStart, long dtEnd,String untilDate
            , int count){
        // title, description and calendar_id are the literal column names behind the Events TITLE,
        // DESCRIPTION and CALENDAR_ID constants.
        ContentValues event = new ContentValues();
        event.put("title", title);
        event.put("description", description);
        event.put("calendar_id", calId);
        event.put(CalendarContract.Events.DTSTART, dtStart);
        event.put(CalendarContract.Events.DTEND, dtEnd);
        event.put(CalendarContract.Events.HAS_ALARM, 1);

        String rRule =null;

        //这个是重复的设置
        if (!TextUtils.isEmpty(untilDate)) {
            // untilDate is copied into the rule as given, so it must already be in the
            // recurrence-rule UNTIL format the provider accepts.
            rRule = "FREQ=DAILY;" + "UNTIL=" + untilDate;
        }
        // count takes precedence: with untilDate set and count 5, the rule becomes
        // FREQ=DAILY;COUNT=5 and untilDate is dropped.
        if (count > 0) {
            rRule = "FREQ=DAILY;" + "COUNT=" + count;
        }
        // With neither untilDate nor a positive count no RRULE is written, and the event occurs
        // once.
        if (!TextUtils.isEmpty(rRule)) {
            event.put(CalendarContract.Events.RRULE, rRule);
        }

        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = context.getContentResolver().insert(Uri.parse(calanderEventURL), event);
        return eventUri;
    }


    /**
     * 删除日历事件，这里做了两个处理，优先使用Id删除，其次使用标题删除
     * @param eventId  id是多少事件都会被删除
     * @param title  标题符合的都会被删除
     */
    //事件删除需要权限,考虑申请
    public static void deleteCalendarEventRemind(Context context,long eventId,
                                                 String title, String description,
                                                 OnCalendarRemindListener listener){

        // Any non-negative id takes only this path. Title and description are ignored, and the
        // listener gets exactly one callback.
        if (eventId>=0){
            if (!deleteCalendarEventRemindById(context,eventId)){
                if (listener!=null){
                    listener.onFailed(Status.REMIND_ERROR);
                }
                return;
            }else {
                if (listener!=null){
                    listener.onSuccess();
                }
                return;
            }
        }

        // On the title path, a missing title or description returns at once: nothing is deleted
        // and no callback fires.
        if (TextUtils.isEmpty(title)||TextUtils.isEmpty(description)){
            return;
        }

        // This may create the app's account. The calendar it returns follows the access-level
        // ordering of checkCalendarAccounts.
        int calId = checkAndAddCalendarAccounts(context);
        if (calId < 0) {
            if (listener!=null){
                listener.onFailed(Status.CALENDAR_ERROR);
            }

            return;
        }

        // Events from all calendars are read with no selection; the calendar, title and
        // description filter is applied in the loop below.
        Cursor eventCursor = context.getContentResolver().query(Uri.parse(calanderEventURL), null, null, null, null);
        if (eventCursor == null) {
            if (eventCursor != null) {
                eventCursor.close();
            }

            return;
        }

        try {
            if (eventCursor.getCount() <= 0) {
                return;
            }

            //遍历所有事件，找到参数对应的项
            eventCursor.moveToFirst();
            while (!eventCursor.isAfterLast()) {
                long calendarId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
                String eventTitle = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.TITLE));
                String eventDescribe = eventCursor.getString(eventCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));

                // An event matches only if it sits in calendar calId and its title and description
                // are exactly equal to the given ones.
                if (calId == calendarId&&
                        !TextUtils.isEmpty(title) && title.equals(eventTitle)&&
                        !TextUtils.isEmpty(description)&&description.equals(eventDescribe)) {

                    long id = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events._ID));//取得id
                    // Each matching event is deleted, and onSuccess fires once per deletion, so
                    // the listener may hear from this method several times or, with no match, not
                    // at all. A failed deletion fires onFailed and ends the scan.
                    boolean isDeleteSuccess =deleteCalendarEventRemindById(context,id);
                    if (!isDeleteSuccess){ //事件删除失败
                        if (listener!=null){
                            listener.onFailed(Status.REMIND_ERROR);
                        }

                        return;
                    }else {
                        if (listener!=null){
                            listener.onSuccess();
                        }
                    }
                }

                eventCursor.moveToNext();
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    private static boolean deleteCalendarEventRemindById(Context context,long id){
        Uri deleteUri = ContentUris.withAppendedId(Uri.parse(calanderEventURL), id);
        // delete returns the number of rows removed. Only -1 counts as failure here, so removing 0
        // rows, for example for an unknown id, still yields true.
        int rows = context.getContentResolver().delete(deleteUri, null, null);

        return rows != -1;
    }


    /**
     * 日历查询，按时间范围查询事件实例
     * @param beginTime 开始时间，为0时不比较
     * @param endTime 结束时间，为0时不比较
     * @param title 标题
     * @param desc 描述，为空时不比较
     * @return 匹配的id列表
     */
    public static List<Long> queryCalendarEvent(Context context,
                                                String title,
                                                String desc,
                                                long beginTime,
                                                long endTime) {
        List<Long> calendarIds = new ArrayList<>();

        // Even a pure query can create the app's account through this call.
        int calId = checkAndAddCalendarAccounts(context);
        if (calId < 0) {
            return calendarIds;
        }

        ContentResolver mContentResolver = context.getContentResolver();
        // The Instances URI takes the begin and end millis as path segments, and the provider
        // returns the occurrences that fall in that range.
        Uri.Builder eventBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // beginTime and endTime serve twice: as the range here, and as exact-match filters below.
        // A value of 0 skips the filter, but it is still used as a range bound here.
        ContentUris.appendId(eventBuilder, beginTime);
        ContentUris.appendId(eventBuilder, endTime);
        Cursor cursor = mContentResolver.query(eventBuilder.build(), null, null, null, null);

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return calendarIds;
        }

        // The do-while is reached only when the cursor has at least one row, so reading the first
        // row is always valid.
        cursor.moveToFirst();
        do {
            long calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
            String titleSearched = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            String descSearched = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));
            long startTimeSearch = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            long endTimeSearch = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));

            if (calId == calendarId) {
                // A continue inside do-while jumps to the moveToNext condition, so the cursor
                // still advances. TextUtils.equals lets a null title match only rows whose title
                // is null.
                if (!TextUtils.equals(title, titleSearched)) {
                    continue;
                }

                // Description is compared only when desc is non-empty; title is always compared.
                if (!TextUtils.isEmpty(desc)) {
                    if (!TextUtils.equals(desc, descSearched)) {
                        continue;
                    }
                }

                if (beginTime != 0) {
                    if (beginTime != startTimeSearch) {
                        continue;
                    }
                }

                if (endTime != 0) {
                    if (endTime != endTimeSearch) {
                        continue;
                    }
                }

                // A repeating event can add one id for each of its occurrences in range that pass
                // the filters.
                calendarIds.add(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID)));
            }

        }while (cursor.moveToNext());
        cursor.close();

        return calendarIds;
    }


    /**
     * 日历查询 长期日期刷新
     * @param title 标题
     * @param desc 描述，为空时不比较
     * @return 匹配的事件id列表
     */
    public static List<Long> queryCalendarEvent(Context context,String title, String desc) {
        List<Long> calendarIds = new ArrayList<>();

        int calId = checkAndAddCalendarAccounts(context);
        if (calId < 0) { // 获取账户id失败直接返回
            return calendarIds;
        }

        ContentResolver mContentResolver = context.getContentResolver();
        // Unlike the range overload, this reads the events table directly, so a repeating event
        // yields a single id however often it recurs.
        Cursor cursor = mContentResolver.query(Uri.parse(calanderEventURL), null, null, null, null);

        if (cursor == null || cursor.getCount() ==0) {
            if (cursor != null) {
                cursor.close();
            }
            return calendarIds;
        }

        cursor.moveToFirst();
        do {
            long calendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
            String titleSearched = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            String descSearched = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION));

            // Same calendar, title and description checks as the range overload, without any time
            // comparison.
            if (calId == calendarId) {
                if (!TextUtils.equals(title, titleSearched)) {
                    continue;
                }

                if (!TextUtils.isEmpty(desc)) {
                    if (!TextUtils.equals(desc, descSearched)) {
                        continue;
                    }
                }

                calendarIds.add(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID)));
            }

        }while (cursor.moveToNext());
        // Closed only after the loop; an exception thrown inside the loop would leave the cursor
        // open.
        cursor.close();

        return calendarIds;
    }

    /**
     * 规定日历添加的时间
     * @param year 年
     * @param month 月
     * @param day   日
     * @param hour   时
     * @param minute  分
     * @return long 时间戳（毫秒）
     */
    public static long remindTimeCalculator(int year,int month,int day,int hour,int minute){
        // Calendar.getInstance holds the current moment, and set(...) leaves the seconds and
        // milliseconds untouched, so the result carries the current second and millisecond.
        Calendar calendar =Calendar.getInstance();
        // month is 1-based here and is converted to the 0-based Calendar field: month 3 becomes 2,
        // which is March. The fields are read in the device's default time zone.
        calendar.set(year,month-1,day,hour,minute);
        return calendar.getTimeInMillis();
    }

}
