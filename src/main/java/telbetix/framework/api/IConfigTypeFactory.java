/*
 * Builds a configuration type either from an XML stream, which can throw, or from an element that
 * has already been parsed.
 */
package telbetix.framework.api;

import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads configuration types from XML.
 */
public interface IConfigTypeFactory {

	IConfigurationType readFromXML(InputStream in) throws ComponentException;

	IConfigurationType readFromXML(Element configElement);
}
