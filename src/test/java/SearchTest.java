/*
 * Drives search engines, the visited-pages list and typed addresses through the view's own pages,
 * commands and soft keys, using the ProxyServer from PhoneWithServer. The helpers open a page and
 * wait for it, fire an item by label, give a command to the shown screen, and type into the shown
 * TextBox. Each step settles the event thread before anything is read, so the checks see finished
 * screens and the ProxyClient and BrowserCanvas statics they update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Search engines, the history of visited pages and the typed addresses. */
public class SearchTest extends PhoneWithServer {

    /**
     * Passes the currently shown document as before, so shown waits for the new one even when the
     * same address is opened again.
     */
    static Callback page(String url) throws Exception {
        Callback before = BrowserCanvas.topPage().currentItem;
        ProxyTest.open(url);
        return ProxyTest.shown(url, before);
    }

    // Fires the entry of doc with this label
    static void fire(Callback doc, int kind, String label) throws Exception {
        ProxyTest.fire(doc, ProxyTest.indexOf(doc, kind, label));
        Phone.settle();
    }

    // Opens the editor of the form field under this label
    static void fire(Callback doc, String label) throws Exception {
        // Expects the field's editor item to sit two entries after its TEXT label.
        ProxyTest.fire(doc, ProxyTest.indexOf(doc, Callback.TEXT, label) + 2);
        Phone.settle();
    }

    // Gives the command to the screen shown
    static void command(int command) throws Exception {
        // The command is chosen by its index in BrowserCanvas.commands and goes to whichever
        // displayable is current, so the same call serves both the canvas and editors.
        Phone.onEventThread(() -> Browser.canvas.commandAction(BrowserCanvas.commands[command], Browser.display.getCurrent()));
        Phone.settle();
    }

    // Types text into the editor shown and confirms it with OK
    static void type(String text) throws Exception {
        ((TextBox) Browser.display.getCurrent()).setString(text);
        command(9);
    }

    static String engine(int i) {
        // Each engine is an Object[] in the searchEngines vector, with the title in slot 1.
        return (String) ((Object[]) ProxyClient.searchEngines.elementAt(i))[1];
    }

    @Test
    public void aSearchWithTheFirstEngineRequestsItsAddressWithTheWordsEncoded() throws Exception {
        Callback list = page(ProxyClient.charTag(109));
        fire(list, Callback.TEXT, "Example search");
        assertTrue(((TextBox) Browser.display.getCurrent()).getTitle().startsWith("Example search"));
        type("two words");
        // the template's placeholder is blank: the words go in front of the template
        ProxyTest.shown("two+wordshttp://example.com/search?q=%s", list);
        // Slot 53 of the server's last fields is the address requested, the same slot ProxyTest
        // checks.
        assertEquals("two+wordshttp://example.com/search?q=%s", server.lastFields[53]);
    }

    @Test
    public void anEngineIsAddedFromTheSearchEditorSearchedWithMovedAndDeleted() throws Exception {
        Callback list = page(ProxyClient.charTag(109));
        fire(list, Callback.TEXT, "Example find");
        // In the search editor, command 19 leads to the form built from tag 47 for a new engine.
        command(19);
        Callback form = BrowserCanvas.topItem();
        assertEquals(ProxyClient.charTag(47), form.url);
        fire(form, "Title");
        type("Mine");
        fire(form, "Address");
        type("http://example.test/s?q=");
        // The left soft key on the filled form returns to the engine list, which now holds three
        // engines.
        Phone.press(-6);
        list = ProxyTest.shown(ProxyClient.charTag(109), form);
        assertEquals(3, ProxyClient.searchEngines.size());

        fire(list, Callback.TEXT, "Mine");
        type("a b");
        // "a b" becomes "a+b" and goes in front of the new template.
        assertEquals("a+bhttp://example.test/s?q=", ProxyTest.shown("a+bhttp://example.test/s?q=", list).url);

        // the page menu over the list moves the engine chosen there, and deletes it
        list = page(ProxyClient.charTag(109));
        Field focus = Callback.class.getDeclaredField("focus");
        focus.setAccessible(true);
        // Focus is set straight onto the new engine, so the page menu that the left soft key opens
        // acts on that entry.
        focus.setInt(list, ProxyTest.indexOf(list, Callback.TEXT, "Mine"));
        Phone.press(-6);
        fire(BrowserCanvas.topItem(), Callback.TEXT, "Move up");
        assertEquals("Mine", engine(1));
        assertEquals("Example find", engine(2));
        list = BrowserCanvas.topItem();
        // After the move, the rebuilt list keeps focus on the moved engine at its new index.
        assertEquals(ProxyTest.indexOf(list, Callback.TEXT, "Mine"), focus.getInt(list));
        Phone.press(-6);
        fire(BrowserCanvas.topItem(), Callback.TEXT, "Delete");
        // One more left soft key press follows Delete before the count drops back to 2 and the
        // next engine moves up to index 1.
        Phone.press(-6);
        assertEquals(2, ProxyClient.searchEngines.size());
        assertEquals("Example find", engine(1));
    }

