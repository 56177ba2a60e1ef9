/*
 * Runs the browser's page loading against a local ProxyServer and checks pages, links, forms,
 * redirects, errors and server failover. start() launches the server on ports it reports back,
 * writes them into the JAD and boots the phone, and before each test use() points ProxyClient at
 * that server's socket and http addresses. Tests either navigate the shown view and poll with
 * shown(), or run a Callback synchronously with load(). Items, focus and field blocks are read and
 * set through reflection and ProxyClient's static fields, which all tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** Pages loaded through the stand-in proxy, and the rules the load rests on. */
public class ProxyTest {

    /**
     * Shared by every test; send() reads lastFields from it to see what the server decoded from
     * the last request.
     */
    static ProxyServer server;
    static String socketUrl;
    static String httpUrl;

    @BeforeClass
    public static void start() throws Exception {
        server = new ProxyServer();
        // Started with 0 and 0, and the ports actually used are read back through socketPort and
        // httpPort for both URLs and for the JAD.
        server.start(0, 0);
        socketUrl = "socket://127.0.0.1:" + server.socketPort();
        httpUrl = "http://127.0.0.1:" + server.httpPort() + "/";
        Phone.start(Phone.jad(server.socketPort(), server.httpPort()), "memory");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop(server);
    }

    @Before
    public void useStandIn() {
        use(socketUrl, httpUrl);
    }

    // Points the client at two servers, the first one chosen, with no connection open
    static void use(String first, String second) {
        // Dropping the kept connection makes the next request open a fresh one on the server
        // chosen below.
        if (ProxyClient.keptConnection != null) {
            ProxyClient.keptConnection.closeAndReset();
        }
        ProxyClient.serverUrls = new String[] {first, second};
        ProxyClient.connectedOk = false;
        ProxyClient.serverIndex = -1;
        ProxyClient.activeServerIndex = 0;
        ProxyClient.connectionType = 0;
    }

    // The document shown once it is loaded from url, other than the one before
    static Callback shown(String url, Callback before) throws Exception {
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        Callback doc;
        // Polls every 50 ms until the top page's current item exists, is not before, has this url
        // and has finished loading; the assertion fails the test after Phone.TIMEOUT milliseconds.
        while ((doc = BrowserCanvas.topPage().currentItem) == null || doc == before || !url.equals(doc.url)
                || doc.isLoading()) {
            assertTrue("no page " + url, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Lets queued work on the event thread finish, so the returned document is complete.
        Phone.settle();
        return doc;
    }

    static void open(final String url) throws Exception {
        Phone.onEventThread(() -> Browser.canvas.navigate(url));
    }

    // A document of the current view loaded on this thread through Callback's own loader
    static Callback load(String url, String post) {
        // The load runs on the calling thread and does not wait for the event thread; the argument
        // slots are the address, two nulls and the post body, which is null for a plain request.
        Callback doc = new Callback(BrowserCanvas.topPage());
        doc.setArgs(new Object[] {url, null, null, post});
        doc.run();
        return doc;
    }

    static List<Object[]> items(Callback doc) throws Exception {
        // Reads the private items vector. The returned list is new, but its Object[] entries are
        // the document's own, so writing into one changes the document itself.
        Field f = Callback.class.getDeclaredField("items");
        f.setAccessible(true);
        List<Object[]> items = new ArrayList<>();
        for (Object item : (Vector<?>) f.get(doc)) {
            items.add((Object[]) item);
        }
        return items;
    }

    static String text(Callback doc) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object[] item : items(doc)) {
            // One label per line, so a test can look for "label\n" to match a whole item; a null
            // label appends the text "null".
            text.append(item[1]).append('\n');
        }
        return text.toString();
    }

    static int indexOf(Callback doc, int kind, String label) throws Exception {
        List<Object[]> items = items(doc);
        for (int i = 0; i < items.size(); i++) {
            // The first item matching both kind and label wins. If nothing matches, the
            // AssertionError names the label so the failing test shows what was missing.
            if (((Integer) items.get(i)[0]) == kind && label.equals(items.get(i)[1])) {
                return i;
            }
        }
        throw new AssertionError("no " + label);
    }

    // Focuses an item and fires it, as the view's fire key does
    static void fire(Callback doc, int item) throws Exception {
        Field focus = Callback.class.getDeclaredField("focus");
        focus.setAccessible(true);
        // Sets the private focus index directly, then activates on the event thread just as the
        // fire key would.
        focus.setInt(doc, item);
        Phone.onEventThread(doc::activateFocus);
    }

