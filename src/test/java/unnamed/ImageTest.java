/*
 * Tests picture loading and ResourceCache: pictures fetched and laid out, reused from the cache,
 * counted once in its total, loaded one at a time when clicked, left out when blocked, and the
 * next page read ahead. The helpers reach the window's private page field by reflection and find
 * the nth picture through PageState.imageIds, which holds indexes into items. A picture counts as
 * loaded once its image is neither the checkImage nor the bulletImage placeholder. imageMode and
 * the cache switch are static, so backToDefaults restores them after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrenex.SSC;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import stubs.WebServer;

public class ImageTest {

    @After
    public void backToDefaults() {
        // Restores image mode 1 and the cache being on, so one test's mode does not carry into the
        // next.
        BrowserCanvas.imageMode = 1;
        ResourceCache.disabled = false;
    }

    private static PageState page(BrowserPage tab) throws Exception {
        return (PageState) Emulator.field(tab, "page");
    }

    private static ImageItem image(BrowserPage tab, int n) throws Exception {
        PageState page = page(tab);
        // imageIds holds Integer indexes into items; picture n is the item at the nth index.
        return (ImageItem) page.items.elementAt(((Integer) page.imageIds.elementAt(n)).intValue());
    }

    private static void waitLoaded(final ImageItem item) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return item.image != BrowserCanvas.checkImage && item.image != BrowserCanvas.bulletImage;
            }
        });
    }

    @Test
    public void loadedPicturesPushTheTextDownAndServeLaterPagesFromTheCache() throws Exception {
        // The last item's rowY in the default mode is the baseline; in mode 0 pictures are
        // fetched, and once loaded at 40 pixels wide they push that item further down.
        int lastRow = ((FormItem) page(Emulator.open("http://wap.example/images.html?placeholders")).items.lastElement()).rowY;
        BrowserCanvas.imageMode = 0;
        BrowserPage tab = Emulator.open("http://wap.example/images.html");
        FormItem last = (FormItem) page(tab).items.lastElement();
        waitLoaded(image(tab, 0));
        waitLoaded(image(tab, 1));
        assertEquals(40, image(tab, 0).image.getWidth());
        assertTrue(last.rowY > lastRow);
        // images2.html's first picture must show at the same width with no request for red.png
        // after the count, so it came from the cache.
        int before = WebServer.requests.size();
        tab = Emulator.open("http://wap.example/images2.html");
        assertEquals(40, image(tab, 0).image.getWidth());
        assertEquals(-1, Emulator.requestsSince(before).indexOf("red.png"));
    }

    private static long cacheTotal() throws Exception {
        // Reads ResourceCache's private static totalSize by reflection; null is passed as the
        // owner because the field is static.
        java.lang.reflect.Field total = ResourceCache.class.getDeclaredField("totalSize");
        total.setAccessible(true);
        return total.getLong(null);
    }

    @Test
    public void revisitsDoNotCountCachedPicturesAgain() throws Exception {
        BrowserCanvas.imageMode = 0;
        waitLoaded(image(Emulator.open("http://wap.example/images2.html?revisit"), 0));
        long total = cacheTotal();
        // Four more visits to the same URL must leave totalSize unchanged, so pictures already in
        // the cache are not added to it again.
        for (int i = 0; i < 4; i++) {
            Emulator.open("http://wap.example/images2.html?revisit");
        }
        assertEquals(total, cacheTotal());
    }

    @Test
    public void switchingTheCacheOffAndOnLeavesNoPictureCounted() throws Exception {
        // The limit drops to 100 and is restored in finally, so a failure does not leave the small
        // cache for later tests.
        long limit = BrowserCanvas.imageCacheSize;
        BrowserCanvas.imageMode = 0;
        BrowserCanvas.imageCacheSize = 100;
        try {
            waitLoaded(image(Emulator.open("http://wap.example/images.html?switch"), 1));
            // As the read-ahead test checks, 1 then 2 sets ResourceCache.disabled; pressed twice,
            // the cache goes off and on again.
            Emulator.press('1');
            Emulator.press('2');
            Emulator.press('1');
            Emulator.press('2');
            waitLoaded(image(Emulator.open("http://wap.example/images2.html?switch"), 0));
            waitLoaded(image(Emulator.open("http://wap.example/images.html?switched"), 1));
            int before = WebServer.requests.size();
            waitLoaded(image(Emulator.open("http://wap.example/images2.html?again"), 0));
            // After the toggling and further loads under the small limit, red.png is still served
            // without a request, so the cache keeps working.
            assertEquals(-1, Emulator.requestsSince(before).indexOf("red.png"));
        } finally {
            BrowserCanvas.imageCacheSize = limit;
        }
    }

    @Test
    public void clickToOpenLoadsOnePictureAtATimeAndOpensTheView() throws Exception {
        // In the default mode pictures show checkImage until opened; key 5 loads only the focused
        // one, while the second keeps bulletImage.
        BrowserPage tab = Emulator.open("http://wap.example/images.html?click");
        ImageItem red = image(tab, 0);
        assertSame(BrowserCanvas.checkImage, red.image);
        Emulator.press('5');
        waitLoaded(red);
        assertSame(BrowserCanvas.bulletImage, image(tab, 1).image);
        // Pressing 5 on a loaded picture opens ImageCanvas; there 6 and then 5 lead back to the
        // browser.
        Emulator.press('5');
        Emulator.showing(ImageCanvas.class);
        ImageCanvas view = (ImageCanvas) SSC.display.getCurrent();
        view.keyPressed('6');
        view.keyPressed('5');
        Emulator.showing(SSC.browser);
        // CopyMenu entry 4 copies the focused picture's URL into BrowserCanvas.clipboard.
        CopyMenu copy = new CopyMenu();
        copy.setSelectedIndex(4, true);
        copy.commandAction(List.SELECT_COMMAND, copy);
        assertEquals("http://wap.example/red.png", BrowserCanvas.clipboard);
        // The linked picture offers its two choices once loaded: 5 views it, 2 follows the link.
        Emulator.press('8');
        Emulator.press('5');
        waitLoaded(image(tab, 1));
        // On the linked picture once loaded, 5 offers the choices and a second 5 views it; 7 in
        // the view returns, and then 5 with 2 follows the link.
        Emulator.press('5');
        Emulator.press('5');
        Emulator.showing(ImageCanvas.class);
        ((ImageCanvas) SSC.display.getCurrent()).keyPressed('7');
        Emulator.showing(SSC.browser);
        Emulator.press('5');
        Emulator.press('2');
        Emulator.waitForTitle(tab, "Second page");
    }

    @Test
    public void blockedPicturesAreNotPlaced() throws Exception {
        Emulator.boot();
        // Mode 2 places no picture at all, so imageIds stays empty; boot comes first so the static
        // is set on a running browser.
        BrowserCanvas.imageMode = 2;
        BrowserPage tab = Emulator.open("http://wap.example/images.html?none");
        assertEquals(0, page(tab).imageIds.size());
    }

    @Test
    public void theNextPageIsReadBeforeItIsFollowedUnlessTheCacheIsOff() throws Exception {
        final BrowserPage tab = Emulator.open("http://wap.example/chapter1.html");
        // Waiting until chapter2.html is cached with no key pressed shows it is read ahead;
        // following it then sends nothing and the title changes at once.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ResourceCache.findPage("http://wap.example/chapter2.html") != null;
            }
        });
        int before = WebServer.requests.size();
        Emulator.press('5');
        assertEquals("Chapter 2", tab.getTitle());
        assertEquals("", Emulator.requestsSince(before));
        // With 1 then 2 the cache is off, so going back with 7 must fetch chapter1.html again.
        Emulator.press('1');
        Emulator.press('2');
        assertTrue(ResourceCache.disabled);
        Emulator.press('7');
        Emulator.idle(tab);
        assertEquals("Chapter 1", tab.getTitle());
        assertTrue(Emulator.requestsSince(before).indexOf("chapter1.html") >= 0);
    }
}
