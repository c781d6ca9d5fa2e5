/*
 * Upload worker that measures throughput with repeated fixed-length POSTs of random text. run
 * opens the connection, marks the worker connected and polls every 10 ms until setStartFlag(true).
 * It then writes a body of the current shared buffer size and adds the byte count the server
 * reports to sentBytes. It starts again with a fresh retry parameter through a self-call, until
 * failed is set, and then sets done.
 */
package app.speed.probe;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * UploadThread instance to run the upload test using Content Length method
 * */
public class ContentLengthUploadThread extends Thread implements TestWorker {

    /**
     * Length of the static payload string; each write sends that many bytes.
     */
    public static int chunkSize = 4 * 1024;
    private static SecureRandom random = new SecureRandom();
    private int threadId;

    /**
     * Shared by all instances and read once at the start of each request.
     */
    private static int bufferSize = 32 * 1024;
    private String url;
    private boolean done = false;
    private long sentBytes = 0;
    private boolean connected = false;
    private boolean started = false;
    /**
     * Checked after each request; markFailed, or a failed small-buffer request, sets it and stops
     * the repetition.
     */
    private Boolean failed;
    private boolean fixedLength = false;
    private static int timeoutMs = 3000;

    public ContentLengthUploadThread(int threadId, String url){

        this.threadId = threadId;
        this.url = url;
        this.failed = false;
    }


    public static synchronized void setBufferSize(int bufferSize){
        ContentLengthUploadThread.bufferSize = bufferSize;
    }


    private void setSentBytes(long sentBytes){
        this.sentBytes = sentBytes;
    }

    /**
     * Maps a bandwidth figure to a body size by thresholds. For example, 20000 is not below 16000
     * but is below 32000, so the size becomes 64 KB; 300000 passes every threshold and gets 2048
     * KB. Each size is a multiple of chunkSize, so the write loop fills the fixed length exactly.
     * A null argument fails on unboxing.
     */
    public static void setBufferSizeFor(Integer bandwidth) {

        Integer bufferSize = bandwidth < 1000 ? 8 * 1024 :
                (bandwidth < 4000 ? 16 * 1024 :
                        (bandwidth < 16000 ? 32 * 1024 :
                                (bandwidth < 32000 ? 64 * 1024 :
                                        (bandwidth < 50000 ? 128 * 1024 :
                                                (bandwidth < 100000 ? 256 * 1024 :
                                                        (bandwidth < 250000 ? 512 * 1024 : 2048 * 1024))))));
        setBufferSize(bufferSize);
    }

