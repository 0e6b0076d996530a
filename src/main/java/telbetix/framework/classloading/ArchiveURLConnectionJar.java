/*
 * Serves a fixed in-memory byte array as a URL connection's content. Connecting only sets the
 * connected flag, so no I/O happens until getInputStream wraps the array.
 */
package telbetix.framework.classloading;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ArchiveURLConnectionJar extends URLConnection {

  private byte[] content = null;

  public ArchiveURLConnectionJar(URL url, byte[] content) {
    super(url);
    this.content = content;
  }

  @Override
  public void connect() throws IOException {
    if (connected) {
      return;
    }

    connected = true;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public int getContentLength() {
    return content.length;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    if (content == null) {
      throw new IOException("Failed to open resource for: " + super.getURL().toExternalForm());
    }
    // Each call returns a new stream over the same array, so the content can be read more than
    // once.
    return new ByteArrayInputStream(content);
  }

}
