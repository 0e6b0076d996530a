/*
 * Managed test component that parses its configuration type from the declaration element at
 * initialize, logs each startup and shutdown into one events list, and keeps any configuration it
 * is given. getDefaultConfiguration builds one "settings" group holding mode, secret and target,
 * each set to "default". validate looks up the type of "target" in a fresh parse of the stored
 * declaration.
 */
package telbetix.framework.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.api.ManagedComponent;
import telbetix.framework.api.validation.ValidationResult;
import telbetix.framework.config.instance.StandardConfigFactory;
import telbetix.framework.config.type.ConfigTypeFactory;

/**
 * Managed test component; its startup fails when its instance says fail="true". Its validate
 * wants a choice for the parameter "target", whose picklist lists the instances of its package.
 */
public class SampleManaged implements ManagedComponent, Probe {

	private Map<String, Object> record = new HashMap<>();
	private List<String> events = new ArrayList<>();
	private ConfigFactory factory = new StandardConfigFactory();
	private Element declaration;
	private IConfigurationType type;
	private IConfiguration configuration;
	private boolean failing;

	@Override
	public void initialize(String serviceName, Element instance, Element declaration) {
		this.declaration = declaration;
		type = new ConfigTypeFactory().readFromXML(declaration);
		// Only an instance whose fail attribute is exactly "true" makes startup throw; a null
		// instance never does.
		failing = instance != null && "true".equals(instance.getAttribute("fail"));
		// The list itself goes into the record, so events added later show there without being put
		// again.
		record.put("events", events);
	}

	@Override
	public void onStartup() {
		// Logged before the check, so a failing startup still leaves "startup" in the list.
		events.add("startup");
		if (failing) {
			throw new IllegalStateException("startup failed");
		}
	}

	@Override
	public void onShutdown() {
		events.add("shutdown");
	}

	@Override
	public IConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
		// The record mirrors the field, so tests see the configuration last handed in, null
		// included.
		record.put("config", configuration);
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		IConfiguration config = factory.createConfiguration();
		IConfigGroup settings = factory.createConfigGroup(null, "settings", "settings");
		List<IConfigParam> params = new ArrayList<>();
		for (String name : new String[] { "mode", "secret", "target" }) {
			// Each parameter gets its name for both text arguments, with the group as first
			// argument.
			IConfigParam param = factory.createConfigParam(settings, name, name);
			param.setValue("default");
			params.add(param);
		}
		settings.setConfigParams(params);
		config.setConfiguration(List.of(settings));
		return config;
	}

	@Override
	public ValidationResult validate(IConfiguration config) {
		ValidationResult result = new ValidationResult();
		// Only the first group is searched; a configuration with no groups makes next() throw
		// NoSuchElementException.
		IConfigParam target = config.getConfiguration().iterator().next().findConfigParam("target");
		// The type comes from a new parse of the declaration on every call, not from the type
		// field set at initialize.
		IConfigParamType targetType = (IConfigParamType) new ConfigTypeFactory().readFromXML(declaration).findTypeForElement(target);
		// Any picklist entry passes; an empty picklist adds exactly one message.
		if (targetType.getPickList().isEmpty()) {
			result.addMessage("no choice for target");
		}
		return result;
	}

	@Override
	public String getLocalizedString(String description, String language) {
		// Only description "hello" with language "de" is translated; every other pair gives null.
		return "hello".equals(description) && "de".equals(language) ? "hallo" : null;
	}

	@Override
	public IConfigurationType getConfigurationType() {
		return type;
	}

	@Override
	public ConfigFactory getConfigFactory() {
		return factory;
	}

	@Override
	public void release() {
	}

	@Override
	public Map<String, Object> record() {
		return record;
	}
}
