/*
 * Drives the speed dial and bookmark pages through key presses, local o: URLs and canvas commands,
 * then checks the records in ProxyClient's speedDials and bookmarkStore and the links the shown
 * document carries. The helpers read the top page's current Callback, run a URL on the top view,
 * type into a focused field through its TextBox editor, and press up or down until a wanted record
 * index is selected. Several tests add records to bookmarkStore or change its path. Only the move
 * test puts the list back, in a finally block, so later tests can see records left by earlier
 * ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Speed dials and bookmarks through the pages, forms and commands of the browser, and the list rules under them. */
public class BookmarksTest extends PhoneWithServer {

    @BeforeClass
    public static void start() throws Exception {
        // The link lists and the selected indexes below are checked with gridView off, so it is
        // set false once for the whole class.
        ProxyClient.gridView = false;
    }

    static Callback doc() {
        return BrowserCanvas.topPage().currentItem;
    }

    static void open(String url) throws Exception {
        // The navigation runs as an event-thread task, and settle follows so that its work has run
        // before the test reads any state.
        Phone.onEventThread(() -> Browser.canvas.navigate(url));
        Phone.settle();
    }

    // The command or link url run by the view shown, as its menu hands it on
    static void run(String url) throws Exception {
        // Null extra arguments make openUrl act as if the shown view had activated a plain link to
        // url.
        Phone.onEventThread(() -> BrowserCanvas.topPage().openUrl(url, null, null));
        Phone.settle();
    }

    static String code(int code) {
        // Packs a two-byte code into an o: URL with the low byte first, so 0x4142 gives "o:BA".
        return "o:" + (char) (code & 0xff) + (char) (code >> 8);
    }

    // Types text into the focused field through the editor it opens
    static void type(String text) throws Exception {
        // Select on a focused field opens its editor, so the current screen is expected to be the
        // TextBox the cast needs.
        Phone.press(-5);
        TextBox box = (TextBox) Browser.display.getCurrent();
        // Setting the text and firing command 9 on the box run in one event-thread task, so the
        // editor accepts exactly the given text.
        Phone.onEventThread(() -> {
            box.setString(text);
            Browser.canvas.commandAction(BrowserCanvas.commands[9], box);
        });
        Phone.settle();
    }

    static void bookmarksPage() throws Exception {
        // Resetting the path to the root first makes o:Z list the top level, whatever folder an
        // earlier test left open.
        ProxyClient.bookmarkStore.path = "/";
        open("o:Z");
    }

    static void focus(int record) throws Exception {
        // Presses down (-2) while the selection is before record and up (-1) while it is after,
        // for at most 40 presses; the assert then fails if the index was never reached, as for an
        // index past the list.
        for (int i = 0; i < 40 && BrowserCanvas.topPage().getSelectedIndex() != record; i++)
            Phone.press(BrowserCanvas.topPage().getSelectedIndex() > record ? -1 : -2);
        assertEquals(record, BrowserCanvas.topPage().getSelectedIndex());
    }

    static Object[] record(Vector<?> list, int i) {
        return (Object[]) list.elementAt(i);
    }

    static Vector<?> bookmarks() {
        return ProxyClient.bookmarkStore.items;
    }

    // The links of the document shown
    static List<String> links() throws Exception {
        // items is not reachable from the test, so reflection reads it; element 4 of each item
        // array holds its link target and is null for items without one.
        Field f = Callback.class.getDeclaredField("items");
        f.setAccessible(true);
        List<String> links = new ArrayList<>();
        for (Object item : (Vector<?>) f.get(doc()))
            if (((Object[]) item)[4] != null)
                links.add((String) ((Object[]) item)[4]);
        return links;
    }

