/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CommonLibUtil {
	/** The host's variables, in memory and shared by every add-on. */
	private static final Map<String, String> variables = new ConcurrentHashMap<String, String>();

	/** org.apache.http's SSL socket factory with the platform's trust, whatever the flag. */
	public static SSLSocketFactory getSocketFactory(String scheme, boolean flag) {
		return SSLSocketFactory.getSocketFactory();
	}

	public static void setVariable(String name, String value, boolean flag) {
		variables.put(name, value);
	}

	public static String getVariable(String name, boolean flag) {
		return variables.get(name);
	}

	/** Reads the host's persistent storage. */
	public static String getVariableFromStorage(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}
}
