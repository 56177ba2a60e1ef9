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
                Browser.appState.toggleMode();
                Browser.appState.setLandscape(true);
            }
        });
        Phone.onEventThread(new Runnable() {
            public void run() {
                Browser.appState.commandAction(BrowserCanvas.commands[14], Browser.appState);
            }
        });
        assertTrue(Browser.exiting);
        ClassLoader next = Phone.restart("Browser.jad");
        assertEquals(Boolean.TRUE, Phone.get(next, "ProxyClient", "landscape"));
        assertEquals(Boolean.FALSE, Phone.get(next, "BrowserCanvas", "loading"));
    }
}
