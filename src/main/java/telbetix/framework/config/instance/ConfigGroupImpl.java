/*
 * A configuration group that holds its parameters and its child groups in two maps keyed by
 * identifier. Each add or set method also points the element's parent at this group. The find
 * methods search this group first and then its children, depth-first.
 */
package telbetix.framework.config.instance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;

public class ConfigGroupImpl extends ConfigElementImpl implements IConfigGroup {

    private static final long serialVersionUID = -219336301570124119L;
    
    /**
     * A LinkedHashMap keeps insertion order. Adding a second element with the same identifier
     * replaces the first one but keeps its original position.
     */
    private Map<String, IConfigParam> configParameter = new LinkedHashMap<String, IConfigParam>();
    private Map<String, IConfigGroup> configGroups = new LinkedHashMap<String, IConfigGroup>();

    public ConfigGroupImpl() {
        super();
    }
    public ConfigGroupImpl(String typeName, String identifier) {
        super(typeName, identifier);
    }

    public Collection<IConfigParam> getConfigParams() {
        return configParameter.values();
    }
    
    /**
     * Replaces the map instead of clearing it, so any map obtained earlier from getConfigParamMap
     * no longer reflects this group.
     */
    public void setConfigParams(Collection<IConfigParam> configParams) {
        configParameter = new LinkedHashMap<String, IConfigParam>();

        for (IConfigParam param:configParams) {
            param.setParent(this);
            configParameter.put(param.getIdentifier(), param);
        }
    }

    public Map<String, IConfigParam> getConfigParamMap() {
        return configParameter;
    }
    /**
     * Adopts the caller's map itself, so later changes to that map show up here without their
     * parent being set.
     */
    public void setConfigParamMap(Map<String, IConfigParam> configParams) {
        this.configParameter = configParams;
        for (IConfigParam param:configParams.values()) {
            param.setParent(this);
        }
    }

    public IConfigGroup addConfigParam(IConfigParam configParam) {
        configParam.setParent(this);
        configParameter.put(configParam.getIdentifier(), configParam);
        return this;
    }
    
    /**
     * The search key is matched against identifiers. Direct parameters win, and after them the
     * first match in child-group order.
     */
    public IConfigParam findConfigParam(String name) {
        if (configParameter.containsKey(name)) {
            return configParameter.get(name);
        }
        
        for (IConfigGroup group:configGroups.values()) {
            IConfigParam entry=group.findConfigParam(name);
            
            if (entry!=null) {
                return entry;
            }
        }
        
        return null;
    }


    public Map<String, IConfigGroup> getConfigGroupMap() {
        return configGroups;
    }
    public Collection<IConfigGroup> getConfigGroups() {
        return configGroups.values();
    }

    /**
     * This overload adopts the given map as it is. The Collection overload below copies the groups
     * into a new map instead.
     */
    public void setConfigGroups(Map<String, IConfigGroup> configGroups) {
        this.configGroups = configGroups;
        for (IConfigGroup param:configGroups.values()) {
            param.setParent(this);
        }
    }

    public IConfigGroup addConfigGroup(IConfigGroup configGroup) {
        configGroup.setParent(this);
        configGroups.put(configGroup.getIdentifier(), configGroup);
        return this;
    }
    /**
     * Searches identifiers breadth-first at this level, then recurses depth-first, so a direct
     * child beats a deeper group with the same identifier.
     */
    public IConfigGroup findConfigGroup(String name) {
        if (configGroups.containsKey(name)) {
            return configGroups.get(name);
        }
        
        for (IConfigGroup group:configGroups.values()) {
            IConfigGroup entry=group.findConfigGroup(name);
            
            if (entry!=null) {
                return entry;
            }
        }
        
        return null;
    }
    
    public void setConfigGroups(Collection<IConfigGroup> configGroups) {
        this.configGroups=new LinkedHashMap<String, IConfigGroup>();
        for (IConfigGroup param:configGroups) {
            param.setParent(this);
            this.configGroups.put(param.getIdentifier(), param);
        }
    }
}
