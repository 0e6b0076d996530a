/*
 * Test component that keeps in one map what it was handed: a "factory" flag when made by create(),
 * and the name and both elements from initialize(). referencesComponentInstance reads the stored
 * instance element back out of that map.
 */
package telbetix.framework.sample;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import telbetix.framework.api.ComponentInstanceInfo;
import telbetix.framework.api.ConfigurableComponent;
import telbetix.framework.api.IComponentDeletionHook;

/**
 * Made by its factory method; refers to the instance its "refers" attribute names.
 */
public class Sample implements ConfigurableComponent, IComponentDeletionHook, Probe {

	private Map<String, Object> record = new HashMap<>();

	public static Sample create() {
		Sample sample = new Sample();
		sample.record.put("factory", true);
		return sample;
	}

	@Override
	public void initialize(String serviceName, Element instance, Element declaration) {
		record.put("name", serviceName);
		record.put("instance", instance);
		record.put("declaration", declaration);
	}

	@Override
	public boolean referencesComponentInstance(ComponentInstanceInfo info) {
		// Before initialize, or with a null instance, nothing refers; otherwise the component name
		// must equal the "refers" attribute, which DOM getAttribute reads as "" when absent.
		Element instance = (Element) record.get("instance");
		return instance != null && info.getComponentName().equals(instance.getAttribute("refers"));
	}

	@Override
	public Map<String, Object> record() {
		// The live map is returned, so later puts show through to the caller.
		return record;
	}
}
