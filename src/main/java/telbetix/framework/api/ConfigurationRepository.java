package telbetix.framework.api;

/**
 * Keeps the configurations of components and the locks on them.
 */
public interface ConfigurationRepository {

	/**
	 * @return the stored configuration, or null if none is stored.
	 */
	IConfiguration loadConfiguration(ConfigFactory factory, IConfigurationType configType, String identifier) throws ComponentException;

	/**
	 * The identifier is the instance name. The file repository keeps the configuration as
	 * config/<identifier>.xml, for example config/m.xml.
	 */
	void storeConfiguration(String identifier, IConfiguration configuration, IConfigurationType configType) throws ComponentException;

	/**
	 * A lock belongs to a user. That same user is told there is no lock by isLockedConfiguration.
	 */
	void lockConfiguration(String identifier, String user) throws ComponentException;

	void unLockConfiguration(String identifier, String user) throws ComponentException;

	/**
	 * @return who holds the lock, or null if it is not locked or held by the given user.
	 */
	String isLockedConfiguration(String identifier, String user) throws ComponentException;
}
