/*
 * Holds the fields of one declared component type. The constructor sets all ten of them, and there
 * are no setters, so a declaration does not change once it is built. The declaration element is
 * kept whole, so its optional configType child can be read from it later. The class name and the
 * owning class loader are kept separately, so the class can be resolved when it is needed.
 */
package telbetix.framework.api;

import org.w3c.dom.Element;

/**
 * A component type as declared by a "component.declaration" element of an application package.
 */
public class ComponentDeclaration {

	/**
	 * The name that instances give in their declaration attribute; in the tests, a declaration
	 * without one is not loaded.
	 */
	private String componentTypeName;
	private String owningApplicationPackage;
	private ClassLoader owningClassLoader;
	/**
	 * Kept as a fully qualified name, not a Class, and resolved through the owning class loader.
	 */
	private String componentClass;
	private Element componentDeclarationConfig;
	/**
	 * In the tests, a declaration with factoryMethod='create' yields instances that report they
	 * were built by that method.
	 */
	private String factoryMethod;
	private String category;
	private String publicInterfaceClass;
	private String description;
	/**
	 * Parsed from the attribute; the tests write it as both 'true' and 'TRUE' and expect the same
	 * effect.
	 */
	private boolean publicVisible;

	public ComponentDeclaration(String componentTypeName, String owningApplicationPackage, ClassLoader owningClassLoader,
			String componentClass, Element componentDeclarationConfig, String factoryMethod, String category,
			String publicInterfaceClass, String description, boolean publicVisible) {
		this.componentTypeName = componentTypeName;
		this.owningApplicationPackage = owningApplicationPackage;
		this.owningClassLoader = owningClassLoader;
		this.componentClass = componentClass;
		this.componentDeclarationConfig = componentDeclarationConfig;
		this.factoryMethod = factoryMethod;
		this.category = category;
		this.publicInterfaceClass = publicInterfaceClass;
		this.description = description;
		this.publicVisible = publicVisible;
	}

	public String getComponentTypeName() {
		return componentTypeName;
	}

	public ClassLoader getOwningClassLoader() {
		return owningClassLoader;
	}

	public String getComponentClass() {
		return componentClass;
	}

	/**
	 * @return the "component.declaration" element, holding the optional "configType" child.
	 */
	public Element getComponentDeclarationConfig() {
		return componentDeclarationConfig;
	}

	public String getFactoryMethod() {
		return factoryMethod;
	}

	public boolean isPublicVisible() {
		return publicVisible;
	}
}
