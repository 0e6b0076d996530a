/*
 * Runs two command-line mains as JUnit tests: a configuration XML round trip, and TestIT on a copy
 * of the example package jar. The second test captures what TestIT prints and checks the
 * configuration file it stores. It then edits that file and runs TestIT again, to show that the
 * edited value is loaded and kept rather than overwritten by the default.
 */
package telbetix.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telbetix.framework.component.TestIT;
import telbetix.framework.config.TestXMLConfiguration;

/**
 * The first commit's two mains; TestIT on the example package that the build packs.
 */
class MainsTest {

	@TempDir
	File base;

	@Test
	void testXMLConfigurationRoundTrips() throws Exception {
		TestXMLConfiguration.main(new String[0]);
	}

	@Test
	void testITRunsOnTheExamplePackageAndReloadsItsStoredConfiguration() throws Exception {
		Path ihe = base.toPath().resolve("ihe");
		Files.createDirectories(ihe);
		// The jar is read from target/example, so the build must have packed the example package
		// before this test runs.
		Files.copy(Path.of("target/example/ihe/ihe.jar"), ihe.resolve("ihe.jar"));

		assertEquals("connection retry count host user password", runTestIT());
		Path stored = ihe.resolve("config/ComponentInstance1.xml");
		String text = Files.readString(stored);
		assertTrue(text.contains("identifier=\"password\""));
		// The password's default value must not appear verbatim in the stored file.
		assertFalse(text.contains("secret"));

		// Changes only the user value, so the second run must print the same names and keep
		// "operator".
		Files.writeString(stored, text.replace("<value>admin</value>", "<value>operator</value>"));
		assertEquals("connection retry count host user password", runTestIT());
		assertTrue(Files.readString(stored).contains("<value>operator</value>"));
	}

	private String runTestIT() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush makes everything printed reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			TestIT.main(new String[] { base.getPath() });
		} finally {
			System.setOut(out);
		}
		// Collapses every run of whitespace, so the printed names compare as one line separated by
		// single spaces.
		return printed.toString().trim().replaceAll("\\s+", " ");
	}
}
