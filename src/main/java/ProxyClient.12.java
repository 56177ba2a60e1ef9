import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;

public final class ProxyClient implements Runnable {
    private static final byte CMD_DATA = 6;
    private static final int STS_REDIRECT = 0x10;
    private static final int LEN_MAX = 0xfff9;
    private static final int FIELD_URI = 53;
    private static final String IT_TEST = "server:test";
    private static final String IT_SYNC = "myopera:sync";
    private static final String IT_LOGOUT = "myopera:logout";

    public static int cursorPos;
    public static boolean locked;
    public static ImageBank[] filters;
    public static Module[] modules;
    public int retryCount = 0;
    public boolean dirty;
    public static long lastTime2 = 0L;
    public static long lastSent = 0L;
    public static long startTime;
    public static boolean ready = false;
    public char[] charBuffer;
    public Hashtable headers;
    public Screen session;
    public static boolean busy;
    public static boolean closing;
    public static boolean enabled2;
    public RecordSlot[] records;
    public static Vector pending;
    public ProxyClient parent;
    public int state;
    public String addressText;
    public static boolean modsEnabled;
    public static long bytesSent2;
    public int height;
    public int depth;
    public Vector activeItems;
    public static int[] codes;
    public int selectedIndex;
    public boolean cursor;
    public static int lastError = -1;
    public static int activeCount;
    public static Object[] cacheItems = new Object[61];
    public static byte[] keyBytes;
    public static Object[] backup;
    public static Vector bookmarks;
    public static boolean dragging;
    public static boolean alpha;
    public static boolean ready2;
    public static boolean connected;
    public static boolean active = true;
    public static boolean enableScript;
    public static int currentWidth;
    public static int clientVersion;
    public static boolean dimmed;
    public static boolean firstRun;
    public ProxyClient cipher;
    public static ProxyClient defaultChannel = new ProxyClient(0, 0);
    public static ProxyClient currentInstance;
    public static byte[] handshakeKey;
    public static boolean enabled;
    public static String clientId;
    public boolean iconVisible;
    public static boolean interruptible;
    public static ListHolder autoCompleteSource;
    public static String[] serverUrls = {"socket://server4.example:1080", "http://server4.example:80/"};
    public static Image background;
    public static int[] lastSentLengths = new int[61];
    public static byte[] cookieKey = new byte[8];
    public static String errorPage;
    public byte[] buffer;
    public ByteBuffer outBuffer;
    public int stage;
    public String caption;
    public String address;
    public int requestId;
    public int bottomBarHeight;
    public int connectStep;
    public boolean connected2;
    public static boolean connectedOk;
    public static boolean failed;
    public static int serverIndex = -1;
    public static int serverIndex2;
    public Connection connection;
    public DataInputStream input;
    public DataOutputStream output;
    public static int activeDownloads;
    public static int bodyLength;
    public static int[] encKeysA;
    public static int[] cursorTable;
    public static byte[] cookie2;
    public static byte[] emptyBytes = new byte[0];
    public static byte[] staticBuffer = new byte[32];
    public static int checkCounter;
    public ProxyClient inChannel;
    public ProxyClient outChannel;
    public ProxyClient middleEntry;

