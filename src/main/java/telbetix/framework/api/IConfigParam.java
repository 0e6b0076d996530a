package telbetix.framework.api;

/**
 * A parameter of a configuration group.
 */
public interface IConfigParam extends IConfigElement {

	/**
	 * The value is plain text even for an "encrypted" parameter, as the tests read it back.
	 */
	String getValue();

	void setValue(String value);
}
