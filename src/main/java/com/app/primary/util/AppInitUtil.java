/*
 * Runs at app start-up: it sets up the Toaster library, then MMKV storage through MMKVUtil.init,
 * then SharePreUtil, each with the app context.
 */
package com.app.primary.util;

import com.app.primary.CustomApp;
import com.hjq.toast.Toaster;

public class AppInitUtil {

    public static  void initAppStart(){
        Toaster.init(CustomApp.getInstance());

        /**
         * 初始化MMKV
         */
        MMKVUtil.init(CustomApp.getInstance().appContext);
        /**
         * 初始化SharedPreferences工具
         */
        SharePreUtil.init(CustomApp.getInstance().appContext);
    }
}
