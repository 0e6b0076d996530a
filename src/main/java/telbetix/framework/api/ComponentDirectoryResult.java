/*
 * An immutable report of one component that failed during a life-cycle call: the component's name,
 * a message and the exception that caused the failure.
 */
package telbetix.framework.api;

/**
 * A failure of one component during a life-cycle call.
 */
public class ComponentDirectoryResult {

	private String componentName;
	private String message;
	private Throwable cause;

	public ComponentDirectoryResult(String componentName, String message, Throwable cause) {
		this.componentName = componentName;
		this.message = message;
		this.cause = cause;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getCause() {
		return cause;
	}
}
