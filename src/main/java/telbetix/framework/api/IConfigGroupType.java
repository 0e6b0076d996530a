package telbetix.framework.api;

import java.util.List;

/**
 * The type of a configuration group.
 */
public interface IConfigGroupType extends IConfigElementType {

	/**
	 * The types of parameters and nested groups, matched by name during lookup.
	 */
	List<IConfigParamType> getConfigParamTypes();

	List<IConfigGroupType> getConfigGroupTypes();
}
