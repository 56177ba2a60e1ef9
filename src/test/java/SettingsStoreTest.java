import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Settings stores of older versions, read the way loadSettings takes them and written anew at exit. */
public class SettingsStoreTest {

    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    // A settings record of the given version whose first text is the key at the offset that version has it
    static void store(int version, int inner) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(version);
        if (version < 9) {
            d.write(new byte[5]);
            d.writeUTF("");
            d.write(new byte[6]);
            d.writeUTF(KEY);
        } else {
            d.writeUTF(KEY);
            d.writeUTF("http://elsewhere.test/");
            d.write(new byte[16]);
            d.write(inner);
            d.writeBoolean(true);
        }
        byte[] record = bytes.toByteArray();
        RecordStore s = RecordStore.openRecordStore("s", true);
        s.addRecord(record, 0, record.length);
        s.closeRecordStore();
        ProxyClient.savedStrings[1] = null;
        ProxyClient.settingsOutdated = false;
        ProxyClient.loadSettings();
    }

    @Test(timeout = 60000)
    public void anOlderStoreKeepsWhatItCanAndIsSavedAgainAtExit() throws Exception {
        Phone.start("Browser.jad", "memory");
        int font = ProxyClient.groupIndex;
        store(8, 0);
        assertEquals(KEY, ProxyClient.savedStrings[1]);
        assertTrue(ProxyClient.settingsOutdated);

        // version 9 with older settings: the key and the server of the saved one's kind, nothing after
        ProxyClient.activeServerIndex = 0;
        store(9, 56);
        assertEquals(KEY, ProxyClient.savedStrings[1]);
        assertEquals(1, ProxyClient.activeServerIndex);
        assertEquals(font, ProxyClient.groupIndex);
        assertTrue(ProxyClient.settingsOutdated);

        // the exit writes the settings in this version, which read back as up to date
        ProxyClient.groupIndex = 1;
        Browser.instance.saveState(false);
        ProxyClient.groupIndex = font;
        ProxyClient.settingsOutdated = false;
        ProxyClient.loadSettings();
        assertEquals(1, ProxyClient.groupIndex);
        assertEquals(KEY, ProxyClient.savedStrings[1]);
        assertFalse(ProxyClient.settingsOutdated);
        assertFalse(ProxyClient.versionChanged);

        // a store that ends before its version's fields: reading stops there
        RecordStore.deleteRecordStore("s");
        RecordStore s = RecordStore.openRecordStore("s", true);
        s.addRecord(new byte[] {8, 0, 0}, 0, 3);
        s.closeRecordStore();
        ProxyClient.loadSettings();
        assertEquals(KEY, ProxyClient.savedStrings[1]);
    }
}
