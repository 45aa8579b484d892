/*
 * Builds and caches one IndexResource per servlet path. Each resource is built from the same URL,
 * and the path serves as its context path. All resources share one last-modified time, taken when
 * the class is loaded, plus the configured cache-control value. Concurrent first requests for a
 * path may each build a resource, but putIfAbsent makes every caller get the one stored first.
 * Subclasses can override createIndexResource and getLastModified.
 */
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult;

public class IndexFileHolder {
  /**
   * Captured once at class initialization and unchanged afterwards.
   */
  private static final long LAST_MODIFIED = System.currentTimeMillis();

  private final URL url;
  private final String replacePattern;
  private final String contextTag;
  private final String cacheControl;

  private final ConcurrentHashMap<String, LookupResult.IndexResource> path2index = new ConcurrentHashMap<String, LookupResult.IndexResource>(1);

  public IndexFileHolder(URL url, String replacePattern, String contextTag, String cacheControl) {
    this.url = url;
    this.replacePattern = replacePattern;
    this.contextTag = contextTag;
    this.cacheControl = cacheControl;
  }

  public LookupResult.IndexResource getIndexResource(HttpServletRequest request) throws IOException {
    // The cache key is the servlet path, so each distinct path gets its own rewritten copy.
    return getIndexResource(ServletUtil.getServletPath(request));
  }

  /**
   * Find in the cache or create new index file content
   *
   * @param path request path
   * @return index file content
   * @throws IOException if the index resource cannot be created
   */
  protected LookupResult.IndexResource getIndexResource(String path) throws IOException {
    // Read before the lookup but used only when a resource has to be built.
    long lastModified = getLastModified();
    LookupResult.IndexResource resource = path2index.get(path);
    if (resource == null) {
      LookupResult.IndexResource res = createIndexResource(url, lastModified, replacePattern, contextTag, path);
      // Cache-control is set before the resource is put into the map, so callers that read it from
      // the map get it with the value already set.
      res.setCacheControl(cacheControl);
      resource = path2index.putIfAbsent(path, res);
      // A non-null result means another thread stored first, so its resource is returned and this
      // one is discarded.
      resource = resource != null ? resource : res;
    }

    return resource;
  }

  protected LookupResult.IndexResource createIndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) throws IOException {
    return new LookupResult.IndexResource(url, lastModified, replacePattern, contextTag, contextPath);
  }

  protected long getLastModified() {
    return LAST_MODIFIED;
  }
}
