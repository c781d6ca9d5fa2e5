/*
 * Download worker that reads a URL with plain GET requests and counts the bytes received. run
 * repeats the request with a fresh retry parameter until the public complete flag is set, which
 * stops the current read at the next buffer; then finished becomes true. Read errors are logged
 * and lead to another attempt, so the loop ends only through complete, an id of -1, or an
 * exception outside the read. The time to the first response is kept in a static field shared by
 * all instances.
 */
package app.speed.probe;

import com.bradania.android.sdk.Public.EDebug;

import app.probe.DeviceInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Client worker in charge of downloading provided files
 */
public class DownloadThread extends Thread {

    /**
     * Time from creating the connection to getting its input stream, for the latest attempt of any
     * instance; concurrent workers overwrite each other.
     */
    private static Long lastDuration = 0L;
    private int threadId = 0;
    private String url = "";
    private boolean finished = false;
    private long bytesRead = 0;
    /**
     * Set from outside to end the download; checked after each read and before any repeat.
     */
    public Boolean complete = false;
    public String cacheStatus = "";
    private boolean stopEarly = false;

    public DownloadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
        this.complete = false;
    }

    public static Long getLastDuration() {
        return lastDuration;
    }

    private static String withRetryParam(String url){
        if (url.contains("&retry=")) url = url.substring(0, url.lastIndexOf("&retry="));
        url = url+ "&retry=" + UUID.randomUUID().toString();
        return url;
    }

    private void setBytesRead(long bytesRead){
        this.bytesRead = bytesRead;
    }

    private static void setupTls(HttpURLConnection conn) {
        try {
            if (!(conn instanceof HttpsURLConnection)) return;

            HostnameVerifier v = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    String check = "www.null.com";
                    return !hostname.equalsIgnoreCase(check)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setHostnameVerifier(v);

            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are validated
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            EDebug.l(e);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    @Override
    public void run() {
        try {
            do {
            EDebug.l("run:Start:%d:%s", threadId, url);
            InputStream inputStream = null;
            long startTime = System.currentTimeMillis();
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setConnectTimeout(60 * 1000); // 60sec
            connection.setReadTimeout(60 * 1000);   // 60sec
            connection.setRequestMethod("GET");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            setupTls(connection);

            try {
                // Reading a header already sends the request and waits for the response headers,
                // so lastDuration, taken after getInputStream, includes that wait. Non-empty
                // values are appended to a shared string, each followed by a semicolon, as in
                // "a;b;".
                cacheStatus = connection.getHeaderField("CF-Cache-Status");
                if ((cacheStatus != null) && (!cacheStatus.isEmpty()))
                    DeviceInfo.cacheStatuses += cacheStatus + ";";
            } catch (Exception ce) {
                EDebug.l(ce);
            }

            try {

                inputStream = connection.getInputStream();
                lastDuration = System.currentTimeMillis() - startTime;
                EDebug.l("Connected:%d:%s", threadId, url);
                byte[] buffer = new byte[4096];
                int num;
                // Restarted so that the logged break time covers only the body read.
                startTime = System.currentTimeMillis();
                // Reads up to 4096 bytes per call. bytesRead keeps growing across repeated
                // attempts, because nothing resets it.
                while ((num = inputStream.read(buffer)) != -1) {
                    setBytesRead(getBytesRead() + num);
                    if (stopEarly && (bytesRead >= 4096))
                        complete = true;
                    if (complete) {
                        EDebug.l("run:Break:%d:%s|%d", threadId, url, System.currentTimeMillis() - startTime);
                        break;
                    }
                }

                inputStream.close();

            } catch (Exception e) {
                EDebug.l(e, "run:%d", threadId);
            } finally {
                connection.disconnect();
            }

            // If the read ended without complete being set, the same URL is fetched again with a
            // new retry parameter, in a loop on the same thread. Id -1 throws instead, which
            // ends the run.
            if (!this.complete) {
                if (threadId == -1) {
                    Exception e = new Exception("RECURSIVE CALL FOR -1 THREAD");
                    throw e;
                }
                url = withRetryParam(url);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, url);
            }
            } while (!this.complete);
        } catch (Exception e) {
            EDebug.l(e, "run:%d", threadId);
        }
        EDebug.l("run:Stop:%d:%s", threadId, url);
        EDebug.l("DownloadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
        finished = true;
    }
}
