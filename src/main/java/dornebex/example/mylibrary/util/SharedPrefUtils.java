/*
 * Thin wrappers over private SharedPreferences, each reading or writing one int or string value.
 * Writes use commit, which blocks until the value is saved; its boolean result is ignored.
 */
package dornebex.example.mylibrary.util;

import android.content.Context;

/**
 * SharedPreferences 读写工具
 */
public class SharedPrefUtils {

    /**
     * 读取整数：文件名和键名都是 name
     */
    public static int readIntFromSP(Context context, String name, int defValue) {
        // defValue is returned when the file or key holds no value yet.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(name, defValue);
    }

    /**
     * 写入整数：文件名和键名都是 name
     */
    public static void writeIntToSP(Context context, String name, int value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(name, value).commit();
    }

    /**
     * 读取字符串，没有时返回 null
     */
    public static String readStringFromSP(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * 写入字符串
     */
    public static void writeStringToSP(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
