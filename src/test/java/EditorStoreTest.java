import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The editor's flags of store t come back as they were over restarts that write the stores. */
public class EditorStoreTest {

    @Test
    public void theEditorFlagsSurviveTheDisplaySettings() throws Exception {
        Phone.start("Browser.jad", "file");
        ProxyClient.displaySettingsDirty = true;
        Phone.onEventThread(() -> Browser.canvas.commandAction(BrowserCanvas.commands[14], Browser.canvas));
        ClassLoader next = Phone.restart("Browser.jad");
        next.loadClass("ProxyClient").getMethod("flushState", boolean.class).invoke(null, true);
        assertEquals(Boolean.TRUE, Phone.get(Phone.restart("Browser.jad"), "ProxyClient", "allowRedirect"));
    }
}
