/*
 * Provides a WebView subclass that applies a fixed set of WebSettings and installs its own
 * WebViewClient and WebChromeClient wrappers. The overridden setters only store the caller's
 * clients, and the wrappers forward a subset of callbacks to them. Page script gets a "webView"
 * object whose closeWebview calls reach OnWebCallEventListener, and a long press on an image
 * reaches OnWebImageLongClickListener. The wrapper chrome client runs file chooser requests
 * through an anchor activity and AspectJ around advice from HookOnShowFileChooserMethod.
 * setAnchorActivity must be called before tel: links or the chooser, and the host must pass its
 * activity results to onActivityResult so the chosen file reaches the page.
 */
package com.zalrevio.library_webview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.interfaces.OnWebCallEventListener;
import com.zalrevio.library_webview.interfaces.OnWebImageLongClickListener;
import com.zalrevio.plugin.webviewplus.HookOnShowFileChooserMethod;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class XWebView extends WebView {
    private OnWebImageLongClickListener mOnWebImageLongClickListener;
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;
    private OnWebCallEventListener mOnWebCallEventListener;
    private WebChromeClientImpl mWebChromeClientImpl;
    /**
     * Used directly for tel: links and to start the file chooser for a result; it stays null until
     * setAnchorActivity is called.
     */
    private Activity activity;

    public void setAnchorActivity(Activity activity) {
        this.activity = activity;
    }

    public XWebView(Context context) {
        super(context);
        init(context);
    }

    public XWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init(Context context) {
        final WebSettings settings = getSettings();
        // allow javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setLoadWithOverviewMode(true);
        // Mixed-content mode exists only from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        // Kept in a field so the public onActivityResult can route chooser results to the pending
        // callback.
        mWebChromeClientImpl = new WebChromeClientImpl();
        // Calls go to super because this class overrides both setters to only store the client.
        // That is how the wrappers get installed while outside clients stay behind them.
        super.setWebViewClient(new WebViewClientImpl());
        super.setWebChromeClient(mWebChromeClientImpl);

        // Page script reaches the bridge as window.webView, for example
        // webView.closeWebview("done").
        addJavascriptInterface(new JSBridge(), "webView");

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final HitTestResult result = getHitTestResult();
                // Only the three image hit types notify the listener; links, text and blank areas
                // do nothing.
                switch (result.getType()) {
                    case HitTestResult.IMAGE_TYPE:
                    case HitTestResult.IMAGE_ANCHOR_TYPE:
                    case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        if (mOnWebImageLongClickListener != null) {
                            mOnWebImageLongClickListener.onWebImageLongClick(XWebView.this);
                        }
                        // Both branches return false, so the long press is never consumed and
                        // default handling still runs.
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    public void setOnWebImageLongClickListener(OnWebImageLongClickListener listener) {
        this.mOnWebImageLongClickListener = listener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Stored, not installed: only onProgressChanged and onReceivedTitle are forwarded to it by
        // WebChromeClientImpl.
        this.mWebChromeClient = client;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stored, not installed: only onReceivedError, onPageStarted, onPageFinished and
        // shouldOverrideUrlLoading reach it, through WebViewClientImpl.
        this.mWebViewClient = client;
    }

    public void setOnWebCallEventListener(OnWebCallEventListener listener) {
        this.mOnWebCallEventListener = listener;
    }

    public class JSBridge {
        @JavascriptInterface
        public void closeWebview() {
            if (mOnWebCallEventListener != null) {
                mOnWebCallEventListener.onWebClosed(null);
            }
        }

        /**
         * Script may call with or without an argument; the no-argument form reports null as the
         * data.
         */
        @JavascriptInterface
        public void closeWebview(String data) {
            if (mOnWebCallEventListener != null) {
                mOnWebCallEventListener.onWebClosed(data);
            }
        }

    }

    private class WebViewClientImpl extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mWebViewClient != null) {
                mWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (XWebView.this.mWebViewClient != null) {
                XWebView.this.mWebViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (XWebView.this.mWebViewClient != null) {
                XWebView.this.mWebViewClient.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, and the stored client is not asked, so it cannot
            // choose to proceed.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open through the anchor activity and are not loaded in the page; this
            // needs setAnchorActivity to have been called.
            if (url.startsWith("tel:")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            // 如果以微信支付开头，直接启动微信进行支付
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // This branch uses the view's own context, not the anchor activity.
                getContext().startActivity(intent);
                return true;
            }

            // Other URLs go to the stored client's decision; without one, false lets the WebView
            // load the URL itself.
            if (mWebViewClient != null) {
                return mWebViewClient.shouldOverrideUrlLoading(view, url);
            }
            return false;
        }
    }

    class WebChromeClientImpl extends WebChromeClient {
        // AspectJ join point metadata used by HookOnShowFileChooserMethod
        private static JoinPoint.StaticPart ajc$tjp_0 = null;
        /**
         * Static parts describing the two advised methods, built once in ajc$preClinit.
         */
        private static JoinPoint.StaticPart ajc$tjp_1 = null;

        /**
         * Single-Uri callback used by the openFileChooser overloads.
         */
        private ValueCallback<Uri> uploadMessage;             // 表单的数据信息
        /**
         * Uri[] callback from onShowFileChooser; onActivityResult prefers it over uploadMessage
         * when both are set.
         */
        private ValueCallback<Uri[]> uploadMessageAboveL;

        static {
            ajc$preClinit();
        }

        private static void ajc$preClinit() {
            Factory factory = new Factory("XWebView.java", WebChromeClientImpl.class);
            // Records the signatures of onShowFileChooser and onActivityResult for the join points
            // made at call time.
            ajc$tjp_0 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("1", "onShowFileChooser",
                            "com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl",
                            "android.webkit.WebView:android.webkit.ValueCallback:android.webkit.WebChromeClient$FileChooserParams",
                            "webView:filePathCallback:fileChooserParams", "", "boolean"), 194);
            ajc$tjp_1 = factory.makeSJP("method-execution",
                    factory.makeMethodSig("2", "onActivityResult",
                            "com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl", "int:int:android.content.Intent",
                            "requestCode:resultCode:data", "", "void"), 211);
        }

        private WebChromeClientImpl() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (XWebView.this.mWebChromeClient != null) {
                XWebView.this.mWebChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (XWebView.this.mWebChromeClient != null) {
                XWebView.this.mWebChromeClient.onReceivedTitle(view, title);
            }
        }

        /**
         * All three overloads ignore the accept type and capture hints and open the same any-type
         * chooser.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            this.uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            this.uploadMessage = uploadMsg;
            openFileChooserActivity();
        }

        // Original body of onShowFileChooser, run through the AspectJ around advice
        static final boolean onShowFileChooser_aroundBody0(WebChromeClientImpl impl, WebView webView,
                ValueCallback filePathCallback, FileChooserParams fileChooserParams, JoinPoint point) {
            // Keeping the callback and returning true tells WebView the callback will be answered
            // later, from onActivityResult.
            impl.uploadMessageAboveL = filePathCallback;
            impl.openFileChooserActivity();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            try {
                // The arguments are packed into a join point and a closure. The result is whatever
                // the aspect's advice returns, and the body above runs only if that advice runs
                // the closure.
                JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, new Object[]{webView, filePathCallback, fileChooserParams});
                HookOnShowFileChooserMethod hook = HookOnShowFileChooserMethod.aspectOf();
                Object[] state = {this, webView, filePathCallback, fileChooserParams, point};
                return hook.onWebViewShowFileChooser(new AjcClosure1(state)
                        .linkClosureAndJoinPoint(69648));
            } catch (Throwable undeclared$) {
                // Rethrows any throwable from the advice unchanged, without wrapping it.
                throw rethrow$(undeclared$);
            }
        }

        private void openFileChooserActivity() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // Starts through the anchor activity with FILECHOOSER_RESULTCODE, so the pick returns
            // in that activity's onActivityResult.
            activity.startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
        }

        private void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
            try {
                // Ints are boxed through Conversions, so the closure state can be an Object array.
                JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this,
                        new Object[]{Conversions.intObject(requestCode), Conversions.intObject(resultCode), intent});
                HookOnShowFileChooserMethod hook = HookOnShowFileChooserMethod.aspectOf();
                Object[] state = {this, Conversions.intObject(requestCode), Conversions.intObject(resultCode), intent, point};
                hook.onWebViewActivityResult(new AjcClosure3(state)
                        .linkClosureAndJoinPoint(69648));
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        }

        // Original body of onActivityResult, run through the AspectJ around advice
        static final void onActivityResult_aroundBody2(WebChromeClientImpl impl, int requestCode, int resultCode,
                Intent intent, JoinPoint point) {
            // Other request codes are ignored, so the host can pass every result here.
            if (requestCode != FILECHOOSER_RESULTCODE) {
                return;
            }

            // With RESULT_OK on API 21 or later, parseResult turns the intent into a Uri array for
            // the page. The older callback gets intent.getData(). Each callback is cleared after
            // use, so it is answered once.
            if (resultCode == Activity.RESULT_OK) {
                if (impl.uploadMessageAboveL != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API levels below 21 a pending array callback is left unanswered and
                        // still set.
                        impl.uploadMessageAboveL.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
                        impl.uploadMessageAboveL = null;
                    }
                } else if (impl.uploadMessage != null) {
                    impl.uploadMessage.onReceiveValue(intent.getData());
                    impl.uploadMessage = null;
                }
            } else if (impl.uploadMessageAboveL != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    impl.uploadMessageAboveL.onReceiveValue(null);
                    impl.uploadMessageAboveL = null;
                }
            } else if (impl.uploadMessage != null) {
                impl.uploadMessage.onReceiveValue(null);
                impl.uploadMessage = null;
            }
        }

        private void cancelFilePathCallback() {
        }

        /** Runs onShowFileChooser_aroundBody0 for the around advice. */
        static class AjcClosure1 extends AroundClosure {
            AjcClosure1(Object[] args) {
                super(args);
            }

            @Override
            public Object run(Object[] args) {
                // The indices match the order of the state array built in onShowFileChooser:
                // owner, view, callback, params, join point. Both must change together.
                Object[] state = this.state;
                return Conversions.booleanObject(onShowFileChooser_aroundBody0((WebChromeClientImpl) state[0], (WebView) state[1], (ValueCallback) state[2], (FileChooserParams) state[3], (JoinPoint) state[4]));
            }
        }

        /** Runs onActivityResult_aroundBody2 for the around advice. */
        static class AjcClosure3 extends AroundClosure {
            AjcClosure3(Object[] args) {
                super(args);
            }

            @Override
            public Object run(Object[] args) {
                Object[] state = this.state;
                // Unboxes the two request and result codes boxed by the calling method; the void
                // body makes run return null.
                onActivityResult_aroundBody2((WebChromeClientImpl) state[0], Conversions.intValue(state[1]), Conversions.intValue(state[2]), (Intent) state[3], (JoinPoint) state[4]);
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            // Generic erasure lets a checked Throwable escape without a throws clause. The method
            // never returns, and callers write throw only to satisfy the compiler.
            throw (T) thrown;
        }
    }

    /**
     * Shared by the chooser start and the result check, so a result is handled only when both use
     * this code.
     */
    private final static int FILECHOOSER_RESULTCODE = 10103;

    /**
     * The host activity must call this from its own onActivityResult, or a picked file never
     * reaches the page.
     */
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (mWebChromeClientImpl != null) {
            mWebChromeClientImpl.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
