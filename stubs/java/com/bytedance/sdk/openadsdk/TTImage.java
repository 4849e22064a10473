package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the feed/reward ad SDK's ad image (not the SDK's code): its URL.
 */
public class TTImage {
    private final String imageUrl;

    TTImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
