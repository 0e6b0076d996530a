/*
 * Turns a component's XML configuration declaration into a tree of type objects. readFromXML finds
 * the config type element, and loadConfigGroupType recurses through nested groups, handing
 * parameter elements to loadConfigParamType, which collects static and dynamic picklist entries.
 * loadProperties gathers attribute declarations, and the groups and attributes go to
 * ConfigTypeImpl for path indexing. Missing XML attributes arrive from DOM as empty strings, and
 * only the two multiplicity attributes get defaults.
 */
package telbetix.framework.config.type;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telbetix.framework.api.ComponentException;
import telbetix.framework.api.DynPickListEntryType;
import telbetix.framework.api.IAttributeType;
import telbetix.framework.api.IConfigGroupType;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfigTypeFactory;
import telbetix.framework.api.IConfigurationType;
import telbetix.framework.api.PicklistEntryType;
import telbetix.framework.config.instance.PicklistEntryImpl;
import telbetix.framework.util.XMLHelper;

/**
 * Helper class for reading the configuration of a component from xml
 */
public class ConfigTypeFactory implements IConfigTypeFactory
{
	/**
	 * Default upper bound when maxOccurs is absent; kept as a string so it goes through
	 * adjustMultiplicity and Integer.parseInt like an XML value, giving 2147483647.
	 */
	private static final String MAX_VALUE = String.valueOf(Integer.MAX_VALUE);

	/**
	 * Any failure, from parsing or from building the types (such as a NumberFormatException on a
	 * non-numeric minOccurs), is wrapped in a ComponentException; calling the Element overload
	 * directly gets no such wrapping.
	 */
	public IConfigurationType readFromXML(InputStream in) throws ComponentException
	{
		try
		{
			Document doc = XMLHelper.getDocumentBuilder().parse(in);
			return readFromXML(doc.getDocumentElement());
		}
		catch (Exception e)
		{
			throw new ComponentException("Failed to load component type declaration from xml", e);
		}
	}

	public IConfigurationType readFromXML(Element configElement)
	{
		// Accepts either a full component.declaration root, using its configType child, or the
		// config type element itself.
		if(configElement.getTagName().equals("component.declaration"))
		{
			configElement = XMLHelper.getFirstChildElement(configElement, "configType");
		}

		// When no config type element is found the result is null instead of an empty type.
		if ( configElement == null )
			return null;
		Element childGroup = XMLHelper.getFirstChildElement(configElement, "group");
		List<IConfigGroupType> configGroups = new ArrayList<IConfigGroupType>();

		// Only group children become top-level groups, in document order; attribute elements are
		// read separately by loadProperties.
		while(childGroup != null)
		{
		    configGroups.add(loadConfigGroupType(childGroup));
		    childGroup = XMLHelper.getNextSiblingElement(childGroup, "group");
		}
		
		return new ConfigTypeImpl(configGroups, loadProperties(configElement));
	}

	/**
	 * Builds one group type and recurses for each nested group, so the type tree mirrors the XML
	 * nesting with no depth limit.
	 */
	private static IConfigGroupType loadConfigGroupType(final Element groupElement)
	{
		Element configChild = XMLHelper.getFirstChildElement(groupElement, "*");
		List<IConfigParamType> parameters = new ArrayList<IConfigParamType>();
		List<IConfigGroupType> groups = new ArrayList<IConfigGroupType>();

		final String minOccures = groupElement.getAttribute("minOccurs");
		final String maxOccures = groupElement.getAttribute("maxOccurs");
		final String name = groupElement.getAttribute("name");
		final String displayName = groupElement.getAttribute("displayName");
		final String description = groupElement.getAttribute("description");

		while(configChild != null)
		{
        	// Children with any other tag name are skipped without error.
        	if ( configChild instanceof Element )
        	{
        	    if ( configChild.getTagName().equals("parameter") )
        	    {
        	        parameters.add(loadConfigParamType(configChild));
        	    }
        	    else if ( configChild.getTagName().equals("group") )
        	    {
        	        groups.add(loadConfigGroupType(configChild));
        	    }
        	}

			configChild = XMLHelper.getNextSiblingElement(configChild, "*");
		}

		// getAttribute returns an empty string for missing attributes, which adjustMultiplicity
		// maps to defaults: minOccurs 1, maxOccurs Integer.MAX_VALUE. A non-numeric value throws
		// NumberFormatException.
		return new ConfigGroupTypeImpl(Integer.parseInt(adjustMultiplicity(minOccures, "1")), Integer.parseInt(adjustMultiplicity(maxOccures, MAX_VALUE)), name, displayName, description, parameters, groups);
	}
	
