package telbetix.framework.classloading;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import telbetix.framework.api.ComponentException;

/**
 * Class loader for one lib-ext directory: every .jar and .zip in it becomes a JarInJarLoader
 * child, searched in the order the directory listing returned them.
 */
public class LibExtClassLoader extends ClassLoader implements ArchiveEnumerator, ExtendedClassLoader {



	Logger logger = Logger.getLogger("emds.runtime.archive");


	/**
	 * contains the childs of this class loader
	 */
	private final List<JarInJarLoader> childJars = new ArrayList<JarInJarLoader>();





	private boolean resolveJarInJar;
	boolean localFirst = true;
	private boolean useClassPathInMetaInf;





	private Blacklist blacklist;

	private File libExtPath;

	/**
	 * Initialises the classloder, reads the blacklist of the directory and attaches all archives
	 * found in it
	 * 
	 * @param parentBlackList
	 * @param parent
	 * @param libExt
	 * @param resolveJarInJar
	 * @param localFirst
	 * @param useClassPathInMetaInf
	 * @throws ComponentException
	 */
	public LibExtClassLoader(Blacklist parentBlackList, ClassLoader parent, File libExt,
	    boolean resolveJarInJar, boolean localFirst, boolean useClassPathInMetaInf)
	    throws ComponentException {
		super(parent);
		this.resolveJarInJar = resolveJarInJar;
		this.localFirst = localFirst;
		this.useClassPathInMetaInf = useClassPathInMetaInf;

		this.libExtPath = libExt;
		blacklist = new Blacklist(parentBlackList);
		blacklist.loadFromDirectory(libExt);

		// load all jars
		File[] files = libExt.listFiles();

		// listFiles returns null when the path is not a readable directory; the loader then has no
		// children and only delegates.
		if (files == null)
			return;

		for (File file : files) {
			// The suffix check is case sensitive, so "LIB.JAR" is not attached.
			if (file.getName().endsWith(".zip") || file.getName().endsWith(".jar")) {
				addSourceArchive(file);
			}
		}
	}

	public LibExtClassLoader(Blacklist parentBlackList, File libExt) throws IOException,
	    ComponentException {
		// Defaults: this class's own loader as parent, jar-in-jar resolution on, local-first
		// lookup on, Class-Path in META-INF ignored.
		this(parentBlackList, LibExtClassLoader.class.getClassLoader(), libExt, true, true, false);
	}

	public static int copyToStream(InputStream in, OutputStream out) throws IOException {
		// Reads in 1 MiB chunks (1 << 20 = 1048576 bytes); the int count overflows for streams
		// above 2 GiB.
		byte[] arData = new byte[1 << 20];
		int length = 0;
		int count = 0;

		// Stops on -1 at end of stream, and also on a 0-byte read.
		while ((length = in.read(arData)) > 0) {
			count += length;
			out.write(arData, 0, length);
		}

		out.flush();
		return count;
	}

