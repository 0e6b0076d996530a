/*
 * Deep-copies a configuration through a ConfigFactory. Each group and parameter is rebuilt from
 * its type name, identifier and value, so the copy consists of the factory's own implementation
 * classes.
 */
package telbetix.framework.config.instance;

import java.util.ArrayList;
import java.util.List;

import telbetix.framework.api.ConfigFactory;
import telbetix.framework.api.IConfigDynamicParam;
import telbetix.framework.api.IConfigGroup;
import telbetix.framework.api.IConfigParam;
import telbetix.framework.api.IConfiguration;

public class ConfigurationFactory {
    /**
     * Used by the one-argument translateTo, which copies the configuration into the standard
     * implementation classes.
     */
    private static final ConfigFactory DEFAULT_CONFIG_FACTORY = new StandardConfigFactory(); 
        
    public static IConfiguration translateTo(IConfiguration configuration) {
        return translateTo(DEFAULT_CONFIG_FACTORY, configuration);
    }
    
    public static IConfiguration translateTo(ConfigFactory factory, IConfiguration configuration) {
        IConfiguration config = factory.createConfiguration();
        
        // Passes the source's attribute map itself, not a copy, so whether the two configurations
        // share it depends on the target's setAttributes.
        config.setAttributes(configuration.getAttributes());

        List<IConfigGroup> groups = new ArrayList<IConfigGroup>();
        
        for (IConfigGroup group: configuration.getConfiguration()) {
            groups.add(translateConfigGroup(factory, null, group));
        }

        config.setConfiguration(groups);
        
        return config;
    }
    /**
     * Children are built with the new group as their parent and then attached in one
     * setConfigGroups or setConfigParams call, which keeps the source's iteration order.
     */
    private static IConfigGroup translateConfigGroup(ConfigFactory factory, IConfigGroup parent, IConfigGroup source) {
        IConfigGroup configGroup=factory.createConfigGroup(parent, source.getTypeName(), source.getIdentifier());
        
        if (source.getConfigGroups()!=null) {
            List<IConfigGroup> groups = new ArrayList<IConfigGroup>();
            
            for (IConfigGroup child:source.getConfigGroups()) {
                groups.add(translateConfigGroup(factory, configGroup, child));
            }

            configGroup.setConfigGroups(groups);
        }
       
        if (source.getConfigParams()!=null) {
            List<IConfigParam> params = new ArrayList<IConfigParam>();
            
            for (IConfigParam child:source.getConfigParams()) {
                params.add(translateConfigParam(factory, configGroup, child));
            }
            
            configGroup.setConfigParams(params);
        }
        
        return configGroup;
    }
    private static IConfigParam translateConfigParam(ConfigFactory factory, IConfigGroup parent, IConfigParam source) {
        IConfigParam retValue;
        
        // A dynamic parameter is also an IConfigParam, so it must be tested for first. Otherwise
        // its reference path would be lost.
        if (source instanceof IConfigDynamicParam) {
            retValue=factory.createDynamicConfigParam(parent, source.getTypeName(), source.getIdentifier(), ((IConfigDynamicParam) source).getReferencePath());
        } else {
            retValue=factory.createConfigParam(parent, source.getTypeName(), source.getIdentifier());
        }
        
        // Only the value is copied after creation. Every other field comes from the factory call.
        retValue.setValue(source.getValue());
        
        return retValue;
    }
}
