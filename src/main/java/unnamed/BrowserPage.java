package unnamed;

import com.jalrenex.SSC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One browser window: its page, history, focus and scroll position. Pages are requested through
 * BrowserCanvas.loadQueue, which RefreshThread hands to a PageLoader; ss:// pages are built here
 * through the same parsers.
 */
public final class BrowserPage {
    /** Non-zero from a page request until its page is set or the load stops. */
    public int loadState = 0;
    /** Shown at the bottom while loading. */
    public String statusText = null;
    /** Timed redirect: 500 ms ticks left (-1 for none) and its target (BrowserCanvas.redirectQueue). */
    public int redirectTicks = -1;
    /**
     * setPage resolves this against the new page's root and base before the window joins the
     * redirect queue.
     */
    public String pendingRedirectUrl = null;
    /** Auto refresh (BrowserCanvas.refreshList): seconds left and the interval. */
    public int refreshCountdown = 0;
    public int refreshSeconds = 0;
    /** The field that EditInputBox or SelectionList is editing. */
    public TextValue activeItem = null;
    /**
     * The last request that request() accepted; refresh() re-sends it and getUrl falls back to its
     * address until a page arrives.
     */
    public ResourceData currentRequest = null;
    /** Set while the next navigate moves within the history instead of adding to it. */
    public boolean navigatingBack = false;

    /**
     * Null until the first setPage, so the focus, scroll and hit-test methods return early while
     * it is null.
     */
    private PageState page = null;
    /**
     * Page pixels scrolled past the top of the text area; draw subtracts it (with the toolbar
     * offset) to get screen y.
     */
    private int scrollY = 0;
    /**
     * Holds ResourceData entries; historyIndex marks the one shown (-1 while empty), and later
     * entries are the forward pages.
     */
    private final Vector history = new Vector();
    private int historyIndex = -1;

    // ==================== Loading ====================

    public final void navigate(ResourceData request) {
        request(request, true);
    }

    public final void loadUrl(String url) {
        navigate(get(url));
    }

    public final void loadUrlNoCache(String url) {
        // Skips the ResourceCache lookup but still adds a history entry like any other navigation.
        request(get(url), false);
    }

    /** Reloads the current request past the cache, replacing its history entry. */
    public final void refresh() {
        ResourceData r = currentRequest;
        if (r != null) {
            // Rebuilt with only the fourth flag set and sent without a cache lookup; unless
            // navigatingBack is set, request() records it as a new entry after the current one.
            request(new ResourceData(r.url, r.method, r.data, true, false, false), false);
        }
    }

    private void request(ResourceData request, boolean useCache) {
        // The flag is read and cleared first so that it covers exactly this call, even when the
        // address is rejected below.
        boolean historyMove = navigatingBack;
        navigatingBack = false;
        if (request == null || request.url == null) {
            return;
        }
        String url = request.url;
        // An empty address or a fragment-only link changes nothing, not even the loading state.
        if (url.length() == 0 || url.startsWith("#")) {
            return;
        } else if (url.startsWith("prev")) {
            goBack();
            return;
        } else if (url.startsWith("ss://do/")) {
            doAction(url);
            return;
        } else if (url.startsWith("sms:")) {
            // Example: "sms:123?body=Hi%20there" gives number "123" (text up to the '?') and body
            // "Hi there"; without a '?' the whole rest is the number.
            int query = url.indexOf('?');
            int body = url.indexOf("body=");
            String number = url.substring(4, query < 0 ? url.length() : query);
            SSC.display.setCurrent(body < 0 ? new SmsShareForm(null, number, (byte) 0)
                    : new SmsShareForm(StringUtil.decode(url.substring(body + 5)), number));
            return;
        } else if (url.startsWith("tel:") || url.startsWith("wtai:")) {
            SSC.display.setCurrent(new CallLinkForm("Phone", url));
            return;
        }
        // Stops this window's earlier loads before the history or current request change, so an
        // older page cannot arrive after this one.
        stopLoading();
        if (!historyMove) {
            // A new navigation cuts off the forward pages before appending: history [A,B,C] at
            // index 0, then navigating to D gives [A,D] at index 1.
            while (history.size() > historyIndex + 1) {
                history.removeElementAt(history.size() - 1);
            }
            history.addElement(request);
            historyIndex = history.size() - 1;
        }
        currentRequest = request;
        // Clearing the redirect and leaving the redirect queue keeps an old timed redirect from
        // firing on the new page.
        redirectTicks = -1;
        pendingRedirectUrl = null;
        BrowserCanvas.redirectQueue.removeElement(this);
        if (url.startsWith("ss://")) {
            if (request.hidden) {
                removeLastHistory();
            }
            // Local pages are built right away, without a loader; setPage also clears the loading
            // state.
            setPage(localPage(url));
            return;
        }
        // Only GET pages may come from the cache, so POST requests and no-cache loads always go to
        // a loader.
        PageState cached = useCache && "GET".equals(request.method) ? ResourceCache.findPage(url) : null;
        if (cached != null) {
            setPage(cached);
            return;
        }
        // The PageLoadRequest carries this window so that stopLoading can find and drop it later.
        loadState = 1;
        statusText = "Connecting";
        BrowserCanvas.loadQueue.addElement(new PageLoadRequest(request, this));
    }

