package com.zalrevio.library_webview.interfaces;

/**
 * Calls from the page. They arrive on a WebView background thread, not the UI thread.
 */
public interface OnWebCallEventListener {
    /**
     * The page called window.webView.closeWebview(data); data is null when it gave none.
     */
    void onWebClosed(String data);
}
