/*
 * Upload worker that streams random bytes over one long POST and learns the uploaded total from a
 * WebSocket. Each start draws a new client id, clears sentBytes and opens the socket, whose open
 * handler announces the id. After a one-second pause the POST is opened with the same id in a
 * header; the worker marks itself connected, waits for setStartFlag(true), and writes 4 KB chunks
 * until markFailed. Text messages replace sentBytes with the server's running total. Once stopped,
 * the worker closes the socket, reads the POST's response code and sets done.
 */
package app.speed.probe;

import com.bradania.android.sdk.Public.EDebug;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import app.probe.HttpUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * UploadThread instance to run the upload test using WS method
 * */
public class WebSocketUploadThread extends Thread implements TestWorker {

    public static int chunkSize = 4 * 1024;
    private static SecureRandom random = new SecureRandom();
    private int threadId;

    private String host;
    private boolean done = false;
    private long sentBytes = 0;
    private boolean connected = false;
    private boolean startFlag = false;
    private byte[] payloadBytes = randomPayload(chunkSize).getBytes();
    private volatile Boolean failed;
    /**
     * Assigned at the start of each run before openWebSocket, so the open handler and the upload
     * header see the same value.
     */
    private String clientId;
    private WebSocket webSocket;

    public WebSocketUploadThread(int threadId, String url) {
        this.threadId = threadId;
        this.host = url.replace("https://", "");
        this.failed = false;
    }

    private static String randomPayload(int size) {
        StringBuilder sb = new StringBuilder(size);
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < size; i++)
            sb.append(str.charAt(random.nextInt(str.length())));
        return sb.toString();
    }

    private static String withRetryParam(String url) {
        if (url.contains("&retry="))
            url = url.substring(0, url.lastIndexOf("&retry="));
        url = url + "&retry=" + UUID.randomUUID().toString();
        return url;
    }

    /**
     * Synchronized with getSentBytes, because the socket listener writes it on an OkHttp thread
     * while the controller reads it.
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

    /**
     * Clears the total before a new socket opens, so a run does not start from an earlier run's
     * count.
     */
    public void resetSentBytes() {
        this.sentBytes = 0;
    }

    public void openWebSocket() {
        // Same host as the upload, reached over wss at its own path.
        String url = HttpUtils.route("wss://" + host + "/server-ws/");
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        this.webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                EDebug.l("WS[" + threadId + "]::onOpen(): " + response);
                // Connection message naming this worker's client id, sent as soon as the socket
                // opens; the upload header carries the same id.
                String msg = "{" +
                        "    \"type\": \"connection\"," +
                        "    \"clientID\": \"" + clientId + "\"" +
                        "}";
                boolean isSent = webSocket.send(msg);
                EDebug.l("WS[" + threadId + "] is sent: " + isSent);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // Replaces the total: {"totalBytesLoaded": 8192} sets sentBytes to 8192.
                    // Anything else is logged.
                    int totalDataLoaded = jsonObject.getInt("totalBytesLoaded");
                    setSentBytes(totalDataLoaded);
                } catch (Exception e) {
                    EDebug.l("@ WS::onMessage(String): " + text);
                }
            }


            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                EDebug.l("WS::onMessage(ByteString): " + bytes.toString());
            }


            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                EDebug.l("WS::onClosing(): " + code + " | " + reason);
            }


            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                EDebug.l("WS::onFailure(): " + t.getMessage() + " | " + response);
            }


            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                EDebug.l("WS::onClosed(): " + code + " | " + reason);
            }

        });

        // As with any ExecutorService, shutdown lets tasks already submitted to the dispatcher
        // finish but refuses new ones, so this client is not reused for other calls.
        client.dispatcher().executorService().shutdown();
    }

    private void startTestWebSocket() {
        try {
            this.clientId = UUID.randomUUID().toString();

            resetSentBytes();
            openWebSocket();
            // Gives the socket a second to open and send its connection message before the upload
            // begins; the code does not check that it actually opened.
            Thread.sleep(1000L);

            String url = HttpUtils.route("https://" + host + "/server-http/upload-ws?a=" + System.currentTimeMillis());
            EDebug.l("UploadWorkerThread::startTest() -> " + url + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());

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
            // Declared length of 1,048,576,000 bytes; writing past it makes a write throw, which
            // ends the run through the outer catch.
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
            do {
                // Each 4 KB chunk is flushed at once. Only failed turning true or a write error
                // ends the loop.
                out.write(array, 0, length);
                out.flush();
            } while (!this.failed);

            long duration = System.currentTimeMillis() - startTime;
            EDebug.l("run:Break:%d:%s|%d", threadId, host, duration);

            if (!this.failed) {
                if (threadId == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                host = withRetryParam(host);
                EDebug.l("!!! run RECURSIVE CALL %d|%s", threadId, host);

                connection.disconnect();
                startTestWebSocket();
                return;
            } else {
                // 1000 is the normal-closure status code of the WebSocket protocol. The response
                // code is read afterwards so the POST exchange completes before done is set.
                webSocket.close(1000, null);
                connection.getResponseCode();
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("run:Stop:%d:%s", threadId, host);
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

    @Override
    public void run() {
        startTestWebSocket();
    }

}