	/**
	 * Treats null and the empty string alike as absent: "" with default "1" gives "1", while "0"
	 * is kept, so a zero minOccurs is honoured.
	 */
	private static String adjustMultiplicity(String multiplicity, String defaultValue)
	{
		return multiplicity == null || multiplicity.length() == 0 ? defaultValue : multiplicity;
	}

	private static IConfigParamType loadConfigParamType(final Element paramElement)
	{
	    List<PicklistEntryType> picklist = new ArrayList<PicklistEntryType>();
        List<DynPickListEntryType> dynPickList = new ArrayList<DynPickListEntryType>();
            
        // Only the first picklist and first dynPicklist child are read; entries in further such
        // elements are ignored.
        Element pickListElem = XMLHelper.getFirstChildElement(paramElement, "picklist");
            
        Element dynPickListElem = XMLHelper.getFirstChildElement(paramElement, "dynPicklist");
            
        String minOccurs = paramElement.getAttribute("minOccurs");
        String maxOccurs = paramElement.getAttribute("maxOccurs");
        String name = paramElement.getAttribute("name");
        String displayName = paramElement.getAttribute("displayName");
        String description = paramElement.getAttribute("description");      
        String type = paramElement.getAttribute("type");
        //get picklistType
        String picklistType = paramElement.getAttribute("picklistType");
        //get defaultValue:
        String defaultValue = paramElement.getAttribute("defaultValue");

        // Without a picklist element the list stays empty rather than null.
        if ( pickListElem != null )
        {
            Element pickEntry = XMLHelper.getFirstChildElement(pickListElem, "picklistEntry");
            
            while(pickEntry != null)
            {
                picklist.add(createPicklistEntryFromXML(pickEntry));
                pickEntry = XMLHelper.getNextSiblingElement(pickEntry, "picklistEntry");
            }
        }
        
        if ( dynPickListElem != null )
        {
            
            Element dynPickEntry = XMLHelper.getFirstChildElement(dynPickListElem, "dynPicklistEntry");
            
            while(dynPickEntry != null)
            {
                dynPickList.add(createDynPicklistEntryFromXML(dynPickEntry));
                dynPickEntry = XMLHelper.getNextSiblingElement(dynPickEntry, "dynPicklistEntry");
            }
        }

		 
        // Same defaults as for groups; an absent picklistType arrives as an empty string, which
        // ConfigParamTypeImpl treats as a request for the static picklist.
        return new ConfigParamTypeImpl(Integer.parseInt(adjustMultiplicity(minOccurs,"1")), Integer.parseInt(adjustMultiplicity(maxOccurs, MAX_VALUE)), name, displayName, description, type, picklist, dynPickList, picklistType, defaultValue);
	}
	
    /**
     * A dynamic entry carries only a ref and a description, each an empty string when absent.
     */
    private static DynPickListEntryType createDynPicklistEntryFromXML(final Element configElement)
    {
        return new DynPickListEntryImpl(configElement.getAttribute("ref"), configElement.getAttribute("description"));
    }

    /**
     * Static entries take name, value and description straight from the XML attributes.
     */
    private static PicklistEntryType createPicklistEntryFromXML(final Element configElement)
    {
        return new PicklistEntryImpl(configElement.getAttribute("name"), configElement.getAttribute("value"), configElement.getAttribute("description"));
    }

	/**
	 * Collects each attribute element XMLHelper finds under parent, in order, as name, displayName
	 * and description; the list is empty when there are none.
	 */
	public static List<IAttributeType> loadProperties(final Element parent)
	{
		List<IAttributeType> result = new ArrayList<IAttributeType>();
		Element attributeElement = XMLHelper.getFirstChildElement(parent, "attribute");

		while(attributeElement != null)
		{
            final String name = attributeElement.getAttribute("name");
            final String displayName = attributeElement.getAttribute("displayName");
            final String description = attributeElement.getAttribute("description");

            result.add(new ConfigAttributeTypeImpl(name, displayName, description));

            attributeElement = XMLHelper.getNextSiblingElement(attributeElement, "attribute");
		}

		return result;
	}
}
