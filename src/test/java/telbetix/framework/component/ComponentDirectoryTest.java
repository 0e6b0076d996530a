/*
 * Integration tests of ComponentDirectoryImpl on a package folder "app", which
 * writeApplicationPackage rebuilds for each test in a fresh temporary base. The package jar
 * declares four usable types and three declarations that lack a name, a class or an interface. It
 * also lists instances without a name, without a declaration or with an unknown one, which must be
 * dropped. A second jar holds malformed XML, and config/instances.xml adds the stored instance c.
 * Each test loads a new directory through ComponentDirectoryFactory and reads what the components
 * saw through Probe.record.
 */
package telbetix.framework.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telbetix.framework.TestSupport.DECL;
import static telbetix.framework.TestSupport.decl;
import static telbetix.framework.TestSupport.inst;
import static telbetix.framework.TestSupport.jar;
import static telbetix.framework.TestSupport.pkg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import telbetix.framework.api.ComponentDirectoryFactory;
import telbetix.framework.api.ComponentDirectoryResult;
import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ConfigurableComponent;
import telbetix.framework.api.IComponentDeletionHook;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.ManagedComponent;
import telbetix.framework.api.ManagedComponentBase;
import telbetix.framework.api.PicklistEntryType;
import telbetix.framework.config.instance.StandardConfigFactory;
import telbetix.framework.config.repository.ComponentInstanceFileRepository;
import telbetix.framework.config.repository.FileConfigRepository;
import telbetix.framework.config.repository.RamConfigRepository;
import telbetix.framework.sample.Injecting;
import telbetix.framework.sample.InjectingNamed;
import telbetix.framework.sample.Probe;
import telbetix.framework.sample.Sample;
import telbetix.framework.sample.SampleExt;
import telbetix.framework.sample.SampleManaged;

/**
 * The application package "app" loaded from base: jobs 2 to 7 of the library.
 */
class ComponentDirectoryTest {

	/**
	 * The configuration type of the Managed declaration. It has one group 'settings' with a plain
	 * parameter, an encrypted one, and a parameter whose picklist is filled with the instances
	 * that support ConfigurableComponent.
	 */
	private static final String MANAGED_TYPE = "<configType><group name='settings'>"
			+ "<parameter name='mode' type='string'/><parameter name='secret' type='encrypted'/>"
			+ "<parameter name='target' type='string' picklistType='telbetix.framework.api.ConfigurableComponent'/>"
			+ "</group></configType>";

	@TempDir
	File base;

	@BeforeEach
	void writeApplicationPackage() throws Exception {
		// Instance a refers to n, which later drives the deletion veto, and f is told to fail at
		// startup. Sample gives publicVisible in lowercase and Managed in uppercase.
		File app = pkg(base, "app",
				decl("Sample", Sample.class, "factoryMethod='create' publicVisible='true'", "") + decl("Ext", SampleExt.class, "", "")
						+ decl("Managed", SampleManaged.class, "publicVisible='TRUE'", MANAGED_TYPE) + decl("Injecting", Injecting.class, "", "")
						+ "<component.declaration class='x.Y' publicInterfaceClass='x.Y'/>"
						+ "<component.declaration name='NoClass' publicInterfaceClass='x.Y'/>"
						+ "<component.declaration name='NoInterface' class='x.Y'/>",
				inst("a", "Sample", "refers='n'") + inst("x", "Ext", "") + inst("m", "Managed", "") + inst("f", "Managed", "fail='true'")
						+ inst("inj", "Injecting", "") + "<component declaration='Sample'/><component name='noDeclaration'/>"
						+ inst("unknown", "Nope", ""),
				Sample.class, SampleExt.class, SampleManaged.class, Injecting.class);
		// A jar whose declaration file breaks off mid-element; loading must skip it rather than
		// fail.
		Files.write(new File(app, "broken.jar").toPath(), jar(null, Map.of(DECL, "<component.declarations><oops")));
		// Folder of the file configuration repository: instances.xml here adds c, and the
		// life-cycle test finds m.xml here.
		new File(app, "config").mkdirs();
		Files.writeString(new File(app, "config/instances.xml").toPath(),
				"<component.instances>" + inst("c", "Sample", "description='stored'") + "</component.instances>");
	}

