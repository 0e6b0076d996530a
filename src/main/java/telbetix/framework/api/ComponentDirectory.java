/*
 * Looks up component instances by the service name "package.component", tells which interfaces an
 * instance supports, runs the life-cycle initialization of managed components and lists the
 * instances of a package.
 */
package telbetix.framework.api;

import java.util.List;

/**
 * The loaded application packages and their components.
 */
public interface ComponentDirectory {

	<T> T getComponent(String serviceName, Class<T> requiredClass) throws ComponentException;

	<T> boolean isInterfaceSupportedByComponent(String serviceName, Class<T> requiredClass) throws ComponentException;

	List<ComponentDirectoryResult> initializeLifeCylcManagedComponents() throws ComponentException;

	List<ComponentInstanceInfo> getComponentInstances(String applicationPackage);
}
