/*
 * Loads, wires and runs the components of one named application package.
 * initializeComponentDirectory must run first: it collects component declarations through the
 * package class loader, gathers instance definitions from the class path and from the instance
 * repository, creates each object into the shared name-to-object service map, and then fills
 * @InjectComponent fields from that map. The lifecycle methods walk the same map, giving
 * ManagedComponentBase objects their configuration, startup and shutdown calls under the package
 * class loader, and they return per-component errors instead of stopping. Instances can later be
 * added or deleted at run time, which updates the map, the instance list and the repository.
 */
package telbetix.framework.component;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.api.ComponentDirectoryResult;
import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ComponentInstanceRepository;
import telbetix.framework.api.ConfigurableComponent;
import telbetix.framework.api.ConfigurableComponentExt;
import telbetix.framework.api.ConfigurationRepository;
import telbetix.framework.api.IComponentDeletionHook;
import telbetix.framework.api.IConfiguration;
import telbetix.framework.api.InjectComponent;
import telbetix.framework.api.ManagedComponent;
import telbetix.framework.api.ManagedComponentBase;
import telbetix.framework.classloading.URLJarLoaderResolver;
import telbetix.framework.util.XMLHelper;

/**
 * This class is responsible for handling services inside an application package.
 */
public class ApplicationPackage {

	private static final Logger logger = LoggerFactory
			.getLogger(ApplicationPackage.class);

	private String packageName;


	/**
	 * Set by initializeComponentDirectory; every class-name lookup and context-loader switch here
	 * uses it, so those calls need initialization first.
	 */
	private ClassLoader owningclassLoader;

	private ConfigurationRepository configRepository;

	private ComponentInstanceRepository instanceRepository;

	/**
	 * Holds the instance definitions from both the class path and the repository; it is replaced
	 * on initialization and changed by create and delete.
	 */
	private List<ComponentInstanceInfo> componentInfos = new ArrayList<>();
	
	/**
	 * Keyed by component type name; if two declarations share a name, the one found later replaces
	 * the earlier.
	 */
	private Map<String,ComponentDeclaration> componentDeclarations = new HashMap<>();

	/**
	 * Maps component name to live object; it stays null until initializeComponentDirectory assigns
	 * it, so every lookup needs initialization first.
	 */
	private Map<String,Object> serviceMap;
	
