package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the feed/reward ad SDK's ad loader (not the SDK's code). Every request is answered, posted on the
 * main looper: feed requests with the slot's ad count of feed ads (title, description, icon URL, interaction type
 * 1 for odd and 2 for even numbers, source), reward video requests with a video that is loaded, then cached.
 */
public class TTAdNative {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loadFeedAd(final AdSlot adSlot, final FeedAdListener listener) {
        // Never calls onError, unlike the SDK, which reports failed loads through it.
        handler.post(() -> {
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 1; i <= adSlot.getAdCount(); i++) {
                ads.add(new TTFeedAd("信息流广告" + i, "信息流广告" + i + "的介绍",
                        new TTImage("https://feed.example/" + adSlot.getCodeId() + "/" + i + ".png"),
                        i % 2 == 1 ? 1 : 2, "广告主" + i));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
        handler.post(() -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            listener.onRewardVideoCached();
        });
    }

    public interface FeedAdListener {
        void onError(int code, String message);
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }
}
