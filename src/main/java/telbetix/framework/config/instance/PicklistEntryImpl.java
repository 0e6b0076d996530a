package telbetix.framework.config.instance;

import java.io.Serializable;

import telbetix.framework.api.PicklistEntryType;

/**
 * One choice of a picklist: its name, the value it stands for and a description.
 */
public class PicklistEntryImpl implements PicklistEntryType, Serializable {

    /**
     * Fixed, so serialized entries stay readable when the class changes compatibly.
     */
    private static final long serialVersionUID = -3391462270905727340L;

    private String name;
    private String value;
    private String description;

    /**
     * Stores the values as given, with no checks. The name is shown, while the value is what a
     * parameter gets.
     */
    public PicklistEntryImpl(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
