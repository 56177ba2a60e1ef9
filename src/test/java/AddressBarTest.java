import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-canvas address bar: phone keys type through the keypad table, suggestions follow, taps hit. */
public class AddressBarTest {

    @Test
    public void phoneKeysTypeIntoTheBarAndATapPicksASuggestion() throws Exception {
        Phone.start("Browser.jad", "memory");
        Phone.onEventThread(() -> Browser.appState.showPopup("", null, 16, BrowserCanvas.currentItem()));
        Phone.settle();
        ProxyClient bar = BrowserCanvas.currentItem();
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
            Browser.appState.pointerPressed(20, y);
            Browser.appState.pointerReleased(20, y);
        });
        Phone.settle();
        assertEquals("www.bd.net", bar.suggestions.elementAt(bar.highlightIndex));
    }
}
