/*
 * Gives the file path of a downloaded upgrade package for a version name, creating the apk folder
 * under the app's files directory if it is absent; e.g. 1.2.0 gives apk/app_v1.2.0.apk.
 */
package com.app.primary.update;

import com.app.primary.CustomApp;

import java.io.File;

public class FileUtils {

    /**
     * 升级包的保存路径，位于FileProvider的file_paths所共享的apk目录
     */
    public static String getApkPath(String versionNo) {
        File dir = new File(CustomApp.getInstance().getFilesDir(), "apk");
        dir.mkdirs();
        return new File(dir, "app_v" + versionNo + ".apk").getPath();
    }
}
