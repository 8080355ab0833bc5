package com.elnoro.mocashowcase.map;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that tells its listener when a page has finished loading.
 */
public class MOCAWebViewClient extends WebViewClient {

    /**
     * Hears the end of each page load.
     */
    public interface WebViewListener {
        void onPageFinished(WebView view, String url);
    }

    private WebViewListener _listener;

    public void setWebViewListener(WebViewListener listener) {
        _listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        _listener.onPageFinished(view, url);
    }
}
