/*
 * STAND-IN: a small working replacement for the outside class URLStreamRegistry, which no package
 * registry serves. Written from its callers in this project (JarLoader, URLJarLoaderResolver); it
 * holds only the members they call.
 */
package soffico.urlhandling.archive;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telbetix.framework.classloading.URLJarLoaderResolver;

/**
 * Builds URLs for in-memory archives and lets URLs of registered prefixes, rebuilt from their text,
 * open through the resolver registered for that prefix.
 */
public class URLStreamRegistry {

	/** Keyed by the lower-case prefix, since java.net.URL lowercases the protocol. */
	private static final Map<String, URLJarLoaderResolver> resolvers = new ConcurrentHashMap<String, URLJarLoaderResolver>();

	private static boolean factoryInstalled = false;

	private static final URLStreamHandler REGISTERED_HANDLER = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			URLJarLoaderResolver resolver = resolvers.get(url.getProtocol().toLowerCase(Locale.ROOT));
			if (resolver == null) {
				throw new IOException("No handler registered for " + url.toExternalForm());
			}
			return resolver.createURLConnection(url);
		}
	};

	/**
	 * @return a URL opened by the given handler, whose path is "/" + file; its text reads
	 *         "protocol:/file" when there is no host.
	 */
	public static URL makeURL(String protocol, String host, int port, String file, URLStreamHandler handler)
			throws MalformedURLException {
		return new URL(protocol, host == null ? "" : host, port, "/" + file, handler);
	}

	/**
	 * @return the path of the URL, leading "/" included.
	 */
	public static String extractPathFromURL(URL url) {
		return url.getPath();
	}

	/**
	 * From now on a URL of this prefix, built from its text, opens through the resolver. The
	 * JVM-wide URL handler factory is installed on the first call only.
	 */
	public static synchronized void registerHandler(String prefix, URLJarLoaderResolver resolver) {
		resolvers.put(prefix.toLowerCase(Locale.ROOT), resolver);
		if (!factoryInstalled) {
			URL.setURLStreamHandlerFactory(protocol -> resolvers.containsKey(protocol.toLowerCase(Locale.ROOT)) ? REGISTERED_HANDLER : null);
			factoryInstalled = true;
		}
	}
}
