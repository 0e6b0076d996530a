/*
 * An immutable description of an attribute that a configuration type declares: its name, a display
 * name and a description, all fixed at construction. It implements Serializable and holds only
 * String fields, so Java serialization can write it as a whole.
 */
package telbetix.framework.config.type;

import java.io.Serializable;

import telbetix.framework.api.IAttributeType;

/**
 * An attribute of a configuration type, read from an "attribute" element.
 */
public class ConfigAttributeTypeImpl implements IAttributeType, Serializable
{
    private static final long serialVersionUID = -1520385843046312097L;
    
    private String name;
    private String displayName;
    private String description;
    
    public ConfigAttributeTypeImpl(final String name, final String displayName, final String description)
    {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public String getDescription()
    {
        return description;
    }
}
