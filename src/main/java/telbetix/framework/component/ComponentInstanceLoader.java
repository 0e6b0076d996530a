/*
 * Parses an XML stream of component instance entries into ComponentInstanceInfo objects bound to
 * their declarations, skipping any entry that cannot be bound.
 */
package telbetix.framework.component;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.util.XMLHelper;

/**
 * Loads information about component instances.
 * 
 */
public class ComponentInstanceLoader {
	private static final Logger logger = LoggerFactory.getLogger(ComponentInstanceLoader.class);

	/**
	 * Walks the root element's component children in document order. An entry needs a non-empty
	 * name and a declaration that is a key of typeMap; otherwise it is logged at debug level and
	 * skipped, so one bad entry does not stop the rest. Example: with typeMap holding only
	 * "Timer", entries declaring "Timer" and "Clock" yield one instance.
	 */
	public static List<ComponentInstanceInfo> loadComponentInstances(String owningApplicationPackage, Map<String, ComponentDeclaration> typeMap, InputStream xmlInputStream) throws IOException {
		List<ComponentInstanceInfo> result = new ArrayList<ComponentInstanceInfo>();

		Element elementService = null;
		try {
			Document document = XMLHelper.getDocumentBuilder().parse(xmlInputStream);
			elementService = XMLHelper.getFirstChildElement(document.getDocumentElement(), "component");
			while (elementService != null) {
				String componentName = elementService.getAttribute("name");
				String description = elementService.getAttribute("description");
				String declaration = elementService.getAttribute("declaration");

				// getAttribute yields an empty string for a missing attribute
				if (componentName == null || componentName.isEmpty()) {
					logger.debug("Found component instance but name was missing");
					elementService = XMLHelper.getNextSiblingElement(elementService, "component");
					continue;
				}

				if (declaration == null || declaration.isEmpty()) {
					logger.debug("Found component instance but declaration is missing");
					elementService = XMLHelper.getNextSiblingElement(elementService, "component");
					continue;
				}

				// Exact Map key lookup. Duplicate instance names are not detected here, so two
				// entries with the same name both come back.
				ComponentDeclaration componentDeclaration = typeMap.get(declaration);
				if (componentDeclaration == null) {
					logger.debug("Found component instance but referenced declaration is missing");
					elementService = XMLHelper.getNextSiblingElement(elementService, "component");
					continue;
				}

				// The whole element is handed to the instance together with the package name
				// supplied by the caller.
				result.add(new ComponentInstanceInfo(owningApplicationPackage, componentName, elementService, description, componentDeclaration));
				elementService = XMLHelper.getNextSiblingElement(elementService, "component");
			}
		} catch (SAXException sax) {
			logger.error("failed to parse component configuration of " + owningApplicationPackage, sax);
		}

		return result;
	}
}
