package com.app.primary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.app.primary.helper.UniAppHelper;
import com.app.primary.ui.main.MainActivity;
import com.app.primary.uni_plugin.module.CalendarReminderModule;
import com.hjq.permissions.Permission;
import com.zr.zhikao.R;

import device.calendar.CalendarProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the uni-app runtime's part for one JS call, named on the command line, e.g.
 * mvn -q test -Dtest=UniHostExample -Djob=addToCalendar -Dgrant=true -Doptions='{...}'
 * and prints what goes back to JS and what shows on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    private FragmentActivity page;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String job = System.getProperty("job", "");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        if (Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.CALENDAR);
        }
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarReminderModule module = new CalendarReminderModule();
        module.mUniSDKInstance = new UniSDKInstance(page, (ref, type, data) ->
                System.out.println("event to JS: " + ref + " " + type + " " + JSON.toJSONString(data)));
        UniAppHelper helper = new UniAppHelper();
        switch (job) {
            case "addToCalendar":
                module.addToCalendar(JSON.parseObject(System.getProperty("options")),
                        data -> System.out.println("callback to JS: " + JSON.toJSONString(data)));
                break;
            case "getCalendarEventCount":
                System.out.println("return to JS: " + JSON.toJSONString(
                        module.getCalendarEventCount(JSON.parseObject(System.getProperty("options"))),
                        com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
                break;
            case "toActivity":
                module.toActivity();
                Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
                MainActivity nativePage = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
                nativePage.findViewById(R.id.btn_back).performClick();
                module.onActivityResult(CalendarReminderModule.REQUEST_CODE_OPEN_ACTIVITY,
                        shadowOf(nativePage).getResultCode(), shadowOf(nativePage).getResultIntent());
                break;
            case "jump":
                helper.jump(page);
                break;
            case "sendObj":
                helper.sendObj(page, page.getIntent());
                break;
            case "checkCalendarPermission":
                System.out.println("return to JS: " + helper.checkCalendarPermission(page));
                break;
            case "requestCalendarPermission":
                helper.requestCalendarPermission(page, Boolean.getBoolean("dialog"));
                break;
            default:
                throw new IllegalArgumentException("unknown -Djob=" + job);
        }
        printScreen();
        String press = System.getProperty("press");
        if (press != null && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            for (int which = -3; which < 0; which++) {
                Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
                if (button != null && press.contentEquals(button.getText())) {
                    System.out.println("pressed: " + press);
                    button.performClick();
                    break;
                }
            }
            printScreen();
        }
    }

    /** The dialog on top, the latest toast and the activity that was started. */
    private void printScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(page).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started);
        }
    }
}
