/*
 * Keeps the list of component instances in an instances.xml file inside the configuration
 * directory, with one component element per instance under a component.instances root. Each store
 * or delete reads the whole file, changes the DOM and writes the whole file back; when the file is
 * absent, it starts from an empty document instead. Loading hands the file to
 * ComponentInstanceLoader. All failures are wrapped in ComponentException.
 */
package telbetix.framework.config.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telbetix.framework.api.ComponentDeclaration;
import telbetix.framework.api.ComponentException;
import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ComponentInstanceRepository;
import telbetix.framework.component.ComponentInstanceLoader;
import telbetix.framework.util.XMLHelper;

/**
 * Component instance repository which uses files to store
 * component instance information.
 */
public class ComponentInstanceFileRepository implements ComponentInstanceRepository {

	private File instanceFile;

	public ComponentInstanceFileRepository(File configDirectory) {
		instanceFile = new File(configDirectory, "instances.xml");
	}

	/**
	 * A missing file yields a fresh document containing only the root, so the first store creates
	 * the file.
	 */
	private Document obtainInstanceDocument() throws Exception {
		if (instanceFile.exists()) {
			return XMLHelper.getDocumentBuilder().parse(instanceFile);
		} else {
			Document doc = XMLHelper.newDocument();
			doc.appendChild(doc.createElement("component.instances"));
			return doc;
		}
	}

	private void storeDocument(Document doc) throws Exception {
		FileOutputStream fOut = null;
		try {
			// FileOutputStream truncates the file, so the full document is rewritten every time; a
			// failure while closing is ignored.
			fOut = new FileOutputStream(instanceFile);
			XMLHelper.writeNode(fOut, doc);
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	@Override
	public void storeComponentInstance(ComponentInstanceInfo info) throws ComponentException {
		try {
			Document doc = obtainInstanceDocument();
	
			Element root = doc.getDocumentElement();
			// No check for an existing entry is made, so storing the same name twice leaves two
			// component elements.
			Element comp = doc.createElement("component");
			comp.setAttribute("name", info.getComponentName());
			comp.setAttribute("description", info.getDescription());
			comp.setAttribute("declaration", info.getComponentType().getComponentTypeName());
			root.appendChild(comp);

			storeDocument(doc);
		} catch (Exception e) {
			throw new ComponentException("Failed to store instance information", e);
		}
	}

	@Override
	public List<ComponentInstanceInfo> loadComponentInstances(
			String owningApplicationPackage, Map<String, ComponentDeclaration> typeMap)
			throws ComponentException {
		// With no file yet there are no instances, so an empty list is returned rather than an
		// error.
		if (!instanceFile.exists()) {
			return new ArrayList<ComponentInstanceInfo>();
		}

		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(instanceFile);
			return ComponentInstanceLoader.loadComponentInstances(owningApplicationPackage, typeMap, fIn);
		} catch (Exception e) {
			throw new ComponentException("Failed to store instance information", e);
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	@Override
	public void deleteComponentInstances(String componentName) throws ComponentException {
		try {
			Document doc = obtainInstanceDocument();
			// Because of the break, only the first element whose name matches is removed. A name
			// with no match leaves the list unchanged, but the file is still rewritten.
			Element instance = XMLHelper.getFirstChildElement(doc.getDocumentElement(), "component");
			while (instance != null) {
				if (instance.getAttribute("name").equals(componentName)) {
					instance.getParentNode().removeChild(instance);
					break;
				}
				instance = XMLHelper.getNextSiblingElement(instance, "component");
			}
			// The component's own configuration file, named after it with an .xml suffix and kept
			// beside instances.xml, is removed too if present.
			File configuration = new File(instanceFile.getParent(), componentName + ".xml");
			if (configuration.exists()) {
				configuration.delete();
			}
			// Even when instances.xml did not exist, this writes one containing only the empty
			// root.
			storeDocument(doc);
		} catch (Exception e) {
			throw new ComponentException("Failed to store instance information", e);
		}
	}
}