    @Test
    public void aPageOpenedLoadsThroughTheProxyAndItsLinksAndFormWork() throws Exception {
        open("http://example.test/a");
        Callback doc = shown("http://example.test/a", null);
        assertEquals("example.test/a", doc.title);
        assertTrue(text(doc).contains("This page is http://example.test/a\n"));
        List<String> links = new ArrayList<>();
        for (Object[] item : items(doc)) {
            // A TEXT item whose slot 4 is set is a link, and slot 4 holds its address; the page
            // carries five of them, the first pointing to /a/1.
            if (item[4] != null && ((Integer) item[0]) == Callback.TEXT) {
                links.add((String) item[4]);
            }
        }
        assertEquals("http://example.test/a/1", links.get(0));
        assertEquals(5, links.size());

        // The link's label is its own address, so indexOf finds it by that text.
        fire(doc, indexOf(doc, Callback.TEXT, "http://example.test/a/2"));
        doc = shown("http://example.test/a/2", doc);
        assertEquals("example.test/a/2", doc.title);

        fire(doc, indexOf(doc, Callback.BUTTON, "Send"));
        // Sending the form reloads the same address with a post body, and the server lists each
        // field as "name = value".
        String posted = text(shown("http://example.test/a/2", doc));
        assertTrue(posted, posted.contains("Posted:\n") && posted.contains("colour = green\n") && posted.contains("send = Send\n"));
    }

    @Test
    public void aNewConnectionPastTheFirst256KeepsItsKeysInStepWithTheServer() throws Exception {
        assertEquals("example.test/k", load("http://example.test/k", null).title);
        // the 256th connection of the session sends the counter's high byte
        use(socketUrl, httpUrl);
        // use() dropped the connection, so the next load opens a new one with the counter at 256.
        // The title coming back intact shows the server read it, and the counter moves on by one
        // to 257.
        ProxyClient.connectionCounter = 256;
        assertEquals("example.test/k/1", load("http://example.test/k/1", null).title);
        assertEquals(257, ProxyClient.connectionCounter);
    }

    @Test
    public void serverPagesAnswerWithTheirTitles() throws Exception {
        assertEquals("example.test/b?c=d", load("server:gettitle?u=http%3A%2F%2Fexample.test%2Fb%3Fc%3Dd", null).title);
        for (String url : new String[] {"server:test", "server:setup", "server:reset"}) {
            Callback doc = load(url, null);
            assertEquals(url, doc.title);
            assertTrue(text(doc).contains("This page is " + url));
        }
    }

    @Test
    public void aRedirectRecordMovesThePageAndAnErrorRecordFailsIt() throws Exception {
        // A redirect record replaces the document's url with the address it names, and the title
        // follows the new address.
        Callback moved = load("http://example.test/r/redirect", null);
        assertEquals("http://example.test/r/moved", moved.url);
        assertEquals("example.test/r/moved", moved.title);

        Callback error = load("http://example.test/r/error", null);
        assertTrue(error.hasError());
        // An error record leaves the document empty and flagged. The error text appears only after
        // settle, in the postBody of whatever page the view now shows.
        assertTrue(items(error).isEmpty());
        Phone.settle();
        String shown = BrowserCanvas.topPage().currentItem.postBody;
        assertTrue(shown, shown.contains("No page at http://example.test/r/error"));
    }

    // The fields of one request, sent on one socket and answered before the next goes
    static Object[] send(Object[] values, int[] lengths) throws Exception {
        RecordCursor cursor;
        do {
            // fetchData is called again for as long as the cursor asks for a resend. The whole
            // answer is then skipped so the status after it can be read, and 0 is expected.
            cursor = ProxyClient.fetchData(values, lengths);
        } while (cursor.resend());
        cursor.skip(Integer.MAX_VALUE);
        assertEquals(0, cursor.readStatus());
        return server.lastFields;
    }

    @Test
    public void theFieldBlockRoundTripsAndLaterRequestsSendOnlyChanges() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Over 300 characters with non-ASCII ones mixed in, so the encoded length differs from the
        // character count.
        while (longText.length() < 300) {
            longText.append("\u00e5\u4e00 text ");
        }
        // Both arrays have 61 slots indexed by field number; values holds texts and lengths holds
        // numbers, and slot 53 carries the page address in every test here.
        Object[] values = new Object[61];
        int[] lengths = new int[61];
        values[53] = "http://example.test/f";
        values[42] = longText.toString();
        values[7] = "short \u00e5";
        // One number fits in a byte, while 100000 needs more than 16 bits.
        lengths[20] = 254;
        lengths[21] = 100000;
        Object[] got = send(values, lengths);
        assertEquals(values[53], got[53]);
        assertEquals(values[42], got[42]);
        assertEquals(values[7], got[7]);
        assertEquals(254, got[20]);
        assertEquals(100000, got[21]);
        // Fields 0 and 6 are filled in by the client itself, since the test sets neither of them.
        assertEquals(6, got[0]);
        assertEquals(32, ((byte[]) got[6]).length);

