/*
 * Turns a configuration into a DOM document. A single configuration root element carries the
 * configuration's attributes, and groups are written recursively, each one's child groups before
 * its parameters. When a configuration type is supplied, parameters whose type says "encrypted"
 * have their values written in encrypted form.
 */
package telbetix.framework.config.instance;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telbetix.framework.api.IConfigDynamicParam;
import telbetix.framework.api.IConfigElement;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.config.XMLFormatConstants;
import telbetix.framework.util.XMLHelper;
import telbetix.framework.util.security.TwoWayPassword;

/**
 * translates the configuration to an XML document
 * 
 */
public class MapperFromConfigurationToXML {
    /**
     * Set at the start of each translateTo call and read by maybeEncryptValue during that call, so
     * one instance must not translate two configurations at once.
     */
    private IConfigurationType configType;

    /**
     * translate configuration into an XML document
     * 
     * @param configuration
     *            configuration to translate
     * @param type
     *            configuration type used to find encrypted parameters, may be null
     * @return XML document
     */
    public Document translateTo(IConfiguration configuration, IConfigurationType type) {
        configType=type;
        
        Document doc=XMLHelper.newDocument();
        Element root=createConfigurationElement(doc, XMLFormatConstants.ELEMENT_CONFIGURATION);
        
        // The root is attached before anything is added below it, so the document has exactly one
        // root element.
        doc.appendChild(root);            

        // Attribute keys become XML attribute names on the root, so each key must be a valid XML
        // name.
        attachPropertyMap(root, configuration.getAttributes());

        for (IConfigGroup group:configuration.getConfiguration()) {
            serializeConfigGroup(doc, root, group);    
        }
        
        return doc;
    }
    private void serializeConfigGroup(Document doc, Element parent, IConfigGroup group) {
        Element groupElement=createConfigElementInformation(doc, parent, XMLFormatConstants.ELEMENT_GROUP, group);
        
        if (group.getConfigGroups() != null) {
            for (IConfigGroup child : group.getConfigGroups()) {
                serializeConfigGroup(doc, groupElement, child);
            }
        }

        if (group.getConfigParams() != null) {
            for (IConfigParam child : group.getConfigParams()) {
                serializeConfigParam(doc, groupElement, child);
            }
        }
    }
    
    private void serializeConfigParam(Document doc, Element parent, IConfigParam param) {
        Element paramElement=createConfigElementInformation(doc, parent, XMLFormatConstants.ELEMENT_PARAMETER, param);
        
        // A null value still produces an empty value element, so every parameter element has
        // exactly one value child.
        if (param.getValue()!=null) {
            XMLHelper.createChildElementAndContent(doc, paramElement, XMLFormatConstants.ELEMENT_VALUE, maybeEncryptValue(param, param.getValue()));
        } else {
            paramElement.appendChild(doc.createElement(XMLFormatConstants.ELEMENT_VALUE));
        }
        
    }
    /**
     * Encrypts only when a type was supplied and the matching parameter type is "encrypted",
     * compared without regard to case. Any exception from the encryption is rethrown wrapped in a
     * RuntimeException.
     */
    private String maybeEncryptValue(IConfigParam param, String value) {
        if (configType==null) {
            return value;
        }
        // The cast requires findTypeForElement to return an IConfigParamType for a parameter. Any
        // other result type throws a ClassCastException.
        IConfigParamType iConfigParamType=(IConfigParamType) configType.findTypeForElement(param);
        if (iConfigParamType!=null && iConfigParamType.getConfigParamType().equalsIgnoreCase("encrypted")) {
            try {
                return TwoWayPassword.createFromData(value).getEncryptedPassword();
            } catch (Exception e) {
                throw new RuntimeException(e);                
            }
        } else {
            return value;
        }
    }
    /**
     * A null value is written as an empty string, so the attribute is always present.
     */
    private void setAttributeWithNull(Element parent, String attribute, String value) {
        if (value!=null) {
            parent.setAttribute(attribute, value);
        } else {
            parent.setAttribute(attribute, "");
        }
    }
    private Element createConfigElementInformation(Document doc, Element parent, String tagName, IConfigElement element) {
        Element configElement=createConfigurationElement(doc, tagName);
        parent.appendChild(configElement);
        
        setAttributeWithNull(configElement, XMLFormatConstants.ATTRIB_ID, element.getIdentifier());
        setAttributeWithNull(configElement, XMLFormatConstants.ATTRIB_TYPE, element.getTypeName());

        // Only dynamic parameters get the two extra attributes. For these, the flag is always
        // "true" and the reference path follows it.
        if (element instanceof IConfigDynamicParam) {
            setAttributeWithNull(configElement, XMLFormatConstants.ATTRIB_PARAM_DYNAMIC, "true");
            setAttributeWithNull(configElement, XMLFormatConstants.ATTRIB_PARAM_REF, ((IConfigDynamicParam) element).getReferencePath());
        }
        
        return configElement;
    }
    private void attachPropertyMap(Element parent, Map<String,String> properties) {
        if (properties==null) {
            return;
        }
        for (Map.Entry<String, String> entry:properties.entrySet()) {
            setAttributeWithNull(parent, entry.getKey(), entry.getValue());
        }
    }
    private Element createConfigurationElement(Document doc, String tagName) {
        return doc.createElement(tagName);
    }

}
