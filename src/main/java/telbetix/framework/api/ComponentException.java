package telbetix.framework.api;

/**
 * Raised when a component, its declaration, its configuration or its repository fails.
 */
public class ComponentException extends Exception {

	/**
	 * Fixed, so serialized exceptions stay readable when the class changes compatibly.
	 */
	private static final long serialVersionUID = 4170342846190337129L;

	public ComponentException(String message) {
		super(message);
	}

	public ComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
