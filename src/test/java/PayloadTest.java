import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The payload record (store r) matching resource 70 takes start-up through loading the images. */
public class PayloadTest {

    @Test
    public void aStoredPayloadGivesTheImagesOfTheNextStart() throws Exception {
        Phone.start("Browser.jad", "file");
        assertFalse(ProxyClient.enabled2);
        byte[] payload = Files.readAllBytes(new File("target/payload").toPath());
        RecordStore store = RecordStore.openRecordStore("r", true);
        store.addRecord(payload, 0, payload.length);
        store.closeRecordStore();
        ClassLoader next = Phone.restart("Browser.jad");
        assertEquals(Boolean.TRUE, Phone.get(next, "ProxyClient", "enabled2"));
        assertNotNull(Phone.get(next, "BrowserCanvas", "iconData"));
        assertNotNull(Phone.get(next, "Callback", "iconImages"));
        assertEquals(Boolean.FALSE, Phone.get(next, "BrowserCanvas", "loading"));
    }
}
