/*
 * Pairs an HttpRequest with one extra name and value and builds the query string for them. It also
 * holds a static helper that wraps text greedily into lines by character width.
 */
package unnamed;

import java.util.Vector;

public class FormField {
    private HttpRequest request = null;
    private String value = null;
    private String name = null;

    private FormField() {
    }

    FormField(HttpRequest request, String value, String name) {
        super();
        this.request = null;
        this.value = null;
        this.name = null;
        this.request = request;
        this.value = value;
        this.name = name;
    }

    /**
     * The extra pair is URL-encoded and appended after the request's own query only when the name
     * is non-empty.
     */
    final String toUrl() {
        StringBuffer buffer = new StringBuffer(request.buildQuery());
        if (name != null && name.length() > 0) {
            buffer.append('&')
                    .append(name)
                    .append('=')
                    .append(StringUtil.encode(value, false));
        }

        return buffer.toString();
    }

    final String getUrl() {
        return request.url;
    }

    final String getMethod() {
        return request.method;
    }

    /**
     * Breaks text greedily by character widths, filling the given vector or a new one. Example:
     * with each width 4 and maxWidth 10, abcd splits into ab and cd, because 8 plus 4 exceeds 10.
     * A character wider than maxWidth still gets its own line, empty text adds one empty string,
     * and reaching maxLines returns without the rest.
     */
    public static Vector wrapText(Vector lines, String text, int maxWidth, int maxLines) {
        Vector result;
        if (lines == null) {
            result = new Vector();
        } else {
            result = lines;
        }

        int width = 0;
        int start = 0;
        int count = 0;

        for (int index = 0; index < text.length(); index++) {
            count++;
            width += BrowserCanvas.charWidth(text.charAt(index));
            if (index + 1 < text.length()
                    && width + BrowserCanvas.charWidth(text.charAt(index + 1))
                            > maxWidth) {
                result.addElement(text.substring(start, index + 1));
                start = index + 1;
                width = 0;
                if (maxLines != -1 && result.size() >= maxLines) {
                    return result;
                }
            }
        }

        result.addElement(text.substring(start, count));
        return result;
    }
}
