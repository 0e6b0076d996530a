/*
 * Chains several URL enumerations into one, draining each in array order and skipping null
 * entries. Both public methods go through next(), which keeps one URL as lookahead, so calling
 * hasMoreElements repeatedly never consumes anything; nextElement hands that URL out, clears it
 * and records it in alreadySeen.
 */
package telbetix.framework.classloading;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public class URLFilteredEnumeration implements Enumeration<URL> {
	
	private Enumeration<URL>[] enums;
	
	private Set<URL> alreadySeen = new HashSet<URL>();
	
	private int index = 0;
	
	private URL nextElement; 
	
	private String filePathPrefix;
	
	public URLFilteredEnumeration(Enumeration<URL>[] enums, String filePathPrefix) {
		this.enums = enums;
		this.filePathPrefix = filePathPrefix;
	}
	
	private boolean next() {
		if ( nextElement != null )
			return true;
		while ( index < enums.length ) {
			
			if ( enums[index] != null && enums[index].hasMoreElements() ) {
				nextElement = enums[index].nextElement();
				
				// A URL is skipped only when a prefix is set, its file starts with that prefix,
				// and it was already returned; with a null prefix every URL passes, repeats
				// included.
				if ( filePathPrefix != null && nextElement.getFile().startsWith(filePathPrefix) && alreadySeen.contains(nextElement))
					continue;
					
				return true;
			}
			index++;
		}
		
		nextElement = null;
		return false;
	}

	@Override
	public boolean hasMoreElements() {
		return next();
	}

	@Override
	public URL nextElement() {
		if ( !next() ) {
			throw new NoSuchElementException();
		}
		
		URL retValue = nextElement;
		nextElement = null;
		alreadySeen.add(retValue);
		return retValue;
	}
	
	
}
