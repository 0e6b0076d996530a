/*
 * Keeps a registry of application packages keyed by name and routes component lookups, lifecycle
 * signals and instance management to the matching ApplicationPackage.
 * initializeComponentDirectory(File) builds one package per subdirectory of a base path, each with
 * its own LibExtClassLoader and a pair of file repositories under that subdirectory's config
 * folder, and registers it through the four-argument overload. Qualified names of the form
 * package.service are split on the first dot to choose the package, and the remainder is passed
 * on. Lifecycle calls visit packages in registration order and concatenate the result lists they
 * return.
 */
package telbetix.framework.component;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.api.ComponentDirectory;
import telbetix.framework.api.ComponentDirectoryResult;
import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ComponentInstanceRepository;
import telbetix.framework.api.ConfigurationRepository;
import telbetix.framework.classloading.Blacklist;
import telbetix.framework.classloading.LibExtClassLoader;
import telbetix.framework.config.repository.ComponentInstanceFileRepository;
import telbetix.framework.config.repository.FileConfigRepository;

/**
 * This implementation loads all application packages and holds loaded ApplicationPackage-objects.
 * 
 */
public class ComponentDirectoryImpl implements ComponentDirectory {

	private static final Logger logger = LoggerFactory.getLogger(ComponentDirectoryImpl.class);

	/** List of loaded application packages. Application packages are put into that map, when {@link #initializeComponentDirectory} was called**/
	private Map<String, ApplicationPackage> applicationPackages = new LinkedHashMap<String, ApplicationPackage>();


	@Override
	public <T> T getComponent(String serviceName, Class<T> requiredClass) throws ComponentException {
		// Only the first dot splits, and only when it is not the first character:
		// "ihe.ComponentInstance1" gives package "ihe" and service "ComponentInstance1", "a.b.c"
		// gives package "a" and service "b.c", while "Comp" or ".Comp" are looked up unchanged in
		// the package named "default".
		int index = serviceName.indexOf(".");
		String packageName = "default";
		if (index > 0) {
			packageName = serviceName.substring(0, index);
			serviceName = serviceName.substring(index + 1);
		}
		ApplicationPackage appPackage = applicationPackages.get(packageName);
		if (appPackage == null) {
			// An unknown package gives null rather than an exception, so callers must check the
			// result.
			return null;
		}

		return appPackage.getComponent(serviceName, requiredClass);
	}

	@Override
	public <T> boolean isInterfaceSupportedByComponent(String serviceName, Class<T> requiredClass) throws ComponentException {
		int index = serviceName.indexOf(".");
		String packageName = "default";
		if (index > 0) {
			packageName = serviceName.substring(0, index);
			serviceName = serviceName.substring(index + 1);
		}
		ApplicationPackage appPackage = applicationPackages.get(packageName);
		if (appPackage == null) {
			// Same name splitting as getComponent; an unknown package answers false.
			return false;
		}
		return appPackage.isInterfaceSupportedByComponent(serviceName, requiredClass);
	}

	/**
	 * String-typed variant for callers that know the required type only by name; matching inside
	 * the package is left to ApplicationPackage.
	 */
	public Object getComponent(String serviceName, String requiredClass) throws ComponentException {
		int index = serviceName.indexOf(".");
		String packageName = "default";
		if (index > 0) {
			packageName = serviceName.substring(0, index);
			serviceName = serviceName.substring(index + 1);
		}
		ApplicationPackage appPackage = applicationPackages.get(packageName);
		if (appPackage == null) {
			return null;
		}
		return appPackage.getComponent(serviceName, requiredClass);
	}

	/**
	 * Resolves the class without an instance, with the same package routing, and returns null for
	 * an unknown package.
	 */
	public Class<?> getComponentClass(String serviceName, String requiredClass) throws ComponentException {
		int index = serviceName.indexOf(".");
		String packageName = "default";
		if (index > 0) {
			packageName = serviceName.substring(0, index);
			serviceName = serviceName.substring(index + 1);
		}

		ApplicationPackage appPackage = applicationPackages.get(packageName);
		if (appPackage == null) {
			return null;
		}

		return appPackage.getComponentClass(serviceName, requiredClass);
	}

