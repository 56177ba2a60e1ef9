/*
 * Drives the browser's own pages on an emulated phone with key presses and opened addresses, then
 * checks the top page's document, title, soft-key labels and the first tab stack. The phone and
 * its proxy are started once for the class by the base class. The @Before method returns to the
 * start page, so no test depends on what an earlier one left open. The helpers read the private
 * items vector of the current document by reflection and turn each item into a plain string to
 * compare. Each action runs on the display's event thread and is followed by Phone.settle, so the
 * view has stopped changing before anything is asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** The browser's own pages: the start page, menus, dialogs and overlays, opened by keys and addresses. */
public class LocalPagesTest extends PhoneWithServer {

    // Each test starts on the start page with nothing above it
    @Before
    public void home() throws Exception {
        // Pops every page above the bottom of the first tab stack, so menus, dialogs or overlays
        // left by an earlier test are gone; the UI changes are made on the event thread.
        Phone.onEventThread(() -> {
            while (BrowserCanvas.tabStacks[0].size() > 1)
                Browser.canvas.closePage(BrowserCanvas.topPage());
            // The canvas is made the shown screen again, since a test can leave a TextBox current.
            Browser.display.setCurrent(Browser.canvas);
            // Opening o:A shows the start page, which the first test expects under the title Start
            // page.
            Browser.canvas.openUrl("o:A", null, null);
        });
        Phone.settle();
    }

    /**
     * The document of the topmost page of the current view.
     */
    static Callback doc() {
        return BrowserCanvas.topPage().currentItem;
    }

    // The entries of a page, text and target of each item that has a target; with all, its texts
    static List<String> items(Callback doc, boolean all) throws Exception {
        // Each element of items is an Object[] whose slot 1 is the text and slot 4 the target.
        // With all, every item with non-empty text is kept as its text. Otherwise only items with
        // a non-null target are kept, as text>target, for example Empty>speeddial:2.
        Field field = Callback.class.getDeclaredField("items");
        field.setAccessible(true);
        List<String> list = new ArrayList<>();
        for (Object item : (Vector<?>) field.get(doc)) {
            Object[] slots = (Object[]) item;
            if (all ? slots[1].toString().length() > 0 : slots[4] != null)
                list.add(all ? (String) slots[1] : slots[1] + ">" + slots[4]);
        }
        return list;
    }

    static List<String> entries(Callback doc) throws Exception {
        return items(doc, false);
    }

    static List<String> texts(Callback doc) throws Exception {
        return items(doc, true);
    }

    /**
     * The label of the command now placed in a soft-key slot such as leftSlot or rightSlot.
     */
    static String label(int slot) {
        return BrowserCanvas.commands[slot].getLabel();
    }

    /**
     * Opens an address as the browser itself would, on the event thread, then waits until the page
     * is steady.
     */
    static void open(String url) throws Exception {
        Phone.onEventThread(() -> Browser.canvas.openUrl(url, null, null));
        Phone.settle();
    }

    @Test
    public void startPageShowsTheAddressFieldAndNineSpeedDialsBetweenTitleAndSoftKeys() throws Exception {
        // The same view object is checked before and after the screen is turned, so it is read
        // once here.
        ProxyClient view = BrowserCanvas.topPage();
        assertEquals("Start page", doc().title);
        // The address field comes first, then nine speed dials numbered 0 to 8; the unset ones
        // read Empty.
        assertEquals(Arrays.asList("www.>o:P", "Example>speeddial:0", "Example org>speeddial:1", "Empty>speeddial:2",
                "Empty>speeddial:3", "Empty>speeddial:4", "Empty>speeddial:5", "Empty>speeddial:6", "Empty>speeddial:7",
                "Empty>speeddial:8"), entries(doc()));
        // The page starts one row below the top of the screen and ends at the soft-key bar,
        // leaving those strips to the title and the soft keys.
        assertEquals(BrowserCanvas.rowHeight, view.top);
        assertEquals(BrowserCanvas.logicalHeight - BrowserCanvas.barHeight, view.top + view.height);
        assertEquals("Menu", label(BrowserCanvas.leftSlot));
        // turned, the page is laid out again at the new width of the screen
        Phone.onEventThread(() -> Browser.canvas.setLandscape(true));
        // lastWidth is the width at which the document was last laid out; after each turn it must
        // equal the viewport width.
        assertEquals(view.viewportWidth, doc().lastWidth);
        Phone.onEventThread(() -> Browser.canvas.setLandscape(false));
        assertEquals(view.viewportWidth, doc().lastWidth);

        // the field has the focus; down goes into the grid, right along a row, down a row
        assertEquals("o:P", doc().getHref());
        // -2 moves down and -4 right: from the field down to dial 0, then right to dial 1. The
        // next down lands on dial 4, so a row holds three dials.
        Phone.press(-2);
        Phone.press(-4);
        assertEquals("speeddial:1", doc().getHref());
        Phone.press(-2);
        assertEquals("speeddial:4", doc().getHref());
        // Up from dial 4 returns to dial 1, left reaches dial 0, Example, and -5 opens it.
        Phone.press(-1);
        Phone.press(-3);
        Phone.press(-5);
        // settle only waits for the view to stop changing, so the sleep gives the network load
        // time to finish first.
        Thread.sleep(1000);
        Phone.settle();
        assertEquals("http://example.com/", doc().url);
    }

