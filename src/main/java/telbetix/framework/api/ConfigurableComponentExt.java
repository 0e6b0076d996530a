package telbetix.framework.api;

/**
 * A component that receives its name and its XML elements as text when it is created.
 */
public interface ConfigurableComponentExt {

	/**
	 * Like ConfigurableComponent, but both elements arrive serialized as XML text.
	 */
	void initialize(String serviceName, String instanceConfiguration, String componentDeclaration) throws ComponentException;
}
