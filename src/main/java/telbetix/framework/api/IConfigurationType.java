package telbetix.framework.api;

/**
 * The type of a configuration: the types of its groups and parameters.
 */
public interface IConfigurationType {

	/**
	 * @return the type of the element, found by its path of type names, or null if undeclared.
	 */
	IConfigElementType findTypeForElement(IConfigElement currentElement);
}
