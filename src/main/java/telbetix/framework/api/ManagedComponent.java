package telbetix.framework.api;

import org.w3c.dom.Element;

/**
 * A managed component that is initialized from its XML elements and can be released.
 */
public interface ManagedComponent extends ManagedComponentBase, ConfigurableComponent {

	/**
	 * Redeclared from ConfigurableComponent with the same signature.
	 */
	@Override
	void initialize(String serviceName, Element instanceConfiguration, Element componentDeclaration) throws ComponentException;

	void release();
}
