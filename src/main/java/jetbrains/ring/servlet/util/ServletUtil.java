package jetbrains.ring.servlet.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
  /**
   * @return the request's path inside the web app: the servlet path followed by the path info
   */
  public static String getPath(HttpServletRequest request) {
    final String pathInfo = request.getPathInfo();
    return pathInfo == null ? request.getServletPath() : request.getServletPath() + pathInfo;
  }

  /**
   * @return true for a path in the web app's protected folders, /WEB-INF and /META-INF
   */
  public static boolean isForbidden(String path) {
    // Appending "/" lets the folder itself match as well as its children, while "/WEB-INFO" does
    // not; the ROOT locale keeps "/meta-inf" matching under any default locale.
    final String folder = path.toUpperCase(Locale.ROOT) + "/";
    return folder.startsWith("/WEB-INF/") || folder.startsWith("/META-INF/");
  }

  /**
   * @return the base path of the servlet: the context path followed by the servlet path
   */
  public static String getServletPath(HttpServletRequest request) {
    return request.getContextPath() + request.getServletPath();
  }
}
