package telbetix.framework.api;

/**
 * Implemented by a component that can veto the deletion of a component instance it refers to.
 */
public interface IComponentDeletionHook {

	/**
	 * Returning true blocks the deletion until the referring instance is itself deleted.
	 */
	boolean referencesComponentInstance(ComponentInstanceInfo componentInstance);
}
