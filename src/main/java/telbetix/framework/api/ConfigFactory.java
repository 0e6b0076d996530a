package telbetix.framework.api;

/**
 * Creates the objects a configuration is made of; the parent comes first.
 */
public interface ConfigFactory {

	IConfiguration createConfiguration();

	/**
	 * The parent is null for a top-level group.
	 */
	IConfigGroup createConfigGroup(IConfigGroup parent, String name, String identifier);

	IConfigParam createConfigParam(IConfigGroup parent, String name, String identifier);

	/**
	 * refPath becomes the parameter's reference path.
	 */
	IConfigDynamicParam createDynamicConfigParam(IConfigGroup parent, String name, String identifier, String refPath);
}
