package telbetix.framework.api;

/**
 * One choice of a parameter's picklist.
 */
public interface PicklistEntryType {

	String getName();

	/**
	 * The value a parameter gets when this entry is chosen. In an instance picklist it is a
	 * service name, such as "app.a".
	 */
	String getValue();

	String getDescription();
}
