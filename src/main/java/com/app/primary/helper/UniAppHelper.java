/*
 * Native helper that JavaScript-facing code calls for navigation, calendar permission handling,
 * app updates and restarts. Calendar permission work goes through two private wrappers around
 * XXPermissions. checkPermission reads the grant state. requestPermission asks for the permissions
 * and reacts to a denial, offering the app settings screen when the denial is permanent.
 * requestCalendarPermission returns early when the permission is already granted, otherwise it
 * asks, optionally after an explanatory CircleDialog. Update work is handed to UpdatePresenter
 * through its getInstance and static calls. The class has no fields, so any new instance behaves
 * the same.
 */
package com.app.primary.helper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.app.primary.ui.main.MainActivity;
import com.app.primary.update.UpdatePresenter;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.view.listener.OnButtonClickListener;

import java.util.List;

/**
 * UniApp与原生的交互
 */
public class UniAppHelper {

    public void jump(Activity context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only writes the runtime class names of both arguments to the log; nothing is started or
     * forwarded.
     */
    public void sendObj(Activity context, Intent intent) {
        Log.d("activity", context.getClass().getName());
        Log.d("intent", intent.getClass().getName());
    }

    /**
     * 检查日历权限
     */
    public boolean checkCalendarPermission(FragmentActivity activity) {
        // Passes the whole calendar permission group as varargs, so the answer covers every
        // permission in that group together.
        return checkPermission(activity, Permission.Group.CALENDAR);
    }

    /**
     * 申请日历权限
     */
    public void requestCalendarPermission(FragmentActivity activity, boolean showDialog) {
        // Returning here means no dialog and no request appear once access is already granted.
        if (checkCalendarPermission(activity)) {
            return;
        }
        if (showDialog) {
            // Outside touches cannot dismiss the dialog, so the user must pick a button; only the
            // positive one goes on to the system request.
            new CircleDialog.Builder()
                    .setTitle("授权提醒")
                    .setText("请授权日历读写权限才能使用订阅日历提醒功能")
                    .setCanceledOnTouchOutside(false)
                    .setPositive("授权", new OnButtonClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            requestPermission(activity, Permission.Group.CALENDAR);
                            return true;
                        }
                    })
                    .setNegative("取消", new OnButtonClickListener() {
                        // Cancel only closes the dialog, so no request is made and the permission
                        // stays missing.
                        @Override
                        public boolean onClick(View v) {
                            return true;
                        }
                    })
                    .create()
                    .show(activity.getSupportFragmentManager());
        } else {
            // Without the dialog, the system request is shown straight away with no explanation
            // first.
            requestPermission(activity, Permission.Group.CALENDAR);
        }

    }

    /**
     * 检查权限
     */
    private boolean checkPermission(FragmentActivity activity, String... permissions) {
        return XXPermissions.isGranted(activity, permissions);
    }

    /**
     * 请求权限
     */
    private void requestPermission(FragmentActivity activity, String... permissions) {
        XXPermissions.with(activity)
                .permission(permissions)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // all is false when only part of the requested group was granted, for
                        // example read but not write.
                        if (!all) {
                            Toaster.show("部分权限未正常授予");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never means the system will not show the prompt again, so the only way
                        // forward is the app settings page.
                        if (never) {
                            new CircleDialog.Builder()
                                    .setTitle("授权提醒")
                                    .setText("应用被永久拒绝授权，请手动授予权限")
                                    .setCanceledOnTouchOutside(false)
                                    .setPositive("授权", new OnButtonClickListener() {
                                        // Here permissions is the onDenied parameter (the denied
                                        // list), not the outer varargs, so the settings page is
                                        // opened for exactly those permissions.
                                        @Override
                                        public boolean onClick(View v) {
                                            // 被永久拒绝授权，跳转到应用设置界面去开启权限
                                            XXPermissions.startPermissionActivity(activity, permissions);
                                            return true;
                                        }
                                    })
                                    .setNegative("取消", new OnButtonClickListener() {
                                        @Override
                                        public boolean onClick(View v) {
                                            return true;
                                        }
                                    })
                                    .create()
                                    .show(activity.getSupportFragmentManager());

                        } else {
                            // A plain denial only shows a toast; a later call can prompt again.
                            Toaster.show("获取权限失败");
                        }
                    }
                });
    }

    /**
     * app 应用更新
     */
    public void updateApp(Activity context, boolean isForceFul, String downloadFilePath, String versionName, int versionCode, String versionInfo) {
        // versionName goes to getInstance as newVersionNo and downloadFilePath as updateUrl; this
        // method does no checking of its own.
        UpdatePresenter presenter = UpdatePresenter.getInstance(
                context, isForceFul, versionName, downloadFilePath, versionCode, versionInfo);
        // All update behaviour, including forced updates, is decided inside UpdatePresenter.
        presenter.updateApp();
    }

    /**
     * 检查更新并安装
     */
    public void checkUpdateToInstall() {
        // Static call, so it needs no instance created by updateApp in this helper.
        UpdatePresenter.checkToInstall();
    }

    /**
     * 重置应用更新的状态
     */
    public void resetAppUpdate() {
        UpdatePresenter.reset();
    }

    /**
     * 重启app
     */
    public void restartApp(Context context) {
        // The launch intent is the one the package manager reports for the app's own package.
        String packName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);
        PendingIntent restartIntent = PendingIntent.getActivity(
                context.getApplicationContext(), 0, intent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The RTC alarm fires the launch intent 200 ms from now; System.exit then ends this
        // process, so the alarm is what starts the app again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, restartIntent);
        // kill当前应用
        System.exit(0);
    }

}
