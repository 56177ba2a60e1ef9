/*
 * Tests EditorBox through BrowserCanvas command slots fired at whichever screen is current:
 * marking and copying into a shared clipboard, pasting, the clipboard history list, inserting
 * symbols and digits at the caret, the info alert and predictive input. The phone starts once for
 * the class with history on. edit opens a new editor, shown polls until the display holds a screen
 * of the wanted class other than a given one, and offers reads a screen's commands by reflection.
 * The clipboard and history are static and carry over between tests, so a test resets
 * EditorBox.history where its checks depend on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The editor's clipboard, clipboard history, inserted characters and text info, through the canvas's commands. */
public class EditorTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("Browser.jad", "memory");
        ProxyClient.historyEnabled = true;
    }

    // A new editor, not the URL box
    static EditorBox edit(String text, boolean searchEngine) throws Exception {
        Object before = Browser.display.getCurrent();
        // Opens the new editor with the title "Text"; the URL box may appear first, so the loop
        // keeps waiting past it.
        Phone.onEventThread(() -> BrowserCanvas.showInput("Text", text, 0, searchEngine));
        EditorBox box;
        while ((box = shown(EditorBox.class, before)) == Browser.canvas.inputBox)
            before = box;
        return box;
    }

    static <T> T shown(Class<T> type) throws Exception {
        return shown(type, null);
    }

    // The screen shown once the display has switched to one of this class other than before
    static <T> T shown(Class<T> type, Object before) throws Exception {
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        Object now;
        // Polls every 20 ms until the timeout, then returns whatever screen is current; type.cast
        // throws ClassCastException if that screen is of another class.
        while ((!type.isInstance(now = Browser.display.getCurrent()) || now == before) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return type.cast(now);
    }

    static void command(int index) throws Exception {
        // The command is fired at the current screen, on the event thread, without settling
        // afterwards.
        Phone.onEventThread(() -> Browser.canvas.commandAction(BrowserCanvas.commands[index], Browser.display.getCurrent()));
    }

    static boolean offers(Displayable screen, int index) throws Exception {
        // getCommands is not public on Displayable, so reflection opens it to read the attached
        // commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector) m.invoke(screen)).contains(BrowserCanvas.commands[index]);
    }

    // The caret as the phone's arrow keys would leave it
    static void caret(TextBox box, int at) throws Exception {
        // setCaretPosition is called reflectively on the event thread, and checked exceptions are
        // wrapped so that the Runnable can throw them.
        Method m = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
        m.setAccessible(true);
        Phone.onEventThread(() -> {
            try {
                m.invoke(box, at);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void copyFromTheMarkPasteAndPickFromTheHistory() throws Exception {
        // A fresh history keeps entries from other tests out of the list checked below.
        EditorBox.history = new Vector();
        EditorBox box = edit("hello world", true);
        assertTrue(offers(box, 39) && offers(box, 19));
        caret(box, 6);
        // The mark is set at 6 and the copy taken at 11 of "hello world", so command 41 copies
        // "world".
        command(39);
        assertTrue(offers(box, 41) && offers(box, 40) && !offers(box, 39));
        caret(box, 11);
        command(41);
        assertEquals("world", EditorBox.currentText);
        assertTrue(offers(box, 42) && offers(box, 43) && offers(box, 19));
        box.setString("say ");
        // Pasting into "say " gives "say world".
        command(42);
        assertEquals("say world", box.getString());

        // the mark at the caret copies the whole text
        command(43);
        box.setString("abc");
        command(39);
        command(41);
        assertEquals("abc", EditorBox.currentText);
        // The newest copy comes first in the history, so "abc" is ahead of "world".
        assertEquals(Arrays.asList("abc", "world"), EditorBox.history);

        // Command 44 shows the history list; choosing entry 1 with command 9 makes "world" the
        // clipboard again.
        command(44);
        List list = shown(List.class);
        assertEquals(2, list.size());
        list.setSelectedIndex(1, true);
        command(9);
        assertSame(box, shown(EditorBox.class));
        assertEquals("world", EditorBox.currentText);
        command(42);
        assertEquals("abcworld", box.getString());

        // the URL box offers what the clipboard holds when it opens
        Phone.onEventThread(() -> Browser.canvas.showInput("www."));
        EditorBox url = shown(EditorBox.class, box);
        assertTrue(offers(url, 42));
        command(42);
        assertEquals("www.world", url.getString());
        command(43);
    }

    // Deletes the selected entry of the history list; the list shown again
    static List delete(List list) throws Exception {
        command(26);
        return shown(List.class, list);
    }

    @Test
    public void theHistoryListDeletesWithinItsBoundsAndCancelLiftsTheMark() throws Exception {
        // Opens the URL box, sets a mark and closes it with command 10; when the box reopens it
        // offers command 39 again, so closing dropped the mark.
        Phone.onEventThread(() -> Browser.canvas.showInput("www."));
        EditorBox url = Browser.canvas.inputBox;
        while (Browser.display.getCurrent() != url)
            Thread.sleep(20);
        command(39);
        command(10);
        Phone.onEventThread(() -> Browser.canvas.showInput("www."));
        assertTrue(offers(url, 39));
        EditorBox box = edit("", false);
        // Three entries with the last selected: deleting it moves the selection to the new last
        // entry, index 1.
        EditorBox.history = new Vector(Arrays.asList("x", "y", "z"));
        command(44);
        List list = shown(List.class);
        list.setSelectedIndex(2, true);
        list = delete(list);
        assertEquals(Arrays.asList("x", "y"), EditorBox.history);
        assertEquals(1, list.getSelectedIndex());
        list = delete(delete(list));
        assertTrue(EditorBox.history.isEmpty());
        // Deleting from the empty list is exercised as well; command 12 then returns to the
        // editor.
        delete(list);
        command(12);
        assertSame(box, shown(EditorBox.class));
    }

    @Test
    public void symbolsAndDigitsGoInAtTheCaretAndTheInfoCountsThem() throws Exception {
        EditorBox box = edit("ac", false);
        caret(box, 1);
        command(BrowserCanvas.symbolsSlot);
        List symbols = shown(List.class);
        // The last symbol goes in at caret 1 of "ac", giving "a`c"; digit entry 7 then goes in at
        // the end.
        symbols.setSelectedIndex(symbols.size() - 1, true);
        Phone.onEventThread(() -> box.commandAction(BrowserCanvas.commands[9], symbols));
        assertEquals("a`c", box.getString());
        shown(EditorBox.class);
        caret(box, 3);
        command(BrowserCanvas.digitsSlot);
        List digits = shown(List.class);
        digits.setSelectedIndex(7, true);
        Phone.onEventThread(() -> box.commandAction(BrowserCanvas.commands[9], digits));
        assertEquals("a`c7", box.getString());
        shown(EditorBox.class);

        caret(box, 2);
        command(BrowserCanvas.infoSlot);
        Alert info = shown(Alert.class);
        // The alert shows the length and the caret position in the format this string spells out.
        assertEquals("Length: 4\n\nPosition: 2/5524", info.getString());
    }

    @Test
    public void smartInputGoesOffAndOnWhereTheFlagOffersIt() throws Exception {
        // With offerSmartInput on, commands 46 and 47 appear: 47 sets the NON_PREDICTIVE bit and
        // 46 clears it. The flag is reset so that later editors do not offer them.
        ProxyClient.offerSmartInput = true;
        EditorBox box = edit("", false);
        assertTrue(offers(box, 46) && offers(box, 47));
        command(47);
        assertEquals(TextField.NON_PREDICTIVE, box.getConstraints() & TextField.NON_PREDICTIVE);
        command(46);
        assertEquals(0, box.getConstraints() & TextField.NON_PREDICTIVE);
        ProxyClient.offerSmartInput = false;
    }
}
