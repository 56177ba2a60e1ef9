/*
 * Tests account sync of bookmarks and speed dials: logs in through the server's form, changes the
 * lists, triggers a sync and waits for the sync token to change. Other tests build a sync answer
 * byte by byte and run BrowserTask 30 on it synchronously. They then check what is kept and what
 * is dropped, depending on token, revision, kind, flags and record slots. Bookmarks form a chain
 * in which slot 8 of each entry holds the id in slot 7 of the one before it, and urls() checks
 * that chain on every read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Account sync of bookmarks and speed dials with the stand-in, and the rules of the sync answer. */
public class SyncTest extends PhoneWithServer {

    // The account address of action, in the scheme the client's own code sends
    static String account(String action) throws Exception {
        // Reads the private logout address, keeps everything up to and including its first colon,
        // and appends action; if it were "a:b", account("login") would give "a:login".
        Field f = ProxyClient.class.getDeclaredField("IT_LOGOUT");
        f.setAccessible(true);
        String logout = (String) f.get(null);
        return logout.substring(0, logout.indexOf(':') + 1) + action;
    }

    static void awaitToken(String old) throws Exception {
        // Waits until the token differs from old and showLock has cleared, failing after
        // Phone.TIMEOUT milliseconds.
        for (long end = System.currentTimeMillis() + Phone.TIMEOUT; BrowserCanvas.syncToken.equals(old)
                || BrowserCanvas.showLock;) {
            assertTrue("no sync answer", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Phone.settle();
    }

    // Logs in as user through the server's form and waits for the lists the answer brings
    static void logIn(String user) throws Exception {
        String token = BrowserCanvas.syncToken;
        ProxyTest.open(account("login"));
        Callback form = ProxyTest.shown(account("login"), null);
        // Writes the user name straight into the label slot of the first unlabelled FIELD item,
        // which is the form's own entry.
        ProxyTest.items(form).get(ProxyTest.indexOf(form, Callback.FIELD, ""))[1] = user;
        ProxyTest.fire(form, ProxyTest.indexOf(form, Callback.BUTTON, "Log in"));
        assertEquals("Logged in", ProxyTest.shown(account("login"), form).title);
        assertTrue(BrowserCanvas.signedIn);
        assertEquals(user, BrowserCanvas.accountUser);
        awaitToken(token);
    }

    static Object[] find(Vector<?> list, String url) {
        for (Object entry : list) {
            if (url.equals(((Object[]) entry)[0])) {
                return (Object[]) entry;
            }
        }
        return null;
    }

    @Test
    public void listsSyncedToTheAccountComeBackOnAnotherLogInAndLogOutEndsIt() throws Exception {
        logIn("ann");
        Object[] mark = ProxyClient.newEntry(true);
        mark[0] = "http://example.test/mine";
        mark[1] = "Mine";
        ProxyClient.bookmarkStore.items.addElement(mark);
        ProxyClient.saveList(ProxyClient.bookmarkStore.items, true);
        Object[] dial = (Object[]) ProxyClient.speedDials.elementAt(2);
        dial[0] = "http://example.test/dial";
        // Slot 5 of the speed dial takes the character code of 'a', which is 97.
        dial[5] = new Integer('a');
        ProxyClient.saveList(ProxyClient.speedDials, true);
        String token = BrowserCanvas.syncToken;
        ProxyTest.open(ProxyClient.charTag(49));
        awaitToken(token);
        // on a socket the background request goes as the server test
        assertEquals(1, ProxyClient.connectionType);
        assertEquals("server:test", server.lastFields[53]);
        assertEquals(BrowserCanvas.syncRevision, BrowserCanvas.syncedRevision);
        // The synced bookmark now carries 83 in slot 5, the same value local() gives synced
        // entries.
        assertEquals(83, ProxyClient.intAt(find(ProxyClient.bookmarkStore.items, "http://example.test/mine"), 5));

        ProxyTest.open(account("logout"));
        assertEquals("Logged out", ProxyTest.shown(account("logout"), null).title);
        assertFalse(BrowserCanvas.signedIn);
        assertEquals("", BrowserCanvas.accountUser);

        // as a phone that never had them
        ProxyClient.bookmarkStore.setList(new Vector());
        ProxyClient.speedDials = new Vector();
        for (int i = 0; i < 9; i++) {
            ProxyClient.speedDials.addElement(ProxyClient.newEntry(false));
        }
        // The token is set to "0" so that logIn waits for a value different from it.
        BrowserCanvas.syncToken = "0";
        logIn("ann");
        assertNotNull(find(ProxyClient.bookmarkStore.items, "http://example.test/mine"));
        assertEquals("http://example.test/dial", ((Object[]) ProxyClient.speedDials.elementAt(2))[0]);
    }

    // A bookmark id
    static byte[] id(int n) {
        byte[] id = new byte[16];
        // Sixteen zero bytes with n in the last one, so id(1) to id(9) differ only there.
        id[15] = (byte) n;
        return id;
    }

    // A record of an answer: slot, action, fields (the id before it when prev is given, address, title)
    static byte[] rec(int slot, int action, byte[] id, byte[] prev, String url) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(slot);
        d.write(action);
        // The field mask is 12, for address and title, plus 2 when a previous id follows, so 14
        // with prev. Only slot 0, the bookmarks, writes an id.
        d.write((prev != null ? 2 : 0) | 12);
        if (slot == 0) {
            d.write(id);
        }
        if (prev != null) {
            d.write(prev);
        }
        d.writeUTF(url);
        d.writeUTF(url);
        return b.toByteArray();
    }

    // Runs the sync task on an answer with no message
    static void apply(String token, int revision, int kind, int flags, byte[]... records) throws Exception {
        // The answer has this layout: current token, next token, revision as an int, kind and
        // flags as bytes, a short count, then the records. BrowserTask 30 reads it from input and
        // runs on this thread.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(token);
        d.writeUTF("next");
        d.writeInt(revision);
        d.write(kind);
        d.write(flags);
        d.writeShort(records.length);
        for (byte[] record : records) {
            d.write(record);
        }
        BrowserTask task = new BrowserTask(30);
        task.input = new ByteArrayInputStream(b.toByteArray());
        task.run();
    }

    // Synced bookmarks with these addresses and ids 1, 2, ..., at token "t" and revision 7
    static Vector<?> local(String... urls) {
        Vector<Object> list = new Vector<>();
        for (int i = 0; i < urls.length; i++) {
            Object[] entry = ProxyClient.newEntry(true);
            entry[0] = urls[i];
            entry[5] = new Integer(83);
            entry[7] = id(i + 1);
            list.addElement(entry);
        }
        // chainBlocks fills in the slot 8 links that urls() checks.
        ProxyClient.chainBlocks(list);
        ProxyClient.bookmarkStore.setList(list);
        BrowserCanvas.syncToken = "t";
        BrowserCanvas.syncRevision = BrowserCanvas.syncedRevision = 7;
        // Footer and watchdog are cleared, so a test can see whether an answer sets them.
        BrowserCanvas.showFooter = false;
        BrowserCanvas.syncWatchdog = null;
        return list;
    }

    // The addresses of the bookmarks, checking that each is linked to the one before it
    static String urls() {
        StringBuilder text = new StringBuilder();
        byte[] before = new byte[16];
        for (Object entry : ProxyClient.bookmarkStore.items) {
            Object[] e = (Object[]) entry;
            // The first entry must link to sixteen zero bytes, and every later one to the id of
            // the entry before it.
            assertTrue(java.util.Arrays.equals(before, (byte[]) e[8]));
            before = (byte[]) e[7];
            text.append(text.length() > 0 ? " " : "").append(e[0]);
        }
        return text.toString();
    }

    @Test
    public void anAnswerToAnotherTokenOrRevisionLeavesTheListsAloneAndOnlyTheRevisionStartsTheWatchdog() throws Exception {
        Vector<?> before = local("a", "b");
        // An answer for another token changes nothing: same list object, same token, no watchdog.
        apply("old", 7, 68, 2, rec(0, 'A', id(9), new byte[16], "x"));
        assertSame(before, ProxyClient.bookmarkStore.items);
        assertEquals("t", BrowserCanvas.syncToken);
        assertNull(BrowserCanvas.syncWatchdog);

        // The right token with revision 6 instead of 7 keeps the list but shows the footer and
        // starts the watchdog; the watchdog is cancelled so its timer does not outlive the test.
        apply("t", 6, 68, 2, rec(0, 'A', id(9), new byte[16], "x"));
        assertSame(before, ProxyClient.bookmarkStore.items);
        assertEquals("a b", urls());
        assertEquals("t", BrowserCanvas.syncToken);
        assertTrue(BrowserCanvas.showFooter);
        assertNotNull(BrowserCanvas.syncWatchdog);
        BrowserCanvas.syncWatchdog.cancel();
        BrowserCanvas.syncWatchdog = null;
    }

    @Test
    public void kind68RebuildsTheListFromTheRecordsAloneAndTheListShownWithIt() throws Exception {
        local("a", "b");
        ProxyTest.open(ProxyClient.charTag(90));
        Phone.settle();
        // Kind 68 replaces a and b with just x and y, chained in that order. The list page opened
        // above is rebuilt to show them, and the token moves on to "next".
        apply("t", 7, 68, 2, rec(0, 'A', id(8), new byte[16], "x"), rec(0, 'A', id(9), id(8), "y"));
        assertEquals("x y", urls());
        Phone.settle();
        String shown = ProxyTest.text(BrowserCanvas.topPage().currentItem);
        assertTrue(shown, shown.contains("x\n") && shown.contains("y\n") && !shown.contains("a\n"));
        assertEquals(83, ProxyClient.intAt((Object[]) ProxyClient.bookmarkStore.items.elementAt(1), 5));
        assertEquals("next", BrowserCanvas.syncToken);
    }

    @Test
    public void aRecordThatMovesABookmarkKeepsTheChainInOrder() throws Exception {
        local("a", "b", "c", "d");
        // Moving id 3 after id 1 turns "a b c d" into "a c b d"; the second answer must use "next"
        // because the first one changed the token.
        apply("t", 7, 0, 2, rec(0, 'M', id(3), id(1), "c"));
        assertEquals("a c b d", urls());
        // Moving id 1 after id 4, which is d, gives "c b d a".
        apply("next", 7, 0, 2, rec(0, 'M', id(1), id(4), "a"));
        assertEquals("c b d a", urls());
    }

    @Test
    public void anOutOfRangeSlotOrASpeedDialOutsideTheAnswersListsDropsTheWholeAnswer() throws Exception {
        Vector<?> before = local("a");
        Vector<?> dials = ProxyClient.speedDials;
        // Both answers pair a valid bookmark record with a speed dial record in slot 10 or slot 3.
        // Each whole answer is dropped, including the valid x record, and the token stays "t".
        apply("t", 7, 0, 3, rec(0, 'A', id(9), id(1), "x"), rec(10, 'A', null, null, "y"));
        apply("t", 7, 0, 2, rec(0, 'A', id(9), id(1), "x"), rec(3, 'A', null, null, "y"));
        assertSame(before, ProxyClient.bookmarkStore.items);
        assertSame(dials, ProxyClient.speedDials);
        assertEquals("a", urls());
        assertEquals("t", BrowserCanvas.syncToken);
    }
}
