/*
 * Reports a request timeout as an InterruptedIOException, so IOException handlers catch it too.
 */
package transport;

import java.io.InterruptedIOException;

public class RequestTimeoutException extends InterruptedIOException {
  public RequestTimeoutException(String message) {
    super(message);
  }
}
