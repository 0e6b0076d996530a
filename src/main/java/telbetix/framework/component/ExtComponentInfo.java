/*
 * Pairs a component instance with the configuration repository that holds its settings, as a fixed
 * holder with getters only.
 */
package telbetix.framework.component;

import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ConfigurationRepository;

/**
 * Component info extended by its configuration repository.
 * 
 */
public class ExtComponentInfo {
	
	private ComponentInstanceInfo componentInfo;

	private ConfigurationRepository repository;

	public ExtComponentInfo(ComponentInstanceInfo componentInfo, ConfigurationRepository repository) {
		this.componentInfo = componentInfo;
		this.repository = repository;
	}

	public ComponentInstanceInfo getComponentInfo() {
		return componentInfo;
	}

	public ConfigurationRepository getRepository() {
		return repository;
	}
}
