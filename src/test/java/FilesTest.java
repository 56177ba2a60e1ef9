/*
 * Covers saving pages to files, the saved-page list, the file browser, form uploads and saving an
 * answer to a chosen folder, on file roots kept as folders under the user's home. home runs before
 * each test: it points ProxyTest at the server's ports, dismisses pages until the top one has flag
 * 1, and clears the current directory and the saved-page list. The helpers wait for the local page
 * named by a charTag code, fire its entries by link target or label, and press the left soft key,
 * waiting until the top page drops flag 4. Error checks read postBody of the document shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Saved pages, the file browser, uploads and downloads on MicroEmulator's JSR-75, whose roots are
 * the folders of ~/.microemulator/filesystem: here "0:", the first root the browser lists.
 */
public class FilesTest extends PhoneWithServer {

    static File root;

    @BeforeClass
    public static void start() throws Exception {
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/0:");
        // mkdirs returns false when the folder already exists, so the class fails at once if a
        // previous run left the root behind.
        assertTrue(root.mkdirs());
    }

    @Before
    public void home() throws Exception {
        ProxyTest.use("socket://127.0.0.1:" + server.socketPort(), "http://127.0.0.1:" + server.httpPort() + "/");
        // Each dismissal runs on the event thread until the page on top carries flag 1.
        while (!BrowserCanvas.topPage().hasFlag(1)) {
            Phone.onEventThread(() -> Browser.canvas.dismiss(BrowserCanvas.topPage()));
        }
        // Clearing the current directory and the saved pages stops each test from seeing another's
        // files.
        ConnectionFactory.currentDir = null;
        ProxyClient.savedPages.removeAllElements();
    }

    // The page of url loaded in the main view
    static Callback page(String url) throws Exception {
        ProxyTest.open(url);
        return ProxyTest.shown(url, null);
    }

    // The document on top, once it is the local page of code
    static Callback top(int code) throws Exception {
        Phone.settle();
        Callback doc = BrowserCanvas.topPage().currentItem;
        // The page text is the assert message, so a wrong page shows what was on screen.
        assertEquals(ProxyTest.text(doc), ProxyClient.charTag(code), doc.url);
        return doc;
    }

    // Fires the entry of the document on top that links to href
    static Callback follow(int code, String href) throws Exception {
        Callback doc = top(code);
        // Fires the first item whose link target equals href, settles, and returns the top page's
        // document; an AssertionError carries the page text if nothing matches.
        for (int i = 0; i < ProxyTest.items(doc).size(); i++) {
            if (href.equals(ProxyTest.items(doc).get(i)[4])) {
                ProxyTest.fire(doc, i);
                Phone.settle();
                return BrowserCanvas.topPage().currentItem;
            }
        }
        throw new AssertionError("no " + href + " in " + ProxyTest.text(doc));
    }

    static void leftSoftKey() throws Exception {
        Phone.press(-6);
        // Waits in 20 ms steps while the top page has flag 4, failing after Phone.TIMEOUT.
        for (long end = System.currentTimeMillis() + Phone.TIMEOUT; BrowserCanvas.topPage().hasFlag(4);) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.settle();
    }

    static String shownError() throws Exception {
        Phone.settle();
        // Errors are read from postBody of the current document, the text the page shows.
        return BrowserCanvas.topPage().currentItem.postBody;
    }

