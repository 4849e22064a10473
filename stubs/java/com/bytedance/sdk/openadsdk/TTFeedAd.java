package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the feed/reward ad SDK's feed ad (not the SDK's code): a native ad delivered in a feed.
 */
public class TTFeedAd extends TTNativeAd {

    TTFeedAd(String title, String description, TTImage icon, int interactionType, String source) {
        super(title, description, icon, interactionType, source);
    }
}
