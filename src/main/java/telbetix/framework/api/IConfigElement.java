package telbetix.framework.api;

/**
 * A group or parameter of a configuration.
 */
public interface IConfigElement {

	String getIdentifier();

	/**
	 * IConfigurationType finds the element's type by these names along the parent chain.
	 */
	String getTypeName();

	/**
	 * Null for a top-level group.
	 */
	IConfigElement getParent();

	void setParent(IConfigElement parent);
}
