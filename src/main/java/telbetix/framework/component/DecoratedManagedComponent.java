/*
 * Wraps a ManagedComponentBase so that callers see configurations in their own form.
 * Configurations are translated to and from the inner component's ConfigFactory. setConfiguration
 * and validate run with the thread's context classloader set to the loader that defined the inner
 * component's class. setConfiguration also persists the configuration under the identifier in the
 * given repository before applying it. initialize and release are forwarded only when the wrapped
 * object also implements ManagedComponent.
 */
package telbetix.framework.component;

import org.w3c.dom.Element;

import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.ConfigurationRepository;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.api.ManagedComponent;
import telbetix.framework.api.ManagedComponentBase;
import telbetix.framework.api.validation.ValidationResult;
import telbetix.framework.config.instance.ConfigurationFactory;

/**
 * Decorator around a ManagedComponent that sets the thread's context classloader
 * during some calls to the component's methods.
 *
 */
public class DecoratedManagedComponent implements ManagedComponentBase, ManagedComponent {

	private ManagedComponentBase inner;
	private ConfigurationRepository repository;
	private String identifier;
	/**
	 * Captured once from the inner object's class, not from the current thread, so it is the
	 * loader that defined the component.
	 */
	private ClassLoader owningClassLoader;

	public DecoratedManagedComponent(String identifier, ManagedComponentBase inner, ConfigurationRepository repository) {
		this.inner = inner;
		this.repository = repository;
		this.identifier = identifier;
		this.owningClassLoader = inner.getClass().getClassLoader();
	}

	/**
	 * Lifecycle notifications and the getters pass straight through on the caller's context
	 * classloader.
	 */
	@Override
	public void onStartup() {
		inner.onStartup();
	}

	@Override
	public void onShutdown() {
		inner.onShutdown();
	}

	@Override
	public IConfiguration getConfiguration() {
		// A null configuration gives null instead of being translated; inner.getConfiguration is
		// called a second time for the translation.
		if (inner.getConfiguration() == null) {
			return null;
		}
		return ConfigurationFactory.translateTo(inner.getConfiguration());
	}

	@Override
	public void setConfiguration(IConfiguration configuration) {
		IConfiguration targetConfig = ConfigurationFactory.translateTo(inner.getConfigFactory(), configuration);
		// The caller's context loader is saved so that the finally block restores it even if
		// storing or applying throws.
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(owningClassLoader);
			// The configuration is stored before it is applied; if storing throws, the inner
			// component keeps its old configuration and the caller gets the error.
			repository.storeConfiguration(identifier, targetConfig, getConfigurationType());
			inner.setConfiguration(targetConfig);
		} catch (ComponentException e) {
			// A ComponentException from storing is rethrown unchecked because this method declares
			// no checked exception.
			throw new RuntimeException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		if (inner.getDefaultConfiguration() != null) {
			return ConfigurationFactory.translateTo(inner.getDefaultConfiguration());
		}

		return null;
	}

	@Override
	public ValidationResult validate(IConfiguration config) {
		// Translation happens before the loader switch, so only the inner validate call runs under
		// the component's loader.
		config = ConfigurationFactory.translateTo(inner.getConfigFactory(), config);

		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(owningClassLoader);
			return inner.validate(config);
		} finally {
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
	}

	@Override
	public String getLocalizedString(String description, String language) {
		// Falls back to the key itself, so a missing translation shows the description text
		// instead of null.
		String result = inner.getLocalizedString(description, language);
		if (result == null) {
			result = description;
		}
		return result;
	}

	@Override
	public IConfigurationType getConfigurationType() {
		return inner.getConfigurationType();
	}

	@Override
	public ConfigFactory getConfigFactory() {
		return inner.getConfigFactory();
	}

	@Override
	public void initialize(String serviceName, Element instanceConfiguration, Element componentDeclaration) throws ComponentException {
		// For a plain ManagedComponentBase this does nothing, and release below does the same.
		if (inner instanceof ManagedComponent) {
			((ManagedComponent) inner).initialize(serviceName, instanceConfiguration, componentDeclaration);
		}
	}

	@Override
	public void release() {
		if (inner instanceof ManagedComponent) {
			((ManagedComponent) inner).release();
		}
	}
}
