/*
 * Starts the phone with a file-backed store and a local ProxyServer, reaches the settings page
 * through the main menu, and applies a full settings post. It checks that each setting takes
 * effect at once: font height, clock, input mode, image loading, connection type, rotation and
 * full screen. It then restarts the phone in a new class loader and reads the ProxyClient fields
 * there by reflection. Those values can only have come from the stored settings, so this checks
 * they were kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings page: each choice applied at once, and every one kept across an exit and a new start. */
public class SettingsTest {

    /**
     * The address of the settings page, built from its tag once when the class loads.
     */
    static String settings = ProxyClient.charTag(Callback.PAGE_SETTINGS);

    static Callback open(String url, String post) throws Exception {
        // Opens on the event thread with an optional post body, then settles and returns the
        // view's current document.
        Phone.onEventThread(() -> BrowserCanvas.topPage().openUrl(url, null, post));
        Phone.settle();
        return BrowserCanvas.topPage().currentItem;
    }

    @Test
    public void choicesApplyAtOnceAndAreKeptAfterExit() throws Exception {
        ProxyServer server = new ProxyServer();
        server.start(0, 0);
        String jad = Phone.jad(server.socketPort(), server.httpPort());
        Phone.start(jad, "file");
        Phone.press(-6);
        Callback menu = BrowserCanvas.topPage().currentItem;
        ProxyTest.fire(menu, ProxyTest.indexOf(menu, Callback.TEXT, "Settings"));
        Phone.settle();
        assertEquals(settings, BrowserCanvas.topPage().currentItem.url);

        // the form as its Save button posts it
        int height = ProxyClient.fontHeight(0);
        // Posting the form body straight to the settings address applies it the same way the Save
        // button would.
        open(settings, "i=0&f=0&t=1&c=0&h=1&z=-2&m=30&k=1&l=1&n=2&save=Save");
        assertTrue(ProxyClient.fontHeight(0) < height);
        assertNull(Browser.canvas.clockTask);
        assertTrue(BrowserCanvas.topPage().inputMode() != 0);
        // a page with an image comes without it, over http as chosen
        ProxyTest.open("http://example.test/");
        Callback page = ProxyTest.shown("http://example.test/", null);
        // The page still loads its text even with images off; the loop checks that no item of the
        // IMAGE kind came with it.
        assertTrue(ProxyTest.text(page).contains("This page is"));
        for (Object[] item : ProxyTest.items(page))
            assertNotEquals(Callback.IMAGE, item[0]);
        assertTrue(ProxyClient.getServerUrl().startsWith("http:"));

        // the page's own links rotate the screen and hide the bars; the view takes the new size
        Callback doc = open(settings, null);
        ProxyTest.fire(doc, ProxyTest.indexOf(doc, Callback.TEXT, "Rotate screen"));
        Phone.settle();
        ProxyClient view = BrowserCanvas.topPage();
        assertEquals(BrowserCanvas.logicalWidth, view.width);
        assertTrue(BrowserCanvas.logicalWidth > BrowserCanvas.logicalHeight);
        // The document is laid out again for the rotated width, less the scroll bar's width.
        assertEquals(BrowserCanvas.logicalWidth - ProxyClient.scrollBarWidth, view.currentItem.lastWidth);
        ProxyTest.fire(view.currentItem, ProxyTest.indexOf(view.currentItem, Callback.TEXT, "Full screen"));
        Phone.settle();
        assertEquals(0, view.top);
        // Full screen puts the view at the top and gives it the whole logical height.
        assertEquals(BrowserCanvas.logicalHeight, view.height);
        assertEquals(2, ProxyClient.titleStyle);

        Phone.onEventThread(() -> Browser.canvas.commandAction(BrowserCanvas.commands[14], Browser.canvas));
        // The restarted phone runs in fresh classes, so values read through next come from what
        // the first run stored and not from this run's statics.
        ClassLoader next = Phone.restart(jad);
        String[] names = {"enableImages", "groupIndex", "titleStyle", "active", "compressed", "zoneOffsetHours", "zoneOffsetMinutes",
            "keyboardEnabled", "historyEnabled", "connectionType", "activeServerIndex", "landscape", "connected", "antialias"};
        // Paired by index with names, so both arrays must keep the same order and length.
        Object[] kept = {false, 0, (byte) 2, false, true, -2, 30, true, true, 2, 1, true, true, true};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], kept[i], Phone.get(next, "ProxyClient", names[i]));
        Object canvas = Phone.get(next, "Browser", "canvas");
        // The clock task stays off in the new run too.
        assertNull(canvas.getClass().getField("clockTask").get(canvas));
        server.stop();
    }
}
