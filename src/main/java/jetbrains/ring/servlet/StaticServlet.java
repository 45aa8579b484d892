/*
 * Serves files that exist in the web application and answers every other path with a configured
 * index page, so client-side routes load that page. init reads the init parameters, resolves the
 * welcome page (failing startup if it is absent) and builds the IndexFileHolder. For each request,
 * lookup resolves the path once into a LookupResult and stores it on the request, so
 * getLastModified and doGet or doHead share the same result.
 */
package jetbrains.ring.servlet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.IndexFileHolder;
import jetbrains.ring.servlet.util.ServletUtil;

public class StaticServlet extends HttpServlet {
	public static final String WELCOME_PAGE_PARAM = "welcomePage";
	public static final String REPLACE_PATTERN_PARAM = "replacePattern";
	public static final String CONTEXT_TAG_PARAM = "contextTag";
	public static final String CACHE_CONTROL_PARAM = "cacheControl";
	public static final String CACHE_WELCOME_PAGE_PARAM = "cacheWelcome";
	public static final String WELCOME_CACHE_CONTROL_PARAM = "welcomeCacheControl";

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private String cacheControl = null;
	
	private IndexFileHolder indexFileHolder;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Required; a missing welcomePage fails init with a ServletException.
		final String welcomePagePath = getInitParam(WELCOME_PAGE_PARAM, true);
		final String replacePattern = getInitParam(REPLACE_PATTERN_PARAM, null);
		final String contextTag = getInitParam(CONTEXT_TAG_PARAM, false, "context");
		// Boolean.valueOf(null) is false, so caching is on only for a value of "true" in any
		// letter case.
		Boolean cacheIndexPage = Boolean.valueOf(getInitParam(CACHE_WELCOME_PAGE_PARAM, false));

		this.cacheControl = getInitParam(CACHE_CONTROL_PARAM, false, "max-age=31536000");
		// This has a default, so it is never null here and the branch below always enables
		// cacheIndexPage.
		String welcomeCacheControl = getInitParam(WELCOME_CACHE_CONTROL_PARAM, false, "no-cache, no-store, no-transform, must-revalidate");
		
		if (welcomeCacheControl != null ) {
			cacheIndexPage = true;
		}
		
		
		URL welcomePage = getWelcomePageUrl(welcomePagePath);
		
		if( welcomePage == null ) {
			throw new ServletException("Welcome page is not found in path: " + welcomePagePath);
		}
		
		// If caching is on, the welcome page gets welcomeCacheControl, or the general cacheControl
		// when that is null; otherwise it gets null.
		indexFileHolder = createIndexFileHolder(welcomePage, replacePattern, contextTag, cacheIndexPage ? (welcomeCacheControl == null) ? cacheControl: welcomeCacheControl : null );
	}

	protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
		return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
	}

	protected URL getWelcomePageUrl(String welcomePagePath) throws ServletException {
		try {
			// getResource returns null when nothing exists at the path, which init turns into an
			// exception.
			return getServletContext().getResource(welcomePagePath);
		} catch (MalformedURLException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Only a missing parameter counts as absent; an empty string is returned unchanged.
	 */
	private String getInitParam(String paramName, boolean required, String defaultValue) throws ServletException {
		final String parameter = getServletConfig().getInitParameter(paramName);
		if (parameter == null) {
			if (required) {
				throw new ServletException("Servlet init parameter '" + paramName + "' is required");
			} else {
				return defaultValue;
			}
		} else {
			return parameter;
		}

	}

	private String getInitParam(String paramName, boolean required) throws ServletException {
		return getInitParam(paramName, required, null);
	}

	private String getInitParam(String paramName, String defaultValue) throws ServletException {
		return getInitParam(paramName, false, defaultValue);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		lookup(req).service(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doGet(req, resp);
	}

	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// Resource.service checks for HEAD itself and skips the body.
		lookup(req).service(req, resp);
	}

	@Override
	protected long getLastModified(HttpServletRequest req) {
		// The container calls this before doGet, so caching the lookup on the request avoids
		// resolving the path twice.
		return lookup(req).getLastModified();
	}
	
	protected LookupResult lookup(HttpServletRequest req) {
		LookupResult r = (LookupResult) req.getAttribute(LOOKUP_RESULT_ATTRIBUTE);
		if ( r == null ) {
			r = lookupNoCache(req);
			req.setAttribute(LOOKUP_RESULT_ATTRIBUTE, r);
		}
		return r;
	}
	
	private static final String LOOKUP_RESULT_ATTRIBUTE = "lookupResult";

	
	protected LookupResult lookupNoCache(HttpServletRequest req) {
		final String path = ServletUtil.getPath(req);
		
		if ( ServletUtil.isForbidden(path) ) {
			return LookupResult.FORBIDDEN;
		}
		
		// Only paths without a trailing slash whose last segment has a dot and whose real path
		// exists are served as files; e.g. "/css/a.css" qualifies, "/users/42" falls through to
		// the index page.
		if (!path.endsWith("/") && isFile(path) && getFile(path) != null && getFile(path).exists()) {
			final URL url;
			try {
				url = getServletContext().getResource(path);
				if (url == null) {
					return LookupResult.NOT_FOUND;
				}
			} catch (MalformedURLException e) {
				return LookupResult.BAD_REQUEST;
			}

			final File file = getFile(path);
			// An existing directory with a dotted name, such as "/v1.2", gets 404 instead of the
			// index page.
			if (file == null || !file.isFile()) {
				return LookupResult.NOT_FOUND;
			}
			return new LookupResult.FileResource(url, file, getMimeType(path), cacheControl);
		}
		
		// otherwise serve the index page

		try {
			return indexFileHolder.getIndexResource(req);
		} catch (Exception e) {
			// Any failure while building the index page becomes a 500 response.
			return LookupResult.INTERNAL_SERVER_ERROR;
		}
	}
	

	private boolean isFile(String path) {
		// A dot at index 0 or no dot means not a file; e.g. "/a.b/c" has its dot at 2 and last
		// slash at 4, so it is not a file.
		final int dotIndex = path.lastIndexOf(".");
		if (dotIndex <= 0)
			return false;
		final int p = path.lastIndexOf("/");
		return dotIndex > p;
	}

	private File getFile(String path) {
		final String realpath = getServletContext().getRealPath(path);
		return (realpath != null) ? new File(realpath) : null;
	}

	protected String getMimeType(String path) {
		final String mimeType = getServletContext().getMimeType(path);
		// Unknown extensions are served as application/octet-stream.
		return (mimeType == null) ? DEFAULT_MIME_TYPE : mimeType;
	}

}
