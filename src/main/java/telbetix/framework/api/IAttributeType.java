package telbetix.framework.api;

/**
 * An attribute declared by a configuration type.
 */
public interface IAttributeType {

	/**
	 * The name is the key; displayName and description are only for showing it.
	 */
	String getName();

	String getDisplayName();

	String getDescription();
}
