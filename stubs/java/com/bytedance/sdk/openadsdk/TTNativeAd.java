package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the feed/reward ad SDK's native ad (not the SDK's code): holds the ad's texts. Registering a view
 * reports the show at once and makes a click on the click view report a click; it downloads nothing.
 */
public class TTNativeAd {
    private final String title;
    private final String description;
    private final TTImage icon;
    private final int interactionType;
    private final String source;

    TTNativeAd(String title, String description, TTImage icon, int interactionType, String source) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.interactionType = interactionType;
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TTImage getIcon() {
        return icon;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public String getSource() {
        return source;
    }

    /**
     * Ignores the activity; the SDK uses it for download ads.
     */
    public void setActivityForDownloadApp(Activity activity) {
    }

    public void registerViewForInteraction(ViewGroup container, View clickView, final AdInteractionListener listener) {
        clickView.setOnClickListener(v -> listener.onAdClicked(v, TTNativeAd.this));
        listener.onAdShow(this);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);
        void onAdCreativeClick(View view, TTNativeAd ad);
        void onAdShow(TTNativeAd ad);
    }
}