    /** The ss://do/ links of the built-in pages. */
    private void doAction(String url) {
        if (url.equals("ss://do/refresh")) {
            refresh();
        } else if (url.equals("ss://do/open")) {
            SSC.browser.showPageInfo();
        } else if (url.equals("ss://do/history2")) {
            saveCurrentToHistory();
        } else if (url.equals("ss://do/backup")) {
            navigate(new ResourceData("http://ssl.browser-home.example/o/backup.jsp", "POST",
                    new RecordBackup().backup(), false, false, false));
        } else if (url.startsWith("ss://do/his/")) {
            // A saved history entry opens as a fresh navigation through loadUrl, adding to this
            // window's history.
            String target = historyUrl(url);
            if (target != null) {
                loadUrl(target);
            }
        }
    }

    /** Drops this window's queued requests and stops its loaders. */
    public final void stopLoading() {
        Vector queued = BrowserCanvas.loadQueue;
        // The loop walks backwards so that removing an element does not skip the one after it.
        for (int i = queued.size() - 1; i >= 0; i--) {
            if (((PageLoadRequest) queued.elementAt(i)).screen == this) {
                queued.removeElementAt(i);
            }
        }
        Vector loaders = BrowserCanvas.loaders;
        for (int i = loaders.size() - 1; i >= 0; i--) {
            // Re-checks the size on each step in case the loader list has shrunk while the loop
            // runs; only busy loaders of this window are cancelled.
            if (i < loaders.size()) {
                PageLoader loader = (PageLoader) loaders.elementAt(i);
                if (loader.screen == this && !loader.idle) {
                    loader.cancel();
                }
            }
        }
        // Cleared even when nothing was loading, so the status row disappears at the next draw.
        loadState = 0;
        statusText = null;
    }

    public final void setPage(PageState state) {
        page = state;
        scrollY = 0;
        // The page's own redirect is taken only when it has an address and a non-negative tick
        // count; otherwise the window keeps whatever redirect it already holds.
        if (state.redirectUrl != null && state.redirectTicks >= 0) {
            redirectTicks = state.redirectTicks;
            pendingRedirectUrl = state.redirectUrl;
        }
        if (pendingRedirectUrl != null && redirectTicks >= 0) {
            pendingRedirectUrl = PageParser.resolveUrl(pendingRedirectUrl, state.rootUrl, state.baseUrl);
            // The contains check keeps the window in the redirect queue at most once.
            if (!BrowserCanvas.redirectQueue.contains(this)) {
                BrowserCanvas.redirectQueue.addElement(this);
            }
        }
        if (BrowserCanvas.imageMode == 0) {
            // imageIds holds indexes into items; the pictures are fetched only when imageMode is
            // 0.
            for (int i = 0; i < state.imageIds.size(); i++) {
                loadImage((ImageItem) state.items.elementAt(((Integer) state.imageIds.elementAt(i)).intValue()));
            }
        }
        // Pre-reading: the best "next page" link goes into the page cache only.
        if (BrowserCanvas.preload && state.nextPageUrl != null
                && ResourceCache.findPage(state.nextPageUrl) == null) {
            BrowserCanvas.loadQueue.addElement(new PageLoadRequest(
                    new ResourceData(state.nextPageUrl, "GET", null, false, true, false), this));
        }
        // The loading state is cleared last, after the page and its follow-up requests are in
        // place.
        loadState = 0;
        statusText = null;
    }

