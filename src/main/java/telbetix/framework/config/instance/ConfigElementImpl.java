/*
 * Base for groups and parameters, holding the identifier, the type name and a link back to the
 * parent. Neither identifier nor type name can be changed after construction.
 */
package telbetix.framework.config.instance;

import java.io.Serializable;

import telbetix.framework.api.IConfigElement;

public class ConfigElementImpl implements IConfigElement, Serializable {

    private static final long serialVersionUID = -254850456953903604L;
    
    private String identifier;
    private String typename;
    /**
     * The owning group's add and set methods assign this link. The no-argument constructor leaves
     * it null, along with the identifier and the type name.
     */
    private IConfigElement parent;
    
    public ConfigElementImpl() {
        
    }
    public ConfigElementImpl(String typeName, String identifier) {
        this.identifier = identifier;
        this.typename = typeName;
    }

    public void setParent(IConfigElement parent) {
        this.parent = parent;
    }

    public IConfigElement getParent() {
        return parent;
    }


    public String getIdentifier() {
        return identifier;
    }
    
    public String getTypeName() {
        return typename;
    }

}
