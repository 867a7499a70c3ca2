package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Vector;

/**
 * String helpers shared by the browser: splitting, URL encoding, byte/text conversion, the
 * "__|__" record lists and URL prefixes.
 */
public final class StringUtil {
    private static final String LIST_SEPARATOR = "__|__";

    /**
     * Pieces between the separators. An empty last piece, left by a trailing separator, is
     * dropped, so "a__|__b__|__" gives two pieces.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        if (start < text.length() || parts.isEmpty()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Every occurrence of from replaced by to. */
    public static String replace(String text, String from, String to) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int index;
        while ((index = text.indexOf(from, start)) >= 0) {
            buffer.append(text.substring(start, index)).append(to);
            start = index + from.length();
        }
        return buffer.append(text.substring(start)).toString();
    }

    /** Inserts insertion into text at position. */
    public static String insert(String text, String insertion, int position) {
        return text.substring(0, position) + insertion + text.substring(position);
    }

    /** True when one of the parts occurs in text. */
    public static boolean contains(String[] parts, String text) {
        for (int i = 0; i < parts.length; i++) {
            if (text.indexOf(parts[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts item first in a list of entries each followed by "__|__", drops its older copy and the
     * "0" placeholder of an empty list, and keeps at most max entries.
     */
    public static String addLimited(String list, String item, int max) {
        StringBuffer buffer = new StringBuffer(item).append(LIST_SEPARATOR);
        String[] entries = split(list, LIST_SEPARATOR);
        int count = 1;
        for (int i = 0; i < entries.length && count < max; i++) {
            if (entries[i].length() > 0 && !entries[i].equals("0") && !entries[i].equals(item)) {
                buffer.append(entries[i]).append(LIST_SEPARATOR);
                count++;
            }
        }
        return buffer.toString();
    }

    /** UTF-8 text of the bytes. */
    public static String toText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** UTF-8 bytes of the text. */
    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of text. With keepReserved, only spaces, controls, quotes,
     * angle brackets and non-ASCII characters are encoded, so an already built query keeps its
     * '=', '&' and '$(name)' parts; without it everything but letters, digits and "-_.*" is.
     */
    public static String encode(String text, boolean keepReserved) {
        if (text == null) {
            return "";
        }
        byte[] bytes = toBytes(text);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.*".indexOf(c) >= 0
                    || (keepReserved && c > ' ' && c < 127 && "\"<>".indexOf(c) < 0);
            if (plain) {
                buffer.append((char) c);
            } else {
                buffer.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        return buffer.toString();
    }

    /** Text with each %XX turned back into its byte, the bytes read as UTF-8. */
    public static String decode(String text) {
        byte[] bytes = toBytes(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int high = bytes[i] == '%' && i + 2 < bytes.length ? Character.digit((char) bytes[i + 1], 16) : -1;
            int low = high < 0 ? -1 : Character.digit((char) bytes[i + 2], 16);
            if (low < 0) {
                out.write(bytes[i]);
            } else {
                out.write(high * 16 + low);
                i += 2;
            }
        }
        return toText(out.toByteArray());
    }

    /** Bytes of Base64 text, line breaks allowed. */
    public static byte[] decodeBytes(byte[] base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /** Scheme and host with a closing '/': the prefix for links that start with '/'. */
    public static String getRoot(String url) {
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int slash = url.indexOf('/', hostStart);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    /** The URL up to its last '/': the prefix for other relative links. */
    public static String getBase(String url) {
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int slash = url.lastIndexOf('/');
        return slash < hostStart ? url + "/" : url.substring(0, slash + 1);
    }
}
