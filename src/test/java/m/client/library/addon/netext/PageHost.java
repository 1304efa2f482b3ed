package m.client.library.addon.netext;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Does the host's part: a page's activity and WebView with WNInterfaceNetExt loaded into them. */
class PageHost {
	/** The host's activity; a test may hold a transfer's thread where it first asks for the files folder. */
	static class HostActivity extends AbstractActivity {
		/**
		 * reached must be set before gate, since the held thread counts it down.
		 */
		volatile CountDownLatch reached;
		volatile CountDownLatch gate;

		@Override
		public File getFilesDir() {
			CountDownLatch held = gate;
			// Only a background thread is held, and only once. gate is cleared first, so later
			// lookups pass.
			if (held != null && Looper.myLooper() != Looper.getMainLooper()) {
				gate = null;
				reached.countDown();
				try {
					held.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag, then returns the folder anyway.
					Thread.currentThread().interrupt();
				}
			}
			return super.getFilesDir();
		}
	}

	/** A WebView that keeps, and where asked prints, each javascript: URL it is given. */
	static class PageWebView extends WebView {
		final List<String> urls = new ArrayList<String>();
		final boolean print;

		PageWebView(Context context, boolean print) {
			super(context);
			this.print = print;
		}

		@Override
		public void loadUrl(String url) {
			synchronized (urls) {
				urls.add(url);
			}
			if (print) {
				System.out.println(url);
			}
		}
	}

	final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
	final PageWebView webView;
	final WNInterfaceNetExt netExt;

	PageHost(boolean print) {
		webView = new PageWebView(activity, print);
		netExt = new WNInterfaceNetExt(activity, webView);
	}

	int urlCount() {
		synchronized (webView.urls) {
			return webView.urls.size();
		}
	}

	List<String> urls() {
		synchronized (webView.urls) {
			// Returns a copy, so callers can iterate without holding the lock.
			return new ArrayList<String>(webView.urls);
		}
	}

	/** Runs the UI thread for the given time. */
	void runUiThread(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// The main looper is idled every 20 ms so work posted by background threads runs. A
			// last idle follows the deadline.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the page's function is called, and takes that call's argument as JSON. */
	JSONObject awaitCall(String function) throws Exception {
		String prefix = "javascript:" + function + "(";
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			synchronized (webView.urls) {
				for (String url : webView.urls) {
					if (url.startsWith(prefix)) {
						webView.urls.remove(url);
						// Drops "javascript:name(" and the closing ");". The URL is removed so a
						// later wait sees the next call. The wait gives up after 15 seconds.
						return new JSONObject(url.substring(prefix.length(), url.length() - 2));
					}
				}
			}
			runUiThread(20);
		}
		throw new AssertionError("no call of " + function + " in " + urls());
	}
}
