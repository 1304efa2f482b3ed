package m.client.library.addon.netext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the add-on as the host does: mvn -q test -Dtest=NetExtExample -Dcalls=FILE, where FILE
 * holds one call a line, the method's name, a space and its JSON argument. Prints what each call
 * returns and each javascript: URL that the page is given.
 */
@RunWith(RobolectricTestRunner.class)
public class NetExtExample {
	@Test
	public void run() throws Exception {
		PageHost host = new PageHost(true);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// The line is split only at the first space, so the JSON argument may hold spaces.
			String[] call = line.trim().split(" ", 2);
			Object returned = WNInterfaceNetExt.class.getMethod(call[0], String.class).invoke(host.netExt, call[1]);
			System.out.println(call[0] + " returned " + returned);
			host.runUiThread(1000);
		}
		int seen;
		// The UI thread keeps running until 3 seconds pass with no new URL, so late callbacks
		// still print.
		do {
			seen = host.urlCount();
			host.runUiThread(3000);
		} while (host.urlCount() != seen);
	}
}
