/*
 * Test component for the string-based initialize; it stores service name, instance and declaration
 * text in a map that record() returns as is.
 */
package telbetix.framework.sample;

import java.util.HashMap;
import java.util.Map;

import telbetix.framework.api.ConfigurableComponentExt;

public class SampleExt implements ConfigurableComponentExt, Probe {

	private Map<String, Object> record = new HashMap<>();

	@Override
	public void initialize(String serviceName, String instance, String declaration) {
		record.put("name", serviceName);
		record.put("instance", instance);
		record.put("declaration", declaration);
	}

	@Override
	public Map<String, Object> record() {
		return record;
	}
}
