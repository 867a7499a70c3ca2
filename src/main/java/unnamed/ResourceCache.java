/*
 * Holds two static caches in oldest-first order: PageState objects found by url, and CachedData
 * entries found by key, whose total data length is tracked against BrowserCanvas.imageCacheSize.
 * While disabled is set, adds do nothing and both finds return null. All methods are synchronized
 * on the class, so the vectors and totalSize change together.
 */
package unnamed;

import java.util.Vector;

public final class ResourceCache {
    private static Vector pages = new Vector();
    private static Vector dataEntries = new Vector();
    private static long totalSize;
    public static boolean disabled = false;

    /**
     * Drops every entry, and the total size they count, without resetting cached pages.
     */
    public static synchronized void clear() {
        pages.removeAllElements();
        dataEntries.removeAllElements();
        totalSize = 0;
        System.gc();
    }

    /**
     * Eviction runs before the new entry is counted, so the total can exceed the limit by that
     * entry. Example: with limit 100 and entries of 60 and 60, the first 60 goes, a total of 60
     * stops the loop, and adding 30 leaves 90. Adding an entry that is already present moves it to
     * the newest end.
     */
    public static synchronized void addData(CachedData data) {
        if (!disabled) {
            // drop the oldest entries while the total size is above the limit
            while (totalSize > BrowserCanvas.imageCacheSize && !dataEntries.isEmpty()) {
                long size = ((CachedData) dataEntries.elementAt(0)).data.length;
                totalSize -= size;
                dataEntries.removeElementAt(0);
            }

            if (dataEntries.removeElement(data)) {
                totalSize -= (long) data.data.length;
            }
            dataEntries.addElement(data);
            totalSize += (long) data.data.length;
        }
    }

    public static synchronized void addPage(PageState page) {
        if (!disabled) {
            if (!page.url.startsWith("ss://")) {
                boolean release = false;

                // Trimming happens before the add, so up to pageCacheSize + 1 pages can remain.
                while (pages.size() > BrowserCanvas.pageCacheSize) {
                    PageState oldest = (PageState) pages.elementAt(0);

                    // release ends true only when windows has entries and none of them shows the
                    // oldest url. With no windows, the page is dropped without a reset.
                    for (int i = 0; i < BrowserCanvas.windows.size(); i++) {
                        BrowserPage window = (BrowserPage) BrowserCanvas.windows.elementAt(i);
                        if (window.getUrl() != null && window.getUrl().equals(oldest.url)) {
                            release = false;
                            break;
                        }
                        release = true;
                    }

                    pages.removeElementAt(0);
                    // only reset pages that no window is still showing
                    if (release) {
                        oldest.reset();
                    }
                }

                // An older entry for the same url is removed and reset, so at most one page per
                // url stays.
                for (int i = 0; i < pages.size(); i++) {
                    PageState cached = (PageState) pages.elementAt(i);
                    if (page.url.equals(cached.url)) {
                        pages.removeElementAt(i);
                        cached.reset();
                        break;
                    }
                }

                pages.addElement(page);
            }
        }
    }

    /**
     * Scans linearly from the oldest and returns the first entry whose key equals the argument.
     */
    public static synchronized CachedData findData(String key) {
        if (disabled) {
            return null;
        } else {
            int size = dataEntries.size();
            CachedData entry = null;

            for (int i = 0; i < size; ++i) {
                entry = (CachedData) dataEntries.elementAt(i);
                if (key.equals(entry.key)) {
                    return entry;
                }
            }

            return null;
        }
    }

    public static synchronized PageState findPage(String url) {
        if (disabled) {
            return null;
        } else {
            int size = pages.size();
            PageState entry = null;

            for (int i = 0; i < size; ++i) {
                entry = (PageState) pages.elementAt(i);
                if (url.equals(entry.url)) {
                    return entry;
                }
            }

            return null;
        }
    }
}
