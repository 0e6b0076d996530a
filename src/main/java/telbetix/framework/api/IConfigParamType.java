package telbetix.framework.api;

import java.util.List;

/**
 * The type of a configuration parameter.
 */
public interface IConfigParamType extends IConfigElementType {

	/**
	 * @return the value type, e.g. "encrypted".
	 */
	String getConfigParamType();

	/**
	 * For a picklistType naming an interface, the tests get one entry per instance that supports
	 * it.
	 */
	List<PicklistEntryType> getPickList();
}
