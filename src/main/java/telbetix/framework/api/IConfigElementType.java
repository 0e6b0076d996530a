package telbetix.framework.api;

/**
 * The type of a configuration group or parameter.
 */
public interface IConfigElementType {

	/**
	 * Compared with the element type names when a type is looked up by path.
	 */
	String getName();
}
