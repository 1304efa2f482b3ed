/*
 * Checks the add-on's HTTP download, upload and cancel calls against a JDK HttpServer bound to a
 * free loopback port. Each test serves a path whose handler records the method, headers and body
 * in a queue and answers with a fixed status, body and headers. The test then calls
 * WNInterfaceNetExt through PageHost and reads the JSON of the page's onFinish call. Download
 * cases start from downloadCall's defaults and change only the keys they vary, and their files
 * land in downloads under the activity's files folder.
 */
package m.client.library.addon.netext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.CookieManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpTransferTest {
	/** A request as the server received it. */
	static class Request {
		String method;
		Headers headers;
		String body;
	}

	private static final byte[] REPORT = "quarterly report\n".getBytes(StandardCharsets.UTF_8);

	private HttpServer server;
	/**
	 * The server's threads fill this queue and the test thread reads it: take blocks until a
	 * request arrives, and poll returns null at once when none came.
	 */
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
	private PageHost host;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port and backlog 0 takes the system default; serve reads the bound
		// port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		host = new PageHost(false);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Serves path with the status, body and header name-value pairs given; gives its URL. */
	private String serve(String path, final int status, final byte[] body, final String... headers) {
		server.createContext(path, exchange -> {
			Request request = new Request();
			request.method = exchange.getRequestMethod();
			request.headers = exchange.getRequestHeaders();
			// ISO-8859-1 maps each byte to one char, so a binary multipart body survives intact
			// for the byte checks in the upload case.
			request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			requests.add(request);
			for (int i = 0; i < headers.length; i += 2) {
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			// A length of -1 sends no body at all, as the 404 case needs; otherwise the exact
			// length is declared.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The page's download call, with the given keys set over a plain GET into "downloads". */
	private String downloadCall(String url, String... keys) throws Exception {
		// The defaults are a GET with no headers or parameters, a 5-second timeout, no overwrite
		// and no indicator.
		JSONObject call = new JSONObject().put("url", url).put("directory", "downloads").put("method", "GET")
				.put("headers", "").put("parameters", "").put("timeout", "5000").put("isOverwrite", "N")
				.put("finish", "onFinish").put("progress", "onProgress").put("useIndicator", "N");
		for (int i = 0; i < keys.length; i += 2) {
			// Keys come in name-value pairs, and a null value removes the key, which lets the
			// missing-key case build incomplete calls.
			if (keys[i + 1] == null) {
				call.remove(keys[i]);
			} else {
				call.put(keys[i], keys[i + 1]);
			}
		}
		return host.netExt.wn2NetHttpFileDownload(call.toString());
	}

	private JSONObject download(String url, String... keys) throws Exception {
		assertEquals("{\"status\":\"PROCESSING\"}", downloadCall(url, keys));
		return host.awaitCall("onFinish");
	}

	private File downloads() {
		return new File(host.activity.getFilesDir(), "downloads");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void downloadWritesTheFileAndAnswersWithItsInfo() throws Exception {
		// "headers" empty: the callbacks get no header object and still answer the page
		JSONObject finish = download(serve("/files/report.txt", 200, REPORT));

		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals(200, finish.getInt("statusCode"));
		JSONObject fileInfo = finish.getJSONObject("fileInfo");
		assertEquals("downloads/report.txt", fileInfo.getString("path"));
		assertArrayEquals(REPORT, Files.readAllBytes(new File(fileInfo.getString("source")).toPath()));
		assertTrue(fileInfo.getString("alias").startsWith("file://"));
		// Download progress has two arguments, total and read, and both are 17 at the end.
		assertTrue(host.urls().contains("javascript:onProgress(" + REPORT.length + ", " + REPORT.length + ");"));
	}

	@Test
	public void cancelRightAfterStartStopsTheDownloadAndClosesTheIndicator() throws Exception {
		String url = serve("/files/report.txt", 200, REPORT);
		// PageHost's activity holds the transfer thread the first time that thread asks for the
		// files folder off the main thread, and reached signals that it is held.
		host.activity.reached = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		host.activity.gate = gate;
		downloadCall(url, "useIndicator", "Y");
		// By now the transfer has started but sent no request, so the cancel lands before any
		// network traffic.
		assertTrue(host.activity.reached.await(5, TimeUnit.SECONDS));

		String cancel = host.netExt.wn2NetHttpFileTransCancel(new JSONObject().put("url", url).toString());
		// Releasing the gate after the cancel lets the held thread go on with the cancel already
		// made.
		gate.countDown();
		// One second of UI time lets any posted callback or dialog dismissal run before the
		// checks.
		host.runUiThread(1000);

		assertEquals("{\"status\":\"SUCCESS\"}", cancel);
		// A cancelled download is expected to call neither onProgress nor onFinish.
		assertTrue(host.urls().isEmpty());
		assertTrue(requests.isEmpty());
		Dialog indicator = ShadowDialog.getLatestDialog();
		assertFalse(indicator.isShowing());
	}

	@Test
	public void uploadSendsFieldsAndFileAndAnswersWithTheReply() throws Exception {
		String url = serve("/upload", 200, "stored".getBytes(StandardCharsets.UTF_8));
		File data = new File(host.activity.getFilesDir(), "up/data.bin");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), REPORT);
		// Headers, parameters and files are each a JSON object sent as a string; files maps a form
		// field name to a path under the files folder.
		JSONObject call = new JSONObject().put("url", url).put("headers", "{\"X-Page\":\"main\"}")
				.put("parameters", "{\"title\":\"hello\"}").put("files", "{\"file\":\"up/data.bin\"}")
				.put("timeout", "5000").put("encoding", "UTF-8").put("progress", "onProgress")
				.put("finish", "onFinish").put("isAsync", "Y").put("useIndicator", "N");

		assertEquals("{\"status\":\"PROCESSING\"}", host.netExt.wn2NetHttpFileUpload(call.toString()));
		JSONObject finish = host.awaitCall("onFinish");

		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals("stored", finish.getString("body"));
		Request request = requests.take();
		assertEquals("main", request.headers.getFirst("X-Page"));
		assertTrue(request.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
		// The title field is expected as its own part, with CRLF around the value.
		assertTrue(request.body.contains("name=\"title\"\r\n\r\nhello\r\n"));
		assertTrue(request.body.contains("filename=\"data.bin\""));
		assertTrue(request.body.contains(new String(REPORT, StandardCharsets.ISO_8859_1)));
		// The last progress is expected to report 0 remaining and 100 percent once the whole body
		// is out.
		assertTrue(host.urls().stream().anyMatch(u -> u.startsWith("javascript:onProgress(") && u.endsWith(", 0, 100);")));
	}

	@Test
	public void fileNameComesFromContentDispositionElseFromTheUrl() throws Exception {
		// The quoted filename is expected to be percent-decoded, with its slash making a
		// subfolder, despite the trailing semicolon.
		JSONObject named = download(serve("/get", 200, REPORT, "Content-Disposition", "attachment; filename=\"2026/r%20x.pdf\";"));
		// Without the header, the name is expected to be the URL's last segment, decoded, with the
		// query dropped.
		JSONObject fromUrl = download(serve("/files/", 200, REPORT) + "a%20b.txt?v=2");

		assertEquals("downloads/2026/r x.pdf", named.getJSONObject("fileInfo").getString("path"));
		assertTrue(new File(downloads(), "2026/r x.pdf").isFile());
		assertEquals("downloads/a b.txt", fromUrl.getJSONObject("fileInfo").getString("path"));
	}

	@Test
	public void nameLeavingTheDirectoryIsRefused() throws Exception {
		// A name that climbs out of downloads is expected to fail with statusCode -1; the check
		// looks two levels up, in the parent of the files folder.
		JSONObject finish = download(serve("/get", 200, REPORT, "Content-Disposition", "attachment; filename=\"../../evil.txt\""));

		assertEquals("FAIL", finish.getString("status"));
		assertEquals(-1, finish.getInt("statusCode"));
		assertFalse(new File(host.activity.getFilesDir().getParentFile(), "evil.txt").exists());
	}

	@Test
	public void unparseableUrlAnswersFail() throws Exception {
		// The raw space makes the URL unparseable, so the call is expected to fail before any
		// request reaches the server.
		JSONObject finish = download(serve("/files/", 200, REPORT) + "a b.txt");

		assertEquals("FAIL", finish.getString("status"));
		assertEquals(-1, finish.getInt("statusCode"));
		assertNull(requests.poll());
	}

	@Test
	public void overwriteYReusesTheFileAndNTakesAFreeName() throws Exception {
		String url = serve("/files/report.txt", 200, REPORT);
		downloads().mkdirs();
		Files.write(new File(downloads(), "report.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));

		// With report.txt already present, N keeps it and writes report(1).txt.
		JSONObject renamed = download(url, "isOverwrite", "N");
		assertEquals("old", read(new File(downloads(), "report.txt")));
		assertEquals("downloads/report(1).txt", renamed.getJSONObject("fileInfo").getString("path"));
		assertArrayEquals(REPORT, Files.readAllBytes(new File(downloads(), "report(1).txt").toPath()));

		// Y replaces the same file with the new bytes.
		JSONObject reused = download(url, "isOverwrite", "Y");
		assertEquals("downloads/report.txt", reused.getJSONObject("fileInfo").getString("path"));
		assertArrayEquals(REPORT, Files.readAllBytes(new File(downloads(), "report.txt").toPath()));
	}

	@Test
	public void postSendsAFormBodyOrAJsonBody() throws Exception {
		String url = serve("/report", 200, REPORT);

		// Parameters are expected to become a form body, q=x+y&n=1, with the space encoded as +.
		download(url, "method", "POST", "parameters", "{\"q\":\"x y\",\"n\":\"1\"}");
		Request form = requests.take();
		// A JSON content type, given as Content-type, is expected to make the parameters the raw
		// body and to set Accept to application/json as well.
		download(url, "method", "POST", "headers", "{\"Content-type\":\"application/json\"}", "parameters", "{\"q\":\"x y\"}");
		Request json = requests.take();

		assertEquals("POST", form.method);
		assertTrue(form.headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
		assertEquals("q=x+y&n=1", form.body);
		assertEquals("application/json", json.headers.getFirst("Content-Type"));
		assertEquals("application/json", json.headers.getFirst("Accept"));
		assertEquals("{\"q\":\"x y\"}", json.body);
	}

	@Test
	public void cookiesAreSentAndASetCookieIsKept() throws Exception {
		String url = serve("/report", 200, REPORT, "Set-Cookie", "sid=fresh; Path=/");
		// Both the WebView cookie for this host and the stored JSESSIONID variable are expected in
		// the Cookie header.
		CookieManager.getInstance().setCookie("127.0.0.1", "theme=dark");
		CommonLibUtil.setVariable("JSESSIONID", "JSESSIONID=stored", true);
		try {
			download(url);
			Request request = requests.take();

			assertTrue(request.headers.get("Cookie").contains("theme=dark"));
			assertTrue(request.headers.get("Cookie").contains("JSESSIONID=stored"));
			// The reply's Set-Cookie is expected to replace the stored variable and to reach the
			// WebView's cookie store.
			assertTrue(CommonLibUtil.getVariable("JSESSIONID", true).startsWith("sid=fresh;"));
			assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("sid=fresh"));
		} finally {
			// Clearing the variable keeps the session cookie from reaching later tests.
			CommonLibUtil.setVariable("JSESSIONID", "", true);
		}
	}

	@Test
	public void replyOtherThan200AnswersWithItsCodeAndNoFile() throws Exception {
		JSONObject finish = download(serve("/files/missing.txt", 404, new byte[0]));

		// A non-200 reply still answers SUCCESS, carrying the code and an empty fileInfo, and
		// writes no file.
		assertEquals("SUCCESS", finish.getString("status"));
		assertEquals(404, finish.getInt("statusCode"));
		assertEquals(0, finish.getJSONObject("fileInfo").length());
		assertFalse(new File(downloads(), "missing.txt").exists());
	}

	@Test
	public void callMissingAKeyAnswersFailAndStartsNothing() throws Exception {
		String url = serve("/files/report.txt", 200, REPORT);

		// A missing key fails synchronously, in the returned JSON, rather than through onFinish.
		String noIndicator = downloadCall(url, "useIndicator", null);
		String noUrlOrTimeout = downloadCall(url, "url", null, "timeout", null);
		// The pause gives any stray callback time to arrive before the check that none did.
		host.runUiThread(1000);

		assertEquals("FAIL", new JSONObject(noIndicator).getString("status"));
		assertEquals("FAIL", new JSONObject(noUrlOrTimeout).getString("status"));
		assertTrue(host.urls().isEmpty());
		assertNull(requests.poll());
	}
}
