/*
 * The root of a configuration: a map of string attributes plus the top-level groups, held in a map
 * keyed by identifier. Unlike ConfigGroupImpl, its setters do not touch the parent link of the
 * groups.
 */
package telbetix.framework.config.instance;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfiguration;

public class ConfigurationImpl implements IConfiguration, Serializable {

    private static final long serialVersionUID = -7977749137464627460L;
    
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private Map<String, IConfigGroup> configGroups = new LinkedHashMap<String, IConfigGroup>();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Keeps the caller's map itself, so changes to it remain visible here.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes=attributes;
    }

    public Collection<IConfigGroup> getConfiguration() {
        return configGroups.values();
    }

    /**
     * Groups that share an identifier collapse into one entry. For example, two groups both named
     * ID1 leave a single group, the later one, in the first one's position.
     */
    public void setConfiguration(List<IConfigGroup> configuration) {
        this.configGroups = new LinkedHashMap<String, IConfigGroup>();
        for (IConfigGroup configGroup:configuration) {
            this.configGroups.put(configGroup.getIdentifier(), configGroup);
        }
    }

    public Map<String, IConfigGroup> getConfigGroupMap() {
        return configGroups;
    }
    /**
     * Adopts the map as it is, so the keys need not equal the groups' identifiers.
     */
    public void setConfigGroups(Map<String, IConfigGroup> configGroups) {
        this.configGroups = configGroups;
    }
}
