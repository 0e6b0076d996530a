/*
 * Collects component instances from every copy of the instance descriptor resource visible to a
 * classloader. It parses each copy through ComponentInstanceLoader and concatenates the results.
 */
package telbetix.framework.component;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.api.ComponentInstanceInfo;

/**
 * Scans a classloader for component instance files.
 * 
 */
public class ComponentInstanceFinder {
	public static List<ComponentInstanceInfo> findComponentInstances(String owningApplicationPackage, Map<String, ComponentDeclaration> typeMap, ClassLoader classLoaderToCheck) throws IOException {
		List<ComponentInstanceInfo> result = new ArrayList<ComponentInstanceInfo>();

		// With the standard ClassLoader.getResources, parent loaders are searched as well, so
		// descriptors found along the parent chain are included and resolved against the same
		// typeMap.
		Enumeration<URL> iteration = classLoaderToCheck.getResources("META-INF/services/telbetix.component.inst.xml");

		while (iteration.hasMoreElements()) {
			result.addAll(loadComponentInstances(owningApplicationPackage, typeMap, classLoaderToCheck, iteration.nextElement()));
		}
		return result;
	}

	private static List<ComponentInstanceInfo> loadComponentInstances(String owningApplicationPackage, Map<String, ComponentDeclaration> typeMap, ClassLoader owningClassLoader, URL url) throws IOException {
		// Each stream is closed after parsing; an IOException from any one file aborts the whole
		// scan.
		try (InputStream inputStream = url.openStream()) {
			return ComponentInstanceLoader.loadComponentInstances(owningApplicationPackage, typeMap, inputStream);
		}
	}
}
