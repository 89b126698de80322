/*
 * Client for the time protocol on port 37. After connect, readTime reads one 4-byte big-endian
 * count of seconds since 1900, and getDate turns that count into a Date.
 */
package org.apache.net.time;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.net.SocketClient;

public final class TimeClient extends SocketClient {
  public TimeClient() {
    this.setDefaultPort(37);
  }

  public long readTime() throws IOException {
    DataInputStream input = new DataInputStream(this.input);
    // readInt is signed; the mask makes it unsigned, so -1 becomes 4294967295.
    return (long)input.readInt() & 4294967295L;
  }

  /**
   * The Date holds milliseconds since 1970, so a count below the offset gives a negative time.
   */
  public Date getDate() throws IOException {
    // 2208988800 seconds lie between 1900-01-01 and 1970-01-01
    return new Date((this.readTime() - 2208988800L) * 1000L);
  }
}
