/*
 * Group node of a configuration type tree, adding ordered child parameter types and nested group
 * types to the shared element data. ConfigTypeFactory builds these recursively from nested XML
 * groups, and ConfigTypeImpl walks them to index each element by path.
 */
package telbetix.framework.config.type;

import java.io.Serializable;
import java.util.List;

import telbetix.framework.api.IConfigGroupType;
import telbetix.framework.api.IConfigParamType;

public class ConfigGroupTypeImpl extends ConfigElementTypeImpl implements IConfigGroupType, Serializable
{
    private static final long serialVersionUID = -7703450897929217512L;
    
    /**
     * Both lists are kept by reference, so caller changes after construction show through the
     * getters but not in ConfigTypeImpl's path map, which is built once.
     */
    private List<IConfigParamType> parameters;
    private List<IConfigGroupType> groups;
    
    public ConfigGroupTypeImpl(final int minOccures, final int maxOccures, final String name, final String displayName, final String description, final List<IConfigParamType> parameters, final List<IConfigGroupType> groups)
    {
        super(minOccures, maxOccures, name, displayName, description);
        this.parameters = parameters;
        this.groups = groups;
    }
    
    public List<IConfigParamType> getConfigParamTypes()
    {
        return this.parameters;
    }
    
    public List<IConfigGroupType> getConfigGroupTypes()
    {
        return this.groups;
    }
}
