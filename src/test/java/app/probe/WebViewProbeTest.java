package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewProbeTest {

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageLoadReportsTimingErrorsDomainsAndUrls() throws Exception {
        List<Bundle> results = new ArrayList<>();
        WebViewProbe probe = new WebViewProbe(results::add);
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:9/page.html").putExtra("userAgent", "probe-agent")
                .putExtra("getDomains", true).putExtra("getURLs", true);
        probe.startTest(RuntimeEnvironment.getApplication(), intent);
        shadowOf(Looper.getMainLooper()).idle();

        Field field = WebViewProbe.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(probe);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://127.0.0.1:9/page.html", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onLoadResource(webView, "http://127.0.0.1:9/style.css");
        shadow.getWebViewClient().onReceivedHttpError(webView, request("http://127.0.0.1:9/img.png"),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // Robolectric's WebView loads nothing and runs no script: the test plays the page load and
        // sends what the injected timing script would.
        shadow.getWebViewClient().onPageStarted(webView, "http://127.0.0.1:9/page.html", null);
        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/page.html");
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:(function() {"));
        ((WebViewProbe.JsBridge) shadow.getJavascriptInterface("SPEEDCHECKEROBJECT")).SetResult("|TTFB=12|loadEventEnd=40");

        Bundle bundle = results.get(0);
        assertTrue(bundle.getString("result"), bundle.getString("result").matches("\\|TTFB=12\\|loadEventEnd=40\\|fullyLoaded=\\d+"));
        assertEquals("probe-agent", webView.getSettings().getUserAgentString());
        assertEquals("|domains=127.0.0.1:127.0.0.1", bundle.getString("domains"));
        assertEquals("|urls=http://127.0.0.1:9/style.css", bundle.getString("urls"));
        assertEquals("|errors=http://127.0.0.1:9/img.png#404", bundle.getString("errors"));
    }
}
