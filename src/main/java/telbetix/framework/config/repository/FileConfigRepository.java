/*
 * Stores each configuration as an identifier.xml file in a root directory and converts between
 * files and IConfiguration with the two XML mappers. Locks are separate identifier.lock files
 * holding the user name and the lock time, joined by a semicolon. isLockedConfiguration reads that
 * text back and reports a lock only when it belongs to a different user. lockConfiguration
 * overwrites whatever lock exists, so only a prior isLockedConfiguration call tells whether
 * another user holds it.
 */
package telbetix.framework.config.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Document;

import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.ConfigurationRepository;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.config.instance.MapperFromConfigurationToXML;
import telbetix.framework.config.instance.MapperFromXMLToConfiguration;
import telbetix.framework.util.XMLHelper;

public class FileConfigRepository implements ConfigurationRepository {
	private File rootDirectory;
	/**
	 * The writer is shared, while the reader is built per load because it depends on the factory
	 * and type passed in.
	 */
	private MapperFromConfigurationToXML mapToXML = new MapperFromConfigurationToXML();

	public FileConfigRepository(File rootDirectory) {
		this.rootDirectory = rootDirectory;
		// Creates the directory and any missing parents up front so later writes have a place; a
		// false result from mkdirs is not reported.
		rootDirectory.mkdirs();
	}

	private File createConfigFile(String identifier) {
		return new File(rootDirectory, identifier + ".xml");
	}

	@Override
	public IConfiguration loadConfiguration(ConfigFactory factory, IConfigurationType configType, String identifier) throws ComponentException {
		MapperFromXMLToConfiguration mapToConfig = new MapperFromXMLToConfiguration(factory,configType);
		File targetFile = createConfigFile(identifier);
		// A missing file yields null rather than an exception.
		if (!targetFile.exists()) {
			return null;
		}
		try {
			Document doc = XMLHelper.getDocumentBuilder().parse(targetFile);
			return mapToConfig.readFromXML(doc);
		} catch (Exception e) {
			throw new ComponentException("Failed to load configuration from repository ", e);
		}
	}

	@Override
	public void storeConfiguration(String identifier, IConfiguration configuration, IConfigurationType configType) throws ComponentException {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(createConfigFile(identifier));
			// Writes the mapper's XML with UTF-8 encoding, passing further output settings to
			// XMLHelper.
			XMLHelper.writeNode(fileOut, mapToXML.translateTo(configuration,configType),
					"UTF-8", true, "1.1", "yes");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ComponentException("Failed to load store configuration to repository ", e);
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}
	
	public void deleteConfiguration(String identifier)throws ComponentException {
		File targetFile = createConfigFile(identifier);
		// Deleting an absent file raises nothing, since File.delete just returns false.
		targetFile.delete();
	}

	@Override
	public void lockConfiguration(String identifier, String user)
			throws ComponentException {
		File lockFile = createLockFile(identifier);
		try (FileOutputStream fileOut = new FileOutputStream(lockFile)) {
			// The content has the form user;time, using Date's toString text; the user part is
			// what checkUser compares.
			String lockString = user + ";" + new Date();
			// getBytes uses the platform charset, the same one new String uses when the lock is
			// read back.
			byte[] data = lockString.getBytes();
			fileOut.write(data, 0, data.length);
			fileOut.flush();
		} catch (Exception e) {
			throw new ComponentException(
					"Error occured while locking configuration "+identifier+" for user "+user,e);
		}

	}

	@Override
	public void unLockConfiguration(String identifier, String user)
			throws ComponentException {
		File lockFile = createLockFile(identifier);
		lockFile.delete();
	}
	
	@Override
	public String isLockedConfiguration(String identifier, String user)
			throws ComponentException {
		File lockFile = createLockFile(identifier);
		String lockString=null;
		// No lock file means unlocked, so null is returned.
		if (lockFile.exists()) {
			try (FileInputStream fileIn = new FileInputStream(lockFile)) {
				byte[] data = new byte[fileIn.available()];
				fileIn.read(data, 0, data.length);
				fileIn.close();
				lockString = new String(data);
				// The holder's own query gets null: a lock written by u1 returns null to u1 but
				// the full lock text to u2.
				if (checkUser(lockString,user)){
					return null;
				}
			} catch (Exception e) {
				throw new ComponentException(
						"Error occured while locking configuration "+identifier+" for user "+user,e);
			}
		}
		return lockString;
	}
	
	private boolean checkUser(String lockString, String user) {
		// The user is the text before the first semicolon. Lock text without one makes substring
		// throw, and isLockedConfiguration wraps that in ComponentException.
		String uName = lockString.substring(0,lockString.indexOf(";"));
		return uName.equals(user);
	}

	private File createLockFile(String identifier) {
		File targetFile = createConfigFile(identifier);
		// Replaces every .xml in the name, so identifier cfg gives cfg.lock, while identifier
		// cfg.xml gives cfg.lock.lock.
		targetFile = new File(targetFile.getParentFile(), targetFile.getName()
				.replace(".xml", ".lock"));
		return targetFile;
	}

}
