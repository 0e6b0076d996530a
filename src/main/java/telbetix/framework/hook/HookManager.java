package telbetix.framework.hook;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds hooks that the class path declares for {@link ServiceLoader}.
 */
public class HookManager {

	/**
	 * @return the first declared implementation of the type, or null if there is none.
	 */
	public static <T> T getServiceHook(Class<T> hookType) {
		// ServiceLoader.load uses the thread's context class loader. A new loader is made on each
		// call, so nothing is cached.
		Iterator<T> hooks = ServiceLoader.load(hookType).iterator();
		// Any further implementations are ignored.
		return hooks.hasNext() ? hooks.next() : null;
	}
}
