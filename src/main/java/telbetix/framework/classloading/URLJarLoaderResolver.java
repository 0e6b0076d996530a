/*
 * Keeps a static registry from owner identifiers to JarLoader instances and opens URLs for the
 * HANDLER_PREFIX handler from it. initialize must run before such URLs can be opened, and an owner
 * must be registered before its URLs are opened, or createURLConnection throws IOException. Every
 * map access synchronizes on the map itself.
 */
package telbetix.framework.classloading;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soffico.urlhandling.archive.URLStreamRegistry;

public class URLJarLoaderResolver {

	
	private static Map<String, JarLoader> resolverMap = new HashMap<String, JarLoader>();

	public static String HANDLER_PREFIX = "SOFXTFRAMEWORKCLASSLOADING";

	public static void initialize() {
		URLStreamRegistry.registerHandler(HANDLER_PREFIX, new URLJarLoaderResolver());
	}

	public URLConnection createURLConnection(URL url) throws IOException {
		// Drops the first character of the extracted path, so "/app.jar!/a/b.txt" becomes
		// "app.jar!/a/b.txt".
		String path = URLStreamRegistry.extractPathFromURL(url).substring(1);
		// "owner!/entry" addresses an entry, a plain owner addresses the whole jar
		int indexLast = path.indexOf("!/");
		// The first "!/" splits the path, here into owner "app.jar" and entry "a/b.txt". A "!/" at
		// position 0 means an empty owner, so the whole path is then looked up as a jar owner.
		if ( indexLast > 0 ) {
			String owner = path.substring(0, indexLast);
			String ref = path.substring(indexLast + 2);
			JarLoader loader = resolveJarLoader(owner);
			if (loader == null) {
				throw new IOException("Failed to open resource for: " + url.toExternalForm());
			}
			return new ArchiveURLConnection(url, loader.getByteBufferForResourceAndDirectory(ref));

		}
		else {
			JarLoader loader = resolveJarLoader(path);
			if (loader == null) {
				throw new IOException("Failed to open resource for: " + url.toExternalForm());
			}
			return new ArchiveURLConnectionJar(url, loader.getJarContent());			
		}
	}


	public static JarLoader resolveJarLoader(String ownerIdentifier) {
		synchronized (resolverMap) {
			return resolverMap.get(ownerIdentifier);
		}

	}

	public static void registerJarLoader(String ident, JarLoader loader) {
		synchronized (resolverMap) {
			resolverMap.put(ident, loader);			
		}

	}

	/**
	 * Matching keys are collected first and removed afterwards, because removing through the map
	 * while its key-set iterator is in use would throw ConcurrentModificationException.
	 */
	public static void unregisterAll(String prefix) {
		synchronized (resolverMap) {
			List<String> delEntries = new ArrayList<String>();
			for (Iterator<String> iter = resolverMap.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();
				if ( key.startsWith(prefix) ) {
					delEntries.add(key);
				}				
			}
			for (Iterator<String> iter = delEntries.iterator(); iter.hasNext();) {
				String key = iter.next();
				resolverMap.remove(key);
			}			
		}
	}


}
