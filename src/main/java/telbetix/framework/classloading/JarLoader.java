/*
 * Reads a whole archive from a byte array once, at construction, into maps keyed by entry name.
 * Class bytecode is keyed by dotted class name, and every entry by path, with directories stored
 * as keys mapped to null. Manifest class-path values are gathered in the same pass. Later lookups
 * only consult these maps, and resources are exposed as URLs built from this loader's unique ident
 * and a stream handler that reads back from the same maps. On request, the loader is also
 * registered with URLJarLoaderResolver under that ident.
 */
package telbetix.framework.classloading;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import soffico.urlhandling.archive.URLStreamRegistry;

public class JarLoader implements ArchiveEnumerator {

    private final SortedSet<String> classnames = new TreeSet<String>();
    private final HashMap<String, ByteBuffer> classBytecodes = new HashMap<String, ByteBuffer>(50);
    private String name = null;
    /**
     * A null value marks a directory, which is how isDirectory tells folders from files. Class
     * entries are also stored here under their .class path.
     */
    private final HashMap<String, ByteBuffer> resources = new HashMap<String, ByteBuffer>(50);
    /**
     * Shared by all instances to give distinct idents such as JARLOADER_0 and JARLOADER_1.
     */
    private static int counter = 0;
    private String ident = null;
    private Manifest manifest;
    private byte[] jarContent;

    private ArchiveURLStreamHandler streamHandler = null;

    public JarLoader(String name, byte[] content, boolean needRegistrtion) throws IOException {
        this.ident = "JARLOADER_" + (counter++);
        this.name = name;
        this.jarContent = content;
        this.streamHandler = new ArchiveURLStreamHandler(this);
        if (content != null && content.length > 0) {
            loadArchiveContent(content);
        }

        if (needRegistrtion) {
            URLJarLoaderResolver.registerJarLoader(ident, this);
        }
    }

    public byte[] getJarContent() {
        return jarContent;
    }

    public String getName() {
        return name;
    }

    public String getIdent() {
        return ident;
    }

    boolean hasClass(String name) {
        return classBytecodes.containsKey(name);
    }

    public ByteBuffer getByteBufferForClass(String name) {
        return classBytecodes.get(name);
    }

