/*
 * Scans a class loader for component declaration XML files and turns each valid declaration
 * element into a ComponentDeclaration tied to the given package name and loader.
 * findComponentDeclaration gathers results from every matching resource in iteration order, and
 * loadComponentDeclaration parses one file.
 */
package telbetix.framework.component;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.util.XMLHelper;

public class ComponentDeclarationFinder {
	private static final Logger logger = LoggerFactory.getLogger(ComponentDeclarationFinder.class);

	public static List<ComponentDeclaration> findComponentDeclaration(
			String owningApplicationPackage, ClassLoader classLoaderToCheck)
			throws IOException {
		List<ComponentDeclaration> result = new ArrayList<>();

		// getResources returns every resource with this path visible to the loader, so several
		// jars can each contribute declarations.
		Enumeration<URL> iteration = classLoaderToCheck
				.getResources("META-INF/services/telbetix.component.decl.xml");

		while (iteration.hasMoreElements()) {
			result.addAll(loadComponentDeclaration(owningApplicationPackage,
					classLoaderToCheck, iteration.nextElement()));
		}

		return result;
	}

	private static List<ComponentDeclaration> loadComponentDeclaration(String owningApplicationPackage,
			ClassLoader owningClassLoader, URL url) throws IOException {
		List<ComponentDeclaration> result = new ArrayList<>();
		// Closed in the finally block whether parsing succeeds or not.
		InputStream in = url.openStream();


		String componentDeclarationName = null;
		String componentClass = null;
		String factoryMethod = null;
		Document document = null;
		Element elementService = null;
		String category = null;
		String publicInterfaceClass = null;
		String description = null;
		String publicVisible = null;

		try {
			document = XMLHelper.getDocumentBuilder().parse(in);
			elementService = XMLHelper.getFirstChildElement(
					document.getDocumentElement(), "component.declaration");

			// Walks the sibling component.declaration elements under the root; DOM getAttribute
			// returns an empty string for a missing attribute, so the empty checks below catch
			// absent values.
			while (elementService != null) {
				componentDeclarationName = elementService.getAttribute("name");
				componentClass = elementService.getAttribute("class");
				factoryMethod = elementService.getAttribute("factoryMethod");
				category = elementService.getAttribute("category");
				publicInterfaceClass = elementService
						.getAttribute("publicInterfaceClass");
				description = elementService.getAttribute("description");
				publicVisible = elementService.getAttribute("publicVisible");
			
				// Entries lacking a name, class or public interface class are skipped with a debug
				// message; each skip must first advance to the next sibling, or the loop would
				// revisit the same element forever.
				if (componentDeclarationName == null
						|| componentDeclarationName.isEmpty()) {
					logger.debug("Found service declaration but name was missing");
					elementService = XMLHelper
							.getNextSiblingElement(elementService,
									"component.declaration");
					continue;
				}
				if (componentClass == null || componentClass.isEmpty()) {
					logger.debug("Found service declaration but service class was missing");
					elementService = XMLHelper
							.getNextSiblingElement(elementService,
									"component.declaration");
					continue;
				}
				if (publicInterfaceClass == null
						|| publicInterfaceClass.isEmpty()) {
					logger.debug("Found service declaration but publicInterface class was missing");
					elementService = XMLHelper
							.getNextSiblingElement(elementService,
									"component.declaration");
					continue;
				}

				// publicVisible is true only when the attribute reads true in any letter case;
				// factoryMethod, category and description pass through and are empty when absent.
				result.add(new ComponentDeclaration(componentDeclarationName,owningApplicationPackage,owningClassLoader,componentClass,elementService,factoryMethod,category,publicInterfaceClass,description,(publicVisible!=null && publicVisible.equalsIgnoreCase("true"))));
				
				elementService = XMLHelper.getNextSiblingElement(elementService,
							"component.declaration");
			}
		} catch (SAXException sax) {
			// A parse error is printed and this file contributes no declarations, so one malformed
			// file does not fail the whole scan; an IOException still propagates.
			sax.printStackTrace();
		} finally {
			in.close();
		}
		return result;

	}

}
