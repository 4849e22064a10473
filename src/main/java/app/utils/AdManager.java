/*
 * Hands out the ad SDK's manager from TTAdSdk.getAdManager; the Context argument is never used.
 */
package app.utils;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 信息流/激励视频广告 SDK 的入口
 */
public class AdManager {

    /**
     * 广告管理器：createAdNative 创建广告加载器，requestPermissionIfNecessary 申请广告所需权限
     */
    public static TTAdManager get(Context context) {
        return TTAdSdk.getAdManager();
    }
}
