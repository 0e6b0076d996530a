/*
 * Keeps the component instances created at run time, so that a restarted directory can load them
 * back per package; each instance's declaration is looked up in the given type map.
 */
package telbetix.framework.api;

import java.util.List;
import java.util.Map;

/**
 * Keeps the component instances created at run time.
 */
public interface ComponentInstanceRepository {

	void storeComponentInstance(ComponentInstanceInfo info) throws ComponentException;

	List<ComponentInstanceInfo> loadComponentInstances(String owningApplicationPackage, Map<String, ComponentDeclaration> typeMap)
			throws ComponentException;

	void deleteComponentInstances(String componentName) throws ComponentException;
}
