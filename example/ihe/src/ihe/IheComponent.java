/*
 * A sample managed component for an application package. initialize reads its configuration type
 * from the declaration element it is handed. getDefaultConfiguration builds a fixed tree: a
 * top-level group "connection" with the parameters host, user and password, and a nested group
 * "retry" with count 3. setConfiguration only stores the configuration it gets, and
 * getConfiguration hands the same object back. validate always reports a valid result, no
 * localized text exists, and the life-cycle calls do nothing. Every configuration object comes
 * from the single StandardConfigFactory that getConfigFactory also returns.
 */
package ihe;

import java.util.List;

import org.w3c.dom.Element;

import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.api.ManagedComponent;
import telbetix.framework.api.validation.ValidationResult;
import telbetix.framework.config.instance.StandardConfigFactory;
import telbetix.framework.config.type.ConfigTypeFactory;

/**
 * Example managed component: its configuration type comes from its declaration element.
 */
public class IheComponent implements ManagedComponent {

	/**
	 * Used by getDefaultConfiguration and param, and returned by getConfigFactory, so the default
	 * tree and anything built through the component's factory share one implementation.
	 */
	private ConfigFactory factory = new StandardConfigFactory();
	/**
	 * Null until initialize has run; getConfigurationType returns it as it is.
	 */
	private IConfigurationType configType;
	/**
	 * Null until setConfiguration is called; the default configuration is never stored here.
	 */
	private IConfiguration configuration;

	@Override
	public void initialize(String serviceName, Element instanceConfiguration, Element componentDeclaration) {
		// Only the declaration element feeds the type; the service name and the instance element
		// are not used.
		configType = new ConfigTypeFactory().readFromXML(componentDeclaration);
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		IConfiguration config = factory.createConfiguration();
		// Each element gets its parent when it is created: the top-level group gets null, retry
		// gets connection, and each parameter gets the group it is then added to.
		IConfigGroup connection = factory.createConfigGroup(null, "connection", "connection");
		IConfigGroup retry = factory.createConfigGroup(connection, "retry", "retry");
		retry.setConfigParams(List.of(param(retry, "count", "3")));
		connection.setConfigGroups(List.of(retry));
		connection.setConfigParams(List.of(param(connection, "host", "localhost"), param(connection, "user", "admin"),
				param(connection, "password", "secret")));
		config.setConfiguration(List.of(connection));
		return config;
	}

	/**
	 * The name serves as both the name and the identifier, so "count" is found under "count"
	 * either way.
	 */
	private IConfigParam param(IConfigGroup group, String name, String value) {
		IConfigParam param = factory.createConfigParam(group, name, name);
		param.setValue(value);
		return param;
	}

	@Override
	public IConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public ValidationResult validate(IConfiguration config) {
		return new ValidationResult();
	}

	@Override
	public String getLocalizedString(String description, String language) {
		return null;
	}

	@Override
	public IConfigurationType getConfigurationType() {
		return configType;
	}

	@Override
	public ConfigFactory getConfigFactory() {
		return factory;
	}

	@Override
	public void onStartup() {
	}

	@Override
	public void onShutdown() {
	}

	@Override
	public void release() {
	}
}
