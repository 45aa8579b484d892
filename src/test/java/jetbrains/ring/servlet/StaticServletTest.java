/*
 * Integration tests that run StaticServlet in an embedded Jetty server on a loopback port, under
 * the context path /ring, and check its answers over real HTTP connections. A class-level
 * temporary folder holds a generated web app with a large random script, a directory and a welcome
 * page; other tests serve the "example" folder, resolved against the working directory. Each
 * server goes through start, which records it so that stopServers stops it after the test, and
 * request and body open a connection and read the whole answer.
 */
package jetbrains.ring.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticServletTest {
	private static final String EXAMPLE = "example";
	private static final String PATTERN = "%CONTEXT_PATH%";

	@ClassRule
	public static final TemporaryFolder WEB_APP = new TemporaryFolder();
	private static byte[] largeFile;

	private final List<Server> servers = new ArrayList<>();

	@BeforeClass
	public static void writeWebApp() throws IOException {
		final Path root = WEB_APP.getRoot().toPath();
		// 400 KiB is far beyond the 8192-byte send buffer set in start, so the servlet cannot
		// write the file at once. The fixed seed makes the bytes the same on every run.
		largeFile = new byte[400 * 1024];
		new Random(1).nextBytes(largeFile);
		Files.write(root.resolve("large.js"), largeFile);
		// Requested in errorsAnswerTheirStatus, where a directory must answer 404 rather than be
		// served or fall back to the welcome page.
		Files.createDirectory(root.resolve("lib.d"));
		Files.write(root.resolve("broken.html"), "<!-- context --><a href=\"/a\">".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void stopServers() throws Exception {
		// start records a server before starting it, so a server whose start threw is stopped here
		// too.
		for (Server server : servers) {
			server.stop();
		}
	}

	@Test
	public void getFileAsyncAndBlocking() throws Exception {
		for (boolean async : new boolean[] { true, false }) {
			final String base = start(WEB_APP.getRoot().getPath(), async, StaticServlet.WELCOME_PAGE_PARAM, "/broken.html");
			// twice on one kept-alive connection: the second waits unless the first response completed
			for (int i = 0; i < 2; i++) {
				final HttpURLConnection c = request("GET", base + "/large.js");
				assertEquals(200, c.getResponseCode());
				assertEquals("application/javascript", c.getContentType());
				assertEquals(largeFile.length, c.getContentLengthLong());
				assertEquals("max-age=31536000", c.getHeaderField("Cache-Control"));
				assertArrayEquals(largeFile, body(c));
				// The real path is compared because the links in /proc/self/fd point to resolved
				// paths, and the temporary folder may lie behind a symbolic link.
				assertClosedSoon(WEB_APP.getRoot().toPath().resolve("large.js").toRealPath());
			}
		}
	}

	@Test
	public void headAnswersHeadersAlone() throws Exception {
		final HttpURLConnection c = request("HEAD", startExample() + "/assets/app.css");
		assertEquals(200, c.getResponseCode());
		assertEquals("text/css", c.getContentType());
		assertEquals(Files.size(Paths.get(EXAMPLE, "assets", "app.css")), c.getContentLengthLong());
		assertEquals("max-age=31536000", c.getHeaderField("Cache-Control"));
		assertEquals(0, body(c).length);
	}

	@Test
	public void otherPathsAnswerRewrittenWelcomePage() throws Exception {
		final String base = startExample();
		// A missing file such as /missing.js also gets the welcome page instead of a 404.
		for (String path : new String[] { "/", "/some/route", "/missing.js" }) {
			final HttpURLConnection c = request("GET", base + path);
			assertEquals(200, c.getResponseCode());
			assertEquals("no-cache, no-store, no-transform, must-revalidate", c.getHeaderField("Cache-Control"));
			final String page = new String(body(c), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<base href=\"/ring/\">"));
			assertTrue(page, page.contains("href=\"/ring/assets/app.css\""));
			assertTrue(page, page.contains("href=\"/favicon.ico\""));
		}
		final HttpURLConnection conditional = request("GET", base + "/");
		// HTTP dates carry whole seconds, so adding 1000 ms puts If-Modified-Since after the
		// page's Last-Modified, and the page must answer 304.
		conditional.setIfModifiedSince(request("HEAD", base + "/").getLastModified() + 1000);
		assertEquals(304, conditional.getResponseCode());
	}

	@Test
	public void errorsAnswerTheirStatus() throws Exception {
		final String example = startExample();
		assertEquals(403, request("GET", example + "/WEB-INF/web.xml").getResponseCode());
		// The lower-case folder name is still refused, because isForbidden upper-cases the path
		// before comparing.
		assertEquals(403, request("GET", example + "/meta-inf/MANIFEST.MF").getResponseCode());
		final String webApp = start(WEB_APP.getRoot().getPath(), true, StaticServlet.WELCOME_PAGE_PARAM, "/broken.html");
		assertEquals(404, request("GET", webApp + "/lib.d").getResponseCode());
		assertEquals(500, request("GET", webApp + "/route").getResponseCode());
	}

	@Test
	public void initFailsWithoutWelcomePage() throws Exception {
		// Started with no init parameters at all.
		assertInitFails("Servlet init parameter 'welcomePage' is required");
		assertInitFails("Welcome page is not found in path: /none.html", StaticServlet.WELCOME_PAGE_PARAM, "/none.html");
	}

	private void assertInitFails(String message, String... initParams) throws Exception {
		try {
			start(EXAMPLE, true, initParams);
			fail("init did not fail");
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private String startExample() throws Exception {
		return start(EXAMPLE, true, StaticServlet.WELCOME_PAGE_PARAM, "/index.html", StaticServlet.REPLACE_PATTERN_PARAM, PATTERN);
	}

	private String start(String resourceBase, boolean asyncSupported, String... initParams) throws Exception {
		final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		servers.add(server);
		final ServletContextHandler context = new ServletContextHandler(server, "/ring");
		context.setResourceBase(resourceBase);
		final ServletHolder holder = context.addServlet(StaticServlet.class, "/*");
		holder.setAsyncSupported(asyncSupported);
		// With an init order, the servlet's init runs inside server.start, so its ServletException
		// reaches assertInitFails.
		holder.setInitOrder(1);
		// The parameters come as name, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		final ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		// a small socket buffer, so that the async listener has to wait for the output
		connector.setAcceptedSendBufferSize(8192);
		server.start();
		// The server was bound to port 0, so the port it actually got is read back from the
		// connector.
		return "http://127.0.0.1:" + connector.getLocalPort() + "/ring";
	}

	// the server must release the file once it is sent: no handle of this process (Linux) may stay on it
	private static void assertClosedSoon(Path file) throws Exception {
		// Polls every 100 ms and gives up after 51 checks, about five seconds.
		for (int tries = 0; ; tries++) {
			boolean open = false;
			try (DirectoryStream<Path> handles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
				for (Path handle : handles) {
					try {
						// A handle can close between listing the directory and reading its link,
						// so that failure is ignored.
						open |= Files.readSymbolicLink(handle).equals(file);
					} catch (IOException closedMeanwhile) {
					}
				}
			}
			if (!open) {
				return;
			}
			assertTrue(file + " is left open", tries < 50);
			Thread.sleep(100);
		}
	}

	private static HttpURLConnection request(String method, String url) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// A response that stalls fails the test after five seconds instead of hanging it.
		c.setReadTimeout(5000);
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// Reuses the servlet's own copy helper to drain the stream.
			LookupResult.Resource.copy(out, in);
		}
		return out.toByteArray();
	}
}
