/*
 * Robolectric test that app start-up has run: the static instance is the test application, and the
 * SharedPreferences and MMKV helpers work without the test initialising them. It then opens the
 * native page, presses its back button and checks the result it finishes with.
 */
package com.app.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;


import com.app.primary.ui.main.MainActivity;
import com.app.primary.util.MMKVUtil;
import com.app.primary.util.SharePreUtil;
import com.zr.zhikao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndTheNativePageAnswers() {
        assertSame(RuntimeEnvironment.getApplication(), CustomApp.getInstance());
        // Reaching this line without a NullPointerException shows that something at start-up
        // called SharePreUtil.init, since getInstance is null before that.
        SharePreUtil.getInstance().saveLong("start", 7L);
        assertEquals(7L, SharePreUtil.getInstance().getLong("start", -1));
        MMKVUtil.getInstance().saveValue("start", "ok");
        assertEquals("ok", MMKVUtil.getInstance().getString("start"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("success", shadowOf(activity).getResultIntent().getStringExtra("response"));
    }
}
