package com.zalrevio.library_webview.view;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class XWebView$WebChromeClientImpl$AjcClosure1 extends AroundClosure {
    public XWebView$WebChromeClientImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Casts follow the state order built in onShowFileChooser. The boolean is boxed because
        // the advice works with Object results.
        Object[] state = this.state;
        return Conversions.booleanObject(XWebView.WebChromeClientImpl.onShowFileChooser_aroundBody0((XWebView.WebChromeClientImpl) state[0], (WebView) state[1], (ValueCallback) state[2], (WebChromeClient.FileChooserParams) state[3], (JoinPoint) state[4]));
    }
}
