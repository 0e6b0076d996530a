package telbetix.framework.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telbetix.framework.api.ComponentException;
import telbetix.framework.api.DynPickListEntryType;
import telbetix.framework.api.IAttributeType;
import telbetix.framework.api.IConfigDynamicParam;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.PicklistEntryType;
import telbetix.framework.config.instance.ConfigDynamicParamImpl;
import telbetix.framework.config.instance.ConfigGroupImpl;
import telbetix.framework.config.instance.ConfigParamImpl;
import telbetix.framework.config.instance.ConfigurationFactory;
import telbetix.framework.config.instance.ConfigurationImpl;
import telbetix.framework.config.instance.StandardConfigFactory;
import telbetix.framework.config.repository.FileConfigRepository;
import telbetix.framework.config.type.ConfigElementTypeImpl;
import telbetix.framework.config.type.ConfigParamTypeImpl;
import telbetix.framework.config.type.ConfigTypeFactory;
import telbetix.framework.config.type.ConfigTypeImpl;
import telbetix.framework.util.XMLHelper;

/**
 * Configuration types read from XML, and configurations written to XML and read back.
 */
class ConfigurationTest {

	private static final String TYPE = "<configType><attribute name='owner' displayName='Owner' description='Who owns it'/>"
			+ "<group name='settings' maxOccurs='2'>"
			+ "<group name='inner' minOccurs='0'><parameter name='depth' type='string'/></group>"
			+ "<parameter name='mode' type='string'><picklist>"
			+ "<picklistEntry name='Fast' value='fast' description='quick'/><picklistEntry name='Slow' value='slow' description='careful'/>"
			+ "</picklist><dynPicklist><dynPicklistEntry ref='/settings@link' description='the link'/></dynPicklist></parameter>"
			+ "<parameter name='secret' type='Encrypted'/><parameter name='link' type='string'/>"
			+ "</group></configType>";

	@TempDir
	File dir;

	private ConfigTypeImpl type;
	private IConfiguration config;

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static ConfigParamImpl param(String typeName, String identifier, String value) {
		ConfigParamImpl param = new ConfigParamImpl(typeName, identifier);
		param.setValue(value);
		return param;
	}

	@BeforeEach
	void makeConfiguration() throws Exception {
		type = (ConfigTypeImpl) new ConfigTypeFactory().readFromXML(stream(TYPE));

		ConfigGroupImpl inner = new ConfigGroupImpl("inner", "i1");
		inner.addConfigParam(param("depth", "d1", "3"));
		ConfigGroupImpl settings = new ConfigGroupImpl("settings", "s1");
		settings.addConfigGroup(inner);
		settings.addConfigParam(param("mode", "m1", "fast"));
		settings.addConfigParam(param("secret", "secret1", "p4ss"));
		settings.addConfigParam(new ConfigParamImpl("secret", "secret2"));
		ConfigDynamicParamImpl link = new ConfigDynamicParamImpl("link", "l1", "/settings@mode");
		link.setValue("fast");
		settings.addConfigParam(link);
		config = new ConfigurationImpl();
		config.setAttributes(Map.of("owner", "me"));
		config.setConfiguration(List.of(settings));
	}

	@Test
	void readsConfigurationTypes() throws Exception {
		IAttributeType owner = type.getAttributeTypes().get(0);
		assertEquals(List.of("owner", "Owner", "Who owns it"), List.of(owner.getName(), owner.getDisplayName(), owner.getDescription()));

		ConfigElementTypeImpl settings = (ConfigElementTypeImpl) type.findByName("/settings");
		assertEquals(List.of(1, 2), List.of(settings.minOccurs(), settings.maxOccurs()));
		ConfigElementTypeImpl inner = (ConfigElementTypeImpl) type.findByName("/settings/inner");
		assertEquals(List.of(0, Integer.MAX_VALUE), List.of(inner.minOccurs(), inner.maxOccurs()));

		ConfigParamTypeImpl mode = (ConfigParamTypeImpl) type.findByName("/settings@mode");
		assertEquals(2, mode.getPickList().size());
		PicklistEntryType fast = mode.getPickList().get(0);
		assertEquals(List.of("Fast", "fast", "quick"), List.of(fast.getName(), fast.getValue(), fast.getDescription()));
		DynPickListEntryType link = mode.getDynPickList().get(0);
		assertEquals(List.of("/settings@link", "the link"), List.of(link.getRef(), link.getDescription()));

		IConfigGroup settingsGroup = config.getConfiguration().iterator().next();
		assertSame(type.findByName("/settings/inner@depth"), type.findTypeForElement(settingsGroup.findConfigParam("d1")));

		ConfigTypeFactory factory = new ConfigTypeFactory();
		assertNull(factory.readFromXML(XMLHelper.getDocumentBuilder().parse(stream("<component.declaration name='x'/>")).getDocumentElement()));
		assertThrows(ComponentException.class, () -> factory.readFromXML(stream("<configType><group")));
	}

	@Test
	void fileRepositoryRoundTripEncryptsAndKeepsDynamicParameters() throws Exception {
		FileConfigRepository repository = new FileConfigRepository(dir);
		// a control character, as the start byte of MLLP framing, is only allowed in XML 1.1
		ConfigGroupImpl group = (ConfigGroupImpl) config.getConfiguration().iterator().next();
		group.addConfigParam(param("link", "start1", "\u000b"));
		// a dynamic parameter made without a reference path gets one later
		ConfigDynamicParamImpl later = new ConfigDynamicParamImpl("link", "l2", null);
		later.setReferencePath("/settings@link");
		group.addConfigParam(later);
		repository.storeConfiguration("c", config, type);
		Path file = dir.toPath().resolve("c.xml");
		String text = Files.readString(file);
		assertFalse(text.contains("p4ss"));
		assertTrue(text.contains("refParam=\"/settings@mode\""));

		IConfiguration read = repository.loadConfiguration(new StandardConfigFactory(), type, "c");
		assertEquals("me", read.getAttributes().get("owner"));
		IConfigGroup settings = read.getConfiguration().iterator().next();
		assertEquals("p4ss", settings.findConfigParam("secret1").getValue());
		assertEquals("", settings.findConfigParam("secret2").getValue());
		assertEquals("3", settings.findConfigParam("d1").getValue());
		assertEquals("\u000b", settings.findConfigParam("start1").getValue());
		assertEquals("/settings@mode", ((IConfigDynamicParam) settings.findConfigParam("l1")).getReferencePath());
		assertEquals("/settings@link", ((IConfigDynamicParam) settings.findConfigParam("l2")).getReferencePath());
		assertNull(repository.loadConfiguration(new StandardConfigFactory(), type, "missing"));

		// an encrypted parameter whose stored text is not an encryption is refused
		Files.writeString(file, text.replaceAll("(identifier=\"secret1\"[^>]*>\\s*<value>)[^<]*", "$1p4ss"));
		assertThrows(ComponentException.class, () -> repository.loadConfiguration(new StandardConfigFactory(), type, "c"));
	}

	@Test
	void translateToCopiesWithParentsForTypeLookup() {
		IConfigGroup copy = ConfigurationFactory.translateTo(config).getConfiguration().iterator().next();

		assertNotSame(config.getConfiguration().iterator().next(), copy);
		assertEquals("3", copy.findConfigParam("d1").getValue());
		assertSame(type.findByName("/settings/inner@depth"), type.findTypeForElement(copy.findConfigParam("d1")));
		assertEquals("/settings@mode", ((IConfigDynamicParam) copy.findConfigParam("l1")).getReferencePath());
	}
}
