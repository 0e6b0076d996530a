/*
 * Tests LibExtClassLoader on a package folder whose outer.jar nests two jars, of which only one is
 * listed in its Class-Path. writeJars rebuilds the jars before each test. Sample sits directly in
 * outer.jar, SampleExt and a text resource sit in lib/inner.jar, and another resource sits only in
 * lib/unlisted.jar. The tests check that classes and resources of the listed inner jar load and
 * that their URLs reopen through URLJarLoaderResolver. They also check the order getResources
 * gives local and parent results, and how a blacklist and the delegation flag choose between the
 * package and its parent loader.
 */
package telbetix.framework.classloading;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static telbetix.framework.TestSupport.bytes;
import static telbetix.framework.TestSupport.classFile;
import static telbetix.framework.TestSupport.jar;
import static telbetix.framework.TestSupport.read;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telbetix.framework.sample.Sample;
import telbetix.framework.sample.SampleExt;

/**
 * A package folder holding outer.jar, whose manifest Class-Path names lib/inner.jar but not
 * lib/unlisted.jar.
 */
class ClassLoadingTest {

	@TempDir
	File base;

	private File dir;
	private byte[] innerJar;
	/**
	 * The test class path holds Sample and SampleExt as well, so comparing a loaded class with the
	 * test's own class shows which loader defined it.
	 */
	private ClassLoader parent = getClass().getClassLoader();

	@BeforeEach
	void writeJars() throws Exception {
		// The exact bytes are kept, so they can be compared with what the resolver later serves
		// for the whole inner jar.
		innerJar = jar(null, Map.of("res/inner.txt", "from inner", classFile(SampleExt.class), bytes(SampleExt.class)));
		Map<String, Object> entries = new LinkedHashMap<>();
		entries.put("lib/inner.jar", innerJar);
		entries.put("lib/unlisted.jar", jar(null, Map.of("res/unlisted.txt", "unlisted")));
		entries.put("dir/a.txt", "a");
		entries.put("dir/sub/b.txt", "b");
		entries.put(classFile(Sample.class), bytes(Sample.class));
		dir = new File(base, "pkg");
		dir.mkdirs();
		// Only lib/inner.jar is named in Class-Path, so lib/unlisted.jar must stay invisible.
		Files.write(new File(dir, "outer.jar").toPath(), jar("lib/inner.jar", entries));
	}

	@Test
	void loadsClassesAndResourcesOfInnerJarsNamedInTheClassPath() throws Exception {
		LibExtClassLoader loader = new LibExtClassLoader(null, parent, dir, true, true, true);

		// SampleExt exists on the parent as well, yet this loader defines it, so the packaged copy
		// wins here.
		assertSame(loader, loader.loadClass(SampleExt.class.getName()).getClassLoader());
		URL inner = loader.getResource("res/inner.txt");
		assertEquals("from inner", read(inner));
		// The unlisted jar is not searched, so its resource is not found.
		assertNull(loader.getResource("res/unlisted.txt"));

		// rebuilt from its text, a URL opens through URLJarLoaderResolver; the whole inner jar is
		// served with exactly its own bytes
		URLJarLoaderResolver.initialize();
		assertEquals("from inner", read(new URL(inner.toExternalForm())));
		// Cuts the inner jar's identifier out of the URL path: everything after the first
		// character up to "!/".
		String ident = inner.getPath().substring(1, inner.getPath().indexOf("!/"));
		// The same identifier, in the resolver's own URL form without an entry path, addresses the
		// inner jar itself.
		assertArrayEquals(innerJar, bytes(new URL(URLJarLoaderResolver.HANDLER_PREFIX + ":/" + ident)));
	}

	@Test
	void getResourcesListsLocalBeforeParentAndDirectoriesList() throws Exception {
		LibExtClassLoader loader = new LibExtClassLoader(null, parent, dir, true, true, true);

		List<URL> urls = Collections.list(loader.getResources(classFile(Sample.class)));
		// One URL comes from the package and one from the parent, and the package's comes first.
		assertEquals(2, urls.size());
		assertEquals(URLJarLoaderResolver.HANDLER_PREFIX.toLowerCase(), urls.get(0).getProtocol());
		assertEquals(parent.getResource(classFile(Sample.class)), urls.get(1));

		// A directory resource lists its direct children one per line, with subdirectories ending
		// in "/"; b.txt below sub is not listed.
		assertEquals(Set.of("dir/a.txt", "dir/sub/"), Set.of(read(loader.getResource("dir")).split("\n")));
	}

	@Test
	void blacklistAndDelegationOrder() throws Exception {
		// The file mixes a comment line, a blank line and an indented class name; the test relies
		// on the indented name taking effect.
		Files.writeString(new File(base, ".blacklist").toPath(), "# shared with the host\n\n  telbetix.framework.sample.Sample\n");
		Blacklist hostRules = new Blacklist(null);
		hostRules.loadFromDirectory(base);

		LibExtClassLoader localFirst = new LibExtClassLoader(hostRules, parent, dir, true, true, true);
		// Sample is blacklisted, so even a loader that looks locally first returns the parent's
		// class.
		assertSame(Sample.class, localFirst.loadClass(Sample.class.getName()));
		// SampleExt is not listed, so the package's own copy is defined instead.
		assertNotSame(SampleExt.class, localFirst.loadClass(SampleExt.class.getName()));

		// With the fifth argument false, the parent is asked first and its SampleExt is returned.
		LibExtClassLoader parentFirst = new LibExtClassLoader(null, parent, dir, true, false, true);
		assertSame(SampleExt.class, parentFirst.loadClass(SampleExt.class.getName()));
	}
}
