/*
 * Converts between dp, sp and px and reports the sizes of the screen, an activity's decor view,
 * the status bar and the navigation bar. Every value comes from the application context's
 * resources through App.getContext(), except getDecorSize, which reads the given activity's
 * window. The dp and sp conversions go through getDisplayMetrics, so they follow the current
 * density and font scale.
 */
package app.utils;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Method;

import mf.xs.xsgm.App;

/**
 * 显示相关工具类，包括像素转换、尺寸获取
 */

public class DisplayUtils {

    /**
     * 包含状态栏的屏幕尺寸
     * 尺寸默认单位为px，转成dp使用公式px = dp * (dpi / 160)
     */
    public static int[] getScreenSize() {
        // Index 0 holds the width and index 1 the height, both in px.
        int[] size = new int[2];
        DisplayMetrics dm = getDisplayMetrics();
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
        return size;
    }

    /**
     * decor view 尺寸
     */
    public static int[] getDecorSize(AppCompatActivity activity) {
        int[] size = new int[2];
        // A decor view reports 0 for width and height until it has been laid out, so calling this
        // too early in an activity's life gives {0, 0}.
        View decorView = activity.getWindow().getDecorView();
        size[0] = decorView.getWidth();
        size[1] = decorView.getHeight();
        return size;
    }

    /**
     * dp to px
     */
    public static int dpToPx(int val) {
        // applyDimension multiplies by density, and the cast truncates the result: at density
        // 2.75, 10dp is 27.5 and returns 27.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                val,
                getDisplayMetrics());
    }

    /**
     * px to dp
     */
    public static int pxToDp(int val) {
        final float scale = getDisplayMetrics().density;
        // The cast truncates toward zero: 27px at density 2.75 is 9.8 and returns 9, so converting
        // to px and back need not give the starting value.
        return (int) (val / scale);
    }

    /**
     * sp to px
     */
    public static int spToPx(int val) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                val,
                getDisplayMetrics());
    }

    /**
     * px to sp
     */
    public static int pxToSp(int val) {
        // scaledDensity includes the user's font-size setting, so with larger system fonts the
        // same px value maps to fewer sp.
        final float fontScale = getDisplayMetrics().scaledDensity;
        return (int) (val / fontScale);
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        Resources resources = App.getContext().getResources();
        // The name is looked up in the framework's resource package, and getIdentifier returns 0
        // when no such dimension exists.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resId);
    }

    /**
     * 获取导航栏高度
     */
    public static int getNavigationBarHeight() {
        Resources resources = App.getContext().getResources();
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        // The height stays 0 both when the framework has no such dimension and when
        // hasNavigationBar reports no bar.
        if (resId > 0 && hasNavigationBar()) {
            height = resources.getDimensionPixelSize(resId);
        }
        return height;
    }

    /**
     * 判断是否带有导航栏
     */
    private static boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        Resources resources = App.getContext().getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id);
        }
        // A system property read through reflection overrides the resource flag: "1" forces false
        // and "0" forces true. Any other value, or any exception on the way, keeps the value read
        // from resources.
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return App.getContext().getResources().getDisplayMetrics();
    }
}