    @Test
    public void aSavedPageIsListedOpensWithTheServerStoppedAndIsDeleted() throws Exception {
        // An empty saveFolder makes save open the folder chooser; cwd:/0:/ and then sets: select
        // the root, and saveFolder becomes "/0:/".
        ProxyClient.saveFolder = "";
        Callback page = page("http://example.test/s");
        Phone.onEventThread(page::save);
        // no folder yet: the browser picks one
        follow(60, "cwd:/0:/");
        follow(60, "sets:");
        assertEquals("/0:/", ProxyClient.saveFolder);
        assertTrue(ProxyTest.text(top(135)).contains("example.test_s"));
        // The left soft key writes the file; its bytes must equal the server's page for that URL.
        leftSoftKey();
        File file = new File(root, "example.test_s");
        assertArrayEquals(ProxyServer.page("http://example.test/s", ""), Files.readAllBytes(file.toPath()));
        assertTrue(ProxyTest.text(top(143)).contains("file:///0:/example.test_s"));

        // Points the client at port 1, which the test server does not use, so the saved page has
        // to open from the file alone.
        ProxyTest.use("socket://127.0.0.1:1", "http://127.0.0.1:1/");
        Callback list = page(ProxyClient.charTag(136));
        // open:0: opens saved entry 0; its title and text match the page first loaded.
        follow(136, "open:0:file:///0:/example.test_s");
        Callback saved = ProxyTest.shown("file:///0:/example.test_s", list);
        assertEquals("example.test/s", saved.title);
        assertEquals(ProxyTest.text(page), ProxyTest.text(saved));

        page(ProxyClient.charTag(136));
        // The list's menu leads to the confirmation dialog, and a second left soft key removes
        // both the record and the file.
        leftSoftKey();
        follow(68, "dialog:" + ProxyClient.charTag(139));
        leftSoftKey();
        assertEquals(0, ProxyClient.savedPages.size());
        assertFalse(file.exists());
    }

    // Chooses the entry of the document on top with this label by the left soft key
    static void choose(String label) throws Exception {
        Callback doc = BrowserCanvas.topPage().currentItem;
        // focus is not reachable from the test, so reflection sets it to the labelled text item
        // before the left soft key acts on it.
        Field focus = Callback.class.getDeclaredField("focus");
        focus.setAccessible(true);
        focus.setInt(doc, ProxyTest.indexOf(doc, Callback.TEXT, label));
        leftSoftKey();
    }

    @Test
    public void aSavedPageMovesDownInItsList() throws Exception {
        for (String name : new String[] {"first", "second"}) {
            Object[] record = ProxyClient.createRecordTemplate(false);
            record[0] = "file:///0:/" + name;
            record[1] = name;
            ProxyClient.savedPages.addElement(record);
        }
        page(ProxyClient.charTag(136));
        leftSoftKey();
        // The first entry's menu lacks Move up; Move down puts "second" ahead of "first".
        assertFalse(ProxyTest.text(top(68)).contains("Move up"));
        choose("Move down");
        assertTrue(ProxyTest.text(top(136)).startsWith("second\n\nfirst\n"));
    }

    @Test
    public void theFileBrowserListsRootsAndFoldersAndMakesAFolder() throws Exception {
        page(ProxyClient.charTag(60));
        choose("0:/");
        // mkdir: opens a TextBox, and the name accepted with command 9 becomes a folder on disk.
        follow(60, "mkdir:");
        TextBox box = (TextBox) Browser.display.getCurrent();
        Phone.onEventThread(() -> {
            box.setString("Docs");
            Browser.canvas.commandAction(BrowserCanvas.commands[9], box);
        });
        Phone.settle();
        assertTrue(new File(root, "Docs").isDirectory());
        // the list made again keeps its Select key, and it opens the new folder
        assertEquals(1, BrowserCanvas.leftSlot);
        choose("Docs/");
        assertEquals("/0:/Docs/", top(60).title);
        // the folder becomes the one to save to, and the browser stays on it
        follow(60, "set:");
        assertEquals("/0:/Docs/", ProxyClient.saveFolder);
        assertEquals("/0:/Docs/", top(60).title);
        // Two cwd:.. steps climb from /0:/Docs/ to the list of roots, which starts with 0:/ and
        // 1:/.
        follow(60, "cwd:..");
        follow(60, "cwd:..");
        assertTrue(ProxyTest.text(top(60)).startsWith("0:/\n\n1:/\n"));
    }

