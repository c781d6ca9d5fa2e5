/*
 * Static helpers for the probe: rewriting URLs to local addresses from a system property,
 * estimating the byte size of request and response header blocks, asking a remote JSON service for
 * the DNS resolver address, and gzip plus Base64 encoding of text in both directions. The methods
 * share no state. On failure the header-size methods return -1 and the compression methods return
 * a string starting "|ERROR=" with the exception message, so that failure text fits the
 * pipe-delimited key=value output built elsewhere.
 */
package app.probe;

import com.bradania.android.sdk.Public.EDebug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpUtils
{
    /**
     * Loopback setting: the system property "probe.hosts" ("name=127.0.0.1:port,...") sends each
     * listed host, given bare or in an https/wss/http URL, to that address over plain http/ws.
     */
    public static String route(String url) {
        // The property is read on every call. An unset property yields one empty pair, which fails
        // the two-part check below.
        for (String pair : System.getProperty("probe.hosts", "").split(",")) {
            String[] p = pair.split("=");
            if (p.length != 2) continue;
            // A bare host match returns the address alone, with no scheme.
            if (url.equals(p[0])) return p[1];
            for (String[] s : new String[][]{{"https://", "http://"}, {"wss://", "ws://"}, {"http://", "http://"}}) {
                String prefix = s[0] + p[0];
                if (url.equals(prefix) || url.startsWith(prefix + "/"))
                    return s[1] + p[1] + url.substring(prefix.length());
            }
        }
        // An unmatched URL comes back unchanged.
        return url;
    }

    public static int getRequestHeadersSize(HttpURLConnection connection){
        int size;

        try {
            size = 0;
            for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    int p = entry.getKey().length() + 2; //': '
                    size += p + value.length() + 2; //end '\r\n'
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetRequestHeadersSize");
            return -1;
        }
        //end '\r\n'
        size += 2;

        return size;
    }

    public static int getResponseHeadersSize(HttpURLConnection connection) {
        int size;
        try {
            size = 0;
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, so the status line
                // is left out of the count.
                if (entry.getKey() == null)
                    continue;

                List<String> values = entry.getValue();
                for (String value : values) {
                    int p = entry.getKey().length() + 2; //': '
                    size += p + value.length() + 2; //end '\r\n'
                }
            }
        } catch (Exception e) {
            EDebug.l(e, "GetResponseHeadersSize");
            return -1;
        }
        //end '\r\n'
        size += 2;

        return size;
    }

    /**
     * Returns "" on any failure or when the markers are absent. The address is cut from just after
     * the last `"ip": "` to the last double quote anywhere in the response.
     */
    public static String getDnsResolverIp(){
        String ip = "";

        try{
            String jsonString = DeviceInfo.fetch(route("https://edns.ip-api.com/json"), 4096L);

            if(!jsonString.isEmpty() && jsonString.contains("\"dns\"") && jsonString.contains("\"ip\": \""))
                ip = jsonString.substring(jsonString.lastIndexOf("\"ip\": \"")+7, jsonString.lastIndexOf("\""));

        }catch (Exception e){
            EDebug.l(e, "GetDNSResolverIP");
        }

        return ip;
    }

    public static String compressStream(ByteArrayOutputStream inputStream)
    {
        String value = "";

        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // close() must come before toByteArray(), because closing finishes the deflate data
            // and writes the gzip trailer. Without it the output would be truncated.
            GZIPOutputStream zipStream = new GZIPOutputStream(out);

            zipStream.write(inputStream.toByteArray());
            zipStream.close();

            byte[] compressedArray = out.toByteArray();
            out.close();
            // NO_WRAP keeps the Base64 output on one line with no line breaks, so it can be
            // embedded in a single field.
            value = android.util.Base64.encodeToString(compressedArray, android.util.Base64.NO_WRAP);

        } catch (Exception e) {
            value = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }

        return value;
    }

    public static String compressString(String data)
    {
        String value = "";

        try{
            // Null or empty input returns "" rather than the encoding of an empty gzip stream.
            if(data == null || data.isEmpty()){
                return "";
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream zipStream = new GZIPOutputStream(out);

            zipStream.write(data.getBytes("UTF-8"));
            zipStream.close();

            byte[] compressedArray = out.toByteArray();
            out.close();
            value = android.util.Base64.encodeToString(compressedArray, android.util.Base64.NO_WRAP);

        } catch (Exception e) {
            value = "|ERROR=" + e.getMessage();
            EDebug.l(e, "compress");
        }

        return value;
    }

    public static String decompressString(String string){

        String buffer = "";

        try {
            if(string != null && string.isEmpty() == false) {

                // Base64 flag 0 is the default decoder, which also accepts the unwrapped output of
                // compressString. Invalid Base64 or non-gzip input ends in the "|ERROR=" string
                // instead of an exception.
                ByteArrayInputStream inputStream = new ByteArrayInputStream(android.util.Base64.decode(string, 0));
                GZIPInputStream zipStream = new GZIPInputStream(inputStream, 32);
                ByteArrayOutputStream builder = new ByteArrayOutputStream();

                byte[] chy = new byte[32];

                int bytesRead;
                // Reads in 32-byte chunks until end of stream, then decodes the collected bytes as
                // UTF-8, so the result mirrors the encoding used by compressString.
                while((bytesRead = zipStream.read(chy)) != -1) {
                    builder.write(chy, 0, bytesRead);
                }

                zipStream.close();
                inputStream.close();
                buffer = builder.toString("UTF-8");
            }
        } catch (Exception e) {
            buffer = "|ERROR=" + e.getMessage();
            EDebug.l(e, "decompress");
        }
        return buffer;
    }

}