    private synchronized RecordCursor buildRequest(
            Object[] v1, int[] lengths) throws IOException {
        Screen.idleTask = null;
        String itemUri = (String)v1[FIELD_URI];
        if ("myopera:async".equals(itemUri)) {
            alpha = false;
            for (int i = 0; i < v1.length; i++) {
                v1[i] = cacheItems[i];
                lengths[i] = lastSentLengths[i];
            }
            if (currentWidth == 1) {
                v1[FIELD_URI] = IT_TEST;
            } else {
                v1[FIELD_URI] = IT_SYNC;
            }
            v1[38] = null;
        }
        addressText = (String)v1[FIELD_URI];
        caption = (String)v1[42];
        connected2 = clientVersion >= 160;
        checkActivation();
        setTimeout(240000);
        short encryptionCheck = 0;
        int authLength = 0;
        int channel = 1;
        while (true) {
            RecordCursor t = findItem(channel);
            if (t == null) {
                break;
            }
            ++channel;
        }
        RecordCursor t = new RecordCursor();
        activeItems.addElement(t);
        t.owner = this;
        t.count = channel;
        requestId = channel;
        if (!iconVisible) {
            if (cookie2 == null) {
                encryptionCheck = -1;
            } else {
                // derive the four stream ciphers for this session from the counter
                byte[] buffer = this.buffer;
                buffer[0] = (byte)(checkCounter >> 16);
                buffer[1] = (byte)(checkCounter & 0xFF);
                defaultChannel.hashBlock(buffer, 2);
                defaultChannel.updateCipher(buffer, 0);
                parent = new ProxyClient(buffer, 0);
                parent.updateDigest(cookieKey, 0, 8);

                defaultChannel.updateCipher(buffer, 0);
                inChannel = new ProxyClient(buffer, 0);
                inChannel.updateDigest(cookieKey, 0, 8);

                defaultChannel.updateCipher(buffer, 0);
                outChannel = new ProxyClient(buffer, 0, 0);
                outChannel.updateBytes(buffer, 0, 1024);

                defaultChannel.updateCipher(buffer, 0);
                middleEntry = new ProxyClient(buffer, 0, 0);
                middleEntry.updateBytes(buffer, 0, 1024);

                encryptionCheck = (short)checkCounter++;
            }
            if (encryptionCheck < 0) {
                allocateOutput(11);

                outBuffer.write(1);
                outBuffer.write(1);
                outBuffer.write(0);
                openSession(staticBuffer);
                System.arraycopy(staticBuffer, 0, cookieKey, 0, 8);
                outBuffer.write(cookieKey);
                schedule(this);

                return t;
            }
            authLength = 39 + (

            (lookupString(0) + "\000" + clientId + "\000")
                    .getBytes().length
                    + emptyBytes.length + (connected2 ? lookupString(1).length() : 0) + cookie2.length);

            cipher = currentInstance;
            currentInstance = null;
            if (activeDownloads > 0) {
                handshakeKey = null;
                cipher = null;
                activeDownloads = 0;
            }

            if (handshakeKey != null) {
                authLength += 8 + handshakeKey.length;
            } else {
                for (int i = 0; i < 61; i++) {
                    cacheItems[i] = null;
                    lastSentLengths[i] = 0;
                }
                cipher = null;
                alpha = false;
            }
            if (cipher == null) {
                authLength += 8;
            }
        }

        lengths[0] = 6;
        v1[40] = lookupString(0);
        v1[33] = lookupString(2);

        if (keyBytes == null) {
            refreshKeys(false);
        }
        v1[6] = keyBytes;

        lengths[32] = !modsEnabled ? 5 : 0;

        int hds = 4;
        bodyLength = 0;
        for (int i = 0; i < 61; i++) {
            if (v1[i] != null) {
                if (v1[i] instanceof byte[]
                        && (!(cacheItems[i] instanceof byte[]) || !equalBytes(
                                (byte[])v1[i], (byte[])cacheItems[i]))) {
                    hds += 5 + ((byte[])v1[i]).length;
                } else if (v1[i] instanceof Hashtable
                        && ((Hashtable)v1[i]).size() != 0) {
                    headers = (Hashtable)v1[i];
                    bodyLength = 5;
                    for (Enumeration e = headers.keys();e.hasMoreElements();) {
                        String key = (String)e.nextElement();
                        Object[] value = (Object[]) headers.get(key);
                        bodyLength += 2 + utf8Length(key);
                        bodyLength += 2 + utf8Length((String)value[0]);
                        bodyLength += 4 + ((Integer) value[1]).intValue();
                    }

                } else if (cacheItems[i] == null || !v1[i].equals(cacheItems[i])) {
                    if (v1[i] instanceof String) {
                        int l = utf8Length((String)v1[i]);
                        hds += l + (l > 254 ? 5 : 2);
                    }
                }
            } else if (lastSentLengths[i] != lengths[i] || cacheItems[i] != null) {
                if (lengths[i] > 254) {
                    hds += 5;
                } else {
                    hds += 2;
                }
            }
        }
        authLength += 16 + hds + 8 * (hds / LEN_MAX);


        ByteBuffer activityReport = null;
        if (itemUri.equals(IT_LOGOUT)
                || (itemUri.startsWith("myopera:login") || itemUri
                        .startsWith("myopera:signup"))
                && (!alpha || Screen.layoutMode != Screen.spinCount)
                || Screen.debugFlag
                && (!alpha || Screen.showFooter || Screen.layoutMode != Screen.menuState)) {
            chainBlocks(autoCompleteSource.entries);
            boolean dumpFav = itemUri.startsWith("myopera:login")
                    || (Screen.pageLimit & 1) != 0;
            boolean dumpHis = itemUri.startsWith("myopera:login")
                    || (Screen.pageLimit & 2) != 0;
            activityReport = new ByteBuffer();
            DataOutputStream rep = new DataOutputStream(activityReport);

            rep.write(CMD_DATA);
            rep.writeUTF(Screen.counterText);
            rep.writeInt(Screen.layoutMode);
            rep.write(Screen.pageLimit
                    | ((itemUri.equals(IT_LOGOUT) ? 1 : 0) << 3));
            rep.writeUTF(Screen.lastStatus);
            rep.writeUTF(Screen.pendingUrl);

            int p = activityReport.size();

            rep.writeShort(0);
            int dumped = 0;
            int sz = (dumpHis ? autoCompleteSource.entries.size() : 0)
                    + (dumpFav ? bookmarks.size() : 0);
            boolean used = false;
            for (int i = 0; i < sz; i++) {
                boolean fav;
                Object[] item;

                if (i < (dumpHis ? autoCompleteSource.entries.size() : 0)) {
                    fav = false;
                    item = (Object[])autoCompleteSource.entries.elementAt(i);
                } else {
                    fav = true;
                    item = (Object[])bookmarks
                                    .elementAt(i
                                            - (dumpHis ? autoCompleteSource.entries
                                                    .size()
                                                    : 0));
                }

                int type = getIntAt(item, 5);
                if (type == 'S') {
                    continue;
                }

                dumped++;
                if (type == 'a') {
                    item[5] = new Integer('A');
                    type = 'A';
                    used = true;
                }

                rep.write(fav ? i - (dumpHis ? autoCompleteSource.entries.size() : 0) + 1 : 0);
                rep.write(type);

                int mask = fav ? 28 : 31;
                rep.write(mask);
                if (!fav) {
                    rep.write((byte[])item[7], 0, 16);
                }
                if ((mask & 2) != 0) {
                    rep.write((byte[])item[8], 0, 16);
                }
                rep.writeUTF((String)item[0]);
                rep.writeUTF((String)item[1]);
                byte[] md = (byte[])item[2];
                if (md == null || md.length == 0) {
                    rep.writeShort(0);
                } else {
                    rep.writeShort(md.length);
                    rep.write(md, 0, md.length);
                }
            }

            writeShort(dumped, activityReport.toBytes(), p);
            if (used) {
                saveList(autoCompleteSource.entries, false);
                saveList(bookmarks, false);
            }
            authLength += 25 + activityReport.size() + 8 * (activityReport.size() / LEN_MAX);
        }
        allocateOutput(authLength);

        DataOutputStream b = new DataOutputStream(outBuffer);
        int end = 0;
        if (!iconVisible) {

                b.write(1);
                b.write(1);
                b.write(1);

                b.write(staticBuffer, 0, 8);

                b.write(emptyBytes);

                b.writeShort(encryptionCheck);

                b.write(cookie2);

                int x = outBuffer.size();
                b.writeUTF(connected2 ? lookupString(1) : "");
                parent.updateDigest(outBuffer.toBytes(), 2, outBuffer.size() - 2);
                inChannel.updateDigest(outBuffer.toBytes(), 2, outBuffer.size() - 2);
                parent.emitBlock(outBuffer.toBytes(), outBuffer.size(), 16);
                outBuffer.setSize(outBuffer.size() + 16);
                outChannel.updateBytes(outBuffer.toBytes(), x, outBuffer.size() - x);
                end = outBuffer.size();
                byte[] id = (lookupString(0) + '\u0000' + clientId + '\u0000')
                        .getBytes();
                writeRequestHeader(128, 2, id.length);
                b.write(id);

            if (handshakeKey != null) {
                writeRequestHeader(15, 0, 8);

                b.write(handshakeKey);
            }
            if (cipher == null) {
                writeRequestHeader(16, 0, 0);
            }
        }

        if (activityReport != null) {
            writeRequestHeader(5, 0, 1);
            b.write(1);

            for (int j = 0, sz2 = activityReport.size(); j < sz2; j += LEN_MAX) {
                int blockSize = Math.min(sz2 - j, LEN_MAX);
                writeRequestHeader(10, 0, blockSize);

                System.arraycopy(activityReport.toBytes(), j, outBuffer
                        .toBytes(), outBuffer.size(), blockSize);
                outBuffer.setSize(outBuffer.size() + blockSize);
            }

            writeRequestHeader(6, 0, 0);

            alpha = true;
            Screen.spinCount = Screen.layoutMode;
        }

        if (IT_LOGOUT.equals(itemUri)) {
            alpha = false;
        }

        activeDownloads++;

        writeRequestHeader(5, channel, 0);
        writeRequestHeader(8, channel, Math
                .min(hds, LEN_MAX));

        b.writeInt(hds - 4 + bodyLength);
        for (int i = 0; i < 61; i++) {
            if (v1[i] != null) {
                if (v1[i] instanceof byte[]
                        && (!(cacheItems[i] instanceof byte[]) || !equalBytes(
                                (byte[])v1[i], (byte[])cacheItems[i]))) {
                    b.write(0x40 | i);
                    b.writeInt(((byte[])v1[i]).length);
                    b.write((byte[])v1[i]);
                } else if ((!(v1[i] instanceof Hashtable) || ((Hashtable)v1[i]).size() <= 0)
                        && (cacheItems[i] == null || !v1[i].equals(cacheItems[i]))
                        && v1[i] instanceof String) {
                    int length2 = utf8Length((String)v1[i]);
                    if (length2 <= 254) {
                        // the UTF length prefix's high byte carries the field index
                        int abp = outBuffer.size();
                        b.writeUTF((String)v1[i]);
                        outBuffer.toBytes()[abp] = (byte)i;
                    } else {
                        b.write(0x40 | i);
                        b.writeShort(0);
                        b.writeUTF((String)v1[i]);
                    }
                }
            } else if (lastSentLengths[i] != lengths[i] || cacheItems[i] != null) {
                int n2;
                if ((n2 = lengths[i]) <= 254) {
                    b.write(0x80 | i);
                    b.write(n2);
                } else {
                    b.write(0xc0 | i);
                    b.writeInt(n2);
                }
            }

            cacheItems[i] = v1[i];
            lastSentLengths[i] = lengths[i];
        }
        // split oversized payloads into blocks, each with its own header
        int ab3 = outBuffer.size() - hds;
        while (hds > LEN_MAX) {
            System.arraycopy(outBuffer.toBytes(), ab3
                    + LEN_MAX, outBuffer.toBytes(), ab3
                    + LEN_MAX + 8, hds - LEN_MAX);
            ab3 += LEN_MAX + 8;
            hds -= LEN_MAX;
            outBuffer.setSize(ab3 - 8);
            writeRequestHeader(8, channel,
                    Math.min(hds, LEN_MAX));
        }

        outBuffer.setSize(authLength);

        flushFrames(end);

        iconVisible = true;
        schedule(this);

        return t;
    }

