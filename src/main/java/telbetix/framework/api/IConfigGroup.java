package telbetix.framework.api;

import java.util.Collection;
import java.util.Map;

/**
 * A group of parameters and nested groups, each keyed by its identifier.
 */
public interface IConfigGroup extends IConfigElement {

	Collection<IConfigParam> getConfigParams();

	void setConfigParams(Collection<IConfigParam> configParams);

	/**
	 * A map keyed by identifier, next to the plain collection.
	 */
	Map<String, IConfigParam> getConfigParamMap();

	IConfigParam findConfigParam(String name);

	Collection<IConfigGroup> getConfigGroups();

	void setConfigGroups(Collection<IConfigGroup> configGroups);

	Map<String, IConfigGroup> getConfigGroupMap();

	IConfigGroup findConfigGroup(String name);
}
