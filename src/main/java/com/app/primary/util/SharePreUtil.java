/*
 * Wraps one private SharedPreferences file in a static instance that init replaces and getInstance
 * returns, null until init has run. Writes go through apply, so they reach disk asynchronously but
 * are visible to reads at once.
 */
package com.app.primary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the app's SharedPreferences. init() must run first.
 */
public class SharePreUtil {

    private static final String NAME = "share_pre";

    private static SharePreUtil instance;

    private final SharedPreferences sp;

    private SharePreUtil(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        synchronized (SharePreUtil.class) {
            // Uses the application context so the instance holds no activity; each call builds a
            // new instance and replaces the old one.
            instance = new SharePreUtil(context.getApplicationContext());
        }
    }

    public static SharePreUtil getInstance() {
        return instance;
    }

    /**
     * 保存long
     */
    public void saveLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    /**
     * 获取long
     */
    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    /**
     * 删除key对应的数据
     */
    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
