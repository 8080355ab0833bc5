package com.dortaro.moca.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an action's web page (extra ACTION_URL) or embedded HTML (extra ACTION_EMBEDDED_HTML) in a
 * full-screen WebView.
 */
public class WebPageActivity extends Activity {

    private static final String ACTION_URL = "com.dortaro.moca.ui.ACTION_URL";
    private static final String ACTION_EMBEDDED_HTML = "com.dortaro.moca.ui.ACTION_EMBEDDED_HTML";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(ACTION_URL);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, getIntent().getStringExtra(ACTION_EMBEDDED_HTML), "text/html", "UTF-8", null);
        }
    }
}