	private ComponentDirectoryImpl load() throws ComponentException {
		return load(base);
	}

	/**
	 * Each call builds a new directory from the files on disk, which is how the tests simulate a
	 * restart.
	 */
	private static ComponentDirectoryImpl load(File baseDir) throws ComponentException {
		ComponentDirectoryFactory.initialize(baseDir);
		return (ComponentDirectoryImpl) ComponentDirectoryFactory.getInstance();
	}

	private static Map<String, Object> probe(ComponentDirectoryImpl directory, String serviceName) throws ComponentException {
		// Gets the component as Probe and returns what it recorded, such as its name, the elements
		// it received and, for managed components, its configuration and events.
		return directory.getComponent(serviceName, Probe.class).record();
	}

	private static List<String> names(List<ComponentInstanceInfo> infos) {
		return infos.stream().map(ComponentInstanceInfo::getComponentName).collect(Collectors.toList());
	}

	/**
	 * Takes the first top-level group, which for the Managed type is 'settings'.
	 */
	private static IConfigParam param(IConfiguration config, String name) {
		return config.getConfiguration().iterator().next().findConfigParam(name);
	}

	@Test
	void loadsDeclarationsInstancesAndInjectsComponents() throws Exception {
		ComponentDirectoryImpl directory = load();

		// incomplete declarations and instances, and the malformed file of broken.jar, are skipped
		assertEquals(List.of("a", "x", "m", "f", "inj", "c"), names(directory.getComponentInstances("app")));
		// Sorted, so the test does not depend on the order in which declarations are returned.
		assertEquals(List.of("Ext", "Injecting", "Managed", "Sample"), directory.getComponentDeclarations().stream()
				.map(declaration -> declaration.getComponentTypeName()).sorted().collect(Collectors.toList()));

		Map<String, Object> a = probe(directory, "app.a");
		// factory is true because a was built through the declared factory method 'create'.
		assertEquals(true, a.get("factory"));
		assertEquals("a", a.get("name"));
		// a receives its instance and declaration as Element objects, so the XML attributes can be
		// read directly.
		assertEquals("n", ((Element) a.get("instance")).getAttribute("refers"));
		assertEquals("Sample", ((Element) a.get("declaration")).getAttribute("name"));
		assertEquals(true, probe(directory, "app.c").get("factory"));

		Map<String, Object> x = probe(directory, "app.x");
		assertEquals("x", x.get("name"));
		// x receives the same elements as serialized text, which writes attributes in double
		// quotes.
		assertTrue(((String) x.get("instance")).contains("name=\"x\""));
		assertTrue(((String) x.get("declaration")).contains("name=\"Ext\""));

		// x is the only instance matching inj's injected field, so the field holds that very
		// object.
		assertSame(directory.getComponent("app.x", Probe.class), probe(directory, "app.inj").get("target"));
	}

