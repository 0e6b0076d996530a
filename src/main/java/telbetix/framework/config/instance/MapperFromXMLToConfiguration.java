/*
 * Builds an IConfiguration tree from a parsed XML document. The root element's attributes become
 * configuration attributes, and each top-level group element is turned recursively into a group
 * holding its parameter and nested group children. Before each parameter value is stored, it is
 * decrypted if the configuration type marks that parameter as encrypted. The injected factory
 * creates every group and parameter, and the configuration type is used only for that decryption
 * check.
 */
package telbetix.framework.config.instance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.util.XMLHelper;
import telbetix.framework.util.security.TwoWayPassword;

public class MapperFromXMLToConfiguration  {
	
	/**
	 * Creates every group and parameter. With StandardConfigFactory, blank identifiers are
	 * numbered per factory, so the numbering continues across documents read with the same
	 * factory.
	 */
	private ConfigFactory factory;
	/**
	 * May be null, in which case parameter values are kept exactly as read.
	 */
	private IConfigurationType configType;
	
	public MapperFromXMLToConfiguration(ConfigFactory factory,IConfigurationType configType) {
		this.factory=factory;
		this.configType=configType;
	}
	
	private IConfigGroup createConfigGroup(IConfigGroup parent,Element configElement) throws ClassNotFoundException, InstantiationException, IllegalAccessException{	    
	   // DOM getAttribute returns an empty string, not null, for a missing attribute, so the
	   // factory decides what a blank type or identifier means.
	   String typeName=configElement.getAttribute("type");
	   String ident=configElement.getAttribute("identifier");
	   IConfigGroup config=factory.createConfigGroup(parent, typeName, ident); 
	   // StandardConfigFactory ignores its parent argument, so this call is what links the group
	   // to its parent; top-level groups get null.
	   config.setParent(parent);
	   return config;
	}
		
	private IConfigParam createConfigParam(IConfigGroup parent,Element configElement) throws ClassNotFoundException, InstantiationException, IllegalAccessException{	    
	   String typeName=configElement.getAttribute("type");
	   String ident=configElement.getAttribute("identifier");
	   String refPath=configElement.getAttribute("refParam");
	   String isDynamicParam=configElement.getAttribute("dynamicParameter");	   
	   // Any non-empty dynamicParameter value, even "false", produces a dynamic parameter tied to
	   // refParam; only a missing or empty attribute gives a plain one.
	   IConfigParam param=isDynamicParam.isEmpty()?factory.createConfigParam(parent, typeName, ident): factory.createDynamicConfigParam(parent, typeName,ident,refPath);
	   param.setParent(parent);
	   return param;
	}

	
	public IConfiguration readFromXML(Document doc) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		IConfiguration configuration=factory.createConfiguration();
		configuration.setAttributes(loadProperties(doc.getDocumentElement()));
		Element child=XMLHelper.getFirstChildElement(doc.getDocumentElement(),"group");
		List<IConfigGroup> configGroups = new ArrayList<IConfigGroup>();

		while(child!=null){
			configGroups.add(loadConfigGroup(null,child));
			child=XMLHelper.getNextSiblingElement(child,"group");
		}
		configuration.setConfiguration(configGroups);
		
		return configuration;
	}
	
	private IConfigGroup loadConfigGroup(IConfigGroup parent, Element groupElement) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// The group is created before its children so that each child can be given it as parent.
		IConfigGroup configGroup = createConfigGroup(parent, groupElement);
		Element configChild = XMLHelper.getFirstChildElement(groupElement, "*");
		// Linked sets keep document order; a child equal to one already added is dropped.
		Set<IConfigParam> parameters = new LinkedHashSet<IConfigParam>();
		Set<IConfigGroup> groups = new LinkedHashSet<IConfigGroup>();
		while (configChild != null) {
			if (configChild instanceof Element) {
				if (configChild.getTagName().equals("parameter")) {
					parameters.add(loadConfigParam(configGroup,configChild));
				} else if (configChild.getTagName().equals("group")) {
					groups.add(loadConfigGroup(configGroup,configChild));
				}
			}
			configChild = XMLHelper.getNextSiblingElement(configChild, "*");
		}
		
		configGroup.setConfigParams(parameters);
		configGroup.setConfigGroups(groups);
		return configGroup;
	}

	private IConfigParam loadConfigParam(IConfigGroup parent, Element paramElement) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		IConfigParam configParam=createConfigParam(parent, paramElement);
		// The text of the child value element passes through mayDecryptData before being stored.
		configParam.setValue(mayDecryptData(configParam,XMLHelper.getChildAndContent(paramElement,"value")));
		return configParam;
	}

	private String mayDecryptData(IConfigParam configParam, String value){
		if(configType==null){
			return value;
		}
		IConfigParamType iConfigParamType=(IConfigParamType) configType.findTypeForElement(configParam);
		// Only a type whose kind equals "encrypted", ignoring case, triggers decryption; a
		// parameter with no matching type keeps its raw text.
		if(iConfigParamType!=null && iConfigParamType.getConfigParamType().equalsIgnoreCase("encrypted")){
			try {
				return TwoWayPassword.createFromEncryptedData(value).getPassword();
			} catch (Exception e) {
				// Decryption failures surface unchecked; FileConfigRepository catches Exception
				// and turns them into ComponentException.
				throw new RuntimeException(e);
			}
		}else{
			return value;
		}
	}


	/**
	 * Copies every attribute as name to value; LinkedHashMap keeps the order in which the DOM
	 * reports the attributes.
	 */
	public Map<String, String> loadProperties(Element parent){
		NamedNodeMap map = parent.getAttributes();
		Map<String,String> props=new LinkedHashMap<String,String>();
		for (int i = 0; i < map.getLength(); i++) {
			Attr node = (Attr) map.item(i);
			props.put(node.getName(), node.getValue());
		}
		return props;
	}

}
