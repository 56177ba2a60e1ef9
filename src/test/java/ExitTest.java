/*
 * Starts the browser with file storage, switches it to landscape and exits through command slot
 * 14. It then restarts with a fresh class loader to check that landscape came back and loading is
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit through the exit command saves the state; the next start reads it back. */
public class ExitTest {

    @Test
    public void aSettingChangedBeforeExitIsBackOnTheNextStart() throws Exception {
        Phone.start("Browser.jad", "file");
        Phone.onEventThread(new Runnable() {
            public void run() {
                // toggleMode and setLandscape run in one event-thread task; only the landscape
                // flag is checked after the restart.
                Browser.canvas.toggleMode();
                Browser.canvas.setLandscape(true);
            }
        });
        Phone.onEventThread(new Runnable() {
            public void run() {
                Browser.canvas.commandAction(BrowserCanvas.commands[14], Browser.canvas);
            }
        });
        assertTrue(Browser.exiting);
        ClassLoader next = Phone.restart("Browser.jad");
        assertEquals(Boolean.TRUE, Phone.get(next, "ProxyClient", "landscape"));
        assertEquals(Boolean.FALSE, Phone.get(next, "BrowserCanvas", "loading"));
    }
}
