/*
 * Sends HTTP requests to a configured server through a swappable delegate, keeping default headers
 * and the server URL in static state shared by all callers. The static block installs the default
 * URL, the protocol header and the accept header; setters change them later under the class lock.
 * Each request makes sure the delegate matches the configured type, builds the URL, runs the call
 * and logs the response when debug is on.
 */
package transport;

import apachehttp.ApacheHttpClient;
import build.ConfigSourceType;
import javahttp.JavaHttpClient;
import logging.Log2;

import wps.api.XpsConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * pluggable http client
 */
public class RestClient {

  private static final Log2 log;
  /**
   * Guarded by the class lock; every method that touches it is synchronized on RestClient.
   */
  private static final Map<String, String> headers;
  private static volatile String serverUrl;
  private static volatile String clientType;
  /**
   * Replaced by ensureClient when the configured type changes; volatile so request threads see the
   * newest delegate.
   */
  private static volatile ClientDelegate client;

  static {
    // log and headers must exist before the setters below run, because those setters log and write
    // the map.
    log = Log2.getLogger("WPS.SPI.RESTClient");
    headers = new HashMap<>();

    setServerUrl("https://server.example/wps2");

    // A null or empty version leaves the header unset, because setHeader removes empty values.
    setProtocolVersion(ConfigSourceType.protocolVersion);

    setHeader("Skyhook-Auth-Ver", "2.3");
    setHeader("Skyhook-Accept", "RetryAfter; MaxRQSize");
  }

  public interface ClientDelegate {

    /**
     * sends request to server and returns the http response
     */
    HttpResponse execute(String url,
                         String contentType,
                         Map<String, String> headers,
                         byte[] data,
                         boolean gzip) throws IOException;

    /**
     * execute GET
     */
    HttpResponse executeGet(String url,
                            Map<String, String> headers,
                            boolean peek) throws IOException;

    void abort();

    void cancelAll();
  }

  /**
   * Takes the network as an Object; the Android implementation requires a Network.
   */
  public interface ConnectionFactory {
    Object openConnection(Object o, java.net.URL url) throws IOException;
  }

  /**
   * sends request to server and returns the http response
   */
  public static HttpResponse post(String serverOverride,
                                         String contentType,
                                         String accept,
                                         Map<String, String> otherHeaders,
                                         byte[] data,
                                         boolean gzip) throws IOException {
    // Caller headers override the defaults, and auth headers are kept.
    return execute(serverOverride, contentType, mergeHeaders(otherHeaders, false), data, gzip);
  }

  public static HttpResponse get(String serverOverride, String resource, Map<String, String> otherHeaders, boolean peek) throws IOException {
    // Auth headers are stripped for GET, and caller headers are then laid over the remaining
    // defaults.
    return executeGet(serverOverride, resource, mergeHeaders(otherHeaders, true), peek);
  }

  /**
   * sends request to server and returns the http response
   */
  public static HttpResponse execute(String serverOverride,
                                     String contentType,
                                     Map<String, String> headers,
                                     byte[] data,
                                     boolean gzip) throws IOException {
    // Headers are sent exactly as given; unlike post, this path adds no defaults.
    ensureClient();

    // With an empty resource, the URL is the server address minus one trailing slash.
    final String url = buildUrl(serverOverride, "");
    final HttpResponse response = client.execute(url, contentType, headers, data, gzip);
    logResponse(url, response);

    return response;
  }

  public static void abort() {
    // May create the delegate first, so the abort goes to the currently configured client.
    ensureClient();
    client.abort();
  }

  public static void cancelAll() {
    ensureClient();
    client.cancelAll();
  }

  public static HttpResponse executeGet(String serverOverride,
                                        String resource,
                                        Map<String, String> headers,
                                        boolean peek) throws IOException {
    ensureClient();

    final String uri = buildUrl(serverOverride, resource);
    final HttpResponse response = client.executeGet(uri, headers, peek);
    logResponse(uri, response);

    return response;
  }

  public static synchronized void removeHeader(String name) {
    if (log.isDebugEnabled()) {
      log.debug("removing HTTP header: " + name);
    }
    headers.remove(name);
  }

  private static String buildUrl(String serverOverride, String resource) throws IOException {
    if (serverOverride == null) {
      // configured server url
      serverOverride = getServerUrl();
    }

    // An explicit override is still refused when no default server URL is set, because the check
    // looks at serverUrl.
    if (!isConfigured()) {
      throw new IOException("Network mode is disabled");
    }

    // cleanup
    final int eos = serverOverride.length();
    // Removes one trailing slash and appends resource as is: "base/" with "/loc" gives "base/loc",
    // with "loc" gives "baseloc", and "base//" keeps one slash.
    if (eos > 0 && serverOverride.charAt(eos - 1) == '/') {
      serverOverride = serverOverride.substring(0, eos - 1);
    }

    return serverOverride + resource;
  }