    private void loadImage(ImageItem item) {
        // A cached picture is applied at once; otherwise one request is queued for each picture
        // under this window.
        CachedData cached = ResourceCache.findData(item.text);
        if (cached != null) {
            onImageLoaded(cached.data, item.text);
        } else {
            BrowserCanvas.loadQueue.addElement(new PageLoadRequest(
                    new ResourceData(item.text, "GET", null, false, false, true), this));
        }
    }

    /** Puts a loaded picture into the page's items for url; a single byte means it failed. */
    public final void onImageLoaded(byte[] data, String url) {
        PageState state = page;
        if (state == null) {
            return;
        }
        // Data of one byte or less is not decoded, and a decoding exception also leaves image
        // null; both count as a failed picture.
        Image image = null;
        try {
            if (data.length > 1) {
                image = Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        // Every item with this address is updated, so a picture used several times on a page is
        // patched everywhere.
        for (int i = 0; i < state.items.size(); i++) {
            Object element = state.items.elementAt(i);
            if (element instanceof ImageItem && url.equals(((ImageItem) element).text)) {
                ImageItem item = (ImageItem) element;
                if (image == null) {
                    // Failed pictures show bulletImageAlt, which nextRequest treats as a
                    // placeholder that it loads again.
                    item.image = BrowserCanvas.bulletImageAlt;
                    continue;
                }
                // setImage returns the height the item gained; layout is shifted only when that
                // height is positive.
                int grown = item.setImage(image);
                // Everything below the picture moves down by the height it gained.
                for (int j = 0; grown > 0 && j < state.items.size(); j++) {
                    FormItem below = (FormItem) state.items.elementAt(j);
                    if (below.rowY > item.rowY) {
                        below.rowY += grown;
                        below.bottomY += grown;
                    }
                }
                for (int j = 0; grown > 0 && j < state.bands.size(); j++) {
                    LayoutBox band = (LayoutBox) state.bands.elementAt(j);
                    if (band.y > item.rowY) {
                        band.y += grown;
                    }
                }
                // Growing contentHeight lets maxScroll reach the new end of the page.
                state.contentHeight += grown;
            }
        }
        // Only decoded pictures are cached, and only once per address.
        if (image != null && ResourceCache.findData(url) == null) {
            ResourceCache.addData(new CachedData(url, data));
        }
    }

    // ==================== History ====================

    /** Back one page in this window. */
    public final void goBack() {
        // At the first entry (or with an empty history) nothing happens.
        if (historyIndex > 0) {
            moveInHistory(historyIndex - 1);
        }
    }

    public final void goForward() {
        if (historyIndex < history.size() - 1) {
            moveInHistory(historyIndex + 1);
        }
    }

    private void moveInHistory(int index) {
        // The index moves first and navigatingBack is set so that request() keeps the history as
        // it is; a POST entry is sent again with its body.
        historyIndex = index;
        ResourceData r = (ResourceData) history.elementAt(index);
        navigatingBack = true;
        navigate(new ResourceData(r.url, r.method, r.data, false, false, false));
    }

    /** Drops the entry before the newest one, which the newest replaces. */
    public final void removeLastHistory() {
        if (historyIndex > 0) {
            // Example: [A,B,C] at index 2 becomes [A,C] at index 1, so the index still names the
            // same request.
            history.removeElementAt(historyIndex - 1);
            historyIndex--;
        }
    }

    /** Adds the shown page's title and address to the start page's history (store "sswhis"). */
    public final void saveCurrentToHistory() {
        PageState state = page;
        if (state == null || state.url == null || state.url.startsWith("ss://")) {
            return;
        }
        // The entry is "title_|||_url", put first by addLimited, which drops an identical older
        // entry and keeps at most 20.
        saveRecordStore(StringUtil.toBytes(StringUtil.addLimited(historyList(),
                getTitle() + "_|||_" + state.url, 20)), "sswhis");
    }

    /** The address of the history entry that an ss://do/his/N link names. */
    private static String historyUrl(String link) {
        String[] entries = historyEntries();
        int n = Integer.parseInt(link.substring(12));
        if (n < entries.length) {
            String[] parts = StringUtil.split(entries[n], "_|||_");
            // An entry that does not split into exactly a title and an address gives null.
            if (parts.length == 2) {
                return parts[1];
            }
        }
        return null;
    }

    /** Record 1 of "sswhis", or the "0" placeholder of an empty list. */
    private static String historyList() {
        byte[] record = readRecord("sswhis");
        // Split on "__|__", the "0" placeholder yields one entry with no title separator, which
        // both localPage and historyUrl skip.
        return record == null ? "0" : StringUtil.toText(record);
    }

    private static String[] historyEntries() {
        return StringUtil.split(historyList(), "__|__");
    }

    // ==================== Built-in pages ====================

    private static PageState localPage(String url) {
        byte[] bytes = null;
        if (url.startsWith("ss://rms/history")) {
            StringBuffer wml = new StringBuffer("<wml><card title=\"History\"><p>");
            String[] entries = historyEntries();
            for (int i = 0; i < entries.length; i++) {
                String[] parts = StringUtil.split(entries[i], "_|||_");
                if (parts.length == 2) {
                    // Link number i matches the entry position that historyUrl reads back.
                    wml.append("<a href=\"ss://do/his/").append(i).append("\">").append(parts[0])
                            .append("</a><br/>");
                }
            }
            bytes = StringUtil.toBytes(wml.append("</p></card></wml>").toString());
        } else if (url.startsWith("ss://file/")) {
            bytes = readResource("/" + url.substring(10));
        } else if (url.startsWith("ss://rms/")) {
            bytes = readRecord(url.substring(9));
            // An empty search store falls back to the bundled search.txt.
            if (bytes == null && url.equals("ss://rms/search")) {
                bytes = readResource("/search.txt");
            }
        }
        if (bytes == null) {
            // Any unknown address, or a missing resource or record, shows this card instead.
            bytes = StringUtil.toBytes("<card><p>This link is invalid, please visit other pages!</p></card>");
        }
        // Built pages pass through the same HtmlParser and PageParser as loaded pages, always as
        // WML.
        return new PageParser().parse(new HtmlParser().parse(new ByteArrayInputStream(bytes)), url, url,
                "text/vnd.wap.wml");
    }

    private static byte[] readResource(String name) {
        InputStream in = BrowserPage.class.getResourceAsStream(name);
        // A missing resource gives null; on a read error the bytes read so far are returned.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        } catch (Exception e) {
        }
        return out.toByteArray();
    }

    /** Record 1 of the named store, or null. */
    private static byte[] readRecord(String storeName) {
        RecordStore store = null;
        try {
            // The store is opened with create set, so reading an unknown name leaves an empty
            // store behind and returns null.
            store = RecordStore.openRecordStore(storeName, true);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Writes data as record 1 of the named store. */
    public static void saveRecordStore(byte[] data, String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // A store's first added record gets id 1, so later saves overwrite that same record;
            // errors are dropped silently.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ==================== Drawing ====================

    public final void draw(Graphics g) {
        int rowHeight = BrowserCanvas.rowHeight;
        // Page y minus offset is screen y; without full screen the title row sits above the page.
        int offset = scrollY - BrowserCanvas.toolbarOffset;
        g.setClip(0, 0, SSC.width, SSC.height);
        g.setColor(BrowserCanvas.background);
        g.fillRect(0, 0, SSC.width, SSC.height);
        PageState state = page;
        if (state != null) {
            for (int i = 0; i < state.bands.size(); i++) {
                LayoutBox band = (LayoutBox) state.bands.elementAt(i);
                g.setColor(bandColor(band.type));
                g.fillRect(0, band.y - offset, SSC.width, band.height);
            }
            if (BrowserCanvas.underline) {
                // The ruler lines follow the scroll: with rowHeight 20 and offset 45, the first
                // line lands at 19 - 5 = 14.
                for (int y = rowHeight - 1 - offset % rowHeight; y < SSC.height; y += rowHeight) {
                    g.drawImage(BrowserCanvas.rulerImage, 0, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int i = 0; i < state.items.size(); i++) {
                FormItem item = (FormItem) state.items.elementAt(i);
                // Items wholly below the screen, or ending above it, are not drawn.
                if (item.rowY - offset < SSC.height && item.bottomY + item.spacing + rowHeight - offset > 0) {
                    item.draw(offset, state.focusIndex >= 0 && i == state.focusItemIndex, g);
                }
            }
        }
        // The title row is drawn after the page, so it covers items scrolled beneath it; the right
        // side shows this window's position, such as "2/3".
        if (!BrowserCanvas.fullScreen) {
            g.setColor(BrowserCanvas.accent);
            g.fillRect(0, 0, SSC.width, rowHeight);
            g.setColor(BrowserCanvas.background);
            g.drawString((BrowserCanvas.windows.indexOf(this) + 1) + "/" + BrowserCanvas.windows.size(),
                    SSC.width - BrowserCanvas.margin, BrowserCanvas.baselineOffset, Graphics.TOP | Graphics.RIGHT);
            g.drawString(getTitle(), BrowserCanvas.margin, BrowserCanvas.baselineOffset, Graphics.TOP | Graphics.LEFT);
        }
        if (loadState != 0) {
            // The loading status gets its own row above the soft keys, whose right one stops.
            g.setColor(BrowserCanvas.shadow);
            g.fillRect(0, SSC.height - 2 * rowHeight, SSC.width, rowHeight);
            g.setColor(BrowserCanvas.foreground);
            g.drawString(statusText == null ? "" : statusText, BrowserCanvas.margin,
                    SSC.height - 2 * rowHeight + BrowserCanvas.baselineOffset, Graphics.TOP | Graphics.LEFT);
            BrowserCanvas.drawStatusBar(g, "Menu", "Stop");
        } else if (!BrowserCanvas.fullScreen) {
            BrowserCanvas.drawStatusBar(g, "Menu", "Back");
        }
    }

    /** Band colours: titles, input areas, the two alternating link backgrounds, special rows. */
    private static int bandColor(byte type) {
        switch (type) {
            case 16:
                return BrowserCanvas.shadow;
            case 5:
            case 21:
                return BrowserCanvas.clockColor;
            case 14:
                return BrowserCanvas.selectColor;
            case 12:
            case 15:
                return BrowserCanvas.dimColor;
            default:
                return BrowserCanvas.hoverColor;
        }
    }

    // ==================== Focus and scrolling ====================

    private FormItem itemOf(int tokenIndex) {
        // Maps a token index to the item it names: page.tokens holds the focusable entries and
        // page.items the laid-out ones.
        return (FormItem) page.items.elementAt(((Token) page.tokens.elementAt(tokenIndex)).index);
    }

    private void focus(int tokenIndex) {
        // Both indexes are kept in step; draw highlights by focusItemIndex.
        page.focusIndex = tokenIndex;
        page.focusItemIndex = ((Token) page.tokens.elementAt(tokenIndex)).index;
    }

    private int maxScroll() {
        // Example: contentHeight 500 and textHeight 300 allow scrolling to 200; a page shorter
        // than the screen allows 0.
        return Math.max(0, page.contentHeight - SSC.textHeight);
    }

    private static int bottomOf(FormItem item) {
        // Pictures end at rowY plus their spacing; other items end one row below bottomY.
        return item instanceof ImageItem ? item.rowY + item.spacing : item.bottomY + BrowserCanvas.rowHeight;
    }

    /** Focus on the next focusable item, scrolling toward it when it is off screen. */
    public final void selectLinkDown(boolean repeat) {
        if (page == null) return;
        // One screen minus a row, so one line stays visible across each jump.
        int step = SSC.textHeight - BrowserCanvas.rowHeight;
        int next = page.focusIndex + 1;
        while (next < page.tokens.size() && itemOf(next).rowY < scrollY) next++;
        // Example: textHeight 300 and rowHeight 20 give step 280; at scrollY 0 a link at rowY 500
        // (< 580) is focused, and a bottomOf of 520 scrolls to min(500, 220) = 220, capped by
        // maxScroll.
        if (next < page.tokens.size() && itemOf(next).rowY < scrollY + SSC.textHeight + step) {
            focus(next);
            int bottom = bottomOf(itemOf(next)) - SSC.textHeight;
            if (bottom > scrollY) {
                scrollY = Math.min(maxScroll(), Math.min(itemOf(next).rowY, bottom));
            }
        } else {
            // With no link close enough, only the scroll moves and the focus stays where it was.
            scrollY = Math.min(maxScroll(), scrollY + step);
        }
    }

    public final void selectLinkUp(boolean repeat) {
        if (page == null) return;
        int step = SSC.textHeight - BrowserCanvas.rowHeight;
        int previous = page.focusIndex - 1;
        while (previous >= 0 && itemOf(previous).rowY >= scrollY + SSC.textHeight) previous--;
        if (previous >= 0 && itemOf(previous).rowY >= scrollY - step) {
            focus(previous);
            // Scrolls only upward, far enough to show the token's top.
            scrollY = Math.max(0, Math.min(scrollY, itemOf(previous).rowY));
        } else {
            scrollY = Math.max(0, scrollY - step);
        }
    }

    public final void pageDown() {
        if (page == null) return;
        scrollY = Math.min(maxScroll(), scrollY + SSC.textHeight - BrowserCanvas.rowHeight);
        // After the jump, the first token whose top is on screen gets the focus; if there is none,
        // the focus stays where it was.
        focusFirstVisible();
    }

    public final void pageUp() {
        if (page == null) return;
        scrollY = Math.max(0, scrollY - SSC.textHeight + BrowserCanvas.rowHeight);
        focusFirstVisible();
    }

    /** Jumps to the end of the page, or back to its top when already scrolled. */
    public final void toggleScrollEnd() {
        if (page == null) return;
        scrollY = scrollY > 0 ? 0 : maxScroll();
        focusFirstVisible();
    }

    private void focusFirstVisible() {
        for (int i = 0; i < page.tokens.size(); i++) {
            int y = itemOf(i).rowY;
            if (y >= scrollY && y < scrollY + SSC.textHeight) {
                focus(i);
                return;
            }
        }
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final void setScrollY(int y) {
        scrollY = y;
    }

    public final void scrollBy(int dy) {
        // Neither setScrollY nor scrollBy clamps the value; clampScroll must follow a drag.
        scrollY += dy;
    }

    /** Brings a dragged page back within its top and end. */
    public final void clampScroll() {
        if (page != null) {
            scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
        }
    }

    /** Focuses the focusable item under a tap and returns its index, or -1. */
    public final int hitTestLink(int x, int y) {
        if (page == null) return -1;
        // The inverse of draw's offset: screen y back to page y.
        int pageY = y - BrowserCanvas.toolbarOffset + scrollY;
        for (int i = 0; i < page.tokens.size(); i++) {
            FormItem item = itemOf(i);
            if (pageY < item.rowY || pageY >= bottomOf(item)) continue;
            // Pictures and single-row text also need x inside contentX..contentEnd, while wrapped
            // text accepts any x on its rows; the first token that matches wins.
            boolean oneBox = item instanceof ImageItem || (item instanceof TextItem && item.bottomY == item.rowY);
            if (oneBox && (x < item.contentX || x > item.contentEnd)) continue;
            focus(i);
            return i;
        }
        return -1;
    }

    // ==================== Acting on the focused item ====================

    private Token focusedToken() {
        PageState state = page;
        // Null when there is no page, when no token is focused (-1), or when the index lies past
        // the token list.
        if (state == null || state.focusIndex < 0 || state.focusIndex >= state.tokens.size()) {
            return null;
        }
        return (Token) state.tokens.elementAt(state.focusIndex);
    }

    private static ResourceData get(String url) {
        return new ResourceData(url, "GET", null, false, false, false);
    }

    /**
     * The request that activating the focused item makes, or null when it opens an editor, a
     * list or an image instead (never for a background window, which only takes requests).
     */
    public final ResourceData nextRequest(boolean background) {
        Token token = focusedToken();
        if (token == null) return null;
        switch (token.kind) {
            case 16:
                // fromHistory applies to one activation only; the link resolves to the saved
                // address.
                if (BrowserCanvas.fromHistory && token.text.startsWith("ss://do/his/")) {
                    BrowserCanvas.fromHistory = false;
                    String target = historyUrl(token.text);
                    return target == null ? null : get(target);
                }
                Object item = page.items.elementAt(token.index);
                if (item instanceof TextItem) {
                    ((TextItem) item).selected = true;
                }
                // The link address gets the page's field values through QueryBuilder.expand before
                // it becomes a GET.
                return get(QueryBuilder.expand(token.text, page.fields));
            case 10: {
                QueryBuilder form = (QueryBuilder) token.payload;
                // The QueryBuilder payload supplies the method and the query built from the page's
                // fields.
                return formRequest(QueryBuilder.expand(token.text, page.fields), form.method, form.buildQuery(page.fields));
            }
            case 8: {
                FormField field = (FormField) token.payload;
                return formRequest(field.getUrl(), field.getMethod(), field.toUrl());
            }
            case 1: {
                // A background window only follows a picture's link and never loads, menus or
                // views the picture.
                if (background) return token.text == null ? null : get(token.text);
                ImageItem image = (ImageItem) token.payload;
                // A placeholder picture (check, bullet or failed bullet) is loaded again instead
                // of opened.
                if (image.image == BrowserCanvas.checkImage || image.image == BrowserCanvas.bulletImage
                        || image.image == BrowserCanvas.bulletImageAlt) {
                    loadImage(image);
                } else if (token.text != null) {
                    SSC.browser.showChoices(new String[] {"2 - Open link", "5 - View image", "8 - Cancel"});
                } else {
                    SSC.display.setCurrent(new ImageCanvas(image.image));
                }
                return null;
            }
        }
        // Everything past this point changes the page or opens a screen, so background windows
        // stop here.
        if (background) return null;
        if (token.kind == 3) {
            CheckBoxField box = (CheckBoxField) token.payload;
            // A checkbox toggles in place and makes no request.
            box.checked = !box.checked;
        } else if (token.kind == 5) {
            ChoiceItem choice = (ChoiceItem) token.payload;
            activeItem = choice;
            SSC.display.setCurrent(new SelectionList(choice.options,
                    choice.multiple ? Choice.MULTIPLE : Choice.IMPLICIT, choice.onpick));
        } else if (token.kind == 21) {
            InputField field = (InputField) token.payload;
            activeItem = field;
            SSC.display.setCurrent(new EditInputBox(field.getText(), 8000));
        }
        return null;
    }

    /** GET adds the query to the address; POST sends it as the body. */
    private static ResourceData formRequest(String url, String method, String query) {
        if ("POST".equals(method)) {
            return new ResourceData(url, "POST", StringUtil.toBytes(query), false, false, false);
        }
        // Example: "a.wml?x=1" with query "y=2" gives "a.wml?x=1&y=2", "a.wml" gives "a.wml?y=2",
        // and an empty query leaves the address unchanged.
        if (query.length() == 0) return get(url);
        return get(url + (url.indexOf('?') >= 0 ? '&' : '?') + query);
    }

    /** For a linked image: follow the link, or view the picture. */
    public final void chooseLink(boolean viewImage) {
        Token token = focusedToken();
        // Acts only when the focused token is a picture.
        if (token == null || token.kind != 1) return;
        if (viewImage) {
            SSC.display.setCurrent(new ImageCanvas(((ImageItem) token.payload).image));
        } else {
            loadUrl(token.text);
        }
    }

    // ==================== Page facts ====================

    public final String getUrl() {
        PageState state = page;
        if (state != null && state.url != null) return state.url;
        // The page's own address wins; before any page arrives the pending request's address is
        // used, and "" when there is none.
        return currentRequest == null ? "" : currentRequest.url;
    }

    public final String getHomeUrl() {
        return getUrl();
    }

    public final String getTitle() {
        PageState state = page;
        return state == null || state.title == null ? getUrl() : state.title;
    }

    public final String getLinkUrl() {
        Token token = focusedToken();
        if (token == null) return "";
        // FormField tokens report their form's target rather than the token's text.
        if (token.kind == 8) return ((FormField) token.payload).getUrl();
        return token.text == null ? "" : token.text;
    }

    /** The focused item's text; for an image, its address. */
    public final String getLinkText() {
        Token token = focusedToken();
        if (token == null) return "";
        Object item = page.items.elementAt(token.index);
        if (item instanceof TextItem) return ((TextItem) item).getVisibleText(-1);
        if (item instanceof ImageItem) return ((ImageItem) item).text;
        if (item instanceof TextValue) return ((TextValue) item).getText();
        return "";
    }

    /** The focused image's address, or "" where no image has the focus. */
    public final String getImageUrl() {
        Token token = focusedToken();
        return token == null || token.kind != 1 ? "" : ((ImageItem) token.payload).text;
    }

    /** The text of the whole page, or of the screen only. */
    public final String getPageText(boolean screenOnly) {
        StringBuffer text = new StringBuffer();
        PageState state = page;
        for (int i = 0; state != null && i < state.items.size(); i++) {
            Object item = state.items.elementAt(i);
            if (item instanceof TextItem) {
                // screenOnly passes scrollY so that only on-screen text is returned, otherwise -1;
                // non-empty pieces are joined by single spaces.
                String line = ((TextItem) item).getVisibleText(screenOnly ? scrollY : -1);
                if (line.length() > 0) {
                    text.append(text.length() > 0 ? " " : "").append(line);
                }
            }
        }
        return text.toString();
    }
}
