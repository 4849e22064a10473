/*
 * Shows a short toast with App's context, moving to the main thread when needed.
 */
package app.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import mf.xs.xsgm.App;

/**
 * Toast 工具类
 */

public class ToastUtils {

    /**
     * 短提示，非主线程调用时转到主线程
     */
    public static void show(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            // The posted call runs show again on the main looper, where it takes the first branch.
            new Handler(Looper.getMainLooper()).post(() -> show(msg));
        }
    }
}
