package com.zalrevio.library_webview.interfaces;

import com.zalrevio.library_webview.view.XWebView;

public interface OnWebImageLongClickListener {
    /**
     * An image of the page was long-pressed; view.getHitTestResult() tells which.
     */
    void onWebImageLongClick(XWebView view);
}
