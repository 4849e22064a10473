package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK (not the SDK's code): every event, pause and resume is written to the log with
 * tag "MobclickAgent" ("event bookshelf {type=...}", "pause", "resume"), where a test reads it back.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    /**
     * Logs only; the SDK uploads events.
     */
    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause");
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume");
    }
}
