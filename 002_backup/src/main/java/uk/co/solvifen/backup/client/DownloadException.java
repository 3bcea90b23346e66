package uk.co.solvifen.backup.client;

import java.io.IOException;

/**
 * A version of IOException thrown when something goes wrong during
 * server side streaming.
 */

public class DownloadException extends IOException {

/**
 * Constructs a new DownloadException with no detail message.
 */

  public DownloadException () {
    super();
  }

/**
 * Constructs a new DownloadException with the given detail message.
 *
 * @param message  The detail message for this exception.
 */

  public DownloadException (String message) {
    // When raised by DownloadInputStream, the message holds the wrapped failure's toString text.
    super (message);
  }

}
