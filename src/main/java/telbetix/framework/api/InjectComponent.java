package telbetix.framework.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is filled with the component of the same application package that supports
 * its type; serviceName picks one when several do.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectComponent {

	/**
	 * Empty means matching by type alone. Loading fails when no instance matches, or several do
	 * and no name picks one.
	 */
	String serviceName() default "";
}
