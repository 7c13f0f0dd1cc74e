/*
 * Checks under Robolectric that values saved through MMKVUtil read back unchanged, and that a new
 * MMKV.defaultMMKV() object over the same store reads them back too. It also checks that remove
 * and clearAll make keys read as their defaults. setUp gives each test a fresh MMKVUtil.
 */
package com.app.primary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.tencent.mmkv.MMKV;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMKVUtilTest {

    private MMKVUtil kv;

    @Before
    public void setUp() throws Exception {
        // Each test is a new app start over a new folder; the singleton of an earlier one is dropped.
        Field instance = MMKVUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The first null is the target object, which a static field ignores.
        instance.set(null, null);
        kv = MMKVUtil.getInstance();
    }

    @Test
    public void savedValuesReadBackAndOutliveTheInstance() {
        Set<String> set = new HashSet<>(Arrays.asList("a", "b"));
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        kv.saveValue("s", "文字");
        // (1L << 53) + 1 = 9007199254740993 is the smallest positive long that a double cannot
        // hold exactly, so an equal read-back shows the value never passed through a double.
        kv.saveValue("l", (1L << 53) + 1);
        kv.saveValue("set", set);
        kv.saveValue("p", bundle);

        assertEquals("文字", kv.getString("s"));
        assertEquals((1L << 53) + 1, kv.getLong("l"));
        assertEquals(set, kv.getStringSet("set"));
        assertEquals("v", kv.getParcelable("p", Bundle.class).getString("k"));
        // A new object loads the stored file again, so these reads show the values were written
        // out and not only kept in kv.
        MMKV fresh = MMKV.defaultMMKV();
        assertEquals("文字", fresh.decodeString("s", null));
        assertEquals((1L << 53) + 1, fresh.decodeLong("l", 0));
        assertEquals(set, fresh.decodeStringSet("set", null));
    }

    @Test
    public void removeAndClearAllLeaveKeysReadingAsNeverSaved() {
        kv.saveValue("s", "x");
        kv.saveValue("i", 5);
        kv.saveValue("b", true);
        kv.remove("s");
        assertEquals("", kv.getString("s"));
        assertEquals(5, kv.getInt("i"));

        kv.clearAll();
        assertEquals(0, kv.getInt("i"));
        assertFalse(kv.getBoolean("b"));
        // Key i held an int; after clearAll the set and parcelable getters give null for it, their
        // value for an absent key.
        assertNull(kv.getStringSet("i"));
        assertNull(kv.getParcelable("i", Bundle.class));
        assertEquals(0, MMKV.defaultMMKV().decodeInt("i", 0));
    }
}