	/**
	 * Unlike the other lookups, an unknown package throws here. Only the package prefix of
	 * serviceName matters: the class is loaded by name through that package's own classloader, and
	 * a ClassNotFoundException comes back wrapped in ComponentException.
	 */
	public Class<?> getClassForApplicationPackage(String serviceName, String requiredClass) throws ComponentException {
		int index = serviceName.indexOf(".");
		String packageName = "default";
		if (index > 0) {
			packageName = serviceName.substring(0, index);
			serviceName = serviceName.substring(index + 1);
		}
		ApplicationPackage appPackage = applicationPackages.get(packageName);
		if (appPackage == null) {
			throw new ComponentException("unknown application package " + packageName);
		}
		try {
			return (appPackage.getOwningclassLoader().loadClass(requiredClass));
		} catch (ClassNotFoundException e) {
			throw new ComponentException("Failed to load class", e);
		}
	}

	/**
	 * Concatenates per-package lists in registration order; an empty registry gives an empty list.
	 */
	public List<ComponentInstanceInfo> getConfiguredComponents() {
		List<ComponentInstanceInfo> result = new ArrayList<ComponentInstanceInfo>();
		for (ApplicationPackage applicationPackage : applicationPackages.values()) {
			result.addAll(applicationPackage.getConfiguredComponents());
		}

		return result;
	}



	@Override
	public List<ComponentDirectoryResult> initializeLifeCylcManagedComponents() throws ComponentException {
		List<ComponentDirectoryResult> errorResult = new ArrayList<ComponentDirectoryResult>();
		for (ApplicationPackage applicationPackage : applicationPackages.values()) {
			// Each package's results are appended. A ComponentException from one package ends the
			// loop, so packages after it are not initialized.
			errorResult.addAll(applicationPackage.initializeLifeCylcManagedComponents());
		}
		return errorResult;
	}

	public List<ComponentDirectoryResult> signalStartup() throws ComponentException {
		List<ComponentDirectoryResult> errorResult = new ArrayList<ComponentDirectoryResult>();
		for (ApplicationPackage applicationPackage : applicationPackages.values()) {
			// Same aggregation as initializeLifeCylcManagedComponents.
			errorResult.addAll(applicationPackage.signalStartup());
		}
		return errorResult;
	}

	public List<ComponentDirectoryResult> signalShutdown() throws ComponentException {
		List<ComponentDirectoryResult> errorResult = new ArrayList<ComponentDirectoryResult>();
		for (ApplicationPackage applicationPackage : applicationPackages.values()) {
			// Shutdown also visits packages in registration order, not reversed.
			errorResult.addAll(applicationPackage.signalShutdown());
		}
		return errorResult;
	}

	public void initializeComponentDirectory(File basePath) throws ComponentException {
		// A null path disables the directory with a warning instead of failing. The registry stays
		// empty, so lookups answer null or false.
		if (basePath == null) {
			logger.warn("ServiceDirectory is disabled. No path to component location is given");
			return;
		}

		if (!basePath.exists()) {
			// The result of mkdirs is not checked; the second exists() test below decides whether
			// to go on.
			basePath.mkdirs();
		}

		if (!basePath.exists()) {
			throw new ComponentException("The required configuration directory " + basePath + " doesn't exist");
		}

		// One blacklist, read from the base directory, is shared by every package classloader
		// created below.
		Blacklist blackList = new Blacklist(null);
		blackList.loadFromDirectory(basePath);

		File[] entries = basePath.listFiles();
		// listFiles returns null on an I/O error or when the path is not a directory, for example
		// a plain file at basePath. That case ends quietly with no packages.
		if (entries == null) {
			return;
		}

		// Only subdirectories become packages, each named after its directory, and plain files are
		// skipped. The order follows listFiles, which the File API leaves undefined, so
		// registration order can differ between systems.
		for (File entry : entries) {
			if (entry.isDirectory()) {
				// Both repositories read from the same config subfolder of the package directory.
				File configFile = new File(entry, "config");
				LibExtClassLoader classLoader = new LibExtClassLoader(blackList, ComponentDirectoryImpl.class.getClassLoader(), entry, true, true,
						false);
				FileConfigRepository repository = new FileConfigRepository(configFile);
				ComponentInstanceFileRepository instanceRepository = new ComponentInstanceFileRepository(configFile);
				initializeComponentDirectory(entry.getName(), classLoader, repository, instanceRepository);
			}
		}
	}

