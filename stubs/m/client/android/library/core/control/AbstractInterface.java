/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.control;

import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/** Base of the add-on interfaces that the host loads into a page. */
public abstract class AbstractInterface {
	protected AbstractActivity callerObject;
	protected WebView webView;

	public AbstractInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}
}