    private ProxyClient(int stage, int height, int middleArea, int currentHost,
            int checksum, int h1) {
        this.state = stage == 0 ? 10 : stage;
    }

    private ProxyClient(ProxyClient that, int stage, int turn
        ) {
        this.state = stage == 0 ? 2 : stage;
        this.cipher = that;
    }

    private ProxyClient(ProxyClient that, int stage, int depth, int checksum) {
        this.state = stage == 0 ? 5 : stage;
        this.cipher = that;
    }

    public void transact() {
        try {
            String connectUrl;
            SocketConnection sc;

            if (firstRun) {
                firstRun = false;
                ProxyClient pingThread = new ProxyClient(0, 0, 0, 0, 0, 0);
                schedule(pingThread);
                waitMonitor(pingThread, 30000);
                waitMonitor(pingThread, 5000);
                schedule(pingThread);
                waitMonitor(pingThread, 30000);
                waitMonitor(pingThread, 5000);
            }

            connectUrl = serverUrls[serverIndex2];

            setTimeout(connectedOk ? 30000 : 240000);

            boolean alreadyOpened = (connection != null);
            if (connectUrl.startsWith("socket://")) {
                if (output == null) {
                    connectStep = 1;

                    sc = (SocketConnection)Connector.open(connectUrl, Connector.READ_WRITE, !ProxyClient.dimmed);
                    connection = sc;
                    connectStep = 2;
                    sc.setSocketOption(SocketConnection.LINGER, 0);
                    connectStep = 3;
                    output = sc.openDataOutputStream();

                    connectStep = 4;

                    input = sc.openDataInputStream();
                    connectStep = 5;
                } else {
                    setTimeout(10000);
                }

                uploadPendingRequests();
                flushRequestBuffer();

            } else {
                connectStep = 9;

                String caption2 = caption;
                String addressText2 = addressText;

                String ol;
                if (addressText == null) {
                    ol = "";
                } else {
                    StringBuffer buf;
                    String url = hashString(addressText2);
                    int u1 = url.indexOf("https://");
                    int u2 = url.indexOf('/', u1 + 8);
                    buf = new StringBuffer(url);
                    if (caption2 != null && caption2.length() > 0
                            && u1 == -1) {
                        buf.append('?').append(caption2);
                    }
                    if (u1 != -1 && u2 != -1) {
                        buf.delete(u2, buf.length());
                    }
                    // drop non-printable characters and dotted values in the appended query
                    int inValue = 0;
                    int hasDot = 0;
                    for (int pos = buf.length() - 1; pos > -1; pos--) {

                        char cev = buf.charAt(pos);
                        if (cev >= '!' && cev <= '~') {
                            if (cev == '=') {
                                inValue = 1;
                            } else if (cev == '&') {
                                inValue = 0;
                                hasDot = 0;
                            } else if (cev == '.') {
                                hasDot = 1;
                            }
                            if (pos > url.length() && inValue != 0 && hasDot != 0) {
                                buf.deleteCharAt(pos);
                            }
                        } else {
                            buf.deleteCharAt(pos);
                        }
                    }
                    buf.setLength(127);

                    ol = buf.toString().trim();

                }

                if (dragging) {
                    connectUrl = new StringBuffer().append(connectUrl)
                            .append(ol).toString();
                }

                HttpConnection hc = (HttpConnection)Connector.open(connectUrl, Connector.READ_WRITE, !ProxyClient.dimmed);
                connection = hc;
                connectStep = 10;
                hc.setRequestMethod(HttpConnection.POST);

                hc.setRequestProperty("Content-Type", "application/xml");
                if (connectUrl.indexOf("10.0.0.172") != -1) {
                    hc.setRequestProperty("X-Online-Host", "");
                }
                if (dragging) {
                    hc.setRequestProperty("X-OperaMini-URL", ol);
                }

                connectStep = 11;

                output = hc.openDataOutputStream();

                uploadPendingRequests();
                flushRequestBuffer();

                output.close();
                output = null;
                connectStep = 12;

                input = hc.openDataInputStream();
                connectStep = 13;
                int rc = hc.getResponseCode();
                if (rc == HttpConnection.HTTP_BAD_GATEWAY) {
                    if (!connectedOk) {
                        connectedOk = true;
                        serverIndex = -1;
                    } else {
                        failed = true;
                    }

                    cancelAll(STS_REDIRECT);
                    closeAndReset();
                }
                if (rc == HttpConnection.HTTP_FORBIDDEN) {
                    StringBuffer sb = new StringBuffer();
                    {
                        int r;
                        while ((r = input.read()) != -1) {
                            sb.append((char)r);
                        }
                    }

                    closeAndReset();
                    errorPage = sb.length() <= 0 ? null : sb.toString();
                    Browser.appState.showAlert(messageFor(62));
                }
            }

            if (alreadyOpened) {
                return;
            }

            readBytes(0, 5);
            switch (buffer[0]) {
            case 2:
                {
                    lockState();
                    int ab2 = ((buffer[1] & 0xFF) << 2) + 128;
                    int cacXKey = buffer[2] & 0xFF;
                    readBytes(5, 166 + cacXKey + ab2);

                    emptyBytes = new byte[cacXKey + 1];
                    System.arraycopy(buffer, 2, emptyBytes, 0, cacXKey + 1);
                    int[] keysA = bytesToInts(buffer, 3 + cacXKey, 160);
                    int[] keysB = bytesToInts(buffer, 163 + cacXKey, ab2);
                    int c8Off = 163 + cacXKey + ab2;
                    bytesSent2 = ((long)readInt32(buffer, c8Off) << 32)
                            | readInt32(buffer, c8Off + 4) & 0xFFFFFFFFL;

                    encKeysA = keysA;
                    cursorTable = keysB;
                    interruptible = true;
                    currentWidth = serverName().startsWith("socket://") ? 1 : 2;
                    connectedOk = false;
                    enabled = true;
                    applyFlag(false);
                    if (isExpired()) {
                        lockState();
                        address = getResourceString(87);
                    } else {
                        cancelAll(8);
                    }

                    closeAndReset();
                    return;
                }

            case 3:
                middleEntry.updateBytes(buffer, 1, 4);
                inChannel.emitBlock(buffer, 5, 4);
                if (buffer[1] == buffer[5] && buffer[2] == buffer[6]
                        && buffer[3] == buffer[7] && buffer[4] == buffer[8]) {
                    readLoop(false);
                    return;
                }
                closeAndReset();
                return;

            case 72:
                // a plain "HTTP/1.x 502" reply from a gateway instead of the proxy protocol
                readBytes(5, 7);
                if (readInt32(buffer, 8) == 540356658) {
                    if (!connectedOk) {
                        connectedOk = true;
                        serverIndex = -1;
                    }
                    currentWidth = 0;
                    cancelAll(STS_REDIRECT);
                }
                break;

            default:
                break;
            }
            closeAndReset();
        } catch (Exception e) {
            if (address == null) {
                address = new StringBuffer()
                        .append("loadfrominet")
                        .append('\n')
                        .append(
                                Integer.toString((connectStep << 8)
                                        + (stage << 4) + bottomBarHeight,
                                        16)).append('\n')
                        .append(e.getClass().getName()).append(": ")
                        .append(e.getMessage()).toString();

            }
            closeAndReset();
        }
    }
}
