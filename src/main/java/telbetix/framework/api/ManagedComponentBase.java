package telbetix.framework.api;

import telbetix.framework.api.validation.ValidationResult;

/**
 * A component with a life cycle and a configuration.
 */
public interface ManagedComponentBase {

	/**
	 * Startup failures are collected per component; the other components still start.
	 */
	void onStartup();

	void onShutdown();

	IConfiguration getConfiguration();

	void setConfiguration(IConfiguration configuration);

	/**
	 * Used when nothing is stored yet; the directory then stores it, such as config/m.xml.
	 */
	IConfiguration getDefaultConfiguration();

	ValidationResult validate(IConfiguration config);

	/**
	 * @return the text for the key in the language, or null if there is none.
	 */
	String getLocalizedString(String description, String language);

	IConfigurationType getConfigurationType();

	ConfigFactory getConfigFactory();
}
