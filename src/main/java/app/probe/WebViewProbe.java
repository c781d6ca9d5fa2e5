package app.probe;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradania.android.sdk.Public.EDebug;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class WebViewProbe {
    public static interface ResultListener {
        void onResult(final Bundle bundle);
    }

    private List<String> urls = new ArrayList();
    private String url = null;
    private Context context;
    private boolean reportErrors = false;
    private boolean reportDomains = false;
    private boolean reportUrls = false;
    private HashSet<String> domains = new HashSet<String>();
    private int afterFrameLoadTimeout;
    private List<String> errors = new ArrayList();
    private WebView webView;
    private List<Long> byteCounts = new ArrayList<Long>();
    private List<Long> sampleTimes = new ArrayList<Long>();
    private long startTime = 0;
    private static boolean running = false;
    private String userAgent = "";
    private Intent intent;
    private long lastEventTime = 0;


    private ResultListener listener;

    public WebViewProbe(ResultListener listener) {
        this.listener = listener;
    }

    void stop() {
        running = false;
    }

    // Samples the app's total traffic every interval ms until stop() is called.
    void startSampling(final int interval) {
        running = true;
        new Thread(new Runnable() {
            public void run() {
                EDebug.l("WebView SpeedTest thread started!");
                try {
                    int uid = android.os.Process.myUid();

                    long currentStart;
                    while (running) {
                        long startTwo = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        currentStart = System.currentTimeMillis();

                        try {
                            Thread.sleep((long) interval);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }

                        long endTwo = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
                        WebViewProbe.this.sampleTimes.add(System.currentTimeMillis() - currentStart);
                        WebViewProbe.this.byteCounts.add(endTwo - startTwo);
                    }
                } catch (Throwable t) {
                    EDebug.l(t);
                }

                EDebug.l("WebView SpeedTest thread finished! Array size -> " + WebViewProbe.this.byteCounts.size());
            }
        }).start();
    }


    /**
     * WEBVIEWPROBE: the command's "k=v|..." parameters become the intent extras (true/false as
     * booleans, whole numbers as ints); returns the page's result once it arrives.
     */
    public static String runTest(Context context, String params) throws InterruptedException {
        Intent intent = new Intent();
        for (java.util.Map.Entry<String, String> p : ProbeCommandsManager.parseParams(params).entrySet()) {
            String value = p.getValue();
            if (value.equals("true") || value.equals("false")) intent.putExtra(p.getKey(), Boolean.parseBoolean(value));
            else if (value.matches("-?\\d+")) intent.putExtra(p.getKey(), Integer.parseInt(value));
            else intent.putExtra(p.getKey(), value);
        }
        final Bundle[] result = new Bundle[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        new WebViewProbe(bundle -> {
            result[0] = bundle;
            done.countDown();
        }).startTest(context, intent);
        done.await();
        return result[0].getString("result") + result[0].getString("errors") + result[0].getString("domains") + result[0].getString("urls");
    }

    public void startTest(final Context ctx, Intent intent) {
        context = ctx;
        this.intent = intent;

        url = this.intent.getStringExtra("url");
        final String userAgent = this.intent.getStringExtra("userAgent");
        final boolean cache = this.intent.getBooleanExtra("cache", false);
        final boolean ignoreCertificateErrors = this.intent.getBooleanExtra("ignoreCertificateErrors", true);
        reportErrors = this.intent.getBooleanExtra("browserErrors", true);
        reportDomains = this.intent.getBooleanExtra("getDomains", false);
        reportUrls = this.intent.getBooleanExtra("getURLs", false);
        final int width = this.intent.getIntExtra("width", 720);
        final int height = this.intent.getIntExtra("height", 1280);
        afterFrameLoadTimeout = this.intent.getIntExtra("afterFrameLoadTimeout", 0);

        domains.clear();
        urls.clear();
        errors.clear();


        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 28) {
                    // Use the current process name as the WebView data directory suffix.
                    String processName = "sp_";
                    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                        if (info.pid == android.os.Process.myPid()) {
                            processName = info.processName;
                        }
                    }
                    EDebug.l("! ProbeWebView::directorySuffix -> " + processName);

                    try {
                        WebView.setDataDirectorySuffix(processName);
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                }

                webView = new WebView(ctx);
                webView.clearCache(cache);
                webView.setDrawingCacheEnabled(true);
                webView.measure(width, height);
                webView.layout(0, 0, width, height);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(new JsBridge(), "SPEEDCHECKEROBJECT");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }

                WebViewProbe.this.userAgent = webView.getSettings().getUserAgentString();
                if (userAgent != null) {
                    webView.getSettings().setUserAgentString(userAgent);
                }

                webView.setWebViewClient(new ProbeWebViewClient(ignoreCertificateErrors));
                startTime = System.currentTimeMillis();
                webView.loadUrl(url);
            }
        });
    }

    void executeScript(final String script) {
        if (script != null && !script.isEmpty() && webView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + script);
                    EDebug.l("ProbeWebView:: executeScript %s", script);
                }
            });
        } else {
            EDebug.l("@ ProbeWebView::executeScript: script == null || script.isEmpty() || webView == null");
        }
    }

    // Averages the highest 'top' samples, in kbit/s.
    Float averageSpeed(int top) {
        try {
            ArrayList<Float> speeds = new ArrayList<>();

            for (int i = 0; i < byteCounts.size(); i++) {
                Long bytes = byteCounts.get(i);
                Long millis = sampleTimes.get(i);
                if (bytes != 0L && millis != 0L) {
                    float speedBytesString = bytes * 8.0F / millis.longValue();
                    speeds.add(speedBytesString / 1000.0F);
                }
            }

            Collections.sort(speeds, Collections.reverseOrder());
            int count = 0;
            float total = 0.0F;
            for (int i = 0; i < speeds.size() && i < top; ++i) {
                ++count;
                total += speeds.get(i);
                EDebug.l(count + " - " + speeds.get(i));
            }
            float avg = total / count;
            EDebug.l("SpeedAvg:" + avg);
            if (total != 0.0F && count != 0) {
                return avg;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return null;
    }

    void destroyWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.destroy();
                webView = null;
            }
        });
    }

    private final class ProbeWebViewClient extends WebViewClient {
        private boolean ignoreCertificateErrors = true;

        public ProbeWebViewClient(boolean ignoreCertificateErrors) {
            this.ignoreCertificateErrors = ignoreCertificateErrors;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String uri, boolean isReload) {
            lastEventTime = System.currentTimeMillis();
            EDebug.l("ProbeWebView::doUpdateVisitedHistory:" + uri);
            url += "<URL>" + uri;
            super.doUpdateVisitedHistory(view, uri, isReload);
        }

        @Override
        public void onLoadResource(WebView view, String uri) {
            lastEventTime = System.currentTimeMillis();
            super.onLoadResource(view, uri);
            EDebug.l("ProbeWebView::onLoadResource:" + uri);
            WebViewProbe.this.urls.add(uri);
            Uri uris = Uri.parse(uri);
            WebViewProbe.this.domains.add(uris.getHost());
        }

        @Override
        public void onPageFinished(final WebView view, final String uri) {
            lastEventTime = System.currentTimeMillis();

            super.onPageFinished(view, uri);
            EDebug.l("ProbeWebView::onPageFinished:" + uri);

            if (url.contains(uri)) {
                // Collects Navigation Timing values and hands them to the JS bridge.
                String js = "(function() {"
                        + "if (!('performance' in window) || !('timing' in window.performance) || !('navigation' in window.performance)) return '|ERROR:Performance API is not supported';"
                        + "var result = '';"
                        + "var timing = window.performance.timing;"
                        + "try{ var PNT = performance.getEntriesByType('navigation')[0].toJSON(); result += '|PNT=[PNT_START]' + JSON.stringify(PNT) + '[PNT_END]'; }catch{}"
                        + "if ((timing.domainLookupEnd-timing.domainLookupStart>5)) result += '|dnsLookup='+(timing.domainLookupEnd-timing.domainLookupStart);"
                        + "if ((timing.connectStart != 0) && (timing.connectEnd != 0)) result += '|initialConnection='+(timing.connectEnd-timing.connectStart);"
                        + "if ((timing.secureConnectionStart != 0) && (timing.connectEnd != 0)) result += '|sslNegotiation='+(timing.connectEnd-timing.secureConnectionStart);"
                        + "if (timing.responseStart != 0) result += '|TTFB='+(timing.responseStart-timing.navigationStart);"
                        + "if ((timing.responseStart != 0) && (timing.responseEnd != 0)) result += '|contentDownload='+(timing.responseEnd-timing.responseStart);"
                        + "if (timing.domContentLoadedEventStart != 0) result += '|domContentLoadedStart='+(timing.domContentLoadedEventStart-timing.navigationStart);"
                        + "if (timing.domContentLoadedEventEnd != 0) result += '|domContentLoadedEnd='+(timing.domContentLoadedEventEnd-timing.navigationStart);"
                        + "if (timing.loadEventStart != 0) result += '|loadEventStart='+(timing.loadEventStart-timing.navigationStart);"
                        + "if (timing.loadEventEnd != 0) result += '|loadEventEnd='+(timing.loadEventEnd-timing.navigationStart);"
                        + "if (timing.domComplete != 0) result += '|documentComplete='+(timing.domComplete-timing.navigationStart);"
                        + "if ((timing.domContentLoadedEventEnd != 0) || (timing.loadEventEnd != 0)) window.SPEEDCHECKEROBJECT.SetResult(result);"
                        + "return result;"
                        + "})();void(0);";
                view.loadUrl("javascript:" + js);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            lastEventTime = System.currentTimeMillis();

            super.onPageStarted(view, url, favicon);
            WebViewProbe.this.url += "<URL>" + url;
            EDebug.l("ProbeWebView::onPageStarted:" + url);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            lastEventTime = System.currentTimeMillis();

            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= 23)
                WebViewProbe.this.errors.add(request.getUrl().toString() + "#" + error.getDescription());
        }

        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            lastEventTime = System.currentTimeMillis();

            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= 23)
                WebViewProbe.this.errors.add(request.getUrl().toString() + "#" + errorResponse.getStatusCode());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            lastEventTime = System.currentTimeMillis();

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            lastEventTime = System.currentTimeMillis();

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            lastEventTime = System.currentTimeMillis();

            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Build.VERSION.SDK_INT < 23)
                WebViewProbe.this.errors.add(failingUrl + "#" + description);
        }
    }

    final class JsBridge {
        public JsBridge() {
        }

        @JavascriptInterface
        public void SetResult(String result) {
            EDebug.l("SetResult:begin: %s", result);
            String errors = "";
            String domains = "";
            String urls = "";

            String delayUntilIdle = "|fullyLoaded="+ (System.currentTimeMillis() - startTime);

            if (reportErrors && WebViewProbe.this.errors.size() > 0)
                errors = "|errors=" + TextUtils.join("^", WebViewProbe.this.errors);

            if (reportDomains)
                domains = "|domains=" + GetDomainsIPs(WebViewProbe.this.domains);

            if (reportUrls)
                urls = "|urls=" + TextUtils.join("§", WebViewProbe.this.urls);

            EDebug.l("SetResult:end: %s", result + delayUntilIdle);

            sendBundle(result + delayUntilIdle, errors, domains, urls);
        }

        // Resolves each domain and returns "domain:ip1,ip2#domain:..." entries.
        public String GetDomainsIPs(HashSet<String> domains) {
            String result = "";
            try {
                for (String domain : domains) {
                    try {
                        InetAddress[] inetAddresses = InetAddress.getAllByName(domain);
                        String addresses = "";
                        for (int i = 0; i < inetAddresses.length; i++) {
                            addresses += inetAddresses[i].getHostAddress();
                            if (i < inetAddresses.length - 1)
                                addresses += ",";
                        }
                        if (!result.isEmpty())
                            result += "#";
                        result += domain + ":" + addresses;
                    } catch (Exception ex) {
                        result += "#" + domain;
                    }
                }
            } catch (Exception ex) {
                EDebug.l(ex, "GetDomainsIPs");
            }
            return result;
        }

        public void sendBundle(final String result, final String errors, final String domains, final String urls) {
            final Bundle bundle = new Bundle();
            try {
                bundle.putString("result", result);
                bundle.putString("userAgent", userAgent);
                bundle.putString("errors", errors);
                bundle.putString("domains", domains);
                bundle.putString("urls", urls);

            } catch (Exception ex) {
                EDebug.l(ex, "sendBroadcast");
            }
            if (listener != null) listener.onResult(bundle);
        }
    }
}
