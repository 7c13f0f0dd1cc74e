/*
 * Runs an in-app update through one shared instance holding the version data. `updateApp` shows an
 * `UpdateDialog` and checks storage permissions. A button tap starts `download()`, which reports
 * progress, success or failure back to the dialog, and on success checks `enabledInstall` before
 * `installApp` launches the system installer. When Android O or later lacks the install
 * permission, `enabledInstall` opens settings and sets `needPermissionToInstall`; a later
 * `checkToInstall` re-enters `updateApp`, which installs if the file exists. `reset` drops the
 * instance so the next `getInstance` uses new arguments.
 */
package com.app.primary.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.app.primary.CustomApp;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.List;

import rxhttp.RxHttp;

/*
 * 升级presenter
 * */
public class UpdatePresenter {
    /**
     * This request code is given to `startActivityForResult` when opening the unknown-app-sources
     * settings screen.
     */
    public static final int requestCode = 8887;

    private UpdateDialog mView;
    /**
     * Arguments passed to `getInstance` only take effect when this is null, that is, on the first
     * call or the first call after `reset`.
     */
    private static UpdatePresenter instance;

    private Activity activity;

    private boolean needForceUpdate;//是否强制更新
    private String newVersionNo;
    private String updateUrl;
    private String apkPath;
    private int newVersionFileSize;//更新包大小
    private String updateDesc;

    /**
     * Set when `enabledInstall` had to send the user to settings; `checkToInstall` and `updateApp`
     * read it to resume installing.
     */
    private boolean needPermissionToInstall = false;
    /**
     * Blocks a second concurrent download; both the success and the error callback clear it.
     */
    private boolean isLoading = false;

    private UpdatePresenter(Activity activity, boolean needForceUpdate, String newVersionNo, String updateUrl, int newVersionFileSize, String updateDesc) {
        this.activity = activity;
        this.needForceUpdate = needForceUpdate;
        this.newVersionNo = newVersionNo;
        this.updateUrl = updateUrl;
        this.newVersionFileSize = newVersionFileSize;
        this.updateDesc = updateDesc;
    }

    public static UpdatePresenter getInstance(Activity activity, boolean needForceUpdate, String newVersionNo, String updateUrl, int newVersionFileSize, String updateDesc) {
        // With double-checked locking, only the first caller's version data is stored, and later
        // calls return that same object unchanged.
        if (instance == null) {
            synchronized (UpdatePresenter.class) {
                if (instance == null) {
                    instance = new UpdatePresenter(activity, needForceUpdate, newVersionNo, updateUrl, newVersionFileSize, updateDesc);
                }
            }
        }
        return instance;
    }

    /**
     * 如果有需要安装升级包则继续安装升级包
     */
    public static void checkToInstall() {

        // Does nothing when no update has started or no install is pending.
        if (instance != null) {
            if (instance.isNeedPermissionToInstall()) {
                instance.updateApp();
            }
        }
    }

    public static void reset() {
        // The old presenter and its dialog are dropped, so the next `getInstance` builds a fresh
        // pair.
        instance = null;
    }

    /**
     * 立即更新跳转
     */
    public void updateApp() {
        //判断有没有升级下载权限

        if (null == mView) {
            // The dialog is created once per presenter and reused, so repeated calls show the same
            // dialog and keep its download state.
            mView = new UpdateDialog(activity, needForceUpdate, newVersionNo, updateDesc);
            mView.setPresenter(instance);
        }
        mView.show();
        // This local path is used only for the existence check below; `installApp` reads the field
        // set in `download()`.
        String apkPath = FileUtils.getApkPath(newVersionNo);
        File apkFile = new File(apkPath);
        if (apkFile.exists()) {
            Log.e("updateApp", "已下载的文件长度--" + apkFile.length());
        } else {
            Log.e("updateApp", "文件不存在");
        }
        // Both conditions must hold: the package is on disk, and the user was sent to settings
        // earlier. If permission is now granted, the flag is cleared and installation starts
        // without re-checking storage access.
        if (apkFile.exists() && needPermissionToInstall) {//升级包下载完毕 并且已经允许安装应用程序
            if (enabledInstall()) {
                needPermissionToInstall = false;
                installApp();
                return;
            }
        }

        if (!checkPermissions(activity)) {
            requestPermissions(activity, false);
        }
    }

