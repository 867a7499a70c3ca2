/*
 * Keeps cookies as a table from domain to a name-to-value table, in one instance that is created
 * lazily and loaded from the record store sscookie. captureCookies scans response headers and
 * passes cookie headers to parseSetCookie, which picks the domain and stores each pair through
 * putCookie. applyCookies joins the pairs of every domain matching the request host into one
 * Cookie header. Both entry points put the instance in SSC.browser.session and do nothing while
 * BrowserCanvas.cookiesOn is false. save writes the table back, and reset makes the next use
 * reload it.
 */
package unnamed;

import com.jalrenex.SSC;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class CookieStore {
    private static CookieStore instance = null;
    private final Hashtable cookies = new Hashtable();

    /**
     * Loads one record per domain. A store that cannot be opened leaves the table empty, and a
     * failure while reading keeps the domains loaded so far. Example: the record d__|__n_|||_v
     * gives domain d with cookie n=v, and pieces that do not split into exactly two parts are
     * dropped.
     */
    private CookieStore() {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore("sscookie", true, 1, true);
        } catch (Exception e) {
            return;
        }

        try {
            records = store.enumerateRecords(null, null, true);
            while (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                Hashtable domainCookies = new Hashtable();
                // record layout: domain, then "__|__" separated name "_|||_" value pairs
                String[] parts = StringUtil.split(new String(record), "__|__");

                for (int i = 1; i < parts.length; ++i) {
                    String[] pair;
                    if ((pair = StringUtil.split(parts[i], "_|||_")).length == 2) {
                        domainCookies.put(pair[0], pair[1]);
                    }
                }
                this.cookies.put(parts[0], domainCookies);
            }
        } catch (Exception e) {
        } finally {
            if (records != null) {
                records.destroy();
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Built on first use, which is when the record store is read.
     */
    private static synchronized CookieStore getInstance() {
        return instance == null ? (instance = new CookieStore()) : instance;
    }

    /**
     * The next getInstance reads the stored records again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Does nothing once reset has cleared the shared instance. Deleting and reopening the store
     * replaces every earlier record, and domains with no cookies are not written.
     */
    public final synchronized void save() {
        if (instance != null) {
            RecordStore store = null;

            try {
                RecordStore.deleteRecordStore("sscookie");
                store = RecordStore.openRecordStore("sscookie", true, 1, true);
                // keys() and elements() of an unchanged Hashtable walk it in the same order, so
                // each domain lines up with its table.
                Enumeration tables = this.cookies.elements();
                Enumeration domains = this.cookies.keys();

                while (domains.hasMoreElements()) {
                    StringBuffer buffer = new StringBuffer();
                    String domain = (String) domains.nextElement();
                    Hashtable domainCookies = (Hashtable) tables.nextElement();
                    buffer.append(domain);
                    Enumeration values = domainCookies.elements();
                    if (!domainCookies.isEmpty()) {
                        Enumeration names = domainCookies.keys();
                        while (names.hasMoreElements()) {
                            String name = (String) names.nextElement();
                            String value = (String) values.nextElement();
                            buffer.append("__|__").append(name).append("_|||_").append(value);
                        }

                        byte[] bytes = buffer.toString().getBytes();
                        store.addRecord(bytes, 0, bytes.length);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * The domain attribute is read from the lowercased header up to the next ';'. Without one, the
     * request host is used, and a domain that does not match the host drops the whole header.
     * Example: host m.a.b with header id=7; Domain=.a.b stores id=7 under .a.b.
     */
    private synchronized void parseSetCookie(String host, String header) {
        String domain = "";
        String domainKey = "domain=";
        String lowerHeader;
        int index;
        if ((index = (lowerHeader = header.toLowerCase()).indexOf(domainKey)) >= 0) {
            index += domainKey.length();
            int end;
            if ((end = lowerHeader.indexOf(";", index)) > 0) {
                domain = lowerHeader.substring(index, end);
            } else {
                domain = lowerHeader.substring(index, lowerHeader.length());
            }
        }

        if (domain.length() == 0) {
            domain = host;
        } else if (!domainMatches(host, domain)) {
            return;
        }

        String[] attributes = StringUtil.split(header, ";");
        header.indexOf(59);

        // Names and values keep their case. Attributes without '=', such as a bare secure flag,
        // fail the '=' test, and '=' must be neither the first nor the last character.
        for (int i = 0; i < attributes.length; ++i) {
            String attribute;
            String lowerAttribute = (attribute = attributes[i].trim()).toLowerCase();
            if (!lowerAttribute.startsWith("expires")
                    && !lowerAttribute.startsWith("path=")
                    && !lowerAttribute.startsWith("domain=")
                    && !lowerAttribute.startsWith("max-age=")
                    && !lowerAttribute.startsWith("secure=")
                    && (index = attribute.indexOf('=')) > 0
                    && index < attribute.length() - 1) {
                this.putCookie(domain, attribute.substring(0, index), attribute.substring(index + 1));
            }
        }
    }

    /**
     * Empty names or values are ignored, and a repeated name replaces the earlier value for that
     * domain.
     */
    private synchronized void putCookie(String domain, String name, String value) {
        if (name.length() > 0 && value.length() > 0) {
            Hashtable domainCookies = (Hashtable) this.cookies.get(domain);
            if (domainCookies == null) {
                domainCookies = new Hashtable();
                this.cookies.put(domain, domainCookies);
            }

            domainCookies.put(name, value);
        }
    }

    /**
     * Sends the cookies of every domain that matches the host as one Cookie header joined by ';'.
     * No header is set when there are none, or when cookies are off in settings (cookiesOn).
     */
    public static synchronized void applyCookies(HttpConnection connection) throws IOException {
        if (!BrowserCanvas.cookiesOn) {
            return;
        }

        StringBuffer buffer = new StringBuffer();
        // getInstance loads the stored cookies on first use. The instance is kept in
        // SSC.browser.session, and the calls below go through that field.
        SSC.browser.session = getInstance();
        Enumeration domains = SSC.browser.session.cookies.keys();

        while (domains.hasMoreElements()) {
            String domain = (String) domains.nextElement();
            if (domainMatches(connection.getHost(), domain)) {
                Hashtable domainCookies;
                if ((domainCookies = (Hashtable) SSC.browser.session.cookies.get(domain)) != null) {
                    SSC.browser.session.appendCookies(buffer, domainCookies);
                }
            }
        }

        if (buffer.length() > 0) {
            connection.setRequestProperty("Cookie", buffer.toString());
        }
    }

    /**
     * Walks header fields from index 1 until getHeaderFieldKey returns null. Every field whose
     * lowercased key starts with set-cookie, or contains the second marker, goes to parseSetCookie
     * together with the connection host.
     */
    public static void captureCookies(HttpConnection connection) throws IOException {
        if (!BrowserCanvas.cookiesOn) {
            return;
        }

        SSC.browser.session = getInstance();

        int index = 1;
        String key = null;

        do {
            if ((key = connection.getHeaderFieldKey(index)) == null) {
                return;
            }

            if ((key = key.toLowerCase()).startsWith("set-cookie") || key.indexOf("x-nokiacookie") != -1) {
                SSC.browser.session.parseSetCookie(connection.getHost(), connection.getHeaderField(index));
            }

            ++index;
        } while (key != null);
    }

    /**
     * Case-insensitive, and a leading dot on the domain is ignored. The host must equal the domain
     * or end with a dot followed by it. Example: domain .a.b matches a.b and m.a.b but not xa.b,
     * and an empty or lone-dot domain matches nothing.
     */
    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String lowerHost = host.toLowerCase();
        String lowerDomain = domain.toLowerCase();
        if (lowerDomain.startsWith(".")) {
            lowerDomain = lowerDomain.substring(1);
        }
        if (lowerDomain.length() == 0) {
            return false;
        }
        return lowerHost.equals(lowerDomain) || lowerHost.endsWith("." + lowerDomain);
    }

    /**
     * Adds name=value pairs separated by ';' with no space. The separator goes before a pair only
     * when the shared buffer already holds text, so pairs from several domains join into one
     * header value.
     */
    private synchronized void appendCookies(StringBuffer buffer, Hashtable domainCookies) {
        Enumeration names = domainCookies.keys();

        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = (String) domainCookies.get(name);
            String pair = (new StringBuffer()).append(name).append("=").append(value).toString();
            if (buffer.length() > 0) {
                buffer.append(';');
            }

            buffer.append(pair);
        }

    }
}
