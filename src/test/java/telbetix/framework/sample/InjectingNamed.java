/*
 * Test component whose @InjectComponent field names service "b" for a ConfigurableComponent;
 * record() returns whatever that field holds under "target".
 */
package telbetix.framework.sample;

import java.util.Collections;
import java.util.Map;

import telbetix.framework.api.ConfigurableComponent;
import telbetix.framework.api.InjectComponent;

public class InjectingNamed implements Probe {

	@InjectComponent(serviceName = "b")
	private ConfigurableComponent target;

	@Override
	public Map<String, Object> record() {
		return Collections.singletonMap("target", target);
	}
}
