import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProxyClient implements Runnable {

    public static int encodingType;
    public int retryCount = 0;
    public static long lastSent = 0L;
    public static long lastTime2 = 0L;
    public static long startTime;
    public int[] charWidths;
    public byte[] byteBuffer;
    public static String sharedText;
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean closing;
    public ImageBank[] filters;
    public ImageBank callback;
    public static Vector pending2 = new Vector();
    public int state;
    public static boolean ready;
    public int bitBuffer;
    public int inputEnd;
    public int inputPos;
    public Vector activeItems;
    public byte[] ipad;
    public static int[] codes;
    public int bytesRead;
    public int slotIndex;
    public int bitCount;
    public int bufferPos;
    public int bitCount2;
    public int blockCount;
    public static Object[] cacheItems = new Object[61];
    public static boolean bigEndian;
    public static boolean keepExisting;
    public static Object[] backup;
    public static byte[] cachedBytes;
    public static boolean dragging;
    public static boolean active = true;
    public static boolean enabled;
    public static boolean defaultPalette;
    public static int currentWidth;
    public static int clientVersion;
    public static int counter;
    public static boolean resetRequested;
    public static int frameWidth = -1;
    public ProxyClient cipher;
    public static ProxyClient currentInstance;
    public byte[] keyBytes2;
    public ProxyClient linkedEntry;
    public static byte[] handshakeKey;
    public static ProxyClient instance = new ProxyClient();
    public static boolean loading;
    public static String[] cachedStrings = new String[3];
    public static String[] serverUrls = {"socket://gateway.proxy.example:1080", "http://gateway.proxy.example:80/"};
    public static Image proxyIcon;
    public static int[] emptyInts = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    public static int lastPage = -1;
    public static int lastPageIndex = -1;
    public static int frameHeight = -1;
    public static int exifPosition;
    public static byte[] hashBytes;
    public byte[] buffer;
    public static byte[] keyB;
    public static int[] digits;
    public StringBuffer inputText;
    public String address;
    public int dragStartY;
    public int bottomBarHeight;
    public static boolean connectedOk;
    public static boolean failed;
    public static int serverIndex = -1;
    public static int serverIndex2;
    public static ProxyClient activeEntry;
    public Connection connection;
    public DataInputStream input;
    public DataOutputStream output;
    public static long lastConnectTime;
    public static byte[] emptyBytes = new byte[0];
    private static boolean useAltResource = true;
    private static int charBase;
    private static int glyphOffset;
    private static int glyphBias;
    private static int glyphShift;
    private static int counter2;

    /**
     * Returns at once once the payload is decoded. The record is used only if its hash matches
     * resource 70; otherwise the store is deleted. If record 1 is missing, readRecord returns
     * null, data.length throws, the exception is swallowed and ready stays false. The decoded size
     * is read at offset 0 and the encoded data starts at offset 2.
     */
    public static void loadPayload() {
        try {
            if (cachedBytes != null) return;
            byte[] data = readRecord("r");
            ProxyClient md5 = new ProxyClient();
            md5.feed(data, 0, data.length);
            byte[] hash = new byte[32];
            md5.digestTo(hash);
            if (equalBytes(hash, readResource(70))) {
                cachedBytes = new byte[readIntBE(data, 0)];
                ProxyClient prop = new ProxyClient(cachedBytes);
                prop.setInput(data, 2, data.length - 2);
                prop.decodeStream(null, 0, cachedBytes.length);
                ready = true;
            } else {
                deleteRecordStore("r");
            }
        } catch (Exception ex) { }
    }

    public static void deleteRecordStore(String name) {
        try { RecordStore.deleteRecordStore(name); } catch (Exception ex) { }
    }

    /**
     * Big-endian. Only the low 16 bits are kept: 0x12345 writes 0x23, 0x45.
     */
    public static void writeShort(int value, byte[] bs, int pos) {
        bs[pos] = (byte)(value >> 8);
        bs[pos + 1] = (byte)value;
    }

    /**
     * Big-endian, low 24 bits: 0x010203 writes 0x01, 0x02, 0x03.
     */
    public static void writeMedium(int value, byte[] bs, int pos) {
        bs[pos] = (byte)(value >> 16);
        bs[pos + 1] = (byte)(value >> 8);
        bs[pos + 2] = (byte)value;
    }

    /**
     * Draws 32 bytes from the shared digest into bs and feeds them back, so each call, including
     * concurrent callers serialized by the lock, gets different bytes. bs needs at least 32 bytes.
     */
    public static synchronized ProxyClient openSession(byte[] bs) {
        ProxyClient.pushValue(ProxyClient.counter++);
        ProxyClient.instance.digestTo(bs);
        ProxyClient.instance.feed(bs, 0, 32);
        ProxyClient client = new ProxyClient(0, 0);
        client.initFrom(bs, 0);
        client.hashBlock(ProxyClient.emptyBytes, ProxyClient.emptyBytes.length);
        client.updateCipher(bs, 0);
        return client;
    }

    /**
     * Resolved through the runtime's class. A name without a leading slash resolves relative to
     * that class's package.
     */
    private static InputStream openResource(String name) {
        Runtime rt = Runtime.getRuntime();
        Class type = rt.getClass();
        return type.getResourceAsStream(name);
    }

    private ProxyClient(String address) {
        this.state = 4;
        this.address = address;
    }

    /**
     * For "s" only the record with the highest id is returned, and an empty store gives an empty
     * vector. Other stores return ids 1..count and skip ids that throw, such as deleted ones. A
     * missing store gives an empty vector.
     */
    private static synchronized Vector readRecordEntries(String name) {
        RecordStore store = null;
        Vector vector = new Vector();
        try {
            store = RecordStore.openRecordStore(name, false);
            store.getSizeAvailable();
            
            if ("s".equals(name)) {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                int maxId = -1;
                int count = re.numRecords();
                for (int i = 0; i < count; i++) {
                    maxId = Math.max(maxId, re.nextRecordId());
                }
                vector.addElement(store.getRecord(maxId));
            } else {
                int count = store.getNumRecords();
                for (int i = 1; i <= count; i++) {
                    try {
                        vector.addElement(store.getRecord(i));
                    } catch (RecordStoreException rse) { }
                }
            }
        } catch (Exception ex) { }
        closeQuietly(store);
        return vector;
    }

    /**
     * Keeps calling linkedEntry.readLoop until the window inputPos..inputEnd holds a byte.
     * bytesRead counts every byte handed out.
     */
    private int readUnsignedByte2() throws IOException {
        while (this.inputPos >= this.inputEnd) {
            this.linkedEntry.readLoop(true);
        }
        this.bytesRead++;
        return this.ipad[this.inputPos++] & 0xff;
    }

    private ProxyClient(int i1, int i2, int dummy) {
        this.state = 6;
        // A size of 0 selects the 1024-byte default.
        this.buffer = new byte[(i1 == 0) ? 1024 : i1];
        this.activeItems = new Vector(1);
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            return store.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }

    public static synchronized RecordCursor fetchData(Object[] os, int[] is) throws IOException {
        ProxyClient client = ProxyClient.activeEntry;
        if (ProxyClient.connectedOk) {
            if (client != null) {
                client.closeAndReset();
                client = null;
            }
            if (ProxyClient.resetRequested) {
                ProxyClient.currentWidth = 2;
            }
            for (;;) {
                // An http server gets exactly one retry after a failure. dragging marks that the
                // retry has been used, and the next failure moves on.
                if (ProxyClient.serverIndex >= 0 && ProxyClient.serverUrls[ProxyClient.serverIndex].startsWith("http://")) {
                    if (ProxyClient.failed && !ProxyClient.dragging) {
                        ProxyClient.dragging = true;
                    } else {
                        ProxyClient.serverIndex++;
                        ProxyClient.dragging = false;
                    }
                } else {
                    ProxyClient.serverIndex++;
                    ProxyClient.dragging = false;
                }
                ProxyClient.failed = false;
                if (ProxyClient.serverIndex >= ProxyClient.serverUrls.length) {
                    ProxyClient.serverIndex = -1;
                    break;  // Exit the for loop
                }
                // Skips servers excluded by currentWidth: 1 excludes http, 2 excludes socket.
                // resetRequested forces 2, leaving only http. Running past the last URL sets the
                // index to -1 and returns null.
                if (!ProxyClient.serverUrls[ProxyClient.serverIndex].startsWith("socket://")) {
                    if (ProxyClient.currentWidth != 1) {
                        break;
                    }
                } else {
                    if (ProxyClient.currentWidth != 2) {
                        break;
                    }
                }
            }
            if (ProxyClient.serverIndex < 0) {
                return null;
            }
            ProxyClient.serverIndex2 = ProxyClient.serverIndex;
            ProxyClient.handshakeKey = null;
            ProxyClient.currentInstance = null;
            clearBuffers();
            resetSession(false);
        } else if (client != null && System.currentTimeMillis() - ProxyClient.lastConnectTime > 600000L) {
            client.closeAndReset();
            client = null;
        }
        ProxyClient.lastConnectTime = System.currentTimeMillis();
        if (client == null) {
            client = new ProxyClient(0, 0, 0);
            // Only socket connections are kept for reuse. An http request gets a new entry every
            // time.
            if (ProxyClient.serverUrls[ProxyClient.serverIndex2].startsWith("socket://")) {
                ProxyClient.activeEntry = client;
            }
        }
        return client.buildRequest(os, is);
    }

    private static synchronized boolean writeRecords(String name, byte[] bs, Vector vector, boolean flag) {
        RecordStore store = null;
        boolean result = false;
        try {
            // The new record is added before the old ones are deleted, so the store is never left
            // empty between the two steps. flag overrides keepExisting.
            if ("s".equals(name) && (!ProxyClient.keepExisting || flag)) {
                store = RecordStore.openRecordStore(name, true);
                int recordId = addPaddedRecord(store, bs);
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                int count = re.numRecords();
                for (int i = 0; i < count; i++) {
                    int id = re.nextRecordId();
                    if (id != recordId) {
                        store.deleteRecord(id);
                    }
                }
            } else {
                deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
                if (bs != null) {
                    addPaddedRecord(store, bs);
                } else if (vector != null) {
                    for (int i = 0; i < vector.size(); i++) {
                        addPaddedRecord(store, (byte[])vector.elementAt(i));
                    }
                }
            }
        } catch (Exception rse) {
            result = false;
            return result;
        } finally {
            closeQuietly(store);
        }
        return result;
    }

    /**
     * Replaces the whole store with a single record. Returns the new record id, or -1 on any
     * failure.
     */
    public static synchronized int saveRecord(int slot, byte[] bs, String name) {
        RecordStore store = null;
        try {
            deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
            return addPaddedRecord(store, bs);
        } catch (Exception ex) {
            return -1;
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * Resets the dimensions and thumbnail fields to -1 first, so a failed parse never leaves
     * values from an earlier image.
     */
    public static Image decodeJpeg(DataInputStream dis) {
        Image image = null;
        ProxyClient.frameWidth = -1;
        ProxyClient.frameHeight = -1;
        ProxyClient.lastPageIndex = -1;
        ProxyClient.lastPage = -1;
        try {
            // 65496 is the JPEG start-of-image marker 0xFFD8. Any other start returns null.
            if (dis.readUnsignedShort() != 65496) {
                return null;
            }
            boolean done = false;
            while (!done) {
                int marker;
                // The high byte must be 0xFF. Any other word is skipped two bytes at a time.
                if (((marker = dis.readUnsignedShort()) & 65280) != 65280) {
                    continue;
                }
                switch ((marker & 255)) {
                    case 0:
                    // Fill and stuffed bytes carry no length field.
                    case 255: {
                        break;
                    }
                    case 193:
                    case 194:
                    case 195:
                    case 192: {
                        // SOFn: Parse frame dimensions
                        dis.readUnsignedShort(); // Segment length (discard)
                        dis.readByte();           // Precision (discard)
                        ProxyClient.frameHeight = dis.readUnsignedShort();
                        ProxyClient.frameWidth = dis.readUnsignedShort();
                        done = true;
                        break;
                    }
                    case 217: {
                        done = true;
                        break;
                    }
                    case 225: {
                        int segLen = dis.readUnsignedShort();
                        String id = "";
                        char c;
                        while ((c = (char)dis.readUnsignedByte()) != 0) {
                            id = id + c;
                        }
                        if ("Exif".equals(id)) {
                            dis.readByte(); // Padding
                            // segLen counts its own 2 bytes plus "Exif", its terminator and one
                            // pad byte: 2 + 4 + 1 + 1 = 8. exifData therefore starts at the TIFF
                            // header, which all offsets are relative to.
                            byte[] exifData = new byte[segLen - 8];
                            dis.readFully(exifData);
                            byte[] exif = exifData;
                            ProxyClient.exifPosition = 0;
                            // "MM" selects big-endian. Anything else is read little-endian.
                            ProxyClient.bigEndian = (char)exif[0] == 'M' && (char)exif[1] == 'M';
                            ProxyClient.exifPosition += 4; // Skip byte order mark and TIFF magic
                            // Bytes 4..7 hold the offset of the first IFD.
                            int offset = readBits(exif, 4);
                            ProxyClient.exifPosition = offset;
                            Vector visitedIfds = new Vector();
                            do {
                                visitedIfds.addElement(new Integer(ProxyClient.exifPosition));
                                exif = exifData;
                                // IFD iteration
                                int entryCount = readBits(exif, 2);
                                for (int i = 0; i < entryCount; i++) {
                                    int tag = readBits(exif, 2);
                                    int type = readBits(exif, 2);
                                    // A type of 0 or above 12 is out of range for the table, and
                                    // the catch below ends the parse.
                                    int typeSize = ProxyClient.emptyInts[type - 1];
                                    int count = readBits(exif, 4);
                                    int value = readBits(exif, 4);
                                    int totalSize = typeSize * count;
                                    int saved;
                                    if (totalSize > 4) {
                                        saved = ProxyClient.exifPosition;
                                        ProxyClient.exifPosition = value;
                                    } else {
                                        saved = ProxyClient.exifPosition;
                                        // Values of 4 bytes or less sit inline in the value field
                                        // just read, so the position steps back 4 to reread them.
                                        // Line 407 then skips the unused rest: a single 2-byte
                                        // SHORT steps back 4, reads 2 and skips 2.
                                        ProxyClient.exifPosition -= 4;
                                    }
                                    for (int j = 0; j < count; j++) {
                                        int fieldValue = readBits(exif, typeSize);
                                        switch (tag) {
                                            case 513: // thumbnail offset
                                                ProxyClient.lastPage = fieldValue;
                                                break;
                                            case 514: // thumbnail length
                                                ProxyClient.lastPageIndex = fieldValue;
                                                break;
                                            case 259: // compression
                                                break;
                                        }
                                    }
                                    if (totalSize > 4) {
                                        ProxyClient.exifPosition = saved;
                                    } else {
                                        ProxyClient.exifPosition += 4 - totalSize;
                                    }
                                }
                                // Next IFD offset
                                ProxyClient.exifPosition = readBits(exif, 4);
                            } while (ProxyClient.exifPosition != 0
                                    && !visitedIfds.contains(new Integer(ProxyClient.exifPosition)));
                            // Thumbnail offset and length come from tags 513 and 514, relative to
                            // exifData.
                            if (ProxyClient.lastPage > -1) {
                                image = Image.createImage(exif, ProxyClient.lastPage, ProxyClient.lastPageIndex);
                            }
                            break;
                        } else {
                            // Skip unknown segment
                            dis.skip(segLen - (2 + id.length() + 1));
                            break;
                        }
                    }
                    default: {
                        // Skip unknown marker segment
                        int len = dis.readUnsignedShort() - 2;
                        dis.skip(len);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Malformed data yields whatever was decoded so far
        }
        closeQuietly((Object) dis);
        return image;
    }

    public static Image loadImage(String name) {
        try {
            // Check if resource exists
            InputStream is = name.getClass().getResourceAsStream(name);
            if (is == null) return null;
            closeQuietly(is);
            // Use MIDP Image API
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Image loadImageById(int id) {
        try {
            byte[] data;
            // An empty resource gives null. A first byte of 67 ('C') selects decodeImage, and
            // anything else goes to the platform decoder.
            if ((data = readResource(id)).length == 0) {
                return null;
            }
            if (data[0] == 67) {
                // Custom 'C' header format
                return decodeImage(data, 0, data.length, 256, null);
            }
            // Standard MIDP image
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void advanceProgress(int amount) {
        clientVersion += amount;
        if (loading) {
            Browser.appState.update();
            // Loading ends once the running total reaches 160. Calls after that only add to
            // clientVersion.
            if (clientVersion >= 160) {
                ProxyClient.loading = false;
                resetSession(false);
                notifyMonitor(instance);
            }
        }
    }

    private void selectSlot(int slot) {
        // Check if current slot matches
        if (callback != null && callback.images != null && callback.count == slot) {
            return;
        }
        
        // Search existing slots
        for (int i = 0; i < bufferPos; i++) {
            if (slot == filters[i].count && filters[i].images != null) {
                callback = filters[i];
                return;
            }
        }
        
        // Allocate new slot from round-robin
        slotIndex = (slotIndex + 1) % bufferPos;
        callback = filters[slotIndex];
        callback.images = new Image[glyphShift];
        
        if (digits == null || digits.length < blockCount * counter2) {
            digits = new int[blockCount * counter2];
        }
        
        callback.count = slot;
        callback.offsets = new int[8];
        
        for (int i = 0; i < 8; i++) {
            // Packs level i's value into the top 8 bits and the slot's low 24 bits.
            callback.offsets[i] = charWidths[i] << 24 | slot & 0xffffff;
        }
    }

    public final boolean hitTest(int x, int y) {
        // Bounds are inclusive. With flag 16 the height is bottomBarHeight + dragStartY.
        if (hasFlag(16)) {
            return x >= this.bitCount && x <= this.bitCount + this.bitCount2 &&
                   y >= this.blockCount && y <= this.blockCount + this.bottomBarHeight + this.dragStartY;
        } else {
            return x >= this.bitCount && x <= this.bitCount + this.bitCount2 &&
                   y >= this.blockCount && y <= this.blockCount + this.bufferPos;
        }
    }

    private void updateDigest(byte[] bs, int off, int len) {
        cipher.feed(bs, off, len);
    }

    // Reads a count-byte integer at exifPosition in the EXIF block's byte order
    private static int readBits(byte[] bs, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (ProxyClient.bigEndian) {
                value = (value << 8) | (bs[ProxyClient.exifPosition++] & 255);
            } else {
                // Byte i is shifted by 8 * i: bytes 0x08, 0x00 read as 8.
                value |= (bs[ProxyClient.exifPosition++] & 255) << (i << 3);
            }
        }
        return value;
    }

    /**
     * HMAC-style keying. The first 32 key bytes go into both 64-byte pads and the other 32 bytes
     * stay zero. The inner pad is XORed with 0x36 and the outer pad with 0x5c. The inner pad is
     * fed at once, so later feed calls hash the message after it. key must hold at least off + 32
     * bytes.
     */
    private ProxyClient(byte[] key, int off) {
        this.cipher = new ProxyClient();
        this.byteBuffer = new byte[64];
        this.ipad = new byte[64];
        this.keyBytes2 = new byte[32];
        System.arraycopy(key, off, this.byteBuffer, 0, 32);
        System.arraycopy(key, off, this.ipad, 0, 32);
        for (int i = 0; i < 64; i++) {
            this.ipad[i] ^= 0x36;
            this.byteBuffer[i] ^= 0x5c;
        }
        this.cipher.feed(this.ipad, 0, 64);
    }

    private ProxyClient(boolean flag) {
        Image image = null;
        this.bitCount = 1;
        DataInputStream dis = null;
        try {
            // The shared tables load only once. The first table is a running sum of the stream
            // bytes, truncated to a byte. The second adds one more stream byte to each entry of
            // the first.
            if (ProxyClient.hashBytes == null) {
                if (ProxyClient.useAltResource) {
                    ProxyClient.charBase = 299;
                    ProxyClient.glyphShift = 14;
                } else {
                    ProxyClient.charBase = 225;
                    ProxyClient.glyphShift = 10;
                }
                byte[] bs1 = new byte[ProxyClient.charBase];
                byte[] bs2 = new byte[ProxyClient.charBase];
                dis = openStream(ProxyClient.useAltResource ? 83 : 0);
                if (ProxyClient.useAltResource) {
                    dis.readByte();
                }
                short s1 = 0;
                if (ProxyClient.useAltResource) {
                    ProxyClient.glyphOffset = dis.readByte();
                } else {
                    ProxyClient.glyphOffset = 11;
                }
                for (int i = 0; i < ProxyClient.charBase; i++) {
                    bs1[i] = (byte)(s1 += dis.readByte());
                }
                if (ProxyClient.useAltResource) {
                    ProxyClient.glyphBias = dis.readByte();
                } else {
                    ProxyClient.glyphBias = 11;
                }
                for (int i = 0; i < ProxyClient.charBase; i++) {
                    bs2[i] = (byte)(bs1[i] + dis.readByte());
                }
                ProxyClient.hashBytes = bs1;
                ProxyClient.keyB = bs2;
            }
        } catch (Exception ex) {
            // Swallow loading errors
        } finally {
            closeQuietly((Object) dis);
        }

        if (flag) {
            // Load primary font
            image = loadImageById(ProxyClient.useAltResource ? 84 : 4);
            this.keyBytes2 = ProxyClient.keyB;
            this.bitCount = 0;
            ProxyClient.counter2 = ProxyClient.glyphBias;
            this.bufferPos = 4;
        } else {
            // Load secondary font
            image = loadImageById(ProxyClient.useAltResource ? 85 : 5);
            this.keyBytes2 = ProxyClient.hashBytes;
            this.bitCount = 1;
            ProxyClient.counter2 = ProxyClient.glyphOffset;
            this.bufferPos = 7;
        }

        // Without an image the object keeps no banks or buffers.
        if (image == null) return;

        this.blockCount = image.getWidth();
        this.bitCount2 = image.getHeight();
        this.filters = new ImageBank[this.bufferPos];
        for (int i = 0; i < this.bufferPos; i++) {
            this.filters[i] = new ImageBank(null);
        }
        this.slotIndex = 0;

        int[] palette = new int[this.blockCount * this.bitCount2];
        image.getRGB(palette, 0, this.blockCount, 0, 0, this.blockCount, this.bitCount2);

        this.buffer = new byte[this.blockCount * this.bitCount2];
        this.charWidths = new int[8];
        int length = palette.length;
        for (int i = 0; i < length; i++) {
            // Maps the low 8 colour bits to a level 0..7: 255 gives 0 and 0 gives 7. charWidths
            // keeps 255 minus that value for the last pixel seen at each level.
            this.buffer[i] = (byte)(7 - ((palette[i] & 0xff) >> 5));
            this.charWidths[this.buffer[i]] = 255 - (palette[i] & 0xff);
        }

        this.charWidths[0] = 0;
        if (!ProxyClient.defaultPalette) {
            for (int i = 0; i < this.charWidths.length; i++) {
                // Without defaultPalette, levels 0..2 become 0 and 3..7 become 255.
                this.charWidths[i] = (i >= 3) ? 255 : 0;
            }
        }

        this.ipad = new byte[ProxyClient.charBase];
        this.byteBuffer = new byte[ProxyClient.charBase];
        byte b1 = 0;
        byte b2 = 0;

        // Lays entries left to right across rows of the image width, starting a new row when the
        // next entry would reach the width. With width 10 and sizes 4, 4, 4 the positions are
        // (0,0), (4,0), (0,1). Positions are bytes, so values above 127 wrap.
        for (int i = 0; i < ProxyClient.charBase; i++) {
            if (b1 + this.keyBytes2[i] >= this.blockCount) {
                b1 = 0;
                b2++;
            }
            this.ipad[i] = b1;
            this.byteBuffer[i] = b2;
            b1 += this.keyBytes2[i];
        }
        // keyBytes2 refers to the shared static table, so this change is seen by all instances.
        this.keyBytes2[0] -= this.bitCount;
    }

    /**
     * Walks a binary tree stored as pairs in nodes: the two children of entry n sit at n and n +
     * 1, picked by the next input bit. A negative entry is a leaf, and its low 12 bits are the
     * symbol. Bits are taken least significant first, and a new byte is read only when all 8 are
     * used.
     */
    private int decodeSymbol(short[] nodes) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (this.bitCount == 0) {
                this.bitBuffer = readUnsignedByte2();
                this.bitCount = 8;
            }
            node = nodes[node + (this.bitBuffer & 1)];
            this.bitBuffer >>>= 1;
            this.bitCount--;
        }
        return node & 0xfff;
    }

    /**
     * Finishes the inner hash into keyBytes2, then hashes the outer pad followed by that inner
     * result. The first len bytes of the outer result are copied out, so len must be at most 32.
     * The inner pad is fed again at the end so the next block starts a new inner hash. keyBytes2
     * is overwritten as scratch on every call.
     */
    private void emitBlock(byte[] bs, int off, int len) {
        this.cipher.digestTo(this.keyBytes2);
        this.cipher.feed(this.byteBuffer, 0, 64);
        this.cipher.feed(this.keyBytes2, 0, 32);
        this.cipher.digestTo(this.keyBytes2);
        System.arraycopy(this.keyBytes2, 0, bs, off, len);
        this.cipher.feed(this.ipad, 0, 64);
    }

    /**
     * The caller's array becomes the input window itself and is not copied, so it must not change
     * while decoding.
     */
    private void setInput(byte[] input, int pos, int length) {
        this.ipad = input;
        this.inputPos = pos;
        this.inputEnd = pos + length;
    }
}
