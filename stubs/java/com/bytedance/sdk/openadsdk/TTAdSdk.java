package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the feed/reward ad SDK's entry point (not the SDK's code): hands out the one ad manager.
 */
public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
