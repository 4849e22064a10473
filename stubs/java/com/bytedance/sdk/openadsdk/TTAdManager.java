package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the feed/reward ad SDK's manager (not the SDK's code): creates ad loaders. It asks for no
 * permissions: the ads it delivers need none.
 */
public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }

    public void requestPermissionIfNecessary(Context context) {
    }
}
