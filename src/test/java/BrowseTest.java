/*
 * Exercises browsing through key presses, pointer events and canvas command slots against the test
 * server. It covers the URL box editor, the in-canvas address bar and its suggestions, scrolling
 * and link focus, the long-press menu, form posting, history, reload, home and stop. load
 * remembers the document shown before opening a URL and waits, through ProxyTest.shown, for a new
 * document at that URL. Tests compare server.answered before and after a step to count the
 * requests it made. command fires a canvas command slot against a given screen on the event
 * thread, then settles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Browsing on the stand-in: the two address editors, reading a page, forms, back, forward, reload, stop, home. */
public class BrowseTest extends PhoneWithServer {

    /**
     * The canvas is cached once for the class and shared by all its tests.
     */
    static BrowserCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Browser.canvas;
    }

    static ProxyClient view() {
        return BrowserCanvas.topPage();
    }

    static Callback load(String url) throws Exception {
        // The previous document lets shown tell the newly loaded one apart from it.
        Callback before = view().currentItem;
        ProxyTest.open(url);
        return ProxyTest.shown(url, before);
    }

    static void command(int slot, Displayable screen) throws Exception {
        Phone.onEventThread(() -> canvas.commandAction(BrowserCanvas.commands[slot], screen));
        Phone.settle();
    }

    static void keys(int... keys) throws Exception {
        for (int key : keys) {
            Phone.press(key);
        }
    }

    static ProxyClient bar() throws Exception {
        // After showPopup with these arguments, the address bar is the top ProxyClient, so view()
        // returns it.
        Phone.onEventThread(() -> canvas.showPopup("", null, 16, view()));
        Phone.settle();
        return view();
    }

    @Test
    public void anAddressTypedInTheUrlBoxIsLoadedOnceAndTheBoxKeepsTheTypedAddresses() throws Exception {
        load("http://example.test/u");
        Callback before = view().currentItem;
        // Requests answered so far, so that loading the typed address can be counted as exactly
        // one.
        int requests = server.answered;
        ProxyTest.open("o:P");
        Phone.settle();
        EditorBox box = canvas.inputBox;
        assertSame(box, Browser.display.getCurrent());
        assertEquals("www.", box.getString());
        command(11, box);
        assertEquals("", box.getString());
        // an empty address is refused: the page stays
        command(9, box);
        assertSame(canvas, Browser.display.getCurrent());
        assertSame(before, view().currentItem);

        ProxyTest.open("o:P");
        Phone.settle();
        // Command 18 fills the box with the address of the page shown.
        command(18, box);
        assertEquals("http://example.test/u", box.getString());
        box.setString("example.test/typed");
        command(9, box);
        // the stand-in completes the address as a proxy does
        ProxyTest.shown("http://example.test/typed", before);
        // Exactly one request loads the typed address, and recentUrls ends with it as typed,
        // without the scheme.
        assertEquals(requests + 1, server.answered);
        assertEquals("example.test/typed", BrowserCanvas.recentUrls.lastElement());

        ProxyTest.open("o:P");
        Phone.settle();
        // Command 15 shows the list of typed addresses; command 4 there returns to the box, and
        // command 9 puts the selected entry into it.
        command(15, box);
        List typed = (List) Browser.display.getCurrent();
        command(4, typed);
        assertSame(box, Browser.display.getCurrent());
        command(15, box);
        typed = (List) Browser.display.getCurrent();
        command(9, typed);
        assertEquals("example.test/typed", box.getString());
        // Command 10 closes the box and shows the canvas again.
        command(10, box);
        assertSame(canvas, Browser.display.getCurrent());
    }

    @Test
    public void theAddressBarGoesToItsFirstSuggestionAndItsMenuHandsTheTextToTheUrlBox() throws Exception {
        load("http://example.test/b");
        ProxyClient bar = bar();
        assertEquals("http://example.test/b", bar.address);
        // the first key replaces the page's address
        keys(51, 51, 57, 57, 50);
        // The wait lets the caret task commit the last pending letter before the address is read.
        Thread.sleep(1300);
        Phone.settle();
        assertEquals("exa", bar.address);
        assertEquals("example.com", bar.suggestions.elementAt(bar.highlightIndex));

        // Menu, Edit
        keys(-6, -2, -2, -5);
        assertEquals("exa", canvas.inputBox.getString());
        // Closing the editor leaves the bar on top; Select then loads the highlighted suggestion,
        // which is recorded without its scheme.
        command(10, canvas.inputBox);
        assertSame(bar, view());
        keys(-5);
        ProxyTest.shown("http://example.com", null);
        assertEquals("example.com", BrowserCanvas.recentUrls.lastElement());
    }

    @Test
    public void suggestionsAreSortedByTheAddressAfterItsSchemeOnceEachAndEndWithSearchAndEdit() throws Exception {
        Vector typed = BrowserCanvas.recentUrls;
        String[] extra = {"https://example.co.uk/x", "www.example.cz", "other.test", "http://example.com/", "www."};
        ProxyClient bar = bar();
        try {
            // The extra addresses include scheme variants, a trailing slash and entries that do
            // not match, to exercise merging and filtering in the suggestion list.
            typed.addAll(Arrays.asList(extra));
            Phone.onEventThread(() -> bar.setText("example.c"));
            assertEquals(Arrays.asList("https://example.co.uk/x", "example.com", "example.com/news/", "www.example.cz",
                    "Search for example.c", "Edit address"), bar.suggestions);
        } finally {
            // The extras are removed and the bar is closed so that later tests see the original
            // list.
            typed.removeAll(Arrays.asList(extra));
            Phone.onEventThread(() -> canvas.closePage(bar));
        }
    }

    @Test
    public void theClearKeyDeletesInTheAddressBarAndGoesBackOnAPage() throws Exception {
        load("http://example.test/k");
        // Two pages are loaded so that going back has somewhere to go.
        Callback page = load("http://example.test/k/1");
        ProxyClient bar = bar();
        // the first key drops the page's address whole; a key's pending letter is deleted at once
        keys(-8);
        assertEquals("", bar.address);
        // 2 then 3 leaves a committed a and a pending letter on key 3; clear removes only the
        // pending one.
        keys(50, 51, -8);
        assertEquals("a", bar.address);
        Phone.onEventThread(() -> canvas.closePage(bar));
        // With the bar closed, clear acts as Back and shows the first page again.
        keys(-8);
        ProxyTest.shown("http://example.test/k", page);
    }

    @Test
    public void keysScrollAPageMoveToTheSecondLinkAndFollowIt() throws Exception {
        ProxyClient view = view();
        // the page runs from below the title row to the soft keys
        assertEquals(BrowserCanvas.rowHeight, view.top);
        assertEquals(BrowserCanvas.logicalHeight - BrowserCanvas.barHeight, view.top + view.height);
        Callback page = load("http://example.test/long");
        // 8 scrolls the long page down, and 2 scrolls it back to the top.
        keys(56);
        assertTrue(page.getScrollY() > 0);
        keys(50);
        assertEquals(0, page.getScrollY());

        page = load("http://example.test/r");
        // Two downs focus the second link, /r/2, and Select follows it.
        keys(-2, -2);
        assertEquals("http://example.test/r/2", page.getHref());
        keys(-5);
        ProxyTest.shown("http://example.test/r/2", page);
    }

    @Test
    public void aLongPressOpensThePageMenuAtTheLinkAndItsReleaseFollowsNothing() throws Exception {
        Callback page = load("http://example.test/p");
        ProxyClient view = view();
        // Element 6 of the text item is its box; the press lands 4 right and 2 down inside the
        // link, relative to the view's origin.
        int[] box = (int[]) ProxyTest.items(page).get(ProxyTest.indexOf(page, Callback.TEXT, "http://example.test/p/3"))[6];
        int x = view.left + box[0] + 4;
        int y = view.top + box[1] + 2;
        Phone.onEventThread(() -> canvas.pointerPressed(x, y));
        // Holding longer than a tap makes it a long press, so the release opens the menu o:{
        // instead of loading the link.
        Thread.sleep(1300);
        Phone.onEventThread(() -> canvas.pointerReleased(x, y));
        Phone.settle();
        ProxyClient menu = view();
        assertEquals("o:{", menu.currentItem.url);
        assertNull(view.loadingItem());
        // The menu's left edge lines up with the link's box, and the page underneath stays
        // current.
        assertEquals(view.left + box[0], menu.left);
        assertSame(page, view.currentItem);
        // Go
        keys(-5);
        ProxyTest.shown("http://example.test/p/3", page);
    }

    @Test
    public void aFormFieldIsFilledThroughTheEditorAndTheListAndItsValuesArePosted() throws Exception {
        Callback page = load("http://example.test/f");
        // past the five links to the name field
        keys(-2, -2, -2, -2, -2, -2, -5);
        EditorBox editor = (EditorBox) Browser.display.getCurrent();
        // The name is typed into the editor and accepted with command 9; the page text then shows
        // it.
        editor.setString("ann");
        command(9, editor);
        assertTrue(ProxyTest.text(page).contains("ann\n"));
        // Down and Select open the o:l list; down and Select there pick an entry, which the post
        // later carries as colour = blue.
        keys(-2, -5);
        assertEquals("o:l", view().currentItem.url);
        keys(-2, -5);
        assertSame(page, view().currentItem);
        // past the check box and the file field to Send
        keys(-2, -2, -2, -5);
        // Send posts to the same URL, and the server's answer lists each field as "name = value".
        String posted = ProxyTest.text(ProxyTest.shown("http://example.test/f", page));
        assertTrue(posted, posted.contains("name = ann\n") && posted.contains("colour = blue\n"));
    }

    @Test
    public void backForwardReloadAndHome() throws Exception {
        Callback first = load("http://example.test/n1");
        Callback second = load("http://example.test/n2");
        int requests = server.answered;
        // Back on the right soft key shows the page kept in the history
        keys(-7);
        assertSame(first, ProxyTest.shown("http://example.test/n1", second));
        // Two # presses go forward to n2 from history without a request, while o:S reloads it as a
        // new document with one request.
        keys(35, 35);
        assertSame(second, ProxyTest.shown("http://example.test/n2", first));
        assertEquals(requests, server.answered);
        ProxyTest.open("o:S");
        assertNotSame(second, ProxyTest.shown("http://example.test/n2", second));
        assertEquals(requests + 1, server.answered);
        // Command 13 goes home, to the start page o:A.
        command(13, canvas);
        assertEquals("o:A", view().currentItem.url);
    }

    @Test
    public void stopDropsThePageBeingLoadedAndItsLateAnswer() throws Exception {
        Callback page = load("http://example.test/s");
        ProxyTest.open("http://example.test/s/slow");
        // The slow load is under way when Back stops it, leaving nothing loading.
        Thread.sleep(300);
        keys(-7);
        assertNull(view().loadingItem());
        // The wait outlasts the slow answer; it is dropped, the old page stays current and a later
        // load still works.
        Thread.sleep(4500);
        Phone.settle();
        assertSame(page, view().currentItem);
        load("http://example.test/s/1");
    }
}
