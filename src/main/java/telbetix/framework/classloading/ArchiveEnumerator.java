/*
 * Contract for sources that can list the class names they hold.
 */
package telbetix.framework.classloading;

import java.util.Collection;

public interface ArchiveEnumerator {
  Collection<String> getAllClasses();
}
