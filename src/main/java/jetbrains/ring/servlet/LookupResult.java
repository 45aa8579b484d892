/*
 * Maps each request outcome to an object that writes the HTTP response itself: either an error
 * status or a resource body. Callers invoke service, which for resources sets status, content
 * type, optional Cache-Control and length first, then writes the body through respondGet and copy
 * unless the method is HEAD. getLastModified supplies the timestamp the servlet uses for
 * conditional requests. Resources come from a URL stream, from a file (written asynchronously when
 * the request allows it), or from an index page read once, rewritten with the context path and
 * held as UTF-8 bytes.
 */
package jetbrains.ring.servlet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.AsyncStreamWriteListener;
import jetbrains.ring.servlet.util.ContextReplacer;

public interface LookupResult {
	/**
	 * Shared constants reused by every request; they carry no per-request state, so returning the
	 * same instance is fine.
	 */
	public static final Error FORBIDDEN = new Error(HttpServletResponse.SC_FORBIDDEN, "Forbidden");
	public static final Error BAD_REQUEST = new Error(HttpServletResponse.SC_BAD_REQUEST, "Malformed path");
	public static final Error NOT_FOUND = new Error(HttpServletResponse.SC_NOT_FOUND, "Not found");
	public static final Error INTERNAL_SERVER_ERROR = new Error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");

	void service(HttpServletRequest req, HttpServletResponse resp) throws IOException;
	
	long getLastModified();
	
	class Error implements LookupResult {

		protected final int statusCode;
		protected final String message;

		public Error(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		@Override
		public long getLastModified() {
			// A negative value tells HttpServlet the modification time is unknown, so error
			// responses are never answered with 304.
			return -1;
		}

		@Override
		public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// sendError commits the response, so nothing may be written after this call.
			resp.sendError(statusCode, message);
		}

	}

	abstract class Resource implements LookupResult {
		/**
		 * 4096 elements, used by both the byte and the char copy loops.
		 */
		public static final int DEFAULT_BUFFER_SIZE = 4 * 1024;
		public static final String CACHE_CONTROL_HEADER = "Cache-Control";
				
		protected final long lastModified;
		protected final String mimeType;
		/**
		 * Optional and settable after construction; null means no Cache-Control header is sent.
		 */
		protected String cacheControl;

		public Resource(long lastModified, String mimeType) {
			this.lastModified = lastModified;
			this.mimeType = mimeType;
		}
		
		public void setCacheControl(String cacheControl) {
			this.cacheControl = cacheControl;
		}
		
		public long getLastModified() {
			return lastModified;
		}

		/**
		 * Headers must be set before respondGet writes any body bytes, because the first flush
		 * commits them.
		 */
		private void setHeaders(HttpServletResponse resp) throws IOException {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType(mimeType);
			
			if (cacheControl != null) {
				resp.setHeader(CACHE_CONTROL_HEADER, cacheControl);
			}

			final long len = getContentLength();
			// A negative length, such as the -1 from the short StaticResource constructor, means
			// unknown, so no Content-Length header is set.
			if (len >= 0) {
				resp.setContentLengthLong(len);
			}
		}

		protected abstract long getContentLength() throws IOException;

		protected void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			final OutputStream os = resp.getOutputStream();
			// Closing in finally ends the response even when copy throws.
			try {
				copy(os);
			} finally {
				os.close();
			}
		}

		protected abstract void copy(OutputStream out) throws IOException;

