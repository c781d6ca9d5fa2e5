/*
 * Upload worker that streams random bytes over one long POST and learns the uploaded total from
 * server-sent events. startTestUsingChunks opens an event stream tagged with a random client id,
 * then opens a POST carrying the same id in a header. It marks itself connected, waits for
 * setStartFlag(true), and writes 4 KB chunks until markFailed. Messages on the event stream
 * replace sentBytes with the server's running total, so the count comes from the server rather
 * than from the writes. When the loop ends, the event stream is closed and done is set.
 */
package app.speed.probe;

import com.bradania.android.sdk.Public.EDebug;

import app.probe.HttpUtils;
import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * UploadThread instance to run the upload test using SSE method
 * */
public class SseUploadThread extends Thread implements TestWorker {

    public static int chunkSize = 4 * 1024;
    private static SecureRandom random = new SecureRandom();
    private int threadId;

    private static int bufferSize = 32 * 1024;
    private String host;
    private boolean done = false;
    private long sentBytes = 0;
    private boolean connected = false;
    /**
     * volatile so the polling loop sees the change made from the controller's thread.
     */
    private volatile boolean startFlag = false;
    /**
     * Created once per instance and sent both in the event stream URL and in the upload header, so
     * both connections carry the same id.
     */
    private String clientId = UUID.randomUUID().toString();
    /**
     * volatile because markFailed is called from another thread while the write loop reads it.
     */
    private volatile Boolean failed;
    private ServerSentEvent eventSource;

    public SseUploadThread(int threadId, String url) {
        this.threadId = threadId;
        this.host = url.replace("https://", "");
        this.failed = false;
    }

    private static String withRetryParam(String url) {
        if (url.contains("&retry="))
            url = url.substring(0, url.lastIndexOf("&retry="));
        url = url + "&retry=" + UUID.randomUUID().toString();
        return url;
    }

    /**
     * Synchronized together with getSentBytes, because the event stream callback writes it on a
     * library thread while the controller reads it.
     */
    private synchronized void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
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

    private void openEventSource() {
        String url = HttpUtils.route("https://" + host + "/server-http/connect?clientID=" + clientId);
        Request request = new Request.Builder().url(url).build();
        ServerSentEvent.Listener listener = new ServerSentEvent.Listener() {
            @Override
            public Request onPreRetry(ServerSentEvent source, Request request) {
                EDebug.l("SSE: onPreRetry(): " + source);
                return null;
            }

            @Override
            public void onComment(ServerSentEvent source, String comment) {
                EDebug.l("SSE: onComment(): comment -> " + comment);
            }

            @Override
            public void onOpen(ServerSentEvent source, Response response) {
                EDebug.l("SSE: onOpen(): " + response.toString());
            }

            @Override
            public void onMessage(ServerSentEvent source, String id, String event, String msg) {
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // The value replaces the total rather than adding to it: a message
                    // {"totalBytesLoaded": 65536} sets sentBytes to 65536. Messages without that
                    // integer are only logged.
                    int totalDataLoaded = jsonObject.getInt("totalBytesLoaded");
                    setSentBytes(totalDataLoaded);
                } catch (Exception e) {
                    EDebug.l("@ SSE: onMessage(): id -> " + id + " | event -> " + event + " | msg -> " + msg);
                }
            }

            @Override
            public boolean onRetryError(ServerSentEvent source, Throwable t, Response response) {
                EDebug.l("SSE: onRetryError(): response -> " + response);
                return false;
            }

            @Override
            public boolean onRetryTime(ServerSentEvent source, long retryMs) {
                EDebug.l("SSE: onRetryTime(): milliseconds -> " + retryMs);
                return false;
            }

            @Override
            public void onClosed(ServerSentEvent source) {
                EDebug.l("SSE: onClosed(): " + source);
            }
        };

        this.eventSource = new OkSse().newServerSentEvent(request, listener);
    }

    private void closeEventSource() {
        if (this.eventSource != null)
            this.eventSource.close();
    }

    public static String payload = randomPayload(chunkSize);

    /**
     * Performs the Upload Test
     * */
    private void startTestUsingChunks() {
        try {

            // Opened before the upload so that progress events can arrive as soon as bytes flow.
            openEventSource();

            //Get a connection to the test server
            String url = HttpUtils.route("https://" + host + "/server-http/upload-sse?a=" + System.currentTimeMillis());
            EDebug.l("UploadWorkerThread::startTestUsingChunks() -> " + url + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

            URL u = new URL(url);
            HttpURLConnection connection;
            connection = (HttpURLConnection) u.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60 * 1000); // 60sec
            connection.setReadTimeout(60 * 1000);   // 60sec
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            // Declares 1,048,576,000 bytes (1000 × 1024 × 1024), which is 256,000 writes of 4096
            // bytes. Writing past that length makes the stream throw, and the outer catch logs it
            // before done is set.
            connection.setFixedLengthStreamingMode(1000 * 1024 * 1024);
            connection.setRequestProperty("sc-client-id", clientId);
            setupTls(connection);

            setConnected(true);

            // Wait until the test start is signalled
            while (!startFlag) {
                EDebug.l("#" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            OutputStream out = connection.getOutputStream();


            EDebug.l("Connected:%d:%s", threadId, host);

            int length = chunkSize;
            byte[] array = randomPayload(length).getBytes();
            long startTime = System.currentTimeMillis();
            // Each 4 KB chunk is flushed at once. The loop exits only when failed turns true or a
            // write throws.
            do {
                out.write(array, 0, length);
                out.flush();
            } while (!this.failed);

            long duration = System.currentTimeMillis() - startTime;
            // Closing the stream stops progress updates, so sentBytes keeps the last total the
            // server reported.
            closeEventSource();

            EDebug.l("run:Break:%d:%s|%d", threadId, host, duration);

            if (!this.failed) {
                if (threadId == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                this.host = withRetryParam(this.host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, this.host);
                connection.disconnect();
                startTestUsingChunks();
                return;
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("run:Stop:%d:%s", threadId, this.host);
        EDebug.l("UploadWorkerThread STOP -> " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
        this.done = true;
    }

    @Override
    public synchronized long getSentBytes() {
        return sentBytes;
    }

    @Override
    public void setStartFlag(boolean startFlag) {
        this.startFlag = startFlag;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void markFailed() {
        this.failed = true;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    private static String randomPayload(int size) {
        StringBuilder sb = new StringBuilder(size);
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < size; i++)
            sb.append(str.charAt(random.nextInt(str.length())));
        return sb.toString();
    }

    @Override
    public void run() {
        startTestUsingChunks();
    }

}