    @Test
    public void aSpeedDialSetOnTheStartPageOpensWithItsKey() throws Exception {
        open("o:A");
        // One down and two right presses reach the third slot, whose form is titled Speed dial 3
        // while its record sits at index 2 of speedDials.
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        assertEquals("Speed dial 3", doc().title);
        type("Dial");
        Phone.press(-2);
        type("http://example.test/dial");
        // The left soft key saves the form and returns to the start page, which then links
        // speeddial:2.
        Phone.press(-6);
        assertEquals("o:A", doc().url);
        assertTrue(links().contains("speeddial:2"));
        assertEquals("http://example.test/dial", record(ProxyClient.speedDials, 2)[0]);
        assertEquals("Dial", record(ProxyClient.speedDials, 2)[1]);

        // Star then 3 opens that dial from the start page; the loop spins until its URL is shown
        // and done loading, and fails once Phone.TIMEOUT has passed.
        Phone.press('*');
        Phone.press('3');
        for (long end = System.currentTimeMillis() + Phone.TIMEOUT; !"http://example.test/dial".equals(doc().url) || doc().isLoading();)
            assertTrue(System.currentTimeMillis() < end);
        assertEquals("example.test/dial", doc().title);
    }

    @Test
    public void aBookmarkIsAddedMovedIntoAFolderAndDeleted() throws Exception {
        open("o:A");
        // This opens the add-bookmark form for the page shown, o:A, and the saved record becomes
        // the last one in the store.
        open("nint:dialog:o:Y");
        type("Start");
        Phone.press(-6);
        // Record fields used here: 0 holds the URL, 1 the title and 9 the folder path. A folder is
        // a record whose title is its path.
        Object[] added = record(bookmarks(), bookmarks().size() - 1);
        assertEquals("o:A", added[0]);
        assertEquals("Start", added[1]);

        bookmarksPage();
        // The new folder form stores the typed name Work as the path /Work/ in a record at the end
        // of the list.
        run("dialog:o:e");
        type("Work");
        Phone.press(-6);
        int folder = bookmarks().size() - 1;
        assertEquals("/Work/", record(bookmarks(), folder)[1]);

        focus(bookmarks().indexOf(added));
        // The three codes and the folder link run in this order; only the final state is checked,
        // with the record filed in /Work/.
        run(code(8194));
        run("bookmark:" + folder + ":" + code(903));
        run(code(8195));
        run(code(8199));
        assertEquals("/Work/", added[9]);
        // The record's index is looked up again because the move may have shifted it.
        assertTrue(links().contains("bookmark:" + bookmarks().indexOf(added)));

        focus(bookmarks().indexOf(added));
        run("dialog:o:c");
        // The left soft key confirms the dialog; the record leaves the store and one link remains
        // on the page.
        Phone.press(-6);
        assertFalse(bookmarks().contains(added));
        assertEquals(1, links().size());
    }

    @Test
    public void afterAMoveTheIdLinksFollowTheOrder() throws Exception {
        bookmarksPage();
        Object[] second = record(bookmarks(), 1);
        // Moves the record at index 1 to index 0 with the same code sequence used for filing into
        // a folder.
        focus(1);
        run(code(8194));
        focus(0);
        run(code(8195));
        run(code(8199));
        assertEquals(0, bookmarks().indexOf(second));
        // Checks a chain in list order, skipping records whose int field 5 is 82: each record's
        // field 8 must equal field 7 of the checked record before it, and the first one's field 8
        // must be sixteen zero bytes.
        byte[] previous = new byte[16];
        for (Object record : bookmarks()) {
            if (ProxyClient.getIntAt((Object[]) record, 5) != 82) {
                assertArrayEquals(previous, (byte[]) ((Object[]) record)[8]);
                previous = (byte[]) ((Object[]) record)[7];
            }
        }
    }

    static Object[] bookmark(String title, String folder) {
        // Title and folder path are filled in; the other fields keep the values of a bookmark
        // template.
        Object[] record = ProxyClient.createRecordTemplate(true);
        record[1] = title;
        record[9] = folder;
        return record;
    }

    // Chooses the entry of the page menu over the list with the left soft key
    static void choose(String label) throws Exception {
        // The left soft key opens the page menu, then FilesTest.choose focuses the labelled entry
        // and presses the left soft key again.
        Phone.press(-6);
        FilesTest.choose(label);
    }

