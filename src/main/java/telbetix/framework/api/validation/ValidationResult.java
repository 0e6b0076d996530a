package telbetix.framework.api.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * What a component found wrong in a configuration; valid when there is nothing.
 */
public class ValidationResult {

	/**
	 * Starts empty, so a fresh result is valid.
	 */
	private List<String> messages = new ArrayList<String>();

	public void addMessage(String message) {
		messages.add(message);
	}

	/**
	 * Returns the live list, so adding to it changes isValid.
	 */
	public List<String> getMessages() {
		return messages;
	}

	public boolean isValid() {
		return messages.isEmpty();
	}
}
