package telbetix.framework.api;

import java.io.File;

import telbetix.framework.component.ComponentDirectoryImpl;

/**
 * Holds the component directory of the running program.
 */
public class ComponentDirectoryFactory {

	/**
	 * Replaced on every initialize call. A directory loaded earlier stays with whoever still holds
	 * it.
	 */
	private static ComponentDirectory instance;

	/**
	 * Loads every application package found in the given directory.
	 */
	public static void initialize(File basePath) throws ComponentException {
		ComponentDirectoryImpl directory = new ComponentDirectoryImpl();
		directory.initializeComponentDirectory(basePath);
		// Assigned only after loading succeeds, so a failed initialize keeps the previous
		// directory.
		instance = directory;
	}

	/**
	 * @return the directory loaded by {@link #initialize}, or null before that.
	 */
	public static ComponentDirectory getInstance() {
		return instance;
	}
}