	@Test
	void looksUpComponentsAndListings() throws Exception {
		ComponentDirectoryImpl directory = load();

		// Asking for either managed interface yields a decorator around m, not m itself.
		assertTrue(directory.getComponent("app.m", ManagedComponentBase.class) instanceof DecoratedManagedComponent);
		assertTrue(directory.getComponent("app.m", ManagedComponent.class) instanceof DecoratedManagedComponent);

		Probe a = directory.getComponent("app.a", Probe.class);
		assertEquals(Sample.class.getName(), a.getClass().getName());
		// The class is defined by the package's own loader, not by the test class path.
		assertSame(directory.getClassLoaderForApplicationPackage("app"), a.getClass().getClassLoader());
		// A lookup by interface name returns the same object as a lookup by Class.
		assertSame(a, directory.getComponent("app.a", Probe.class.getName()));
		// a plain component asked for by a supertype of the managed types comes as it is
		assertSame(a, directory.getComponent("app.a", Object.class));
		assertSame(a, directory.getComponent("app.a", ConfigurableComponent.class));
		assertSame(a.getClass(), directory.getComponentClass("app.a", Sample.class.getName()));
		// Only the package part of the service name is used here; "any" names no instance.
		assertSame(a.getClass(), directory.getClassForApplicationPackage("app.any", Sample.class.getName()));
		// An unknown interface name throws rather than returning null.
		assertThrows(ComponentException.class, () -> directory.getComponent("app.a", "no.such.Type"));

		// Sample implements the deletion hook and SampleExt does not.
		assertTrue(directory.isInterfaceSupportedByComponent("app.a", IComponentDeletionHook.class));
		assertFalse(directory.isInterfaceSupportedByComponent("app.x", IComponentDeletionHook.class));

		assertEquals(List.of("app"), directory.getApplicationPackages());
		// Four valid declarations; the three incomplete ones do not count as types.
		assertEquals(4, directory.getServiceTypes("app").size());
		// Six instances in all: the five valid ones from the jar plus c.
		assertEquals(6, directory.getComponentInstances().size());
		// Instances of Sample and Managed count as configured, and those of Ext and Injecting do
		// not; only the first two types are declared publicVisible.
		assertEquals(List.of("a", "m", "f", "c"), names(directory.getConfiguredComponents()));
	}

	@Test
	void unknownPackageGivesNullOrEmpty() throws Exception {
		ComponentDirectoryImpl directory = load();

		// An unknown package yields null rather than an exception.
		assertNull(directory.getComponent("nope.a", Probe.class));
		assertNull(directory.getComponent("a", Probe.class)); // no dot: package "default"
		assertNull(directory.getComponent("nope.a", Probe.class.getName()));
		assertNull(directory.getComponentClass("nope.a", Probe.class.getName()));
		assertFalse(directory.isInterfaceSupportedByComponent("nope.a", Probe.class));
		assertNull(directory.getServiceTypes("nope"));
		assertTrue(directory.getComponentInstances("nope").isEmpty());
		assertNull(directory.getClassLoaderForApplicationPackage("nope"));
		assertNull(directory.createComponentInstance("nope", "Sample", "n", "none"));
		// Unlike the other lookups, resolving a class in an unknown package throws.
		assertThrows(ComponentException.class, () -> directory.getClassForApplicationPackage("nope.a", Sample.class.getName()));
	}

	@Test
	void lifeCycleStoresTheDefaultAndReloadsTheStoredConfiguration() throws Exception {
		ComponentDirectoryImpl directory = load();

		// An empty list means that no managed component failed to initialize.
		assertEquals(List.of(), directory.initializeLifeCylcManagedComponents());
		Map<String, Object> m = probe(directory, "app.m");
		// With nothing stored, m gets its default configuration, whose mode is 'default', and that
		// default is written to config/m.xml.
		assertEquals("default", param((IConfiguration) m.get("config"), "mode").getValue());
		Path stored = new File(base, "app/config/m.xml").toPath();
		String text = Files.readString(stored);

		// f's startup failure is reported for f alone, and m still receives its startup.
		List<ComponentDirectoryResult> failures = directory.signalStartup();
		assertEquals(1, failures.size());
		assertEquals("f", failures.get(0).getComponentName());
		assertEquals("startup failed", failures.get(0).getCause().getMessage());
		assertEquals(List.of(), directory.signalShutdown());
		// m saw startup and then shutdown, in that order.
		assertEquals(List.of("startup", "shutdown"), m.get("events"));

		// Edits the stored file and reloads, so the stored value must win over the default.
		Files.writeString(stored, text.replace("<value>default</value>", "<value>stored</value>"));
		directory = load();
		assertEquals(List.of(), directory.initializeLifeCylcManagedComponents());
		IConfiguration config = (IConfiguration) probe(directory, "app.m").get("config");
		assertEquals("stored", param(config, "mode").getValue());
		// The encrypted parameter comes back as its plain value 'default' after the round trip
		// through the file.
		assertEquals("default", param(config, "secret").getValue());
	}

