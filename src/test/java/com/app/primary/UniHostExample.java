/*
 * Command-line harness that plays the uni-app host: it builds a FragmentActivity, a calendar
 * module whose JS events are printed, and a helper, then runs each job named in the
 * comma-separated job property against them. Each job prints what would go back to JS; printScreen
 * then reports the top dialog, the latest toast and the next started activity. An optional press
 * property clicks the AlertDialog button with that label. Job inputs come from the options, grant,
 * dialog, force, url, version, versionCode and info system properties.
 */
package com.app.primary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.app.primary.helper.UniAppHelper;
import com.app.primary.ui.main.MainActivity;
import com.app.primary.uni_plugin.module.CalendarReminderModule;
import com.app.primary.update.FileUtils;
import com.hjq.permissions.Permission;
import com.zr.zhikao.R;

import device.calendar.CalendarProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;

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

    /**
     * Host activity every job runs against; printScreen reads the activities it started.
     */
    private FragmentActivity page;

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output to stdout so the helpers' logs appear between the printed
        // results.
        ShadowLog.stream = System.out;
        // Registers the in-test calendar provider under the real calendar authority, so calendar
        // queries and inserts land in it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Boolean.getBoolean is true only for -Dgrant=true; otherwise calendar permissions stay
        // ungranted.
        if (Boolean.getBoolean("grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.CALENDAR);
        }
        page = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CalendarReminderModule module = new CalendarReminderModule();
        // Plays the runtime's event channel: whatever the module sends as an event to JS arrives
        // here and is printed as ref, type and JSON data.
        module.mUniSDKInstance = new UniSDKInstance(page, (ref, type, data) ->
                System.out.println("event to JS: " + ref + " " + type + " " + JSON.toJSONString(data)));
        UniAppHelper helper = new UniAppHelper();
        // With no job property the empty default splits into one empty name, which reaches the
        // default case and throws.
        for (String job : System.getProperty("job", "").split(",")) {
            runJob(job, module, helper);
        }
    }

    private void runJob(String job, CalendarReminderModule module, UniAppHelper helper) throws InterruptedException {
        switch (job) {
            case "addToCalendar":
                module.addToCalendar(JSON.parseObject(System.getProperty("options")),
                        data -> System.out.println("callback to JS: " + JSON.toJSONString(data)));
                break;
            case "getCalendarEventCount":
                // WriteMapNullValue keeps keys whose value is null, so a null result field still
                // shows in the output.
                System.out.println("return to JS: " + JSON.toJSONString(
                        module.getCalendarEventCount(JSON.parseObject(System.getProperty("options"))),
                        com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
                break;
            case "toActivity":
                // The module starts MainActivity for result; the harness builds that page from the
                // captured intent, presses back and hands its result code and intent to
                // onActivityResult, as the runtime would forward them.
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
            case "update":
                // Storage permissions are granted up front so pressing update can start the
                // download without a permission prompt.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE);
                String version = System.getProperty("version");
                // Integer.getInteger falls back to 0 when versionCode is absent or not a number.
                helper.updateApp(page, Boolean.getBoolean("force"), System.getProperty("url"), version,
                        Integer.getInteger("versionCode", 0), System.getProperty("info"));
                printUpdateDialog();
                updateView(R.id.tv_update).performClick();
                System.out.println("pressed: update");
                // Polls up to 1000 times, 20 ms apart (about 20 s), idling the main looper each
                // round so download progress reaches the dialog, until the title starts with 下载;
                // on timeout it carries on and prints whatever state was reached.
                for (int i = 0; i < 1000 && !updateView(R.id.title).getText().toString().startsWith("下载"); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                printUpdateDialog();
                // File.length gives 0 for a missing file, so a failed download prints 0 bytes.
                System.out.println("downloaded: " + new File(FileUtils.getApkPath(version)).length() + " bytes");
                printScreen();
                System.out.println("(installs from this app allowed, back in the app)");
                // Allowing package installs and then calling checkUpdateToInstall mimics the user
                // coming back from the unknown-sources settings screen.
                shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);
                helper.checkUpdateToInstall();
                break;
            default:
                // An unknown name stops the whole run, so jobs after it in the list do not run.
                throw new IllegalArgumentException("unknown -Djob=" + job);
        }
        printScreen();
        String press = System.getProperty("press");
        if (press != null && ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            // which takes -3, -2, -1, i.e. BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE;
            // the first button whose text equals press is clicked and the search stops.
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

    /** A view of the update dialog's own layout (the AppCompat decor has another R.id.title). */
    private static TextView updateView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewById(id);
    }

    private static void printUpdateDialog() {
        // Idles the main looper first so posted UI changes are applied before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog: " + updateView(R.id.title).getText() + " / close "
                + (updateView(R.id.tv_close).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " / button " + updateView(R.id.tv_update).getText());
        // Prints only the rows the RecyclerView has laid out as children, casting each child to
        // TextView.
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.rv_update_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  row: " + ((TextView) rows.getChildAt(i)).getText());
        }
    }

    /** The dialog on top, the latest toast and the activity that was started. */
    private void printScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing skips a dialog that was already dismissed, since getLatestDialog still returns
        // it.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                    + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is printed once.
        Intent started = shadowOf(page).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started);
        }
    }
}
