package com.zalrevio.library_webview.view;

import android.content.Intent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class XWebView$WebChromeClientImpl$AjcClosure3 extends AroundClosure {
    public XWebView$WebChromeClientImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // Unboxes both codes from the state built in onActivityResult. It returns null because the
        // body returns nothing.
        XWebView.WebChromeClientImpl.onActivityResult_aroundBody2((XWebView.WebChromeClientImpl) state[0], Conversions.intValue(state[1]), Conversions.intValue(state[2]), (Intent) state[3], (JoinPoint) state[4]);
        return null;
    }
}
