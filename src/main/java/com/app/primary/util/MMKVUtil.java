/*
 * Wraps the default MMKV key-value store in a lazily created singleton: one saveValue overload per
 * stored type, and typed getters that fall back to fixed defaults. init must run before the first
 * getInstance, because the private constructor opens MMKV.defaultMMKV, which needs MMKV.initialize
 * to have set up the storage root. Each save returns the boolean result of MMKV's encode.
 */
package com.app.primary.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.util.Set;

public class MMKVUtil {

    private static final String TAG = "MMKVUtil";

    /**
     * The one store handle that every instance method reads and writes.
     */
    private MMKV kv = null;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * threads that skip the lock.
     */
    private static volatile MMKVUtil instance;

    private MMKVUtil() {
        kv = MMKV.defaultMMKV();
    }

    public static void init(Context context){
        // initialize returns the storage root directory, which is only logged here.
        String root = MMKV.initialize(context);
        Log.d(TAG,"mmkv root: " + root);
    }


    public static MMKVUtil getInstance() {
        if (instance == null) {
            synchronized (MMKVUtil.class) {
                if (instance == null) {
                    instance = new MMKVUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 删除所有数据，并清除内存缓存
     */
    public void clearAll(){
        // Removes every key from the store, then drops the in-memory copy as well.
        kv.clearAll();
        clearMemoryCache();
    }


    /**
     * 清除内存缓存
     */
    public void clearMemoryCache(){
        kv.clearMemoryCache();
    }


    /**
     * 删除key对应的数据
     */
    public void remove(String key ){
        kv.removeValueForKey(key);
    }

    /**
     * 删除多个key对应的数据
     */
    public void remove(String[] keys){
        kv.removeValuesForKeys(keys);
    }


    /**
     * 保存String值
     */
    public boolean saveValue(String key,String value){
        return kv.encode(key,value);
    }


    /**
     * 获取保存String值
     */
    public String getString(String key){
        // A missing key reads as "", so an empty string that was stored cannot be told apart from
        // an absent one.
        return kv.decodeString(key,"");
    }

    /**
     * 保存int值
     */
    public boolean saveValue(String key,int value){
        return kv.encode(key,value);
    }

    /**
     * 获取int值
     */
    public int getInt(String key){
        // Missing numeric keys read as 0 and a missing boolean reads as false, with the same
        // ambiguity as for strings.
        return kv.decodeInt(key,0);
    }


    /**
     * 保存布尔值
     */
    public boolean saveValue(String key,boolean value){
        return kv.encode(key,value);
    }

    /**
     * 获取boolean值
     */
    public boolean getBoolean(String key){
        return kv.decodeBool(key,false);
    }


    /**
     * 保存double值
     */
    public boolean saveValue(String key,double value){
        return kv.encode(key,value);
    }

    /**
     * 获取double
     */
    public double getDouble(String key){
        return kv.decodeDouble(key,0);
    }


    /**
     * 保存Parcelable
     */
    public boolean saveValue(String key,Parcelable value){
        return kv.encode(key,value);
    }

    /**
     * 获取Parcelable值
     */
    public <T extends Parcelable> T  getParcelable(String key,Class<T> tClass){
        return kv.decodeParcelable(key,tClass,null);
    }

    /**
     * 获取Parcelable值，带默认值
     */
    public<T extends Parcelable> T getParcelable(String key,Class<T> tClass,T defaultResult){
        return kv.decodeParcelable(key,tClass,defaultResult);
    }


    /**
     * 保存long
     */
    public boolean saveValue(String key,long value){
        return kv.encode(key,value);
    }

    /**
     * 获取long
     */
    public long getLong(String key){
        return kv.decodeLong(key,0);
    }

    /**
     * 保存float
     */
    public boolean saveValue(String key,float value){
        return kv.encode(key,value);
    }

    /**
     * 获取float
     */
    public double getFloat(String key){
        // MMKV decodes a float, which is widened to double on return.
        return kv.decodeFloat(key,0);
    }


    /**
     * 保存Set
     */
    public boolean saveValue(String key, Set<String> value){
        return kv.encode(key,value);
    }

    /**
     * 获取Set
     */
    public  Set<String> getStringSet(String key){
        // Returns null when the key is absent, so callers must check before iterating.
        return kv.decodeStringSet(key,null);
    }

    /**
     * 获取Set，带默认值和Set类型
     */
    public  Set<String> getStringSet(String key,Set<String> defaultResult,Class<? extends Set> clazz){
        // clazz picks the Set implementation that MMKV builds for the decoded value; defaultResult
        // is returned when the key is absent.
        return kv.decodeStringSet(key,defaultResult,clazz);
    }

    /**
     *  保存二进制
     */
    public boolean saveValue(String key,byte[] value){
        return kv.encode(key,value);
    }

    /**
     * 获取二进制
     */
    public byte[] getBytes(String key){
        // Returns null when the key is absent.
        return kv.decodeBytes(key,null);
    }

}
