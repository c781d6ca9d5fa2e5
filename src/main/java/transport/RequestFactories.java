/*
 * Returns a factory that opens connections on a chosen Android Network. It returns null when the
 * API level is below 21 or when custom network support is disabled in XpsConfig.
 */
package transport;

import android.os.Build;

import logging.Log2;

import wps.api.XpsConfig;

final class RequestFactories {
  private static final Log2 log;

  static {
    log = Log2.getLogger("WPS.SPI.JavaRequestFactory");
  }

  public static RestClient.ConnectionFactory create() {
    // API 21 introduced the Network connection methods.
    if (Build.VERSION.SDK_INT < 21) {
      log.warn("custom network is not supported on Android API " + Build.VERSION.SDK_INT);
      return null;
    }

    if (!XpsConfig.isEnableCustomNetworkSupport()) {
      log.debug("custom network support is disabled");
      return null;
    }

    log.debug("using custom network request factory on Android API " + Build.VERSION.SDK_INT);
    return new AndroidNetworkConnectionFactory();
  }
}
