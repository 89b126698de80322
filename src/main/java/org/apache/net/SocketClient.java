/*
 * Base for TCP clients. The connect overloads resolve a host name and open a socket from the
 * configurable factory. They apply any set buffer sizes, then connect with connectTimeout.
 * setupStreams then applies soTimeout and caches the socket's streams in protected fields that
 * subclasses read and write. disconnect closes and clears those fields, so a subclass may use
 * input and output only between connect and disconnect.
 */
package org.apache.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {
  private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
  private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
  /**
   * Milliseconds handed to Socket.connect, where 0 means wait without limit.
   */
  protected int connectTimeout;
  /**
   * Here and in sendBufferSize, -1 means keep the socket's own size, and connect applies only
   * other values.
   */
  private int receiveBufferSize;
  private int sendBufferSize;
  private Charset charset;
  protected Socket socket;
  protected InputStream input;
  protected OutputStream output;
  /**
   * Read timeout in milliseconds, copied onto the socket by setupStreams at each connect, so
   * setting it later leaves an open socket unchanged; 0 blocks without limit.
   */
  protected int soTimeout;
  /**
   * Port for connect(String); it stays 0 unless a subclass or caller sets it.
   */
  protected int defaultPort;
  protected SocketFactory socketFactory;
  protected ServerSocketFactory serverSocketFactory;

  public SocketClient() {
    this.connectTimeout = 0;
    this.receiveBufferSize = -1;
    this.sendBufferSize = -1;
    this.charset = Charset.defaultCharset();
    this.socket = null;
    this.input = null;
    this.output = null;
    this.soTimeout = 0;
    this.defaultPort = 0;
    this.socketFactory = DEFAULT_SOCKET_FACTORY;
    this.serverSocketFactory = DEFAULT_SERVER_SOCKET_FACTORY;
  }
  
  /**
   * Close errors are swallowed so that disconnect goes on to release the remaining resources even
   * when one close fails.
   */
  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) { }
    }
  }

  private void closeQuietly(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) { }
    }
  }

  /**
   * Must run only on a connected socket, since getInputStream and getOutputStream throw otherwise.
   */
  protected void setupStreams() throws IOException {
    this.socket.setSoTimeout(this.soTimeout);
    this.input = this.socket.getInputStream();
    this.output = this.socket.getOutputStream();
  }

  public void setDefaultPort(int port) {
    this.defaultPort = port;
  }

  public void connect(String hostname) throws IOException {
    this.connect(hostname, this.defaultPort);
  }

  public void connect(String hostname, int port) throws IOException {
    this.connect(InetAddress.getByName(hostname), port);
  }

  public void connect(InetAddress host, int port) throws IOException {
    this.socket = this.socketFactory.createSocket();
    // Sizes are set before connecting so they are in force from the start of the connection.
    if (this.receiveBufferSize != -1) {
      this.socket.setReceiveBufferSize(this.receiveBufferSize);
    }

    if (this.sendBufferSize != -1) {
      this.socket.setSendBufferSize(this.sendBufferSize);
    }

    this.socket.connect(new InetSocketAddress(host, port), this.connectTimeout);
    this.setupStreams();
  }

  public void disconnect() {
    this.closeQuietly(this.socket);
    this.closeQuietly(this.input);
    this.closeQuietly(this.output);
    // Clearing the fields lets a later connect start fresh.
    this.socket = null;
    this.input = null;
    this.output = null;
  }

  public void setSoTimeout(int timeout) {
    this.soTimeout = timeout;
  }
}
