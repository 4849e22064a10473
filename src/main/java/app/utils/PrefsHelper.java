/*
 * Lazily creates one SharedPreferences store opened in multi-process mode and exposes typed
 * getters and setters over it. A single Editor is created at construction and reused. Every put
 * and remove commits at once, so each write blocks until it is saved. Getters read straight from
 * the SharedPreferences object.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import mf.xs.xsgm.App;

/**
 * 轻量缓存工具类
 */

public class PrefsHelper {

    /**
     * Every key lives in the preferences file with this name, so changing it leaves values stored
     * earlier unreachable.
     */
    private static final String PREFS_NAME = "FreeNovelPavilion";
    private static PrefsHelper instance;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;


    //登陆状态
    public static final String KEY_IS_LOGIN = "is_login";
    //首次进入阅读页
    public static final String KEY_FIRST_ENTER_READ = "first_enter_read";
    //首次进入Store页选择性别
    public static final String KEY_STORE_ENTER_SEX = "is_store_enter_sex";
    //书架模式
    public static final String KEY_BOOK_SHELF_MODEL = "BookShelfModel";
    //app进入模式
    public static final String KEY_APP_ENTER_TYPE = "AppEnterType";
    //sos是否隐藏
    public static final String KEY_SOS_HIDE = "SOS_HIDE";
    private PrefsHelper() {
        prefs = App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        editor = prefs.edit();
    }

    public static PrefsHelper getInstance(){
        if (instance == null) {
            synchronized (PrefsHelper.class){
                if(instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }

    public String getString(String key){
        // A missing key reads as an empty string, so callers cannot tell an unset key from a
        // stored "".
        return prefs.getString(key, "");
    }

    public void putString(String key, String value){
        editor.putString(key, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public void putInt(String key,int value){
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean b){
        editor.putBoolean(key,b);
        editor.commit();
    }

    public int getInt(String key, int defaultVal) {
        return prefs.getInt(key, defaultVal);
    }

    public boolean getBoolean(String key, boolean d){
        return prefs.getBoolean(key,d);
    }

    public void putLong(String key,long time){
        editor.putLong(key, time);
        editor.commit();
    }

    public Long getLong(String key, long defaultTime){
        // The primitive long is boxed into the Long that is returned.
        return prefs.getLong(key,defaultTime);
    }

    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }

}
