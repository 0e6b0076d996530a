/*
 * Builds class and resource lookup over an in-memory archive and, optionally, the archives nested
 * in it. Each archive is wrapped in a JarLoader held in an ordered child list. Lookups scan that
 * list in order and stop at the first hit, so the order decides which copy of a duplicated class
 * or resource wins. Found bytecode becomes a class through the owning ExtendedClassLoader, after
 * its package is defined from the manifest of the archive that held it.
 */
package telbetix.framework.classloading;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarInJarLoader implements ArchiveEnumerator {
  private static final Logger logger = LoggerFactory.getLogger(JarInJarLoader.class);
  private String name = null;
  private boolean resolveJarInJar = false;
  private List<JarLoader> child = new ArrayList<JarLoader>();

  /**
   * When set, only nested archives named in the outer manifest's class-path values are loaded;
   * otherwise every nested .jar entry is.
   */
  private boolean useClassPath;

  private ExtendedClassLoader owningLoader;

  public JarInJarLoader(ExtendedClassLoader owningLoader, boolean resolveJarInJar, String name, byte[] content,
                        boolean needRegistration, boolean useClassPath, Blacklist blacklist) throws IOException {
    this.owningLoader = owningLoader;
    this.name = name;
    this.resolveJarInJar = resolveJarInJar;
    this.useClassPath = useClassPath;
    // Null or empty content leaves the child list empty, so lookups find nothing until
    // attachChildJar adds an archive.
    if (content != null && content.length > 0) {
      loadArchiveContent(content, needRegistration);
    }
  }

  public String getName() {
    return name;
  }

  public Vector<URL> findResourcesInternal(String filename) throws IOException {
    Vector<URL> urls = new Vector<URL>();
    logger.trace("findResourcesInternal: " + filename);
    for (JarLoader loader : child) {
      URL url = loader.obtainResource(filename);
      if (null != url) {
        logger.trace("Loading URL: " + url.toString() + ", external form: " + url.toExternalForm());
        urls.add(url);
      }
    }
    return urls;
  }

  public URL findResource(String filename) {
    logger.trace("findResource " + filename);
    for (JarLoader loader : child) {
      URL url = loader.obtainResource(filename);
      if (null != url) {
        logger.trace("Loading URL: " + url.toString() + ", external form: " + url.toExternalForm());
        return url;
      }
    }
    return null;
  }

  /**
   * Returns null when no child holds the class, so the caller can fall back. Otherwise the first
   * matching child supplies both the bytecode and the manifest.
   */
  public Class<?> intFindClass(String name) {
    logger.trace("findClass: " + name);

    ByteBuffer byteCode = null;
    Manifest owningManifest = null;
    for (JarLoader loader : child) {
      if (loader.hasClass(name)) {
        byteCode = loader.getByteBufferForClass(name);
        owningManifest = loader.getManifest();
        logger.trace("Class: " + name + " found in " + loader.getIdent());
        break;
      }
    }

    if (null != byteCode) {
      definePackage(name, owningManifest);
      return owningLoader.intDefineClass(name, byteCode.array(), 0, byteCode.limit());
    }
    return null;
  }

  /**
   * The package name is everything before the last dot, so a.b.C gives a.b, and a name with no dot
   * is used whole. If the owner already knows the package, nothing is done, so the first class
   * loaded from it fixes its manifest attributes.
   */
  private void definePackage(String className, Manifest manifest) {
    String pkgName = className;
    int index = className.lastIndexOf('.');
    String specTitle = null;
    String specVersion = null;
    String specVendor = null;
    String implTitle = null;
    String implVersion = null;
    String implVendor = null;

    if (-1 != index) {
      pkgName = className.substring(0, index);
    }

    if (owningLoader.intGetPackage(pkgName) != null) {
      return; // Already defined
    }
    if (null != manifest) {
      Attributes attr = manifest.getMainAttributes();
      if (null != attr) {
        specTitle = attr.getValue(Attributes.Name.SPECIFICATION_TITLE);
        specVersion = attr.getValue(Attributes.Name.SPECIFICATION_VERSION);
        specVendor = attr.getValue(Attributes.Name.SPECIFICATION_VENDOR);
        implTitle = attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
        implVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        implVendor = attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
      }
    }
    owningLoader.intDefinePackage(pkgName, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor, null);
  }

  /**
   * The outer archive is added first, so its own classes shadow those of any nested archive.
   */
  private void loadArchiveContent(byte[] content, boolean needRegistration) throws IOException {
    JarLoader jarLoader = new JarLoader(name, content, needRegistration);
    child.add(jarLoader);
    if (resolveJarInJar) {
      List<JarLoader> containerJar = new ArrayList<JarLoader>();
      Map<String, JarLoader> nameMap = new HashMap<String, JarLoader>();
      for (String entry : jarLoader.getInnerJars()) {
        if (useClassPath) {
          if (jarLoader.isReferencedInManifest(entry)) {
            JarLoader loader = new JarLoader(entry, contentOf(jarLoader.getByteBufferForFileResource(entry)), needRegistration);
            containerJar.add(loader);
            nameMap.put(entry,loader);
          }
        } else {
          JarLoader loader = new JarLoader(entry, contentOf(jarLoader.getByteBufferForFileResource(entry)), needRegistration);
          containerJar.add(loader);
          nameMap.put(entry,loader);
        }
      }
      // Nested archives named in the manifest class path move into the child list in manifest
      // order, and the rest follow. With useClassPath off, class-path values b.jar and a.jar, and
      // nested a.jar, b.jar and c.jar, the order becomes outer, b.jar, a.jar, c.jar.
      for(String cpEntry: jarLoader.getClassPathValues()) {
          if(nameMap.containsKey(cpEntry)) {
            JarLoader theLoader = nameMap.get(cpEntry);
            // Skipping a loader already in the list keeps a repeated class-path value from adding
            // it twice.
            if(!child.contains(theLoader)) {
              child.add(nameMap.get(cpEntry));
              containerJar.remove(nameMap.get(cpEntry));
            }
          }
      }
      child.addAll(containerJar);
    }
  }

  /**
   * Only the bytes up to the limit: the backing array of a buffer that grew while reading is longer.
   */
  private static byte[] contentOf(ByteBuffer buffer) {
    return Arrays.copyOf(buffer.array(), buffer.limit());
  }

  /**
   * Attached archives come after all loaded ones, so they are searched last, and each is
   * registered with the resolver.
   */
  public void attachChildJar(String entryName, byte[] content) throws IOException {
    child.add(new JarLoader(entryName, content, true));
  }

  public Collection<String> getAllClasses() {
    List<String> entries = new ArrayList<String>();
    for (JarLoader loader : child) {
      entries.addAll(loader.getAllClasses());
    }
    return entries;
  }

  /**
   * The cast requires the owning loader to also be a ClassLoader; otherwise it throws
   * ClassCastException.
   */
  public ClassLoader getOwner() {
    return (ClassLoader) owningLoader;
  }

}
