/*
 * Stand-in for MMKV, whose native library is built for phones only and does not load on the JVM.
 * Values are kept in memory and written through to a properties file under the root folder, so a
 * new instance over the same folder reads them back.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

public class MMKV {

    private static String rootDir;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        rootDir = root.getPath();
        return rootDir;
    }

    public static MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        // Each call builds a new object with its own copy loaded from the file, so a write made
        // through one object is seen by another only after its clearMemoryCache; MMKV itself
        // shares one store among all handles to the same ID.
        return new MMKV(new File(rootDir, "mmkv.default"));
    }

    private void load() {
        values.clear();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private synchronized boolean put(String key, byte[] value) {
        values.setProperty(key, Base64.getEncoder().encodeToString(value));
        return save();
    }

    private synchronized byte[] get(String key) {
        String value = values.getProperty(key);
        return value == null ? null : Base64.getDecoder().decode(value);
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean putText(String key, Object value) {
        return put(key, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    private String getText(String key) {
        byte[] bytes = get(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private <T> T decode(String key, T defaultValue, Function<String, T> parse) {
        String text = getText(key);
        return text == null ? defaultValue : parse.apply(text);
    }

    public boolean encode(String key, String value) {
        return putText(key, value);
    }

    public boolean encode(String key, int value) {
        return putText(key, value);
    }

    public boolean encode(String key, boolean value) {
        return putText(key, value);
    }

    public boolean encode(String key, double value) {
        return putText(key, value);
    }

    public boolean encode(String key, long value) {
        return putText(key, value);
    }

    public boolean encode(String key, float value) {
        return putText(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return putText(key, JSON.toJSONString(value));
    }

    public boolean encode(String key, byte[] value) {
        return put(key, value);
    }

    public boolean encode(String key, Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            return put(key, parcel.marshall());
        } finally {
            parcel.recycle();
        }
    }

    public String decodeString(String key, String defaultValue) {
        return decode(key, defaultValue, text -> text);
    }

    public int decodeInt(String key, int defaultValue) {
        return decode(key, defaultValue, Integer::parseInt);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return decode(key, defaultValue, Boolean::parseBoolean);
    }

    public double decodeDouble(String key, double defaultValue) {
        return decode(key, defaultValue, Double::parseDouble);
    }

    public long decodeLong(String key, long defaultValue) {
        return decode(key, defaultValue, Long::parseLong);
    }

    public float decodeFloat(String key, float defaultValue) {
        return decode(key, defaultValue, Float::parseFloat);
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        return decodeStringSet(key, defaultValue, HashSet.class);
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue, Class<? extends Set> cls) {
        String text = getText(key);
        if (text == null) {
            return defaultValue;
        }
        try {
            Set<String> set = cls.getDeclaredConstructor().newInstance();
            set.addAll(JSON.parseArray(text, String.class));
            return set;
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }

    public byte[] decodeBytes(String key, byte[] defaultValue) {
        byte[] bytes = get(key);
        return bytes == null ? defaultValue : bytes;
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> tClass, T defaultValue) {
        byte[] bytes = get(key);
        if (bytes == null) {
            return defaultValue;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) tClass.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        } finally {
            parcel.recycle();
        }
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        save();
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
        save();
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    /** Drops what is held in memory; the values are read again from the file. */
    public synchronized void clearMemoryCache() {
        load();
    }
}
