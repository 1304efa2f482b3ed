/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

/** The Activity that the host's pages run in. */
public class AbstractActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the host sets up cookie syncing before any page runs; the add-on's downloads rely on it
		CookieSyncManager.createInstance(this);
	}
}
