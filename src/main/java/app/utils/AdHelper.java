/*
 * Collects device identifiers and a user-agent string once, then uses them with HTTP helpers to
 * send report requests and to fetch a promoted APK and hand it to the system installer. init must
 * run first, because it sets context, which every read method and downloadApp depend on. It also
 * fills the four values the getters return. Each read method turns a missing value into "", so
 * after init the getters never return null. report sends GET requests whose result is ignored,
 * while downloadApp chains a download, a report, the installer screen and a second report.
 */
package app.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.File;
import java.io.IOException;

import mf.xs.xsgm.App;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 推广广告工具：设备信息（请求推广列表用）、上报、下载安装推广应用
 */
public class AdHelper {
    private static final String TAG = "AdHelper";

    /**
     * Application context taken from App; it stays null until init runs.
     */
    private Context context;
    private String deviceId;
    private String androidId;
    private String macAddress;
    private String userAgent;

    /**
     * 读取一次设备信息
     */
    public void init() {
        // This must be assigned before the read calls below, since each of them queries a system
        // service through it.
        context = App.getContext();
        deviceId = readDeviceId();
        androidId = readAndroidId();
        macAddress = readMacAddress();
        userAgent = readUserAgent();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * 设备号，没有权限或取不到时为空串
     */
    private String readDeviceId() {
        // Without the phone-state permission the read is skipped and "" is returned, instead of
        // calling into TelephonyManager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            // Android 10 起普通应用不能读取设备号
            return "";
        }
    }

    private String readAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private String readMacAddress() {
        // The Wi-Fi service is taken from the application context; a missing service, connection
        // info or address all give "".
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    private String readUserAgent() {
        // The JVM's http.agent property is tried first. Only when it is empty and the platform is
        // API 17 or newer does WebView's default agent fill in.
        String ua = System.getProperty("http.agent");
        if (TextUtils.isEmpty(ua) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ua = WebSettings.getDefaultUserAgent(context);
        }
        return ua == null ? "" : ua;
    }

    /**
     * 上报（GET 请求，不关心结果），空地址不上报
     */
    public void report(String url) {
        // null or "" URLs are dropped here, so report fields that the server left empty cost no
        // request.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpClient.getInstance().getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "report failed: " + url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, and closing the response releases its connection.
                response.close();
            }
        });
    }

    /**
     * 下载推广应用到应用的下载目录，保存后上报下载完成，再打开安装界面并上报安装
     *
     * @param name          应用名（文件名）
     * @param url           下载地址
     * @param endReport     下载完成上报地址
     * @param installReport 安装上报地址
     */
    public void downloadApp(String name, String url, final String endReport, final String installReport) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // 外部存储不可用
            return;
        }
        // A slash in name becomes an underscore, so the file stays directly inside dir. For
        // example, "a/b" is saved as "a_b.apk", and a null or empty name gives "app.apk".
        final File apk = new File(dir, (TextUtils.isEmpty(name) ? "app" : name.replace('/', '_')) + ".apk");
        HttpClient.getInstance().downloadFile(url, dir.getPath(), apk.getName(), () -> {
            report(endReport);
            // The installer intent is started from the main looper, whatever thread runs the
            // download callback. FLAG_ACTIVITY_NEW_TASK is needed because context is the
            // application context, not an Activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                report(installReport);
            });
        });
    }
}
