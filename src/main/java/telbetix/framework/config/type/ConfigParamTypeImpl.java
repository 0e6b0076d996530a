package telbetix.framework.config.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import telbetix.framework.api.ComponentDirectoryFactory;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.DynPickListEntryType;
import telbetix.framework.api.IConfigParamType;
import telbetix.framework.api.PicklistEntryType;
import telbetix.framework.classloading.LibExtClassLoader;
import telbetix.framework.config.instance.PicklistEntryImpl;

/**
 * Parameter type whose picklist is either a fixed list read from XML or, when picklistType names
 * an interface, computed from the component instances that support it.
 */
public class ConfigParamTypeImpl extends ConfigElementTypeImpl implements IConfigParamType, Serializable
{
    private static final long serialVersionUID = -7048020974310686683L;   
    
    private String type;
    private List<PicklistEntryType> picklist;
    private List<DynPickListEntryType> dynPicklist;
    private String picklistType;
    private String applicationPackage;
    private String defaultValue = "";
    
    public ConfigParamTypeImpl(final int minOccures, final int maxOccures, final String name, final String displayName, final String description, final String type, final List<PicklistEntryType> picklist, final List<DynPickListEntryType> dynPicklist, final String picklistType, final String defaultValue)
    {
        super(minOccures, maxOccures, name, displayName, description);
        this.type = type;
        this.picklist = picklist;
        this.picklistType = picklistType;
        this.dynPicklist = dynPicklist;
        // The application package is captured once at construction and later decides which
        // component instances getPickList looks at.
        this.applicationPackage = LibExtClassLoader.getApplicationPackage();
        this.defaultValue = defaultValue;
    }
    
    /**
     * Leaves dynPicklist and picklistType null and defaultValue empty, so getPickList always
     * returns the fixed list here.
     */
    public ConfigParamTypeImpl(final int minOccures, final int maxOccures, final String name, final String displayName, final String description, final String type, final List<PicklistEntryType> picklist)
    {
        super(minOccures, maxOccures, name, displayName, description);
        this.type = type;
        this.picklist = picklist;
        this.applicationPackage = LibExtClassLoader.getApplicationPackage();
    }
    
    public List<DynPickListEntryType> getDynPicklist()
    {
        return dynPicklist;
    }
    
    public String getConfigParamType()
    {
        return this.type;
    }
        
    /**
     * Builds a fresh list on every call when picklistType is set, so the result reflects the
     * component instances present at that time and is not cached.
     */
    public List<PicklistEntryType> getPickList(){
        //if a picklist type has been specified, so get a picklist for it.
        if (picklistType != null && picklistType.length()>0){
            ArrayList<PicklistEntryType> pickList = new ArrayList<PicklistEntryType>();
            List<ComponentInstanceInfo> listOfInstancesInModelWorkspace = ComponentDirectoryFactory.getInstance().getComponentInstances(applicationPackage);
            //check for each componentInstance whether it supports the interface given by 
            // this.picklistType
            for (ComponentInstanceInfo instanceInfo : listOfInstancesInModelWorkspace){
                //get classLoader of componentInstance.
                ClassLoader classLoader = instanceInfo.getComponentType().getOwningClassLoader();
                // The interface is loaded through each instance's own class loader because the
                // same interface name may map to distinct classes in different loaders; a shared
                // Class would fail the support check.
                try{
                    //get class of requiredInterface
                    Class<?> requiredInterface = classLoader.loadClass(picklistType);
                    // now ask ComponentDirectory whether the componentInstance supports the interface:
                    if ( ComponentDirectoryFactory.getInstance().isInterfaceSupportedByComponent(instanceInfo.getFullQualifiedName(), requiredInterface) ){
                        // only for supporting component instances... add Component instance to the pickList.
                        pickList.add( new PicklistEntryImpl(instanceInfo.getComponentName(), instanceInfo.getFullQualifiedName(), "Instance of component" ));
                    }
                }
                //if the interface could not be loaded or checked, 
                // then ignore the exception by simply NOT adding this componentInstance to the list.
                catch (Exception ex) {
                    //ignore
                }
            } 
            // Empty, not null, when no instance supports the interface or every lookup failed.
            return pickList;
        }
        // otherwise return the simple picklist
        else{
            // May be null when built with the short constructor and a null picklist argument.
            return picklist;
        }
    }
    
    public List<DynPickListEntryType> getDynPickList()
    {
        return dynPicklist;
    }
    
    public String getDefaultValue(){
        return this.defaultValue;
    }
 
}