	public void initializeComponentDirectory(String packageName, ClassLoader classLoader, ConfigurationRepository configRepository,
			ComponentInstanceRepository instanceRepository) throws ComponentException {
		// The package is initialized before it is put in the map. A ComponentException therefore
		// leaves it unregistered, and any existing package with the same name stays until a
		// replacement succeeds.
		ApplicationPackage applicationPackage = new ApplicationPackage(packageName);
		applicationPackage.initializeComponentDirectory(classLoader, configRepository, instanceRepository);

		applicationPackages.put(packageName, applicationPackage);
	}

	/**
	 * Returns the classloader for an application package.
	 * 
	 * @param name     Name of application package.
	 * @return classloader or null if unknown application package.
	 */
	public ClassLoader getClassLoaderForApplicationPackage(String name) {
		ApplicationPackage appPackage = applicationPackages.get(name);
		if (appPackage != null) {
			return appPackage.getOwningclassLoader();
		}
		return null;
	}

	public List<ComponentDeclaration> getComponentDeclarations() {
		List<ComponentDeclaration> result = new ArrayList<ComponentDeclaration>();
		for (ApplicationPackage appPackage : applicationPackages.values()) {
			result.addAll(appPackage.getComponentDeclarations());
		}

		return result;
	}

	public List<ComponentInstanceInfo> getComponentInstances() {
		List<ComponentInstanceInfo> result = new ArrayList<ComponentInstanceInfo>();
		for (ApplicationPackage appPackage : applicationPackages.values()) {
			result.addAll(appPackage.getComponentInstances());
		}
		return result;
	}

	public List<String> getApplicationPackages() {
		// Returns a copy, so callers can change it without touching the registry.
		return new ArrayList<String>(applicationPackages.keySet());
	}

	/**
	 * @return List of component declarations or null if unknown application package.
	 */
	public List<ComponentDeclaration> getServiceTypes(String applicationPackage) {
		// Answers null for an unknown package, whereas getComponentInstances(String) answers an
		// empty list.
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return null;
		}

		return appPackage.getComponentDeclarations();
	}

	@Override
	public List<ComponentInstanceInfo> getComponentInstances(String applicationPackage) {
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return new ArrayList<ComponentInstanceInfo>();
		}

		return appPackage.getComponentInstances();
	}

	/**
	 * Creates a component instance.
	 * 
	 * @param applicationPackage
	 * @param type
	 * @param componentName
	 * @param description      Optional description.
	 * @return the created instance or null if unknown application package.
	 */
	public ComponentInstanceInfo createComponentInstance(String applicationPackage, String type, String componentName, String description) throws ComponentException {
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return null;
		}

		return appPackage.createComponentInstance(type, componentName, description);
	}

	public void deleteComponentInstance(String applicationPackage, String componentName) throws ComponentException {
		// Unknown packages are ignored silently here, as they are in the lock methods below.
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return;
		}
		appPackage.deleteComponentInstance(componentName);
	}

	public void lockComponent(String applicationPackage, String componentName, String user) {
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return;
		}
		appPackage.lockComponent(componentName, user);
	}

	public void unLockComponent(String applicationPackage, String componentName, String user) {
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return;
		}
		appPackage.unLockComponent(componentName, user);
	}

	/**
	 * Returns whatever the package reports for the lock, or null for an unknown package.
	 */
	public String isLockedComponent(String applicationPackage, String componentName, String user) {
		ApplicationPackage appPackage = applicationPackages.get(applicationPackage);
		if (appPackage == null) {
			return null;
		}
		return appPackage.isLockedComponent(componentName, user);
	}
}