    @Test
    public void aMoveTradesPlacesWithTheNeighbourTheFolderShowsAndNoOther() throws Exception {
        // The current list is kept so that finally can restore it for later tests.
        Vector<?> before = bookmarks();
        Object[] net = bookmark("Example net", "/"), inside = bookmark("Inside", "/Trips/");
        Object[] news = bookmark("Example news", "/"), trips = bookmark("/Trips/", "/");
        // trips gets field 3 set to 10, as the folder record in aFolderListsOnlyWhatIsFiledInIt
        // does.
        trips[3] = new Integer(10);
        // Store order is net, inside, news, trips; the root shows net, news and trips, because
        // inside is filed in /Trips/.
        ProxyClient.bookmarkStore.setList(new Vector<Object>(java.util.Arrays.asList(net, inside, news, trips)));
        try {
            bookmarksPage();
            focus(0);
            Phone.press(-6);
            assertFalse(ProxyTest.text(doc()).contains("Move up"));
            Phone.press(-7);
            // Move down swaps net with news, the next record the root shows, and leaves inside in
            // place: inside, news, net, trips. The selection follows net to store index 2.
            choose("Move down");
            assertEquals(java.util.Arrays.asList(inside, news, net, trips), bookmarks());
            assertEquals(java.util.Arrays.asList("bookmark:1", "bookmark:2", "bookmark:3:" + code(903)), links());
            assertEquals(2, BrowserCanvas.topPage().getSelectedIndex());

            focus(3);
            // Move up swaps trips' neighbour net with trips, giving inside, news, trips, net; net
            // is then the last one shown, so its menu lacks Move down.
            choose("Move up");
            assertEquals(java.util.Arrays.asList(inside, news, trips, net), bookmarks());
            focus(3);
            Phone.press(-6);
            assertFalse(ProxyTest.text(doc()).contains("Move down"));
            Phone.press(-7);

            // a folder's Up entry is no record: nothing to edit, delete or cut there
            run("bookmark:2:" + code(903));
            Phone.press(-6);
            // The menu page's text is split into its lines so that whole labels are compared.
            List<String> menu = java.util.Arrays.asList(ProxyTest.text(doc()).split("\n"));
            assertTrue(menu.contains("New folder"));
            assertFalse(menu.contains("Edit") || menu.contains("Delete") || menu.contains("Cut"));
            Phone.press(-7);
        } finally {
            // Restoring the saved list keeps these four records out of the later tests.
            ProxyClient.bookmarkStore.setList(before);
        }
    }

    @Test
    public void aFolderListsOnlyWhatIsFiledInIt() throws Exception {
        Object[] folder = ProxyClient.createRecordTemplate(true);
        folder[1] = "/Trips/";
        folder[3] = new Integer(10);
        Object[] inside = ProxyClient.createRecordTemplate(true);
        inside[0] = "http://example.test/in";
        inside[9] = "/Trips/";
        // Both records go at the end of the list, so inside sits right after folder, at index + 1.
        ProxyClient.bookmarkStore.items.addElement(folder);
        ProxyClient.bookmarkStore.items.addElement(inside);
        bookmarksPage();
        int index = bookmarks().indexOf(folder);
        assertTrue(links().contains("bookmark:" + index + ":" + code(903)));
        assertFalse(links().contains("bookmark:" + (index + 1)));

        run("bookmark:" + index + ":" + code(903));
        // Inside the folder the page holds the up link with index -1 and then the filed record;
        // running the up link sets the path back to the root.
        assertEquals(java.util.Arrays.asList("bookmark:-1:" + code(902), "bookmark:" + (index + 1)), links());
        run("bookmark:-1:" + code(902));
        assertEquals("/", ProxyClient.bookmarkStore.path);
    }

    @Test
    public void theFormOfASlotPastTheNineSavesNothing() throws Exception {
        // Fills the store to ten records and adds one more, so the focused last record's index is
        // at least 10. Its speed dial form is titled with the list size, and saving it leaves
        // speedDials at nine entries.
        while (bookmarks().size() < 10)
            ProxyClient.bookmarkStore.items.addElement(ProxyClient.createRecordTemplate(true));
        ProxyClient.bookmarkStore.items.addElement(ProxyClient.createRecordTemplate(true));
        bookmarksPage();
        focus(bookmarks().size() - 1);
        open("dialog:o:4");
        assertEquals("Speed dial " + bookmarks().size(), doc().title);
        type("Ten");
        Phone.press(-6);
        assertEquals(9, ProxyClient.speedDials.size());
        for (Object record : ProxyClient.speedDials)
            assertFalse("Ten".equals(((Object[]) record)[1]));
    }
}
