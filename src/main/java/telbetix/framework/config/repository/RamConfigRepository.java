/*
 * Keeps configurations and lock holders in two concurrent maps keyed by identifier, following the
 * same contract as the file repository but without persistence. A load returns the very object
 * that was stored.
 */
package telbetix.framework.config.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.ConfigurationRepository;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;

public class RamConfigRepository implements ConfigurationRepository {
	
	/**
	 * ConcurrentHashMap rejects null keys and values with NullPointerException, so a null
	 * identifier, configuration or user fails in these calls.
	 */
	private Map<String,IConfiguration> memoryConfig=new ConcurrentHashMap<>();
	private Map<String,String> memoryLockConfig=new ConcurrentHashMap<>();
		
	@Override
	public void storeConfiguration(String identifier, IConfiguration configuration, IConfigurationType configType) throws ComponentException {
		memoryConfig.put(identifier, configuration);
	}
	
	public void deleteConfiguration(String identifier) throws ComponentException {
		memoryConfig.remove(identifier);
	}

	@Override
	public IConfiguration loadConfiguration(ConfigFactory factory, IConfigurationType configType, String identifier) throws ComponentException {		
		// Factory and type are unused; an unknown identifier returns null.
		return memoryConfig.get(identifier);
	}

	@Override
	public void lockConfiguration(String identifier, String user)throws ComponentException {
		// Overwrites any current holder.
		memoryLockConfig.put(identifier, user);
	}

	@Override
	public void unLockConfiguration(String identifier, String user)throws ComponentException {
		// Removes the lock whichever user asks.
		memoryLockConfig.remove(identifier);
	}

	@Override
	public String isLockedConfiguration(String identifier, String user)throws ComponentException {
		String lockData = memoryLockConfig.get(identifier);
		// Null means unlocked or held by the asking user; otherwise the holder's name is returned.
		if (lockData != null && lockData.equals(user))
			return null;
		return lockData;
	}
	

}
