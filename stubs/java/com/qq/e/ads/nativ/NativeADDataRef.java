package com.qq.e.ads.nativ;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for the native ad SDK's ad data (not the SDK's code): the ad's texts; the exposure and click the app
 * reports are written to the log (tag "NativeAD", e.g. "exposured 原生广告1", "clicked 原生广告1").
 */
public class NativeADDataRef {
    private final String title;
    private final String desc;
    private final String iconUrl;

    NativeADDataRef(String title, String desc, String iconUrl) {
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Only logs; the SDK reports it to its server.
     */
    public void onExposured(View view) {
        Log.i("NativeAD", "exposured " + title);
    }

    public void onClicked(View view) {
        Log.i("NativeAD", "clicked " + title);
    }
}
