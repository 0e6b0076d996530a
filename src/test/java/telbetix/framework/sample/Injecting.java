/*
 * Test component with an @InjectComponent field of type ConfigurableComponentExt; record() hands
 * that field back under "target", null if nothing was set.
 */
package telbetix.framework.sample;

import java.util.Collections;
import java.util.Map;

import telbetix.framework.api.ConfigurableComponentExt;
import telbetix.framework.api.InjectComponent;

public class Injecting implements Probe {

	@InjectComponent
	private ConfigurableComponentExt target;

	@Override
	public Map<String, Object> record() {
		return Collections.singletonMap("target", target);
	}
}
