/*
 * Hands out connections that look up the entry after the URL's "!/" marker in one JarLoader's
 * in-memory resources.
 */
package telbetix.framework.classloading;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ArchiveURLStreamHandler extends URLStreamHandler {

  private JarLoader owner;

  public ArchiveURLStreamHandler(JarLoader owner) {
    this.owner = owner;
  }

  @Override
  protected URLConnection openConnection(URL url) throws IOException {
    return new ArchiveURLConnection(url, owner);
  }
}
