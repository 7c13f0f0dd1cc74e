/*
 * Robolectric tests of the uni-app calendar module, with an in-test calendar provider under the
 * real authority and a UniSDKInstance whose events are collected with the callback results in
 * toJs. They cover writing an event from JS options, replacing it when the same id is added again,
 * failing and asking for permission when calendar access is missing, finding event ids by title
 * and remark, and forwarding the native page's result to JS as an event.
 */
package com.app.primary.uni_plugin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.app.primary.ui.main.MainActivity;
import com.hjq.permissions.Permission;
import com.zr.zhikao.R;

import device.calendar.CalendarProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalendarReminderModuleTest {

    /**
     * JS options: id keys the event for replacement, startDate and endDate bound the daily repeat,
     * and preRemindMinute sets the reminder.
     */
    private static final String OPTIONS = "{\"id\":\"7\",\"title\":\"考试提醒\",\"remark\":\"英语四级\","
            + "\"startDate\":\"2026-12-20 09:00:00\",\"endDate\":\"2026-12-31 23:59:59\",\"preRemindMinute\":15}";

    private FragmentActivity page;
    private CalendarReminderModule module;
    /**
     * Collects, in order, callback results and events sent to JS, each event as a [ref, type,
     * data] list.
     */
    private final List<Object> toJs = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered before the activity is built, so calendar content URIs resolve to the in-test
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        module = new CalendarReminderModule();
        module.mUniSDKInstance = new UniSDKInstance(page, (ref, type, data) -> toJs.add(Arrays.asList(ref, type, data)));
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.CALENDAR);
    }

    private Cursor query(String table) {
        return page.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
    }

    @Test
    public void addToCalendarWritesTheOptionsEventAndReplacesItOnTheSameId() throws Exception {
        grant();
        // Adding twice with the same id must leave a single event, so the second add replaces the
        // first.
        module.addToCalendar(JSON.parseObject(OPTIONS), toJs::add);
        module.addToCalendar(JSON.parseObject(OPTIONS), toJs::add);

        // Index 1 is the second add's callback result.
        assertEquals("{\"success\":true}", JSON.toJSONString(toJs.get(1)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // SimpleDateFormat uses the JVM's default time zone, so start and the UNTIL text depend on
        // the zone but match the module's values within one run.
        long start = format.parse("2026-12-20 09:00:00").getTime();
        String until = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(format.parse("2026-12-31 23:59:59"));
        try (Cursor events = query("events"); Cursor reminders = query("reminders")) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals("考试提醒", events.getString(events.getColumnIndex("title")));
            assertEquals("英语四级", events.getString(events.getColumnIndex("description")));
            assertEquals(start, events.getLong(events.getColumnIndex("dtstart")));
            // The event lasts two hours from startDate whatever endDate says, e.g. a 09:00 start
            // ends at 11:00; endDate only bounds the daily repeat rule.
            assertEquals(start + 2 * 60 * 60 * 1000, events.getLong(events.getColumnIndex("dtend")));
            assertEquals("FREQ=DAILY;UNTIL=" + until, events.getString(events.getColumnIndex("rrule")));
            // The newest reminder row belongs to the current event; its event_id is checked
            // against the single event's _id.
            reminders.moveToLast();
            assertEquals(15, reminders.getInt(reminders.getColumnIndex("minutes")));
            assertEquals(events.getLong(events.getColumnIndex("_id")), reminders.getLong(reminders.getColumnIndex("event_id")));
        }
    }

    @Test
    public void addToCalendarWithoutPermissionAsksForItAndFails() {
        // Without a grant the callback reports failure with a message, the module shows an
        // authorisation dialog, and nothing is written.
        module.addToCalendar(JSON.parseObject(OPTIONS), toJs::add);
        // Idling lets the dialog posted to the main looper appear.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{\"msg\":\"未授权日历权限，请先授权\",\"success\":false}", JSON.toJSONString(toJs.get(0)));
        assertEquals("授权提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        try (Cursor events = query("events")) {
            assertEquals(0, events.getCount());
        }
    }

    @Test
    public void getCalendarEventCountGivesTheMatchingIdsOrNullWithoutPermission() {
        // Without permission the result still has a code key, but its value is null; containsKey
        // tells that apart from a missing key.
        assertTrue(module.getCalendarEventCount(JSON.parseObject(OPTIONS)).containsKey("code"));
        assertNull(module.getCalendarEventCount(JSON.parseObject(OPTIONS)).get("code"));

        grant();
        // Null callbacks are passed; the adds still write their events.
        module.addToCalendar(JSON.parseObject(OPTIONS), null);
        // Id 8 and a different remark make this a separate event rather than a replacement of the
        // first.
        module.addToCalendar(JSON.parseObject(OPTIONS.replace("\"7\"", "\"8\"").replace("英语四级", "英语六级")), null);
        // Matching title and remark selects only the second event, whose _id is 2 as the second
        // row inserted into a fresh provider.
        JSONObject result = module.getCalendarEventCount(JSON.parseObject("{\"title\":\"考试提醒\",\"remark\":\"英语六级\"}"));
        assertEquals(Arrays.asList(2L), result.get("code"));
    }

    @Test
    public void toActivityFiresThePagesResponseToJs() {
        // The module starts MainActivity for result; the test builds that page from the captured
        // intent, presses back and forwards the result as the runtime would.
        module.toActivity();
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        MainActivity nativePage = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        nativePage.findViewById(R.id.btn_back).performClick();
        module.onActivityResult(CalendarReminderModule.REQUEST_CODE_OPEN_ACTIVITY,
                shadowOf(nativePage).getResultCode(), shadowOf(nativePage).getResultIntent());

        List<?> event = (List<?>) toJs.get(0);
        assertEquals("operatingCalendarModule", event.get(0));
        assertEquals("toCourseDetail", event.get(1));
        assertEquals("success", ((Map<?, ?>) ((Map<?, ?>) event.get(2)).get("detail")).get("response"));
        // Result code 0 is RESULT_CANCELED, yet the response extra is still sent to JS as a second
        // event.
        module.onActivityResult(CalendarReminderModule.REQUEST_CODE_OPEN_ACTIVITY, 0, new Intent().putExtra("response", "later"));
        assertEquals("later", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) toJs.get(1)).get(2)).get("detail")).get("response"));
    }
}