	public ApplicationPackage(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Check whether or not a service supports a given interface
	 */
	public <T> boolean isInterfaceSupportedByComponent(String serviceName,Class<T> requiredClass) {
		// An unknown name gives false rather than an exception; the test uses the object's runtime
		// class.
		Object service = serviceMap.get(serviceName);
		if (service == null) {
			return false;
		}
		return requiredClass.isAssignableFrom(service.getClass());
		
	}
	
	/**
	 * Get the given service with the required interfaces. To get hold of the
	 * service the introspected service name is used
	 */
	public <T> T getComponent(String serviceName,Class<T> requiredClass) throws ComponentException {
		Object service = serviceMap.get(serviceName);

		// Casting first means a service of the wrong type fails here with ClassCastException; a
		// missing service casts to null and is returned below.
		T castedService = requiredClass.cast(service);

		if (service == null) {
			return null;
		}

		// A managed service asked for by ManagedComponentBase or one of its supertypes comes in a
		// DecoratedManagedComponent wrapper instead of the raw object.
		if (requiredClass.isAssignableFrom(ManagedComponentBase.class) && service instanceof ManagedComponentBase) {
			return requiredClass.cast(new DecoratedManagedComponent(serviceName,(ManagedComponentBase) castedService,configRepository));
		}
		
		// The first test also matches broad types: asking for a ManagedComponentBase service with
		// Object.class passes it, because Object is assignable from ManagedComponentBase, so that
		// service comes back wrapped.
		if (requiredClass.isAssignableFrom(ManagedComponent.class) && service instanceof ManagedComponent) {
			return requiredClass.cast(new DecoratedManagedComponent(serviceName,(ManagedComponent) castedService,configRepository));
		}

		
		return castedService;
	}

	public Object getComponent(String serviceName,String requiredClass) throws ComponentException {
		try {
			// The type name is resolved through the package class loader, so types known only to
			// this package can be named; a missing class becomes a ComponentException that names
			// the service, not the class.
			Class<?> requriedClass = owningclassLoader.loadClass(requiredClass);
			return getComponent(serviceName,requriedClass);
		} catch (ClassNotFoundException e) {
			throw new ComponentException("Failed to locate the given service "
					+ serviceName);
		}
	}

	/**
	 * Only loads the class; the service name appears just in the error message and no service
	 * lookup happens.
	 */
	public Class<?> getComponentClass(String serviceName,String requiredClass) throws ComponentException {
		try {
			return owningclassLoader.loadClass(requiredClass);
		} catch (ClassNotFoundException e) {
			throw new ComponentException("Failed to locate the given service "
					+ serviceName);
		}
	}
	
	
	public void initializeComponentDirectory(ClassLoader classLoader,ConfigurationRepository configRepository,ComponentInstanceRepository componentInstanceRepository) throws ComponentException {
		logger.info("Loading service directory and services from package: "
				+ this.packageName);

		// Saved so the finally block can restore the caller's context class loader, even on
		// failure.
		ClassLoader currentContext = Thread.currentThread().getContextClassLoader();
		
		try {

			// locate component declaration.

			List<ComponentDeclaration> componentDecls = ComponentDeclarationFinder.findComponentDeclaration(packageName, classLoader);
			Map<String,Object> serviceMap = new HashMap<>();

			for (ComponentDeclaration componentDecl : componentDecls) {
				// Declarations must be in the map before the finders below run, since both receive
				// it to link instances to their types.
				componentDeclarations.put(componentDecl.getComponentTypeName(), componentDecl);
			}
			
			owningclassLoader = classLoader;
			// Instantiation, initialize calls and annotation resolution below all run with the
			// package loader as the context class loader.
			Thread.currentThread().setContextClassLoader(owningclassLoader);

			URLJarLoaderResolver.initialize();
			
			// initialize configured services. First load from default then
			// override from based on configuration elements

			List<ComponentInstanceInfo> instances = new ArrayList<>();
			// Class-path definitions come first and repository definitions after; since
			// instantiateComponent keys the map by name, a repository instance with the same name
			// replaces the class-path object in the service map while both stay in componentInfos.
			instances.addAll(ComponentInstanceFinder.findComponentInstances(packageName,componentDeclarations,classLoader));
			
			
			instances.addAll(componentInstanceRepository.loadComponentInstances(packageName,componentDeclarations));
			
			this.componentInfos = instances;
			// Must be assigned before the instantiation loop, because instantiateComponent writes
			// into this.serviceMap, the same object as the local map.
			this.serviceMap = serviceMap;

			this.configRepository = configRepository;
			this.instanceRepository = componentInstanceRepository;
			
			for (ComponentInstanceInfo entry : instances) {
				instantiateComponent(entry);
			}

			// Injection runs only after every component exists, so a field can refer to any
			// component whatever the creation order.
			for (Map.Entry<String,Object> serviceEntry : serviceMap.entrySet()) {
				resolveAnnotations(serviceEntry.getValue());
				logger.info("   Resolved annotation: " + serviceEntry.getValue());
			}
		} catch (Throwable e) {
			// Any failure, including errors thrown by component code, is logged and rethrown as a
			// ComponentException; objects created before the failure stay in the service map.
			String msg = "Initialization of service directory: " + packageName
					+ " failed";
			logger.error(msg, e);
			throw new ComponentException(msg, e);
		}
	
		finally {
			Thread.currentThread().setContextClassLoader(currentContext);
		}
		
	}

	private Object instantiateComponent(ComponentInstanceInfo entry) throws Exception {
		ComponentDeclaration componentDecl  = entry.getComponentType();
		Class<?> componentClass = componentDecl.getOwningClassLoader().loadClass(componentDecl.getComponentClass());

		Object componentObject = null;
		
		// A non-empty factoryMethod names a public no-argument method invoked with no receiver, so
		// it must be static; otherwise the class needs an accessible no-argument constructor.
		if (componentDecl.getFactoryMethod()!=null && componentDecl.getFactoryMethod().length()>0) {
			Method m = componentClass.getMethod(componentDecl.getFactoryMethod());
			componentObject = m.invoke(null);
		} else { 
			componentObject = componentClass.newInstance();
		}

		
		logger.info("   Service: " + entry.getComponentName()
				+ "/" + componentDecl.getComponentClass() + "/" + componentDecl.getOwningClassLoader());


		// ConfigurableComponent receives the DOM elements as they are; an object implementing both
		// interfaces gets only this call.
		if (componentObject instanceof ConfigurableComponent) {
			ConfigurableComponent configurable = (ConfigurableComponent) componentObject;
			configurable.initialize(entry.getComponentName(),
					entry.getServiceElement(),entry.getComponentType().getComponentDeclarationConfig());
		} else if (componentObject instanceof ConfigurableComponentExt) {
			// ConfigurableComponentExt receives the same two elements serialized as UTF-8 XML
			// text, each left null when its element is absent.
			String serviceElementConfig = null;
			String componentTypeConfig = null;
			
			if (entry.getServiceElement()!=null) {
				serviceElementConfig = XMLHelper.serialize(entry.getServiceElement(),"UTF-8", true);
			}
			
			if (entry.getComponentType().getComponentDeclarationConfig()!=null) {
				componentTypeConfig = XMLHelper.serialize(entry.getComponentType().getComponentDeclarationConfig(),"UTF-8", true);
			}
			
			ConfigurableComponentExt configurable = (ConfigurableComponentExt) componentObject;
			configurable.initialize(entry.getComponentName(),
					serviceElementConfig,componentTypeConfig);
		}

		
		// The object is registered only after its initialize call returns, so a failing initialize
		// leaves no entry; a repeated name replaces the earlier object.
		serviceMap.put(entry.getComponentName(),componentObject);

		return componentObject;
	}
	
	
	private void resolveAnnotations(Object serviceObject)
			throws IllegalArgumentException, IllegalAccessException {
		Class<?> owningClass = serviceObject.getClass();

		// Only fields declared by the concrete class are scanned, not inherited ones; the field
		// type decides which services are candidates.
		for (Field field : owningClass.getDeclaredFields()) {
			InjectComponent injectComponent = field
					.getAnnotation(InjectComponent.class);

			if (injectComponent != null) {
				Map<String,?> serviceObjects = findServiceForInterface(field
						.getType());

				Object referredObject = null;

				// Zero candidates fail; exactly one is used even if serviceName names something
				// else; with several, serviceName must pick one. Example: services a and b both
				// implement the field type, so serviceName b injects b and an empty name throws.
				if (serviceObjects.size() == 0) {
					throw new RuntimeException(
							"Couldn't resolve required interface for service");
				} else if (serviceObjects.size() > 1) {
					if (injectComponent.serviceName().length() == 0) {
						throw new RuntimeException(
								"More then one service supports the required interface. Add a service name to select a distinguished service");
					} else if (!serviceObjects.containsKey(injectComponent
							.serviceName())) {
						throw new RuntimeException("Add a service with name "
								+ injectComponent.serviceName()
								+ " was not registered");
					} else {
						referredObject = serviceObjects.get(injectComponent
								.serviceName());
					}
				} else {
					referredObject = serviceObjects.values().toArray()[0];
				}

				// Lets private fields be injected.
				field.setAccessible(true);
				field.set(serviceObject, referredObject);
			}
		}
	}
	private Map<String,?> findServiceForInterface(Class<?> supportedInterface) {
		Map<String,Object> result = new HashMap<>();
		
		// The service being injected is itself a candidate when its class fits, so it can be
		// injected into its own field.
		for (Map.Entry<String,Object> serviceEntry : this.serviceMap.entrySet()) {
			if (supportedInterface.isAssignableFrom(serviceEntry.getValue()
					.getClass())) {
				result.put(serviceEntry.getKey(),serviceEntry.getValue());
			}
		}
		return result;
	}

	public List<ComponentInstanceInfo> getConfiguredComponents() {
		// Builds a new list holding only instances whose declaration is publicly visible.
		List<ComponentInstanceInfo> result = new ArrayList<>();
		for (ComponentInstanceInfo info: this.componentInfos) {
			if (info.getComponentType().isPublicVisible()) {
				result.add(info);
			}
		}
		return result;
	}

	
	
	public List<ComponentDirectoryResult> initializeLifeCylcManagedComponents()
			throws ComponentException {

		List<ComponentDirectoryResult> errorResult = new ArrayList<>();

		ClassLoader currentContext = Thread.currentThread().getContextClassLoader();

		try {
		// Only ManagedComponentBase entries take part; a failure in one is recorded and the loop
		// goes on with the rest.
		Thread.currentThread().setContextClassLoader(owningclassLoader);

		for (Map.Entry<String,Object> serviceEntry : serviceMap.entrySet()) {
			if (serviceEntry.getValue() instanceof ManagedComponentBase) {
				initializeLifeCycle(serviceEntry.getKey(), (ManagedComponentBase) serviceEntry.getValue(),
						errorResult);
			}
		}
		} finally {
		Thread.currentThread().setContextClassLoader(currentContext);
		}
		
		return errorResult;
	}

	public List<ComponentDirectoryResult> signalStartup()
			throws ComponentException {
		// Calls onStartup on each managed component under the package class loader; a throwing
		// component adds an error entry and the rest still run. The order follows HashMap
		// iteration, so no order between components is kept.
		List<ComponentDirectoryResult> errorResult = new ArrayList<>();
		
		ClassLoader currentContextClassLoader = Thread.currentThread().getContextClassLoader();
		
		try {
			Thread.currentThread().setContextClassLoader(owningclassLoader);
			for (Map.Entry<String,Object> serviceEntry : serviceMap.entrySet()) {
				if (serviceEntry.getValue() instanceof ManagedComponentBase) {

					try {
						((ManagedComponentBase) serviceEntry.getValue()).onStartup();
					} catch (Throwable t) {
						errorResult.add(new ComponentDirectoryResult(serviceEntry.getKey(),
								"Failed to signal starup", t));
					}
					
				}
			}
			
		} finally {
			Thread.currentThread().setContextClassLoader(currentContextClassLoader);
		}
		
		return errorResult;

	}

	public List<ComponentDirectoryResult> signalShutdown()
			throws ComponentException {
		// Works like signalStartup but calls onShutdown; the list has one entry per failed
		// component and is empty when all succeed.
		List<ComponentDirectoryResult> errorResult = new ArrayList<>();


		ClassLoader currentContext = Thread.currentThread().getContextClassLoader();
		
		try {
		Thread.currentThread().setContextClassLoader(owningclassLoader);
		for (Map.Entry<String,Object> serviceEntry : serviceMap.entrySet()) {
			if (serviceEntry.getValue() instanceof ManagedComponentBase) {
				try {
					((ManagedComponentBase) serviceEntry.getValue()).onShutdown();
				} catch (Throwable t) {
					errorResult.add(new ComponentDirectoryResult(serviceEntry.getKey(),
							"Failed to signal shutdown", t));
				}
			}
		}
		} finally {
			Thread.currentThread().setContextClassLoader(currentContext);
		}
		return errorResult;
	}


	private void initializeLifeCycle(String componentName, ManagedComponentBase component,List<ComponentDirectoryResult> errorResult) throws ComponentException {

		// message always names the step in progress, so an error entry records which step failed;
		// this first value is overwritten before any call.
		String message = "Error in component " + componentName;
		
		try {
			message = "Load of configuration from repository";
			IConfiguration config = configRepository.loadConfiguration(
					component.getConfigFactory(),
					component.getConfigurationType(), componentName);

			// A stored configuration wins; otherwise the component's default is assigned, even
			// when it is null.
			if (config != null) {
				message = "Assign configuration to component";
				component.setConfiguration(config);
			} else {
				message = "get default configuration component";
				config = component.getDefaultConfiguration();
				component.setConfiguration(config);
			}

			if (config == null) {
				// Thrown inside the try, so it becomes an error entry like any other failure
				// rather than leaving the method.
				throw new ComponentException("Default configuration not set for component: " + componentName);
			}
			
			// persist the effective configuration
			
			configRepository.storeConfiguration(componentName, config,
					component.getConfigurationType());
			
		}catch (Throwable t) {
			errorResult.add(new ComponentDirectoryResult(componentName,message, t));
		} 
	}


	/**
	 * @return the owningclassLoader
	 */
	public ClassLoader getOwningclassLoader() {
		return owningclassLoader;
	}

	
	
	/**
	 * @return the componentDeclarations
	 */
	public List<ComponentDeclaration> getComponentDeclarations() {
		// Returns a new list, so callers cannot change the declaration map through it.
		return new ArrayList<>(this.componentDeclarations.values());
	}

	public List<ComponentInstanceInfo> getComponentInstances() {
		return new ArrayList<>(this.componentInfos);

	}
	
	public ComponentInstanceInfo createComponentInstance(String type, String componentName, String description) throws ComponentException {
		
		// The type must be a known declaration and the name unused in the service map.
		ComponentDeclaration declaration = this.componentDeclarations.get(type);
		
		if (declaration == null) {
			throw new ComponentException("The given component declaration " + type + " is not available");
		}

		if (this.serviceMap.containsKey(componentName)) {
			throw new ComponentException("The given component " + componentName + " is already existing");
		}
		ComponentInstanceInfo instanceInfo = new ComponentInstanceInfo(this.packageName, componentName, null, description, declaration);

		try {
			// instantiateComponent registers the object before injection runs, so a failure in
			// either step removes the name again before reporting; existing components are not
			// re-injected with the new one.
			resolveAnnotations(this.instantiateComponent(instanceInfo));
		} catch (Exception e) {
			this.serviceMap.remove(componentName);
			throw new ComponentException("Failed to create component instance for " + componentName, e);
		}
		
		// The instance is persisted and listed only after creation and injection succeeded.
		this.instanceRepository.storeComponentInstance(instanceInfo);
		
		componentInfos.add(instanceInfo);
		
		return instanceInfo;
	}

	/**
	 * Delete the component instance with the given componentName
	 *  
	 */
	public void deleteComponentInstance(String componentName) throws ComponentException {
		ComponentInstanceInfo targetComponent = null;
		// Takes the first instance with that name.
		for (ComponentInstanceInfo info : this.componentInfos) {
			if (info.getComponentName().equals(componentName)) {
				targetComponent = info;
				break;
			}
		}

		if (targetComponent != null) {
			// Every other component that implements IComponentDeletionHook can veto the deletion;
			// the first that reports a reference aborts it before anything is removed.
			for (ComponentInstanceInfo info : this.componentInfos) {
				if (!info.getComponentName().equals(componentName) && this.isInterfaceSupportedByComponent(info.getComponentName(),IComponentDeletionHook.class)) {
					IComponentDeletionHook hook = this.getComponent(info.getComponentName(),IComponentDeletionHook.class);
					if (hook.referencesComponentInstance(targetComponent)) {
						throw new ComponentException("Failed to delete component " +targetComponent.getComponentName() + ". It is referenced by " + info.getComponentName());
					}
				}
			}
			this.componentInfos.remove(targetComponent);
		}
		
		// Runs even when no instance info matched; shutdown errors are swallowed, and the shutdown
		// call and removal from the service map happen only for ManagedComponentBase objects.
		Object component = this.serviceMap.get(componentName);
		
		if (component instanceof ManagedComponentBase) {
			try {
				((ManagedComponentBase)component).onShutdown();
			} catch (Throwable e) {
				// ignore
			}
			this.serviceMap.remove(componentName);
		}
		
		// The repository delete is always requested, whether or not the name was found.
		this.instanceRepository.deleteComponentInstances(componentName);
	}
	
	public String isLockedComponent(String componentName, String user) {
		try {
			// Checked repository errors are rethrown unchecked, so callers of the three lock
			// methods see RuntimeException.
			return this.configRepository.isLockedConfiguration(componentName, user);
		} catch (ComponentException e) {
			throw new RuntimeException(e);
		}
	}
		
	public void lockComponent(String componentName,String user)  {
		try {
			this.configRepository.lockConfiguration(componentName,user );
		} catch (ComponentException e) {
			throw new RuntimeException(e);
		}
	}

	public void unLockComponent(String componentName,String user)   {
		try {
			configRepository.unLockConfiguration(componentName, user);
		} catch (ComponentException e) {
			throw new RuntimeException(e);
		}
	}

}
