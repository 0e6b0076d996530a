/*
 * Keeps a component configuration's top-level group types and attribute types and, at
 * construction, indexes every group and parameter type by a path string. Groups are keyed by
 * slash-separated names, and parameters append @name to their group's path. findTypeForElement
 * rebuilds the same form from a config element's parent chain to match instances to their types.
 */
package telbetix.framework.config.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telbetix.framework.api.IAttributeType;
import telbetix.framework.api.IConfigElement;
import telbetix.framework.api.IConfigElementType;
import telbetix.framework.api.IConfigGroupType;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.IConfigurationType;

public class ConfigTypeImpl implements IConfigurationType, Serializable
{
    private static final long serialVersionUID = 9206796048691631414L;
    
    private List<IConfigGroupType> groupTypes;
    private List<IAttributeType> attributeTypes;
    /**
     * Initialised before the constructor body calls buildPathMap and filled only there, so later
     * changes to the group lists are not reflected.
     */
    private Map<String, IConfigElementType> pathToType = new HashMap<String, IConfigElementType>();
    
    public ConfigTypeImpl(final List<IConfigGroupType> groupTypes, final List<IAttributeType> attributeTypes)
    {
        this.groupTypes = groupTypes;
        this.attributeTypes = attributeTypes;  
        buildPathMap();
    }
    
    private void buildPathMap()
    {
        for(IConfigGroupType group : groupTypes)
        {
            buildPathMap("", group);
        }
    }
    
    /**
     * A top-level group db holding group conn with parameter url yields the keys /db, /db/conn and
     * /db/conn@url; a later entry with the same path overwrites an earlier one.
     */
    private void buildPathMap(String pathPrefix, IConfigGroupType currentGroup)
    {
        pathPrefix = pathPrefix + "/" + currentGroup.getName();
        pathToType.put(pathPrefix, currentGroup);
        
        for(IConfigGroupType group : currentGroup.getConfigGroupTypes())
        {
            buildPathMap(pathPrefix, group);
        }
        
        for(IConfigParamType param : currentGroup.getConfigParamTypes())
        {
            pathToType.put(pathPrefix + "@" + param.getName(), param);
        } 
    }
    
    public List<IAttributeType> getAttributeTypes()
    {
        return attributeTypes;
    }

    public List<IConfigGroupType> getConfigGroupTypes()
    {
        return groupTypes;
    }
    
    public IConfigElementType findByName(final String path)
    {
        return pathToType.get(path);
    }
    
    public IConfigElementType findTypeForElement(final IConfigElement currentElement)
    {
        String path = obtainPath(currentElement);
        return findByName(path);
    }

    /**
     * A null parent ends the recursion with an empty prefix, so a top-level group gives /name like
     * the map keys; findByName returns null for a path with no type.
     */
    private String obtainPath(final IConfigElement currentElement)
    {
        if(currentElement == null)
        {
            return "";
        }
        if(currentElement instanceof IConfigParam)
        {
            return obtainPath(currentElement.getParent()) + "@" + currentElement.getTypeName();
        }
        else
        {
            return obtainPath(currentElement.getParent()) + "/" + currentElement.getTypeName();
        }
    }
}
