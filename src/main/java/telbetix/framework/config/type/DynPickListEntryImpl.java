/*
 * An immutable entry of a dynamic picklist: a reference and its description, set at construction
 * and only read afterwards. It implements Serializable and holds only String fields, so Java
 * serialization can write it.
 */
package telbetix.framework.config.type;

import java.io.Serializable;

import telbetix.framework.api.DynPickListEntryType;

/**
 * One entry of a dynamic picklist, read from a "dynPicklistEntry" element.
 */
public class DynPickListEntryImpl implements DynPickListEntryType, Serializable
{
    private static final long serialVersionUID = 6080945150432817465L;
    
    private String ref;
    private String description;
    
    public DynPickListEntryImpl(final String ref, final String description)
    {
        this.ref = ref;
        this.description = description;
    }
    
    public String getRef()
    {
        return ref;
    }
    
    public String getDescription()
    {
        return description;
    }
}
