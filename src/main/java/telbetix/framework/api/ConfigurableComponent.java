package telbetix.framework.api;

import org.w3c.dom.Element;

/**
 * A component that receives its name and XML elements when it is created.
 */
public interface ConfigurableComponent {

	/**
	 * The first element is the instance's "component" element; the second is its
	 * "component.declaration" element.
	 */
	void initialize(String serviceName, Element instanceConfiguration, Element componentDeclaration) throws ComponentException;
}
