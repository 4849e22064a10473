package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the feed/reward ad SDK's constants (not the SDK's code): only the orientation the app asks for.
 */
public final class TTAdConstant {
    public static final int VERTICAL = 1;
}
