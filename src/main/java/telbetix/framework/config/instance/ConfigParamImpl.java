/*
 * A configuration parameter whose value is one string; the base element keeps its type name and
 * identifier.
 */
package telbetix.framework.config.instance;

import telbetix.framework.api.IConfigParam;

/**
 * A parameter holding one text value.
 */
public class ConfigParamImpl extends ConfigElementImpl implements IConfigParam {

    private static final long serialVersionUID = 2630517418722245178L;

    /**
     * Null until setValue is called; any string is accepted.
     */
    private String value;

    public ConfigParamImpl(String typeName, String identifier) {
        super(typeName, identifier);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
