package telbetix.framework.sample;

import java.util.Map;

/**
 * Test side view of a test component: what it was handed. Kept out of the test jars, so the
 * components loaded from them and the tests share this type.
 */
public interface Probe {

	/**
	 * What the component was handed, one entry per recorded value.
	 */
	Map<String, Object> record();
}
