import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up on the shipped JAD and resources until the first page shows; pause and resume; keys. */
public class StartTest {

    @Test
    public void startShowsTheStartPageWithLabelsFromTheStringTable() throws Exception {
        Phone.start("Browser.jad", "memory");
        assertFalse(BrowserCanvas.loading);
        assertEquals("o:A", BrowserCanvas.topPage().currentItem.url);
        assertEquals("Start page", BrowserCanvas.topPage().currentItem.title);
        assertEquals("Menu", BrowserCanvas.commands[BrowserCanvas.leftSlot].getLabel());
        assertEquals("socket://127.0.0.1:11080", ProxyClient.serverUrls[0]);
        assertEquals("http://127.0.0.1:11081/", ProxyClient.serverUrls[1]);
        // the defaults of resource 66 and 67
        assertEquals("http://example.com/", ((Object[]) ProxyClient.speedDials.elementAt(0))[0]);
        assertEquals("Example search", ((Object[]) ProxyClient.pending.elementAt(0))[1]);

        // a resume after a pause keeps the canvas and its page
        BrowserCanvas canvas = Browser.canvas;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.settle();
        assertSame(canvas, Browser.canvas);
        assertSame(canvas, Browser.display.getCurrent());
        assertTrue(BrowserCanvas.tabStacks[0].size() == 1);

        // a key reaches its command: the left soft key opens the main menu
        Phone.press(-6);
        assertEquals("o:B", BrowserCanvas.topPage().currentItem.url);
    }
}
