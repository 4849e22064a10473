package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native ad SDK's loader (not the SDK's code). loadAD answers, posted on the main looper, with the
 * asked number of ads (title, description, icon URL), or with "no ad" when the app id or position id is empty.
 */
public class NativeAD {
    private final String appId;
    private final String posId;
    private final NativeAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        // Only empty ids fail; the SDK also reports network and fill failures through onNoAD.
        handler.post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                listener.onNoAD(new AdError(1, "appId 或 posId 为空"));
                return;
            }
            List<NativeADDataRef> ads = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                ads.add(new NativeADDataRef("原生广告" + i, "原生广告" + i + "的介绍",
                        "https://native.example/" + posId + "/" + i + ".png"));
            }
            listener.onADLoaded(ads);
        });
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> ads);
        void onADStatusChanged(NativeADDataRef ad);
        void onADError(NativeADDataRef ad, AdError error);
        void onNoAD(AdError error);
    }
}