		@Override
		public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			setHeaders(resp);
			// HEAD gets the same headers, including Content-Length, but no body; the method name
			// is compared case-insensitively.
			if (!req.getMethod().equalsIgnoreCase("HEAD")) {
				respondGet(req, resp);
			}
		}

		protected static void copy(OutputStream os, InputStream is) throws IOException {
			final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			int n = 0;
			// read returns -1 only at end of stream; neither stream is closed here, so the caller
			// owns both.
			while (-1 != (n = is.read(buffer))) {
				os.write(buffer, 0, n);
			}
		}
	}

	class StaticResource extends Resource {
		protected final URL url;
		protected final long contentLength;

		public StaticResource(URL url, long lastModified, String mimeType, long contentLength, String cacheControl) {
			super(lastModified, mimeType);
			this.url = url;
			this.contentLength = contentLength;
			setCacheControl(cacheControl);
		}

		public StaticResource(URL url, String mimeType, String cacheControl) {
			// Both unknowns are -1, so getLastModified reports unknown and no Content-Length is
			// sent.
			this(url, -1, mimeType, -1, cacheControl);
		}

		@Override
		protected long getContentLength() throws IOException {
			return contentLength;
		}

		@Override
		protected void copy(OutputStream out) throws IOException {
			final InputStream is = url.openStream();
			try {
				copy(out, is);
			} finally {
				is.close();
			}
		}
	}

	class FileResource extends Resource {
		protected final URL url;
		protected final File file;
		protected final long contentLength;

		public FileResource(URL url, File file, String mimeType, String cacheControl) {
			// Timestamp and length are taken once at construction; File returns 0 for both when
			// the file does not exist.
			super(file.lastModified(), mimeType);
			this.url = url;
			this.file = file;
			this.contentLength = file.length();
			
			setCacheControl(cacheControl);
		}

		@Override
		protected long getContentLength() throws IOException {
			return contentLength;
		}

		@Override
		protected void respondGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// With async support the file is handed to the write listener together with the async
			// context; otherwise the body is read synchronously through url, not file.
			if (req.isAsyncSupported()) {
				final ServletOutputStream out = resp.getOutputStream();
				final AsyncContext async = req.startAsync();
				out.setWriteListener(new AsyncStreamWriteListener(async, out, new FileInputStream(file)));
			} else {
				super.respondGet(req, resp);
			}
		}

		@Override
		protected void copy(OutputStream out) throws IOException {
			try (InputStream is = url.openStream()) {
				copy(out, is);
			}
		}
	}

	class IndexResource extends Resource {
		private static final Charset UTF_CHARSET = Charset.forName("UTF-8");
		/**
		 * Class-load time truncated to whole seconds, e.g. 1700000001234 becomes 1700000001000,
		 * matching the second precision of HTTP date headers.
		 */
		private static final long LAST_MODIFIED = System.currentTimeMillis() / 1000 * 1000;
		
		protected final URL url;
		protected final String replacePattern;
		protected final String contextTag;
		protected final byte[] content;		

		public IndexResource(URL url, String replacePattern, String contextTag, String contextPath) throws IOException {
			this(url, LAST_MODIFIED, replacePattern, contextTag, contextPath);
		}

		public IndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) throws IOException {
			// Any negative lastModified falls back to the class-load timestamp.
			super(lastModified >= 0 ? lastModified : LAST_MODIFIED, "text/html");
			this.url = url;
			this.replacePattern = replacePattern;
			this.contextTag = contextTag;
			
			// Cache content
			this.content = loadFileAndPreprocess(contextPath).getBytes(UTF_CHARSET);
		}

		@Override
		protected long getContentLength() throws IOException {
			// Length of the UTF-8 bytes, which differs from the character count for non-ASCII
			// text.
			return content.length;
		}

		@Override
		protected void copy(OutputStream out) throws IOException {
			// Closing this wrapper flushes the buffer and also closes the response stream
			// underneath.
			out = new BufferedOutputStream(out, DEFAULT_BUFFER_SIZE);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		}
		
		/**
		 * Reads the whole page as UTF-8, applies the literal replacement first and the context tag
		 * rewrite second, so the tag rewrite sees already substituted text; the hook's result is
		 * what gets cached.
		 */
		protected String loadFileAndPreprocess(String contextPath) throws IOException {
			final InputStream iStream = url.openStream();
			
			try {
				final StringWriter writer = new StringWriter(DEFAULT_BUFFER_SIZE);
				
				String indexPageContent = null;
				try {
					copy(writer, new InputStreamReader(iStream, UTF_CHARSET));
					indexPageContent = writer.toString();
				} finally {
					writer.close();
				}
				
				// Replace pattern in index page content
				if ( replacePattern != null ) {
				 	// String.replace substitutes every literal occurrence, not a regular
				 	// expression; e.g. pattern "%CTX%" with contextPath "/app" turns
				 	// "%CTX%/main.js" into "/app/main.js".
				 	indexPageContent = indexPageContent.replace(replacePattern, contextPath);
				}
				
				if( contextTag != null ) {
					ContextReplacer r = new ContextReplacer(contextTag, contextPath);
					indexPageContent = r.replaceAll(indexPageContent);
				}
				
				return posprocessIndexPageContent(indexPageContent);
			} finally {
				iStream.close();
			}
		}
		
		/**
		 * Hook for postprocessing the index page content.
		 * Called once when the content is loaded.
		 */
		protected String posprocessIndexPageContent(String indexPageContent) {
			// The default returns the content unchanged; subclasses may override it to alter the
			// cached page.
			return indexPageContent;
		}
		
		protected static void copy(Writer writer, Reader reader) throws IOException {
			final char[] buffer = new char[DEFAULT_BUFFER_SIZE];
			int n = 0;
			// Character version of the byte copy loop; it also leaves both ends open.
			while (-1 != (n = reader.read(buffer))) {
				writer.write(buffer, 0, n);
			}
		}

	}
}
