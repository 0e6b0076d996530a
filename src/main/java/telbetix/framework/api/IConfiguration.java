package telbetix.framework.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A configuration: its attributes and its top-level groups.
 */
public interface IConfiguration {

	Map<String, String> getAttributes();

	void setAttributes(Map<String, String> attributes);

	Collection<IConfigGroup> getConfiguration();

	/**
	 * Takes a List, while the getter returns a Collection.
	 */
	void setConfiguration(List<IConfigGroup> configuration);
}
