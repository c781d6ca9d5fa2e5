/*
 * Opens URL connections through a given Android Network, available from API 21, so a request can
 * go over that network instead of the default one.
 */
package transport;

import android.annotation.TargetApi;
import android.net.Network;

import logging.Log2;

import java.io.IOException;
import java.net.URL;

@TargetApi(21)
class AndroidNetworkConnectionFactory implements RestClient.ConnectionFactory {
  private final Log2 log;

  public AndroidNetworkConnectionFactory() {
    log = Log2.getLogger("WPS.SPI.AndroidNetworkRequestFactory");
  }

  @TargetApi(21)
  @Override
  public Object openConnection(Object object, URL url) throws IOException {
    // The network arrives as a plain Object; anything else, including null, raises
    // IllegalArgumentException.
    if (!(object instanceof Network)) {
      throw new IllegalArgumentException("unrecognized network object: " + object);
    }

    final Network network = (Network) object;
    if (log.isDebugEnabled()) {
      log.debug("opening request using custom network: " + network);
    }

    return network.openConnection(url);
  }
}