    /**
     * True only for direct children. With path a/, the names a/b.txt and a/c/ match, while a/
     * itself, a/c/d.txt and x/a/b do not.
     */
    private boolean isElementOfPath(String path, String ressource) {
        if (!ressource.startsWith(path)) {
            return false;
        }
        String resultPath = ressource.substring(path.length());
        if (resultPath.endsWith("/")) {
            resultPath = resultPath.substring(0, resultPath.length() - 1);
        }
        if (resultPath.contains("/")) {
            return false;
        }
        if (resultPath.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Lists the direct children one per line as full entry paths, in hash-map order. Returns null
     * when the directory was never recorded.
     */
    private ByteBuffer convertDirectoryToByteBuffer(String path) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        if (!resources.containsKey(path)) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        for (String ressource : resources.keySet()) {
            if (isElementOfPath(path, ressource)) {
                buf.append(ressource);
                buf.append("\n");
            }
        }
        return ByteBuffer.wrap(buf.toString().getBytes());
    }

    /**
     * A stored file wins. A directory key maps to null, so it falls through to the generated
     * listing.
     */
    public ByteBuffer getByteBufferForResourceAndDirectory(String filename) {
        ByteBuffer result = resources.get(filename);
        if (null != result) {
            return result;
        }

        return convertDirectoryToByteBuffer(filename);
    }

    public ByteBuffer getByteBufferForFileResource(String name) {
        return resources.get(name);
    }

    /**
     * Splits on single spaces and drops empty pieces, so "lib/a.jar  lib/b.jar" yields two values.
     * Values are appended, so a second manifest adds to the list.
     */
    private void addValueToClasspath(String attributeValue) {
        if(attributeValue==null) {
            return;
        }
        String[] classes = attributeValue.split(" ");
        for (int i = 0; i < classes.length; i++) {
            String cp = classes[i].trim();
            if(cp.length()==0) {
                continue;
            }
            classPathValues.add(cp);
        }
    }

    public List<String> getClassPathValues() {
        return classPathValues;
    }

    private void prepareManifest(Manifest manifest) {
        if (null == manifest) {
            return;
        }
        addValueToClasspath(manifest.getMainAttributes().getValue("Class-Path"));
        addValueToClasspath(manifest.getMainAttributes().getValue("Rsrc-Class-Path"));
    }

    public boolean isReferencedInManifest(String resourceName) {
        return classPathValues.contains(resourceName);
    }

    /**
     * Although declared after the methods that use it, it is set before loadArchiveContent runs,
     * because field initializers execute before the constructor body.
     */
    private List<String> classPathValues = new ArrayList<String>();

    private void loadArchiveContent(byte[] content) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(content);
        JarInputStream jarStream = new JarInputStream(byteStream);
        JarEntry entry;

        manifest = jarStream.getManifest();
        prepareManifest(manifest);
        entry = jarStream.getNextJarEntry();
        while (entry != null) {
            if (entry.isDirectory()) {
                if (entry.getName().endsWith("/")) {
                    resources.put(entry.getName(), null);
                } else {
                    resources.put(entry.getName() + "/", null);
                }
            } else {
                String entryName = entry.getName();
                String className = null;

                // Records only the immediate parent, even when the archive has no directory entry
                // for it, so a/b/c.txt adds a/b/ but not a/. A top-level file records none.
                if (entryName.lastIndexOf("/") > 0) {
                    String directory = entryName.substring(0, entryName.lastIndexOf("/")) + "/";
                    resources.put(directory, null);
                }

                // For example, com/x/Foo.class becomes com.x.Foo.
                if (entryName.endsWith(".class")) {
                    int namelen = entryName.length();
                    className = entryName.substring(0, namelen - 6);
                    className = className.replace('/', '.');
                }
                // Retrieve code
                int codeLength = (int) entry.getSize();
                // getSize returns -1 when the entry header gives no size. Zero-length entries also
                // take this path and end with an empty buffer.
                ByteBuffer byteBuffer = null;
                if (codeLength < 1) {
                    // size unknown: read into a buffer that grows as needed
                    byteBuffer = ByteBuffer.allocate(256);
                    byte[] code = byteBuffer.array();
                    int cnt = jarStream.read(code, byteBuffer.position(), byteBuffer.remaining());
                    if (cnt > 0) {
                        byteBuffer.position(byteBuffer.position() + cnt);
                    }
                    while (cnt > 0) {
                        if (!byteBuffer.hasRemaining()) {
                            ByteBuffer oldbuffer = byteBuffer;
                            // Doubling keeps copies few: a 1000-byte entry grows 256, 512, 1024.
                            // Flipping before put copies exactly the bytes read so far and leaves
                            // the new position right after them.
                            byteBuffer = ByteBuffer.allocate(oldbuffer.capacity() * 2);
                            oldbuffer.flip();
                            byteBuffer.put(oldbuffer);
                            code = byteBuffer.array();
                        }
                        cnt = jarStream.read(code, byteBuffer.position(), byteBuffer.remaining());
                        if (cnt > 0) {
                            byteBuffer.position(byteBuffer.position() + cnt);
                        }
                    }
                    byteBuffer.flip();
                } else {
                    // With a known size, reading repeats until exactly codeLength bytes arrive,
                    // since one read may return fewer. An early end of stream raises IOException.
                    byteBuffer = ByteBuffer.allocate(codeLength);
                    byte[] code = byteBuffer.array();
                    int offset = 0;
                    int restLen = codeLength;
                    int cnt = jarStream.read(code, offset, restLen);
                    while (cnt < restLen) {
                        if (cnt < 0) {
                            throw new IOException("expected more bytes in jar file");
                        }
                        offset += cnt;
                        restLen -= cnt;
                        cnt = jarStream.read(code, offset, restLen);
                    }
                    // The loop exits only when cnt equals the remaining count, so adding it brings
                    // offset to codeLength and the limit to the entry size.
                    if (cnt > 0) {
                        offset += cnt;
                    }
                    byteBuffer.limit(offset);
                }
                // Class entries go into both maps sharing one buffer, so the same bytes serve
                // class definition and resource URLs.
                if (className != null) {
                    classBytecodes.put(className, byteBuffer);
                    classnames.add(className);
                    resources.put(entryName, byteBuffer);
                } else {
                    resources.put(entryName, byteBuffer);
                    // A manifest that arrives as an ordinary entry is parsed too, and its
                    // class-path values join those already collected.
                    if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                        Manifest mf = new Manifest();
                        mf.read(new ByteArrayInputStream(byteBuffer.array(), 0, byteBuffer.limit()));
                        prepareManifest(mf);
                    }
                }
            }
            entry = jarStream.getNextJarEntry();
        }
        jarStream.close();
    }

    /**
     * Matches any entry ending in .jar at any depth, case-sensitively, in hash-map order.
     */
    public List<String> getInnerJars() {
        List<String> result = new ArrayList<String>();
        for (String entry : resources.keySet()) {
            if (entry.endsWith(".jar")) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The file part is ident!/entry. Connections opened through streamHandler split at the first
     * !/ to recover the entry name and read it from this loader.
     */
    private URL makeUrlForEntry(String filename) throws MalformedURLException {
        return URLStreamRegistry.makeURL(URLJarLoaderResolver.HANDLER_PREFIX, null, -1, ident + "!/" + filename, streamHandler);
    }

    private boolean isDirectory(String fileName) {
        if (!fileName.endsWith("/")) {
            fileName = fileName + "/";
        }
        if (resources.containsKey(fileName) && resources.get(fileName) == null) {
            return true;
        }
        return false;
    }

    /**
     * Exact names come first. A name without its trailing slash still resolves for a directory, so
     * a/b finds a/b/, but the URL keeps the name as given. A URL that cannot be built yields null.
     */
    protected URL obtainResource(String filename) {
        try {
            if (!resources.containsKey(filename)) {
                if (isDirectory(filename)) {
                    return makeUrlForEntry(filename);
                }
                return null;
            }
            return makeUrlForEntry(filename);
        } catch (MalformedURLException e) {
        }
        return null;
    }

    /**
     * Returns a new list in sorted order, so changing it does not affect this loader.
     */
    public Collection<String> getAllClasses() {
        List<String> entries = new ArrayList<String>();
        entries.addAll(classnames);
        return entries;
    }

    public List<String> getAllResources() {
        List<String> entries = new ArrayList<String>();
        entries.addAll(resources.keySet());
        return entries;
    }

    public Manifest getManifest() {
        return manifest;
    }

}