    @Test
    public void visitedPagesAreListedNewestFirstReopenedAndCleared() throws Exception {
        Callback first = page("http://example.test/h1");
        page("http://example.test/h2");
        page("http://example.test/h3");
        Callback history = page(ProxyClient.charTag(73));
        String text = ProxyTest.text(history);
        // Each address appears once, and the later page comes earlier in the text: h3, then h2,
        // then h1.
        assertTrue(text, text.indexOf("h3\n") < text.indexOf("h2\n") && text.indexOf("h2\n") < text.indexOf("h1\n"));
        fire(history, Callback.TEXT, "example.test/h1");
        // Reopening from the history gives back the same Callback object as the first visit, not a
        // new load.
        assertSame(first, ProxyTest.shown("http://example.test/h1", history));

        // Clear, then Yes in its dialog, leaves the start page
        page(ProxyClient.charTag(73));
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(ProxyClient.charTag(65), BrowserCanvas.topItem().url);
        assertEquals(0, BrowserCanvas.visitedPages.size());
        // With nothing visited, the history page has no items, so its text is empty.
        assertEquals("", ProxyTest.text(page(ProxyClient.charTag(73))));

        // o:t on the history page clears it as well, and goes back
        page("http://example.test/h4");
        page(ProxyClient.charTag(73));
        ProxyTest.open(ProxyClient.charTag(116));
        Phone.settle();
        assertEquals(0, BrowserCanvas.visitedPages.size());
    }

    @Test
    public void typedAddressesKeepTheLastThirtyNewestFirstInTheUrlBox() throws Exception {
        // Loads t0 to t30, 31 distinct addresses, and then t5 again. The cap of 30 drops t0, so
        // the oldest, t1, is first in the vector, and the repeated t5 does not add a 31st entry.
        for (int i = 0; i <= 31; i++) {
            final String url = "example.test/t" + (i > 30 ? 5 : i);
            Callback before = BrowserCanvas.topItem();
            Phone.onEventThread(() -> Browser.canvas.addRecentUrl(url));
            // one load at a time; the stand-in completes the address
            ProxyTest.shown("http://" + url, before);
        }
        assertEquals(30, BrowserCanvas.recentUrls.size());
        assertEquals("example.test/t1", BrowserCanvas.recentUrls.firstElement());

        Phone.onEventThread(() -> Browser.canvas.showInput("www."));
        Phone.settle();
        command(15);
        List list = (List) Browser.display.getCurrent();
        // The list shows the newest first: the repeated t5 ahead of t30.
        assertEquals("example.test/t5", list.getString(0));
        assertEquals("example.test/t30", list.getString(1));
    }

    @Test
    public void urlEncodingEscapesReservedAndNonAsciiCharacters() {
        // The default form turns a space into "+", escapes reserved characters and "%" in
        // lowercase hex, keeps "/", and gives é as %c3%a9 and € as %e2%82%ac, its UTF-8 bytes.
        assertEquals("a+b%26c%3dd%3fe%23f%3ag%25h/%c3%a9%e2%82%ac", ProxyClient.urlEncode("a b&c=d?e#f:g%h/\u00e9\u20ac"));
        // With false, a space becomes %20, "&" and "=" stay as they are, and a newline becomes
        // %0a.
        assertEquals("a%20b&c=%0a", ProxyClient.urlEncode("a b&c=\n", false));
    }

    @Test
    public void aTemplateGetsTheWordsInFrontAndEncodedOnlyForHttp() throws Exception {
        Callback before = BrowserCanvas.topItem();
        // For an http template the words "a&b" go in front escaped as a%26b; for https they go in
        // front as typed.
        Phone.onEventThread(() -> Browser.canvas.openLink("http://example.test/plain", "a&b"));
        before = ProxyTest.shown("a%26bhttp://example.test/plain", before);
        Phone.onEventThread(() -> Browser.canvas.openLink("https://example.test/q=", "a&b"));
        ProxyTest.shown("a&bhttps://example.test/q=", before);
    }
}
