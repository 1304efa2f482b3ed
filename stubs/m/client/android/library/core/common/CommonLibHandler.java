/*
 * Stand-in for the host app's library (m.client.android.library.core), which no registry serves:
 * only the members that the NetExt add-on calls.
 */
package m.client.android.library.core.common;

/** The host library's global settings. */
public class CommonLibHandler {
	private static final CommonLibHandler instance = new CommonLibHandler();

	/** Whether the host shares HTTP cookies with the WebView. */
	public boolean g_bUsingHttpCookie = true;

	public static CommonLibHandler getInstance() {
		return instance;
	}
}