    public boolean isNeedPermissionToInstall() {
        return needPermissionToInstall;
    }

    public void setNeedPermissionToInstall(boolean needPermissionToInstall) {
        this.needPermissionToInstall = needPermissionToInstall;
    }

    /**
     * 检查读写权限
     */
    public boolean checkPermissions(Context context) {
        // Returns true only when both storage permissions are granted.
        return XXPermissions.isGranted(context, Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * @param toDownload 是否是点击下载按钮，true 是，false 不是
     */
    public void requestPermissions(Context context, boolean toDownload) {
        String[] storagePermissions = new String[]{Permission.WRITE_EXTERNAL_STORAGE, Permission.READ_EXTERNAL_STORAGE};
        XXPermissions.with(context)
                .permission(storagePermissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // `all` is true only if every requested permission was granted; a partial
                        // grant just shows a toast and never downloads.
                        if (all) {
                            if (toDownload) {
                                download();
                            }
                        } else {
                            Toaster.show("部分权限未正常授予");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // `never` marks a permanent denial, which can only be undone from the
                        // app's system permission page.
                        if (never) {
                            Toaster.show("被永久拒绝授权，请手动授予位置权限");
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(context, permissions);
                        } else {
                            Toaster.show("获取位置权限失败");
                        }
                    }
                });

    }

    public void download() {
        // A tap while a download is running is ignored.
        if (isLoading) return;

        isLoading = true;
        apkPath = FileUtils.getApkPath(newVersionNo);
        File apkFile = new File(apkPath);

        // Any earlier file at this path is removed, so the download always writes from an empty
        // file.
        if (apkFile.exists()) {
            //删除原先的文件
            apkFile.delete();
        }

        RxHttp.get(updateUrl)
                //设置开启断点续传
                .setRangeHeader(0, -1, true)
                .asDownload(apkPath, AndroidSchedulers.mainThread(), progress -> {
                    Log.e("updateApp", "文件总大小：" + progress.getTotalSize());
                    int p = progress.getProgress(); //获取进度 0-100
                    long currentSize = progress.getCurrentSize(); //当前已下载的字节大小
                    long totalSize = progress.getTotalSize(); //要下载的总字节大小
                    if (mView != null) {
                        mView.nowProgress(p, currentSize, totalSize);
                    }

                }).subscribe(s -> {
            //下载成功
            isLoading = false;
            if (mView != null) {
                mView.downloadSuccess();
            }
            // The dialog is switched to its install button first; the install starts here only if
            // permission already exists, otherwise settings opens.
            if (enabledInstall()) {
                //安装应用
                installApp();
            }
        }, throwable -> {
            isLoading = false;
            if (mView != null) {
                mView.downloadErr();
            }
        });
    }


    /**
     * 跳转到设置-允许安装未知来源-页面
     */
    public boolean enabledInstall() {
        // Before Android O there is no per-app install permission to check, so installing is
        // always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = CustomApp.getInstance().getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                //有安装未知应用权限
                return true;
            } else {
                // Set before leaving for settings, so that `checkToInstall` → `updateApp` can
                // finish the install on return.
                needPermissionToInstall = true;
                Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                // The method returns false while settings is open; the result reaches the
                // activity's `onActivityResult` with `requestCode`.
                activity.startActivityForResult(intent, requestCode);
            }
        } else {
            return true;
        }
        return false;
    }

    public void installApp() {

        File apkFile = new File(apkPath);
        Log.e("updateApp", "安装时：已下载的文件长度--" + apkFile.length());
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, file URIs cannot be handed to other apps, so a `FileProvider` content
        // URI under "<package>.dc.fileprovider" with a read grant is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = activity.getPackageName() + ".dc.fileprovider";
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(FileProvider.getUriForFile(CustomApp.getInstance().getApplicationContext(), authority, apkFile), "application/vnd.android.package-archive");
        } else {
            // Below Android N, a plain file URI to the APK is passed to the installer.
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        activity.startActivity(install);
    }
}
