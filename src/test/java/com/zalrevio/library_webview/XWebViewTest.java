/*
 * Exercises the web and chrome clients that XWebView puts in front of the ones a caller sets. The
 * shadow returns XWebView's clients, so calling them shows what XWebView handles itself and what
 * it passes on. calls records, in order, each callback forwarded to the test's clients and each
 * listener call. The tests cover the JavaScript bridge, links opened outside the page, long clicks
 * on images, SSL errors, and file chooser results returned through onActivityResult.
 */
package com.zalrevio.library_webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.view.XWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the shadow below for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XWebViewTest.ShadowFileChooserParams.class)
public class XWebViewTest {
    /** The WebView provider's part, which Robolectric lacks: the picked URI of an OK result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns null for any result other than OK and for missing data or a missing URI;
            // otherwise returns the one picked URI.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                    ? null : new Uri[]{data.getData()};
        }
    }

    private final List<String> calls = new ArrayList<>();
    private Activity host;
    private XWebView webView;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // setAnchorActivity gives the view the activity that starts the outside intents and the
        // chooser checked below.
        webView = new XWebView(host);
        webView.setAnchorActivity(host);
        host.setContentView(webView);
        // The listeners only log, so their order can be compared with that of the other calls.
        webView.setOnWebCallEventListener(data -> calls.add("closed " + data));
        webView.setOnWebImageLongClickListener(view -> calls.add("image " + (view == webView)));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                calls.add("started " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                calls.add("finished " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                calls.add("error " + errorCode);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                calls.add("delegate " + url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                calls.add("progress " + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                calls.add("title " + title);
            }
        });
    }

    @Test
    public void pageCallsLinksAndDelegates() {
        // The bridge is registered under the name "webView"; the call without an argument reaches
        // the listener as null.
        XWebView.JSBridge bridge = (XWebView.JSBridge) shadowOf(webView).getJavascriptInterface("webView");
        bridge.closeWebview();
        bridge.closeWebview("{\"ok\":1}");

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // tel: and weixin: links are opened with ACTION_VIEW and reported as handled, without
        // reaching the delegate.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent tel = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:10086", tel.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(host).getNextStartedActivity().getDataString());
        // Other links go to the delegate, and its true is returned; this is the only "delegate"
        // entry in calls.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));

        client.onPageStarted(webView, "https://example.org/a", null);
        client.onPageFinished(webView, "https://example.org/a");
        client.onReceivedError(webView, -2, "down", "https://example.org/a");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onProgressChanged(webView, 50);
        chrome.onReceivedTitle(webView, "T");

        View.OnLongClickListener longClick = shadowOf(webView).getOnLongClickListener();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "a"));
        // Long clicks return false in both cases; only the image hit passes the view to the image
        // listener, giving the single "image true".
        assertFalse(longClick.onLongClick(webView));
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "i"));
        assertFalse(longClick.onLongClick(webView));

        assertEquals(Arrays.asList("closed null", "closed {\"ok\":1}", "delegate https://example.org/a",
                "started https://example.org/a", "finished https://example.org/a", "error -2",
                "progress 50", "title T", "image true"), calls);

        // client is the reference kept from before. With the delegate cleared it returns false and
        // leaves the load to the WebView, so the delegate is looked up on each call.
        webView.setWebViewClient(null);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/b"));
    }

    @Test
    public void sslErrorCancelsTheLoad() {
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The handler's cancel is called even though no SslError is given.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileChooserResultsReachThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // The chooser is started for request code 10103 and wraps an ACTION_GET_CONTENT intent in
        // EXTRA_INTENT.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(10103, request.requestCode);
        Intent content = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        // A result for another request code leaves the callback unanswered.
        webView.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(answers.isEmpty());
        webView.onActivityResult(10103, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        // A cancel answers the second callback with null through parseResult above.
        webView.onActivityResult(10103, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        List<Uri> single = new ArrayList<>();
        // The older single-URI callback receives the picked URI itself rather than an array.
        chrome.openFileChooser(single::add, "image/*", "camera");
        webView.onActivityResult(10103, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(picked), single);
    }
}
