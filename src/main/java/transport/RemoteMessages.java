/*
 * Builds structured log events, as maps, for REST calls and remote method calls, using the
 * LogEvents helpers. Every request overload ends in remoteRequest(String, Map), and every response
 * overload ends in remoteResponse; both tag the map with the method name. Vararg overloads turn
 * their Pair arguments into a map first, and the typed variants also store the engine under
 * "type".
 */
package transport;

import logging.LogEvents;

import util.Pair;

import wps.api.LocationError;

import java.util.Map;

public class RemoteMessages extends LogEvents {

  /**
   * Maps null to null, true to "background" and false to "active".
   */
  public static String categoryOf(Boolean extendedLife) {
    return extendedLife == null ? null : extendedLife ? "background" : "active";
  }

  /**
   * Fields shared by request and response events; the encoding ratio is derived from size and
   * sizeOriginal by the inherited ratio helper.
   */
  public static Map<String, Object> restParams(String url,
                                                String method,
                                                Map<String, String> headers,
                                                String intent,
                                                Long size,
                                                Long sizeOriginal,
                                                String encoding,
                                                Boolean background) {
    return mapOf(
        entry("url", url),
        entry("method", method),
        entry("headers", headers),
        optionalEntry("category", categoryOf(background)),
        optionalEntry("intent", intent),
        optionalEntry("size", size),
        optionalEntry("sizeOriginal", sizeOriginal),
        optionalEntry("encodingRatio", ratio(size, sizeOriginal)),
        optionalEntry("encoding", encoding)
    );
  }

  public static Map<String, ?> restRequestEvent(String url,
                                                  String method,
                                                  Map<String, String> headers,
                                                  String intent,
                                                  Long size,
                                                  Long sizeOriginal,
                                                  String encoding,
                                                  Boolean background) {
    // Same fields as restParams, wrapped as a restRequest event.
    return event("restRequest", restParams(url, method, headers, intent, size, sizeOriginal, encoding, background));
  }

  /**
   * Passes null for background, so category comes out null; the status code and elapsed time are
   * added to the shared fields.
   */
  public static Map<String, ?> restResponse(String url, String method, int statusCode, Map<String, String> headers, String intent, Long size, Long sizeOriginal, String encoding, Long elapsed) {
    return event("restResponse", extend(
        restParams(url, method, headers, intent, size, sizeOriginal, encoding, null),
        entry("statusCode", statusCode),
        optionalEntry("elapsed", elapsed)
    ));
  }

  public static Map<String, ?> remoteResponse(String methodName,
                                              LocationError wpsCode,
                                              Integer responseCode,
                                              String responseMessage, Map<String, Object> args3) {

    // The core fields are built first and then merged with args3; merge decides how clashing keys
    // are settled.
    return event("remoteResponse", merge(
        mapOf(entry("name", methodName),
            optionalEntry("wpsCode", errorCode(wpsCode)),
            optionalEntry("responseCode", responseCode),
            textEntry("responseMessage", responseMessage)
        ),
        args3));
  }

  /**
   * The method name is stored under "name" together with the caller's entries.
   */
  public static Map<String, ?> remoteRequest(String methodName, Map<String, Object> args2) {
    return event("remoteRequest", extend(args2, entry("name", methodName)));
  }

  /**
   * Example: remoteRequestOfType("locate", "wps", p) yields a remoteRequest event with name
   * "locate", type "wps" and p's entry.
   */
  @SafeVarargs
  public static Map<String, ?> remoteRequestOfType(String requestType, String engine, Pair<String, ?>... args2) {
    return remoteRequest(requestType, extend(mapOf(args2), entry("type", engine)));
  }

  /**
   * Fixes the response code at 200, with no message and no error code.
   */
  @SafeVarargs
  public static Map<String, ?> successResponse(String requestType, String engine, Pair<String, ?>... args2) {
    return typedResponse(requestType, engine, 200, null, args2);
  }

  /**
   * The error code is always null here; remoteResponseWithCode reports one.
   */
  @SafeVarargs
  public static Map<String, ?> typedResponse(String requestType,
                                             String engine,
                                             Integer responseCode,
                                             String responseMessage, Pair<String, ?>... args2) {
    return remoteResponse(requestType, null, responseCode, responseMessage, extend(mapOf(args2), entry("type", engine)));
  }

  /**
   * Create a remote response log entry
   *
   * @param methodName       the name of the remote method
   * @param wpsCode          WPS2 error code, or null
   * @param responseCode     HTTP response code, or null
   * @param responseMessage
   * @param args3 other properties for this log entry
   * @return a Map<String, ?> representing the log entry
   */
  @SafeVarargs
  public static Map<String, ?> remoteResponseWithCode(String methodName,
                                                      LocationError wpsCode,
                                                      Integer responseCode,
                                                      String responseMessage, Pair<String, ?>... args3) {
    // Unlike typedResponse, this adds no "type" entry.
    return remoteResponse(methodName, wpsCode, responseCode, responseMessage, mapOf(args3));
  }

  /**
   * Same as remoteResponseWithCode, but without an error code.
   */
  @SafeVarargs
  public static Map<String, ?> remoteResponseStatus(String methodName,
                                                    Integer responseCode,
                                                    String responseMessage, Pair<String, ?>... args2) {
    return remoteResponse(methodName, null, responseCode, responseMessage, mapOf(args2));
  }

  /**
   * Reports only an error code; the response code and message are null.
   */
  @SafeVarargs
  public static Map<String, ?> remoteResponseWpsCode(String methodName,
                                                     LocationError wpsCode, Pair<String, ?>... args2) {
    return remoteResponseWithCode(methodName, wpsCode, null, null, args2);
  }

  /**
   * Vararg form of remoteRequest(String, Map).
   */
  @SafeVarargs
  public static Map<String, ?> remoteRequest(String methodName, Pair<String, ?>... args2) {
    return remoteRequest(methodName, mapOf(args2));
  }
}