  /**
   * Reading the body consumes the stream, so the content is either marked and reset or copied and
   * swapped into the response for the caller.
   */
  private static void logResponse(String url, HttpResponse response) throws IOException {
    if (!log.isDebugEnabled()) {
      return;
    }
    log.debug("[%s] response code: %d", url, response.getStatusCode());
    InputStream in = response.getContent();
    if (in != null) {
      final String contentType = response.getContentType();
      if (contentType == null) {
        return;
      }

      log.debug("[%s] response content type: %s", url, contentType);
      if (contentType.startsWith("text/")) {
        byte[] buffer = new byte[1024];

        // Example: a 3000-byte body fills 1024 bytes, grows to 2048, fills again, grows to 4096
        // and stops at len 3000 when read returns -1.
        if (!in.markSupported()) {
          // buffer the whole body so it can still be read after logging
          final int off = 0;
          int len = off;
          int n = 0;
          while ((n = in.read(buffer, len, buffer.length - len)) > 0) {
            len += n;
            if (buffer.length == len) {
              byte[] b2 = new byte[buffer.length * 2];

              System.arraycopy(buffer, 0, b2, 0, buffer.length);
              buffer = b2;
            }
          }

          in = new ByteArrayInputStream(buffer, off, len);
          // The caller then reads the copied bytes instead of the drained original stream.
          response.content = in;
        }

        in.mark(1024);

        try {
          // Logs at most the first 1024 bytes, decoded with the platform charset; an empty body
          // returns -1, which logs an empty string.
          int read = in.read(buffer, 0, 1024);
          log.debug("[%s] response content: %s", url, new String(buffer, 0, Math.max(read, 0)));
        } finally {
          try {
            in.reset();
          } catch (IOException e) {
            // ok, may not support mark()
          }
        }
      }
    }
  }

  /**
   * The copy is made under the lock, so concurrent setHeader calls cannot change it mid-read. The
   * unstripped copy is a HashMap whose keys must match case exactly, while the stripped copy is
   * case-insensitive.
   */
  private static synchronized Map<String, String> mergeHeaders(Map<String, String> merge, boolean stripAuth) {
    // optionally drop auth headers
    final Map<String, String> map = stripAuth ? RemoteUtils.stripAuthHeaders(headers) : new HashMap<>(headers);
    if (merge != null) {
      // override
      map.putAll(merge);
    }

    return map;
  }

  private static ClientDelegate createClient(String type) {
    switch (type) {
    case "java":
      log.debug("using Java HTTP client");
      // The connection factory is null below API 21 or when custom networks are disabled.
      return new JavaHttpClient(RequestFactories.create());

    case "apache":
      log.debug("using Apache HTTP client");
      return new ApacheHttpClient();
    }

    log.error("unrecognized client type: " + type);
    throw new IllegalArgumentException("unrecognized client type: " + type);
  }

  /**
   * picks the client for the configured type; a "prototype" client is never replaced
   */
  private static synchronized void ensureClient() {
    if ("prototype".equals(clientType)) {
      return;
    }

    // Read on every call, so a config change takes effect on the next request; the old delegate is
    // dropped without abort or cancelAll.
    final String type = XpsConfig.getHttpClientType();
    if (type.equals(clientType)) {
      return;
    }

    clientType = type;
    client = createClient(type);
  }

  public static synchronized void setHeader(String name, String value) {
    // Null or empty values remove the header, so no header is kept with an empty value.
    if (value == null || value.isEmpty()) {
      removeHeader(name);
      return;
    }

    if (log.isDebugEnabled()) {
      // Auth header values are left out of the log.
      if (name.startsWith("Skyhook-Auth-")) {
        log.debug("setting HTTP header \"%s: ...", name);
      } else {
        log.debug("setting HTTP header \"%s: %s\"", name, value);
      }
    }
    headers.put(name, value);
  }

  public static synchronized void setProtocolVersion(String version) {
    if (log.isDebugEnabled()) {
      log.debug("Skyhook-Proto-Ver: " + version);
    }
    setHeader("Skyhook-Proto-Ver", version);
  }

  /**
   * Null or empty makes every later request fail in buildUrl with IOException.
   */
  public static synchronized void setServerUrl(String url) {
    if (log.isDebugEnabled()) {
      log.debug("setting server url to: " + url);
    }
    serverUrl = url;
  }

  public static synchronized String getServerUrl() {
    return serverUrl;
  }

  /**
   * Goes through setHeader, so a null or empty value removes User-Agent.
   */
  public static void setUserAgent(String value) {
    if (log.isDebugEnabled()) {
      log.debug("changing User-Agent to " + value);
    }
    setHeader("User-Agent", value);
  }

  /**
   * provides a way to "turn off" network usage, checks whether server set
   */
  public static synchronized boolean isConfigured() {
    return serverUrl != null && serverUrl.length() != 0;
  }
}
