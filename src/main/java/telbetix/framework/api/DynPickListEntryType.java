package telbetix.framework.api;

/**
 * One entry of a parameter's dynamic picklist: a reference and its description.
 */
public interface DynPickListEntryType {

	/**
	 * The reference text as read; it is not resolved here.
	 */
	String getRef();

	String getDescription();
}
