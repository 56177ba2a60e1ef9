/*
 * Starts the browser on file record stores and checks that the shipped payload loads and fills the
 * icon data. It then plants a mismatched record store named r and restarts the app in a fresh
 * class loader. There, payloadLoaded must stay false, store r must be deleted and loading must end
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The payload matching resource 70 takes start-up through loading the images; a wrong one is dropped. */
public class PayloadTest {

    @Test
    public void theShippedPayloadGivesTheImagesAndAWrongStoredOneIsDeleted() throws Exception {
        Phone.start("Browser.jad", "file");
        assertTrue(ProxyClient.payloadLoaded);
        assertNotNull(BrowserCanvas.iconData);
        assertNotNull(Callback.iconImages);

        RecordStore store = RecordStore.openRecordStore("r", true);
        // Six bytes that do not match the payload.
        store.addRecord(new byte[] {0, 0, 0, 4, 1, 2}, 0, 6);
        store.closeRecordStore();
        ClassLoader next = Phone.restart("Browser.jad");
        assertEquals(Boolean.FALSE, Phone.get(next, "ProxyClient", "payloadLoaded"));
        // indexOf gives -1 once r is gone, so the expression is 0 then, and also when no stores
        // are left at all.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : java.util.Arrays.asList(RecordStore.listRecordStores()).indexOf("r") + 1);
        assertEquals(Boolean.FALSE, Phone.get(next, "BrowserCanvas", "loading"));
    }
}
