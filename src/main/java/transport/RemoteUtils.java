/*
 * Formats client identification headers, User-Agent strings and request statistics, and handles
 * header maps, gzip compression and NTP setup for remote requests. Header and User-Agent fields
 * are trimmed, and characters outside a fixed allowed set are replaced with underscores before
 * formatting. Header maps are TreeMaps with case-insensitive keys.
 */
package transport;

import app.AppInfo;

import config.ConfigSource;

import device.DeviceInfo;

import logging.Log2;

import ntp.NtpClient;
import ntp.NtpResult;

import wps.api.XpsConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class RemoteUtils {

  private final static Log2 log = Log2.getLogger("WPS.SPI.RemoteUtils");

  /**
   * Allows word characters and a fixed set of punctuation. Here \w matches only ASCII letters,
   * digits and underscore, so "é" or a space becomes "_".
   */
  private static final Pattern invalidCharPattern = Pattern.compile("[^\\w\"'\\-+=!?_.,*&$#@|{}()\\[\\]<>;`~%^/\\\\]");
  private static final Pattern separatorPattern = Pattern.compile("[;,/]");

  private static String orUnderscore(String v) {
    return v == null || v.isEmpty() ? "_" : v;
  }

  private static String trimOrEmpty(String v) {
    return v == null ? "" : v.trim();
  }

  /**
   * create an encoded header
   *
   * @return the header
   */
  public static String buildHeader(ConfigSource conf, String clientName, String clientVersion) {
    final DeviceInfo deviceInfo = DeviceInfo.getInstance();
    final AppInfo appInfo = AppInfo.from(conf);

    // passthrough to private
    return buildHeader(clientName, clientVersion,
        deviceInfo.getManufacturer(), deviceInfo.getModel(),
        deviceInfo.getOsName(), deviceInfo.getOsVersion(),
        appInfo.getProductId(), appInfo.getAppName()
    );
  }

  /**
   * Example: a model " Pixel 7 " is trimmed and encoded as "Pixel_7", and a null field leaves an
   * empty slot between semicolons.
   */
  private static String buildHeader(String clientName,
                                String clientVersion,
                                String clientDeviceManufacturer,
                                String clientDeviceModel,
                                String clientOperatingSystem,
                                String clientOperatingSystemVersion,
                                String clientProductID,
                                String clientAppName
  ) {
    // leading field is the header format version "1"
    return String.format("1;%s;%s;%s;%s;%s;%s;%s;%s",
        encodeField(clientName),
        encodeField(clientVersion),
        encodeField(clientDeviceManufacturer),
        encodeField(clientDeviceModel),
        encodeField(clientOperatingSystem),
        encodeField(clientOperatingSystemVersion),
        encodeField(clientProductID),
        encodeField(clientAppName)
    );
  }

  /**
   * Negative counts are left out of the total but still printed; 1024 sent and 1024 received over
   * 500 ms give 2048B at 4096Bps.
   */
  public static String formatRequestStats(String category, long bytesSent, long bytesReceived, long time) {
    long bytes = 0;
    if (bytesSent > 0) {
      bytes += bytesSent;
    }
    if (bytesReceived > 0) {
      bytes += bytesReceived;
    }

    // With time 0 the float division gives Infinity, which rounds to Integer.MAX_VALUE, or NaN
    // when no bytes were counted, which rounds to 0.
    final int bytesPerSec = Math.round(bytes * 1000.0f / time);
    return String.format(Locale.US, "[%s] request took %dms %d+%d=%dB (%dBps)",
        category, time, bytesSent, bytesReceived, bytes, bytesPerSec);
  }

  /**
   * formats key-value pair
   */
  public static String formatKeyValue(String k, String v) {
    return new HeaderField(k, v).toString();
  }

  /**
   * Null gives an empty string; this method does not trim.
   */
  public static String sanitize(String field) {
    if (field == null) {
      return "";
    }

    return invalidCharPattern.matcher(field).replaceAll("_");
  }

  public static String formatUserAgent(String titleServiceName, String versionString, String osVersion) {
    final DeviceInfo deviceInfo = DeviceInfo.getInstance();

    // Produces "name/version (manufacturer/model, os/osversion); osVersion"; a version "1.2/beta"
    // becomes "1.2_beta" and a missing value becomes "_".
    return String.format("%s/%s (%s/%s, %s/%s); %s",
        sanitizeField(titleServiceName),
        sanitizeField(versionString),
        sanitizeField(deviceInfo.getManufacturer()),
        sanitizeField(deviceInfo.getModel()),
        sanitizeField(deviceInfo.getOsName()),
        sanitizeField(deviceInfo.getOsVersion()),
        sanitizeField(osVersion)
    );
  }

  /**
   * removes any and all characters that might be commas, semicolons, or slashes, changing them to underscores
   */
  private static String sanitizeField(String field) {
    // encodeField runs first, then separators become "_", and an empty result becomes "_" so no
    // slot is left blank.
    return orUnderscore(separatorPattern.matcher(encodeField(field)).replaceAll("_"));
  }

  /**
   * trims and sanitizes a string, without modifying case, suitable for entry in header string
   *
   * @param field the field to encode and sanitize
   * @return str with illegal characters replaced by underscores
   */
  private static String encodeField(String field) {
    // Trimming comes first, so surrounding spaces disappear instead of turning into underscores.
    return sanitize(trimOrEmpty(field));
  }

  /**
   * creates an empty case-insensitive headers map
   */
  public static Map<String, String> newHeaderMap() {
    // Case-insensitive keys make "user-agent" and "User-Agent" the same entry.
    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  /**
   * Returns a case-insensitive copy without names that start with the exact text "Skyhook-Auth-";
   * names that differ only in case collapse into one entry.
   */
  public static Map<String, String> stripAuthHeaders(Map<String, String> map) {
    final Map<String, String> map2 = newHeaderMap();

    for (Map.Entry<String, String> entry : map.entrySet()) {
      final String key = entry.getKey();
      if (!key.startsWith("Skyhook-Auth-")) {
        map2.put(key, entry.getValue());
      }
    }
    return map2;
  }

  public static byte[] gzip(byte[] data) throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final GZIPOutputStream out = new GZIPOutputStream(baos);
    out.write(data);
    // Closing finishes the deflate stream and writes the gzip trailer; reading the bytes before
    // close would give a truncated archive.
    out.close();
    return baos.toByteArray();
  }

  /**
   * produces a case-insensitive headers map from semi-colon-separated headers line
   * @return
   */
  public static Map<String, String> parseHeaders(String str) {
    final Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    // A null input throws NullPointerException here. "RetryAfter; MaxRQSize" gives RetryAfter and
    // MaxRQSize with empty values, and "a=1; b" gives a=1 and b="".
    String[] lines = str.split(";");
    for (String line : lines) {
      if (line.trim().length() > 0) {  // skip empties
        String[] p = line.split("=");
        // "a=" splits into one part because split drops trailing empty strings, so it maps to "";
        // "a=b=c" has three parts and is ignored.
        if (p.length == 2) {
          map.put(p[0].trim(), p[1].trim());
        } else if (p.length == 1) {
          map.put(p[0].trim(), "");
        }
      }
    }

    return map;
  }

  /**
   * Configures the shared NTP client when a server is set; the returned NtpResult is null on both
   * paths.
   */
  public static NtpResult configureNtp() {
    final String server = XpsConfig.getNtpServerUrl();
    if (server == null || server.isEmpty()) {
      log.debug("no NTP configured");
    } else {
      NtpClient.getInstance()
          .configure(XpsConfig.getNtpTimeout(), server);
    }
    return null;
  }
}
