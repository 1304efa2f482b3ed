/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.networks.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters or headers, kept in the order they were put. */
public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams(String encoding) {
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public Enumeration<String> getKeys() {
		return Collections.enumeration(params.keySet());
	}

	public Object get(String key) {
		return params.get(key);
	}
}
