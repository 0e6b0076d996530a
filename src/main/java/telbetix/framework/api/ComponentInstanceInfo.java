package telbetix.framework.api;

import org.w3c.dom.Element;

/**
 * One component instance of an application package and the declaration it was made from.
 */
public class ComponentInstanceInfo {

	private String owningApplicationPackage;
	private String componentName;
	private Element serviceElement;
	private String description;
	private ComponentDeclaration componentType;

	public ComponentInstanceInfo(String owningApplicationPackage, String componentName, Element serviceElement,
			String description, ComponentDeclaration componentType) {
		this.owningApplicationPackage = owningApplicationPackage;
		this.componentName = componentName;
		this.serviceElement = serviceElement;
		this.description = description;
		this.componentType = componentType;
	}

	public String getComponentName() {
		return componentName;
	}

	/**
	 * @return the "component" element the instance was read from, or null for an instance created at
	 *         run time.
	 */
	public Element getServiceElement() {
		return serviceElement;
	}

	public String getDescription() {
		return description;
	}

	public ComponentDeclaration getComponentType() {
		return componentType;
	}

	/**
	 * @return the service name "package.component", as the component directory resolves it.
	 */
	public String getFullQualifiedName() {
		// Example: package "app" and component "a" give "app.a", the name that getComponent takes.
		return owningApplicationPackage + "." + componentName;
	}
}
