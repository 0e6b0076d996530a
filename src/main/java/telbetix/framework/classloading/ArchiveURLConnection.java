package telbetix.framework.classloading;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class ArchiveURLConnection extends URLConnection {

  /**
   * Null when the entry named in the URL is neither a stored file nor a known directory;
   * getInputStream then throws and the content length is unknown (-1).
   */
  private ByteBuffer buffer = null;

  public ArchiveURLConnection(URL url, JarLoader owner) {
    super(url);
    // The part after the first "!/" is the entry name inside the archive, e.g.
    // "JARLOADER_3!/a/b.txt" gives "a/b.txt".
    int indexLast = url.getPath().indexOf("!/");
    String entry = url.getPath().substring(indexLast + 2);
    // A directory entry yields a generated listing of its immediate children rather than stored
    // bytes.
    buffer = owner.getByteBufferForResourceAndDirectory(entry);
  }

  public ArchiveURLConnection(URL url, ByteBuffer buffer) {
    super(url);
    this.buffer = buffer;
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
    return buffer == null ? -1 : buffer.limit();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    if (buffer == null) {
      throw new IOException("Failed to open resource for: " + super.getURL().toExternalForm());
    }
    // Reads from index 0 up to the limit and ignores the buffer's position, so the buffer's
    // current read state does not matter.
    return new ByteArrayInputStream(buffer.array(), 0, buffer.limit());
  }

}
