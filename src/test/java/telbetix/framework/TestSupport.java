/*
 * Helpers that build the jars the tests load, in memory or on disk. jar writes the entries
 * together with an optional Class-Path manifest attribute. pkg lays out a package folder
 * base/name/name.jar holding the declaration file, the instance file and copied class files. decl
 * and inst render the XML fragments that go into those files. Class bytes are copied from the test
 * class path, so a package class loader can define its own copies of test classes.
 */
package telbetix.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the jars and application package folders the tests load.
 */
public class TestSupport {

	/**
	 * Resource paths at which a package jar carries its declarations and its instances.
	 */
	public static final String DECL = "META-INF/services/telbetix.component.decl.xml";
	public static final String INST = "META-INF/services/telbetix.component.inst.xml";

	/**
	 * A jar of the entries (name to text or bytes, stored deflated as the jar tool does), with a
	 * Class-Path manifest attribute unless classPath is null.
	 */
	public static byte[] jar(String classPath, Map<String, ?> entries) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (classPath != null) {
			manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				jar.putNextEntry(new JarEntry(entry.getKey()));
				Object content = entry.getValue();
				// A String entry is written as UTF-8 text; any other value must be a byte array,
				// or the cast throws.
				jar.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
			}
		}
		return out.toByteArray();
	}

	public static String classFile(Class<?> type) {
		// For example, a.b.C becomes a/b/C.class.
		return type.getName().replace('.', '/') + ".class";
	}

	public static byte[] bytes(Class<?> type) throws IOException {
		// Reads the compiled class through the loader that defined the type.
		try (InputStream in = type.getClassLoader().getResourceAsStream(classFile(type))) {
			return in.readAllBytes();
		}
	}

	/**
	 * Writes base/name/name.jar holding the declarations, the instances and the classes.
	 */
	public static File pkg(File base, String name, String declarations, String instances, Class<?>... classes) throws IOException {
		// Insertion order puts the declaration and instance files first in the jar, before the
		// classes.
		Map<String, Object> entries = new LinkedHashMap<>();
		// Wraps the fragments in their root elements, so callers pass only the inner elements, or
		// an empty string for none.
		entries.put(DECL, "<component.declarations>" + declarations + "</component.declarations>");
		entries.put(INST, "<component.instances>" + instances + "</component.instances>");
		for (Class<?> type : classes) {
			entries.put(classFile(type), bytes(type));
		}
		File dir = new File(base, name);
		// mkdirs also creates base when it is missing; an existing folder is reused, and
		// Files.write replaces an existing jar.
		dir.mkdirs();
		Files.write(new File(dir, name + ".jar").toPath(), jar(null, entries));
		return dir;
	}

	/**
	 * A "component.declaration" element of the class, with more attributes and an optional body.
	 */
	public static String decl(String name, Class<?> type, String more, String body) {
		// The class also serves as the public interface, and values sit in single quotes, so they
		// must not contain one. For example, decl("S", Sample.class, "", "") gives
		// <component.declaration name='S' class='…Sample' publicInterfaceClass='…Sample'
		// ></component.declaration>.
		return "<component.declaration name='" + name + "' class='" + type.getName() + "' publicInterfaceClass='" + type.getName()
				+ "' " + more + ">" + body + "</component.declaration>";
	}

	public static String inst(String name, String declaration, String more) {
		// For example, inst("a", "Sample", "refers='n'") gives <component name='a'
		// declaration='Sample' refers='n'/>.
		return "<component name='" + name + "' declaration='" + declaration + "' " + more + "/>";
	}

	public static byte[] bytes(URL url) throws IOException {
		// Opens the URL through the handler of its protocol, so jar-loader URLs are read this way
		// too.
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	public static String read(URL url) throws IOException {
		return new String(bytes(url), StandardCharsets.UTF_8);
	}
}