    /**
     * Only HTTPS connections are touched. The verifier rejects one fixed host name and otherwise
     * defers to the platform default. The new socket factory replaces the process-wide default for
     * HTTPS connections created afterwards, so it affects every class in the process. Failures are
     * logged and the connection keeps its settings.
     */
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
     * Draws each character uniformly from 62 ASCII letters and digits, so the encoded byte count
     * equals size; for example, randomPayload(4096) gives 4096 bytes.
     */
    public static String randomPayload(int size) {
        StringBuilder sb = new StringBuilder(size);
        String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < size; i++)
            sb.append(str.charAt(random.nextInt(str.length())));
        return sb.toString();
    }

    public static synchronized int getBufferSize() {
        return bufferSize;
    }

    /**
     * Built once at class load. It must stay declared after random, because static fields
     * initialize in text order and random would otherwise still be null.
     */
    public static String payload = randomPayload(chunkSize);

    /**
     * Performs the Upload Test
     * */
    private void startTestUsingContentLength() {
        try {
            EDebug.l("UploadWorkerThread::startTestUsingContentLength() -> " + url + " | " + Thread.currentThread().getName() + " " + android.os.Process.myTid());
            // Read once into a local so the declared fixed length and the write loop use the same
            // value, even if another thread changes the shared size during the request.
            int bufferSize = getBufferSize();

            //Get a connection to the test server
            URL u = new URL(url);
            HttpURLConnection connection;
            connection = (HttpURLConnection) u.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5 * 1000); // 5sec
            connection.setReadTimeout(5 * 1000); // 5sec
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");

            if (!fixedLength)
                connection.setFixedLengthStreamingMode(bufferSize);
            setupTls(connection);

            // Set before waiting, so a controller can see that the worker is ready and then call
            // setStartFlag.
            setConnected(true);

            // Wait until the test start is signalled
            while (!started) {
                EDebug.l("UploadWorkerThread:: #" + threadId + " Waiting for a command...");
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }

            // Getting the output stream opens the connection, so the wait above holds the upload
            // back until the start signal.
            OutputStream out = connection.getOutputStream();

            int payloadLength = payload.getBytes().length;

            int written = 0;
            try {
                // With the default 32 KB size and 4 KB payload this writes 8 chunks, so written
                // ends at exactly the fixed length.
                while (written < bufferSize) {
                    out.write(payload.getBytes());
                    written += payloadLength;
                }
                out.flush();
                out.close();
            } catch (Exception e) {
                EDebug.l(e);
            }

            int resCode = connection.getResponseCode();
            EDebug.l("UploadWorkerThread::startTestUsingContentLength(): getResponseCode -> " + resCode);

            int length_uploaded;

            if (resCode == HttpURLConnection.HTTP_OK) {

                BufferedReader result = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String tempString = null;
                while ((tempString = result.readLine()) != null) {
                    sb.append(tempString);
                }
                result.close();
                try {
                    String resultJson = sb.toString();
                    // Expects a body of the form name=value; for "size=32768" the second piece
                    // gives 32768. A missing '=' or a value that is not a number falls back to the
                    // bytes written locally.
                    String[] s = resultJson.split("=");
                    int uploadSizeValue = Integer.parseInt(s[1]);
                    length_uploaded = uploadSizeValue;
                } catch (Exception e) {
                    length_uploaded = written;
                    EDebug.l("UploadWorkerThread: Unable to parse server result");
                }
                EDebug.l("UploadWorkerThread: Bytes uploaded -> " + length_uploaded);

                // Accumulates across repetitions; a non-200 reply adds nothing.
                setSentBytes(getSentBytes() + length_uploaded);

            }

            // Only requests of at most 260 KB (266240 bytes) treat a non-200 reply as failure.
            // Larger buffers repeat whatever the status.
            if ((getBufferSize() <= (260 * 1024)) || fixedLength) {
                if (resCode != HttpURLConnection.HTTP_OK) failed = true;
                connection.disconnect();
            }
            if (!this.failed) {
                // Id -1 throws, so that worker performs a single request; the exception is logged
                // below and done is set.
                if (threadId == -1) throw new Exception("RECURSIVE CALL FOR -1 THREAD");
                url = withRetryParam(this.url);
                EDebug.l("UploadWorkerThread:: !!! run RECURSIVE CALL %d|%s", threadId, url);
                connection.disconnect();
                // Each repetition is a nested call that returns straight after, so only the
                // innermost call reaches the lines that set done.
                startTestUsingContentLength();
                return;
            }

        } catch (Exception e) {
            EDebug.l(e);
        }

        EDebug.l("UploadWorkerThread::Stop:%d:%s", threadId, url);
        this.done = true;
    }

    @Override
    public long getSentBytes() {
        return sentBytes;
    }

    @Override
    public void setStartFlag(boolean startFlag) {
        this.started = startFlag;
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


    public void setConnected(boolean connected){
        this.connected = connected;
    }

    @Override
    public void run() {
        startTestUsingContentLength();
    }

    /**
     * Drops everything from the last "&retry=" and appends a new random UUID, so "...?x=1&retry=a"
     * becomes "...?x=1&retry=<new uuid>". A URL without the marker simply gains one.
     */
    private static String withRetryParam(String url) {
        if (url.contains("&retry="))
            url = url.substring(0, url.lastIndexOf("&retry="));
        url = url + "&retry=" + UUID.randomUUID().toString();
        return url;
    }
}
