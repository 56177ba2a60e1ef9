/*
 * Drives the browser through the tabs menu and a tap on the row of tabs, and after each step
 * checks the number of tab stacks, the current tab index and which page object is on top. tabsMenu
 * presses a key to open the main menu, then picks "Tabs" and then the given entry by their text.
 * Between the two picks it lets the phone settle, so the second label is looked up in the menu
 * that the first pick opened. The second test opens one address 25 times and checks that the tab
 * count stops at ProxyClient.maxTabs. It then opens another address 25 times and checks that one
 * tab remains, still showing the first page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tabs opened, switched and closed through the tabs menu and the row of tabs, each with its own pages. */
public class TabsTest extends PhoneWithServer {

    // Fires the entry of the tabs menu, opened from the main menu
    static void tabsMenu(String entry) throws Exception {
        Phone.press(-6);
        for (String label : new String[] {"Tabs", entry}) {
            Callback menu = BrowserCanvas.topPage().currentItem;
            ProxyTest.fire(menu, ProxyTest.indexOf(menu, Callback.TEXT, label));
            Phone.settle();
        }
    }

    static Callback page() {
        return BrowserCanvas.topPage().currentItem;
    }

    @Test
    public void eachTabKeepsItsPagesAsTabsOpenSwitchAndClose() throws Exception {
        ProxyTest.open("http://example.test/a");
        Callback a = ProxyTest.shown("http://example.test/a", null);
        tabsMenu("New tab");
        assertEquals(2, BrowserCanvas.tabStacks.length);
        assertEquals(1, BrowserCanvas.currentTab);
        Callback fresh = page();
        assertEquals(8201, ProxyClient.parseOptionKey(fresh.url));
        ProxyTest.indexOf(fresh, Callback.CELL, "Example");
        ProxyTest.open("http://example.test/b");
        Callback b = ProxyTest.shown("http://example.test/b", null);

        tabsMenu("Previous tab");
        assertEquals(0, BrowserCanvas.currentTab);
        assertSame(a, page());

        // kept shown, the row of tabs takes a tap on the second tab
        tabsMenu("Tab bar");
        assertTrue(Browser.canvas.hasMultipleTabs());
        // Three quarters of the width, half a row above the header's bottom edge, lands in the
        // right half of the row of tabs; with two tabs open the test expects that to select the
        // second one.
        int x = BrowserCanvas.logicalWidth * 3 / 4;
        int y = Browser.canvas.headerHeight - BrowserCanvas.rowHeight / 2;
        Phone.onEventThread(() -> {
            Browser.canvas.pointerPressed(x, y);
            Browser.canvas.pointerReleased(x, y);
        });
        Phone.settle();
        assertEquals(1, BrowserCanvas.currentTab);
        assertSame(b, page());
        Phone.press(-7);
        ProxyTest.shown(fresh.url, b);

        tabsMenu("Close tab");
        assertEquals(1, BrowserCanvas.tabStacks.length);
        assertSame(a, page());
    }

    @Test
    public void tabsStopAtTheLimitAndTheLastOneStays() throws Exception {
        Callback first = page();
        String newTab = "o:\u001e\u00b0";
        for (int i = 0; i < 25; i++)
            ProxyTest.open(newTab);
        assertEquals(ProxyClient.maxTabs, BrowserCanvas.tabStacks.length);
        for (int i = 0; i < 25; i++)
            ProxyTest.open("o:\u001f\u00b0");
        // Settling lets the last of the queued requests take effect before the tab count is read.
        Phone.settle();
        assertEquals(1, BrowserCanvas.tabStacks.length);
        // The very first page being back on top shows that the last tab is never closed.
        assertSame(first, page());
    }
}
