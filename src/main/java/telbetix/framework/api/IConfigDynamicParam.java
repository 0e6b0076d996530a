package telbetix.framework.api;

/**
 * A parameter that refers to another element through a reference path.
 */
public interface IConfigDynamicParam extends IConfigParam {

	/**
	 * The path that was passed as refPath to createDynamicConfigParam.
	 */
	String getReferencePath();
}
