import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class ProxyClient implements Runnable {
  public static int currentState;
  public static Document[] documents;
  public int pendingCount = 0;
  public static long bytesReceived = 0L;
  public static long bytesSent = 0L;
  public static long startTime;
  public static boolean busy = false;
  public char[] charBuffer;
  public static BrowserCanvas canvas;
  public static int[] palette;
  public Hashtable headers;
  public Renderer renderer;
  public Session session;
  public static char[][] charTables;
  public static String statusText;
  public static Random random = new Random(System.currentTimeMillis());
  public static boolean paused;
  public static boolean historyEnabled;
  public static long trafficBytes;
  public FormField[] formFields;
  public static Vector history;
  public Branding branding;
  public ProxyClient parent;
  public static Vector pending = new Vector();
  public int lastStatus;
  public static long sessionBytes;
  public int offset;
  public int limit;
  public static int selectedIndex = -1;
  public static int currentVersion = 1;
  public static Object[] entryBuffer;
  public static int lastIndex = -1;
  public static int savedVersion = -1;
  public static boolean fullscreen;
  public static boolean soundEnabled;
  public static boolean compressed;
  public static int level = 1;
  public static int errorCount;
  public static byte[] cachedBytes;
  public static boolean dragging;
  public static boolean enableImages = true;
  public static boolean closing;
  public static boolean keepAlive;
  public static boolean acceptCookies;
  public static int currentWidth;
  public static int clientFlags;
  public static int gap;
  public static int groupIndex;
  public static int columnCount;
  public static String profileName = "classic3";
  public static boolean versionChanged;
  public static String brand;
  public static boolean saveHistory;
  public static boolean settingsOutdated;
  public static boolean autoScroll;
  public static String emptyText = "";
  public static String adText = "";
  public static boolean accepting = true;
  public static boolean showStatus;
  public static boolean alertOn;
  public static int hits;
  public static String title;
  public static int minSize;
  public static boolean active = true;
  public static boolean enableScript;
  public static String buildId;
  public static boolean compactMode;
  public static boolean extendedProtocol;
  public static String[] cachedStrings = new String[3];
  public static Menu menu;
  public static long cacheTime;
  public static String[] serverUrls = {"socket://server4.proxy.example:1080", "http://server4.proxy.example:80/"};
  public static String hostName;
  public static String clientName;
  public static byte[] sessionKey = new byte[8];
  public StringBuffer textBuffer;
  public static boolean connectedOk;
  public static int serverIndex = -1;
  public static int serverIndex2;
  public Connection connection;
  public static int[] cursorTable;
  public static int[] primaryKeys;
  public static byte[] clientToken = new byte[0];
  public static String pathSeparator = "/";
  public static int usageCount = 0;
  public static int usageLimit = 0;
  public static boolean rememberPages;
  public static boolean restoreSession;

  /** Returns the URL-decoded value of a query parameter, "" for a bare key, or null if absent. */
  public static String getQueryParam(String query, String name){
    if (query != null && name != null) {
      String padded;
      if ((padded = new StringBuffer().append('&').append(query).append('&').toString())
          .indexOf(new StringBuffer().append('&').append(name).append('&').toString()) >= 0) {
        return "";
      }
      int keyPos;
      if ((keyPos = padded.indexOf(new StringBuffer().append('&').append(name).append('=').toString())) >= 0) {
        int valueStart = keyPos + (name.length() + 2);
        String value = padded.substring(valueStart, padded.indexOf('&', valueStart));
        StringBuffer buffer;
        (buffer = new StringBuffer()).ensureCapacity(value.length());
        int percentPos;
        for (; (percentPos = value.indexOf('%')) >= 0; value = value.substring(percentPos + 3, value.length())) {
          buffer.append(value.substring(0, percentPos))
              .append((char) Integer.parseInt(value.substring(percentPos + 1, percentPos + 3), 16));
        }
        return buffer.append(value).toString();
      }
    }
    return null;
  }

  public static String formatSize(long byteCount){
    StringBuffer buffer = new StringBuffer();
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, 0L, 225);
    }
    long tmpKb0 = byteCount;
    byteCount >>= 10;
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, tmpKb0, 226);
    }
    long tmpMb0 = byteCount;
    byteCount >>= 10;
    if (byteCount < 1024L) {
      return appendSize(buffer, byteCount, tmpMb0, 227);
    }
    return appendSize(buffer, byteCount >> 10, byteCount, 228);
  }

  private static String appendSize(StringBuffer buffer, long intPart, long src, int resid){
    src %= 1024L;
    src /= 10L;
    buffer.append(intPart);
    buffer.append(',');
    if (src < 10L) buffer.append('0');
    buffer.append(src);
    buffer.append(getResourceString(resid));
    return buffer.toString();
  }

  public static String truncate(int font, String text, int maxWidth, String suffix){
    String tmpDots = suffix != null ? suffix : "...";
    String tmpResult = text.substring(0, Math.min(text.length(), 4096));
    if (measureString(font, tmpResult) > maxWidth) {
      int tmpMaxW = maxWidth - measureString(font, tmpDots);
      char[] chs = tmpResult.toCharArray();
      int tmpFitLen = truncateIndex(font, chs, chs.length, tmpMaxW);
      tmpResult = new StringBuffer().append(tmpResult.substring(0, tmpFitLen)).append(tmpDots).toString();
    }
    return tmpResult;
  }

  public static byte[] randomBytes(){
    byte[] buf = new byte[16];
    for (int i = 0; i < 16; i++) {
      buf[i] = (byte) (random.nextInt());
    }
    return buf;
  }

  /** Computes base^3 modulo the given modulus on big-endian int arrays. */
  private static int[] cubeMod(int[] base, int[] modulus){
    int[] result = new int[modulus.length];
    int[] product;
    multiply(product = new int[modulus.length << 1], base, base);
    reduce(product, modulus);
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    for (int i = 0; i < product.length; i++) {
      product[i] = 0;
    }
    multiply(product, result, base);
    reduce(product, modulus);
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    return result;
  }

  public static int getIntAt(Object[] items, int index){
    if (index < items.length) {
      return (Integer) items[index];
    }
    return 0;
  }

  public static String charTag(int code){
    return new StringBuffer().append("o:").append((char)code).toString();
  }

  public static boolean classExists(String name){
    try {
      Class.forName(name);
      return true;
    } catch(Throwable t) {
      return false;
    }
  }

  public static void chainBlocks(Vector items){
    if (items.size() > 0) {
      byte[] prev = new byte[16];
      for (int i = 0; i < items.size(); i++) {
        if (getIntAt((Object[])items.elementAt(i), 5) == 82) continue;
        if (!equalBytes(prev, (byte[])((Object[])items.elementAt(i))[8])) {
          ((Object[])items.elementAt(i))[8] = (Object)prev;
        }
        prev = (byte[])((Object[])items.elementAt(i))[7];
      }
    }
  }

  /** Length of the string in modified UTF-8 bytes. */
  private static int utf8Length(String text){
    int length = 0;
    int i = 0;
    while (i < text.length()) {
      char ch;
      if ((ch = text.charAt(i)) >= '\u0001' && ch <= '\u007f') {
        length++;
        i++;
        continue;
      }
      if (ch > '\u07ff') {
        length += 3;
        i++;
        continue;
      }
      length += 2;
      i++;
    }
    return length;
  }

  private static byte[] hexToBytes(String hex){
    byte[] bytes = new byte[hex.length() >> 1];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** Opens a stream positioned at the given entry; bit 0x40 selects the external resource. */
  public static DataInputStream openEntryStream(int index) throws IOException{
    DataInputStream stream;
    if ((index & 0x40) == 0) {
      loadPayload();
      stream = new DataInputStream(new ByteArrayInputStream(cachedBytes));
    } else {
      stream = new DataInputStream(openResource((index & 0x40) != 0 ? "/v" : "/t"));
    }
    seekEntry(index, stream);
    return stream;
  }

  public static synchronized byte[] readEntry(int index){
    DataInputStream stream = null;
    byte[] data = null;
    try {
      if ((index & 0x40) == 0) {
        loadPayload();
        int tablePos = 4 * (index & 0x3f);
        int start = readInt32(cachedBytes, tablePos);
        int length;
        byte[] entry = new byte[length = readInt32(cachedBytes, tablePos + 4) + 4 - start];
        System.arraycopy(cachedBytes, tablePos + start + 8, entry, 0, length);
        data = entry;
      } else {
        stream = new DataInputStream(openResource((index & 0x40) != 0 ? "/v" : "/t"));
        int length;
        byte[] entry = new byte[length = seekEntry(index, stream)];
        stream.readFully(entry, 0, length);
        data = entry;
      }
    } catch (Exception ex) {
      return data;
    } finally {
      closeQuietly((Object) stream);
    }
    return data;
  }

  private static byte[] intsToBytes(int[] values){
    byte[] bytes;
    int i = (bytes = new byte[values.length << 2]).length;
    while (--i >= 0) {
      bytes[i] = (byte) (values[i >> 2] >> 8 * (3 - i % 4));
    }
    return bytes;
  }

  private static int[] bytesToInts(byte[] bytes, int start, int count){
    int[] values;
    int i = (values = new int[count >> 2]).length;
    while (--i >= 0) {
      values[i] = bytes[start + (i << 2)] << 24 | (bytes[start + (i << 2) + 1] & 0xff) << 16
          | (bytes[start + (i << 2) + 2] & 0xff) << 8 | bytes[start + (i << 2) + 3] & 0xff;
    }
    return values;
  }

  public static Calendar getCalendar(boolean useOffset, boolean parity){
    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
    cal.setTime(new Date(currentTimeWithOffset(useOffset, parity)));
    return cal;
  }

  public static void loadDefaults(){
    DataInputStream stream = null;
    try {
      buildId = (stream = openEntryStream(64)).readUTF();
      clientName = stream.readUTF();
      title = stream.readUTF();
      Branding.vendor = stream.readUTF();
      Branding.product = stream.readUTF();
      brand = stream.readUTF();
      hostName = stream.readUTF();
      alertOn = stream.readBoolean();
      level = stream.readInt();
      stream.readBoolean();
      showStatus = stream.readBoolean();
      stream.readBoolean();
      compressed = stream.readBoolean();
      fullscreen = stream.readBoolean();
    } catch (Exception ex) {
      return;
    } finally {
      closeQuietly((Object) stream);
    }
  }

  /** Reads the entry's offset table and skips to its data; returns the entry length. */
  private static int seekEntry(int index, DataInputStream stream) throws IOException{
    skipFully((InputStream) stream, (long) (4 * (index & 0x3f)));
    int start = stream.readInt();
    int length = stream.readInt() + 4 - start;
    skipFully((InputStream) stream, (long) start);
    return length;
  }

  public static int readInt32(byte[] data, int pos){
    return (data[pos] << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
  }

  public static int readInt24(byte[] data, int pos){
    return ((data[pos] & 0xff) << 16) + ((data[pos + 1] & 0xff) << 8) + (data[pos + 2] & 0xff);
  }

  public static int readUInt16(byte[] data, int pos){
    return ((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff);
  }

  public static String readUtfAt(byte[] data, int pos){
    try {
      int length;
      char[] chars = new char[length = readUInt16(data, pos)];
      int count = decodeUtf(data, pos + 2, length, chars);
      return new String(chars, 0, count);
    } catch (Throwable t) {
      return null;
    }
  }

  public static Object[] reverseArray(Object[] items){
    Object[] result = new Object[items.length];
    for (int i = items.length - 1; i >= 0; i--) {
      result[i] = items[i];
    }
    return result;
  }

  public static synchronized void loadSettings(){
    try {
      byte[] record;
      if ((record = (byte[]) readRecordEntries("s").firstElement()) != null) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bytes);
        int version = dis.readUnsignedByte();
        settingsOutdated |= version < 9;
        if (version < 9) {
          skipFully(dis, 5L);
          dis.readUTF();
          skipFully(dis, 6L);
          String key;
          if ((key = dis.readUTF()).length() == 64) {
            cachedStrings[1] = key;
          }
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        if (version != 9) {
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        String key;
        if ((key = dis.readUTF()).length() >= 64) {
          saveSetting(1, key, false);
        }
        String savedUrl = dis.readUTF();
        int index = serverUrls.length;
        // exact match wins, otherwise fall back to a server with the same scheme
        while (index-- > 0) {
          if (savedUrl.equals(serverUrls[index])) {
            serverIndex2 = index;
            break;
          }
          if (serverUrls[index].substring(0, serverUrls[index].indexOf(':')).equals(savedUrl.substring(0, savedUrl.indexOf(':')))) {
            serverIndex2 = index;
          }
        }
        extendedProtocol = dis.readByte() >= 2;
        clientFlags = dis.readBoolean() ? 160 : 0;
        skipFully(dis, 14L);
        int settingsVersion = dis.readUnsignedByte();
        settingsOutdated |= settingsVersion < 57;
        if (settingsVersion != 57) {
          skipInts(dis, Integer.MAX_VALUE);
          return;
        }
        alertOn = dis.readBoolean();
        level = dis.readInt();
        showStatus = dis.readBoolean();
        enableScript = dis.readBoolean();
        enableImages = dis.readBoolean();
        compressed = dis.readBoolean();
        hits = dis.readInt();
        minSize = dis.readInt();
        savedVersion = dis.readInt();
        if (savedVersion < currentVersion) {
          versionChanged = true;
        }
        selectedIndex = dis.readInt();
        trafficBytes = dis.readLong();
        startTime = dis.readLong();
        adText = dis.readUTF();
        errorCount = dis.readInt();
        errorCount = 0;
        lastIndex = dis.readInt();
        groupIndex = dis.readInt();
        dis.readBoolean();
        columnCount = dis.readByte();
        String profile;
        if ((profile = dis.readUTF()) != null) {
          profileName = profile;
        }
        accepting = dis.readBoolean();
        currentWidth = dis.readByte();
        serverIndex = dis.readByte();
        connectedOk = dis.readBoolean();
        if (serverIndex + 1 >= serverUrls.length) {
          serverIndex = -1;
        }
        skipInts(dis, 8);
        sessionBytes = dis.readLong();
        dis.readFully(sessionKey);
        dis.readFully(clientToken = new byte[dis.readUnsignedByte()]);
        int keyBytes;
        if ((keyBytes = dis.readUnsignedShort() << 2) > 0) {
          byte[] buf;
          dis.readFully(buf = new byte[keyBytes]);
          primaryKeys = bytesToInts(buf, 0, keyBytes);
        }
        int cursorBytes;
        if ((cursorBytes = dis.readUnsignedShort() << 2) > 0) {
          byte[] buf;
          dis.readFully(buf = new byte[cursorBytes]);
          cursorTable = bytesToInts(buf, 0, cursorBytes);
        }
        saveHistory = dis.readBoolean();
        soundEnabled = dis.readBoolean();
        active = dis.readBoolean();
        historyEnabled = dis.readBoolean();
        acceptCookies = dis.readBoolean();
        keepAlive = dis.readBoolean();
        Session.homePage = dis.readUTF();
        Session.timeout = dis.readInt();
        Session.retryCount = dis.readInt();
        Session.useProxy = dis.readBoolean();
        Session.persistent = dis.readBoolean();
        Session.proxyUser = dis.readUTF();
        Session.proxyPassword = dis.readUTF();
        Session.mode = dis.readUnsignedByte();
        dis.readBoolean();
        dis.readBoolean();
        byte engineCount = dis.readByte();
        for (int i = 0; i < engineCount; i++) {
          Session.searchEngines.addElement(dis.readUTF());
        }
        dis.readBoolean();
        dis.readBoolean();
        dis.readBoolean();
        autoScroll = dis.readBoolean();
        dragging = dis.readBoolean();
        gap = dis.readInt();
        emptyText = dis.readUTF();
        dis.readBoolean();
        byte entryCount = dis.readByte();
        for (int i = 0; i < entryCount; i++) {
          Object[] entry;
          (entry = new Object[3])[0] = dis.readUTF();
          entry[1] = dis.readUTF();
          byte[] data = new byte[dis.readShort()];
          dis.readFully(data);
          entry[2] = data;
          pending.addElement(entry);
        }
        dis.readBoolean();
        compactMode = dis.readBoolean();
        restoreSession = dis.readBoolean();
        rememberPages = dis.readBoolean();
        usageCount = dis.readInt();
        usageLimit = dis.readInt();
        cacheTime = dis.readLong();
        pathSeparator = dis.readUTF();
        return;
      }
      return;
    } catch (Throwable t) {
      clearBuffers();
      return;
    }
  }
}
