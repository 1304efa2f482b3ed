/*
 * Checks FTP upload, download and folder download end to end against an embedded Apache FtpServer
 * on loopback. Each run starts a server on a free port with one user, page, whose password is
 * secret and whose home is a fresh temporary folder. It then calls the add-on through PageHost as
 * a page would, waits for its onFinish call, and checks the files in the server home and in the
 * activity's files folder directly.
 */
package m.client.library.addon.netext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest {
	/**
	 * These are 17 bytes of UTF-8 text, so the download case expects progress counts of 17.
	 */
	private static final byte[] REPORT = "quarterly report\n".getBytes(StandardCharsets.UTF_8);

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private PageHost host;

	@Before
	public void setUp() throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, and the port actually bound is read back after
		// start.
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("page");
		user.setPassword("secret");
		user.setHomeDirectory(home.getRoot().getPath());
		// Write permission is what lets the upload store a.txt in the home folder.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
		port = ((DefaultFtpServer) server).getListener("default").getPort();
		// The false argument keeps the javascript: URLs from being printed.
		host = new PageHost(false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The page's call of an FTP method, with the given password and list of files (or path). */
	private JSONObject transfer(String method, String password, String filesKey, Object files) throws Exception {
		// connectionInfo is itself a JSON string nested inside the call, and the files travel as a
		// string too, hence toString on both.
		String connectionInfo = new JSONObject().put("host", "127.0.0.1").put("port", port).put("user", "page")
				.put("password", password).toString();
		String call = new JSONObject().put("connectionInfo", connectionInfo).put(filesKey, files.toString())
				.put("progress", "onProgress").put("finish", "onFinish").put("willWaitResult", "TRUE").toString();
		// Reflection lets one helper drive each of the three FTP methods by name.
		String returned = (String) WNInterfaceNetExt.class.getMethod(method, String.class).invoke(host.netExt, call);
		// The method answers PROCESSING at once; the outcome arrives later as the page's onFinish
		// call, which awaitCall waits up to 15 seconds for.
		assertEquals("{\"status\":\"PROCESSING\"}", returned);
		return host.awaitCall("onFinish");
	}

	private static JSONArray files(String local, String remote) throws Exception {
		return new JSONArray().put(new JSONObject().put("local", local).put("remote", remote));
	}

	private File local(String path) {
		return new File(host.activity.getFilesDir(), path);
	}

	@Test
	public void uploadStoresTheFileOnTheServer() throws Exception {
		local("up").mkdirs();
		Files.write(local("up/a.txt").toPath(), REPORT);

		JSONObject finish = transfer("wn2NetFtpFileUpload", "secret", "files", files("up/a.txt", "/a.txt"));

		assertEquals("SUCCESS", finish.getString("status"));
		assertArrayEquals(REPORT, Files.readAllBytes(new File(home.getRoot(), "a.txt").toPath()));
	}

	@Test
	public void downloadWritesTheFileWithProgress() throws Exception {
		Files.write(new File(home.getRoot(), "b.txt").toPath(), REPORT);

		JSONObject finish = transfer("wn2NetFtpFileDownload", "secret", "files", files("got/b.txt", "/b.txt"));

		assertEquals("SUCCESS", finish.getString("status"));
		assertArrayEquals(REPORT, Files.readAllBytes(local("got/b.txt").toPath()));
		int size = REPORT.length;
		// The remote size is known from the listing, so the last progress reads a total of 17, 17
		// read, 0 remaining and 100 percent.
		assertTrue(host.urls().contains("javascript:onProgress(" + size + ", " + size + ", 0, 100);"));
	}

	@Test
	public void folderDownloadWritesEachFileOfTheRemoteFolder() throws Exception {
		File dir = home.newFolder("dir");
		Files.write(new File(dir, "x.txt").toPath(), REPORT);
		Files.write(new File(dir, "y.txt").toPath(), "y".getBytes(StandardCharsets.UTF_8));
		// An empty subfolder on the server shows that folder download copies files only.
		new File(dir, "sub").mkdir();

		JSONObject path = new JSONObject().put("local", "mirror").put("remote", "/dir");
		// Here the call carries a single object under "path", instead of an array under "files".
		JSONObject finish = transfer("wn2NetFtpListDownload", "secret", "path", path);

		assertEquals("SUCCESS", finish.getString("status"));
		assertArrayEquals(REPORT, Files.readAllBytes(local("mirror/x.txt").toPath()));
		assertEquals("y", new String(Files.readAllBytes(local("mirror/y.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(local("mirror/sub").exists());
	}

	@Test
	public void wrongPasswordOrMissingRemoteFileEndsInFail() throws Exception {
		Files.write(new File(home.getRoot(), "b.txt").toPath(), REPORT);

		// The two calls run one after the other on the same host; awaitCall removes each onFinish
		// URL it returns, so the second wait finds its own answer.
		JSONObject refused = transfer("wn2NetFtpFileDownload", "wrong", "files", files("got/b.txt", "/b.txt"));
		JSONObject missing = transfer("wn2NetFtpFileDownload", "secret", "files", files("got/c.txt", "/c.txt"));

		assertEquals("FAIL", refused.getString("status"));
		// A refused login ends before any retrieve, so no local file is created.
		assertFalse(local("got/b.txt").exists());
		// The missing remote file fails at retrieve, after a listing that found no entry.
		assertEquals("FAIL", missing.getString("status"));
	}
}