	@Test
	void decoratorStoresAppliesAndValidatesConfigurations() throws Exception {
		ComponentDirectoryImpl directory = load();
		directory.initializeLifeCylcManagedComponents();
		ManagedComponentBase decorated = directory.getComponent("app.m", ManagedComponentBase.class);

		IConfiguration config = decorated.getConfiguration();
		param(config, "mode").setValue("changed");
		// Setting through the decorator applies a copy to the component and stores it in the
		// repository.
		decorated.setConfiguration(config);

		IConfiguration applied = (IConfiguration) probe(directory, "app.m").get("config");
		// The component receives a different object from the one passed in, but with the same
		// values.
		assertNotSame(config, applied);
		assertEquals("changed", param(applied, "mode").getValue());
		assertEquals("changed", param(decorated.getConfiguration(), "mode").getValue());
		// Reading the file directly shows that the change was persisted under the identifier m.
		IConfiguration stored = new FileConfigRepository(new File(base, "app/config")).loadConfiguration(new StandardConfigFactory(),
				decorated.getConfigurationType(), "m");
		assertEquals("changed", param(stored, "mode").getValue());

		// validate runs under the package's class loader, so the picklist it checks is filled
		assertTrue(decorated.validate(config).isValid());
		// SampleManaged has a German text for "hello"; for French the decorator falls back to the
		// key itself.
		assertEquals("hallo", decorated.getLocalizedString("hello", "de"));
		assertEquals("hello", decorated.getLocalizedString("hello", "fr"));
	}

	@Test
	void dynamicPicklistListsTheInstancesSupportingTheInterface() throws Exception {
		ComponentDirectoryImpl directory = load();
		ManagedComponentBase decorated = directory.getComponent("app.m", ManagedComponentBase.class);

		// Finds the type of the 'target' parameter through its path in the default configuration.
		IConfigParamType target = (IConfigParamType) decorated.getConfigurationType()
				.findTypeForElement(param(decorated.getDefaultConfiguration(), "target"));
		// The values are the service names of the instances that support ConfigurableComponent, in
		// directory order; x and inj are not among them.
		assertEquals(List.of("app.a", "app.m", "app.f", "app.c"),
				target.getPickList().stream().map(PicklistEntryType::getValue).collect(Collectors.toList()));
	}

	@Test
	void createsAndDeletesInstances() throws Exception {
		ComponentDirectoryImpl directory = load();

		// The new instance gets the service name app.n and can be looked up at once.
		assertEquals("app.n", directory.createComponentInstance("app", "Sample", "n", "made at run time").getFullQualifiedName());
		assertNotNull(directory.getComponent("app.n", Probe.class));
		// Both a duplicate name and an unknown declaration throw.
		assertThrows(ComponentException.class, () -> directory.createComponentInstance("app", "Sample", "n", "again"));
		assertThrows(ComponentException.class, () -> directory.createComponentInstance("app", "Nope", "z", "unknown type"));

		// A fresh load still lists n, so the instance was persisted.
		ComponentDirectoryImpl restarted = load();
		assertTrue(names(restarted.getComponentInstances("app")).contains("n"));
		// a refers to n, so it vetoes the delete until it is deleted itself
		assertThrows(ComponentException.class, () -> restarted.deleteComponentInstance("app", "n"));
		// Deleting a removes its veto, after which n can be deleted.
		restarted.deleteComponentInstance("app", "a");
		restarted.deleteComponentInstance("app", "n");
		assertFalse(names(restarted.getComponentInstances("app")).contains("n"));
		// Another fresh load confirms that the deletion was persisted.
		assertFalse(names(load().getComponentInstances("app")).contains("n"));

		// an instance made at run time gets its fields injected, and a failure tells why
		restarted.createComponentInstance("app", "Injecting", "inj2", "injected");
		assertSame(restarted.getComponent("app.x", Probe.class), probe(restarted, "app.inj2").get("target"));
		// A second Ext instance makes the injection target ambiguous.
		restarted.createComponentInstance("app", "Ext", "y", "a second target");
		ComponentException failure = assertThrows(ComponentException.class,
				() -> restarted.createComponentInstance("app", "Injecting", "inj3", "two targets"));
		// The cause's message must start with the exact text used for an ambiguous injection.
		assertTrue(failure.getCause().getMessage().startsWith("More then one service"));
		// No usable inj3 remains after the failed creation.
		assertFalse(restarted.isInterfaceSupportedByComponent("app.inj3", Probe.class));
	}