        // the same socket: a changed text, a text dropped (sent as the number 0), the rest kept
        values = new Object[61];
        lengths = new int[61];
        values[53] = "http://example.test/g";
        lengths[20] = 254;
        lengths[21] = 7;
        got = send(values, lengths);
        assertEquals("http://example.test/g", got[53]);
        // Texts left null in the second request arrive as the number 0 and do not repeat the
        // earlier text.
        assertEquals(0, got[42]);
        assertEquals(0, got[7]);
        assertEquals(254, got[20]);
        assertEquals(7, got[21]);
        assertEquals(32, ((byte[]) got[6]).length);
    }

    @Test
    public void aFieldBlockPastLenMaxGoesInSeveralFrames() throws Exception {
        StringBuilder big = new StringBuilder();
        // Appends "0,1,2,..." until the text reaches at least 40000 characters.
        for (int i = 0; big.length() < 40000; i++) {
            big.append(i).append(',');
        }
        Object[] values = new Object[61];
        values[53] = "http://example.test/big";
        values[42] = big.toString();
        // reverse() changes the builder in place, but the forward text was already copied into
        // slot 42, so the two fields differ.
        values[43] = big.reverse().toString();
        Object[] got = send(values, new int[61]);
        assertEquals(values[42], got[42]);
        assertEquals(values[43], got[43]);
    }

    // An http connection that hands on the body of any status, as a phone's does
    static class PhoneHttp extends org.microemu.cldc.http.Connection {
        public InputStream openInputStream() throws IOException {
            HttpURLConnection c = (HttpURLConnection) cn;
            // For 400 and above, HttpURLConnection's input stream throws, so the error stream is
            // handed on instead and the client can read the body, such as the 403's text.
            return c.getResponseCode() >= 400 ? c.getErrorStream() : super.openInputStream();
        }
    }

    static HttpServer refusing(int status, String body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // The request body is read to its end before the answer is sent; the reply body is
            // ISO-8859-1, and its exact byte length goes in the headers.
            while (ex.getRequestBody().read() >= 0) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        return http;
    }

    /**
     * Stops at end of stream, or when a read outlasts the socket's timeout set by the caller.
     */
    static void drain(Socket s) throws IOException {
        try {
            while (s.getInputStream().read() >= 0) {
            }
        } catch (java.net.SocketTimeoutException e) {
            // all read
        }
    }

    @Test
    public void a502MovesToTheNextServerAndA403ShowsTheServersText() throws Exception {
        ConnectorAdapter http = new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) throws IOException {
                return new PhoneHttp().openConnection(url, mode, timeouts);
            }
        };
        // From here on, every http: connection opened through the Generic Connection Framework
        // goes through PhoneHttp, until the finally block unregisters it.
        ImplFactory.registerGCF("http", http);
        HttpServer bad = refusing(502, "");
        HttpServer forbidden = refusing(403, "Not for you");
        try (ServerSocket gateway = new ServerSocket(0)) {
            // Accepts one socket after another. Each one is read until 300 ms pass in silence,
            // gets a raw 502 status line, has its output shut and is read again until closed. The
            // loop ends when accept throws after the ServerSocket closes.
            Thread answer = new Thread(() -> {
                while (true) {
                    try (Socket s = gateway.accept()) {
                        s.setSoTimeout(300);
                        drain(s);
                        s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        s.shutdownOutput();
                        drain(s);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            answer.start();
            use("socket://127.0.0.1:" + gateway.getLocalPort(), httpUrl);
            // The first server answers 502, so the page arrives from the second server and index 1
            // becomes the active one.
            assertEquals("example.test/s", load("http://example.test/s", null).title);
            assertEquals(1, ProxyClient.activeServerIndex);

            // This time the first server is http and answers 502 with an empty body, with the same
            // outcome.
            use("http://127.0.0.1:" + bad.getAddress().getPort() + "/", httpUrl);
            assertEquals("example.test/h", load("http://example.test/h", null).title);
            assertEquals(1, ProxyClient.activeServerIndex);

            use(httpUrl, "http://127.0.0.1:" + forbidden.getAddress().getPort() + "/");
            // The second server is forced as active, so the request meets the 403 instead of the
            // working first server.
            ProxyClient.activeServerIndex = 1;
            assertTrue(load("http://example.test/x", null).hasError());
            // the connection closes before the text is kept
            for (long end = System.currentTimeMillis() + Phone.TIMEOUT; ProxyClient.errorPage == null
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            // The 403's body is kept as the error page text.
            assertEquals("Not for you", ProxyClient.errorPage);
            Phone.settle();
            String shown = BrowserCanvas.topPage().currentItem.postBody;
            // The page shown carries resource string 62 and does not contain the loadfrominet text
            // that an unreachable server produces in the last test.
            assertTrue(shown, shown.contains(ProxyClient.getResourceString(62)) && !shown.contains("loadfrominet"));
        } finally {
            ImplFactory.unregistedGCF("http", http);
            bad.stop(0);
            forbidden.stop(0);
        }
    }

    @Test
    public void anUnreachableServerFailsTheLoadWithTheConnectionsError() throws Exception {
        int port;
        // The socket is closed at once, so the port it held has no listener when the client
        // connects to it.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        use("socket://127.0.0.1:" + port, httpUrl);
        Callback doc = load("http://example.test/u", null);
        assertTrue(doc.hasError());
        Phone.settle();
        String shown = BrowserCanvas.topPage().currentItem.postBody;
        assertTrue(shown, shown.contains("loadfrominet"));
    }
}
