/*
 * Manual run of the component directory. It loads packages from a directory, initializes
 * lifecycle-managed components, writes one component's configuration back unchanged and prints the
 * type name of each configuration element.
 */
package telbetix.framework.component;

import java.io.File;

import telbetix.framework.api.ComponentDirectory;
import telbetix.framework.api.ComponentDirectoryFactory;
import telbetix.framework.api.ComponentException;
import telbetix.framework.api.IConfigElementType;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.api.ManagedComponentBase;

public class TestIT {

	public static void main(String[] args) throws ComponentException {
		// The first argument, if given, overrides the fixed fallback directory.
		ComponentDirectoryFactory.initialize(new File(args.length > 0 ? args[0] : "c:/temp/libextv2"));
		ComponentDirectory directory = ComponentDirectoryFactory.getInstance();
		directory.initializeLifeCylcManagedComponents();
		ManagedComponentBase component = directory.getComponent("ihe.ComponentInstance1", ManagedComponentBase.class);
		IConfiguration config = component.getConfiguration();

		// Writing back the configuration it just read exercises translation and storage without
		// changing any values.
		component.setConfiguration(config);

		IConfigurationType configType = component.getConfigurationType();
		for (IConfigGroup group : config.getConfiguration()) {
			travers(configType, group);
		}
	}

	/**
	 * Depth-first: a group's type name is printed before its subgroups, and its parameters come
	 * only after all of its subgroups.
	 */
	public static void travers(IConfigurationType configType, IConfigGroup group) {
		IConfigElementType element = configType.findTypeForElement(group);
		System.out.println(element.getName());
		for (IConfigGroup subGroup : group.getConfigGroups()) {
			travers(configType, subGroup);
		}
		for (IConfigParam param : group.getConfigParams()) {
			IConfigElementType elem = configType.findTypeForElement(param);
			System.out.println(elem.getName());
		}
	}
}