	@Test
	void locksInFileAndRamRepositories() throws Exception {
		ComponentDirectoryImpl directory = load();
		// Adds a second package "ram" that keeps configurations in memory and uses the test's own
		// class loader, so the same lock rules can be checked on both repositories.
		directory.initializeComponentDirectory("ram", getClass().getClassLoader(), new RamConfigRepository(),
				new ComponentInstanceFileRepository(new File(base, "ram")));

		for (String applicationPackage : List.of("app", "ram")) {
			// One user takes the lock; another user then sees the holder's name at the start of
			// the answer, while the holder gets null.
			directory.lockComponent(applicationPackage, "m", "alice");
			assertTrue(directory.isLockedComponent(applicationPackage, "m", "bob").startsWith("alice"));
			assertNull(directory.isLockedComponent(applicationPackage, "m", "alice"));
			// After the unlock, no user sees a lock.
			directory.unLockComponent(applicationPackage, "m", "alice");
			assertNull(directory.isLockedComponent(applicationPackage, "m", "bob"));
		}
	}

	@Test
	void injectionNeedsOneMatchOrAMatchingServiceName() throws Exception {
		// Two Sample instances always match InjectingNamed's field, so only the annotation's
		// serviceName can choose; it picks b, not a or c.
		String named = decl("Named", InjectingNamed.class, "", "") + decl("Sample", Sample.class, "", "");

		// No instance matches Injecting's field, so loading fails.
		pkg(new File(base, "none"), "p", decl("Injecting", Injecting.class, "", ""), inst("i", "Injecting", ""), Injecting.class);
		assertThrows(ComponentException.class, () -> load(new File(base, "none")));

		// Two Ext instances match and no name decides between them, so loading fails.
		pkg(new File(base, "many"), "p", decl("Injecting", Injecting.class, "", "") + decl("Ext", SampleExt.class, "", ""),
				inst("i", "Injecting", "") + inst("x", "Ext", "") + inst("y", "Ext", ""), Injecting.class, SampleExt.class);
		assertThrows(ComponentException.class, () -> load(new File(base, "many")));

		// Two instances match and neither is the named one, so loading fails.
		pkg(new File(base, "wrong"), "p", named, inst("i", "Named", "") + inst("a", "Sample", "") + inst("c", "Sample", ""),
				InjectingNamed.class, Sample.class);
		assertThrows(ComponentException.class, () -> load(new File(base, "wrong")));

		pkg(new File(base, "named"), "p", named, inst("i", "Named", "") + inst("a", "Sample", "") + inst("b", "Sample", ""),
				InjectingNamed.class, Sample.class);
		ComponentDirectoryImpl directory = load(new File(base, "named"));
		// With b present, the serviceName picks it out of a and b.
		assertSame(directory.getComponent("p.b", Probe.class), probe(directory, "p.i").get("target"));
	}
}