    @Test
    public void theLeftSoftKeyOpensTheMainMenuWhoseEntriesMoveAndOpenTheirPages() throws Exception {
        // -6, the left soft key labelled Menu, opens the main menu as a page with flag 2 on top of
        // the start page.
        Phone.press(-6);
        ProxyClient menu = BrowserCanvas.topPage();
        assertTrue(menu.hasFlag(2));
        assertEquals(Arrays.asList("Go to address>o:P", "Start page>o:A", "Bookmarks>o:Z", "Add bookmark>nint:dialog:o:Y",
                "Speed dials>o:[", "History>o:I", "Search>o:m", "Saved pages>o:\u0088", "Files>o:<", "Back>o:Q", "Forward>o:R",
                "Reload>o:S", "Page>menu:o:D", "Tabs>menu:o:\u0102", "More>menu:o:\u0113", "Settings>o:\u1100", "Exit>o:O"), entries(doc()));
        assertEquals("Select", label(BrowserCanvas.leftSlot));
        assertEquals("Cancel", label(BrowserCanvas.rightSlot));
        // taller than the screen, it is kept above the soft keys and scrolls with its focus
        assertTrue(menu.top + menu.height <= BrowserCanvas.logicalHeight - BrowserCanvas.barHeight);
        // Up from the first entry wraps round to the last one, Exit, and the menu scrolls to keep
        // it in view.
        Phone.press(-1);
        assertEquals("o:O", doc().getHref());
        assertTrue(doc().getScrollY() > 0);

        // up from Exit to Page, whose submenu opens beside the menu; left closes it again
        for (int i = 0; i < 4; i++)
            Phone.press(-1);
        // The four ups pass Settings, More and Tabs and stop on Page. Select opens its submenu as
        // a third entry on the stack.
        Phone.press(-6);
        assertEquals("o:D", doc().url);
        assertEquals(3, BrowserCanvas.tabStacks[0].size());
        // Left closes the submenu, and the main menu, whose address is o:B, is on top again.
        Phone.press(-3);
        assertEquals("o:B", doc().url);

        // down from Page wraps round to Bookmarks; Select opens it in the page below
        for (int i = 0; i < 7; i++)
            Phone.press(-2);
        // Seven downs from Page go through Tabs, More, Settings and Exit, wrap to Go to address
        // and Start page, and stop on Bookmarks.
        assertEquals("o:Z", doc().getHref());
        Phone.press(-6);
        // Select takes the menu away as well: one page is left, and it is now the bookmarks.
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
        assertEquals("o:Z", doc().url);

        // Cancel closes the menu and leaves the page
        Phone.press(-6);
        // -7, the right soft key labelled Cancel, closes the menu without opening anything.
        Phone.press(-7);
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
        assertEquals("o:Z", doc().url);
    }

