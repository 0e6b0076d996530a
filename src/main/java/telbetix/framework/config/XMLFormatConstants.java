/*
 * Holds the XML element and attribute names used for configuration documents. Instance documents
 * use the ELEMENT_ and ATTRIB_ names. The TYPE_ names form a separate vocabulary that repeats some
 * of the same strings, such as "parameter", "group" and "type".
 */
package telbetix.framework.config;

public class XMLFormatConstants {
    /**
     * Name of the document's root element. The root attributes of the configuration are written
     * onto this element as XML attributes.
     */
    public final static String ELEMENT_CONFIGURATION="configuration";
    public final static String ELEMENT_GROUP="group";
    public final static String ELEMENT_PARAMETER="parameter";
    public final static String ELEMENT_VALUE="value";
    public final static String ATTRIB_ID="identifier";
    public final static String ATTRIB_TYPE="type";
    
    /**
     * Several TYPE_ values match instance names exactly, so a plain string comparison cannot tell
     * which vocabulary a tag came from.
     */
    public final static String TYPE_ELEMENT_COMP_DECL="component.declaration";
    public final static String TYPE_ELEMENT_CONFIG_TYPE="configType";
    public final static String TYPE_ATTRIB_MIN_OCC="minOccurs";
    public final static String TYPE_ATTRIB_MAX_OCC="maxOccurs";
    public final static String TYPE_ATTRIB_NAME="name";
    public final static String TYPE_ATTRIB_VALUE="value";
    public final static String TYPE_ATTRIB_DISP_NAME="displayName";
    public final static String TYPE_ATTRIB_DESC="description";
    public final static String TYPE_ATTRIB_TYPE="type";
    public final static String TYPE_ATTRIB_PICKLIST_TYPE="picklistType";
    public final static String TYPE_ATTRIB_REF="ref";
    public final static String TYPE_ATTRIB_DEFAULT_VALUE="defaultValue";
    public final static String TYPE_ELEMENT_PARAMETER="parameter";
    public final static String TYPE_ELEMENT_GROUP="group";
    public final static String TYPE_ELEMENT_PICKLIST="picklist";
    public final static String TYPE_ELEMENT_PICK_ENTRY="picklistEntry";
    public final static String TYPE_ELEMENT_DYN_PICKLIST="dynPicklist";
    public final static String TYPE_ELEMENT_DYN_PICK_ENTRY="dynPicklistEntry";
    
    /**
     * The mapper writes these two attributes only on dynamic parameters: "true" goes in the first
     * one and the reference path in the second.
     */
    public final static String ATTRIB_PARAM_REF="refParam";
    public final static String ATTRIB_PARAM_DYNAMIC="dynamicParameter";
}
