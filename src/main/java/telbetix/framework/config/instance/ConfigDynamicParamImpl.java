/*
 * A configuration parameter that also carries a reference path, read with getReferencePath. The
 * setter rejects null, while the constructor stores refPath without that check.
 */
package telbetix.framework.config.instance;

import telbetix.framework.api.IConfigDynamicParam;

public class ConfigDynamicParamImpl extends ConfigParamImpl implements IConfigDynamicParam {

    private static final long serialVersionUID = -7506907274535396777L;
    
    private String path;
    
    public String getReferencePath() {
        return path;
    }

    public void setReferencePath(String refPath) {
        if (refPath==null) {
            throw new NullPointerException();
        }
        this.path = refPath;
    }
    
    public ConfigDynamicParamImpl(String typeName, String identifier, String refPath) {
        super(typeName, identifier);
        this.path = refPath;
    }

}
