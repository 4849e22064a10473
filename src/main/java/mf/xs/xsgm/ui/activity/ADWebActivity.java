/*
 * Shows a web page in its own activity. start passes the address as an intent extra, onCreate
 * loads it into the WebView, and the WebView is destroyed with the activity.
 */
package mf.xs.xsgm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mf.xs.xsgm.R;

/**
 * 广告网页
 */
public class ADWebActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "extra_url";
    private WebView mWebView;

    /**
     * The extra key is private, so start is the way to supply the page address.
     */
    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, ADWebActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_web);
        mWebView = (WebView) findViewById(R.id.ad_web);
        // 页面里的链接留在本页打开
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so it is released while the activity is
        // being torn down.
        mWebView.destroy();
        super.onDestroy();
    }
}
