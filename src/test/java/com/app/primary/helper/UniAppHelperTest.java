/*
 * Robolectric tests of the helper's JS-facing calls against a plain FragmentActivity: opening the
 * native page, logging class names, restarting through an alarm and process exit, and the calendar
 * permission flows with their dialogs, settings intent and toasts.
 */
package com.app.primary.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.app.primary.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UniAppHelperTest {

    private FragmentActivity page;
    private final UniAppHelper helper = new UniAppHelper();

    @Before
    public void setUp() {
        // A fresh activity per test, so intents started in one test are not read in another.
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private AlertDialog shownDialog() {
        // Idles the main looper so a dialog posted to it is shown before the latest one is read;
        // the result is null if no AlertDialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void jumpOpensTheNativePage() {
        helper.jump(page);
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendObjLogsTheClassNames() {
        helper.sendObj(page, new Intent());
        assertEquals(FragmentActivity.class.getName(), ShadowLog.getLogsForTag("activity").get(0).msg);
        assertEquals(Intent.class.getName(), ShadowLog.getLogsForTag("intent").get(0).msg);
    }

    @Test
    public void restartAppSetsARelaunchAlarmThenExits() {
        // System.exit would end the test JVM, so this manager turns exit into a catchable
        // SecurityException while letting every other permission check pass.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            helper.restartApp(page);
            fail("the process should exit");
        } catch (SecurityException e) {
            // The message proves exit was called with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored even when an assertion fails, so later code can exit normally.
            System.setSecurityManager(previous);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(page.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm is due about 200 ms after the call; the 1 s tolerance covers the time between
        // restartApp and this check.
        assertTrue(Math.abs(System.currentTimeMillis() + 200 - alarm.getTriggerAtMs()) < 1000);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void calendarPermissionDialogFirstThenDeniedForGoodOpensTheSettings() {
        // Robolectric grants no runtime permissions by default, so the check starts false.
        assertFalse(helper.checkCalendarPermission(page));
        // Passing true shows an explanation dialog first; its positive button goes on to request
        // the permissions.
        helper.requestCalendarPermission(page, true);
        AlertDialog ask = shownDialog();
        assertEquals("请授权日历读写权限才能使用订阅日历提醒功能", shadowOf(ask).getMessage());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no rationale flags set the denial counts as permanent, so a second dialog offers
        // the app's settings page.
        AlertDialog never = shownDialog();
        assertFalse(ask.isShowing());
        assertEquals("应用被永久拒绝授权，请手动授予权限", shadowOf(never).getMessage());
        never.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings URI names the app's own package.
        assertEquals("package:com.zr.zhikao", settings.getDataString());
    }

    @Test
    public void calendarPermissionDeniedOrPartlyGrantedShowsAToast() {
        // Marking both calendar permissions as needing a rationale makes the denial ordinary
        // rather than permanent, so only a toast appears and no dialog.
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        helper.requestCalendarPermission(page, false);
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());

        // With only READ_CALENDAR granted the request is partly granted, which gives a different
        // toast, and the check stays false because WRITE_CALENDAR is still missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        helper.requestCalendarPermission(page, false);
        assertTrue(ShadowToast.showedToast("部分权限未正常授予"));
        assertFalse(helper.checkCalendarPermission(page));
    }
}
