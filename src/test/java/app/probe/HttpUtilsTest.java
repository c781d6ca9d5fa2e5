package app.probe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.speed.ProbeApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void resolverIpHeaderSizeAndCompressionRoundTrip() throws Exception {
        ProbeApiServer api = new ProbeApiServer();
        api.start();
        System.setProperty("probe.hosts", api.hosts());
        try {
            assertEquals("127.0.0.1", HttpUtils.getDnsResolverIp());
        } finally {
            System.clearProperty("probe.hosts");
            api.stop();
        }

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9/").openConnection();
        connection.setRequestProperty("A", "bc");
        // "A: bc\r\n" and the closing "\r\n".
        assertEquals(9, HttpUtils.getRequestHeadersSize(connection));

        // Multi-byte characters across the 32-byte read chunks come back whole.
        String text = "Grüße aus Köln, 東京からこんにちは, ÅÄÖ åäö ".repeat(20);
        assertEquals(text, HttpUtils.decompressString(HttpUtils.compressString(text)));
    }
}
