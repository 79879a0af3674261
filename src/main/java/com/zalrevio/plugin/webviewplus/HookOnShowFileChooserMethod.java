package com.zalrevio.plugin.webviewplus;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Around advice on XWebView's file chooser and its activity result. It lets the original bodies
 * run and gives back their result.
 */
@Aspect
public class HookOnShowFileChooserMethod {
    private static final HookOnShowFileChooserMethod INSTANCE = new HookOnShowFileChooserMethod();

    public static HookOnShowFileChooserMethod aspectOf() {
        return INSTANCE;
    }

    @Around("execution(* com.zalrevio.library_webview.view.XWebView.WebChromeClientImpl.onShowFileChooser(..))")
    public boolean onWebViewShowFileChooser(ProceedingJoinPoint point) throws Throwable {
        return (Boolean) point.proceed();
    }

    @Around("execution(* com.zalrevio.library_webview.view.XWebView.WebChromeClientImpl.onActivityResult(..))")
    public void onWebViewActivityResult(ProceedingJoinPoint point) throws Throwable {
        point.proceed();
    }
}