	/**
	 * Adds the given archiv to the lib-ext class loader
	 * 
	 * @param jarFileToAttach, the jar file to add
	 * @throws ComponentException
	 */
	public void addSourceArchive(File jarFileToAttach) throws ComponentException {

		ByteArrayOutputStream bOut = null;
		FileInputStream fIn = null;

		try {
			bOut = new ByteArrayOutputStream();
			fIn = new FileInputStream(jarFileToAttach);
			// The whole archive is held in memory; the child loader works on the byte array, not
			// on the file.
			copyToStream(fIn, bOut);

			JarInJarLoader classLoader = new JarInJarLoader(this, resolveJarInJar,
			    jarFileToAttach.getName(), bOut.toByteArray(), true, useClassPathInMetaInf, blacklist);

			// Children are only appended, so earlier archives win when two contain the same class
			// or resource.
			childJars.add(classLoader);

		} catch (Exception e) {
			// Any failure, including an unreadable file, aborts the constructor for the whole
			// directory.
			throw new ComponentException("Failed to load jar file", e);
		} finally {
			if (bOut != null) {
				try {
					bOut.close();
				} catch (IOException e) {
				}
			}

			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * standard class loading proofs if the class is already loaded
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {

		// Excluded names are never defined here, even when super.loadClass falls back to
		// findClass.
		if (blacklist.isExcluded(name)) {
			throw new ClassNotFoundException(name);
		}

		Class<?> classToLoad = this.findLoadedClass(name);

		if (classToLoad != null)
			return classToLoad;

		classToLoad = intFindClass(name);

		if (classToLoad != null)
			return classToLoad;

		throw new ClassNotFoundException(name);
	}

	protected Class<?> intFindClass(String name) {
		for (JarInJarLoader child : childJars) {
			Class<?> classToLoad = child.intFindClass(name);
			if (classToLoad != null) {
				return classToLoad;
			}
		}
		return null;
	}

	public Class<?> getFromContainer(String name) throws ClassNotFoundException {
		return LibExtClassLoader.class.getClassLoader().loadClass(name);
	}


	/**
	 * Implements the load class function
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, false);
	}

	/**
	 * Implementation of the load class function
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
	    throws ClassNotFoundException {

		// Blacklisted classes always come from the loader that loaded this class, bypassing both
		// children and the configured parent.
		if (blacklist.isExcluded(name)) {
			Class<?> classToLoad = getFromContainer(name);
			if (resolve)
				resolveClass(classToLoad);
			return classToLoad;
		}

		Class<?> classToLoad = null;
		if (localFirst) {

			logger.fine("load class " + name);
			// Local-first order: already loaded here, then the child archives, then the parent.
			classToLoad = findLoadedClass(name);
			if (classToLoad == null) {
				classToLoad = intFindClass(name);
			}
			if (classToLoad == null) {
				logger.fine("loading class from parent " + name);
				classToLoad = getParent().loadClass(name);
			}
			// Only reached if the parent returns null; a missing class normally surfaces as the
			// parent's ClassNotFoundException.
			if (classToLoad == null) {
				throw new ClassNotFoundException(name);
			}

			if (resolve) {
				resolveClass(classToLoad);
			}

			return classToLoad;

		} else {
			logger.fine("load class from parent" + name);
			// Standard parent-first delegation, which ends in findClass.
			return super.loadClass(name, resolve);
		}
	}

	/**
	 * implementation of getResources
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<URL> getResources(String resourceName) throws IOException {
		Enumeration<URL>[] enums = new Enumeration[2];

		enums[0] = findResources(resourceName);
		// Local resources come before the parent's; a null prefix means the filtered enumeration
		// drops no duplicates.
		enums[1] = getParent().getResources(resourceName);

		return new URLFilteredEnumeration(enums, null);
	}

	/**
	 * fins the searched file in child and grand child ressources
	 */
	@Override
	protected Enumeration<URL> findResources(String filename) throws IOException {
		Vector<URL> urls = new Vector<URL>();

		for (JarInJarLoader loader : childJars) {
			urls.addAll(loader.findResourcesInternal(filename));
		}

		return urls.elements();
	}

	@Override
	public URL getResource(String name) {
		// Child archives take precedence over the parent for single resources, in every delegation
		// mode.
		URL url = findResource(name);
		if (url == null) {
			url = getParent().getResource(name);
		}
		return url;
	}



	/**
	 * finds the resources in the child and grand child resources
	 */
	@Override
	protected URL findResource(String filename) {
		for (JarInJarLoader child : childJars) {
			URL url = child.findResource(filename);
			if (url != null)
				return (url);
		}

		return (null);
	}


	/**
	 * classes are not enumerated; always returns an empty list
	 */
	@Override
	public Collection<String> getAllClasses() {
		List<String> entries = new ArrayList<String>();
		return entries;
	}

	@Override
	public void intDefinePackage(String name, String specTitle, String specVersion,
	    String specVendor, String implTitle, String implVersion, String implVendor, URL sealBase) {
		// Exposed so child loaders define packages and classes in this loader rather than in their
		// own.
		definePackage(name, specTitle, specVersion, specVendor, implTitle, implVersion, implVendor,
		    sealBase);

	}

	@Override
	public Class<?> intDefineClass(String name, byte[] classBytes, int offset, int length) {

		return defineClass(name, classBytes, offset, length);
	}

	@Override
	public Package intGetPackage(String name) {

		return getPackage(name);
	}

	public File getLibExtPath() {
		return libExtPath;
	}

	/**
	 * services for the application dir this is in INTEGEOS a library directory with name equal to
	 * the name of the application jar file
	 * 
	 * only this directory and the main jar file may be used to read application specific
	 * definitions.
	 * 
	 * @return the name of the lib-ext directory, or null if the context class loader is not a
	 *         LibExtClassLoader
	 */
	public static String getApplicationPackage() {

		// Depends on the calling thread's context class loader, so the answer differs per thread.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader instanceof LibExtClassLoader) {
			LibExtClassLoader extLoader = (LibExtClassLoader) classLoader;

			// Only the last path element of the lib-ext directory is returned, not the full path.
			return extLoader.getLibExtPath().getName();
		}

		return null;
	}


}
