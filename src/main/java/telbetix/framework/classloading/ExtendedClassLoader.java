/*
 * Exposes a class loader's package and class definition steps, so a helper object can define
 * classes and packages on the loader's behalf.
 */
package telbetix.framework.classloading;

import java.net.URL;

public interface ExtendedClassLoader {

  void intDefinePackage(String pkgName, String specTitle, String specVersion, String specVendor, String implTitle,
                        String implVersion, String implVendor, URL sealBase);

  Class<?> intDefineClass(String className, byte[] code, int offset, int length);

   Package intGetPackage(String name);
}
