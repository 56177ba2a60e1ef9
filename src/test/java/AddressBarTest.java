import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-canvas address bar: phone keys type through the keypad table, suggestions follow, taps hit. */
public class AddressBarTest {

    @Test
    public void phoneKeysTypeIntoTheBarAndATapPicksASuggestion() throws Exception {
        Phone.start("Browser.jad", "memory");
        Phone.onEventThread(() -> Browser.canvas.showPopup("", null, 16, BrowserCanvas.topPage()));
        Phone.settle();
        ProxyClient bar = BrowserCanvas.topPage();
        assertEquals("www.", bar.address);

        // 2 2 gives "b", 3 commits it and starts "d", 1 commits that and starts "."; the last one
        // is committed by the caret task after a second
        for (int key : new int[] {50, 50, 51, 49})
            Phone.press(key);
        Thread.sleep(1500);
        Phone.settle();
        assertEquals("www.bd.", bar.address);
        assertEquals(7, bar.caretPos);
        assertTrue(bar.suggestions.contains("www.bd.com"));

        int row = bar.suggestions.indexOf("www.bd.net") - bar.firstVisibleIndex;
        int y = bar.top + bar.inputTop + bar.listTop + row * bar.rowHeight + 2;
        assertTrue(bar.hitTest(20, y));
        Phone.onEventThread(() -> {
            Browser.canvas.pointerPressed(20, y);
            Browser.canvas.pointerReleased(20, y);
        });
        Phone.settle();
        assertEquals("www.bd.net", bar.suggestions.elementAt(bar.highlightIndex));

        // a typed address longer than the suggestion it shows: Left takes the suggestion and steps
        // back from its end
        for (int i = 0; i < 8; i++)
            Phone.press(-8);
        Phone.onEventThread(() -> type("http://example.net/"));
        Phone.settle();
        assertEquals("example.net", bar.suggestions.elementAt(bar.highlightIndex));
        Phone.press(-3);
        assertEquals("example.net", bar.address);
        assertEquals(10, bar.caretPos);
    }

    // Multi-tap on the keypad table; Right commits a character before the next one on its key
    static void type(String text) {
        int last = 0;
        for (char c : text.toCharArray()) {
            // row 0 lists the domain endings, no key's
            for (int r = 1; r < ProxyClient.charBlocks.length; r++) {
                char[] row = ProxyClient.charBlocks[r];
                int n = new String(row, 1, row.length - 1).indexOf(c) + 1;
                if (n > 0) {
                    if (row[0] == last)
                        key(-4);
                    for (int i = 0; i < n; i++)
                        key(row[0]);
                    last = row[0];
                    break;
                }
            }
        }
        key(-4);
    }

    static void key(int code) {
        Browser.canvas.keyPressed(code);
        Browser.canvas.keyReleased(code);
    }
}
