/*
 * Holds the multiplicity bounds and the name, display name and description shared by group and
 * parameter types. It has no setters, and it is serializable so whole type trees can be
 * serialized.
 */
package telbetix.framework.config.type;

import java.io.Serializable;

import telbetix.framework.api.IConfigElementType;

public class ConfigElementTypeImpl implements IConfigElementType, Serializable
{
    private static final long serialVersionUID = 4876317050413048984L;
    
    private int minOccurs;
    private int maxOccurs;
    private String name;
    private String displayName;
    private String description;
    
    /**
     * Stores the arguments unchecked: minOccurs is not compared with maxOccurs, and nulls are kept
     * as given.
     */
    public ConfigElementTypeImpl(final int minOccures, final int maxOccures, final String name, final String displayName, final String description)
    {
        this.minOccurs = minOccures;
        this.maxOccurs = maxOccures;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
    }
    
    public int minOccurs()
    {
        return minOccurs;
    }
    
    public int maxOccurs()
    {
        return maxOccurs;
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