    @Test
    public void aFileChosenInAFormIsUploadedAndTheDownloadHoldsTheServersBytes() throws Exception {
        Files.write(new File(root, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Callback form = page("http://example.test/u");
        // Firing the file field opens the browser, and get: picks hello.txt; the answer to Send
        // reports its name and 5 bytes.
        ProxyTest.fire(form, ProxyTest.indexOf(form, Callback.FILE, ""));
        follow(60, "cwd:/0:/");
        follow(60, "get:/0:/hello.txt");
        ProxyTest.fire(form, ProxyTest.indexOf(form, Callback.BUTTON, "Send"));
        Callback answer = ProxyTest.shown("http://example.test/u", form);
        assertTrue(ProxyTest.text(answer), ProxyTest.text(answer).contains("file = hello.txt (5 bytes)\n"));

        new File(root, "Down").mkdir();
        // The answer is saved through the browser link on page 135 into /0:/Down/ by put:, and the
        // new saved-page record points at that file.
        ProxyClient.saveFolder = "/0:/";
        Phone.onEventThread(answer::save);
        follow(135, ProxyClient.charTag(140));
        follow(60, "cwd:/0:/Down/");
        follow(60, "put:/0:/Down/");
        top(143);
        // The file must match the server's page for this URL built from the value it last received
        // in field 42.
        assertArrayEquals(ProxyServer.page("http://example.test/u", (String) server.lastFields[42]),
                Files.readAllBytes(new File(root, "Down/example.test_u").toPath()));
        assertEquals("file:///0:/Down/example.test_u", ((Object[]) ProxyClient.savedPages.lastElement())[0]);
    }

    // Saves the page of url in folder through the save dialog; the text shown then
    static String saveIn(String folder, String url) throws Exception {
        // Sets the folder first so that save skips the chooser; the left soft key on page 135
        // writes, and the shown text is returned.
        ProxyClient.saveFolder = folder;
        Phone.onEventThread(page(url)::save);
        top(135);
        leftSoftKey();
        return shownError();
    }

    @Test
    public void savingToAMissingFullOrForbiddenFolderShowsTheError() throws Exception {
        // The expected error is resource strings 148 and 144 joined by a space.
        String error = ProxyClient.getResourceString(148) + " " + ProxyClient.getResourceString(144);
        // A missing folder gives the error and is not created.
        assertTrue(saveIn("/0:/gone/", "http://example.test/m").endsWith(error));
        assertFalse(new File(root, "gone").exists());

        // The real file connector is kept so that the full adapter can delegate to it.
        ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///0:/");
        ConnectorAdapter refusing = new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) {
                throw new SecurityException();
            }
        };
        // a folder on a full card takes a new file but no bytes
        ConnectorAdapter full = new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                Connection real = files.open(url, mode, timeouts);
                // The proxy forwards every FileConnection call except those whose name starts with
                // openDataOutput, which get a stream that throws on its first write.
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FileConnection.class},
                        (proxy, method, args) -> method.getName().startsWith("openDataOutput")
                                ? new DataOutputStream(new OutputStream() {
                                    public void write(int b) throws IOException {
                                        throw new IOException("full");
                                    }
                                })
                                : method.invoke(real, args));
            }
        };
        // Each adapter is registered in turn and unregistered in finally, so later saves use the
        // real connector.
        for (ConnectorAdapter folder : new ConnectorAdapter[] {refusing, full}) {
            ImplFactory.registerGCF("file", folder);
            try {
                assertTrue(saveIn("/0:/", "http://example.test/f").endsWith(error));
            } finally {
                ImplFactory.unregistedGCF("file", folder);
            }
        }
        // None of the failed saves adds a saved-page record.
        assertEquals(0, ProxyClient.savedPages.size());
    }

    @Test
    public void aFileThatCannotBeReadShowsTheError() throws Exception {
        String error = ProxyClient.getResourceString(145);
        Object[] gone = ProxyClient.createRecordTemplate(false);
        // A saved-page record points at a file that does not exist; opening it shows resource
        // string 145.
        gone[0] = "file:///0:/gone.page";
        ProxyClient.savedPages.addElement(gone);
        page(ProxyClient.charTag(136));
        follow(136, "open:0:file:///0:/gone.page");
        assertTrue(shownError().endsWith(error));

        // readFile returns null for a missing path, and the same error is shown.
        assertNull(ConnectionFactory.readFile("/0:/gone.txt"));
        assertTrue(shownError().endsWith(error));
    }
}
