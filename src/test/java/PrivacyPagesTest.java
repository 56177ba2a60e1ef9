/*
 * Drives the browser against the ProxyServer that PhoneWithServer starts, using ProxyTest's
 * helpers to open addresses and to wait for each new document. One test switches
 * ProxyClient.enableImages off and opens tagged addresses to load a page once with images and then
 * once without. The other fires the clear buttons on two tagged pages, then checks the kept-page
 * count and the ProxyClient.cursorTable key table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cookies and cache pages the settings page links to, and images loaded once the other way. */
public class PrivacyPagesTest extends PhoneWithServer {

    /**
     * Scans items in order and stops at the first whose kind in slot 0 is Callback.IMAGE; a
     * document with no items gives false.
     */
    static boolean hasImage(Callback doc) throws Exception {
        for (Object[] item : ProxyTest.items(doc))
            if (item[0].equals(Callback.IMAGE))
                return true;
        return false;
    }

    @Test
    public void thePageMenusImagesEntryLoadsThePageOnceWithImagesTheOtherWay() throws Exception {
        ProxyTest.open("http://example.test/i");
        Callback doc = ProxyTest.shown("http://example.test/i", null);
        assertTrue(hasImage(doc));
        // A global switch that other tests also read, so the method sets it back to true at its
        // end.
        ProxyClient.enableImages = false;
        // Images are off, yet the timg: prefix in front of the tag loads the same page with
        // images; passing doc makes shown wait for a fresh document rather than returning the old
        // one.
        ProxyTest.open("timg:" + ProxyClient.charTag(83));
        doc = ProxyTest.shown("http://example.test/i", doc);
        assertTrue(hasImage(doc));
        ProxyTest.open(ProxyClient.charTag(83));
        assertFalse(hasImage(ProxyTest.shown("http://example.test/i", doc)));
        ProxyClient.enableImages = true;
    }

    @Test
    public void clearingTheCacheDropsTheKeptPagesAndClearingCookiesStartsANewSession() throws Exception {
        ProxyTest.open("http://example.test/c");
        Callback doc = ProxyTest.shown("http://example.test/c", null);
        // Held by reference so the end of the test can tell a newly built table from this one.
        int[] keys = ProxyClient.cursorTable;
        assertNotNull(keys);
        ProxyTest.open(ProxyClient.charTag(5376));
        Phone.settle();
        Callback cache = BrowserCanvas.topPage().currentItem;
        assertFalse(ProxyTest.text(cache).contains("Pages kept: 0"));
        ProxyTest.fire(cache, ProxyTest.indexOf(cache, Callback.TEXT, "Clear cache"));
        Phone.settle();
        assertTrue(ProxyTest.text(BrowserCanvas.topPage().currentItem).contains("Pages kept: 0"));

        ProxyTest.open(ProxyClient.charTag(4096));
        Phone.settle();
        Callback cookies = BrowserCanvas.topPage().currentItem;
        ProxyTest.fire(cookies, ProxyTest.indexOf(cookies, Callback.TEXT, "Clear cookies"));
        Phone.settle();
        // Clearing cookies leaves the view on the page built from tag 73, and the cursor table is
        // dropped to null.
        assertEquals(ProxyClient.charTag(73), BrowserCanvas.topPage().currentItem.url);
        assertNull(ProxyClient.cursorTable);
        ProxyTest.open("http://example.test/d");
        ProxyTest.shown("http://example.test/d", doc);
        // The next load after the cookies are cleared builds its own table instead of bringing
        // back the earlier array.
        assertNotSame(keys, ProxyClient.cursorTable);
        assertNotNull(ProxyClient.cursorTable);
    }
}
