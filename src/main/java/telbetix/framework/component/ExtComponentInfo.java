package telbetix.framework.component;

import telbetix.framework.api.ComponentInfo;
import telbetix.framework.api.ConfigurationRepository;

/**
 * Component info extended by its configuration repository.
 * 
 */
public class ExtComponentInfo {
	
	/**
	 * Keeps the component info together with the repository that stores its configuration.
	 */
	private ComponentInfo componentInfo;

	private ConfigurationRepository repository;

	public ExtComponentInfo(ComponentInfo componentInfo, ConfigurationRepository repository) {
		this.componentInfo = componentInfo;
		this.repository = repository;
	}

	public ComponentInfo getComponentInfo() {
		return componentInfo;
	}

	public ConfigurationRepository getRepository() {
		return repository;
	}
}
