/*
 * Rewrites absolute links inside marked regions of text so they start with a context path. A
 * region is delimited by the comments "<!-- name -->" and "<!-- endname -->". replaceAll installs
 * a new builder and calls replace. replace copies text outside regions unchanged and passes each
 * region's inner text to replaceTagContent, which subclasses can override.
 */
package jetbrains.ring.servlet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextReplacer {
  /**
   * Group 2 runs up to and including the quote that opens a src, href or content value, and group
   * 4 is a value beginning with "/" through its closing quote. With context "/ctx", the text <a
   * href="/x"> becomes <a href="/ctx/x">.
   */
  public static final Pattern LINK_BEGIN_PATTERN = Pattern.compile("((.+?(src|href|content)=[\"'])(/[^\"']*?[\"']))", Pattern.CASE_INSENSITIVE);

  static final String COMMENT_TAG_START = "<!-- ";
  static final String COMMENT_TAG_END = " -->";

  private final String startTag;
  private final String endTag;
  private final String contextPath;

  private StringBuilder builder;

  public ContextReplacer(String tagName, String contextPath) {
    this.contextPath = contextPath;
    // For tag name "app" the markers are "<!-- app -->" and "<!-- endapp -->".
    this.startTag = COMMENT_TAG_START + tagName + COMMENT_TAG_END;
    this.endTag = COMMENT_TAG_START + "end" + tagName + COMMENT_TAG_END;
  }

  public void setBuilder(StringBuilder builder) {
    this.builder = builder;
  }

  private void replace(String content) {
    // Null or empty content appends nothing, so replaceAll returns "".
    if (content == null) return;
    int length = content.length();
    if (length == 0) return;

    int idx = 0;
    // idx is the first character not yet copied, and the next start marker is searched from there.
    for (int start = content.indexOf(startTag); start >= 0; start = content.indexOf(startTag, idx)) {
      // A missing end marker gives -1, and an end marker placed before the start marker also lands
      // below start, so both throw.
      int end = content.indexOf(endTag, idx);
      if (end < start) {
        throw new RuntimeException("Invalid context tag at index: "
                + "[" + start + ":" + end + "] "
                + "Parsed: " + content.substring(0, start));
      }
      builder.append(content.substring(idx, start));
      String tagContent = content.substring(start + startTag.length(), end);
      builder.append(replaceTagContent(tagContent));
      // Skips past the end marker so its text is never copied.
      idx = end + endTag.length();
    }

    // Copies the tail after the last region, or the whole content when no start marker occurs.
    builder.append(content.substring(idx, length));
  }

  /**
   * Replace all original content tags occurrence at specified content
   *
   * @param content original content
   * @return rewritten content
   */
  public String replaceAll(String content) {
    StringBuilder stringBuilder = new StringBuilder();
    setBuilder(stringBuilder);
    replace(content);
    return stringBuilder.toString();
  }

  protected String replaceTagContent(String content) {
    Matcher m = LINK_BEGIN_PATTERN.matcher(content);
    StringBuffer buffer = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(buffer, "$2" + contextPath + "$4");
    }
    m.appendTail(buffer);
    return buffer.toString();
  }
}
