/*
 * Creates the standard configuration, group, parameter and dynamic parameter implementations,
 * generating an identifier when none is given; the parent argument is accepted but not used.
 */
package telbetix.framework.config.instance;

import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.IConfigDynamicParam;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfiguration;

public class StandardConfigFactory implements ConfigFactory {

	/**
	 * Per-instance count behind the generated identifiers.
	 */
	private int counter = 0;

	@Override
	public IConfiguration createConfiguration() {
		return new ConfigurationImpl();
	}

	/**
	 * Null or empty identifiers become ID plus the next count, so the first two blank ones become
	 * ID0 and ID1; given identifiers pass through unchanged.
	 */
	private String makeIdentifier(String identifier) {
		if (identifier != null && identifier.length() != 0) {
			return identifier;
		}
		return "ID" + (counter++);
	}

	@Override
	public IConfigGroup createConfigGroup(IConfigGroup parent, String name, String identifier) {
		return new ConfigGroupImpl(name, makeIdentifier(identifier));
	}

	@Override
	public IConfigParam createConfigParam(IConfigGroup parent, String name, String identifier) {
		return new ConfigParamImpl(name, makeIdentifier(identifier));
	}

	@Override
	public IConfigDynamicParam createDynamicConfigParam(IConfigGroup parent, String name,
			String identifier, String refPath) {
		return new ConfigDynamicParamImpl(name, makeIdentifier(identifier), refPath);
	}
}