    @Test
    public void findInPageFromThePageMenuAsksAgainWhenNothingIsFound() throws Exception {
        // Find needs a loaded page to search, and the page menu is opened directly by its menu:
        // address.
        open("http://example.test/find");
        open("menu:o:D");
        for (int i = 0; i < 4; i++)
            Phone.press(-2);
        // Four downs lead to the find entry, and Select replaces the canvas with a TextBox.
        Phone.press(-6);
        TextBox box = (TextBox) Browser.display.getCurrent();
        assertTrue(box.getTitle().startsWith("Find in page"));
        Phone.onEventThread(() -> {
            box.setString("nowhere");
            // Passing commands[9] with the box submits the search text as the user's command
            // would.
            Browser.canvas.commandAction(BrowserCanvas.commands[9], box);
        });
        Phone.settle();
        // When nothing matches, the only text on the page is the question; Select opens the box
        // again with the last text kept.
        assertEquals(Arrays.asList("Not found. Find again?"), texts(doc()));
        Phone.press(-6);
        TextBox again = (TextBox) Browser.display.getCurrent();
        assertEquals("nowhere", again.getString());

        // found: the soft keys go to the next place and end the search
        Phone.onEventThread(() -> {
            again.setString("find");
            Browser.canvas.commandAction(BrowserCanvas.commands[9], again);
        });
        Phone.settle();
        // While a match is shown, the soft keys read Find next and Stop; Stop brings back Menu.
        assertEquals("Find next", label(BrowserCanvas.leftSlot));
        assertEquals("Stop", label(BrowserCanvas.rightSlot));
        Phone.press(-7);
        assertEquals("Menu", label(BrowserCanvas.leftSlot));
    }

    @Test
    public void theClearHistoryDialogAnswersNoAndYes() throws Exception {
        // Loading a network page adds to visitedPages; the sleep lets the load finish before the
        // count is taken.
        open("http://example.com/a");
        Thread.sleep(1000);
        Phone.settle();
        int visited = BrowserCanvas.visitedPages.size();
        assertTrue(visited > 0);

        // dialog:o: opens the clear-history question as a page with flag 4.
        open("dialog:o: ");
        assertTrue(BrowserCanvas.topPage().hasFlag(4));
        assertEquals(Arrays.asList("Clear the history?"), texts(doc()));
        assertEquals("Yes", label(BrowserCanvas.leftSlot));
        assertEquals("No", label(BrowserCanvas.rightSlot));
        // No closes the dialog and keeps the history. Yes below also closes it but empties
        // visitedPages and leaves the start page showing.
        Phone.press(-7);
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
        assertEquals(visited, BrowserCanvas.visitedPages.size());

        open("dialog:o: ");
        Phone.press(-6);
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
        assertEquals(0, BrowserCanvas.visitedPages.size());
        assertEquals("o:A", doc().url);
    }

    @Test
    public void aMessageShowsAndClosesByItselfAnErrorWhenCancelled() throws Exception {
        // The overlay's lifetime is 500 ms. Its two strings are joined into one text, with the
        // space and the & kept as given.
        Phone.onEventThread(() -> BrowserCanvas.showTimedOverlay(500, "Saved", " 50% & done"));
        Phone.settle();
        assertTrue(BrowserCanvas.topPage().hasFlag(8));
        assertEquals(Arrays.asList("Saved 50% & done"), texts(doc()));
        // After 800 ms, well past the 500 ms, the overlay has closed by itself.
        Thread.sleep(800);
        Phone.settle();
        assertEquals(1, BrowserCanvas.tabStacks[0].size());

        Phone.onEventThread(() -> BrowserCanvas.showError("No connection"));
        Thread.sleep(800);
        Phone.settle();
        // Only the end of the error text is compared.
        assertTrue(texts(doc()).get(0).endsWith("No connection"));
        Phone.press(-7);
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
    }

    @Test
    public void holdingStarShowsTheShortcutsAndASecondKeyRunsOne() throws Exception {
        // The star key is held 1800 ms without a release, which opens the shortcut page o:L.
        Phone.onEventThread(() -> Browser.canvas.keyPressed('*'));
        Thread.sleep(1800);
        Phone.settle();
        assertEquals("o:L", doc().url);
        // The speed dials appear first as ext: entries, followed by Full screen.
        assertEquals(Arrays.asList("Example>ext:http://example.com/", "Example org>ext:http://example.org/", "Full screen>o:x"),
                entries(doc()).subList(0, 3));
        // connected is read before the second star press and must differ after it, which shows
        // that a shortcut ran and the shortcut page closed.
        boolean full = ProxyClient.connected;
        Phone.onEventThread(() -> {
            Browser.canvas.keyReleased('*');
            Browser.canvas.keyPressed('*');
            Browser.canvas.keyReleased('*');
        });
        Phone.settle();
        assertEquals(1, BrowserCanvas.tabStacks[0].size());
        assertFalse(full == ProxyClient.connected);
        // The mode is toggled back, so later tests start in the same mode as before.
        Phone.onEventThread(() -> Browser.canvas.toggleMode());
    }
}
