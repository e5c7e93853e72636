package weblogic.corba.iiop.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

/**
 * Helpers for IIOP tunneled over HTTP.
 */
public final class TunnelUtils {

  private static final Random random = new Random();

  private TunnelUtils() {
  }

  /**
   * A non-negative random number that keeps each tunnel URL unique.
   */
  public static int getNextRandom() {
    // The result lies in [0, Integer.MAX_VALUE - 1].
    return random.nextInt(Integer.MAX_VALUE);
  }

  /**
   * Reads the connection parameters of a login answer: its body holds one "name=value" line
   * per parameter, up to the end of the body.
   */
  public static Properties readConnectionParams(DataInputStream dis) throws IOException {
    Properties params = new Properties();
    // Properties.load reads ISO 8859-1, skips comment lines, accepts ':' as well as '=', and reads
    // to the end of the stream.
    params.load(dis);
    return params;
  }

  /**
   * Reads the stream to its end and closes it, so the HTTP connection can be reused.
   */
  public static void drainStream(InputStream is) {
    // A null stream is ignored.
    if (is == null) return;
    byte[] buf = new byte[1024];
    try {
      while (is.read(buf) >= 0) {
      }
    } catch (IOException e) {
    }
    // Close is tried even when reading failed; errors from both are swallowed.
    try {
      is.close();
    } catch (IOException e) {
    }
  }
}
