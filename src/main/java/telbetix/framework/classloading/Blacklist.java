/*
 * Decides whether a class name is excluded, using exact names and package prefixes read from a
 * .blacklist file. It then defers to an optional parent list, so exclusions accumulate up a chain.
 * loadFromDirectory must run before isExcluded can see this level's entries.
 */
package telbetix.framework.classloading;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import telbetix.framework.api.ComponentException;

public class Blacklist {
  private static final Logger logger = LoggerFactory.getLogger(Blacklist.class);
  private Blacklist parent;
  private Set<String> excludedClassNames = new HashSet<String>();
  private Set<String> excludedPackagesPrefixes = new HashSet<String>();
  
  public Blacklist(Blacklist parent) {
    this.parent = parent;
  }
  
  /**
   * Checks exact names first, then every prefix by linear scan. A match here wins; otherwise the
   * parent decides, and a null parent means not excluded.
   */
  public boolean isExcluded(String className) {
    if(excludedClassNames.contains(className)) { 
      logger.debug("Excluding: "+className);
      return true; 
    }
    
    for(String prefix: excludedPackagesPrefixes) {
      if(className.startsWith(prefix)) {
        logger.debug("Excluding: "+className);
        return true;
      }
    }
    if(parent!=null) { return parent.isExcluded(className); }
    return false;
  }
  
  private boolean skipLine(String line) {
    if(line.startsWith("#")) { return true; }
    if(line.length()==0) { return true;}    
    return false;
  }
  
  /**
   * A missing file leaves both sets empty without error. Any read failure is wrapped in
   * ComponentException, and the reader is closed either way.
   */
  public void loadFromDirectory(File directory) throws ComponentException {
    File blackListFile = new File(directory,".blacklist");
    BufferedReader reader = null;
    if(!blackListFile.exists()) { return; }
    try {
      reader = new BufferedReader( new FileReader(blackListFile));
      String line = reader.readLine();
      while(line!=null) {
        line = line.trim(); 
        if(skipLine(line)) { line = reader.readLine(); continue; }
        if(line.length()==0) { continue; }
        // A line such as com.example.* is stored as com.example. with the dot kept, so
        // com.example.sub.Foo matches but com.examples.Foo does not.
        if(line.endsWith(".*")) {
          excludedPackagesPrefixes.add(line.substring(0,line.length()-1));
        } else {
          excludedClassNames.add(line);
        }
        line = reader.readLine();        
      }
    } catch(Exception e) {
      throw new ComponentException("Failed to initialize blacklist",e);
    } finally {
      if(reader!=null) {
        try { reader.close(); } catch (IOException e) { }
      }
    }
  }
}
